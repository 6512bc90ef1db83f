import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Options and progress (one record in the RMS store GameCanvas.storeName) and the resource store:
 * every named entry is the jar resource "/name"; sprite sheet entry "u<n>" is "/u<n>.png".
 */
public class Settings {
    // Record layout: 0 sound, 1 music, 2 vibration, 3 hints, 4 detail, 5 max level, 6 progress,
    // 7 resume point, 8 state, 9 level; hint counters from 16 (16 + group * 16 + index).
    static final int RECORD_SIZE = 256;

    /**
     * These defaults stay in force when there is no record or it cannot be read.
     */
    static int level = 1, maxReachedLevel = 1, state, progress, resumePoint, detailLevel = 2;
    static boolean dirty, soundOn = true, musicEnabled = true, vibrationEnabled = true, hintsOn = true;
    static byte[] data = new byte[RECORD_SIZE];
    /**
     * hintCounts aliases data, so the hint counters from offset 16 are written with the record.
     */
    static byte[] hintCounts = data;

    static final Settings resources = new Settings();

    static void load() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(GameCanvas.storeName, true);
            if (rs.getNumRecords() > 0) {
                byte[] rec = rs.getRecord(1);
                if (rec != null) {
                    // A shorter record leaves the rest of data as it was; a longer one is cut to
                    // RECORD_SIZE.
                    System.arraycopy(rec, 0, data, 0, Math.min(rec.length, RECORD_SIZE));
                    soundOn = data[0] != 0;
                    musicEnabled = data[1] != 0;
                    vibrationEnabled = data[2] != 0;
                    hintsOn = data[3] != 0;
                    // Detail and state are read as signed bytes. The level fields are masked to
                    // 0..255.
                    detailLevel = data[4];
                    GameCanvas.detailLevel = data[4];
                    // A stored 0 becomes 1.
                    maxReachedLevel = Math.max(1, data[5] & 255);
                    progress = data[6] & 255;
                    resumePoint = data[7] & 255;
                    state = data[8];
                    level = data[9] & 255;
                }
            }
        } catch (Exception e) {
        }
        // Runs after any failure too; a failed load leaves the defaults above.
        close(rs);
        hintCounts = data;
        dirty = false;
    }

    static void save() {
        if (!dirty) return;
        data[0] = (byte) (soundOn ? 1 : 0);
        data[1] = (byte) (musicEnabled ? 1 : 0);
        data[2] = (byte) (vibrationEnabled ? 1 : 0);
        data[3] = (byte) (hintsOn ? 1 : 0);
        // the detail option is the canvas's, changed in the pause menu
        detailLevel = GameCanvas.detailLevel;
        data[4] = (byte) detailLevel;
        // Values above 255 wrap when stored, so they load back as value mod 256.
        data[5] = (byte) maxReachedLevel;
        data[6] = (byte) progress;
        data[7] = (byte) resumePoint;
        data[8] = (byte) state;
        data[9] = (byte) level;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(GameCanvas.storeName, true);
            // Record 1 is the only record. The first save adds it.
            if (rs.getNumRecords() > 0) rs.setRecord(1, data, 0, data.length);
            else rs.addRecord(data, 0, data.length);
            // On failure dirty stays set, so the next save() tries again.
            dirty = false;
        } catch (Exception e) {
        }
        close(rs);
    }

    private static void close(RecordStore rs) {
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Throws when the image is missing (callers catch). */
    static Image loadImage(String path) throws java.io.IOException {
        return Image.createImage(path);
    }

    static Image createImage(byte[] bytes) {
        return Image.createImage(bytes, 0, bytes.length);
    }

    // ---- resource store ----

    private static String path(String name) {
        if (name.startsWith("/")) return name;
        // "u" followed by a digit is a sprite sheet: "u3" gives "/u3.png", but "up" gives "/up".
        if (name.length() > 1 && name.charAt(0) == 'u' && Character.isDigit(name.charAt(1))) return "/" + name + ".png";
        return "/" + name;
    }

    /** The entry's bytes (the first len bytes unless len is -1); null when absent. */
    byte[] load(String name, int len) {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream(path(name));
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Reads until len bytes are gathered or the stream ends. It can read up to one buffer
            // past len, which is cut off below.
            int n;
            while ((len < 0 || out.size() < len) && (n = in.read(buf)) > 0) out.write(buf, 0, n);
            byte[] all = out.toByteArray();
            if (len < 0 || all.length <= len) return all;
            byte[] part = new byte[len];
            System.arraycopy(all, 0, part, 0, len);
            return part;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }
    }

    /** Entry size in bytes, 0 when absent. */
    int sizeOf(String name) {
        byte[] b = load(name, -1);
        return b == null ? 0 : b.length;
    }

    private String text(String name) {
        byte[] b = load(name, -1);
        if (b == null) return null;
        try {
            // Falls back to the platform encoding if UTF-8 is not supported.
            return new String(b, "UTF-8");
        } catch (Exception e) {
            return new String(b);
        }
    }

    /** Rows are blocks separated by an empty line; each line of a block is one string. */
    String[][] readTable(String name) {
        String s = text(name);
        if (s == null) return null;
        Vector rows = new Vector(), row = new Vector();
        String[] lines = split(s);
        // Runs one step past the end to close the last block. Runs of empty lines count as one
        // separator, and an empty entry gives zero rows.
        for (int i = 0; i <= lines.length; i++) {
            if (i == lines.length || lines[i].length() == 0) {
                if (row.size() > 0) {
                    String[] r = new String[row.size()];
                    row.copyInto(r);
                    rows.addElement(r);
                    row.removeAllElements();
                }
            } else row.addElement(lines[i]);
        }
        String[][] t = new String[rows.size()][];
        rows.copyInto(t);
        return t;
    }

    /** The entry's text with every sep turned into a line break. */
    String readText(String name, char sep) {
        String s = text(name);
        return s == null ? null : s.replace(sep, '\n');
    }

    /** Splits at line breaks; with words, also wraps each part to width pixels. */
    String[] wrap(String text, BitmapFont font, int width, boolean words) {
        String[] parts = split(text);
        if (!words) return parts;
        Vector out = new Vector();
        for (int p = 0; p < parts.length; p++) {
            String line = "";
            String rest = parts[p];
            while (rest.length() > 0) {
                int sp = rest.indexOf(' ');
                String word = sp < 0 ? rest : rest.substring(0, sp);
                rest = sp < 0 ? "" : rest.substring(sp + 1);
                String tryLine = line.length() == 0 ? word : line + " " + word;
                // A word wider than the width on an empty line is kept whole and is never split.
                if (line.length() > 0 && font.stringWidth(tryLine) > width) {
                    out.addElement(line);
                    line = word;
                } else line = tryLine;
            }
            // An empty part still gives one empty line, so blank lines survive the wrap.
            out.addElement(line);
        }
        String[] r = new String[out.size()];
        out.copyInto(r);
        return r;
    }

    /** Lines of s; a final line break adds no empty line. */
    private static String[] split(String s) {
        Vector v = new Vector();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                v.addElement(s.substring(start, i));
                start = i + 1;
            }
        }
        // "a\n\nb" gives "a", "", "b", and "" gives no lines. A '\r' before each break stays in
        // the line.
        if (start < s.length()) v.addElement(s.substring(start));
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }
}
