import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Canvas that renders the pseudo-3D view (floor, walls, sprites, texture spans) and the scrolling text box.
public class GameCanvas extends FullCanvas implements Runnable {
    int screenHeight;
    int screenWidth = getWidth();
    int centerX;
    static long frameTime;
    static int counter;
    Image image;
    static short[][] levelData;
    boolean dirty2;
    boolean enabled;
    int status;
    boolean flashing;
    static int[] shiftTable;
    static short[][] cellInfoTable;
    static short[][] menuSprites;
    static short[][] spriteInfo;
    boolean hideSelected;
    boolean scrollPending;
    Font2 font2;
    static int heightOffset;
    static int[][] lightRows;
    static int cellFieldCols;
    static int referenceCols;
    int pageHeight;
    static int shiftBits;
    static int renderMode2;
    static int brightness;
    static short[] fogTable;
    static short[] slopeTable;
    static int clipBottom;
    static int clipLeft;
    static int playerIndex;
    static final int projectionShift;
    static byte[][] ceilMap;
    static int[][] unitData;
    static byte[][] ceilHeightMap;
    String[] helpText;
    static short[][] cellGrid;
    boolean hasOverflow;
    static int ceilTexture;
    static int viewHeight;
    static int rowStride;
    /**
     * Pixels are addressed as row * rowStride + column; each renderer draws one column from top to
     * bottom.
     */
    static int[] frameBuffer;
    int charLimit;
    static int[] skyPixels;
    static int skyWidth;
    int firstItem;
    boolean showAll;
    static int[][] palettes;
    static int[] depthTable;
    boolean highlightOn;
    static int[][] paletteCache;
    static byte[][] spriteMask;
    static boolean flipped;
    int menuTop;
    int selectedRow;
    int selectedItem;

