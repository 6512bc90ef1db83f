import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The font the HUD, menus and texts are drawn with. Built from two entries when both exist:
 * "cf"+n holds 3 bytes per glyph, the character (16 bits, big-endian) and its width in pixels,
 * in the order the glyphs stand in "fnt"+n, a PNG strip one glyph high. Otherwise it wraps the
 * system font.
 */
public class BitmapFont {
    // extra rows below each line: getHeight() - ascent is the glyph height
    int ascent;
    // gap after each glyph (bitmap fonts only)
    int spacing;
    private Font system;
    private Image strip;
    private char[] chars;
    private int[] widths;
    private int[] offsets;

    /**
     * Any failure (an entry missing, fewer than 3 bytes of glyph data, or an image that won't
     * decode) falls through to the system font. One or two bytes past the last whole triple are
     * ignored.
     */
    static BitmapFont create(int face, int style, int size, String cf, String fnt) {
        BitmapFont f = new BitmapFont();
        try {
            byte[] d = Settings.resources.load("cf" + cf, -1);
            byte[] png = Settings.resources.load("fnt" + fnt, -1);
            if (d != null && png != null && d.length >= 3) {
                int n = d.length / 3;
                f.chars = new char[n];
                f.widths = new int[n];
                f.offsets = new int[n];
                // Offsets are running sums of the widths: widths 5, 3, 4 give offsets 0, 5, 8
                // along the strip.
                int x = 0;
                for (int i = 0; i < n; i++) {
                    // High byte first: bytes 0x01, 0x02 give the character 0x0102.
                    f.chars[i] = (char) ((d[3 * i] & 0xff) << 8 | d[3 * i + 1] & 0xff);
                    f.widths[i] = d[3 * i + 2] & 0xff;
                    f.offsets[i] = x;
                    x += f.widths[i];
                }
                f.strip = Settings.createImage(png);
                f.ascent = 1;
                f.spacing = 1;
                return f;
            }
        } catch (Exception e) {}
        // From here every method takes its system-font branch, even if the glyph arrays were
        // filled.
        f.strip = null;
        f.system = Font.getFont(face, style, size);
        return f;
    }

    int getHeight() {
        if (strip == null) {
            // ascent is only set for bitmap fonts, so here it is 0 and this is the system font's
            // own height.
            return system.getHeight() + ascent;
        }
        return strip.getHeight() + ascent;
    }

    // Index of c in the strip, else -1.
    private int indexOf(char c) {
        // Linear search per character; with duplicate characters the first one wins.
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    int charWidth(char c) {
        if (strip == null) {
            return system.charWidth(c);
        }
        int i = indexOf(c);
        // an unknown character takes the room of a space: half the glyph height
        return (i < 0 ? strip.getHeight() >> 1 : widths[i]) + spacing;
    }

    int substringWidth(String s, int off, int len) {
        if (strip == null) {
            return system.substringWidth(s, off, len);
        }
        int w = 0;
        // off + len must not pass the end of s.
        for (int i = off; i < off + len; i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    int stringWidth(String s) {
        return substringWidth(s, 0, s.length());
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawSubstring(g, s, 0, s.length(), x, y, anchor);
    }

    // Only the horizontal part of the anchor is used (LEFT, HCENTER, RIGHT); y is always the top.
    void drawSubstring(Graphics g, String s, int off, int len, int x, int y, int anchor) {
        // HCENTER is tested first, so an anchor with both HCENTER and RIGHT is centred.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= substringWidth(s, off, len) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= substringWidth(s, off, len);
        }
        if (strip == null) {
            // glyphs carry their own colour, white; the system font stands in with it
            int color = g.getColor();
            g.setColor(0xffffff);
            g.setFont(system);
            g.drawSubstring(s, off, len, x, y, Graphics.TOP | Graphics.LEFT);
            g.setColor(color);
            return;
        }
        int h = strip.getHeight();
        for (int k = off; k < off + len; k++) {
            int i = indexOf(s.charAt(k));
            // Unknown and zero-width characters draw nothing but still advance the pen.
            if (i >= 0 && widths[i] > 0) {
                g.drawRegion(strip, offsets[i], 0, widths[i], h, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            // The advance is the same as charWidth, so the drawn text matches the width used for
            // anchoring above.
            x += charWidth(s.charAt(k));
        }
    }
}
