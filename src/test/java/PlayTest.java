/*
 * Plays level z0s0 in one shared game run, in test-name order: choosing the level, the intro
 * script, pickups, talking, movement, a crate, the chest trap, and the exit with its results and
 * saved progress. Later tests use level 2 for the pause menu, a suspend and resume, death by
 * running out of health, a restart that reads back the save, and the settings reset. Player
 * position, health, score and the settings carry from one test to the next, so each assertion
 * depends on every earlier test having run. Positions given to walk are the world units listed in
 * the class comment.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first level (z0s0) as a player meets it, then pause, interruption, death, saved state and reset; one game run.
 * z0s0: weapon0 at x 512, heart 1024, hermit 1344, a half-cell hole at 1792, a pit at 2560..3072, villager 3904,
 * crate 4352, a platform at 4608..5632 (scroll), hermit 5888, chest 6400, exit 7264 (units: 512 a cell).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * Runs once, so all tests share this game and its save.
     */
    @BeforeClass
    public static void start() throws Exception {
        Game.start(true, null);
        Game.toMainMenu(0, false);
    }

    @Test
    public void aChooseLevel() {
        // Main-menu item 2 opens the world list (menu 5); pointing at row 1 moves the shown panel
        // to world 2.
        Game.choose(0, 2);
        Game.point(5, 1);
        assertEquals("the panel follows the world", 1, Game.i("selectedRow"));
        assertTrue("world 2 is locked", Game.b("newAwardFlag"));
        Game.point(5, 0);
        assertFalse(Game.b("newAwardFlag"));
        Game.choose(5, 0);
        Game.point(6, 1);
        assertEquals(1, Game.i("selectedCol"));
        assertTrue("level 2 is locked", Game.b("newAwardFlag"));
        Game.press(Game.FIRE);
        // Waits five frames so a refused FIRE can be told apart from a slow start; scene 81 means
        // the menu is still showing.
        Game.sleep(5 * Game.FRAME);
        assertEquals("a locked level is refused", 81, Game.scene());
        Game.inMenu(6);
        Game.choose(6, 0);
        Game.until(() -> Game.scene() == 21, 3000);
    }

    @Test
    public void bIntro() {
        Game.until(() -> Game.scene() == 21 && Game.get(null, "message") != null, 3000);
        assertEquals(0, Game.i("scriptTarget"));
        assertNotNull(Game.get(null, "cutsceneImage"));
        String first = Game.s("message");
        // The first FIRE may only finish typing the message, so it stops on a full text or on a
        // new message; the second FIRE must bring the new message.
        Game.pressUntil(Game.FIRE, () -> Game.i("textProgress") == first.length() || Game.s("message") != first, 2000);
        Game.pressUntil(Game.FIRE, () -> Game.s("message") != first, 2000);
        // SOFT_R leaves the cutscene. The level then passes through scene 2 and opens script 0 in
        // scene 20, and a second SOFT_R reaches play in scene 0.
        Game.pressUntil(Game.SOFT_R, () -> Game.scene() != 21, 3000);
        Game.until(() -> Game.scene() == 2, 2000);
        Game.until(() -> Game.scene() == 20, 5000);
        assertEquals("every level opens with script 0", 0, Game.i("scriptTarget"));
        Game.pressUntil(Game.SOFT_R, () -> Game.scene() == 0, 3000);
        Game.until(Game::still, 3000);
        assertEquals(2, Game.i("healthValue"));
    }

    @Test
    public void cPickUp() {
        assertEquals("no weapon yet", -1, Game.i("energyValue"));
        Game.press(Game.FIRE);
        // With energyValue at -1, FIRE leaves the player state at 0.
        assertEquals("no strike without a weapon", 0, Game.pstate());
        // Walking right from the start reaches the weapon at x 512 first; the heart at 1024 comes
        // next and raises health from 2 to 3.
        Game.hold(Game.RIGHT, () -> Game.scene() == 20, 3000);
        assertEquals("the weapon's message", 102, Game.i("scriptTarget"));
        assertEquals(0, Game.i("energyValue"));
        Game.talk();
        Game.hold(Game.RIGHT, () -> Game.scene() == 20, 3000);
        assertEquals(101, Game.i("scriptTarget"));
        assertEquals("a heart adds health", 3, Game.i("healthValue"));
        Game.talk();
        Game.until(Game::still, 3000);
        // Now that a weapon is held, FIRE puts the player in state 40 with strike animation 28.
        Game.pressUntil(Game.FIRE, () -> Game.pstate() == 40, 1000);
        assertEquals("weapon 0 strikes", 28, Game.ai(Game.player(), "animIndex"));
        Game.until(Game::still, 3000);
    }

    @Test
    public void dTalk() {
        // Stopping at 1200 puts the hermit at 1344 close enough to set interactTarget, so FIRE
        // talks instead of striking.
        Game.walk(1200);
        Game.until(() -> Game.actor("interactTarget") != null, 1000);
        Game.pressUntil(Game.FIRE, () -> Game.scene() == 20, 1000);
        assertEquals("hermit, line 3", 53, Game.i("scriptTarget"));
        Game.talk();
        assertEquals(0, Game.scene());
    }

    @Test
    public void eMove() {
        Game.hold(Game.DOWN, () -> Game.pstate() == 1, 1000);
        // Crouching halves the sprite height, from 240 to 120.
        assertEquals("crouched", 120, Game.ai(Game.player(), "spriteHeight"));
        Game.hold(Game.RIGHT, () -> Game.pstate() != 1, 1000);
        Game.until(Game::still, 3000);
        assertEquals(240, Game.ai(Game.player(), "spriteHeight"));
        // The ground height here is y; later landings are measured from it.
        int y = Game.py();
        assertEquals("a jump in the open", 10, Game.upKey());
        Game.until(() -> Game.py() < y - 100, 1000);
        Game.until(Game::still, 3000);
        assertEquals(y, Game.py());
        // Full speed is velocityX 32; reversing at that speed plays skid animation 24.
        Game.hold(Game.RIGHT, () -> Game.ai(Game.player(), "velocityX") == 32, 1000);
        assertTrue("a skid", Game.hold(Game.LEFT, () -> Game.ai(Game.player(), "animIndex") == 24, 1000));
        Game.until(Game::still, 3000);
        // Stopping at 1730, just before the hole at 1792, makes UP a vault (11) rather than a
        // plain jump (10).
        Game.walk(1730);
        assertEquals("a vault over the hole at 1792..2048", 11, Game.upKey());
        Game.until(Game::still, 3000);
        assertTrue(Game.px() > 2048 && Game.py() == y);
        // Walking on from past 2048 drops the player into the pit at 2560, whose floor lies 432
        // units below y.
        assertTrue("a fall into the pit at 2560", Game.hold(Game.RIGHT, () -> Game.pstate() == 12, 3000));
        Game.until(Game::still, 3000);
        assertEquals(y + 432, Game.py());
        // At 3100, just past the pit's right wall at 3072, UP reports a hang (20). From there DOWN
        // drops back to the floor (state 13), and UP climbs out (state 21) to height y, past the
        // wall.
        Game.walk(3100);
        assertEquals("a hang from the pit's edge", 20, Game.upKey());
        assertTrue("a drop", Game.hold(Game.DOWN, () -> Game.pstate() == 13, 2000));
        Game.until(Game::still, 3000);
        assertEquals(y + 432, Game.py());
        assertEquals(20, Game.upKey());
        assertTrue("a climb", Game.hold(Game.UP, () -> Game.pstate() == 21, 2000));
        Game.until(Game::still, 3000);
        assertEquals(y, Game.py());
        assertTrue(Game.px() > 3072);
    }

    @Test
    public void fFight() {
        // Actor type 25 is the crate at 4352. Walking to 4400 is stopped short of 4300 until
        // strikes put the crate in state 65, after which the walk reaches the platform from 4608.
        Object crate = Game.actors(25).get(0);
        Game.walk(4400);
        assertTrue("the crate blocks the way", Game.px() < 4300);
        Game.pressUntil(Game.FIRE, () -> Game.ai(crate, "state") == 65, 1000);
        Game.until(Game::still, 3000);
        Game.walk(4640);
        assertTrue(Game.px() > 4400);
    }

    @Test
    public void gChest() {
        Object chest = Game.actors(8).get(0);
        Game.walk(6250);
        int hp = Game.i("healthValue");
        // FIRE at the chest opens scene 1. Left alone, it ends with 1 health lost and the chest
        // still in state 0, while mash() in the second try opens it (state 66) and shows script
        // 110.
        Game.pressUntil(Game.FIRE, () -> Game.scene() == 1, 1000);
        Game.until(() -> Game.scene() == 0, 3000);
        assertEquals("too slow: the trap hurts", hp - 1, Game.i("healthValue"));
        assertEquals(0, Game.ai(chest, "state"));
        Game.until(Game::still, 3000);
        Game.walk(6250);
        Game.pressUntil(Game.FIRE, () -> Game.scene() == 1, 1000);
        Game.mash();
        Game.until(() -> Game.scene() == 20, 3000);
        assertEquals("every chest open", 110, Game.i("scriptTarget"));
        assertEquals(1, Game.i("streak"));
        assertEquals(66, Game.ai(chest, "state"));
        Game.talk();
    }

    @Test
    public void hFinish() throws Exception {
        // Actor type 12 is the gate; holding RIGHT must first open it (state 30), then reach
        // exitReached, before the results scene 3.
        Object gate = Game.actors(12).get(0);
        int score = Game.i("score");
        assertTrue(score >= 500);
        assertTrue("the gate opens", Game.hold(Game.RIGHT, () -> Game.ai(gate, "state") == 30, 3000));
        assertTrue("the walk-out", Game.hold(Game.RIGHT, () -> (Boolean) Game.actor("exitReached"), 3000));
        Game.until(() -> Game.scene() == 3, 3000);
        assertTrue("best score", Game.b("hasBadgeA"));
        assertTrue("next level unlocked", Game.b("hasBadgeB"));
        assertFalse(Game.b("hasBadgeC"));
        assertTrue(Game.b("hasBadgeD"));
        assertEquals(1, Game.i("bestCount"));
        assertEquals(score, ((int[]) Game.get(null, "itemCounts"))[0]);
        // FIRE is only waited for after phaseIndex reaches 4; it then returns to the level grid
        // with level 2 selected.
        Game.until(() -> Game.i("phaseIndex") >= 4, 5000);
        Game.pressUntil(Game.FIRE, () -> Game.scene() == 81, 2000);
        Game.inMenu(6);
        assertEquals("the next level", 1, Game.i("selectedIndex"));
        assertFalse(Game.b("newAwardFlag"));
        // Slot 0 of the save holds bestCount, and slot 12 holds level 0's score, as in the layout
        // checked by MenuTest.hSaveRecord.
        int[] save = Game.save();
        assertEquals("progress saved", 1, save[0]);
        assertEquals(score, save[12]);
    }

    /** Opens the pause menu from play with the right soft key. */
    static void pause() {
        // Waits for the player to settle, then opens the pause menu (menu 1).
        Game.until(Game::still, 3000);
        Game.pressUntil(Game.SOFT_R, () -> Game.scene() == 81, 1000);
        Game.inMenu(1);
    }

    @Test
    public void iPause() {
        Game.point(6, 2);
        assertTrue("level 3 stays locked", Game.b("newAwardFlag"));
        // Level 2 is open after hFinish; SOFT_R skips its opening script.
        Game.choose(6, 1);
        Game.until(() -> Game.scene() == 20, 5000);
        Game.pressUntil(Game.SOFT_R, () -> Game.scene() == 0, 3000);
        pause();
        // Pause item 9 resumes play.
        Game.choose(1, 9);
        Game.until(Game::still, 3000);
        pause();
        // Pause item 15 opens the same settings menu 4; vibration is turned off here and is still
        // off after the restart in lSavedState.
        Game.choose(1, 15);
        Game.toggle(4, 23, 24);
        Game.back(1);
        assertFalse(Game.b("vibrateEnabled"));
        Game.choose(1, 10);
        Game.inMenu(7);
        // Item 1 of menu 7 returns to the pause menu with row 2 selected.
        Game.choose(7, 1);
        Game.inMenu(1);
        assertEquals(2, Game.i("selectedIndex"));
        Game.choose(1, 11);
        Game.inMenu(0);
        assertTrue("the main menu offers Continue", Game.row(9) >= 0);
        int x = Game.px();
        // Main-menu Continue (item 9) resumes at the same x.
        Game.choose(0, 9);
        Game.until(Game::still, 3000);
        assertEquals(x, Game.px());
    }

    @Test
    public void jInterruption() {
        // Suspending the app shows scene 93, which ignores FIRE; ZERO brings back the pause menu,
        // and item 9 then resumes.
        Game.pauseApp();
        Game.until(() -> Game.scene() == 93, 2000);
        Game.press(Game.FIRE);
        assertEquals("only 0 resumes", 93, Game.scene());
        Game.pressUntil(Game.ZERO, () -> Game.scene() == 81, 1000);
        Game.inMenu(1);
        Game.choose(1, 9);
        Game.until(Game::still, 3000);
    }

    @Test
    public void kDieAsHealthRunsOut() {
        // Level 2 starts with health 2; walker actor type 4 is chased for three hits, down to 1, 0
        // and -1.
        Game.walk(1300);
        assertEquals(2, Game.i("healthValue"));
        Object walker = Game.actors(4).get(0);
        for (int hp = 1; hp >= -1; hp--) {
            int h = hp;
            assertTrue("the walker hurts", Game.chase(walker, () -> Game.i("healthValue") == h, 5000));
            assertEquals("knocked back", 62, Game.pstate());
            // After each hit the player is knocked back (state 62) with a cooldown, except on the
            // last one.
            assertTrue("blinking", (Integer) Game.actor("cooldown") > 0 || h < 0);
            // Health 0 still leaves play running; only the hit to -1 reaches state 63, then scene
            // 4 and the main menu without Continue.
            if (h >= 0) {
                Game.until(() -> Game.pstate() != 62, 2000);
                assertEquals("health 0 still plays", h, Game.i("healthValue"));
                assertNotEquals(63, Game.pstate());
            }
        }
        Game.until(() -> Game.pstate() == 63, 2000);
        Game.until(() -> Game.scene() == 4, 3000);
        Game.inMenu(0);
        assertEquals("Play again, no Continue", -1, Game.row(9));
    }

    @Test
    public void lSavedState() throws Exception {
        int score = ((int[]) Game.get(null, "itemCounts"))[0];
        // Main-menu item 8 asks about exiting and item 0 confirms; the app ends, and start(false,
        // null) relaunches it with the saved record.
        Game.choose(0, 8);
        Game.choose(8, 0);
        Game.until(() -> Game.midlet() == null, 2000);
        Game.start(false, null);
        // With the language already stored, loading goes straight to the title scene 91, and FIRE
        // leads to menu 10.
        Game.until(() -> Game.scene() == 91 && Game.b("actionDone"), 15000);
        assertEquals("no language question", "en", Game.s("localePrefix"));
        Game.pressUntil(Game.FIRE, () -> Game.scene() == 81, 2000);
        Game.inMenu(10);
        assertEquals(0, Game.i("volume"));
        assertFalse(Game.b("vibrateEnabled"));
        // bestCount 1 and the score from hFinish are read back from the save.
        assertEquals(1, Game.i("bestCount"));
        assertEquals(score, ((int[]) Game.get(null, "itemCounts"))[0]);
        Game.choose(10, 22);
        Game.inMenu(0);
    }

    @Test
    public void mReset() {
        Game.choose(0, 5);
        // Settings item 17 asks for confirmation in menu 9. Item 1 declines and returns to menu 3
        // on item 17 with nothing cleared, and item 0 clears bestCount, the scores and level 2's
        // unlock.
        Game.choose(3, 17);
        Game.choose(9, 1);
        Game.inMenu(3);
        assertEquals(17, ((int[]) Game.get(null, "items"))[Game.i("selectedIndex")]);
        assertEquals(1, Game.i("bestCount"));
        Game.choose(3, 17);
        Game.choose(9, 0);
        Game.inMenu(0);
        assertEquals(0, Game.i("bestCount"));
        assertEquals(0, ((int[]) Game.get(null, "itemCounts"))[0]);
        Game.choose(0, 2);
        Game.choose(5, 0);
        Game.point(6, 1);
        assertTrue("level 2 is locked again", Game.b("newAwardFlag"));
    }
}
