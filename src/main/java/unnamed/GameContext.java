/*
 * Shared references to scene, MIDlet, pointer and helpers, reachable as GameSystem.gameState.
 */
package unnamed;

public final class GameContext {
	public Engine scene;
	public GameMidlet midlet;
	public PointerState pointer;
	public SoundState ticker;
	public Painter painter;
	public Task hud;
	public Task background;
	public Task overlay;
}
