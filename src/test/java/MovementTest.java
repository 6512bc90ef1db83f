import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Walking, turning, strafing, fine turns, walls, units, steps, doors and lifts, all by keys. */
public class MovementTest {
    static GameCanvas c;
    static int[][] u;

    @BeforeClass
    public static void start() {
        c = Harness.newGame();
        u = GameCanvas.unitData;
        for (int i = 1; i < 30; i++) { // the two enemies of level 1 are removed
            u[0][i] = 0;
        }
        clearMarks();
    }

    /** Puts the player at the centre of a cell, facing angle, while the pause menu holds the game still. */
    static void place(int cx, int cy, int angle) {
        Harness.press(35);
        clearMarks();
        u[1][0] = cx * 64 + 32;
        u[2][0] = cy * 64 + 32;
        u[9][0] = angle;
        // u[8] takes the floor value that colorGrid holds for the cell, so the step check starts
        // from the floor the player stands on.
        u[8][0] = GameCanvas.colorGrid[cx][cy];
        Harness.press(35);
        assertFalse(c.menuOpen);
    }

    static void clearMarks() {
        for (int x = 0; x <= GameCanvas.maxX; x++) {
            for (int y = 0; y <= GameCanvas.maxY; y++) {
                if (GameCanvas.cellCodeGrid[x][y] > 0 && GameCanvas.cellCodeGrid[x][y] <= 30) { // unit marks only
                    GameCanvas.cellCodeGrid[x][y] = 0;
                }
            }
        }
    }

    @Test
    public void keysWalkTurnStrafeAndFineTurn() {
        place(2, 2, 90); // open room north of the door, facing north
        int x = u[1][0], y = u[2][0];
        Harness.press('6');
        // '6' turns by -5 degrees, '4' by +5, '1' by +2 and '3' by -2: 90 - 5 = 85, 85 + 5 + 2 =
        // 92, and 92 - 2 = 90.
        assertEquals(85, u[9][0]);
        Harness.press('4');
        Harness.press('1');
        assertEquals(92, u[9][0]);
        Harness.press('3');
        assertEquals(90, u[9][0]);
        Harness.press('2');
        // A step is 16 units, and facing north lowers y.
        assertEquals(y - 16, u[2][0]);
        Harness.press('8');
        assertEquals(y, u[2][0]);
        Harness.press('9'); // strafe right = east when facing north
        // A strafe moves 32 units, twice a step.
        assertEquals(x + 32, u[1][0]);
        Harness.press('7');
        assertEquals(x, u[1][0]);
        assertEquals(y, u[2][0]);
    }

    @Test
    public void wallsUnitsAndHighStepsBlock() {
        place(2, 2, 180); // west: the wall of column 0 is one cell away
        for (int i = 0; i < 8; i++) {
            Harness.press('2');
        }
        // The wall of column 0 ends at x 64, so the centre stops at 64 + 30 = 94 or more.
        assertTrue(u[1][0] >= 64 + 30 && u[1][0] < 128); // the box (half 30) stops at the wall face
        place(2, 2, 0); // east onto a floor raised past the step limit (collideRadius 3), then onto one within it
        GameCanvas.colorGrid[4][2] = 8;
        for (int i = 0; i < 8; i++) {
            Harness.press('2');
        }
        assertEquals(3, u[1][0] >> 6);
        GameCanvas.colorGrid[4][2] = 2;
        for (int i = 0; i < 4; i++) {
            Harness.press('2');
        }
        assertEquals(4, u[1][0] >> 6);
        // Back to a flat floor for the other tests.
        GameCanvas.colorGrid[4][2] = 0;
        // a unit in the way: a sleeping enemy at (5,2), marked in its cell (index + 1) as its AI marks
        // it, the player walking east from (2,2)
        place(2, 2, 0);
        Harness.press(35);
        u[0][1] = 2; u[1][1] = 5 * 64 + 32; u[2][1] = 2 * 64 + 32; u[12][1] = 30; u[26][1] = 0; u[3][1] = 60;
        GameCanvas.cellCodeGrid[5][2] = 2;
        Harness.press(35);
        for (int i = 0; i < 16; i++) {
            Harness.press('2');
        }
        // The enemy's cell mark blocks, so the player stops before x 320, the west edge of column
        // 5.
        assertTrue("player at " + u[1][0] + " passed the enemy", u[1][0] < 5 * 64);
        u[0][1] = 0;
    }

    @Test
    public void theDoorOpensOnApproachAndLetsThePlayerThrough() {
        place(1, 6, 90); // the door (1,4) is two cells north
        assertTrue(GameCanvas.objectState[0][5] < 48);
        // At most 24 presses. Any hint message is closed so that it does not hold the game.
        for (int i = 0; i < 24 && u[2][0] >> 6 > 2; i++) {
            Harness.press('2');
            Harness.closeMessage();
        }
        assertEquals(2, u[2][0] >> 6);
        assertEquals(1, u[1][0] >> 6);
    }

    @Test
    public void theLiftCarriesThePlayerUpAndDown() {
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameCanvas.chainTable[0][5] == 0;
            }
        }, 10000);
        place(7, 6, 0);
        assertTrue(Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return u[8][0] >= 60 && GameCanvas.colorGrid[7][6] >= 60; // 64, less the flag kept in the parity
            }
        }, 10000));
        assertTrue(Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return u[8][0] <= 0 && GameCanvas.colorGrid[7][6] <= 0;
            }
        }, 10000));
    }
}
