/*
 * Runs short byte scripts through PinballCanvas.runScript against a fresh table and checks the
 * static game state they change. The table() method resets that shared static state before each
 * test. It sets up the path points, one animation, one lamp bank, lamp timers and the messages
 * that the scripts read.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** The runScript opcodes that the job tests don't reach, the register and the hold. */
public class ScriptTest {
   Kart ball;

   @Before
   public void table() {
      Game.bareTable(8);
      ball = PinballCanvas.balls[0];
      ball.spawn(100, 100, 0);
      // Score and the other PinballCanvas fields are static, so each test starts them over or
      // values would carry between tests.
      PinballCanvas.score = 0;
      PinballCanvas.pathData = new int[] { 10, 20, 30, 40 };
      Sequencer anim = new Sequencer((byte) 0);
      anim.step = 3;
      PinballCanvas.animations = new Sequencer[] { anim };
      LampBank bank = new LampBank(0, 4, 5, null);
      bank.cursor = 2;
      PinballCanvas.lampBanks = new LampBank[] { bank };
      PinballCanvas.lampTimers = new int[2];
      // Message 1 runs the script {3, 9}, and the first test sees its 9 added to the score.
      PinballCanvas.messages = new Trigger[] { null, new Trigger(1, null, new byte[] { 3, 9 }) };
   }

   /**
    * Each int is narrowed to a byte, so -1 and -2 reach runScript as 0xFF and 0xFE; the script is
    * read from offset 0.
    */
   static void run(Kart k, int... script) {
      byte[] b = new byte[script.length];
      for (int i = 0; i < b.length; i++) {
         b[i] = (byte) script[i];
      }
      PinballCanvas.runScript(b, k, 0);
   }

   @Test
   public void opcodesMoveTheBallSetItsFlagsAndSwitchWallsLampsAndTimers() {
      run(ball, 0, 1, 8, 6, 9, 0, 13, 3, 29, 1, 22, 0, 23, 1, 24, 0);
      assertEquals(120, ball.mPosX);
      assertEquals(160, ball.mPosY);
      assertEquals(6, ball.mPull);
      assertFalse(ball.mActive);
      assertTrue(PinballCanvas.wallVisible[3]);
      assertTrue(PinballCanvas.lampOn[1]);
      assertEquals(1, PinballCanvas.lampTimers[0]);
      assertEquals("message 1's script ran", 9, PinballCanvas.score);
      run(ball, 14, 3, 30, 1);
      assertFalse(PinballCanvas.wallVisible[3] || PinballCanvas.lampOn[1]);
   }

   @Test
   public void argumentMinusTwoReadsTheRegister() {
      run(ball, 15, 0, 16, 1, 13, -2); // animation 0's frame 3, plus 1
      assertTrue(PinballCanvas.wallVisible[4]);
      run(ball, 19, 0, 13, -2); // bank 0's cursor
      assertTrue(PinballCanvas.wallVisible[2]);
      run(ball, 21, 2, 29, -2);
      assertTrue(PinballCanvas.lampOn[0] || PinballCanvas.lampOn[1]);
   }

   @Test
   public void theMultiplierGrowsOnlyWhileUnderFive() {
      // At 4, an argument of 2 gives 6; at 6, not under five, the same step leaves it unchanged.
      PinballCanvas.multiplier = 4;
      run(ball, 1, 2);
      assertEquals(6, PinballCanvas.multiplier);
      run(ball, 1, 2);
      assertEquals(6, PinballCanvas.multiplier);
   }

   @Test
   public void aHoldRunsTheRestOfTheScriptWhenItsTimerEnds() {
      // The first 3 adds 1 at once; the 2-tick hold defers the last 3, so the score reaches 11 on
      // the second spinStep, and the third returns false.
      run(ball, 3, 1, 7, 2, 3, 10);
      assertEquals(1, PinballCanvas.score);
      assertTrue(ball.spinStep());
      assertEquals(1, PinballCanvas.score);
      assertTrue(ball.spinStep());
      assertEquals(11, PinballCanvas.score);
      assertFalse(ball.spinStep());
   }

   @Test
   public void aHoldOfMinusOneWaitsForKeyFive() {
      int[] keyDown = (int[]) Game.get("keyDown");
      run(ball, 7, -1, 3, 10);
      assertTrue(ball.spinStep());
      assertEquals(0, PinballCanvas.score);
      keyDown[5] = 1;
      assertTrue(ball.spinStep());
      // Key 5 is released again so it isn't left held down.
      keyDown[5] = 0;
      assertEquals(10, PinballCanvas.score);
   }

   @Test
   public void aMultiballBringsInOneMoreBallWhileFewerThanThreeAreInPlay() {
      // Argument 1 puts the new ball in balls[2] on lane 1; the next call fills balls[1], and the
      // 7 written to its x marks that a third call changes nothing.
      run(ball, 11, 1);
      Kart added = PinballCanvas.balls[2];
      assertTrue(added.mAtCheckpoint);
      assertEquals(120, added.mPosX);
      assertEquals(1, added.mLane);
      run(ball, 11, 0);
      assertTrue(PinballCanvas.balls[1].mAtCheckpoint);
      PinballCanvas.balls[1].mPosX = 7;
      run(ball, 11, 0);
      assertEquals("three in play: no more", 7, PinballCanvas.balls[1].mPosX);
   }
}
