package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
	private boolean painted;
	public int lastFrameTime;
	private GameSystem engine;

	public GameCanvas() {
		this.setFullScreenMode(true);
		engine = (GameSystem) GameSystem.instance;
	}

	public final void hideNotify() {
		GameSystem.startIfReady(GameSystem.midletHost);
		GameSystem.midletHost.hidden = true;
	}

	/**
	 * Resuming and queueing command 7 re-enables drawing once the canvas is visible.
	 */
	public final void showNotify() {
		GameSystem.midletHost.resumeGame();
		GameSystem.queueCommand((short) 7, (short) 0, (short) 0, GameSystem.midletHost);
	}

	public final void sizeChanged(int width, int height) {
	}

	public final void pointerDragged(int pointerX, int pointerY) {
		GameSystem.queueCommand((short)10, (short)pointerX, (short)pointerY, GameSystem.midletHost);
	}

	public final void pointerPressed(int pointerX, int pointerY) {
		GameSystem.queueCommand((short)9, (short)pointerX, (short)pointerY, GameSystem.midletHost);
	}

	public final void pointerReleased(int pointerX, int pointerY) {
		GameSystem.queueCommand((short)11, (short)pointerX, (short)pointerY, GameSystem.midletHost);
	}

	/**
	 * The key code is split into high and low 16 bits to fit the packed command format.
	 */
	public final void keyPressed(int keyCode) {
		GameSystem.queueCommand((short)1, (short)(keyCode >> 16), (short)keyCode, GameSystem.midletHost);
	}

	public final void keyReleased(int keyCode) {
		GameSystem.queueCommand((short)2, (short)(keyCode >> 16), (short)keyCode, GameSystem.midletHost);
	}

	/**
	 * Runs under GameSystem.lock so drawing never overlaps a game tick. While state is positive,
	 * each paint first clears the buffer rectangle to black.
	 */
	public final void paint(Graphics g) {
		Object lock;
		synchronized(lock = GameSystem.lock) {
			if (!painted) {
				painted = true;
			}

			engine.graphics = g;
			GameSystem sys;
			if ((sys = GameSystem.instance).state > 0) {
				--sys.state;
				short[] rgb;
				(rgb = new short[3]) [0] = (short)0;
				rgb[1] = (short)0;
				rgb[2] = (short)0;

				short left = GameSystem.instance.buffer[0];
				short top = GameSystem.instance.buffer[1];
				short width = GameSystem.instance.buffer[2];
				short height = GameSystem.instance.buffer[3];
				int color = (sys).graphics.getColor();
				(sys).graphics.setColor(rgb[0], rgb[1], rgb[2]);
				((sys)).graphics.fillRect(left, top, width, height);
				((sys)).graphics.setColor(color & 16777215);
			}

			((KeyCanvas) GameSystem.gameState.scene).screen.setScreen(sys);
			GameSystem.gameState.scene.isEnabled = false;
		}

		// Painting turns further repaints off unless a resume asked for one.
		GameSystem.enabled = false;
		if (GameSystem.midletHost.redrawRequested) {
			GameSystem.enabled = true;
			GameSystem.gameState.scene.isEnabled = true;
			GameSystem.midletHost.redrawRequested = false;
		}

	}
}
