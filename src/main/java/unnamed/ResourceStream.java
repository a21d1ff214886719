/*
 * Serves entries of packed resource files as bounded InputStreams. The first instance loads the
 * "/index" table into static arrays. locateEntry turns an index into a pack number, start offset
 * and length. The constructor then opens "/df<pack>_<variant>" and skips to the start. close
 * leaves the underlying stream open and parks it with its position, so a later entry further on in
 * the same pack skips forward instead of reopening the file. The static helpers read a whole
 * entry, decode a bitmap or hand a path to GameSystem.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceStream extends InputStream {
    /**
     * Set when loadIndex ends, even after an IOException, so the index is read at most once.
     */
    private static boolean loaded;
    private static int entryCount;
    private static int columns;
    private static int[] keys;
    /**
     * Per entry, colCount + 1 offsets; locateEntry uses column 0 as an end bound.
     */
    private static int[][] offsets;
    private static int rowCount;
    private static boolean[][] presence;
    private static int[] rowOffsets;
    private static int[][] rowValues;

    /**
     * The parked stream, stored with the pack, variant and absolute position it was left at.
     */
    private static InputStream cachedStream;
    private static int cachedPack = -1;
    private static int cachedPos = -1;
    private static int cachedVariant = -1;

    private InputStream stream;
    private int readPos = 0;
    private int offset;
    private int length;
    private int packIndex;
    private int variant;
    private String resourcePath;

    static {
        byte[] tag = new byte[4];
        tag[0] = 80;
        tag[1] = 76;
        tag[2] = 84;
        tag[3] = 69;
    }

    /**
     * Assembles byteCount bytes, least significant first; e.g. 0x34 then 0x12 with count 2 give
     * 0x1234.
     */
    private static int readLittleEndian(InputStream stream, int byteCount) throws IOException {
        int result = 0;
        int bitCount = byteCount << 3;

        for(int shift = 0; shift < bitCount; shift += 8) {
            result |= (stream.read() & 255) << shift;
        }

        return result;
    }

    /**
     * Layout, all little-endian: a skipped byte, a 2-byte entry count, the value width in bytes
     * and the column count. Each entry then has a 2-byte key, colCount + 1 values and one skipped
     * value. Next comes a 2-byte row count, and each row has a presence bitmask, a start offset
     * and one value per set bit.
     */
    private static void loadIndex() {
        InputStream indexStream = ((Object)SDKMIDlet.instance).getClass().getResourceAsStream("/index");

        try {
            readLittleEndian(indexStream, 1);
            entryCount = readLittleEndian(indexStream, 2);
            int valueWidth = readLittleEndian(indexStream, 1);
            columns = readLittleEndian(indexStream, 1);
            int count = entryCount;
            int colCount = columns;
            keys = new int[count];
            offsets = new int[count][colCount + 1];

            int bytesPerRow;
            for(int entry = 0; entry < count; ++entry) {
                keys[entry] = readLittleEndian(indexStream, 2);

                for(bytesPerRow = 0; bytesPerRow < colCount + 1; ++bytesPerRow) {
                    offsets[entry][bytesPerRow] = readLittleEndian(indexStream, valueWidth);
                }

                readLittleEndian(indexStream, valueWidth);
            }

            int rows = rowCount = readLittleEndian(indexStream, 2);
            // The bitmask rounds up to whole bytes; e.g. 10 columns need 2.
            bytesPerRow = colCount / 8;
            if(colCount % 8 > 0) {
                ++bytesPerRow;
            }

            presence = new boolean[rows][colCount];
            rowOffsets = new int[rows];
            rowValues = new int[rows][];

            for(int row = 0; row < rows; ++row) {
                int bits = readLittleEndian(indexStream, bytesPerRow);
                int presentCount = 0;

                for(int col = 0; col < colCount; ++col) {
                    boolean[] rowPresence = presence[row];
                    boolean present;
                    if((bits & 1 << col) != 0) {
                        present = true;
                    } else {
                        present = false;
                    }

                    rowPresence[col] = present;
                    if(presence[row][col]) {
                        ++presentCount;
                    }
                }

                rowOffsets[row] = readLittleEndian(indexStream, valueWidth);
                rowValues[row] = new int[presentCount];
                int writeIdx = 0;

                for(int cellCol = 0; cellCol < colCount; ++cellCol) {
                    if(presence[row][cellCol]) {
                        rowValues[row][writeIdx++] = readLittleEndian(indexStream, valueWidth);
                    }
                }
            }
        } catch (IOException ignored) {
        }

        try {
            indexStream.close();
        } catch (IOException ignored) {
        }

        loaded = true;
    }

    /**
     * Returns pack, start offset, length and variant, the last always 0. The pack is the first
     * position after 0 whose key reaches index while the previous key is below it, else 0; e.g.
     * keys {0, 10, 20} send index 15 to 2 and index 0 to 0.
     */
    private static int[] locateEntry(int key) {
        int rowOffset = rowOffsets[key];
        int[] keyArr = keys;
        int entry = 0;

        int length;
        for(length = 0; length < entryCount; ++length) {
            if(keyArr[length] >= key && length > 0 && keyArr[length - 1] < key) {
                entry = length;
                break;
            }
        }

        length = 0;
        // An exact key match ends the entry at that key's column-0 offset. Otherwise it ends at
        // the next row's start, and the last row gets length 0.
        if(key == keyArr[entry]) {
            length = offsets[entry][0] - rowOffset;
        } else {
            ++key;
            if(key < rowCount) {
                length = rowOffsets[key] - rowOffset;
            }
        }

        int[] result = new int[4];
        result[0] = entry;
        result[1] = rowOffset;
        result[2] = length;
        result[3] = 0;
        return result;
    }

    /**
     * Closes and drops the parked stream, so the next constructor opens its pack afresh.
     */
    public static void releaseCached() {
        if(ResourceStream.cachedStream != null) {
            try {
                ResourceStream.cachedStream.close();
            } catch(IOException ignored) {
            }

            ResourceStream.cachedStream = null;
        }
    }

    /**
     * Sizes the array from the entry length and reads once; any IOException gives null.
     */
    public static byte[] readEntry(int index) {
        try {
            ResourceStream entry = new ResourceStream(index);
            byte[] data = new byte[entry.length];
            entry.read(data);
            entry.close();
            return data;
        } catch(IOException ex) {
            return (byte[])null;
        }
    }

    /**
     * Drops one leading slash before the GameSystem lookup; a path whose first character cannot be
     * read passes through as given.
     */
    public static byte[] loadFile(String path) {
        try {
            if(path.charAt(0) == 47) {
                path = path.substring(1);
            }
        } catch(Exception ignored) {
        }

        return GameSystem.readResource(path);
    }

    /**
     * The stream is parked in finally even when decoding throws, and any Throwable yields null.
     */
    public static Bitmap loadBitmap(int index) {
        try {
            ResourceStream entry = new ResourceStream(index);
            Bitmap bitmap;
            try {
                bitmap = Factory.newImageFromStream(entry);
            } finally {
                entry.close();
            }
            return bitmap;
        } catch (Throwable t) {
            return null;
        }
    }

    public ResourceStream(int index) throws IOException {
        if(!loaded) {
            loadIndex();
        }

        int[] info = locateEntry(index);
        packIndex = info[0];
        offset = info[1];
        this.length = info[2];
        variant = info[3];
        resourcePath = new StringBuffer().append("/df").append(packIndex).append("_").append(variant).toString();
        // Reuse needs the same pack and variant and a position not past offset; e.g. parked at 300
        // with offset 500 skips 200. Taking the reference clears cachedStream, so only this
        // instance holds it.
        if(cachedStream != null && packIndex == cachedPack && variant == cachedVariant && cachedPos <= offset) {
            stream = cachedStream;
            cachedStream = null;
            Factory.skipBytes(stream, (long)(offset - cachedPos));
        } else {
            stream = ((Object)SDKMIDlet.instance).getClass().getResourceAsStream(resourcePath);
            if(offset > 0) {
                Factory.skipBytes(stream, (long)offset);
            }
        }
        readPos = 0;
    }

    /**
     * Closes a different parked stream, then parks this one; cachedPos is the absolute position,
     * offset plus bytes consumed.
     */
    public final void close() throws IOException {
        if(cachedStream != null && cachedStream != stream) {
            cachedStream.close();
        }

        cachedStream = stream;
        cachedPack = packIndex;
        cachedPos = offset + readPos;
        cachedVariant = variant;
    }

    public final int read() throws IOException {
        // Reads stop at the entry length even though the pack file goes on.
        if(readPos >= length) {
            return -1;
        } else {
            ++readPos;
            return stream.read();
        }
    }

    public final int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public final int read(byte[] buffer, int off, int len) throws IOException {
        if(readPos >= length) {
            return -1;
        } else {
            int count = len;
            if(readPos + len > length) {
                count = length - readPos;
            }

            int n;
            if((n = Factory.readBytes(stream, buffer, off, count)) != -1) {
                readPos += n;
            }

            return n;
        }
    }

    public final int getLength() {
        return length;
    }

    public final int available() {
        return length - readPos;
    }

    public final long skip(long count) throws IOException {
        long skipped;
        // readPos grows by what was skipped, keeping available() and the parked position in step.
        if((skipped = Factory.skipBytes(stream, count)) > 0L) {
            readPos = (int)((long)readPos + skipped);
        }

        return skipped;
    }

    /**
     * Reopens the pack file, because the shared stream may already have moved past offset. The
     * stream it replaces is closed unless it is the shared one.
     */
    public final void reset() throws IOException {
        if(stream != cachedStream) {
            stream.close();
        }

        stream = ((Object)SDKMIDlet.instance).getClass().getResourceAsStream(resourcePath);
        Factory.skipBytes(stream, (long)offset);
        readPos = 0;
    }
}
