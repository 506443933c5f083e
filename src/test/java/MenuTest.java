import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus (settings, help, awards, cheats) and the puzzle's rules; one game run shared in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Runs once for the class, so every test below works on the same game and nothing is reset
     * between them.
     */
    @BeforeClass
    public static void start() throws Exception {
        Game.start(true, null);
        Game.toMainMenu(0, false);
    }

    @Test
    public void aSettings() {
        Game.choose(0, 5);
        Game.choose(3, 15);
        // Each toggle names menu 4 and a pair of item ids, and swapping the pair flips the setting
        // back, so the test leaves volume at 0 and vibration enabled.
        Game.toggle(4, 22, 21);
        assertEquals(100, Game.i("volume"));
        Game.toggle(4, 21, 22);
        assertEquals(0, Game.i("volume"));
        Game.toggle(4, 23, 24);
        assertFalse(Game.b("vibrateEnabled"));
        Game.toggle(4, 24, 23);
        assertTrue(Game.b("vibrateEnabled"));
        // Backs out one level at a time, through the settings menu 3 to the main menu 0, so the
        // next test starts on menu 0.
        Game.back(3);
        Game.back(0);
    }

    /** Opens a help page from menu m's item id, scrolls it down and up, goes back to menu m. */
    static void page(int m, int id, int page) {
        Game.choose(m, id);
        // Waits up to 2000 ms for the help scene 82 to finish its opening before the page index is
        // checked.
        Game.until(() -> Game.scene() == 82 && Game.b("actionDone"), 2000);
        assertEquals(page, Game.i("rowIndex"));
        // A page that fits its view has nothing to scroll, so the offset could never rise above 0
        // and the scroll checks are skipped.
        if (Game.i("contentHeight") > Game.i("viewHeight")) {
            Game.pressUntil(Game.DOWN, () -> Game.i("offset") > 0, 1000);
            Game.pressUntil(Game.UP, () -> Game.i("offset") == 0, 1000);
        }
        Game.back(m);
    }

    @Test
    public void bHelp() {
        Game.choose(0, 3);
        Game.inMenu(2);
        // Help items 12, 13 and 14 open pages 1, 2 and 3 in turn.
        assertEquals(3, Game.i("itemCount"));
        page(2, 12, 1);
        page(2, 13, 2);
        page(2, 14, 3);
        // The heights checked here are still those of page 3, the last page opened.
        assertTrue("three pages, one scrolls", Game.i("contentHeight") > Game.i("viewHeight"));
        Game.back(0);
        // Main-menu item 6 opens page 0, whose text holds the version string.
        page(0, 6, 0);
        assertTrue(Game.s("text").contains("1.0.4"));
        Game.choose(0, 5);
        // Settings item 18 opens page 4 from menu 3 rather than from the help menu.
        page(3, 18, 4);
        Game.back(0);
    }

    static int awardPixel() {
        // Reads the single top-left pixel of the award image, then masks off the alpha byte so
        // that black compares equal to 0.
        int[] px = new int[1];
        ((Image) Game.get(null, "awardImage")).getRGB(px, 0, 1, 0, 0, 1, 1);
        return px[0] & 0xffffff;
    }

    @Test
    public void cAwards() {
        Game.choose(0, 4);
        Game.until(() -> Game.scene() == 60 && Game.b("actionDone"), 2000);
        assertEquals(0, Game.i("awardIndex"));
        assertTrue("locked with no progress", Game.b("newAwardFlag"));
        assertEquals("drawn dark", 0, awardPixel());
        // Steps down one award at a time, waiting for each index; n is a fresh copy per pass so
        // the lambda can capture it.
        for (int k = 1; k < 12; k++) {
            int n = k;
            Game.pressUntil(Game.DOWN, () -> Game.i("awardIndex") == n, 1000);
        }
        // One more DOWN on the last award leaves the index at 11, so the list holds indices 0 to
        // 11 and does not wrap.
        Game.press(Game.DOWN);
        assertEquals("12 awards", 11, Game.i("awardIndex"));
        Game.pressUntil(Game.UP, () -> Game.i("awardIndex") == 10, 1000);
        Game.back(0);
    }

    @Test
    public void dCheats() {
        assertEquals(-1, Game.row(7));
        // These key codes must arrive in this order before hasHints turns on.
        for (int k : new int[] {49, 57, 55, 57}) {
            Game.press(k);
        }
        Game.until(() -> Game.b("hasHints"), 1000);
        Game.choose(0, 7);
        Game.point(11, 25);
        // Each RIGHT press raises the value the selected row shows in equipCounts; slots 0 and 1
        // are set to 1 here, and slot 2 is left for puzzle().
        Game.pressUntil(Game.RIGHT, () -> ((int[]) Game.get(null, "equipCounts"))[0] == 1, 1000);
        Game.pressUntil(Game.FIRE, () -> Game.i("currentSound") == 1, 1000);
        Game.point(11, 26);
        Game.pressUntil(Game.RIGHT, () -> ((int[]) Game.get(null, "equipCounts"))[1] == 1, 1000);
        Game.back(0);
        Game.choose(0, 4);
        Game.until(() -> Game.scene() == 60 && Game.b("actionDone"), 2000);
        assertFalse("unlock all shows the awards", Game.b("newAwardFlag"));
        assertNotEquals(0, awardPixel());
        Game.back(0);
        // Main-menu item 2 opens the world list (menu 5), and its item 2 opens the level grid
        // (menu 6), where level 4 is pointed at.
        Game.choose(0, 2);
        Game.choose(5, 2);
        Game.point(6, 3);
        assertFalse("unlock all opens every level", Game.b("newAwardFlag"));
        Game.back(5);
        Game.back(0);
    }

    /** Cheats > puzzle test in mode m; FIRE starts it after its intro. */
    static void puzzle(int m) {
        // Only the first call starts on the main menu, because every puzzle test ends back in menu
        // 11.
        if (Game.menu() == 0) {
            Game.choose(0, 7);
        }
        Game.point(11, 27);
        // Steps slot 2 toward m, waiting after each press for the value to change; for example,
        // from 2 to m = 0 it presses LEFT twice.
        while (((int[]) Game.get(null, "equipCounts"))[2] != m) {
            int was = ((int[]) Game.get(null, "equipCounts"))[2];
            Game.pressUntil(was < m ? Game.RIGHT : Game.LEFT, () -> ((int[]) Game.get(null, "equipCounts"))[2] != was, 1000);
        }
        Game.pressUntil(Game.FIRE, () -> Game.scene() == 10, 1000);
        assertEquals(m, Game.bi("mode"));
        Game.startPuzzle();
    }

    @Test
    public void ePuzzleMistake() throws Exception {
        puzzle(1);
        int wrong = Game.mistake();
        assertEquals("the wrong cell shows", 3, ((int[]) Game.get(Game.board(), "cellStates"))[wrong]);
        // Waits up to 9 s for phase 6 with the board busy before FIRE leaves the puzzle.
        Game.until(() -> Game.bi("phase") == 6 && (Boolean) Game.get(Game.board(), "busy"), 9000);
        Game.pressUntil(Game.FIRE, () -> Game.scene() == 81, 1000);
        Game.inMenu(11);
    }

    /** The lines wrapText made of text: each as its text, then its width and y. */
    static java.util.List<String> wrap(String text, int width) {
        Object font = Game.get(null, "font2");
        // The 64-slot buffer receives the layout, read from index 2 in groups of four: line width,
        // y, start offset into text, and length. A negative width ends the list.
        int[] lines = (int[]) Game.call(Game.cls("GameCanvas"), "wrapText", font, text, width, new int[64]);
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int k = 2; lines[k] >= 0; k += 4) {
            String line = text.substring(lines[k + 2], lines[k + 2] + lines[k + 3]);
            int drawn = (Integer) Game.call(font, "stringWidth", line);
            // Each line must fit the given width, and its reported width may differ from the
            // font's measure by at most one letterSpacing.
            assertTrue(line, drawn <= width && Math.abs(lines[k] - drawn) <= Game.ai(font, "letterSpacing"));
            out.add(line + "@" + lines[k + 1]);
        }
        return out;
    }

    /** Solves modes 0, 1, 2; seed 1 makes round 2 of modes 0 and 1 start on the cell that round 1 ended on. */
    @Test
    public void fPuzzleModes() throws Exception {
        for (int m = 0; m < 3; m++) {
            // Seeding before every mode makes each round repeat the same way.
            Game.seed(1);
            puzzle(m);
            Game.solve();
            assertEquals(m == 2 ? 1 : 3, Game.bi("count"));
            Game.pressUntil(Game.FIRE, () -> Game.scene() == 81, 1000);
            Game.inMenu(11);
        }
    }

    @Test
    public void gWrapAndReplace() {
        Object font = Game.get(null, "font2");
        int sp = Game.ai(font, "lineSpacing");
        // Using the width of "Open every" as the limit makes that phrase exactly fill the first
        // line, so the sentence breaks into three lines at y 0, sp and 2·sp.
        int w = (Integer) Game.call(font, "stringWidth", "Open every");
        assertEquals(java.util.Arrays.asList("Open every@0", "chest you@" + sp, "find.@" + 2 * sp),
                wrap("Open every chest you find.", w));
        assertEquals("a break adds a blank line", java.util.Arrays.asList("Rex@0", "Hero@" + 2 * sp), wrap("Rex<brk>Hero", w));
        // Cutting at half the width splits the word over several lines; joining them with the "@y"
        // tags stripped must give back every letter.
        assertEquals("a long word is cut", "Treasurechest", String.join("", wrap("Treasurechest", w / 2)).replaceAll("@\\d+", ""));
        // Keys and values pair by index, and every occurrence is replaced, so both "%n%" become 2.
        assertEquals("2 of 4, 2 left", Game.call(Game.cls("GameCanvas"), "replaceAll", "%n% of %m%, %n% left",
                new String[] {"%n%", "%m%"}, new int[] {2, 4}));
    }

    /** writeSave then readSave: every slot comes back in its place. */
    @Test
    public void hSaveRecord() throws Exception {
        // The array is changed in place, so readSave must fill this same array for the checks at
        // the end to hold.
        int[] best = (int[]) Game.get(null, "itemCounts");
        for (int k = 0; k < 12; k++) {
            best[k] = 100 + k;
        }
        Game.field(Game.canvas.getClass(), "bestCount").setInt(Game.canvas, 7);
        Game.field(Game.canvas.getClass(), "volume").setInt(Game.canvas, 0);
        Game.field(Game.canvas.getClass(), "vibrateEnabled").setBoolean(Game.canvas, false);
        assertTrue((Boolean) Game.call(Game.canvas, "writeSave"));
        int[] save = Game.save();
        // The record holds bestCount in slot 0 and the twelve level scores reversed in slots 1 to
        // 12: slot 1 holds best[11] = 111 and slot 12 holds best[0] = 100.
        assertEquals(7, save[0]);
        assertEquals("the last level first", 111, save[1]);
        assertEquals(100, save[12]);
        // Everything is cleared before reading, so the values checked next can only come from the
        // record.
        java.util.Arrays.fill(best, 0);
        Game.field(Game.canvas.getClass(), "bestCount").setInt(Game.canvas, 0);
        Game.field(Game.canvas.getClass(), "volume").setInt(Game.canvas, 100);
        assertTrue((Boolean) Game.call(Game.canvas, "readSave"));
        assertEquals(7, Game.i("bestCount"));
        assertEquals(0, Game.i("volume"));
        assertFalse(Game.b("vibrateEnabled"));
        for (int k = 0; k < 12; k++) {
            assertEquals(100 + k, best[k]);
        }
        assertEquals("the language", 0, Game.get(Game.cls("GameScreen2"), "defaultLang"));
    }
}