    private static final void renderFloor(int top, int bottom, int offset, int xFactor, int zFactor, int yLimit, int decay, int halfHeight) {
        int[] wrapTable = shiftTable;
        int[][] hits = lightRows;
        int[] buf = frameBuffer;
        int[][] palettesRef = palettes;
        int[] sky = skyPixels;
        short[][] shadeTable = levelData;
        int pxAddress = unitData[1][playerIndex];
        int pzAddress = unitData[2][playerIndex];
        int rotY = unitData[8][playerIndex] + heightOffset;
        int[] rTable = depthTable;
        // Java's + binds tighter than <<, so this shifts by 5 + shiftBits; with shiftBits 1 and
        // viewHeight 80 it gives 80 << 6 = 5120.
        int yAddress = viewHeight << 6 + shiftBits - 1;
        int hitIndex = 0;
        int yMax = rowStride * viewHeight;
        int heightCopy = viewHeight;
        int floorHeight = ceilHeightMap[unitData[1][playerIndex] >> 6][unitData[2][playerIndex] >> 6];
        int originY = floorHeight + cellFieldCols * 64 - rotY;
        int minX = top - rowStride;
        int spanLeft = 0;
        int distance = 0;
        int floorTexture = ceilMap == null ? ceilTexture : (int) ceilMap[unitData[1][playerIndex] >> 6][unitData[2][playerIndex] >> 6];
        int[] rowData = palettesRef[floorTexture];
        int[] rowData2 = palettesRef[cellInfoTable[8][floorTexture]];
        int startPos = top - rowStride;
        int step = -1;
        int shade = 32;
        short[] tTable = fogTable;
        // each hit entry: [0] distance, [1] floor height, [4] texture column, [5] texture; [8] receives the drawn extent
        int[] hit = hits[hitIndex];
        int[] firstHit = hit;
        int stride = rowStride;
        int pos = startPos;
        rows: while ((pos += stride) < yMax) {
            int depth;
            if (originY <= 0) {
                // no floor below the eye: treat as infinitely far
                depth = 2147483645;
            } else {
                step++;
                // The long product keeps the multiplication from overflowing before the shift.
                int rawDepth = (int) ((long) rTable[step] * originY >> 2);
                shade = (tTable[rawDepth >> 4] * brightness >> 4) + 9;
                // If depth falls by more than 4 from the previous row, the floor is taken to be
                // out of sight: originY of -1 makes every later row infinitely far, and pos steps
                // back so this row is redone under that rule.
                if (rawDepth < distance && rawDepth + 4 < distance) {
                    originY = -1;
                    pos -= rowStride;
                    continue;
                }
                distance = rawDepth;
                depth = (int) ((long) rawDepth * yLimit >> 16);
            }
            int[] passed;
            do {
                // The floor of the current hit shows on this row while depth is below that hit's
                // distance; otherwise the next hit is taken.
                if (depth < hit[0]) {
                    // Reaching bottom ends the column, with clipLeft one past the largest index
                    // drawn so far.
                    if (depth >= bottom) {
                        clipLeft = minX + 1;
                        return;
                    }
                    if (pos > minX) {
                        minX = pos;
                    }
                    if (floorTexture == 0) {
                        int skyX;
                        // Repeated subtraction stands in for modulo and only lowers values, so
                        // offset and skyIndex must not be negative.
                        for (skyX = offset; skyX >= skyWidth; skyX -= skyWidth) {}
                        int skyIndex;
                        for (skyIndex = skyX + step * skyWidth; skyIndex >= sky.length; skyIndex -= skyWidth) {}
                        if (pos >= 0 && pos < yMax) {
                            buf[pos] = sky[skyIndex];
                            buf[pos + 1] = sky[skyIndex + 1];
                        }
                        continue rows;
                    }
                    // Player position plus view direction times depth; the low 6 bits are the
                    // place inside a cell, matching the >> 6 used for cell lookup, and shiftTable
                    // maps them into a texture row 32 entries wide.
                    int mapX = pxAddress + (xFactor * depth >> 19);
                    int mapY = pzAddress - (zFactor * depth >> 19);
                    int texU = wrapTable[mapX & 0x3f];
                    int texV = wrapTable[mapY & 0x3f];
                    if (pos >= 0 && pos < yMax) {
                        int color = rowData[texV * 32 + texU];
                        if (shade < 32) {
                            color = shadeColor(color, shade);
                        }
                        buf[pos] = color;
                        buf[pos + 1] = color;
                    }
                    continue rows;
                }
                if (hit[5] != floorTexture) {
                    floorTexture = hit[5];
                    rowData = palettesRef[floorTexture];
                }
                // Passing a hit stores in its slot 8 how far down the column has been drawn; hits
                // at the same height are passed in one go, and a different height ends the loop
                // with a possible wall.
                hitIndex++;
                passed = hit;
                hit = hits[hitIndex];
                passed[8] = minX;
            } while (passed[1] == floorHeight);
            int wallHeight = passed[1];
            // Only a drop in height draws a wall face; a rise just changes the floor level.
            if (wallHeight < floorHeight) {
                int wallDepth = (int) ((long) passed[0] * decay >> 19);
                if (wallDepth < distance) {
                    distance = wallDepth;
                }
                // The whole sum is shifted by projectionShift, because >> binds looser than + and
                // -; the products stay in int.
                int wallTop = yAddress + slopeTable[wallDepth] * rotY - (cellFieldCols * slopeTable[wallDepth] << 6)
                        - wallHeight * slopeTable[wallDepth] >> projectionShift;
                int wallEnd = wallTop * stride + top;
                // span counts wall rows from the current row down to wallTop; step moves past them
                // so depth lookups resume below the wall.
                int span = 1 - step + wallTop;
                if (span > 1) {
                    step += span - 1;
                    pos -= stride;
                    short texStep = tTable[wallDepth];
                    shade = scaleSize(texStep);
                    short[] texCoords = shadeTable[texStep];
                    int texColumn = wrapTable[passed[4]];
                    int[] wallPalette = palettesRef[cellInfoTable[8][floorTexture]];
                    // Reduces span to its phase within one texture repeat of texStep rows; each
                    // pass of the outer loop then draws one full repeat until wallEnd.
                    for (; span >= texStep; span -= texStep) {}
                    while (pos < wallEnd) {
                        while (--span >= 0) {
                            if ((pos += stride) < yMax) {
                                int color = wallPalette[texCoords[span] + texColumn];
                                if (shade < 32) {
                                    color = shadeColor(color, shade);
                                }
                                buf[pos] = color;
                                buf[pos + 1] = color;
                            }
                        }
                        span = texStep;
                    }
                    if (pos > minX) {
                        minX = pos;
                    }
                }
            }
            // After a height step the new level becomes the current floor, and pos and step move
            // back one row so the same row is tested again against it.
            floorHeight = wallHeight;
            originY = floorHeight + cellFieldCols * 64 - rotY;
            pos -= stride;
            step--;
        }
        // drawSprite starts its dithered columns at this index.
        clipLeft = minX + 1;
    }

