import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable
{
    int cameraX;
    int cameraY;
    static int screenIndex;
    static String[][] textTables;
    String[] textLines;
    static int menuIndex;
    boolean active;
    static short[][] spriteInfo;
    boolean debugScreen;
    long weaponStartTime;
    static int selectedItem;
    static int[][] antList;
    static int savedSliceCount;
    static int numCellsTall;
    static int visHeight;
    static int maximumNumEntities;
    int screenTicks;
    static short[] baseTable;
    static short[] htTable;
    static int frame_skip;
    static int xh;
    static int viewerIndex;
    static boolean fogEnabled;
    static byte[][] floorLevels;
    static byte[][] wallMapA;
    static byte[][] wallMapB;
    static byte[][] itemLevel;
    static byte[][] colorLevel;
    static byte[][] automap;
    static int[][] unitList;
    static byte[][] ceilMap;
    static byte[][] cellEntry;
    static byte[][] powerupLevel;
    String[] fbText;
    static short[][] unitTypes;
    static short[][] cellGrid;
    boolean waitForUpdate;
    static int jumpInit;
    static int celling;
    static int blinkCount;
    static int noOfItems;
    static int rbSize;
    static int[] angleTable;
    static byte gameDifficulty;
    int screenScroll;
    static int nextNodeY;
    static int[][] entityList;
    static int scanCount;
    static boolean reducedColors;
    static int[][] paletteCache;
    static byte[][] spriteData;
    static int maxCX;
    static int maxCellX;
    static int maxCY;
    static int maxCellY;

    /**
     * Casts one screen column through the map, collecting wall slices and
     * objects until a wall stops the ray, then draws the column.
     */
    private static final void sweepLightRay(long longDist, long longDistB, int xd, int yd, int s1, int s2, int s3, int edge, int galt, int gWest, int column, int cellX, int cellY, int adjust, int cellXB, int cellYB)
    {
        // ry1: the crossing at (cellX, cellY) is the nearer one; ry2: the crossing at (cellXB, cellYB) is
        boolean ry1 = longDistB <= longDist && longDistB < 1999999999L;
        boolean ry2 = longDist <= longDistB && longDist < 1999999999L;
        int viewX = unitList[1][viewerIndex];
        int viewY = unitList[2][viewerIndex];
        int[][] retBuffer = antList;
        int[][] thmList = entityList;
        int hitLayer = 0;
        int hit = 0;
        int hitOffset = 0;
        int hitValue = 0;
        int objectStart = 0;
        int sliceCount = 0;
        int savedSlices = 0;
        // The ray direction is reduced to its sign as a step of one cell (64 units) along each
        // axis. A zero component stays zero.
        int stepY = -xd;
        int stepX = yd;
        if (stepY != 0)
        {
            if (stepY < 0)
                stepY = -64;
            else
                stepY = 64;
        }
        if (stepX != 0)
        {
            if (stepX < 0)
                stepX = -64;
            else
                stepX = 64;
        }
        int eListCounter = 0;
        int lastSide = 0;
        int[] looList = retBuffer[sliceCount];
        int[] vtlReJig = thmList[eListCounter];
        // With fog on and visHeight above 1, slices are recorded only on even columns. Odd columns
        // reuse the even column's count through savedSliceCount (see the end of this method).
        boolean drawN = fogEnabled && (visHeight <= 1 || column >> 1 << 1 == column);
        byte[][] wallsA = wallMapA;
        byte[][] wallsB = wallMapB;
        byte[][] entries = cellEntry;
        byte[][] overlay = powerupLevel;
        // mrr and xxt depend only on the column and are stored in every slice recorded for it.
        int mrr = rbSize * noOfItems + column;
        int xxt = -rbSize + column;
        // Each pass advances whichever track has the nearer crossing. The value 1999999999 marks a
        // track that has left the map, so the loop ends only when both tracks are out or a wall is
        // hit.
        for (; ry1 || ry2; ry1 = longDistB <= longDist && longDistB < 1999999999L, ry2 = longDist <= longDistB && longDist < 1999999999L)
        {
            if (ry1)
            {
                // When both crossings lie at the same distance, this one is examined only if the
                // previous step was also on this track. It is still advanced below either way.
                if (!ry2 || lastSide == 0)
                {
                    int eae = cellX >> 6;
                    int yloc = cellY >> 6;
                    if (drawN)
                    {
                        // Slice distances keep 12 more bits of precision than object distances,
                        // which are shifted by 16.
                        looList[0] = (int) (longDistB >> 12);
                        looList[1] = ceilMap[eae][yloc];
                        looList[2] = colorLevel[eae][yloc];
                        // This is the texture column within the cell, 0 to 63. For example, cellX
                        // = 200 lies in cell 3 at offset 8, and becomes 64 - 8 - 1 = 55 when
                        // stepping toward +Y so the texture isn't mirrored.
                        looList[4] = cellX - (eae << 6);
                        if (stepY > 0)
                            looList[4] = 64 - looList[4] - 1;
                        looList[5] = itemLevel != null ? (int) itemLevel[eae][yloc] : celling;
                        // Map bytes are signed; adding 256 brings heights back to 0 to 255.
                        if (looList[5] < 0)
                            looList[5] += 256;
                        looList[6] = floorLevels != null ? (int) floorLevels[eae][yloc] : jumpInit;
                        if (looList[6] < 0)
                            looList[6] += 256;
                        looList[7] = mrr;
                        looList[8] = xxt;
                        sliceCount++;
                        savedSlices = sliceCount;
                        looList = retBuffer[sliceCount];
                    }
                    // check for item, mech or attack zone
                    if (entries[eae][yloc] != 0 && eListCounter < scanCount)
                    {
                        vtlReJig[0] = (int) (longDistB >> 16);
                        vtlReJig[1] = cellX;
                        vtlReJig[2] = cellY;
                        // Element 3 records which track found the object: 0 for this one, 1 for
                        // the (cellXB, cellYB) track.
                        vtlReJig[3] = 0;
                        vtlReJig[4] = cellX - (eae << 6);
                        if (stepY > 0)
                            vtlReJig[4] = 64 - vtlReJig[4] - 1;
                        vtlReJig[5] = entries[eae][yloc];
                        eListCounter++;
                        // The row pointer advances only while rows remain. Once scanCount entries
                        // are stored, further objects are dropped by the scanCount tests.
                        if (eListCounter < scanCount)
                            vtlReJig = thmList[eListCounter];
                    }
                    if (overlay != null && overlay[eae][yloc] != 0 && eListCounter < scanCount)
                    {
                        vtlReJig[0] = (int) (longDistB >> 16);
                        vtlReJig[1] = cellX;
                        vtlReJig[2] = cellY;
                        vtlReJig[3] = 0;
                        vtlReJig[4] = cellX - (eae << 6);
                        if (stepY > 0)
                            vtlReJig[4] = 64 - vtlReJig[4] - 1;
                        vtlReJig[5] = overlay[eae][yloc];
                        eListCounter++;
                        if (eListCounter < scanCount)
                            vtlReJig = thmList[eListCounter];
                    }
                    if (wallsA[eae][yloc] != 0) // cell contains a wall block
                    {
                        if (automap != null)
                            automap[eae][yloc] = wallsB[eae][yloc];
                        // computeTileDisplay returns hit, hitOffset, hitValue, sliceCount,
                        // objectStart and hitLayer, in that order.
                        int[] adjusted = computeTileDisplay(false, cellX, cellY, cellXB, cellYB, eae, yloc, stepX, stepY, longDistB, looList, sliceCount, objectStart, s1, s2, xd, yd);
                        hit = adjusted[0];
                        hitOffset = adjusted[1];
                        hitValue = adjusted[2];
                        sliceCount = adjusted[3];
                        objectStart = adjusted[4];
                        hitLayer = adjusted[5];
                        if (hit != 0)
                            break;
                    }
                }
                // step to the next crossing on this track
                if (stepX > 0)
                    cellX = viewX + (int) ((long) (-cellY - stepY + viewY) * yd * s1 >> 31);
                else
                    cellX = viewX - (int) ((long) (cellY + stepY - viewY) * yd * s1 >> 31);
                cellY += stepY;
                // The distance is |viewY - cellY| scaled by s1. The other track uses the same
                // units, so the two distances can be compared directly.
                longDistB = (long) (viewY - cellY) * s1;
                if (longDistB < 0L)
                    longDistB = -longDistB;
                // Leaving the map sets the sentinel so this track is never chosen again.
                if (cellX < 0 || cellX > maxCellX || cellY < 0 || cellY > maxCellY)
                    longDistB = 1999999999L;
                lastSide = 0;
            }
            if (ry2)
            {
                int mvx = cellXB >> 6;
                int mv = cellYB >> 6;
                if (drawN)
                {
                    looList[0] = (int) (longDist >> 12);
                    looList[1] = ceilMap[mvx][mv];
                    looList[2] = colorLevel[mvx][mv];
                    looList[4] = cellYB - (mv << 6);
                    if (stepX < 0)
                        looList[4] = 64 - looList[4] - 1;
                    looList[5] = itemLevel != null ? (int) itemLevel[mvx][mv] : celling;
                    if (looList[5] < 0)
                        looList[5] += 256;
                    looList[6] = floorLevels != null ? (int) floorLevels[mvx][mv] : jumpInit;
                    if (looList[6] < 0)
                        looList[6] += 256;
                    looList[7] = mrr;
                    looList[8] = xxt;
                    sliceCount++;
                    savedSlices = sliceCount;
                    looList = retBuffer[sliceCount];
                }
                // check for item, mech or attack zone
                if (entries[mvx][mv] != 0 && eListCounter < scanCount)
                {
                    vtlReJig[0] = (int) (longDist >> 16);
                    vtlReJig[1] = cellXB;
                    vtlReJig[2] = cellYB;
                    vtlReJig[3] = 1;
                    vtlReJig[4] = cellYB - (mv << 6);
                    if (stepX < 0)
                        vtlReJig[4] = 64 - vtlReJig[4] - 1;
                    vtlReJig[5] = entries[mvx][mv];
                    eListCounter++;
                    if (eListCounter < scanCount)
                        vtlReJig = thmList[eListCounter];
                }
                if (overlay != null && overlay[mvx][mv] != 0 && eListCounter < scanCount)
                {
                    vtlReJig[0] = (int) (longDist >> 16);
                    vtlReJig[1] = cellXB;
                    vtlReJig[2] = cellYB;
                    vtlReJig[3] = 1;
                    vtlReJig[4] = cellYB - (mv << 6);
                    if (stepX < 0)
                        vtlReJig[4] = 64 - vtlReJig[4] - 1;
                    vtlReJig[5] = overlay[mvx][mv];
                    eListCounter++;
                    if (eListCounter < scanCount)
                        vtlReJig = thmList[eListCounter];
                }
                if (wallsB[mvx][mv] != 0)
                {
                    if (automap != null)
                        automap[mvx][mv] = wallsB[mvx][mv];
                    int[] adjusted = computeTileDisplay(true, cellX, cellY, cellXB, cellYB, mvx, mv, stepX, stepY, longDist, looList, sliceCount, objectStart, s1, s2, xd, yd);
                    hit = adjusted[0];
                    hitOffset = adjusted[1];
                    hitValue = adjusted[2];
                    sliceCount = adjusted[3];
                    objectStart = adjusted[4];
                    hitLayer = adjusted[5];
                    if (hit != 0)
                        break;
                }
                // step to the next crossing on this track
                if (stepY > 0)
                    cellYB = viewY + (int) ((long) (-cellXB - stepX + viewX) * xd * s2 >> 31);
                else
                    cellYB = viewY - (int) ((long) (cellXB + stepX - viewX) * xd * s2 >> 31);
                cellXB += stepX;
                longDist = (long) (viewX - cellXB) * s2;
                if (longDist < 0L)
                    longDist = -longDist;
                if (cellXB < 0 || cellXB > maxCellX || cellYB < 0 || cellYB > maxCellY)
                    longDist = 1999999999L;
                lastSide = 1;
            }
        }
        // With no wall hit, MAX_VALUE in the slot after the last slice marks the end of the list.
        if (hit == 0)
            looList[0] = Integer.MAX_VALUE;
        int height = 0;
        short shade = 0;
        if (hit > 0)
        {
            height = sliceCount;
            // The depth is sliceCount * s3 in 18-bit fixed point. Adding 131072 (half of 2^18)
            // rounds to nearest instead of truncating.
            int depth = (int) ((long) sliceCount * s3 + 131072L >> 18);
            if (column == nextNodeY)
                blinkCount = depth;
            // limit to the deepest table entry
            if (depth >= baseTable.length)
                depth = baseTable.length - 1;
            // The clamp above only handles depths that are too large, so this test also keeps
            // negative depths out of the tables.
            if (depth >= 0 && depth < baseTable.length)
            {
                height = baseTable[depth];
                shade = htTable[depth];
            }
        }
        // frame_skip and xh are reset only on columns that are actually drawn. With visHeight 2,
        // those are the even columns.
        if (visHeight == 2 && column >> 1 << 1 == column || visHeight != 2)
        {
            frame_skip = noOfItems * rbSize + column + 1;
            xh = column - rbSize + 1;
        }
        if (column == nextNodeY)
            selectedItem = hitValue;
        if (fogEnabled)
            drawLayeredColumn(column, hitLayer, hitValue, height, shade, hit, hitOffset, adjust, yd, xd, edge, s3);
        else
            drawColumn(column, height, shade, hit, hitOffset, adjust, yd, xd, edge);
        if (visHeight == 2 && column >> 1 << 1 == column || visHeight != 2)
        {
            if (frame_skip > noOfItems * rbSize + 1)
                frame_skip = noOfItems * rbSize + column + 1;
            if (xh < column - rbSize + 1)
                xh = column - rbSize + 1;
        }
        // An even column stores its slice count, and the following odd column reuses it for
        // drawObjects.
        if (fogEnabled)
        {
            if (drawN)
                savedSliceCount = savedSlices;
            else
                savedSlices = savedSliceCount;
        }
        // Objects are drawn after the column so they overlap the wall and floor behind them.
        if (eListCounter > 0)
            drawObjects(column, objectStart, eListCounter, galt, gWest, xd, yd, s3, edge, savedSlices, drawN);
    }

    /**
     * Returns {angle, distance} from one unit to another; angle is -1 when
     * both stand on the same spot.
     */
    private static final int[] computeBearing(int v1, int v2)
    {
        // A full turn is 2880 units and a quarter turn is 720. angleTable holds sines, and sines[a
        // + 720] serves as the cosine of a.
        int quarter = 720;
        int[] sines = angleTable;
        int[] result = {-1, -1};
        int fromX = unitList[1][v1];
        int fromY = unitList[2][v1];
        int toX = unitList[1][v2];
        int toY = unitList[2][v2];
        int distSq = (toX - fromX) * (toX - fromX) + (toY - fromY) * (toY - fromY);
        if (distSq < 0)
            distSq = -distSq;
        // get square root
        int dist = 0;
        // This is an integer square root built one bit at a time from 32768 down to 1. For
        // example, distSq = 100 gives dist = 10.
        int bit = 65536;
        while ((bit >>= 1) > 0)
        {
            if ((dist + bit) * (dist + bit) <= distSq)
                dist += bit;
        }
        // Both units on the same spot (or closer than 1 unit) return {-1, -1}.
        if (dist == 0)
            return result;
        result[1] = dist;
        // get angle by binary search in the sine table
        int angle;
        // The ratio uses the smaller axis delta, so it never exceeds 1.0 (32768 in 15-bit fixed
        // point).
        if (Math.abs(toX - fromX) < Math.abs(toY - fromY))
        {
            int delta = toX - fromX;
            if (delta < 0)
                delta = -delta;
            int ratio = (delta << 15) / dist;
            angle = 0;
            int step = 1024;
            while ((step >>= 1) > 0)
            {
                int probe = angle + step;
                if (probe > quarter)
                    probe = quarter;
                // The cosine falls as the angle grows, so the search keeps a step while the cosine
                // is still at least the ratio.
                if (sines[probe + quarter] >= ratio)
                    angle += step;
                if (angle > quarter)
                    angle = quarter;
            }
        }
        else
        {
            int delta = toY - fromY;
            if (delta < 0)
                delta = -delta;
            int ratio = (delta << 15) / dist;
            angle = 0;
            int step = 1024;
            while ((step >>= 1) > 0)
            {
                int probe = angle + step;
                if (probe > quarter)
                    probe = quarter;
                // The sine rises with the angle, so here a step is kept while the sine is at most
                // the ratio.
                if (sines[probe] <= ratio)
                    angle += step;
                if (angle > quarter)
                    angle = quarter;
            }
        }
        // adjust for quadrant
        if (toY - fromY >= 0 && toX - fromX >= 0)
            angle = 2880 - angle;
        else if (toY - fromY >= 0 && toX - fromX <= 0)
            angle = 1440 + angle;
        else if (toY - fromY <= 0 && toX - fromX <= 0)
            angle = 1440 - angle;
        // stay within bounds
        int bearing;
        // The result is wrapped into 0 to 2879.
        for (bearing = angle; bearing < 0; bearing += 2880) {}
        for (; bearing >= 2880; bearing -= 2880) {}
        result[0] = bearing;
        return result;
    }

    final void waitFrame()
    {
        waitForUpdate = true;
        repaint();
        // serviceRepaints blocks until the pending paint has finished. The short sleep then lets
        // other threads run.
        serviceRepaints();
        // give other threads a moment
        try
        {
            Thread.sleep(7L);
        }
        catch (Exception e) {}
    }

    /**
     * Converts the sprites cut from the given image into palette indexed
     * pixel data, sharing palettes and pixel data where possible.
     */
    private static final void cacheSprites(Image image, int instanceCount)
    {
        boolean ownPalette = false;
        boolean reduced = false;
        // "i--; continue nextSprite" retries the same sprite. The jump skips the flag reset at the
        // end of the body, so ownPalette and reduced carry over to the retry.
        nextSprite: for (int i = 0; i < maximumNumEntities; i++)
        {
            try
            {
                if (spriteInfo[i] != null && spriteInfo[i][2] != 0 && spriteInfo[i][3] != 0)
                {
                    // Only sprites whose element 9 equals instanceCount are cut from this image.
                    if (image != null && spriteInfo[i][9] == instanceCount)
                    {
                        // look for an identical sprite already converted
                        int match = -1;
                        for (int j = 0; j < i; j++)
                        {
                            // An earlier sprite with the same source rectangle, image and bits
                            // 0x81 yields identical pixels, so its arrays are shared.
                            if (spriteInfo[j] != null && spriteInfo[j][0] == spriteInfo[i][0] && spriteInfo[j][1] == spriteInfo[i][1] && spriteInfo[j][9] == spriteInfo[i][9]
                                    && spriteData[j] != null && paletteCache[j] != null && spriteInfo[j][2] == spriteInfo[i][2] && spriteInfo[j][3] == spriteInfo[i][3]
                                    && (spriteInfo[j][8] & 0x81) == (spriteInfo[i][8] & 0x81))
                            {
                                match = j;
                                break;
                            }
                        }
                        if (match > 0)
                        {
                            spriteData[i] = spriteData[match];
                            paletteCache[i] = paletteCache[match];
                        }
                        else
                        {
                            // Bit 0x80 takes precedence over bit 1 because it is tested last.
                            int filter = 0;
                            if ((spriteInfo[i][8] & 1) != 0)
                                filter = 2;
                            if ((spriteInfo[i][8] & 0x80) != 0)
                                filter = 1;
                            int[] result = grabRegion(image, spriteInfo[i][0], spriteInfo[i][1], spriteInfo[i][2], spriteInfo[i][3], filter);
                            // reuse a palette of the same image, if possible
                            int oldPaletteIndex = -1;
                            for (int j = 0; j < i; j++)
                            {
                                if (spriteInfo[j] != null && spriteInfo[j][9] == spriteInfo[i][9] && paletteCache[j] != null)
                                {
                                    oldPaletteIndex = j;
                                    break;
                                }
                            }
                            // A sprite uses the first palette already built for the same image,
                            // unless it is being retried with its own palette.
                            if (oldPaletteIndex >= 0 && !ownPalette)
                            {
                                paletteCache[i] = paletteCache[oldPaletteIndex];
                            }
                            else
                            {
                                int newIndex = i;
                                // 128 entries keep every index within 0 to 127, so the (byte)
                                // casts below never turn negative.
                                paletteCache[i] = new int[128];
                            }
                            spriteData[i] = new byte[result.length];
                            byte[] tableEntries = spriteData[i];
                            int[] palette = paletteCache[i];
                            if (reduced || reducedColors)
                            {
                                // This clears the low 3 bits of each of R, G and B, so near colors
                                // share an entry. For example, 0xFF3A1F becomes 0xF83818.
                                for (int j = 0; j < result.length; j++)
                                    result[j] &= ~0x70707;
                            }
                            int pass = 1;
                            for (int j = 0; j < result.length; j++)
                            {
                                boolean newColor = true;
                                int val = result[j];
                                // A zero entry counts as empty, and slot 0 is never filled. A
                                // pixel value of 0 therefore always maps to index 0.
                                for (int m = 0; m < palette.length; m++)
                                {
                                    if (val == palette[m])
                                    {
                                        tableEntries[j] = (byte) m;
                                        newColor = false;
                                        break;
                                    }
                                    if (m > 0 && palette[m] == 0)
                                    {
                                        // take an empty slot
                                        palette[m] = val;
                                        tableEntries[j] = (byte) m;
                                        newColor = false;
                                        break;
                                    }
                                }
                                if (newColor && result[j] != 0)
                                {
                                    // palette full: retry with an own palette, then with reduced colors
                                    if (!ownPalette)
                                    {
                                        // On a full palette, the sprite is first retried with its
                                        // own palette, then with reduced colors, and only after
                                        // that approximated.
                                        ownPalette = true;
                                        i--;
                                        continue nextSprite;
                                    }
                                    if (!reduced && !reducedColors)
                                    {
                                        reduced = true;
                                        i--;
                                        continue nextSprite;
                                    }
                                    // find the closest color
                                    int bestK = 0;
                                    // 765 exceeds any possible difference. The difference is the
                                    // largest single-channel distance, at most 255.
                                    int bestDiff = 765;
                                    int r = val >> 16 & 0xff;
                                    int g = val >> 8 & 0xff;
                                    int b = val & 0xff;
                                    for (int k = 1; k < palette.length; k++)
                                    {
                                        int r1 = palette[k] >> 16 & 0xff;
                                        int g1 = palette[k] >> 8 & 0xff;
                                        int b1 = palette[k] & 0xff;
                                        int diff = Math.abs(r - r1);
                                        int diffG = Math.abs(g - g1);
                                        if (diff < diffG)
                                            diff = diffG;
                                        int diffB = Math.abs(b - b1);
                                        if (diff < diffB)
                                            diff = diffB;
                                        if (diff < bestDiff)
                                        {
                                            bestK = k;
                                            bestDiff = diff;
                                        }
                                    }
                                    boolean bok = true;
                                    // A best match more than 10 off in some channel is too poor,
                                    // so merging two existing entries is tried instead.
                                    if (bestDiff > 10)
                                    {
                                        // merge the two closest palette entries to free a slot
                                        int[] swaps = findClosestColors(palette);
                                        // The merge happens only if the two entries are closer to
                                        // each other than the new color is to its best match. Both
                                        // must be non-zero and distinct.
                                        if (swaps[0] < bestDiff && swaps[1] > 0 && swaps[2] > 0 && swaps[1] != swaps[2])
                                        {
                                            byte swap1 = (byte) swaps[1];
                                            byte swap2 = (byte) swaps[2];
                                            // Earlier pixels using swap2 are repointed to swap1.
                                            // Later pixels are rewritten to swap1's color, so they
                                            // find it when reached. Slot swap2 is then freed for
                                            // the new color.
                                            for (int k = 0; k < j && k < tableEntries.length; k++)
                                            {
                                                if (tableEntries[k] == swap2)
                                                    tableEntries[k] = swap1;
                                            }
                                            for (int k = j; k < tableEntries.length; k++)
                                            {
                                                if (result[k] == palette[swap2])
                                                    result[k] = palette[swap1];
                                            }
                                            palette[swap2] = val;
                                            tableEntries[j] = swap2;
                                            bok = false;
                                        }
                                    }
                                    if (bok)
                                    {
                                        // Later pixels of the same color are rewritten to the
                                        // chosen entry's color, so they match it directly without
                                        // another search.
                                        for (int k = j; k < tableEntries.length; k++)
                                        {
                                            if (result[k] == val)
                                                result[k] = palette[bestK];
                                        }
                                        int replaced = palette[bestK];
                                        tableEntries[j] = (byte) bestK;
                                    }
                                }
                            }
                            Object released = null;
                        }
                    }
                }
                else
                {
                    spriteData[i] = null;
                    paletteCache[i] = null;
                }
            }
            catch (Exception ex)
            {
                // Any failure leaves this sprite with no data or palette.
                spriteData[i] = null;
                paletteCache[i] = null;
            }
            // Progress advances once per sprite of this image, whether or not it converted.
            if (spriteInfo[i] != null && spriteInfo[i][9] == instanceCount)
                tr.instance.stepLoading();
            // The retry flags are cleared only here, after a sprite is finished.
            ownPalette = false;
            reduced = false;
        }
    }

    /**
     * Applies a hit to the content of a map cell: damages units, advances
     * animated walls and handles switches. A negative userNum is a blast
     * whose damage is its absolute value.
     */
    private static final void triggerCellEvent(int userNum, int nextX, int nextY)
    {
        if (userNum >= 0)
        {
            // Users whose element 0 is 32 or less have no effect at all.
            if (unitList[0][userNum] <= 32)
                return;
            try
            {
                // This flag on the unit named by element 23 is cleared again if a unit is hit. A
                // bad index is ignored.
                unitList[23][unitList[23][userNum]] = 1;
            }
            catch (Exception e) {}
        }
        int tooYes = cellEntry[nextX][nextY];
        if (tooYes < 0)
            tooYes += 256; // fix signed problem
        boolean hitUnit = false;
        int unusedIndex = -1;
        if (tooYes > 0)
        {
            int target = tooYes - 1;
            // Cell values 1 to 30 name unit indexes 0 to 29. The branches below therefore only see
            // values 31 and up.
            if (target >= 0 && target < 30)
            {
                int oktoD = target;
                if (userNum >= 0)
                {
                    try
                    {
                        unitList[23][unitList[23][userNum]] = 0;
                        // turn the hit unit towards the attacker
                        if (target != viewerIndex && (unitList[26][target] & 0x10) != 0)
                        {
                            int[] face = computeBearing(target, userNum);
                            if (face[0] >= 0)
                            {
                                // Shifting right by 3 turns the 0 to 2879 bearing into 0 to 359.
                                unitList[9][target] = face[0] >> 3;
                                wobbleAngle(target);
                                unitList[22][target] = 7;
                                // This adds 2 to 9 to element 29.
                                unitList[29][target] += 2 + Math.abs(tr.instance.random.nextInt() % 8);
                            }
                        }
                    }
                    catch (Exception e) {}
                    applyDamage(target, unitList[12][userNum]);
                }
                else
                {
                    applyDamage(target, Math.abs(userNum));
                }
                hitUnit = true;
                // A unit with no health left goes to updateUnit. Otherwise it may switch to the
                // state in its type's element 21.
                if (unitList[12][target] <= 0)
                {
                    updateUnit(target);
                }
                else
                {
                    try
                    {
                        // The type id is stored signed and 1-based.
                        int id = unitList[0][target];
                        if (id < 0)
                            id = -id;
                        id--;
                        if (unitTypes[id][21] > 0 && unitTypes[id][22] > 0 && unitList[5][target] != unitTypes[id][17] + 1 && target != 0)
                        {
                            unitList[5][target] = unitTypes[id][21];
                            unitList[15][target] = 0;
                        }
                    }
                    catch (Exception e) {}
                }
            }
            else if (tooYes >= 8 && tooYes < 100)
            {
                // hit an animated wall, door or gate
                int animation = spriteInfo[tooYes - 8][7];
                // Element 7 is a byte value. Negative readings are brought back to 0 to 255.
                if (animation < 0)
                    animation += 256;
                // The cell is emptied first. An animation value of 0 leaves it empty.
                cellEntry[nextX][nextY] = 0;
                if (animation != 0)
                {
                    // Values 16 and up name the next sprite, placed in the cell or the overlay
                    // according to bit 0x40. Lower values spawn unit type animation + 1 instead.
                    if (animation >= 16)
                    {
                        if ((spriteInfo[animation][8] & 0x40) == 0)
                            cellEntry[nextX][nextY] = (byte) (animation + 8);
                        else if (powerupLevel != null)
                            powerupLevel[nextX][nextY] = (byte) (animation + 8);
                        if (tooYes - 8 == 48 || tooYes - 8 == 49)
                        {
                            byte lev = 0;
                            if (fogEnabled && colorLevel != null)
                                lev = colorLevel[nextX][nextY];
                            // nextX * 64 + 32 is the centre of the cell.
                            spawnUnit(9, nextX * 64 + 32, nextY * 64 + 32, 0, lev);
                        }
                    }
                    else
                    {
                        byte lev = 0;
                        if (fogEnabled && colorLevel != null)
                            lev = colorLevel[nextX][nextY];
                        spawnUnit(animation + 1, nextX * 64 + 32, nextY * 64 + 32, 0, lev);
                    }
                }
            }
            else if (tooYes >= 100)
            {
                // are the switches all set?
                boolean trippedAll = true;
                // The column at index 0 is not part of the switch check.
                for (int i = 1; i < numCellsTall; i++)
                {
                    if (cellGrid[tooYes - 100][i] != 0)
                        trippedAll = false;
                }
                if (trippedAll)
                {
                    cellEntry[nextX][nextY] = 0;
                    byte clev = 0;
                    if (fogEnabled && colorLevel != null)
                        clev = colorLevel[nextX][nextY];
                    spawnUnit(10, nextX * 64 + 32, nextY * 64 + 32, 0, clev);
                    // This picks one of 0, 1 or 2, and 2 becomes -23, so the reward sprite is 78,
                    // 79 or 55.
                    int iRand = Math.abs(tr.instance.random.nextInt() % 3);
                    if (iRand > 1)
                        iRand = -23;
                    iRand += 78;
                    int r = iRand;
                    // maybe drop a reward
                    if (tr.instance.percentRoll() < 50 - gameDifficulty * 10)
                    {
                        // The threshold drops 10 per difficulty step, for example 30 at difficulty
                        // 2.
                        if ((spriteInfo[r][8] & 0x40) == 0)
                            cellEntry[nextX][nextY] = (byte) (r + 8);
                        else if (powerupLevel != null)
                            powerupLevel[nextX][nextY] = (byte) (r + 8);
                    }
                }
            }
        }
        if (userNum >= 0)
        {
            // The attacker's damage is used up by this one hit.
            unitList[12][userNum] = 0;
            releaseAttacker(userNum, hitUnit);
        }
    }

    /**
     * This visits every cell in a (2 * radius + 1) square around unit n, clipped to the map. The
     * unit's own cell is never triggered. z is passed negative, so it acts as blast damage of |z|.
     */
    private final void affectArea(int n, int z, int radius, boolean call)
    {
        int nCellX = unitList[1][n] >> 6;
        int nCellY = unitList[2][n] >> 6;
        int range = radius;
        for (int y = nCellY - range; y <= nCellY + range; y++)
        {
            for (int x = nCellX - range; x <= nCellX + range; x++)
            {
                if (x >= 0 && x <= maxCX && y >= 0 && y <= maxCY)
                {
                    if (call)
                        markCell(x, y);
                    if (x != nCellX || y != nCellY)
                        triggerCellEvent(-Math.abs(z), x, y);
                }
            }
        }
    }

    private final void alertSurroundings(int n)
    {
        int l = 1;
        int b = 12;
        // large blasts reach further
        if (unitList[9][n] >= 100)
        {
            // Large blasts add rings of 24 damage at radius 3 and 12 at radius 2. Adjacent cells
            // are then hit three times, 24 + 12 + 12 = 48 in total.
            affectArea(n, b * 2, 3, false);
            affectArea(n, b, 2, true);
        }
        affectArea(n, b, l, false);
    }

    private final void resetIfTimedOut()
    {
        // The debug screen is cleared only after 777 ms and at least 3 screen ticks. Failures
        // while redrawing are ignored.
        if (debugScreen && (System.currentTimeMillis() > weaponStartTime + 777L && screenTicks >= 3))
        {
            screenScroll = 0;
            fbText = null;
            debugScreen = false;
            try
            {
                refreshScreen(null);
                paintOverlay(null);
            }
            catch (Exception ex) {}
        }
    }
}
