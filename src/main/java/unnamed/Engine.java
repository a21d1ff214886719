/*
 * Abstract scene base whose constructor sets default flags and allocates two 149-entry short
 * buffers. It makes the new instance the shared game state's current scene, creates the background
 * Task(4) only when none exists yet, and stamps the creation time.
 */
package unnamed;

/**
 * シーンの基底クラス
 */
public abstract class Engine 
{
    public int stateIndex;
    public int slot; 
    public boolean ready;
    public boolean isVisible, isEnabled;
    public long frameTimes[]= null;
    public short scratchA[];
    public short scratchB[];
    public boolean isActive, isDirty;

    /**
    * コンストラクタ
    */
    public Engine()
    {
        isVisible = true;
        isEnabled = true;
        
        slot = 0;
        scratchA = new short[149];
        scratchB = new short[149];
        ready   = true;

        // The scene must be registered before Task(4) is built, because that constructor passes
        // gameState.scene to setKeyBindingSystem.
        GameSystem.gameState.scene = this;
        GameContext state = GameSystem.gameState;
        if (state.background == null)
        { 
            state.background = new Task(4);
        }
        
        frameTimes = new long[2];
        // frameTimes[0] keeps the construction time in milliseconds; frameTimes[1] starts at zero.
        frameTimes[0] = System.currentTimeMillis();
        frameTimes[1] = 0;
    }

}
