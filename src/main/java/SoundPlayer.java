/*
 * Plays short MIDI sounds through the MMAPI Manager. A sound is either one of nine bundled
 * resource files chosen by a 1-based index, or a raw MIDI byte array for the wheel sound. All
 * playback goes through one static Player shared by every instance, and each new sound first
 * stops, deallocates and closes the previous one through releasePlayer. The muted flag stops new
 * sounds from starting, and the GameCanvas given to the constructor is refreshed when sound is
 * switched. The PlayerListener callback clears the pending and finished flags when a sound reaches
 * its end.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements Runnable, PlayerListener {

    // --- Static fields ---
    public static String[] trackPaths = new String[9];
    /**
     * playTrack sets this even when muted, so it records the last track requested rather than the
     * last one heard.
     */
    public static int lastTrack;
    /**
     * Static, so every instance starts, queries and releases this same player.
     */
    public static Player player = null;

    // --- Instance fields ---
    private GameCanvas screen;
    public int track = -1;
    public boolean wheelSoundPending = false;
    /**
     * When true, playTrack and playWheelSound still release the current player but start nothing
     * new.
     */
    public boolean muted = false;
    public boolean finished = false;

    // =========================================================================
    // Constructor
    // =========================================================================
    public SoundPlayer(GameCanvas screen, int arg) {
        trackPaths[0] = "/snd_bankrupt.mid";
        trackPaths[1] = "/snd_correct.mid";
        trackPaths[2] = "/snd_puzzle.mid";
        trackPaths[3] = "/snd_spin.mid";
        trackPaths[4] = "/snd_timeout.mid";
        trackPaths[5] = "/snd_vowels.mid";
        trackPaths[6] = "/snd_wrong.mid";
        trackPaths[7] = "/win_music.mid";
        trackPaths[8] = "/snd_opening.mid";

        this.screen = screen;
        // Links the canvas back to this object, so each canvas ends up holding the last
        // SoundPlayer built for it.
        screen.soundPlayer = this;
    }

    // =========================================================================
    // Sound state query
    // =========================================================================
    public final boolean isSoundOn() {
        // The canvas refresh runs on every query, including the one made inside setSoundEnabled.
        screen.refreshSound(false);
        if (!muted) {
            return true;
        }
        return false;
    }

    // =========================================================================
    // Set sound on/off
    // =========================================================================
    public final void setSoundEnabled(boolean enabled) {
        // muted is flipped before the comparison, so the release and canvas update run only when
        // the flipped state disagrees with enabled. For example, muted false and enabled false
        // flips muted to true, isSoundOn returns false, and nothing more happens.
        muted = !muted;
        if (isSoundOn() != enabled) {
            onSignal(-1);
            screen.soundOn = enabled;
            screen.refreshSound(true);
        }
    }

    // =========================================================================
    // Runnable.run
    // =========================================================================
    public final synchronized void run() {
    }

    // =========================================================================
    // Plays the given track; the first argument is unused
    // =========================================================================
    public final void playAt(int i, int track) {
        playTrack(track);
    }

    // =========================================================================
    // Stops and releases the current player; the argument is unused
    // =========================================================================
    public final synchronized void onSignal(int arg) {
        releasePlayer();
    }

    // =========================================================================
    // PlayerListener callback
    // =========================================================================
    public final void playerUpdate(Player mp, String event, Object eventData) {
        // Other player events are ignored.
        if (event == PlayerListener.END_OF_MEDIA) {
            finished = false;
            wheelSoundPending = false;
        }
    }

    // =========================================================================
    // Plays one of the bundled MIDI tracks (1-based index)
    // =========================================================================
    public final void playTrack(int track) {
        lastTrack = track;
        // The previous sound is always released first, even when muted, so muting plus a play call
        // still silences whatever was playing.
        releasePlayer();
        System.out.println("MAIN SOUND");
        if (!muted) {
            System.out.println(new StringBuffer().append("PlaySound:").append(track).toString());
            // Each loop below blocks the calling thread until the player reaches the next state; a
            // failed realize or prefetch ends the call.
            try {
                // The index is 1-based. A value outside 1 to 9 throws on the array access, which
                // the outer catch swallows, leaving player null.
                player = Manager.createPlayer(
                    getClass().getResourceAsStream(trackPaths[track - 1]),
                    "audio/midi"
                );
                player.addPlayerListener(this);
                // Realizing begins only after the new player reports UNREALIZED.
                while (player.getState() != Player.UNREALIZED) {
                }
                try {
                    player.realize();
                } catch (Exception e) {
                    System.out.println(" Error realize in playSound ");
                    return;
                }
                while (player.getState() != Player.REALIZED) {
                }
                try {
                    player.prefetch();
                } catch (Exception e) {
                    System.out.println(" Error prefetch in playSound ");
                    return;
                }
                while (player.getState() != Player.PREFETCHED) {
                }
                // setLoopCount(1) — play exactly once, no looping
                player.setLoopCount(1);
                try {
                    // A failed start leaves the prefetched player assigned, so the next
                    // releasePlayer still closes it.
                    player.start();
                } catch (Exception e) {
                    System.out.println(" Error start in playSound ");
                }
            } catch (Exception ex) {
                // Silent failure
            }
        }
    }

    // =========================================================================
    // Current player state, or 0 when there is no player
    // =========================================================================
    public final int getState() {
        if (player != null) {
            return player.getState();
        }
        // Without a player this returns 0, the same value as Player.CLOSED, so callers can't tell
        // the two cases apart.
        return 0;
    }

    // =========================================================================
    // Stop playback
    // =========================================================================
    public final void stopPlayback() {
        if (player != null) {
            try {
                // The player is stopped but not deallocated or closed, so it stays assigned and
                // getState keeps reporting its state.
                player.stop();
                System.out.println("MPlayer STOP OK");
            } catch (Exception ex) {
                System.out.println("Error stop MPlayer");
            }
        }
    }

    // =========================================================================
    // Plays the wheel spin sound from raw MIDI data
    // =========================================================================
    public final void playWheelSound(byte[] audioData) {
        releasePlayer();
        System.out.println("WHEEL SOUND");
        if (!muted) {
            // Stays true until playerUpdate sees END_OF_MEDIA, or the player fails to start.
            wheelSoundPending = true;
            try {
                player = null;
                player = Manager.createPlayer(
                    new ByteArrayInputStream(audioData),
                    "audio/midi"
                );
                player.addPlayerListener(this);
                // Unlike playTrack, a failed realize or prefetch does not end the call, and
                // nothing waits for a state change; setLoopCount and start are still attempted.
                try {
                    player.realize();
                } catch (Exception e) {
                    System.out.println("Error realize");
                }
                try {
                    player.prefetch();
                } catch (Exception e) {
                    System.out.println("Error prefetch");
                }
                player.setLoopCount(1);
                try {
                    player.start();
                } catch (Exception e) {
                    System.out.println("Error start");
                    // Nothing will play, so no END_OF_MEDIA will arrive to clear the flag.
                    wheelSoundPending = false;
                }
            } catch (Exception ex) {
                // Silent failure
                wheelSoundPending = false;
            }
        }
    }

    // =========================================================================
    // releasePlayer — stop + deallocate + close + null
    // =========================================================================
    public final void releasePlayer() {
        System.out.println("Stop MPlayer");
        if (player != null) {
            // Each step has its own try, so a failure in stop or deallocate still lets close and
            // the null assignment run.
            try {
                player.stop();
            } catch (Exception e) {
                System.out.println("Error stop MPlayer");
            }
            try {
                player.deallocate();
            } catch (Exception e) {
                System.out.println("Error dealocate MPlayer");
            }
            try {
                player.close();
            } catch (Exception e) {
                System.out.println("Error close MPlayer");
            }
            // Nulling the shared field lets getState report 0 and keeps later releases from
            // touching a closed player.
            player = null;
        }
    }
}
