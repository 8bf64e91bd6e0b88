import static org.junit.Assert.*;

import org.junit.Test;

/** Job 22: the pause menu 27: resume, objectives 32, schedule 31, contact (script 207 in 51), music, vibration, help 4, quit a mini-game. */
public class Job22PauseTest {
   /** In 27 (or its submenu): moves the cursor to the entry of type `type`, then selects it. */
   static void pick(int type) {
      // An entry's index in itemTypes is its cursor row. The type must be in the list, or this
      // loop runs past the end.
      int item = 0;
      while (App.itemTypes[item] != type)
         item++;
      // This only moves down, so the cursor must start at or above the entry.
      while (GameCanvas.cursorRows[GameCanvas.stackTop] < item)
         Harness.press(-2);
      Harness.press(-5);
   }

   @Test
   public void eachEntryOfThePauseMenuOverTheMap() {
      Harness.restart();
      Harness.newGame(0);
      Harness.press(-7);
      Harness.until(27, 10);
      // over the map: the full list, and the clock stands
      assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8}, App.itemTypes);
      int t = GameCanvas.gameTime;
      pick(1);
      Harness.until(32, 5);
      // the objective is not done yet: back returns to the menu
      Harness.press(-7);
      Harness.until(27, 5);
      pick(2);
      Harness.until(31, 5);
      Harness.press(-7);
      Harness.until(27, 5);
      pick(4);
      // The music starts enabled, so a pick turns it off.
      assertFalse(Engine.musicEnabled);
      pick(5);
      assertFalse(Engine.vibrationEnabled);
      pick(6);
      Harness.until(4, 5);
      Harness.press(-7);
      Harness.until(27, 5);
      assertEquals(t, GameCanvas.gameTime);
      // contact: the other characters; back returns to the main list, a pick starts script 207
      Harness.press(-1, 6);
      pick(3);
      // The submenu lists the other characters.
      assertArrayEquals(new byte[] {2, 3, 4, 5, 6}, App.itemTypes);
      Harness.press(-7);
      assertEquals(9, App.itemTypes.length);
      pick(3);
      // The second character is the one passed to the script as "3".
      Harness.press(-2);
      Harness.press(-5);
      Harness.until(51, 50);
      assertEquals(207, MidletGame.scriptId);
      assertEquals("3", MidletGame.scriptArgs[0]);
      // Select pages through the script, at most 20 times, until the map is back.
      for (int i = 0; i < 20 && Harness.top() != 9; i++)
         Harness.press(-5);
      assertEquals(9, Harness.top());
      // resume
      Harness.press(-7);
      Harness.until(27, 5);
      pick(0);
      Harness.until(9, 5);
   }

   @Test
   public void quitsTheMemoryGameFromItsCompactPauseMenu() {
      Harness.restart();
      Harness.newGame(0);
      Harness.travel(1);
      // place 1's object 2 starts action 9, the memory game
      Harness.walkTo(10);
      Harness.press(-5);
      Harness.until(22, 20);
      Harness.frames(10);
      Harness.press(-7);
      Harness.until(27, 5);
      // Over a mini-game, entries 1 to 3 give way to 9 (quit).
      assertArrayEquals(new byte[] {0, 9, 4, 5, 6, 7, 8}, App.itemTypes);
      pick(9);
      assertEquals(22, Harness.top());
      assertEquals(5, Minigames.memoryState);
      assertFalse(Minigames.memoryWon);
      // its result state waits for a key, then the game leaves for the map
      Harness.press(-5);
      Harness.until(9, 100);
   }
}
