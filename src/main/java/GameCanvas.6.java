import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    int centerX;
    int centerY;
    static int[] fogColors;
    static String[][] textTable;
    String[] labels;
    Image backImage;
    static int initCounter;
    boolean flashing;
    long animStartTime;
    boolean menuOpen;
    static short[][] spriteInfo;
    static boolean[] cellFlags;
    static int[] statusTimers;
    long lastRenderMillis;
    static int[] dirOffsets;
    boolean hideSelected;
    long resetStartTime;
    boolean gameOver;
    boolean endRequested;
    boolean barDrawn;
    boolean isPaused;
    Font2 font2;
    boolean idle;
    static boolean altControl;
    int pageHeight;
    static int renderMode2;
    static int actionCooldown;
    int retryCount;
    static int maxSpeed;
    static int spinOffset;
    static int spinAngle;
    static int clipBottom;
    static int clipLeft;
    static int bestDist;
    static int bestIndex;
    static int lastSpawnId;
    static int playerIndex;
    static boolean fogEnabled;
    static byte[][] colorGrid;
    static int[][] unitData;
    static byte[][] facingGrid;
    static byte[][] cellCodeGrid;
    static byte[][] boardMap;
    static boolean inSubMenu;
    Display2 menu;
    String[] helpText;
    static short[][] itemDefs;
    private Random random;
    long startMillis;
    static boolean raysPending;
    boolean repaintRequested;
    boolean finished;
    boolean repainting;
    static int viewHeight;
    static int rowStride;
    int charLimit;
    static int[] angleTable;
    static int timerPhase;
    static int skyWidth;
    int firstItem;
    boolean loadingScreen;
    boolean layoutDirty;
    boolean showAll;
    static int columnCount;
    static byte[][] spriteMask;
    static int maxPixelX;
    static int maxPixelY;

    private static final boolean moveUnit(int unit, int dist, int angle) {
        // Slots with type 0 or below never move. Types 32 and up take stepUnit instead of the
        // sliding collision below.
        if (unitData[0][unit] <= 0) {
            return false;
        }
        if (unitData[0][unit] >= 32) {
            return stepUnit(unit, dist, angle);
        }

        unitInOccupancyMap(unit);
        clearTempBmap(unit);

        boolean moved = true;
        // Wraps only once, so angle must already lie in -360..719.
        if (angle < 0) {
            angle += 360;
        }
        if (angle >= 360) {
            angle -= 360;
        }

        // The box half-width is at least 30 units, widened to half of unitData[3] when that is
        // larger. Cells are 64 units wide (>>6).
        int boxHalfWidth = 30;
        int halfRadius = unitData[3][unit] >> 1;
        if (halfRadius > boxHalfWidth) {
            boxHalfWidth = halfRadius;
        }
        int zsirazs = boxHalfWidth;
        int zsirazs2 = boxHalfWidth;
        int checkspeed = 2;
        if (dist < 1) {
            checkspeed = -checkspeed;
        }

        int xpos = unitData[1][unit];
        int ypos = unitData[2][unit];
        int cellCode = unitData[8][unit];

        // trig table entries are fixed point, scaled by 2^15
        int norm_angle = angle << 3;
        // The table is indexed in eighths of a degree (angle<<3). With an entry of 16384, dist 10
        // gives a change of 5 units. y falls for positive entries, and x uses the entry 90 degrees
        // further on.
        int newypos = ypos - (dist * angleTable[norm_angle] >> 15);

        int inormal_angle = angle + 90;
        if (inormal_angle >= 360) {
            inormal_angle -= 360;
        }
        inormal_angle <<= 3;

        int newxpos = xpos + (dist * angleTable[inormal_angle] >> 15);

        int dx = newxpos - xpos;
        int dy = newypos - ypos;

        if (dx < 0) {
            zsirazs = -zsirazs;
        }
        if (dy < 0) {
            zsirazs2 = -zsirazs2;
        }

        int newxpos_bkp = xpos;
        int newypos_bkp = ypos;

        int oldxpos = xpos;
        int oldypos = ypos;

        int newxpos_real = -1;
        int newypos_real = -1;
        int newxpos_axis = 0;
        int newypos_axis = 0;

        int i = 0;
        int step = checkspeed;
        // Probes every 2 units along the path, backwards when dist < 1. For an odd dist, step
        // never equals dist and the loop ends on i, so dist 5 probes 2, 4 and 6. A dist of 0 skips
        // the loop entirely.
        while (i < Math.abs(dist)) {
            newxpos = xpos + (step * angleTable[inormal_angle] >> 15);
            newypos = ypos - (step * angleTable[norm_angle] >> 15);

            // Once an axis is blocked, its coordinate stays frozen at the start value for all
            // later probes, so the unit can still slide along the other axis.
            if (newxpos_real >= 0) {
                newxpos = newxpos_real;
            }
            if (newypos_real >= 0) {
                newypos = newypos_real;
            }

            if (fogEnabled && colorGrid != null) {
                cellCode = colorGrid[newxpos >> 6][newypos >> 6];
            }

            // zsirazs points to the leading edge of the box in the direction of travel, so only
            // that side is probed. When dx is 0, both sides are tested and a hit freezes both
            // axes.
            if (!canPlace(unit, newxpos + zsirazs >> 6, newypos >> 6, cellCode)) {
                newxpos_real = xpos;
                if (dx == 0) {
                    newypos_real = ypos;
                }
                newxpos_axis = 1;
            }

            if (dx == 0 && !canPlace(unit, newxpos - zsirazs >> 6, newypos >> 6, cellCode)) {
                newxpos_real = xpos;
                newypos_real = ypos;
            }

            if (!canPlace(unit, newxpos >> 6, newypos + zsirazs2 >> 6, cellCode)) {
                newypos_real = ypos;
                if (dy == 0) {
                    newxpos_real = xpos;
                }
                newypos_axis = 1;
            }

            if (dy == 0 && !canPlace(unit, newxpos >> 6, newypos - zsirazs2 >> 6, cellCode)) {
                newypos_real = ypos;
                newxpos_real = xpos;
            }

            // Corner probe, made only for diagonal moves where neither axis is blocked yet. A
            // blocked corner stops the whole move.
            if (dx != 0 && dy != 0 && newxpos_axis == 0 && newypos_axis == 0
                    && !canPlace(unit, newxpos + zsirazs >> 6, newypos + zsirazs2 >> 6, cellCode)) {
                newxpos_real = xpos;
                newypos_real = ypos;
            }

            if (newxpos_real < 0) {
                int lastX = newxpos;
            }

            if (newypos_real < 0) {
                int lastY = newypos;
            }

            i += Math.abs(checkspeed);
            if (step == dist) {
                break;
            }
            step += checkspeed;
        }

        // A frozen axis makes the move count as not completed, even if the other axis advanced.
        if (newxpos_real >= 0) {
            newxpos = newxpos_real;
            moved = false;
        }
        if (newypos_real >= 0) {
            newypos = newypos_real;
            moved = false;
        }
        int newxpos_cell = newxpos >> 6;
        int newypos_cell = newypos >> 6;

        // keep the unit's bounding box out of blocked neighbouring cells
        for (int dd = 0; dd < dirOffsets.length; dd += 2) {
            int offsetX = boxHalfWidth * dirOffsets[dd];
            int offsetY = boxHalfWidth * dirOffsets[dd + 1];
            int checkX = newxpos + offsetX;
            int checkY = newypos + offsetY;

            if ((checkX != newxpos || checkY != newypos) && !canPlace(unit, checkX >> 6, checkY >> 6, cellCode)) {
                if (offsetX < 0) {
                    // Clamps the centre so the box stays out of the blocked neighbour. With
                    // boxHalfWidth 30 in cell 3 (x 192..255), the lower limit is 222 and the upper
                    // is 192+64-1-30 = 225.
                    int limit = (newxpos_cell << 6) + boxHalfWidth;
                    if (newxpos < limit) {
                        newxpos = limit;
                        moved = false;
                    }
                }
                if (offsetY < 0) {
                    int limit = (newypos_cell << 6) + boxHalfWidth;
                    if (newypos < limit) {
                        newypos = limit;
                        moved = false;
                    }
                }
                if (offsetX > 0) {
                    int limit = (newxpos_cell << 6) + 64 - 1 - boxHalfWidth;
                    if (newxpos > limit) {
                        newxpos = limit;
                        moved = false;
                    }
                }
                if (offsetY > 0) {
                    int limit = (newypos_cell << 6) + 64 - 1 - boxHalfWidth;
                    if (newypos > limit) {
                        newypos = limit;
                        moved = false;
                    }
                }
            }
        }

        int settled = 1;
        unitData[1][unit] = newxpos;
        unitData[2][unit] = newypos;
        // Runs after the new position is stored; canUnitSeeOtherUnits comes last, on the final
        // position.
        markReachable(unit);

        // the facing grid records the direction in which unit 0 left a cell, in 4 degree steps plus one
        if (unit == 0 && facingGrid != null) {
            // Tied to slot 0 rather than to playerIndex.
            int olxpos_cell = oldxpos >> 6;
            int olypos_cell = oldypos >> 6;
            newxpos_cell = newxpos >> 6;
            newypos_cell = newypos >> 6;

            if (newxpos_cell != olxpos_cell || newypos_cell != olypos_cell) {

                int forgatszog = angle;

                if (dist < 0) {
                    forgatszog += 180;
                }

                // Rows grow downward, so moving to a lower row is 270 and to a higher row is 90.
                // Any change of cell falls into one of these eight cases, so the heading worked
                // out above is always replaced.
                if (newxpos_cell > olxpos_cell && newypos_cell == olypos_cell) {
                    forgatszog = 0;
                }

                if (newxpos_cell < olxpos_cell && newypos_cell == olypos_cell) {
                    forgatszog = 180;
                }

                if (newxpos_cell == olxpos_cell && newypos_cell > olypos_cell) {
                    forgatszog = 270;
                }

                if (newxpos_cell == olxpos_cell && newypos_cell < olypos_cell) {
                    forgatszog = 90;
                }

                if (newxpos_cell > olxpos_cell && newypos_cell > olypos_cell) {
                    forgatszog = -45;
                }

                if (newxpos_cell < olxpos_cell && newypos_cell > olypos_cell) {
                    forgatszog = 225;
                }

                if (newxpos_cell < olxpos_cell && newypos_cell < olypos_cell) {
                    forgatszog = 135;
                }

                if (newxpos_cell > olxpos_cell && newypos_cell < olypos_cell) {
                    forgatszog = 45;
                }

                while (forgatszog < 0) {
                    forgatszog += 360;
                }

                while (forgatszog >= 360) {
                    forgatszog -= 360;
                }

                int szog5;
                if (forgatszog >= 0) {
                    szog5 = forgatszog >> 2;
                } else {
                    szog5 = -(-forgatszog >> 2);
                }
                // Stored as (angle>>2)+1 so that 0 means nothing recorded. For example, 315
                // becomes 78+1 = 79, which fits in a byte; updateUnits decodes it with (v-1)<<2.
                facingGrid[olxpos_cell][olypos_cell] = (byte) (szog5 + 1);
            }
        }

        canUnitSeeOtherUnits(unit);

        return moved;
    }

    private static final boolean moveUnitForward(int unit, int dist) {
        return moveUnit(unit, dist, unitData[9][unit]);
    }

    /**
     * For types 32 and up there is no sliding: the unit stops at the first blocked cell and
     * impactCell is called for that cell. The box here is 15 units.
     */
    private static final boolean stepUnit(int unit, int dist, int angle) {
        unitInOccupancyMap(unit);
        clearTempBmap(unit);

        boolean moved = true;
        if (angle < 0) {
            angle += 360;
        }
        if (angle >= 360) {
            angle -= 360;
        }

        int boxHalfWidth = 30;
        if (unitData[0][unit] >= 32) {
            boxHalfWidth >>= 1;
        }
        int halfRadius = unitData[3][unit] >> 1;
        if (halfRadius > boxHalfWidth) {
            int widened = halfRadius;
        }

        int checkspeed = 2;
        if (dist < 1) {
            checkspeed = -checkspeed;
        }

        int xpos = unitData[1][unit];
        int ypos = unitData[2][unit];

        int cellCode = unitData[8][unit];

        int norm_angle = angle << 3;
        int newypos = ypos - (dist * angleTable[norm_angle] >> 15);

        int inormal_angle = angle + 90;
        if (inormal_angle >= 360) {
            inormal_angle -= 360;
        }
        inormal_angle <<= 3;

        int newxpos = xpos + (dist * angleTable[inormal_angle] >> 15);

        int xposCheck = xpos;
        int yposCheck = ypos;

        int i = 0;
        int clear = 1;
        int step = checkspeed;
        // The position is written to unitData on every probe, so impactCell sees the blocking
        // coordinates. i grows only when a probe lands on a new point, so probes that round to the
        // same point do not use up dist.
        while (i < Math.abs(dist)) {
            newxpos = xpos + (step * angleTable[inormal_angle] >> 15);
            newypos = ypos - (step * angleTable[norm_angle] >> 15);

            if (newxpos != unitData[1][unit] || newypos != unitData[2][unit]) {
                unitData[1][unit] = newxpos;
                unitData[2][unit] = newypos;

                int cellX = newxpos >> 6;
                int cellY = newypos >> 6;
                if (!canPlace(unit, cellX, cellY, cellCode)) {
                    impactCell(unit, cellX, cellY);
                    int hit = 0;
                    break;
                }

                i += Math.abs(checkspeed);
                if (step == dist) {
                    break;
                }
            }
            step += checkspeed;
        }

        int newxpos_cell = newxpos >> 6;
        int newypos_cell = newypos >> 6;

        // [4] totals the distance travelled. A unit with [6] equal to 63 has [12] cleared after
        // 320 units (5 cells), and updateUnits removes a type-32+ unit whose [12] is 0 or less.
        unitData[4][unit] += dist;
        if (unitData[6][unit] == 63 && unitData[4][unit] >= 320) {
            unitData[12][unit] = 0;
        }
        // A slot whose type dropped to 0 or below during the walk returns false here. It keeps the
        // position set in the loop, and [8] is left unchanged.
        if (unitData[0][unit] <= 0) {
            return false;
        }
        unitData[1][unit] = newxpos;
        unitData[2][unit] = newypos;
        unitData[8][unit] += unitData[22][unit];

        canUnitSeeOtherUnits(unit);

        return moved;
    }

    /**
     * Jitters the player. It first moves back by the last offset along spinAngle, then moves by a
     * smaller amount in a new direction. The move back goes through collision, so the player need
     * not return to where it was. With maxSpeed 64, cooldown 32 gives an offset of 32 and cooldown
     * 16 gives 16.
     */
    private final void updateSpin() {
        moveUnit(playerIndex, -spinOffset, spinAngle);

        actionCooldown--;
        if (actionCooldown <= 0) {
            spinOffset = 0;
            maxSpeed = 0;
            return;
        }

        // % keeps the sign of nextInt(), so abs yields 0..359.
        spinAngle = Math.abs(random.nextInt() % 360);

        spinOffset = actionCooldown * maxSpeed >> 6;

        moveUnit(playerIndex, spinOffset, spinAngle);
    }

    /**
     * Flips at most once every 133 ms, however often it is called.
     */
    private final void toggleFlash() {
        final long ido = System.currentTimeMillis();
        if (ido < animStartTime + 133L) {
            return;
        }
        animStartTime = ido;

        flashing = !flashing;
    }

    /**
     * One pass over the 30 slots, skipping the player and slots of type 0 or below. lastSpawnId
     * rises once per pass, so it works as a pass counter.
     */
    private final void updateUnits() {

        final int x_cell = unitData[1][playerIndex] >> 6;
        final int y_cell = unitData[2][playerIndex] >> 6;
        final int VIEW_RANGE = 5;
        int VIEW_RANGE_PLAYER = VIEW_RANGE;
        int VIEW_RANGE_MONSTERS = 100;

        for (int unit = 0; unit < 30; unit++) {

            if (unitData[0][unit] <= 0 || unit == playerIndex) {
                continue;
            }

            if (unitData[0][unit] >= 32) {
                // A type-32+ unit moves at most once per pass. One whose [21] already matches
                // lastSpawnId stays put this pass.
                if (unitData[21][unit] != lastSpawnId) {
                    if (unitData[12][unit] <= 0) {
                        unitInOccupancyMap(unit);
                        clearTempBmap(unit);
                        unitData[0][unit] = 0;
                        continue;
                    }
                    moveUnitForward(unit, unitData[13][unit]);
                }
                unitData[21][unit] = lastSpawnId;
                continue;
            }

            int idx = unitData[0][unit] - 1;
            // Frames itemDefs[idx][21] onward, for itemDefs[idx][22] frames, advance one frame
            // every 2 passes via [15].
            if (unitData[5][unit] >= itemDefs[idx][21] && itemDefs[idx][22] > 0) {
                unitData[15][unit]++;
                if (unitData[15][unit] >= 2) {
                    unitData[15][unit] = 0;

                    // At the first frame of that run, a unit whose [12] is still above 0 goes back
                    // to frame 0 instead of advancing.
                    if (unitData[5][unit] == itemDefs[idx][21] && unitData[12][unit] > 0) {
                        unitData[5][unit] = 0;
                    } else {
                        unitData[5][unit]++;
                    }

                    int kep = unitData[5][unit] + unitData[6][unit];

                    if (unitData[5][unit] >= itemDefs[idx][21] + itemDefs[idx][22] || spriteInfo[kep] == null
                            || spriteInfo[kep][2] == 0) {
                        // Clamps to the last frame of the run so lastKep indexes that frame.
                        if (unitData[5][unit] > itemDefs[idx][21] + itemDefs[idx][22] - 1) {
                            unitData[5][unit] = itemDefs[idx][21] + itemDefs[idx][22] - 1;
                        }

                        int lastKep = unitData[5][unit] + unitData[6][unit];
                        unitInOccupancyMap(unit);
                        clearTempBmap(unit);

                        int eredeti_mp = Math.abs(unitData[0][unit]);

                        if (spriteInfo[lastKep] != null && spriteInfo[lastKep][2] != 0 && spriteInfo[lastKep][3] != 0
                                && spriteMask[lastKep] != null) {
                            // If the last frame has nonzero [2] and [3] and a mask, the slot stays
                            // with its type negated, snapped to its cell centre: x 200 becomes
                            // 192+32 = 224. Negated slots are skipped from then on.
                            unitData[0][unit] = -unitData[0][unit];
                            unitData[1][unit] = (unitData[1][unit] >> 6 << 6) + 32;
                            unitData[2][unit] = (unitData[2][unit] >> 6 << 6) + 32;

                            if (boardMap != null) {
                                markCellCoverage(unit, boardMap);
                            } else {
                                markCellCoverage(unit, cellCodeGrid);
                            }
                            spawnNearby(unit);
                        } else {
                            unitData[0][unit] = 0;
                        }

                        // Type 9 calls alertSurroundings only when its slot is freed, not when the
                        // slot stays negated.
                        if (eredeti_mp == 9 && unitData[0][unit] == 0) {
                            alertSurroundings(unit);
                        }
                    }
                }
                continue;
            }

            int unitidx_x = unitData[1][unit];
            int unitidx_y = unitData[2][unit];
            int unit_xpos_kep = unitData[5][unit];

            int x_cell_unit = unitidx_x >> 6;
            int y_cell_unit = unitidx_y >> 6;

            int zdx = x_cell_unit - x_cell;
            if (zdx < 0) {
                zdx = -zdx;
            }

            int zdy = y_cell_unit - y_cell;
            if (zdy < 0) {
                zdy = -zdy;
            }

            // zd is the larger of the two cell differences, so 3 cells across and 7 down give 7.
            int zd = zdx;
            if (zd < zdy) {
                zd = zdy;
            }

            if (zd > VIEW_RANGE_MONSTERS && unitData[18][unit] <= 0) {
                continue;
            }

            // Every slot reaching this point has type 1..31, so without bit 0x20 in [26] nothing
            // below runs for it.
            if (unitData[0][unit] > 0 && unitData[0][unit] < 32 && (unitData[26][unit] & 0x20) == 0) {
                continue;
            }

            int lpart_top_of = -1;

            int lpart_view_range = VIEW_RANGE_PLAYER;

            if (unitData[28][unit] > 0) {
                lpart_view_range = 8;
            }

            // AI runs within 5 cells (8 when [28] > 0), or at any range when [18] or [29] is
            // positive.
            if (zd <= lpart_view_range || unitData[18][unit] > 0 || unitData[29][unit] > 0) {
                updateMonsterAI(unit, lpart_view_range);
            }

            if (altControl) {
                continue;
            }

            // follow the direction recorded in the facing grid
            if (facingGrid != null && facingGrid[x_cell_unit][y_cell_unit] > 0 && lpart_top_of < 0
                    && unitData[17][unit] <= 0 && (unitData[26][unit] & 2) != 0) {
                // Reverses the encoding in moveUnit. A stored 12 gives (12-1)<<2 = 44, and the
                // switch maps each truncated value back to its 45-degree heading (44→45, 88→90,
                // 268→270 and so on). A value outside the table is used as it is.
                int szog5 = facingGrid[x_cell_unit][y_cell_unit] - 1 << 2;

                switch (szog5) {
                    case 0:
                        szog5 = 0;
                        break;
                    case 44:
                        szog5 = 45;
                        break;
                    case 88:
                        szog5 = 90;
                        break;
                    case 132:
                        szog5 = 135;
                        break;
                    case 180:
                        szog5 = 180;
                        break;
                    case 224:
                        szog5 = 225;
                        break;
                    case 268:
                        szog5 = 270;
                        break;
                    case 312:
                        szog5 = 315;
                        break;
                    default:
                        break;
                }
                unitData[9][unit] = szog5;
                // Puts the unit back at its start-of-pass coordinates before it moves along the
                // recorded heading, which drops any position change updateMonsterAI made.
                unitData[1][unit] = unitidx_x;
                unitData[2][unit] = unitidx_y;

                // [17] is cleared again at the end of this pass. This 20 only sends the forward
                // move below into its else branch for the current pass.
                unitData[17][unit] = 20;
                moveUnitForward(unit, unitData[13][unit]);
            }

            boolean ido = true;

            if (unitData[17][unit] <= 0 && (unitData[26][unit] & 4) != 0) {
                ido = moveUnitForward(unit, unitData[13][unit]);

            } else {

                if (unitData[22][unit] > 0) {
                    ido = moveUnitForward(unit, unitData[13][unit]);
                    unitData[22][unit]--;
                }
            }

            // [19] counts passes without progress. After more than 10, a unit with bit 4 turns 180
            // degrees, or, when randomPercent() is below 10, a random -179..179. [19] resets only
            // on a pass where the unit moved and the move succeeded.
            if ((unitData[1][unit] == unitidx_x && unitData[2][unit] == unitidx_y) || ido == false) {
                unitData[19][unit]++;
                if (unitData[19][unit] > 10 && unitData[17][unit] <= 0 && (unitData[26][unit] & 4) != 0) {
                    if (randomPercent() < 10) {
                        rotateUnit(unit, random.nextInt() % 180);
                    } else {
                        rotateUnit(unit, 180);
                    }

                    unitData[17][unit] = 30;

                    moveUnitForward(unit, unitData[13][unit]);

                }
            } else {
                // [16] alternates between 0 and 1 every 2 moving passes.
                unitData[15][unit]++;
                if (unitData[15][unit] >= 2) {
                    unitData[15][unit] = 0;
                    unitData[16][unit]++;
                    if (unitData[16][unit] > 1) {
                        unitData[16][unit] = 0;
                    }
                }
                unitData[19][unit] = 0;
            }
            unitData[18][unit] = 0;
            unitData[17][unit] = 0;
            // A unit that did not move and shows frame itemDefs[idx][9] or the next one is set to
            // frame itemDefs[idx][7], with its counters cleared.
            if ((unitData[1][unit] == unitidx_x) && (unitData[2][unit] == unitidx_y)
                    && (unitData[5][unit] == itemDefs[idx][9] || unitData[5][unit] == itemDefs[idx][9] + 1)) {
                unitData[5][unit] = itemDefs[idx][7];
                unitData[16][unit] = 0;
                unitData[15][unit] = 0;
            }
        }
        lastSpawnId++;
    }

    /**
     * Pages helpText forward by a screenful. pageHeight 120 with 12-pixel lines gives 10 lines, so
     * 25 lines go 0, 10, 20; the step to 30 is undone and the end state is set. Once hideSelected
     * is set, further calls do nothing.
     */
    private final void advanceLoading() {
        if (hideSelected) {
            return;
        }
        try {
            int lstep = pageHeight / font2.getLineHeight();
            firstItem += lstep;
            if (firstItem >= helpText.length) {
                firstItem -= lstep;
                charLimit = (int) 0x3fffffff;
                hideSelected = true;
                resetStartTime = System.currentTimeMillis();
                startMillis = resetStartTime;
                showAll = true;
                retryCount = 0;
            }
        }
        catch (Exception w) {
            // A line height of 0 or a null helpText throws, and dropping helpText stops drawMenu2
            // from running in paint.
            helpText = null;
        }
    }

    /**
     * Checks run in priority order. The loading screen, the one-shot splash or message, and a
     * non-idle sub-menu each draw alone; the later layers all draw in turn.
     */
    public final void paint(Graphics g) {

        try {
            if (loadingScreen) {
                return;
            }

            if (layoutDirty || repaintRequested) {
                try {
                    if (layoutDirty) {
                        Display2.drawSplash(g);
                    }
                    if (repaintRequested) {
                        Display2.drawMessage(g, textTable[1][5], false);
                    }
                } catch (Exception e) {}
                // Cleared even when drawing threw, so a failed splash is not retried.
                layoutDirty = false;
                repaintRequested = false;
                return;
            }

            if (inSubMenu && !idle) {
                try {
                    menu.draw(g);
                } catch (Exception e) {}
                return;
            }

            if (gameOver) {
                return;
            }

            if (repainting) {
                renderTimeBar(g);
                return;
            }

            if (finished) {
                paint2(g);
            }

            if (helpText != null) {
                drawMenu2(g);
            }

            if (menuOpen) {
                drawMenu(g);
            }

            if (endRequested) {
                paintLoadingBar(g);
            }

            if (barDrawn) {
                clearRepaintFlag(g);

            }

            if (isPaused) {
                drawOverlay(g);
            }

        }
        catch (Exception w) {
        }
        // Sits outside the outer try, so an idle sub-menu is still drawn on top when drawing above
        // threw. It is not reached after an early return.
        if (inSubMenu && idle) {
            try {
                menu.draw(g);
            } catch (Exception e) {
            }
        }
        return;
    }

    private final void castRays() {

        clipBottom = (viewHeight - 1) * rowStride;
        clipLeft = 0;

        int mindx = 0;
        int mindy = 0;
        int mindx_kep = 0;
        int mindy_kep = 0;

        // angles are in eighths of a degree, 2880 per turn
        int az = (unitData[9][playerIndex] << 3) + (rowStride >> 1) * columnCount;
        // Starts half a view to the left of the heading. rowStride 96 and columnCount 5 give 48*5
        // = 240 eighths (30 degrees), and each column subtracts 5, covering 60 degrees in all. The
        // single wraps need this offset to stay under 2880.
        int zs = (rowStride >> 1) * columnCount;
        bestDist = zs;
        bestIndex = -1;
        if (az < 0) {
            az += 2880;
        }
        if (az >= 2880) {
            az -= 2880;
        }

        final int xpos = unitData[1][playerIndex];
        final int ypos = unitData[2][playerIndex];

        int ph = timerPhase;
        int phinc = 1;

        // Above mode 2, only every second column is cast, and the angles and ph step by two
        // columns.
        if (renderMode2 > 2) {
            phinc = 2;
        }

        for (int ip = 0; ip < rowStride; ip += phinc) {

            final int tan = angleTable[az];
            final int itan = fogColors[az];
            final int itan2 = -tan;

            // 720 is a quarter turn, giving the table value 90 degrees on.
            int ad = az + 720;
            if (ad >= 2880) {
                ad -= 2880;
            }
            final int tan2 = angleTable[ad];
            final int itan3 = fogColors[ad];
            final int tanDir = tan2;

            int nd = zs + 720;
            if (nd >= 2880) {
                nd -= 2880;
            }
            final int angle2 = angleTable[nd];
            final int iangle2 = fogColors[nd];

            long ydist;
            long xdist;

            // first crossing with a horizontal cell border
            if (itan2 != 0) {
                int y;
                if (itan2 < 0) {
                    // An upward ray tests one unit above the cell top so the point falls in the
                    // row above: ypos 200 gives 191, or 256 going down.
                    y = (ypos >> 6 << 6) - 1;
                } else {
                    y = (ypos >> 6 << 6) + 64;
                }
                int x = xpos;
                int yadd = 64;
                if (itan2 < 0) {
                    yadd = -yadd;
                }

                mindy = y;

                if (tanDir > 0) {
                    mindx = xpos + (int) ((long) (-mindy + ypos) * tan2 * itan >> 31);
                } else {
                    mindx = xpos - (int) ((long) (mindy - ypos) * tan2 * itan >> 31);
                }

                ydist = (long) (ypos - mindy) * itan;

                if (ydist < 0L) {
                    ydist = -ydist;
                }
            } else {
                // 1999999999 stands for a crossing that does not exist, or, below, one outside
                // 0..maxPixelX/Y. It is larger than any real distance.
                ydist = 1999999999L;
            }

            final int cot2 = -tan;
            final int tan3 = tan2;

            // first crossing with a vertical cell border
            if (tan3 != 0) {
                int x;
                if (tan3 < 0) {
                    x = (xpos >> 6 << 6) - 1;
                } else {
                    x = (xpos >> 6 << 6) + 64;
                }
                int y = ypos;
                int xadd = 64;
                if (tan3 < 0) {
                    xadd = -xadd;
                }

                mindx_kep = x;

                if (cot2 > 0) {
                    mindy_kep = ypos + (int) ((long) (-mindx_kep + xpos) * tan * itan3 >> 31);
                } else {
                    mindy_kep = ypos - (int) ((long) (mindx_kep - xpos) * tan * itan3 >> 31);
                }

                xdist = (long) (xpos - mindx_kep) * itan3;

                if (xdist < 0L) {
                    xdist = -xdist;
                }
            } else {
                xdist = 1999999999L;
            }

            if (mindx < 0 || mindx > maxPixelX || mindy < 0 || mindy > maxPixelY) {
                ydist = 1999999999L;
            }
            if (mindx_kep < 0 || mindx_kep > maxPixelX || mindy_kep < 0 || mindy_kep > maxPixelY) {
                xdist = 1999999999L;
            }

            sweepLightRay(
                    xdist,
                    ydist,
                    tan,
                    tan2,
                    itan,
                    itan3,
                    angle2,
                    iangle2,
                    az,
                    zs,
                    ip,
                    mindx, mindy, ph, mindx_kep, mindy_kep
            );

            ph += phinc;
            // ph wraps at skyWidth.
            if (ph >= skyWidth) {
                ph = 0;
            }

            az -= columnCount * phinc;
            if (az < 0) {
                az += 2880;
            }

            zs -= columnCount * phinc;
            if (zs < 0) {
                zs += 2880;
            }

        }

        // Cleared only after every column has been cast.
        raysPending = false;
    }
}
