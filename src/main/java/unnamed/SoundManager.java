package unnamed;

import java.util.Vector;

// Lazily created sound state manager kept by the TextMap
public final class SoundManager {
    /**
     * Initialised before the constructor body, so the channel must exist when the first instance
     * is created.
     */
    private Painter channel = GameSystem.getFirstChannel(GameSystem.getChannels());
    private Vector entries;
    private InputListener2 listener;
    private boolean enabled;

    private int currentIndex;

    public SoundManager() {
        this.entries = new Vector();
        this.enabled = true;
        this.currentIndex = -1;
    }

    // Singleton accessor: return manager, creating it lazily on first access
    public static SoundManager get() {
        SoundManager manager;

        TextMap textMap = GameSystem.getKeyTable();

        if (textMap.soundManager == null) {
            textMap.soundManager = new SoundManager();
        }

        manager = textMap.soundManager;
        return manager;
    }

    // Set the listener that supplies the sound data
    public final void setListener(InputListener2 listener) {
        this.listener = listener;
    }

    // Load the sound with this id through the listener unless it is already stored
    public final void add(int soundId) {
        if (indexOf(soundId) != -1) {
            return;
        }

        // setListener must have run first. The id is later matched against MediaNode.id.
        MediaNode node = new MediaNode(this.listener.loadResource(soundId), soundId);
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
            stop();
        }
    }

    // Select mode: 0 or 1 sets looping=false, other values set looping=true
    public final void setLooping(int mode) {
        boolean looping = mode == 0 || mode == 1 ? false : true;

        GameSystem.setLooping(looping, this.channel);
    }

    // Query whether the channel is currently playing by calling GameSystem.isPlaying(channel)
    public final boolean isPlaying() {
        return GameSystem.isPlaying(this.channel);
    }

    // Play the sound with this id, loading it if needed
    public final void play(int soundId) {
        if (!isEnabled()) {
            return;
        }

        // Stops the current sound before the next one starts.
        stop();
        // Ensures indexOf below finds the entry.
        add(soundId);

        // The player is only reassigned for a new id. Replaying the same id reuses it.
        if (soundId != this.currentIndex) {
            int entryIndex = this.indexOf(soundId);
            GameSystem.assignPlayer(((MediaNode) this.entries.elementAt(entryIndex)).next, this.channel);
            this.currentIndex = soundId;
        }

        GameSystem.processChannel(this.channel);
    }

    // Stop the currently active sound, if any
    public final void stop() {
        int activeIndex;

        // currentIndex is never reset here, so a stopped sound stays current.
        if (this.currentIndex == -1) {
            return;
        }

        activeIndex = this.currentIndex;

        if (this.currentIndex != activeIndex) {
            return;
        }

        GameSystem.stopPlayback(this.channel);
    }

    /**
     * Vibrates for 400 ms when vibration is enabled; the stored sounds are not touched.
     */
    public static void vibrate() {
        GameSystem.buzz(GameSystem.getVibration());
    }

    // Find the index of the first entry whose id matches soundId
    // Returns -1 if not found
    private int indexOf(int soundId) {
        int i = 0;

        while (i < this.entries.size()) {
            if (((MediaNode) this.entries.elementAt(i)).id == soundId) {
                return i;
            }

            i++;
        }

        return -1;
    }
}
