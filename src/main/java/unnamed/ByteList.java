package unnamed;

/**
 * Growable byte buffer: count bytes of data are used, and it grows by at least growBy bytes.
 */
public final class ByteList {
    public byte[] data;
    /**
     * Bytes in use from the start of data; the rest is spare room.
     */
    public int count;
    /**
     * The smallest step data grows by.
     */
    public int growBy = 256;
}
