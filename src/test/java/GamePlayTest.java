import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Every kind of game played from the main menu with keys and frames to its totals; the pause menu, the host's pause
 * and exit. The human reads the board (puzzleChars) and stops the spin meter where the wheel lands where it wants.
 */
public class GamePlayTest {
    WordGameCanvas c;
    int[] human;
    StringBuilder trace = new StringBuilder();

    /** The standard codes -1..-7 as the handset of src/test/resources/org/microemu/device/default/handset.xml sends them. */
    static final int[] HANDSET = {-1, -6, -2, -5, -20, -21, -22};
    boolean handset;

    /** A key pressed and released, then one frame of ms. */
    void key(int code, int ms) {
        if (handset) code = HANDSET[-1 - code];
        c.keyPressed(code);
        c.keyReleased(code);
        c.step(ms);
    }

    void until(BooleanSupplier done, int frames) {
        for (int i = 0; i < frames && !done.getAsBoolean(); i++) c.step(200);
        assertTrue(WheelGame.state + " " + WheelGame.currentLevel + " " + c.gameState, done.getAsBoolean());
    }

    /** Takes the menu row once the menu is ready for keys (the carousel moves with up and down). */
    void row(int index) {
        until(() -> c.isInputReady() && (WheelGame.levelType != 0 || c.menuState == 12), 50);
        for (int i = 0; i < 10 && WheelGame.menuIndex != index; i++) {
            key(WheelGame.menuIndex < index ? -2 : -1, 100);
            until(() -> c.menuState == 12, 20);
        }
        assertEquals(index, WheelGame.menuIndex);
        key(-6, 100);
    }

    /** A fresh start with sound off, Play, the look editor of a new player, then the rows of levels 1 and 2. */
    void menus(int... rows) throws Exception {
        c = MidletHarness.start();
        key(-7, 100);
        row(0);
        assertEquals(25, WheelGame.currentLevel);
        until(() -> c.isInputReady(), 20);
        key(-6, 100);
        for (int r : rows) row(r);
    }

    /** The menus, then the game to its first choice (or toss-up). */
    void newGame(int... rows) throws Exception {
        menus(rows);
        until(() -> WheelGame.state == 5 && (c.gameState == 1 || c.gameState == 20), 100);
        human = WheelGame.playerStats[0];
    }

    /** A hidden letter of the puzzle not called yet, a vowel or a consonant; -1 when there is none. */
    static int hidden(boolean vowel) {
        for (int i = 0; i < 52; i++) {
            int l = WordGameCanvas.puzzleChars[i] - 'A';
            if ((WordGameCanvas.cellState[i] & ~16) == 5 && WordGameCanvas.letterCounts[l] > 0 && "AEIOU".indexOf(l + 'A') >= 0 == vowel) return l;
        }
        return -1;
    }

    void cursorTo(int letter) {
        for (int i = 0; i < 26 && c.cursor != letter; i++) key(c.cursor < letter ? -4 : -3, 15);
        assertEquals(letter, c.cursor);
    }

    /** Types the hidden cells in order; the last one submits. */
    void solve() {
        for (int g = c.gameState; c.gameState == g && WordGameCanvas.revealPos < 52; ) {
            cursorTo(WordGameCanvas.puzzleChars[WordGameCanvas.revealPos] - 'A');
            key(-5, 15);
        }
    }

    /** The wedge under the player's pointer once a spin at speed stops (the wheel's own steps). */
    static int landing(int speed) {
        int angle = WordGameCanvas.wheelAngle, fraction = WordGameCanvas.spinFraction;
        while (speed > 64) {
            int step = speed + fraction >> 8;
            angle = (angle + step) % 360;
            fraction = (speed + fraction) % 256;
            speed -= 10 * step;
        }
        return (18 + (angle - (GameScreen.currentPlayer - 1) * 30 + 358) % 360 / 15) % 24;
    }

    /** Stops the meter at the power landing on target when it can, else on the highest amount. */
    int spin(int target) {
        int best = 0, power = 0;
        for (int p = 0; p <= 100; p += 5) {
            int w = landing(20 + p / 5 << 8), v = w == target ? 99999 : WordGameCanvas.slotValues[w];
            if (v > best) { best = v; power = p; }
        }
        while (WordGameCanvas.spinPower / 5 != power / 5) c.step(15);
        key(-5, 15);
        until(() -> c.gameState != 8, 10);
        key(-6, 200); // no need to watch the wheel turn
        until(() -> c.gameState != 9 && c.gameState != 10 && c.gameState != 23, 20);
        return best == 99999 ? target : -1;
    }

