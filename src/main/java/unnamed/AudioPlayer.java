/*
 * Keeps one shared audio player that plays a resource from /audio/, using MIDI for names
 * containing ".mid" and WAV otherwise. play stores the name and loop count, then builds, realizes,
 * prefetches and starts a Player. release stops and closes the player and clears the stored name.
 * setVolume adjusts the live VolumeControl; when volume rises from 0 with no player, it replays
 * the stored name, because play at volume 0 records the name without creating a player. A volume
 * of 0 releases everything.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;

public final class AudioPlayer {
    private static AudioPlayer instance;
    private Player player;
    private VolumeControl volumeControl;
    /**
     * Set by play even when no player is built, and cleared by release; play returns early when
     * asked for this same name.
     */
    public String fileName;
    /**
     * Blocks a second play call while a player is still being built.
     */
    private boolean loading;

    private int volume = 100;
    private int loopCount;

    private AudioPlayer() {
    }

    public static AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public final void setVolume(int volume) {
        if (volume != 0) {
            int wasOff = (this.volume == 0) ? 1 : 0;
            this.volume = volume;
            if (volumeControl != null) {
                volumeControl.setLevel(this.volume);
            } else if (wasOff != 0 && fileName != null) {
                // clear the stored name so play() does not treat it as already playing
                String name = fileName;
                fileName = null;
                play(name, loopCount);
            }
        } else {
            release();
            this.volume = 0;
        }
    }

    public final void play(String name, int loops) {
        if (loading || (fileName != null && fileName.equals(name))) {
            return;
        }
        loading = true;
        release();
        fileName = name;
        loopCount = loops;

        // At volume 0 the name and loop count are kept but no player is made. For example,
        // setVolume(0) then play("0.mid", -1) leaves fileName as "0.mid" for setVolume(33) to
        // replay.
        if (volume > 0) {
            try {
                InputStream in = MIDletBridge.getResourceAsStream(getClass(), "/audio/" + name);
                if (name.indexOf(".mid") >= 0) {
                    player = Manager.createPlayer(in, "audio/midi");
                } else {
                    player = Manager.createPlayer(in, "audio/x-wav");
                }
                if (player.getState() == Player.UNREALIZED) {
                    player.realize();
                }
                if (player.getState() == Player.REALIZED) {
                    player.prefetch();
                }
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
                volumeControl.setLevel(volume);
                player.setLoopCount(loops);
                player.start();
            } catch (Exception e) {
                // Any failure drops the player and the stored name, so a later play of the same
                // name tries again.
                release();
            }
        }
        loading = false;
    }

    public final void release() {
        fileName = null;
        volumeControl = null;
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            if (player.getState() == Player.PREFETCHED) {
                player.deallocate();
            }
            player.close();
        } catch (Exception e) {
            // ignore
        }
        player = null;
        System.gc();
    }

    public final void pause() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public final void resume() {
        if (player != null) {
            try {
                player.start();
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
