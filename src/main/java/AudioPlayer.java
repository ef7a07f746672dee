import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class AudioPlayer implements Runnable, PlayerListener {

    public boolean stopPending;
    public int lastStartedIndex = -1;
    private GameScreen game;
    public int playingIndex;
    private Player currentPlayer;
    private volatile boolean shutdown;
    private Player[] players;
    private int[] loopCounts;
    private int[] priorities;
    private int pendingIndex;
    private int playerCount;

    public final synchronized void shutdown() {
        if (!shutdown) {
            shutdown = true;
            releasePlayer(-1);
        }
    }

    public final boolean isSoundEnabled() {
        game.syncSettings(false);
        return !shutdown && game.soundEnabled;
    }

    public final void setEnabled(boolean enabled) {
        if (isSoundEnabled() != enabled) {
            stopPlayback();
            game.soundEnabled = enabled;
            game.syncSettings(true);
        }
    }

    private static String mimeTypeFor(byte type) {
        if (type == 1) return "audio/x-wav";
        if (type == 3) return "audio/amr";
        if (type == 9) return "audio/imelody";
        return "audio/midi";
    }

    /**
     * Starts the queued slot, if any; a failed prefetch or start leaves nothing marked as playing.
     */
    public synchronized final void run() {
        if (isSoundEnabled()) {
            int index = pendingIndex;
            if (index >= 0) {
                if (playingIndex >= 0) {
                    stopPlayback();
                }
                // Cleared before starting so the same request is not replayed on the next run.
                pendingIndex = -1;
                Player player = players[index];
                try {
                    player.prefetch();
                } catch (Throwable e) {
                    return;
                }
                try {
                    player.setMediaTime(0L);
                } catch (Throwable e2) {}
                try {
                    player.setLoopCount(loopCounts[index]);
                } catch (Throwable e2) {}
                try {
                    player.start();
                    lastStartedIndex = index;
                } catch (Throwable e) {
                    return;
                }
                playingIndex = index;
                currentPlayer = player;
            }
        }
    }

    public synchronized final void load(int index, int resourceId, int loopCount, int priority) {
        if (!shutdown) {
            if (players[index] != null) {
                releasePlayer(index);
            }
            loopCounts[index] = loopCount;
            priorities[index] = priority;
            try {
                byte[] soundData = game.loadBytes(resourceId);
                players[index] = Manager.createPlayer(
                        new ByteArrayInputStream(soundData),
                        mimeTypeFor(game.resourceTypes[resourceId & 1023]));
                // Loading errors are swallowed and the slot stays null, which queuePlayer treats
                // as nothing to play.
                players[index].addPlayerListener(this);
                players[index].realize();
                players[index].prefetch();
            } catch (Throwable ex) {
            }
        }
    }

    public synchronized final void loadPlayerFromBytes(int slot, byte[] data, byte type, int loopCount, int priority) {
        if (!shutdown) {
            if (players[slot] != null) {
                releasePlayer(slot);
            }
            loopCounts[slot] = loopCount;
            this.priorities[slot] = priority;
            try {
                players[slot] = Manager.createPlayer(
                        new ByteArrayInputStream(data), mimeTypeFor(type));
                players[slot].addPlayerListener(this);
                players[slot].realize();
                players[slot].prefetch();
            } catch (Throwable ex) {
            }
        }
    }

    public synchronized final void releasePlayer(int slot) {
        // Slot -1 releases every slot; shutdown relies on this.
        if (slot == -1) {
            for (int i = 0; i < playerCount; i++) {
                releasePlayer(i);
            }
            return;
        }
        // Stopping first keeps playingIndex and pendingIndex from pointing at a closed player.
        if (playingIndex == slot || pendingIndex == slot) {
            stopPlayback();
        }
        if (players[slot] != null) {
            players[slot].close();
            players[slot] = null;
        }
    }

    /**
     * Only records pendingIndex, and run later does the actual start; synchronized, as stopPlayback may reset the
     * indices on another thread.
     */
    public synchronized final void queuePlayer(int index) {
        if (isSoundEnabled() && players[index] != null) {
            // A request replaces the pending one only at equal or higher priority, and interrupts
            // a started player only under the same rule.
            if (pendingIndex < 0 || priorities[pendingIndex] <= priorities[index]) {
                int playing = playingIndex;
                if (currentPlayer == null || currentPlayer.getState() != Player.STARTED || priorities[playing] <= priorities[index]) {
                    pendingIndex = index;
                }
            }
        }
    }

    public synchronized final void stopPlayback() {
        if (currentPlayer != null) {
            try {
                if (currentPlayer.getState() == Player.STARTED) {
                    currentPlayer.stop();
                    // stopPending stays true until an end-of-media event clears it in
                    // playerUpdate.
                    stopPending = true;
                }
            } catch (Throwable ex) {
            }
            currentPlayer = null;
        }
        pendingIndex = -1;
        playingIndex = -1;
    }

    public AudioPlayer(GameScreen game, int maxSlots) {
        this.game = game;
        pendingIndex = -1;
        playingIndex = -1;
        playerCount = maxSlots;
        loopCounts = new int[maxSlots];
        priorities = new int[maxSlots];
        players = new Player[maxSlots];
        game.soundPlayer = this;
    }

    public final void playerUpdate(Player player, String event, Object source) {
        // Compared by reference against the PlayerListener constant that the player passes in.
        if (event == PlayerListener.END_OF_MEDIA) {
            stopPending = false;
        }
    }
}
