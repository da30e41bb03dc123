/*
 * Runs one level of a scrolling ride along a chain of tiles on a 176 by 204 screen. The
 * constructor loads the art and the course, and the caller then calls update() and paint(Graphics)
 * once per frame; both switch on state. Play moves from a tour of the course with tip panels (0),
 * to an intro descent with timed key prompts (1), the ride itself (2), a scrolling photo board
 * (3), the landing with its score tally (4), and the time-out box (5). Positions are fixed point
 * with 10 fractional bits, converted to screen pixels by toPixels and scaleFixed. Scores carry 8
 * more fractional bits. Board art, photos and score totals are static, so they outlive the
 * instance that filled them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class LevelScreen {

  /**
   * When set, the 4096 key mask in update() leaves straight to the menu, and scoreNow() reports
   * Integer.MAX_VALUE in place of the shown score.
   */
  public static boolean cheatMode = false;
  /**
   * Set by the constructor. It selects the palette, player icon, distance icon and
   * MainCanvas.tileSets entry, and it is packed into every photo.
   */
  public static int characterIndex;
  public static int sceneIndex;
  private int levelIndex;
  /**
   * Read from MainCanvas.stageIds for the level. Together with characterIndex it names the palette
   * resources, and it is packed into photos.
   */
  private static int stageId;
  /**
   * Row of body images the score board draws, 0 to 2. beginScore sets it from the meter fill and
   * loadStatic resets it to 0.
   */
  private static int boardVariant;
  public static LevelScreen instance;
  private GameUtils engine;
  /**
   * Assigned only by initDialog, initIntro, startBurst, beginScore, finishScore, startRope and
   * endLevel; update() and paint() switch on it.
   */
  private int state;
  /**
   * Sub-mode of the ride (state 2): 1 follows the path, 2 circles a cannon tile, 3 runs an aim
   * shot. updateTrails dispatches on it.
   */
  private int subState;

  // ==================== Sprite system ====================
  public GameImage[][] sprites;
  /**
   * Four ints per placed decoration: top-left x and y in fixed point, frame, and kind, where kind
   * minus one picks the row of sprites. Only the first spriteEntryCount ints are filled.
   */
  public int[] spriteData;
  /**
   * Three ints per marker: x, y, and the low two bits of the frame. A tile's action word keeps the
   * marker's offset here above its low byte.
   */
  public int[] markerData;
  public Sprite[] tiles;
  /**
   * Eight rows indexed by tile piece, all in fixed point from pipe.dat. loadTiles chains tiles
   * with rows 0 to 3, and advanceAlongPath passes indices 4 to 7 to getXAt and getYAt.
   */
  public int[][] tileMetrics;
  private int spriteEntryCount;
  /**
   * During the ride: stage within the current tile (0 and 1 are its two inner way points, 2 heads
   * for the next tile's base). While circling a cannon: the octagon point, 0 to 7.
   */
  private int pathMode;
  public int tileCount;
  /**
   * Anchor offsets per player frame from _objs.dat, in fixed point. drawPlayer and the particle
   * hit box subtract them from cameraX and cameraY.
   */
  public int[] tileOffsetX;
  public int[] tileOffsetY;
  private GameImage[] dockImages;
  /**
   * Index into dockImages, advanced and wrapped once per moveCamera call.
   */
  private int cloudFrame;
  private int playerFrame;
  /**
   * Player position in fixed point. moveCamera eases it toward targetX and targetY, which the path
   * code moves by exactly the speed.
   */
  private int cameraX;
  private int cameraY;
  private int velX;
  private int velY;
  /**
   * Size of the current player frame in fixed point, refreshed by setPlayerFrame. Used for the
   * particle hit box and the width of the spray.
   */
  private int viewWidth;
  private int viewHeight;

  // ==================== Gauge/HUD sprites ====================
  private GameImage[] gaugeNumbers;
  public GameImage[] arrows;
  private GameImage[] hudFrames;
  private GameImage crossSprite;
  /**
   * Offset into slotData (a multiple of 7) of the slot that receives key presses, or -1 when no
   * slot is selected.
   */
  private int selectedSlot;
  /**
   * Ten slots of seven ints, laid out as the comment on allocSlot gives. A slot is free when its
   * timer is below -8.
   */
  private int[] slotData;
  /**
   * Five entries each, filled by the constructor. X offsets at indices 1 and 3 are minus and plus
   * one arrow width; y offsets at 0 and 2 are plus and minus one arrow height; the rest are 0.
   */
  public static byte[] frameOffsetX;
  public static byte[] frameOffsetY;

  // ==================== Intro sequence ====================
  private static final short[][] startPoints = {{-550, 2, -450, 2, -360, 2, -280, 2, -210, 2, -150, 2, -100, 2, -50, 2},
      {-550, 2, -450, 4, -360, 2, -280, 2, -210, 4, -150, 4, -100, 2, -50, 4},
      {-550, 2, -450, 2, -360, 3, -280, 1, -210, 1, -150, 4, -100, 2, -50, 4}};
  private int startY;
  /**
   * Frame indices into sprites[0]: introFrames loop during the descent, and walkFrames loop while
   * walking on.
   */
  private static final byte[] introFrames = {32, 33, 34, 37, 36, 35, 36, 37, 34, 33};
  private static final byte[] walkFrames = {38, 39, 40, 39};
  private int introStep;
  private int animFrame;
  private int stepCounter;
  private int animTimer;
  private GameImage waveImage;
  private int introPhase;
  private int waveOffset;
  /**
   * Twenty-four blocks of four ints, as the comment on initWaves gives. Set to null once every
   * block has left the screen.
   */
  private int[] waveData;
  private int waveW;
  private int waveH;

  // ==================== Level state ====================
  private static final int maxSpeed;
  private int targetSpeed;
  /**
   * Distance covered per tick in fixed point. Outside a boost, setSpeed keeps it between 6144 and
   * 12288.
   */
  private int speed;
  private int boostTime;
  private int targetAngle;
  private Sprite currentTile;
  private int tileIndex;
  private int targetX;
  private int targetY;
  private int tilesVisited;
  /**
   * Two ints per sceneIndex: the score goal, then the time limit in seconds. Scene 0 needs 60000
   * points within 75 seconds.
   */
  public static final int[] levelTimes;
  /**
   * Points for the four timing grades, from best to worst, before the combo multiplier and the
   * 8-bit shift.
   */
  private static final int[] scoreTable;
  private int comboCount;
  /**
   * Total on screen, with 8 fractional bits. Each tick updateScoreDisplay moves it a quarter of
   * the gap toward totalScore(), and at least 1.
   */
  private static long shownScore;
  /**
   * Ticks left to blink bonusValue under the score, or -1 when idle.
   */
  public static int bonusTimer;
  public static int bonusValue;
  /**
   * Four score buckets with 8 fractional bits: 0 for type 2 slots, 1 for type 1 slots and cannon
   * roll-ups, 2 for type 0 slots, 3 for meter gains. The end tally lists buckets 0 to 2 on their
   * own lines.
   */
  private static int[] scoreParts;
  /**
   * View offset in fixed point, added to world positions when drawing. smoothCamera springs it
   * toward targetViewX and targetViewY.
   */
  private int smoothX;
  private int smoothY;
  private int smoothVx;
  private int smoothVy;
  private int targetViewX;
  private int targetViewY;
  private Sprite focusSprite;
  /**
   * Range of tiles found on screen by updateVisibility. drawTiles paints from nearIndex down to
   * farIndex.
   */
  private int farIndex;
  private int nearIndex;
  /**
   * One hundred entries from the !tan resource. angleTo reads them at row times 10 plus column.
   */
  private byte[] angleTable;
  /**
   * 360 entries built by buildSinTable and read by cosFixed and sinFixed.
   */
  public static short[] sinTable;
  /**
   * Read from the level file. initPhotos creates this many photo rows.
   */
  public int layerCount;
  private GameImage viewImage;
  /**
   * Four pieces of cam_splash. drawBackdrop animates pieces 2 and 3 at the left splash x and
   * pieces 0 and 1 at the mirrored right x.
   */
  private static GameImage[] camSplashes;
  /**
   * Four splashes, each as x, y, frame (-1 when free) and tick count. Static, so takePhoto and
   * loadPhoto can copy all 16 ints into and out of a photo.
   */
  private static int[] splashSlots;
  /**
   * Photo board step: 0 scrolls with the shutter available, 1 is a white flash, 2 pauses without
   * the viewfinder, 3 scrolls after the shot.
   */
  private int scoreState;
  private int scoreShown;
  /**
   * Top of the score board in fixed point, advanced by scoreStep each tick. Static so that a photo
   * can restore it.
   */
  private static int scoreStart;
  private int scoreStep;
  private GameImage panelImage;
  private GameImage fillImage;
  private GameImage[] dripFrames;
  private GameImage[] topFrames;
  /**
   * Meter fill shown and meter fill earned, both from 0 to 10000. The drip animation carries
   * displayScore up toward targetScore.
   */
  private int displayScore;
  private int targetScore;
  /**
   * Bit 1 plays the drip frames at the top of the meter, and bit 2 drops the drip toward the fill
   * level; 0 when idle.
   */
  private int dripMode;
  private int dripFrame;
  private int dripOffset;
  private static final byte[] dripFrameTable;
  private int topFrame;
  /**
   * Set by setWind from the level file's two wind bytes. shotPower is the meter gain for each
   * burst particle that hits the player, and fireDelay scales the cannon's meter bonus.
   */
  private int shotPower;
  private int fireDelay;
  private GameImage[] trailImages;
  private static final byte[] trailFrameTable;
  /**
   * Ten trail marks of three ints, as the comment on initTrails gives, written round-robin at
   * trailHead.
   */
  private int[] trailPoints;
  private int trailCount;
  private int trailHead;
  /**
   * Read at levelIndex * 4. Both the cannon slots and the tour's cannon preview take their four
   * codes from here.
   */
  private static final int[] arrowFrames;
  /**
   * Completed laps of the octagon around the cannon tile. Each lap shrinks the circle and speeds
   * the spiral; three laps end the cannon.
   */
  private int aimCount;
  private GameImage[] spiralFrames;
  private int spiralIndex;
  private int spiralTimer;
  private int pulseIndex;
  /**
   * Frame of trailImages for each tick of the pulse drawn on a cannon tile after it fires.
   */
  private static final byte[] pulseTable;
  /**
   * slotData offsets of the four cannon slots, in the order the octagon walk reaches them.
   */
  private int cannonA;
  private int cannonB;
  private int cannonC;
  private int cannonD;
  /**
   * Cannon roll-up: rollupScore grows by rollupStep while rollupTimer counts down, is banked when
   * the timer reaches 0, and blinks on screen until the timer reaches -20.
   */
  private int rollupScore;
  private int rollupTimer;
  private int rollupStep;
  /**
   * Reset to 8192 at each cannon. Type 1 hits raise it and misses lower it, and it sets how much
   * the roll-up pays.
   */
  private int bonusScroll;
  private Sprite hoverSprite;
  /**
   * Two pools of 24 particles of eight ints each, as the comment on addParticle gives. dustB is
   * drawn under the player and dustA over it.
   */
  private int[] dustA = new int[192];
  private int[] dustB = new int[192];
  private int aimShot;
  private int aimX;
  private int aimY;
  private int aimAngle;
  private int burstTimer;
  /**
   * Pixel step between dialog lines. panelHeight fits three lines with 5 pixels of padding above
   * and below.
   */
  public static final int lineStep;
  private static final int panelHeight;
  private GameImage[] hudImages;
  private int dialogState;
  private int dialogTint;
  private int dialogPos;
  private int scrollPos;
  private String[] dialogLines;
  private int lineTimer;
  private Sprite dialogSprite;
  /**
   * Static, so each tip appears at most once while the class stays loaded, across levels and
   * restarts.
   */
  private static boolean shownCannonTip;
  private static boolean shownPhotoTip;
  private static boolean shownAimTip;
  private static boolean shownArrowTip;
  private int dialogMode;
  private GameImage clockIcon;
  private GameImage playerIcon;
  private GameImage distRed;
  private GameImage distBlue;
  private GameImage[] distIcons;
  /**
   * Panel slide: 0 hidden, 10 fully shown, 1 to 9 moving onto the screen, -1 to -9 moving off it.
   */
  private int slideDir;
  /**
   * Milliseconds left. updateEndTimer subtracts 30 each tick.
   */
  private int timeLeft;
  /**
   * Lines, ticks left (14 at the start) and color of the message at the bottom. toastHold freezes
   * the countdown.
   */
  private String[] toastLines;
  private int toastTimer;
  private int toastColor;
  private boolean toastHold;
  /**
   * Background colors, indexed by tile set, or by characterIndex when the character has no tile
   * set.
   */
  private static final int[] bgColors;
  private GameImage[] tileImages;
  /**
   * Tile maps for drawMap. bgMapA wraps above the course, bgMapB (the level's .map file) wraps
   * over it, and bgMapC is the block at the end, whose 12 and 13 entries updateBgMap swaps.
   */
  private static final byte[] bgMapA;
  private static byte[] bgMapB;
  private static byte[] bgMapC;
  /**
   * Column and row counts of the three maps, as pairs for layers 0, 1 and 2.
   */
  private static final byte[] bgMapSize;
  private static final int tileSize;
  /**
   * Pixel position of the bgMapC block relative to the world origin, set in the constructor from
   * the last tile.
   */
  private int cannonOffX;
  private int cannonOffY;
  private static final int bgOffX;
  public static int[] levelStates;
  public static int photoCount;
  /**
   * One row of 18 ints per photo: packed id, scoreStart, then the 16 splashSlots values.
   */
  private static int[][] photos;
  private GameImage[] girlFrames;
  /**
   * ropeState 0 falls toward ropeEnd and ropeState 1 has landed. showScoreLine later reuses
   * ropeEnd as the height of the white bars in the score box.
   */
  private int ropeState;
  private int ropeEnd;
  private int mapTimer;
  private int swingA;
  private int swingB;
  /**
   * Score box step: -1 not shown yet, 0 opening, 1 counting lines, 2 showing the rating.
   */
  private int endState;
  private int boxWidth;
  private int boxHeight;
  private int lineX;
  /**
   * Running total shown on the first line of the score box.
   */
  private int bonusCheck;
  private String endMessage;
  /**
   * Static board art from loadStatic: three header images, and six body images in two rows of
   * three variants.
   */
  private static GameImage[] headerImages;
  private static GameImage[] bodyImages;

  static {
    maxSpeed = divFixed(1024, 20480);
    levelTimes = new int[]{60000, 75, 100000, 80, 93000, 85, 70000, 65, 80000, 70, 100000, 80, 60000, 70, 50000, 70, 90000,
        85};
    scoreTable = new int[]{1000, 650, 400, 100};
    splashSlots = new int[16];
    dripFrameTable = new byte[]{0, 0, 1, 1, 2, 2, 0, 0};
    trailFrameTable = new byte[]{1, 0, 0, 1, 1, 1, 2, 2, 2, 2};
    arrowFrames = new int[]{4, 4, 4, 4, 4, 3, 4, 1, 0, 3, 2, 1};
    pulseTable = new byte[]{1, 1, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2};
    // The default font's height plus one pixel, so panelHeight holds three lines with 5 pixels of
    // padding above and below.
    lineStep = MainCanvas.defaultFont.getHeight() + 1;
    panelHeight = 10 + lineStep * 3;
    bgColors = new int[]{15779433, 49682, 15786204};
    bgMapA = new byte[]{0, 1, 0, 1, 2, 2, 0, 1, 0, 1, 1, 0, 1, 0, 2, 2, 1, 0, 1, 0};
    bgMapC = new byte[]{2, 3, 4, 5, 5, 5, 5, 6, 2, 2, 7, 13, 13, 13, 13, 13, 8, 2, 2, 7, 13, 13, 13, 12, 13, 8, 2, 2,
        7, 13, 13, 13, 13, 13, 8, 2, 2, 7, 13, 12, 13, 13, 13, 8, 2, 2, 7, 13, 13, 13, 13, 13, 8, 2, 2, 7, 13,
        13, 13, 13, 13, 8, 2, 2, 7, 13, 13, 13, 13, 13, 8, 2, 2, 7, 13, 13, 13, 13, 13, 8, 2, 2, 9, 10, 10, 10,
        10, 10, 11, 2};
    bgMapSize = new byte[]{10, 2, 26, 38, 9, 10};
    tileSize = MainCanvas.tileSize;
    // Moves the 10-column layer 0 left by half its width so that it centers on world x 0.
    bgOffX = -(tileSize * bgMapSize[0] >> 1);
    levelStates = new int[]{0, -1, -1, 0, -1, -1, 0, -1, -1};
  }

  /**
   * Loads in dependency order. _objs.dat fills sprites before the level file's entries index into
   * them, and pipe.dat sets tileMetrics before loadTiles chains tiles with it. The arrows must
   * exist before frameOffsetX and frameOffsetY, and the tiles before cannonOffX and cannonOffY.
   * startLevel runs last.
   */
  public LevelScreen(GameUtils engine, int levelIndex, int characterIndex) {
    this.engine = engine;
    instance = this;
    GameUtils.setLoadingText("5%");
    GameUtils.setResourcePath("/res_1.pak");
    angleTable = GameUtils.loadResource("!tan");
    GameUtils.setLoadingText("10%");
    LevelScreen.characterIndex = characterIndex;
    this.levelIndex = levelIndex;
    stageId = MainCanvas.stageIds[levelIndex];
    GameUtils.setLoadingText("15%");
    // Scene index is 3*character + level, and it selects the level file, title text and time pair.
    sceneIndex = 3 * LevelScreen.characterIndex + levelIndex;
    GameUtils.setLoadingText("20%");
    // Per-level map (levelIndex + ".map") that drawMap paints as layer 1.
    bgMapB = GameUtils.loadResource(levelIndex + ".map");
    GameUtils.setLoadingText("25%");
    GameUtils.setLoadingText("30%");
    this.loadObjects(GameUtils.loadResource("_objs.dat"));
    GameUtils.setLoadingText("35%");
    GameImage[] pieces = this.loadPipes(GameUtils.loadResource("pipe.dat"));
    GameUtils.setLoadingText("40%");
    // Level file names count from 1, so sceneIndex 0 reads l1.dat.
    this.loadTiles(pieces, GameUtils.loadResource("l" + (sceneIndex + 1) + ".dat"));
    GameUtils.setLoadingText("45%");
    this.initTrails();
    GameUtils.setLoadingText("50%");
    camSplashes = new GameImage("cam_splash").splitByWidth(4);
    viewImage = new GameImage("cam_view");
    clockIcon = new GameImage("clock");
    GameUtils.setLoadingText("55%");
    System.gc();
    distBlue = new GameImage("dist_blue");
    distIcons = new GameImage("dist_icon").splitByWidth(3);
    distRed = new GameImage("dist_red");
    GameUtils.setLoadingText("63%");
    // With MainCanvas.soundOn clear, the ten arrow images are cut from one sheet in ten equal
    // columns. Otherwise they come from ten separate files, each with capturePixels called on it.
    if(!MainCanvas.soundOn) {
      GameImage sheet = new GameImage("gauge_arrows");
      arrows = sheet.splitGrid(sheet.regionWidth / 10, sheet.regionHeight);
    } else {
      arrows = new GameImage[10];
      for(int i = 0; i < arrows.length; ++i) {
        arrows[i] = new GameImage("gauge_arrows_" + i);
        arrows[i].capturePixels(0, 0);
      }
    }
    GameUtils.setLoadingText("65%");
    crossSprite = new GameImage("gauge_cross");
    crossSprite.capturePixels(0, 0);
    // The same choice for the digit images, keyed on MainCanvas.vibrateOn.
    if(!MainCanvas.vibrateOn) {
      GameImage sheet = new GameImage("gauge_numbers");
      gaugeNumbers = sheet.splitGrid(sheet.regionWidth / 10, sheet.regionHeight);
    } else {
      gaugeNumbers = new GameImage[10];
      for(int i = 0; i < gaugeNumbers.length; ++i) {
        gaugeNumbers[i] = new GameImage("gauge_numbers_" + i);
        gaugeNumbers[i].capturePixels(0, 0);
      }
    }
    hudFrames = new GameImage("gauge_splash").splitByWidth(3);
    GameUtils.setLoadingText("70%");
    frameOffsetX = new byte[5];
    frameOffsetX[1] = (byte) -arrows[0].regionWidth;
    frameOffsetX[3] = (byte) arrows[0].regionWidth;
    frameOffsetY = new byte[5];
    frameOffsetY[0] = (byte) arrows[0].regionHeight;
    frameOffsetY[2] = (byte) -arrows[0].regionHeight;
    dockImages = new GameImage("girlfeet").splitByWidth(3);
    playerIcon = new GameImage("p" + LevelScreen.characterIndex);
    GameUtils.setLoadingText("75%");
    System.gc();
    hudImages = new GameImage("panel").splitByWidth(5);
    spiralFrames = new GameImage("spiral").splitByWidth(4);
    GameUtils.setLoadingText("80%");
    trailImages = new GameImage("splash1").splitByWidth(3);
    // Fourteen tile images, t<set>-a through t<set>-n, load only when the character has a tile
    // set. drawMapBlock and drawTileBlock index them by map value.
    if(MainCanvas.tileSets[LevelScreen.characterIndex] != -1) {
      tileImages = new GameImage[14];
      char suffix = 'a';
      for(int i = 0; i < tileImages.length; ++i) {
        tileImages[i] = new GameImage("t" + MainCanvas.tileSets[LevelScreen.characterIndex] + "-" + suffix);
        ++suffix;
      }
    }
    GameUtils.setLoadingText("85%");
    fillImage = new GameImage("wet_blue");
    dripFrames = new GameImage("wet_drip").splitByWidth(4);
    topFrames = new GameImage("wet_top").splitByWidth(3);
    panelImage = new GameImage("wet_yellow");
    GameUtils.setLoadingText("90%");
    // Places the end block from the last tile: centered on the tile's x, with its top one tile
    // above the tile's bottom.
    Sprite tile = this.tiles[this.tileCount - 1];
    cannonOffX = toPixels(tile.baseX) - (tileSize * bgMapSize[4] >> 1);
    cannonOffY = toPixels(tile.baseY + tile.boundTop - scaleFixed(tileSize));
    GameUtils.setLoadingText("95%");
    this.startLevel(false);
    GameUtils.setLoadingText("100%");
  }

  /**
   * Resets per-run state. Without restart it opens the course tour; with restart it goes straight
   * to the intro through exitLevel and skips the dispatch.
   */
  public final void startLevel(boolean restart) {
    GameUtils.setResourcePath("/res_1.pak");
    if(MainCanvas.bitmapFont) {
      GameUtils.loadFont(GameUtils.loadResource("_gf.bft"), GameUtils.loadResource("_gf.png"));
    } else {
      GameUtils.lineHeight = MainCanvas.fontHeight;
    }
    GameUtils.clearKeys();
    speed = 0;
    hoverSprite = null;
    tilesVisited = 0;
    resetScore();
    currentTile = tiles[0];
    tileIndex = 0;
    pathMode = 0;
    rollupTimer = -20;
    pulseIndex = -1;
    initPhotos();
    focusSprite = null;
    smoothX = 0;
    smoothY = 0;
    smoothVx = 0;
    smoothVy = 0;
    targetViewX = 0;
    targetViewY = 0;
    nearIndex = 0;
    farIndex = 0;
    // The time limit is the second int of the scene's pair. For scene 0 this is 75 * 1000 = 75000
    // ms.
    timeLeft = levelTimes[(sceneIndex << 1) + 1] * 1000;
    // Hides the panel at once; the intro slides it back on.
    setSlideIn(true);
    if(!restart) {
      initDialog();
    } else {
      exitLevel();
    }
    if(!restart) {
      MainCanvas.dispatch(3, 1 + characterIndex);
    }
  }

  /**
   * Runs one tick. The cheat and pause keys are checked first and end the tick when taken. The
   * current state's steps run next. Tile visibility is refreshed afterwards, except in the photo
   * state or once smoothY reaches 208896 (204 << 10).
   */
  public final void update() {
    if(cheatMode && GameUtils.consumeKeys(4096)) {
      this.exitToMenu();
      return;
    }
    // The landing and the time-out box read keys 16 and 64 themselves, so pause is not offered
    // there.
    if(this.state != 4 && this.state != 5 && GameUtils.consumeKeys(128)) {
      this.pause();
      return;
    }
    switch(this.state) {
      case 0:
        this.updateDialog();
        break;
      case 1:
        this.updateIntro();
        this.smoothCamera();
        this.updateDialogFade();
        this.updateSlide();
        break;
      case 2:
        this.tickSlots();
        this.updateTrails();
        this.updateSlide();
        this.updateEndTimer();
        break;
      case 3:
        this.updateScore();
        this.tickToast();
        break;
      case 4:
        this.updateRope();
        break;
      case 5:
        this.updateSlide();
        this.updateEnd();
        break;
      default:
        break;
    }
    if(this.tiles != null && this.state != 3 && this.smoothY < 208896) {
      this.updateVisibility();
    }
  }

  /**
   * Draws the current state. overlay selects what GameUtils.drawSoftKeys shows; in state 4 it
   * stays 0 until the score box has started counting.
   */
  public final void paint(Graphics g) {
    int overlay = 0;
    switch(this.state) {
      case 0:
        this.drawHud(g);
        overlay = 68;
        break;
      case 1:
        this.drawSky(g);
        this.drawSprites(g);
        this.drawFrame(g);
        overlay = 4;
        break;
      case 2:
        this.drawScene(g);
        this.drawSlots(g);
        this.drawPanel(g);
        overlay = 4;
        break;
      case 3:
        this.drawScoreScene(g);
        this.drawToast(g);
        overlay = 4;
        break;
      case 4:
        this.drawRope(g);
        if(this.endState != 2 && this.endState != 1) {
          break;
        }
        overlay = 2;
        break;
      case 5:
        this.drawScene(g);
        this.drawSlots(g);
        this.drawPanel(g);
        this.drawEnd(g);
        overlay = 2;
        break;
      default:
        break;
    }
    GameUtils.drawSoftKeys(g, overlay);
  }

  /**
   * Sets the player frame and recomputes viewWidth and viewHeight from its image in fixed point.
   * Does nothing while sprites is unloaded, between reload and loadAssets.
   */
  private void setPlayerFrame(int frame) {
    if(sprites != null) {
      playerFrame = frame;
      viewWidth = scaleFixed(sprites[0][playerFrame].regionWidth);
      viewHeight = scaleFixed(sprites[0][playerFrame].regionHeight);
    }
  }

  /**
   * At speeds over 9216, with a heading from 45 to 135 and the player trailing the path target by
   * more than a quarter of its height, draws a dockImages frame at the target first. The player
   * frame is then drawn over it, shifted by the frame's anchor.
   */
  private void drawPlayer(Graphics g) {
    if(speed > 9216 && targetAngle >= 45 && targetAngle <= 135 && Math.abs(cameraY - targetY) > viewHeight >> 2) {
      int offsetX = toPixels(targetX + smoothX) - (dockImages[cloudFrame].regionWidth >> 1);
      int offsetY = toPixels(targetY + smoothY) - (dockImages[cloudFrame].regionHeight >> 1) - (dockImages[cloudFrame].regionHeight >> 2);
      dockImages[cloudFrame].draw(g, offsetX, offsetY);
    }
    sprites[0][playerFrame].draw(g, toPixels(cameraX - tileOffsetX[playerFrame] + smoothX), toPixels(cameraY - tileOffsetY[playerFrame] + smoothY));
  }

  /**
   * Eases the player toward the path target. Each tick covers a quarter of the gap, or half during
   * a boost above 12288. An axis snaps once both values lie in the same 1024-wide cell. Example: a
   * gap of 8192 with shift 2 moves 2048. The frame then faces along the remaining gap.
   */
  private void moveCamera() {
    int shift = boostTime > 0 && speed > 12288 ? 1 : 2;
    velX = -(cameraX - targetX >> shift);
    velY = -(cameraY - targetY >> shift);
    cameraX += velX;
    cameraY += velY;
    if(cameraX >> 10 == targetX >> 10) {
      cameraX = targetX;
    }
    if(cameraY >> 10 == targetY >> 10) {
      cameraY = targetY;
    }
    setPlayerFrame(angleToFrame(angleTo(cameraX, cameraY, targetX, targetY)));
    if(++cloudFrame >= dockImages.length) {
      cloudFrame = 0;
    }
  }

  /**
   * Outside a boost, clamps to 6144 to 12288. During a boost only the floor applies, so a boost
   * can run above 12288.
   */
  private void setSpeed(int value) {
    if(boostTime > 0) {
      speed = Math.max(value, 6144);
      return;
    }
    speed = Math.min(Math.max(value, 6144), 12288);
  }

  /**
   * Jumps to boostSpeed for duration ticks. The previous speed goes to targetSpeed, and
   * updateSpeedStep walks back to it at 2048 per tick.
   */
  private void setSpeedTimed(int duration, int boostSpeed) {
    targetSpeed = speed;
    speed = boostSpeed;
    boostTime = duration;
  }

  /**
   * Emits kind 2 spray into dustB from the player, along targetAngle with ±9 degrees of spread and
   * the y velocity negated. The count is (speed - 6144) >> 11, clamped to 2 to 4: speed 12288
   * gives 3 and 8192 gives 1, raised to 2. Above 8192 it also sprays half as many (at least 2)
   * into dustA from the path target, with ±70 degrees of spread.
   */
  private void spawnSpray() {
    int count = Math.max(2, speed - 6144 >> 10 >> 1);
    if(count > 4) {
      count = 4;
    }
    for(int i = 0; i < count; ++i) {
      int angle = normAngle(targetAngle + GameUtils.randomSigned(9));
      int life = 3072 + GameUtils.randomInt(1024);
      int force = (speed >> 3) + GameUtils.randomInt(512);
      int posX = cameraX;
      int posY = cameraY;
      // The spread runs along the frame's narrower side.
      if(viewWidth < viewHeight) {
        posX += GameUtils.randomSigned(viewWidth >> 2);
      } else {
        posY += GameUtils.randomSigned(viewHeight >> 2);
      }
      int dx = mulShift(sinFixed(angle), force);
      int dy = -mulShift(cosFixed(angle), force);
      addParticle(dustB, 2, posX, posY, dx, dy, life, 256);
    }
    if(speed > 8192) {
      int count2 = Math.max(2, count >> 1);
      for(int i = 0; i < count2; ++i) {
        int angle = normAngle(targetAngle + GameUtils.randomSigned(70));
        int life = 3072 - GameUtils.randomInt(512);
        int force = (speed >> 2) + GameUtils.randomInt(512);
        int centerX = targetX;
        int centerY = targetY;
        if(viewWidth < viewHeight) {
          centerX += GameUtils.randomSigned(viewWidth >> 3);
        } else {
          centerY += GameUtils.randomSigned(viewHeight >> 3);
        }
        int dx = mulShift(sinFixed(angle), force);
        int dy = -mulShift(cosFixed(angle), force);
        addParticle(dustA, 2, centerX, centerY, dx, dy, life, 256);
      }
    }
  }

  // Each slot is 7 ints: x, y, result|ticks<<8, action code, timer, type, flags
  public final int allocSlot(int type, int actionCode, int px, int py) {
    if(slotData == null) {
      clearSlots();
    }
    int flags = 0;
    if(type != 2 && type != 1) {
      if(type == 3) {
        flags = 2;
      }
    } else {
      flags = 1;
    }
    for(int i = 0; i < slotData.length; i += 7) {
      if(slotType(i) == 3) {
        slotData[i] = px;
        slotData[i + 1] = py;
        slotData[i + 2] = 0;
        slotData[i + 3] = actionCode;
        slotData[i + 5] = type;
        slotData[i + 6] = flags;
        setSlotState(i, (flags & 2) != 0 ? 1 : 0);
        return i;
      }
    }
    return -1;
  }

  /**
   * Frees all ten slots, creating the array on first use, drops the selection and clears pending
   * keys.
   */
  private void clearSlots() {
    if(slotData == null) {
      slotData = new int[70];
    }
    for(int i = 0; i < slotData.length; i += 7) {
      setSlotState(i, 3);
    }
    selectedSlot = -1;
    GameUtils.clearKeys();
  }

  /**
   * One tick for every slot. A slot showing a result counts its display ticks (field 2 above the
   * low byte) down and is freed at zero. Otherwise the selected slot of type 0 or 1 reads a key,
   * and every live slot's timer moves according to its flags.
   */
  private void tickSlots() {
    for(int i = 0; i < slotData.length; i += 7) {
      if((slotData[i + 2] & 0xff) != 0) {
        int ticks = slotData[i + 2] >> 8;
        ticks--;
        slotData[i + 2] = slotData[i + 2] & 0xff | ticks << 8;
        if(ticks == 0) {
          setSlotState(i, 3);
        }
      } else {
        int type = slotType(i);
        if(type != 3) {
          switch(type) {
            case 0:
            case 1: {
              int result;
              if(selectedSlot == i && (result = keyFlag(slotData[i + 3])) != 0) {
                // A key during the approach (type 0) always records result 2. Inside the window,
                // keyFlag's 1 or 3 is kept. 0x900 sets 9 display ticks.
                slotData[i + 2] = type == 0 ? 2 : result;
                slotData[i + 2] |= 0x900;
                applyHit(i);
                setSlotState(i, 2);
              }
              break;
            }
            default:
              break;
          }
          // Flag 2 wraps the timer from 0 back to 8, so an aim slot stays in its window. Flag 1
          // will not step from 9 to 8, so the slot waits at the end of its approach until
          // setSlotState(i, 1). Other slots count straight down.
          if((slotData[i + 6] & 2) != 0) {
            if(--slotData[i + 4] == 0) {
              slotData[i + 4] = 8;
            }
          } else if((slotData[i + 6] & 1) != 0) {
            if(slotData[i + 4] - 1 != 8) {
              slotData[i + 4]--;
            }
          } else {
            slotData[i + 4]--;
          }
          int newType;
          // A selected slot that has just run out of its window (type 2) is scored as a miss
          // through applyHit with result 0. One that has just become free only loses the
          // selection.
          if((newType = slotType(i)) != type && (newType == 2 || newType == 3) && selectedSlot == i) {
            selectedSlot = -1;
            if(newType == 2) {
              applyHit(i);
            }
          }
        }
      }
    }
  }

  /**
   * Draws each live slot, offset by the view. Result 1 plays hudFrames, results 2 and 3 blink the
   * cross, and a slot with no result is drawn by its type.
   */
  private void drawSlots(Graphics g) {
    for(int i = 0; i < slotData.length; i += 7) {
      int type;
      if((type = slotType(i)) != 3) {
        int x = slotData[i] + toPixels(smoothX);
        int y = slotData[i + 1] + toPixels(smoothY);
        int result;
        if((result = slotData[i + 2] & 0xff) != 3 && result != 2) {
          if(result == 1) {
            int frame;
            // (9 - ticks) >> 1 picks the frame: ticks 9 and 8 give 0, 7 and 6 give 1, 5 and 4 give
            // 2. Later ticks give 3 or more and draw nothing. The digit shows only on frame 0.
            if((frame = 9 - (slotData[i + 2] >> 8 & 0xff) >> 1) < hudFrames.length) {
              GameImage splash = hudFrames[frame];
              splash.draw(g, x - (splash.regionWidth >> 1), y - (splash.regionHeight >> 1));
              if(frame == 0) {
                GameImage digit = gaugeNumbers[MainCanvas.arrowDigits[slotData[i + 3]]];
                digit.drawScaled(g, x - (digit.scaledWidth >> 1), y - (digit.scaledHeight >> 1) - 1);
              }
            }
          } else if(result == 0) {
            int time = slotData[i + 4];
            int code = slotData[i + 3];
            switch(type) {
              case 0: {
                // Approach: the timer runs from 13 down to 9, so grow runs from 1 to 5, and the
                // arrow scales from (1024 / 5) * 100 >> 10 = 19 up to 100 percent.
                int grow = 13 - time + 1;
                int scale = (grow << 10) / 5 * 100 >> 10;
                arrows[code << 1].selectScale(scale);
                drawArrow(g, x, y, code, 20);
                break;
              }
              case 1: {
                // Window: the timer runs from 8 down to 1. The digit's scale grows with the
                // distance from 8; timer 1 gives (7168 / 8) * 100 >> 10 = 87, doubled to 174, for
                // 274 percent.
                int distance = Math.abs(time - 8);
                int extra = Math.min(200, (distance << 10) / 8 * 100 >> 10 << 1);
                arrows[code << 1].selectScale(100);
                gaugeNumbers[MainCanvas.arrowDigits[code]].selectScale(100 + extra);
                drawArrow(g, x, y, code, 12);
                break;
              }
              case 2: {
                // Expired: a timer from 0 down to -8 shrinks the cross from 100 to 0 percent.
                int shrink = 8 + time;
                int scale = (shrink << 10) / 8 * 100 >> 10;
                crossSprite.selectScale(scale);
                crossSprite.drawScaled(g, x - (crossSprite.scaledWidth >> 1), y - (crossSprite.scaledHeight >> 1));
                break;
              }
              default:
                break;
            }
          }
        } else {
          int ticks = slotData[i + 2] >> 8 & 0xff;
          // blink the cross while the result is shown
          if((ticks & 2) != 0) {
            crossSprite.draw(g, x - (crossSprite.regionWidth >> 1), y - (crossSprite.regionHeight >> 1));
          }
        }
      }
    }
  }

  /**
   * Derives a slot's phase from its timer alone: above 8 is approaching (0), 1 to 8 is in the
   * window (1), -8 to 0 is expired (2), below -8 is free (3).
   */
  private int slotType(int index) {
    int timer = slotData[index + 4];
    if(timer < -8) {
      return 3;
    }
    if(timer <= 0) {
      return 2;
    }
    if(timer <= 8) {
      return 1;
    }
    return 0;
  }

  /**
   * Moves a slot to a phase by setting its timer. State 3 sets -9 and clears the result. State 0
   * sets 13 and takes the selection if none is held, but only when the slot is not already
   * approaching. State 1 sets 8, selects the slot and expires any other slot in its window. State
   * 2 sets 0.
   */
  private void setSlotState(int index, int state) {
    if(state == 3) {
      slotData[index + 4] = -9;
      slotData[index + 2] = 0;
      if(selectedSlot == index) {
        selectedSlot = -1;
        return;
      }
    } else if(state == 0) {
      if(slotType(index) != state) {
        slotData[index + 4] = 13;
        if(selectedSlot == -1) {
          GameUtils.clearKeys();
          selectedSlot = index;
          return;
        }
      }
    } else {
      if(state == 1) {
        selectedSlot = index;
        for(int i = 0; i < slotData.length; i += 7) {
          if(slotType(i) == 1 && i != index) {
            setSlotState(i, 2);
          }
        }
        slotData[index + 4] = 8;
        return;
      }
      if(state == 2) {
        // When a selected cannon slot (type 1) expires, the selection passes on in the order A, B,
        // C, D, A, so the next cannon receives keys.
        if(slotData[index + 5] == 1) {
          if(selectedSlot == index) {
            if(index == cannonA) {
              selectedSlot = cannonB;
            } else if(index == cannonB) {
              selectedSlot = cannonC;
            } else if(index == cannonC) {
              selectedSlot = cannonD;
            } else {
              selectedSlot = cannonA;
            }
          }
        } else if(selectedSlot == index) {
          selectedSlot = -1;
        }
        slotData[index + 4] = 0;
      }
    }
  }

  /**
   * Flag 8 picks the second image of the arrow's pair (index code * 2 + 1) and puts the digit on
   * top. Flag 4 draws at the selected scale, otherwise at natural size; both are centered on (x,
   * y), with the digit one pixel higher. Flags 20 give a scaled arrow without a digit, 12 a scaled
   * arrow with one, and 10 a natural-size arrow with one.
   */
  public final void drawArrow(Graphics graphics, int x, int y, int arrowType, int flags) {
    int i1 = (flags & 8) != 0 ? 1 : 0;
    GameImage arrowImage = arrows[i1 + (arrowType << 1)];
    if((flags & 4) != 0) {
      arrowImage.drawScaled(graphics, x - (arrowImage.getCurrentWidth() >> 1), y - (arrowImage.getCurrentHeight() >> 1));
    } else {
      arrowImage.draw(graphics, x - (arrowImage.regionWidth >> 1), y - (arrowImage.regionHeight >> 1));
    }
    if((flags & 8) != 0) {
      GameImage numImage = gaugeNumbers[MainCanvas.arrowDigits[arrowType]];
      if((flags & 4) != 0) {
        numImage.drawScaled(graphics, x - (numImage.getCurrentWidth() >> 1), y - (numImage.getCurrentHeight() >> 1) - 1);
        return;
      }
      numImage.draw(graphics, x - (numImage.regionWidth >> 1), y - (numImage.regionHeight >> 1) - 1);
    }
  }

  /**
   * Consumes the first pressed key among masks 1, 8, 2 and 4, then 16, which stand for arrow codes
   * 0 to 4 in that order. Returns 1 when the key matches arrowType, 3 for any other of these keys,
   * and 0 when none is pressed.
   */
  private int keyFlag(int arrowType) {
    if(GameUtils.consumeKeys(1)) {
      if(arrowType == 0) {
        return 1;
      }
      return 3;
    }
    if(GameUtils.consumeKeys(8)) {
      if(arrowType == 1) {
        return 1;
      }
      return 3;
    }
    if(GameUtils.consumeKeys(2)) {
      if(arrowType == 2) {
        return 1;
      }
      return 3;
    }
    if(GameUtils.consumeKeys(4)) {
      if(arrowType == 3) {
        return 1;
      }
      return 3;
    }
    if(GameUtils.consumeKeys(16)) {
      if(arrowType == 4) {
        return 1;
      }
      return 3;
    }
    return 0;
  }

  /**
   * Scores a slot's outcome by its result: 1 is a hit, 3 a wrong key, 0 a missed window, 2 a press
   * during the approach. A hit is graded on accuracy, which is 100 percent in fixed point minus
   * the timer's distance from 8 in eighths. Timer 6 gives 102400 - (2048 / 8) * 100 = 76800, which
   * is 75 percent.
   */
  private void applyHit(int index) {
    int result = slotData[index + 2] & 0xff;
    int time = slotData[index + 4];
    int type = slotData[index + 5];
    if(result == 1) {
      MainCanvas.dispatch(3, 10);
      int accuracy = 102400 - (Math.abs(8 - time) << 10) / 8 * 100;
      int part = 0;
      // Speed gains differ by type. Type 2 adds accuracy / 15, so 76800 adds 5120. Type 0 adds
      // accuracy / 100 and boosts for 4 ticks at 75 percent or better. Type 1 adds 1.5 times half
      // of accuracy / 100 (384 + 192 = 576 at 75 percent) and adds the same to bonusScroll. Type 3
      // only starts the burst and scores nothing.
      if(type == 2) {
        part = 0;
        int gain = accuracy / 15;
        setSpeed(speed + gain);
      } else if(type == 0) {
        part = 2;
        int gain = accuracy / 100;
        setSpeed(speed + gain);
        if(accuracy >= 76800) {
          setSpeedTimed(4, speed);
        }
      } else if(type == 1) {
        part = 1;
        int half = accuracy / 100 >> 1;
        int gain = half + (half >> 1);
        setSpeed(speed + gain);
        bonusScroll += gain;
      } else if(type == 3) {
        startBurstTimer();
        return;
      }
      // Only 85 percent or better extends the combo and labels the toast xN; every lower grade
      // resets the combo. Points are multiplied by max(1, combo), and type 1 slots get a tenth.
      // Example: a third perfect hit in a row adds 1000 * 3 = 3000 points.
      int percent = accuracy >> 10;
      int points;
      if(percent >= 85) {
        comboCount++;
        points = scoreTable[0];
        String text = GameUtils.strings[98];
        if(comboCount > 1) {
          text = text + " X" + comboCount;
        }
        showToast(text, 16715257);
      } else if(percent >= 65) {
        comboCount = 0;
        points = scoreTable[1];
        showToast(GameUtils.strings[99], 46881);
      } else if(percent >= 50) {
        comboCount = 0;
        points = scoreTable[2];
        showToast(GameUtils.strings[100], 46881);
      } else {
        comboCount = 0;
        points = scoreTable[3];
        showToast(GameUtils.strings[101], 15885601);
      }
      if(part == 1) {
        points /= 10;
      }
      addScore((points << 8) * Math.max(1, comboCount), part);
      return;
    }
    // A wrong key cuts speed by a quarter for type 2, by half for type 0, and by 512 for type 1,
    // which also lowers bonusScroll.
    if(result == 3) {
      MainCanvas.dispatch(3, 11);
      if(type == 2) {
        setSpeed(speed - (speed >> 2));
      } else if(type == 0) {
        setSpeed(speed - (speed >> 1));
      } else if(type == 1) {
        setSpeed(speed - 512);
        bonusScroll -= 512;
      }
      comboCount = 0;
      showToast(GameUtils.strings[103], 16715067);
      return;
    }
    // A missed type 0 window costs a third of the speed; a missed type 1 window costs 256 from
    // both speed and bonusScroll.
    if(result == 0) {
      if(type == 2) {
        showToast(GameUtils.strings[104], 16715067);
      } else if(type == 0) {
        setSpeed(speed - speed / 3);
        showToast(GameUtils.strings[104], 16715067);
      } else if(type == 1) {
        setSpeed(speed - 256);
        bonusScroll -= 256;
      }
      comboCount = 0;
      return;
    }
    if(result == 2) {
      MainCanvas.dispatch(3, 11);
      showToast(GameUtils.strings[102], 16715067);
      comboCount = 0;
    }
  }

  /**
   * Sets up the intro. The player starts above the first prompt's y minus 100 (-650 on every
   * level), lifted further by 102 pixels plus its own height, with the view centered on it. The
   * scene's goal is shown and held until the title band finishes.
   */
  private void initIntro() {
    initWaves();
    clearSlots();
    animFrame = 0;
    animTimer = 3;
    setPlayerFrame(walkFrames[0]);
    int offset = toFixed(102) + viewHeight;
    startY = startPoints[levelIndex][0] - 100;
    cameraX = 0;
    cameraY = toFixed(startY) - offset;
    velX = 0;
    tilesVisited = 0;
    setFocus(cameraX, cameraY + offset);
    snapCamera();
    state = 1;
    introStep = 0;
    int goal = levelTimes[sceneIndex << 1];
    showToastLines(new String[]{GameUtils.strings[123], Integer.toString(goal)}, 28101);
    holdToast();
    stepCounter = 0;
    nearIndex = 0;
    farIndex = 0;
    GameUtils.clearKeys();
  }

  /**
   * Intro step 0 walks down to startY, 1 plays walkFrames for five frame changes (15 ticks), 2
   * runs the title band, and 3 descends through the key prompts.
   */
  private void updateIntro() {
    switch(introStep) {
      case 0:
        // Walk-in speed is a quarter of the pixels left to startY, clamped from 1 to 6 pixels'
        // worth per tick.
        speed = toFixed(Math.min(6, toPixels((startY << 10) - cameraY) >> 2));
        if(speed < toFixed(1)) {
          speed = toFixed(1);
        }
        advanceCamera();
        if(cameraY > startY << 10) {
          // setSlideOut(false) starts bringing the panel onto the screen.
          setSlideOut(false);
          stepCounter = 5;
          animFrame = 0;
          setPlayerFrame(walkFrames[animFrame]);
          introStep = 1;
          return;
        }
        break;
      case 1:
        if(--animTimer <= 0) {
          if(++animFrame >= walkFrames.length) {
            animFrame = 0;
          }
          animTimer = 3;
          if(--stepCounter == 0) {
            introStep = 2;
          }
        }
        setPlayerFrame(walkFrames[animFrame]);
        return;
      case 2:
        updateWaves();
        if(introPhase == 2) {
          releaseToast();
          // Starts the descent at 5120, after the title band has opened and begun to scatter.
          speed = 5120;
          animFrame = 0;
          animTimer = 3;
          introStep = 3;
          return;
        }
        break;
      case 3:
        updateWaves();
        tickSlots();
        if(speed > 7168) {
          speed = 7168;
        }
        // While prompts are still to come, speed falls by 128 a tick, to no less than 3072. After
        // the last prompt it holds.
        if(stepCounter < startPoints[levelIndex].length) {
          speed -= 128;
        }
        if(speed < 3072) {
          speed = 3072;
        }
        advanceCamera();
        setFocus(cameraX, cameraY);
        snapCamera();
        updateEndTimer();
        break;
      default:
        break;
    }
  }

  /**
   * Moves the player straight down by speed and steps introFrames every 3 ticks. In step 3 it ends
   * the intro once cameraY reaches 0. Otherwise it selects the topmost pending prompt and spawns
   * the next startPoints prompt once its y is above the view's bottom edge. It then opens the
   * window of every approaching prompt the player's lower edge has reached.
   */
  private void advanceCamera() {
    velY = speed;
    cameraX += velX;
    cameraY += velY;
    if(--animTimer <= 0) {
      if(++animFrame >= introFrames.length) {
        animFrame = 0;
      }
      animTimer = 3;
    }
    setPlayerFrame(introFrames[animFrame]);
    if(introStep == 3) {
      if(cameraY >= 0) {
        // Arriving faster than 6144 gets strings[108]; otherwise strings[109].
        if(speed > 6144) {
          showToast(GameUtils.strings[108], 46881);
        } else {
          showToast(GameUtils.strings[109], 16715067);
        }
        startBurst();
        return;
      }
      int minY = Integer.MAX_VALUE;
      for(int i = 0; i < slotData.length; i += 7) {
        int type;
        if(((type = slotType(i)) == 0 || type == 1) && slotData[i + 1] < minY) {
          selectedSlot = i;
          minY = slotData[i + 1];
        }
      }
      if(stepCounter < startPoints[levelIndex].length && startPoints[levelIndex][stepCounter] << 10 < -(smoothY - scaleFixed(204))) {
        // Intro prompts are type 2 slots, placed one arrow width plus 5 pixels from the left edge.
        allocSlot(2, startPoints[levelIndex][stepCounter + 1], arrows[0].regionWidth + 5, toPixels(toFixed(startPoints[levelIndex][stepCounter])));
        stepCounter += 2;
      }
      for(int i = 0; i < slotData.length; i += 7) {
        if(slotType(i) == 0 && scaleFixed(slotData[1 + i]) <= cameraY + viewHeight) {
          setSlotState(i, 1);
        }
      }
    }
  }

  /**
   * Draws the intro's side columns: sprites[3][9] tiled at both edges at different spacings and
   * sprites[3][5] inside the right one, all scrolling with smoothY. Then draws the panel, plus the
   * waves and, in step 3, the slots.
   */
  private void drawFrame(Graphics g) {
    GameImage leftRim = sprites[3][5];
    GameImage rightRim = sprites[3][9];
    int step = 0;
    int outerX = 0;
    int rightX = 0;
    if(rightRim != null) {
      step = rightRim.regionHeight + (rightRim.regionHeight >> 2);
      outerX = -88 - (rightRim.regionWidth >> 1) + toPixels(smoothX);
      rightX = 88 - rightRim.regionWidth / 3 + toPixels(smoothX);
    }
    int y = toPixels(smoothY);
    int innerX = 0;
    if(leftRim != null) {
      innerX = rightX - leftRim.regionWidth;
    }
    if(rightRim != null) {
      drawTiled(g, rightRim, outerX, y, step);
    }
    drawTiled(g, leftRim, innerX, y, 204);
    if(rightRim != null) {
      drawTiled(g, rightRim, rightX, y, rightRim.regionHeight << 1);
    }
    switch(introStep) {
      case 2:
        drawPanel(g);
        drawWaves(g);
        return;
      case 3:
        drawSlots(g);
        drawPanel(g);
        drawWaves(g);
        return;
      default:
        drawPanel(g);
        return;
    }
  }

  /**
   * Draws the image down a column every step pixels. The start y is wrapped into (-period, 0] so
   * the column scrolls. Each copy spends step from a budget of toPixels(smoothY) - 102 - firstY,
   * so fewer copies are drawn as smoothY falls toward 102 pixels.
   */
  private void drawTiled(Graphics g, GameImage image, int x, int y, int step) {
    if(image == null) {
      return;
    }
    // Example: step 40 gives 204 / 40 * 40 + 1 = 201; step 204 gives 205.
    int period = 204 / step * step + 1;
    int firstY;
    if((firstY = y % period) > 0) {
      firstY -= period;
    }
    int remaining = toPixels(smoothY) - 102 - firstY;
    for(int drawY = firstY; drawY < 204; drawY += step) {
      if((remaining -= step) < 0) {
        return;
      }
      image.draw(g, x, drawY);
    }
  }

  // Each wave block is 4 ints: x, y, vx, vy on a 6 x 4 grid
  private void initWaves() {
    // Places the blocks on a 6 by 4 grid. Each gets a random speed from 2048 to 8191 per axis,
    // pointing away from the center: columns 0 to 2 move left, rows 0 and 1 move up.
    waveData = new int[96];
    int col = 0;
    int row = 0;
    int height = waveImage != null ? (int) waveImage.regionHeight : GameUtils.lineHeight << 1;
    // Six columns of 30037 come to 180222, just under the 180224 (176 << 10) right bound that
    // updateWaves tests.
    waveW = 30037;
    waveH = (height << 10) / 4;
    for(int i = 0; i < waveData.length; i += 4) {
      waveData[0 + i] = col * waveW;
      waveData[1 + i] = row * waveH;
      int speedX = GameUtils.randomInt(6144) + 2048;
      int speedY = GameUtils.randomInt(6144) + 2048;
      waveData[2 + i] = col < 3 ? -speedX : speedX;
      waveData[3 + i] = row < 2 ? -speedY : speedY;
      if(++col == 6) {
        col = 0;
        row++;
      }
    }
    waveOffset = 2;
    introPhase = 0;
  }

  /**
   * Advances the title band and returns true once it is finished (phase 3). Phase 0 opens the band
   * by height / 8 a tick. Phase 1 either scrolls a gradient behind the image or, without an image,
   * counts 0 to 100 for the text fade. Phase 2 scatters the blocks.
   */
  private boolean updateWaves() {
    if(introPhase == 3) {
      return true;
    }
    int height = waveImage != null ? (int) waveImage.regionHeight : GameUtils.lineHeight << 1;
    if(introPhase == 0) {
      if(waveOffset < height) {
        waveOffset += height >> 3;
        if(waveOffset >= height) {
          // With an image the gradient scroll restarts from (204 + height) / 2; without one,
          // waveOffset becomes the fade percent, starting at 0.
          waveOffset = waveImage == null ? 0 : 204 + height >> 1;
          introPhase = 1;
        }
      }
    } else if(introPhase == 1) {
      if(waveImage == null) {
        waveOffset += 5;
        if(waveOffset >= 100) {
          introPhase = 2;
        }
      } else {
        waveOffset -= height >> 3;
        if(waveOffset + height * 3 < 204 - height >> 1) {
          introPhase = 2;
        }
      }
    } else if(introPhase == 2) {
      int gone = 0;
      for(int i = 0; i < waveData.length; i += 4) {
        waveData[0 + i] += waveData[2 + i];
        waveData[1 + i] += waveData[3 + i];
        if(waveData[0 + i] > 180224 || waveData[0 + i] < -waveW && waveData[1 + i] > 208896 || waveData[1 + i] < -waveH) {
          gone++;
        }
        int vx = waveData[2 + i];
        int vy = waveData[3 + i];
        // Each block speeds up by a quarter per tick, capped at ±15360 per axis.
        int newVx = vx + (vx >> 2);
        int newVy = vy + (vy >> 2);
        if(newVx > 0) {
          if(newVx > 15360) {
            newVx = 15360;
          }
        } else if(newVx < -15360) {
          newVx = -15360;
        }
        if(newVy > 0) {
          if(newVy > 15360) {
            newVy = 15360;
          }
        } else if(newVy < -15360) {
          newVy = -15360;
        }
        waveData[2 + i] = newVx;
        waveData[3 + i] = newVy;
      }
      // gone is recounted every tick, so the band ends only in a tick where all 24 blocks count as
      // off screen.
      if(gone >= 24) {
        waveImage = null;
        waveData = null;
        introPhase = 3;
        return true;
      }
    }
    return false;
  }

  /**
   * Draws the band for the current phase: a growing strip in phase 0, the full band with fading
   * text or a gradient and the image in phase 1, and the scattering blocks in phase 2.
   */
  private void drawWaves(Graphics g) {
    if(introPhase == 3) {
      return;
    }
    g.setColor(16777215);
    short width = waveImage != null ? waveImage.regionWidth : (short) 176;
    int height = waveImage != null ? (int) waveImage.regionHeight : GameUtils.lineHeight << 1;
    int left = 176 - width >> 1;
    int top = 204 - height >> 1;
    if(introPhase == 0) {
      g.fillRect(0, top + (height >> 1) - (waveOffset >> 1), 176, waveOffset);
      return;
    }
    if(introPhase == 1) {
      g.fillRect(0, top, 176, height);
      if(waveImage == null) {
        int oldColor = GameUtils.fontColor;
        GameUtils.setFontColor(blend(12926618, 16777215, waveOffset));
        drawText(g, GameUtils.strings[97], 88, top + (height >> 1) - (GameUtils.lineHeight >> 1), 17);
        GameUtils.setFontColor(oldColor);
        return;
      }
      // The gradient has three band heights of one-pixel lines. The blend percent falls by 200 /
      // lines per line through the first half and rises back through the second, and only lines
      // inside the band are drawn.
      int lines = height * 3;
      int step = 204800 / lines;
      int fade = 102400;
      for(int i = 0; i < lines; ++i) {
        int lineY;
        if((lineY = i + waveOffset) >= top && lineY < top + height) {
          g.setColor(blend(12926618, 16777215, fade >> 10));
          g.fillRect(0, lineY, 176, 1);
        }
        if(i < lines >> 1) {
          if((fade -= step) < 0) {
            fade = 0;
          }
        } else if((fade += step) > 102400) {
          fade = 102400;
        }
      }
      waveImage.drawImage(g, left, top);
      return;
    }
    if(introPhase == 2) {
      for(int i = 0; i < waveData.length; i += 4) {
        g.fillRect(left + (waveData[0 + i] >> 10), top + (waveData[1 + i] >> 10), waveW >> 10, waveH >> 10);
      }
    }
  }

  /**
   * Mixes two 0xRRGGBB colors channel by channel: percent 0 gives colorA and 100 gives colorB.
   * Example: a channel going from 200 to 100 at 25 percent gives 200 + (-100 * 25) / 100 = 175.
   */
  public static final int blend(int colorA, int colorB, int percent) {
    int rA = colorA >> 16 & 0xff;
    int gA = colorA >> 8 & 0xff;
    int bA = colorA & 0xff;
    return rA + ((colorB >> 16 & 0xff) - rA) * percent / 100 << 16 | gA + ((colorB >> 8 & 0xff) - gA) * percent / 100 << 8
        | bA + ((colorB & 0xff) - bA) * percent / 100;
  }

  /**
   * Starts the ride (state 2, subState 1) at the first tile. The path target and player y go to 0
   * with heading 90. Speed is doubled within setSpeed's limits, then held as a 5-tick boost at
   * that value.
   */
  private void startBurst() {
    clearSlots();
    comboCount = 0;
    currentTile = tiles[0];
    tileIndex = 0;
    targetY = 0;
    targetX = 0;
    cameraY = 0;
    targetAngle = 90;
    setSpeed(speed << 1);
    setSpeedTimed(5, speed);
    state = 2;
    subState = 1;
  }

  private void drawScene(Graphics g) {
    drawSky(g);
    drawSprites(g);
  }

  /**
   * One ride tick. The subState step moves the player; then trails, spray and particles age, the
   * view springs, the cannon pulse advances and any open text panel fades. If a tile action has
   * left the ride in state 3, the camera update is skipped.
   */
  private void updateTrails() {
    switch(subState) {
      case 1:
        updateSpeedStep();
        if(state == 3) {
          return;
        }
        updateCamera();
        break;
      case 2:
        updateCannonsStep();
        break;
      case 3:
        updateSpeedStep();
        updateCamera();
        updateBurst();
        break;
      default:
        break;
    }
    updateTrailsStep();
    spawnSpray();
    updateParticles(dustB);
    updateParticles(dustA);
    smoothCamera();
    // The pulse runs once through pulseTable and then parks at -1.
    if(pulseIndex > -1 && ++pulseIndex >= pulseTable.length) {
      pulseIndex = -1;
    }
    updateDialogFade();
  }

  /**
   * Spends this tick's speed along the path through advanceAlongPath, which returns the unspent
   * part each time it reaches a way point. Then eases the player and adjusts speed. At the last
   * tile the landing starts; when the next tile is piece 13, the cannon starts.
   */
  private void updateSpeedStep() {
    for(int remaining = speed; remaining > 0 && tileIndex + 1 < tileCount; remaining = advanceAlongPath(remaining)) {}
    if(state == 3) {
      return;
    }
    moveCamera();
    if(currentTile.spriteIndex == 12) {
      // Piece 12 adds maxSpeed << 3 = 408 each tick and leaves trails.
      speed += maxSpeed << 3;
      addTrail(cameraX + GameUtils.randomSigned(4096), cameraY);
    } else if(boostTime > 0) {
      boostTime--;
      addTrail(cameraX + GameUtils.randomSigned(4096), cameraY);
      // A boost counts down and sinks 2048 a tick toward targetSpeed, landing on it exactly once
      // below it or when the boost ends.
      if(speed > targetSpeed) {
        speed -= 2048;
        if(speed < targetSpeed || boostTime == 0) {
          speed = targetSpeed;
        }
      }
    } else {
      // mulShift(x, 51) is (x >> 5) * (51 >> 5) = x >> 5, so the change is the table entry for the
      // heading divided by 32.
      speed = Math.min(speed + mulShift(cosFixed(targetAngle), maxSpeed), 12288);
    }
    speed = Math.max(speed, 6144);
    if(tileIndex + 1 >= tileCount) {
      startRope();
      return;
    }
    if(tiles[tileIndex + 1].spriteIndex == 13) {
      startCannons();
    }
  }

  /**
   * Moves the path target toward the current way point by at most step. distance divides the
   * larger axis gap by the matching direction component. If the point is within reach the target
   * lands on it, pathMode advances (0 to 1 to 2, then on to the next tile, whose actions run), and
   * the leftover step is returned. Otherwise the target moves the full step and 0 is returned.
   */
  private int advanceAlongPath(int step) {
    int nextX = 0;
    int nextY = 0;
    if(pathMode == 0) {
      // The visible flag swaps which inner way point comes first, matching the end loadTiles used
      // to enter the tile.
      nextX = currentTile.getXAt(currentTile.visible ? 6 : 4);
      nextY = currentTile.getYAt(currentTile.visible ? 7 : 5);
    } else if(pathMode == 1) {
      nextX = currentTile.getXAt(currentTile.visible ? 4 : 6);
      nextY = currentTile.getYAt(currentTile.visible ? 5 : 7);
    } else if(pathMode == 2) {
      nextX = tiles[tileIndex + 1].baseX;
      nextY = tiles[tileIndex + 1].baseY;
    }
    int angle = angleTo(targetX, targetY, nextX, nextY);
    int distance;
    if(Math.abs(nextY - targetY) > Math.abs(nextX - targetX)) {
      distance = divFixed(nextY - targetY, cosFixed(angle));
    } else {
      distance = divFixed(nextX - targetX, sinFixed(angle));
    }
    targetAngle = angle;
    if(distance < step) {
      setTarget(nextX, nextY);
      if(pathMode == 2) {
        currentTile = tiles[++tileIndex];
        tilesVisited++;
        currentTile.finishAction();
        currentTile.runAction();
        // A tile action that opened the photo board ends the walk for this tick.
        if(state == 3) {
          return 0;
        }
        pathMode = 0;
      } else if(pathMode == 0) {
        pathMode = 1;
      } else if(pathMode == 1) {
        pathMode = 2;
      }
      return step - distance;
    }
    setTarget(targetX + mulShift(sinFixed(angle), step), targetY + mulShift(cosFixed(angle), step));
    return 0;
  }

  private void setTarget(int x, int y) {
    targetX = x;
    targetY = y;
  }

  private void resetScore() {
    scoreParts = new int[4];
    for(int i = 0; i < 4; i++) {
      scoreParts[i] = 0;
    }
    bonusTimer = -1;
    comboCount = 0;
    shownScore = 0L;
    displayScore = 0;
    targetScore = 0;
    dripMode = 0;
  }

  /**
   * Adds to a bucket. A gain of 100 points or more (25600 with the fraction) outside the meter
   * bucket blinks for 12 ticks. A smaller gain stops any blink, and a large meter gain leaves the
   * blink as it is.
   */
  private void addScore(int points, int part) {
    scoreParts[part] += points;
    if(points >= 25600) {
      if(part != 3) {
        bonusTimer = 12;
        bonusValue = points >> 8;
        return;
      }
    } else {
      bonusTimer = 0;
    }
  }

  private void updateScoreDisplay() {
    long total = totalScore();
    if(shownScore < total) {
      // Example: total 4000 with 0 shown adds 1000, then 750, and so on; the step never drops
      // below 1.
      shownScore += Math.max(1L, total - shownScore >> 2);
    }
    if(bonusTimer > -1) {
      bonusTimer--;
    }
  }

  private long totalScore() {
    long total = 0L;
    for(int i = 0; i < 4; i++) {
      total += (long) scoreParts[i];
    }
    return total;
  }

  /**
   * Aims the view at a tile ahead of the current one, further ahead as speed rises. The default is
   * one tile past; two past above 5120, three above 8192, four above 12288, each only if that tile
   * exists. focusSprite overrides this when set.
   */
  private void updateCamera() {
    if(tiles == null) {
      return;
    }
    if(focusSprite == null) {
      if(tileIndex + 1 < tileCount) {
        Sprite next = tiles[tileIndex + 1];
        if(tileIndex + 2 < tileCount && speed > toFixed(5)) {
          next = tiles[tileIndex + 2];
          if(tileIndex + 3 < tileCount && speed > toFixed(8)) {
            next = tiles[tileIndex + 3];
            if(tileIndex + 4 < tileCount && speed > 12288) {
              next = tiles[tileIndex + 4];
            }
          }
        }
        setFocus(next.baseX, next.baseY);
        return;
      }
    } else {
      setFocus(focusSprite.baseX, focusSprite.baseY);
    }
  }

  /**
   * Chooses the view offset that puts (x, y) at screen pixel (88, 102), the middle of the 176 by
   * 204 area.
   */
  private void setFocus(int x, int y) {
    targetViewX = -x + scaleFixed(88);
    targetViewY = -y + scaleFixed(102);
  }

  private void snapCamera() {
    smoothX = targetViewX;
    smoothY = targetViewY;
  }

  /**
   * Damped spring. Velocity keeps three quarters of itself plus 1/48 of the gap and is capped at
   * ±18432. Each axis snaps to its target once within 1024. Example: a gap of 48000 from rest
   * gives velocity 1000 in the first tick.
   */
  private void smoothCamera() {
    if(Math.abs(smoothX - targetViewX) < 1024) {
      smoothX = targetViewX;
    }
    if(Math.abs(smoothY - targetViewY) < 1024) {
      smoothY = targetViewY;
    }
    smoothVx = smoothVx - (smoothVx >> 2) + (targetViewX - smoothX) / 48;
    smoothVy = smoothVy - (smoothVy >> 2) + (targetViewY - smoothY) / 48;
    smoothVx = Math.min(18432, smoothVx);
    smoothVx = Math.max(-18432, smoothVx);
    smoothVy = Math.min(18432, smoothVy);
    smoothVy = Math.max(-18432, smoothVy);
    smoothX += smoothVx;
    smoothY += smoothVy;
  }

  /**
   * Clears to the background color. With a tile set it draws map layer 1 always, layer 0 only
   * while smoothY is at least 0, and layer 2 once the end block's top is above the screen's
   * bottom. The course tiles are drawn while smoothY is below scaleFixed(204).
   */
  private void drawSky(Graphics g) {
    if(MainCanvas.tileSets[characterIndex] != -1) {
      GameUtils.clearScreen(g, bgColors[MainCanvas.tileSets[characterIndex]]);
    } else {
      GameUtils.clearScreen(g, bgColors[characterIndex]);
    }
    if(MainCanvas.tileSets[characterIndex] != -1) {
      drawMap(g, 1);
      if(smoothY >= 0) {
        drawMap(g, 0);
      }
      if(-toPixels(smoothY) + 204 >= cannonOffY) {
        drawMap(g, 2);
      }
    }
    if(smoothY < scaleFixed(204)) {
      drawTiles(g);
    }
  }

  /**
   * Draws the trails, particles and player (state 2) or the player alone (state 1), then every
   * placed decoration that overlaps the screen. hoverSprite is drawn last while its hitTest
   * passes, and cleared once it fails.
   */
  private void drawSprites(Graphics g) {
    if(state == 2) {
      drawTrails(g);
      drawParticles(g, dustB);
      drawPlayer(g);
      drawParticles(g, dustA);
    } else if(state == 1) {
      drawPlayer(g);
    }
    if(spriteData != null) {
      for(int i = 0; i < spriteEntryCount; i += 4) {
        int x = toPixels(spriteData[i] + smoothX);
        int y = toPixels(spriteData[i + 1] + smoothY);
        int frame = spriteData[i + 2];
        int layer = spriteData[i + 3] - 1;
        GameImage image;
        if((image = sprites[layer][frame]) != null && y > -image.regionHeight && y < 204 && x > -image.regionWidth && x < 176) {
          image.draw(g, x, y);
        }
      }
    }
    if(hoverSprite != null) {
      if(hoverSprite.hitTest(smoothX, smoothY)) {
        hoverSprite.draw(g, smoothX, smoothY);
        return;
      }
      hoverSprite = null;
    }
  }

  /**
   * Finds the run of tiles on screen. Going forward from nearIndex it keeps the last tile whose
   * hitTest passes and gives up after 12 misses in a row. Going backward from there it keeps the
   * lowest hit, until 12 misses or index 0. The tolerance lets both scans cross short stretches
   * that are off screen.
   */
  private void updateVisibility() {
    int misses = 0;
    for(int i = nearIndex; i < tileCount; i++) {
      if(tiles[i].hitTest(smoothX, smoothY)) {
        misses = 0;
        nearIndex = i;
      } else if(++misses == 12) {
        break;
      }
    }
    int backMisses = 0;
    int index = nearIndex;
    while(true) {
      int current = index;
      index = current - 1;
      if(current == 0) {
        return;
      }
      if(tiles[index].hitTest(smoothX, smoothY)) {
        backMisses = 0;
        farIndex = index;
        continue;
      }
      if(++backMisses == 12) {
        break;
      }
    }
  }

  /**
   * Draws tiles from nearIndex down to farIndex inclusive, so lower-numbered tiles land on top.
   * Cannon pieces (13) also get the spinning spiral and, after firing, the pulse.
   */
  private void drawTiles(Graphics g) {
    int index = nearIndex + 1;
    while(true) {
      int current = index;
      index = current - 1;
      if(current == farIndex) {
        return;
      }
      Sprite tile = tiles[index];
      tile.draw(g, smoothX, smoothY);
      if(tile.spriteIndex == 13) {
        int centerX = toPixels(smoothX + tile.getX() + (tile.boundLeft >> 1));
        int centerY = toPixels(smoothY + tile.getY() + (tile.boundTop >> 1));
        GameImage spiral = spiralFrames[spiralIndex];
        spiral.draw(g, centerX - (spiral.regionWidth >> 1), centerY - (spiral.regionHeight >> 1));
        if(pulseIndex > -1) {
          trailImages[pulseTable[pulseIndex]].draw(g, centerX - (trailImages[0].regionWidth >> 1), centerY - (trailImages[0].regionHeight >> 1));
        }
      }
    }
  }

  /**
   * Uses the bitmap font when enabled. Otherwise draws the bold system font twice: a shadow at (x
   * + 1, y + 1) in a fixed color, then the text in GameUtils.fontColor unless that is -1.
   */
  private void drawText(Graphics g, String text, int x, int y, int anchor) {
    if(MainCanvas.bitmapFont) {
      GameUtils.drawFontText(g, text, x, y, anchor);
      return;
    }
    g.setFont(MainCanvas.boldFont);
    g.setColor(16777215);
    g.drawString(text, x + 1, y + 1, anchor);
    if(GameUtils.fontColor != -1) {
      g.setColor(GameUtils.fontColor);
    }
    g.drawString(text, x, y, anchor);
  }

  private int textWidth(String text) {
    if(MainCanvas.bitmapFont) {
      return GameUtils.textWidth(text);
    }
    return MainCanvas.boldFont.stringWidth(text);
  }

  /**
   * Draws the value with gaugeNumbers. Anchor bit 8 (Graphics.RIGHT) right-aligns it by moving x
   * left by the character count times the width of digit 0. Characters other than digits, such as
   * '-', leave a blank slot.
   */
  private void drawNumber(Graphics g, int value, int x, int y, int anchor) {
    short digitWidth = gaugeNumbers[0].regionWidth;
    char[] chars = Integer.toString(value).toCharArray();
    if((anchor & 8) != 0) {
      x -= chars.length * digitWidth;
    }
    for(int i = 0; i < chars.length; i++) {
      char c = chars[i];
      if(c > '/' && c < ':') {
        gaugeNumbers[c - 48].draw(g, x, y);
      }
      x += digitWidth;
    }
  }

  // Maps an angle in degrees to one of 32 sprite directions
  private int angleToFrame(int angle) {
    // period is 360 / 32 = 11.25 degrees in fixed point, 11520. Adding a quarter period and 512
    // before the shift rounds to the nearest frame: angle 90 gives ((92160 + 2880) << 10) / 11520
    // = 8448, and (8448 + 512) >> 10 = 8.
    int period = divFixed(368640, 32768);
    int frame;
    for(frame = divFixed((angle << 10) + (period >> 2), period) + 512 >> 10; frame < 0; frame += 32) {}
    for(; frame > 31; frame -= 32) {}
    return frame;
  }

  /**
   * Returns the heading in degrees from (x1, y1) toward (x2, y2), using whole 1024 units.
   * Axis-aligned gaps give 90 toward larger y, 270 toward smaller or equal y, 180 toward smaller x
   * and 360 toward larger x. Otherwise the signs choose a quadrant base and angleTable supplies
   * the rest. Example: (0, 0) to (0, 5120) gives 90.
   */
  private int angleTo(int x1, int y1, int x2, int y2) {
    int dx = x1 - x2;
    int dy = y1 - y2;
    int cellX = dx >> 10;
    int cellY = dy >> 10;
    int below = cellY >= 0 ? 1 : 0;
    int right = cellX >= 0 ? 1 : 0;
    if(cellX == 0) {
      if(cellY >= 0) {
        return 270;
      }
      return 90;
    }
    if(cellY == 0) {
      if(cellX >= 0) {
        return 180;
      }
      return 360;
    }
    int absX = Math.abs(cellX);
    int absY = Math.abs(cellY);
    int sum = absX + absY;
    // Each axis's share of the sum, in tenths, truncated: gaps of 3 and 1 give ratioX 7 and ratioY
    // 2, which index the table at 72 or 27 depending on the quadrant.
    int ratioX = absX * 10 / sum;
    int ratioY = absY * 10 / sum;
    if(right == 0 && below != 0) {
      return 270 + angleTable[ratioX * 10 + ratioY];
    }
    if(right == 0 && below == 0) {
      return angleTable[ratioY * 10 + ratioX];
    }
    if(right != 0 && below == 0) {
      return 90 + angleTable[ratioX * 10 + ratioY];
    }
    if(right != 0 && below != 0) {
      return 180 + angleTable[ratioY * 10 + ratioX];
    }
    return -1;
  }

  /**
   * Fills 360 entries with a stepwise oscillator. Each step, accumulator / 57 becomes the entry
   * and is taken off radius, and radius / 57 is fed back into the accumulator. Entries 0, 1 and 2
   * come out as 0, 17 and 35. cosFixed and sinFixed read sinTable, so this must run before they
   * are called.
   */
  public static final void buildSinTable() {
    sinTable = new short[360];
    int radius = 1024 * 57;
    int accumulator = 0;
    for(int i = 0; i < 360; i++) {
      int value = accumulator / 57;
      sinTable[i] = (short) value;
      radius -= value;
      accumulator += radius / 57;
    }
  }

  /**
   * Fixed-point product that drops the low 5 bits of each factor before multiplying. Example: 2048
   * and 3072 give 64 * 96 = 6144.
   */
  private static final int mulShift(int a, int b) {
    return (a >> 5) * (b >> 5);
  }

  /**
   * Fixed-point quotient. A zero numerator gives 0 and a zero divisor gives 1024. Example: 1024
   * over 20480 gives 51.
   */
  private static final int divFixed(int a, int b) {
    if(a == 0) {
      return 0;
    }
    if(b == 0) {
      return 1024;
    }
    return (a << 10) / b;
  }

  /**
   * Reads sinTable at the wrapped angle, returning exactly 0 at 0 and 180. A negative argument
   * negates the looked-up entry. The path code moves along y by this value.
   */
  private static int cosFixed(int angle) {
    if(angle >= 0) {
      int wrapped;
      if((wrapped = normAngle(angle)) != 0 && wrapped != 180) {
        return sinTable[wrapped];
      }
      return 0;
    }
    int wrapped;
    if((wrapped = normAngle(angle)) != 0 && wrapped != 180) {
      return -sinTable[wrapped];
    }
    return 0;
  }

  /**
   * The same lookup shifted by 90 degrees, so it returns 0 for headings of 90 and 270. The path
   * code moves along x by this value.
   */
  private static int sinFixed(int angle) {
    if(angle >= 0) {
      int wrapped;
      if((wrapped = normAngle(angle + 90)) != 0 && wrapped != 180) {
        return sinTable[wrapped];
      }
      return 0;
    }
    int wrapped;
    if((wrapped = normAngle(angle + 90)) != 0 && wrapped != 180) {
      return -sinTable[wrapped];
    }
    return 0;
  }

  private static int normAngle(int angle) {
    for(; angle < 0; angle += 360) {}
    for(; angle >= 360; angle -= 360) {}
    return angle;
  }

  /**
   * Half-open overlap test: rectangles that only share an edge do not overlap.
   */
  private static boolean rectOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
    if(ax + aw <= bx) {
      return false;
    }
    if(ay + ah <= by) {
      return false;
    }
    if(ax >= bx + bw) {
      return false;
    }
    if(ay >= by + bh) {
      return false;
    }
    return true;
  }

  // Replaces the PNG's PLTE chunk (length, type, data, CRC) with the given palette chunk
  public static final byte[] applyPalette(byte[] pngData, byte[] palette) {
    // Offset 37 is used when the chunk type is not found.
    int chunkPos = 37;
    for(int i = 0; i < pngData.length - 4; i++) {
      if(pngData[i] == 80 && pngData[i + 1] == 76 && pngData[i + 2] == 84 && pngData[i + 3] == 69) {
        chunkPos = i;
        break;
      }
    }
    int lengthPos = chunkPos - 4;
    int chunkSize = (pngData[lengthPos] & 0xff) << 24 | (pngData[lengthPos + 1] & 0xff) << 16 | (pngData[lengthPos + 2] & 0xff) << 8 | pngData[lengthPos + 3] & 0xff;
    // The whole old chunk is its data length plus 12 bytes for the length, type and CRC fields; a
    // 48-byte palette chunk removes 60 bytes. The palette argument must already be a full chunk
    // with those fields.
    chunkSize += 12;
    byte[] result = new byte[pngData.length - chunkSize + palette.length];
    System.arraycopy(pngData, 0, result, 0, lengthPos);
    System.arraycopy(palette, 0, result, lengthPos, palette.length);
    System.arraycopy(pngData, lengthPos + chunkSize, result, lengthPos + palette.length, pngData.length - (lengthPos + chunkSize));
    return result;
  }

  public static final int toFixed(int value) {
    return value << 10;
  }

  /**
   * Turns screen pixels into fixed-point world units for the current MainCanvas.maxSize as (value
   * << 20) / maxSize. With maxSize 768, one pixel is 1365 units.
   */
  public static final int scaleFixed(int value) {
    return divFixed(value << 10, MainCanvas.maxSize);
  }

  /**
   * Inverse of scaleFixed, rounded to the nearest pixel: with maxSize 768, 1365 gives (42 * 24 +
   * 512) >> 10 = 1.
   */
  public static final int toPixels(int value) {
    return mulShift(value, MainCanvas.maxSize) + 512 >> 10;
  }

  /**
   * Drops the level art (tiles, sprites, girl frames, tile images) so the board art can take its
   * memory. Drawing that uses sprites or tiles needs loadAssets to run first.
   */
  public final void unload() {
    this.tiles = null;
    this.tileMetrics = null;
    Sprite.sprites = null;
    this.sprites = null;
    this.girlFrames = null;
    this.tileOffsetX = null;
    this.tileOffsetY = null;
    this.tileImages = null;
    System.gc();
  }

  /**
   * Swaps the level art for the board art of the current character and stage. loadAssets reverses
   * the swap.
   */
  public final void reload() {
    GameUtils.releaseAll();
    this.unload();
    loadStatic(characterIndex, stageId);
  }

  /**
   * Rebuilds the level art and tile chain from the same files the constructor used. It rereads the
   * level file, so tile action words, markers and decorations are rebuilt from scratch.
   */
  private void loadAssets() {
    GameUtils.releaseAll();
    GameUtils.setResourcePath("/res_1.pak");
    this.loadObjects(GameUtils.loadResource("_objs.dat"));
    this.loadTiles(this.loadPipes(GameUtils.loadResource("pipe.dat")), GameUtils.loadResource("l" + (sceneIndex + 1) + ".dat"));
    if(MainCanvas.tileSets[characterIndex] != -1) {
      tileImages = new GameImage[14];
      char suffix = 'a';
      for(int i = 0; i < tileImages.length; ++i) {
        tileImages[i] = new GameImage("t" + MainCanvas.tileSets[characterIndex] + "-" + suffix);
        ++suffix;
      }
    }
  }

  /**
   * Enters the photo board (state 3). Swaps in the board art, starts the board just above the top
   * band, and sets the scroll speed from the ride speed. It also picks boardVariant from the meter
   * and clears the splashes.
   */
  public final void beginScore() {
    this.reload();
    this.comboCount = 0;
    this.scoreState = 0;
    this.scoreShown = 0;
    scoreStart = 32 - scaleFixed(boardHeight());
    // Example: speed 6144 and a 170-pixel board give mulShift(8192, 1024) = 8192 a tick.
    this.scoreStep = mulShift(Math.min(12288, this.speed + 2048), (boardHeight() << 10) / 170);
    int variant = 0;
    // With hints on the variant rises at meter fills above 3333 and 6666; otherwise only above
    // 5000, so it reaches 1 at most.
    if(GameUtils.hintsOn) {
      if(this.displayScore > 3333) {
        variant++;
      }
      if(this.displayScore > 6666) {
        variant++;
      }
    } else if(this.displayScore > 5000) {
      variant++;
    }
    boardVariant = variant;
    for(int i = 0; i < splashSlots.length; i += 4) {
      splashSlots[2 + i] = -1;
    }
    this.state = 3;
    this.showToast(GameUtils.strings[106], 28101);
    GameUtils.clearKeys();
  }

  /**
   * Steps the photo board. Fire (mask 16) in step 0 saves the photo and shows 2 ticks of flash and
   * 16 ticks of pause before scrolling resumes in step 3.
   */
  private void updateScore() {
    switch(this.scoreState) {
      case 0:
        if(GameUtils.consumeKeys(16)) {
          this.takePhoto(scoreStart);
          this.scoreState = 1;
          this.scoreShown = 2;
          return;
        }
        // falls through to the scrolling step
      case 3: {
        scoreStart += this.scoreStep;
        // The board ends once its top passes pixel 166, the edge of the lower band.
        if(toPixels(scoreStart) > 166) {
          this.finishScore();
          return;
        }
        // A splash starts when the lower edge of any third of the board crosses the band lines at
        // 32, 99 or 166 pixels (32768, 101376 and 169984 in fixed point) this tick. Its x tapers
        // from the top width toward the bottom width.
        int height = boardHeight() << 10;
        int taper = (boardWidthL() - boardWidthR() << 10) / 3;
        int third = height / 3;
        int bottom = scoreStart + height;
        for(int i = 0; i < 3; i++) {
          int x = 88 - (taper * (i + 2) >> 10);
          int edge = bottom - third * i;
          int line = 32768;
          if(edge >= line && edge - this.scoreStep < line) {
            this.addSlot(x, 32);
          }
          line = 101376;
          if(edge >= line && edge - this.scoreStep < line) {
            this.addSlot(x, 99);
          }
          line = 169984;
          if(edge >= line && edge - this.scoreStep < line) {
            this.addSlot(x, 166);
          }
        }
        // Splash frames advance every 3 ticks. A splash is freed after frame 1, half of
        // camSplashes.
        for(int i = 0; i < splashSlots.length; i += 4) {
          if(splashSlots[2 + i] != -1 && ++splashSlots[3 + i] >= 3) {
            splashSlots[3 + i] = 0;
            if(++splashSlots[2 + i] >= camSplashes.length / 2) {
              splashSlots[2 + i] = -1;
            }
          }
        }
        break;
      }
      case 1:
        if(--this.scoreShown <= 0) {
          this.scoreState = 2;
          this.scoreShown = 16;
          return;
        }
        break;
      case 2:
        if(--this.scoreShown <= 0) {
          this.scoreState = 3;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Step 1 is a full white frame. Other steps draw the backdrop and black bands above 32 and below
   * 166. The viewfinder is drawn except in step 2, and the shutter prompt only in step 0.
   */
  private void drawScoreScene(Graphics g) {
    if(this.scoreState == 1) {
      g.setColor(16777215);
      g.fillRect(0, 0, 176, 204);
      return;
    }
    drawBackdrop(g, false);
    g.setColor(-16777216);
    g.fillRect(0, 0, 176, 32);
    g.fillRect(0, 166, 176, 38);
    if(this.scoreState != 2) {
      viewImage.draw(g, 176 - viewImage.regionWidth >> 1, 99 - (viewImage.regionHeight >> 1));
    }
    if(this.scoreState == 0) {
      this.drawArrow(g, 44, 102, 4, 10);
    }
  }

  /**
   * Paints the photo backdrop: a color band from y 32 to 166 with three stripe pairs set in 7, 12
   * and 19 pixels from each side. Active splashes are drawn at each x and mirrored on the other
   * side. The board is drawn last, clipped to the photo clip or to the whole screen.
   */
  public static final void drawBackdrop(Graphics g, boolean background) {
    g.setColor(48895);
    g.fillRect(0, 32, 176, 134);
    int width1 = Math.max(2, 5);
    g.setColor(29347);
    g.fillRect(7, 32, width1, 134);
    g.fillRect(176 - width1 - 7, 32, width1, 134);
    int x = 7 + width1;
    int width2 = Math.max(3, 7);
    g.setColor(39121);
    g.fillRect(x, 32, width2, 134);
    g.fillRect(176 - width2 - x, 32, width2, 134);
    x += width2;
    int width3 = Math.max(4, 14);
    g.setColor(44008);
    g.fillRect(x, 32, width3, 134);
    g.fillRect(176 - width3 - x, 32, width3, 134);
    for(int i = 0; i < splashSlots.length; i += 4) {
      if(splashSlots[2 + i] != -1) {
        int frame = splashSlots[2 + i];
        int splashX = splashSlots[0 + i];
        int splashY = splashSlots[1 + i] - camSplashes[frame].regionHeight;
        camSplashes[frame + 2].draw(g, splashX - (camSplashes[frame].regionWidth >> 1), splashY);
        camSplashes[frame].draw(g, 176 - splashX - (camSplashes[frame].regionWidth >> 1) + boardWidthR() / 10, splashY);
      }
    }
    if(background) {
      GameUtils.setPhotoClip(g);
    } else {
      g.setClip(0, 0, 176, 204);
    }
    drawScoreBoard(g, 88, toPixels(scoreStart));
  }

  /**
   * Leaves the photo board: frees the board art, reloads the level art and resumes the ride.
   */
  private void finishScore() {
    freeStatic();
    this.loadAssets();
    this.state = 2;
  }

  /**
   * Uses the first free splash of the four; when all are busy the request is dropped.
   */
  private void addSlot(int x, int y) {
    for(int i = 0; i < splashSlots.length; i += 4) {
      if(splashSlots[2 + i] == -1) {
        splashSlots[i + 0] = x;
        splashSlots[i + 1] = y;
        splashSlots[i + 3] = 0;
        splashSlots[i + 2] = 0;
        return;
      }
    }
  }

  /**
   * Both values use 10240000 / (windB + 2 * windA). Example: windA 10 and windB 20 give 256000, so
   * shotPower is (256000 / 40) >> 10 = 6 and fireDelay is 512000.
   */
  public final void setWind(int windA, int windB) {
    if(windB > 0) {
      int ratio = 10240000 / (windB + windA * 2);
      this.shotPower = ratio / 40 >> 10;
    }
    if(windA > 0) {
      this.fireDelay = 10240000 / (windB + windA * 2) * 2;
    }
  }

  /**
   * Draws the meter. The blue fill is clipped to the displayScore share of the panel height;
   * height 100 at 5000 gives (102400 / 10000) * 5000 >> 10 = 50 pixels. The surface splash shows
   * only when the fill is neither at the very top nor at the very bottom.
   */
  private void drawDrip(Graphics g, int x, int y) {
    short width = panelImage.regionWidth;
    short height = panelImage.regionHeight;
    panelImage.draw(g, x, y);
    int centerX = x + (width >> 1);
    if(dripMode != 0) {
      int dripX = centerX - (dripFrames[0].regionWidth >> 1);
      if((dripMode & 1) != 0) {
        dripFrames[dripFrameTable[dripFrame]].draw(g, dripX, y);
      }
      if((dripMode & 2) != 0) {
        dripFrames[3].draw(g, dripX, dripOffset + y);
      }
    }
    int level = (height << 10) / 10000 * displayScore >> 10;
    int levelY = y + height - level;
    if(level > topFrames[0].regionHeight && level < height - topFrames[0].regionHeight) {
      topFrames[topFrame >> 1].draw(g, centerX - (topFrames[0].regionWidth >> 1), levelY - topFrames[0].regionHeight);
    }
    g.setClip(x, levelY, panelImage.regionWidth, level);
    fillImage.drawImage(g, x, y);
    g.setClip(0, 0, 176, 204);
  }

  /**
   * Runs the drip animation and the surface splash (topFrame counts to twice the frame count). It
   * starts a new drip while displayScore is still below targetScore.
   */
  private void updateDrip() {
    updateDripFrames();
    if(topFrame != 0 && ++topFrame >= topFrames.length << 1) {
      topFrame = 0;
    }
    if(displayScore < targetScore) {
      startDrip();
      return;
    }
    dripOffset = -1;
    dripFrame = 0;
  }

  /**
   * Caps the earned fill at 10000 and scores only the part actually added, in bucket 3.
   */
  private void addDrip(int amount) {
    int previous = this.targetScore;
    this.targetScore = Math.min(this.targetScore + amount, 10000);
    addScore(this.targetScore - previous << 8, 3);
  }

  /**
   * Starts a drip only when none is running.
   */
  private void startDrip() {
    if(dripMode != 0) {
      return;
    }
    dripMode = 1;
    dripFrame = 0;
  }

  /**
   * Once the drip frames reach a table entry of 2 (the fifth tick), the drop starts falling height
   * / 16 a tick. On reaching the fill level it raises displayScore by a quarter of the gap, at
   * least 500, without passing targetScore or 10000, and starts the surface splash.
   */
  private void updateDripFrames() {
    if(dripMode == 0) {
      return;
    }
    short height = panelImage.regionHeight;
    int step = height >> 4;
    int bottom = Math.min(height - ((height << 10) / 10000 * displayScore >> 10), height - dripFrames[0].regionHeight);
    if((dripMode & 2) != 0) {
      dripOffset += step;
      if(dripOffset + (dripFrames[0].regionHeight >> 1) >= bottom) {
        topFrame = 1;
        dripOffset = bottom;
        dripMode = 0;
        displayScore = Math.min(targetScore, displayScore + Math.max(500, targetScore - displayScore >> 2));
        displayScore = Math.min(displayScore, 10000);
      }
    }
    if((dripMode & 1) != 0 && dripFrame < dripFrameTable.length) {
      if(++dripFrame == dripFrameTable.length) {
        dripMode &= ~1;
      }
      if(dripFrame < dripFrameTable.length && dripFrameTable[dripFrame] == 2 && (dripMode & 2) == 0) {
        dripMode |= 2;
        dripOffset = step;
      }
    }
  }

  // Each trail point is 3 ints: x, y, frame
  private void initTrails() {
    // Marks all ten entries finished by setting their frame to the table length, which drawTrails
    // and updateTrailsStep treat as inactive.
    if(this.trailPoints == null) {
      this.trailPoints = new int[30];
    }
    for(int i = 0; i < this.trailPoints.length; i += 3) {
      this.trailPoints[i + 2] = trailFrameTable.length;
    }
    this.trailCount = 0;
    this.trailHead = 0;
  }

  private void drawTrails(Graphics g) {
    if(this.trailCount == 0) {
      return;
    }
    for(int i = 0; i < this.trailPoints.length; i += 3) {
      if(this.trailPoints[i + 2] < trailFrameTable.length) {
        int x = this.trailPoints[0 + i] + toPixels(this.smoothX);
        int y = this.trailPoints[1 + i] + toPixels(this.smoothY);
        byte frame = trailFrameTable[this.trailPoints[2 + i]];
        this.trailImages[frame].draw(g, x, y);
      }
    }
  }

  /**
   * Ages every active mark by one frame. A mark that runs off the end of trailFrameTable (after 10
   * ticks) turns inactive and trailCount drops.
   */
  private void updateTrailsStep() {
    if(this.trailCount == 0) {
      return;
    }
    for(int i = 0; i < this.trailPoints.length; i += 3) {
      if(this.trailPoints[i + 2] < trailFrameTable.length && ++this.trailPoints[i + 2] == trailFrameTable.length) {
        --this.trailCount;
      }
    }
  }

  /**
   * Writes a mark at the head, centered on the point in world pixels, and overwrites the oldest
   * mark once all ten are in use.
   */
  private void addTrail(int x, int y) {
    this.trailPoints[0 + this.trailHead] = toPixels(x) - (this.trailImages[0].regionWidth >> 1);
    this.trailPoints[1 + this.trailHead] = toPixels(y) - (this.trailImages[0].regionHeight >> 1);
    this.trailPoints[2 + this.trailHead] = 0;
    this.trailHead += 3;
    if(this.trailHead >= this.trailPoints.length) {
      this.trailHead = 0;
    }
    ++this.trailCount;
  }

  /**
   * Enters the cannon. Steps onto the cannon tile and opens four type 1 slots around it, at top
   * (A), left (B), bottom (C) and right (D). A is freed at once and B selected. Speed and
   * bonusScroll are set to 8192.
   */
  private void startCannons() {
    currentTile = tiles[++tileIndex];
    pathMode = 0;
    subState = 2;
    int x = toPixels(currentTile.getX());
    int y = toPixels(currentTile.getY());
    // arrowFrames holds four arrow codes per level, in A, B, C, D order.
    int code = levelIndex * 4;
    cannonA = allocSlot(1, arrowFrames[code++], x + toPixels(currentTile.boundLeft >> 1), y + arrows[0].regionHeight);
    cannonB = allocSlot(1, arrowFrames[code++], x + arrows[0].regionWidth, y + toPixels(currentTile.boundTop >> 1));
    cannonC = allocSlot(1, arrowFrames[code++], x + toPixels(currentTile.boundLeft >> 1), y + toPixels(currentTile.boundTop) - arrows[0].regionHeight);
    cannonD = allocSlot(1, arrowFrames[code], x - arrows[0].regionWidth + toPixels(currentTile.boundLeft), y + toPixels(currentTile.boundTop >> 1));
    setSlotState(cannonA, 3);
    selectedSlot = cannonB;
    aimCount = 0;
    rollupScore = 0;
    rollupTimer = -20;
    velX = 0;
    comboCount = 0;
    showToast(GameUtils.strings[107], 28101);
    speed = 8192;
    bonusScroll = 8192;
    GameUtils.clearKeys();
  }

  /**
   * Each tick: the spiral spins faster each lap (3 - aimCount ticks per frame), the view centers
   * on the tile, and the octagon walk advances. While at the top point A's window opens and C
   * reopens; at the left, B and D; at the bottom, C and A; at the right, D and B. Reopening stops
   * after the second lap.
   */
  private void updateCannonsStep() {
    if(--spiralTimer <= 0) {
      if(--spiralIndex < 0) {
        spiralIndex = spiralFrames.length - 1;
      }
      spiralTimer = 3 - aimCount;
    }
    setFocus(currentTile.baseX, currentTile.baseY + (currentTile.boundTop >> 1));
    if(!cannonsReady()) {
      // Firing clears the slots, keeps the cannon tile drawn on top and starts the pulse. The
      // meter bonus comes from the speed over 8192 (capped at 4608), scaled by fireDelay.
      clearSlots();
      comboCount = 0;
      hoverSprite = currentTile;
      pulseIndex = 0;
      int boostSpeed = (speed - 8192) * 6;
      int bonus = Math.min(speed - 8192, 4608) / 4 * 100 >> 10;
      addDrip(bonus * fireDelay / 100 >> 10);
      int duration;
      // Boosts to six times the speed over 8192, for (boost - speed) / 2048 ticks, with a roll-up
      // over four times as many ticks. Example: speed 10240 gives a bonus of 50, 250 meter units
      // with fireDelay 512000, and a boost to 12288 lasting one tick.
      if((duration = (boostSpeed - speed) / 2048) > 0) {
        rollupTimer = duration << 2;
        rollupStep = ((bonusScroll - 8192) * 6 - speed) / rollupTimer * 75;
        setSpeedTimed(duration, boostSpeed);
      }
      subState = 1;
      return;
    }
    if(pathMode == 0) {
      if(slotType(cannonA) == 0) {
        setSlotState(cannonA, 1);
      }
      if(aimCount > 0 && aimCount < 3) {
        setSlotState(cannonC, 0);
        return;
      }
    } else if(pathMode == 2) {
      if(slotType(cannonB) == 0) {
        setSlotState(cannonB, 1);
      }
      if(aimCount > 0 && aimCount < 3) {
        setSlotState(cannonD, 0);
        return;
      }
    } else {
      if(pathMode == 4) {
        if(slotType(cannonC) == 0) {
          setSlotState(cannonC, 1);
        }
        setSlotState(cannonA, 0);
        return;
      }
      if(pathMode == 6) {
        if(slotType(cannonD) == 0) {
          setSlotState(cannonD, 1);
        }
        if(aimCount < 2) {
          setSlotState(cannonB, 0);
        }
      }
    }
  }

  /**
   * Keeps speed at 8192 or more, walks the octagon with at most 10752 this tick and eases the
   * player. Returns false only once three laps are done and the walk is at the left point.
   */
  private boolean cannonsReady() {
    if(speed < 8192) {
      speed = 8192;
    }
    for(int remaining = Math.min(speed, 10752); remaining > 0 && tileIndex + 1 < tileCount; remaining = stepCannonAim(remaining)) {}
    moveCamera();
    if(aimCount >= 3 && pathMode == 2) {
      return false;
    }
    return true;
  }

  // Walks the eight points of a shrinking octagon around the cannon tile
  private int stepCannonAim(int step) {
    // The radius factor is (6 - aimCount) * 64, applied to boundLeft by mulShift: 384 on lap 0,
    // 192 on lap 3. Points run top, upper left, left, lower left, bottom, lower right, right,
    // upper right, about the tile's center.
    int radius = (3 - (aimCount - 3)) * (toFixed(1) / 8 >> 1);
    int pointX = currentTile.baseX;
    int pointY = currentTile.baseY + currentTile.offsetY + (currentTile.boundTop >> 1);
    int diagonal = mulShift(mulShift(currentTile.boundLeft, cosFixed(45)), radius);
    if(pathMode == 0) {
      pointY -= mulShift(currentTile.boundLeft, radius);
    } else if(pathMode == 1) {
      pointY -= diagonal;
      pointX -= diagonal;
    } else if(pathMode == 2) {
      pointX -= mulShift(currentTile.boundLeft, radius);
    } else if(pathMode == 3) {
      pointY += diagonal;
      pointX -= diagonal;
    } else if(pathMode == 4) {
      pointY += mulShift(currentTile.boundLeft, radius);
    } else if(pathMode == 5) {
      pointY += diagonal;
      pointX += diagonal;
    } else if(pathMode == 6) {
      pointX += mulShift(currentTile.boundLeft, radius);
    } else if(pathMode == 7) {
      pointY -= diagonal;
      pointX += diagonal;
    }
    int angle = angleTo(targetX, targetY, pointX, pointY);
    int distance;
    if(Math.abs(pointY - targetY) > Math.abs(pointX - targetX)) {
      distance = divFixed(pointY - targetY, cosFixed(angle));
    } else {
      distance = divFixed(pointX - targetX, sinFixed(angle));
    }
    targetAngle = angle;
    // Arriving works as in advanceAlongPath: the leftover step carries to the next point, and
    // wrapping past point 7 completes a lap.
    if(distance < step) {
      setTarget(pointX, pointY);
      if(++pathMode > 7) {
        pathMode = 0;
        aimCount++;
      }
      return step - distance;
    }
    setTarget(targetX + mulShift(sinFixed(angle), step), targetY + mulShift(cosFixed(angle), step));
    return 0;
  }

  // Each particle is 8 ints: x, y, vx, vy, kind, life, color, decay
  private void addParticle(int[] particles, int kind, int x, int y, int vx, int vy, int life, int decay) {
    // Fills the first particle whose life is 0. When all 24 are alive the new particle is dropped.
    for(int i = 0; i < particles.length; i += 8) {
      if(particles[i + 5] == 0) {
        particles[i + 0] = x;
        particles[i + 1] = y;
        particles[i + 2] = vx;
        particles[i + 3] = vy;
        particles[i + 4] = kind;
        particles[i + 5] = life;
        particles[i + 6] = kind == 0 ? 16777215 : 16777215;
        particles[i + 7] = decay;
        return;
      }
    }
  }

  /**
   * Ages live particles by their decay (at least 1) each tick, moves them by their velocity and
   * damps the velocity by a sixth. The color follows the remaining life.
   */
  private void updateParticles(int[] particles) {
    for(int i = 0; i < particles.length; i += 8) {
      if(particles[i + 5] != 0) {
        particles[i + 5] -= Math.max(particles[i + 7], 1);
        if(particles[i + 5] < 1) {
          particles[i + 5] = 0;
        } else {
          int kind = particles[i + 4];
          particles[i + 0] += particles[i + 2];
          particles[i + 1] += particles[i + 3];
          particles[i + 2] -= particles[i + 2] / 6;
          particles[i + 3] -= particles[i + 3] / 6;
          if(kind != 0 && kind != 1) {
            if(kind == 2) {
              // Kind 2 blends by how much of 3072 life remains, and kind 3 by how much of 6144.
              particles[i + 6] = blend(16777215, 5035720,
                  100 - Math.min(100, (particles[i + 5] + 512 << 10) / 3072 * 100 >> 10));
            } else if(kind == 3) {
              particles[i + 6] = blend(16777215, 5035720,
                  100 - Math.min(100, (particles[i + 5] + 512 << 10) / 6144 * 100 >> 10));
            }
          } else {
            int fade;
            // Kinds 0 and 1 blend by (7168 - life) * 20 >> 10 percent, clamped from 0 to 100; a
            // fresh life of 6144 gives 20.
            if((fade = (7168 - particles[i + 5]) * 20 >> 10) > 100) {
              fade = 100;
            }
            if(fade < 0) {
              fade = 0;
            }
            particles[i + 6] = blend(16777215, 5035207, fade);
            // A kind 0 particle whose square, sized by its life, overlaps the player adds
            // shotPower to the meter. It then becomes kind 1, so it counts only once.
            if(kind == 0 && rectOverlap(particles[i + 0] - (particles[i + 5] >> 1), particles[i + 1] - (particles[i + 5] >> 1),
                particles[i + 5], particles[i + 5], cameraX - tileOffsetX[playerFrame], cameraY - tileOffsetY[playerFrame], viewWidth, viewHeight)) {
              addDrip(shotPower);
              particles[i + 4] = 1;
            }
          }
        }
      }
    }
  }

  /**
   * Each particle is a filled square whose side is its remaining life in pixels, so it shrinks as
   * it ages.
   */
  private void drawParticles(Graphics g, int[] particles) {
    for(int i = 0; i < particles.length; i += 8) {
      if(particles[i + 5] >= 1) {
        int size = toPixels(particles[i + 5]);
        int x = toPixels(particles[i + 0] - (size >> 1) + smoothX);
        int y = toPixels(particles[i + 1] - (size >> 1) + smoothY);
        g.setColor(particles[i + 6]);
        g.fillRect(x, y, size, size);
      }
    }
  }

  /**
   * Starts an aim shot from a tile action. The speed drops to 6144 plus a quarter of the excess,
   * and the old speed is kept for endAim. The angle is in sixteenths of a turn measured from 90:
   * code 4 gives mulShift(23040, 4096) >> 10 = 90, minus 90, so 0. Only during the plain ride
   * (subState 1) is a type 3 slot opened at 55 pixels (56320) along that heading.
   */
  public final void launchAim(int shot, int aimX, int aimY, int angle) {
    this.aimX = aimX;
    this.aimY = aimY;
    this.targetSpeed = this.speed;
    this.speed = 6144 + (this.speed - 6144 >> 2);
    this.burstTimer = 0;
    this.aimAngle = normAngle((mulShift(divFixed(368640, 16384), angle << 10) >> 10) - 90);
    if(this.subState == 1) {
      this.comboCount = 0;
      this.clearSlots();
      int markX = this.aimX + mulShift(sinFixed(this.aimAngle), 56320);
      int markY = this.aimY + mulShift(cosFixed(this.aimAngle), 56320);
      this.aimShot = this.allocSlot(3, 4, toPixels(markX), toPixels(markY));
      this.showToast(GameUtils.strings[105], 28101);
      this.subState = 3;
      GameUtils.clearKeys();
    }
  }

  /**
   * Ends the shot: restores the speed and returns to the plain ride. The aim slot is expired if it
   * is still inside its window.
   */
  public final void endAim() {
    if(this.subState == 3) {
      this.speed = this.targetSpeed;
      this.subState = 1;
      if(this.slotType(this.aimShot) == 1) {
        this.setSlotState(this.aimShot, 2);
      }
    }
  }

  private void startBurstTimer() {
    this.burstTimer = 10;
  }

  /**
   * For 10 ticks, fires 4 kind 0 particles a tick from the aim point along aimAngle with ±9
   * degrees of spread, then ends the shot.
   */
  private void updateBurst() {
    if(this.burstTimer > 0) {
      this.burstTimer--;
      for(int i = 0; i < 4; i++) {
        int angle = normAngle(this.aimAngle + GameUtils.randomSigned(9));
        int force = 13312 + GameUtils.randomInt(6144);
        int vx = mulShift(sinFixed(angle), force);
        int vy = mulShift(cosFixed(angle), force);
        int life = 5120 + GameUtils.randomInt(2048);
        this.addParticle(this.dustA, 0, this.aimX, this.aimY, vx, vy, life, 512);
      }
      if(this.burstTimer == 0) {
        this.endAim();
      }
    }
  }

  /**
   * Starts the tour at the current tile with the opening text. Only levelIndex 0 opens the text
   * panel here; on other levels the tour runs without it until a tip appears.
   */
  private void initDialog() {
    this.lineTimer = 0;
    this.dialogSprite = this.currentTile;
    this.snapTo(this.dialogSprite.baseX, this.dialogSprite.baseY);
    this.snapCamera();
    this.dialogTint = 16777215;
    this.dialogMode = 4;
    this.dialogLines = GameUtils.wrapText(GameUtils.getString(90), 108, MainCanvas.defaultFont);
    if(this.levelIndex == 0) {
      this.startDialogFade();
    }
    this.state = 0;
  }

  /**
   * Tour tick. Mask 64 skips to the intro at any time. While no panel is open the tour walks the
   * tiles and opens each tip the first time its tile type appears. At the end of the course it
   * shows the closing text and starts the intro once that closes.
   */
  private void updateDialog() {
    if(GameUtils.consumeKeys(64)) {
      this.exitLevel();
      return;
    }
    if(this.dialogSprite != null) {
      // With no panel open, the tour moves to the next tile every 4 ticks and retargets the view
      // on it.
      if(this.dialogState == 0 || this.dialogState == 4 || this.dialogState == 5) {
        if(++this.lineTimer >= 4) {
          this.lineTimer = 0;
          this.dialogSprite = this.tileIndex + 1 < this.tileCount ? this.tiles[++this.tileIndex] : null;
          this.tilesVisited++;
        }
        if(this.dialogSprite != null) {
          this.snapTo(this.dialogSprite.baseX, this.dialogSprite.baseY);
        }
      }
      if(this.dialogSprite != null) {
        if(this.dialogSprite.spriteIndex == 13) {
          if(!shownCannonTip) {
            this.snapTo(this.dialogSprite.baseX, this.dialogSprite.baseY + (this.dialogSprite.boundTop >> 1));
            this.dialogMode = 0;
            this.dialogLines = GameUtils.wrapText(GameUtils.getString(92), 108, MainCanvas.defaultFont);
            this.startDialogFade();
            shownCannonTip = true;
          }
        } else if(this.dialogSprite.getActionType() != -1) {
          if(this.dialogSprite.getActionType() == 2) {
            if(!shownPhotoTip) {
              this.snapTo(this.dialogSprite.baseX, this.dialogSprite.baseY + this.dialogSprite.boundTop);
              // Waits until the view has settled within one pixel before swapping in the board
              // art. Until then the tour is held at this tile.
              int dx = Math.abs(this.smoothX - this.targetViewX) >> 10;
              int dy = Math.abs(this.smoothY - this.targetViewY) >> 10;
              if(dx == 0 && dy == 0) {
                this.dialogMode = 1;
                this.reload();
                this.dialogLines = GameUtils.wrapText(GameUtils.getString(95), 108, MainCanvas.defaultFont);
                this.startDialogFade();
                shownPhotoTip = true;
              } else {
                this.lineTimer = 0;
              }
            }
          } else if(this.dialogSprite.getActionType() == 3) {
            if(!shownAimTip) {
              this.dialogSprite.runAction();
              this.snapTo(this.dialogSprite.getArg1(), this.dialogSprite.getArg2());
              this.dialogMode = 2;
              this.dialogLines = GameUtils.wrapText(GameUtils.getString(94), 108, MainCanvas.defaultFont);
              this.startDialogFade();
              shownAimTip = true;
            }
          } else if(this.dialogSprite.getActionType() == 1 && !shownArrowTip) {
            this.snapTo(this.dialogSprite.getArg1(), this.dialogSprite.getArg2());
            this.dialogMode = 3;
            this.dialogLines = GameUtils.wrapText(GameUtils.getString(93), 108, MainCanvas.defaultFont);
            this.startDialogFade();
            shownArrowTip = true;
          }
        }
      } else {
        this.dialogLines = GameUtils.wrapText(GameUtils.getString(96), 108, MainCanvas.defaultFont);
        this.startDialogFade();
      }
    }
    this.updateDialogFade();
    if(this.dialogSprite == null && this.dialogState == 0) {
      this.exitLevel();
    }
    if(--this.spiralTimer <= 0) {
      if(--this.spiralIndex < 0) {
        this.spiralIndex = this.spiralFrames.length - 1;
      }
      this.spiralTimer = 3;
    }
    this.smoothCamera();
  }

  /**
   * Like setFocus, but centers the point in the space above the text panel, half a panel height
   * higher.
   */
  private void snapTo(int x, int y) {
    this.targetViewX = -x + scaleFixed(88);
    this.targetViewY = -y + scaleFixed(102 - (panelHeight >> 1));
  }

  /**
   * Closes the tour, drops the panel images and text, and starts the intro.
   */
  private void exitLevel() {
    // Skipping from the photo spot's panel loads the level's art back, as Fire there does.
    if(this.dialogMode == 1) {
      freeStatic();
      this.loadAssets();
    }
    this.hudImages = null;
    this.dialogLines = null;
    this.dialogSprite = null;
    this.dialogState = 0;
    this.initIntro();
  }

  /**
   * Opens the text panel. It slides in from x -118 pixels (-120832), with the text hidden and the
   * scroll at the top.
   */
  private void startDialogFade() {
    this.dialogState = 1;
    this.dialogPos = -120832;
    this.scrollPos = 0;
  }

  private void updateDialogFade() {
    switch(this.dialogState) {
      case 0:
        return;
      case 1:
        // The offset halves each tick (-120832, -60416, ...) and snaps to 0 once within 512.
        this.dialogPos -= this.dialogPos >> 1;
        if(this.dialogPos >= -512) {
          this.dialogPos = 0;
          this.dialogState = 2;
          this.animTimer = 0;
          this.dialogTint = 13574770;
          return;
        }
        break;
      case 2:
        // The text color moves toward its final color in 20 percent steps, ending after 5 ticks.
        this.animTimer += 20;
        if(this.animTimer > 100) {
          this.animTimer = 100;
        }
        this.dialogTint = blend(13574770, 16777215, this.animTimer);
        if(this.animTimer == 100) {
          GameUtils.clearKeys();
          this.dialogState = 3;
          return;
        }
        break;
      case 3:
        // Fire (mask 16) closes the panel and moves the tour one tile on. Masks 2 and 1 scroll the
        // text down and up.
        if(GameUtils.consumeKeys(16)) {
          this.dialogState = 4;
          this.lineTimer = 4;
          if(this.dialogMode == 1) {
            freeStatic();
            this.loadAssets();
          }
          this.dialogMode = -1;
          if(this.dialogSprite != null) {
            // Closing an aim tip skips ahead to the tile whose nextAction matches the tip's action
            // type, then moves one tile past it.
            if(this.dialogSprite.getActionType() == 3) {
              int group = this.dialogSprite.getActionType();
              while(this.dialogSprite.nextAction != group) {
                this.dialogSprite = this.tiles[++this.tileIndex];
              }
            }
            this.dialogSprite = this.tileIndex + 1 < this.tileCount ? this.tiles[++this.tileIndex] : null;
            this.tilesVisited++;
          }
        }
        if(GameUtils.consumeKeys(2)) {
          this.scrollPos++;
        }
        if(GameUtils.consumeKeys(1)) {
          this.scrollPos--;
        }
        // The scroll stops where the last (panelHeight - 10) / lineStep lines fill the panel.
        this.scrollPos = Math.min(this.scrollPos, this.dialogLines.length - (panelHeight - 10) / lineStep);
        this.scrollPos = Math.max(0, this.scrollPos);
        return;
      case 4:
        this.animTimer -= 20;
        if(this.animTimer < 0) {
          this.animTimer = 0;
        }
        this.dialogTint = blend(13574770, 16777215, this.animTimer);
        if(this.animTimer == 0) {
          this.animTimer = 0;
          this.dialogState = 5;
          return;
        }
        break;
      case 5:
        this.dialogPos -= this.dialogPos + 120832 >> 1;
        if(this.dialogPos <= -120320) {
          this.dialogPos = -120832;
          this.dialogState = 0;
          this.animTimer = 0;
          this.dialogTint = 13574770;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Draws the tour by dialogMode. Mode 0 previews the four cannon arrows around the tile, 1 shows
   * the photo board, 2 the aim mark, and 3 the arrow at a marker (codes above 3 drop by 4). The
   * others draw only the scene. The scene title and a prompt that blinks every 16 frames are drawn
   * on top.
   */
  private void drawHud(Graphics g) {
    switch(this.dialogMode) {
      case -1:
      case 4:
        this.drawScene(g);
        break;
      case 0: {
        this.drawScene(g);
        int x = toPixels(this.dialogSprite.getX() + this.smoothX);
        int y = toPixels(this.dialogSprite.getY() + this.smoothY);
        int code = this.levelIndex * 4;
        this.drawArrow(g, x + toPixels(this.dialogSprite.boundLeft >> 1), y + this.arrows[0].regionHeight, arrowFrames[code++], 10);
        this.drawArrow(g, x + this.arrows[0].regionWidth, y + toPixels(this.dialogSprite.boundTop >> 1), arrowFrames[code++], 10);
        this.drawArrow(g, x + toPixels(this.dialogSprite.boundLeft >> 1), y + toPixels(this.dialogSprite.boundTop) - this.arrows[0].regionHeight, arrowFrames[code++], 10);
        this.drawArrow(g, x - this.arrows[0].regionWidth + toPixels(this.dialogSprite.boundLeft), y + toPixels(this.dialogSprite.boundTop >> 1), arrowFrames[code], 10);
        break;
      }
      case 1:
        this.drawScoreScene(g);
        break;
      case 2: {
        this.drawScene(g);
        int markX = this.aimX + mulShift(sinFixed(this.aimAngle), 56320) + this.smoothX;
        int markY = this.aimY + mulShift(cosFixed(this.aimAngle), 56320) + this.smoothY;
        this.drawArrow(g, toPixels(markX), toPixels(markY), 4, 10);
        break;
      }
      case 3: {
        this.drawScene(g);
        int code;
        if((code = this.dialogSprite.getArg3()) > 3) {
          code -= 4;
        }
        this.drawArrow(g, toPixels(this.dialogSprite.getArg1() + this.smoothX), toPixels(this.dialogSprite.getArg2() + this.smoothY), code, 10);
        break;
      }
      default:
        break;
    }
    this.drawPanel(g);
    if(this.dialogState != 0) {
      this.drawDialogPanel(g, this.dialogPos >> 10, 204 - panelHeight - 14 - (GameUtils.arrows[0].regionHeight << 1));
    }
    GameUtils.setFontColor(28101);
    this.drawText(g, GameUtils.strings[59 + sceneIndex], 88, 5, 17);
    if((GameUtils.frameCounter & 0x10) != 0) {
      this.drawText(g, GameUtils.strings[89], 88, 5 + GameUtils.lineHeight + 2, 17);
    }
  }

  /**
   * Draws the 118-pixel text panel and its bottom bar. The up and down icons switch to images 2
   * and 4 when more lines lie above or below.
   */
  private void drawDialogPanel(Graphics g, int x, int y) {
    g.setColor(13574770);
    g.fillRect(x, y, 118, panelHeight);
    g.setColor(9578108);
    g.fillRect(x, y + panelHeight, 118, 14);
    int iconY = y + panelHeight + 5;
    short iconWidth = this.hudImages[0].regionWidth;
    int upIcon = this.scrollPos > 0 ? 2 : 1;
    int downIcon = this.scrollPos < this.dialogLines.length - (panelHeight - 10) / lineStep ? 4 : 3;
    this.hudImages[0].draw(g, x + 5, iconY);
    this.hudImages[upIcon].draw(g, x + 118 - 5 - (iconWidth << 1), iconY);
    this.hudImages[downIcon].draw(g, x + 118 - 5 - iconWidth, iconY);
    if(this.dialogLines != null && (this.dialogState == 2 || this.dialogState == 3 || this.dialogState == 4)) {
      g.setFont(MainCanvas.defaultFont);
      g.setColor(this.dialogTint);
      int lineY = y + 5;
      int last = Math.min(this.dialogLines.length, this.scrollPos + (panelHeight - 10) / lineStep);
      for(int line = this.scrollPos; line < last; line++) {
        g.drawString(this.dialogLines[line], 5, lineY, 20);
        lineY += lineStep;
      }
    }
  }

  /**
   * Instant hides the panel at once (0). Otherwise it starts moving off the screen (-1 down to
   * -10, then 0).
   */
  private void setSlideIn(boolean instant) {
    if(instant) {
      this.slideDir = 0;
      return;
    }
    this.slideDir = -1;
  }

  /**
   * Instant shows the panel at once (10). Otherwise it starts moving onto the screen (1 up to 10).
   */
  private void setSlideOut(boolean instant) {
    if(instant) {
      this.slideDir = 10;
      return;
    }
    this.slideDir = 1;
  }

  /**
   * Advances the slide, the cannon roll-up, the meter drip, the shown score and the toast. These
   * animations advance only in states that call it: 1, 2, 4 and 5.
   */
  private void updateSlide() {
    if(this.slideDir == 0) {
      return;
    }
    if(Math.abs(this.slideDir) != 10) {
      if(this.slideDir > 0) {
        this.slideDir++;
      } else if(this.slideDir < 0 && --this.slideDir == -10) {
        this.slideDir = 0;
      }
    }
    if(this.rollupTimer > -20) {
      this.rollupTimer--;
      if(this.rollupTimer > 0) {
        this.rollupScore += this.rollupStep;
      } else if(this.rollupTimer == 0) {
        // The roll-up is banked in whole points, dropping its 8 fractional bits.
        this.addScore(this.rollupScore >> 8 << 8, 1);
      }
    }
    this.updateDrip();
    this.updateScoreDisplay();
    this.tickToast();
  }

  /**
   * Draws the toast, then the panel unless hidden. While sliding, each piece is offset by progress
   * tenths of its own size. The score, bonus and roll-up figures appear only when the panel is
   * fully shown.
   */
  private void drawPanel(Graphics g) {
    this.drawToast(g);
    if(this.slideDir == 0) {
      return;
    }
    int iconX = 176 - this.playerIcon.regionWidth;
    int barY = 3;
    short meterWidth = this.panelImage.regionWidth;
    short meterHeight = this.panelImage.regionHeight;
    int meterX = 176 - meterWidth - 2;
    int meterY = 204 - meterHeight - GameUtils.arrows[0].regionHeight - 2;
    int clockX = 6;
    if(this.slideDir != 10) {
      // Moving on (slideDir 1 to 9), progress runs 8 down to 0; moving off, it runs 1 up to 9.
      // progress 9 lifts the bar by 9 * 1433 >> 10 = 12 pixels.
      int progress = this.slideDir > 0 ? 10 - this.slideDir - 1 : Math.abs(this.slideDir);
      iconX += progress * ((this.playerIcon.regionWidth << 10) / 10) >> 10;
      barY = 3 - (progress * 1433 >> 10);
      meterX += progress * ((meterWidth + 2 << 10) / 10) >> 10;
      clockX = 6 - (progress * ((6 + this.clockIcon.regionWidth + 2 + (this.gaugeNumbers[0].regionWidth << 1) << 10) / 10) >> 10);
    } else {
      this.drawNumber(g, (int) shownScore >> 8, 139, 15, 24);
      if(bonusTimer > 0 && (bonusTimer & 1) != 0) {
        this.drawNumber(g, bonusValue, 139, 15 + this.gaugeNumbers[0].regionHeight + 2, 24);
      }
      if(this.rollupTimer > -20 && (this.rollupTimer > 0 || (this.rollupTimer & 1) != 0)) {
        int x = toPixels(this.cameraX + this.smoothX) + 12;
        int y = toPixels(this.cameraY + this.smoothY);
        this.drawNumber(g, this.rollupScore >> 8, x, y, 20);
      }
    }
    this.drawNumber(g, this.timeLeft / 1000, clockX + this.clockIcon.regionWidth + 2, 15, 20);
    // The clock icon blinks every other frame under 10 seconds, except during the landing.
    if(this.timeLeft >= 10000 || (GameUtils.frameCounter & 1) != 0 || this.state == 4) {
      this.clockIcon.drawImage(g, clockX, 15);
    }
    this.playerIcon.drawImage(g, iconX, 0);
    this.distRed.drawImage(g, 6, barY);
    // The bar spans 133 pixels (136192). Example: 50 of 100 tiles gives 6 + (1361 * 50 >> 10) =
    // 72.
    int markerX = 6 + (136192 / this.tileCount * this.tilesVisited >> 10);
    g.setClip(6, barY, markerX - 6, 10);
    this.distBlue.drawImage(g, 6, barY);
    g.setClip(0, 0, 176, 204);
    this.distIcons[characterIndex].draw(g, markerX - (this.distIcons[0].regionWidth >> 1), barY);
    this.drawDrip(g, meterX, meterY);
  }

  /**
   * Each tick takes 30 ms, so 75 seconds last 2500 ticks.
   */
  private void updateEndTimer() {
    this.timeLeft -= 30;
    if(this.timeLeft < 0) {
      this.endLevel();
    }
  }

  /**
   * Opens the time-out box (state 5) through the engine's transition, clamps the time to 0 and
   * clears pending keys.
   */
  private void endLevel() {
    this.boxWidth = 170;
    this.boxHeight = GameUtils.lineHeight << 1;
    this.engine.startTransition(this.boxWidth, 176 - this.boxWidth >> 1, 102, this.boxHeight);
    this.endMessage = GameUtils.strings[110];
    this.timeLeft = 0;
    this.state = 5;
    MainCanvas.dispatch(3, 5);
    GameUtils.clearKeys();
  }

  /**
   * Once the transition has finished, mask 64 opens the pause menu and stops the transition.
   */
  private void updateEnd() {
    if(this.engine.updateTransition() && GameUtils.consumeKeys(64)) {
      this.pause();
      this.engine.stopTransition();
    }
  }

  private void drawEnd(Graphics g) {
    this.engine.paintTransition(g);
    g.setColor(16777215);
    g.fillRect(this.engine.transitionX, this.engine.transitionY - (GameUtils.lineHeight >> 1), this.engine.transitionWidth, GameUtils.lineHeight);
    GameUtils.setFontColor(16715067);
    this.drawText(g, this.endMessage, 88, this.engine.transitionY - (GameUtils.lineHeight >> 1), 17);
  }

  private void showToast(String message, int color) {
    this.showToastLines(new String[]{message}, color);
  }

  /**
   * A toast lasts 14 ticks. holdToast keeps it up until releaseToast leaves 4 ticks for it to
   * slide away.
   */
  private void showToastLines(String[] lines, int color) {
    this.toastLines = lines;
    this.toastTimer = 14;
    this.toastColor = color;
  }

  private void tickToast() {
    if(this.toastHold) {
      return;
    }
    if(this.toastTimer > 0) {
      this.toastTimer--;
    }
  }

  private void holdToast() {
    this.toastHold = true;
  }

  private void releaseToast() {
    this.toastHold = false;
    this.toastTimer = 4;
  }

  /**
   * Stacks the lines from y 170, raised to fit above 204. During its last 4 ticks the block slides
   * down: from y 170 with 2 ticks left, it moves (34 << 10) / 4 * 2 >> 10 = 17 pixels.
   */
  private void drawToast(Graphics g) {
    if(this.toastTimer != 0 && this.toastLines != null) {
      int y = 170;
      int lineHeight = GameUtils.lineHeight + 2;
      int bottom;
      if((bottom = 170 + lineHeight * this.toastLines.length) > 204) {
        y = 170 - (bottom - 204);
      }
      if(this.toastTimer <= 4) {
        y += (204 - y << 10) / 4 * (4 - this.toastTimer) >> 10;
      }
      int oldColor = GameUtils.fontColor;
      GameUtils.setFontColor(this.toastColor);
      for(int i = 0; i < this.toastLines.length; i++) {
        this.drawText(g, this.toastLines[i], 88, y, 17);
        y += lineHeight;
      }
      GameUtils.setFontColor(oldColor);
    }
  }

  /**
   * Layer 0 wraps bgMapA, drawn only for rows above world y 0. Layer 1 wraps bgMapB, drawn only
   * for rows at y 0 and below. Layer 2 draws bgMapC once over a solid fill at the end block.
   */
  private void drawMap(Graphics g, int layer) {
    byte cols = bgMapSize[layer << 1];
    byte rows = bgMapSize[(layer << 1) + 1];
    int px = toPixels(this.smoothX);
    int py = toPixels(this.smoothY);
    switch(layer) {
      case 0:
        // minY is the most negative multiple of tileSize, so every row above y 0 passes the lower
        // bound.
        this.drawMapBlock(g, bgMapA, cols, rows, px + bgOffX, py, Integer.MIN_VALUE - Integer.MIN_VALUE % tileSize, 0);
        return;
      case 1:
        this.drawMapBlock(g, bgMapB, cols, rows, px, py, 0, Integer.MAX_VALUE);
        return;
      case 2:
        g.setColor(3919032);
        g.fillRect(px + this.cannonOffX, py + this.cannonOffY, cols * tileSize, rows * tileSize);
        this.drawTileBlock(g, bgMapC, cols, rows, px + this.cannonOffX, py + this.cannonOffY);
        break;
      default:
        break;
    }
  }

  // Draws a wrapping tile map; rows whose world y is outside [minY, maxY) are skipped
  private void drawMapBlock(Graphics g, byte[] map, int cols, int rows, int startX, int startY, int minY, int maxY) {
    int width = cols * tileSize;
    int height = rows * tileSize;
    // Wraps the start into (-width, 0] so the map repeats in both directions.
    int offX = startX % width;
    int offY = startY % height;
    if(offX > 0) {
      offX -= width;
    }
    if(offY > 0) {
      offY -= height;
    }
    int firstCol = -(offX / tileSize);
    int firstRow = -(offY / tileSize);
    int pixelX = offX % tileSize;
    int pixelY = offY % tileSize;
    int worldY = -startY;
    int row = firstRow;
    for(int y = pixelY; y < 204; y += tileSize) {
      if(worldY >= maxY) {
        return;
      }
      if(worldY < minY) {
        if(++row >= rows) {
          row = 0;
        }
        worldY += tileSize;
      } else {
        int col = firstCol;
        for(int x = pixelX; x < 176; x += tileSize) {
          int tile;
          // Values 12 and above are drawn as a solid fill, value 2 is left empty, and the rest
          // index tileImages.
          if((tile = map[col + row * cols] & 0xff) >= 12) {
            g.setColor(3919032);
            g.fillRect(x, y, tileSize, tileSize);
          } else if(tile != 2) {
            this.tileImages[tile].drawImage(g, x, y);
          }
          if(++col >= cols) {
            col = 0;
          }
        }
        if(++row >= rows) {
          row = 0;
        }
        worldY += tileSize;
      }
    }
  }

  /**
   * Draws a map that does not wrap, only when it overlaps the screen, trimming rows and columns
   * outside it. Values 12 and above are skipped, leaving the fill drawn beforehand.
   */
  private void drawTileBlock(Graphics g, byte[] map, int cols, int rows, int startX, int startY) {
    int width = cols * tileSize;
    int height = rows * tileSize;
    if(startX <= 176 && startY <= 204 && startX + width >= 0 && startY + height >= 0) {
      int firstCol = 0;
      int firstRow = 0;
      int lastCol = cols;
      int lastRow = rows;
      if(startY + height > 204) {
        lastRow = (204 - startY) / tileSize + 1;
      }
      if(startX + width > 176) {
        lastCol = (176 - startX) / tileSize + 1;
      }
      if(startX < -tileSize) {
        firstCol = -(startX / tileSize);
        startX %= tileSize;
      }
      if(startY < -tileSize) {
        firstRow = -(startY / tileSize);
        startY %= tileSize;
      }
      int y = startY;
      for(int row = firstRow; row < lastRow; row++) {
        int x = startX;
        for(int col = firstCol; col < lastCol; col++) {
          int tile;
          if((tile = map[col + row * cols] & 0xff) < 12) {
            this.tileImages[tile].drawImage(g, x, y);
          }
          x += tileSize;
        }
        y += tileSize;
      }
    }
  }

  public static final int scoreNow() {
    if(cheatMode) {
      return Integer.MAX_VALUE;
    }
    // Drops the 8 fractional bits of the shown total.
    return (int) (shownScore >> 8);
  }

  private void exitToMenu() {
    MainCanvas.dispatch(1, 0);
    GameUtils.state = 11;
  }

  public final void pause() {
    MainCanvas.dispatch(1, 0);
    this.engine.openSettingsMenu();
  }

  /**
   * Returns from the pause menu. The level art is reloaded unless the photo board (state 3) is
   * using the board art, and the font or line height is restored.
   */
  public final void resume() {
    this.engine.resumePlaying();
    if(this.state != 3) {
      freeStatic();
      this.loadAssets();
    }
    if(MainCanvas.bitmapFont) {
      GameUtils.setResourcePath("/res_1.pak");
      GameUtils.loadFont(GameUtils.loadResource("_gf.bft"), GameUtils.loadResource("_gf.png"));
    } else {
      GameUtils.lineHeight = MainCanvas.fontHeight;
    }
    GameUtils.pendingTrack = -1;
    MainCanvas.dispatch(3, 1 + characterIndex);
  }

  public static final void release() {
    instance = null;
    freeStatic();
  }

  public static final int[][] getPhotos() {
    return photos;
  }

  /**
   * Inverse of the unpacking in loadPhoto.
   */
  private static int packPhoto(int character, int stage, int variant) {
    // Packs character, stage and variant into 10-bit fields; values above 1023 are truncated.
    return (character & 0x3ff) << 0 | (stage & 0x3ff) << 10 | (variant & 0x3ff) << 20;
  }

  /**
   * Restores a photo made by takePhoto: character, stage, variant, board position and splashes,
   * then loads that board's art. boardVariant is set after loadStatic because loadStatic resets
   * it.
   */
  public static final void loadPhoto(int[] data) {
    int packed = data[0];
    characterIndex = packed >> 0 & 0x3ff;
    stageId = packed >> 10 & 0x3ff;
    int variant = packed >> 20 & 0x3ff;
    scoreStart = data[1];
    System.arraycopy(data, 2, splashSlots, 0, splashSlots.length);
    loadStatic(characterIndex, stageId);
    boardVariant = variant;
    if(camSplashes == null) {
      GameUtils.setResourcePath("/res_1.pak");
      camSplashes = new GameImage("cam_splash").splitByWidth(4);
    }
  }

  /**
   * Makes layerCount empty photo rows; an id of -1 marks a row unused.
   */
  private void initPhotos() {
    photoCount = 0;
    photos = new int[this.layerCount][18];
    for(int i = 0; i < photos.length; i++) {
      photos[i][0] = -1;
    }
  }

  /**
   * Saves the packed id, board position and splashes into the next photo row.
   */
  private void takePhoto(int scroll) {
    photos[photoCount][0] = packPhoto(characterIndex, stageId, boardVariant);
    photos[photoCount][1] = scroll;
    System.arraycopy(splashSlots, 0, photos[photoCount], 2, splashSlots.length);
    photoCount++;
  }

  /**
   * Starts the landing (state 4). The player falls to below the last tile by its own height, plus
   * an extra (min(speed, 12288) - 6144) << 2, which is 24576 at full speed. The meter is frozen at
   * its earned value.
   */
  private void startRope() {
    this.ropeEnd = this.tiles[this.tileCount - 1].baseY + this.tiles[this.tileCount - 1].boundTop + this.viewHeight + (Math.min(this.speed, 12288) - 6144 << 2);
    this.speed = 0;
    this.setPlayerFrame(this.angleToFrame(90));
    this.swingA = 0;
    this.swingB = -5;
    this.mapTimer = 16;
    this.displayScore = this.targetScore;
    this.targetScore = 0;
    this.dripMode = 0;
    bonusTimer = -1;
    // Remaining whole seconds are worth 1000 points each: 12345 ms left adds 12000 points.
    shownScore = this.totalScore() + (this.timeLeft / 1000 * 1000 << 8);
    this.endState = -1;
    this.ropeState = 0;
    this.state = 4;
  }

  /**
   * Landing tick. State 0 falls at the last velY, leaving trails until near ropeEnd and splashing
   * once there. State 1 plays the landed frames and cycles two rings, showing the score box after
   * the first full cycle of the second ring. Both advance the end block's map every 16 ticks and
   * the score box once it is open.
   */
  private void updateRope() {
    if(this.ropeState == 0) {
      this.cameraY += this.velY;
      if(this.cameraY + (this.viewHeight >> 1) < this.ropeEnd) {
        this.addTrail(this.cameraX + GameUtils.randomSigned(5120), this.cameraY + (this.viewHeight >> 1));
      } else {
        if(this.cameraY >= this.ropeEnd) {
          this.velY = 0;
          this.playerFrame = 0;
          this.cameraY = this.ropeEnd;
          this.ropeState = 1;
        }
        for(int i = 0; i < 8; i++) {
          int angle = normAngle(90 + ((i & 1) == 0 ? GameUtils.randomInt(70) : -GameUtils.randomInt(70)));
          int force = 6144 + GameUtils.randomInt(2048);
          int vx = mulShift(sinFixed(angle), force);
          int vy = -mulShift(cosFixed(angle), force);
          this.addParticle(this.dustA, 3, this.cameraX - GameUtils.randomSigned(this.viewWidth >> 1), this.ropeEnd, vx, vy, 6144, 256);
        }
      }
    } else if(this.ropeState == 1) {
      this.playerFrame++;
      if(this.swingA++ == 20) {
        this.swingA = -GameUtils.randomInt(15);
      }
      if(this.swingB++ == 20) {
        this.swingB = this.swingA - 5;
        if(this.endState == -1) {
          this.showScoreLine();
        }
      }
    }
    this.setFocus(this.cameraX, this.cameraY);
    this.smoothCamera();
    this.updateParticles(this.dustB);
    this.updateParticles(this.dustA);
    this.updateTrailsStep();
    if(--this.mapTimer == 0) {
      this.mapTimer = 16;
      this.updateBgMap();
    }
    if(this.endState != -1) {
      this.updateScoreSeq();
    }
    this.updateSlide();
  }

  private void drawRope(Graphics g) {
    this.drawSky(g);
    if(this.ropeState == 0) {
      this.drawParticles(g, this.dustB);
      this.drawPlayer(g);
      this.drawParticles(g, this.dustA);
      int x = toPixels(this.cameraX - (this.viewWidth >> 1) + 1024 + this.smoothX);
      int y = toPixels(this.ropeEnd + this.smoothY);
      g.setColor(3919032);
      g.fillRect(x, y, toPixels(this.viewWidth), toPixels(this.viewHeight));
    } else if(this.ropeState == 1) {
      int x = toPixels(this.cameraX + this.smoothX);
      int y = toPixels(this.cameraY + this.smoothY);
      if(this.swingA >= 0) {
        this.drawFlash(g, x, y, this.swingA);
      }
      if(this.swingB >= 0) {
        this.drawFlash(g, x, y, this.swingB);
      }
      // Switches between the two girl frames every 8 ticks.
      int frame = this.playerFrame >> 3 & 1;
      this.girlFrames[frame].draw(g, x - (this.girlFrames[frame].regionWidth >> 1), y - this.girlFrames[frame].regionHeight + (this.girlFrames[0].regionHeight >> 2));
      this.drawParticles(g, this.dustA);
    }
    this.drawTrails(g);
    this.drawSprites(g);
    this.drawPanel(g);
    if(this.endState != -1) {
      this.drawScorePanelRope(g);
    }
  }

  /**
   * Draws a ring that grows 3 pixels wide and 1 high each tick and blends toward its final color
   * over 20 ticks.
   */
  private void drawFlash(Graphics g, int x, int y, int timer) {
    int color = blend(16777215, 5035720, (timer << 10) / 20 * 100 >> 10);
    int width = toPixels(3072) * (timer + 1);
    int height = toPixels(1024) * (timer + 1);
    g.setColor(color);
    g.drawArc(x - (width >> 1), y - (height >> 1), width, height, 0, 360);
  }

  /**
   * Walks bgMapC from the end. Each 12 goes back to 13, and every 26th to 41st 13 becomes 12. A
   * tile turned to 12 this pass is not reached again until the next pass.
   */
  private void updateBgMap() {
    int countdown = bgMapSize[2] + GameUtils.randomInt(16);
    int index = bgMapC.length;
    while(true) {
      int current = index;
      index = current - 1;
      if(current == 0) {
        return;
      }
      if(bgMapC[index] == 13) {
        if(--countdown == 0) {
          bgMapC[index] = 12;
          countdown = bgMapSize[2] + GameUtils.randomInt(16);
        }
        continue;
      }
      if(bgMapC[index] == 12) {
        bgMapC[index] = 13;
      }
    }
  }

  /**
   * Sizes the box to the widest label plus score (at most 176) with three lines of height,
   * collapses the white bars, and opens the transition. It then dispatches 4 or 5 depending on
   * whether the goal was met.
   */
  private void showScoreLine() {
    int widest = 0;
    String score = Long.toString(shownScore);
    for(int i = 112; i <= 117; i++) {
      int width;
      if((width = this.textWidth(GameUtils.strings[i] + " " + score)) > widest) {
        widest = width;
      }
    }
    this.boxWidth = Math.min(176, widest + 8);
    this.boxHeight = GameUtils.lineHeight * 3 + 10;
    this.ropeEnd = -(GameUtils.lineHeight + 1);
    this.engine.startTransition(this.boxWidth, 176 - this.boxWidth >> 1, 102, this.boxHeight);
    this.waveOffset = 0;
    this.bonusCheck = 0;
    int goal = levelTimes[sceneIndex << 1];
    if(shownScore >= goal << 8) {
      MainCanvas.dispatch(3, 4);
    } else {
      MainCanvas.dispatch(3, 5);
    }
    this.endState = 0;
  }

  /**
   * Counts the score box. Step 0 waits for the transition. Step 1 grows the bars, then for each
   * line slides its label in, pauses 6 ticks and drains its value into the total. Fire or mask 64
   * skips to the final total. Step 2 waits for either key to leave.
   */
  private void updateScoreSeq() {
    if(this.endState == 0) {
      if(this.engine.updateTransition()) {
        this.setScoreLine(GameUtils.strings[112], scoreParts[0] >> 8);
        this.endState = 1;
        GameUtils.clearKeys();
        return;
      }
    } else if(this.endState == 1) {
      if(GameUtils.consumeKeys(16) || GameUtils.consumeKeys(64)) {
        this.bonusCheck = (int) (this.totalScore() >> 8);
        this.bonusCheck += this.timeLeft / 1000 * 1000;
        this.ropeEnd = GameUtils.lineHeight;
        this.finishScoreLine();
        return;
      }
      int lineEnd = (176 - this.boxWidth >> 1) + 4;
      if(this.ropeEnd < GameUtils.lineHeight) {
        this.ropeEnd += GameUtils.lineHeight >> 2;
        if(this.ropeEnd > GameUtils.lineHeight) {
          this.ropeEnd = GameUtils.lineHeight;
          return;
        }
      } else {
        if(this.lineX >= lineEnd) {
          if(this.stepCounter > 0) {
            this.stepCounter--;
            return;
          }
          if(this.animTimer > 0) {
            // The meter line drains 500 a tick, and the time line one second (1000 points) a tick.
            // Other lines halve each tick, adding the difference, so 1000 goes in as 500, 250 and
            // so on until all of it has been added.
            int before = this.animTimer;
            if(this.endMessage == GameUtils.strings[115]) {
              this.animTimer -= 500;
              if(this.animTimer < 0) {
                this.animTimer = 0;
              }
              this.displayScore = this.animTimer;
              this.bonusCheck += before - this.animTimer;
              return;
            }
            if(this.endMessage == GameUtils.strings[116]) {
              this.animTimer--;
              this.timeLeft = this.animTimer * 1000;
              this.bonusCheck += 1000;
              return;
            }
            this.animTimer >>= 1;
            this.bonusCheck += before - this.animTimer;
            return;
          }
          if(this.animTimer > -20) {
            this.animTimer--;
            return;
          }
          // The order is strings 112 to 116: buckets 0, 1 and 2, then the meter and the seconds.
          // The comparisons are by reference, so they match only because setScoreLine stores these
          // same array elements.
          if(this.endMessage == GameUtils.strings[112]) {
            this.setScoreLine(GameUtils.strings[113], scoreParts[1] >> 8);
            return;
          }
          if(this.endMessage == GameUtils.strings[113]) {
            this.setScoreLine(GameUtils.strings[114], scoreParts[2] >> 8);
            return;
          }
          if(this.endMessage == GameUtils.strings[114]) {
            this.setScoreLine(GameUtils.strings[115], this.displayScore);
            return;
          }
          if(this.endMessage == GameUtils.strings[115]) {
            this.setScoreLine(GameUtils.strings[116], this.timeLeft / 1000);
            return;
          }
          this.finishScoreLine();
          return;
        }
        this.lineX += Math.max(2, lineEnd - this.lineX >> 2);
        if(this.lineX >= lineEnd) {
          this.lineX = lineEnd;
          this.stepCounter = 6;
          return;
        }
      }
    } else if(this.endState == 2 && (GameUtils.consumeKeys(16) || GameUtils.consumeKeys(64))) {
      this.engine.stopTransition();
      this.exitToMenu();
    }
  }

  /**
   * Rates the shown total against the goal. Example with goal 60000: under 60000 gives
   * strings[122], under 61875 gives 121, under 63750 gives 120, under 67500 gives 119, and
   * anything higher gives 118.
   */
  private void finishScoreLine() {
    int goal = levelTimes[sceneIndex << 1];
    int score;
    if((score = (int) (shownScore >> 8)) < goal) {
      this.endMessage = GameUtils.strings[122];
    } else if(score < goal + (goal >> 5)) {
      this.endMessage = GameUtils.strings[121];
    } else if(score < goal + (goal >> 4)) {
      this.endMessage = GameUtils.strings[120];
    } else if(score < goal + (goal >> 3)) {
      this.endMessage = GameUtils.strings[119];
    } else {
      this.endMessage = GameUtils.strings[118];
    }
    this.setSlideIn(false);
    this.endState = 2;
  }

  /**
   * Draws the score box. The two white bars grow to ropeEnd pixels high, and text appears only
   * once they are full. The first line shows the running total. The second shows the sliding label
   * with its remaining value once the label is in place, or the centered rating at the end.
   */
  private void drawScorePanelRope(Graphics g) {
    int left = 176 - this.boxWidth >> 1;
    int top = 204 - this.boxHeight >> 1;
    this.engine.paintTransition(g);
    g.setClip(this.engine.transitionX, this.engine.transitionY - (this.engine.transitionHeight >> 1), this.engine.transitionWidth, this.engine.transitionHeight);
    int textX = left + 4;
    int rightX = left + this.boxWidth - 4;
    int firstY = top + 5;
    int secondY = firstY + (GameUtils.lineHeight << 1);
    g.setColor(16777215);
    g.fillRect(left, firstY, this.boxWidth, this.ropeEnd);
    g.fillRect(left, secondY, this.boxWidth, this.ropeEnd);
    if(this.ropeEnd < GameUtils.lineHeight) {
      g.setClip(0, 0, 176, 204);
      return;
    }
    if(this.endState == 1 || this.endState == 2) {
      GameUtils.setFontColor(16715257);
      this.drawText(g, GameUtils.strings[117], textX, firstY, 20);
      short meterWidth = this.panelImage.regionWidth;
      int limit = 176 - meterWidth - 2;
      if(rightX > limit) {
        rightX = limit - 4;
      }
      this.drawText(g, Integer.toString(this.bonusCheck), rightX, firstY, 24);
      GameUtils.setFontColor(28101);
      if(this.endState == 1) {
        int limit2 = 176 - meterWidth - 2;
        if(rightX > limit2) {
          rightX = limit2 - 4;
        }
        this.drawText(g, this.endMessage, this.lineX, secondY, 20);
        if(textX == this.lineX) {
          this.drawText(g, Integer.toString(Math.max(this.animTimer, 0)), rightX, secondY, 24);
        }
      } else {
        this.drawText(g, this.endMessage, 88, secondY, 17);
      }
    }
    g.setClip(0, 0, 176, 204);
  }

  /**
   * Starts the label its own width to the left of the box, so it slides in from outside.
   */
  private void setScoreLine(String text, int value) {
    this.endMessage = text;
    this.animTimer = value;
    this.lineX = (176 - this.boxWidth >> 1) - this.textWidth(text);
  }

  public static final void freeStatic() {
    camSplashes = null;
    headerImages = null;
    bodyImages = null;
    System.gc();
  }

  /**
   * Builds the board art. Header 0 is the character's own image; the other images are character
   * 0's art, recolored with the character's palette for characters other than 0. Within each body
   * row, a slot whose color matches an earlier slot shares that slot's image.
   */
  private static void loadStatic(int character, int stage) {
    GameUtils.setResourcePath("/res_1.pak");
    boardVariant = 0;
    headerImages = new GameImage[3];
    bodyImages = new GameImage[6];
    byte[] palette = character != 0 ? GameUtils.loadResource(character + ".plte") : null;
    headerImages[0] = new GameImage(character + "_" + 0);
    headerImages[1] = makeImage("_1", palette);
    headerImages[2] = makeImage("_2", palette);
    int index = 0;
    for(int part = 3; part <= 4; part++) {
      for(int slot = 1; slot <= 3; slot++) {
        int color = MainCanvas.bodyColors[slot - 1];
        // reuse an image already loaded for the same color
        for(int previous = 1; previous < slot; previous++) {
          if(color == MainCanvas.bodyColors[previous - 1]) {
            bodyImages[index] = bodyImages[(part - 3) * 3 + (previous - 1)];
            break;
          }
        }
        if(bodyImages[index] == null) {
          bodyImages[index] = makeImage("_" + part + "_" + stage + "_" + color, palette);
        }
        index++;
      }
    }
    if(camSplashes == null) {
      camSplashes = new GameImage("cam_splash").splitByWidth(4);
    }
  }

  private static GameImage makeImage(String suffix, byte[] palette) {
    byte[] data = GameUtils.loadResource("0" + suffix + ".png");
    if(palette != null) {
      data = applyPalette(data, palette);
    }
    return new GameImage(data, characterIndex + suffix);
  }

  /**
   * Stacks header 0, body row one, header 1, body row two and header 2, each centered on x.
   */
  private static void drawScoreBoard(Graphics g, int x, int y) {
    headerImages[0].drawImage(g, x - (headerImages[0].regionWidth >> 1), y);
    int nextY = y + headerImages[0].regionHeight;
    bodyImages[boardVariant].drawImage(g, x - (bodyImages[boardVariant].regionWidth >> 1), nextY);
    nextY += bodyImages[boardVariant].regionHeight;
    headerImages[1].drawImage(g, x - (headerImages[1].regionWidth >> 1), nextY);
    nextY += headerImages[1].regionHeight;
    bodyImages[boardVariant + 3].drawImage(g, x - (bodyImages[boardVariant + 3].regionWidth >> 1), nextY);
    nextY += bodyImages[boardVariant + 3].regionHeight;
    headerImages[2].drawImage(g, x - (headerImages[2].regionWidth >> 1), nextY);
  }

  /**
   * Uses variant 0 bodies, so the height assumes every variant is equally tall.
   */
  private static int boardHeight() {
    return headerImages[0].regionHeight + headerImages[1].regionHeight + headerImages[2].regionHeight + bodyImages[0].regionHeight + bodyImages[3].regionHeight;
  }

  private static int boardWidthL() {
    return headerImages[0].regionWidth;
  }

  private static int boardWidthR() {
    return headerImages[2].regionWidth;
  }

  /**
   * Reads _objs.dat. Images 0 and 1 and the girl frames are recolored unless the stage is 1 with
   * character 0. MainCanvas.spareBuffer can load only some obj images and share them out. The
   * stream gives the count and per-frame regions of sprites[0]. Rows 1 to 3 are fixed sets of obj
   * images.
   */
  private void loadObjects(byte[] data) {
    try {
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
      GameImage[] images = new GameImage[12];
      String paletteName = "";
      byte[] palette = null;
      if(stageId != 1 || characterIndex != 0) {
        palette = GameUtils.loadResource(paletteName = "!_" + characterIndex + "_" + stageId + ".plte");
      }
      byte[] girl0 = GameUtils.loadResource("girl0.png");
      if(palette != null) {
        girl0 = applyPalette(girl0, palette);
      }
      images[0] = new GameImage(girl0, "a" + paletteName);
      byte[] girl1 = GameUtils.loadResource("girl1.png");
      if(palette != null) {
        girl1 = applyPalette(girl1, palette);
      }
      images[1] = new GameImage(girl1, "b" + paletteName);
      byte[] girl2 = GameUtils.loadResource("girl2.png");
      if(palette != null) {
        girl2 = applyPalette(girl2, palette);
      }
      this.girlFrames = new GameImage(girl2, "g2" + paletteName).splitByWidth(2);
      for(int i = 2; i < images.length; i++) {
        int objectIndex = i - 2;
        if(MainCanvas.spareBuffer != null) {
          if(MainCanvas.spareBuffer[objectIndex] == objectIndex) {
            images[i] = new GameImage("obj" + objectIndex);
          }
        } else {
          images[i] = new GameImage("obj" + objectIndex);
        }
      }
      if(MainCanvas.spareBuffer != null) {
        for(int i = 0; i < MainCanvas.spareBuffer.length; i++) {
          int source;
          if((source = MainCanvas.spareBuffer[i]) != -1 && source != i) {
            images[i + 2] = images[source + 2];
          }
        }
      }
      this.sprites = new GameImage[4][];
      // Each frame record: sheet byte, four shorts of region, two shorts of anchor, and a
      // transform byte.
      byte count = stream.readByte();
      this.sprites[0] = new GameImage[count];
      this.tileOffsetX = new int[count];
      this.tileOffsetY = new int[count];
      for(int i = 0; i < count; i++) {
        byte sheet = stream.readByte();
        short regionX = stream.readShort();
        short regionY = stream.readShort();
        short regionW = stream.readShort();
        short regionH = stream.readShort();
        this.sprites[0][i] = new GameImage(images[sheet], regionX, regionY, regionW, regionH);
        this.tileOffsetX[i] = scaleFixed(stream.readShort() - regionX);
        this.tileOffsetY[i] = scaleFixed(stream.readShort() - regionY);
        byte transform = stream.readByte();
        if(GameImage.transformTable != null) {
          this.sprites[0][i].transform = GameImage.transformTable[transform];
        }
      }
      this.sprites[1] = new GameImage[1];
      this.sprites[1][0] = images[2];
      GameImage[] rotations = images[10].splitByWidth(8);
      this.sprites[2] = new GameImage[16];
      for(int i = 0; i < 16; i++) {
        // Sixteen headings map onto eight rotations, two headings each, starting at rotation 4:
        // entries 0 and 1 use 4, entries 8 and 9 use 0.
        this.sprites[2][i] = rotations[(i >> 1) + 4 & 7];
      }
      this.sprites[3] = new GameImage[10];
      this.sprites[3][0] = images[3];
      this.sprites[3][1] = images[4];
      this.sprites[3][2] = images[5];
      this.sprites[3][3] = images[6];
      this.sprites[3][4] = images[7];
      if(images[8] != null) {
        GameImage[] parts = images[8].splitByWidth(3);
        this.sprites[3][5] = parts[0];
        this.sprites[3][6] = parts[1];
        this.sprites[3][7] = parts[2];
      }
      this.sprites[3][8] = images[9];
      this.sprites[3][9] = images[11];
      if(this.sprites[3][8] == null) {
        this.sprites[3][8] = this.sprites[3][6];
      }
      if(this.sprites[3][9] == null) {
        this.sprites[3][9] = this.sprites[3][5];
      }
      stream.close();
    } catch (Exception ex) {
    }
  }

  /**
   * Reads the level file: a tile count, then a piece byte and a visible flag per tile. Each tile
   * starts where the previous one ended, entering by one end of its piece and leaving by the
   * other. The two wind bytes, the photo count and the placed entries follow.
   */
  private void loadTiles(GameImage[] sheets, byte[] data) {
    try {
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
      this.tileCount = stream.readShort();
      this.tiles = new Sprite[this.tileCount];
      int x = 0;
      int y = 0;
      Sprite.sprites = sheets;
      for(int i = 0; i < this.tileCount; i++) {
        Sprite tile = new Sprite();
        tile.spriteIndex = stream.readByte();
        tile.visible = stream.readBoolean();
        tile.boundLeft = scaleFixed(sheets[tile.spriteIndex].regionWidth);
        tile.boundTop = scaleFixed(sheets[tile.spriteIndex].regionHeight);
        int type = tile.spriteIndex;
        tile.baseX = x;
        tile.baseY = y;
        // With maxSize 768, pieces 5 to 7 move one pixel right.
        if(MainCanvas.maxSize == 768 && (type == 5 || type == 6 || type == 7)) {
          tile.baseX += scaleFixed(1);
        }
        // The visible flag swaps the entry and exit ends: x advances by exit minus entry, and the
        // offset puts the entry end at the base.
        if(tile.visible) {
          tile.offsetX = -this.tileMetrics[2][type];
          tile.offsetY = -this.tileMetrics[3][type];
          x += this.tileMetrics[0][type] - this.tileMetrics[2][type];
          y += this.tileMetrics[1][type] - this.tileMetrics[3][type];
        } else {
          tile.offsetX = -this.tileMetrics[0][type];
          tile.offsetY = -this.tileMetrics[1][type];
          x += this.tileMetrics[2][type] - this.tileMetrics[0][type];
          y += this.tileMetrics[3][type] - this.tileMetrics[1][type];
        }
        this.tiles[i] = tile;
      }
      byte windA = stream.readByte();
      this.layerCount = stream.readByte();
      byte windB = stream.readByte();
      byte markerCount = stream.readByte();
      short entryCount = stream.readShort();
      this.markerData = new int[markerCount * 3];
      // Markers go to markerData and the rest to spriteData; skipped entries still take spriteData space,
      // which stays unused.
      this.spriteData = new int[(entryCount - markerCount) * 4];
      if(entryCount > 0) {
        int dataPos = 0;
        int markerPos = 0;
        for(int i = 0; i < entryCount; i++) {
          int result;
          if((result = this.loadSpriteEntry(stream, this.spriteData, this.markerData, dataPos, markerPos)) == 0) {
            markerPos += 3;
          } else if(result == 1) {
            dataPos += 4;
          }
        }
        this.spriteEntryCount = dataPos;
      }
      this.setWind(windA, windB);
    } catch (Exception ex) {
    }
  }

  // Returns 0 for a marker, 1 for a placed sprite, 2 for a skipped entry
  private int loadSpriteEntry(DataInputStream in, int[] entityData, int[] markers, int dataPos, int markerPos) throws IOException {
    // Each record: kind byte, frame byte, x and y ints, then start and end tile shorts, -1 meaning
    // none. A kind 1 record is a marker only when its start tile is given, and it attaches to the
    // tile before that one.
    byte kind = in.readByte();
    byte frame = in.readByte();
    int x = toFixed(in.readInt());
    int y = toFixed(in.readInt());
    boolean isMarker = false;
    short startTile;
    if((startTile = in.readShort()) > -1) {
      if(kind == 1) {
        isMarker = true;
        Sprite tile = this.tiles[Math.max(0, startTile - 1)];
        tile.action = kind & 0xff;
        tile.action |= markerPos << 8;
      } else if(kind == 3) {
        Sprite tile = this.tiles[startTile];
        tile.action = kind & 0xff;
        tile.action |= dataPos << 8;
      } else if(kind == 2) {
        this.tiles[startTile].action = kind & 0xff;
      }
    }
    short endTile;
    if((endTile = in.readShort()) > -1) {
      this.tiles[endTile].nextAction = kind & 0xff;
    }
    if(isMarker) {
      markers[markerPos++] = x;
      markers[markerPos++] = y;
      markers[markerPos] = frame & 3;
      return 0;
    }
    GameImage image;
    // A non-marker record whose image is absent is skipped (returns 2).
    if((image = this.sprites[kind - 1][frame]) != null) {
      entityData[dataPos++] = x - scaleFixed(image.regionWidth >> 1);
      entityData[dataPos++] = y - scaleFixed(image.regionHeight >> 1);
      entityData[dataPos++] = frame;
      entityData[dataPos] = kind;
      return 1;
    }
    return 2;
  }

  /**
   * Reads pipe.dat: sheet names, with the extension cut at the first '.', then for each piece its
   * sheet, region, eight metrics in pixels stored as fixed point, and a transform byte. Returns
   * null when reading fails.
   */
  private GameImage[] loadPipes(byte[] data) {
    try {
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
      GameImage[] sheets = new GameImage[stream.readInt()];
      for(int i = 0; i < sheets.length; i++) {
        String name = stream.readUTF();
        sheets[i] = new GameImage(name.substring(0, name.indexOf('.')));
      }
      GameImage[] pieces = new GameImage[stream.readInt()];
      this.tileMetrics = new int[8][pieces.length];
      for(int i = 0; i < pieces.length; i++) {
        int sheet = stream.readInt();
        int regionX = stream.readInt();
        int regionY = stream.readInt();
        int regionW = stream.readInt();
        int regionH = stream.readInt();
        pieces[i] = new GameImage(sheets[sheet], regionX, regionY, regionW, regionH);
        this.tileMetrics[0][i] = toFixed(stream.readInt());
        this.tileMetrics[1][i] = toFixed(stream.readInt());
        this.tileMetrics[2][i] = toFixed(stream.readInt());
        this.tileMetrics[3][i] = toFixed(stream.readInt());
        this.tileMetrics[4][i] = toFixed(stream.readInt());
        this.tileMetrics[5][i] = toFixed(stream.readInt());
        this.tileMetrics[6][i] = toFixed(stream.readInt());
        this.tileMetrics[7][i] = toFixed(stream.readInt());
        byte transform = stream.readByte();
        if(GameImage.transformTable != null) {
          pieces[i].transform = GameImage.transformTable[transform];
        }
      }
      return pieces;
    } catch (Exception ex) {
      return null;
    }
  }
}
