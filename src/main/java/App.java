/**
 * Keeps the shared fonts, sprites and menu fields as statics and supplies the event handlers that
 * the GameCanvas state stack calls for several screens: a main menu with a sliding side panel, a
 * promotions hand-off, an objectives list, a schedule view, a pause menu with a travel submenu, a
 * scrollable message viewer and a loader that fetches the viewer's portrait. initialize must run
 * before any of the handlers paint, because they draw with the fonts it creates. The main menu and
 * the pause menu both write the shared itemTypes, itemLabels and redrawNeeded fields, and each
 * rebuilds the list in its event 2 branch (through switchMenu or popMenu, or through setSubmenu).
 * pushMenu/popMenu and pushSubmenu/popSubmenu save and restore cursor, mode and scroll in
 * GameCanvas arrays, and returnToRoot unwinds the stack back to screen 1.
 */
public final class App {

    /**
     * Set by the constructor, so it holds the most recently constructed App.
     */
    public static App instance;
    /**
     * Shares mainFont's sheet with style 0; drawLabel draws it one pixel down and right, under
     * mainFont, as the shadow.
     */
    public static Sprite smallFont;
    public static Sprite mainFont;
    /**
     * Style 2 over mainFont's sheet; the main menu draws an unselected type 4 row with it.
     */
    public static Sprite dimFont;
    public static Sprite headerFont;
    public static Sprite subHeaderFont;
    public static Sprite titleFont;
    /**
     * Forces the next paint of the active handler to redraw its whole frame; the main menu, pause
     * menu and message viewer clear it once they have done so.
     */
    public static boolean redrawNeeded;

    public static Sprite statIcons;
    public static Sprite unitIcons;
    public static Sprite logoSprite;
    public static Sprite scrollArrow;
    public static Sprite hintSprite;
    public static Sprite cursorSprite;

    /**
     * Index into MidletGame.portraits for the main menu's side panel; event 2 sets it to 0 so the
     * first advance shows 1, and it wraps from 6 back to 1.
     */
    public static int panelUnit;
    /**
     * Side-panel phase, 0 to 3, as traced in the main menu's update.
     */
    public static int panelPhase;
    /**
     * Update count inside the current phase; set to -1 on each switch so the increment that
     * follows makes it 0.
     */
    public static int panelFrame;
    /**
     * Pixels the panel sprite moves per update, -9 or 9, chosen by randomizeSlideStep.
     */
    public static int slideStep;
    /**
     * Selects which list switchMenu builds; only mode 0 builds one, and only mode 0 has actions in
     * the update and paint switches.
     */
    public static int menuMode;
    /**
     * Once set, the blinking marker beside the type 4 main-menu row is no longer drawn.
     */
    public static boolean promotionsOpened;
    /**
     * Cleared on each main-menu entry; while it is false each update pushes screen 65 instead of
     * reading input.
     */
    public static boolean menuLoaded;
    /**
     * Lets the main menu repaint the side panel every frame; phase 2 clears it while the sprite
     * holds still.
     */
    public static boolean repaintPanel = true;
    /**
     * When set, a full main-menu redraw also draws string 91 at the top of the logo area.
     */
    public static boolean showHint = false;

    /**
     * Cleared on every main-menu update, so it is only still set at event 3 when the promotions
     * entry was just chosen.
     */
    public static boolean keepHintSprite;
    /**
     * When set, entering the objectives screen plays sound 9; leaving it clears the flag.
     */
    public static boolean objectiveCuePending;
    /**
     * -1 hides the schedule's event box and shows string 37 instead; 0 shows the box.
     */
    public static short detailState;
    /**
     * Parallel to itemLabels; each entry is the kind that the menu's selection switch acts on, not
     * the row number, so rows can be left out without shifting the cases.
     */
    public static byte[] itemTypes;
    /**
     * 0 is the pause list, 2 the travel list built from the units that have a location.
     */
    public static int submenuMode;
    public static String[] itemLabels;
    /**
     * Set on pause entry when the screen below is not one of the full-layout screens; drops the
     * side panels and uses the shorter item list.
     */
    public static boolean compactMode;

    /**
     * Per-line x for drawFlowText in the message viewer: the first three lines sit beside the
     * portrait box, the fourth entry starts at the left edge.
     */
    public static final int[] messageLineXs = {61, 61, 61, 7};// 0x3d, 0x3d, 0x3d, 0x07
    /**
     * Widths matching messageLineXs, 59 beside the portrait and 116 across the box.
     */
    public static final int[] messageLineWidths = {59, 59, 59, 116};// 0x3b, 0x3b, 0x3b, 0x74
    /**
     * Index into MidletGame.portraits and MidletGame.unitNames for the message sender; the
     * portrait loader loads this unit's portrait.
     */
    public static int messageUnit;
    /**
     * Text flowed by the message viewer; set to null when the viewer closes.
     */
    public static String messageBody;

    public static Sprite messageIcons;
    /**
     * Pixel scroll of the message viewer, 0 to maxScroll; separate from GameCanvas.scrollOffset,
     * which the menus use as a row offset.
     */
    public static int scrollOffset;
    /**
     * Largest message scroll in pixels, measured on viewer entry; 0 or less turns scrolling and
     * the arrows off.
     */
    public static int maxScroll;
    public static boolean portraitLoaded;

    // Set and read by the other classes.
    public static boolean debugMode = false;
    public static boolean itemUsed;
    public static boolean hidden;
    /**
     * Only written by setSoundMode; nothing in this class reads it.
     */
    public static int soundMode;
    public static byte[] characterIds;

    /**
     * Records this object in the static instance field.
     */
    public App() {
        instance = this;
    }

    /**
     * Reads entry 1 into Sprite.entryData first, then builds the fonts in dependency order: each
     * parent font is created before the fonts that share its sheet.
     */
    public static void initialize() {
        Sprite.entryData = MidletGame.readEntry(1);
        // mainFont loads entry 2 and owns the sheet that smallFont and dimFont reuse.
        mainFont = createFont(2, 1, 7, 1, 2, null, true);
        // Because the sheet object is shared, the lineHeight, padX and padY set for smallFont
        // overwrite mainFont's; here the values are the same 7, 1 and 2.
        smallFont = createFont(2, 0, 7, 1, 2, mainFont.data, true);
        // hasFrame is false, so createFont does not remap style 2; the only remap for it is the
        // call on the next line.
        dimFont = createFont(2, 2, 7, 1, 2, mainFont.data, false);
        dimFont.data.remap(2, 65, 91, -1);
        headerFont = createFont(3, 1, 7, 1, 2, null, true);
        subHeaderFont = createFont(3, 0, 7, 1, 2, headerFont.data, true);
        // buildCache runs only after subHeaderFont has added its style 0 remap to the shared
        // header sheet.
        headerFont.data.buildCache();
        // titleFont uses entry 4 with lineHeight 8 and padX 0, the only font with its own values
        // for these.
        titleFont = createFont(4, 0, 8, 0, 2, null, true);
        titleFont.data.buildCache();
    }

    /**
     * Only stores the value.
     */
    public static void setSoundMode(int mode) {
        soundMode = mode;
    }

    // Called after the options change; no caller shows anything further to apply.
    public static void applySettings() {
    }

    // Draws text with a one-pixel shadow offset.
    public static void drawLabel(String text, int x, int y, int anchor) {
        // The shadow copy is drawn first so the mainFont copy lands on top of it.
        smallFont.drawString(GameCanvas.graphics, text, x + 1, y + 1, 0, anchor);
        mainFont.drawString(GameCanvas.graphics, text, x, y, 0, anchor);
    }

    // Creates a font; when a parent sheet is given, its glyph data is shared instead of loaded.
    private static Sprite createFont(int entry, int style, int lineHeight, int padX, int padY, SpriteSheet parent, boolean hasFrame) {
        // When parent is given the fresh SpriteSheet is replaced by parent, so that font and the
        // parent's font read and write one sheet object.
        Sprite font;
        (font = new Sprite()).data = new SpriteSheet();
        if (parent == null)
            font.data.load(entry, null);
        else
            font.data = parent;
        font.style = style;
        // The remap call and the three assignments below change the sheet itself, so on a shared
        // sheet they also affect the other fonts using it.
        if (hasFrame)
            font.data.remap(style, 0, -1, -1);
        font.data.lineHeight = lineHeight;
        font.data.padX = padX;
        font.data.padY = padY;
        return font;
    }

