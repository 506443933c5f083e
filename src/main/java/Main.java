/*
 * Acts as the MIDlet entry point: it builds a GameScreen2 over this app's Display, shows it in
 * startApp and starts its thread, and forwards pauseApp as a pause request. It also offers a
 * static PNG helper. replaceChunk walks every chunk of a PNG byte array, copies out or overwrites
 * the data of chunks of one type, and rewrites each CRC with crc32, whose lookup table is built on
 * first use.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {

    private GameScreen2	canvas;
    private Display	display;
    private static int[] crcTable = null;

    static {
    	System.gc();
    }

    public Main() {
        try {
            this.display = Display.getDisplay(this);
            this.canvas = new GameScreen2(this, display);
        } catch (Exception e) {
            return;
        }
    }

    public final void startApp() {
        display.setCurrent(canvas);
        canvas.startThread();
    }

    public final void pauseApp() {
        canvas.requestPause();
    }

    public final void destroyApp(boolean unconditional) {
    }

    /**
     * Stores num big-endian, most significant byte first, which is the order PNG uses for length
     * and CRC fields.
     */
    private static void writeInt(byte data[], int off, int num) {
        data[off] = (byte) (0xFF & (num >> 24));
        data[off + 1] = (byte) (0xFF & (num >> 16));
        data[off + 2] = (byte) (0xFF & (num >> 8));
        data[off + 3] = (byte) (0xFF & num);
    }

    /**
     * Changes data in place and expects it to begin with the PNG signature. With replace null, it
     * returns the data of the last chunk whose type matches. Otherwise replace is copied over the
     * start of each match and null is returned.
     */
    public static byte[] replaceChunk(String type, byte data[], byte replace[]) {
        byte[] remove = null;

        // skip the 8-byte signature
        for (int i = 8; i < data.length; i += 4) {
            int chunkLen, lenStart, typeStart, dataStart;

            lenStart = i;
            // extract length of chunk
            chunkLen = ((data[i] & 0xFF) << 24)
                    | ((data[i + 1] & 0xFF) << 16)
                    | ((data[i + 2] & 0xFF) << 8)
                    | (data[i + 3] & 0xFF);
            // Layout: 4-byte length, 4-byte type, data, 4-byte CRC. For example, a first chunk of
            // length 13 has its type at 12, data at 16..28 and CRC at 29, so the loop's i += 4
            // reaches the next chunk at 33.
            i += 4;
            typeStart = i;
            // extract chunk type
            String s = new String(new char[]{(char) data[i++], (char) data[i++],
                        (char) data[i++], (char) data[i++]});
            dataStart = i;
            if (s.equals(type)) {
                if (replace == null) {
                    remove = new byte[chunkLen];
                    System.arraycopy(data, dataStart, remove, 0, chunkLen);
                } else {
                    System.arraycopy(replace, 0, data, dataStart, replace.length);
                }
            }

            // skip the data-section of the chunk
            i += chunkLen;

            // overwrite length of chunk
            writeInt(data, lenStart, chunkLen);

            // calculate new crc over type and data and overwrite old crc
            int crc = ~crc32(crc32(-1, data, typeStart, 4), data, dataStart, chunkLen);
            writeInt(data, i, crc);
        }
        return remove;
    }

    /**
     * Table-driven CRC-32 with the reflected polynomial 0xEDB88320. Callers start from -1 and
     * invert the final value.
     */
    private static int crc32(int crc, byte[] buf, int pos, int len) {
        if (Main.crcTable == null) {
            Main.crcTable = new int[256];
            int c;
            int i = 256;
            while (--i >= 0) {
                c = i;
                for (int k = 0; k < 8; k++) {
                    final boolean lowBit = (c & 1) > 0;
                    c = c >>> 1;
                    if (lowBit) {
                        c = c ^ 0xEDB88320;
                    }
                }
                Main.crcTable[i] = c;
            }
        }
        while (--len >= 0) {
            final int idx = crc ^ buf[pos++];
            // Masking after the xor drops the sign extension of the byte.
            final int i = idx & 0xFF;
            crc = Main.crcTable[i] ^ (crc >>> 8);
        }
        return crc;
    }
}
