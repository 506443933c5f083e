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
    
    public final int stringHeight(final String s) {
        final char[] charArray = s.toCharArray();
        final int length = s.length();
        int n = 0;
        int n3;
        for (int i = 0; i < length; ++i) {
            final int findGlyph;
            if ((findGlyph = this.findGlyph(charArray[i])) >= 0 && (n3 = this.glyphHeight[findGlyph] + this.glyphYOffset[findGlyph]) > n) {
                n = n3;
            }
        }
        return n;
    }
    
    private int measureChars(final char[] array, int n, int i) {
        int n2 = i;
        final int n3 = 0;
        i = n;
        n = n2;
        int n4 = n3;
        while (--n >= 0) {
            n4 = n4 + this.charWidth(array[i]) + ((n != 0) ? this.letterSpacing : 0);
            ++i;
        }
        return n4;
    }
    
    public final int charWidth(final char c) {
        int n = this.spaceWidth;
        if (c != ' ') {
            final int findGlyph;
            if ((findGlyph = this.findGlyph(c)) < 0) {
                n = this.currentWidth;
            }
            else {
                n = this.glyphWidth[findGlyph];
            }
        }
        return n;
    }
    
    // Hashed lookup with linear probing that wraps around the glyph table.
    private int findGlyph(final int n) {
        int i = n & this.hashMask;
        int n2 = this.glyphCount;
        while (true) {
            if (i >= this.glyphCount) {
                i = 0;
            }
            if (this.charCodes[i] == n) {
                return i;
            }
            if (n2 == 0) {
                break;
            }
            ++i;
            --n2;
        }
        return -1;
    }
    
    public final void drawString(final Graphics graphics, final String s, final int n, final int n2, final int n3) {
        this.drawChars(graphics, s.toCharArray(), n, n2, n3);
    }
    
    public final void drawChars(final Graphics graphics, final char[] array, int n, int n2, final int n3) {
        if ((n3 & 0x2B) > 0) {
            final int measureChars = this.measureChars(array, 0, array.length);
            if ((n3 & 0x8) > 0) {
                n -= measureChars;
            }
            else if ((n3 & 0x1) > 0) {
                n -= measureChars / 2;
            }
            if ((n3 & 0x20) > 0) {
                n2 -= this.lineHeight;
            }
            else if ((n3 & 0x2) > 0) {
                n2 -= this.lineHeight / 2;
            }
        }
        this.renderChars(graphics, array, n, n2);
    }
    
    public final void renderChars(final Graphics graphics, final char[] array, int n, final int n2) {
        for (int i = 0; i < array.length; ++i) {
            final char c = array[i];
            int n6;
            if (c == ' ') {
                n6 = n + this.spaceWidth;
            }
            else {
                final int findGlyph;
                if ((findGlyph = this.findGlyph(c)) < 0) {
                    n6 = n + this.currentWidth;
                }
                else {
                    final int width = this.glyphWidth[findGlyph];
                    final int height = this.glyphHeight[findGlyph];
                    final short n7 = this.glyphX[findGlyph];
                    final short n8 = this.glyphY[findGlyph];
                    graphics.drawRegion(this.fontImage, n7, n8, width, height, 0, n, n2 + this.glyphYOffset[findGlyph], 20);
                    n6 = n + width;
                }
            }
            n = n6 + this.letterSpacing;
        }
    }
    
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
                    final int n = this.glyphWidth[findGlyph];
                    if (n > this.currentWidth) {
                        this.currentWidth = n;
                    }
                }
            }
        }
    }
    
    public final int getLineY(final int n) {
        int lineHeight = 0;
        if (n > 0) {
            lineHeight = this.lineHeight;
        }
        if (n > 1) {
            lineHeight += this.lineSpacing * (n - 1);
        }
        return lineHeight;
    }
}
