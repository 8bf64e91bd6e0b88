import com.samsung.util.AudioClip;
import javax.microedition.lcdui.Graphics;

/**
 * The place engine: sound and options, the map of the current place (cells, room, objects, the
 * other characters' paths and requests), the fade, the notices for the map screen, the saved
 * fields it owns, the shop's icon cache, and the screens 4, 5, 42, 59, 60, 61, 68 and 75.
 *
 * Data, read by setup() from entry 5 of pack w (u8 unless said otherwise):
 *   u8 places (7, by place id)
 *   per place:
 *     u8 rows, u8 cols              floor cells along the left and the right wall
 *     u8 x, u8 y, u8 wallHeight     room corner for GameCanvas.drawRoom, wall height
 *     u8 startX, u8 startY          where the player appears
 *     u8 doorX, u8 doorY            where the others come in and leave
 *     rows x cols u8 cells          0 floor, >0 blocked; row by row
 *     u8 objects, objects x {u8 type, u8 action, u8 x, u8 y}
 *                                   type: entry of pack m, action 0..22, x,y: where it stands
 *     u8 paths, paths x {u8 start, u8 points, points x {u8 x, u8 y, u8 delay in s}}
 * Pack m: entry u (0..7) the sheet of character u, 8 the shop icons (animation i = item i),
 * 9.. the room objects (an object's type is its entry).
 * Strings of table 4: 0 the sound question (42), 1..5 the mini-games 0..4 (5), 6 the text of 59,
 * 7.. the help pages (4), up to the first empty one.
 * A floor cell is 8 pixels along each wall, so 16x8 on screen; the room is drawn as in
 * drawRoom, with its floor's top corner at (x, y + wallHeight + 8).
 */
public final class Engine {
	/**
	 * Pack the place's sprites and the shop icons are read from; a Sprite reads its sheet from
	 * whichever pack is open when it is built.
	 */
	private static final int PACK = 12;
	private static final int ICONS = 8;
	private static final int HELP = 7;
	private static final int FADE_STEPS = 8;
	// screen of each mini-game kind of recordResult
	private static final int[] GAMES = {19, 20, 21, 23, 22};

	// ---- sound and options ----
	public static AudioClip[] sounds;
	private static AudioClip playing;
	public static boolean musicEnabled = true;
	public static boolean vibrationEnabled = true;
	public static boolean silent;

	// ---- the current place ----
	public static int location;
	public static boolean locationChanged;
	public static byte[][][] mapCells = new byte[0][0][1];
	public static int mapWidth;
	public static int mapHeight;
	public static int wallHeight;
	private static int roomX;
	private static int roomY;
	private static byte[] places;
	public static boolean layoutDirty;
	public static boolean dataReady;

	// ---- objects: row 0 the event of startEvent, 1..7 the characters, 8.. the objects ----
	public static byte[][] slotItems = new byte[8][];
	public static Sprite[] objectSprites = new Sprite[0];
	private static int selected = -1;
	public static int selectionCount;
	public static int[] renderQueue = new int[16];
	public static int renderCount;

	// ---- paths and requests ----
	public static byte[][] paths = new byte[0][];
	public static byte[][] pathStarts;
	/**
	 * Paths waiting to be given out, oldest release first. There are 8 slots, so a place may hold
	 * at most 8 paths.
	 */
	private static int[] free = new int[8];
	private static int freeCount;
	public static boolean requestPending;

	// ---- fade, tick, freeze ----
	public static boolean fadeActive;
	public static boolean fadeReversed;
	private static int fadeStep;
	private static boolean frozen;
	private static int lastFrame = -1;

	// ---- notices {message, unit} ----
	private static int[] notices = new int[16];
	/**
	 * notices holds 8 pairs {message, unit}, so at most 8 notices wait at once.
	 */
	public static int noticeCount;

	// ---- saved state ----
	public static int saveSlot = -1;
	public static byte[][] slotFlags;
	public static int owned;
	public static boolean travelLocked;
	public static String[] yesNoOptions;
	public static Sprite[] cache;

	private static int page;
	private static byte[] games;

	/**
	 * A clip that fails to build stays null, and playSound then skips that id.
	 */
	public static void loadSound(int i) {
		byte[] data = MidletGame.readEntry(i);
		try {
			// type 3: MIDI
			sounds[i] = new AudioClip(3, data, 0, data.length);
		} catch (Exception e) {
		}
	}

