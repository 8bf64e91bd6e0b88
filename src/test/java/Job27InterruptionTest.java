import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Job 27: the host pauses the MIDlet (window minimized) and starts it again (restored); on the map it comes back paused (27). */
public class Job27InterruptionTest {
   /** Runs what the display's event thread has queued, and what that queues in turn. */
   static void drain() throws Exception {
      // Run twice, so that events queued by the first batch also run.
      for (int i = 0; i < 2; i++) {
         final Object done = new Object();
         // The lock is taken before the runnable is queued, so its notify cannot come before the
         // wait.
         synchronized (done) {
            Display.getDisplay(GloftOC.app).callSerially(new Runnable() {
               public void run() {
                  synchronized (done) {
                     done.notify();
                  }
               }
            });
            // Wait at most 5 seconds, so a stuck queue cannot hang the test.
            done.wait(5000);
         }
      }
   }

   /**
    * The MIDlet holds the harness's canvas, whose game thread never runs (the test paints). The
    * display shows the first such canvas; a later one is not set current, as the hide of the one
    * before would then pause it (the canvas keeps its state in static fields).
    */
   static void show() throws Exception {
      // A new, never started Thread: the field is set, but no game thread runs.
      Harness.canvas.gameThread = new Thread();
      // The MIDlet's canvas field is set through reflection, as it is not accessible from here.
      java.lang.reflect.Field f = GloftOC.class.getDeclaredField("canvas");
      f.setAccessible(true);
      f.set(GloftOC.app, Harness.canvas);
      // Only the first canvas is set current; see above.
      if (Display.getDisplay(GloftOC.app).getCurrent() == null) {
         Display.getDisplay(GloftOC.app).setCurrent(Harness.canvas);
         drain();
      }
   }

   /** The host's restore: startApp, then its events; keys of the first tick are ignored, the thread's tick ends that. */
   static void restore() throws Exception {
      GloftOC.app.startApp();
      drain();
      // Zeroing pauseTicks stands in for the thread's tick, which never comes here.
      GameCanvas.pauseTicks = 0;
   }

   @Test
   public void hiddenOnTheMapTheGameComesBackOnThePauseMenu() throws Exception {
      Harness.restart(); // either test may run first in this JVM
      Harness.newGame(1);
      show();
      assertEquals(9, Harness.top());
      int time = GameCanvas.gameTime;
      GloftOC.app.pauseApp();
      // paused: no frame runs, the clock stands
      Harness.frames(60);
      assertEquals(time, GameCanvas.gameTime);
      assertEquals("0 6 9 ", Harness.stack());
      restore();
      // The pause menu 27 is pushed by the frames after the restore.
      Harness.frames(2);
      assertEquals("0 6 9 27 ", Harness.stack());
      // Resume (item 0) goes back to the map, and the clock runs again
      Harness.press(-5);
      assertEquals(9, Harness.top());
      Harness.frames(60);
      assertTrue(GameCanvas.gameTime > time);
   }

   @Test
   public void hiddenElsewhereNoPauseButAPromptGoesBackToNo() throws Exception {
      Harness.restart(); // either test may run first in this JVM
      show();
      // the main menu is not paused
      GloftOC.app.pauseApp();
      restore();
      Harness.frames(3);
      assertEquals(1, Harness.top());
      // the quit prompt with Yes chosen: paused and started again, its cursor is back on No
      Harness.press(-1);
      Harness.press(-5);
      assertEquals(58, Harness.top());
      Harness.press(-1);
      // Row 0 is Yes.
      assertEquals(0, GameCanvas.cursorRows[GameCanvas.stackTop]);
      GloftOC.app.pauseApp();
      restore();
      Harness.frames(3);
      assertEquals(58, Harness.top());
      // After the pause, the cursor is back on row 1, No.
      assertEquals(1, GameCanvas.cursorRows[GameCanvas.stackTop]);
      Harness.press(-5);
      assertEquals(1, Harness.top());
   }
}
