import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * The resource builder: writes every resource file the game reads into the root of the
 * MIDlet jar (args: data folder, output folder). Texts, tables and maps are read from the
 * plain files of the data folder; images are blank placeholders of one flat colour and
 * sounds are silent MIDI files.
 */
public final class ResourceBuilder {

    static File data;
    static File out;

    public static void main(String[] args) throws IOException {
        data = new File(args[0]);
        out = new File(args[1]);
        // open() writes straight into out, so the folder must exist first.
        out.mkdirs();
        UiResources.build();
        WorldResources.build();
        ActorResources.build();
    }

    /** Opens a resource file of the jar's root for writing. */
    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(out, name)));
    }

    /** The lines of a data file, UTF-8. */
    static List<String> lines(String name) throws IOException {
        return Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8);
    }

    /** A string table: int count, then each string as writeUTF. */
    static void strings(String name, List<String> strings) throws IOException {
        DataOutputStream o = open(name);
        o.writeInt(strings.size());
        for (String s : strings) {
            o.writeUTF(s);
        }
        o.close();
    }

    /** A byte array as the game reads it (readByteArray): int length, then the bytes. */
    static void bytes(DataOutputStream o, byte[] b) throws IOException {
        o.writeInt(b.length);
        o.write(b);
    }

    /** An image as the game reads it (readImage): int length, then the PNG bytes. */
    static void image(DataOutputStream o, int w, int h, int rgb) throws IOException {
        bytes(o, png(w, h, rgb));
    }

    /** A sprite as createSprite(w, h) reads it: one image of the given frames stacked. */
    static void sprite(DataOutputStream o, int w, int h, int frames, int rgb) throws IOException {
        image(o, w, h * frames, rgb);
    }

    /** A blank placeholder: an indexed-colour PNG of one flat colour. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(file);
        // The fixed eight-byte PNG signature that every PNG file starts with.
        o.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream hdr = new DataOutputStream(b);
        hdr.writeInt(w);
        hdr.writeInt(h);
        // Bit depth 8, colour type 3 (indexed), then compression, filter and interlace methods all
        // 0.
        hdr.write(new byte[] { 8, 3, 0, 0, 0 });
        chunk(o, "IHDR", b.toByteArray());
        // A palette of exactly one entry, so every pixel index 0 shows rgb.
        chunk(o, "PLTE", new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
        b = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(b);
        // Each scanline is a filter-type byte (0, none) and w one-byte palette indices, all zero
        // here. For example, 48 x 27 gives 49 * 27 = 1323 bytes before deflating.
        z.write(new byte[(w + 1) * h]);
        z.close();
        chunk(o, "IDAT", b.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return file.toByteArray();
    }

    private static void chunk(DataOutputStream o, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        o.writeInt(body.length);
        o.write(t);
        o.write(body);
        // The CRC covers the type and the body but not the length; the cast keeps its low 32 bits.
        o.writeInt((int) crc.getValue());
    }

    /** A valid, silent MIDI file: one track holding only its end. */
    static byte[] midi() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeBytes("MThd");
        // A header body of 6 bytes: format 0, one track, 96 ticks a quarter note.
        o.writeInt(6);
        o.writeShort(0);
        o.writeShort(1);
        o.writeShort(96);
        o.writeBytes("MTrk");
        // The track body is 4 bytes: delta time 0 and the end-of-track meta event FF 2F 00.
        o.writeInt(4);
        o.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
        return b.toByteArray();
    }
}
