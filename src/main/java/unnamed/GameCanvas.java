/*
 * Full-screen MIDP canvas that forwards platform callbacks to the game thread as numbered commands
 * through GameSystem.queueCommand, and paints the active scene under GameSystem.lock. hideNotify
 * marks the application hidden, so the suspended game loop resumes it once the canvas is shown
 * again. showNotify resumes the game and re-enables drawing. paint clears the scene's enable flag
 * after drawing, so repaints happen only when the loop or a redraw request sets it again.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
	private boolean painted;
	/**
	 * Game-clock time of the previous tick; GameMidlet.run subtracts it to get the frame delta.
	 */
	public int lastFrameTime;
	private GameSystem engine;

	public GameCanvas() {
		this.setFullScreenMode(true);
		engine = GameSystem.instance;
	}

	public final void hideNotify() {
		GameSystem.startIfReady(GameSystem.application);
		GameSystem.application.hidden = true;
	}

	public final void showNotify() {
		GameSystem.application.resumeGame();
		GameSystem.queueCommand((short) 7, (short) 0, (short) 0, GameSystem.application);
	}

	public final void sizeChanged(int width, int height) {
	}

	public final void pointerDragged(int pointerX, int pointerY) {
		GameSystem.queueCommand((short)10, (short)pointerX, (short)pointerY, GameSystem.application);
	}

	public final void pointerPressed(int pointerX, int pointerY) {
		GameSystem.queueCommand((short)9, (short)pointerX, (short)pointerY, GameSystem.application);
	}

	public final void pointerReleased(int pointerX, int pointerY) {
		GameSystem.queueCommand((short)11, (short)pointerX, (short)pointerY, GameSystem.application);
	}

	public final void keyPressed(int keyCode) {
		// Key commands carry the key code split into its upper and lower 16 bits.
		GameSystem.queueCommand((short)1, (short)(keyCode >> 16), (short)keyCode, GameSystem.application);
	}

	public final void keyReleased(int keyCode) {
		GameSystem.queueCommand((short)2, (short)(keyCode >> 16), (short)keyCode, GameSystem.application);
	}

	/**
	 * Runs under GameSystem.lock so drawing never overlaps a game tick. While id is positive,
	 * each paint first clears the bounds rectangle to black.
	 */
	public final void paint(Graphics g) {
		synchronized(GameSystem.lock) {
			if (!painted) {
				painted = true;
			}

			engine.graphics = g;
			GameSystem sys;
			if ((sys = GameSystem.instance).id > 0) {
				--sys.id;
				short[] rgb;
				(rgb = new short[3]) [0] = (short)0;
				rgb[1] = (short)0;
				rgb[2] = (short)0;

				short left = GameSystem.instance.bounds[0];
				short top = GameSystem.instance.bounds[1];
				short width = GameSystem.instance.bounds[2];
				short height = GameSystem.instance.bounds[3];
				// The color in use is saved before the black fill and restored afterwards, masked
				// to its low 24 bits.
				int color = (sys).graphics.getColor();
				(sys).graphics.setColor(rgb[0], rgb[1], rgb[2]);
				((sys)).graphics.fillRect(left, top, width, height);
				((sys)).graphics.setColor(color & 16777215);
			}

			((KeyCanvas) GameSystem.gameState.scene).scene.setScreen(sys);
			GameSystem.gameState.scene.isEnabled = false;
		}

		GameSystem.enabled = false;
		// A redraw requested by a resume outlasts this paint: both flags are set again, so the
		// next loop repaints.
		if (GameSystem.application.redrawRequested) {
			GameSystem.enabled = true;
			GameSystem.gameState.scene.isEnabled = true;
			GameSystem.application.redrawRequested = false;
		}

	}
}
