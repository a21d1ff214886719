/*
 * Stores text as bytes in data, starting at offset, and reads, writes, joins and formats it. It
 * converts between the two-byte mode and the one-byte modes through the highCharCodes table of the
 * TextMap from GameSystem.getKeyTable. Of the buffers built here, a String gives a read-only
 * mode-1 buffer and a size gives an editable mode-0 one. Only editable buffers accept concat,
 * append, setCharAt and setLength. format and copy build new, non-editable buffers whose capacity
 * equals their length.
 */
package unnamed;

/**
 * Text buffer. The low six bits of flags hold the mode. Mode 0 stores two bytes per character,
 * high byte first. Other modes store one byte per character, and codes above 127 stand for
 * highCharCodes entries. Bit 0x80 marks a buffer that may be edited in place.
 */
public final class Effect {
    private Effect[] tempParts;

    public byte[] data;
    public int offset;
    public int length;
    public int capacity;
    public byte flags;

    public Effect() {
    }

    public Effect(String init) {
        // 65 is mode 1 plus bit 0x40, without the editable bit 0x80.
        this.flags = 65;
        this.length = init.length();
        this.capacity = this.length;
        this.offset = 0;
        this.data = new byte[this.capacity];

        int i = 0;
        while (i < this.data.length) {
            this.data[i] = 0;
            i++;
        }

        i = 0;
        while (i < this.length) {
            // Only the low byte of each char is kept, and charAt later reads a byte above 127 as a
            // highCharCodes index.
            this.data[i] = (byte) init.charAt(i);
            i++;
        }
    }

    public Effect(int size) {
        // As a byte, -64 is 0xC0: mode 0 with bits 0x80 and 0x40, so the buffer is editable and
        // data holds two bytes for each of size characters.
        this.flags = -64;
        this.data = new byte[size << 1];
        this.capacity = size;
        this.offset = 0;
        this.length = 0;
    }

    private boolean isEditable() {
        return (this.flags & 128) == 0 ? false : true;
    }


    public final Effect concat(Effect other) {
        if (!isEditable()) {
            return this;
        }

        byte thisMode = (byte) (this.flags & 63);
        byte thatMode = (byte) (other.flags & 63);

        // Accepted cases are the same mode, a mode-1 source, or a mode-0 destination, which widens
        // a one-byte source. Any other pair leaves this buffer unchanged.
        if (thatMode != thisMode && thatMode != 1 && thisMode != 0) {
            return this;
        }

        TextMap map = GameSystem.getKeyTable();
        int start = this.offset;
        // This is the byte position after the last character, and capacity is not checked here.
        // Example: mode 0 with length 3 writes from offset + 6, and a two-character source adds 4
        // bytes and makes length 5.
        int writePos = thisMode == 0 ? this.length << 1 : this.length;
        map.copyGlyphs(other.data, other.offset, this.data, start + writePos, (short) other.length, thatMode, thisMode);
        this.length = this.length + other.length;
        return this;
    }

    public final Effect append(String text) {
        if (!isEditable()) {
            return this;
        }

        int textLength = text.length();
        int end = this.length;

        this.length = this.length + textLength;
        int i = 0;
        while (i < textLength) {
            setCharAt(end + i, text.charAt(i));
            i++;
        }

        return this;
    }


    public final void setCharAt(int index, char ch) {
        if (!isEditable()) {
            return;
        }

        byte mode = (byte) (this.flags & 63);

        short value;
        // In a one-byte mode, a char above 127 is stored as 128 plus its position in highCharCodes,
        // found by binary search. charAt reverses this.
        if ((value = (short) ch) > 127 && mode != 0) {
            TextMap map = GameSystem.getKeyTable();
            short encoded = (short) GameSystem.binarySearch(map.highCharCodes, value, 0, 127, 128, map);
            value = (short) (encoded + 128);
        }

        int start = this.offset;
        int position = mode == 0 ? index << 1 : index;

        if (mode == 0) {
            // Mode 0 writes the high byte, then the low byte: index 2 with char 0x0141 sets
            // data[offset+4] to 0x01 and data[offset+5] to 0x41.
            this.data[start + position++] = (byte) (value >> 8);
        }

        this.data[start + position] = (byte) value;
    }


    public final char charAt(int index) {
        short glyph;
        // In mode 0 the two-byte value is the character itself, with no table lookup.
        if ((glyph = shortAt(index)) > 127 && (this.flags & 63) != 0) {
            return (char) GameSystem.getKeyTable().highCharCodes[glyph - 128];
        }

        return (char) glyph;
    }

    public final short shortAt(int index) {
        int mode = this.flags & 63;
        short value;

        // Mode 0: two-byte (high byte at even offset, low byte at odd)
        if (mode == 0) {
            int base = this.offset + (index << 1);
            value = (short) ((this.data[base] & 0xff) << 8 | this.data[base + 1] & 0xff);
        } else {
            value = (short) (this.data[this.offset + index] & 0xff);
        }

        return value;
    }


