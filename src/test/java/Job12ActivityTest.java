import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 12: an activity on the map (25): the cost check (box 50 when the money is short), the action,
 * its result panel 49. Each place's object 8: place 1 action 1 (+$10, stat 1), place 5 action 4
 * (-$5, stat 0), place 4 action 2 (-$20); 60 minutes each.
 */
public class Job12ActivityTest {
   /** On the map of `place`: the object's action from select to the map again; returns the 49 seen. */
   static boolean act() {
      // Stops at the map 9 or the box 50, within 300 frames; panel records whether 49 was ever on
      // top.
      Harness.walkTo(8);
      Harness.press(-5);
      boolean panel = false;
      for (int i = 0; i < 300 && Harness.top() != 9 && Harness.top() != 50; i++) {
         panel |= Harness.top() == 49;
         Harness.frames(1);
      }
      return panel;
   }

   @Test
   public void shortMoneyShowsTheBoxThenTwoActivitiesPayAndRaiseStats() {
      Harness.toMainMenu();
      Harness.newGame(0);
      // place 4: action 2 costs $20, the game starts with $15
      Harness.travel(4);
      int t = GameCanvas.gameTime;
      assertFalse(act());
      // The box 50 stays on top of 25 until back is pressed.
      assertEquals("0 6 9 25 50 ", Harness.stack());
      assertEquals(RhythmGame.getString(0, 50), GameCanvas.messageText);
      assertEquals(14, GameCanvas.boxX);
      assertEquals(55, GameCanvas.boxY);
      Harness.press(-7);
      Harness.until(9, 5);
      assertEquals(15, GameCanvas.gold);
      assertEquals(0, GameCanvas.actionRepeats[2]);
      // The refused action costs nothing, repeats nothing and spends under 10 minutes.
      assertTrue(GameCanvas.gameTime - t < 10);

      // place 1, action 1: +$10 and stat 1 +2 after 60 minutes
      Harness.travel(1);
      t = GameCanvas.gameTime;
      assertTrue(act());
      assertEquals(25, GameCanvas.gold);
      assertArrayEquals(new short[] {0, 2, 0, 0}, GameCanvas.stats);
      assertEquals(1, GameCanvas.actionRepeats[1]);
      // 60 minutes for the action, with up to 10 minutes of slack.
      assertTrue(GameCanvas.gameTime >= t + 60 && GameCanvas.gameTime < t + 70);

      // place 5, action 4: -$5 and stat 0 +2, +1 as stat 0 is the character's paired stat
      Harness.travel(5);
      assertTrue(act());
      // $25 - $5 = $20; stat 0 gains 2 + 1 = 3.
      assertEquals(20, GameCanvas.gold);
      assertArrayEquals(new short[] {3, 2, 0, 0}, GameCanvas.stats);
   }

   @Test
   public void exactMoneyPassesTheCheckAndThePanelKeepsStatsAndMoneyInRange() {
      Harness.restart();
      Harness.newGame(0);
      // $20 for the $20 action: gold + cost >= 0 passes, and the money reaches 0
      GameCanvas.gold = 20;
      Harness.travel(4);
      assertTrue(act());
      assertEquals(0, GameCanvas.gold);
      assertEquals(1, GameCanvas.actionRepeats[2]);
      // near the tops: stat 1 at 98 takes +1 of its +2 (99), $9995 takes $4 of its $10 (9999)
      Harness.travel(1);
      GameCanvas.stats[1] = 98;
      GameCanvas.gold = 9995;
      Harness.walkTo(8);
      Harness.press(-5);
      Harness.until(49, 300);
      assertEquals(1, GameCanvas.applyClampedDelta(MidletGame.statChanges[1], 1));
      assertEquals(4, GameCanvas.adjustGold(MidletGame.moneyChange));
      Harness.until(9, 100);
      assertEquals(99, GameCanvas.stats[1]);
      assertEquals(9999, GameCanvas.gold);
   }
}
