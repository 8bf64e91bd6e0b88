import static org.junit.Assert.*;

import org.junit.Test;

/** Job 23: Save from the pause menu (27 item 7, prompt 58, then the main menu with Continue); the next start gets it back. */
public class Job23SaveTest {
   @Test
   public void saveFromThePauseMenuKeepsTheGameForTheNextStart() {
      Harness.toMainMenu();
      Harness.newGame(0); // character 1
      // what a purchase of item 13 leaves in the fields Engine holds (RhythmGame.shopScreen)
      Engine.owned = 1 << 13;
      Engine.slotFlags[0][1] = 13;
      GameCanvas.gold = 5;
      Harness.press(-7);
      assertEquals(27, Harness.top());
      // Seven rows down to item 7, Save.
      Harness.press(-2, 7);
      Harness.press(-5);
      // the prompt's cursor starts on No: No returns to the pause menu and nothing is written
      assertEquals(58, Harness.top());
      Harness.press(-5);
      assertEquals(27, Harness.top());
      assertFalse(GameCanvas.savePending);
      assertFalse(GameCanvas.hasSavedGame());
      // the cursor is still on Save: Yes writes the game and returns to the main menu
      Harness.press(-5);
      // Up (-1) moves the prompt's cursor from No to Yes.
      Harness.press(-1);
      Harness.press(-5);
      // 65 comes before the main menu 1.
      assertEquals(65, Harness.top());
      Harness.until(1, 100);
      assertTrue(GameCanvas.hasSavedGame());
      assertFalse(GameCanvas.savePending);
      assertEquals(0, App.itemTypes[0]); // Continue
      int time = GameCanvas.gameTime;

      // Cleared, so the values after Continue can only come from the save.
      Engine.owned = 0;
      Engine.slotFlags[0][1] = 0;
      GameCanvas.gold = 0;
      Harness.restart();
      Harness.press(-5); // Continue
      Harness.until(9, 300);
      assertEquals(1, Minigames.currentLevel);
      assertEquals(1 << 13, Engine.owned);
      assertEquals(13, Engine.slotFlags[0][1]);
      assertEquals(5, GameCanvas.gold);
      // Within 2 minutes: Continue brings back the clock of the save.
      assertTrue(GameCanvas.gameTime >= time && GameCanvas.gameTime < time + 2);
   }
}
