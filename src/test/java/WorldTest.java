/*
 * Plays one game run as a fixed chain of JUnit 4 tests, and each test starts wherever the previous
 * one left the player and the world. NAME_ASCENDING sorting makes the letter prefixes a to h the
 * run order, so one test cannot run alone or be reordered safely. Every step goes through the Game
 * helper, which presses keys, then polls the actor fields or globals it reads back until a
 * condition holds or a timeout in milliseconds expires. The fight helper repeats that pattern for
 * enemies.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Weapons, fights, chests, a door and the exit's chest count through z0s1, then a puzzle lock, fights, a lock in z0s2
 * (levels opened with the unlock-all cheat); one game run. z0s1: weapon2 at x 448, weapon0 768, walker 1646..1946,
 * crate 2560, blade 3328, bomber 3584..4112, breaking ledges over a hole at 4352..4608, mine 4800, a platform at
 * 5120..6144 with key0 at 5376 on it, chest 5632 under it, door0 6528 with its gate 6592, chest 7072, exit 7776.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

    /**
     * Runs once for the whole class, so every test shares the single game started here with levels
     * unlocked.
     */
    @BeforeClass
    public static void start() throws Exception {
        Game.startUnlocked(0, 1);
    }

    /** Strikes enemy e whenever it is ahead within reach, until it is beaten. */
    static void fight(Object e, int reach) {
        // The 8000 ms deadline makes an enemy that never falls fail the test instead of hanging
        // it.
        long end = System.currentTimeMillis() + 8000;
        // An enemy counts as beaten once its state reaches 60 or more, or once its removeFlag is
        // set. Either condition stops the loop.
        while (Game.ai(e, "state") < 60 && !(Boolean) Game.get(e, "removeFlag")) {
            assertTrue("beaten in time", System.currentTimeMillis() < end);
            // d is positive only when the enemy lies to the right. With the walker at 1646 and the
            // player at 1400, d is 246, which is under the 320 reach, so fire is pressed.
            int d = Game.ai(e, "worldX") - Game.px();
            if (Game.still() && d > 0 && d < reach) {
                Game.press(Game.FIRE);
            }
            // A 5 ms pause between polls keeps the loop from spinning.
            Game.sleep(5);
        }
    }

    @Test
    public void aPickUpWeapons() {
        Game.walk(600);
        // Walking to 600 passes weapon2 at 448.
        assertEquals("weapon 2", 2, Game.i("energyValue"));
        Game.pressUntil(Game.FIRE, () -> Game.pstate() == 40, 1000);
        assertEquals("its high strike", 30, Game.ai(Game.player(), "animIndex"));
        Game.until(Game::still, 3000);
        // Holding RIGHT carries the player on to weapon0 at 768, which sets energyValue to 0.
        Game.hold(Game.RIGHT, () -> Game.i("energyValue") == 0, 2000);
        Game.until(Game::still, 3000);
    }

    @Test
    public void bFight() {
        Game.walk(1400);
        Object walker = Game.actors(4).get(0);
        fight(walker, 320);
        assertEquals("the walker is beaten", 1, Game.i("bonus"));
        Game.walk(2600);
        Object crate = Game.actors(25).get(0);
        // The crate at 2560 stops the walk to 2600 before x reaches 2500.
        assertTrue("the crate blocks", Game.px() < 2500);
        Game.pressUntil(Game.FIRE, () -> Game.ai(crate, "state") == 65, 1000);
        Game.walk(3150);
        Object blade = Game.actors(9).get(0);
        // The player waits until the blade is high and still rising, then runs beneath it. Passing
        // at any other moment would break the health check below.
        Game.until(() -> Game.ai(blade, "worldY") < 1200 && Game.ai(blade, "velocityY") < 0, 5000);
        Game.drive(Game.RIGHT, () -> Game.px() > 3440, 3000);
        Game.until(Game::still, 3000);
        assertEquals("under the raised blade unhurt", 2, Game.i("healthValue"));
        Object bomber = Game.actors(5).get(0);
        // The bomber fight waits until the first actor of group 39 appears.
        Game.until(() -> !Game.actors(39).isEmpty(), 5000);
        fight(bomber, 300);
        assertEquals("the bomber is beaten", 2, Game.i("bonus"));
        Game.walk(4450);
        // y is kept so the fall through the broken ledges can be measured. The later climb is
        // checked against the same value.
        int y = Game.py();
        Game.pressUntil(Game.FIRE, () -> Game.actors(27).isEmpty(), 1000);
        Game.until(Game::still, 3000);
        assertEquals("the ledges broke under the player", y + 432, Game.py());
        Game.walk(4700);
        assertEquals(20, Game.upKey());
        // An upKey of 20 means UP starts a climb here. Holding UP until pstate reaches 21 brings
        // the player back to height y.
        Game.hold(Game.UP, () -> Game.pstate() == 21, 2000);
        Game.until(Game::still, 3000);
        assertEquals(y, Game.py());
    }

    @Test
    public void cChestSaysHowManyLeft() {
        Game.walk(5510);
        Game.pressUntil(Game.FIRE, () -> Game.scene() == 1, 1000);
        Game.mash();
        Game.until(() -> Game.scene() == 20 && Game.get(null, "message") != null, 3000);
        assertEquals(111, Game.i("scriptTarget"));
        // The message must contain the count "1" and no leftover "%n%" placeholder. One chest, the
        // one at 7072, is still shut.
        assertTrue(Game.s("message"), Game.s("message").contains("1") && !Game.s("message").contains("%n%"));
        assertEquals(1, Game.i("streak"));
        Game.talk();
    }

    @Test
    public void dDoor() {
        Object door = Game.actors(13).get(0), gate = Game.actors(10).get(0);
        // Later checks, including the LEFT drive's stop condition, read keys[0] through this
        // single reference without fetching it again.
        int[] keys = (int[]) Game.get(null, "unitCounts");
        Game.walk(6600);
        assertTrue("the gate blocks", Game.px() < 6500);
        assertEquals(0, keys[0]);
        Game.press(Game.FIRE);
        // Ten frames pass before the check, so a door that reacted late would still be caught.
        Game.sleep(10 * Game.FRAME);
        assertEquals("no key, still shut", 0, Game.ai(door, "state"));
        assertEquals(0, Game.ai(gate, "state"));
        // Walking back to 6190 reaches the end of the platform at 5120..6144 so the player can
        // climb onto it. Driving left on top then collects key0 at 5376.
        Game.walk(6190);
        assertEquals("a hang from the platform", 20, Game.upKey());
        Game.hold(Game.UP, () -> Game.pstate() == 21, 2000);
        Game.until(Game::still, 3000);
        Game.drive(Game.LEFT, () -> keys[0] == 1, 5000);
        Game.drive(Game.LEFT, () -> Game.i("scriptTarget") == 103, 3000);
        Game.walk(6700);
        // Pressing at the gate with the key moves both the gate and the door to state 61 and
        // spends the key.
        Game.pressUntil(Game.FIRE, () -> Game.ai(gate, "state") == 61, 2000);
        assertEquals(61, Game.ai(door, "state"));
        assertEquals("the key is used", 0, keys[0]);
    }

    @Test
    public void eExitWaitsForEveryChest() {
        Object exit = Game.actors(12).get(0);
        Game.walk(7600);
        // The exit refuses while a chest is unopened. Any dialog it shows is dismissed first.
        Game.until(() -> Game.i("scriptTarget") == 112, 3000);
        if (Game.scene() == 20) {
            Game.talk();
        }
        assertEquals(0, Game.ai(exit, "state"));
        Game.walk(6800);
        Game.walk(6960);
        Game.pressUntil(Game.FIRE, () -> Game.scene() == 1, 1000);
        Game.mash();
        Game.until(() -> Game.scene() == 20 && Game.get(null, "message") != null, 3000);
        // Opening the last chest changes scriptTarget to 110, not 111. After that, driving right
        // reaches scene 3 and the exit state 61.
        assertEquals("every chest open", 110, Game.i("scriptTarget"));
        Game.talk();
        Game.drive(Game.RIGHT, () -> Game.scene() == 3, 8000);
        assertEquals(61, Game.ai(exit, "state"));
    }

    /** z0s2: weapon1 at 448, key1 768, the puzzle door 1536 with gate 1600, the wall 3328, door1 4800 with the lock
     * that lowers the bridge over the gap at 4864..5120. */
    @Test
    public void fPuzzleLock() throws Exception {
        Game.until(() -> Game.i("phaseIndex") >= 4, 5000);
        Game.pressUntil(Game.FIRE, () -> Game.scene() == 81, 2000);
        Game.choose(6, 2);
        Game.until(() -> Game.scene() == 20, 5000);
        Game.pressUntil(Game.SOFT_R, () -> Game.scene() == 0, 3000);
        Object door = Game.actors(16).get(0), gate = Game.actors(10).get(0);
        Game.walk(1500);
        assertEquals("weapon 1", 1, Game.i("energyValue"));
        assertEquals("key 1", 1, ((int[]) Game.get(null, "unitCounts"))[1]);
        int hp = Game.i("healthValue");
        Game.pressUntil(Game.FIRE, () -> Game.scene() == 10, 2000);
        Game.startPuzzle();
        // A deliberate mistake is expected to cost exactly one health point once the board
        // finishes and the scene returns to 0.
        Game.mistake();
        Game.until(() -> Game.bi("phase") == 6 && (Boolean) Game.get(Game.board(), "busy"), 9000);
        Game.pressUntil(Game.FIRE, () -> Game.scene() == 0, 3000);
        Game.until(() -> Game.i("healthValue") == hp - 1, 2000);
        assertEquals("a mistake keeps it shut", 0, Game.ai(door, "state"));
        Game.until(Game::still, 3000);
        Game.walk(1500);
        Game.pressUntil(Game.FIRE, () -> Game.scene() == 10, 2000);
        Game.startPuzzle();
        // Leaving the puzzle with SOFT_R must cost nothing and leave the door shut.
        Game.pressUntil(Game.SOFT_R, () -> Game.scene() == 0, 3000);
        Game.until(Game::still, 3000);
        assertEquals("leaving does not hurt", hp - 1, Game.i("healthValue"));
        assertEquals("leaving keeps it shut", 0, Game.ai(door, "state"));
        // The game is reseeded before the last attempt, which Game.solve completes.
        Game.seed(2);
        Game.pressUntil(Game.FIRE, () -> Game.scene() == 10, 2000);
        Game.startPuzzle();
        Game.solve();
        Game.pressUntil(Game.FIRE, () -> Game.scene() == 0, 3000);
        Game.until(() -> Game.ai(gate, "state") == 61, 3000);
        assertEquals(61, Game.ai(door, "state"));
    }

    @Test
    public void gWallByShot() {
        Object wall = Game.actors(11).get(0);
        Game.walk(3000);
        Game.pressUntil(Game.FIRE, () -> Game.pstate() == 40, 1000);
        // Weapon 1 gives animIndex 29, where weapon 2 gave 30.
        assertEquals("weapon 1 shoots", 29, Game.ai(Game.player(), "animIndex"));
        // Two waits are needed: the wall state must first leave 0, then reach 61.
        Game.until(() -> Game.ai(wall, "state") != 0, 2000);
        Game.until(() -> Game.ai(wall, "state") == 61, 3000);
    }

    @Test
    public void hLock() {
        Object plank = Game.actors(34).get(0);
        Game.walk(4740);
        assertTrue((Boolean) Game.get(plank, "frozenFlag"));
        // The plank stays frozen until the lock at door1 takes key 1.
        Game.pressUntil(Game.FIRE, () -> !(Boolean) Game.get(plank, "frozenFlag"), 2000);
        assertEquals("key 1 used", 0, ((int[]) Game.get(null, "unitCounts"))[1]);
        int y = Game.py();
        Game.walk(5400);
        assertTrue("over the bridge", Game.px() > 5200);
        // An unchanged y at x 5400 shows the player crossed the gap at 4864..5120 on the lowered
        // bridge without falling.
        assertEquals(y, Game.py());
    }
}
