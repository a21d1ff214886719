/*
 * MIDlet lifecycle plus the game thread. The first resumeGame creates the shared context, engine
 * and input state and starts run, which builds the canvas and loops until destroyed is set. Each
 * loop drains packed events under GameSystem.lock. Unless suspended, it then ticks the scene on a
 * clock that leaves out paused time, repaints when drawing is enabled and sleeps out the rest of
 * GameSystem.timeoutMs.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {
	/**
	 * Origin of the game clock; resumeGame moves it forward by each pause, so game time skips
	 * paused spans.
	 */
	private long clockBase = System.currentTimeMillis();
	/**
	 * -1 while running; otherwise the moment the clock froze, which run then uses as the current
	 * time.
	 */
	public long pausedAt = -1L;
	public long[] eventQueue = new long[8];
	public int queueSize;
	public volatile boolean suspended;
	public boolean canStart;
	public volatile boolean pendingResume;
	public boolean needsRepaint;
	public String appTitle = "";
	private long lastInputTime = System.currentTimeMillis();
	public volatile boolean destroyed;
	public boolean redrawRequested;
	public boolean hidden;
	private Thread gameThread;

	public GameMidlet() {
		canStart = true;
		GameSystem.midlet = this;
		GameSystem.application = this;
	}

	public void startApp() {
		resumeGame();
	}

	/**
	 * A pending pause is folded into clockBase first. Only the first call with canStart set
	 * creates the thread and the shared objects; later calls queue command 6 while suspended or
	 * pendingResume is set.
	 */
	public final void resumeGame() {
		if (pausedAt != -1L) {
			clockBase += System.currentTimeMillis() - pausedAt;
			pausedAt = -1L;
		}

		if (gameThread == null && canStart) {
			gameThread = new Thread(this);
			GameSystem.gameState = new GameContext();
			GameSystem.gameState.midlet = this;
			GameSystem.instance = new GameSystem(GameSystem.makeIntTriple(240, 400));
			GameSystem.inputState = new KeyCanvas();
			gameThread.start();
		} else if (pendingResume || suspended) {
			GameSystem.queueCommand((short) 6, (short) 0, (short) 0, this);
		}
	}

	public void pauseApp() {
		GameSystem.startIfReady(this);
	}

	/**
	 * Only raises the flag; run returns after finishing the tick in progress.
	 */
	public void destroyApp(boolean unconditional) {
		if (!destroyed)
			destroyed = true;
	}

	public void run() {
		// Built here because the GameCanvas constructor reads GameSystem.instance, which
		// resumeGame has already set.
		GameSystem.canvas = new GameCanvas();
		GameSystem.enabled = false;
		Display.getDisplay(this).setCurrent(GameSystem.canvas);
		canStart = false;

		while (!destroyed) {
			long startTime = System.currentTimeMillis();
			synchronized (GameSystem.lock) {
				while (queueSize > 0) {
					short command;
					int key;
					short pointerX;
					short pointerY;

					// Each queued event holds the command in its top 16 bits and the arguments below
					synchronized (eventQueue) {
						command = (short) (int) (eventQueue[0] >>> 48);
						// key spans bits 16 to 47, exactly pointerX (bits 32 to 47) followed by
						// pointerY (bits 16 to 31), so key and pointer events share one layout.
						key = (int) ((eventQueue[0] & 0xffffffff0000L) >>> 16);
						pointerX = (short) (int) ((eventQueue[0] & 0xffff00000000L) >>> 32);
						pointerY = (short) (int) ((eventQueue[0] & 0xffff0000L) >>> 16);
						if (queueSize > 1) {
							for (int i = 0; i < 7; ++i) {
								eventQueue[i] = eventQueue[i + 1];
							}
						}

						--queueSize;
					}

					PointerState ptrState;
					Engine scene;
					KeyCanvas kc;
					switch (command) {
						case 1:
							GameSystem.keyPressed(key);
							break;
						case 2:
							GameSystem.keyReleased(key);
							break;
						case 3:
							// Command 3 updates the key tree only when key differs from the
							// current stateIndex; command 4 always updates it.
							if (GameSystem.inputState.stateIndex != key)
								GameSystem.updateKeyTree(key, false, GameSystem.inputState);
							break;
						case 4:
							GameSystem.updateKeyTree(key, true, GameSystem.inputState);
							break;
						// Command 5 suspends: it hides the scene, pauses the driver and records
						// when the pause began, so command 6 can add that time back. The driver
						// (GameScreen) stops its sound in resume() and restarts it in pause().
						case 5:
							pendingResume = false;
							suspended = true;
							// Work is done only on the visible-to-hidden and inactive-to-active
							// transitions, so a repeated command 5 changes nothing.
							if ((scene = GameSystem.gameState.scene).isVisible) {
								scene.isVisible = false;
								scene.isEnabled = true;

								for (int k = 0; k < 149; ++k) {
									GameSystem.updateKeyTree(scene.scratchB[k], true, scene);
								}
							}

							if (!(scene = GameSystem.gameState.scene).isActive) {
								scene.isActive = true;
								scene.frameTimes[1] = System.currentTimeMillis();
								if (!(kc = (KeyCanvas) scene).paused) {
									kc.driver.resume();
									kc.paused = true;
								}
							}
							break;
						// Command 6 resumes: the paused duration is folded into frameTimes[0] and
						// totalTime, so animation does not jump forward.
						case 6:
							lastInputTime = System.currentTimeMillis();
							// A resume that arrives while not suspended only refreshes
							// lastInputTime.
							if (suspended) {
								if (!(scene = GameSystem.gameState.scene).isVisible) {
									scene.isVisible = true;
									scene.isEnabled = true;
									PointerState pointer;
									if ((pointer = GameSystem.getResources()).active) {
										pointer.active = false;
										pointer.active = true;
									}
								}

								if ((scene = GameSystem.gameState.scene).isActive) {
									scene.isActive = false;
									scene.frameTimes[0] += System.currentTimeMillis() - scene.frameTimes[1];
									scene.frameTimes[1] = 0L;
									if ((kc = (KeyCanvas) scene).paused) {
										// The paused span joins totalTime, so the time later
										// passed to driver.update (now minus totalTime) carries on
										// from where it stopped.
										kc.totalTime += System.currentTimeMillis() - kc.lastTime;
										GameCanvas2.resetInput(0);
										kc.paused = false;
										kc.driver.pause();
									}
								}

								try {
									Thread.sleep(1L);
								} catch (InterruptedException ignored) {
								}

								suspended = false;
								redrawRequested = true;
							}
							break;
						case 7:
							GameSystem.enabled = true;
							GameSystem.gameState.scene.isEnabled = true;
							break;
						case 8:
							if (!(scene = GameSystem.gameState.scene).isDirty) {
								scene.isDirty = true;
							}

							GameSystem.exit(GameSystem.midlet);
							break;
						case 9:
							ptrState = GameSystem.getResources();
							if (!ptrState.active) {
								break;
							}

							ptrState.position[0] = pointerX;
							ptrState.position[1] = pointerY;
							((KeyCanvas) GameSystem.gameState.scene).scene.handlePointerPress(pointerX, pointerY);
							break;
						case 10:
							ptrState = GameSystem.getResources();
							// A drag to the position already stored is ignored, so only real moves
							// reach the scene.
							if (ptrState.active && (ptrState.position[0] != pointerX || ptrState.position[1] != pointerY)) {
								ptrState.position[0] = pointerX;
								ptrState.position[1] = pointerY;
								((KeyCanvas) GameSystem.gameState.scene).scene.handlePointerDrag(pointerX, pointerY);
							}
							break;
						case 11:
							ptrState = GameSystem.getResources();
							if (ptrState.active) {
								((KeyCanvas) GameSystem.gameState.scene).scene.handlePointerRelease(pointerX, pointerY);
							}
							break;
						default:
							break;
					}
				}
			}

			if (suspended) {
				// A canvas hidden earlier and now shown again calls resumeGame, which queues
				// command 6 because the thread already exists.
				if (hidden && GameSystem.canvas.isShown()) {
					hidden = false;
					resumeGame();
				}

				try {
					Thread.sleep(100L);
				} catch (Exception ignored) {
				}
				continue;
			}

			synchronized (GameSystem.lock) {
				GameCanvas canvas = GameSystem.canvas;
				// Milliseconds since clockBase, frozen at pausedAt while paused; e.g. clockBase
				// 1000 and now 6000 give 5000.
				int normalizedTime = (int) (pausedAt == -1L ? System.currentTimeMillis() - clockBase : pausedAt - clockBase);
				GameContext ctx = GameSystem.gameState;
				int delta = normalizedTime - canvas.lastFrameTime;
				int stateIdx;
				int slot;
				Engine scene;
				// While stateIndex is non-zero, slot advances by the frame delta and wraps to 0
				// past 150, e.g. 140 + 20 gives 0. Integer.MAX_VALUE restarts it at -350. With
				// stateIndex 0 the slot is kept.
				if ((stateIdx = (scene = ctx.scene).stateIndex) != 0) {
					slot = scene.slot;
					if (slot == 2147483647) {
						slot = -350;
					} else {
						slot += delta;
						if (slot > 150) {
							slot = 0;
						}
					}
				} else {
					slot = scene.slot;
				}

				scene.slot = slot;
				KeyCanvas kc;
				GameCanvas2 gc = (kc = (KeyCanvas) scene).scene;
				long currentTime = System.currentTimeMillis();
				long elapsed;
				// Ticks less than 25 ms apart sleep out the gap; e.g. 10 ms elapsed sleeps 15.
				if ((elapsed = currentTime - kc.startTime) < 25L) {
					try {
						Thread.sleep(25L - elapsed);
					} catch (InterruptedException ignored) {
					}
				}

				kc.startTime = System.currentTimeMillis();
				kc.lastTime = currentTime;
				kc.driver.update(currentTime - kc.totalTime);
				kc.isEnabled = true;
				gc.endFrame();
				canvas.lastFrameTime = normalizedTime;
				GameSystem.enabled = true;
			}

			if (destroyed) {
				return;
			}

			// For two seconds after a resume command every loop repaints, whatever paint cleared.
			if (startTime - lastInputTime < 2000L) {
				GameSystem.enabled = true;
				GameSystem.gameState.scene.isEnabled = true;
			}

			if (GameSystem.enabled && GameSystem.gameState.scene.isEnabled) {
				GameSystem.canvas.repaint();

				try {
					GameSystem.canvas.serviceRepaints();
				} catch (Exception e) {
				}
			}

			int elapsedMs = (int) (System.currentTimeMillis() - startTime);
			// Sleeps the rest of GameSystem.timeoutMs, at least 1 ms; e.g. a 40 ms timeout after
			// 30 ms of work sleeps 10 ms.
			long sleepMs = (long) GameSystem.timeoutMs - (long) elapsedMs;

			try {
				if (sleepMs < 1L) {
					sleepMs = 1L;
				}

				Thread.sleep(sleepMs);
			} catch (InterruptedException ignored) {
			}
		}
	}
}
