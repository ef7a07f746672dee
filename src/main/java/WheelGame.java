/*
 * Runs a small MIDlet game as a state machine: tick polls keys and advances the current state,
 * calling setScreen for every transition, while renderFrame draws the screen that belongs to that
 * state. Menus are driven by data: loadLevelData reads 9-byte level rows and 4-byte menu rows,
 * loadLevel copies one level row into static fields, and updateGame sends key presses through
 * handleCommand and executeAction. A 114-byte record in recordData holds the player's look
 * choices, flags and counters, and saveRecord writes it out. buildLook and adjustOption recolor
 * sprite palettes through an HSL round trip to make each player's look. Subclasses supply drawing,
 * loading and game hooks through the abstract methods.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class WheelGame extends GameScreen
{
	/**
	 * These are MIDP Graphics anchor masks: 17 is HCENTER|TOP, 20 is LEFT|TOP and 24 is RIGHT|TOP.
	 */
	public static int centerAnchor = 17;
	public static int leftAnchor = 20;
	public static int rightAnchor = 24;

	/**
	 * The size matches the record layout described in resetSave, whose last field, the 32-byte
	 * serial at 82, ends at byte 113.
	 */
	public static int kSaveSize = 114;

	/**
	 * A look's side (0 or 1) is compared with this value to choose between two sets of sprite and
	 * palette resources, two array lengths and two animation sets.
	 */
	public static int playerSide = 0;
	/**
	 * pairTable rows are indexed by the symbol selector (0..4) and give hue shift, saturation
	 * percent and lightness percent. quadTable rows are indexed by side*12 plus slot variant and
	 * add a contrast min and max.
	 */
	public static short[][] pairTable;
	public static short[][] quadTable;
	/**
	 * Holds one of the screen states listed in tick; 0 or below makes the next tick enter state 1.
	 */
	public static int state = 0;
	public static int bonusCount;
	public static int gameMode;
	public static int level = 0;

	public static int gameLoadStep;
	public static int menuTimer;

	/**
	 * Counts animation steps since the last setPlayerType for each player; once it passes 5,
	 * updatePlayers widens its random ranges so the player can change type.
	 */
	public int[] playerTimers = new int[3];
	public static boolean menuBlink = false;
	public static int holdTime;
	public static int introFrames = 0;
	public static int menuLoadStep = 0;
	public static int currentPuzzleOffset = 0;
	public static int introSteps = 6;

	/**
	 * saveData is stored in record slot 0 and recordData in slot 1, through updateSaveFlag and
	 * verifySave.
	 */
	public byte[] saveData = null;
	public byte[] recordData = null;
	/**
	 * Set by the first failed saveRecord; after that, verifySave and updateSaveFlag skip their
	 * writes, and resetSave stores 0 in byte 7.
	 */
	public static boolean saveCorrupt;
	public static boolean savePending;
	public static boolean newGame;

	public static Image splashLeft;
	public static Image splashRight;
	public static Sprite[] splashFrames;
	public static Image backgroundTile;
	public static Sprite[] mainFont;
	public static Sprite[] bottomSprites;
	public static Sprite[] tileSprites;
	public static Sprite[][] playerSprites = new Sprite[3][];
	public static Sprite[] letterFont;
	public static Sprite[] progressSprites;

	/**
	 * One row per player. Column 1 holds the animation type, and columns 2..8 hold the look
	 * choices written by buildLook. It is allocated in onEvent(0) with getSlotCount columns.
	 */
	public static int[][] playerStats;
	public static int extraPuzzleOffset;
	public static int playerCount;

	/**
	 * The level that command 107 or the end of state 6 loads next.
	 */
	public static int nextState;

	public static boolean redrawNeeded;
	public static int heldKeys = 0;
	public static int pressedKeys;
	public static int keyState;
	public static boolean fullRedraw;
	public static int frameDelta;
	public static int stateTimer;
	public static int splashTime;
	public static int totalTimer;
	public static int blinkTimer = 0;
	/**
	 * Both hold text ids; drawBackground draws a label only when the id is above 0, so -1 shows
	 * nothing.
	 */
	public static int rightSoftKey = -1;
	public static int leftSoftKey = -1;
	public static int savedLeftKey = 0;
	public static int savedRightKey = 0;

	public static Random random;
	public WheelGame(MIDlet midlet) { super(midlet); }

	/**
	 * The remainder of a negative nextInt is negative, so Math.abs folds it into
	 * 0..exclusiveMax-1: -7 % 5 is -2, which gives 2. An exclusiveMax of 0 throws
	 * ArithmeticException.
	 */
	public static int random(int exclusiveMax)
	{
		return Math.abs(random.nextInt() % exclusiveMax);
	}

	public byte[] builtInPuzzleData;
	public byte[] responseBuf2;
	public byte[] responseBuf3;
	/**
	 * True while puzzles come from resource 1050 in builtInPuzzleData; set to false after
	 * onDataReceived stores a downloaded payload.
	 */
	public boolean useBuiltInPuzzles;
	public int puzzleOffset;
	public static int repeatTimer;
	public int cursor;
	public int nextPuzzleOffset;
	public int retries;

	public static String[] menuLabels;
	public static int lineCount;
	public static int firstLine;
	public static boolean canScrollDown;
	public static String titleText;
	public static String[] statValues;
	public static byte[] levelInfo;
	public static byte[] levelGrid;
	public static int panelX;
	public static int panelY;
	public static int panelWidth;
	public static int panelHeight;
	public static int panelExtraA;
	public static int panelExtraB;
	public static int titleTextId;
	public static int currentLevel;
	public static int menuIndex;
	public static int levelType = -1;
	public static int minIndex;
	public static int maxIndex;
	/**
	 * Each target is a level number below 100 or a command number of 100 and up, as handleCommand
	 * reads it; a backTarget of 100 makes updateGame skip the back command.
	 */
	public static int selectTarget;
	public static int leftTarget;
	public static int rightTarget;
	public static int backTarget;
	public static boolean menuMode = false;

	public static String messageText;
	public static int attemptsLeft;
	public static int payloadLength;
	public static boolean reportPending;
	public static int reportType = -1;
	public static int reportTypeSaved = -1;

	public static boolean running;

	public abstract boolean isTransitionDone(boolean releaseFirst);

	public abstract boolean isLoadDone(boolean releaseFirst);

	public abstract boolean isIntroDone();

	public abstract void resetScreen();

	public abstract int getSlotCount();

	public abstract void rebuildMenu();

	public abstract boolean handleDirections(boolean up,
												boolean down,
												boolean left,
												boolean right);

	public abstract boolean isInputReady();

	public abstract boolean isActionReady();

	public abstract void onEnterGame();

	public abstract void releaseResources();

	public abstract void drawStateScreen(Graphics g, boolean reset);

	public abstract void drawMenuItem(Graphics g, int y, int textId, int kind, int index);

	public abstract void drawProgress(Graphics g, int anim, int x, int y, int value, int max);

	public abstract void drawMessage(Graphics g);

	public abstract void drawLoading(Graphics g);

	public abstract void updateState();

	public abstract void startGame();

	public abstract void resumeGame();

	public abstract void openMainMenu();

	public abstract void endGame(boolean restart, boolean won);

	public abstract byte[] decodeData(byte[] data);

	public abstract void drawGame(Graphics g);

	/**
	 * Does the entry work for newState first, then calls leaveState while state still holds the
	 * old value, and only then switches. Entering state 4 in mode 2 stores attemptsLeft at record
	 * byte 22, which onDataReceived later compares against.
	 */
	public final void setScreen(int newState)
	{
		switch (newState)
		{
			default:
				break;
			case 3:
				updateSaveHeader();
				loadLevel(0);
				onEnterGame();
				break;
			case 4:
				if (gameMode == 2)
				{
					writeInt(recordData, 22, attemptsLeft);
				}
				setSoftKeys(-1, -1);
				break;
			case 5:
				startGame();
				break;
			case 6:
				setSoftKeys(-1, -1);
				break;
		}
		leaveState();
		state = newState;
		resetInput();
	}

	/**
	 * Wraps by one step only, which fits the ±1 directions its callers pass: with maxExclusive 5,
	 * index 5 becomes 0 and -1 becomes 4, but 7 also becomes 0.
	 */
	public static int wrapIndex(int index, int maxExclusive)
	{
		if (index >= maxExclusive)
		{
			index = 0;
		}
		if (index < 0)
		{
			index = maxExclusive - 1;
		}
		return index;
	}

	/**
	 * The screen is treated as 176 by 220 pixels throughout.
	 */
	public static void fillBlack(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
	}

	/**
	 * Returns sin(angle + 270), which is the negated cosine: 0 gives -257 and 90 gives 0. The
	 * loop only wraps downward, so angle must be at least -270.
	 */
	public static int cos(int angle)
	{
		for (angle += 270; angle > 360; angle -= 360)
		{
		}
		return sin(angle);
	}

	/**
	 * Takes degrees from 0 to 360 and returns the sine scaled by 256. The angle is folded into
	 * 0..90, and 804/180 converts degrees to radians in 8.8 fixed point (804 is close to pi*256).
	 * The Taylor terms x - x^3/6 + x^5/120 are then applied with shifts that keep the 1/256 unit.
	 * For 30 degrees, x is 134, the cubic term gives -6 and the fifth-order term gives 0, so the
	 * result is 128, which is 0.5.
	 */
	public static int sin(int angle)
	{
		boolean isPositive = angle <= 180;
		int adjusted;
		if (angle <= 90) adjusted = angle;
		else if (angle >= 270) adjusted = 360 - angle;
		else if (angle >= 180) adjusted = angle - 180;
		else adjusted = 180 - angle;
		int x = adjusted * 804 / 180;
		int sin = x + (-(x * x * x >> 16) / 6 + ((x * x * x >> 16) * (x * x >> 8) / 120 >> 8));
		return isPositive ? sin : -sin;
	}

	/**
	 * Both helpers work in 16.16 fixed point, where 65536 is 1.0: mulFixed(32768, 131072) is 65536
	 * (0.5 times 2), and divFixed(65536, 131072) is 32768. divFixed throws ArithmeticException
	 * when b is 0.
	 */
	public static long mulFixed(long a, long b)
	{
		return a * b >> 16;
	}

	public static long divFixed(long a, long b)
	{
		return (a << 16) / b;
	}

	public final int[] lerpPoint(int[] a, int[] b, int percent)
	{
		return lerpPoint(a[0], a[1], b[0], b[1], percent);
	}

	/**
	 * percent runs from 0 to 100, and integer division truncates toward zero: from (0,0) to
	 * (10,-5) at 50 gives (5,-2).
	 */
	public static int[] lerpPoint(int x1, int y1, int x2, int y2, int percent)
	{
		int[] out = new int[2];
		out[0] = x1 + percent * (x2 - x1) / 100;
		out[1] = y1 + percent * (y2 - y1) / 100;
		return out;
	}

	/**
	 * The x coordinate is at from[fromIndex] and the y at from[fromIndex + 2]; both are moved in
	 * place toward to.
	 */
	public final void scalePoint(int[] from, int fromIndex, int[] to, int percent)
	{
		int[] result = lerpPoint(from[fromIndex], from[fromIndex + 2],
				to[0], to[1], percent);
		from[fromIndex] = result[0];
		from[fromIndex + 2] = result[1];
	}

	/**
	 * weight is c1's share out of 256. Each channel's weighted sum fits in 16 bits, and its high
	 * byte is masked or shifted into place: weight 128 with 0xFF0000 and 0 gives a red sum of
	 * 32640, which comes out as 0x7F0000.
	 */
	public static int blendColor(int c1, int c2, int weight)
	{
		int w1 = weight;
		int w2 = 256 - weight;
		int r = w1 * ((c1 & 0xFF0000) >> 16) + w2 * ((c2 & 0xFF0000) >> 16);
		int g = w1 * ((c1 & 0xFF00) >> 8) + w2 * ((c2 & 0xFF00) >> 8);
		int b = w1 * (c1 & 0xFF) + w2 * (c2 & 0xFF);
		return ((r << 8) & 0xFF0000) + (g & 0xFF00) + (b >> 8);
	}

	/**
	 * Averages each channel by halving both colors before adding. The 0x7F7F7F mask drops the bit
	 * a shift carries in from the neighbouring channel, so 0xFFFFFF and 0 give 0x7F7F7F.
	 */
	public static int edgeColor(int c1, int c2)
	{
		return (c1 >> 1 & 0x7F7F7F) + (c2 >> 1 & 0x7F7F7F);
	}

	/**
	 * For 1234567, a comma goes in 4 characters from the start, giving 1234,567; insertAt then
	 * becomes 7, a second comma goes in at position 1 giving 1,234,567, and insertAt becomes 11,
	 * which ends the loop.
	 */
	public static String formatNumber(int value)
	{
		StringBuffer sb = new StringBuffer(Integer.toString(value));
		int insertAt = 3;
		while (insertAt < sb.length())
		{
			sb.insert(sb.length() - insertAt, ',');
			// one extra step for the comma just inserted
			insertAt++;
			insertAt += 3;
		}
		return sb.toString();
	}

	/**
	 * end is inclusive.
	 */
	public static void drawSpriteRange(Graphics g, Sprite[] sprites, int start, int end, int x, int y, int frame)
	{
		for (int i = start; i <= end; i++)
		{
			sprites[i].draw(g, x, y, frame);
		}
	}

	/**
	 * Big-endian: the most significant byte goes to offset, so 20 is stored as 0,0,0,20.
	 */
	public static void writeInt(byte[] buffer, int offset, int value)
	{
		for (int i = 3; i >= 0; i--)
		{
			buffer[offset + i] = (byte) (value & 0xFF);
			value >>= 8;
		}
	}

	/**
	 * Reads length bytes big-endian, each masked to unsigned. With length 2, the bytes FF FE give
	 * 65534, which readShortAt's cast turns back into -2.
	 */
	public static int readInt(byte[] buffer, int offset, int length)
	{
		int value = 0;
		for (int i = 0; i < length; i++)
		{
			value = (value << 8) | (buffer[offset + i] & 0xFF);
		}
		return value;
	}

	public final int readInt(byte[] buffer, int offset)
	{
		return readInt(buffer, offset, 4);
	}

	public final short readShortAt(byte[] buffer, int offset)
	{
		return (short) readInt(buffer, offset, 2);
	}

	public static void setSoundOption(int value)
	{
		soundPlayer.queuePlayer(value);
	}

	/**
	 * Reads row by row, 2 bytes per entry, into rows that must already be allocated, and returns
	 * the offset just past the table so reads can be chained.
	 */
	public final int readShortTable(short[][] out, int rows, int cols, byte[] buffer, int offset)
	{
		for (int r = 0; r < rows; r++)
		{
			for (int c = 0; c < cols; c++)
			{
				out[r][c] = readShortAt(buffer, offset);
				offset += 2;
			}
		}
		return offset;
	}

	/**
	 * Copies exactly dst.length bytes and returns the next source offset.
	 */
	public static int readBytes(byte[] src, byte[] dst, int offset)
	{
		for (int i = 0; i < dst.length; i++)
		{
			dst[i] = src[offset];
			offset++;
		}
		return offset;
	}

	public final int readShorts(byte[] buffer, short[] out, int offset)
	{
		for (int i = 0; i < out.length; i++)
		{
			out[i] = readShortAt(buffer, offset);
			offset += 2;
		}
		return offset;
	}

	public final int readInts(byte[] buffer, int[] out, int offset)
	{
		for (int i = 0; i < out.length; i++)
		{
			out[i] = readInt(buffer, offset);
			offset += 4;
		}
		return offset;
	}

	public final void verifySave()
	{
		if (!saveCorrupt)
		{
			saveCorrupt = saveCorrupt || !saveRecord(1, recordData);
		}
	}

	/**
	 * Writes saveData to slot 0 first. It then sets byte 8 to 0 when clearFlag is set and to 1
	 * otherwise, and rewrites record 1 only when the byte actually changed and revert is true. The
	 * null check covers the first resetSave, which calls this before recordData exists. A positive
	 * byte 8 makes executeAction's action 2 load level 26 and makes updateSaveHeader rewrite menu
	 * row 0.
	 */
	public final void updateSaveFlag(boolean clearFlag, boolean revert)
	{
		if (!saveCorrupt)
		{
			saveCorrupt = saveCorrupt || !saveRecord(0, saveData);
		}
		if (recordData != null)
		{
			byte oldValue = recordData[8];
			byte newValue = (byte) (clearFlag ? 0 : 1);
			recordData[8] = newValue;
			if (oldValue != newValue && revert)
			{
				verifySave();
			}
		}
	}

	public final void resetSave(boolean rebuildLook)
	{
		resetScreen();
		updateSaveFlag(true, false);
		// Layout: bytes 0..6 the look, 7 storage ok, 8 flag, 9, ints at 10, 14, 18 and 22, and
		// the serial at 82..113.
		recordData = new byte[kSaveSize];
		for (int i = 0; i < kSaveSize; i++) recordData[i] = 0;
		// -1 marks no saved look, so buildLookSprites builds a random one.
		recordData[1] = -1;
		// Byte 9 set to 1 and the int 20 at offset 10 match the built-in puzzle setup that
		// commands 103 and 113 use, where retries also starts at 20.
		recordData[9] = 1;
		newGame = true;
		writeInt(recordData, 10, 20);
		// Byte 7 records whether storage was still working when the record was made.
		recordData[7] = (byte) (saveCorrupt ? 0 : 1);
		if (!saveCorrupt)
		{
			verifySave();
		}
		if (rebuildLook)
		{
			// Building the look fills bytes 0..6 with random choices, because byte 1 is -1 at this
			// point.
			buildLookSprites();
			updateSaveHeader();
		}
	}

	public static void requestSave()
	{
		savePending = true;
	}

	public final void buildLookSprites()
	{
		// Save bytes map to buildLookSet in the same order buildLook stored them.
		if (recordData[1] >= 0)
		{
			playerSprites[0] = buildLookSet(recordData[0], recordData[3], recordData[1],
					recordData[5], recordData[4], recordData[2], recordData[6] == 1);
			// Restarts animation slot 0 with the set that belongs to the saved side.
			startAnim(0, recordData[0] == playerSide ? 1025 : 1024, 0);
		}
		else
		{
			playerSprites[0] = buildLook(0);
		}
	}

	/**
	 * Channels are widened to 16.16, where 255 becomes 65280, close to 1.0. Hue covers a full turn
	 * over 0..65536, with 10922 as one sixth, 21845 as one third and 43690 as two thirds. Greys
	 * return null because their hue is undefined. Saturation divides the channel range by 2L, or
	 * by 2-2L (131072 is 2.0) above half lightness. Pure red gives hue 0, lightness 32640 and
	 * saturation divFixed(65280, 65280), which is 65536.
	 */
	public static long[] rgbToHsl(byte[] rgb)
	{
		long red = (rgb[0] & 0xFF) << 8;
		long green = (rgb[1] & 0xFF) << 8;
		long blue = (rgb[2] & 0xFF) << 8;

		long max = Math.max(red, Math.max(green, blue));
		long min = Math.min(red, Math.min(green, blue));
		if (max == min)
		{
			return null;
		}
		long hue;
		if (max == red)
		{
			// When green is below blue, the red-based hue is negative, so a full turn of 65536 is
			// added.
			hue = (green >= blue) ? (10922L * (green - blue)) / (max - min)
					: 65536L + (10922L * (green - blue) / (max - min));
		}
		else if (max == green)
		{
			hue = 21845L + (10922L * (blue - red) / (max - min));
		}
		else
		{
			hue = 43690L + (10922L * (red - green) / (max - min));
		}
		long lightness = (max + min) >> 1;
		long saturation;
		if (lightness <= 32768L)
		{
			saturation = divFixed(max - min, lightness << 1);
		}
		else
		{
			saturation = divFixed(max - min, 131072L - (lightness << 1));
		}
		return new long[] {hue, saturation, lightness};
	}

	/**
	 * p1 and p2 are the upper and lower channel levels, and 393216 is 6.0. Each channel samples
	 * hue offset by +1/3, 0 or -1/3 of a turn, wrapped into 0..65536: it rises below 1/6, stays at
	 * p1 below 1/2, falls below 2/3, and otherwise stays at p2. Pure red (0, 65536, 32640) gives
	 * p1 65280 and p2 0. The red sample at 21845 takes p1, green at 0 takes p2, and blue wraps to
	 * 43691 and takes p2, so the result is 255,0,0.
	 */
	public static byte[] hslToRgb(long hue, long saturation, long lightness)
	{
		long p1 = (lightness < 32768L) ? mulFixed(lightness, 65536L + saturation)
				: lightness + saturation - mulFixed(lightness, saturation);
		long p2 = mulFixed(131072L, lightness) - p1;
		long[] tc = new long[3];
		tc[0] = hue + 21845L;
		tc[1] = hue;
		tc[2] = hue - 21845L;

		for (int i = 0; i < 3; i++)
		{
			if (tc[i] < 0L)
			{
				tc[i] = tc[i] + 65536L;
			}
			else if (tc[i] > 65536L)
			{
				tc[i] = tc[i] - 65536L;
			}
		}

		byte[] rgb = new byte[3];
		for (int i = 0; i < 3; i++)
		{
			if (tc[i] < 10922L)
			{
				tc[i] = p2 + mulFixed(p1 - p2, mulFixed(393216L, tc[i]));
			}
			else if (tc[i] < 32768L)
			{
				tc[i] = p1;
			}
			else if (tc[i] < 43690L)
			{
				tc[i] = p2 + mulFixed(p1 - p2, mulFixed(43690L - tc[i], 393216L));
			}
			else
			{
				tc[i] = p2;
			}
			rgb[i] = (byte) (tc[i] >> 8);
		}
		return rgb;
	}

	/**
	 * Recolors 3-byte RGB triples from index 3 onward. start sets how many trailing bytes the loop
	 * stays clear of: with 4, the last triple begins at length-4. hueShift is in degrees (90
	 * becomes 16384). A negative percent scales a value toward 0, and a positive one moves it that
	 * fraction of the way toward 1.0: saturation 32768 with +50 becomes 49152.
	 */
	public final void adjustColors(byte[] palette, int start, int hueShift, int satPercent, int litPercent)
	{
		for (int i = 3; i <= palette.length - start; i += 3)
		{
			byte[] rgb = {palette[i], palette[i + 1], palette[i + 2]};
			long[] hsl = rgbToHsl(rgb);
			if (hsl == null)
			{
				continue;
			}

			hsl[0] += hueShift * 65536 / 360;
			if (hsl[0] < 0L)
			{
				hsl[0] = hsl[0] + 65536L;
			}
			else if (hsl[0] > 65536L)
			{
				hsl[0] = hsl[0] - 65536L;
			}

			if (satPercent < 0)
			{
				hsl[1] = hsl[1] * (100 + satPercent) / 100L;
			}
			else
			{
				hsl[1] = hsl[1] + ((65536L - hsl[1]) * satPercent) / 100L;
			}

			if (litPercent < 0)
			{
				hsl[2] = hsl[2] * (100 + litPercent) / 100L;
			}
			else
			{
				hsl[2] = hsl[2] + ((65536L - hsl[2]) * litPercent) / 100L;
			}

			byte[] out = hslToRgb(hsl[0], hsl[1], hsl[2]);
			palette[i] = out[0];
			palette[i + 1] = out[1];
			palette[i + 2] = out[2];
		}
	}

	/**
	 * Maps min..max to 0..255 over bytes start to end-1 and clamps values outside that range. Min
	 * 32 and max 224 turn 128 into 96*255/192, which is 127. fillFromTable passes 0 and 0, so the
	 * early return leaves its palettes unchanged.
	 */
	public static void stretchContrast(byte[] palette, int start, int end, int min, int max, int unused)
	{
		int range = max - min;
		if (range == 0)
		{
			return;
		}
		for (int i = start; i < end; i++)
		{
			int v = palette[i] & 0xFF;
			palette[i] = (byte) (v <= min ? 0
					: v >= max ? 255
					: ((v - min) * 255) / range);
		}
	}

	/**
	 * The side picks which pair of resource bases is used. The palette is loaded, recolored and
	 * prepared before loadRecoloredSprites, which is handed that palette for its sprites; type
	 * offsets both ids.
	 */
	public final Sprite[] loadLookSprites(int side, int type, int hueShift, int satPercent, int litPercent, int min, int max, int unused)
	{
		int spriteBase = side == playerSide ? 4119 : 4112;
		int start = side == playerSide ? 4149 : 4142;
		byte[] palette = loadPaletteData(start + type);
		adjustColors(palette, 4, hueShift, satPercent, litPercent);
		stretchContrast(palette, 3, palette.length - 4, min, max, unused);
		preparePalette(palette);
		return loadRecoloredSprites(spriteBase + type, palette);
	}

	/**
	 * Works like loadLookSprites, but keeps the last 55 palette bytes out of the recoloring.
	 */
	public final Sprite[] loadSlotSprites(int side, int type, int hueShift, int satPercent, int litPercent, int min, int max, int unused)
	{
		int limit = side == playerSide ? 4131 : 4126;
		int spriteBase = side == playerSide ? 4101 : 4096;
		byte[] palette = loadPaletteData(limit + type);
		adjustColors(palette, 55, hueShift, satPercent, litPercent);
		stretchContrast(palette, 3, palette.length - 55, min, max, unused);
		preparePalette(palette);
		return loadRecoloredSprites(spriteBase + type, palette);
	}

	/**
	 * Draws from 0..max-1 until the value differs from column key of every player before limit. The
	 * loop can end only while fewer than max values are taken; limit is at most 2 here and max at
	 * least 5.
	 */
	public static int pickUniqueRandom(int limit, int key, int max)
	{
		int value = random(max);
		boolean conflict = true;
		while (conflict)
		{
			conflict = false;
			for (int i = 0; i < limit; i++)
			{
				if (playerStats[i][key] == value)
				{
					conflict = true;
					// conflict stays true after a redraw, so the outer loop checks the new value
					// against every player again.
					value = random(max);
				}
			}
		}
		return value;
	}

	/**
	 * Random look for one player. Hue shift, stretch range and slot variant differ from the earlier
	 * players. Player 0's choices also go into save bytes 0..6 so that buildLookSprites can rebuild
	 * it later.
	 */
	public final Sprite[] buildLook(int player)
	{
		int side = random(2);
		// Ranges: hueShift is 0..6 and unique in column 4, stretchRange is 0..4 and unique in
		// column 3, and slotVariant is 0..11 and unique in column 6. stretchMode, symbolSelector
		// and slotDir may repeat.
		int hueShift = pickUniqueRandom(player, 4, 7);
		int stretchRange = pickUniqueRandom(player, 3, 5);
		int stretchMode = random(3);
		int symbolSelector = random(5);
		int slotVariant = pickUniqueRandom(player, 6, 12);
		int slotDir = random(2);

		if (player == 0)
		{
			// The record byte order is 0 side, 1 stretchRange, 2 slotVariant, 3 hueShift, 4
			// symbolSelector, 5 stretchMode and 6 slotDir; adjustOption edits these same bytes.
			recordData[3] = (byte) hueShift;
			recordData[1] = (byte) stretchRange;
			recordData[5] = (byte) stretchMode;
			recordData[6] = (byte) slotDir;
			recordData[4] = (byte) symbolSelector;
			recordData[2] = (byte) slotVariant;
			recordData[0] = (byte) side;
		}

		// The row is filled so that later players avoid these values and so that updatePlayers can
		// read the side from column 2.
		playerStats[player][2] = side;
		playerStats[player][3] = stretchRange;
		playerStats[player][4] = hueShift;
		playerStats[player][5] = stretchMode;
		playerStats[player][7] = symbolSelector;
		playerStats[player][6] = slotVariant;
		playerStats[player][8] = slotDir;

		startAnim(player, side == playerSide ? 1025 : 1024, 0);
		return buildLookSet(side, hueShift, stretchRange, stretchMode,
				symbolSelector, slotVariant, slotDir != 0);
	}

	/**
	 * The three fills cover disjoint ranges that together fill the whole array. For the player
	 * side, fillFromTable writes 0..1, fillSprites writes 2..18 and fillFromQuadTable writes
	 * 19..43 (44 entries). For the other side the ranges are 0..1, 2..19 and 20..48 (49 entries).
	 */
	public final Sprite[] buildLookSet(int side, int hueShift, int stretchRange, int stretchMode,
										int symbolSelector, int slotVariant, boolean reverseSlots)
	{
		Sprite[] slot = new Sprite[side == playerSide ? 44 : 49];
		fillSprites(slot, side, stretchMode, reverseSlots);
		fillFromTable(slot, side, hueShift, symbolSelector);
		fillFromQuadTable(slot, side, stretchRange, slotVariant);
		return slot;
	}

	/**
	 * Fills dst[offset..inclusive] from src[start] onward, copying inclusive-offset+1 entries:
	 * (sprites, 3, dest, 4, 18) copies sprites[3..17] into dest[4..18].
	 */
	public static void copyRange(Object[] src, int start, Object[] dst, int offset, int inclusive)
	{
		System.arraycopy(src, start, dst, offset, inclusive - offset + 1);
	}

	public final void fillSprites(Sprite[] dest, int side, int stretchMode, boolean reverseSlots)
	{
		int spriteBase;
		int count;
		if (side == playerSide)
		{
			spriteBase = 4109;
			count = 18;
		}
		else
		{
			spriteBase = 4106;
			count = 19;
		}
		// stretchMode (0..2) picks one of three sprite resources that follow spriteBase.
		Sprite[] sprites = loadSprites(spriteBase + stretchMode);
		copyRange(sprites, 3, dest, 4, count);
		// With reverseSlots set, entries 2 and 3 take source sprites 0 and 1; when clear, both show
		// source sprite 2.
		if (reverseSlots)
		{
			copyRange(sprites, 0, dest, 2, 3);
		}
		else
		{
			for (int j = 2; j <= 3; j++)
			{
				dest[j] = sprites[2];
			}
		}
	}

	public final void fillFromTable(Sprite[] dest, int side, int index, int table)
	{
		// table picks the pairTable row that gives the hue, saturation and lightness change; index
		// picks the resource within the side. Only the first two loaded sprites are used.
		short[] entry = pairTable[table];
		Sprite[] highRes = loadLookSprites(side, index, entry[0], entry[1], entry[2], 0, 0, 0);
		copyRange(highRes, 0, dest, 0, 1);
	}

	public final void fillFromQuadTable(Sprite[] dest, int side, int type, int table)
	{
		int start;
		int end;
		if (side == playerSide)
		{
			start = 19;
			end = 43;
		}
		else
		{
			start = 20;
			end = 48;
		}
		// Each side has 12 rows, one per slot variant; entries 3 and 4 become the contrast stretch
		// bounds.
		short[] entry = quadTable[side * 12 + table];
		Sprite[] slot = loadSlotSprites(side, type, entry[0], entry[1], entry[2], entry[3], entry[4], 0);
		copyRange(slot, 0, dest, start, end);
	}

	public final void loadLevelData(int resourceId)
	{
		// Byte 0 is the number of levels, followed by 9 bytes per level. The rest is menu rows of
		// 4 bytes: label, action type or color, argument, and flags. count is already a byte count
		// (levels times 9).
		byte[] data = loadBytes(resourceId);
		int count = data[0] * 9;
		levelInfo = new byte[count * 9];
		for (int c = 1; c < count + 1; c++)
		{
			levelInfo[c - 1] = data[c];
		}
		int dataOffset = count + 1;
		levelGrid = new byte[data.length - dataOffset];
		for (int d = dataOffset; d < data.length; d++)
		{
			levelGrid[d - dataOffset] = data[d];
		}
		// With extendedLevels, a 4-byte row is inserted after the first five rows (bytes 0..19)
		// and every later row moves down by one. This is why loadLevel adds 1 to row ranges for
		// most level types and why executeAction checks row 5 of level 0.
		if (extendedLevels)
		{
			byte[] grid = new byte[levelGrid.length + 4];
			for (int g = 0; g < 20; g++)
			{
				grid[g] = levelGrid[g];
			}
			grid[20] = (byte) 172;
			grid[21] = 0;
			grid[22] = 9;
			grid[23] = 3;
			for (int g = 24; g < levelGrid.length + 4; g++)
			{
				grid[g] = levelGrid[g - 4];
			}
			levelGrid = grid;
		}
	}

	/**
	 * Sets the text panel rectangle for a level type; types without a case keep the previous
	 * values. currentLevel must already be set, because types 1, 5, 6 and 7 start 14 pixels lower
	 * when that level's byte 0 (its title text id) is positive.
	 */
	public static void setLevelLayout(int levelType)
	{
		switch (levelType)
		{
			case 0:
			case 2:
				panelX = 15;
				panelY = 148;
				panelWidth = 145;
				panelHeight = 42;
				break;
			case 1:
			case 5:
			case 6:
			case 7:
				panelX = 18;
				panelY = 76;
				panelWidth = 138;
				panelHeight = 114;
				panelExtraA = 88;
				panelExtraB = 76;
				if (levelInfo[currentLevel * 9 + 0] > 0)
				{
					panelY += 14;
					panelHeight -= 14;
				}
				if (levelType == 7)
				{
					panelWidth = 80;
				}
				break;
			case 3:
			case 4:
				panelX = 30;
				panelY = 87;
				panelWidth = 116;
				panelHeight = 48;
				panelExtraA = 88;
				panelExtraB = 90;
		}
	}

	/**
	 * The 9-byte level row holds: 0 title text, 1 level type, 2 and 3 the first and last menu row,
	 * 4 soft key text ids in two nibbles, 5 select target, 6 left target, 7 right target and 8
	 * back target.
	 */
	public final void loadLevel(int levelIndex)
	{
		// Cheat mode survives only a load of level 29, where onDataReceived shows its message.
		if (levelIndex != 29) cheatMode = false;
		resetInput();
		menuTimer = 0;
		int offset = levelIndex * 9;
		currentLevel = levelIndex;
		titleTextId = levelInfo[offset];
		// With extendedLevels, level types other than 1, 2 and 4 move their row range down by one
		// to skip the inserted row. Level 0 keeps its first row and only extends its last, so its
		// range takes in the inserted row 5.
		minIndex = extendedLevels && levelInfo[offset + 1] != 2 &&
				levelInfo[offset + 1] != 1 && levelInfo[offset + 1] != 4
				? (levelIndex == 0 ? levelInfo[offset + 2] : levelInfo[offset + 2] + 1)
				: levelInfo[offset + 2];
		menuIndex = minIndex;
		maxIndex = extendedLevels && levelInfo[offset + 1] != 2 &&
				levelInfo[offset + 1] != 1 && levelInfo[offset + 1] != 4
				? levelInfo[offset + 3] + 1 : levelInfo[offset + 3];
		levelType = levelInfo[offset + 1];
		selectTarget = levelInfo[offset + 5];
		if (cheatMode)
		{
			selectTarget = 100;
		}
		leftTarget = levelInfo[offset + 6];
		rightTarget = levelInfo[offset + 7];
		backTarget = levelInfo[offset + 8];
		if (cheatMode)
		{
			backTarget = 100;
		}
		setLevelLayout(levelType);
		int softKeys = levelInfo[offset + 4];
		// A byte of 0x52 gives a left key text of 5 and a right key text of 2.
		int left = (softKeys & 0xF0) >> 4;
		int right = softKeys & 0xF;
		setSoftKeys(cheatMode ? -1 : left, right);
		rebuildMenu();
		if (levelType == 7)
		{
			playerCount = 1;
		}
		// Entering level 1 clears flag byte 8 and switches menu row 0 back to action 2 through
		// updateSaveHeader.
		if (levelIndex == 1)
		{
			recordData[8] = 0;
			updateSaveHeader();
		}
		// These text-list types scroll with up and down in updateGame and use the shorter 150 ms
		// key repeat.
		menuMode = levelType == 1
				|| levelType == 4
				|| levelType == 5
				|| levelType == 6
				|| levelType == 2;
	}

	/**
	 * Returns the next row up to maxIndex whose flags share a bit with mask. If there is none,
	 * it returns index unchanged, and drawLevelRows uses that to end its loop.
	 */
	public static int nextAllowedIndex(int index, int mask)
	{
		int origin = index;
		while (true)
		{
			index++;
			if (index > maxIndex)
			{
				return origin;
			}
			if ((levelGrid[index * 4 + 3] & mask) != 0)
			{
				break;
			}
		}
		return index;
	}

	/**
	 * Mirrors nextAllowedIndex downward, stopping at minIndex and returning index unchanged when
	 * no lower row has a flag bit in mask.
	 */
	public static int prevAllowedIndex(int index, int mask)
	{
		int origin = index;
		do
		{
			index--;
			if (index < minIndex)
			{
				return origin;
			}
		}
		while ((levelGrid[index * 4 + 3] & mask) == 0);
		return index;
	}

	public final void handleCommand(int value, boolean back, boolean held)
	{
		// A level number is loaded and then matches no case. Numbers of 100 and up are commands;
		// back and held come from the key that sent the command.
		if (value < 100)
		{
			loadLevel(value);
		}
		switch (value)
		{
			default:
				break;
			case 101:
				executeAction();
				break;
			case 102:
				// During play, the flag is set to 1 and saved before event 3 goes to the
				// superclass.
				if (state == 5)
				{
					updateSaveFlag(false, true);
				}
				onEvent(3);
				break;
			case 103:
				// Starts over: the record is rebuilt with a new random look, and play uses the
				// built-in puzzles with 20 retries.
				resetSave(true);
				useBuiltInPuzzles = true;
				builtInPuzzleData = loadBytes(1050);
				retries = 20;
				puzzleOffset = 0;
				nextPuzzleOffset = 0;
				loadLevel(3);
				break;
			case 104:
				openMainMenu();
				break;
			case 105:
			case 106:
				// A held key is ignored, so holding the soft key does not toggle sound again.
				if (held)
				{
					return;
				}
				soundPlayer.setEnabled(value == 105);
				setSoundOption(8);
				// Goes to level 20 instead of level 0 when storage has failed.
				if (saveCorrupt)
				{
					loadLevel(20);
					break;
				}
				loadLevel(0);
				break;
			case 107:
				// A save requested by adjustOption or executeAction is written here before the
				// record leaves this screen. Back or a held key returns to level 3 or level 0;
				// confirming ends newGame and goes to nextState.
				if (savePending)
				{
					verifySave();
				}
				savePending = false;
				if (back || held)
				{
					if (nextState == 3)
					{
						loadLevel(3);
						break;
					}
					loadLevel(0);
				}
				else
				{
					newGame = false;
					loadLevel(nextState);
				}
				break;
			case 108:
				goToNextScreen();
				break;
			case 112:
				endGame(true, false);
				break;
			case 109:
				loadLevel(22);
				reportType = 0;
				reportTypeSaved = 0;
				break;
			case 111:
				loadLevel(22);
				reportType = reportTypeSaved;
				break;
			case 113:
				// Resets the built-in puzzle progress (counters at 10, 14 and 18, and flag byte 8)
				// and saves it, then falls through so that command 113 also enters the wait screen
				// like 114.
				recordData[9] = 1;
				useBuiltInPuzzles = true;
				builtInPuzzleData = loadBytes(1050);
				writeInt(recordData, 10, 20);
				writeInt(recordData, 14, 0);
				writeInt(recordData, 18, 0);
				puzzleOffset = 0;
				nextPuzzleOffset = 0;
				recordData[18] = 0;
				retries = 20;
				recordData[8] = 0;
				verifySave();
			/* FALLS through */
			case 114:
				setScreen(4);
		}
	}

	public final void adjustOption(int action, int direction)
	{
		boolean changed = true;
		switch (action)
		{
			case 15:
				// Changing side changes the sprite array length (44 or 49), so the whole look is
				// rebuilt rather than patched.
				recordData[0] = (byte) (1 - recordData[0]);
				buildLookSprites();
				break;
			case 16:
				// These bounds must match the ranges buildLook draws from: 3 stretch modes, 7 hue
				// shifts, 5 stretch ranges, 12 slot variants and 5 symbol selectors.
				recordData[5] = (byte) wrapIndex(recordData[5] + direction, 3);
				fillSprites(playerSprites[0], recordData[0], recordData[5], recordData[6] != 0);
				break;
			case 17:
			{
				byte side = recordData[0];
				recordData[3] = (byte) wrapIndex(recordData[3] + direction, 7);
				fillFromTable(playerSprites[0], side, recordData[3], recordData[4]);
				break;
			}
			case 18:
				recordData[1] = (byte) wrapIndex(recordData[1] + direction, 5);
				fillFromQuadTable(playerSprites[0], recordData[0], recordData[1], recordData[2]);
				break;
			case 19:
				recordData[2] = (byte) wrapIndex(recordData[2] + direction, 12);
				fillFromQuadTable(playerSprites[0], recordData[0], recordData[1], recordData[2]);
				break;
			case 20:
				recordData[4] = (byte) wrapIndex(recordData[4] + direction, 5);
				fillFromTable(playerSprites[0], recordData[0], recordData[3], recordData[4]);
				break;
			case 21:
				recordData[6] = (byte) (1 - recordData[6]);
				fillSprites(playerSprites[0], recordData[0], recordData[5], recordData[6] != 0);
				break;
			case 22:
				playerSprites[0] = buildLook(0);
				break;
			default:
				changed = false;
				break;
		}
		// Every edit only marks the record; command 107 writes it.
		if (changed)
		{
			requestSave();
		}
	}

	public final void executeAction()
	{
		if (!isActionReady())
		{
			return;
		}
		// Reads the selected menu row: byte 1 is the action type and byte 2 its argument.
		int i = menuIndex * 4;
		byte actionType = levelGrid[i + 1];
		byte actionArg = levelGrid[i + 2];
		finalLevelSelected = currentLevel == 0 && menuIndex == 5 && extendedLevels;
		switch (actionType)
		{
			case 0:
				loadLevel(actionArg);
				break;
			case 1:
				soundPlayer.setEnabled(!soundPlayer.isSoundEnabled());
				break;
			// A first game shows level 25 with a save pending and continues to level 1 through
			// command 107. Otherwise a set flag byte 8 leads to level 26 and a clear one to level
			// 1.
			case 2:
				if (newGame)
				{
					loadLevel(25);
					nextState = 1;
					savePending = true;
				}
				else
				{
					if (recordData[8] > 0)
					{
						loadLevel(26);
					}
					else
					{
						loadLevel(1);
					}
				}
				break;
			case 3:
				gameMode = 0;
				playerCount = 3;
				loadLevel(2);
				break;
			case 4:
				recordData[8] = 0;
				gameMode = 2;
				playerCount = 1;
				loadLevel(22);
				reportType = 1;
				reportTypeSaved = 1;
				break;
			case 5:
				recordData[8] = 0;
				gameMode = 3;
				playerCount = 1;
				goToNextScreen();
				break;
			case 7:
			case 8:
			case 9:
			case 10:
				// Types 7..10 set level to 0..3, and only type 10 plays with a single player.
				if (actionType == 10)
				{
					playerCount = 1;
				}
				recordData[8] = 0;
				level = actionType - 7;
				goToNextScreen();
				break;
			case 11:
				// Shows level 6 and returns to level 3 afterwards through command 107, requesting
				// a save only for a first game.
				loadLevel(6);
				if (newGame)
				{
					requestSave();
				}
				nextState = 3;
				break;
			case 12:
				openMainMenu();
				break;
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
				adjustOption(actionType, 1);
				break;
		}
	}

	public final void goToNextScreen()
	{
		// Level 19 while retries remain, otherwise level 21.
		loadLevel(retries > 0 ? 19 : 21);
	}

	/**
	 * The serial is the 32 bytes from offset 82 read as text, or NULL when byte 82 is 0. Report
	 * types 0 and 1 send different query values, and any other type sends nothing; onDataReceived
	 * handles the response.
	 */
	public final void sendReport()
	{
		messageText = null;
		String serial = recordData[82] == 0 ? "NULL" : new String(recordData, 82, 32);
		if (reportType == 0)
		{
			sendRequest("http://games.example/PuzzleServer/Wheel2008.php?SN="
					+ serial + "&BKT=" + 10, null);
		}
		else if (reportType == 1)
		{
			sendRequest("http://games.example/PuzzleServer/Wheel2008.php?SN="
					+ serial + "&BKT=" + 0 + "&GOTD=" + 1, null);
		}
		else
		{
			return;
		}
	}

	public final void updateGame()
	{
		int delay = menuMode ? 150 : 400;
		menuTimer += frameDelta;
		// A direction counts when newly pressed, or when held longer than delay. holdTime is reset
		// each time a direction fires, so a held key repeats about every 150 ms in menu mode and
		// every 400 ms otherwise.
		boolean up = wasPressed((byte) 1) || (isHeld((byte) 1) && holdTime > delay);
		boolean down = wasPressed((byte) 6) || (isHeld((byte) 6) && holdTime > delay);
		boolean left = wasPressed((byte) 2) || (isHeld((byte) 2) && holdTime > delay);
		boolean right = wasPressed((byte) 5) || (isHeld((byte) 5) && holdTime > delay);
		holdTime += frameDelta;
		if (up || down || right || left)
		{
			holdTime = 0;
		}
		// The report goes out once on a level of type 9 and is then disarmed by setting reportType
		// to -1.
		if (levelType == 9 && reportPending && reportType >= 0)
		{
			sendReport();
			reportType = -1;
		}
		// The subclass can take the directions and end the frame here.
		if (handleDirections(up, down, left, right))
		{
			return;
		}
		if (!isInputReady())
		{
			return;
		}
		boolean backHeld = isHeld((byte) 15);
		if (wasPressed((byte) 4))
		{
			// On level 16 this key does nothing and also skips the other keys for this frame.
			if (currentLevel == 16)
			{
				return;
			}
			handleCommand(rightTarget, true, false);
		}
		// Only one of these commands runs per frame. When backTarget is 100 outside menu mode, the
		// same key runs the selected row's action instead.
		if (isFirePressed(false))
		{
			handleCommand(selectTarget, false, false);
		}
		else if (wantsSelect())
		{
			handleCommand(leftTarget, false, backHeld);
		}
		else if (wasPressed((byte) 8) && backTarget != 100)
		{
			handleCommand(backTarget, false, false);
		}
		else if (wasPressed((byte) 8) && !menuMode)
		{
			executeAction();
		}
		if (menuMode)
		{
			if (up)
			{
				scrollList(true);
			}
			else if (down)
			{
				scrollList(false);
			}
		}
	}

	/**
	 * Rewrites menu row 0: with the flag set it becomes action 0 with argument 7 (load level 7),
	 * otherwise action 2, the new or continue game action in executeAction.
	 */
	public final void updateSaveHeader()
	{
		if (recordData[8] > 0)
		{
			levelGrid[1] = 0;
			levelGrid[2] = 7;
		}
		else
		{
			levelGrid[1] = 2;
		}
	}

	public static final String replaceAll(String source, String pattern, String replace)
	{
		int index;
		// Searches from the start after every replacement.
		while ((index = source.indexOf(pattern)) != -1)
		{
			source = new StringBuffer()
					.append(source.substring(0, index)).append(replace)
					.append(source.substring(index + pattern.length()))
					.toString();
		}
		return source;
	}

	/**
	 * Word-wraps texts start..end into lines no wider than the panel minus 5 pixels, filling an
	 * array of maxChars lines. Id -1 is titleText, 62 is messageText, and 63 is a built text that
	 * ends with the MIDlet-Version property. Text 75 has LSK and RSK replaced with texts 83 and
	 * 84. Scrolling is reset for the new lines.
	 */
	public final String[] createMenuLabels(int start, int end, int maxChars)
	{
		statValues = null;
		String[] lines = new String[maxChars];
		int lineIndex = 0;
		for (int id = start; id <= end; id++)
		{
			String text = id == -1 ? titleText
					: id == 63
					? new StringBuffer().append(getText(103)).append("\n")
					.append(getText(44)).append(" ")
					.append(midlet.getAppProperty("MIDlet-Version"))
					.toString()
					: id == 62 ? messageText : getText(id);
			if (id == 75)
			{
				text = replaceAll(text, "LSK", getText(83));
				text = replaceAll(text, "RSK", getText(84));
			}

			int pos = 0;
			int spacePos = 0;
			int maxWidth = panelWidth - 1 - 4;
			int length = text.length();
			while (pos < length)
			{
				int lineWidth = 0;
				boolean breakLine = false;
				// Adds character widths until the line is too wide or a newline is found; spacePos
				// ends on the first character that did not fit.
				while (lineWidth <= maxWidth && spacePos < length)
				{
					char c = text.charAt(spacePos);
					if (c == '\n')
					{
						breakLine = true;
						break;
					}
					lineWidth += charWidth(c);
					spacePos++;
				}
				if (spacePos < length && text.charAt(spacePos) == ' ' && spacePos > 0)
				{
					spacePos--;
				}
				int endPos;
				if (breakLine)
				{
					endPos = spacePos;
				}
				else if (spacePos == length)
				{
					endPos = length - 1;
				}
				else
				{
					// Breaks after the last space or period before the overflow. With neither, the
					// line is cut where it overflowed; when the break lies before this line's
					// start, it is cut one character earlier.
					endPos = Math.max(text.lastIndexOf(' ', spacePos),
							text.lastIndexOf('.', spacePos - 1));
					if (endPos == -1)
					{
						endPos = Math.min(spacePos, length - 1);
					}
					else if (endPos < pos)
					{
						endPos = spacePos - 1;
					}
				}
				lines[lineIndex] = text.substring(pos, endPos + 1).trim();
				// The next line starts after the break. trim removes the newline and any edge
				// spaces that were included.
				spacePos = pos = endPos + 1;
				lineIndex++;
			}
		}
		lineCount = lineIndex;
		firstLine = 0;
		canScrollDown = false;
		return lines;
	}

	public static void scrollList(boolean up)
	{
		if (up)
		{
			if (firstLine <= 0)
			{
				return;
			}
			firstLine--;
		}
		else
		{
			// Scrolling down needs canScrollDown, which the last drawListItems call sets.
			if (firstLine < lineCount - 1 && canScrollDown)
			{
				firstLine++;
			}
		}
	}

	public final void drawMenuList(Graphics g)
	{
		drawListItems(g, menuLabels);
	}

	public final void drawListItems(Graphics g, String[] items)
	{
		g.setClip(0, panelY, 176, panelHeight);
		int extra = 0;
		setFont(mainFont);
		int lineHeight = getFontHeight();
		// Text that fits is centred vertically. Overflowing text moves 2 pixels left and gets a
		// scroll bar.
		int extraHeight = panelHeight - lineCount * lineHeight;
		int y = panelY;
		if (extraHeight < 0)
		{
			extra = -2;
		}
		else
		{
			y += extraHeight >> 1;
		}
		int i = firstLine;
		while (i < lineCount && y < panelY + panelHeight)
		{
			if (items[i] != null)
			{
				int anchor = centerAnchor;
				if (statValues != null)
				{
					anchor = leftAnchor;
				}
				// Plain labels are centred in the panel. With statValues, labels are left-aligned
				// and values right-aligned at the panel's right edge.
				int xOffset = statValues == null ? (panelWidth - 4) / 2 + 1 : 0;
				drawText(g, items[i], panelX + extra + xOffset, y, anchor);
				if (statValues != null && statValues[i] != null)
				{
					drawText(g, statValues[i], panelX + extra + panelWidth, y, rightAnchor);
				}
			}
			y += lineHeight;
			i++;
		}
		// canScrollDown is true when the lines from firstLine onward are taller than the panel. i
		// then steps back one so the bar ends at the last line fully shown.
		canScrollDown = (lineCount - firstLine) * lineHeight > panelHeight;
		if (canScrollDown)
		{
			i--;
		}
		clipBottom(g);
		if (extraHeight < 0)
		{
			// The bar's top and bottom are proportional to line positions: height 114, 20 lines,
			// firstLine 5 and i 14 give 28 and 79.
			int p1 = firstLine * (panelHeight - 1) / lineCount;
			int p2 = i * (panelHeight - 1) / lineCount;
			g.setColor(4474111);
			g.fillRect(panelX + panelWidth - 4, panelY + p1, 3, p2 - p1);
			g.setColor(11184810);
			g.drawRect(panelX + panelWidth - 4 - 1, panelY, 3 + 1, panelHeight - 1);
		}
	}

	public static boolean isKeyDown(int mask)
	{
		return ((pressedKeys & mask) != 0);
	}

	public static boolean isKeyHeld(int mask)
	{
		return ((heldKeys & mask) != 0);
	}

	/**
	 * running prevents a second entry. The soft keys are saved here so endPlay can restore them
	 * after level 5 replaces them.
	 */
	public final void beginPlay()
	{
		if (!running)
		{
			soundPlayer.stopPlayback();
			running = true;
			fullRedraw = true;
			saveSoftKeys();
			loadLevel(5);
			resumeGame();
		}
	}

	public final void endPlay()
	{
		if (running)
		{
			running = false;
			restoreSoftKeys();
			// Setting bit 1 makes renderFrame force a full redraw on the next frame while play is
			// paused.
			pressedKeys |= 1;
			if (soundPlayer.stopPending)
			{
				WordGameCanvas.playSound(soundPlayer.lastStartedIndex);
			}
		}
	}

	public final String playerName(int index)
	{
		// Other players get a 1-based number: index 1 shows text 140 followed by 2.
		return index == 0 ? getText(139) : new StringBuffer().append(getText(140)).append(index + 1).toString();
	}

	public final void setPlayerType(int player, int type)
	{
		// The timer restarts so the new type needs more than 5 finished steps before updatePlayers
		// lets it change again. Types without a case keep the current animation.
		playerTimers[player] = 0;
		playerStats[player][1] = type;
		int animSlot = player;
		// Player 0's side comes from the save bytes because the player can edit it; the other
		// players use their own rows.
		int animSet = player > 0
				? (playerStats[player][2] == playerSide ? 1025 : 1024)
				: (recordData[0] == playerSide ? 1025 : 1024);
		switch (type)
		{
			default:
				break;
			case 0:
				startAnim(animSlot, animSet, 1 + random(2));
				break;
			case 8:
				startAnim(animSlot, animSet, 31);
				break;
			case 10:
				startAnim(animSlot, animSet, 0);
				break;
			case 11:
				startAnim(animSlot, animSet, 32);
				break;
			case 12:
				startAnim(animSlot, animSet, 36);
				break;
			case 14:
				startAnim(animSlot, animSet, 35);
				break;
			case 15:
				startAnim(animSlot, animSet, 33 + random(2));
				break;
		}
	}

	public final void resetPlayer(int player)
	{
		setPlayerType(player, 0);
	}

	public final void clearEffects()
	{
		for (int i = 0; i < playerCount; i++)
		{
			resetPlayer(i);
		}
	}

	public final void resetRound()
	{
		for (int i = 0; i < playerCount; i++)
		{
			setPlayerType(i, 10);
		}
	}

	public final void updatePlayers()
	{
		boolean type0Moved = false;
		boolean type10Moved = false;
		for (int i = 0; i < playerCount; i++)
		{
			// A player steps only when its current animation has finished.
			int done = !updateAnim(i, frameDelta) ? 1 : 0;
			int side = i == 0 ? recordData[0] : playerStats[i][2];
			int animSlot = i;
			int animSet = side == playerSide ? 1025 : 1024;
			// With speed 0, the random ranges stop below every transition value, so a type can
			// change only after more than 5 steps: type 1 draws 0..3 and cannot reach 4, 5 or 6.
			int speed = playerTimers[i] > 5 ? 1 : 0;
			if (done == 0)
			{
				continue;
			}
			switch (playerStats[i][1])
			{
				default:
					resetPlayer(i);
					break;
				case 0:
					// At most one type-0 player per frame moves to types 1..3, and at most one
					// type-10 player, with 1 chance in 3, moves to 11 or 12.
					if (!type0Moved)
					{
						type0Moved = true;
						setPlayerType(i, 1 + random(3));
					}
					break;
				case 1:
				{
					// Animation 1+r starts first. Types 5, 2 and 3 have no case in setPlayerType,
					// so that animation keeps playing after the type changes.
					int r = random(speed != 0 ? 7 : 4);
					startAnim(animSlot, animSet, 1 + r);
					if (r == 4)
					{
						setPlayerType(i, 5);
					}
					if (r == 5)
					{
						setPlayerType(i, 2);
					}
					if (r == 6)
					{
						setPlayerType(i, 3);
					}
					break;
				}
				case 2:
				{
					int r = random(speed != 0 ? 4 : 2);
					startAnim(animSlot, animSet, 8 + r);
					if (r == 2)
					{
						setPlayerType(i, 4);
					}
					else if (r == 3)
					{
						setPlayerType(i, 1);
					}
					break;
				}
				case 5:
				{
					int r = random(speed != 0 ? 5 : 4);
					startAnim(animSlot, animSet, 22 + r);
					if (r == 4)
					{
						setPlayerType(i, 1);
					}
					break;
				}
				case 3:
				{
					int r = random(speed != 0 ? 6 : 4);
					startAnim(animSlot, animSet, 12 + r);
					if (r == 4)
					{
						setPlayerType(i, 1);
					}
					else if (r == 5)
					{
						setPlayerType(i, 7);
					}
					break;
				}
				case 4:
				{
					int r = random(speed != 0 ? 4 : 3);
					startAnim(animSlot, animSet, 18 + r);
					if (r == 3)
					{
						setPlayerType(i, 2);
					}
					break;
				}
				case 7:
				{
					int r = random(speed != 0 ? 4 : 3);
					startAnim(animSlot, animSet, 27 + r);
					if (r == 3)
					{
						setPlayerType(i, 3);
					}
					break;
				}
				// Types 8 and 13 return to type 10 once their animation ends.
				case 8:
				case 13:
					setPlayerType(i, 10);
					break;
				case 10:
					if (!type10Moved && random(3) == 0)
					{
						type10Moved = true;
						setPlayerType(i, 11 + random(2));
					}
					break;
			}
			// Counts only finished animations, because unfinished ones skipped the loop body
			// above.
			playerTimers[i]++;
		}
	}

	public final void drawLevelRows(Graphics g)
	{
		int y = panelY;
		setFont(mainFont);
		int lineHeight = getFontHeight();
		int i;
		// Centring counts every row in the range, including rows whose flag bit 1 hides them.
		if ((i = (maxIndex - minIndex + 1) * lineHeight) < panelHeight)
		{
			y += (panelHeight - i) >> 1;
		}
		i = minIndex;
		int prev;
		do
		{
			prev = i;
			int offset = i * 4;
			byte color = levelGrid[offset + 1];
			byte flags = levelGrid[offset + 3];
			byte label = levelGrid[offset];
			if ((flags & 1) != 0)
			{
				drawMenuItem(g, y, label, color, i);
				y += lineHeight;
			}
			// The loop ends when nextAllowedIndex returns the same row, meaning no later visible
			// row exists.
			i = nextAllowedIndex(i, 1);
		}
		while (prev != i);
	}

	public static void clipBottom(Graphics g)
	{
		// Keeps drawing out of the 12-pixel soft key bar at the bottom.
		g.setClip(0, 0, 176, 220 - 12);
	}

	public final void drawBackground(Graphics g)
	{
		g.setClip(0, 0, 176, 220);
		int w = backgroundTile.getWidth();
		// Tiles the bar image across the width at y 208, then draws the soft key texts in the
		// bottomSprites font.
		for (int x = 0; x < 176; x += w)
		{
			g.drawImage(backgroundTile, x, 220 - 12, leftAnchor);
		}
		setFont(bottomSprites);
		int lsk = leftSoftKey;
		int rsk = rightSoftKey;
		if (lsk > 0)
		{
			drawText(g, getText(lsk), 2, 220 - 12, leftAnchor);
		}
		if (rsk > 0)
		{
			drawText(g, getText(rsk), 176 - 2, 220 - 12, rightAnchor);
		}
		redrawNeeded = false;
	}

	public static void setSoftKeys(int left, int right)
	{
		redrawNeeded = true;
		rightSoftKey = right;
		leftSoftKey = left;
	}

	public static void saveSoftKeys()
	{
		savedLeftKey = leftSoftKey;
		savedRightKey = rightSoftKey;
	}

	public static void restoreSoftKeys()
	{
		leftSoftKey = savedLeftKey;
		rightSoftKey = savedRightKey;
		redrawNeeded = true;
	}

	public final boolean isFirePressed(boolean requireBack)
	{
		return wasPressed((byte) 27) || (requireBack && wasPressed((byte) 8));
	}

	public final boolean wantsSelect()
	{
		return wasPressed((byte) 29) || wasPressed((byte) 15);
	}

	public final boolean checkAction(byte keyCode, boolean alternate)
	{
		return wasPressed(keyCode) || (alternate && isHeld(keyCode));
	}

	public final void tick()
	{
		// deltaTime is copied before the keys are polled; every timer in this class adds
		// frameDelta, in milliseconds.
		frameDelta = super.deltaTime;
		pollKeys();
		// States: 1 intro, 2 splash, 3 menus, 4 and 6 waits, 5 play. The setScreen calls below are
		// the only transitions.
		if (state <= 0)
		{
			setScreen(1);
			return;
		}
		if (state == 1)
		{
			if (isIntroDone())
			{
				setScreen(2);
				splashLeft = null;
				splashRight = null;
			}
			return;
		}
		if (state == 4)
		{
			// The wait screens end when their check returns false: state 4 moves on to play, and
			// state 6 moves on to the menus at nextState.
			if (!isLoadDone(true))
			{
				setScreen(5);
			}
			return;
		}
		if (state == 6)
		{
			if (!isTransitionDone(true))
			{
				setScreen(3);
				loadLevel(nextState);
			}
			return;
		}
		if (state == 2)
		{
			splashTime += frameDelta;
			updateAnim(4, frameDelta);
			// After 2000 ms the splash gives way to menu level 16 and its frames are dropped. The
			// code then falls through to the state 3 branch in the same tick.
			if (splashTime >= 2000)
			{
				setScreen(3);
				loadLevel(16);
				releaseResources();
				splashFrames = null;
			}
		}
		if (state == 3)
		{
			updateGame();
		}
		else if (state == 5)
		{
			// While playing, pressedKeys is replaced by keyState; renderFrame ORs it back in.
			pressedKeys = keyState;
			if (running)
			{
				updateGame();
			}
			else
			{
				// While paused with soft key text 7 shown, select or key 4 starts play; otherwise
				// the subclass updates the state.
				if (rightSoftKey == 7 && (wantsSelect() || wasPressed((byte) 4)))
				{
					beginPlay();
				}
				else
				{
					updateState();
				}
			}
		}
	}

	public final void renderFrame(Graphics g)
	{
		fullRedraw = super.forceRedraw;
		if (state <= 0)
		{
			return;
		}
		if (state == 1)
		{
			if (introFrames <= 0)
			{
				return;
			}
			fillBlack(g);
			// Subtraction binds tighter than the shift, so this is (176 - width) >> 1, which
			// centres the image pair.
			int x = 176 - splashLeft.getWidth() >> 1;
			int y = 220 - splashLeft.getHeight() >> 1;
			g.drawImage(splashLeft, x, y, leftAnchor);
			g.drawImage(splashRight, x + splashLeft.getWidth(), y, leftAnchor);
			drawProgress(g, 3, 88, 165, introFrames - 1, introSteps - 1);
			return;
		}
		if (state == 2)
		{
			try
			{
				// Each splash frame sleeps 500 ms on the drawing thread.
				Thread.sleep(500L);
			}
			catch (Exception ignored)
			{
			}
			fillBlack(g);
			drawSprite(g, splashFrames, 4, 88, 110, 0);
			return;
		}
		clipBottom(g);
		if (state == 4)
		{
			drawMessage(g);
		}
		else if (state == 6)
		{
			drawLoading(g);
		}
		else if (state == 3)
		{
			drawStateScreen(g, true);
		}
		else if (state == 5)
		{
			pressedKeys |= keyState;
			// The bit set by endPlay forces a full redraw on the first paused frame.
			if (isKeyDown(1) && !running)
			{
				fullRedraw = true;
			}
			drawGame(g);
			if (running)
			{
				drawStateScreen(g, false);
			}
		}
		if (redrawNeeded || fullRedraw)
		{
			drawBackground(g);
		}
	}

	public final void onDataReceived(int slot, byte[] data)
	{
		// With cheatMode, a transport error message is shown on level 29 instead of the response
		// being handled.
		if (errorMessage != null && cheatMode)
		{
			messageText = errorMessage;
			loadLevel(29);
			return;
		}
		byte[] decoded = null;
		if (slot >= 0 && data != null)
		{
			decoded = decodeData(data);
		}
		// A negative slot, null data or a failed decode all lead to level 23.
		if (decoded == null)
		{
			loadLevel(23);
			return;
		}
		if (gameMode == 2)
		{
			// Byte 22 holds the attemptsLeft written by setScreen(4). A response whose attemptsLeft
			// is nonzero and not above it goes to level 27.
			if (attemptsLeft > 0 && attemptsLeft <= readInt(recordData, 22))
			{
				loadLevel(27);
				return;
			}
			// Only the first payloadLength bytes are stored, so decoded must be at least that
			// long. In mode 2 they go to record 3: a write failure clears attemptsLeft and shows
			// level 24, an empty message goes to the wait screen, and a message is shown on level
			// 29.
			responseBuf3 = new byte[payloadLength];
			for (int i = 0; i < payloadLength; i++) responseBuf3[i] = decoded[i];
			if (!saveRecord(3, responseBuf3))
			{
				attemptsLeft = 0;
				loadLevel(24);
				return;
			}
			if (messageText == null || messageText.length() <= 0)
			{
				setScreen(4);
				return;
			}
			loadLevel(29);
			return;
		}
		responseBuf2 = new byte[payloadLength];
		for (int i = 0; i < payloadLength; i++) responseBuf2[i] = decoded[i];
		if (!saveRecord(2, responseBuf2))
		{
			loadLevel(24);
			return;
		}
		// Switches to downloaded puzzles: the counter at 10 becomes 10 to match retries, byte 9 is
		// cleared, progress is zeroed and saved, and the puzzle offsets restart.
		writeInt(recordData, 10, 10);
		recordData[9] = 0;
		writeInt(recordData, 14, 0);
		writeInt(recordData, 18, 0);
		recordData[8] = 0;
		verifySave();
		retries = 10;
		puzzleOffset = 0;
		nextPuzzleOffset = 0;
		useBuiltInPuzzles = false;
		setScreen(4);
	}

	public final void onEvent(int event)
	{
		// Event 0 initialises the class: it sizes playerStats from getSlotCount, sets the
		// superclass timer limits and creates random. Event 1 resumes a paused game that shows
		// soft key text 7. Event 5 re-queues the last sound on level 0. Every event is then passed
		// to the superclass.
		if (event == 0)
		{
			new AudioPlayer(this, 10);
			playerStats = new int[3][getSlotCount()];
			super.minTimer = 15;
			super.maxTimer = 200;
			// random needs this event to have run first.
			random = new Random();
		}
		else if (event == 1)
		{
			if (state == 5 && rightSoftKey == 7)
			{
				beginPlay();
			}
		}
		else if (event == 5)
		{
			if (bonusCount == 0 && currentLevel == 0 && soundPlayer.stopPending)
			{
				soundPlayer.queuePlayer(soundPlayer.lastStartedIndex);
			}
		}
		super.onEvent(event);
	}
}
