import static org.junit.Assert.*;

import org.junit.Test;

/** Job 25: action 22 (the home's third object): 25 checks it, pops and pushes 59 over the map; a key returns. */
public class Job25Action22Test {
   @Test
   public void actionTwentyTwoShowsItsPanelOverTheMapAndReturns() {
      Harness.toMainMenu();
      Harness.newGame(0);
      Harness.walkTo(10);
      assertEquals(22, Engine.slotItems[10][0]);
      int t = GameCanvas.gameTime, gold = GameCanvas.gold;
      Harness.press(-5);
      Harness.until(59, 10);
      // 25 left the stack: 59 sits on the map, which paints beneath it
      assertEquals("0 6 9 59 ", Harness.stack());
      assertEquals(22, GameCanvas.actionCode);
      // the panel's body (drawFrame's inner colour) under its title
      assertEquals(18568, Harness.pixel(64, 100));
      // Without a key, 59 stays up through 20 frames.
      Harness.frames(20);
      assertEquals(59, Harness.top());
      Harness.press(-5);
      Harness.until(9, 5);
      // 0 minutes and $0: the clock only ran on the map, the money stays
      assertEquals(gold, GameCanvas.gold);
      // At most 2 minutes, the ones the map ran while waiting.
      assertTrue(GameCanvas.gameTime - t <= 2);
      assertFalse(GameCanvas.clockStopped);
      // the back key leaves 59 too
      Harness.walkTo(10);
      Harness.press(-5);
      Harness.until(59, 10);
      Harness.press(-7);
      Harness.until(9, 5);
   }
}
