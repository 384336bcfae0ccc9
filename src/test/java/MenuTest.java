/*
 * Exercises PinballCanvas's static menu, high-score and key-queue code. loadMenu builds a
 * hand-made menu table that selectOption walks. recordScore and qualifiesForScore work against the
 * high-score table, and writeScores and readScores make a round trip. pushKey and popKey are
 * called through Game.call by name.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import static org.junit.Assert.*;

/** Menu walking, the high-score ranking and its save format, the key queue. */
public class MenuTest {
   // root (entry 0) of four: a command, a submenu of two, a hidden group, a command
   static final byte[] MENU = { 0, 4, 3, 0, 1, 2, 3, 1, 3, 2, 5, 1, 3, 9, 3, 7 };

   static byte[] options() {
      byte[] items = new byte[PinballCanvas.optionCount];
      System.arraycopy((byte[]) Game.get("optionItems"), 0, items, 0, items.length);
      return items;
   }

   @Test
   public void aMenuListsItsChildrenPastNestedOnesAndBackReturnsToItsParent() {
      PinballCanvas.loadMenu(new byte[0], new short[10], MENU);
      // The root lists entries 1, 2 and 7, skipping over the nested entries between them.
      assertArrayEquals(new byte[] { 1, 2, 7 }, options());
      // As the wrap assertions show, selectOption codes 0 and 1 move up and down, 2 opens and 3
      // goes back.
      PinballCanvas.selectOption(0);
      assertEquals("up from the first wraps", 2, PinballCanvas.selectedOption);
      PinballCanvas.selectOption(1);
      assertEquals("down from the last wraps", 0, PinballCanvas.selectedOption);
      PinballCanvas.selectOption(1);
      // Opening entry 2 lists its children 3 and 4, shows icon 2 and sets menuStep to 1.
      PinballCanvas.selectOption(2);
      assertArrayEquals(new byte[] { 3, 4 }, options());
      assertEquals(2, Game.get("selectedIcon"));
      assertEquals(1, PinballCanvas.menuStep);
      PinballCanvas.selectOption(3);
      assertArrayEquals(new byte[] { 1, 2, 7 }, options());
      assertEquals(1037, Game.state());
      PinballCanvas.selectOption(3);
      assertArrayEquals("back from the root stays", new byte[] { 1, 2, 7 }, options());
   }

   @Test
   public void aScoreEntersTheTableAtItsRankAndTiesGoBelow() {
      // One million is below the lowest entry, 3000000, so it does not qualify.
      assertFalse(PinballCanvas.qualifiesForScore(1000000L));
      PinballCanvas.recordScore(4000000L);
      // The new 4000000 ties BBB's and goes below it, at index 3. 4500000 enters at index 1.
      PinballCanvas.recordScore(4500000L);
      long[] values = (long[]) Game.get("highScoreValues");
      String[] names = (String[]) Game.get("highScoreNames");
      assertArrayEquals(new long[] { 5000000L, 4500000L, 4000000L, 4000000L, 3000000L }, values);
      assertEquals("AAA", names[1]);
      assertEquals("BBB", names[2]);
      assertEquals("AAA", names[3]);
   }

   @Test
   public void theScoresAreSavedLowestFirstWithTheInitialsAndReadBack() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      PinballCanvas.writeScores(new DataOutputStream(bytes));
      String[] names = (String[]) Game.get("highScoreNames");
      String lowest = names[4];
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
      // The lowest entry is written first, as a UTF name followed by a long.
      assertEquals(lowest, in.readUTF());
      assertEquals(((long[]) Game.get("highScoreValues"))[4], in.readLong());
      names[4] = "ZZZ";
      PinballCanvas.readScores(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      assertEquals(lowest, names[4]);
      // Each of the five entries takes a 2-byte UTF length, 3 initials and an 8-byte long, 65
      // bytes in all, followed by 12 more bytes.
      assertEquals(5 * (2 + 3 + 8) + 3 * 4, bytes.size());
   }

   @Test
   public void theKeyQueueIsFirstInFirstOutAndDropsItsOldestWhenFull() {
      // -66 is what popKey returns for an empty queue.
      assertEquals(-66, Game.call("popKey"));
      for (int i = 0; i < 25; i++) {
         Game.call("pushKey", i);
      }
      // twenty slots hold nineteen keys: the oldest six were dropped
      assertEquals(6, Game.call("popKey"));
      for (int i = 7; i < 25; i++) {
         assertEquals(i, Game.call("popKey"));
      }
      // Once drained, the queue returns -66 again.
      assertEquals(-66, Game.call("popKey"));
   }
}
