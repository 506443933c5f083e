/*
 * Checks the first launch and the program's exits, in test-name order on one save that persists
 * across restarts. aStart answers the language question that holds loading at frame 1, then
 * follows the splash scans to the title. bLanguage switches the language in settings and reads it
 * from save slot 15. cMoreGames relaunches with a descriptor file so the main menu gains a More
 * games entry, and dExit relaunches again to check that the language was kept and that the exit
 * question can be declined or confirmed.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** The start, the language, More games, Exit; one game run shared in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void aStart() throws Exception {
        Game.start(true, null);
        Game.until(() -> Game.scene() == 81 && Game.menu() == 13 && Game.i("frameCounter") > 0, 10000);
        assertEquals("loading waits at frame 1 for the language", 1, Game.i("frameCounter"));
        assertEquals(2, Game.i("itemCount"));
        // Item 1 of language menu 13 is the choice that later shows as localePrefix "de".
        Game.choose(13, 1);
        Game.until(() -> Game.scene() == 90, 2000);
        assertEquals("/cn.png first", 0, Game.i("langScanIndex"));
        assertNotNull(Game.get(null, "splashImage"));
        // Scene 90 steps langScanIndex from 0 to 1, then to 2 when the title scene 91 appears.
        Game.until(() -> Game.scene() == 90 && Game.i("langScanIndex") == 1, 4000);
        Game.until(() -> Game.scene() == 91, 4000);
        assertEquals("the title", 2, Game.i("langScanIndex"));
        // Three frames later the title is still up, because only FIRE moves on.
        Game.sleep(3 * Game.FRAME);
        assertEquals("the title waits for FIRE", 91, Game.scene());
        Game.pressUntil(Game.FIRE, () -> Game.scene() != 91, 2000);
        Game.choose(10, 22);
        Game.inMenu(0);
        assertEquals(0, Game.i("volume"));
        assertEquals(12, Game.i("frameCounter"));
        assertTrue(Game.b("animating"));
        assertEquals("de", Game.s("localePrefix"));
        assertNotNull(Game.actor("actorData"));
    }

    @Test
    public void bLanguage() throws Exception {
        // Menu text 2 is read in German first, to compare after switching back.
        String de = Game.text("menuText", 2);
        Game.choose(0, 5);
        Game.choose(3, 16);
        Game.inMenu(12);
        assertEquals("English", ((String[]) Game.get(null, "labels"))[0]);
        Game.choose(12, 0);
        Game.inMenu(3);
        assertEquals("en", Game.s("localePrefix"));
        assertEquals("Play", Game.text("menuText", 2));
        // Save slot 15 holds the language index: 0 for English, 1 after switching back.
        assertEquals("kept in the save", 0, Game.save()[15]);
        Game.choose(3, 16);
        Game.choose(12, 1);
        assertEquals(de, Game.text("menuText", 2));
        assertEquals(1, Game.save()[15]);
        Game.pressUntil(Game.SOFT_R, () -> Game.menu() == 0, 2000);
    }

    @Test
    public void cMoreGames() throws Exception {
        Game.inMenu(0);
        assertEquals("no catalog URL, no entry", -1, Game.row(40));
        // The descriptor adds the catalog attribute, with a trailing space after its value; the
        // assertion below expects the shown address to end without that space.
        File jad = new File("target/test-more.jad");
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-Name: Rex\nUNITYGAMECATALOGURL: http://example.com/games \n");
        }
        Game.start(false, jad.getPath());
        Game.toMainMenu(0, true);
        assertTrue(Game.row(40) >= 0);
        String[] asked = new String[1];
        // The listener captures the text of the message shown when More games closes the app.
        Message.addListener((level, title, text, e) -> asked[0] = text);
        Game.point(0, 40);
        Game.press(Game.FIRE);
        Game.until(() -> Game.midlet() == null && asked[0] != null, 2000);
        assertTrue(asked[0], asked[0].endsWith("http://example.com/games"));
    }

    @Test
    public void dExit() throws Exception {
        Game.start(false, null);
        Game.toMainMenu(0, true);
        assertEquals("the language was kept", "de", Game.s("localePrefix"));
        Game.choose(0, 5);
        Game.choose(3, 15);
        // Turning vibration off here is what save slot 14 shows as 0 after the exit; slot 13 holds
        // 100.
        Game.toggle(4, 23, 24);
        Game.pressUntil(Game.SOFT_R, () -> Game.menu() == 3, 2000);
        Game.pressUntil(Game.SOFT_R, () -> Game.menu() == 0, 2000);
        Game.choose(0, 8);
        assertNotNull("the question", Game.get(null, "message"));
        // Item 1 declines and returns to the main menu; the second time, item 0 confirms with FIRE
        // and the app ends.
        Game.choose(8, 1);
        Game.inMenu(0);
        Game.choose(0, 8);
        Game.point(8, 0);
        Game.press(Game.FIRE);
        Game.until(() -> Game.midlet() == null, 2000);
        int[] s = Game.save();
        assertEquals("vibration off saved", 0, s[14]);
        assertEquals(100, s[13]);
    }
}
