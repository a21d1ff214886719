/*
 * Holds four package-visible bytes and has no behaviour of its own.
 */
package unnamed;

public final class ByteQuad {
    byte first;
    byte second;
    byte third;
    byte fourth;
}
