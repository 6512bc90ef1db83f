import static org.junit.Assert.*;

import org.junit.Test;

/** The exit ends the level; updateLevelState's exit zone, all-targets-dead and player-dead ends. */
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

    static void place(int cx, int cy, int angle) {
        Harness.press(35);
        for (int x = 0; x <= GameCanvas.maxX; x++) {
            for (int y = 0; y <= GameCanvas.maxY; y++) {
                if (GameCanvas.cellCodeGrid[x][y] == 1) {
                    GameCanvas.cellCodeGrid[x][y] = 0;
                }
            }
        }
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
    public void updateLevelStateEndsAtTheExitWhenAllTargetsAreDeadOrWhenThePlayerDies() {
        load(2); // the exit of the last level leads past maxLevel: back to level 1, game completed
        place(7, 8, 0);
        assertTrue(ends(3000));
        assertTrue(c.victory);
        assertTrue(c.alternate);
        assertEquals(1, Settings.level);

        load(1); // without exit zones the level is won when no enemy is left and no target remains
        GameCanvas.exitZones = null;
        assertFalse(ends(800));
        c.targetCount = 1;
        for (int i = 1; i < 30; i++) {
            u[0][i] = 0;
        }
        assertFalse(ends(800));
        c.targetCount = 0;
        assertTrue(ends(3000));
        assertTrue(c.victory);
        assertEquals(2, Settings.level);

        load(2); // the player dies: the level is lost and the level number stays
        u[12][0] = 0;
        assertTrue(ends(5000));
        assertFalse(c.victory);
        assertEquals(2, Settings.level);
    }
}