	// Plays clip id when sound is on; one clip at a time, loop 0 = endless, at full volume 5.
	public static void playSound(int id, boolean loop) {
		if (!musicEnabled || sounds == null || sounds[id] == null) {
			return;
		}
		// Stopping first keeps a single clip playing; a new request always cuts the old one off.
		stopMusic();
		playing = sounds[id];
		try {
			playing.play(loop ? 0 : 1, 5);
		} catch (Exception e) {
		}
	}

	public static void stopMusic() {
		if (playing != null) {
			try {
				playing.stop();
			} catch (Exception e) {
			}
			// Cleared even when stop throws, so the next play does not try to stop it again.
			playing = null;
		}
	}

	public static void setup() {
		places = MidletGame.readEntry(5);
		// Rows 1..7 are the characters: action 0, kind 0 (character), owner u. They outlive every
		// place, as clear and loadLocation keep rows 0..7.
		for (int u = 1; u < 8; u++) {
			slotItems[u] = new byte[] {0, 0, (byte) u};
		}
	}

	// New game: nothing bought, no notices.
	public static void resetState() {
		owned = 0;
		// Four rows of three flags, all zero; a save keeps them along with owned.
		slotFlags = new byte[4][3];
		noticeCount = 0;
	}

	public static String locationName(int id) {
		return MidletGame.locationNames[id];
	}

	// ---- map ----

	// (row << 8) | column of the floor cell under a pixel
	public static int cellAt(int x, int y) {
		// The floor slopes 2:1, so dy is doubled to make a cell 16 by 16 in (dx, dy): row = (dy -
		// dx) / 16, column = (dy + dx) / 16. With the floor's top corner at (64, 72), pixel (72,
		// 88) gives dx 8 and dy 32, so row 1, column 2.
		int dx = x - roomX;
		int dy = 2 * (y - roomY - wallHeight - 8);
		// The shifts round down, so points above or left of the floor give row or column -1. A
		// small negative column is masked into 128..255, which the callers' col < mapWidth test
		// rejects.
		return (dy - dx) >> 4 << 8 | (dy + dx) >> 4 & 0xFF;
	}

	public static int tileIndexAt(int x, int y) {
		int cell = cellAt(x, y);
		int row = cell >> 8;
		int col = cell & 0xFF;
		// Off the floor reads as 0, the same as a floor cell.
		return row >= 0 && row < mapHeight && col < mapWidth ? mapCells[row][col][0] : 0;
	}

	// Off the floor is a wall.
	public static boolean isWalkable(int x, int y) {
		int cell = cellAt(x, y);
		int row = cell >> 8;
		int col = cell & 0xFF;
		return row >= 0 && row < mapHeight && col < mapWidth && mapCells[row][col][0] <= 0;
	}

	// Drops the place: its objects, paths and requests; the characters on it leave it.
	public static void clear() {
		// Characters on this place leave first, while their paths still exist; the paths they hand
		// back are dropped with the queue below.
		for (int u = 1; u < 8; u++) {
			if (GameCanvas.unitState[u] == 1) {
				GameCanvas.setUnitState(u, 2);
			}
		}
		// Releasing takes each object out of Sprite's registry, so paintAll stops drawing it.
		for (int i = 0; i < objectSprites.length; i++) {
			objectSprites[i].release();
		}
		objectSprites = new Sprite[0];
		// Only rows 0..7 survive, since the object rows belong to this place.
		byte[][] rows = new byte[8][];
		System.arraycopy(slotItems, 0, rows, 0, 8);
		slotItems = rows;
		paths = new byte[0][];
		freeCount = 0;
		requestPending = false;
		// Until the next load finishes, update leaves the characters and the layout alone.
		dataReady = false;
		reset();
	}

