import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.util.JadProperties;
import org.microemu.util.MemoryRecordStoreManager;

/** Runs Main in MicroEmulator's Headless mode in this JVM, presses keys, reads the game's fields. */
public final class Game {
    /**
     * Key codes of the keypad digits 5, 2, 8, 4, 6 and 0 (their ASCII codes), and -7 for the right
     * soft key.
     */
    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, ZERO = 48, SOFT_R = -7;
    /** Frame budget in ms: the game's PAGE_MAX, shortened so that frame-counted waits pass faster. */
    static int FRAME = 20;
    static Object canvas;
    static ClassLoader loader;
    static DisplayAccess display;
    private static final Map<String, Field> fields = new HashMap<>();

    /** Starts Main (again); fresh = empty record store; jad = descriptor whose properties Main reads, or null. */
    static void start(boolean fresh, String jad) throws Exception {
        if (canvas != null) {
            stop();
        }
        // The emulator's singleton is null only before the first start. Headless.main boots it
        // once; later starts reuse it.
        Field f = Common.class.getDeclaredField("instance");
        f.setAccessible(true);
        Common common = (Common) f.get(null);
        if (common == null) {
            Logger.setLocationEnabled(false);
            String cp = new File("target/classes").getAbsolutePath();
            Headless.main(jad == null ? new String[] {"--rms", "memory", "--appclasspath", cp, "Main"}
                    : new String[] {"--rms", "memory", "--appclasspath", cp, "--propertiesjad", jad, "Main"});
        } else {
            // Without fresh, the record store and its saves are kept. The descriptor and its
            // properties are replaced on every start.
            if (fresh) {
                common.setRecordStoreManager(new MemoryRecordStoreManager());
            }
            set(common, "propertiesJad", jad == null ? null : new File(jad).toURI().toString());
            set(common, "jad", new JadProperties());
            common.initMIDlet(true);
        }
        // The canvas is read only once a MIDlet is up and showing something.
        until(() -> midlet() != null && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null, 10000);
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        canvas = display.getCurrent();
        // The game classes belong to the MIDlet's loader, so cls() must load through it rather
        // than the test's own.
        loader = canvas.getClass().getClassLoader();
        // Cached fields belong to the previous loader's classes.
        fields.clear();
        // PAGE_MAX is set again after every start, on the class from the current loader.
        field(cls("GameScreen"), "PAGE_MAX").set(null, FRAME);
    }

    /** The running Main, or null once it has ended. */
    static Object midlet() {
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        // Only a MIDlet of class Main counts as running.
        return a != null && a.midlet.getClass().getName().equals("Main") ? a.midlet : null;
    }

    /** Ends the game loop the way Exit does, and waits until the MIDlet is gone. */
    static void stop() throws Exception {
        // Clearing running ends the game loop, then the MIDlet is waited out.
        if (midlet() != null) {
            set(canvas, "running", false);
            until(() -> midlet() == null, 3000);
        }
        canvas = null;
    }

