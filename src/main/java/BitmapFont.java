/*
 * Loads a proportional bitmap font from a packed resource, then measures and draws text with it.
 * The constructor fills parallel per-glyph arrays and an atlas image, and findGlyph turns a
 * character into an index into those arrays; every measuring and drawing method goes through it.
 * Spaces use spaceWidth and characters without a glyph use currentWidth, which updateWidth can
 * change, so measuring and drawing agree while it is set.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    public int letterSpacing;
    public int spaceWidth;
    public int lineSpacing;
    private int defaultWidth;
    public int lineHeight;
    private char[] charCodes;
    private short hashMask;
    private int glyphCount;
    private short[] glyphX;
    private short[] glyphY;
    private byte[] glyphWidth;
    private byte[] glyphHeight;
    private byte[] glyphYOffset;
    private Image fontImage;
    private int originX;
    private int currentWidth;
    private char[] currentText;

    /**
     * Resource layout, in order: one ignored byte, five signed metric bytes, a modified-UTF-8
     * string whose characters are the glyph codes, a short hash mask, one 7-byte record per code
     * (short x, short y, byte width, byte height, byte vertical offset), then a short byte count
     * and the encoded image. Any exception ends loading and leaves the remaining fields unset.
     */
    public BitmapFont(final String fntFile) {
        this.originX = 0;
        this.currentText = null;
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(fntFile));
            dataInputStream.readByte();
            this.letterSpacing = dataInputStream.readByte();
            this.spaceWidth = dataInputStream.readByte();
            this.lineSpacing = dataInputStream.readByte();
            this.defaultWidth = dataInputStream.readByte();
            this.lineHeight = dataInputStream.readByte();
            this.currentWidth = this.defaultWidth;
            this.charCodes = dataInputStream.readUTF().toCharArray();
            this.hashMask = dataInputStream.readShort();
            // Glyph i is described by entry i of every per-glyph array, so all of them share the
            // length of the code string.
            this.glyphCount = this.charCodes.length;
            this.glyphX = new short[this.glyphCount];
            this.glyphY = new short[this.glyphCount];
            this.glyphWidth = new byte[this.glyphCount];
            this.glyphHeight = new byte[this.glyphCount];
            this.glyphYOffset = new byte[this.glyphCount];
            for (int i = 0; i < this.glyphCount; ++i) {
                this.glyphX[i] = dataInputStream.readShort();
                this.glyphY[i] = dataInputStream.readShort();
                this.glyphWidth[i] = dataInputStream.readByte();
                this.glyphHeight[i] = dataInputStream.readByte();
                this.glyphYOffset[i] = dataInputStream.readByte();
            }
            final byte[] array = new byte[dataInputStream.readShort()];
            dataInputStream.readFully(array);
            this.fontImage = Image.createImage(array, 0, array.length);
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }
    
    public final int stringWidth(final String s) {
        return this.measureChars(s.toCharArray(), 0, s.length());
    }
    
    /**
     * Glyph height plus vertical offset, maximised over characters whose findGlyph is not
     * negative; other characters add nothing, so a string with no glyphs gives 0.
     */
    public final int stringHeight(final String s) {
        final char[] charArray = s.toCharArray();
        final int length = s.length();
        int maxHeight = 0;
        int height;
        for (int i = 0; i < length; ++i) {
            final int findGlyph;
            if ((findGlyph = this.findGlyph(charArray[i])) >= 0 && (height = this.glyphHeight[findGlyph] + this.glyphYOffset[findGlyph]) > maxHeight) {
                maxHeight = height;
            }
        }
        return maxHeight;
    }
    
    /**
     * The parameters are swapped on entry, so the second argument is the start offset and the
     * third the count. letterSpacing goes between characters but not after the last: widths 5 and
     * 6 with spacing 1 give 5 + 1 + 6 = 12, and a count of 0 gives 0.
     */
    private int measureChars(final char[] array, int n, int i) {
        int count = i;
        i = n;
        n = count;
        int width = 0;
        while (--n >= 0) {
            width = width + this.charWidth(array[i]) + ((n != 0) ? this.letterSpacing : 0);
            ++i;
        }
        return width;
    }
    
    /**
     * A space measures spaceWidth even if it also has a glyph.
     */
    public final int charWidth(final char c) {
        int width = this.spaceWidth;
        if (c != ' ') {
            final int findGlyph;
            if ((findGlyph = this.findGlyph(c)) < 0) {
                width = this.currentWidth;
            }
            else {
                width = this.glyphWidth[findGlyph];
            }
        }
        return width;
    }
    
    // Hashed lookup with linear probing that wraps around the glyph table.
    private int findGlyph(final int c) {
        // The probe starts at the masked code and checks glyphCount + 1 slots, wrapping to 0 past
        // the end, so an absent character returns -1 instead of looping forever.
        int i = c & this.hashMask;
        int remaining = this.glyphCount;
        while (true) {
            if (i >= this.glyphCount) {
                i = 0;
            }
            if (this.charCodes[i] == c) {
                return i;
            }
            if (remaining == 0) {
                break;
            }
            ++i;
            --remaining;
        }
        return -1;
    }
    
    public final void drawString(final Graphics graphics, final String s, final int x, final int y, final int anchor) {
        this.drawChars(graphics, s.toCharArray(), x, y, anchor);
    }
    
    public final void drawChars(final Graphics graphics, final char[] array, int x, int y, final int anchor) {
        // 0x2B combines the Graphics HCENTER, VCENTER, RIGHT and BOTTOM bits; only these need the
        // text width, so left/top anchored text skips measuring. Right wins over horizontal centre
        // and bottom over vertical centre, and vertical shifts use lineHeight, not the drawn glyph
        // heights.
        if ((anchor & 0x2B) > 0) {
            final int width = this.measureChars(array, 0, array.length);
            if ((anchor & 0x8) > 0) {
                x -= width;
            }
            else if ((anchor & 0x1) > 0) {
                x -= width / 2;
            }
            if ((anchor & 0x20) > 0) {
                y -= this.lineHeight;
            }
            else if ((anchor & 0x2) > 0) {
                y -= this.lineHeight / 2;
            }
        }
        this.renderChars(graphics, array, x, y);
    }
    
    public final void renderChars(final Graphics graphics, final char[] array, int x, final int y) {
        for (int i = 0; i < array.length; ++i) {
            final char c = array[i];
            int nextX;
            if (c == ' ') {
                nextX = x + this.spaceWidth;
            }
            else {
                final int findGlyph;
                if ((findGlyph = this.findGlyph(c)) < 0) {
                    nextX = x + this.currentWidth;
                }
                else {
                    final int width = this.glyphWidth[findGlyph];
                    final int height = this.glyphHeight[findGlyph];
                    final short srcX = this.glyphX[findGlyph];
                    final short srcY = this.glyphY[findGlyph];
                    // Copies the glyph's atlas rectangle untransformed with a TOP|LEFT anchor,
                    // lowered by its vertical offset.
                    graphics.drawRegion(this.fontImage, srcX, srcY, width, height, 0, x, y + this.glyphYOffset[findGlyph], 20);
                    nextX = x + width;
                }
            }
            // Unlike measureChars, spacing is added after every character, including the last.
            x = nextX + this.letterSpacing;
        }
    }
    
    /**
     * Sets the width used for characters without a glyph to the widest glyph found in the text,
     * e.g. glyph widths 4, 7 and 5 give 7; characters without a glyph are skipped, so a text with
     * none gives 0, and null restores the file default.
     */
    public final void updateWidth(final char[] array) {
        this.currentText = array;
        if (array == null) {
            this.currentWidth = this.defaultWidth;
        }
        else {
            this.currentWidth = 0;
            for (int i = 0; i < this.currentText.length; ++i) {
                final int findGlyph;
                if ((findGlyph = this.findGlyph(array[i])) >= 0) {
                    final int width = this.glyphWidth[findGlyph];
                    if (width > this.currentWidth) {
                        this.currentWidth = width;
                    }
                }
            }
        }
    }
    
    public final int getLineY(final int line) {
        int y = 0;
        if (line > 0) {
            y = this.lineHeight;
        }
        if (line > 1) {
            y += this.lineSpacing * (line - 1);
        }
        return y;
    }
}
