import static org.junit.Assert.*;

import org.junit.Test;

/** Job 20: leave a place through its door (25 action 3), the exit menu 56, the loader 37 and the carousel 8. */
public class Job20TravelTest {
   /**
    * This is the cursor row of the screen on top of the stack.
    */
   static int cursor() {
      return GameCanvas.cursorRows[GameCanvas.stackTop];
   }

   /** Back on the map once 10 has loaded the place. */
   static void arrive() {
      Harness.until(9, 100);
      // until(9) can return before 10 has finished, so the frames run on up to 100 until the place
      // is loaded.
      for (int i = 0; i < 100 && !(GameCanvas.locationLoaded && Harness.top() == 9); i++)
         Harness.frames(1);
      assertTrue(Engine.isReady());
   }

   @Test
   public void leavesHomeThroughTheExitMenuThenTravelsToTwoPlaces() {
      Harness.restart();
      Harness.newGame(0);
      assertEquals(0, Engine.location);
      // at home with place 5 open the door opens the exit menu: leave, or go to place 5
      Harness.walkTo(9);
      Harness.press(-5);
      Harness.until(56, 10);
      assertEquals(2, GameCanvas.menuOptions.length);
      // the back key closes it and the player stays
      Harness.press(-7);
      Harness.until(9, 10);
      assertEquals(0, Engine.location);
      Harness.press(-5);
      Harness.until(56, 10);
      Harness.press(-5);
      Harness.until(37, 10);
      Harness.until(8, 100);
      // every open place, in the carousel's order, the cursor on the place the player left
      assertArrayEquals(new byte[] {3, 1, 5, 0, 2, 6, 4}, GameCanvas.travelLocations);
      // Index 3 holds place 0, the home the player left.
      assertEquals(3, cursor());
      // Two rows back, from index 3 to 1, which is place 1.
      Harness.press(-3, 2);
      assertEquals(1, GameCanvas.travelLocations[cursor()]);
      Harness.press(-5);
      arrive();
      assertEquals(1, Engine.location);
      // away from home the door leads straight to the carousel
      Harness.walkTo(9);
      Harness.press(-5);
      Harness.until(37, 10);
      Harness.until(8, 100);
      assertEquals(1, GameCanvas.travelLocations[cursor()]);
      // Three rows on, from index 1 to 4, which is place 2.
      Harness.press(-4, 3);
      Harness.press(-5);
      arrive();
      assertEquals(2, Engine.location);
   }

   @Test
   public void theExitMenuSwapsHomeAndPlaceFiveAndTheCarouselBackKeyPauses() {
      Harness.restart();
      Harness.newGame(0);
      Harness.walkTo(9);
      Harness.press(-5);
      Harness.until(56, 10);
      // The second option of the exit menu is place 5.
      Harness.press(-2);
      Harness.press(-5);
      arrive();
      assertEquals(5, Engine.location);
      // at place 5 (home open) the exit menu offers home back; leave instead
      Harness.walkTo(9);
      Harness.press(-5);
      Harness.until(56, 10);
      // The first option here leaves, straight to the carousel.
      Harness.press(-5);
      Harness.until(8, 100);
      // Index 2 holds place 5, the place just left.
      assertEquals(5, GameCanvas.travelLocations[cursor()]);
      // Back in the carousel opens the pause menu 27, and back there returns to 8.
      Harness.press(-7);
      Harness.until(27, 10);
      Harness.press(-7);
      Harness.until(8, 10);
      // Choosing the place just left reloads it.
      Harness.press(-5);
      arrive();
      assertEquals(5, Engine.location);
   }
}
