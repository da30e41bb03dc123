/*
 * Drives a started game through the Phone helper by pressing keys, then checks the selected menu
 * string, the state number and the musicEnabled field of GameUtils. The @After hook stops
 * whichever phone a test started, even when an assertion failed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    private Phone phone;

    @After
    public void stop() {
        // JUnit creates a new instance for each test, so phone is still null here when Phone.start
        // threw before assigning it.
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void startsAndAsksForSoundThenShowsSplashAndMainMenu() throws Exception {
        phone = Phone.start(false);
        phone.waitTitle(29, 10);
        assertEquals(phone.string(31), phone.selected());
        phone.key(Phone.UP).key(Phone.FIRE);
        assertEquals(true, phone.get("GameUtils", "musicEnabled"));
        phone.waitFor(() -> phone.state() == 2, 5);
        phone.key(Phone.FIRE);
        phone.waitTitle(2, 5);
        assertEquals(phone.string(3), phone.selected());
    }

    @Test
    public void noTurnsSoundOff() throws Exception {
        phone = Phone.start(false);
        phone.waitTitle(29, 10).key(Phone.FIRE);
        // FIRE without a preceding UP answers the sound question with the current choice, and that
        // choice must leave music off.
        assertEquals(false, phone.get("GameUtils", "musicEnabled"));
        assertTrue(phone.state() == 2 || phone.state() == 5);
    }
}
