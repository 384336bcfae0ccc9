import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Test helper: starts CrocPinball once in MicroEmulator (headless, memory record store, on the
 * system class loader), presses keys through the canvas and reads PinballCanvas's fields.
 */
final class Game {
   // key indices of /1's keyCodes, as handleInput reads them
   static final int UP = 10, DOWN = 11, LEFT = 12, RIGHT = 13, SELECT = 14, SOFT_LEFT = 15;

   private static boolean started;

   static synchronized void start() {
      if (!started) {
         started = true;
         Headless.main(new String[] { "--usesystemclassloader", "CrocPinball", "--propertiesjad",
            "src/main/midlet/MANIFEST.MF" });
      }
      waitFor(() -> state() != 10 && state() < 1025 || state() >= 1029, 20000);
   }

   static int state() {
      Object s = get("gameState");
      return s == null ? 0 : (Integer) s;
   }

   static Object get(String name) {
      try {
         Field f = PinballCanvas.class.getDeclaredField(name);
         f.setAccessible(true);
         return f.get(null);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   static void set(String name, Object value) {
      try {
         Field f = PinballCanvas.class.getDeclaredField(name);
         f.setAccessible(true);
         f.set(null, value);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   static Object call(String name, Object... args) {
      try {
         for (Method m : PinballCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
               m.setAccessible(true);
               return m.invoke(null, args);
            }
         }
      } catch (Exception e) {
         throw new AssertionError(e);
      }
      throw new AssertionError("no method " + name);
   }

   // handleInput takes one key a frame, so each press waits for its turn
   static void hold(int key) {
      PinballCanvas.gameCanvas.keyPressed(PinballCanvas.keyCodes[key]);
      waitFor(() -> (Integer) get("keyQueueHead") == (Integer) get("keyQueueTail"), 2000);
      pause(60);
   }

   static void release(int key) {
      PinballCanvas.gameCanvas.keyReleased(PinballCanvas.keyCodes[key]);
   }

   // presses a key and waits until the game thread has taken it from the queue
   static void press(int key) {
      hold(key);
      release(key);
      pause(60);
   }

   static void pause(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }

   static void waitFor(BooleanSupplier condition, long ms) {
      long end = System.currentTimeMillis() + ms;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            fail("timed out; game state " + state());
         }
         pause(10);
      }
   }

   // without the game started: approxSqrt's table as /3 holds it, three balls, no messages
   static void bareTable(int walls) {
      short[] roots = new short[256];
      for (int i = 0; i < 256; i++) {
         roots[i] = (short) Math.round(256 * Math.sqrt(i));
      }
      set("sqrtTable", roots);
      PinballCanvas.balls = new Kart[] { new Kart(), new Kart(), new Kart() };
      for (Kart k : PinballCanvas.balls) {
         k.mBumper = new Bumper(2, 0, 15, 0);
      }
      PinballCanvas.messages = new Trigger[0];
      PinballCanvas.messageCount = 0;
      PinballCanvas.wallVisible = new boolean[walls];
      PinballCanvas.lampOn = new boolean[walls];
   }
}
