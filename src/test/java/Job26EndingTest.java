import static org.junit.Assert.*;

import org.junit.Test;

/** Job 26: the level step's script (217, 60 minutes after the buy) ends in [m2]: the scrolling text 71, then the prompt 73. */
public class Job26EndingTest {
   /** New game, one purchase (the item `downs` rows down the list), back on the map at home; returns the minute the map ran again. */
   static int buyAndGoHome(int downs) {
      Harness.restart();
      Harness.newGame(0);
      Harness.toShop();
      // downs rows down the price list; row 0 is the $10 item, row 2 the $5 one.
      Harness.press(-2, downs);
      Harness.press(-5);
      Harness.press(-1);
      Harness.press(-5);
      Harness.until(32, 5);
      Harness.press(-7);
      Harness.press(-5);
      Harness.press(-7);
      Harness.until(8, 100);
      // Left until the cursor is on home (place 0); home must be in the list, or this never ends.
      while (GameCanvas.travelLocations[GameCanvas.cursorRows[GameCanvas.stackTop]] != 0)
         Harness.press(-3);
      Harness.press(-5);
      Harness.until(9, 100);
      return GameCanvas.gameTime;
   }

   /** Runs the map until the ending's text 71 is up. */
   static void toEnding() {
      // Up to 2000 frames until the level's script screen 51 is up.
      for (int i = 0; i < 2000 && Harness.top() != 51; i++)
         Harness.frames(1);
      assertEquals(217, MidletGame.scriptId);
      Harness.until(71, 100);
   }

   @Test
   public void theEndingScrollsThenContinueReloadsTheGame() {
      int t = buyAndGoHome(0);
      toEnding();
      assertTrue(GameCanvas.gameTime >= t + 60);
      t = GameCanvas.gameTime;
      // 2 pixels a frame from 153 down, until the last of the wrapped lines has passed
      int y = GameCanvas.scrollY;
      Harness.frames(10);
      // 10 frames at 2 pixels each move the text up 20.
      assertEquals(y - 20, GameCanvas.scrollY);
      // Each wrapped line takes 9 pixels.
      assertEquals(-9 * GameCanvas.creditsLineCount, GameCanvas.scrollEnd);
      // 2 pixels a frame from 153 down to scrollEnd, plus 5 frames spare: 20 lines give (153 +
      // 180) / 2 + 5 = 171 frames.
      Harness.until(73, (153 - GameCanvas.scrollEnd) / 2 + 5);
      assertTrue(GameCanvas.scrollY < GameCanvas.scrollEnd);
      // Yes (the cursor starts on it): save, then 41 loads slot 0 and the day goes on
      Harness.press(-5);
      Harness.until(41, 5);
      assertEquals(0, Engine.saveSlot);
      Harness.until(9, 200);
      // The loaded clock is the one at the save, not later.
      assertEquals(t, GameCanvas.gameTime);
      // 15 less the $10 item.
      assertEquals(5, GameCanvas.gold);
      assertEquals(1 << 13, Engine.owned);
      // the loaded objectives are all done: from the pause menu, 32 leads to the panel 70
      Harness.frames(5);
      Harness.press(-7);
      Harness.until(27, 5);
      Harness.press(-2);
      Harness.press(-5);
      Harness.until(32, 5);
      Harness.press(-7);
      Harness.until(70, 5);
      Harness.press(-5);
      Harness.until(27, 5);
   }

   @Test
   public void backSkipsTheTextAndNoReturnsToTheMainMenuWithTheGameSaved() throws Exception {
      // no save yet (the other test may have run first in this JVM)
      javax.microedition.rms.RecordStore.deleteRecordStore("TheOC");
      // the $5 item this time, so that this game's save differs from the other test's
      buyAndGoHome(2);
      toEnding();
      int t = GameCanvas.gameTime;
      Harness.press(-7);
      Harness.until(73, 5);
      // Down (-2) moves the prompt from Yes to No.
      Harness.press(-2);
      Harness.press(-5);
      Harness.until(1, 200);
      Harness.frames(5);
      // the game is saved: the main menu lists Continue (type 0), which brings it back
      assertEquals(0, App.itemTypes[0]);
      Harness.press(-5);
      Harness.until(41, 5);
      Harness.until(9, 200);
      assertEquals(t, GameCanvas.gameTime);
      // 15 less the $5 item, and only bit 15 owned.
      assertEquals(10, GameCanvas.gold);
      assertEquals(1 << 15, Engine.owned);
   }
}
