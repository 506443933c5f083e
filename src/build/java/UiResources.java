/*
 * Builds the user-interface resources: per-language string tables, a bitmap font covering every
 * character those texts use, sound blobs, placeholder images and sprites, and the dialogue script.
 * Language prefixes from ui-langs.txt select which text files are read. While the tables are read,
 * a shared character set is collected and the line count of each table is recorded. Both feed
 * later steps: the set sizes the font, and the dialogue count bounds the script.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** Texts in every language, the font, sounds, the menu and screen images and the dialogue script. */
final class UiResources {

    /**
     * Each language has one file per name here, and the order of this array sets the indices of
     * sizes, so sizes[3] is the dialogue table.
     */
    private static final String[] TABLES = { "menu", "misc", "help", "dialogue", "minitask", "awards" };
    private static final int WHITE = 0xFFFFFF;
    private static final int DARK = 0x1B2A3A;
    private static final int GREY = 0x445D64;

    static void build() throws IOException {
        List<String> prefixes = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String l : ResourceBuilder.lines("ui-langs.txt")) {
            // Splits at the first space only, so a language name may itself contain spaces.
            prefixes.add(l.substring(0, l.indexOf(' ')));
            names.add(l.substring(l.indexOf(' ') + 1));
        }
        ResourceBuilder.strings("locales.bin", prefixes);
        ResourceBuilder.strings("langs.bin", names);
        TreeSet<Character> chars = new TreeSet<>();
        addChars(chars, names);
        // Digits are always in the font, even when no text uses them.
        addChars(chars, Collections.singletonList("0123456789"));
        int[] sizes = new int[TABLES.length];
        for (String p : prefixes) {
            for (int t = 0; t < TABLES.length; t++) {
                List<String> s = ResourceBuilder.lines(p + "_" + TABLES[t] + ".txt");
                // The first language fixes each table's line count, and every other language must
                // match it, so that a line index means the same entry in every language.
                if (sizes[t] == 0) {
                    sizes[t] = s.size();
                } else if (sizes[t] != s.size()) {
                    throw new IllegalStateException(p + "_" + TABLES[t] + ": " + s.size() + " lines, not " + sizes[t]);
                }
                ResourceBuilder.strings(p + "_" + TABLES[t] + ".bin", s);
                addChars(chars, s);
            }
        }
        // Runs after all texts have been read, because the glyph table must cover every character
        // collected.
        font(chars);

        DataOutputStream o = ResourceBuilder.open("s.bin");
        for (int i = 0; i < 12; i++) {
            ResourceBuilder.bytes(o, ResourceBuilder.midi());
        }
        o.close();

        o = ResourceBuilder.open("preload.bin");
        ResourceBuilder.image(o, 16, 16, GREY);
        ResourceBuilder.image(o, 176, 20, DARK);
        ResourceBuilder.image(o, 176, 32, GREY);
        ResourceBuilder.sprite(o, 24, 24, 11, DARK);
        ResourceBuilder.sprite(o, 24, 21, 3, DARK);
        ResourceBuilder.sprite(o, 16, 17, 3, DARK);
        ResourceBuilder.sprite(o, 16, 17, 3, GREY);
        ResourceBuilder.sprite(o, 16, 17, 3, 0x2F6F8F);
        ResourceBuilder.sprite(o, 15, 15, 6, WHITE);
        o.close();

        o = ResourceBuilder.open("ui.bin");
        ResourceBuilder.sprite(o, 110, 66, 4, 0xC8A040);
        ResourceBuilder.image(o, 72, 150, 0x2F6F8F);
        ResourceBuilder.sprite(o, 44, 44, 6, 0x808080);
        ResourceBuilder.sprite(o, 15, 24, 3, DARK);
        ResourceBuilder.image(o, 5, 12, WHITE);
        ResourceBuilder.image(o, 176, 21, DARK);
        ResourceBuilder.image(o, 96, 12, WHITE);
        ResourceBuilder.sprite(o, 37, 15, 3, 0xC0C0C0);
        ResourceBuilder.sprite(o, 17, 18, 5, 0xD02020);
        ResourceBuilder.sprite(o, 7, 10, 3, 0xE0C000);
        ResourceBuilder.sprite(o, 18, 22, 8, WHITE);
        ResourceBuilder.image(o, 9, 6, WHITE);
        // The script is written last in ui.bin, after the twelve images and sprites.
        script(o, sizes[3]);
        o.close();

