import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 15 and 14 (the intro actor) in z0s3, the ogre's arena, then job 24 in z2s3, the last level (opened with the
 * unlock-all cheat); one game run. A boss is left one life once the fight is on: the tests are of the fight's rules,
 * not of a player's skill. z0s3: chest at x 1536, hearts 768 and 3072, ogre 4864, herald 6400, exit 7360.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.startUnlocked(0, 3);
    }

    /** Opens the chest at x (facing left) from the left. */
    static void chest(int x) {
        Game.walk(x - 150);
        Game.pressUntil(Game.FIRE, () -> Game.scene() == 1, 1000);
        Game.mash();
        Game.talk();
    }

    /** Fights the boss from where the player stands: ducks its shots, strikes when it is open and near. */
    static void fight(Object boss, int reach, boolean keepHealth) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (Game.ai(boss, "state") != 63) {
            assertTrue("the boss is beaten in time", System.currentTimeMillis() < end);
            if (keepHealth && Game.i("healthValue") < 4) {
                Game.field(Game.canvas.getClass(), "healthValue").setInt(Game.canvas, 4);
            }
            assertTrue("the player lives", Game.i("healthValue") >= 0);
            int d = Game.ai(boss, "worldX") - Game.px();
            boolean shot = false;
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
            boolean ahead = d > 0 == (Game.ai(Game.player(), "facing") == 2);
            if (ahead && Math.abs(d) < reach && !(Boolean) Game.actor("bossShielded") && (st == 1 || Game.still())) {
                Game.press(Game.FIRE);
            } else if (shot) {
                Game.down(Game.DOWN);
            } else {
                Game.up(Game.DOWN);
                if (st == 1 || Game.still() && !ahead) {
                    Game.press(d > 0 ? Game.RIGHT : Game.LEFT);
                }
            }
            Game.sleep(5);
        }
        Game.up(Game.DOWN);
    }

    @Test
    public void a15Boss() throws Exception {
        chest(1536);
        Game.walk(4300);
        Object boss = Game.actor("boss");
        assertNotNull("the ogre wakes", boss);
        assertTrue("its bar shows", (Boolean) Game.actor("bossActive"));
        assertEquals(10 * 13 >> 4, Game.actor("bossStartLives"));
        Object map = Game.get(null, "scenery");
        assertEquals("the arena is locked", 4864 - 1024, Game.ai(map, "scrollStart"));
        Game.walk(4100);
        java.lang.reflect.Field lives = boss.getClass().getDeclaredField("lives");
        lives.setAccessible(true);
        lives.setInt(boss, 1);
        fight(boss, 390, false);
        Game.until(() -> !(Boolean) Game.actor("bossActive"), 5000);
        assertEquals("the arena opens", 0, Game.ai(map, "scrollStart"));
    }

    @Test
    public void b14IntroActor() {
        assertTrue(Game.drive(Game.RIGHT, () -> Game.scene() == 20, 5000));
        assertEquals("the herald speaks", 90, Game.i("scriptTarget"));
        Game.talk();
        Game.until(() -> Game.actor("introVehicle") != null, 3000);
        assertEquals(29, Game.ai(Game.actor("introVehicle"), "type"));
        Game.until(() -> Game.actor("introActor") == null, 8000);
        Game.until(() -> Game.actors(28).isEmpty() && Game.actors(29).isEmpty(), 1000);
        Game.drive(Game.RIGHT, () -> Game.scene() == 3, 8000);
        assertTrue("the world is done", Game.b("hasBadgeC"));
        Game.until(() -> Game.i("phaseIndex") >= 4, 5000);
        Game.pressUntil(Game.FIRE, () -> Game.scene() == 81, 2000);
        Game.inMenu(5);
        assertEquals("the next world", 1, Game.i("selectedIndex"));
    }

    /** z2s3: chest at 1536, hearts 704 and 3072, the herald as the flying boss at 4864, exit 7360. */
    @Test
    public void c24Ending() throws Exception {
        Game.choose(5, 2);
        Game.choose(6, 3);
        Game.until(() -> Game.scene() == 20, 5000);
        Game.pressUntil(Game.SOFT_R, () -> Game.scene() == 0, 3000);
        Game.until(Game::still, 3000);
        chest(1536);
        assertTrue(Game.drive(Game.RIGHT, () -> Game.i("scriptTarget") == 94, 8000));
        Game.talk();
        Game.walk(4300);
        Game.until(() -> Game.actor("boss") != null, 3000);
        Object boss = Game.actor("boss");
        assertEquals("the flying boss", 28, Game.ai(boss, "type"));
        java.lang.reflect.Field lives = boss.getClass().getDeclaredField("lives");
        lives.setAccessible(true);
        lives.setInt(boss, 1);
        fight(boss, 450, true);
        Game.drive(Game.RIGHT, () -> Game.scene() == 3, 15000);
        Game.until(() -> Game.i("phaseIndex") >= 4, 5000);
        Game.pressUntil(Game.FIRE, () -> Game.scene() == 21, 2000);
        assertEquals("the ending", 3, Game.i("scriptTarget"));
        Game.until(() -> Game.get(null, "message") != null, 3000);
        Game.pressUntil(Game.FIRE, () -> Game.scene() != 21, 10000);
        Game.inMenu(0);
    }
}
