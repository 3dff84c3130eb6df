/*
 * Draws text with bitmap fonts. Each glyph is cut from a sheet image by clipping to the glyph's
 * cell and shifting the sheet so that the glyph lands at the pen position. encodeText turns a
 * string into single-byte codes, mapChar turns each byte into a char code or 65535 when there is
 * no glyph, and glyphIndex turns that code into an index into glyphOffsets and glyphWidths. The
 * pen advances by the glyph's width, by 3 for a space and by 1 for a code with no glyph. mode
 * chooses between glyphImage and altImage and persists between calls, because control bytes 25 and
 * 26 change it in the middle of a text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer {
    public Image glyphImage;
    public int spacing;
    public int baseline;
    public MailList mailList;
    /**
     * The x position of each glyph within its sheet row. Every 32 entries restart at 0, one group
     * for each row of lineHeight pixels.
     */
    short[] glyphOffsets = {0, 2, 6, 12, 18, 26, 32, 35, 38, 41, 45, 51, 54, 52, 59, 
            64, 69, 73, 78, 83, 88, 93, 98, 103, 108, 113, 115, 118, 123, 128, 133, 
            138, 0, 6, 12, 19, 25, 31, 36, 43, 49, 51, 56, 62, 67, 75, 
            82, 89, 95, 102, 108, 114, 120, 127, 133, 141, 148, 154, 160, 163, 168, 171, 
            175, 181, 0, 5, 10, 15, 20, 25, 29, 34, 39, 41, 44, 49, 51, 59, 
            64, 69, 74, 79, 84, 89, 93, 98, 104, 112, 118, 124, 129, 133, 135, 139, 
            145, 153, 0, 6, 12, 18, 23, 30, 36, 44, 49, 55, 61, 67, 73, 81, 
            87, 94, 100, 106, 113, 119, 125, 133, 140, 147, 153, 161, 170, 177, 183, 188, 
            195, 202, 0, 5, 10, 15, 19, 26, 31, 39, 43, 48, 53, 58, 63, 69, 
            74, 79, 84, 89, 94, 100, 106, 114, 120, 125, 130, 138, 147, 153, 159, 164, 
            169, 176, 0, 5, 8, 17
    };
    public byte[] glyphWidths = {2, 4, 6, 6, 8, 6, 3, 3, 3, 4, 6, 3, 5, 2, 5, 
            5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 2, 3, 5, 5, 5, 
            5, 8, 6, 6, 7, 6, 6, 5, 7, 6, 2, 5, 6, 5, 8, 
            7, 7, 6, 7, 6, 6, 6, 7, 6, 8, 7, 6, 6, 3, 5, 
            3, 4, 6, 3, 5, 5, 5, 5, 5, 4, 5, 5, 2, 3, 5, 
            2, 8, 5, 5, 5, 5, 5, 5, 4, 5, 6, 8, 6, 6, 5, 
            4, 2, 4, 6, 8, 5, 6, 6, 6, 5, 7, 6, 8, 5, 6, 
            6, 6, 6, 8, 6, 7, 6, 6, 7, 6, 6, 8, 7, 7, 6, 
            8, 9, 7, 6, 5, 7, 7, 8, 5, 5, 5, 4, 7, 5, 8, 
            4, 5, 5, 5, 5, 6, 5, 5, 5, 5, 5, 6, 6, 8, 6, 
            5, 5, 8, 9, 6, 6, 5, 5, 7, 5, 5, 3, 9
    };
    public byte mode;
    public Image altImage;
    public String imagePath;

    public TextRenderer(MailList mailList, String imagePath) {
        try {
            mode = 0;
            // If this load throws, imagePath and altImage stay null.
            glyphImage = Image.createImage(imagePath);
            this.imagePath = imagePath;
            altImage = Image.createImage("/f20.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // control codes 25 and 26 switch between the two glyph sheets
    public char mapChar(byte b) {
        char ch = (char) b;
        // A negative byte becomes 255 + b, so -64 becomes 191 and -1 becomes 254.
        if (b < 0) ch = (char) (255 + b);
        if (ch == 25) mode = 0;
        if (ch == 26) mode = 1;
        // 65535 read as a short is -1, which is the value callers test for.
        if (ch < 32) return (char) 65535;
        if (ch > 125 && ch < 191) return (char) 65535;
        if (ch > 255) return (char) 65535;
        return ch;
    }

    public short drawChar(Graphics g, byte b, short x, short y) {
        char chIdx = mapChar(b);
        // A code with no glyph, including the control codes 25 and 26, advances the pen by one
        // pixel and draws nothing.
        if ((short) chIdx == -1) return (short) (x + 1);
        if (chIdx == 32) return (short) (x + 3);
        short imgIndex = glyphIndex(chIdx);
        // The clip limits drawing to one cell, glyphWidths wide and lineHeight tall. The sheet is
        // shifted left by the glyph's offset and up by its row, imgIndex / 32 rows of lineHeight
        // each.
        g.setClip(x, y, glyphWidths[imgIndex], lineHeight);
        if (mode == 0)
            g.drawImage(glyphImage, (short) (x - glyphOffsets[imgIndex]), (short) (y -
                    (imgIndex / 32) * lineHeight), Graphics.TOP | Graphics.LEFT
            );
        else if (mode == 1)
            g.drawImage(altImage, (short) (x - glyphOffsets[imgIndex]), (short) (y -
                    (imgIndex / 32) * lineHeight), Graphics.TOP | Graphics.LEFT
            );
        return (short) (x + glyphWidths[imgIndex]);
    }

    public short glyphIndex(char ch) {
        short off = (short) (ch - 33);
        // Codes 33 to 190 index from 0, so '!' gives 0. Codes from 191 upward subtract 95, so 191
        // gives 96.
        if (ch >= '\u00bf') return (short) (ch - 95);
        return off;
    }

    public int measureText(String str) {
        if (str == null) return 0;
        int width = 0;
        byte[] chars = encodeText(str);
        short i = 0;
        for (short l = (short) chars.length; i < l; i++) {
            char chIdx = mapChar(chars[i]);
            // One code with no glyph makes the whole text measure 0. The control bytes 25 and 26
            // also change mode while measuring.
            if ((short) chIdx == -1) return 0;
            if (chIdx == 32) {
                width += 3;
                continue;
            }
            short imgIndex = glyphIndex(chIdx);
            width += glyphWidths[imgIndex];
        }
        return width;
    }

    public byte charWidth(byte chr) {
        char chIdx = mapChar(chr);
        // Returns -1 for a code with no glyph, unlike a space, which returns 3.
        if ((short) chIdx == -1) return -1;
        if (chIdx == 32) return 3;
        short imgIndex = glyphIndex(chIdx);
        return glyphWidths[imgIndex];
    }

    public short drawText(String str, short x, short y) {
        if (str == null) return x;
        byte[] chars = encodeText(str);
        short i = 0;
        for (short l = (short) chars.length; i < l; i++)
            x = drawChar(MailList.backBuffer.getGraphics(), chars[i], x, y);
        return x;
    }

    public short drawTextWithMode(String str, short x, short y, byte md) {
        // When str is null, the method returns here before mode is set back to 0.
        mode = md;
        if (str == null) return x;
        byte[] chars = encodeText(str);
        short i = 0;
        for (short l = (short) chars.length; i < l; i++)
            x = drawChar(MailList.backBuffer.getGraphics(), chars[i], x, y);
        mode = 0;
        return x;
    }

    public void drawBytes(byte data[], short x, short y) {
        if (data == null) return;
        short i = 0;
        for (short l = (short) data.length; i < l; i++) {
            // Locks the back buffer for each character separately, not for the whole run.
            synchronized (MailList.backBuffer) {
                x = drawChar(MailList.backBuffer.getGraphics(), data[i], x, y);
            }
        }
    }

    public void drawTextOn(String str, Graphics g, short x, short y) {
        if (str == null) return;
        byte[] chars = encodeText(str);
        short i = 0;
        for (short l = (short) chars.length; i < l; i++)
            x = drawChar(g, chars[i], x, y);
    }

    /**
     * The height of a drawn glyph cell and also the height of one sheet row.
     */
    public static byte lineHeight = 10;

    // maps Cyrillic letters to single-byte glyph codes
    public static byte[] encodeText(String str) {
        char[] chars = str.toCharArray();
        byte[] buf = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            // Letters from 1040 to 1103 become codes 192 to 255. For example, 1040 gives 192,
            // which is the byte -64, and mapChar turns that into 191, glyph index 96. Any other
            // char keeps only its low 8 bits.
            if (chars[i] >= 1040 && chars[i] <= 1103) buf[i] = (byte) (chars[i] - 848);
            else buf[i] = (byte) chars[i];
        }
        return buf;
    }
}
