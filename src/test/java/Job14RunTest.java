import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 14: the run mini-game (loader 13, game 19): at 23:00 away from home the night script 205
 * starts it ([G0]) and its end takes the player home; won in the middle lane, then lost in
 * practice in the left lane, where the obstacles are.
 */
public class Job14RunTest {
   @Test
   public void theRunHomeAtNightIsWonThenLostInPractice() {
      Harness.toMainMenu();
      Harness.newGame(0);
      Harness.travel(1);
      // The clock runs until the late notice, bounded by 1440 + 22 * 60.
      Harness.live(() -> GameCanvas.lateNoticeShown, 1440 + 22 * 60);
      // 23:00 at place 1: script 205, whose second page starts the run (easy, no follow-up script)
      Harness.until(51, 1500);
      assertEquals(205, MidletGame.scriptId);
      Harness.frames(5);
      Harness.press(-5);
      Harness.until(19, 50);
      for (int i = 0; i < 50 && !Minigames.runLoaded; i++)
         Harness.frames(1);
      // 19 has replaced 9 and 51 on the stack.
      assertEquals("0 6 19 ", Harness.stack());
      assertEquals(0, GameCanvas.minigameDifficulty);
      assertEquals(206, GameCanvas.winScript);
      int t = GameCanvas.gameTime;
      // the middle lane is clear: the whole length (8000) with both lives, within the 60 s
      for (int i = 0; i < 1000 && !Minigames.runOver; i++) {
         Harness.frames(1);
         // Lives stay 2 on every frame in the middle lane.
         assertEquals(2, Minigames.lives);
      }
      assertTrue(Minigames.runWon);
      assertTrue(Minigames.distance >= 8000);
      assertTrue(Minigames.timeLeft > 0);
      // recordResult(0); 20 minutes; the map again (19 was in its place), which loads home (0)
      Harness.press(-5);
      assertEquals(1, GameCanvas.achievements[0]);
      // The result key adds exactly 20 minutes.
      assertEquals(t + 20, GameCanvas.gameTime);
      assertFalse(GameCanvas.lastLost);
      Harness.until(10, 20);
      Harness.until(9, 50);
      assertEquals(0, Engine.location);
      // at home the night goes on: the player goes to bed (68) till the morning
      Harness.until(68, 100);
      Harness.until(9, 500);
      // Day two at 08:00: 2 * 1440 + 8 * 60 = 3360, within 2 minutes.
      assertEquals(2 * 1440 + 8 * 60, GameCanvas.gameTime, 2);

      // practice: the run played again; one key left into the obstacles' lane
      Harness.toPractice();
      Harness.press(-5);
      Harness.until(19, 50);
      for (int i = 0; i < 50 && !Minigames.runLoaded; i++)
         Harness.frames(1);
      // a move into the left lane just as its obstacle passes beside the player is undone, at no cost
      for (int i = 0; i < 1000 && (Minigames.currentPattern < 0 || Minigames.distance - Minigames.obstacleY[0] + 4 * Minigames.speed < 90); i++)
         Harness.frames(1);
      Harness.press(-3);
      Harness.frames(3);
      // Back in lane 1 after 3 frames: the move was undone, with no life lost and no hit.
      assertEquals(1, Minigames.lane);
      assertEquals(2, Minigames.lives);
      assertEquals(0, Minigames.hitTimer);
      // Waits until the obstacle is 160 behind, then moves left into its lane again.
      for (int i = 0; i < 1000 && Minigames.distance - Minigames.obstacleY[0] < 160; i++)
         Harness.frames(1);
      Harness.press(-3);
      int hits = 0;
      for (int i = 0; i < 1000 && !Minigames.runOver; i++) {
         int lives = Minigames.lives;
         boolean flashing = Minigames.hitTimer > 0;
         Harness.frames(1);
         // hitTimer at 2 marks a fresh hit.
         if (Minigames.hitTimer == 2) {
            // a hit: speed down to 1; a life only when not already flashing
            assertEquals(1, Minigames.speed);
            assertEquals(flashing ? lives : lives - 1, Minigames.lives);
            hits++;
         }
      }
      // no life left: lost, short of the length
      assertTrue(hits >= 2);
      assertEquals(0, Minigames.lives);
      assertFalse(Minigames.runWon);
      assertTrue(Minigames.distance < 8000);
      Harness.press(-5);
      // In practice the result 75 sits over the list 5; select returns to 5.
      assertEquals("0 1 5 19 75 ", Harness.stack());
      assertFalse(GameCanvas.minigameWon);
      Harness.press(-5);
      assertEquals("0 1 5 ", Harness.stack());
   }
}
