/*
 * Builds the world resources from the level text files. Each call to level turns a file into the
 * level's bytes and also adds to the shared metas map, which gives every distinct six-tile cell
 * pattern an id in order of first sight. tables writes res.bin from that map, so it must run after
 * all twelve levels are parsed. The zone, level and boss files are written after that.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The world: /res.bin (angle and tile tables), /zone0..2.bin, /boss0..1.bin and the twelve
 * levels /z<w>s<l>.bin, drawn in src/build/data/level-z<w>s<l>.txt.
 */
final class WorldResources {

    /** Actor type names used in the level files; the index is the type. */
    private static final String[] NAMES = { "player", "villager", "hermit", "child", "walker",
        "flyer", "crawler", "brute", "chest", "blade", "gate", "wall", "exit", "door0", "door1",
        "door2", "puzzle", "heart", "scroll", "weapon0", "weapon1", "weapon2", "key0", "key1",
        "key2", "crate", "mine", "ledge", "herald", "airship", "ogre", "beast", "cog", "wheel",
        "bridge", "beam" };
    /** Map cells (512 x 432 units, 2 x 3 tiles): the kind of each tile, rows top down. */
    private static final String CELLS = ".#=+-[]{}";
    /**
     * Each entry matches the character at the same index in CELLS and gives the six tiles of a
     * cell, two a row: A air, S solid, F floor that can get limits, N floor that never does.
     */
    private static final String[] KINDS = { "AAAAAA", "SSSSSS", "FFSSSS", "NNSSSS", "FFAAAA",
        "FASASA", "AFASAS", "FAAAAA", "AFAAAA" };
    /** Boss sprite parts of zones 0 and 1 (GameConstants.bossFrameWidths/Heights): width, height; one frame each. */
    private static final int[][] BOSS_PARTS = { { 60, 60, 63, 60, 57, 60, 68, 57 },
        { 80, 53, 71, 83, 80, 54, 72, 58, 90, 49 } };
    /** Zone colours: tiles, back tiles. */
    private static final int[][] COLOURS = { { 0x6a8f3c, 0x9cc8e8 }, { 0xb08850, 0x504060 },
        { 0x808890, 0x303848 } };

    static void build() throws IOException {
        Map<String, Integer> metas = new LinkedHashMap<>();
        metas.put("", 0); // air, never placed: left of column 0 TileMap reads tileIndex[cell * 6 - 1]
        List<byte[]> levels = new ArrayList<>();
        // Levels are stored world-major, so level l of world w sits at index w * 4 + l, which is
        // read back when the z<w>s<l>.bin files are written.
        for (int w = 0; w < 3; w++) {
            for (int l = 0; l < 4; l++) {
                levels.add(level("level-z" + w + "s" + l + ".txt", metas));
            }
        }
        tables(metas);
        for (int w = 0; w < 3; w++) {
            DataOutputStream o = ResourceBuilder.open("zone" + w + ".bin");
            // The tile strip is 48 wide and six 27-high tiles tall. The back tile is one 48 x 27
            // tile. Six zero bytes follow, in the same length-then-bytes layout that
            // ResourceBuilder.bytes uses.
            ResourceBuilder.image(o, 48, 27 * 6, COLOURS[w][0]);
            ResourceBuilder.image(o, 48, 27, COLOURS[w][1]);
            o.writeInt(6);
            o.write(new byte[6]);
            o.close();
            for (int l = 0; l < 4; l++) {
                o = ResourceBuilder.open("z" + w + "s" + l + ".bin");
                o.write(levels.get(w * 4 + l));
                o.close();
            }
        }
        for (int b = 0; b < 2; b++) {
            DataOutputStream o = ResourceBuilder.open("boss" + b + ".bin");
            // Each width and height pair becomes one single-frame sprite, so boss0 gets four
            // sprites and boss1 gets five.
            for (int p = 0; p < BOSS_PARTS[b].length; p += 2) {
                ResourceBuilder.sprite(o, BOSS_PARTS[b][p], BOSS_PARTS[b][p + 1], 1, 0x905030);
            }
            o.close();
        }
    }