    static void pauseApp() {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    private static void set(Object o, String name, Object v) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    static Field field(Class<?> c, String name) {
        String key = c.getName() + "." + name;
        Field f = fields.get(key);
        // The lookup walks up the superclasses, so inherited fields are found too. They are cached
        // under the class and field name asked for.
        for (Class<?> k = c; f == null && k != null; k = k.getSuperclass()) {
            try {
                f = k.getDeclaredField(name);
                f.setAccessible(true);
                fields.put(key, f);
            } catch (NoSuchFieldException e) {
            }
        }
        assertNotNull("no field " + key, f);
        return f;
    }

    /** A field of the object (the canvas if o is null); for a class, its static field. */
    static Object get(Object o, String name) {
        try {
            if (o instanceof Class) {
                return field((Class<?>) o, name).get(null);
            }
            Object t = o == null ? canvas : o;
            return field(t.getClass(), name).get(t);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int i(String name) {
        return ((Number) get(null, name)).intValue();
    }

    static boolean b(String name) {
        return (Boolean) get(null, name);
    }

    static String s(String name) {
        return (String) get(null, name);
    }

    static Class<?> cls(String name) {
        try {
            return loader.loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of Actor. */
    static Object actor(String name) {
        return get(cls("Actor"), name);
    }

    /** An int field of an Actor (or other game object). */
    static int ai(Object a, String name) {
        return ((Number) get(a, name)).intValue();
    }

    static Object call(Object o, String name, Object... args) {
        try {
            for (Class<?> k = o instanceof Class ? (Class<?>) o : o.getClass(); k != null; k = k.getSuperclass()) {
                for (Method m : k.getDeclaredMethods()) {
                    // The first method with this name and argument count wins; argument types are
                    // not compared.
                    if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                        m.setAccessible(true);
                        return m.invoke(o instanceof Class ? null : o, args);
                    }
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    static int scene() {
        // The tests use scene 0 for play, 20 for dialogue and 81 for menus.
        return i("softKeyRow");
    }

    static int menu() {
        return i("focusIndex");
    }

    static String text(String table, int id) {
        return ((String[]) get(null, table))[id];
    }

    /** Waits until cond holds, polling; fails after ms. */
    static void until(BooleanSupplier cond, long ms) {
        if (!within(cond, ms)) {
            fail("timed out in scene " + (canvas == null ? "-" : scene() + " menu " + menu() + " frame " + i("frameCounter")));
        }
    }

    /** Waits up to ms for cond; returns whether it holds. */
    static boolean within(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            // cond is checked at least once, even when ms is 0.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(5);
        }
        return true;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void down(int key) {
        display.keyPressed(key);
    }

    static void up(int key) {
        display.keyReleased(key);
    }

    /** Presses and releases a key, then waits two frames for the game to take it. */
    static void press(int key) {
        // Down, one frame, up, then two frames for the game to take it.
        down(key);
        sleep(FRAME);
        up(key);
        sleep(2 * FRAME);
    }

    /** Holds a key until cond holds (or ms pass); returns whether it held. */
    static boolean hold(int key, BooleanSupplier cond, long ms) {
        down(key);
        try {
            return within(cond, ms);
        } finally {
            up(key);
        }
    }

    /** Presses key (again, if the game missed it) until cond holds. */
    static void pressUntil(int key, BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            press(key);
            // cond gets three frames after each press before the key is pressed again.
            if (within(cond, 3 * FRAME)) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        fail("key " + key + " had no effect: scene " + scene() + " menu " + menu());
    }

    /** Waits for menu m to take keys. */
    static void inMenu(int m) {
        until(() -> scene() == 81 && menu() == m && b("actionDone") && i("slideDir") == 0 && i("state") == 1, 3000);
    }

    /** The row of item id in the open menu, or -1. */
    static int row(int id) {
        int[] items = (int[]) get(null, "items");
        for (int r = 0; r < i("itemCount"); r++) {
            if (items[r] == id) {
                return r;
            }
        }
        return -1;
    }

    /** In menu m, moves to item id (a row number for the world, level and language menus). */
    static void point(int m, int id) {
        inMenu(m);
        // Menus 5, 6 and 12 and above are addressed by row number; the others by item id.
        int r = m == 5 || m == 6 || m >= 12 ? id : row(id);
        assertTrue("menu " + m + " has no item " + id, r >= 0);
        while (i("selectedIndex") != r) {
            int before = i("selectedIndex");
            // One step per press, each waiting for the selection to move and the menu to settle.
            pressUntil(i("selectedIndex") < r ? DOWN : UP, () -> i("selectedIndex") != before, 2000);
            inMenu(m);
        }
    }

    /** In menu m, selects item id with FIRE and waits until the game leaves that menu state. */
    static void choose(int m, int id) {
        point(m, id);
        Object items = get(null, "items");
        // Any of these counts as leaving: another scene, another menu, a new items array or a
        // state other than 1.
        pressUntil(FIRE, () -> scene() != 81 || menu() != m || get(null, "items") != items || i("state") != 1, 2000);
    }

    /** Goes back with the right soft key to menu m. */
    static void back(int m) {
        pressUntil(SOFT_R, () -> scene() == 81 && menu() == m, 2000);
        inMenu(m);
    }

    /** In menu m, FIRE on item id, which the game turns into item to (a setting). */
    static void toggle(int m, int id, int to) {
        point(m, id);
        pressUntil(FIRE, () -> row(to) >= 0, 2000);
    }

    /** From a start: the language (row lang) if asked, the title, the sound question; waits for the main menu. */
    static void toMainMenu(int lang, boolean sound) {
        // The language menu (13) shows only when no language is set, and it comes before the
        // title.
        until(() -> scene() == 81 || scene() == 91 && b("actionDone"), 15000);
        if (scene() == 81) {
            choose(13, lang);
            until(() -> scene() == 91 && b("actionDone"), 9000);
        }
        pressUntil(FIRE, () -> scene() != 91, 2000);
        choose(10, sound ? 21 : 22);
        inMenu(0);
    }

    static Object player() {
        return actor("player");
    }

    static int px() {
        return ai(player(), "worldX");
    }

    static int py() {
        return ai(player(), "worldY");
    }

    /** The player's state (0 stand, 1 crouch, 2 walk, 10 jump, 11 vault, 12 fall, 13 drop, 20 hang, 21 climb, 40 strike...). */
    static int pstate() {
        return ai(player(), "state");
    }

    /** Whether the player stands still and takes keys. */
    static boolean still() {
        return scene() == 0 && pstate() == 0 && ai(player(), "animIndex") == 0 && ai(player(), "velocityX") == 0;
    }

    /** FIRE through a dialogue until play goes on. */
    static void talk() {
        until(() -> scene() == 20, 3000);
        pressUntil(FIRE, () -> scene() != 20, 15000);
    }

    /** Holds key in play until cond holds, talking through any dialogue on the way; returns whether cond held. */
    static boolean drive(int key, BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        down(key);
        try {
            while (!cond.getAsBoolean()) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                // The key is released during dialogue, so FIRE is not mixed with it, and pressed
                // again afterwards.
                if (scene() == 20) {
                    up(key);
                    talk();
                    down(key);
                }
                sleep(5);
            }
            return true;
        } finally {
            up(key);
        }
    }

    /** Walks towards the actor a (wherever it goes) until cond holds. */
    static boolean chase(Object a, BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            // The player turns towards the actor at most every three frames.
            drive(ai(a, "worldX") > px() ? RIGHT : LEFT, cond, 3 * FRAME);
        }
        return cond.getAsBoolean();
    }

    /** Walks towards x until near it or blocked; waits until still. */
    static void walk(int x) {
        int key = x > px() ? RIGHT : LEFT, sign = key == RIGHT ? 1 : -1;
        int[] last = {px(), 0, 0};
        drive(key, () -> {
            // The player counts as blocked after 80 polls in a row without moving.
            if (px() == last[0] && ++last[1] > 4 * 20) {
                return true;
            }
            if (px() != last[0]) {
                last[1] = 0;
            }
            last[0] = px();
            // The walk stops within 56 of x.
            return (x - px()) * sign <= 56;
        }, 15000);
        until(Game::still, 3000);
    }

    /** Holds UP until the player leaves the standing state: a jump, vault, hang or climb starts. */
    static int upKey() {
        assertTrue("the player takes UP", hold(UP, () -> pstate() != 0 && pstate() != 2, 1000));
        return pstate();
    }

    /** Presses FIRE once a frame until the chest struggle ends. */
    static void mash() {
        until(() -> scene() == 1 && (Boolean) get(null, "pointerDown"), 3000);
        while (scene() == 1 && !(Boolean) get(null, "pointerActive")) {
            down(FIRE);
            // Half a frame down and half up gives one press per frame.
            sleep(FRAME / 2);
            up(FIRE);
            sleep(FRAME / 2);
        }
    }

    /** A fresh start, every level unlocked with the cheat (1 9 7 9, Cheats > Unlock all), then level (world, level). */
    static void startUnlocked(int world, int level) throws Exception {
        start(true, null);
        toMainMenu(0, false);
        // The ASCII codes of 1, 9, 7, 9.
        for (int k : new int[] {49, 57, 55, 57}) {
            press(k);
        }
        choose(0, 7);
        point(11, 26);
        pressUntil(RIGHT, () -> ((int[]) get(null, "equipCounts"))[1] == 1, 1000);
        back(0);
        play(world, level);
    }

    /** From the main menu: Play, world w, level l (unlocked), then the way into play: skips the cutscene and the start dialogue. */
    static void play(int w, int l) {
        choose(0, 2);
        level(w, l);
    }

    /** From the world menu: world w, level l (unlocked), then the way into play, as play. */
    static void level(int w, int l) {
        choose(5, w);
        choose(6, l);
        // Scene 21 (the cutscene) shows only on some entries and is skipped with the right soft
        // key. The start dialogue follows and is skipped the same way.
        until(() -> scene() == 21 || scene() == 2, 3000);
        if (scene() == 21) {
            pressUntil(SOFT_R, () -> scene() != 21, 5000);
        }
        until(() -> scene() == 20, 5000);
        pressUntil(SOFT_R, () -> scene() == 0, 3000);
        until(Game::still, 3000);
    }

    /** The live actors of a type, nearest the player first. */
    static java.util.List<Object> actors(int type) {
        Object[] pool = (Object[]) actor("actorPool");
        java.util.List<Object> l = new java.util.ArrayList<>();
        for (int k = 0; k < (Integer) actor("actorCount"); k++) {
            if (ai(pool[k], "type") == type) {
                l.add(pool[k]);
            }
        }
        // Ties keep pool order, since List.sort is stable.
        l.sort((a, b) -> Math.abs(ai(a, "worldX") - px()) - Math.abs(ai(b, "worldX") - px()));
        return l;
    }

    /** The save record: best count, 12 best scores (the last level first), volume, vibration (1/0), language. */
    static int[] save() throws Exception {
        byte[] r = (byte[]) cls("GameCanvas").getMethod("loadRecord", int.class).invoke(null, 0);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(r));
        // The read order must match the record: 14 ints, a boolean, then an int.
        int[] v = new int[16];
        for (int k = 0; k < 14; k++) {
            v[k] = in.readInt();
        }
        v[14] = in.readBoolean() ? 1 : 0;
        v[15] = in.readInt();
        return v;
    }

    static Object board() {
        return get(null, "minigame");
    }

    /** An int field of the puzzle board. */
    static int bi(String name) {
        return ai(board(), name);
    }

    /** Seeds the game's random numbers (the puzzle's sequences). */
    static void seed(long seed) throws Exception {
        field(cls("GameCanvas"), "random").set(null, new java.util.Random(seed));
    }

    /** Waits for the puzzle's intro; FIRE starts the rounds. */
    static void startPuzzle() {
        until(() -> scene() == 10 && (Boolean) get(board(), "busy"), 3000);
        pressUntil(FIRE, () -> bi("phase") > 0, 1000);
    }

    /** Waits for the board to take keys, then presses the cells (0..8). */
    static void cells(int... cells) {
        until(() -> bi("phase") == 3 && bi("timer") == 0, 9000);
        for (int c : cells) {
            // Cells 0..8 are the keys 1..9 (ASCII 49..57).
            press(49 + c);
        }
    }

    /** Presses a cell that is not in the shown sequence; returns it. */
    static int mistake() {
        until(() -> bi("phase") == 3 && bi("timer") == 0, 9000);
        int wrong = 0;
        // The first cell with usedCount 0, so it appears nowhere in the sequence.
        while (((int[]) get(board(), "usedCount"))[wrong] > 0) {
            wrong++;
        }
        cells(wrong);
        assertTrue((Boolean) get(board(), "mistaken"));
        return wrong;
    }

    /** Plays the rounds as shown until the board is solved, then waits for its last message. */
    static void solve() {
        while (bi("phase") != 6) {
            until(() -> bi("phase") == 3 && bi("timer") == 0 || bi("phase") == 6, 9000);
            if (bi("phase") == 3) {
                int n = bi("sequenceLength"), round = bi("count");
                // Only the first sequenceLength entries of sequence are shown this round.
                cells(java.util.Arrays.copyOf((int[]) get(board(), "sequence"), n));
                until(() -> bi("count") > round || bi("phase") == 6, 9000);
            }
        }
        assertFalse((Boolean) get(board(), "mistaken"));
        until(() -> (Boolean) get(board(), "busy"), 3000);
    }
}