    void option(int index) {
        until(() -> WordGameCanvas.messageHeight == 30, 5);
        for (int i = 0; i < 4 && c.cursor != index; i++) key(c.cursor < index ? -4 : -3, 15);
        key(-5, 15);
    }

    /** Spins, then calls a letter that the puzzle does not hold; returns it. */
    int missedTurn() {
        option(0);
        spin(-1);
        int miss = 1;
        while (WordGameCanvas.letterCounts[miss] != 0) miss++;
        pick(miss);
        until(() -> c.gameState != 4 && c.gameState != 5, 20);
        return miss;
    }

    /** Picks letter on the letter board. */
    void pick(int letter) {
        cursorTo(letter);
        key(-5, 15);
    }

    /** Plays as a good player until done: buzzes in once a toss-up shows a letter, spins on the highest amounts (or
     * the wedges of targets, one each), calls hidden consonants, buys vowels, solves; the trace is player:state. */
    void play(BooleanSupplier done, int[] targets, int frames) {
        for (int f = 0, last = -1; f < frames && !done.getAsBoolean(); f++) {
            int g = c.gameState;
            if (g != last) trace.append(' ').append(GameScreen.currentPlayer).append(':').append(last = g);
            if (WheelGame.state != 5) c.step(200);
            else if (g == 19 || g == 21 || g == 31 || g == 32 || g == 33 || g == 34 || g == 37) key(-6, 200);
            else if (g == 20 && WordGameCanvas.lettersHidden < WordGameCanvas.lettersTotal && human[14] != 0) key(-5, 15);
            else if (WordGameCanvas.computerTurn || g == 20) c.step(200);
            else if (g == 1) {
                int next = 0;
                while (next < targets.length && targets[next] < 0) next++;
                if ((human[13] & 2) != 0 && WordGameCanvas.lastWedgeValue > 0 && hidden(false) >= 0) option(3);
                else if (hidden(false) >= 0) {
                    option(0);
                    if (spin(next < targets.length ? targets[next] : -1) >= 0) targets[next] = -1;
                } else option(hidden(true) >= 0 && human[11] >= 250 ? 2 : 1);
            } else if (g == 3 || g == 4) pick(hidden(g == 3));
            else if (g == 17 || g == 18 || g == 29) solve();
            else if (g == 22) spin(-1);
            else if (g == 28) pick(hidden(c.pickedCount == c.pickedLetters.length - 1));
            else if (g == 12 || g == 14) key(-7, 100);
            else if (g == 11 || g >= 5 && g <= 7) key(-6, 200);
            else c.step(200);
        }
        assertTrue(trace.toString(), done.getAsBoolean());
    }

