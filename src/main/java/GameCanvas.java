import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Display;

public class GameCanvas extends FullCanvas implements Runnable {
    int screenHeight;

    int centerY;

    int statusBarHeight;

    /**
     * getWidth() runs during field initialisation, before the constructor body, so the constructor
     * can derive widths from it.
     */
    int screenWidth = getWidth();

    int centerX;

    int dialogWidth;

    static int[] colorTable;

    static long fixedPointHalf;

    static int fadeLevel;

    static String[][] textTable;

    String[] labels;

    Image backImage;

    Image[] sprites;

    static boolean isLoaded = false;

    static int armor;

    static short[][] scaleRows;

    boolean drawHud;

    boolean drawMap;

    int difficulty;

    boolean paused;

    boolean keyHeld;

    static int[] scores;

    static long uintRange;

    static long intRange;

    long elapsedMillis;

    static short[][] wallData;

    static short[][] spriteTable;

    boolean running;

    int menuItemCount;

    long lastKeyTime;

    int menuSelection;

    boolean fireHeld;

    boolean firstFrame;

    static boolean mapVisible;

    static boolean cheatMode;

    // Per region: x, y, width, height at [0..3], flags at [8], sheet index at [9]
    static short[][] spriteInfo;

    int menuIndex;

    int menuOffset;

    static byte[][] cellWallPairs;
    byte[][] sounds;

    static byte detailLevel;

    static byte deviceLevel;

    static int weaponCount;

    static int movingTileBase;

    static boolean[] powerupActive;

    static int[] powerupTimer;

    long messageTime;

    static int[] directions;

    boolean dialogOpen;

    long lastTick;

    Image hudImage;

    Image faceImage;

    Image weaponImage;

    int screenFadeLevel;

    int fadeTarget;

    int fadeStep;

    boolean fading;

    boolean upPressed;

    boolean downPressed;

    boolean leftPressed;

    int mapZoom;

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

    BitmapFont font2;

    long lastSoundTime;

    static int flashTimer;

    static int barColor;

    boolean rightPressed;

    boolean gameRunning;

    static boolean godMode;

    static boolean allKeys;

    static boolean allWeapons;

    static int startX;

    static int startY;

    static boolean autoAim;

    static int heightOffset;

    static int renderMode;

    static int pixelStep;

    static int[][] lightRows;

    static int viewX;

    static int viewY;

    static int viewAngle;

    static int standingHeight;

    static int cellFieldCols;

    static int collideRadius;

    static int cellSize;

    int boxHeight;

    int boxPadding;

    static int shiftBits;

    Image bottomImage;

    static int quality;

    static int lastQuality;

    boolean saveRequested;

    boolean loadRequested;

    static int projectileCount;

    static int timeLimit;

    static boolean musicEnabled;

    static int musicVolume;

    static int secretsFound;

    int menuPage;

    static long levelStartTime;

    static int sheetCount;

    static int entryCount;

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

    static boolean fogEnabled;

    static final int projectionShift;

    static byte[][] floorLevels;

    static byte[][] blockMap;

    static byte[][] baseTerrain;

    static byte[][] ceilMap;

    static int[][] objectState;

    static byte[][] colorGrid;

    static int[][] chainTable;

    static byte[][] objectMap;

    static int[][] unitData;

    static byte[][] ceilHeightMap;

    static byte[][] facingGrid;

    String[] menuTexts;

    static byte[][] cellCodeGrid;

    static byte[][] boardMap;

    static int[][] weapons;

    static boolean inSubMenu;

    GameMenu menu;

    static boolean sfxEnabled;

    String[] messageLines;

    static short[][] unitTypes;

    private Random random;

    static int activeLayer;

    int dialogLine;

    static String storeName;

    static boolean drawFloor;

    static boolean drawCeiling;

    static boolean drawSprites;

    long lastAnimTime;

    long lastBlinkTime;

    static short[][] cellGrid;

    private static Image[] overlayImages;

    boolean loading;

    long pauseTime;

    int loadStep;

    static boolean levelEnded;

    long paintTime;

    boolean exitRequested;

    boolean confirmExit;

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

    boolean levelReady;

    boolean victory;

    boolean needsRedraw;

    static boolean useTextures;

    boolean showMessages;

    static int baseHeight;

    static int rowStride;

    static int baseWidth;

    boolean allowInput;

    static int[] frameBuffer;

    int menuCursor;

    static int[] levelTimes;

    static boolean demoMode;

    static byte episodeCount;

    static int[] weaponDamage;

    static int playerX;

    static int playerY;

    static int playerAngle;

    static int playerSpeed;

    static int weaponBob;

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

    static int[][] palettes;

    static int[] palette;

    Thread thread;

    static byte[] trackedItems;

    int[][] hudRects;

    long lastFireTime;

    long loadStartTime;

    boolean reloading;

    static int timeDivisor;

    static int[][] entityList;

    static int scanCount;

    static boolean[] switches;

    static boolean secretFound;

    static int[][] paletteCache;

    static byte[][] spriteMask;

    static boolean[] levelsCompleted;

    boolean showStats;

    long eventTime;

    static boolean fadingIn;

    static boolean fillColumnsEnabled;

    static boolean invertKeys;

    static boolean showWeapon;

    static boolean blinkOn;

    int barWidth;

    boolean textWrapped;

    int textAreaWidth;

    int textX;

    int textY;

    boolean firePressed;

    boolean cursorVisible;

    boolean selectPressed;

    static int maxX;

    static int maxPixelX;

    int barX;

    int screenMargin;

    int titleFrame;

    static int maxY;

    static int maxPixelY;

    int creditsLine;

    int viewportY;

    static int hazardColor;

    Image secondaryImage;

	int scrollPos;

	static int[] inverseAngleTable;

	static long startTime;

	static int frameCount;

	boolean active;

	int menuSize;

	boolean flashing;

	boolean redrawPending;

	static int[] shiftTable;

	static long elapsedBase;

	static long frameTime;

	static short[][] cellInfoTable;

	boolean needsRepaint;

	static int selectedIndex;

	long animStartTime;

	static int brightness;

	static int tileCountCc;

	static int rowHeight;

	int progressSteps;

	int totalSteps;

	int barY;

	int barHeight;

	static short[] fogTable;

	static short[] slopeTable;

	static int fogTableLength;

	static int defaultFloor;

	static int defaultCeil;

	static int viewHeight;

	static int lastCanvasHeight;

	static int[] angleTable;

	static boolean sinTableReady;

	static boolean duplicateCheck = false;

	static boolean[] visibleTiles;

	boolean layoutDirty;

	static int[] depthTable;

	int[][] hintGroups;

	static int columnCount;

	int barProgress;

	int lastBarProgress;

	static boolean busy;

	int counter;

	boolean ready;

	int phase;

	boolean dirty;

	static boolean lastHitOnY;

	Image bannerImage;

	Image barStartImage;

	Image barEndImage;



	int loadSize;

	int xPos;

	int loadY;

	static int bgLoadingColor;

	boolean alternate;

	static boolean showDamage;

	static boolean lightingEnabled;

	static int healAmount;

	static int hasPowerUp;

	boolean direction;

	static byte skillLevel;


	static boolean[] visibleEntries;

	static boolean rareEnemyFlag;

	static boolean attempts;

	boolean showLoadingText;

	int screenTop;

    int menuKeyCode = KEY_POUND;

    int minTextWidth;

    static int[] valueTable;

    static int frameCounter;

    int gameState;

    boolean menuOpen;

    boolean pendingRedraw;

    static boolean soundAvailable;

    static boolean vibraAvailable;

    static int levelNumber;

    boolean initialized;

    boolean endRequested;

    boolean barDrawn;

    boolean isPaused;

    int powerupTick;


    static int[] alphaBuffer;

    boolean soundSetting;

    boolean restartRequested;

    static boolean lookMode;

    static int lookOffset;

    static int pulseValue;

    static int pulseStep;

    boolean menuKeyPressed;

    boolean moveKeyPressed;

    int currentKey;

    int keyHoldTicks;

    static long keyPressTime;

    boolean keyHandled;

    boolean releasePending;

    static boolean fastRender;

    static int lastHealth;

    boolean fired;

    boolean fireLocked;

    int selectedWeapon;

    static boolean vibrationUnsupported;

    boolean muzzleFlash;

    boolean quitRequested;

    boolean levelWon;

    static boolean menuDirty;

    boolean menuChanged;

    int weaponFrameTime;


    static int pulseBase;

    static int maxLightLevel;

    int textAlign;

    int textPage;

    long textShownTime;

    int textWidth;

    boolean recoil;

    int tickCount;

    boolean vibrate;

    static int[] lookupTable;

    boolean blinkState;

    boolean helpMode;

    static int stepCounter;

    int pendingCount;

    static int[][] exitZones;

    boolean exitReached;

    boolean idle;

    static int levelSelectIndex;

    int targetCount;

    int loadedLevel;

    static boolean menuVisible;

    static int bounceSpeed;

    static int lastUnitX;

    static int lastUnitY;

    static boolean resetOnExit;

    int slotCount;

    static int secondaryColor;

    static int primaryColor;

    boolean scoreShown;

    boolean loadingRepaint;

    static boolean fullRedraw;

    boolean levelActive;

    static int[] skyPixels;

    int cloudDrift;

    long timerStart;

    static int initCounter;

    long lastRenderMillis;

    boolean messageClosing;

    long resetStartTime;

    static boolean altControl;

    int pageHeight;

    static int shakeTimer;

    int messagePaintCount;

    static int shakeStrength;

    static int shakeOffset;

    static int shakeAngle;

    static int clipBottom;

    static int clipLeft;

    static int bestDist;

    static int bestIndex;

    static int lastSpawnId;

    long startMillis;

    static boolean raysPending;

    boolean repaintRequested;

    int charLimit;

    static int skyOffset;

    static int skyWidth;

    int firstItem;

    boolean paintSuppressed;

    boolean showAll;

    int cameraX;

    int cameraY;

    static int screenIndex;

    static int savedSliceCount;

    boolean waitForUpdate;

    static int attackRange;

    static int crosshairColumn;

    static boolean reducedColors;

	int animStep;

	static boolean showDebugInfo;

	static boolean comboActive;

	static int headerIndex;

	int renderedIndex;

	static int maxLevel = 2;

	boolean fireShown;

	static boolean autoPlay;

	static boolean textPending;

	long timerMillis;

	boolean mirroredFires;

	int lastFooterHealth;

	int lastFooterAmmo;

	int lastFooterWeapon;

	int weaponKickStep;

	int mirroredKickStep;

	int weaponShiftX;

	int mirroredShiftX;

	int weaponKick;

	int mirroredKick;

	boolean startPending;

	boolean loopRunning;

	static boolean levelCheckDisabled;

	long pauseStartTime;

	boolean hasAltFont;

	static boolean[] hintShown;

    static short[][] spriteDims;

    Image overlayImage;

    boolean menuActive;

    boolean hintsSuppressed;

    static boolean rateChanged;

    static int zoom;

    static int targetZoom;

    static int rate;

    static int currentRate;

    static int musicStart = 6;

    static boolean cutsceneActive;

    int hintPriority;

    static int roofEnabled;

    static boolean visible;

    int cameraOffset;

    int targetCameraOffset;

    int cameraHeight;

    int targetCameraHeight;

    static int baseRate;

    long lastHintTime;

    static int skyScale;

    boolean dirty2;

    int hitFlash;

    static int targetY;

    static int burstCount;

    static int bestAngle;

    static int targetDepth;

    Image image;

    boolean enabled;

    int status;

    boolean scrollPending;

    boolean hasOverflow;

    boolean highlightOn;

    static boolean flipped;

    int menuTop;

    int selectedRow;

    int selectedItem;



    static {
        debugMode = false;
        secretFound = false;
        sfxEnabled = true;
        deviceLevel = 2;
        // Static initialisers run in order, so deviceLevel must already be set.
        detailLevel = deviceLevel;
        episodeCount = 1;
        fillColumnsEnabled = true;
        invertKeys = false;
        showWeapon = true;
        fogEnabled = true;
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
        inSubMenu = false;
        useTextures = true;
        weapons = new int[3][2];
        soundVolume = 2;
        powerupTimer = new int[9];
        powerupActive = new boolean[9];
        armor = 0;
        vibrationEnabled = false;
        selectedLevel = -1;
        // Pairs of x/y step offsets
        directions = new int[]{1, 0, 0, 1, 1, 1, -1, 0, 0, 1, -1, 1, 1, 0, 0, -1, 1, -1, -1, 0, 0, -1, -1, -1};
        cellSize = 16;
        fogDistance = 128;
        weaponCount = 2;
        doorCount = 0;
        armorLevel = 2;
        maxAlpha = 255;
        hudColor = 65280;
        movingTileBase = 128;
        collideRadius = 3;
        playerIndex = 0;
        cellFieldCols = 3;
        // 64 * 3 / 2 = 96, and the view starts at this standing height.
        standingHeight = 64 * cellFieldCols / 2;
        heightOffset = standingHeight;
        timeDivisor = 3;
        // 450 / 3 = 150.
        timeLimit = 450 / timeDivisor;
        shiftBits = 3;
        weaponBob = 0;
        sheetCount = 16;
        entryCount = 1;
        objectState = new int[16][];
        chainTable = new int[16][];
        lightRows = new int[72][9];
        scanCount = 16;
        // scanCount must be set before this line, and each particle holds 6 ints.
        entityList = new int[scanCount][6];
        levelEnded = false;
        musicEnabled = true;
        musicVolume = 2;
        mapCount = 0;
        trackedItems = new byte[]{58, 59, 62, 63, 60, 61, 65, 65, 56, 57, 53, 53, 51, 51, 54, 54, 52, 52, 64, 64, 55, 55, 79, 79,
                78, 78, 66, 66, 67, 67, 68, 68, 71, 71};
        flashTimer = 0;
        lastQuality = 2;
        autoAim = true;
        pixelStep = 1;
        renderMode = 1;
        fadingIn = false;
        fadeLevel = 0;
        quality = 1;
        // This is 2^32.
        uintRange = 4294967296L;
        // This is 2^31.
        intRange = 2147483648L;
        // This is 2^15.
        fixedPointHalf = 32768L;
        // 6 + 3 = 9, matching the sizes of powerupTimer and powerupActive and weaponSlotCount. It must
        // follow shiftBits, and as a static final it is assigned only here.
        projectionShift = 6 + shiftBits;
        demoMode = false;
    }


    public GameCanvas() {
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        firePressed = false;
        rightPressed = false;
        fadeStep = 0;
        fadeTarget = 200;
        screenFadeLevel = 255;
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
        menuSelection = 0;
        menuItemCount = 8;
        menuIndex = 0;
        menuOffset = 0;
        firstFrame = true;
        lastFireTime = 0L;
        scrollX = 0;
        scrollSpeed = 0;
        scrollY = 0;
        difficulty = 2;
        mapZoom = 1;
        showMinimap = true;
        titleFrame = 0;
        showTitle = true;
        firing = false;
        victory = false;
        levelReady = false;
        confirmExit = false;
        creditsLine = 0;
        dialogLine = 0;
        killCount = 0;
        lastMessageId = -1;
        hoverSlot = -1;
        selectedSlot = -1;
        running = true;
        sprites = new Image[4];
        showMessages = true;
        canFire = true;
        gameRunning = false;
        reloading = false;
        messageTime = 0L;
        weaponFrame = 0;
        keyHeld = false;
        lastKeyTime = 0L;
        eventTime = 0L;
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
        barWidth = screenWidth * 2 / 3;
        boxHeight = screenHeight * 2 / 3;
        // Subtraction binds tighter than >>, so this centres the box. On a 176-wide screen,
        // barWidth 117 gives (176 - 117) >> 1 = 29.
        barX = screenWidth - barWidth >> 1;
        // On a 208-high screen, boxHeight 138 gives (208 - 138) >> 1 = 35.
        viewportY = screenHeight - boxHeight >> 1;
        confirmChoice = -1;
        canSave = true;
        dialogOpen = false;
        creditsOffset = 0;
        scrollPosition = 0;
        dialogWidth = screenWidth * 2 / 3;
        loadStep = 0;
        loadStartTime = 0L;
        // layoutScreen() runs after every field above is set. The thread is only created here, not
        // started.
        layoutScreen();
        thread = new Thread(this);
    }


    /**
     * Runs one frame: blink and animation timers, the game update while gameRunning, the view with
     * adaptive effect detail, the menu, the paint, then a sleep to pad the frame.
     */
    final void tick() {
        updateFrame();
        drawFrame();
    }

