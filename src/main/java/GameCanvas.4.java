import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    int menuKeyCode;
    int screenWidth = getWidth();
    int screenHeight;
    int minTextWidth;
    static int[] valueTable;
    static long lastTick;
    static int frameCounter;
    static String[][] textBanks;
    String[] messages;
    Image backgroundImage;
    Image[] images;
    static int armor;
    static short[][] textureData;
    int gameState;
    boolean running;
    int menuItemCount;
    int menuSelection;
    boolean menuOpen;
    boolean pendingRedraw;
    static boolean soundAvailable;
    static boolean vibraAvailable;
    static short[][] objectDefs;
    int viewX;
    int viewY;
    static byte[][] wallMap;
    static byte detailLevel;
    static byte maxDetailLevel;
    static int levelNumber;
    /**
     * Slots 0 to 3 are switched on by pickup kinds 51 to 54, slots 4 and up by kinds 56 to 65;
     * only slots 4 and up are counted down in updatePowerups.
     */
    static boolean[] powerupActive;
    static int[] powerupTimer;
    // pairs of (dx, dy) directions around the player that are checked for pickups
    static int[] pickupOffsets;
    boolean initialized;
    boolean dialogShown;
    boolean dialogReady;
    boolean introDone;
    int powerupTick;
    boolean textBoxVisible;
    static int[] alphaBuffer;
    BitmapFont font;
    boolean soundSetting;
    boolean restartRequested;
    static boolean lookMode;
    static int lookOffset;
    static int renderMode;
    static int pulseValue;
    static int pulseStep;
    static int quality;
    static int savedQuality;
    boolean menuKeyPressed;
    boolean moveKeyPressed;
    static boolean lightingEnabled;
    static int lightLevel;
    int currentKey;
    int keyHoldTicks;
    static long keyPressTime;
    boolean keyHandled;
    boolean releasePending;
    static boolean fastRender;
    static int statusCounter;
    boolean fired;
    boolean fireLocked;
    static int playerIndex;
    long lastFireTime;
    static boolean floorHeightsEnabled;
    static byte[][] floorMap;
    static int[][] movingPlatforms;
    static byte[][] fogMap;
    static int[][] actors;
    static byte[][] itemMap;
    static int[][] weapons;
    static boolean subScreenActive;
    SubScreen subScreen;
    String[] textLines;
    static int currentWeapon;
    int selectedWeapon;
    static boolean vibrationUnsupported;
    boolean muzzleFlash;
    boolean quitRequested;
    boolean levelWon;
    boolean needsRedraw;
    static boolean menuDirty;
    static int viewHeight;
    static int viewWidth;
    boolean menuChanged;
    static int[] pixelBuffer;
    int textScroll;
    int weaponFrame;
    int weaponFrameTime;
    int textTimer;
    static int pulseBase;
    static int maxLightLevel;
    int textAlign;
    int textPage;
    Thread thread;
    static byte[] trackedItems;
    long textShownTime;
    static boolean mapShown;
    int textWidth;
    boolean levelEnded;
    boolean recoil;
    static int mapMaxX;
    static int mapMaxY;
    static int hazardTimer;

    /**
     * Timed effects advance only once every 7 calls. Slots 4, 5 and 7 never reach the timer
     * decrement while draining: they stay active until armor or health is back down to 100,
     * whatever their timer says.
     */
    private final void updatePowerups() {
        int tick = 0;
        powerupTick--;
        if (powerupTick <= 0) {
            powerupTick = 7;
            tick = 1;
        }
        // Starts at 4 because slots 0 to 3 carry no per-tick behaviour here.
        for (int slot = 4; slot < powerupActive.length; slot++) {
            if (powerupActive[slot] && powerupTimer[slot] > 0 && tick != 0) {
                switch (slot) {
                    // Armor pickups 56/57 (set to 200) and 62/63 (set to 150) lose one point per
                    // tick until armor is back at 100, e.g. 200 takes 100 ticks, or about 700
                    // calls.
                    case 4:
                    case 7:
                        if (armor > 100) {
                            armor--;
                            continue;
                        }
                        powerupActive[slot] = false;
                        powerupTimer[slot] = 0;
                        GameMidlet.canvas.hudCacheKey = -1;
                        continue;
                    // Pickups 58/59 raise health to 200; this bleeds it back to 100, keeping
                    // statusCounter in step with the health change.
                    case 5:
                        if (actors[12][playerIndex] > 100) {
                            actors[12][playerIndex]--;
                            statusCounter--;
                            continue;
                        }
                        powerupActive[slot] = false;
                        powerupTimer[slot] = 0;
                        GameMidlet.canvas.hudCacheKey = -1;
                        continue;
                    // Regeneration stops at 100 but still uses up the timer, so this slot ends by
                    // time rather than by value.
                    case 6:
                        if (actors[12][playerIndex] < 100) {
                            actors[12][playerIndex]++;
                            statusCounter++;
                        }
                        break;
                    default:
                        break;
                }
                powerupTimer[slot]--;
                if (powerupTimer[slot] <= 0) {
                    powerupActive[slot] = false;
                    GameMidlet.canvas.hudCacheKey = -1;
                }
            }
        }
    }

    /**
     * The alpha is added above the colour, so color must have zero in its top byte. For example,
     * alpha 145 with 0x0000FF gives 0x910000FF.
     */
    static final void fillTranslucentRect(Graphics graphics, int x, int y, int width, int height, int color, int alpha) {
        int useFallback = 1;
        try {
            int argb = color + (alpha << 24);
            // Two alpha levels or fewer means no real blending, so the rect is drawn opaque
            // instead.
            if (Display.getDisplay(GameMidlet.instance).numAlphaLevels() > 2) {
                // The filled buffer is reused only if the area matches and its first pixel already
                // holds this colour and alpha; otherwise it is rebuilt.
                if (alphaBuffer == null || alphaBuffer.length != width * height || alphaBuffer[0] != argb) {
                    alphaBuffer = new int[width * height];
                    for (int index = 0; index < alphaBuffer.length; index++) {
                        alphaBuffer[index] = argb;
                    }
                }
                graphics.drawRGB(alphaBuffer, 0, 0, x, y, width, height, true);
                useFallback = 0;
            }
        } catch (Exception e) {
            // Dropping the buffer makes the next call rebuild it, and this call falls through to
            // the opaque fill.
            alphaBuffer = null;
        }
        if (useFallback != 0) {
            try {
                graphics.setColor(color);
                graphics.fillRect(x, y, width, height);
            } catch (Exception e) {}
        }
    }

    static final void shadeRect(Graphics graphics, int x, int y, int width, int height) {
        // Uses the current colour at alpha 145 out of 255, about 57 % coverage.
        fillTranslucentRect(graphics, x, y, width, height, graphics.getColor(), 145);
    }

    /**
     * factor is in 128ths, so 128 is the colour unchanged. height must be at least 2, because half
     * is a divisor. With range 96 and base 96 the top row is at 75 % and the middle row at 150 %.
     * A channel of 200 at the middle becomes 200 * 192 >> 7 = 300 and is clamped to 255.
     */
    static final void fillGradientRect(Graphics graphics, int x, int y, int width, int height, int range, int base) {
        int half = height >> 1;
        int color = graphics.getColor();
        int red = color >> 16 & 0xff;
        int green = color >> 8 & 0xff;
        int blue = color & 0xff;
        int step = 0;
        int direction = 1;
        // brightness rises towards the middle row and falls again below it
        for (int row = y; row < y + height; row++) {
            int factor = step * range / half + base;
            int r = red * factor >> 7;
            if (r > 255) {
                r = 255;
            }
            int g = green * factor >> 7;
            if (g > 255) {
                g = 255;
            }
            int b = blue * factor >> 7;
            if (b > 255) {
                b = 255;
            }
            graphics.setColor(r, g, b);
            graphics.fillRect(x, row, width, 1);
            step += direction;
            // step climbs from 0 to half and then falls, so the bottom row ends near the top row's
            // brightness.
            if (step >= half) {
                direction = -1;
            }
        }
    }

    static final void fillDefaultGradient(Graphics graphics, int x, int y, int width, int height) {
        fillGradientRect(graphics, x, y, width, height, 96, 96);
    }

    /**
     * A leading '_' is stripped and switches textAlign to -1. Text shorter than 3 characters after
     * stripping shows nothing. An empty message or a bad index lands in the catch and leaves no
     * text box.
     */
    private final void showMessage(int index) {
        try {
            textPage = 0;
            Object unusedRef = null;
            String text;
            if (messages[index].charAt(0) != '_') {
                text = messages[index];
            } else {
                text = messages[index].substring(1, messages[index].length());
                textAlign = -1;
            }
            if (text.length() < 3) {
                return;
            }
            // Aims for about three lines: a 300-pixel text wraps at 100 pixels. The result is
            // clamped between minTextWidth and the screen width less an 8-pixel margin and two
            // spaces.
            int width = font.stringWidth(text) / 3;
            int maxWidth = screenWidth - 8 - font.stringWidth("  ");
            if (width < minTextWidth) {
                width = minTextWidth;
            }
            if (width > maxWidth) {
                width = maxWidth;
            }
            textLines = Config.textWrapper.wrap(text, font, width, true);
            int unusedCount = 0;
            int widest = 0;
            for (int line = 0; line < textLines.length; line++) {
                int lineWidth = font.stringWidth(textLines[line]);
                if (widest < lineWidth) {
                    widest = lineWidth;
                }
            }
            textWidth = widest;
            textBoxVisible = true;
            textScroll = 0;
            textTimer = 0;
            textShownTime = System.currentTimeMillis();
            return;
        } catch (Exception e) {
            textLines = null;
        }
    }

    /**
     * The textured backdrop is used only at detail 1 or above, without fastRender, and at quality
     * below 3; all other cases get the cheap dither.
     */
    private static final void fillBackground(int color, int density) {
        if (detailLevel >= 1 && !fastRender && quality < 3) {
            if (renderMode == 1) {
                fillBackdropVertical(0, 0, viewWidth, viewHeight, color, density);
            } else {
                fillBackdropHorizontal(0, 0, viewWidth, viewHeight, color, density);
            }
            return;
        }
        fillDithered(color, density);
    }

    private static final void fillDithered(int color, int density) {
        int[] pixels = pixelBuffer;
        int width = viewWidth;
        int size = viewWidth * viewHeight;
        int start = 0;
        int stride = viewWidth;
        int minStep = 2;
        if (density < 1) {
            density = 1;
        }
        // Density maps to a pixel spacing from 2 to 8: density 64 gives 4, 16 gives 16 clamped to
        // 8, and 200 gives 1 raised to 2.
        int step = 256 / density;
        int maxStep = 8;
        if (step > maxStep) {
            step = maxStep;
        }
        if (step < 2) {
            step = 2;
        }
        // paints every step-th pixel of every step-th row
        int rowStep = step * width;
        for (int rowStart = 1; rowStart < size; rowStart += rowStep) {
            int rowEnd = rowStart + width;
            for (int pixel = rowStart; pixel < rowEnd; pixel += step) {
                pixels[pixel] = color;
            }
        }
    }

    final void closeSubScreen() {
        subScreenActive = false;
    }

    final void start() {
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
        thread.start();
    }

    /**
     * Works only while the player's type and health are positive. Map cells are 64 units wide (>>
     * 6).
     */
    private static final void collectNearbyItems() {
        if (actors[0][playerIndex] > 0 && actors[12][playerIndex] > 0) {
            int player = playerIndex;
            int reach = 30;
            int actorType = actors[0][player];
            if (actorType < 0) {
                actorType = -actorType;
            }
            actorType--;
            // Reach is 30 units, or half of actors[3] if that is larger.
            int radius = actors[3][player] >> 1;
            if (radius > reach) {
                reach = radius;
            }
            int playerX = actors[1][player];
            int playerY = actors[2][player];
            int cellX = playerX >> 6;
            int cellY = playerY >> 6;
            collectItem(cellX, cellY);
            int maxDistance = 1;
            for (int offset = 0; offset < pickupOffsets.length; offset += 2) {
                int dx = reach * pickupOffsets[offset];
                int dy = reach * pickupOffsets[offset + 1];
                int x = playerX + dx;
                int y = playerY + dy;
                if (x != playerX || y != playerY) {
                    int nearX = x >> 6;
                    int nearY = y >> 6;
                    // Neighbour probes skip the player's own cell, cells off the map and cells
                    // more than one step away. A cell hit by two probes is harmless, because
                    // collectItem empties it on the first hit.
                    if ((nearX != cellX || nearY != cellY) && (nearX >= 0 && nearX <= mapMaxX && nearY >= 0 && nearY <= mapMaxY
                            && Math.abs(nearX - cellX) <= maxDistance && Math.abs(nearY - cellY) <= maxDistance)) {
                        collectItem(nearX, nearY);
                    }
                }
            }
            return;
        }
    }

    private static final void collectItem(int x, int y) {
        int player = playerIndex;
        if (itemMap != null && itemMap[x][y] != 0) {
            // Map bytes are read as unsigned 0..255. Only values 8 to 99 whose objectDefs flag
            // 0x20 is set can be picked up; kind is the value minus 8.
            int item = itemMap[x][y];
            if (item < 0) {
                item += 256;
            }
            if (item >= 8 && item < 100 && (objectDefs[item - 8][8] & 0x20) != 0) {
                int sound = -1;
                int kind = item - 8;
                int emptyCell = 0;
                switch (kind) {
                    case 52:
                        fogMap = null;
                        break;
                    case 53:
                        lightLevel = maxLightLevel;
                        break;
                    case 54:
                        hazardTimer = 0;
                        break;
                    case 55:
                        // A health pickup at full health returns early, so the item stays on the
                        // map for later.
                        if (actors[12][player] >= 100) {
                            return;
                        }
                        actors[12][player] += 50;
                        if (actors[12][player] > 100) {
                            actors[12][player] = 100;
                        }
                        sound = 0;
                        break;
                    case 56:
                    case 57:
                        if (armor < 200) {
                            armor = 200;
                        }
                        break;
                    case 58:
                    case 59:
                        if (actors[12][player] < 200) {
                            actors[12][player] = 200;
                        }
                        break;
                    case 62:
                    case 63:
                        if (armor < 150) {
                            armor = 150;
                        }
                        break;
                    case 64:
                    case 65:
                        if (actors[12][player] >= 100) {
                            return;
                        }
                        actors[12][player] += 25;
                        if (actors[12][player] > 100) {
                            actors[12][player] = 100;
                        }
                        sound = 0;
                        break;
                    case 66:
                    case 67:
                    case 68:
                    case 71:
                        if (armor >= 100) {
                            return;
                        }
                        armor += 50;
                        if (armor > 100) {
                            armor = 100;
                        }
                        break;
                    case 75:
                    case 76:
                    case 77:
                        {
                            // Kinds 75, 76 and 77 give weapons 2, 1 and 0. A weapon is refused
                            // only when it is already owned and its ammo is full.
                            int weapon = 77 - kind;
                            GameMidlet.canvas.recordEvent(1, true, weapon);
                            int maxAmmo = 100;
                            int ammoGain = 50;
                            // Weapons 2 and 4 get 10 rounds per pickup instead of 50; ammo is
                            // capped at 100.
                            if (weapon == 2 || weapon == 4) {
                                ammoGain = 10;
                            }
                            if (weapons[weapon][0] > 0 && weapons[weapon][1] >= maxAmmo) {
                                return;
                            }
                            weapons[weapon][0] = 1;
                            weapons[weapon][1] += ammoGain;
                            if (weapons[weapon][1] > maxAmmo) {
                                weapons[weapon][1] = maxAmmo;
                            }
                            // A pickup only ever switches up to a higher-numbered weapon, never
                            // down.
                            if (weapon > currentWeapon) {
                                currentWeapon = weapon;
                            }
                            sound = 2;
                            break;
                        }
                    case 78:
                    case 79:
                        {
                            // Kinds 78 and 79 are ammo for weapons 2 and 1. They refill even a
                            // weapon not owned yet, but switch to it only once it is owned.
                            int weapon = 80 - kind;
                            int maxAmmo = 100;
                            int ammoGain = 50;
                            if (weapon == 2 || weapon == 4) {
                                ammoGain = 10;
                            }
                            if (weapons[weapon][1] >= maxAmmo) {
                                return;
                            }
                            weapons[weapon][1] += ammoGain;
                            if (weapons[weapon][1] > maxAmmo) {
                                weapons[weapon][1] = maxAmmo;
                            }
                            if (weapon > currentWeapon && weapons[weapon][0] > 0) {
                                currentWeapon = weapon;
                            }
                            sound = 2;
                            break;
                        }
                    default:
                        break;
                }
                if (trackedItems != null) {
                    for (int tracked = 0; tracked < trackedItems.length; tracked++) {
                        if (kind == trackedItems[tracked]) {
                            // Entries in trackedItems pair up, so entries 0 and 1 report event
                            // index 0, entries 2 and 3 report index 1, and so on.
                            GameMidlet.canvas.recordEvent(11, true, tracked >> 1);
                            break;
                        }
                    }
                }
                // Lasts 39 timer steps. Since updatePowerups steps once per 7 calls, this is about
                // 273 calls, after a first wait of 17.
                int duration = 39;
                if (kind >= 51 && kind <= 54) {
                    try {
                        powerupActive[kind - 51] = true;
                    } catch (Exception e) {}
                    try {
                        powerupTimer[kind - 51] = duration;
                    } catch (Exception e) {}
                    GameMidlet.canvas.hudCacheKey = -1;
                    GameMidlet.canvas.powerupTick = 17;
                }
                // Pairs of kinds share a slot: 56/57 use slot 4, 58/59 slot 5, 60/61 slot 6, 62/63
                // slot 7, and 65 slot 8. The catches absorb a slot index past the array length.
                if (kind >= 56 && kind <= 65 && kind != 64) {
                    try {
                        powerupActive[(kind - 56 >> 1) + 4] = true;
                    } catch (Exception e) {}
                    try {
                        powerupTimer[(kind - 56 >> 1) + 4] = duration;
                    } catch (Exception e) {}
                    GameMidlet.canvas.hudCacheKey = -1;
                    GameMidlet.canvas.powerupTick = 17;
                }
                if (sound < 0) {
                    sound = 1;
                }
                if (sound >= 0) {
                    playPickupSound(sound);
                }
                // The cell is cleared only after a pickup is accepted; the early returns above
                // leave it in place.
                itemMap[x][y] = (byte) emptyCell;
                statusCounter--;
                GameMidlet.canvas.refreshWeaponDisplay();
            }
        }
    }

    /**
     * pulseValue bounces between 16 and 32 in steps of 4. Object 80's field 4 shrinks by up to 30
     * % of the value first seen: a base of 100 swings between 100 and 70, and never drops below 1.
     */
    private final void pulseObject() {
        int min = 16;
        int range = 16;
        int max = min + range;
        int speed = 4;
        pulseValue += pulseStep;
        if (pulseValue < min) {
            pulseValue = min;
            pulseStep = Math.abs(speed);
        }
        if (pulseValue > max) {
            pulseValue = max;
            pulseStep = -Math.abs(speed);
        }
        if (pulseBase <= 0) {
            pulseBase = objectDefs[80][4];
        }
        objectDefs[80][4] = (short) (pulseBase - (pulseValue - min) * 3 * pulseBase / (10 * range));
        if (objectDefs[80][4] < 1) {
            objectDefs[80][4] = 1;
        }
        // With flag 2 set, field 5 follows field 4, so both dimensions pulse together.
        if ((objectDefs[80][8] & 2) != 0) {
            objectDefs[80][5] = objectDefs[80][4];
        }
    }

    /**
     * Clears all key state so no key stays held after the screen returns. Pauses into the menu
     * unless a sub-screen or the menu is already up.
     */
    public void hideNotify() {
        currentKey = 0;
        keyHandled = true;
        releasePending = false;
        try {
            subScreen.pressedKey = 0;
            subScreen.keyHandled = true;
            subScreen.releasePending = false;
        } catch (Exception e) {}
        if (!subScreenActive && !menuOpen) {
            menuOpen = true;
            onPause();
        }
        super.hideNotify();
    }

    /**
     * Maps 128..255 onto -128..-1; for example, 200 becomes -56.
     */
    static final byte toSignedByte(int value) {
        int signed = value;
        if (value > 127) {
            signed = value - 256;
        }
        return (byte) signed;
    }

    /**
     * Lit value is value * lightLevel / 16 + 9, e.g. 16 at level 16 gives 25. With lighting off it
     * is always 32.
     */
    private static final int scaleLight(int value) {
        int scaled = (value * lightLevel >> 4) + 9;
        if (!lightingEnabled) {
            scaled = 32;
        }
        return scaled;
    }

    protected final void keyPressed(int keyCode) {
        if (subScreenActive) {
            subScreen.keyPressed(keyCode);
            return;
        }
        // Arrow and soft keys are rewritten as keypad digits so everything below handles only one
        // set: up '2', down '8', left '4', right '6', select and left soft '5', right soft the
        // menu key.
        if (keyCode == -1) {
            keyCode = 50;
        }
        if (keyCode == -2) {
            keyCode = 56;
        }
        if (keyCode == -3) {
            keyCode = 52;
        }
        if (keyCode == -4) {
            keyCode = 54;
        }
        if (keyCode == -6 || keyCode == -5) {
            keyCode = 53;
        }
        if (keyCode == -7) {
            keyCode = menuKeyCode;
        }
        // '*', '0', the menu key, or any key while the menu is open count as menu presses.
        if (keyCode == 53 && 0 != 0 || keyCode == 42 || keyCode == menuKeyCode || keyCode == 48 || menuOpen) {
            menuKeyPressed = true;
            moveKeyPressed = false;
        } else {
            moveKeyPressed = true;
            menuKeyPressed = false;
        }
        // The press time drives hold acceleration in handleKey.
        keyPressTime = System.currentTimeMillis();
        keyHandled = false;
        this.currentKey = keyCode;
    }

    protected final void keyReleased(int keyCode) {
        if (subScreenActive) {
            subScreen.keyReleased(keyCode);
            return;
        }
        keyHoldTicks = 0;
        // If the press has not been handled yet, the release is deferred, so a quick tap is still
        // acted on once by processInput.
        if (keyHandled) {
            currentKey = 0;
        } else {
            releasePending = true;
        }
    }

    private final void handleMenuKey() {
        restartRequested = false;
        switch (currentKey) {
            // Going up skips item 3 before item 2, and going down skips 2 before 3, so both hidden
            // items can be passed in one move.
            case 50:
                menuSelection--;
                if (menuSelection == 3 && maxDetailLevel < 1) {
                    menuSelection--;
                }
                if (menuSelection == 2 && vibrationUnsupported) {
                    menuSelection--;
                }
                if (menuSelection < 0) {
                    menuSelection = menuItemCount - 1;
                }
                break;
            case 52:
            case 53:
            case 54:
                menuChanged = true;
                switch (menuSelection) {
                    case 0:
                        menuOpen = false;
                        break;
                    case 1:
                        Config.musicEnabled = !Config.musicEnabled;
                        if (!Config.musicEnabled) {
                            stopMusic();
                        }
                        saveSettings();
                        break;
                    case 2:
                        Config.vibrationEnabled = !Config.vibrationEnabled;
                        saveSettings();
                        break;
                    case 3:
                        // Left steps detail down by one (+1 then -2), other keys step it up. It
                        // wraps within 0..maxDetailLevel.
                        detailLevel++;
                        if (currentKey == 52) {
                            detailLevel -= 2;
                        }
                        if (detailLevel > maxDetailLevel) {
                            detailLevel = 0;
                        }
                        if (detailLevel < 0) {
                            detailLevel = maxDetailLevel;
                        }
                        saveSettings();
                        applyDetailLevel();
                        updateActorFloors();
                        break;
                    case 4:
                        // Quality moves the opposite way to detail: left raises it. It wraps
                        // within 1..3.
                        quality--;
                        if (currentKey == 52) {
                            quality += 2;
                        }
                        if (quality > 3) {
                            quality = 1;
                        }
                        if (quality < 1) {
                            quality = 3;
                        }
                        savedQuality = quality;
                        saveSettings();
                        break;
                    case 5:
                        stopLevel();
                        Config.resumePoint = 0;
                        saveSettings();
                        loadLevel(true, false);
                        menuOpen = false;
                        break;
                    case 6:
                        stopLevel();
                        closeLevel();
                        quitRequested = false;
                        levelWon = false;
                        menuOpen = false;
                        restartRequested = true;
                        showMainMenu();
                        break;
                    case 7:
                        closeLevel();
                        quitRequested = true;
                        running = false;
                        // Returns before menuDirty is set, since the game loop is stopping.
                        return;
                    default:
                        break;
                }
                needsRedraw = true;
                break;
            case 56:
                menuSelection++;
                if (menuSelection == 2 && vibrationUnsupported) {
                    menuSelection++;
                }
                if (menuSelection == 3 && maxDetailLevel < 1) {
                    menuSelection++;
                }
                if (menuSelection >= menuItemCount) {
                    menuSelection = 0;
                }
                break;
            default:
                break;
        }
        menuDirty = true;
    }

    private final void handleKey() {
        keyHandled = true;
        boolean wasMenuOpen = menuOpen;
        if (dialogShown) {
            // While a dialog is up, only '5' or the menu key act, and only once dialogReady is
            // set.
            if (dialogReady && (currentKey == 53 || currentKey == menuKeyCode)) {
                if (levelEnded) {
                    if (levelWon) {
                        loadLevel(false, true);
                    } else {
                        showMainMenu();
                        SubScreen.soundOn = soundSetting;
                    }
                } else {
                    loadLevel(false, false);
                }
            }
            return;
        }
        if (textLines != null) {
            if (currentKey == 53) {
                advanceMessage();
            }
            return;
        }
        if (currentKey == 42) {
            mapShown = !mapShown;
        }
        // '*' toggles the map, and '5' or the menu key close it without any other effect.
        if (currentKey == 53 && mapShown) {
            mapShown = false;
            return;
        }
        if (currentKey == menuKeyCode) {
            if (mapShown) {
                mapShown = false;
                return;
            }
            menuOpen = !menuOpen;
            if (menuOpen) {
                onPause();
            }
        }
        if (wasMenuOpen && !menuOpen) {
            menuDirty = true;
        }
        if (menuOpen) {
            handleMenuKey();
            return;
        }
        needsRedraw = true;
        int turnLeft = 0;
        int turnRight = 0;
        int forward = 0;
        int backward = 0;
        int fire = 0;
        switch (currentKey) {
            case 50:
                forward = 1;
                break;
            case 52:
                turnLeft = 1;
                break;
            case 53:
                fire = 1;
                break;
            case 54:
                turnRight = 1;
                break;
            case 56:
                backward = 1;
                break;
            default:
                break;
        }
        if (actors[0][playerIndex] > 0 && actors[12][playerIndex] > 0) {
            long now = System.currentTimeMillis();
            int turnStep = actors[14][playerIndex];
            int moveStep = actors[13][playerIndex] >> 1;
            // holding a key speeds up turning and walking
            if (now - keyPressTime > 230L && keyHoldTicks >= 3) {
                turnStep *= 3;
                moveStep *= 3;
            } else if (now - keyPressTime > 150L && keyHoldTicks >= 1) {
                turnStep *= 2;
                moveStep *= 2;
            }
            if (turnLeft != 0) {
                turnActor(playerIndex, turnStep);
            }
            if (turnRight != 0) {
                turnActor(playerIndex, -turnStep);
            }
            int fineTurn = 2;
            if (!lookMode) {
                if (currentKey == 49) {
                    turnActor(playerIndex, fineTurn);
                }
                if (currentKey == 51) {
                    turnActor(playerIndex, -fineTurn);
                }
            } else {
                if (currentKey == 51) {
                    lookOffset += 2;
                }
                if (currentKey == 49) {
                    lookOffset -= 2;
                }
            }
            if (forward != 0) {
                moveActor(playerIndex, moveStep);
            }
            if (backward != 0) {
                moveActor(playerIndex, -moveStep);
            }
            int strafeStep = actors[13][playerIndex];
            if (currentKey == 55) {
                strafeActor(playerIndex, -strafeStep);
            }
            if (currentKey == 57) {
                strafeActor(playerIndex, strafeStep);
            }
            if (fire != 0) {
                if (currentWeapon != selectedWeapon) {
                    currentWeapon = selectedWeapon;
                    weaponFrame = 0;
                    weaponFrameTime = 0;
                }
                // Falls back to the next lower weapon that is owned and has ammo. Weapon 0 is
                // never checked, so this loop always stops.
                while (currentWeapon > 0 && (weapons[currentWeapon][1] <= 0 || weapons[currentWeapon][0] <= 0)) {
                    currentWeapon--;
                }
                long fireTime = System.currentTimeMillis();
                // Pulls lastFireTime back if the clock went backwards, so firing cannot stall.
                if (lastFireTime > fireTime) {
                    lastFireTime = fireTime;
                }
                // Minimum gap between shots in ms: weapon 0 needs 300, 1 needs 70, 2 needs 300,
                // and others need 220.
                int fireDelay = 220;
                if (currentWeapon == 0) {
                    fireDelay = 300;
                }
                if (currentWeapon == 1) {
                    fireDelay = 70;
                }
                if (currentWeapon == 2) {
                    fireDelay = 300;
                }
                if (fireTime - lastFireTime >= fireDelay && (!fireLocked || fireDelay <= 0) && fireWeapon(playerIndex, -1)) {
                    // Weapon 0 spends no ammo; weapons 2 and 4 push the player back 4 units.
                    if (currentWeapon > 0) {
                        weapons[currentWeapon][1]--;
                    }
                    if (currentWeapon == 2 || currentWeapon == 4) {
                        moveActor(playerIndex, -4);
                    }
                    muzzleFlash = !muzzleFlash;
                    recoil = !recoil;
                    lastFireTime = fireTime;
                    fired = true;
                }
            }
            if (currentKey == 48) {
                // Cycles to the next weapon that is owned and has ammo, wrapping to 0. Weapon 0
                // ends the loop, so it always finishes.
                do {
                    currentWeapon++;
                    if (currentWeapon >= weapons.length) {
                        currentWeapon = 0;
                    }
                    if (SubScreen.cheatMode) {
                        weapons[currentWeapon][0] = 100;
                        weapons[currentWeapon][1] = 100;
                    }
                } while (currentWeapon != 0 && (weapons[currentWeapon][0] <= 0 || weapons[currentWeapon][1] <= 0));
                fired = false;
                fireLocked = false;
                lastFireTime = System.currentTimeMillis();
                refreshWeaponDisplay();
            }
        }
    }

    private final void processInput() {
        handleKey();
        // A deferred release clears the key after this one handling; otherwise the hold counter
        // grows for acceleration.
        if (releasePending) {
            currentKey = 0;
            releasePending = false;
            keyHoldTicks = 0;
        } else {
            keyHoldTicks++;
        }
    }

    private static final void updateActorFloors() {
        // Only the first 30 actors with a nonzero type below 32 get their height set from the
        // floor cell they stand on, or 0 when floor heights are off.
        for (int actor = 0; actor < 30; actor++) {
            if (actors[0][actor] != 0 && actors[0][actor] < 32) {
                byte height;
                if (floorHeightsEnabled && floorMap != null) {
                    height = floorMap[actors[1][actor] >> 6][actors[2][actor] >> 6];
                } else {
                    height = 0;
                }
                if (actors[8][actor] != height) {
                    actors[8][actor] = height;
                }
            }
        }
    }

    /**
     * Walks platforms until the end of the array or the first null entry. Field 5 is the height, 6
     * the velocity, 8 and 9 the limits, 10 the next velocity, and 11 the wait counter.
     */
    private static final void updatePlatforms(boolean force) {
        int[][] platforms = movingPlatforms;
        int index = -1;
        while (true) {
            index++;
            if (index >= platforms.length || platforms[index] == null) {
                return;
            }
            // A zero speed becomes 4 so a platform cannot stay parked forever.
            if (platforms[index][10] == 0) {
                platforms[index][10] = 4;
            }
            // a stopped platform waits a few ticks before moving again
            if (platforms[index][6] == 0) {
                // Waits 17 ticks at rest before moving off with the speed in field 10.
                platforms[index][11]++;
                if (platforms[index][11] > 16) {
                    platforms[index][6] = platforms[index][10];
                    platforms[index][11] = 0;
                }
            }
            platforms[index][5] += platforms[index][6];
            // At either limit the platform stops and flips the sign in field 10, so it next moves
            // away from that limit.
            if (platforms[index][5] < platforms[index][8]) {
                platforms[index][5] = platforms[index][8];
                platforms[index][6] = 0;
                platforms[index][11] = 0;
                platforms[index][10] = Math.abs(platforms[index][10]);
            }
            if (platforms[index][5] > platforms[index][9]) {
                platforms[index][5] = platforms[index][9];
                platforms[index][6] = 0;
                platforms[index][11] = 0;
                platforms[index][10] = -Math.abs(platforms[index][10]);
            }
            int firstX = platforms[index][1];
            int firstY = platforms[index][2];
            int secondX = platforms[index][3];
            int secondY = platforms[index][4];
            // Up to two floor cells follow the platform; a negative X disables one. The height is
            // stored as a byte, so limits must stay within -128..127.
            if (firstX >= 0) {
                floorMap[firstX][firstY] = (byte) platforms[index][5];
                updateFloorCell(firstX, firstY, true);
            }
            if (secondX >= 0) {
                floorMap[secondX][secondY] = (byte) platforms[index][5];
                updateFloorCell(secondX, secondY, true);
            }
        }
    }
}