    /**
     * Event 0 turns the keys held this update into an action code for IGP.handleAction, event 1
     * paints IGP and event 2 stops music, resets input and shows the loading text.
     */
    public static void handlePromotions(int event) {
        if (event == 0) {
            int button = 0;
            // Each test may overwrite button, so when several keys are held the last matching test
            // wins: keys for codes 1 and 5 together give 5.
            if ((GameCanvas.keysDown & 0x40000) != 0) {
                button = 1;
                System.out.println("IGP.ACTION_UP");
            }
            if ((GameCanvas.keysDown & 0x200000) != 0) {
                button = 2;
                System.out.println("IGP.ACTION_DOWN");
            }
            if ((GameCanvas.keysDown & 0x80000) != 0 || (GameCanvas.keysDown & 0x10) != 0) {
                button = 3;
                System.out.println("IGP.ACTION_LEFT");
            }
            if ((GameCanvas.keysDown & 0x100000) != 0 || (GameCanvas.keysDown & 0x40) != 0) {
                button = 4;
                System.out.println("IGP.ACTION_RIGHT");
            }
            if ((GameCanvas.keysDown & 0x20) != 0) {
                button = 5;
                System.out.println("IGP.ACTION_SELECT");
            }
            // This key sets no action; it only changes state when IGP.exitOnBack is set.
            if ((GameCanvas.keysDown & 0x4000) != 0) {
                if (IGP.exitOnBack)
                    GameCanvas.replaceAll(1);
                System.out.println("IGP.ACTION_BACK");
            }
            if ((GameCanvas.keysDown & 0x8000) != 0) {
                button = 6;
                System.out.println("IGP.ACTION_BACK");
            }
            // Called on every update, with 0 when no mapped key is held.
            IGP.handleAction(button);
            return;
        }
        if (event == 1) {
            IGP.paint(GameCanvas.graphics);
            return;
        }
        if (event == 2) {
            Engine.stopMusic();
            GameCanvas.resetInput();
            IGP.showLoading("Loading...");
        }
    }

    /**
     * Event 0 only logs, event 1 does nothing, event 2 resets GameCanvas.introStep and event 3
     * resumes the game and drops pending input.
     */
    public static void beforeAction(int event) {
        if (event == 0) {
            System.out.println("before IGP Action");
            return;
        }
        if (event == 1)
            return;
        if (event == 2) {
            GameCanvas.introStep = 0;
            return;
        }
        if (event == 3) {
            GameCanvas.resumeGame();
            GameCanvas.resetInput();
        }
    }

