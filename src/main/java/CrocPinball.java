/*
 * MIDlet entry point: the constructor fetches the Display and builds the PinballCanvas, startApp
 * shows that canvas and starts its thread, and exit runs destroyApp before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CrocPinball extends MIDlet {
   private static PinballCanvas gameCanvas;
   public static Display display;
   
   public CrocPinball() {
      display = Display.getDisplay(this);

      gameCanvas = new PinballCanvas(this);
   } // end constructor
   
   public void startApp() {
      display.setCurrent(gameCanvas);
      
      PinballCanvas.startThread();
   }
   
   public void pauseApp() {
   }
   
   public void destroyApp(boolean unconditional) {
   }
   
   public void exit() {
      destroyApp(true);
      notifyDestroyed();
   }
} // end class CrocPinball
