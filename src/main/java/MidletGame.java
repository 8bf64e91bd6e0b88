/*
 * Loads packed resource files and data tables, and runs five screen handlers (loading, dialogue
 * setup, dialogue, talk menu and result panel) over static state shared with GameCanvas, Engine
 * and App. loadResource reads a file's offset table and either preloads every entry or keeps the
 * stream open for readEntry, and the loading screen calls it, loadData and the string loaders one
 * stage per update. Each handler takes an event code and its screen-stack index; event 0 updates
 * and event 1 paints, and all handlers but the loader first forward the event to index - 1.
 * Dialogue text is scanned by scanMarkup to queue the portraits and arriving units that
 * handleDialogueSetup then loads, split into pages by wrapText, and each page's bracketed commands
 * are run by expandMarkup when that page is reached. Talk actions end by passing stat, stamina and
 * money changes to setResults, and the result panel shows and applies those changes one row at a
 * time.
 */
import com.samsung.util.AudioClip;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * All fields and methods other than the constructor are static, so every screen handler and loader
 * here works on one shared set of tables and state.
 */
public final class MidletGame
{
	public MidletGame()
	{
		instance = this;
	}

	/**
	 * Reads a length-prefixed byte list: one unsigned byte gives the count (0 to 255), followed by
	 * that many bytes. idx is a one-element array used as an in/out cursor, so the caller's
	 * position moves past the list. For example, bytes 03 0A 0B 0C at the cursor yield {10, 11,
	 * 12} and advance the cursor by 4.
	 */
	private static byte[] readByteArray(final byte[] src, final int[] idx)
	{
		final byte[] arr = new byte[readU8(src, idx[0]++)];
		for (int i = 0; i < arr.length; i++)
		{
			arr[i] = (byte)readU8(src, idx[0]++);
		}
		return arr;
	}

	/**
	 * Same layout as readByteArray, except that each element is a big-endian four-byte integer, so
	 * a count of n advances the cursor by 1 + 4n.
	 */
	private static int[] readIntArray(final byte[] src, final int[] idx)
	{
		final int[] arr = new int[readU8(src, idx[0]++)];
		for (int i = 0; i < arr.length; i++, idx[0] += 4)
		{
			arr[i] = readI32(src, idx[0]);
		}
		return arr;
	}

	/**
	 * Reads count strings with consecutive ids from the string table, starting at pos[0], and
	 * advances pos past them.
	 */
	private static String[] readStringArray(final int table, final int[] pos, final int count)
	{
		final String[] arr = new String[count];
		for (int i = 0; i < arr.length; i++)
		{
			arr[i] = RhythmGame.getString(table, pos[0] + i);
		}
		// Advancing by count after the loop lets the consecutive calls in loadData walk through
		// table 5 without tracking ids themselves.
		pos[0] += count;
		return arr;
	}

	/**
	 * Opens the resource whose name is '/' followed by the letter 'a' + rsc (rsc 1 gives "/b", rsc
	 * 21 gives "/v"). It reads the entry table, then either preloads every entry into entryData or
	 * leaves the stream open so readEntry can read forward. Any resource already open is closed
	 * first, and any exception leaves whatever state was reached.
	 */
	public static void loadResource(final int rsc, final boolean preload)
	{
		final String path = '/' + String.valueOf((char)('a' + rsc));
		// closeResource resets currentResource to -1, so the new id has to be stored after this
		// call.
		closeResource();
		MidletGame.currentResource = rsc;
		MidletGame.loadedResource = rsc;
		try
		{
			// The leading '/' makes getResourceAsStream resolve the name from the root of the
			// application's resources.
			resourceStream = path.getClass().getResourceAsStream(path);
			// Unlike readU16 and readI32, which are big-endian, the file header is little-endian.
			// Two bytes give the entry count and four bytes give each offset, so bytes 05 00 mean
			// five offsets.
			entryCount = resourceStream.read() & 255;
			entryCount += (resourceStream.read() & 255) << 8;
			offsets = new int[entryCount];
			// Entry i spans offsets[i] up to offsets[i + 1], so n offsets describe n - 1 entries.
			// That is why both the preload loop and readEntry stop at entryCount - 1.
			for (int i = 0; i < entryCount; i++)
			{
				offsets[i] = resourceStream.read() & 255;
				offsets[i] += (resourceStream.read() & 255) << 8;
				offsets[i] += (resourceStream.read() & 255) << 16;
				offsets[i] += (resourceStream.read() & 255) << 24;
			}
			if (preload)
			{
				entryData = new byte[entryCount][];
				// Entries are read in table order straight after the header, so the file must
				// store them back to back. Entries of length 0 are left null.
				for (int i = 0; i < entryCount - 1; i++)
				{
					final int len;
					if ((len = offsets[i + 1] - offsets[i]) > 0)
					{
						entryData[i] = new byte[len];
						resourceStream.read(entryData[i]);
					}
				}
				// Once every entry is in memory the stream is released, and readEntry serves
				// entries from entryData.
				resourceStream.close();
				resourceStream = null;
			}
			else
			{
				// In streaming mode nextEntry names the entry the stream is positioned at. Right
				// after the header, that is entry 0.
				nextEntry = 0;
			}
		}
		catch (Exception ex)
		{
		}
		// Garbage collection is requested after every load, so the tables just dropped can be
		// reclaimed before the next loading step allocates.
		System.gc();
	}

	/**
	 * Closes any open stream and drops the offset table and the preloaded entries. entryCount
	 * becomes 0, so readEntry returns null for every index until the next loadResource.
	 * loadedResource is left unchanged.
	 */
	public static void closeResource()
	{
		if (resourceStream != null)
		{
			try
			{
				resourceStream.close();
				resourceStream = null;
			}
			catch (Exception ex)
			{
			}
		}
		MidletGame.currentResource = -1;
		offsets = null;
		entryData = null;
		entryCount = 0;
		System.gc();
	}

	/**
	 * Returns the bytes of entry idx of the current resource. It returns null when idx is outside
	 * 0 to entryCount - 2, when the entry is empty, or when a streamed read throws. With preloaded
	 * data, the array stored in entryData itself is returned rather than a new one.
	 */
	public static byte[] readEntry(final int idx)
	{
		byte[] dat = null;
		if (idx >= 0 && idx < entryCount - 1)
		{
			final int len;
			if ((len = offsets[idx + 1] - offsets[idx]) == 0)
			{
				return null;
			}
			if (entryData != null)
			{
				dat = entryData[idx];
			}
			else
			{
				try
				{
					// a streamed resource can only be read forward, so reopen it to go back
					if (idx < nextEntry)
					{
						// The id is passed by value before closeResource clears currentResource,
						// so the same file is reopened and the stream starts again at entry 0.
						loadResource(MidletGame.currentResource, false);
					}
					final int skip;
					// Skips the gap from the stream's position (the start of entry nextEntry) to
					// the requested entry. For example, with offsets {0, 10, 30, 45}, nextEntry 1
					// and idx 2, it skips 20 bytes and then reads 15.
					if ((skip = offsets[idx] - offsets[nextEntry]) > 0)
					{
						resourceStream.skip(skip);
					}
					resourceStream.read(dat = new byte[len]);
					// After the read, the stream stands at the start of the following entry.
					nextEntry = idx + 1;
				}
				catch (Exception ex2)
				{
				}
			}
		}
		return dat;
	}

	/**
	 * Unsigned byte value, 0 to 255.
	 */
	public static int readU8(final byte[] src, final int idx)
	{
		return src[idx] & 255;
	}

	/**
	 * Big-endian unsigned 16-bit value; bytes 01 02 give 258.
	 */
	public static int readU16(final byte[] src, final int idx)
	{
		return (src[idx] & 255) << 8 | (src[idx + 1] & 255);
	}

	/**
	 * Big-endian 32-bit value whose top byte carries the sign, so bytes FF FF FF FE give -2.
	 */
	public static int readI32(final byte[] src, final int idx)
	{
		return (src[idx] & 255) << 24 | (src[idx + 1] & 255) << 16 | (src[idx + 2] & 255) << 8 | (src[idx + 3] & 255);
	}

	/**
	 * Parses entry 4 of the loaded resource into the static tables, in one fixed order that must
	 * match the file byte for byte; handleLoader opens resource 22 at stage 5 and calls this at
	 * stage 7. It reads entryData directly, so the resource must have been preloaded.
	 * Length-prefixed lists use the shared cursor idx, and fixed-size tables use the local
	 * positions p and then q. Names are then copied from string tables 2 and 5, and entries 13 to
	 * 16 are copied into levelScripts.
	 */
	private static void loadData()
	{
		final byte[] buf = readEntry(4);
		final int[] idx = new int[1];
		MidletGame.data1 = readByteArray(buf, idx);
		// Three length-prefixed int lists follow data1; they are read only to move the cursor past
		// them.
		for (byte i = 0; i < 3; i++)
		{
			readIntArray(buf, idx);
		}
		MidletGame.costs = readByteArray(buf, idx);
		MidletGame.talkGains = readByteArray(buf, idx);
		MidletGame.statPairs = readByteArray(buf, idx);
		GameCanvas.actionActorAnims = readByteArray(buf, idx);
		GameCanvas.actionObjectAnims = readByteArray(buf, idx);
		GameCanvas.actionObjectEndAnims = readByteArray(buf, idx);
		// From here on the tables have fixed sizes and no count bytes, so p is advanced by hand: 1
		// per byte, 2 per short and 4 per int.
		int p = idx[0];
		MidletGame.startStats = new byte[4][];
		// Four rows of four signed bytes, copied raw without readU8.
		for (int i = 0; i < 4; i++)
		{
			MidletGame.startStats[i] = new byte[4];
			for (int j = 0; j < 4; j++, p++)
			{
				MidletGame.startStats[i][j] = buf[p];
			}
		}
		MidletGame.slots = new byte[4];
		for (int i = 0; i < 4; i++, p++)
		{
			MidletGame.slots[i] = buf[p];
		}
		MidletGame.homeLocations = new byte[4];
		for (int i = 0; i < 4; i++, p++)
		{
			MidletGame.homeLocations[i] = buf[p];
		}
		MidletGame.talkAnimsA = new byte[6];
		for (int i = 0; i < 6; i++, p++)
		{
			MidletGame.talkAnimsA[i] = buf[p];
		}
		MidletGame.talkAnimsB = new byte[6];
		for (int i = 0; i < 6; i++, p++)
		{
			MidletGame.talkAnimsB[i] = buf[p];
		}
		MidletGame.values1 = new int[8];
		// Eight big-endian ints, taking 32 bytes.
		for (int i = 0; i < 8; i++, p += 4)
		{
			MidletGame.values1[i] = readI32(buf, p);
		}
		MidletGame.bytes2 = new byte[8];
		for (int i = 0; i < 8; i++, p++)
		{
			MidletGame.bytes2[i] = (byte)readU8(buf, p);
		}
		MidletGame.locationSounds = new byte[7];
		for (int i = 0; i < 7; i++, p++)
		{
			MidletGame.locationSounds[i] = (byte)readU8(buf, p);
		}
		MidletGame.itemPrices = new int[32];
		for (int i = 0; i < 32; i++, p += 4)
		{
			MidletGame.itemPrices[i] = readI32(buf, p);
		}
		MidletGame.itemSlots = new byte[32];
		for (int i = 0; i < 32; i++, p++)
		{
			MidletGame.itemSlots[i] = (byte)readU8(buf, p);
		}
		MidletGame.shorts1 = new short[32];
		for (int i = 0; i < 32; i++, p += 2)
		{
			MidletGame.shorts1[i] = (short)readU16(buf, p);
		}
		MidletGame.bytes4 = new byte[32];
		for (int i = 0; i < 32; i++, p++)
		{
			MidletGame.bytes4[i] = (byte)readU8(buf, p);
		}
		// i is the outer loop and k the inner one, so the twelve shorts fill [0][0][0], [0][0][1],
		// [0][1][0] and so on.
		MidletGame.cells3 = new short[2][3][2];
		for (int i = 0; i < 2; i++)
		{
			for (int j = 0; j < 3; j++)
			{
				for (int k = 0; k < 2; k++, p += 2)
				{
					MidletGame.cells3[i][j][k] = (short)readU16(buf, p);
				}
			}
		}
		MidletGame.shorts3 = new short[2][2];
		for (int i = 0; i < 2; i++)
		{
			for (int j = 0; j < 2; j++, p += 2)
			{
				MidletGame.shorts3[i][j] = (short)readU16(buf, p);
			}
		}
		MidletGame.bytes6 = new byte[32];
		for (int i = 0; i < 32; i++, p++)
		{
			MidletGame.bytes6[i] = (byte)readU8(buf, p);
		}
		MidletGame.tables = new byte[4][3];
		for (int i = 0; i < 4; i++)
		{
			for (int j = 0; j < 3; j++, p++)
			{
				MidletGame.tables[i][j] = (byte)readU8(buf, p);
			}
		}
		MidletGame.shorts2 = new short[32];
		for (int i = 0; i < 32; i++, p += 2)
		{
			MidletGame.shorts2[i] = (short)readU16(buf, p);
		}
		// The cursor array is synchronised with p because bytes5 is length-prefixed and must go
		// through readByteArray. q then continues after it.
		idx[0] = p;
		MidletGame.bytes5 = readByteArray(buf, idx);
		int q = idx[0];
		MidletGame.bytes7 = new byte[7];
		for (int i = 0; i < 7; i++, q++)
		{
			MidletGame.bytes7[i] = (byte)readU8(buf, q);
		}
		MidletGame.bytes8 = new byte[4];
		for (int i = 0; i < 4; i++, q++)
		{
			MidletGame.bytes8[i] = (byte)readU8(buf, q);
		}
		MidletGame.bedObjectTypes = new int[4];
		for (int i = 0; i < 4; i++, q += 4)
		{
			MidletGame.bedObjectTypes[i] = readI32(buf, q);
		}
		MidletGame.ints2 = new int[4];
		for (int i = 0; i < 4; i++, q += 4)
		{
			MidletGame.ints2[i] = readI32(buf, q);
		}
		MidletGame.greetingNotices = new int[6];
		for (int i = 0; i < 6; i++, q += 4)
		{
			MidletGame.greetingNotices[i] = readI32(buf, q);
		}
		// Four rows of seven bytes.
		GameCanvas.startStamina = new byte[4][7];
		for (int i = 0; i < 4; i++)
		{
			for (int j = 0; j < 7; j++, q++)
			{
				GameCanvas.startStamina[i][j] = (byte)readU8(buf, q);
			}
		}
		GameCanvas.portraitSpriteIds = new byte[9];
		// Only ids 1 to 7 are filled. Slots 0 and 8 stay 0, which matches loadPortrait accepting
		// units 1 to 7.
		for (int i = 1; i < 8; i++, q++)
		{
			GameCanvas.portraitSpriteIds[i] = (byte)readU8(buf, q);
		}
		// Day names are ids 0 to 6 of string table 2, which handleLoader stage 3 loads before this
		// runs.
		MidletGame.dayNames = new String[7];
		for (int i = 0; i < 7; i++)
		{
			MidletGame.dayNames[i] = RhythmGame.getString(2, i);
		}
		// The cursor is reused as the running string id within table 5, starting at id 0.
		idx[0] = 0;
		// The counts must follow the table's layout in order. The five strings after statNames are
		// skipped, and 116 ids are consumed in all.
		MidletGame.actionNames = readStringArray(5, idx, 23);
		MidletGame.talkActionNames = readStringArray(5, idx, 6);
		MidletGame.locationNames = readStringArray(5, idx, 7);
		MidletGame.mainMenuLabels = readStringArray(5, idx, 9);
		MidletGame.pauseMenuLabels = readStringArray(5, idx, 20);
		MidletGame.statNames = readStringArray(5, idx, 4);
		readStringArray(5, idx, 5);
		MidletGame.difficultyNames = readStringArray(5, idx, 3);
		MidletGame.itemNames = readStringArray(5, idx, 32);
		MidletGame.names9 = readStringArray(5, idx, 7);
		// Entry 4 is dropped once parsed, so readEntry(4) returns null until the resource is
		// loaded again.
		MidletGame.entryData[4] = null;
		// Both tables are released only after every read from tables 2 and 5 above.
		RhythmGame.unloadStrings(2);
		RhythmGame.unloadStrings(5);
		// Entries 14, 13, 16 and 15 become levelScripts 0 to 3 in that order. Each gets its own
		// array, and its slot in entryData is then cleared.
		MidletGame.levelScripts = new byte[4][];
		MidletGame.levelScripts[0] = new byte[MidletGame.entryData[14].length];
		MidletGame.levelScripts[1] = new byte[MidletGame.entryData[13].length];
		MidletGame.levelScripts[2] = new byte[MidletGame.entryData[16].length];
		MidletGame.levelScripts[3] = new byte[MidletGame.entryData[15].length];
		System.arraycopy(MidletGame.entryData[14], 0, MidletGame.levelScripts[0], 0, MidletGame.entryData[14].length);
		System.arraycopy(MidletGame.entryData[13], 0, MidletGame.levelScripts[1], 0, MidletGame.entryData[13].length);
		System.arraycopy(MidletGame.entryData[16], 0, MidletGame.levelScripts[2], 0, MidletGame.entryData[16].length);
		System.arraycopy(MidletGame.entryData[15], 0, MidletGame.levelScripts[3], 0, MidletGame.entryData[15].length);
		MidletGame.entryData[14] = null;
		MidletGame.entryData[13] = null;
		MidletGame.entryData[16] = null;
		MidletGame.entryData[15] = null;
	}

