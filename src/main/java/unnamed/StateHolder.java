/*
 * Holds one ShortArrayKey, created with the holder.
 */
package unnamed;

public final class StateHolder {
    public ShortArrayKey state = new ShortArrayKey();
}
