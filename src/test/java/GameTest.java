/*
 * Drives one CrocPinball started in MicroEmulator through Game.start. The tests run in name order,
 * and each job starts from the state the one before it left: menus, sound setting, a game's
 * flippers and targets, ball loss, name entry, pause, sound and exit. Keys go through Game.press,
 * which waits until the game thread has taken each key from its queue. Tests read and write
 * PinballCanvas's fields directly. The ball is moved only inside whilePaused, while the game sits
 * in its paused state 1038.
 */
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/**
 * One test a job, in the order a player meets them, on one CrocPinball started in MicroEmulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
   @BeforeClass
   public static void startGame() {
      Game.start();
   }

   static BitmapFont small() {
      return (BitmapFont) Game.get("smallFont");
   }

   /**
    * An entry's text lies in optionTexts between its offset and the next entry's offset.
    */
   static String menuText(int entry) {
      short[] offsets = (short[]) Game.get("optionTextOffsets");
      return new String(small().decode((byte[]) Game.get("optionTexts"), offsets[entry], offsets[entry + 1]));
   }

   /**
    * optionItems maps the visible row selectedOption to a menu entry index.
    */
   static String selectedText() {
      byte[] items = (byte[]) Game.get("optionItems");
      return menuText(items[PinballCanvas.selectedOption]);
   }

   // moves the menu cursor to the entry with this text and selects it
   static void choose(String text) {
      // At most optionCount presses, one full pass through the menu, so a missing entry fails the
      // assertion instead of looping forever.
      for (int i = 0; i < PinballCanvas.optionCount && !selectedText().equals(text); i++) {
         Game.press(Game.DOWN);
      }
      assertEquals(text, selectedText());
      Game.press(Game.SELECT);
   }

   static Kart ball() {
      return PinballCanvas.balls[0];
   }

   // pauses, lets setup run on the paused table, then continues
   static void whilePaused(Runnable setup) {
      Game.press(Game.SOFT_LEFT);
      assertEquals(1038, Game.state());
      setup.run();
      choose("Continue");
      assertNotEquals(1038, Game.state());
   }

   static void newGame() {
      // State 3 is a game in play. It has to be left through the pause menu before New game can be
      // chosen.
      if (Game.state() == 3) {
         Game.press(Game.SOFT_LEFT);
         choose("Main menu");
      }
      choose("New game");
      assertEquals(3, Game.state());
      // Waits until the served ball rests on the plunger within 5 units of ballMaxY.
      Game.waitFor(() -> PinballCanvas.ballOnPlunger && Math.abs(ball().mPosY - PinballCanvas.ballMaxY) <= 5, 5000);
   }

   // puts ball 0 at x, y (world units) with velocity vx, vy
   static void place(int x, int y, int vx, int vy) {
      Kart k = ball();
      k.mPosX = x;
      k.mPosY = y;
      k.mVelX = vx;
      k.mVelY = vy;
      k.updateProbe();
   }

   @Test
   public void job01_startShowsSplashTitleLoadingAndTheLanguageMenu() {
      // State 1040 is the language menu, with only English offered.
      assertEquals(1040, Game.state());
      assertTrue((Integer) Game.get("loadProgress") >= 5);
      assertEquals(1, PinballCanvas.optionCount);
      assertEquals("English", selectedText());
   }

   @Test
   public void job02_choosingALanguageLoadsItsTextsAndOpensTheMainMenu() {
      // State 1037 is the main menu. String 55 comes from the texts the language loaded.
      Game.press(Game.SELECT);
      assertEquals(1037, Game.state());
      assertEquals(6, PinballCanvas.optionCount);
      assertEquals("New game", selectedText());
      assertEquals("Bonus", PinballCanvas.getString(55));
   }

   @Test
   public void job03_menusMoveOpenSubmenusWithTheirTitleAndGoBack() {
      // Up from the first entry wraps to the last entry, Exit.
      Game.press(Game.UP);
      assertEquals("Exit", selectedText());
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);
      choose("Sound");
      assertEquals(2, PinballCanvas.optionCount);
      // The Sound submenu shows icon 2, and going back sets selectedIcon to -1.
      assertEquals(2, Game.get("selectedIcon"));
      Game.press(Game.SOFT_LEFT);
      assertEquals(6, PinballCanvas.optionCount);
      assertEquals(-1, Game.get("selectedIcon"));
      // a long entry scrolls while it is selected
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);
      // Two rows below New game, the entry's marqueeOffset falls below -3 as it scrolls. The two
      // Ups then return to New game.
      Game.waitFor(() -> (Integer) Game.get("marqueeOffset") < -3, 3000);
      Game.press(Game.UP);
      Game.press(Game.UP);
   }

   @Test
   public void job04_soundOffIsSavedAndReadBackAtTheNextStart() throws Exception {
      choose("Sound");
      choose("Off");
      assertFalse(PinballCanvas.soundOn);
      // The setting is saved as the first byte of record 1 in store "RS", 0 meaning off.
      RecordStore rs = RecordStore.openRecordStore("RS", false);
      assertEquals(0, rs.getRecord(1)[0]);
      rs.closeRecordStore();
      // soundOn is forced on so that loadSettings has to read the saved off from the store.
      PinballCanvas.soundOn = true;
      Game.call("loadSettings");
      assertFalse(PinballCanvas.soundOn);
      choose("Sound");
      // The Sound submenu opens on the current setting.
      assertEquals("Off", selectedText());
      choose("On");
      assertTrue(PinballCanvas.soundOn);
   }

   @Test
   public void job05_helpAndAboutAreWrappedPagedScrolledAndReturn() {
      choose("Help: the keys and how to play");
      // State 1032 shows the wrapped help text, and each Down or Up moves scrollIndex by one.
      assertEquals(1032, Game.state());
      assertTrue((Integer) Game.get("lineCount") > 0);
      Game.press(Game.DOWN);
      assertEquals(1, Game.get("scrollIndex"));
      Game.press(Game.UP);
      assertEquals(0, Game.get("scrollIndex"));
      Game.press(Game.SOFT_LEFT);
      assertEquals(1037, Game.state());
      choose("About");
      byte[] about = (byte[]) Game.get("versionData");
      // The About page's bytes decode to text that ends with the version line.
      assertTrue(new String(small().decode(about, 0, about.length)).endsWith("Version 1.0.0"));
      Game.press(Game.SOFT_LEFT);
      assertEquals(1037, Game.state());
   }

   @Test
   public void job06_theHighScoreTableOpensFromTheMenu() {
      choose("High scores");
      assertEquals(1029, Game.state());
      Game.press(Game.SOFT_LEFT);
      assertEquals(1037, Game.state());
   }

   @Test
   public void job07_aNewGameLaysTheBallOnThePlungerAndAChargedReleaseLaunchesIt() {
      newGame();
      // A new game serves the ball at x 1664.
      assertEquals(1664, ball().mPosX);
      // Key index 5 charges the plunger. After 160 charge ticks, the release must lift the ball
      // more than 400 above ballMaxY.
      Game.hold(5);
      Game.waitFor(() -> (Integer) Game.get("chargeTicks") >= 160, 3000);
      Game.release(5);
      Game.waitFor(() -> ball().mPosY < PinballCanvas.ballMaxY - 400, 3000);
   }

   @Test
   public void job08_aFlipperKeyRaisesThatFlipperAndItStrikesTheBall() {
      // Key index 3 swings flippers[1]. Its dir becomes 1 while held and -1 after release.
      BallPhysics right = PinballCanvas.flippers[1];
      whilePaused(() -> {
         place(1100, 2200, 0, 0);
         Game.hold(3);
      });
      Game.waitFor(() -> right.dir == 1 && right.step == 1, 2000);
      // The swing must throw the resting ball upward faster than 20.
      Game.waitFor(() -> ball().mVelY < -20, 2000);
      Game.release(3);
      Game.waitFor(() -> right.dir == -1, 2000);
      // the flipper swings up into a ball at rest, then into one on its pivot, and play goes on
      whilePaused(() -> {
         place(1100, 2200, 0, 0);
         right.setDirection(true);
      });
      Game.waitFor(() -> ball().mVelY < -20, 2000);
      whilePaused(() -> {
         // At 1240, 2224 the ball sits on the flipper's pivot. The test only requires frameCount
         // to keep rising.
         place(1240, 2224, 0, 0);
         right.setDirection(true);
      });
      int frame = (Integer) Game.get("frameCount");
      Game.waitFor(() -> (Integer) Game.get("frameCount") > frame + 5, 2000);
   }

   @Test
   public void job09a_thePopBumperBouncesTheBallAndScores() {
      long score = PinballCanvas.score;
      // Falling at 40 into the pop bumper scores 1, sends the ball upward and lights lamp 6.
      whilePaused(() -> place(880, 600, 0, 40));
      Game.waitFor(() -> PinballCanvas.score == score + 1, 2000);
      assertTrue(ball().mVelY < 0);
      assertTrue(PinballCanvas.wallVisible[6]);
   }

   @Test
   public void job09b_theKickerHoleHoldsTheBallThenKicksItOut() {
      long score = PinballCanvas.score;
      // The kicker hole snaps the ball to 320, 720 and scores 5. It holds the ball while
      // mSpinTimer counts, then lets it out past x 340.
      whilePaused(() -> place(320, 600, 0, 30));
      Game.waitFor(() -> ball().mSpinTimer > 0, 2000);
      assertEquals(320, ball().mPosX);
      assertEquals(720, ball().mPosY);
      assertEquals(score + 5, PinballCanvas.score);
      Game.waitFor(() -> ball().mSpinTimer == 0, 3000);
      Game.waitFor(() -> ball().mPosX > 340, 1000);
   }

   @Test
   public void job09c_theRampTakesTheBallAndLetsItGoAtItsEnd() {
      long score = PinballCanvas.score;
      // Moving up at 160, 1800 puts the ball on the ramp's track and scores 3. At the track's end,
      // mOnTrack and mTrackPath are both cleared.
      whilePaused(() -> place(160, 1800, 0, -100));
      Game.waitFor(() -> ball().mOnTrack, 2000);
      assertEquals(score + 3, PinballCanvas.score);
      Game.waitFor(() -> !ball().mOnTrack && ball().mTrackPath == null, 3000);
   }

   @Test
   public void job09d_allThreeLanesLightTheirLampsAndStartAMultiball() {
      // The lanes sit at x 700, 900 and 1100. Lamp 2's test also passes on multiplier 2, since the
      // third lane completes the bank, resets lamp 0 and serves ball 2 at x 880.
      for (int lane = 0; lane < 3; lane++) {
         int x = 700 + lane * 200;
         whilePaused(() -> place(x, 400, 0, -60));
         int lamp = lane;
         Game.waitFor(() -> PinballCanvas.wallVisible[lamp] || lamp == 2 && PinballCanvas.multiplier == 2, 2000);
      }
      Game.waitFor(() -> PinballCanvas.balls[2].mAtCheckpoint, 2000);
      assertEquals(880, PinballCanvas.balls[2].mPosX);
      assertFalse(PinballCanvas.wallVisible[0]);
   }

   @Test
   public void job09e_goingUpThroughTheEntryGateAndDownThroughTheExitScoresAnOrbit() {
      whilePaused(() -> place(400, 1300, 0, -50));
      // timerData[2] runs once the ball passes up through the entry gate. Passing down through the
      // exit scores at least 10 and sets it back to 0.
      int[] timers = (int[]) Game.get("timerData");
      Game.waitFor(() -> timers[2] > 100, 2000);
      long score = PinballCanvas.score;
      whilePaused(() -> place(1400, 1100, 0, 40));
      Game.waitFor(() -> PinballCanvas.score >= score + 10, 2000);
      assertEquals(0, timers[2]);
   }

   @Test
   public void job09f_inAMultiballABallRunningIntoAnotherBouncesOffIt() {
      Kart other = PinballCanvas.balls[2];
      assertTrue(other.mAtCheckpoint && ball().mAtCheckpoint);
      whilePaused(() -> {
         // Ball 0 falls at 80 from 300 above ball 2 at rest. It must bounce back above it rather
         // than pass through.
         place(800, 1200, 0, 80);
         other.mPosX = 800;
         other.mPosY = 1500;
         other.mVelX = 0;
         other.mVelY = 0;
         other.updateProbe();
      });
      Game.waitFor(() -> ball().mVelY < 0 || ball().mPosY > other.mPosY, 2000);
      assertTrue(ball().mVelY < 0);
      assertTrue(ball().mPosY < other.mPosY);
   }

   // drops every ball in play below the table
   static void drain() {
      whilePaused(() -> {
         for (Kart k : PinballCanvas.balls) {
            if (k.mAtCheckpoint) {
               // Only balls with mAtCheckpoint set are dropped, to y 2640.
               k.mPosY = 2640;
            }
         }
      });
   }

   @Test
   public void job10_aLostBallShowsTheBonusAndServesTheNextAndTheLastEndsTheGame() {
      newGame();
      // The score rises by 6 while the message shows a total of 60000, and 600 later enters the
      // table as 6000000: shown scores are the score field times 10000.
      PinballCanvas.bonusCount = 3;
      PinballCanvas.multiplier = 2;
      long score = PinballCanvas.score;
      drain();
      // State 11 is the lost-ball message. Key 5 serves the next ball at x 1664.
      Game.waitFor(() -> Game.state() == 11, 2000);
      assertEquals(1, PinballCanvas.ballsLost);
      assertEquals(score + 6, PinballCanvas.score);
      assertTrue(PinballCanvas.messageText.startsWith(" Bonus = 30000  Multiplier X 2  Total = 60000"));
      Game.press(5);
      assertEquals(3, Game.state());
      assertEquals(1664, ball().mPosX);
      drain();
      Game.waitFor(() -> Game.state() == 11, 2000);
      Game.press(5);
      PinballCanvas.score = 600;
      drain();
      Game.waitFor(() -> Game.state() == 11, 2000);
      assertTrue(PinballCanvas.messageText.contains("Score = "));
      // After the third ball, the game passes through state 4 to name entry, state 6.
      Game.waitFor(() -> Game.state() == 4, 15000);
      Game.waitFor(() -> Game.state() == 6, 8000);
   }

   @Test
   public void job11_theNameEntryRecordsTheScoreInTheTableAndTheRecordStore() throws Exception {
      assertEquals(6, Game.state());
      // Up turns the first initial from A to B, Right moves to the second initial, and two Ups
      // make it C.
      Game.press(Game.UP);
      Game.press(Game.RIGHT);
      Game.press(Game.UP);
      Game.press(Game.UP);
      assertEquals(1, Game.get("initialCursor"));
      Game.press(Game.SELECT);
      assertEquals(1029, Game.state());
      String[] names = (String[]) Game.get("highScoreNames");
      long[] values = (long[]) Game.get("highScoreValues");
      assertEquals("BC", names[0].substring(0, 2));
      assertEquals(6000000L, values[0]);
      RecordStore rs = RecordStore.openRecordStore("RS", false);
      java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1)));
      rs.closeRecordStore();
      // Record 1 holds the sound flag, then five name-and-score pairs with the lowest first.
      // Skipping four reaches the best.
      in.readBoolean();
      for (int i = 4; i > 0; i--) {
         in.readUTF();
         in.readLong();
      }
      assertEquals(names[0], in.readUTF());
      assertEquals(6000000L, in.readLong());
      Game.press(Game.SOFT_LEFT);
      assertEquals(1037, Game.state());
   }

   @Test
   public void job12_thePauseMenuContinuesOpensOnHideAndEndsTheGame() {
      newGame();
      whilePaused(() -> assertEquals(5, PinballCanvas.optionCount));
      // hideNotify puts a running game into the pause state, as soft left does.
      PinballCanvas.gameCanvas.hideNotify();
      assertEquals(1038, Game.state());
      choose("Main menu");
      assertEquals(1037, Game.state());
      // Leaving to the main menu resets ballsLost and takes the balls out of play.
      assertEquals(0, PinballCanvas.ballsLost);
      assertFalse(ball().mAtCheckpoint && PinballCanvas.balls[1].mAtCheckpoint);
   }

   @Test
   public void job13_aSoundPlaysOnItsMidiPlayerAndSoundOffStopsIt() {
      // MicroEmulator closes a player once its last loop ends, so this is one that has not played
      PinballCanvas.playSound(8, -1);
      // Turning sound off sets playingIndex to -1 and takes this player out of STARTED.
      Player player = MidiPlayer.players[8];
      Game.waitFor(() -> MidiPlayer.playingIndex == 8 && player.getState() == Player.STARTED, 5000);
      choose("Sound");
      choose("Off");
      assertEquals(-1, MidiPlayer.playingIndex);
      assertNotEquals(Player.STARTED, player.getState());
      choose("Sound");
      choose("On");
   }

   @Test
   public void job14_exitDestroysTheMidlet() {
      choose("Exit");
      // Exit clears gameThread, and the emulator's current MIDlet is then no longer CrocPinball.
      Game.waitFor(() -> Game.get("gameThread") == null, 3000);
      Game.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof CrocPinball), 3000);
   }
}
