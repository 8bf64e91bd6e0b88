import static org.junit.Assert.*;

import org.junit.Test;

/** Job 21: the shop 62 (loader 63): price list, buy with money, too little money (50), the objectives after a buy (32, 70). */
public class Job21ShopTest {
   @Test
   public void buysTwoItemsAndIsRefusedOneForTooLittleMoney() {
      Harness.restart();
      Harness.newGame(0);
      int t = GameCanvas.gameTime;
      Harness.toShop();
      // going to the shop takes 30 minutes, and the shop stops the clock
      t = GameCanvas.gameTime - t;
      // 30 minutes, plus up to 2 the map may run while the harness waits.
      assertTrue("" + t, t >= 30 && t <= 32);
      t = GameCanvas.gameTime;
      // the level's items of the unit's list (flag 16: ids 13 and up) with a slot: $10, $50, $5
      assertArrayEquals(new byte[] {13, 14, 15}, App.itemTypes);
      assertEquals(15, GameCanvas.gold);
      assertFalse(Minigames.actionsDone[0]);
      // the confirm dialog opens on No: the first select buys nothing
      Harness.press(-5);
      // Phase 1 is the confirm dialog, and phase 0 the list.
      assertEquals(1, RhythmGame.shopPhase);
      Harness.press(-5);
      assertEquals(0, RhythmGame.shopPhase);
      assertEquals(15, GameCanvas.gold);
      assertEquals(0, Engine.owned);
      // Yes: $10 paid, the item owned and put in its slot, the objective "buy" done
      Harness.press(-5);
      // Up (-1) moves the dialog's cursor from No to Yes.
      Harness.press(-1);
      Harness.press(-5);
      assertEquals(5, GameCanvas.gold);
      // owned is a bit mask by item id: item 13 is 1 << 13.
      assertEquals(1 << 13, Engine.owned);
      assertEquals(13, Engine.slotFlags[0][1]);
      assertTrue(Minigames.actionsDone[0]);
      Harness.until(32, 5);
      // every objective is done: 70, whose key closes it and 32, and clears the list
      Harness.press(-7);
      Harness.until(70, 5);
      Harness.press(-5);
      Harness.until(62, 5);
      // With every objective done, the step's action list is empty.
      assertEquals(0, Minigames.stepActionIds[Minigames.currentStep].length);
      // $50 with $5: the message box, nothing changes
      Harness.press(-2);
      Harness.press(-5);
      Harness.until(50, 5);
      assertEquals(0, RhythmGame.shopPhase);
      Harness.press(-7);
      Harness.until(62, 5);
      assertEquals(5, GameCanvas.gold);
      // $5 with $5 is enough
      Harness.press(-2);
      Harness.press(-5);
      Harness.press(-1);
      Harness.press(-5);
      assertEquals(0, GameCanvas.gold);
      // Bits 13 and 15 are set; 14 was never bought.
      assertEquals(1 << 13 | 1 << 15, Engine.owned);
      assertEquals(15, Engine.slotFlags[0][2]);
      assertEquals(62, Harness.top());
      // back leaves the shop for the carousel
      assertEquals(t, GameCanvas.gameTime);
      Harness.press(-7);
      Harness.until(37, 5);
      Harness.until(8, 100);
   }
}
