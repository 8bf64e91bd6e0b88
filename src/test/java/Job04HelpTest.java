import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: help (4) from the main menu (item type 5) and from the pause menu (item 6); back returns to each. */
public class Job04HelpTest {
   @Test
   public void helpOpensFromBothMenusAndGoesBack() {
      Harness.toMainMenu();
      Harness.press(-2, 4);
      Harness.press(-5);
      assertEquals("0 1 4 ", Harness.stack());
      // select turns the page; the help pages of table 4 wrap round
      Harness.press(-5);
      assertEquals(4, Harness.top());
      Harness.press(-7);
      assertEquals("0 1 ", Harness.stack());
      // Back keeps the main-menu cursor on help's row 4.
      assertEquals(4, GameCanvas.cursorRows[1]);

      // Up 4 returns to row 0, where newGame expects the cursor.
      Harness.press(-1, 4);
      Harness.newGame(0);
      Harness.press(-7);
      // The pause menu 27 sits over the map 9.
      assertEquals("0 6 9 27 ", Harness.stack());
      Harness.press(-2, 6);
      Harness.press(-5);
      assertEquals("0 6 9 27 4 ", Harness.stack());
      Harness.press(-7);
      assertEquals("0 6 9 27 ", Harness.stack());
      // The pause cursor stays on help's row 6.
      assertEquals(6, GameCanvas.cursorRows[3]);
      Harness.press(-7);
      assertEquals("0 6 9 ", Harness.stack());
   }
}
