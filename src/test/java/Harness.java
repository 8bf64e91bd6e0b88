import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper: gives MicroEmulator's headless device to the MIDP classes, builds the game as
 * GloftOC does and runs its frames one paint at a time, as the game thread does. Each test class
 * runs in a JVM of its own (the game keeps its state in static fields).
 */
public class Harness {
   static GameCanvas canvas;
   static Image screen;
   static Graphics g;

   static {
      try {
         Object headless = new org.microemu.app.Headless();
         java.lang.reflect.Field f = headless.getClass().getDeclaredField("emulator");
         f.setAccessible(true);
         List args = new ArrayList();
         args.add("--rms");
         args.add("memory");
         ((org.microemu.app.Common) f.get(headless)).initParams(args, new org.microemu.app.util.DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), org.microemu.device.j2se.J2SEDevice.class);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
      screen = Image.createImage(128, 160);
      g = screen.getGraphics();
   }

   /** Creates the MIDlet and the canvas as GloftOC.startApp does, without the game thread. */
   static void create() {
      new GloftOC();
      canvas = new GameCanvas();
      canvas.initScreens();
   }

   /** Boots like the game thread: the loader runs, the startup waits end (frame 3), screen 42 shows. */
   static void boot() {
      create();
      GameCanvas.frame = 3;
      until(42, 200);
   }

   /** Boots and answers the sound prompt, then leaves the title for the main menu (screen 1). */
   static void toMainMenu() {
      boot();
      press(-5);
      until(74, 100);
      press(-5);
      until(1, 200);
      frames(5);
   }

   static void frames(int n) {
      for (int i = 0; i < n; i++)
         canvas.paint(g);
   }

   static int top() {
      return GameCanvas.screenStack[GameCanvas.stackTop];
   }

   /** Runs frames until screen id is on top; fails after max frames. */
   static void until(int id, int max) {
      for (int i = 0; i < max && top() != id; i++)
         frames(1);
      if (top() != id)
         throw new AssertionError("screen " + id + " not reached; top is " + top() + " stack " + stack());
   }

   static String stack() {
      String s = "";
      for (int i = 0; i <= GameCanvas.stackTop; i++)
         s += GameCanvas.screenStack[i] + " ";
      return s;
   }

   /** One key tap: down for a frame, then up, as a player's press. */
   static void press(int keyCode) {
      canvas.keyPressed(keyCode);
      frames(1);
      canvas.keyReleased(keyCode);
      frames(2);
   }

   static void press(int keyCode, int times) {
      for (int i = 0; i < times; i++)
         press(keyCode);
   }

   /** The pixel colour at (x, y) of the last frame. */
   static int pixel(int x, int y) {
      int[] px = new int[1];
      screen.getRGB(px, 0, 1, x, y, 1, 1);
      return px[0] & 0xffffff;
   }
}
