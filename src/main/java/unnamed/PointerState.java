/*
 * Last pointer position and the flag that lets pointer commands through.
 */
package unnamed;

public final class PointerState {
    public short[] position = new short[2];
    public boolean active;
}