    /**
     * Draws the sprite of grid cell cy into column x, clipped to minPos, to clipLeft and
     * clipBottom when dither applies, and to the rows after lowerEnd up to cloudEnd.
     */
    private static final void drawSprite(int[] buf, int cy, int row, int angle, int z, int srcOffset, int minPos, int x, boolean dither, int cloudEnd, int lowerEnd) {
        int doubleWidth = renderMode2 > 2 ? 1 : 0;
        int stride = rowStride;
        // An id of zero means the cell has no sprite.
        if (cellGrid[cy][cellFieldCols] != 0) {
            int spriteId = cellGrid[cy][cellFieldCols];
            // a negative id may switch to a neighbouring frame when flipped
            if (spriteId < 0) {
                spriteId = -spriteId;
                if (flipped) {
                    if ((spriteInfo[spriteId][8] & 4) != 0) {
                        spriteId++;
                    } else if ((spriteInfo[spriteId][8] & 0x10) != 0) {
                        spriteId--;
                    }
                }
            }
            int baseY = row;
            if (spriteMask[spriteId] == null) {
                return;
            }
            // 1365 is about 65536 / 48, so this divides by 48, the sprite texture height; the
            // shift is by 16 + shiftBits because + binds first.
            int spriteTop = baseY - (int) ((cellGrid[cy][cellFieldCols + 1] + (cellFieldCols - referenceCols) * 32) * z * 1365L >> 16 + shiftBits);
            // Angle 0 to 63 maps to -24 to 23 around the sprite centre; angle 32 on a sprite 40
            // wide with no offset gives column 20.
            int column = (angle * 48 >> 6) - 24 + (spriteInfo[spriteId][2] >> 1) - spriteInfo[spriteId][6];
            if (spriteTop < viewHeight && column >= 0 && column < spriteInfo[spriteId][2]) {
                int skipped = 0;
                int height = (int) (spriteInfo[spriteId][3] * srcOffset * 1365 + frameTime >> 16);
                if (spriteTop < 0) {
                    skipped = -spriteTop;
                    spriteTop = 0;
                    height -= skipped;
                }
                int start = spriteTop * rowStride + x;
                int end = start + height * rowStride;
                if (end > minPos) {
                    end = minPos;
                }
                // texRow starts one below the first visible row because the draw loop increments
                // it before use.
                int texRow = skipped - 1;
                // With dither on, mode 2 clips only odd columns; other modes always clip.
                if (dither && (renderMode2 == 2 && x >> 1 << 1 != x || renderMode2 != 2)) {
                    int limitTop = clipLeft;
                    while (start < limitTop) {
                        start += stride;
                        texRow++;
                    }
                    if (end > clipBottom) {
                        end = clipBottom;
                    }
                }
                int firstRow = lowerEnd + stride;
                while (start < firstRow) {
                    start += stride;
                    texRow++;
                }
                if (end > cloudEnd) {
                    end = cloudEnd;
                }
                short width = spriteInfo[spriteId][2];
                byte[] pixels = spriteMask[spriteId];
                int[] palette = paletteCache[spriteId];
                int shade = scaleSize(z >> shiftBits);
                // Flag 8 draws the sprite unshaded.
                if ((spriteInfo[spriteId][8] & 8) != 0) {
                    shade = 32;
                }
                if (srcOffset <= 0) {
                    return;
                }
                // Each screen row advances 48 / srcOffset texture rows; srcOffset 96 shows each
                // texture row on two screen rows.
                int scale = 65536 / srcOffset;
                int texHeight = 48;
                int pos = start;
                while ((pos += stride) < end) {
                    texRow++;
                    int color = palette[pixels[(texRow * texHeight * scale >> 16) * width + column]];
                    // Palette entry 0 is transparent.
                    if (color != 0) {
                        if (shade < 32) {
                            color = shadeColor(color, shade);
                        }
                        buf[pos] = color;
                        if (doubleWidth != 0) {
                            buf[pos + 1] = color;
                        }
                    }
                }
                return;
            }
        }
    }

