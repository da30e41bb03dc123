/*
 * Full-screen game canvas that also holds shared constants: fonts, border and shade colours, draw
 * offsets and small lookup tables. Its static dispatch routes music commands to one shared
 * MusicPlayer, mapKeyToFlag turns key codes into single-bit input flags, and handleCommand sends
 * platform requests or rereads the font setting. paint draws nothing; hideNotify raises the pause
 * flag and showNotify stops the music.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MainCanvas extends GameCanvas {

    public static int tileSize = 24;
    public static int maxSize = 1024;

    /**
     * System face, bold style, medium size.
     */
    public static final Font boldFont = Font.getFont(0, 1, 0);



    public static final int fontHeight = boldFont.getHeight();

    /**
     * System face, plain style, small size.
     */
    public static final Font defaultFont = Font.getFont(0, 0, 8);

    public static final int[] topBorderColors = new int[]{7569553, 16777215};
    public static final int[] bottomBorderColors = new int[]{0, 0, 16777215};

    public static final int[] leftBorderColors = new int[]{3621970, 16777215};

    public static final int[] rightBorderColors = new int[]{3621970, 16777215};

    public static final int menuWaveAmplitude = GameUtils.toFixed(3);

    /**
     * Read by MenuItem.measure to choose between GameUtils.textWidth and boldFont when sizing
     * text.
     */
    public static boolean bitmapFont = true;

    public static final int shadowLight = GameUtils.blendColor(9643900, 32);
    public static final int shadowDark = GameUtils.blendColor(9643900, -32);
    public static final int glowLight = GameUtils.blendColor(14426481, 32);
    public static final int glowDark = GameUtils.blendColor(14426481, -32);

    public static final int splashWaveAmplitude = GameUtils.toFixed(10);

    public static final int[][] bubbleOffsets = new int[][]{{19, 31}, {29, 29}, {28, 35}};
    public static final int[][] bikiniOffsets = new int[][]{{0, 62}, {20, 77}, {15, 52}};
    /**
     * Half the height left over in a 204-pixel area, the same bottom edge used by Sprite.hitTest:
     * with a 16-pixel font this is (204 - 16) >> 1 = 94.
     */
    public static final int centerOffset = (204 - fontHeight) >> 1;



    public static final int[] spareBuffer = null;

    public MainCanvas() {
        // false keeps key events flowing to the usual key callbacks instead of suppressing them.
        super(false);
        setFullScreenMode(true);
    }

    public final int dispatchAction(int action) {
        // Runs dispatch with argument 0, which only action 3 reads.
        return dispatch(action, 0);
    }

    public static final int dispatch(int action, int argument) {
        // Action 1 stops playback, action 2 reports 1 once the pending looping track is running
        // (restarting it if needed), action 3 plays the track at index argument; any other action
        // does nothing and returns 0.
        switch (action) {
            case 1:
                musicPlayer.stopPlayer();
                break;

            case 2:
                if(musicPlayer.isTrackReady())
                  return 1;
                else
                  return 0;

            case 3:
                musicPlayer.playTrack(argument);
                break;
        }
        return 0;
    }

    public static boolean soundOn = true;

    public static boolean vibrateOn = true;

    public final void hideNotify() {
        // Only sets a flag; the music keeps playing until something stops it.
        GameUtils.pauseRequested = true;
    }

    public final void showNotify() {
        // Action 1 stops and closes the current player when the canvas is shown again.
        dispatch(1, 0);
    }

    // Maps a key code to its input flag bit
    public final int mapKeyToFlag(int key) {
        // Each result is a distinct power of two. Key codes 48 to 57 are the keypad digits: '2',
        // '8', '4' and '6' give up, down, left and right (1, 2, 4, 8), '5' gives 16, the corner
        // digits 256 to 2048, and '*' (42) gives 4096.
        if (key == 53 || key == 20 || key == -20)
            return 16;
        else if (key == 21 || key == -21) {
            // With softkeysSwapped set the two side keys swap flags 64 and 128.
            if (GameUtils.softkeysSwapped) {
                return 128;
            }
            return 64;
        } else if (key == 22 || key == -22) {
            if (GameUtils.softkeysSwapped) {
                return 64;
            }
            return 128;
        } else if (key == 50)
            return 1;
        else if (key == 56)
            return 2;
        else if (key == 52)
            return 4;
        else if (key == 54)
            return 8;
        else if (key == 49)
            return 256;
        else if (key == 51)
            return 512;
        else if (key == 55)
            return 1024;
        else if (key == 57)
            return 2048;
        else if (key == 42)
            return 4096;
        else
        {
            // Keys not listed fall back to game actions UP, DOWN, LEFT and RIGHT, which give the
            // same flags as the digit keys.
            int action = super.getGameAction(key);
            switch (action) {
                case 1:
                    return 1;

                case 6:
                    return 2;

                case 2:
                    return 4;

                case 5:
                    return 8;

                default:
                    // Key -11 yields no flag; every other unmatched key yields 8192.
                    if (key == -11)
                      return 0;
                    return 8192;
            }
        }
    }

    /**
     * Command 0 hands "arg" to the platform, command 1 reads the width mode from GameUtils.strings[1]
     * and ignores "arg". Always returns 0.
     */
    public static final int handleCommand(int cmd, String arg)
            throws Exception {
        switch (cmd) {

            case 0:
                // Exceptions from platformRequest propagate to the caller through the throws
                // clause.
                GameUtils.midlet.platformRequest(arg);
                break;

            case 1:
                // Only an exact "1" turns the bitmap font on; any other value selects the system
                // font.
                bitmapFont = GameUtils.strings[1].equals("1");
                break;
        }
        return 0;
    }

    public void paint(Graphics g)
    {
    }

    public static boolean musicEnabled = true;

    /**
     * One instance shared by every dispatch call.
     */
    private static MusicPlayer musicPlayer = new MusicPlayer();

    public static final int[] stageIds = new int[]{1, 2, 3};

    public static final int[] bodyColors = new int[]{1, 2, 3};

    public static final int[] tileSets = new int[]{0, 1, 2};

    public static int[] arrowDigits;

    static {
        // mapKeyToFlag maps the keys for these digits to up, right, down, left and 16, in this
        // order.
        arrowDigits = new int[]{2, 6, 8, 4, 5};
    }

}
