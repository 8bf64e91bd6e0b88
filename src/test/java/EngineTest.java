import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Engine's rules on the first day's place (0: bed, exit, desk on cells (1,2), (2,6), (5,1) of an
 * 8x8 floor whose top corner is at (64,72)): walkable cells, the selection in reach, the requests
 * (free paths), the notices the map screen turns into 34, and the fields a save keeps.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EngineTest {
   @BeforeClass
   public static void start() {
      Harness.toMainMenu();
      Harness.newGame(0);
   }

   /** The player (idle state) stands at (x, y); returns the row selected after a reach check. */
   static int standAt(int x, int y, int frames) {
      // Reach is checked on a timer, so frames must span at least one check.
      GameCanvas.unitX[0] = x;
      GameCanvas.unitY[0] = y;
      Harness.frames(frames);
      return Engine.selectedIndex();
   }

   @Test
   public void a_cellsAndTheSelectionInReach() {
      // the centre of cell (r, c) is in that cell; objects block theirs, the rest is floor; one
      // cell beyond each edge is off the map, a wall
      for (int r = -1; r <= 8; r++)
         for (int c = -1; c <= 8; c++) {
            // The floor's top corner is (64, 72), and a cell's centre is 4 below its top corner.
            int x = 64 + 8 * (c - r), y = 76 + 4 * (r + c);
            boolean in = r >= 0 && r < 8 && c >= 0 && c < 8;
            if (in)
               assertEquals(r << 8 | c, Engine.cellAt(x, y));
            boolean object = r == 1 && c == 2 || r == 2 && c == 6 || r == 5 && c == 1;
            assertEquals(r + "," + c, in && !object, Engine.isWalkable(x, y));
         }
      // by the exit (96,108), character 3 at its path's start (72,120) also in reach: the exit
      // is nearer; once 3 walks up to (75,112), where the player stops it, 3 is the nearer one
      assertEquals(9, standAt(88, 112, 4));
      // From (88, 112) the exit scores 8 + 2 x 4 = 16 and character 3 at (72, 120) scores 16 + 2 x
      // 8 = 32; both are in reach.
      assertEquals(2, Engine.selectionCount);
      // At (75, 112) character 3 scores 13 and becomes the nearest.
      assertEquals(3, standAt(88, 112, 60));
      assertEquals(2, Engine.selectionCount);
      // nothing in reach: no row selected and select opens nothing
      assertEquals(-1, standAt(100, 92, 4));
      assertEquals(0, Engine.selectionCount);
      // -5 is select. With nothing selected, the map (screen 9) stays on top.
      Harness.press(-5);
      assertEquals(9, Harness.top());
   }

   @Test
   public void b_releasedPathsAreGivenOutAgainInOrder() {
      assertArrayEquals(new int[] {0, 1}, new int[] {GameCanvas.unitPaths[2], GameCanvas.unitPaths[3]});
      assertEquals(2, Engine.activeCount());
      assertFalse(Engine.requestPending);
      // 3 leaves (path 1 back), then 2 (path 0): both wait for a request
      GameCanvas.setUnitState(3, 2);
      assertEquals(1, Engine.activeCount());
      assertTrue(Engine.requestPending);
      GameCanvas.setUnitState(2, 2);
      assertEquals(0, Engine.activeCount());
      // the next frame 2 asks first and gets the first released, path 1; 3 gets path 0
      Harness.frames(1);
      assertArrayEquals(new int[] {1, 1, 1, 0}, new int[] {GameCanvas.unitState[2], GameCanvas.unitPaths[2], GameCanvas.unitState[3], GameCanvas.unitPaths[3]});
      assertEquals(2, Engine.activeCount());
      assertFalse(Engine.requestPending);
      assertEquals(-1, Engine.nextRequest());
   }

   @Test
   public void c_noticesOpenTheMessageScreenOldestFirst() {
      // a character's stamina under -10 posts notice 35, its recovery 36, before the alert is due
      GameCanvas.stamina[3] = -11;
      Harness.frames(2);
      GameCanvas.stamina[3] = 0;
      Harness.frames(2);
      assertEquals(2, Engine.noticeCount);
      String[] seen = new String[2];
      for (int k = 0; k < 2; k++) {
         // Each notice opens screen 34 and lowers the count by one; select returns to the map.
         Harness.until(34, 200);
         seen[k] = App.messageBody;
         assertEquals(1 - k, Engine.noticeCount);
         Harness.frames(3);
         Harness.press(-5);
         Harness.until(9, 10);
      }
      assertArrayEquals(new String[] {RhythmGame.getString(0, 35), RhythmGame.getString(0, 36)}, seen);
   }

   @Test
   public void d_aSaveKeepsThePlaceAndThePurchasesANewGameClearsThem() {
      // place 3 (its object 8 has action 13), then what purchases leave in every row
      GameCanvas.targetLocation = 3;
      GameCanvas.locationLoaded = false;
      Harness.until(10, 10);
      Harness.until(9, 100);
      // Each flag gets a distinct value from 1..12, so a swapped row or column fails.
      Engine.owned = 0x2A;
      for (int r = 0; r < 4; r++)
         for (int k = 0; k < 3; k++)
            Engine.slotFlags[r][k] = (byte) (3 * r + k + 1);
      Harness.saveToMenu();
      // Cleared by hand so that only the save can bring the values back.
      Engine.owned = 0;
      Engine.slotFlags = new byte[4][3];
      Engine.location = 0;
      Harness.restart();
      Harness.press(-5); // Continue
      Harness.until(9, 300);
      Harness.until(10, 10);
      Harness.until(9, 100);
      assertEquals(3, Engine.location);
      assertEquals(13, Engine.slotItems[8][0]);
      assertEquals(0x2A, Engine.owned);
      for (int r = 0; r < 4; r++)
         assertArrayEquals(new byte[] {(byte) (3 * r + 1), (byte) (3 * r + 2), (byte) (3 * r + 3)}, Engine.slotFlags[r]);
      Harness.saveToMenu();
      Harness.newGame(0);
      assertEquals(0, Engine.location);
      assertEquals(0, Engine.owned);
      for (int r = 0; r < 4; r++)
         assertArrayEquals(new byte[3], Engine.slotFlags[r]);
   }
}
