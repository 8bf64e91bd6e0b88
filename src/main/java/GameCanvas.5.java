import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static RhythmGame game;
    public static int lastTick = (int) System.currentTimeMillis();
    public static int heldKeys;
    public static volatile boolean running;
    public static volatile boolean suspended = false;
    public static Graphics graphics;
    public static int frame;
    public static int[] invokeStack = new int[8];
    public static int invokeDepth = 0;
    public static boolean dirtyFlag = false;
    public static boolean disabled = false;
    public static Sprite frameSprite;
    public static short[] valueTable;
    public static Image backgroundImage;
    public static Graphics backBuffer;
    public static boolean running2;
    public static boolean busy;
    public static boolean alertActive;
    public static boolean busy2;
    public static boolean dirty2;
    public static boolean paused;
    public static boolean optionsChanged;
    public static boolean dirty;
    public static boolean frozen;
    public static boolean allowInput;
    public static boolean busy3;
    public static int difficulty;
    public static int lastPage;
    public static int introStep;
    public static int stage;
    public static int bestScore;
    public static int energy;
    public static int retryCount;
    public static int pagingLock;
    public static int startTime;
    public static boolean optionMenuClosed;
    public static int cursorIndex;
    public static int itemCount;
    public static int waitTicks;
    public static boolean drawFlag;
    public static boolean levelDone;
    public static boolean blockedFlag;
    public static boolean hintShown;
    public static boolean pendingRedraw = false;
    public static boolean introShown;
    /**
     * These are score thresholds indexed by difficulty. The last entry is 0, so the top difficulty
     * always meets its threshold.
     */
    public static int[] difficultyThresholds = {7200, 10000, 0};
    public static Sprite hud;
    public static int menuPage;
    public static int score;
    public static boolean introDone;
    public static byte[] slotPieces;
    public static Sprite[] slotItems;
    public static boolean slotBusy;
    public static Sprite selectorItem;
    public static short[] slotPieceOffsetsX = {59, 48, 62, 5, 106, 47, 103};
    public static short[] slotPieceOffsetsY = {64, 33, 80, 45, 99, 56, 54};
    public static byte[] selectOptionBySlot = {3, 1, 5, 0, 2, 6, 4};
    public static int gamePhase;
    public static int subStep;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static String messageText;
    public static int defaultValue;
    public static String optionText;
    public static boolean flagGamma = false;
    public static boolean flagBeta = false;
    public static boolean flagAlpha = false;
    public static boolean hitEdge = false;
    public static Sprite confirmItem;
    public static String helpText;
    public static int helpLineCount;
    public static int helpLineIndex;
    public static int scrollY;
    public static int scrollEnd;
    public static int scrollStep;
    public static int gameTime;
    public static int currentHour;
    public static int[] stackFlags = new int[8];
    public static int[] selectedIndex = new int[8];
    public static String statusText;
    public static String[] helpLines;
    public static boolean gridDrawn;
    public static byte[] flagBytes = new byte[7];
    public static boolean chargeDone = false;
    public static Sprite[] actorSprites = new Sprite[8];
    public static int cachedId;

    private static void drawStars(int count) {
        for (int n = 0; n < count; n++) {
            int edge = randomInt(0, 18);
            int along = randomInt(0, 113);
            if (randomInt(0, 100) < 50) {
                // Mirroring the offset puts the star in the band along the opposite border instead
                // of the near one, so stars come in from both sides.
                edge = 113 - edge;
            }
            int px;
            int py;
            // A second coin flip decides whether the band is a vertical or a horizontal border.
            if (randomInt(0, 100) < 50) {
                px = edge;
                py = along;
            } else {
                px = along;
                py = edge;
            }
            // The velocity is 12-bit fixed point aimed at the centre (56,56) and takes 112 ticks
            // to cover that distance, since the shift binds looser than the minus. For example, px
            // = 0 gives (56 << 12) / 112 = 2048, which is half a pixel per tick.
            spawnAsteroid(px, py, 49152, (56 - px << 12) / 112, (56 - py << 12) / 112, 2);
        }
    }

    public static void updateTick() {
        if (menuPage == 0) {
            allowInput = true;
        }
        // Once dirty2 is true it stays true. It also becomes true at difficulty 2, whose threshold
        // entry is 0, or when the score reaches the threshold for the current difficulty.
        if (!(dirty2 || difficulty == 2 || score >= difficultyThresholds[difficulty])) {
            dirty2 = false;
        } else {
            dirty2 = true;
        }
        endGame();
    }

    // Step handlers take an action: 0 update, 1 paint, 2 enter, 3 leave.
    private static void runIntroStep2(int action) {
        if (action == 0) {
            if (introStep == 1) {
                hud = new Sprite(10, true);
                hud.setPosition(64, 80);
            } else if (introStep == 3) {
                introDone = true;
                hideDialog();
            }
            introStep++;
        } else if (action == 1) {
            pushScreen(introStep, 3);
        } else if (action == 2) {
            introStep = 0;
            showHint();
            MidletGame.loadResource(9, true);
        } else if (action == 3) {
            clearHint();
            refreshScreen();
            MidletGame.closeResource();
        }
    }

    private static void runMenuStep2(int action, int index) {
        if (action == 0) {
            // The step beneath is updated first, so it keeps running while this menu is open.
            onStepEvent(index - 1, 0);
            if (index != invokeDepth) {
                return;
            }
            // A result of -1 closes the menu and applies the settings. A result of 0 or more
            // becomes the difficulty.
            int result = menuSelect(helpLines.length, index, 262148, 2097408, -1);
            if (result == -1) {
                hideDialog();
                App.applySettings();
            } else if (result >= 0) {
                difficulty = result;
                chargeDone = true;
                allowInput = false;
            }
        } else if (action == 1) {
            onStepEvent(index - 1, 1);
            drawMenu();
            showItems(0, 2);
        } else if (action == 2) {
            stackFlags[index] = 0;
            statusText = RhythmGame.getString(0, 79);
            helpLines = new String[]{MidletGame.names7[0], MidletGame.names7[1]};
            refreshScreen();
        } else if (action == 3) {
            statusText = null;
            helpLines = null;
        } else if (action == 4) {
            // The depth is lowered for a moment so the step underneath paints as if it were on
            // top, then it is restored.
            invokeDepth--;
            App.fullRepaint = true;
            onStepEvent(index - 1, 1);
            invokeDepth++;
        }
    }

    private static void runSlotStep(int action, int index) {
        if (action == 0) {
            if (App.isBusy()) {
                return;
            }
            onStepEvent(index - 1, 0);
            if (index == invokeDepth) {
                selectorItem.update();
                if (slotBusy) {
                    byte slot = slotPieces[stackFlags[index]];
                    // Leaving the screen waits until the chosen piece's animation has finished.
                    // Page 6 also advances the clock by 30 before switching.
                    if (slotItems[slot].isAnimationDone()) {
                        Engine.location = lastPage;
                        if (lastPage == 6) {
                            setTime(gameTime + 30);
                            switchScreen(62);
                            return;
                        }
                        switchScreen(9);
                        return;
                    }
                } else {
                    int result = carouselSelect(slotPieces.length, index);
                    if (result == -1) {
                        playCue(27);
                    } else if (result >= 0) {
                        byte slot = slotPieces[result];
                        slotBusy = true;
                        slotItems[slot].setAnimation(14 + slot);
                        lastPage = slot;
                    } else if (stackFlags[index] != selectedIndex[index]) {
                        byte slot = slotPieces[stackFlags[index]];
                        slotItems[slot].setAnimation(7 + slot);
                        byte other = slotPieces[selectedIndex[index]];
                        slotItems[other].setAnimation(other);
                    }
                }
                if (blockedFlag) {
                    showPendingDialog();
                    return;
                }
                int hour = currentHour;
                // The message for hour 22 is shown only once, tracked by introShown.
                if (hour >= 22 && hour < 23 && !introShown) {
                    selectOption(200);
                    introShown = true;
                    return;
                }
                // Night runs from 23 until 8 and wraps past midnight. The first tick at night
                // shows a hint, and later ticks return the player to the current level's location
                // only while paused.
                if (hour >= 23 || hour < 8) {
                    if (!hintShown) {
                        selectOption(205);
                        hintShown = true;
                    } else if (paused) {
                        switchScreen(9);
                        if (Engine.location != MidletGame.levelLocations[Minigames.currentLevel - 1]) {
                            lastPage = MidletGame.levelLocations[Minigames.currentLevel - 1];
                            drawFlag = false;
                            pendingRedraw = false;
                        }
                    }
                }
            }
        } else if (action == 4) {
            pauseGame();
        } else if (action == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 148, 128, 12);
            graphics.drawImage(backgroundImage, 0, 0, 20);
            byte slot = slotPieces[stackFlags[index]];
            // Every owned piece except the selected one is drawn first, so the selected piece is
            // painted on top.
            for (int i = 0; i < 7; i++) {
                if (flagBytes[i] == 1 && slot != i) {
                    slotItems[i].update();
                    slotItems[i].draw(graphics);
                }
            }
            slotItems[slot].update();
            slotItems[slot].draw(graphics);
            App.smallFont.drawString(graphics, Engine.locationName(slot), 64, 131, 0, 3);
            // The same selector sprite is drawn twice, once on each side, mirrored, to make left
            // and right arrows.
            selectorItem.setPosition(11, 130);
            selectorItem.setMirror(1, false);
            selectorItem.draw(graphics);
            selectorItem.setPosition(117, 130);
            selectorItem.setMirror(1, true);
            selectorItem.draw(graphics);
            gridDrawn = true;
            drawStatusBar();
            if (index == invokeDepth && !slotBusy) {
                showItems(3, 2);
            }
        } else if (action == 2) {
            // The pieces are listed in selectOptionBySlot order and include only those whose flag
            // is 1, so the array length must equal what countOwned returns.
            slotPieces = new byte[countOwned()];
            int i = 0;
            for (int j = 0; j < 7; j++) {
                if (flagBytes[selectOptionBySlot[j]] == 1) {
                    slotPieces[i++] = selectOptionBySlot[j];
                }
            }
            // The cursor starts on the piece for the current location. If no piece matches,
            // stackFlags keeps its old value.
            for (int j = 0; j < slotPieces.length; j++) {
                if (slotPieces[j] == Engine.location) {
                    stackFlags[index] = j;
                    break;
                }
            }
            byte slot = slotPieces[stackFlags[index]];
            // Animation 7 + j is the highlighted look of piece j and animation j is its plain
            // look. Animation 14 + j is played when the piece is chosen.
            for (int j = 0; j < 7; j++) {
                if (j == slot) {
                    slotItems[j].setAnimation(7 + j);
                } else {
                    slotItems[j].setAnimation(j);
                }
            }
            slotBusy = false;
            pauseGame();
            refreshScreen();
        } else if (action == 3) {
            // Slot sprites are released and set to null so a later entry can build them again. The
            // null checks cover leaving before they were created.
            for (int i = 0; i < 7; i++) {
                if (slotItems[i] != null) {
                    slotItems[i].release();
                    slotItems[i] = null;
                }
            }
            if (selectorItem != null) {
                selectorItem.release();
                selectorItem = null;
            }
            slotPieces = null;
            resumeGame();
        }
    }

    private static void runGameStep(int action) {
        if (action == 0) {
            // gamePhase starts at -1 on entry, so the first update only advances it. Each later
            // phase does one loading stage per tick.
            if (gamePhase != -1) {
                if (gamePhase == 0) {
                    MidletGame.loadResource(11, true);
                    Minigames.drawBanner();
                    int n = -1;
                    int period = getDayPeriod();
                    // Period 3 selects overlay animation 0, and periods 0 and 2 select animation
                    // 1. Any other period draws no overlay.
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
                        // The overlay is drawn into the back buffer once and then released
                        // immediately.
                        sprite.draw(backBuffer);
                        sprite.release();
                    }
                } else if (gamePhase == 1) {
                    selectorItem = new Sprite(1, true);
                    selectorItem.setAnimation(21);
                    slotItems = new Sprite[7];
                    for (int i = 0; i < 7; i++) {
                        slotItems[i] = new Sprite(1, true);
                        slotItems[i].setPosition(slotPieceOffsetsX[i], slotPieceOffsetsY[i]);
                    }
                } else {
                    switchScreen(8);
                }
            }
            gamePhase++;
        } else if (action == 1) {
            pushScreen(gamePhase + 1, 3);
        } else if (action == 2) {
            Engine.init();
            showHint();
            gamePhase = -1;
            running2 = true;
        } else if (action == 3) {
            clearHint();
            refreshScreen();
        }
    }

    private static void runLoadStep(int action) {
        if (action == 0) {
            // Loading is split into one stage per tick so that the progress display from
            // pushScreen can repaint between stages.
            switch (subStep) {
                case 0:
                    Engine.clear();
                    MidletGame.releaseSprites(true);
                    subStep++;
                    break;
                case 1:
                    if (busy3) {
                        saveGame();
                    }
                    MidletGame.progressFlags = new byte[8][6];
                    subStep++;
                    break;
                case 2:
                    setTime(1920);
                    initStates();
                    subStep++;
                    break;
                case 3:
                    busy = true;
                    subStep++;
                    break;
                case 4:
                    // A saveSlot of -1 means a fresh game: the level is loaded and the location is
                    // set to its start stage. Any other value restores a save.
                    if (Engine.saveSlot == -1) {
                        busy2 = false;
                        resetGame();
                        Minigames.loadLevel();
                        Engine.location = Minigames.startStage;
                    } else {
                        loadGame();
                    }
                    // A completed stage keeps no pending items.
                    if (Minigames.isCompleted()
                            && Minigames.itemIds[Minigames.currentStage].length > 0) {
                        Minigames.itemIds[Minigames.currentStage] = new int[0];
                    }
                    cachedId = 0;
                    subStep++;
                    break;
                // This case does not advance subStep, so switchScreen is the only way out of the
                // loader.
                case 5:
                    switchScreen(6);
                    break;
            }
        } else if (action == 1) {
            pushScreen(subStep, 47);
        } else if (action == 2) {
            subStep = 0;
            App.fullRepaint = true;
            showHint();
            disabled = true;
        } else if (action == 3) {
            refreshScreen();
        }
    }

    private static void runBoxStep(int action, int index) {
        if (action == 0) {
            onStepEvent(index - 1, 0);
            // Only the topmost step reacts to keys. The steps beneath it are only updated.
            if (index == invokeDepth && (heldKeys & 0x4000) != 0) {
                hideDialog();
            }
        } else if (action == 1) {
            onStepEvent(index - 1, 1);
            drawFrame(boxX, boxY, boxWidth, boxHeight);
            // The text is centred in the box and wraps within 6 pixels less than the box width.
            App.smallFont.drawWrapped(graphics, messageText, boxX + (boxWidth >> 1),
                    boxY + (boxHeight >> 1), boxWidth - 6, boxHeight, 0, 3);
            drawItems(0, -1, 0);
        } else if (action == 2) {
            pauseGame();
            refreshScreen();
        } else if (action == 3) {
            resumeGame();
            messageText = null;
        } else if (action == 4) {
            pauseGame();
        }
    }

    private static void runOptionStep(int action, int index) {
        if (action == 0) {
            onStepEvent(index - 1, 0);
            if (index == invokeDepth) {
                int result = menuSelect(helpLines.length, index, 262148, 2097408, -1);
                if (result == -1) {
                    hideDialog();
                } else if (result >= 0) {
                    hideDialog();
                    // In this case the menu built on entry has only two lines, so its second line
                    // is the third option and must be handled as result 2.
                    if (result == 1 && Engine.location == 5 && Minigames.currentLevel == 4
                            && flagBytes[0] != 1) {
                        result = 2;
                    }
                    switch (result) {
                        case 0:
                            levelDone = true;
                            break;
                        case 1:
                            if (Engine.location != defaultValue) {
                                lastPage = defaultValue;
                                drawFlag = false;
                                pendingRedraw = false;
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
            onStepEvent(index - 1, 1);
            drawMenu();
            showItems(0, 2);
        } else if (action == 2) {
            stackFlags[index] = 0;
            // The second menu option names the location to switch to: location 5 when standing at
            // 0, otherwise location 0.
            defaultValue = Engine.location == 0 ? 5 : 0;
            statusText = RhythmGame.getString(0, 47);
            String s1 = RhythmGame.getString(0, 48);
            // Location 5 on level 4 adds an extra line. Its middle line, naming the default
            // location, appears only when flagBytes[0] is 1, which keeps this list in step with
            // the remap in the update branch.
            if (Engine.location == 5 && Minigames.currentLevel == 4) {
                if (flagBytes[0] == 1) {
                    helpLines = new String[]{
                            s1 + " " + RhythmGame.getString(0, 49), s1 + " "
                            + Engine.locationName(defaultValue), s1 + " "
                            + MidletGame.names1[14]};
                } else {
                    helpLines = new String[]{
                            s1 + " " + RhythmGame.getString(0, 49), s1 + " "
                            + MidletGame.names1[14]};
                }
            } else {
                helpLines = new String[]{s1 + " "
                    + RhythmGame.getString(0, 49), s1 + " "
                        + Engine.locationName(defaultValue)};
            }
            pauseGame();
            refreshScreen();
        } else if (action == 3) {
            statusText = null;
            helpLines = null;
            optionMenuClosed = true;
            resumeGame();
        } else if (action == 4) {
            pauseGame();
        }
    }

    private static void runFlagStep(int action, int index) {
        if (action == 0) {
            if (index == invokeDepth) {
                int result = menuSelect(helpLines.length, index, 262148, 2097408, -1);
                if (result == -1) {
                    hideDialog();
                } else if (result == 0) {
                    // With flagGamma set, a save is marked pending. The confirm prompt is skipped
                    // when flagAlpha will stop the game loop right after.
                    if (flagGamma) {
                        busy3 = true;
                        if (!flagAlpha) {
                            App.confirm();
                        }
                    }
                    if (flagAlpha) {
                        dirtyFlag = true;
                        running = false;
                    } else if (flagBeta) {
                        showScreen(40);
                    }
                } else if (result == 1) {
                    hideDialog();
                    // hitEdge is set only when the step left on top after hiding has type 1.
                    if (invokeStack[invokeDepth] == 1) {
                        hitEdge = true;
                    }
                }
            }
        } else if (action == 4) {
            App.fullRepaint = true;
        } else if (action == 1) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            drawMenu();
            showItems(0, 2);
        } else if (action == 2) {
            // The prompt text depends on which flag is set, with flagBeta taking priority over
            // flagAlpha.
            if (flagBeta) {
                optionText = RhythmGame.getString(0, 14);
            } else if (flagAlpha) {
                optionText = RhythmGame.getString(0, 45);
            } else {
                optionText = RhythmGame.getString(0, 46);
            }
            stackFlags[index] = 1;
            App.fullRepaint = true;
            statusText = optionText;
            helpLines = Engine.yesNoOptions;
        } else if (action == 3) {
            statusText = null;
            helpLines = null;
            optionText = null;
            // All three flags are cleared when this step is left, so each one affects a single
            // showing only.
            flagGamma = false;
            flagBeta = false;
            flagAlpha = false;
        }
    }

    private static void runTitleStep2(int action, int index) {
        if (action == 0) {
            onStepEvent(index - 1, 0);
            if (introStep == 1) {
                MidletGame.loadResource(8, true);
            } else if (introStep >= 2 && introStep <= 9) {
                MidletGame.loadSprite(introStep - 2, true);
            } else if (introStep == 10) {
                // Options are written when they changed or when a game save is pending. The game
                // itself is written only in the second case.
                if (optionsChanged || busy3) {
                    saveOptions();
                }
                if (busy3) {
                    saveGame();
                }
                // A sound mode of 0 is replaced by -1 and the new setting is applied.
                if (App.soundMode == 0) {
                    App.setSoundMode(-1);
                    App.applySettings();
                }
                MidletGame.loadResource(10, false);
                App.cursorSprite = new Sprite(8, true);
            } else if (introStep == 11) {
                frameSprite = new Sprite(9, true);
            } else if (introStep == 12) {
                App.iconSprite = new Sprite(11, true);
                MidletGame.closeResource();
            } else if (introStep == 13) {
                hideDialog();
            }
            introStep++;
        } else if (action == 1) {
            pushScreen(introStep, 13);
        } else if (action == 2) {
            showHint();
            introStep = 0;
        } else if (action == 3) {
            clearHint();
            refreshScreen();
            App.menuReady = true;
            hitEdge = true;
        }
    }

    private static void runPanelStep(int action, int index) {
        if (action == 0) {
            onStepEvent(index - 1, 0);
            if (index == invokeDepth) {
                confirmItem.update();
                if ((heldKeys & 0x408020) != 0) {
                    // Both this panel and the dialog beneath it are closed by the same key press.
                    hideDialog();
                    hideDialog();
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
            App.largeFont.drawString(graphics, RhythmGame.getString(0, 88), 64, 51, 0, 3);
            confirmItem.draw(graphics);
            drawItems(-1, 2, 0);
        } else if (action == 2) {
            pauseGame();
            confirmItem = new Sprite();
            // The sprite shares its frame data with the first actor sprite, so it is not released
            // on leave.
            confirmItem.frames = actorSprites[0].frames;
            confirmItem.setAnimation(27);
            confirmItem.setPosition(64, 106);
            refreshScreen();
        } else if (action == 3) {
            // Closing the panel clears the item list of the current stage.
            Minigames.itemIds[Minigames.currentStage] = new int[0];
            confirmItem = null;
            resumeGame();
        } else if (action == 4) {
            pauseGame();
            App.fullRepaint = true;
            // The depth is lowered for a moment so the step underneath repaints as if it were on
            // top, then it is restored.
            invokeDepth--;
            onStepEvent(index - 1, 1);
            invokeDepth++;
        }
    }

    private static void runCreditsStep(int action, int index) {
        if (action == 0) {
            if (index == invokeDepth) {
                scrollY -= 2;
                scrollStep += 2;
                // a new text line is rendered every 9 pixels of scrolling
                if (scrollStep >= 9) {
                    advanceScroll();
                    // Keeping the remainder stops the line pacing from drifting when the step
                    // overshoots 9.
                    scrollStep %= 9;
                }
                // The credits end when the text has scrolled out of view or when the key in mask
                // 0x4000 is held.
                if (scrollY < scrollEnd || (heldKeys & 0x4000) != 0) {
                    switchScreen(73);
                }
            }
        } else if (action == 1) {
            if (index == invokeDepth) {
                graphics.setClip(0, 0, 128, 160);
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                // Drawing is clipped to rows 8..151, which leaves 8-pixel bars at the top and
                // bottom.
                graphics.setClip(0, 8, 128, 144);
                if (scrollY < 0) {
                    // the back buffer wraps around, so draw it in two pieces
                    int top = -scrollY % 153;
                    int rest = 153 - top;
                    graphics.drawRegion(backgroundImage, 0, top, 128, rest, 0, 0, 8, 20);
                    graphics.drawRegion(backgroundImage, 0, 0, 128, top, 0, 0, 8 + rest, 20);
                } else {
                    graphics.drawImage(backgroundImage, 0, 8 + scrollY, 20);
                }
                graphics.setClip(0, 0, 128, 160);
                drawItems(1, -1, 0);
            }
        } else if (action == 2) {
            helpText = RhythmGame.getString(3, 10);
            for (int i = 1; i <= 8; i++) {
                helpText = helpText + RhythmGame.getString(3, i) + "||";
            }
            helpText = helpText + RhythmGame.getString(3, 11);
            // This call only counts the wrapped lines and fills in nothing visible. The text
            // itself is drawn one line at a time by advanceScroll.
            helpLineCount = App.smallFont.drawWrapped(graphics, helpText, 64, 0, 128, 0, 9, 65536);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 128, 160);
            // Scrolling starts one full buffer height down, so the first lines enter from the
            // bottom.
            scrollY = 153;
            // Scrolling ends once every wrapped line, 9 pixels each, has passed the top of the
            // screen.
            scrollEnd = -(helpLineCount * 9);
            scrollStep = 0;
            helpLineIndex = 0;
            Engine.playMusic(0, false);
            pauseGame();
        } else if (action == 3) {
            helpText = null;
            resumeGame();
        } else if (action == 4) {
            pauseGame();
        }
    }

    private static void advanceScroll() {
        // The buffer is 153 rows tall, 17 lines of 9 pixels, so line 17 lands back at row 0 and
        // overwrites the oldest line.
        int lineY = helpLineIndex * 9 % 153;
        // This is minus the number of whole buffer heights already passed. For example, line 20
        // gives 180 / 153 = 1, so the offset is -153 and the line draws at row 27.
        int curBufYOff = -(helpLineIndex * 9 / 153 * 153);
        backBuffer.setColor(0);
        // The 9-pixel slot is cleared first so that any line drawn there earlier does not show
        // through the new one.
        backBuffer.fillRect(0, lineY, 128, 9);
        // Once past the last text line, the blank rows still advance, so the text scrolls fully
        // off the screen.
        if (helpLineIndex < helpLineCount) {
            App.smallFont.drawLine(backBuffer, helpText, curBufYOff, 9, helpLineIndex);
        }
        helpLineIndex++;
    }

    private static void runWarnStep(int action, int index) {
        if (action == 0) {
            if (index == invokeDepth) {
                int result = menuSelect(helpLines.length, index, 262148, 2097408, -1);
                if (result == 0) {
                    // Choosing the first option selects save slot 0 before the next screen opens.
                    Engine.saveSlot = 0;
                    busy3 = true;
                    showScreen(41);
                } else if (result == 1) {
                    busy3 = true;
                    App.confirm();
                }
            }
        } else if (action == 1) {
            if (index == invokeDepth) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                drawMenu();
                showItems(-1, 2);
            }
        } else if (action == 2) {
            stackFlags[index] = 0;
            statusText = RhythmGame.getString(0, 90);
            helpLines = Engine.yesNoOptions;
            pauseGame();
            refreshScreen();
        } else if (action == 3) {
            statusText = null;
            helpLines = null;
            resumeGame();
        } else if (action == 4) {
            pauseGame();
        }
    }
}
