/*
 * Plays level 1 through the headless harness and checks combat by watching GameCanvas's static
 * arrays while the game thread runs. Each test first restarts the level, and most then move units
 * with place(). Conditions are polled, so any flag that may be true only briefly, such as a blast
 * or a flinch, is collected into a one-element array across polls. Tests that call private methods
 * through reflection pause the game with key 35 first and unpause it at the end.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Firing, weapons, hits on enemies and objects, enemy attacks, the player's death, hazards, damage rules. */
public class CombatTest {
    /**
     * Shared by every test: the canvas is started once for the class.
     */
    static GameCanvas c;
    /**
     * unitData after the latest restart, indexed [field][unit slot].
     */
    static int[][] u;

    @BeforeClass
    public static void start() {
        c = Harness.newGame();
    }

    /** Level 1 afresh: "restart level" in the pause menu, or 5 on the end-of-level banner. */
    static void restart() {
        Harness.restartLevel(c);
        u = GameCanvas.unitData;
    }

    /** Moves a unit to the centre of a cell while the pause menu holds the game still. */
    static void place(int unit, int cx, int cy, int angle) {
        // Key 35 (Canvas.KEY_POUND) opens the pause menu; the second press at the end closes it
        // again.
        Harness.press(35);
        // The unit's old cell entries are cleared first, so the grid never holds its code (slot +
        // 1) in two cells.
        for (int x = 0; x <= GameCanvas.maxX; x++) {
            for (int y = 0; y <= GameCanvas.maxY; y++) {
                if (GameCanvas.cellCodeGrid[x][y] == unit + 1) {
                    GameCanvas.cellCodeGrid[x][y] = 0;
                }
            }
        }
        // Cells are 64 units wide, so cx * 64 + 32 is the cell's centre; cell 1 gives x = 96.
        u[1][unit] = cx * 64 + 32;
        u[2][unit] = cy * 64 + 32;
        u[9][unit] = angle;
        GameCanvas.cellCodeGrid[cx][cy] = (byte) (unit + 1);
        Harness.press(35);
    }

    static void fireUntil(Harness.Condition done) {
        // Up to 20 shots, each followed by a wait of up to 400 ms, before the assertion gives up.
        for (int i = 0; i < 20 && !done.holds(); i++) {
            Harness.press('5');
            Harness.waitFor(done, 400);
        }
        assertTrue(done.holds());
    }

    @Test
    public void fiveFiresAndSpendsAmmoAndZeroSwitchesWeapons() {
        restart();
        // Makes weapon 1 owned with 50 rounds, so the 49 after one shot shows that one round was
        // spent.
        GameCanvas.weapons[1][0] = 1;
        GameCanvas.weapons[1][1] = 50;
        Harness.press('0');
        assertEquals(1, GameCanvas.activeLayer);
        Harness.sleep(300);
        Harness.press('5');
        assertEquals(49, GameCanvas.weapons[1][1]);
        Harness.press('0'); // weapon 2 is not owned: back to weapon 0
        assertEquals(0, GameCanvas.activeLayer);
        Harness.sleep(400);
        Harness.press('5');
        assertEquals(50, GameCanvas.weapons[0][1]); // weapon 0 spends nothing
    }

