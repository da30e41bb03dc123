/*
 * Runs the shell of a MIDP phone game. One loop thread calls tick and then paints synchronously,
 * with frames at least 30 ms apart, and both switch on the shared state number: startup loading,
 * brand slides, splash, menus, pause, upload, level play and level end. Menus are MenuItem objects
 * opened through openMenu; updateMenu turns consumed key flags into cursor moves, selections and
 * back steps, and handleSelection acts on the menu and the String object chosen. Most game data is
 * static and shared with the level code: strings, key flags, high-score tables, unlock states and
 * saved photos, persisted as records 1 and 2 of one record store. Screen images are loaded per
 * group by loadScreenAssets and dropped by unloadImages before a level is built, and score uploads
 * reuse this Runnable on a second thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The constructor publishes the object through the static instance field, which static helpers
 * such as flushRepaint, loadStrings and releaseAll dereference, so none of them may run before it.
 */
public final class GameUtils extends MainCanvas implements Runnable, CommandListener
{
    /**
     * Read from the ms-parentalGuidance application property, where "1" means true; when true, the
     * victory picture of subState 8 is drawn without the charWinBikini overlay.
     */
    public static boolean parentalGuidance = false;
    /**
     * Set by sendScore after a reply is handled; tick then calls dispatchAction(2) on every frame
     * outside the pause state until that call returns a nonzero value.
     */
    private boolean pending;			// if true, audio is resumed once the platform allows it
    /**
     * run calls handlePause when this is set, before the frame's tick; handlePause clears it
     * first, so a request that arrives during an upload (state 7) is dropped rather than kept for
     * later.
     */
    public static boolean pauseRequested;      // if true, the pause screen is shown on the next cycle
    public static boolean running;   // if true, main loop is running
    /**
     * While true, run still handles pause requests and still sleeps, but neither tick nor the
     * forced repaint runs, so frameCounter and every animation stand still.
     */
    public static boolean suspended;                     // if true, the main loop skips update and paint
    /**
     * -1 means none; any other value is passed to dispatch(3, ...) when a key leaves the pause
     * state.
     */
    public static int pendingTrack = -1;
    /**
     * Toggled in the options menu through the captions strings[21] and strings[22], and persisted
     * in record 1.
     */
    public static boolean hintsOn = false;
    /**
     * Persisted in record 1; the first question after the language is chosen (resetMenu) also sets
     * it, and buildOptionsMenu picks the options caption from it.
     */
    public static boolean musicEnabled = true;     // if true, sound is enabled
    /**
     * Set by startLevel and nulled whenever the level is released; state 10, the level-end path,
     * the settings menu and the root menu all call into it, so those paths need a level to exist.
     */
    private LevelScreen levelScreen;
    public static Display display;
    public static AppHolder midlet;
    public static GameUtils instance;
    public static Random random = new Random();
    /**
     * Counts ticks whose handler returned normally; paintSplash tests bit 8 and bit 4 of it to
     * blink two labels at different rates.
     */
    public static int frameCounter;
    /**
     * Holds the low 32 bits of the clock; the int subtraction in showBrandSlide still gives the
     * right elapsed time across a wrap.
     */
    private int lastBrandTime;
    /**
     * The nine icons cut from the "tips" image by splitByWidth(9); drawSoftKeys and the scroll
     * arrows of paintMenu index into it.
     */
    public static GameImage[] arrows;
    private GameImage[] arrowImages;
    /**
     * Selects both the tick handler and the paint branch: 0 startup loading, 1 and 6 menus and
     * dialogs, 2 splash, 3 loading screen, 4 pause, 5 brand slides, 7 a fixed message shown while
     * a score request is sent, 8 demo image or demo menu, 10 level play, 11 level end, 12 and 13
     * leaving a level.
     */
    public static int state = -1;           // current mode
    /**
     * Saved by handlePause and restored by the pause handler in tick when any key is pressed.
     */
    public static int returnState;           // mode restored after the pause screen
    /**
     * Taken from ms-demoMode; 0 disables the demo flow, any other value sends continueAfterLevel
     * to setupDemo, and 2 together with an ms-demoUrl property adds the demo menu.
     */
    private int demoMode = 0;
    private String demoUrl;
    private MenuItem demoMenu;
    private static String loadingText = null;   // optional part that is added to loading screen text
    public String[] loadingLines = null;   // optional lines that are part of loading screen text
    private GameImage brandImage;  // current brand logo image
    /**
     * In state 5, the number of the next brand image file to load; in state 8, 0 shows the demo
     * image and 1 shows the demo menu.
     */
    private int brandIndex;
    /**
     * langFiles and langCodes are parallel arrays indexed by langIndex; the code entry picks the
     * logo image named "sblogo_" plus that code.
     */
    private static final String[] langFiles = {"lang.dat", "fr.dat", "de.dat", "it.dat", "es.dat", "pt.dat"};
    private static final String[] langCodes = {"en", "fr", "de", "fr", "fr", "fr"};
    /**
     * Set in loadLangFile by finding a langFiles name inside the requested path; when none
     * matches, it keeps its previous value.
     */
    private static int langIndex;
    /**
     * From ms-skPos, where "1" means true; drawSoftKeys mirrors the two soft-key icons between the
     * left and right corners when it is set.
     */
    public static boolean softkeysSwapped;
    /**
     * The menu that updateMenu and paintMenu work on; message dialogs replace it with an unnamed
     * MenuItem of kind 2 that no named field refers to.
     */
    private MenuItem currentMenu;
    private MenuItem langMenu;
    private MenuItem mainMenu;
    private MenuItem optionsMenu;
    private MenuItem confirmMenu;
    private MenuItem resetMenu;
    private MenuItem highscoreMenu;
    private MenuItem settingsMenu;
    private MenuItem shareMenu;
    private MenuItem exitMenu;
    private MenuItem characterMenu;
    private MenuItem levelMenu;
    private MenuItem blankMenu;
    private MenuItem scoreMenu;
    private MenuItem deleteMenu;
    private MenuItem overwriteMenu;
    private MenuItem rootMenu;
    private MenuItem quickMenu;
    /**
     * Rows drawn at once: up to 4 for list menus and bold-font messages, up to 5 for showMessage
     * dialogs.
     */
    private int visibleRows;
    /**
     * Pixel height of the visible rows; list rows are 22 px apart minus 2, so 4 rows give 86 px.
     */
    private int menuHeight;
    /**
     * firstRow and lastRow bound the drawn rows as a half-open range and are recomputed by
     * updateVisibleRange.
     */
    private int firstRow;
    private int lastRow;
    public GameImage menuBackground;
    public GameImage sbLogo;
    public GameImage splashImage;
    public GameImage splashImage2;
    public GameImage splashImage3;
    public GameImage[] charImages;
    public GameImage[] charShadows;
    public GameImage[] charFrames;
    public GameImage[] charBubbles;
    public GameImage[] popcornImages;
    public GameImage[] lockImages;
    public GameImage[] charPhotos;
    public GameImage[] winImages = new GameImage[3];
    public GameImage[] charWinImages = new GameImage[3];
    public GameImage[] charWinBikini = new GameImage[3];
    /**
     * Per character and slot: -1 means empty and 0 means a photo is stored in savedPhotos at
     * character * 5 + slot.
     */
    public static int[][] photoSlots;
    private int charX = SCREEN_W;
    private static final int SCREEN_W = 176;
    private static final int SCREEN_H = 204;
    private static final int CENTER_X = 88;
    private static final int FADE_COLOR = 14426481;
    private static final int FADE_COLOR2 = 9643900;
    private static final int GLOW_COLOR = 6543605;
    private static final int LIGHT_FILL = 16777215;
    private static final int PHOTO_CAPTION_TOP = 32;
    private static final int MAX_PHOTOS = 5;
    /**
     * When not empty, sendScore XORs its bytes cyclically over every request byte that follows the
     * header.
     */
    private static final String SCORE_KEY = "YOUR_SCORE_KEY";   // key for the obfuscation of the score request
    /**
     * Vertical offset of the logo; enterMenu starts it at minus twice the logo height and
     * updateScroll eases it downward.
     */
    private int menuScroll;
    private int photoCol;
    /**
     * Index into slides on the level photo screen; it wraps at both ends when moveDir is applied.
     */
    private int slideIndex;
    private int slideCount;
    private int slideNumber;
    /**
     * Decremented once per paint of the character select; while it is below 3 the bubble sprite is
     * drawn.
     */
    public int blinkTimer = 100;     // countdown for eye blinks
    /**
     * Eased halfway toward targetAngles on each character-select frame by updateMenu.
     */
    public int[] angles = new int[3];
    public int[] targetAngles = new int[3];
    /**
     * Phase of the wave in drawWaveStrip, in degrees kept within 0..360 and advanced by the speed
     * argument on each call.
     */
    private int wobbleAngle;
    /**
     * 50 to 57 are the MIDP Canvas key codes KEY_NUM2 to KEY_NUM9; each position pairs with the
     * same position in keypadStringIndexes and keypadChars.
     */
    private static final int[] keypadKeyCodes;     // key codes of the keypad keys 2-9
    private static final int[] keypadStringIndexes;     // string indexes of the characters of each keypad key
    /**
     * Filled in loadLangFile from strings[68] to strings[75], so the multi-tap characters follow
     * the loaded language.
     */
    private static char[][] keypadChars;       // characters typed with each keypad key
    /**
     * Set to 10 by each key press during name entry; drawTypedText counts it down while it draws
     * the cursor one character to the left.
     */
    private int cursorMoves;
    /**
     * Selects the screen drawn inside states 1 and 6: 0 and 2 plain menus and messages, 1 and 15
     * character select, 3 the stored-photo browser, 4 the photos of a finished level, 5 delete
     * confirmation, 6 overwrite confirmation, 7 name entry, 8 victory picture, and 9 to 14
     * follow-up dialogs whose Fire action depends on the value.
     */
    public int subState = 0;             // additional states for screens with multiple states
    private int selectedChar;
    /**
     * swayAngle, swaySpeed and swayAmp drive drawBounceSprite; updateScroll winds them down, and a
     * key press during name entry resets them to 0, 50 and 10.
     */
    private int swayAngle;    // angle used at logo animations
    private int swaySpeed = 50;       // speed used at logo animations
    private int swayAmp = 10;          // amplitude used at logo animations
    /**
     * fadeR, fadeG and fadeB hold the current colour of the selected menu row as 8.8 fixed-point
     * channels.
     */
    public int fadeR = toFixed(255);
    public int fadeG = toFixed(242);
    public int fadeB = toFixed(0);
    public int targetR;
    public int targetG;
    public int targetB;
    public int stepR;
    public int stepG;
    public int stepB;
    /**
     * Increments left before stepFade reverses direction.
     */
    public int fadeSteps = 32;       // steps left for the color transition
    public boolean fadeDone = true;            // set to true if transition to target color is complete
    private boolean fadeToggle = true;         // selects the direction of the next color transition
    /**
     * Key flag 4096 moves it from 0 to 1, Up from 1 to 2, 4096 from 2 to 3, and Down at 3 sets
     * LevelScreen.cheatMode. Up or Down out of order, or 4096 at 1 or 3, resets it to 0.
     */
    private int comboCount;      // progress of the key sequence that enables the cheat mode
    /**
     * Set when the character select was reached from the strings[9] main-menu entry or by Back
     * from the photo browser; choosing a character then opens its photos instead of its levels.
     */
    public boolean returnFromSub;
    /**
     * Set by markPhotoSaved when no unsaved photo is left; Fire on the saved message then shows
     * strings[87] and strings[88] instead of returning to the photos.
     */
    private boolean gameOver = false;
    /**
     * Level index 0..2 within the selected character; per-level arrays combine it as selectedChar
     * * 3 + currentLevel.
     */
    public static int currentLevel;
    /**
     * Set before each submitScore in the bulk upload and cleared by sendScore on success or
     * failure; the calling thread spins on it.
     */
    public static boolean waitingForSave;
    /**
     * Set by showMessage and showMessageSmall; paintMenu and updateMenu compare it with
     * defaultFont to choose the 5-row or the 4-row layout.
     */
    public Font menuFont;
    /**
     * transitionActive marks the panel as shown; transitionDone marks it fully grown, which
     * paintMenu waits for before drawing the menu.
     */
    private boolean transitionDone;
    private boolean transitionActive;
    public int transitionX;
    public int transitionY;
    public int transitionWidth;
    public int transitionHeight;
    public int transitionTarget;
    public int transitionSpeed;
    /**
     * False while a startEffect animation runs; tick then calls updateEffect instead of the normal
     * update, and startEffect refuses a new effect.
     */
    public boolean notAnimating = true;
    public int effectType;
    public int effectColor;
    public int effectSpeed;
    /**
     * 0 while the bars close, 1 while they open again.
     */
    public int effectPhase;
    public int[] effectX;
    public int[] effectPos;
    public int[] effectWidth;
    public int[] effectLength;
    /**
     * Target length of each bar while closing; at the moment of closing it is replaced by the
     * bar's bottom edge, which the opening phase moves toward.
     */
    public int[] effectLimit;
    /**
     * bounceOffset grows to 8 after a row change and widens the selected row; pressOffset grows in
     * steps of 3 up to 8 and shifts that row's text right.
     */
    private int bounceOffset;
    private int bounceVelocity;
    private int bounceTicks;
    private int pressOffset;
    /**
     * Cycles 0..10 in updateMenu; values below 4 or 5 blink the cursor and nudge the arrows.
     */
    public int blinkFrame;
    /**
     * -1 or 1 from Left or Right on the photo screens. It survives until the wipe effect closes,
     * because updateMenu, which clears it, is not called while the effect runs.
     */
    public int moveDir;
    /**
     * Photos of the finished level from LevelScreen.getPhotos; a slide whose first entry is -1 has
     * already been saved.
     */
    public int[][] slides;
    /**
     * Photo data indexed by character * 5 + slot, valid only where photoSlots holds 0.
     */
    public static int[][] savedPhotos;
    private boolean effectDone;
    /**
     * Ten ranked entries per level index, best first; the names table runs parallel to it.
     */
    private static int[][] highscoreScores;
    private static String[][] highscoreNames;
    private static String savedText;
    /**
     * playerScores and playerNames keep the last score and name entered for each level, ready for
     * uploading.
     */
    public static int[] playerScores;
    public static String[] playerNames;
    /**
     * False for a level whose last entered score has not been uploaded; initHighscores starts
     * every entry as true.
     */
    public static boolean[] playerSubmitted;
    public static boolean[] solvedFlags;
    /**
     * Per character: 1 locked, 0 available; loadResources locks the third one before the saved
     * values are read.
     */
    public static int[] charUnlocked;
    private String highscoreGameCode;
    private String highscoreUrl;
    private String highscorePortalCode;
    /**
     * 1 posts a score and 2 fetches a table; sendScore reads it to decide what to do with the
     * reply.
     */
    private int submitMode;
    private static String playerName;
    private boolean highscoreUpload;
    /**
     * Cleared by insertHighscore and set by a successful mode-1 send; persisted in record 1.
     */
    public static boolean scoreSaved;
    /**
     * Sent with each request as ep-ms-uid; saveRecords does not write it, so readUidSettings reads
     * or builds it again on each start.
     */
    private static String playerUid;
    /**
     * Ranking text built by sendScore from the reply and shown after a table fetch.
     */
    private String highscoreText;
    private ByteArrayOutputStream requestBuffer;
    private DataOutputStream requestStream;
    /**
     * Byte count of the mode and the two codes; sendScore leaves these bytes unchanged.
     */
    private int requestHeaderLength;
    /**
     * Set by any failed send during a bulk upload, so the success message is skipped.
     */
    private boolean submitFailed;
    /**
     * Directory prefix for loadResource; it starts empty, so a lookup before setResourcePath would
     * read "/" plus the file name.
     */
    private static String resourcePath;
    /**
     * Persisted in record 1 and incremented by initHighscores.
     */
    private static int startCount;
    public static String[] strings;  // strings loaded for current language setting
    /**
     * heldKeys mirrors the keys that are down; pressedKeys latches presses until consumeKeys,
     * consumeAnyKey or clearKeys clears them.
     */
    private static int heldKeys;
    private static int pressedKeys;
    /**
     * Set by showLoading. keyPressed drops every key while it is true, and paint clears it on the
     * first frame drawn outside state 3, so presses made during loading are lost.
     */
    public static boolean suppressPaint;
    private char[][] keyChars;
    private int[] keyCodes;
    /**
     * The multi-tap window, in the units that tickRepeat subtracts; 1000 with 100 per frame gives
     * 10 frames.
     */
    private int charRepeatDelay;
    private StringBuffer textBuffer;
    /**
     * Number of characters in textBuffer, kept in step by typeChar and backspace.
     */
    private int textLength;
    private int maxTextLength;
    private int lastKey;
    /**
     * Counts down the multi-tap window; while it is positive, pressing the same key again replaces
     * the last character instead of appending.
     */
    private int repeatTimer;
    private int charIndex;
    /**
     * Cursor position; tickRepeat moves it to the end of the text when the window runs out.
     */
    private int cursorPos;
    /**
     * fontSpace, fontHeight, fontColor, glyphs, glyphChars, glyphWidths and fontSpacing describe
     * the bitmap font read by loadFont; glyphChars[n] is drawn with glyphs[n].
     */
    public static int fontSpace;
    public static int fontHeight;
    public static int fontColor;
    public static GameImage[] glyphs;
    public static char[] glyphChars;
    public static byte[] glyphWidths;
    public static int fontSpacing;
    /**
     * Taken from MainCanvas.fontHeight, which this class's own static fontHeight (the bitmap-font
     * height) hides, so the two values can differ.
     */
    public static int lineHeight = MainCanvas.fontHeight;
    private static final boolean lowPriorityThread = false;

    static
    {
        // Three characters by MAX_PHOTOS slots, all empty until loadRecords(1) reads record 2.
        photoSlots = new int[][] {{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}};
        keypadKeyCodes = new int[] {50, 51, 52, 53, 54, 55, 56, 57};
        keypadStringIndexes = new int[] {68, 69, 70, 71, 72, 73, 74, 75};
        keypadChars = new char[8][];
        waitingForSave = false;
        // Uses the same 3 * MAX_PHOTOS indexing as photoSlots.
        savedPhotos = new int[15][];
        savedText = "";
        charUnlocked = new int[3];
        playerName = "";
        scoreSaved = true;
        // Empty, so readUidSettings reads or builds an id on the first start.
        playerUid = new String();
        resourcePath = "";
        suppressPaint = false;
    }

    /**
     * Runs only in demo mode, after a level. It either shows demo.png in state 8 or, without that
     * image, a dialog whose text includes the demo URL and leads to the demo menu if one exists,
     * or else to the main menu.
     */
    private void setupDemo()
    {
        if (demoMode != 0)
        {
            subState = 0;
            showLoading();
            demoUrl = getAppProp("ms-demoUrl");
            // The demo menu exists only for demo mode 2 with a URL; its first answer opens that
            // URL.
            if (demoMode == 2 && demoUrl != null)
            {
                String[] demomenu = new String[] {
                    strings[30], strings[31]
                };
                demoMenu = new MenuItem(strings[138], demomenu, 1);
            }
            // loadResource reads relative to the resource path, so the path is set before the
            // image lookup.
            setResourcePath("/res_0.pak");
            String file = "demo.png";
            byte[] buffer;
            if ((buffer = loadResource("demo.png")) != null)
            {
                brandImage = new GameImage(buffer, file);
            }
            else
            {
                brandImage = null;
            }
            if (brandImage == null)
            {
                String text;
                if (demoUrl != null)
                {
                    // format puts demoUrl in place of the first %U in strings[137].
                    text = format(137, new String[] {demoUrl});
                }
                else
                {
                    text = strings[137];
                }
                subState = 0;
                // Without demoMenu, Fire on the dialog goes straight to the main menu.
                showMessageSmall(strings[136], text, null, demoMenu != null ? demoMenu : mainMenu);
                startTransition(168, 4, 116, 0);
            }
            else
            {
                // onSplashTap and paint's state-8 branch take over from here.
                brandIndex = 0;
                state = 8;
            }
            clearKeys();
        }
    }

