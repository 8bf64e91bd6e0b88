import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 9: the day on the map (6, 9): the clock, the player walking (walls and objects block), the
 * other characters on their paths, and the night: script 200 at 22:00, 204 at home at 23:00, the
 * sleep it starts (25, 68), and the next morning's panel (49) for the hours awake after 23:00.
 */
public class Job09DayTest {
   static void hold(int key, int frames) {
      Harness.canvas.keyPressed(key);
      for (int i = 0; i < frames; i++) {
         Harness.frames(1);
         // Every frame the player must stand on a walkable cell.
         assertTrue(Engine.isWalkable(GameCanvas.unitX[0], GameCanvas.unitY[0]));
         // the bed (object 0) blocks its cell (row 1, column 2)
         assertNotEquals(0x102, Engine.cellAt(GameCanvas.unitX[0], GameCanvas.unitY[0]));
      }
      Harness.canvas.keyReleased(key);
      Harness.frames(2);
   }

   @Test
   public void theDayRunsThePlayerWalksTheOthersWalkTheirPathsThenTheNight() {
      Harness.toMainMenu();
      Harness.newGame(0);
      assertEquals(0, Engine.location);
      // the clock: a minute per 1500 ms of 83 ms updates
      int t = GameCanvas.gameTime;
      Harness.frames(180);
      // 180 frames of 83 ms take about 15 s, which makes 10 minutes at 1500 ms each, within 1.
      assertEquals(t + 10, GameCanvas.gameTime, 1);
      // far to the left the floor's left corner (row 7, column 0) stops the player
      hold(-3, 40);
      // Cells are row << 8 | column, so 0x700 is row 7, column 0 and 0x102 is row 1, column 2.
      assertEquals(0x700, Engine.cellAt(GameCanvas.unitX[0], GameCanvas.unitY[0]));
      int x = GameCanvas.unitX[0];
      // Ten more frames held left leave x unchanged: the corner blocks.
      hold(-3, 10);
      assertEquals(x, GameCanvas.unitX[0]);
      // up and right against the bed: the player slides past it and stops by it, the bed selected
      hold(-1, 20);
      hold(-4, 30);
      hold(-1, 20);
      Harness.walkTo(8);
      // characters 2 and 3 came in at the start of the place's two paths and walk between its
      // other two points
      boolean[][] seen = new boolean[8][3];
      for (int i = 0; i < 600; i++) {
         Harness.frames(1);
         for (int u = 2; u <= 3; u++)
            for (int k = 1; k < 3; k++)
               seen[u][k] |= GameCanvas.unitState[u] == 1 && GameCanvas.unitX[u] == (Engine.paths[GameCanvas.unitPaths[u]][3 * k] & 0xFF)
                     && GameCanvas.unitY[u] == (Engine.paths[GameCanvas.unitPaths[u]][3 * k + 1] & 0xFF);
      }
      for (int u = 2; u <= 3; u++)
         for (int k = 1; k < 3; k++)
            assertTrue("unit " + u + " point " + k, seen[u][k]);

      // 22:00, once: script 200; the select key that closes it, with the bed in reach, leaves the
      // player free to walk (not in state 3 with no activity screen)
      Harness.walkTo(8);
      // 1440 + 22 * 60 = 2760 is 22:00 of day 1.
      Harness.live(() -> GameCanvas.lateNoticeShown, 1440 + 22 * 60);
      assertEquals(200, MidletGame.scriptId);
      assertEquals(0, GameCanvas.unitState[0]);
      int y = GameCanvas.unitY[0];
      hold(-2, 5);
      // Down raises y.
      assertTrue(GameCanvas.unitY[0] > y);
      // 23:00 at home: script 204, then the sleep on the bed to 08:00 of day 2
      Harness.live(() -> GameCanvas.gameTime >= 1440 + 23 * 60 - 5, 1440 + 23 * 60);
      Harness.until(51, 200);
      assertEquals(204, MidletGame.scriptId);
      Harness.frames(5);
      Harness.press(-5);
      Harness.until(68, 20);
      assertEquals(14, GameCanvas.actionCode);
      int slept = GameCanvas.gameTime;
      // the morning panel takes a point of stat 1 per hour begun awake after 23:00
      Harness.until(49, 2000);
      // 2 * 1440 + 8 * 60 = 3360, within 2.
      assertEquals(2 * 1440 + 8 * 60, GameCanvas.gameTime, 2);
      // Hours are counted from 23:00 (2820), each one begun. For example, sleeping at 2850 costs 1
      // point and at 2890 costs 2.
      assertEquals(-(1 + (slept - (1440 + 23 * 60)) / 60), MidletGame.statChanges[1]);
      Harness.until(9, 200);
   }
}
