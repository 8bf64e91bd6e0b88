import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 13: talk to a character: 25 opens 26, the action list with its costs; the result panel 49
 * (stamina of the character, money, 30 minutes); action 3 plays the catch game 20 first.
 */
public class Job13TalkTest {
   /** On the map: walks (digit keys) until character `u` is the nearest in reach, then select opens 26. */
   static void talkTo(int u) {
      // Up to 5 tries; a 26 opened for another character is first left with back.
      for (int n = 0; n < 5 && !(Harness.top() == 26 && MidletGame.actor == u); n++) {
         if (Harness.top() == 26) {
            Harness.press(-7);
            Harness.until(9, 10);
         }
         // Steps until u is the selected unit, at most 300 steps.
         for (int i = 0; i < 300 && Engine.selectedIndex() != u; i++)
            Harness.stepToward(GameCanvas.unitX[u], GameCanvas.unitY[u]);
         Harness.press(-5);
         Harness.until(26, 10);
      }
      assertEquals(u, MidletGame.actor);
   }

   /** 20 started: catches every good item (win) or stands still until the time is out (lose). */
   static void playCatch(boolean win) {
      for (int i = 0; i < 400 && Minigames.catchState == 1; i++) {
         int col = Minigames.firstColumn, want = Minigames.catcherRow;
         // Columns already past are skipped: with tick = -40 and column 1, -40 + 36 + 5 = 1 < 7,
         // so column 2 is used.
         while (Minigames.tick + 36 * col + 5 < 7)
            col++;
         // Rows 2 down to 0, the last match wins: a row with a good item, or any filled row when
         // the wanted row holds a bad one. When losing, no row is searched.
         for (int r = 2; win && r >= 0; r--)
            if (Minigames.itemGrid[col][r] >= 0 && (Minigames.itemScores[Minigames.itemGrid[col][r]] > 0
                  || Minigames.itemGrid[col][want] >= 0 && Minigames.itemScores[Minigames.itemGrid[col][want]] < 0))
               want = r;
         // -1 moves toward a smaller row, -2 toward a larger one; 0 presses no direction.
         int key = want < Minigames.catcherRow ? -1 : want > Minigames.catcherRow ? -2 : 0;
         Harness.canvas.keyPressed(key);
         Harness.frames(1);
         Harness.canvas.keyReleased(key);
      }
      assertEquals(win, Minigames.catchWon);
   }

   /** In 26 with the cursor on the catch action 3: plays it to the end and comes back to the map. */
   static void catchAction(boolean win) {
      Harness.press(-5);
      Harness.until(20, 10);
      Harness.until(20, 30);
      Harness.press(-5);
      playCatch(win);
      Harness.press(-5);
      Harness.until(49, 300);
      // The catch game gives +12 won and -1 lost.
      assertEquals(win ? 12 : -1, MidletGame.staminaChanges[MidletGame.actor]);
      endTalk();
   }

   /** Runs to the map, turning the pages of the scripts that follow the panel. */
   static void endTalk() {
      // A page is turned only when 51 is ready, else one frame passes; 400 rounds at most.
      for (int i = 0; i < 400 && Harness.top() != 9; i++)
         if (Harness.top() == 51 && MidletGame.ready)
            Harness.press(-5);
         else
            Harness.frames(1);
      assertEquals(9, Harness.top());
   }

   @Test
   public void talksToTwoCharactersOnceWithMoneyAndOnceThroughTheCatchGame() {
      Harness.restart();
      Harness.newGame(0);
      int t = GameCanvas.gameTime;
      talkTo(3);
      // actions 0-5 without 2 (only for the character's own partner); the cursor starts on 3
      assertArrayEquals(new byte[] {0, 1, 3, 4, 5}, MidletGame.talkActions);
      // Row 2 of {0, 1, 3, 4, 5} is action 3.
      assertEquals(2, GameCanvas.cursorRows[GameCanvas.stackTop]);
      // One row down is action 4, $5.
      Harness.press(-2);
      Harness.press(-5);
      Harness.until(49, 100);
      assertEquals(5, MidletGame.staminaChanges[3]);
      assertEquals(-5, MidletGame.moneyChange);
      // the +5 is capped by the player's stat 0 (0): the panel is followed by script 202 naming both
      Harness.until(51, 200);
      assertEquals(202, MidletGame.scriptId);
      assertEquals(Arrays.asList(MidletGame.statNames[0], MidletGame.unitNames[3]), Arrays.asList(MidletGame.scriptArgs));
      endTalk();
      // $15 - $5 = $10: the money is paid although the +5 is capped to 0 by stat 0.
      assertEquals(10, GameCanvas.gold);
      assertEquals(0, GameCanvas.stamina[3]);
      assertEquals(1, MidletGame.counters[3][4]);
      assertTrue(GameCanvas.gameTime >= t + 30 && GameCanvas.gameTime < t + 40);

      // the second character, action 3: the catch game, lost: -1
      talkTo(2);
      t = GameCanvas.gameTime;
      catchAction(false);
      assertEquals(-1, GameCanvas.stamina[2]);
      assertEquals(10, GameCanvas.gold);
      assertTrue(GameCanvas.gameTime >= t + 30);
   }