	// Loading screen: each update runs one loading step, indexed by stage
	public static void handleLoader(final int event, final int index)
	{
		// Event 0 does the work of the current stage and then advances it. Event 1 paints, event 2
		// restarts at stage 0, event 3 does nothing, and event 4 forwards to dispatchScreenEvent
		// once GameCanvas.screenReady is set.
		if (event == 0)
		{
			if (MidletGame.stage >= 22 && MidletGame.stage <= 41)
			{
				// Stages 22 to 41 load sounds 0 to 19, one per stage. This fills the 20 AudioClip
				// slots created at stage 21, while resource 19 is open. Stage 41 loads sound 19
				// and then closes the resource in the switch below.
				Engine.loadSound(MidletGame.stage - 22);
			}
			switch (MidletGame.stage)
			{
			case 1:
				loadResource(1, true);
				// The scene sprite sits at 64, 80, the centre of the 128 by 160 screen the loader
				// paints.
				MidletGame.scene = new Sprite(0);
				MidletGame.scene.x = 64;
				MidletGame.scene.y = 80;
				MidletGame.scene.setAnimation(0);
				MidletGame.scene.update();
				// The off-screen image is created only once, so a restarted loader reuses it.
				if (GameCanvas.backgroundImage == null)
				{
					GameCanvas.backgroundImage = Image.createImage(128, 160);
					GameCanvas.backBuffer = GameCanvas.backgroundImage.getGraphics();
				}
				break;
			case 2:
				loadResource(1, true);
				App.initialize();
				// String table 0 is built from entries 5 and 6 of resource 1. The paint branch and
				// later stages read ids from it.
				RhythmGame.loadStrings(0, readEntry(5), readEntry(6));
				break;
			case 3:
				try
				{
					// Resource 21 holds seven string tables: entries 0 to 6 pair with entries 7 to
					// 13 to give tables 1, 3, 4, 6, 2, 5 and 7.
					loadResource(21, true);
					RhythmGame.loadStrings(1, readEntry(0), readEntry(7));
					RhythmGame.loadStrings(3, readEntry(1), readEntry(8));
					RhythmGame.loadStrings(4, readEntry(2), readEntry(9));
					RhythmGame.loadStrings(6, readEntry(3), readEntry(10));
					RhythmGame.loadStrings(2, readEntry(4), readEntry(11));
					RhythmGame.loadStrings(5, readEntry(5), readEntry(12));
					RhythmGame.loadStrings(7, readEntry(6), readEntry(13));
					closeResource();
				}
				catch (Exception ex7)
				{
					// A failure is only printed, and the loader still moves on to the next stage.
					ex7.printStackTrace();
				}
				break;
			case 4:
				GameCanvas.resetOptions();
				GameCanvas.loadOptions();
				break;
			case 5:
				// No stage from 6 to 11 opens or closes a resource here. So loadData at stage 7
				// parses resource 22, as long as the calls made in those stages leave it loaded.
				loadResource(22, true);
				break;
			case 6:
				GameCanvas.loadActionTable();
				break;
			case 7:
				loadData();
				break;
			case 8:
				GameCanvas.loadEvents();
				break;
			case 9:
				Engine.slotFlags = new byte[4][3];
				Engine.setup();
				break;
			case 10:
				GameCanvas.pickNextHint();
				break;
			case 11:
				// Unit names are ids 0 to 7 of string table 1, and the table is released right
				// after they are copied.
				for (int i = 0; i < 8; i++)
				{
					unitNames[i] = RhythmGame.getString(1, i);
				}
				RhythmGame.unloadStrings(1);
				GameCanvas.initUnits();
				break;
			case 12:
				// Sprites 14 to 16 are built over stages 12 to 14 while resource 21 is loaded, and
				// it is closed at the end of stage 14.
				loadResource(21, true);
				App.scrollArrow = new Sprite(14);
				break;
			case 13:
				GameCanvas.header = new Sprite(15);
				break;
			case 14:
				GameCanvas.overlaySprite = new Sprite(16, true);
				closeResource();
				break;
			case 15:
				// Resource 10 stays loaded for the sprites of stages 15 to 20 and is closed at
				// stage 20.
				loadResource(10, true);
				App.statIcons = new Sprite(1, true);
				break;
			case 16:
				App.unitIcons = new Sprite(6);
				break;
			case 17:
				App.cursorSprite = new Sprite(5);
				break;
			case 18:
				Engine.yesNoOptions = new String[]
								{
										RhythmGame.getString(0, 0), RhythmGame.getString(0, 1)
								};
				GameCanvas.softkeySprite = new Sprite(10, true);
				break;
			case 19:
				SpriteSheet.preload(3);
				break;
			case 20:
				App.messageIcons = new Sprite(4);
				closeResource();
				break;
			case 21:
				Engine.sounds = new AudioClip[20];
				loadResource(19, true);
				break;
			case 41:
				closeResource();
				break;
			case 42:
				// Stage 42 is the last. It waits for GameCanvas.startupStage to equal 3, then
				// frees the scene sprite and replaces the top screen with screen 42.
				if (GameCanvas.startupStage == 3)
				{
					if (MidletGame.scene != null)
					{
						MidletGame.scene.release();
						MidletGame.scene = null;
					}
					GameCanvas.replaceTop(42);
				}
				break;
			}
			// Stage 42 repeats until GameCanvas.frame reaches 3, then leaves for screen 42.
			if (MidletGame.stage != 42)
			{
				MidletGame.stage++;
			}
			System.gc();
		}
		else if (event == 1)
		{
			// Clears the whole screen to opaque black.
			GameCanvas.graphics.setColor(-16777216);
			GameCanvas.graphics.fillRect(0, 0, 128, 160);
			// String table 3 is loaded once stage has passed 3, so a startupStage of 1 or 2 shows
			// message 12 or 13 from it. Any other nonzero startupStage leaves only the black
			// screen. Before that point the loading scene and the progress text are drawn instead.
			if (MidletGame.stage > 3 && GameCanvas.startupStage != 0)
			{
				if (GameCanvas.startupStage == 1)
				{
					App.mainFont.drawWrapped(GameCanvas.graphics, RhythmGame.getString(3, 12), 64, 80, 108, 140, 12, 3);
				}
				else if (GameCanvas.startupStage == 2)
				{
					App.mainFont.drawWrapped(GameCanvas.graphics, RhythmGame.getString(3, 13), 64, 80, 108, 140, 12, 3);
				}
			}
			else
			{
				if (MidletGame.scene != null)
				{
					MidletGame.scene.paint(GameCanvas.graphics);
				}
				if (App.mainFont != null)
				{
					GameCanvas.drawLoadingText(App.mainFont, MidletGame.stage, 64, 150, 0, 1);
				}
			}
		}
		else if (event == 2)
		{
			// Stage 0 has no case, so restarting does nothing on the first update except advance
			// to stage 1.
			MidletGame.stage = 0;
		}
		else if (event != 3)
		{
			if (event == 4)
			{
				if (GameCanvas.screenReady)
				{
					GameCanvas.dispatchScreenEvent(index, 1);
				}
			}
		}
	}

	/**
	 * Returns cos(deg) scaled by 4096, using the quarter-wave table. Any integer angle is folded
	 * into 0 to 359 and mirrored into 0 to 90. For example, 120 gives -cosineTable[60] = -2048,
	 * and -30 becomes 330, which gives cosineTable[30] = 3547.
	 */
	public static int getCos(int deg)
	{
		if ((deg %= 360) < 0)
		{
			deg += 360;
		}
		if (deg <= 90)
		{
			return MidletGame.cosineTable[deg];
		}
		if (deg <= 180)
		{
			return -MidletGame.cosineTable[180 - deg];
		}
		if (deg <= 270)
		{
			return -MidletGame.cosineTable[deg - 180];
		}
		return MidletGame.cosineTable[360 - deg];
	}

