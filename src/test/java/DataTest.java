import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

/** The game's data (src/data) read through the game's own readers: the built-in puzzles, the menus driven by keys. */
public class DataTest {
    @Test
    public void builtInPuzzlesDecodeIntoValidBoards() throws Exception {
        WordGameCanvas c = MidletHarness.start();
        assertTrue(c.useBuiltInPuzzles);
        // readPuzzle then indexWords, as each round sets its puzzle up
        Method setup = WordGameCanvas.class.getDeclaredMethod("setupPuzzle");
        setup.setAccessible(true);
        int lines = 0;
        for (c.puzzleOffset = 0; c.puzzleOffset < c.builtInPuzzleData.length; lines++) {
            setup.invoke(c);
            String where = "line " + (lines + 1) + " " + WordGameCanvas.category + ": ";
            assertTrue(where + "category", WordGameCanvas.category.length() > 0);
            assertTrue(where + "words", WordGameCanvas.wordCount > 0 && WordGameCanvas.wordCount <= WordGameCanvas.gridSize);
            assertTrue(where + "letters", WordGameCanvas.lettersTotal > 0);
        }
        assertEquals("six lines a game", 0, lines % 6);
        assertEquals("games promised by record 1", c.readInt(c.recordData, 10), lines / 6);
    }

    /** Presses a key and lets the screen's animations settle. */
    private static void key(WordGameCanvas c, int code) {
        MidletHarness.press(c, code);
        MidletHarness.frames(c, 10);
    }

    @Test
    public void keysOpenAndCloseTheMenus() throws Exception {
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
    }
}
