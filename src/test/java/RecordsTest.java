/*
 * Drives the game through its menus with raw key codes and checks what its records keep across
 * MidletHarness.restart. Restart resets the game's static fields and builds a new screen on the
 * same in-memory record stores. Helpers reach level 1 with a new player, start an easy game
 * against the computer, play it as the human and quit to the main menu. The tests compare menu
 * levels, stored profile bytes, player stats, round scores, the records page and drawn sprite
 * pixels before and after a restart. The last one makes the store report no free space and puts
 * the emulator back in a finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** The profile, the saved game, the sound setting and the records page across restarts (GameScreen's RMS records). */
public class RecordsTest {
    private static void key(WordGameCanvas c, int code) {
        // One press takes two 100 ms frames; eight more frames let the screen act on it before the
        // next key.
        MidletHarness.press(c, code);
        MidletHarness.frames(c, 8);
    }

    /** Fresh records: sound Yes, Play, Done in the look editor; at level 1 (choose the game). */
    private static WordGameCanvas newPlayer() throws Exception {
        WordGameCanvas c = MidletHarness.start();
        key(c, -6);
        key(c, -5);
        key(c, -6);
        return c;
    }

    /** From level 1: a game against the computer, easy, loaded. */
    private static void startGame(WordGameCanvas c) {
        key(c, -5);
        key(c, -5);
        // Waits up to 40 frames (4 s) for state 5, so a game that never loads fails here.
        for (int i = 0; i < 40 && WheelGame.state != 5; i++) c.step(100);
        assertEquals(5, WheelGame.state);
    }

    /** Plays as the human until round `round` starts or the game is left: solves on each turn, fire for the rest. */
    private static void play(WordGameCanvas c, int round) {
        // The loop ends on leaving state 5, on reaching the round, or after 10000 frames at most.
        for (int f = 0; WheelGame.state == 5 && WordGameCanvas.round < round && f < 10000; f++) {
            int s = c.gameState;
            boolean human = !WordGameCanvas.computerTurn;
            if (human && s == 1 && WordGameCanvas.messageHeight >= 30) {
                // In state 1, once the message box is at least 30 high, the cursor is steered to
                // option 1: -4 raises it from 0, -3 lowers it from 2, and fire picks it.
                MidletHarness.press(c, c.cursor < 1 ? -4 : c.cursor > 1 ? -3 : -5);
            } else if (human && (s == 17 || s == 18 || s == 29) && WordGameCanvas.revealPos < 52) {
                // In the solve states the answer letter at revealPos is typed: 'C' gives 2, so -4
                // steps the cursor until it reaches 2, then fire enters it.
                int letter = WordGameCanvas.puzzleChars[WordGameCanvas.revealPos] - 'A';
                MidletHarness.press(c, c.cursor == letter ? -5 : -4);
            } else {
                // Any other state gets fire, or -6 in state 31, newly pressed only every tenth
                // frame and released each frame.
                int k = s == 31 ? -6 : -5;
                if (f % 10 == 0) c.keyPressed(k);
                c.step(100);
                c.keyReleased(k);
            }
        }
    }

    /** Pause menu, "Main menu", Yes (command 112): back at the main menu. */
    private static void quitToMenu(WordGameCanvas c) {
        // Pause, two rows down to "Main menu", fire, then -6 answers Yes.
        key(c, -7);
        key(c, -2);
        key(c, -2);
        key(c, -5);
        key(c, -6);
        MidletHarness.frames(c, 20);
        assertEquals(0, WheelGame.currentLevel);
    }

    private static int[] pixels(Sprite[] sprites) {
        Image image = Image.createImage(176, 220);
        // Each non-null sprite is drawn at the screen centre (88, 110), so two looks compare pixel
        // for pixel.
        for (Sprite s : sprites) if (s != null) s.draw(image.getGraphics(), 88, 110, 0);
        int[] px = new int[176 * 220];
        image.getRGB(px, 0, 176, 0, 0, 176, 220);
        return px;
    }