	// Loads place GameCanvas.targetLocation (screen 10).
	public static void loadLocation() {
		clear();
		location = GameCanvas.targetLocation;
		locationChanged = true;
		// p starts after the place count. Each earlier place is skipped: 9 header bytes and rows x
		// cols cells, then the object count and 4 bytes per object, then for each path its start,
		// its point count and 3 bytes per point.
		int p = 1;
		for (int i = 0; i < location; i++) {
			p += 9 + places[p] * places[p + 1];
			p += 1 + 4 * places[p];
			for (int n = places[p++]; n > 0; n--) {
				p += 2 + 3 * places[p + 1];
			}
		}
		mapHeight = places[p++];
		mapWidth = places[p++];
		roomX = places[p++] & 0xFF;
		roomY = places[p++] & 0xFF;
		wallHeight = places[p++] & 0xFF;
		GameCanvas.unitX[0] = places[p++] & 0xFF;
		GameCanvas.unitY[0] = places[p++] & 0xFF;
		GameCanvas.doorX = places[p++] & 0xFF;
		GameCanvas.doorY = places[p++] & 0xFF;
		mapCells = new byte[mapHeight][mapWidth][1];
		for (int r = 0; r < mapHeight; r++) {
			for (int c = 0; c < mapWidth; c++) {
				mapCells[r][c][0] = places[p++];
			}
		}
		// The pack stays open while the actor and object sprites are built and is closed once they
		// are; the paths need no pack.
		MidletGame.loadResource(PACK, true);
		// The player's sprite is built once and kept across places.
		if (GameCanvas.actorSprites[0] == null) {
			GameCanvas.actorSprites[0] = new Sprite(Minigames.currentLevel, true, true);
		}
		objectSprites = new Sprite[places[p++]];
		byte[][] rows = slotItems;
		// Rows 0..7 carry over. Object i becomes row 8 + i as {action, 1 (object), i}, the row
		// that updateReach and actionName look up.
		slotItems = new byte[8 + objectSprites.length][];
		System.arraycopy(rows, 0, slotItems, 0, 8);
		for (int i = 0; i < objectSprites.length; i++, p += 4) {
			objectSprites[i] = new Sprite(places[p], true, true);
			objectSprites[i].setPosition(places[p + 2] & 0xFF, places[p + 3] & 0xFF);
			slotItems[8 + i] = new byte[] {places[p + 1], 1, (byte) i};
		}
		MidletGame.closeResource();
		paths = new byte[places[p++]][];
		pathStarts = new byte[paths.length][];
		for (int i = 0; i < paths.length; i++) {
			pathStarts[i] = new byte[] {places[p++]};
			paths[i] = new byte[3 * places[p++]];
			System.arraycopy(places, p, paths[i], 0, paths[i].length);
			p += paths[i].length;
			// Every path starts free, queued in file order, so the first requests get the lowest
			// paths and requestPending is set when the place has any.
			releasePath(i);
		}
		rebuildLayout();
		// Set last, once cells, objects and paths are all in place, because update reads them.
		dataReady = true;
	}

	public static boolean isReady() {
		return dataReady;
	}

	// Draws the room into the canvas's background image: walls, floor, then the blocked cells.
	public static void rebuildLayout() {
		Graphics g = GameCanvas.backBuffer;
		GameCanvas.drawRoom(g, roomX, roomY, mapHeight, mapWidth);
		g.setColor(0x806040);
		for (int r = 0; r < mapHeight; r++) {
			for (int c = 0; c < mapWidth; c++) {
				if (mapCells[r][c][0] > 0) {
					// Top corner of cell (r, c): 8 pixels right per column, 8 left per row, 4 down
					// for each. The two triangles fill the 16x8 diamond down to (x, y + 8).
					int x = roomX + 8 * (c - r);
					int y = roomY + wallHeight + 8 + 4 * (r + c);
					g.fillTriangle(x, y, x - 8, y + 4, x + 8, y + 4);
					g.fillTriangle(x - 8, y + 4, x + 8, y + 4, x, y + 8);
				}
			}
		}
	}

	// ---- objects and selection ----

	public static Sprite createSprite(int id, boolean b, boolean register) {
		MidletGame.loadResource(PACK, true);
		Sprite sprite = new Sprite(id, b, register);
		MidletGame.closeResource();
		return sprite;
	}

