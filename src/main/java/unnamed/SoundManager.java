package unnamed;

import java.util.Vector;

// Lazily created sound state manager kept by the TextMap
public final class SoundManager {
    /**
     * Initialised before the constructor body, so the channel must exist when the first instance
     * is created.
     */
    private Painter tree = GameSystem.getFirstChannel(GameSystem.getChannels());
    private Vector entries;
    private InputListener2 listener;
    private boolean enabled;

    private int currentIndex;

    public SoundManager() {
        this.entries = new Vector();
        this.enabled = true;
        this.currentIndex = -1;
    }

    // Singleton accessor: return cache, creating it lazily on first access
    public static SoundManager get() {
        SoundManager cache;

        TextMap self = GameSystem.getKeyTable();

        if (self.cache == null) {
            self.cache = new SoundManager();
        }

        cache = self.cache;
        return cache;
    }

    // Set the listener that supplies the sound data
    public final void setListener(InputListener2 listener) {
        this.listener = listener;
    }

    // Load the sound with this id through the listener unless it is already stored
    public final void add(int idx) {
        if (indexOf(idx) != -1) {
            return;
        }

        // setListener must have run first. The id is later matched against MediaNode.dataSize.
        MediaNode node = new MediaNode(this.listener.loadResource(idx), idx);
        this.entries.addElement(node);
    }

    // Query whether the sound manager is currently enabled
    public final boolean isEnabled() {
        return this.enabled;
    }

    // Set the enabled state, and deactivate immediately if disabled
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Enabling again does not restart anything.
        if (!enabled) {
            deactivate();
        }
    }

    // Select mode: 0 or 1 sets selected=false, other values set selected=true
    public final void select(int idx) {
        boolean selected = idx == 0 || idx == 1 ? false : true;

        GameSystem.setLooping(selected, this.tree);
    }

    // Query whether the tree is currently selected by calling GameSystem.isPlaying(tree)
    public final boolean isSelected() {
        return GameSystem.isPlaying(this.tree);
    }

    // Play the sound with this id, loading it if needed
    public final void activate(int idx) {
        if (!isEnabled()) {
            return;
        }

        // Stops the current sound before the next one starts.
        deactivate();
        // Ensures indexOf below finds the entry.
        add(idx);
        int activeIndex = idx;

        SoundManager self = this;
        // The player is only reassigned for a new id. Replaying the same id reuses it.
        if (activeIndex != self.currentIndex) {
            int arrIdx = self.indexOf(activeIndex);
            GameSystem.assignPlayer(((MediaNode) self.entries.elementAt(arrIdx)).next, self.tree);
            self.currentIndex = activeIndex;
        }

        GameSystem.processChannel(self.tree);
    }

    // Stop the currently active sound, if any
    public final void deactivate() {
        int activeIndex;

        // currentIndex is never reset here, so a stopped sound stays current.
        if (this.currentIndex == -1) {
            return;
        }

        activeIndex = this.currentIndex;

        SoundManager self = this;
        if (self.currentIndex != activeIndex) {
            return;
        }

        GameSystem.stopPlayback(self.tree);
    }

    /**
     * Vibrates for 400 ms when vibration is enabled; the stored sounds are not touched.
     */
    public static void clear() {
        GameSystem.buzz(GameSystem.getVibration());
    }

    // Find the index of the first entry whose id matches idx
    // Returns -1 if not found
    private int indexOf(int idx) {
        int i = 0;

        while (i < this.entries.size()) {
            if (((MediaNode) this.entries.elementAt(i)).dataSize == idx) {
                return i;
            }

            i++;
        }

        return -1;
    }
}
