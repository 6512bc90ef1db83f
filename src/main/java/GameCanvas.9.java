import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    int screenHeight;
    int centerY;
    int screenWidth = getWidth();
    int centerX;
    int gameState;
    static int[] colorTable;
    static long lastTick;
    static String[][] texts;
    String[] messages;
    Image footerImage;
    Image[] images;
    static boolean initialized = false;
    static int offset;
    static short[][] spriteDims;
    long startTime;
    boolean running;
    static byte quality;
    static int unitTypeCount;
    static int[] directions;
    Image overlayImage;
    int scrollX;
    int scrollY;
    boolean menuActive;
    boolean hintsSuppressed;
    boolean dirty;
    boolean ready;
    static boolean rateChanged;
    static int playerHeight;
    static int pixelStep;
    static int floorCount;
    static int gravity;
    static int zoom;
    static int targetZoom;
    static int shakeTimer;
    static int rate;
    static int currentRate;
    int targetCount;
    static int musicStart;
    static int shakeStrength;
    static int playerIndex;
    static boolean heightEnabled;
    static byte[][] blockMap;
    static byte[][] wallMap;
    static byte[][] roofMask;
    static byte[][] heightMap;
    static int[][] units;
    static byte[][] roofMap;
    static byte[][] unitMap;
    static byte[][] tileMap;
    static boolean busy;
    String[] currentHint;
    static short[][] unitTypes;
    private Random random;
    static int viewIndex;
    int altViewIndex;
    static boolean cutsceneActive;
    static short[][] slots;
    int hintPriority;
    static int roofEnabled;
    boolean needsRedraw;
    static boolean visible;
    static int viewHeight;
    static int rowStride;
    static int[] pixels;
    static int skyOffset;
    static int skyWidth;
    int cloudDrift;
    int cameraOffset;
    int targetCameraOffset;
    int cameraHeight;
    int targetCameraHeight;
    static int baseRate;
    static int focusId;
    static int[][] palettes;
    int[][] hintGroups;
    long lastHintTime;
    static int skyScale;
    static boolean[] hintShown;
    long damageFlashEnd;
    static int mapMaxX;
    static int mapMaxY;
    static int bonusTimer;

    // Blends a rectangle of the pixel buffer towards the given color; alpha is 0..256.
    private static final void blendRect(int x, int y, int width, int height, int color, int alpha) {
        int[] buffer = pixels;
        // Clips the rectangle to rowStride by viewHeight. A rectangle lying wholly outside ends
        // with a width or height of zero or less, and then the loops do nothing.
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (x + width > rowStride) {
            width = rowStride - x;
        }
        if (y + height > viewHeight) {
            height = viewHeight - y;
        }
        int redShift = 16;
        int greenShift = 8;
        int red = color >> redShift & 0xff;
        int green = color >> greenShift & 0xff;
        int blue = color & 0xff;
        int step = pixelStep;
        int doubled = step > 1 ? 1 : 0;
        int stride = rowStride;
        int rowStep = stride * 1;
        int row = y * stride + x;
        int first = row;
        int end = row + height * stride;
        int firstEnd = first + width;
        for (; row < end; row += rowStep) {
            int pos = row;
            int rowEnd = pos + width;
            for (; pos < rowEnd; pos += step) {
                int pixel = buffer[pos];
                int pixelRed = pixel >> redShift & 0xff;
                int pixelGreen = pixel >> greenShift & 0xff;
                int pixelBlue = pixel & 0xff;
                // Each channel moves (target - pixel) * alpha / 256 of the way, so red 100 blended
                // towards 200 at alpha 128 gives 150. The top byte of the pixel is not carried
                // into the result.
                int mixed = (pixelRed + ((red - pixelRed) * alpha >> 8) << redShift)
                        + (pixelGreen + ((green - pixelGreen) * alpha >> 8) << greenShift)
                        + (pixelBlue + ((blue - pixelBlue) * alpha >> 8));
                buffer[pos] = mixed;
                // With a pixel step above 1, only every step-th pixel is computed, and the result
                // is also copied into its right-hand neighbour.
                if (doubled != 0) {
                    buffer[pos + 1] = mixed;
                }
            }
        }
    }

    // Returns {distance, index, index} of the two most similar non-zero colors.
    static final int[] findClosestColors(int[] colors) {
        // 765 is above any possible distance, because the measure is the largest single channel
        // difference (at most 255). With fewer than two non-zero colors the result stays {765, -1,
        // -1}.
        int best = 765;
        int initialBest = best;
        int pairA = -1;
        int pairB = -1;
        int bestA = -1;
        int bestB = -1;
        // Index 0 and zero entries are skipped. The second returned value is the later index and
        // the third the earlier one, and ties keep the first pair found. 0x102030 against 0x153025
        // differs by 5, 16 and 11, so their distance is 16.
        for (int i = 1; i < colors.length; i++) {
            if (colors[i] != 0) {
                int red = colors[i] >> 16 & 0xff;
                int green = colors[i] >> 8 & 0xff;
                int blue = colors[i] & 0xff;
                int nearest = 765;
                for (int j = i; j < colors.length; j++) {
                    if (colors[j] != 0 && j != i) {
                        int otherRed = colors[j] >> 16 & 0xff;
                        int otherGreen = colors[j] >> 8 & 0xff;
                        int otherBlue = colors[j] & 0xff;
                        int diff = Math.abs(red - otherRed);
                        int diffGreen = Math.abs(green - otherGreen);
                        if (diff < diffGreen) {
                            diff = diffGreen;
                        }
                        int diffBlue = Math.abs(blue - otherBlue);
                        if (diff < diffBlue) {
                            diff = diffBlue;
                        }
                        if (diff < nearest) {
                            pairA = j;
                            pairB = i;
                            nearest = diff;
                        }
                    }
                }
                if (nearest < best) {
                    bestA = pairA;
                    bestB = pairB;
                    best = nearest;
                }
            }
        }
        return new int[]{best, bestA, bestB};
    }

    private final void countTargets() {
        targetCount = 0;
        byte[][] tiles = tileMap;
        int targetTile = 55;
        int altTargetTile = 61;
        for (int y = 0; y <= mapMaxY; y++) {
            for (int x = 0; x <= mapMaxX; x++) {
                // tileMap is indexed [x][y] and must be non-null here. Tiles 55 and 61 both count.
                if (tiles[x][y] == targetTile || tiles[x][y] == altTargetTile) {
                    targetCount++;
                }
            }
        }
    }

    private static final void setHeightFlag(int x, int y, boolean flag) {
        if (heightMap == null) {
            return;
        }
        // Setting the flag lowers the magnitude by one and clearing it raises it, keeping the
        // sign. A zero entry becomes -1 when the flag is set, and 127 becomes 126.
        if (hasHeightFlag(x, y) != flag) {
            int value = heightMap[x][y];
            if (value < 0) {
                value = -value;
            }
            if (flag) {
                value--;
            } else {
                value++;
            }
            if (heightMap[x][y] >= 0) {
                heightMap[x][y] = (byte) value;
            } else {
                heightMap[x][y] = (byte) -value;
            }
        }
    }

    public void layoutScreen() {
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        rowStride = screenWidth;
        // The view takes the top three quarters of the screen, so a screen 208 high gives 156.
        // focusId is a quarter of the width doubled, so it is always even: a width of 130 gives
        // 64.
        viewHeight = screenHeight - (screenHeight >> 2);
        focusId = rowStride >> 2 << 1;
        // Display2 gets the size before attach is called.
        Display2.screenWidth = screenWidth;
        Display2.screenHeight = screenHeight;
        Display2.attach(this);
    }

    // Marks the tiles covered by a unit in the given map with its index + 1.
    private static final void markUnit(int index, byte[][] map) {
        if (units[0][index] == 0) {
            return;
        }
        int radius = 30;
        int type = units[0][index];
        if (type < 0) {
            type = -type;
        }
        type--;
        int halfSize = units[3][index] >> 1;
        if (halfSize > radius) {
            radius = halfSize;
        }
        int unitX = units[1][index];
        int unitY = units[2][index];
        int tileX = unitX >> 6;
        int tileY = unitY >> 6;
        // Stores index + 1 so that 0 means an empty tile. A tile held by another unit is taken
        // over only by types 1 to 31 other than 9. The unit's own tile is not range-checked, so
        // its position must lie inside the map.
        if (map[tileX][tileY] == 0 || units[0][index] > 0 && units[0][index] < 32 && units[0][index] != 9) {
            map[tileX][tileY] = (byte) (index + 1);
        }
        // Units with a negative type mark only the tile they stand on.
        if (units[0][index] < 0) {
            return;
        }
        int reach = 1;
        // directions holds dx, dy pairs. Each probe lies radius away (at least 30, or half of
        // units[3]). It marks a neighbouring tile at most one tile off on each axis, and only if
        // that tile is inside the map and still empty.
        for (int dir = 0; dir < directions.length; dir += 2) {
            int dx = radius * directions[dir];
            int dy = radius * directions[dir + 1];
            int pointX = unitX + dx;
            int pointY = unitY + dy;
            if (pointX != unitX || pointY != unitY) {
                int pointTileX = pointX >> 6;
                int pointTileY = pointY >> 6;
                if ((pointTileX != tileX || pointTileY != tileY) && (pointTileX >= 0 && pointTileX <= mapMaxX
                        && pointTileY >= 0 && pointTileY <= mapMaxY
                        && Math.abs(pointTileX - tileX) <= reach && Math.abs(pointTileY - tileY) <= reach
                        && map[pointTileX][pointTileY] == 0)) {
                    map[pointTileX][pointTileY] = (byte) (index + 1);
                }
            }
        }
    }

    private static final void markUnitOccupancy(int index) {
        if (units[0][index] == 0) {
            return;
        }
        int radius = 30;
        int type = units[0][index];
        if (type < 0) {
            type = -type;
        }
        type--;
        int halfSize = units[3][index] >> 1;
        if (halfSize > radius) {
            radius = halfSize;
        }
        int unitX = units[1][index];
        int unitY = units[2][index];
        int tileX = unitX >> 6;
        int tileY = unitY >> 6;
        if (unitMap[tileX][tileY] == 0 || units[0][index] > 0 && units[0][index] < 32 && units[0][index] != 9) {
            unitMap[tileX][tileY] = (byte) (index + 1);
        }
        int reach = 1;
        for (int dir = 0; dir < directions.length; dir += 2) {
            int dx = radius * directions[dir];
            int dy = radius * directions[dir + 1];
            int pointX = unitX + dx;
            int pointY = unitY + dy;
            if (pointX != unitX || pointY != unitY) {
                int pointTileX = pointX >> 6;
                int pointTileY = pointY >> 6;
                // Unlike markUnit, negative types also spread to their neighbours here. Types 1 to
                // 31, 9 included, also take over neighbouring tiles held by other units.
                if ((pointTileX != tileX || pointTileY != tileY) && (pointTileX >= 0 && pointTileX <= mapMaxX
                        && pointTileY >= 0 && pointTileY <= mapMaxY
                        && Math.abs(pointTileX - tileX) <= reach && Math.abs(pointTileY - tileY) <= reach
                        && (unitMap[pointTileX][pointTileY] == 0
                        || units[0][index] > 0 && units[0][index] < 32))) {
                    unitMap[pointTileX][pointTileY] = (byte) (index + 1);
                }
            }
        }
    }

    private static final void markUnitTile(int index) {
        if (tileMap != null) {
            markUnit(index, tileMap);
        }
    }

    public void showNotify() {
        super.showNotify();
        visible = true;
        if (running) {
            needsRedraw = true;
        }
        try {
            // Any exception from resumeGame is dropped, so showNotify returns normally.
            resumeGame();
        } catch (Exception ignored) {}
    }

    private final void scrollSky() {
        if (skyWidth > 0) {
            int cloudDrift = this.cloudDrift;
            skyOffset -= cloudDrift;
            while (skyOffset < 0) {
                skyOffset += skyWidth;
            }
            while (skyOffset >= skyWidth) {
                skyOffset -= skyWidth;
            }
            int tries = 0;
            // When the drift is zero, a new one in -3..3 is drawn, at most 99 times. The offset
            // has already moved by the old value.
            while (this.cloudDrift == 0 && ++tries < 100) {
                this.cloudDrift = random.nextInt() % 4;
            }
            return;
        }
    }

    // Ids from musicStart on are music; with music set, the music track is played instead.
    public static final void playSound(int id, boolean music) {
        // At detail level 0 or below only music ids pass. Music ids pass only when music is set,
        // and then the music track plays whatever id was given.
        if (Settings.detailLevel < 1 && id < musicStart) {
            return;
        }
        if (!music && id >= musicStart) {
            return;
        }
        if (Settings.soundOn) {
            if (SoundPlayer.player == null) {
                // busy is false during prepareSounds and is restored to its old value afterwards.
                boolean wasBusy = busy;
                busy = false;
                GameMidlet.canvas.prepareSounds();
                busy = wasBusy;
                SoundPlayer.init(GameMidlet.canvas);
            }
            if (music) {
                id = musicStart;
            }
            SoundPlayer.play(id);
        }
    }

    public static final void playEffect(int id) {
        playSound(id, false);
    }

    public static void stopSound() {
        SoundPlayer.stop();
    }

    public static void resumeSound() {
        SoundPlayer.resume();
    }

    private final void swapView() {
        if (viewIndex != altViewIndex) {
            int previous = viewIndex;
            viewIndex = altViewIndex;
            altViewIndex = previous;
            // viewIndex must be 0..8 so that 8 - viewIndex indexes spriteDims. swapView sets the
            // offset to minus a third of the sprite height, while resetView sets it to plus a
            // third.
            int dimIndex = 8 - viewIndex;
            cameraOffset = -(spriteDims[dimIndex][3] / 3);
            targetCameraOffset = cameraOffset;
        }
    }

    private final void resetView() {
        viewIndex = altViewIndex;
        int dimIndex = 8 - viewIndex;
        // With a sprite height of 48, the camera height is 32 and the offset 16.
        cameraHeight = spriteDims[dimIndex][3] - spriteDims[dimIndex][3] / 3;
        targetCameraHeight = cameraHeight;
        cameraOffset = spriteDims[dimIndex][3] / 3;
        targetCameraOffset = cameraOffset;
    }

    final void updateZoom() {
        zoom = 2;
        // Zoom 3 needs both a width of 240 or more and a quality of 2 or more. targetZoom is set
        // to the same value, so there is no transition.
        if (screenWidth >= 240 && quality >= 2) {
            zoom = 3;
        }
        targetZoom = zoom;
    }

    // Shakes the view depending on the distance between the explosion and the player.
    private static final void shakeFromExplosion(int x, int y) {
        int playerX = units[1][playerIndex];
        int playerY = units[2][playerIndex];
        int distance = Math.abs(x - playerX);
        int distanceY = Math.abs(y - playerY);
        if (distance < distanceY) {
            distance = distanceY;
        }
        // The distance is the larger axis difference, scaled by two thirds with a floor of 64. The
        // strength 19200 / scaled therefore peaks at 300 and falls to 30 at a distance of 960. The
        // sound plays only when scaled is below 448.
        int scaled = distance * 2 / 3;
        if (scaled < 64) {
            scaled = 64;
        }
        if (scaled >> 6 < 7) {
            playEffect(5);
        }
        int strength = (int) (19200L / scaled);
        // A weaker blast never lowers a shake already running, but every blast restarts the timer
        // at 7.
        if (shakeStrength < strength) {
            shakeStrength = strength;
        }
        shakeTimer = 7;
    }

    private static final boolean canMoveAhead(int index, int distance) {
        // The direction passed is the unit's angle less 90, which is negative for angles below 90.
        return canMove(index, distance, units[9][index] - 90);
    }

    private static final void updateRate() {
        // A negative baseRate means unset. The first call stores the starting rate, so later calls
        // do not divide an already divided rate again.
        if (baseRate < 0) {
            baseRate = rate;
        }
        rate = baseRate;
        bonusTimer = 0;
        for (int y = 0; y <= mapMaxY; y++) {
            for (int x = 0; x <= mapMaxX; x++) {
                // Any tile 61 cuts the rate to an eighth of baseRate, so 800 becomes 100. Any tile
                // 62 sets bonusTimer.
                if (tileMap != null && tileMap[x][y] == 61) {
                    rate = baseRate >> 3;
                }
                if (tileMap != null && tileMap[x][y] == 62) {
                    bonusTimer = 152582;
                }
            }
        }
        currentRate = rate;
        rateChanged = false;
    }

    // hintGroups rows: first hint index, hint count, priority. A negative index picks an unshown hint at random.
    final void showHint(int group, boolean force, int index) {
        if (Settings.hintsOn && Settings.detailLevel >= 1 && !hintsSuppressed && !busy && !cutsceneActive) {
            try {
                // Forcing drops the current hint and uses priority 110 in place of the group's
                // own.
                if (force) {
                    currentHint = null;
                }
                if (messages == null || hintShown == null) {
                    return;
                }
                long now = System.currentTimeMillis();
                if (!Settings.hintsOn) {
                    return;
                }
                ensureHintsLoaded();
                int first = hintGroups[0][group];
                int count = hintGroups[1][group];
                int priority = hintGroups[2][group];
                if (force) {
                    priority = 110;
                }
                if (priority <= 0 || count <= 0 || first < 0) {
                    return;
                }
                if (currentHint != null && priority <= hintPriority) {
                    return;
                }
                // Hints of groups 0 and 7 come at most once per second unless forced.
                if (group == 0 || group == 7) {
                    if (!force && now < lastHintTime + 1000L) {
                        return;
                    }
                    lastHintTime = now;
                }
                // hintPriority is raised before the minimum check. A hint rejected there still
                // blocks later hints of equal or lower priority while currentHint is set.
                hintPriority = priority;
                if (minHintPriority() > priority) {
                    return;
                }
                int hint = 0;
                if (index < 0) {
                    boolean taken = true;
                    int tries = 0;
                    while (taken) {
                        // The remainder lies between -(count - 1) and count - 1, so its absolute
                        // value is already a valid offset.
                        int pick = Math.abs(random.nextInt() % count);
                        if (pick >= count) {
                            pick = count - 1;
                        }
                        hint = pick + first;
                        try {
                            taken = hintShown[hint];
                        } catch (Exception ignored) {}
                        tries++;
                        // After more than twice count tries where every pick was already shown,
                        // the group's flags are cleared so that the next pick ends the loop.
                        if (taken && tries > count * 2) {
                            for (int k = first; k < first + count; k++) {
                                try {
                                    hintShown[k] = false;
                                } catch (Exception ignored) {}
                            }
                        }
                    }
                } else {
                    hint = index + first;
                }
                try {
                    displayHint(hint);
                } catch (Exception ignored) {}
                try {
                    hintShown[hint] = true;
                } catch (Exception ignored) {}
            } catch (Exception ignored) {}
            return;
        }
    }

    // Shows a hint only as often as the detail level allows.
    final void showHintLimited(int group, boolean force, int index) {
        int base = 16;
        int groupSize = 16;
        int slot = index;
        if (slot < 0) {
            slot = 0;
        }
        // Each group owns 16 counters, starting at 16, and negative indexes share the counter of
        // slot 0. A counter index outside hintCounts lets the hint through without counting it.
        int counterIndex = base + group * groupSize + slot;
        int allowed = 1;
        // Detail levels 2 and below allow three showings per counter, level 3 allows two, and
        // level 4 or above allows one.
        int limit = 5 - Settings.detailLevel;
        if (limit < 1) {
            limit = 1;
        }
        if (limit > 3) {
            limit = 3;
        }
        try {
            if (Settings.hintCounts[counterIndex] >= limit) {
                allowed = 0;
            } else {
                Settings.hintCounts[counterIndex]++;
            }
        } catch (Exception ignored) {}
        if (allowed != 0) {
            showHint(group, force, index);
        }
    }

    // Shifts the channels of a palette by the given percentages.
    private static final void tintPalette(int index, int redPercent, int greenPercent, int bluePercent) {
        byte redDelta = (byte) redPercent;
        byte greenDelta = (byte) greenPercent;
        byte blueDelta = (byte) bluePercent;
        // The percentages are wrapped to a byte first, so only -128..127 keeps its value. 20 gives
        // a shift of 51, turning red 128 into 179. Each channel is clamped to 0..255 and the alpha
        // byte is kept.
        int redShift = redDelta * 255 / 100;
        int greenShift = greenDelta * 255 / 100;
        int blueShift = blueDelta * 255 / 100;
        int length = palettes[index].length;
        for (int k = 0; k < length; k++) {
            int color = palettes[index][k];
            int alpha = color & ~0xffffff;
            int red = (color & 0xff0000) >> 16;
            if (red < 0) {
                red += 256;
            }
            int green = (color & 0xff00) >> 8;
            if (green < 0) {
                green += 256;
            }
            int blue = color & 0xff;
            if (blue < 0) {
                blue += 256;
            }
            int newRed = red + redShift;
            if (newRed > 255) {
                newRed = 255;
            }
            if (newRed < 0) {
                newRed = 0;
            }
            int newGreen = green + greenShift;
            if (newGreen > 255) {
                newGreen = 255;
            }
            if (newGreen < 0) {
                newGreen = 0;
            }
            int newBlue = blue + blueShift;
            if (newBlue > 255) {
                newBlue = 255;
            }
            if (newBlue < 0) {
                newBlue = 0;
            }
            palettes[index][k] = alpha + (newRed << 16) + (newGreen << 8) + newBlue;
        }
    }

    private static final boolean hasFreeSlot(int type) {
        if (type >= unitTypeCount) {
            // Types from unitTypeCount on share the slots of type - unitTypeCount. Zero entries
            // are free.
            type -= unitTypeCount;
        }
        for (int slot = 0; slot < floorCount; slot++) {
            if (slots[type][slot] == 0) {
                return true;
            }
        }
        return false;
    }

    private final void drawFooter(Graphics graphics) {
        if (footerImage != null && overlayImage == null) {
            // The clip is reset to the full screen so that a clip left by earlier drawing does not
            // cut the footer. Anchor 20 is TOP | LEFT.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(footerImage, -(footerImage.getWidth() >> 1), screenHeight - footerImage.getHeight(), 20);
        }
    }

    static final void rotateUnit(int index, int delta) {
        int oldAngle = units[9][index];
        units[9][index] += delta;
        if (units[9][index] < 0) {
            units[9][index] += 360;
        }
        if (units[9][index] >= 360) {
            units[9][index] -= 360;
        }
        // Turning the player scrolls the sky.
        if (index == 0 && units[9][index] != oldAngle && skyWidth > 0) {
            // Only unit 0 scrolls the sky, by delta * 8 / skyScale, so 15 degrees with skyScale 4
            // shifts it by 30. A single add or subtract wraps the angle, so deltas must stay below
            // 360 in size.
            int shift = (units[9][index] - oldAngle << 3) / skyScale;
            skyOffset -= shift;
            while (skyOffset < 0) {
                skyOffset += skyWidth;
            }
            while (skyOffset >= skyWidth) {
                skyOffset -= skyWidth;
            }
            return;
        }
    }

    private static final void killUnit(int index) {
        // Only indexes 0 to 29 that hold a positive type are handled.
        if (index >= 0 && index < 30 && units[0][index] > 0) {
            int typeIndex = units[0][index] - 1;
            // Types below 32 with a positive entry 22 in the table are kept rather than removed,
            // and entry 21 is their threshold.
            if (unitTypes != null && typeIndex >= 0 && typeIndex < unitTypes.length && unitTypes[typeIndex][22] > 0
                    && units[0][index] < 32) {
                if (units[5][index] < unitTypes[typeIndex][21]) {
                    clearUnitMarks(index);
                    // Snaps the unit to the centre of its tile; positions are in 64ths of a tile.
                    units[1][index] = (units[1][index] >> 6 << 6) + 32;
                    units[2][index] = (units[2][index] >> 6 << 6) + 32;
                    if (units[0][index] < 9) {
                        units[3][index] = 60;
                    }
                    markUnitOccupancy(index);
                    // Setting units[5] to the threshold means this branch runs only once per unit.
                    units[5][index] = unitTypes[typeIndex][21];
                    units[15][index] = 0;
                    setHeightFlag(units[1][index] >> 6, units[2][index] >> 6, false);
                    GameMidlet.canvas.damageFlashEnd = System.currentTimeMillis() + 900L;
                }
            } else {
                // The type is zeroed last, so clearUnitMarks, onUnitDestroyed and setHeightFlag
                // still see the unit's data.
                GameMidlet.canvas.damageFlashEnd = System.currentTimeMillis() + 900L;
                clearUnitMarks(index);
                onUnitDestroyed(index);
                setHeightFlag(units[1][index] >> 6, units[2][index] >> 6, false);
                units[0][index] = 0;
            }
            return;
        }
    }

    // Returns the slot of the new unit, or -1 if none is free.
    private static final int spawnUnit(int type, int x, int y, int angle, int height) {
        int firstSlot = 0;
        // Types above 1 start at slot 1, so slot 0 is left to type 1 and lower.
        if (type > 1) {
            firstSlot = 1;
        }
        if (type == 9) {
            shakeFromExplosion(x, y);
        }
        short speed = 32;
        int frameDelay = 5;
        short health = 100;
        int moveX = 0;
        int moveY = 0;
        if (type != 1) {
            speed = 16;
        }
        int sprite = (type - 1) * 14 + 55;
        short baseHealth = health;
        int typeIndex = type - 1;
        short flags = 255;
        if (type >= 32) {
            health = 33;
            sprite = 34;
            speed = 160;
        } else if (heightEnabled && heightMap != null && type < 8) {
            height = heightMap[x >> 6][y >> 6];
        }
        short size = 60;
        if (unitTypes != null && typeIndex < unitTypes.length) {
            size = unitTypes[typeIndex][1];
            health = unitTypes[typeIndex][5];
            short armor = unitTypes[typeIndex][6];
            sprite = unitTypes[typeIndex][0];
            speed = unitTypes[typeIndex][3];
            flags = unitTypes[typeIndex][26];
        }
        // Types from 32 on keep size 16, whatever the type table says.
        if (type >= 32) {
            size = 16;
        }
        // Types below 9 use slots up to 21 only, which keeps the last eight slots for the other
        // types.
        int slotLimit = 30;
        if (type < 9) {
            slotLimit -= 8;
        }
        for (int slot = firstSlot; slot < slotLimit; slot++) {
            if (units[0][slot] == 0) {
                // Every attribute of the slot is cleared first, so rows not set below start at 0.
                for (int attr = 0; attr < units.length; attr++) {
                    units[attr][slot] = 0;
                }
                units[0][slot] = type;
                units[1][slot] = x;
                units[2][slot] = y;
                units[3][slot] = size;
                units[4][slot] = 0;
                units[6][slot] = sprite;
                units[8][slot] = height;
                units[9][slot] = angle;
                units[10][slot] = moveX;
                units[11][slot] = moveY;
                units[12][slot] = health;
                units[13][slot] = speed;
                units[14][slot] = frameDelay;
                units[26][slot] = flags;
                int tileX = x >> 6;
                int tileY = y >> 6;
                units[30][slot] = tileX;
                units[31][slot] = tileY;
                // A unit spawned below the ground of its tile is raised up to it.
                if (heightEnabled && heightMap != null && units[8][slot] < heightMap[tileX][tileY]) {
                    units[8][slot] = heightMap[tileX][tileY];
                }
                markUnitOccupancy(slot);
                // Types from 32 on and type 9 are also marked in tileMap.
                if (type >= 32 || type == 9) {
                    markUnitTile(slot);
                }
                updateUnitPosition(slot, 0);
                return slot;
            }
        }
        return -1;
    }

    // Lets ground units fall down to the height of the tile they stand on.
    private static final void applyGravity() {
        for (int index = 0; index < 30; index++) {
            // Every non-zero type below 9 is affected, negative ones included. units[4] is the
            // vertical speed and units[8] the height.
            if (units[0][index] != 0 && units[0][index] < 32 && units[0][index] < 9) {
                byte ground;
                if (heightEnabled && heightMap != null) {
                    ground = heightMap[units[1][index] >> 6][units[2][index] >> 6];
                } else {
                    ground = 0;
                }
                if (units[8][index] < ground) {
                    units[8][index] = ground;
                }
                if (units[8][index] > ground) {
                    // A unit within gravity of the ground lands at once. Otherwise its speed grows
                    // by gravity each tick, so from height 100 with gravity 4 the height goes 96,
                    // 88, 76.
                    if (units[8][index] - ground <= gravity) {
                        units[8][index] = ground;
                    } else {
                        units[4][index] -= gravity;
                        units[8][index] += units[4][index];
                        if (units[8][index] < ground) {
                            units[8][index] = ground;
                        }
                    }
                }
                if (units[8][index] == ground) {
                    units[4][index] = 0;
                }
            }
        }
    }

    // The flag is held in the parity of the height value, inverted from 126 on.
    private static final boolean hasHeightFlag(int x, int y) {
        if (heightMap == null) {
            return false;
        }
        int value = heightMap[x][y];
        if (value < 0) {
            value = -value;
        }
        // Odd magnitudes carry the flag below 126 and even ones from 126 on, so setHeightFlag only
        // moves a magnitude between 126 and 127 and never past the byte limit. 10 reads false, 9
        // true, 126 true and 127 false.
        return value >> 1 << 1 != value ^ value >= 126;
    }

    private static final boolean tryMoveUnit(int index, int tileX, int tileY, int height) {
        boolean allowed = true;
        if (tileX >= 0 && tileX <= mapMaxX && tileY >= 0 && tileY <= mapMaxY) {
            if (allowed && heightEnabled && heightMap != null && units[0][index] < 32) {
                // Ground units may step up by at most gravity: from height 10 with gravity 8, a
                // tile of height 20 is refused. Under a roof, the top of the unit plus its
                // clearance must not pass roofMap + 64 * floorCount. The clearance is playerHeight
                // + 4 for the player and 100 for any other unit.
                if (height + gravity < heightMap[tileX][tileY]) {
                    allowed = false;
                } else if (roofMap != null && roofEnabled != 0 && (roofMask == null || roofMask[tileX][tileY] != 0)) {
                    int top = height;
                    if (top < heightMap[tileX][tileY]) {
                        top = heightMap[tileX][tileY];
                    }
                    int clearance = 100;
                    if (index == playerIndex) {
                        clearance = playerHeight + 4;
                    }
                    if (top + clearance > roofMap[tileX][tileY] + 64 * floorCount) {
                        allowed = false;
                    }
                }
            }
            if (allowed && heightEnabled && heightMap != null && units[0][index] >= 32) {
                // Types from 32 on must stay strictly above the ground and below the roof.
                if (height <= heightMap[tileX][tileY]) {
                    allowed = false;
                } else if (roofMap != null && roofEnabled != 0 && (roofMask == null || roofMask[tileX][tileY] != 0)
                        && height >= roofMap[tileX][tileY] + 64 * floorCount) {
                    allowed = false;
                }
            }
            if (allowed && (!isFree(blockMap, index, tileX, tileY) || !isFree(wallMap, index, tileX, tileY)
                    || !isClearOfUnits(index, tileX, tileY))) {
                allowed = false;
            }
            // units[30] and units[31] change only when the move is allowed. Tiles outside the map
            // are always refused.
            if (allowed) {
                units[30][index] = tileX;
                units[31][index] = tileY;
            }
            return allowed;
        }
        return false;
    }
}