	/**
	 * Prepares a dialogue one phase per update while it is on top of the stack. Phase 0 gives
	 * state 2 to units flagged for a [K script, phase 1 takes queued speakers one at a time, phase
	 * 2 hands pending units to addArrival, and phase 3 resets the text layout, marks the dialogue
	 * ready and pops itself. Event 2 restarts at phase 0.
	 */
	public static void handleDialogueSetup(final int event, final int index)
	{
		if (event == 0)
		{
			GameCanvas.dispatchScreenEvent(index - 1, 0);
			// When screen 11 or 12 is pushed above, this handler only forwards updates down until
			// that screen is popped, and the phase then resumes.
			if (index == GameCanvas.stackTop)
			{
				switch (MidletGame.phase)
				{
				case 0:
					if (MidletGame.hasKeys)
					{
						for (int i = 0; i < 8; i++)
						{
							// Unit 0 is skipped, as is any unit already queued as a speaker or
							// pending as an arrival.
							if (GameCanvas.hasUnitFlag(i, 2) && i != 0 && !isQueued(i))
							{
								GameCanvas.setUnitState(i, 2);
							}
						}
					}
					MidletGame.phase++;
					break;
				case 1:
					if (MidletGame.queueCount > 0)
					{
						// Speakers are taken from the end of the queue, so they load in reverse
						// order of first mention. Each one pushes screen 11 with
						// GameCanvas.speaker set, and the phase stays at 1 until the queue is
						// empty.
						GameCanvas.speaker = MidletGame.queue[MidletGame.queueCount - 1];
						MidletGame.queueCount--;
						GameCanvas.pushScreen(11);
						break;
					}
					MidletGame.phase++;
					break;
				case 2:
					if (MidletGame.pendingCount > 0)
					{
						for (int i = 0; i < MidletGame.pendingCount; i++)
						{
							GameCanvas.addArrival(MidletGame.pending[i]);
						}
						GameCanvas.arrivalsHidden = true;
						GameCanvas.pushScreen(12);
					}
					MidletGame.phase++;
					break;
				case 3:
					resetTextState();
					MidletGame.ready = true;
					MidletGame.firstPagePending = true;
					GameCanvas.popScreen();
					break;
				}
			}
		}
		else if (event == 1)
		{
			GameCanvas.dispatchScreenEvent(index - 1, 1);
			if (index == GameCanvas.stackTop)
			{
				GameCanvas.drawLoadingStrip();
			}
		}
		else if (event == 2)
		{
			MidletGame.phase = 0;
		}
		else if (event == 3)
		{
			GameCanvas.pauseGame();
		}
		else if (event == 4)
		{
			GameCanvas.resetInput();
		}
	}

