/*
 * Tests drive LampBank, Sequencer and Trigger directly on a bare eight-lamp table from
 * Game.bareTable, and read the results from PinballCanvas's static lamp array wallVisible and its
 * score. Before each test, the table holds one message: it answers event 8 with value 0, which is
 * what bank 0 sends when it completes, and its action {3, 7} makes the score 7. A completed bank
 * therefore shows up as a score of 7. Sequencer cases build their animation with a helper that
 * fills the config bytes, then step it by calling advance a set number of times.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** LampBank's modes, Sequencer's frames and end modes, Trigger's conditions. */
public class ElementsTest {
   @Before
   public void table() {
      // bareTable replaces the shared static arrays, so no lamp state carries over from the
      // previous test.
      Game.bareTable(8);
      PinballCanvas.score = 0;
      // a message that scores 7 when bank 0 is complete (event 8, 0)
      PinballCanvas.messages = new Trigger[] { new Trigger(0, new byte[] { 8, 0 }, new byte[] { 3, 7 }) };
      PinballCanvas.messageCount = 1;
   }

   /**
    * Reads the lamps in argument order, so lamps(5, 3) reports lamp 5 first.
    */
   static boolean[] lamps(int... indices) {
      boolean[] on = new boolean[indices.length];
      for (int i = 0; i < on.length; i++) {
         on[i] = PinballCanvas.wallVisible[indices[i]];
      }
      return on;
   }