   /** Blocks exactly the given cells (Engine.cellAt's row << 8 | column) of the place's map. */
   static void blockOnly(int... cells) {
      // Flag byte 0 of every cell is cleared before the given cells are set to 1. Row 3, column 5
      // packs as 0x305.
      for (byte[][] row : Engine.mapCells)
         for (byte[] cell : row)
            cell[0] = 0;
      for (int cell : cells)
         Engine.mapCells[cell >> 8][cell & 0xFF][0] = 1;
   }

   /** In 26 with the cursor on action 3: action 4 with the pair placed round x 40 (at 32 and 48). */
   static void actionAt40(int... blocked) {
      GameCanvas.unitX[MidletGame.slotA] = 40;
      blockOnly(blocked);
      Harness.press(-2);
      // Pressed by hand so only one frame runs and talkPhase is read at 1 before the pair moves.
      Harness.canvas.keyPressed(-5);
      Harness.frames(1);
      Harness.canvas.keyReleased(-5);
      assertEquals(1, MidletGame.talkPhase);
   }

   @Test
   public void thePairStepsOffBlockedCellsToTheNearestFreeOnes() {
      Harness.restart();
      Harness.newGame(0);
      talkTo(3);
      int y = GameCanvas.unitY[MidletGame.slotA];
      // the left unit's cell and the next one to its right are blocked: the pair moves right twice
      actionAt40(Engine.cellAt(32, y), Engine.cellAt(48, y));
      // With 32 and 48 blocked, the left unit moves two steps of 16: 32 + 32 = 64.
      assertEquals(64, Math.min(GameCanvas.unitX[MidletGame.slotA], GameCanvas.unitX[MidletGame.slotB]));
      assertEquals(y, GameCanvas.unitY[MidletGame.slotB]);
      endTalk();
      // the right unit's cell and the one below its stale column blocked: one step left is free
      talkTo(3);
      y = GameCanvas.unitY[MidletGame.slotA];
      // + 0x100 is the cell in the next row, same column.
      actionAt40(Engine.cellAt(48, y), Engine.cellAt(48, y) + 0x100);
      // One step left puts the right unit at 48 - 16 = 32.
      assertEquals(32, Math.max(GameCanvas.unitX[MidletGame.slotA], GameCanvas.unitX[MidletGame.slotB]));
      assertEquals(y, GameCanvas.unitY[MidletGame.slotB]);
      endTalk();
   }

   @Test
   public void costsSkipActionsAndGainsAreCappedByThePairedStat() {
      Harness.restart();
      Harness.newGame(0);
      // with $0 the cursor steps over action 4 ($5) from 3 to 5; back leaves 26 and 25
      GameCanvas.gold = 0;
      talkTo(3);
      // With $0, one row down passes over action 4 and lands on 5.
      Harness.press(-2);
      assertEquals(5, MidletGame.talkActions[GameCanvas.cursorRows[GameCanvas.stackTop]]);
      Harness.press(-7);
      Harness.until(9, 10);
      // stat 0 at 3: action 0's +5 stops at 3
      GameCanvas.stats[0] = 3;
      talkTo(3);
      // Two rows up from row 2 is row 0, action 0.
      Harness.press(-1, 2);
      Harness.press(-5);
      endTalk();
      assertEquals(3, GameCanvas.stamina[3]);
      // stat 0 at 50: the catch game won gives +12
      GameCanvas.stats[0] = 50;
      talkTo(2);
      catchAction(true);
      assertEquals(12, GameCanvas.stamina[2]);
   }
}