    /**
     * Handles state 8. On the demo image, key flag 64 opens the demo menu, staying in state 8 with
     * brandIndex 1 so paint draws only the menu, or the main menu when there is no demo menu. On
     * the demo menu, flag 0x80 returns to the image and anything else runs updateMenu.
     */
    private void onSplashTap()
    {
        if (brandIndex == 0)
        {
            if (consumeKeys(64))
            {
                if (demoMode == 2 && demoMenu != null)
                {
                    openMenu(demoMenu);
                    // openMenu has set state 6; state 8 is restored so the demo screen's paint and
                    // key logic keep applying.
                    state = 8;
                    brandIndex = 1;
                    return;
                }
                openMenu(mainMenu);
                brandImage = null;
                return;
            }
        }
        else
        {
            if ((pressedKeys & 0x80) != 0)
            {
                brandIndex = 0;
                return;
            }
            updateMenu();
        }
    }

    /**
     * Publishes the static references first, because loadCustomFont and the loop thread use midlet
     * and instance. The sine table must exist before any fade or wave code runs, and the canvas is
     * made current before the loop thread is started on run().
     */
    public GameUtils(AppHolder app)
    {
        midlet = app;
        instance = this;
        LevelScreen.buildSinTable();
        // Starts the selected-row colour pulsing from FADE_COLOR2 toward FADE_COLOR over 6 steps.
        setFadeTarget(FADE_COLOR2, FADE_COLOR, 6);
        loadCustomFont();
        display = Display.getDisplay(app);
        display.setCurrent(this);

        if (lowPriorityThread)
        {
            Thread thread = new Thread(this);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            return;
        }
        new Thread(this).start();
    }

