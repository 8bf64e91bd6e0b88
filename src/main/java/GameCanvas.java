import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Core game engine run on its own thread.
 * Handles application lifecycle, screen management, input processing,
 * and the top-level game state machine.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static int randomSeed = (int) System.currentTimeMillis();
   public static volatile boolean running;
   public Thread gameThread = null;
   public static int keysDown;
   public static int keysPressed;
   public static int keysHeld;
   public static int frameCount;
   public static MainScreen mainScreen;
   public static BattleScreen battleScreen;
   public static MapScreen mapScreen;
   public static MenuScreen menuScreen;
   public static TitleScreen titleScreen;
   public static volatile boolean paused = false;
   public static int pauseTicks;
   public static GameCanvas instance;
   public static Graphics graphics;
   public static boolean needsRedraw;
   public static boolean sfxEnabled = false;
   public static boolean musicEnabled = false;
   /**
    * Stack of screen ids indexed 1..stackTop; level 0 stays unused.
    */
   public static int[] screenStack = new int[8];
   public static int stackTop = 0;
   public static boolean dirtyFlag = false;
   public static volatile boolean painting = false;
   public static int keysReleased;
   public static boolean backPressed = false;
   public static int frame;

   public GameCanvas() {
      instance = this;
   }

   public final void initScreens() {
      menuScreen = new MenuScreen();
      mainScreen = new MainScreen();
      battleScreen = new BattleScreen();
      mapScreen = new MapScreen();
      titleScreen = new TitleScreen();
      System.out.println("IGP.Initialize");
      IGP.initialize();
      System.out.println("AFTER IGP.Initialize");
      this.setFullScreenMode(true);
      pushScreen(0);
   }

   /**
    * Clears every key mask except keysPendingRelease and keysReleased.
    */
   public static void resetInput() {
      keysDown = 0;
      keysPressed = 0;
      keysHeld = 0;
   }

   public final void keyPressed(int keyCode) {
      // While pauseTicks is positive after resuming, key events are ignored so a key used to leave
      // the pause does not act on the game.
      if(pauseTicks > 0) {
         return;
      }

      keysHeld = keyToMask(keyCode);
   }

   public final void keyRepeated(int keyCode) {
      if(pauseTicks > 0) {
         return;
      }

      keysHeld = keyToMask(keyCode);
   }

   public static int keysPendingRelease = 0;

   public final void keyReleased(int keyCode) {
      int mask = keyToMask(keyCode);
      // If a frame already saw the key in keysDown, it is dropped from keysHeld at once; otherwise
      // dropping it now would hide the press entirely, so it is deferred.
      if((keysDown & mask) != 0) {
         keysHeld &= ~mask;
      } else {
         // not seen by a frame yet: release it after the next paint
         keysPendingRelease |= mask;
      }
   }

   // Maps a device key code to the game's key bit mask.
   private static int keyToMask(int keyCode) {
      // Negative codes are the device's soft and navigation keys and 35, 42 and 48-57 the standard
      // ITU-T keys '#', '*' and '0'-'9'; 0 means the key is unmapped, and such keys are ignored by
      // every mask test.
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

   public final void showNotify() {
      // The game thread is created only once; later showNotify calls only resume.
      if(this.gameThread == null) {
         this.gameThread = new Thread(this);
         this.gameThread.start();
      }

      paused = false;
      musicEnabled = true;
      // Screens 1 and 74 restart sound track 0 when the canvas is shown again, since hideNotify
      // stops all sounds.
      if(screenStack[stackTop] == 1 || screenStack[stackTop] == 74) {
         MapScreen.playSound(0, false);
      }

      needsRedraw = true;
   }

   public final void hideNotify() {
      paused = true;
      // Screens that should react to an interrupt get backPressed set, so on return they act as if
      // Back was pressed; screens 20-22 also get sfxEnabled set.
      if(screenStack[stackTop] == 9 || screenStack[stackTop] == 25 || screenStack[stackTop] == 26 && MainScreen.phase != 0 || screenStack[stackTop] == 23 && gamePhase != 4 && gamePhase != 3 || screenStack[stackTop] == 19 && !BattleScreen.finished || screenStack[stackTop] == 20 && BattleScreen.stage != 2 || screenStack[stackTop] == 21 && MenuScreen.phase != 3 && MenuScreen.phase != 4 || screenStack[stackTop] == 22 && BattleScreen.step != 5 || screenStack[stackTop] == 24 || screenStack[stackTop] == 8) {
         if(screenStack[stackTop] == 20 || screenStack[stackTop] == 21 || screenStack[stackTop] == 22) {
            sfxEnabled = true;
         }

         backPressed = true;
      }

      // These cases mark the current stack level in stackFlags instead, leaving it to the screen
      // to handle the interruption itself.
      if(screenStack[stackTop] == 23 && gamePhase == 4) {
         stackFlags[stackTop] = 1;
      }

      if(screenStack[stackTop] == 62 && MenuScreen.mode == 1) {
         stackFlags[stackTop] = 1;
      }

      if(screenStack[stackTop] == 58) {
         stackFlags[stackTop] = 1;
      } else if(screenStack[stackTop] == 42) {
         stackFlags[stackTop] = 1;
      }

      // All input is cleared and pauseTicks set to 1 so keys held when the canvas was hidden do
      // not carry over, and the first tick after resuming ignores keys.
      resetInput();
      MapScreen.stopSounds();
      pauseTicks = 1;
      keysDown = 0;
      keysPressed = 0;
      keysHeld = 0;
   }

   public final void paint(Graphics g) {
      // Until all screens exist, paint only clears the 128x160 screen, because the handlers below
      // dereference them.
      if(menuScreen == null || mainScreen == null || battleScreen == null || mapScreen == null) {
         g.setColor(0);
         g.fillRect(0, 0, 128, 160);
      } else if(!painting) {
         painting = true;
         if(paused) {
            painting = false;
         } else {
            graphics = g;
            graphics.setClip(0, 0, 128, 160);
            // musicEnabled is set by showNotify, so the first frame after the canvas becomes
            // visible sends event 4 (resume) to the top screen and forces a full redraw.
            if(musicEnabled) {
               dispatchScreenEvent(stackTop, 4);
               musicEnabled = false;
               TitleScreen.fullRedraw = true;
            }

            ++frameCount;
            // A key is "pressed" only on the first frame its bit appears in keysHeld; keysDown
            // holds the previous frame's keysHeld, so the edge sets must be computed before
            // keysDown is overwritten.
            keysPressed = ~keysDown & keysHeld;
            keysReleased = keysDown & ~keysHeld;
            keysDown = keysHeld;
            // While screen 27 or 75 sits directly above one of the screens 19-24, sprite animation
            // is frozen so the screen underneath does not move.
            if(stackTop > 1 && (screenStack[stackTop] == 27 || screenStack[stackTop] == 75) && (screenStack[stackTop - 1] == 20 || screenStack[stackTop - 1] == 22 || screenStack[stackTop - 1] == 19 || screenStack[stackTop - 1] == 21 || screenStack[stackTop - 1] == 24 || screenStack[stackTop - 1] == 23)) {
               ;
            } else {
               Sprite.updateAll();
            }

            dispatchScreenEvent(stackTop, 0);
            // A push, pop or replace during event 0 sets dirtyFlag; the draw event 1 is skipped
            // for that frame because the top screen changed mid-frame.
            if(dirtyFlag) {
               dirtyFlag = false;
            } else {
               dispatchScreenEvent(stackTop, 1);
            }

            // Releases that arrived before any frame saw the key are applied only now, after the
            // screen handlers ran, so a tap shorter than one frame still shows up as one press.
            if(keysPendingRelease != 0) {
               keysHeld &= ~keysPendingRelease;
            }

            keysPendingRelease = 0;
            // Keys -7 and -6 (masks 16384 and 32768) are cleared from keysHeld and keysDown every
            // frame, so they never stay held and each press or repeat counts as a fresh press.
            keysHeld &= -16385;
            keysHeld &= -32769;
            keysDown &= -16385;
            keysDown &= -32769;
            if(needsRedraw) {
               graphics.setColor(0);
               // The one-pixel clear at y 160 runs only on request and lies just below the 128x160
               // game area.
               graphics.setClip(0, 160, 128, 1);
               graphics.fillRect(0, 160, 128, 1);
               needsRedraw = false;
            }

            painting = false;
         }
      }
   }

   private void waitFrames(int n, int frameDelayMs) {
      long lag = System.currentTimeMillis();
      long count = -1L;

      // count starts at -1, so n+1 frames are drawn in total; frames skipped while paused do not
      // count.
      while(count < (long)n) {
         Thread.yield();
         if(!paused) {
            this.repaint();
            this.serviceRepaints();
            ++count;

            long lag2;
            do {
               Thread.yield();
               lag2 = System.currentTimeMillis() - lag;
            } while(lag2 < (long)frameDelayMs && lag2 >= 0L);

            lag = System.currentTimeMillis();
         }
      }
   }

   public final void run() {
      running = true;
      long startTime = 0L;
      long loadStart = 0L;
      long defaultFrameTime = 83L;
      needsRedraw = true;
      this.repaint();
      this.serviceRepaints();
      // The three startup waits run 37 frames at 150 ms each before the main loop, with frame
      // advanced between them so screens can tell the startup stages apart.
      this.waitFrames(36, 150);
      ++frame;
      this.repaint();
      this.serviceRepaints();
      this.waitFrames(36, 150);
      ++frame;
      this.repaint();
      this.serviceRepaints();
      this.waitFrames(36, 150);
      ++frame;
      this.repaint();
      this.serviceRepaints();

      while(running) {
         if(!paused) {
            if(pauseTicks > 0) {
               --pauseTicks;
            }

            startTime = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();

            do {
               loadStart = System.currentTimeMillis() - startTime;
               Thread.yield();
            } while(loadStart < defaultFrameTime && loadStart >= 0L);
         }
      }

      // Options and game state are saved only after the loop ends, before the application is
      // destroyed; errors from destroyApp are ignored because the thread is exiting anyway.
      saveOptions();
      saveGame();
      try {
         GloftOC.app.destroyApp(true);
      } catch (Exception ignored) {
         ;
      }

   }

   public static int nextRandom(int low, int high) {
      // Linear congruential step with multiplier 1664525 and increment 1013904223; int overflow
      // wraps mod 2^32, which is intended.
      randomSeed = randomSeed * 1664525 + 1013904223;
      // A spread of zero or less (high < low) makes the modulo throw or give out-of-range values,
      // so callers must pass high >= low.
      int spread = high - low + 1;
      // The unsigned shift keeps the upper 16 bits, which are better distributed than the low bits
      // and never negative, so the result lies in [low, high] whenever high >= low. Example: low
      // 2, high 5 gives spread 4 and results 2..5.
      return (randomSeed >>> 16) % spread + low;
   }

   public static void vibrate() {
      if(MapScreen.vibrationEnabled) {
         Display.getDisplay(GloftOC.app).vibrate(200);
      }

   }

   // Sends an event to the handler of the screen at the given stack level.
   public static void dispatchScreenEvent(int index, int event) {
      // Level 0 is never dispatched, and levels above stackTop are ignored, so calls with an empty
      // stack are no-ops.
      if(index > 0 && index <= stackTop) {
         int screen;
         // Screen ids without a branch here get no events at all.
         if((screen = screenStack[index]) == 0) {
            MainScreen.updateScreen0(event, index);
         } else if(screen == 42) {
            MapScreen.updateScreen42(event, index);
         } else if(screen == 39) {
            runScreenStep(event, index);
         } else if(screen == 40) {
            runIntroStep(event);
         } else if(screen == 1) {
            TitleScreen.updateScreen1(event, index);
         } else if(screen == 4) {
            MapScreen.updateScreen4(event, index);
         } else if(screen == 5) {
            MapScreen.updateScreen5(event, index);
         } else if(screen == 6) {
            runMenuStep(event, index);
         } else if(screen == 9) {
            runTitleStep(event, index);
         } else if(screen == 10) {
            runPromptStep(event, index);
         } else if(screen == 25) {
            runGameStep(event, index);
         } else if(screen == 26) {
            MainScreen.updateScreen26(event, index);
         } else if(screen == 27) {
            TitleScreen.updateScreen27(event, index);
         } else if(screen == 11) {
            onPageAction(event, index);
         } else if(screen == 12) {
            onSelectAction(event, index);
         } else if(screen == 13) {
            BattleScreen.updateScreen13(event);
         } else if(screen == 14) {
            BattleScreen.updateScreen14(event);
         } else if(screen == 15) {
            MenuScreen.updateScreen15(event);
         } else if(screen == 16) {
            runIntroStep2(event);
         } else if(screen == 17) {
            BattleScreen.updateScreen17(event);
         } else if(screen == 19) {
            BattleScreen.updateScreen19(event, index);
         } else if(screen == 20) {
            BattleScreen.updateScreen20(event, index);
         } else if(screen == 21) {
            MenuScreen.updateScreen21(event, index);
         } else if(screen == 23) {
            dispatchEvent(event, index);
         } else if(screen == 22) {
            BattleScreen.updateScreen22(event, index);
         } else if(screen == 37) {
            runSummaryStep(event);
         } else if(screen == 8) {
            runSlotStep(event, index);
         } else if(screen == 41) {
            runLoadStep(event);
         } else if(screen == 31) {
            TitleScreen.updateScreen31(event, index);
         } else if(screen == 32) {
            TitleScreen.updateScreen32(event, index);
         } else if(screen == 49) {
            MainScreen.updateScreen49(event, index);
         } else if(screen == 34) {
            TitleScreen.updateScreen34(event, index);
         } else if(screen == 50) {
            runBoxStep(event, index);
         } else if(screen == 51) {
            MainScreen.updateScreen51(event, index);
         } else if(screen == 52) {
            MainScreen.updateScreen52(event, index);
         } else if(screen == 56) {
            runOptionStep(event, index);
         } else if(screen == 58) {
            runFlagStep(event, index);
         } else if(screen == 59) {
            MapScreen.updateScreen59(event, index);
         } else if(screen == 60) {
            MapScreen.updateScreen60(event, index);
         } else if(screen == 61) {
            MapScreen.updateScreen61(event, index);
         } else if(screen == 62) {
            MenuScreen.updateScreen62(event, index);
         } else if(screen == 63) {
            MenuScreen.updateScreen63(event, index);
         } else if(screen == 64) {
            runMenuStep2(event, index);
         } else if(screen == 76) {
            TitleScreen.updateScreen76(event);
         } else if(screen == 65) {
            runTitleStep2(event, index);
         } else if(screen == 68) {
            MapScreen.updateScreen68(instance, event, index);
         } else if(screen == 69) {
            TitleScreen.updateScreen69(event, index);
         } else if(screen == 66) {
            TitleScreen.updateScreen66(event);
         } else if(screen == 70) {
            runPanelStep(event, index);
         } else if(screen == 71) {
            runScrollStep(event, index);
         } else if(screen == 73) {
            runWarnStep(event, index);
         } else if(screen == 74) {
            handleState(event, index);
         } else if(screen == 75) {
            MapScreen.updateScreen75(event, index);
         }
      }
   }

   /**
    * Event 2 is sent to the new top; dirtyFlag then makes the current frame skip drawing.
    */
   public static void pushScreen(int screen) {
      // The stack holds 8 entries and level 0 is unused, so at most 7 screens can be pushed; one
      // more throws ArrayIndexOutOfBoundsException.
      screenStack[++stackTop] = screen;
      dispatchScreenEvent(stackTop, 2);
      dirtyFlag = true;
   }

   /**
    * The leaving screen gets event 3 before the stack shrinks and the uncovered screen gets event
    * 4 after, so each handler sees its own level. Popping with only one screen leaves stackTop at
    * 0, and the event 4 is not delivered.
    */
   public static void popScreen() {
      dispatchScreenEvent(stackTop, 3);
      --stackTop;
      dispatchScreenEvent(stackTop, 4);
      dirtyFlag = true;
   }

   public static void replaceAll(int screen) {
      // Screens are closed from top to bottom with event 3 before the stack is reset, so each
      // exits in the reverse of its entry order.
      for(int level = stackTop; level >= 1; --level) {
         dispatchScreenEvent(level, 3);
      }

      stackTop = 0;
      pushScreen(screen);
   }

   /**
    * The top screen is swapped in place: event 3 for the old screen and event 2 for the new one at
    * the same level, with no event 4 to the screen below.
    */
   public static void replaceTop(int screen) {
      dispatchScreenEvent(stackTop, 3);
      screenStack[stackTop] = screen;
      dispatchScreenEvent(stackTop, 2);
      dirtyFlag = true;
   }

   public static void drawProgress(int progress, int total) {
      // The static frame is drawn only once after fullRedraw is set; later calls only paint the
      // bar over it.
      if(TitleScreen.fullRedraw) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 128, 160);
         drawBadge(0, 0);
         graphics.setClip(50, 0, 78, 24);
         header.setPosition(50, 0);
         header.draw(graphics);
         graphics.setClip(0, 0, 128, 160);
         graphics.setClip(0, 26, 24, 112);
         TitleScreen.sideSprite.setPosition(0, 26);
         TitleScreen.sideSprite.draw(graphics);
         graphics.setClip(0, 0, 128, 160);
         graphics.setColor(545965);
         graphics.fillRect(26, 26, 102, 112);
         drawLabel(TitleScreen.loadingTextId, 3, 122, 150, 0, 8);
         if(message != null) {
            TitleScreen.font.drawText(graphics, message, 77, 82, 92, 0, 0, 3);
         }

         graphics.setColor(545965);
         graphics.fillRect(0, 139, 128, 6);
      }

      // Bar width scales progress to the full 128-pixel width; for example progress 3 of total 4
      // gives 96 pixels. total must not be zero, and progress * 128 must fit in an int.
      int barWidth = progress * 128 / total;
      graphics.setColor(15818778);
      graphics.fillRect(0, 139, barWidth, 6);
      if(subMessage == null) {
         toggleBlink();
      }

      TitleScreen.fullRedraw = false;
   }

   public static boolean inputLocked;
   public static boolean exitRequested;
   public static String message;
   public static String subMessage;
   public static boolean hintLocked = false;
   public static Sprite header;
   public static boolean blinkPhase2 = false;
   public static Sprite leftSprite;
   public static Sprite[] sprites;
   public static int difficulty;
   public static byte[] itemLevels;
   public static short[] itemTimes;
   public static short[] baseStats;
   public static byte[][] itemStats;
   public static short[][] positions;
   public static Image backgroundImage;
   public static Graphics backBuffer;
   public static Sprite cursorSprite;
   public static boolean frozen;
   public static Sprite cursorSprite2;
   public static boolean busy;
   public static boolean initialized;
   public static boolean firing;
   public static boolean confirmed;
   public static int scrollX = 0;
   public static int scrollY = 0;
   public static int viewWidth = 128;
   public static int viewHeight = 160;
   public static int timeOfDay;
   public static boolean alertActive;
   public static boolean dirty2;
   public static boolean allowInput;
   public static boolean autoSave2;
   public static boolean activeFlag;
   public static boolean busy2;
   public static boolean disabled;
   public static boolean busy3;
   public static int difficulty2;
   public static int menuIndexA;
   public static int menuIndexB;
   public static byte[] keyBuffer = new byte[5];
   public static int secondaryId;
   public static int tertiaryId;
   public static int lastPage;
   public static int waitTicks;
   public static int introStep;
   public static int clockX;
   public static int clockY;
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
   public static byte actionCode;
   public static short actionCountdown;
   public static int homeX;
   public static int homeY;
   public static Sprite currentSprite;
   public static int energy;
   public static String message2;
   public static boolean actionBusy;
   public static byte[] actionParams;
   public static byte[] actionParams2;
   public static byte[] scriptData;
   public static int stage;
   public static boolean failFlag;
   public static byte[] rewardBytes;
   public static byte[] rewardExtra;
   public static short rewardValue;
   public static byte[][] levelTable;
   public static byte[] slotOrderBytes;
   public static boolean hitFlag;
   public static byte[] currentScript;
   public static boolean eventFlag;
   public static int bestScore;
   public static int retryCount;
   public static int retryLimit;
   public static boolean levelDone;
   public static int stepCount;
   public static int itemCount = 0;
   public static byte[] itemList = new byte[8];
   public static boolean autoSave;
   public static int menuState;
   public static boolean drawFlag;
   public static boolean levelDone2;
   public static boolean blockedFlag;
   public static boolean skipIntro;
   public static int[] cooldowns = new int[7];
   public static boolean waitingForInput;
   public static boolean hintShown = false;
   public static boolean pendingRedraw;
   public static boolean scheduleDirty;
   public static boolean showWarning;
   public static boolean forceAttack;
   public static int blinkPhase;
   public static boolean healthLow;
   public static int alarmTime;
   public static boolean wasRetry;
   public static int lastChoice;
   public static int clockMinutes;
   public static boolean introShown;
   public static boolean introShown2;
   public static boolean cutscene;
   public static int timer;
   public static int timerTarget;
   public static int[] levelTargets = new int[]{7200, 10000, 0};
   public static int[] levelRewards = new int[]{400, 300, 200};
   public static Sprite hud;
   public static int gamePhase;
   public static int playerX;
   public static int playerY;
   public static int playerAngle;
   public static boolean shipVisible;
   public static boolean thrustOn;
   public static boolean turnLeft;
   public static boolean turnRight;
   public static boolean fireHeld;
   public static int[] asteroidX;
   public static int[] asteroidY;
   public static int[] asteroidSize;
   public static int[] asteroidAngle;
   public static int[] asteroidDX;
   public static int[] asteroidDY;
   public static int[] asteroidSplit;
   public static int asteroidCount;
   public static int bulletCount;
   public static byte[] asteroidLevel;
   public static int[][] asteroidShapes;
   public static int[] asteroidVertexCount;
   public static int[] bulletX;
   public static int[] bulletY;
   public static int[] bulletAngle;
   public static boolean[] bulletAlive;
   public static int fireCooldown;
   public static boolean respawning;
   /**
    * Speeds appear to be fixed-point; 262144 is 4 << 16.
    */
   public static int speedLimit = 262144;
   public static int bulletSpeed = 327680;
   public static int velocityX = 0;
   public static int velocityY = 0;
   public static int accelX = 0;
   public static int accelY = 0;
   public static boolean leftHeld = false;
   public static boolean rightHeld = false;
   public static boolean upHeld = false;
   public static byte[] slotPieces;
   public static Sprite[] slotItems;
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
   public static String helpText;
   public static int helpScroll;
   public static int helpLineCount;
   public static int helpPage;
   public static int helpPageCount;
   public static int helpTicks;
   public static Sprite itemSprite;
   public static int itemX;
   public static int itemY;
   public static int itemFrame;
   public static int itemTicks;
   public static int[] palette = new int[]{12697256, 14740188, 13938572, 13749922, 13749922};
   public static Image[] images = new Image[3];
   public static int imageX;
   public static int imageY;
   public static int imageWidth;
   public static int imageHeight;
   public static short slotCount = 0;
   public static byte[][] slotData;
   public static int[][] eventTable;
   public static int eventIndex;
   public static byte dayPhase;
   public static byte chosenSlot;
   public static byte currentSlot;
   public static byte dayCount;
   public static int eventX;
   public static int eventY;
   public static int eventTicks;
   public static Sprite overlaySprite;
   public static boolean overlayVisible = false;
   public static boolean overlayDone = false;
   public static boolean overlayClosing = false;
   public static int overlayTicks;
   /**
    * Per-stack-level flags, indexed like screenStack, so the size 8 matches.
    */
   public static int[] stackFlags = new int[8];
   public static int[] savedStates = new int[8];
   public static int[] savedValues = new int[8];
   public static int[] savedIndexes = new int[8];
   public static int[] savedCounts = new int[8];
   public static int saveDepth = 0;
   public static int[] savedFlags = new int[8];
   public static int[] targetIds = new int[8];
   public static int targetCount = 0;
   public static boolean firstRun = true;
   public static String statusText;
   public static String[] helpLines;
   public static String[] labelsAlt;
   public static boolean statusVisible;
   public static boolean helpVisible;
   public static boolean labelsVisible;
   public static boolean labelsDirty;
   public static int helpLineIndex;
   public static int labelIndex;
   public static short gold;
   public static short[] statBonus = new short[4];
   public static short lastGold;
   public static byte[] flagBytes = new byte[7];
   public static byte[] achievements = new byte[5];
   public static byte[] hpDelta = new byte[8];
   public static int[] unitX = new int[8];
   public static byte[] fatigue = new byte[8];
   public static int unitCount;
   public static int activeUnit;
   public static boolean unitsMoving = false;
   public static int[] directionOffsets = new int[]{1, 0, 0, -1, -1, 0, 0, 1};
   public static byte[] directionVelocities = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 80, 0, 0, -80, -80, 0, 0, 80, 80, 80, 80, -80, -80, -80, -80, 80};
   public static Sprite[] actorSprites = new Sprite[8];
   public static int[] unitIds = new int[8];
   public static int[] unitFlags = new int[8];
   public static int[] unitY = new int[8];
   public static int[] unitSpeedScale = new int[8];
   public static int[] unitDelay = new int[8];
   public static int[] unitDeltaX = new int[8];
   public static int[] unitDeltaY = new int[8];
   public static int[] unitMapId = new int[8];
   public static int[] unitSavedX = new int[8];
   public static int[] unitSavedY = new int[8];
   public static int[] unitSavedHeading = new int[8];
   public static byte[] pendingSlots = new byte[8];
   public static byte[][] unitSaved = new byte[8][];
   public static boolean[] unitFrozen = new boolean[8];
   public static int[] unitSavedState = new int[8];
   public static int[] unitPriority = new int[8];
   public static int[] unitKind = new int[8];
   public static int[] unitLastTarget = new int[8];
   public static int[] unitVelX = new int[8];
   public static int[] unitVelY = new int[8];
   public static int[] unitGroupA = new int[8];
   public static int[] unitDirections = new int[8];
   public static int[] targetXs = new int[8];
   public static int[] targetYs = new int[8];
   public static int[] pendingTimes = new int[8];
   public static int[] slotActive = new int[8];
   public static boolean[] unitSavedFlags = new boolean[8];
   public static int selectedUnit;
   public static boolean unitsReady;
   public static int unitTicks;
   public static int unitStep;
   public static int[] slotWeights = new int[8];
}