    /**
     * Each handle* method here follows the same event codes: 0 updates and reads input, 1
     * paints, 2 sets up on entry, 3 releases on leaving, 4 marks a full redraw. index is this
     * handler's slot in the state stack, and input is only taken when that slot is the top one
     * (GameCanvas.stackTop).
     */
    public static void handleMainMenu(int event, int index) {
        if (event == 0) {
            // Only the top slot animates the panel and reads input; a main menu lower in the stack
            // does nothing on update.
            if (index == GameCanvas.stackTop) {
                if (!menuLoaded) {
                    GameCanvas.pushScreen(65);
                    return;
                }
                // Plays sound 0 once after returnToRoot or another code path sets
                // restartMenuMusic, then clears the flag.
                if (GameCanvas.restartMenuMusic) {
                    Engine.playSound(0, false);
                    GameCanvas.restartMenuMusic = false;
                }
                // Cleared here so that only the promotions choice, made later in this same update,
                // leaves it set.
                keepHintSprite = false;
                // Side-panel animation. Phase 0 picks the next sprite (1 to 6, wrapping) and a
                // random direction, phase 1 slides it in, phase 2 holds it centred at x 80, and
                // phase 3 slides it out. panelFrame is set to -1 on each switch and incremented
                // below, so the step checks count from 0.
                switch (panelPhase) {
                    case 0:
                        // Phase 0 lasts one update: it picks the next unit and direction and
                        // places the sprite off-centre on the side it will slide from.
                        panelPhase = 1;
                        panelFrame = -1;
                        panelUnit++;
                        if (panelUnit > 6)
                            panelUnit = 1;
                        randomizeSlideStep();
                        // A step of -9 starts the sprite at x 128 and moves it left; 9 starts it
                        // at 32 and moves it right.
                        if (slideStep < 0)
                            MidletGame.portraits[panelUnit].setPosition(128, 58);
                        else
                            MidletGame.portraits[panelUnit].setPosition(32, 58);
                        break;
                    // Moves once for each panelFrame from 0 to 5, six moves in all: from 128 that
                    // is 128 - 54 = 74, from 32 it is 86, and either is then snapped to 80.
                    case 1:
                        Sprite sprite;
                        (sprite = MidletGame.portraits[panelUnit]).setPosition(sprite.x + slideStep, sprite.y);
                        if (panelFrame >= 5) {
                            panelPhase = 2;
                            panelFrame = -1;
                            sprite.setPosition(80, 58);
                        }
                        break;
                    case 2:
                        // Nothing moves in phase 2, so the panel is not repainted; it holds while
                        // panelFrame counts from 0 to 30, 31 updates.
                        repaintPanel = false;
                        if (panelFrame >= 30) {
                            panelPhase = 3;
                            repaintPanel = true;
                            panelFrame = -1;
                            // The exit direction is drawn again and need not match the entry
                            // direction.
                            randomizeSlideStep();
                        }
                        break;
                    // Six more moves from 80 take the sprite to 26 or 134 before phase 0 picks the
                    // next unit.
                    case 3:
                        (sprite = MidletGame.portraits[panelUnit]).setPosition(sprite.x + slideStep, sprite.y);
                        if (panelFrame >= 5)
                            panelPhase = 0;
                        break;
                }
                panelFrame++;
                // On the type 2 row of mode 0 menuLocked is set only for the moveCursor call; it
                // is cleared right after.
                if (itemTypes[GameCanvas.cursorRows[index]] == 2 && menuMode == 0)
                    GameCanvas.menuLocked = true;
                // The up and down masks are the same keys handleMessageViewer tests; 7 matches the
                // seven rows painted per page.
                int hit = GameCanvas.moveCursor(itemTypes.length, index, 262148, 2097408, 7);
                // Moving the cursor cuts the animation short and shows the panel centred in phase
                // 2 with a fresh hold.
                if (GameCanvas.cursorMovedUp || GameCanvas.cursorMovedDown) {
                    // In phase 3 the current unit was leaving, so the next one is shown instead;
                    // in the other phases the current unit stays.
                    if (panelPhase == 3) {
                        panelUnit++;
                        if (panelUnit > 6)
                            panelUnit = 1;
                    }
                    panelPhase = 2;
                    panelFrame = -1;
                    MidletGame.portraits[panelUnit].setPosition(80, 58);
                }
                GameCanvas.menuLocked = false;
                if (hit >= 0) {
                    switch (menuMode) {
                        case 0:
                            // itemTypes[hit] is the entry number from switchMenu, so without a
                            // saved game row 0 is entry 1 and still reaches case 1.
                            switch (itemTypes[hit]) {
                                case 0:
                                    // Entry 0 resumes the saved game: slot 0 is selected and the
                                    // whole stack is replaced by screen 41.
                                    GameCanvas.nightNoticeShown = false;
                                    Engine.saveSlot = 0;
                                    GameCanvas.replaceAll(41);
                                    break;
                                case 1:
                                    GameCanvas.nightNoticeShown = false;
                                    // fatigue is cleared before either path, even when the
                                    // confirmation on screen 58 is later declined.
                                    for (int k = 0; k < GameCanvas.fatigue.length; k++)
                                        GameCanvas.fatigue[k] = 0;
                                    // With a saved game, screen 58 asks first because of
                                    // confirmNewGame; without one the stack is replaced by screen
                                    // 40 directly.
                                    if (GameCanvas.hasSavedGame()) {
                                        GameCanvas.confirmNewGame = true;
                                        GameCanvas.pushScreen(58);
                                    } else {
                                        GameCanvas.replaceAll(40);
                                    }
                                    break;
                                case 2:
                                    // The label shows the flag's state through strings 77 and 78,
                                    // so a full redraw follows the toggle.
                                    Engine.musicEnabled = !Engine.musicEnabled;
                                    if (Engine.musicEnabled)
                                        Engine.playSound(0, false);
                                    else
                                        Engine.stopMusic();
                                    redrawNeeded = true;
                                    break;
                                // Flips vibration and redraws so the label shows the new state.
                                case 3:
                                    Engine.vibrationEnabled = !Engine.vibrationEnabled;
                                    redrawNeeded = true;
                                    break;
                                case 4:
                                    // promotionsOpened stops the blinking marker next to this entry,
                                    // and keepHintSprite keeps hintSprite loaded when this state is
                                    // left.
                                    promotionsOpened = true;
                                    keepHintSprite = true;
                                    GameCanvas.pushScreen(66);
                                    break;
                                // Entries 5 and 6 push screens 4 and 5 over the menu without
                                // changing any state here.
                                case 5:
                                    GameCanvas.pushScreen(4);
                                    break;
                                case 6:
                                    GameCanvas.pushScreen(5);
                                    break;
                                case 7:
                                    // Screen 58 reads confirmQuit to ask before quitting.
                                    GameCanvas.confirmQuit = true;
                                    GameCanvas.pushScreen(58);
                                    break;
                            }
                            break;
                    }
                    return;
                }
            }
        } else if (event == 4) {
            redrawNeeded = true;
            if (GameCanvas.restartMenuMusic) {
                Engine.playSound(0, false);
                GameCanvas.restartMenuMusic = false;
                return;
            }
        } else if (event == 1) {
            // Paint has two layers: the list and panel live in the back buffer and are only
            // redrawn when something changed, while the marker and cursor are drawn straight to
            // the screen each frame.
            if (index == GameCanvas.stackTop) {
                int y = 70;
                // Seven rows per page: with 8 items and scrollOffset 1, rows 1 to 7 are painted
                // and end is 8.
                int end = Math.min(GameCanvas.scrollOffset + 7, itemTypes.length);
                // Without a redraw request or cursor move the back buffer keeps last frame's list.
                if (redrawNeeded || GameCanvas.cursorMovedUp || GameCanvas.cursorMovedDown) {
                    GameCanvas.backBuffer.setClip(0, 0, 128, 160);
                    // A full redraw clears the screen and draws the logo centred in the 80 by 58
                    // box at 40, 29 by subtracting half its width and height.
                    if (redrawNeeded) {
                        GameCanvas.backBuffer.setColor(16777215);
                        GameCanvas.backBuffer.fillRect(0, 0, 128, 160);
                        GameCanvas.backBuffer.setColor(0);
                        GameCanvas.backBuffer.fillRect(0, 0, 80, 58);
                        logoSprite.setPosition(40 - (logoSprite.data.getWidth() >> 1), 29 - (logoSprite.data.getHeight() >> 1));
                        logoSprite.paint(GameCanvas.backBuffer);
                        // The clip keeps the arrow strip inside the 19-pixel column left of the
                        // list.
                        GameCanvas.backBuffer.setClip(0, 62, 19, 98);
                        scrollArrow.setPosition(0, 62);
                        scrollArrow.paint(GameCanvas.backBuffer);
                        GameCanvas.backBuffer.setClip(0, 0, 128, 160);
                    }
                    // The list box is refilled on every list redraw so old highlights and labels
                    // are erased.
                    GameCanvas.backBuffer.setColor(545965);
                    GameCanvas.backBuffer.fillRect(21, 62, 107, 98);
                    // Rows start at y 70 and are 12 pixels apart; only rows scrollOffset to end -
                    // 1 are drawn.
                    for (int i = GameCanvas.scrollOffset; i < end; i++) {
                        String label = itemLabels[i];
                        byte type = itemTypes[i];
                        // formatString fills the label with string 77 or 78, picked by the current
                        // flag.
                        if (menuMode == 0 && type == 2)
                            label = GameCanvas.formatString(label, new String[]{RhythmGame.getString(0, Engine.musicEnabled ? 77 : 78)});
                        if (menuMode == 0 && type == 3)
                            label = GameCanvas.formatString(label, new String[]{RhythmGame.getString(0, Engine.vibrationEnabled ? 77 : 78)});
                        // On the type 4 row of mode 0 the color is not changed, so the row is
                        // filled with the color last set; that row is told apart by its font
                        // instead.
                        if (GameCanvas.cursorRows[index] == i) {
                            if (menuMode != 0 || type != 4)
                                GameCanvas.backBuffer.setColor(15818778);
                            GameCanvas.backBuffer.fillRect(21, y, 107, 10);
                        }
                        Sprite font = mainFont;
                        // The type 4 row of mode 0 uses dimFont unless it is the cursor row.
                        if (menuMode == 0 && type == 4)
                            if (GameCanvas.cursorRows[index] == i)
                                font = mainFont;
                            else
                                font = dimFont;
                        font.drawString(GameCanvas.backBuffer, label, 26, y + 1, 0, 20);
                        y += 12;
                    }
                    // Rows above the page exist, so the up arrow is drawn; flag 4 is set only for
                    // this paint.
                    if (GameCanvas.scrollOffset > 0) {
                        cursorSprite.setAnimation(5);
                        cursorSprite.setPosition(74, 64);
                        cursorSprite.setFlag(4, true);
                        cursorSprite.paint(GameCanvas.backBuffer);
                        cursorSprite.setFlag(4, false);
                    }
                    // Rows below the page exist, so the lower arrow is drawn; flag 7 is set only
                    // for this paint and one pixel is then filled at 78, 156.
                    if (end < itemTypes.length) {
                        cursorSprite.setAnimation(5);
                        cursorSprite.setPosition(77, 161);
                        cursorSprite.setFlag(7, true);
                        cursorSprite.paint(GameCanvas.backBuffer);
                        GameCanvas.backBuffer.setClip(0, 0, 128, 160);
                        GameCanvas.backBuffer.setColor(16777215);
                        GameCanvas.backBuffer.fillRect(78, 156, 1, 1);
                        cursorSprite.setFlag(7, false);
                    }
                    if (showHint)
                        mainFont.drawString(GameCanvas.backBuffer, RhythmGame.getString(0, 91), 40, 2, 0, 1)
                        ;
                }
                // The panel is repainted into its own 48 by 58 clip; redrawNeeded is cleared only
                // here, after both the list and the panel have been redrawn.
                if (repaintPanel || redrawNeeded) {
                    GameCanvas.backBuffer.setClip(80, 0, 48, 58);
                    GameCanvas.leftSprite.setPosition(80, 0);
                    GameCanvas.leftSprite.paint(GameCanvas.backBuffer);
                    MidletGame.portraits[panelUnit].paint(GameCanvas.backBuffer);
                    GameCanvas.backBuffer.setClip(0, 0, 128, 160);
                    redrawNeeded = false;
                }
                // The composed image is drawn to the screen first, so the marker and cursor drawn
                // next sit on top of it.
                GameCanvas.graphics.setClip(0, 0, 128, 160);
                GameCanvas.graphics.drawImage(GameCanvas.backgroundImage, 0, 0, 20);
                int rowY = 70;
                // This loop only finds where the marker goes; it stops at the first type 4 row on
                // the page.
                if (menuMode == 0) {
                    for (int i = GameCanvas.scrollOffset; i < end; i++) {
                        String label = itemLabels[i];
                        byte type = itemTypes[i];
                        // (GameCanvas.frameCount & 7) < 4 shows the marker four frames out of every
                        // eight, and only until the promotions have been opened; the loop stops at
                        // the first type 4 row.
                        if (menuMode == 0 && type == 4 && !promotionsOpened && (GameCanvas.frameCount & 7) < 4) {
                            // The marker is placed one pixel past the end of the label text,
                            // measured with mainFont.
                            int width = mainFont.stringWidth(label);
                            hintSprite.setAnimation(0);
                            hintSprite.setPosition(26 + width + 1, rowY + 5);
                            hintSprite.paint(GameCanvas.graphics);
                            break;
                        }
                        rowY += 12;
                    }
                }
                // Cursor row 3 with scrollOffset 1 gives y = 70 + 2 * 12 = 94.
                int cursorY = 70 + (GameCanvas.cursorRows[index] - GameCanvas.scrollOffset) * 12;
                GameCanvas.graphics.setColor(16777215);
                // The strip left of the list is cleared on the cursor row before the cursor sprite
                // is drawn there.
                GameCanvas.graphics.fillRect(0, cursorY, 19, 10);
                int cursorX;
                // Over frames 0 to 7 the cursor x goes 14, 15, 16, 17, 18, 17, 16, 15, a
                // back-and-forth nudge.
                if ((GameCanvas.frameCount & 7) < 4)
                    cursorX = 14 + (GameCanvas.frameCount & 3);
                else
                    cursorX = 14 + (4 - (GameCanvas.frameCount & 3));
                cursorSprite.setAnimation(0);
                cursorSprite.setPosition(cursorX, cursorY + 5);
                cursorSprite.paint(GameCanvas.graphics);
                // Softkeys are only shown when the menu is the top slot.
                if (index == GameCanvas.stackTop) {
                    switch (menuMode) {
                        case 0:
                            GameCanvas.showSoftkeys(-1, 2);
                            break;
                    }
                    return;
                }
            }
        } else {
            if (event == 2) {
                // Resets the panel so the first update starts phase 0 and shows unit 1.
                panelFrame = 0;
                panelPhase = 0;
                panelUnit = 0;
                // firstRun builds the root menu at depth 0; otherwise the menu saved by pushMenu
                // is restored.
                if (GameCanvas.firstRun) {
                    // saveDepth 0 starts a fresh stack for pushMenu and popMenu.
                    GameCanvas.saveDepth = 0;
                    switchMenu(0);
                    GameCanvas.cursorRows[index] = 0;
                    GameCanvas.scrollOffset = 0;
                } else {
                    popMenu();
                }
                // The next paint redraws everything, and the next update pushes screen 65 because
                // menuLoaded is false.
                redrawNeeded = true;
                menuLoaded = false;
                GameCanvas.resetInput();
                return;
            }
            if (event == 3) {
                // Sprites that the menu uses are released on leaving; a later entry relies on them
                // being loaded again before drawing.
                if (logoSprite != null) {
                    logoSprite.release();
                    logoSprite = null;
                }
                if (GameCanvas.leftSprite != null) {
                    GameCanvas.leftSprite.release();
                    GameCanvas.leftSprite = null;
                }
                // hintSprite survives a leave toward the promotions, because keepHintSprite was set on
                // that path.
                if (!keepHintSprite && hintSprite != null) {
                    hintSprite.release();
                    hintSprite = null;
                }
            }
        }
    }