    /**
     * /res.bin. Tiles: 0 air, 1 solid, 2..5 floor (+1 a left, +2 a right limit for ledges);
     * a floor tile's surface is 80 units below its top (height profile 1).
     */
    private static void tables(Map<String, Integer> metas) throws IOException {
        DataOutputStream o = ResourceBuilder.open("res.bin");
        byte[] sin = new byte[180];
        byte[] cos = new byte[180];
        for (int i = 0; i < 180; i++) {
            // 180 steps of 2 degrees cover the full circle, scaled to 64. For example, i = 45 is
            // 90 degrees, giving sin 64 and cos 0.
            sin[i] = (byte) Math.round(64 * Math.sin(Math.toRadians(2 * i)));
            cos[i] = (byte) Math.round(64 * Math.cos(Math.toRadians(2 * i)));
        }
        ResourceBuilder.bytes(o, sin);
        ResourceBuilder.bytes(o, cos);
        byte[] heights = new byte[16];
        // The first eight entries stay 0 and the last eight are 20.
        Arrays.fill(heights, 8, 16, (byte) 20);
        ResourceBuilder.bytes(o, heights);
        // Each of the six tile types gets two halves of six bytes each, and byte 1 stays 0. Type 5
        // is 2 + 1 + 2, a floor with both limits. Its left half gets byte 2 = 0, and its right
        // half gets byte 3 = 7.
        byte[] data = new byte[6 * 12];
        for (int t = 0; t < 6; t++) {
            for (int half = 0; half < 2; half++) {
                boolean floor = t >= 2;
                boolean left = half == 0 && floor && (t - 2 & 1) != 0;
                boolean right = half == 1 && floor && (t - 2 & 2) != 0;
                int at = (t * 2 + half) * 6;
                data[at] = (byte) (t == 0 ? -1 : t == 1 ? 3 : 0);
                data[at + 2] = (byte) (left ? 0 : -1);
                data[at + 3] = (byte) (right ? 7 : 8);
                data[at + 4] = (byte) (floor ? 1 : 0);
                data[at + 5] = 1;
            }
        }
        ResourceBuilder.bytes(o, data);
        // Each id takes six bytes, one tile type per position, with 0 written as 0x80. The empty
        // air key therefore gives six 0x80 bytes.
        byte[] index = new byte[metas.size() * 6];
        for (Map.Entry<String, Integer> e : metas.entrySet()) {
            for (int p = 0; p < 6; p++) {
                int t = e.getKey().isEmpty() ? 0 : e.getKey().charAt(p) - '0';
                index[e.getValue() * 6 + p] = (byte) (t == 0 ? 0x80 : t);
            }
        }
        ResourceBuilder.bytes(o, index);
        o.close();
    }

