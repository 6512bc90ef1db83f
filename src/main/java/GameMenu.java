import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The main menu, the splash (loading) screen, the message box and the shared fonts.
 *
 * Text table "st" (GameCanvas.textTable, one block per row, one line per string):
 *   row 0  main menu items, index = item: 0 new game, 1 continue, 2 sound, 3 exit
 *   row 1  0 title, 1 loading caption, 2 "on", 3 "off", 4 level-end prompt (drawOverlay),
 *          5 message box text (paint)
 *   row 2  pause menu items, index = menuSelection: 0 resume, 1 music, 2 vibration, 3 detail,
 *          4 quality, 5 restart level, 6 main menu, 7 exit (drawMenu)
 *   row 3  level-end captions (paintLoadingBar): 0 level lost, 1 level won, 2 game completed
 */
public class GameMenu {
    static GameCanvas canvas;
    static boolean ready;
    static boolean saveDisabled;
    static boolean lowMemory;
    static boolean keepLevel;
    static boolean soundOn;
    static boolean cheatMode;
    static int screenWidth;
    static int screenHeight;
    static BitmapFont defaultFont;
    static Font textFont;
    int pressedKey;
    boolean keyHandled;
    boolean releasePending;
    // highlighted item
    private int item;

    GameMenu(GameCanvas c) {
        attach(c);
    }

    static void attach(GameCanvas c) {
        canvas = c;
        // Only the first canvas sets the screen size; later attaches keep it.
        if (screenWidth <= 0) {
            screenWidth = c.getWidth();
            screenHeight = c.getHeight();
        }
    }

    /** Fonts, and the game opens in the main menu (run() then calls menu.update()). */
    static void init() {
        textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        defaultFont = BitmapFont.create(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, "1", "1");
        // The threshold is on the total heap, in bytes.
        lowMemory = Runtime.getRuntime().totalMemory() < 500000;
        // With this set, the game opens in the main menu.
        GameCanvas.inSubMenu = true;
    }

    void start() {
        item = 0;
        pressedKey = 0;
        // keyHandled true makes update() do nothing until the next keyPressed.
        keyHandled = true;
        releasePending = false;
        soundOn = Settings.soundOn;
    }

    void keyPressed(int k) {
        pressedKey = k;
        keyHandled = false;
    }

    void keyReleased(int k) {
        // a press not yet handled by update() is kept until it is
        if (keyHandled) {
            pressedKey = 0;
        } else {
            releasePending = true;
        }
    }

    /** Runs on the game thread, once per menu step: handles one key press. */
    void update() {
        // One action per press; a held key does not repeat, since keyHandled stays true until the
        // next press.
        if (keyHandled || pressedKey == 0) {
            return;
        }
        int k = pressedKey;
        keyHandled = true;
        // The release came before this step handled the press. The key is cleared only now, after
        // it has been taken.
        if (releasePending) {
            pressedKey = 0;
            releasePending = false;
        }
        if (k == -1 || k == Canvas.KEY_NUM2) {
            do {
                // Adding 3 modulo 4 steps back one with wrap-around: 0 goes to 3. The loop always
                // ends, because items 0, 2 and 3 are always shown.
                item = (item + 3) % 4;
            } while (!shown(item));
        } else if (k == -2 || k == Canvas.KEY_NUM8) {
            do {
                // Steps forward with wrap-around: 3 goes to 0.
                item = (item + 1) % 4;
            } while (!shown(item));
        } else if (k == -5 || k == -6 || k == -3 || k == -4 || k >= Canvas.KEY_NUM4 && k <= Canvas.KEY_NUM6) {
            // Codes -3 to -6 and keys 4 to 6 all choose the item.
            choose();
        }
    }

    private static boolean shown(int i) {
        // "Continue" is hidden until a level above 1 has been reached.
        return !(i == 1 && Settings.maxReachedLevel <= 1);
    }

    private void choose() {
        switch (item) {
            case 0:
                Settings.level = 1;
                Settings.resumePoint = 0;
                // Items 0, 1 and 3 return before the save below; only the sound toggle reaches it.
                canvas.closeSubScreen();
                return;
            case 1:
                Settings.level = Settings.maxReachedLevel;
                canvas.closeSubScreen();
                return;
            case 2:
                Settings.soundOn = !Settings.soundOn;
                soundOn = Settings.soundOn;
                if (!soundOn) {
                    // nothing plays with sound off, the music of the menu's level included
                    GameCanvas.stopSound();
                }
                break;
            default:
                // the run() loops end, save and quit
                canvas.running = false;
                return;
        }
        // save() writes only when dirty is set.
        Settings.dirty = true;
        Settings.save();
    }

    private static String text(int row, int col) {
        try {
            // A missing table, row or column gives "" instead of an exception.
            return GameCanvas.textTable[row][col];
        } catch (Exception e) {
            return "";
        }
    }

    // Item caption with the option's state, e.g. "Sound: on".
    private static String label(int i) {
        String s = text(0, i);
        if (i == 1) {
            // For example "Continue 3".
            return s + " " + Settings.maxReachedLevel;
        }
        return i == 2 ? s + ": " + text(1, Settings.soundOn ? 2 : 3) : s;
    }

    void draw(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Until ready, the menu is only a black screen.
        if (!ready) {
            return;
        }
        BitmapFont f = defaultFont;
        int lh = f.getHeight() + 4;
        int cx = screenWidth >> 1;
        g.setColor(0xffffff);
        f.drawString(g, text(1, 0), cx, lh, Graphics.TOP | Graphics.HCENTER);
        // The title is one line height down, and the items start at three.
        int y = lh * 3;
        for (int i = 0; i < 4; i++) {
            // Hidden items take no row, so the rows below them move up.
            if (!shown(i)) {
                continue;
            }
            if (i == item) {
                g.setColor(0x408000);
                // The band starts 2 pixels above the text, and the band height is the line height.
                GameCanvas.fillDefaultGradient(g, 0, y - 2, screenWidth, lh);
            }
            g.setColor(0xffffff);
            f.drawString(g, label(i), cx, y, Graphics.TOP | Graphics.HCENTER);
            y += lh;
        }
    }

    /** The screen under the loading bar while a level loads. */
    static void drawSplash(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        BitmapFont f = defaultFont;
        f.drawString(g, text(1, 0), screenWidth >> 1, screenHeight / 3, Graphics.TOP | Graphics.HCENTER);
        f.drawString(g, text(1, 1), screenWidth >> 1, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /** A centred box with the text word-wrapped; with flag the screen is cleared first. */
    static void drawMessage(Graphics g, String text, boolean flag) {
        BitmapFont f = defaultFont;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (flag) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        // Leaves 8 pixels on each side of the screen.
        String[] lines = Settings.resources.wrap(text, f, screenWidth - 16, true);
        int lh = f.getHeight();
        int h = lines.length * lh + 8;
        // The shift binds after the subtraction, so this is (screenHeight - h) / 2. With a height
        // of 320 and 3 lines of 12, h = 44 and y = 138.
        int y = screenHeight - h >> 1;
        g.setColor(0);
        g.fillRect(4, y, screenWidth - 8, h);
        g.setColor(0xffffff);
        // drawRect covers width + 1 pixels, so this border spans the same columns 4 to screenWidth
        // - 5 as the fill.
        g.drawRect(4, y, screenWidth - 9, h - 1);
        for (int i = 0; i < lines.length; i++) {
            f.drawString(g, lines[i], screenWidth >> 1, y + 4 + i * lh, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
