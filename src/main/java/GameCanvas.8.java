import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

	int screenHeight;
	int screenWidth = getWidth();
	int centerX;
	int cameraY;
	static int[] fogColors;
	static long frameTime;
	static int fadeLevel;
	static String[][] textTable;
	String[] labels;
	Image backImage;
	Image[] sprites;
	static int coinCount;
	static short[][] levelData;
	long elapsedMillis;
	static short[][] spriteTable;
	boolean active;
	long animStartTime;
	boolean menuOpen;
	static byte[][] saveData;
	static int ownerThreshold;
	static boolean[] slotUsed;
	long lastRenderMillis;
	Image bannerImage;
	Image barStartImage;
	Image barEndImage;
	int frameCounter;
	boolean gameOver;
	boolean endRequested;
	boolean barDrawn;
	boolean isPaused;
	boolean needsRedraw;
	static int[][] exitZones;
	int animStep;
	Font font;
	Font2 font2;
	static int flashTimer;
	static int barColor;
	boolean alternate;
	boolean gameRunning;
	static boolean fDebugSSForEach100;
	static boolean comboActive;
	Image bottomImage;
	static int renderMode2;
	static int lastQuality;
	boolean fireHeld;
	boolean moveHeld;
	int lastKey;
	static int selectedIndex2;
	int renderedIndex;
	int scrUpdatePeriod;
	int progressSteps;
	static int maxLevel;
	int totalSteps;
	int barHeight;
	static int lastHealth;
	boolean fired;
	boolean fireShown;
	static int weaponBob;
	static int playerIndex;
	static int[][] unitData;
	static int[][] playerStats;
	static boolean inSubMenu;
	Display2 display;
	String[] messageLines;
	private Random random;
	static int activeLayer;
	static boolean autoPlay;
	static boolean textPending;
	private static Image[] overlayImages;
	long timerMillis;
	boolean flagArmorMagic;
	int lastHighlight;
	int lastCursorY;
	int lastPlayerIndex;
	boolean confirmExit;
	boolean menuDirty;
	boolean loadingRepaint;
	static boolean fullRedraw;
	static int viewHeight;
	static int rowStride;
	boolean levelActive;
	static int[] frameBuffer;
	int offsetB;
	int leftStepSize;
	int leftOffset;
	int rightOffset;
	int cursorPos;
	int cursorRow;
	boolean startPending;
	boolean loopRunning;
	static boolean nQuests;
	long pauseStartTime;
	boolean hasAltFont;
	static boolean[] talkShown;
	long eventTime;
	static boolean fadingIn;
	int barWidth;
	int barProgress;
	int lastBarProgress;
	boolean terminated;
	int barX;
	int viewportY;
	static int eventTimer;
	Image secondaryImage;

	private static final void updateHealthFlash() {
	    int loseColor = 15683664;
	    int gainColor = 2158464;
	    int health = unitData[12][playerIndex];
	    if (health > 0 && unitData[0][playerIndex] > 0) {
	        if ((flashTimer <= 0 || barColor != 16777215) && health != lastHealth) {
	            // Flash length is four times the health change, clamped to 96..160. A change of 10
	            // gives 96, 30 gives 120 and 50 gives 160.
	            int duration = Math.abs(lastHealth - health) << 2;
	            int minDuration = 96;
	            int maxDuration = 160;
	            if (duration < minDuration) {
	                duration = minDuration;
	            }
	            if (duration > maxDuration) {
	                duration = maxDuration;
	            }
	            // lastQuality is saved only when a flash starts from idle. A flash that starts
	            // over a running one keeps the mode saved before the first, which is restored at
	            // line 148.
	            if (flashTimer <= 0) {
	                lastQuality = renderMode2;
	            }
	            flashTimer = duration;
	            comboActive = lastQuality < 3 && renderMode2 >= 3;
	            if (health < lastHealth) {
	                barColor = loseColor;
	            } else {
	                barColor = gainColor;
	            }
	        }
	        if (flashTimer > 0) {
	            flashTimer -= 16;
	            // When eventTimer matches the flash color, the net drop per call is 8 instead of
	            // 16, so the flash lasts twice as long.
	            if (eventTimer != 0 && eventTimer == barColor) {
	                flashTimer += 8;
	            }
	            if (flashTimer < 32) {
	                renderMode2 = lastQuality;
	                flashTimer = 0;
	            }
	        }
	        lastHealth = health;
	    } else {
	        if (flashTimer <= 0) {
	            lastQuality = renderMode2;
	        }
	        long tm = System.currentTimeMillis();
	        if (flashTimer < 32) {
	            flashTimer = 32;
	        }
	        flashTimer += 16;
	        int maxDuration = 180;
	        if (flashTimer > maxDuration) {
	            flashTimer = maxDuration;
	        } else if (tr.canvas.eventTime < tm) {
	            tr.canvas.eventTime = tm;
	        }
	        barColor = loseColor;
	    }
	}

	private final void triggerPowerFlash() {
	    if (eventTimer != 0 && Settings.level > 0
	            && (flashTimer <= 0 || flashTimer < 64 && eventTimer == barColor)) {
	        if (flashTimer <= 0) {
	            lastQuality = renderMode2;
	        }
	        flashTimer = 128;
	        barColor = eventTimer;
	        applyDamage(playerIndex, 1);
	        // Resyncing lastHealth after applyDamage stops updateHealthFlash from starting a
	        // second flash for the same damage.
	        lastHealth = unitData[12][playerIndex];
	    }
	}

	private final void refresh(boolean toStart, boolean menu) {
	    initRound();
	}

	public final void paint2(Graphics g) {
	    if (menuOpen) {
	        menuDirty = false;
	    }
	    g.setClip(0, 0, screenWidth, screenHeight);
	    // A full redraw clears the screen and resets the cached header, cursor and highlight
	    // values, so header and footer repaint instead of skipping.
	    if (fullRedraw || inSubMenu) {
	        g.setColor(0);
	        g.fillRect(0, 0, screenWidth, screenHeight);
	        fullRedraw = false;
	        if (!inSubMenu) {
	            resetHighlight(g);
	            resetCursor(g);
	        }
	        lastHighlight = -1;
	    }
	    if (!inSubMenu) {
	        drawHeader(g);
	        drawFooter(g);
	    }
	    // render game scene
	    try {
	        // drawRGB reads rowStride ints per row, placing the frame buffer at viewportY. Any
	        // exception from it is ignored.
	        g.drawRGB(frameBuffer, 0, rowStride, 0, viewportY, rowStride, viewHeight, false);
	    } catch (Exception e) {
	    }
	    if (!inSubMenu && !fadingIn) {
	        drawGauges(g);
	    }
	    g.setColor(0);
	    if (fDebugSSForEach100) {
	        try {
	            g.setFont(font);
	            g.setClip(0, 0, screenWidth, screenHeight);
	            g.setColor(0x00ffffff);
	            g.drawString("" + unitData[9][playerIndex], 2, viewportY + 2, 20);
	            g.drawString("" + timerMillis, 2, viewportY + viewHeight - font.getHeight() - 2, 20);
	            g.drawString("" + elapsedMillis, 2, viewportY + viewHeight - 2 * font.getHeight() - 4, 20);
	        } catch (Exception e) {
	        }
	    }
	}

	private final void updateLevelState() {
	    long tm = System.currentTimeMillis();
	    // The level check runs at most once per 277 ms and never while a menu, end request, game
	    // over or nQuests is active.
	    if (tm - eventTime >= 277L && !menuOpen && !endRequested && !gameOver && !nQuests) {
	        eventTime = tm;
	        // Check if player completed level
	        int numOfPl = 0;
	        int numOfEn = 0;
	        int[][] unitData1 = unitData;
	        // Only the first 30 units are counted. Unit 0 is the player and the rest are enemies;
	        // a unit counts when its type is 1..8 and its health is above zero.
	        for (int i = 0; i < 30; i++) {
	            if (unitData1[0][i] > 0
	                && unitData1[0][i] < 9
	                && unitData1[12][i] > 0) {
	                if (i == 0) {
	                    numOfPl++;
	                } else {
	                    numOfEn++;
	                }
	            }
	        }
	        int levEnd = Settings.level + 1;
	        if (exitZones != null && numOfPl > 0) {
	            // Positions are shifted right by 6, i.e. 64 units per tile. A zone counts as
	            // reached at a Chebyshev distance of at most one tile.
	            int pX = unitData[1][playerIndex] >> 6;
	            int pY = unitData[2][playerIndex] >> 6;
	            int i = 0;
	            while (i < exitZones.length) {
	                int dist = Math.abs(pX - exitZones[i][0]);
	                int dist2 = Math.abs(pY - exitZones[i][1]);
	                if (dist < dist2) {
	                    dist = dist2;
	                }
	                if (dist > 1) {
	                    i++;
	                    continue;
	                }
	                if (exitZones[i][2] > 0) {
	                    levEnd = exitZones[i][2];
	                }
	                terminated = true;
	                break;
	            }
	            // When exit zones exist and the player is alive, the level ends only at an exit.
	            // Killing every enemy is not enough.
	            if (!terminated) {
	                return;
	            }
	        }
	        if (!terminated) {
	            if (numOfPl > 0 && numOfEn > 0) {
	                return;
	            }
	            // A positive scrUpdatePeriod holds off the win even after every enemy is dead.
	            if (numOfPl > 0 && scrUpdatePeriod > 0) {
	                return;
	            }
	            terminated = numOfPl > 0;
	        }
	        menuOpen = false;
	        endRequested = true;
	        if (terminated) {
	            triggerEffectNow(3);
	            if (!autoPlay) {
	                Settings.level = levEnd;
	            }
	            if (Settings.level > Settings.maxReachedLevel) {
	                Settings.maxReachedLevel = Settings.level;
	            }
	            // Passing maxLevel resets progress to level 1 and state 0 and sets alternate
	            // instead of confirmExit.
	            if (Settings.maxReachedLevel > maxLevel) {
	                Settings.maxReachedLevel = maxLevel;
	                Settings.level = Settings.maxReachedLevel;
	                Settings.state = 0;
	                Settings.level = 1;
	                Settings.progress = 0;
	                alternate = true;
	                confirmExit = false;
	            } else {
	                alternate = false;
	                confirmExit = true;
	            }
	        } else {
	            triggerEffectNow(4);
	            confirmExit = true;
	        }
	        if (terminated && !Display2.saveDisabled) {
	            Settings.dirty = true;
	        }
	        levelActive = true;
	        flushState();
	        return;
	    }
	}

	private final void drawHeader(Graphics g) {
	    if (selectedIndex2 != renderedIndex) {
	        try {
	            int barSprite = 17;
	            // Subtraction binds tighter than >>, so this is (screenWidth - width) / 2, the
	            // centered position.
	            int currX = screenWidth - spriteTable[barSprite][2] >> 1;
	            int headerY = 0;
	            for (int i = 0; i < screenWidth; i += spriteTable[barSprite][2]) {
	                drawSpriteAt(g, barSprite, i, headerY, 20);
	            }
	            int startX = 2;
	            for (int ctr = 0; ctr < slotUsed.length; ctr++) {
	                if (slotUsed[ctr]) {
	                    // slot icons start at sprite 29, centered vertically on the bar
	                    int p = 29 + ctr;
	                    drawSpriteAt(g, p, startX, headerY + (spriteTable[barSprite][3] - spriteTable[p][3] >> 1), 20);
	                    startX += spriteTable[p][2] + 2;
	                }
	            }
	            return;
	        } catch (Exception ex) {
	        }
	    }
	}

	private final void drawFooter(Graphics g) {
	    try {
	        if (unitData[12][playerIndex] == lastHighlight
	            && activeLayer == lastPlayerIndex
	            && playerStats[activeLayer][1] == lastCursorY) {
	            return;
	        }
	        int health = unitData[12][playerIndex];
	        if (health < 0) {
	            health = 0;
	        }
	        g.setColor(0);
	        if (viewportY + viewHeight < screenHeight - spriteTable[24][3]) {
	            g.fillRect(0, viewportY + viewHeight, screenWidth,
	                       screenHeight - spriteTable[24][3] - (viewportY + viewHeight));
	        }
	        Font2 f = Display2.defaultFont;
	        int hearts = health;
	        String heartsStr = "";
	        int indent = 0;
	        int fontXshift = 0;
	        int barSprite = 18;
	        int barY = screenHeight - spriteTable[barSprite][3];
	        for (int count = 0; count < screenWidth; count += spriteTable[barSprite][2]) {
	            drawSpriteAt(g, barSprite, count, barY, 20);
	        }
	        if (hearts < 0) {
	            hearts = 0;
	        }
	        // Values are zero-padded to three digits: 7 becomes "007" and 42 becomes "042". Values
	        // from 1000 up print in full.
	        String healthStr = "" + hearts;
	        if (hearts < 100) {
	            healthStr = "0" + healthStr;
	        }
	        if (hearts < 10) {
	            healthStr = "0" + healthStr;
	        }
	        int textY = barY + (spriteTable[barSprite][3] - (f.lineHeight() - f.ascent) >> 1);
	        int skullSprite = 21;
	        drawSpriteAt(g, skullSprite, screenWidth - spriteTable[skullSprite][2] >> 1, barY, 20);
	        // Subtracting spacing removes the gap after the last glyph, so the text centers
	        // exactly.
	        int heartsWidth = f.textWidth(healthStr) - f.spacing;
	        f.drawText(g, healthStr, screenWidth - heartsWidth >> 1, textY, 20);
	        int iconX = 0;
	        int leftSprite = 20;
	        drawSpriteAt(g, leftSprite, iconX, barY, 20);
	        int coinX = iconX + spriteTable[leftSprite][2];
	        int coinSprite = 27;
	        drawSpriteAt(g, coinSprite, coinX, barY, 20);
	        int coinTextX = coinX + spriteTable[coinSprite][2];
	        int coins = coinCount;
	        if (coins < 0) {
	            coins = 0;
	        }
	        String coinStr = "" + coins;
	        if (coins < 100) {
	            coinStr = "0" + coinStr;
	        }
	        if (coins < 10) {
	            coinStr = "0" + coinStr;
	        }
	        f.drawText(g, coinStr, coinTextX, textY, 20);
	        int hp = playerStats[activeLayer][1];
	        if (activeLayer == 0) {
	            // Layer 0 always shows 999.
	            hp = 999;
	        }
	        String hpStr = "" + hp;
	        if (hp < 100) {
	            hpStr = "0" + hpStr;
	        }
	        if (hp < 10) {
	            hpStr = "0" + hpStr;
	        }
	        int hpWidth = f.textWidth(hpStr) - f.spacing;
	        int lifeSprite = 23;
	        int borderSprite = 19;
	        int lifeStartX = screenWidth - spriteTable[borderSprite][2] - indent
	                          - spriteTable[lifeSprite][2] - indent - hpWidth;
	        int refSprite = 21;
	        int refY = screenHeight - spriteTable[refSprite][3];
	        int shift = 1;
	        // life icon
	        drawSpriteAt(g, lifeSprite, lifeStartX + hpWidth + indent,
	                     refY + shift + (spriteTable[refSprite][3] - shift - spriteTable[lifeSprite][3] >> 1), 20);
	        int hpTextY = refY + (spriteTable[refSprite][3] - (f.lineHeight() - f.ascent) >> 1);
	        if (spriteTable[lifeSprite][2] > 0) {
	            f.drawText(g, hpStr, lifeStartX, hpTextY, 20);
	        }
	        drawSpriteAt(g, borderSprite,
	                     screenWidth - spriteTable[borderSprite][2],
	                     screenHeight - spriteTable[borderSprite][3], 20);
	        return;
	    } catch (Exception ex) {
	    }
	}

	private final void drawGauges(Graphics g) {
	    if (unitData != null && unitData[12][playerIndex] > 0) {
	        g.setClip(0, viewportY, screenWidth, viewHeight);
	        g.setColor(16777215);
	        int xTarg = rowStride >> 1;
	        // The crosshair sits 1/32 of the view height below center: with viewHeight 160, it is
	        // 85 px below viewportY.
	        int yTarg = (viewHeight >> 1) + (viewHeight >> 5) + viewportY;
	        // Draw crosshair
	        int crosshairSize = 5;
	        int crosshairPadding = 1;
	        // Each arm is 5 px long and starts 2 px from the center, which leaves the center pixel
	        // and its direct neighbours undrawn.
	        g.fillRect(xTarg + crosshairPadding + 1, yTarg, crosshairSize, 1);
	        g.fillRect(xTarg - crosshairPadding - crosshairSize, yTarg, crosshairSize, 1);
	        g.fillRect(xTarg, yTarg + crosshairPadding + 1, 1, crosshairSize);
	        g.fillRect(xTarg, yTarg - crosshairPadding - crosshairSize, 1, crosshairSize);
	        int sp = 0 + 4 * activeLayer;
	        boolean fireNow = false;
	        fireShown = false;
	        if (fired) {
	            try {
	                if (flagArmorMagic && activeLayer <= 0) {
	                    // The kick is height/14 pixels and decays by a quarter of that per frame,
	                    // at least 1. A height of 56 gives a 4 px kick lasting 4 frames; 112 gives
	                    // 8 px stepping by 2.
	                    cursorRow = spriteTable[sp][3] / 14;
	                    leftStepSize = cursorRow >> 2;
	                    if (leftStepSize < 1) {
	                        leftStepSize = 1;
	                    }
	                } else {
	                    cursorPos = spriteTable[sp][3] / 14;
	                    offsetB = cursorPos >> 2;
	                    if (offsetB < 1) {
	                        offsetB = 1;
	                    }
	                }
	            } catch (Exception e) {
	                cursorPos = 0;
	                cursorRow = 0;
	                offsetB = 1;
	                leftStepSize = 1;
	            }
	            fired = false;
	            fireShown = true;
	            fireNow = true;
	        }
	        int recoilOffsetR = 0;
	        int recoilOffsetL = 0;
	        if (fireNow) {
	            // switch to the firing frames when they exist
	            int firingSp = sp + 2;
	            // Sprites come in groups of four per layer: sp and sp+1 are drawn together as the
	            // weapon, and sp+2 is its firing frame. The firing frame is used only when its
	            // row, width and sheet image all exist.
	            if (spriteTable[firingSp] != null && spriteTable[firingSp][2] > 0
	                    && overlayImages[spriteTable[firingSp][6]] != null) {
	                sp = firingSp;
	                if (activeLayer == 0) {
	                    if (flagArmorMagic) {
	                        // sp now points at the firing frame, so -2 sends the chosen side back
	                        // to the idle frame. With flagArmorMagic only the mirrored weapon
	                        // shows the firing frame; otherwise only the right one does.
	                        recoilOffsetR = -2;
	                    } else {
	                        recoilOffsetL = -2;
	                    }
	                }
	            }
	        }
	        int sideO = centerX >> 1;
	        int xPos = centerX - (spriteTable[sp][2] >> 1);
	        int fireAnimDef = 12;
	        if (activeLayer > 0 && fireNow) {
	            // On layers above 0 the muzzle flash alternates between sprites 13 and 14 on
	            // successive shots.
	            fireAnimDef += 1 + animStep;
	            animStep++;
	            if (animStep > 1) {
	                animStep = 0;
	            }
	        }
	        int recoilAnimX = -(spriteTable[sp][2] >> 1);
	        if (fireNow && (!flagArmorMagic || activeLayer > 0)) {
	            drawSpriteAt(g, fireAnimDef, centerX + leftOffset + xPos + recoilAnimX,
	                         viewportY + viewHeight + cursorPos - spriteTable[sp][3] + weaponBob, 3);
	        }
	        drawSpriteAt(g, sp + recoilOffsetR, centerX + leftOffset + xPos,
	                     viewportY + viewHeight + cursorPos + weaponBob, 33);
	        drawSpriteAt(g, sp + 1 + recoilOffsetR, centerX + leftOffset + xPos,
	                     viewportY + viewHeight + cursorPos + weaponBob, 33);
	        // second, mirrored weapon
	        if (activeLayer == 0) {
	            if (fireNow && flagArmorMagic) {
	                drawSprite(g, fireAnimDef, centerX - rightOffset - xPos - recoilAnimX,
	                           viewportY + viewHeight + cursorRow - spriteTable[sp][3] + (6 - weaponBob), 3, true);
	            }
	            // The mirrored weapon uses 6 - weaponBob, so it bobs opposite to the right one.
	            drawSprite(g, sp + recoilOffsetL, centerX - rightOffset - xPos,
	                       viewportY + viewHeight + cursorRow + (6 - weaponBob), 33, true);
	        }
	        if (cursorPos > 0 || offsetB < 0) {
	            cursorPos -= offsetB;
	        }
	        if (cursorPos >= spriteTable[sp][3]) {
	            resetLayers();
	        }
	        if (cursorPos < 0) {
	            cursorPos = 0;
	        }
	        if (cursorRow > 0 || offsetB < 0) {
	            cursorRow -= leftStepSize;
	        }
	        if (cursorRow >= spriteTable[sp][3]) {
	            resetLayers();
	        }
	        if (cursorRow < 0) {
	            cursorRow = 0;
	        }
	        return;
	    }
	}

	private final void updateLoadingProgress() {
	    try {
	        // A totalSteps of zero throws here and is swallowed by the outer catch.
	        barProgress = progressSteps * barWidth / totalSteps;
	        // Repaints happen only once the bar has grown 4 px or on the last step. With width 100
	        // and 50 steps, that is every second step.
	        if (barProgress >= lastBarProgress + 4 || progressSteps >= totalSteps - 1) {
	            loadingRepaint = true;
	            repaint();
	            // serviceRepaints paints synchronously, so loadingRepaint is true for exactly that
	            // paint.
	            serviceRepaints();
	            loadingRepaint = false;
	            try {
	                Thread.sleep(1L);
	            } catch (Exception e) {
	            }
	            lastBarProgress = barProgress;
	        }
	        if (progressSteps < totalSteps) {
	            progressSteps++;
	        }
	    } catch (Exception e) {
	    }
	}

	final void drawLoadingBar(Graphics g, boolean highlight) {
	    int barHeight = this.barHeight;
	    int barY = screenHeight - this.barHeight - barX;
	    if (bottomImage != null) {
	        int capWidth = bottomImage.getWidth() >> 1;
	        int height = bottomImage.getHeight();
	        // barY is clamped so the full cap image stays on screen, with 1 px spare at the
	        // bottom.
	        if (barY > screenHeight - height - 1) {
	            barY = screenHeight - height - 1;
	        }
	        int inset = 4;
	        int capY = barY - (height - barHeight >> 1);
	        // bottomImage holds two caps side by side. Each clip shows one half, and the right cap
	        // is drawn shifted by capWidth so that its second half lands in the clip.
	        g.setClip(barX - capWidth + inset, capY, capWidth, height);
	        g.drawImage(bottomImage, barX - capWidth + inset, capY, 20);
	        g.setClip(barX + barWidth - inset, capY, capWidth, height);
	        g.drawImage(bottomImage, barX + barWidth - inset - capWidth, capY, 20);
	    }
	    g.setClip(0, 0, screenWidth, screenHeight);
	    g.setColor(68, 133, 0);
	    g.fillRect(barX, barY, barWidth, barHeight);
	    g.setColor(27, 52, 0);
	    drawBox(g, barX, barY + 1, barWidth, barHeight - 2);
	    g.setColor(68, 133, 0);
	    drawBox(g, barX, barY, this.barProgress, barHeight);
	    int glowX = this.barProgress + barX - (barHeight + 1);
	    int barProgress = this.barProgress;
	    int glowStep = 0;
	    g.setColor(13, 144, 0);
	}

	final void drawLoadingBar(Graphics g) {
	    drawLoadingBar(g, false);
	}

	private final void drawSprite(Graphics g, int sprite, int x, int y, int anchor, boolean mirrored) {
	    int posX = x;
	    int posY = y;
	    int clipX = g.getClipX();
	    int clipY = g.getClipY();
	    int clipWidth = g.getClipWidth();
	    int clipHeight = g.getClipHeight();
	    int clipRight = clipX + clipWidth;
	    int clipBottom = clipY + clipHeight;
	    try {
	        // Row columns are source x, source y, width, height, x offset, y offset and sheet
	        // index. A null row or a zero size draws nothing.
	        if (spriteTable[sprite] != null && spriteTable[sprite][2] > 0 && spriteTable[sprite][3] > 0) {
	            int offsetX = spriteTable[sprite][4];
	            if (mirrored) {
	                offsetX = -offsetX;
	            }
	            int drawX = posX + offsetX;
	            int drawY = posY + spriteTable[sprite][5];
	            // These bits are the MIDP anchor constants BOTTOM (0x20), RIGHT (8), VCENTER (2)
	            // and HCENTER (1). Anchor 20, TOP|LEFT, adds no shift.
	            if ((anchor & 0x20) > 0) {
	                drawY -= spriteTable[sprite][3];
	            }
	            if ((anchor & 8) > 0) {
	                drawX -= spriteTable[sprite][2];
	            }
	            if ((anchor & 2) > 0) {
	                drawY -= spriteTable[sprite][3] >> 1;
	            }
	            if ((anchor & 1) > 0) {
	                drawX -= spriteTable[sprite][2] >> 1;
	            }
	            if (drawX < clipRight && drawY < clipBottom) {
	                int w = spriteTable[sprite][2];
	                int h = spriteTable[sprite][3];
	                int cx = drawX;
	                int cy = drawY;
	                if (cx < clipX) {
	                    w -= clipX - cx;
	                    cx = clipX;
	                }
	                if (cy < clipY) {
	                    h -= clipY - cy;
	                    cy = clipY;
	                }
	                if (w > clipRight - cx) {
	                    w = clipRight - cx;
	                }
	                if (h > clipBottom - cy) {
	                    h = clipBottom - cy;
	                }
	                // The clip is narrowed to the sprite rectangle intersected with the caller's
	                // clip. The whole sheet is then drawn offset, so only this sprite's cell
	                // shows.
	                g.setClip(cx, cy, w, h);
	                int sheet = spriteTable[sprite][6];
	                int srcX = spriteTable[sprite][0];
	                if (mirrored) {
	                    // mirrored sheets are stored 8 slots after the originals
	                    srcX = overlayImages[sheet].getWidth() - srcX - spriteTable[sprite][2];
	                    sheet += 8;
	                }
	                g.drawImage(overlayImages[sheet], drawX - srcX, drawY - spriteTable[sprite][1], 20);
	                g.setClip(0, 0, screenWidth, screenHeight);
	            }
	        }
	    } catch (Exception e) {
	    }
	    // The caller's clip is restored even after an exception, because this line lies outside
	    // the try.
	    g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private final void drawSpriteAt(Graphics g, int sprite, int x, int y, int anchor) {
	    drawSprite(g, sprite, x, y, anchor, false);
	}

	private final void resetCursor(Graphics g) {
	    try {
	        lastCursorY = -1;
	    } catch (Exception e) {
	    }
	}

	private final void resetHighlight(Graphics g) {
	    renderedIndex = -1;
	}

	final int randomPercent() {
	    // The remainder lies in -99..99, so abs gives 0..99.
	    return Math.abs(random.nextInt() % 100);
	}

	static final int toUnsignedShort(byte high, byte low) {
	    // Big-endian: high 1 and low 44 give 300.
	    return 256 * toUnsigned(high) + toUnsigned(low);
	}

	static final byte[] shortToBytes(int value) {
	    if (value < 0) {
	        // Negative values wrap into 0..65535: -1 becomes 65535 and is split into the bytes 255
	        // and 255.
	        value = 65536 + value;
	    }
	    byte[] bytes = new byte[2];
	    // For example, 300 splits into a high byte of 1 and a low byte of 44.
	    int high = value / 256;
	    int low = value - 256 * high;
	    bytes[0] = toSignedByte(high);
	    bytes[1] = toSignedByte(low);
	    return bytes;
	}

	static final int toSignedShort(byte high, byte low) {
	    int value = 256 * toUnsigned(high) + toUnsigned(low);
	    // Values above 32767 are read back as negative, so 65535 becomes -1.
	    if (value > 32767) {
	        value -= 65536;
	    }
	    return value;
	}

	public final void run() {
	    font = Font.getFont(0, 0, 8);
	    Display2.init();
	    Display2.attach(this);
	    Display2.canvas = this;
	    Display2.defaultFont.spacing = 0;
	    if (Settings.resources.entrySize("cf2") > 0 && Settings.resources.entrySize("fnt2") > 0) {
	        hasAltFont = true;
	        font2 = Font2.create(0, 0, 8, "2", "2");
	    } else {
	        font2 = Display2.defaultFont;
	    }
	    try {
	        textTable = Settings.resources.readTable("st");
	        labels = Settings.resources.wrapText(Settings.resources.readText("tlk", '='), font2, screenWidth, false);
	        if (talkShown == null) {
	            talkShown = new boolean[labels.length];
	        }
	        prepareTexts();
	        textPending = false;
	    } catch (Exception e) {
	    }
	    if (backImage == null) {
	        try {
	            backImage = Image.createImage("/ar.png");
	        } catch (Exception e) {
	        }
	    }
	    for (int i = 0; i < sprites.length; i++) {
	        try {
	            sprites[i] = Image.createImage("/ar" + i + ".png");
	        } catch (Exception e) {
	        }
	    }
	    Settings.load();
	    gameRunning = false;
	    startPending = false;
	    try {
	        bottomImage = Settings.loadImage("/il2.png");
	    } catch (Exception e) {
	    }
	    try {
	        secondaryImage = Settings.loadImage("/zvz.png");
	    } catch (Exception e) {
	    }
	    Display2.ready = true;
	    if (inSubMenu) {
	        levelActive = false;
	        prepareMenu();
	        levelActive = true;
	        display.update();
	    }
	    boolean wasInSubMenu = inSubMenu;
	    while (active) {
	        initRound();
	        // Leaving the sub-menu breaks out of the inner loop, so initRound runs again before
	        // play resumes.
	        while (active) {
	            if (inSubMenu) {
	                menuStep();
	                wasInSubMenu = inSubMenu;
	                display.update();
	                continue;
	            }
	            if (inSubMenu != wasInSubMenu) {
	                wasInSubMenu = inSubMenu;
	                break;
	            }
	            try {
	                Thread.sleep(7L);
	            } catch (Exception e) {
	            }
	            if (lastKey != 0 && (fireHeld || moveHeld)) {
	                handleKeyRepeat();
	                // Only fireHeld is cleared, so a held move key keeps repeating but fire
	                // repeats once per press.
	                fireHeld = false;
	            }
	            if (inSubMenu) {
	                continue;
	            }
	            updateLevelState();
	            gameRunning = !(menuOpen || messageLines != null || gameOver || endRequested || barDrawn || isPaused);
	            if (barDrawn) {
	                gameRunning = false;
	                // After barDrawn has lasted 777 ms past pauseStartTime, the game switches to
	                // paused.
	                if (!isPaused && System.currentTimeMillis() > pauseStartTime + 777L) {
	                    isPaused = true;
	                }
	            }
	            if (gameOver) {
	                break;
	            }
	            updateFrame();
	            drawFrame();
	        }
	        if (gameOver) {
	            break;
	        }
	    }
	    loopRunning = false;
	    menuStep();
	    try {
	        Thread.sleep(7L);
	    } catch (Exception e) {
	    }
	    // The save on exit is forced by setting dirty first.
	    Settings.dirty = true;
	    Settings.save();
	    releaseResources();
	    tr.quit();
	}

	final void saveProgress() {
	    clearLevel();
	    levelActive = false;
	    byte[] data = Settings.data;
	    Settings.state = 1;
	    // State and level are stored as single bytes at offsets 8 and 9, so a level above 127 is
	    // cast to a negative byte.
	    data[8] = (byte) Settings.state;
	    data[9] = (byte) Settings.level;
	    Settings.data = data;
	    Object none = null;
	    Settings.save();
	}

	final void flushState() {
	    clearLevel();
	    levelActive = false;
	    Settings.save();
	}

	// Blends a color into the frame buffer in 2x2 pixel blocks.
	private static final void tintRect(int x, int y, int w, int h, int color, int alpha) {
	    int[] pixels = frameBuffer;
	    if (x < 0) {
	        w += x;
	        x = 0;
	    }
	    if (y < 0) {
	        h += y;
	        y = 0;
	    }
	    if (x + w > rowStride) {
	        w = rowStride - x;
	    }
	    if (y + h > viewHeight) {
	        h = viewHeight - y;
	    }
	    int red = color >> 16 & 0xff;
	    int green = color >> 8 & 0xff;
	    int blue = color & 0xff;
	    int step = 2;
	    int stride = rowStride;
	    int rowStep = stride * step;
	    int pos = y * stride + x;
	    int start = pos;
	    int end = pos + h * stride;
	    int firstRowEnd = start + w;
	    for (; pos < end; pos += rowStep) {
	        int p = pos;
	        int rowEnd = p + w;
	        for (; p < rowEnd; p += step) {
	            int pixel = pixels[p];
	            int pr = pixel >> 16 & 0xff;
	            int pg = pixel >> 8 & 0xff;
	            int pb = pixel & 0xff;
	            // Each channel moves toward the tint by alpha/256: c + ((t - c) * alpha >> 8).
	            // Alpha 0 keeps the pixel, 256 gives the tint; with c = 0, t = 200 and alpha 128
	            // the result is 100.
	            int blended = (pr + ((red - pr) * alpha >> 8) << 16) + (pg + ((green - pg) * alpha >> 8) << 8)
	                    + (pb + ((blue - pb) * alpha >> 8));
	            // One blended value fills a 2x2 block, so the pass reads only every second pixel
	            // of every second row. It writes one column right and one row down, so the area
	            // past the clamped rectangle must still lie inside frameBuffer.
	            pixels[p] = blended;
	            pixels[p + 1] = blended;
	            pixels[p + stride] = blended;
	            pixels[p + stride + 1] = blended;
	        }
	    }
	}
}
