import static org.junit.Assert.*;

import org.junit.Test;

/** Each pack read through MidletGame's loader, and the tables the boot loader parses from them. */
public class PacksTest {
   @Test
   public void packsReadWhole() throws Exception {
      // One letter per pack; the pack's index is the letter less 'a', so 'b' is 1 and 'w' is 22.
      String names = "bijklmtvw";
      int[] counts = {7, 7, 21, 12, 3, 14, 20, 17, 17};
      // The entries that must be kept (not null) after a whole load.
      int[][] full = {{5}, {}, {}, {}, {2}, {}, {}, {0, 1, 2, 3, 4, 5, 6}, {0, 1, 2, 3, 4, 5, 13, 14, 15, 16}};
      for (int p = 0; p < names.length(); p++) {
         String pack = names.substring(p, p + 1);
         MidletGame.loadResource(pack.charAt(0) - 'a', true);
         // entryCount is one more than the entries, since offsets has an end mark.
         assertEquals(pack, counts[p] + 1, MidletGame.entryCount);
         byte[][] kept = MidletGame.entryData;
         // the header and the entries fill the file
         java.io.InputStream in = String.class.getResourceAsStream("/" + pack);
         int size = 0;
         while (in.read() >= 0)
            size++;
         // A 2-byte header, 4 bytes for each offset, then the data up to the last offset.
         assertEquals(pack, size, 2 + 4 * MidletGame.entryCount + MidletGame.offsets[counts[p]]);
         for (int e : full[p])
            assertNotNull(pack + e, kept[e]);
         // streamed, forward by twos (skipping the ones between) and back (reopening), the same bytes
         MidletGame.loadResource(pack.charAt(0) - 'a', false);
         // Index counts[p] is past the last entry and reads as null.
         assertNull(MidletGame.readEntry(counts[p]));
         for (int e = 0; e < counts[p]; e += 2)
            assertArrayEquals(pack + e, kept[e], MidletGame.readEntry(e));
         // Going backward makes the stream reopen the pack.
         for (int e = counts[p] - 1; e >= 0; e--)
            assertArrayEquals(pack + e, kept[e], MidletGame.readEntry(e));
      }
      MidletGame.closeResource();
   }

   // the placeholder text holds its table and id: T<table>S<id>
   static void named(int table, int id) {
      assertTrue(table + "/" + id, RhythmGame.getString(table, id).contains("T" + table + "S" + id));
   }

   @Test
   public void bootParsesTables() throws Exception {
      Harness.boot();
      // the last ids the game reads of the tables it keeps, and of those it copies and drops
      named(0, 111); named(3, 13); named(4, 7); named(6, 66); named(7, 201);
      // These three names are copied out and their tables dropped, so they are checked through the
      // copies.
      assertEquals("T1S7 T2S6 T5S115", MidletGame.unitNames[7] + " " + MidletGame.dayNames[6] + " " + MidletGame.names9[6]);
      // w/0: 23 records of 12 bytes (talk 30 min; 21 costs 5 and gains stat 1)
      assertEquals(30, GameCanvas.actionMinutes[0]);
      assertTrue(GameCanvas.actionMinutes[21] == 60 && GameCanvas.actionMoney[21] == -5 && GameCanvas.actionStatGains[21][1] == 2);
      // w/4: loadData kept in step to the record's last byte (portraitSpriteIds 1-7 = 0-6)
      assertTrue(MidletGame.costs.length >= 6 && GameCanvas.actionActorAnims.length >= 23 && GameCanvas.actionObjectEndAnims.length >= 23);
      assertEquals(6, GameCanvas.portraitSpriteIds[7]);
      assertEquals(9, MidletGame.bedObjectTypes[3]);
      // w/2: events whose titles and scripts are in table 7
      assertTrue(GameCanvas.slotCount > 0);
      named(7, GameCanvas.eventTable[0][0]); named(7, GameCanvas.eventTable[0][2]);
      // w/13-16: each level's script, its objective and step scripts in table 7
      for (int level = 1; level <= 4; level++) {
         // loadScript reads the level from currentLevel.
         Minigames.currentLevel = level;
         Minigames.loadScript();
         int last = Minigames.stepCount - 1;
         assertTrue(last >= 0 && Minigames.stepUnlocks[0].length > 0);
         named(7, Minigames.stepActionIds[last][0]); named(7, Minigames.stepScriptIds[last]);
      }
      // w/3: the run game's patterns, both levels
      java.lang.reflect.Method patterns = Minigames.class.getDeclaredMethod("loadPatterns");
      patterns.setAccessible(true);
      for (int d = 0; d < 2; d++) {
         GameCanvas.minigameDifficulty = d;
         patterns.invoke(null);
         assertTrue(Minigames.patternCount > 0 && Minigames.patternTypes[Minigames.patternCount - 1].length == 6);
      }
      // w/5: every place, found by walking past the ones before it
      for (int place = 0; place < 7; place++) {
         // loadLocation reads the place from targetLocation.
         GameCanvas.targetLocation = place;
         Engine.loadLocation();
         assertTrue(Engine.dataReady && Engine.mapCells.length == 8 && Engine.mapCells[7].length == 8);
         assertTrue(Engine.objectSprites.length > 0 && Engine.paths.length == 2);
      }
   }
}