    private final void drawMenu2(Graphics g) {
        try {
            g.setClip(0, 0, this.screenWidth, screenHeight);
            int fh = font2.lineHeight();
            g.setFont(Display2.textFont);
            int res = selectedItem + 1;
            int res2 = selectedRow + 1;
            int lastx = 0;
            int chy = pageHeight / font2.lineHeight();
            // At most chy lines fit on a page; the box is never shorter than 4 lines, while
            // realHgt, at least 1, sizes the block the text is centred in.
            int showlns = helpText.length - this.firstItem;
            if (showlns > chy) {
                showlns = chy;
            }
            int realHgt = showlns;
            if (realHgt < 1) {
                realHgt = 1;
            }
            if (showlns < 4) {
                showlns = 4;
            }
            int boxHgt = fh * showlns;
            int txtHgt = fh * realHgt;
            int y = menuTop + 6;
            int wid = this.screenWidth;
            int hgt = boxHgt + 7 + (font2.lineHeight() >> 1);
            // hasOverflow is worked out once per scroll request, on the first paint after it.
            if (scrollPending) {
                hasOverflow = res2 > centerX;
            }
            scrollPending = false;
            int left = 0;
            int sideSprite = 16;
            // round the box height up to whole side tiles
            if (menuSprites[sideSprite][3] > 0) {
                // Worked example: hgt 50 with 16-pixel tiles gives 4 tiles, so 64 pixels.
                int tiles = hgt / menuSprites[sideSprite][3];
                if (menuSprites[sideSprite][3] * tiles < hgt) {
                    tiles++;
                }
                hgt = tiles * menuSprites[sideSprite][3];
            }
            int topSprite = 38;
            short extraHgt = menuSprites[topSprite][3];
            // Centres box and top strip together; the sum is halved because >> binds looser than
            // -.
            int boxTop = screenHeight - hgt - extraHgt >> 1;
            int textY = boxTop + (hgt - txtHgt >> 1);
            g.setColor(0);
            g.fillRect(left, boxTop, wid, hgt);
            if (menuSprites[sideSprite][3] > 0) {
                for (int offsetY = 0; offsetY < hgt; offsetY += menuSprites[sideSprite][3]) {
                    drawSpriteAt(g, sideSprite, 0, boxTop + offsetY, 20);
                    drawSpriteAt(g, sideSprite - 1, this.screenWidth - menuSprites[sideSprite - 1][2], boxTop + offsetY, 20);
                }
            }
            g.setColor(156, 158, 148);
            g.fillRect(left, boxTop, wid, 1);
            g.fillRect(left, boxTop + hgt - 1, wid, 1);
            g.setColor(0);
            g.fillRect(left, boxTop + hgt, wid, 1);
            int tileCount = 0;
            if (extraHgt > 0) {
                for (int tileX = 0; tileX < this.screenWidth; tileX += menuSprites[topSprite][2]) {
                    drawSpriteAt(g, topSprite, tileX, boxTop - extraHgt, 20);
                }
            }
            int line = 0;
            // line starts as the character count of the lines above the page, so charLimit counts
            // from the very first line.
            for (int i = 0; i < this.firstItem; i++) {
                line += helpText[i].length();
            }
            int lx = 0;
            int ly = 0;
            int stPos = this.firstItem;
            // text is revealed character by character up to charLimit
            for (; stPos < helpText.length && lastx < chy; lastx++, stPos++) {
                int curWid = this.screenWidth - font2.stringWidth(helpText[stPos]) >> 1;
                // A negative count means this line is not reached yet, so it is neither drawn nor
                // moves the cursor.
                int charReal = charLimit - line;
                if (charReal > helpText[stPos].length()) {
                    charReal = helpText[stPos].length();
                }
                if (charReal >= 0) {
                    if (!hideSelected || showAll) {
                        font2.drawSubstring(g, helpText[stPos], 0, charReal, curWid, textY, 20);
                    }
                    lx = curWid + font2.substringWidth(helpText[stPos], 0, charReal);
                    ly = textY;
                }
                line += helpText[stPos].length();
                textY += fh;
            }
            g.setColor(65280);
            if (!highlightOn) {
                g.setColor(16776368);
            }
            int cursorW = font2.charWidth(' ');
            int cursorH = font2.lineHeight();
            // The cursor shows while text is still being revealed, and after that only while
            // flashing.
            if (!hideSelected && (flashing || charLimit < line)) {
                g.fillRect(lx, ly, cursorW, cursorH);
            }
            // Each paint reveals two more characters.
            charLimit += 2;
            return;
        } catch (Exception ex) {
        }
    }

