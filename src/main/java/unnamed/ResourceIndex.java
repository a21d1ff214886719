/*
 * Declares one shared constant: an int array of two ids, 133 and 132.
 */
package unnamed;

public interface ResourceIndex {
    public int[] SOUND_IDS = {133, 132};
}
