/*
 * Checks what level 1 looks like as the game thread draws it, by reading pixels from
 * GameCanvas.frameBuffer or from a full paint into an Image. The checks cover ceiling, floor and
 * wall texels, distance shading, the exit marker's column and how turning moves it, the HUD header
 * and footer numbers, the '*' automap, and the pause menu's detail and quality options. All tests
 * share one canvas started by newGame in the BeforeClass method. stand moves the player and waits
 * for fresh untinted frames. Tests that change HUD values or options restore them in finally
 * blocks.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The 3-D view, the HUD and the automap of level 1, as the game thread draws them. */
public class RenderTest {
    static GameCanvas c;

    @BeforeClass
    public static void startLevelOne() {
        c = Harness.newGame();
    }

    /** Stands the player at (x, y) facing heading (set-up) and lets the game draw a few frames. */
    static void stand(int x, int y, int heading) {
        // The position is written while the game runs, so the first sleep lets the thread draw
        // frames with the new position before the flash check.
        GameCanvas.unitData[1][0] = x;
        GameCanvas.unitData[2][0] = y;
        GameCanvas.unitData[9][0] = heading;
        Harness.sleep(300);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameCanvas.flashTimer <= 0; // a hurt/heal flash tints the view
            }
        }, 3000);
        // This second sleep lets frames drawn after the flash has ended reach the buffer.
        Harness.sleep(400);
    }

    static int[] frame() {
        // The clone keeps the frame fixed while the thread keeps drawing. The alpha is masked so
        // pixels compare as plain 0xRRGGBB.
        int[] fb = GameCanvas.frameBuffer.clone();
        for (int i = 0; i < fb.length; i++) fb[i] &= 0xffffff;
        return fb;
    }

    static int texel(int tile) {
        // Index 16 * 32 + 16 = 528 is the texel at row 16, column 16 of 32-wide rows, used as the
        // tile's sample colour.
        return GameCanvas.palettes[tile][16 * 32 + 16] & 0xffffff;
    }

    /** The shade level 1..32 at which colour darkens to pixel (the renderer's shade), or -1. */
    static int shadeOf(int pixel, int colour) {
        for (int s = 32; s > 0; s--) {
            // Each channel is scaled by s/32 and masked to its own byte so nothing spills across.
            // For example, 0x804020 at s = 16 gives 0x402010. The search starts at 32, so the
            // brightest matching shade wins.
            int v = ((colour & 0xff0000) * s >> 5 & 0xff0000) + ((colour & 0xff00) * s >> 5 & 0xff00) + ((colour & 0xff) * s >> 5 & 0xff);
            if (v == pixel) return s;
        }
        return -1;
    }

    /** Mean column of the exit marker sprite's (unshaded) colours in the view, -1 if absent. */
    static int markerColumn(int[] fb) {
        int[] pal = GameCanvas.paletteCache[40];
        long sum = 0;
        int n = 0;
        for (int i = 0; i < fb.length; i++) {
            // Entry 0 and zero entries are skipped. The break counts each pixel only once even if
            // several palette colours match.
            for (int k = 1; k < pal.length; k++) {
                if (pal[k] != 0 && fb[i] == (pal[k] & 0xffffff)) {
                    sum += i % GameCanvas.rowStride;
                    n++;
                    break;
                }
            }
        }
        return n == 0 ? -1 : (int) (sum / n);
    }

    // (1,2) facing east: the north wall runs along the left, the east wall x=9 is 7 cells ahead,
    // the exit marker at (8,1) stands 8 degrees left of the heading (column 88 - 22).
    static final int ROOM_X = 96, ROOM_Y = 160;

    @Test
    public void theViewDrawsTheLevelShadedByDistanceWithItsSprites() {
        // 96 and 160 are the centre of cell (1,2).
        stand(ROOM_X, ROOM_Y, 0);
        int[] fb = frame();
        int w = GameCanvas.rowStride, h = GameCanvas.viewHeight, mid = h / 2;
        // This samples the texture of the east wall cell (9,2). Column 10 hits the near north wall
        // on the left, and the centre column hits the far east wall.
        int wall = texel(GameCanvas.cellGrid[GameCanvas.blockMap[9][2]][1]);
        assertEquals("ceiling above", texel(GameCanvas.defaultCeil), fb[w / 2]);
        assertEquals("floor below", texel(GameCanvas.defaultFloor), fb[(h - 1) * w + w / 2]);
        assertEquals("near wall, full light", 32, shadeOf(fb[mid * w + 10], wall));
        int far = shadeOf(fb[mid * w + w / 2], wall);
        assertTrue("far wall, same texture, darker: " + far, far > 0 && far < 32);
        int col = markerColumn(fb);
        // The mean over the marker's matching pixels moves with its shape, hence six columns of
        // slack.
        assertTrue("exit marker where it stands: " + col, Math.abs(col - 66) <= 6);
    }

    @Test
    public void turningLeftTurnsTheView() {
        stand(ROOM_X, ROOM_Y, 0);
        int before = markerColumn(frame());
        // Each '4' turns 5 degrees left, raising the heading from 0 to 15 after three presses.
        for (int i = 0; i < 3; i++) Harness.press('4');
        Harness.sleep(400);
        assertEquals(15, GameCanvas.unitData[9][0]);
        // 15 degrees = 120 eighths, 3 eighths per column: the marker moves 40 columns right
        int after = markerColumn(frame());
        assertTrue(before + " -> " + after, Math.abs(after - before - 40) <= 4);
    }

    static int[] paint() {
        // The canvas is painted into an offscreen Image and read back in full, so header and
        // footer are included, unlike frameBuffer.
        Image img = Image.createImage(c.getWidth(), c.getHeight());
        c.paint(img.getGraphics());
        int[] px = new int[c.getWidth() * c.getHeight()];
        img.getRGB(px, 0, c.getWidth(), 0, 0, c.getWidth(), c.getHeight());
        return px;
    }

    /** {minX, maxX} of the footer pixels that differ between two paints, or null when none do. */
    static int[] footerChange(int[] a, int[] b) {
        // The footer's height is the height of sprite 18, so the scan covers only the bottom rows.
        int sw = c.getWidth(), top = c.getHeight() - GameCanvas.spriteTable[18][3];
        int min = sw, max = -1;
        for (int i = top * sw; i < a.length; i++) {
            if (a[i] != b[i]) {
                min = Math.min(min, i % sw);
                max = Math.max(max, i % sw);
            }
        }
        return max < 0 ? null : new int[] {min, max};
    }

    @Test
    public void theHudPaintsHeaderFooterAndItsNumbers() throws Exception {
        stand(ROOM_X, ROOM_Y, 0);
        int sw = c.getWidth();
        int[] px = paint();
        // header: the bar sprite, tiled from x 0
        short[] hd = GameCanvas.spriteTable[17];
        int[] bar = new int[hd[2] * hd[3]];
        Image.createImage("/o" + hd[6] + ".png").getRGB(bar, 0, hd[2], hd[0], hd[1], hd[2], hd[3]);
        for (int y = 0; y < hd[3]; y++)
            for (int x = 0; x < hd[2]; x++)
                assertEquals("header " + x + "," + y, bar[y * hd[2] + x] | 0xff000000, px[y * sw + x] | 0xff000000);
        // the view between them
        assertEquals(texel(GameCanvas.defaultCeil), px[c.viewportY * sw + sw / 2] & 0xffffff);

        int health = GameCanvas.unitData[12][0], armor = GameCanvas.armor, layer = GameCanvas.activeLayer;
        int ammo = GameCanvas.weapons[1][1];
        // Each paint differs from the previous one in a single HUD value, so footerChange between
        // consecutive paints finds where that number is drawn. Each new value is chosen to differ
        // from the current one: 57, or 58 if health is already 57.
        try {
            GameCanvas.activeLayer = 1;
            GameCanvas.weapons[1][1] = 7;
            int[] a = paint();
            GameCanvas.unitData[12][0] = health == 57 ? 58 : 57;
            int[] b = paint();
            GameCanvas.armor = armor == 23 ? 24 : 23;
            int[] d = paint();
            GameCanvas.weapons[1][1] = 42;
            int[] e = paint();
            int[] hp = footerChange(a, b), ar = footerChange(b, d), am = footerChange(d, e);
            assertTrue("health in the middle", hp != null && hp[0] > sw / 3 && hp[1] < 2 * sw / 3);
            assertTrue("armour on the left", ar != null && ar[1] < sw / 3);
            assertTrue("ammo on the right", am != null && am[0] > 2 * sw / 3);
        } finally {
            GameCanvas.unitData[12][0] = health;
            GameCanvas.armor = armor;
            GameCanvas.activeLayer = layer;
            GameCanvas.weapons[1][1] = ammo;
        }
    }

    /** Whether the view shows the yellow automap marker inside the player's map cell. */
    static boolean markerInPlayersCell() {
        int w = GameCanvas.rowStride, h = GameCanvas.viewHeight;
        int cells = GameCanvas.maxX + 1, rows = GameCanvas.maxY + 1;
        // The map cell is the smaller of width and height, each less a sixteenth, divided by the
        // cell count and rounded down to even. For example, 160 by 128 on a 10 by 10 map gives
        // min(15, 12) = 12.
        int cell = Math.min((w - w / 16) / cells, (h - h / 16) / rows) >> 1 << 1;
        // The map is centred in the view, and the player's cell is offset from its left edge.
        int x0 = (w - cell * cells) / 2 + cell * (GameCanvas.unitData[1][0] >> 6);
        int y0 = (h - cell * rows) / 2 + cell * (GameCanvas.unitData[2][0] >> 6);
        int[] fb = frame();
        for (int y = y0; y < y0 + cell; y++)
            for (int x = x0; x < x0 + cell; x++)
                if (fb[y * w + x] == 0xffff00) return true;
        return false;
    }

    static boolean anyYellow() {
        for (int p : frame()) if (p == 0xffff00) return true;
        return false;
    }

    @Test
    public void starTogglesTheAutomapWithThePlayersPosition() {
        stand(ROOM_X, ROOM_Y, 0);
        assertFalse(anyYellow());
        // Key 42 ('*') starts the map fading in, so the marker is waited for rather than expected
        // at once.
        Harness.press(42);
        assertTrue(GameCanvas.fadingIn);
        assertTrue(Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return markerInPlayersCell();
            }
        }, 2000));
        stand(5 * 64 + 32, 2 * 64 + 32, 0);
        assertTrue("the marker follows the player", Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return markerInPlayersCell();
            }
        }, 2000));
        // A second press stops the fade-in. The map counts as gone only when fadeLevel is down and
        // no yellow is left.
        Harness.press(42);
        assertFalse(GameCanvas.fadingIn);
        assertTrue("the map fades out", Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return GameCanvas.fadeLevel <= 0 && !anyYellow();
            }
        }, 2000));
    }

    static void menuTo(int item) {
        for (int i = 0; i < 8 && c.menuSelection != item; i++) Harness.press('8');
        assertEquals(item, c.menuSelection);
    }

    @Test
    public void detailAndQualityOptionsChangeHowTheViewIsDrawn() {
        stand(ROOM_X, ROOM_Y, 0);
        int w = GameCanvas.rowStride, mid = GameCanvas.viewHeight / 2 * w;
        int wall = texel(GameCanvas.cellGrid[GameCanvas.blockMap[9][2]][1]);
        Harness.press(35);
        assertTrue(c.menuOpen);
        try {
            menuTo(3);
            // Two presses of '4' bring detail to 0, where the centre wall pixel equals the raw
            // texel.
            Harness.press('4');
            Harness.press('4');
            assertEquals(0, GameCanvas.detailLevel);
            Harness.sleep(400);
            assertEquals("detail 0: no distance light", wall, frame()[mid + w / 2]);
            Harness.press('6');
            Harness.press('6');
            assertEquals(2, GameCanvas.detailLevel);
            Harness.sleep(400);
            assertTrue(shadeOf(frame()[mid + w / 2], wall) < 32);

            menuTo(4);
            Harness.press('6');
            // At quality 3 even-indexed pixels must equal their right neighbours.
            assertEquals(3, GameCanvas.quality);
            Harness.sleep(600);
            int[] fb = frame();
            int odd = 0;
            for (int i = 0; i < fb.length; i += 2) if (fb[i] != fb[i + 1]) odd++;
            assertEquals("quality 3: each cast column is drawn twice", 0, odd);

            Harness.press(35);
            // The menu is closed first so the health loss is drawn as a flash.
            GameCanvas.unitData[12][0] -= 10; // hurt: the flash is dithered from the first pixel on
            assertTrue("quality 3: dithered flash", Harness.waitFor(new Harness.Condition() {
                public boolean holds() {
                    return frame()[0] == 0xEF5050;
                }
            }, 2000));
            Harness.press(35);
            menuTo(4);
        } finally {
            // '6' is pressed at most three times, only while item 4 is still selected, until
            // quality reads 1. Key 35 then closes the menu.
            for (int i = 0; i < 3 && GameCanvas.quality != 1 && c.menuSelection == 4; i++) Harness.press('6');
            Harness.press(35);
        }
    }
}
