import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the boot loader (0) reads every pack, then the sound prompt 42, the title 74 and the main menu 1 with its loader 65. */
public class Job01StartTest {
   @Test
   public void bootLoaderReadsThePacksAndReachesTheMainMenu() {
      Harness.boot();
      // Screen 0 stays at the bottom; the prompt 42 is pushed over it.
      assertEquals("0 42 ", Harness.stack());
      // the loader's 42 stages read fonts, strings, options, tables, data and the 20 sounds
      assertEquals(42, MidletGame.stage);
      assertNotNull(App.mainFont);
      assertEquals(9, MidletGame.mainMenuLabels.length);
      assertEquals(20, Engine.sounds.length);
      // the sound question, Yes / No, the cursor on the answer the options hold (on by default)
      assertEquals(RhythmGame.getString(4, 0), GameCanvas.menuTitle);
      assertSame(Engine.yesNoOptions, GameCanvas.menuOptions);
      assertEquals(0, GameCanvas.cursorRows[1]);
      // Down moves from Yes (row 0) to No. Music is off as soon as 74 shows.
      Harness.press(-2);
      Harness.press(-5); // No
      assertEquals(74, Harness.top());
      assertFalse(Engine.musicEnabled);
      // the title waits for a key, then the main menu pushes its loader 65 and shows its list
      Harness.frames(30);
      assertEquals(74, Harness.top());
      Harness.press(-5);
      assertEquals("0 1 65 ", Harness.stack());
      Harness.until(1, 100);
      assertTrue(App.menuLoaded);
      assertNotNull(App.logoSprite);
      // no save: New game first, Continue (type 0) and the last candidate (8) are not listed
      assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7}, App.itemTypes);
      assertEquals(MidletGame.mainMenuLabels[1], App.itemLabels[0]);
   }
}
