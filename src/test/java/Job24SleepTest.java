import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 24: sleep until morning: the bed's action 14 (25) is refused by day with script 208, and from
 * 21:00 it opens 68, which runs the clock to 08:00 of the next day; then the day goes on.
 */
public class Job24SleepTest {
   @Test
   public void theBedRefusesByDayThenSleepsToEightAndTheDayGoesOn() {
      Harness.toMainMenu();
      Harness.newGame(0);
      Harness.walkTo(8);
      assertEquals(14, Engine.slotItems[8][0]);
      // 08:00: too early, 25 runs script 208 and returns to the map
      int t = GameCanvas.gameTime;
      Harness.press(-5);
      Harness.until(51, 20);
      assertEquals(208, MidletGame.scriptId);
      assertEquals("0 6 9 25 51 ", Harness.stack());
      Harness.frames(5);
      Harness.press(-5);
      Harness.until(9, 20);
      // The refusal costs no time, apart from up to 2 map minutes while waiting.
      assertEquals(t, GameCanvas.gameTime, 2);

      // 21:00: the bed takes the player to 68; the characters on the place leave it
      Harness.live(() -> GameCanvas.currentHour == 21, 1440 + 21 * 60);
      Harness.walkTo(8);
      assertEquals(2, Engine.activeCount());
      Harness.press(-5);
      Harness.until(68, 20);
      assertEquals("0 6 9 25 68 ", Harness.stack());
      assertEquals(0, Engine.activeCount());
      assertNull(GameCanvas.actorSprites[2]);
      // 08:00 of day 2 is 2 * 1440 + 480 = 3360 minutes.
      assertEquals(2 * 1440 + 8 * 60, GameCanvas.wakeTime);
      // 68 moves the clock 10 minutes a frame, then completes the action; 25 returns to the map
      Harness.frames(10);
      // 10 frames at 10 minutes each take 21:00 past 22:00.
      assertTrue(GameCanvas.gameTime > 1440 + 22 * 60);
      Harness.until(9, 200);
      assertEquals(2 * 1440 + 8 * 60, GameCanvas.gameTime, 1);
      // The bed's action counts one completion.
      assertEquals(1, GameCanvas.actionRepeats[14]);
      assertEquals(0, GameCanvas.unitState[0]);
      // the day goes on: the clock runs, the characters come back and walk their paths
      for (int i = 0; i < 200 && Engine.activeCount() < 2; i++)
         Harness.frames(1);
      assertEquals(1, GameCanvas.unitState[2]);
      assertEquals(1, GameCanvas.unitState[3]);
      int x = GameCanvas.unitX[2], y = GameCanvas.unitY[2];
      t = GameCanvas.gameTime;
      // On the map 180 frames move the clock 10 minutes, 18 frames a minute.
      Harness.frames(180);
      assertTrue(GameCanvas.unitX[2] != x || GameCanvas.unitY[2] != y);
      assertEquals(t + 10, GameCanvas.gameTime, 1);
   }
}
