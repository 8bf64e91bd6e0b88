import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 10: the day's scheduled event (GameCanvas updateEvents): the alert and the invitation (51), the
 * reminder (31), the event with character 5 at place 1 (25, 51, the memory game 22) and its result
 * (49); or, not met, the missed-event script.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Job10EventsTest {
   /**
    * Walks the player (arrows, one axis at a time, the other when stuck: the others block him)
    * until row u (a character, or from 8 an object) is selected.
    */
   static void reach(int u) {
      for (int i = 0, stuck = 0; i < 600 && Engine.selectedIndex() != u; i++) {
         int tx = u < 8 ? GameCanvas.unitX[u] : Engine.objectSprites[u - 8].x;
         int ty = u < 8 ? GameCanvas.unitY[u] : Engine.objectSprites[u - 8].y;
         // dy is doubled, so vertical distance weighs twice as much as horizontal.
         int dx = tx - GameCanvas.unitX[0], dy = 2 * (ty - GameCanvas.unitY[0]);
         int x = GameCanvas.unitX[0], y = GameCanvas.unitY[0];
         // After more than 10 frames without moving, the other axis is tried. The count wraps at
         // 30, and the first axis is then tried again.
         int key = Math.abs(dx) > Math.abs(dy) ^ stuck > 10 ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1);
         Harness.canvas.keyPressed(key);
         Harness.frames(1);
         Harness.canvas.keyReleased(key);
         Harness.frames(1);
         // A step counts as stuck when neither coordinate changed, for example when another
         // character is in the way.
         stuck = x == GameCanvas.unitX[0] && y == GameCanvas.unitY[0] ? (stuck + 1) % 30 : 0;
      }
      assertEquals(u, Engine.selectedIndex());
   }

   /** New game until the invitation of day 1, then the reminder an hour before the event of day 2. */
   static void invitedAndReminded() {
      Harness.newGame(0);
      assertEquals(1, GameCanvas.eventState);
      int at = GameCanvas.nextEventTime;
      // kind 0: between 12:00 and 17:00 of day 2; the lead (1440) opens the day before
      assertTrue(at >= 2 * 1440 + 12 * 60 && at <= 2 * 1440 + 17 * 60 && at % 60 == 0);
      Harness.live(() -> GameCanvas.eventStage == 2, at - 1440);
      assertEquals(213, MidletGame.scriptId);
      // live stops a few minutes after the invitation opens.
      assertEquals(at - 1440 + 5, GameCanvas.gameTime, 2);
      // The reminder is due an hour before the event; page 31 then moves the stage to 4.
      Harness.live(() -> GameCanvas.eventStage == 3, at - 60);
      Harness.until(31, 400);
      assertEquals(4, GameCanvas.eventStage);
      Harness.press(-7);
      Harness.until(9, 20);
   }

   @Test
   public void a_theEventIsMetItsGameWonAndItsResultShown() {
      Harness.toMainMenu();
      invitedAndReminded();
      int at = GameCanvas.nextEventTime;
      // Object 9 is the door; travel walks there too.
      reach(9);
      Harness.travel(1);
      // from half an hour before, character 5 comes to place 1 with the event's script for the player
      Harness.live(() -> GameCanvas.unitState[5] == 1, 0);
      assertEquals(at - 30, GameCanvas.gameTime, 2);
      assertEquals(214, GameCanvas.unitEventScripts[5]);
      reach(5);
      // the back key at its question says no: the event stays open
      Harness.press(-5);
      Harness.until(51, 20);
      Harness.frames(5);
      assertTrue(MidletGame.waiting);
      // Back is taken as no.
      Harness.press(-7);
      Harness.until(9, 20);
      assertEquals(4, GameCanvas.eventStage);
      reach(5);
      Harness.press(-5);
      Harness.until(51, 20);
      Harness.frames(5);
      int t = GameCanvas.gameTime;
      // yes: the clock skips 60 minutes and the event's memory game starts
      Harness.press(-5);
      Harness.until(17, 50);
      // 17 comes first, then the memory game 22.
      Harness.until(22, 50);
      assertEquals(7, GameCanvas.eventStage);
      assertEquals(t + 60, GameCanvas.gameTime, 1);
      Harness.press(-5);
      // each round's keys typed back as shown
      for (int i = 0; i < 2000 && Minigames.memoryState != 5; i++)
         if (Minigames.memoryState == 3)
            for (int k = 0; k < Minigames.sequenceLength; k++)
               Harness.press(48 + Minigames.memoryKeys[k]);
         else
            Harness.frames(1);
      assertTrue(Minigames.memoryWon);
      Harness.press(-5);
      // won: the result panel gives character 5 and stat 0 the slot's gains; the slot is spent
      Harness.until(49, 20);
      assertEquals(5, MidletGame.staminaChanges[5]);
      assertTrue(MidletGame.statChanges[0] >= 5);
      assertEquals(0, GameCanvas.eventState);
      // Bit 0 of the mask is the slot this event used.
      assertEquals(0, GameCanvas.availableMask & 1);
      assertEquals(-1, GameCanvas.unitEventScripts[5]);
      Harness.until(9, 200);
      assertEquals(5, GameCanvas.stamina[5]);
   }

   @Test
   public void b_theEventNotMetRunsTheMissedScript() {
      // Methods run in name order in one JVM, so this starts from where a_ left off. newGame
      // answers the overwrite prompt if a save exists.
      Harness.restart();
      invitedAndReminded();
      int at = GameCanvas.nextEventTime;
      // the player stays at home; an hour after the event the alert runs script 215 and ends it
      Harness.live(() -> GameCanvas.eventState == 0, at + 60);
      assertEquals(215, MidletGame.scriptId);
      assertEquals(at + 65, GameCanvas.gameTime, 2);
      assertEquals(0, GameCanvas.availableMask & 1);
      assertEquals(-1, GameCanvas.unitEventScripts[5]);
      assertEquals(0, GameCanvas.stamina[5]);
   }

   @Test
   public void c_anEventWhoseLeadFitsInTheDayStaysToday() {
      Harness.restart();
      // a lead of 60 minutes: scheduled on the morning of day 1, the event falls on day 1
      GameCanvas.eventTable[0][5] = 60;
      Harness.newGame(0);
      assertEquals(1, GameCanvas.eventState);
      // Day index 1 is minutes 1440 to 2879.
      assertEquals(1, GameCanvas.nextEventTime / 1440);
      // The lead opens 60 minutes before the event.
      assertEquals(GameCanvas.nextEventTime - 60, GameCanvas.leadStartTime);
   }
}
