package unnamed;

/**
 * Flag held by a Task: whether vibration is on.
 */
public final class TaskData {
    /**
     * Java's default false reads as vibration off.
     */
    public boolean enabled;
}