	private static boolean isQueued(final int unit)
	{
		for (int i = 0; i < MidletGame.queueCount; i++)
		{
			if (MidletGame.queue[i] == unit)
			{
				return true;
			}
		}
		for (int i = 0; i < MidletGame.pendingCount; i++)
		{
			if (MidletGame.pending[i] == unit)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the text of script scriptId page by page. Event 2 builds the pages. Event 0 turns
	 * pages, steps walking actors and handles the two-option question. Event 1 draws the current
	 * page in a box at y 110, and event 3 releases the text and restores the units. Pages are
	 * stored unexpanded and expandMarkup runs on each one when it is reached, so its commands take
	 * effect at that moment.
	 */
	public static void handleDialogue(final int event, final int index)
	{
		if (event == 0)
		{
			GameCanvas.dispatchScreenEvent(index - 1, 0);
			if (index == GameCanvas.stackTop)
			{
				// active is cleared by the [e command, and the screen then removes itself on the
				// next update.
				if (!MidletGame.active)
				{
					GameCanvas.popScreen();
					return;
				}
				if (MidletGame.skipping)
				{
					// Every remaining page is expanded in order, so their moves, fades and flags
					// still run, while [P commands are ignored during skipping. If a command
					// pushes or pops a screen, the loop stops and is repeated on a later update.
					// Pages already expanded have no brackets left, so expanding them again
					// changes nothing.
					for (int i = MidletGame.pageIndex + 1; i < MidletGame.pages.length; i++)
					{
						MidletGame.pages[i] = expandMarkup(MidletGame.pages[i]);
						if (index != GameCanvas.stackTop)
						{
							return;
						}
					}
					// then the script ends from its last page, as that page's key would end it
					MidletGame.pageIndex = MidletGame.pages.length - 1;
					MidletGame.skipping = false;
					MidletGame.pendingSkip = true;
					return;
				}
				// Screen 52 is pushed until ready is set, which handleDialogueSetup does in its
				// phase 3.
				if (!MidletGame.ready)
				{
					GameCanvas.pushScreen(52);
					return;
				}
				if (MidletGame.firstPagePending)
				{
					// The first page is expanded here, after setup, so that its [P commands find
					// the portraits the setup loaded.
					MidletGame.pages[0] = expandMarkup(MidletGame.pages[0]);
					MidletGame.firstPagePending = false;
				}
				// move every actor one step towards its destination
				for (int i = 0; i < 8; i++)
				{
					if (GameCanvas.actorSprites[i] != null && (GameCanvas.unitX[i] != GameCanvas.targetXs[i] || GameCanvas.unitY[i] != GameCanvas.targetYs[i]))
					{
						// Each step moves up to unitSpeedScale pixels on each axis, and a gap
						// smaller than the step snaps to the target. With speed 2, a unit at x 10
						// heading for 13 moves to 12 and then snaps to 13. Diagonal moves use the
						// full step on both axes.
						if (Math.abs(GameCanvas.unitX[i] - GameCanvas.targetXs[i]) < GameCanvas.unitSpeedScale[i])
						{
							GameCanvas.unitX[i] = GameCanvas.targetXs[i];
						}
						if (Math.abs(GameCanvas.unitY[i] - GameCanvas.targetYs[i]) < GameCanvas.unitSpeedScale[i])
						{
							GameCanvas.unitY[i] = GameCanvas.targetYs[i];
						}
						int dx;
						if (GameCanvas.unitX[i] > GameCanvas.targetXs[i])
						{
							dx = -GameCanvas.unitSpeedScale[i];
						}
						else if (GameCanvas.unitX[i] < GameCanvas.targetXs[i])
						{
							dx = GameCanvas.unitSpeedScale[i];
						}
						else
						{
							dx = 0;
						}
						int dy;
						if (GameCanvas.unitY[i] > GameCanvas.targetYs[i])
						{
							dy = -GameCanvas.unitSpeedScale[i];
						}
						else if (GameCanvas.unitY[i] < GameCanvas.targetYs[i])
						{
							dy = GameCanvas.unitSpeedScale[i];
						}
						else
						{
							dy = 0;
						}
						GameCanvas.unitX[i] += dx;
						GameCanvas.unitY[i] += dy;
						GameCanvas.actorSprites[i].setPosition(GameCanvas.unitX[i], GameCanvas.unitY[i]);
						if (GameCanvas.unitX[i] == GameCanvas.targetXs[i] && GameCanvas.unitY[i] == GameCanvas.targetYs[i])
						{
							// On arrival, the animation set by a walking [M command plays once,
							// and the slot is reset to -1.
							if (GameCanvas.arrivalAnim[i] >= 0)
							{
								GameCanvas.actorSprites[i].setAnimation(GameCanvas.arrivalAnim[i]);
							}
							GameCanvas.arrivalAnim[i] = -1;
						}
						else
						{
							// Walking animation by direction: right uses 4, 8 when also moving
							// down, and 9 when also moving up. Left uses 6, 11 down and 10 up.
							// Straight down uses 7 and straight up uses 5. Flag 1 is cleared only
							// when the animation actually changes.
							int seq = -1;
							if (dx > 0)
							{
								if (dy < 0)
								{
									seq = 9;
								}
								else if (dy > 0)
								{
									seq = 8;
								}
								else
								{
									seq = 4;
								}
							}
							else if (dx < 0)
							{
								if (dy < 0)
								{
									seq = 10;
								}
								else if (dy > 0)
								{
									seq = 11;
								}
								else
								{
									seq = 6;
								}
							}
							else if (dy > 0)
							{
								seq = 7;
							}
							else if (dy < 0)
							{
								seq = 5;
							}
							if (GameCanvas.actorSprites[i].animation != seq)
							{
								GameCanvas.actorSprites[i].setAnimation(seq);
								GameCanvas.actorSprites[i].setFlag(1, false);
							}
						}
					}
				}
				if (MidletGame.waiting)
				{
					int opt;
					// moveCursor returning -1 or option 1 ends the script with choice false.
					// Option 0 accepts, and any other value keeps waiting. Accepting also sets
					// pendingSkip, so the page turns in the check below during the same update.
					if ((opt = GameCanvas.moveCursor(GameCanvas.menuOptions.length, index, 262148, 2097408, -1)) == -1 || opt == 1)
					{
						MidletGame.choice = false;
						GameCanvas.scriptEnded = true;
						GameCanvas.popScreen();
						return;
					}
					if (opt != 0)
					{
						return;
					}
					MidletGame.choice = true;
					MidletGame.waiting = false;
					MidletGame.pendingSkip = true;
					// When this is the current slot's event script, accepting saves the old game
					// time and then moves the clock forward by eventTable[currentSlot][4].
					if (MidletGame.scriptId == GameCanvas.eventTable[GameCanvas.currentSlot][2])
					{
						GameCanvas.eventStage = 7;
						final int skip = GameCanvas.eventTable[GameCanvas.currentSlot][4];
						GameCanvas.timeBeforeSkip = GameCanvas.gameTime;
						GameCanvas.setGameTime(GameCanvas.gameTime + skip);
					}
				}
				// tick drops by 83 per update and is reset to 83, so the page check runs on every
				// update. timeout, set by [D, counts updates: [D5] turns the page on the fifth
				// update after it runs, and -1 means no timeout. Any key in the mask 0x408020 also
				// turns the page and plays sound 16.
				MidletGame.tick -= 83;
				if (MidletGame.tick <= 0)
				{
					if (MidletGame.timeout > 0)
					{
						MidletGame.timeout--;
					}
					if (MidletGame.timeout == 0 || MidletGame.pendingSkip || (GameCanvas.keysPressed & 0x408020) != 0)
					{
						if ((GameCanvas.keysPressed & 0x408020) != 0)
						{
							Engine.playSound(16, false);
						}
						MidletGame.timeout = -1;
						MidletGame.pendingSkip = false;
						if (MidletGame.pageIndex == MidletGame.pages.length - 1)
						{
							GameCanvas.scriptEnded = true;
							GameCanvas.popScreen();
							GameCanvas.textActive = false;
						}
						else
						{
							// history receives the value saved at the previous page turn, so it
							// trails by one page: history[0] is 0 and history[1] holds page 0's
							// lineWidth. It has ten slots, and once histIndex reaches 10 it is
							// held at 9, so later turns overwrite the last slot.
							MidletGame.history[MidletGame.histIndex++] = (short)MidletGame.tickSave;
							if (MidletGame.histIndex == 10)
							{
								MidletGame.histIndex--;
							}
							MidletGame.tickSave = MidletGame.lineWidth;
							MidletGame.pageIndex++;
							// Expanding here runs the new page's commands in the same update in
							// which it becomes current.
							MidletGame.pages[MidletGame.pageIndex] = expandMarkup(MidletGame.pages[MidletGame.pageIndex]);
							MidletGame.tick = 83;
							MidletGame.redraw = true;
							GameCanvas.scrollY = 0;
							GameCanvas.viewHeight = 160;
						}
						App.redrawNeeded = true;
					}
				}
				// Key 0x4000 starts skipping, which the next update carries out.
				if ((GameCanvas.keysPressed & 0x4000) != 0)
				{
					MidletGame.skipping = true;
				}
				Engine.update();
			}
		}
		else if (event == 1)
		{
			GameCanvas.dispatchScreenEvent(index - 1, 1);
			if (index == GameCanvas.stackTop)
			{
				if (!MidletGame.ready)
				{
					return;
				}
				// redraw is set just before the test, so the text box and softkeys are repainted
				// on every paint call.
				MidletGame.redraw = true;
				if (Engine.fadeActive || MidletGame.redraw)
				{
					final String str = MidletGame.pages[MidletGame.pageIndex];
					GameCanvas.graphics.setClip(0, 0, 128, 160);
					// A page made only of commands, or a question with no text, is empty and draws
					// no box.
					if (str.length() > 0)
					{
						MidletGame.redraw = false;
						GameCanvas.graphics.setColor(16777215);
						// The box is 40 pixels high. applyLayout sets x to 21 (or 0 when
						// speakerRight) with width 107, and resetTextState sets x 0 and width 128.
						GameCanvas.graphics.fillRect(MidletGame.textX, 110, MidletGame.textWidth, 40);
						GameCanvas.graphics.setColor(0);
						GameCanvas.graphics.drawRect(MidletGame.textX, 110, MidletGame.textWidth - 1, 40);
						// The value returned by drawWrapped is kept in lineWidth, which the next
						// page turn copies into tickSave.
						MidletGame.lineWidth = App.smallFont.drawWrapped(GameCanvas.graphics, str, MidletGame.textLeft, 114, MidletGame.textMax, 0, 8, 0);
						if (MidletGame.speakerPortrait != null)
						{
							MidletGame.speakerPortrait.paint(GameCanvas.graphics);
						}
					}
					if (MidletGame.waiting)
					{
						GameCanvas.showSoftkeys(0, 2);
					}
					else
					{
						GameCanvas.showSoftkeys(1, 2);
					}
				}
				if (MidletGame.waiting)
				{
					GameCanvas.drawMenu();
				}
			}
			// Engine.draw runs on every paint, even when this screen is not on top.
			Engine.draw(GameCanvas.graphics);
		}
		else if (event == 2)
		{
			// Resets the paging state and freezes all eight units in place: each unit's target is
			// set to its current position and its speed to 1. setUnitFacing is called both ways
			// between unit 0 and every other present actor, and each present actor's position is
			// saved for event 3.
			MidletGame.skipping = false;
			MidletGame.waiting = false;
			MidletGame.histIndex = 0;
			MidletGame.tickSave = 0;
			MidletGame.tick = 83;
			MidletGame.pageIndex = 0;
			MidletGame.active = true;
			MidletGame.pendingSkip = false;
			MidletGame.history = new short[10];
			GameCanvas.resetInput();
			for (int i = 0; i < 8; i++)
			{
				GameCanvas.unitFrozen[i] = true;
				GameCanvas.targetXs[i] = GameCanvas.unitX[i];
				GameCanvas.targetYs[i] = GameCanvas.unitY[i];
				GameCanvas.unitSpeedScale[i] = 1;
			}
			MidletGame.speakerPortrait = null;
			for (int i = 0; i < 8; i++)
			{
				if (i != 0 && GameCanvas.actorSprites[i] != null)
				{
					GameCanvas.setUnitFacing(i, 0);
					GameCanvas.setUnitFacing(0, i);
				}
				if (GameCanvas.actorSprites[i] != null)
				{
					GameCanvas.saveUnitPosition(i);
				}
			}
			String str = RhythmGame.getString(7, MidletGame.scriptId);
			// "[Lnnn" prefixes the text with another script entry
			if (str.indexOf("[L") > -1)
			{
				// The id is read from fixed positions 2 to 4, and position 5 is taken as the
				// closing bracket. So the tag has to open the text: "[L012]Hi" becomes "Hi"
				// followed by script 12.
				final int idx = Integer.parseInt(str.substring(2, 5));
				str = str.substring(6) + RhythmGame.getString(7, idx);
			}
			if (GameCanvas.eventState == 1)
			{
				int pos;
				// The for loop has an empty body; its update clause does the replacement, and each
				// search for the next "%t" starts again from the beginning.
				for (int startIndex = pos = str.indexOf("%t"); pos > -1; str = str.substring(0, startIndex) + GameCanvas.formatTime(GameCanvas.nextEventTime) + str.substring(startIndex + "%t".length()), startIndex = pos = str.indexOf("%t"))
				{
				}
			}
			if (MidletGame.scriptArgs != null)
			{
				str = GameCanvas.formatString(str, MidletGame.scriptArgs);
			}
			// Both counts become 0, and hasKeys becomes false because 0 != 0 is false, before
			// scanMarkup fills them again.
			MidletGame.hasKeys = (MidletGame.pendingCount = (MidletGame.queueCount = 0)) != 0;
			// scanMarkup runs before wrapText, so the speakers and units the text needs are queued
			// before any page is shown. handleDialogueSetup phases 1 and 2 then load them, and phase 3 sets
			// ready.
			scanMarkup(str);
			// Clearing ready makes event 0 push screen 52 until handleDialogueSetup has finished.
			MidletGame.ready = false;
			wrapText(str);
			GameCanvas.pauseGame();
		}
		else if (event == 3)
		{
			// Drops the text and menu, then unfreezes every unit, puts it back at its saved
			// position and resets its animation. A queued unit is removed from flag 2 if it has a
			// [K script and is not at the current location. Portraits are released, except the one
			// kept for Minigames.currentLevel.
			GameCanvas.menuTitle = null;
			GameCanvas.menuOptions = null;
			MidletGame.pages = null;
			MidletGame.speakerPortrait = null;
			MidletGame.history = null;
			MidletGame.scriptArgs = null;
			GameCanvas.resumeGame();
			for (int i = 0; i < 8; i++)
			{
				GameCanvas.unitFrozen[i] = false;
				GameCanvas.restoreUnitPosition(i);
				GameCanvas.resetAnimation(i);
				if (i != 0 && MidletGame.hasKeys && isQueued(i) && !GameCanvas.isAtLocation(i, Engine.location))
				{
					GameCanvas.setUnitFlag(i, 2, false);
				}
			}
			releasePortraits(false);
			GameCanvas.needsRefresh = true;
			// active stays true only if an arrival script is stored for the target location, as
			// the [l command does.
			if (GameCanvas.arrivalScripts[GameCanvas.targetLocation] == 0)
			{
				MidletGame.active = false;
			}
			Engine.fadeActive = false;
		}
		else if (event == 4)
		{
			GameCanvas.resetInput();
		}
	}

	// Splits the text into pages at '_' and inserts page breaks where a page would exceed four lines
	private static void wrapText(String str)
	{
		// pages starts at 1 and grows for each '_' found or inserted, so the page array can be
		// sized before the split. When a word would overflow textMax pixels, lineCount rises. A
		// fifth line inserts '_' at breakPos, the start of the word that overflowed.
		int pages = 1;
		int lineW = 0;
		int lineCount = 1;
		int breakPos = 0;
		int wordWidth = 0;
		int inTag = 0;
		resetTextState();
		int questionPos = -1;
		for (int i = 0; i < str.length(); i++)
		{
			final char c = str.charAt(i);
			// Characters inside brackets add no width, and the tag ends at ']'.
			if (inTag != 0)
			{
				inTag = ((c != ']') ? 1 : 0);
			}
			else
			{
				switch (c)
				{
				case ' ':
					// A space counts as a break only when the next character is not '?', '!' or
					// '.', so such punctuation stays with the word before it. A trailing space, or
					// a space before that punctuation, is measured as part of the word instead.
					if (i < str.length() - 1 && str.charAt(i + 1) != '?' && str.charAt(i + 1) != '!' && str.charAt(i + 1) != '.')
					{
						// A break adds the word width plus 2 and padX for the space. For example,
						// with textMax 124, lineW 100 and a 30-pixel word, 130 is not below 124,
						// so the word starts a new line whose width is 32 plus padX.
						if (wordWidth + lineW < MidletGame.textMax)
						{
							lineW += wordWidth + 2 + App.smallFont.data.padX;
						}
						else
						{
							lineW = wordWidth + 2 + App.smallFont.data.padX;
							if (++lineCount > 4 && breakPos < str.length())
							{
								str = str.substring(0, breakPos) + "_" + str.substring(breakPos);
								lineCount = 1;
								pages++;
								// The '_' went in before index i, so i moves by one to stay on the
								// same space.
								i++;
							}
						}
						wordWidth = 0;
						breakPos = i + 1;
						continue;
					}
					wordWidth += App.smallFont.charWidth(c) + App.smallFont.data.padX;
					continue;
				case ':':
					// A colon matters only after a [Q tag has been seen. It first applies the line
					// check to the word before it. Then, if a page break lies between the tag and
					// the colon, the question text up to that last break is moved ahead of the
					// tag, and "[Q" is placed after the break. For example, "[QAB_CD:yes:no]"
					// becomes "AB_[QCD:yes:no]". The length is unchanged, so i still indexes the
					// colon.
					if (questionPos >= 0)
					{
						if (wordWidth + lineW >= MidletGame.textMax)
						{
							lineW = wordWidth + 2 + App.smallFont.data.padX;
							if (++lineCount > 4 && breakPos < str.length())
							{
								str = str.substring(0, breakPos) + "_" + str.substring(breakPos);
								lineCount = 1;
								pages++;
							}
							wordWidth = 0;
						}
						// keep the question prompt on the page of the choices
						final int lastBreak;
						if ((lastBreak = str.lastIndexOf(95, i)) > questionPos)
						{
							String str2 = "";
							if (questionPos > 0)
							{
								str2 += str.substring(0, questionPos);
							}
							str = str2 + str.substring(questionPos + 2, lastBreak + 1) + "[Q" + str.substring(lastBreak + 1, i) + str.substring(i, str.length());
							questionPos = -1;
						}
						// Jumping to ']' keeps the answer options out of the width count.
						i = str.indexOf(93, i);
						continue;
					}
					break;
				case '[':
					if (str.charAt(i + 1) == 'Q')
					{
						// The tag position is recorded and the 'Q' is skipped, while the question
						// text itself is still measured.
						questionPos = i++;
						continue;
					}
					inTag = 1;
					// [PC resets the wrap width to 124. Any other [P applies the portrait layout,
					// which wraps later lines at 80.
					if (str.charAt(i + 1) == 'P')
					{
						if (str.charAt(i + 2) == 'C')
						{
							resetTextState();
							continue;
						}
						applyLayout();
					}
					continue;
				case '_':
					// An explicit break ends the page. If the current word already overflows a
					// fourth line, an extra break is inserted before it first.
					if (wordWidth + lineW >= MidletGame.textMax && ++lineCount > 4 && breakPos < str.length())
					{
						str = str.substring(0, breakPos) + "_" + str.substring(breakPos);
						pages++;
						i++;
					}
					wordWidth = 0;
					breakPos = i + 1;
					pages++;
					lineW = 0;
					lineCount = 1;
					continue;
				default:
					break;
				}
				wordWidth += App.smallFont.charWidth(c) + App.smallFont.data.padX;
			}
		}
		// The final word gets the same overflow check, because no space or '_' follows it.
		if (wordWidth + lineW >= MidletGame.textMax && ++lineCount > 4 && breakPos < str.length())
		{
			str = str.substring(0, breakPos) + "_" + str.substring(breakPos);
			pages++;
		}
		MidletGame.pages = new String[pages];
		int idx = 0;
		int start;
		int end;
		// The text is split at every '_', so the number of pieces matches pages.
		for (start = 0; (end = str.indexOf(95, start)) != -1; start = end + 1)
		{
			MidletGame.pages[idx++] = str.substring(start, end);
		}
		MidletGame.pages[idx] = str.substring(start);
	}

	// Collects the speakers and units that the text needs before it is shown
	private static void scanMarkup(final String str)
	{
		final int len = str.length();
		for (int i = 0; i < len; i++)
		{
			char c;
			if ((c = str.charAt(i)) == '[')
			{
				// The character after '[' selects the command: K sets hasKeys, P queues the
				// speaker's portrait, l ends the scan when the text is for another location, and N
				// queues a unit that has no actor sprite yet. Each unit is a single digit.
				switch (str.charAt(i + 1))
				{
				case 75:
					MidletGame.hasKeys = true;
					break;
				case 80:
				{
					if ((c = str.charAt(i + 2)) == 'C')
					{
						break;
					}
					int who;
					if (c == 'V')
					{
						// "[PV" refers to subjectUnit, and digit 0 refers to
						// Minigames.currentLevel. Other digits are used as the unit index.
						who = MidletGame.subjectUnit;
					}
					else if ((who = c - '0') == 0)
					{
						who = Minigames.currentLevel;
					}
					// A speaker is queued once, and only if its portrait is not loaded. The queue
					// holds four entries.
					if (MidletGame.portraits[who] == null)
					{
						boolean add = true;
						for (int j = 0; j < MidletGame.queueCount; j++)
						{
							if (MidletGame.queue[j] == who)
							{
								add = false;
								break;
							}
						}
						if (add)
						{
							MidletGame.queue[MidletGame.queueCount++] = (byte)who;
						}
					}
					break;
				}
				case 108:
				{
					// A location tag for a place other than Engine.location ends the scan, because
					// expandMarkup leaves the dialogue at that tag.
					if (str.charAt(i + 2) - '0' != Engine.location)
					{
						return;
					}
					break;
				}
				case 78:
				{
					final int who = str.charAt(i + 2) - '0';
					if (GameCanvas.actorSprites[who] == null)
					{
						// Pending units are not checked for duplicates.
						MidletGame.pending[MidletGame.pendingCount++] = (byte)who;
					}
					break;
				}
				}
			}
		}
	}

	// Runs the commands in square brackets and returns the remaining text
	private static String expandMarkup(String str)
	{
		// Text outside brackets is kept, and each bracketed command runs in order of appearance
		// and is removed. Two commands end early: a location tag for another place returns an
		// empty page, and [Q returns only its question text.
		String newStr = "";
		final int len = str.length();
		for (int i = 0; i < len; i++)
		{
			char c;
			if ((c = str.charAt(i)) == '[')
			{
				final int end = str.indexOf(93, i);
				final String part = str.substring(i, end + 1);
				i = end;
				switch (part.charAt(1))
				{
				case 69:
					// [E<unit>] gives the unit state 2.
					GameCanvas.setUnitState((part.charAt(2) - '0'), 2);
					continue;
				// [H<unit>] sets flag 65536 on the unit's sprite, and [h<unit>] clears it.
				case 72:
				{
					final int who = part.charAt(2) - '0';
					GameCanvas.actorSprites[who].setFlag(65536, true);
					continue;
				}
				case 104:
				{
					final int who = part.charAt(2) - '0';
					GameCanvas.actorSprites[who].setFlag(65536, false);
					continue;
				}
				case 80:
				{
					// While skipping, speaker tags are ignored, so the portrait and layout stay as
					// they were.
					if (MidletGame.skipping)
					{
						continue;
					}
					if ((c = part.charAt(2)) == 'C')
					{
						resetTextState();
						continue;
					}
					// Digit 0 means Minigames.currentLevel and V means subjectUnit, the same rule
					// scanMarkup used to queue the portrait. A '>' after the unit puts the speaker
					// on the right.
					if (c == 'V')
					{
						GameCanvas.speaker = MidletGame.subjectUnit;
					}
					else
					{
						GameCanvas.speaker = c - '0';
						if (GameCanvas.speaker == 0)
						{
							GameCanvas.speaker = Minigames.currentLevel;
						}
					}
					GameCanvas.speakerRight = (part.charAt(3) == '>');
					applyLayout();
					continue;
				}
				case 65:
				{
					// [A<unit><y or other><anim>] snaps the unit to its target, ending any walk,
					// then sets the mirroring and plays the animation. For example, "[A3y12]"
					// mirrors unit 3 and plays animation 12.
					final int who = part.charAt(2) - '0';
					final boolean mirrored = part.charAt(3) == 'y';
					final int anim = Integer.parseInt(part.substring(4, part.length() - 1));
					GameCanvas.unitX[who] = GameCanvas.targetXs[who];
					GameCanvas.unitY[who] = GameCanvas.targetYs[who];
					if (GameCanvas.actorSprites[who] != null)
					{
						GameCanvas.actorSprites[who].setFlag(1, mirrored);
						GameCanvas.actorSprites[who].setAnimation(anim);
						continue;
					}
					continue;
				}
				case 77:
				{
					// [M<unit><xxx><yyy><c><anim>] uses three-digit coordinates. Control 0 places
					// the unit at once and plays the animation. Any other value starts a walk at
					// speed 2 that handleDialogue steps each update, playing the animation on
					// arrival. For example, "[M2040100112]" walks unit 2 to 40, 100 and then plays
					// 12.
					final int who = part.charAt(2) - '0';
					final int destX = Integer.parseInt(part.substring(3, 6));
					final int destY = Integer.parseInt(part.substring(6, 9));
					final int ctrl = part.charAt(9) - '0';
					final int anim = Integer.parseInt(part.substring(10, part.length() - 1));
					GameCanvas.unitX[who] = GameCanvas.targetXs[who];
					GameCanvas.unitY[who] = GameCanvas.targetYs[who];
					GameCanvas.targetXs[who] = destX;
					GameCanvas.targetYs[who] = destY;
					switch (ctrl)
					{
					case 0:
						GameCanvas.unitX[who] = GameCanvas.targetXs[who];
						GameCanvas.unitY[who] = GameCanvas.targetYs[who];
						GameCanvas.actorSprites[who].setPosition(GameCanvas.unitX[who], GameCanvas.unitY[who]);
						GameCanvas.actorSprites[who].setAnimation(anim);
						break;
					default:
						GameCanvas.actorSprites[who].setFlag(1, false);
						GameCanvas.unitSpeedScale[who] = 2;
						GameCanvas.arrivalAnim[who] = anim;
						break;
					}
					continue;
				}
				case 78:
					if (!MidletGame.skipping)
					{
						// [N makes handleDialogue turn the page at its next check.
						MidletGame.pendingSkip = true;
						continue;
					}
					continue;
				case 68:
					// The timeout is counted in dialogue ticks; see handleDialogue.
					MidletGame.timeout = Short.parseShort(part.substring(2, part.length() - 1));
					continue;
				case 70:
					Engine.fadeReversed = false;
					// [F starts a fade, and [f starts one with fadeReversed set.
					Engine.fadeActive = true;
					Engine.startFade();
					continue;
				case 102:
					Engine.fadeReversed = true;
					Engine.fadeActive = true;
					Engine.startFade();
					continue;
				case 101:
					// [e ends the dialogue: handleDialogue pops itself on its next update.
					MidletGame.active = false;
					GameCanvas.needsRefresh = true;
					continue;
				case 71:
				{
					final int who = part.charAt(2) - '0';
					// The win and lose scripts sit at 4 to 6 and 7 to 9. The character at
					// position 3 is not read.
					GameCanvas.winScript = Integer.parseInt(part.substring(4, 7));
					GameCanvas.loseScript = Integer.parseInt(part.substring(7, 10));
					if (GameCanvas.eventState == 1 && MidletGame.scriptId == GameCanvas.eventTable[GameCanvas.currentSlot][2])
					{
						GameCanvas.eventWinScript = GameCanvas.winScript;
						GameCanvas.eventLoseScript = GameCanvas.loseScript;
					}
					GameCanvas.popScreen();
					GameCanvas.minigamePending = true;
					// For example, "[G2x012034]" starts game 2 with win script 12 and lose script
					// 34. Games 2, 3 and 4 take their difficulty from minigamesPlayed, which is
					// then set to 1. Game 1, or any other game started from script 205, gets 0,
					// and all other games get 1.
					if ((GameCanvas.pendingMinigame = who) == 4 || GameCanvas.pendingMinigame == 2 || GameCanvas.pendingMinigame == 3)
					{
						GameCanvas.minigameDifficulty = GameCanvas.minigamesPlayed[GameCanvas.pendingMinigame];
						GameCanvas.minigamesPlayed[GameCanvas.pendingMinigame] = 1;
						continue;
					}
					if (GameCanvas.pendingMinigame != 1 && MidletGame.scriptId != 205)
					{
						GameCanvas.minigameDifficulty = 1;
						continue;
					}
					GameCanvas.minigameDifficulty = 0;
					continue;
				}
				case 108:
				{
					final int map;
					// Moving to another location stores this script as the arrival script there,
					// marks the location for loading, ends the script and returns an empty page.
					if ((map = part.charAt(2) - '0') != Engine.location)
					{
						if (Engine.location != map)
						{
							GameCanvas.targetLocation = map;
							GameCanvas.locationLoaded = false;
							GameCanvas.arrivalScriptChecked = false;
						}
						GameCanvas.arrivalScripts[map] = MidletGame.scriptId;
						GameCanvas.scriptEnded = true;
						GameCanvas.popScreen();
						return "";
					}
					continue;
				}
				case 122:
					// [z<unit><body>] pushes message screen 34. Unlike the other commands it
					// leaves the switch with break, so the loop then goes on with the next
					// character.
					App.messageUnit = part.charAt(2) - '0';
					App.messageBody = part.substring(3, part.length() - 1);
					GameCanvas.pushScreen(34);
					break;
				case 109:
				{
					// [m0] and [m1] set the bonus and extra unlock flags, [m2] replaces the top
					// screen with screen 71, and other numbers do nothing.
					switch (Integer.parseInt(part.substring(2, part.length() - 1)))
					{
					case 0:
						GameCanvas.bonusUnlocked = true;
						continue;
					case 1:
						GameCanvas.extraUnlocked = true;
						continue;
					case 2:
						GameCanvas.replaceTop(71);
						continue;
					default:
						continue;
					}
				}
				case 81:
				{
					// [Q<question>:<opt1>:<opt2>] splits at the first two colons. For example,
					// "[QGo?:Yes:No]" asks "Go?" with options Yes and No. The question becomes the
					// whole page, so any text after the tag is dropped. The cursor starts on
					// option 0.
					final int firstColon = part.indexOf(":");
					final String question = part.substring(2, firstColon);
					final int secondColon = part.indexOf(":", firstColon + 1);
					final String opt1 = part.substring(firstColon + 1, secondColon);
					final String opt2 = part.substring(secondColon + 1, part.length() - 1);
					GameCanvas.menuOptions = new String[2];
					GameCanvas.menuOptions[0] = opt1;
					GameCanvas.menuOptions[1] = opt2;
					MidletGame.waiting = true;
					GameCanvas.cursorRows[GameCanvas.stackTop] = 0;
					GameCanvas.menuTitle = null;
					return question;
				}
				}
			}
			else
			{
				newStr += c;
			}
		}
		return newStr;
	}

	/**
	 * Creates a unit's portrait from portraitSpriteIds only when none is loaded yet, so calling it
	 * again costs nothing.
	 */
	public static void loadPortrait(final int unit, final boolean flag)
	{
		if (MidletGame.portraits[unit] != null)
		{
			return;
		}
		if (unit > 0 && unit < 8)
		{
			MidletGame.portraits[unit] = new Sprite(GameCanvas.portraitSpriteIds[unit], flag);
		}
	}

	/**
	 * Lays out the text box for GameCanvas.speaker: 107 pixels wide with text wrapped at 80. With
	 * speakerRight, the box sits at x 0 with text at 2 and the portrait at 84, 160 unmirrored.
	 * Otherwise the box is at 21, the text at 46 and the portrait at 44, 160 with flag 1 set.
	 * Speakers 1 to 7 all get this placement. If the speaker has no portrait, speakerPortrait is
	 * null but the narrower width still applies.
	 */
	public static void applyLayout()
	{
		MidletGame.speakerPortrait = MidletGame.portraits[GameCanvas.speaker];
		MidletGame.textWidth = 107;
		MidletGame.textMax = 80;
		if (GameCanvas.speakerRight)
		{
			MidletGame.textX = 0;
			MidletGame.textLeft = 2;
			if (MidletGame.speakerPortrait != null)
			{
				if (GameCanvas.speaker == 1)
				{
					MidletGame.speakerPortrait.setPosition(84, 160);
					MidletGame.speakerPortrait.setFlag(1, false);
				}
				else if (GameCanvas.speaker == 4)
				{
					MidletGame.speakerPortrait.setPosition(84, 160);
					MidletGame.speakerPortrait.setFlag(1, false);
				}
				else if (GameCanvas.speaker == 6)
				{
					MidletGame.speakerPortrait.setPosition(84, 160);
					MidletGame.speakerPortrait.setFlag(1, false);
				}
				else if (GameCanvas.speaker == 3)
				{
					MidletGame.speakerPortrait.setPosition(84, 160);
					MidletGame.speakerPortrait.setFlag(1, false);
				}
				else if (GameCanvas.speaker == 2)
				{
					MidletGame.speakerPortrait.setPosition(84, 160);
					MidletGame.speakerPortrait.setFlag(1, false);
				}
				else if (GameCanvas.speaker == 7)
				{
					MidletGame.speakerPortrait.setPosition(84, 160);
					MidletGame.speakerPortrait.setFlag(1, false);
				}
				else if (GameCanvas.speaker == 5)
				{
					MidletGame.speakerPortrait.setPosition(84, 160);
					MidletGame.speakerPortrait.setFlag(1, false);
				}
			}
		}
		else
		{
			MidletGame.textX = 21;
			MidletGame.textLeft = 46;
			if (MidletGame.speakerPortrait != null)
			{
				if (GameCanvas.speaker == 1)
				{
					MidletGame.speakerPortrait.setPosition(44, 160);
					MidletGame.speakerPortrait.setFlag(1, true);
				}
				else if (GameCanvas.speaker == 4)
				{
					MidletGame.speakerPortrait.setPosition(44, 160);
					MidletGame.speakerPortrait.setFlag(1, true);
				}
				else if (GameCanvas.speaker == 6)
				{
					MidletGame.speakerPortrait.setPosition(44, 160);
					MidletGame.speakerPortrait.setFlag(1, true);
				}
				else if (GameCanvas.speaker == 3)
				{
					MidletGame.speakerPortrait.setPosition(44, 160);
					MidletGame.speakerPortrait.setFlag(1, true);
				}
				else if (GameCanvas.speaker == 2)
				{
					MidletGame.speakerPortrait.setPosition(44, 160);
					MidletGame.speakerPortrait.setFlag(1, true);
				}
				else if (GameCanvas.speaker == 7)
				{
					MidletGame.speakerPortrait.setPosition(44, 160);
					MidletGame.speakerPortrait.setFlag(1, true);
				}
				else if (GameCanvas.speaker == 5)
				{
					MidletGame.speakerPortrait.setPosition(44, 160);
					MidletGame.speakerPortrait.setFlag(1, true);
				}
			}
		}
	}

	/**
	 * Full-width box with no portrait: x 0, width 128, text at 2, wrapping at 124. wrapText, [PC
	 * and the end of setup use it.
	 */
	private static void resetTextState()
	{
		MidletGame.textX = 0;
		MidletGame.textWidth = 128;
		MidletGame.textLeft = 2;
		MidletGame.textMax = 124;
		MidletGame.speakerPortrait = null;
	}

	/**
	 * Released slots are set to null, so loadPortrait can create those portraits again.
	 */
	public static void releasePortraits(final boolean all)
	{
		for (int i = 0; i < MidletGame.portraits.length; i++)
		{
			if (MidletGame.portraits[i] != null)
			{
				// Unless all are released, the portrait of Minigames.currentLevel is kept loaded.
				if (!all && i == Minigames.currentLevel)
				{
					continue;
				}
				if (MidletGame.portraits[i] != null)
				{
					MidletGame.portraits[i].release();
					MidletGame.portraits[i] = null;
				}
			}
		}
	}

	/**
	 * Talk menu for unit actor. Event 2 lists the actions isOffered allows, each with an icon, and
	 * puts the cursor on action 3 if it is listed. Event 0 lets the player pick an action and then
	 * plays it in phases: 0 chooses and positions the pair, 1 waits for slotA's animation and
	 * starts slotB's reaction, and 2 waits for slotB, updates counters and time, and shows the
	 * results. Event 3 restores both units.
	 */
	public static void handleTalkMenu(final int event, final int index)
	{
		if (event == 0)
		{
			GameCanvas.dispatchScreenEvent(index - 1, 0);
			if (index == GameCanvas.stackTop)
			{
				if (GameCanvas.minigamePending)
				{
					GameCanvas.minigamePending = false;
					GameCanvas.disabled = false;
					GameCanvas.pushScreen(20);
					return;
				}
				// Once a talk is playing, key 0x4000 or back pushes screen 27.
				if (MidletGame.talkPhase != 0 && ((GameCanvas.keysPressed & 0x4000) != 0 || GameCanvas.backPressed))
				{
					GameCanvas.pushScreen(27);
					return;
				}
				switch (MidletGame.talkPhase)
				{
				case 0:
					int opt;
					if ((opt = GameCanvas.moveCursor(MidletGame.talkActions.length, index, 262148, 2097408, -1)) == -1)
					{
						GameCanvas.popScreen();
					}
					else if (opt == -2)
					{
						// A return of -2 is treated as a cursor move, and the loop keeps moving
						// past unavailable actions. If no key in the mask 0x3C0154 is pressed,
						// bits 0x300140 are added so moveCursor has a direction; the real keys are
						// restored afterwards.
						MidletGame.action = MidletGame.talkActions[GameCanvas.cursorRows[index]];
						final int tmpKey = GameCanvas.keysPressed;
						if ((GameCanvas.keysPressed & 0x3C0154) == 0)
						{
							GameCanvas.keysPressed |= 0x300140;
						}
						// move the cursor past entries that cannot be chosen
						while (isUnavailable(MidletGame.action))
						{
							GameCanvas.moveCursor(MidletGame.talkActions.length, index, 262148, 2097408, -1);
							MidletGame.action = MidletGame.talkActions[GameCanvas.cursorRows[index]];
						}
						GameCanvas.keysPressed = tmpKey;
					}
					else if (opt >= 0)
					{
						MidletGame.action = MidletGame.talkActions[opt];
						// A chosen talk ends at gameTime plus actionMinutes[0]. Until then the
						// clock advances by 1 per update at the end of event 0, and
						// setGameTime(talkEndTime) at the end covers whatever is left.
						MidletGame.talkEndTime = GameCanvas.gameTime + GameCanvas.actionMinutes[0];
						GameCanvas.unitLastTime[MidletGame.actor] = MidletGame.talkEndTime;
						if (MidletGame.action == 3)
						{
							boolean available = true;
							// While counter 3 is still 0, a matching unfinished step action (type
							// 0, this actor) completes instead of the minigame. Counter 3 is
							// raised and the results screen shows the stamina from getModifier;
							// the menu simply closes when that gain is 0. With no match, minigame
							// 1 starts at difficulty 0 with no win or lose script. Once counter 3
							// is nonzero, pendingUse is set and the usual animation plays.
							if (MidletGame.counters[MidletGame.actor][3] != 0)
							{
								available = false;
							}
							else if (Minigames.stepActions != null)
							{
								for (int i = 0; i < Minigames.stepActions[Minigames.currentStep].length; i++)
								{
									if (Minigames.actionsDone[i])
									{
										continue;
									}
									if (Minigames.stepActions[Minigames.currentStep][i][0] != 0)
									{
										continue;
									}
									if (Minigames.stepActions[Minigames.currentStep][i][1] != MidletGame.actor)
									{
										continue;
									}
									MidletGame.counters[MidletGame.actor][3]++;
									App.itemUsed = true;
									Minigames.actionsDone[i] = true;
									final byte[] staminaGains = new byte[8];
									staminaGains[MidletGame.actor] = GameCanvas.getModifier(MidletGame.actor, 3);
									GameCanvas.setGameTime(MidletGame.talkEndTime);
									if (staminaGains[MidletGame.actor] == 0)
									{
										GameCanvas.popScreen();
										return;
									}
									MidletGame.canAct = false;
									setResults(null, staminaGains, -MidletGame.costs[MidletGame.action]);
									GameCanvas.replaceTop(49);
									return;
								}
							}
							if (available)
							{
								GameCanvas.winScript = -1;
								GameCanvas.loseScript = -1;
								GameCanvas.minigameDifficulty = 0;
								GameCanvas.minigamePending = true;
								GameCanvas.autoWalk = false;
								GameCanvas.pendingMinigame = 1;
								return;
							}
							Minigames.pendingUse = true;
						}
						// Both units stand at slotA's y, centred on slotA's old x with gap pixels
						// between them: 17 by default, 12 for action 2, and 10 or 12 for action 1.
						// slotB drops 3 pixels for actions 1 and 2. The pair is kept within x 15
						// to 113; for example, x 20 with gap 17 gives 12 and 28, which becomes 15
						// and 32.
						final int x = GameCanvas.unitX[MidletGame.slotA];
						final int y = GameCanvas.unitY[MidletGame.slotA];
						GameCanvas.actorSprites[MidletGame.slotA].setAnimation(MidletGame.talkAnimsA[MidletGame.action]);
						GameCanvas.actorSprites[MidletGame.slotB].setAnimation(MidletGame.talkAnimsB[MidletGame.action]);
						GameCanvas.unitY[MidletGame.slotA] = y;
						GameCanvas.unitY[MidletGame.slotB] = y;

						int left;
						int right;
						if (GameCanvas.unitX[MidletGame.slotA] - GameCanvas.unitX[MidletGame.slotB] > 0)
						{
							left = MidletGame.slotB;
							right = MidletGame.slotA;
						}
						else
						{
							left = MidletGame.slotA;
							right = MidletGame.slotB;
						}
						int gap = 17;
						if (MidletGame.action == 2)
						{
							gap = 12;
							GameCanvas.unitY[MidletGame.slotB] += 3;
						}
						if (MidletGame.action == 1)
						{
							if (GameCanvas.hasUnitFlag(MidletGame.slotB, 16))
							{
								gap = 10;
							}
							else
							{
								gap = 12;
							}
							GameCanvas.unitY[MidletGame.slotB] += 3;
							// Action 1 links the two units through unitGroupA until phase 1 clears
							// the link.
							GameCanvas.unitGroupA[MidletGame.slotB] = MidletGame.slotA;
							GameCanvas.unitGroupA[MidletGame.slotA] = MidletGame.slotB;
						}
						GameCanvas.actorSprites[left].setFlag(1, false);
						GameCanvas.actorSprites[right].setFlag(1, true);
						GameCanvas.unitX[right] = x + (gap >> 1);
						GameCanvas.unitX[left] = x - (gap >> 1);
						if (GameCanvas.unitX[left] < 15)
						{
							GameCanvas.unitX[left] = 15;
							GameCanvas.unitX[right] = 15 + gap;
						}
						if (GameCanvas.unitX[right] > 113)
						{
							GameCanvas.unitX[right] = 113;
							GameCanvas.unitX[left] = 113 - gap;
						}
						// shift the pair sideways off blocked cells, retrying one row lower and then one row higher
						int mode = 1;
						int leftX = GameCanvas.unitX[left];
						int leftY = GameCanvas.unitY[left];
						int rightX = GameCanvas.unitX[right];
						int rightY = GameCanvas.unitY[right];
						// cellAt packs the row above the low byte and the column in the low byte.
						// A cell whose first map value is above 0 counts as blocked, and off-map
						// cells count as free. The left unit pushes the pair right in 16-pixel
						// steps, then the right unit pushes it left. If either goes past 113 or
						// 15, the pair is retried 8 pixels lower, then 8 pixels higher, and after
						// that the original spot is used.
						int failed = 1;
						while (failed != 0)
						{
							failed = 0;
							int cell;
							int col = (cell = Engine.cellAt(leftX, leftY)) & 0xFF;
							for (; (cell >> 8 >= 0 && cell >> 8 < Engine.mapHeight && col >= 0 && col < Engine.mapWidth ? Engine.mapCells[cell >> 8][col][0] : -1) > 0; col = (cell = Engine.cellAt(leftX, leftY)) & 0xFF)
							{
								leftX += 16;
								rightX += 16;
								if (rightX > 113)
								{
									failed = 1;
									break;
								}
							}
							if (failed == 0)
							{
								int cell2;
								int col2 = (cell2 = Engine.cellAt(rightX, rightY)) & 0xFF;
								for (; (cell2 >> 8 >= 0 && cell2 >> 8 < Engine.mapHeight && col2 >= 0 && col2 < Engine.mapWidth ? Engine.mapCells[cell2 >> 8][col2][0] : -1) > 0; col2 = (cell2 = Engine.cellAt(rightX, rightY)) & 0xFF)
								{
									leftX -= 16;
									rightX -= 16;
									if (leftX < 15)
									{
										failed = 1;
										break;
									}
								}
							}
							if (failed != 0)
							{
								leftX = GameCanvas.unitX[left];
								rightX = GameCanvas.unitX[right];
								leftY = GameCanvas.unitY[left];
								rightY = GameCanvas.unitY[right];
								if (mode < 0)
								{
									break;
								}
								leftY += (2 * mode - 1) * 8;
								rightY += (2 * mode - 1) * 8;
								--mode;
							}
						}
						GameCanvas.unitX[left] = leftX;
						GameCanvas.unitY[left] = leftY;
						GameCanvas.unitX[right] = rightX;
						GameCanvas.unitY[right] = rightY;
						MidletGame.talkPhase = 1;
					}
					// In debug mode, key 0x400 grants the actor 25 stamina and shows the results
					// with no cost.
					if (App.debugMode && (GameCanvas.keysPressed & 0x400) != 0)
					{
						final byte[] staminaGains = new byte[8];
						staminaGains[MidletGame.actor] = 25;
						setResults(null, staminaGains, 0);
						GameCanvas.replaceTop(49);
					}
					break;
				case 1:
					if (GameCanvas.actorSprites[MidletGame.slotA].isFinished())
					{
						GameCanvas.unitGroupA[MidletGame.slotB] = -1;
						GameCanvas.unitGroupA[MidletGame.slotA] = -1;
						GameCanvas.actorSprites[MidletGame.slotA].setAnimation(12);
						// The sign of getModifier chooses slotB's reaction: 0 or more plays sound
						// 11 and animation 27, and a negative value plays sound 12 and animation
						// 28.
						if (GameCanvas.getModifier(MidletGame.actor, MidletGame.action) >= 0)
						{
							Engine.playSound(11, false);
							GameCanvas.actorSprites[MidletGame.slotB].setAnimation(27);
						}
						else
						{
							Engine.playSound(12, false);
							GameCanvas.actorSprites[MidletGame.slotB].setAnimation(28);
						}
						MidletGame.talkPhase = 2;
						faceEachOther();
					}
					break;
				case 2:
					if (GameCanvas.actorSprites[MidletGame.slotB].isFinished())
					{
						final byte[] staminaGains = new byte[8];
						staminaGains[MidletGame.actor] = GameCanvas.getModifier(MidletGame.actor, MidletGame.action);
						// The six counters are summed before this talk is counted. A total of 5 or
						// more sets lastActor, so the result panel runs option 209 when it closes.
						int count = 0;
						for (int k = 0; k < 6; k++)
						{
							count += MidletGame.counters[MidletGame.actor][k];
						}
						if (count >= 5)
						{
							MidletGame.lastActor = MidletGame.actor;
						}
						if (MidletGame.action == 5)
						{
							GameCanvas.unitEventScripts[MidletGame.actor] = 0;
						}
						if (MidletGame.action != 3 || Minigames.pendingUse)
						{
							MidletGame.counters[MidletGame.actor][MidletGame.action]++;
						}
						GameCanvas.setGameTime(MidletGame.talkEndTime);
						// Action 3 with no gain closes this screen. If counter 3 is nonzero it
						// also closes the screen below and selects option 211.
						if (MidletGame.action == 3 && staminaGains[MidletGame.actor] == 0)
						{
							GameCanvas.popScreen();
							if (MidletGame.counters[MidletGame.actor][3] != 0)
							{
								GameCanvas.popScreen();
								GameCanvas.selectOption(211);
							}
						}
						else
						{
							setResults(null, staminaGains, -MidletGame.costs[MidletGame.action]);
							GameCanvas.replaceTop(49);
						}
					}
					break;
				}
				if (GameCanvas.gameTime < MidletGame.talkEndTime)
				{
					GameCanvas.setGameTime(GameCanvas.gameTime + 1);
				}
			}
		}
		else if (event == 1)
		{
			GameCanvas.dispatchScreenEvent(index - 1, 1);
			// When a screen is above this one, drawing is clipped to the top 80 rows if that
			// screen is 20, and to the whole screen otherwise.
			if (index != GameCanvas.stackTop)
			{
				if (GameCanvas.screenStack[GameCanvas.stackTop] == 20)
				{
					GameCanvas.graphics.setClip(0, 0, 128, 80);
				}
				else
				{
					GameCanvas.graphics.setClip(0, 0, 128, 160);
				}
				GameCanvas.fullRedraw = true;
			}
			if (MidletGame.talkPhase == 0)
			{
				// The box is 19 pixels per action plus 16 for the border and title, centred on y
				// 80. For example, five actions give a height of 111 and a top edge at 25.
				final int boxHeight = MidletGame.talkActions.length * 19 + 2 + 14;
				int y = 80 - (boxHeight >> 1);
				GameCanvas.drawTitledFrame(4, y, 120, boxHeight, MidletGame.unitNames[MidletGame.actor] + " (" + RhythmGame.getString(0, 29) + " " + GameCanvas.stamina[MidletGame.actor] + ")");
				y += 1 + 14;
				for (int i = 0; i < MidletGame.talkActions.length; i++)
				{
					final int which = MidletGame.talkActions[i];
					if (i == GameCanvas.cursorRows[index])
					{
						GameCanvas.graphics.setColor(15818778);
						GameCanvas.graphics.fillRect(5, y, 118, 19);
						// Only the highlighted icon animates; the others are held at frame 0.
						MidletGame.talkActionIcons[i].update();
					}
					else
					{
						MidletGame.talkActionIcons[i].frame = 0;
					}
					MidletGame.talkActionIcons[i].setPosition(12 + (MidletGame.talkActionIcons[i].data.getWidth() >> 1), y + 9);
					MidletGame.talkActionIcons[i].paint(GameCanvas.graphics);
					final int X = 12 + (MidletGame.talkActionIcons[i].data.getWidth() + 4);
					String str = MidletGame.talkActionNames[which];
					if (MidletGame.costs[which] > 0)
					{
						str = str + " ($" + MidletGame.costs[which] + ")";
					}
					Sprite spr = App.mainFont;
					// Actions that cannot be chosen are drawn in smallFont instead of mainFont.
					if (isUnavailable(which))
					{
						spr = App.smallFont;
					}
					spr.drawString(GameCanvas.graphics, str, X, y + 9, 0, 2);
					y += 19;
				}
				GameCanvas.showSoftkeys(0, 2);
				return;
			}
			if (index == GameCanvas.stackTop)
			{
				GameCanvas.showSoftkeys(3, -1);
			}
		}
		else if (event == 2)
		{
			int num = 0;
			int i;
			for (i = 0; i < 6; i++)
			{
				if (isOffered(i))
				{
					num++;
				}
			}
			MidletGame.talkActions = new byte[num];
			MidletGame.talkActionIcons = new Sprite[num];
			MidletGame.loadedResource = 10;
			for (int j = (i = 0); i < 6; i++)
			{
				if (isOffered(i))
				{
					MidletGame.talkActions[j] = (byte)i;
					// Each icon is a new sprite 3 whose animation number is the action id.
					MidletGame.talkActionIcons[j] = new Sprite(3);
					MidletGame.talkActionIcons[j].setAnimation(i);
					j++;
				}
			}
			GameCanvas.cursorRows[index] = 0;
			for (i = 0; i < MidletGame.talkActions.length; i++)
			{
				if (MidletGame.talkActions[i] == 3)
				{
					GameCanvas.cursorRows[index] = i;
					break;
				}
			}
			MidletGame.talkPhase = 0;
			// slotA is always unit 0 and slotB the actor. Both positions are saved here and
			// restored in event 3.
			MidletGame.slotA = 0;
			MidletGame.slotB = MidletGame.actor;
			GameCanvas.saveUnitPosition(MidletGame.slotA);
			GameCanvas.saveUnitPosition(MidletGame.slotB);
			GameCanvas.resetInput();
			GameCanvas.pauseGame();
		}
		else if (event == 3)
		{
			MidletGame.talkActions = null;
			MidletGame.talkActionIcons = null;
			GameCanvas.restoreUnitPosition(MidletGame.slotA);
			GameCanvas.refreshUnit(MidletGame.slotA);
			GameCanvas.restoreUnitPosition(MidletGame.slotB);
			GameCanvas.refreshUnit(MidletGame.slotB);
			MidletGame.slotA = (MidletGame.slotB = -1);
			GameCanvas.resumeGame();
		}
		else if (event == 4)
		{
			GameCanvas.resetInput();
		}
	}

	// Returns true when the action cannot be chosen right now
	private static boolean isUnavailable(final int action)
	{
		// An action costing more than the current gold cannot be chosen. Actions 1 and 2 also need
		// the actor's stamina to be at least 45, and action 5 needs unitEventScripts below 0.
		if (GameCanvas.gold < MidletGame.costs[action])
		{
			return true;
		}
		switch (action)
		{
		case 1:
		case 2:
			if (GameCanvas.stamina[MidletGame.actor] < 45)
			{
				return true;
			}
			break;
		case 5:
			if (GameCanvas.unitEventScripts[MidletGame.actor] >= 0)
			{
				return true;
			}
			break;
		}
		return false;
	}

	private static boolean isOffered(final int talkAction)
	{
		// Action 1 is hidden for the unit in slots[currentLevel - 1], and action 2 is listed only
		// for that unit; every other action is always listed. currentLevel must be at least 1
		// here.
		switch (talkAction)
		{
		case 1:
			if (MidletGame.actor == MidletGame.slots[Minigames.currentLevel - 1])
			{
				return false;
			}
			break;
		case 2:
			if (MidletGame.actor != MidletGame.slots[Minigames.currentLevel - 1])
			{
				return false;
			}
			break;
		}
		return true;
	}

	/**
	 * Uses the same left-right test as the talk positioning. The unit with the smaller x, or slotA
	 * on a tie, has flag 1 cleared, and the other has it set.
	 */
	public static void faceEachOther()
	{
		int left;
		int right;
		if (GameCanvas.unitX[MidletGame.slotA] - GameCanvas.unitX[MidletGame.slotB] > 0)
		{
			left = MidletGame.slotB;
			right = MidletGame.slotA;
		}
		else
		{
			left = MidletGame.slotA;
			right = MidletGame.slotB;
		}
		GameCanvas.actorSprites[left].setFlag(1, false);
		GameCanvas.actorSprites[right].setFlag(1, true);
	}

	/**
	 * Shows the changes stored by setTitledResults and applies them one row at a time. Event 2
	 * builds one row per nonzero change, with gains first. Event 0 waits, applies the rows, then
	 * holds the panel until a key press or the timer runs out. Event 1 draws the rows, and event 3
	 * drops the changes and sets canAct.
	 */
	public static void handleResultPanel(final int event, final int index)
	{
		if (event == 0)
		{
			GameCanvas.dispatchScreenEvent(index - 1, 0);
			if (index == GameCanvas.stackTop)
			{
				switch (MidletGame.panelState)
				{
				case 1:
					// timer is decremented after the switch, so starting from 2 the state moves on
					// at the fourth update after entry.
					if (MidletGame.timer < 0)
					{
						MidletGame.panelState = 2;
						MidletGame.timer = 2;
					}
					break;
				case 2:
					if (MidletGame.timer < 0)
					{
						// apply the first pending change, one per step
						boolean done = true;
						// Rows are walked in display order, and rows already applied are zero and
						// skipped. The loop breaks after the first change it applies, so done
						// stays true only when nothing is left. A money gain plays sound 15.
						for (int i = 0; i < MidletGame.rowCodes.length; i++)
						{
							if (MidletGame.rowCodes[i] == -1)
							{
								if (MidletGame.moneyChange == 0)
								{
									continue;
								}
								if (MidletGame.moneyChange > 0)
								{
									Engine.playSound(15, false);
								}
								GameCanvas.setGold(GameCanvas.gold + MidletGame.moneyChange);
								MidletGame.moneyChange = 0;
								done = false;
							}
							else if (MidletGame.rowCodes[i] < 4)
							{
								if (MidletGame.statChanges[MidletGame.rowCodes[i]] == 0)
								{
									continue;
								}
								GameCanvas.setStat(MidletGame.rowCodes[i], GameCanvas.stats[MidletGame.rowCodes[i]] + MidletGame.statChanges[MidletGame.rowCodes[i]]);
								MidletGame.statChanges[MidletGame.rowCodes[i]] = 0;
								done = false;
							}
							else
							{
								final int id = MidletGame.rowCodes[i] - 4;
								if (MidletGame.staminaChanges[id] == 0)
								{
									continue;
								}
								GameCanvas.setStamina(id, GameCanvas.stamina[id] + MidletGame.staminaChanges[id]);
								MidletGame.staminaChanges[id] = 0;
								done = false;
							}
							break;
						}
						if (done)
						{
							MidletGame.panelState = 3;
							MidletGame.timer = 15;
						}
						else
						{
							MidletGame.timer = 2;
						}
					}
					break;
				case 3:
					if ((GameCanvas.keysPressed & 0x4000) != 0 || MidletGame.timer < 0)
					{
						GameCanvas.popScreen();
						// On close, a stamina cap from setTitledResults runs option 202 with the
						// weaker stat's name and the unit's name as arguments. Otherwise a pending
						// lastActor runs option 209.
						if (GameCanvas.staminaCappedUnit >= 0)
						{
							final int weakerStat = GameCanvas.weakerStat(GameCanvas.staminaCappedUnit);
							MidletGame.scriptArgs = new String[2];
							MidletGame.scriptArgs[0] = MidletGame.statNames[weakerStat];
							MidletGame.scriptArgs[1] = MidletGame.unitNames[GameCanvas.staminaCappedUnit];
							MidletGame.subjectUnit = GameCanvas.staminaCappedUnit;
							GameCanvas.selectOption(202);
							GameCanvas.staminaCappedUnit = -1;
						}
						else if (MidletGame.lastActor >= 0)
						{
							MidletGame.subjectUnit = MidletGame.lastActor;
							GameCanvas.selectOption(209);
							MidletGame.lastActor = -1;
						}
						break;
					}
					break;
				}
				MidletGame.timer--;
				// Key 0x4000 during states 1 or 2 applies every remaining change at once and jumps
				// to the hold state.
				if ((MidletGame.panelState == 1 || MidletGame.panelState == 2) && (GameCanvas.keysPressed & 0x4000) != 0)
				{
					MidletGame.panelState = 3;
					MidletGame.timer = 15;
					if (MidletGame.statChanges != null)
					{
						for (int i = 0; i < 4; i++)
						{
							GameCanvas.setStat(i, GameCanvas.stats[i] + MidletGame.statChanges[i]);
							MidletGame.statChanges[i] = 0;
						}
					}
					if (MidletGame.staminaChanges != null)
					{
						for (int i = 0; i < 8; i++)
						{
							GameCanvas.setStamina(i, GameCanvas.stamina[i] + MidletGame.staminaChanges[i]);
							MidletGame.staminaChanges[i] = 0;
						}
					}
					GameCanvas.setGold(GameCanvas.gold + MidletGame.moneyChange);
					MidletGame.moneyChange = 0;
				}
			}
		}
		else if (event == 1)
		{
			GameCanvas.dispatchScreenEvent(index - 1, 1);
			final int itemH = MidletGame.rows + 1;
			final int boxHeight = itemH * 16 + 14;
			// The height is 16 per row, plus one extra row and 14 pixels, centred vertically. The
			// shift applies to the difference, so 3 rows give a height of 78 and a top of 41.
			int y = 160 - boxHeight >> 1;
			GameCanvas.drawTitledFrame(2, y, 124, boxHeight, MidletGame.title);
			y += 16 + 12;
			for (int i = 0; i < MidletGame.rowCodes.length; i++)
			{
				// Money rows use icon 4 of statIcons and stat rows use icons 0 to 3. Unit rows use
				// unitIcons frame who - 1 with the stamina label.
				final int x = 4 + (App.statIcons.data.getWidth() >> 1);
				if (MidletGame.rowCodes[i] == -1)
				{
					final short diff = GameCanvas.adjustGold(MidletGame.moneyChange);
					drawItemRow(x, y, App.statIcons, 4, RhythmGame.getString(0, 33), MidletGame.moneyChange, MidletGame.rowGains[i], GameCanvas.gold, diff);
				}
				else if (MidletGame.rowCodes[i] < 4)
				{
					final byte who = MidletGame.rowCodes[i];
					final byte health = GameCanvas.applyClampedDelta(MidletGame.statChanges[who], who);
					drawItemRow(x, y, App.statIcons, who, MidletGame.statNames[who], MidletGame.statChanges[who], MidletGame.rowGains[i], GameCanvas.stats[who], health);
				}
				else
				{
					final int who = MidletGame.rowCodes[i] - 4;
					final byte health = GameCanvas.applyStaminaDelta(MidletGame.staminaChanges[who], who);
					drawItemRow(x, y, App.unitIcons, who - 1, MidletGame.unitNames[who] + " " + RhythmGame.getString(0, 29), MidletGame.staminaChanges[who], MidletGame.rowGains[i], GameCanvas.stamina[who], health);
				}
				y += 16;
			}
			GameCanvas.drawSoftkeys(0, -1, 0);
		}
		else if (event == 2)
		{
			MidletGame.panelState = 1;
			MidletGame.timer = 2;
			GameCanvas.resetInput();
			// Counts the nonzero changes so the row arrays can be sized exactly before they are
			// filled.
			MidletGame.rows = 0;
			if (MidletGame.statChanges != null)
			{
				for (int i = 0; i < MidletGame.statChanges.length; i++)
				{
					if (MidletGame.statChanges[i] != 0)
					{
						MidletGame.rows++;
					}
				}
			}
			if (MidletGame.staminaChanges != null)
			{
				for (int i = 0; i < MidletGame.staminaChanges.length; i++)
				{
					if (MidletGame.staminaChanges[i] != 0)
					{
						MidletGame.rows++;
					}
				}
			}
			if (MidletGame.moneyChange != 0)
			{
				MidletGame.rows++;
			}
			// Rows are ordered as stat gains, stamina gains, money gain, then stat losses, stamina
			// losses and money loss. Stamina rows store 4 + unit and money is stored as -1.
			MidletGame.rowCodes = new byte[MidletGame.rows];
			MidletGame.rowGains = new boolean[MidletGame.rows];
			// gains are listed before losses
			int idx = 0;
			if (MidletGame.statChanges != null)
			{
				for (int i = 0; i < MidletGame.statChanges.length; i++)
				{
					if (MidletGame.statChanges[i] > 0)
					{
						MidletGame.rowCodes[idx] = (byte)i;
						MidletGame.rowGains[idx] = true;
						idx++;
					}
				}
			}
			if (MidletGame.staminaChanges != null)
			{
				for (int i = 0; i < MidletGame.staminaChanges.length; i++)
				{
					if (MidletGame.staminaChanges[i] > 0)
					{
						MidletGame.rowCodes[idx] = (byte)(4 + i);
						MidletGame.rowGains[idx] = true;
						idx++;
					}
				}
			}
			if (MidletGame.moneyChange > 0)
			{
				MidletGame.rowCodes[idx] = -1;
				MidletGame.rowGains[idx] = true;
				idx++;
			}
			if (MidletGame.statChanges != null)
			{
				for (int i = 0; i < MidletGame.statChanges.length; i++)
				{
					if (MidletGame.statChanges[i] < 0)
					{
						MidletGame.rowCodes[idx] = (byte)i;
						MidletGame.rowGains[idx] = false;
						idx++;
					}
				}
			}
			if (MidletGame.staminaChanges != null)
			{
				for (int i = 0; i < MidletGame.staminaChanges.length; i++)
				{
					if (MidletGame.staminaChanges[i] < 0)
					{
						MidletGame.rowCodes[idx] = (byte)(4 + i);
						MidletGame.rowGains[idx] = false;
						idx++;
					}
				}
			}
			if (MidletGame.moneyChange < 0)
			{
				MidletGame.rowCodes[idx] = -1;
				MidletGame.rowGains[idx] = false;
				idx++;
			}
			GameCanvas.pauseGame();
		}
		else if (event == 3)
		{
			MidletGame.panelState = 0;
			MidletGame.canAct = true;
			// Clearing both arrays leaves the next setResults call to supply new ones.
			MidletGame.staminaChanges = (MidletGame.statChanges = null);
			MidletGame.rowCodes = null;
			MidletGame.rowGains = null;
			GameCanvas.resumeGame();
		}
		else if (event == 4)
		{
			GameCanvas.resetInput();
		}
	}

	/**
	 * Draws the icon, the label and the current value, then the pending change. With no change
	 * left, the value uses headerFont on a gain row and subHeaderFont on a loss row. While a
	 * change is pending, the value uses mainFont and unitNew follows 1 pixel later: prefixed with
	 * '+' in headerFont for a gain, or unprefixed in subHeaderFont for a loss.
	 */
	private static void drawItemRow(final int x, final int y, final Sprite spr, final int idx, String str, final int drops, final boolean drop, final int unitHp, final int unitNew)
	{
		spr.setAnimation(idx);
		spr.setPosition(x, y + 1);
		spr.paint(GameCanvas.graphics);
		int X = x + ((spr.data.getWidth() >> 1) + 3);
		str += ": ";
		final int tmpWidth = App.mainFont.stringWidth(str);
		App.mainFont.drawString(GameCanvas.graphics, str, X, y, 0, 2);
		X += tmpWidth;
		str = "" + unitHp;
		int valueWidth;
		if (drops == 0)
		{
			if (drop)
			{
				valueWidth = App.headerFont.stringWidth(str);
				App.headerFont.drawString(GameCanvas.graphics, str, X, y, 0, 2);
			}
			else
			{
				valueWidth = App.subHeaderFont.stringWidth(str);
				App.subHeaderFont.drawString(GameCanvas.graphics, str, X, y, 0, 2);
			}
		}
		else
		{
			valueWidth = App.mainFont.stringWidth(str);
			App.mainFont.drawString(GameCanvas.graphics, str, X, y, 0, 2);
		}
		X += valueWidth + 1;
		if (drops > 0)
		{
			str = "+" + unitNew;
			App.headerFont.drawString(GameCanvas.graphics, str, X, y, 0, 2);
		}
		else if (drops < 0)
		{
			str = "" + unitNew;
			App.subHeaderFont.drawString(GameCanvas.graphics, str, X, y, 0, 2);
		}
	}

	public static void setResults(final byte[] statChanges, final byte[] staminaChanges, final int moneyChange)
	{
		// The panel title is id 23 of string table 0.
		setTitledResults(statChanges, staminaChanges, moneyChange, RhythmGame.getString(0, 23));
	}

	public static void setTitledResults(final byte[] statChanges, final byte[] staminaChanges, final int moneyChange, final String str)
	{
		// The change arrays are stored as given, not copied, and the money change is cut to a
		// short.
		MidletGame.statChanges = statChanges;
		MidletGame.staminaChanges = staminaChanges;
		MidletGame.moneyChange = (short)moneyChange;
		MidletGame.title = str;
		// keep each unit's stamina from exceeding the lower of its two linked stats
		if (MidletGame.statChanges != null)
		{
			// Units 1 to 6, other than currentLevel, use two stat indices from statPairs. The
			// amount by which stamina would exceed the lower of the two is taken off the stamina
			// change.
			for (int i = 1; i <= 6; i++)
			{
				if (i != Minigames.currentLevel)
				{
					// statPairs holds two stat indices per unit, at 2i and 2i + 1, so unit 3 reads
					// entries 6 and 7. The stat that would be lower after its change is the cap.
					final byte to = MidletGame.statPairs[(i << 1) + 0];
					final byte from = MidletGame.statPairs[(i << 1) + 1];
					byte lower;
					if (GameCanvas.stats[to] + MidletGame.statChanges[to] < GameCanvas.stats[from] + MidletGame.statChanges[from])
					{
						lower = to;
					}
					else
					{
						lower = from;
					}
					// Byte arithmetic wraps outside -128 to 127. For example, stamina 50 with a
					// lower stat of 40 and a change of 5 gives over 15, so the change becomes -10
					// and stamina ends at 40.
					byte over = (byte)(GameCanvas.stamina[i] - GameCanvas.stats[lower] - MidletGame.statChanges[lower]);
					if (MidletGame.staminaChanges != null)
					{
						over += MidletGame.staminaChanges[i];
					}
					// The cap applies only to units whose stamina is above 0. A change array is
					// created if none was given, and the last unit capped is the one kept in
					// staminaCappedUnit.
					if (over > 0 && GameCanvas.stamina[i] > 0)
					{
						if (MidletGame.staminaChanges == null)
						{
							MidletGame.staminaChanges = new byte[8];
						}
						MidletGame.staminaChanges[i] -= over;
						GameCanvas.staminaCappedUnit = i;
					}
				}
			}
		}
	}

	// Fixed-point quarter-wave table for 0..90 degrees, 4096 = 1.0
	public static final int[] cosineTable = new int[]
	{
			4096, 4095, 4094, 4090, 4086, 4080, 4074, 4065, 4056, 4046,
			4034, 4021, 4006, 3991, 3974, 3956, 3937, 3917, 3896, 3873,
			3849, 3824, 3798, 3770, 3742, 3712, 3681, 3650, 3617, 3582,
			3547, 3511, 3474, 3435, 3396, 3355, 3314, 3271, 3228, 3183,
			3138, 3091, 3044, 2996, 2946, 2896, 2845, 2793, 2741, 2687,
			2633, 2578, 2522, 2465, 2408, 2349, 2290, 2231, 2171, 2110,
			2048, 1986, 1923, 1860, 1796, 1731, 1666, 1600, 1534, 1468,
			1401, 1334, 1266, 1198, 1129, 1060, 991, 921, 852, 782,
			711, 641, 570, 499, 428, 357, 286, 214, 143, 71,
			0
	};

	/**
	 * Current step of handleDialogueSetup, 0 to 3.
	 */
	public static int phase;
	public static int queueCount;
	/**
	 * Speakers whose portraits are not loaded, gathered by scanMarkup and taken from the end
	 * during setup phase 1; four entries.
	 */
	public static byte[] queue = new byte[4];
	public static int pendingCount;
	/**
	 * Units found by [N that have no actor sprite yet; setup phase 2 hands them to addArrival.
	 */
	public static byte[] pending = new byte[4];
	public static Sprite speakerPortrait;
	/**
	 * Portraits indexed by unit; loadPortrait creates them only for units 1 to 7.
	 */
	public static Sprite[] portraits = new Sprite[8];
	/**
	 * Pages built by wrapText; each is replaced by its expanded text when reached.
	 */
	public static String[] pages = null;
	public static int pageIndex = 0;
	public static int textX = 0;
	public static int textWidth = 128;
	public static int textLeft = 8;
	public static int textMax = 124;
	/**
	 * Ten saved lineWidth values, one per page turn, trailing by one page.
	 */
	public static short[] history;
	/**
	 * True while a [Q question's two options are shown.
	 */
	public static boolean waiting;
	public static int scriptId;
	public static boolean active = false;
	public static boolean redraw = true;
	/**
	 * Page timeout in updates set by [D; -1 means none.
	 */
	public static short timeout = -1;
	public static boolean skipping;
	/**
	 * Answer to the last question: true for option 0.
	 */
	public static boolean choice;
	public static boolean ready;
	public static boolean firstPagePending;
	/**
	 * Set when the text holds a [K tag.
	 */
	public static boolean hasKeys;
	/**
	 * Unit used for [PV and as the subject of options 202 and 209.
	 */
	public static int subjectUnit;
	public static String[] scriptArgs;
	public static boolean pendingSkip = false;
	public static int actor;
	public static int tick;
	/**
	 * Per unit, how many times each of the six talk actions has been done.
	 */
	public static byte[][] counters = new byte[8][6];
	public static int tickSave;
	public static int lineWidth;
	public static short histIndex;
	public static byte[] talkActions;
	public static Sprite[] talkActionIcons;
	/**
	 * Units in the current talk; both are -1 after the talk screen closes.
	 */
	public static int slotA;
	public static int slotB;
	public static int talkPhase;
	public static int action;
	public static int talkEndTime;
	public static int lastActor;
	public static int timer;
	public static int rows;
	/**
	 * Result panel state: 0 idle, 1 first wait, 2 applying rows, 3 holding.
	 */
	public static byte panelState;
	public static byte[] statChanges;
	public static byte[] staminaChanges;
	public static short moneyChange;
	/**
	 * Per row: -1 for money, 0 to 3 for a stat, 4 plus the unit for stamina.
	 */
	public static byte[] rowCodes;
	public static boolean[] rowGains;
	public static boolean canAct = true;
	public static String title;
	public static MidletGame instance;
	/**
	 * Id of the open resource, or -1 once closeResource has run; loadedResource keeps the last id
	 * set.
	 */
	public static int currentResource = -1;
	public static int loadedResource = -1;
	public static InputStream resourceStream;
	/**
	 * Entry start positions of the open resource, one more than the number of usable entries.
	 */
	public static int[] offsets;
	public static byte[][] entryData;
	public static int entryCount;
	/**
	 * In streaming mode, the entry at which the stream is currently positioned.
	 */
	public static int nextEntry;
	/**
	 * Current loading step of handleLoader, 0 to 42.
	 */
	public static int stage;
	public static String[] actionNames;
	public static String[] dayNames;
	public static String[] unitNames = new String[8];
	public static byte[] data1;
	public static String[] locationNames;
	public static String[] talkActionNames;
	public static byte[] costs;
	public static byte[] talkGains;
	public static byte[] statPairs;
	public static String[] statNames;
	public static byte[][] startStats;
	public static byte[] slots;
	public static byte[] homeLocations;
	public static byte[] talkAnimsA;
	public static byte[] talkAnimsB;
	public static String[] mainMenuLabels;
	public static String[] pauseMenuLabels;
	public static String[] difficultyNames;
	public static String[] itemNames;
	public static String[] names9;
	public static int[] values1;
	public static byte[] locationSounds;
	public static byte[] bytes2;
	public static int[] itemPrices;
	public static byte[] itemSlots;
	public static short[] shorts1;
	public static byte[] bytes4;
	public static byte[][] tables;
	public static short[] shorts2;
	public static byte[] bytes5;
	public static short[][][] cells3;
	public static byte[] bytes6;
	public static byte[] bytes7;
	public static byte[] bytes8;
	public static int[] bedObjectTypes;
	public static int[] ints2;
	public static short[][] shorts3;
	public static int[] greetingNotices;
	public static byte[][] levelScripts;
	public static Sprite scene;
	public static boolean initialized;
	public static short[] keyMap = new short[]
	{
			10, 8, 6, 11, 9, 7
	};
}
