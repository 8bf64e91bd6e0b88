import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: the promotions screen 66 (IGP) from the main menu, and back to a freshly loaded main menu. */
public class Job03PromotionsTest {
   @Test
   public void promotionsOpenAndTheBackKeyReturnsToTheMainMenu() {
      Harness.toMainMenu();
      // each visit goes back to one main menu, so the 8-level stack never fills
      for (int visit = 0; visit < 4; visit++) {
         // Three rows down from row 0; each visit ends with the cursor back on row 0, so the count
         // holds.
         Harness.press(-2, 3);
         Harness.press(-5); // promotions (type 4)
         assertEquals("0 1 66 ", Harness.stack());
         assertTrue(App.promotionsOpened);
         // the service's own keys stay on 66; only the back key leaves
         Harness.press(-2);
         Harness.press(-5);
         assertEquals(66, Harness.top());
         // the '5' key opens the entry under the cursor; the left soft key is the service's back
         Harness.press(53);
         // The colours are compared only, as a sign that the entry page and the list differ.
         assertEquals(0x0000c0, Harness.pixel(2, 2));
         Harness.press(-6);
         assertEquals(0xffffff, Harness.pixel(2, 2));
         Harness.press(-7);
         assertEquals("0 1 65 ", Harness.stack());
         Harness.until(1, 100);
         assertEquals("0 1 ", Harness.stack());
         assertTrue(App.menuLoaded);
         // The reloaded main menu puts the cursor back on row 0.
         assertEquals(0, GameCanvas.cursorRows[1]);
      }
   }
}
