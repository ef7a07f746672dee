import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import org.junit.Test;

/** Sound through AudioPlayer. The host has no sound device: a started player is seen by its state, not heard. */
public class SoundTest {
    static AudioPlayer sound() {
        return GameScreen.soundPlayer;
    }

    static Player player(int slot) throws Exception {
        Field f = AudioPlayer.class.getDeclaredField("players");
        f.setAccessible(true);
        return ((Player[]) f.get(sound()))[slot];
    }

    static void assertStarted(int slot) throws Exception {
        assertEquals(slot, sound().playingIndex);
        assertEquals(slot, sound().lastStartedIndex);
        assertEquals(Player.STARTED, player(slot).getState());
    }

    static void assertStopped(int slot) throws Exception {
        assertEquals(-1, sound().playingIndex);
        assertEquals(Player.PREFETCHED, player(slot).getState());
    }

    /** Sound on, a solo game and a spin: returns on the spin's first frame. */
    static WordGameCanvas spin() throws Exception {
        WordGameCanvas c = MidletHarness.start();
        MidletHarness.press(c, -6);
        // Play, the look editor's Done, Vs computer, down to Solo, Select
        for (int k : new int[] {-6, -6, -6, -2, -2, -2, -6}) {
            MidletHarness.frames(c, 10);
            MidletHarness.press(c, k);
        }
        while (WheelGame.state != 5) c.step(100);
        // skip the intro, choose Spin, stop the power meter
        while (c.gameState != 8) MidletHarness.press(c, -6);
        while (c.gameState != 9) c.step(100);
        return c;
    }

    @Test
    public void menuMusicStartsAfterYesStopsOnHostPauseAndStartsAgainOnResume() throws Exception {
        WordGameCanvas c = MidletHarness.start();
        MidletHarness.press(c, -6);
        assertStarted(8);
        WheelOfFortuneMIDlet m = MidletHarness.gameMidlet(c);
        m.pauseApp();
        assertStopped(8);
        assertTrue(sound().stopPending);
        // startApp shows the canvas again, whose own frame loop then runs the player
        m.startApp();
        for (int i = 0; i < 100 && sound().playingIndex < 0; i++) Thread.sleep(20);
        c.hideNotify();
        Thread.sleep(200);
        assertStarted(8);
    }

    @Test
    public void optionsRowSwitchesSoundOffAndOn() throws Exception {
        WordGameCanvas c = MidletHarness.start();
        MidletHarness.press(c, -6);
        MidletHarness.frames(c, 30);
        MidletHarness.press(c, -2);
        MidletHarness.frames(c, 10);
        MidletHarness.press(c, -6);
        MidletHarness.frames(c, 10);
        assertEquals(3, WheelGame.currentLevel);
        MidletHarness.press(c, -6);
        assertFalse(sound().isSoundEnabled());
        assertEquals(0, c.loadRecord(4)[0]);
        assertStopped(8);
        GameScreen.playSound(8);
        c.step(100);
        assertStopped(8);
        MidletHarness.press(c, -6);
        assertTrue(sound().isSoundEnabled());
        assertEquals(1, c.loadRecord(4)[0]);
        GameScreen.playSound(8);
        c.step(100);
        assertStarted(8);
    }

    @Test
    public void spinPlaysTheWheelsClicksInSlot9AndThePauseMenuPlaysThemAgain() throws Exception {
        WordGameCanvas c = spin();
        assertStarted(9);
        StringBuffer clicks = new StringBuffer();
        Track track = MidiSystem.getSequence(new ByteArrayInputStream(WordGameCanvas.midiData)).getTracks()[0];
        for (int i = 0; i < track.size(); i++) {
            MidiEvent e = track.get(i);
            // the note at tick 0 (the header's) opens every spin's track
            if (e.getTick() > 0 && e.getMessage() instanceof ShortMessage
                    && ((ShortMessage) e.getMessage()).getCommand() == ShortMessage.NOTE_ON
                    && ((ShortMessage) e.getMessage()).getData2() > 0) {
                clicks.append(e.getTick()).append(' ');
            }
        }
        c.keyPressed(-7);
        c.step(50);
        c.keyReleased(-7);
        MidletHarness.frames(c, 5);
        assertEquals(5, WheelGame.currentLevel);
        assertStopped(9);
        assertTrue(sound().stopPending);
        c.keyPressed(-7);
        c.step(50);
        c.keyReleased(-7);
        // the menu closes first; its frames do not turn the wheel
        while (WheelGame.running) c.step(50);
        assertStarted(9);
        // The wheel as it turns, a 50 ms tick a frame: a click (ms = MIDI ticks) each 5 degrees counted from its
        // place in its 15-degree wedge, but no sooner than the longest gap so far (100 ms at first).
        StringBuffer expected = new StringBuffer();
        int degrees = WordGameCanvas.wheelAngle % 15, gap = 0, minGap = 100;
        for (int ms = 50; WordGameCanvas.spinSpeed > 0; ms += 50) {
            int angle = WordGameCanvas.wheelAngle;
            c.step(50);
            gap += 50;
            if ((degrees += (WordGameCanvas.wheelAngle - angle + 360) % 360) >= 5 && gap >= minGap) {
                minGap = gap;
                expected.append(ms).append(' ');
                degrees %= 5;
                gap = 0;
            }
        }
        assertTrue(expected.length() > 0);
        assertEquals(expected.toString(), clicks.toString());
    }
}