    @Test
    public void profileLookAndSoundSurviveRestart() throws Exception {
        WordGameCanvas c = MidletHarness.start();
        // -7 answers the sound question No, which the next line checks.
        key(c, -7);
        assertFalse(GameScreen.soundEnabled);
        key(c, -5);
        assertEquals(25, WheelGame.currentLevel);
        // Seven rows down from the top reaches option 22.
        for (int i = 0; i < 7; i++) key(c, -2);
        key(c, -5); // option 22: a random look
        key(c, -1);
        key(c, -4); // option 21
        key(c, -1);
        key(c, -4); // option 20
        // The look is the profile's first 7 bytes.
        byte[] look = Arrays.copyOf(c.recordData, 7);
        int[] drawn = pixels(WheelGame.playerSprites[0]);
        key(c, -6);
        assertEquals(1, WheelGame.currentLevel);

        // The restart stops at the first menu (level 16) with sound and look read back from the
        // records.
        c = MidletHarness.restart();
        assertEquals(16, WheelGame.currentLevel);
        assertFalse(GameScreen.soundEnabled);
        assertArrayEquals(look, Arrays.copyOf(c.recordData, 7));
        assertArrayEquals(drawn, pixels(WheelGame.playerSprites[0]));
        // With a profile saved, -6 and -5 reach level 1 without the look editor.
        key(c, -6);
        key(c, -5);
        assertEquals(1, WheelGame.currentLevel);
    }

    @Test
    public void quitGameIsOfferedAndRestoredAfterRestart() throws Exception {
        WordGameCanvas c = newPlayer();
        startGame(c);
        play(c, 2);
        assertEquals(2, WordGameCanvas.round);
        String players = Arrays.deepToString(WheelGame.playerStats);
        String scores = Arrays.toString(WordGameCanvas.roundScores);
        // The scores summed over the three seats are above zero, so the restore has something to
        // match.
        assertTrue(WheelGame.playerStats[0][12] + WheelGame.playerStats[1][12] + WheelGame.playerStats[2][12] > 0);
        quitToMenu(c);

        c = MidletHarness.restart();
        // After the restart, level 7 is reached, and -6 there resumes the saved game at round 2
        // with all three players.
        key(c, -6);
        key(c, -5);
        assertEquals(7, WheelGame.currentLevel);
        key(c, -6);
        for (int i = 0; i < 40 && WheelGame.state != 5; i++) c.step(100);
        assertEquals(2, WordGameCanvas.round);
        assertEquals(3, WheelGame.playerCount);
        assertEquals(players, Arrays.deepToString(WheelGame.playerStats));
        assertEquals(scores, Arrays.toString(WordGameCanvas.roundScores));
    }

    @Test
    public void recordsPageShowsTheFinishedGameAfterRestart() throws Exception {
        WordGameCanvas c = newPlayer();
        startGame(c);
        // Round 99 is never reached, so play runs until the game is left.
        play(c, 99);
        int total = WheelGame.playerStats[0][12];
        assertTrue(total > 0);
        MidletHarness.frames(c, 20);
        assertEquals(18, WheelGame.currentLevel);
        // From the end-of-game level 18, pause, three rows down and fire open the records page
        // (level 9).
        key(c, -7);
        for (int i = 0; i < 3; i++) key(c, -2);
        key(c, -5);
        assertEquals(9, WheelGame.currentLevel);
        String[] page = WheelGame.statValues.clone();
        assertEquals("$" + WheelGame.formatNumber(total), page[0]);
        // The fifth value ends "/1" after one finished game.
        assertTrue(page[4].endsWith("/1"));

        c = MidletHarness.restart();
        key(c, -6);
        for (int i = 0; i < 3; i++) key(c, -2);
        key(c, -5);
        assertArrayEquals(page, WheelGame.statValues);
    }

