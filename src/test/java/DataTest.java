import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.Test;

/** The game's data (src/data) read through the game's own readers, and the menus and a new game driven by keys. */
public class DataTest {
    /** Levels the code loads by number, and their types (shared/LEVELS.md). */
    private static final int[] LOADED = {0, 1, 2, 3, 5, 6, 7, 16, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 29};
    private static final int[] TYPES = {0, 0, 0, 0, 3, 7, 2, 2, 6, 8, 2, 2, 9, 2, 2, 7, 2, 2, 1};

    @Test
    public void builtInPuzzlesDecodeIntoValidBoards() throws Exception {
        WordGameCanvas c = MidletHarness.start();
        assertTrue(c.useBuiltInPuzzles);
        // readPuzzle then indexWords, as each round sets its puzzle up
        Method setup = WordGameCanvas.class.getDeclaredMethod("setupPuzzle");
        setup.setAccessible(true);
        char[] board = WordGameCanvas.puzzleChars;
        int lines = 0;
        for (c.puzzleOffset = 0; c.puzzleOffset < c.builtInPuzzleData.length; lines++) {
            Arrays.fill(board, '~');
            setup.invoke(c);
            String where = "line " + (lines + 1) + " " + WordGameCanvas.category + ": ";
            assertTrue(where + "category", WordGameCanvas.category.length() > 0);
            int words = 0;
            for (int i = 0; i < 52; i++) {
                char ch = board[i];
                assertTrue(where + "cell " + i + " " + ch, ch == 0 || ch >= 'A' && ch <= 'Z' || "'&!?.,-".indexOf(ch) >= 0);
                // a word starts after a blank or at a row's first cell (rows of 12, 14, 14, 12)
                if (ch != 0 && (i == 0 || i == 12 || i == 26 || i == 40 || board[i - 1] == 0)) words++;
            }
            // indexWords joins cells across row ends and counts a word when a blank ends it
            assertEquals(where + "words within rows", words, WordGameCanvas.wordCount);
            assertTrue(where + "words", words > 0 && words <= WordGameCanvas.gridSize);
            assertTrue(where + "letters", WordGameCanvas.lettersTotal > 0);
        }
        assertEquals("six lines a game", 0, lines % 6);
        assertEquals("games promised by record 1", c.readInt(c.recordData, 10), lines / 6);
    }

    @Test
    public void menuDataLeadsToLevelsCommandsAndTexts() throws Exception {
        WordGameCanvas c = MidletHarness.start();
        byte[] info = WheelGame.levelInfo, grid = WheelGame.levelGrid;
        int count = c.loadBytes(1031)[0];
        for (int level = 0; level < count; level++) {
            if (!exists(info, count, level)) continue;
            int o = level * 9;
            String where = "level " + level + ": ";
            for (int k = 5; k < 9; k++) target(info, count, info[o + k] & 0xFF, where + "key target");
            text(c, info[o], where + "title");
            text(c, info[o + 4] >> 4 & 15, where + "left soft key");
            text(c, info[o + 4] & 15, where + "right soft key");
            int type = info[o + 1];
            // types 5, 6, 8 and 9 have neither rows nor pages
            for (int r = info[o + 2] & 0xFF; (type < 5 || type == 7) && r <= (info[o + 3] & 0xFF); r++) {
                if (type == 1 || type == 2 || type == 4) {
                    // 62 and 63 are built by the game (the server's message, the about page)
                    if (r != 62 && r != 63) text(c, r, where + "page");
                    continue;
                }
                text(c, grid[r * 4], where + "row " + r);
                int action = grid[r * 4 + 1];
                if (type == 7) assertTrue(where + "look option " + action, action >= 15 && action <= 22);
                else assertTrue(where + "action " + action, action >= 0 && action <= 12 && action != 6);
                if (action == 0) target(info, count, grid[r * 4 + 2], where + "row " + r + " level");
            }
        }
        for (int i = 0; i < LOADED.length; i++) {
            assertTrue("level " + LOADED[i], exists(info, count, LOADED[i]));
            assertEquals("type of level " + LOADED[i], TYPES[i], info[LOADED[i] * 9 + 1]);
        }
        text(c, 103, "about");
        text(c, 44, "version");
    }

    private static boolean exists(byte[] info, int count, int level) {
        for (int k = 0; level < count && k < 9; k++) if (info[level * 9 + k] != 0) return true;
        return false;
    }

    private static void target(byte[] info, int count, int t, String where) {
        if (t < 100) assertTrue(where + " " + t, exists(info, count, t));
        else assertTrue(where + " command " + t, t <= 114 && t != 110);
    }

    private static void text(WordGameCanvas c, int id, String where) {
        if (id != 0) assertTrue(where + " text " + id, c.getText(id).length() > 0);
    }

    /** Presses a key and lets the screen's animations settle. */
    private static void key(WordGameCanvas c, int code) {
        MidletHarness.press(c, code);
        MidletHarness.frames(c, 10);
    }

    @Test
    public void keysOpenAndCloseTheMenusAndANewGameReachesItsFirstRound() throws Exception {
        WordGameCanvas c = MidletHarness.start();
        assertEquals(16, WheelGame.currentLevel);
        key(c, -6);
        assertEquals(0, WheelGame.currentLevel);
        // main-menu row, the level it opens, the key that closes it (-7 right soft, -8 clear, -11 back)
        int[][] rows = {{0, 25, -8}, {1, 3, -7}, {2, 4, -8}, {3, 9, -11}, {4, 8, -7}, {5, 10, -7}};
        for (int[] row : rows) {
            for (int i = 0; i < row[0]; i++) key(c, -2);
            assertEquals(row[0], WheelGame.menuIndex);
            key(c, -6);
            assertEquals("row " + row[0], row[1], WheelGame.currentLevel);
            if (row[1] == 3) {
                key(c, -2);
                key(c, -6);
                assertEquals("look editor", 6, WheelGame.currentLevel);
                key(c, -8);
                assertEquals("look editor closed", 3, WheelGame.currentLevel);
                key(c, -2);
                key(c, -2);
                key(c, -6);
                assertEquals("reset?", 11, WheelGame.currentLevel);
                key(c, -7);
                assertEquals(3, WheelGame.currentLevel);
            }
            key(c, row[2]);
            assertEquals("back from " + row[1], 0, WheelGame.currentLevel);
        }
        // Play: the new player's look, Done, Vs computer, Easy
        for (int level : new int[] {25, 1, 2, 19}) {
            key(c, -6);
            assertEquals(level, WheelGame.currentLevel);
        }
        for (int i = 0; i < 100 && (WheelGame.state != 5 || c.gameState == 34); i++) c.step(100);
        assertEquals(5, WheelGame.state);
        assertTrue(c.gameState != 34);
        assertEquals(3, WheelGame.playerCount);
        assertEquals(0, WordGameCanvas.round);
        assertTrue(WordGameCanvas.lettersTotal > 0);
    }
}
