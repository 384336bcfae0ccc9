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

   static String menuText(int entry) {
      short[] offsets = (short[]) Game.get("textOffsets2");
      return new String(small().decode((byte[]) Game.get("textData"), offsets[entry], offsets[entry + 1]));
   }

   static String selectedText() {
      byte[] items = (byte[]) Game.get("optionItems");
      return menuText(items[PinballCanvas.selectedOption]);
   }

   // moves the menu cursor to the entry with this text and selects it
   static void choose(String text) {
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
      assertEquals(3, Game.state());
   }

   static void newGame() {
      if (Game.state() != 1037) {
         Game.press(Game.SOFT_LEFT);
      }
      choose("New game");
      assertEquals(3, Game.state());
      Game.waitFor(() -> PinballCanvas.flipperHeld && Math.abs(ball().mPosY - PinballCanvas.ballMaxY) <= 5, 5000);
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
      assertEquals(1040, Game.state());
      assertTrue((Integer) Game.get("loadProgress") >= 5);
      assertEquals(1, PinballCanvas.optionCount);
      assertEquals("English", selectedText());
   }

   @Test
   public void job02_choosingALanguageLoadsItsTextsAndOpensTheMainMenu() {
      Game.press(Game.SELECT);
      assertEquals(1037, Game.state());
      assertEquals(6, PinballCanvas.optionCount);
      assertEquals("New game", selectedText());
      assertEquals("Bonus", PinballCanvas.getString(55));
   }

   @Test
   public void job03_menusMoveOpenSubmenusWithTheirTitleAndGoBack() {
      Game.press(Game.UP);
      assertEquals("Exit", selectedText());
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);
      choose("Sound");
      assertEquals(2, PinballCanvas.optionCount);
      assertEquals(2, Game.get("selectedIcon"));
      Game.press(Game.SOFT_LEFT);
      assertEquals(6, PinballCanvas.optionCount);
      assertEquals(-1, Game.get("selectedIcon"));
      // a long entry scrolls while it is selected
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);
      Game.waitFor(() -> (Integer) Game.get("marqueeOffset") < -3, 3000);
      Game.press(Game.UP);
      Game.press(Game.UP);
   }

   @Test
   public void job04_soundOffIsSavedAndReadBackAtTheNextStart() throws Exception {
      choose("Sound");
      choose("Off");
      assertFalse(PinballCanvas.soundOn);
      RecordStore rs = RecordStore.openRecordStore("RS", false);
      assertEquals(0, rs.getRecord(1)[0]);
      rs.closeRecordStore();
      PinballCanvas.soundOn = true;
      Game.call("loadSettings");
      assertFalse(PinballCanvas.soundOn);
      choose("Sound");
      assertEquals("Off", selectedText());
      choose("On");
      assertTrue(PinballCanvas.soundOn);
   }

   @Test
   public void job05_helpAndAboutAreWrappedPagedScrolledAndReturn() {
      choose("Help: the keys and how to play");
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
      assertEquals(1664, ball().mPosX);
      Game.hold(5);
      Game.waitFor(() -> (Integer) Game.get("chargeTicks") >= 160, 3000);
      Game.release(5);
      Game.waitFor(() -> ball().mPosY < PinballCanvas.ballMaxY - 400, 3000);
   }

   @Test
   public void job08_aFlipperKeyRaisesThatFlipperAndItStrikesTheBall() {
      BallPhysics right = PinballCanvas.flippers[1];
      whilePaused(() -> {
         place(1100, 2200, 0, 0);
         Game.hold(3);
      });
      Game.waitFor(() -> right.dir == 1 && right.step == 1, 2000);
      Game.waitFor(() -> ball().mVelY < -20, 2000);
      Game.release(3);
      Game.waitFor(() -> right.dir == -1, 2000);
   }
}
