import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable
{
    int cameraY;
    int cameraX;
    static int valueTable[];
    static int fadeLevel;
    static String textLines[][];
    String menuLabels[];
    Image backImage;
    Image sprites[];
    static boolean paused = false;
    static int gameState;
    static short levelData[][];
    boolean dirty2;
    int scrollPos;
    static int shiftTable[];
    static short textureLinks[][];
    static short spriteInfo[][];
    static int ownerThreshold;
    int hitFlash;
    boolean idle;
    static boolean altControl;
    static int selectedIndex;
    static int targetY;
    static int heightOffset;
    static int lightRows[][];
    static int cellFieldCols;
    static int collideRadius;
    static int shiftBits;
    static int brightness;
    static int burstCount;
    static short fogTable[];
    static short heightScale[];
    static int clipTop;
    static int bestDist;
    static int bestAngle;
    static int bestIndex;
    static int lastSpawnId;
    static int playerIndex;
    static boolean fogEnabled;
    static final int sizeshift;
    static byte cellState[][];
    static byte baseTerrain[][];
    static int objectState[][];
    static byte colorGrid[][];
    static byte objectMap[][];
    static int unitData[][];
    static byte cellCodeGrid[][];
    static byte boardMap[][];
    static short itemDefs[][];

    private Random random;
    static int activeLayer;
    static short cellGrid[][];
    static int defaultLightA;
    static int attackRange;
    static int targetIndex;
    static int viewHeight;
    static int rowStride;
    static int frameBuffer[];
    static int angleTable[];
    static int palettes[][];
    static int depthTable[];
    static boolean fadingIn;
    static boolean fillColumnsEnabled;
    static int maxX;
    static int maxY;

    private static final boolean checkTile(byte[][] cells, int unit, int row, int col)
    {
        boolean ok = true;
        int code = cells[row][col];
        // Grid bytes are signed, so they are read back as unsigned 0..255 before being compared
        // with ownerThreshold.
        if(code < 0)
            code += 256;
        if(code > 0)
        {
            ok = false;
            if(code >= ownerThreshold)
            {
                int idx[] = findObjectByCell(row, col);
                if(idx[0] >= 0 && idx[1] >= 48)
                    ok = true;
                int level = 4 + 4;
                if(level < 1)
                    level = 1;
                // This returns before objectState is written, so a blocked height check leaves the
                // object's state untouched.
                if(fogEnabled && colorGrid != null && isHot(unitData[1][unit] >> 6, unitData[2][unit] >> 6) && Math.abs(unitData[8][unit] - colorGrid[row][col]) > collideRadius)
                    return false;
                // Any object found at the cell gets state 8, whether or not the tile turned out to
                // be passable.
                if(idx[0] >= 0)
                    objectState[idx[0]][6] = level;
            }
        }
        return ok;
    }

    private static final boolean canTargetEntity(int attacker, int row, int col)
    {
        boolean ok = true;
        if(cellCodeGrid[row][col] != 0)
        {
            int code = cellCodeGrid[row][col];
            if(code < 0)
                code += 256;
            // Cell codes 1..30 name unit slots 0..29. Other nonzero codes fall to the else branch
            // below, which handles only attackers of type 32 or more.
            int idx = code - 1;
            if(idx >= 0 && idx < 30)
            {
                // A dead or empty slot no longer owns the cell, so the code is wiped. A negative
                // type is first copied to boardMap, but only where boardMap holds nothing yet.
                if(unitData[0][idx] <= 0)
                {
                    if(unitData[0][idx] < 0 && boardMap != null && boardMap[row][col] == 0)
                        boardMap[row][col] = cellCodeGrid[row][col];
                    cellCodeGrid[row][col] = 0;
                    return true;
                }
                if(unitData[0][idx] >= 9 && unitData[0][attacker] >= 9)
                    return true;
                if(unitData[0][idx] >= 32 && unitData[0][attacker] >= 32)
                    return true;
                if(unitData[0][attacker] >= 32 && unitData[23][attacker] == idx)
                    return true;
                if(unitData[0][idx] >= 32 && unitData[23][idx] == attacker)
                    return true;
                if(unitData[0][attacker] >= 32)
                {
                    int _x = unitData[1][attacker];
                    int _y = unitData[2][attacker];
                    int x2 = unitData[1][idx];
                    int y2 = unitData[2][idx];
                    int k2 = (_x - x2) * (_x - x2) + (_y - y2) * (_y - y2);
                    if(k2 < 0)
                        k2 = -k2;
                    // integer square root of the squared distance
                    int i6 = 0;
                    // Integer square root built one bit at a time from 2^15 down, so the result is
                    // the largest i6 with i6*i6 <= k2. For example, k2 = 1024 gives 32 and k2 =
                    // 1089 gives 33.
                    int i7 = 0x10000;
                    while((i7 >>= 1) > 0)
                        if((i6 + i7) * (i6 + i7) <= k2)
                            i6 += i7;

                    // Positions are in 64-unit cells, so this allows the hit only when the two
                    // units are more than half a cell apart. Exactly 32 units apart (k2 = 1024)
                    // still returns false.
                    if(i6 > 32)
                        return true;
                    else
                        return false;
                }
            } else
            if(unitData[0][attacker] >= 32)
            {
                if(code >= 8 && code < 100)
                {
                    int slot = code - 8;
                    int owner = spriteInfo[slot][7];
                    if(owner < 0)
                        owner += 256;
                    if(owner == slot)
                        return true;
                } else
                if(code >= 100)
                {
                    int i = code - 100;
                    boolean flag = true;
                    for(int j = 1; j < cellFieldCols; j++)
                        if(cellGrid[i][j] != 0)
                            flag = false;

                    // Passable only when some column after 0 of this cellGrid row is set and
                    // column 1 itself is zero.
                    if(!flag && cellGrid[i][1] == 0)
                        return true;
                    else
                        return false;
                }
            }
            return false;
        }
        return ok;
    }

    private final boolean updateMonsterAI(int unit, int angle1)
    {
        int stepSize = 4;
        int ang[] = computeBearing(unit, playerIndex);
        if(ang[0] < 0)
            return false;
        int i5 = ang[0] >> 3;
        int l5 = unitData[9][unit];
        // Unwraps across 0/360 so the difference goes the short way. A bearing of 10 with a
        // heading of 350 gives a heading of -10 and a difference of 20.
        if(i5 <= 90 && l5 >= 270)
            l5 -= 360;
        if(l5 <= 90 && i5 >= 270)
            i5 -= 360;
        int i6 = i5 - l5;
        int j6 = i6;
        if(i6 < 0)
            i6 = -i6;
        // Folds differences over 180 back into 0..180 and flips the sign, so the turn direction
        // follows the shorter arc.
        if(i6 > 180)
        {
            i6 = 180 - (i6 - 180);
            j6 = -j6;
        }
        int turn;
        if(j6 < 0)
            turn = -i6;
        else
            turn = i6;
        int bType = unitData[0][unit];
        if(bType < 0)
            bType = -bType;
        bType--;
        int animFrame = itemDefs[bType][7];
        // Facing columns: 9 when within 45 degrees, 11 when 135 or more away, and 13 or 15 for the
        // sides, chosen by turn direction.
        if(i6 <= 45)
            animFrame = itemDefs[bType][9];
        else
        if(i6 >= 135)
            animFrame = itemDefs[bType][11];
        else
        if(turn < 0)
            animFrame = itemDefs[bType][13];
        else
            animFrame = itemDefs[bType][15];
        unitData[5][unit] = animFrame + unitData[16][unit];
        // Under altControl only the sprite frame is updated. Heading and position stay unchanged.
        if(altControl)
            return false;
        int turnScale = i6 >> 6;
        int treeId = ang[1];
        // Gives up this tick when the distance, scaled by how far the unit must turn (i6 >> 6, so
        // 0..2), exceeds the angle1 budget, unless an attack cycle is already running.
        if((treeId * turnScale >> 6) > angle1 && unitData[29][unit] <= 0)
            return false;
        unitData[17][unit] = 10;
        unitData[9][unit] = i5;
        int minDist = 1;
        // Units with flag bit 1 and no value in slot 23 stop chasing at 4 cells instead of 1.
        if((unitData[26][unit] & 1) != 0 && unitData[23][unit] <= 0)
            minDist = stepSize;
        if(treeId >> 6 > minDist && unitData[29][unit] <= 0)
        {
            int byte0 = 1;
            int k6 = unitData[13][unit] >> 1;
            int stopDelay = 5;
            if(unitData[24][unit] <= 0)
            {
                // byte0 is 1 when the forward move failed. 85% of failures are dropped quietly.
                // The rest arm a 6-tick detour and spend this tick doing nothing else.
                byte0 = !moveForward(unit, unitData[13][unit]) ? 1 : 0;
                if(byte0 != 0 && randomPercent() < 85)
                    byte0 = 0;
                if(byte0 != 0)
                {
                    unitData[24][unit] = stopDelay + 1;
                    return true;
                }
            }
            if(unitData[24][unit] > 0)
                unitData[24][unit]--;
            if(byte0 != 0)
            {
                int deltaX = unitData[1][playerIndex] - unitData[1][unit];
                int deltaY = unitData[2][playerIndex] - unitData[2][unit];
                int anotherAngle;
                int neighborAngle;
                // New side-step axes are picked only on the first detour tick, when the counter is
                // at 5. Later ticks reuse the pair stored in slots 25 and 27.
                if(unitData[24][unit] >= stopDelay)
                {
                    // Side-steps across the dominant axis first, then moves along it toward the
                    // player.
                    if(Math.abs(deltaX) > Math.abs(deltaY))
                    {
                        anotherAngle = deltaY > 0 ? 270 : 90;
                        neighborAngle = deltaX > 0 ? 0 : 180;
                    } else
                    {
                        anotherAngle = deltaX > 0 ? 0 : 180;
                        neighborAngle = deltaY > 0 ? 270 : 90;
                    }
                } else
                {
                    anotherAngle = unitData[25][unit];
                    neighborAngle = unitData[27][unit];
                }
                int i8 = unitData[1][unit];
                int j8 = unitData[2][unit];
                if(!stepInDirection(unit, k6, anotherAngle))
                {
                    // The position is put back before trying the opposite side-step.
                    unitData[1][unit] = i8;
                    unitData[2][unit] = j8;
                    int l8 = anotherAngle + 180;
                    if(l8 >= 360)
                        l8 -= 360;
                    if(!stepInDirection(unit, k6, l8))
                    {
                        unitData[1][unit] = i8;
                        unitData[2][unit] = j8;
                    } else
                    {
                        if(unitData[24][unit] >= stopDelay)
                        {
                            unitData[25][unit] = l8;
                            unitData[27][unit] = neighborAngle;
                        }
                        stepInDirection(unit, k6, neighborAngle);
                    }
                } else
                {
                    if(unitData[24][unit] >= stopDelay)
                    {
                        unitData[25][unit] = anotherAngle;
                        unitData[27][unit] = neighborAngle;
                    }
                    stepInDirection(unit, k6, neighborAngle);
                }
            }
        } else
        {
            haltUnit(unit);
            if(unitData[22][unit] > 0)
                unitData[22][unit] = 0;
            if(unitData[23][unit] > 0)
                unitData[23][unit]--;
            unitData[29][unit]++;
            int frameInterval = 2;
            // Phase 0 is held for 7 - |type| plus 0..9 random ticks. Type 3 gives 4..13 ticks.
            // Phase 1 always lasts 2 ticks.
            if(unitData[16][unit] <= 0)
                frameInterval = 6 + 1 - Math.abs(unitData[0][unit]) + Math.abs(random.nextInt() % 10);
            if(unitData[29][unit] >= frameInterval)
            {
                unitData[15][unit] = 0;
                unitData[29][unit] = 0;
                unitData[16][unit]++;
                if(unitData[16][unit] > 1)
                    unitData[16][unit] = 0;
            }
            if(unitData[29][unit] == 0)
                unitData[5][unit] = itemDefs[bType][17] + unitData[16][unit];
            // Fires once, on the tick the phase flips to 1.
            if(unitData[16][unit] > 0 && unitData[29][unit] == 0)
                shootProjectile(unit, playerIndex);
        }
        return true;
    }

    final void flushSave()
    {
        if(!Settings.soundEnabled)
            return;
        try
        {
            SoundPlayer.stop();
        }
        catch(Exception _ex) { }
    }

    private static final void trackNearestTarget(int idx, int ang, int dist)
    {
        // Skips empty slots, type 9 and types 32 and up.
        if(unitData[0][idx] <= 0 || unitData[0][idx] >= 32 || unitData[0][idx] == 9)
            return;
        if(dist < 360 && dist < Math.abs(bestDist))
        {
            bestAngle = ang;
            bestDist = dist;
            bestIndex = idx;
        }
        // Angles are in eighths of a degree (2880 is a full turn). This catches targets within 45
        // degrees on the wrapped side, measured from 2880.
        if(dist > 2880 - 360 && Math.abs(dist - 2880) < Math.abs(bestDist))
        {
            bestAngle = ang;
            bestDist = Math.abs(dist - 2880);
            bestIndex = idx;
        }
        unitData[28][idx] = 7;
        // Units with flag bit 8 turn to face back along the bearing, 180 degrees round from ang >>
        // 3.
        if((unitData[26][idx] & 8) != 0 && !altControl)
        {
            unitData[9][idx] = (ang >> 3) + 180;
            if(unitData[9][idx] >= 360)
                unitData[9][idx] -= 360;
            unitData[22][idx] = 7;
        }
        unitData[26][idx] |= 32;
    }

    private final boolean shootProjectile(int unit, int target)
    {
        int range = 64;
        clearOccupancyMap(unit);
        int height = unitData[8][unit] + 64;
        // The player's shot starts 16 below the camera height. Other shooters fire from 64 above
        // their own height.
        if(unit == playerIndex)
            height = (unitData[8][unit] + heightOffset) - 16;
        int slot = spawnUnit(range, unitData[1][unit], unitData[2][unit], unitData[9][unit], height);
        boolean fired = false;
        if(slot >= 0)
        {
            fired = true;
            unitData[23][slot] = unit;
            int type = unitData[0][unit] - 1;
            if(type >= 0 && type <= itemDefs.length)
            {
                unitData[12][slot] = itemDefs[type][6];
                unitData[6][slot] = itemDefs[type][4];
                if(unit == playerIndex)
                {
                    unitData[6][slot] += activeLayer;
                    switch(activeLayer)
                    {
                    case 1: // '\001'
                        unitData[12][slot] = 10;
                        unitData[13][slot] = 256;
                        break;

                    case 2: // '\002'
                        unitData[12][slot] = 25;
                        unitData[13][slot] = 160;
                        break;
                    }
                } else
                {
                    unitData[13][slot] = 160;
                }
            }
            if(unit == playerIndex && activeLayer == 0)
                unitData[13][slot] = 256;
            int oldType = unitData[0][slot];
            // The first step carries the projectile off the shooter's cell. The spawn id is
            // recorded after it.
            moveForward(slot, unitData[13][slot]);
            unitData[21][slot] = lastSpawnId;
            // For shooters without flag bit 1, a projectile still alive after a second step is
            // removed here.
            if((unitData[26][unit] & 1) == 0 && unitData[0][slot] > 0)
            {
                moveForward(slot, unitData[13][slot]);
                if(unitData[0][slot] > 0)
                {
                    clearOccupancyMap(slot);
                    clearBackupOccupancy(slot);
                    unitData[0][slot] = 0;
                }
            } else
            if(unitData[0][slot] == 0)
            {
                unitData[0][slot] = -(oldType < 0 ? -oldType : oldType);
                if(unit != playerIndex)
                    markReachable(unit);
                markReachable(slot);
                markBoardCell(slot);
                boolean savedIdle = idle;
                for(int t = 0; t < burstCount; t++)
                    gameLoop();

                // gameLoop may change idle, so the value from before the burst is put back.
                idle = savedIdle;
                clearOccupancyMap(slot);
                clearBackupOccupancy(slot);
                unitData[0][slot] = 0;
            } else
            {
                if(unit == playerIndex && target < 0 && bestIndex >= 0)
                    target = bestIndex;
                if(target >= 0)
                {
                    int ang[] = computeBearing(slot, target);
                    if(ang[0] >= 0)
                        try
                        {
                            // Vertical speed is the height gap divided by the number of steps to
                            // the target (distance / speed). A zero divisor is caught and leaves
                            // the speed unset.
                            unitData[22][slot] = (unitData[8][target] + 64 - unitData[8][slot]) / (ang[1] / unitData[13][slot]);
                        }
                        catch(Exception _ex) { }
                } else
                if(unit == playerIndex)
                    try
                    {
                        int aim = (selectedIndex - unitData[8][unit]) / (attackRange / unitData[13][slot]);
                        if(targetIndex >= 0)
                            aim = (targetY + 32 - unitData[8][slot]) / (targetIndex / unitData[13][slot]);
                        // Free aim by the player is capped at 8 units per step either way.
                        int cap = 8;
                        if(aim > cap)
                            aim = cap;
                        if(aim < -cap)
                            aim = -cap;
                        unitData[22][slot] = aim;
                    }
                    catch(Exception _ex) { }
            }
        }
        markReachable(unit);
        return fired;
    }

    private static final void drawFadeOverlay()
    {
        try
        {
            int maxFade = 255 - 101;
            int step = 32;
            if(fadingIn)
            {
                // Fade-in rises 32 per frame and may overshoot 154. alpha is clamped below.
                if(fadeLevel < maxFade)
                    fadeLevel += step;
                if(fadeLevel < 32)
                    fadeLevel = 32;
            } else
            {
                if(fadeLevel > 0)
                    fadeLevel -= step;
                if(fadeLevel <= 0)
                    return;
            }
            // Uses 15/16 of the screen and picks the smaller of the two sizes, so map cells stay
            // square.
            int cellW = (rowStride - (rowStride >> 4)) / (maxX + 1);
            int cellH = ((viewHeight - (viewHeight >> 4))) / (maxY + 1);
            if(cellW > cellH)
                cellW = cellH;
            // Rounded to an even size of at least 2, because every source pixel is written as a
            // 2x2 block. A stride of 128 with maxX 31 gives (128 - 8) / 32 = 3, which rounds to 2.
            int cell = cellW >> 1 << 1;
            if(cell < 2)
                cell = 2;
            int gridW = cell * (maxX + 1);
            int gridH = cell * (maxY + 1);
            int offX = (rowStride - gridW) >> 1;
            int offY = (viewHeight - gridH) >> 1;
            int alpha = fadeLevel;
            if(alpha < 0)
                alpha = 0;
            if(alpha > maxFade)
                alpha = maxFade;
            int colorA = 0x4661;
            int white = 0xffffff;
            int red = 0xff0000;
            int yellow = 0xffff00;
            int buf[] = frameBuffer;
            if(offX < 0)
            {
                gridW += offX;
                offX = 0;
            }
            if(offY < 0)
            {
                gridH += offY;
                offY = 0;
            }
            if(offX + gridW > rowStride)
                gridW = rowStride - offX;
            if(offY + gridH > viewHeight)
                gridH = viewHeight - offY;
            int aR = (colorA >> 16) & 0xff;
            int aG = (colorA >> 8) & 0xff;
            int aB = colorA & 0xff;
            int wR = (white >> 16) & 0xff;
            int wG = (white >> 8) & 0xff;
            int wB = white & 0xff;
            int rR = (red >> 16) & 0xff;
            int rG = (red >> 8) & 0xff;
            int rB = red & 0xff;
            int step2 = 2;
            int stride = rowStride;
            int stride2 = stride * step2;
            int rowStart = offY * stride + offX;
            int rowPos = rowStart;
            int rowEnd = rowStart + (gridH * stride);
            int rowRight = rowPos + gridW;
            int pad = 0;
            int subX = 0;
            int pad2 = 0;
            int cellCol = 0;
            byte cellsL[][] = objectMap != null ? objectMap : baseTerrain;
            short gridL[][] = cellGrid;
            // blend the map over the screen, each source pixel written as a 2x2 block
            for(; rowStart < rowEnd; rowStart += stride2)
            {
                int subY = 0;
                int cellRow = 0;
                int cellVal = cellsL[cellRow][cellCol];
                int isFlagged = cellVal != 0 ? 1 : 0;
                if(cellVal < 0)
                    cellVal += 256;
                int isOwner = cellVal >= ownerThreshold ? 1 : 0;
                int px = rowStart;
                int pxEnd = px + gridW;
                for(; px < pxEnd; px += step2)
                {
                    int pixel = buf[px];
                    int r = (pixel >> 16) & 0xff;
                    int g = (pixel >> 8) & 0xff;
                    int b = pixel & 0xff;
                    int nr;
                    int ng;
                    int nb;
                    if(isOwner != 0)
                    {
                        // Linear blend toward the target colour. At alpha 154 about 60% of the gap
                        // is closed. Red marks owner cells, white other nonzero cells, and the
                        // dark colour empty cells.
                        nr = r + (((rR - r) * alpha) >> 8);
                        ng = g + (((rG - g) * alpha) >> 8);
                        nb = b + (((rB - b) * alpha) >> 8);
                    } else
                    if(isFlagged != 0)
                    {
                        nr = r + (((wR - r) * alpha) >> 8);
                        ng = g + (((wG - g) * alpha) >> 8);
                        nb = b + (((wB - b) * alpha) >> 8);
                    } else
                    {
                        nr = r + (((aR - r) * alpha) >> 8);
                        ng = g + (((aG - g) * alpha) >> 8);
                        nb = b + (((aB - b) * alpha) >> 8);
                    }
                    int packed = (nr << 16) + (ng << 8) + nb;
                    buf[px] = packed;
                    buf[px + 1] = packed;
                    buf[px + stride] = packed;
                    buf[px + stride + 1] = packed;
                    subY += step2;
                    if(subY >= cell)
                    {
                        subY = 0;
                        cellRow++;
                        if(cellRow > maxX)
                            cellRow = maxX;
                        int nextVal = cellsL[cellRow][cellCol];
                        isFlagged = nextVal != 0 ? 1 : 0;
                        if(nextVal < 0)
                            nextVal += 256;
                        isOwner = nextVal >= ownerThreshold ? 1 : 0;
                    }
                }
                subX += step2;
                if(subX >= cell)
                {
                    subX = 0;
                    cellCol++;
                    if(cellCol > maxY)
                        cellCol = maxY;
                }
            }
            // The player marker is drawn only once alpha reaches half of maxFade (77).
            if(alpha < maxFade >> 1)
                return;
            int half = cell >> 1;
            if(half < 2)
                half = 2;
            // Player position is in 64-unit cells, scaled to the on-screen cell size.
            int cx = offX + ((cell * unitData[1][playerIndex]) >> 6);
            int cy = offY + ((cell * unitData[2][playerIndex]) >> 6);
            int hx = cx + ((cell - half) >> 1);
            int hy = cy + ((cell - half) >> 1);
            int yy;
            int xx;
            for(yy = hy; yy < hy + half; yy++)
            {
                for(xx = hx; xx < hx + half; xx++)
                    buf[yy * rowStride + xx] = yellow;
            }
            // heading line of the player marker
            int len = half * 3;
            int tipX = hx + (half >> 1);
            int tipY = hy + (half >> 1);
            int dir = unitData[9][playerIndex];
            if(dir < 0)
                dir += 360;
            if(dir >= 360)
                dir -= 360;
            int dirPlus = dir + 90;
            if(dirPlus >= 360)
                dirPlus -= 360;
            int t = 0;
            while(t < len)
            {
                // angleTable is indexed in eighths of a degree and holds values scaled by 32768.
                // dir + 90 gives the x component.
                int px = tipX + (t * angleTable[dirPlus << 3] >> 15);
                int py = tipY - (t * angleTable[dir << 3] >> 15);
                buf[py * rowStride + px] = yellow;
                t++;
            }
        }
        catch(Exception _ex)
        {
            return;
        }
    }

    private static final void renderWallSlice(int buf[], int store, int column, int pos, int maxDepth, int facing, int dist, int proj, int depthCoef)
    {
        int cameraAngle = unitData[8][playerIndex] + heightOffset;
        int cellX = unitData[1][playerIndex];
        int cellY = unitData[2][playerIndex];
        short lt[][] = levelData;
        int st[] = shiftTable;
        int ld[][] = lightRows;
        int pl[][] = palettes;
        int screenSize = rowStride * viewHeight;
        byte grid[][] = colorGrid;
        int dp[] = depthTable;
        int stride = rowStride;
        // With column filling off, the column is painted flat green from store down to pos, and
        // nothing else is drawn.
        if(!fillColumnsEnabled)
        {
            int fillPos = store - stride;
            while((fillPos += stride) < pos)
                buf[fillPos] = 0x00ff00;
            return;
        }
        int rowDepth = viewHeight;
        int gridVal = grid[unitData[1][playerIndex] >> 6][unitData[2][playerIndex] >> 6];
        int heightDiff = cameraAngle - gridVal;
        int pos2 = viewHeight * stride + column;
        int clip = 0;
        int lastDist = 0;
        int spareHeight = 0;
        int spare = 0;
        int bottom = screenSize + column;
        int spare2 = 0;
        // Horizon row kept in the same fixed-point scale as the heightScale products, which are
        // shifted back by sizeshift.
        int horizon = ((viewHeight >> 1) << (6 + shiftBits));
        int texIdx = cellState == null ? defaultLightA : (int)cellState[unitData[1][playerIndex] >> 6][unitData[2][playerIndex] >> 6];
        int tex[] = pl[texIdx];
        int texAlt[] = pl[textureLinks[8][texIdx]];
        int prevStart = store - rowStride;
        int shade = 32;
        short fog[] = fogTable;
        int light[] = ld[spareHeight];
        int light2[] = light;
        try
        {
            int rowPos = pos2;
// Walks the column upward from the bottom row, one stride at a time.
outer:
            while((rowPos -= stride) >= 0)
            {
                int depth;
                if(heightDiff <= 0)
                {
                    // A camera at or below the floor gives a depth beyond every segment end, which
                    // forces the walk on to the next light row.
                    depth = 0x7ffffffd;
                } else
                {
                    rowDepth--;
                    // Widened to long because depth times height can pass the int range.
                    int dz = (int)(((long)dp[rowDepth] * heightDiff) >> 2);
                    shade = (fog[dz >> 4] * brightness >> 4) + 9;
                    // A shrinking distance means the row has passed the horizon. heightDiff is set
                    // to -1 so the next pass skips the floor and moves on to the next segment.
                    if(dz < lastDist && dz + 4 < lastDist)
                    {
                        heightDiff = -1;
                        rowPos += rowStride;
                        continue;
                    }
                    lastDist = dz;
                    depth = (int)(((long)dz * depthCoef) >> 16);
                }
                int prev[];
                // Advances through light rows (ray segments) while their floor height matches the
                // current floor. Each passed row gets the topmost row drawn so far stored in slot
                // 7.
                do
                {
                    if(depth < light[0])
                    {
                        // At maxDepth the column ends. clipTop marks one row below the topmost
                        // pixel drawn.
                        if(depth >= maxDepth)
                        {
                            clipTop = bottom + 1;
                            return;
                        }
                        if(rowPos < bottom)
                            bottom = rowPos;
                        int sx = cellX + (dist * depth >> 19);
                        int sy = cellY - (facing * depth >> 19);
                        // The low 6 bits give the position inside a 64-unit cell, which shiftTable
                        // maps to a column of the 32-wide texture.
                        int tx = st[sx & 0x3f];
                        int ty = st[sy & 0x3f];
                        if(rowPos >= 0 && rowPos < screenSize)
                        {
                            int pix = tex[ty * 32 + tx];
                            if(shade < 32)
                                pix = shadeColor(pix, shade);
                            buf[rowPos] = pix;
                        }
                        continue outer;
                    }
                    if(light[6] != texIdx)
                    {
                        texIdx = light[6];
                        tex = pl[texIdx];
                    }
                    spareHeight++;
                    prev = light;
                    light = ld[spareHeight];
                    prev[7] = bottom;
                } while(prev[2] == gridVal);
                int floor = prev[2];
                if(floor > gridVal)
                {
                    // draw the raised step face up to its projected top row
                    int span = (int)(((long)prev[0] * proj) >> 19);
                    if(span < lastDist)
                        lastDist = span;
                    int rowOff = horizon + heightScale[span] * cameraAngle - floor * heightScale[span] >> sizeshift;
                    int rowPos2 = rowOff * stride + column;
                    int rem = 1 + rowDepth - rowOff;
                    if(rem > 1)
                    {
                        rowDepth -= rem - 1;
                        rowPos += stride;
                        short step = fog[span];
                        shade = shadeForDistance(step);
                        short levelRow[] = lt[step];
                        int tone = st[prev[4]];
                        int texB[] = pl[textureLinks[8][texIdx]];
                        // Reduces rem to the remainder left by step, so the repeated texture run
                        // lines up with the face's top row.
                        while(rem >= step)
                            rem -= step;
                        while(rowPos > rowPos2)
                        {
                            while(--rem >= 0)
                                if((rowPos -= stride) >= 0)
                                {
                                    int px = texB[levelRow[rem] + tone];
                                    if(shade < 32)
                                        px = shadeColor(px, shade);
                                    buf[rowPos] = px;
                                }
                            rem = step;
                        }
                    }
                    if(rowPos < bottom)
                        bottom = rowPos;
                }
                gridVal = floor;
                heightDiff = cameraAngle - gridVal;
                rowPos += stride;
                rowDepth++;
            }
            clipTop = 1 + bottom;
            return;
        }
        catch(Exception _ex) { }
    }

}