    /**
     * A result of 0 from nextRandom gives -9; any other result gives 9.
     */
    private static void randomizeSlideStep() {
        if (GameCanvas.nextRandom(0, 1) == 0)
            slideStep = -9;
        else
            slideStep = 9;
    }

    /**
     * Saves the current cursor row, menu mode and scroll at the next depth, then switches; depth 0
     * is never written by pushMenu.
     */
    public static void pushMenu(int mode) {
        GameCanvas.saveDepth++;
        GameCanvas.savedValues[GameCanvas.saveDepth] = GameCanvas.cursorRows[GameCanvas.stackTop];
        GameCanvas.savedIndexes[GameCanvas.saveDepth] = menuMode;
        GameCanvas.savedCounts[GameCanvas.saveDepth] = GameCanvas.scrollOffset;
        // A mode of -1 only saves, leaving the current menu in place.
        if (mode != -1)
            switchMenu(mode);
    }

    /**
     * switchMenu resets cursor and scroll, so they must be restored after it, not before; depth
     * then drops by one.
     */
    public static void popMenu() {
        switchMenu(GameCanvas.savedIndexes[GameCanvas.saveDepth]);
        GameCanvas.cursorRows[GameCanvas.stackTop] = GameCanvas.savedValues[GameCanvas.saveDepth];
        GameCanvas.scrollOffset = GameCanvas.savedCounts[GameCanvas.saveDepth];
        GameCanvas.saveDepth--;
    }

    /**
     * Resets cursor and scroll for every mode, even one that builds no list.
     */
    private static void switchMenu(int mode) {
        menuMode = mode;
        if (menuMode == 0) {
            boolean hasSave = GameCanvas.hasSavedGame();
            // Nine entries, minus entry 8 always and minus entry 0 without a save: 8 rows with a
            // save (0 to 7), 7 rows without (1 to 7).
            int count = 9;
            if (!hasSave)
                count--;
            count--;
            itemTypes = new byte[count];
            itemLabels = new String[count];
            // j counts only the entries kept, so the arrays are filled without gaps.
            int j = 0;
            // Entry 0 is only listed with a saved game; entry 8 is never listed.
            for (int k = 0; k < 9; k++)
                if (k != 0 && k != 8 || k == 0 && hasSave) {
                    itemTypes[j] = (byte) k;
                    itemLabels[j] = MidletGame.mainMenuLabels[k];
                    j++;
                }
        }
        // stackTop must be the menu's own slot here, because the reset goes to cursorRows of the
        // top slot.
        GameCanvas.cursorRows[GameCanvas.stackTop] = 0;
        GameCanvas.scrollOffset = 0;
        redrawNeeded = true;
    }

    /**
     * Ends a game whose save is pending (savePending): the options and the game are written, as the
     * main menu's loader would write them, before the menu is set up, so that its list offers
     * Continue.
     */
    public static void saveAndReturnToMenu() {
        // Options are saved before the game, then the stack is unwound.
        GameCanvas.saveOptions();
        GameCanvas.saveGame();
        returnToRoot();
    }

    public static void returnToRoot() {
        // Unwinds the state stack from the top, sending event 3 to each state, until screen 1 is
        // on top or only slot 0 is left.
        while (GameCanvas.stackTop > 0 && GameCanvas.screenStack[GameCanvas.stackTop] != 1) {
            GameCanvas.dispatchScreenEvent(GameCanvas.stackTop, 3);
            GameCanvas.stackTop--;
        }
        // Reached only when the loop ran down to slot 0 without finding screen 1; slot 0 gets no
        // event 3 and screen 1 is pushed over it.
        if (GameCanvas.screenStack[GameCanvas.stackTop] != 1) {
            GameCanvas.stackTop = 0;
            GameCanvas.pushScreen(1);
        } else {
            // The found menu gets event 3 too and is popped, so the pushScreen below sets it up
            // again with event 2.
            GameCanvas.dispatchScreenEvent(GameCanvas.stackTop, 3);
            GameCanvas.stackTop--;
            // firstRun is false only across this pushScreen. A main menu set up during the call
            // therefore takes the popMenu path in its event 2 branch and restores its saved menu,
            // selection and scroll instead of rebuilding the root.
            GameCanvas.firstRun = false;
            GameCanvas.pushScreen(1);
            GameCanvas.firstRun = true;
        }
        // The main menu replays sound 0 on its next top-slot update or event 4.
        GameCanvas.restartMenuMusic = true;
    }

