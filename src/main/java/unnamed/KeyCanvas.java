/*
 * Sets up the game at construction. It calls GameSystem.setKeyBindingSystem for five ids, clears
 * keys, fills scratchA, and turns on the resources and vibration flags. It then creates the
 * TextMap, the GameCanvas2 scene and a GameScreen driver on that scene, starts the driver and
 * stores the current time in lastTime.
 */
package unnamed;

// Top-level game canvas that initializes the engine key mappings, menu state,
// and the game screen driver.
public final class KeyCanvas extends Engine {
    public InputListener2 driver;

    public TextMap textMap;
    public GameCanvas2 scene;
    public boolean paused;
    public long startTime;
    public long lastTime;
    public long totalTime;


    public KeyCanvas() {
        GameSystem.setKeyBindingSystem(9, 0, this);
        GameSystem.setKeyBindingSystem(7, 0, this);
        GameSystem.setKeyBindingSystem(13, 0, this);
        GameSystem.setKeyBindingSystem(14, 0, this);
        GameSystem.setKeyBindingSystem(10, 0, this);
        GameSystem.clearKeys(this);

        short i = 0;
        while (i < 149) {
            // Each zero entry among the first 149 becomes its own index, so entry i holds i unless
            // it was already set.
            if (scratchA[i] == 0) {
                scratchA[i] = i;
            }
            i++;
        }

        GameSystem.getResources().active = true;
        TaskData vibration = GameSystem.getVibration().data;
        if (!vibration.enabled) {
            vibration.enabled = true;
        }

        this.textMap = new TextMap();
        this.scene = new GameCanvas2();
        this.driver = new GameScreen(this.scene);
        this.driver.start();
        this.lastTime = System.currentTimeMillis();
    }
}