    /** The totals list (level 18). */
    static String totals() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < WheelGame.lineCount; i++) b.append(WheelGame.menuLabels[i] + "=" + WheelGame.statValues[i] + ";");
        return b.toString();
    }

    @Test
    public void againstTwoComputerPlayersToTheTotalsAndBackToTheMenu() throws Exception {
        newGame(6, 11);
        assertEquals(3, WheelGame.playerCount);
        assertEquals(1, WheelGame.level);
        // two toss-ups: the human buzzes in and solves them for 1000 and 2000
        play(() -> WordGameCanvas.round == 2, new int[0], 2000);
        assertEquals(trace.toString(), 3000, human[12]);
        // round 2: the free spin, bankrupt (the free spin keeps the turn), the wild card (spent on an extra
        // consonant), the solve-now wedge and the gamble (both declined), then the highest amounts to the solve
        int from = trace.length();
        int[] targets = {6, 2, 20, 12, 16};
        play(() -> c.gameState == 19, targets, 2000);
        String round2 = trace.substring(from) + " ";
        assertArrayEquals(round2, new int[] {-1, -1, -1, -1, -1}, targets);
        assertEquals(round2, 3, round2.split(" 0:35 ").length);
        for (String s : new String[] {" 0:13 0:11 ", " 0:1 0:4 ", " 0:12 ", " 0:14 "}) assertTrue(round2, round2.contains(s));
        assertFalse(round2, round2.matches(".* [12]:.*"));
        assertEquals(0, human[13]);
        assertEquals(3000 + human[11], human[12]);
        // rounds 3 and 4 with the computer players' turns; the leader plays the bonus round
        from = trace.length();
        play(() -> WordGameCanvas.round == 5 && c.gameState == 22, new int[0], 3000);
        assertTrue(trace.substring(from).contains(" 1:1 ") && trace.substring(from).contains(" 2:1 "));
        assertTrue(human[12] > WheelGame.playerStats[1][12] && human[12] > WheelGame.playerStats[2][12]);
        int total = human[12];
        play(() -> c.gameState == 31, new int[0], 1000);
        assertEquals(4, c.pickedLetters.length);
        assertEquals(total + c.bonusPrize, human[12]);
        key(-6, 200);
        until(() -> WheelGame.state == 3 && WheelGame.currentLevel == 18 && c.menuState == 22, 50);
        assertEquals(9, WheelGame.lineCount);
        assertTrue(totals(), totals().startsWith(c.getText(94) + "=$" + WheelGame.formatNumber(human[12]) + ";"));
        assertEquals(0, c.recordData[8]);
        key(-7, 100);
        until(() -> WheelGame.currentLevel == 0 && c.menuState == 12, 50);
    }

    @Test
    public void singlePlayerHasFiveTurnsARoundAndNoTossUps() throws Exception {
        newGame(6, 13);
        assertEquals(1, WheelGame.playerCount);
        assertEquals(2, WordGameCanvas.round);
        for (int turns = 5; turns > 0; turns--) {
            assertEquals(1, c.gameState);
            assertEquals(turns, WordGameCanvas.turnsLeft);
            missedTurn();
            until(() -> c.gameState != 13, 20);
        }
        assertEquals(21, c.gameState);
        assertEquals(0, human[12]);
        key(-6, 200);
        until(() -> WheelGame.currentLevel == 18 && c.menuState == 22, 50);
        assertTrue(totals(), totals().startsWith(c.getText(94) + "=$0;"));
    }

    int[] screen() throws Exception {
        int[] px = new int[176 * 208];
        MidletHarness.buffer(c).getRGB(px, 0, 176, 0, 0, 176, 208);
        return px;
    }

    @Test
    public void theStageWheelTurnsDuringASpin() throws Exception {
        newGame(6, 13);
        option(0);
        key(-5, 15);
        until(() -> c.gameState != 8, 10);
        assertEquals(9, c.gameState);
        for (int f = 0, last[] = null; f < 5; f++, c.step(50)) {
            int[] stage = Arrays.copyOfRange(screen(), 176 * 150, 176 * 208);
            assertFalse("frame " + f, Arrays.equals(last, stage));
            last = stage;
        }
    }

    @Test
    public void theRoundIntroLeavesNoTrail() throws Exception {
        menus(6, 10);
        until(() -> c.gameState == 34, 50);
        // each frame of the intro and the first after it as a full redraw of the same moment draws it
        for (boolean intro = true; intro; c.step(100)) {
            intro = c.gameState == 34;
            int[] drawn = screen();
            c.forceRedraw = true;
            c.renderFrame(MidletHarness.graphics(c));
            c.forceRedraw = false;
            assertArrayEquals("intro " + intro + " at " + c.stateTimer, screen(), drawn);
        }
    }

    @Test
    public void aHandsetThatSendsOtherKeyCodesPlaysWithThem() throws Exception {
        MidletHarness.midlet();
        Device host = DeviceFactory.getDevice();
        DeviceFactory.setDevice(DeviceImpl.create(DeviceImpl.getEmulatorContext(), getClass().getClassLoader(),
                "org/microemu/device/default/handset.xml", J2SEDevice.class));
        handset = true;
        try {
            newGame(6, 13);
            assertFalse(KeyMapper.rawKeys);
            assertFalse(GameScreen.soundPlayer.isSoundEnabled());
            assertEquals(-1, WordGameCanvas.letterCounts[missedTurn()]);
            key(-7, 100);
            assertEquals(5, WheelGame.currentLevel);
            until(() -> c.menuState == 28, 20);
            int first = WheelGame.menuIndex;
            key(-2, 100);
            assertEquals(first + 1, WheelGame.menuIndex);
            key(-1, 100);
            assertEquals(first, WheelGame.menuIndex);
        } finally {
            DeviceFactory.setDevice(host);
        }
    }

    @Test
    public void modeThreeIsAllTossUpsWithAPrizeFallingAsLettersShow() throws Exception {
        newGame(8);
        assertEquals(3, WheelGame.gameMode);
        assertEquals(20, c.gameState);
        until(() -> WordGameCanvas.lettersHidden <= WordGameCanvas.lettersTotal - 3, 50);
        key(-5, 15);
        assertEquals(18, c.gameState);
        int prize = c.prizeAmount;
        assertTrue(prize > 0 && prize < 5000);
        play(() -> c.gameState == 19, new int[0], 500);
        assertEquals(prize, human[12]);
        key(-6, 200);
        until(() -> c.gameState == 20, 50);
        assertEquals(1, WordGameCanvas.round);
        // nobody buzzes in: the prize falls with every letter shown until it runs out and the game ends
        int drops = 0;
        for (int f = 0, shown = c.prizeAmount; f < 300 && c.gameState == 20; f++, c.step(200)) {
            assertTrue(c.prizeAmount <= shown);
            drops += c.prizeAmount < shown ? 1 : 0;
            shown = c.prizeAmount;
        }
        assertTrue(drops > 5);
        assertEquals(19, c.gameState);
        assertTrue(c.prizeAmount <= 0);
        key(-6, 200);
        until(() -> WheelGame.currentLevel == 18 && c.menuState == 22, 50);
        assertTrue(totals(), totals().startsWith(c.getText(94) + "=$" + WheelGame.formatNumber(prize) + ";" + c.getText(163) + "=2;"));
    }

    @Test
    public void pauseMenuHoldsTheGameUntilClosed() throws Exception {
        newGame(6, 10);
        key(-7, 100);
        assertTrue(WheelGame.running);
        assertEquals(5, WheelGame.currentLevel);
        int hidden = WordGameCanvas.lettersHidden;
        until(() -> c.menuState == 28, 20);
        assertEquals(hidden, WordGameCanvas.lettersHidden);
        key(-6, 100);
        until(() -> !WheelGame.running, 20);
        assertEquals(20, c.gameState);
    }

    @Test
    public void hostPauseOpensThePauseMenu() throws Exception {
        newGame(6, 10);
        WheelOfFortuneMIDlet m = MidletHarness.gameMidlet(c);
        m.pauseApp();
        assertTrue(WheelGame.running);
        assertEquals(5, WheelGame.currentLevel);
        m.startApp();
        // startApp runs the frame loop again: stop it before looking
        Thread.sleep(200);
        c.hideNotify();
        Thread.sleep(200);
        assertTrue(WheelGame.running);
        assertEquals(5, WheelGame.currentLevel);
        assertEquals(20, c.gameState);
    }

    @Test
    public void theMidletShowsItsScreenWhoseFrameLoopRunsUntilDestroyed() throws Exception {
        MidletHarness.clearRecords();
        MidletHarness.resetStatics();
        WheelOfFortuneMIDlet m = MidletHarness.gameMidlet(null);
        m.startApp();
        // loading, then the splash (its frames of 500 ms count 200 ms each: 5 s), then the first question
        for (int i = 0; i < 300 && WheelGame.currentLevel != 16; i++) Thread.sleep(50);
        assertEquals(3, WheelGame.state);
        assertEquals(16, WheelGame.currentLevel);
        c = (WordGameCanvas) Display.getDisplay(m).getCurrent();
        m.destroyApp(true);
        Thread.sleep(100);
        c.keyPressed(-7);
        Thread.sleep(300);
        c.keyReleased(-7);
        assertEquals(16, WheelGame.currentLevel);
    }

    @Test
    public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
        c = MidletHarness.start();
        MIDlet midlet = MidletHarness.midlet();
        key(-6, 100);
        row(5);
        assertEquals(10, WheelGame.currentLevel);
        until(() -> c.isInputReady(), 20);
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        key(-6, 100);
        assertNull(MIDletBridge.getMIDletContext(midlet));
        assertFalse(GameScreen.soundPlayer.isSoundEnabled());
    }
}