    // renderMode2 > 2 writes every pixel twice (double-width columns)
    private static final void copyRow(int[] dst, int[] texCache, short[] tex, int idx, int end, int width, int offs, int shade) {
        // Fills one column from idx + stride up to but not including end; width is
        // pre-incremented, so the first texel read is tex[width + 1]. A shade below 32 scales each
        // channel by shade/32 within its own byte, so shade 16 turns 0x804020 into 0x402010.
        int stride = rowStride;
        if (renderMode2 > 2) {
            if (shade < 32) {
                int i = idx;
                while ((i += stride) < end) {
                    width++;
                    int color = texCache[tex[width] + offs];
                    int shaded = ((color & 0xff0000) * shade >> 5 & 0xff0000) + ((color & 0xff00) * shade >> 5 & 0xff00)
                            + ((color & 0xff) * shade >> 5 & 0xff);
                    dst[i] = shaded;
                    dst[i + 1] = shaded;
                }
                return;
            }
            int i = idx;
            while ((i += stride) < end) {
                width++;
                dst[i] = texCache[tex[width] + offs];
                dst[i + 1] = dst[i];
            }
            return;
        }
        if (shade < 32) {
            int i = idx;
            while ((i += stride) < end) {
                width++;
                int color = texCache[tex[width] + offs];
                dst[i] = ((color & 0xff0000) * shade >> 5 & 0xff0000) + ((color & 0xff00) * shade >> 5 & 0xff00)
                        + ((color & 0xff) * shade >> 5 & 0xff);
            }
            return;
        }
        int i = idx;
        while ((i += stride) < end) {
            width++;
            dst[i] = texCache[tex[width] + offs];
        }
    }

    /**
     * Walks up the column, stopping above end and reading tex backwards.
     */
    private static final void copyRowBackward(int[] dst, int[] texCache, short[] tex, int idx, int end, int width, int offs, int shade) {
        int stride = rowStride;
        if (renderMode2 > 2) {
            if (shade < 32) {
                int i = idx;
                while ((i -= stride) > end) {
                    width--;
                    int color = texCache[tex[width] + offs];
                    int shaded = ((color & 0xff0000) * shade >> 5 & 0xff0000) + ((color & 0xff00) * shade >> 5 & 0xff00)
                            + ((color & 0xff) * shade >> 5 & 0xff);
                    dst[i] = shaded;
                    dst[i + 1] = shaded;
                }
                return;
            }
            int i = idx;
            while ((i -= stride) > end) {
                width--;
                dst[i] = texCache[tex[width] + offs];
                dst[i + 1] = dst[i];
            }
            return;
        }
        if (shade < 32) {
            int i = idx;
            while ((i -= stride) > end) {
                width--;
                int color = texCache[tex[width] + offs];
                dst[i] = ((color & 0xff0000) * shade >> 5 & 0xff0000) + ((color & 0xff00) * shade >> 5 & 0xff00)
                        + ((color & 0xff) * shade >> 5 & 0xff);
            }
            return;
        }
        int i = idx;
        while ((i -= stride) > end) {
            width--;
            dst[i] = texCache[tex[width] + offs];
        }
    }

    // palette index 0 is transparent
    private static final void drawTexturedRow(int[] dst, byte[] srcRow, int[] palette, int row, int end, int clipLeft, int clipRight, int shapeID, int shade, int textureID, int srcHeight) {
        // The source row is clipLeft * srcHeight / textureID, shapeID is the source row width and
        // clipRight the column; clipLeft is pre-incremented for each output row. A textureID of
        // zero or less draws nothing.
        int i = row;
        int stride = rowStride;
        try {
            if (textureID <= 0) {
                return;
            }
            int z = 65536 / textureID;
            if (renderMode2 > 2) {
                if (shade < 32) {
                    int j = row;
                    while ((j += stride) < end) {
                        clipLeft++;
                        int color = palette[srcRow[(clipLeft * srcHeight * z >> 16) * shapeID + clipRight]];
                        if (color != 0) {
                            int shaded = ((color & 0xff0000) * shade >> 5 & 0xff0000) + ((color & 0xff00) * shade >> 5 & 0xff00)
                                    + ((color & 0xff) * shade >> 5 & 0xff);
                            dst[j] = shaded;
                            dst[j + 1] = shaded;
                        }
                    }
                    return;
                }
                int j = row;
                while ((j += stride) < end) {
                    clipLeft++;
                    int color = palette[srcRow[(clipLeft * srcHeight * z >> 16) * shapeID + clipRight]];
                    if (color != 0) {
                        dst[j] = color;
                        dst[j + 1] = color;
                    }
                }
                return;
            }
            if (shade < 32) {
                int j = row;
                while ((j += stride) < end) {
                    clipLeft++;
                    int color = palette[srcRow[(clipLeft * srcHeight * z >> 16) * shapeID + clipRight]];
                    if (color != 0) {
                        dst[j] = ((color & 0xff0000) * shade >> 5 & 0xff0000) + ((color & 0xff00) * shade >> 5 & 0xff00)
                                + ((color & 0xff) * shade >> 5 & 0xff);
                    }
                }
                return;
            }
            int j = row;
            while ((j += stride) < end) {
                clipLeft++;
                int color = palette[srcRow[(clipLeft * srcHeight * z >> 16) * shapeID + clipRight]];
                if (color != 0) {
                    dst[j] = color;
                }
            }
            return;
        } catch (Exception ex) {
        }
    }

