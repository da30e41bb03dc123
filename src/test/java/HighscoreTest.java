/*
 * Drives the highscore menu through Phone in two phases: first with nothing listening on port
 * 8765, where the online table and the submit screen both show the failure text and the score
 * stays unsent, then with a separate JVM running the server script, where submitting sets the sent
 * flag and the online table lists the score. The score comes from one level played with the best
 * key timing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.After;
import org.junit.Test;

public class HighscoreTest {

    private Phone phone;
    /**
     * Null until startServer runs; destroyed after each test so the child JVM does not outlive it.
     */
    private Process server;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
        if (server != null) {
            server.destroy();
        }
    }

    /** The stand-in on the descriptor's port, started as the README says. */
    private void startServer() throws Exception {
        // The same JDK's java launcher runs the .java script directly as a source file.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/highscore/HighscoreServer.java", "8765").redirectErrorStream(true).start();
        // readLine blocks until the child prints its first line, and merged stderr turns a startup
        // error into the assertion message.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line.startsWith("highscore server on"));
    }

    private void highscoreMenu() {
        phone.waitTitle(2, 10).choose(5).waitTitle(32, 5);
    }

    private boolean[] submitted() {
        return (boolean[]) phone.get("GameUtils", "playerSubmitted");
    }

    @Test
    public void submitsUnsentScoresAndShowsTheOnlineTableOrTheConnectionFailure() throws Exception {
        phone = Phone.toMainMenu(false);
        highscoreMenu();
        phone.choose(35).waitTitle(36, 5);
        assertEquals(phone.string(42), phone.text());
        phone.key(Phone.SOFT_RIGHT).waitTitle(32, 5);

        // no server yet: the online table says the connection failed, and the menu goes on
        phone.choose(34).waitTitle(37, 5).choose(59);
        // The text changes only once the connection attempt gives up, so it is polled for up to 20
        // seconds.
        phone.waitFor(() -> phone.string(44).equals(phone.text()), 20);
        assertEquals(phone.string(37), phone.title());
        phone.key(Phone.SOFT_RIGHT).waitTitle(32, 5).key(Phone.SOFT_RIGHT);

        // a score in the local table, not yet sent
        phone.startLevel(0, 0);
        phone.key(Phone.SOFT_LEFT);
        phone.slide(8, 120);
        int score = phone.score();
        phone.tally();
        phone.key(Phone.FIRE).waitShot(20);
        // One press of key 50 at the name entry enters the name A.
        phone.choose(86).waitTitle(127, 5).key(Phone.FIRE).waitTitle(111, 5);
        phone.key(50).key(Phone.SOFT_LEFT);
        phone.waitFor(() -> phone.subState() == 10, 5);
        phone.key(Phone.FIRE);
        phone.waitFor(() -> phone.state() == 10 && phone.level() != null, 20);
        phone.key(Phone.SOFT_RIGHT).waitTitle(11, 10).choose(14).waitTitle(17, 5).key(Phone.UP).key(Phone.FIRE);
        assertEquals(false, submitted()[0]);

        highscoreMenu();
        phone.choose(35);
        phone.waitFor(() -> phone.string(44).equals(phone.text()), 20);
        assertEquals(phone.string(36), phone.title());
        assertEquals(false, submitted()[0]);
        phone.key(Phone.SOFT_RIGHT).waitTitle(32, 5);

        // Started only here, so every earlier attempt met a closed port.
        startServer();
        phone.choose(34).waitTitle(37, 5).choose(60);
        phone.waitFor(() -> phone.state() == 6 && phone.string(37).equals(phone.title()) && phone.menu() != null
                && ((String[]) Phone.field(phone.menu(), "lines")).length == 1, 20);
        assertEquals("", phone.text());
        phone.key(Phone.SOFT_RIGHT).waitTitle(32, 5);
        phone.choose(35);
        phone.waitFor(() -> phone.string(135).equals(phone.text()), 20);
        assertEquals(true, submitted()[0]);
        phone.key(Phone.SOFT_RIGHT).waitTitle(32, 5);

        phone.choose(34).waitTitle(37, 5).choose(59);
        // The first level's online table now lists name A with the score read before the tally.
        phone.waitFor(() -> phone.text().contains("1. A " + score), 20);
        assertTrue(phone.text().startsWith(phone.string(46).trim() + " 1"));
        phone.key(Phone.SOFT_RIGHT).waitTitle(32, 5);
        phone.choose(35).waitTitle(36, 5);
        assertEquals(phone.string(42), phone.text());
    }
}