    /** The update half of a frame: timers and, while gameRunning, the world; input is read by run(). */
    final void updateFrame() {
        long frameStart = System.currentTimeMillis();
        lastTick = frameStart;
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
            if (gameRunning) {
                collectNearbyItems();
                if (shakeTimer > 0) {
                    updateShake();
                }
                updateObjectAnimation(false);
                if (colorGrid != null) {
                    moveUnitForward(playerIndex, 0);
                }
                if (boardMap != null) {
                    // Positions use 64 units per cell, so >> 6 gives the cell. For example, 200 >>
                    // 6 = 3.
                    int item = boardMap[unitData[1][playerIndex] >> 6][unitData[2][playerIndex] >> 6];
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
                        applyDamage(playerIndex, 2);
                    }
                }
                updateUnits();
                applyGravity();
                // Lower the view while the player is dead
                if (unitData[0][playerIndex] <= 0 || unitData[12][playerIndex] <= 0) {
                    // From the standing height of 96 the view reaches 16 in ten frames.
                    // eventTime keeps moving 777 ms ahead while the view still sinks, so it
                    // lands 777 ms after the last lowering step.
                    heightOffset -= 8;
                    if (heightOffset < 16) {
                        heightOffset = 16;
                    } else {
                        eventTime = frameStart + 777L;
                    }
                }
                updatePlatforms(false);
                updatePowerups();
                triggerPowerFlash();
                postUpdate();
                pulseObject();
                updateHealthFlash();
            }
        } catch (Exception ignored) {}
    }

    /** The view half of a frame: the view with adaptive effect detail, the menu, the paint and the frame pacing. */
    final void drawFrame() {
        long minFrameTime = 78L;
        long midFrameTime = 100L;
        long maxFrameTime = 133L;
        long frameStart = lastTick;
        long logicEnd = 0L;
        try {
            if (levelReady) {
                scrollSky();
                castRays();
                updateBounce();
                // Effects are applied once fadeLevel reaches 32, or on every frame when forced.
                if (fadingIn || fadeLevel >= 32) {
                    drawFadeOverlay();
                }
                logicEnd = System.currentTimeMillis();
                // Lower the effect detail when frames take too long
                if (flashTimer > 0) {
                    long elapsed = logicEnd - frameStart;
                    // Level 3 keeps columns halved on every frame that has effects.
                    if (quality == 3) {
                        pixelStep = 2;
                    }
                    // Effects count as the bottleneck when they take at least a third of the
                    // frame, or once columns are already halved. Up to 133 ms the only change is
                    // level 1 to 2 past 78 ms. Beyond 133 ms columns are halved first, then rows
                    // as well.
                    if (effectTime * 3L >= renderTime + elapsed || pixelStep != 1) {
                        if (renderTime + elapsed + effectTime <= maxFrameTime) {
                            if (renderTime + elapsed + effectTime > minFrameTime && quality == 1) {
                                quality++;
                            }
                        } else if (pixelStep == 1) {
                            pixelStep = 2;
                            quality = 3;
                        } else if (renderMode == 1) {
                            renderMode = 2;
                            pixelStep = 2;
                        }
                    }
                    fillBackground(barColor, flashTimer);
                } else {
                    // Without effects both steps return to full detail, but quality is not
                    // reset here.
                    renderMode = 1;
                    pixelStep = 1;
                }
            }
        } catch (Exception ignored) {}
        toggleFlash();
        resetIfTimedOut();
        long paintStart = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        long paintEnd = System.currentTimeMillis();
        paintTime = paintEnd - paintStart;
        elapsedMillis = paintStart - frameStart;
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
        if (levelReady) {
            renderTime = paintEnd - paintStart;
            logicTime = logicEnd - frameStart;
            if (flashTimer > 0) {
                // This span covers fillBackground, toggleFlash and resetIfTimedOut, everything between
                // the two clock reads.
                effectTime = paintStart - logicEnd;
                // This estimates the cost at full detail. For example, 30 ms measured at steps 2
                // and 2 gives 120.
                scaledEffectTime = effectTime * renderMode * pixelStep;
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
                int cellX = unitData[1][actor] >> 6;
                int cellY = unitData[2][actor] >> 6;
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
                        if ((x != cellX || y != cellY) && (x >= 0 && x <= maxX && y >= 0 && y <= maxY && (blockMap[x][y] == 0
                                && baseTerrain[x][y] == 0 && cellCodeGrid[x][y] == 0 && boardMap != null && boardMap[x][y] == 0))) {
                            // The +8 maps types 55..79 to 63..87, the offset that tick removes
                            // when reading.
                            boardMap[x][y] = (byte) (itemType + 8);
                            return;
                        }
                    }
                }
                return;
            }
            return;
        } catch (Exception ignored) {}
    }


    // Pickups lying on the map: boardMap codes 8..99 are kinds + 8.
    private static final int itemCount() {
        int count = 0;
        for (int x = 0; boardMap != null && x <= maxX; x++) {
            for (int y = 0; y <= maxY; y++) {
                int code = unsignedByte(boardMap[x][y]);
                if (code >= 8 && code < 100) {
                    count++;
                }
            }
        }
        return count;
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
            regionPalette = readPalette(data);
        }
        for (int region = 0; region < entryCount; region++) {
            try {
                if (spriteInfo[region] != null && spriteInfo[region][2] != 0 && spriteInfo[region][3] != 0) {
                    if (data != null && spriteInfo[region][9] == sheet) {
                        // Reuse an earlier region with the same area and flip flags
                        int sharedIndex = -1;
                        for (int other = 0; other < region; other++) {
                            if (spriteInfo[other] != null && spriteInfo[other][0] == spriteInfo[region][0]
                                    && spriteInfo[other][1] == spriteInfo[region][1]
                                    && spriteInfo[other][9] == spriteInfo[region][9]
                                    && spriteMask[other] != null && paletteCache[other] != null
                                    && spriteInfo[other][2] == spriteInfo[region][2]
                                    && spriteInfo[other][3] == spriteInfo[region][3]
                                    && (spriteInfo[other][8] & 0x81) == (spriteInfo[region][8] & 0x81)) {
                                sharedIndex = other;
                                break;
                            }
                        }
                        if (sharedIndex > 0) {
                            // The shared region holds the same arrays, not copies.
                            spriteMask[region] = spriteMask[sharedIndex];
                            paletteCache[region] = paletteCache[sharedIndex];
                        } else {
                            int transform = 0;
                            if ((spriteInfo[region][8] & 1) != 0) {
                                transform = 2;
                            }
                            // When bits 0x01 and 0x80 are both set, 0x80 wins because it is
                            // checked second.
                            if ((spriteInfo[region][8] & 0x80) != 0) {
                                transform = 1;
                            }
                            // Every region cropped in this call gets the same palette array.
                            paletteCache[region] = regionPalette;
                            spriteMask[region] = readLayer(data, true, spriteInfo[region][0], spriteInfo[region][1],
                                    spriteInfo[region][2], spriteInfo[region][3]);
                            // 2 mirrors each row, 1 flips the rows, as grabPixels does for a PNG sheet.
                            if (transform != 0) {
                                int w = spriteInfo[region][2];
                                byte[] layer = spriteMask[region];
                                byte[] turned = new byte[layer.length];
                                for (int i = 0; i < layer.length; i++) {
                                    turned[i] = transform == 2 ? layer[i - i % w + w - 1 - i % w] : layer[layer.length - w - i + i % w * 2];
                                }
                                spriteMask[region] = turned;
                            }
                        }
                    }
                } else {
                    spriteMask[region] = null;
                    paletteCache[region] = null;
                }
            } catch (Exception ignored) {
                // A failed crop clears the region so no half-filled entry remains.
                spriteMask[region] = null;
                paletteCache[region] = null;
            }
            // Progress steps once per region of this sheet, including empty and failed ones, so
            // the step count depends only on the table.
            if (spriteInfo[region] != null && spriteInfo[region][9] == sheet) {
                GameMidlet.canvas.updateLoadingProgress();
            }
        }
    }




	// Copies a region of the image into ARGB pixels; pixels that stay dark on black and
	// bright on white are made transparent. rotation 2 mirrors horizontally, 1 flips vertically.
	static final int[] grabPixels(Image image, int x, int y, int width, int height, int rotation)
	{

		Image onBlack = Image.createImage(width, height);
		Image onWhite = Image.createImage(width, height);
		Graphics g = onBlack.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		// Anchor 20 is TOP | LEFT; the negative offset puts the region's corner at the origin.
		g.drawImage(image, -x, -y, Graphics.TOP | Graphics.LEFT);
		Graphics gWhite = onWhite.getGraphics();
		gWhite.setColor(16777215);
		gWhite.fillRect(0, 0, width, height);
		gWhite.drawImage(image, -x, -y, Graphics.TOP | Graphics.LEFT);
		int[] pixels = new int[width * height];
		onBlack.getRGB(pixels, 0, width, 0, 0, width, height);
		int[] whitePixels = new int[width * height];
		onWhite.getRGB(whitePixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++)
		{
			// A pixel becomes transparent only if it is at most 0x202020 over black and at least
			// 0xDFDFDF over white, meaning the background shows through; all others are forced
			// opaque.
			if ((pixels[i] & 0xffffff) <= 2105376 && (whitePixels[i] & 0xffffff) >= 14671839) pixels[i] = 0;
			else pixels[i] |= 0xff000000;
		}
		if (rotation == 2)
		{
			int[] result = new int[pixels.length];
			int outRow = 0;
			for (int row = 0; row < height; row++)
			{
				int outCol = width - 1;
				for (int col = 0; col < width; col++)
				{
					result[outRow * width + outCol] = pixels[row * width + col];
					outCol--;
				}
				outRow++;
			}
			return result;
		}
		if (rotation == 1)
		{
			int[] result = new int[pixels.length];
			int outRow = height - 1;
			for (int row = 0; row < height; row++)
			{
				int outCol = 0;
				for (int col = 0; col < width; col++)
				{
					result[outRow * width + outCol] = pixels[row * width + col];
					outCol++;
				}
				outRow--;
			}
			return result;
		}
		return pixels;
	}



	private static final void initViewTables()
	{

		// Both sizes are rounded down to even so halfHeight splits the view exactly.
		rowStride = rowStride >> 1 << 1;
		viewHeight = viewHeight >> 1 << 1;
		// Only viewHeight is compared, so a call with the same even height rebuilds nothing,
		// frameBuffer included.
		if (viewHeight == lastCanvasHeight) return;
		// Subtraction binds before the shift, so this centres the view vertically.
		GameMidlet.canvas.viewportY = GameMidlet.canvas.screenHeight - viewHeight >> 1;
		lastCanvasHeight = viewHeight;
		int halfHeight = viewHeight >> 1;
		columnCount = 3;
		// Stride 176 gives (480 + 88 - 2) / 176 = 3 columns, so rowHeight is 450 / 3 = 150.
		columnCount = (480 + rowStride / 2 - 2) / rowStride;
		if (columnCount < 1) columnCount = 1;
		brightness = columnCount * 3;
		int height = 450 / columnCount;
		rowHeight = height;
		int scale = 64 * height;
		int count = 64 * lightRows.length;
		fogTable = new short[count];
		slopeTable = new short[count];
		fogTableLength = fogTable.length;
		int maxSide = viewHeight;
		if (maxSide < rowStride) maxSide = rowStride;
		// The cap is twice the larger view side, at least 256, plus 2, and never above 32767.
		int limit = maxSide * 2;
		if (limit < 256) limit = 256;
		limit += 2;
		int cap = 32767;
		if (cap > limit) cap = limit;
		// Starts at 1 because index 0 would divide by zero; fogTable[0] is set after the loop and
		// slopeTable[0] stays 0. With scale 9600 and cap 418, i = 10 gives (9600 + 5) / 10 = 960,
		// clamped to 418.
		for (int i = 1; i < fogTable.length; i++)
		{
			int value = (scale + (i >> 1)) / i;
			if (value > cap) value = cap;
			fogTable[i] = (short) value;
			int shifted = ((scale << shiftBits) + (i >> 1)) / i;
			if (shifted > 32767) shifted = 32767;
			slopeTable[i] = (short) shifted;
		}
		fogTable[0] = 32767;
		scaleRows = new short[limit + 1][];
		for (int i = 0; i < scaleRows.length; i++)
		{
			scaleRows[i] = new short[i + 3];
			for (int j = 0; j < scaleRows[i].length; j++)
			{
				// Division comes before the second multiply, so entries step in multiples of 32:
				// row 4, j = 3 gives 3 * 32 / 4 * 32 = 768. Row 0 stays zero.
				if (i != 0 && j < scaleRows[i].length) scaleRows[i][j] = (short) (j * 32 / i * 32);
			}
		}
		depthTable = new int[maxSide + 32];
		int down = halfHeight;
		int up = halfHeight;
		for (int i = 0; i < viewHeight; i++) depthTable[i] = 1073741823;
		// fill rows outward from the horizon with the nearest matching distance index
		for (int i = fogTable.length - 1; i >= 0; i--)
		{
			int bound = halfHeight + (slopeTable[i] >> shiftBits);
			while (down <= bound)
			{
				if (down < depthTable.length) depthTable[down] = i;
				if (up >= 0) depthTable[up] = i;
				down++;
				up--;
			}
		}
		shiftTable = new int[64];
		for (int i = 0; i < shiftTable.length; i++) shiftTable[i] = i * 32 >> 6;
		try
		{
			// release the old buffer before allocating the new one
			frameBuffer = null;
			// An interrupted sleep is swallowed and leaves frameBuffer null.
			Thread.sleep(33L);
			frameBuffer = new int[rowStride * viewHeight];
		}
		catch (Exception e)
		{
		}
	}



	private static final void buildSinTable()
	{

		if (sinTableReady)
			return;
		// The flag is set before the read, so a later call returns at once even if this one threw.
		sinTableReady = true;
		byte[] data = Settings.resources.load("sin", -1);
		int[] sinData = new int[721];
		int dataPos = 0;
		for (int row = 0; row < 720; row++)
		{
			// Each entry is two unsigned bytes, high byte first.
			sinData[row] = 256 * unsignedByte(data[dataPos]) + unsignedByte(data[dataPos + 1]);
			dataPos += 2;
		}
		sinData[720] = 65536;
		// addv is 1 << (sft - 1) = 1, so every value is halved with rounding; the end value 65536
		// becomes 32768.
		for (int sft = 1, addv = 1 << sft - 1, i = 0; i < sinData.length; i++)
		{
			if (sinData[i] >= 0) sinData[i] += addv;
			else sinData[i] -= addv;
			sinData[i] = sinData[i] >> sft;
		}
		angleTable = new int[2880];
		inverseAngleTable = new int[2880];
		int idx = 0;
		// Mirrors the 721-entry quarter into 2880 steps: up through sinData, back down, then both
		// again negated. Each quarter leaves idx at 720 or 0, where the next one starts.
		for (int i = 0; i < 720; i++)
		{
			angleTable[i] = sinData[idx];
			idx++;
		}
		for (int i = 720; i < 1440; i++)
		{
			angleTable[i] = sinData[idx];
			idx--;
		}
		for (int i = 1440; i < 2160; i++)
		{
			angleTable[i] = -sinData[idx];
			idx++;
		}
		for (int i = 2160; i < 2880; i++)
		{
			angleTable[i] = -sinData[idx];
			idx--;
		}
		for (int i = 0; i < angleTable.length; i++)
		{
			// Fixed-point reciprocal: 65536 * 32768 is 2^31, so an entry of 32768 gives (2^31 +
			// 16384) / 32768 = 65536. A zero entry takes 524288, and an entry of 1 would pass int
			// range, hence the clamp.
			long r = angleTable[i] == 0 ? 524288l : (65536l * 32768l + (Math.abs(angleTable[i]) >> 1)) / angleTable[i];
			if (r > Integer.MAX_VALUE) r = Integer.MAX_VALUE;
			if (r < -Integer.MAX_VALUE) r = -Integer.MAX_VALUE;
			inverseAngleTable[i] = (int) r;
		}
	}



	private static final void collectChains()
	{

		int x, y;
		for (int i = 0; i < chainTable.length; i++) chainTable[i] = null;
		// With no colour grid the table stays empty and updatePlatforms is not called.
		if (colorGrid == null) return;
		for (y = 0; y <= maxY; y++)
		{
			for (x = 0; x <= maxX; x++)
			{
				if (!hasHeightFlag(x, y)) continue;
				if (findEntry(x, y)[0] >= 0) continue;
				int insertPos = -1;
				for (int i = 0; i < chainTable.length; i++)
					if (chainTable[i] == null)
					{
						insertPos = i;
						break;
					}
				if (insertPos < 0) continue;
				chainTable[insertPos] = new int[12];
				int lo = 127, hi = -127;
				int linkX = -1, linkY = -1;
				for (int checkY = y - 1; checkY <= y + 1; checkY++)
					for (int checkX = x - 1; checkX <= x + 1; checkX++)
					{
						// Only the cell and its four orthogonal neighbours are visited.
						if (checkX != x && checkY != y) continue;
						if (checkX < 0 || checkX > maxX || checkY < 0 || checkY > maxY) continue;
						// No break, so the last match in scan order becomes the link, while
						// collectRegions keeps the first.
						if ((checkX != x || checkY != y) && hasHeightFlag(checkX, checkY) && colorGrid[checkX][checkY] == colorGrid[x][y] && findEntry(checkX, checkY)[0] < 0)
						{
							linkX = checkX;
							linkY = checkY;
						}
						// lo and hi span adjustHeight over the cell and its in-bounds orthogonal
						// neighbours.
						if (adjustHeight(checkX, checkY) < lo) lo = adjustHeight(checkX, checkY);
						if (adjustHeight(checkX, checkY) > hi) hi = adjustHeight(checkX, checkY);
					}
				chainTable[insertPos][1] = x;
				chainTable[insertPos][2] = y;
				chainTable[insertPos][3] = linkX;
				chainTable[insertPos][4] = linkY;
				chainTable[insertPos][8] = lo;
				chainTable[insertPos][9] = hi;
			}
		}
		updatePlatforms(true);
	}



	private static final void collectRegions()
	{

		int x, y;
		for (int i = 0; i < objectState.length; i++) objectState[i] = null;
		for (y = 0; y <= maxY; y++)
		{
			for (x = 0; x <= maxX; x++)
			{
				int blockCode = blockMap[x][y];
				if (blockCode < 0) blockCode += 256;
				int terrainCode = baseTerrain[x][y];
				if (terrainCode < 0) terrainCode += 256;
				// A cell counts if either unsigned layer reaches movingTileBase.
				if (blockCode < movingTileBase && terrainCode < movingTileBase) continue;
				int[] entry = findCounterAt(x, y);
				if (entry[0] >= 0) continue;
				int insertPos = -1;
				for (int i = 0; i < objectState.length; i++)
					if (objectState[i] == null)
					{
						insertPos = i;
						break;
					}
				if (insertPos < 0) continue;
				objectState[insertPos] = new int[9];
				int linkX = -1, linkY = -1;
				search:
				for (int checkY = y - 1; checkY <= y + 1; checkY++)
					for (int checkX = x - 1; checkX <= x + 1; checkX++)
					{
						if (checkX != x && checkY != y) continue;
						if (checkX < 0 || checkX > maxX || checkY < 0 || checkY > maxY) continue;
						if (checkX == x && checkY == y) continue;
						blockCode = blockMap[checkX][checkY];
						if (blockCode < 0) blockCode += 256;
						terrainCode = baseTerrain[checkX][checkY];
						if (terrainCode < 0) terrainCode += 256;
						if (blockCode >= movingTileBase || terrainCode >= movingTileBase)
						{
							entry = findCounterAt(checkX, checkY);
							if (entry[0] < 0)
							{
								linkX = checkX;
								linkY = checkY;
								break search;
							}
						}
					}
				objectState[insertPos][1] = x;
				objectState[insertPos][2] = y;
				objectState[insertPos][3] = linkX;
				objectState[insertPos][4] = linkY;
			}
		}
		updateObjectAnimation(true);
	}



	final private static void loadCcTable()
	{

		if (cellInfoTable != null) return;
		byte[] data = Settings.resources.load("cc3", -1);
		int fieldCount = 10;
		tileCountCc = data.length / fieldCount;
		cellInfoTable = new short[fieldCount][tileCountCc + 2];
		int dIdx = 0;
		for (int y = 0; y < tileCountCc; y++)
		{
			for (int x = 0; x < fieldCount; x++)
			{
				// Stored field-first with two spare records; bytes past the last full 10-byte
				// record are ignored.
				cellInfoTable[x][y] = (short) data[dIdx++];
			}
			for (int x = 0; x < 4; x++)
			{
				if (cellInfoTable[x][y] < 0) cellInfoTable[x][y] += 256;
				// Fields 0 to 3 become unsigned and scaled by 32/48 with truncation: 200 becomes 4
				// * 32 = 128. Field 8 is unsigned too; the rest keep their sign.
				cellInfoTable[x][y] = (short) (cellInfoTable[x][y] / 48 * 32);
			}
			if (cellInfoTable[8][y] < 0) cellInfoTable[8][y] += 256;
		}
	}



	private static final void loadCuTable()
	{

		if (spriteInfo != null) return;
		int chunk = 10;
		byte[] data = Settings.resources.load("cu3", -1);
		int cuCount = data.length / chunk;
		spriteInfo = new short[cuCount][chunk];
		entryCount = spriteInfo.length;
		int dIdx = 0;
		for (int y = 0; y < cuCount; y++)
		{
			for (int x = 0; x < chunk; x++)
			{
				spriteInfo[y][x] = (short) data[dIdx++];
			}
			// Fields 0 to 5 and 8 are unsigned; 6, 7 and 9 keep their sign.
			for (int x = 0; x < 6; x++)
			{
				if (spriteInfo[y][x] < 0) spriteInfo[y][x] += 256;
			}
			if (spriteInfo[y][8] < 0) spriteInfo[y][8] += 256;
		}
	}



	private static final void loadCwTable()
	{

		if (cellGrid != null) return;
		byte[] data = Settings.resources.load("cw3", -1);
		int rCount = collideRadius + 2;
		int exactRows = data.length / rCount;
		short[][] raw = new short[rCount][exactRows + 2];
		int idx = 0;
		for (int i = 0; i < exactRows; i++)
		{
			for (int j = 0; j < rCount; j++)
				raw[j][i] = (short) data[idx++];
		}
		// Always 256 rows; rows past the data stay zero. Copying up to column rCount - 1 needs
		// collideRadius no larger than cellFieldCols.
		cellGrid = new short[256][cellFieldCols + 2];
		for (int i = 0; i < cellGrid.length; i++)
		{
			if (i >= exactRows) break;
			for (int j = cellFieldCols; j < rCount; j++)
				cellGrid[i][j] = raw[j][i];
			// The first cellFieldCols columns are stored in reverse order.
			for (int j = 0; j < cellFieldCols; j++)
				cellGrid[i][cellFieldCols - 1 - j] = raw[j][i];
			if (cellGrid[i][cellFieldCols + 1] < 0) cellGrid[i][cellFieldCols + 1] += 256;
			for (int j = 0; j < cellFieldCols; j++)
				if (cellGrid[i][j] < 0) cellGrid[i][j] += 256;
		}
	}



	private static final void loadOverlayImages()
	{

		// Runs on every call, before the early return.
		loadHudTable();
		if (overlayImages != null) return;
		overlayImages = new Image[16];
		for (int i = 0; i < 8; i++)
		{
			try
			{
				// A sheet that fails to load leaves its slot null.
				Image img = Settings.loadImage("/o" + i + ".png");
				if (i == 2 || i == 6)
				{
					// opaque copy on a black background
					overlayImages[i] = Image.createImage(img.getWidth(), img.getHeight());
					Graphics g = overlayImages[i].getGraphics();
					g.setColor(0);
					g.fillRect(0, 0, img.getWidth(), img.getHeight());
					g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					overlayImages[i] = img;
				}
				if (i == 1 || i == 4)
				{
					// Mirrored copies of images 1 and 4 go to slots 9 and 12.
					overlayImages[i + 8] = makeTransformedImage(img, 0, 0, img.getWidth(), img.getHeight(), 2);
				}
			}
			catch (Exception e)
			{
			}
		}
	}



	private final void layoutBoard()
	{

		barY = 2;
		barX = screenWidth >> 4;
		barWidth = screenWidth - 2 * barX;
		if (bottomImage != null)
		{
			int halfWidth = bottomImage.getWidth() >> 1;
			barY = bottomImage.getHeight() - barHeight;
			barX = halfWidth - 4;
			barWidth = screenWidth - 2 * barX;
		}
		// Centres the bar whichever branch ran; width 176 with no bottom image gives margin 11,
		// bar 154.
		barX = (screenWidth - barWidth) / 2;
		lastBarProgress = -10;
		barProgress = 0;
		progressSteps = 0;
		int total = 0;
		// Only tables not yet built count toward the progress total.
		if (palettes == null) total += tileCountCc;
		if (spriteMask == null) total += entryCount;
		totalSteps = total;
		layoutDirty = true;
	}



	private static final void markVisibleTiles()
	{

		// null means no filter, so loadTileImages loads every tile.
		visibleTiles = null;
		if (isLoaded) return;
		if (cellGrid == null) return;
		if (blockMap == null) return;
		visibleTiles = new boolean[tileCountCc];
		for (int x, y = 0; y <= maxY; y++)
		{
			for (x = 0; x <= maxX; x++)
			{
				for (int i = 0; i < 2; i++)
				{
					int tile = 0;
					if (i == 0) tile = unsignedByte(blockMap[x][y]);
					else tile = unsignedByte(baseTerrain[x][y]);
					// Codes at or above movingTileBase are reduced by it; 0 means no tile.
					if (tile >= movingTileBase) tile -= movingTileBase;
					if (tile == 0) continue;
					for (int j = 0; j < cellFieldCols; j++)
						visibleTiles[cellGrid[tile][j]] = true;
				}
				if (floorLevels != null)
				{
					visibleTiles[unsignedByte(floorLevels[x][y])] = true;
					// Each tile also marks its partner from field 8 of the cc table.
					visibleTiles[cellInfoTable[8][unsignedByte(floorLevels[x][y])]] = true;
				}
				if (ceilMap != null)
				{
					visibleTiles[unsignedByte(ceilMap[x][y])] = true;
					visibleTiles[cellInfoTable[8][unsignedByte(ceilMap[x][y])]] = true;
				}
				// Codes of 100 and above name cellGrid row code - 100.
				if (unsignedByte(cellCodeGrid[x][y]) >= 100)
					for (int i = 0; i < cellFieldCols; i++)
					{
						visibleTiles[cellGrid[unsignedByte(cellCodeGrid[x][y]) - 100][i]] = true;
						visibleTiles[cellInfoTable[8][cellGrid[unsignedByte(cellCodeGrid[x][y]) - 100][i]]] = true;
					}
				if (boardMap != null)
					if (unsignedByte(boardMap[x][y]) >= 100)
						for (int i = 0; i < cellFieldCols; i++)
						{
							visibleTiles[cellGrid[unsignedByte(boardMap[x][y]) - 100][i]] = true;
							visibleTiles[cellInfoTable[8][cellGrid[unsignedByte(boardMap[x][y]) - 100][i]]] = true;
						}
			}
		}
		visibleTiles[defaultFloor] = true;
		visibleTiles[cellInfoTable[8][defaultFloor]] = true;
		visibleTiles[defaultCeil] = true;
		visibleTiles[cellInfoTable[8][defaultCeil]] = true;
		// Tiles 20 and 24 are kept or dropped together.
		if (visibleTiles[20] || visibleTiles[24])
		{
			visibleTiles[20] = true;
			visibleTiles[24] = true;
		}
	}



	private final void loadTlkmTable()
	{

		if (hintGroups != null) return;
		String m = "tlkm";
		int num = Settings.resources.sizeOf(m) / 3;
		// Fewer than 3 bytes leaves the table null, so a later call retries.
		if (num < 1) return;
		hintGroups = new int[3][num];
		int dIdx = 0, len = hintGroups[0].length * hintGroups.length;
		byte[] data = Settings.resources.load(m, len);
		for (int x = 0; x < hintGroups[0].length; x++)
		{
			for (int y = 0; y < hintGroups.length; y++)
			{
				hintGroups[y][x] = unsignedByte(data[dIdx++]);
			}
		}
	}



	private static final void loadMuTable()
	{

		if (unitTypes != null) return;
		int recordSize = 28;
		byte[] data = Settings.resources.load("mua", -1);
		// Missing or empty data leaves unitTypes null, so a later call retries.
		if (data == null || data.length <= 0) return;
		int muCount = data.length / recordSize;
		unitTypes = new short[muCount][recordSize];
		int dIdx = 0;
		for (int y = 0; y < muCount; y++)
		{
			for (int x = 0; x < recordSize; x++)
				unitTypes[y][x] = (short) data[dIdx++];
			if (unitTypes[y][0] < 0) unitTypes[y][0] += 256;
			if (unitTypes[y][26] < 0) unitTypes[y][26] += 256;
		}
		// unitTypes is already set, so if spriteInfo is null here the substitution never runs
		// later.
		if (spriteInfo == null) return;
		// first entry (other than 8) whose sprite data is present
		int found = -1;
		for (int i = 0; i < muCount; i++)
		{
			if (unitTypes[i][0] <= 0) continue;
			if (spriteInfo[unitTypes[i][0]] == null) continue;
			if (Settings.resources.sizeOf("u" + spriteInfo[unitTypes[i][0]][9]) <= 0) continue;
			if (i == 8) continue;
			found = i;
			break;
		}
		if (found < 0) return;
		// entries with missing sprite data borrow the found entry
		for (int i = 0; i < muCount; i++)
		{
			if (unitTypes[i][0] <= 0) continue;
			if (spriteInfo[unitTypes[i][0]] == null) continue;
			if (Settings.resources.sizeOf("u" + spriteInfo[unitTypes[i][0]][9]) > 0) continue;
			if (i == 8) continue;
			unitTypes[i][0] = unitTypes[found][0];
			// Fields 0 and 7 to 24 are copied; entry 8 is never a donor or changed.
			for (int j = 7; j < 25; j++)
				unitTypes[i][j] = unitTypes[found][j];
		}
	}



	private static final void loadTileImages()
	{

		loadCcTable();
		if (palettes != null) return;
		palettes = new int[tileCountCc][];
		Image texture = null;
		for (int r = 0; r < 10; r++)
		{
			try
			{
				texture = null;
				Thread.sleep(1000 / 30);
				// An interrupted sleep skips the PNG and falls through to the JPG.
				texture = Settings.loadImage("/l" + r + ".png");
			}
			catch (Exception ex)
			{
			}
			if (texture == null)
				try
				{
					texture = Settings.loadImage("/l" + r + ".jpg");
				}
				catch (Exception ex)
				{
				}
			for (int i = 0; i < tileCountCc; i++)
			{
				// Tiles with a zero size field, or filtered out, get no pixels.
				if (cellInfoTable[2][i] != 0 && cellInfoTable[3][i] != 0 && (visibleTiles == null || visibleTiles[i]))
				{
					if (texture != null && cellInfoTable[9][i] == r)
					{
						int same = -1;
						if (duplicateCheck)
						{
							for (int j = 0; j < i; j++)
								if (cellInfoTable[0][j] == cellInfoTable[0][i] && cellInfoTable[1][j] == cellInfoTable[1][i] && cellInfoTable[9][j] == cellInfoTable[9][i])
									if (palettes[j] != null)
									{
										same = j;
										break;
									}
						}
						// A match shares one array, so its existing tint is kept and later changes
						// show in both.
						if (same >= 0) palettes[i] = palettes[same];
						else
						{
							int tileSize = 0;
							if (cellInfoTable[2][i] > 0 && cellInfoTable[3][i] > 0) tileSize = 32;
							palettes[i] = grabPixels(texture, cellInfoTable[0][i], cellInfoTable[1][i], tileSize, tileSize, 0);
							tintPalette(i, cellInfoTable[5][i], cellInfoTable[6][i], cellInfoTable[7][i]);
						}
					}
				}
				else palettes[i] = null;
				// Progress advances once per tile of sheet r, null ones included, so each tile
				// with sheet 0 to 9 counts once over the ten passes.
				if (cellInfoTable[9][i] != r) continue;
				GameMidlet.canvas.updateLoadingProgress();
			}
		}
	}



	private static final void loadSprites()
	{
		loadCuTable();
		entryCount = spriteInfo.length;
		// Runs only once; later calls keep the existing caches.
		if (paletteCache != null && spriteMask != null) return;
		
		paletteCache = new int[entryCount][];
		spriteMask = new byte[entryCount][];
		for (int i = 0; i < sheetCount; ++i)
		{
			Image image = null;
			byte[] spriteData = null;
			// With visibleEntries null every entry is loaded. A failed load leaves both image and
			// spriteData null and still reaches cacheSprites.
			if (visibleEntries == null || visibleEntries[i])
			{
				try
				{
					Thread.sleep(33L);
					byte[] data = Settings.resources.load(new StringBuffer().append("/u").append(i).append(".png").toString(), -1);
					// Data starting with three 38 bytes is rebuilt directly instead of being
					// decoded as an image.
					if (data[0] == 38 && data[1] == 38 && data[2] == 38)
						spriteData = data;
					else
						image = Settings.createImage(data);
				}
				catch (Exception _ex) {}
			}
			if (spriteData != null) loadSpriteRegions(spriteData, i);
			else cacheSprites(image, i);

			for (int j = 0; j < entryCount; ++j)
			{
				if (spriteInfo[j][9] != i || paletteCache[j] == null) continue;
				// trim trailing unused palette entries
				int usedLength = paletteCache[j].length;
				for (int k = paletteCache[j].length - 1; k > 0; --k)
				{
					if (paletteCache[j][k] != 0)
					{
						usedLength = k + 1;
						break;
					}
				}
				// Frames are only trimmed if the trimmed palette stays under 128 entries and saves
				// more than two. Example: 256 entries with the last non-zero one at 40 gives a
				// 42-entry copy, keeping one zero slot.
				if (usedLength >= 128) continue;
				if (usedLength + 2 >= paletteCache[j].length) continue;
				
				// Collected before the swap because sharing is tested by identity; every frame
				// that shared the old array gets the new one, so sharing is kept.
				boolean[] sharesPalette = new boolean[entryCount];
				for (int k = 0; k < entryCount; ++k)
					sharesPalette[k] = spriteInfo[k][9] == i && paletteCache[k] != null && paletteCache[k] == paletteCache[j];
				int[] trimmed = new int[usedLength + 1];
				System.arraycopy(paletteCache[j], 0, trimmed, 0, trimmed.length);
				paletteCache[j] = trimmed;
				for (int k = 0; k < entryCount; ++k)
					if (sharesPalette[k]) paletteCache[k] = trimmed;
				trimmed = null;
			}
		}
	}


	private static final void computeVisibleEntries()
	{
		visibleEntries = null;
		if (isLoaded || spriteInfo == null || unitData == null) return;
		
		// Entries 8 and up are always loaded; 0..7 only when used by one of the first 30 active
		// objects other than the character. Bad indices throw and are skipped.
		visibleEntries = new boolean[sheetCount];
		for (int i = 8; i < visibleEntries.length; visibleEntries[i++] = true);
		for (int i = 0; i < 30; ++i)
		{
			try
			{
				if (unitData[0][i] != 0 && i != playerIndex)
				{
					visibleEntries[spriteInfo[unitData[6][i]][9]] = true;
				}
			}
			catch (Exception _ex) {}
		}
	}


	private static final void copyTileToNearbyCell(int x, int y, boolean isX)
	{
		if (isX) return;
		// Searches distance 1 then 2, only cells in the same row or column. Cells in the same
		// column read blockMap and the rest read baseTerrain. Only one cell is changed per call.
		for (int i = 1; i <= 2; i++) {
		for (int j = y - i; j <= y + i; j++) {
		for (int k = x - i; k <= x + i; k++) {
			if (k == x && j == y) continue;
			if (k != x && j != y) continue;
			if (k < 0 || k > maxX || j < 0 || j > maxY) continue;
			byte[][] check = (k == x) ? blockMap : baseTerrain;
			if (check[k][j] == 0) continue;
			
			int tile = check[k][j];
			if (tile < 0) tile += 256;
			if (tile >= movingTileBase || ((cellGrid[tile][cellFieldCols] != 0) && !isX)) continue;
			
			int empty;
			// Walks down past empty rows, so empty ends on the first free row after the last used
			// one; none is free when the last row is used.
			for (empty = movingTileBase-1; cellGrid[empty][0] == 0 && cellGrid[empty][1] == 0 && cellGrid[empty][cellFieldCols - 1] == 0;)
				empty--;
			
			empty++;
			if (empty >= movingTileBase) return;
			if (empty < movingTileBase) {
				for (int h = 0; h < cellFieldCols; h++)
					cellGrid[empty][h] = cellGrid[tile][h];
				
				int variant = 35;
				if (isX) variant = 37;
				else if (GameMidlet.canvas.randomPercent() < 50) variant++;

				cellGrid[empty][cellFieldCols] = (short)variant;
				cellGrid[empty][cellFieldCols + 1] = (short)(48 + spriteInfo[variant][3]);

				// Indices above 127 are stored negative and read back by adding 256.
				check[k][j] = (byte)empty;
				return;
			}
		}}}
	}


	private static final void applyDamage(int obj, int damage)
	{
		// Runs on the unscaled damage.
		if (obj == playerIndex && damage > 2) GameMidlet.canvas.stopSoundIfOn();
		if (obj == playerIndex)
		{
			// Player: halved at skill 0, times 1.25 at skill 2. Others: times 1.5 unless skill 2.
			// Example: 7 becomes 3, 8 and 10.
			if (skillLevel == 0) damage >>= 1;
			if (skillLevel == 2) damage = 5 * damage >> 2;
		}
		else if (skillLevel != 2) damage = 3 * damage >> 1;
		
		if (damage < 1) damage = 1;
		if (obj == playerIndex && showDamage)
		{
			healAmount++;
			return;
		}

		// The armor pool absorbs about three quarters of the hit. Example: damage 8 with pool
		// 10 takes 6 from the pool, leaving damage 8 - 13/3 = 4.
		if (obj == playerIndex && armor > 0)
		{
			int amount = 3 * damage + 2 >> 2;
			if (amount > armor) amount = armor;
			if (amount < 1) amount = 1;
			
			armor -= amount;
			damage -= (2 * amount + 1) / 3;
			if (damage < 1) damage = 1;
		}
		// May go below zero.
		unitData[12][obj] -= damage;
	}


	private static final void updateFlags()
	{
		// detailLevel wraps around in both directions, 0..deviceLevel.
		if (detailLevel < 0) detailLevel = deviceLevel;
		if (detailLevel > deviceLevel) detailLevel = 0;
		attempts = hasPowerUp == 0;
		fillColumnsEnabled = detailLevel >= 1;
		rareEnemyFlag = detailLevel >= 1 && !attempts;
		// fogEnabled implies colorGrid and ceilHeightMap are non-null, so code checking fogEnabled can read
		// colorGrid.
		fogEnabled = detailLevel >= 2 && colorGrid != null && ceilHeightMap != null;
		lightingEnabled = detailLevel >= 1;
	}


	/**
	 * Cells are 64 units wide, so column is the 0..63 offset inside the cell, mirrored when the
	 * ray runs in the negative direction. Returns {tile, column, colorIndex, shade, shadeLevel,
	 * brightness}; the shade and shadeLevel arguments are only overwritten.
	 */
	private static final int[] computeTileDisplay(boolean isY, int posX, int offsetX, int stepX, int posY, int cellX, int cellY, int signX, int signY, long dim, int[] vertical,
												  int shade, int shadeLevel, int varA, int varB, int mapOffsetY, int mapOffsetX)
	{
		int tile = 0;
		int column = 0;
		int brightness = 0;
		byte colorIndex = 0;
		if (!isY) {
			tile = blockMap[cellX][cellY];
			column = posX - (cellX << 6);
			if (signY > 0) {
				column = (0x40 - column) - 1;
			}
		}
		else {
			tile = baseTerrain[cellX][cellY];
			column = posY - (cellY << 6);
			if (signX < 0) {
				column = (0x40 - column) - 1;
			}
		}

		if (tile < 0) {
			tile += 0x100;
		}

		boolean invertY = isY;
		// At a cell edge, switch to the other map and mirror the column when the axis differs from
		// the one lastHitOnY kept from the previous call.
		if ((column == 0 || column == 0x3f) && isY != lastHitOnY && tile < movingTileBase) {
			column = (0x40 - column) - 1;
			invertY = !isY;
			if (isY) {
				tile = blockMap[cellX][cellY];
			}
			else {
				tile = baseTerrain[cellX][cellY];
			}
			if (tile < 0) {
				tile += 256;
			}
		}

		if (tile < movingTileBase) {
			lastHitOnY = invertY;
		}

		int initialColumn = column;
		boolean hasOffset = false;
		// Tiles at or above movingTileBase are moving tiles whose offset comes from the matching
		// objectState row (slot 5, via findCounterAt).
		if (tile >= movingTileBase) {
			tile -= movingTileBase;
			hasOffset = true;
		}

		long result = 0L;
		if (hasOffset)
		{
			int dx = 0;
			int dy = 0;
			if (!isY) {
				dx++;
			}
			else {
				dy++;
			}

			// Reads the neighbour cell, so cellX + 1 or cellY + 1 must be inside blockMap.
			boolean isEmpty = isY ^ blockMap[cellX + dx][cellY + dy] == 0;
			int delta = findCounterAt(cellX, cellY)[1];
			if (!isY) {
				if (signY < 0) {
					delta = -delta;
				}
				if (cellX > 0 && unsignedByte(blockMap[cellX - 1][cellY]) >= movingTileBase) {
					delta = -delta;
				}
			}
			else {
				if (signX < 0) {
					delta = -delta;
				}
				if (cellY < maxY && unsignedByte(blockMap[cellX][cellY + 1]) >= movingTileBase) {
					delta = -delta;
				}
			}

			int initialDelta = delta;
			if (isY == isEmpty)
			{
				column -= delta;
				// A shift past either cell edge empties the tile and clamps the column; the axis
				// flips unless the map offset's magnitude is exactly 0x8000.
				if (column < 0) {
					column = 0;
					tile = 0;
					boolean flip = false;
					if (!isY) {
						int absMapOffsetY = mapOffsetY;
						if (absMapOffsetY < 0) {
							absMapOffsetY = -absMapOffsetY;
						}
						if (absMapOffsetY != 0x8000) {
							flip = true;
						}
					}
					else {
						int absMapOffsetX = mapOffsetX;
						if (absMapOffsetX < 0) {
							absMapOffsetX = -absMapOffsetX;
						}
						if (absMapOffsetX != 0x8000) {
							flip = true;
						}
					}
					if (flip) {
						isY = !isY;
					}
					initialDelta = delta - initialColumn;
					initialColumn = 0x3f;
				}
				if (column >= 0x40) {
					initialDelta = column - 0x40 + 1;
					column = 0x3f;
					boolean flip = false;
					if (!isY) {
						int absMapOffsetY = mapOffsetY;
						if (absMapOffsetY < 0) {
							absMapOffsetY = -absMapOffsetY;
						}
						if (absMapOffsetY != 0x8000) {
							flip = true;
						}
					}
					else {
						int absMapOffsetX = mapOffsetX;
						if (absMapOffsetX < 0) {
							absMapOffsetX = -absMapOffsetX;
						}
						if (absMapOffsetX != 0x8000) {
							flip = true;
						}
					}
					if (flip) {
						isY = !isY;
					}
					initialColumn = 0;
					tile = 0;
				}
			}

			if (isY != isEmpty)
			{
				if (!isY) {
					tile = blockMap[cellX][cellY];
				}
				else {
					tile = baseTerrain[cellX][cellY];
				}
				if (tile < 0) {
					tile += 256;
				}
				if (tile >= movingTileBase) {
					tile -= movingTileBase;
				}

				int slide = 0;
				int shift = 31;
				if (!isY) {
					result = (long)initialDelta * varA;
					long offsetcomputation = result * mapOffsetX;
					int moved;
					// Negating before the shift makes the 31-bit fixed-point product round toward
					// zero for both signs.
					if (offsetcomputation > 0L) {
						moved = (int)(slide + (offsetcomputation >> shift));
					}
					else {
						moved = (int)(slide - (-offsetcomputation >> shift));
					}
					if (result < 0L) {
						result = -result;
					}
					if (initialDelta < 0) {
						moved = -moved;
					}
					column = initialColumn + moved;
				}
				else {
					result = (long)initialDelta * varB;
					long offsetcomputation = result * mapOffsetY;
					int moved;
					if (offsetcomputation > 0L) {
						moved = (int)(slide + (offsetcomputation >> shift));
					}
					else {
						moved = (int)(slide - (-offsetcomputation >> shift));
					}
					if (result < 0L) {
						result = -result;
					}
					if (initialDelta < 0) {
						moved = -moved;
					}
					column = initialColumn - moved;
				}
				if (column < 0) {
					column = 0;
					tile = 0;
				}
				if (column > 0x3f) {
					column = 0x3f;
					tile = 0;
				}
			}
		}

		brightness = 0;
		if (tile != 0)
		{
			if (fogEnabled) {
				colorIndex = colorGrid[cellX][cellY];
			}

			vertical[0] = 0x7fffffff;
			shade = (int)(dim + result + fixedPointHalf >> 13);
			// Adding 4 before the shift rounds to the nearest eighth, e.g. shade 13 gives 2.
			shadeLevel = shade + 4 >> 3;
			brightness = (int)(dim + result >> 12);
		}
		return new int[] { tile, column, colorIndex, shade, shadeLevel, brightness };
	}


	/**
	 * Returns {row, slot 5, slot 6} for the first row with either endpoint at (i, j). The scan
	 * stops at the first null row. Gives {-1, 0, 0} when nothing matches.
	 */
	private static final int[] findCounterAt(int i, int j)
	{
		int k = -1;
		for (int l = -1; ++l < objectState.length && objectState[l] != null;)
		{
			if (objectState[l][1] == i && objectState[l][2] == j)
			{
				k = l;
				break;
			}
			if (objectState[l][3] == i && objectState[l][4] == j)
			{
				k = l;
				break;
			}
		}
		int offset = 0;
		int step = 0;
		if (k >= 0)
		{
			offset = objectState[k][5];
			step = objectState[k][6];
		}
		return new int[] { k, offset, step };
	}


	private static final void updateObjectAnimation(boolean useZero)
	{
		int playerTileX = unitData[1][playerIndex] >> 6;
		int playerTileY = unitData[2][playerIndex] >> 6;
		int playerHeight = unitData[8][playerIndex];
		boolean tileHot = hasHeightFlag(playerTileX, playerTileY);
		int nearDist = 2;
		int amount = 8;
		if (amount < 1) amount = 1;
		byte groundHeight = 0;

		for (int i = -1; ++i < objectState.length && objectState[i] != null;)
		{
			int firstX = objectState[i][1];
			int secondX = firstX;
			int firstY = objectState[i][2];
			int secondY = firstY;
			
			byte firstMark = 0;
			if (firstX >= 0)
			{
				firstMark = cellCodeGrid[firstX][firstY];
				if (firstMark == 0 && boardMap != null) firstMark = boardMap[firstX][firstY];
				if (colorGrid != null) groundHeight = colorGrid[firstX][firstY];
			}

			byte secondMark = 0;
			secondX = objectState[i][3];
			secondY = objectState[i][4];
			if (secondX >= 0)
			{
				secondMark = cellCodeGrid[secondX][secondY];
				if (secondMark == 0 && boardMap != null) secondMark = boardMap[secondX][secondY];
				if (colorGrid != null) groundHeight = colorGrid[secondX][secondY];
			}

			int changeX = firstX - playerTileX;
			if (changeX < 0) changeX = -changeX;
			int changeY = firstY - playerTileY;
			if (changeY < 0) changeY = -changeY;
			if (changeX < changeY) changeX = changeY;

			int minValue = 0;
			int maxValue = 0x3f;
			// Rows with slot 8 set move only within 16..36 and, when stopped, have a 30% chance to
			// start in a random direction.
			if (objectState[i][8] != 0)
			{
				minValue = 16;
				maxValue = 36;
				if (objectState[i][6] == 0 && GameMidlet.canvas.randomPercent() < 30)
				{
					if (GameMidlet.canvas.randomPercent() < 50) objectState[i][6] = amount;
					else objectState[i][6] = -amount;
				}
			}

			if (objectState[i][6] == 0)
			{
				// A stopped row opens (+8) when the player is within 2 cells of its first endpoint
				// (larger of dx, dy); otherwise it closes.
				if (changeX <= nearDist && (!fogEnabled || colorGrid == null || !tileHot || Math.abs(groundHeight - playerHeight) <= collideRadius))
					objectState[i][6] = amount;
				else
					objectState[i][6] = -amount;
			}

			if (firstMark > 0 || secondMark > 0) objectState[i][6] = amount;
			int lastFrame = objectState[i][5];
			if (useZero) lastFrame = -1;
			objectState[i][5] += objectState[i][6];
			
			// Reaching either limit clamps and stops the row.
			if (objectState[i][5] < minValue)
			{
				objectState[i][5] = minValue;
				objectState[i][6] = 0;
			}
			if (objectState[i][5] > maxValue)
			{
				objectState[i][5] = maxValue;
				objectState[i][6] = 0;
			}
			if (objectState[i][5] != lastFrame && (objectState[i][5] != 0 && objectState[i][5] == 63)) ;
		}
	}

	
	/**
	 * Builds a copy of the object's frame in the second-to-last spriteInfo slot and points the
	 * object at it. Any exception leaves this work partly done.
	 */
	private static final void releaseAttacker(int obj, boolean isPlayer)
	{
		try {
			unitData[12][obj] = 0;
			int sourceSprite = unitData[6][obj];
			int copySprite = spriteInfo.length - 2;
			short spriteWidth = spriteInfo[sourceSprite][2];
			short spriteHeight = spriteInfo[sourceSprite][3];
			short positionWidth = spriteInfo[sourceSprite][4];
			short positionHeight = spriteInfo[sourceSprite][5];
			boolean validData = spriteWidth > 0 && spriteHeight > 0 && positionWidth > 0 && positionHeight > 0 && spriteMask[sourceSprite] != null && paletteCache[sourceSprite] != null;

			int finalW = 64;
			int finalH = 64;
			int desiredW = 64;
			int desiredH = 64;
			if (validData) {
				// Scales the canvas so the position box maps to 64. Example: sprite 32x48 in a
				// 64x96 box gives a 32x32 canvas.
				finalW = (short)(desiredW * spriteWidth / positionWidth);
				finalH = (short)(desiredH * spriteHeight / positionHeight);
			}
			spriteInfo[copySprite][2] = (short)finalW;
			spriteInfo[copySprite][3] = (short)finalH;
			spriteInfo[copySprite][4] = (short)desiredW;
			spriteInfo[copySprite][5] = (short)desiredH;
			spriteMask[copySprite] = null;
			spriteMask[copySprite] = new byte[finalW * finalH];
			paletteCache[copySprite] = new int[128];

			byte[] maskOut = spriteMask[copySprite];
			byte[] maskIn = spriteMask[sourceSprite];
			if (validData) {
				System.arraycopy(paletteCache[sourceSprite], 0, paletteCache[copySprite], 0, paletteCache[sourceSprite].length);
				int offsetX = finalW - spriteWidth >> 1;
				int offsetY = finalH - spriteHeight >> 1;
				int n = 0;
				for (int k = 0; k < spriteHeight; k++) {
					for (int p = 0; p < spriteWidth; p++) {
						// A frame larger than the canvas (a box over 64) keeps its centre.
						if (k + offsetY >= 0 && k + offsetY < finalH && p + offsetX >= 0 && p + offsetX < finalW)
							maskOut[(k + offsetY) * finalW + p + offsetX] = maskIn[n];
						n++;
					}
				}
			}

			int colorValue = 11316396;
			if (isPlayer) colorValue = 0xff0000;
			// The last palette entry (127) gets this opaque colour, red for the player; the spots
			// below are painted with it.
			int colorArgb = colorValue | 0xff000000;
			int l = paletteCache[copySprite].length - 1;
			paletteCache[copySprite][l] = colorArgb;

			// scatter random square spots of the last palette colour
			int numShapes = 8 + Math.abs(GameMidlet.canvas.random.nextInt() % 7);
			int minSize = 1;
			int maxSize = finalW >> 4;
			if (maxSize < minSize) maxSize = minSize;
			for (int s = 0; s < numShapes; s++) {
				int x = Math.abs(GameMidlet.canvas.random.nextInt() % finalW);
				if (x >= finalW) x = finalW - 1;
				int y = Math.abs(GameMidlet.canvas.random.nextInt() % finalH);
				if (y >= finalH) y = finalH - 1;
				int size = minSize + Math.abs(GameMidlet.canvas.random.nextInt() % maxSize);
				for (int yd=y; yd < y+size && yd<finalH; yd++) {
					for (int xd=x; xd < x+size && xd<finalW; xd++) {
						maskOut[yd*finalW + xd] = (byte)l;
					}
				}
			}
			unitData[6][obj] = copySprite;
			// Shifts the object by half the height difference so it stays level.
			unitData[8][obj] -= desiredH - positionHeight >> 1;
		}
		catch (Exception e) { }
	}


	// HUD atlas from the entry "hud": rows of 7 big-endian signed 16-bit values {src x, src y,
	// width, height, x offset, y offset, /o<n> sheet}, 14 bytes a row. A missing entry leaves
	// spriteTable null (no HUD); the next call retries.
	private static final void loadHudTable()
	{
		if (spriteTable != null) return;
		byte[] data = Settings.resources.load("hud", -1);
		if (data == null) return;
		short[][] table = new short[data.length / 14][7];
		for (int r = 0, p = 0; r < table.length; r++)
			for (int c = 0; c < 7; c++, p += 2)
				table[r][c] = (short) ((data[p] << 8) | (data[p + 1] & 255));
		spriteTable = table;
	}

	// A copy of a region of img; transform 2 mirrors it horizontally (Sprite.TRANS_MIRROR), 1 flips
	// it vertically, as grabPixels does. Transparency is kept.
	private static final Image makeTransformedImage(Image img, int x, int y, int w, int h, int transform)
	{
		return Image.createRGBImage(grabPixels(img, x, y, w, h, transform), w, h, true);
	}

	// The sky shown where the ceiling texture is 0: "/sky.png". Row-major, skyWidth wide, with one
	// spare pixel because the renderer also writes sky[i + 1]. One sky pixel per ray column, so a
	// turn of d degrees scrolls d * 8 / columnCount pixels: skyScale = columnCount.
	private static final void loadSky()
	{
		skyScale = columnCount > 0 ? columnCount : 1;
		skyOffset = 0;
		if (skyPixels != null && skyWidth > 0) return;
		try
		{
			Image img = Settings.loadImage("/sky.png");
			int w = img.getWidth(), h = img.getHeight();
			int[] px = new int[w * h + 1];
			img.getRGB(px, 0, w, 0, 0, w, h);
			px[w * h] = px[w * h - 1];
			skyWidth = w;
			skyPixels = px;
		}
		catch (Exception e)
		{
		}
	}


	private final void clearRepaintFlag(Graphics g)
	{
		if (needsRedraw) needsRedraw = false;
	}


	private final void paintLoadingBar(Graphics g)
	{
		g.setClip(0, screenTop, screenWidth, screenHeight);
		try
		{
			if (bannerImage == null) {
				if (victory) {
					// While paused, black bands close from top and bottom; loading waits until
					// they pass the middle plus a sixteenth. Example: height 208 gives steps of 8
					// and a limit of 117.
					loadY += screenHeight / 24;
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, loadY);
					g.fillRect(0, screenHeight - loadY, screenWidth, loadY);
					if (loadY <= (screenHeight >> 1) + (screenHeight >> 4)) return;
				}
				try
				{
					try
					{
						String path = "/ill.png";
						if (victory) path = "/ilw.png";
						bannerImage = Image.createImage(path);
					}
					catch (Exception _ex) {}
				}
				catch (OutOfMemoryError _ex) {}
				// A 1x1 image stops this block from repeating; the width check below then skips
				// drawing it.
				if (bannerImage == null) bannerImage = Image.createImage(1, 1);
				try
				{
					if (barStartImage == null) barStartImage = Image.createImage("/el0.png");
					if (barEndImage == null) barEndImage = Image.createImage("/el1.png");
				}
				catch (Exception _ex)
				{
					// Both are cleared together, so later code only checks barStartImage.
					barStartImage = null;
					barEndImage = null;
				}
				catch (OutOfMemoryError _ex)
				{
					barStartImage = null;
					barEndImage = null;
				}
				loadY = screenTop + 3;
				loadSize = 0;
				xPos = screenWidth;
			}
			boolean drawPixelStrip = true;
			int left = screenWidth >> 1;
			if (!barDrawn) {
				g.setColor(0);
				int halfTextHeight = GameMenu.defaultFont.getHeight() + 5 >> 1;
				loadSize += 2;
				if (loadSize > halfTextHeight) {
					loadSize = halfTextHeight + 1;
					pauseStartTime = System.currentTimeMillis();
					barDrawn = true;
					direction = true;
				}
			}
			if (!drawPixelStrip) return;
			int textIndex = 0;
			if (victory) {
				textIndex = 1;
				if (alternate) textIndex++;
			}
			String load = textTable[3][textIndex];
			int fontHeight = GameMenu.defaultFont.getHeight() - GameMenu.defaultFont.ascent;
			int expectedTextHeight = GameMenu.defaultFont.getHeight() + 2;
			int stringPadding = 4;
			int stringPixelLen = GameMenu.defaultFont.stringWidth(load);
			int startStringX = left - (stringPadding + stringPixelLen >> 1);
			int barHeight = loadSize << 1;
			loadY = (screenHeight >> 1) - loadSize;
			if (bannerImage != null && bannerImage.getWidth() > 4)
				g.drawImage(bannerImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
			else if (barDrawn) {
				if (!victory)
					g.setColor(bgLoadingColor);
				else
					g.setColor(65280);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			if (barStartImage == null) {
				g.setColor(0);
				if (barDrawn) shadeRect(g, 0, loadY, screenWidth, barHeight);
				g.fillRect(0, loadY, screenWidth, barHeight);
				if (victory) g.setColor(65280);
				else g.setColor(0xff0000);
				g.drawLine(0, loadY, screenWidth, loadY);
				g.drawLine(0, loadY + barHeight - 1, screenWidth, loadY + barHeight - 1);
				g.setColor(0);
				g.setFont(GameMenu.textFont);
				if (barHeight >= expectedTextHeight && showLoadingText)
					GameMenu.defaultFont.drawString(g, load, startStringX + 2, loadY + (barHeight - fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
				return;
			}
			loadY = screenHeight - (barStartImage.getHeight() >> 1);

			int barStartX = xPos;
			if (barStartX < screenWidth - barStartImage.getWidth())
				barStartX = screenWidth - barStartImage.getWidth();
			g.drawImage(barStartImage, barStartX, loadY,
				Graphics.VCENTER | Graphics.LEFT);
			int stripHeight = fontHeight + 6;
			if (xPos < barStartX) {
				int barLen = barStartX - xPos;
				g.setColor(0);
				g.fillRect(xPos, loadY - (stripHeight >> 1), barLen, stripHeight);
				g.setColor(156, 254, 8);
				g.drawLine(xPos, loadY - (stripHeight >> 1), xPos + barLen - 1, loadY - (stripHeight >> 1));
				g.drawLine(xPos, loadY + (stripHeight >> 1), xPos + barLen - 1, loadY + (stripHeight >> 1));
				if (xPos <= barEndImage.getWidth())
					GameMenu.defaultFont.drawString(g, load, xPos + (barLen - GameMenu.defaultFont.stringWidth(load) >> 1), loadY - (fontHeight >> 1),
								 Graphics.TOP | Graphics.LEFT);
			}
			g.drawImage(barEndImage, xPos, loadY,
						Graphics.VCENTER | Graphics.RIGHT);
			int slideStep = barStartImage.getWidth() >> 1;
			if (slideStep < 1) slideStep = 1;
			// barEndImage slides left by half of barStartImage's width each frame and stops at its own width.
			xPos -= slideStep;
			if (xPos < barEndImage.getWidth()) xPos = barEndImage.getWidth();
		}
		catch (Exception exc)
		{
		}
	}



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
                        GameMidlet.canvas.renderedIndex = -1;
                        continue;
                    // Pickups 58/59 raise health to 200; this bleeds it back to 100, keeping
                    // lastHealth in step with the health change.
                    case 5:
                        if (unitData[12][playerIndex] > 100) {
                            unitData[12][playerIndex]--;
                            lastHealth--;
                            continue;
                        }
                        powerupActive[slot] = false;
                        powerupTimer[slot] = 0;
                        GameMidlet.canvas.renderedIndex = -1;
                        continue;
                    // Regeneration stops at 100 but still uses up the timer, so this slot ends by
                    // time rather than by value.
                    case 6:
                        if (unitData[12][playerIndex] < 100) {
                            unitData[12][playerIndex]++;
                            lastHealth++;
                        }
                        break;
                    default:
                        break;
                }
                powerupTimer[slot]--;
                if (powerupTimer[slot] <= 0) {
                    powerupActive[slot] = false;
                    GameMidlet.canvas.renderedIndex = -1;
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
            String text;
            if (labels[index].charAt(0) != '_') {
                text = labels[index];
            } else {
                text = labels[index].substring(1, labels[index].length());
                textAlign = -1;
            }
            if (text.length() < 3) {
                return;
            }
            // Aims for about three lines: a 300-pixel text wraps at 100 pixels. The result is
            // clamped between minTextWidth and the screen width less an 8-pixel margin and two
            // spaces.
            int width = font2.stringWidth(text) / 3;
            int maxWidth = screenWidth - 8 - font2.stringWidth("  ");
            if (width < minTextWidth) {
                width = minTextWidth;
            }
            if (width > maxWidth) {
                width = maxWidth;
            }
            messageLines = Settings.resources.wrap(text, font2, width, true);
            int widest = 0;
            for (int line = 0; line < messageLines.length; line++) {
                int lineWidth = font2.stringWidth(messageLines[line]);
                if (widest < lineWidth) {
                    widest = lineWidth;
                }
            }
            textWidth = widest;
            scrollPending = true;
            charLimit = 0;
            firstItem = 0;
            textShownTime = System.currentTimeMillis();
            return;
        } catch (Exception e) {
            messageLines = null;
        }
    }


    /**
     * The textured backdrop is used only at detail 1 or above, without fastRender, and at quality
     * below 3; all other cases get the cheap dither.
     */
    private static final void fillBackground(int color, int density) {
        if (detailLevel >= 1 && !fastRender && quality < 3) {
            if (renderMode == 1) {
                blendRect(0, 0, rowStride, viewHeight, color, density);
            } else {
                tintRect(0, 0, rowStride, viewHeight, color, density);
            }
            return;
        }
        fillDithered(color, density);
    }


    private static final void fillDithered(int color, int density) {
        int size = rowStride * viewHeight;
        int start = 0;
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
        if (step < minStep) {
            step = minStep;
        }
        // paints every step-th pixel of every step-th row
        int rowStep = step * rowStride;
        for (int rowStart = start; rowStart < size; rowStart += rowStep) {
            int rowEnd = rowStart + rowStride;
            for (int pixel = rowStart; pixel < rowEnd; pixel += step) {
                frameBuffer[pixel] = color;
            }
        }
    }


    final void closeSubScreen() {
        // the canvas takes the keys as hideNotify leaves them, so the menu key's release is not deferred
        currentKey = 0;
        keyHandled = true;
        releasePending = false;
        inSubMenu = false;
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
        if (unitData[0][playerIndex] > 0 && unitData[12][playerIndex] > 0) {
            int reach = 30;
            // Reach is 30 units, or half of unitData[3] if that is larger.
            int radius = unitData[3][playerIndex] >> 1;
            if (radius > reach) {
                reach = radius;
            }
            int playerX = unitData[1][playerIndex];
            int playerY = unitData[2][playerIndex];
            int cellX = playerX >> 6;
            int cellY = playerY >> 6;
            collectItem(cellX, cellY);
            int maxDistance = 1;
            for (int offset = 0; offset < directions.length; offset += 2) {
                int dx = reach * directions[offset];
                int dy = reach * directions[offset + 1];
                int x = playerX + dx;
                int y = playerY + dy;
                if (x != playerX || y != playerY) {
                    int nearX = x >> 6;
                    int nearY = y >> 6;
                    // Neighbour probes skip the player's own cell, cells off the map and cells
                    // more than one step away. A cell hit by two probes is harmless, because
                    // collectItem empties it on the first hit.
                    if ((nearX != cellX || nearY != cellY) && (nearX >= 0 && nearX <= maxX && nearY >= 0 && nearY <= maxY
                            && Math.abs(nearX - cellX) <= maxDistance && Math.abs(nearY - cellY) <= maxDistance)) {
                        collectItem(nearX, nearY);
                    }
                }
            }
            return;
        }
    }


    private static final void collectItem(int x, int y) {
        if (boardMap != null && boardMap[x][y] != 0) {
            // Map bytes are read as unsigned 0..255. Only values 8 to 99 whose spriteInfo flag
            // 0x20 is set can be picked up; kind is the value minus 8.
            int item = boardMap[x][y];
            if (item < 0) {
                item += 256;
            }
            if (item >= 8 && item < 100 && (spriteInfo[item - 8][8] & 0x20) != 0) {
                int sound = -1;
                int kind = item - 8;
                int emptyCell = 0;
                switch (kind) {
                    case 52:
                        objectMap = null;
                        break;
                    case 53:
                        brightness = maxLightLevel;
                        break;
                    case 54:
                        hazardColor = 0;
                        break;
                    case 55:
                        // A health pickup at full health returns early, so the item stays on the
                        // map for later.
                        if (unitData[12][playerIndex] >= 100) {
                            return;
                        }
                        unitData[12][playerIndex] += 50;
                        if (unitData[12][playerIndex] > 100) {
                            unitData[12][playerIndex] = 100;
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
                        if (unitData[12][playerIndex] < 200) {
                            unitData[12][playerIndex] = 200;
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
                        if (unitData[12][playerIndex] >= 100) {
                            return;
                        }
                        unitData[12][playerIndex] += 25;
                        if (unitData[12][playerIndex] > 100) {
                            unitData[12][playerIndex] = 100;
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
                            GameMidlet.canvas.showHintLimited(1, true, weapon);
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
                            if (weapon > activeLayer) {
                                activeLayer = weapon;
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
                            if (weapon > activeLayer && weapons[weapon][0] > 0) {
                                activeLayer = weapon;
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
                            GameMidlet.canvas.showHintLimited(11, true, tracked >> 1);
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
                    GameMidlet.canvas.renderedIndex = -1;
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
                    GameMidlet.canvas.renderedIndex = -1;
                    GameMidlet.canvas.powerupTick = 17;
                }
                if (sound < 0) {
                    sound = 1;
                }
                if (sound >= 0) {
                    playEffect(sound);
                }
                // The cell is cleared only after a pickup is accepted; the early returns above
                // leave it in place.
                boardMap[x][y] = (byte) emptyCell;
                lastHealth--;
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
            pulseBase = spriteInfo[80][4];
        }
        spriteInfo[80][4] = (short) (pulseBase - (pulseValue - min) * 3 * pulseBase / (10 * range));
        if (spriteInfo[80][4] < 1) {
            spriteInfo[80][4] = 1;
        }
        // With flag 2 set, field 5 follows field 4, so both dimensions pulse together.
        if ((spriteInfo[80][8] & 2) != 0) {
            spriteInfo[80][5] = spriteInfo[80][4];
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
            menu.pressedKey = 0;
            menu.keyHandled = true;
            menu.releasePending = false;
        } catch (Exception e) {}
        if (!inSubMenu && !menuOpen) {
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
     * Lit value is value * brightness / 16 + 9, e.g. 16 at level 16 gives 25. With lighting off it
     * is always 32.
     */
    private static final int scaleLight(int value) {
        int scaled = (value * brightness >> 4) + 9;
        if (!lightingEnabled) {
            scaled = 32;
        }
        return scaled;
    }


    protected final void keyPressed(int keyCode) {
        if (inSubMenu) {
            menu.keyPressed(keyCode);
            return;
        }
        // Arrow and soft keys are rewritten as keypad digits so everything below handles only one
        // set: up '2', down '8', left '4', right '6', select and left soft '5', right soft the
        // menu key.
        if (keyCode == -1) {
            keyCode = KEY_NUM2;
        }
        if (keyCode == -2) {
            keyCode = KEY_NUM8;
        }
        if (keyCode == -3) {
            keyCode = KEY_NUM4;
        }
        if (keyCode == -4) {
            keyCode = KEY_NUM6;
        }
        if (keyCode == -6 || keyCode == -5) {
            keyCode = KEY_NUM5;
        }
        if (keyCode == -7) {
            keyCode = menuKeyCode;
        }
        // '*', '0', the menu key, or any key while the menu is open count as menu presses.
        if (keyCode == KEY_STAR || keyCode == menuKeyCode || keyCode == KEY_NUM0 || menuOpen) {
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
        if (inSubMenu) {
            menu.keyReleased(keyCode);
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
            case KEY_NUM2:
                menuSelection--;
                if (menuSelection == 3 && deviceLevel < 1) {
                    menuSelection--;
                }
                if (menuSelection == 2 && vibrationUnsupported) {
                    menuSelection--;
                }
                if (menuSelection < 0) {
                    menuSelection = menuItemCount - 1;
                }
                break;
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
                menuChanged = true;
                switch (menuSelection) {
                    case 0:
                        menuOpen = false;
                        break;
                    case 1:
                        Settings.musicEnabled = !Settings.musicEnabled;
                        if (!Settings.musicEnabled) {
                            stopSound();
                        }
                        saveSettings();
                        break;
                    case 2:
                        Settings.vibrationEnabled = !Settings.vibrationEnabled;
                        saveSettings();
                        break;
                    case 3:
                        // Left steps detail down by one (+1 then -2), other keys step it up. It
                        // wraps within 0..deviceLevel.
                        detailLevel++;
                        if (currentKey == KEY_NUM4) {
                            detailLevel -= 2;
                        }
                        if (detailLevel > deviceLevel) {
                            detailLevel = 0;
                        }
                        if (detailLevel < 0) {
                            detailLevel = deviceLevel;
                        }
                        saveSettings();
                        updateFlags();
                        updateActorFloors();
                        break;
                    case 4:
                        // Quality moves the opposite way to detail: left raises it. It wraps
                        // within 1..3.
                        quality--;
                        if (currentKey == KEY_NUM4) {
                            quality += 2;
                        }
                        if (quality > 3) {
                            quality = 1;
                        }
                        if (quality < 1) {
                            quality = 3;
                        }
                        lastQuality = quality;
                        saveSettings();
                        break;
                    case 5:
                        stopSound();
                        Settings.resumePoint = 0;
                        saveSettings();
                        refresh(true, false);
                        menuOpen = false;
                        break;
                    case 6:
                        stopSound();
                        saveProgress();
                        quitRequested = false;
                        levelWon = false;
                        menuOpen = false;
                        restartRequested = true;
                        openMainMenu();
                        break;
                    case 7:
                        saveProgress();
                        quitRequested = true;
                        running = false;
                        // Returns before menuDirty is set, since the game loop is stopping.
                        return;
                    default:
                        break;
                }
                needsRedraw = true;
                break;
            case KEY_NUM8:
                menuSelection++;
                if (menuSelection == 2 && vibrationUnsupported) {
                    menuSelection++;
                }
                if (menuSelection == 3 && deviceLevel < 1) {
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
        if (endRequested) {
            // While a dialog is up, only '5' or the menu key act, and only once barDrawn is
            // set.
            if (barDrawn && (currentKey == KEY_NUM5 || currentKey == menuKeyCode)) {
                if (levelEnded) {
                    if (levelWon) {
                        refresh(false, true);
                    } else {
                        openMainMenu();
                        GameMenu.soundOn = soundSetting;
                    }
                } else {
                    refresh(false, false);
                }
            }
            return;
        }
        if (messageLines != null) {
            if (currentKey == KEY_NUM5) {
                nextMessagePage();
            }
            return;
        }
        if (currentKey == KEY_STAR) {
            fadingIn = !fadingIn;
        }
        // '*' toggles the map, and '5' or the menu key close it without any other effect.
        if (currentKey == KEY_NUM5 && fadingIn) {
            fadingIn = false;
            return;
        }
        if (currentKey == menuKeyCode) {
            if (fadingIn) {
                fadingIn = false;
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
            case KEY_NUM2:
                forward = 1;
                break;
            case KEY_NUM4:
                turnLeft = 1;
                break;
            case KEY_NUM5:
                fire = 1;
                break;
            case KEY_NUM6:
                turnRight = 1;
                break;
            case KEY_NUM8:
                backward = 1;
                break;
            default:
                break;
        }
        if (unitData[0][playerIndex] > 0 && unitData[12][playerIndex] > 0) {
            long now = System.currentTimeMillis();
            int turnStep = unitData[14][playerIndex];
            int moveStep = unitData[13][playerIndex] >> 1;
            // holding a key speeds up turning and walking
            if (now - keyPressTime > 230L && keyHoldTicks >= 3) {
                turnStep *= 3;
                moveStep *= 3;
            } else if (now - keyPressTime > 150L && keyHoldTicks >= 1) {
                turnStep *= 2;
                moveStep *= 2;
            }
            if (turnLeft != 0) {
                rotateUnit(playerIndex, turnStep);
            }
            if (turnRight != 0) {
                rotateUnit(playerIndex, -turnStep);
            }
            int fineTurn = 2;
            if (!lookMode) {
                if (currentKey == KEY_NUM1) {
                    rotateUnit(playerIndex, fineTurn);
                }
                if (currentKey == KEY_NUM3) {
                    rotateUnit(playerIndex, -fineTurn);
                }
            } else {
                if (currentKey == KEY_NUM3) {
                    lookOffset += 2;
                }
                if (currentKey == KEY_NUM1) {
                    lookOffset -= 2;
                }
            }
            if (forward != 0) {
                moveUnitForward(playerIndex, moveStep);
            }
            if (backward != 0) {
                moveUnitForward(playerIndex, -moveStep);
            }
            int strafeStep = unitData[13][playerIndex];
            if (currentKey == KEY_NUM7) {
                strafeUnit(playerIndex, -strafeStep);
            }
            if (currentKey == KEY_NUM9) {
                strafeUnit(playerIndex, strafeStep);
            }
            if (fire != 0) {
                if (activeLayer != selectedWeapon) {
                    activeLayer = selectedWeapon;
                    weaponFrame = 0;
                    weaponFrameTime = 0;
                }
                // Falls back to the next lower weapon that is owned and has ammo. Weapon 0 is
                // never checked, so this loop always stops.
                while (activeLayer > 0 && (weapons[activeLayer][1] <= 0 || weapons[activeLayer][0] <= 0)) {
                    activeLayer--;
                }
                long fireTime = System.currentTimeMillis();
                // Pulls lastFireTime back if the clock went backwards, so firing cannot stall.
                if (lastFireTime > fireTime) {
                    lastFireTime = fireTime;
                }
                // Minimum gap between shots in ms: weapon 0 needs 300, 1 needs 70, 2 needs 300,
                // and others need 220.
                int fireDelay = 220;
                if (activeLayer == 0) {
                    fireDelay = 300;
                }
                if (activeLayer == 1) {
                    fireDelay = 70;
                }
                if (activeLayer == 2) {
                    fireDelay = 300;
                }
                if (fireTime - lastFireTime >= fireDelay && (!fireLocked || fireDelay <= 0) && shootProjectile(playerIndex, -1)) {
                    // Weapon 0 spends no ammo; weapons 2 and 4 push the player back 4 units.
                    if (activeLayer > 0) {
                        weapons[activeLayer][1]--;
                    }
                    if (activeLayer == 2 || activeLayer == 4) {
                        moveUnitForward(playerIndex, -4);
                    }
                    muzzleFlash = !muzzleFlash;
                    recoil = !recoil;
                    lastFireTime = fireTime;
                    fired = true;
                }
            }
            if (currentKey == KEY_NUM0) {
                // Cycles to the next weapon that is owned and has ammo, wrapping to 0. Weapon 0
                // ends the loop, so it always finishes.
                do {
                    activeLayer++;
                    if (activeLayer >= weapons.length) {
                        activeLayer = 0;
                    }
                    if (GameMenu.cheatMode) {
                        weapons[activeLayer][0] = 100;
                        weapons[activeLayer][1] = 100;
                    }
                } while (activeLayer != 0 && (weapons[activeLayer][0] <= 0 || weapons[activeLayer][1] <= 0));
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


    // Shows the weapon just chosen or picked up, and keeps it chosen.
    final void refreshWeaponDisplay() {
        selectedWeapon = activeLayer;
        weaponFrame = 0;
        weaponFrameTime = 0;
        renderedIndex = -1;
        needsRedraw = true;
    }


    private static final void saveSettings() {
        Settings.dirty = true;
        Settings.save();
    }


    private static final void updateActorFloors() {
        // Only the first 30 actors with a nonzero type below 32 get their height set from the
        // floor cell they stand on, or 0 when floor heights are off.
        for (int actor = 0; actor < 30; actor++) {
            if (unitData[0][actor] != 0 && unitData[0][actor] < 32) {
                byte height;
                if (fogEnabled && colorGrid != null) {
                    height = colorGrid[unitData[1][actor] >> 6][unitData[2][actor] >> 6];
                } else {
                    height = 0;
                }
                if (unitData[8][actor] != height) {
                    unitData[8][actor] = height;
                }
            }
        }
    }


    /**
     * Walks platforms until the end of the array or the first null entry. Field 5 is the height, 6
     * the velocity, 8 and 9 the limits, 10 the next velocity, and 11 the wait counter.
     */
    private static final void updatePlatforms(boolean force) {
        int[][] platforms = chainTable;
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
                colorGrid[firstX][firstY] = (byte) platforms[index][5];
                setHeightFlag(firstX, firstY, true);
            }
            if (secondX >= 0) {
                colorGrid[secondX][secondY] = (byte) platforms[index][5];
                setHeightFlag(secondX, secondY, true);
            }
        }
    }



    // Returns the chain index whose start or end lies at (c, r), plus its height and velocity.
    private static final int[] findEntry(int c, int r) {
        int e=-1,height=0,velocity=0;
        // The scan stops at the first null slot. With no match the result is {-1,0,0}.
        for(int i=-1;++i<chainTable.length&&chainTable[i]!=null;){
            if(chainTable[i][1]==c&&chainTable[i][2]==r){e=i;break;}
            if(chainTable[i][3]==c&&chainTable[i][4]==r){e=i;break;}}
        if(e>=0){height=chainTable[e][5];velocity=chainTable[e][6];}
        return new int[]{e,height,velocity};}


    private static final int[] readPalette(byte[] data){
        // Byte 4 is the entry count, read unsigned, so -1 means 255.
        int p=3,bits=0;if(data[p]==1)bits=1;p++;int count=data[p];
        if(count<0)count+=256;int[] pal=new int[count];
        if(bits==0){
            for(int j=0;j<count;j++){p++;int v=(data[p]&255)<<16;p++;v+=(data[p]&255)<<8;p++;v+=data[p]&255;pal[j]=v;}
        } else {
            for(int j=0;j<count;j++){
                p++;
                // With 4-byte entries, a zero first byte gives 0. Any other first byte gives an
                // opaque colour.
                if(data[p]==0){p+=3;pal[j]=0;}
                else{p++;int v=(255<<24)+((data[p]&255)<<16);p++;v+=(data[p]&255)<<8;p++;v+=data[p]&255;pal[j]=v;}}}
        return pal;}


    private static final byte[] readLayer(byte[] data,boolean full,int xOff,int yOff,int mapW,int mapH){
        byte[] result;int p=3,bits=0;if(data[p]==1)bits=1;p++;int count=data[p];
        if(count<0)count+=256;
        // This skips the palette: count entries of 4 bytes when byte 3 is 1, otherwise 3.
        if(bits!=0) p+=count*4; else p+=count*3;
        if(!full){
            p++;byte w=data[p];p++;int size=w*data[p];result=new byte[size];
            for(int j=0;j<size;j++){p++;result[j]=data[p];}
            return result;
        }
        p++;int rowLen=data[p];p++;byte mh=data[p];
        if(rowLen<0)rowLen+=256;
        int counter=0;result=new byte[mapW*mapH];
        // This crops a mapW by mapH window at (xOff,yOff) out of a map rowLen bytes wide. The +1
        // steps past the last header byte.
        int start=p+(yOff*rowLen+xOff);
        start++;
        for(int row=0;row<mapH;row++){
            int base=row*rowLen+start;
            for(int col=0;col<mapW;col++){result[counter]=data[base+col];counter++;}
        }
        return result;
    }


    private static final void loadLevel()
    {
        // Falls back to the shared "ll" data when the level file is missing or empty.
        byte[] iStream = Settings.resources.load(new StringBuffer().append("ll").append(Settings.level).toString(),-1);
        if(iStream==null||iStream.length<=0) iStream = Settings.resources.load("ll",-1);
        // Bytes 0 and 1 are the map size. maxX and maxY are inclusive last indices.
        maxX=iStream[0]-1; maxY=iStream[1]-1;
        int x,y;
        int a,b;
        int c,d;

        // Cells are 64 units wide, so 32 cells give maxPixelX 2047.
        maxPixelX=(maxX+1)*64-1;
        maxPixelY=(maxY+1)*64-1;

        blockMap=new byte[maxX+1][maxY+1];
        baseTerrain=new byte[maxX+1][maxY+1];
        cellCodeGrid=new byte[maxX+1][maxY+1];
        boardMap=new byte[maxX+1][maxY+1];
        facingGrid=new byte[maxX+1][maxY+1];
        if(!GameMenu.lowMemory) objectMap=new byte[maxX+1][maxY+1];

        // Optional layers exist only when header byte 13 is nonzero and deviceLevel is at least 2.
        if(unsignedByte(iStream[13])!=0&&deviceLevel>=2) colorGrid=new byte[maxX+1][maxY+1];
        if(colorGrid!=null) ceilHeightMap=new byte[maxX+1][maxY+1];
        if(colorGrid!=null&&(unsignedByte(iStream[13])&16)!=0) floorLevels=new byte[maxX+1][maxY+1];
        if(colorGrid!=null&&(unsignedByte(iStream[13])&1)!=0) ceilMap=new byte[maxX+1][maxY+1];
        unitData=new int[32][30];

        // This table is read once and kept across levels.
        if(cellWallPairs==null) {
            byte[] ctStream=Settings.resources.load("cy3",-1);
            cellWallPairs=new byte[ctStream.length/2][2];
            int cnt=0;
            // i counts down, so each stream pair is stored reversed: byte 2z goes to [z][1]. An
            // odd trailing byte is dropped.
            for(int z=0; z<cellWallPairs.length; ++z) for(int i=cellWallPairs[z].length-1; i>=0; --i) cellWallPairs[z][i]=ctStream[cnt++];
            ctStream=null;}

        movingTileBase=162;
        defaultCeil=unsignedByte(iStream[11]);
        defaultFloor=unsignedByte(iStream[12]);
        primaryColor=(unsignedByte(iStream[2])<<16)+(unsignedByte(iStream[3])<<8)+unsignedByte(iStream[4]);
        secondaryColor=(unsignedByte(iStream[5])<<16)+(unsignedByte(iStream[6])<<8)+unsignedByte(iStream[7]);
        // Cell bytes start at offset 15, one per cell, row by row. Each one indexes a cellWallPairs
        // pair.
        int i=15;

        for(y=0;y<=maxY;++y) for(x=0;x<=maxX;++x)
        {
            a=cellWallPairs[unsignedByte(iStream[i])][0]; if(a<0) a+=256; blockMap[x][y]=(byte)a;
            b=cellWallPairs[unsignedByte(iStream[i])][1]; if(b<0) b+=256; baseTerrain[x][y]=(byte)b;

            i++;

            // a cell with only one half set holds an object instead of a wall
            if(a==0 || b==0)
            {
                blockMap[x][y]=0; baseTerrain[x][y]=0;
                // Values below 16 spawn unit type value+1 at the cell centre. Larger values are
                // stored as value+8, in cellCodeGrid or boardMap depending on spriteInfo flag 64.
                if(a>0 && b==0)
                {
                    if(a>=16)
                    {
                        if((spriteInfo[a][8]&64)==0) cellCodeGrid[x][y]=(byte)(a+8);
                        else if(boardMap!=null) boardMap[x][y]=(byte)(a+8);
                    }
                    else spawnUnit(a+1,x*64+32,y*64+32,0,0);
                }
                if(b>0 && a==0)
                {
                    if(b>=16)
                    {
                        if((spriteInfo[b][8]&64)==0) cellCodeGrid[x][y]=(byte)(b+8);
                        else if(boardMap!=null) boardMap[x][y]=(byte)(b+8);
                    }
                    else spawnUnit(b+1,x*64+32,y*64+32,0,0);
                }
                // Zeroing a and b keeps the hasFreeSlot checks below from handling this cell
                // again.
                a=0; b=0;
            }

            if(a!=0&&hasFreeSlot(a)) {blockMap[x][y]=0; baseTerrain[x][y]=0; cellCodeGrid[x][y]=(byte)(100+a);}
            if(b!=0&&hasFreeSlot(b)) {blockMap[x][y]=0; baseTerrain[x][y]=0; cellCodeGrid[x][y]=(byte)(100+b);}

            if(floorLevels!=null) floorLevels[x][y]=iStream[12];
            if(ceilMap!=null) ceilMap[x][y]=iStream[11];
        }

        // The optional sections follow in a fixed order: colorGrid (bit 128), floor (bit 16),
        // ceiling height (bit 8), ceiling (bit 1), each one byte per cell. i advances even when
        // the target array is null, so later sections and the exit zones stay aligned.
        if((unsignedByte(iStream[13])&128)!=0) for(y=0;y<=maxY;++y) for(x=0;x<=maxX;++x)
        { if(colorGrid!=null) colorGrid[x][y]=iStream[i]; i++; }
        if((unsignedByte(iStream[13])&16)!=0) for(y=0;y<=maxY;++y) for(x=0;x<=maxX;++x)
        { if(floorLevels!=null) floorLevels[x][y]=iStream[i]!=0?iStream[i]:(byte)defaultFloor; i++; }
        if((unsignedByte(iStream[13])&8)!=0) for(y=0;y<=maxY;++y) for(x=0;x<=maxX;++x)
        { if(ceilHeightMap!=null) ceilHeightMap[x][y]=iStream[i]; i++; }
        if((unsignedByte(iStream[13])&1)!= 0) for(y=0;y<=maxY;++y) for(x=0;x<=maxX;++x)
        { if(ceilMap!=null) ceilMap[x][y]=iStream[i]; i++; }

        // exit zones: triples up to a 0,0,0 terminator
        int count=0;
        // This counts triples up to a 0,0,0 terminator or the end of the stream. With none found,
        // exitZones is null.
        for(c=i; c<iStream.length && (iStream[c]!=0 || iStream[c+1]!=0 || iStream[c+2]!=0); c+=3) ++count;
        if(count>0)
        {
            exitZones=new int[count][3];
            int end=c;
            x=0;
            for(int k=i; k<end; k+=3) {
                exitZones[x][0]=unsignedByte(iStream[k+0]);
                exitZones[x][1]=unsignedByte(iStream[k+1]);
                exitZones[x][2]=unsignedByte(iStream[k+2]);
                if(++x>=count) break;}
        }
        else exitZones=null;

        // With no explicit ceiling-height section, heights are derived. In a row, open cells
        // between two blocks with equal colorGrid values take that value, and rowRunLength records the
        // negative run length. For example, blocks at x=2 and x=6 with value 5 fill cells 2..6
        // with 5 and set rowRunLength to -4.
        if(colorGrid!=null&&ceilHeightMap!=null&&(unsignedByte(iStream[13])&8)==0)
        {
            byte[][] rowRunLength=new byte[maxX+1][maxY+1];
            for(y=0;y<=maxY;++y)
            for(c=1000,d=b=x=0;x<=maxX;++x)
            if(blockMap[x][y]!=0)
            {
                ceilHeightMap[x][y]=colorGrid[x][y];
                if(b!=0)
                {
                    if(colorGrid[x][y]==c)
                    for(a=d;a<=x;++a)
                    {
                        ceilHeightMap[a][y]=(byte)c;
                        rowRunLength[a][y]=(byte)(d-x);
                    }
                    else for(a=d;a<x;++a) ceilHeightMap[a][y]=(byte)c;
                    b=0;
                }
                c=colorGrid[x][y];
                d=x;
            }
            else if(c<300) b=1;

            for(x=0;x<=maxX;++x)
            for(c=1000,d=b=y=0;y<=maxY;++y)
            if(blockMap[x][y]!=0)
            {
                ceilHeightMap[x][y]=colorGrid[x][y];
                if(b!=0)
                {
                    if(colorGrid[x][y]==c)
                    for(a=d;a<=y;++a)
                    if(blockMap[x][a]!=0 || rowRunLength[x][a]==0 || d-y>=rowRunLength[x][a]) ceilHeightMap[x][a]=(byte)c;
                    b=0;
                }
                c=colorGrid[x][y];
                d=y;
            }
            else if(c<300) b=1;
            rowRunLength=null;
        }

        if(ceilMap!=null&&colorGrid!=null&&ceilHeightMap!=null)
        {
            // There are three alternating row and column passes, so run maxima spread around
            // corners. Runs end at a nonzero ceilMap cell.
            for(int pass=0;pass<3;++pass)
            {
                for(y=0;y<=maxY;++y)
                for(x=0;x<=maxX;++x)
                if(ceilMap[x][y]==0)
                {
                    a=ceilHeightMap[x][y]; c=x;
                    for(int k=x+1;k<=maxX;++k)
                    {
                        if(ceilMap[k][y]!=0) {c=k-1; break;}
                        if(a<ceilHeightMap[k][y]) a=ceilHeightMap[k][y];
                    }
                    for(int k=x;k<=c;++k) ceilHeightMap[k][y]=(byte)a;
                    x=c;
                }
                for(x=0;x<=maxX;++x)
                for(y=0;y<=maxY;++y)
                if(ceilMap[x][y]==0)
                {
                    a=ceilHeightMap[x][y]; c=y;
                    for(int k=y+1;k<=maxY;++k)
                    {
                        if(ceilMap[x][k]!=0) {c=k-1; break;}
                        if(a<ceilHeightMap[x][k]) a=ceilHeightMap[x][k];
                    }
                    for(int k=y;k<=c;++k) ceilHeightMap[x][k]=(byte)a;
                    y=c;
                }
            }
            int raise=16;
            for(y=0;y<=maxY;++y)
            for(x=0;x<=maxX;++x)
            if(ceilMap[x][y]==0)
            {
                // Open cells are raised by 16 and capped at 127 so the value still fits a signed
                // byte.
                int v=ceilHeightMap[x][y]+raise;
                if(v>127) v=127;
                ceilHeightMap[x][y]=(byte)v;
            }
        }

        if(boardMap!=null)
        for(y=0;y<=maxY;++y)
        for(x=0;x<=maxX;++x)
        {
            int code=cellCodeGrid[x][y]; if(code<0) code=code+256;
            // Codes of 100 or more move to boardMap when the first cellFieldCols-1 entries of
            // their cellGrid row are all zero.
            if(code>=100)
            {
                int movable=1;
                for(c=0;c<cellFieldCols-1;++c)
                if(cellGrid[unsignedByte(cellCodeGrid[x][y])-100][c]!=0) movable=0;
                if(movable!=0) { boardMap[x][y]=cellCodeGrid[x][y]; cellCodeGrid[x][y]=0; }
            }
        }

        for(y=0;y<=maxY;++y)
        for(x=0;x<=maxX;++x)
        { a=blockMap[x][y]; if(a<0) a+=256; b=baseTerrain[x][y]; if(b<0) b+=256;
            // Values of movingTileBase (162) or more are reduced by 162, for example 170 becomes
            // 8. They are copied to the four orthogonal neighbours holding an ordinary wall
            // (1..161): vertical neighbours get blockMap, horizontal ones get baseTerrain.
            if(a>=movingTileBase||b>=movingTileBase)
            {
                if(a>=movingTileBase) a-=movingTileBase; if(b>=movingTileBase) b-=movingTileBase;
                for(c=y-1;c<=y+1;++c)
                for(d=x-1;d<=x+1;++d)
                if((d!=x||c!=y)&&(d==x||c==y)&&(d>=0&&d<=maxX&&c>=0&&c<=maxY&&(unsignedByte(blockMap[d][c])>0&&unsignedByte(blockMap[d][c])<movingTileBase||unsignedByte(baseTerrain[d][c])>0&&unsignedByte(baseTerrain[d][c])<movingTileBase))) if(d==x) blockMap[d][c]=(byte)a; else baseTerrain[d][c]=(byte)b;
            }
        }

        // The player spawns at the centre of cell (byte 8, byte 9). Byte 10 is read unsigned and
        // doubled, so 45 becomes 90.
        spawnUnit(1,iStream[8]*64+32,iStream[9]*64+32,unsignedByte(iStream[10])*2,0);
    }


    final void reset()
    {
        if(!isLoaded && Settings.level!=loadedLevel)
        {
            palettes=null; spriteMask=null; paletteCache=null; skyPixels=null;
            try{Thread.sleep(33L);}catch(Exception e){}
        }
        levelSelectIndex=0;
        targetCount=-1;
        cloudDrift=0;
        fadingIn=false;
        loadingRepaint=true;
        fullRedraw=true;
        gameOver=false;
        scoreShown=false;
        levelActive=true;
        endRequested=false;
        barDrawn=false;
        isPaused=false;
        victory=false;
        exitReached=false;
        levelReady=false;
        menuOpen=false;
        pendingCount=0;
        frameCounter=0;
        timerStart=0L;
        bannerImage=null;

        for(int k=0; k<powerupActive.length; k++) powerupActive[k]=false;
        activeLayer=0;
        slotCount=0;
        for(int k=0; k<weapons.length; k++) { weapons[k][0]=0; weapons[k][1]=0; }
        weapons[activeLayer][0]=1; weapons[activeLayer][1]=50; armor=0;

        updateFlags();

        // loadingRepaint is always true here. serviceRepaints draws the loading screen before the
        // heavy loading starts.
        if(loadingRepaint)
        {
            layoutDirty=true;
            repaint(); serviceRepaints();
        }

        buildSinTable();
        loadHudTable();
        if(!inSubMenu||isLoaded) loadOverlayImages();

        // >> binds looser than -, so this centres the view: (screenHeight-viewHeight)/2.
        viewportY=screenHeight-viewHeight >> 1;
        if(spriteTable!=null&&spriteTable[17]!=null&&spriteTable[18]!=null&&spriteTable[17][3]>0)
        {
            viewHeight=screenHeight-spriteTable[17][3]-spriteTable[18][3];
            viewportY=spriteTable[17][3];
        }
        initViewTables();

        loadCcTable();

        loadCuTable();

        loadMuTable();

        heightOffset=standingHeight;
        cellGrid=null;
        loadCwTable();

        // Every level grid is cleared before loadLevel. It allocates some layers only
        // conditionally and then tests them for null, so a grid left from the previous level would
        // otherwise be reused.
        blockMap=null; baseTerrain=null; floorLevels=null; ceilMap=null;
        colorGrid=null; ceilHeightMap=null; cellCodeGrid=null; boardMap=null;
        facingGrid=null; objectMap=null; unitData=null;
        loadLevel();

        loadSky();

        layoutBoard();

        // palettes and spriteMask are null only on first load or after a level change, so
        // reloading the same level skips these steps.
        if(palettes==null)
        markVisibleTiles();

        loadTileImages();

        if(spriteMask==null)
        computeVisibleEntries();

        loadSprites();

        collectRegions();
        collectChains();
        updateFlags();
        updateActorFloors();
        // A non-positive totalSteps is replaced by screenWidth, so the loop below has a real
        // target.
        if(totalSteps<=0) { progressSteps=0; totalSteps=screenWidth; }
        while(progressSteps<totalSteps) updateLoadingProgress();
        updateRate();
        countTargets();
        eventTime=System.currentTimeMillis()+999L;
        loadedLevel=Settings.level; fullRedraw=true; levelComplete=false;
        levelReady=true;
        messageLines=null;
        showHintLimited(0,true,Settings.level);
        playSound(musicStart,Settings.musicEnabled);
    }


    private static final void updateBounce()
    {
        int threshold=4,maxOffset=6;
        int dist=Math.abs(lastUnitX-unitData[1][playerIndex]),distY=Math.abs(lastUnitY-unitData[2][playerIndex]);
        if(dist<distY) dist=distY;
        // Step is |bounceSpeed|*3*dist/64, clamped to 1..6 and signed like bounceSpeed. Speed 2
        // with dist 40 gives 3.
        int step=Math.abs(bounceSpeed)*(maxOffset>>1)*dist >> 6;
        if(step<1) step=1; if(step>maxOffset) step=maxOffset; if(bounceSpeed<0) step=-step;
        // The offset moves only past a 4-unit distance. It bounces between 0 and 6 by flipping the
        // sign of bounceSpeed.
        if(dist>threshold) { weaponBob+=step; if(weaponBob<0) { weaponBob=0; bounceSpeed=Math.abs(bounceSpeed); }
            if(weaponBob>maxOffset) { weaponBob=maxOffset; bounceSpeed=-Math.abs(bounceSpeed); }
        }

        lastUnitX=unitData[1][playerIndex]; lastUnitY=unitData[2][playerIndex];
    }


    private static final int adjustHeight(int x,int y) {
        // Hot cells move away from 1: a value of 1 or less drops by 1, anything higher rises by 1.
        if(!hasHeightFlag(x,y)) return colorGrid[x][y];
        else if(colorGrid[x][y]<=1) return colorGrid[x][y]-1;
        else return colorGrid[x][y]+1;
    }


    private final void openMainMenu()
    {
        bannerImage=null; menuOpen=false; menuVisible=false; screenTop=0;
        if(!isLoaded) overlayImages=null;
        if(levelActive) flushState();
        // The level goes back to 0 only when resetOnExit is set and keepLevel is not.
        if(!GameMenu.keepLevel&&resetOnExit) {idle=false; Settings.level=0;}

        if(this.menu==null)
        this.menu=new GameMenu(this);
        else GameMenu.attach(this);
        inSubMenu=true;
        this.menu.start();
    }


    private static final void wobbleAngle(int unit)
    {
        // h is at least 1, so % never divides by zero. Java's remainder keeps the sign, so the
        // change lies in -(h-1)..h-1. That is under 8, so one ±360 correction wraps the angle into
        // 0..359.
        int h=8-Math.abs(unitData[0][unit]);
        if(h<1) h=1;
        if(GameMidlet.canvas.randomPercent()<75) unitData[9][unit]+=GameMidlet.canvas.random.nextInt()%h;
        if(unitData[9][unit]<0) unitData[9][unit]+=360;
        if(unitData[9][unit]>=360) unitData[9][unit]-=360;
    }



    private static final boolean moveUnit(int unit, int dist, int angle) {
        // Slots with type 0 or below never move. Types 32 and up take stepUnit instead of the
        // sliding collision below.
        if (unitData[0][unit] <= 0) {
            return false;
        }
        if (unitData[0][unit] >= 32) {
            return stepUnit(unit, dist, angle);
        }

        clearOccupancyMap(unit);
        clearBackupOccupancy(unit);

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
        int edgeX = boxHalfWidth;
        int edgeY = boxHalfWidth;
        int checkspeed = 2;
        if (dist < 1) {
            checkspeed = -checkspeed;
        }

        int xpos = unitData[1][unit];
        int ypos = unitData[2][unit];
        int cellCode = unitData[8][unit];

        // trig table entries are fixed point, scaled by 2^15
        int sinIndex = angle << 3;
        // The table is indexed in eighths of a degree (angle<<3). With an entry of 16384, dist 10
        // gives a change of 5 units. y falls for positive entries, and x uses the entry 90 degrees
        // further on.
        int newypos = ypos - (dist * angleTable[sinIndex] >> 15);

        int cosIndex = angle + 90;
        if (cosIndex >= 360) {
            cosIndex -= 360;
        }
        cosIndex <<= 3;

        int newxpos = xpos + (dist * angleTable[cosIndex] >> 15);

        int dx = newxpos - xpos;
        int dy = newypos - ypos;

        if (dx < 0) {
            edgeX = -edgeX;
        }
        if (dy < 0) {
            edgeY = -edgeY;
        }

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
            newxpos = xpos + (step * angleTable[cosIndex] >> 15);
            newypos = ypos - (step * angleTable[sinIndex] >> 15);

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

            // edgeX points to the leading edge of the box in the direction of travel, so only
            // that side is probed. When dx is 0, both sides are tested and a hit freezes both
            // axes.
            if (!tryMoveUnit(unit, newxpos + edgeX >> 6, newypos >> 6, cellCode)) {
                newxpos_real = xpos;
                if (dx == 0) {
                    newypos_real = ypos;
                }
                newxpos_axis = 1;
            }

            if (dx == 0 && !tryMoveUnit(unit, newxpos - edgeX >> 6, newypos >> 6, cellCode)) {
                newxpos_real = xpos;
                newypos_real = ypos;
            }

            if (!tryMoveUnit(unit, newxpos >> 6, newypos + edgeY >> 6, cellCode)) {
                newypos_real = ypos;
                if (dy == 0) {
                    newxpos_real = xpos;
                }
                newypos_axis = 1;
            }

            if (dy == 0 && !tryMoveUnit(unit, newxpos >> 6, newypos - edgeY >> 6, cellCode)) {
                newypos_real = ypos;
                newxpos_real = xpos;
            }

            // Corner probe, made only for diagonal moves where neither axis is blocked yet. A
            // blocked corner stops the whole move.
            if (dx != 0 && dy != 0 && newxpos_axis == 0 && newypos_axis == 0
                    && !tryMoveUnit(unit, newxpos + edgeX >> 6, newypos + edgeY >> 6, cellCode)) {
                newxpos_real = xpos;
                newypos_real = ypos;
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
        for (int dd = 0; dd < directions.length; dd += 2) {
            int offsetX = boxHalfWidth * directions[dd];
            int offsetY = boxHalfWidth * directions[dd + 1];
            int checkX = newxpos + offsetX;
            int checkY = newypos + offsetY;

            if ((checkX != newxpos || checkY != newypos) && !tryMoveUnit(unit, checkX >> 6, checkY >> 6, cellCode)) {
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

        unitData[1][unit] = newxpos;
        unitData[2][unit] = newypos;
        // Runs after the new position is stored; wakeUnitsSeeingPlayer comes last, on the final
        // position.
        markUnitOccupancy(unit);

        // the facing grid records the direction in which unit 0 left a cell, in 4 degree steps plus one
        if (unit == 0 && facingGrid != null) {
            // Tied to slot 0 rather than to playerIndex.
            int olxpos_cell = xpos >> 6;
            int olypos_cell = ypos >> 6;
            newxpos_cell = newxpos >> 6;
            newypos_cell = newypos >> 6;

            if (newxpos_cell != olxpos_cell || newypos_cell != olypos_cell) {

                int heading = angle;

                if (dist < 0) {
                    heading += 180;
                }

                // Rows grow downward, so moving to a lower row is 270 and to a higher row is 90.
                // Any change of cell falls into one of these eight cases, so the heading worked
                // out above is always replaced.
                if (newxpos_cell > olxpos_cell && newypos_cell == olypos_cell) {
                    heading = 0;
                }

                if (newxpos_cell < olxpos_cell && newypos_cell == olypos_cell) {
                    heading = 180;
                }

                if (newxpos_cell == olxpos_cell && newypos_cell > olypos_cell) {
                    heading = 270;
                }

                if (newxpos_cell == olxpos_cell && newypos_cell < olypos_cell) {
                    heading = 90;
                }

                if (newxpos_cell > olxpos_cell && newypos_cell > olypos_cell) {
                    heading = -45;
                }

                if (newxpos_cell < olxpos_cell && newypos_cell > olypos_cell) {
                    heading = 225;
                }

                if (newxpos_cell < olxpos_cell && newypos_cell < olypos_cell) {
                    heading = 135;
                }

                if (newxpos_cell > olxpos_cell && newypos_cell < olypos_cell) {
                    heading = 45;
                }

                while (heading < 0) {
                    heading += 360;
                }

                while (heading >= 360) {
                    heading -= 360;
                }

                int headingSteps;
                if (heading >= 0) {
                    headingSteps = heading >> 2;
                } else {
                    headingSteps = -(-heading >> 2);
                }
                // Stored as (angle>>2)+1 so that 0 means nothing recorded. For example, 315
                // becomes 78+1 = 79, which fits in a byte; updateUnits decodes it with (v-1)<<2.
                facingGrid[olxpos_cell][olypos_cell] = (byte) (headingSteps + 1);
            }
        }

        wakeUnitsSeeingPlayer(unit);

        return moved;
    }


    private static final boolean moveUnitForward(int unit, int dist) {
        return moveUnit(unit, dist, unitData[9][unit]);
    }


    /**
     * For types 32 and up there is no sliding: the unit stops at the first blocked cell and
     * triggerCellEvent is called for that cell.
     */
    private static final boolean stepUnit(int unit, int dist, int angle) {
        clearOccupancyMap(unit);
        clearBackupOccupancy(unit);

        if (angle < 0) {
            angle += 360;
        }
        if (angle >= 360) {
            angle -= 360;
        }

        int checkspeed = 2;
        if (dist < 1) {
            checkspeed = -checkspeed;
        }

        int xpos = unitData[1][unit];
        int ypos = unitData[2][unit];

        int cellCode = unitData[8][unit];

        int sinIndex = angle << 3;
        int newypos = ypos - (dist * angleTable[sinIndex] >> 15);

        int cosIndex = angle + 90;
        if (cosIndex >= 360) {
            cosIndex -= 360;
        }
        cosIndex <<= 3;

        int newxpos = xpos + (dist * angleTable[cosIndex] >> 15);

        int i = 0;
        int step = checkspeed;
        // The position is written to unitData on every probe, so triggerCellEvent sees the blocking
        // coordinates. i grows only when a probe lands on a new point, so probes that round to the
        // same point do not use up dist.
        while (i < Math.abs(dist)) {
            newxpos = xpos + (step * angleTable[cosIndex] >> 15);
            newypos = ypos - (step * angleTable[sinIndex] >> 15);

            if (newxpos != unitData[1][unit] || newypos != unitData[2][unit]) {
                unitData[1][unit] = newxpos;
                unitData[2][unit] = newypos;

                int cellX = newxpos >> 6;
                int cellY = newypos >> 6;
                if (!tryMoveUnit(unit, cellX, cellY, cellCode)) {
                    triggerCellEvent(unit, cellX, cellY);
                    break;
                }

                i += Math.abs(checkspeed);
                if (step == dist) {
                    break;
                }
            }
            step += checkspeed;
        }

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

        wakeUnitsSeeingPlayer(unit);

        return true;
    }


    /**
     * Jitters the player. It first moves back by the last offset along shakeAngle, then moves by a
     * smaller amount in a new direction. The move back goes through collision, so the player need
     * not return to where it was. With shakeStrength 64, cooldown 32 gives an offset of 32 and cooldown
     * 16 gives 16.
     */
    private final void updateShake() {
        moveUnit(playerIndex, -shakeOffset, shakeAngle);

        shakeTimer--;
        if (shakeTimer <= 0) {
            shakeOffset = 0;
            shakeStrength = 0;
            return;
        }

        // % keeps the sign of nextInt(), so abs yields 0..359.
        shakeAngle = Math.abs(random.nextInt() % 360);

        shakeOffset = shakeTimer * shakeStrength >> 6;

        moveUnit(playerIndex, shakeOffset, shakeAngle);
    }


    /**
     * Flips at most once every 133 ms, however often it is called.
     */
    private final void toggleFlash() {
        final long now = System.currentTimeMillis();
        if (now < animStartTime + 133L) {
            return;
        }
        animStartTime = now;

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
                        clearOccupancyMap(unit);
                        clearBackupOccupancy(unit);
                        unitData[0][unit] = 0;
                        continue;
                    }
                    moveUnitForward(unit, unitData[13][unit]);
                }
                unitData[21][unit] = lastSpawnId;
                continue;
            }

            int idx = unitData[0][unit] - 1;
            // Frames unitTypes[idx][21] onward, for unitTypes[idx][22] frames, advance one frame
            // every 2 passes via [15].
            if (unitData[5][unit] >= unitTypes[idx][21] && unitTypes[idx][22] > 0) {
                unitData[15][unit]++;
                if (unitData[15][unit] >= 2) {
                    unitData[15][unit] = 0;

                    // At the first frame of that run, a unit whose [12] is still above 0 goes back
                    // to frame 0 instead of advancing.
                    if (unitData[5][unit] == unitTypes[idx][21] && unitData[12][unit] > 0) {
                        unitData[5][unit] = 0;
                    } else {
                        unitData[5][unit]++;
                    }

                    int spriteId = unitData[5][unit] + unitData[6][unit];

                    if (unitData[5][unit] >= unitTypes[idx][21] + unitTypes[idx][22] || spriteInfo[spriteId] == null
                            || spriteInfo[spriteId][2] == 0) {
                        // Clamps to the last frame of the run so lastSpriteId indexes that frame.
                        if (unitData[5][unit] > unitTypes[idx][21] + unitTypes[idx][22] - 1) {
                            unitData[5][unit] = unitTypes[idx][21] + unitTypes[idx][22] - 1;
                        }

                        int lastSpriteId = unitData[5][unit] + unitData[6][unit];
                        clearOccupancyMap(unit);
                        clearBackupOccupancy(unit);

                        int originalType = Math.abs(unitData[0][unit]);

                        if (spriteInfo[lastSpriteId] != null && spriteInfo[lastSpriteId][2] != 0 && spriteInfo[lastSpriteId][3] != 0
                                && spriteMask[lastSpriteId] != null) {
                            // If the last frame has nonzero [2] and [3] and a mask, the slot stays
                            // with its type negated, snapped to its cell centre: x 200 becomes
                            // 192+32 = 224. Negated slots are skipped from then on.
                            unitData[0][unit] = -unitData[0][unit];
                            unitData[1][unit] = (unitData[1][unit] >> 6 << 6) + 32;
                            unitData[2][unit] = (unitData[2][unit] >> 6 << 6) + 32;

                            if (boardMap != null) {
                                markUnit(unit, boardMap);
                            } else {
                                markUnit(unit, cellCodeGrid);
                            }
                            dropItemNear(unit);
                        } else {
                            unitData[0][unit] = 0;
                        }

                        // Type 9 calls alertSurroundings only when its slot is freed, not when the
                        // slot stays negated.
                        if (originalType == 9 && unitData[0][unit] == 0) {
                            alertSurroundings(unit);
                        }
                    }
                }
                continue;
            }

            int passStartX = unitData[1][unit];
            int passStartY = unitData[2][unit];

            int x_cell_unit = passStartX >> 6;
            int y_cell_unit = passStartY >> 6;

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

            int viewRange = VIEW_RANGE;

            if (unitData[28][unit] > 0) {
                viewRange = 8;
            }

            // AI runs within 5 cells (8 when [28] > 0), or at any range when [18] or [29] is
            // positive.
            if (zd <= viewRange || unitData[18][unit] > 0 || unitData[29][unit] > 0) {
                updateMonsterAI(unit, viewRange);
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
                int heading = facingGrid[x_cell_unit][y_cell_unit] - 1 << 2;

                switch (heading) {
                    case 0:
                        heading = 0;
                        break;
                    case 44:
                        heading = 45;
                        break;
                    case 88:
                        heading = 90;
                        break;
                    case 132:
                        heading = 135;
                        break;
                    case 180:
                        heading = 180;
                        break;
                    case 224:
                        heading = 225;
                        break;
                    case 268:
                        heading = 270;
                        break;
                    case 312:
                        heading = 315;
                        break;
                    default:
                        break;
                }
                unitData[9][unit] = heading;
                // Puts the unit back at its start-of-pass coordinates before it moves along the
                // recorded heading, which drops any position change updateMonsterAI made.
                unitData[1][unit] = passStartX;
                unitData[2][unit] = passStartY;

                // [17] is cleared again at the end of this pass. This 20 only sends the forward
                // move below into its else branch for the current pass.
                unitData[17][unit] = 20;
                moveUnitForward(unit, unitData[13][unit]);
            }

            boolean moved = true;

            if (unitData[17][unit] <= 0 && (unitData[26][unit] & 4) != 0) {
                moved = moveUnitForward(unit, unitData[13][unit]);

            } else {

                if (unitData[22][unit] > 0) {
                    moved = moveUnitForward(unit, unitData[13][unit]);
                    unitData[22][unit]--;
                }
            }

            // [19] counts passes without progress. After more than 10, a unit with bit 4 turns 180
            // degrees, or, when randomPercent() is below 10, a random -179..179. [19] resets only
            // on a pass where the unit moved and the move succeeded.
            if ((unitData[1][unit] == passStartX && unitData[2][unit] == passStartY) || moved == false) {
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
            // A unit that did not move and shows frame unitTypes[idx][9] or the next one is set to
            // frame unitTypes[idx][7], with its counters cleared.
            if ((unitData[1][unit] == passStartX) && (unitData[2][unit] == passStartY)
                    && (unitData[5][unit] == unitTypes[idx][9] || unitData[5][unit] == unitTypes[idx][9] + 1)) {
                unitData[5][unit] = unitTypes[idx][7];
                unitData[16][unit] = 0;
                unitData[15][unit] = 0;
            }
        }
        lastSpawnId++;
    }


    /**
     * Pages messageLines forward by a screenful. pageHeight 120 with 12-pixel lines gives 10 lines, so
     * 25 lines go 0, 10, 20; the step to 30 is undone and the end state is set. Once messageClosing
     * is set, further calls do nothing.
     */
    private final void nextMessagePage() {
        if (messageClosing) {
            return;
        }
        try {
            int lstep = pageHeight / font2.getHeight();
            firstItem += lstep;
            if (firstItem >= messageLines.length) {
                firstItem -= lstep;
                charLimit = 0x3fffffff;
                messageClosing = true;
                resetStartTime = System.currentTimeMillis();
                startMillis = resetStartTime;
                showAll = true;
                messagePaintCount = 0;
            }
        }
        catch (Exception w) {
            // A line height of 0 or a null messageLines throws, and dropping messageLines stops drawMessageBox
            // from running in paint.
            messageLines = null;
        }
    }


    /**
     * The pause menu over the game view (st row 2): the items handleMenuKey walks, with the hidden
     * ones skipped as it skips them and each option's state. Kept inside the view, so the header and
     * footer (which paintGame redraws only on change) are not painted over.
     */
    final void drawMenu(Graphics g) {
        try {
            BitmapFont f = font2;
            int shownCount = 0;
            for (int item = 0; item < menuItemCount; item++) {
                if (!(item == 2 && vibrationUnsupported || item == 3 && deviceLevel < 1)) {
                    shownCount++;
                }
            }
            int lineHeight = f.getHeight() + 4;
            if (shownCount * lineHeight + 8 > viewHeight) {
                lineHeight = f.getHeight();
            }
            int boxHeight = shownCount * lineHeight + 8;
            int y = viewportY + (viewHeight - boxHeight >> 1);
            g.setClip(0, viewportY, screenWidth, viewHeight);
            g.setColor(0);
            shadeRect(g, 0, y, screenWidth, boxHeight);
            y += 4;
            String on = textTable[1][2];
            String off = textTable[1][3];
            for (int item = 0; item < menuItemCount; item++) {
                if (item == 2 && vibrationUnsupported || item == 3 && deviceLevel < 1) {
                    continue;
                }
                String caption = textTable[2][item];
                if (item == 1) {
                    caption += ": " + (Settings.musicEnabled ? on : off);
                }
                if (item == 2) {
                    caption += ": " + (Settings.vibrationEnabled ? on : off);
                }
                if (item == 3) {
                    caption += ": " + detailLevel;
                }
                // quality 1 is the finest, so it is shown as 3
                if (item == 4) {
                    caption += ": " + (4 - quality);
                }
                if (item == menuSelection) {
                    g.setColor(0x408000);
                    fillDefaultGradient(g, 0, y - 2, screenWidth, lineHeight);
                }
                g.setColor(0xffffff);
                f.drawString(g, caption, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
                y += lineHeight;
            }
        } catch (Exception e) {
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The prompt under the level-end caption of paintLoadingBar (st [1][4]), once the end screen
     * accepts a key.
     */
    final void drawOverlay(Graphics g) {
        try {
            g.setClip(0, 0, screenWidth, screenHeight);
            BitmapFont f = GameMenu.defaultFont;
            int lineHeight = f.getHeight() + 4;
            int y = (screenHeight >> 1) + 2 * lineHeight;
            g.setColor(0);
            g.fillRect(0, y, screenWidth, lineHeight);
            g.setColor(0xffffff);
            f.drawString(g, textTable[1][4], screenWidth >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
        } catch (Exception e) {
        }
    }


    /**
     * Checks run in priority order. The loading screen, the one-shot splash or message, and a
     * non-idle sub-menu each draw alone; the later layers all draw in turn.
     */
    public final void paint(Graphics g) {

        try {
            if (paintSuppressed) {
                return;
            }

            if (layoutDirty || repaintRequested) {
                try {
                    if (layoutDirty) {
                        GameMenu.drawSplash(g);
                    }
                    if (repaintRequested) {
                        GameMenu.drawMessage(g, textTable[1][5], false);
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

            if (loadingRepaint) {
                drawLoadingBar(g);
                return;
            }

            if (levelReady) {
                paintGame(g);
            }

            if (messageLines != null) {
                drawMessageBox(g);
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

        int hCrossX = 0;
        int hCrossY = 0;
        int vCrossX = 0;
        int vCrossY = 0;

        // angles are in eighths of a degree, 2880 per turn
        int absAngle = (unitData[9][playerIndex] << 3) + (rowStride >> 1) * columnCount;
        // Starts half a view to the left of the heading. rowStride 96 and columnCount 5 give 48*5
        // = 240 eighths (30 degrees), and each column subtracts 5, covering 60 degrees in all. The
        // single wraps need this offset to stay under 2880.
        int relAngle = (rowStride >> 1) * columnCount;
        bestDist = relAngle;
        bestIndex = -1;
        if (absAngle < 0) {
            absAngle += 2880;
        }
        if (absAngle >= 2880) {
            absAngle -= 2880;
        }

        final int xpos = unitData[1][playerIndex];
        final int ypos = unitData[2][playerIndex];

        int skyCol = skyOffset;
        int columnStep = 1;

        // Above mode 2, only every second column is cast, and the angles and skyCol step by two
        // columns.
        if (quality > 2) {
            columnStep = 2;
        }

        for (int column = 0; column < rowStride; column += columnStep) {

            final int sinA = angleTable[absAngle];
            final int invSinA = inverseAngleTable[absAngle];
            final int negSinA = -sinA;

            // 720 is a quarter turn, giving the table value 90 degrees on.
            int ad = absAngle + 720;
            if (ad >= 2880) {
                ad -= 2880;
            }
            final int cosA = angleTable[ad];
            final int invCosA = inverseAngleTable[ad];

            int nd = relAngle + 720;
            if (nd >= 2880) {
                nd -= 2880;
            }
            final int cosRel = angleTable[nd];
            final int invCosRel = inverseAngleTable[nd];

            long ydist;
            long xdist;

            // first crossing with a horizontal cell border
            if (negSinA != 0) {
                int y;
                if (negSinA < 0) {
                    // An upward ray tests one unit above the cell top so the point falls in the
                    // row above: ypos 200 gives 191, or 256 going down.
                    y = (ypos >> 6 << 6) - 1;
                } else {
                    y = (ypos >> 6 << 6) + 64;
                }

                hCrossY = y;

                if (cosA > 0) {
                    hCrossX = xpos + (int) ((long) (-hCrossY + ypos) * cosA * invSinA >> 31);
                } else {
                    hCrossX = xpos - (int) ((long) (hCrossY - ypos) * cosA * invSinA >> 31);
                }

                ydist = (long) (ypos - hCrossY) * invSinA;

                if (ydist < 0L) {
                    ydist = -ydist;
                }
            } else {
                // 1999999999 stands for a crossing that does not exist, or, below, one outside
                // 0..maxPixelX/Y. It is larger than any real distance.
                ydist = 1999999999L;
            }

            // first crossing with a vertical cell border
            if (cosA != 0) {
                int x;
                if (cosA < 0) {
                    x = (xpos >> 6 << 6) - 1;
                } else {
                    x = (xpos >> 6 << 6) + 64;
                }

                vCrossX = x;

                if (negSinA > 0) {
                    vCrossY = ypos + (int) ((long) (-vCrossX + xpos) * sinA * invCosA >> 31);
                } else {
                    vCrossY = ypos - (int) ((long) (vCrossX - xpos) * sinA * invCosA >> 31);
                }

                xdist = (long) (xpos - vCrossX) * invCosA;

                if (xdist < 0L) {
                    xdist = -xdist;
                }
            } else {
                xdist = 1999999999L;
            }

            if (hCrossX < 0 || hCrossX > maxPixelX || hCrossY < 0 || hCrossY > maxPixelY) {
                ydist = 1999999999L;
            }
            if (vCrossX < 0 || vCrossX > maxPixelX || vCrossY < 0 || vCrossY > maxPixelY) {
                xdist = 1999999999L;
            }

            sweepLightRay(
                    xdist,
                    ydist,
                    sinA,
                    cosA,
                    invSinA,
                    invCosA,
                    cosRel,
                    invCosRel,
                    absAngle,
                    relAngle,
                    column,
                    hCrossX, hCrossY, skyCol, vCrossX, vCrossY
            );

            skyCol += columnStep;
            // skyCol wraps at skyWidth.
            if (skyCol >= skyWidth) {
                skyCol = 0;
            }

            absAngle -= columnCount * columnStep;
            if (absAngle < 0) {
                absAngle += 2880;
            }

            relAngle -= columnCount * columnStep;
            if (relAngle < 0) {
                relAngle += 2880;
            }

        }

        // Cleared only after every column has been cast.
        raysPending = false;
    }



    /**
     * Casts one screen column through the map, collecting wall slices and
     * objects until a wall stops the ray, then draws the column.
     */
    private static final void sweepLightRay(long longDist, long longDistB, int sinA, int cosA, int invSinA, int invCosA, int cosRel, int invCosRel, int absAngle, int relAngle, int column, int cellX, int cellY, int skyCol, int cellXB, int cellYB)
    {
        // ry1: the crossing at (cellX, cellY) is the nearer one; ry2: the crossing at (cellXB, cellYB) is
        boolean ry1 = longDistB <= longDist && longDistB < 1999999999L;
        boolean ry2 = longDist <= longDistB && longDist < 1999999999L;
        int viewX = unitData[1][playerIndex];
        int viewY = unitData[2][playerIndex];
        int hitLayer = 0;
        int hit = 0;
        int hitOffset = 0;
        int hitValue = 0;
        int objectStart = 0;
        int sliceCount = 0;
        int savedSlices = 0;
        // The ray direction is reduced to its sign as a step of one cell (64 units) along each
        // axis. A zero component stays zero.
        int stepY = -sinA;
        int stepX = cosA;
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
        int[] sliceRow = lightRows[sliceCount];
        int[] entityRow = entityList[eListCounter];
        // With fog on and quality above 1, slices are recorded only on even columns. Odd columns
        // reuse the even column's count through savedSliceCount (see the end of this method).
        boolean recordSlices = fogEnabled && (quality <= 1 || column >> 1 << 1 == column);
        byte[][] wallsA = blockMap;
        byte[][] wallsB = baseTerrain;
        byte[][] entries = cellCodeGrid;
        byte[][] overlay = boardMap;
        // floorPos and ceilPos depend only on the column and are stored in every slice recorded
        // for it.
        int floorPos = rowStride * viewHeight + column;
        int ceilPos = -rowStride + column;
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
                    int tileX = cellX >> 6;
                    int tileY = cellY >> 6;
                    if (recordSlices)
                    {
                        // Slice distances keep 12 more bits of precision than object distances,
                        // which are shifted by 16.
                        sliceRow[0] = (int) (longDistB >> 12);
                        sliceRow[1] = ceilHeightMap[tileX][tileY];
                        sliceRow[2] = colorGrid[tileX][tileY];
                        // This is the texture column within the cell, 0 to 63. For example, cellX
                        // = 200 lies in cell 3 at offset 8, and becomes 64 - 8 - 1 = 55 when
                        // stepping toward +Y so the texture isn't mirrored.
                        sliceRow[4] = cellX - (tileX << 6);
                        if (stepY > 0)
                            sliceRow[4] = 64 - sliceRow[4] - 1;
                        sliceRow[5] = ceilMap != null ? (int) ceilMap[tileX][tileY] : defaultCeil;
                        // Map bytes are signed; adding 256 brings heights back to 0 to 255.
                        if (sliceRow[5] < 0)
                            sliceRow[5] += 256;
                        sliceRow[6] = floorLevels != null ? (int) floorLevels[tileX][tileY] : defaultFloor;
                        if (sliceRow[6] < 0)
                            sliceRow[6] += 256;
                        sliceRow[7] = floorPos;
                        sliceRow[8] = ceilPos;
                        sliceCount++;
                        savedSlices = sliceCount;
                        sliceRow = lightRows[sliceCount];
                    }
                    // check for item, mech or attack zone
                    if (entries[tileX][tileY] != 0 && eListCounter < scanCount)
                    {
                        entityRow[0] = (int) (longDistB >> 16);
                        entityRow[1] = cellX;
                        entityRow[2] = cellY;
                        // Element 3 records which track found the object: 0 for this one, 1 for
                        // the (cellXB, cellYB) track.
                        entityRow[3] = 0;
                        entityRow[4] = cellX - (tileX << 6);
                        if (stepY > 0)
                            entityRow[4] = 64 - entityRow[4] - 1;
                        entityRow[5] = entries[tileX][tileY];
                        eListCounter++;
                        // The row pointer advances only while rows remain. Once scanCount entries
                        // are stored, further objects are dropped by the scanCount tests.
                        if (eListCounter < scanCount)
                            entityRow = entityList[eListCounter];
                    }
                    if (overlay != null && overlay[tileX][tileY] != 0 && eListCounter < scanCount)
                    {
                        entityRow[0] = (int) (longDistB >> 16);
                        entityRow[1] = cellX;
                        entityRow[2] = cellY;
                        entityRow[3] = 0;
                        entityRow[4] = cellX - (tileX << 6);
                        if (stepY > 0)
                            entityRow[4] = 64 - entityRow[4] - 1;
                        entityRow[5] = overlay[tileX][tileY];
                        eListCounter++;
                        if (eListCounter < scanCount)
                            entityRow = entityList[eListCounter];
                    }
                    if (wallsA[tileX][tileY] != 0) // cell contains a wall block
                    {
                        if (objectMap != null)
                            objectMap[tileX][tileY] = wallsB[tileX][tileY];
                        // computeTileDisplay returns hit, hitOffset, hitValue, sliceCount,
                        // objectStart and hitLayer, in that order.
                        int[] adjusted = computeTileDisplay(false, cellX, cellY, cellXB, cellYB, tileX, tileY, stepX, stepY, longDistB, sliceRow, sliceCount, objectStart, invSinA, invCosA, sinA, cosA);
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
                    cellX = viewX + (int) ((long) (-cellY - stepY + viewY) * cosA * invSinA >> 31);
                else
                    cellX = viewX - (int) ((long) (cellY + stepY - viewY) * cosA * invSinA >> 31);
                cellY += stepY;
                // The distance is |viewY - cellY| scaled by invSinA. The other track uses the same
                // units, so the two distances can be compared directly.
                longDistB = (long) (viewY - cellY) * invSinA;
                if (longDistB < 0L)
                    longDistB = -longDistB;
                // Leaving the map sets the sentinel so this track is never chosen again.
                if (cellX < 0 || cellX > maxPixelX || cellY < 0 || cellY > maxPixelY)
                    longDistB = 1999999999L;
                lastSide = 0;
            }
            if (ry2)
            {
                int tileXB = cellXB >> 6;
                int tileYB = cellYB >> 6;
                if (recordSlices)
                {
                    sliceRow[0] = (int) (longDist >> 12);
                    sliceRow[1] = ceilHeightMap[tileXB][tileYB];
                    sliceRow[2] = colorGrid[tileXB][tileYB];
                    sliceRow[4] = cellYB - (tileYB << 6);
                    if (stepX < 0)
                        sliceRow[4] = 64 - sliceRow[4] - 1;
                    sliceRow[5] = ceilMap != null ? (int) ceilMap[tileXB][tileYB] : defaultCeil;
                    if (sliceRow[5] < 0)
                        sliceRow[5] += 256;
                    sliceRow[6] = floorLevels != null ? (int) floorLevels[tileXB][tileYB] : defaultFloor;
                    if (sliceRow[6] < 0)
                        sliceRow[6] += 256;
                    sliceRow[7] = floorPos;
                    sliceRow[8] = ceilPos;
                    sliceCount++;
                    savedSlices = sliceCount;
                    sliceRow = lightRows[sliceCount];
                }
                // check for item, mech or attack zone
                if (entries[tileXB][tileYB] != 0 && eListCounter < scanCount)
                {
                    entityRow[0] = (int) (longDist >> 16);
                    entityRow[1] = cellXB;
                    entityRow[2] = cellYB;
                    entityRow[3] = 1;
                    entityRow[4] = cellYB - (tileYB << 6);
                    if (stepX < 0)
                        entityRow[4] = 64 - entityRow[4] - 1;
                    entityRow[5] = entries[tileXB][tileYB];
                    eListCounter++;
                    if (eListCounter < scanCount)
                        entityRow = entityList[eListCounter];
                }
                if (overlay != null && overlay[tileXB][tileYB] != 0 && eListCounter < scanCount)
                {
                    entityRow[0] = (int) (longDist >> 16);
                    entityRow[1] = cellXB;
                    entityRow[2] = cellYB;
                    entityRow[3] = 1;
                    entityRow[4] = cellYB - (tileYB << 6);
                    if (stepX < 0)
                        entityRow[4] = 64 - entityRow[4] - 1;
                    entityRow[5] = overlay[tileXB][tileYB];
                    eListCounter++;
                    if (eListCounter < scanCount)
                        entityRow = entityList[eListCounter];
                }
                if (wallsB[tileXB][tileYB] != 0)
                {
                    if (objectMap != null)
                        objectMap[tileXB][tileYB] = wallsB[tileXB][tileYB];
                    int[] adjusted = computeTileDisplay(true, cellX, cellY, cellXB, cellYB, tileXB, tileYB, stepX, stepY, longDist, sliceRow, sliceCount, objectStart, invSinA, invCosA, sinA, cosA);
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
                    cellYB = viewY + (int) ((long) (-cellXB - stepX + viewX) * sinA * invCosA >> 31);
                else
                    cellYB = viewY - (int) ((long) (cellXB + stepX - viewX) * sinA * invCosA >> 31);
                cellXB += stepX;
                longDist = (long) (viewX - cellXB) * invCosA;
                if (longDist < 0L)
                    longDist = -longDist;
                if (cellXB < 0 || cellXB > maxPixelX || cellYB < 0 || cellYB > maxPixelY)
                    longDist = 1999999999L;
                lastSide = 1;
            }
        }
        // With no wall hit, MAX_VALUE in the slot after the last slice marks the end of the list.
        if (hit == 0)
            sliceRow[0] = Integer.MAX_VALUE;
        int height = 0;
        short shade = 0;
        if (hit > 0)
        {
            height = sliceCount;
            // The depth is sliceCount * cosRel in 18-bit fixed point. Adding 131072 (half of 2^18)
            // rounds to nearest instead of truncating.
            int depth = (int) ((long) sliceCount * cosRel + 131072L >> 18);
            if (column == crosshairColumn)
                attackRange = depth;
            // limit to the deepest table entry
            if (depth >= fogTable.length)
                depth = fogTable.length - 1;
            // The clamp above only handles depths that are too large, so this test also keeps
            // negative depths out of the tables.
            if (depth >= 0 && depth < fogTable.length)
            {
                height = fogTable[depth];
                shade = slopeTable[depth];
            }
        }
        // clipBottom and clipLeft are reset only on columns that are actually drawn. With quality 2,
        // those are the even columns.
        if (quality == 2 && column >> 1 << 1 == column || quality != 2)
        {
            clipBottom = viewHeight * rowStride + column + 1;
            clipLeft = column - rowStride + 1;
        }
        if (column == crosshairColumn)
            selectedIndex = hitValue;
        if (fogEnabled)
            drawLayeredColumn(column, hitLayer, hitValue, height, shade, hit, hitOffset, skyCol, cosA, sinA, invCosRel, cosRel);
        else
            drawSpriteLayer(column, height, shade, hit, hitOffset, skyCol, cosA, sinA, invCosRel);
        if (quality == 2 && column >> 1 << 1 == column || quality != 2)
        {
            if (clipBottom > viewHeight * rowStride + 1)
                clipBottom = viewHeight * rowStride + column + 1;
            if (clipLeft < column - rowStride + 1)
                clipLeft = column - rowStride + 1;
        }
        // An even column stores its slice count, and the following odd column reuses it for
        // drawObjects.
        if (fogEnabled)
        {
            if (recordSlices)
                savedSliceCount = savedSlices;
            else
                savedSlices = savedSliceCount;
        }
        // Objects are drawn after the column so they overlap the wall and floor behind them.
        if (eListCounter > 0)
            drawObjects(column, objectStart, eListCounter, absAngle, relAngle, sinA, cosA, cosRel, invCosRel, savedSlices, recordSlices);
    }


    /**
     * Returns {angle, distance} from one unit to another; angle is -1 when
     * both stand on the same spot.
     */
    private static final int[] computeBearing(int fromUnit, int toUnit)
    {
        // A full turn is 2880 units and a quarter turn is 720. angleTable holds sines, and sines[a
        // + 720] serves as the cosine of a.
        int quarter = 720;
        int[] sines = angleTable;
        int[] result = {-1, -1};
        int fromX = unitData[1][fromUnit];
        int fromY = unitData[2][fromUnit];
        int toX = unitData[1][toUnit];
        int toY = unitData[2][toUnit];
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
    private static final void cacheSprites(Image image, int sheet)
    {
        boolean ownPalette = false;
        boolean reduced = false;
        // "i--; continue nextSprite" retries the same sprite. The jump skips the flag reset at the
        // end of the body, so ownPalette and reduced carry over to the retry.
        nextSprite: for (int i = 0; i < entryCount; i++)
        {
            try
            {
                if (spriteInfo[i] != null && spriteInfo[i][2] != 0 && spriteInfo[i][3] != 0)
                {
                    // Only sprites whose element 9 equals sheet are cut from this image.
                    if (image != null && spriteInfo[i][9] == sheet)
                    {
                        // look for an identical sprite already converted
                        int match = -1;
                        for (int j = 0; j < i; j++)
                        {
                            // An earlier sprite with the same source rectangle, image and bits
                            // 0x81 yields identical pixels, so its arrays are shared.
                            if (spriteInfo[j] != null && spriteInfo[j][0] == spriteInfo[i][0] && spriteInfo[j][1] == spriteInfo[i][1] && spriteInfo[j][9] == spriteInfo[i][9]
                                    && spriteMask[j] != null && paletteCache[j] != null && spriteInfo[j][2] == spriteInfo[i][2] && spriteInfo[j][3] == spriteInfo[i][3]
                                    && (spriteInfo[j][8] & 0x81) == (spriteInfo[i][8] & 0x81))
                            {
                                match = j;
                                break;
                            }
                        }
                        if (match > 0)
                        {
                            spriteMask[i] = spriteMask[match];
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
                            int[] result = grabPixels(image, spriteInfo[i][0], spriteInfo[i][1], spriteInfo[i][2], spriteInfo[i][3], filter);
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
                                // 128 entries keep every index within 0 to 127, so the (byte)
                                // casts below never turn negative.
                                paletteCache[i] = new int[128];
                            }
                            spriteMask[i] = new byte[result.length];
                            byte[] tableEntries = spriteMask[i];
                            int[] palette = paletteCache[i];
                            if (reduced || reducedColors)
                            {
                                // This clears the low 3 bits of each of R, G and B, so near colors
                                // share an entry. For example, 0xFF3A1F becomes 0xF83818.
                                for (int j = 0; j < result.length; j++)
                                    result[j] &= ~0x70707;
                            }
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
                                    boolean useBestMatch = true;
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
                                            useBestMatch = false;
                                        }
                                    }
                                    if (useBestMatch)
                                    {
                                        // Later pixels of the same color are rewritten to the
                                        // chosen entry's color, so they match it directly without
                                        // another search.
                                        for (int k = j; k < tableEntries.length; k++)
                                        {
                                            if (result[k] == val)
                                                result[k] = palette[bestK];
                                        }
                                        tableEntries[j] = (byte) bestK;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    spriteMask[i] = null;
                    paletteCache[i] = null;
                }
            }
            catch (Exception ex)
            {
                // Any failure leaves this sprite with no data or palette.
                spriteMask[i] = null;
                paletteCache[i] = null;
            }
            // Progress advances once per sprite of this image, whether or not it converted.
            if (spriteInfo[i] != null && spriteInfo[i][9] == sheet)
                GameMidlet.canvas.updateLoadingProgress();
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
            if (unitData[0][userNum] <= 32)
                return;
            try
            {
                // This flag on the unit named by element 23 is cleared again if a unit is hit. A
                // bad index is ignored.
                unitData[23][unitData[23][userNum]] = 1;
            }
            catch (Exception e) {}
        }
        int cellCode = cellCodeGrid[nextX][nextY];
        if (cellCode < 0)
            cellCode += 256; // fix signed problem
        boolean hitUnit = false;
        if (cellCode > 0)
        {
            int target = cellCode - 1;
            // Cell values 1 to 30 name unit indexes 0 to 29. The branches below therefore only see
            // values 31 and up.
            if (target >= 0 && target < 30)
            {
                if (userNum >= 0)
                {
                    try
                    {
                        unitData[23][unitData[23][userNum]] = 0;
                        // turn the hit unit towards the attacker
                        if (target != playerIndex && (unitData[26][target] & 0x10) != 0)
                        {
                            int[] face = computeBearing(target, userNum);
                            if (face[0] >= 0)
                            {
                                // Shifting right by 3 turns the 0 to 2879 bearing into 0 to 359.
                                unitData[9][target] = face[0] >> 3;
                                wobbleAngle(target);
                                unitData[22][target] = 7;
                                // This adds 2 to 9 to element 29.
                                unitData[29][target] += 2 + Math.abs(GameMidlet.canvas.random.nextInt() % 8);
                            }
                        }
                    }
                    catch (Exception e) {}
                    applyDamage(target, unitData[12][userNum]);
                }
                else
                {
                    applyDamage(target, Math.abs(userNum));
                }
                hitUnit = true;
                // A unit with no health left goes to killUnit. Otherwise it may switch to the
                // state in its type's element 21.
                if (unitData[12][target] <= 0)
                {
                    killUnit(target);
                }
                else
                {
                    try
                    {
                        // The type id is stored signed and 1-based.
                        int id = unitData[0][target];
                        if (id < 0)
                            id = -id;
                        id--;
                        if (unitTypes[id][21] > 0 && unitTypes[id][22] > 0 && unitData[5][target] != unitTypes[id][17] + 1 && target != 0)
                        {
                            unitData[5][target] = unitTypes[id][21];
                            unitData[15][target] = 0;
                        }
                    }
                    catch (Exception e) {}
                }
            }
            else if (cellCode >= 8 && cellCode < 100)
            {
                // hit an animated wall, door or gate
                int animation = spriteInfo[cellCode - 8][7];
                // Element 7 is a byte value. Negative readings are brought back to 0 to 255.
                if (animation < 0)
                    animation += 256;
                // The cell is emptied first. An animation value of 0 leaves it empty.
                cellCodeGrid[nextX][nextY] = 0;
                if (animation != 0)
                {
                    // Values 16 and up name the next sprite, placed in the cell or the overlay
                    // according to bit 0x40. Lower values spawn unit type animation + 1 instead.
                    if (animation >= 16)
                    {
                        if ((spriteInfo[animation][8] & 0x40) == 0)
                            cellCodeGrid[nextX][nextY] = (byte) (animation + 8);
                        else if (boardMap != null)
                            boardMap[nextX][nextY] = (byte) (animation + 8);
                        if (cellCode - 8 == 48 || cellCode - 8 == 49)
                        {
                            byte lev = 0;
                            if (fogEnabled && colorGrid != null)
                                lev = colorGrid[nextX][nextY];
                            // nextX * 64 + 32 is the centre of the cell.
                            spawnUnit(9, nextX * 64 + 32, nextY * 64 + 32, 0, lev);
                        }
                    }
                    else
                    {
                        byte lev = 0;
                        if (fogEnabled && colorGrid != null)
                            lev = colorGrid[nextX][nextY];
                        spawnUnit(animation + 1, nextX * 64 + 32, nextY * 64 + 32, 0, lev);
                    }
                }
            }
            else if (cellCode >= 100)
            {
                // are the switches all set?
                boolean trippedAll = true;
                // The column at index 0 is not part of the switch check.
                for (int i = 1; i < cellFieldCols; i++)
                {
                    if (cellGrid[cellCode - 100][i] != 0)
                        trippedAll = false;
                }
                if (trippedAll)
                {
                    cellCodeGrid[nextX][nextY] = 0;
                    byte clev = 0;
                    if (fogEnabled && colorGrid != null)
                        clev = colorGrid[nextX][nextY];
                    spawnUnit(10, nextX * 64 + 32, nextY * 64 + 32, 0, clev);
                    // This picks one of 0, 1 or 2, and 2 becomes -23, so the reward sprite is 78,
                    // 79 or 55.
                    int iRand = Math.abs(GameMidlet.canvas.random.nextInt() % 3);
                    if (iRand > 1)
                        iRand = -23;
                    iRand += 78;
                    // maybe drop a reward
                    if (GameMidlet.canvas.randomPercent() < 50 - skillLevel * 10)
                    {
                        // The threshold drops 10 per difficulty step, for example 30 at difficulty
                        // 2.
                        if ((spriteInfo[iRand][8] & 0x40) == 0)
                            cellCodeGrid[nextX][nextY] = (byte) (iRand + 8);
                        else if (boardMap != null)
                            boardMap[nextX][nextY] = (byte) (iRand + 8);
                    }
                }
            }
        }
        if (userNum >= 0)
        {
            // The attacker's damage is used up by this one hit.
            unitData[12][userNum] = 0;
            releaseAttacker(userNum, hitUnit);
        }
    }


    /**
     * This visits every cell in a (2 * radius + 1) square around unit n, clipped to the map. The
     * unit's own cell is never triggered. damage is passed negative, so it acts as blast damage of
     * |damage|.
     */
    private final void affectArea(int n, int damage, int radius, boolean call)
    {
        int nCellX = unitData[1][n] >> 6;
        int nCellY = unitData[2][n] >> 6;
        for (int y = nCellY - radius; y <= nCellY + radius; y++)
        {
            for (int x = nCellX - radius; x <= nCellX + radius; x++)
            {
                if (x >= 0 && x <= maxX && y >= 0 && y <= maxY)
                {
                    if (call)
                        copyTileToNearbyCell(x, y, false);
                    if (x != nCellX || y != nCellY)
                        triggerCellEvent(-Math.abs(damage), x, y);
                }
            }
        }
    }


    private final void alertSurroundings(int n)
    {
        int radius = 1;
        int damage = 12;
        // large blasts reach further
        if (unitData[9][n] >= 100)
        {
            // Large blasts add rings of 24 damage at radius 3 and 12 at radius 2. Adjacent cells
            // are then hit three times, 24 + 12 + 12 = 48 in total.
            affectArea(n, damage * 2, 3, false);
            affectArea(n, damage, 2, true);
        }
        affectArea(n, damage, radius, false);
    }


    private final void resetIfTimedOut()
    {
        // The message is cleared only after 777 ms and at least 3 screen ticks. Failures
        // while redrawing are ignored.
        if (messageClosing && (System.currentTimeMillis() > resetStartTime + 777L && messagePaintCount >= 3))
        {
            firstItem = 0;
            messageLines = null;
            messageClosing = false;
            try
            {
                resetHeader(null);
                resetFooter(null);
            }
            catch (Exception ex) {}
        }
    }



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
	            // over a running one keeps the mode saved before the first, which is restored when
	            // flashTimer drops below 32.
	            if (flashTimer <= 0) {
	                lastQuality = quality;
	            }
	            flashTimer = duration;
	            comboActive = lastQuality < 3 && quality >= 3;
	            if (health < lastHealth) {
	                barColor = loseColor;
	            } else {
	                barColor = gainColor;
	            }
	        }
	        if (flashTimer > 0) {
	            flashTimer -= 16;
	            // When hazardColor matches the flash color, the net drop per call is 8 instead of
	            // 16, so the flash lasts twice as long.
	            if (hazardColor != 0 && hazardColor == barColor) {
	                flashTimer += 8;
	            }
	            if (flashTimer < 32) {
	                quality = lastQuality;
	                flashTimer = 0;
	            }
	        }
	        lastHealth = health;
	    } else {
	        if (flashTimer <= 0) {
	            lastQuality = quality;
	        }
	        long tm = System.currentTimeMillis();
	        if (flashTimer < 32) {
	            flashTimer = 32;
	        }
	        flashTimer += 16;
	        int maxDuration = 180;
	        if (flashTimer > maxDuration) {
	            flashTimer = maxDuration;
	        } else if (GameMidlet.canvas.eventTime < tm) {
	            GameMidlet.canvas.eventTime = tm;
	        }
	        barColor = loseColor;
	    }
	}


	private final void triggerPowerFlash() {
	    if (hazardColor != 0 && Settings.level > 0
	            && (flashTimer <= 0 || flashTimer < 64 && hazardColor == barColor)) {
	        if (flashTimer <= 0) {
	            lastQuality = quality;
	        }
	        flashTimer = 128;
	        barColor = hazardColor;
	        applyDamage(playerIndex, 1);
	        // Resyncing lastHealth after applyDamage stops updateHealthFlash from starting a
	        // second flash for the same damage.
	        lastHealth = unitData[12][playerIndex];
	    }
	}


	private final void refresh(boolean toStart, boolean menu) {
	    reset();
	}


	public final void paintGame(Graphics g) {
	    if (menuOpen) {
	        menuDirty = false;
	    }
	    g.setClip(0, 0, screenWidth, screenHeight);
	    // A full redraw clears the screen and resets the cached header and footer values, so
	    // header and footer repaint instead of skipping.
	    if (fullRedraw || inSubMenu) {
	        g.setColor(0);
	        g.fillRect(0, 0, screenWidth, screenHeight);
	        fullRedraw = false;
	        if (!inSubMenu) {
	            resetHeader(g);
	            resetFooter(g);
	        }
	        lastFooterHealth = -1;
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
	    if (showDebugInfo) {
	        try {
	            g.setFont(font);
	            g.setClip(0, 0, screenWidth, screenHeight);
	            g.setColor(0x00ffffff);
	            g.drawString("" + unitData[9][playerIndex], 2, viewportY + 2, Graphics.TOP | Graphics.LEFT);
	            g.drawString("" + timerMillis, 2, viewportY + viewHeight - font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
	            g.drawString("" + elapsedMillis, 2, viewportY + viewHeight - 2 * font.getHeight() - 4, Graphics.TOP | Graphics.LEFT);
	        } catch (Exception e) {
	        }
	    }
	}


	private final void updateLevelState() {
	    long tm = System.currentTimeMillis();
	    // The level check runs at most once per 277 ms and never while a menu, end request, game
	    // over or levelCheckDisabled is active.
	    if (tm - eventTime >= 277L && !menuOpen && !endRequested && !gameOver && !levelCheckDisabled) {
	        eventTime = tm;
	        // Check if player completed level
	        int playersAlive = 0;
	        int enemiesAlive = 0;
	        // Only the first 30 units are counted. Unit 0 is the player and the rest are enemies;
	        // a unit counts when its type is 1..8 and its health is above zero.
	        for (int i = 0; i < 30; i++) {
	            if (unitData[0][i] > 0
	                && unitData[0][i] < 9
	                && unitData[12][i] > 0) {
	                if (i == 0) {
	                    playersAlive++;
	                } else {
	                    enemiesAlive++;
	                }
	            }
	        }
	        int nextLevel = Settings.level + 1;
	        if (exitZones != null && playersAlive > 0) {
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
	                    nextLevel = exitZones[i][2];
	                }
	                victory = true;
	                break;
	            }
	            // When exit zones exist and the player is alive, the level ends only at an exit.
	            // Killing every enemy is not enough.
	            if (!victory) {
	                return;
	            }
	        }
	        if (!victory) {
	            if (playersAlive > 0 && enemiesAlive > 0) {
	                return;
	            }
	            // A positive targetCount holds off the win even after every enemy is dead.
	            if (playersAlive > 0 && targetCount > 0) {
	                return;
	            }
	            victory = playersAlive > 0;
	        }
	        menuOpen = false;
	        endRequested = true;
	        if (victory) {
	            triggerEffectNow(3);
	            if (!autoPlay) {
	                Settings.level = nextLevel;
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
	        if (victory && !GameMenu.saveDisabled) {
	            Settings.dirty = true;
	        }
	        levelActive = true;
	        flushState();
	        return;
	    }
	}


	private final void drawHeader(Graphics g) {
	    if (headerIndex != renderedIndex) {
	        try {
	            int barSprite = 17;
	            // Subtraction binds tighter than >>, so this is (screenWidth - width) / 2, the
	            // centered position.
	            int currX = screenWidth - spriteTable[barSprite][2] >> 1;
	            int headerY = 0;
	            for (int i = 0; i < screenWidth; i += spriteTable[barSprite][2]) {
	                drawSpriteAt(g, barSprite, i, headerY, Graphics.TOP | Graphics.LEFT);
	            }
	            int startX = 2;
	            for (int ctr = 0; ctr < powerupActive.length; ctr++) {
	                if (powerupActive[ctr]) {
	                    // slot icons start at sprite 29, centered vertically on the bar
	                    int p = 29 + ctr;
	                    drawSpriteAt(g, p, startX, headerY + (spriteTable[barSprite][3] - spriteTable[p][3] >> 1), Graphics.TOP | Graphics.LEFT);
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
	        if (unitData[12][playerIndex] == lastFooterHealth
	            && activeLayer == lastFooterWeapon
	            && weapons[activeLayer][1] == lastFooterAmmo) {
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
	        BitmapFont f = GameMenu.defaultFont;
	        int indent = 0;
	        int barSprite = 18;
	        int barY = screenHeight - spriteTable[barSprite][3];
	        for (int count = 0; count < screenWidth; count += spriteTable[barSprite][2]) {
	            drawSpriteAt(g, barSprite, count, barY, Graphics.TOP | Graphics.LEFT);
	        }
	        // Values are zero-padded to three digits: 7 becomes "007" and 42 becomes "042". Values
	        // from 1000 up print in full.
	        String healthStr = "" + health;
	        if (health < 100) {
	            healthStr = "0" + healthStr;
	        }
	        if (health < 10) {
	            healthStr = "0" + healthStr;
	        }
	        int textY = barY + (spriteTable[barSprite][3] - (f.getHeight() - f.ascent) >> 1);
	        int skullSprite = 21;
	        drawSpriteAt(g, skullSprite, screenWidth - spriteTable[skullSprite][2] >> 1, barY, Graphics.TOP | Graphics.LEFT);
	        // Subtracting spacing removes the gap after the last glyph, so the text centers
	        // exactly.
	        int heartsWidth = f.stringWidth(healthStr) - f.spacing;
	        f.drawString(g, healthStr, screenWidth - heartsWidth >> 1, textY, Graphics.TOP | Graphics.LEFT);
	        int iconX = 0;
	        int leftSprite = 20;
	        drawSpriteAt(g, leftSprite, iconX, barY, Graphics.TOP | Graphics.LEFT);
	        int coinX = iconX + spriteTable[leftSprite][2];
	        int coinSprite = 27;
	        drawSpriteAt(g, coinSprite, coinX, barY, Graphics.TOP | Graphics.LEFT);
	        int coinTextX = coinX + spriteTable[coinSprite][2];
	        int coins = armor;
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
	        f.drawString(g, coinStr, coinTextX, textY, Graphics.TOP | Graphics.LEFT);
	        int hp = weapons[activeLayer][1];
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
	        int hpWidth = f.stringWidth(hpStr) - f.spacing;
	        int lifeSprite = 23;
	        int borderSprite = 19;
	        int lifeStartX = screenWidth - spriteTable[borderSprite][2] - indent
	                          - spriteTable[lifeSprite][2] - indent - hpWidth;
	        int refSprite = 21;
	        int refY = screenHeight - spriteTable[refSprite][3];
	        int shift = 1;
	        // life icon
	        drawSpriteAt(g, lifeSprite, lifeStartX + hpWidth + indent,
	                     refY + shift + (spriteTable[refSprite][3] - shift - spriteTable[lifeSprite][3] >> 1), Graphics.TOP | Graphics.LEFT);
	        int hpTextY = refY + (spriteTable[refSprite][3] - (f.getHeight() - f.ascent) >> 1);
	        if (spriteTable[lifeSprite][2] > 0) {
	            f.drawString(g, hpStr, lifeStartX, hpTextY, Graphics.TOP | Graphics.LEFT);
	        }
	        drawSpriteAt(g, borderSprite,
	                     screenWidth - spriteTable[borderSprite][2],
	                     screenHeight - spriteTable[borderSprite][3], Graphics.TOP | Graphics.LEFT);
	        return;
	    } catch (Exception ex) {
	    }
	}


	// Ends the weapon kick: both offsets back to rest.
	private final void resetLayers() {
	    weaponKick = 0;
	    mirroredKick = 0;
	    weaponKickStep = 1;
	    mirroredKickStep = 1;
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
	        int sp = 4 * activeLayer;
	        boolean fireNow = false;
	        fireShown = false;
	        if (fired) {
	            try {
	                if (mirroredFires && activeLayer <= 0) {
	                    // The kick is height/14 pixels and decays by a quarter of that per frame,
	                    // at least 1. A height of 56 gives a 4 px kick lasting 4 frames; 112 gives
	                    // 8 px stepping by 2.
	                    mirroredKick = spriteTable[sp][3] / 14;
	                    mirroredKickStep = mirroredKick >> 2;
	                    if (mirroredKickStep < 1) {
	                        mirroredKickStep = 1;
	                    }
	                } else {
	                    weaponKick = spriteTable[sp][3] / 14;
	                    weaponKickStep = weaponKick >> 2;
	                    if (weaponKickStep < 1) {
	                        weaponKickStep = 1;
	                    }
	                }
	            } catch (Exception e) {
	                weaponKick = 0;
	                mirroredKick = 0;
	                weaponKickStep = 1;
	                mirroredKickStep = 1;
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
	                    if (mirroredFires) {
	                        // sp now points at the firing frame, so -2 sends the chosen side back
	                        // to the idle frame. With mirroredFires only the mirrored weapon
	                        // shows the firing frame; otherwise only the right one does.
	                        recoilOffsetR = -2;
	                    } else {
	                        recoilOffsetL = -2;
	                    }
	                }
	            }
	        }
	        int xPos = centerX - (spriteTable[sp][2] >> 1);
	        int flashSprite = 12;
	        if (activeLayer > 0 && fireNow) {
	            // On layers above 0 the muzzle flash alternates between sprites 13 and 14 on
	            // successive shots.
	            flashSprite += 1 + animStep;
	            animStep++;
	            if (animStep > 1) {
	                animStep = 0;
	            }
	        }
	        int recoilAnimX = -(spriteTable[sp][2] >> 1);
	        if (fireNow && (!mirroredFires || activeLayer > 0)) {
	            drawSpriteAt(g, flashSprite, centerX + weaponShiftX + xPos + recoilAnimX,
	                         viewportY + viewHeight + weaponKick - spriteTable[sp][3] + weaponBob, Graphics.VCENTER | Graphics.HCENTER);
	        }
	        drawSpriteAt(g, sp + recoilOffsetR, centerX + weaponShiftX + xPos,
	                     viewportY + viewHeight + weaponKick + weaponBob, Graphics.BOTTOM | Graphics.HCENTER);
	        drawSpriteAt(g, sp + 1 + recoilOffsetR, centerX + weaponShiftX + xPos,
	                     viewportY + viewHeight + weaponKick + weaponBob, Graphics.BOTTOM | Graphics.HCENTER);
	        // second, mirrored weapon
	        if (activeLayer == 0) {
	            if (fireNow && mirroredFires) {
	                drawSprite(g, flashSprite, centerX - mirroredShiftX - xPos - recoilAnimX,
	                           viewportY + viewHeight + mirroredKick - spriteTable[sp][3] + (6 - weaponBob), Graphics.VCENTER | Graphics.HCENTER, true);
	            }
	            // The mirrored weapon uses 6 - weaponBob, so it bobs opposite to the right one.
	            drawSprite(g, sp + recoilOffsetL, centerX - mirroredShiftX - xPos,
	                       viewportY + viewHeight + mirroredKick + (6 - weaponBob), Graphics.BOTTOM | Graphics.HCENTER, true);
	        }
	        if (weaponKick > 0 || weaponKickStep < 0) {
	            weaponKick -= weaponKickStep;
	        }
	        if (weaponKick >= spriteTable[sp][3]) {
	            resetLayers();
	        }
	        if (weaponKick < 0) {
	            weaponKick = 0;
	        }
	        if (mirroredKick > 0 || weaponKickStep < 0) {
	            mirroredKick -= mirroredKickStep;
	        }
	        if (mirroredKick >= spriteTable[sp][3]) {
	            resetLayers();
	        }
	        if (mirroredKick < 0) {
	            mirroredKick = 0;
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
	    int barY = screenHeight - barHeight - barX;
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
	        g.drawImage(bottomImage, barX - capWidth + inset, capY, Graphics.TOP | Graphics.LEFT);
	        g.setClip(barX + barWidth - inset, capY, capWidth, height);
	        g.drawImage(bottomImage, barX + barWidth - inset - capWidth, capY, Graphics.TOP | Graphics.LEFT);
	    }
	    g.setClip(0, 0, screenWidth, screenHeight);
	    g.setColor(68, 133, 0);
	    g.fillRect(barX, barY, barWidth, barHeight);
	    g.setColor(27, 52, 0);
	    fillDefaultGradient(g, barX, barY + 1, barWidth, barHeight - 2);
	    g.setColor(68, 133, 0);
	    fillDefaultGradient(g, barX, barY, this.barProgress, barHeight);
	    g.setColor(13, 144, 0);
	}


	final void drawLoadingBar(Graphics g) {
	    drawLoadingBar(g, false);
	}


	private final void drawSprite(Graphics g, int sprite, int x, int y, int anchor, boolean mirrored) {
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
	            int drawX = x + offsetX;
	            int drawY = y + spriteTable[sprite][5];
	            // TOP | LEFT adds no shift.
	            if ((anchor & Graphics.BOTTOM) > 0) {
	                drawY -= spriteTable[sprite][3];
	            }
	            if ((anchor & Graphics.RIGHT) > 0) {
	                drawX -= spriteTable[sprite][2];
	            }
	            if ((anchor & Graphics.VCENTER) > 0) {
	                drawY -= spriteTable[sprite][3] >> 1;
	            }
	            if ((anchor & Graphics.HCENTER) > 0) {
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
	                g.drawImage(overlayImages[sheet], drawX - srcX, drawY - spriteTable[sprite][1], Graphics.TOP | Graphics.LEFT);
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


	private final void resetFooter(Graphics g) {
	    try {
	        lastFooterAmmo = -1;
	    } catch (Exception e) {
	    }
	}


	private final void resetHeader(Graphics g) {
	    renderedIndex = -1;
	}


	final int randomPercent() {
	    // The remainder lies in -99..99, so abs gives 0..99.
	    return Math.abs(random.nextInt() % 100);
	}


	static final int toUnsignedShort(byte high, byte low) {
	    // Big-endian: high 1 and low 44 give 300.
	    return 256 * unsignedByte(high) + unsignedByte(low);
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
	    int value = 256 * unsignedByte(high) + unsignedByte(low);
	    // Values above 32767 are read back as negative, so 65535 becomes -1.
	    if (value > 32767) {
	        value -= 65536;
	    }
	    return value;
	}


	public final void run() {
	    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    GameMenu.init();
	    GameMenu.attach(this);
	    GameMenu.canvas = this;
	    GameMenu.defaultFont.spacing = 0;
	    if (Settings.resources.sizeOf("cf2") > 0 && Settings.resources.sizeOf("fnt2") > 0) {
	        hasAltFont = true;
	        font2 = BitmapFont.create(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, "2", "2");
	    } else {
	        font2 = GameMenu.defaultFont;
	    }
	    try {
	        textTable = Settings.resources.readTable("st");
	        labels = Settings.resources.wrap(Settings.resources.readText("tlk", '='), font2, screenWidth, false);
	        if (hintShown == null) {
	            hintShown = new boolean[labels.length];
	        }
	        loadTlkmTable();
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
	    GameMenu.ready = true;
	    if (inSubMenu) {
	        levelActive = false;
	        openMainMenu();
	        levelActive = true;
	        menu.update();
	    }
	    boolean wasInSubMenu = inSubMenu;
	    while (running) {
	        reset();
	        // Leaving the sub-menu breaks out of the inner loop, so reset runs again before
	        // play resumes.
	        while (running) {
	            if (inSubMenu) {
	                waitFrame();
	                wasInSubMenu = inSubMenu;
	                menu.update();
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
	            if (currentKey != 0 && (menuKeyPressed || moveKeyPressed)) {
	                processInput();
	                // Only menuKeyPressed is cleared, so a held move key keeps repeating but fire
	                // repeats once per press.
	                menuKeyPressed = false;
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
	    waitFrame();
	    try {
	        Thread.sleep(7L);
	    } catch (Exception e) {
	    }
	    // The save on exit is forced by setting dirty first.
	    Settings.dirty = true;
	    Settings.save();
	    releaseResources();
	    GameMidlet.quit();
	}


	final void saveProgress() {
	    clearLevel();
	    levelActive = false;
	    Settings.state = 1;
	    // State and level are stored as single bytes at offsets 8 and 9, so a level above 127 is
	    // cast to a negative byte.
	    Settings.data[8] = (byte) Settings.state;
	    Settings.data[9] = (byte) Settings.level;
	    Settings.save();
	}


	final void flushState() {
	    clearLevel();
	    levelActive = false;
	    Settings.save();
	}


	final void clearLevel() {
	    levelReady = false;
	    menuOpen = false;
	}


	final void releaseResources() {
	    stopSound();
	    frameBuffer = null;
	    palettes = null;
	    paletteCache = null;
	    spriteMask = null;
	    unitData = null;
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
	    int end = pos + h * stride;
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



    // Blends a rectangle of the pixel buffer towards the given color; alpha is 0..256.
    private static final void blendRect(int x, int y, int width, int height, int color, int alpha) {
        int[] buffer = frameBuffer;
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
        int rowStep = stride;
        int row = y * stride + x;
        int end = row + height * stride;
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
        int targetTile = 55;
        int altTargetTile = 61;
        for (int y = 0; y <= maxY; y++) {
            for (int x = 0; x <= maxX; x++) {
                // boardMap is indexed [x][y] and must be non-null here. Tiles 55 and 61 both count.
                if (boardMap[x][y] == targetTile || boardMap[x][y] == altTargetTile) {
                    targetCount++;
                }
            }
        }
    }


    private static final void setHeightFlag(int x, int y, boolean flag) {
        if (colorGrid == null) {
            return;
        }
        // Setting the flag lowers the magnitude by one and clearing it raises it, keeping the
        // sign. A zero entry becomes -1 when the flag is set, and 127 becomes 126.
        if (hasHeightFlag(x, y) != flag) {
            int value = colorGrid[x][y];
            if (value < 0) {
                value = -value;
            }
            if (flag) {
                value--;
            } else {
                value++;
            }
            if (colorGrid[x][y] >= 0) {
                colorGrid[x][y] = (byte) value;
            } else {
                colorGrid[x][y] = (byte) -value;
            }
        }
    }


    public void layoutScreen() {
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        rowStride = screenWidth;
        // The view takes the top three quarters of the screen, so a screen 208 high gives 156.
        // crosshairColumn is a quarter of the width doubled, so it is always even: a width of 130 gives
        // 64.
        viewHeight = screenHeight - (screenHeight >> 2);
        crosshairColumn = rowStride >> 2 << 1;
        pageHeight = screenHeight >> 1;
        barHeight = 8;
        // GameMenu gets the size before attach is called.
        GameMenu.screenWidth = screenWidth;
        GameMenu.screenHeight = screenHeight;
        GameMenu.attach(this);
    }


    // Marks the tiles covered by a unit in the given map with its index + 1.
    private static final void markUnit(int index, byte[][] map) {
        if (unitData[0][index] == 0) {
            return;
        }
        int radius = 30;
        int halfSize = unitData[3][index] >> 1;
        if (halfSize > radius) {
            radius = halfSize;
        }
        int unitX = unitData[1][index];
        int unitY = unitData[2][index];
        int tileX = unitX >> 6;
        int tileY = unitY >> 6;
        // Stores index + 1 so that 0 means an empty tile. A tile held by another unit is taken
        // over only by types 1 to 31 other than 9. The unit's own tile is not range-checked, so
        // its position must lie inside the map.
        if (map[tileX][tileY] == 0 || unitData[0][index] > 0 && unitData[0][index] < 32 && unitData[0][index] != 9) {
            map[tileX][tileY] = (byte) (index + 1);
        }
        // Units with a negative type mark only the tile they stand on.
        if (unitData[0][index] < 0) {
            return;
        }
        int reach = 1;
        // directions holds dx, dy pairs. Each probe lies radius away (at least 30, or half of
        // unitData[3]). It marks a neighbouring tile at most one tile off on each axis, and only if
        // that tile is inside the map and still empty.
        for (int dir = 0; dir < directions.length; dir += 2) {
            int dx = radius * directions[dir];
            int dy = radius * directions[dir + 1];
            int pointX = unitX + dx;
            int pointY = unitY + dy;
            if (pointX != unitX || pointY != unitY) {
                int pointTileX = pointX >> 6;
                int pointTileY = pointY >> 6;
                if ((pointTileX != tileX || pointTileY != tileY) && (pointTileX >= 0 && pointTileX <= maxX
                        && pointTileY >= 0 && pointTileY <= maxY
                        && Math.abs(pointTileX - tileX) <= reach && Math.abs(pointTileY - tileY) <= reach
                        && map[pointTileX][pointTileY] == 0)) {
                    map[pointTileX][pointTileY] = (byte) (index + 1);
                }
            }
        }
    }


    private static final void markUnitOccupancy(int index) {
        if (unitData[0][index] == 0) {
            return;
        }
        int radius = 30;
        int halfSize = unitData[3][index] >> 1;
        if (halfSize > radius) {
            radius = halfSize;
        }
        int unitX = unitData[1][index];
        int unitY = unitData[2][index];
        int tileX = unitX >> 6;
        int tileY = unitY >> 6;
        if (cellCodeGrid[tileX][tileY] == 0 || unitData[0][index] > 0 && unitData[0][index] < 32 && unitData[0][index] != 9) {
            cellCodeGrid[tileX][tileY] = (byte) (index + 1);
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
                if ((pointTileX != tileX || pointTileY != tileY) && (pointTileX >= 0 && pointTileX <= maxX
                        && pointTileY >= 0 && pointTileY <= maxY
                        && Math.abs(pointTileX - tileX) <= reach && Math.abs(pointTileY - tileY) <= reach
                        && (cellCodeGrid[pointTileX][pointTileY] == 0
                        || unitData[0][index] > 0 && unitData[0][index] < 32))) {
                    cellCodeGrid[pointTileX][pointTileY] = (byte) (index + 1);
                }
            }
        }
    }


    private static final void markUnitTile(int index) {
        if (boardMap != null) {
            markUnit(index, boardMap);
        }
    }


    // Clears a unit's marks (index + 1) from the map around its tile: the inverse of markUnit.
    private static final void clearUnit(int index, byte[][] map) {
        int tileX = unitData[1][index] >> 6;
        int tileY = unitData[2][index] >> 6;
        for (int x = tileX - 1; x <= tileX + 1; x++) {
            for (int y = tileY - 1; y <= tileY + 1; y++) {
                if (x >= 0 && x <= maxX && y >= 0 && y <= maxY && map[x][y] == (byte) (index + 1)) {
                    map[x][y] = 0;
                }
            }
        }
    }


    private static final void clearOccupancyMap(int index) {
        clearUnit(index, cellCodeGrid);
    }


    private static final void clearBackupOccupancy(int index) {
        if (boardMap != null) {
            clearUnit(index, boardMap);
        }
    }


    private static final void clearUnitMarks(int index) {
        clearOccupancyMap(index);
        clearBackupOccupancy(index);
    }


    // A unit removed without a death animation: a blast alerts its surroundings, others drop loot.
    private static final void onUnitDestroyed(int index) {
        if (unitData[0][index] == 9) {
            GameMidlet.canvas.alertSurroundings(index);
        } else {
            GameMidlet.canvas.dropItemNear(index);
        }
    }


    /**
     * Wakes the sleeping creatures that the player and a moved creature can see: within 5 cells
     * (8 once seen) with no wall cell on the straight line between them.
     */
    private static final void wakeUnitsSeeingPlayer(int unit) {
        if (unitData[0][unit] <= 0 || unitData[0][unit] >= 32) {
            return;
        }
        for (int watcher = 0; watcher < 30; watcher++) {
            int type = unitData[0][watcher];
            if (unit != playerIndex && watcher != unit || watcher == playerIndex || type <= 0 || type >= 32
                    || type == 9) {
                continue;
            }
            int fromX = unitData[1][watcher] >> 6;
            int fromY = unitData[2][watcher] >> 6;
            int toX = unitData[1][playerIndex] >> 6;
            int toY = unitData[2][playerIndex] >> 6;
            int steps = Math.max(Math.abs(toX - fromX), Math.abs(toY - fromY));
            if (steps > (unitData[28][watcher] > 0 ? 8 : 5)) {
                continue;
            }
            boolean clear = true;
            for (int i = 1; i < steps && clear; i++) {
                int x = fromX + (toX - fromX) * i / steps;
                int y = fromY + (toY - fromY) * i / steps;
                clear = blockMap[x][y] == 0 && baseTerrain[x][y] == 0;
            }
            if (clear) {
                unitData[26][watcher] |= 0x20;
                unitData[18][watcher] = 1;
            }
        }
    }


    public void showNotify() {
        super.showNotify();
        visible = true;
        if (running) {
            needsRedraw = true;
        }
        try {
            // Any exception from resumeSound is dropped, so showNotify returns normally.
            resumeSound();
        } catch (Exception ignored) {}
    }


    private final void scrollSky() {
        if (skyWidth > 0) {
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


    // The level-end jingle, at once: whatever sound plays is stopped.
    static final void triggerEffectNow(int id) {
        stopSound();
        playEffect(id);
    }


    final void onPause() {
        stopSound();
        needsRedraw = true;
    }


    // The sound data for each id played: effects below musicStart, the music at musicStart.
    final void prepareSounds() {
        sounds = new byte[musicStart + 1][];
        for (int i = 0; i <= musicStart; i++) {
            sounds[i] = Settings.resources.load("s" + i + ".wav", -1);
        }
    }


    private final void swapView() {
        if (activeLayer != selectedWeapon) {
            int previous = activeLayer;
            activeLayer = selectedWeapon;
            selectedWeapon = previous;
            // activeLayer must be 0..8 so that 8 - activeLayer indexes spriteDims. swapView sets the
            // offset to minus a third of the sprite height, while resetView sets it to plus a
            // third.
            int dimIndex = 8 - activeLayer;
            cameraOffset = -(spriteDims[dimIndex][3] / 3);
            targetCameraOffset = cameraOffset;
        }
    }


    private final void resetView() {
        activeLayer = selectedWeapon;
        int dimIndex = 8 - activeLayer;
        // With a sprite height of 48, the camera height is 32 and the offset 16.
        cameraHeight = spriteDims[dimIndex][3] - spriteDims[dimIndex][3] / 3;
        targetCameraHeight = cameraHeight;
        cameraOffset = spriteDims[dimIndex][3] / 3;
        targetCameraOffset = cameraOffset;
    }


    final void updateZoom() {
        zoom = 2;
        // Zoom 3 needs both a width of 240 or more and a detailLevel of 2 or more. targetZoom is set
        // to the same value, so there is no transition.
        if (screenWidth >= 240 && detailLevel >= 2) {
            zoom = 3;
        }
        targetZoom = zoom;
    }


    // Shakes the view depending on the distance between the explosion and the player.
    private static final void shakeFromExplosion(int x, int y) {
        int playerX = unitData[1][playerIndex];
        int playerY = unitData[2][playerIndex];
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


    private static final boolean strafeUnit(int index, int distance) {
        // The direction passed is the unit's angle less 90, which is negative for angles below 90.
        return moveUnit(index, distance, unitData[9][index] - 90);
    }


    private static final void updateRate() {
        // A negative baseRate means unset. The first call stores the starting rate, so later calls
        // do not divide an already divided rate again.
        if (baseRate < 0) {
            baseRate = rate;
        }
        rate = baseRate;
        hazardColor = 0;
        for (int y = 0; y <= maxY; y++) {
            for (int x = 0; x <= maxX; x++) {
                // Any tile 61 cuts the rate to an eighth of baseRate, so 800 becomes 100. Any tile
                // 62 sets hazardColor.
                if (boardMap != null && boardMap[x][y] == 61) {
                    rate = baseRate >> 3;
                }
                if (boardMap != null && boardMap[x][y] == 62) {
                    hazardColor = 152582;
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
                    messageLines = null;
                }
                if (labels == null || hintShown == null) {
                    return;
                }
                long now = System.currentTimeMillis();
                if (!Settings.hintsOn) {
                    return;
                }
                loadTlkmTable();
                int first = hintGroups[0][group];
                int count = hintGroups[1][group];
                int priority = hintGroups[2][group];
                if (force) {
                    priority = 110;
                }
                if (priority <= 0 || count <= 0 || first < 0) {
                    return;
                }
                if (messageLines != null && priority <= hintPriority) {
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
                // blocks later hints of equal or lower priority while messageLines is set.
                hintPriority = priority;
                if (randomPercent() > priority) {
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
                    showMessage(hint);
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
        if (type >= movingTileBase) {
            // Types from movingTileBase on share the slots of type - movingTileBase. Zero entries
            // are free.
            type -= movingTileBase;
        }
        for (int slot = 0; slot < cellFieldCols; slot++) {
            if (cellGrid[type][slot] == 0) {
                return true;
            }
        }
        return false;
    }


    private final void drawFooterImage(Graphics graphics) {
        if (backImage != null && overlayImage == null) {
            // The clip is reset to the full screen so that a clip left by earlier drawing does not
            // cut the footer. Anchor 20 is TOP | LEFT.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(backImage, screenWidth - backImage.getWidth() >> 1, screenHeight - backImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }


    static final void rotateUnit(int index, int delta) {
        int oldAngle = unitData[9][index];
        unitData[9][index] += delta;
        if (unitData[9][index] < 0) {
            unitData[9][index] += 360;
        }
        if (unitData[9][index] >= 360) {
            unitData[9][index] -= 360;
        }
        // Turning the player scrolls the sky.
        if (index == 0 && unitData[9][index] != oldAngle && skyWidth > 0) {
            // Only unit 0 scrolls the sky, by delta * 8 / skyScale, so 15 degrees with skyScale 4
            // shifts it by 30. A single add or subtract wraps the angle, so deltas must stay below
            // 360 in size.
            int shift = (unitData[9][index] - oldAngle << 3) / skyScale;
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
        if (index >= 0 && index < 30 && unitData[0][index] > 0) {
            int typeIndex = unitData[0][index] - 1;
            // Types below 32 with a positive entry 22 in the table are kept rather than removed,
            // and entry 21 is their threshold.
            if (unitTypes != null && typeIndex >= 0 && typeIndex < unitTypes.length && unitTypes[typeIndex][22] > 0
                    && unitData[0][index] < 32) {
                if (unitData[5][index] < unitTypes[typeIndex][21]) {
                    clearUnitMarks(index);
                    // Snaps the unit to the centre of its tile; positions are in 64ths of a tile.
                    unitData[1][index] = (unitData[1][index] >> 6 << 6) + 32;
                    unitData[2][index] = (unitData[2][index] >> 6 << 6) + 32;
                    if (unitData[0][index] < 9) {
                        unitData[3][index] = 60;
                    }
                    markUnitOccupancy(index);
                    // Setting unitData[5] to the threshold means this branch runs only once per unit.
                    unitData[5][index] = unitTypes[typeIndex][21];
                    unitData[15][index] = 0;
                    setHeightFlag(unitData[1][index] >> 6, unitData[2][index] >> 6, false);
                    GameMidlet.canvas.eventTime = System.currentTimeMillis() + 900L;
                }
            } else {
                // The type is zeroed last, so clearUnitMarks, onUnitDestroyed and setHeightFlag
                // still see the unit's data.
                GameMidlet.canvas.eventTime = System.currentTimeMillis() + 900L;
                clearUnitMarks(index);
                onUnitDestroyed(index);
                setHeightFlag(unitData[1][index] >> 6, unitData[2][index] >> 6, false);
                unitData[0][index] = 0;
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
        int typeIndex = type - 1;
        short flags = 255;
        if (type >= 32) {
            health = 33;
            sprite = 34;
            speed = 160;
        } else if (fogEnabled && colorGrid != null && type < 8) {
            height = colorGrid[x >> 6][y >> 6];
        }
        short size = 60;
        if (unitTypes != null && typeIndex < unitTypes.length) {
            size = unitTypes[typeIndex][1];
            health = unitTypes[typeIndex][5];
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
            if (unitData[0][slot] == 0) {
                // Every attribute of the slot is cleared first, so rows not set below start at 0.
                for (int attr = 0; attr < unitData.length; attr++) {
                    unitData[attr][slot] = 0;
                }
                unitData[0][slot] = type;
                unitData[1][slot] = x;
                unitData[2][slot] = y;
                unitData[3][slot] = size;
                unitData[4][slot] = 0;
                unitData[6][slot] = sprite;
                unitData[8][slot] = height;
                unitData[9][slot] = angle;
                unitData[10][slot] = moveX;
                unitData[11][slot] = moveY;
                unitData[12][slot] = health;
                unitData[13][slot] = speed;
                unitData[14][slot] = frameDelay;
                unitData[26][slot] = flags;
                int tileX = x >> 6;
                int tileY = y >> 6;
                unitData[30][slot] = tileX;
                unitData[31][slot] = tileY;
                // A unit spawned below the ground of its tile is raised up to it.
                if (fogEnabled && colorGrid != null && unitData[8][slot] < colorGrid[tileX][tileY]) {
                    unitData[8][slot] = colorGrid[tileX][tileY];
                }
                markUnitOccupancy(slot);
                // Types from 32 on and type 9 are also marked in boardMap.
                if (type >= 32 || type == 9) {
                    markUnitTile(slot);
                }
                moveUnitForward(slot, 0);
                return slot;
            }
        }
        return -1;
    }


    // Lets ground units fall down to the height of the tile they stand on.
    private static final void applyGravity() {
        for (int index = 0; index < 30; index++) {
            // Every non-zero type below 9 is affected, negative ones included. unitData[4] is the
            // vertical speed and unitData[8] the height.
            if (unitData[0][index] != 0 && unitData[0][index] < 32 && unitData[0][index] < 9) {
                byte ground;
                if (fogEnabled && colorGrid != null) {
                    ground = colorGrid[unitData[1][index] >> 6][unitData[2][index] >> 6];
                } else {
                    ground = 0;
                }
                if (unitData[8][index] < ground) {
                    unitData[8][index] = ground;
                }
                if (unitData[8][index] > ground) {
                    // A unit within collideRadius of the ground lands at once. Otherwise its speed grows
                    // by collideRadius each tick, so from height 100 with collideRadius 4 the height goes 96,
                    // 88, 76.
                    if (unitData[8][index] - ground <= collideRadius) {
                        unitData[8][index] = ground;
                    } else {
                        unitData[4][index] -= collideRadius;
                        unitData[8][index] += unitData[4][index];
                        if (unitData[8][index] < ground) {
                            unitData[8][index] = ground;
                        }
                    }
                }
                if (unitData[8][index] == ground) {
                    unitData[4][index] = 0;
                }
            }
        }
    }


    // The flag is held in the parity of the height value, inverted from 126 on.
    private static final boolean hasHeightFlag(int x, int y) {
        if (colorGrid == null) {
            return false;
        }
        int value = colorGrid[x][y];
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
        if (tileX >= 0 && tileX <= maxX && tileY >= 0 && tileY <= maxY) {
            if (allowed && fogEnabled && colorGrid != null && unitData[0][index] < 32) {
                // Ground units may step up by at most collideRadius: from height 10 with collideRadius 8, a
                // tile of height 20 is refused. Under a roof, the top of the unit plus its
                // clearance must not pass ceilHeightMap + 64 * cellFieldCols. The clearance is heightOffset
                // + 4 for the player and 100 for any other unit.
                if (height + collideRadius < colorGrid[tileX][tileY]) {
                    allowed = false;
                } else if (ceilHeightMap != null && roofEnabled != 0 && (ceilMap == null || ceilMap[tileX][tileY] != 0)) {
                    int top = height;
                    if (top < colorGrid[tileX][tileY]) {
                        top = colorGrid[tileX][tileY];
                    }
                    int clearance = 100;
                    if (index == playerIndex) {
                        clearance = heightOffset + 4;
                    }
                    if (top + clearance > ceilHeightMap[tileX][tileY] + 64 * cellFieldCols) {
                        allowed = false;
                    }
                }
            }
            if (allowed && fogEnabled && colorGrid != null && unitData[0][index] >= 32) {
                // Types from 32 on must stay strictly above the ground and below the roof.
                if (height <= colorGrid[tileX][tileY]) {
                    allowed = false;
                } else if (ceilHeightMap != null && roofEnabled != 0 && (ceilMap == null || ceilMap[tileX][tileY] != 0)
                        && height >= ceilHeightMap[tileX][tileY] + 64 * cellFieldCols) {
                    allowed = false;
                }
            }
            if (allowed && (!checkTile(blockMap, index, tileX, tileY) || !checkTile(baseTerrain, index, tileX, tileY)
                    || !canTargetEntity(index, tileX, tileY))) {
                allowed = false;
            }
            // unitData[30] and unitData[31] change only when the move is allowed. Tiles outside the map
            // are always refused.
            if (allowed) {
                unitData[30][index] = tileX;
                unitData[31][index] = tileY;
            }
            return allowed;
        }
        return false;
    }



    private static final boolean checkTile(byte[][] cells, int unit, int row, int col)
    {
        boolean ok = true;
        int code = cells[row][col];
        // Grid bytes are signed, so they are read back as unsigned 0..255 before being compared
        // with movingTileBase.
        if(code < 0)
            code += 256;
        if(code > 0)
        {
            ok = false;
            if(code >= movingTileBase)
            {
                int idx[] = findCounterAt(row, col);
                if(idx[0] >= 0 && idx[1] >= 48)
                    ok = true;
                int amount = 8;
                if(amount < 1)
                    amount = 1;
                // This returns before objectState is written, so a blocked height check leaves the
                // object's state untouched.
                if(fogEnabled && colorGrid != null && hasHeightFlag(unitData[1][unit] >> 6, unitData[2][unit] >> 6) && Math.abs(unitData[8][unit] - colorGrid[row][col]) > collideRadius)
                    return false;
                // Any object found at the cell gets step 8 (opening), whether or not the tile
                // turned out to be passable.
                if(idx[0] >= 0)
                    objectState[idx[0]][6] = amount;
            }
        }
        return ok;
    }


    private static final boolean canTargetEntity(int attacker, int row, int col)
    {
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
                    int fromX = unitData[1][attacker];
                    int fromY = unitData[2][attacker];
                    int toX = unitData[1][idx];
                    int toY = unitData[2][idx];
                    int distSq = (fromX - toX) * (fromX - toX) + (fromY - toY) * (fromY - toY);
                    if(distSq < 0)
                        distSq = -distSq;
                    // integer square root of the squared distance
                    int dist = 0;
                    // Integer square root built one bit at a time from 2^15 down, so the result is
                    // the largest dist with dist*dist <= distSq. For example, distSq = 1024 gives 32
                    // and distSq = 1089 gives 33.
                    int bit = 0x10000;
                    while((bit >>= 1) > 0)
                        if((dist + bit) * (dist + bit) <= distSq)
                            dist += bit;

                    // Positions are in 64-unit cells, so this allows the hit only when the two
                    // units are more than half a cell apart. Exactly 32 units apart (distSq = 1024)
                    // still returns false.
                    if(dist > 32)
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
                    boolean allClear = true;
                    for(int j = 1; j < cellFieldCols; j++)
                        if(cellGrid[i][j] != 0)
                            allClear = false;

                    // Passable only when some column after 0 of this cellGrid row is set and
                    // column 1 itself is zero.
                    if(!allClear && cellGrid[i][1] == 0)
                        return true;
                    else
                        return false;
                }
            }
            return false;
        }
        return true;
    }


    // Stops a creature's pending detour so that its chase starts afresh.
    private static final void haltUnit(int unit) {
        unitData[24][unit] = 0;
        unitData[25][unit] = 0;
        unitData[27][unit] = 0;
    }


    private final boolean updateMonsterAI(int unit, int viewRange)
    {
        int stepSize = 4;
        int bearing[] = computeBearing(unit, playerIndex);
        if(bearing[0] < 0)
            return false;
        int targetAngle = bearing[0] >> 3;
        int heading = unitData[9][unit];
        // Unwraps across 0/360 so the difference goes the short way. A bearing of 10 with a
        // heading of 350 gives a heading of -10 and a difference of 20.
        if(targetAngle <= 90 && heading >= 270)
            heading -= 360;
        if(heading <= 90 && targetAngle >= 270)
            targetAngle -= 360;
        int angleDiff = targetAngle - heading;
        int signedDiff = angleDiff;
        if(angleDiff < 0)
            angleDiff = -angleDiff;
        // Folds differences over 180 back into 0..180 and flips the sign, so the turn direction
        // follows the shorter arc.
        if(angleDiff > 180)
        {
            angleDiff = 180 - (angleDiff - 180);
            signedDiff = -signedDiff;
        }
        int turn;
        if(signedDiff < 0)
            turn = -angleDiff;
        else
            turn = angleDiff;
        int typeIndex = unitData[0][unit];
        if(typeIndex < 0)
            typeIndex = -typeIndex;
        typeIndex--;
        int animFrame = unitTypes[typeIndex][7];
        // Facing columns: 9 when within 45 degrees, 11 when 135 or more away, and 13 or 15 for the
        // sides, chosen by turn direction.
        if(angleDiff <= 45)
            animFrame = unitTypes[typeIndex][9];
        else
        if(angleDiff >= 135)
            animFrame = unitTypes[typeIndex][11];
        else
        if(turn < 0)
            animFrame = unitTypes[typeIndex][13];
        else
            animFrame = unitTypes[typeIndex][15];
        unitData[5][unit] = animFrame + unitData[16][unit];
        // Under altControl only the sprite frame is updated. Heading and position stay unchanged.
        if(altControl)
            return false;
        int turnScale = angleDiff >> 6;
        int dist = bearing[1];
        // Gives up this tick when the distance, scaled by how far the unit must turn (angleDiff >> 6,
        // so 0..2), exceeds the viewRange budget, unless an attack cycle is already running.
        if((dist * turnScale >> 6) > viewRange && unitData[29][unit] <= 0)
            return false;
        unitData[17][unit] = 10;
        unitData[9][unit] = targetAngle;
        int minDist = 1;
        // Units with flag bit 1 and no value in slot 23 stop chasing at 4 cells instead of 1.
        if((unitData[26][unit] & 1) != 0 && unitData[23][unit] <= 0)
            minDist = stepSize;
        if(dist >> 6 > minDist && unitData[29][unit] <= 0)
        {
            int detour = 1;
            int halfSpeed = unitData[13][unit] >> 1;
            int stopDelay = 5;
            if(unitData[24][unit] <= 0)
            {
                // detour is 1 when the forward move failed. 85% of failures are dropped quietly.
                // The rest arm a 6-tick detour and spend this tick doing nothing else.
                detour = !moveUnitForward(unit, unitData[13][unit]) ? 1 : 0;
                if(detour != 0 && randomPercent() < 85)
                    detour = 0;
                if(detour != 0)
                {
                    unitData[24][unit] = stopDelay + 1;
                    return true;
                }
            }
            if(unitData[24][unit] > 0)
                unitData[24][unit]--;
            if(detour != 0)
            {
                int deltaX = unitData[1][playerIndex] - unitData[1][unit];
                int deltaY = unitData[2][playerIndex] - unitData[2][unit];
                int sideAngle;
                int approachAngle;
                // New side-step axes are picked only on the first detour tick, when the counter is
                // at 5. Later ticks reuse the pair stored in slots 25 and 27.
                if(unitData[24][unit] >= stopDelay)
                {
                    // Side-steps across the dominant axis first, then moves along it toward the
                    // player.
                    if(Math.abs(deltaX) > Math.abs(deltaY))
                    {
                        sideAngle = deltaY > 0 ? 270 : 90;
                        approachAngle = deltaX > 0 ? 0 : 180;
                    } else
                    {
                        sideAngle = deltaX > 0 ? 0 : 180;
                        approachAngle = deltaY > 0 ? 270 : 90;
                    }
                } else
                {
                    sideAngle = unitData[25][unit];
                    approachAngle = unitData[27][unit];
                }
                int savedX = unitData[1][unit];
                int savedY = unitData[2][unit];
                if(!moveUnit(unit, halfSpeed, sideAngle))
                {
                    // The position is put back before trying the opposite side-step.
                    unitData[1][unit] = savedX;
                    unitData[2][unit] = savedY;
                    int oppositeAngle = sideAngle + 180;
                    if(oppositeAngle >= 360)
                        oppositeAngle -= 360;
                    if(!moveUnit(unit, halfSpeed, oppositeAngle))
                    {
                        unitData[1][unit] = savedX;
                        unitData[2][unit] = savedY;
                    } else
                    {
                        if(unitData[24][unit] >= stopDelay)
                        {
                            unitData[25][unit] = oppositeAngle;
                            unitData[27][unit] = approachAngle;
                        }
                        moveUnit(unit, halfSpeed, approachAngle);
                    }
                } else
                {
                    if(unitData[24][unit] >= stopDelay)
                    {
                        unitData[25][unit] = sideAngle;
                        unitData[27][unit] = approachAngle;
                    }
                    moveUnit(unit, halfSpeed, approachAngle);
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
                unitData[5][unit] = unitTypes[typeIndex][17] + unitData[16][unit];
            // Fires once, on the tick the phase flips to 1.
            if(unitData[16][unit] > 0 && unitData[29][unit] == 0)
                shootProjectile(unit, playerIndex);
        }
        return true;
    }


    final void stopSoundIfOn()
    {
        if(!Settings.soundOn)
            return;
        try
        {
            SoundPlayer.stop();
        }
        catch(Exception _ex) { }
    }


    private static final void trackNearestTarget(int idx, int absAngle, int relAngle)
    {
        // Skips empty slots, type 9 and types 32 and up.
        if(unitData[0][idx] <= 0 || unitData[0][idx] >= 32 || unitData[0][idx] == 9)
            return;
        if(relAngle < 360 && relAngle < Math.abs(bestDist))
        {
            bestAngle = absAngle;
            bestDist = relAngle;
            bestIndex = idx;
        }
        // Angles are in eighths of a degree (2880 is a full turn). This catches targets within 45
        // degrees on the wrapped side, measured from 2880.
        if(relAngle > 2880 - 360 && Math.abs(relAngle - 2880) < Math.abs(bestDist))
        {
            bestAngle = absAngle;
            bestDist = Math.abs(relAngle - 2880);
            bestIndex = idx;
        }
        unitData[28][idx] = 7;
        // Units with flag bit 8 turn to face back along the bearing, 180 degrees round from absAngle >>
        // 3.
        if((unitData[26][idx] & 8) != 0 && !altControl)
        {
            unitData[9][idx] = (absAngle >> 3) + 180;
            if(unitData[9][idx] >= 360)
                unitData[9][idx] -= 360;
            unitData[22][idx] = 7;
        }
        unitData[26][idx] |= 32;
    }


    private final boolean shootProjectile(int unit, int target)
    {
        int projectileType = 64;
        clearOccupancyMap(unit);
        int height = unitData[8][unit] + 64;
        // The player's shot starts 16 below the camera height. Other shooters fire from 64 above
        // their own height.
        if(unit == playerIndex)
            height = (unitData[8][unit] + heightOffset) - 16;
        int slot = spawnUnit(projectileType, unitData[1][unit], unitData[2][unit], unitData[9][unit], height);
        boolean fired = false;
        if(slot >= 0)
        {
            fired = true;
            unitData[23][slot] = unit;
            int type = unitData[0][unit] - 1;
            if(type >= 0 && type <= unitTypes.length)
            {
                unitData[12][slot] = unitTypes[type][6];
                unitData[6][slot] = unitTypes[type][4];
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
            moveUnitForward(slot, unitData[13][slot]);
            unitData[21][slot] = lastSpawnId;
            // For shooters without flag bit 1, a projectile still alive after a second step is
            // removed here.
            if((unitData[26][unit] & 1) == 0 && unitData[0][slot] > 0)
            {
                moveUnitForward(slot, unitData[13][slot]);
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
                    markUnitOccupancy(unit);
                markUnitOccupancy(slot);
                markUnitTile(slot);
                boolean savedIdle = idle;
                for(int t = 0; t < burstCount; t++)
                    tick();

                // tick may change idle, so the value from before the burst is put back.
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
                        if(targetDepth >= 0)
                            aim = (targetY + 32 - unitData[8][slot]) / (targetDepth / unitData[13][slot]);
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
        markUnitOccupancy(unit);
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
            int rowEnd = rowStart + (gridH * stride);
            int subY = 0;
            int cellY = 0;
            byte cells[][] = objectMap != null ? objectMap : baseTerrain;
            // blend the map over the screen, each source pixel written as a 2x2 block
            for(; rowStart < rowEnd; rowStart += stride2)
            {
                int subX = 0;
                int cellX = 0;
                int cellVal = cells[cellX][cellY];
                int isFlagged = cellVal != 0 ? 1 : 0;
                if(cellVal < 0)
                    cellVal += 256;
                int isOwner = cellVal >= movingTileBase ? 1 : 0;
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
                    subX += step2;
                    if(subX >= cell)
                    {
                        subX = 0;
                        cellX++;
                        if(cellX > maxX)
                            cellX = maxX;
                        int nextVal = cells[cellX][cellY];
                        isFlagged = nextVal != 0 ? 1 : 0;
                        if(nextVal < 0)
                            nextVal += 256;
                        isOwner = nextVal >= movingTileBase ? 1 : 0;
                    }
                }
                subY += step2;
                if(subY >= cell)
                {
                    subY = 0;
                    cellY++;
                    if(cellY > maxY)
                        cellY = maxY;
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


    private static final void renderFloorColumn(int buf[], int startPos, int column, int endPos, int maxDepth, int sinA, int cosA, int cosRel, int invCosRel)
    {
        int eye = unitData[8][playerIndex] + heightOffset;
        int posX = unitData[1][playerIndex];
        int posY = unitData[2][playerIndex];
        int screenSize = rowStride * viewHeight;
        int stride = rowStride;
        // With column filling off, the column is painted flat green from startPos down to endPos, and
        // nothing else is drawn.
        if(!fillColumnsEnabled)
        {
            int fillPos = startPos - stride;
            while((fillPos += stride) < endPos)
                buf[fillPos] = 0x00ff00;
            return;
        }
        int rowDepth = viewHeight;
        int gridVal = colorGrid[unitData[1][playerIndex] >> 6][unitData[2][playerIndex] >> 6];
        int heightDiff = eye - gridVal;
        int lastDist = 0;
        int sliceIndex = 0;
        int bottom = screenSize + column;
        // Horizon row kept in the same fixed-point scale as the slopeTable products, which are
        // shifted back by projectionShift.
        int horizon = ((viewHeight >> 1) << (6 + shiftBits));
        int texIdx = floorLevels == null ? defaultFloor : floorLevels[unitData[1][playerIndex] >> 6][unitData[2][playerIndex] >> 6];
        int tex[] = palettes[texIdx];
        int texAlt[] = palettes[cellInfoTable[8][texIdx]];
        int shade = 32;
        short fog[] = fogTable;
        int light[] = lightRows[sliceIndex];
        try
        {
            int rowPos = viewHeight * stride + column;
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
                    int dz = (int)(((long)depthTable[rowDepth] * heightDiff) >> 2);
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
                    depth = (int)(((long)dz * invCosRel) >> 16);
                }
                int prev[];
                // Advances through light rows (ray segments) while their floor height matches the
                // current floor. Each passed row gets the topmost row drawn so far stored in slot
                // 7.
                do
                {
                    if(depth < light[0])
                    {
                        // At maxDepth the column ends. clipBottom marks one row below the topmost
                        // pixel drawn.
                        if(depth >= maxDepth)
                        {
                            clipBottom = bottom + 1;
                            return;
                        }
                        if(rowPos < bottom)
                            bottom = rowPos;
                        int sx = posX + (cosA * depth >> 19);
                        int sy = posY - (sinA * depth >> 19);
                        // The low 6 bits give the position inside a 64-unit cell, which shiftTable
                        // maps to a column of the 32-wide texture.
                        int tx = shiftTable[sx & 0x3f];
                        int ty = shiftTable[sy & 0x3f];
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
                        tex = palettes[texIdx];
                    }
                    sliceIndex++;
                    prev = light;
                    light = lightRows[sliceIndex];
                    prev[7] = bottom;
                } while(prev[2] == gridVal);
                int floor = prev[2];
                if(floor > gridVal)
                {
                    // draw the raised step face up to its projected top row
                    int span = (int)(((long)prev[0] * cosRel) >> 19);
                    if(span < lastDist)
                        lastDist = span;
                    int rowOff = horizon + slopeTable[span] * eye - floor * slopeTable[span] >> projectionShift;
                    int rowPos2 = rowOff * stride + column;
                    int rem = 1 + rowDepth - rowOff;
                    if(rem > 1)
                    {
                        rowDepth -= rem - 1;
                        rowPos += stride;
                        short step = fog[span];
                        shade = scaleLight(step);
                        short levelRow[] = scaleRows[step];
                        int tone = shiftTable[prev[4]];
                        int texB[] = palettes[cellInfoTable[8][texIdx]];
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
                heightDiff = eye - gridVal;
                rowPos += stride;
                rowDepth++;
            }
            clipBottom = 1 + bottom;
            return;
        }
        catch(Exception _ex) { }
    }



    private static final void renderCeilingColumn(int column, int maxDepth, int skyCol, int cosA, int sinA, int invCosRel, int cosRel, int halfHeight) {
        int[] wrapTable = shiftTable;
        int[][] hits = lightRows;
        int[] buf = frameBuffer;
        int[][] palettesRef = palettes;
        int[] sky = skyPixels;
        short[][] shadeTable = scaleRows;
        int posX = unitData[1][playerIndex];
        int posY = unitData[2][playerIndex];
        int eye = unitData[8][playerIndex] + heightOffset;
        // Java's + binds tighter than <<, so this shifts by 5 + shiftBits; with shiftBits 1 and
        // viewHeight 80 it gives 80 << 6 = 5120.
        int horizon = viewHeight << 6 + shiftBits - 1;
        int hitIndex = 0;
        int yMax = rowStride * viewHeight;
        int floorHeight = ceilHeightMap[unitData[1][playerIndex] >> 6][unitData[2][playerIndex] >> 6];
        int originY = floorHeight + cellFieldCols * 64 - eye;
        int maxPos = column - rowStride;
        int distance = 0;
        int floorTexture = ceilMap == null ? defaultCeil : ceilMap[unitData[1][playerIndex] >> 6][unitData[2][playerIndex] >> 6];
        int[] rowData = palettesRef[floorTexture];
        int[] rowData2 = palettesRef[cellInfoTable[8][floorTexture]];
        int step = -1;
        int shade = 32;
        // each hit entry: [0] distance, [1] floor height, [4] texture column, [5] texture; [8] receives the drawn extent
        int[] hit = hits[hitIndex];
        int stride = rowStride;
        int pos = column - rowStride;
        rows: while ((pos += stride) < yMax) {
            int depth;
            if (originY <= 0) {
                // no floor below the eye: treat as infinitely far
                depth = 2147483645;
            } else {
                step++;
                // The long product keeps the multiplication from overflowing before the shift.
                int rawDepth = (int) ((long) depthTable[step] * originY >> 2);
                shade = (fogTable[rawDepth >> 4] * brightness >> 4) + 9;
                // If depth falls by more than 4 from the previous row, the floor is taken to be
                // out of sight: originY of -1 makes every later row infinitely far, and pos steps
                // back so this row is redone under that rule.
                if (rawDepth < distance && rawDepth + 4 < distance) {
                    originY = -1;
                    pos -= rowStride;
                    continue;
                }
                distance = rawDepth;
                depth = (int) ((long) rawDepth * invCosRel >> 16);
            }
            int[] passed;
            do {
                // The floor of the current hit shows on this row while depth is below that hit's
                // distance; otherwise the next hit is taken.
                if (depth < hit[0]) {
                    // Reaching maxDepth ends the column, with clipLeft one past the largest index
                    // drawn so far.
                    if (depth >= maxDepth) {
                        clipLeft = maxPos + 1;
                        return;
                    }
                    if (pos > maxPos) {
                        maxPos = pos;
                    }
                    if (floorTexture == 0) {
                        int skyX;
                        // Repeated subtraction stands in for modulo and only lowers values, so
                        // skyCol and skyIndex must not be negative.
                        for (skyX = skyCol; skyX >= skyWidth; skyX -= skyWidth) {}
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
                    int mapX = posX + (cosA * depth >> 19);
                    int mapY = posY - (sinA * depth >> 19);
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
                passed[8] = maxPos;
            } while (passed[1] == floorHeight);
            int wallHeight = passed[1];
            // Only a drop in height draws a wall face; a rise just changes the floor level.
            if (wallHeight < floorHeight) {
                int wallDepth = (int) ((long) passed[0] * cosRel >> 19);
                if (wallDepth < distance) {
                    distance = wallDepth;
                }
                // The whole sum is shifted by projectionShift, because >> binds looser than + and
                // -; the products stay in int.
                int wallTop = horizon + slopeTable[wallDepth] * eye - (cellFieldCols * slopeTable[wallDepth] << 6)
                        - wallHeight * slopeTable[wallDepth] >> projectionShift;
                int wallEnd = wallTop * stride + column;
                // span counts wall rows from the current row down to wallTop; step moves past them
                // so depth lookups resume below the wall.
                int span = 1 - step + wallTop;
                if (span > 1) {
                    step += span - 1;
                    pos -= stride;
                    short texStep = fogTable[wallDepth];
                    shade = scaleLight(texStep);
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
                    if (pos > maxPos) {
                        maxPos = pos;
                    }
                }
            }
            // After a height step the new level becomes the current floor, and pos and step move
            // back one row so the same row is tested again against it.
            floorHeight = wallHeight;
            originY = floorHeight + cellFieldCols * 64 - eye;
            pos -= stride;
            step--;
        }
        // drawCellSprite starts its dithered columns at this index.
        clipLeft = maxPos + 1;
    }


    /**
     * Draws the sprite of grid cell tile into column x, clipped to minPos, to clipLeft and
     * clipBottom when dither applies, and to the rows after startLimit up to endLimit.
     */
    private static final void drawCellSprite(int[] buf, int tile, int row, int texCol, int slope, int segment, int minPos, int x, boolean dither, int endLimit, int startLimit) {
        int doubleWidth = quality > 2 ? 1 : 0;
        int stride = rowStride;
        // An id of zero means the cell has no sprite.
        if (cellGrid[tile][cellFieldCols] != 0) {
            int spriteId = cellGrid[tile][cellFieldCols];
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
            if (spriteMask[spriteId] == null) {
                return;
            }
            // 1365 is about 65536 / 48, so this divides by 48, the sprite texture height; the
            // shift is by 16 + shiftBits because + binds first.
            int spriteTop = row - (int) ((cellGrid[tile][cellFieldCols + 1] + (cellFieldCols - collideRadius) * 32) * slope * 1365L >> 16 + shiftBits);
            // texCol 0 to 63 maps to -24 to 23 around the sprite centre; texCol 32 on a sprite 40
            // wide with no offset gives column 20.
            int column = (texCol * 48 >> 6) - 24 + (spriteInfo[spriteId][2] >> 1) - spriteInfo[spriteId][6];
            if (spriteTop < viewHeight && column >= 0 && column < spriteInfo[spriteId][2]) {
                int skipped = 0;
                int height = (int) (spriteInfo[spriteId][3] * segment * 1365 + fixedPointHalf >> 16);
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
                if (dither && (quality == 2 && x >> 1 << 1 != x || quality != 2)) {
                    while (start < clipLeft) {
                        start += stride;
                        texRow++;
                    }
                    if (end > clipBottom) {
                        end = clipBottom;
                    }
                }
                int firstRow = startLimit + stride;
                while (start < firstRow) {
                    start += stride;
                    texRow++;
                }
                if (end > endLimit) {
                    end = endLimit;
                }
                short width = spriteInfo[spriteId][2];
                byte[] pixels = spriteMask[spriteId];
                int[] palette = paletteCache[spriteId];
                int shade = scaleLight(slope >> shiftBits);
                // Flag 8 draws the sprite unshaded.
                if ((spriteInfo[spriteId][8] & 8) != 0) {
                    shade = 32;
                }
                if (segment <= 0) {
                    return;
                }
                // Each screen row advances 48 / segment texture rows; segment 96 shows each
                // texture row on two screen rows.
                int scale = 65536 / segment;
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


    private final void drawMessageBox(Graphics g) {
        try {
            g.setClip(0, 0, this.screenWidth, screenHeight);
            int fh = font2.getHeight();
            g.setFont(GameMenu.textFont);
            int res2 = selectedRow + 1;
            int linesDrawn = 0;
            int chy = pageHeight / font2.getHeight();
            // At most chy lines fit on a page; the box is never shorter than 4 lines, while
            // realHgt, at least 1, sizes the block the text is centred in.
            int showlns = messageLines.length - this.firstItem;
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
            int wid = this.screenWidth;
            int hgt = boxHgt + 7 + (font2.getHeight() >> 1);
            // hasOverflow is worked out once per scroll request, on the first paint after it.
            if (scrollPending) {
                hasOverflow = res2 > centerX;
            }
            scrollPending = false;
            int left = 0;
            int sideSprite = 16;
            // round the box height up to whole side tiles
            if (spriteTable[sideSprite][3] > 0) {
                // Worked example: hgt 50 with 16-pixel tiles gives 4 tiles, so 64 pixels.
                int tiles = hgt / spriteTable[sideSprite][3];
                if (spriteTable[sideSprite][3] * tiles < hgt) {
                    tiles++;
                }
                hgt = tiles * spriteTable[sideSprite][3];
            }
            int topSprite = 38;
            short extraHgt = spriteTable[topSprite][3];
            // Centres box and top strip together; the sum is halved because >> binds looser than
            // -.
            int boxTop = screenHeight - hgt - extraHgt >> 1;
            int textY = boxTop + (hgt - txtHgt >> 1);
            g.setColor(0);
            g.fillRect(left, boxTop, wid, hgt);
            if (spriteTable[sideSprite][3] > 0) {
                for (int offsetY = 0; offsetY < hgt; offsetY += spriteTable[sideSprite][3]) {
                    drawSpriteAt(g, sideSprite, 0, boxTop + offsetY, Graphics.TOP | Graphics.LEFT);
                    drawSpriteAt(g, sideSprite - 1, this.screenWidth - spriteTable[sideSprite - 1][2], boxTop + offsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setColor(156, 158, 148);
            g.fillRect(left, boxTop, wid, 1);
            g.fillRect(left, boxTop + hgt - 1, wid, 1);
            g.setColor(0);
            g.fillRect(left, boxTop + hgt, wid, 1);
            if (extraHgt > 0) {
                for (int tileX = 0; tileX < this.screenWidth; tileX += spriteTable[topSprite][2]) {
                    drawSpriteAt(g, topSprite, tileX, boxTop - extraHgt, Graphics.TOP | Graphics.LEFT);
                }
            }
            int line = 0;
            // line starts as the character count of the lines above the page, so charLimit counts
            // from the very first line.
            for (int i = 0; i < this.firstItem; i++) {
                line += messageLines[i].length();
            }
            int lx = 0;
            int ly = 0;
            int stPos = this.firstItem;
            // text is revealed character by character up to charLimit
            for (; stPos < messageLines.length && linesDrawn < chy; linesDrawn++, stPos++) {
                int curWid = this.screenWidth - font2.stringWidth(messageLines[stPos]) >> 1;
                // A negative count means this line is not reached yet, so it is neither drawn nor
                // moves the cursor.
                int charReal = charLimit - line;
                if (charReal > messageLines[stPos].length()) {
                    charReal = messageLines[stPos].length();
                }
                if (charReal >= 0) {
                    if (!messageClosing || showAll) {
                        font2.drawSubstring(g, messageLines[stPos], 0, charReal, curWid, textY, Graphics.TOP | Graphics.LEFT);
                    }
                    lx = curWid + font2.substringWidth(messageLines[stPos], 0, charReal);
                    ly = textY;
                }
                line += messageLines[stPos].length();
                textY += fh;
            }
            g.setColor(65280);
            if (!highlightOn) {
                g.setColor(16776368);
            }
            int cursorW = font2.charWidth(' ');
            int cursorH = font2.getHeight();
            // The cursor shows while text is still being revealed, and after that only while
            // flashing.
            if (!messageClosing && (flashing || charLimit < line)) {
                g.fillRect(lx, ly, cursorW, cursorH);
            }
            // Each paint reveals two more characters.
            charLimit += 2;
            messagePaintCount++;
            return;
        } catch (Exception ex) {
        }
    }


    // quality > 2 writes every pixel twice (double-width columns)
    private static final void copyRow(int[] dst, int[] texCache, short[] tex, int idx, int end, int texRow, int offs, int shade) {
        // Fills one column from idx + stride up to but not including end; texRow is
        // pre-incremented, so the first texel read is tex[texRow + 1]. A shade below 32 scales each
        // channel by shade/32 within its own byte, so shade 16 turns 0x804020 into 0x402010.
        int stride = rowStride;
        if (quality > 2) {
            if (shade < 32) {
                int i = idx;
                while ((i += stride) < end) {
                    texRow++;
                    int color = texCache[tex[texRow] + offs];
                    int shaded = ((color & 0xff0000) * shade >> 5 & 0xff0000) + ((color & 0xff00) * shade >> 5 & 0xff00)
                            + ((color & 0xff) * shade >> 5 & 0xff);
                    dst[i] = shaded;
                    dst[i + 1] = shaded;
                }
                return;
            }
            int i = idx;
            while ((i += stride) < end) {
                texRow++;
                dst[i] = texCache[tex[texRow] + offs];
                dst[i + 1] = dst[i];
            }
            return;
        }
        if (shade < 32) {
            int i = idx;
            while ((i += stride) < end) {
                texRow++;
                int color = texCache[tex[texRow] + offs];
                dst[i] = ((color & 0xff0000) * shade >> 5 & 0xff0000) + ((color & 0xff00) * shade >> 5 & 0xff00)
                        + ((color & 0xff) * shade >> 5 & 0xff);
            }
            return;
        }
        int i = idx;
        while ((i += stride) < end) {
            texRow++;
            dst[i] = texCache[tex[texRow] + offs];
        }
    }


    /**
     * Walks up the column, stopping above end and reading tex backwards.
     */
    private static final void copyRowBackward(int[] dst, int[] texCache, short[] tex, int idx, int end, int texRow, int offs, int shade) {
        int stride = rowStride;
        if (quality > 2) {
            if (shade < 32) {
                int i = idx;
                while ((i -= stride) > end) {
                    texRow--;
                    int color = texCache[tex[texRow] + offs];
                    int shaded = ((color & 0xff0000) * shade >> 5 & 0xff0000) + ((color & 0xff00) * shade >> 5 & 0xff00)
                            + ((color & 0xff) * shade >> 5 & 0xff);
                    dst[i] = shaded;
                    dst[i + 1] = shaded;
                }
                return;
            }
            int i = idx;
            while ((i -= stride) > end) {
                texRow--;
                dst[i] = texCache[tex[texRow] + offs];
                dst[i + 1] = dst[i];
            }
            return;
        }
        if (shade < 32) {
            int i = idx;
            while ((i -= stride) > end) {
                texRow--;
                int color = texCache[tex[texRow] + offs];
                dst[i] = ((color & 0xff0000) * shade >> 5 & 0xff0000) + ((color & 0xff00) * shade >> 5 & 0xff00)
                        + ((color & 0xff) * shade >> 5 & 0xff);
            }
            return;
        }
        int i = idx;
        while ((i -= stride) > end) {
            texRow--;
            dst[i] = texCache[tex[texRow] + offs];
        }
    }


    // palette index 0 is transparent
    private static final void drawTexturedRow(int[] dst, byte[] srcRow, int[] palette, int row, int end, int texRow, int texCol, int srcWidth, int shade, int destHeight, int srcHeight) {
        // The source row is texRow * srcHeight / destHeight, srcWidth is the source row width and
        // texCol the column; texRow is pre-incremented for each output row. A destHeight of
        // zero or less draws nothing.
        int stride = rowStride;
        try {
            if (destHeight <= 0) {
                return;
            }
            int z = 65536 / destHeight;
            if (quality > 2) {
                if (shade < 32) {
                    int j = row;
                    while ((j += stride) < end) {
                        texRow++;
                        int color = palette[srcRow[(texRow * srcHeight * z >> 16) * srcWidth + texCol]];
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
                    texRow++;
                    int color = palette[srcRow[(texRow * srcHeight * z >> 16) * srcWidth + texCol]];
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
                    texRow++;
                    int color = palette[srcRow[(texRow * srcHeight * z >> 16) * srcWidth + texCol]];
                    if (color != 0) {
                        dst[j] = ((color & 0xff0000) * shade >> 5 & 0xff0000) + ((color & 0xff00) * shade >> 5 & 0xff00)
                                + ((color & 0xff) * shade >> 5 & 0xff);
                    }
                }
                return;
            }
            int j = row;
            while ((j += stride) < end) {
                texRow++;
                int color = palette[srcRow[(texRow * srcHeight * z >> 16) * srcWidth + texCol]];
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
    private static final void drawTexturedRowBackward(int[] dst, byte[] srcRow, int[] palette, int row, int end, int texRow, int texCol, int srcWidth, int shade, int destHeight, int srcHeight) {
        int stride = rowStride;
        try {
            if (destHeight <= 0) {
                return;
            }
            int z = 65536 / destHeight;
            if (quality > 2) {
                if (shade < 32) {
                    int j = row;
                    while ((j -= stride) > end) {
                        texRow++;
                        int color = palette[srcRow[(texRow * srcHeight * z >> 16) * srcWidth + texCol]];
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
                while ((j -= stride) > end) {
                    texRow++;
                    int color = palette[srcRow[(texRow * srcHeight * z >> 16) * srcWidth + texCol]];
                    if (color != 0) {
                        dst[j] = color;
                        dst[j + 1] = color;
                    }
                }
                return;
            }
            if (shade < 32) {
                int j = row;
                while ((j -= stride) > end) {
                    texRow++;
                    int color = palette[srcRow[(texRow * srcHeight * z >> 16) * srcWidth + texCol]];
                    if (color != 0) {
                        dst[j] = ((color & 0xff0000) * shade >> 5 & 0xff0000) + ((color & 0xff00) * shade >> 5 & 0xff00)
                                + ((color & 0xff) * shade >> 5 & 0xff);
                    }
                }
                return;
            }
            int j = row;
            while ((j -= stride) > end) {
                texRow++;
                int color = palette[srcRow[(texRow * srcHeight * z >> 16) * srcWidth + texCol]];
                if (color != 0) {
                    dst[j] = color;
                }
            }
            return;
        } catch (Exception ex) {
        }
    }


    /**
     * Draws cellFieldCols stacked segments bottom-up in the given column, each textured from its cell
     * entry, then the cell's sprite, then hands on to drawCeilingPairs or drawFloorRow.
     */
    private static final void drawSpriteLayer(int column, int height, int scale, int tile, int texCol, int skyCol, int cosA, int sinA, int invCosRel) {
        int shade = scaleLight(height);
        int[] wrapTable = shiftTable;
        int rotY = unitData[8][playerIndex] + heightOffset;
        int rowMax = rowStride * viewHeight;
        int lastColumn = cellFieldCols - 1;
        int spriteMul = cellFieldCols * scale >> shiftBits;
        int offset = (viewHeight >> 1) + (scale * rotY >> 6 + shiftBits);
        int clampedSize = height;
        // Segment heights index scaleRows, so they are capped at its last entry.
        if (clampedSize >= scaleRows.length) {
            clampedSize = scaleRows.length - 1;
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
        if (lowerOffset >= scaleRows.length) {
            lowerOffset = scaleRows.length - 1;
        }
        int segLen = lowerOffset;
        // yPos0 is the top of the current segment; yPos1 stays the bottom of the first one, at
        // offset.
        int yPos0 = offset - segLen;
        int yPos1 = yPos0 + segLen;
        int xPos = 0;
        int topOffset = wrapTable[texCol];
        for (int i = 0; i < cellFieldCols; i++) {
            if (i == lastColumn) {
                // the last segment takes the height that is left
                int segEnd = yPos0 + lowerOffset;
                lowerOffset = spriteMul;
                if (lowerOffset >= scaleRows.length) {
                    lowerOffset = scaleRows.length - 1;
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
            int startTPos = yPos0 * rowStride + column;
            int endTPos = segLen * rowStride + startTPos;
            for (; mem >= lowerOffset; mem -= lowerOffset) {}
            mem--;
            xPos = startTPos - rowStride;
            short segTex = cellGrid[tile][i];
            if (yPos0 < viewHeight) {
                copyRow(frameBuffer, palettes[segTex], scaleRows[lowerOffset], xPos, endTPos, mem, topOffset, shade);
            }
            // Mode 2 even columns store one past the bottom of the lowest segment and one past the
            // top of the highest, for the odd neighbour to use.
            if (quality == 2 && column >> 1 << 1 == column) {
                if (i == 0) {
                    clipBottom = endTPos + 1;
                }
                if (i == cellFieldCols - 1) {
                    clipLeft = xPos + 1;
                }
            }
            // odd columns in mode 2 repeat the edge pixels of the neighbouring even column
            if (quality == 2 && column >> 1 << 1 != column) {
                int drawLower = endTPos;
                int srcLower = clipBottom;
                // If the stored bottom lies outside the buffer, the odd column copies the row
                // above its own edge; likewise the row below when clipLeft is negative.
                if (srcLower >= rowMax) {
                    srcLower = endTPos - rowStride;
                }
                if (i == 0) {
                    for (; drawLower < clipBottom; drawLower += rowStride) {
                        frameBuffer[drawLower] = frameBuffer[srcLower];
                    }
                }
                int drawUpper = xPos;
                int srcUpper = clipLeft;
                if (srcUpper < 0) {
                    srcUpper = xPos + rowStride;
                }
                if (i == cellFieldCols - 1) {
                    for (; drawUpper > clipLeft; drawUpper -= rowStride) {
                        frameBuffer[drawUpper] = frameBuffer[srcUpper];
                    }
                }
            }
            spriteMul -= lowerOffset;
            lowerOffset = cellSize;
            yPos0 -= lowerOffset;
            segLen = lowerOffset;
        }
        drawCellSprite(frameBuffer, tile, yPos1, texCol, scale, lowerOffset, rowMax, column, true, rowMax + column, -rowStride + column);
        // Above mode 1 only even columns make this call.
        if (quality > 1) {
            if (column >> 1 << 1 == column) {
                drawCeilingPairs(frameBuffer, rotY, yPos0 + lowerOffset, xPos, column, cosA, sinA, invCosRel, skyCol, yPos1);
            }
        } else {
            drawFloorRow(frameBuffer, rotY, yPos0 + lowerOffset, xPos, column, cosA, sinA, invCosRel, skyCol, yPos1);
        }
    }


    // Renderer stages called by castRays and drawSpriteLayer: shadeColor, drawFloorRow,
    // drawCeilingPairs, drawLayeredColumn, drawObjects, and their helpers.

    /**
     * Darkens a colour by shade/32, each channel within its own byte (copyRow's inline formula).
     * Callers only call it with shade below 32; alpha is dropped.
     */
    private static final int shadeColor(int color, int shade) {
        return ((color & 0xff0000) * shade >> 5 & 0xff0000) + ((color & 0xff00) * shade >> 5 & 0xff00)
                + ((color & 0xff) * shade >> 5 & 0xff);
    }

    /**
     * Flat mode, quality 1: the ceiling (or sky) above the wall and the floor below it, one
     * pixel per row. Called at the end of drawSpriteLayer.
     */
    private static final void drawFloorRow(int[] buf, int eye, int wallTopRow, int topPos, int column, int cosA, int sinA, int invCosRel, int skyCol, int wallBaseRow) {
        fillFlatColumn(buf, eye, wallTopRow, column, cosA, sinA, invCosRel, skyCol, wallBaseRow, false);
    }

    /**
     * Flat mode, quality 2 and 3 (even columns only): as drawFloorRow, but every pixel is also
     * written to the column on the right.
     */
    private static final void drawCeilingPairs(int[] buf, int eye, int wallTopRow, int topPos, int column, int cosA, int sinA, int invCosRel, int skyCol, int wallBaseRow) {
        fillFlatColumn(buf, eye, wallTopRow, column, cosA, sinA, invCosRel, skyCol, wallBaseRow, true);
    }

    /**
     * Flat floor at height 0 and ceiling at cellFieldCols * 64, the heights drawSpriteLayer draws the
     * walls with. renderCeilingColumn and renderFloorColumn cannot be used here: they read colorGrid and
     * ceilHeightMap, which are null in most flat-mode levels, and renderFloorColumn writes no pairs.
     * The clip fields are left alone, so objects in flat mode are not clipped by floor or ceiling.
     */
    private static final void fillFlatColumn(int[] buf, int eye, int wallTopRow, int column, int cosA, int sinA, int invCosRel, int skyCol, int wallBaseRow, boolean pairs) {
        if (column == crosshairColumn) {
            // the crosshair column starts without a target; drawObjects sets one
            targetDepth = -1;
        }
        // In heights mode drawLayeredColumn draws floor and ceiling itself after drawSpriteLayer.
        if (fogEnabled) {
            return;
        }
        int stride = rowStride;
        int cellX = unitData[1][playerIndex] >> 6;
        int cellY = unitData[2][playerIndex] >> 6;
        int ceilTex = ceilMap == null ? defaultCeil : ceilMap[cellX][cellY] & 0xff;
        int floorTex = floorLevels == null ? defaultFloor : floorLevels[cellX][cellY] & 0xff;
        int[] sky = skyPixels;
        int skyX = skyCol;
        while (skyX >= skyWidth && skyWidth > 0) {
            skyX -= skyWidth;
        }
        int above = cellFieldCols * 64 - eye;
        int end = wallTopRow < viewHeight ? wallTopRow : viewHeight;
        for (int row = 0; row < end; row++) {
            int pos = row * stride + column;
            if (ceilTex != 0 && above <= 0) {
                // the eye above the ceiling: primaryColor, the level's sky colour
                buf[pos] = primaryColor;
                if (pairs) {
                    buf[pos + 1] = primaryColor;
                }
            } else if (ceilTex == 0) {
                // open sky: column skyX of the sky image, its last row repeated below
                int skyIndex = skyX + row * skyWidth;
                while (skyIndex >= sky.length) {
                    skyIndex -= skyWidth;
                }
                buf[pos] = sky[skyIndex];
                if (pairs) {
                    buf[pos + 1] = skyIndex + 1 < sky.length ? sky[skyIndex + 1] : sky[skyIndex];
                }
            } else {
                int color = planeColor(ceilTex, row, above, cosA, sinA, invCosRel);
                buf[pos] = color;
                if (pairs) {
                    buf[pos + 1] = color;
                }
            }
        }
        // the floor only shows when the eye is above it
        for (int row = wallBaseRow < 0 ? 0 : wallBaseRow; eye > 0 && row < viewHeight; row++) {
            int pos = row * stride + column;
            int color = planeColor(floorTex, row, eye, cosA, sinA, invCosRel);
            buf[pos] = color;
            if (pairs) {
                buf[pos + 1] = color;
            }
        }
    }

    /**
     * The texel of texture tex seen on screen row row of a horizontal plane height units from the
     * eye, shaded by its distance (the renderCeilingColumn / renderFloorColumn formulas).
     */
    private static final int planeColor(int tex, int row, int height, int cosA, int sinA, int invCosRel) {
        // distance in 16ths of a unit, like lightRows[..][0]; depthTable is for a plane 64 away
        int rawDepth = (int) ((long) depthTable[row] * height >> 2);
        int depth = (int) ((long) rawDepth * invCosRel >> 16);
        int mapX = unitData[1][playerIndex] + (cosA * depth >> 19);
        int mapY = unitData[2][playerIndex] - (sinA * depth >> 19);
        int color = palettes[tex][shiftTable[mapY & 0x3f] * 32 + shiftTable[mapX & 0x3f]];
        int fog = rawDepth >> 4;
        if (fog >= fogTable.length) {
            fog = fogTable.length - 1;
        }
        int shade = scaleLight(fogTable[fog]);
        if (shade < 32) {
            color = shadeColor(color, shade);
        }
        return color;
    }

    /**
     * Heights mode: one whole column. The wall stands on its own floor wallFloorH; the ceiling and
     * sky (renderCeilingColumn) and the floor (renderFloorColumn) walk the slices of lightRows up to maxDepth
     * and draw their step faces over the wall. maxDepth (wall distance >> 12, the unit of slice
     * [0]) is 0 when the ray left the map.
     */
    private static final void drawLayeredColumn(int column, int maxDepth, int wallFloorH, int height, short scale, int tile, int texCol, int skyCol, int cosA, int sinA, int invCosRel, int cosRel) {
        int[] buf = frameBuffer;
        int stride = rowStride;
        int size = stride * viewHeight;
        if (column == crosshairColumn) {
            targetDepth = -1;
        }
        // Mode 2 records slices on even columns only, so an odd column repeats its even neighbour.
        if (quality == 2 && column >> 1 << 1 != column) {
            for (int pos = column; pos < size; pos += stride) {
                buf[pos] = buf[pos - 1];
            }
            return;
        }
        if (maxDepth == 0) {
            maxDepth = 0x7ffffffd;
        }
        if (tile != 0) {
            // drawSpriteLayer places the wall for the eye height unitData[8] + heightOffset above
            // floor 0; lowering the eye by the wall's floor height stands it on its own floor. Its
            // closing drawFloorRow / drawCeilingPairs call does nothing in heights mode.
            heightOffset -= wallFloorH;
            try {
                drawSpriteLayer(column, height, scale, tile, texCol, skyCol, cosA, sinA, invCosRel);
            } finally {
                heightOffset += wallFloorH;
            }
        }
        renderCeilingColumn(column, maxDepth, skyCol, cosA, sinA, invCosRel, cosRel, viewHeight >> 1);
        renderFloorColumn(buf, (viewHeight >> 1) * stride + column, column, column + size, maxDepth, sinA, cosA, cosRel, invCosRel);
        // renderCeilingColumn writes pairs, renderFloorColumn single pixels: in mode 3 copy the column into
        // the skipped one.
        if (quality > 2) {
            for (int pos = column; pos < size; pos += stride) {
                buf[pos + 1] = buf[pos];
            }
        }
    }

    /**
     * Draws the objects this ray met (entityList rows 0..count-1, recorded near to far: [0] distance
     * >> 16, [1],[2] crossing, [4] texture column, [5] code) from far to near. Codes 1..30 are units
     * (slot + 1), 31..99 static sprites (id + 8) at the cell centre, 100 and up cell objects
     * (cellGrid row + 100) drawn like a wall at the crossing. Objects at or beyond the wall
     * (wallObjDist, same unit as [0], 0 = none) are skipped. In heights mode each object is clipped
     * to the floor and ceiling drawn in front of it. Visible units feed trackNearestTarget (auto-aim,
     * wake-up), and the crosshair column sets targetDepth / targetY.
     */
    private static final void drawObjects(int column, int wallObjDist, int count, int absAngle, int relAngle, int sinA, int cosA, int cosRel, int invCosRel, int slices, boolean slicesValid) {
        int viewX = unitData[1][playerIndex];
        int viewY = unitData[2][playerIndex];
        int eye = unitData[8][playerIndex] + heightOffset;
        // bit u set: unit u was already met in this column (a unit marks up to 9 cells)
        int seen = 0;
        for (int i = count - 1; i >= 0; i--) {
            int[] entry = entityList[i];
            int code = entry[5];
            if (code < 0) {
                code += 256;
            }
            int cellX = entry[1] >> 6;
            int cellY = entry[2] >> 6;
            int unit = -1;
            int sprite;
            int x;
            int y;
            int z;
            if (code >= 100) {
                if (wallObjDist != 0 && entry[0] >= wallObjDist) {
                    continue;
                }
                int depth = entry[0] * cosRel >> 15;
                if (depth < 1) {
                    depth = 1;
                }
                if (depth >= fogTable.length) {
                    depth = fogTable.length - 1;
                }
                int floor = fogEnabled ? colorGrid[cellX][cellY] : 0;
                int clip = objectClip(column, entry[0] << 4, slices, slicesValid);
                drawCellObject(column, depth, eye - floor, code - 100, entry[4], clip >> 16, clip & 0xffff);
                continue;
            }
            if (code <= 30) {
                unit = code - 1;
                if (unit == playerIndex || unitData[0][unit] == 0 || (seen & 1 << unit) != 0) {
                    continue;
                }
                seen |= 1 << unit;
                sprite = unitData[6][unit] + unitData[5][unit];
                x = unitData[1][unit];
                y = unitData[2][unit];
                z = unitData[8][unit];
            } else {
                sprite = code - 8;
                x = (cellX << 6) + 32;
                y = (cellY << 6) + 32;
                z = fogEnabled ? colorGrid[cellX][cellY] : 0;
            }
            // centre along the ray (heading convention x += cos, y -= sin) and to its right
            int dx = x - viewX;
            int dy = y - viewY;
            int along = dx * cosA - dy * sinA >> 15;
            int lateral = dx * sinA + dy * cosA >> 15;
            if (along <= 0 || wallObjDist != 0 && along >= wallObjDist) {
                continue;
            }
            int clip = objectClip(column, along << 4, slices, slicesValid);
            int depth = along * cosRel >> 15;
            if (!drawBillboard(column, sprite, depth, lateral, eye - z, unit >= 0 && unitData[0][unit] >= 32, clip >> 16, clip & 0xffff)) {
                continue;
            }
            if (unit >= 0) {
                trackNearestTarget(unit, absAngle, relAngle);
                // far to near, so the last unit set here is the nearest one
                int type = unitData[0][unit];
                if (column == crosshairColumn && type > 0 && type < 32 && type != 9) {
                    targetDepth = depth;
                    targetY = z;
                }
            }
        }
    }

    /**
     * Rows an object at distance dist (16ths of a unit along the ray, as slice [0]) may use in this
     * column, packed as firstRow << 16 | endRow (end exclusive). Flat mode: the whole column. Heights
     * mode: below the lowest ceiling pixel ([8]) and above the topmost floor pixel ([7]) drawn in
     * front of the first slice at or beyond dist, else clipLeft / clipBottom (one past those pixels,
     * possibly in the next column: only the row counts).
     */
    private static final int objectClip(int column, int dist, int slices, boolean slicesValid) {
        int stride = rowStride;
        if (!fogEnabled) {
            return viewHeight;
        }
        int ceilPos = clipLeft - 1;
        int floorPos = clipBottom - 1;
        if (slicesValid) {
            for (int k = 0; k < slices; k++) {
                if (lightRows[k][0] >= dist) {
                    ceilPos = lightRows[k][8];
                    floorPos = lightRows[k][7];
                    break;
                }
            }
        }
        // row of a buffer index, also for indices one row above the buffer
        int first = (ceilPos + stride) / stride;
        int end = (floorPos + stride) / stride - 1;
        if (first < 0) {
            first = 0;
        }
        if (end > viewHeight) {
            end = viewHeight;
        }
        if (end < first) {
            end = first;
        }
        return first << 16 | end;
    }

    /**
     * A world sprite standing with its bottom eyeHeight below the eye (a projectile is centred
     * there), at perpendicular depth depth, its centre lateral units right of the ray. spriteInfo
     * [2],[3] size, [4],[5] the box that maps to 64 units, [6] x offset, [8] & 8 unshaded. Draws the
     * rows first..end-1 of this column and returns whether anything was drawn.
     */
    private static final boolean drawBillboard(int column, int sprite, int depth, int lateral, int eyeHeight, boolean centred, int first, int end) {
        if (sprite < 0 || sprite >= spriteInfo.length || spriteMask[sprite] == null || paletteCache[sprite] == null) {
            return false;
        }
        short[] info = spriteInfo[sprite];
        if (info[4] <= 0 || info[5] <= 0) {
            return false;
        }
        int texX = (info[2] >> 1) - info[6] - (lateral * info[4] >> 6);
        if (texX < 0 || texX >= info[2]) {
            return false;
        }
        if (depth < 1) {
            depth = 1;
        }
        if (depth >= fogTable.length) {
            depth = fogTable.length - 1;
        }
        int fog = fogTable[depth];
        int screenHeight = info[3] * fog / info[5];
        int bottom = (viewHeight >> 1) + (slopeTable[depth] * eyeHeight >> 6 + shiftBits);
        if (centred) {
            bottom += screenHeight >> 1;
        }
        int top = bottom - screenHeight;
        if (first < top) {
            first = top;
        }
        if (end > bottom) {
            end = bottom;
        }
        if (first >= end) {
            return false;
        }
        int shade = (info[8] & 8) != 0 ? 32 : scaleLight(fog);
        drawTexturedRow(frameBuffer, spriteMask[sprite], paletteCache[sprite], (first - 1) * rowStride + column, end * rowStride + column,
                first - top - 1, texX, info[2], shade, screenHeight, info[3]);
        return true;
    }

    /**
     * A cell object (cellGrid row tile, some segments empty) drawn like a wall face at depth depth:
     * its non-zero segments bottom-up from the floor eyeHeight below the eye, then its sprite;
     * rows first..end-1 only.
     */
    private static final void drawCellObject(int column, int depth, int eyeHeight, int tile, int texCol, int first, int end) {
        int stride = rowStride;
        int fog = fogTable[depth];
        int slope = slopeTable[depth];
        int segment = fog < scaleRows.length ? fog : scaleRows.length - 1;
        int shade = scaleLight(fog);
        int bottom = (viewHeight >> 1) + (slope * eyeHeight >> 6 + shiftBits);
        for (int i = 0; i < cellFieldCols; i++) {
            int tex = cellGrid[tile][i];
            int segEnd = bottom - i * segment;
            int segTop = segEnd - segment;
            int from = segTop > first ? segTop : first;
            int to = segEnd < end ? segEnd : end;
            if (tex != 0 && from < to) {
                copyRow(frameBuffer, palettes[tex], scaleRows[segment], (from - 1) * stride + column, to * stride + column,
                        from - segTop - 1, shiftTable[texCol], shade);
            }
        }
        drawCellSprite(frameBuffer, tile, bottom, texCol, slope, segment, end * stride + column, column, false,
                end * stride + column, (first - 2) * stride + column);
    }
}
