import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: main-menu item type 6 opens 5, the list of the mini-games already played in the story, each played there on its own. */
public class Job05PracticeTest {
   @Test
   public void aMiniGamePlayedInTheStoryIsPlayedAgainInPractice() {
      Harness.toMainMenu();
      // none played yet: an empty list, back returns
      Harness.press(-2, 5);
      Harness.press(-5);
      assertEquals("0 1 5 ", Harness.stack());
      assertEquals(0, GameCanvas.menuOptions.length);
      Harness.press(-5);
      assertEquals(5, Harness.top());
      Harness.press(-7);
      assertEquals("0 1 ", Harness.stack());

      // what the end of the story's run and shooter games leaves (unlockAchievement 0 and 3)
      GameCanvas.achievements[0] = 1;
      GameCanvas.achievements[3] = 1;
      // The main-menu cursor is still on practice, so select reopens the list.
      Harness.press(-5);
      assertArrayEquals(new String[] {RhythmGame.getString(4, 1), RhythmGame.getString(4, 4)}, GameCanvas.menuOptions);
      int time = GameCanvas.gameTime;
      Harness.press(-5); // the run game 19 in practice, which loads through 13
      assertEquals("0 1 5 19 13 ", Harness.stack());
      assertTrue(GameCanvas.practiceMode);
      Harness.until(19, 50);
      // The run is capped at 1000 frames; the press after it closes the run's own end page.
      for (int i = 0; i < 1000 && !Minigames.runOver; i++)
         Harness.frames(1);
      Harness.press(-5);
      // the result 75 over the game; the story clock is left alone
      assertEquals("0 1 5 19 75 ", Harness.stack());
      // Practice leaves the story clock unchanged.
      assertEquals(time, GameCanvas.gameTime);
      Harness.press(-5);
      assertEquals("0 1 5 ", Harness.stack());
      assertFalse(GameCanvas.practiceMode);

      Harness.press(-2);
      Harness.press(-5); // the second entry is the shooter 23, which loads through 16
      assertEquals("0 1 5 23 16 ", Harness.stack());
   }
}