    /**
     * Shows the actions of the current step with the done ones ticked; the state below keeps
     * getting updates while it is open.
     */
    public static void handleObjectives(int event, int index) {
        if (event == 0) {
            // The state in the slot below gets this update first, so it keeps running underneath.
            GameCanvas.dispatchScreenEvent(index - 1, 0);
            // Either of the two close key masks ends the screen.
            if (index == GameCanvas.stackTop && ((GameCanvas.keysPressed & 0x4000) != 0 || (GameCanvas.keysPressed & 0x400020) != 0)) {
                // When every action is done and the step has any, screen 70 is pushed instead of
                // closing.
                if (Minigames.allActionsDone() && Minigames.stepActionIds[Minigames.currentStep].length > 0)
                    GameCanvas.pushScreen(70);
                else
                    GameCanvas.popScreen();
                return;
            }
        } else {
            if (event != 1) {
                if (event == 2) {
                    // Pauses the game below, plays sound 9 if queued, and forces the first paint.
                    GameCanvas.pauseGame();
                    if (objectiveCuePending)
                        Engine.playSound(9, false);
                    redrawNeeded = true;
                    GameCanvas.resetInput();
                    return;
                }
                if (event == 3) {
                    GameCanvas.resumeGame();
                    objectiveCuePending = false;
                    return;
                }
                // Event 4 pauses again and redraws, as on entry.
                if (event == 4) {
                    redrawNeeded = true;
                    GameCanvas.pauseGame();
                }
                return;
            }
            // Paints only when asked to redraw or when exitRequested is set.
            if (redrawNeeded || GameCanvas.exitRequested) {
                GameCanvas.drawTitleScreen(RhythmGame.getString(0, 22), true, 0);
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.fillRect(0, 0, 128, 160);
                GameCanvas.drawBadge(0, 0);
                titleFont.drawWrapped(GameCanvas.graphics, RhythmGame.getString(0, 22), 126, 23, 70, 0, 0, 40);
                GameCanvas.graphics.setClip(0, 26, 14, 122);
                scrollArrow.setPosition(0, 26);
                scrollArrow.paint(GameCanvas.graphics);
                GameCanvas.graphics.setClip(0, 0, 128, 160);
                GameCanvas.graphics.setColor(545965);
                GameCanvas.graphics.fillRect(16, 26, 112, 122);
                // Items start at y 32; each takes its text height plus 8 pixels of gap.
                int y = 32;
                byte step = Minigames.currentStep;
                int length = Minigames.stepActionIds[step].length;
                for (int i = 0; i < length; i++) {
                    String text = RhythmGame.getString(7, Minigames.stepActionIds[step][i]);
                    // The 65536 call is used for its line count; with 2 lines and lineHeight 7, h
                    // = 9 + 6 + 7 = 22.
                    int h = 9 * (mainFont.drawWrapped(GameCanvas.graphics, text, 20, y, 106, 0, 9, 65536) - 1) + 6 + mainFont.data.lineHeight
                            ;
                    // The box starts 3 pixels above the text: for y 32, top is 29 and the next
                    // item starts at 29 + 22 + 8 = 59.
                    int top = y - 3;
                    // actionsDone can be shorter than the item list; the bound check leaves any
                    // extra items unmarked.
                    if (i < Minigames.actionsDone.length && Minigames.actionsDone[i]) {
                        // A done item gets a filled left strip, a highlighted box and a tick
                        // sprite centred on its height.
                        GameCanvas.graphics.setColor(16777215);
                        GameCanvas.graphics.fillRect(0, top, 14, h);
                        GameCanvas.graphics.setColor(15818778);
                        GameCanvas.graphics.fillRect(16, top, 112, h);
                        cursorSprite.setAnimation(1);
                        cursorSprite.setPosition(2, top + (h >> 1));
                        cursorSprite.paint(GameCanvas.graphics);
                    }
                    // The text is drawn after the highlight so it sits on top of it.
                    mainFont.drawWrapped(GameCanvas.graphics, text, 20, y, 106, 0, 9, 0);
                    y = top + h + 8;
                }
                // An empty action list shows string 89 instead.
                if (length == 0)
                    mainFont.drawString(GameCanvas.graphics, RhythmGame.getString(0, 89), 20, 32, 0, 0);
                // The softkeys differ when screen 70 is the one on top.
                if (GameCanvas.screenStack[GameCanvas.stackTop] == 70) {
                    GameCanvas.drawSoftkeys(-1, 2, 0);
                    return;
                }
                GameCanvas.drawSoftkeys(0, -1, 0);
                return;
            }
        }
    }

    /**
     * Shows the next event, with its day, time, location and title, when there is one; otherwise
     * shows string 37; the state below keeps updating.
     */
    public static void handleSchedule(int event, int index) {
        if (event == 0) {
            // The state below gets this update first, as in handleObjectives.
            GameCanvas.dispatchScreenEvent(index - 1, 0);
            // Both close key masks pop the screen; nothing else is handled.
            if (index == GameCanvas.stackTop && ((GameCanvas.keysPressed & 0x4000) != 0 || (GameCanvas.keysPressed & 0x400020) != 0)) {
                GameCanvas.popScreen();
                return;
            }
        } else {
            if (event == 1) {
                GameCanvas.drawTitleScreen(RhythmGame.getString(0, 21), false, 0);
                int y = 26;
                // With the box, the header takes y 26 to 47 and the title panel 48 to 83, so y
                // becomes 26 + 22 + 37 = 85.
                if (detailState != -1) {
                    GameCanvas.graphics.setColor(15818778);
                    GameCanvas.graphics.fillRect(26, 26, 101, 21);
                    // Day of the week from a time given in minutes.
                    String text = new StringBuffer().append(MidletGame.dayNames[GameCanvas.nextEventTime % 10080 / 1440])
                            .append(" ").append(GameCanvas.formatTime(GameCanvas.nextEventTime)).toString();
                    // For example, nextEventTime 3000 gives 3000 / 1440 = 2, so dayNames[2] is shown.
                    mainFont.drawString(GameCanvas.graphics, text, 32, 29, 0, 0);
                    // The second header line is the name of the location stored at index 1 of the
                    // current slot.
                    mainFont.drawString(GameCanvas.graphics, Engine.locationName(GameCanvas.slotData[GameCanvas.currentSlot][1])
                            , 32, 39, 0, 0);
                    y += 22;
                    GameCanvas.graphics.setColor(545965);
                    GameCanvas.graphics.fillRect(26, 48, 101, 36);
                    String title = RhythmGame.getString(7, GameCanvas.eventTable[GameCanvas.currentSlot][0])
                            ;
                    mainFont.drawWrapped(GameCanvas.graphics, title, 32, 51, 89, 0, 0, 0);
                    y += 37;
                }
                // With the box the filler starts one pixel higher, at 84, with height 64; without
                // it, it runs from 26 with height 122.
                if (y < 148) {
                    if (detailState != -1)
                        y--;
                    int height = 148 - y;
                    GameCanvas.graphics.setColor(545965);
                    GameCanvas.graphics.fillRect(26, y, 101, height);
                }
                // The no-event text is drawn 3 pixels into the filler.
                if (detailState == -1)
                    mainFont.drawWrapped(GameCanvas.graphics,
                            RhythmGame.getString(0, 37), 32, y + 3, 89, 0, 0, 0);
                GameCanvas.drawSoftkeys(0, -1, 0);
                return;
            }
            // detailState is chosen from eventStage each time the screen opens.
            if (event == 2) {
                // The event box is only shown when eventStage is 2 to 5.
                if (GameCanvas.eventStage >= 2 && GameCanvas.eventStage < 6)
                    detailState = 0;
                else
                    detailState = -1;
                GameCanvas.pauseGame();
                GameCanvas.resetInput();
                return;
            }
            // Leaving hides the box again and resumes the game.
            if (event == 3) {
                detailState = -1;
                GameCanvas.resumeGame();
                return;
            }
            if (event == 4)
                GameCanvas.pauseGame();
        }
    }

