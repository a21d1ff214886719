/*
 * Task node whose constructor stores the type and prepares the task by type: type 4 registers six
 * key bindings against the current scene, type 5 links a new type-2 task through next, types 1–3
 * and 6 only set the type, and any other type gets a fresh TaskData.
 */
package unnamed;

/**
 * タスク
 */
public final class Task 
{

    /** オブジェクト ID */
    public short type; 
    public TaskData data;
    public boolean active, visible, alive;
    public Task next;
    public Object owner;
    public byte bytes [];
    public short shorts[];
    public short shortsB[];
    public short shortsC[];
    public byte bytesB[];
    public Object ownerB;

    public Task(int taskType)
    {
        type = (short) taskType;
        switch (taskType)
        {
        case 1:
            return;

        case 2:
            return;

        case 3:
            return;

        case 4:
            // Reads gameState.scene, so the scene must be set before a type-4 task is built.
            GameSystem.setKeyBindingSystem(7, 5, GameSystem.gameState.scene);
            GameSystem.setKeyBindingSystem(13, 5, GameSystem.gameState.scene);
            GameSystem.setKeyBindingSystem(9, 6, GameSystem.gameState.scene);
            GameSystem.setKeyBindingSystem(10, 6, GameSystem.gameState.scene);
            GameSystem.setKeyBindingSystem(14, 6, GameSystem.gameState.scene);
            GameSystem.setKeyBindingSystem(31, 5, GameSystem.gameState.scene);
            return;

        case 5:
            next = new Task(2);
            return;

        case 6:
            return;
            
        default:
            data = new TaskData();
            return;
        }
    }

    /**
    * デフォルトコンストラクタ
    */
    public Task()
    {
    }

}
