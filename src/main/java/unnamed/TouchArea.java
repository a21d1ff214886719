package unnamed;

/**
 * A registered touch region; id is -1 while the slot is unused.
 */
public final class TouchArea {
    /**
     * -1 marks a free slot; any other value is a registered area.
     */
    public int id;
    public int x;
    public int y;
    public int width;
    public int height;
}