    public final Effect format(Effect[] args) {
        Effect result;
        int lengthAdjust;
        int sourceIdx;
        int i;
        short ch;

        lengthAdjust = 0;
        result = new Effect();
        // The result starts in the template's mode, and the first pass may switch it to 0 before
        // any bytes are written.
        result.flags = (byte) (this.flags & 63);
        result.offset = 0;

        // Parse the template string for placeholders of the form "\N" (where N is a
        // character from '0' to 'Z') or the literal "\\" escape, and compute lengthAdjust
        // as the total length delta between the template and the expanded result.
        // When an argument's mode differs from the template's (and is not mode 1),
        // the result falls back to mode 0 (two bytes per character).
        i = 0;
        while (i < this.length) {
            if (shortAt(i) == '\\') {
                i++;
                if (i < this.length) {
                    if ((ch = shortAt(i)) == '\\') {
                        lengthAdjust--;
                    } else if (ch >= 48 && ch <= 90) {
                        // '0' to 'Z' give argument indexes 0 to 42, so args needs an entry for
                        // each index used. A backslash followed by any other character is kept as
                        // is, and an escaped backslash turns two characters into one.
                        int argIndex = ch - 48;
                        if ((args[argIndex].flags & 63) != (result.flags & 63) && (args[argIndex].flags & 63) != 1) {
                            result.flags = 0;
                        }
                        // Example: template "HP \0" (length 5) with a two-character argument gives
                        // lengthAdjust 0 and a result length of 5.
                        lengthAdjust += args[argIndex].length - 2;
                    }
                }
            }
            i++;
        }

        result.flags |= 64;
        result.length = (short) (this.length + lengthAdjust);
        result.capacity = result.length;

        int bufferSize = (result.flags & 63) == 0 ? result.length << 1 : result.length;
        result.data = new byte[bufferSize];

        int outOffset = 0;
        i = 0;
        sourceIdx = 0;

        // This is the number of bytes per template character. It turns the character index
        // sourceIdx into a byte position in data.
        int sourceStride = (this.flags & 63) == 0 ? 2 : 1;

        while (i < this.length) {
            if (shortAt(i) == '\\') {
                int src = this.offset + sourceIdx * sourceStride;
                int run = i - sourceIdx;
                // Copies the literal run from sourceIdx up to this backslash. copyGlyphs returns
                // the bytes written in the result's mode, and that count advances outOffset.
                outOffset += GameSystem.getKeyTable().copyGlyphs(this.data, src, result.data, outOffset, (short) run, this.flags & 63, result.flags & 63);
                sourceIdx = i++;

                if (i < this.length) {
                    ch = shortAt(i);
                    if (ch == '\\') {
                        // Restarting the run at the second backslash keeps exactly one backslash.
                        // The i++ below then steps past it, so it does not start a new escape.
                        sourceIdx = i;
                    } else if (ch >= 48 && ch <= 90) {
                        int argIndex = ch - 48;
                        outOffset += GameSystem.getKeyTable().copyGlyphs(args[argIndex].data, args[argIndex].offset, result.data, outOffset, (short) args[argIndex].length, args[argIndex].flags & 63, result.flags & 63);
                        // Skips the backslash and the placeholder character, so neither reaches
                        // the output.
                        sourceIdx = i + 1;
                    }
                }
            }
            i++;
        }

        // Copies the text after the last escape, or the whole template when it has none.
        int src = this.offset + sourceIdx * sourceStride;
        int run = this.length - sourceIdx;
        GameSystem.getKeyTable().copyGlyphs(this.data, src, result.data, outOffset, (short) run, this.flags & 63, result.flags & 63);

        return result;
    }

    public final Effect formatWith(Effect arg) {
        if (tempParts == null) {
            tempParts = new Effect[1];
        }
        // The one-element array is reused between calls, so only placeholder \0 may appear in the
        // template.
        tempParts[0] = arg;

        return format(tempParts);
    }

    public final Effect formatWith(String arg) {
        if (tempParts == null) {
            tempParts = new Effect[1];
        }
        tempParts[0] = new Effect(arg);
        Effect result = format(tempParts);
        tempParts[0] = null;

        return result;
    }

    public final int length() {
        return this.length;
    }

    public final void setLength(int newLength) {
        if (!isEditable()) {
            return;
        }

        this.length = newLength;
    }

    public final String toString() {
        int i;
        StringBuffer result;

        result = new StringBuffer(this.length);
        i = 0;

        while (i < this.length) {
            // Each character passes through charAt, so one-byte codes above 127 come back as their
            // highCharCodes values.
            result.append(charAt(i));
            i++;
        }

        return result.toString();
    }

    public final Effect copy() {
        Effect result;
        int written;
        byte src1Mode;
        byte src2Mode;

        // This is an empty mode-1 buffer, so the rule below always keeps this buffer's mode and
        // the second copy adds no characters. The result is a duplicate that starts at offset 0.
        Effect other = new Effect("");

        src1Mode = (byte) (this.flags & 63);
        src2Mode = (byte) (other.flags & 63);

        result = new Effect();
        result.length = this.length + other.length;
        result.capacity = result.length;
        result.offset = 0;

        // Result mode: keep src1's mode if both sources agree or src2 is mode 1;
        // otherwise fall back to mode 0 (two bytes per character).
        if (src1Mode == src2Mode || src2Mode == 1) {
            result.flags = src1Mode;
        } else {
            result.flags = 0;
        }

        int bufferSize = (result.flags & 63) == 0 ? result.length << 1 : result.length;
        result.data = new byte[bufferSize];

        written = GameSystem.getKeyTable().copyGlyphs(this.data, this.offset, result.data, 0, (short) this.length, src1Mode, result.flags);
        GameSystem.getKeyTable().copyGlyphs(other.data, other.offset, result.data, written, (short) other.length, src2Mode, result.flags);

        // Only bit 0x40 is added, so the copy is not editable even when this buffer is.
        result.flags |= 64;
        return result;
    }
}
