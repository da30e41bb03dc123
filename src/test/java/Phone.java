import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game's MIDlet in the headless emulator with the stand-in phone, sends
 * that phone's key codes through the display to the canvas, and reads the game's state. The
 * emulator loads the game with its own class loader, so the game's classes are reached by name.
 */
public final class Phone {

    /**
     * Key codes of the emulator's keypad: the soft keys are negative and the others are the
     * character codes of '2', '8', '4' and '6' for directions, '5' for Fire and '*'.
     */
    public static final int SOFT_LEFT = -21;
    public static final int SOFT_RIGHT = -22;
    public static final int FIRE = 53;
    public static final int UP = 50;
    public static final int DOWN = 56;
    public static final int LEFT = 52;
    public static final int RIGHT = 54;
    public static final int STAR = 42;

    public final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the game with game.jad plus the given "key: value" lines; fileRms keeps records on disk. */
    public static Phone start(boolean fileRms, String... properties) throws Exception {
        // The extra lines are appended directly after game.jad, so that file must end with a
        // newline or its last line runs into the first extra one.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(jad)) {
            out.write(Files.readAllBytes(Paths.get("game.jad")));
            for (String line : properties) {
                out.write((line + "\n").getBytes("UTF-8"));
            }
        }
        // Kept so a newly started MIDlet can be told apart from one left over from an earlier test
        // in the same JVM.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", fileRms ? "file" : "memory", "--device", "org/microemu/device/default/keypad.xml",
                "AppHolder", "--propertiesjad", jad.getPath()});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || midlet == before || !midlet.getClass().getName().equals("AppHolder")) {
            throw new IllegalStateException("the MIDlet did not start");
        }
        Phone phone = new Phone(midlet);
        // The game object exists only after startApp has run inside the emulator.
        phone.waitFor(() -> phone.get("GameUtils", "instance") != null, 10);
        return phone;
    }

    /** Starts the game, answers the sound prompt with No and waits for the main menu. */
    public static Phone toMainMenu(boolean fileRms, String... properties) throws Exception {
        Phone phone = start(fileRms, properties);
        phone.waitTitle(29, 10).key(FIRE);
        phone.waitFor(() -> phone.state() == 2, 5);
        phone.key(FIRE).waitTitle(2, 5);
        return phone;
    }

    /** Waits as a player waits for the screen, presses and releases the key, lets the game read it. */
    public Phone key(int code) {
        // At least one frame passes since the previous action before the settle check below.
        frames(1);
        // A menu on screen must be settled and no longer animating before a press goes in.
        waitFor(() -> !(Boolean) get("GameUtils", "suppressPaint") && (state() != 6 || menu() == null
                || (Boolean) call(menu(), "isSettled") && (Boolean) field(game(), "notAnimating")), 5);
        press(code);
        // Three frames give the game time to handle the press before the caller reads its state.
        frames(3);
        return this;
    }

    /** Waits until n frames have passed or the game loop has ended. */
    public void frames(int n) {
        int start = (Integer) get("GameUtils", "frameCounter");
        // Also returns once the loop has stopped, so waiting after an exit does not time out.
        waitFor(() -> (Integer) get("GameUtils", "frameCounter") - start >= n || !(Boolean) get("GameUtils", "running"), 20);
    }

    public Phone keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
        return this;
    }

    public Class<?> type(String name) {
        try {
            // Resolved through the MIDlet's class loader to reach the emulator's copies of the
            // game classes rather than the test class path's.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A static field of one of the game's classes. */
    public Object get(String type, String field) {
        return read(type(type), null, field);
    }

    /** A field of a game object. */
    public static Object field(Object target, String field) {
        return read(target.getClass(), target, field);
    }

    public Object game() {
        return get("GameUtils", "instance");
    }

    public int state() {
        return (Integer) get("GameUtils", "state");
    }

    public int subState() {
        return (Integer) field(game(), "subState");
    }

    public Object menu() {
        return field(game(), "currentMenu");
    }

    /** The title of the menu or message on screen. */
    public String title() {
        Object menu = menu();
        return menu == null ? null : (String) field(menu, "label");
    }

    /** The lines of the menu or message on screen. */
    public String text() {
        return String.join("\n", (String[]) field(menu(), "lines"));
    }

    public String selected() {
        // Like text(), this needs a menu on screen; menu() null makes it throw.
        return ((String[]) field(menu(), "lines"))[(Integer) field(menu(), "lineIndex")];
    }

    public String string(int index) {
        return ((String[]) get("GameUtils", "strings"))[index];
    }

    /** Waits until the menu or message titled strings[index] shows. */
    public Phone waitTitle(int index, int seconds) {
        waitFor(() -> state() == 6 && string(index).equals(title()), seconds);
        return this;
    }

    /** Moves the menu selection down to the line strings[index] and picks it with Fire. */
    public Phone choose(int index) {
        // At most 12 steps down; a line not reached by then fails the test.
        for (int n = 0; n < 12 && !string(index).equals(selected()); n++) {
            key(DOWN);
        }
        if (!string(index).equals(selected())) {
            throw new AssertionError("no line " + string(index) + " in " + text());
        }
        return key(FIRE);
    }

    /** From the main menu: Play, a character, a level; waits until the level runs. */
    public void startLevel(int character, int level) {
        choose(3);
        for (int n = 0; n < character; n++) {
            key(RIGHT);
        }
        key(FIRE).waitTitle(58, 5);
        for (int n = 0; n < level; n++) {
            key(DOWN);
        }
        key(FIRE);
        waitFor(() -> state() == 10 && level() != null, 20);
    }

    /** The level's score as the game shows it. */
    public int score() {
        // shownScore is fixed point with 8 fraction bits: 25600 shows as 100.
        return (int) ((Long) get("LevelScreen", "shownScore") >> 8);
    }

    /** Waits for the score tally, then goes through it with Fire. */
    public void tally() {
        waitFor(() -> (Integer) field(level(), "endState") == 1, 30);
        key(FIRE);
        waitFor(() -> (Integer) field(level(), "endState") == 2, 5);
    }

    /** Waits until the photos taken in the level are offered. */
    public void waitShot(int seconds) {
        waitFor(() -> subState() == 4 && title().startsWith(string(77)), seconds);
    }

    public Object level() {
        return get("LevelScreen", "instance");
    }

    public int levelState() {
        return (Integer) field(level(), "state");
    }

    /**
     * Plays the slide until it lands or the time is up, pressing each prompt's key when its timer
     * reaches pressAt (8 opens the window and scores best, 1 closes it; 0 presses nothing) and
     * Fire once in each photo scene.
     */
    public void slide(int pressAt, int seconds) {
        // Indexed by the value a slot keeps at offset 3: up, right, down, left, fire.
        int[] keyOf = {UP, RIGHT, DOWN, LEFT, FIRE};
        int pressedSlot = -1;
        int pressedTimer = 99;
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            Object level = level();
            if (state() == 10 && level != null) {
                int state = levelState();
                if (state == 4 || state == 5) {
                    return;
                }
                // Skipped when pressAt is 0, so a run with no presses also takes no photos.
                if (state == 3 && (Integer) field(level, "scoreState") == 0 && pressAt > 0) {
                    key(FIRE);
                }
                int[] slots = (int[]) field(level, "slotData");
                int slot = (Integer) field(level, "selectedSlot");
                if (pressAt > 0 && slots != null && slot >= 0 && (state == 1 || state == 2)) {
                    // slotData per slot: the low byte at offset 2 must be 0 for a press, offset 3
                    // selects the key and offset 4 is the timer.
                    int timer = slots[slot + 4];
                    // A timer higher than it was at the press means the slot holds a new prompt,
                    // which may be pressed again.
                    if (slot == pressedSlot && timer > pressedTimer) {
                        pressedSlot = -1;
                    }
                    // Two timer values are accepted, so a step missed between polls still triggers
                    // the press.
                    if ((slots[slot + 2] & 0xff) == 0 && timer <= pressAt && timer > pressAt - 2 && slot != pressedSlot) {
                        // Pressed directly, without the waits in key(), so the press lands inside
                        // the timing window.
                        press(keyOf[slots[slot + 3]]);
                        pressedSlot = slot;
                        pressedTimer = timer;
                    }
                }
            }
            sleep(2);
        }
        throw new AssertionError("the slide did not end in " + seconds + " s");
    }

    private void press(int code) {
        // Pressed and released at once, which the game sees as a single tap.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
    }

    public static Object call(Object target, String method, Object... args) {
        try {
            for (Method m : target.getClass().getDeclaredMethods()) {
                // The first declared method with that name and argument count is used; overloads
                // are not told apart by type, and inherited methods are not searched.
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no method " + method);
    }

    public void waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            try {
                // Exceptions while the game is between states count as not yet.
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException e) {
                // the game is between states; look again
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + state() + "/" + subState() + " on " + title());
            }
            sleep(5);
        }
    }

    /** Ends the game loop the way the exit prompt does. */
    public void stop() {
        Object game = game();
        if (game != null) {
            call(game, "stopRunning");
        }
        // Gives the loop time to end before the next start in the same JVM.
        sleep(200);
    }

    /** Empties the record store that file RMS keeps under user.home. */
    public static void deleteRecords() {
        // Only file RMS writes here; memory RMS starts empty on every start.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Removes the directory itself as well; a failed delete is ignored.
        file.delete();
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Object read(Class<?> type, Object target, String field) {
        try {
            return find(type, field).get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field find(Class<?> type, String name) throws NoSuchFieldException {
        // Walks up the superclasses, since a base class's fields are not declared on the subclass.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