    @Test
    public void builtInPuzzlesAgainAfterTheDownloadedOnes() throws Exception {
        WordGameCanvas c = newPlayer();
        // the downloaded puzzles (one game) are all played
        byte[] profile = c.recordData.clone();
        // Byte 9 and the int at offset 10 are zeroed; with built-in puzzles in use the same fields
        // read 1 and 20.
        profile[9] = 0;
        WheelGame.writeInt(profile, 10, 0);
        c.saveRecord(1, profile);
        String game = "ZOO;e 1BETTER1LATE2 2THAN1NEVER2 e\n";
        // Record 2 holds six copies of one downloaded game line.
        c.saveRecord(2, (game + game + game + game + game + game).getBytes());

        c = MidletHarness.restart();
        key(c, -6);
        key(c, -5);
        key(c, -5);
        key(c, -5);
        assertEquals(21, WheelGame.currentLevel);
        c.keyPressed(-7);
        c.step(100);
        c.keyReleased(-7);
        // what a start would read now
        byte[] stored = c.loadRecord(1);
        assertEquals(1, stored[9]);
        // The profile now reads 1 at byte 9 and 20 at offset 10.
        assertEquals(20, c.readInt(stored, 10));
        for (int i = 0; i < 40 && WheelGame.state != 5; i++) c.step(100);
        assertTrue(c.useBuiltInPuzzles);
        String data = new String(c.builtInPuzzleData);
        // The game's category is the built-in data's text before its first ';'.
        assertEquals(data.substring(0, data.indexOf(';')), WordGameCanvas.category);

        c = MidletHarness.restart();
        assertTrue(c.useBuiltInPuzzles);
        // One of the 20 built-in puzzles is used up, and the next one starts at offset 0.
        assertEquals(19, c.retries);
        assertEquals(0, c.puzzleOffset);
        assertTrue(c.nextPuzzleOffset > 0);
    }

    @Test
    public void resetSavedDataStartsANewPlayer() throws Exception {
        WordGameCanvas c = newPlayer();
        startGame(c);
        int firstGameEnd = c.nextPuzzleOffset;
        quitToMenu(c);
        // Down, fire, down twice, fire reach level 11, and -6 there leads to level 3.
        key(c, -2);
        key(c, -5);
        key(c, -2);
        key(c, -2);
        key(c, -5);
        assertEquals(11, WheelGame.currentLevel);
        key(c, -6);
        assertEquals(3, WheelGame.currentLevel);
        // what a start would read now: a new player, no game, 20 built-in puzzles from the first
        byte[] stored = c.loadRecord(1);
        // The reset profile holds -1 at byte 1 and 0 at byte 8, with 0 as the int at offset 18.
        assertEquals(-1, stored[1]);
        assertEquals(0, stored[8]);
        assertEquals(1, stored[9]);
        assertEquals(20, c.readInt(stored, 10));
        assertEquals(0, c.readInt(stored, 18));
        // The reset player goes through the look editor (level 25) again before a game.
        key(c, -7);
        key(c, -5);
        assertEquals(25, WheelGame.currentLevel);
        key(c, -6);
        startGame(c);

        c = MidletHarness.restart();
        assertEquals(19, c.retries);
        // The new game's puzzles start from the first built-in one again, so it ends at the same
        // offset as the first game.
        assertEquals(firstGameEnd, c.nextPuzzleOffset);
    }

    @Test
    public void phoneThatCannotStoreShowsItAfterTheSoundQuestion() throws Exception {
        MidletHarness.midlet();
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        MemoryRecordStoreManager full = new MemoryRecordStoreManager() {
            // Every store reports 0 bytes free.
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        };
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class},
                (proxy, m, args) -> m.getName().equals("getRecordStoreManager") ? full : m.invoke(host, args)));
        try {
            WordGameCanvas c = MidletHarness.start();
            // Starting on a full store sets saveCorrupt and leaves profile byte 7 at 0.
            assertTrue(WheelGame.saveCorrupt);
            assertEquals(0, c.recordData[7]);
            key(c, -6);
            // After the sound question, level 20 comes before the main menu (level 0).
            assertEquals(20, WheelGame.currentLevel);
            key(c, -6);
            assertEquals(0, WheelGame.currentLevel);
        } finally {
            // Restoring the host gives later tests the real in-memory store manager.
            MIDletBridge.setMicroEmulator(host);
        }
    }
}
