import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.junit.Test;

/** The rules the games rest on, through the game's own methods, in games started from the menus. */
public class RulesTest {
    WordGameCanvas c;
    int[][] stats;

    Object call(String name, Object... args) throws Exception {
        for (Method m : WordGameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(c, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    void until(BooleanSupplier done, int frames) {
        for (int i = 0; i < frames && !done.getAsBoolean(); i++) c.step(100);
        assertTrue("state " + c.gameState, done.getAsBoolean());
    }

    void press(int code) {
        MidletHarness.press(c, code);
    }

    /** Past the round's intro (fire skips it) and the board's sweep. */
    void settle() {
        for (int i = 0; i < 100 && (c.state != 5 || c.gameState == 34 || c.gameState == 0); i++) {
            if (c.gameState == 34) press(-5); else c.step(100);
        }
    }

    /** Fresh records, sound off, the menu rows: Play (0), the new player's looks (23), a game. */
    void game(int... rows) throws Exception {
        c = MidletHarness.start();
        press(-7);
        for (int r : rows) {
            until(() -> c.isInputReady(), 50);
            for (int i = 0; i < 10 && c.menuIndex != r; i++) {
                press(c.menuIndex < r ? -2 : -1);
                MidletHarness.frames(c, 5);
            }
            press(-6);
        }
        settle();
        stats = c.playerStats;
    }

    void toRound(int r) throws Exception {
        c.round = r;
        call("startRound");
        settle();
    }

    int count(int letter) {
        return (int) new String(c.puzzleChars).chars().filter(ch -> ch == 'A' + letter).count();
    }

    static boolean vowel(int letter) {
        return "AEIOU".indexOf('A' + letter) >= 0;
    }

    int shown(int cell) {
        return c.cellState[cell] & ~16;
    }

    void allShown() {
        for (int i = 0; i < 52; i++) assertEquals(c.puzzleChars[i] == 0 ? 0 : 9, shown(i));
    }

    /** random(n) gives r % n (each new canvas makes its own Random). */
    static void roll(int r) {
        WheelGame.random = new Random() {
            public int nextInt() {
                return r;
            }
        };
    }

    void letter(int l) throws Exception {
        c.chosenLetter = l;
        call("revealChosenLetter");
    }

    @Test
    public void theWedgeUnderEachSeatsPointer() throws Exception {
        game(0, 23, 6, 10);
        // {wheelAngle, seat, wedge}: each seat's pointer on both sides of a wedge edge (2 past each 15; seat 0 wraps)
        int[][] cases = {{0, 1, 17}, {2, 1, 18}, {331, 0, 17}, {332, 0, 18}, {31, 2, 17}, {32, 2, 18}};
        for (int[] k : cases) {
            c.wheelAngle = k[0];
            c.currentPlayer = k[1];
            assertEquals(k[2], call("wedgeUnderPointer"));
        }
    }

    /** From angle 0 at speed, in frames of ms (0: skipped), to the wheel's stop. */
    int spin(int speed, int ms) throws Exception {
        c.wheelAngle = c.spinFraction = 0;
        c.spinSpeed = speed;
        c.currentPlayer = 0;
        call("setState", 9);
        if (ms == 0) press(-6);
        for (int i = 0; i < 1000 && c.spinSpeed > 0; i++) c.step(ms);
        return c.wheelAngle;
    }

    @Test
    public void theSpinLandsByItsSpeedAloneAndTheWedgeDecidesTheTurn() throws Exception {
        game(0, 23, 6, 10);
        toRound(2);
        for (int speed : new int[] {20 << 8, 40 << 8}) {
            // 50 ms ticks: the 8.8 speed's whole degrees move the wheel, each takes 10 off the speed
            int angle = 0, fraction = 0;
            for (int s = speed, step; s > 64; s -= 10 * step) {
                step = s + fraction >> 8;
                angle = (angle + step) % 360;
                fraction = (s + fraction) % 256;
            }
            for (int ms : new int[] {15, 100, 200, 0}) assertEquals(angle, spin(speed, ms));
        }
        // a second after the stop: {wedge value, prize before, wedgeValue, prize after, score, flags, state}
        int[][] cases = {{600, 5000, 600, 5600, 700, 7, 4}, {-3, 5000, 500, 5500, 700, 7, 4},
            {-4, 5000, 1000, 6000, 700, 7, 4}, {600, -1, 600, -1, 700, 7, 4}, {-2, 5000, -2, 5000, 700, 7, 13},
            {-1, 5000, -1, 5000, 0, 1, 13}};
        for (int[] k : cases) {
            stats[0][11] = 700;
            stats[0][13] = 7;
            c.prizeAmount = k[1];
            spin(40 << 8, 0);
            int w = (Integer) call("wedgeUnderPointer");
            c.slotValues[w] = (short) k[0];
            MidletHarness.frames(c, 10);
            assertEquals(w, c.wedgeIndex);
            assertArrayEquals(Arrays.copyOfRange(k, 2, 7),
                new int[] {c.wedgeValue, c.prizeAmount, stats[0][11], stats[0][13], c.gameState});
        }
    }

    @Test
    public void lettersAreCountedRevealedAndUsedUp() throws Exception {
        game(0, 23, 6, 10);
        toRound(2);
        c.currentPlayer = 0;
        int total = 0, consonants = 0, vowels = 0, best = 1, miss = 1;
        for (int l = 0; l < 26; l++) {
            assertEquals(count(l), c.letterCounts[l]);
            total += count(l);
            if (vowel(l)) vowels += count(l) > 0 ? 1 : 0;
            else if (count(l) == 0) miss = count(miss) > 0 ? l : miss;
            else {
                consonants++;
                best = count(l) > count(best) ? l : best;
            }
        }
        assertArrayEquals(new int[] {total, total, consonants, vowels},
            new int[] {c.lettersTotal, c.lettersHidden, c.consonantsLeft, c.vowelsLeft});
        // a consonant on a plain wedge pays hits x value; its cells light one by one
        int w = 1;
        while (w == c.bonusSlotA || w == c.bonusSlotB || c.slotValues[w] <= 0) w++;
        c.wedgeIndex = w;
        c.wedgeValue = c.slotValues[w];
        int weight = c.weightAll, k = count(best), pay = k * c.wedgeValue;
        letter(best);
        assertArrayEquals(new int[] {6, k, total - k, consonants - 1, vowels, -1, weight - c.letterValues[best], pay},
            new int[] {c.gameState, c.letterHits, c.lettersHidden, c.consonantsLeft, c.vowelsLeft, c.letterCounts[best],
                c.weightAll, stats[0][11]});
        for (int i = 0; i < 52; i++) assertEquals(c.puzzleChars[i] == 'A' + best, shown(i) == 6);
        until(() -> c.gameState == 1, 200);
        for (int i = 0; i < 52; i++) assertEquals(c.puzzleChars[i] == 'A' + best, shown(i) == 9);
        // vowels bought (no wedge) pay nothing; the last one brings a notice before the next choice
        c.wedgeIndex = -1;
        for (int l = 0; l < 26; l++) if (vowel(l) && count(l) > 0) letter(l);
        assertArrayEquals(new int[] {0, consonants - 1, pay}, new int[] {c.vowelsLeft, c.consonantsLeft, stats[0][11]});
        press(-5);
        assertEquals(37, c.gameState);
        // a miss marks the letter used, leaves the counts and passes the turn
        c.wedgeIndex = w;
        letter(miss);
        assertArrayEquals(new int[] {-1, consonants - 1, pay, 13},
            new int[] {c.letterCounts[miss], c.consonantsLeft, stats[0][11], c.gameState});
        until(() -> c.gameState != 13, 20);
        assertEquals(1, c.currentPlayer);
    }

    int blanks() {
        int n = 0;
        for (int i = 0; i < 52; i++) n += shown(i) == 5 && c.guessedChars[i] == 0 ? 1 : 0;
        return n;
    }

    /** Fire types the cursor's letter into each blank, the last one submits; then the guesses are erased. */
    void guessWrong(int state) {
        int n = blanks();
        for (int i = 0; i < n; i++) press(-5);
        assertArrayEquals(new int[] {state, n}, new int[] {c.gameState, blanks()});
    }

    @Test
    public void aWrongSolveEndsTheTurnTheTossUpTryOrTheGame() throws Exception {
        game(0, 23, 6, 10);
        // toss-up: a wrong guess goes back to the letters showing, with no second try
        press(-5);
        guessWrong(20);
        assertEquals(0, stats[0][14]);
        // a round: the turn ends, the round score stays
        toRound(2);
        c.currentPlayer = 0;
        stats[0][11] = 800;
        call("setState", 17);
        guessWrong(13);
        assertEquals(800, stats[0][11]);
        assertEquals(c.getText(149), c.message);
        // the bonus round (picks made with fire): guess again until the time is out, the answer shown
        toRound(5);
        call("startBonusPick");
        for (int i = 0; i < 9 && c.gameState != 29; i++) press(-5);
        guessWrong(29);
        assertEquals(5, shown(c.revealPos));
        // the 60 s clock runs out
        until(() -> c.gameState == 33, 610);
        allShown();
        // mode 3: the game ends
        game(0, 23, 8);
        press(-5);
        for (int i = blanks(); i > 0; i--) press(-5);
        assertEquals(19, c.gameState);
        assertFalse(c.bonusEligible);
        allShown();
    }

    @Test
    public void aComputerCallsOnlyUncalledLettersAndSolvesWhenItKnows() throws Exception {
        game(0, 23, 6, 10);
        toRound(2);
        // A, E and every other consonant called and shown; seat 2 has a hard level's skill bias
        c.wedgeIndex = -1;
        for (int l = 0, n = 0; l < 26; l++) if (vowel(l) ? l < 5 : n++ % 2 == 0) letter(l);
        call("finishReveal");
        stats[2][9] = 0;
        for (int i = 0; i < 200; i++) {
            c.currentPlayer = 1 + i % 2;
            stats[c.currentPlayer][11] = i % 4 < 2 ? 0 : 1000;
            c.chosenLetter = -1;
            int option = (Integer) call("computerChooseOption");
            int l = c.chosenLetter;
            // never cautious below 1000: it spins for a consonant, or buys a vowel with 250
            assertTrue(c.letterCounts[l] >= 0 && (option == 0 ? !vowel(l) : option == 2 && i % 4 > 1
                && vowel(l)));
        }
        // one consonant left: its turn in frames spins, lands, calls it and is paid
        int keep = 1;
        for (int l = 0; l < 26; l++) if (!vowel(l) && c.letterCounts[l] > 0) keep = l;
        for (int l = 0; l < 26; l++) if (l != keep && !vowel(l) && c.letterCounts[l] >= 0) letter(l);
        Arrays.fill(c.slotValues, (short) 500);
        c.bonusAAvailable = c.bonusBAvailable = false;
        c.currentPlayer = 1;
        stats[1][11] = 0;
        call("setState", 1);
        until(() -> c.gameState == 6, 300);
        assertArrayEquals(new int[] {keep, 500 * count(keep)}, new int[] {c.chosenLetter, stats[1][11]});
        // next round, knowing every word, with 5000 and the card it solves: the board fills, it banks both
        toRound(3);
        c.currentPlayer = 2;
        for (int i = 0; i < 14; i++) c.computerSkill[2][i] = (byte) (i < 2 ? 0 : -1);
        stats[2][11] = 5000;
        stats[2][13] = 4;
        int total = stats[2][12];
        call("setState", 1);
        until(() -> c.gameState == 17, 10);
        until(() -> c.gameState == 19, 300);
        assertArrayEquals(new int[] {2, total + 15000, 0}, new int[] {c.currentPlayer, stats[2][12], stats[2][13]});
        allShown();
    }

    @Test
    public void theBonusRoundRollsItsPrizeAndNeedsTheLead() throws Exception {
        game(0, 23, 6, 10);
        stats[0][12] = stats[1][12] = 4000;
        // {roll, prize}: the edges of the 25000 and 30000 rolls, the lowest and highest above them
        for (int[] k : new int[][] {{15, 25000}, {16, 30000}, {19, 30000}, {20, 35000}, {23, 100000}}) {
            roll(k[0]);
            c.currentPlayer = 2;
            c.round = 5;
            call("startRound");
            assertArrayEquals(new int[] {34, 22, 0, k[1]}, new int[] {c.gameState, c.nextState, c.currentPlayer, c.bonusPrize});
        }
        // a computer ahead of the human: no bonus round, the game ends
        stats[1][12] = 4001;
        call("startRound");
        assertEquals(21, c.gameState);
    }

    @Test
    public void aConsonantOnTheSpecialWedgeIsPaidOnceWhenTheGambleIsDeclined() throws Exception {
        game(0, 23, 6, 10);
        toRound(2);
        c.currentPlayer = 0;
        stats[0][11] = 0;
        int l = 1;
        while (vowel(l) || count(l) == 0) l++;
        c.wedgeIndex = 16;
        c.slotValues[16] = -4;
        c.wedgeValue = 1000;
        letter(l);
        assertEquals(0, stats[0][11]);
        until(() -> c.gameState == 14, 200);
        press(-7);
        assertArrayEquals(new int[] {1, 1000 * count(l)}, new int[] {c.gameState, stats[0][11]});
        // a cautious computer declines it too, and is paid the same
        c.currentPlayer = 1;
        c.wedgeIndex = 16;
        stats[1][11] = 100000;
        int m = l + 1;
        while (vowel(m) || count(m) == 0) m++;
        letter(m);
        until(() -> c.gameState == 1, 300);
        assertEquals(100000 + 1000 * count(m), stats[1][11]);
    }

    @Test
    public void aContestantOfType2MovesOnToItsOwnNextTypes() throws Exception {
        game(0, 23, 6, 10);
        // past 5 cycles, roll 14: type 2 takes its third animation and becomes type 4 (type 5's roll would make it 1)
        stats[0][1] = 2;
        c.playerTimers[0] = 6;
        c.setAnimLoops(0, 0);
        roll(14);
        c.updatePlayers();
        assertEquals(4, stats[0][1]);
    }

    @Test
    public void aLostGambleInAGameOfSeveralPlayersPassesTheTurn() throws Exception {
        game(0, 23, 6, 10);
        toRound(2);
        int player = c.currentPlayer;
        roll(1);
        c.wedgeIndex = 16;
        call("hitSpecialWedge");
        assertEquals(16, c.gameState);
        until(() -> c.gameState != 16, 30);
        assertArrayEquals(new int[] {1, (player + 1) % 3}, new int[] {c.gameState, c.currentPlayer});
    }

    @Test
    public void aSinglePlayerHasFiveTurnsARoundAndTheGambleMayCostOne() throws Exception {
        game(0, 23, 6, 13);
        // a lost turn with the free spin (flag bit 1) is kept, not used
        stats[0][13] = 1;
        call("endTurn", true);
        until(() -> c.gameState == 11, 20);
        press(-6);
        assertArrayEquals(new int[] {1, 0, 5}, new int[] {c.gameState, stats[0][13], c.turnsLeft});
        // the gamble (wedge 16) won by a card holder leaves the one card (flag bit 4), the wedge a 500
        roll(0);
        c.wedgeIndex = 16;
        stats[0][13] = 4;
        call("hitSpecialWedge");
        assertArrayEquals(new int[] {15, 500, 6}, new int[] {c.gameState, c.slotValues[16], c.slotColors[16]});
        until(() -> c.gameState == 1, 30);
        assertEquals(4, stats[0][13]);
        // lost, it costs the card, the round score and (mode 0) a turn
        roll(1);
        c.wedgeIndex = 16;
        stats[0][11] = 900;
        call("hitSpecialWedge");
        assertArrayEquals(new int[] {16, 4, 0, 0}, new int[] {c.gameState, c.turnsLeft, stats[0][11], stats[0][13]});
        until(() -> c.gameState == 1, 30);
        // a gamble lost on the last turn ends the game, the answer shown
        toRound(3);
        c.turnsLeft = 1;
        roll(1);
        c.wedgeIndex = 16;
        call("hitSpecialWedge");
        until(() -> c.gameState == 21, 30);
        assertEquals(0, c.turnsLeft);
        allShown();
    }
}