	// Every 200 ms, from the player's position: the rows in reach, and the nearest one.
	public static void updateReach(int x, int y) {
		selectionCount = 0;
		selected = -1;
		// Above any score in reach, since the most is 16 + 2 x 8 = 32.
		int best = 1000;
		// Row 0, the pending event, is never picked here; characters count only while on the place
		// (state 1).
		for (int i = 1; i < slotItems.length; i++) {
			int dx;
			int dy;
			if (i < 8) {
				if (GameCanvas.unitState[i] != 1) {
					continue;
				}
				dx = GameCanvas.unitX[i] - x;
				dy = GameCanvas.unitY[i] - y;
			} else {
				dx = objectSprites[i - 8].x - x;
				dy = objectSprites[i - 8].y - y;
			}
			// In reach means within one cell's 16x8 either way. The score weighs dy twice, as a
			// floor cell is half as tall as it is wide. With a strict <, an equal score keeps the
			// lower row, so characters win ties over objects.
			if (Math.abs(dx) <= 16 && Math.abs(dy) <= 8) {
				selectionCount++;
				if (Math.abs(dx) + 2 * Math.abs(dy) < best) {
					best = Math.abs(dx) + 2 * Math.abs(dy);
					selected = i;
				}
			}
		}
	}

	public static int selectedIndex() {
		return selected;
	}

	public static String actionName(int slot) {
		return MidletGame.actionNames[slotItems[slot][0]];
	}

	// index of the place's object of this type, -1 when there is none
	public static int indexOf(int type) {
		for (int i = 0; i < objectSprites.length; i++) {
			if (objectSprites[i].type == type) {
				return i;
			}
		}
		return -1;
	}

	public static void reset() {
		selected = -1;
		selectionCount = 0;
	}

	// Makes row 0 the player's next action: action, kind (1 object, 0 character, -1 none), owner.
	public static void startEvent(int action, int kind, int owner) {
		// A negative owner forces kind -1 whatever kind says. Selecting row 0 makes it the row
		// acted on next.
		slotItems[0] = new byte[] {(byte) action, (byte) (owner < 0 ? -1 : kind), (byte) owner};
		selected = 0;
	}

	// ---- paths and requests ----

	// the next free path of the place, -1 when none
	public static int nextRequest() {
		if (freeCount == 0) {
			return -1;
		}
		int path = free[0];
		// Shifts the queue down so the oldest release goes first; requestPending stays set while
		// others wait.
		System.arraycopy(free, 1, free, 0, --freeCount);
		requestPending = freeCount > 0;
		return path;
	}

	public static void releasePath(int path) {
		// A path already waiting is not queued twice, and an index outside this place's paths is
		// ignored.
		for (int i = 0; i < freeCount; i++) {
			if (free[i] == path) {
				return;
			}
		}
		if (path >= 0 && path < paths.length) {
			free[freeCount++] = path;
			requestPending = true;
		}
	}

	// paths in use
	public static int activeCount() {
		return paths.length - freeCount;
	}

	// ---- tick, fade, freeze ----

	// Once a frame: the fade, a pending redraw, then every character (unless frozen).
	public static void update() {
		// Runs at most once per frame, however often it is called.
		if (lastFrame == GameCanvas.frameCount) {
			return;
		}
		lastFrame = GameCanvas.frameCount;
		// The step stops at FADE_STEPS, leaving the curtain fully closed (or fully open) until
		// startFade.
		if (fadeActive && fadeStep < FADE_STEPS) {
			fadeStep++;
		}
		// A redraw asked for before the place is ready stays pending until it is.
		if (layoutDirty && dataReady) {
			layoutDirty = false;
			rebuildLayout();
		}
		// While frozen, the fade and the redraw still advance but the characters stand still.
		if (frozen || !dataReady) {
			return;
		}
		renderCount = 0;
		for (int u = 0; u < 8; u++) {
			GameCanvas.refreshUnit(u);
		}
	}

	public static void startFade() {
		// Only rewinds the step; fadeActive and fadeReversed are set by the caller.
		fadeStep = 0;
	}

	// The fade closes (or, reversed, opens) a black curtain over the scene above the text box.
	public static void draw(Graphics g) {
		if (fadeActive) {
			g.setColor(0);
			// Curtain height = step x 110 / 8: step 3 covers 41 rows, or 68 when reversed; step 8
			// gives 110, or 0 when reversed.
			g.fillRect(0, 0, 128, (fadeReversed ? FADE_STEPS - fadeStep : fadeStep) * 110 / FADE_STEPS);
		}
	}

	public static void setFrozen(boolean on) {
		frozen = on;
	}

	// ---- notices ----

