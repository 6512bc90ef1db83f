/*
 * Tests that a level ends as won on level 1, first by walking the player into the exit zone and
 * then, with the exit zones cleared, by emptying the level of units and targets. load keeps one
 * canvas for the class and restarts the chosen level. place pauses the game, moves the player,
 * then resumes. ends polls the canvas's endRequested flag until it is set or the time runs out.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The exit ends the level; updateLevelState's exit zone and all-targets-dead ends. */
public class LevelEndTest {
    static GameCanvas c;
    static int[][] u;

    /** Level n afresh: "restart level" in the pause menu, or 5 on the end-of-level banner. */
    static void load(int n) {
        if (c == null) {
            c = Harness.newGame();
        }
        Settings.level = n;
        Harness.restartLevel(c);
        u = GameCanvas.unitData;
    }

    /**
     * Key 35 (the '#' key) pauses the game, so it cannot move the player mid-edit. Cells coded 1
     * are cleared because unit i marks its cell with i + 1, so 1 is the player's old mark.
     */
    static void place(int cx, int cy, int angle) {
        Harness.press(35);
        for (int x = 0; x <= GameCanvas.maxX; x++) {
            for (int y = 0; y <= GameCanvas.maxY; y++) {
                if (GameCanvas.cellCodeGrid[x][y] == 1) {
                    GameCanvas.cellCodeGrid[x][y] = 0;
                }
            }
        }
        // Centre of cell cx in world units, 64 per cell: cx 4 gives 4 * 64 + 32 = 288, and 288 >>
        // 6 is 4 again.
        u[1][0] = cx * 64 + 32;
        u[2][0] = cy * 64 + 32;
        u[9][0] = angle;
        Harness.press(35);
    }

    static boolean ends(long ms) {
        return Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return c.endRequested;
            }
        }, ms);
    }

    @Test
    public void walkingToTheExitWinsTheLevel() {
        load(1);
        place(4, 2, 0); // east along row 2 towards the exit (8,1)
        int lastCellBeforeTheEnd = 0;
        for (int i = 0; i < 20 && !c.endRequested; i++) {
            lastCellBeforeTheEnd = u[1][0] >> 6;
            Harness.press('2');
            Harness.sleep(350);
        }
        assertTrue(c.endRequested);
        assertTrue(c.victory);
        assertEquals(7, u[1][0] >> 6); // one cell from the exit counts, two do not
        assertTrue(lastCellBeforeTheEnd <= 7);
        assertEquals(2, Settings.level);
    }

    @Test
    public void withoutExitZonesTheLevelIsWonWhenNoEnemyAndNoTargetIsLeft() {
        load(1);
        GameCanvas.exitZones = null;
        assertFalse(ends(800));
        c.targetCount = 1;
        // Zeroing row 0 for units 1 to 29 leaves no enemy, so only targetCount still holds the
        // level open.
        for (int i = 1; i < 30; i++) {
            u[0][i] = 0;
        }
        assertFalse(ends(800));
        c.targetCount = 0;
        assertTrue(ends(3000));
        assertTrue(c.victory);
        assertEquals(2, Settings.level);
    }
}
