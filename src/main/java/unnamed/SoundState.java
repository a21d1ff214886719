package unnamed;

/**
 * Per-game object created on demand by GameSystem.getServices().
 */
public final class SoundState {
}
