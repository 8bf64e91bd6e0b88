import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: Continue a saved game: main-menu item 0, the loader 41 with loadGame, then 6 and 9. */
public class Job08ContinueTest {
   @Test
   public void aSaveFromOneRunIsContinuedInTheNext() {
      Harness.toMainMenu();
      // Two rights from the first of {1, 4, 2, 3} give character 2.
      Harness.newGame(2); // the third of {1, 4, 2, 3}: character 2
      // go to place 5 the way 56's option 1 does: the next page, then 9 reloads through 10
      GameCanvas.targetLocation = 5;
      GameCanvas.locationLoaded = false;
      Harness.until(10, 10);
      Harness.until(9, 100);
      Harness.frames(30);
      assertEquals(5, Engine.location);
      int time = GameCanvas.gameTime;
      // pause, save and quit (the last item, up from the first), Yes: the game loop ends...
      Harness.press(-7);
      // Up from the first row wraps to the last item, save and quit.
      Harness.press(-1);
      Harness.press(-5);
      Harness.press(-1);
      Harness.press(-5);
      assertFalse(GameCanvas.running);
      // ...and the game thread saves after it (GameCanvas.run)
      GameCanvas.saveGame();

      // the next start: nothing of the last run is left in the fields
      Minigames.currentLevel = 0;
      Engine.location = GameCanvas.targetLocation = 0;
      GameCanvas.gold = 0;
      GameCanvas.gameTime = 0;
      Harness.restart();
      // a save exists: Continue (type 0) heads the list
      assertEquals(0, App.itemTypes[0]);
      // New game asks before it overwrites it; No keeps the menu
      Harness.press(-2);
      Harness.press(-5);
      assertEquals(58, Harness.top());
      // The prompt opens on No, so select keeps the save.
      Harness.press(-5);
      assertEquals(1, Harness.top());
      // Up moves from New game (row 1) to Continue (row 0).
      Harness.press(-1);
      Harness.press(-5);
      Harness.until(41, 10);
      Harness.until(9, 300);
      Harness.until(10, 10);
      Harness.until(9, 100);
      assertEquals("0 6 9 ", Harness.stack());
      assertEquals(2, Minigames.currentLevel);
      assertEquals(5, Engine.location);
      assertEquals(15, GameCanvas.gold);
      // The clock runs on a few minutes while loading.
      assertTrue(GameCanvas.gameTime >= time && GameCanvas.gameTime < time + 3);
   }
}
