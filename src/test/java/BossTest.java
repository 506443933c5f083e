import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The ogre and the intro actor in z0s3, the ogre's arena, the beast in z1s3, then the herald and the ending in z2s3,
 * the last level (opened with the unlock-all cheat); one game run. Every boss is fought with its own lives and the
 * player's own health, by keys. z0s3 and z1s3: chest at x 1536, hearts, the boss at 4864 (its arena 3840..5040, a
 * platform at 4096..4608), herald 6400, exit 7360.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {

    /**
     * The game starts only once. Each test carries on from where the one before it left off, in
     * name order.
     */
    @BeforeClass
    public static void start() throws Exception {
        Game.startUnlocked(0, 3);
    }

    /** Opens the chest at x (facing left) from the left. */
    static void chest(int x) {
        // The chest faces left, so the player stops 150 to its left.
        Game.walk(x - 150);
        Game.pressUntil(Game.FIRE, () -> Game.scene() == 1, 1000);
        Game.mash();
        Game.talk();
    }

    /** Fights the boss from where the player stands: ducks its shots, strikes when it is open and near. */
    static void fight(Object boss, int reach) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // The loop runs until the boss's state reaches 63.
        while (Game.ai(boss, "state") != 63) {
            assertTrue("the boss is beaten in time", System.currentTimeMillis() < end);
            assertTrue("the player lives", Game.i("healthValue") >= 0);
            int d = Game.ai(boss, "worldX") - Game.px();
            boolean shot = false;
            // Actors of types 38 and 41 count as shots when they are on the boss's side (same sign
            // as d) and within 400.
            for (int t : new int[] {38, 41}) {
                for (Object o : Game.actors(t)) {
                    int s = Game.ai(o, "worldX") - Game.px();
                    shot |= s * d > 0 && Math.abs(s) < 400;
                }
            }
            if (Game.scene() == 20) {
                Game.talk();
            }
            int st = Game.pstate();
            // Facing 2 is right. ahead means the boss is on the side the player faces.
            boolean ahead = d > 0 == (Game.ai(Game.player(), "facing") == 2);
            // The player strikes only when crouching or standing still, so a press is never lost
            // mid-move.
            if (ahead && Math.abs(d) < reach && !(Boolean) Game.actor("bossShielded") && (st == 1 || Game.still())) {
                Game.press(Game.FIRE);
            } else if (shot) {
                Game.down(Game.DOWN);
            } else {
                Game.up(Game.DOWN);
                // A turn or step is taken only from a crouch, or while still and facing away.
                if (st == 1 || Game.still() && !ahead) {
                    Game.press(d > 0 ? Game.RIGHT : Game.LEFT);
                }
            }
            Game.sleep(5);
        }
        // DOWN must not stay held into the next phase.
        Game.up(Game.DOWN);
    }

    /** The key that the fights hold down, or 0. */
    static int held;

    /**
     * At most one key is held at a time; 0 releases the held key.
     */
    static void hold(int key) {
        if (held != key) {
            if (held != 0) {
                Game.up(held);
            }
            if (key != 0) {
                Game.down(key);
            }
            held = key;
        }
    }

    /** Walks to x (within 24), then turns to dir (1 left, 2 right, 0 either); returns whether it stands there so. */
    static boolean go(int x, int dir) {
        // While walking the method returns false, so the caller checks again next frame.
        if (Math.abs(Game.px() - x) > 24) {
            hold(x > Game.px() ? Game.RIGHT : Game.LEFT);
            return false;
        }
        hold(0);
        if (dir != 0 && Game.ai(Game.player(), "facing") != dir) {
            // A single press only turns the player; standing is checked again next frame.
            Game.press(dir == 2 ? Game.RIGHT : Game.LEFT);
            return false;
        }
        return true;
    }

    /** Runs step once a game frame until done holds. */
    static void frames(java.util.function.BooleanSupplier done, Runnable step) {
        long end = System.currentTimeMillis() + 90000;
        int last = -1;
        while (!done.getAsBoolean()) {
            assertTrue("the boss is beaten in time", System.currentTimeMillis() < end);
            assertTrue("the player lives", Game.i("healthValue") >= 0);
            // loopCount changes once a game frame. Polling every millisecond runs step at most
            // once per frame.
            int frame = (Integer) Game.actor("loopCount");
            if (frame != last) {
                last = frame;
                step.run();
            }
            Game.sleep(1);
        }
        // The last held key is released so it does not leak into the next step.
        hold(0);
    }

    /**
     * The beast charges 424 or 848 along the floor between its stops at 4016, 4440 (home) and 4864, and is open
     * only while it stands after a charge. The player waits on the platform, drops off the near edge to strike it
     * at its home or at 4016 (from the floor right of the platform, where it waits while the beast charges left),
     * and climbs back at a ledge while it winds up for the next charge.
     */
    static void beast(Object boss) {
        frames(() -> Game.ai(boss, "state") == 63, () -> {
            int bx = Game.ai(boss, "worldX"), st = Game.pstate(), vx = Game.ai(boss, "velocityX");
            // Below y 1200 counts as the floor and above as the platform.
            boolean open = !(Boolean) Game.actor("bossShielded"), up = Game.py() < 1200;
            boolean left = bx < 4300, home = bx > 4300 && bx < 4600;
            // When the beast is still, it is taken to be about to charge left if it faces left at
            // home while shielded.
            boolean toLeft = vx != 0 ? vx < 0 && bx < 4500 : home && Game.ai(boss, "facing") == 1 && !open;
            // While hanging or climbing, UP stays held to get back onto the platform.
            if (st == 20 || st == 21) {
                hold(Game.UP);
            } else if (st >= 10 && st != 40) {
                hold(0);
            } else if (vx == 0 && open && (left || home) && Game.ai(boss, "timer") > 3) {
                if (up) {
                    hold(left ? Game.RIGHT : Game.LEFT);
                } else if (go(left ? 4400 : 4100, left ? 1 : 2) && st == 0 && !(Boolean) Game.get(boss, "hitFlag")) {
                    Game.press(Game.FIRE);
                }
            } else if (toLeft) {
                if (up) {
                    hold(Game.RIGHT);
                } else {
                    // While it charges left, the player waits on the floor at 4720, facing left.
                    go(4720, 1);
                }
            } else if (up) {
                go(4250, 0);
            } else if (Game.px() < 4350 ? go(4100, 2) : go(4610, 1)) {
                hold(Game.UP);
            }
        });
    }

    /**
     * The flying boss throws three embers inward at each end of its passes (4016, 4864): the player stands at 4860
     * while it throws from the right and at the right wall while it throws from the left, moves only once the
     * embers and flames are gone, and strikes facing left as it comes down in its dive.
     */
    static void herald(Object boss) {
        frames(() -> Game.ai(boss, "lives") == 0, () -> {
            int bx = Game.ai(boss, "worldX"), phase = Game.ai(boss, "phase"), vx = Game.ai(boss, "velocityX");
            if (phase == 6 && !(Boolean) Game.get(boss, "hitFlag")) {
                // ahead is measured to where the boss will be three frames on. For example, vx -10
                // moves that point 30 left.
                int ahead = Game.px() - bx - 3 * vx, st = Game.pstate();
                if (go(Game.px(), 1) && ahead > -60 && ahead < 400 && (st == 0 || st == 2)) {
                    Game.press(Game.FIRE);
                }
                return;
            }
            // The target is the right wall (4992) or 4860, by the direction or side of the pass.
            int to = (phase == 5 || phase == 7 ? vx < 0 : bx < 4440) ? 4992 : 4860;
            boolean burning = !Game.actors(41).isEmpty();
            // Live embers, or young flames within 134 of the path to the target, keep the player
            // still. For example, from 4860 to 4992 the midpoint is 4926 and the reach is 134 + 66
            // = 200.
            for (Object f : Game.actors(42)) {
                burning |= Game.ai(f, "animIndex") <= 1
                        && Math.abs(Game.ai(f, "worldX") - (Game.px() + to) / 2) < 134 + Math.abs(Game.px() - to) / 2;
            }
            if (Game.pstate() >= 60 || burning) {
                hold(0);
            } else {
                go(to, 0);
            }
        });
    }

    /** Walks right through the exit to the results; FIRE on them leads to the scene that cond waits for. */
    static void exit(java.util.function.BooleanSupplier cond) {
        assertTrue(Game.drive(Game.RIGHT, () -> Game.scene() == 3, 15000));
        // The results are waited for before FIRE, so the press is not taken too early.
        Game.until(() -> Game.i("phaseIndex") >= 4, 5000);
        Game.pressUntil(Game.FIRE, cond, 2000);
    }

    @Test
    public void aOgre() throws Exception {
        chest(1536);
        Game.walk(4300);
        Object boss = Game.actor("boss");
        assertNotNull("the ogre wakes", boss);
        assertTrue("its bar shows", (Boolean) Game.actor("bossActive"));
        // 10 * 13 >> 4 = 8 lives. The beast has 12 * 13 >> 4 = 9 and the flying boss 8 * 13 >> 4 =
        // 6.
        assertEquals(10 * 13 >> 4, Game.actor("bossStartLives"));
        Object map = Game.get(null, "scenery");
        // The scroll start is the boss x minus 1024, 3840, the left end of the arena.
        assertEquals("the arena is locked", 4864 - 1024, Game.ai(map, "scrollStart"));
        Game.walk(4100);
        fight(boss, 390);
        Game.until(() -> !(Boolean) Game.actor("bossActive"), 5000);
        assertEquals("the arena opens", 0, Game.ai(map, "scrollStart"));
    }

    @Test
    public void bIntroActor() {
        assertTrue(Game.drive(Game.RIGHT, () -> Game.scene() == 20, 5000));
        assertEquals("the herald speaks", 90, Game.i("scriptTarget"));
        Game.talk();
        Game.until(() -> Game.actor("introVehicle") != null, 3000);
        assertEquals(29, Game.ai(Game.actor("introVehicle"), "type"));
        Game.until(() -> Game.actor("introActor") == null, 8000);
        Game.until(() -> Game.actors(28).isEmpty() && Game.actors(29).isEmpty(), 1000);
        exit(() -> Game.scene() == 81);
        assertTrue("the world is done", Game.b("hasBadgeC"));
        Game.inMenu(5);
        assertEquals("the next world", 1, Game.i("selectedIndex"));
    }

    @Test
    public void cBeast() {
        // The test carries on from the world menu where bIntroActor ended.
        Game.level(1, 3);
        chest(1536);
        Game.walk(4300);
        Object boss = Game.actor("boss");
        assertEquals("the beast", 31, Game.ai(boss, "type"));
        assertEquals(12 * 13 >> 4, Game.ai(boss, "lives"));
        beast(boss);
        Game.until(() -> !(Boolean) Game.actor("bossActive"), 5000);
        exit(() -> Game.scene() == 81);
        Game.inMenu(5);
    }

    /** z2s3: chest at 1536, hearts 704, 2816 and 3072, the herald as the flying boss at 4864, exit 7360. */
    @Test
    public void dEnding() throws Exception {
        Game.level(2, 3);
        chest(1536);
        assertTrue(Game.drive(Game.RIGHT, () -> Game.i("scriptTarget") == 94, 8000));
        Game.talk();
        Game.walk(4300);
        Game.until(() -> Game.actor("boss") != null, 3000);
        Object boss = Game.actor("boss");
        assertEquals("the flying boss", 28, Game.ai(boss, "type"));
        assertEquals(8 * 13 >> 4, Game.ai(boss, "lives"));
        herald(boss);
        Game.until(() -> Game.scene() == 20, 5000);
        assertEquals("its last words", 95, Game.i("scriptTarget"));
        Game.talk();
        // The fight ends only after the last words are talked through.
        Game.until(() -> Game.ai(boss, "state") == 63, 3000);
        exit(() -> Game.scene() == 21);
        assertEquals("the ending", 3, Game.i("scriptTarget"));
        Game.until(() -> Game.get(null, "message") != null, 3000);
        Game.pressUntil(Game.FIRE, () -> Game.scene() != 21, 10000);
        Game.inMenu(0);
    }
}
