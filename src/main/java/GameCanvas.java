import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

/**
 * Core game engine run on its own thread.
 * Handles application lifecycle, screen management, input processing,
 * and the top-level game state machine.
 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Seeded from the low 32 bits of the start time, so each launch gets a different sequence; only
    * nextRandom advances it.
    */
   public static int randomSeed = (int) System.currentTimeMillis();
   /**
    * Cleared only when a quit is confirmed in runConfirmStep; run() then leaves its loop, saves
    * the options and the game and destroys the application. Volatile because the run loop reads it
    * while it is written during paint.
    */
   public static volatile boolean running;
   public Thread gameThread = null;
   /**
    * keysHeld is the live mask written by the key callbacks; paint copies it into keysDown once
    * per frame, and keysPressed and keysReleased hold the bits that changed between two frames.
    * Bit values come from keyToMask.
    */
   public static int keysDown;
   public static int keysPressed;
   public static int keysHeld;
   /**
    * Counts painted frames; screens use its low bits for blinking text and for the loading dots.
    */
   public static int frameCount;
   public static MidletGame midletGame;
   public static Minigames minigames;
   public static Engine engine;
   public static RhythmGame rhythmGame;
   public static App app;
   /**
    * Set by hideNotify and cleared by showNotify and resetShooter. While it is set, paint draws
    * nothing, waitFrames does not count frames and the main loop stops repainting.
    */
   public static volatile boolean paused = false;
   /**
    * hideNotify sets this to 1; key presses and repeats are ignored while it is above zero, and
    * the main loop lowers it by one per unpaused frame.
    */
   public static int pauseTicks;
   public static GameCanvas instance;
   /**
    * The Graphics of the paint call in progress, kept so the static draw helpers can reach it; it
    * only means something during paint.
    */
   public static Graphics graphics;
   public static boolean needsRedraw;
   /**
    * Set by hideNotify when the canvas is hidden while screen 20, 21 or 22 is on top.
    */
   public static boolean sfxEnabled = false;
   public static boolean resumePending = false;
   /**
    * Screen ids by stack level. Level 0 is never filled, because pushScreen increments stackTop
    * before storing, so the eight slots allow at most seven stacked screens.
    */
   public static int[] screenStack = new int[8];
   public static int stackTop = 0;
   /**
    * Set by every push, pop and replace; paint checks and clears it to skip the draw event of a
    * frame whose top screen changed.
    */
   public static boolean screenChanged = false;
   /**
    * Guards against a nested paint: a paint that starts while another is still running returns
    * without doing anything.
    */
   public static volatile boolean painting = false;
   public static int keysReleased;
   /**
    * Set by hideNotify for screens in active play; the day screen consumes it by opening screen
    * 27.
    */
   public static boolean backPressed = false;
   /**
    * Incremented after each of the three startup waits in run, so it goes from 0 to 3.
    */
   public static int startupStage;

   /**
    * Stores the canvas in a static field so static code, such as the call for screen 68, can reach
    * it.
    */
   public GameCanvas() {
      instance = this;
   }

   /**
    * Must run before painting starts: paint shows only a black screen until the rhythm, midlet,
    * minigame and engine objects exist. The last step pushes screen 0, whose handler is
    * MidletGame.handleLoader, as the first screen at level 1.
    */
   public final void initScreens() {
      rhythmGame = new RhythmGame();
      midletGame = new MidletGame();
      minigames = new Minigames();
      engine = new Engine();
      app = new App();
      System.out.println("IGP.Initialize");
      IGP.initialize();
      System.out.println("AFTER IGP.Initialize");
      this.setFullScreenMode(true);
      pushScreen(0);
   }

   /**
    * Clears the held, current and edge masks, so no key counts as pressed on the next frame.
    * keysReleased and keysPendingRelease keep their values.
    */
   public static void resetInput() {
      keysDown = 0;
      keysPressed = 0;
      keysHeld = 0;
   }

   /**
    * Replaces keysHeld with this key's bit rather than adding to it, so only the last key pressed
    * counts as held; an unmapped key gives 0 and clears the mask.
    */
   public final void keyPressed(int keyCode) {
      if(pauseTicks > 0) {
         return;
      }

      keysHeld = keyToMask(keyCode);
   }

   /**
    * A repeat sets the same bit again; for most keys the bit is already in keysDown, so it gives
    * no new pressed edge.
    */
   public final void keyRepeated(int keyCode) {
      if(pauseTicks > 0) {
         return;
      }

      keysHeld = keyToMask(keyCode);
   }

   /**
    * Bits of keys released before any frame saw them; paint clears them from keysHeld after the
    * frame that reported the press.
    */
   public static int keysPendingRelease = 0;

   /**
    * Clears the key at once only if a frame has already seen it, so a tap shorter than one frame
    * still produces a keysPressed edge on the next paint.
    */
   public final void keyReleased(int keyCode) {
      int mask = keyToMask(keyCode);
      if((keysDown & mask) != 0) {
         keysHeld &= ~mask;
      } else {
         // not seen by a frame yet: release it after the next paint
         keysPendingRelease |= mask;
      }
   }

   // Maps a device key code to the game's key bit mask.
   private static int keyToMask(int keyCode) {
      // Codes 48 to 57, 35 and 42 are the Canvas KEY_NUM0 to KEY_NUM9, KEY_POUND and KEY_STAR
      // constants; the digits take bits 1 to 512 in order. Masks used elsewhere are sums of these
      // results: for example 0x408020, used to confirm, covers codes -5, -6 and 53, and 0x4000 is
      // code -7.
      switch(keyCode) {
      case -7:
         return 16384;
      case -6:
         return 32768;
      case -5:
         return 4194304;
      case -4:
         return 1048576;
      case -3:
         return 524288;
      case -2:
         return 2097152;
      case -1:
         return 262144;
      case 23:
         return 65536;
      case 35:
         return 1024;
      case 42:
         return 2048;
      case 48:
         return 1;
      case 49:
         return 2;
      case 50:
         return 4;
      case 51:
         return 8;
      case 52:
         return 16;
      case 53:
         return 32;
      case 54:
         return 64;
      case 55:
         return 128;
      case 56:
         return 256;
      case 57:
         return 512;
      default:
         return 0;
      }
   }

   /**
    * Called when the canvas becomes visible. The game thread is created only the first time; later
    * calls just clear paused and set resumePending so the next paint sends event 4 to the top
    * screen.
    */
   public final void showNotify() {
      if(this.gameThread == null) {
         this.gameThread = new Thread(this);
         this.gameThread.start();
      }

      paused = false;
      resumePending = true;
      // On screens 1 and 74, sound 0 is started again on each return.
      if(screenStack[stackTop] == 1 || screenStack[stackTop] == 74) {
         Engine.playSound(0, false);
      }

      needsRedraw = true;
   }

   /**
    * Called when the canvas is hidden. It marks a back press for screens in active play, moves the
    * cursor of some menus to row 1, stops the music and blocks key input until the game thread has
    * run one more frame.
    */
   public final void hideNotify() {
      paused = true;
      // && binds tighter than ||, so each extra test belongs to the screen id just before it: 26
      // counts only with talkPhase non-zero, 23 only outside shooter modes 3 and 4, 19 only before
      // runOver, 20 before catchState 2, 21 outside states 3 and 4, and 22 before memoryState 5;
      // 9, 25, 24 and 8 always count.
      if(screenStack[stackTop] == 9 || screenStack[stackTop] == 25 || screenStack[stackTop] == 26 && MidletGame.talkPhase != 0 || screenStack[stackTop] == 23 && shooterMode != 4 && shooterMode != 3 || screenStack[stackTop] == 19 && !Minigames.runOver || screenStack[stackTop] == 20 && Minigames.catchState != 2 || screenStack[stackTop] == 21 && RhythmGame.state != 3 && RhythmGame.state != 4 || screenStack[stackTop] == 22 && Minigames.memoryState != 5 || screenStack[stackTop] == 24 || screenStack[stackTop] == 8) {
         if(screenStack[stackTop] == 20 || screenStack[stackTop] == 21 || screenStack[stackTop] == 22) {
            sfxEnabled = true;
         }

         backPressed = true;
      }

      // These cases put the cursor of the current stack level on row 1 instead, leaving it to the
      // screen to handle the interruption itself.
      if(screenStack[stackTop] == 23 && shooterMode == 4) {
         cursorRows[stackTop] = 1;
      }

      if(screenStack[stackTop] == 62 && RhythmGame.shopPhase == 1) {
         cursorRows[stackTop] = 1;
      }

      if(screenStack[stackTop] == 58) {
         cursorRows[stackTop] = 1;
      } else if(screenStack[stackTop] == 42) {
         cursorRows[stackTop] = 1;
      }

      resetInput();
      Engine.stopMusic();
      // One tick is enough: the run loop lowers it on the first unpaused frame, before that
      // frame's paint.
      pauseTicks = 1;
      keysDown = 0;
      keysPressed = 0;
      keysHeld = 0;
   }

   /**
    * One frame of the game: input edges are computed, sprites advanced, the top screen updated
    * with event 0 and then drawn with event 1. Screens below the top are updated or drawn only
    * when the top screen's handler forwards the event to index - 1.
    */
   public final void paint(Graphics g) {
      // Until initScreens has created the game objects, only a black 128 by 160 frame is painted.
      if(rhythmGame == null || midletGame == null || minigames == null || engine == null) {
         g.setColor(0);
         g.fillRect(0, 0, 128, 160);
      } else if(!painting) {
         painting = true;
         if(paused) {
            painting = false;
         } else {
            graphics = g;
            graphics.setClip(0, 0, 128, 160);
            // resumePending is set by showNotify, so the first frame after the canvas becomes
            // visible sends event 4 (resume) to the top screen and forces a full redraw.
            if(resumePending) {
               dispatchScreenEvent(stackTop, 4);
               resumePending = false;
               fullRedraw = true;
            }

            ++frameCount;
            // Edge detection against the last frame. Example: keysDown 0x20 and keysHeld 0x24 give
            // keysPressed 0x04 and keysReleased 0, and keysDown becomes 0x24.
            keysPressed = ~keysDown & keysHeld;
            keysReleased = keysDown & ~keysHeld;
            keysDown = keysHeld;
            // The empty branch skips the global sprite update while screen 27 or 75 is on top of a
            // mini-game screen (19 to 24), so the mini-game's sprites stay still behind it.
            // stackTop above 1 keeps level stackTop - 1 at 1 or higher.
            if(stackTop > 1 && (screenStack[stackTop] == 27 || screenStack[stackTop] == 75) && (screenStack[stackTop - 1] == 20 || screenStack[stackTop - 1] == 22 || screenStack[stackTop - 1] == 19 || screenStack[stackTop - 1] == 21 || screenStack[stackTop - 1] == 24 || screenStack[stackTop - 1] == 23)) {
               ;
            } else {
               Sprite.updateAll();
            }

            // Only the top screen receives the update; screens that run over another forward it
            // themselves.
            dispatchScreenEvent(stackTop, 0);
            // A push, pop or replace during event 0 sets screenChanged; the draw event 1 is skipped
            // for that frame because the top screen changed mid-frame.
            if(screenChanged) {
               screenChanged = false;
            } else {
               dispatchScreenEvent(stackTop, 1);
            }

            // Keys released before any frame saw them are dropped only now, after this frame has
            // reported them as pressed.
            if(keysPendingRelease != 0) {
               keysHeld &= ~keysPendingRelease;
            }

            keysPendingRelease = 0;
            // -16385 is ~0x4000 and -32769 is ~0x8000: the bits of codes -7 and -6 are dropped
            // after every frame, so those keys give one pressed edge per press or repeat and never
            // count as held.
            keysHeld &= -16385;
            keysHeld &= -32769;
            keysDown &= -16385;
            keysDown &= -32769;
            // needsRedraw paints one black row at y 160 and is then cleared.
            if(needsRedraw) {
               graphics.setColor(0);
               graphics.setClip(0, 160, 128, 1);
               graphics.fillRect(0, 160, 128, 1);
               needsRedraw = false;
            }

            painting = false;
         }
      }
   }

   /**
    * Paints n + 1 frames, because count starts at -1, each followed by a busy wait of
    * frameDelayMs. Frames while paused do not count, so the wait lasts until enough visible frames
    * were shown. The elapsed >= 0 test ends a wait if the clock goes backwards.
    */
   private void waitFrames(int n, int frameDelayMs) {
      long frameStart = System.currentTimeMillis();
      long count = -1L;

      while(count < n) {
         Thread.yield();
         if(!paused) {
            this.repaint();
            this.serviceRepaints();
            ++count;

            long elapsed;
            do {
               Thread.yield();
               elapsed = System.currentTimeMillis() - frameStart;
            } while(elapsed < frameDelayMs && elapsed >= 0L);

            frameStart = System.currentTimeMillis();
         }
      }
   }

   /**
    * Game thread body. After three startup waits it repaints about every 83 ms until running is
    * cleared, then saves and ends the application.
    */
   public final void run() {
      running = true;
      long startTime = 0L;
      long elapsed = 0L;
      // 83 ms per frame, about 12 frames a second; the timers in this class (minuteTimer,
      // unitDelay, idleTimer, reachTimer) subtract the same 83 on each update.
      long defaultFrameTime = 83L;
      needsRedraw = true;
      this.repaint();
      this.serviceRepaints();
      // The three startup waits run 37 frames at 150 ms each before the main loop, with
      // startupStage advanced between them so screens can tell the startup stages apart.
      this.waitFrames(36, 150);
      ++startupStage;
      this.repaint();
      this.serviceRepaints();
      this.waitFrames(36, 150);
      ++startupStage;
      this.repaint();
      this.serviceRepaints();
      this.waitFrames(36, 150);
      ++startupStage;
      this.repaint();
      this.serviceRepaints();

      // While paused the loop only checks the flags again and paints nothing; pauseTicks is
      // lowered before the repaint, so hideNotify's block lasts exactly one frame.
      while(running) {
         if(!paused) {
            if(pauseTicks > 0) {
               --pauseTicks;
            }

            startTime = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();

            // Busy-waits with yield until 83 ms have passed since the frame started, so paint time
            // is included; a backwards clock jump ends the wait at once.
            do {
               elapsed = System.currentTimeMillis() - startTime;
               Thread.yield();
            } while(elapsed < defaultFrameTime && elapsed >= 0L);
         }
      }

      // The options and the game are written before destroyApp, and any exception thrown by
      // destroyApp is ignored.
      saveOptions();
      saveGame();
      try {
         GloftOC.app.destroyApp(true);
      } catch (Exception ignored) {
         ;
      }

   }

   /**
    * Linear congruential step; the upper 16 bits, 0 to 65535, are taken modulo the range size, so
    * the result lies in low..high inclusive. Requires high >= low. Example: nextRandom(30, 90)
    * uses spread 61 and returns 30 plus a value from 0 to 60.
    */
   public static int nextRandom(int low, int high) {
      randomSeed = randomSeed * 1664525 + 1013904223;
      int spread = high - low + 1;
      return (randomSeed >>> 16) % spread + low;
   }

   /**
    * Vibrates for 200 ms, and only when vibration is enabled in the options.
    */
   public static void vibrate() {
      if(Engine.vibrationEnabled) {
         Display.getDisplay(GloftOC.app).vibrate(200);
      }

   }

   // Sends an event to the handler of the screen at the given stack level.
   public static void dispatchScreenEvent(int index, int event) {
      // Levels outside 1..stackTop are ignored, so handlers can forward to index - 1 from level 1
      // without a check. Screen ids without a branch below receive nothing.
      if(index > 0 && index <= stackTop) {
         int screen;
         if((screen = screenStack[index]) == 0) {
            MidletGame.handleLoader(event, index);
         } else if(screen == 42) {
            Engine.updateScreen42(event, index);
         } else if(screen == 39) {
            runCharacterSelectStep(event, index);
         } else if(screen == 40) {
            loadCharacterSelect(event);
         } else if(screen == 1) {
            App.handleMainMenu(event, index);
         } else if(screen == 4) {
            Engine.updateScreen4(event, index);
         } else if(screen == 5) {
            Engine.updateScreen5(event, index);
         } else if(screen == 6) {
            runDayStep(event, index);
         } else if(screen == 9) {
            runMapStep(event, index);
         } else if(screen == 10) {
            runLocationLoadStep(event, index);
         } else if(screen == 25) {
            runActionStep(event, index);
         } else if(screen == 26) {
            MidletGame.handleTalkMenu(event, index);
         } else if(screen == 27) {
            App.handlePauseMenu(event, index);
         } else if(screen == 11) {
            runPortraitLoadStep(event, index);
         } else if(screen == 12) {
            runArrivalsStep(event, index);
         } else if(screen == 13) {
            Minigames.loadRunGame(event);
         } else if(screen == 14) {
            Minigames.loadCatchGame(event);
         } else if(screen == 15) {
            RhythmGame.loadNotesGame(event);
         } else if(screen == 16) {
            loadShooterGame(event);
         } else if(screen == 17) {
            Minigames.loadMemoryGame(event);
         } else if(screen == 19) {
            Minigames.runGame(event, index);
         } else if(screen == 20) {
            Minigames.catchGame(event, index);
         } else if(screen == 21) {
            RhythmGame.notesGame(event, index);
         } else if(screen == 23) {
            shooterGame(event, index);
         } else if(screen == 22) {
            Minigames.memoryGame(event, index);
         } else if(screen == 37) {
            loadTravelMap(event);
         } else if(screen == 8) {
            runTravelStep(event, index);
         } else if(screen == 41) {
            runLoadStep(event);
         } else if(screen == 31) {
            App.handleSchedule(event, index);
         } else if(screen == 32) {
            App.handleObjectives(event, index);
         } else if(screen == 49) {
            MidletGame.handleResultPanel(event, index);
         } else if(screen == 34) {
            App.handleMessageViewer(event, index);
         } else if(screen == 50) {
            runBoxStep(event, index);
         } else if(screen == 51) {
            MidletGame.handleDialogue(event, index);
         } else if(screen == 52) {
            MidletGame.handleDialogueSetup(event, index);
         } else if(screen == 56) {
            runOptionStep(event, index);
         } else if(screen == 58) {
            runConfirmStep(event, index);
         } else if(screen == 59) {
            Engine.updateScreen59(event, index);
         } else if(screen == 60) {
            Engine.updateScreen60(event, index);
         } else if(screen == 61) {
            Engine.updateScreen61(event, index);
         } else if(screen == 62) {
            RhythmGame.shopScreen(event, index);
         } else if(screen == 63) {
            RhythmGame.shopLoadingScreen(event, index);
         } else if(screen == 64) {
            runMenuStep2(event, index);
         } else if(screen == 76) {
            App.beforeAction(event);
         } else if(screen == 65) {
            loadMainMenu(event, index);
         } else if(screen == 68) {
            Engine.updateScreen68(instance, event, index);
         } else if(screen == 69) {
            App.handlePortraitLoader(event, index);
         } else if(screen == 66) {
            App.handlePromotions(event);
         } else if(screen == 70) {
            runPanelStep(event, index);
         } else if(screen == 71) {
            runCreditsStep(event, index);
         } else if(screen == 73) {
            runContinueStep(event, index);
         } else if(screen == 74) {
            runPressKeyStep(event, index);
         } else if(screen == 75) {
            Engine.updateScreen75(event, index);
         }
      }
   }

   /**
    * Event 2 is sent to the new top; screenChanged then makes the current frame skip drawing.
    */
   public static void pushScreen(int screen) {
      // Callers must keep the depth below 8, since level 0 is unused and the array has eight
      // slots.
      screenStack[++stackTop] = screen;
      dispatchScreenEvent(stackTop, 2);
      screenChanged = true;
   }

   /**
    * The old top gets leave (3) while still counted in stackTop, then the screen that becomes the
    * top gets resume (4). Popping the last screen sends resume to level 0, which
    * dispatchScreenEvent ignores.
    */
   public static void popScreen() {
      dispatchScreenEvent(stackTop, 3);
      --stackTop;
      dispatchScreenEvent(stackTop, 4);
      screenChanged = true;
   }

   /**
    * Sends leave to every level from the top down, then starts a fresh stack with the given screen
    * at level 1.
    */
   public static void replaceAll(int screen) {
      for(int level = stackTop; level >= 1; --level) {
         dispatchScreenEvent(level, 3);
      }

      stackTop = 0;
      pushScreen(screen);
   }

   /**
    * Swaps the screen at the current level: the old one gets leave, the new one enter, and the
    * screen below gets no event.
    */
   public static void replaceTop(int screen) {
      dispatchScreenEvent(stackTop, 3);
      screenStack[stackTop] = screen;
      dispatchScreenEvent(stackTop, 2);
      screenChanged = true;
   }

   /**
    * Loader progress display. The static frame (badge, header, arrow, hint text) is drawn only on
    * a full redraw; the bar is drawn on every call. total must be above zero. Example: progress 5
    * of 10 gives a bar 5 * 128 / 10 = 64 pixels wide.
    */
   public static void drawProgress(int progress, int total) {
      if(fullRedraw) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 128, 160);
         drawBadge(0, 0);
         graphics.setClip(50, 0, 78, 24);
         header.setPosition(50, 0);
         header.paint(graphics);
         graphics.setClip(0, 0, 128, 160);
         graphics.setClip(0, 26, 24, 112);
         App.scrollArrow.setPosition(0, 26);
         App.scrollArrow.paint(graphics);
         graphics.setClip(0, 0, 128, 160);
         graphics.setColor(545965);
         graphics.fillRect(26, 26, 102, 112);
         drawLoadingText(App.smallFont, 3, 122, 150, 0, 8);
         if(hintText != null) {
            App.mainFont.drawWrapped(graphics, hintText, 77, 82, 92, 0, 0, 3);
         }

         graphics.setColor(545965);
         graphics.fillRect(0, 139, 128, 6);
      }

      int barWidth = progress * 128 / total;
      graphics.setColor(15818778);
      graphics.fillRect(0, 139, barWidth, 6);
      // Queues the hint for the next loader while this one runs, so showHint has one ready.
      if(nextHint == null) {
         pickNextHint();
      }

      // Cleared here so the static frame is painted only once per full redraw request.
      fullRedraw = false;
   }

   public static boolean inputLocked;
   public static boolean exitRequested;
   /**
    * hintText is the hint shown by loaders; nextHint is the one queued for the next loader.
    * showHint moves nextHint into hintText unless hintLocked is set.
    */
   public static String hintText;
   public static String nextHint;
   /**
    * While set, showHint keeps the current hintText and does not consume nextHint; the character
    * select sets it and the location loader clears it when it leaves.
    */
   public static boolean hintLocked = false;
   public static Sprite header;
   /**
    * Switches on each pickNextHint call between the two string pools.
    */
   public static boolean firstHintPool = false;
   public static Sprite leftSprite;
   public static Sprite[] characterSprites;
   /**
    * 0 while choosing a character, 1 while the chosen character plays its animation before loading
    * starts.
    */
   public static int characterSelectStep;
   /**
    * Per-action tables indexed by action code 0 to 22: repeat counts in this game, duration in
    * minutes, money change, four stat gains and an optional fixed x, y spot. loadActionTable fills
    * the last four and zeroes the repeats.
    */
   public static byte[] actionRepeats;
   public static short[] actionMinutes;
   public static short[] actionMoney;
   public static byte[][] actionStatGains;
   public static short[][] actionPositions;
   public static Image backgroundImage;
   public static Graphics backBuffer;
   public static Sprite cursorSprite;
   /**
    * While true, runDayStep does not advance the game clock.
    */
   public static boolean clockStopped;
   public static Sprite alertSprite;
   public static boolean statusBarShown;
   public static boolean initialized;
   /**
    * Set while a menu or an action covers the map; drawStatusBar then draws no softkeys or alert
    * icon for screen 9.
    */
   public static boolean firing;
   public static boolean confirmed;
   public static int scrollX = 0;
   public static int scrollY = 0;
   public static int viewWidth = 128;
   public static int viewHeight = 160;
   /**
    * Milliseconds left until the next game minute; runDayStep lowers it by 83 per frame and
    * refills it by 1500.
    */
   public static int minuteTimer;
   public static boolean alertActive;
   public static boolean minigameWon;
   public static boolean scriptEnded;
   public static boolean minigameEnded;
   public static boolean winCuePending;
   public static boolean lossCuePending;
   public static boolean disabled;
   /**
    * Set when the game should be written at the next chance; saveGame clears it.
    */
   public static boolean savePending;
   /**
    * Index into targetScores: 0 and 1 have a target, 2 has none.
    */
   public static int minigameDifficulty;
   public static int winScript;
   public static int loseScript;
   public static byte[] minigamesPlayed = new byte[5];
   public static int eventWinScript;
   public static int eventLoseScript;
   public static int targetLocation;
   /**
    * Polls of Engine.isReady while a location loads, used as the loader's progress.
    */
   public static int waitTicks;
   /**
    * Step counter shared by several loaders; each resets it on enter and raises it once per
    * update.
    */
   public static int introStep;
   public static int doorX;
   public static int doorY;
   public static int tickA;
   public static int rowCount;
   public static int cursorY;
   public static int cursorIndex;
   public static int lastAction;
   public static boolean showResult;
   public static boolean canAct;
   public static boolean actionBlocked;
   public static boolean actionChecked;
   public static boolean messagePending;
   /**
    * Action code of the current script, the index into the action tables.
    */
   public static byte actionCode;
   public static short actionCountdown;
   public static int homeX;
   public static int homeY;
   public static Sprite currentSprite;
   /**
    * Set to 90 when screen 25 enters. startAction treats 90 as not yet started and lowers it on
    * every call, so only the first call does the setup.
    */
   public static int energy;
   public static String message2;
   public static boolean actionBusy;
   public static byte[] actionActorAnims;
   public static byte[] actionObjectAnims;
   public static byte[] actionObjectEndAnims;
   public static int stage;
   public static boolean failFlag;
   public static byte[] rewardBytes;
   public static byte[] rewardExtra;
   public static short rewardValue;
   /**
    * Starting stamina per level (row currentLevel - 1) for units 1 to 7.
    */
   public static byte[][] startStamina;
   public static byte[] portraitSpriteIds;
   public static boolean hitFlag;
   public static byte[] currentScript;
   public static boolean eventFlag;
   public static int bestScore;
   public static int portraitLoadStep;
   public static int speaker;
   public static boolean travelRequested;
   public static int arrivalStep;
   /**
    * Units queued by addArrival for the arrival screen 12, in order of arrival.
    */
   public static int arrivingCount = 0;
   public static byte[] arrivingUnits = new byte[8];
   public static boolean arrivalsHidden;
   public static int pendingMinigame;
   public static boolean locationLoaded;
   public static boolean levelDone2;
   public static boolean minigamePending;
   public static boolean skipIntro;
   /**
    * Per-location script id run once when the player arrives there; runMapStep clears the entry
    * after reading it, and 0 means none.
    */
   public static int[] arrivalScripts = new int[7];
   public static boolean waitingForInput;
   public static boolean nightNoticeShown = false;
   public static boolean arrivalScriptChecked;
   public static boolean resultPanelPending;
   public static boolean showWarning;
   public static boolean arrivalsPending;
   public static int blinkPhase;
   public static boolean healthLow;
   /**
    * Game minute at which a raised alert takes effect on screen 9; -1 means no alarm is set.
    */
   public static int alarmTime;
   public static boolean itemInfoShown;
   public static int itemInfoId;
   /**
    * Game time at which sleeping started, set by startAction for sleep actions 14 and 15.
    */
   public static int clockMinutes;
   public static boolean introShown;
   public static boolean lateNoticeShown;
   public static boolean cutscene;
   public static int timer;
   public static int timerTarget;
   /**
    * Target score per difficulty; the 0 for difficulty 2 counts as reached in endShooterGame.
    */
   public static int[] targetScores = new int[]{7200, 10000, 0};
   /**
    * Points per burst asteroid, indexed by its level: the largest asteroids have level 2 and give
    * 200, the smallest have level 0 and give 400.
    */
   public static int[] scoreBonus = new int[]{400, 300, 200};
   public static Sprite shooterBackground;
   public static int shooterMode;
   public static int score;
   public static int highScore;
   public static int blinkTimer;
   public static boolean showTarget;
   public static boolean newHighScore;
   public static boolean shooterLoaded;
   public static boolean hudDirty;
   public static boolean targetReached;
   /**
    * Twenty asteroid slots. A size of 0 marks a free slot; a frame above 0 means the asteroid has
    * burst and shows shrapnel until moveAsteroids frees it. Positions, sizes and velocities are
    * 12-bit fixed point.
    */
   public static int[] asteroidX;
   public static int[] asteroidY;
   public static int[] asteroidSize;
   public static int[] asteroidAngle;
   public static int[] asteroidVX;
   public static int[] asteroidVY;
   public static int[] asteroidFrame;
   public static int asteroidCount;
   public static int waveSize;
   public static byte[] asteroidLevel;
   public static int[][] asteroidShape;
   public static int[] asteroidShapeCount;
   /**
    * Fifteen bullet slots in the same fixed point; bulletA is the heading in degrees, fixed when
    * the bullet is fired.
    */
   public static int[] bulletX;
   public static int[] bulletY;
   public static int[] bulletA;
   public static boolean[] bulletEnabled;
   /**
    * Frames until the next shot may leave; updateBullets lowers it every frame.
    */
   public static int bulletReload;
   public static boolean fireHeld;
   /**
    * Fixed point with 12 fraction bits: the ship starts at 64 << 12, 80 << 12.
    */
   public static int shipX = 262144;
   public static int shipY = 327680;
   /**
    * Heading in degrees, 0 to 359, stepped by 10 per turning frame.
    */
   public static int shipA = 0;
   public static int shipVX = 0;
   public static int shipVY = 0;
   /**
    * 0 while the ship is intact; from 1 it counts explosion frames, and the game ends when it
    * reaches 20.
    */
   public static int shipFrame = 0;
   public static boolean shipLeft = false;
   public static boolean shipRight = false;
   public static boolean shipForward = false;
   /**
    * Open location ids in display order, rebuilt whenever screen 8 enters; cursor rows index into
    * it.
    */
   public static byte[] travelLocations;
   /**
    * One sprite per location id 0 to 6 on the travel map, created by loadTravelMap and released
    * when screen 8 leaves.
    */
   public static Sprite[] locationSprites;
   public static boolean selectorVisible;
   public static Sprite selectorItem;
   public static short[] iconXs = new short[]{59, 48, 62, 5, 106, 47, 103};
   public static short[] iconYs = new short[]{64, 33, 80, 45, 99, 56, 54};
   public static byte[] slotOrder = new byte[]{3, 1, 5, 0, 2, 6, 4};
   public static int selectedIcon;
   public static int selectorX;
   public static int selectorY;
   public static int selectorTargetX;
   public static int selectorTargetY;
   public static int selectorTicks;
   public static String messageText;
   public static int messageTicks;
   public static String optionText;
   public static boolean optionChosen = false;
   public static boolean optionConfirmed = false;
   public static boolean optionCancelled = false;
   public static boolean optionLocked = false;
   public static Sprite confirmItem;
   public static String creditsText;
   public static int helpScroll;
   public static int creditsLineCount;
   public static int helpPage;
   public static int helpPageCount;
   public static int helpTicks;
   public static Sprite softkeySprite;
   public static int itemX;
   public static int itemY;
   public static int itemFrame;
   public static int itemTicks;
   /**
    * Fallback colours used by drawRoom when the matching entry of images is null.
    */
   public static int[] palette = new int[]{12697256, 14740188, 13938572, 13749922, 13749922};
   /**
    * Floor tile (0) and the two wall strips (1 and 2) for drawRoom.
    */
   public static Image[] images = new Image[3];
   public static int imageX;
   public static int imageY;
   public static int imageWidth;
   public static int imageHeight;
   /**
    * Number of day-event slots read by loadEvents; slotData holds 23 bytes and eventTable six ints
    * per slot. Byte 0 is the member unit, byte 1 the location, byte 2 the time kind, bytes 3 to 13
    * stamina gains and bytes 15 to 21 stat gains; eventTable columns 1 to 3 are script ids and
    * column 5 the lead time in minutes.
    */
   public static short slotCount = 0;
   public static byte[][] slotData;
   public static int[][] eventTable;
   public static int eventIndex;
   /**
    * 0 when no day event is scheduled, 1 while one is.
    */
   public static byte eventState;
   /**
    * Slot of an event the player has reached, or -1.
    */
   public static byte chosenSlot;
   public static byte currentSlot;
   /**
    * Progress of the scheduled day event from 0 to 7; updateEvents, runMapStep and finishEvent
    * move it forward.
    */
   public static byte eventStage;
   public static int eventX;
   public static int eventY;
   public static int eventTicks;
   public static Sprite overlaySprite;
   public static boolean overlayVisible = false;
   public static boolean overlayDone = false;
   public static boolean overlayClosing = false;
   public static int overlayTicks;
   /**
    * Selected row for each stack level, so a screen keeps its cursor while others are pushed above
    * it.
    */
   public static int[] cursorRows = new int[8];
   public static int[] savedStates = new int[8];
   public static int[] savedValues = new int[8];
   public static int[] savedIndexes = new int[8];
   public static int[] savedCounts = new int[8];
   public static int saveDepth = 0;
   public static int[] savedFlags = new int[8];
   public static int[] targetIds = new int[8];
   public static int targetCount = 0;
   public static boolean firstRun = true;
   public static String menuTitle;
   public static String[] menuOptions;
   public static String[] labelsAlt;
   public static boolean statusVisible;
   public static boolean helpVisible;
   public static boolean labelsVisible;
   public static boolean labelsDirty;
   public static int creditsLineIndex;
   public static int labelIndex;
   public static short gold;
   public static short[] stats = new short[4];
   /**
    * Gold value last drawn in the status bar, used to detect changes.
    */
   public static short lastGold;
   /**
    * Per-location flag, 1 when the location can be travelled to.
    */
   public static byte[] openLocations = new byte[7];
   public static byte[] achievements = new byte[5];
   /**
    * Per-unit stamina, kept between -99 and staminaLimit by setStamina.
    */
   public static byte[] stamina = new byte[8];
   public static int[] unitX = new int[8];
   /**
    * The last negative stamina change of each unit, recorded by setStamina and read by getModifier
    * kind 5.
    */
   public static byte[] fatigue = new byte[8];
   public static int unitCount;
   public static int activeUnit;
   public static boolean unitsMoving = false;
   /**
    * Unit steps read by updateUnit: entry 0 is +1 x, entry 4 is -1 x, entry 7 is +1 y and entry 3
    * is -1 y.
    */
   public static int[] directionOffsets = new int[]{1, 0, 0, -1, -1, 0, 0, 1};
   /**
    * Two entries (x, y) per animation id 0 to 11: ids 0 to 3 stand still, 4 to 7 move right, up,
    * left and down, 8 to 11 move diagonally. steerUnit shifts them left by 12 and then right by
    * 16, so 80 becomes 5 pixels per frame.
    */
   public static byte[] directionVelocities = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 80, 0, 0, -80, -80, 0, 0, 80, 80, 80, 80, -80, -80, -80, -80, 80};
   public static Sprite[] actorSprites = new Sprite[8];
   /**
    * Path index per unit into Engine.paths; -1 means the unit has none.
    */
   public static int[] unitPaths = new int[8];
   /**
    * Bit set per unit. Bits used here: 2 present on the map, 4 face the player, 8 walking away, 16
    * from unit data, 32 hold still, 64 heading for the door, 512 walk to the current waypoint,
    * 1024 pass through other units, 2048 queued as an arrival.
    */
   public static int[] unitFlags = new int[8];
   public static int[] unitY = new int[8];
   public static int[] unitSpeedScale = new int[8];
   /**
    * Milliseconds a unit waits before moving on; updateUnit lowers it by 83 per frame.
    */
   public static int[] unitDelay = new int[8];
   /**
    * Distance from a unit to its target before steering; steerUnit then reuses the fields to hold
    * the position before the move.
    */
   public static int[] unitDeltaX = new int[8];
   public static int[] unitDeltaY = new int[8];
   public static int[] unitMapId = new int[8];
   /**
    * Position and heading kept by saveUnitPosition for restoreUnitPosition; unitSaved marks a kept
    * value.
    */
   public static int[] unitSavedX = new int[8];
   public static int[] unitSavedY = new int[8];
   public static int[] unitSavedHeading = new int[8];
   public static byte[] unitEventSlots = new byte[8];
   /**
    * Four location bytes per unit, one per six-hour quarter of the day.
    */
   public static byte[][] unitSchedules = new byte[8][];
   public static boolean[] unitFrozen = new boolean[8];
   public static int[] unitSavedAnimation = new int[8];
   public static int[] unitLocation = new int[8];
   /**
    * unitWaypoint is the waypoint a unit is heading to and unitReachedWaypoint the last one it
    * arrived at; they differ while it walks.
    */
   public static int[] unitWaypoint = new int[8];
   public static int[] unitReachedWaypoint = new int[8];
   /**
    * Unit velocity, set from directionVelocities when the direction changes; the bits above 16
    * give pixels per frame.
    */
   public static int[] unitVelX = new int[8];
   public static int[] unitVelY = new int[8];
   public static int[] unitGroupA = new int[8];
   public static int[] targetXs = new int[8];
   public static int[] targetYs = new int[8];
   /**
    * Per unit, a day-event script to run when talked to, and its slot; -1 means none.
    */
   public static int[] unitEventScripts = new int[8];
   public static int[] slotActive = new int[8];
   public static boolean[] unitSaved = new boolean[8];
   public static int selectedUnit;
   public static boolean unitsReady;
   public static int unitTicks;
   public static int unitStep;
   public static int[] slotWeights = new int[8];
  private final static int GAME_TIME_LIMIT = 7200;
  private final static int NIGHT_FAIL_TIME = 10000;
  /**
   * 480 minutes into a day is 8:00, the wake-up time startAction uses for sleep.
   */
  private final static int MORNING_EVENT_TIME = 480;

  public static volatile boolean running2 = false;
  public static boolean pendingAutoRoll;
  public static boolean overlayShown;
  public static boolean forceTimeUpdate;

  public static int viewportX = 0;
  public static int viewportY = 0;
  public static int viewportWidth = 128;
  public static int viewportHeight = 160;
  public static int currentStateCache;
  public static boolean skipAction;
  public static boolean affordChecked;

  public static int prevUnitX;
  public static int prevUnitY;

  /**
   * Game minute at which the running timed action is done; set by startAction and by the leave
   * event of screen 25.
   */
  public static int actionEndTime;

  public static boolean actionStarted;

  /**
   * Game minute to wake at, set when a sleep action starts: 8:00 the next day if started after 8
   * o'clock, else 8:00 the same day.
   */
  public static int wakeTime;

  public static boolean sleepRefused;

  /**
   * Result panel values of the last completed action; the change arrays are built by
   * completeAction and cleared when screen 25 leaves.
   */
  public static byte[] resultStatChanges;
  public static byte[] resultStaminaChanges;
  public static short resultMoney;

  /**
   * Set when the chosen action clashes with the night or a day event; screen 25 then shows
   * dialogue pendingEventId before going on.
   */
  public static boolean busyWithEvent;

  public static int pendingEventId;
  public static int eventParam;
  public static boolean actionDeferred;
  public static boolean freeActions;

  public static int sleepStartTime;

  public static int[] extraTimes;

  public static int boxX;
  public static int boxY;
  public static int boxWidth;
  public static int boxHeight;

  /**
   * Minutes on the game's timeline; change it through setGameTime so currentDay and currentHour
   * stay in step.
   */
  public static int gameTime;

  public static int currentHour;

  /**
   * Game minute of the scheduled day event.
   */
  public static int nextEventTime;

  public static boolean updateMoveCursor = false;
  public static boolean directionInput = false;

  public static int[] unitLastTime = new int[8];

  public static boolean chargeDone = false;
  /**
   * Per-unit state for dispatchState: 0 player, 1 present, 2 away, 3 in an action.
   */
  public static int[] unitState = new int[8];

  /**
   * Set by pauseGame; hides the selection cursor on screen 9 and stops the player from starting
   * actions.
   */
  public static boolean autoMode;

  public static void showHint() {
    // Screen 40 always shows its own hint. Otherwise the pending message is shown and
    // consumed, unless the hint is locked.
    if (screenStack[stackTop] == 40) {
      hintText = RhythmGame.getString(0, 102);
    } else if (!hintLocked) {

      hintText = nextHint;
    }
    if (!hintLocked) {
      nextHint = null;
    }
    App.redrawNeeded = true;
  }

  public static void clearHint() {
    hintText = null;
  }

  public static void pickNextHint() {
    // The two phases alternate between pools of string ids: 0..14 and 15..66 in group 6, assuming
    // nextRandom includes both ends.
    if (firstHintPool) {
      nextHint = RhythmGame.getString(6, nextRandom(0, 14));
    } else {
      nextHint = RhythmGame.getString(6, 15 + nextRandom(0, 51));
    }
    firstHintPool = !firstHintPool;
  }

  /*
   * ******************************Character Select (39, 40)*******************************
   */

  private static void runCharacterSelectStep(int event, int index) {

    if (event == 0) {
      if (index != stackTop) return;
      characterSprites[cursorRows[index]].update();
      switch (characterSelectStep) {
        case 0:
          // A result of -1 means cancel; zero or above is the chosen character index. Other negative
          // values mean nothing was chosen yet.
          final int choice = moveCursor(App.characterIds.length, index, 524304, 1048640, -1);
          if (choice == -1) {
            App.returnToRoot();
            break;
          }
          if (choice >= 0) {
            // Minigames.currentLevel becomes the chosen character id, which later selects the
            // start stats, home location and stamina rows.
            Minigames.currentLevel = App.characterIds[choice];
            characterSelectStep = 1;

            characterSprites[cursorRows[index]].setAnimation(27);
            characterSprites[cursorRows[index]].setFlag(0x1, true);
          }
          break;
        case 1:
          if (!characterSprites[cursorRows[index]].isFinished()) {
            break;
          }
          // saveSlot -1 tells the loader on screen 41 to start a new game rather than load one.
          minigamePending = false;
          Engine.saveSlot = -1;
          // Locking the hint makes screen 41's showHint keep this text instead of a random one.
          hintLocked = true;
          final String enterText = RhythmGame.getString(0, 103);
          final String keyName = Minigames.currentLevel == 1 ? RhythmGame.getString(0, 105) : RhythmGame.getString(0, 104);
          final String clickText = RhythmGame.getString(0, 106);

          hintText = nextHint = new StringBuffer().append(enterText).append(keyName).append(clickText).toString();
          replaceTop(41);
          break;
        default:
          break;
      }
      return;
    }
    if (event == 1) {
      // The whole panel is redrawn only when asked or when the cursor moved; the animated
      // character box at the lower right is repainted every frame.
      final byte id = App.characterIds[cursorRows[index]];

      if (App.redrawNeeded || cursorMovedUp || cursorMovedDown) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 160);
        drawBadge(0, 0);

        App.titleFont.drawWrapped(graphics, RhythmGame.getString(0, 55), 126, 21, 70, 0, 0, 40);
        graphics.setColor(545965);
        graphics.fillRect(0, 38, 76, 112);
        int iconY = 53;
        for (int i = 0; i < 4; ++i) {
          App.statIcons.setAnimation(i);
          App.statIcons.setPosition(11, iconY);
          App.statIcons.paint(graphics);
          iconY += 27;
        }
        int labelY = 46;
        for (int j = 0; j < 4; ++j) {
          App.mainFont.drawString(graphics, MidletGame.statNames[j], 22, labelY, 0, 0);
          // Each character id has two entries in statPairs, at 2*id and 2*id+1. Labels that match
          // either entry get a marker.
          if (MidletGame.statPairs[(id << 1) + 0] == j || MidletGame.statPairs[(id << 1) + 1] == j) {
            final int textWidth = App.mainFont.stringWidth(MidletGame.statNames[j]);
            App.cursorSprite.setAnimation(4);
            App.cursorSprite.setFlag(0x1, false);
            App.cursorSprite.setPosition(22 + textWidth + 4, labelY + 1);
            App.cursorSprite.paint(graphics);
          }
          labelY += 27;
        }
        int valueY = 55;
        for (int k = 0; k < 4; ++k) {
          // The startStats table is indexed from character id 1, hence the id - 1.
          App.mainFont.drawString(graphics, new StringBuffer().append("").append(MidletGame.startStats[id - 1][k]).toString(), 25, valueY, 0, 0);
          valueY += 27;
        }
        graphics.setColor(2065407);
        graphics.fillRect(0, 26, 128, 10);
        App.mainFont.drawString(graphics, MidletGame.unitNames[id], 64, 31, 0, 3);

        App.cursorSprite.setAnimation(5);
        App.cursorSprite.setFlag(0x1, false);
        App.cursorSprite.setPosition(14, 29);
        App.cursorSprite.paint(graphics);
        App.cursorSprite.setFlag(0x1, true);
        App.cursorSprite.setPosition(114, 29);
        App.cursorSprite.paint(graphics);

        graphics.setClip(77, 38, 50, 58);
        leftSprite.setPosition(77, 38);
        leftSprite.paint(graphics);
        final Sprite portrait = MidletGame.portraits[id];

        portrait.setPosition(77, 96);
        portrait.paint(graphics);
        graphics.setClip(0, 0, 128, 160);

        drawSoftkeys(0, 2, 0);
        App.cursorSprite.setAnimation(4);
        App.cursorSprite.setFlag(0x1, false);
        App.cursorSprite.setPosition(33, 150);
        App.cursorSprite.paint(graphics);
        App.mainFont.drawString(graphics, RhythmGame.getString(0, 54), 43, 151, 0, 0);
        App.redrawNeeded = false;
      }
      // Once a character is chosen, the softkey row is covered by a plain footer bar.
      if (characterSelectStep == 1) {
        drawSoftkeys(-1, -1, 0);
      }
      graphics.setClip(77, 98, 50, 51);
      graphics.setColor(2065407);
      graphics.fillRect(77, 98, 50, 51);

      characterSprites[cursorRows[index]].setPosition(103, 141);
      characterSprites[cursorRows[index]].paint(graphics);
      graphics.setClip(0, 0, 128, 160);
      return;
    }
    // Enter puts the cursor on the first character and all sprites back to animation 3.
    if (event == 2) {
      App.redrawNeeded = true;
      cursorRows[index] = 0;
      characterSelectStep = 0;
      for (int l = 0; l < characterSprites.length; ++l) {
        characterSprites[l].setAnimation(3);
      }
    } else if (event == 3) {
      if (leftSprite != null) {
        leftSprite.release();
        leftSprite = null;
      }
      for (int i = 0; i < characterSprites.length; ++i) {
        if (characterSprites[i] != null) {
          characterSprites[i].release();
          characterSprites[i] = null;
        }
      }
      App.characterIds = null;
    }
  }

  /**
   * Screen 40, loading for the character select, one step per update so the progress bar is drawn
   * between steps: steps 1 to 4 build the character sprites, 5 to 8 load portraits while resource
   * 8 stays open, 9 builds leftSprite and 10 swaps in screen 39. Step 0 loads nothing.
   */
  private static void loadCharacterSelect(int event) {
    if (event == 0) {
      if (introStep >= 1 && introStep <= 4) {
        final int slot = introStep - 1;
        characterSprites[slot] = Engine.createSprite(App.characterIds[slot], true, true);
      } else if (introStep >= 5 && introStep <= 8) {
        if (introStep == 5) {
          MidletGame.loadResource(8, true);
        }
        final int slot = introStep - 5;

        MidletGame.loadPortrait(App.characterIds[slot], false);
        if (introStep == 8) {
          MidletGame.closeResource();
        }
      } else if (introStep == 9) {
        MidletGame.loadResource(10, false);

        leftSprite = new Sprite(9, false);

        MidletGame.closeResource();
      } else if (introStep == 10) {
        replaceTop(39);
      }
      ++introStep;
      return;
    }
    if (event == 1) {
      drawProgress(introStep, 10);
      return;
    }
    if (event == 2) {
      introStep = 0;
      // Characters in the order they appear on screen 39.
      App.characterIds = new byte[] {
              1, 4, 2, 3
      };

      characterSprites = new Sprite[App.characterIds.length];

      Engine.clear();

      showHint();
      return;
    }
    if (event == 3) {
      clearHint();

      clearScreen();

      return;
    }
    if (event == 4) {
      App.redrawNeeded = true;
      drawProgress(introStep, 10);
    }

  }

  public static void resetActionRepeats() {
    actionRepeats = new byte[23];
  }

  /**
   * Record layout: one header byte, then 23 records of 10 bytes each: u16 minutes, u16 money, four
   * stat gain bytes, u16 x and u16 y. The casts to short and byte turn values of 32768 and up, or
   * 128 and up, negative, which is how costs and losses are read.
   */
  public static void loadActionTable() {

    actionRepeats = new byte[23];
    byte[] data = MidletGame.readEntry(0);
    int offset = 0;
    // the first byte is a header
    offset++;

    actionMinutes = new short[23];
    actionMoney = new short[23];
    actionStatGains = new byte[23][4];
    actionPositions = new short[23][2];
    for (int i = 0; i < 23; i++) {
      actionMinutes[i] = (short) MidletGame.readU16(data, offset);
      offset += 2;
      actionMoney[i] = (short) MidletGame.readU16(data, offset);
      offset += 2;
      for (int k = 0; k < 4; k++) {
        actionStatGains[i][k] = (byte) MidletGame.readU8(data, offset++);
      }
      actionPositions[i][0] = (short) MidletGame.readU16(data, offset);
      offset += 2;
      actionPositions[i][1] = (short) MidletGame.readU16(data, offset);
      offset += 2;
    }
    // The raw entry is dropped once parsed.
    MidletGame.entryData[0] = null;
  }

  // The day's base screen: it runs the clock and keeps the map (or the shop) above it.
  private static void runDayStep(int event, int index) {
    if (event == 0) {
      if (backPressed) {
        // Back pushes screen 27 unless that screen is already the current one. The back press is
        // consumed either way.
        if (screenStack[stackTop] != 27) {
          pushScreen(27);
        }
        backPressed = false;
        return;
      }
      // the clock advances one step each time the countdown runs out
      if (!clockStopped) {
        // Example: minuteTimer 40 becomes -43, is refilled to 1457 and the clock moves one minute;
        // a forced update with 700 left sets it to 700 % 1500 + 1500 = 2200.
        minuteTimer -= 83;
        if (minuteTimer < 0 || forceTimeUpdate) {
          if (minuteTimer < 0) {
            minuteTimer += 1500;
          } else {
            minuteTimer %= 1500;
            minuteTimer += 1500;
          }
          setGameTime((gameTime + 1));
        }
        forceTimeUpdate = false;
      }
      // When nothing is above this screen, it pushes the map (9) at once, or screen 62 at location
      // 6.
      if (index == stackTop) {
        if (Engine.location == 6) {
          pushScreen(62);
        } else {
          pushScreen(9);
        }

        return;
      }
    } else if (event == 1) {
      // Background layer for the screens stacked above, which draw over it after forwarding paint.
      if (backgroundImage != null) {
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
      return;
    } else if (event == 2) {
      targetLocation = Engine.location;
      MidletGame.loadResource(10, false);

      cursorSprite = new Sprite(0, true);
      alertSprite = new Sprite(2, true);

      MidletGame.closeResource();

      alertSprite.setPosition(108, 160);
      alertSprite.setAnimation(0);

      cursorSprite.setAnimation(0);

      viewportX = 0;
      viewportY = 0;
      viewportWidth = 128;
      viewportHeight = 160;

      chosenSlot = -1;

    } else if (event == 3) {
      Engine.clear();
      releaseUnit(0);
      MidletGame.releasePortraits(true);
    }
  }

  /**
   * Stops the clock and the engine and sets firing and autoMode; resumeGame undoes all four.
   * Overlay screens call these on enter and leave.
   */
  public static void pauseGame() {
    clockStopped = true;
    Engine.setFrozen(true);
    firing = true;
    autoMode = true;
  }

  public static void resumeGame() {
    clockStopped = false;
    Engine.setFrozen(false);
    firing = false;
    autoMode = false;
  }

  /**
   * Screen 10: loads the current location in two stages and pops itself when the engine is ready;
   * its leave event marks the location as loaded and turns the player sprite.
   */
  private static void runLocationLoadStep(int event, int index) {

    if (event == 0) {
      if (index != stackTop) return;
      switch (introStep) {
        case 0:
          Engine.loadLocation();
          introStep++;
          break;
        case 1:
          if (Engine.isReady()) {
            if (minigameEnded) finishTransition();
            introStep++;
          }
          waitTicks++;
          break;
        default:
          break;
      }

      if (introStep == 2) {
        popScreen();
      }

    } else if (event == 1) {
      // cursorY is set to 35 on enter, so the bar runs over 41 and starts at 6 of 41. Example:
      // after 10 polls it shows 16/41 of the width.
      drawProgress(waitTicks + 6, cursorY + 6);
      return;
    } else if (event == 2) {
      Engine.clear();
      introStep = 0;
      waitTicks = 0;
      cursorIndex = 0;
      cursorY = 35;
      lastAction = 0;
      showHint();

    } else {
      if (event == 3) {
        locationLoaded = true;
        // The player gets animation 0 on the left half of the screen and 2 on the right.
        if (unitX[0] < 64) {
          actorSprites[0].setAnimation(0);
        } else {
          actorSprites[0].setAnimation(2);
        }
        actorSprites[0].setPosition(unitX[0], unitY[0]);

        clearHint();
        hintLocked = false;
        pickNextHint();
        clearScreen();
      }
    }
  }

  /**
   * Reads the selected slot's script: byte 0 is the action code, byte 1 says whether byte 2 is an
   * object (1), and for action 0 byte 2 is the unit talked to. Then checks whether the action's
   * duration clashes with the day event or the night; the later clash overwrites pendingEventId.
   */
  private static void applyScript(int slot) {
    currentScript = Engine.slotItems[slot];
    actionCode = currentScript[0];
    if (currentScript[1] == 1) {
      currentSprite = Engine.objectSprites[currentScript[2]];
    }
    boolean hasEvent = false;
    if (actionCode == 0) {
      MidletGame.actor = currentScript[2];
      int unit = MidletGame.actor;
      hasEvent = unitEventScripts[unit] >= 0;
    }
    // Talking to a unit that has an event script skips both time checks.
    if (!hasEvent && actionMinutes[actionCode] > 0) {
      int endTime = gameTime + actionMinutes[actionCode];
      // The day event is at stage 2 to 4 and the action would end at or after its time: dialogue
      // 201 is queued.
      if (eventState == 1 && eventStage >= 2 && eventStage < 5 && endTime >= nextEventTime) {
        busyWithEvent = true;
        pendingEventId = 201;
      }
      // an action that starts by day but would end at night is refused
      int hour = currentHour;
      // Example: starting at 21:30 (minute 1290) with a 120-minute action ends at minute 1410,
      // hour 23, so dialogue 210 is queued. Only starts from 9:00 to 22:59 are checked.
      int endHour = endTime % 1440 / 60;
      if (hour < 23 && hour > 8 && (endHour >= 23 || endHour < 8)) {
        busyWithEvent = true;
        pendingEventId = 210;
      }
    }
  }

  /**
   * Screen 25 runs one action of the player over the map; the map below keeps updating but the
   * engine is frozen. The first frame reads the script, a clash shows a dialogue and may cancel,
   * then the action code picks a mini-game, a timed animation, sleep, travel or talk; when done,
   * the result panel is shown and the screen pops.
   */
  private static void runActionStep(int event, int index) {
    if (event == 0) {
      dispatchScreenEvent(index - 1, 0);
      Engine.setFrozen(true);
      if (index != stackTop) return;
      // Key bit 0x4000 leaves the screen at once through screen 27.
      if ((keysPressed & 0x4000) != 0) {
        pushScreen(27);
        return;
      }
      if (currentScript == null) {
        applyScript(Engine.selectedIndex());
      }
      // A clash found by applyScript opens its dialogue and waits for scriptEnded; if the player
      // did not agree (MidletGame.choice false), the action is dropped.
      if (busyWithEvent) {
        if (!scriptEnded) {
          selectOption(pendingEventId);
          return;
        }
        scriptEnded = false;
        busyWithEvent = false;
        if (!MidletGame.choice) {
          popScreen();
          return;
        }
      }
      // While a timed action plays, the clock runs two minutes per frame until actionEndTime.
      // Example: a 60-minute action lasts 30 frames, about 2.5 seconds.
      if (!actionStarted && canAct && !skipAction && gameTime < actionEndTime) {
        setGameTime((gameTime + 2));
      }
      if (!actionStarted) {
        clockStopped = true;
        // Affordability is checked once per entry of this screen.
        if (!affordChecked) {
          // Check that the action is affordable
          canAct = canAfford();
          affordChecked = true;
          if (!canAct) {
            openLocations[2] = 1;
          }
        }
        if (canAct && !skipAction) {
          switch (actionCode) {
            case 0: {
              int unit = MidletGame.actor;
              if (unitEventScripts[unit] >= 0) {
                if (unitEventSlots[unit] >= 0) {
                  chosenSlot = unitEventSlots[unit];
                }
                selectOption(unitEventScripts[unit]);
              } else {
                pushScreen(26);
              }
              actionStarted = true;
              break;
            }
            // Travel: between locations 0 and 5 with the other one open, or at 5 on level 4, the
            // choice screen 56 opens; otherwise the travel map is requested from screen 9.
            case 3:
              if (Engine.location == 0 && openLocations[5] == 1 || Engine.location == 5 && openLocations[0] == 1 || Engine.location == 5 && Minigames.currentLevel == 4) {
                pushScreen(56);
                actionStarted = true;
                break;
              }
              travelRequested = true;
              actionStarted = true;
              break;
            case 9:
            case 11:
            case 12:
            case 13:
            case 17:
              // In these cases startAction returns false on every call after the first. The action
              // is completed only when minigameEnded is set.
              if (!startAction(actionObjectAnims[actionCode], actionActorAnims[actionCode])) {
                if (minigameEnded) {
                  completeAction();

                  // With disabled set, no time passes and the repeat count that completeAction
                  // raised is taken back.
                  if (!disabled) {
                    setGameTime(gameTime + actionMinutes[actionCode]);
                  } else {
                    actionRepeats[actionCode]--;
                  }
                  // Action 12 records the time it was last done with the unit in script byte 2.
                  if (actionCode == 12) {
                    unitLastTime[currentScript[2]] = gameTime;
                  }
                }
                break;
              }
              // First call: reset the mini-game's result scripts and difficulty, then push the
              // mini-game for this action: 21 for 13 and 17, 22 for 9, 23 for 11 and 12.
              winScript = -1;
              loseScript = -1;
              minigameDifficulty = 0;
              chargeDone = false;
              disabled = false;

              if (actionCode == 17 || actionCode == 13) {
                pushScreen(21);
              }
              if (actionCode == 9) {
                pushScreen(22);
              }
              if (actionCode != 12 && actionCode != 11) {
                break;
              }
              pushScreen(23);
              break;
            case 14:
            // Sleep: refused from 8:00 to 20:59. Otherwise every present unit in the render queue
            // is sent away, and screen 68 takes over.
            case 15: {
              int hour;
              if ((hour = currentHour) < 21 && hour >= 8) {
                sleepRefused = true;
                actionStarted = true;
                showResult = true;
                break;
              }
              for (int i = 0; i < Engine.renderCount; i++) {
                int unit = Engine.renderQueue[i];
                if (unitState[unit] == 1) {
                  leaveDeadline[unit] = -1;
                  setUnitFlag(unit, 2, false);
                  setUnitState(unit, 2);
                }
              }
              pushScreen(68);
              break;
            }
            // Action 22 closes this screen, which sends it leave, and opens screen 59 over the one
            // below.
            case 22:
              popScreen();
              pushScreen(59);
              break;
            // Timed actions: the first call starts the animation and a sound chosen by action
            // code; later calls wait until the clock reaches actionEndTime.
            default:
              if (!startAction(actionObjectAnims[actionCode], actionActorAnims[actionCode])) {
                if (gameTime >= actionEndTime) {
                  completeAction();
                }
                break;
              }
              if (actionCode == 7) {
                Engine.playSound(18, false);
                break;
              }
              if (actionCode != 4 && actionCode != 5 && actionCode != 6 && actionCode != 8) {
                Engine.playSound(17, false);
                break;
              }
              Engine.playSound(15, false);
              break;
          }
        }
      } else if (messagePending) {
        menuTitle = "";
        messagePending = false;
      } else if (!showResult) {
        popScreen();
      }
      if (showResult) {
        if (sleepRefused) {
          selectOption(208);
          showResult = false;
          return;
        }
        // Not enough gold: a 100 by 50 message box is centred at (14, 55) with the text set by
        // canAfford.
        if (!canAct) {
          boxWidth = 100;
          boxHeight = 50;
          boxX = 64 - (boxWidth >> 1);
          boxY = 80 - (boxHeight >> 1);
          messageText = menuTitle;
          pushScreen(50);
          showResult = false;
          return;
        }
        // Sleep and action 22 show no result here, and neither does a lost mini-game.
        if (actionCode == 14 || actionCode == 15 || actionCode == 22) {
          showResult = false;
          return;
        }
        if ((actionCode == 17 || actionCode == 11 || actionCode == 12 || actionCode == 9 || actionCode == 13 || actionCode == 21) && !minigameWon) {
          showResult = false;
          return;
        }
        // The result panel opens only while MidletGame.panelState is 0; otherwise showResult stays
        // set and the check repeats next frame.
        if (MidletGame.panelState == 0) {
          MidletGame.setResults(resultStatChanges, resultStaminaChanges, resultMoney);
          pushScreen(49);
          showResult = false;
          return;
        }
      }
    } else if (event == 1) {
      // The map is drawn first, then the softkeys when this screen is on top.
      dispatchScreenEvent(index - 1, 1);
      if (index == stackTop) {
        showSoftkeys(3, -1);
        return;
      }
    } else {
      if (event == 2) {
        // Enter: energy 90 marks the action as not started.
        actionStarted = false;
        affordChecked = false;
        skipAction = false;
        messagePending = false;
        energy = 90;
        actionEndTime = 0;
        menuTitle = "";
        firing = true;
        pendingAutoRoll = true;
        sleepRefused = false;
        busyWithEvent = false;
        return;
      }
      if (event == 3) {
        // Leave returns the player to state 0, shows its sprite again, restarts the clock and
        // forces one time update so the status bar catches up.
        unitState[0] = 0;
        clockStopped = false;
        actorSprites[0].setFlag(1 << 16, false);
        Engine.setFrozen(false);
        currentSprite = null;
        firing = false;
        actionEndTime = gameTime;
        forceTimeUpdate = true;
        resultStatChanges = null;
        resultStaminaChanges = null;
        currentScript = null;
      }
    }
  }

  /**
   * Costs are negative money values, so the check fails when gold would go below zero. Example:
   * gold 10 and money -15 give -5, and the action is refused with message string 50. freeActions
   * skips the check.
   */
  private static boolean canAfford() {

    if (freeActions) return true;

    if (gold + actionMoney[actionCode] < 0) {
      menuTitle = RhythmGame.getString(0, 50);
      actionStarted = true;
      showResult = true;
      return false;
    }
    return true;
  }

  /**
   * Returns true only on the first call after screen 25 enters (energy 90), after setting up the
   * object's and the player's animations and the end time; every later call just lowers energy and
   * returns false.
   */
  public static boolean startAction(int objectAnim, int actorAnim) {
    if (energy == 90) {
      if (objectAnim != -1) {
        currentSprite.setAnimation(objectAnim);
        // Bit 19 of the object is saved in hitFlag and forced on; restoreAfterAction puts the
        // saved value back.
        hitFlag = currentSprite.hasFlag(1 << 19);
        currentSprite.setFlag(1 << 19, true);
        Engine.layoutDirty = true;
      }
      homeX = unitX[0];
      homeY = unitY[0];
      // A (0, 0) position in the table keeps the player where it stands; otherwise it moves to the
      // action's spot, takes its frame from the tile two pixels below, and the sprites are sorted
      // again by y.
      if (actionPositions[actionCode][0] == 0 && actionPositions[actionCode][1] == 0) {
        actorSprites[0].setPosition(unitX[0], unitY[0]);
      } else {
        unitX[0] = actionPositions[actionCode][0];
        unitY[0] = actionPositions[actionCode][1];
        actorSprites[0].setPosition(unitX[0], unitY[0]);
        actorSprites[0].frame = Engine.tileIndexAt(unitX[0], 2 + unitY[0]) - 1;
        Sprite.sortByY();
        Engine.rebuildLayout();
      }
      if (actorAnim >= 0) {
        actorSprites[0].setAnimation(actorAnim);
      }
      actionEndTime = gameTime + actionMinutes[actionCode];
      energy--;
      if (actorAnim == 0) {
        actorSprites[0].setFlag(1 << 16, true);
      } else {
        actorSprites[0].setFlag(1 << 16, false);
      }
      // Example: sleeping at 23:00 wakes at 8:00 the next day; sleeping at 2:00 wakes at 8:00 the
      // same day.
      if (actionCode == 14 || actionCode == 15) {
        if (currentHour > 8) {
          wakeTime = timeOnDay(1, MORNING_EVENT_TIME);
        } else {
          wakeTime = timeOnDay(0, MORNING_EVENT_TIME);
        }
        clockMinutes = gameTime;
      }
      return true;
    }
    energy--;
    return false;
  }

  /**
   * Finishes the running action: restores the scene, computes the stat, money and stamina changes
   * for the result panel from the current repeat count, raises that count and marks any mission
   * the action completes.
   */
  public static final void completeAction() {

    actionStarted = true;
    restoreAfterAction();
    showResult = true;
    nightNoticeShown = false;
    Engine.layoutDirty = false;
    menuTitle = " ";

    resultStatChanges = new byte[4];
    for (int i = 0; i < 4; ++i) {
      resultStatChanges[i] = calcStatDelta(i, actionStatGains[actionCode][i], actionRepeats[actionCode], actionCode);
    }
    resultMoney = (short) moneyForAction(actionCode);
    if (actionCode == 12) {
      resultStaminaChanges = new byte[8];

      byte unit = currentScript[2];
      // Action 12 changes the stamina of the unit in script byte 2 by 5 halved per repeat: 5 for
      // repeats 0 or 1, 2 for 2, and 1 for 3 or more.
      resultStaminaChanges[unit] = scaleDelta(5, actionRepeats[actionCode]);
    } else {
      resultStaminaChanges = null;
    }

    // The repeat count is raised after the changes above are computed, so the first completion
    // uses 0.
    actionRepeats[actionCode]++;

    if (Minigames.stepActions != null) {
      for (int mission = 0; mission < Minigames.stepActions[Minigames.currentStep].length; ++mission) {
        // Is this mission still incomplete?
        if (!Minigames.actionsDone[mission] && Minigames.stepActions[Minigames.currentStep][mission][0] == 1) {
          // Does this action complete the mission?
          if (Minigames.stepActions[Minigames.currentStep][mission][1] == actionCode || ((Minigames.stepActions[Minigames.currentStep][mission][1] == 18 || Minigames.stepActions[Minigames.currentStep][mission][1] == 19) && (actionCode == 18 || actionCode == 19))) {
            // Talking (0) and action 9 count only when minigameWon is set; every other action
            // counts when done.
            if ((actionCode == 9 && minigameWon) || (actionCode == 0 && minigameWon) || (actionCode != 9 && actionCode != 0)) {
              Minigames.markActionDone(mission);
            }
          }
        }
      }
    }
  }
  /**
   * Lowest stamina value; gold is capped at GOLD_MAX.
   */
  private static final int STAMINA_MIN = -99;
  private static final int GOLD_MAX = 9999;
  public static int counter;
  public static boolean dirty;
  public static boolean refresh;
  public static boolean repaintAll;
  public static boolean updated;
  public static boolean ready;
  public static boolean visible;
  public static int scrollPos;
  public static int delay;
  public static boolean pendingCue;
  public static int nextEncounter;
  /**
   * Game minute of the last greeting notice; greetings are at least 180 minutes apart.
   */
  public static int lastGreetingTime;
  public static int flashCount;
  public static int[] tempValues;
  /**
   * Day of the week, 0 to 6, kept by setGameTime.
   */
  public static int currentDay;
  /**
   * Status bar repaint flags: statusBarDirty repaints all three panels, the others only their own.
   */
  public static boolean statusBarDirty;
  public static boolean timeChanged;
  public static boolean dayChanged;
  public static boolean goldChanged;
  public static int lastTimeShown;
  public static int lastDayShown;
  /**
   * Game minute each unit last took part in an event or a greeting.
   */
  public static int[] lastDoneTime = new int[8];

  /**
   * Puts the scene back after an action: the object's end animation and saved bit 19 unless screen
   * 27 is on top, and the player at its home position, standing, with no velocity. 65536 and
   * 524288 are bits 16 and 19.
   */
  private static void restoreAfterAction() {
    byte scriptValue;
    if (screenStack[stackTop] != 27 && ((scriptValue = actionObjectEndAnims[actionCode]) != -1)) {
      currentSprite.setAnimation(scriptValue);
      currentSprite.setFlag(524288, hitFlag);
    }
    actorSprites[0].setFlag(65536, false);
    actorSprites[0].setFlag(1, false);
    unitX[0] = homeX;
    unitY[0] = homeY;
    actorSprites[0].setAnimation(3);
    clearVelocity(0);
  }

  /**
   * Builds a stat change. For action 20 and stat 1 it adds a bonus from stats[2], and a stat
   * matching either statPairs entry for the current level adds 1. The sum is then halved (repeats -
   * 1) times.
   */
  private static byte calcStatDelta(int stat, int gain, int repeats, int action) {
    int result = gain;
    if (action == 20 && stat == 1) {
      // Integer division, so stats[2] below 20 adds nothing.
      result += stats[2] / 20;
    }
    // The bonus is added only for a non-zero gain, so a zero change stays zero unless the action
    // 20 bonus applied.
    if (gain != 0 && (MidletGame.statPairs[(Minigames.currentLevel << 1) + 0] == stat
            || MidletGame.statPairs[(Minigames.currentLevel << 1) + 1] == stat)) {
      result++;
    }
    // A repeats value of 0 or 1 leaves the value unhalved. Example: a result of 12 with repeats 3
    // becomes 12 >> 2 = 3.
    for (int pass = 0; pass < repeats - 1; pass++) {
      result >>= 1;
    }
    // a non-zero gain never rounds down to zero
    if (result == 0) {
      // The fallback sign comes from the raw gain rather than the boosted result.
      if (gain < 0) {
        result = -1;
      } else if (gain > 0) {
        result = 1;
      }
    }
    return (byte) result;
  }

  /**
   * Action 20 adds a tenth of stats[2] and action 13 two thirds of stats[0]. Example: stats[2] 45
   * adds 4.
   */
  private static int moneyForAction(int action) {
    int money = actionMoney[action];
    if (action == 20) {
      money += stats[2] / 10;
    }
    if (action == 13) {
      // Adds two thirds of stats[0], truncated. Example: 50 * 40 / 60 = 33.
      money += stats[0] * 40 / 60;
    }
    return money;
  }

  /**
   * Changes nothing; it predicts how much of delta would apply.
   */
  public static byte applyClampedDelta(int delta, int index) {
    int sum;
    // Clamps stats[index] + delta into 0..99 and returns only the part of delta that still
    // fits. Example: bonus 95, delta 10 gives sum 105, clamped 99, result 10 - 6 = 4.
    int min = Math.min(Math.max(sum = stats[index] + delta, 0), 99);
    return (byte) (delta - (sum - min));
  }

  /**
   * The same halving as calcStatDelta without bonuses. Example: 5 with shift 3 becomes 5 >> 2 = 1.
   */
  private static byte scaleDelta(int delta, int shift) {
    int value = delta;
    for (int pass = 0; pass < shift - 1; pass++) {
      value >>= 1;
    }
    if (value == 0) {
      if (delta < 0) {
        value = -1;
      } else if (delta > 0) {
        value = 1;
      }
    }
    return (byte) value;
  }

  /**
   * Kind 3 ignores talkGains and yields 12, -1 or 0 from the counter and flags. Other kinds
   * halve the base once for each counter use after the first, never reaching zero from a non-zero
   * base.
   */
  public static byte getModifier(int index, int kind) {
    int value = MidletGame.talkGains[kind];
    // Kind 5 subtracts half the unit's fatigue, which is negative, and never adds 0. Example:
    // fatigue -6 adds 3 to the base; fatigue 0 or -1 adds 1.
    if (kind == 5) {
      int adjust;
      if ((adjust = -(fatigue[index] >> 1)) == 0) {
        adjust = 1;
      }
      value += adjust;
    }
    if (kind == 3) {
      if (MidletGame.counters[index][kind] == 0 && !disabled) {
        value = (Minigames.catchWon) ? 12 : -1;
      } else {
        value = 0;
      }
    } else {
      int base = value;
      for (int step = 0; step < MidletGame.counters[index][kind] - 1; step++) {
        value >>= 1;
      }
      if (value == 0) {
        if (base < 0) {
          value = -1;
        } else if (base > 0) {
          value = 1;
        }
      }
    }
    return (byte) value;
  }

  /**
   * Changes nothing; it predicts how much of delta would apply to the unit's stamina.
   */
  public static byte applyStaminaDelta(int delta, int index) {
    int total;
    // The result is capped to -99 below and staminaLimit(index) above, and only the part of delta
    // that fits is returned. Example: stamina -95, delta -10 gives total -105, clamped -99, result
    // -10 - (-6) = -4.
    int min = Math.min(Math.max(total = stamina[index] + delta, STAMINA_MIN), staminaLimit(index));
    return (byte) (delta - (total - min));
  }

  // returns the part of the delta that still fits below GOLD_MAX
  public static short adjustGold(int delta) {
    int total;
    // No lower bound applies here. Example: gold 9990 and delta 20 give total 10010, capped to
    // 9999, result 9.
    int min = Math.min(total = gold + delta, GOLD_MAX);
    return (short) (delta - (total - min));
  }

  /**
   * Action 0 advances a retry sequence: step 2 loads resource 8, step 3 loads the sprite, step 4
   * closes it and ends the turn. portraitLoadStep is reset only by action 2.
   */
  private static void runPortraitLoadStep(int event, int index) {
    if (event == 0) {
      // The screen below keeps updating while the portrait loads; step 1 loads nothing, leaving
      // one frame for the strip.
      dispatchScreenEvent(index - 1, 0);
      if (index == stackTop) {
        portraitLoadStep++;
        if (portraitLoadStep == 2) {
          MidletGame.loadResource(8, false);
          return;
        }
        if (portraitLoadStep == 3) {
          MidletGame.loadPortrait(speaker, false);
          return;
        }
        if (portraitLoadStep == 4) {
          MidletGame.closeResource();
          MidletGame.applyLayout();
          popScreen();
          return;
        }
      }
    } else if (event == 1) {
      dispatchScreenEvent(index - 1, 1);
      if (index == stackTop) {
        drawLoadingStrip();
        return;
      }
    } else if (event == 2) {
      portraitLoadStep = 0;
      MidletGame.redraw = false;
      clockStopped = true;
      Engine.setFrozen(true);
      return;
    } else if (event == 3) {
      MidletGame.redraw = true;
      clockStopped = false;
      Engine.setFrozen(false);
      resumeAfterMenu();
      return;
    }
  }

  /**
   * Adds a unit at most once. arrivingUnits is fixed at 8 entries, so a ninth distinct unit
   * overflows the array. Unit 0 counts as already present, because unused slots hold 0.
   */
  public static void addArrival(int unit) {
    int found = 0;
    for (int idx = 0; idx < arrivingUnits.length; idx++) {
      if (arrivingUnits[idx] == unit) {
        found = 1;
        break;
      }
    }
    if (found == 0) {
      arrivingUnits[arrivingCount++] = (byte) unit;
    }
  }

  /**
   * Screen 12 spawns queued arrivals one per update over the running map, then clears the queue
   * and pops.
   */
  private static void runArrivalsStep(int event, int index) {
    if (event == 0) {
      dispatchScreenEvent(index - 1, 0);
      if (index == stackTop) {
        // Example with two queued units: step 2 spawns the first, step 3 the second and, being
        // arrivingCount + 1, pops. With none queued, step 1 already pops.
        arrivalStep++;
        if (arrivalStep >= 2) {
          // Steps start counting from 2, so step 2 spawns arrivingUnits[0], and so on.
          byte slot = arrivingUnits[arrivalStep - 2];
          int target;
          // A unit appears only when the engine hands out a path request; otherwise its turn is
          // skipped.
          if ((target = Engine.nextRequest()) >= 0) {
            setUnitState(slot, 1);
            initUnit(slot, target);
            if (MidletGame.active) {
              // When MidletGame.active is set, the unit and its target both start at the door.
              targetXs[slot] = unitX[slot] = doorX;
              targetYs[slot] = unitY[slot] = doorY;
            }
            actorSprites[slot].setFlag(65536, arrivalsHidden);
          }
        }
        if (arrivalStep == arrivingCount + 2 - 1) {
          arrivingCount = 0;
          arrivingUnits = new byte[8];
          popScreen();
          return;
        }
      }
    } else if (event == 1) {
      dispatchScreenEvent(index - 1, 1);
      if (index == stackTop) {
        drawLoadingStrip();
        return;
      }
    } else if (event == 2) {
      arrivalStep = 0;
      fullRedraw = true;
      pauseGame();
      return;
    } else if (event == 3) {
      resumeGame();
      MidletGame.pendingSkip = true;
      resumeAfterMenu();
      return;
    }
  }

  /**
   * Opens the dialogue screen 51 for a script id. Negative ids and 206 do nothing, so callers may
   * pass -1 for none.
   */
  public static void selectOption(int option) {
    if (option >= 0 && option != 206) {
      MidletGame.scriptId = option;
      pushScreen(51);
    }
  }

  /**
   * Screen 9, the playable map, runs over screen 6 and forwards both events to it. Each update
   * runs the engine, then works through a fixed order of checks, most of which return once they
   * open a screen: the loader, a pending mini-game, travel, sleep at home, queued panels,
   * arrivals, then either the routine checks or the routing of a raised alert.
   */
  private static void runMapStep(int event, int index) {
    if (event == 0) {
      dispatchScreenEvent(index - 1, 0);
      if (locationLoaded) {
        // The arrival script of a location runs once per arrival, only when the map itself is on
        // top.
        if (!arrivalScriptChecked && screenStack[stackTop] == 9 && !backPressed) {
          arrivalScriptChecked = true;
          int cooldown = arrivalScripts[targetLocation];
          arrivalScripts[targetLocation] = 0;
          if (cooldown != 0) {
            selectOption(cooldown);
          }
        }
        Engine.update();
      }
      Sprite.updateAll();
      if (index == stackTop) {
        // Without a loaded location the loader 10 is pushed; its leave event sets locationLoaded.
        if (!locationLoaded) {
          pushScreen(10);
          return;
        }
        if (Engine.locationChanged) {
          if (MidletGame.locationSounds[Engine.location] != -1) {
            Engine.playSound(MidletGame.locationSounds[Engine.location], false);
          }
          Engine.locationChanged = false;
        }
        if (minigamePending) {
          startPendingMinigame();
          return;
        }
        if (App.debugMode) {
          // 0x400 and 0x800 are the # and * keys.
          if ((keysDown & 0x400) != 0) {
            setGameTime(gameTime + 60);
          } else if ((keysDown & 0x800) != 0) {
            setGold(gold + 25);
          }
        }
        // Travel replaces the map by the travel map loader 37, unless the night notice has already
        // been shown.
        if (travelRequested && !nightNoticeShown) {
          replaceTop(37);
          return;
        }
        // At night at home, a sleep event starts directly: event 15 on level 4, else event 14 with
        // the level's bed object, and the player enters the action state.
        if (nightNoticeShown && locationLoaded && Engine.location == MidletGame.homeLocations[Minigames.currentLevel - 1]) {
          Engine.reset();
          if (Minigames.currentLevel == 4) {
            Engine.startEvent(15, -1, 0);
          } else {
            Engine.startEvent(14, 1, Engine.indexOf(MidletGame.bedObjectTypes[Minigames.currentLevel - 1]));
          }
          initUnitState(0, 3);
          return;
        }
        Minigames.updateScript();
        updateEvents();
        // Queued screens open in this order, one per frame.
        if (resultPanelPending) {
          pushScreen(49);
          resultPanelPending = false;
          return;
        }
        if (pendingCue) {
          pushScreen(32);
          pendingCue = false;
          return;
        }
        if (showWarning) {
          pushScreen(31);
          showWarning = false;
          return;
        }
        if (arrivalsPending) {
          arrivalsHidden = false;
          pushScreen(12);
          arrivalsPending = false;
          return;
        }
        // The routine branch runs unless the leave key was pressed or a set alarm is due; a
        // cutscene frame always takes it.
        if (((keysPressed & 0x4000) == 0 && (gameTime < alarmTime || alarmTime <= 0)) || cutscene) {
          if (MidletGame.lastActor >= 0) {
            MidletGame.subjectUnit = MidletGame.lastActor;
            selectOption(209);
            MidletGame.lastActor = -1;
            return;
          }
          // Greeting: at most one every 180 minutes, from the first unit other than the player's
          // character not met for 2880 minutes (two days).
          if (allLocationsOpen() && gameTime - lastGreetingTime > 180) {
            for (int idx = 1; idx <= 6; idx++) {
              if (idx != Minigames.currentLevel && gameTime - lastDoneTime[idx] > 2880) {
                lastDoneTime[idx] = gameTime;
                lastGreetingTime = gameTime;
                Engine.postNotice(MidletGame.greetingNotices[idx - 1], idx, 1);
                break;
              }
            }
          }
          // A scheduled event that reached its time while still at stage 0 or 1 is dropped.
          if (eventState == 1 && eventStage <= 1 && nextEventTime <= gameTime) {
            eventState = 0;
            alertActive = false;
            alarmTime = -1;
          }
          if (eventState == 1 && (eventStage == 1 || eventStage == 5 || eventStage == 3)) {
            scheduleAlert();
          }
          // healthLow has hysteresis. It is set when any stamina drops below -10 and cleared only
          // when none is negative, and each change posts its own message.
          if (healthLow) {
            healthLow = false;
            for (int idx = 0; idx < 8; idx++) {
              if (stamina[idx] < 0) {
                healthLow = true;
                break;
              }
            }
            if (!healthLow) {
              Engine.postNotice(36, MidletGame.slots[Minigames.currentLevel - 1], 0);
            }
          } else {
            healthLow = false;
            for (int idx = 0; idx < 8; idx++) {
              if (stamina[idx] < -10) {
                healthLow = true;
                break;
              }
            }
            if (healthLow) {
              Engine.postNotice(35, MidletGame.slots[Minigames.currentLevel - 1], 0);
            }
          }
          // An encounter notice when not low on health; the next one comes no earlier than noon
          // three days later.
          if (gameTime >= nextEncounter && !healthLow) {
            Engine.postNotice(34, MidletGame.slots[Minigames.currentLevel - 1], 2);
            nextEncounter = timeOnDay(3, 720);
          }
          // Schedules the next stage once, using the per-stage delay. A stepReadyTime of -1 means
          // none is scheduled.
          if (Minigames.allActionsDone() && !Minigames.stepReady && !Minigames.scriptFinished
                  && Minigames.stepReadyTime < 0) {
            Minigames.stepReadyTime = gameTime + Minigames.stepDelays[Minigames.currentStep];
          }
          // Mode 0 starts the step's script at once; mode 1 raises an alert and the script is
          // opened later by the alert routing.
          if (Minigames.stepReadyTime > 0 && gameTime >= Minigames.stepReadyTime) {
            Minigames.stepReady = true;
            Minigames.stepReadyTime = -1;
            switch (Minigames.stepModes[Minigames.currentStep]) {
              case 0: {
                selectOption(Minigames.stepScriptIds[Minigames.currentStep]);
                return;
              }
              case 1: {
                scheduleAlert();
                break;
              }
            }
          }
          int hour;
          // The 22:00 intro is shown once, guarded by lateNoticeShown.
          if ((hour = currentHour) >= 22 && hour < 23 && !lateNoticeShown) {
            selectOption(200);
            lateNoticeShown = true;
            return;
          }
          // From 8 to 22 the day proceeds. Outside that range, turns are forced back to screen 9
          // and the player is sent home.
          if (hour < 23 && hour >= 8) {
            if (hour >= 8 && hour < 23 && introShown) {
              // After a night at home (introShown), the first daytime frame queues a result panel
              // whose entry 1 drops by one plus the whole hours between 23:00 of the previous day
              // and clockMinutes. Example: sleep started at 01:30 gives 150 / 60 + 1 = 3, so -3.
              int minutesLeft = timeOnDay(-1, 1380);
              int idx = (clockMinutes - minutesLeft) / 60 + 1;
              byte[] battleData;
              (battleData = new byte[4])[1] = (byte) (idx * -1);
              MidletGame.setTitledResults(battleData, null, -5, RhythmGame.getString(0, 64));
              resultPanelPending = true;
              introShown = false;
            }
          } else {
            // Loops until screen 9 is current. This assumes popScreen eventually reaches
            // it.
            while (screenStack[stackTop] != 9) {
              popScreen();
            }
            // The first night frame shows dialogue 205 away from home (locations 0 and 5 count as
            // each other's home) or 204 at home; after that dialogue ends, the player is sent home
            // if not there.
            if (!nightNoticeShown) {
              if (Engine.location != MidletGame.homeLocations[Minigames.currentLevel - 1]
                      && (Engine.location != 5
                              || MidletGame.homeLocations[Minigames.currentLevel - 1] != 0)
                      && (Engine.location != 0
                              || MidletGame.homeLocations[Minigames.currentLevel - 1] != 5)) {
                selectOption(205);
              } else {
                introShown = true;
                selectOption(204);
              }
              nightNoticeShown = true;
              return;
            } else if (scriptEnded) {
              if (Engine.location != MidletGame.homeLocations[Minigames.currentLevel - 1]) {
                targetLocation = MidletGame.homeLocations[Minigames.currentLevel - 1];
                locationLoaded = false;
                arrivalScriptChecked = false;
              }
              return;
            }
          }
          if (Engine.noticeCount > 0) {
            scheduleAlert();
          }
          // Mission kinds 2 and 3 complete when a unit's stamina or a stat reaches the threshold.
          if (Minigames.stepActions != null) {
            for (int idx = 0; idx < Minigames.stepActions[Minigames.currentStep].length; idx++) {
              if (!Minigames.actionsDone[idx]) {
                switch (Minigames.stepActions[Minigames.currentStep][idx][0]) {
                  case 2: {
                    byte kind = Minigames.stepActions[Minigames.currentStep][idx][1];
                    byte threshold = Minigames.stepActions[Minigames.currentStep][idx][2];
                    if (stamina[kind] >= threshold) {
                      Minigames.markActionDone(idx);
                    }
                    break;
                  }
                  case 3: {
                    byte kind = Minigames.stepActions[Minigames.currentStep][idx][1];
                    byte threshold = Minigames.stepActions[Minigames.currentStep][idx][2];
                    if (stats[kind] >= threshold) {
                      Minigames.markActionDone(idx);
                    }
                    break;
                  }
                }
              }
            }
          }
          // These one-frame signals are cleared only here, after updateEvents has seen them.
          scriptEnded = false;
          minigameEnded = false;
          cutscene = false;
          return;
        }
        // routed stays 1 until one branch opens something; later branches are then skipped.
        int routed = 1;
        if (alertActive) {
          if (Minigames.stepReady && Minigames.stepModes[Minigames.currentStep] == 1) {
            selectOption(Minigames.stepScriptIds[Minigames.currentStep]);
            routed = 0;
          }
          if (routed != 0 && eventState == 1) {
            // eventStage moves 1→2, 3→4 and 5→6 as each stage of the day event is handled.
            if (eventStage == 5) {
              selectOption(eventTable[currentSlot][3]);
              eventStage = 6;
              chosenSlot = currentSlot;
              routed = 0;
            } else if (eventStage == 1) {
              selectOption(eventTable[currentSlot][1]);
              eventStage = 2;
              routed = 0;
              actorSprites[0].setAnimation(23);
            }
          }
          if (routed != 0) {
            int flag = 0;
            if (eventState == 1 && eventStage == 3) {
              eventStage = 4;
              flag = 1;
            }
            if (flag != 0) {
              pushScreen(31);
              routed = 0;
            }
          }
          // A queued notice opens the message viewer 34 with its text and unit.
          if (routed != 0 && Engine.noticeCount > 0) {
            int[] rewards = Engine.popNotice();
            App.messageBody = RhythmGame.getString(0, rewards[0]);
            App.messageUnit = rewards[1];
            pushScreen(34);
            routed = 0;
          }
          alertActive = false;
          alarmTime = -1;
        }
        // Nothing else was opened, so the leave key opens screen 27.
        if (routed != 0 && (keysPressed & 0x4000) != 0) {
          pushScreen(27);
        }
        return;
      }
    } else if (event == 1) {
      // When another screen is on top, the map is clipped to the area that screen leaves visible:
      // the right strip beside screen 21, the top part under 20 and 22.
      if (index != stackTop) {
        if (screenStack[stackTop] == 21) {
          if (RhythmGame.redrawLives) {
            graphics.setClip(87, 0, 41, 160);
          } else {
            graphics.setClip(87, 0, 41, 135);
          }
        } else if (screenStack[stackTop] == 20) {
          if (statusBarDirty) {
            graphics.setClip(0, 0, 128, 80);
          } else {
            graphics.setClip(0, 13, 128, 67);
          }
        } else if (screenStack[stackTop] == 22) {
          graphics.setClip(0, 0, 128, 85);
        } else {
          graphics.setClip(0, 0, 128, 160);
        }
      } else if (Engine.selectionCount > 0 && index == stackTop) {
        statusBarShown = false;
        graphics.setClip(0, 30, 128, 130);
      } else {
        if (itemInfoShown) {
          statusBarDirty = true;
          itemInfoShown = false;
        }
        timeChanged = gameTime != lastTimeShown;
        dayChanged = currentDay != lastDayShown;
        goldChanged = gold != lastGold;
        statusBarDirty = statusBarDirty || timeChanged || dayChanged || goldChanged;
        // The status bar rows are repainted only when one of its values changed or a repaint was
        // asked for; otherwise the clip starts at row 13.
        if (statusBarDirty) {
          graphics.setClip(0, 0, 128, 160);
        } else {
          graphics.setClip(0, 13, 128, 147);
        }
        statusBarShown = true;
      }
      dispatchScreenEvent(index - 1, 1);
      Sprite.paintAll(graphics);
      if (Engine.selectionCount > 0 && !autoMode && index == stackTop) {
        drawCursorFocus(Engine.selectedIndex());
      }
      graphics.setClip(0, 0, 128, 160);
      drawStatusBar();
      if (index == stackTop) {
        // flashCount counts down the frames that message 17 stays on screen; -1 hides it.
        if (flashCount >= 0) {
          graphics.setColor(0xffffff);
          graphics.fillRect(0, 150, 70, 11);
          App.smallFont.drawString(graphics,
                  RhythmGame.getString(0, 17), 35, 154, 0, 3);
          flashCount--;
        }
        // The item info is redrawn only when first shown or when the selected action changes.
        if (Engine.selectionCount > 0) {
          int unitIndex = Engine.selectedIndex();
          int changed = itemInfoId != Engine.slotItems[unitIndex][0] ? 1 : 0;
          if (!itemInfoShown || changed != 0) {
            drawItemInfo(unitIndex);
            itemInfoShown = true;
            return;
          }
        }
      }
    } else if (event == 2) {
      // Enter resets the map flags; the location is loaded again on the next update.
      locationLoaded = false;
      travelRequested = false;
      minigamePending = false;
      if (cursorSprite != null) {
        cursorSprite.setAnimation(0);
      }
      Engine.setFrozen(false);
      autoMode = false;
      clockStopped = false;
      arrivalScriptChecked = false;
      MidletGame.panelState = 0;
      arrivalsPending = false;
      cutscene = false;
      statusBarDirty = true;
      itemInfoShown = false;
      flashCount = -1;
      confirmed = false;
      return;
    } else if (event == 3) {
      Engine.clear();
      travelRequested = false;
      minigamePending = false;
      return;
    } else if (event == 4) {
      statusBarDirty = true;
      itemInfoShown = false;
      cutscene = true;
      return;
    }
  }

  /**
   * Raises the alert: the alarm is set five minutes ahead only if none is set, and the sound and
   * vibration play only when the alert turns on.
   */
  private static void scheduleAlert() {
    if (alarmTime == -1) {
      alarmTime = gameTime + 5;
    }
    if (!alertActive) {
      Engine.playSound(1, false);
      if (!Engine.silent) {
        vibrate();
      }
    }
    alertActive = true;
  }

  private static void startPendingMinigame() {
    // Clears the pending flags before dispatching, so the game is not started twice. An unknown
    // pendingMinigame just clears them.
    minigamePending = false;
    chargeDone = false;
    disabled = false;
    // Game 0 replaces the map; the others are pushed above it.
    switch (pendingMinigame) {
      case 0: {
        replaceTop(19);
        return;
      }
      case 1: {
        pushScreen(20);
        return;
      }
      case 2: {
        pushScreen(21);
        return;
      }
      case 3: {
        pushScreen(23);
        return;
      }
      case 4: {
        pushScreen(22);
        return;
      }
    }
  }
	public static boolean suspended;
	public static boolean shown;
	public static boolean soundOn;
	public static boolean vibrationOn;
	public static int width;
	public static int height;
	public static int lastKey;
	public static int keyRepeat;
	public static int sleepTime;
	public static boolean practiceMode = false;

	/**
	 * Screen 23, the asteroid shooter. shooterMode 0 shows the intro, 1 is play, 2 the ship
	 * exploding, 3 the results and 4 the continue prompt after reaching the target. The first
	 * update pushes the loader 16.
	 */
	private static void shooterGame(int event, int index) {
		if (event == 0) {
			// update
			if (App.pauseIfBackPressed()) {
				return;
			}
			if (index == stackTop) {
				if (!shooterLoaded) {
					pushScreen(16);
					return;
				}
				if (shooterMode == 0) {
					// 0x400020 is code -5 or key 5.
					if ((keysPressed & 0x400020) != 0) {
						setMode(1);
					}
					if ((keysPressed & 0x4000) != 0) {
						pushScreen(27);
					}
				} else if (shooterMode == 1) {
					// Code -1 or key 2 thrusts, code -3 or key 4 turns left, code -4 or key 6
					// turns right, and code -5 or key 5 fires.
					shipForward = (keysDown & 0x40004) != 0;
					shipLeft = (keysDown & 0x80010) != 0;
					shipRight = (keysDown & 0x100040) != 0;
					fireHeld = (keysDown & 0x400020) != 0;
					if ((keysPressed & 0x4000) != 0) {
						pushScreen(27);
					}
					// Debug: # ends the game as won.
					if (App.debugMode && (keysPressed & 0x400) != 0) {
						minigameWon = true;
						showResults();
					}
					// the target score has been reached, ask whether to go on
					if (score >= targetScores[minigameDifficulty] && minigameDifficulty != 2 && !targetReached) {
						cursorRows[stackTop] = 0;
						menuTitle = RhythmGame.getString(0, 90);
						menuOptions = Engine.yesNoOptions;
						setMode(4);
						targetReached = true;
					}
				} else if (shooterMode == 2) {
					// drawShip raises shipFrame on each painted frame of the explosion.
					if (shipFrame >= 20) {
						endShooterGame();
					}
				} else if (shooterMode == 3) {
					// unlockAchievement runs before the exit branches, so it happens on every path out
					// of the results.
					if ((keysPressed & 0x408020) != 0) {
						unlockAchievement(3, minigameWon);
						if (practiceMode) {
							fullRedraw = true;
							pushScreen(75);
							return;
						}
						popScreen();
						if (minigameWon) {
							selectOption(winScript);
							return;
						}
						selectOption(loseScript);
						return;
					}
				} else if (shooterMode == 4) {
					int choice;
					// 262148 and 2097408 are code -1 or key 2 for up and code -2 or key 8 for
					// down. 0 resumes play, 1 ends the game as won; cancel (-1) is ignored.
					if ((choice = moveCursor(menuOptions.length, index, 262148, 2097408, -1)) == 0) {
						setMode(1);
					} else if (choice == 1) {
						minigameWon = true;
						showResults();
					}
				}
				// Asteroids keep drifting in the results, but only play mode checks hits.
				if (shooterMode == 1 || shooterMode == 2) {
					updateShip();
					updateBullets();
				}
				if (shooterMode != 0 && shooterMode != 4) {
					moveAsteroids();
				}
				if (shooterMode == 1) {
					checkBulletHits();
					checkShipCollisions();
				}
				// With a target, the HUD switches between the target and the high score every 50
				// frames.
				if (minigameDifficulty != 2) {
					blinkTimer--;
					if (blinkTimer < 0) {
						showTarget = !showTarget;
						hudDirty = true;
						blinkTimer = 50;
					}
				}
				// Every update asks for a full repaint, so the background and the HUD are drawn
				// each frame.
				fullRedraw = true;
				return;
			}
		} else {
			if (event == 4) {
				fullRedraw = true;
				return;
			}
			if (event == 1) {
				// paint
				if (!shooterLoaded) {
					return;
				}
				if (fullRedraw) {
					shooterBackground.paint(graphics);
					if (index == stackTop) {
						switch (shooterMode) {
							case 0:
							case 1:
								showSoftkeys(3, -1);
								break;
							case 3:
								showSoftkeys(-1, 2);
								break;
							default:
								break;
						}
					}
				}
				// Score at the left, target or high score at the right of the HUD strip.
				if (fullRedraw || hudDirty) {
					graphics.setColor(0);
					graphics.fillRect(7, 9, 113, 9);
					App.mainFont.drawString(graphics, "" + score, 8, 10, 0, 0);
					if (showTarget) {
						String text = RhythmGame.getString(0, 86) + targetScores[minigameDifficulty];
						App.mainFont.drawString(graphics, text, 120, 10, 0, 8);
					} else {
						String text = RhythmGame.getString(0, 81) + highScore;
						App.mainFont.drawString(graphics, text, 120, 10, 0, 8);
					}
				}
				hudDirty = false;
				fullRedraw = false;

				// the play field
				graphics.setClip(7, 18, 113, 132);
				graphics.setColor(0);
				graphics.fillRect(7, 18, 113, 132);
				graphics.translate(7, 18);
				if (shooterMode != 0) {
					drawAsteroids(graphics);
					drawBullets(graphics);
				}
				if (shooterMode == 1 || shooterMode == 2) {
					drawShip(graphics);
				}
				// The translation is undone by its current amount, so it returns to (0, 0).
				graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
				graphics.setClip(0, 0, 128, 160);
				if (shooterMode == 0) {
					App.mainFont.drawWrapped(graphics, RhythmGame.getString(0, 84), 64, 62, 93, 0, 0, 33);
					if (minigameDifficulty != 2) {
						String label = RhythmGame.getString(0, 85);
						String target = "" + targetScores[minigameDifficulty];
						int labelWidth = App.mainFont.stringWidth(label);
						int x = 64 - (labelWidth + App.smallFont.stringWidth(target) >> 1);
						App.mainFont.drawString(graphics, label, x, 90, 0, 0);
						App.smallFont.drawString(graphics, target, x + labelWidth, 90, 0, 0);
					}
					App.mainFont.drawString(graphics, RhythmGame.getString(0, 70), 64, 106, 0, 1);
					return;
				}
				if (shooterMode == 3) {
					App.mainFont.drawString(graphics, RhythmGame.getString(0, 82), 64, 98, 0, 1);
					if (minigameDifficulty != 2) {
						String result = RhythmGame.getString(0, minigameWon ? 62 : 63);
						App.mainFont.drawString(graphics, result, 64, 62, 0, 1);
					}
					if (newHighScore) {
						App.mainFont.drawString(graphics, RhythmGame.getString(0, 83), 64, 74, 0, 1);
						return;
					}
				} else if (shooterMode == 4) {
					drawMenu();
					drawSoftkeys(-1, 2, 0);
					return;
				}
			} else {
				if (event == 2) {
					// init
					shooterLoaded = false;
					resetShooter();
					Engine.reset();
					return;
				}
				if (event == 3) {
					// unload
					if (shooterBackground != null) {
						shooterBackground.release();
						shooterBackground = null;
					}
					asteroidX = null;
					asteroidY = null;
					asteroidSize = null;
					asteroidAngle = null;
					asteroidVX = null;
					asteroidVY = null;
					asteroidFrame = null;
					asteroidLevel = null;
					asteroidShape = null;
					asteroidShapeCount = null;
					bulletX = null;
					bulletY = null;
					bulletA = null;
					bulletEnabled = null;
				}
			}
		}
	}

	public static void resetShooter() {
		// set the variables to their initial values
		paused = false;
		statusBarShown = false;

		shipX = 262144;
		shipY = 327680;
		shipA = 0;
		shipVX = 0;
		shipVY = 0;
		shipFrame = 0;
		shipLeft = false;
		shipRight = false;
		shipForward = false;
		targetReached = false;
		minigameWon = false;

		// clear the asteroids
		asteroidCount = 0;
		// A wave starts with three asteroids; each cleared wave adds one, up to 20.
		waveSize = 3;
		asteroidX = new int[20];
		asteroidY = new int[20];
		asteroidSize = new int[20];
		asteroidAngle = new int[20];
		asteroidVX = new int[20];
		asteroidVY = new int[20];
		asteroidFrame = new int[20];
		asteroidLevel = new byte[20];
		asteroidShape = new int[20][];
		asteroidShapeCount = new int[20];

		// clear the bullets
		bulletX = new int[15];
		bulletY = new int[15];
		bulletA = new int[15];
		bulletEnabled = new boolean[15];

		// spawn the first wave
		spawnWave(3);

		for(int bullet = 0; bullet < bulletEnabled.length; ++bullet)
			bulletEnabled[bullet] = false;

		bulletReload = 4;

		// reset the scores
		score = 0;

		newHighScore = false;

		// reset timer stuff
		blinkTimer = 50;
		showTarget = false;
		fullRedraw = true;
		hudDirty = true;

		setMode(0);
	}

	/**
	 * Uses the first free slot of 20; when all are taken, nothing spawns. Speeds are raised to at
	 * least a quarter pixel per frame, and the outline is a ring of points at random angle steps
	 * of 30 to 90 degrees.
	 */
	private static void spawnAsteroid(int x, int y, int size, int vx, int vy, int level) {
		// find a free asteroid slot
		for(int i = 0; i < 20; ++i)
			if(asteroidSize[i] == 0) {
				// increase the number of asteroids
				++asteroidCount;

				// set the new asteroid's variables
				asteroidX[i] = x;
				asteroidY[i] = y;
				asteroidSize[i] = size;

				// 0x100000 is 1024 squared; 1024 is a quarter pixel in 12-bit fixed point.
				if((vx*vx)+(vy*vy) < 0x100000) {
					// speed is too low, set the x or y vel to 1/4 of a pixel
					if(Math.abs(vx) < Math.abs(vy)) {
						// x is slower
						if(vx == 0)
							vx = 1024;
						else
							vx = 1024 * (vx / Math.abs(vx));
					} else {
						// y is slower
						if(vy == 0)
							vy = 1024;
						else
							vy = 1024 * (vy / Math.abs(vy));
					}
				}

				asteroidVX[i] = vx;
				asteroidVY[i] = vy;
				asteroidFrame[i] = 0;

				asteroidLevel[i] = (byte)level;

				// generate a shape for the asteroid
				// 0 <= angle <= 360
				asteroidShape[i] = new int[8];
				asteroidShape[i][0] = 0;
				asteroidShapeCount[i] = 0;
				// Example: steps 60, 70, 80, 90, 50 give angles 0, 60, 130, 210, 300, 350; 350 is
				// above 330 and below 360, so point 5 is kept, the count is 6 and the outline
				// closes from 350 back to 0.
				for(int point = 1; point < 8; ++point) {
					// the steps must be 360 when added together
					// 30 <= step <= 90
					int step = nextRandom(30, 90);
					asteroidShape[i][point] = asteroidShape[i][point - 1] + step;

					if(asteroidShape[i][point] > 330) {
						// the next step will bring the angle above 360
						if(asteroidShape[i][point] >= 360) {
							// the next point should be at 360
							asteroidShapeCount[i] = point;
						} else {
							// the next point should be > 360
							asteroidShapeCount[i] = point + 1;
						}
						break;
					}
				}

				// make sure that the point has been set
				if(asteroidShapeCount[i] == 0)
					asteroidShapeCount[i] = 8;

				break;
			}
	}

	/**
	 * Intact asteroids are drawn as closed outlines, burst ones as four spinning triangles that
	 * move outward and fade. getCos results are used as 12-bit fixed point, and getCos(90 - a)
	 * gives the sine.
	 */
	private static void drawAsteroids(Graphics g) {

		for(int asteroid = 0; asteroid < 20; ++asteroid) {
			if(asteroidSize[asteroid] > 0) {
				if(asteroidFrame[asteroid] == 0) {
					g.setColor(0xffffff);
					// size has to be in pixels to make drawing easier
					int size = asteroidSize[asteroid] >> 12;
					int count = asteroidShapeCount[asteroid];

					for(int line = 0; line < count; ++line) {
						// draw a line going from the current shape point to the next one
						g.drawLine(
								((asteroidX[asteroid] + MidletGame.getCos(asteroidShape[asteroid][line]) * size) >> 12),
								((asteroidY[asteroid] + MidletGame.getCos(90 - asteroidShape[asteroid][line]) * size) >> 12),
								((asteroidX[asteroid] + MidletGame.getCos(asteroidShape[asteroid][(line + 1) % count]) * size) >> 12),
								((asteroidY[asteroid] + MidletGame.getCos(90 - asteroidShape[asteroid][(line + 1) % count]) * size) >> 12));
					}
				} else {
					// split asteroid shrapnel, the color depends on its size and
					// how long it has been out of play
					int level = 255 - (asteroidFrame[asteroid] * ((2040 << 8) / asteroidSize[asteroid]));
					if(level < 0)
						level = 0;
					if(level > 255)
						level = 255;

					g.setColor(level, level, level);

					int angle = asteroidAngle[asteroid];
					// The triangles start just outside the radius and move one pixel further per
					// frame.
					int distance = (asteroidSize[asteroid] >> 12) + asteroidFrame[asteroid];
					// rotation of the shrapnel, it spins a full turn every 12 frames
					int shape = asteroidFrame[asteroid] * 360 / 12;
					// repeat 4 times for the 4 shrapnel particles
					for(int i = 0; i < 4; ++i) {


						int x = (asteroidX[asteroid] + distance * MidletGame.getCos(angle) >> 12);
						int y = (asteroidY[asteroid] + distance * MidletGame.getCos(90 - angle) >> 12);

						int x1 = (4 * MidletGame.getCos(shape) >> 12);
						int y1 = (4 * MidletGame.getCos(90 - shape) >> 12);
						int x2 = (4 * MidletGame.getCos(120 + shape) >> 12);
						// 330 - shape and 210 - shape equal 90 - (120 + shape) and 90 - (240 +
						// shape) plus 360, so each corner uses the sine of its own angle.
						int y2 = (4 * MidletGame.getCos(330 - shape) >> 12);
						int x3 = (4 * MidletGame.getCos(240 + shape) >> 12);
						int y3 = (4 * MidletGame.getCos(210 - shape) >> 12);

						// each particle is a triangle, the particles are 90 degrees apart
						g.drawLine(x + x1, y + y1, x + x2, y + y2);
						g.drawLine(x + x2, y + y2, x + x3, y + y3);
						g.drawLine(x + x3, y + y3, x + x1, y + y1);

						angle += 90;
						shape += 90;
					}
				}
			}
		}
	}

	/**
	 * Moves every slot in use, burst ones included, and frees burst ones once the shrapnel has run
	 * its course.
	 */
	private static void moveAsteroids() {
		// move the asteroids
		for(int asteroid = 0; asteroid < 20; ++asteroid) {
			if(asteroidSize[asteroid] > 0) {
				asteroidX[asteroid] += asteroidVX[asteroid];
				asteroidY[asteroid] += asteroidVY[asteroid];
				// wrap around the 113x132 play field
				asteroidX[asteroid] = (asteroidX[asteroid] + 462848) % 462848;
				asteroidY[asteroid] = (asteroidY[asteroid] + 540672) % 540672;

				if(asteroidFrame[asteroid] > 0) {
					// Frames go 1, 3, 5, and so on, and the slot is freed once the frame reaches
					// twice the size in pixels. Example: a 12-pixel asteroid shows frames 1 to 25
					// and the next update frees it.
					if(asteroidFrame[asteroid] >= ((asteroidSize[asteroid] >> 12) << 1)) {
						// removed after shrapnel animation has been completed
						asteroidSize[asteroid] = 0;
						--asteroidCount;
					} else {
						// increase animation frame
						asteroidFrame[asteroid] += 2;
					}
				}
			}
		}
	}

	/**
	 * Each intact asteroid is tested against every live bullet; the first hit bursts it, spawns
	 * two halves when its level is above 0, removes the bullet and scores. When all asteroids,
	 * shrapnel included, are gone, a bigger wave starts.
	 */
	private static void checkBulletHits() {
		// update the bullets and asteroids
		for(int asteroid = 0; asteroid < 20; ++asteroid) {
			if(asteroidSize[asteroid] > 0 && asteroidFrame[asteroid] == 0) {
				// check to see if any bullets hit it
				for(int bullet = 0; bullet < 15; ++bullet) {
					// Squares are taken in long, since fixed-point coordinates up to 540672
					// overflow int when squared.
					long dx = asteroidX[asteroid] - bulletX[bullet];
					long dy = asteroidY[asteroid] - bulletY[bullet];
					long asteroidRadius = asteroidSize[asteroid];
					if(bulletEnabled[bullet] && (asteroidRadius * asteroidRadius) > (dx * dx) + (dy * dy)) {
						// hit the asteroid
						asteroidFrame[asteroid] = 1;
						asteroidAngle[asteroid] = nextRandom(0, 360);

						if(asteroidLevel[asteroid] > 0) {
							// spawn two asteroids half the size
							long newAsteroidSize = asteroidRadius >> 1;
							int asteroidCopyX = asteroidX[asteroid];
							int asteroidCopyY = asteroidY[asteroid];

							// slow down the randomly spawned asteroid if it is a super fast one
							int speedDampener = (int)(((newAsteroidSize >> 12) * 5L) / 2L);
							spawnAsteroid(asteroidCopyX, asteroidCopyY, (int)newAsteroidSize, (((nextRandom(0, 12) - 6) << 12) / speedDampener), (((nextRandom(0, 12) - 6) << 12) / speedDampener), asteroidLevel[asteroid] - 1);
							spawnAsteroid(asteroidCopyX, asteroidCopyY, (int)newAsteroidSize, (((nextRandom(0, 12) - 6) << 12) / speedDampener), (((nextRandom(0, 12) - 6) << 12) / speedDampener), asteroidLevel[asteroid] - 1);
						}

						// remove the bullet
						bulletEnabled[bullet] = false;

						// add to the score
						byte level = asteroidLevel[asteroid];
						// Points depend on the level of the burst asteroid, not of its new halves.
						setScore(score + scoreBonus[level]);
						Engine.playSound(19, false);
						// the asteroid is burst, so no other bullet hits it
						break;
					}
				}
			}
		}

		// every player must pop the last asteroid at some point
		if(asteroidCount == 0) {
			// spawn a new group that is bigger than the last group
			++waveSize;
			if(waveSize > 20)
				waveSize = 20;
			spawnWave(waveSize);
		}
	}

	/**
	 * Holding fire shoots once every five frames: the reload counts 3, 2, 1, 0 and a shot leaves
	 * at -1. The reload restarts even when all 15 slots are busy. Bullets start 8 pixels ahead of
	 * the ship and travel 3 pixels a frame.
	 */
	private static void updateBullets() {
		--bulletReload;

		// check to see if a bullet should be fired
		if(fireHeld && bulletReload < 0) {
			// find a free bullet
			for(int i = 0; i < 15; ++i) {
				if(!bulletEnabled[i]) {
					// this bullet is not active, so use it
					bulletX[i] = shipX + (MidletGame.getCos(shipA) * 8);
					bulletY[i] = shipY + (MidletGame.getCos(90 - shipA) * 8);
					bulletA[i] = shipA;
					bulletEnabled[i] = true;
					fireHeld = false;

					break;
				}
			}

			// reload the bullet
			bulletReload = 4;
		}

		// update the bullets
		for(int bullet = 0; bullet < 15; ++bullet) {
			if(bulletEnabled[bullet]) {
				// move the bullets
				bulletX[bullet] = bulletX[bullet] + MidletGame.getCos(bulletA[bullet]) * 3;
				bulletY[bullet] = bulletY[bullet] + MidletGame.getCos(90 - bulletA[bullet]) * 3;

				// if the bullet goes off-screen, then remove it
				int x = bulletX[bullet] >> 12;
				int y = bulletY[bullet] >> 12;
				// Bullets do not wrap; they are removed beyond 0..128 by 0..160 in field pixels.
				if(x < 0 || x > 128 || y < 0 || y > 160)
					bulletEnabled[bullet] = false;
			}
		}
	}

	private static void drawBullets(Graphics g) {

		// draw the bullets
		for(int bullet = 0; bullet < 15; ++bullet) {
			if(bulletEnabled[bullet]) {
				int x = (bulletX[bullet] >> 12);
				int y = (bulletY[bullet] >> 12);
				// draw green dot for bullet
				g.setColor(0xff << 8);
				g.drawLine(x - 1, y, x + 1, y);
				g.drawLine(x, y - 1, x, y + 1);
			}
		}
	}

	/**
	 * Turning is 10 degrees per frame. Thrust adds 22% of a pixel per frame along the heading,
	 * each axis capped at 5 pixels per frame; without thrust each axis slows by 655, about 0.16
	 * pixel, until it reaches 0.
	 */
	private static void updateShip() {
		// check button presses
		if (shipRight) {
			shipA = (shipA + 10) % 360;
		}
		if (shipLeft) {
			shipA = (shipA + 360 - 10) % 360;
		}

		if(shipForward) {
			// accelerate in the direction the ship is facing
			shipVX += (MidletGame.getCos(shipA) * 22) / 100;
			shipVY += (MidletGame.getCos(90 - shipA) * 22) / 100;

			// limit the velocity to 5 pixels per frame
			if(shipVX > (5 << 12))
				shipVX = 5 << 12;
			else if(shipVX < -(5 << 12))
				shipVX = -(5 << 12);
			if(shipVY > (5 << 12))
				shipVY = 5 << 12;
			else if(shipVY < -(5 << 12))
				shipVY = -(5 << 12);
		} else {
			// deccelerate the ship
			if(shipVX > 0) {
				shipVX -= 655;
				if(shipVX < 0)
					shipVX = 0;
			} else if(shipVX < 0) {
				shipVX += 655;
				if(shipVX > 0)
					shipVX = 0;
			}

			if(shipVY > 0) {
				shipVY -= 655;
				if(shipVY < 0)
					shipVY = 0;
			} else if(shipVY < 0) {
				shipVY += 655;
				if(shipVY > 0)
					shipVY = 0;
			}
		}

		// move the ship and wrap it around the play field
		shipX = (shipX + shipVX + 462848) % 462848;
		shipY = (shipY + shipVY + 540672) % 540672;
	}

	/**
	 * The ship is a triangle with the nose 8 pixels ahead and the rear corners at 150 and 210
	 * degrees from the heading. While it explodes, the corners jitter by up to shipFrame pixels
	 * and the green fades: frame 10 gives 255 * 10 / 20 = 127.
	 */
	private static void drawShip(Graphics g) {

		// draw the ship
		int ship1X = shipX + MidletGame.getCos(shipA) * 8 >> 12;
		int ship1Y = shipY + MidletGame.getCos(90 - shipA) * 8 >> 12;
		int ship2X = shipX + MidletGame.getCos(shipA + 150) * 8 >> 12;
		int ship2Y = shipY + MidletGame.getCos(90 - (shipA + 150)) * 8 >> 12;
		int ship3X = shipX + MidletGame.getCos(shipA + 210) * 8 >> 12;
		int ship3Y = shipY + MidletGame.getCos(90 - (shipA + 210)) * 8 >> 12;

		if(shipFrame == 0) {
			// draw the ship as a green triangle
			g.setColor(0xff00ff00);

			g.drawLine(ship1X, ship1Y, ship2X, ship2Y);
			g.drawLine(ship2X, ship2Y, ship3X, ship3Y);
			g.drawLine(ship3X, ship3Y, ship1X, ship1Y);
		} else if(shipFrame < 20) {
			// draw the ship expanding and dissipating
			g.setColor(((255 * (20 - shipFrame)) / 20) << 8);

			g.drawLine(ship1X + nextRandom(0, shipFrame) - (shipFrame / 2), ship1Y + nextRandom(0, shipFrame) - (shipFrame / 2), ship2X + nextRandom(0, shipFrame) - (shipFrame / 2), ship2Y + nextRandom(0, shipFrame) - (shipFrame / 2));
			g.drawLine(ship2X + nextRandom(0, shipFrame) - (shipFrame / 2), ship2Y + nextRandom(0, shipFrame) - (shipFrame / 2), ship3X + nextRandom(0, shipFrame) - (shipFrame / 2), ship3Y + nextRandom(0, shipFrame) - (shipFrame / 2));
			g.drawLine(ship3X + nextRandom(0, shipFrame) - (shipFrame / 2), ship3Y + nextRandom(0, shipFrame) - (shipFrame / 2), ship1X + nextRandom(0, shipFrame) - (shipFrame / 2), ship1Y + nextRandom(0, shipFrame) - (shipFrame / 2));

			// The explosion frame advances during painting, not during update. Mode 2 ends through
			// endShooterGame only when shipFrame reaches 20, so the explosion advances only as fast as
			// frames are painted.
			++shipFrame;
		}

		// Two flame lines behind the ship, from 8 to 10 pixels out, while thrusting.
		if(shipFrame == 0 && shipForward) {
			// draw the boosters coming from the ship
			g.setColor(0xff00ff00);

			g.drawLine((shipX + MidletGame.getCos(shipA + 170) * 8) >> 12, (shipY + MidletGame.getCos(90 - (shipA + 170)) * 8) >> 12, (shipX + MidletGame.getCos(shipA + 170) * 8 * 5 / 4) >> 12, (shipY + MidletGame.getCos(90 - (shipA + 170)) * 8 * 5 / 4) >> 12);
			g.drawLine((shipX + MidletGame.getCos(shipA + 190) * 8) >> 12, (shipY + MidletGame.getCos(90 - (shipA + 190)) * 8) >> 12, (shipX + MidletGame.getCos(shipA + 190) * 8 * 5 / 4) >> 12, (shipY + MidletGame.getCos(90 - (shipA + 190)) * 8 * 5 / 4) >> 12);
		}
	}

	/**
	 * Tests the intact ship against intact asteroids. A hit bursts the asteroid, splits it like a
	 * bullet hit but with faster halves (divisor pixels * 3 / 2), and starts the explosion; since
	 * shipFrame is then 1, later asteroids in the loop are skipped. No points are given.
	 */
	private static void checkShipCollisions() {

		// check to see if the ship has hit any asteroids
		for(int asteroid = 0; asteroid < 20; ++asteroid) {

			if(asteroidSize[asteroid] > 0 && asteroidFrame[asteroid] == 0) {

				long dx = asteroidX[asteroid] - shipX;
				long dy = asteroidY[asteroid] - shipY;
				// for better collision detection, make the asteroid 4 pixels bigger
				long asteroidRadius = asteroidSize[asteroid] + 16384;
				if(shipFrame == 0 && (asteroidRadius * asteroidRadius) > (dx * dx) + (dy * dy)) {
					// the ship has hit an asteroid, start shrapnel
					asteroidFrame[asteroid] = 1;
					asteroidAngle[asteroid] = nextRandom(0, 360);
					long newAsteroidSize = asteroidSize[asteroid];

					if(shipFrame == 0 && asteroidLevel[asteroid] > 0) {
						// the asteroid will break apart into 2 chunks half the size
						newAsteroidSize >>= 1;

						int asteroidCopyX = asteroidX[asteroid];
						int asteroidCopyY = asteroidY[asteroid];

						// slow down the randomly spawned asteroid if it is a super fast one
						int speedDampener = (int)(((newAsteroidSize >> 12) * 3L) / 2L);
						spawnAsteroid(asteroidCopyX, asteroidCopyY, (int)newAsteroidSize, (((nextRandom(0, 12) - 6) << 12) / speedDampener), (((nextRandom(0, 12) - 6) << 12) / speedDampener), asteroidLevel[asteroid] - 1);
						spawnAsteroid(asteroidCopyX, asteroidCopyY, (int)newAsteroidSize, (((nextRandom(0, 12) - 6) << 12) / speedDampener), (((nextRandom(0, 12) - 6) << 12) / speedDampener), asteroidLevel[asteroid] - 1);
					}

					// destroy the ship
					++shipFrame;
					setMode(2);
				}
			}
		}
	}

	/**
	 * Points count only in play mode, so asteroids burst during the explosion add nothing. A new
	 * best updates highScore at once.
	 */
	private static void setScore(int newScore) {
		if(shooterMode == 1) {
			score = newScore;
			if(score > highScore) {
				highScore = score;
				newHighScore = true;
				hudDirty = true;
			}
		}
	}

	private static void setMode(int newMode) {
		shooterMode = newMode;
		fullRedraw = true;
	}

	private static void showResults() {
		setMode(3);
		// without a target score the outcome depends on beating the high score
		if (minigameDifficulty != 2) {
			if (minigameWon) {
				Engine.playSound(9, false);
			} else {
				Engine.playSound(14, false);
			}
		} else if (newHighScore) {
			Engine.playSound(9, false);
		} else {
			Engine.playSound(14, false);
		}
		for (int bullet = 0; bullet < 15; bullet++) {
			bulletEnabled[bullet] = false;
		}
	}
    public static short[] valueTable;
    public static boolean optionsChanged;
    public static int pagingLock;
    public static int startTime;
    public static boolean optionMenuClosed;
    public static int menuPage;
    /**
     * Set once a location is picked on screen 8; the screen then waits for its animation.
     */
    public static boolean travelChosen;
    public static short[] travelIconX = {59, 48, 62, 5, 106, 47, 103};
    public static short[] travelIconY = {64, 33, 80, 45, 99, 56, 54};
    public static byte[] travelOrder = {3, 1, 5, 0, 2, 6, 4};
    public static int gamePhase;
    public static int subStep;
    public static int otherLocation;
    /**
     * Select the prompt and the action of screen 58; its leave clears all three.
     */
    public static boolean confirmSave = false;
    public static boolean confirmNewGame = false;
    public static boolean confirmQuit = false;
    public static boolean restartMenuMusic = false;
    public static int scrollEnd;
    public static int scrollStep;
    public static int[] previousIndex = new int[8];
    public static int cachedId;

    /**
     * Each asteroid starts within 18 pixels of a field edge at a random spot along it, as a
     * 12-pixel, level 2 asteroid aimed toward (56, 56). Example: px 5, py 100 gives velocity (51
     * << 12) / 112 = 1865 and (-44 << 12) / 112 = -1609.
     */
    private static void spawnWave(int count) {
        for (int n = 0; n < count; n++) {
            int edge = nextRandom(0, 18);
            int along = nextRandom(0, 113);
            if (nextRandom(0, 100) < 50) {
                // Mirroring the offset puts the asteroid in the band along the opposite border
                // instead of the near one, so asteroids come in from both sides.
                edge = 113 - edge;
            }
            int px;
            int py;
            if (nextRandom(0, 100) < 50) {
                px = edge;
                py = along;
            } else {
                px = along;
                py = edge;
            }
            spawnAsteroid(px << 12, py << 12, 49152, (56 - px << 12) / 112, (56 - py << 12) / 112, 2);
        }
    }

    /**
     * Called when the explosion finishes; settles the result and opens the results mode.
     */
    public static void endShooterGame() {
        if (menuPage == 0) {
            scriptEnded = true;
        }
        // Once minigameWon is true it stays true. It also becomes true at difficulty 2, whose threshold
        // entry is 0, or when the score reaches the threshold for the current difficulty.
        if (!(minigameWon || minigameDifficulty == 2 || score >= targetScores[minigameDifficulty])) {
            minigameWon = false;
        } else {
            minigameWon = true;
        }
        showResults();
    }

    // Step handlers take an action: 0 update, 1 paint, 2 enter, 3 leave.
    private static void loadShooterGame(int action) {
        // Resource 9 stays open from enter to leave. Step 1 builds the background sprite, step 3
        // marks the game loaded and returns to screen 23, which then gets resume and repaints
        // whole.
        if (action == 0) {
            if (introStep == 1) {
                shooterBackground = new Sprite(10, true);
                shooterBackground.setPosition(64, 80);
            } else if (introStep == 3) {
                shooterLoaded = true;
                popScreen();
            }
            introStep++;
        } else if (action == 1) {
            drawProgress(introStep, 3);
        } else if (action == 2) {
            introStep = 0;
            showHint();
            MidletGame.loadResource(9, true);
        } else if (action == 3) {
            clearHint();
            clearScreen();
            MidletGame.closeResource();
        }
    }

    /**
     * Screen 64, a difficulty menu over another screen. Cancel pops it and applies the settings; a
     * choice stores the difficulty and sets chargeDone but leaves the menu open for its owner to
     * close.
     */
    private static void runMenuStep2(int action, int index) {
        if (action == 0) {
            dispatchScreenEvent(index - 1, 0);
            if (index != stackTop) {
                return;
            }
            int result = moveCursor(menuOptions.length, index, 262148, 2097408, -1);
            if (result == -1) {
                popScreen();
                App.applySettings();
            } else if (result >= 0) {
                minigameDifficulty = result;
                chargeDone = true;
                scriptEnded = false;
            }
        } else if (action == 1) {
            dispatchScreenEvent(index - 1, 1);
            drawMenu();
            showSoftkeys(0, 2);
        } else if (action == 2) {
            cursorRows[index] = 0;
            menuTitle = RhythmGame.getString(0, 79);
            menuOptions = new String[]{MidletGame.difficultyNames[0], MidletGame.difficultyNames[1]};
            clearScreen();
        } else if (action == 3) {
            menuTitle = null;
            menuOptions = null;
        } else if (action == 4) {
            // Resume repaints the screen below: stackTop is lowered for the call so that screen
            // draws as if it were on top, then put back.
            stackTop--;
            fullRedraw = true;
            dispatchScreenEvent(index - 1, 1);
            stackTop++;
        }
    }

    /**
     * Screen 8, the travel map. Choosing a location plays its selection animation; once it ends
     * the player moves there. Location 6 costs 30 minutes and opens screen 62, others go back to
     * the map. The late-evening and night rules match the map screen's.
     */
    private static void runTravelStep(int action, int index) {
        if (action == 0) {
            if (App.pauseIfBackPressed()) {
                return;
            }
            dispatchScreenEvent(index - 1, 0);
            if (index == stackTop) {
                selectorItem.update();
                if (travelChosen) {
                    byte slot = travelLocations[cursorRows[index]];
                    if (locationSprites[slot].isFinished()) {
                        Engine.location = targetLocation;
                        if (targetLocation == 6) {
                            setGameTime(gameTime + 30);
                            replaceTop(62);
                            return;
                        }
                        replaceTop(9);
                        return;
                    }
                } else {
                    // navigate also accepts left and right; -1 opens screen 27, a choice starts
                    // its animation (14 + id), and a cursor move swaps highlight animation 7 + id
                    // with the plain one.
                    int result = navigate(travelLocations.length, index);
                    if (result == -1) {
                        pushScreen(27);
                    } else if (result >= 0) {
                        byte slot = travelLocations[result];
                        travelChosen = true;
                        locationSprites[slot].setAnimation(14 + slot);
                        targetLocation = slot;
                    } else if (cursorRows[index] != previousIndex[index]) {
                        byte slot = travelLocations[cursorRows[index]];
                        locationSprites[slot].setAnimation(7 + slot);
                        byte other = travelLocations[previousIndex[index]];
                        locationSprites[other].setAnimation(other);
                    }
                }
                if (minigamePending) {
                    startPendingMinigame();
                    return;
                }
                int hour = currentHour;
                // The message for hour 22 is shown only once, tracked by lateNoticeShown.
                if (hour >= 22 && hour < 23 && !lateNoticeShown) {
                    selectOption(200);
                    lateNoticeShown = true;
                    return;
                }
                // Night runs from 23 until 8 and wraps past midnight. The first tick at night
                // shows a hint, and later ticks return the player to the current level's location
                // only once the dialog has finished (scriptEnded).
                if (hour >= 23 || hour < 8) {
                    if (!nightNoticeShown) {
                        selectOption(205);
                        nightNoticeShown = true;
                    } else if (scriptEnded) {
                        replaceTop(9);
                        if (Engine.location != MidletGame.homeLocations[Minigames.currentLevel - 1]) {
                            targetLocation = MidletGame.homeLocations[Minigames.currentLevel - 1];
                            locationLoaded = false;
                            arrivalScriptChecked = false;
                        }
                    }
                }
            }
        } else if (action == 4) {
            pauseGame();
        } else if (action == 1) {
            // A strip at the bottom is cleared, then the background, the unselected locations and
            // the selected one on top, with arrows at both sides of its name.
            graphics.setColor(0);
            graphics.fillRect(0, 148, 128, 12);
            graphics.drawImage(backgroundImage, 0, 0, 20);
            byte slot = travelLocations[cursorRows[index]];
            // Every open location except the selected one is drawn first, so the selected one is
            // painted on top.
            for (int i = 0; i < 7; i++) {
                if (openLocations[i] == 1 && slot != i) {
                    locationSprites[i].update();
                    locationSprites[i].paint(graphics);
                }
            }
            locationSprites[slot].update();
            locationSprites[slot].paint(graphics);
            App.smallFont.drawString(graphics, Engine.locationName(slot), 64, 131, 0, 3);
            selectorItem.setPosition(11, 130);
            selectorItem.setFlag(1, false);
            selectorItem.paint(graphics);
            selectorItem.setPosition(117, 130);
            selectorItem.setFlag(1, true);
            selectorItem.paint(graphics);
            statusBarDirty = true;
            drawStatusBar();
            if (index == stackTop && !travelChosen) {
                showSoftkeys(3, 2);
            }
        } else if (action == 2) {
            // The locations are listed in travelOrder and include only those whose flag is 1,
            // so the array length must equal what countOpenLocations returns.
            travelLocations = new byte[countOpenLocations()];
            int i = 0;
            for (int j = 0; j < 7; j++) {
                if (openLocations[travelOrder[j]] == 1) {
                    travelLocations[i++] = travelOrder[j];
                }
            }
            // The cursor starts on the piece for the current location. If no piece matches,
            // cursorRows keeps its old value.
            for (int j = 0; j < travelLocations.length; j++) {
                if (travelLocations[j] == Engine.location) {
                    cursorRows[index] = j;
                    break;
                }
            }
            byte slot = travelLocations[cursorRows[index]];
            for (int j = 0; j < 7; j++) {
                if (j == slot) {
                    locationSprites[j].setAnimation(7 + j);
                } else {
                    locationSprites[j].setAnimation(j);
                }
            }
            travelChosen = false;
            pauseGame();
            clearScreen();
        } else if (action == 3) {
            for (int i = 0; i < 7; i++) {
                if (locationSprites[i] != null) {
                    locationSprites[i].release();
                    locationSprites[i] = null;
                }
            }
            if (selectorItem != null) {
                selectorItem.release();
                selectorItem = null;
            }
            travelLocations = null;
            resumeGame();
        }
    }

    /**
     * Screen 37, loader of the travel map. gamePhase starts at -1, so the first update only
     * counts. Phase 0 paints the background into the back buffer with a tint for night (0) or
     * morning and evening (1), phase 1 builds the sprites, phase 2 swaps in screen 8, which takes
     * over the sprites.
     */
    private static void loadTravelMap(int action) {
        if (action == 0) {
            if (gamePhase != -1) {
                if (gamePhase == 0) {
                    MidletGame.loadResource(11, true);
                    Minigames.drawBackground();
                    int n = -1;
                    int period = timeOfDay();
                    if (period == 3) {
                        n = 0;
                    } else if (period == 0 || period == 2) {
                        n = 1;
                    }
                    if (n != -1) {
                        Sprite sprite = new Sprite(0);
                        sprite.setPosition(0, 0);
                        sprite.setAnimation(n);
                        sprite.update();
                        sprite.paint(backBuffer);
                        sprite.release();
                    }
                } else if (gamePhase == 1) {
                    selectorItem = new Sprite(1, true);
                    selectorItem.setAnimation(21);
                    locationSprites = new Sprite[7];
                    for (int i = 0; i < 7; i++) {
                        locationSprites[i] = new Sprite(1, true);
                        locationSprites[i].setPosition(travelIconX[i], travelIconY[i]);
                    }
                } else {
                    replaceTop(8);
                }
            }
            gamePhase++;
        } else if (action == 1) {
            drawProgress(gamePhase + 1, 3);
        } else if (action == 2) {
            Engine.clear();
            showHint();
            gamePhase = -1;
            running2 = true;
        } else if (action == 3) {
            clearHint();
            clearScreen();
        }
    }

    /**
     * Screen 41, the game loader. Steps 0 to 3 clear the old scene, save it if pending, reset
     * counters and set the clock; step 4 starts a new game when saveSlot is -1 or loads the saved
     * one; step 5 swaps in the day screen 6.
     */
    private static void runLoadStep(int action) {
        if (action == 0) {
            switch (subStep) {
                case 0:
                    Engine.clear();
                    MidletGame.releasePortraits(true);
                    subStep++;
                    break;
                case 1:
                    if (savePending) {
                        saveGame();
                    }
                    MidletGame.counters = new byte[8][6];
                    subStep++;
                    break;
                case 2:
                    // 1920 is day 1 at 8:00 (1440 + 480).
                    setGameTime(1920);
                    resetActionRepeats();
                    subStep++;
                    break;
                case 3:
                    statusBarShown = true;
                    subStep++;
                    break;
                case 4:
                    if (Engine.saveSlot == -1) {
                        lossCuePending = false;
                        resetGame();
                        Minigames.loadScript();
                        Engine.location = Minigames.startLocation;
                    } else {
                        loadGame();
                    }
                    if (Minigames.scriptFinished
                            && Minigames.stepActionIds[Minigames.currentStep].length > 0) {
                        Minigames.stepActionIds[Minigames.currentStep] = new int[0];
                    }
                    cachedId = 0;
                    subStep++;
                    break;
                // This case does not advance subStep, so replaceTop is the only way out of the
                // loader.
                case 5:
                    replaceTop(6);
                    break;
            }
        } else if (action == 1) {
            // With 47 as the total the bar reaches at most 5 * 128 / 47 = 13 pixels.
            drawProgress(subStep, 47);
        } else if (action == 2) {
            subStep = 0;
            fullRedraw = true;
            showHint();
            disabled = true;
        } else if (action == 3) {
            clearScreen();
        }
    }

    /**
     * Screen 50, a message box over the screen below; key 0x4000 (code -7) closes it.
     */
    private static void runBoxStep(int action, int index) {
        if (action == 0) {
            dispatchScreenEvent(index - 1, 0);
            if (index == stackTop && (keysPressed & 0x4000) != 0) {
                popScreen();
            }
        } else if (action == 1) {
            dispatchScreenEvent(index - 1, 1);
            drawFrame(boxX, boxY, boxWidth, boxHeight);
            App.smallFont.drawWrapped(graphics, messageText, boxX + (boxWidth >> 1),
                    boxY + (boxHeight >> 1), boxWidth - 6, boxHeight, 0, 3);
            drawSoftkeys(0, -1, 0);
        } else if (action == 2) {
            pauseGame();
            clearScreen();
        } else if (action == 3) {
            resumeGame();
            messageText = null;
        } else if (action == 4) {
            pauseGame();
        }
    }

    /**
     * Screen 56 offers travel (0), a walk to the other of locations 0 and 5 (1), and on level 4 at
     * location 5 a sleep event (2).
     */
    private static void runOptionStep(int action, int index) {
        if (action == 0) {
            dispatchScreenEvent(index - 1, 0);
            if (index == stackTop) {
                int result = moveCursor(menuOptions.length, index, 262148, 2097408, -1);
                if (result == -1) {
                    popScreen();
                } else if (result >= 0) {
                    popScreen();
                    // Example: on level 4 at location 5 with location 0 closed, the list has two
                    // lines, so row 1 is the sleep line and is turned into case 2.
                    if (result == 1 && Engine.location == 5 && Minigames.currentLevel == 4
                            && openLocations[0] != 1) {
                        result = 2;
                    }
                    switch (result) {
                        case 0:
                            travelRequested = true;
                            break;
                        case 1:
                            if (Engine.location != otherLocation) {
                                targetLocation = otherLocation;
                                locationLoaded = false;
                                arrivalScriptChecked = false;
                            }
                            break;
                        case 2:
                            Engine.reset();
                            Engine.startEvent(15, -1, 0);
                            initUnitState(0, 3);
                            break;
                    }
                }
            }
        } else if (action == 1) {
            dispatchScreenEvent(index - 1, 1);
            drawMenu();
            showSoftkeys(0, 2);
        } else if (action == 2) {
            cursorRows[index] = 0;
            // Location 0 pairs with 5, and any other location with 0.
            otherLocation = Engine.location == 0 ? 5 : 0;
            menuTitle = RhythmGame.getString(0, 47);
            String s1 = RhythmGame.getString(0, 48);
            // Location 5 on level 4 adds an extra line. Its middle line, naming the default
            // location, appears only when openLocations[0] is 1, which keeps this list in step with
            // the remap in the update branch.
            if (Engine.location == 5 && Minigames.currentLevel == 4) {
                if (openLocations[0] == 1) {
                    menuOptions = new String[]{
                            s1 + " " + RhythmGame.getString(0, 49), s1 + " "
                            + Engine.locationName(otherLocation), s1 + " "
                            + MidletGame.actionNames[14]};
                } else {
                    menuOptions = new String[]{
                            s1 + " " + RhythmGame.getString(0, 49), s1 + " "
                            + MidletGame.actionNames[14]};
                }
            } else {
                menuOptions = new String[]{s1 + " "
                    + RhythmGame.getString(0, 49), s1 + " "
                        + Engine.locationName(otherLocation)};
            }
            pauseGame();
            clearScreen();
        } else if (action == 3) {
            menuTitle = null;
            menuOptions = null;
            optionMenuClosed = true;
            resumeGame();
        } else if (action == 4) {
            pauseGame();
        }
    }

    /**
     * Screen 58, a yes/no prompt for saving, a new game or quitting, with the cursor starting on
     * row 1, the cancelling answer. Yes on quit stops the game loop, which then saves and exits;
     * yes on a new game clears the stack and opens the character select loader 40.
     */
    private static void runConfirmStep(int action, int index) {
        if (action == 0) {
            if (index == stackTop) {
                int result = moveCursor(menuOptions.length, index, 262148, 2097408, -1);
                if (result == -1) {
                    popScreen();
                } else if (result == 0) {
                    // With confirmSave set, a save is marked pending. The confirm prompt is skipped
                    // when confirmQuit will stop the game loop right after.
                    if (confirmSave) {
                        savePending = true;
                        if (!confirmQuit) {
                            App.saveAndReturnToMenu();
                        }
                    }
                    if (confirmQuit) {
                        screenChanged = true;
                        running = false;
                    } else if (confirmNewGame) {
                        replaceAll(40);
                    }
                } else if (result == 1) {
                    popScreen();
                    // restartMenuMusic is set only when the main menu (screen 1) is on top again.
                    if (screenStack[stackTop] == 1) {
                        restartMenuMusic = true;
                    }
                }
            }
        } else if (action == 4) {
            fullRedraw = true;
        } else if (action == 1) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            drawMenu();
            showSoftkeys(0, 2);
        } else if (action == 2) {
            // The prompt text depends on which flag is set, with confirmNewGame taking priority over
            // confirmQuit.
            if (confirmNewGame) {
                optionText = RhythmGame.getString(0, 14);
            } else if (confirmQuit) {
                optionText = RhythmGame.getString(0, 45);
            } else {
                optionText = RhythmGame.getString(0, 46);
            }
            cursorRows[index] = 1;
            fullRedraw = true;
            menuTitle = optionText;
            menuOptions = Engine.yesNoOptions;
        } else if (action == 3) {
            menuTitle = null;
            menuOptions = null;
            optionText = null;
            confirmSave = false;
            confirmNewGame = false;
            confirmQuit = false;
        }
    }

    /**
     * Screen 65, loading the main menu one step per update while forwarding update to the screen
     * below. Step 1 opens resource 8, steps 2 to 9 load portraits 0 to 7, step 10 writes pending
     * options and game data and loads the logo, 11 and 12 build the other sprites, 13 pops back to
     * the menu.
     */
    private static void loadMainMenu(int action, int index) {
        if (action == 0) {
            dispatchScreenEvent(index - 1, 0);
            if (introStep == 1) {
                MidletGame.loadResource(8, true);
            } else if (introStep >= 2 && introStep <= 9) {
                MidletGame.loadPortrait(introStep - 2, true);
            } else if (introStep == 10) {
                if (optionsChanged || savePending) {
                    saveOptions();
                }
                if (savePending) {
                    saveGame();
                }
                if (App.soundMode == 0) {
                    App.setSoundMode(-1);
                    App.applySettings();
                }
                MidletGame.loadResource(10, false);
                App.logoSprite = new Sprite(8, true);
            } else if (introStep == 11) {
                leftSprite = new Sprite(9, true);
            } else if (introStep == 12) {
                App.hintSprite = new Sprite(11, true);
                MidletGame.closeResource();
            } else if (introStep == 13) {
                popScreen();
            }
            introStep++;
        } else if (action == 1) {
            drawProgress(introStep, 13);
        } else if (action == 2) {
            showHint();
            introStep = 0;
        } else if (action == 3) {
            clearHint();
            clearScreen();
            App.menuLoaded = true;
            restartMenuMusic = true;
        }
    }

    /**
     * Screen 70, a panel showing the player's sprite in animation 27. Confirm closes both this
     * panel and the screen under it; leaving clears the current step's action ids.
     */
    private static void runPanelStep(int action, int index) {
        if (action == 0) {
            dispatchScreenEvent(index - 1, 0);
            if (index == stackTop) {
                confirmItem.update();
                if ((keysPressed & 0x408020) != 0) {
                    popScreen();
                    popScreen();
                }
            }
        } else if (action == 1) {
            graphics.setColor(16777215);
            graphics.fillRect(2, 43, 122, 16);
            graphics.setColor(545965);
            graphics.fillRect(2, 59, 122, 59);
            graphics.setColor(16777215);
            graphics.fillRect(2, 42, 122, 1);
            graphics.fillRect(2, 118, 122, 1);
            graphics.fillRect(1, 42, 1, 77);
            graphics.fillRect(124, 42, 1, 77);
            graphics.setColor(0);
            graphics.fillRect(125, 45, 2, 76);
            graphics.fillRect(4, 119, 122, 2);
            App.titleFont.drawString(graphics, RhythmGame.getString(0, 88), 64, 51, 0, 3);
            confirmItem.paint(graphics);
            drawSoftkeys(-1, 2, 0);
        } else if (action == 2) {
            pauseGame();
            confirmItem = new Sprite();
            // The panel sprite shares the player sprite's data, so nothing is loaded.
            confirmItem.data = actorSprites[0].data;
            confirmItem.setAnimation(27);
            confirmItem.setPosition(64, 106);
            clearScreen();
        } else if (action == 3) {
            Minigames.stepActionIds[Minigames.currentStep] = new int[0];
            confirmItem = null;
            resumeGame();
        } else if (action == 4) {
            pauseGame();
            fullRedraw = true;
            stackTop--;
            // stackTop is lowered around the call so the screen below also draws its top-only
            // parts.
            dispatchScreenEvent(index - 1, 1);
            stackTop++;
        }
    }

    /**
     * Screen 71, the credits. The text is rendered one 9-pixel line at a time into a 153-row ring
     * buffer while the view scrolls 2 pixels per frame; the continue prompt 73 replaces it after
     * the last line or on key 0x4000.
     */
    private static void runCreditsStep(int action, int index) {
        if (action == 0) {
            if (index == stackTop) {
                scrollY -= 2;
                scrollStep += 2;
                // a new text line is rendered every 9 pixels of scrolling
                if (scrollStep >= 9) {
                    advanceScroll();
                    scrollStep %= 9;
                }
                if (scrollY < scrollEnd || (keysPressed & 0x4000) != 0) {
                    replaceTop(73);
                }
            }
        } else if (action == 1) {
            if (index == stackTop) {
                graphics.setClip(0, 0, 128, 160);
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                graphics.setClip(0, 8, 128, 144);
                if (scrollY < 0) {
                    // the back buffer wraps around, so draw it in two pieces
                    int top = -scrollY % 153;
                    // Example: scrollY -20 gives top 20 and rest 133: rows 20 to 152 go to y 8 and
                    // rows 0 to 19 to y 141.
                    int rest = 153 - top;
                    graphics.drawRegion(backgroundImage, 0, top, 128, rest, 0, 0, 8, 20);
                    graphics.drawRegion(backgroundImage, 0, 0, 128, top, 0, 0, 8 + rest, 20);
                } else {
                    graphics.drawImage(backgroundImage, 0, 8 + scrollY, 20);
                }
                graphics.setClip(0, 0, 128, 160);
                drawSoftkeys(1, -1, 0);
            }
        } else if (action == 2) {
            creditsText = RhythmGame.getString(3, 10);
            for (int i = 1; i <= 8; i++) {
                creditsText = creditsText + RhythmGame.getString(3, i) + "||";
            }
            creditsText = creditsText + RhythmGame.getString(3, 11);
            // The return value is used as the number of wrapped lines.
            creditsLineCount = App.smallFont.drawWrapped(graphics, creditsText, 64, 0, 128, 0, 9, 65536);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 128, 160);
            scrollY = 153;
            scrollEnd = -(creditsLineCount * 9);
            scrollStep = 0;
            creditsLineIndex = 0;
            Engine.playSound(0, false);
            pauseGame();
        } else if (action == 3) {
            creditsText = null;
            resumeGame();
        } else if (action == 4) {
            pauseGame();
        }
    }

    private static void advanceScroll() {
        int lineY = creditsLineIndex * 9 % 153;
        int curBufYOff = -(creditsLineIndex * 9 / 153 * 153);
        backBuffer.setColor(0);
        backBuffer.fillRect(0, lineY, 128, 9);
        if (creditsLineIndex < creditsLineCount) {
            App.smallFont.drawLine(backBuffer, creditsText, curBufYOff, 9, creditsLineIndex);
        }
        creditsLineIndex++;
    }

    /**
     * Screen 73: yes writes the current state and reloads it through the loader (saveSlot 0); no
     * saves and returns to the menu.
     */
    private static void runContinueStep(int action, int index) {
        if (action == 0) {
            if (index == stackTop) {
                int result = moveCursor(menuOptions.length, index, 262148, 2097408, -1);
                if (result == 0) {
                    Engine.saveSlot = 0;
                    savePending = true;
                    replaceAll(41);
                } else if (result == 1) {
                    savePending = true;
                    App.saveAndReturnToMenu();
                }
            }
        } else if (action == 1) {
            if (index == stackTop) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                drawMenu();
                showSoftkeys(-1, 2);
            }
        } else if (action == 2) {
            cursorRows[index] = 0;
            menuTitle = RhythmGame.getString(0, 90);
            menuOptions = Engine.yesNoOptions;
            pauseGame();
            clearScreen();
        } else if (action == 3) {
            menuTitle = null;
            menuOptions = null;
            resumeGame();
        } else if (action == 4) {
            pauseGame();
        }
    }
    public static Sprite titleSprite;
    public static Sprite popupSprite;
    public static int savedClipX, savedClipY, savedClipWidth, savedClipHeight;
    public static int availableMask;
    public static int leadStartTime;
    public static int lastCompleted;
    public static boolean cursorMovedUp = false;
    public static boolean cursorMovedDown = false;
    public static boolean menuLocked = false;
    public static int scrollOffset;
    public static int activeCount;

    /**
     * Screen 74, the title. Confirm (code -5 or key 5) plays sound 2, makes the main menu the base
     * screen and pushes its loader 65 on top.
     */
    private static void runPressKeyStep(int event, int index) {
        if (event == 0) {
            dispatchScreenEvent(index - 1, 0);
            if (index == stackTop && (keysPressed & 0x400020) != 0) {
                Engine.playSound(2, false);
                replaceTop(1);
                pushScreen(65);
            }
        } else if (event == 1) {
            if (index == stackTop) {
                int topHeight = 56;
                int bottomY = topHeight + 49;
                graphics.setColor(0x1C0201);
                graphics.fillRect(0, 0, 128, topHeight);
                graphics.setColor(0xFE6509);
                graphics.fillRect(0, bottomY, 128, 57);
                overlaySprite.setPosition(64, 80);
                overlaySprite.paint(graphics);
                // blinking prompt
                if ((frameCount & 15) < 8) {
                    App.mainFont.drawString(graphics, RhythmGame.getString(0, 15), 64, 120, 0, 1);
                }
            }
        } else if (event == 2) {
            Engine.playSound(0, false);
        } else if (event == 3) {
            if (overlaySprite != null) {
                overlaySprite.release();
                overlaySprite = null;
            }
        }
    }

    /**
     * One saved clip, so calls must not nest.
     */
    private static void saveClip(Graphics g) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
    }

    private static void restoreClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Draws a slanted band of 2-pixel-wide columns, each shifted by one pixel from the last.
     * Example: vertical, start 10, span 6, pos 50 fills columns at x 10, 12, 14 with tops 50, 51,
     * 52. With vertical false the band runs from start - span + 2 to start + 2, the slope is
     * reversed and it starts from pos + span / 2 - 1.
     */
    private static void drawStripes(Graphics g, int color, int height, int start, int pos, int span, boolean vertical,
            boolean reverse) {
        // step is -1 when reversed and 1 otherwise.
        int step = reverse ? -1 : 1;
        int from = vertical ? start : start - span + 2;
        int to = vertical ? start + span : start + 2;
        if (!vertical) {
            pos += (span >> 1) - 1;
            step = -step;
        }
        g.setColor(color);
        for (int x = from; x < to; x += 2) {
            g.fillRect(x, pos, 2, height);
            pos += step;
        }
    }

    /**
     * Same slant as drawStripes, but with image tiles stacked down each column and clipped to the
     * band's width.
     */
    private static void tileImageStrip(Graphics g, Image image, int length, int start, int offset, int extent,
            boolean vertical, boolean reverse) {
        int from = vertical ? start : start - extent + 2;
        int to = vertical ? start + extent : start + 2;
        int width = image.getWidth();
        int tileH = image.getHeight() - (width / 2) + 1;
        int stepY = (reverse ? -width : width) / 2;
        if (!vertical) {
            offset += (extent >> 1) - (width >> 1);
            stepY = -stepY;
        }
        saveClip(g);
        g.setClip(from, 0, extent, 160);
        for (int x = from; x < to; x += width) {
            int yEnd = offset + length;
            for (int y = offset; y < yEnd; y += tileH) {
                g.drawImage(image, x, y, 0);
            }
            offset += stepY;
        }
        restoreClip(g);
    }

    /**
     * Tiles the image from (x, y) until w by h is covered; the last row and column may reach past
     * it.
     */
    private static void tileImage(Graphics g, Image image, int x, int y, int w, int h) {
        int width = image.getWidth();
        int height = image.getHeight();
        for (int row = y; row < y + h; row += height) {
            for (int col = x; col < x + w; col += width) {
                g.drawImage(image, col, row, 0);
            }
        }
    }

    /**
     * Draws a room in a slanted view: floor, outer edges, two walls as image tiles or palette
     * colours, then light and dark edge lines on top. Later calls paint over earlier ones, so the
     * order matters.
     */
    public static void drawRoom(Graphics graphics, int x, int y, int rows, int cols) {
        // Sizes are in 16-pixel units halved; e.g. rows 4 gives halfA 32.
        int halfA = rows * 16 / 2;
        int halfB = cols * 16 / 2;
        int topStripH = 6;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        if (images[0] != null) {
            tileImage(graphics, images[0], x - halfA, y + topStripH + Engine.wallHeight + 2, halfA + halfB,
                    (halfA + halfB) / 2);
        } else {
            fillBlock(graphics, palette[0], x, y, halfA, halfB);
        }
        drawStripes(graphics, 0, halfB, x - halfA - topStripH, y + topStripH +
                Engine.wallHeight + halfA / 2, topStripH + halfB, true, false);
        drawStripes(graphics, 0, halfA, x + halfB + topStripH - 2, y + topStripH +
                Engine.wallHeight + halfB / 2, topStripH + halfA, false, false);
        drawStripes(graphics, palette[4],
                topStripH, x - 2, y, halfB + topStripH, true, false);
        drawStripes(graphics, palette[4],
                topStripH, x - 2, y, halfA + topStripH, false, false);
        if (images[2] != null) {
            tileImageStrip(graphics, images[2],
                    Engine.wallHeight, x, y + topStripH, halfB, true, false);
        } else {
            drawHalfBlock(graphics, palette[2],
                    x, y, halfB, true);
        }
        if (images[1] != null) {
            tileImageStrip(graphics, images[1],
                    Engine.wallHeight, x - 2, y + topStripH, halfA, false, false);
        } else {
            drawHalfBlock(graphics, palette[1],
                    x, y, halfA, false);
        }
        drawStripes(graphics, 0x808080, 2,
                x, y + topStripH + Engine.wallHeight, halfB, true, false);
        drawStripes(graphics, 0x404040, 2,
                x - 2, y + topStripH + Engine.wallHeight, halfA, false, false);
        drawStripes(graphics, 0x808080, topStripH,
                x - halfA - topStripH, y + topStripH + Engine.wallHeight +
                        halfA / 2,
                topStripH + halfB, true, false);
        drawStripes(graphics, 0x404040, topStripH,
                x + halfB + topStripH - 2, y + topStripH + Engine.wallHeight + halfB / 2,
                topStripH + halfA, false, false);
        drawStripes(graphics, palette[4],
                Engine.wallHeight + 2, x - halfA - topStripH, y + topStripH - 2 +
                        halfA / 2,
                topStripH, true, false);
        drawStripes(graphics, palette[4],
                Engine.wallHeight + 2, x + halfB, y + topStripH + halfB / 2, topStripH, true,
                true);
    }

    /**
     * Floor fallback: a plain rectangle below the wall line.
     */
    private static void fillBlock(Graphics g, int color, int x, int y, int half, int extra) {
        g.setColor(color);
        g.fillRect(x - half, 6 + Engine.wallHeight + 2 + y, half + extra, (half + extra) / 2);
    }

    /**
     * Wall fallback: a solid band of wall height.
     */
    private static void drawHalfBlock(Graphics g, int color, int x, int y, int span, boolean vertical) {
        drawStripes(g, color, Engine.wallHeight, x - 2, y + 6, span, vertical, false);
    }

    public static void setGameTime(int time) {
        gameTime = time;
        // time is counted in minutes; a week has 10080 of them
        currentDay = time % 10080 / 1440;
        // Example: 1920 gives day 1 and hour 8.
        currentHour = time % 1440 / 60;
    }

    // absolute time of the given minute of the day that lies dayOffset days after the current one
    private static int timeOnDay(int dayOffset, int minutes) {
        // Example: gameTime 2000 (day 1, 9:20) and timeOnDay(1, 480) give (1 + 1) * 1440 + 480 =
        // 3360.
        return (gameTime / 1440 + dayOffset) * 1440 + minutes;
    }

    // part 0: hour on a 12-hour clock, otherwise 1 for PM and 0 for AM
    private static int hourPart(int time, int part) {
        int hour;
        // A time of 0 or the current time uses the cached currentHour. Example: hour 13 gives 1
        // for both parts; hour 0 gives 12 and 0.
        if (time != 0 && time != gameTime) {
            hour = time % 1440 / 60;
        } else {
            hour = currentHour;
        }
        if (part == 0) {
            if (hour % 12 == 0) {
                return 12;
            }
            return hour % 12;
        }
        if (hour >= 12) {
            return 1;
        }
        return 0;
    }

    /**
     * Builds hh:mm on a 12-hour clock plus the AM or PM string. Example: 830 is 13:50 and gives
     * 01:50 followed by string 19.
     */
    public static String formatTime(int time) {
        return new StringBuffer().append(twoDigits(hourPart(time, 0))).append(":").append(twoDigits(time % 60))
                .append(amPmLabel(time)).toString();
    }

    /**
     * Two digits for 0 to 99, built from character codes where 48 is '0'.
     */
    private static String twoDigits(int value) {
        String prefix = "";
        String result;
        if (value < 10) {
            String head = new StringBuffer().append(prefix).append("0").toString();
            result = new StringBuffer().append(head).append((char) (48 + value)).toString();
        } else {
            String head = new StringBuffer().append(prefix).append((char) (48 + value / 10)).toString();
            result = new StringBuffer().append(head).append((char) (48 + value % 10)).toString();
        }
        return result;
    }

    private static String amPmLabel(int time) {
        if (hourPart(time, 1) == 0) {
            return RhythmGame.getString(0, 18);
        }
        return RhythmGame.getString(0, 19);
    }

    // 0 morning, 1 day, 2 evening, 3 night
    public static int timeOfDay() {
        int hour;
        int period;
        // 6:00 to 8:59 is morning, 9:00 to 18:59 day, 19:00 to 20:59 evening, and 21:00 to 5:59
        // night.
        if ((hour = currentHour) >= 6 && hour < 21) {
            if (hour < 9) {
                period = 0;
            } else if (hour >= 19) {
                period = 2;
            } else {
                period = 1;
            }
        } else {
            period = 3;
        }
        return period;
    }

    /**
     * Layout: big-endian u16 slot count, then per slot 23 bytes followed by six 4-byte ints, 47
     * bytes in all. The raw entry is dropped afterwards.
     */
    public static void loadEvents() {
        byte[] data = MidletGame.readEntry(2);
        int pos = 0;
        slotCount = (short) (((data[0] & 0xff) << 8) + (data[1] & 0xff));
        pos += 2;
        slotData = new byte[slotCount][23];
        eventTable = new int[slotCount][6];
        for (int slot = 0; slot < slotCount; slot++) {
            System.arraycopy(data, pos, slotData[slot], 0, 23);
            pos += 23;
            for (int k = 0; k < 6; k++) {
                // big-endian 32-bit values
                eventTable[slot][k] = ((data[pos + 0] & 0xff) << 24) + ((data[pos + 1] & 0xff) << 16)
                        + ((data[pos + 2] & 0xff) << 8) + (data[pos + 3] & 0xff);
                pos += 4;
            }
        }
        MidletGame.entryData[2] = null;
    }

    /**
     * All 32 slot bits available, no event scheduled.
     */
    private static void resetEvents() {
        availableMask = -1;
        lastCompleted = 0;
        eventState = 0;
        chosenSlot = -1;
        eventStage = 0;
    }

    private static void updateEvents() {
        // A new event is only scheduled when none is pending (eventState 0), other characters walk
        // the place (paths in use) and the party is idle or empty.
        if (eventState == 0 && isFreeTime() && Engine.activeCount() > 0
                && (Minigames.scriptFinished || Minigames.stepPairs[Minigames.currentStep].length == 0)) {
            int tries = 0;
            // The search starts at a random slot and steps forward with wrap-around, skipping
            // slots already done, slots whose member is the player's character, and those
            // Minigames.checkPair rejects; after slotCount tries it gives up with -1.
            byte slot = (byte) nextRandom(0, slotCount - 1);
            // look for a slot that is still available and free to be scheduled
            while ((availableMask & 1 << slot) == 0 || slotData[slot][0] == Minigames.currentLevel
                    || Minigames.checkPair(slotData[slot][0], slotData[slot][1]) != 0) {
                slot = (byte) ((slot + 1) % slotCount);
                tries++;
                if (tries >= slotCount) {
                    slot = -1;
                    break;
                }
            }
            if (slot >= 0) {
                byte kind;
                // Kind 0 is an afternoon event (12 to 17 o'clock), 1 an evening one (18 to 20),
                // and 2 picks one of them at random.
                if ((kind = slotData[slot][2]) == 2) {
                    kind = (byte) nextRandom(0, 1);
                }
                int hour;
                if (kind == 0) {
                    hour = nextRandom(12, 17);
                } else {
                    hour = nextRandom(18, 20);
                }
                int lead = eventTable[slot][5];
                int when = timeOnDay(0, hour * 60);
                // The event is moved to the next day when today's time leaves less than the slot's
                // lead time, and also whenever today's time has already passed.
                if (when - gameTime < lead || when < gameTime) {
                    when = timeOnDay(1, hour * 60);
                }
                currentSlot = slot;
                eventStage = 0;
                nextEventTime = when;
                // leadStartTime is the moment the lead period opens, the event time minus the slot's lead
                // from eventTable column 5.
                leadStartTime = when - eventTable[slot][5];
                eventState = 1;
            }
        }
        // Example: an event at 18:00 with lead 120 reaches stage 1 at 16:00, attaches the member's
        // script from 17:30 until 18:59 if it takes place at the current location, and if still
        // below stage 5 at 19:00 is marked missed (5).
        if (eventState == 1) {
            if (gameTime >= nextEventTime + 60 && eventStage < 5) {
                eventStage = 5;
            } else if (gameTime >= nextEventTime - 30 && gameTime < nextEventTime + 60 && eventStage < 7) {
                if (slotData[currentSlot][1] == Engine.location) {
                    byte member = slotData[currentSlot][0];
                    unitEventScripts[member] = eventTable[currentSlot][2];
                    unitEventSlots[member] = currentSlot;
                }
            } else if (eventStage == 2 && gameTime >= nextEventTime - 60) {
                eventStage = 3;
            } else if (eventStage == 0 && gameTime >= leadStartTime) {
                eventStage = 1;
            }
        }
        // The event finishes when a dialogue or mini-game ends whose script belongs to it.
        if ((scriptEnded || minigameEnded) && eventState == 1
                && (MidletGame.scriptId == eventTable[currentSlot][3] || MidletGame.scriptId == eventTable[currentSlot][2]
                        || MidletGame.scriptId == eventWinScript || MidletGame.scriptId == eventLoseScript)) {
            // Once a mini-game has ended at stage 7, the outcome depends on minigameWon: 0 applies
            // stat changes, 1 only records completion.
            if (minigameEnded && eventStage == 7) {
                finishEvent(minigameWon ? 0 : 1);
                return;
            }
            if (eventStage == 6) {
                finishEvent(2);
            }
        }
    }

    // outcome 0 applies the slot's stat changes; 0 and 1 record the completion time
    private static void finishEvent(int outcome) {
        short member = slotData[currentSlot][0];
        if (outcome == 0) {
            byte[] statGains = new byte[4];
            byte[] staminaGains = new byte[8];
            for (int k = 0; k < 4; k++) {
                // Repeats 0 and action -1 mean no halving and no action bonus; stamina gains come
                // from bytes 3, 5, up to 13 for units 1 to 6.
                statGains[k] = calcStatDelta(k, slotData[currentSlot][15 + (k << 1)], 0, -1);
            }
            for (int k = 1; k <= 6; k++) {
                staminaGains[k] = slotData[currentSlot][3 + ((k - 1) << 1)];
            }
            MidletGame.setResults(statGains, staminaGains, 0);
            resultPanelPending = true;
        }
        if (outcome == 0 || outcome == 1) {
            lastDoneTime[member] = gameTime;
        }
        // Every outcome frees the member and removes the slot's bit, so that slot is not chosen
        // again.
        unitEventScripts[member] = -1;
        unitEventSlots[member] = -1;
        lastCompleted = nextEventTime;
        availableMask &= ~(1 << currentSlot);
        eventState = 0;
        chosenSlot = -1;
    }

    // 1: the member is at the event's area, 2: only the member or only the area matches, 0: no event now
    private static int eventStatus(int member, int area) {
        if (eventState == 1 && gameTime >= nextEventTime - 30 && gameTime < nextEventTime + 60) {
            if (member == slotData[currentSlot][0]) {
                if (slotData[currentSlot][1] == area) {
                    return 1;
                }
                return 2;
            }
            if (slotData[currentSlot][1] == area) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * During the event window, returns the event's member when another unit asks about the event's
     * location, or -1.
     */
    private static int eventPartnerAt(int member, int area) {
        if (eventState == 1 && gameTime >= nextEventTime - 30 && gameTime < nextEventTime + 60
                && member != slotData[currentSlot][0] && slotData[currentSlot][1] == area) {
            return slotData[currentSlot][0];
        }
        return -1;
    }

    /**
     * footerColor -1 leaves the footer alone; icon -1 draws nothing on that side.
     */
    public static void drawSoftkeys(int right, int left, int footerColor) {
        if (footerColor >= 0) {
            drawFooterBar(footerColor);
        }
        if (right != -1) {
            drawSoftkey(right, 125, 160);
        }
        if (left != -1) {
            drawSoftkey(left, 3, 160);
        }
    }

    public static void showSoftkeys(int right, int left) {
        drawSoftkeys(right, left, -1);
    }

    /**
     * The icon at x 125 is moved left by its own width so its right edge sits there.
     */
    private static void drawSoftkey(int icon, int x, int y) {
        softkeySprite.setAnimation(icon);
        softkeySprite.setPosition(x, y);
        if (x == 125) {
            int w = softkeySprite.data.getWidth(icon, 0);
            softkeySprite.setPosition(x - w, y);
        }
        softkeySprite.paint(graphics);
    }

    public static void drawFooterBar(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 149, 128, 11);
    }

    /**
     * 786452 adds code -3 and key 4 to up, and 3146048 adds code -4 and key 6 to down, so left and
     * right move the cursor too.
     */
    private static int navigate(int count, int index) {
        return moveCursor(count, index, 786452, 3146048, -1);
    }

    // returns the chosen index, -1 when cancelled, -2 while still choosing
    public static int moveCursor(int count, int index, int upMask, int downMask, int visible) {
        cursorMovedUp = false;
        cursorMovedDown = false;
        // previousIndex lets callers see whether the cursor moved this frame. Rows wrap: up from 0
        // with three items goes to 2. visible -1 turns scrolling off.
        previousIndex[index] = cursorRows[index];
        if (visible != -1) {
            if (cursorRows[index] < scrollOffset) {
                scrollOffset = cursorRows[index];
            } else if (cursorRows[index] >= scrollOffset + visible) {
                scrollOffset = cursorRows[index] - visible + 1;
            }
        }
        if ((keysPressed & upMask) != 0) {
            cursorMovedUp = true;
            cursorRows[index]--;
            if (visible != -1 && cursorRows[index] < scrollOffset) {
                scrollOffset = cursorRows[index];
            }
            if (cursorRows[index] < 0) {
                cursorRows[index] = count - 1;
                if (visible != -1) {
                    scrollOffset = Math.max(cursorRows[index] - visible + 1, 0);
                }
            }
        } else if ((keysPressed & downMask) != 0) {
            cursorMovedDown = true;
            cursorRows[index]++;
            if (visible != -1 && cursorRows[index] >= scrollOffset + visible) {
                scrollOffset = Math.max(cursorRows[index] - visible + 1, 0);
            }
            if (cursorRows[index] >= count) {
                cursorRows[index] = 0;
                if (visible != -1) {
                    scrollOffset = 0;
                }
            }
        } else {
            // In mode 4 on screen 23 only the 0x8000 key confirms; in every other case any key in
            // 0x408020 does.
            if (((screenStack[stackTop] == 23) &&
                    (shooterMode == 4) &&
                    ((keysPressed & 0x8000) != 0)) ||
                    (((screenStack[stackTop] != 23) ||
                            (shooterMode != 4)) &&
                    ((keysPressed & 0x408020) != 0))) {
                if (!menuLocked) {
                    if (screenStack[stackTop] == 39 && characterSelectStep == 0) {
                        Engine.stopMusic();
                    }
                    Engine.playSound(2, false);
                }
                return cursorRows[index];
            }
            if ((keysPressed & 0x4000) != 0) {
                // Reads the screen below, so stackTop must be at least 1 when cancelling.
                if ((screenStack[stackTop - 1] == 1) && App.menuMode == 0) {
                    restartMenuMusic = true;
                }
                return -1;
            }
        }
        return -2;
    }

    /**
     * Filled rectangle with a one-pixel border and a one-pixel shadow outside the right and bottom
     * edges.
     */
    public static void drawFrame(int x, int y, int w, int h) {
        graphics.setColor(0xF4FFFF);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(18568);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        graphics.setColor(11862);
        graphics.fillRect(x + 1, y + h, w, 1);
        graphics.fillRect(x + w, y + 1, 1, h);
    }

    public static void drawTitledFrame(int x, int y, int w, int h, String title) {
        graphics.setColor(0xF4FFFF);
        graphics.fillRect(x, y, w, 14);
        graphics.setColor(0x1F83FF);
        graphics.fillRect(x + 1, y + 1, w - 2, 15);
        App.mainFont.drawString(graphics, title, x + 6, y + 1 + 7, 0, 2);
        drawFrame(x, y + 14, w, h - 14);
        graphics.setColor(11862);
        graphics.fillRect(x + 1, y + h, w, 1);
        graphics.fillRect(x + w, y + 1, 1, h);
    }

    /**
     * Dark 50 by 24 box with sprite frame 2 centred in it.
     */
    public static void drawBadge(int x, int y) {
        graphics.setColor(1052688);
        graphics.fillRect(x, y, 50, 24);
        App.cursorSprite.setAnimation(2);
        App.cursorSprite.setPosition(x + 25, y + 12);
        App.cursorSprite.paint(graphics);
    }

    /**
     * Draws menuTitle and menuOptions centred on y 80. The title is measured first: its line count
     * times 9 plus 4. Example: two options without a title are 12 + 2 + 12 = 26 pixels high,
     * starting at y 67. The highlight uses cursorRows[stackTop], so it shows the top screen's row.
     */
    public static void drawMenu() {
        int statusHeight = 0;
        if (menuTitle != null) {
            statusHeight = App.mainFont.drawWrapped(graphics, menuTitle, 0, 0, 110, 0, 0,
                    (1 << 16)) * 9 + 4;
        }
        int height = 12 + 2 + (menuOptions.length - 1) * 12;
        if (menuTitle != null) {
            height += statusHeight + 2;
        }
        int top = 80 - (height >> 1);
        int boxTop = top;
        int left = 4;
        int width = 120;
        graphics.setColor(0xffffff);
        graphics.fillRect(left, top, width, height);
        top++;
        if (menuTitle != null) {
            graphics.setColor(0x1F83FF);
            graphics.fillRect(left + 1, top, width - 2, statusHeight);
            App.mainFont.drawWrapped(graphics, menuTitle, 64, top + (statusHeight >> 1), 110, 0, 9, 3);
            top += statusHeight + 2;
        }
        graphics.setColor(0x0854AD);
        graphics.fillRect(left + 1, top, width - 2, (menuOptions.length - 1) * 12 + 12);
        top += 6;
        for (int line = 0; line < menuOptions.length; line++) {
            // The highlighted row uses the selection stored for the current stackTop.
            if (line == cursorRows[stackTop]) {
                graphics.setColor(0xF1601A);
                graphics.fillRect(left + 1, top - 6, width - 2, 12);
                App.cursorSprite.setAnimation(5);
                App.cursorSprite.setPosition(left + 9 + 5, top - 6 + 4);
                App.cursorSprite.setFlag(1, true);
                App.cursorSprite.paint(graphics);
                App.cursorSprite.setFlag(1, false);
            }
            App.mainFont.drawString(graphics, menuOptions[line], 64, top, 0, 3);
            top += 12;
        }
        graphics.setColor(12636);
        graphics.fillRect(left + 1, boxTop + height, width, 1);
        graphics.fillRect(left + width, boxTop + 1, 1, height - 1);
    }

    /**
     * White page with the badge, the wrapped title and the side arrow; offset moves the arrow and
     * the frame left.
     */
    public static void drawTitleScreen(String title, boolean framed, int offset) {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 128, 160);
        drawBadge(0, 0);
        App.titleFont.drawWrapped(graphics, title, 126, 23, 70, 0, 0, 40);
        graphics.setClip(0 - offset, 26, 24, 122);
        App.scrollArrow.setPosition(0 - offset, 26);
        App.scrollArrow.paint(graphics);
        graphics.setClip(0, 0, 128, 160);
        if (framed) {
            graphics.setColor(0x0854AD);
            graphics.fillRect(26 - offset, 26, 101 + offset + 1, 122);
        }
    }

    /**
     * Loading text with dots that cycle every four frames.
     */
    public static void drawLoadingStrip() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 150, 70, 11);
        drawLoadingText(App.smallFont, frameCount, 35, 154, 0, 3);
    }
	public static int gameState2;
	public static int bestScore2;
	public static int timeBeforeSkip;
	public static String[] loadingTexts;
	public static int staminaCappedUnit;

	/**
	 * The texts are built once. The dots come from index & 3: none, one, two or three. After
	 * setText, data.advance is taken as the width: with flag bit 1 the base text is centred on x,
	 * otherwise the text with three dots is right-aligned at x, so the start stays fixed while
	 * dots appear.
	 */
	public static void drawLoadingText(Sprite sprite, int index, int x, int y, int anchor, int flags) {
		if (loadingTexts == null) {
			loadingTexts = new String[5];
			loadingTexts[0] = RhythmGame.getString(0, 16);
			loadingTexts[1] = "";
			loadingTexts[2] = ".";
			loadingTexts[3] = "..";
			loadingTexts[4] = "...";
		}

		if ((flags & 1) != 0) {
			sprite.setText(loadingTexts[0]);
			sprite.drawString(graphics, loadingTexts[0] + loadingTexts[1 + (index & 0x3)], x - (sprite.data.advance >> 1), y, anchor, (flags | 4) & ~1);
		} else {
			sprite.setText(loadingTexts[0] + loadingTexts[4]);
			sprite.drawString(graphics, loadingTexts[0] + loadingTexts[1 + (index & 0x3)], x - sprite.data.advance, y, anchor, (flags | 4) & ~8);
		}
	}

	private static void drawStatusBar() {
		if (statusBarShown && !App.hidden) {
			// statusBarDirty forces all three panels to redraw. It is cleared at the end, so later
			// calls repaint only the panels whose changed flag is set.
			if (statusBarDirty || timeChanged) {
				// Time panel at x 0 to 40, day panel at 40 to 88, gold panel at 88 to 127.
				graphics.setColor(0xFFFFFF);
				graphics.drawRect(0, 0, 40, 12);
				graphics.setColor(0x146AD3);
				graphics.fillRect(1, 1, 39, 11);
				App.drawLabel(formatTime(gameTime), 3, 3, 0);
				lastTimeShown = gameTime;
				timeChanged = false;
			}

			if (statusBarDirty || dayChanged) {
				graphics.setColor(0xFFFFFF);
				graphics.drawRect(40, 0, 48, 12);
				graphics.setColor(0x146AD3);
				graphics.fillRect(40, 1, 48, 11);
				App.drawLabel(MidletGame.dayNames[currentDay], 40, 3, 0);
				lastDayShown = currentDay;
				dayChanged = false;
			}

			if (statusBarDirty || goldChanged) {
				graphics.setColor(0xFFFFFF);
				graphics.drawRect(88, 0, 39, 12);
				graphics.setColor(0x146AD3);
				graphics.fillRect(88, 1, 39, 11);
				App.drawLabel("$" + gold, 125, 3, 8);
				lastGold = gold;
				goldChanged = false;
			}
		}

		// Screen 9 shows the alert cursor or item hints, unless firing is set.
		if (!firing && screenStack[stackTop] == 9) {
			if (alertActive) {
				alertSprite.setAnimation(1);
				alertSprite.paint(graphics);
				alertSprite.update();
				if (Engine.selectionCount > 0) {
					showSoftkeys(-1, 2);
				}
			} else {
				if (Engine.selectionCount > 0) {
					showSoftkeys(3, 2);
				} else {
					showSoftkeys(3, -1);
				}
			}
		}

		statusBarDirty = false;
	}

	/**
	 * Header of the selected action: name, duration, and one icon with a value for each change it
	 * would give, centred as a row.
	 */
	private static void drawItemInfo(int slot) {
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, 1, 30);
		graphics.fillRect(127, 0, 1, 30);
		graphics.fillRect(0, 0, 128, 1);
		graphics.fillRect(0, 29, 128, 1);
		graphics.setColor(0x1F83FF);
		graphics.fillRect(1, 1, 126, 12);
		graphics.setColor(0x0854AD);
		graphics.fillRect(1, 12, 126, 17);

		byte itemId = Engine.slotItems[slot][0];
		byte owner = Engine.slotItems[slot][2];
		App.mainFont.drawString(graphics, Engine.actionName(slot), 4, 3, 0, 0);

		if (itemId != 0) {
			// minutes holds the whole hours of the duration and seconds the rest. Example: 90
			// shows 1, string 20, then 30.
			int minutes = actionMinutes[itemId] / 60;
			int seconds = actionMinutes[itemId] % 60;
			if (minutes > 0 || seconds > 0) {
				App.mainFont.drawString(graphics, new StringBuffer().append(minutes).append(RhythmGame.getString(0, 20)).append(seconds < 10 ? "0" : "").append(seconds).toString(), 124, 3, 0, Graphics.RIGHT);
			}
		}

		int count = 0;
		int bonus = moneyForAction(itemId);

		for (int slotIndex = 0; slotIndex < 4; slotIndex++) {
			if (calcStatDelta(slotIndex, actionStatGains[itemId][slotIndex], actionRepeats[itemId], itemId) != 0) {
				count++;
			}
		}

		if (bonus != 0) count++;
		if (itemId == 12) count++;
		// Center the row of stat icons, each taking 37 pixels
		int posX = 69 - ((37 * count) >> 1);

		for (int idx = 0; idx < 4; idx++) {
			byte flag;
			// The shown value is what would actually apply after clamping the stat to 0..99.
			byte delta = applyClampedDelta(flag = calcStatDelta(idx, actionStatGains[itemId][idx], actionRepeats[itemId], itemId), idx);
			if (flag != 0) {
				App.statIcons.setAnimation(0 + idx);
				App.statIcons.setPosition(posX, 20);
				App.statIcons.paint(graphics);
				posX += 10;
				Sprite labelFont = App.headerFont;
				if (delta < 0) {
					labelFont = App.subHeaderFont;
				}
				String text = new StringBuffer().append(delta > 0 ? "+" : "").append(delta).toString();
				labelFont.drawString(graphics, text, posX, 20, 0, 2);
				posX += 27;
			}
		}

		if (bonus != 0) {
			short goldDelta = adjustGold(bonus);
			App.statIcons.setAnimation(4);
			App.statIcons.setPosition(posX, 20);
			App.statIcons.paint(graphics);
			posX += 10;
			Sprite labelFont = App.headerFont;
			if (goldDelta < 0) {
				labelFont = App.subHeaderFont;
			}
			String text = new StringBuffer().append(goldDelta > 0 ? "+" : "").append(goldDelta).toString();
			labelFont.drawString(graphics, text, posX, 20, 0, 2);
			posX += 27;
		}

		if (itemId == 12) {
			byte bonusDelta = scaleDelta(5, actionRepeats[itemId]);
			byte[] deltas = new byte[4];
			for (int idx = 0; idx < 4; idx++) {
				deltas[idx] = calcStatDelta(idx, actionStatGains[12][idx], actionRepeats[12], 12);
			}

			byte slotA = MidletGame.statPairs[(owner << 1) + 0];
			byte slotB = MidletGame.statPairs[(owner << 1) + 1];
			byte weaker;
			if (stats[slotA] + deltas[slotA] < stats[slotB] + deltas[slotB]) {
				weaker = slotA;
			} else {
				weaker = slotB;
			}

			byte clamp;
			// If stamina of the owner is positive and would pass the weaker stat's projected
			// value, the bonus is cut by that overshoot.
			if ((clamp = (byte)(stamina[owner] - stats[weaker] - deltas[weaker] + bonusDelta)) > 0 && stamina[owner] > 0) {
				bonusDelta -= clamp;
			}

			byte hpChange = applyStaminaDelta(bonusDelta, owner);
			App.unitIcons.setAnimation(owner - 1);
			App.unitIcons.setPosition(posX, 20);
			App.unitIcons.paint(graphics);
			posX += 10;
			Sprite labelFont = App.headerFont;
			if (hpChange < 0) {
				labelFont = App.subHeaderFont;
			}
			String text = new StringBuffer().append(hpChange > 0 ? "+" : "").append(hpChange).toString();
			labelFont.drawString(graphics, text, posX, 20, 0, 2);
		}

		itemInfoId = itemId;
	}

	/**
	 * Points the cursor at the selection: the lower right corner of an object, or 45 pixels above
	 * a unit's position.
	 */
	private static void drawCursorFocus(int slot) {
		if (slot >= 0) {
			byte kind = Engine.slotItems[slot][1];
			byte owner = Engine.slotItems[slot][2];
			if (kind == 1) {
				Sprite sprite = Engine.objectSprites[owner];
				cursorSprite.setPosition(sprite.x + sprite.width, sprite.y + sprite.height);
			} else if (kind == 0) {
				cursorSprite.setPosition(unitX[owner] + 0, unitY[owner] - 45);
			}

			if (kind != -1) {
				cursorSprite.update();
				cursorSprite.paint(graphics);
			}
		}
	}

	private static void resetGame() {
		initialized = true;
		// Stats come from the chosen character's start row.
		for (int unit = 0; unit < 4; unit++) {
			setStat(unit, MidletGame.startStats[Minigames.currentLevel - 1][unit]);
		}

		// Unit 0 starts at 15. Units 1 to 7 have their value zeroed first, so setStamina
		// measures the change from 0.
		setStamina(0, 15);
		for (int unit = 1; unit < 8; unit++) {
			stamina[unit] = 0;
			setStamina(unit, startStamina[Minigames.currentLevel - 1][unit - 1]);
			lastDoneTime[unit] = gameTime;
		}

		lastGreetingTime = 0;
		setGold(15);
		// First encounter notice no earlier than noon the next day.
		nextEncounter = timeOnDay(1, 720);
		healthLow = false;
		MidletGame.tick = 0;
		alarmTime = -1;
		introShown = false;
		lateNoticeShown = false;
		clockMinutes = 0;
		activeCount = 0;

		for (int unit = 0; unit < minigamesPlayed.length; unit++) {
			minigamesPlayed[unit] = 0;
		}

		Engine.layoutDirty = true;
		cachedId = 0;
		resetEvents();
		Engine.resetState();
		Engine.reset();
		staminaCappedUnit = -1;
		MidletGame.lastActor = -1;
	}

	public static void setStat(int stat, int value) {
		stats[stat] = (short)Math.min(Math.max(value, 0), 99);
	}

	/**
	 * Returns the lower of the unit's two paired stats; a tie gives the second.
	 */
	public static int weakerStat(int unit) {
		byte statA = MidletGame.statPairs[(unit << 1) + 0];
		byte statB = MidletGame.statPairs[(unit << 1) + 1];
		byte weaker;
		if (stats[statA] < stats[statB]) {
			weaker = statA;
		} else {
			weaker = statB;
		}

		return weaker;
	}

	/**
	 * Example: weaker stat 40 and stamina 55 give 55, so a unit above the limit keeps its value
	 * but cannot rise.
	 */
	private static int staminaLimit(int unit) {
		return Math.max(stats[weakerStat(unit)], stamina[unit]);
	}

	/**
	 * Clamps the stored value to the range from -99 up to staminaLimit. That limit is never below
	 * the value before the call, so clamping never pushes a rise below where the unit started.
	 */
	public static void setStamina(int unit, int value) {
		byte before = stamina[unit];
		int diff = value - before;
		stamina[unit] = (byte)Math.min(Math.max(value, STAMINA_MIN), staminaLimit(unit));
		int change;
		if ((change = stamina[unit] - before) < 0) {
			fatigue[unit] = (byte)change;
		}

		// Example: stamina 30, limit 35 and value 40 give diff 10 but change 5, so the unit is
		// recorded as capped when MidletGame.canAct is set.
		if (MidletGame.canAct && Math.abs(change) < Math.abs(diff) && diff > 0 && stamina[unit] < 99) {
			staminaCappedUnit = unit;
		}
	}

	public static void setGold(int gold) {
		GameCanvas.gold = (short)Math.min(Math.max(gold, 0), GOLD_MAX);
	}

	/**
	 * Blocking applies for screen 26 only when this slot is the actor, and always for screens 51
	 * and 52.
	 */
	private static boolean isBlockingAction(int unit) {
		if (screenStack[stackTop] == 26 && MidletGame.actor == unit || 
		screenStack[stackTop] == 51 || screenStack[stackTop] == 52) {
			return true;
		}
		return false;
	}

	/**
	 * Any nonzero byte counts here, while countOpenLocations counts only bytes equal to 1, so the
	 * two can disagree.
	 */
	public static boolean allLocationsOpen() {
		for (int i = 0; i < 7; i++) {
			if (openLocations[i] == 0) {
				return false;
			}
		}

		return true;
	}

	public static int countOpenLocations() {
		int count = 0;
		for (int i = 0; i < 7; i++) {
			if (openLocations[i] == 1) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Records the mini-game's outcome and ends it; the achievement is set only when not disabled.
	 */
	public static void unlockAchievement(int id, boolean value) {
		minigameWon = value;
		minigameEnded = true;
		if (!disabled) {
			achievements[id] = 1;
		}
	}

	/**
	 * True when record 1 of the save store can be read and has at least one byte; any failure
	 * gives false.
	 */
	public static boolean hasSavedGame() {
		try {
			RecordStore store;
			byte[] record = (store = RecordStore.openRecordStore("TheOC", false)).getRecord(1);
			new DataInputStream(new ByteArrayInputStream(record)).readByte();
			store.closeRecordStore();
		} catch (Exception e1) {
			return false;
		}

		return true;
	}

	/**
	 * Field order must match saveGame exactly. resetGame runs first so everything not in the
	 * record has start values; an exception stops reading and keeps the values read so far. Byte
	 * arrays are filled to their current length.
	 */
	private static void loadGame() {
		try {
			RecordStore store;
			byte[] record = (store = RecordStore.openRecordStore("TheOC", false)).getRecord(1);
			store.closeRecordStore();
			DataInputStream stream;
			Minigames.currentLevel = (stream = new DataInputStream(new ByteArrayInputStream(record))).readByte();
			Minigames.loadScript();
			resetGame();
			setGameTime(stream.readInt());
			Engine.location = stream.readByte();
			readShorts(stream, stats);
			gold = stream.readShort();
			stream.read(stamina);
			stream.read(actionRepeats);
			readInts(stream, lastDoneTime);

			for (int unit = 0; unit < 8; unit++) {
				for (int slot = 0; slot < 6; slot++) {
					MidletGame.counters[unit][slot] = stream.readByte();
				}
			}

			stream.read(fatigue);
			availableMask = stream.readInt();
			eventState = stream.readByte();
			chosenSlot = stream.readByte();
			currentSlot = stream.readByte();
			eventStage = stream.readByte();
			nextEventTime = stream.readInt();
			leadStartTime = stream.readInt();
			lastCompleted = stream.readInt();
			Minigames.currentStep = stream.readByte();
			Minigames.setStep(Minigames.currentStep);
			readBools(stream, Minigames.actionsDone);
			Minigames.stepReady = stream.readBoolean();
			Minigames.scriptFinished = stream.readBoolean();
			nextEncounter = stream.readInt();
			alertActive = stream.readBoolean();
			stream.read(openLocations);
			healthLow = stream.readBoolean();
			alarmTime = stream.readInt();
			clockMinutes = stream.readInt();
			introShown = stream.readBoolean();
			lateNoticeShown = stream.readBoolean();
			activeCount = stream.readInt();
			stream.read(minigamesPlayed);
			for (int i = 0; i < 4; i++) {
				stream.read(Engine.slotFlags[i]);
			}

			Engine.owned = stream.readInt();
		} catch (Exception e1) {
		}
	}

	/**
	 * Serialises the game state into record 1 of the store, replacing it when present; failures
	 * are ignored.
	 */
	public static void saveGame() {
		savePending = false;

		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);
			DataOutputStream out;
			(out = new DataOutputStream(buffer)).writeByte(Minigames.currentLevel);
			// When a slot is chosen, the day count is 7, and that slot's bit is set in
			// availableMask, timeBeforeSkip is stored in place of gameTime. loadGame reads either
			// value back through setGameTime.
			if (chosenSlot != -1 && eventStage == 7 && (availableMask & 1 << chosenSlot) != 0) {
				out.writeInt(timeBeforeSkip);
			} else {
				out.writeInt(gameTime);
			}
			out.writeByte(Engine.location);
			writeShorts(out, stats);
			out.writeShort(gold);
			out.write(stamina);
			out.write(actionRepeats);
			writeInts(out, lastDoneTime);

			for (int unit = 0; unit < 8; unit++) {
				for (int slot = 0; slot < 6; slot++) {
					// write(int) stores one byte per counter, matching readByte in loadGame.
					out.write(MidletGame.counters[unit][slot]);
				}
			}

			out.write(fatigue);
			out.writeInt(availableMask);
			out.writeByte(eventState);
			out.writeByte(chosenSlot);
			byte dayKind;
			// Under the same test with currentSlot, day kind 2 is stored instead of the raw
			// eventStage. A reload therefore comes back with eventStage 2 rather than 7.
			if (currentSlot >= 0 && eventStage == 7 && (availableMask & 1 << currentSlot) != 0) {
				dayKind = 2;
			} else {
				dayKind = eventStage;
			}

			out.writeByte(currentSlot);
			out.writeByte(dayKind);
			out.writeInt(nextEventTime);
			out.writeInt(leadStartTime);
			out.writeInt(lastCompleted);
			out.writeByte(Minigames.currentStep);
			writeBools(out, Minigames.actionsDone);
			out.writeBoolean(Minigames.stepReady);
			out.writeBoolean(Minigames.scriptFinished);
			out.writeInt(nextEncounter);
			out.writeBoolean(alertActive);
			out.write(openLocations);
			out.writeBoolean(healthLow);
			out.writeInt(alarmTime);
			out.writeInt(clockMinutes);
			out.writeBoolean(introShown);
			out.writeBoolean(lateNoticeShown);
			out.writeInt(activeCount);
			out.write(minigamesPlayed);
			for (int i = 0; i < 4; i++) {
				out.write(Engine.slotFlags[i]);
			}

			out.writeInt(Engine.owned);
			byte[] bytes = buffer.toByteArray();
			RecordStore store;
			if ((store = RecordStore.openRecordStore("TheOC", true)).getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}

			store.closeRecordStore();
		} catch (Exception e1) {
		}
	}

	public static void resetOptions() {
		bestScore2 = 0;
		Engine.vibrationEnabled = true;
		Engine.musicEnabled = true;
		App.showHint = false;

		for (int i = 0; i < 5; i++) {
			achievements[i] = 0;
		}
	}

	/**
	 * Options record: vibration, music, bestScore2, the achievement bytes and the hint flag, in
	 * that order; a missing store leaves the current values.
	 */
	public static void loadOptions() {
		try {
			RecordStore store;
			byte[] record = (store = RecordStore.openRecordStore("TheOCOptions", false)).getRecord(1);
			store.closeRecordStore();
			DataInputStream stream;
			Engine.vibrationEnabled = (stream = new DataInputStream(new ByteArrayInputStream(record))).readBoolean();
			Engine.musicEnabled = stream.readBoolean();
			bestScore2 = stream.readInt();
			stream.read(achievements);
			App.showHint = stream.readBoolean();
		} catch (Exception e1) {
		}
	}

	public static void saveOptions() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(32);
			DataOutputStream out;
			(out = new DataOutputStream(buffer)).writeBoolean(Engine.vibrationEnabled);
			out.writeBoolean(Engine.musicEnabled);
			out.writeInt(bestScore2);
			out.write(achievements);
			out.writeBoolean(App.showHint);
			byte[] bytes = buffer.toByteArray();
			RecordStore store;
			if ((store = RecordStore.openRecordStore("TheOCOptions", true)).getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}

			store.closeRecordStore();
		} catch (Exception e1) {
		}
	}

	/**
	 * Array lengths are not stored, so reader and writer must use arrays of the same length.
	 */
	private static void writeShorts(DataOutputStream stream, short[] values) throws Exception {
		for (int i = 0; i < values.length; i++) {
			stream.writeShort(values[i]);
		}
	}

	private static void readShorts(DataInputStream stream, short[] values) throws Exception {
		for (int i = 0; i < values.length; i++) {
			values[i] = stream.readShort();
		}
	}

	private static void writeInts(DataOutputStream stream, int[] values) throws Exception {
		for (int i = 0; i < values.length; i++) {
			stream.writeInt(values[i]);
		}
	}

	private static void readInts(DataInputStream stream, int[] values) throws Exception {
		for (int i = 0; i < values.length; i++) {
			values[i] = stream.readInt();
		}
	}

	private static void writeBools(DataOutputStream stream, boolean[] values) throws Exception {
		for (int i = 0; i < values.length; i++) {
			stream.writeBoolean(values[i]);
		}
	}

	private static void readBools(DataInputStream stream, boolean[] values) throws Exception {
		for (int i = 0; i < values.length; i++) {
			values[i] = stream.readBoolean();
		}
	}

	// Replaces each '%' in turn with the next argument
	public static String formatString(String format, String[] args) {
		int argIndex = 0;
		for (int i = 0; i < format.length(); i++) {
			if (format.charAt(i) == '%') {
				format = new StringBuffer().append(format.substring(0, i)).append(args[argIndex]).append(format.substring(i + 1)).toString();
				// The index skips past the inserted text, so a '%' inside an argument is not
				// replaced. Example: "% has %" with A and 2 gives "A has 2". There must be at
				// least as many arguments as '%' signs.
				i += args[argIndex++].length() - 1;
			}
		}

		return format;
	}

	/**
	 * pathId is wrapped into the path table range, so for a table of length 4, an id of 9 becomes
	 * 1.
	 */
	public static void initUnit(int unit, int pathId) {
		if (pathId >= Engine.paths.length) {
			pathId %= Engine.paths.length;
		}

		unitPaths[unit] = pathId;
		unitWaypoint[unit] = 0;
		unitReachedWaypoint[unit] = 0;
		// With path data ready, the unit starts at its path's first waypoint and waits its delay;
		// otherwise it starts at the door with waypoint -1 and flag 512, so it walks to waypoint
		// 0, passing through others (1024) on the way.
		if (Engine.dataReady) {
			unitWaypoint[unit] = Engine.pathStarts[unitPaths[unit]][0];
			// Engine.paths holds a triple per point: x, y, and delay in seconds. Each is read as an
			// unsigned byte, and the delay is scaled to milliseconds.
			unitX[unit] = Engine.paths[unitPaths[unit]][unitWaypoint[unit] * 3 + 0] & 0xFF;
			unitY[unit] = Engine.paths[unitPaths[unit]][unitWaypoint[unit] * 3 + 1] & 0xFF;
			unitDelay[unit] = (Engine.paths[unitPaths[unit]][unitWaypoint[unit] * 3 + 2] & 0xFF) * 1000;
			setUnitFlag(unit, 1024, false);
		} else {
			unitX[unit] = doorX;
			unitY[unit] = doorY;
			unitDelay[unit] = 0;
			unitWaypoint[unit] = -1;
			setUnitFlag(unit, 512, true);
			setUnitFlag(unit, 1024, true);
		}
	}

	public static void setUnitFlag(int unit, int flag, boolean on) {
		if (on) {
			unitFlags[unit] |= flag;
		} else {
			unitFlags[unit] &= ~flag;
		}
	}

	/**
	 * True only when every bit of flag is set.
	 */
	public static boolean hasUnitFlag(int unit, int flag) {
		if ((unitFlags[unit] & flag) == flag) {
			return true;
		}

		return false;
	}

	/**
	 * Runs one update of the unit's state, then moves its sprite to the new position.
	 */
	public static void refreshUnit(int unit) {
		dispatchState(unit, 0);
		if (actorSprites[unit] != null) {
			actorSprites[unit].setPosition(unitX[unit], unitY[unit]);
		}
	}

	/**
	 * Turns the unit toward other: animation 0 when it stands left of other, else 2.
	 */
	public static void setUnitFacing(int unit, int other) {
		int diff = unitX[unit] - unitX[other];
		actorSprites[unit].setFlag(1, false);
		if (diff < 0) {
			actorSprites[unit].setAnimation(0);
		} else {
			actorSprites[unit].setAnimation(2);
		}
	}
    public static String titleText;
    public static short layoutData[];
    public static boolean menuVisible;
    public static boolean repaintNeeded;
    public static boolean dialogOpen;
    public static final int MAP_SCREEN = 9;
    public static int viewX;
    public static int viewY;
    public static short selectedItem;

    private static final int LEAVE_MINUTES = 5;

    private static final int UNIT_COUNT = 8;
    /**
     * 15000 ms is about 180 frames of 83 ms without a key before the idle animation.
     */
    private static final int IDLE_TIMEOUT = 15000;
    private static final int WAYPOINT_WAIT = 5000;
    private static final int STATE_AWAY = 2;
    public static int slotOwner[] = new int[8];
    public static int leaveDeadline[] = new int[8];
    /**
     * reachTimer counts the 200 ms between reach updates; idleTimer the time without input.
     */
    public static int reachTimer;
    public static int idleTimer;

    /**
     * Moves one active unit: the player from the held keys, other units towards
     * the door or along their waypoint path.
     */
    private static void updateUnit(int id)
    {
        int mx, my;
        mx = my = 0;
        // Flag 32 steers with no input, so the unit stops.
        if(hasUnitFlag(id, 32))
        {
            steerUnit(id, 0, 0);
            return;
        }
        if(id == 0)
        {
            // Diagonal keypad keys are in two masks: key 1 (bit 2) is in the left mask 0x80092 and
            // the up mask 0x4000e, so it moves up-left.
            if((keysDown & 0x80092) != 0)
                mx--;
            else
            if((keysDown & 0x100248) != 0)
                mx++;
            if((keysDown & 0x4000e) != 0)
                my--;
            else
            if((keysDown & 0x200380) != 0)
                my++;
            steerUnit(id, mx, my);
            return;
        }

        // Flag 4 keeps the unit facing the player for 3000 ms.
        if(hasUnitFlag(id, 4))
        {
            setUnitFacing(id, 0);
            unitDelay[id] = 3000;
            return;
        }

        if(unitPaths[id] == -1)
            return;

        unitDelay[id] -= 83;
        // While waiting, and not walking away, the unit stands.
        if(unitDelay[id] > 0 && !hasUnitFlag(id, 8))
        {
            resetAnimation(id);
            return;
        }
        if(hasUnitFlag(id, 64))
        {
            int tx = doorX;
            int ty = doorY;
            unitDeltaX[id] = tx - unitX[id];
            unitDeltaY[id] = ty - unitY[id];
            if(unitDeltaX[id] > 0)
                mx += directionOffsets[0];
            else
                if(unitDeltaX[id] < 0)
                    mx += directionOffsets[4];
            if(unitDeltaY[id] > 0)
                my += directionOffsets[7];
            else
                if(unitDeltaY[id] < 0)
                    my += directionOffsets[3];
            // When the unit is within 4 pixels of the door, flag 2 is cleared.
            if(Math.abs(unitX[id] - tx) <= 4 && Math.abs(unitY[id] - ty) <= 4)
                setUnitFlag(id, 2, false);
            steerUnit(id, mx, my);
            return;
        }
        if(unitReachedWaypoint[id] != unitWaypoint[id] || hasUnitFlag(id, 512))
        {
            if(unitWaypoint[id] < 0)
                unitWaypoint[id] = 0;
            unitDeltaX[id] = (Engine.paths[unitPaths[id]][unitWaypoint[id] * 3 + 0] & 0xff) - unitX[id];
            unitDeltaY[id] = (Engine.paths[unitPaths[id]][unitWaypoint[id] * 3 + 1] & 0xff) - unitY[id];
            if(unitDeltaX[id] > 0)
                mx += directionOffsets[0];
            else
                if(unitDeltaX[id] < 0)
                    mx += directionOffsets[4];
            if(unitDeltaY[id] > 0)
                my += directionOffsets[7];
            else
                if(unitDeltaY[id] < 0)
                    my += directionOffsets[3];
            // Arriving within 2 pixels marks the waypoint as reached and starts a
            // WAYPOINT_WAIT wait before the next one is chosen.
            if(Math.abs(unitX[id] - (Engine.paths[unitPaths[id]][unitWaypoint[id] * 3 + 0] & 0xff)) <= 2 && Math.abs(unitY[id] - (Engine.paths[unitPaths[id]][unitWaypoint[id] * 3 + 1] & 0xff)) <= 2)
            {
                unitDelay[id] = WAYPOINT_WAIT;
                unitReachedWaypoint[id] = unitWaypoint[id];
                setUnitFlag(id, 512, false);
            }
            steerUnit(id, mx, my);
            return;
        }
        // Next waypoint forward; at the last one it is the one before, so a unit at the end walks
        // back and forth between the last two.
        int len = Engine.paths[unitPaths[id]].length / 3;
        int next = unitWaypoint[id] != len - 1 ? unitWaypoint[id] + 1 : unitWaypoint[id] - 1;
        if(!hasUnitFlag(id, 8))
        {
            unitWaypoint[id] = next;
            return;
        }
        // With flag 8 set the unit walks its path backwards. At index 0 flag 64 is set, which
        // switches the unit to heading for the door.
        if(!hasUnitFlag(id, 64))
        {
            if(unitWaypoint[id] == 0)
                setUnitFlag(id, 64, true);
            else
                unitWaypoint[id]--;
        }
    }

    private static void steerUnit(int id, int mx, int my)
    {
        if(unitFrozen[id])
            return;
        // Idle animations 32 and 33 stay when there is no input.
        if(mx == 0 && my == 0 && (actorSprites[id].animation == 32 || actorSprites[id].animation == 33))
            return;
        // Animation ids 4-7 are straight moves (right, up, left, down) and 8-11 are diagonals.
        // They match the rows of directionVelocities.
        int d = 0;
        // No input keeps the facing: animation % 4 is a standing id 0 to 3 with zero velocity.
        if(mx == 0)
        {
            if(my == 0)
                d = actorSprites[id].animation % 4;
            else
                d = my >= 0 ? 7 : 5;
        } else
        if(my == 0)
            d = mx >= 0 ? 4 : 6;
        else
            if(mx < 0)
            {
                if(my < 0)
                    d = 10;
                else
                    d = 11;
            } else
                if(my < 0)
                    d = 9;
                else
                    d = 8;
        // Velocity is reset only when the direction changes. Example: animation 4 reads (80, 0),
        // stored as 80 << 12 = 327680, and 327680 >> 16 gives 5 pixels per frame; other units move
        // 3 * 5 >> 2 = 3.
        if(d != actorSprites[id].animation)
        {
            unitVelX[id] = directionVelocities[d << 1 + 0] << 12;
            unitVelY[id] = directionVelocities[(d << 1) + 1] << 12;
            actorSprites[id].setAnimation(d);
            actorSprites[id].setFlag(1, false);
        }
        mx = unitVelX[id] >> 16;
        my = unitVelY[id] >> 16;
        // Other units move at three quarters of the player's speed
        if(id != 0)
        {
            mx = 3 * mx >> 2;
            my = 3 * my >> 2;
        }
        // Other units never step past their target
        if(id != 0)
        {
            if(unitDeltaX[id] < 0)
                mx = mx >= unitDeltaX[id] ? mx : unitDeltaX[id];
            else
                mx = mx <= unitDeltaX[id] ? mx : unitDeltaX[id];
            if(unitDeltaY[id] < 0)
                my = my >= unitDeltaY[id] ? my : unitDeltaY[id];
            else
                my = my <= unitDeltaY[id] ? my : unitDeltaY[id];
        }
        // Remember the position to see afterwards whether the unit moved
        if(id != 0)
        {
            unitDeltaX[id] = unitX[id];
            unitDeltaY[id] = unitY[id];
        }
        // Equal steps on both axes go through moveDiagonal; any other mix is done one axis at a
        // time.
        if(mx != 0 && Math.abs(my) == Math.abs(mx))
            moveDiagonal(id, mx, my);
        else
        {
            moveAlongX(id, mx, 0);
            moveAlongY(id, my, 0);
        }
        // A unit that did not move stands; if it was not at its waypoint it waits 2000 ms before
        // trying again.
        if(id != 0 && unitDeltaX[id] == unitX[id] && unitDeltaY[id] == unitY[id])
        {
            actorSprites[id].setAnimation(actorSprites[id].animation % 4);
            if(unitReachedWaypoint[id] != unitWaypoint[id])
                unitDelay[id] = 2000;
        }
    }

    /**
     * Moves along the slanted diagonal, 2 pixels in x per pixel in y, stopping at the first step
     * blocked by the map or a unit. Only the sign of mx is used, and my above 1 is halved: my 5
     * gives two steps, 4 pixels across and 2 down.
     */
    private static void moveDiagonal(int id, int mx, int my)
    {
        if(mx == 0 || my == 0)
            return;
        int oldx = unitX[id];
        int oldy = unitY[id];
        int nx = mx > 0 ? 2 : -2;
        int ny = my > 0 ? 1 : -1;
        if(Math.abs(my) > 1)
            my >>= 1;
        for(; my != 0; my -= ny)
        {
            int dx = my >= 0 ? oldx + nx : (oldx + nx) - 1;
            int dy = my >= 0 ? (oldy + ny) + 2 : (oldy + ny) - 3;
            // Two probe points are checked per step: one above or below the feet and one at the
            // leading side.
            if(!Engine.isWalkable(dx, dy))
                break;
            dx = mx >= 0 ? 5 + (oldx + nx) : (oldx + nx) - 6;
            dy = oldy + ny;
            if(!Engine.isWalkable(dx, dy))
                break;
            if(findBlockingUnit(id, nx, ny) != -1)
                break;
            oldx += nx;
            oldy += ny;
        }

        unitX[id] = oldx;
        unitY[id] = oldy;
    }

    /**
     * Moves the unit left/right one pixel at a time while its three collision
     * points stay walkable and no other unit is in the way. The player slides
     * around obstacles and units that stop it.
     */
    private static void moveAlongX(int id, int mx, int turns)
    {
        if(mx == 0)
            return;
        boolean frontFree = true;
        boolean upperFree = true;
        int blocker = -1;
        //Unit Heading Direction
        int step = mx > 0 ? 1 : -1;
        int oldx = unitX[id];
        for(; mx != 0; mx -= step)
        {
            frontFree = true;
            //Upper, lower and leading collision points, then other units
            if(!(upperFree = Engine.isWalkable((oldx + step) - 1, unitY[id] - 3))
                    || !Engine.isWalkable(oldx + step, unitY[id] + 2)
                    || !(frontFree = Engine.isWalkable((mx < 0 ? oldx - 6 : oldx + 5) + step, unitY[id]))
                    || (blocker = findBlockingUnit(id, step, 0)) != -1)
                break;
            oldx += step;
        }
        /*
         * If the unit cannot move to any new X coordinate four times in a row, stop recursively trying
         * to move it along the X axis.
         */
        if(oldx == unitX[id])
        {
            // turns counts moves without progress through the mutual calls with moveAlongY; at 4
            // the chain stops. A caller passing 4 gets one try and no further recursion when
            // blocked.
            if(++turns >= 4)
                return;
        } else
            turns = 0;
        unitX[id] = oldx;
        //The player was stopped before covering the whole distance
        if(id == 0 && mx != 0)
            if(blocker != -1)
            {
                // Blocked by a unit: step one pixel in y away from it and try the rest of the move
                // again.
                int cy = unitY[id] - unitY[blocker] < 0 ? -1 : 1;
                moveAlongY(id, cy, 4);
                moveAlongX(id, mx, turns);
            } else
            {
                int v;
                // Blocked by the map: a wall ahead picks a direction by comparing the cell kinds
                // (high byte) ahead and here; a blocked upper point slides down, a blocked lower
                // point up.
                if(!frontFree)
                {
                    int ahead = mx < 0 ? oldx - 6 : oldx + 5;
                    v = Engine.cellAt(ahead + step, unitY[id]) >> 8 == Engine.cellAt(ahead, unitY[id]) >> 8 ? -mx : mx;
                } else
                if(!upperFree)
                    v = Math.abs(mx);
                else
                    v = -Math.abs(mx);
                moveDiagonal(id, step, v);
            }
    }

    /**
     * Moves the unit up/down one pixel at a time while its three collision
     * points stay walkable and no other unit is in the way. The player slides
     * around obstacles and units that stop it.
     */
    private static void moveAlongY(int id, int val, int recurse)
    {
        if(val == 0)
            return;
        boolean edgeFree = true;
        boolean leftFree = true;
        int blocker = -1;
        int step = val > 0 ? 1 : -1;
        int oldy = unitY[id];
        for(; val != 0; val -= step)
        {
            leftFree = Engine.isWalkable(unitX[id] - 6, oldy + step);
            boolean rightFree = Engine.isWalkable(unitX[id] + 5, oldy + step);
            edgeFree = Engine.isWalkable(val < 0 ? unitX[id] - 1 : unitX[id], (val < 0 ? oldy - 3 : oldy + 2) + step);
            blocker = findBlockingUnit(id, 0, step);
            if(!leftFree || !rightFree || !edgeFree || blocker != -1)
                break;
            oldy += step;
        }
        if(oldy == unitY[id])
        {
            if(++recurse >= 4)
                return;
        } else
            recurse = 0;
        unitY[id] = oldy;
        if(id == 0 && val != 0)
        {
            int nx2;

            // Same sliding as moveAlongX, with the axes swapped.
            if(blocker != -1)
            {
                nx2 = unitX[id] - unitX[blocker] < 0 ? -1 : 1;
                moveAlongX(id, nx2, 4);
                moveAlongY(id, val, recurse);
            }
            else
            {
                if(!edgeFree)
                {
                    int ex = val < 0 ? unitX[id] - 1 : unitX[id];
                    int ey = val < 0 ? oldy - 3 : oldy + 2;
                    if(Engine.cellAt(ex, ey + step) >> 8 == Engine.cellAt(ex, ey) >> 8)
                        nx2 = val > 0 ? -1 : 1;
                    else
                        nx2 = val > 0 ? 1 : -1;
                } else
                if(!leftFree)
                {
                    nx2 = 1;
                } else
                {
                    nx2 = -1;
                }
                moveDiagonal(id, nx2, val);
            }
        }
    }

    public static void resetAnimation(int id)
    {
        if(actorSprites[id] != null)
            switch(actorSprites[id].animation)
            {
            default:
                break;

            case 4:
            case 5:
            case 8:
            case 9:
                actorSprites[id].setAnimation(0);
                break;

            case 6:
            case 7:
            case 10:
            case 11:
                actorSprites[id].setAnimation(2);
                break;
            }
    }

    public static void saveUnitPosition(int id)
    {
        if(!unitSaved[id])
        {
            unitSavedX[id] = unitX[id];
            unitSavedY[id] = unitY[id];
            if(actorSprites[id] != null)
                unitSavedHeading[id] = actorSprites[id].heading;
            unitSaved[id] = true;
        }
    }

    public static void restoreUnitPosition(int id)
    {
        if(unitSaved[id])
        {
            unitX[id] = unitSavedX[id];
            unitY[id] = unitSavedY[id];
            if(actorSprites[id] != null)
                actorSprites[id].heading = unitSavedHeading[id];
            unitSaved[id] = false;
        }
    }

    public static void clearVelocity(int id)
    {
        unitVelX[id] = 0;
        unitVelY[id] = 0;
    }

    public static void initUnits()
    {
        byte data[] = MidletGame.readEntry(1);
        int offset = 0;
        for(int i = 0; i < 8; i++)
        {
            unitSpeedScale[i] = 1;
            unitPaths[i] = -1;
            slotOwner[i] = -1;
            unitFrozen[i] = false;
            unitGroupA[i] = -1;
            unitEventScripts[i] = -1;
            unitEventSlots[i] = -1;
            leaveDeadline[i] = -1;
            unitSaved[i] = false;
            setUnitFlag(i, 16, data[offset] == 0);
            offset++;
            unitSchedules[i] = new byte[4];
            System.arraycopy(data, offset, unitSchedules[i], 0, 4);
            offset += unitSchedules[i].length;
            initUnitState(i, STATE_AWAY);
        }

        MidletGame.entryData[1] = null;
    }

    private static int findBlockingUnit(int unit1, int mx, int my)
    {
        int unit2;
        if(unit1 == 0)
        {
            for(unit2 = 0; unit2 < UNIT_COUNT; unit2++)
                if(hasUnitFlag(unit2, 2) && !isClearOf(unit1, unit2, mx, my))
                    return unit2;

        } else
        if(!isClearOf(unit1, unit2 = 0, mx, my))
            return unit2;
        return -1;
    }

    private static boolean isClearOf(int unit1, int unit2, int mx, int my)
    {
        if(unit1 == unit2 || hasUnitFlag(unit1, 1024))
            return true;
        int diffx = (unitX[unit1] + mx) - unitX[unit2];
        int diffy = (unitY[unit1] + my) - unitY[unit2];
        boolean wx = diffx < 0 ? mx < 0 : mx > 0;
        boolean wy = diffy < 0 ? my < 0 : my > 0;
        if(Math.abs(diffx) <= 12 && Math.abs(diffy) <= 6 && !wx && !wy)
            return false;
        else
            return true;
    }

    public static boolean isAtLocation(int unit, int location)
    {
        // The checks run in order and the first one that decides wins. The player is always there,
        // unit 7 and the unit equal to currentLevel never are, then cachedId, the pair table and
        // the slot state are tried before the schedule.
        if(unit == 0)
            return true;
        if(unit == 7 || unit == Minigames.currentLevel)
            return false;
        if(cachedId == unit)
            return true;
        if(MidletGame.active)
            return false;
        int v = Minigames.checkPair(unit, location);
        if(v == 1)
            return true;
        if(v == 2)
            return false;
        v = eventStatus(unit, location);
        if(v == 1)
            return true;
        if(v == 2)
            return false;
        int scheduled = scheduledLocation(unit, gameTime);
        int partner = Minigames.findPair(unit, scheduled);
        int eventPartner = eventPartnerAt(unit, scheduled);
        if(partner != -1)
            scheduled = scheduledLocation(partner, gameTime);
        else
        if(eventPartner != -1)
            scheduled = scheduledLocation(eventPartner, gameTime);
        if(scheduled == location || scheduled == -2)
            return true;
        else
            return false;
    }

    private static int scheduledLocation(int id, int time)
    {
        // The clock wraps every 1440 and is split into four quarters of 360, one for each of the 4
        // bytes in unitSchedules. For example, time 1500 wraps to 60, which gives index 0.
        time %= 1440;
        return unitSchedules[id][time / 360];
    }

    public static int findLocationOf(int id)
    {
        if(hasUnitFlag(id, 2))
            return unitLocation[id];
        // Only the seven locations 0 to 6 are tried.
        for(int i = 0; i < 7; i++)
            if(isAtLocation(id, i))
                return i;

        return -1;
    }

    public static void releaseUnit(int id)
    {
        if(actorSprites[id] != null)
        {
            actorSprites[id].release();
            actorSprites[id] = null;
        }
    }


  /**
   *  Leaves the unit's current state, switches to the given state
   *  and enters it.
   */
  public static void setUnitState(int id, int state)
  {
      dispatchState(id, 3);
      unitState[id] = state;
      dispatchState(id, 2);
  }

  private static void initUnitState(int id, int state)
    {
        unitState[id] = state;
        dispatchState(id, 2);
    }

  /**
   *  Passes a message to the handler of the unit's current state:
   *  0 updates, 2 enters and 3 leaves the state.
   */
  private static void dispatchState(int id, int msg)
    {
        switch(unitState[id])
        {
        default:
            break;

        case 0:
            handlePlayerState(id, msg);
            break;

        case 1:
            handlePresentState(id, msg);
            break;

        case 2:
            handleAwayState(id, msg);
            break;

        case 3:
            handleActionState(id, msg);
            break;
        }

    }

  private static void handlePlayerState(int id, int msg)
    {
        switch(msg)
        {
        default:
            break;

        case 2: // enter
            setUnitFlag(id, 2, true);
            break;

        case 3: // leave
            setUnitFlag(id, 2, false);
            break;

        case 0: // update
            updateUnit(id);
            reachTimer -= 83;
            if(reachTimer < 0)
            {
                Engine.updateReach(unitX[id], unitY[id]);
                reachTimer = 200;
            }
            Engine.renderQueue[Engine.renderCount++] = id;
            if(!autoMode && (!cutscene) && (keysPressed & 0x408020) != 0 && Engine.selectionCount > 0)
            {
                    initUnitState(id, 3);
            }
            if(!unitFrozen[id])
            {
                if(keysDown != 0)
                {
                    idleTimer = IDLE_TIMEOUT;
                }
                else
                if(actorSprites[id].animation != 33 && actorSprites[id].animation != 32)
                {
                    idleTimer -= 83;
                    if(idleTimer <= 0)
                    {
                        unitSavedAnimation[id] = actorSprites[id].animation;
                        if (actorSprites[id].animation == 0
                                || actorSprites[id].animation == 1)
                        {
                            actorSprites[id].setAnimation(32);
                            return;
                        }
                        if (actorSprites[id].animation == 2
                                || actorSprites[id].animation == 3)
                        {
                            actorSprites[id].setAnimation(33);
                            return;
                        }
                    }
                } else
                if(actorSprites[id].isFinished())
                {
                    actorSprites[id].setAnimation(unitSavedAnimation[id]);
                    idleTimer = IDLE_TIMEOUT;
                }
            }
            break;
        }
    }

  private static void handlePresentState(int id, int msg)
    {
        switch(msg)
        {
        case 0: // update
            updateUnit(id);
            if(!hasUnitFlag(id, 512) && !hasUnitFlag(id, 64) && !hasUnitFlag(id, 8))
            {
                setUnitFlag(id, 1024, false);
            } else
            {
                setUnitFlag(id, 1024, true);
            }
            // The deadline is LEAVE_MINUTES game-time units after flag 8 was set.
            if(hasUnitFlag(id, 8) && gameTime >= leaveDeadline[id]  && screenStack[stackTop] == MAP_SCREEN)
            {
                leaveDeadline[id] = -1;
                setUnitFlag(id, 2, false);
            }
            if(!hasUnitFlag(id, 2))
            {
                setUnitState(id, STATE_AWAY);
                return;
            }
            if(!hasUnitFlag(id, 8) && !isAtLocation(id, Engine.location) && !isBlockingAction(id) && !MidletGame.active)
            {
                setUnitFlag(id, 8, true);
                Engine.renderQueue[Engine.renderCount++] = id;
                setUnitFlag(id, 1024, true);
                // The unit starts heading back and will go away once the deadline passes.
                leaveDeadline[id] = gameTime + LEAVE_MINUTES;
                return;
            } else
            {
                Engine.renderQueue[Engine.renderCount++] = id;
                return;
            }

        case 2: // enter
            if(actorSprites[id] == null)
                actorSprites[id] = Engine.createSprite(id, true, true);
            setUnitFlag(id, 2, true);
            setUnitFlag(id, 8, false);
            setUnitFlag(id, 64, false);
            unitLocation[id] = Engine.location;
            break;

        case 3: // leave
            Engine.releasePath(unitPaths[id]);
            releaseUnit(id);
            setUnitFlag(id, 512, false);
            break;

        default:
            break;
        }
    }

  private static void handleAwayState(int id, int msg)
    {
        switch(msg)
        {
        case 0: // update
            if(!isAtLocation(id, Engine.location))
            {
                setUnitFlag(id, 2048, false);
                return;
            }
            if(id == 0)
            {
                setUnitState(id, 0);
                return;
            }
            if(!MidletGame.active)
            {
                if(Engine.activeCount() >= 2)
                    return;
                if(Engine.requestPending)
                {
                    int v;
                    if((v = Engine.nextRequest()) >= 0)
                    {
                        setUnitState(id, 1);
                        initUnit(id, v);
                        return;
                    }
                } else
                if(!hasUnitFlag(id, 2048) &&
                        (screenStack[stackTop] == MAP_SCREEN))
                {
                    arrivalsPending = true;
                    addArrival(id);
                    setUnitFlag(id, 2048, true);
                    return;
                }
            }
            break;

        case 2: // enter
            setUnitFlag(id, 2, false);
            leaveDeadline[id] = -1;
            setUnitFlag(id, 2048, false);
            setUnitFlag(id, 512, false);
            break;

        case 3: // leave
            setUnitFlag(id, 2048, false);
            setUnitFlag(id, 512, false);
            break;

        default:
            break;
        }
    }

  private static void handleActionState(int id, int msg)
    {
        switch(msg)
        {
        default:
            return;

        case 2: // enter
            updateUnit(id);
            pushScreen(25);
            return;

        case 0: // update
            Engine.renderQueue[Engine.renderCount++] = id;
            return;
        }
    }

	// Asks the next screen to repaint its whole static frame (fullRedraw), not only what changed.
	public static void clearScreen() {
		fullRedraw = true;
	}

	// The map is back after a mini-game: the "game finished" flag is spent.
	private static void finishTransition() {
		minigameEnded = false;
	}

	// A dialogue sub-step drew its "Loading" strip over the screen below, which must repaint whole.
	private static void resumeAfterMenu() {
		clearScreen();
	}

	// Day events start only once every location is open, the gate of the greetings in screen 9.
	private static boolean isFreeTime() {
		return allLocationsOpen();
	}

	// Flags of the mini-games and the menus.
	public static boolean fullRedraw; // repaint the whole static frame once
	public static boolean needsRefresh; // update the screen below a mini-game once
	public static boolean updateBelow; // mini-game on top also updates the screen below
	public static boolean scoreStripDirty; // repaint the mini-game score strip
	public static boolean quitEarly; // mini-game ended before play began
	public static boolean lastLost; // result of the run game played by script 205
	public static boolean drawWorld = true; // false while the rhythm game covers the map
	public static int loadStep; // shop loader step
	// Flags and tables of the dialogue and its scripts.
	public static int[] arrivalAnim = new int[8]; // animation a dialog actor plays on arrival, -1 none
	public static boolean speakerRight; // dialog portrait on the right
	public static boolean textActive; // dialog text still shown
	public static boolean screenReady; // boot loader repaints on a full-redraw event
	public static boolean bonusUnlocked; // script tag [m0]
	public static boolean extraUnlocked; // script tag [m1]
	public static boolean autoWalk; // cleared when a warp is queued
	public static boolean resuming; // pause menu shown again over the game
}
