import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;

/** The main menu, the pause menu, messages from "tlk" and the level-end screens. */
public class MenuTest {

    @Test
    public void mainMenuUpAndDownMoveTheSelectionAndFiveChooses() {
        final GameCanvas c = inMainMenu();
        boolean sound = Settings.soundOn;
        Harness.press(-2); // past the hidden "Continue" to "Sound"
        Harness.press('5');
        assertEquals(!sound, Settings.soundOn);
        Harness.press(-2); // "Exit"
        Harness.press(-2); // wraps to "New game"
        Harness.press(-1); // wraps to "Exit"
        Harness.press(-1); // "Sound" again
        Harness.press('5');
        assertEquals(sound, Settings.soundOn);
        Harness.press(-1); // past the hidden "Continue" to "New game"
        Harness.press('5');
        assertTrue(Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return !GameCanvas.inSubMenu && c.levelReady && c.loadedLevel == 1;
            }
        }, 10000));
    }

    @Test
    public void pauseMenuItemsDoWhatTheySay() {
        final GameCanvas c = playing();
        Harness.press('#');
        assertTrue(c.menuOpen);
        Harness.sleep(200);
        // The short sleep gives the game thread time to see the open menu before gameRunning is
        // checked.
        assertFalse(c.gameRunning);
        boolean music = Settings.musicEnabled, vibration = Settings.vibrationEnabled;
        int detail = GameCanvas.detailLevel, quality = GameCanvas.quality;
        choose(c, 1);
        assertEquals(!music, Settings.musicEnabled);
        choose(c, 2);
        assertEquals(!vibration, Settings.vibrationEnabled);
        choose(c, 3);
        int chosenDetail = GameCanvas.detailLevel;
        assertNotEquals(detail, chosenDetail);
        choose(c, 4);
        assertNotEquals(quality, GameCanvas.quality);
        assertEquals(GameCanvas.quality, GameCanvas.lastQuality);
        Settings.musicEnabled = music; // the next start reads the record
        Settings.vibrationEnabled = vibration;
        Settings.load();
        assertEquals(!music, Settings.musicEnabled);
        assertEquals(!vibration, Settings.vibrationEnabled);
        int storedDetail = GameCanvas.detailLevel;
        for (int i = 0; i < 3 && GameCanvas.detailLevel != detail; i++) Harness.press('5'); // detail back, it wraps
        // restart: the level reloads, the player is back at the start with full health
        GameCanvas.unitData[1][0] = 5 * 64 + 32;
        GameCanvas.unitData[12][0] = 40;
        choose(c, 5);
        Harness.waitLevel(c);
        assertFalse(c.menuOpen);
        assertEquals(1, GameCanvas.unitData[1][0] >> 6);
        assertEquals(8, GameCanvas.unitData[2][0] >> 6);
        assertEquals(100, GameCanvas.unitData[12][0]);
        Harness.press('#');
        choose(c, 0);
        assertFalse(c.menuOpen);
        Harness.press('#');
        choose(c, 6);
        assertTrue(Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameCanvas.inSubMenu;
            }
        }, 5000));
        // Checked last, after the main menu is reached, so a failure here does not stop the steps
        // above.
        assertEquals("detail chosen in the pause menu is stored", chosenDetail, storedDetail);
    }

    @Test
    public void aMessageFromTlkShowsInItsBoxAndFivePagesIt() throws Exception {
        final GameCanvas c = playing();
        // The second line of the tlk resource is the level-1 start message, and its words joined
        // by spaces must equal messageLines.
        String start = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/tlk"), "UTF-8")).lines().skip(1).findFirst().get();
        restartWithStartMessage(c);
        assertEquals(start, String.join(" ", c.messageLines));
        Harness.sleep(200);
        assertFalse(c.gameRunning);
        Harness.press('5');
        assertTrue(waitNoMessage(c));
        // a message longer than the box: 5 shows the next page, then closes it
        String text = c.labels[1];
        try {
            // Puts "word" between the words and repeats the text six times, so the message needs
            // more lines than one box shows.
            c.labels[1] = (start + " ").replace(" ", " word ") + start + " " + start + " " + start + " " + start + " " + start;
            restartWithStartMessage(c);
            // Lines per page: the box height divided by the font's line height.
            int page = c.pageHeight / c.font2.getHeight();
            assertTrue(c.messageLines.length > page);
            assertEquals(0, c.firstItem);
            Harness.press('5');
            // The first 5 only scrolls by one page, and the message stays open.
            assertEquals(page, c.firstItem);
            assertNotNull(c.messageLines);
            Harness.press('5');
            assertTrue(waitNoMessage(c));
        } finally {
            c.labels[1] = text;
        }
    }

    @Test
    public void aLostLevelShowsItsScreenAndFiveStartsItAgain() {
        final GameCanvas c = playing();
        // Health 0 loses the level.
        GameCanvas.unitData[12][0] = 0;
        assertTrue(Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return c.endRequested && c.barDrawn && c.isPaused; // caption, then the prompt
            }
        }, 5000));
        assertFalse(c.victory);
        assertFalse(c.gameRunning);
        Harness.press('5');
        Harness.waitLevel(c);
        assertEquals(1, c.loadedLevel);
        assertEquals(100, GameCanvas.unitData[12][0]);
        assertFalse(c.endRequested);
    }

    /** Moves the pause menu's selection with the arrows and chooses the item with 5. */
    private static void choose(GameCanvas c, int item) {
        // At most 10 presses down, so a missing item fails the assert instead of looping.
        for (int i = 0; i < 10 && c.menuSelection != item; i++) Harness.press(-2);
        assertEquals(item, c.menuSelection);
        Harness.press('5');
    }

    /** "Restart level" from the pause menu, with the level-start hint counter set back so it shows. */
    private static void restartWithStartMessage(final GameCanvas c) {
        // Index 16 + 1 is the level-1 start hint, and at 0 it is shown again.
        Settings.hintCounts[16 + 1] = 0;
        Harness.press('#');
        choose(c, 5);
        assertTrue(Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return c.levelReady && c.messageLines != null;
            }
        }, 10000));
    }

    private static boolean waitNoMessage(final GameCanvas c) {
        return Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return c.messageLines == null;
            }
        }, 3000);
    }

    /** The game in level play: a new game from the main menu, or the level started again after its end. */
    private static GameCanvas playing() {
        final GameCanvas c = Harness.canvas();
        if (GameCanvas.inSubMenu) {
            Settings.hintCounts[16 + 1] = 0; // the start message shows at most 3 times; Harness.newGame waits for it
            return Harness.newGame();
        }
        Harness.closeMessage();
        // On a level-end screen, wait for its bar, then 5 starts the level again.
        if (c.endRequested) {
            Harness.waitFor(new Harness.Condition() {
                public boolean holds() {
                    return c.barDrawn;
                }
            }, 3000);
            Harness.press('5');
            Harness.waitLevel(c);
        }
        // Leaves the game unpaused.
        if (c.menuOpen) Harness.press('#');
        return c;
    }

    /** The main menu with "New game" highlighted: at the start, or through the pause menu's "Main menu". */
    private static GameCanvas inMainMenu() {
        final GameCanvas c = Harness.canvas();
        if (!GameCanvas.inSubMenu) {
            playing();
            if (!c.menuOpen) Harness.press('#');
            choose(c, 6);
            assertTrue(Harness.waitFor(new Harness.Condition() {
                public boolean holds() {
                    return GameCanvas.inSubMenu;
                }
            }, 5000));
        }
        return c;
    }
}