    /**
     * Event 0 forwards the update to the screen below, moves the cursor and acts on the picked
     * item or goes back; event 1 paints the screen below, the panels and the list; event 2 sets up
     * the list.
     */
    public static void handlePauseMenu(int event, int index) {
        if (event == 0) {
            if (index == GameCanvas.stackTop) {
                GameCanvas.dispatchScreenEvent(index - 1, 0);
                // On a type 4 row of the pause list menuLocked is set only around the moveCursor
                // call, as the main menu does for its type 2 row.
                if (submenuMode == 0 && itemTypes[GameCanvas.cursorRows[index]] == 4)
                    GameCanvas.menuLocked = true;
                int hit = GameCanvas.moveCursor(itemTypes.length, index, 262148, 2097408, -1);
                GameCanvas.menuLocked = false;
                // hit -1 is handled as going back; a hit on the empty travel list is handled the
                // same way.
                if (hit == -1 || hit >= 0 && itemTypes.length == 0) {
                    switch (submenuMode) {
                        case 0:
                            // scrollStep is the depth of the submenu stack, so it is reset
                            // whenever the pause screen closes.
                            GameCanvas.scrollStep = 0;
                            GameCanvas.popScreen();
                            // Music 13 restarts only when the screen now on top is one of these
                            // and has not reached the end condition tested for it.
                            if (GameCanvas.screenStack[GameCanvas.stackTop] == 21 && RhythmGame.state != 4 || GameCanvas.screenStack[GameCanvas.stackTop] == 19 && !Minigames.runOver || GameCanvas.screenStack[GameCanvas.stackTop] == 22 && Minigames.memoryState != 5 || GameCanvas.screenStack[GameCanvas.stackTop] == 20 && Minigames.catchState != 2)
                                Engine.playSound(13, true);
                            break;
                        case 2:
                            // From the travel list, back returns to the pause list with its saved
                            // cursor row.
                            popSubmenu();
                            break;
                    }
                    return;
                }
                if (hit >= 0) {
                    switch (submenuMode) {
                        case 0:
                            // The compact list holds kinds 0, 9, 4, 5, 6, 7 and 8, so its row 1
                            // reaches case 9 and no row reaches 1 to 3.
                            switch (itemTypes[hit]) {
                                case 0:
                                    GameCanvas.scrollStep = 0;
                                    GameCanvas.popScreen();
                                    if (GameCanvas.screenStack[GameCanvas.stackTop] == 21 && RhythmGame.state != 4 || GameCanvas.screenStack[GameCanvas.stackTop] == 19 && !Minigames.runOver || GameCanvas.screenStack[GameCanvas.stackTop] == 22 && Minigames.memoryState != 5 || GameCanvas.screenStack[GameCanvas.stackTop] == 20 && Minigames.catchState != 2)
                                        Engine.playSound(13, true);
                                    break;
                                // Kinds 1 and 2 push screens 32 and 31 over the pause menu.
                                case 1:
                                    GameCanvas.pushScreen(32);
                                    break;
                                case 2:
                                    GameCanvas.pushScreen(31);
                                    break;
                                case 3:
                                    // The locked travel row is drawn in smallFont and does nothing
                                    // when chosen.
                                    if (!Engine.travelLocked)
                                        pushSubmenu(2);
                                    break;
                                case 4:
                                    // Here the music restarts with sound 2, where the main menu
                                    // uses sound 0.
                                    Engine.musicEnabled = !Engine.musicEnabled;
                                    if (Engine.musicEnabled)
                                        Engine.playSound(2, false);
                                    else
                                        Engine.stopMusic();
                                    redrawNeeded = true;
                                    // These screens below get needsRefresh after the setting
                                    // changes.
                                    if (GameCanvas.screenStack[GameCanvas.stackTop - 1] == 20 || GameCanvas.screenStack[GameCanvas.stackTop - 1] == 22 || GameCanvas.screenStack[GameCanvas.stackTop - 1] == 21 || GameCanvas.screenStack[GameCanvas.stackTop - 1] == 24)
                                        GameCanvas.needsRefresh = true;
                                    break;
                                case 5:
                                    Engine.vibrationEnabled = !Engine.vibrationEnabled;
                                    redrawNeeded = true;
                                    if (GameCanvas.screenStack[GameCanvas.stackTop - 1] == 20 || GameCanvas.screenStack[GameCanvas.stackTop - 1] == 22 || GameCanvas.screenStack[GameCanvas.stackTop - 1] == 21 || GameCanvas.screenStack[GameCanvas.stackTop - 1] == 24)
                                        GameCanvas.needsRefresh = true;
                                    break;
                                case 6:
                                    GameCanvas.pushScreen(4);
                                    break;
                                case 7:
                                    // Screen 58 asks with confirmSave set; restartMenuMusic makes
                                    // the main menu restart its music once it is shown.
                                    GameCanvas.confirmSave = true;
                                    GameCanvas.pushScreen(58);
                                    GameCanvas.restartMenuMusic = true;
                                    break;
                                case 8:
                                    // Sets both confirmSave and confirmQuit before opening screen
                                    // 58.
                                    GameCanvas.confirmSave = true;
                                    GameCanvas.confirmQuit = true;
                                    GameCanvas.pushScreen(58);
                                    break;
                                // Kind 9 exists only in the compact list; it closes the pause menu
                                // and ends the activity below without restarting music.
                                case 9:
                                    GameCanvas.scrollStep = 0;
                                    Engine.stopMusic();
                                    GameCanvas.popScreen();
                                    // Ends the activity of the screen now on top. Screen 24 needs
                                    // nothing, and other screens are only popped.
                                    if (GameCanvas.screenStack[GameCanvas.stackTop] == 22)
                                        Minigames.endMemoryGame();
                                    else if (GameCanvas.screenStack[GameCanvas.stackTop] == 24)
                                        ;
                                    else if (GameCanvas.screenStack[GameCanvas.stackTop] == 21)
                                        RhythmGame.endNotesGame();
                                    else if (GameCanvas.screenStack[GameCanvas.stackTop] == 19)
                                        Minigames.endRunGame();
                                    else if (GameCanvas.screenStack[GameCanvas.stackTop] == 20)
                                        Minigames.endCatchGame();
                                    else if (GameCanvas.screenStack[GameCanvas.stackTop] == 23)
                                        GameCanvas.endShooterGame();
                                    break;
                            }
                            break;
                        // A travel choice: the list entry is the unit, and its location fills the
                        // script arguments.
                        case 2:
                            byte unit;
                            // The result of findLocationOf is used as an index into names9 and is
                            // also passed to Engine.locationName.
                            int location = GameCanvas.findLocationOf(unit = itemTypes[hit]);
                            // Slots 0 and 3 both get the unit number; slot 1 is the names9 entry
                            // and slot 2 the location name for the unit's location.
                            MidletGame.scriptId = unit;
                            MidletGame.scriptArgs = new String[4];
                            MidletGame.scriptArgs[0] = String.valueOf(unit);
                            MidletGame.scriptArgs[1] = MidletGame.names9[location];
                            MidletGame.scriptArgs[2] = Engine.locationName(location);
                            MidletGame.scriptArgs[3] = String.valueOf(unit);
                            // At location 1 the place name is replaced: string 99 while
                            // currentLevel is 2 or 3, otherwise string 98 for unit 2 only.
                            if (location == 1)
                                if (Minigames.currentLevel == 3 || Minigames.currentLevel == 2)
                                    MidletGame.scriptArgs[2] = RhythmGame.getString(0, 99);
                                else if (unit == 2)
                                    MidletGame.scriptArgs[2] = RhythmGame.getString(0, 98);
                            // The pause screen closes before selectOption(207), so the option runs
                            // with the previous screen on top.
                            GameCanvas.scrollStep = 0;
                            GameCanvas.popScreen();
                            GameCanvas.selectOption(207);
                            break;
                    }
                    return;
                }
            }
        } else if (event == 1) {
            // The whole frame is drawn only on redrawNeeded; the state below is painted first so
            // the panel overlays it.
            if (redrawNeeded) {
                GameCanvas.dispatchScreenEvent(index - 1, 1);
                GameCanvas.graphics.setClip(0, 0, 128, 160);
                GameCanvas.drawSoftkeys(0, 2, 0);
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.fillRect(5, 16, 118, 128);
                GameCanvas.graphics.setColor(1338067);
                GameCanvas.graphics.fillRect(105, 17, 17, 126);
                // In the full layout the right column shows four stats and then gold, at y 26, 51,
                // 76, 101 and 126.
                if (!compactMode) {
                    int y = 26;
                    for (int i = 0; i < 4; i++) {
                        statIcons.setAnimation(i);
                        statIcons.setPosition(113, y);
                        statIcons.paint(GameCanvas.graphics);
                        mainFont.drawString(GameCanvas.graphics, new StringBuffer().append("")
                                .append(GameCanvas.stats[i]).toString(), 113, y + 9, 0, 1);
                        y += 25;
                    }
                    statIcons.setAnimation(4);
                    statIcons.setPosition(113, y);
                    statIcons.paint(GameCanvas.graphics);
                    mainFont.drawString(GameCanvas.graphics, new StringBuffer().append("")
                            .append(GameCanvas.gold).toString(), 113, y + 9, 0, 1);
                }
                GameCanvas.graphics.setColor(1338067);
                GameCanvas.graphics.fillRect(6, 17, 17, 126);
                if (!compactMode) {
                    int y = 26;
                    // This draws the six level icons minus the current level, so at most five rows
                    // at the same 25-pixel pitch; stamina is indexed by level.
                    for (int i = 0; i < 6; i++)
                        if (1 + i != Minigames.currentLevel) {
                            // With currentLevel 3 the icons are 0, 1, 3, 4 and 5, showing
                            // stamina[1], [2], [4], [5] and [6].
                            unitIcons.setAnimation(i);
                            unitIcons.setPosition(14, y);
                            unitIcons.paint(GameCanvas.graphics);
                            mainFont.drawString(GameCanvas.graphics, new StringBuffer().append("")
                                    .append(GameCanvas.stamina[1 + i]).toString(), 14, y + 9, 0, 1);
                            y += 25;
                        }
                }
                // Title bar with string 56, then a two-pixel shadow along the bottom and right
                // edges.
                GameCanvas.graphics.setColor(2065407);
                GameCanvas.graphics.fillRect(24, 17, 80, 9);
                mainFont.drawString(GameCanvas.graphics, RhythmGame.getString(0, 56), 64, 21, 0, 3);
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(7, 144, 116, 2);
                GameCanvas.graphics.fillRect(123, 18, 2, 128);
                redrawNeeded = false;
            }
            // Moves the origin back to 0, 0 whatever translation is in effect, so the list is
            // drawn in screen coordinates every frame.
            GameCanvas.graphics.translate(-GameCanvas.graphics.getTranslateX(), -GameCanvas
                    .graphics.getTranslateY());
            GameCanvas.graphics.setClip(0, 0, 128, 160);
            GameCanvas.graphics.setColor(545965);
            GameCanvas.graphics.fillRect(24, 28, 80, 115);
            // The list area is refilled each frame; rows start at y 30 and are 11 apart, so nine
            // rows end at 118.
            int y = 30;
            for (int i = 0; i < itemTypes.length; i++) {
                if (GameCanvas.cursorRows[index] == i) {
                    GameCanvas.graphics.setColor(15818778);
                    GameCanvas.graphics.fillRect(27, y, 73, 10);
                }
                String label = itemLabels[i];
                // Kinds 4 and 5 show the current state of music and vibration through strings 77
                // and 78.
                if (itemTypes[i] == 4)
                    label = GameCanvas.formatString(label, new String[]{RhythmGame.getString(0, Engine.musicEnabled ? 77 : 78)});
                if (itemTypes[i] == 5)
                    label = GameCanvas.formatString(label, new String[]{RhythmGame.getString(0, Engine.vibrationEnabled ? 77 : 78)});
                // The travel row is shown in smallFont while travel is locked.
                if (Engine.travelLocked && itemTypes[i] == 3)
                    smallFont.drawString(GameCanvas.graphics, label, 31, y + 5, 0, 2);
                else
                    mainFont.drawString(GameCanvas.graphics, label, 31, y + 5, 0, 2);
                y += 11;
            }
            // An empty travel list shows string 100 in place of rows.
            if (itemTypes.length == 0 && submenuMode == 2)
                mainFont.drawWrapped(GameCanvas.graphics,
                        RhythmGame.getString(0, 100), 64, 30, 73, 0, 0, 1);
            return;
        }
        if (event == 2) {
            // Pauses and stops music; the screens listed in the back path restart sound 13 when
            // the menu closes.
            GameCanvas.pauseGame();
            Engine.stopMusic();
            GameCanvas.needsRefresh = true;
            GameCanvas.fullRedraw = true;
            redrawNeeded = true;
            // The full layout is used only over screens 9, 8, 25 or 26; any other screen below
            // gets the compact list with no side panels.
            compactMode = GameCanvas.screenStack[GameCanvas.stackTop - 1] != 9 && GameCanvas.screenStack[GameCanvas.stackTop - 1] != 8 && GameCanvas.screenStack[GameCanvas.stackTop - 1] != 25 && GameCanvas.screenStack[GameCanvas.stackTop - 1] != 26;
            setSubmenu(0);
            GameCanvas.resetInput();
            return;
        }
        // Drops the menu arrays, the compact flag and the travel lock before resuming the game.
        if (event == 3) {
            itemTypes = null;
            itemLabels = null;
            compactMode = false;
            Engine.travelLocked = false;
            GameCanvas.resumeGame();
            return;
        }
        // Event 4 redraws with the game still paused and sets resuming, fullRedraw and
        // needsRefresh.
        if (event == 4) {
            redrawNeeded = true;
            GameCanvas.resuming = true;
            GameCanvas.pauseGame();
            GameCanvas.fullRedraw = true;
            GameCanvas.needsRefresh = true;
        }
    }

