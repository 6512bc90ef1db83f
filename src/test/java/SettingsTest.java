import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Settings and progress kept in the record store across starts, and the level data. With
 * "--rms memory" the store lives in this JVM, so Settings.load() stands for the next start.
 */
public class SettingsTest {

    @Test
    public void soundChosenInTheMainMenuIsThereAfterARestart() {
        inMainMenu();
        boolean sound = Settings.soundOn;
        int toSound = Settings.maxReachedLevel > 1 ? 2 : 1; // "Continue" is hidden until level 2 is reached
        for (int i = 0; i < toSound; i++) Harness.press(-2);
        Harness.press(-5);
        Settings.soundOn = sound; // the next start: the field holds the old value until the record is read
        Settings.load();
        assertEquals(!sound, Settings.soundOn);
        Harness.press(-5); // back as it was, and to "New game" for the other test
        for (int i = 0; i < toSound; i++) Harness.press(-1);
    }

    @Test
    public void aFinishedLevelIsStoredTheNextLoadsAndContinueStartsThere() {
        final GameCanvas c = inMainMenu();
        Harness.newGame();
        // Level 1 starts at cell (1,8).
        assertLevel(c, 1, 1, 8);
        reachExit(c, 7, 2); // one cell from the exit zone (8,1)
        assertFalse(c.alternate);
        // Caption 1 is the won caption of a level that is not the last.
        assertEquals(GameCanvas.textTable[3][1], caption(c));
        // Resets the fields, so the values asserted next can only come from the record.
        Settings.level = Settings.maxReachedLevel = 1; // the next start
        Settings.load();
        assertEquals(2, Settings.maxReachedLevel);
        assertEquals(2, Settings.level);
        Harness.press('5'); // the won screen goes on to level 2
        Harness.waitLevel(c);
        assertLevel(c, 2, 1, 1);
        // Level 2's first exit zone is cell (8,8), and (7,7) below is one cell from it.
        assertEquals(8, GameCanvas.exitZones[0][0]);
        assertEquals(8, GameCanvas.exitZones[0][1]);
        inMainMenu();
        Harness.press(-2); // "Continue level 2" is shown now
        Harness.press(-5);
        Harness.waitLevel(c);
        assertLevel(c, 2, 1, 1);
        // finishing the last level: game completed, the next game starts at level 1, progress stays
        reachExit(c, 7, 7);
        assertTrue(c.alternate);
        assertEquals(GameCanvas.textTable[3][2], caption(c));
        Settings.load();
        // The last level sends the next game back to level 1, and the highest level reached stays
        // 2.
        assertEquals(1, Settings.level);
        assertEquals(2, Settings.maxReachedLevel);
        Harness.press('5');
        Harness.waitLevel(c);
        assertLevel(c, 1, 1, 8);
    }

    private static String caption(GameCanvas c) {
        // Caption 0 is for a lost level, 1 for a won one, and 2 for a won one with alternate set.
        return GameCanvas.textTable[3][c.victory ? c.alternate ? 2 : 1 : 0];
    }

    /** Set-up: the player stands on cell (x, y); the level check then ends the level as won. */
    private static void reachExit(final GameCanvas c, int x, int y) {
        GameCanvas.unitData[1][0] = x * 64 + 32;
        GameCanvas.unitData[2][0] = y * 64 + 32;
        assertTrue(Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return c.endRequested && c.barDrawn;
            }
        }, 5000));
        assertTrue(c.victory);
    }

    private static void assertLevel(GameCanvas c, int level, int x, int y) {
        // The game thread must still run after the level change.
        assertTrue(c.thread.isAlive());
        assertEquals(level, c.loadedLevel);
        assertEquals(x, GameCanvas.unitData[1][0] >> 6);
        assertEquals(y, GameCanvas.unitData[2][0] >> 6);
    }

    /** The main menu with "New game" highlighted: at the start, or through the pause menu's "Main menu". */
    private static GameCanvas inMainMenu() {
        final GameCanvas c = Harness.canvas();
        if (!GameCanvas.inSubMenu) {
            Harness.closeMessage();
            if (c.endRequested) { // an end screen: 5 goes on first
                Harness.press('5');
                Harness.waitLevel(c);
            }
            if (!c.menuOpen) Harness.press('#');
            // At most 10 presses down to item 6, then 5 chooses it.
            for (int i = 0; i < 10 && c.menuSelection != 6; i++) Harness.press(-2);
            Harness.press('5');
            assertTrue(Harness.waitFor(new Harness.Condition() {
                public boolean holds() {
                    return GameCanvas.inSubMenu;
                }
            }, 5000));
        }
        return c;
    }
}
