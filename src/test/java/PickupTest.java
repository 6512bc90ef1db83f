import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Pickups by walking over them, and the caps and refusals of collectItem. */
public class PickupTest {
    static GameCanvas c;
    static int[][] u;

    @BeforeClass
    public static void start() {
        c = Harness.newGame();
        u = GameCanvas.unitData;
        u[0][1] = 0; // no enemy fire spoils the health counts
        u[0][2] = 0;
    }

    @Test
    public void walkingOverPickupsChangesHealthArmourAmmoWeaponsAndPowerUps() {
        u[12][0] = 60;
        boolean hint = false;
        for (int i = 0; i < 24 && u[2][0] > 200; i++) { // north through weapon 1, ammo, armour and the door, to row 3 clear of the wall row 4
            Harness.press('2');
            // Records whether any hint showed during the walk. Each hint is closed so the walk
            // goes on.
            hint |= c.messageLines != null;
            Harness.closeMessage();
        }
        assertTrue(hint);
        assertEquals(1, GameCanvas.weapons[1][0]);
        assertEquals(100, GameCanvas.weapons[1][1]);
        assertEquals(1, GameCanvas.activeLayer);
        assertEquals(50, GameCanvas.armor);
        Harness.press('9'); // a side step east onto the health (2,3)
        Harness.closeMessage();
        // Health 60 plus the pickup makes 85.
        assertEquals(85, u[12][0]);
        Harness.press(35); // the power-up on the ledge (8,6): the player is put there
        u[1][0] = 8 * 64 + 32;
        u[2][0] = 6 * 64 + 32;
        u[8][0] = 64;
        Harness.press(35);
        assertTrue(Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return u[12][0] == 200 && GameCanvas.powerupActive[5];
            }
        }, 3000));
        Harness.closeMessage();
    }

    @Test
    public void collectItemCapsAndRefuses() throws Exception {
        // collectItem is private, so it is called by reflection with the cell coordinates.
        Method collect = GameCanvas.class.getDeclaredMethod("collectItem", int.class, int.class);
        collect.setAccessible(true);
        Harness.press(35);
        int[][] w = GameCanvas.weapons;
        // kind, health, armour, weapon 1 owned/ammo, weapon 2 owned/ammo -> the same after, then taken (1) or left (0)
        int[][] cases = {
            {64, 100, 0, 0, 0, 0, 0, /**/ 100, 0, 0, 0, 0, 0, 0},
            {55, 80, 0, 0, 0, 0, 0, /**/ 100, 0, 0, 0, 0, 0, 1},
            {66, 100, 80, 0, 0, 0, 0, /**/ 100, 100, 0, 0, 0, 0, 1},
            {66, 100, 100, 0, 0, 0, 0, /**/ 100, 100, 0, 0, 0, 0, 0},
            {58, 120, 0, 0, 0, 0, 0, /**/ 200, 0, 0, 0, 0, 0, 1},
            {79, 100, 0, 1, 90, 0, 0, /**/ 100, 0, 1, 100, 0, 0, 1},
            {79, 100, 0, 1, 100, 0, 0, /**/ 100, 0, 1, 100, 0, 0, 0},
            {76, 100, 0, 1, 100, 0, 0, /**/ 100, 0, 1, 100, 0, 0, 0},
            {78, 100, 0, 1, 50, 0, 0, /**/ 100, 0, 1, 50, 0, 10, 1},
            {75, 100, 0, 1, 50, 0, 95, /**/ 100, 0, 1, 50, 1, 100, 1}};
        // Worked rows: kind 55 lifts health 80 to its cap of 100, and kind 58 lifts 120 to 200.
        // Kind 64 at full health and kind 79 at full ammo are left lying.
        for (int[] k : cases) {
            String name = java.util.Arrays.toString(k);
            u[12][0] = k[1];
            GameCanvas.armor = k[2];
            w[1][0] = k[3]; w[1][1] = k[4]; w[2][0] = k[5]; w[2][1] = k[6];
            GameCanvas.activeLayer = 1;
            // The board stores the kind plus 8. A taken item leaves 0, and a refused one stays as
            // it was.
            GameCanvas.boardMap[5][2] = (byte) (k[0] + 8);
            collect.invoke(null, 5, 2);
            assertArrayEquals(name, new int[] {k[7], k[8], k[9], k[10], k[11], k[12], k[13] == 1 ? 0 : k[0] + 8},
                    new int[] {u[12][0], GameCanvas.armor, w[1][0], w[1][1], w[2][0], w[2][1], GameCanvas.boardMap[5][2]});
        }
        // Set by the last row, where weapon 2 is taken with ammo 95 capped at 100.
        assertEquals(2, GameCanvas.activeLayer); // a new higher weapon is taken in hand
        GameCanvas.boardMap[5][2] = 0;
        w[1][0] = w[1][1] = w[2][0] = w[2][1] = 0; // as at the start, for the other test
        GameCanvas.activeLayer = GameCanvas.armor = 0;
        u[12][0] = 100;
        Harness.closeMessage(); // the weapon hint, shown over the pause menu
        Harness.press(35);
        assertFalse(c.menuOpen);
    }
}
