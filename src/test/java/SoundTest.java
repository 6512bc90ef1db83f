import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;
import javax.microedition.media.Player;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sound effects and music when sound is on, none when off. The headless host has no audio
 * line, so MicroEmulator's Manager.createPlayer would throw; the class gives the JVM a silent Java
 * Sound device (Device) whose clips log the calls they get into clipCalls, and are in playing from
 * their start or loop to their stop (MicroEmulator's players report no state of their own).
 */
public class SoundTest {
    static final Vector clipCalls = new Vector();
    static final Vector playing = new Vector();

    @BeforeClass
    public static void silentAudioDevice() throws Exception {
        // createTempFile reserves a unique name; deleting the file frees that path so mkdirs below
        // can make it a directory.
        File dir = File.createTempFile("sound", "");
        dir.delete();
        File services = new File(dir, "META-INF/services");
        services.mkdirs();
        // The service file is named after MixerProvider and lists Device, so Java Sound's provider
        // lookup finds the silent mixer.
        FileWriter w = new FileWriter(new File(services, MixerProvider.class.getName()));
        w.write(Device.class.getName() + "\n");
        w.close();
        // the host and game threads started by Harness inherit this loader, and Java Sound looks up its providers there
        Thread t = Thread.currentThread();
        t.setContextClassLoader(new URLClassLoader(new URL[] {dir.toURI().toURL()}, t.getContextClassLoader()));
    }

    public static class Device extends MixerProvider {
        /**
         * Mixer.Info's constructor is protected, hence the empty anonymous subclass.
         */
        static final Mixer.Info INFO = new Mixer.Info("silent", "test", "", "1") {};

        public Mixer.Info[] getMixerInfo() {
            return new Mixer.Info[] {INFO};
        }

        public Mixer getMixer(Mixer.Info info) {
            // Every call gives a new proxy mixer, whatever info is asked for.
            return (Mixer) line(Mixer.class);
        }

        /**
         * A proxy of the given line type: unknown calls return a default of their return type, and
         * only Clip proxies record calls.
         */
        private static Object line(final Class type) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
                public Object invoke(Object self, Method m, Object[] args) {
                    String n = m.getName();
                    if (type == Clip.class) clipCalls.addElement(n);
                    boolean starts = n.equals("start") || n.equals("loop"); // Java Sound's loop() starts the clip too
                    // The contains check keeps one entry per clip even when both start and loop
                    // are called.
                    if (type == Clip.class && starts && !playing.contains(self)) playing.addElement(self);
                    if (type == Clip.class && (n.equals("stop") || n.equals("close"))) playing.removeElement(self);
                    // Each getLine gives a new Clip, so every sound gets its own entry in playing.
                    if (n.equals("getLine")) return line(Clip.class);
                    if (n.equals("getMixerInfo")) return INFO;
                    // Identity equality lets Vector.contains and removeElement find a clip;
                    // without it equals would return false below and stopped clips would stay in
                    // playing.
                    if (n.equals("equals")) return self == args[0];
                    // Kept consistent with the identity equals above.
                    if (n.equals("hashCode")) return System.identityHashCode(self);
                    if (n.equals("toString")) return "silent " + type.getName();
                    Class r = m.getReturnType();
                    // Only isLineSupported is true; isOpen, isRunning and the other booleans read
                    // false.
                    if (r == boolean.class) return n.equals("isLineSupported");
                    // -1 is AudioSystem.NOT_SPECIFIED, so no line limit is reported.
                    if (r == int.class) return n.equals("getMaxLines") ? -1 : 0;
                    if (r == long.class) return 0L;
                    if (r == float.class) return 0f;
                    // Array results are empty rather than null.
                    if (r.isArray()) return java.lang.reflect.Array.newInstance(r.getComponentType(), 0);
                    return null;
                }
            });
        }
    }

    @Test
    public void pickupExplosionAndLevelEndPlayTheirSoundsWhenSoundIsOn() {
        final GameCanvas c = playing();
        assertTrue(Settings.soundOn);
        // pickup: walk north from the start (1,8) onto weapon 1 at (1,7)
        SoundPlayer.current = -1;
        // Stops once weapon 1 is held; 12 presses bound the walk.
        for (int i = 0; i < 12 && GameCanvas.weapons[1][0] == 0; i++) {
            Harness.press('2');
        }
        assertTrue(waitForSound(2));
        Harness.closeMessage();
        // explosion: stand at (4,8) facing east and shoot the barrel at (6,8)
        SoundPlayer.current = -1;
        // Cells are 64 wide and units stand at a cell's centre: 4*64+32 = 288.
        GameCanvas.unitData[1][0] = 4 * 64 + 32;
        GameCanvas.unitData[2][0] = 8 * 64 + 32;
        GameCanvas.unitData[9][0] = 0;
        // Up to three shots, each waited on for 1.5 s.
        for (int i = 0; i < 3 && SoundPlayer.current != 5; i++) {
            Harness.press('5');
            Harness.waitFor(new Harness.Condition() {
                public boolean holds() {
                    return SoundPlayer.current == 5;
                }
            }, 1500);
        }
        assertTrue(waitForSound(5));
        // level end: the player one cell from the exit (8,1) wins, and the jingle plays on the won screen
        SoundPlayer.current = -1;
        playing.removeAllElements(); // the clips started above: the tests' resets of current keep them from being stopped
        // Cell (7,2) gives 7*64+32 = 480 and 2*64+32 = 160.
        GameCanvas.unitData[1][0] = 7 * 64 + 32;
        GameCanvas.unitData[2][0] = 2 * 64 + 32;
        assertTrue(Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return c.endRequested && c.barDrawn;
            }
        }, 5000));
        assertTrue(c.victory);
        assertEquals(3, SoundPlayer.current);
        // Exactly one clip, the jingle, since playing was emptied above.
        assertEquals(1, playing.size());
    }

    @Test
    public void soundOffInTheMainMenuStopsTheMusicAndShowingTheGameAgainStartsNothing() {
        final GameCanvas c = Harness.canvas();
        // Returns to the main menu only when a level is being played.
        if (!GameCanvas.inSubMenu) {
            playing();
            Harness.press('#');
            choose(c, 6); // "Main menu"
            assertTrue(Harness.waitFor(new Harness.Condition() {
                public boolean holds() {
                    return GameCanvas.inSubMenu;
                }
            }, 5000));
        }
        // Emptied so the count below holds only the music.
        playing.removeAllElements();
        GameCanvas.playSound(0, true); // set-up: the music, as the menu's level plays it at the start
        assertEquals(1, playing.size());
        Harness.press(-1); // up from "New game" wraps to "Exit"
        Harness.press(-1); // "Sound"
        Harness.press('5');
        try {
            assertFalse(Settings.soundOn);
            assertTrue(playing.isEmpty());
            clipCalls.removeAllElements();
            // Showing the canvas again must not restart the music while sound is off.
            c.showNotify();
            // Gives the game threads time to start a sound, if one were started.
            Harness.sleep(200);
            assertTrue(playing.isEmpty());
            assertFalse(clipCalls.contains("start"));
        } finally {
            // Restores sound and the menu cursor even when an assertion fails, as the other tests
            // expect both.
            Harness.press('5'); // Sound: on
            Harness.press(-2);
            Harness.press(-2); // wraps to "New game" for the other tests
        }
    }

    @Test
    public void nothingPlaysWhenSoundIsOff() {
        final GameCanvas c = playing();
        Settings.soundOn = false;
        try {
            // Kept to prove that no new players are made while sound is off.
            Player[] before = SoundPlayer.player;
            SoundPlayer.current = -1;
            clipCalls.removeAllElements();
            GameCanvas.unitData[12][0] = 0;
            assertTrue(Harness.waitFor(new Harness.Condition() {
                public boolean holds() {
                    return c.endRequested;
                }
            }, 3000));
            Harness.sleep(200);
            assertEquals(-1, SoundPlayer.current);
            // The same array: sound off does not rebuild the players.
            assertSame(before, SoundPlayer.player);
            assertFalse(clipCalls.contains("start"));
        } finally {
            Settings.soundOn = true;
        }
    }

    @Test
    public void musicPlaysAtTheLevelStartAndStopsWhenSwitchedOffInThePauseMenu() {
        final GameCanvas c = playing();
        try {
            SoundPlayer.current = -1;
            // Opens the pause menu unless it is already open.
            if (!c.menuOpen) Harness.press('#');
            choose(c, 5); // Restart level: the music starts with the level...
            assertTrue(waitForSound(GameCanvas.musicStart)); // ...and a pickup beside the start may follow it at once
            Harness.waitLevel(c);
            Harness.press('#'); // pausing stops the music...
            GameCanvas.playSound(0, true); // set-up: ...so it plays again while the menu is open
            clipCalls.removeAllElements();
            choose(c, 1); // Music: off
            assertFalse(Settings.musicEnabled);
            assertTrue(clipCalls.contains("stop"));
            SoundPlayer.current = -1;
            restartLevel(c);
            // With music off, restarting the level starts no music.
            assertEquals(-1, SoundPlayer.current);
        } finally {
            // Restored even on failure, as the other tests expect music on.
            Settings.musicEnabled = true;
        }
    }

    @Test
    public void withMusicOffTheFirstEffectMakesThePlayersAndPlaysNoMusic() {
        Harness.canvas();
        Settings.musicEnabled = false;
        try {
            SoundPlayer.player = null; // the players are made afresh at the next sound
            playing.removeAllElements();
            GameCanvas.playEffect(2);
            assertEquals(2, SoundPlayer.current);
            assertEquals(1, playing.size()); // the effect's clip, not the music's
        } finally {
            Settings.musicEnabled = true;
        }
    }

    private static void choose(GameCanvas c, int item) {
        // Presses down at most ten times, then selects whatever item is reached.
        for (int i = 0; i < 10 && c.menuSelection != item; i++) Harness.press(-2);
        Harness.press('5');
    }

    /** "Restart level" in the pause menu. */
    private static void restartLevel(final GameCanvas c) {
        if (!c.menuOpen) Harness.press('#');
        choose(c, 5);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                // Waits up to 10 s for the menu to close and the level to load.
                return !c.menuOpen && c.levelReady;
            }
        }, 10000);
        Harness.sleep(300);
        Harness.closeMessage();
    }

    private static boolean waitForSound(final int id) {
        return Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                // True only when the sound is current and its player exists; false after 3 s.
                return SoundPlayer.current == id && SoundPlayer.player[id] != null;
            }
        }, 3000);
    }

    /** The game in level play: a new game from the main menu, or the level reloaded after its end. */
    private static GameCanvas playing() {
        final GameCanvas c = Harness.canvas();
        // From the main menu a new game starts.
        if (GameCanvas.inSubMenu) {
            return Harness.newGame();
        }
        // At a level end, waits for the end screen's bar, then '5' reloads the level.
        if (c.endRequested) {
            Harness.waitFor(new Harness.Condition() {
                public boolean holds() {
                    return c.barDrawn;
                }
            }, 3000);
            Harness.press('5');
            Harness.waitLevel(c);
        }
        Harness.closeMessage();
        // Closes the pause menu so keys reach the game.
        if (c.menuOpen) Harness.press('#');
        return c;
    }
}
