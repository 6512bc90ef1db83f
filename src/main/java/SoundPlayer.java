import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Sound effects and music through MMAPI: one player per sound id, music at GameCanvas.musicStart. */
public class SoundPlayer {
    static Player[] player;
    static int current = -1;

    static void init(GameCanvas canvas) {
        // One slot per sound. Slots whose player failed stay null and play silently.
        player = new Player[canvas.sounds.length];
        for (int i = 0; i < player.length; i++) {
            try {
                player[i] = Manager.createPlayer(new ByteArrayInputStream(canvas.sounds[i]), "audio/x-wav");
                player[i].realize();
            } catch (Exception e) {
                player[i] = null;
            }
        }
    }

    static void play(int id) {
        if (player == null || player[id] == null) {
            return;
        }
        // Only one sound plays at a time: the current one is stopped first.
        stop();
        try {
            player[id].setMediaTime(0);
            if (id == GameCanvas.musicStart) {
                // A loop count of -1 repeats until stopped.
                player[id].setLoopCount(-1);
            }
            player[id].start();
            // Set only when start succeeded.
            current = id;
        } catch (Exception e) {
        }
    }

    static void stop() {
        if (player != null && current >= 0 && player[current] != null) {
            try {
                // current is kept after stopping, so resume() can tell the music was last.
                player[current].stop();
            } catch (Exception e) {
            }
        }
    }

    /** Starts the music again after a pause, unless sound or music is off; an effect is not repeated. */
    static void resume() {
        if (current == GameCanvas.musicStart && Settings.soundOn && Settings.musicEnabled) {
            // The music starts over from the beginning, not from where it stopped.
            play(current);
        }
    }
}
