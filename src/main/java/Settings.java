/*
 * Loads MMAPI players into a table in call order and plays them by index. setSoundCount comes
 * first: it sizes the table and restarts the fill, so a sound's index is the order of its
 * loadSound call. playSound does nothing while sound is disabled, and stops and rewinds the
 * current sound before starting another.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The game's sounds, played through MMAPI while sound is on.
public final class Settings {
    /**
     * The type passed to loadSound indexes both arrays; type 0 reads name.mid as MIDI.
     */
    private static final String[] TYPES = new String[]{"audio/midi"};
    private static final String[] EXTENSIONS = new String[]{".mid"};
    private static Player[] players = new Player[0];
    private static int loaded;
    private static boolean enabled;
    // the sound that is playing, or -1
    static int current = -1;

    public static void setSoundCount(int count) {
        players = new Player[count];
        loaded = 0;
    }

    // Loads the next sound from name plus the type's file ending; loopCount -1 repeats it until stopped.
    public static void loadSound(String name, int type, int loopCount) {
        try {
            InputStream input = Settings.class.getResourceAsStream(name + EXTENSIONS[type]);
            Player player = Manager.createPlayer(input, TYPES[type]);
            player.setLoopCount(loopCount);
            players[loaded] = player;
        } catch (Exception e) {
            (new StringBuffer("Unable to load sound ")).append(name).append(": ").append(e.toString()).toString();
        }

        // Counted even when loading fails, so later sounds keep their indices; the failed slot
        // stays null and playSound skips it.
        ++loaded;
    }

    public static void playSound(byte index) {
        if (!enabled) {
            return;
        }

        stopSound();
        current = index;
        try {
            if (players[index] != null) {
                players[index].start();
            }
        } catch (Exception e) {
            (new StringBuffer("Unable to play sound: ")).append(e.toString()).toString();
        }
    }

    public static void stopSound() {
        try {
            if (current != -1 && players[current] != null) {
                players[current].stop();
                // Rewinding makes this sound's next start begin from its start.
                players[current].setMediaTime(0);
            }
        } catch (Exception e) {
            (new StringBuffer("Unable to stop sound: ")).append(e.toString()).toString();
        }

        current = -1;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