   static void assertLamps(boolean[] expected, boolean[] actual) {
      // Comparing the Arrays.toString forms puts both whole arrays into a failure message.
      assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(actual));
   }

   @Test
   public void aCountingBankLightsItsLampsInOrderAndFiresOnceWhenComplete() {
      // Bank 0 in mode 0 lights its lamps in list order, so the first hit lights lamp 5 and not
      // lamp 3.
      LampBank bank = new LampBank(0, 0, 2, new byte[] { 5, 3 });
      bank.hit(-1);
      assertLamps(new boolean[] { true, false }, lamps(5, 3));
      bank.hit(-1);
      // The second hit lights the last lamp, so the bank is done and the setup message scores 7.
      assertTrue(bank.done);
      assertEquals(7, PinballCanvas.score);
      bank.hit(-1);
      assertEquals("hits after completion are ignored", 7, PinballCanvas.score);
      // reset turns both lamps off and puts the cursor back to the first lamp.
      bank.reset();
      assertLamps(new boolean[] { false, false }, lamps(5, 3));
      assertEquals(0, bank.cursor);
   }

   @Test
   public void aKeyedBankLightsTheHighestUnlitLampWithThatKey() {
      // Mode 1 matches hits by key. Lamps 0 and 1 both carry key 4, and the first key-4 hit lights
      // lamp 1, the higher one, which leaves lamp 0 for the next.
      LampBank bank = new LampBank(0, 1, 3, new byte[] { 0, 1, 2 });
      bank.keys = new byte[] { 4, 4, 9 };
      bank.hit(4);
      assertLamps(new boolean[] { false, true, false }, lamps(0, 1, 2));
      // No lamp has key 7, so the cursor stays at the one lamp lit.
      bank.hit(7);
      assertEquals(1, bank.cursor);
      // These light lamps 0 and 2, and with all three lit the bank fires the scoring message.
      bank.hit(4);
      bank.hit(9);
      assertEquals(7, PinballCanvas.score);
   }

   @Test
   public void shiftingRotatesTheLampStatesWithTheLastWrappingToTheFirst() {
      LampBank bank = new LampBank(0, 2, 3, new byte[] { 0, 1, 2 });
      bank.keys = new byte[] { 0, 1, 2 };
      // The keys equal the lamp indices, so the lamps read {on, off, on} before the shift.
      bank.hit(0);
      bank.hit(2);
      // Each state moves up one place and the last wraps to the first: {on, off, on} becomes {on,
      // on, off}. The bank's states array agrees with the lamps.
      bank.shift();
      assertLamps(new boolean[] { true, true, false }, lamps(0, 1, 2));
      assertLamps(new boolean[] { true, true, false }, bank.states);
   }

   @Test
   public void theBlinkingBankShowsItsHitLampsAndTheNextOneOnEveryOtherApply() {
      // In mode 6, two hits light lamps 0 and 1. Lamp 2, the next unlit lamp, is off on the first
      // apply and on the second.
      LampBank bank = new LampBank(0, 6, 3, new byte[] { 0, 1, 2 });
      bank.hit(-1);
      bank.hit(-1);
      boolean[] seen = new boolean[4];
      for (int i = 0; i < 4; i++) {
         bank.apply();
         assertTrue(PinballCanvas.wallVisible[0] && PinballCanvas.wallVisible[1]);
         seen[i] = PinballCanvas.wallVisible[2];
      }
      assertLamps(new boolean[] { false, true, false, true }, seen);
   }

   @Test
   public void aHitCountingBankCompletesWithoutLampsAndModeThreeNever() {
      // Mode 4 counts hits against no lamp list and completes after its count of two.
      LampBank count = new LampBank(0, 4, 2, null);
      count.hit(-1);
      count.hit(-1);
      assertTrue(count.done);
      // Bank 1 in mode 3 stays undone even after a hit.
      LampBank never = new LampBank(1, 3, 2, new byte[] { 0, 1 });
      never.hit(-1);
      assertFalse(never.done);
   }

   /**
    * config[0] holds the end mode, config[1] the ticks and config[5] the frame count. With ticks
    * 1, each frame lasts two advances. In the tests, frame value 1 lights lamp 6 and value 2
    * lights lamp 7.
    */
   static Sequencer animation(int id, int mode, int ticks, byte[] frames) {
      Sequencer s = new Sequencer((byte) id);
      s.config[0] = (byte) mode;
      s.config[1] = (byte) ticks;
      s.config[3] = 0;
      s.config[4] = 2;
      s.config[5] = (byte) frames.length;
      s.channels = new byte[] { 6, 7 };
      s.data = frames;
      return s;
   }

   static void run(Sequencer s, int advances) {
      for (int i = 0; i < advances; i++) {
         s.advance();
      }
   }

   @Test
   public void anAnimationShowsEachFrameForItsTicksAndStopsAtItsEndWithAnEvent() {
      // This message scores 1 on event 14 with value 0, which the animation sends when it stops at
      // its end.
      PinballCanvas.messages = new Trigger[] { new Trigger(0, new byte[] { 14, 0 }, new byte[] { 3, 1 }) };
      Sequencer s = animation(0, 0, 1, new byte[] { 1, 2 });
      s.start();
      run(s, 2);
      assertLamps(new boolean[] { true, false }, lamps(6, 7));
      run(s, 2);
      assertLamps(new boolean[] { false, true }, lamps(6, 7));
      // After its last frame the animation turns inactive, clears both lamps and fires the event.
      run(s, 2);
      assertFalse(s.active);
      assertLamps(new boolean[] { false, false }, lamps(6, 7));
      assertEquals(1, PinballCanvas.score);
   }

   @Test
   public void theEndModesLoopTurnBackOrStartTheNextAnimation() {
      // With 0 ticks each advance moves one frame. Loop mode 1 is back at step 0 after three
      // advances instead of stopping.
      Sequencer loop = animation(0, 1, 0, new byte[] { 1, 2 });
      loop.start();
      run(loop, 3);
      assertEquals(0, loop.step);
      // Mode 2 runs up to step 2, walks back down to 0 and then turns up again to 1.
      Sequencer back = animation(0, 2, 0, new byte[] { 1, 2, 3 });
      back.start();
      run(back, 4);
      assertEquals(2, back.step);
      run(back, 3);
      assertEquals(0, back.step);
      run(back, 1);
      assertEquals(1, back.step);
      // Mode 3 ends this animation and starts the next one in PinballCanvas.animations. Mode 4
      // keeps the next one active and starts animation 2 as well.
      Sequencer first = animation(0, 3, 0, new byte[] { 1 });
      Sequencer next = animation(1, 4, 0, new byte[] { 2 });
      PinballCanvas.animations = new Sequencer[] { first, next, animation(2, 0, 0, new byte[] { 3 }) };
      first.start();
      run(first, 2);
      assertFalse(first.active);
      assertTrue(next.active);
      run(next, 3);
      assertTrue(next.active);
      assertTrue(PinballCanvas.animations[2].active);
   }

   @Test
   public void aMessageFiresOnlyWhenEveryConditionHolds() {
      PinballCanvas.animations = new Sequencer[] { animation(0, 0, 0, new byte[] { 1 }) };
      // The event is kind 1 with value 4. The pairs after it, by the assertion messages below,
      // require lamp 2 lit and animation 0 stopped.
      Trigger t = new Trigger(0, new byte[] { 1, 4, 69, 2, 68, 0 }, new byte[] { 3, 1 });
      t.checkAndFire(1, 4);
      assertEquals("lamp 2 is off", 0, PinballCanvas.score);
      PinballCanvas.wallVisible[2] = true;
      t.checkAndFire(1, 5);
      t.checkAndFire(2, 4);
      assertEquals("other event value or kind", 0, PinballCanvas.score);
      t.checkAndFire(1, 4);
      assertEquals(1, PinballCanvas.score);
      PinballCanvas.animations[0].start();
      t.checkAndFire(1, 4);
      assertEquals("animation 0 runs", 1, PinballCanvas.score);
      // A condition value of -1 matches event 12 with any value.
      new Trigger(1, new byte[] { 12, -1 }, new byte[] { 3, 1 }).checkAndFire(12, 9);
      assertEquals("-1 matches any value", 2, PinballCanvas.score);
      // With a null condition list the trigger never fires.
      new Trigger(2, null, new byte[] { 3, 1 }).checkAndFire(12, 9);
      assertEquals("no conditions never fire", 2, PinballCanvas.score);
   }
}