    /**
     * Saves the cursor row and current submenu at depth scrollStep, then increments it.
     */
    private static void pushSubmenu(int submenu) {
        GameCanvas.savedFlags[GameCanvas.scrollStep] = GameCanvas.cursorRows[GameCanvas.stackTop];
        GameCanvas.targetIds[GameCanvas.scrollStep] = submenuMode;
        GameCanvas.scrollStep++;
        setSubmenu(submenu);
    }

    private static void popSubmenu() {
        // Decrement first, because pushSubmenu stored at the depth before its increment.
        GameCanvas.scrollStep--;
        setSubmenu(GameCanvas.targetIds[GameCanvas.scrollStep]);
        // setSubmenu resets the cursor to 0, so the saved row is put back after it.
        GameCanvas.cursorRows[GameCanvas.stackTop] = GameCanvas.savedFlags[GameCanvas.scrollStep];
    }

    /**
     * Builds the list for the given submenu and resets the cursor; the travel lock is cleared here
     * and set again only for submenu 0.
     */
    private static void setSubmenu(int mode) {
        submenuMode = mode;
        GameCanvas.cursorRows[GameCanvas.stackTop] = 0;
        int changed = 0;
        Engine.travelLocked = false;
        switch (submenuMode) {
            case 0:
                // The compact list drops kinds 1, 2 and 3 and adds kind 9.
                if (compactMode)
                    itemTypes = new byte[]{0, 9, 4, 5, 6, 7, 8};
                else
                    itemTypes = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
                // Travel is locked over screens 25 and 26, and over 51 while scriptId is 200.
                Engine.travelLocked = GameCanvas.screenStack[GameCanvas.stackTop - 1] == 25 || GameCanvas.screenStack[GameCanvas.stackTop - 1] == 26 || GameCanvas.screenStack[GameCanvas.stackTop - 1] == 51 && MidletGame.scriptId == 200;
                // Marks that labels must still be filled from pauseMenuLabels below.
                changed = 1;
                break;
            case 2:
                int count = 0;
                // Two passes over units 1 to 7: the first counts, the second fills, so the arrays
                // have no spare slots.
                for (int k = 1; k < 8; k++)
                    if (k != Minigames.currentLevel && k != 7 && GameCanvas.findLocationOf(k) != -1)
                        count++;
                itemTypes = new byte[count];
                itemLabels = new String[count];
                int idx = 0;
                for (int k = 1; k < 8; k++)
                    if (k != Minigames.currentLevel && k != 7 && GameCanvas.findLocationOf(k) != -1) {
                        // With currentLevel 3 and every unit having a location, the list holds
                        // units 1, 2, 4, 5 and 6.
                        itemTypes[idx] = (byte) k;
                        itemLabels[idx] = MidletGame.unitNames[k];
                        idx++;
                    }
                break;
        }
        // Only submenu 0 takes its labels from pauseMenuLabels; submenu 2 has already set its own.
        if (changed != 0) {
            itemLabels = new String[itemTypes.length];
            for (int i = 0; i < itemTypes.length; i++)
                itemLabels[i] = MidletGame.pauseMenuLabels[itemTypes[i]];
        }
    }

    /**
     * Returns true when a back press was handled by opening screen 27, so the caller can skip its
     * own input for this update.
     */
    public static boolean pauseIfBackPressed() {
        if (GameCanvas.backPressed) {
            // Screen 27 is not pushed a second time when it is already on top, but the flag is
            // cleared either way.
            if (GameCanvas.screenStack[GameCanvas.stackTop] != 27)
                GameCanvas.pushScreen(27);
            GameCanvas.backPressed = false;
            return true;
        }
        return false;
    }

