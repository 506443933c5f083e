/*
 * Packs sprite parts and actor animation records into binary resources. The first line of
 * actors-sprites.txt goes to rex.bin; the remaining lines and then the record table go to
 * actors.bin. Each line's total frame count, and the per-part counts of its last line, are kept so
 * that every frame index in a record can be range-checked.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The actors: the player's sprite parts (/rex.bin); the sprite parts of templates 1..26, the effect
 * sprites and the 43 actor records (/actors.bin). Every frame an animation names is checked to exist.
 */
final class ActorResources {

    static void build() throws IOException {
        List<String> sprites = table("actors-sprites.txt");
        int[] frames = new int[sprites.size()];
        int[] effects = null; // frames of each part of the last line: the effect sprites
        // The stream is swapped after the first line, so the record table below is written into
        // actors.bin.
        DataOutputStream o = ResourceBuilder.open("rex.bin");
        for (int t = 0; t < frames.length; t++) {
            if (t == 1) {
                o.close();
                o = ResourceBuilder.open("actors.bin");
            }
            // Drops the leading label (the longest run of characters without an 'x' that ends in a
            // space), leaving parts such as "24x24*8".
            String[] parts = sprites.get(t).replaceAll("^[^x]* ", "").split(" +");
            effects = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                String[] p = parts[i].split("[x*]");
                int n = Integer.parseInt(p[2]);
                ResourceBuilder.sprite(o, Integer.parseInt(p[0]), Integer.parseInt(p[1]), n,
                        (0x4080c0 + t * 0x35a7c3) & 0xffffff);
                frames[t] += n;
                // The array is rebuilt for each line, so after the loop it holds the part counts
                // of the last line only.
                effects[i] = n;
            }
        }
        List<String> records = table("actors-records.txt");
        o.writeInt(records.size());
        for (int type = 0; type < records.size(); type++) {
            String[] r = records.get(type).split("\\|");
            String[] f = r[1].trim().split(" +");
            boolean boss = f[4].equals("boss");
            // Field 0 of each record must equal its position, so the record order in the file
            // fixes the type numbers.
            if (Integer.parseInt(r[0].trim().split(" ")[0]) != type || f.length != 12) {
                throw new IllegalStateException("actor record " + type);
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int i = 0; i < 12; i++) {
                // Field 4 names the template line whose frame total bounds the animations; a boss
                // has the word "boss" there and is written as 0.
                b.write(boss && i == 4 ? 0 : Integer.parseInt(f[i]));
            }
            for (String a : r[2].trim().split(" +")) {
                String[] p = a.split("[/:@]");
                String[] list = p[2].split(",");
                // Without an "@" part the bound is the template's total, or 4 for a boss; "@-"
                // turns the check off; "@k" uses effect part k.
                int max = p.length < 4 ? boss ? 4 : frames[Integer.parseInt(f[4])]
                        : p[3].equals("-") ? 0 : effects[Integer.parseInt(p[3])];
                // This length byte counts itself, for example "0,1,2" gives 6: this byte, two
                // header bytes and three frames.
                b.write(3 + list.length);
                b.write(Integer.parseInt(p[0]));
                b.write(Integer.parseInt(p[1]));
                for (String v : list) {
                    int n = Integer.parseInt(v);
                    if (max > 0 && (n < 0 || n >= max)) {
                        throw new IllegalStateException("actor " + type + ": no frame " + n + " in " + a);
                    }
                    b.write(n);
                }
            }
            // The record length is written as a single byte.
            if (b.size() > 255) {
                throw new IllegalStateException("actor record " + type + " too long");
            }
            o.write(b.size());
            b.writeTo(o);
        }
        o.close();
    }

    /** The lines of a data file that are not blank or comments. */
    private static List<String> table(String name) throws IOException {
        List<String> rows = new ArrayList<>();
        for (String s : ResourceBuilder.lines(name)) {
            // Only lines whose very first character is '#' count as comments; an indented '#' line
            // is kept.
            if (!s.trim().isEmpty() && !s.startsWith("#")) {
                rows.add(s.trim());
            }
        }
        return rows;
    }
}
