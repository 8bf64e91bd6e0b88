import static org.junit.Assert.*;

import org.junit.Test;

/** Job 17: the memory mini-game (loader 17, game 22) from the day's action 9, then from practice (5 → 22 → 75). */
public class Job17MemoryTest {
   static void waitState(int state) {
      // At most 300 frames.
      for (int i = 0; i < 300 && Minigames.memoryState != state; i++)
         Harness.frames(1);
      assertEquals(state, Minigames.memoryState);
   }

   @Test
   public void memoryFromTheDayIsWonLostFromAScriptAndWonInPractice() {
      Harness.toMainMenu();
      Harness.newGame(0);
      // place 1: its object 2 (slot 10) offers action 9
      Harness.travel(1);
      Harness.walkTo(10);
      Harness.press(-5);
      Harness.until(22, 100);
      assertEquals("0 6 9 25 22 ", Harness.stack());
      assertEquals(0, Minigames.memoryState);
      int t = GameCanvas.gameTime;
      // Select starts round 1.
      Harness.press(-5);
      // three rounds of 3, 4, 5 keys shown one after the other, then typed back
      for (int round = 0; round < 3; round++) {
         waitState(3);
         assertEquals(3 + round, Minigames.sequenceLength);
         for (int k = 0; k < Minigames.sequenceLength; k++)
            Harness.press(48 + Minigames.memoryKeys[k]);
      }
      waitState(5);
      assertTrue(Minigames.memoryWon);
      // One point per round.
      assertEquals(3, Minigames.score);
      // the result leaves the game: recordResult(4), pop, selectOption(-1) does nothing, 25 completes the action
      Harness.press(-5);
      Harness.until(49, 20);
      assertEquals(1, GameCanvas.achievements[4]);
      assertTrue(GameCanvas.minigameWon);
      assertTrue(GameCanvas.gameTime >= t + 60);
      Harness.until(9, 200);
      assertEquals("0 6 9 ", Harness.stack());
      // $15 - $5 for action 9.
      assertEquals(10, GameCanvas.gold);

      // a script's tag 71 launches it from the map with win/lose scripts: lost, 9 runs the lose script
      GameCanvas.winScript = 200;
      GameCanvas.loseScript = 203;
      GameCanvas.pendingMinigame = 4;
      GameCanvas.minigameDifficulty = 0;
      GameCanvas.minigamePending = true;
      Harness.until(17, 20);
      Harness.until(22, 100);
      Harness.press(-5);
      waitState(3);
      // one wrong key ends the round at once, and a missed round ends the game lost
      Harness.press(48 + (Minigames.memoryKeys[0] + 1) % 10);
      assertEquals(4, Minigames.memoryState);
      waitState(5);
      assertFalse(Minigames.memoryWon);
      Harness.press(-5);
      // The lose script 203 opens 51 over 9.
      assertTrue(Harness.stack().startsWith("0 6 9 51 "));
      assertEquals(203, MidletGame.scriptId);
      Harness.until(51, 100);
      Harness.press(-5);
      Harness.until(9, 100);

      // practice: the list holds the one game played, which it starts with no lasting effect
      Harness.toPractice();
      assertEquals(1, GameCanvas.menuOptions.length);
      Harness.press(-5);
      Harness.until(22, 100);
      // The practice flag keeps the game free of lasting effects.
      assertTrue(GameCanvas.practiceMode);
      Harness.press(-5);
      // this time all three rounds are right: won, and 75 shows it
      for (int round = 0; round < 3; round++) {
         waitState(3);
         for (int k = 0; k < Minigames.sequenceLength; k++)
            Harness.press(48 + Minigames.memoryKeys[k]);
      }
      waitState(5);
      assertTrue(Minigames.memoryWon);
      Harness.press(-5);
      assertEquals("0 1 5 22 75 ", Harness.stack());
      Harness.press(-5);
      assertEquals("0 1 5 ", Harness.stack());
      assertTrue(GameCanvas.minigameWon);
      // Gold is still the 10 left by the day's action.
      assertEquals(10, GameCanvas.gold);
   }
}