    /**
     * Walks up the column while the source row still advances, so the image comes out upside down
     * compared with drawTexturedRow.
     */
    private static final void drawTexturedRowBackward(int[] dst, byte[] srcRow, int[] palette, int row, int end, int clipLeft, int clipRight, int shapeID, int shade, int textureID, int srcHeight) {
        int i = row;
        int stride = rowStride;
        try {
            if (textureID <= 0) {
                return;
            }
            int z = 65536 / textureID;
            if (renderMode2 > 2) {
                if (shade < 32) {
                    int bTmp = row;
                    while ((bTmp -= stride) > end) {
                        clipLeft++;
                        int color = palette[srcRow[(clipLeft * srcHeight * z >> 16) * shapeID + clipRight]];
                        if (color != 0) {
                            int shaded = ((color & 0xff0000) * shade >> 5 & 0xff0000) + ((color & 0xff00) * shade >> 5 & 0xff00)
                                    + ((color & 0xff) * shade >> 5 & 0xff);
                            dst[bTmp] = shaded;
                            dst[bTmp + 1] = shaded;
                        }
                    }
                    return;
                }
                int bTmp = row;
                while ((bTmp -= stride) > end) {
                    clipLeft++;
                    int color = palette[srcRow[(clipLeft * srcHeight * z >> 16) * shapeID + clipRight]];
                    if (color != 0) {
                        dst[bTmp] = color;
                        dst[bTmp + 1] = color;
                    }
                }
                return;
            }
            if (shade < 32) {
                int bTmp = row;
                while ((bTmp -= stride) > end) {
                    clipLeft++;
                    int color = palette[srcRow[(clipLeft * srcHeight * z >> 16) * shapeID + clipRight]];
                    if (color != 0) {
                        dst[bTmp] = ((color & 0xff0000) * shade >> 5 & 0xff0000) + ((color & 0xff00) * shade >> 5 & 0xff00)
                                + ((color & 0xff) * shade >> 5 & 0xff);
                    }
                }
                return;
            }
            int bTmp = row;
            while ((bTmp -= stride) > end) {
                clipLeft++;
                int color = palette[srcRow[(clipLeft * srcHeight * z >> 16) * shapeID + clipRight]];
                if (color != 0) {
                    dst[bTmp] = color;
                }
            }
            return;
        } catch (Exception ex) {
        }
    }

