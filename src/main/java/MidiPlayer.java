/*
 * Keeps a table of MIDI players built from one length-prefixed data stream and plays one at a
 * time. loadSounds fills the players array. play stops whatever is running, then starts the
 * requested player at once if it is already in the prefetch queue; otherwise it prefetches the
 * player on a new thread and starts it there. The queue has a single slot, so prefetching a new
 * sound deallocates the previous one, stopping it first if it is the one playing. The caller and
 * that thread share playingIndex, pendingIndex and pendingLoops.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {

    public static Player[] players;
    private static VolumeControl[] volumes;
    /**
     * Set to 1 by loadSounds; before any load it is 0, so clearQueue's loop touches nothing.
     */
    private static int capacity;      // queue capacity
    public static int[] queue;        // prefetch queue
    public static int queueHead;      // queue write position
    public static int playingIndex = -1;  // currently playing audio index
    public static int pendingIndex;   // pending audio index
    public static int pendingLoops;   // pending loop count

    public static void loadSounds(DataInputStream stream) {
        try {
            clearQueue();
            playingIndex = -1;
            // Stream layout: a sound count, then for each sound an int byte length followed by
            // that many bytes of MIDI data.
            int count = stream.readInt();
            queue = new int[capacity = 1];
            // Only the first 999 sounds get players; later entries are still read and closed, so
            // the stream stays aligned, but they are discarded.
            if (count > 999) {
                players = new Player[999];
                volumes = new VolumeControl[999];
            } else {
                players = new Player[count];
                volumes = new VolumeControl[count];
            }
            for (int idx = 0; idx < count; ++idx) {
                byte[] data = new byte[stream.readInt()];
                stream.readFully(data);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                if (idx < 999) {
                    // A failure here is swallowed, so that slot may stay null or unset while
                    // loading carries on with the next sound.
                    try {
                        players[idx] = Manager.createPlayer(byteStream, "audio/midi");
                        players[idx].realize();
                        volumes[idx] = (VolumeControl) ((Controllable) players[idx]).getControl("VolumeControl");
                        volumes[idx].setLevel(100);
                    } catch (Exception ex) {
                    }
                }
                byteStream.close();
            }
        } catch (Exception ex) {
        }
    }

    public static void play(int index, int count) {
        if (playingIndex >= 0) {
            stopCurrent();
        }
        try {
            pendingIndex = index;
            pendingLoops = count;
            boolean found = false;
            int i = capacity;
            for (--i; i >= 0; --i) {
                if (pendingIndex == queue[i]) {
                    found = true;
                    break;
                }
            }
            // State 400 is Player.STARTED, so the loop count is only set on a player that is not
            // running.
            if (found) {
                if (players[pendingIndex].getState() != 400)
                    players[pendingIndex].setLoopCount(pendingLoops);
                players[pendingIndex].start();
                playingIndex = pendingIndex;
            } else {
                // The thread reads pendingIndex and pendingLoops when it runs, not when it is
                // created, so it starts whatever sound the latest play call stored.
                new Thread() {
                    public void run() {
                        try {
                            // queueHead is passed as the slot to evict, which is also the slot
                            // prefetch2 writes the new index into.
                            MidiPlayer.prefetch2(pendingIndex, queueHead);
                            if (MidiPlayer.players[pendingIndex].getState() != 400)
                                MidiPlayer.players[pendingIndex].setLoopCount(pendingLoops);
                            MidiPlayer.players[pendingIndex].start();
                            playingIndex = pendingIndex;
                        } catch (Exception ignored) {
                        }
                    }
                }.start();
            }
        } catch (Exception ignored) {
        }
    }

    public static void prefetch2(int index, int queueSlot) {
        try {
            int oldIdx = queue[queueSlot];
            if (oldIdx >= 0) {
                if (oldIdx == playingIndex)
                    stopCurrent();
                players[oldIdx].deallocate();
            }
            players[index].prefetch();
            // With capacity 1 the head wraps straight back to 0, so the one slot is reused each
            // time.
            queue[queueHead++] = index;
            if (queueHead >= capacity)
                queueHead = 0;
        } catch (Exception ignored) {
        }
    }

    public static void stopCurrent() {
        // Only a player in state STARTED (400) is stopped. Rewinding it to media time 0 makes the
        // next start play from the beginning, and playingIndex is cleared only on this path.
        if (playingIndex >= 0 && playingIndex < players.length &&
                players[playingIndex].getState() == 400)
            try {
                players[playingIndex].stop();
                players[playingIndex].setMediaTime(0L);
                playingIndex = -1;
            } catch (Exception ignored) {
            }
    }

    public static void clearQueue() {
        int i = capacity;
        // Empty slots hold -1, which prefetch2 treats as nothing to deallocate.
        for (--i; i >= 0; --i)
            queue[i] = -1;
        queueHead = 0;
    }
}
