/*
 * Runs a wheel-spinning letter-puzzle game on a MIDP canvas: staged resource loading for the
 * intro, the game and the menu, a menu state machine, and an in-game state machine, with all
 * drawing done here. Most state sits in static fields that update and draw code both read:
 * cellState and puzzleChars for the 52-cell board, letterCounts, the per-player playerStats rows,
 * and the wheel angle and speed. setState resets the shared timers and cursor, then sets layers,
 * soft keys and messages for the new state. updateState then advances that state each frame by
 * frameDelta and calls setState to move on. Computer players (every player index above 0) choose
 * options, letters and solve attempts from weight tables and per-round random skill rolls.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class WordGameCanvas extends WheelGame
{
	/**
	 * Wedge indices (0..23) that carry the two bonus markers while bonusAAvailable or
	 * bonusBAvailable is set. revealChosenLetter, afterReveal, finishBonusWedge and drawWheel all
	 * compare wedgeIndex against these values.
	 */
	public static int bonusSlotA = 6;
	public static int bonusSlotB = 20;
	/**
	 * Colour table read from the packed tables resource. drawWheel indexes it directly by
	 * slotColors; drawSmallWheel adds 14 to any colour index below 28 before looking it up.
	 */
	public static final int[] palette = new int[35];
	/**
	 * The four colour rows and the four value rows below are 24-wedge wheel layouts. isIntroDone
	 * fills them through the wheelColorRows and wheelValueRows aliases, and loadWheelLayout copies
	 * one row of each into slotColors and slotValues.
	 */
	public static final byte[] wheelColors0 = new byte[24];
	public static final byte[] wheelColors1 = new byte[24];
	public static final byte[] wheelColors2 = new byte[24];
	public static final byte[] wheelColors3 = new byte[24];
	/**
	 * Negative wedge values are codes rather than money. -1 zeroes the round score and ends the
	 * turn, -2 only ends the turn, -3 pays 500 and then leads to state 12, -4 pays 1000 and offers
	 * the special choice, and -5 is drawn with the marker sprite.
	 */
	public static final short[] wheelValues0 = new short[24];
	public static final short[] wheelValues1 = new short[24];
	public static final short[] wheelValues2 = new short[24];
	public static final short[] wheelValues3 = new short[24];
	/**
	 * Number of tableRows (row i holds i+1 bytes). It also caps the per-word reveal and length
	 * counts used as indices into those rows.
	 */
	public static int maxLevel = 10;
	/**
	 * Upper bound on tracked words. Word numbers are clamped to gridSize-1 before they index
	 * wordRevealed or computerSkill.
	 */
	public static int gridSize = 12;
	/**
	 * Half-heights of the dialog box as it opens, indexed by menuTimer/30. At the last entry, 25,
	 * the box fills y 85..135, a height of 51.
	 */
	public static final int[] fillSteps = { 0, 1, 3, 6, 10, 13, 17, 21, 25 };
	/**
	 * Per-player x of the contestant figure drawn at y 146; panelTargets reuses these values as
	 * the wedge-card destination.
	 */
	public static final int[] leftX = { 33, 88, 139 };
	/**
	 * Per-player x at which drawPlayerScore centres the score text.
	 */
	public static final int[] midX = { 37, 88, 139 };
	/**
	 * The four corners topA..topD are where the wedge card starts; drawWedgeCard interpolates each
	 * one toward the current player's panelTargets entry.
	 */
	public static final int[] topA = { 81, 174 };
	public static final int[] topB = { 71, 98 };
	public static final int[] topC = { 95, 174 };
	public static final int[] topD = { 105, 98 };
	/**
	 * Start points of the card's label sprite. centerB is used only for the bonus-B wedge.
	 */
	public static final int[] centerA = { 88, 114 };
	public static final int[] centerB = { 88, 118 };
	public static final int[][] panelTargets = { { leftX[0], 146 }, { leftX[1], 146 }, { leftX[2], 146 } };
	/**
	 * Per-player x of the letter card drawn by drawLetterCard.
	 */
	public static final int[] rowX = { 55, 64, 120 };
	/**
	 * Widths of the four option sprites. drawOptions subtracts these from 176 to space the
	 * available options evenly.
	 */
	public static final int[] panelWidths = { 34, 57, 30, 32 };
	public static final int[] spinTable;
	public static final int[] spinTableB;
	public static final int[][] slotTargets;
	public static final int[][] slotTargets2;
	public static final int[][] slotTargets3;
	public static byte[] letterValues;
	public static byte[] bonusLetters;
	public static byte[] bonusLetters2;
	public static byte[] rankLimits;
	public static byte[][] tableRows;
	public static short[][] wheelValueRows;
	public static byte[][] wheelColorRows;
	/**
	 * Milliseconds per particle physics step in updateBursts.
	 */
	public static int tickDivisor;
	/**
	 * Six firework bursts, each owning 60 consecutive slots of the 360-entry particle arrays.
	 * Positions and velocities are fixed point with 8 fraction bits.
	 */
	public static boolean[] burstActive;
	public static int[] particleX;
	public static int[] particleY;
	public static int[] prevX;
	public static int[] prevY;
	public static int[] velX;
	public static int[] velY;
	/**
	 * Counts down by 3 per physics step. drawBursts uses it as colour intensity and stops the
	 * burst once any of its particles falls to 80 or below.
	 */
	public static short[] particleLife;
	/**
	 * Three-bit colour mask per particle: bit 4 red, bit 2 green, bit 1 blue.
	 */
	public static byte[] particleFlags;
	public int burstTimer;
	public static Sprite[] wheelSprites;
	public static Sprite[] wheelSpritesB;
	public static Sprite[] hudSprites;
	public static Sprite[] optionSprites;
	public static Sprite[] bonusASprites;
	public static Sprite[] bonusBSprites;
	public static Sprite[] iconSprites;
	public static Sprite[] jackpotFont;
	public static Sprite[] statusSprites;
	public static Sprite[] barSprites;
	public static Sprite[] sideSprites;
	public static Sprite[][] podiumSprites;
	public static Sprite[] pointerSprites;
	public static Sprite[][] contestantSprites;
	public static Sprite[] messageFont;
	public static Sprite[] bannerFont;
	public static Sprite[] dimFont;
	public static Sprite[][] scoreFonts;
	public static Sprite[] amountFont;
	public static Sprite[] frameSprites;
	public static Sprite[] boardSprites;
	public static Sprite[] markerSprites;
	public static Sprite[] menuSprites;
	/**
	 * MIDI buffer sized by buildMidi(120). buildTickSound rewrites its event area before every
	 * spin.
	 */
	public static byte[] midiData;
	/**
	 * Board text for the 52 cells, laid out as rows of 12, 14, 14 and 12; '\0' marks an unused
	 * cell.
	 */
	public static char[] puzzleChars;
	/**
	 * Letters typed by the human while solving; solvePuzzle compares them against puzzleChars.
	 */
	public static char[] guessedChars;
	public static String category;
	/**
	 * Occurrences of each letter A..Z in the current puzzle; -1 once the letter has been called.
	 */
	public static byte[] letterCounts;
	/**
	 * Money won in each of the six rounds, shown by buildGameStats and saved by storeState.
	 */
	public static int[] roundScores;
	/**
	 * Wedge under the pointer after a spin. -1 means none, and -999 marks option 3, which reuses
	 * the last wedge value.
	 */
	public int wedgeIndex;
	public int wedgeValue;
	/**
	 * Jackpot shown by drawPrize. Values of 0 or below hide it, and addToPrize only grows it while
	 * it is positive.
	 */
	public int prizeAmount = 5000;
	public int bonusPrize;
	/**
	 * Per-cell state codes: 0 empty, 1 blank tile, 2-4 intro sweep frames, 5 hidden letter, 6
	 * revealed and waiting, 7 flashing, 8 turning, 9 shown, 10 guessed. Bit 0x10 asks drawBoard to
	 * repaint the cell, so 21, 25 and 26 are states 5, 9 and 10 with that bit set.
	 */
	public static byte[] cellState;
	/**
	 * Player whose score is replaced by the marker sprite after a lost turn, or -1 for none.
	 */
	public int markedPlayer = -1;
	public static String message;
	public static String roundTitle;
	public static String recordTitle;
	public static String recordSubtitle;
	/**
	 * Turns left in single-player play. startRound sets it to 5, and useTurn ends the round when
	 * it reaches 0.
	 */
	public static int turnsLeft;
	public static int chosenLetter;
	/**
	 * Cell currently flashing in states 7 and 27; -1 before the first one is chosen.
	 */
	public static int revealIndex;
	public static int roundStarter;
	public static int nextStarter;
	public static int round;
	/**
	 * lightsOn runs one cycle of the board light animation and then hands over to lightsFlash.
	 * lightsOn stays set only while gameState is 19.
	 */
	public static boolean lightsOn;
	public static boolean lightsFlash;
	public static boolean groundHidden;
	public static boolean solveBonus;
	public static boolean meterRising;
	public static int lastWedgeValue;
	/**
	 * 1 when the last hidden vowel was found, 2 when the last consonant was. The next entry to
	 * state 1 or 12 shows notice state 37 and clears it.
	 */
	public static int letterTypeExhausted;
	public static boolean computerTurn;
	public static int tossUpPlayer;
	/**
	 * Distinct consonants, and below that distinct vowels, still hidden in the puzzle. setupPuzzle
	 * counts them and revealChosenLetter decrements them.
	 */
	public static int consonantsLeft;
	public static int vowelsLeft;
	public static int consonantsCalled;
	public static int vowelsCalled;
	/**
	 * Hidden letter cells against all letter cells of the puzzle. Their ratio drives the
	 * computer's solve odds and the mode-3 prize.
	 */
	public static int lettersHidden;
	public static int lettersTotal;
	/**
	 * Shared cursor: the sweep column in state 0, and the cell that receives the next typed letter
	 * while solving. findNextBlank sets it to 100 when no blank remains.
	 */
	public static int revealPos;
	public int cursorX = 0;
	public int cursorY = 0;
	public static int spinTimer;
	/**
	 * Host animation selector (0..7) kept by setHostState. While it is 7, drawStatus shows the
	 * spin meter instead of the category.
	 */
	public static int hostState;
	/**
	 * messageShown is the requested visibility of the message bar and messageOpen marks it fully
	 * open. messageHeight slides between 0 and 30 over 300 ms in updateMessage.
	 */
	public static boolean messageShown;
	public static boolean messageOpen;
	public static boolean messageFixed;
	public static int messageTimer;
	public static int prevMessageHeight;
	public static int messageHeight;
	/**
	 * Number of cells that matched the last called letter; special wedge payouts multiply it by
	 * 1000.
	 */
	public static int letterHits;
	public static boolean bonusEligible;
	public static int clockToggle;
	/**
	 * Spin meter level, 0..100, swept up and down in states 2 and 22.
	 */
	public static int spinPower;
	public static int spinTicks;
	/**
	 * Wheel rotation in whole degrees, kept in 0..359. spinSpeed holds degrees per 50 ms tick with
	 * 8 fraction bits, and spinFraction carries the fractional remainder between ticks.
	 */
	public static int wheelAngle;
	public static int wheelCenterY;
	public static int spinSpeed;
	public static int spinFraction;
	/**
	 * Per-player rolls of 0..99 redrawn every round. Index 0 feeds the solve decision and index 1
	 * the caution test. Index 2+w covers word w and is set to -1 once that word counts as known.
	 */
	public static byte[][] computerSkill;
	public static short[] slotValues;
	public static byte[] slotColors;
	public static boolean bonusAAvailable;
	public static boolean bonusBAvailable;
	/**
	 * Set by endTurn when a lost turn meets flag bit 1 in playerStats[..][13]. State 13 then
	 * offers state 11 instead of passing play on.
	 */
	public static boolean keepTurn;
	/**
	 * The -4 wedge is live until hitSpecialWedge turns it into a plain 500 wedge.
	 */
	public static boolean specialAvailable;
	/**
	 * Letters chosen in the bonus round, -1 for an empty slot. There are 4 slots, or 5 when flag
	 * bit 2 is held; the last slot is reserved for the vowel.
	 */
	public int[] pickedLetters;
	public int pickedCount;
	/**
	 * Round-intro wedge progress, 0..100, driven by advanceIntro and read by drawRoundIntro.
	 */
	public int[] slotHeat = new int[24];
	public static int[] tileA;
	public static int[] tileB;
	public static int[] tileC;
	public static int[] tileD;
	/**
	 * Per-word letter counts, per-word shown counts and the word number of each cell (-1 for empty
	 * cells), built by indexWords.
	 */
	public static byte[] wordLengths;
	public static byte[] wordRevealed;
	public static byte[] cellWord;
	public static int wordCount;
	/**
	 * Sums of letterValues over the letters not yet called: all letters, consonants only, letters
	 * in bonusLetters, and letters in bonusLetters2. startRound resets them and revealChosenLetter
	 * subtracts from them.
	 */
	public static int weightAll;
	public static int weightConsonants;
	public static int weightCommon;
	public static int weightRare;
	public static Image backgroundImage;
	public static Sprite[] menuTileSprites;
	public static Sprite[] menuFrameSprites;
	public static Sprite[] menuIconSprites;
	public static Sprite[] menuFont;
	/**
	 * Letter card phase: 0 opening, 1 showing the letter, 2 closing, 3 hidden.
	 */
	public static int letterCardState;
	public static int letterCardPlayer;
	private static final byte[] midiHeader;
	private static final byte[] midiFooter;
	private static final byte[] midiNoteOn;
	private static final byte[] midiNoteOff;
	/**
	 * One event is a two-byte delta, the note-off template, a zero byte and one more template
	 * copy, so midiEventLength is 2+11+11+1 = 25.
	 */
	private static final int midiBaseLength;
	private static final int midiEventLength;

	public WordGameCanvas(MIDlet midlet)
	{
		super(midlet);
	}

	/**
	 * Starts the animations shared by every screen. isIntroDone and the two release paths call it
	 * so those slots are running again after a swap.
	 */
	private void setupScreen()
	{
		startAnim(7, 1028, 0);
		setAnimLoops(7, 5);
		startAnim(36, 1026, 1);
		startAnim(29, 1026, 5);
		startAnim(0, recordData[0] == playerSide ? 1025 : 1024, 0);
		startAnim(3, 1029, 1);
	}

	/**
	 * Loads the intro in stages, one case per call, advancing introFrames. It returns true only
	 * after step 5 has run. Step 4 neither advances nor returns true while isTransitionDone still
	 * has menu steps to load.
	 */
	public final boolean isIntroDone()
	{
		switch (introFrames)
		{
		case 0:
			splashLeft = loadImage(1047);
			splashRight = loadImage(1046);
			loadAnimSet(1029);
			setAnimSetCached(1029, true);
			startAnim(3, 1029, 1);
			progressSprites = loadSprites(1039);
			break;
		case 1:
		{
			loadTexts(1051);
			loadLevelData(1031);
			// The packed tables must be read in exactly this order, because each read resumes at
			// the offset returned by the previous one.
			byte[] tables = loadBytes(1030);
			pairTable = new short[5][3];
			quadTable = new short[24][5];
			int pos = readShortTable(pairTable, 5, 3, tables, 0);
			pos = readShortTable(quadTable, 24, 5, tables, pos);
			pos = readInts(tables, palette, pos);
			for (int i = 0; i < wheelValueRows.length; i++)
			{
				pos = readShorts(tables, wheelValueRows[i], pos);
				pos = readBytes(tables, wheelColorRows[i], pos);
			}
			pos = readBytes(tables, letterValues, pos);
			pos = readBytes(tables, bonusLetters, pos);
			pos = readBytes(tables, bonusLetters2, pos);
			pos = readBytes(tables, rankLimits, pos);
			for (int i = 0; i < maxLevel; i++)
			{
				// Row i of the threshold table holds i+1 entries, indexed later by a revealed
				// count that never exceeds the word length.
				tableRows[i] = new byte[i + 1];
				pos = readBytes(tables, tableRows[i], pos);
			}
			break;
		}
		case 2:
			saveData = loadRecord(0);
			recordData = loadRecord(1);
			// A missing record is rebuilt by resetSave before its bytes are read below.
			if (recordData == null)
			{
				resetSave(false);
			}
			if (recordData[1] == -1)
			{
				newGame = true;
			}
			// Byte 9 of the record picks the built-in puzzle resource; otherwise puzzles come from
			// record 2. A missing record 2 sets retries to 0.
			useBuiltInPuzzles = recordData[9] == 1;
			puzzleOffset = readInt(recordData, 14);
			retries = readInt(recordData, 10);
			nextPuzzleOffset = readInt(recordData, 18);
			if (useBuiltInPuzzles)
			{
				builtInPuzzleData = loadBytes(1050);
				break;
			}
			responseBuf2 = loadRecord(2);
			if (responseBuf2 == null)
			{
				retries = 0;
			}
			break;
		case 3:
			loadAnimSet(1025);
			loadAnimSet(1024);
			setAnimSetCached(1025, true);
			setAnimSetCached(1024, true);
			splashFrames = loadSprites(1036);
			loadAnimSet(1027);
			startAnim(4, 1027, 0);
			mainFont = loadSprites(1033);
			bottomSprites = loadSprites(1035);
			backgroundTile = loadImage(1048);
			menuSprites = loadSprites(1032);
			tileSprites = loadSprites(1037);
			letterFont = loadSprites(1034);
			loadAnimSet(1026);
			loadAnimSet(1028);
			setAnimSetCached(1026, true);
			setAnimSetCached(1028, true);
			setupScreen();
			break;
		case 4:
			if (this.isTransitionDone(false))
			{
				return false;
			}
			break;
		case 5:
			buildLookSprites();
			break;
		default:
			return true;
		}
		introFrames++;
		return false;
	}

	/**
	 * Loads game assets one step per call. Unlike isIntroDone, it returns true while work remains
	 * and false once all 13 steps are done; drawMessage shows gameLoadStep out of 13.
	 */
	public final boolean isLoadDone(boolean releaseFirst)
	{
		switch (gameLoadStep)
		{
		case 0:
			// When coming from the menu, menu and shared assets are freed first to make room for
			// the game sets.
			if (releaseFirst)
			{
				releaseMenuResources();
				releaseSharedResources();
				setupScreen();
			}
			if (recordData[8] == 0)
			{
				verifySave();
			}
			break;
		case 1:
			wheelSprites = loadSprites(3102);
			break;
		case 2:
			wheelSpritesB = loadSprites(3103);
			break;
		case 3:
			hudSprites = loadSprites(3101);
			break;
		case 4:
			messageFont = loadSprites(3091);
			amountFont = loadSprites(3090);
			scoreFonts = new Sprite[3][];
			scoreFonts[0] = loadSprites(3094);
			// Player 1 and 2 variants are recoloured copies of the same sprite set, built from a
			// colour map resource.
			scoreFonts[1] = loadRecoloredSprites(3094, loadBytes(3130));
			scoreFonts[2] = loadRecoloredSprites(3094, loadBytes(3129));
			dimFont = loadSprites(3093);
			break;
		case 5:
			optionSprites = loadSprites(3085);
			break;
		case 6:
			bonusASprites = loadSprites(3096);
			bonusBSprites = loadSprites(3105);
			iconSprites = loadSprites(3097);
			jackpotFont = loadSprites(3092);
			statusSprites = loadSprites(3089);
			break;
		case 7:
			barSprites = loadSprites(3088);
			sideSprites = loadSprites(3086);
			frameSprites = loadSprites(3104);
			break;
		case 8:
		{
			contestantSprites = new Sprite[3][];
			contestantSprites[0] = loadSprites(3098);
			contestantSprites[1] = loadRecoloredSprites(3098, loadBytes(3133));
			contestantSprites[2] = loadRecoloredSprites(3098, loadBytes(3131));
			break;
		}
		case 9:
		{
			podiumSprites = new Sprite[3][];
			podiumSprites[0] = loadSprites(3099);
			podiumSprites[1] = loadRecoloredSprites(3099, loadBytes(3136));
			podiumSprites[2] = loadRecoloredSprites(3099, loadBytes(3134));
			pointerSprites = loadSprites(3100);
			boardSprites = loadSprites(3087);
			break;
		}
		case 10:
			bannerFont = loadSprites(3095);
			markerSprites = loadSprites(3106);
			break;
		case 11:
			loadAnimSet(3075);
			loadAnimSet(3076);
			loadAnimSet(3072);
			loadAnimSet(3078);
			loadAnimSet(3079);
			loadAnimSet(3082);
			loadAnimSet(3074);
			loadAnimSet(3084);
			loadAnimSet(3073);
			loadAnimSet(3077);
			startAnim(8, 1028, 0);
			startAnim(9, 1028, 2);
			startAnim(13, 1028, 2);
			startAnim(14, 1028, 4);
			startAnim(17, 1028, 14);
			clockToggle = 0;
			startAnim(20, 3075, 0);
			startAnim(38, 1029, 0);
			startAnim(40, 3082, 0);
			startAnim(46, 3082, 1);
			startAnim(47, 3074, 0);
			startAnim(52, 1026, 7);
			startAnim(54, 3077, 0);
			break;
		case 12:
			soundPlayer.load(1, 3137, 1, 0);
			soundPlayer.load(2, 3138, 1, 0);
			soundPlayer.load(3, 3139, 1, 0);
			soundPlayer.load(4, 3140, 1, 0);
			soundPlayer.load(5, 3141, 1, 0);
			soundPlayer.load(6, 3142, 1, 0);
			soundPlayer.load(7, 3143, 1, 0);
			soundPlayer.load(8, 3144, 1, 0);
			// The buffer is sized for 119 events so buildTickSound can rewrite it in place before
			// each spin.
			midiData = buildMidi(120);
			break;
		default:
			return false;
		}
		gameLoadStep++;
		return true;
	}

	/**
	 * Frees everything isLoadDone created and rewinds gameLoadStep so the next load starts again
	 * at step 0. Player sprite 0 is kept; the other players' sprites are rebuilt at game start.
	 */
	private static void releaseGameResources()
	{
		for (int i = 0; i <= 8; i++)
		{
			soundPlayer.releasePlayer(i);
		}
		wheelSprites = null;
		wheelSpritesB = null;
		hudSprites = null;
		messageFont = null;
		amountFont = null;
		scoreFonts = null;
		contestantSprites = null;
		podiumSprites = null;
		pointerSprites = null;
		optionSprites = null;
		bonusASprites = null;
		bonusBSprites = null;
		iconSprites = null;
		jackpotFont = null;
		statusSprites = null;
		barSprites = null;
		sideSprites = null;
		bannerFont = null;
		frameSprites = null;
		boardSprites = null;
		markerSprites = null;
		dimFont = null;
		for (int i = 1; i < playerCount; i++)
		{
			playerSprites[i] = null;
		}
		gameLoadStep = 0;
		midiData = null;
	}

	/**
	 * Menu counterpart of isLoadDone with 9 steps and the same return rule: true while steps
	 * remain. drawLoading shows progress out of 9.
	 */
	public final boolean isTransitionDone(boolean releaseFirst)
	{
		switch (menuLoadStep)
		{
		case 0:
			if (releaseFirst)
			{
				releaseGameResources();
				releaseSharedResources();
				setupScreen();
			}
			break;
		case 1:
			verifySave();
			break;
		case 2:
			backgroundImage = loadImage(2058);
			break;
		case 3:
			menuTileSprites = loadSprites(2054);
			break;
		case 4:
			menuFrameSprites = loadSprites(2053);
			menuIconSprites = loadSprites(2051);
			break;
		case 5:
			menuFont = loadSprites(2052);
			break;
		case 6:
			loadAnimSet(2049);
			loadAnimSet(2050);
			startAnim(32, 2050, 5);
			startAnim(33, 2050, 6);
			startAnim(34, 2050, 7);
			startAnim(35, 2050, 8);
			startAnim(52, 1026, 6);
			break;
		case 7:
			loadAnimSet(2048);
			startAnim(37, 2048, 0);
			break;
		case 8:
			soundPlayer.load(8, 2060, 1, 0);
			break;
		default:
			return false;
		}
		menuLoadStep++;
		return true;
	}

	/**
	 * Rewinding menuLoadStep lets isTransitionDone reload the menu from scratch.
	 */
	private static void releaseMenuResources()
	{
		backgroundImage = null;
		menuTileSprites = null;
		menuFrameSprites = null;
		menuIconSprites = null;
		menuFont = null;
		menuLoadStep = 0;
		soundPlayer.releasePlayer(8);
	}

	public final int getSlotCount()
	{
		return 15;
	}

	public final void resetScreen()
	{
		saveData = new byte[214];
	}

	public final void releaseResources()
	{
		setMenuState(23);
	}

	/**
	 * Menu entries 8 and 2 leave the menu after the closing hold; any other id does nothing here.
	 */
	private void closeMenu(int id)
	{
		if (id == 8)
		{
			setScreen(4);
			return;
		}
		if (id == 2)
		{
			setMenuState(23);
		}
	}

	/**
	 * Entries 8 and 2 always pass through the timed state 16, which hands over to closeMenu after
	 * 270 ms; any other id goes to the given fallback state.
	 */
	private void goTo(int id, int fallback)
	{
		if (id != 8 && id != 2)
		{
			setMenuState(fallback);
		}
		else
		{
			setMenuState(16);
		}
	}

	/**
	 * Input is accepted in the idle and intro menu states (12 and below) and in the list states
	 * 22, 23, 25, 28 and 29.
	 */
	public final boolean isInputReady()
	{
		if (menuState > 12 && menuState != 22 && menuState != 23 && menuState != 28 && menuState != 29 && menuState != 25)
		{
			return false;
		}
		return true;
	}

	/**
	 * Advances the menu animation for the current menuState and applies up, down, left and right.
	 * Most animated states move to their successor when their animation slot reports it has
	 * finished.
	 */
	public final boolean handleDirections(boolean up, boolean down, boolean left, boolean right)
	{
		if (menuBlink)
		{
			menuBlink = updateAnim(49, frameDelta);
		}
		if (menuState == 26)
		{
			if (!updateAnim(36, frameDelta))
			{
				setMenuState(28);
			}
			return true;
		}
		if (menuState == 27)
		{
			if (!updateAnim(36, frameDelta))
			{
				endPlay();
			}
			dirtyFlags |= 1;
			return true;
		}
		if (menuState == 25)
		{
			// Each menu row takes 4 bytes of levelGrid: a text id, an option kind, and at +3 a
			// flag byte whose bit 2 marks the row as selectable.
			int index = menuIndex * 4;
			byte option = levelGrid[index + 1];
			// Right steps the option by -1 and left by +1, each replaying its arrow animation.
			if (right)
			{
				startAnim(6, 1026, 9);
				adjustOption(option, -1);
			}
			else if (left)
			{
				startAnim(5, 1026, 8);
				adjustOption(option, 1);
			}
			updateAnim(5, frameDelta);
			updateAnim(6, frameDelta);
		}
		if (menuState == 19)
		{
			if (!updateAnim(31, frameDelta))
			{
				if (levelType == 7)
				{
					setMenuState(25);
				}
				else
				{
					setMenuState(22);
				}
			}
		}
		else if (menuState == 18)
		{
			if (!updateAnim(30, frameDelta))
			{
				menuTimer = 0;
				goTo(levelType, 19);
			}
		}
		else if (menuState == 20 || menuState == 21)
		{
			if (menuTimer > 0 && !updateAnim(31, frameDelta))
			{
				goTo(levelType, 15);
			}
		}
		else if (menuState == 15)
		{
			if (!updateAnim(30, frameDelta))
			{
				setMenuState(0);
			}
		}
		else if (menuState == 16)
		{
			if (menuTimer > 270)
			{
				closeMenu(levelType);
				return true;
			}
		}
		else if (menuState == 17)
		{
			if (menuTimer > 270)
			{
				goTo(levelType, 15);
				return true;
			}
		}
		else if (menuState < 13)
		{
			if (menuState != 12)
			{
				// During the intro each 75 ms of menuTimer advances menuState by one until it
				// reaches 12, which reveals one more label column. For example, a menuTimer of 160
				// in state 3 gives state 5 with 10 ms carried over.
				while (menuTimer > 75 && menuState != 12)
				{
					menuTimer -= 75;
					menuState++;
				}
			}
			int prevIndex = menuIndex;
			if (up)
			{
				// Moving to a different index starts scroll state 13 or 14; the index itself
				// changes at once.
				menuIndex = prevAllowedIndex(menuIndex, 2);
				if (prevIndex != menuIndex)
				{
					setMenuState(13);
				}
			}
			if (down)
			{
				menuIndex = nextAllowedIndex(menuIndex, 2);
				if (prevIndex != menuIndex)
				{
					setMenuState(14);
				}
			}
		}
		else if (menuState == 13 || menuState == 14)
		{
			updateAnim(41, frameDelta);
			updateAnim(42, frameDelta);
			updateAnim(43, frameDelta);
			updateAnim(44, frameDelta);
			updateAnim(45, frameDelta);
			if (!updateAnim(30, frameDelta))
			{
				setMenuState(12);
			}
		}
		if (levelType == 3 || levelType == 7)
		{
			if (levelType == 7)
			{
				updatePlayers();
			}
			int newIndex;
			if (up)
			{
				newIndex = prevAllowedIndex(menuIndex, 2);
			}
			else
			{
				if (!down)
				{
					return false;
				}
				newIndex = nextAllowedIndex(menuIndex, 2);
			}
			menuIndex = newIndex;
		}
		return false;
	}

	/**
	 * Chooses the entry animation state for the menu page given by levelType, and builds labels or
	 * statistics for the list pages.
	 */
	public final void rebuildMenu()
	{
		switch (levelType)
		{
		case 0:
			if (menuState == 23)
			{
				setMenuState(17);
			}
			else if (menuState < 18)
			{
				setMenuState(0);
			}
			else if (menuState >= 18)
			{
				setMenuState(20);
			}
			// If the remembered row lacks the selectable bit, the cursor moves to the next allowed
			// row.
			if ((levelGrid[menuIndex * 4 + 3] & 2) == 0)
			{
				menuIndex = nextAllowedIndex(menuIndex, 2);
			}
			break;
		case 1:
			if (menuState >= 0 && menuState < 18)
			{
				setMenuState(18);
			}
			else
			{
				setMenuState(22);
			}
			setFont(mainFont);
			menuLabels = createMenuLabels(minIndex, maxIndex, 256);
			break;
		case 2:
			if (menuState >= 0 && menuState < 18)
			{
				setMenuState(18);
			}
			else if (menuState < 23)
			{
				setMenuState(21);
			}
			else
			{
				setMenuState(23);
			}
			setFont(mainFont);
			menuLabels = createMenuLabels(minIndex, maxIndex, 256);
			break;
		case 3:
			startAnim(5, 1026, 10);
			startAnim(6, 1026, 11);
			if (menuState < 0)
			{
				setMenuState(26);
			}
			else
			{
				setMenuState(28);
			}
			if ((levelGrid[menuIndex * 4 + 3] & 2) == 0)
			{
				menuIndex = nextAllowedIndex(menuIndex, 2);
			}
			break;
		case 4:
			setMenuState(29);
			setFont(mainFont);
			menuLabels = createMenuLabels(minIndex, maxIndex, 256);
			break;
		case 5:
			setMenuState(18);
			buildRecordStats();
			break;
		case 6:
			setMenuState(18);
			buildGameStats();
			break;
		case 7:
			resetInput();
			if (menuState == 22)
			{
				setMenuState(25);
			}
			else
			{
				setMenuState(18);
			}
			if (newGame)
			{
				requestSave();
			}
			break;
		case 8:
			if (menuState >= 0 && menuState < 18)
			{
				setMenuState(18);
				break;
			}
			setMenuState(21);
			break;
		case 9:
			reportPending = false;
			setMenuState(24);
			break;
		default:
			break;
		}
		if (levelType != 0)
		{
			menuBlink = false;
		}
	}

	/**
	 * Starts the animations that belong to the new state before storing it, so the first update
	 * already sees them running.
	 */
	private void setMenuState(int newState)
	{
		switch (newState)
		{
		case 0:
		case 12:
			startAnim(30, 2050, 0);
			startAnim(42, 2050, 11);
			startAnim(43, 2050, 12);
			startAnim(44, 2050, 13);
			menuBlink = true;
			startAnim(49, 2049, 2);
			break;
		case 13:
			startAnim(30, 2050, 2);
			startAnim(41, 2050, 18);
			startAnim(42, 2050, 18);
			startAnim(43, 2050, 14);
			startAnim(44, 2050, 15);
			startAnim(45, 2050, 21);
			break;
		case 14:
			startAnim(30, 2050, 1);
			startAnim(41, 2050, 20);
			startAnim(42, 2050, 17);
			startAnim(43, 2050, 16);
			startAnim(44, 2050, 19);
			startAnim(45, 2050, 19);
			break;
		case 15:
			startAnim(30, 2050, 3);
			break;
		case 18:
			startAnim(30, 2050, 4);
			break;
		case 19:
			startAnim(31, 2049, 0);
			break;
		case 20:
		case 21:
			startAnim(31, 2049, 1);
			break;
		case 25:
			startAnim(5, 1026, 8);
			// Running 500 ms at once leaves both arrow animations on their resting frame.
			updateAnim(5, 500);
			startAnim(6, 1026, 9);
			updateAnim(6, 500);
			break;
		case 26:
			startAnim(36, 1026, 0);
			break;
		case 27:
			menuTimer = 0;
			startAnim(36, 1026, 2);
			break;
		case 28:
			startAnim(36, 1026, 1);
			break;
		default:
			break;
		}
		menuState = newState;
	}

	public final boolean isActionReady()
	{
		if (menuState == 12 && menuState == 25 && menuState == 28)
		{
			return false;
		}
		return true;
	}

	public final void resumeGame()
	{
		setMenuState(26);
	}

	public final void openMainMenu()
	{
		setMenuState(27);
	}

	public final void onEnterGame()
	{
		setMenuState(12);
	}

	private void drawBackdrop(Graphics graphics)
	{
		drawFrame(graphics, 13, 148, 150, 43, 13494772, 12109006);
		drawSprite(graphics, menuSprites, 29, 0, 0, 0);
	}

	public final void drawMessage(Graphics graphics)
	{
		drawBackdrop(graphics);
		setFont(mainFont);
		drawText(graphics, getText(81), 88, 156, centerAnchor);
		drawProgress(graphics, 3, 88, 176, gameLoadStep, 13);
	}

	/**
	 * The box uses the final fillSteps height of 25, giving a 51-pixel-tall rectangle from y 85.
	 * Text and progress sit one font height above and below the centre line at y 110.
	 */
	public final void drawLoading(Graphics graphics)
	{
		graphics.setColor(12506079);
		int lastFill = fillSteps[fillSteps.length - 1];
		graphics.fillRect(30, 110 - lastFill, 117, (lastFill << 1) + 1);
		try
		{
			graphics.drawImage(Image.createImage("/dialog.png"), 88, 110, 3);
		}
		catch (Exception e1)
		{
		}
		setFont(mainFont);
		drawText(graphics, getText(81), 88, 110 - getFontHeight(), centerAnchor);
		drawProgress(graphics, 3, 88, 110 + getFontHeight(), menuLoadStep, 9);
	}

	/**
	 * Draws a bar 80 pixels wide starting 40 left of x, made of whole segment sprites followed by
	 * an end cap. For value 6 of 13 with 4-pixel segments: 80*6/13 = 36, and 36/4 = 9 segments.
	 */
	public final void drawProgress(Graphics graphics, int anim, int x, int y, int value, int max)
	{
		drawSprite(graphics, progressSprites, anim, x, y, 0);
		Sprite segment = progressSprites[11];
		int count = 80 * value / max / segment.width;
		x -= 40;
		for (int i = 0; i < count; i++)
		{
			segment.draw(graphics, x, y, 0);
			x += segment.width;
		}
		progressSprites[12].draw(graphics, x, y, 0);
	}

	public final void drawStateScreen(Graphics graphics, boolean reset)
	{
		if (reset)
		{
			graphics.drawImage(backgroundImage, 0, 0, leftAnchor);
		}
		if (menuState < 0)
		{
			return;
		}
		if (menuState >= 0 && menuState <= 25)
		{
			drawMenuPanel(graphics);
			return;
		}
		if (menuState >= 26 && menuState <= 30)
		{
			drawDialogBox(graphics);
			if (menuState == 28)
			{
				drawLevelRows(graphics);
				return;
			}
			if (menuState == 29)
			{
				drawMenuList(graphics);
			}
		}
	}

	/**
	 * Kind 1 rows append the sound on/off text, with a different wording on the dialog page (state
	 * 28). The selected row gets a highlight and arrows at both text edges, mirrored for levelType
	 * 7.
	 */
	public final void drawMenuItem(Graphics graphics, int y, int textId, int kind, int index)
	{
		String label = getText(textId);
		if (kind == 1)
		{
			if (menuState == 28)
			{
				label = new StringBuffer().append(label).append(getText(soundPlayer.isSoundEnabled() ? 40 : 41)).toString();
			}
			else
			{
				label = new StringBuffer().append(label).append(getText(soundPlayer.isSoundEnabled() ? 42 : 43)).toString();
			}
		}
		int x = panelX + (panelWidth >> 1);
		if (index == menuIndex)
		{
			drawSprite(graphics, menuSprites, 52, x, y, 0);
			int half = textWidth(label) >> 1;
			int left = x - half;
			int right = x + half;
			if (levelType == 7)
			{
				drawSprite(graphics, menuSprites, 5, left, y, 0);
				drawSprite(graphics, menuSprites, 6, right, y, 0);
			}
			else
			{
				drawSprite(graphics, menuSprites, 6, left, y, 0);
				drawSprite(graphics, menuSprites, 5, right, y, 0);
			}
		}
		drawText(graphics, label, x, y, centerAnchor);
	}

	/**
	 * Draws the bottom menu panel for menuState. The fade states are 16 and 17, the download
	 * screen is 24, the drum of scrolling labels is used below 15, and the growing list frame
	 * covers 19-25.
	 */
	private void drawMenuPanel(Graphics graphics)
	{
		int y = 17;
		if (menuState != 16 && menuState != 17)
		{
			if (menuState == 23)
			{
				drawBackdrop(graphics);
			}
			else
			{
				if (menuState == 24)
				{
					drawBackdrop(graphics);
					setFont(mainFont);
					if (GameScreen.downloadPercent <= 0)
					{
						drawText(graphics, downloadText, 88, 156, centerAnchor);
					}
					else
					{
						drawText(graphics, new StringBuffer().append("Downloading ").append(GameScreen.downloadPercent).append("%").toString(), 88, 158, centerAnchor);
						try
						{
							if (!noPercentImage)
							{
								graphics.drawImage(Image.createImage("/Percent.png"), 131, 158, centerAnchor);
							}
						}
						catch (Exception e1)
						{
						}
					}
					drawProgress(graphics, 3, 88, 176, GameScreen.downloadPercent, 100);
					reportPending = true;
					return;
				}
				if (menuState < 19)
				{
					for (int i = 0; i < 13; i++)
					{
						drawSprite(graphics, menuTileSprites, 30, y, 149, 0);
						y += 11;
					}
					if (menuBlink)
					{
						drawSprite(graphics, menuFrameSprites, 49, 0, 0, 0);
					}
				}
				else
				{
					// The list frame grows 9 pixels per 30 ms step up to 7 steps: top = 139-9*step
					// and height = 51+9*step, so step 7 gives top 76 and height 114. States 20 and
					// 21 run the steps backwards, and 22 and 25 stay fully open.
					int step = menuTimer / 30;
					if (menuState != 22 && menuState != 25)
					{
						if (menuState == 20 || menuState == 21)
						{
							step = 7 - step;
						}
					}
					else
					{
						step = 7;
					}
					int top = 139 + step * -9;
					int height = 51 + step * 9;
					int clamped = Math.min(Math.max(0, step), 7);
					if (menuState == 21)
					{
						graphics.setColor(12506079);
					}
					else
					{
						// While growing, the fill colour blends toward the panel colour by
						// clamped/7. Only the final step draws the framed box.
						graphics.setColor(blendColor(12506079, 12296, (clamped << 8) / 7));
					}
					if (clamped == 7)
					{
						drawFrame(graphics, 13, top, 150, height + 1, 13494772, 12109006);
					}
					else
					{
						graphics.fillRect(13, top, 150, height + 1);
					}
					drawSprite(graphics, menuFrameSprites, 31, 0, 0, 0);
				}
			}
		}
		else
		{
			int step = menuTimer / 30;
			if (menuState == 17)
			{
				step = 7 - step;
			}
			graphics.setColor(blendColor(12506079, 12296, (Math.min(Math.max(0, step), 7) << 8) / 7));
			graphics.fillRect(13, 148, 150, 43);
			drawSprite(graphics, menuSprites, 29, 0, 0, 0);
		}
		if (menuState == 25)
		{
			setFont(menuFont);
			drawText(graphics, getText(titleTextId), panelExtraA, panelExtraB, centerAnchor);
			graphics.setColor(2141951);
			graphics.fillRect(98, 95, 58, 57);
			drawSprite(graphics, playerSprites[0], 0, 128, 152, 0);
			drawSprite(graphics, menuIconSprites, 37, 0, 0, 0);
			drawLevelRows(graphics);
			return;
		}
		if (menuMode)
		{
			if (menuState == 22 || menuState == 23)
			{
				setFont(menuFont);
				if (titleTextId > 0 && menuState != 23)
				{
					drawText(graphics, getText(titleTextId), panelExtraA, panelExtraB, centerAnchor);
				}
				drawMenuList(graphics);
			}
			return;
		}
		setFont(letterFont);
		if (menuState > 14)
		{
			return;
		}
		// Drum view: five labels centred on menuIndex, with arrow sprites that change when no
		// further allowed row exists in that direction.
		int prevIdx = prevAllowedIndex(menuIndex, 2);
		int nextIdx = nextAllowedIndex(menuIndex, 2);
		int leftOffset = menuState == 13 ? -1 : 0;
		int rightOffset = menuState == 14 ? 1 : 0;
		if (prevIdx == menuIndex)
		{
			drawSprite(graphics, menuTileSprites, 33, 0, leftOffset, 0);
		}
		else
		{
			drawSprite(graphics, menuTileSprites, 32, 0, leftOffset, 0);
		}
		if (nextIdx == menuIndex)
		{
			drawSprite(graphics, menuTileSprites, 35, 0, rightOffset, 0);
		}
		else
		{
			drawSprite(graphics, menuTileSprites, 34, 0, rightOffset, 0);
		}
		int baseIdx = menuIndex * 4;
		String[] row = new String[5];
		for (int i = -2; i <= 2; i++)
		{
			row[i + 2] = "";
			if (menuIndex + i >= minIndex && menuIndex + i <= maxIndex)
			{
				row[i + 2] = getText(levelGrid[baseIdx + i * 4]);
				if (levelGrid[baseIdx + i * 4 + 1] == 1)
				{
					row[i + 2] = new StringBuffer().append(row[i + 2]).append(getText(soundPlayer.isSoundEnabled() ? 42 : 43)).toString();
				}
			}
		}
		// Only rows 1..3 are visible at rest; a scroll down (state 14) adds row 0 and a scroll up
		// (state 13) adds row 4.
		int from = 1;
		int to = 3;
		if (menuState == 14)
		{
			from = 0;
		}
		else if (menuState == 13)
		{
			to = 4;
		}
		// During the intro (states below 12) only columns up to menuState are drawn, so labels
		// appear one column at a time.
		int maxColumn = Math.min(12, menuState);
		int x = 17;
		for (int column = 0; column <= maxColumn; column++)
		{
			for (int r = from; r <= to; r++)
			{
				// Labels are centred in 13 tile columns, so the first character sits at column
				// (13-len)>>1. A 7-letter label starts at column 3.
				int charPos = column - (13 - row[r].length() >> 1);
				String text = row[r];
				if (charPos >= 0 && charPos < text.length() && text.charAt(charPos) != ' ')
				{
					drawSprite(graphics, menuTileSprites, 41 + r, x, 149, 0);
					// Only the centre row at rest shows letters; the other rows show tile sprites
					// only.
					if (menuState <= 12 && r == 2)
					{
						drawChar(graphics, row[2].charAt(charPos), x + 5, 164, centerAnchor);
					}
				}
			}
			x += 11;
		}
	}

	/**
	 * The box opens through fillSteps in 30 ms steps, closes in reverse in state 27, and is fully
	 * open from state 28 on.
	 */
	private void drawDialogBox(Graphics graphics)
	{
		graphics.setColor(12506079);
		int step = menuTimer / 30;
		int last = fillSteps.length - 1;
		int min = Math.min(step, last);
		if (menuState >= 28)
		{
			min = last;
		}
		else if (menuState == 27)
		{
			min = last - min;
		}
		if (min >= 0)
		{
			int h = fillSteps[min];
			graphics.fillRect(30, 110 - h, 117, (h << 1) + 1);
		}
		drawSprite(graphics, menuSprites, 36, 88, 110, 0);
	}

	/**
	 * Per-frame update. Shared animations, host, players, message bar and letter card run first;
	 * then the switch advances the current gameState.
	 */
	public final void updateState()
	{
		updateHost();
		updatePlayers();
		if (hasLayer(4))
		{
			int frame = animFrame(25);
			updateAnim(25, frameDelta);
			// Dirty bit 0x20 is set only when the frame actually changed, which avoids redrawing
			// that layer every frame.
			if (frame != animFrame(25))
			{
				dirtyFlags |= 0x20;
			}
		}
		if (hasLayer(1048576))
		{
			updateBursts();
		}
		updateMessage();
		updateLetterCard();
		updateAnim(14, frameDelta);
		if (lightsOn)
		{
			// When one light cycle finishes, the flash animation takes over. Outside state 19 the
			// lights then turn off, and the flash ends on its own afterwards.
			if (!updateAnim(15, frameDelta))
			{
				startAnim(15, 1028, 8);
				startAnim(16, 1028, 9);
				lightsFlash = true;
				if (gameState != 19)
				{
					lightsOn = false;
				}
			}
			dirtyFlags |= 0x80;
		}
		if (lightsFlash)
		{
			if (!updateAnim(16, frameDelta) && !lightsOn)
			{
				lightsFlash = false;
				startAnim(14, 1028, 4);
			}
			dirtyFlags |= 0x80;
		}
		if (markedPlayer >= 0)
		{
			updateAnim(48, frameDelta);
		}
		switch (gameState)
		{
		case 0:
		{
			// Board sweep: each cycle of animation 10 moves columns revealPos, -1, -2 and -3 one
			// frame further, from 1 to 2, 3, 4 and finally 21. For example, at revealPos 5 columns
			// 5, 4, 3 and 2 advance. After column 13 finishes (revealPos 16) the state moves on to
			// nextState.
			boolean done = !updateAnim(10, frameDelta);
			updateAnim(11, frameDelta);
			updateAnim(12, frameDelta);
			if (done)
			{
				startAnim(10, 1028, 5);
				startAnim(11, 1028, 6);
				startAnim(12, 1028, 7);
				if (revealPos < 14)
				{
					markCells(revealPos, (byte) 1, (byte) 2);
				}
				if (revealPos > 0 && revealPos < 15)
				{
					markCells(revealPos - 1, (byte) 2, (byte) 3);
				}
				if (revealPos > 1 && revealPos < 16)
				{
					markCells(revealPos - 2, (byte) 3, (byte) 4);
				}
				if (revealPos > 2)
				{
					markCells(revealPos - 3, (byte) 4, (byte) 21);
				}
				stateTimer = 0;
				revealPos++;
				if (revealPos > 16)
				{
					setState(nextState);
					return;
				}
			}
			return;
		}
		case 1:
			updateOptionMenu();
			return;
		case 2:
		case 22:
		{
			stateTimer -= frameDelta;
			if (!isFirePressed(true) && (!computerTurn || stateTimer >= 0))
			{
				spinTicks += frameDelta;
				// Each full 15 ms of spinTicks moves the meter by (100+3*spinPower)/100, so it
				// speeds up near the top. For example, power 50 with 32 ticks gives 250*2/100 = 5,
				// power 55, and 2 ticks carried over.
				int delta = (100 + 3 * spinPower) * (spinTicks / 15) / 100;
				if (meterRising)
				{
					spinPower += delta;
					if (spinPower >= 100)
					{
						spinPower = 100;
						meterRising = false;
					}
				}
				else
				{
					spinPower -= delta;
					if (spinPower <= 0)
					{
						spinPower = 0;
						meterRising = true;
					}
				}
				spinTicks %= 15;
				return;
			}
			// Speed is (20 + power/5) degrees per tick in 8.8 fixed point, so full power gives
			// 40<<8 = 10240.
			spinSpeed = 20 + spinPower / 5 << 8;
			setState(gameState == 2 ? 8 : 23);
			resetInput();
			return;
		}
		case 3:
			updateLetterPick(true);
			return;
		case 4:
			updateLetterPick(false);
			return;
		case 5:
			stateTimer += frameDelta;
			// The letter card shows for up to 1.5 s before the letter is checked; fire skips the
			// wait.
			if (stateTimer <= 1500 && !isFirePressed(true))
			{
				return;
			}
			revealChosenLetter();
			return;
		case 6:
			if (isFirePressed(true))
			{
				finishReveal();
				afterReveal();
				return;
			}
			stateTimer += frameDelta;
			if (stateTimer > 800)
			{
				// Every 800 ms one waiting cell (6) starts flashing (7) with a sound. When none
				// are left, the flashes are turned into shown letters in state 7.
				stateTimer = 0;
				if (changeCells((byte) 6, (byte) 7, true) < 0)
				{
					setState(7);
					return;
				}
				playSound(2);
				return;
			}
			return;
		case 7:
		{
			if (isFirePressed(true))
			{
				finishReveal();
				afterReveal();
				return;
			}
			// After each flash cycle the previous cell becomes shown with the redraw bit (25) and
			// the next flashing cell turns. A negative revealIndex means no cell is in progress,
			// so the step runs at once.
			boolean done = !updateAnim(13, frameDelta);
			if (!done && revealIndex >= 0)
			{
				return;
			}
			startAnim(13, 1028, 2);
			if (revealIndex >= 0)
			{
				cellState[revealIndex] = 25;
				markWordProgress(cellWord[revealIndex]);
			}
			revealIndex = changeCells((byte) 7, (byte) 8, true);
			if (revealIndex < 0)
			{
				afterReveal();
				return;
			}
			return;
		}
		case 8:
			stateTimer -= frameDelta;
			if (stateTimer < 0)
			{
				// After the 500 ms delay the click track is built from the starting speed so its
				// clicks follow the same deceleration as the loop below.
				setState(9);
				buildTickSound(spinSpeed);
				return;
			}
			return;
		case 9:
		case 10:
		case 23:
			spinTimer += frameDelta;
			if (isFirePressed(false))
			{
				// A large spinTimer lets the loop below run hundreds of ticks in one frame, which
				// jumps the wheel far ahead.
				spinTimer = 20000;
				soundPlayer.stopPlayback();
				if (!isBonusRound() && gameState != 10)
				{
					setState(10);
				}
			}
			if (gameState == 9)
			{
				stateTimer += frameDelta;
				if (stateTimer < 850)
				{
					dirtyFlags |= 0x40;
				}
			}
			// Each 50 ms tick adds the whole degrees of speed plus carry to the angle and keeps
			// the rest as the new carry, then slows the wheel by 10 per degree moved. From 10240
			// with no carry the wheel moves 40 degrees and speed drops to 9840.
			while (spinTimer >= 50 && spinSpeed > 64)
			{
				spinTimer -= 50;
				int step = spinSpeed + spinFraction >> 8;
				wheelAngle += step;
				if (wheelAngle >= 360)
				{
					wheelAngle -= 360;
				}
				spinFraction = (spinSpeed + spinFraction) % 256;
				spinSpeed -= 10 * step;
			}
			if (spinSpeed <= 64)
			{
				stateTimer += frameDelta;
				spinSpeed = 0;
				// Once stopped, the wedge is scored after one more second.
				if (stateTimer > 1000)
				{
					setHostState(6);
					resetInput();
					if (gameState == 23)
					{
						setHostState(6);
						resetInput();
						setState(24);
						return;
					}
					resetRound();
					wedgeIndex = wedgeUnderPointer();
					wedgeValue = wedgeValueAt(currentPlayer);
					addToPrize(wedgeValue);
					// -1 clears the round money and every flag bit except bit 1 before ending the
					// turn; -2 below only ends the turn.
					if (wedgeValue == -1)
					{
						playSound(1);
						playerStats[currentPlayer][11] = 0;
						playerStats[currentPlayer][13] &= 1;
						endTurn(true);
						redrawFlags |= 0x100;
						markedPlayer = currentPlayer;
						startAnim(48, 3079, 6 + currentPlayer);
						showMessage(new StringBuffer().append(playerName(currentPlayer)).append(getText(151)).toString());
					}
					else if (wedgeValue == -2)
					{
						endTurn(true);
						redrawFlags |= 0x100;
						markedPlayer = currentPlayer;
						startAnim(48, 3079, 9 + currentPlayer);
						showMessage(new StringBuffer().append(playerName(currentPlayer)).append(getText(150)).toString());
					}
					else
					{
						resetInput();
						setState(4);
					}
				}
			}
			// Below 6 degrees per tick, the long shot switches to the close-up state 10.
			if (spinSpeed >> 8 < 6 && gameState == 9)
			{
				setState(10);
				return;
			}
			return;
		case 11:
			if (computerTurn)
			{
				stateTimer += frameDelta;
				if (stateTimer > 1500)
				{
					setState(1);
				}
				return;
			}
			if (isFirePressed(true))
			{
				// Accepting decrements flag field 13, which clears the bit-1 flag that made
				// keepTurn true.
				playerStats[currentPlayer][13]--;
				setState(1);
			}
			else if (wantsSelect())
			{
				hideMessage();
				endTurn(false);
			}
			resetInput();
			return;
		case 12:
			if (computerTurn)
			{
				stateTimer += frameDelta;
				if (stateTimer > 1500)
				{
					setState(1);
				}
				return;
			}
			if (isFirePressed(true))
			{
				solveBonus = true;
				setState(17);
			}
			else if (wantsSelect())
			{
				setState(1);
			}
			resetInput();
			return;
		case 13:
			stateTimer += frameDelta;
			if (stateTimer <= 1500 && !isFirePressed(true))
			{
				return;
			}
			// A kept turn goes through the state 11 prompt; otherwise play passes to the next
			// player.
			if (keepTurn)
			{
				setState(11);
				return;
			}
			currentPlayer = wrapIndex(currentPlayer + 1, playerCount);
			setState(1);
			return;
		case 14:
			if (computerTurn)
			{
				stateTimer += frameDelta;
				if (stateTimer >= 1500)
				{
					// A cautious computer banks 1000 per matched letter; otherwise it gambles
					// through hitSpecialWedge.
					if (computerIsCautious(currentPlayer))
					{
						addScore(currentPlayer, 1000 * letterHits);
						setState(1);
						return;
					}
					hitSpecialWedge();
				}
				return;
			}
			if (isFirePressed(true))
			{
				hitSpecialWedge();
			}
			else if (wantsSelect())
			{
				addScore(currentPlayer, 1000 * letterHits);
				setState(1);
			}
			resetInput();
			return;
		case 15:
			// The result stays on screen for 2 s unless fire is pressed.
			stateTimer += frameDelta;
			if (!isFirePressed(true) && stateTimer <= 2000)
			{
				return;
			}
			// Sets flag bit 4, which solvePuzzle turns into 10000.
			playerStats[currentPlayer][13] |= 4;
			setState(1);
			return;
		case 16:
			stateTimer += frameDelta;
			if (stateTimer > 2000)
			{
				currentPlayer = wrapIndex(currentPlayer + 1, playerCount);
				// Play passes on. Only a single player with no turns left goes through useTurn,
				// which ends the round.
				if (turnsLeft > 0 || playerCount > 1)
				{
					setState(1);
					return;
				}
				useTurn();
				return;
			}
			return;
		case 17:
		case 18:
		case 29:
			if (computerTurn)
			{
				stateTimer += frameDelta;
				if (isFirePressed(true))
				{
					solvePuzzle();
					return;
				}
				if (stateTimer >= 1500)
				{
					setState(38);
				}
				return;
			}
			// The human gets 60 s in total to finish typing the solution.
			totalTimer += frameDelta;
			if (totalTimer > 60000)
			{
				failSolve(true);
			}
			if (!updateAnim(17, frameDelta))
			{
				// The clock animation alternates between two clips each time one ends.
				if (clockToggle == 0)
				{
					startAnim(17, 1028, 14);
				}
				else
				{
					startAnim(17, 1028, 13);
				}
				clockToggle = 1 - clockToggle;
			}
			updateSolve();
			return;
		case 19:
			if (isFirePressed(true))
			{
				// In mode 3 a lost round ends the game; otherwise fire starts the next round.
				if (gameMode == 3 && !bonusEligible)
				{
					endGame(false, false);
					return;
				}
				round++;
				startRound();
				return;
			}
			return;
		case 20:
		{
			// Toss-up: crossed is true only in the frame where the countdown passes 500 ms, which
			// flips the flashing cells (7) to turning (8) and restarts the flash animation.
			boolean crossed = stateTimer > 500 && stateTimer - frameDelta <= 500;
			stateTimer -= frameDelta;
			boolean below = stateTimer <= 500;
			boolean expired = stateTimer < 0 && lettersHidden > 0;
			int pick = -1;
			int pickCell = -1;
			boolean hit = false;
			if (crossed)
			{
				startAnim(13, 1028, 2);
			}
			else if (below)
			{
				hit = !updateAnim(13, frameDelta);
			}
			if (expired)
			{
				if (gameMode == 3)
				{
					// Mode-3 prize scales with the share of letters still hidden above a floor of
					// 20+5*round percent. In round 0 with 40 of 50 hidden: 50*(80-20)/80 = 37,
					// times 100 gives 3700. A ratio at or below the floor loses the round.
					int ratio = 100 * lettersHidden / lettersTotal;
					int base = 20 + round * 5;
					prizeAmount = 50 * (ratio - base) / (100 - base) * 100;
					if (prizeAmount <= 0)
					{
						bonusEligible = false;
						playSound(7);
						setState(19);
						showTextId(118);
						revealAll();
						return;
					}
				}
				// pick is a random rank among hidden cells; the loop below counts it down at each
				// state-5 cell and takes the cell where it turns negative.
				pick = random(lettersHidden);
			}
			int pending = 0;
			for (int i = 0; i < 52; i++)
			{
				if (cellState[i] == 7)
				{
					if (crossed)
					{
						cellState[i] = 8;
					}
					pending = 1;
				}
				if (cellState[i] == 8)
				{
					if (below && hit)
					{
						lettersHidden--;
						cellState[i] = 25;
						markWordProgress(cellWord[i]);
					}
					else
					{
						pending = 1;
					}
				}
				if (cellState[i] == 5)
				{
					pick--;
				}
				if (pick < 0 && pickCell < 0)
				{
					pickCell = i;
				}
			}
			if (expired)
			{
				if (pickCell >= 0)
				{
					pending = 1;
					playSound(2);
					cellState[pickCell] = 7;
				}
				stateTimer = 1000;
			}
			// Field 14 lets each player buzz in once per toss-up; startRound sets it to 1 and a
			// buzz clears it.
			if (isFirePressed(true) && playerStats[tossUpPlayer][14] != 0)
			{
				playerStats[tossUpPlayer][14] = 0;
				currentPlayer = tossUpPlayer;
				computerTurn = false;
				finishReveal();
				lettersHidden -= pending;
				setState(18);
				return;
			}
			// Outside mode 3, computers may buzz in on any frame via computerTryBuzzIn.
			if (gameMode != 3)
			{
				computerTryBuzzIn();
				return;
			}
			return;
		}
		case 21:
		case 32:
		case 33:
			if (isFirePressed(true))
			{
				endGame(false, gameState != 21);
				return;
			}
			return;
		case 24:
			stateTimer += frameDelta;
			// The envelope flies out from the wheel for 1 s before it settles (state 25); fire
			// jumps straight to letter picking.
			if (isFirePressed(true))
			{
				startBonusPick();
				return;
			}
			if (stateTimer >= 1000)
			{
				setState(25);
				return;
			}
			return;
		case 25:
			stateTimer += frameDelta;
			if (stateTimer < 1000 && !isFirePressed(true))
			{
				return;
			}
			startBonusPick();
			return;
		case 26:
			if (isFirePressed(true))
			{
				finishReveal();
				setState(nextState);
				return;
			}
			stateTimer += frameDelta;
			totalTimer += frameDelta;
			if (stateTimer > 800)
			{
				stateTimer = 0;
				if (changeCells((byte) 6, (byte) 7, true) < 0)
				{
					setState(27);
					return;
				}
				playSound(2);
				return;
			}
			return;
		case 27:
		{
			if (isFirePressed(true))
			{
				finishReveal();
				setState(nextState);
				return;
			}
			boolean done = !updateAnim(13, frameDelta);
			if (!done && revealIndex >= 0)
			{
				return;
			}
			startAnim(13, 1028, 2);
			if (revealIndex >= 0)
			{
				cellState[revealIndex] = 25;
				markWordProgress(cellWord[revealIndex]);
			}
			revealIndex = changeCells((byte) 7, (byte) 8, true);
			if (revealIndex < 0)
			{
				if (lettersHidden > 0)
				{
					setState(nextState);
					return;
				}
				finishBonusRound();
				return;
			}
			return;
		}
		case 28:
		{
			// 600 ms blink period; drawBonusPicks shows the underscore during the first half.
			blinkTimer += frameDelta;
			if (blinkTimer > 600)
			{
				blinkTimer = 0;
			}
			totalTimer += frameDelta;
			int last = pickedLetters.length - 1;
			// Consonants are picked until all slots but the last are filled; then the picker
			// allows only vowels.
			boolean more = pickedCount < last;
			updateLetterCursor(!more, more);
			if (isFirePressed(true))
			{
				revealLetter(cursor);
				// A vowel goes into the reserved last slot and ends picking: the letters are
				// revealed (26) and the solve state 29 follows.
				if (isVowel(cursor))
				{
					pickedLetters[last] = cursor;
					setState(26);
					showTextId(161);
					nextState = 29;
				}
				else
				{
					pickedLetters[pickedCount] = cursor;
					pickedCount++;
					if (pickedCount >= last)
					{
						// Flipping more makes selectFirstLetter below start on a vowel for the
						// final pick.
						more = !more;
						layerFlags = 550952;
					}
				}
				selectFirstLetter(!more, more);
				return;
			}
			return;
		}
		case 30:
			stateTimer += frameDelta;
			if (stateTimer >= 1000)
			{
				setState(31);
			}
			if (isFirePressed(false))
			{
				endGame(false, true);
				return;
			}
			return;
		case 31:
			stateTimer += frameDelta;
			if (isFirePressed(false))
			{
				endGame(false, true);
				return;
			}
			return;
		case 34:
			// Round intro runs the wedge animation for 3 s, then starts the board sweep.
			advanceIntro(frameDelta);
			if (!isFirePressed(true) && stateTimer <= 3000)
			{
				return;
			}
			setState(0);
			return;
		case 35:
			stateTimer += frameDelta;
			if (stateTimer > 2500)
			{
				setState(36);
			}
			if (isFirePressed(true))
			{
				finishBonusWedge();
				return;
			}
			return;
		case 36:
			stateTimer += frameDelta;
			if (!isFirePressed(true) && stateTimer <= 2000)
			{
				return;
			}
			finishBonusWedge();
			return;
		case 37:
			if (isFirePressed(true))
			{
				setState(nextState);
				return;
			}
			return;
		case 38:
			if (isFirePressed(true))
			{
				solvePuzzle();
				return;
			}
			stateTimer += frameDelta;
			// Computer solve: every 350 ms one hidden cell becomes shown, and the puzzle is scored
			// when none remain.
			if (stateTimer > 350)
			{
				stateTimer = 0;
				boolean none = true;
				for (int i = 0; i < 52; i++)
				{
					if (cellState[i] == 5)
					{
						cellState[i] = 25;
						none = false;
						break;
					}
				}
				if (none)
				{
					solvePuzzle();
				}
				return;
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Returns the host to idle when one-shot animations finish: clip 2 ends in 6 and clip 1 in 0.
	 */
	private void updateHost()
	{
		if (!updateAnim(19, frameDelta))
		{
			if (hostState == 2)
			{
				setHostState(6);
			}
			if (hostState == 1)
			{
				setHostState(0);
			}
		}
	}

	/**
	 * Always marks the status area dirty (0x200) so drawStatus repaints with the new host state.
	 * States 4 and 7 share one clip.
	 */
	private void setHostState(int value)
	{
		dirtyFlags |= 0x200;
		switch (value)
		{
		case 0:
			startAnim(19, 3076, 2);
			break;
		case 1:
			startAnim(19, 3076, 6);
			break;
		case 2:
			startAnim(19, 3076, 4);
			break;
		case 3:
			startAnim(19, 3076, 0);
			break;
		case 4:
		case 7:
			startAnim(19, 3076, 3);
			break;
		case 5:
			startAnim(19, 3076, 1);
			break;
		case 6:
			startAnim(19, 3076, 5);
			break;
		default:
			break;
		}
		hostState = value;
	}

	/**
	 * Slides the message bar: hiding shrinks 30 to 0 over 300 ms, and showing grows 0 to 30. Once
	 * open, messageTimer keeps rising to 500, which drives the typewriter text in drawMessageBar.
	 * For example, 150 ms into opening the height is 15.
	 */
	private static void updateMessage()
	{
		if (!messageShown)
		{
			if (messageOpen)
			{
				messageTimer += frameDelta;
				if (messageTimer >= 300)
				{
					messageHeight = 0;
					messageOpen = false;
					return;
				}
				messageHeight = 30 - 30 * messageTimer / 300;
				return;
			}
		}
		else
		{
			if (!messageOpen)
			{
				messageTimer += frameDelta;
				if (messageTimer >= 300)
				{
					messageShown = true;
					messageOpen = true;
					messageTimer = 0;
					messageHeight = 30;
					return;
				}
				messageHeight = 30 * messageTimer / 300;
				return;
			}
			messageTimer = Math.min(500, messageTimer + frameDelta);
		}
	}

	private static void hideMessage()
	{
		if (!messageShown)
		{
			return;
		}
		// Zeroing the timer starts the 300 ms close from full height.
		messageTimer = 0;
		messageShown = false;
		messageFixed = false;
	}

	private void showTextId(int id)
	{
		showMessage(getText(id));
	}

	/**
	 * The timer restarts only when the bar was hidden, so replacing text on an open bar keeps it
	 * open. A bar below full height restarts its open slide instead.
	 */
	private static void showMessage(String text)
	{
		if (!messageShown)
		{
			messageTimer = 0;
		}
		messageShown = true;
		if (messageHeight < 30)
		{
			messageOpen = false;
		}
		messageFixed = false;
		// With layer 16384 active the text strip stays fixed in place.
		if (hasLayer(16384))
		{
			messageFixed = true;
		}
		message = text;
	}

	private void showLetterCard()
	{
		letterCardState = 0;
		letterCardPlayer = currentPlayer;
		startAnim(50, 3084, 0);
	}

	/**
	 * States 2 and 3 are already closing or hidden, so the close animation is not restarted.
	 */
	private void hideLetterCard()
	{
		if (letterCardState != 3 && letterCardState != 2)
		{
			letterCardState = 2;
			startAnim(50, 3084, 2);
			return;
		}
	}

	/**
	 * Advances the card phase when its animation ends: opening becomes showing, and closing
	 * becomes hidden.
	 */
	private void updateLetterCard()
	{
		int next;
		if (letterCardState == 0)
		{
			if (updateAnim(50, frameDelta))
			{
				return;
			}
			next = 1;
		}
		else
		{
			if (letterCardState != 2 || updateAnim(50, frameDelta))
			{
				return;
			}
			next = 3;
		}
		letterCardState = next;
	}

	/**
	 * Searches up to 25 letters in one direction, wrapping around the alphabet, for a letter not
	 * yet called and of an allowed type. From Z moving right it checks A next; if nothing fits,
	 * the cursor stays put.
	 */
	private void moveLetterCursor(int dir, boolean withVowels, boolean withConsonants)
	{
		int start = cursor + dir;
		for (int i = 0; i < 25; i++)
		{
			int next;
			if ((next = start + dir * i) < 0)
			{
				next += 26;
			}
			else
			{
				next %= 26;
			}
			boolean vowel = isVowel(next);
			if (letterCounts[next] >= 0 && (withVowels && vowel || withConsonants && !vowel))
			{
				cursor = next;
				return;
			}
		}
	}

	/**
	 * dir 3 moves right and 1 moves left. 0 jumps to the top row (A-M) and 2 to the bottom row
	 * (N-Z), then searches outward for the nearest allowed letter. A jump that lands outside the
	 * target row, such as up from the top row, does nothing.
	 */
	private void stepLetterCursor(int dir, boolean withVowels, boolean withConsonants)
	{
		repeatTimer = 0;
		// A letter type counts only while some letter of it is still hidden in the puzzle.
		boolean vowels = withVowels & vowelsLeft > 0;
		boolean consonants = withConsonants & consonantsLeft > 0;
		if (dir == 3)
		{
			moveLetterCursor(1, vowels, consonants);
			return;
		}
		if (dir == 1)
		{
			moveLetterCursor(-1, vowels, consonants);
			return;
		}
		int lo;
		int hi;
		int start;
		if (dir == 0)
		{
			lo = 0;
			hi = 12;
			start = cursor - 13;
		}
		else
		{
			lo = 13;
			hi = 25;
			start = cursor + 13;
		}
		if (start >= lo && start <= hi)
		{
			for (int i = 0; i < 12; i++)
			{
				int pos1;
				boolean vowel1 = isVowel(pos1 = start + i);
				if (pos1 >= lo && pos1 <= hi && letterCounts[pos1] >= 0 && (vowels && vowel1 || consonants && !vowel1))
				{
					cursor = pos1;
					return;
				}
				int pos2;
				boolean vowel2 = isVowel(pos2 = start - i);
				if (pos2 >= lo && pos2 <= hi && letterCounts[pos2] >= 0 && (vowels && vowel2 || consonants && !vowel2))
				{
					cursor = pos2;
					return;
				}
			}
			return;
		}
	}

	private void updateLetterCursor(boolean withVowels, boolean withConsonants)
	{
		int oldIndex = cursor;
		repeatTimer += frameDelta;
		// After 300 ms of holding a key, checkAction may report repeats.
		boolean longHold = repeatTimer > 300;
		if (checkAction((byte) 2, longHold))
		{
			stepLetterCursor(1, withVowels, withConsonants);
		}
		else if (checkAction((byte) 5, longHold))
		{
			stepLetterCursor(3, withVowels, withConsonants);
		}
		else if (checkAction((byte) 6, longHold))
		{
			stepLetterCursor(2, withVowels, withConsonants);
		}
		else if (checkAction((byte) 1, longHold))
		{
			stepLetterCursor(0, withVowels, withConsonants);
		}
		if (oldIndex != cursor)
		{
			// The picker grid is 13 letters per row, 13 pixels apart. Cursor 15 ('P') lies in
			// column 2 of the bottom row, giving x 36 and y 194.
			cursorX = 10 + cursor % 13 * 13;
			cursorY = cursor <= 12 ? 182 : 194;
			return;
		}
	}

	/**
	 * Handles the four-option menu: 0 spin meter, 1 solve, 2 buy a vowel for 250, and 3 call a
	 * consonant at the last wedge value. A human must wait for the bar to open fully; a computer
	 * decides after 500 ms.
	 */
	private void updateOptionMenu()
	{
		if (messageHeight < 30 && !computerTurn)
		{
			return;
		}
		int oldIndex = cursor;
		boolean forward = true;
		if (computerTurn)
		{
			stateTimer += frameDelta;
		}
		else
		{
			if (checkAction((byte) 2, false))
			{
				cursor--;
				forward = false;
			}
			else if (checkAction((byte) 5, false))
			{
				cursor++;
			}
			selectOption(cursor, oldIndex, forward, false);
			for (int i = 0; i < 4; i++)
			{
				updateAnim(21 + i, frameDelta);
			}
		}
		if (isFirePressed(true) || computerTurn && stateTimer > 500)
		{
			if (computerTurn)
			{
				cursor = computerChooseOption();
			}
			if (cursor == 0)
			{
				setState(2);
			}
			else if (cursor == 2)
			{
				addScore(currentPlayer, -250);
				setState(3);
			}
			else if (cursor == 1)
			{
				setState(17);
			}
			else
			{
				if (cursor != 3)
				{
					return;
				}
				// Subtracting 2 clears flag bit 2, which makes option 3 available. wedgeIndex -999
				// tells revealChosenLetter to pay at lastWedgeValue.
				playerStats[currentPlayer][13] -= 2;
				wedgeIndex = -999;
				wedgeValue = lastWedgeValue;
				setState(4);
			}
		}
	}

	/**
	 * Checks the chosen letter, updates the computer weight sums and letter counts, starts the
	 * reveal and pays money. A miss disables the letter and ends the turn.
	 */
	private void revealChosenLetter()
	{
		boolean vowel = isVowel(chosenLetter);
		weightAll -= letterValues[chosenLetter];
		char letter = (char) (65 + chosenLetter);
		if (!vowel)
		{
			weightConsonants -= letterValues[chosenLetter];
		}
		weightCommon -= letterWeightIn(chosenLetter, bonusLetters);
		weightRare -= letterWeightIn(chosenLetter, bonusLetters2);
		letterHits = letterCounts[chosenLetter];
		if (letterHits > 0)
		{
			if (!vowel)
			{
				// Only a paying consonant call is remembered for option 3.
				lastWedgeValue = wedgeValue;
			}
			if (vowel)
			{
				vowelsLeft--;
				vowelsCalled++;
				if (vowelsLeft == 0)
				{
					letterTypeExhausted = 1;
				}
			}
			else
			{
				consonantsLeft--;
				consonantsCalled++;
				if (consonantsLeft == 0)
				{
					letterTypeExhausted = 2;
				}
			}
			revealLetter(chosenLetter);
			setState(6);
			StringBuffer buffer;
			int suffixId;
			if (letterHits == 1)
			{
				buffer = new StringBuffer().append(getText(157)).append(letter);
				suffixId = 158;
			}
			else
			{
				setPlayerType(currentPlayer, 14);
				buffer = new StringBuffer().append(getText(154)).append(letterHits).append(getText(155)).append(letter);
				suffixId = 156;
			}
			showMessage(buffer.append(getText(suffixId)).toString());
			// Money is paid now only for ordinary wedges. A live -4 or bonus wedge pays nothing
			// here, because afterReveal sends those to states 14 or 35. A vowel purchase arrives
			// with wedgeIndex -1 from state 1, so neither branch pays.
			if (wedgeIndex >= 0 && (slotValues[wedgeIndex] != -4 || !specialAvailable) && (wedgeIndex != bonusSlotA || !bonusAAvailable) && (wedgeIndex != bonusSlotB || !bonusBAvailable))
			{
				addScore(currentPlayer, letterHits * wedgeValue);
				return;
			}
			if (wedgeIndex == -999)
			{
				wedgeIndex = -1;
				addScore(currentPlayer, letterHits * wedgeValue);
				return;
			}
		}
		else
		{
			letterCounts[chosenLetter] = -1;
			playSound(7);
			showMessage(new StringBuffer().append(getText(152)).append(letter).append(getText(153)).toString());
			endTurn(true);
		}
	}

	/**
	 * Adds to the round money in field 11 and marks scores for repaint.
	 */
	private static void addScore(int player, int amount)
	{
		dirtyFlags |= 0x100;
		playerStats[player][11] += amount;
	}

	private void updateLetterPick(boolean vowels)
	{
		updateLetterCursor(vowels, !vowels);
		if (isFirePressed(true))
		{
			// Removes the 2048 picker bit that states 3 and 4 add to their layer flags.
			layerFlags -= 2048;
			resetInput();
			chosenLetter = cursor;
			setState(5);
		}
	}

	/**
	 * Solve typing. Key 8 places the cursor letter at revealPos; fire either gives up (when the
	 * left soft key is 11) or erases the last typed letter. Computers simply wait out their timer.
	 */
	private void updateSolve()
	{
		if (computerTurn)
		{
			stateTimer -= frameDelta;
			if (stateTimer < 0)
			{
				solvePuzzle();
			}
			return;
		}
		updateLetterCursor(true, true);
		int keys;
		if (wasPressed((byte) 8))
		{
			// Typed cells become guessed with the redraw bit (26). With no blank left,
			// findNextBlank returns 100, which is at least 52 and triggers scoring.
			cellState[revealPos] = 26;
			guessedChars[revealPos] = (char) (65 + cursor);
			findNextBlank();
			if (revealPos >= 52)
			{
				solvePuzzle();
				return;
			}
			keys = 6;
		}
		else
		{
			if (!isFirePressed(false))
			{
				return;
			}
			if (leftSoftKey == 11)
			{
				failSolve(true);
				return;
			}
			boolean erased = false;
			boolean more = false;
			// Erase clears the nearest guessed cell before the cursor and resets the current cell.
			// The blank search then restarts at cell 0, so the cursor lands on the first blank,
			// normally the one just erased.
			for (int i = revealPos - 1; i >= 0; i--)
			{
				if (cellState[i] == 10)
				{
					if (!erased)
					{
						cellState[i] = 21;
						cellState[revealPos] = 21;
						revealPos = 0;
						findNextBlank();
						erased = true;
					}
					else
					{
						more = true;
					}
				}
			}
			// While other guesses remain, the soft keys keep offering erase.
			if (more)
			{
				return;
			}
			keys = 11;
		}
		setSoftKeys(keys, 7);
	}

	private void updateOptionAnims()
	{
		for (int i = 0; i < 4; i++)
		{
			int slot = 21 + i;
			if (cursor == i)
			{
				startAnim(slot, 3072, 2 * i + 1);
			}
			else
			{
				startAnim(slot, 3072, 2 * i);
			}
		}
		setSoftKeys(123 + cursor, 7);
	}

	/**
	 * Clamps to 0..3 and then steps in the move direction to the nearest available option; if none
	 * is found it keeps the old one. Animations refresh only on a change, unless force is set.
	 */
	private void selectOption(int index, int oldIndex, boolean forward, boolean force)
	{
		cursor = Math.min(3, Math.max(0, index));
		boolean[] options;
		if (!(options = availableOptions())[cursor])
		{
			if (forward)
			{
				for (int i = cursor + 1; i < options.length; i++)
				{
					if (options[i])
					{
						cursor = i;
						break;
					}
				}
			}
			else
			{
				for (int i = cursor - 1; i >= 0; i--)
				{
					if (options[i])
					{
						cursor = i;
						break;
					}
				}
			}
			if (!options[cursor])
			{
				cursor = oldIndex;
			}
		}
		if (force || cursor != oldIndex)
		{
			updateOptionAnims();
		}
	}

	/**
	 * Heats wedge 0 first; each wedge passing 40 starts the next one, giving a travelling wave.
	 * With delta 40 a wedge gains 5 per frame and passes 40 after 8 frames.
	 */
	private void advanceIntro(int delta)
	{
		for (int i = 0; i < 24; i++)
		{
			if ((slotHeat[i] > 0 || i == 0) && slotHeat[i] < 100)
			{
				int old = slotHeat[i];
				slotHeat[i] += delta / 8;
				slotHeat[i] = Math.min(100, slotHeat[i]);
				if ((old < 40 & slotHeat[i] >= 40) && i < 23)
				{
					slotHeat[i + 1] = 1;
				}
			}
		}
		stateTimer += delta;
		totalTimer += delta;
	}

	private void selectFirstLetter(boolean withVowels, boolean withConsonants)
	{
		boolean vowels = withVowels & vowelsLeft > 0;
		boolean consonants = withConsonants & consonantsLeft > 0;
		for (int i = 0; i < 26; i++)
		{
			boolean vowel = isVowel(i);
			if (letterCounts[i] >= 0 && (vowels && vowel || consonants && !vowel))
			{
				cursor = i;
				cursorX = 10 + cursor % 13 * 13;
				cursorY = cursor <= 12 ? 182 : 194;
				return;
			}
		}
	}

	// Steps one board column through the reveal animation on all four rows
	private static void markCells(int column, byte from, byte to)
	{
		for (int row = 0; row < 4; row++)
		{
			int cell = 0;
			if (row != 0 && row != 3)
			{
				if (row == 1 || row == 2)
				{
					// Middle rows hold 14 cells, so row 2 column 5 is cell 28+5-2 = 31. Edge rows
					// skip columns 0 and 13, and row 3 column 1 is cell 40.
					cell = row * 14 + column - 2;
				}
			}
			else
			{
				if (column == 0 || column == 13)
				{
					continue;
				}
				cell = row / 3 * 40 + column - 1;
			}
			if (cellState[cell] == from)
			{
				cellState[cell] = to;
				// On reaching the hidden-letter state, cells without a letter A-Z, such as
				// punctuation, become shown straight away.
				if ((to & ~0x10) == 5 && (puzzleChars[cell] < 'A' || puzzleChars[cell] > 'Z'))
				{
					cellState[cell] = 25;
				}
			}
		}
	}

	/**
	 * Spin needs a consonant left. Buying a vowel needs a vowel left and 250 in round money.
	 * Option 3 also needs a paying last wedge and flag bit 2.
	 */
	private static boolean[] availableOptions()
	{
		boolean[] options = new boolean[4];
		options[0] = consonantsLeft > 0;
		options[1] = true;
		options[2] = vowelsLeft > 0 && playerStats[currentPlayer][11] >= 250;
		options[3] = consonantsLeft > 0 && lastWedgeValue > 0 && (playerStats[currentPlayer][13] & 2) != 0;
		return options;
	}

	/**
	 * Collecting a bonus wedge removes it from the wheel and grants flag bit 1 or bit 2.
	 */
	private void finishBonusWedge()
	{
		if (wedgeIndex == bonusSlotA && bonusAAvailable)
		{
			bonusAAvailable = false;
			playerStats[currentPlayer][13] |= 1;
		}
		else if (wedgeIndex == bonusSlotB && bonusBAvailable)
		{
			bonusBAvailable = false;
			playerStats[currentPlayer][13] |= 2;
		}
		setState(nextState);
	}

	private void startBonusPick()
	{
		setState(26);
		showTextId(160);
		// The bar opens at once so the pick prompt appears without the slide.
		messageHeight = 30;
		messageOpen = true;
		nextState = 28;
	}

	/**
	 * Enters state next. It first resets the shared timers, cursor and reveal position and marks
	 * player indices above 0 as computer turns; states that forward to another state call itself
	 * and return before storing gameState.
	 */
	private void setState(int next)
	{
		computerTurn = currentPlayer > 0;
		revealPos = 0;
		cursor = 0;
		stateTimer = 0;
		totalTimer = 0;
		redrawFlags = 12;
		switch (next)
		{
		case 0:
			playSound(3);
			resetInput();
			startAnim(10, 1028, 5);
			startAnim(11, 1028, 6);
			startAnim(12, 1028, 7);
			setHostState(2);
			startAnim(15, 1028, 8);
			startAnim(16, 1028, 9);
			startAnim(14, 1028, 10);
			lightsOn = true;
			setSoftKeys(-1, 7);
			layerFlags = 9;
			if (isBonusRound())
			{
				redrawFlags = 1;
				layerFlags = 8200;
			}
			break;
		case 1:
			resetInput();
			hideLetterCard();
			markedPlayer = -1;
			// A vowel or consonant running out is announced first; state 37 returns to state 1
			// afterwards.
			if (letterTypeExhausted > 0 && lettersHidden > 0)
			{
				nextState = 1;
				setState(37);
				return;
			}
			if (consonantsLeft == 0 && vowelsLeft == 0)
			{
				solvePuzzle();
				return;
			}
			markedPlayer = -1;
			wedgeIndex = -1;
			wedgeValue = -1;
			keepTurn = false;
			resetInput();
			highlightPlayerIcon();
			if (computerTurn)
			{
				layerFlags = 9;
				setSoftKeys(-1, 7);
				break;
			}
			showMessage("");
			layerFlags = 137;
			setSoftKeys(1, 7);
			selectOption(0, 1, true, true);
			break;
		case 2:
			if (computerTurn)
			{
				// Computers skip the meter and use a random power of 0..99.
				spinSpeed = 20 + random(100) / 5 << 8;
				setState(8);
				return;
			}
			hideMessage();
			setHostState(7);
			spinTicks = 0;
			spinPower = 0;
			setSoftKeys(123, 7);
			layerFlags = 9;
			break;
		case 3:
			if (computerTurn)
			{
				setState(5);
				return;
			}
			showMessage("");
			setSoftKeys(1, 7);
			selectFirstLetter(true, false);
			layerFlags = 2089;
			break;
		case 4:
			if (computerTurn)
			{
				setState(5);
				return;
			}
			showMessage("");
			setSoftKeys(1, 7);
			selectFirstLetter(false, true);
			layerFlags = 2073;
			break;
		case 5:
			hideMessage();
			layerFlags = 131081;
			showLetterCard();
			setSoftKeys(122, 7);
			break;
		case 6:
			layerFlags = 131081;
			setSoftKeys(122, 7);
			break;
		case 7:
			hideLetterCard();
			revealIndex = -1;
			break;
		case 8:
			setSoftKeys(-1, 7);
			redrawFlags |= 0x10;
			clearEffects();
			setPlayerType(currentPlayer, 8);
			// Counts down 500 ms before the wheel starts to move.
			stateTimer = 500;
			break;
		case 9:
			redrawFlags |= 0x10;
			hideMessage();
			setSoftKeys(122, 7);
			spinTimer = 0;
			layerFlags = 9;
			break;
		case 10:
			resetRound();
			resetInput();
			redrawFlags |= 0x12;
			startAnim(25, 3078, 0);
			setHostState(5);
			layerFlags = 14;
			break;
		case 11:
			layerFlags = 1033;
			if (computerTurn)
			{
				playerStats[currentPlayer][13]--;
				setSoftKeys(-1, 7);
				showMessage(new StringBuffer().append(playerName(currentPlayer)).append(getText(112)).toString());
			}
			else
			{
				setSoftKeys(3, 4);
				showTextId(106);
			}
			redrawFlags |= 2;
			break;
		case 12:
			// With every letter shown, the -3 wedge leads straight to scoring, with solveBonus
			// set.
			if (lettersHidden == 0)
			{
				solveBonus = true;
				solvePuzzle();
				return;
			}
			if (letterTypeExhausted > 0)
			{
				nextState = 12;
				setState(37);
				return;
			}
			layerFlags = 66569;
			if (computerTurn)
			{
				if (computerWillSolve(currentPlayer, computerKnownWords(currentPlayer)))
				{
					solveBonus = true;
					setState(17);
					return;
				}
				setSoftKeys(122, 7);
				showMessage(new StringBuffer().append(playerName(currentPlayer)).append(getText(147)).toString());
			}
			else
			{
				setSoftKeys(3, 4);
				showTextId(113);
			}
			redrawFlags |= 2;
			break;
		case 13:
			layerFlags = 9;
			setSoftKeys(122, 7);
			break;
		case 14:
			redrawFlags = 1;
			layerFlags = 66569;
			if (computerTurn)
			{
				setSoftKeys(122, 7);
				if (computerIsCautious(currentPlayer))
				{
					showMessage(new StringBuffer().append(playerName(currentPlayer)).append(getText(111)).toString());
				}
				else
				{
					showMessage(new StringBuffer().append(playerName(currentPlayer)).append(getText(110)).toString());
				}
			}
			else
			{
				setSoftKeys(3, 4);
				showTextId(107);
			}
			redrawFlags |= 2;
			break;
		case 15:
			showMessage(new StringBuffer().append(playerName(currentPlayer)).append(getText(104)).toString());
			setSoftKeys(122, 7);
			redrawFlags |= 2;
			break;
		case 16:
			playSound(1);
			playerStats[currentPlayer][11] = 0;
			playerStats[currentPlayer][13] &= 1;
			redrawFlags |= 0x100;
			markedPlayer = currentPlayer;
			startAnim(48, 3079, 6 + currentPlayer);
			showMessage(new StringBuffer().append(playerName(currentPlayer)).append(getText(105)).toString());
			setSoftKeys(122, 7);
			redrawFlags |= 2;
			// In single-player mode 0 this state also costs a turn, never going below 0.
			if (playerCount == 1 && gameMode == 0)
			{
				turnsLeft--;
			}
			if (turnsLeft < 0)
			{
				turnsLeft = 0;
			}
			break;
		case 17:
		case 18:
			if (computerTurn)
			{
				setSoftKeys(122, 7);
				showMessage(new StringBuffer().append(playerName(currentPlayer)).append(getText(141)).toString());
				layerFlags = 1033;
				break;
			}
			showMessage("");
			highlightPlayerIcon();
			stateTimer = 1500;
			selectFirstLetter(true, true);
			setSoftKeys(11, 7);
			layerFlags = 2103369;
			messageFixed = true;
			if (lettersHidden <= 0)
			{
				solvePuzzle();
				return;
			}
			findNextBlank();
			break;
		case 19:
		{
			startAnim(15, 1028, 8);
			startAnim(16, 1028, 9);
			if (gameMode == 3 && !bonusEligible)
			{
				setSoftKeys(8, -1);
			}
			else
			{
				setSoftKeys(8, 7);
			}
			layerFlags = 9;
			dirtyFlags |= 0x100;
			hideLetterCard();
			if ((gameMode == 0 || gameMode == 2) && currentPlayer == 0)
			{
				// Best single-player and multi-player scores live at record offsets 58 and 62;
				// beating one starts the firework layer.
				int recordIdx = playerCount == 1 ? 58 : 62;
				int best = readInt(recordData, recordIdx);
				if (playerStats[0][11] > best)
				{
					writeInt(recordData, recordIdx, playerStats[0][11]);
					recordTitle = getText(167);
					recordSubtitle = getText(132);
					layerFlags |= 0x100000;
					clearBursts();
					redrawFlags = 1;
					setHostState(4);
				}
			}
			showMessage(new StringBuffer().append(playerName(currentPlayer)).append(getText(143)).toString());
			lightsOn = true;
			break;
		}
		case 20:
			layerFlags = 9;
			if (gameMode == 3)
			{
				prizeAmount = 5000;
			}
			resetInput();
			resetPlayerIcons();
			nextState = 20;
			// The buzz-in soft key appears only while player 0 may still buzz in.
			if (playerStats[0][14] != 0)
			{
				setSoftKeys(124, 7);
				break;
			}
			setSoftKeys(-1, 7);
			break;
		case 21:
		case 32:
			resetInput();
			layerFlags = 1033;
			if (next == 21)
			{
				showTextId(114);
			}
			else
			{
				showTextId(166);
			}
			setSoftKeys(8, -1);
			break;
		case 22:
			showTextId(159);
			setHostState(7);
			// In round 5 outside mode 3, the letters of bonusLetters after its first entry are
			// revealed before the spin.
			if (round == 5 && gameMode != 3)
			{
				for (int i = 1; i < bonusLetters.length; i++)
				{
					revealLetter(bonusLetters[i]);
				}
			}
			setSoftKeys(123, 7);
			layerFlags = 8200;
			break;
		case 23:
			setHostState(6);
			redrawFlags |= 0x12;
			hideMessage();
			setSoftKeys(122, 7);
			layerFlags = 262154;
			buildTickSound(spinSpeed);
			spinTimer = 0;
			break;
		case 24:
			layerFlags |= 0x80000;
			redrawFlags |= 0x10;
			break;
		case 26:
			layerFlags = 548872;
			setSoftKeys(122, 7);
			break;
		case 27:
			revealIndex = -1;
			break;
		case 28:
			layerFlags = 550936;
			setSoftKeys(1, 7);
			selectFirstLetter(false, true);
			break;
		case 29:
			blinkTimer = 0;
			showMessage("");
			messageFixed = true;
			setSoftKeys(11, 7);
			selectFirstLetter(true, true);
			layerFlags = 2633800;
			if (lettersHidden <= 0)
			{
				solvePuzzle();
				return;
			}
			findNextBlank();
			break;
		case 30:
		case 31:
			setSoftKeys(8, -1);
			layerFlags = 533512;
			redrawFlags |= 2;
			break;
		case 33:
			layerFlags = 533512;
			showMessage(new StringBuffer().append(getText(119)).append(playerStats[0][12]).append(getText(121)).toString());
			setSoftKeys(8, -1);
			break;
		case 34:
		{
			redrawFlags = 1;
			int keys;
			if (isBonusRound())
			{
				showTextId(165);
				messageHeight = 30;
				messageOpen = true;
				keys = 8;
			}
			else
			{
				hideMessage();
				keys = 122;
			}
			setSoftKeys(keys, 7);
			clearEffects();
			resetPlayerIcons();
			if (round > 0)
			{
				setHostState(1);
			}
			layerFlags = 32777;
			if (isBonusRound())
			{
				layerFlags = 40968;
			}
			// Zeroing every wedge's heat lets advanceIntro start the wave again from wedge 0.
			for (int i = 0; i < 24; i++)
			{
				slotHeat[i] = 0;
			}
			break;
		}
		case 35:
			tileA = null;
			layerFlags = 65545;
			setSoftKeys(122, 7);
			redrawFlags |= 2;
			break;
		case 36:
			redrawFlags |= 2;
			break;
		case 37:
			if (letterTypeExhausted == 1)
			{
				playSound(6);
				showTextId(169);
			}
			else
			{
				showTextId(170);
			}
			setSoftKeys(8, -1);
			layerFlags = 1033;
			letterTypeExhausted = 0;
			break;
		default:
			break;
		}
		// Stored last, so the set-up code above still sees the previous state.
		gameState = next;
	}

	/**
	 * Letter indices 0, 4, 8, 14 and 20 are A, E, I, O and U.
	 */
	private static boolean isVowel(int index)
	{
		if (index != 0 && index != 4 && index != 8 && index != 14 && index != 20)
		{
			return false;
		}
		return true;
	}

	// Reads one puzzle line: category text, then after ';' the board with hex digits as blank runs
	private void readPuzzle()
	{
		// Mode 2 reads from its own buffer and offset; the others use the built-in resource or
		// record 2 at puzzleOffset.
		byte[] data = useBuiltInPuzzles ? builtInPuzzleData : responseBuf2;
		category = "";
		boolean inBoard = false;
		int cell = -1;
		int skip = 0;
		int pos;
		if (gameMode == 2)
		{
			pos = extraPuzzleOffset;
			data = responseBuf3;
		}
		else
		{
			pos = puzzleOffset;
		}
		currentPuzzleOffset = pos;
		while (true)
		{
			char ch;
			// A newline ends the puzzle and stores the start of the next line, so each call
			// consumes exactly one line.
			if ((ch = (char) data[pos]) == '\n')
			{
				pos++;
				if (gameMode == 2)
				{
					extraPuzzleOffset = pos;
					return;
				}
				puzzleOffset = pos;
				return;
			}
			if (ch == ';')
			{
				inBoard = true;
			}
			else if (inBoard)
			{
				if (ch != ' ' && cell < 52)
				{
					int blanks = 0;
					// A hex digit 0-f advances cell by that many blanks, clearing each cell it
					// leaves. A letter is written at the current cell and then advances. Because
					// cell starts at -1, the board text must begin with a digit before any letter.
					if (ch >= '0' && ch <= '9')
					{
						blanks = ch - 48;
					}
					else if (ch >= 'a' && ch <= 'f')
					{
						blanks = 10 + ch - 97;
					}
					if (blanks > 0)
					{
						for (int i = 0; i < blanks; i++)
						{
							if (cell >= 0 && cell < 52)
							{
								puzzleChars[cell] = '\0';
							}
							// skip makes the next character or blank stay on the same cell instead
							// of advancing.
							if (skip > 0)
							{
								skip--;
							}
							else
							{
								cell++;
							}
						}
					}
					else
					{
						puzzleChars[cell] = ch;
						if (skip > 0)
						{
							skip--;
						}
						else
						{
							cell++;
						}
					}
				}
				else
				{
					// A space at cell 13 steps back one cell, and a space at cell 40 makes the
					// next character keep its cell.
					if (cell == 13)
					{
						cell--;
					}
					if (cell == 40)
					{
						skip = 1;
					}
				}
			}
			else
			{
				category = new StringBuffer().append(category).append(ch).toString();
			}
			pos++;
		}
	}

	/**
	 * Splits the board into words, each a run of non-empty cells in cell order. It records each
	 * word's length and how many of its cells are already shown: non-letters, plus state 9 cells
	 * when markRevealed is set.
	 */
	private void indexWords(boolean markRevealed)
	{
		boolean inWord = false;
		wordCount = 0;
		wordRevealed = new byte[gridSize];
		wordLengths = new byte[gridSize];
		cellWord = new byte[52];
		for (int i = 0; i < gridSize; i++)
		{
			wordRevealed[i] = 0;
			wordLengths[i] = 0;
		}
		guessedChars = new char[puzzleChars.length];
		for (int i = 0; i < cellState.length; i++)
		{
			guessedChars[i] = '\0';
			char ch;
			if ((ch = puzzleChars[i]) == '\0')
			{
				cellWord[i] = -1;
				if (inWord)
				{
					wordCount++;
				}
				inWord = false;
			}
			else
			{
				inWord = true;
				cellWord[i] = (byte) wordCount;
				wordLengths[wordCount]++;
				if (ch < 'A' || ch > 'Z' || cellState[i] == 9)
				{
					wordRevealed[wordCount]++;
				}
			}
		}
		if (markRevealed)
		{
			for (int i = 0; i < cellState.length; i++)
			{
				if (cellState[i] == 9)
				{
					markWordProgress(cellWord[i]);
				}
			}
		}
	}

	private void setupPuzzle()
	{
		readPuzzle();
		guessedChars = new char[puzzleChars.length];
		// Counts letter occurrences and marks every non-empty cell as a blank tile (1), ready for
		// the sweep in state 0.
		for (int i = 0; i < 26; i++)
		{
			letterCounts[i] = 0;
		}
		lettersTotal = 0;
		lettersHidden = 0;
		for (int i = 0; i < cellState.length; i++)
		{
			int letter;
			if ((letter = puzzleChars[i]) == 0)
			{
				cellState[i] = 0;
			}
			else
			{
				cellState[i] = 1;
				if (letter < 65 || letter > 90)
				{
					continue;
				}
				lettersTotal++;
				letter -= 65;
				cellState[i] = 1;
				letterCounts[letter] = (byte) (letterCounts[letter] + 1);
			}
		}
		lettersHidden = lettersTotal;
		indexWords(false);
		vowelsLeft = 0;
		consonantsLeft = 0;
		// vowelsLeft and consonantsLeft count distinct letters, not cells.
		for (int i = 0; i < 26; i++)
		{
			if (letterCounts[i] > 0)
			{
				if (isVowel(i))
				{
					vowelsLeft++;
				}
				else
				{
					consonantsLeft++;
				}
			}
		}
	}

	/**
	 * Shows every non-empty cell as plain shown (9) without the redraw bit.
	 */
	private static void revealAll()
	{
		for (int i = 0; i < 52; i++)
		{
			if (cellState[i] != 0)
			{
				cellState[i] = 9;
			}
		}
	}

	/**
	 * Skips the reveal animation: waiting, flashing and turning cells all become shown with the
	 * redraw bit.
	 */
	private void finishReveal()
	{
		hideLetterCard();
		changeCells((byte) 6, (byte) 9, false);
		changeCells((byte) 7, (byte) 9, false);
		changeCells((byte) 8, (byte) 9, false);
	}

	/**
	 * Marks each matching cell as waiting (6) and disables the letter. A letter already disabled
	 * (-1) leaves lettersHidden unchanged.
	 */
	private static void revealLetter(int letter)
	{
		byte count;
		if ((count = letterCounts[letter]) > 0)
		{
			lettersHidden -= count;
			for (int i = 0; i < 52; i++)
			{
				if (puzzleChars[i] == letter + 65)
				{
					cellState[i] = 6;
				}
			}
		}
		letterCounts[letter] = -1;
	}

	/**
	 * Moves cells in state from to state to. With first set it stops after one cell and returns
	 * its index; -1 means no cell matched. A target of 9 is stored as 25, the shown state plus
	 * redraw bit.
	 */
	private int changeCells(byte from, byte to, boolean first)
	{
		for (int i = 0; i < 52; i++)
		{
			if (cellState[i] == from)
			{
				if (to == 9)
				{
					markWordProgress(cellWord[i]);
					to += 16;
				}
				cellState[i] = to;
				if (first)
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * After a consonant reveal, a live bonus wedge goes to state 35, the -3 wedge to state 12 and
	 * the live -4 wedge to state 14. Everything else returns to the option menu.
	 */
	private void afterReveal()
	{
		int next;
		if (!isVowel(chosenLetter))
		{
			if (wedgeIndex == bonusSlotA && bonusAAvailable)
			{
				nextState = 1;
				setState(35);
				showMessage(new StringBuffer().append(playerName(currentPlayer)).append(getText(108)).toString());
				return;
			}
			if (wedgeIndex == bonusSlotB && bonusBAvailable)
			{
				nextState = 1;
				setState(35);
				showMessage(new StringBuffer().append(playerName(currentPlayer)).append(getText(109)).toString());
				return;
			}
			if (wedgeIndex >= 0 && slotValues[wedgeIndex] == -3)
			{
				next = 12;
			}
			else if (wedgeIndex >= 0 && slotValues[wedgeIndex] == -4 && specialAvailable)
			{
				next = 14;
			}
			else
			{
				next = 1;
			}
		}
		else
		{
			next = 1;
		}
		setState(next);
	}

	/**
	 * Handles a wrong or timed-out solve. Mode 3 ends the run, and the bonus round ends only on
	 * timeout. In a toss-up player 0 is locked out and the countdown resumes at 2 s; otherwise the
	 * turn passes.
	 */
	private void failSolve(boolean timedOut)
	{
		resetRound();
		clearGuesses(true);
		if (!isBonusRound())
		{
			setPlayerType(currentPlayer, 15);
		}
		playSound(7);
		if (gameMode == 3)
		{
			bonusEligible = false;
			setState(19);
			showTextId(118);
			revealAll();
			return;
		}
		if (isBonusRound())
		{
			if (timedOut)
			{
				revealAll();
				setState(33);
				return;
			}
			revealPos = 0;
			findNextBlank();
			return;
		}
		if (isTossUpRound())
		{
			playerStats[0][14] = 0;
			setState(20);
			hideMessage();
			stateTimer = 2000;
			return;
		}
		endTurn(true);
		if (!timedOut)
		{
			showTextId(149);
			return;
		}
		hideMessage();
	}

	/**
	 * Wipes typed and pending cells back to blank (21) when erase is set, or shows them (25) when
	 * not.
	 */
	private static void clearGuesses(boolean erase)
	{
		for (int i = 0; i < puzzleChars.length; i++)
		{
			if (cellState[i] == 10 || cellState[i] == 5 || cellState[i] == 26 || cellState[i] == 21)
			{
				if (erase)
				{
					cellState[i] = 21;
					guessedChars[i] = '\0';
				}
				else
				{
					cellState[i] = 25;
				}
			}
		}
	}

	private void finishBonusRound()
	{
		playSound(8);
		setState(30);
		// Field 12 is the game total; the prize is also recorded as the bonus round's score.
		playerStats[0][12] += bonusPrize;
		showMessage(new StringBuffer().append(getText(115)).append(formatNumber(bonusPrize)).append(getText(116)).append(formatNumber(playerStats[0][12])).append(getText(117)).toString());
		roundScores[round] = bonusPrize;
	}

	private void solvePuzzle()
	{
		resetRound();
		boolean wrong = false;
		if (!computerTurn)
		{
			for (int i = 0; i < puzzleChars.length; i++)
			{
				// The redraw bit is cleared first so typed cells compare as 10. A computer's solve
				// is never checked.
				cellState[i] &= ~0x10;
				if (cellState[i] == 10 && puzzleChars[i] != guessedChars[i])
				{
					wrong = true;
					break;
				}
			}
		}
		clearGuesses(wrong);
		if (wrong)
		{
			failSolve(false);
			return;
		}
		if (!computerTurn)
		{
			roundScores[round] = playerStats[0][11];
		}
		if (gameState == 29)
		{
			finishBonusRound();
			return;
		}
		clearEffects();
		setPlayerType(currentPlayer, 13);
		int won;
		// Mode 3 pays the current jackpot. Rounds 0 and 1 pay fixed 1000 and 2000, and the round-1
		// winner starts the next round. Later rounds bank the round money plus the jackpot (when
		// solveBonus is set) plus 10000 for flag bit 4, at least 1000. For example, 650 plus a
		// 5800 jackpot banks 6450.
		if (gameMode == 3)
		{
			playerStats[currentPlayer][12] += this.prizeAmount;
			won = this.prizeAmount;
			playerStats[currentPlayer][11] = won;
		}
		else if (round == 0 && gameMode != 1)
		{
			playerStats[currentPlayer][12] += 1000;
			won = 1000;
		}
		else if (round == 1 && gameMode != 1)
		{
			playerStats[currentPlayer][12] += 2000;
			won = 2000;
			nextStarter = currentPlayer;
		}
		else
		{
			int total = playerStats[currentPlayer][11];
			if (solveBonus)
			{
				total += this.prizeAmount;
			}
			if ((playerStats[currentPlayer][13] & 4) != 0)
			{
				playerStats[currentPlayer][13] -= 4;
				total += 10000;
			}
			won = Math.max(total, 1000);
			playerStats[currentPlayer][11] = won;
			playerStats[currentPlayer][12] += won;
		}
		if (!computerTurn)
		{
			roundScores[round] = won;
		}
		playSound(8);
		setState(19);
	}

	/**
	 * The pointer offset depends on the player, 30 degrees apart, minus 2 degrees. Wedge 0 sits at
	 * index 18: angle 0 for player 1 gives 358, and (18+23)%24 = 17.
	 */
	private static int wedgeUnderPointer()
	{
		int angle;
		if ((angle = wheelAngle + (currentPlayer - 1) * -30 - 2) < 0)
		{
			angle += 360;
		}
		else if (angle >= 360)
		{
			angle -= 360;
		}
		return (18 + angle / 15) % 24;
	}

	private int wedgeValueAt(int player)
	{
		short value;
		if ((value = slotValues[wedgeUnderPointer()]) == -3)
		{
			return 500;
		}
		if (value == -4)
		{
			return 1000;
		}
		return value;
	}

	/**
	 * Only positive wedge values grow a visible jackpot; negative codes and a hidden jackpot (-1)
	 * are ignored.
	 */
	private void addToPrize(int amount)
	{
		if (prizeAmount > 0 && amount > 0)
		{
			prizeAmount += amount;
		}
	}

	/**
	 * A single player loses a turn; at 0 the round is lost and the whole puzzle is shown.
	 */
	private void useTurn()
	{
		hideLetterCard();
		turnsLeft--;
		if (turnsLeft < 0)
		{
			turnsLeft = 0;
		}
		if (turnsLeft <= 0)
		{
			resetRound();
			setState(21);
			showTextId(118);
			revealAll();
			return;
		}
		setState(13);
	}

	private void endTurn(boolean lost)
	{
		// Only a lost turn with flag bit 1 keeps play with this player. Clearing lastWedgeValue
		// removes option 3.
		keepTurn = lost && (playerStats[currentPlayer][13] & 1) != 0;
		if (lost)
		{
			setPlayerType(currentPlayer, 15);
		}
		lastWedgeValue = -1;
		if (playerCount == 1 && !keepTurn)
		{
			useTurn();
			return;
		}
		setState(13);
	}

	/**
	 * Finds the first hidden or blank cell from revealPos on. 100 means none, which callers treat
	 * as a full board.
	 */
	private static void findNextBlank()
	{
		for (int pos = revealPos; pos < cellState.length; pos++)
		{
			if (cellState[pos] == 5 || cellState[pos] == 21)
			{
				revealPos = pos;
				return;
			}
		}
		revealPos = 100;
	}

	/**
	 * Starts a fresh game when record byte 8 is 0; otherwise it restores the saved one. Either way
	 * it then starts the current round.
	 */
	public final void startGame()
	{
		running = false;
		bonusEligible = true;
		playerStats[0][2] = recordData[0];
		playerStats[0][3] = recordData[1];
		playerStats[0][4] = recordData[3];
		playerStats[0][6] = recordData[2];
		for (int i = 0; i < 6; i++)
		{
			roundScores[i] = 0;
		}
		messageShown = false;
		messageOpen = false;
		messageFixed = false;
		messageHeight = 0;
		if (recordData[8] == 0)
		{
			saveData = new byte[214];
			// Single players outside mode 3 begin at round 2 and so never play the toss-ups.
			round = playerCount <= 1 && gameMode != 3 ? 2 : 0;
			for (int i = 0; i < playerCount; i++)
			{
				playerStats[i][13] = 0;
				playerStats[i][11] = 0;
				playerStats[i][12] = 0;
				playerStats[i][10] = random(31);
				// AI strength offset fed to skew. At level 2 it is -20+20+random(9), so 0..8.
				playerStats[i][9] = -20 + 10 * level + random(3 * (level + 1));
				if (i > 0)
				{
					playerSprites[i] = buildLook(i);
				}
			}
			nextStarter = 0;
			bonusAAvailable = true;
			bonusBAvailable = true;
			solveBonus = false;
			this.puzzleOffset = nextPuzzleOffset;
			retries--;
			nextPuzzleOffset = -1;
			byte[] data = useBuiltInPuzzles ? builtInPuzzleData : responseBuf2;
			int lines = 0;
			int pos = this.puzzleOffset;
			// Reserves six puzzle lines for this game and saves where the next game's lines begin;
			// -1 means the data is used up.
			while (pos < data.length)
			{
				char ch;
				if ((ch = (char) data[pos]) != '\n' || ++lines != 6)
				{
					pos++;
					continue;
				}
				if (pos + 1 < data.length)
				{
					nextPuzzleOffset = pos + 1;
				}
				break;
			}
			if (gameMode == 2)
			{
				writeInt(recordData, 22, attemptsLeft);
			}
			writeInt(recordData, 18, nextPuzzleOffset);
			writeInt(recordData, 10, retries);
			// Mode 0 with fewer than 3 players skips the two toss-up puzzle lines.
			if (playerCount < 3 && gameMode == 0)
			{
				readPuzzle();
				readPuzzle();
			}
		}
		else
		{
			restoreState();
			for (int i = 1; i < playerCount; i++)
			{
				playerSprites[i] = buildLookSet(playerStats[i][2], playerStats[i][4], playerStats[i][3], playerStats[i][5], playerStats[i][7], playerStats[i][6], playerStats[i][8] == 1);
			}
		}
		startRound();
		lightsOn = false;
		lightsFlash = false;
		letterCardState = 3;
		for (int i = 0; i < playerCount; i++)
		{
			if (i > 0)
			{
				startAnim(i, playerStats[i][2] == playerSide ? 1025 : 1024, playerStats[i][0]);
			}
		}
		setHostState(0);
	}

	private void loadWheelLayout()
	{
		// Rounds 2..5 use rows 0..3, and toss-ups always use row 0.
		int row = Math.max(0, round - 2);
		if (isTossUpRound())
		{
			row = 0;
		}
		for (int i = 0; i < 24; i++)
		{
			slotValues[i] = wheelValueRows[row][i];
			slotColors[i] = wheelColorRows[row][i];
		}
	}

	private static boolean isBonusRound()
	{
		if (gameMode != 3 && round == 5)
		{
			return true;
		}
		return false;
	}

	/**
	 * Mode 3 rounds are all toss-ups; otherwise only rounds 0 and 1 with two or more players are.
	 */
	private static boolean isTossUpRound()
	{
		if (gameMode != 3 && (playerCount <= 1 || round >= 2))
		{
			return false;
		}
		return true;
	}

	/**
	 * Prepares round number round. After round 5 the game ends. The bonus round needs player 0 to
	 * lead, and every round rolls new AI skills, loads the puzzle and wheel, and saves.
	 */
	private void startRound()
	{
		letterTypeExhausted = 0;
		resetInput();
		if (round >= 6)
		{
			setState(32);
			return;
		}
		if (isBonusRound())
		{
			roundTitle = new StringBuffer().append(getText(134)).append("\n").append(getText(132)).toString();
			if (playerCount > 1)
			{
				for (int i = 1; i < playerCount; i++)
				{
					// Any computer with a higher total ends the game instead of playing the bonus
					// round.
					if (playerStats[i][12] > playerStats[0][12])
					{
						setState(21);
						return;
					}
				}
			}
			if ((playerStats[0][13] & 2) != 0)
			{
				pickedLetters = new int[5];
			}
			else
			{
				pickedLetters = new int[4];
			}
			for (int i = 0; i < pickedLetters.length; i++)
			{
				pickedLetters[i] = -1;
			}
			pickedCount = 0;
			nextState = 22;
			int roll;
			// random(24): 16 rolls give 25000, rolls 16-19 give 30000, rolls 20-22 give
			// 35000-45000, and roll 23 gives 100000.
			if ((roll = random(24)) < 16)
			{
				bonusPrize = 25000;
			}
			else if (roll < 19)
			{
				bonusPrize = 30000;
			}
			else if (roll < 23)
			{
				bonusPrize = 30000 + 5000 * (roll - 19);
			}
			else
			{
				bonusPrize = 100000;
			}
		}
		else
		{
			int next;
			if (isTossUpRound())
			{
				StringBuffer buffer;
				int amount;
				if (gameMode == 3)
				{
					buffer = new StringBuffer().append(getText(130)).append("\n");
					amount = round + 1;
				}
				else
				{
					buffer = new StringBuffer().append(getText(130)).append("\n$");
					amount = (round + 1) * 1000;
				}
				roundTitle = buffer.append(amount).toString();
				next = 20;
			}
			else
			{
				int stage;
				StringBuffer buffer;
				if ((stage = round - 2) == 0)
				{
					buffer = new StringBuffer().append(getText(132)).append("\n").append(1);
				}
				else
				{
					int id;
					if (stage == 1)
					{
						id = 137;
					}
					else
					{
						id = 135;
					}
					buffer = new StringBuffer().append(getText(id)).append("\n").append(getText(132));
				}
				roundTitle = buffer.toString();
				next = 1;
			}
			nextState = next;
		}
		if (playerCount == 1)
		{
			turnsLeft = 5;
		}
		consonantsCalled = 0;
		vowelsCalled = 0;
		lastWedgeValue = -1;
		solveBonus = false;
		weightAll = 423;
		weightConsonants = 314;
		weightCommon = 228;
		weightRare = 121;
		specialAvailable = true;
		for (int i = 0; i < playerCount; i++)
		{
			playerStats[i][11] = 0;
			playerStats[i][14] = 1;
			for (int j = 0; j < 14; j++)
			{
				computerSkill[i][j] = (byte) random(100);
			}
			markedPlayer = -1;
		}
		// The bonus round is always player 0's; other rounds rotate the starter.
		currentPlayer = round == 5 && gameMode != 3 ? 0 : nextStarter;
		roundStarter = nextStarter;
		nextStarter++;
		if (nextStarter >= playerCount)
		{
			nextStarter = 0;
		}
		setupPuzzle();
		// The jackpot is shown only in round 3, starting at 5000.
		prizeAmount = -1;
		if (round == 3)
		{
			prizeAmount = 5000;
		}
		loadWheelLayout();
		if (round == 4)
		{
			bonusAAvailable = false;
		}
		setState(34);
		storeState();
		updateSaveFlag(false, true);
	}

	/**
	 * A coin flip chooses state 15 or 16. The wedge then becomes a plain 500 wedge for the rest of
	 * the round.
	 */
	private void hitSpecialWedge()
	{
		if (random(2) == 0)
		{
			setState(15);
		}
		else
		{
			setState(16);
		}
		specialAvailable = false;
		slotValues[wedgeIndex] = 500;
		slotColors[wedgeIndex] = 6;
	}

	/**
	 * Save layout: bytes 0-5 hold the header, 6 the puzzle offset, 10-33 the six round scores and
	 * 34-213 three players of 15 ints. That makes 214 bytes, matching the buffer size.
	 */
	private void storeState()
	{
		saveData[0] = (byte) round;
		saveData[2] = (byte) gameMode;
		saveData[3] = (byte) playerCount;
		saveData[4] = (byte) (bonusBAvailable ? 1 : 0);
		saveData[5] = (byte) (bonusAAvailable ? 1 : 0);
		saveData[1] = (byte) roundStarter;
		writeInt(saveData, 6, currentPuzzleOffset);
		for (int i = 0; i < 6; i++)
		{
			writeInt(saveData, 10 + i * 4, roundScores[i]);
		}
		int pos = 34;
		for (int i = 0; i < 3; i++)
		{
			for (int j = 0; j < 15; j++)
			{
				writeInt(saveData, pos, playerStats[i][j]);
				pos += 4;
			}
		}
	}

	private void restoreState()
	{
		round = saveData[0];
		gameMode = saveData[2];
		playerCount = saveData[3];
		bonusBAvailable = saveData[4] == 1;
		bonusAAvailable = saveData[5] == 1;
		// The saved round starter becomes nextStarter, so the restored round begins with the same
		// player.
		nextStarter = saveData[1];
		if (gameMode == 2)
		{
			extraPuzzleOffset = readInt(saveData, 6);
			if (responseBuf3 == null)
			{
				responseBuf3 = loadRecord(3);
			}
		}
		else
		{
			puzzleOffset = readInt(saveData, 6);
		}
		for (int i = 0; i < 6; i++)
		{
			roundScores[i] = readInt(saveData, 10 + i * 4);
		}
		int pos = 34;
		for (int i = 0; i < 3; i++)
		{
			for (int j = 0; j < 15; j++)
			{
				playerStats[i][j] = readInt(saveData, pos);
				pos += 4;
			}
		}
	}

	public final void endGame(boolean restart, boolean won)
	{
		setScreen(6);
		int next;
		if (restart)
		{
			updateSaveFlag(false, true);
			next = 0;
		}
		else
		{
			updateRecords(won);
			next = 18;
		}
		nextState = next;
	}

	/**
	 * Parses KEY=VALUE lines. Bytes below 'A' before a key are skipped. TYPE 7 or 8 copies the
	 * next puzzle lines into result (6 lines each, 4 in mode 2), and after 10 puzzles (1 in mode
	 * 2) parsing succeeds. Running off the end of data throws and yields null.
	 */
	public final byte[] decodeData(byte[] data)
	{
		boolean failed = true;
		payloadLength = 0;
		attemptsLeft = -1;
		byte[] result = null;
		new String(data);
		try
		{
			int pos = 0;
			int count = 0;
			result = new byte[5160];
			int linesPerPuzzle = 6;
			if (gameMode == 2)
			{
				linesPerPuzzle = 4;
				extraPuzzleOffset = 0;
			}
			outer: while (true)
			{
				String key = "";
				for (; (pos < data.length) & ((char) data[pos] < 'A'); pos++)
				{
				}
				while (true)
				{
					char ch = (char) data[pos];
					pos++;
					if (ch == '=')
					{
						String value = "";
						while (true)
						{
							char next = (char) data[pos];
							pos++;
							if (next == '\n')
							{
								if (key.equals("EXP"))
								{
									attemptsLeft = GameScreen.parseNumber(value, 0);
									continue outer;
								}
								if (key.equals("TYPE"))
								{
									if (!value.equals("8") && !value.equals("7"))
									{
										continue outer;
									}
									int lines = 0;
									while (lines < linesPerPuzzle)
									{
										byte b = data[pos];
										result[payloadLength] = b;
										payloadLength++;
										pos++;
										if ((char) b == '\n')
										{
											lines++;
										}
									}
									if (++count < 10 && gameMode != 2)
									{
										continue outer;
									}
									failed = false;
									break outer;
								}
								if (key.equals("SN"))
								{
									// The serial is stored from record byte 82 on only while that
									// slot is empty.
									if (recordData[82] == 0)
									{
										for (int k = 0; k < value.length(); k++)
										{
											recordData[82 + k] = (byte) value.charAt(k);
										}
									}
									continue outer;
								}
								if (key.equals("ALERT"))
								{
									messageText = value;
								}
								continue outer;
							}
							value = new StringBuffer().append(value).append(next).toString();
						}
					}
					key = new StringBuffer().append(key).append(ch).toString();
				}
			}
		}
		catch (Exception e1)
		{
		}
		if (failed)
		{
			return null;
		}
		return result;
	}

	/**
	 * Lifetime statistics from fixed record offsets, for example total winnings as the sum of the
	 * ints at 70, 74 and 78.
	 */
	private void buildRecordStats()
	{
		statValues = new String[9];
		for (int i = 0; i < 9; i++)
		{
			menuLabels[i] = getText(85 + i);
		}
		statValues[0] = new StringBuffer().append("$").append(formatNumber(readInt(recordData, 70) + readInt(recordData, 74) + readInt(recordData, 78))).toString();
		statValues[1] = new StringBuffer().append(readInt(recordData, 38)).append("/").append(readInt(recordData, 26)).toString();
		statValues[2] = new StringBuffer().append("$").append(formatNumber(readInt(recordData, 58))).toString();
		statValues[3] = new StringBuffer().append("$").append(formatNumber(readInt(recordData, 46))).toString();
		statValues[4] = new StringBuffer().append(readInt(recordData, 42)).append("/").append(readInt(recordData, 30)).toString();
		statValues[5] = new StringBuffer().append("$").append(formatNumber(readInt(recordData, 62))).toString();
		statValues[6] = new StringBuffer().append("$").append(formatNumber(readInt(recordData, 50))).toString();
		statValues[7] = new StringBuffer().append("").append(readInt(recordData, 34)).toString();
		statValues[8] = new StringBuffer().append("$").append(formatNumber(readInt(recordData, 54))).toString();
		lineCount = 9;
		firstLine = 0;
		canScrollDown = false;
	}

	private void buildGameStats()
	{
		int count;
		if (gameMode == 3)
		{
			statValues = new String[3];
			menuLabels[0] = getText(94);
			menuLabels[1] = getText(163);
			menuLabels[2] = getText(164);
			statValues[0] = new StringBuffer().append("$").append(formatNumber(playerStats[0][12])).toString();
			statValues[1] = new StringBuffer().append("").append(Math.min(6, round + 1)).toString();
			int best = 0;
			for (int i = 0; i < 6; i++)
			{
				if (roundScores[i] > best)
				{
					best = roundScores[i];
				}
			}
			statValues[2] = new StringBuffer().append("$").append(formatNumber(best)).toString();
			count = 3;
		}
		else
		{
			boolean multi = playerCount > 1;
			statValues = new String[multi ? 9 : 5];
			int labelIdx = 0;
			int textIdx = 0;
			// Single-player labels jump from text 94 straight to 99, giving 5 labels instead of 9.
			while (textIdx < 9)
			{
				menuLabels[labelIdx] = getText(94 + textIdx);
				if (textIdx == 0 && !multi)
				{
					textIdx += 4;
				}
				textIdx++;
				labelIdx++;
			}
			for (int i = 0; i < playerCount; i++)
			{
				statValues[i] = new StringBuffer().append("$").append(formatNumber(playerStats[i][12])).toString();
			}
			// Multiplayer shows all six round scores after three totals; single player shows
			// rounds 2-5 after one total.
			int from = multi ? 3 : 1;
			int to = multi ? 8 : 4;
			int offset = multi ? 0 : 2;
			for (int i = from; i <= to; i++)
			{
				statValues[i] = new StringBuffer().append("$").append(formatNumber(roundScores[i + offset - from])).toString();
			}
			count = statValues.length;
		}
		lineCount = count;
		canScrollDown = false;
		if (gameMode == 2)
		{
			setSoftKeys(-1, 7);
			selectTarget = 100;
		}
		firstLine = 0;
	}

	private void updateRecords(boolean won)
	{
		int totalIdx;
		int bestIdx;
		int playedIdx;
		int wonIdx;
		// Each mode and player-count mix keeps its own played, won, best and total counters; one
		// group has no win counter.
		if (gameMode == 0 && playerCount > 1)
		{
			totalIdx = 74;
			bestIdx = 50;
			playedIdx = 30;
			wonIdx = 42;
		}
		else if (gameMode != 0 && gameMode != 2)
		{
			totalIdx = 78;
			bestIdx = 54;
			playedIdx = 34;
			wonIdx = -1;
		}
		else
		{
			totalIdx = 70;
			bestIdx = 46;
			playedIdx = 26;
			wonIdx = 38;
		}
		int played = readInt(recordData, playedIdx);
		writeInt(recordData, playedIdx, played + 1);
		if (wonIdx >= 0)
		{
			int wins = readInt(recordData, wonIdx);
			writeInt(recordData, wonIdx, wins + (won ? 1 : 0));
		}
		int score = playerStats[0][12];
		int best = readInt(recordData, bestIdx);
		if (playerStats[0][12] > best)
		{
			writeInt(recordData, bestIdx, score);
		}
		int total = readInt(recordData, totalIdx);
		writeInt(recordData, totalIdx, total + score);
		// Clearing byte 8 means the next startGame begins a new game instead of restoring one.
		recordData[8] = 0;
	}

	private void resetPlayerIcons()
	{
		for (int i = 0; i < 3; i++)
		{
			startAnim(26 + i, 3079, 3 + i);
		}
	}

	private void highlightPlayerIcon()
	{
		resetPlayerIcons();
		startAnim(26 + currentPlayer, 3079, currentPlayer);
	}

	/**
	 * Word numbers are clamped to the tracked range, and counts to below maxLevel, so they can
	 * index tableRows.
	 */
	private static void markWordProgress(int word)
	{
		int min = Math.min(gridSize - 1, word);
		wordRevealed[min]++;
		wordRevealed[min] = (byte) Math.min(wordRevealed[min], maxLevel - 1);
	}

	/**
	 * Moves a percentage toward 100 by percent of the gap, or away from it when percent is
	 * negative. skew(60, 25) = 70 and skew(60, -25) = 50.
	 */
	private static int skew(int value, int percent)
	{
		if (percent >= 0)
		{
			return value + (100 - value) * percent / 100;
		}
		return value - (100 - value) * -percent / 100;
	}

	private boolean computerWillSolve(int player, int knownWords)
	{
		if (lettersHidden < 2)
		{
			return true;
		}
		byte limit;
		// The threshold comes from rankLimits at the tenth of words known, 0..10, and is adjusted
		// by the player's strength. The computer solves when its chance falls below it. Skill 40
		// with 10 of 40 hidden gives 40+60*5/40 = 47.
		int threshold = skew(limit = rankLimits[10 * knownWords / wordCount], playerStats[player][9]);
		byte skill;
		int chance;
		if ((chance = (skill = computerSkill[player][0]) + (100 - skill) * (lettersHidden >> 1) / lettersTotal) < threshold)
		{
			return true;
		}
		return false;
	}

	private static boolean computerIsCautious(int player)
	{
		// Round money above 1000 raises the bar by 1 per 40. At 5000 it is 100, which any roll of
		// 0..99 falls under; at 1000 or less it is never cautious.
		int need = (playerStats[player][11] - 1000) / 40;
		byte skill;
		if ((skill = computerSkill[player][1]) < need)
		{
			return true;
		}
		return false;
	}

	private int computerKnownWords(int player)
	{
		int count = 0;
		for (int word = 0; word < wordCount; word++)
		{
			byte skill;
			if ((skill = computerSkill[player][2 + word]) >= 0)
			{
				int half = lettersTotal >> 1;
				// Above half hidden the chance rises toward 100, and below half it falls toward 0.
				// Skill 50 with 30 of 40 hidden gives 50+50*10/20 = 75. A chance under the skewed
				// table limit marks the word as known.
				int chance = lettersHidden > half ? skill + (100 - skill) * (lettersHidden - half) / half : skill - skill * (half - lettersHidden) / half;
				int revealed = Math.min(maxLevel - 1, wordRevealed[word]);
				int length = Math.min(maxLevel - 1, wordLengths[word]);
				byte limit;
				if (chance >= skew(limit = tableRows[length][revealed], playerStats[player][9]))
				{
					continue;
				}
				computerSkill[player][2 + word] = -1;
			}
			// Words already known are counted as well.
			count++;
		}
		return count;
	}

	private int pickWeightedLetter(byte[] list, int total, boolean allowVowels)
	{
		if (total == 0)
		{
			return -1;
		}
		// Roll in [0,total) less each uncalled letter's weight; the first allowed letter that
		// brings it to 0 or below wins. Disallowed vowels still use up weight.
		int roll = random(total);
		for (int i = 0; i < list.length; i++)
		{
			byte letter = list[i];
			if (letterCounts[letter] >= 0)
			{
				roll -= letterValues[letter];
				if ((!isVowel(letter) || allowVowels) && roll <= 0)
				{
					return letter;
				}
			}
		}
		return -1;
	}

	private boolean pickKnownLetter(boolean allowVowels, boolean anyWord)
	{
		Vector vector = new Vector();
		for (int i = 0; i < 52; i++)
		{
			if (cellState[i] == 5)
			{
				int word = Math.min(gridSize - 1, cellWord[i]);
				int letter = puzzleChars[i] - 65;
				// Letters of hidden cells in known words, or in any word when anyWord is set.
				// Repeated letters are added once per cell, which makes them likelier.
				if ((anyWord || computerSkill[currentPlayer][2 + word] < 0) && (!isVowel(letter) || allowVowels))
				{
					vector.addElement(new Integer(letter));
				}
			}
		}
		int size;
		if ((size = vector.size()) > 0)
		{
			chosenLetter = ((Integer) vector.elementAt(random(size))).intValue();
			return true;
		}
		return false;
	}

	private boolean pickCommonLetter(boolean allowVowels)
	{
		// Only players with strength above -18 use the common-letter list: always while its weight
		// is at least 65, otherwise by a weighted coin against the rare list.
		if (playerStats[currentPlayer][9] > -18 && (weightCommon >= 65 || random(weightCommon + weightRare) < weightCommon))
		{
			chosenLetter = pickWeightedLetter(bonusLetters, weightCommon, allowVowels);
			if (chosenLetter == -1)
			{
				return false;
			}
			return true;
		}
		return false;
	}

	private boolean pickRareLetter(boolean allowVowels)
	{
		if (playerStats[currentPlayer][9] > -11 && weightRare >= 36)
		{
			chosenLetter = pickWeightedLetter(bonusLetters2, weightRare, allowVowels);
			if (chosenLetter == -1)
			{
				return false;
			}
			return true;
		}
		return false;
	}

	private void pickAnyLetter(boolean allowVowels)
	{
		int roll = random(allowVowels ? weightAll : weightConsonants);
		for (int i = 0; i < 26; i++)
		{
			if (letterCounts[i] >= 0 && (!isVowel(i) || allowVowels) && (roll -= letterValues[i]) <= 0)
			{
				chosenLetter = i;
				return;
			}
		}
	}

	/**
	 * Known-word letters come first, then the common and rare lists, and finally any uncalled
	 * letter by weight.
	 */
	private void computerChooseLetter(boolean allowVowels, boolean anyWord, int knownWords)
	{
		if (knownWords > 0 && pickKnownLetter(allowVowels, anyWord))
		{
			return;
		}
		if (pickCommonLetter(allowVowels))
		{
			return;
		}
		if (pickRareLetter(allowVowels))
		{
			return;
		}
		pickAnyLetter(allowVowels);
	}

	private int computerChooseOption()
	{
		updateOptionAnims();
		int knownWords = computerKnownWords(currentPlayer);
		boolean willSolve = computerWillSolve(currentPlayer, knownWords);
		boolean cautious = computerIsCautious(currentPlayer);
		if (consonantsLeft > 0 && (!willSolve || !cautious))
		{
			// A vowel is allowed only when not planning to solve, with 250 in round money and
			// vowels left. Solving intent lets letters come from any word.
			computerChooseLetter(!willSolve && playerStats[currentPlayer][11] >= 250 && vowelsLeft > 0, willSolve, knownWords);
			if (isVowel(chosenLetter))
			{
				return 2;
			}
			return 0;
		}
		return 1;
	}

	private void computerTryBuzzIn()
	{
		if (lettersHidden < 2)
		{
			// With under two letters hidden, computer 1 or 2 takes the buzz at random.
			currentPlayer = 1 + random(2);
			finishReveal();
			setState(17);
			return;
		}
		for (int i = 1; i < playerCount; i++)
		{
			if (computerWillSolve(i, computerKnownWords(i)))
			{
				currentPlayer = i;
				finishReveal();
				setState(17);
				return;
			}
		}
	}

	private static int letterWeightIn(int letter, byte[] list)
	{
		for (int i = 0; i < list.length; i++)
		{
			if (letter == list[i])
			{
				return letterValues[letter];
			}
		}
		return 0;
	}

	/**
	 * Runs whole physics steps of tickDivisor ms and keeps the leftover. Each step adds velocity
	 * and 32/256 pixel of downward gravity and takes 3 from life. An idle burst restarts with a 1
	 * in 30 chance per frame.
	 */
	private void updateBursts()
	{
		burstTimer += frameDelta;
		int steps = burstTimer / tickDivisor;
		burstTimer %= tickDivisor;
		for (int burst = 0; burst < 6; burst++)
		{
			if (burstActive[burst])
			{
				for (int step = 0; step < steps; step++)
				{
					int start;
					for (int p = start = burst * 60; p < start + 60; p++)
					{
						if (particleLife[p] > 0)
						{
							prevX[p] = particleX[p];
							prevY[p] = particleY[p];
							particleX[p] += velX[p];
							particleY[p] += velY[p];
							velY[p] += 32;
							particleLife[p] -= 3;
						}
					}
				}
			}
			else if (random(30) == 0)
			{
				spawnBurst(burst);
			}
		}
	}

	private static void spawnBurst(int burst)
	{
		burstActive[burst] = true;
		int start = burst * 60;
		int angle;
		// Picks a base direction within 45 degrees, mirrored left or right at random. Start
		// positions are x 60..115 and y 75..129 pixels in fixed point.
		int dirY = sin(angle = random(45));
		int dirX = cos(angle);
		int speed = 1 + random(2);
		int startX = (60 + random(56)) * 256;
		int startY = (75 + random(55)) * 256;
		int baseVelX = (random(2) * 2 - 1) * speed * dirY;
		int baseVelY = -speed * dirX;
		byte color = (byte) (1 + random(7));
		for (int p = start; p < start + 60; p++)
		{
			int spreadAngle;
			int spreadY = sin(spreadAngle = random(120));
			int spreadX = cos(spreadAngle);
			int spread = 2 * (random(2) * 2 - 1) * spreadY;
			int mix;
			// Each particle gets a random sideways spread mixed between +spread and -spread, plus
			// a vertical term from the same angle.
			int offsetX = (mix = random(256)) * spread + (256 - mix) * -spread >> 8;
			int offsetY = 2 * spreadX;
			prevX[p] = startX;
			particleX[p] = startX;
			prevY[p] = startY;
			particleY[p] = startY;
			velX[p] = baseVelX + offsetX;
			velY[p] = -(baseVelY - offsetY);
			particleLife[p] = (short) (192 + random(48));
			particleFlags[p] = color;
		}
	}

	private static void clearBursts()
	{
		for (int i = 0; i < 6; i++)
		{
			burstActive[i] = false;
		}
	}

	private void drawBursts(Graphics graphics)
	{
		for (int burst = 0; burst < 6; burst++)
		{
			if (burstActive[burst])
			{
				int start;
				for (int p = start = burst * 60; p < start + 60; p++)
				{
					short life = particleLife[p];
					// Each colour bit lights its channel at life intensity, up to 239; the
					// trailing segment uses three quarters of it.
					int red = (particleFlags[p] & 4) >> 2;
					int green = (particleFlags[p] & 2) >> 1;
					int blue = particleFlags[p] & 1;
					boolean drawn = false;
					if (life > 80)
					{
						drawn = true;
						int x0 = particleX[p] >> 8;
						int y0 = particleY[p] >> 8;
						int px0 = prevX[p] >> 8;
						int py0 = prevY[p] >> 8;
						int x1 = particleX[p] + velX[p] >> 8;
						int y1 = particleY[p] + velY[p] >> 8;
						graphics.setColor(red * 3 * life / 4, green * 3 * life / 4, blue * 3 * life / 4);
						graphics.drawLine(px0, py0, x0, y0);
						graphics.drawLine(px0 + 1, py0, x0 + 1, y0);
						graphics.setColor(red * life, green * life, blue * life);
						graphics.drawLine(x0, y0, x1, y1);
						graphics.drawLine(x0 + 1, y0, x1 + 1, y1);
					}
					// Any particle at or below life 80 ends the whole burst, so it respawns later.
					if (!drawn)
					{
						burstActive[burst] = false;
					}
				}
			}
		}
		setFont(bannerFont);
		drawText(graphics, recordTitle, 88, 88, centerAnchor);
		drawText(graphics, recordSubtitle, 88, 120, centerAnchor);
	}

	private static byte[] buildMidi(int count)
	{
		// One event fewer than count fits between the fixed head and tail. The int at offset 18
		// receives the byte count after the first 22 bytes.
		count--;
		byte[] midi = new byte[midiBaseLength + midiEventLength * count];
		for (int i = 0; i < midiHeader.length; i++)
		{
			midi[i] = midiHeader[i];
		}
		writeInt(midi, 18, midi.length - 22);
		int tail = midi.length - midiFooter.length;
		for (int i = 0; i < midiFooter.length; i++)
		{
			midi[i + tail] = midiFooter[i];
		}
		return midi;
	}

	private static void writeMidiEvent(byte[] midi, int pos, int delta, boolean silent)
	{
		// The delta uses two 7-bit bytes with the continuation bit on the first, so it must stay
		// under 16384. A gap of 150 becomes 0x81 then 22.
		midi[pos++] = (byte) (delta >> 7 & 0x7f | 0x80);
		midi[pos++] = (byte) (delta & 0x7f);
		for (int i = 0; i < midiNoteOff.length; i++)
		{
			midi[pos++] = midiNoteOff[i];
		}
		midi[pos++] = 0;
		for (int i = 0; i < midiNoteOn.length; i++)
		{
			// Silent events copy the note-off template into the note-on slot, keeping the event
			// length fixed.
			if (silent)
			{
				midi[pos++] = midiNoteOff[i];
			}
			else
			{
				midi[pos++] = midiNoteOn[i];
			}
		}
	}

	// Fills the MIDI buffer with one click per wedge passed while the wheel slows down
	public static void buildTickSound(int speed)
	{
		int pos = midiHeader.length;
		// Replays the spin loop's step, carry and slowdown so each click lines up with the wheel.
		// A click is written per 5 degrees passed. minGap only grows, so the clicks never get
		// closer together.
		int tick = wheelAngle % 15;
		int gap = 0;
		int fraction = 0;
		int notes = 0;
		int minGap = 100;
		int step;
		for (; speed > 64; speed -= 10 * step)
		{
			gap += 50;
			step = speed + fraction >> 8;
			if ((tick += step) >= 5 && gap >= minGap)
			{
				minGap = Math.max(minGap, gap);
				notes++;
				tick %= 5;
				writeMidiEvent(midiData, pos, gap, false);
				pos += midiEventLength;
				gap = 0;
			}
			fraction = (speed + fraction) % 256;
		}
		// Remaining slots up to 80 are filled with silent events, so the buffer always holds the
		// same layout.
		for (int i = notes; i < 80; i++)
		{
			writeMidiEvent(midiData, pos, gap, true);
			pos += midiEventLength;
		}
		soundPlayer.loadPlayerFromBytes(9, midiData, (byte) 0, 1, 0);
		playSound(9);
	}

	/**
	 * Draws only while paused or on a full redraw. Layer bits choose the passes, in back-to-front
	 * order from board to envelope.
	 */
	public final void drawGame(Graphics graphics)
	{
		fullRedraw |= menuState == 27 && running;
		dirtyFlags |= 0x200;
		if (!running || fullRedraw)
		{
			clipBottom(graphics);
			if (hasLayer(8))
			{
				drawBoard(graphics);
			}
			drawStatus(graphics);
			if (hasLayer(1))
			{
				drawStage(graphics);
			}
			if (hasLayer(2))
			{
				drawWheel(graphics);
			}
			if (hasLayer(8192))
			{
				drawCloseup(graphics);
			}
			clipBottom(graphics);
			drawPrize(graphics);
			if (hasLayer(32768))
			{
				drawRoundIntro(graphics);
			}
			if (hasLayer(65536))
			{
				drawWedgeCard(graphics);
			}
			if (hasLayer(1048576))
			{
				drawBursts(graphics);
			}
			drawMessageBar(graphics);
			if (hasLayer(524288))
			{
				drawEnvelope(graphics);
			}
		}
	}

	private void drawBoard(Graphics graphics)
	{
		int y = 10;
		int cell = 0;
		for (int row = 0; row < 4; row++)
		{
			int cols;
			int x;
			if (row != 0 && row != 3)
			{
				cols = 14;
				x = 11;
			}
			else
			{
				cols = 12;
				x = 22;
			}
			setFont(letterFont);
			for (int col = 0; col < cols; col++)
			{
				// The solve cursor cell shows its marker sprite instead of the tile.
				if (hasLayer(4096) && cell == revealPos && !running)
				{
					drawSprite(graphics, tileSprites, 17, x, y, 0);
				}
				else
				{
					// Static looks (blank, hidden and shown) repaint only on a full redraw or when
					// the redraw bit is set; animation frames are always drawn. The bit is cleared
					// once consumed.
					boolean dirty = fullRedraw || (cellState[cell] & 0x10) != 0;
					cellState[cell] &= ~0x10;
					byte state = cellState[cell];
					if (running)
					{
						// While running is set, every cell is drawn as a blank tile.
						state = 1;
					}
					switch (state)
					{
					case 0:
					case 1:
						if (dirty)
						{
							drawSprite(graphics, tileSprites, 8, x, y, 0);
						}
						break;
					case 2:
						drawSprite(graphics, tileSprites, 10, x, y, 0);
						break;
					case 3:
						drawSprite(graphics, tileSprites, 11, x, y, 0);
						break;
					case 4:
						drawSprite(graphics, tileSprites, 12, x, y, 0);
						break;
					case 5:
					case 6:
						if (dirty)
						{
							drawSprite(graphics, tileSprites, 7, x, y, 0);
						}
						break;
					case 7:
						drawSprite(graphics, tileSprites, 9, x, y, 0);
						break;
					case 8:
						drawSprite(graphics, tileSprites, 13, x, y, 0);
						break;
					case 9:
					case 10:
						if (dirty)
						{
							drawSprite(graphics, tileSprites, 7, x, y, 0);
							drawChar(graphics, (cellState[cell] == 9 ? puzzleChars : guessedChars)[cell], x + 6, y + 2, centerAnchor);
						}
						break;
					default:
						break;
					}
				}
				x += 11;
				cell++;
			}
			y += 14;
		}
		if (fullRedraw || needsRedraw(128))
		{
			drawSprite(graphics, tileSprites, 14, 0, 0, 0);
		}
		if (lightsOn)
		{
			drawSprite(graphics, tileSprites, 15, 88, 0, 0);
			drawSprite(graphics, tileSprites, 15, 89, 0, 2);
		}
		if (lightsFlash)
		{
			drawSprite(graphics, tileSprites, 16, 88, 0, 0);
			drawSprite(graphics, tileSprites, 16, 89, 0, 2);
		}
	}

	private void drawStatus(Graphics graphics)
	{
		if (fullRedraw || needsRedraw(512))
		{
			drawSprite(graphics, statusSprites, 19, 0, 78, 0);
			if (hostState == 7)
			{
				drawSpinMeter(graphics);
				return;
			}
			if (hostState != 0 && hostState != 1 && hostState != 2)
			{
				setFont(messageFont);
				drawText(graphics, category, 88, 80, centerAnchor);
			}
		}
	}

	private void drawSpinMeter(Graphics graphics)
	{
		drawProgress(graphics, 38, 109, 82, spinPower, 100);
		setFont(messageFont);
		drawText(graphics, getText(168), 25, 80, leftAnchor);
	}

	private void drawStage(Graphics graphics)
	{
		// Partial redraw: dirty bits choose the parts. When the message bar shrinks, only the
		// strip it uncovered since the last frame is clipped and repainted.
		if (!fullRedraw && !needsRedraw(2))
		{
			if (needsRedraw(16) || needsRedraw(256))
			{
				drawStageBack(graphics);
				drawSmallWheel(graphics);
				drawSpriteRange(graphics, sideSprites, 5, 7, 0, 208, 0);
				drawSpriteRange(graphics, sideSprites, 5, 7, 176, 208, 2);
			}
			if (needsRedraw(4) || letterCardState != 3)
			{
				drawSky(graphics);
			}
			if (needsRedraw(4))
			{
				drawPodiums(graphics);
			}
			if ((messageHeight < 30 || !messageShown) && prevMessageHeight > messageHeight)
			{
				graphics.setClip(0, 208 - prevMessageHeight, 176, prevMessageHeight - messageHeight);
				if (needsRedraw(16))
				{
					sideSprites[8].draw(graphics, 0, 208, 0);
					sideSprites[8].draw(graphics, 176, 208, 2);
				}
				else
				{
					if (208 - prevMessageHeight < 173)
					{
						drawStageBack(graphics);
					}
					drawSmallWheel(graphics);
					if (!groundHidden)
					{
						drawStageSides(graphics);
					}
				}
			}
		}
		else
		{
			drawSky(graphics);
			drawStageBack(graphics);
			drawSmallWheel(graphics);
			drawStageSides(graphics);
			drawPodiums(graphics);
		}
		clipBottom(graphics);
	}

	private void drawSky(Graphics graphics)
	{
		graphics.setColor(2141951);
		graphics.fillRect(0, 98, 176, 38);
		for (int i = 0; i < 10; i++)
		{
			int y = 136 + i;
			graphics.setColor(blendColor(98512, 2141951, (i << 8) / 10));
			graphics.drawLine(0, y, 176, y);
		}
	}

	private void drawStageBack(Graphics graphics)
	{
		drawSpriteRange(graphics, hudSprites, 0, 7, 0, 208, 0);
		for (int i = 0; i < 3; i++)
		{
			drawSprite(graphics, hudSprites, 26 + i, 0, 208, 0);
		}
		for (int i = 0; i < playerCount; i++)
		{
			drawPlayerScore(graphics, i);
		}
	}

	private void drawStageSides(Graphics graphics)
	{
		drawSpriteRange(graphics, sideSprites, 5, 8, 0, 208, 0);
		drawSpriteRange(graphics, sideSprites, 5, 8, 176, 208, 2);
	}

	private static int[] projectA(int angle, int centerX, int centerY, int innerRadius, int outerRadius, int divisor)
	{
		int[] result = new int[4];
		int dx = cos(angle);
		int dy = sin(angle);
		result[0] = (innerRadius * dx >> 8) + centerX;
		result[1] = (outerRadius * dx >> 8) + centerX;
		result[2] = (innerRadius * dy >> 8) / divisor + centerY;
		result[3] = (outerRadius * dy >> 8) / divisor + centerY;
		return result;
	}

	private static int[] projectB(int angle)
	{
		int[] result = new int[4];
		int dx = cos(angle);
		int dy;
		// Perspective scale runs from 65% at the far side to 125% at the near side, since sin
		// ranges over ±256. Rows are squashed 7 times around y 173.
		int scale = (((dy = sin(angle)) + 256) * 125 + (256 - dy) * 65) / 512;
		int sx = dx * scale / 100;
		int sy = dy * scale / 100;
		result[0] = (45 * sx >> 8) + 88;
		result[1] = (89 * sx >> 8) + 88;
		result[2] = (45 * sy >> 8) / 7 + 173;
		result[3] = (89 * sy >> 8) / 7 + 173;
		return result;
	}

	private static int[] projectC(int angle)
	{
		int[] result = new int[4];
		int dx = cos(angle);
		int dy = sin(angle);
		result[0] = (59 * dx >> 8) + 88;
		result[1] = (136 * dx >> 8) + 88;
		result[2] = (59 * dy >> 8) + wheelCenterY;
		result[3] = (136 * dy >> 8) + wheelCenterY;
		return result;
	}

	private void drawSmallWheel(Graphics graphics)
	{
		graphics.setColor(34816);
		graphics.fillRect(43, 169, 90, 12);
		for (int i = 0; i < 24; i++)
		{
			int angle;
			if ((angle = i * 360 / 24 - wheelAngle) < 0)
			{
				angle += 360;
			}
			// Each 15-degree wedge is filled as two triangles between its inner and outer edge
			// points.
			int[] edge = projectB(angle);
			angle += 15;
			int[] nextEdge = projectB(angle);
			int color;
			if ((color = slotColors[i]) < 28)
			{
				color += 14;
			}
			graphics.setColor(palette[color]);
			fillTriangle(graphics, edge[0], edge[2], edge[1], edge[3], nextEdge[0], nextEdge[2]);
			fillTriangle(graphics, edge[1], edge[3], nextEdge[1], nextEdge[3], nextEdge[0], nextEdge[2]);
		}
		for (int i = 0; i < 72; i++)
		{
			int angle;
			if ((angle = i * 5 - wheelAngle) < 0)
			{
				angle += 360;
			}
			int[] edge;
			int x = (edge = projectB(angle))[1];
			int y = edge[3];
			if (x > 0 && x < 176 && y < 220)
			{
				int frame;
				// Each of the 72 pegs is drawn every 5 degrees, with a sprite picked by quadrant.
				if (angle < 180)
				{
					frame = Math.abs(angle - 90) <= 45 ? 0 : 1;
				}
				else
				{
					angle -= 180;
					frame = Math.abs(angle - 90) <= 45 ? 3 : 2;
				}
				wheelSprites[1 + frame].draw(graphics, x, y, 0);
			}
		}
	}

	private void drawWheel(Graphics graphics)
	{
		// The centre lies below the screen, so only the upper arc is visible.
		wheelCenterY = 260;
		clipStage(graphics);
		graphics.setColor(34816);
		graphics.fillRect(63, 201, 50, 7);
		if (isBonusRound() && gameState != 23)
		{
			fillSky(graphics);
		}
		int baseAngle = wheelAngle;
		if (gameState == 10)
		{
			// In the close-up the wheel is turned by the player's offset so that player's pointer
			// is on top.
			baseAngle += (currentPlayer - 1) * -30;
		}
		else if (fullRedraw)
		{
			drawSky(graphics);
		}
		for (int i = 0; i < 24; i++)
		{
			int angle;
			if ((angle = i * 360 / 24 - baseAngle) < 0)
			{
				angle += 360;
			}
			int[] edge = projectC(angle);
			angle += 15;
			int[] nextEdge = projectC(angle);
			graphics.setColor(palette[slotColors[i]]);
			fillTriangle(graphics, edge[0], edge[2], edge[1], edge[3], nextEdge[0], nextEdge[2]);
			fillTriangle(graphics, edge[1], edge[3], nextEdge[1], nextEdge[3], nextEdge[0], nextEdge[2]);
		}
		for (int i = 0; i < 24; i++)
		{
			int angle;
			if ((angle = i * 15 + 7 - baseAngle) < 0)
			{
				angle += 360;
			}
			// Labels are drawn only on the visible upper half.
			if (angle > 180)
			{
				int dx = cos(angle);
				int dy = sin(angle);
				short value = slotValues[i];
				int radius = 72;
				int step = value >= 1000 ? 14 : 18;
				// Perspective frame 0..6 from the angle: 270 degrees gives 7-52/15-1 = 3.
				int frame = Math.max(0, Math.min(6, 7 - (angle - 218) / 15 - 1));
				if (value <= 0 && value != -4)
				{
					if (value == -3)
					{
						wheelSpritesB[frame].draw(graphics, (124 * dx >> 8) + 88, (124 * dy >> 8) + wheelCenterY, 0);
						int x = (114 * dx >> 8) + 88;
						int y = (114 * dy >> 8) + wheelCenterY;
						wheelSpritesB[7 + frame].draw(graphics, x, y, 0);
					}
					else if (value == -5)
					{
						int x = (124 * dx >> 8) + 88;
						int y = (124 * dy >> 8) + wheelCenterY;
						wheelSprites[75 + frame].draw(graphics, x, y, 0);
					}
					else
					{
						int base;
						int[] offsets;
						int r;
						int count;
						if (value == -1)
						{
							base = 83;
							offsets = spinTable;
							r = 64;
							count = 8;
						}
						else
						{
							if (value != -2)
							{
								continue;
							}
							base = 160;
							offsets = spinTableB;
							r = 64;
							count = 6;
						}
						for (int k = count - 1; k >= 0; k--)
						{
							if (k == 0 && value == -2)
							{
								int letterAngle = angle - 6;
								for (int n = 0; n < 4; n++)
								{
									int ldx = cos(letterAngle);
									int ldy = sin(letterAngle);
									int x = (r * ldx >> 8) + 88;
									int y = (r * ldy >> 8) + wheelCenterY;
									int letterFrame = Math.max(0, Math.min(6, 7 - (letterAngle - 218) / 15 - 1));
									wheelSprites[base - n * 7 + letterFrame].draw(graphics, x - 1, y - 1, 0);
									letterAngle += 4;
								}
							}
							else
							{
								wheelSprites[base + k * 7 + frame].draw(graphics, (r * dx >> 8) + 88, (r * dy >> 8) + wheelCenterY, 0);
								r += offsets[k];
							}
						}
					}
				}
				else
				{
					int digits = value;
					if (value == -4)
					{
						digits = 1000;
						radius = 64;
						step = 12;
					}
					// Digits are laid out from the units digit outward, one per radius step. The
					// third digit of a live bonus wedge is replaced by its bonus sprite.
					for (int digit = 0; digit < 4; digit++)
					{
						if (digits > 0)
						{
							int shift = 0;
							if (value != -4)
							{
								shift = 0;
							}
							else
							{
								switch (digit)
								{
								case 0:
									shift = 1;
									break;
								case 1:
									shift = 2;
									break;
								case 2:
									shift = 3;
									break;
								case 3:
									shift = 4;
									break;
								default:
									break;
								}
							}
							int x = ((radius + shift) * dx >> 8) + 88;
							int y = ((radius + shift) * dy >> 8) + wheelCenterY;
							Sprite sprite;
							if (digit == 2 && i == bonusSlotA && bonusAAvailable)
							{
								sprite = bonusASprites[frame];
							}
							else if (digit == 2 && i == bonusSlotB && bonusBAvailable)
							{
								sprite = bonusBSprites[frame];
								x = ((115 + shift) * dx >> 8) + 88;
								y = ((115 + shift) * dy >> 8) + wheelCenterY;
							}
							else
							{
								sprite = wheelSprites[5 + digits % 10 * 7 + frame];
							}
							digits /= 10;
							if (x + sprite.width > 0 && x < 176 && y <= 220)
							{
								sprite.draw(graphics, x, y, 0);
							}
							radius += step;
						}
					}
					int x;
					int y;
					Sprite sprite;
					if (value == -4)
					{
						x = (124 * dx >> 8) + 88;
						y = (124 * dy >> 8) + wheelCenterY;
						wheelSpritesB[14].draw(graphics, x, y, 0);
						sprite = wheelSpritesB[15 + frame];
					}
					else
					{
						if (i == bonusSlotB && bonusBAvailable)
						{
							continue;
						}
						radius -= 2;
						x = (radius * dx >> 8) + 88;
						y = (radius * dy >> 8) + wheelCenterY;
						Sprite marker = wheelSprites[75 + frame];
						if (x + marker.width <= 0 || x >= 176 || y > 220)
						{
							continue;
						}
						sprite = marker;
					}
					sprite.draw(graphics, x, y, 0);
				}
			}
		}
		if (gameState == 10)
		{
			drawContestants(graphics);
		}
		else
		{
			drawPointer(graphics);
		}
		for (int i = 0; i < 72; i++)
		{
			int angle;
			if ((angle = i * 5 - baseAngle) < 0)
			{
				angle += 360;
			}
			int dx = cos(angle);
			int dy = sin(angle);
			short height = wheelSprites[0].height;
			int x = (139 * dx >> 8) + 88;
			int y = (139 * dy >> 8) + wheelCenterY;
			if (x > 0 && x < 176 && y - height < 208)
			{
				wheelSprites[0].draw(graphics, x, y, 0);
			}
		}
		clipBottom(graphics);
	}

	/**
	 * Frame 1 or 2 when the angle is 0 or 1 degree past a 5-degree peg, otherwise 0; fast spins
	 * always use frame 2.
	 */
	private static int pointerFrame()
	{
		int frame = 0;
		if (wheelAngle % 5 == 0)
		{
			frame = 1;
		}
		else if (wheelAngle % 5 == 1)
		{
			frame = 2;
		}
		if (spinSpeed >> 8 > 2)
		{
			frame = 2;
		}
		return frame;
	}

	private void drawPointer(Graphics graphics)
	{
		int frame = pointerFrame();
		drawSprite(graphics, frameSprites, 46, 0, 94, 0);
		pointerSprites[frame].draw(graphics, 0, 0, 0);
	}

	/**
	 * Draws the current contestant's podium with the neighbours around it. On partial redraws
	 * small clip windows limit the repaint to the parts that change.
	 */
	private void drawContestants(Graphics graphics)
	{
		int frame = pointerFrame();
		if (currentPlayer == 0)
		{
			if (fullRedraw)
			{
				drawSpriteRange(graphics, sideSprites, 0, 2, 0, 94, 0);
			}
		}
		else
		{
			drawSpriteRange(graphics, sideSprites, 3, 4, 0, 94, 0);
			if (!fullRedraw)
			{
				graphics.setClip(10, 134, 9, 7);
			}
			drawSpriteRange(graphics, contestantSprites[currentPlayer - 1], 2, 5, 0, 94, 0);
			clipStage(graphics);
		}
		if (!fullRedraw && !needsRedraw(32))
		{
			graphics.setClip(86, 114, 10, 8);
		}
		drawSprite(graphics, contestantSprites[currentPlayer], 25, 88, 94, 0);
		drawSprite(graphics, contestantSprites[currentPlayer], 25, 88, 94, 2);
		clipStage(graphics);
		if (currentPlayer == 2)
		{
			if (fullRedraw)
			{
				drawSpriteRange(graphics, sideSprites, 0, 2, 176, 94, 2);
			}
		}
		else
		{
			if (!fullRedraw)
			{
				graphics.setClip(162, 136, 9, 9);
			}
			drawSpriteRange(graphics, sideSprites, 3, 4, 176, 94, 2);
			drawSpriteRange(graphics, contestantSprites[currentPlayer + 1], 2, 5, 176, 94, 2);
			clipStage(graphics);
		}
		drawSprite(graphics, frameSprites, 40, 0, 94, 0);
		if (currentPlayer > 0)
		{
			podiumSprites[currentPlayer - 1][frame].draw(graphics, 0, 94, 0);
		}
		podiumSprites[currentPlayer][3 + frame].draw(graphics, 0, 94, 0);
		if (currentPlayer < 2)
		{
			podiumSprites[currentPlayer + 1][6 + frame].draw(graphics, 0, 94, 0);
		}
	}

	private void drawPlayer(Graphics graphics, int player, int x, int y)
	{
		drawSprite(graphics, playerSprites[player], player, x, y, 0);
	}

	private void drawPlayerAt(Graphics graphics, int player)
	{
		drawPlayer(graphics, player, leftX[player], 146);
	}

	private static void fillSky(Graphics graphics)
	{
		graphics.setColor(2141951);
		graphics.fillRect(0, 98, 176, 38);
	}

	private void drawCloseup(Graphics graphics)
	{
		fillSky(graphics);
		if (fullRedraw || needsRedraw(2))
		{
			drawFrame(graphics, 0, 136, 176, 18, 2141951, 27577);
			graphics.setColor(27577);
			graphics.fillRect(0, 154, 176, 21);
			graphics.setColor(65793);
			graphics.fillRect(0, 175, 176, 3);
		}
		drawPlayer(graphics, 0, 88, 142);
		drawSprite(graphics, boardSprites, 47, 0, 0, 0);
	}

	private void drawCaption(Graphics graphics, String text)
	{
		setFont(mainFont);
		drawText(graphics, text, 88, 167, centerAnchor);
	}

	private void drawTurnsLeft(Graphics graphics)
	{
		drawTextStrip(graphics);
		drawCaption(graphics, new StringBuffer().append(getText(162)).append(turnsLeft).toString());
	}

	private void drawBonusPicks(Graphics graphics)
	{
		String given = "R S T L N E    ";
		String picks = "";
		boolean first = true;
		for (int i = 0; i < pickedLetters.length; i++)
		{
			char letter;
			if ((letter = (char) (65 + pickedLetters[i])) >= 'A')
			{
				picks = new StringBuffer().append(picks).append(letter).toString();
			}
			else if (first && blinkTimer < 300)
			{
				picks = new StringBuffer().append(picks).append('_').toString();
				first = false;
			}
			else
			{
				picks = new StringBuffer().append(picks).append(' ').toString();
			}
			if (i < pickedLetters.length - 1)
			{
				picks = new StringBuffer().append(picks).append(' ').toString();
			}
		}
		setFont(mainFont);
		int width = textWidth(given) + charWidth('_') * (pickedLetters.length + 1);
		drawText(graphics, new StringBuffer().append(given).append(picks).toString(), 176 - width >> 1, 167, leftAnchor);
	}

	private void drawClock(Graphics graphics)
	{
		int total;
		// Shows the remaining time of 60 s. 5500 ms used gives 54 s, shown as 0:54.
		int minutes = (total = (60000 - totalTimer) / 1000) / 60;
		int seconds;
		String secText = Integer.toString(seconds = total % 60);
		if (seconds < 10)
		{
			secText = new StringBuffer().append("0").append(secText).toString();
		}
		drawCaption(graphics, new StringBuffer().append(minutes).append(":").append(secText).toString());
	}

	/**
	 * Shows round money, or the game total in states 19 and 21. Zero or less draws nothing. 12045
	 * becomes "$12,045", because value%1000+1000 zero-pads to three digits.
	 */
	private void drawPlayerScore(Graphics graphics, int player)
	{
		setFont(scoreFonts[player]);
		if (markedPlayer != player)
		{
			int value;
			if (gameState != 19 && gameState != 21)
			{
				value = playerStats[player][11];
			}
			else
			{
				value = playerStats[player][12];
			}
			if (value > 0)
			{
				if (value < 1000)
				{
					drawText(graphics, new StringBuffer().append("$").append(value).toString(), midX[player], 151, centerAnchor);
					return;
				}
				String rest = Integer.toString(value % 1000 + 1000).substring(1);
				drawText(graphics, new StringBuffer().append("$").append(value / 1000).append(",").append(rest).toString(), midX[player], 151, centerAnchor);
				return;
			}
		}
		else
		{
			drawSprite(graphics, hudSprites, 48, midX[player], 151, 0);
		}
	}

	private void drawPodiums(Graphics graphics)
	{
		// The clip shrinks with the message bar so the bar is not overdrawn.
		graphics.setClip(0, 98, 176, 114 - messageHeight);
		if (!fullRedraw)
		{
			hudSprites[2].draw(graphics, 0, 208, 0);
		}
		drawLetterCard(graphics);
		int chips;
		if ((chips = playerStats[0][13]) > 0)
		{
			// The chips animation clip is chosen by the raw value of flag field 13.
			startAnim(53, 3077, chips);
			drawSprite(graphics, iconSprites, 53, 0, 0, 0);
		}
		for (int i = 0; i < playerCount; i++)
		{
			drawPlayerAt(graphics, i);
		}
		clipBottom(graphics);
	}

	private void drawPrize(Graphics graphics)
	{
		if (prizeAmount > 0 && gameState != 34)
		{
			if (fullRedraw || needsRedraw(512) || gameMode == 3)
			{
				drawSprite(graphics, iconSprites, 54, 0, 0, 0);
				setFont(jackpotFont);
				drawText(graphics, new StringBuffer().append("$").append(formatNumber(prizeAmount)).toString(), 153, 66, centerAnchor);
			}
			return;
		}
	}

	private void drawEnvelope(Graphics graphics)
	{
		int[] flapA = null;
		int[] flapB = null;
		// Progress of 0..100 over 1 s. State 24 grows the envelope from the wedge, 25 shrinks it
		// to the small slot, 30 grows it back, and 31 opens the flap in two halves. 600 ms in
		// state 31 gives t = 20 in the second half.
		int progress = 100 * Math.min(1000, stateTimer) / 1000;
		int[] corner0;
		int[] corner1;
		int[] corner2;
		int[] corner3;
		if (gameState == 24)
		{
			int angle;
			int[] edge = projectC(angle = 277 - ((wheelAngle - 2) % 15 + 2));
			int[] inner = { edge[0], edge[2] };
			int[] outer = { edge[1], edge[3] };
			corner0 = lerpPoint(inner, slotTargets[0], progress);
			corner1 = lerpPoint(outer, slotTargets[1], progress);
			corner2 = lerpPoint(outer, slotTargets[2], progress);
			corner3 = lerpPoint(inner, slotTargets[3], progress);
		}
		else if (gameState == 25)
		{
			corner0 = lerpPoint(slotTargets[0], slotTargets2[0], progress);
			corner1 = lerpPoint(slotTargets[1], slotTargets2[1], progress);
			corner2 = lerpPoint(slotTargets[2], slotTargets2[2], progress);
			corner3 = lerpPoint(slotTargets[3], slotTargets2[3], progress);
		}
		else if (gameState == 30)
		{
			corner0 = lerpPoint(slotTargets2[0], slotTargets[0], progress);
			corner1 = lerpPoint(slotTargets2[1], slotTargets[1], progress);
			corner2 = lerpPoint(slotTargets2[2], slotTargets[2], progress);
			corner3 = lerpPoint(slotTargets2[3], slotTargets[3], progress);
		}
		else if (gameState == 31)
		{
			corner0 = slotTargets[0];
			corner1 = slotTargets[1];
			corner2 = slotTargets[2];
			corner3 = slotTargets[3];
			if (progress <= 50)
			{
				int t = progress << 1;
				flapA = lerpPoint(corner3, slotTargets3[0], t);
				flapB = lerpPoint(corner2, slotTargets3[1], t);
			}
			else
			{
				int t = progress - 50 << 1;
				flapA = lerpPoint(slotTargets3[0], slotTargets3[2], t);
				flapB = lerpPoint(slotTargets3[1], slotTargets3[3], t);
			}
		}
		else
		{
			if (messageFixed && slotTargets2[2][1] >= 166)
			{
				return;
			}
			corner0 = slotTargets2[0];
			corner1 = slotTargets2[1];
			corner2 = slotTargets2[2];
			corner3 = slotTargets2[3];
		}
		graphics.setColor(16768059);
		fillTriangle(graphics, corner0[0], corner0[1], corner1[0], corner1[1], corner2[0], corner2[1]);
		fillTriangle(graphics, corner2[0], corner2[1], corner3[0], corner3[1], corner0[0], corner0[1]);
		graphics.setColor(edgeColor(16768059, 0));
		graphics.drawLine(corner0[0], corner0[1], corner1[0], corner1[1]);
		graphics.drawLine(corner1[0], corner1[1], corner2[0], corner2[1]);
		graphics.drawLine(corner2[0], corner2[1], corner3[0], corner3[1]);
		graphics.drawLine(corner3[0], corner3[1], corner0[0], corner0[1]);
		if (flapA != null)
		{
			setFont(amountFont);
			drawText(graphics, new StringBuffer().append("$").append(bonusPrize / 1000).append(",000").toString(), 88, 134, centerAnchor);
			if (flapA[1] > corner0[1])
			{
				graphics.setColor(16768059);
			}
			else
			{
				graphics.setColor(13151277);
			}
			fillTriangle(graphics, corner0[0], corner0[1], corner1[0], corner1[1], flapB[0], flapB[1]);
			fillTriangle(graphics, flapA[0], flapA[1], flapB[0], flapB[1], corner0[0], corner0[1]);
			graphics.setColor(edgeColor(16768059, 0));
			graphics.drawLine(corner0[0], corner0[1], corner1[0], corner1[1]);
			graphics.drawLine(corner1[0], corner1[1], flapB[0], flapB[1]);
			graphics.drawLine(flapA[0], flapA[1], flapB[0], flapB[1]);
			graphics.drawLine(corner0[0], corner0[1], flapA[0], flapA[1]);
		}
	}

	private void drawRoundIntro(Graphics graphics)
	{
		for (int i = 0; i < 24; i++)
		{
			int shrink;
			// Wedges take their shrink from wedge heat i%6. After 3 s they fly outward at
			// 3*(t-3000)/1000 of their offset from the centre.
			if ((shrink = 100 - slotHeat[i % 6]) < 100)
			{
				int angle;
				if ((angle = i * 360 / 24 - stateTimer / 15 % 360 + 3) < 0)
				{
					angle += 360;
				}
				int[] edge = projectA(angle, 88, 104, 55, 78, 1);
				angle += 12;
				int[] nextEdge = projectA(angle, 88, 104, 55, 78, 1);
				int[] center = { 0, 0 };
				scalePoint(edge, 0, center, shrink);
				scalePoint(edge, 1, center, shrink);
				scalePoint(nextEdge, 0, center, shrink);
				scalePoint(nextEdge, 1, center, shrink);
				if (stateTimer > 3000)
				{
					int spread;
					int dx = (spread = 3 * (stateTimer - 3000)) * (edge[0] - 88) / 1000;
					int dy = spread * (edge[2] - 104) / 1000;
					for (int k = 0; k < 2; k++)
					{
						edge[k] += dx;
						nextEdge[k] += dx;
						edge[2 + k] += dy;
						nextEdge[2 + k] += dy;
					}
				}
				graphics.setColor(37119);
				fillTriangle(graphics, edge[0], edge[2], edge[1], edge[3], nextEdge[0], nextEdge[2]);
				fillTriangle(graphics, edge[1], edge[3], nextEdge[1], nextEdge[3], nextEdge[0], nextEdge[2]);
				graphics.setColor(54015);
				int tilt;
				// Edge shading follows the angle's tilt from vertical; the opposite tilt shades
				// the other edge pair.
				int red = (tilt = Math.abs(90 - angle % 180)) * 128 / 90;
				int green = 144 + tilt * 111 / 90;
				int light = 255 + (green << 8) + (red << 16);
				int dark = 255 + (255 - green << 8);
				int otherTilt;
				int red2 = (otherTilt = 90 - tilt) * 128 / 90;
				int green2 = 144 + otherTilt * 111 / 90;
				int light2 = 255 + (green2 << 8) + (red2 << 16);
				int dark2 = 255 + (255 - green2 << 8);
				graphics.setColor(light);
				if (angle > 90 && angle <= 270)
				{
					graphics.drawLine(nextEdge[0], nextEdge[2], nextEdge[1], nextEdge[3]);
					graphics.drawLine(nextEdge[0], nextEdge[2] + 1, nextEdge[1], nextEdge[3] + 1);
					graphics.setColor(dark);
					graphics.drawLine(edge[0], edge[2], edge[1], edge[3]);
					graphics.drawLine(edge[0], edge[2] - 1, edge[1], edge[3] - 1);
				}
				else
				{
					graphics.drawLine(edge[0], edge[2], edge[1], edge[3]);
					graphics.drawLine(edge[0] + 1, edge[2], edge[1] + 1, edge[3]);
					graphics.setColor(dark);
					graphics.drawLine(nextEdge[0], nextEdge[2], nextEdge[1], nextEdge[3]);
					graphics.drawLine(nextEdge[0] - 1, nextEdge[2], nextEdge[1] - 1, nextEdge[3]);
				}
				graphics.setColor(light2);
				if (angle <= 180)
				{
					graphics.drawLine(edge[0], edge[2], nextEdge[0], nextEdge[2]);
					graphics.drawLine(edge[0] - 1, edge[2], nextEdge[0] - 1, nextEdge[2]);
					graphics.setColor(dark2);
					graphics.drawLine(edge[1], edge[3], nextEdge[1], nextEdge[3]);
					graphics.drawLine(edge[1], edge[3] + 1, nextEdge[1], nextEdge[3] + 1);
				}
				else
				{
					graphics.drawLine(edge[1], edge[3], nextEdge[1], nextEdge[3]);
					graphics.drawLine(edge[1], edge[3] + 1, nextEdge[1], nextEdge[3] + 1);
					graphics.setColor(dark2);
					graphics.drawLine(edge[0], edge[2], nextEdge[0], nextEdge[2]);
					graphics.drawLine(edge[0] - 1, edge[2], nextEdge[0] - 1, nextEdge[2]);
				}
			}
		}
		if (stateTimer > 3000)
		{
			return;
		}
		setFont(bannerFont);
		int amount = Math.min(256, totalTimer / 8);
		int length;
		// Typewriter title: shown = len*min(256, total/8)>>8, so the full title appears after 2048
		// ms. A newline moves to y 120 and centres the rest.
		int shown = (length = roundTitle.length()) * amount >> 8;
		int x = 176 - substringWidth(roundTitle, 0, roundTitle.indexOf(10)) >> 1;
		int y = 88;
		for (int i = 0; i < shown; i++)
		{
			char ch;
			if ((ch = roundTitle.charAt(i)) != '\n')
			{
				drawChar(graphics, ch, x, y, leftAnchor);
				x += charWidth(ch);
			}
			if (ch == '\n' || i == shown - 1)
			{
				y = 120;
				if (i < length - 1)
				{
					x = 176 - substringWidth(roundTitle, i + 1, length - 1 - i) >> 1;
				}
			}
		}
	}

	private void drawWedgeCard(Graphics graphics)
	{
		int[] target = panelTargets[currentPlayer];
		// Flies over 800 ms. In states 35, 12, 14 and 16 it stays at the wedge.
		int progress = Math.min(100, stateTimer / 8);
		if (gameState == 35 || gameState == 12 || gameState == 14 || gameState == 16)
		{
			progress = 0;
		}
		if (progress >= 100)
		{
			return;
		}
		tileA = lerpPoint(topA, target, progress);
		tileB = lerpPoint(topB, target, progress);
		tileC = lerpPoint(topC, target, progress);
		tileD = lerpPoint(topD, target, progress);
		int color = palette[slotColors[wedgeIndex]];
		if (gameState == 16)
		{
			color = palette[8];
		}
		else if (gameState == 15)
		{
			color = palette[13];
		}
		graphics.setColor(color);
		fillTriangle(graphics, tileA[0], tileA[1], tileB[0], tileB[1], tileC[0], tileC[1]);
		fillTriangle(graphics, tileC[0], tileC[1], tileD[0], tileD[1], tileB[0], tileB[1]);
		graphics.setColor(edgeColor(color, 16777215));
		graphics.drawLine(tileA[0], tileA[1], tileB[0], tileB[1]);
		graphics.drawLine(tileB[0], tileB[1], tileD[0], tileD[1]);
		graphics.drawLine(tileC[0], tileC[1], tileD[0], tileD[1]);
		graphics.drawLine(tileC[0], tileC[1], tileA[0], tileA[1]);
		Sprite sprite = null;
		int[] pos = lerpPoint(centerA, target, progress);
		if (gameState != 14 && gameState != 15)
		{
			if (gameState == 12)
			{
				sprite = wheelSpritesB[31];
			}
			else if (wedgeIndex == bonusSlotA && bonusAAvailable)
			{
				if (progress <= 10)
				{
					sprite = bonusASprites[3];
				}
				else
				{
					sprite = bonusASprites[7 + (progress - 11) / 10];
				}
			}
			else if (wedgeIndex == bonusSlotB && bonusBAvailable)
			{
				pos = lerpPoint(centerB, target, progress);
				if (progress <= 10)
				{
					sprite = bonusBSprites[3];
				}
				else
				{
					sprite = bonusBSprites[7 + progress * 6 / 100];
				}
			}
		}
		else
		{
			if (progress <= 10)
			{
				sprite = wheelSpritesB[22];
			}
			else
			{
				sprite = wheelSpritesB[22 + (progress - 11) / 10];
			}
		}
		if (sprite == null)
		{
			int x = pos[0];
			int y = pos[1];
			for (int k = 0; k <= 7; k++)
			{
				y += spinTable[k];
				wheelSprites[86 + k * 7].draw(graphics, x, y, 0);
			}
			return;
		}
		sprite.draw(graphics, pos[0], pos[1], 0);
	}

	private void drawMessageBar(Graphics graphics)
	{
		clipBottom(graphics);
		// Recorded every frame so drawStage can repaint what the bar uncovers next frame.
		prevMessageHeight = messageHeight;
		if (messageHeight <= 0)
		{
			return;
		}
		drawBar(graphics);
		if (messageOpen && messageShown)
		{
			if (playerCount == 1 && !messageFixed && !isBonusRound() && gameMode != 3)
			{
				drawTurnsLeft(graphics);
			}
			if (hasLayer(2097152))
			{
				drawClock(graphics);
			}
			if (hasLayer(16384))
			{
				drawBonusPicks(graphics);
			}
			if (hasLayer(128))
			{
				drawOptions(graphics);
				return;
			}
			if (hasLayer(16))
			{
				drawLetterPicker(graphics, true, false);
				return;
			}
			if (hasLayer(32))
			{
				drawLetterPicker(graphics, false, true);
				return;
			}
			if (hasLayer(64))
			{
				drawLetterPicker(graphics, true, true);
				return;
			}
			setFont(mainFont);
			int width = textWidth(message);
			// Typewriter over 500 ms. Text of 160 pixels or wider splits at the first space after
			// half its width, and the second line starts appearing after the first is complete.
			int shown = messageTimer * message.length() / 500;
			if (width >= 160)
			{
				int split = 0;
				int run = 0;
				int half = width >> 1;
				for (int i = 0; i < message.length(); i++)
				{
					char ch = message.charAt(i);
					if ((run += charWidth(ch)) >= half && ch == ' ')
					{
						split = i;
						break;
					}
				}
				String first = message.substring(0, split);
				String second = message.substring(split);
				int firstX = 176 - textWidth(first) >> 1;
				int secondX = 176 - textWidth(second) >> 1;
				if (shown <= split)
				{
					drawText(graphics, first.substring(0, shown), firstX, 182, leftAnchor);
				}
				else
				{
					drawText(graphics, first, firstX, 182, leftAnchor);
					drawText(graphics, second.substring(0, shown - split), secondX, 194, leftAnchor);
				}
			}
			else
			{
				int x = 176 - width >> 1;
				drawText(graphics, message.substring(0, shown), x, 188, leftAnchor);
			}
			return;
		}
	}

	private static void drawTextStrip(Graphics graphics)
	{
		// The strip reaches 12 pixels above the bar, so the recorded height is raised and
		// drawStage repaints that strip when the bar closes.
		prevMessageHeight = messageHeight + 12;
		graphics.setColor(10468809);
		graphics.fillRect(0, 167, 176, 11);
		graphics.setColor(16777215);
		graphics.drawLine(0, 166, 176, 166);
	}

	private void drawBar(Graphics graphics)
	{
		drawSprite(graphics, barSprites, 20, 0, 250 - messageHeight, 0);
		clipBottom(graphics);
		if (messageFixed && messageHeight == 30)
		{
			drawTextStrip(graphics);
		}
	}

	private void drawOptions(Graphics graphics)
	{
		boolean[] options = availableOptions();
		// Equal gaps: 176 minus the widths of the available options, divided by count+1. With all
		// four, 176-153 = 23 gives a gap of 4.
		int space = 176;
		int count = 0;
		for (int i = 0; i < options.length; i++)
		{
			if (options[i])
			{
				space -= panelWidths[i];
				count++;
			}
		}
		int gap;
		int x = gap = space / (count + 1);
		for (int i = 0; i < options.length; i++)
		{
			if (options[i])
			{
				drawSprite(graphics, optionSprites, 21 + i, x + (panelWidths[i] >> 1), 180, 0);
				x += panelWidths[i] + gap;
			}
		}
	}

	private void drawLetterPicker(Graphics graphics, boolean withConsonants, boolean withVowels)
	{
		boolean vowels = withVowels & vowelsLeft > 0;
		boolean consonants = withConsonants & consonantsLeft > 0;
		startAnim(18, 3075, 1);
		drawSprite(graphics, barSprites, 18, cursorX, cursorY, 0);
		int y = 182;
		int x = 10;
		for (int i = 0; i < 26; i++)
		{
			boolean vowel = isVowel(i);
			// Letters already called or of a disallowed type are drawn in the dim font.
			if (letterCounts[i] >= 0 && (!vowel || vowelsLeft != 0) && (!vowel && consonants || vowel && vowels))
			{
				setFont(mainFont);
			}
			else
			{
				setFont(dimFont);
			}
			drawChar(graphics, (char) (65 + i), x, y, centerAnchor);
			x += 13;
			if (i == 12)
			{
				x = 10;
				y = 194;
			}
		}
	}

	private void drawLetterCard(Graphics graphics)
	{
		if (letterCardState == 3)
		{
			return;
		}
		// Player 0's card faces one way and the others are mirrored, with the letter offset 6
		// pixels toward the inside.
		int x = rowX[letterCardPlayer];
		int flip;
		int offset;
		if (letterCardPlayer == 0)
		{
			flip = 0;
			offset = 6;
		}
		else
		{
			flip = 2;
			offset = -6;
		}
		char letter = (char) (chosenLetter + 65);
		drawSprite(graphics, markerSprites, 50, x, 100, flip);
		if (letterCardState == 1)
		{
			setFont(letterFont);
			drawChar(graphics, letter, x + offset, 102, centerAnchor);
		}
	}

	/**
	 * Clip for the stage area above the message bar, which shrinks as the bar opens.
	 */
	private static void clipStage(Graphics graphics)
	{
		graphics.setClip(0, 94, 176, 114 - messageHeight);
	}

	static
	{
		spinTable = new int[] { 0, 11, 9, 9, 9, 8, 8, 8 };
		spinTableB = new int[] { 0, 12, 14, 14, 11, 11 };
		slotTargets = new int[][] { { 36, 115 }, { 140, 115 }, { 140, 167 }, { 36, 167 } };
		slotTargets2 = new int[][] { { 82, 137 }, { 94, 137 }, { 94, 142 }, { 82, 142 } };
		slotTargets3 = new int[][] { { 29, 117 }, { 147, 117 }, { 33, 85 }, { 143, 85 } };
		letterValues = new byte[26];
		bonusLetters = new byte[7];
		bonusLetters2 = new byte[7];
		rankLimits = new byte[11];
		tableRows = new byte[maxLevel][];
		wheelValueRows = new short[][] { wheelValues0, wheelValues1, wheelValues2, wheelValues3 };
		wheelColorRows = new byte[][] { wheelColors0, wheelColors1, wheelColors2, wheelColors3 };
		tickDivisor = 50;
		burstActive = new boolean[6];
		particleX = new int[360];
		particleY = new int[360];
		prevX = new int[360];
		prevY = new int[360];
		velX = new int[360];
		velY = new int[360];
		particleLife = new short[360];
		particleFlags = new byte[360];
		puzzleChars = new char[52];
		letterCounts = new byte[26];
		roundScores = new int[6];
		cellState = new byte[52];
		round = 0;
		groundHidden = false;
		solveBonus = false;
		meterRising = true;
		lastWedgeValue = -1;
		letterTypeExhausted = 0;
		computerTurn = false;
		tossUpPlayer = 0;
		consonantsLeft = 0;
		vowelsLeft = 0;
		consonantsCalled = 0;
		vowelsCalled = 0;
		spinTimer = 0;
		messageTimer = 0;
		spinPower = 0;
		spinTicks = 0;
		wheelAngle = 0;
		spinSpeed = 0;
		spinFraction = 0;
		// Two fixed rolls plus one per tracked word (gridSize 12) gives 14 per player.
		computerSkill = new byte[3][14];
		slotValues = new short[24];
		slotColors = new byte[24];
		letterCardState = 3;
		midiHeader = new byte[] { 77, 84, 104, 100, 0, 0, 0, 6, 0, 0, 0, 1, 1, -12, 77, 84, 114, 107, 0, 0, 0, 0, 0, -64, 116, 0, -63, 116, 0, -103, 74, 127, 0, -112, 65, 0, 0, -111, 0, 0 };
		midiFooter = new byte[] { 20, -103, 74, 0, 0, -112, 65, 0, 0, -111, 0, 0, 0, -1, 47, 0 };
		midiNoteOn = new byte[] { -103, 74, 127, 0, -112, 65, 0, 0, -111, 0, 0 };
		midiNoteOff = new byte[] { -103, 74, 0, 0, -112, 65, 0, 0, -111, 0, 0 };
		midiBaseLength = midiHeader.length + midiFooter.length;
		midiEventLength = 2 + midiNoteOn.length + midiNoteOff.length + 1;
	}
}
