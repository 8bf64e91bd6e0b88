import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 16: the falling-notes mini-game (loader 15, game 21) from the day's action 13 (place 3):
 * won, then lost; a queued key caught leaves the queue, another key costs a life.
 */
public class Job16NotesTest {
   static void start() {
      // Select on slot 8 brings 21 over 25 with 4 keys queued; the next select sets state 2.
      Harness.press(-5);
      Harness.until(21, 100);
      assertEquals("0 6 9 25 21 ", Harness.stack());
      assertTrue(RhythmGame.notesLoaded);
      assertEquals(4, RhythmGame.queueSize);
      Harness.press(-5);
      assertEquals(2, RhythmGame.state);
   }

   @Test
   public void notesFromTheDayAreWonThenLost() {
      Harness.toMainMenu();
      Harness.newGame(0);
      Harness.travel(3);
      Harness.walkTo(8);
      // Slot 8 at place 3 holds action 13.
      assertEquals(13, Engine.slotItems[8][0]);
      int t = GameCanvas.gameTime, gold = GameCanvas.gold;
      start();
      Harness.playNotes(true);
      // the queue emptied with both lives left: won
      assertEquals(4, RhythmGame.state);
      assertTrue(RhythmGame.notesWon);
      assertEquals(0, RhythmGame.queueSize);
      assertEquals(2, RhythmGame.livesLeft);
      // recordResult(2), pop, selectOption(-1) does nothing; 25 completes the action: its panel 49
      Harness.press(-5);
      Harness.until(49, 20);
      assertEquals(1, GameCanvas.achievements[2]);
      assertTrue(GameCanvas.minigameWon);
      Harness.until(9, 200);
      assertEquals("0 6 9 ", Harness.stack());
      // Won: the $5 cost is taken.
      assertEquals(gold - 5, GameCanvas.gold);
      assertTrue(GameCanvas.gameTime >= t + 60);

      // again, standing in the middle lane: the keys not in the queue cost the two lives
      Harness.walkTo(8);
      t = GameCanvas.gameTime;
      start();
      // Tempo and queue size are compared frame by frame to tell a catch from a miss.
      int tempo = RhythmGame.tempo, size = RhythmGame.queueSize;
      boolean miss = false;
      for (int i = 0; i < 3000 && RhythmGame.state < 3; i++) {
         int lives = RhythmGame.livesLeft;
         Harness.frames(1);
         if (RhythmGame.queueSize == size - 1) {
            // a queued key caught: out of the queue, the tempo 3 quicker
            assertEquals(Math.max(tempo - 3, 3), RhythmGame.tempo);
         } else if (RhythmGame.livesLeft == lives - 1 && lives == 2) {
            // another key: a life, and a fresh queue of 4; the tempo 3 slower (at most 15)
            assertEquals(4, RhythmGame.queueSize);
            // Cap of 15: a tempo of 14 goes to 15.
            assertEquals(Math.min(tempo + 3, 15), RhythmGame.tempo);
            miss = true;
         }
         tempo = RhythmGame.tempo;
         size = RhythmGame.queueSize;
      }
      assertTrue(miss);
      Harness.playNotes(false);
      assertFalse(RhythmGame.notesWon);
      assertEquals(0, RhythmGame.livesLeft);
      // lost: no panel, no money taken, the hour spent
      gold = GameCanvas.gold;
      Harness.press(-5);
      Harness.until(9, 200);
      assertEquals("0 6 9 ", Harness.stack());
      assertFalse(GameCanvas.minigameWon);
      assertEquals(gold, GameCanvas.gold);
      assertTrue(GameCanvas.gameTime >= t + 60);
   }
}
