import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	public static Minigames mapRenderer;
	public static Engine gameState;
	public static App assets;
	public static int gameState2;
	public static boolean sfxEnabled = false;
	public static boolean musicEnabled = false;
	public static Graphics graphics;
	public Thread gameThread = null;
	public static int frame;
	public static int[] actionCodes = new int[8];
	public static int actionId = 0;
	public static String message;
	public static byte[] itemLevels;
	public static short[] itemTimes;
	public static short[] baseStats;
	public static byte[][] itemStats;
	public static Graphics backBuffer;
	public static Sprite cursorSprite;
	public static Sprite cursorSprite2;
	public static boolean busy;
	public static boolean initialized;
	public static boolean firing;
	public static boolean alertActive;
	public static boolean dirty2;
	public static boolean allowInput;
	public static boolean autoSave2;
	public static boolean disabled;
	public static boolean busy3;
	public static byte[] keyBuffer = new byte[5];
	public static int clockX;
	public static int clockY;
	public static int cursorIndex;
	public static int homeX;
	public static Sprite currentSprite;
	public static int energy;
	public static int stage;
	public static byte[][] levelTable;
	public static int bestScore;
	public static int retryCount;
	public static int nextEncounter;
	public static boolean healthLow;
	public static int alarmTime;
	public static int lastChoice;
	public static int clockMinutes;
	public static boolean introShown;
	public static boolean introShown2;
	public static int lastShift;
	public static int[] difficultyTimes = {7200, 10000, 0};
	public static int bestScore2;
	public static int gameTime;
	public static int altCounter;
	public static int currentDay;
	public static int availableMask;
	public static byte dayPhase;
	public static byte chosenSlot;
	public static byte currentSlot;
	public static byte dayCount;
	public static int nextEventTime;
	public static int scoreB;
	public static int lastCompleted;
	public static String[] dotLabels;
	public static boolean gridDrawn;
	public static boolean moneyChanged;
	public static boolean ticketChanged;
	public static boolean hpChanged;
	public static int lastRankShown;
	public static int lastLevelShown;
	public static short lastGold;
	public static short[] statBonus = new short[4];
	public static short gold;
	public static byte[] flagBytes = new byte[7];
	public static byte[] achievements = new byte[5];
	public static byte[] hpDelta = new byte[8];
	public static int[] lastDoneTime = new int[8];
	public static byte[] fatigue = new byte[8];
	public static int activeCount;
	public static int focusUnit;
	public static Sprite[] actorSprites = new Sprite[8];
	public static int[] unitFlags = new int[8];
	public static int[] unitX = new int[8];
	public static int[] unitY = new int[8];
	public static int[] unitLastTarget = new int[8];
	public static int[] unitKind = new int[8];
	public static int[] unitDelay = new int[8];
	public static int[] unitMapId = new int[8];
	public static int cachedId;

	/**
	 * index & 3 cycles zero to three dots, so index 5 shows one dot. The text set on the sprite is
	 * the base alone, or the base plus three dots. The drawn text varies, and flag bit 4 is always
	 * forced on.
	 */
	public static void drawLabel(Sprite sprite, int index, int x, int y, int anchor, int flags) {
		if (dotLabels == null) {
			dotLabels = new String[5];
			dotLabels[0] = RhythmGame.getString(0, 16);
			dotLabels[1] = "";
			dotLabels[2] = ".";
			dotLabels[3] = "..";
			dotLabels[4] = "...";
		}

		// Bit 1 offsets x by half the font advance and clears bit 1. Otherwise x shifts by a full
		// advance and bit 8 is cleared.
		if ((flags & 1) != 0) {
			sprite.setText(dotLabels[0]);
			sprite.drawText(graphics, dotLabels[0] + dotLabels[1 + (index & 0x3)], x - (sprite.font.advance >> 1), y, anchor, (flags | 4) & ~1);
		} else {
			sprite.setText(dotLabels[0] + dotLabels[4]);
			sprite.drawText(graphics, dotLabels[0] + dotLabels[1 + (index & 0x3)], x - sprite.font.advance, y, anchor, (flags | 4) & ~8);
		}
	}

	private static void drawStatusBar() {
		if (busy && !App.hidden) {
			// gridDrawn forces all three panels to redraw. It is cleared at the end, so later
			// calls repaint only the panels whose changed flag is set.
			if (gridDrawn || moneyChanged) {
				graphics.setColor(0xFFFFFF);
				graphics.drawRect(0, 0, 40, 12);
				graphics.setColor(0x146AD3);
				graphics.fillRect(1, 1, 39, 11);
				App.drawText(formatTime(gameTime), 3, 3, 0);
				lastRankShown = gameTime;
				moneyChanged = false;
			}

			if (gridDrawn || ticketChanged) {
				graphics.setColor(0xFFFFFF);
				graphics.drawRect(40, 0, 48, 12);
				graphics.setColor(0x146AD3);
				graphics.fillRect(40, 1, 48, 11);
				App.drawText(MidletGame.dayNames[currentDay], 40, 3, 0);
				lastLevelShown = currentDay;
				ticketChanged = false;
			}

			if (gridDrawn || hpChanged) {
				graphics.setColor(0xFFFFFF);
				graphics.drawRect(88, 0, 39, 12);
				graphics.setColor(0x146AD3);
				graphics.fillRect(88, 1, 39, 11);
				App.drawText("$" + gold, 125, 3, 8);
				lastGold = gold;
				hpChanged = false;
			}
		}

		// Action code 9 shows the alert cursor or item hints, unless firing is set.
		if (!firing && actionCodes[actionId] == 9) {
			if (alertActive) {
				cursorSprite2.setFrame(1);
				cursorSprite2.paint(graphics);
				cursorSprite2.nextFrame();
				if (Engine.queuedCount > 0) {
					showItems(-1, 2);
				}
			} else {
				if (Engine.queuedCount > 0) {
					showItems(3, 2);
				} else {
					showItems(3, -1);
				}
			}
		}

		gridDrawn = false;
	}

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
		App.textRenderer.drawText(graphics, Engine.getIconId(slot), 4, 3, 0, 0);

		if (itemId != 0) {
			int minutes = itemTimes[itemId] / 60;
			int seconds = itemTimes[itemId] % 60;
			if (minutes > 0 || seconds > 0) {
				App.textRenderer.drawText(graphics, new StringBuffer().append(minutes).append(RhythmGame.getString(0, 20)).append(seconds < 10 ? "0" : "").append(seconds).toString(), 124, 3, 0, Graphics.RIGHT);
			}
		}

		// First pass only counts the entries, so the row can be centred before anything is drawn.
		int count = 0;
		int bonus = getSkillLevel(itemId);

		for (int slotIndex = 0; slotIndex < 4; slotIndex++) {
			byte flag;
			if ((flag = calcStatDelta(slotIndex, itemStats[itemId][slotIndex], itemLevels[itemId], itemId)) != 0) {
				count++;
			}
		}

		if (bonus != 0) count++;
		if (itemId == 12) count++;
		// Center the row of stat icons, each taking 37 pixels
		int posX = 69 - ((37 * count) >> 1);

		for (int idx = 0; idx < 4; idx++) {
			byte flag;
			byte delta = applyClampedDelta(flag = calcStatDelta(idx, itemStats[itemId][idx], itemLevels[itemId], itemId), idx);
			if (flag != 0) {
				App.statIcon.setFrame(0 + idx);
				App.statIcon.setPosition(posX, 20);
				App.statIcon.paint(graphics);
				posX += 10;
				Sprite labelFont = App.positiveFont;
				if (delta < 0) {
					labelFont = App.negativeFont;
				}
				String text = new StringBuffer().append(delta > 0 ? "+" : "").append(delta).toString();
				labelFont.drawText(graphics, text, posX, 20, 0, 2);
				posX += 27;
			}
		}

		if (bonus != 0) {
			short goldDelta = adjustGold(bonus);
			App.statIcon.setFrame(4);
			App.statIcon.setPosition(posX, 20);
			App.statIcon.paint(graphics);
			posX += 10;
			Sprite labelFont = App.positiveFont;
			if (goldDelta < 0) {
				labelFont = App.negativeFont;
			}
			String text = new StringBuffer().append(goldDelta > 0 ? "+" : "").append(goldDelta).toString();
			labelFont.drawText(graphics, text, posX, 20, 0, 2);
			posX += 27;
		}

		if (itemId == 12) {
			byte bonusDelta = scaleDelta(5, itemLevels[itemId]);
			byte[] deltas = new byte[4];
			for (int idx = 0; idx < 4; idx++) {
				deltas[idx] = calcStatDelta(idx, itemStats[12][idx], itemLevels[12], 12);
			}

			// statPairs holds two stat indices per owner, at 2*owner and 2*owner+1.
			byte slotA = MidletGame.statPairs[(owner << 1) + 0];
			byte slotB = MidletGame.statPairs[(owner << 1) + 1];
			byte weaker;
			if (statBonus[slotA] + deltas[slotA] < statBonus[slotB] + deltas[slotB]) {
				weaker = slotA;
			} else {
				weaker = slotB;
			}

			byte clamp;
			// If hpDelta of the owner is positive and would pass the weaker stat's projected
			// value, the bonus is cut by that overshoot.
			if ((clamp = (byte)(hpDelta[owner] - statBonus[weaker] - deltas[weaker] + bonusDelta)) > 0 && hpDelta[owner] > 0) {
				bonusDelta -= clamp;
			}

			byte hpChange = applyHpDelta(bonusDelta, owner);
			App.bonusIcon.setFrame(owner - 1);
			App.bonusIcon.setPosition(posX, 20);
			App.bonusIcon.paint(graphics);
			posX += 10;
			Sprite labelFont = App.positiveFont;
			if (hpChange < 0) {
				labelFont = App.negativeFont;
			}
			String text = new StringBuffer().append(hpChange > 0 ? "+" : "").append(hpChange).toString();
			labelFont.drawText(graphics, text, posX, 20, 0, 2);
		}

		lastChoice = itemId;
	}

	private static void drawCursorFocus(int slot) {
		if (slot >= 0) {
			byte kind = Engine.slotItems[slot][1];
			byte owner = Engine.slotItems[slot][2];
			// Kind 1 puts the cursor at the lower-right corner of the owner's sprite. Kind 0 puts
			// it 45 pixels above the unit's position. Kind -1 draws nothing.
			if (kind == 1) {
				Sprite sprite = Engine.unitSprites[owner];
				cursorSprite.setPosition(sprite.x + sprite.width, sprite.y + sprite.height);
			} else if (kind == 0) {
				cursorSprite.setPosition(unitX[owner] + 0, unitY[owner] - 45);
			}

			if (kind != -1) {
				cursorSprite.nextFrame();
				cursorSprite.paint(graphics);
			}
		}
	}

	private static void resetGame() {
		initialized = true;
		// Start stats come from the table row for the current level, which is 1-based.
		for (int unit = 0; unit < 4; unit++) {
			setUnitHealth(unit, MidletGame.startStats[Minigames.currentLevel - 1][unit]);
		}

		// Unit 0 starts at 15. Units 1 to 7 have their value zeroed first, so adjustUnitHp
		// measures the change from 0.
		adjustUnitHp(0, 15);
		for (int unit = 1; unit < 8; unit++) {
			hpDelta[unit] = 0;
			adjustUnitHp(unit, levelTable[Minigames.currentLevel - 1][unit - 1]);
			lastDoneTime[unit] = gameTime;
		}

		lastShift = 0;
		setGold(15);
		nextEncounter = toAbsoluteMinutes(1, 720);
		healthLow = false;
		MidletGame.tickCount = 0;
		alarmTime = -1;
		introShown = false;
		introShown2 = false;
		clockMinutes = 0;
		activeCount = 0;

		for (int unit = 0; unit < keyBuffer.length; unit++) {
			keyBuffer[unit] = 0;
		}

		Engine.redraw = true;
		cachedId = 0;
		resetSchedule();
		Engine.resetState();
		Engine.refresh();
		focusUnit = -1;
		MidletGame.pendingIndex = -1;
	}

	public static void setUnitHealth(int unit, int hp) {
		// Clamped to 0..99, for example, -5 becomes 0 and 120 becomes 99.
		statBonus[unit] = (short)Math.min(Math.max(hp, 0), 99);
	}

	public static int pickWeakerUnit(int pair) {
		byte slotA = MidletGame.statPairs[(pair << 1) + 0];
		byte slotB = MidletGame.statPairs[(pair << 1) + 1];
		byte weaker;
		if (statBonus[slotA] < statBonus[slotB]) {
			weaker = slotA;
		} else {
			weaker = slotB;
		}

		return weaker;
	}

	/**
	 * The cap is the weaker of the unit's two paired stats, but never less than its current value.
	 */
	private static int getUnitLimit(int unit) {
		return Math.max(statBonus[pickWeakerUnit(unit)], hpDelta[unit]);
	}

	/**
	 * Clamps the stored value to the range from -99 up to getUnitLimit. That limit is never below
	 * the value before the call, so clamping never pushes a rise below where the unit started.
	 */
	public static void adjustUnitHp(int unit, int delta) {
		byte before = hpDelta[unit];
		int diff = delta - before;
		hpDelta[unit] = (byte)Math.min(Math.max(delta, -99), getUnitLimit(unit));
		int change;
		// fatigue records only drops. Rises leave the last drop in place.
		if ((change = hpDelta[unit] - before) < 0) {
			fatigue[unit] = (byte)change;
		}

		// The focus moves to this unit only when a rise was cut short by the limit and the unit is
		// still under 99.
		if (MidletGame.canAct && Math.abs(change) < Math.abs(diff) && diff > 0 && hpDelta[unit] < 99) {
			focusUnit = unit;
		}
	}

	public static void setGold(int gold) {
		// Clamped to 0..9999 so the amount fits the short and the status panel.
		GameCanvas.gold = (short)Math.min(Math.max(gold, 0), 9999);
	}

	/**
	 * Blocking applies for code 26 only when this slot is the actor, and always for codes 51 and
	 * 52.
	 */
	private static boolean isBlockingAction(int slot) {
		if (actionCodes[actionId] == 26 && MidletGame.actor == slot || 
		actionCodes[actionId] == 51 || actionCodes[actionId] == 52) {
			return true;
		}
		return false;
	}

	/**
	 * Any nonzero byte counts here, while countOwned counts only bytes equal to 1, so the two can
	 * disagree.
	 */
	public static boolean allOwned() {
		for (int i1 = 0; i1 < 7; i1++) {
			if (flagBytes[i1] == 0) {
				return false;
			}
		}

		return true;
	}

	public static int countOwned() {
		int count = 0;
		for (int i2 = 0; i2 < 7; i2++) {
			if (flagBytes[i2] == 1) {
				count++;
			}
		}

		return count;
	}

	/**
	 * The dirty and auto-save flags are set even when disabled blocks the unlock itself.
	 */
	public static void unlockAchievement(int id, boolean value) {
		dirty2 = value;
		autoSave2 = true;
		if (!disabled) {
			achievements[id] = 1;
		}
	}

	/**
	 * Returns true only if record 1 opens and holds at least one byte. Any failure, including a
	 * missing store, counts as no save.
	 */
	public static boolean hasSavedGame() {
		try {
			RecordStore store;
			byte[] record = (store = RecordStore.openRecordStore("TheOC", false)).getRecord(1);
			DataInputStream stream;
			(stream = new DataInputStream(new ByteArrayInputStream(record))).readByte();
			store.closeRecordStore();
		} catch (Exception e1) {
			return false;
		}

		return true;
	}

	/**
	 * Reads the single saved record, in the same order saveGame writes it. Any exception ends the
	 * load silently. Fields not yet read then keep the defaults that resetGame set, or their
	 * earlier values.
	 */
	private static void loadGame() {
		try {
			RecordStore store;
			byte[] record = (store = RecordStore.openRecordStore("TheOC", false)).getRecord(1);
			store.closeRecordStore();
			DataInputStream stream;
			Minigames.currentLevel = (stream = new DataInputStream(new ByteArrayInputStream(record))).readByte();
			// The level must be loaded before resetGame, because resetGame indexes start stats and
			// the level table by currentLevel - 1.
			Minigames.loadLevel();
			// resetGame runs first so that every value read below overwrites its default. Moving
			// it after the reads would wipe the loaded state.
			resetGame();
			setTime(stream.readInt());
			Engine.engineMode = stream.readByte();
			readShorts(stream, statBonus);
			gold = stream.readShort();
			stream.read(hpDelta);
			stream.read(itemLevels);
			readInts(stream, lastDoneTime);

			for (int unit = 0; unit < 8; unit++) {
				for (int slot = 0; slot < 6; slot++) {
					MidletGame.counters[unit][slot] = stream.readByte();
				}
			}

			stream.read(fatigue);
			availableMask = stream.readInt();
			dayPhase = stream.readByte();
			chosenSlot = stream.readByte();
			currentSlot = stream.readByte();
			dayCount = stream.readByte();
			nextEventTime = stream.readInt();
			scoreB = stream.readInt();
			lastCompleted = stream.readInt();
			Minigames.currentStage = stream.readByte();
			Minigames.setStage(Minigames.currentStage);
			readBools(stream, Minigames.stageDone);
			Minigames.stageActive = stream.readBoolean();
			Minigames.allStagesFinished = stream.readBoolean();
			nextEncounter = stream.readInt();
			alertActive = stream.readBoolean();
			stream.read(flagBytes);
			healthLow = stream.readBoolean();
			alarmTime = stream.readInt();
			clockMinutes = stream.readInt();
			introShown = stream.readBoolean();
			introShown2 = stream.readBoolean();
			activeCount = stream.readInt();
			stream.read(keyBuffer);
			for (int i1 = 0; i1 < 4; i1++) {
				stream.read(Engine.slotFlags[i1]);
			}

			Engine.nextId = stream.readInt();
		} catch (Exception e1) {
		}
	}

	/**
	 * The field order written here must match the read order in loadGame exactly, since the record
	 * has no tags or lengths. Adding, removing or reordering a field breaks every existing save.
	 */
	public static void saveGame() {
		busy3 = false;

		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream(4096);
			DataOutputStream stream1;
			(stream1 = new DataOutputStream(stream)).writeByte(Minigames.currentLevel);
			// When a slot is chosen, the day count is 7, and that slot's bit is set in
			// availableMask, altCounter is stored in place of gameTime. loadGame reads either
			// value back through setTime.
			if (chosenSlot != -1 && dayCount == 7 && (availableMask & 1 << chosenSlot) != 0) {
				stream1.writeInt(altCounter);
			} else {
				stream1.writeInt(gameTime);
			}
			stream1.writeByte(Engine.engineMode);
			writeShorts(stream1, statBonus);
			stream1.writeShort(gold);
			stream1.write(hpDelta);
			stream1.write(itemLevels);
			writeInts(stream1, lastDoneTime);

			for (int unit = 0; unit < 8; unit++) {
				for (int slot = 0; slot < 6; slot++) {
					stream1.write(MidletGame.counters[unit][slot]);
				}
			}

			stream1.write(fatigue);
			stream1.writeInt(availableMask);
			stream1.writeByte(dayPhase);
			stream1.writeByte(chosenSlot);
			byte dayKind;
			// Under the same test with currentSlot, day kind 2 is stored instead of the raw
			// dayCount. A reload therefore comes back with dayCount 2 rather than 7.
			if (currentSlot >= 0 && dayCount == 7 && (availableMask & 1 << currentSlot) != 0) {
				dayKind = 2;
			} else {
				dayKind = dayCount;
			}

			stream1.writeByte(currentSlot);
			stream1.writeByte(dayKind);
			stream1.writeInt(nextEventTime);
			stream1.writeInt(scoreB);
			stream1.writeInt(lastCompleted);
			stream1.writeByte(Minigames.currentStage);
			writeBools(stream1, Minigames.stageDone);
			stream1.writeBoolean(Minigames.stageActive);
			stream1.writeBoolean(Minigames.allStagesFinished);
			stream1.writeInt(nextEncounter);
			stream1.writeBoolean(alertActive);
			stream1.write(flagBytes);
			stream1.writeBoolean(healthLow);
			stream1.writeInt(alarmTime);
			stream1.writeInt(clockMinutes);
			stream1.writeBoolean(introShown);
			stream1.writeBoolean(introShown2);
			stream1.writeInt(activeCount);
			stream1.write(keyBuffer);
			for (int i1 = 0; i1 < 4; i1++) {
				stream1.write(Engine.slotFlags[i1]);
			}

			stream1.writeInt(Engine.nextId);
			byte[] bytes = stream.toByteArray();
			RecordStore store;
			// On an empty store, addRecord creates the record that later calls reach as id 1.
			// After that, the same record is overwritten in place.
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
		Engine.sfxOn = true;
		Engine.musicOn = true;
		App.hintsOn = false;

		for (int i1 = 0; i1 < 5; i1++) {
			achievements[i1] = 0;
		}
	}

	/**
	 * Any read failure leaves the options as they were, so resetOptions should run first for
	 * defaults. The read order must match saveOptions.
	 */
	public static void loadOptions() {
		try {
			RecordStore store;
			byte[] record = (store = RecordStore.openRecordStore("TheOCOptions", false)).getRecord(1);
			store.closeRecordStore();
			DataInputStream stream;
			Engine.sfxOn = (stream = new DataInputStream(new ByteArrayInputStream(record))).readBoolean();
			Engine.musicOn = stream.readBoolean();
			bestScore2 = stream.readInt();
			stream.read(achievements);
			App.hintsOn = stream.readBoolean();
		} catch (Exception e1) {
		}
	}

	private static void saveOptions() {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream(32);
			DataOutputStream stream1;
			(stream1 = new DataOutputStream(stream)).writeBoolean(Engine.sfxOn);
			stream1.writeBoolean(Engine.musicOn);
			stream1.writeInt(bestScore2);
			stream1.write(achievements);
			stream1.writeBoolean(App.hintsOn);
			byte[] bytes = stream.toByteArray();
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

	private static void writeShorts(DataOutputStream stream, short[] values) throws Exception {
		for (int i1 = 0; i1 < values.length; i1++) {
			stream.writeShort(values[i1]);
		}
	}

	private static void readShorts(DataInputStream stream, short[] values) throws Exception {
		for (int i1 = 0; i1 < values.length; i1++) {
			values[i1] = stream.readShort();
		}
	}

	private static void writeInts(DataOutputStream stream, int[] values) throws Exception {
		for (int i1 = 0; i1 < values.length; i1++) {
			stream.writeInt(values[i1]);
		}
	}

	private static void readInts(DataInputStream stream, int[] values) throws Exception {
		for (int i1 = 0; i1 < values.length; i1++) {
			values[i1] = stream.readInt();
		}
	}

	private static void writeBools(DataOutputStream stream, boolean[] values) throws Exception {
		for (int i1 = 0; i1 < values.length; i1++) {
			stream.writeBoolean(values[i1]);
		}
	}

	private static void readBools(DataInputStream stream, boolean[] values) throws Exception {
		for (int i1 = 0; i1 < values.length; i1++) {
			values[i1] = stream.readBoolean();
		}
	}

	// Replaces each '%' in turn with the next argument
	public static String formatString(String format, String[] args) {
		int argIndex = 0;
		for (int i2 = 0; i2 < format.length(); i2++) {
			if (format.charAt(i2) == '%') {
				format = new StringBuffer().append(format.substring(0, i2)).append(args[argIndex]).append(format.substring(i2 + 1)).toString();
				i2 += args[argIndex++].length() - 1;
			}
		}

		return format;
	}

	/**
	 * mapId is wrapped into the sprite table range, so for a table of length 4, an id of 9 becomes
	 * 1.
	 */
	public static void initUnit(int unit, int mapId) {
		if (mapId >= Engine.spriteFrames.length) {
			mapId %= Engine.spriteFrames.length;
		}

		unitMapId[unit] = mapId;
		unitKind[unit] = 0;
		unitLastTarget[unit] = 0;
		if (Engine.dataReady) {
			unitKind[unit] = Engine.unitTypes[unitMapId[unit]][0];
			// spriteFrames holds a triple per kind: x, y, and delay in seconds. Each is read as an
			// unsigned byte, and the delay is scaled to milliseconds.
			unitX[unit] = Engine.spriteFrames[unitMapId[unit]][unitKind[unit] * 3 + 0] & 0xFF;
			unitY[unit] = Engine.spriteFrames[unitMapId[unit]][unitKind[unit] * 3 + 1] & 0xFF;
			unitDelay[unit] = (Engine.spriteFrames[unitMapId[unit]][unitKind[unit] * 3 + 2] & 0xFF) * 1000;
			setUnitFlag(unit, 1024, false);
		} else {
			unitX[unit] = clockX;
			unitY[unit] = clockY;
			unitDelay[unit] = 0;
			unitKind[unit] = -1;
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
	 * Returns true only when every bit of flag is set, not just any one of them.
	 */
	public static boolean hasUnitFlag(int unit, int flag) {
		if ((unitFlags[unit] & flag) == flag) {
			return true;
		}

		return false;
	}

	public static void refreshUnit(int unit) {
		dispatchState(unit, 0);
		if (actorSprites[unit] != null) {
			actorSprites[unit].setPosition(unitX[unit], unitY[unit]);
		}
	}

	/**
	 * Frame 0 is used when the other unit is to the right, and frame 2 otherwise, including at
	 * equal x.
	 */
	public static void setUnitFacing(int unit, int other) {
		int diff = unitX[unit] - unitX[other];
		actorSprites[unit].setFlag(1, false);
		if (diff < 0) {
			actorSprites[unit].setFrame(0);
		} else {
			actorSprites[unit].setFrame(2);
		}
	}
}
