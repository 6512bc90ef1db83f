import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    int screenHeight;
    int halfHeight;
    int statusBarHeight;
    /**
     * getWidth() runs during field initialisation, before the constructor body, so the constructor
     * can derive widths from it.
     */
    int screenWidth = getWidth();
    int halfWidth;
    int dialogWidth;
    static int[] colorTable;
    static long fixedPointHalf;
    static int eventCount;
    static String[][] textTable;
    String[] lines;
    Image backgroundImage;
    Image[] iconImages;
    static boolean initialized = false;
    static int gameMode;
    static short[][] spriteFrames;
    boolean drawHud;
    boolean drawMap;
    int difficulty;
    boolean paused;
    boolean keyHeld;
    static int[] scores;
    static long uintRange;
    static long intRange;
    long updateTime;
    static short[][] wallData;
    static short[][] floorData;
    boolean soundEnabled;
    int moveStep;
    long lastKeyTime;
    int keyState;
    boolean fireHeld;
    boolean firstFrame;
    static boolean mapVisible;
    static boolean cheatMode;
    // Per region: x, y, width, height at [0..3], flags at [8], sheet index at [9]
    static short[][] spriteRegions;
    int menuIndex;
    int menuOffset;
    static byte[][] levelData;
    static byte renderQuality;
    static byte defaultQuality;
    static int weaponCount;
    static int brightness;
    static boolean[] weaponOwned;
    static int[] ammo;
    long messageTime;
    static int[] directionOffsets;
    boolean dialogOpen;
    long lastTick;
    Image hudImage;
    Image faceImage;
    Image weaponImage;
    int fadeLevel;
    int fadeTarget;
    int fadeStep;
    boolean fading;
    boolean upPressed;
    boolean downPressed;
    boolean leftPressed;
    int zoom;
    boolean showMinimap;
    int scrollX;
    int scrollY;
    int scrollSpeed;
    static int[][] enemyStats;
    int selectedOption;
    boolean canSave;
    static int[] levelScores;
    int killCount;
    static boolean vibrationEnabled;
    Font font;
    GameSound sound;
    long lastSoundTime;
    static int effectCount;
    static int effectIndex;
    boolean rightPressed;
    boolean inGame;
    static boolean godMode;
    static boolean allKeys;
    static boolean allWeapons;
    static int startX;
    static int startY;
    static boolean autoAim;
    static int eyeHeight;
    static int detailStepY;
    static int detailStepX;
    static int[][] spriteSlots;
    static int viewX;
    static int viewY;
    static int viewAngle;
    static int standingEyeHeight;
    static int eyeHeightFactor;
    static int maxKeys;
    static int cellSize;
    int boxHeight;
    int boxPadding;
    static int extraSlotCount;
    Image titleImage;
    static int detailLevel;
    static int scaleFactor;
    boolean saveRequested;
    boolean loadRequested;
    static int projectileCount;
    static int timeLimit;
    static boolean musicEnabled;
    static int musicVolume;
    static int secretsFound;
    int menuPage;
    int menuItemCount;
    static long levelStartTime;
    static int maxSprites;
    static int spriteRegionCount;
    boolean showIntro;
    boolean introDone;
    static byte startLives;
    static int lives;
    static int armorLevel;
    static int mapCount;
    int cursorX;
    int cursorY;
    static int episode;
    int animationFrame;
    static int visibleRadius;
    static int wallCount;
    int textScroll;
    static int fogDistance;
    static int mapWidthPixels;
    static int mapHeightPixels;
    static int angleCount;
    static int doorCount;
    static int weaponSlotCount;
    int pressedKey;
    int messageDuration;
    static boolean debugMode;
    static boolean firstRun;
    int lineSpacing;
    int textIndent;
    static short[] sinTable;
    static short[] cosTable;
    static int spawnX;
    static int spawnY;
    static int exitX;
    static int exitY;
    static int bossIndex;
    static int keyCount;
    static int itemTotal;
    boolean levelComplete;
    boolean levelFailed;
    static int score;
    static int soundVolume;
    static int lastLevel;
    static int levelTime;
    static int enemyCount;
    static int playerIndex;
    long lastSaveTime;
    static boolean showFps;
    static final int totalSlotCount;
    static byte[][] actorTypes;
    static byte[][] wallMap;
    static byte[][] doorMap;
    static byte[][] floorMap;
    static int[][] spritePixels;
    static byte[][] triggerMap;
    static int[][] spriteMasks;
    static byte[][] lightMap;
    static int[][] actors;
    static byte[][] ceilingMap;
    static byte[][] decorMap;
    String[] menuTexts;
    static byte[][] actorMap;
    static byte[][] itemMap;
    static int[][] savedPositions;
    static boolean levelLoaded;
    GameMenu menu;
    static boolean sfxEnabled;
    String[] messages;
    static short[][] animationTable;
    private Random random;
    static int seed;
    int dialogLine;
    static String storeName;
    static boolean drawFloor;
    static boolean drawCeiling;
    static boolean drawSprites;
    long lastAnimTime;
    long lastBlinkTime;
    static short[][] doorStates;
    private static Image[] cachedImages;
    boolean loading;
    long pauseTime;
    int loadStep;
    static boolean levelEnded;
    long paintTime;
    boolean exitRequested;
    boolean confirmExit;
    static int menuSelection;
    static int hudColor;
    static int hudMargin;
    static int maxAlpha;
    static int iconSize;
    boolean vibrating;
    int lastMessageId;
    long logicTime;
    int faceFrame;
    long effectTime;
    long scaledEffectTime;
    int selectedSlot;
    int hoverSlot;
    long renderTime;
    static int mapOffsetX;
    static int mapOffsetY;
    boolean gameOver;
    boolean viewActive;
    boolean victory;
    boolean needsRedraw;
    static boolean useTextures;
    boolean showMessages;
    static int baseHeight;
    static int baseOffset;
    static int baseWidth;
    boolean allowInput;
    static int[] keyCodes;
    int menuCursor;
    static int[] levelTimes;
    static boolean demoMode;
    static byte episodeCount;
    static int[] weaponDamage;
    static int playerX;
    static int playerY;
    static int playerAngle;
    static int playerSpeed;
    static int bobOffset;
    int weaponFrame;
    static boolean soundLoaded = false;
    static boolean[] doorsOpen;
    int levelKills;
    int levelItems;
    int levelSecrets;
    int levelSeconds;
    int totalKills;
    int totalItems;
    static boolean mapRevealed;
    int creditsOffset;
    static int deathCount;
    static boolean invulnerable;
    boolean showTitle;
    boolean canFire;
    boolean firing;
    static int selectedLevel;
    static int unlockedLevel;
    boolean animTick;
    long nextFlashTime;
    static boolean noClip;
    int confirmChoice;
    int scrollPosition;
    static int[][] textureColumns;
    static int[] palette;
    Thread gameThread;
    static byte[] spriteIndexTable;
    int[][] hudRects;
    long lastFireTime;
    long loadStartTime;
    boolean reloading;
    static int timeDivisor;
    static int[][] particles;
    static int maxParticles;
    static boolean[] switches;
    static boolean secretFound;
    static int[][] regionPalettes;
    static byte[][] regionPixels;
    static boolean[] levelsCompleted;
    boolean showStats;
    long deathEndTime;
    static boolean forceEffects;
    static boolean showCrosshair;
    static boolean invertKeys;
    static boolean showWeapon;
    static boolean blinkOn;
    int boxWidth;
    boolean textWrapped;
    int textAreaWidth;
    int textX;
    int textY;
    boolean firePressed;
    boolean cursorVisible;
    boolean selectPressed;
    static int mapMaxX;
    static int mapStride;
    int boxX;
    int screenMargin;
    int titleFrame;
    static int mapMaxY;
    static int mapCellCount;
    int creditsLine;
    int boxY;
    static int lastKey;
    Image splashImage;

    static {
        debugMode = false;
        secretFound = false;
        sfxEnabled = true;
        defaultQuality = 2;
        // Static initialisers run in order, so defaultQuality must already be set.
        renderQuality = defaultQuality;
        episodeCount = 1;
        showCrosshair = true;
        invertKeys = false;
        showWeapon = true;
        showFps = true;
        menuSelection = 0;
        angleCount = 256;
        storeName = "cccp";
        baseWidth = 176;
        baseHeight = 208;
        iconSize = 32;
        hudMargin = 30;
        invulnerable = false;
        noClip = false;
        mapRevealed = false;
        drawSprites = true;
        drawFloor = true;
        drawCeiling = true;
        startLives = 3;
        visibleRadius = 6;
        godMode = false;
        allKeys = false;
        allWeapons = false;
        weaponSlotCount = 9;
        episode = 0;
        firstRun = true;
        levelLoaded = false;
        useTextures = true;
        savedPositions = new int[3][2];
        soundVolume = 2;
        ammo = new int[9];
        weaponOwned = new boolean[9];
        gameMode = 0;
        vibrationEnabled = false;
        selectedLevel = -1;
        // Pairs of x/y step offsets
        directionOffsets = new int[]{1, 0, 0, 1, 1, 1, -1, 0, 0, 1, -1, 1, 1, 0, 0, -1, 1, -1, -1, 0, 0, -1, -1, -1};
        cellSize = 16;
        fogDistance = 128;
        weaponCount = 2;
        doorCount = 0;
        armorLevel = 2;
        maxAlpha = 255;
        hudColor = 65280;
        brightness = 128;
        maxKeys = 3;
        playerIndex = 0;
        eyeHeightFactor = 3;
        // 64 * 3 / 2 = 96, and the view starts at this standing height.
        standingEyeHeight = 64 * eyeHeightFactor / 2;
        eyeHeight = standingEyeHeight;
        timeDivisor = 3;
        // 450 / 3 = 150.
        timeLimit = 450 / timeDivisor;
        extraSlotCount = 3;
        bobOffset = 0;
        maxSprites = 16;
        spriteRegionCount = 1;
        spritePixels = new int[16][];
        spriteMasks = new int[16][];
        spriteSlots = new int[72][9];
        maxParticles = 16;
        // maxParticles must be set before this line, and each particle holds 6 ints.
        particles = new int[maxParticles][6];
        levelEnded = false;
        musicEnabled = true;
        musicVolume = 2;
        mapCount = 0;
        spriteIndexTable = new byte[]{58, 59, 62, 63, 60, 61, 65, 65, 56, 57, 53, 53, 51, 51, 54, 54, 52, 52, 64, 64, 55, 55, 79, 79,
                78, 78, 66, 66, 67, 67, 68, 68, 71, 71};
        effectCount = 0;
        scaleFactor = 2;
        autoAim = true;
        detailStepX = 1;
        detailStepY = 1;
        forceEffects = false;
        eventCount = 0;
        detailLevel = 1;
        // This is 2^32.
        uintRange = 4294967296L;
        // This is 2^31.
        intRange = 2147483648L;
        // This is 2^15.
        fixedPointHalf = 32768L;
        // 6 + 3 = 9, matching the sizes of ammo and weaponOwned and weaponSlotCount. It must
        // follow extraSlotCount, and as a static final it is assigned only here.
        totalSlotCount = 6 + extraSlotCount;
        demoMode = false;
    }

    public GameCanvas() {
        screenHeight = getHeight();
        halfWidth = screenWidth / 2;
        halfHeight = screenHeight / 2;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        firePressed = false;
        rightPressed = false;
        fadeStep = 0;
        fadeTarget = 200;
        fadeLevel = 255;
        fading = false;
        fireHeld = false;
        paused = false;
        drawHud = true;
        drawMap = true;
        random = new Random();
        gameOver = false;
        vibrating = false;
        allowInput = true;
        pauseTime = 0L;
        keyState = 0;
        moveStep = 8;
        menuIndex = 0;
        menuOffset = 0;
        firstFrame = true;
        lastFireTime = 0L;
        scrollX = 0;
        scrollSpeed = 0;
        scrollY = 0;
        difficulty = 2;
        zoom = 1;
        showMinimap = true;
        titleFrame = 0;
        showTitle = true;
        firing = false;
        victory = false;
        viewActive = false;
        confirmExit = false;
        creditsLine = 0;
        dialogLine = 0;
        killCount = 0;
        lastMessageId = -1;
        hoverSlot = -1;
        selectedSlot = -1;
        soundEnabled = true;
        iconImages = new Image[4];
        showMessages = true;
        canFire = true;
        inGame = false;
        reloading = false;
        messageTime = 0L;
        weaponFrame = 0;
        keyHeld = false;
        lastKeyTime = 0L;
        deathEndTime = 0L;
        needsRedraw = true;
        pressedKey = -1;
        statusBarHeight = 35;
        loadRequested = false;
        saveRequested = false;
        menuPage = 0;
        showIntro = true;
        introDone = false;
        showStats = false;
        lineSpacing = 10;
        textIndent = 6;
        lastSoundTime = 0L;
        messageDuration = 1000;
        screenMargin = 5;
        // On a 176-wide screen this is 176 - 10 = 166.
        textAreaWidth = screenWidth - 2 * screenMargin;
        boxPadding = 8;
        textX = 0;
        textY = 0;
        textScroll = 0;
        boxWidth = screenWidth * 2 / 3;
        boxHeight = screenHeight * 2 / 3;
        // Subtraction binds tighter than >>, so this centres the box. On a 176-wide screen,
        // boxWidth 117 gives (176 - 117) >> 1 = 29.
        boxX = screenWidth - boxWidth >> 1;
        // On a 208-high screen, boxHeight 138 gives (208 - 138) >> 1 = 35.
        boxY = screenHeight - boxHeight >> 1;
        confirmChoice = -1;
        canSave = true;
        dialogOpen = false;
        creditsOffset = 0;
        scrollPosition = 0;
        dialogWidth = screenWidth * 2 / 3;
        loadStep = 0;
        loadStartTime = 0L;
        // init() runs after every field above is set. The thread is only created here, not
        // started.
        init();
        gameThread = new Thread(this);
    }

    /**
     * Runs one frame: blink and animation timers, the game update while inGame, the view with
     * adaptive effect detail, the menu, the paint, then a sleep to pad the frame.
     */
    final void tick() {
        long minFrameTime = 78L;
        long midFrameTime = 100L;
        long maxFrameTime = 133L;
        long frameStart = System.currentTimeMillis();
        long logicEnd = 0L;
        if (frameStart - lastBlinkTime > 155L) {
            blinkOn = !blinkOn;
            lastBlinkTime = frameStart;
        }
        // The cursor stays visible for 800 ms and hidden for 200 ms in each cycle.
        if (frameStart > nextFlashTime) {
            cursorVisible = !cursorVisible;
            nextFlashTime = frameStart + 200L;
            if (cursorVisible) {
                nextFlashTime = frameStart + 800L;
            }
        }
        // animTick flips at most every 88 ms, and animationFrame advances on every second flip, so
        // about once per 176 ms.
        if (frameStart - lastAnimTime > 88L) {
            animTick = !animTick;
            if (!animTick) {
                animationFrame++;
            }
            lastAnimTime = frameStart;
        }
        try {
            updateInput();
            if (inGame) {
                updatePlayer();
                if (projectileCount > 0) {
                    updateProjectiles();
                }
                updateActors(false);
                if (triggerMap != null) {
                    checkTrigger(playerIndex, 0);
                }
                if (itemMap != null) {
                    // Positions use 64 units per cell, so >> 6 gives the cell. For example, 200 >>
                    // 6 = 3.
                    int item = itemMap[actors[1][playerIndex] >> 6][actors[2][playerIndex] >> 6];
                    // Map cells are signed bytes, so adding 256 reads them as 0..255, the same as
                    // unsignedByte.
                    if (item < 0) {
                        item += 256;
                    }
                    // Items are stored with an offset of 8 (dropItemNear writes type + 8), so this
                    // recovers the item type.
                    item -= 8;
                    // Standing on a harmful item hurts the player
                    if (item == 26 || item == 44) {
                        damageActor(playerIndex, 2);
                    }
                }
                updateDoors();
                updateParticles();
                // Lower the view while the player is dead
                if (actors[0][playerIndex] <= 0 || actors[12][playerIndex] <= 0) {
                    // From the standing height of 96 the view reaches 16 in ten frames.
                    // deathEndTime keeps moving 777 ms ahead while the view still sinks, so it
                    // lands 777 ms after the last lowering step.
                    eyeHeight -= 8;
                    if (eyeHeight < 16) {
                        eyeHeight = 16;
                    } else {
                        deathEndTime = frameStart + 777L;
                    }
                }
                updateCamera(false);
                updateTimers();
                updateMessages();
                postUpdate();
                updateSounds();
                updateStats();
            }
            if (viewActive) {
                prepareView();
                castRays();
                buildSprites();
                // Effects are applied once eventCount reaches 32, or on every frame when forced.
                if (forceEffects || eventCount >= 32) {
                    applyEffects();
                }
                logicEnd = System.currentTimeMillis();
                // Lower the effect detail when frames take too long
                if (effectCount > 0) {
                    long elapsed = logicEnd - frameStart;
                    // Level 3 keeps columns halved on every frame that has effects.
                    if (detailLevel == 3) {
                        detailStepX = 2;
                    }
                    // Effects count as the bottleneck when they take at least a third of the
                    // frame, or once columns are already halved. Up to 133 ms the only change is
                    // level 1 to 2 past 78 ms. Beyond 133 ms columns are halved first, then rows
                    // as well.
                    if (effectTime * 3L >= renderTime + elapsed || detailStepX != 1) {
                        if (renderTime + elapsed + effectTime <= maxFrameTime) {
                            if (renderTime + elapsed + effectTime > minFrameTime && detailLevel == 1) {
                                detailLevel++;
                            }
                        } else if (detailStepX == 1) {
                            detailStepX = 2;
                            detailLevel = 3;
                        } else if (detailStepY == 1) {
                            detailStepY = 2;
                            detailStepX = 2;
                        }
                    }
                    renderEffects(effectIndex, effectCount);
                } else {
                    // Without effects both steps return to full detail, but detailLevel is not
                    // reset here.
                    detailStepY = 1;
                    detailStepX = 1;
                }
            }
        } catch (Exception ignored) {}
        updateMenu();
        long paintStart = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        long paintEnd = System.currentTimeMillis();
        paintTime = paintEnd - paintStart;
        updateTime = paintStart - frameStart;
        long frameTime = paintEnd - frameStart;
        // Pads each frame to at least 78 ms, about 12.8 frames per second. Longer frames are left
        // as they are.
        if (frameTime < minFrameTime) {
            try {
                Thread.sleep(minFrameTime - frameTime);
            } catch (Exception ignored) {}
        }
        // Timings are recorded only on frames with the view active, so they describe view frames
        // only.
        if (viewActive) {
            renderTime = paintEnd - paintStart;
            logicTime = logicEnd - frameStart;
            if (effectCount > 0) {
                // This span covers renderEffects and updateMenu, everything between the two clock
                // reads.
                effectTime = paintStart - logicEnd;
                // This estimates the cost at full detail. For example, 30 ms measured at steps 2
                // and 2 gives 120.
                scaledEffectTime = effectTime * detailStepY * detailStepX;
            }
        }
    }

    /**
     * Drops a pickup next to the given actor. Nothing is dropped for the player or when
     * itemCount() exceeds 30.
     */
    private final void dropItemNear(int actor) {
        try {
            if (actor != playerIndex && itemCount() <= 30) {
                int cellX = actors[1][actor] >> 6;
                int cellY = actors[2][actor] >> 6;
                // nextInt() % 3 lies in -2..2, so abs gives 0, 1 or 2.
                int itemType = Math.abs(random.nextInt() % 3);
                if (itemType > 1) {
                    itemType = -23;
                }
                // The type ends up as 78, 79, or 55 (2 becomes -23 + 78).
                itemType += 78;
                // Place the item on the first free cell around the actor
                for (int y = cellY - 1; y <= cellY + 1; y++) {
                    for (int x = cellX - 1; x <= cellX + 1; x++) {
                        if ((x != cellX || y != cellY) && (x >= 0 && x <= mapMaxX && y >= 0 && y <= mapMaxY && (wallMap[x][y] == 0
                                && doorMap[x][y] == 0 && actorMap[x][y] == 0 && itemMap != null && itemMap[x][y] == 0))) {
                            // The +8 maps types 55..79 to 63..87, the offset that tick removes
                            // when reading.
                            itemMap[x][y] = (byte) (itemType + 8);
                            return;
                        }
                    }
                }
                return;
            }
            return;
        } catch (Exception ignored) {}
    }

    private static final void postUpdate() {}

    /**
     * Reads a byte as 0..255. For example, -1 gives 255 and 127 stays 127.
     */
    static final int unsignedByte(byte value) {
        int result = value;
        if (value < 0) {
            result = 256 + value;
        }
        return result;
    }

    /**
     * Crops each region of the given sheet out of data, all sharing one palette extracted from
     * data. Null or zero-sized regions are cleared whatever their sheet. With null data, regions
     * of this sheet keep the pixels they had.
     */
    private static final void loadSpriteRegions(byte[] data, int sheet) {
        int[] regionPalette = null;
        if (data != null) {
            regionPalette = extractPalette(data);
        }
        for (int region = 0; region < spriteRegionCount; region++) {
            try {
                if (spriteRegions[region] != null && spriteRegions[region][2] != 0 && spriteRegions[region][3] != 0) {
                    if (data != null && spriteRegions[region][9] == sheet) {
                        // Reuse an earlier region with the same area and flip flags
                        int sharedIndex = -1;
                        for (int other = 0; other < region; other++) {
                            if (spriteRegions[other] != null && spriteRegions[other][0] == spriteRegions[region][0]
                                    && spriteRegions[other][1] == spriteRegions[region][1]
                                    && spriteRegions[other][9] == spriteRegions[region][9]
                                    && regionPixels[other] != null && regionPalettes[other] != null
                                    && spriteRegions[other][2] == spriteRegions[region][2]
                                    && spriteRegions[other][3] == spriteRegions[region][3]
                                    && (spriteRegions[other][8] & 0x81) == (spriteRegions[region][8] & 0x81)) {
                                sharedIndex = other;
                                break;
                            }
                        }
                        if (sharedIndex > 0) {
                            // The shared region holds the same arrays, not copies.
                            regionPixels[region] = regionPixels[sharedIndex];
                            regionPalettes[region] = regionPalettes[sharedIndex];
                        } else {
                            int transform = 0;
                            if ((spriteRegions[region][8] & 1) != 0) {
                                transform = 2;
                            }
                            // When bits 0x01 and 0x80 are both set, 0x80 wins because it is
                            // checked second.
                            if ((spriteRegions[region][8] & 0x80) != 0) {
                                transform = 1;
                            }
                            // Every region cropped in this call gets the same palette array.
                            regionPalettes[region] = regionPalette;
                            regionPixels[region] = cropImageData(data, spriteRegions[region][0], spriteRegions[region][1],
                                    spriteRegions[region][2], spriteRegions[region][3], transform);
                        }
                    }
                } else {
                    regionPixels[region] = null;
                    regionPalettes[region] = null;
                }
            } catch (Exception ignored) {
                // A failed crop clears the region so no half-filled entry remains.
                regionPixels[region] = null;
                regionPalettes[region] = null;
            }
            // Progress steps once per region of this sheet, including empty and failed ones, so
            // the step count depends only on the table.
            if (spriteRegions[region] != null && spriteRegions[region][9] == sheet) {
                Launcher.progress.step();
            }
        }
    }
}