        o = ResourceBuilder.open("minigame.bin");
        ResourceBuilder.sprite(o, 36, 35, 4, GREY);
        o.close();

        png("cn.png", 120, 60, 0x000000);
        png("rsg.png", 120, 60, 0x202020);
        png("title.png", 176, 220, 0x3070A0);
        for (int i = 0; i < 3; i++) {
            png("cutscene" + i + ".png", 176, 120, 0x3070A0);
        }
        for (int i = 0; i < 12; i++) {
            png("award" + i + ".png", 64, 80, 0xE0C000);
        }
    }

    /**
     * Spaces are left out, so they get no glyph slot.
     */
    private static void addChars(TreeSet<Character> chars, List<String> texts) {
        for (String s : texts) {
            for (char c : s.toCharArray()) {
                if (c != ' ') {
                    chars.add(c);
                }
            }
        }
    }

    /** The dialogue script: 4 bytes a line (target, speaker side, portrait offset, dialogue index). */
    private static void script(DataOutputStream o, int lines) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String l : ResourceBuilder.lines("ui-script.txt")) {
            String[] f = l.trim().split(" +");
            // Field 3 must index an existing dialogue line; the other fields are not
            // range-checked.
            if (Integer.parseInt(f[3]) >= lines) {
                throw new IllegalStateException("script line names no dialogue line: " + l);
            }
            for (String v : f) {
                // Every field on a line is written as a single byte, keeping only its low 8 bits.
                b.write(Integer.parseInt(v));
            }
        }
        ResourceBuilder.bytes(o, b.toByteArray());
    }

    /**
     * The bitmap font as BitmapFont reads it: spacing and size bytes, the glyph codes as a hash
     * table (slot = code & mask, linear probing), each glyph's place and metrics, the glyph image.
     */
    private static void font(TreeSet<Character> chars) throws IOException {
        Map<Character, int[]> metrics = new HashMap<>();
        for (String l : ResourceBuilder.lines("ui-font.txt")) {
            String[] f = l.split(" ");
            // Each listed character gets the three numbers from the start of its line; a character
            // listed twice keeps its last entry.
            for (char c : f[3].toCharArray()) {
                metrics.put(c, new int[] { Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]) });
            }
        }
        int n = chars.size();
        // The mask is the smallest all-ones value at least n, for example n = 70 gives 127.
        int mask = Integer.highestOneBit(n) * 2 - 1;
        char[] table = new char[n];
        for (char c : chars) {
            if (!metrics.containsKey(c)) {
                throw new IllegalStateException("no font metrics for '" + c + "'");
            }
            int i = c & mask;
            // A slot at or beyond n wraps to 0, and a taken slot moves on one. With n = 70, 'z'
            // (122) starts past the end and probes from 0. There are exactly n slots for n
            // characters, so each character finds a place.
            while (i >= n || table[i] != 0) {
                i = i >= n ? 0 : i + 1;
            }
            table[i] = c;
        }
        DataOutputStream o = ResourceBuilder.open("font-rex_8x8.cf");
        o.write(new byte[] { 1, 1, 3, 10, 5, 8 });
        // writeUTF adds a two-byte length before the characters, in the order of their slots.
        o.writeUTF(new String(table));
        o.writeShort(mask);
        for (int i = 0; i < n; i++) {
            int[] m = metrics.get(table[i]);
            // Glyphs sit in 8-pixel cells, 16 to a row, in slot order; the second metric shifts
            // the glyph's y inside its cell.
            o.writeShort(i % 16 * 8);
            o.writeShort(i / 16 * 8 + m[1]);
            o.write(new byte[] { (byte) m[0], (byte) m[2], (byte) m[1] });
        }
        // The image is 128 pixels wide, with one 8-pixel row per 16 glyphs rounded up, so 70
        // glyphs give a height of 40.
        byte[] p = ResourceBuilder.png(128, (n + 15) / 16 * 8, WHITE);
        o.writeShort(p.length);
        o.write(p);
        o.close();
    }

    private static void png(String name, int w, int h, int rgb) throws IOException {
        // Each PNG is a file of its own, holding only the PNG bytes.
        DataOutputStream o = ResourceBuilder.open(name);
        o.write(ResourceBuilder.png(w, h, rgb));
        o.close();
    }
}
