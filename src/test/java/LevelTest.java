/*
 * Plays whole levels through Phone and checks what follows them: the tutorial panels, the scored
 * slide, the tally and its end message, saving photos into a five-slot album, entering a name,
 * unlocking levels, failing the goal, running out of time, the in-game menu and the cheat path to
 * completion. The tests that check data after a restart clear the records and use file RMS. The
 * others keep records in memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class LevelTest {

    private Phone phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * Element 2 is fixed point with 8 fraction bits, the same >> 8 that Phone.score uses.
     */
    private int[] scoreParts() {
        return (int[]) phone.get("LevelScreen", "scoreParts");
    }

    private int goal() {
        // levelTimes holds two ints per scene, and the goal is the first of the pair; for
        // sceneIndex 1 it reads element 2.
        return ((int[]) phone.get("LevelScreen", "levelTimes"))[(Integer) phone.get("LevelScreen", "sceneIndex") * 2];
    }

    private boolean locked(int character, int level) {
        // isLocked takes the level first and the character second, the reverse of this helper's
        // parameters.
        return (Boolean) Phone.call(phone.game(), "isLocked", level, character);
    }

    @Test
    public void playingBeatsTheGoalSavesPhotosAsksForANameAndGoesOn() throws Exception {
        // Records left on disk by an earlier run would change the locks and the album, so they are
        // removed before the file-RMS start.
        Phone.deleteRecords();
        phone = Phone.toMainMenu(true);
        phone.startLevel(0, 0);

        // tutorial: Fire goes on to the next panel, past the aim spot's to the photo spot's (the
        // aim spot is listed after the photo spots); the left soft key skips the rest
        phone.waitFor(() -> (Integer) Phone.field(phone.level(), "dialogState") == 3, 10);
        // The array object is kept so the next check can see that Fire loaded a different panel.
        Object first = Phone.field(phone.level(), "dialogLines");
        phone.key(Phone.FIRE);
        phone.waitFor(() -> (Integer) Phone.field(phone.level(), "dialogState") == 3, 20);
        assertNotEquals(first, Phone.field(phone.level(), "dialogLines"));
        while ((Integer) Phone.field(phone.level(), "dialogMode") != 2) {
            phone.key(Phone.FIRE);
            phone.waitFor(() -> (Integer) Phone.field(phone.level(), "dialogState") == 3, 30);
        }
        phone.key(Phone.FIRE);
        phone.waitFor(() -> (Integer) Phone.field(phone.level(), "dialogState") == 3, 30);
        assertEquals(1, Phone.field(phone.level(), "dialogMode"));
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor(() -> phone.levelState() == 1, 5);

        // Pressing each prompt at timer 8 scores best, which is enough to beat the goal asserted
        // below.
        phone.slide(8, 120);
        assertEquals(4, phone.levelState());
        int[] parts = scoreParts();
        assertTrue("intro arrows", parts[0] > 0);
        assertTrue("cannon prompts", parts[1] > 0);
        assertTrue("slide arrows with combos", parts[2] >> 8 > 20 * 1000);
        assertTrue("aim burst fills the meter", parts[3] > 0);
        // Slide presses Fire once in each photo scene, so each of the three scenes yields one
        // photo.
        assertEquals(3, phone.get("LevelScreen", "photoCount"));
        assertTrue(phone.score() > goal());
        phone.tally();
        assertEquals(phone.string(118), Phone.field(phone.level(), "endMessage"));

        // the three photos are offered one by one
        phone.key(Phone.FIRE);
        // Each saved photo is reported with string 84 followed by its slot number, counting from
        // 1.
        for (int slot = 1; slot <= 3; slot++) {
            phone.waitShot(20);
            phone.choose(85).waitTitle(83, 5);
            assertEquals(phone.string(84) + " " + slot, phone.text());
            phone.key(Phone.FIRE);
        }
        phone.waitTitle(87, 5).key(Phone.FIRE);
        phone.waitTitle(127, 5);
        // Beating level 0 unlocks level 1 of character 0 before the name is asked for.
        assertFalse(locked(0, 1));
        phone.key(Phone.FIRE).waitTitle(111, 5);
        enterName();
        phone.key(Phone.FIRE);
        phone.waitFor(() -> phone.state() == 10 && phone.level() != null, 20);
        assertEquals(1, phone.get("GameUtils", "currentLevel"));

        // second level: its third photo finds the album full and replaces one after confirming
        phone.key(Phone.SOFT_LEFT);
        phone.slide(8, 120);
        phone.tally();
        phone.key(Phone.FIRE);
        // Slots 4 and 5 fill the album, so the third photo of this level gets title 81 and then
        // the slot picker (title 79), where UP and Fire choose slot 1.
        for (int slot = 4; slot <= 5; slot++) {
            phone.waitShot(20);
            phone.choose(85).waitTitle(83, 5).key(Phone.FIRE);
        }
        phone.waitShot(5);
        phone.choose(85).waitTitle(81, 5).key(Phone.FIRE);
        phone.waitTitle(79, 5);
        phone.key(Phone.UP).key(Phone.FIRE).waitTitle(83, 5);
        assertEquals(phone.string(84) + " 1", phone.text());
        phone.key(Phone.FIRE).waitTitle(87, 5).key(Phone.FIRE);
        phone.waitTitle(127, 5).key(Phone.FIRE).waitTitle(111, 5).key(Phone.SOFT_LEFT);
        phone.waitFor(() -> phone.subState() == 10, 5);
        // Stopped with nothing more done, so everything checked below must already be in the
        // records.
        phone.stop();

        // progress, scores and photos are back after a restart; a photo is deleted after confirming
        phone = Phone.toMainMenu(true);
        // Two beaten levels unlock level 2 of character 0, while character 1 is still locked.
        assertFalse(locked(0, 2));
        assertTrue(locked(1, 1));
        phone.choose(5).waitTitle(32, 5).choose(33).waitTitle(38, 5).choose(59).waitTitle(38, 5);
        assertTrue(phone.text().startsWith("1. AB "));
        phone.key(Phone.SOFT_RIGHT).key(Phone.SOFT_RIGHT).key(Phone.SOFT_RIGHT).waitTitle(2, 5);
        phone.choose(9);
        phone.key(Phone.FIRE).waitTitle(23, 5);
        // photoSlots is indexed [character][slot], and -1 marks an empty slot; the same array
        // object is checked again after the deletion.
        int[][] slots = (int[][]) phone.get("GameUtils", "photoSlots");
        for (int slot = 0; slot < 5; slot++) {
            assertNotEquals(-1, slots[0][slot]);
        }
        // Fire on the confirmation's default line goes back without deleting; UP and then Fire
        // deletes.
        phone.key(Phone.FIRE).waitTitle(78, 5);
        phone.key(Phone.FIRE).waitTitle(23, 5);
        assertNotEquals(-1, slots[0][0]);
        phone.key(Phone.FIRE).waitTitle(78, 5).key(Phone.UP).key(Phone.FIRE).waitTitle(23, 5);
        assertEquals(-1, slots[0][0]);
        phone.stop();
        phone = Phone.toMainMenu(true);
        // After the restart, slot 0 is still empty and slot 1 still holds its photo.
        assertEquals(-1, ((int[][]) phone.get("GameUtils", "photoSlots"))[0][0]);
        assertNotEquals(-1, ((int[][]) phone.get("GameUtils", "photoSlots"))[0][1]);
    }

    @Test
    public void aSinglePhotoSavedBeforeAnyProgressIsStillThereAfterARestart() throws Exception {
        Phone.deleteRecords();
        phone = Phone.toMainMenu(true);
        phone.startLevel(0, 0);
        phone.key(Phone.SOFT_LEFT);
        phone.slide(8, 120);
        phone.tally();
        phone.key(Phone.FIRE).waitShot(20);
        phone.choose(85).waitTitle(83, 5).key(Phone.FIRE);
        phone.waitShot(20);
        phone.choose(86).waitTitle(127, 5);
        phone.stop();
        phone = Phone.toMainMenu(true);
        assertNotEquals(-1, ((int[][]) phone.get("GameUtils", "photoSlots"))[0][0]);
        assertFalse(locked(0, 1));
    }

    /** Multi-tap: 2 gives A, 2 2 within the repeat time gives B, 3 gives D; the right soft key deletes. */
    private void enterName() {
        phone.waitFor(() -> phone.subState() == 7, 5);
        phone.key(50);
        // Ten frames let the multi-tap repeat time pass, so the next press starts a new letter,
        // while the two quick presses of 2 turn A into B.
        phone.frames(10);
        phone.key(50).key(50);
        phone.frames(10);
        phone.key(51);
        assertEquals("ABD", Phone.call(phone.game(), "currentText"));
        phone.key(Phone.SOFT_RIGHT);
        assertEquals("AB", Phone.call(phone.game(), "currentText"));
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor(() -> phone.subState() == 10, 5);
        assertTrue(phone.text().startsWith("1. AB " + phone.score()));
    }

    @Test
    public void missingTheGoalShowsTheLevelFailedMenu() throws Exception {
        phone = Phone.toMainMenu(false);
        phone.startLevel(0, 0);
        phone.key(Phone.SOFT_LEFT);
        // Pressing at timer 2, near the end of each window, scores too little to reach the goal.
        phone.slide(2, 120);
        assertEquals(4, phone.levelState());
        assertTrue(phone.score() < goal());
        phone.tally();
        assertEquals(phone.string(122), Phone.field(phone.level(), "endMessage"));
        // A missed goal leads to title 131 and keeps level 1 locked.
        phone.key(Phone.FIRE).waitTitle(131, 20);
        assertTrue(locked(0, 1));
        // The retry line restarts the level with timeLeft reset to 75000.
        phone.choose(15);
        phone.waitFor(() -> phone.state() == 10 && phone.levelState() == 1, 20);
        assertEquals(75000, Phone.field(phone.level(), "timeLeft"));
    }

    @Test
    public void inGameMenuAndTimeRunningOut() throws Exception {
        phone = Phone.toMainMenu(false);
        // Character 1's first level, whose restart below sets timeLeft to 65000 rather than 75000.
        phone.startLevel(1, 0);
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor(() -> phone.levelState() == 1, 5);

        // right soft key: the in-game menu, its help and options, and back to where the player was
        phone.key(Phone.SOFT_RIGHT).waitTitle(11, 10);
        phone.choose(12).waitTitle(27, 5).key(Phone.SOFT_RIGHT).waitTitle(11, 5);
        phone.choose(13).waitTitle(18, 5).key(Phone.SOFT_RIGHT).waitTitle(11, 5);
        // A right soft key on the in-game menu resumes the level where it stopped.
        phone.key(Phone.SOFT_RIGHT);
        phone.waitFor(() -> phone.state() == 10, 10);
        assertEquals(1, phone.levelState());

        // without a key pressed the slide is too slow for the time
        phone.slide(0, 90);
        assertEquals(5, phone.levelState());
        assertEquals(phone.string(110), Phone.field(phone.level(), "endMessage"));
        phone.key(Phone.SOFT_LEFT).waitTitle(11, 10);
        // Retrying from the in-game menu needs a confirmation: UP and then Fire.
        phone.choose(15).waitTitle(16, 5).key(Phone.UP).key(Phone.FIRE);
        phone.waitFor(() -> phone.state() == 10 && phone.levelState() == 1, 20);
        assertEquals(65000, Phone.field(phone.level(), "timeLeft"));

        phone.key(Phone.SOFT_RIGHT).waitTitle(11, 10);
        phone.choose(14).waitTitle(17, 5).key(Phone.FIRE).waitTitle(11, 5);
        // Fire on the default line goes back to the in-game menu; UP and then Fire quits to the
        // main menu and clears the level instance.
        phone.choose(14).waitTitle(17, 5).key(Phone.UP).key(Phone.FIRE).waitTitle(2, 10);
        assertEquals(null, phone.level());
    }

    @Test
    public void cheatSkipsLevelsToTheCompletionAndUnlocksTheThirdCharacter() throws Exception {
        phone = Phone.toMainMenu(false);
        // This key sequence on the main menu sets cheatMode, after which STAR ends the running
        // level.
        phone.keys(Phone.STAR, Phone.UP, Phone.STAR, Phone.DOWN);
        assertEquals(true, phone.get("LevelScreen", "cheatMode"));
        for (int character = 0; character < 2; character++) {
            phone.startLevel(character, 0);
            for (int level = 0; level < 3; level++) {
                final int current = level;
                phone.waitFor(() -> phone.state() == 10 && phone.level() != null
                        && (Integer) phone.get("GameUtils", "currentLevel") == current, 20);
                phone.key(Phone.STAR);
                // After levels 0 and 1, title 127 shows and Fire starts the next level; after the
                // third level the completion screen (subState 8, title 130) shows instead.
                if (level < 2) {
                    phone.waitTitle(127, 20).key(Phone.FIRE);
                }
            }
            phone.waitFor(() -> phone.state() == 6 && phone.subState() == 8, 20);
            assertEquals(phone.string(130), phone.title());
            phone.key(Phone.FIRE);
        }
        // After both characters are done, title 132 shows and charUnlocked[2] is 0.
        phone.waitTitle(132, 5);
        assertEquals(0, ((int[]) phone.get("GameUtils", "charUnlocked"))[2]);
        phone.key(Phone.FIRE).waitTitle(2, 5);
    }
}
