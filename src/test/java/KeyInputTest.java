/*
 * Checks that raw handset key codes pressed on a WordGameCanvas become the game's key numbers and
 * actions. A press counts only from the next pollKeys, and a tap there presses, releases and
 * polls. The first test maps -6 to fire, -7 to select, -5 to key 8 and -1 to key 1. The second
 * shows that a held key is pressed in one frame only but held until released, and that resetInput
 * drops presses.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The handset's raw key codes reach WheelGame as the key numbers it reads (GameScreen, KeyMapper). */
public class KeyInputTest {
    private static WordGameCanvas canvas() throws Exception {
        return new WordGameCanvas(MidletHarness.midlet());
    }

    /** Presses and releases code, then starts a frame's input as tick() does. */
    private static void tap(WordGameCanvas c, int code) {
        c.keyPressed(code);
        c.keyReleased(code);
        // The press is latched, so this frame still reports it although the key is already up.
        c.pollKeys();
    }

    @Test
    public void softKeysFireAndArrows() throws Exception {
        WordGameCanvas c = canvas();
        // MicroEmulator's default device names -6 "SOFT1": its codes are the standard ones
        assertTrue(KeyMapper.rawKeys);
        tap(c, -6);
        assertTrue(c.isFirePressed(false));
        assertFalse(c.wantsSelect());
        tap(c, -7);
        assertTrue(c.wantsSelect());
        assertFalse(c.isFirePressed(false));
        tap(c, -5);
        assertTrue(c.wasPressed((byte) 8));
        assertFalse(c.isFirePressed(false));
        // The true flag widens fire to take in key 8, which the false form refuses.
        assertTrue(c.isFirePressed(true));
        tap(c, -1);
        assertTrue(c.wasPressed((byte) 1));
        // A press lasts one poll: -1's frame no longer reports key 8.
        assertFalse(c.wasPressed((byte) 8));
    }

    @Test
    public void heldUntilReleasedPressedForOneFrame() throws Exception {
        WordGameCanvas c = canvas();
        c.keyPressed(-1);
        c.pollKeys();
        assertTrue(c.wasPressed((byte) 1));
        assertTrue(c.isHeld((byte) 1));
        // A poll with no new press clears wasPressed while isHeld stays true.
        c.pollKeys();
        assertFalse(c.wasPressed((byte) 1));
        assertTrue(c.isHeld((byte) 1));
        // Only the true form of checkAction accepts a key that is held but not newly pressed.
        assertFalse(c.checkAction((byte) 1, false));
        assertTrue(c.checkAction((byte) 1, true));
        c.keyReleased(-1);
        // Release clears the hold at once, with no poll between.
        assertFalse(c.isHeld((byte) 1));
        assertFalse(c.checkAction((byte) 1, true));
        tap(c, -5);
        c.resetInput();
        assertFalse(c.wasPressed((byte) 8));
        c.keyPressed(-7);
        // A reset before the poll drops the pending press, so that frame sees nothing.
        c.resetInput();
        c.pollKeys();
        assertFalse(c.wantsSelect());
        c.keyReleased(-7);
    }
}