    /**
     * Draws cellFieldCols stacked segments bottom-up in column row, each textured from its cell
     * entry, then the cell's sprite, then hands on to drawCeilingPairs or drawFloorRow.
     */
    private static final void drawSpriteLayer(int row, int maxRow, int y, int colLimit, int cloudEnd, int translucencyID, int bgFogStart, int endSize, int endDarkness) {
        int shade = scaleSize(maxRow);
        int[] wrapTable = shiftTable;
        int[][] upperTex = palettes;
        short[][] stepTable = levelData;
        int rotY = unitData[8][playerIndex] + heightOffset;
        int rowMax = rowStride * viewHeight;
        int lastColumn = cellFieldCols - 1;
        int spriteMul = cellFieldCols * y >> shiftBits;
        int offset = (viewHeight >> 1) + (y * rotY >> 6 + shiftBits);
        int clampedSize = maxRow;
        // Segment heights index levelData, so they are capped at its last entry.
        if (clampedSize >= levelData.length) {
            clampedSize = levelData.length - 1;
        }
        int cellSize = clampedSize;
        int half = cellFieldCols >> 1;
        // Worked example: cellFieldCols 4, spriteMul 100, cellSize 20 gives segments of 30, 20, 20
        // and 30 from the bottom, summing to spriteMul; an odd count takes another half cell off
        // the first.
        int lowerOffset = (spriteMul >> 1) - (half - 1) * cellSize;
        if (half << 1 < cellFieldCols) {
            lowerOffset -= cellSize >> 1;
        }
        if (lowerOffset >= levelData.length) {
            lowerOffset = levelData.length - 1;
        }
        int segLen = lowerOffset;
        // yPos0 is the top of the current segment; yPos1 stays the bottom of the first one, at
        // offset.
        int yPos0 = offset - segLen;
        int yPos1 = yPos0 + segLen;
        int xPos = 0;
        int topOffset = wrapTable[cloudEnd];
        for (int i = 0; i < cellFieldCols; i++) {
            if (i == lastColumn) {
                // the last segment takes the height that is left
                int segEnd = yPos0 + lowerOffset;
                lowerOffset = spriteMul;
                if (lowerOffset >= levelData.length) {
                    lowerOffset = levelData.length - 1;
                }
                segLen = lowerOffset;
                yPos0 = segEnd - lowerOffset;
            }
            int mem = 0;
            // Rows cut off above the screen are skipped in the texture by reducing mem modulo the
            // segment height; the -1 matches copyRow's pre-increment.
            if (yPos0 < 0) {
                mem = -yPos0;
                segLen -= mem;
                yPos0 = 0;
            }
            if (yPos0 + segLen > viewHeight) {
                segLen = viewHeight - yPos0;
            }
            int startTPos = yPos0 * rowStride + row;
            int endTPos = segLen * rowStride + startTPos;
            for (; mem >= lowerOffset; mem -= lowerOffset) {}
            mem--;
            xPos = startTPos - rowStride;
            short ceilTex = cellGrid[colLimit][i];
            if (yPos0 < viewHeight) {
                copyRow(frameBuffer, upperTex[ceilTex], stepTable[lowerOffset], xPos, endTPos, mem, topOffset, shade);
            }
            // Mode 2 even columns store one past the bottom of the lowest segment and one past the
            // top of the highest, for the odd neighbour to use.
            if (renderMode2 == 2 && row >> 1 << 1 == row) {
                if (i == 0) {
                    clipBottom = endTPos + 1;
                }
                if (i == cellFieldCols - 1) {
                    clipLeft = xPos + 1;
                }
            }
            // odd columns in mode 2 repeat the edge pixels of the neighbouring even column
            if (renderMode2 == 2 && row >> 1 << 1 != row) {
                int cellRow = rowStride;
                int drawLower = endTPos;
                int hm = clipBottom;
                // If the stored bottom lies outside the buffer, the odd column copies the row
                // above its own edge; likewise the row below when clipLeft is negative.
                if (hm >= rowMax) {
                    hm = endTPos - cellRow;
                }
                int mode = clipBottom;
                int[] rTable = frameBuffer;
                if (i == 0) {
                    for (; drawLower < mode; drawLower += cellRow) {
                        rTable[drawLower] = rTable[hm];
                    }
                }
                int drawUpper = xPos;
                int hm2 = clipLeft;
                if (hm2 < 0) {
                    hm2 = xPos + cellRow;
                }
                int mode2 = clipLeft;
                if (i == cellFieldCols - 1) {
                    for (; drawUpper > mode2; drawUpper -= cellRow) {
                        rTable[drawUpper] = rTable[hm2];
                    }
                }
            }
            spriteMul -= lowerOffset;
            lowerOffset = cellSize;
            yPos0 -= lowerOffset;
            segLen = lowerOffset;
        }
        drawSprite(frameBuffer, colLimit, yPos1, cloudEnd, y, lowerOffset, rowMax, row, true, rowMax + row, -rowStride + row);
        // Above mode 1 only even columns make this call.
        if (renderMode2 > 1) {
            if (row >> 1 << 1 == row) {
                drawCeilingPairs(frameBuffer, rotY, yPos0 + lowerOffset, xPos, row, bgFogStart, endSize, endDarkness, translucencyID, yPos1);
            }
        } else {
            drawFloorRow(frameBuffer, rotY, yPos0 + lowerOffset, xPos, row, bgFogStart, endSize, endDarkness, translucencyID, yPos1);
        }
    }
}
