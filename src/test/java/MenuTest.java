/*
 * Checks the menus through Phone: the language list, help and about texts, the saved sound option,
 * the local tables, album paging, the exit prompt, character and level selection with locks,
 * pausing when the canvas is hidden, and the demo and upsell descriptor properties. A static
 * listener collects the emulator's message texts so the tests can see the URLs handed to the
 * platform, and ended requires both the game loop to stop and the emulator's current MIDlet to
 * change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class MenuTest {

    /**
     * Static and never cleared, so it collects messages from every test in the class; the checks
     * only look for a message ending with their URL.
     */
    private static final List<String> messages = new ArrayList<>();

    static {
        Message.addListener((level, title, text, error) -> messages.add(text));
    }

    private Phone phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    private boolean ended() {
        // Phone.stop only clears running, so the MIDlet check is what separates a real exit from a
        // stopped loop.
        return !(Boolean) phone.get("GameUtils", "running") && MIDletBridge.getCurrentMIDlet() != phone.midlet;
    }

    @Test
    public void languageMenuLoadsEachLanguage() throws Exception {
        // The codes are in menu order, so n DOWN presses from ENGLISH reach the nth language.
        String[] codes = {"en", "fr", "de", "it", "es", "pt"};
        List<String> prompts = new ArrayList<>();
        for (int n = 0; n < codes.length; n++) {
            // ms-multiLang shows the language list first, and each language needs a fresh start.
            phone = Phone.start(false, "ms-multiLang: 1");
            phone.waitFor(() -> phone.state() == 6 && "ENGLISH".equals(phone.selected()), 10);
            for (int down = 0; down < n; down++) {
                phone.key(Phone.DOWN);
            }
            phone.key(Phone.FIRE).waitTitle(29, 5);
            // strings[0] holds the code of the language that was loaded.
            assertEquals(codes[n], phone.string(0));
            prompts.add(phone.title());
            phone.stop();
        }
        // Six distinct prompts show that each choice loaded its own strings.
        assertEquals(6, prompts.stream().distinct().count());
        // Already stopped in the loop, so @After has nothing to stop.
        phone = null;
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        phone = Phone.toMainMenu(false);
        phone.choose(4).waitTitle(27, 5);
        assertTrue(phone.text().replace('\n', ' ').contains("5"));
        phone.key(Phone.SOFT_RIGHT).waitTitle(2, 5);
        phone.choose(7).waitTitle(24, 5);
        assertTrue(phone.text().contains("1.0.0"));
    }

    @Test
    public void soundOptionIsSavedAndBackAfterRestart() throws Exception {
        Phone.deleteRecords();
        phone = Phone.start(true);
        // UP and then Fire gives the other answer to the sound prompt than toMainMenu's plain
        // Fire.
        phone.waitTitle(29, 10).key(Phone.UP).key(Phone.FIRE);
        phone.waitFor(() -> phone.state() == 2, 5);
        phone.key(Phone.FIRE).waitTitle(2, 5);
        phone.choose(6).waitTitle(18, 5);
        assertEquals(phone.string(19), phone.selected());
        // Fire toggles the option line from string 19 to string 20 and clears musicEnabled.
        phone.key(Phone.FIRE);
        assertEquals(phone.string(20), phone.selected());
        assertEquals(false, phone.get("GameUtils", "musicEnabled"));
        phone.stop();

        phone = Phone.start(true);
        phone.waitTitle(29, 10);
        // Read before any key is pressed, so the value can only come from the saved records.
        assertEquals(false, phone.get("GameUtils", "musicEnabled"));
    }

    @Test
    public void localHighscoresOfEachLevel() throws Exception {
        phone = Phone.toMainMenu(false);
        phone.choose(5).waitTitle(32, 5).choose(33).waitTitle(38, 5);
        assertEquals(9, ((String[]) Phone.field(phone.menu(), "lines")).length);
        for (int level = 0; level < 9; level++) {
            phone.choose(59 + level).waitTitle(38, 5);
            // With memory RMS, every table still holds its default first entry, whose name is
            // string 39.
            assertTrue(phone.text().startsWith("1. " + phone.string(39) + " 1 100"));
            phone.key(Phone.SOFT_RIGHT);
            phone.waitFor(() -> ((String[]) Phone.field(phone.menu(), "lines")).length == 9, 5);
        }
    }

    @Test
    public void photoAlbumShowsFiveEmptySlotsOfTheChosenCharacter() throws Exception {
        phone = Phone.toMainMenu(false);
        phone.choose(9);
        // RIGHT moves from character 0 to character 1 before the album opens (subState 3).
        phone.key(Phone.RIGHT).key(Phone.FIRE);
        phone.waitTitle(23, 5);
        assertEquals(3, phone.subState());
        assertEquals(1, Phone.field(phone.game(), "selectedChar"));
        for (int slot = 1; slot <= 5; slot++) {
            phone.key(Phone.RIGHT);
            phone.waitFor(() -> (Boolean) Phone.field(phone.game(), "notAnimating"), 5);
            // Five RIGHT presses move the column through 1 to 4 and then wrap to 0; LEFT from 0
            // wraps to 4.
            assertEquals(slot % 5, Phone.field(phone.game(), "photoCol"));
        }
        assertEquals(-1, ((int[][]) phone.get("GameUtils", "photoSlots"))[1][0]);
        phone.key(Phone.LEFT);
        phone.waitFor(() -> (Boolean) Phone.field(phone.game(), "notAnimating"), 5);
        assertEquals(4, Phone.field(phone.game(), "photoCol"));
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        phone = Phone.toMainMenu(false);
        phone.choose(8).waitTitle(10, 5);
        // The exit prompt starts on string 31, and Fire there goes back to the main menu.
        assertEquals(phone.string(31), phone.selected());
        phone.key(Phone.FIRE).waitTitle(2, 5);
        phone.choose(8).waitTitle(10, 5);
        phone.key(Phone.UP).key(Phone.FIRE);
        phone.waitFor(this::ended, 5);
    }

    @Test
    public void characterSelectAndLevelListWithLocks() throws Exception {
        phone = Phone.toMainMenu(false);
        phone.choose(3);
        assertEquals(phone.string(55), phone.text().replace('\n', ' '));
        // LEFT from character 0 wraps to character 2, whose text is string 125.
        phone.key(Phone.LEFT);
        assertEquals(2, Phone.field(phone.game(), "selectedChar"));
        assertEquals(phone.string(125), phone.text().replace('\n', ' '));
        phone.key(Phone.FIRE);
        // Fire on this character keeps the selection screen (subState 1) instead of going on.
        assertEquals(1, phone.subState());
        // Two RIGHT presses wrap from 2 through 0 to 1.
        phone.key(Phone.RIGHT).key(Phone.RIGHT);
        assertEquals(1, Phone.field(phone.game(), "selectedChar"));
        phone.key(Phone.FIRE).waitTitle(58, 5);
        assertEquals(phone.string(62), phone.selected());
        // Neither DOWN nor UP moves the selection off string 62.
        phone.key(Phone.DOWN);
        assertEquals(phone.string(62), phone.selected());
        phone.key(Phone.UP);
        assertEquals(phone.string(62), phone.selected());
    }

    @Test
    public void hidingTheCanvasShowsThePauseScreen() throws Exception {
        phone = Phone.toMainMenu(false);
        Display display = Display.getDisplay(phone.midlet);
        Object canvas = display.getCurrent();
        // Showing another screen hides the canvas and moves the game to state 4.
        display.setCurrent(new Form("call"));
        phone.waitFor(() -> phone.state() == 4, 5);
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        Phone.sleep(300);
        // The state is still 4 after the canvas has been shown again for 300 ms, so only a key
        // leaves it.
        assertEquals(4, phone.state());
        phone.key(Phone.FIRE);
        phone.waitTitle(2, 5);
    }

    @Test
    public void demoShowsItsMarkAndLocksTheOtherCharacters() throws Exception {
        phone = Phone.start(false, "ms-demoMode: 1", "ms-demoUrl: http://127.0.0.1/buy");
        // Steps through toMainMenu by hand so that demoMode can be read in state 2.
        phone.waitTitle(29, 10).key(Phone.FIRE);
        phone.waitFor(() -> phone.state() == 2, 5);
        assertEquals(1, Phone.field(phone.game(), "demoMode"));
        phone.key(Phone.FIRE).waitTitle(2, 5);
        phone.choose(3);
        phone.key(Phone.RIGHT);
        // In demo mode character 1 shows string 126 instead of its own text.
        assertEquals(phone.string(126), phone.text().replace('\n', ' '));
    }

    @Test
    public void demoBuyChoiceHandsTheUrlToThePlatformAndEnds() throws Exception {
        phone = Phone.toMainMenu(false, "ms-demoMode: 2", "ms-demoUrl: http://127.0.0.1/buy");
        phone.keys(Phone.STAR, Phone.UP, Phone.STAR, Phone.DOWN);
        assertEquals(true, phone.get("LevelScreen", "cheatMode"));
        phone.startLevel(0, 0);
        phone.key(Phone.STAR);
        // With demoMode 2, ending a level with STAR leads to title 136, whose text includes the
        // URL.
        phone.waitTitle(136, 20);
        assertTrue(phone.text().replace('\n', ' ').contains("http://127.0.0.1/buy"));
        phone.key(Phone.FIRE).waitTitle(138, 5).key(Phone.UP).key(Phone.FIRE);
        phone.waitFor(this::ended, 5);
        // The URL given in ms-demoUrl reaches the emulator's message texts.
        assertTrue(messages.stream().anyMatch(m -> m.endsWith("http://127.0.0.1/buy")));
    }

    @Test
    public void upsellEntryShowsItsTextAndHandsTheUrlOn() throws Exception {
        phone = Phone.toMainMenu(false, "ms-upSell: 1", "ms-upSellUrl: http://127.0.0.1/more");
        phone.choose(140).waitTitle(140, 5);
        assertEquals(phone.string(141), phone.text().replace('\n', ' '));
        phone.key(Phone.FIRE);
        phone.waitFor(this::ended, 5);
        assertTrue(messages.stream().anyMatch(m -> m.endsWith("http://127.0.0.1/more")));
    }
}