	public static void postNotice(int message, int unit, int kind) {
		// kind is not kept. Past 8 waiting notices, new ones are dropped.
		if (noticeCount < 8) {
			notices[2 * noticeCount] = message;
			notices[2 * noticeCount + 1] = unit;
			noticeCount++;
		}
	}

	// the oldest notice: {string of table 0, unit}
	public static int[] popNotice() {
		// Call only with noticeCount > 0. The rest shift down one pair, so notices come out oldest
		// first.
		int[] notice = {notices[0], notices[1]};
		System.arraycopy(notices, 2, notices, 0, 14);
		noticeCount--;
		return notice;
	}

	// ---- shop icons ----

	public static void buildCache() {
		// Leaves the pack open, because loadItem reads its icons from it.
		MidletGame.loadResource(PACK, true);
		cache = new Sprite[32];
	}

	public static void loadItem(int item) {
		// One sprite per item, on animation item of the icon sheet; drawIcon needs this done for
		// that item first.
		cache[item] = new Sprite(ICONS);
		cache[item].setAnimation(item);
	}

	public static void drawIcon(int x, int y, int item) {
		cache[item].setPosition(x, y);
		cache[item].paint(GameCanvas.graphics);
	}

	// ---- screens ----

	// After loading: sound yes/no, then the title.
	public static void updateScreen42(int event, int index) {
		if (event == 0) {
			if (index == GameCanvas.stackTop) {
				// A result of 0 or more is the row picked, and row 0 means yes.
				int result = GameCanvas.moveCursor(2, index, 262148, 2097408, -1);
				if (result >= 0) {
					musicEnabled = result == 0;
					// Replacing rather than pushing keeps this question off the stack, so going
					// back from the title never returns to it.
					GameCanvas.replaceTop(74);
				}
			}
		} else if (event == 1) {
			drawPrompt();
		} else if (event == 2) {
			// the cursor starts on the answer the options record holds
			GameCanvas.cursorRows[index] = musicEnabled ? 0 : 1;
			GameCanvas.menuTitle = RhythmGame.getString(4, 0);
			GameCanvas.menuOptions = yesNoOptions;
		} else if (event == 3) {
			// Cleared on leaving so the next screen's menu does not show these.
			GameCanvas.menuTitle = null;
			GameCanvas.menuOptions = null;
		}
	}

	private static void drawPrompt() {
		GameCanvas.graphics.setClip(0, 0, 128, 160);
		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.fillRect(0, 0, 128, 160);
		GameCanvas.drawMenu();
		GameCanvas.showSoftkeys(0, 2);
	}

	// Help: the pages of table 4 in turn; back returns.
	public static void updateScreen4(int event, int index) {
		if (event == 0) {
			if (index == GameCanvas.stackTop) {
				if ((GameCanvas.keysPressed & 0x4000) != 0) {
					GameCanvas.popScreen();
				} else if ((GameCanvas.keysPressed & 0x608020) != 0) {
					// Moves to the next page, and back to the first when the next string is empty.
					// With pages 7..9, page 2 looks up string 10 and wraps to 0.
					page = RhythmGame.getString(4, HELP + page + 1).length() > 0 ? page + 1 : 0;
				}
			}
		} else if (event == 1) {
			GameCanvas.drawTitleScreen(MidletGame.mainMenuLabels[5], true, 0);
			App.mainFont.drawWrapped(GameCanvas.graphics, RhythmGame.getString(4, HELP + page), 30, 30, 94, 116, 0, 0);
			GameCanvas.showSoftkeys(0, -1);
		} else if (event == 2) {
			page = 0;
		}
	}

