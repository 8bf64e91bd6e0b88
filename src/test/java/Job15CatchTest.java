import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 15: the catch mini-game (loader 14, game 20), reached by talking to a character (25, 26) and
 * picking action 3 with no objective item: won, then lost; it returns through 26's result to the map.
 * Played first in a session from practice, it has no partner.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Job15CatchTest {
   // walks to the nearest character on the place, talks (25, 26) and picks action 3 (20, 14)
   static void talkAndCatch() {
      // Steps toward the lowest unit from 1 with state 1 until a character 1 to 7 is selected, at
      // most 300 steps.
      for (int i = 0; i < 300 && (Engine.selectedIndex() < 1 || Engine.selectedIndex() > 7); i++) {
         int u = 1;
         while (GameCanvas.unitState[u] != 1)
            u++;
         Harness.stepToward(GameCanvas.unitX[u], GameCanvas.unitY[u]);
      }
      Harness.press(-5);
      Harness.until(26, 50);
      // -2 until the cursor row holds action 3.
      while (MidletGame.talkActions[GameCanvas.cursorRows[GameCanvas.stackTop]] != 3)
         Harness.press(-2);
      Harness.press(-5);
      Harness.until(20, 50);
      assertEquals("0 6 9 25 26 20 ", Harness.stack());
      // A talk gives no win script (-1) and difficulty 0.
      assertEquals(-1, GameCanvas.winScript);
      assertEquals(0, GameCanvas.minigameDifficulty);
      assertEquals(0, Minigames.catchState);
      // Select starts the game: catchState goes from 0 to 1.
      Harness.press(-5);
      assertEquals(1, Minigames.catchState);
   }

   // the result key: 20 pops back to 26, whose partner answers (animation), then 26's panel 49
   // (the talk's affinity change) and its script 202 lead back to the map
   static void result(int animation, int affinity) {
      int u = MidletGame.actor;
      // Pressed by hand so one frame runs and the partner's animation is read before it changes.
      Harness.canvas.keyPressed(-5);
      Harness.frames(1);
      Harness.canvas.keyReleased(-5);
      assertEquals(26, Harness.top());
      assertEquals(animation, GameCanvas.actorSprites[MidletGame.slotB].animation);
      Harness.until(49, 50);
      assertEquals(affinity, MidletGame.staminaChanges[u]);
      // Up to 10 rounds of 5 frames, select turning 49 and the pages of 202.
      for (int i = 0; i < 10 && Harness.top() != 9; i++) {
         Harness.frames(5);
         if (Harness.top() != 9)
            Harness.press(-5);
      }
      assertEquals("0 6 9 ", Harness.stack());
   }

   /**
    * Name order runs this test first, before any catch of the session.
    */
   @Test
   public void aFirstCatchOfTheSessionInPracticeHasNoPartner() {
      Harness.toMainMenu();
      // what an options record with the catch game played leaves (unlockAchievement 1)
      GameCanvas.achievements[1] = 1;
      // Main menu item 6 leads to the practice list 5.
      Harness.pick(6);
      Harness.until(5, 20);
      Harness.press(-5);
      Harness.until(20, 50);
      // no character has flag 2: the player alone, at the catcher's place
      assertEquals(-1, Minigames.partnerUnit);
      // The player alone stands at the catcher position of the place.
      assertEquals(Minigames.catcherPositions[Engine.location][0], GameCanvas.unitX[0]);
      // left in the middle row until a bad item ends it; the result 75, then the list 5
      Harness.press(-5);
      for (int i = 0; i < 400 && Minigames.catchState == 1; i++)
         Harness.frames(1);
      // One select shows the result 75; the next returns to 5.
      Harness.press(-5);
      Harness.press(-5);
      assertEquals("0 1 5 ", Harness.stack());
   }

   @Test
   public void catchFromTalkIsWonThenLost() {
      Harness.restart();
      Harness.newGame(0);
      int t = GameCanvas.gameTime;
      talkAndCatch();
      // up and down toward the row of the good item (kinds 0, 1) of the next column to come
      boolean moved = false;
      while (Minigames.catchState == 1) {
         int row = -1;
         // The first column before 40 still ahead (tick + 36 * c >= 2) that holds a good item; the
         // first column is passed over once its item is caught.
         for (int c = Minigames.firstColumn; row < 0 && c < 40; c++)
            for (int r = 0; r < 3; r++)
               if (Minigames.tick + 36 * c >= 2 && !(c == Minigames.firstColumn && Minigames.caughtRow >= 0) && Minigames.itemGrid[c][r] >= 0
                     && Minigames.itemScores[Minigames.itemGrid[c][r]] > 0)
                  row = r;
         // No key on the frame after a move, so presses alternate with free frames.
         int key = row < 0 || row == Minigames.catcherRow || moved ? 0 : row < Minigames.catcherRow ? -1 : -2;
         int score = Minigames.score;
         if (key != 0)
            Harness.canvas.keyPressed(key);
         Harness.frames(1);
         if (key != 0)
            Harness.canvas.keyReleased(key);
         moved = key != 0;
         // an item counts when it reaches the catcher, in the catcher's row
         if (Minigames.score > score)
            assertEquals(Minigames.catcherRow, Minigames.caughtRow);
      }
      // the target (25 at level 0) ends the game before the time
      assertTrue(Minigames.catchWon);
      assertEquals(25, Minigames.score);
      assertTrue(Minigames.catchTimeLeft > 0);
      // recordResult(1); back in 26 the partner cheers (27) and the affinity rises by 12
      result(27, 12);
      assertEquals(1, GameCanvas.achievements[1]);
      // At least actionMinutes[0] spent.
      assertTrue(GameCanvas.gameTime >= t + GameCanvas.actionMinutes[0]);

      // again: the catcher left in the middle row meets a bad item (kinds 2, 3), which ends it lost
      talkAndCatch();
      for (int i = 0; i < 400 && Minigames.catchState == 1; i++)
         Harness.frames(1);
      assertEquals(2, Minigames.catchState);
      assertFalse(Minigames.catchWon);
      assertTrue(Minigames.score < 25);
      assertFalse(GameCanvas.quitEarly);
      // After a loss the player's sprite plays animation 26.
      assertEquals(26, GameCanvas.actorSprites[0].animation);
      // the partner sulks (28), the affinity drops by 1
      result(28, -1);
   }
}