    /**
     * The first thread runs the game loop. Each later thread, started by submitScore while running
     * is true, only sends one score request and ends.
     */
    public final void run()
    {
        if (running) // a second thread is started for the score upload
        {
            sendScore();
            return;
        }
        running = true;
        state = 0;

        // Each frame handles a pending pause, then tick and a synchronous repaint unless
        // suspended, then sleeps to pad the frame to 30 ms; a frame that already took 45 ms is not
        // padded.
        while (running)
        {
            long time = System.currentTimeMillis();
            // An exception only ends the current frame's work; the loop goes on with the next
            // frame.
            try
            {
                if (pauseRequested)
                {
                    handlePause();
                }
                if (!suspended)
                {
                    tick();
                    flushRepaint();
                }
                long elapsed;
                if ((elapsed = System.currentTimeMillis() - time) < 30)
                {
                    Thread.sleep(30 - elapsed);
                }
            }
            catch (Exception e)
            {
            }
        }
        // Reached after stopRunning clears running; dispatchAction(1), also used before a level
        // starts and on pause, runs before the MIDlet is destroyed and notified.
        dispatchAction(1);
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Runs the current state's handler once; frameCounter grows only when that handler returns
     * without an exception.
     */
    private void tick()
    {
        try
        {
            // Not retried during pause, so dispatchAction(2) waits until the pause screen is left.
            if (pending && state != 4)
            {
                pending = dispatchAction(2) == 0;
            }
            switch (state)
            {
                case 0:
                    loadResources();
                    break;

                case 1:
                    updateMenu();
                    break;

                case 2:
                    // The splash logo keeps sliding while the wipe effect runs.
                    updateScroll();

                    if (notAnimating)
                    {
                        waitForKey();
                        break;
                    }
                    updateEffect();
                    break;

                case 4:
                    // Any key leaves pause and restarts the looping track, if any.
                    if (consumeAnyKey())
                    {
                        state = returnState;
                        if (pendingTrack != -1)
                        {
                            dispatch(3, pendingTrack);
                        }
                    }
                    break;

                case 5:
                    showBrandSlide(false);
                    break;

                case 6:
                    // Name entry (subState 7) keeps the logo animation running and counts down the
                    // multi-tap window by 100 each frame.
                    if (subState == 7)
                    {
                        updateScroll();
                    }
                    // While a wipe effect runs, menu input is not read, which is what keeps
                    // moveDir until the effect closes.
                    if (notAnimating)
                    {
                        updateMenu();
                    }
                    else
                    {
                        updateEffect();
                    }
                    updateTransition();
                    if (subState == 7)
                    {
                        tickRepeat(100);
                    }
                    break;

                case 8:
                    onSplashTap();
                    break;

                case 10:
                    // levelScreen is set by startLevel before it switches to state 10.
                    levelScreen.update();
                    break;

                case 11:
                    onLevelEnd();
                    break;

                case 12:
                    // Quitting to the main menu from the exit prompt also clears instance and
                    // runs the closing curtain; state 13 does neither.
                    LevelScreen.release();
                    LevelScreen.instance = null;
                    levelScreen = null;
                    System.gc();
                    openMenu(mainMenu);
                    // Closes 16 bars of colour 0 over the main menu at speed 1, then opens them
                    // again.
                    startEffect(1, 0, 1);
                    break;

                case 13:
                    LevelScreen.release();
                    levelScreen = null;
                    System.gc();
                    openMenu(mainMenu);
                    break;
            }
            frameCounter++;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Sets a suffix appended to strings[47] on the loading screen and paints that screen at once;
     * onLevelEnd uses it for progress steps such as "50%".
     */
    public static final void setLoadingText(String text)
    {
        loadingText = text;
        showLoading();
    }

    /**
     * Draws the current state; any exception ends that frame's drawing early and is ignored.
     */
    public final void paint(Graphics graphics)
    {
        try
        {
            switch (state)
            {
                case 1:
                case 6:
                    paintMenuScreen(graphics);
                    break;
                case 2:
                    paintSplash(graphics);

                    if (!notAnimating)
                    {
                        paintEffect(graphics);
                    }
                    break;
                case 3:
                case 11:
                case 12:
                case 13:
                    clearScreen(graphics, 0);
                    // Centres one line vertically: (204 - lineHeight) / 2.
                    int y = (SCREEN_H - lineHeight) >> 1;

                    if (loadingLines != null)
                    {
                        // centerOffset comes from the superclass and is used instead when extra
                        // lines follow the loading text.
                        y = centerOffset;
                    }

                    if (loadingText != null)
                    {
                        drawLabel(graphics, strings == null ? "..." : (strings[47] + loadingText), CENTER_X, y, Graphics.TOP | Graphics.HCENTER); // loading text
                    }
                    else
                    {
                        drawLabel(graphics, strings == null ? "..." : strings[47], CENTER_X, y, Graphics.TOP | Graphics.HCENTER); // loading text
                    }
                    // The extra lines are drawn once and then cleared, so only the loading frame
                    // painted right after they are set shows them.
                    if (loadingLines != null)
                    {
                        y += lineHeight + (lineHeight >> 1);
                        for (int n = 0; n < loadingLines.length; n++)
                        {
                            drawLabel(graphics, loadingLines[n], CENTER_X, y, Graphics.TOP | Graphics.HCENTER);
                            y += lineHeight;
                        }
                        loadingLines = null;
                    }
                    break;

                case 4:
                    clearScreen(graphics, 0);
                    drawLabel(graphics, strings[48], CENTER_X, (SCREEN_H - lineHeight) >> 1, Graphics.TOP | Graphics.HCENTER);
                    break;

                case 5:
                    paintBrand(graphics);
                    break;

                case 7:
                    clearScreen(graphics, 0);
                    drawLabel(graphics, strings[43], CENTER_X, (SCREEN_H - lineHeight) >> 1, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 8:
                    if (brandIndex == 0)
                    {
                        clearScreen(graphics, 0);

                        if (brandImage != null)
                        {
                            brandImage.draw(graphics, (SCREEN_W - brandImage.regionWidth) >> 1, (SCREEN_H - brandImage.regionHeight) >> 1); // draws demo image
                        }

                        // Symbol 2 draws arrows[0] in the left corner, or the right one when
                        // softkeysSwapped is set.
                        drawSoftKeys(graphics, 2);
                        break;
                    }
                    paintMenu(graphics);
                    break;

                case 10:
                    levelScreen.paint(graphics);
                    break;
            }
        }
        catch (Exception e)
        {
        }
        // Cleared only when a frame outside the loading state is drawn, which lets keyPressed
        // record keys again.
        if (state != 3 && suppressPaint)
        {
            suppressPaint = false;
        }
    }

    /**
     * Startup work of state 0: it reads properties, the menu background and tip icons, and the
     * first stored record, then hands over to loadLanguage, which leaves state 0 by opening a
     * menu.
     */
    private void loadResources()
    {
        showLoading();
        readUidSettings();
        String value;
        if ((value = getAppProp("ms-parentalGuidance")) != null)
        {
            parentalGuidance = value.trim().equals("1");
        }

        setResourcePath("/res_0.pak");
        if (menuBackground == null)
        {
            menuBackground = new GameImage("menubg");
        }

        arrows = new GameImage("tips").splitByWidth(9);

        dispatchAction(0);

        String appProperty;
        if ((appProperty = midlet.getAppProperty("ms-skPos")) != null)
        {
            softkeysSwapped = appProperty.trim().equals("1");
        }

        String demo;
        if ((demo = getAppProp("ms-demoMode")) != null)
        {
            // A value that is not a decimal integer throws here; tick ignores the exception and,
            // since state is still 0, the whole startup load runs again on the next frame.
            demoMode = Integer.valueOf(demo);
        }

        // Locked by default; loadRecords(0) overwrites it from record 1 when that record can be
        // read.
        charUnlocked[2] = 1;
        // The high-score arrays do not exist yet, so the stored record is read only up to them
        // here; initHighscores reads it again after allocating them.
        loadRecords(0);
        loadLanguage();
    }

    /**
     * Frees the menu images, shows strings[129] under the loading text, releases any earlier level
     * and builds a new LevelScreen while state is 3, then switches to level play. The caller sets
     * currentLevel: nextLevel does so before this call, handleSelection after it.
     */
    private void startLevel(int level)
    {
        dispatchAction(1);
        unloadImages(4);
        // Wrapped to 172 px so paint can list the lines below the loading text.
        loadingLines = wrapText(strings[129], 172, boldFont);
        showLoading();
        LevelScreen.release();
        LevelScreen.instance = null;
        levelScreen = null;
        System.gc();
        state = 3;
        // Each setLoadingText repaints, so the loading screen is drawn both before and after the
        // level is built.
        setLoadingText("");
        levelScreen = new LevelScreen(this, level, selectedChar);
        setLoadingText("");
        state = 10;
    }

    /**
     * Starts the brand slides with brand0.png, which showBrandSlide loads at once because force is
     * true.
     */
    private void resetBrands()
    {
        setResourcePath("/res_0.pak");
        brandIndex = 0;
        clearKeys();
        state = 5;
        showLoading();
        showBrandSlide(true);
    }

    /**
     * Shows brand0.png, brand1.png and so on, each for a little over 2 s. A missing or undecodable
     * file, or key flag 64, ends the slides and enters the splash. For example, with brand0 and
     * brand1 present, brand1 loads after 2 s and the missing brand2 ends the slides after 4 s.
     */
    private void showBrandSlide(boolean force)
    {
        boolean finish = false;
        if (!force && consumeKeys(64))
        {
            finish = true;
        }
        else if (((int) System.currentTimeMillis() - lastBrandTime) > 2000 || force)
        {
            try
            {
                brandImage = null;
                String file;
                // The number goes up even when loading fails, so the first gap in the numbering
                // ends the sequence.
                byte[] buffer = loadResource(file = ("brand" + brandIndex + ".png")); // loads brand images in numbered order
                if (buffer != null)
                {
                    brandImage = new GameImage(buffer, file);
                }
                if (brandImage == null)
                {
                    finish = true;
                }
                brandIndex++;
                lastBrandTime = (int) System.currentTimeMillis();
            }
            catch (Exception e)
            {
                finish = true;
            }
        }
        if (finish)
        {
            brandImage = null;
            enterMenu(); // enter main menus
        }
    }

    private void paintBrand(Graphics graphics)
    {
        clearScreen(graphics, 0);
        if (brandImage != null)
        {
            brandImage.draw(graphics, (SCREEN_W - brandImage.regionWidth) >> 1, (SCREEN_H - brandImage.regionHeight) >> 1);
        }
    }

    /**
     * Fills the 176 by 204 play area in the given colour, within the current clip.
     */
    public static final void clearScreen(Graphics graphics, int color)
    {
        graphics.setColor(color);
        graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
    }

    /**
     * Opens the first question after the language is loaded; both answers set musicEnabled and
     * then start the brand slides.
     */
    private void openResetMenu()
    {
        openMenu(resetMenu);
    }

    /**
     * Begins the splash: dispatch(3, 0), no stale key, and the logo placed two logo heights above
     * the top so updateScroll can slide it in.
     */
    private void enterMenu()
    {
        dispatch(3, 0);
        clearKeys();
        menuScroll = -sbLogo.regionHeight * 2;

        state = 2;
    }

    /**
     * Any key on the splash starts a closing bar effect of colour 16777215 at speed 3;
     * updateEffect opens the main menu once the bars have closed.
     */
    private void waitForKey()
    {
        if (notAnimating && consumeAnyKey())
        {
            menuScroll = 0;
            startEffect(1, 16777215, 3);
        }
    }

    /**
     * Layers the splash picture, the stretching logo, a wave strip that redraws picture rows 145
     * to 203 in 1-px bands, two more images and the blinking labels.
     */
    private void paintSplash(Graphics graphics)
    {
        splashImage.draw(graphics, 0, 0);
        drawBounceSprite(graphics, sbLogo, menuScroll + 2);

        setFullClip(graphics);
        drawWaveStrip(graphics, splashImage, 0, 0, 145, 59, 59, 25, splashWaveAmplitude);
        splashImage2.draw(graphics, 0, 139);
        splashImage3.draw(graphics, 0, SCREEN_H - splashImage3.regionHeight);

        // Bit 8 of frameCounter blinks the demo label every 8 frames; bit 4 below blinks
        // strings[48] twice as fast.
        if (demoMode != 0 && (frameCounter & 8) != 0)
        {
            drawLabel(graphics, strings[139], 2, SCREEN_H - (lineHeight + 2), Graphics.TOP | Graphics.LEFT);
        }
        if ((frameCounter & 4) != 0)
        {
            setFullClip(graphics);
            drawLabel(graphics, strings[48], CENTER_X, SCREEN_H - (lineHeight << 1), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Drops the splash pictures once the menu takes over; buildMenus loads them again after a
     * language change.
     */
    private void clearSplash()
    {
        splashImage = null;
        splashImage2 = null;
        splashImage3 = null;
        menuScroll = 0;
    }

    /**
     * An ms-multiLang value of "1" shows the language list; any other value is taken as a language
     * file name under the root, and without the property lang.dat is used. The last two cases go
     * straight to the first question.
     */
    private void loadLanguage()
    {
        setResourcePath("/res_0.pak");
        String appProperty;
        if ((appProperty = midlet.getAppProperty("ms-multiLang")) != null)
        {
            String languageCode2;
            if ((languageCode2 = appProperty.trim()).equals("1"))
            {
                showLoading();
                brandIndex = 0;
                state = 1;
                showLangMenu();
                return;
            }
            // For example, the value "de.dat" loads "/de.dat", and loadLangFile sets langIndex to
            // 2.
            loadLangFile("/" + languageCode2);
            openResetMenu();
            return;
        }
        loadLangFile("/lang.dat");
        openResetMenu();
    }

    /**
     * Order matters: strings must be read before the logo (named by langCodes[langIndex]), the
     * menus (built from strings) and the keypad characters, and initHighscores needs strings[39]
     * for its default names.
     */
    private void loadLangFile(String file)
    {
        showLoading();
        for (int n = 0; n < langFiles.length; n++)
        {
            // A substring match, so "/fr.dat" selects index 1.
            if (file.indexOf(langFiles[n]) != -1)
            {
                langIndex = n;
                break;
            }
        }
        loadStrings(file);
        loadScreenAssets(0);

        try
        {
            // Exceptions from handleCommand(1, null) are ignored so loading continues.
            handleCommand(1, null);
        }
        catch (Exception e)
        {
        }

        buildMenus();

        int n = 8;

        while (--n >= 0)
        {
            keypadChars[n] = strings[keypadStringIndexes[n]].toCharArray();
        }

        initHighscores();
    }

    public static final void drawSoftKeys(Graphics graphics, int symbols)
    {
        // w and h place an icon 2 px from the right and bottom edges; the other corner uses x = 2.
        int w = SCREEN_W - arrows[0].regionWidth - 2;
        int h = SCREEN_H - arrows[0].regionHeight - 2;

        // Bits 1, 0x10 and 4 share one corner and 0x20, 2, 8 and 0x40 the other; within a corner
        // the first set bit wins. softkeysSwapped swaps the corners.
        if ((symbols & 1) != 0)
        {
            arrows[1].draw(graphics, softkeysSwapped ? 2 : w, h);
        }
        else if ((symbols & 0x10) != 0)
        {
            arrows[7].draw(graphics, softkeysSwapped ? 2 : w, h);
        }
        else if ((symbols & 4) != 0)
        {
            arrows[2].draw(graphics, softkeysSwapped ? 4 : w + 2, h);
        }

        // For example, symbols 33 (0x20 | 1) draws arrows[1] at the right and arrows[8] at the
        // left, or the reverse when softkeysSwapped is set.
        if ((symbols & 0x20) != 0)
        {
            arrows[8].draw(graphics, softkeysSwapped ? w : 2, h);
            return;
        }
        if ((symbols & 2) != 0)
        {
            arrows[0].draw(graphics, softkeysSwapped ? w : 2, h);
            return;
        }
        if ((symbols & 8) != 0)
        {
            arrows[6].draw(graphics, softkeysSwapped ? w : 2, h);
            return;
        }
        if ((symbols & 0x40) != 0)
        {
            arrows[6].draw(graphics, softkeysSwapped ? w : 2, h);
        }
    }

    /**
     * Paints the loading screen now and then restores state, so the caller's state is unchanged.
     * flushRepaint waits for the paint, so the calling thread blocks until the frame is drawn, and
     * suppressPaint stays set until a later frame outside state 3.
     */
    public static final void showLoading()
    {
        int loadState = state;
        state = 3;
        suppressPaint = true;
        clearKeys();
        flushRepaint();
        state = loadState;
    }

    /**
     * The names are literals because strings is not loaded yet; the selected index becomes
     * langIndex.
     */
    private void showLangMenu()
    {
        String[] langmenu = {"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL", "PORTUGU\u00caS"};

        langMenu = new MenuItem(" ", langmenu, 0);
        openMenu(langMenu);
    }

    private void loadCustomFont()
    {
        if (bitmapFont)
        {
            setResourcePath("/res_0.pak");
            loadFont(loadResource("customchars_font.bft"), loadResource("customchars_font.png"));
        }
    }

    /**
     * Builds every named menu from strings. handleSelection identifies items by comparing them
     * with == against strings entries, so the lines must be these same String objects and the
     * menus must be rebuilt whenever strings is reloaded. openMenu records the menu a menu came
     * from as previous only for kind 1.
     */
    private void buildMenus()
    {
        boolean upSell = false;
        String test = getAppProp("ms-upSell");
        String url = getAppProp("ms-upSellUrl");
        // The up-sell entry appears only when both properties are present and ms-upSell is "1".
        if (test != null && url != null)
        {
            upSell = test.equals("1");
        }

        String[] mainmenu;

        if (upSell)
        {
            mainmenu = new String[] {
                strings[3], strings[9], strings[5], strings[140], strings[6], strings[4], strings[7], strings[8]
            };
        }
        else
        {
            mainmenu = new String[] {
                strings[3], strings[9], strings[5], strings[6], strings[4], strings[7], strings[8]
            };
        }

        mainMenu = new MenuItem(strings[2], mainmenu, 0);

        String[] confirmmenu = new String[] {
            strings[30], strings[31]
        };

        // confirm quit
        confirmMenu = new MenuItem(strings[10], confirmmenu, 1);

        // confirm deleting a photo
        deleteMenu = new MenuItem(strings[78], confirmmenu, 1);

        // confirm overwriting a photo
        overwriteMenu = new MenuItem(strings[79], confirmmenu, 1);

        // Kind 0, so openMenu records no previous menu for it.
        resetMenu = new MenuItem(strings[29], confirmmenu, 0);

        String[] highscoremenu = new String[] {
            strings[33], strings[34], strings[35]
        };
        highscoreMenu = new MenuItem(strings[32], highscoremenu, 1);

        String[] sharemenu = new String[9];

        // The items are strings[59] to strings[67] in level index order (character*3 + level).
        // Selection uses lineIndex as that index.
        for (int n = 0; n < sharemenu.length; n++)
        {
            sharemenu[n] = strings[59 + n];
        }

        shareMenu = new MenuItem(strings[32], sharemenu, 1);

        String[] optionsmenu = new String[] {
            strings[15], strings[12], strings[13], strings[14]
        };

        settingsMenu = new MenuItem(strings[11], optionsmenu, 0);

        String[] charactermenu = {
            strings[52], strings[53], strings[54]
        };

        characterMenu = new MenuItem(strings[51], charactermenu, 1);

        // Placeholders; openMenu replaces them with the three level names of the selected
        // character.
        String[] levelmenu = new String[3];

        for (int n = 0; n < 3; n++)
        {
            levelmenu[n] = strings[59 + n];
        }

        levelMenu = new MenuItem(strings[58], levelmenu, 1);

        // This empty literal is what paintMenu's empty-menu test matches.
        String[] blankmenu = {""};
        blankMenu = new MenuItem(strings[23], blankmenu, 1);

        String[] scoremenu = {strings[85], strings[86]};

        scoreMenu = new MenuItem(strings[80], scoremenu, 0);

        // Extra width for the lock icon drawn at the right end of each row.
        levelMenu.maxWidth += 12;

        exitMenu = new MenuItem(strings[17], confirmmenu, 1);
        quickMenu = new MenuItem(strings[16], confirmmenu, 1);

        String[] rootMenuStr = new String[] {
            strings[15], strings[14]
        };
        rootMenu = new MenuItem(strings[131], rootMenuStr, 0);

        buildOptionsMenu();
        setResourcePath("/res_0.pak");
        splashImage = new GameImage("splash");
        splashImage2 = new GameImage("splash2");
        splashImage3 = new GameImage("splash3");
        // Reads the photo record, record 2.
        loadRecords(1);
    }

    /**
     * Shown after a level ends without beating the stored value; its strings[14] item leaves the
     * level through state 13, and the other item resumes it and restarts the level.
     */
    public final void showRootMenu()
    {
        stopTransition();
        openMenu(rootMenu);
    }

    /**
     * Rebuilt each time it opens, so its only line shows strings[19] while music is on and
     * strings[20] while it is off.
     */
    private void buildOptionsMenu()
    {
        String[] optionmenu2 = {strings[musicEnabled ? 19 : 20]};

        optionsMenu = new MenuItem(strings[18], optionmenu2, 1);
    }

    /**
     * charX 352 places the character two screens to the right, and updateMenu halves the distance
     * to its rest position each frame. With a rest at x 100, it runs 352, 226, 163, 132, 116 and
     * on to 101, where -1 / 2 gives 0.
     */
    private void enterCharSelect()
    {
        charX = 352;

        subState = 1;

        loadScreenAssets(1);
    }

    /**
     * After the third level: a message panel over the victory picture (subState 8) with
     * dispatch(3, 6); Fire then goes through case 8 of handleSelection.
     */
    private void showCompletion()
    {
        showMessageSmall(strings[130], " ", null, null);

        state = 6;
        subState = 8;
        loadScreenAssets(6);
        dispatch(3, 6);
    }

    /**
     * Makes menu current in state 6 and prepares the screen it belongs to. A null menu changes
     * only the logo offset, and the level menu is refused for a locked character.
     */
    private void openMenu(MenuItem menu)
    {
        menuScroll = 0;

        if (menu == null)
        {
            return;
        }

        if (menu == levelMenu && charUnlocked[selectedChar] == 1)
        {
            return;
        }

        returnFromSub = false;

        // A kind 1 menu remembers, once, the menu it was opened from; Back uses this.
        if (menu.kind == 1 && menu.previous == null)
        {
            menu.previous = currentMenu;
        }

        stopTransition();

        boolean fromDemo = false;

        // Leaving the demo menu for anything but the main menu starts the message panel again.
        if (currentMenu != null && currentMenu == demoMenu && menu != mainMenu)
        {
            fromDemo = true;
        }

        currentMenu = menu;
        // For example, 7 lines give 4 visible rows and a menuHeight of 86.
        visibleRows = Math.min(currentMenu.lineCount(), 4);
        menuHeight = visibleRows * 22 - 2;
        updateVisibleRange();
        currentMenu.resetOffsets();

        subState = 0;

        // Identity test: menus built from the shared two-answer array start on their second
        // answer, strings[31].
        if (strings != null && currentMenu.lines[0] == strings[30])
        {
            currentMenu.lineIndex = 1;
        }

        if (fromDemo)
        {
            startTransition(168, 4, 116, 0);
        }

        if (currentMenu == characterMenu)
        {
            selectedChar = 0;
            enterCharSelect();
        }

        if (currentMenu == levelMenu)
        {
            currentMenu.lineIndex = 0;

            for (int n = 0; n < 3; n++)
            {
                // For selectedChar 1 the lines become strings[62] to strings[64].
                currentMenu.lines[n] = strings[59 + selectedChar * 3 + n];
            }

            currentMenu.measure();
            currentMenu.maxWidth += 12;

            loadScreenAssets(2);
        }

        if (currentMenu == blankMenu)
        {
            loadScreenAssets(3);
            subState = 3;
        }

        if (currentMenu == scoreMenu)
        {
            showLoading();
            currentMenu.lineIndex = 0;
            loadScreenAssets(3);
            subState = 4;
            loadSlides(slideIndex);
        }
        if (currentMenu == overwriteMenu)
        {
            subState = 6;
            loadPhotoFrames(selectedChar, photoCol);
        }

        // Always ends in state 6 with no pending key, so the key that opened the menu is not read
        // again.
        state = 6;
        clearKeys();
    }

    public static final void setFullClip(Graphics graphics)
    {
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
    }

    /**
     * The photo window: 164 by 129 at (6, 32), matching the frame drawn by paintPhotoScreen.
     */
    public static final void setPhotoClip(Graphics graphics)
    {
        graphics.setClip(6, PHOTO_CAPTION_TOP, 164, 129);
    }

    /**
     * Draws the photo or an empty panel with strings[124], gradient bands above and below, a
     * frame, a counter, and left and right arrows when there is more than one picture.
     */
    private void paintPhotoScreen(Graphics graphics)
    {
        String diffString = "";

        switch (subState)
        {
            case 3:
            case 5:
            case 6:
                // A stored photo was loaded into LevelScreen by loadPhotoFrames, so drawBackdrop
                // shows it.
                if (photoSlots[selectedChar][photoCol] != -1)
                {
                    LevelScreen.drawBackdrop(graphics, true);
                    break;
                }
                graphics.setColor(48895);
                graphics.fillRect(6, PHOTO_CAPTION_TOP, 164, 129);
                if (notAnimating)
                {
                    graphics.setColor(0);
                    drawPlain(graphics, strings[124], CENTER_X, 96, Graphics.TOP | Graphics.HCENTER);
                }
                break;

            case 4:
                if (slides[slideIndex][0] != -1)
                {
                    LevelScreen.drawBackdrop(graphics, true);
                    break;
                }
                graphics.setColor(48895);
                graphics.fillRect(6, PHOTO_CAPTION_TOP, 164, 129);
                if (notAnimating)
                {
                    graphics.setColor(0);
                    drawPlain(graphics, strings[124], CENTER_X, 96, Graphics.TOP | Graphics.HCENTER);
                }
                break;
        }

        // The gradient is computed at full height but clipped to the top 32 rows, then to rows 161
        // to 203.
        graphics.setClip(0, 0, SCREEN_W, 32);         // up
        paintGradient(graphics, SCREEN_H);

        graphics.setClip(0, 161, SCREEN_W, 43); // down
        paintGradient(graphics, SCREEN_H);

        if (subState != 3 && subState != 6)
        {
            if (subState == 4)
            {
                // For example, on the second of three level photos the label becomes strings[77]
                // followed by " 2/3".
                slideNumber = slideIndex + 1;
                slideCount = slides.length;
                diffString = strings[77];
            }
        }
        else
        {
            slideNumber = photoCol + 1;
            slideCount = MAX_PHOTOS;
            diffString = strings[76];
        }

        scoreMenu.label = diffString + " " + slideNumber + "/" + slideCount;

        setFullClip(graphics);
        graphics.setColor(LIGHT_FILL);
        graphics.fillRect(0, 26, SCREEN_W, 6);
        graphics.fillRect(0, 161, SCREEN_W, 6 + lineHeight + 2);
        graphics.fillRect(0, 26, 6, 141);
        graphics.fillRect(170, 26, 6, 141);

        graphics.setColor(0);
        graphics.drawRect(-1, 25, 177, 135 + lineHeight + 2);
        graphics.drawRect(-2, 24, 179, 135 + lineHeight + 4);

        switch (subState)
        {
            case 3:
            case 5:
            case 6:
                if (notAnimating)
                {
                    graphics.setColor(0);
                    drawPlain(graphics, diffString + " " + slideNumber + "/" + slideCount, CENTER_X, 161, Graphics.TOP | Graphics.HCENTER);
                }
                break;
        }

        int xOffset = 0;
        // During blinkFrame 0..4 the arrows move 2 px inward.
        if (blinkFrame < 5)
        {
            xOffset = 2;
        }
        if (slideCount > 1)
        {
            arrowImages[0].draw(graphics, xOffset, 12 - (arrowImages[0].regionHeight >> 1));
            arrowImages[1].draw(graphics, SCREEN_W - (arrowImages[0].regionWidth + xOffset), 12 - (arrowImages[0].regionHeight >> 1));
        }
    }

    /**
     * Draws the selected character at charX, resting on the label bar, with its bubble shown for a
     * few paints at random intervals.
     */
    private void paintCharSelect(Graphics graphics)
    {
        int x = charX;
        int y = SCREEN_H - (lineHeight + 1) - charImages[selectedChar].regionHeight;

        charImages[selectedChar].draw(graphics, x, y);

        // The bubble shows while the counter is 2 or less. A 1-in-10 chance per paint adds 10, so
        // the bubble hides and returns 10 paints later; at 0 the counter restarts between 30 and
        // 89.
        if (--blinkTimer < 3)
        {
            charBubbles[selectedChar].draw(graphics, x + bubbleOffsets[selectedChar][0], y + bubbleOffsets[selectedChar][1]);

            if (randomInt(10) == 5)
            {
                blinkTimer += 10;
            }
        }

        if (blinkTimer == 0)
        {
            blinkTimer = 30 + randomInt(60);
        }

        arrowImages[0].draw(graphics, 1, 10);
        arrowImages[1].draw(graphics, SCREEN_W - (arrowImages[1].regionWidth + 1), 10);
        drawLabel(graphics, strings[52 + selectedChar], CENTER_X, 10, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Looks up the sine table for an angle in degrees, mapping -360..-1 to 0..359 before taking
     * the remainder by 360, so n must be at least -360. Returns the entry shifted right by 2,
     * which callers combine through mulFixed as an 8.8 value.
     */
    public static final int sinFixed(int n)
    {
        if (n < 0)
        {
            n += 360;
        }

        n %= 360;

        short t = LevelScreen.sinTable[n];
        return t >> 2;
    }

    /**
     * 8.8 fixed point: toFixed(3) is 768. Values of magnitude 2^23 or more overflow.
     */
    public static final int toFixed(int x)
    {
        return x << 8;
    }

    /**
     * The arithmetic shift rounds down, so fromFixed(-1) is -1.
     */
    public static final int fromFixed(int x)
    {
        return x >> 8;
    }

    /**
     * For example, divFixed(toFixed(40), toFixed(50)) is (10240 << 8) / 12800 = 204, about 0.8.
     */
    public static final int divFixed(int x, int y)
    {
        return (x << 8) / y;
    }

    /**
     * For example, mulFixed(768, 384) is 1152: 3 times 1.5 is 4.5.
     */
    public static final int mulFixed(int x, int y)
    {
        return (y * x) >> 8;
    }

    /**
     * Redraws height rows of the image from row start, split into steps bands of height / steps
     * pixels, each shifted sideways by the sine of its own angle. The angle advances by speed per
     * band and the amplitude by 6, so lower bands swing wider, and wobbleAngle moves the wave on
     * each call. The menu call's 102 / 25 gives 4-px bands, leaving the last 2 rows unmoved.
     */
    public final void drawWaveStrip(Graphics graphics, GameImage image, int x, int y, int start, int height, int steps, int speed, int amplitude)
    {
        if (y >= SCREEN_H)
        {
            return;
        }

        int s = height / steps;
        int rowy = start;
        int val2 = amplitude;
        int angle = wobbleAngle;

        for (int n = 0; n < steps; n++)
        {
            int val = mulFixed(sinFixed(angle), val2);
            val2 += 6;
            if (y + rowy >= SCREEN_H)
            {
                break;
            }

            graphics.setClip(x, y + rowy, SCREEN_W, s);
            // The whole image is drawn at its normal y; only the clip limits it to the band.
            image.drawImage(graphics, x + fromFixed(val), y);

            rowy += s;

            if ((angle += speed) > 360)
            {
                angle -= 360;
            }
        }
        wobbleAngle += speed;
        if (wobbleAngle > 360)
        {
            wobbleAngle -= 360;
        }

        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
    }

    /**
     * Draws the entered name centred at y, twice under two clips, so the upper half of the text is
     * LIGHT_FILL and the lower half GLOW_COLOR. With no text it draws a blinking 10-px underline
     * at the centre.
     */
    private void drawTypedText(Graphics graphics, Font font, int y)
    {
        String input;
        if ((input = currentText()) == null)
        {
            if (blinkFrame < 4)
            {
                setFullClip(graphics);
                graphics.fillRect(CENTER_X - 5, y + lineHeight + 0, 10, 1);
            }
            return;
        }
        else
        {
            int textWidth;
            textWidth = font.stringWidth(input);
            graphics.setClip(0, y, SCREEN_W, (lineHeight >> 1));
            graphics.setColor(LIGHT_FILL);
            drawPlain(graphics, input, CENTER_X, y, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(0, y + (lineHeight >> 1), SCREEN_W, (lineHeight >> 1));
            graphics.setColor(GLOW_COLOR);
            drawPlain(graphics, input, CENTER_X, y, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
            graphics.setColor(GLOW_COLOR);

            int pos = this.cursorPos;
            int length = input.length();
            // The cursor sits right after the centred text.
            int x = (CENTER_X + (textWidth >> 1));

            if (pos == 0 && length == 0)
            {
                x -= 5;
            }
            else if (pos < length)
            {
                // Right after a key press (cursorMoves set to 10), the cursor is drawn under the
                // last character while the multi-tap window can still change it.
                if (cursorMoves > 0)
                {
                    cursorMoves--;
                    x -= font.charWidth(input.charAt(length - 1));
                }
            }

            // No cursor is drawn once the name has maxTextLength characters.
            if (pos < this.maxTextLength && blinkFrame < 4)
            {
                graphics.setColor(LIGHT_FILL);
                graphics.fillRect(x, y + lineHeight + 0, 10, 1);
            }
        }
    }

    /**
     * Loads one screen group's images unless already loaded: 0 menu background, corner sprites and
     * the current language's logo; 1 characters, bubbles and arrows; 2 lock icons; 3 arrows; 4
     * groups 2, 1 and 0; 5 corner sprites; 6 the victory pictures of selectedChar; 7 nothing. The
     * parameter hides the state field, so the game state never changes here.
     */
    public final void loadScreenAssets(int state)
    {
        setResourcePath("/res_0.pak");
        switch (state)
        {
            case 0:
                if (menuBackground == null)
                {
                    showLoading();
                    menuBackground = new GameImage("menubg");
                }
                if (popcornImages == null)
                {
                    popcornImages = new GameImage("popcorners").splitByWidth(4);
                }
                if (sbLogo == null)
                {
                    sbLogo = new GameImage("sblogo_" + langCodes[langIndex]);
                    return;
                }
                break;

            case 1:
                if (charImages == null)
                {
                    int n;

                    showLoading();
                    charImages = new GameImage[3];
                    charBubbles = new GameImage[3];
                    String file;

                    for (n = 0; n < 3; n++)
                    {
                        loadResource("cs" + (n + 1) + ".plte");
                        byte[] data = loadResource(file = ("cs" + (n + 1) + ".png"));
                        charImages[n] = new GameImage(data, file);
                    }

                    for (n = 0; n < 3; n++)
                    {
                        charBubbles[n] = new GameImage("csb" + (n + 1));
                    }
                }
                if (arrowImages == null)
                {
                    arrowImages = new GameImage("photo_arrows").splitByWidth(2);
                    return;
                }
                break;

            case 2:
                if (lockImages == null)
                {
                    showLoading();
                    lockImages = new GameImage("lock").splitByWidth(3);
                    return;
                }
                break;

            case 3:
                if (arrowImages == null)
                {
                    arrowImages = new GameImage("photo_arrows").splitByWidth(2);
                    return;
                }
                break;

            case 4:
                loadScreenAssets(2);
                loadScreenAssets(1);
                loadScreenAssets(0);
                return;

            case 5:
                if (popcornImages == null)
                {
                    popcornImages = new GameImage("popcorners").splitByWidth(4);
                    return;
                }
                break;

            case 6:
                if (menuBackground == null)
                {
                    showLoading();
                    menuBackground = new GameImage("menubg");
                }
                // unloadImages(6) nulls these arrays, so they are recreated before use.
                if (charWinImages == null)
                {
                    charWinImages = new GameImage[3];
                }
                if (charWinImages[selectedChar] == null)
                {
                    showLoading();
                    charWinImages[selectedChar] = new GameImage("char_win_0" + (selectedChar + 1));
                }
                if (charWinBikini == null)
                {
                    charWinBikini = new GameImage[3];
                }
                if (charWinBikini[selectedChar] == null)
                {
                    showLoading();
                    charWinBikini[selectedChar] = new GameImage("char_win_bikini_0" + (selectedChar + 1));
                    return;
                }
                break;
            case 7:
                return;
        }
    }

    /**
     * Draws the image centred on x 88 and on y, stretched vertically by a sine-driven amount, one
     * source row per screen row. If h comes out as 50 for a 40-row image, step is 204 (about 0.8),
     * and screen row n shows source row n * 204 >> 8, so row 49 shows row 39.
     */
    public final void drawBounceSprite(Graphics graphics, GameImage image, int y)
    {
        int x = CENTER_X - (image.regionWidth >> 1);

        setFullClip(graphics);

        int h;

        swayAngle += swaySpeed; //animate back and forth behavior

        if (swayAngle > 360)
        {
            swayAngle -= 360; //keep at 360 degree scope
        }

        // Heights below 1 become 1, so at least one row is drawn and divFixed never divides by
        // zero.
        if ((h = image.regionHeight + fromFixed(mulFixed(sinFixed(swayAngle), toFixed(swayAmp)))) <= 0) //calculate sin for behavior
        {
            h = 1;
        }

        int height = h;
        int step = divFixed(toFixed(image.regionHeight), toFixed(height));
        int src = 0;
        int dst = y - (height >> 1);

        // stretches the image line by line to the animated height
        for (int n = 0; n < height; n++)
        {
            graphics.setClip(x, dst, image.regionWidth, 1);
            // Moving the image up by the source row puts that row inside the 1-px clip.
            image.drawImage(graphics, x, dst - fromFixed(src));
            dst++;
            src += step;
        }
    }

    /**
     * Drops one screen group's image references and then requests garbage collection; 4 drops
     * groups 2, 1, 0, 3 and 6 plus the effect arrays. The parameter hides the state field. Case 6
     * nulls the arrays themselves, which loadScreenAssets(6) recreates.
     */
    public final void unloadImages(int state)
    {
        switch (state)
        {
            case 0:
                if (menuBackground != null)
                {
                    menuBackground = null;
                }
                if (sbLogo != null)
                {
                    sbLogo = null;
                }
                break;

            case 1:
                if (charImages != null)
                {
                    for (int n = 0; n < 3; n++)
                    {
                        charImages[n] = null;
                        charBubbles[n] = null;
                        if (charFrames != null)
                        {
                            charFrames[n] = null;
                        }
                        if (charPhotos != null)
                        {
                            charPhotos[n] = null;
                        }
                    }
                    charBubbles = null;
                    charImages = null;
                    charFrames = null;
                    charPhotos = null;
                }
                if (charShadows != null)
                {
                    for (int n = 0; n < 3; n++)
                    {
                        charShadows[n] = null;
                    }
                    charShadows = null;
                }
                if (arrowImages != null)
                {
                    for (int n = 0; n < 2; n++)
                    {
                        arrowImages[n] = null;
                    }
                    arrowImages = null;
                }
                break;
            case 2:
                lockImages = null;
                break;

            case 3:
                if (arrowImages != null)
                {
                    for (int n = 0; n < 2; n++)
                    {
                        arrowImages[n] = null;
                    }
                    arrowImages = null;
                }
                break;

            case 4:
                effectX = null;
                effectPos = null;
                effectWidth = null;
                effectLength = null;
                effectLimit = null;
                unloadImages(2);
                unloadImages(1);
                unloadImages(0);
                unloadImages(3);
                unloadImages(6);
                break;

            case 6:
                if (winImages != null)
                {
                    for (int n = 0; n < 3; n++)
                    {
                        winImages[n] = null;
                    }
                    winImages = null;
                }
                if (charWinImages != null)
                {
                    for (int n = 0; n < 3; n++)
                    {
                        charWinImages[n] = null;
                    }
                    charWinImages = null;
                }
                if (charWinBikini != null)
                {
                    for (int n = 0; n < 3; n++)
                    {
                        charWinBikini[n] = null;
                    }
                    charWinBikini = null;
                }
                break;
        }
        System.gc();
    }

    /**
     * Frees the menu images before a level loads its own.
     */
    public static final void releaseAll()
    {
        instance.unloadImages(4);
    }

    /**
     * Paints states 1 and 6: a background chosen by subState, the logo for plain menus, the
     * message panel, the subState's own content, any running effect and finally the menu rows.
     * While an effect other than type 3 runs, the rows are left out.
     */
    private void paintMenuScreen(Graphics graphics)
    {
        switch (subState)
        {
            case 0:
            case 2:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                menuBackground.draw(graphics, 0, 0);
                drawWaveStrip(graphics, menuBackground, 0, 0, 102, 102, 25, 15, menuWaveAmplitude);
                break;

            case 1:
            case 15:
                paintGradient(graphics, SCREEN_H);
                break;
        }

        // The static logo is hidden on the character select, photo screens and name entry; name
        // entry draws it stretching instead.
        if (subState != 5 && subState != 6 && subState != 7 && subState != 3 && subState != 4 && subState != 15 && subState != 1)
        {
            if (sbLogo != null)
            {
                sbLogo.draw(graphics, (SCREEN_W - sbLogo.regionWidth) >> 1, menuScroll + 2);
            }
        }
        else if (subState == 7)
        {
            drawBounceSprite(graphics, sbLogo, menuScroll + 2);
        }

        paintTransition(graphics);

        switch (subState)
        {
            case 1:
                paintCharSelect(graphics);
                break;

            case 2:
            case 7:
                if (subState == 7 && transitionDone)                                 	// draw typed characters once the menu transition is complete
                {
                    drawTypedText(graphics, boldFont, 116 - (lineHeight >> 1));
                }
                break;

            case 3:
            case 4:
            case 5:
            case 6:
                paintPhotoScreen(graphics);
                break;

            case 8:
                menuBackground.draw(graphics, 0, 0);

                // The victory picture is centred and rests on the label bar.
                int x = (SCREEN_W - charWinImages[selectedChar].regionWidth) / 2;
                int y = SCREEN_H - charWinImages[selectedChar].regionHeight - lineHeight;

                charWinImages[selectedChar].draw(graphics, x, y);
                if (!parentalGuidance)
                {
                    try
                    {
                        charWinBikini[selectedChar].draw(graphics, x + bikiniOffsets[selectedChar][0], y + bikiniOffsets[selectedChar][1]);
                    }
                    catch (Exception e)
                    {
                    }
                }
                break;

            case 15:
                arrowImages[0].draw(graphics, 2, 12 - (arrowImages[0].regionHeight >> 1));
                arrowImages[1].draw(graphics, SCREEN_W - (arrowImages[0].regionWidth + 2), 12 - (arrowImages[0].regionHeight >> 1));
                drawLabel(graphics, strings[52 + selectedChar], CENTER_X, 10, Graphics.TOP | Graphics.HCENTER);
                break;
        }

        if (!notAnimating)
        {
            paintEffect(graphics);

            if (effectType != 3)
            {
                return;
            }
        }

        paintMenu(graphics);
    }

    /**
     * Starts a fade of steps equal 8.8 steps from src to dst. For example, red 0 to 60 in 6 steps
     * gives stepR = (60 << 8) / 6 = 2560, which is 10 per step.
     */
    public final void setFadeTarget(int src, int dst, int steps)
    {
        fadeDone = false;

        // set source color components
        fadeR = toFixed((src & 0x00FF0000) >> 16);
        fadeG = toFixed((src & 0x0000FF00) >> 8);
        fadeB = toFixed((src & 0x000000FF));

        // set target color components
        targetR = (dst & 0x00FF0000) >> 16;
        targetG = (dst & 0x0000FF00) >> 8;
        targetB = (dst & 0x000000FF);

        // incremental change per step
        stepR = toFixed(targetR - fromFixed(fadeR)) / steps;
        stepG = toFixed(targetG - fromFixed(fadeG)) / steps;
        stepB = toFixed(targetB - fromFixed(fadeB)) / steps;

        fadeSteps = steps;
    }

    /**
     * Advances the fade once per call. After the last step, one more call flips fadeToggle and
     * starts the fade back, so each direction takes 7 calls and the colour swings between
     * FADE_COLOR and FADE_COLOR2 without end.
     */
    public final void stepFade()
    {
        if (fadeDone)
        {
            return;
        }

        if (fadeSteps > 0)
        {
            fadeR += stepR;
            fadeG += stepG;
            fadeB += stepB;

            fadeSteps--;
            return;
        }

        fadeDone = true;
        fadeToggle = !fadeToggle;

        if (fadeToggle)
        {
            setFadeTarget(FADE_COLOR, FADE_COLOR2, 6);
            return;
        }
        setFadeTarget(FADE_COLOR2, FADE_COLOR, 6);
    }

    public final void setFadeColor(Graphics graphics)
    {
        graphics.setColor(fromFixed(fadeR), fromFixed(fadeG), fromFixed(fadeB));
    }

    /**
     * Adds num to each channel and clamps to 0..255. Red 250, green 10 and blue 100 with num 10
     * give 255, 20 and 110; with num -20 they give 230, 0 and 80.
     */
    public static final int blendColor(int rgb, int num)
    {
        int r = ((rgb & 0x00FF0000) >> 16) + num;
        int g = ((rgb & 0x0000FF00) >> 8) + num;
        int b = (rgb & 0x000000FF) + num;

        if (r > 255)
        {
            r = 255;
        }
        if (g > 255)
        {
            g = 255;
        }
        if (b > 255)
        {
            b = 255;
        }
        if (r < 0)
        {
            r = 0;
        }
        if (g < 0)
        {
            g = 0;
        }
        if (b < 0)
        {
            b = 0;
        }

        rgb = r << 16 | g << 8 | b;

        return rgb;
    }

    /**
     * Fills height one-pixel rows with LevelScreen.blend of two fixed colours, passing a third
     * argument that climbs from 1 to 100 in 10-bit fixed point. With height 204 the step is 1003,
     * so the argument reaches 100 at row 102 and stays there below it.
     */
    private void paintGradient(Graphics graphics, int height)
    {
        int step = 204800 / height;
        int val = 1024;

        for (int n = 0; n < height; n++)
        {
            graphics.setColor(LevelScreen.blend(14213369, 409334, val >> 10));
            graphics.fillRect(0, n, SCREEN_W, 1);

            if ((val += step) > 102400)
            {
                val = 102400;
            }
        }
    }

    /**
     * Draws the label bar and then, once any panel has finished growing, the soft keys, the rows
     * firstRow to lastRow and the scroll arrows. List rows are 20-px bars with shaded edges; the
     * selected one is 22 px, wider by bounceOffset, filled with the fading colour, and its text is
     * shifted by pressOffset. Message rows are centred text inside the panel.
     */
    private void paintMenu(Graphics graphics)
    {
        if (currentMenu == null)
        {
            return;
        }

        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        graphics.setColor(LIGHT_FILL);
        graphics.fillRect(0, SCREEN_H - (lineHeight + 1), SCREEN_W, lineHeight + 1);
        graphics.setColor(0);
        drawPlain(graphics, currentMenu.label, CENTER_X, SCREEN_H - lineHeight, Graphics.TOP | Graphics.HCENTER);

        if (transitionActive && !transitionDone)                        // don't draw menu until it reaches target position
        {
            return;
        }

        // Bit 1 is set when a previous menu exists or this is the settings menu, and bit 2 when a
        // next menu exists or the menu is not a message; the photo browser uses 33 when the slot
        // holds a photo.
        int buttons = 0;

        if (currentMenu.previous != null || currentMenu == settingsMenu)
        {
            buttons = 1;
        }

        if (currentMenu.next != null || currentMenu.kind != 2)
        {
            buttons |= 2;
        }

        switch (subState)
        {
            case 1:
            case 15:
                if (charUnlocked[selectedChar] == 0)
                {
                    buttons |= 2;
                }
                break;
            case 3:
                buttons = 1;
                if (photoSlots[selectedChar][photoCol] != -1)
                {
                    buttons = 33;
                }
                break;
            case 7:
                buttons = buttons | 2 | 0x10;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
                buttons |= 2;
                break;
        }

        drawSoftKeys(graphics, buttons);

        // blankMenu's only line is the literal "", the same interned String, so this identity test
        // matches it and only the soft keys are drawn.
        if (currentMenu.lines[0] == "")
        {
            return;    // return if menu is empty
        }

        int top;

        if (currentMenu.kind == 2)
        {
            // With the small font, message text starts at the panel's top: transitionY minus half
            // the panel height, plus 2.
            top = 116 - (menuHeight >> 1);
            if (menuFont == defaultFont)
            {
                top = transitionY - (transitionHeight >> 1) + 2;
            }
        }
        else
        {
            top = 126 - (menuHeight >> 1);
        }

        if (currentMenu == scoreMenu)
        {
            top = 32 - (menuHeight >> 1);
        }

        int y = top;

        // While an effect runs, message rows are not drawn.
        if (currentMenu.kind == 2 && !notAnimating)
        {
            return; //don't draw menu areas until they are visible
        }

        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        int rowy = y;
        int tall = 0;
        for (int n = firstRow; n < lastRow; n++)
        {
            tall = 20;

            if (currentMenu.kind == 2)
            {
                if (subState == 1)
                {
                    graphics.setColor(LIGHT_FILL);
                }
                else
                {
                    graphics.setColor(LIGHT_FILL);
                }
                if (menuFont == defaultFont)
                {
                    drawLabelSmall(graphics, currentMenu.lines[n], transitionX + (transitionWidth >> 1), y, Graphics.TOP | Graphics.HCENTER);
                }
                else
                {
                    drawPlain(graphics, currentMenu.lines[n], transitionX + (transitionWidth >> 1), y, Graphics.TOP | Graphics.HCENTER);
                }
            }
            else
            {
                rowy = y;
                int textOffset = 0;

                setFullClip(graphics);

                int x;
                int w;

                if (n != currentMenu.lineIndex)
                {
                    x = currentMenu.offsets[n];
                    // A bar that lost the selection shrinks by 4 px per frame back to maxWidth,
                    // which gives the sliding look; a narrower one jumps up to maxWidth.
                    if (currentMenu.targets[n] > currentMenu.maxWidth)
                    {
                        currentMenu.targets[n] -= 4;
                    }
                    else if (currentMenu.targets[n] < currentMenu.maxWidth)
                    {
                        currentMenu.targets[n] = currentMenu.maxWidth;
                    }
                    w = currentMenu.targets[n];
                    graphics.setColor(9643900);
                    graphics.fillRect(x, rowy, w, 20);
                    graphics.setColor(shadowLight);
                    graphics.drawLine(x, rowy, x + w - 1, rowy);               		// top
                    graphics.setColor(shadowDark);
                    graphics.drawLine(x, rowy + 20 - 2, x + w - 1, rowy + 20 - 2); // bottom
                    graphics.setColor(0);
                    graphics.drawLine(x, rowy + 20 - 1, x + w - 1, rowy + 20 - 1); // bottom
                    graphics.setColor(shadowDark);
                    graphics.fillRect(currentMenu.offsets[n] + w, rowy + 1, 1, 17);   // right
                    graphics.setColor(0);
                    graphics.fillRect(currentMenu.offsets[n] + w, rowy + 18, 1, 1);   // shadow
                    graphics.setColor(shadowDark);
                    graphics.fillRect(currentMenu.offsets[n] + w - 1, rowy, 1, 1); // highlight
                }
                else
                {
                    x = currentMenu.offsets[n];
                    rowy--;
                    tall += 2;
                    // The selected bar grows at once to maxWidth + bounceOffset and one row down
                    // from its neighbours, 2 px taller.
                    if (currentMenu.targets[n] < currentMenu.maxWidth + bounceOffset)
                    {
                        currentMenu.targets[n] = currentMenu.maxWidth + bounceOffset;
                    }
                    w = currentMenu.targets[n];
                    setFadeColor(graphics);
                    graphics.fillRect(currentMenu.offsets[n], rowy, w, 22);
                    graphics.setColor(glowLight);
                    graphics.drawLine(x, rowy, x + w - 1, rowy);               // top
                    graphics.setColor(glowDark);
                    graphics.drawLine(x, rowy + 22 - 2, x + w - 1, rowy + 22 - 2); // bottom
                    graphics.setColor(0);
                    graphics.drawLine(x, rowy + 22 - 1, x + w - 1, rowy + 22 - 1);
                    graphics.setColor(glowDark);
                    graphics.fillRect(currentMenu.offsets[n] + w, rowy + 1, 1, 19);          // right
                    graphics.setColor(0);
                    graphics.fillRect(currentMenu.offsets[n] + w, rowy + 20, 1, 1);
                    graphics.setColor(glowDark);
                    graphics.fillRect(currentMenu.offsets[n] + w - 1, rowy, 1, 1);

                    textOffset = pressOffset;
                }

                if (bitmapFont)
                {
                    drawFontText(graphics, currentMenu.lines[n], 4 + currentMenu.offsets[n] + textOffset, rowy + (tall >> 1) - (fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    graphics.setColor(0);
                    drawPlain(graphics, currentMenu.lines[n], 4 + currentMenu.offsets[n] + textOffset + 1, rowy + (tall >> 1) - (lineHeight >> 1) + 1, Graphics.TOP | Graphics.LEFT); // labels
                    graphics.setColor(LIGHT_FILL);
                    drawPlain(graphics, currentMenu.lines[n], 4 + currentMenu.offsets[n] + textOffset, rowy + (tall >> 1) - (lineHeight >> 1), Graphics.TOP | Graphics.LEFT); // labels
                }

                if (currentMenu == levelMenu)    // if levelMenu draw lock
                {
                    // Icon 0 marks a locked level, 1 a solved one and 2 any other.
                    if (isLocked(n, selectedChar))
                    {
                        lockImages[0].draw(graphics, x + w - (lockImages[0].regionWidth + 2), rowy + (tall >> 1) - (lockImages[0].regionHeight >> 1));
                    }
                    else if (solvedFlags[selectedChar * 3 + n])
                    {
                        lockImages[1].draw(graphics, x + w - (lockImages[0].regionWidth + 2), rowy + (tall >> 1) - (lockImages[0].regionHeight >> 1));
                    }
                    else
                    {
                        lockImages[2].draw(graphics, x + w - (lockImages[0].regionWidth + 2), rowy + (tall >> 1) - (lockImages[0].regionHeight >> 1));
                    }
                }
            }

            if (currentMenu.kind == 2)
            {
                if (menuFont == defaultFont)
                {
                    y += defaultFont.getHeight() + 2;
                }
                else
                {
                    y += lineHeight + 2;
                }

                // After the last message row, y jumps to the fixed bottom of the message area,
                // where the down arrow goes.
                if (n == lastRow - 1)
                {
                    y = 116 + (menuHeight >> 1) + 1;
                }
            }
            else if (n == lastRow - 1)
            {
                y += 20;
            }
            else
            {
                y += 22;
            }
        }

        if (currentMenu.kind != 2)
        {
            // The arrows wait until every row has reached its offset.
            if (!currentMenu.isSettled())
            {
                return;
            }

            y = rowy + (tall - 2);                    // bottom of menu
        }

        int arrowOffset = 0;

        if (blinkFrame < 4)
        {
            arrowOffset = 2;
        }

        int lines = currentMenu.lineCount();
        boolean showArrows = true;
        int arrowX;

        if (currentMenu.kind == 2)
        {
            // For messages, lines becomes the number of possible first rows: 9 lines in the bold
            // font (4 rows) give 6, so the down arrow shows while lineIndex is below 5.
            lines -= (menuFont == defaultFont ? 5 : 4) - 1;
            arrowX = transitionX + transitionWidth + (arrows[5].regionWidth >> 1);
            top = transitionY - (transitionHeight >> 1) - 1;
            y = transitionY + (transitionHeight >> 1);
        }
        else
        {
            arrowX = currentMenu.maxWidth;
            // No arrows when only the character's first level is open, since nothing else can be
            // selected.
            if (currentMenu == levelMenu && isLocked(1, selectedChar))
            {
                showArrows = false;
            }
        }

        if (currentMenu.lines.length == 1)
        {
            showArrows = false;
        }

        if (currentMenu.kind == 2)
        {
            if (currentMenu.lineIndex > 0)
            {
                arrows[5].draw(graphics, (arrowX - arrows[5].regionWidth) >> 1, top - (arrows[5].regionHeight + 1) - arrowOffset);
            }
        }
        else if ((demoMode == 0 || currentMenu != levelMenu) && showArrows)
        {
            arrows[5].draw(graphics, (arrowX - arrows[5].regionWidth) >> 1, top - (arrows[5].regionHeight + 1) - arrowOffset);
        }

        if (currentMenu.kind == 2)
        {
            if (currentMenu.lineIndex < lines - 1)
            {
                arrows[4].draw(graphics, (arrowX - arrows[4].regionWidth) >> 1, y + arrowOffset);
            }
        }
        else if (showArrows)
        {
            arrows[4].draw(graphics, (arrowX - arrows[4].regionWidth) >> 1, y + arrowOffset);
        }
    }

    /**
     * Unloads levelScreen's resources, restores the bitmap font when used and the menu images, and
     * opens the settings menu on its first line. That menu has no previous menu, so Back in
     * updateMenu resumes the level.
     */
    public final void openSettingsMenu()
    {
        showLoading();
        levelScreen.unload();

        if (bitmapFont)
        {
            setResourcePath("/res_0.pak");
            loadFont(loadResource("customchars_font.bft"), loadResource("customchars_font.png"));
        }
        loadScreenAssets(0);
        openMenu(settingsMenu);
        settingsMenu.lineIndex = 0;
        dispatch(3, 0);
    }

    /**
     * Runs in state 11. If scoreBeaten is false, the level is unloaded and the root menu is shown.
     * Otherwise the level is marked solved (outside cheat mode), and play goes on with the level's
     * photos, if any, or with continueAfterLevel.
     */
    public final void onLevelEnd()
    {
        showLoading();
        setLoadingText("10%");
        boolean scored;
        // An assignment, not a comparison: scored keeps the result for both branches below.
        if (scored = scoreBeaten())
        {
            LevelScreen.instance = null;
            levelScreen = null;
            System.gc();
        }
        setLoadingText("25%");
        if (bitmapFont)
        {
            setResourcePath("/res_0.pak");
            loadFont(loadResource("customchars_font.bft"), loadResource("customchars_font.png"));
        }
        setLoadingText("50%");
        loadScreenAssets(0);
        setLoadingText("75%");
        // levelScreen is nulled only on the scored path, so it still exists here.
        if (!scored)
        {
            levelScreen.unload();
            showRootMenu();
        }
        else
        {
            if (!LevelScreen.cheatMode)
            {
                // Cheat runs do not mark levels as solved.
                solvedFlags[selectedChar * 3 + currentLevel] = true;
            }
            setLoadingText("85%");
            // slides keeps the level's photos after the LevelScreen object has been dropped.
            if (LevelScreen.photoCount != 0)
            {
                gameOver = false;
                loadScreenAssets(7);
                slides = LevelScreen.getPhotos();
                setLoadingText("100%");
                openMenu(scoreMenu);
                loadSlides(0);
            }
            else
            {
                continueAfterLevel();
            }
            setLoadingText("");
        }

        // The victory screen of showCompletion issues its own dispatch(3, 6), which this would
        // replace.
        if (subState != 8)
        {
            dispatch(3, 0);
        }
    }

    /**
     * Frees the level, then restarts the demo flow, or announces a newly opened level (subState
     * 11, whose Fire calls checkHighscore), or goes straight to checkHighscore.
     */
    public final void continueAfterLevel()
    {
        LevelScreen.release();
        levelScreen = null;
        System.gc();

        if (demoMode != 0)
        {
            setupDemo();
            return;
        }

        if (tryUnlockNext()) // manage unlocking of the next level
        {
            boolean same = true;

            // The message depends on whether currentLevel's stageIds value is shared by no
            // other of the three levels.
            int s = stageIds[currentLevel];

            // With stageIds {4, 4, 7}, level 2 has a value of its own and gets strings[128], while
            // level 0 shares 4 with level 1 and gets strings[127].
            for (int n = 0; n < 3; n++)
            {
                if (n != currentLevel && stageIds[n] == s)
                {
                    same = false;
                    break;
                }
            }

            if (same)
            {
                showMessageSmall(strings[127], getString(128), null, null);
            }
            else
            {
                showMessageSmall(strings[127], getString(127), null, null);
            }
            startTransition(168, 4, 116, 0);
            subState = 11;
            return;
        }
        checkHighscore();
    }

    /**
     * Level 2 is the last of a character, so finishing it shows the completion screen; otherwise
     * the next level is built at once.
     */
    public final void nextLevel()
    {
        if (currentLevel == 2)
        {
            showCompletion();
            return;
        }
        currentLevel++;
        startLevel(currentLevel);
    }

    /**
     * A score good enough for the table starts name entry, whose confirm later reaches nextLevel
     * through subState 10; otherwise nextLevel runs directly.
     */
    public final void checkHighscore()
    {
        if (isHighscore(selectedChar * 3 + currentLevel, LevelScreen.scoreNow()))
        {
            startNameEntry();
            return;
        }
        nextLevel();
    }

    /**
     * Returns to level play after the menu images are dropped.
     */
    public final void resumePlaying()
    {
        dispatch(1, 0);
        unloadImages(4);
        state = 10;
    }

    /**
     * Eases the logo toward y 30 by half the remaining distance each frame, then winds the stretch
     * down: swaySpeed drops by 5 per frame, then swayAngle walks 10 degrees per frame to 90 and
     * swayAmp is cleared. From -80 the offset runs -25, 2, 16, 23, 26, 28 and 29, and stops there
     * because half of 1 is 0.
     */
    private void updateScroll()
    {
        int step;

        if ((step = (30 - menuScroll) >> 1) > 0)
        {
            menuScroll += step;
            return;
        }

        if (swaySpeed > 0)
        {
            swaySpeed -= 5;

            if (swaySpeed < 0)
            {
                swaySpeed = 0;
                return;
            }
        }
        else
        {
            if (swayAngle > 90)
            {
                swayAngle -= 10;
                if (swayAngle < 90)
                {
                    swayAngle = 90;
                }
            }

            if (swayAngle < 90)
            {
                swayAngle += 10;
                if (swayAngle > 90)
                {
                    swayAngle = 90;
                }
            }

            if (swayAmp > 0)
            {
                swayAmp = 0;
            }
        }
    }

    /**
     * Runs one frame of menu input. Each consumeKeys hit clears all pressed flags, and keys are
     * tested in a fixed order (4096, Up, Down, Left, Right, Fire, Back), so at most one of them
     * acts per frame. Input waits until the rows have settled.
     */
    private void updateMenu()
    {
        boolean lineChange = false;
        boolean manualChange = false;
        currentMenu.advance();

        stepFade();

        moveDir = 0;

        if (++blinkFrame > 10)
        {
            blinkFrame = 0;
        }

        if (!currentMenu.isSettled())
        {
            return;
        }

        // After a selection change the offset runs 4, then 8, and stays at 8.
        bounceVelocity += 4;  // small bounce effect selected menu items
        bounceOffset += bounceVelocity;

        if (bounceOffset > 8)
        {
            bounceOffset = 8;
            bounceVelocity = 0;
        }

        // From the third settled frame, pressOffset grows 3, 6, 8.
        if (++bounceTicks > 2)
        {
            bounceTicks = 2;
            pressOffset += 3;

            if (pressOffset > 8)
            {
                pressOffset = 8;
            }
        }

        if (consumeKeys(4096))
        {
            if (comboCount != 0 && comboCount != 2)
            {
                comboCount = 0;
            }
            else
            {
                comboCount++;
            }
        }

        if (consumeKeys(1))  // Up
        {
            boolean changed = true;

            if (comboCount == 1)
            {
                comboCount++;
            }
            else
            {
                comboCount = 0;
            }

            // Up on the level menu holds at the first level in demo mode; with the third level
            // locked, Up from the first goes to the second if it is open or stays put. Other list
            // menus except the character menu wrap to the last line, and messages stop at the top.
            if (--currentMenu.lineIndex < 0)
            {
                if (currentMenu.kind == 2)
                {
                    currentMenu.lineIndex = 0;
                }
                else if (demoMode != 0 && currentMenu == levelMenu)   // force set to first item
                {
                    currentMenu.lineIndex = 0;
                    changed = false;
                }
                else if (currentMenu == levelMenu && isLocked(2, selectedChar))            // if last level is locked, skip item
                {
                    if (!isLocked(1, selectedChar))
                    {
                        currentMenu.lineIndex = 1;
                        changed = true;
                    }
                    else
                    {
                        currentMenu.lineIndex = 0;
                        changed = false;
                    }
                }
                else if (currentMenu != characterMenu)
                {
                    currentMenu.lineIndex = currentMenu.lineCount() - 1;
                }
            }

            if (changed)
            {
                lineChange = true;
            }
        }
        else if (consumeKeys(2))                 // Down
        {
            if (comboCount == 3)
            {
                LevelScreen.cheatMode = true;
            }
            else
            {
                comboCount = 0;
            }
            int lineCount = currentMenu.lineCount();
            boolean nextLocked = false;

            if (currentMenu == levelMenu && currentMenu.lineIndex < currentMenu.lineCount() - 1 && isLocked(currentMenu.lineIndex + 1, selectedChar))
            {
                nextLocked = true;
            }

            if (!nextLocked)
            {
                if (currentMenu.kind == 2)
                {
                    // For a message of 9 bold lines ident is 6, so lineIndex stops at 5 with rows
                    // 5 to 8 shown; messages that fit are not scrolled, because the condition
                    // stops before the increment.
                    int showrows = menuFont == defaultFont ? 5 : 4;
                    int ident;
                    if (lineCount > showrows && (ident = lineCount - (showrows - 1)) >= 0 && (++currentMenu.lineIndex >= ident && currentMenu.kind == 2))
                    {
                        currentMenu.lineIndex = ident - 1;
                    }
                }
                else if (++currentMenu.lineIndex >= lineCount)
                {
                    currentMenu.lineIndex = 0;
                }
                lineChange = true;
            }
            else if (currentMenu.lineIndex == 1)       // skip locked last level
            {
                currentMenu.lineIndex = 0;
                lineChange = true;
            }
        }
        else if (consumeKeys(4))                 // Left
        {
            switch (subState)
            {
                case 1:
                case 15:
                    selectedChar--;
                    if (selectedChar < 0)
                    {
                        selectedChar = 2;
                    }
                    manualChange = true;
                    break;

                case 3:
                case 6:
                    moveDir = -1;
                    manualChange = true;
                    break;

                case 4:
                    moveDir = -1;
                    manualChange = true;
                    break;
            }
        }
        else if (consumeKeys(8))                 // Right
        {
            switch (subState)
            {
                case 1:
                case 15:
                    selectedChar++;
                    if (selectedChar > 2)
                    {
                        selectedChar = 0;
                    }
                    manualChange = true;
                    break;

                case 3:
                case 6:
                    moveDir = 1;
                    manualChange = true;
                    break;

                case 4:
                    moveDir = 1;
                    manualChange = true;
                    break;
            }
        }
        else if (consumeKeys(16) || consumeKeys(64))           // Fire
        {
            if (currentMenu.next != null)
            {
                currentMenu.next.lineIndex = 0;  // reset menu
                boolean preview = false;

                // This is the dialog shown when all photo slots are full; its Fire opens the slot
                // browser in overwrite mode.
                if (currentMenu.next == blankMenu && currentMenu.next.previous == scoreMenu)
                {
                    preview = true;
                }

                // After the last photo was saved, the saved dialog leads to strings[87] and
                // strings[88] in subState 9, whose Fire runs continueAfterLevel, instead of to the
                // empty photo list.
                if (subState == 13 && gameOver)
                {
                    subState = 9;
                    showMessageSmall(strings[87], strings[88], null, null);
                    startTransition(168, 4, 116, 0);
                    return;
                }

                openMenu(currentMenu.next); // opens next menu based on item's definition
                if (preview)
                {
                    if (charUnlocked[selectedChar] == 0)
                    {
                        // startCharFlow reloads the photo record and selects slot 0 when the
                        // character is available.
                        startCharFlow();
                    }
                    subState = 6;
                    openMenu(overwriteMenu);
                    overwriteMenu.previous = scoreMenu;
                }
            }
            else if (currentMenu.kind != 2)
            {
                handleSelection(currentMenu, currentMenu.lineIndex);
            }
            else
            {
                switch (subState)
                {
                    case 1:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 15:
                        // For these dialogs the panel is hidden before acting, except on subState
                        // 15 or for a locked character.
                        if (subState != 7 && subState != 15 && charUnlocked[selectedChar] == 0)
                        {
                            stopTransition();
                        }
                        handleSelection(currentMenu, currentMenu.lineIndex);
                        break;
                }
                String url;
                // The up-sell dialog opens the URL and ends the game whether or not handleCommand
                // throws.
                if (subState == 14 && (url = getAppProp("ms-upSellUrl")) != null)
                {
                    try
                    {
                        handleCommand(0, url);
                    }
                    catch (Exception e)
                    {
                        stopRunning();
                    }
                    stopRunning();
                }
            }
        }
        else if (consumeKeys(128))        // Back
        {
            switch (subState)
            {
                case 1:
                    stopTransition();
                    break;
            }

            if (currentMenu.previous != null)
            {
                currentMenu.lineIndex = 0;
                boolean fromBlank = false;

                if (currentMenu == blankMenu)
                {
                    fromBlank = true;
                }

                // Back from the level list or the photo browser goes to the character select;
                // returnFromSub then records which of the two it came from.
                if (currentMenu == levelMenu)
                {
                    showCharacterSelect(mainMenu);
                }
                else if (fromBlank)
                {
                    showCharacterSelect(mainMenu);
                }
                else
                {
                    stopTransition();
                    openMenu(currentMenu.previous);
                }

                returnFromSub = fromBlank;
            }
            else if (currentMenu == settingsMenu)
            {
                // The settings menu has no previous menu, so Back here resumes the level.
                showLoading();
                levelScreen.resume();
            }
        }

        if (lineChange)
        {
            if ((demoMode == 0 || currentMenu != levelMenu) && currentMenu.lines.length != 1)
            {
                bounceOffset = 0;
                bounceVelocity = 0;
                bounceTicks = 0;
                pressOffset = 0;
            }

            // Recomputes the visible window and restarts the colour pulse on the new row.
            updateVisibleRange();
            setFadeTarget(FADE_COLOR2, FADE_COLOR, 6);
        }

        switch (subState)
        {
            case 1:
                int maxX = SCREEN_W - charImages[selectedChar].regionWidth;
                for (int n = 0; n < 3; n++)
                {
                    // angles and charX move halfway toward their targets each frame.
                    angles[n] += (targetAngles[n] - angles[n]) / 2;
                }

                charX += (maxX - charX) / 2;
                if (manualChange)
                {
                    charX = SCREEN_W - charImages[selectedChar].regionWidth;
                    stopTransition();
                    // Changing character rebuilds the description dialog for it and restarts the
                    // slide-in from x 352.
                    showCharacterSelect(currentMenu);
                    return;
                }
                break;
            case 3:
            case 4:
            case 6:
                if (manualChange)
                {
                    // Left or Right on a photo screen starts the wipe; updateEffect applies
                    // moveDir once the bars have closed.
                    startEffect(3, 0, 4);
                }
                break;
            case 15:
                if (manualChange)
                {
                    stopTransition();
                    showResultDialog();
                    return;
                }
                break;
        }
    }

    /**
     * Message windows start at lineIndex. List windows centre on the selection and are pulled back
     * at the end: with 7 lines and 4 rows, index 1 shows rows 0 to 3, and indexes 5 and 6 both
     * show rows 3 to 6.
     */
    private void updateVisibleRange()
    {
        if (currentMenu.kind == 2)
        {
            firstRow = currentMenu.lineIndex;

            if (menuFont == defaultFont)
            {
                lastRow = Math.min(firstRow + 5, currentMenu.lineCount());
                return;
            }
            lastRow = Math.min(firstRow + 4, currentMenu.lineCount());
            return;
        }

        firstRow = Math.max(0, currentMenu.lineIndex - (visibleRows >> 1));
        lastRow = firstRow + visibleRows;

        if (lastRow >= currentMenu.lineCount())
        {
            lastRow = currentMenu.lineCount();
            firstRow = Math.max(0, lastRow - visibleRows);
        }
    }

    /**
     * Opens the stored-photo browser of selectedChar at slot 0 and loads that slot's photo if
     * there is one.
     */
    private void startCharFlow()
    {
        showLoading();
        openMenu(blankMenu);
        loadRecords(1);
        photoCol = 0;
        loadPhotoFrames(selectedChar, photoCol);
    }

    /**
     * Called after the current slide was stored in slot. It marks the slide saved, shows the
     * confirmation with slot + 1 leading back to the photo list, and removes saved slides from
     * slides. Saving slide 1 of 3 leaves 2 slides with the first selected; saving the only one
     * sets gameOver instead.
     */
    private void markPhotoSaved(int slot)
    {
        slides[slideIndex][0] = -1;
        subState = 13;
        showMessageSmall(strings[83], strings[84] + " " + (slot + 1), null, scoreMenu);
        startTransition(168, 4, 116, 0);
        int l = 0;

        for (int n = 0; n < slides.length; n++)
        {
            if (slides[n][0] != -1)
            {
                l++;
            }
        }

        if (l > 0)
        {
            int[][] unsaved = new int[l][];

            int cnt = 0;

            for (int m = 0; m < slides.length; m++)
            {
                if (slides[m][0] != -1)
                {
                    unsaved[cnt] = slides[m];
                    cnt++;
                }
            }
            slides = unsaved;
            slideIndex = 0;
            return;
        }
        gameOver = true;
    }

    /**
     * levelStates holds three entries per character; -1 marks a locked level.
     */
    public final boolean isLocked(int level, int character)
    {
        if (LevelScreen.levelStates[character * 3 + level] == -1)
        {
            return true;
        }
        return false;
    }

    /**
     * Opens the next level of the same character if it was locked and saves; returns true only
     * then, and false after the last level or when that level was already open.
     */
    public final boolean tryUnlockNext()
    {
        if (currentLevel == 2)
        {
            return false;
        }
        if (isLocked(currentLevel + 1, selectedChar))
        {
            LevelScreen.levelStates[selectedChar * 3 + (currentLevel + 1)] = 0;
            saveRecords(0);
            return true;
        }
        return false;
    }

    /**
     * Strictly greater, so an equal score does not count as beaten.
     */
    public final boolean scoreBeaten()
    {
        // levelTimes holds two values per level, six per character; only the first of each pair is
        // compared.
        if (LevelScreen.scoreNow() > LevelScreen.levelTimes[selectedChar * 6 + currentLevel * 2])
        {
            return true;
        }
        return false;
    }

    /**
     * Starts name entry: subState 7, keypad multi-tap with up to 8 characters and a 1000 window,
     * prefilled with the last name typed.
     */
    public final void startNameEntry()
    {
        showMessageSmall(strings[111], " ", null, null);
        startTransition(168, 4, 116, 0);
        subState = 7;
        initTextEntry(this, keypadChars, keypadKeyCodes, 1000, 8);
    }

    /**
     * Shows the description of selectedChar in an 80-px-wide panel at (8, 110): text 126 (demo) or
     * 125 for a locked character, otherwise its own text 55 + selectedChar. Back leads to the main
     * menu.
     */
    private void showResultDialog()
    {
        if (charUnlocked[selectedChar] == 1)
        {
            if (demoMode != 0)
            {
                showMessage(strings[51], getString(126), mainMenu, null);
            }
            else
            {
                showMessage(strings[51], getString(125), mainMenu, null);
            }
        }
        else
        {
            showMessage(strings[51], getString(55 + selectedChar), mainMenu, null);
        }

        startTransition(80, 8, 110, 96);
    }

    private void showCharacterSelect(MenuItem menu)
    {
        showResultDialog();
        enterCharSelect();
    }

    /**
     * Only in demo mode: leaves character 0 and its first level as the only open ones. Outside
     * demo mode it changes nothing.
     */
    private void resetProgress()
    {
        if (demoMode != 0)
        {
            charUnlocked[0] = 0;
            charUnlocked[1] = 1;
            charUnlocked[2] = 1;

            LevelScreen.levelStates[0] = 0;
            LevelScreen.levelStates[1] = -1;
            LevelScreen.levelStates[2] = -1;
            LevelScreen.levelStates[3] = -1;
            LevelScreen.levelStates[4] = -1;
            LevelScreen.levelStates[5] = -1;
            LevelScreen.levelStates[6] = -1;
            LevelScreen.levelStates[7] = -1;
            LevelScreen.levelStates[8] = -1;
        }
    }

    /**
     * Acts on Fire: first by subState for the dialogs that lead on, then by which named menu and
     * which caption String was chosen, matched by identity with strings entries.
     */
    private void handleSelection(MenuItem menu, int index)
    {
        String caption = menu.lines[index];

        switch (subState)
        {
            case 1:
                if (returnFromSub)
                {
                    if (charUnlocked[selectedChar] == 0)
                    {
                        startCharFlow();
                        return;
                    }
                }
                else
                {
                    dispatch(3, 7 + selectedChar);
                    openMenu(levelMenu);
                }
                return;

            case 8:
                int solved = 0;
                for (int n = 0; n < solvedFlags.length; n++)
                {
                    if (solvedFlags[n])
                    {
                        solved++;
                    }
                }
                // The third character unlocks once only: it must still be locked, the last levels
                // of characters 0 and 1 must be open, and at least 6 levels must be solved. Cheat
                // mode counts as 6 solved.
                if (LevelScreen.cheatMode && charUnlocked[2] == 1 && !isLocked(2, 1) && !isLocked(2, 0))
                {
                    solved = 6;
                }
                unloadImages(6);

                // For example, with both last levels open and 6 solved levels, character 2 is
                // unlocked once; charUnlocked[2] is 0 afterwards, so the test fails from then on.
                if (charUnlocked[2] == 1 && !isLocked(2, 1) && !isLocked(2, 0) && solved >= 6)
                {
                    resetUnlock(2); // unlocks the last character
                    subState = 12;
                    stopTransition();
                    showMessageSmall(strings[132], strings[133], null, mainMenu);
                    startTransition(168, 4, 116, 0);
                }
                else
                {
                    openMenu(mainMenu);
                }
                dispatch(3, 0);
                break;

            case 9:
                continueAfterLevel();
                return;

            case 10:
                nextLevel();
                break;

            case 11:
                checkHighscore();
                break;

            case 15:
                openMenu(levelMenu);
                break;
        }

        if (menu == mainMenu)
        {
            // strings[3] and strings[9] both reset demo progress and show the character select;
            // strings[9] also sets returnFromSub, so the chosen character's photos open instead of
            // its levels.
            if (caption == strings[3])
            {
                resetProgress();
                selectedChar = 0;
                showCharacterSelect(menu);
                return;
            }

            if (caption == strings[4])
            {
                showMessageSmall(strings[27], format(28, new String[] {"" + MainCanvas.arrowDigits[4]}), menu, null);
                startTransition(168, 4, 116, 0);
            }
            else if (caption == strings[5])
            {
                // With uploads enabled, a submenu offers the local table, the online table and the
                // upload; otherwise the local tables open directly.
                if (highscoreUpload)
                {
                    openMenu(highscoreMenu);
                }
                else
                {
                    shareMenu.label = strings[38];
                    openMenu(shareMenu);
                }
            }
            else if (caption == strings[6])
            {
                buildOptionsMenu();
                openMenu(optionsMenu);
            }
            else if (caption == strings[7])
            {
                String version;
                String caption2;
                if ((version = midlet.getAppProperty("MIDlet-Version")) != null)
                {
                    caption2 = version.trim();
                }
                else
                {
                    caption2 = "?";
                }
                showMessageSmall(strings[24], format(25, new String[] {caption2}), menu, null);
                startTransition(168, 4, 116, 0);
            }
            else if (caption == strings[8])
            {
                openMenu(confirmMenu);
            }
            else if (caption == strings[9])
            {
                resetProgress();
                selectedChar = 0;
                showCharacterSelect(menu);
                returnFromSub = true;
            }
            if (caption == strings[140])
            {
                showMessageSmall(strings[140], strings[141], menu, null);
                startTransition(168, 4, 116, 0);
                subState = 14;
            }
        }
        else if (menu == optionsMenu)
        {
            // Each audio or hint choice passes the opposite caption to setLine and is saved at
            // once below.
            if (caption == strings[19])           //AUDIO ON
            {
                musicEnabled = false;
                menu.setLine(strings[20]);
                dispatchAction(1);
            }
            else if (caption == strings[20])        //AUDIO OFF
            {
                musicEnabled = true;
                menu.setLine(strings[19]);
                dispatchAction(2);
            }
            else if (caption == strings[21])
            {
                hintsOn = false;
                menu.setLine(strings[22]);
            }
            else if (caption == strings[22])
            {
                hintsOn = true;
                menu.setLine(strings[21]);
            }
            saveRecords(0);
        }
        else if (menu == shareMenu)
        {
            if (menu.previous.lines[menu.previous.lineIndex] == strings[34])   // fetch the online table of the selected level
            {
                submitScore(2, highscoreGameCode, highscorePortalCode, "", "", menu.lineIndex);
            }
            else
            {
                showScoreTable(menu.lineIndex, menu);
            }
        }
        else if (menu == highscoreMenu)
        {
            if (caption == strings[33])
            {
                shareMenu.label = strings[38];
                openMenu(shareMenu);
            }
            else if (caption == strings[34])
            {
                shareMenu.label = strings[37];
                openMenu(shareMenu);
            }
            else if (caption == strings[35]) // submit all scores not yet uploaded
            {
                boolean scoresToUpdate = false;
                for (int n = 0; n < playerSubmitted.length; n++)
                {
                    if (!playerSubmitted[n])
                    {
                        scoresToUpdate = true;
                        break;
                    }
                }

                if (scoresToUpdate)
                {
                    submitFailed = false;
                    for (int n = 0; n < playerSubmitted.length; n++)
                    {
                        if (!playerSubmitted[n])
                        {
                            // submitScore starts a sender thread, and this loop thread waits in
                            // 10-ms sleeps until sendScore clears waitingForSave, so no frames run
                            // during the upload.
                            waitingForSave = true;
                            submitScore(1, highscoreGameCode, highscorePortalCode, playerNames[n], "" + playerScores[n], n);

                            while (waitingForSave)
                            {
                                try
                                {
                                    Thread.sleep(10);
                                }
                                catch (Exception e)
                                {
                                }
                            }

                            if (scoreSaved)
                            {
                                playerSubmitted[n] = true;
                            }
                        }
                    }
                    // A failed send has already shown its own message.
                    if (!submitFailed)
                    {
                        saveRecords(0);
                        showMessageSmall(strings[36], strings[135], highscoreMenu, null);
                        startTransition(168, 4, 116, 0);
                    }
                }
                else
                {
                    showMessageSmall(strings[36], strings[42], highscoreMenu, null);
                    startTransition(168, 4, 116, 0);
                }
            }
        }
        else if (menu == rootMenu)
        {
            // strings[14] leaves the level through state 13; anything else resumes the level and
            // restarts it.
            if (caption == strings[14])
            {
                state = 13;
            }
            else
            {
                showLoading();
                levelScreen.resume();
                levelScreen.startLevel(true);
            }
        }
        else if (menu == confirmMenu)                  	// confirm quit sub menu
        {
            if (caption == strings[30])
            {
                stopRunning();
            }
            else if (caption == strings[31])
            {
                openMenu(mainMenu);
            }
        }
        else if (menu == resetMenu)
        {
            if (caption == strings[30])
            {
                // The first answer turns audio on and the second turns it off; both continue with
                // the brand slides.
                musicEnabled = true;
                buildOptionsMenu();
                resetBrands();
            }
            else if (caption == strings[31])
            {
                musicEnabled = false;
                buildOptionsMenu();
                resetBrands();
            }
        }
        else if (menu == quickMenu)
        {
            if (caption == strings[30])
            {
                showLoading();
                levelScreen.resume();
                levelScreen.startLevel(true);
            }
            else
            {
                openMenu(settingsMenu);
            }
        }
        else if (menu == settingsMenu)
        {
            if (caption == strings[12])
            {
                showMessageSmall(strings[27], format(28, new String[] {"" + MainCanvas.arrowDigits[4]}), menu, null);
                startTransition(168, 4, 116, 0);
            }
            else if (caption == strings[13])
            {
                buildOptionsMenu();
                openMenu(optionsMenu);
            }
            else if (caption == strings[14])  //exit
            {
                openMenu(exitMenu);
            }
            else if (caption == strings[15])
            {
                openMenu(quickMenu);
            }
        }
        else if (menu == exitMenu)
        {
            if (caption == strings[30])
            {
                // State 12 frees the level and shows the main menu behind closing bars.
                state = 12;
            }
            else if (caption == strings[31])
            {
                openMenu(settingsMenu);
            }
        }
        else if (menu == characterMenu)
        {
            selectedChar = index;
            if (returnFromSub)
            {
                if (charUnlocked[selectedChar] == 0)
                {
                    startCharFlow();
                }
            }
            else
            {
                openMenu(levelMenu);
            }
        }
        else if (menu == langMenu)
        {
            langIndex = index;
            // Reloads strings, menus and images for the chosen language, then asks the first
            // question.
            loadLangFile("/" + langFiles[index]);
            openResetMenu();
        }
        else if (menu == levelMenu)
        {
            unloadImages(4);
            startLevel(index);
            currentLevel = index;
        }
        else if (menu == blankMenu)
        {
            // Only a filled slot can be deleted.
            if (photoSlots[selectedChar][photoCol] != -1)
            {
                openMenu(deleteMenu);
                subState = 5;
            }
        }
        else if (menu == deleteMenu)
        {
            if (caption == strings[30])
            {
                openMenu(blankMenu);
                clearPhotoSlot(selectedChar, photoCol);
            }
            else if (caption == strings[31])
            {
                openMenu(blankMenu);
            }
        }
        else if (menu == scoreMenu)
        {
            if (caption == strings[85])
            {
                if (slides[slideIndex][0] != -1)
                {
                    showLoading();
                    int v;
                    // savePhotoToSlot returns -1 when all 5 slots are taken; the dialog then leads
                    // into the overwrite flow.
                    if ((v = savePhotoToSlot(selectedChar, slides[slideIndex][0], slides[slideIndex][1])) == -1)
                    {
                        showMessageSmall(strings[81], strings[82], scoreMenu, blankMenu);
                        blankMenu.previous = menu;
                        startTransition(168, 4, 116, 0);
                        subState = 2;
                    }
                    else
                    {
                        markPhotoSaved(v);
                    }
                }
            }
            else
            {
                continueAfterLevel();
            }
        }
        else if (menu == overwriteMenu)
        {
            if (caption == strings[30])
            {
                // When reached after a failed save, every slot was full, so the slot just cleared
                // is the only free one and savePhotoToSlot reuses it.
                clearPhotoSlot(selectedChar, photoCol);
                markPhotoSaved(savePhotoToSlot(selectedChar, slides[slideIndex][0], slides[slideIndex][1]));
            }
            else
            {
                openMenu(scoreMenu);
            }
        }

        if (menu == demoMenu)
        {
            // The first answer opens the demo URL and ends the game.
            if (caption == strings[30])
            {
                brandImage = null;
                try
                {
                    handleCommand(0, demoUrl);
                }
                catch (Exception e)
                {
                    stopRunning();
                }
                stopRunning();
                return;
            }
            if (caption == strings[31])
            {
                brandImage = null;
                openMenu(mainMenu);
            }
        }
    }

    /**
     * Opens a dialog in the small default font, wrapped to 80 px, with up to 5 visible rows. It is
     * no named menu, so handleSelection reaches it only through subState, which is left as it was.
     */
    private void showMessage(String title, String text, MenuItem back, MenuItem next)
    {
        menuFont = defaultFont;
        String[] lines = wrapText(text, 80, defaultFont);
        visibleRows = Math.min(lines.length, 5);
        menuHeight = visibleRows * (defaultFont.getHeight() + 2) - 2;
        currentMenu = new MenuItem(title, lines, 2);
        currentMenu.previous = back;
        currentMenu.next = next;
        updateVisibleRange();
        state = 6;
    }

    /**
     * Same as showMessage with the bold font, 166-px lines and up to 4 rows; with a 14-px line
     * height, 3 rows give a menuHeight of 46.
     */
    private void showMessageSmall(String title, String text, MenuItem back, MenuItem next)
    {
        menuScroll = 0;
        menuFont = boldFont;
        String[] lines = wrapText(text, 166, boldFont);
        visibleRows = Math.min(lines.length, 4);
        menuHeight = visibleRows * (lineHeight + 2) - 2;
        currentMenu = new MenuItem(title, lines, 2);
        currentMenu.previous = back;
        currentMenu.next = next;
        updateVisibleRange();
        state = 6;
    }

    /**
     * Opens the growing panel centred on y: from 8 px tall to the given height (or menuHeight when
     * 0) plus five corner-sprite heights, growing 8, 12, 16 and so on per frame. For a target of
     * 100 the heights run 16, 28, 44, 64, 88 and 100. popcornImages must be loaded (group 0 or 5).
     */
    public final void startTransition(int width, int x, int y, int height)
    {
        transitionActive = true;
        transitionDone = false;
        transitionX = x;
        transitionY = y;
        transitionWidth = width;
        transitionHeight = 8;
        if (height == 0)
        {
            transitionTarget = menuHeight + popcornImages[0].regionHeight * 5;
        }
        else
        {
            transitionTarget = height + popcornImages[0].regionHeight * 5;
        }
        transitionSpeed = 8;
    }

    /**
     * Hides the panel; paintMenu then draws the rows without waiting for it.
     */
    public final void stopTransition()
    {
        transitionActive = false;
        transitionDone = false;
    }

    /**
     * Returns true when no panel is growing; tick calls it each frame in state 6.
     */
    public final boolean updateTransition()
    {
        if (transitionActive && !transitionDone)
        {
            transitionHeight += transitionSpeed;
            transitionSpeed += 4;
            if (transitionHeight > transitionTarget)
            {
                transitionHeight = transitionTarget;
                transitionDone = true;
            }
            return false;
        }
        return true;
    }

    /**
     * Draws the panel as a filled rectangle, corner sprites centred on its four corners, and edge
     * lines in the colours of the four superclass border arrays, each drawn from the outer edge
     * inward.
     */
    public final void paintTransition(Graphics graphics)
    {
        if (!transitionActive)
        {
            return;
        }
        int x = transitionX;
        int y = transitionY - (transitionHeight >> 1);
        int w = transitionWidth;
        int h = transitionHeight;
        int cornerW = popcornImages[0].regionWidth;
        int cornerH = popcornImages[0].regionHeight;
        int halfW = cornerW / 2;
        int halfH = cornerH / 2;

        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        graphics.setColor(9643900);
        if (subState != 1)
        {
            graphics.fillRect(x, y, w, h);
        }
        else
        {
            graphics.fillRect(x, y, w, h);
        }
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);

        popcornImages[0].draw(graphics, x - halfW, y - halfH);
        popcornImages[1].draw(graphics, x + w - halfW, y - halfH);
        popcornImages[2].draw(graphics, x - halfW, y + h - halfH);
        popcornImages[3].draw(graphics, x + w - halfW, y + h - halfH);

        // top border
        int left = x - halfW + cornerW;
        int top = y - halfH;
        int right = x + w - halfW;
        for (int n = 0; n < topBorderColors.length; n++)
        {
            graphics.setColor(topBorderColors[n]);
            graphics.drawLine(left, top + n, right, top + n);
        }

        // bottom border
        int bottom = y + h - halfH + cornerH - 1;
        for (int n = 0; n < bottomBorderColors.length; n++)
        {
            graphics.setColor(bottomBorderColors[n]);
            graphics.drawLine(left, bottom - n, right, bottom - n);
        }

        // left border
        int sideLeft = x - halfW;
        int sideTop = y - halfH + cornerH;
        int sideBottom = y + h - halfH;
        for (int n = 0; n < leftBorderColors.length; n++)
        {
            graphics.setColor(leftBorderColors[n]);
            graphics.drawLine(sideLeft + n, sideTop, sideLeft + n, sideBottom);
        }

        // right border
        int sideRight = x + w - halfW + (cornerW - 1);
        for (int n = 0; n < rightBorderColors.length; n++)
        {
            graphics.setColor(rightBorderColors[n]);
            graphics.drawLine(sideRight - n, sideTop, sideRight - n, sideBottom);
        }
    }

    /**
     * Starts a bar wipe unless one is running. Type 1 uses 16 full-width bars 12 px apart from y
     * 0, each growing to 13 px. Type 3 uses 9 bars 17 px apart from y 26, each growing to 21 px
     * and clipped to the photo area. Other types allocate no arrays.
     */
    public final void startEffect(int type, int color, int speed)
    {
        if (!notAnimating)
        {
            return;
        }
        notAnimating = false;
        effectType = type;
        effectColor = color;
        effectSpeed = speed;
        effectPhase = 0;
        effectX = null;
        effectPos = null;
        effectWidth = null;
        effectLength = null;
        effectLimit = null;

        switch (effectType)
        {
            case 1:
                effectPos = new int[16];
                effectLength = new int[16];
                effectLimit = new int[16];
                for (int n = 0; n < 16; n++)
                {
                    effectPos[n] = n * 12;
                    effectLength[n] = 0;
                    effectLimit[n] = 13;
                }
                break;

            case 3:
                effectDone = false;
                effectX = new int[9];
                effectPos = new int[9];
                effectLength = new int[9];
                effectWidth = new int[9];
                effectLimit = new int[9];
                for (int n = 0; n < 9; n++)
                {
                    effectX[n] = 0;
                    effectPos[n] = 26 + n * 17;
                    effectWidth[n] = SCREEN_W;
                    effectLength[n] = 0;
                    effectLimit[n] = 21;
                }
                break;
        }
    }

    /**
     * Closing phase: all bars grow by effectSpeed in step until they reach their limit, then the
     * speed drops by one and the phase turns. Opening phase: each bar's top moves down by the
     * speed while its length shrinks by the same amount, so the bottom edge holds until the top
     * reaches it. Type 3 at speed 4 closes in 6 frames and reopens at speed 3 in 7.
     */
    public final void updateEffect()
    {
        switch (effectType)
        {
            case 1:
            case 3:
                boolean done = true;

                if (effectPhase == 0)            // closing phase
                {
                    for (int n = 0; n < effectLength.length; n++)
                    {
                        effectLength[n] += effectSpeed;

                        if (effectLength[n] > effectLimit[n])
                        {
                            effectLength[n] = effectLimit[n];
                            // limit becomes the bottom edge that the opening phase moves toward.
                            effectLimit[n] = effectPos[n] + effectLength[n];
                            done = true;
                        }
                        else
                        {
                            done = false;
                        }
                    }

                    if (done)
                    {
                        effectPhase = 1;
                        effectDone = true;
                        if (effectSpeed > 1)
                        {
                            effectSpeed--;
                        }
                        // From the splash, the main menu opens while the bars cover the screen.
                        if (state == 2)
                        {
                            clearSplash();
                            openMenu(mainMenu);
                        }
                    }

                    // Type 3 changes the picture while covered: the index moves and wraps, the
                    // closed bars are painted, then the new photo loads.
                    if (effectPhase == 1 && effectType == 3)
                    {
                        boolean change = false;
                        if (moveDir != 0)
                        {
                            change = true;
                        }

                        switch (subState)
                        {
                            case 3:
                            case 6:
                                photoCol += moveDir;
                                if (photoCol > MAX_PHOTOS - 1)
                                {
                                    photoCol = 0;
                                }
                                if (photoCol < 0)
                                {
                                    photoCol = MAX_PHOTOS - 1;
                                }
                                if (change)
                                {
                                    // flushRepaint paints the closed bars with the loading label
                                    // before the photo loads.
                                    flushRepaint();
                                    loadPhotoFrames(selectedChar, photoCol);
                                }
                                break;

                            case 4:
                                if (slides.length > 1)
                                {
                                    slideIndex += moveDir;
                                    if (slideIndex > slides.length - 1)
                                    {
                                        slideIndex = 0;
                                    }
                                    if (slideIndex < 0)
                                    {
                                        slideIndex = slides.length - 1;
                                    }
                                    if (change)
                                    {
                                        flushRepaint();
                                        loadSlides(slideIndex);
                                    }
                                }
                                break;
                        }
                        return;
                    }
                    break;
                }

                // opening phase
                for (int n = 0; n < effectLength.length; n++)
                {
                    effectPos[n] += effectSpeed;
                    effectLength[n] -= effectSpeed;

                    if (effectPos[n] >= effectLimit[n])
                    {
                        done = true;
                    }
                    else
                    {
                        done = false;
                    }
                }

                if (done)
                {
                    notAnimating = true;
                }
                break;
        }
    }

    /**
     * Draws the bars in effectColor; type 3 adds the loading label on the first frame after the
     * bars close, clearing effectDone here.
     */
    public final void paintEffect(Graphics graphics)
    {
        setFullClip(graphics);

        switch (effectType)
        {
            case 1:
                graphics.setColor(effectColor);

                for (int n = 0; n < 16; n++)
                {
                    graphics.fillRect(0, effectPos[n], SCREEN_W, effectLength[n]);
                }
                break;

            case 3:
                graphics.setColor(effectColor);
                graphics.clipRect(0, 26, SCREEN_W, 153);
                for (int n = 0; n < effectPos.length; n++)
                {
                    graphics.fillRect(effectX[n], effectPos[n], effectWidth[n], effectLength[n]);
                }
                if (effectDone)
                {
                    effectDone = false;
                    drawLabel(graphics, strings == null ? "..." : strings[47], CENTER_X, (SCREEN_H - lineHeight) >> 1, Graphics.TOP | Graphics.HCENTER); // loading text
                }
                break;
        }
    }

    /**
     * No command is acted on; the body is empty.
     */
    public final void commandAction(Command cmd, Displayable item)
    {
    }

    /**
     * Marks the character available (0) and saves record 1.
     */
    public static final void resetUnlock(int character)
    {
        charUnlocked[character] = 0;
        saveRecords(0);
    }

    /**
     * Creates all per-level tables sized by LevelScreen.levelStates and fills defaults: scores 100
     * down to 10, names strings[39] with rank 1 to 10, nothing pending and nothing solved.
     * loadRecords(0) then overwrites them from record 1, whose format holds 9 levels.
     */
    private void initHighscores()
    {
        highscoreScores = new int[LevelScreen.levelStates.length][10];
        highscoreNames = new String[LevelScreen.levelStates.length][10];

        playerSubmitted = new boolean[LevelScreen.levelStates.length];
        playerNames = new String[LevelScreen.levelStates.length]; // last name entered per level
        playerScores = new int[LevelScreen.levelStates.length]; // last score entered per level
        solvedFlags = new boolean[LevelScreen.levelStates.length];
        for (int n = 0; n < LevelScreen.levelStates.length; n++)
        {
            playerSubmitted[n] = true;
            playerScores[n] = 0;
            playerNames[n] = "";

            for (int m = 0; m < 10; m++)
            {
                highscoreScores[n][m] = (10 - m) * 10;
                highscoreNames[n][m] = strings[39] + " " + (m + 1);
            }
        }
        loadRecords(0);
        // Incremented once per start, after the stored value is read here (the language is
        // loaded once per start).
        startCount++;
    }

    /**
     * A score must strictly beat the tenth entry; cheat runs never qualify.
     */
    private boolean isHighscore(int gameid, int score)
    {
        if (LevelScreen.cheatMode)
        {
            return false;
        }
        if (score > highscoreScores[gameid][9])
        {
            return true;
        }
        return false;
    }

    /**
     * Shifts lower entries down one place, dropping the tenth, writes the new entry, marks it not
     * yet uploaded and saves record 1 at once.
     */
    private void insertHighscore(int gameid, int score, String name)
    {
        int x = findScoreRank(gameid, score);

        for (int n = 9; n > x; n--)
        {
            highscoreScores[gameid][n] = highscoreScores[gameid][n - 1];
            highscoreNames[gameid][n] = highscoreNames[gameid][n - 1];
        }

        highscoreScores[gameid][x] = score;
        highscoreNames[gameid][x] = name;

        playerSubmitted[gameid] = false;
        playerScores[gameid] = score;
        playerNames[gameid] = name;
        scoreSaved = false;

        playerName = name;

        saveRecords(0);
    }

    /**
     * Returns the first place from the bottom whose entry the score beats while not beating the
     * one above, or 0 when it beats the top. In a table of 100, 90 ... 10, 55 lands at index 5
     * between 60 and 50, and 60 also lands at 5, below the existing 60.
     */
    private int findScoreRank(int gameid, int score)
    {
        for (int m = 9; m > 0; m--)
        {
            if (score > highscoreScores[gameid][m] && score <= highscoreScores[gameid][m - 1])
            {
                return m;
            }
        }

        return 0;
    }

    /**
     * Reads the upload settings only when ms-highscoreUpload is "1". The player id comes from the
     * property whose name ms-uid gives; without one, 8 random characters with codes 65 to 121 are
     * made, once per run.
     */
    private void readUidSettings()
    {
        String upload;
        if ((upload = getAppProp("ms-highscoreUpload")) != null)
        {
            highscoreUpload = upload.equals("1");
        }
        if (highscoreUpload)
        {
            highscoreUrl = getAppProp("ProvisionX-Highscore-Url");
            highscoreGameCode = getAppProp("ProvisionX-Highscore-gameCode");
            highscorePortalCode = getAppProp("ProvisionX-Highscore-portalCode");
            if (playerUid.length() == 0)
            {
                boolean newUid = true;

                String id;
                if ((id = getAppProp("ms-uid")) != null)
                {
                    playerUid = getAppProp(id);
                    if (playerUid != null)
                    {
                        newUid = false;
                    }
                    if (playerUid == null)
                    {
                        playerUid = new String();
                    }
                }
                if (newUid && playerUid.length() == 0)
                {
                    int r = 8;
                    while (r-- != 0)
                    {
                        char rnd = (char) (65 + randomInt(57));
                        playerUid = playerUid + rnd;
                    }
                }
            }
        }
    }

    /**
     * Returns the trimmed value, or null when the property is absent; midlet must already be set.
     */
    public static final String getAppProp(String key)
    {
        String value;

        if ((value = midlet.getAppProperty(key)) != null)
        {
            return value.trim();
        }
        return null;
    }

    /**
     * Builds the request in memory and starts a sender thread, with state 7 showing a message
     * meanwhile. The layout is an int mode and UTF portal and game codes (the unchanged header),
     * then UTF name and value pairs: playerName, scoreGroup and ap-returnScoreGroup both "L" plus
     * position + 1 (index 4 gives "L5"), score, and ep-ms-uid when an id exists. A table fetch
     * sends an empty name and score.
     */
    private void submitScore(int mode, String gameCode, String portalCode, String loginName, String score, int playerPosition)  // 1 = submit score, 2 = fetch table
    {
        state = 7;
        repaint();
        try
        {
            submitMode = mode;
            requestBuffer = new ByteArrayOutputStream();
            requestStream = new DataOutputStream(requestBuffer);
            requestStream.writeInt(submitMode);
            requestStream.writeUTF(portalCode);
            requestStream.writeUTF(gameCode);
            requestHeaderLength = requestBuffer.size();
            requestStream.writeUTF("playerName");
            requestStream.writeUTF(loginName);
            requestStream.writeUTF("scoreGroup");
            requestStream.writeUTF("L" + (1 + playerPosition));
            requestStream.writeUTF("ap-returnScoreGroup");
            requestStream.writeUTF("L" + (1 + playerPosition));
            requestStream.writeUTF("score");
            requestStream.writeUTF(score);

            if (playerUid != null)
            {
                requestStream.writeUTF("ep-ms-uid");
                requestStream.writeUTF(playerUid);
            }
            new Thread(this).start();
        }
        catch (Exception e)
        {
            // An error while building leaves the score marked unsaved and shows strings[44].
            if (mode == 1)
            {
                scoreSaved = false;
            }

            showMessageSmall(strings[37], strings[44], null, highscoreMenu);
        }
    }

    /**
     * On the sender thread: XORs the body, posts it, reads the whole reply and parses a skipped
     * long, a status int and, for status 1, the position, a skipped string, a count capped at 10
     * and that many pairs of strings. Success sets the saved flag or shows the table; any
     * exception shows strings[44]. Both paths clear waitingForSave, releasing the waiting loop
     * thread.
     */
    private void sendScore()
    {
        try
        {
            byte[] data = requestBuffer.toByteArray();

            // obfuscate everything after the header
            if (SCORE_KEY.length() > 0)
            {
                byte[] keyData = SCORE_KEY.getBytes();
                // The key index is the absolute byte offset n, not the offset from the header end;
                // with a 3-byte key, byte 10 uses key byte 1.
                for (int n = requestHeaderLength; n < data.length; n++)
                {
                    data[n] ^= keyData[n % keyData.length];
                }
            }

            requestBuffer.close();
            requestStream.close();

            HttpConnection conn = (HttpConnection) Connector.open(highscoreUrl);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            conn.setRequestProperty("Connection", "close");

            // send request
            OutputStream out = conn.openOutputStream();
            out.write(data);
            out.flush();
            out.close();
            // read response
            DataInputStream in = conn.openDataInputStream();
            // A status other than 200 closes the connection and takes the failure path.
            if (conn.getResponseCode() != HttpConnection.HTTP_OK)
            {
                if (conn != null)
                {
                    conn.close();
                }
                throw new Exception();
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int ch;
            while ((ch = in.read()) != -1)
            {
                baos.write(ch);
            }
            byte[] response = baos.toByteArray();

            baos.close();
            in.close();

            ByteArrayInputStream bais = new ByteArrayInputStream(response);

            DataInputStream dis = new DataInputStream(bais);
            dis.readLong();
            if (dis.readInt() == 1)          // status code
            {
                int position = dis.readInt();
                dis.readUTF();
                int numReturned = dis.readInt();

                if (numReturned > 10)
                {
                    numReturned = 10;
                }
                if (position != -1)
                {
                    // With position 3, the text starts with strings[46] followed by "3" and a
                    // blank line, then lines such as "1. a b".
                    highscoreText = strings[46] + position + "\n\n";
                }
                else
                {
                    highscoreText = "";
                }
                for (int n = 0; n < numReturned; n++)
                {
                    highscoreText = highscoreText + (n + 1) + ". " + dis.readUTF() + " " + dis.readUTF() + "\n";
                }

                // wrapText needs at least one character, so an empty table stays a blank message.
                highscoreText = highscoreText.trim() + " ";
            }

            if (conn != null)
            {
                conn.close();
            }

            if (submitMode == 1)
            {
                scoreSaved = true;
            }
            else if (submitMode == 2)
            {
                showMessageSmall(strings[37], highscoreText, highscoreMenu, null);
                startTransition(168, 4, 116, 0);
            }
            waitingForSave = false;
            pending = true;
        }
        catch (Exception e)
        {
            submitFailed = true;
            waitingForSave = false;
            if (submitMode == 1)
            {
                showMessageSmall(strings[36], strings[44], highscoreMenu, null);
            }
            else
            {
                showMessageSmall(strings[37], strings[44], highscoreMenu, null);
            }
            startTransition(168, 4, 116, 0);
        }
    }

    /**
     * Only remembers the prefix; nothing is opened here.
     */
    public static final void setResourcePath(String path)
    {
        if (resourcePath.equals(path))
        {
            return;
        }
        try
        {
            resourcePath = path;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reads resourcePath + "/" + fileName from the JAR, for example "/res_0.pak/demo.png", byte by
     * byte into an array; a missing resource makes getResourceAsStream return null and this method
     * return null.
     */
    public static final byte[] loadResource(String fileName)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream in = midlet.getClass().getResourceAsStream(resourcePath + "/" + fileName);
            int oneByte;
            while ((oneByte = in.read()) != -1)
            {
                baos.write(oneByte);
            }
            in.close();
            return baos.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Reads record type + 1 of the store "SB": record 1 holds settings, scores and unlocks, and
     * record 2 the photos. The field order must match saveRecords exactly. A read that fails
     * midway leaves the fields read so far changed and the rest as they were; an empty placeholder
     * record fails at once.
     */
    public static final void loadRecords(int type)    // load main set of prefs (type 0) or photos (type 1)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("SB", true);

            // Record ids start at 1 and saveRecords creates them in order, so more than type
            // records means id type + 1 exists.
            if (rs.getNumRecords() > type)
            {
                byte[] recArr = rs.getRecord(type + 1);

                ByteArrayInputStream bais = new ByteArrayInputStream(recArr);
                DataInputStream dis = new DataInputStream(bais);

                if (type == 0)
                {
                    startCount = dis.readInt();
                    musicEnabled = dis.readBoolean();
                    hintsOn = dis.readBoolean();

                    scoreSaved = dis.readBoolean();
                    playerName = dis.readUTF();
                    savedText = dis.readUTF();

                    for (int n = 0; n < 9; n++)                          // high score values
                    {
                        playerSubmitted[n] = dis.readBoolean();
                        playerScores[n] = dis.readInt();
                        playerNames[n] = dis.readUTF();

                        for (int m = 0; m < 10; m++)
                        {
                            highscoreScores[n][m] = dis.readInt();
                            highscoreNames[n][m] = dis.readUTF();
                        }
                    }

                    for (int n = 0; n < 3; n++)
                    {
                        charUnlocked[n] = dis.readInt();
                    }

                    for (int n = 0; n < 9; n++)                     // level unlocking
                    {
                        LevelScreen.levelStates[n] = dis.readInt();
                    }

                    for (int n = 0; n < 9; n++)                     // solved state of levels
                    {
                        solvedFlags[n] = dis.readBoolean();
                    }
                }
                else if (type == 1)    // saved photos as int arrays per character
                {
                    for (int n = 0; n < 3; n++)
                    {
                        for (int m = 0; m < MAX_PHOTOS; m++)
                        {
                            // Per slot: the flag and, for a filled slot, a length followed by that
                            // many ints.
                            photoSlots[n][m] = dis.readInt();

                            if (photoSlots[n][m] != -1)
                            {
                                int slideLen = dis.readInt();

                                savedPhotos[n * MAX_PHOTOS + m] = new int[slideLen];
                                for (int x = 0; x < slideLen; x++)
                                {
                                    savedPhotos[n * MAX_PHOTOS + m][x] = dis.readInt();
                                }
                            }
                        }
                    }
                }
                dis.close();
                bais.close();
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            // A record that fails to read still closes the store.
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception notOpen)
            {
            }
        }
    }

    /**
     * Writes the layout that loadRecords reads and returns false on any record-store or stream
     * failure.
     */
    public static final boolean saveRecords(int type)        // save main set of prefs (type 0) or photos (type 1)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("SB", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            if (type == 0)
            {
                dos.writeInt(startCount);
                dos.writeBoolean(musicEnabled);
                dos.writeBoolean(hintsOn);
                dos.writeBoolean(scoreSaved);
                dos.writeUTF(playerName);
                dos.writeUTF(savedText);

                for (int n = 0; n < 9; n++)                      // high score values
                {
                    dos.writeBoolean(playerSubmitted[n]);
                    dos.writeInt(playerScores[n]);
                    dos.writeUTF(playerNames[n]);

                    for (int m = 0; m < 10; m++)
                    {
                        dos.writeInt(highscoreScores[n][m]);
                        dos.writeUTF(highscoreNames[n][m]);
                    }
                }

                for (int n = 0; n < 3; n++)                      // character unlocking
                {
                    dos.writeInt(charUnlocked[n]);
                }

                for (int n = 0; n < 9; n++)                      // level unlocking, not stored in cheat mode
                {
                    // In cheat mode every level state is written as 0, which isLocked reads back
                    // as open.
                    if (LevelScreen.cheatMode)
                    {
                        int[] unlock = new int[LevelScreen.levelStates.length];
                        dos.writeInt(unlock[n]);
                    }
                    else
                    {
                        dos.writeInt(LevelScreen.levelStates[n]);
                    }
                }

                for (int n = 0; n < 9; n++)                     // solved state of levels
                {
                    dos.writeBoolean(solvedFlags[n]);
                }
            }
            else if (type == 1)   // saved photos as int arrays per character
            {
                for (int n = 0; n < 3; n++)
                {
                    for (int m = 0; m < MAX_PHOTOS; m++)
                    {
                        dos.writeInt(photoSlots[n][m]);
                        if (photoSlots[n][m] != -1)
                        {
                            dos.writeInt(savedPhotos[n * MAX_PHOTOS + m].length);
                            for (int x = 0; x < savedPhotos[n * MAX_PHOTOS + m].length; x++)
                            {
                                dos.writeInt(savedPhotos[n * MAX_PHOTOS + m][x]);
                            }
                        }
                    }
                }
            }

            byte[] recArr = baos.toByteArray();
            dos.close();
            baos.close();

            // addRecord assigns the next free ID, so record 1 must exist before the photo record
            // is added to land as record 2; an empty one is added first when no preferences were
            // saved yet.
            if (rs.getNumRecords() < type)
            {
                rs.addRecord(null, 0, 0);
            }
            // On the first save of the settings record the store is empty, so the record is added;
            // afterwards it is replaced in place.
            if (rs.getNumRecords() <= type)
            {
                rs.addRecord(recArr, 0, recArr.length);
            }
            else
            {
                rs.setRecord(type + 1, recArr, 0, recArr.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * Draws msg in the bold font with a 1-px black outline, drawing it at four offsets first and
     * then in colour 16777215 on top.
     */
    public static final void drawLabel(Graphics graphics, String msg, int x, int y, int anchor)
    {
        graphics.setFont(boldFont);
        graphics.setColor(0);
        graphics.drawString(msg, x, y - 1, anchor); // top
        graphics.drawString(msg, x - 1, y, anchor);			// left
        graphics.drawString(msg, x + 1, y, anchor); // right
        graphics.drawString(msg, x, y + 1, anchor); // bottom
        graphics.setColor(16777215);
        graphics.drawString(msg, x, y, anchor);
    }

    public static final void drawLabelSmall(Graphics graphics, String msg, int x, int y, int anchor)
    {
        graphics.setFont(defaultFont);
        graphics.setColor(0);
        graphics.drawString(msg, x, y - 1, anchor); // top
        graphics.drawString(msg, x - 1, y, anchor);				// left
        graphics.drawString(msg, x + 1, y, anchor); 	// right
        graphics.drawString(msg, x, y + 1, anchor); // bottom
        graphics.setColor(16777215);
        graphics.drawString(msg, x, y, anchor);
    }

    /**
     * Uses whatever colour the caller has set.
     */
    public static final void drawPlain(Graphics graphics, String msg, int x, int y, int anchor)
    {
        graphics.setFont(boldFont);
        graphics.drawString(msg, x, y + 0, anchor);
    }

    /**
     * Reads an int count and then that many UTF strings. If the file is missing or ends early, the
     * exception is ignored and strings keeps the old array or a partly filled new one.
     */
    public static final void loadStrings(String fileName)
    {
        try
        {
            InputStream inputStream = instance.getClass().getResourceAsStream(fileName);
            DataInputStream dataStream = new DataInputStream(inputStream);
            strings = new String[dataStream.readInt()];
            for (int n = 0; n < strings.length; n++)
            {
                strings[n] = dataStream.readUTF();
            }
            dataStream.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns null for an id past the end.
     */
    public static final String getString(int id)
    {
        if (id < strings.length)
        {
            return strings[id];
        }
        return null;
    }

    /**
     * Replaces each %U, in order, with the next argument: "Version %U" with {"1.2"} becomes
     * "Version 1.2". Placeholders beyond the arguments stay as written.
     */
    public static final String format(int msgIndex, String[] args)
    {
        String msg = new String(getString(msgIndex));

        if (args.length == 1)
        {
            msg = replaceFirst(msg, "%U", args[0]);
        }
        else
        {
            for (int n = 0; n < args.length; n++)
            {
                msg = replaceFirst(msg, "%U", args[n]);
            }
        }
        return msg;
    }

    /**
     * Replaces only the first literal match; msg is returned unchanged when str2 is absent.
     */
    public static final String replaceFirst(String msg, String str2, String str3)
    {
        String sPos;
        int pos;
        if ((pos = msg.indexOf(str2)) != -1)
        {
            sPos = msg.substring(0, pos) + str3 + msg.substring(pos + str2.length());
        }
        else
        {
            sPos = msg;
        }
        return sPos;
    }

    /**
     * Greedy line breaking: words are added until the line would exceed maxWidth, a newline ends
     * the line, wide characters can break anywhere, and a single word wider than the limit is cut.
     * For "aa bb cc" when only "aa bb" fits, the result is "aa bb" and "cc". An empty str throws
     * from findBreak, so callers pass at least one character.
     */
    public static final String[] wrapText(String str, int maxWidth, Font font)
    {
        Vector vec = new Vector();

        int lineStart = 0;
        int lineLen = str.length();
        String line = null;
        int pos;
        do
        {
            pos = lineStart;

            int knPara = str.indexOf('\n', pos);
            do
            {
                int oldStart = pos;
                String previous = line;

                pos = findBreak(str, pos);

                // A newline before the next break ends the line there; pos++ below skips the
                // newline itself.
                if (knPara > -1 && knPara < pos)
                {
                    pos = knPara;
                }

                line = str.substring(lineStart, pos).trim();

                if (font.stringWidth(line) > maxWidth)
                {
                    if (oldStart == lineStart)
                    {
                        // a single word is too long, cut it to fit
                        int mw = line.length() - 1;
                        while (mw > 0)
                        {
                            String shortLine = line.substring(0, mw);
                            if (font.stringWidth(shortLine) <= maxWidth)
                            {
                                pos = oldStart + mw;
                                line = shortLine;
                                break;
                            }
                            mw--;
                        }
                        break;
                    }
                    // Adding this word made the line too wide, so the line ends at the previous
                    // break with the previous text.
                    pos = oldStart;
                    line = previous;
                    break;
                }
                if (pos == knPara)
                {
                    pos++;
                    break;
                }
            }
            while (pos < lineLen);

            vec.addElement(line);
            lineStart = pos;
        }
        while (pos < lineLen);
        String[] ret = new String[vec.size()];
        vec.copyInto(ret);
        return ret;
    }

    /**
     * Returns where the current piece ends: just after a wide character at point, or otherwise
     * after the next space (the end of text without one), or earlier at the first wide character
     * inside the word. For "aa bb" from 3 it returns 5, the end of the text.
     */
    private static int findBreak(String str, int point)
    {
        char thisChar = str.charAt(point);
        if (isWideChar(thisChar))
        {
            return point + 1;
        }
        else
        {
            int firstSpace;
            int tEnd;
            // indexOf returns 0 only for a space at the very start, so this steps past a space at
            // index 0.
            while ((firstSpace = str.indexOf(' ', point)) == 0)
            {
                point++;
            }
            tEnd = firstSpace;
            if (firstSpace == -1)
            {
                tEnd = str.length();
            }
            else
            {
                tEnd++;
            }

            for (int n = point + 1; n < tEnd; n++)
            {
                thisChar = str.charAt(n);
                if (isWideChar(thisChar))
                {
                    return n;
                }
            }
            return tEnd;
        }
    }

    private static boolean isWideChar(int x)
    {
        if ((x >= 0x2e80 && x < 0xac00) || // CJK
            (x >= 0xf900 && x < 0xfb00) || // CJK compatibility
            (x >= 0xff00 && x < 0xffe0))         // Halfwidth & fullwidth chars
        {
            return true;
        }
        return false;
    }

    /**
     * Range -(v - 1) to v - 1; a v of 0 throws ArithmeticException.
     */
    public static final int randomSigned(int v)
    {
        return random.nextInt() % v;
    }

    /**
     * Returns 0 to v - 1 for positive v: randomInt(60) gives 0 to 59.
     */
    public static final int randomInt(int v)
    {
        return Math.abs(random.nextInt() % v);
    }

    /**
     * On a match, all pressed flags are cleared, not only k, so other keys pressed in the same
     * frame are dropped; heldKeys is untouched.
     */
    public static final boolean consumeKeys(int k)
    {
        if ((pressedKeys & k) != 0)
        {
            pressedKeys = 0;

            return true;
        }
        return false;
    }

    public static final boolean consumeAnyKey()
    {
        if (pressedKeys != 0)
        {
            pressedKeys = 0;
            return true;
        }
        return false;
    }

    public static final void clearKeys()
    {
        pressedKeys = 0;
    }

    /**
     * Runs on the event thread and only records flags, except during name entry, where typeChar is
     * called at once with the raw key code and the logo stretch restarts. Keys are ignored while
     * suppressPaint is set.
     */
    public final synchronized void keyPressed(int code)
    {
        if (suppressPaint)
        {
            return;
        }

        try
        {
            int k = mapKeyToFlag(code);

            heldKeys |= k;
            pressedKeys |= k;
        }
        catch (Exception e)
        {
        }
        if (subState == 7)
        {
            typeChar(code);
            swayAngle = 0;
            swaySpeed = 50;
            swayAmp = 10;
            cursorMoves = 10;
        }
    }

    /**
     * Clears only the held bit; the pressed latch stays until consumed.
     */
    public final synchronized void keyReleased(int code)
    {
        try
        {
            int k = mapKeyToFlag(code);
            heldKeys &= ~k;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so callers continue only after the
     * frame is drawn.
     */
    public static final void flushRepaint()
    {
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Enters the pause state unless an upload (state 7) is running or the game is already paused.
     * The switch needs strings, because the pause screen draws strings[48]; dispatchAction(1) runs
     * either way.
     */
    private void handlePause()
    {
        pauseRequested = false;

        if (state == 7)
        {
            return;
        }

        clearKeys();

        if (state != 4)
        {
            dispatchAction(1);
            if (strings != null)
            {
                returnState = state;
                state = 4;
            }
        }
    }

    /**
     * Loads a stored photo into LevelScreen for drawing; an empty slot loads nothing.
     */
    private void loadPhotoFrames(int charId, int slot)
    {
        // empty slot, nothing to load
        if (photoSlots[charId][slot] == -1)
        {
            return;
        }

        LevelScreen.loadPhoto(savedPhotos[selectedChar * MAX_PHOTOS + slot]);
    }

    /**
     * Loads a level photo into LevelScreen; an already saved slide (-1) loads nothing.
     */
    private void loadSlides(int index)
    {
        if (slides[index][0] == -1)
        {
            return;
        }

        LevelScreen.loadPhoto(slides[index]);
    }

    /**
     * Copies the current slide into the first free slot of charId, marks that slot used, saves
     * record 2 and returns the slot, or -1 when all 5 are used. With slots 0 and 1 used, the photo
     * goes to slot 2 and the message shows 3.
     */
    private int savePhotoToSlot(int charId, int topSave, int bottomSave)
    {
        for (int n = 0; n < MAX_PHOTOS; n++)                 // store the current slide in the first free slot
        {
            if (photoSlots[charId][n] == -1)
            {
                photoSlots[charId][n] = 0;
                savedPhotos[charId * MAX_PHOTOS + n] = new int[slides[slideIndex].length];

                for (int i = 0; i < slides[slideIndex].length; i++)
                {
                    savedPhotos[charId * MAX_PHOTOS + n][i] = slides[slideIndex][i];
                }

                saveRecords(1);

                return n;
            }
        }
        return -1;
    }

    /**
     * The data array stays in savedPhotos but is no longer written, since saveRecords skips -1
     * slots.
     */
    public final void clearPhotoSlot(int charId, int slot)
    {
        photoSlots[charId][slot] = -1;
        saveRecords(1);
    }

    /**
     * Sets up multi-tap entry: keyCodes[n] types the characters keyCharacters[n], pressing the
     * same key within charDelay (as tickRepeat counts it down) cycles the last character, and at
     * most maxLen characters are kept.
     */
    public final void initTextEntry(GameUtils owner, char[][] keyCharacters, int[] keyCodes, int charDelay, int maxLen)
    {
        this.cursorPos = 0;
        this.textLength = 0;
        this.keyChars = keyCharacters;
        this.keyCodes = keyCodes;
        this.charRepeatDelay = charDelay;
        this.maxTextLength = maxLen;
        this.textBuffer = new StringBuffer(this.maxTextLength);
        setText(savedText);
    }

    /**
     * Returns null for empty text, so drawTypedText shows the placeholder underline.
     */
    public final String currentText()
    {
        if (textBuffer.length() == 0)
        {
            return null;
        }
        return textBuffer.toString();
    }

    /**
     * Puts the cursor at the end and closes any multi-tap window.
     */
    public final void setText(String str)
    {
        textBuffer = new StringBuffer(str);
        textLength = textBuffer.length();
        cursorPos = this.textLength;
        repeatTimer = 0;
    }

    /**
     * Always removes the last character, whatever the cursor position, and closes the multi-tap
     * window.
     */
    public final void backspace()
    {
        if (this.textLength > 0)
        {
            textBuffer.delete(this.textLength - 1, this.textLength);
            this.textLength--;
            if (this.cursorPos >= this.textLength)
            {
                this.cursorPos--;
            }
            repeatTimer = 0;
        }
    }

    /**
     * Counts the window down by n (100 per frame from tick); when it runs out, the cursor moves to
     * the end, so the next press appends.
     */
    public final void tickRepeat(int n)
    {
        this.repeatTimer -= n;
        if (this.repeatTimer < 0)
        {
            if (this.cursorPos < this.textLength)
            {
                this.cursorPos = this.textLength;
            }
            this.repeatTimer = 0;
        }
    }

    /**
     * Shows a level's local table as ten lines of "rank. name score", with menu as the Back
     * target.
     */
    public final void showScoreTable(int gameid, MenuItem menu)
    {
        stopTransition();
        String message = "";

        for (int n = 0; n < 10; n++)
        {
            message = message + (n + 1) + ". " + highscoreNames[gameid][n] + " " + highscoreScores[gameid][n] + "\n";
        }

        showMessageSmall(strings[38], message, menu, null);
        startTransition(168, 4, 116, 0);
    }

    /**
     * Called through typeChar from keyPressed on the event thread, right after the key's flag was
     * set. Fire (64) stores the name, inserts the score, shows that level's table and switches to
     * subState 10, whose Fire calls nextLevel. Back (128) deletes a character and ends the key's
     * handling.
     */
    private boolean handleTextEntry()
    {
        if (this.subState == 7)
        {
            if (consumeKeys(64))
            {
                menuScroll = 0;
                savedText = textBuffer.toString();
                insertHighscore(selectedChar * 3 + currentLevel, LevelScreen.scoreNow(), savedText);
                saveRecords(0);
                subState = 10;
                showScoreTable(selectedChar * 3 + currentLevel, (MenuItem) null);
            }

            if (consumeKeys(128))
            {
                backspace();
                return true;
            }
        }
        return false;
    }

    /**
     * Multi-tap: if a key's group were {x, y, z}, the first press appends x and opens the window,
     * and further presses within the window replace it with y, then z, then x again. A different
     * key or an expired window appends a new character if the limit allows. A one-character group
     * never opens the window, so each press appends.
     */
    public final void typeChar(int keyCode)
    {
        if (handleTextEntry())
        {
            return;
        }
        // Searches keyCodes from the end; an unknown code does nothing.
        int n = this.keyCodes.length;

        while (--n >= 0)
        {
            if (keyCode == this.keyCodes[n])
            {
                break;
            }
        }

        if (n < 0)
        {
            return;
        }

        char[] group = this.keyChars[n];
        boolean replaced = false;

        if (keyCode == this.lastKey && this.repeatTimer > 0)
        {
            this.charIndex++;
            if (this.charIndex >= group.length)
            {
                this.charIndex = 0;
            }
            replaced = true;
        }
        else
        {
            if (this.textLength >= this.maxTextLength)
            {
                this.repeatTimer = 0;
                return;
            }
            if (this.cursorPos < this.textLength)
            {
                this.cursorPos = this.textLength;
            }
            this.charIndex = 0;
        }

        char c = group[this.charIndex];

        if (replaced)
        {
            textBuffer.setCharAt(this.textLength - 1, c);
        }
        else
        {
            textBuffer.append(c);
            this.textLength++;
        }
        this.lastKey = keyCode;

        if (group.length > 1)
        {
            this.repeatTimer = this.charRepeatDelay;
        }
    }

    /**
     * Reads the font description: spacing, space width and height bytes, a signed glyph count (so
     * at most 127), a UTF string of the glyph characters, one width byte per glyph and an x, y
     * short pair per glyph. Each glyph image is cut from the sheet in data at its position.
     * fontColor goes back to -1, meaning no box fill, and any failure leaves glyphs null or partly
     * filled.
     */
    public static final void loadFont(byte[] fontInfo, byte[] data)
    {
        glyphs = null;
        glyphChars = null;
        glyphWidths = null;

        ByteArrayInputStream byteStream = new ByteArrayInputStream(fontInfo);
        DataInputStream dataStream = new DataInputStream(byteStream);
        try
        {
            fontSpacing = dataStream.readByte();
            fontSpace = dataStream.readByte();
            fontHeight = dataStream.readByte();
            fontColor = -1;

            byte numGlyphs = dataStream.readByte();

            String chars = dataStream.readUTF();
            glyphChars = chars.toCharArray();
            glyphWidths = new byte[numGlyphs];
            short[] posData = new short[numGlyphs * 2];
            for (int n = 0; n < numGlyphs; n++)
            {
                glyphWidths[n] = dataStream.readByte(); // get glyph widths
            }
            for (int n = 0; n < numGlyphs * 2; n++)
            {
                posData[n] = dataStream.readShort(); // get glyph positions
            }

            GameImage glyphMap = new GameImage(data, "font" + data.length);
            glyphs = new GameImage[numGlyphs];
            for (int n = 0; n < glyphs.length; n++)
            {
                glyphs[n] = new GameImage(glyphMap, posData[n << 1], posData[(n << 1) + 1], glyphWidths[n], fontHeight);
            }
        }
        catch (Exception e)
        {
        }
    }

    public static final void setFontColor(int color)
    {
        fontColor = color;
    }

    /**
     * Draws str in the bitmap font, moving x for the HCENTER or RIGHT anchors and y for BASELINE
     * or BOTTOM. Characters without a glyph advance half a space. With a font colour set, a box
     * inset by 1 px is filled behind each glyph.
     */
    public static final void drawFontText(Graphics graphics, String str, int x, int y, int anchor)
    {
        int len = str.length();
        char[] chars = str.toCharArray();

        if ((anchor & Graphics.HCENTER) > 0)
        {
            x -= textWidth(str) >> 1;
        }
        else if ((anchor & Graphics.RIGHT) > 0)
        {
            x -= textWidth(str) + 2;
        }

        if ((anchor & Graphics.BASELINE) > 0)
        {
            y -= fontHeight;
        }
        else if ((anchor & Graphics.BOTTOM) > 0)
        {
            y -= fontHeight + 2;
        }

        if (fontColor != -1)
        {
            graphics.setColor(fontColor);
        }

        for (int i = 0; i < len; i++)               // for each character in the string
        {
            int index;
            if ((index = glyphIndex(chars[i])) == -1)
            {
                x += fontSpace >> 1;
            }
            else
            {
                byte width = glyphWidths[index];

                if (fontColor != -1)
                {
                    graphics.fillRect(x + 1, y + 1, width - 2, fontHeight - 2);
                }

                glyphs[index].draw(graphics, x, y);
                x += width + fontSpacing;
            }
        }
    }

    /**
     * Linear search; -1 when the character has no glyph.
     */
    public static final int glyphIndex(char c)
    {
        for (int i = 0; i < glyphChars.length; i++)
        {
            if (c == glyphChars[i])
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sums the glyph widths, counting half of fontSpace for characters without a glyph; null gives
     * 0.
     */
    public static final int textWidth(String str)
    {
        if (str == null)
        {
            return 0;
        }
        char[] chars = str.toCharArray();
        int w = 0;

        for (int n = 0; n < chars.length; n++)      // for each character in the string
        {
            int index;
            if ((index = glyphIndex(chars[n])) != -1)
            {
                w += glyphWidths[index];
            }
            else
            {
                w += fontSpace >> 1;
            }
        }
        return w;
    }

    /**
     * The loop finishes its current frame, then run dispatches its closing action and destroys the
     * MIDlet.
     */
    public final void stopRunning()
    {
        running = false;
    }
}
