import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 7: New game from the main menu, the character select (40, 39), the loader 41, the first day (6, 9, 10). */
public class Job07NewGameTest {
   static int[] banner() {
      // 128 * 10 pixels: the full-width rows 26 to 35, where the name is drawn.
      int[] px = new int[128 * 10];
      Harness.screen.getRGB(px, 0, 128, 0, 26, 128, 10);
      return px;
   }

   @Test
   public void newGamePicksTheCharacterAndBeginsTheFirstDay() {
      Harness.toMainMenu();
      // no save: the list starts with New game (type 1), Continue (type 0) is left out
      assertEquals(1, App.itemTypes[0]);
      Harness.press(-5);
      Harness.until(39, 200);
      // the back key at the character select returns to the main menu
      Harness.press(-7);
      Harness.until(1, 100);
      // A few frames let the menu settle before New game is chosen again.
      Harness.frames(5);
      Harness.press(-5);
      Harness.until(39, 200);
      Harness.frames(3);
      int[] first = banner();
      // Right: the second of the ids {1, 4, 2, 3}; its name is drawn in the banner
      Harness.press(-4);
      assertFalse(Arrays.equals(first, banner()));
      Harness.press(-5);
      Harness.until(41, 100);
      Harness.until(9, 300);
      assertEquals("0 6 9 ", Harness.stack());
      // One Right from the first of {1, 4, 2, 3} gives 4.
      assertEquals(4, Minigames.currentLevel);
      // 10 loads the level's start place, which 41 set
      Harness.until(10, 10);
      Harness.until(9, 100);
      assertTrue(Engine.isReady());
      assertEquals(Minigames.startLocation, Engine.location);
      assertEquals(15, GameCanvas.gold);
      // 41 set the clock to 1920 (day 1, 08:00); screen 6 runs it a minute per 1500 ms (18 frames)
      int t = GameCanvas.gameTime;
      assertTrue(t >= 1920 && t < 1925);
      // the objectives panel the first step may open stops the clock: close it
      Harness.frames(5);
      while (Harness.top() == 32)
         Harness.press(-7);
      t = GameCanvas.gameTime;
      // 90 frames at 18 a minute make 5 minutes; 4 allows a minute that is only partly run.
      Harness.frames(90);
      assertTrue(GameCanvas.gameTime >= t + 4);
   }
}
