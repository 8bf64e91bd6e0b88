import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the canvas once, starts its screens and shows it. */
public final class GloftOC extends MIDlet {
   public static GloftOC app;
   private GameCanvas canvas;
   private boolean destroyed;

   public GloftOC() {
      app = this;
   }

   protected final void startApp() {
      if(this.canvas == null) {
         this.canvas = new GameCanvas();
         this.canvas.initScreens();
      }

      Display.getDisplay(this).setCurrent(this.canvas);
   }

   protected final void pauseApp() {
   }

   public final void destroyApp(boolean unconditional) {
      GameCanvas.running = false;
      if(!this.destroyed) {
         this.destroyed = true;
         this.notifyDestroyed();
      }

   }
}
