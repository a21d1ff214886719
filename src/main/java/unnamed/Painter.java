package unnamed;

public final class Painter {
    public short value;
    public Painter child;
    public Painter sibling;
    public short depth;
    public short alpha;
    public MediaNode first;
    public MediaNode second;
    public MediaNode[] slots;
    public int[] ids;
    public int count;
    public boolean visible;
    public boolean dirty;
    public Painter[] children;

    public Painter() {
    }

    /**
     * Type 1 builds a type-3 sibling and becomes GameSystem.gameState.painter during construction.
     * It also gets one type-0 child, which itself builds a type-2 child. Types other than 1, 2 and
     * 3 build a type-2 child.
     */
    public Painter(int type) {
        this.value = (short) type;
        switch (type) {
            case 1:
                this.children = null;
                this.depth = 255;
                this.sibling = new Painter(3);
                this.alpha = GameSystem.getVolume(this);
                GameSystem.gameState.painter = this;
                int i = 0;
                Painter[] arr = new Painter[1];
                while (i <= 0) {
                    arr[0] = new Painter(0);
                    i++;
                }
                this.children = arr;
                break;
            default:
                this.child = new Painter(2);
                break;
            case 2:
                this.depth = 255;
                break;
            case 3:
                // One entry per channel.
                this.slots = new MediaNode[GameSystem.slotCount];
                this.ids = new int[GameSystem.slotCount];
                break;
        }

    }
}
