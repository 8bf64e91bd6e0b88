import static org.junit.Assert.*;

import org.junit.Test;

/** Job 27: the game hidden and shown again (hideNotify, showNotify); on the map it comes back paused (27). */
public class Job27InterruptionTest {
   // showNotify starts the game thread when it has none: give it one that never runs, the test paints
   static void show() {
      Harness.canvas.gameThread = new Thread();
      Harness.canvas.showNotify();
      // hideNotify set pauseTicks 1 so keys of the first tick are ignored; the thread's tick lowers it
      GameCanvas.pauseTicks = 0;
   }

   @Test
   public void hiddenOnTheMapTheGameComesBackOnThePauseMenu() {
      Harness.restart(); // either test may run first in this JVM
      Harness.newGame(1);
      assertEquals(9, Harness.top());
      int time = GameCanvas.gameTime;
      Harness.canvas.hideNotify();
      // hidden: no frame runs, the clock stands
      Harness.frames(60);
      assertEquals(time, GameCanvas.gameTime);
      assertEquals("0 6 9 ", Harness.stack());
      show();
      Harness.frames(2);
      assertEquals("0 6 9 27 ", Harness.stack());
      // Resume (item 0) goes back to the map, and the clock runs again
      Harness.press(-5);
      assertEquals(9, Harness.top());
      Harness.frames(60);
      assertTrue(GameCanvas.gameTime > time);
   }

   @Test
   public void hiddenElsewhereNoPauseButAPromptGoesBackToNo() {
      Harness.restart(); // either test may run first in this JVM
      // the main menu is not paused
      Harness.canvas.hideNotify();
      show();
      Harness.frames(3);
      assertEquals(1, Harness.top());
      // the quit prompt with Yes chosen: hidden and shown, its cursor is back on No
      Harness.press(-1);
      Harness.press(-5);
      assertEquals(58, Harness.top());
      Harness.press(-1);
      assertEquals(0, GameCanvas.stackFlags[GameCanvas.stackTop]);
      Harness.canvas.hideNotify();
      show();
      Harness.frames(3);
      assertEquals(58, Harness.top());
      assertEquals(1, GameCanvas.stackFlags[GameCanvas.stackTop]);
      Harness.press(-5);
      assertEquals(1, Harness.top());
   }
}
