import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the canvas once, starts its screens and shows it; hands the host's pause and start to it. */
public final class GloftOC extends MIDlet {
   public static GloftOC app;
   private GameCanvas canvas;
   private boolean destroyed;

   public GloftOC() {
      app = this;
   }

   // The host pauses the MIDlet when it is interrupted and starts it again after; the canvas stays
   // current, and setting it current again would have the host hide it after showing it.
   protected final void startApp() {
      if(this.canvas == null) {
         this.canvas = new GameCanvas();
         this.canvas.initScreens();
         Display.getDisplay(this).setCurrent(this.canvas);
      } else {
         this.canvas.showNotify();
      }
   }

   protected final void pauseApp() {
      // The host calls startApp before any pause, so the canvas exists here.
      this.canvas.hideNotify();
   }

   public final void destroyApp(boolean unconditional) {
      // The loop is stopped on every call; notifyDestroyed is sent only on the first.
      GameCanvas.running = false;
      if(!this.destroyed) {
         this.destroyed = true;
         this.notifyDestroyed();
      }

   }
}