	// Practice: the mini-games played once in the story, each played on its own; 75 brings it back.
	public static void updateScreen5(int event, int index) {
		if (event == 0) {
			if (index == GameCanvas.stackTop) {
				int result = GameCanvas.moveCursor(games.length, index, 262148, 2097408, -1);
				if (result == -1) {
					GameCanvas.popScreen();
				} else if (result >= 0 && games.length > 0) {
					if (GameCanvas.actorSprites[0] == null) {
						GameCanvas.actorSprites[0] = createSprite(Minigames.currentLevel, true, true);
					}
					if (GameCanvas.currentSprite == null) {
						GameCanvas.currentSprite = new Sprite();
					}
					// Set before the push; entering or returning to this list clears it again.
					GameCanvas.practiceMode = true;
					GameCanvas.pushScreen(GAMES[games[result]]);
				}
			}
		} else if (event == 1) {
			if (index == GameCanvas.stackTop) {
				drawPrompt();
			}
		} else if (event == 2 || event == 4) {
			// Each achievement must be 0 or 1 here: n is their sum, while one row is added per
			// non-zero one.
			int n = 0;
			for (int k = 0; k < 5; k++) {
				n += GameCanvas.achievements[k];
			}
			games = new byte[n];
			String[] names = new String[n];
			for (int k = 0, i = 0; k < 5; k++) {
				if (GameCanvas.achievements[k] != 0) {
					names[i] = RhythmGame.getString(4, 1 + k);
					games[i++] = (byte) k;
				}
			}
			GameCanvas.menuTitle = MidletGame.mainMenuLabels[6];
			GameCanvas.menuOptions = names;
			GameCanvas.practiceMode = false;
			// Event 4 rebuilds the list on return and keeps the cursor where it was.
			if (event == 2) {
				GameCanvas.cursorRows[index] = 0;
			}
		} else if (event == 3) {
			GameCanvas.menuTitle = null;
			GameCanvas.menuOptions = null;
			GameCanvas.releaseUnit(0);
		}
	}

	// After action 22: its panel over the map until a key.
	public static void updateScreen59(int event, int index) {
		if (event == 0) {
			if (index == GameCanvas.stackTop && (GameCanvas.keysPressed & 0x40C020) != 0) {
				GameCanvas.popScreen();
			}
		} else if (event == 1) {
			// The screen below draws first, so the panel sits over the map.
			GameCanvas.dispatchScreenEvent(index - 1, 1);
			GameCanvas.drawTitledFrame(4, 44, 120, 72, MidletGame.actionNames[22]);
			App.mainFont.drawWrapped(GameCanvas.graphics, RhythmGame.getString(4, 6), 10, 62, 108, 0, 0, 0);
			GameCanvas.showSoftkeys(0, -1);
		}
	}

	public static void updateScreen60(int event, int index) {
	}

	public static void updateScreen61(int event, int index) {
	}

	// Sleep (actions 14, 15): the clock runs to the wake time, then the action completes.
	public static void updateScreen68(GameCanvas canvas, int event, int index) {
		if (event == 0) {
			if (index == GameCanvas.stackTop) {
				if (GameCanvas.gameTime < GameCanvas.wakeTime) {
					// The clock steps by 10 a tick and is clamped to wakeTime, so it never
					// overshoots.
					GameCanvas.setGameTime(Math.min(GameCanvas.gameTime + 10, GameCanvas.wakeTime));
				} else {
					// The action completes only once wakeTime is reached.
					GameCanvas.completeAction();
					GameCanvas.popScreen();
				}
			}
		} else if (event == 1) {
			GameCanvas.graphics.setColor(0);
			GameCanvas.graphics.fillRect(0, 0, 128, 160);
			App.mainFont.drawString(GameCanvas.graphics, GameCanvas.formatTime(GameCanvas.gameTime), 64, 80, 0, 3);
		} else if (event == 2) {
			// Entering starts the current action's object and actor animations.
			GameCanvas.startAction(GameCanvas.actionObjectAnims[GameCanvas.actionCode], GameCanvas.actionActorAnims[GameCanvas.actionCode]);
		}
	}

	// A practice mini-game's result; a key leaves it and the mini-game.
	public static void updateScreen75(int event, int index) {
		if (event == 0) {
			if (index == GameCanvas.stackTop && (GameCanvas.keysPressed & 0x40C020) != 0) {
				// Two pops: this result and the mini-game under it, back to the practice list.
				stopMusic();
				GameCanvas.popScreen();
				GameCanvas.popScreen();
			}
		} else if (event == 1) {
			// The mini-game below draws first, so the result sits over its last picture.
			GameCanvas.dispatchScreenEvent(index - 1, 1);
			GameCanvas.drawFrame(14, 62, 100, 36);
			App.mainFont.drawString(GameCanvas.graphics, RhythmGame.getString(0, GameCanvas.minigameWon ? 62 : 63), 64, 80, 0, 3);
			GameCanvas.showSoftkeys(-1, 2);
		}
	}
}
