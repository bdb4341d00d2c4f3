/*
 * Plays one sound through an MMAPI Player built from in-memory bytes, or from a resource when no
 * bytes are given, with the MIME type picked from MIME_TYPES by soundType. play builds and
 * prefetches the player through realize, then starts it, retrying after a full stop when starting
 * fails. stop closes the player and clears the reference, so the next play builds a new one.
 * Volume and loop count live in fields and are pushed to the player when it is built; setVolume
 * also applies at once to a live player.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * SoundPlayer — Updatable sound controller using MMAPI Player.
 *
 * setVolume(vol) changes playback volume in real-time.
 */
public final class SoundPlayer extends Updatable implements PlayerListener {

    /**
     * Indexed by soundType and prefixed with "audio/", so type 0 gives "audio/midi"; a type
     * outside 0 to 8 fails inside realize's try block.
     */
    private static final String[] MIME_TYPES = {
            "midi", "x-wav", "mpeg", "basic",
            "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"
    };

    private int    soundType;
    private byte[] soundData;
    private String resourcePath;
    private int    volume;
    private int    loopCount;
    private Player player;

    public SoundPlayer(int soundType, byte[] data) {
        this.soundType = soundType;
        this.soundData = data;
        Updatable.register(this);
    }

    /**
     * Takes effect only when realize next builds a player.
     */
    public final void setLoopCount(int arg) {
        loopCount = arg;
    }

    public final void setVolume(int arg) {
        volume = arg;
        if (player != null) {
            applyVolume();
        }
    }

    /**
     * Makes up to three attempts: each failed start closes the player, waits 2000 ms and rebuilds
     * it; returns quietly when realize cannot build a player.
     */
    public final void play() {
        int retries = 0;
        boolean failed;
        do {
            realize();
            if (player == null) return;
            failed = false;
            try {
                player.start();
            } catch (Exception e) {
                failed = true;
            }
            if (failed) {
                retries++;
                stop();
                Platform.sleep(2000);
            }
        } while (failed && retries < 3);
        if (failed) return;
    }

    private void realize() {
        // An existing player is only prefetched again and given the current volume; if that
        // throws, the reference is dropped so the next call builds a new player.
        if (player != null) {
            try {
                player.prefetch();
                applyVolume();
            } catch (Exception e) {
                player = null;
                new StringBuffer().append("[SOUND] prefetch").append(e.toString()).toString();
            }
            return;
        }

        InputStream is;
        if (soundData != null) {
            is = new ByteArrayInputStream(soundData, 0, soundData.length);
        } else {
            is = getClass().getResourceAsStream(resourcePath);
        }
        try {
            // The player is realized and prefetched before loop count and volume are set; any
            // failure closes a partly built player, and the finally block closes the input stream
            // in every case.
            String mimeType = new StringBuffer().append("audio/")
                    .append(MIME_TYPES[soundType]).toString();
            player = Manager.createPlayer(is, mimeType);
            new StringBuffer().append("Sound realize: type=")
                    .append(mimeType).toString();
            player.realize();
            player.prefetch();
            player.setLoopCount(loopCount);
            applyVolume();
        } catch (Exception e) {
            new StringBuffer().append("Sound: realize failed ")
                    .append(e.toString()).toString();
            if (player != null) {
                try { player.close(); } catch (Exception ex) {}
                player = null;
            }
        } finally {
            try { is.close(); } catch (Exception ex) {}
        }
    }

    public final void stop() {
        if (player == null) return;
        // Each teardown step has its own try, so a failure in stop or deallocate still lets the
        // later steps run.
        try {
            player.stop();
        } catch (Exception e) {
            new StringBuffer().append("[SOUND] stop failed")
                    .append(e.toString()).toString();
        }
        try {
            player.deallocate();
        } catch (Exception e) {
            new StringBuffer().append("[SOUND] deallocate failed")
                    .append(e.toString()).toString();
        }
        try {
            player.close();
        } catch (Exception e) {
            new StringBuffer().append("[SOUND] close failed ")
                    .append(e.toString()).toString();
        }
        player = null;
    }

    private void applyVolume() {
        // Does nothing when the player offers no VolumeControl; MMAPI levels run from 0 to 100.
        VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
        if (vc != null) {
            new StringBuffer().append("[SOUND] apply volume=")
                    .append(volume).toString();
            vc.setLevel(volume);
        }
    }

    /**
     * Builds a string from the event and changes no state.
     */
    public final void playerUpdate(Player p, String event, Object data) {
        new StringBuffer().append("[SOUND] playerUpdate: event=")
                .append(event).toString();
    }
}
