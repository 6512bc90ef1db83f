import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** Sprite sheets in both forms the loader reads, a PNG and the "&&&" palette form. */
public class SpriteSheetTest {
    static final int SHEET = 7; // no level-1 sprite uses sheet 7
    static final int ROW = 83; // a spare, empty spriteInfo row

    /** A 4x3 indexed sheet: "&&&", entry-size flag, count, the entries, width, height, pixels. */
    static byte[] sheet(boolean argb, int[][] entries) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write('&');
        out.write('&');
        out.write('&');
        out.write(argb ? 1 : 0);
        out.write(entries.length);
        for (int[] e : entries) for (int b : e) out.write(b);
        out.write(4);
        out.write(3);
        int[] pixels = {0, 1, 2, 0,
                        1, 2, 2, 1,
                        2, 0, 1, 1};
        for (int p : pixels) out.write(p);
        return out.toByteArray();
    }

    /** Feeds data through the loader as sheet SHEET with one region (1,0) 2x3 carrying flags. */
    static void load(byte[] data, int flags) throws Exception {
        Harness.canvas();
        // Index 8 holds the flags and index 9 the sheet number.
        GameCanvas.spriteInfo[ROW] = new short[] {1, 0, 2, 3, 4, 6, 0, ROW, (short) flags, SHEET};
        // Cleared so the checks see only this load's output.
        GameCanvas.spriteMask[ROW] = null;
        GameCanvas.paletteCache[ROW] = null;
        // Reflection, as loadSpriteRegions is private.
        Method m = GameCanvas.class.getDeclaredMethod("loadSpriteRegions", byte[].class, int.class);
        m.setAccessible(true);
        m.invoke(null, data, SHEET);
    }

    static int colour(int index) {
        return GameCanvas.paletteCache[ROW][GameCanvas.spriteMask[ROW][index]];
    }

    @Test
    public void thePngSheetOfLevelOneIsCutIntoItsSprites() {
        Harness.canvas();
        // sprite 1, enemy idle, 32x48 at (0,0) of /u0.png, body colour 0xd03030; corners transparent
        assertEquals(32 * 48, GameCanvas.spriteMask[1].length);
        // 24*32+16 = 784 is row 24, column 16, the sprite's centre.
        assertEquals(0xd03030, colour1(24 * 32 + 16) & 0xffffff);
        assertEquals(0, colour1(0));
    }

    static int colour1(int index) {
        return GameCanvas.paletteCache[1][GameCanvas.spriteMask[1][index]];
    }

    @Test
    public void aPaletteSheetYieldsTheRegionsIndicesAndColours() throws Exception {
        try {
            load(sheet(false, new int[][] {{0, 0, 0}, {0xd0, 0x30, 0x30}, {0x20, 0x60, 0xff}}), 0);
            // Columns 1..2 of each row: {1,2}, {2,2}, {0,1}.
            assertArrayEquals(new byte[] {1, 2, 2, 2, 0, 1}, GameCanvas.spriteMask[ROW]);
            assertEquals(0, colour(4));
            assertEquals(0xd03030, colour(0) & 0xffffff);
            assertEquals(0x2060ff, colour(1) & 0xffffff);

            // 4-byte entries: a zero first byte is transparent, any other gives an opaque colour
            load(sheet(true, new int[][] {{0, 9, 9, 9}, {0xff, 0x10, 0x90, 0x40}, {0x80, 0xc0, 0x10, 0x20}}), 0);
            assertEquals(0, colour(4));
            // Bytes 1..3 are red, green, blue.
            assertEquals(0xff109040, colour(0));
            // A first byte of 0x80 still gives alpha 0xff.
            assertEquals(0xffc01020, colour(1));
        } finally {
            // Puts back an all-zero row so the spare row reads as before.
            GameCanvas.spriteInfo[ROW] = new short[10];
            GameCanvas.spriteMask[ROW] = null;
            GameCanvas.paletteCache[ROW] = null;
        }
    }

    @Test
    public void flagsMirrorOrFlipARegionOfAPaletteSheetAsTheyDoForAPng() throws Exception {
        byte[] data = sheet(false, new int[][] {{0, 0, 0}, {0x40, 0x30, 0x30}, {0x20, 0x60, 0x70}});
        try {
            load(data, 1); // mirror: each row reversed
            // {1,2}, {2,2}, {0,1} become {2,1}, {2,2}, {1,0}.
            assertArrayEquals(new byte[] {2, 1, 2, 2, 1, 0}, GameCanvas.spriteMask[ROW]);
            load(data, 0x80); // flip: rows reversed
            // The same three rows in reverse order.
            assertArrayEquals(new byte[] {0, 1, 2, 2, 1, 2}, GameCanvas.spriteMask[ROW]);
        } finally {
            GameCanvas.spriteInfo[ROW] = new short[10];
            GameCanvas.spriteMask[ROW] = null;
            GameCanvas.paletteCache[ROW] = null;
        }
    }
}
