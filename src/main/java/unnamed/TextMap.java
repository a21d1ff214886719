/*
 * Holds the character tables and font layout used for text. highCharCodes maps one-byte codes 128
 * to 255 to full character codes, and layout supplies widths, glyph lookup tables and the cursor
 * direction. copyGlyphs moves characters between Effect buffers. loadFont refills highCharCodes
 * from the "/charmap" resource and rebuilds the lookup that glyphFor uses for codes 128 to 255.
 * The instance also keeps the SoundManager that SoundManager.get creates.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

public final class TextMap {
    public int[] stack = null;
    public int[] cursor = null;
    public SoundManager soundManager;

    public short[] tempMap;
    public Task layout = new Task(6);
    public short[] highCharCodes = new short[128];
    public Graphics2 graphics;
    public boolean dirty;
    public boolean ready;
    public byte pageIndex;

    public byte[][] glyphRows;
    public int pageOffset;
    public byte[] glyphFlags;
    public int loadedMask;
    public byte[][] kernTable;
    public byte fontSize;
    public byte pageCount;
    public byte[] glyphWidths;
    public byte[] extraData;
    public short[] charWidths;
    public short[][] pairTable;
    public short[] codeTable;
    public short[][] glyphAttrs;
    public byte[] glyphIndex;
    public byte[] lineMask;
    public short[] charMap;
    public byte fontId;
    public byte fontStyle;


    public TextMap() {
        this.stack = new int[2];
        this.cursor = new int[4];
        this.pageIndex = 0;
    }

    // Copies count characters; returns the number of bytes written in the destination mode
    public final int copyGlyphs(byte[] src, int srcOffset, byte[] dest, int destOffset, short count, int srcMode, int destMode) {
        // byteCount is measured in the destination's unit, two bytes per character for mode 0 and
        // one otherwise; 3 characters into mode 0 gives 6.
        int byteCount = destMode == 0 ? count << 1 : count;
        if (srcMode != destMode && (srcMode != 1 || destMode == 0)) {
            // Widen single-byte characters to two bytes, mapping codes above 127 through the table
            int k = srcOffset;
            // Each source byte is one character here, so srcMode must be a one-byte mode.
            while (k < srcOffset + count) {
                short code;
                if ((code = (short) (src[k] & 255)) > 127) {
                    code = this.highCharCodes[code - 128];
                }

                dest[destOffset++] = (byte) (code >> 8);
                dest[destOffset++] = (byte) code;
                k++;
            }
        } else {
            // For the same mode, or a mode-1 source going into a one-byte mode, the bytes are
            // copied unchanged.
            System.arraycopy(src, srcOffset, dest, destOffset, byteCount);
        }

        return byteCount;
    }

    public final int widthOf(short ch) {
        int padding = this.layout.bytes[6] & 255;
        if (ch == -1) {
            // A value of -1 uses the width in bytes[5]; any other value indexes bytesB unsigned.
            // bytes[6] is added in both cases, so a width of 7 plus padding 1 gives 8.
            return (this.layout.bytes[5] & 255) + padding;
        }
        return (this.layout.bytesB[ch & 0xffff] & 255) + padding;
    }

    public final short glyphFor(short code, int second) {
        int length = this.layout.shortsB.length;
        if (second == 0) {
            // With second 0, the code is found by binary search in shortsB, and the match indexes
            // shortsC.
            return this.layout.shortsC[GameSystem.binarySearch(this.layout.shortsB, code, 0, length - 1, length, this)];
        }
        // Codes from 128 up only map when second matches glyphWidths[pageIndex]
        if (code >= 128 && second != this.glyphWidths[this.pageIndex]) {
            return -1;
        }
        // Otherwise shorts maps the code straight to a shortsC index; entries 128 to 255 are the
        // ones loadFont rebuilds.
        return this.layout.shortsC[this.layout.shorts[code] & 0xffff];
    }

    public final void moveCursor(int[] pos, int delta) {
        byte direction;
        // bytes[8] picks the axis and sign: 1 and 4 move x forward and back, and 2 and 8 move y.
        // Other values leave pos unchanged.
        if ((direction = this.layout.bytes[8]) == 1) {
            pos[0] += delta;
        } else if (direction == 4) {
            pos[0] -= delta;
        } else if (direction == 2) {
            pos[1] += delta;
        } else if (direction == 8) {
            pos[1] -= delta;
        }
    }

    public final void loadFont(byte fontNum) {
        byte font = 1;
        int fontsBefore = 0;

        while (font < fontNum) {
            // Counts the loaded fonts numbered 1 to fontNum - 1; bit 0 is never counted.
            if ((this.loadedMask & 1 << font) != 0) {
                fontsBefore++;
            }

            font++;
        }

        byte[] buf = new byte[2];

        // On a read error, the remaining highCharCodes entries keep their previous values.
        try {
            InputStream is = ((Object) SDKMIDlet.instance).getClass().getResourceAsStream("/charmap");
            // Each font takes 256 bytes, which is 128 two-byte codes. So with bits 1 and 3 set and
            // fontNum 4, 512 bytes are skipped.
            Factory.skipBytes(is, fontsBefore << 8);
            int i = 0;

            while (i < 128) {
                buf[0] = (byte) is.read();
                buf[1] = (byte) is.read();
                this.highCharCodes[i] = GameSystem.readShort(buf, 0);
                i++;
            }

            is.close();
        } catch (IOException ignored) {
        }

        // Rebuilds the lookup for codes 128 to 255 from the new highCharCodes and records the page in
        // bytes[11]. This is skipped when bit 0x4 of bytes[10] is set.
        if (this.layout.ownerB != null && (this.layout.bytes[10] & 4) == 0) {
            int w = this.layout.shortsB.length;
            int k = 128;
            int n = 256;

            while (k < n) {
                // shorts[k] receives the position of highCharCodes[k - 128] in shortsB, which
                // glyphFor later uses to index shortsC.
                this.layout.shorts[k] = (short) GameSystem.binarySearch(this.layout.shortsB, this.highCharCodes[k - 128], 0, w - 1, w, this);
                k++;
            }

            this.layout.bytes[11] = this.glyphWidths[this.pageIndex];
        }
    }

}