    /**
     * A level file: the map (one character a cell, see CELLS), a blank line, then one actor a
     * line: name, x in cells, the cell row whose floor it stands on, options: < or > facing,
     * h<units> raised above the floor (a multiple of 48), m<mode>, g<group, line or message>.
     */
    private static byte[] level(String name, Map<String, Integer> metas) throws IOException {
        List<String> map = new ArrayList<>();
        List<String> actors = new ArrayList<>();
        for (String s : ResourceBuilder.lines(name)) {
            // Lines starting with ; and blank lines are skipped. A line starting with a letter is
            // an actor, and any other line is a map row.
            if (!s.startsWith(";") && !s.trim().isEmpty()) {
                (Character.isLetter(s.charAt(0)) ? actors : map).add(s.trim());
            }
        }
        int cols = map.get(0).length();
        int rows = map.size();
        // Each map cell expands to three rows of two tiles.
        char[][] kind = new char[rows * 3][cols * 2];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int k = CELLS.indexOf(map.get(r).charAt(c));
                if (k < 0 || map.get(r).length() != cols) {
                    throw new IllegalStateException(name + ": cell " + c + "," + r);
                }
                for (int p = 0; p < 6; p++) {
                    kind[r * 3 + p / 2][c * 2 + p % 2] = KINDS[k].charAt(p);
                }
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // Map layer: int 1, then columns and rows as one byte each, then one pattern id byte per
        // cell.
        o.writeInt(1);
        o.write(cols);
        o.write(rows);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                StringBuilder m = new StringBuilder();
                for (int p = 0; p < 6; p++) {
                    char[] row = kind[r * 3 + p / 2];
                    int x = c * 2 + p % 2;
                    char k = row[x];
                    // Air gives 0, solid gives 1, and F or N give 2. An F tile adds 1 if the tile
                    // left of it in the whole map row is not floor, and 2 if the tile right of it
                    // is not floor. A cell FFSSSS between air cells gives 341111.
                    int t = k == 'A' ? 0 : k == 'S' ? 1 : 2;
                    if (k == 'F' && (x == 0 || !floor(row[x - 1]))) {
                        t += 1;
                    }
                    if (k == 'F' && (x == row.length - 1 || !floor(row[x + 1]))) {
                        t += 2;
                    }
                    m.append(t);
                }
                // A new pattern takes the current map size as its id, so ids stay dense across all
                // levels.
                Integer id = metas.get(m.toString());
                if (id == null) {
                    metas.put(m.toString(), id = metas.size());
                }
                o.write(id);
            }
        }
        // A second layer of the same size, with every byte zero.
        o.writeInt(1);
        o.write(cols);
        o.write(rows);
        o.write(new byte[cols * rows]);
        // An int equal to four times the actor count, then one packed int per actor.
        o.writeInt(actors.size() * 4);
        for (String a : actors) {
            String[] f = a.split(" +");
            int type = Arrays.asList(NAMES).indexOf(f[0]);
            int x = (int) Math.round(Double.parseDouble(f[1]) * 16);
            // Ledges (27) and bridges (34) start at h = -48, which puts them 48 units further
            // down.
            int h = type == 27 || type == 34 ? -48 : 0;
            int flags = 0;
            boolean right = true;
            for (int i = 3; i < f.length; i++) {
                char c = f[i].charAt(0);
                // The digits after an option letter, or 0 if there are none. Any option other than
                // h, m or g sets the facing, and the facing defaults to right.
                int v = f[i].length() > 1 ? Integer.parseInt(f[i].substring(1)) : 0;
                if (c == 'h') {
                    h += v;
                } else if (c == 'm') {
                    flags |= v;
                } else if (c == 'g') {
                    flags |= v << 2;
                } else {
                    right = c == '>';
                }
            }
            int y = Integer.parseInt(f[2]) * 432 + 96 - h;
            // The packed int keeps y / 48 in bits 0 to 8, x in bits 9 to 19, id in 20 to 25 and
            // flags in 26 to 31, hence these limits.
            if (type < 0 || h % 48 != 0 || x >= 2048 || y < 0 || flags > 63) {
                throw new IllegalStateException(name + ": " + a);
            }
            // Types below 10 take two ids, even when facing left and odd when facing right. Later
            // types are shifted by 10. For walker 3.5 1 < h48: x = 56, y = 480, id = 8, so the
            // word is 8 << 20 | 56 << 9 | 10.
            int id = type < 10 ? type * 2 + (right ? 1 : 0) : type + 10;
            o.writeInt(flags << 26 | id << 20 | x << 9 | y / 48);
        }
        o.close();
        return b.toByteArray();
    }

    /**
     * F and N both count as floor when deciding where an F tile's limits go.
     */
    private static boolean floor(char k) {
        return k == 'F' || k == 'N';
    }
}