    @Test
    public void shotsBreakTheCrateAndBlowUpTheBarrel() {
        restart();
        place(0, 1, 8, 0); // the start, facing east: crate (3,8), then barrel (6,8)
        fireUntil(new Harness.Condition() {
            public boolean holds() {
                return GameCanvas.cellCodeGrid[3][8] == 0;
            }
        });
        // Collected across polls, because the explosion unit (type 9) may be gone before the wreck
        // appears.
        final boolean[] blast = new boolean[1];
        fireUntil(new Harness.Condition() {
            public boolean holds() {
                for (int i = 1; i < 30; i++) {
                    blast[0] |= u[0][i] == 9;
                }
                return GameCanvas.boardMap[6][8] == 50 + 8 && blast[0]; // the wreck, after an explosion
            }
        });
        assertTrue(Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameCanvas.shakeTimer < 7; // the blast set 7 and its jolt counts it down
            }
        }, 3000));
    }

    @Test
    public void anEnemyShotOftenEnoughFlinchesAndDies() {
        restart();
        place(0, 2, 5, 0); // the enemy (6,5) is four cells east
        // The frame a hurt enemy of this type shows; the test checks that it appears while health
        // is still between 1 and 29.
        final int pain = GameCanvas.unitTypes[1][21];
        final boolean[] flinched = new boolean[1];
        fireUntil(new Harness.Condition() {
            public boolean holds() {
                flinched[0] |= u[12][1] > 0 && u[12][1] < 30 && u[5][1] == pain;
                return u[0][1] < 0; // a corpse
            }
        });
        assertTrue(flinched[0]);
        assertEquals(-2, u[0][1]);
    }

    @Test
    public void anAwakeEnemyClosesInShootsAndKillsThePlayerAndTheLevelIsLost() {
        restart();
        // Takes the enemy in slot 1 out of play by setting its type to 0.
        u[0][1] = 0; // only the enemy of slot 2 takes part
        place(2, 1, 5, 0);
        place(0, 8, 7, 180);
        // The enemy has to come more than a cell (64 units) closer than this starting gap.
        final int far = Math.abs(u[1][0] - u[1][2]);
        assertTrue(Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return Math.abs(u[1][0] - u[1][2]) < far - 64;
            }
        }, 15000));
        assertTrue(Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return u[12][0] < 100 && GameCanvas.flashTimer > 0 && GameCanvas.barColor == 0xEF5050;
            }
        }, 15000));
        // Health 1 makes the next hit fatal, which shortens the wait for the player's death.
        u[12][0] = 1;
        assertTrue(Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameCanvas.heightOffset == 16;
            }
        }, 15000));
        assertTrue(Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return c.endRequested;
            }
        }, 5000));
        assertFalse(c.victory);
        assertEquals(1, Settings.level);
    }

    @Test
    public void aHazardFloorHurts() {
        restart();
        // Both enemies are taken out of play, so any loss of health can only come from the floor
        // at (4,5).
        u[0][1] = 0;
        u[0][2] = 0;
        place(0, 4, 5, 0);
        assertTrue(Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return u[12][0] <= 90;
            }
        }, 3000));
    }

    @Test
    public void aShotsHitCopiesItsFrameCentredIntoThePuff() throws Exception {
        int[][] v = GameCanvas.unitData;
        // Row 83 is written only inside the try and is reset in the finally block, together with
        // the object slot's saved fields.
        int row = 83, obj = v[0].length - 1, scratch = GameCanvas.spriteInfo.length - 2; // spare row and slot
        int[] saved = {v[6][obj], v[8][obj], v[12][obj]};
        Method release = GameCanvas.class.getDeclaredMethod("releaseAttacker", int.class, boolean.class);
        release.setAccessible(true);
        Harness.press(35);
        try {
            // a frame 2 wide and 3 high in a 4x6 box: a 32x32 copy with the frame at (15, 14)
            GameCanvas.spriteInfo[row] = new short[] {0, 0, 2, 3, 4, 6, 0, 0, 0, 0};
            GameCanvas.spriteMask[row] = new byte[] {1, 2, 3, 4, 5, 6};
            GameCanvas.paletteCache[row] = new int[7];
            v[6][obj] = row;
            release.invoke(null, obj, false);
            assertEquals(scratch, v[6][obj]);
            for (int i = 0; i < 6; i++) {
                // Pixel i of the 2-wide frame lies at row i / 2 + 14, column i % 2 + 15; for i = 5
                // that is index 16 * 32 + 16 = 528.
                int o = GameCanvas.spriteMask[scratch][(i / 2 + 14) * 32 + i % 2 + 15];
                assertTrue("pixel " + i + ": " + o, o == i + 1 || o == 127); // or a spot
            }
        } finally {
            GameCanvas.spriteInfo[row] = new short[10];
            GameCanvas.spriteMask[row] = null;
            GameCanvas.paletteCache[row] = null;
            v[6][obj] = saved[0];
            v[8][obj] = saved[1];
            v[12][obj] = saved[2];
            Harness.press(35);
        }
    }

    @Test
    public void applyDamageScalesBySkillAndArmourAbsorbs() throws Exception {
        restart();
        Method apply = GameCanvas.class.getDeclaredMethod("applyDamage", int.class, int.class);
        apply.setAccessible(true);
        Harness.press(35);
        // Player damage grows with skill (8 costs 4, 8 or 10), while damage to the enemy in slot 1
        // falls (12 at skill 0, 8 at skill 2). Armour shields only the player: at skill 1, armour
        // 10 turns a hit of 8 into a loss of 4 with 4 armour left.
        int[][] cases = { // skill, target, armour, damage -> health lost, armour left
            {0, 0, 0, 8, 4, 0}, {1, 0, 0, 8, 8, 0}, {2, 0, 0, 8, 10, 0}, {0, 0, 0, 1, 1, 0},
            {0, 1, 0, 8, 12, 0}, {2, 1, 0, 8, 8, 0}, {1, 0, 10, 8, 4, 4}, {1, 0, 2, 8, 7, 0}, {1, 1, 10, 8, 12, 10}};
        for (int[] k : cases) {
            GameCanvas.skillLevel = (byte) k[0];
            GameCanvas.armor = k[2];
            u[12][k[1]] = 100;
            apply.invoke(null, k[1], k[3]);
            assertEquals(java.util.Arrays.toString(k), 100 - k[4], u[12][k[1]]);
            assertEquals(java.util.Arrays.toString(k), k[5], GameCanvas.armor);
        }
        // Resets skill and armour, so later tests play with the defaults.
        GameCanvas.skillLevel = 0;
        GameCanvas.armor = 0;
        Harness.press(35);
    }
}