    /**
     * Plays at most one cue per call: 9 when winCuePending is set, otherwise 14 for lossCuePending,
     * clearing the flag it used.
     */
    public static void playResultCue() {
        if (GameCanvas.winCuePending) {
            Engine.playSound(9, false);
            GameCanvas.winCuePending = false;
        } else if (GameCanvas.lossCuePending) {
            Engine.playSound(14, false);
            GameCanvas.lossCuePending = false;
        }
    }

    /**
     * Shows the message sender's portrait, header lines and the flowed messageBody, scrollable in
     * 12-pixel steps; the portrait is loaded through state 69 before the first input is read.
     */
    public static void handleMessageViewer(int event, int index) {
        if (event == 0) {
            // The state below gets the update first, and it does not push state 69 itself because
            // it is not the top slot.
            GameCanvas.dispatchScreenEvent(index - 1, 0);
            if (index == GameCanvas.stackTop) {
                // Until portraitLoaded is set, which handlePortraitLoader's event 3 does, each update
                // hands off to state 69; event 2 clears it again on each entry.
                if (!portraitLoaded) {
                    GameCanvas.pushScreen(69);
                    return;
                }
                // Each key press moves 12 pixels, clamped: with maxScroll 30, down steps 0, 12,
                // 24, 30.
                if (maxScroll > 0) {
                    if ((GameCanvas.keysDown & 0x40004) != 0) {
                        scrollOffset -= 12;
                        if (scrollOffset < 0)
                            scrollOffset = 0;
                        redrawNeeded = true;
                    } else if ((GameCanvas.keysDown & 0x200100) != 0) {
                        scrollOffset += 12;
                        if (scrollOffset > maxScroll)
                            scrollOffset = maxScroll;
                        redrawNeeded = true;
                    }
                }
                // Either close key mask closes the viewer, even while scrolling.
                if (((GameCanvas.keysPressed & 0x4000) != 0 || (GameCanvas.keysPressed & 0x400020) != 0)) {
                    GameCanvas.popScreen();
                    return;
                }
            }
        } else if (event == 1) {
            // The viewer paints only as top slot and only when redrawNeeded is set.
            if (index == GameCanvas.stackTop && redrawNeeded) {
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.fillRect(0, 0, 128, 160);
                GameCanvas.graphics.setColor(545965);
                GameCanvas.graphics.fillRect(0, 0, 128, 14);
                messageIcons.setAnimation(0);
                messageIcons.setPosition(1, 5);
                messageIcons.paint(GameCanvas.graphics);
                mainFont.drawString(GameCanvas.graphics, RhythmGame.getString(0, 107), 64, 3, 0, 1);
                String text = GameCanvas.formatTime(GameCanvas.gameTime);
                mainFont.drawString(GameCanvas.graphics, text, 124, 4, 0, 8);
                GameCanvas.drawSoftkeys(0, -1, 545965);
                GameCanvas.graphics.setColor(9288956);
                GameCanvas.graphics.fillRect(4, 23, 120, 117);
                GameCanvas.graphics.setColor(545965);
                GameCanvas.graphics.fillRect(3, 23, 1, 117);
                GameCanvas.graphics.fillRect(124, 23, 1, 117);
                GameCanvas.graphics.fillRect(3, 22, 122, 1);
                GameCanvas.graphics.fillRect(3, 140, 122, 1);
                // At each end the arrow is replaced with a filled box, so only directions that can
                // still scroll show an arrow.
                if (maxScroll > 0) {
                    if (scrollOffset > 0) {
                        messageIcons.setAnimation(3);
                        messageIcons.setPosition(60, 15);
                        messageIcons.paint(GameCanvas.graphics);
                    } else {
                        GameCanvas.graphics.setColor(16777215);
                        GameCanvas.graphics.fillRect(60, 15, 9, 6);
                    }
                    if (scrollOffset < maxScroll) {
                        messageIcons.setAnimation(4);
                        messageIcons.setPosition(60, 142);
                        messageIcons.paint(GameCanvas.graphics);
                    } else {
                        GameCanvas.graphics.setColor(16777215);
                        GameCanvas.graphics.fillRect(60, 142, 9, 6);
                    }
                }
                // Everything inside the text box is drawn scrollOffset pixels higher and clipped
                // to the box.
                GameCanvas.graphics.setClip(4, 23, 120, 117);
                GameCanvas.graphics.setColor(7050970);
                GameCanvas.graphics.fillRect(7, 29 - scrollOffset, 51, 64);
                Sprite sprite;
                // A unit with no loaded portrait simply gets the empty colored box.
                if ((sprite = MidletGame.portraits[messageUnit]) != null) {
                    sprite.setFlag(1, false);
                    sprite.setPosition(7, 93 - scrollOffset);
                    sprite.paint(GameCanvas.graphics);
                }
                smallFont.drawString(GameCanvas.graphics, RhythmGame.getString(0, 109), 61, 36 - scrollOffset, 0, 0);
                messageIcons.setAnimation(1);
                messageIcons.setPosition(61, 45 - scrollOffset);
                messageIcons.paint(GameCanvas.graphics);
                smallFont
                        .drawString(GameCanvas.graphics, RhythmGame.getString(0, 110), 81, 45 - scrollOffset, 0, 0);
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(61, 62 - scrollOffset, 50, 1);
                smallFont.drawString(GameCanvas.graphics, new StringBuffer().append(RhythmGame.getString(0, 111))
                        .append(" ").append(MidletGame.unitNames[messageUnit]).toString(), 61, 53 - scrollOffset, 0, 0);
                // Flowed text starts at y 68 using the per-line x and width tables, so the first
                // three lines wrap beside the portrait.
                smallFont.drawFlowText(GameCanvas.graphics, messageBody, messageLineXs, 68 - scrollOffset, messageLineWidths, 0, 9, 0);
                GameCanvas.graphics.setClip(0, 0, 128, 160);
                redrawNeeded = false;
                return;
            }
        } else {
            if (event == 2) {
                // maxScroll measures the text: with lineHeight 7 and 10 lines it is 81 + 6 - 72 +
                // 6 - 3 = 18; 5 lines give -27, which leaves scrolling off.
                scrollOffset = 0;
                // Measures the text (no graphics) to find how far it can be scrolled.
                maxScroll = ((smallFont
                        .drawFlowText(null, messageBody, messageLineXs, 68, messageLineWidths, 0, 9, 65536) - 1) * 9 + smallFont.data.lineHeight - 1) - 72 + 6 - 3;
                // Cleared so the first update pushes the portrait loader.
                portraitLoaded = false;
                redrawNeeded = true;
                GameCanvas.pauseGame();
                GameCanvas.resetInput();
                return;
            }
            if (event == 3) {
                messageBody = null;
                // Portraits are released on leaving, which is why each entry loads the sender's
                // portrait again.
                MidletGame.releasePortraits(false);
                GameCanvas.resumeGame();
                return;
            }
            if (event == 4) {
                redrawNeeded = true;
                GameCanvas.pauseGame();
            }
        }
    }

    /**
     * Loads the sender's portrait after one frame of the loading strip has been shown, then pops
     * itself so the viewer can continue.
     */
    public static void handlePortraitLoader(int event, int index) {
        if (event == 0) {
            // The state below receives the update first; its top-slot check keeps it from pushing
            // this state again.
            GameCanvas.dispatchScreenEvent(index - 1, 0);
            // introStep is 0 on entry, so the load happens on the second update, after the loading
            // strip has been painted at least once.
            if (GameCanvas.introStep == 1) {
                Engine.stopMusic();
                MidletGame.loadResource(8, false);
                MidletGame.loadPortrait(messageUnit, false);
                MidletGame.closeResource();
                GameCanvas.popScreen();
            }
            GameCanvas.introStep++;
            return;
        }
        if (event == 1) {
            GameCanvas.drawLoadingStrip();
            return;
        }
        if (event == 2) {
            // introStep is also reset by beforeAction's event 2, so it starts at 0 on each entry
            // here.
            GameCanvas.introStep = 0;
            return;
        }
        if (event == 3) {
            // Lets handleMessageViewer stop handing off to state 69.
            portraitLoaded = true;
            GameCanvas.resetInput();
        }
    }
}
