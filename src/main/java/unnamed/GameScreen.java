/*
 * Drives the whole game from one object. Each update call with the current time first runs one
 * loading step; once loading is done it applies queued scene switches, turns queued key events
 * into a key bitmask and soft-key actions, advances fades and soft-key flashes, and ticks the
 * current scene. render paints either the loading dots or the scene, then the fade overlay. Text
 * comes from rotating buffers and is drawn with the fonts loaded in the first step; marquee slots,
 * wrapped rows and the animated bottom bar build on that. Settings and three save slots are stored
 * as records through Factory, and unlock and completion bits stay pending until saveProgress
 * commits them.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameScreen implements ResourceIndex, InputListener, InputListener2 {

	public GameCanvas2			display;
	public MenuOverlay			menuOverlay;

	private boolean 			initialized;
	/**
	 * Current scene; it is replaced only inside update, and only when pendingScene is set.
	 */
	private Scene				scene;
	/**
	 * Set by resume and cleared by pause; while it is set, playSound restarts an unchanged sound
	 * id.
	 */
	private boolean 			paused;

	public static GameScreen 	instance = null;

	private static Random 		random;

	/**
	 * Id of the current sound, -1 for none; playSound keeps the one before it in previousSoundId.
	 */
	private int 				soundId;
	private int 				previousSoundId;

	private static SoundManager soundManager;

	private Effect 				loadingText = new Effect(". . .");
	/**
	 * Loading step that the next update call runs; after the last step it is set to -100 so it
	 * stays negative and no step runs again.
	 */
	private int 				stage;

	/**
	 * Time of the previous update call; 0 means no tick has happened yet.
	 */
	public long 				lastTickTime = 0L;

	/**
	 * Bits from keyToBit that are currently held, built up by computeKeyMask from the queued
	 * events.
	 */
	private int 				keyState;

	/**
	 * Soft-key action waiting to be handled, 0 for none; resetTouch clears it.
	 */
	private int 				pendingAction;
	/**
	 * Queued press events (+bit) and release events (-bit), up to 8 per tick; addKeyPress and
	 * addKeyRelease drop any events beyond that.
	 */
	private int[] 				pendingKeys;
	private int 				pendingKeyCount;
	private int 				leftAction;
	private int 				rightAction;

	/**
	 * The three fonts parsed in loading stage 1; the font argument of every text method indexes
	 * this array.
	 */
	private Object[] 			images;

	private int 				headerHandle;
	/**
	 * Next entry of textBuffers that getText overwrites, cycling 0 to 9.
	 */
	private int 				bufferIndex;

	private Effect[] 			textBuffers;
	/**
	 * Indexed by text id + 12, so getText ids -12 to -3 read entries 0 to 9.
	 */
	private Effect[] 			textSlots = new Effect[10]; // 10
	/**
	 * Scratch argument array shared by every format call, so its contents are only valid until the
	 * next such call.
	 */
	private static final Effect[] sharedTexts = new Effect[3]; // 3
	private Effect 				activeText;
	/**
	 * 25 buffers handed out in rotation by nextTextBuffer, with poolIndex pointing at the one
	 * given out last.
	 */
	private Effect[] 			textPool;
	private int 				poolIndex;

	/**
	 * Break table for currentText; index 0 holds the line count and drawing reads from index 1.
	 */
	private short[] 			lineBreaks; // 255
	private Effect 				currentText;
	/**
	 * One break table per cached row, again with the line count at index 0; rowTexts holds the
	 * copied text for each row and rowState its text id.
	 */
	private short[][] 			rowTable; // 20x10
	private Effect[] 			rowTexts; // 20
	private short[] 			rowState; // 20
	/**
	 * Marquee state per slot: text id, text object, width in pixels, elapsed ms and scroll offset
	 * in pixels.
	 */
	private int[] 				slotIds = new int[12]; // 12
	private Effect[] 			slotTexts = new Effect[12]; // 12
	private int[] 				slotWidths = new int[12]; // 12
	private int[] 				slotTimers = new int[12]; // 12
	private int[] 				slotScrolls = new int[12]; // 12

	private FadeBackdrop 		backdrop = new FadeBackdrop();
	private boolean 			fading;
	private boolean 			fadeDone;
	/**
	 * Fade position, kept between 0 and 16777215 by update.
	 */
	private int 				fadeLevel;
	/**
	 * -1 fades toward 0 and +1 fades toward the upper limit.
	 */
	private int 				fadeStep;
	/**
	 * Multiplier for each fade step; it stays 0 until setColorMode runs, and until then fades do
	 * not move.
	 */
	private int 				fadeColorMode;
	/**
	 * Scene id queued by startScene, -1 when none is waiting.
	 */
	private int 				pendingScene = -1;
	private int 				pendingSceneArg;
	private long 				flashTimerA;	// elapsed ms since the right action changed (label drawn on the left)
	private long 				flashTimerB;	// elapsed ms since the left action changed (label drawn on the right)
	private Animation 			flashA;
	private Animation 			flashB;
	private boolean 			flashOnRight;   // true = pending flash is on the right-hand label
	private int[] 				imageTable; // 3 entries per group: [imageId, maskA, maskB]
	private int 				imageLoadIndex;
	private boolean 			soundOn;
	private boolean 			vibrationOn;
	private boolean 			musicOn;
	private boolean 			helpOn;
	/**
	 * Save slot read from record 0 as a signed byte; -1 after a reset. Loading stage 10 passes it
	 * to selectLocale and keeps the raw result here.
	 */
	private int 				saveSlot;
	/**
	 * Selects saveTexts, slotSaved and the progress record 1 + activeSlot.
	 */
	private int 				activeSlot;
	private Effect[] 			saveTexts = new Effect[3];
	private boolean[] 			slotSaved = new boolean[3];
	/**
	 * One bit per achievement id, 0 to 31.
	 */
	private int 				achievementMask;
	private boolean 			rated;
	/**
	 * Persistent unlock and completion sets: 128 ids split over a low and a high word, saved in
	 * record 0.
	 */
	private long 				unlockedLo;
	private long 				unlockedHi;
	private long 				completedLo;
	private long 				completedHi;
	/**
	 * Bits set since the last saveProgress; isUnlocked and isCompleted already count them.
	 */
	private long 				pendingUnlockedLo;
	private long 				pendingUnlockedHi;
	private long 				pendingCompletedLo;
	private long 				pendingCompletedHi;

	private int 				promoId;
	/**
	 * Horizontal position of the promo text in 16.16 fixed point; promoWidth is in plain pixels.
	 */
	private int 				promoX;
	private int 				promoWidth;

	/**
	 * Current menu mode from -1 to 5; setMenuMode sets it and drawMenu and handleInput switch on
	 * it.
	 */
	private int 				menuMode;
	private short[] 			menuListA;
	private short[] 			menuListB;
	private short[] 			menuListC;
	/**
	 * List record for the current mode, or null in modes 2, 4 and 5, where handleInput skips list
	 * navigation.
	 */
	private short[] 			activeMenu;
	private int 				activeMenuTarget;
	/**
	 * Number of list rows that fit on screen, computed in loading stage 14.
	 */
	private short 				visibleRows;
	private DayPlanner 		achievementStore;
	private GameScene 			progressStore;
	private int 				menuCursor;
	private int 				menuSubCursor;
	private short[][] 			menuTables;
	private int 				stageX;
	private int 				stageY;
	private int 				targetX;
	private int 				targetY;
	private int 				targetId;
	/**
	 * 39 entries, of which initTouchAreas and findTouchArea use indices 0 to 37.
	 */
	private static TouchArea[] 	touchAreas;
	private static int 			touchAreaCount = 0;
	/**
	 * Pointer positions written by the pointer handlers; scrollMenuRecord compares pointerStartY
	 * with pointerY.
	 */
	public static int 			pointerStartY = -1;
	public static int 			pointerY = -1;
	public static int 			pointerStartX = -1;
	public static int 			pointerDownY = -1;
	public static int 			touchedArea = -1;

	/**
	 * Built in loading stage 3; loadPngImage needs it to compute the palette chunk checksum.
	 */
	private int[] 				crcTable; // 256 entries

	/**
	 * Holds toColors[28..31] while loadPngImage swaps them out for resources 126 to 131.
	 */
	private int[] savedPalette = new int[4];

	public GameScreen(GameCanvas2 canvas) {
		this.display = canvas;
	}

	/**
	 * Creates the 39-entry touch area table and the 8-slot key queue that addKeyPress,
	 * initTouchAreas and findTouchArea index, so this must run before any input arrives. Loading
	 * itself is left to update, starting at stage 0.
	 */
	public final void start() {
		this.initialized = false;
		this.stage = 0;
		instance = this;
		touchAreas = new TouchArea[39];
		initTouchAreas();

		((Canvas) this.display).setFullScreenMode(true);
		this.pendingKeys = new int[8];
	}

	/**
	 * Clears touch and key state, lets the scene react through onShow, stops all sound and sets
	 * paused, so a later playSound with the same id starts it again.
	 */
	public final void resume() {
		resetTouch();
		this.keyState = 0;
		if(this.scene != null) {
			this.scene.onShow();
		}

		soundManager.stop();
		this.paused = true;
	}

	/**
	 * Replays the remembered sound id when one is set. paused is still true during that call, so
	 * even an unchanged id restarts; only afterwards are input and paused cleared.
	 */
	public final void pause() {
		if(soundId != -1) {
			this.playSound(this.soundId);
		}

		this.resetTouch();
		this.keyState = 0;
		this.pendingKeyCount = 0;
		this.paused = false;
	}

	public static SoundManager getSoundManager() {
		return soundManager;
	}

	/**
	 * Starts track 0 with looping argument 1, but only outside the play scene and only when no
	 * sound id is set or nothing is playing, so a call while a track plays is ignored.
	 */
	public final void playMenuSound() {
		if(getPlayScene() == null && (soundId < 0 || !soundManager.isPlaying())) {
			soundManager.stop();
			soundManager.setLooping(1);
			soundManager.play(0);
		}

	}

	/**
	 * Switching from one real id to another stops the old track first; -1 means no sound and only
	 * calls setLooping(1). A real id starts when it differs from the previous one, or when it is
	 * the same but paused is set or nothing is playing. Example: calling playSound(3) twice while
	 * track 3 plays and paused is false does nothing the second time.
	 */
	public final void playSound(int newSoundId) {
		if(soundId != newSoundId && soundId != -1 && newSoundId != -1) {
			soundManager.stop();
		}

		previousSoundId = soundId;
		soundId = newSoundId;
		if(newSoundId == -1) {
			soundManager.setLooping(1);
		} else if(soundId != previousSoundId || soundId == previousSoundId && paused || soundId == previousSoundId && !soundManager.isPlaying()) {
			soundManager.setLooping(-1);
			soundManager.play(newSoundId);
		}

	}

	/**
	 * Goes through playSound with -1, which records no current sound and calls setLooping(1)
	 * without calling stop.
	 */
	public final void stopSound() {
		playSound(-1);
	}

	public final int getCenterX() {
		return display.getWidth() >> 1;
	}

	public final int getCenterY() {
		return display.getHeight() >> 1;
	}

	/**
	 * Drains the key queue into keyState. Releases are applied before presses, so a press and a
	 * release queued in the same tick leave the bit set for that tick. The returned mask holds the
	 * released bits, and update clears them only after the scene has seen them. Releasing a
	 * soft-key bit clears pendingAction; pressing one sets it to 4 or to the mapped left or right
	 * action.
	 */
	private int computeKeyMask() {
		int[] events = this.pendingKeys;

		int var3;
		// First pass: remove released keys from key state
		for(var3 = this.pendingKeyCount - 1; var3 >= 0; var3--) {
			if(events[var3] < 0) {
				this.keyState &= ~-events[var3];
				if(-events[var3] == 131072 || -events[var3] == 262144 || -events[var3] == 524288) {
					this.pendingAction = 0;
				}
			}
		}

		// Second pass: add pressed keys to key state
		for(var3 = this.pendingKeyCount - 1; var3 >= 0; var3--) {
			if(events[var3] > 0) {
				this.keyState |= events[var3];
				if(events[var3] == 524288) {
					this.pendingAction = 4;
				} else if(events[var3] == 262144) {
					this.pendingAction = leftAction;
				} else if(events[var3] == 131072) {
					this.pendingAction = rightAction;
				}
			}
		}

		var3 = 0;

		// Collects the released bits into the return mask and zeroes the queued entries; every
		// entry is already zeroed during the first outer pass.
		for(int bit = 1; bit <= 18; ++bit) {
			for(int j = 0; j < this.pendingKeyCount; ++j) {
				if(events[j] < 0) {
					var3 |= -events[j];
				} else if(var3 == 1 << bit && events[j] > 0) {
					var3 &= ~events[j];
				}

				events[j] = 0;
			}
		}

		this.pendingKeyCount = 0;
		return var3;
	}

	/**
	 * Stops sound and marks the game uninitialized before asking the SDK to shut down.
	 */
	public final void exitGame() {
		soundManager.stop();
		this.initialized = false;
		SDKMIDlet.shutdown();
	}

	/**
	 * Called once per frame with a time in milliseconds. Before initialization it runs exactly one
	 * loading step per call (stage 0 does nothing), and collectGarbage runs between steps. The
	 * steps must keep their order, because later steps read fonts, tables and save data that
	 * earlier ones build.
	 */
	public final void update(long now) {
		if(!this.initialized) {
			if(this.stage >= 0) {
				switch(this.stage) {
				// Fonts must come first: render draws the loading dots with images[1] from stage 2
				// on, and every text method indexes this array. Sound starts disabled and with no
				// current id.
				case 1:
					this.images = new Object[3];
					this.images[1] = Factory.parseFont(ResourceStream.loadBitmap(0), ResourceStream.readEntry(1));
					this.images[0] = Factory.parseFont(ResourceStream.loadBitmap(2), ResourceStream.readEntry(3));
					this.images[2] = Factory.parseFont(ResourceStream.loadBitmap(4), ResourceStream.readEntry(5));
					soundManager = SoundManager.get();
					soundManager.setEnabled(false);
					soundManager.setListener(this);
					this.soundId = -1;
					this.previousSoundId = -1;
					break;
				case 2:
					// randomRange needs this before any scene is created.
					random = new Random();
					break;
				case 3: {
					// CRC-32 lookup table, used to re-sign patched PNG palettes
					this.crcTable = new int[256];

					// Table-driven CRC-32: each entry is the byte value shifted right eight times,
					// xored with the constant whenever the low bit is set.
					for(int n = 0; n <= 255; ++n) {
						int crc = n;

						for(int k = 8; k > 0; --k) {
							if((crc & 1) == 1) {
								crc = crc >>> 1 ^ -306674912;
							} else {
								crc >>>= 1;
							}
						}

						this.crcTable[n] = crc;
					}
					break;
				}
				case 4:
					// The results of both TileRenderer loads are not acted on; loading goes on
					// either way.
					if(!TileRenderer.loadObjectData()) {
						;
					}
					break;
				case 5:
					if(!TileRenderer.loadFrameTable()) {
						;
					}
					break;
				case 6:
					// The two animations draw the caps of a soft-key button while it flashes after
					// a press.
					TileRenderer.loadPalette();
					this.flashA = new Animation();
					this.flashB = new Animation();
					break;
				case 7: {
					// imageTable is needed by the image loading in stage 12, and both stores must
					// exist before stage 13 resets and loads progress.
					this.loadMenuTables();
					this.progressStore = new GameScene(this);
					this.achievementStore = new DayPlanner(this);
					this.menuCursor = 0;
					this.menuSubCursor = -1;
					this.targetId = -1;
					break;
				}
				case 8:
					// Each save name starts as eight spaces with length 8; loadSaveData in stage 9
					// overwrites them.
					for(int i = 0; i < 3; ++i) {
						Effect text;
						(text = new Effect(8)).setLength(8);

						for(int j = 0; j != 8; ++j) {
							text.setCharAt(j, ' ');
						}

						this.saveTexts[i] = text;
					}
					break;
				case 9:
					// Settings load before stage 10 because the saveSlot read here decides the
					// locale.
					this.loadSaveData();
					break;
				case 10: {
					// initLayout must run before selectSave, which fills rowState with -1.
					this.initLayout();
					this.headerHandle = Factory.parseHeader(ResourceStream.loadFile("/hdr"));
					int var5;
					// selectSave gets the result clamped to 0, but saveSlot keeps the raw value
					// even when it is negative; stage 14 then starts scene 1 with argument 4 when
					// saveSlot is -1 and with 5 otherwise.
					int locale = var5 = Factory.selectLocale(0 + this.saveSlot);
					if(var5 < 0) {
						var5 = 0;
					}

					this.selectSave(var5, true);
					this.saveSlot = locale;
					// getText hands these ten buffers out in rotation.
					if(this.textBuffers == null) {
						this.textBuffers = new Effect[10];

						for(var5 = 0; var5 < 10; ++var5) {
							this.textBuffers[var5] = new Effect();
						}
					}

					// Pool that nextTextBuffer hands out in rotation.
					this.textPool = new Effect[25];

					for(var5 = 0; var5 < 25; ++var5) {
						this.textPool[var5] = new Effect(100); // buffer initial size
					}
					break;
				}
				case 11: {
					// Font slot 2 gets images[1] and the other slots get images[0]; the overlay
					// data comes from the /moregames file.
					this.menuOverlay = new MenuOverlay(this.display.getWidth(), this.display.getHeight());
					Object[] fonts = new Object[5];

					for(int i = 0; i < 5; ++i) {
						if(i == 2) {
							fonts[i] = this.images[1];
						} else {
							fonts[i] = this.images[0];
						}
					}

					this.menuOverlay.setFonts(fonts);
					byte[] moreGamesData = ResourceStream.loadFile("/moregames");
					this.menuOverlay.loadData(moreGamesData);
					break;
				}
				case 12:
					// Blocks until every image whose first mask has bit 1 set is cached.
					this.loadAllImages(1);
					break;
				case 13:
					// Resetting first means a missing or bad progress record leaves the defaults;
					// then record 1 + activeSlot is read.
					this.resetAchievements();
					this.loadProgress();
					break;
				case 14: {
					// Rows of 35 pixels that fit between 76 pixels of header, footer and bar; a
					// 320-pixel display gives (320 - 76) / 35 = 6.
					this.visibleRows = (short) ((this.display.getHeight() - 34 - 20 - 22) / 35);
					short[] listA;
					short[] listC;
					// listA has room for 5 header shorts plus 7 entries. menuListB copies it after
					// the first five entries, so it holds the options without entries 3 and 70,
					// while menuListA gets all seven. listC holds 10 entries in its 15 shorts.
					setShortRecord(listA = new short[12], 44, this.visibleRows);
					appendShortRecord(listA, 63);
					appendShortRecord(listA, 65);
					appendShortRecord(listA, 66);
					appendShortRecord(listA, 67);
					appendShortRecord(listA, 68);
					this.menuListB = new short[listA[0] + 5];
					copyShortRecord(this.menuListB, listA);
					appendShortRecord(listA, 3);
					appendShortRecord(listA, 70);
					this.menuListA = listA;
					setShortRecord(listC = new short[15], 45, this.visibleRows);
					appendShortRecord(listC, 46);
					appendShortRecord(listC, 75);
					appendShortRecord(listC, 78);
					appendShortRecord(listC, 80);
					appendShortRecord(listC, 82);
					appendShortRecord(listC, 84);
					appendShortRecord(listC, 991);
					appendShortRecord(listC, 97);
					appendShortRecord(listC, 1052);
					appendShortRecord(listC, 89);
					this.menuListC = listC;
					this.menuMode = -1;
					int sceneArg = 5;
					if(this.saveSlot == -1) {
						sceneArg = 4;
					}

					// The first scene is only queued here; update creates it on its next call,
					// after initialized is set.
					this.startScene(1, sceneArg);
					this.paused = false;
					this.stage = -100;
					this.initialized = true;
					break;
				}
				default:
					break;
				}

				collectGarbage();
				++this.stage;
			}
		} else {

			// A zero or future timestamp (the first tick, or a clock that went back) counts as 20
			// ms elapsed. Larger gaps are capped at 150 ms so that a stall does not make fades and
			// animations jump.
			if(this.lastTickTime == 0L || this.lastTickTime > now) {
				this.lastTickTime = now - 20L;
			}

			int deltaMs = (int)(now - this.lastTickTime);
			int keyMask = this.computeKeyMask();
			if(deltaMs > 150) {
				deltaMs = 150;
			}

			// Scene switches asked for by startScene are applied here, before input reaches any
			// scene, so a scene is never replaced during its own callbacks. Asking for scene 2
			// while a MenuScene is already shown keeps that instance and only passes it the new
			// argument.
			if(this.pendingScene != -1) {
				int nextSceneId = this.pendingScene;
				int nextSceneArg = this.pendingSceneArg;
				initTouchAreas();
				boolean keepCurrentScene = this.getMenuScene() != null && nextSceneId == 2;
				this.promoId = -1;
				// The outgoing scene, or the kept one, gets onLoad. The reference is dropped
				// before the garbage collection pass so its memory can be reclaimed before the
				// next scene is built.
				if(this.scene != null) {
					this.scene.onLoad();
				}

				this.clearFade();
				if(!keepCurrentScene) {
					this.scene = null;
				}

				collectGarbage();
				if(!keepCurrentScene) {
					switch(nextSceneId) {
					default:
						break;
					case 1:
						this.scene = new MenuScreen(this);
						break;
					case 2:
						this.scene = new MenuScene(this);
					}
				}

				// Input is cleared after the switch so keys held during the change do not reach
				// the new scene.
				this.scene.onIndexChanged(nextSceneArg);
				this.keyState = 0;
				this.resetTouch();
				this.pendingScene = -1;
				this.pendingSceneArg = -1;
			}

			if(this.scene != null) {
				// With the mode set, 40 ms elapsed moves the level by 5 * 197379 = 986895 in one
				// tick, clamped to 0..16777215.
				if(this.fading) {
					this.fadeLevel += this.fadeStep * this.fadeColorMode * (deltaMs >> 3);
					if(this.fadeStep > 0 && this.fadeLevel >= 16777215) {
						this.fadeLevel = 16777215;
					} else if(this.fadeStep < 0 && this.fadeLevel <= 0) {
						this.fadeLevel = 0;
					}
				}

				if(this.scene != null) {
					int directAction = 0;
					// Action 4 goes straight to the scene only when neither soft key carries it;
					// otherwise it goes through the flash path below like any other mapped
					// soft-key action.
					if(this.pendingAction == 4 && this.leftAction != 4 && this.rightAction != 4) {
						directAction = 4;
						this.pendingAction = 0;
					}

					this.scene.onKey(this.keyState, directAction);
					int currentAction = this.pendingAction;
					// A soft-key action starts the press animation instead of acting at once, and
					// it is delivered when the animation ends. resetTouch clears pendingAction, so
					// the animation starts only once. flashOnRight is false for the right action
					// because its label is drawn on the left.
					if(!this.isFading() && currentAction != 0 && !this.flashA.isPlaying()) {
						if(currentAction == this.rightAction) {
							this.resetTouch();
							this.flashOnRight = false;
							this.flashA.setSequence(1423, 16);
							this.flashA.frame = 1;
							this.flashB.setSequence(1425, 16);
							this.flashB.frame = 1;
						} else if (currentAction == this.leftAction) {
							this.resetTouch();
							this.flashOnRight = true;
							this.flashA.setSequence(1423, 16);
							this.flashA.frame = 1;
							this.flashB.setSequence(1425, 16);
							this.flashB.frame = 1;
						}
					}

					// The label timers stop at 400 ms, the point where labelOffset returns 0.
					// While fading they are held at 0, so labels slide in again once the fade
					// ends.
					if (this.isFading()) {
						this.flashTimerA = 0L;
						this.flashTimerB = 0L;
					} else {
						if(this.flashTimerA < 400L) {
							this.flashTimerA += (long) deltaMs;
						}

						if(this.flashTimerB < 400L) {
							this.flashTimerB += (long) deltaMs;
						}
					}

					// When the flash finishes, the scene gets the action of the flashed side
					// through onKey, with no keys held.
					if(this.flashA.isPlaying()) {
						this.flashA.advance(deltaMs);
						this.flashB.advance(deltaMs);
						if(!this.flashA.isPlaying()) {
							int softAction;
							if(this.flashOnRight) {
								softAction = this.leftAction;
							} else {
								softAction = this.rightAction;
							}

							if(this.scene != null) {
								this.scene.onKey(0, softAction);
							}
						}
					}

					// Pages in mode 4 get an extra side update; onClick then runs on every tick
					// with the elapsed time.
					if(menuMode == 4) {
						this.scene.updateSides(deltaMs);
					}

					this.scene.onClick(deltaMs);
				}
			}

			// Bits released in this tick are cleared only now, after the scene has seen them in
			// keyState.
			this.clearKeyBits(keyMask);
		}

		this.lastTickTime = now;
	}

	/**
	 * Before initialization it paints a solid background and, from stage 2 on, the loading dots
	 * centred at mid-height with a y argument that cycles with the stage; after that the scene
	 * draws itself. The fade overlay is drawn last. Reaching either end of the fade range sets
	 * fadeDone here, so a fade ends on the first frame drawn at its limit.
	 */
	public final void render(Graphics2 g) {
		Factory.setPainter(g);
		if(!this.initialized) {
			g.setColor(-13878932);
			int width = this.display.getWidth();
			int height = this.display.getHeight();
			g.fillRect(0, 0, width, height);
			if(this.images != null && this.images[1] != null && this.stage >= 2) {
				Factory.setFontState(this.images[1]);
				Factory.drawTextLine(this.loadingText, 0, 2 + (this.stage & 3), width - Factory.measureText(this.loadingText) >> 1, height >> 1, 20);
			}
		} else if(this.scene != null) {
			this.scene.draw(g);
		}

		if(this.isFading()) {
			this.backdrop.setSize(this.display.getWidth(), this.display.getHeight());
			this.backdrop.level = this.fadeLevel;
			this.backdrop.draw(g);
			if(this.fadeStep > 0 && this.fadeLevel >= 16777215 || this.fadeStep < 0 && this.fadeLevel <= 0) {
				this.fadeDone = true;
			}
		}

	}

	/**
	 * Maps a platform key code to the internal bit kept in keyState. Codes 524288 and 8388608 both
	 * map to 524288, and any code not listed maps to 0, which callers treat as no key. Codes 32
	 * and 64 become the soft-key bits 131072 and 262144, which computeKeyMask turns into
	 * rightAction and leftAction.
	 */
	private static int keyToBit(int keyCode) {
		switch(keyCode) {
		case 1:
			return 8192;
		case 2:
			return 16384;
		case 4:
			return 32768;
		case 8:
			return 65536;
		case 16:
			return 4096;
		case 32:
			return 131072;
		case 64:
			return 262144;
		case 128:
			return 1;
		case 256:
			return 2;
		case 512:
			return 4;
		case 1024:
			return 8;
		case 2048:
			return 16;
		case 4096:
			return 32;
		case 8192:
			return 64;
		case 16384:
			return 128;
		case 32768:
			return 256;
		case 65536:
			return 512;
		case 131072:
			return 2048;
		case 262144:
			return 1024;
		case 524288:
			return 524288;
		case 8388608:
			return 524288;
		default:
			return 0;
		}
	}

	/**
	 * The overlay counts as shown only while the play scene is in state 9; key and pointer events
	 * then go to menuOverlay instead of the queue.
	 */
	private boolean isOverlayShown() {
		MenuScreen menuScreen;
		if((menuScreen = this.getPlayScene()) != null && menuScreen.state == 9) {
			return true;
		}

		return false;
	}

	public final void pressKey(int keyCode) {
		GameCanvas2.elapsedTime();
		this.addKeyPress(keyCode);
	}

	/**
	 * Events beyond 8 per tick are dropped. Codes 4096, 32, 64 and 524288 also wipe the registered
	 * touch areas.
	 */
	public final void addKeyPress(int keyCode) {
		if(this.isOverlayShown()) {
			this.menuOverlay.keyPressed(keyCode);
		} else {
			int bit;
			if((bit = keyToBit(keyCode)) != 0 && pendingKeyCount < pendingKeys.length) {
				pendingKeys[pendingKeyCount++] = bit;
			}

			if(keyCode == 4096 || keyCode == 32 || keyCode == 64 || keyCode == 524288) {
				initTouchAreas();
			}

		}
	}

	public final void releaseKey(int keyCode) {
		GameCanvas2.elapsedTime();
		addKeyRelease(keyCode);
	}

	/**
	 * Queues the negated bit, which computeKeyMask reads as a release; releases are dropped too
	 * while the overlay is shown.
	 */
	public final void addKeyRelease(int keyCode) {
		int bit;
		if(!this.isOverlayShown() && (bit = keyToBit(keyCode)) != 0 && pendingKeyCount < pendingKeys.length) {

			pendingKeys[pendingKeyCount++] = -bit;
		}

	}

	public final void clearKeyBits(int mask) {
		this.keyState &= ~mask;
	}

	public final void clearKeyState() {
		this.keyState = 0;
	}

	/**
	 * Cancels any soft-key action waiting to be handled and drops the bit shared by codes 524288
	 * and 8388608.
	 */
	public final void resetTouch() {
		this.pendingAction = 0;
		this.clearKeyBits(524288);
	}

	/**
	 * Only a change restarts a label's slide-in: a new left action resets flashTimerB and a new
	 * right action resets flashTimerA. Setting the same actions on every frame leaves the labels
	 * still.
	 */
	public final void setActions(int left, int right) {
		if(left != this.leftAction) {
			this.leftAction = left;
			this.flashTimerB = 0L;
		}

		if(right != this.rightAction) {
			this.rightAction = right;
			this.flashTimerA = 0L;
		}

	}

	public final int getLeftAction() {
		return this.leftAction;
	}

	public final int getRightAction() {
		return this.rightAction;
	}

	/**
	 * Maps a single-bit action to the text id of its soft-key label. 0 and any value not listed
	 * give -1, which drawBottomBar and handlePointer treat as no label and no touch box.
	 */
	private static final int actionLabelId(int action) {
		if(action == 0) {
			return -1;
		} else if(action == 1) {
			return 27;
		} else if(action == 2) {
			return 18;
		} else if(action == 4) {
			return 19;
		} else if(action == 8) {
			return 20;
		} else if(action == 16) {
			return 21;
		} else if(action == 32) {
			return 22;
		} else if(action == 64) {
			return 23;
		} else if(action == 128) {
			return 31;
		} else if(action == 256) {
			return 25;
		} else if(action == 512) {
			return 26;
		} else if(action == 1024) {
			return 17;
		} else if(action == 2048) {
			return 28;
		} else if(action == 4096) {
			return 29;
		} else if(action == 8192) {
			return 30;
		} else if(action == 16384) {
			return 1;
		} else {
			return action == 32768 ? 2 : -1;
		}
	}

	public final int getHeaderHandle() {
		return this.headerHandle;
	}

	/**
	 * Switches the text locale and optionally reloads entry 1. It then empties the wrapped-row
	 * cache, the single wrapped text and the marquee slots, so they are rebuilt from text fetched
	 * after the switch.
	 */
	public final void selectSave(int slot, boolean reloadGlyphs) {
		this.saveSlot = slot;
		Factory.setLocaleIndex(slot);
		if(reloadGlyphs) {
			Factory.loadEntry(1);
		}

		fillShorts(this.rowState, -1);
		clearArray(this.rowTexts);
		this.currentText = null;
		fillInts(this.slotIds, -1);
		clearArray(this.slotTexts);
		GameCanvas2.resetInput(3);
	}

	public final void drawImageText(int textId, int font, int x, int y, int anchor) {
		if(textId != -1) {
			Effect text = getText(textId);
			Factory.setFontState(this.images[font]);
			drawTextBuffer(text, font, x, y, anchor);
		}
	}

	/**
	 * Anchor bit 2 is handled here: y moves up by half of charHeight minus baseline and the bit is
	 * cleared, so Factory.drawText gets only the other anchor bits.
	 */
	public final void drawTextBuffer(Effect text, int font, int x, int y, int anchor) {
		if(text != null) {
			Factory.setFontState(this.images[font]);
			Factory.setMode();
			if((anchor & 2) != 0) {
				y -= Factory.getCharHeight() - Factory.getBaseline() >> 1;
				anchor &= -3;
			}

			Factory.drawText(text, x, y, anchor);
		}

	}

	public final int getFontHeight(int font) {
		Factory.setFontState(this.images[font]);
		return Factory.getCharHeight();
	}

	public final int getDefaultFontHeight() {
		Factory.setFontState(this.images[1]);
		return Factory.getCharHeight();
	}

	/**
	 * Ids below -2 read the formatted slot texts at textSlots[id + 12], so -12 maps to 0 and -3 to
	 * 9. Any other id is copied into the next of ten rotating buffers, from header text for ids up
	 * to 3 and from entry text above that. A result therefore stays intact only until ten more
	 * getText calls, which is why loadRowText and drawRow copy it.
	 */
	public final Effect getText(int id) {
		if(id < -2) {
			return this.textSlots[id + 12];
		} else {
			Effect buffer = this.textBuffers[this.bufferIndex];
			this.bufferIndex = (this.bufferIndex + 1) % 10;
			if(id <= 3) {
				return Factory.getHeaderText(Factory.getLocaleIndex(), id, buffer);
			} else {
				return Factory.getEntryText(id, buffer);
			}
		}
	}

	public final int measureTextId(int textId, int font) {
		Factory.setFontState(this.images[font]);
		return Factory.measureText(this.getText(textId));
	}

	public final int measureText(Effect text, int font) {
		Factory.setFontState(this.images[font]);
		return Factory.measureText(text);
	}

	/**
	 * slot is a negative text id, so the result is read back with getText(slot).
	 */
	public final void setSlotText(int slot, int templateId, int argId) {
		Effect arg, template = this.getText(templateId);
		arg = this.getText(argId);
		this.textSlots[slot + 12] = template.formatWith(arg);
	}

	/**
	 * Fills textSlots[0], the text that getText(-12) returns, with template 440 applied to both
	 * texts.
	 */
	public final void setSlotPair(int firstId, int secondId) {
		Effect[] args;
		Effect template = this.getText(440);
		(args = sharedTexts)[0] = this.getText(firstId);
		args[1] = this.getText(secondId);
		this.textSlots[0] = template.format(args);
	}

	public final void setSlotTextWith(int slot, int templateId, Effect arg) {
		Effect template = this.getText(templateId);
		this.textSlots[slot + 12] = template.formatWith(arg);
	}

	public final void setSlotPairFrom(int slot, int templateId, Effect first, Effect second) {
		Effect template = this.getText(templateId);
		Effect[] args = sharedTexts;
		args[0] = first;
		args[1] = second;
		this.textSlots[slot + 12] = template.format(args);
	}

	/**
	 * Fills textSlots[1], the text that getText(-11) returns.
	 */
	public final void setSlotTriple(int templateId, Effect first, Effect second, Effect third) {
		Effect template = this.getText(templateId);
		Effect[] args;
		(args = sharedTexts)[0] = first;
		args[1] = second;
		args[2] = third;
		this.textSlots[1] = template.format(args);
	}

	public final void setSlotValue(int slot, Effect text) {
		this.textSlots[slot + 12] = text;
	}

	/**
	 * Hands out the next of the 25 pool buffers, emptied, and makes it the target of the append
	 * methods; the 26th call returns the first buffer again.
	 */
	public final Effect nextTextBuffer() {
		this.poolIndex++;
		if(this.poolIndex >= 25) {
			this.poolIndex = 0;
		}

		this.activeText = this.textPool[this.poolIndex];
		this.activeText.setLength(0);
		return this.activeText;
	}

	public final void setActiveText(Effect text) {
		this.activeText = text;
	}

	public final void appendText(int textId) {
		this.activeText.concat(this.getText(textId));
	}

	public final void appendTextBuffer(Effect text) {
		this.activeText.concat(text);
	}

	/**
	 * Writes decimal digits into activeText from the highest non-zero place down, keeping zeros
	 * after the first digit. Example 1203: divisors 1000, 100, 10 and 1 give 1, 2, 0 and 3.
	 */
	public final void appendInt(int value) {
		Effect text;
		int pos = (text = this.activeText).length();
		if(value == 0) {
			text.setLength(pos + 1);
			text.setCharAt(pos, '0');
		} else {
			if(value < 0) {
				text.setLength(pos + 1);
				text.setCharAt(pos++, '-');
				value = -value;
			}

			boolean started = false;

			for(int divisor = 1000000000; divisor > 0; divisor /= 10) {
				int digit;
				if((digit = value / divisor) != 0 || started) {
					started = true;
					text.setLength(pos + 1);
					text.setCharAt(pos++, (char)(digit + 48));
				}

				value -= digit * divisor;
			}

		}
	}

	/**
	 * Formats the absolute value in a fresh pool buffer, inserting text 11 after the billions,
	 * millions and thousands digits. It wraps that in template 10 and appends it, with a leading
	 * '-' for negatives, to the text that was active. Example: 1234567 becomes 1, separator, 234,
	 * separator, 567. The pool index is restored afterwards, so the next nextTextBuffer call hands
	 * out the scratch buffer again.
	 */
	public final void appendNumber(int value) {
		int savedPoolIndex = this.poolIndex;
		Effect target = this.activeText;
		Effect digits = this.nextTextBuffer();
		int rest = Math.abs(value);
		Effect buffer;
		int pos = (buffer = this.activeText).length();
		if(rest == 0) {
			buffer.setLength(pos + 1);
			buffer.setCharAt(pos, '0');
		} else {
			if(rest < 0) {
				buffer.setLength(pos + 1);
				buffer.setCharAt(pos++, '-');
				rest = -rest;
			}

			boolean started = false;

			for(int divisor = 1000000000; divisor > 0; divisor /= 10) {
				int digit;
				if((digit = rest / divisor) != 0 || started) {
					started = true;
					buffer.setLength(pos + 1);
					buffer.setCharAt(pos++, (char)(digit + 48));
					// thousands separator
					if(divisor == 1000000000 || divisor == 1000000 || divisor == 1000) {
						buffer.concat(this.getText(11));
						pos = buffer.length();
					}
				}

				rest -= digit * divisor;
			}
		}

		Effect formatted = this.getText(10);
		formatted = formatted.formatWith(digits);
		if(value < 0) {
			target.append("-");
		}

		target.concat(formatted);
		this.activeText = target;
		this.poolIndex = savedPoolIndex;
	}

	/**
	 * Appends minutes and seconds as MM:SS. The minute tens digit is found by subtracting 20 or
	 * 10, so it is '0', '1' or '2'. Example: 754 s is 12 minutes and 34 seconds, written as 12:34.
	 */
	public final void appendTime(int seconds) {
		int minuteTensChar = 48;
		int var3 = seconds / 60;
		seconds -= var3 * 60;
		int var6 = var3;
		int secondTens;
		Effect text = this.activeText;
		var3 = text.length();
		if(var6 >= 20) {
			var6 -= 20;
			minuteTensChar = 50;
		} else if(var6 >= 10) {
			var6 -= 10;
			minuteTensChar = 49;
		}

		text.setLength(var3 + 1);
		text.setCharAt(var3++, (char)minuteTensChar);
		text.setLength(var3 + 1);
		text.setCharAt(var3++, (char)(var6 + 48));
		text.setLength(var3 + 1);
		text.setCharAt(var3++, ':');
		var6 = seconds / 10;
		// Room for both seconds digits is made in one step.
		secondTens = var6 * 10;
		text.setLength(var3 + 2);
		text.setCharAt(var3++, (char)(var6 + 48));
		text.setCharAt(var3, (char)(48 + (seconds - secondTens)));
	}

	/**
	 * Each break table keeps its line count at index 0 and the data the drawing reads from index 1
	 * on. There are 20 cached rows with 10 shorts each, plus a 255-entry table for the single
	 * current text.
	 */
	private void initLayout() {
		this.lineBreaks = new short[255];
		this.lineBreaks[0] = 0;
		this.rowTable = new short[20][10];

		for(int i = 0; i < 20; ++i) {
			this.rowTable[i][0] = 0;
		}

		this.rowTexts = new Effect[20];
		this.rowState = new short[20];
	}

	/**
	 * Invalidates only row 0, so the next drawRow for row 0 wraps its text again.
	 */
	public final void resetRows() {
		this.rowState[0] = -1;
	}

	/**
	 * Copies the text so the rotating getText buffer can be reused; text 74 is first formatted
	 * with the MIDlet-Version application property. Returns the wrapped line count, or 0 for id
	 * -1.
	 */
	public final int loadRowText(int textId, int wrapWidth) {
		Factory.setFontState(this.images[1]);
		if(textId == -1) {
			return 0;
		} else {
			this.currentText = this.getText(textId).copy();
			if(textId == 74) {
				String version = SDKMIDlet.getProperty("MIDlet-Version");
				this.currentText = this.currentText.formatWith(version);
			}

			Factory.wrapText(this.currentText, this.lineBreaks, wrapWidth);
			return this.lineBreaks[0];
		}
	}

	public final int getRowLength() {
		return this.lineBreaks[0];
	}

	public final void drawRowText(int x, int y) {
		Factory.setFontState(this.images[1]);
		Factory.setMode();
		Factory.drawTextLines(this.currentText, this.lineBreaks, 1, this.lineBreaks[0], x, y, 3);
	}

	public final void drawRowSegment(int x, int y, int lineOffset, int maxLines) {
		Factory.setFontState(this.images[1]);
		Factory.setMode();
		// Draws at most maxLines lines starting after line lineOffset, and never past the last line.
		int count = Math.min(this.lineBreaks[0] - lineOffset, maxLines);
		Factory.drawTextLines(this.currentText, this.lineBreaks, lineOffset + 1, count, x, y, 20);
	}

	/**
	 * Wraps again only when the row's id has changed since the last call, so a row drawn every
	 * frame is wrapped once; the -1 entries that selectSave writes force a new wrap.
	 */
	public final void drawRow(int row, int textId, int font, int wrapWidth, int x, int y, int anchor) {
		if(textId != this.rowState[row]) {
			Factory.setFontState(this.images[font]);
			this.rowState[row] = (short)textId;
			if(textId != -1) {
				this.rowTexts[row] = this.getText(textId).copy();
				Factory.wrapText(this.rowTexts[row], this.rowTable[row], wrapWidth);
			}

			this.rowState[row] = (short)textId;
		}

		Factory.setFontState(this.images[font]);
		Factory.setMode();
		Factory.drawTextLines(this.rowTexts[row], this.rowTable[row], 1, this.rowTable[row][0], x, y, anchor);
	}

	public final void drawRowAt(Graphics2 g, int textId, int font, int x, int y, int width, int anchor) {
		this.drawClippedText(g, this.getText(textId), font, x, y, width, anchor);
	}

	// Draws the text, cutting it off with text 6 when it is wider than the given width
	public final void drawClippedText(Graphics2 g, Effect text, int font, int x, int y, int width, int anchor) {
		// Text that fits is drawn as it is, moved to the middle of the width when anchor bit 1 is
		// set. Wider text is clipped to the width minus the width of text 6 and drawn
		// left-anchored (anchor & -10 clears bits 1 and 8, then 4 is set). Text 6 is then drawn
		// right-anchored at the right edge, after the caller's clip is restored.
		if(this.measureText(text, font) <= width) {
			if((anchor & 1) != 0) {
				x += width >> 1;
			}

			this.drawTextBuffer(text, font, x, y, anchor);
		} else {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			g.setClip(x, clipY, width - this.measureTextId(6, font), clipHeight);
			this.drawTextBuffer(text, font, x, y, anchor & -10 | 4);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			this.drawImageText(6, font, x + width, y, anchor & -6 | 8);
		}

	}

	public final void clearSlots() {
		for(int i = 0; i < 12; ++i) {
			this.slotIds[i] = -1;
			this.slotTexts[i] = null;
		}

	}

	/**
	 * Keys the slot by the text object instead of an id, restarting its timer.
	 */
	private void setSlotFrom(int slot, int font, Effect text) {
		if(slot < 12) {
			this.slotTimers[slot] = 0;
			this.slotIds[slot] = -1;
			this.slotTexts[slot] = text;
			if(text != null) {
				this.slotWidths[slot] = this.measureText(text, font);
				this.slotScrolls[slot] = 0;
			}
		}

	}

	/**
	 * Scrolling starts after 1200 ms and moves 20 pixels per 1024 ms. When the offset passes width
	 * + 20, it wraps by that span and the timer is wound back by span * 1024 / 20 ms. Example: a
	 * 100-pixel text has a 120-pixel span and wraps every 6144 ms of scrolling.
	 */
	public final void tickSlots(int elapsedMs) {
		for(int i = 0; i < 12; ++i) {
			if(this.slotIds[i] != -1 || this.slotTexts[i] != null) {
				this.slotTimers[i] += elapsedMs;
				if(this.slotTimers[i] > 1200) {
					long scrollTime = this.slotTimers[i] - 1200;
					this.slotScrolls[i] = (int)(scrollTime * 20L >> 10);
					int span = this.slotWidths[i] + 20;
					if(this.slotScrolls[i] >= span) {
						this.slotScrolls[i] -= span;
						this.slotTimers[i] -= (span << 10) / 20;
					}
				}
			}
		}

	}

	public final void drawSlotAnim(int slot, Graphics2 g, int textId, int font, int x, int y, int width, int anchor) {
		// The slot restarts when its id or its measured width changes, for instance after a locale
		// switch.
		if(this.slotIds[slot] != textId || this.slotWidths[slot] != this.measureTextId(textId, font)) {
			if(slot < 12) {
				this.slotTimers[slot] = 0;
				this.slotIds[slot] = textId;
				this.slotTexts[slot] = null;
				if(textId != -1) {
					this.slotWidths[slot] = this.measureTextId(textId, font);
					this.slotScrolls[slot] = 0;
				}
			}
		}

		// Text that fits is aligned inside the width by anchor bit 1 or 8. Wider text is drawn
		// twice inside a clip, the second copy 20 pixels after the first, so the wrap in tickSlots
		// shows no gap. Each such draw advances every slot by 100 ms, so the scroll speed follows
		// the draw rate.
		if(this.slotWidths[slot] <= width) {
			if((anchor & 1) != 0) {
				x += width >> 1;
			} else if((anchor & 8) != 0) {
				x += width;
			}

			this.drawImageText(textId, font, x, y, anchor);
		} else {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			g.setClip(x, clipY, width, clipHeight);
			int scrollAnchor = anchor & -10 | 4;
			this.drawImageText(textId, font, x - this.slotScrolls[slot], y, scrollAnchor);
			this.drawImageText(textId, font, x - this.slotScrolls[slot] + this.slotWidths[slot] + 20, y, scrollAnchor);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			this.tickSlots(100);
		}

	}

	/**
	 * The same marquee for a text object, fixed to slot 1. Texts are compared by identity, so a
	 * new buffer holding the same text restarts it.
	 */
	public final void drawSlotText(Graphics2 g, Effect text, int font, int x, int y, int width) {
		if(this.slotTexts[1] != text || this.slotWidths[1] != this.measureText(text, font)) {
			this.setSlotFrom(1, font, text);
		}

		if(this.slotWidths[1] <= width) {
			this.drawTextBuffer(text, font, x + (width >> 1), y, 17);
		} else {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			g.setClip(x, clipY, width, clipHeight);
			this.drawTextBuffer(text, font, x - this.slotScrolls[1], y, 20);
			this.drawTextBuffer(text, font, x - this.slotScrolls[1] + this.slotWidths[1] + 20, y, 20);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}

	}

	// Draws the text centered at x, lifting a band of characters along a cosine wave
	public final void drawScrolling(int textId, int centerX, int y) {
		// Slot 0 starts with its timer at 1200 ms, so the offset moves from the next tickSlots on.
		// The band position is twice the scroll offset and goes back to 0 once it passes textWidth
		// + 20. Characters whose offset falls inside the 20-pixel band are raised along the cosine
		// curve, the others sit on y. Characters are drawn one at a time through a single pool
		// buffer.
		if(this.slotIds[0] != textId) {
			this.setSlotFrom(0, 0, Factory.getEntryText(textId, (Effect) null));
			this.slotIds[0] = textId;
			this.slotTimers[0] = 1200;
		}

		Effect text = this.slotTexts[0];
		int textWidth = this.measureText(text, 0);
		int left = centerX - (textWidth >> 1);
		Effect letter;
		(letter = this.nextTextBuffer()).setLength(1);
		int charCount = text.length();
		int bandPos;
		if((bandPos = this.slotScrolls[0] << 1) > textWidth + 20) {
			this.slotTimers[0] = 1200;
			this.slotScrolls[0] = 0;
			bandPos = 0;
		}

		int bandStart = bandPos - 10 - 20;
		int bandEnd = bandStart + 20;
		int offset = 0;

		for(int i = 0; i < charCount; ++i) {
			letter.setCharAt(0, text.charAt(i));
			if(offset >= bandStart && offset <= bandEnd) {
				this.drawTextBuffer(letter, 0, left + offset, y - (FixedMath.cosine(FixedMath.multiply(411775, FixedMath.divide(offset - bandStart << 16, 1310720)) - 205887) * 6 >> 16) - 6, 6);
			} else {
				this.drawTextBuffer(letter, 0, left + offset, y, 6);
			}

			offset += this.measureText(letter, 0);
		}

	}

	/**
	 * Starts from the upper limit and moves toward 0.
	 */
	public final void setFadeIn() {
		this.fadeLevel = 16777215;
		this.fadeStep = -1;
		this.fading = true;
		this.fadeDone = false;
	}

	/**
	 * Starts at 0 and climbs toward 16777215.
	 */
	public final void setFadeOut() {
		this.fadeLevel = 0;
		this.fadeStep = 1;
		this.fading = true;
		this.fadeDone = false;
	}

	/**
	 * Stops any fade and marks it done; update calls this on every scene switch.
	 */
	public final void clearFade() {
		this.fadeLevel = 16777215;
		this.fadeStep = -1;
		this.fading = false;
		this.fadeDone = true;
	}

	public final boolean isFadeDone() {
		return this.fadeDone;
	}

	/**
	 * True only between setFadeIn or setFadeOut and the frame in which render draws the limit.
	 * While it holds, the bottom-bar labels are hidden and soft-key flashes cannot start.
	 */
	public final boolean isFading() {
		return !this.fading || this.fadeDone ? false : true;
	}

	public final boolean isFadingIn() {
		return this.isFading() && this.fadeStep == -1;
	}

	/**
	 * Sets the multiplier that update applies to every fade step; fades do not move before this
	 * call.
	 */
	public final void setColorMode() {
		this.fadeColorMode = 197379;
	}

	public final void drawBackdrop(Graphics2 g, int level, int width, int height) {
		this.backdrop.setSize(width, height);
		this.backdrop.level = level;
		this.backdrop.draw(g);
	}

	/**
	 * Horizontal one-pixel lines on every other row, down to the top of the 34-pixel bottom bar.
	 */
	public final void drawGrid(Graphics2 g) {
		TileRenderer.setPaletteColor(g, 1);
		int height = this.display.getHeight() - 34;
		int width = this.display.getWidth();

		for(int y = 0; y < height; y += 2) {
			g.fillRect(0, y, width, 1);
		}

	}

	/**
	 * Runs between loading steps, scene switches and image retries to free memory and give other
	 * threads time; an interrupted sleep is ignored.
	 */
	public static final void collectGarbage() {
		System.gc();
		Thread.yield();

		try {
			Thread.sleep(15L);
		} catch(InterruptedException e) {
			;
		}

	}

	public final Scene getScene() {
		return this.scene;
	}

	public final MenuScene getMenuScene() {
		return this.scene instanceof MenuScene ? (MenuScene)this.scene : null;
	}

	public final MenuScreen getPlayScene() {
		return this.scene instanceof MenuScreen ? (MenuScreen)this.scene : null;
	}

	public final int getPendingScene() {
		return this.pendingScene;
	}

	/**
	 * Only queues the switch, which update applies at the start of its next tick. The touch areas
	 * are wiped now so the old screen's areas cannot be hit in between.
	 */
	public final void startScene(int sceneId, int sceneArg) {
		initTouchAreas();
		this.pendingScene = sceneId;
		this.pendingSceneArg = sceneArg;
	}

	/**
	 * Both ends are inclusive: randomRange(0, 99) calls nextInt(100). random exists only after
	 * loading stage 2.
	 */
	public static int randomRange(int min, int max) {
		return min + random.nextInt(max + 1 - min);
	}

	public static int randomPercent() {
		return randomRange(0, 99);
	}

	public final void vibrate() {
		this.buzzIfEnabled();
	}

	/**
	 * Checks soundOn before vibrating; option 65 calls this right after turning soundOn on.
	 */
	private void buzzIfEnabled() {
		if(this.soundOn) {
			SoundManager.vibrate();
		}

	}

	// Vertical offset of a soft-key label: slides in over 200 ms, then settles with a damped bounce
	private static int labelOffset(long elapsedTime) {
		// Values are 16.16 fixed point, with 65536 as a full rise; the pixel result is 34 minus 34
		// times the curve. Below 200 ms the curve rises along a sine. After that it swings around
		// 65536 with an amplitude that starts at 6554 and falls linearly to 0 at 400 ms, so the
		// label overshoots and settles at 0. A negative time keeps the label 34 pixels down.
		if(elapsedTime >= 400L) {
			return 0;
		} else if(elapsedTime < 0L) {
			return 34;
		} else {
			int curve;
			if(elapsedTime < 200L) {
				curve = FixedMath.multiply(FixedMath.sine(FixedMath.divide(FixedMath.multiply((int)elapsedTime, 102944), 200)), 72089);
			} else {
				int t;
				int angle = FixedMath.multiply(t = FixedMath.divide((int)elapsedTime - 200, 200), 617662);
				int amplitude = 6554 - FixedMath.multiply(6554, t);
				curve = FixedMath.multiply(FixedMath.cosine(angle), amplitude) + 65536;
			}

			return 34 + (curve * -34 >> 16);
		}
	}

	public final void drawFrame(Graphics2 g) {
		this.drawBottomBar(g, 0);
	}

	/**
	 * Tiles the bar across the width. Unless a fade is running, it then draws the right action's
	 * label at bottom left and the left action's label at bottom right, each sliding by
	 * labelOffset of its own timer. A label box is at least 40 pixels wide: on the left, a
	 * 30-pixel text puts the right cap at 40 + 7 = 47 and the text centre at (47 + 11) / 2 = 29.
	 * While a flash plays, the flashed side draws its animated caps and the pressed frame.
	 */
	public final void drawBottomBar(Graphics2 g, int yOffset) {
		int height = this.display.getHeight();
		int width = this.display.getWidth();
		int tileWidth = TileRenderer.getWidth(1421, 0);

		for(int x = 0; x < width; x += tileWidth) {
			TileRenderer.drawObjectAt(g, 1421, 0, x, height + yOffset);
		}

		if(!this.isFading()) {
			int leftLabelId = actionLabelId(this.rightAction);
			int rightLabelId = actionLabelId(this.leftAction);
			if(leftLabelId >= 0) {
				Effect label = this.getText(leftLabelId);
				int offset = labelOffset(this.flashTimerA);
				int barY;
				int textY = (barY = this.display.getHeight() + offset + yOffset) - 17;
				int rightEdge;
				int textX = (rightEdge = Math.max(40, this.measureText(label, 0)) + 11 - 4) + 11 >> 1;
				if(this.flashA.isPlaying() && !this.flashOnRight) {
					TileRenderer.drawPlaced(g, this.flashA, 11, barY);
					TileRenderer.drawPlaced(g, this.flashB, rightEdge, barY);
					drawButtonFrame(g, 13, barY, rightEdge - 11 - 4, true);
					this.drawTextBuffer(label, 0, textX, textY, 3);
				} else {
					TileRenderer.drawObjectAt(g, 1425, 0, rightEdge, barY);
					TileRenderer.drawObjectAt(g, 1423, 0, 11, barY);
					drawButtonFrame(g, 13, barY, rightEdge - 11 - 4, false);
					this.drawTextBuffer(label, 0, textX, textY, 3);
				}
			}

			if(rightLabelId >= 0) {
				Effect label = this.getText(rightLabelId);
				int offset = labelOffset(this.flashTimerB);
				int barY;
				int textY = (barY = this.display.getHeight() + offset + yOffset) - 17;
				int labelWidth = Math.max(40, this.measureText(label, 0));
				int rightEdge;
				int leftEdge;
				// On a 240-pixel screen with a 40-pixel label: right cap at 229, left cap at 193,
				// text centre at 211.
				int textX = (leftEdge = (rightEdge = this.display.getWidth() - 11) - labelWidth + 4) + rightEdge >> 1;
				if(this.flashA.isPlaying() && this.flashOnRight) {
					TileRenderer.drawPlaced(g, this.flashA, leftEdge, barY);
					TileRenderer.drawPlaced(g, this.flashB, rightEdge, barY);
					drawButtonFrame(g, leftEdge + 2, barY, rightEdge - leftEdge - 4, true);
					this.drawTextBuffer(label, 0, textX, textY, 3);
					return;
				}

				TileRenderer.drawObjectAt(g, 1425, 0, rightEdge, barY);
				TileRenderer.drawObjectAt(g, 1423, 0, leftEdge, barY);
				drawButtonFrame(g, leftEdge + 2, barY, rightEdge - leftEdge - 4, false);
				this.drawTextBuffer(label, 0, textX, textY, 3);
			}

		}
	}

	/**
	 * The clip limits the middle tile to the width between the caps, and frame 1 is drawn when
	 * pressed; the caller's clip is restored afterwards.
	 */
	private static void drawButtonFrame(Graphics2 g, int x, int y, int width, boolean pressed) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(x, clipY, width, clipHeight);
		TileRenderer.drawObjectAt(g, 1424, pressed ? 1 : 0, x, y);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Makes the next loadImagesNext call scan the image table from its start.
	 */
	public final void restartImageLoad() {
		this.imageLoadIndex = 0;
	}

	public final boolean loadNextImages(int maskA) {
		return loadImagesNext(maskA, 0, null, null, 0);
	}

	/**
	 * Loads at most two matching images per call, so loading can be spread over frames. An image
	 * matches when its mask bits meet maskA or maskB. If caching fails twice after garbage
	 * collection, loading stops with an Error. Returns true once the table end is reached.
	 */
	public final boolean loadImagesNext(int maskA, int maskB, int[] fromColors, int[] toColors, int atlasIndex) {
		int loaded = 0;
		int index = this.imageLoadIndex;

		// imageLoadIndex keeps the position between calls. With five matching entries, three calls
		// load entries 0-1, 2-3 and 4, and only the third returns true.
		while(index * 3 < this.imageTable.length && loaded < 2) {
			int tries;
			if((this.imageTable[index * 3 + 1] & maskA) != 0 || (this.imageTable[index * 3 + 2] & maskB) != 0) {
				tries = 0;

				// cacheModel is tried at most three times, with a garbage collection after each
				// failure; the Error reports the image id and free and total memory.
				while(tries < 3 && !TileRenderer.cacheModel(this.imageTable[index * 3], fromColors, toColors, atlasIndex)) {
					++tries;
					collectGarbage();
				}

				if(tries >= 3) {
					Runtime runtime = Runtime.getRuntime();
					throw new Error("failed imageload at loadImagesNext(): " + this.imageTable[index * 3] + "mem:" + runtime.freeMemory() + "/" + runtime.totalMemory());
				}

				++loaded;
			}

			++index;
		}

		this.imageLoadIndex = index;
		return index * 3 == this.imageTable.length;
	}

	public final void loadAllImages(int maskA) {
		loadAllImagesBlocking(maskA, 0, null, null, 0);
	}

	/**
	 * Restarts the scan and calls loadImagesNext until it reports the end; a failure shows up only
	 * as the Error thrown there.
	 */
	public final void loadAllImagesBlocking(int maskA, int maskB, int[] fromColors, int[] toColors, int atlasIndex) {
		this.imageLoadIndex = 0;

		do {
			if (this.loadImagesNext(maskA, maskB, fromColors, toColors, atlasIndex)) {
				return;
			}
		} while(true);
	}

	/**
	 * A variant of -1 evicts variants 0 to 3 of each matching image; otherwise only variant variant is
	 * evicted.
	 */
	public final void releaseImages(int maskA, int maskB, int variant) {
		int[] table = this.imageTable;

		for(int i = 0; i * 3 < table.length; ++i) {
			if((table[i * 3 + 1] & maskA) != 0 || (table[i * 3 + 2] & maskB) != 0) {
				int imageId = table[i * 3];
				int v;
				if(variant == -1) {
					v = 0;

					while(true) {
						if(v >= 4) {
							break;
						}

						TileRenderer.evictModel(imageId, v);
						++v;
					}
				} else {
					TileRenderer.evictModel(imageId, variant);
				}
			}
		}
		// Memory is collected once, after all evictions.
		collectGarbage();
	}

	public static final void clearArray(Object[] array) {
		for(int i = 0; i < array.length; ++i) {
			array[i] = null;
		}

	}

	public static final void fillBytes(byte[] array, int value) {
		for(int i = 0; i < array.length; ++i) {
			array[i] = (byte)value;
		}
	}

	public static final void fillShorts(short[] array, int value) {
		for(int i = 0; i < array.length; ++i) {
			array[i] = (short)value;
		}
	}

	public static final void fillInts(int[] array, int value) {
		for(int i = 0; i < array.length; ++i) {
			array[i] = value;
		}
	}

	public static final void fillIntRows(int[][] rows) {
		for(int i = 0; i < rows.length; ++i) {
			fillInts(rows[i], 0);
		}

	}

	public static final void fillShortRows(short[][] rows) {
		for(int i = 0; i < rows.length; ++i) {
			fillShorts(rows[i], 0);
		}
	}

	public static final int findIndexOfFour(int[] values) {

		for(int i = 0; i < values.length; ++i) {
			if(values[i] == 4) {
				return i;
			}
		}

		return -1;
	}

	public static final int indexOfShort(int value, short[] array) {
		return indexOfShortFrom(value, array, 0);

	}

	public static final int indexOfByte(int value, byte[] array) {
		return indexOfByteFrom(value, array, 0);
	}

	public static final int indexOfInt(int value, int[] array) {
		for(int i = 0; i < array.length; ++i) {
			if(array[i] == value) {
				return i;
			}
		}

		return -1;
	}

	public static final int indexOfObject(Object value, Object[] array) {

		for(int i = 0; i < array.length; ++i) {
			if(array[i] == value) {
				return i;
			}
		}

		return -1;
	}

	public static final int indexOfShortFrom(int value, short[] array, int index) {

		while(index < array.length) {
			if(array[index] == value) {
				return index;
			}

			++index;
		}

		return -1;
	}

	public static final int indexOfByteFrom(int value, byte[] array, int index) {
		while(index < array.length) {
			if(array[index] == value) {
				return index;
			}

			++index;
		}

		return -1;
	}

	public static final int findFlaggedIndex(int[] values) {

		for(int i = 0; i < values.length; ++i) {
			if((values[i] & 2) != 0) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Because of short-circuit evaluation, seen counts only non-zero bytes: n = 1 in {0, 5, 0, 7}
	 * returns 3.
	 */
	public static final int nthNonZeroByte(int n, byte[] array) {
		int seen = 0;

		for(int i = 0; i < array.length; ++i) {
			if(array[i] != 0 && seen++ == n) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Same counting, with -1 treated as empty: n = 0 in {-1, 4} returns 1.
	 */
	public static final int nthNonEmptyShort(int n, short[] array) {
		int seen = 0;

		for(int i = 0; i < array.length; ++i) {
			if(array[i] != -1 && seen++ == n) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Counts only entries that share a bit with mask, returning the index of the n-th one counted
	 * from 0.
	 */
	public static final int nthMaskedIndex(int n, int[] array, int mask) {
		int seen = 0;

		for(int i = 0; i < array.length; ++i) {
			if((array[i] & mask) != 0 && seen++ == n) {
				return i;
			}
		}

		return -1;
	}

	public static final int countEmptyShorts(short[] array) {
		int i = 0;
		int count = 0;

		while(i < array.length) {
			if(array[i] == -1) {
				++count;
			}

			++i;
		}

		return count;
	}

	public static final int countByteValue(int value, byte[] array) {
		int count = 0;

		for(int i = 0; i < array.length; ++i) {
			if(array[i] == value) {
				++count;
			}
		}

		return count;
	}

	public static final int countMaskedBits(int mask, int[] array) {
		return countMaskedBitsOf(mask, array);
	}

	public static final int countMaskedBitsOf(int mask, int[] array) {
		int count = 0;

		for(int i = 0; i < array.length; ++i) {
			if((array[i] & mask) != 0) {
				++count;
			}
		}

		return count;
	}

	// Record layout: [0] count, [1] title, [2] selection, [3] scroll top, [4] visible rows, [5..] entries
	public static void initShortRecord(short[] record, int titleId) {
		setShortRecord(record, titleId, -1);
	}

	/**
	 * Clears count, selection and scroll top. rowCount goes to index 4, where a value of 0 or less
	 * makes clampShortRecord leave the list unscrolled.
	 */
	public static void setShortRecord(short[] record, int titleId, int rowCount) {
		record[1] = (short)titleId;
		record[2] = 0;
		record[3] = 0;
		record[4] = (short)rowCount;
		record[0] = 0;
	}

	/**
	 * There is no bounds check: the array needs 5 + count + 1 shorts, which the sizes in loading
	 * stage 14 provide.
	 */
	public static void appendShortRecord(short[] record, int entry) {
		short count = record[0];
		record[count + 5] = (short)entry;
		record[0] = (short)(count + 1);
	}

	public static boolean containsShortRecord(short[] record, int entry) {
		// Only the live entries are searched, not the spare capacity.
		int end = record[0] + 5;

		for(int i = 5; i < end; ++i) {
			if(entry == record[i]) {
				return true;
			}
		}

		return false;
	}

	public static void copyShortRecord(short[] target, short[] source) {
		// Copies the header and the live entries; target needs at least 5 + source count shorts.
		System.arraycopy(source, 0, target, 0, 5 + source[0]);
	}

	public static void clampShortRecord(short[] record) {
		short rows;
		// Keeps the selection inside the visible window: with 6 rows, top 0 and selection 8, top
		// becomes 3, and a selection above top pulls top up to it.
		if((rows = record[4]) <= 0) {
			return;
		}

		short selection = record[2];
		int top = record[3];
		if(selection < top) {
			top = selection;
		} else if(selection >= top + rows) {
			top = Math.max(0, selection - rows + 1);
		}

		record[3] = (short)top;
	}

	/**
	 * Keys in 8196 (bits 8192 and 4) move up and keys in 16640 (bits 16384 and 256) move down,
	 * both wrapping; their bits are cleared from keyState so each press acts once. Example: count
	 * 7, selection 0, up gives 6. count must be positive, since % by 0 throws ArithmeticException.
	 * Returns whether the selection moved.
	 */
	public final boolean handleNavInput(short[] record, int keys) {
		short count = record[0];
		short selection = record[2];
		if((keys & 8196) != 0) {
			this.clearKeyBits(8196);
			record[2] = (short)((selection + count - 1) % count);
		}

		if((keys & 16640) != 0) {
			this.clearKeyBits(16640);
			record[2] = (short)((selection + 1) % count);
		}

		if(record[2] != selection) {
			clampShortRecord(record);
			if(this.getMenuScene() != null) {
				this.playMenuSound();
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Scans every short after the header, including unused capacity, and leaves the selection
	 * unchanged when the entry is not found.
	 */
	public static void selectShortIndex(short[] record, int entry) {
		for(int i = 5; i < record.length; ++i) {
			if(record[i] == entry) {
				record[2] = (short)(i - 5);
				return;
			}
		}

	}

	public final boolean isMusicOn() {
		return this.musicOn;
	}

	public final boolean isVibrationOn() {
		return this.vibrationOn;
	}

	public final boolean isHelpOn() {
		return this.helpOn;
	}

	public final int getSaveSlot() {
		return this.saveSlot;
	}

	private void resetSettings() {
		this.soundOn = true;
		this.vibrationOn = true;
		this.musicOn = true;
		this.helpOn = false;
		this.rated = false;
		this.unlockedLo = 0L;
		this.unlockedHi = 0L;
		this.completedLo = 0L;
		this.completedHi = 0L;
		this.saveSlot = -1;
		this.clearAllSaveFlags();
	}

	/**
	 * Record 0 holds int 86, int 3, five flags, the four unlock and completion longs and a signed
	 * save-slot byte, then for each save slot eight chars and a saved flag. An empty array is
	 * polled again every 200 ms; null means there is no record. A missing record, a wrong header
	 * or any read exception resets to defaults and writes a fresh record.
	 */
	private void loadSaveData() {
		DataInputStream input = null;
		byte[] data;

		try {
			while((data = Factory.readRecordData(0)) != null && data.length == 0) {
				try {
					Thread.sleep(200L);
				} catch (InterruptedException e) {
					;
				}
			}

			if(data != null) {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
				int var7 = (input = new DataInputStream(byteStream)).readInt();
				int version = input.readInt();

				if(var7 == 86 && version == 3) {
					this.soundOn = input.readBoolean();
					this.vibrationOn = input.readBoolean();
					this.musicOn = input.readBoolean();
					this.helpOn = input.readBoolean();
					this.rated = input.readBoolean();
					this.unlockedLo = input.readLong();
					this.unlockedHi = input.readLong();
					this.completedLo = input.readLong();
					this.completedHi = input.readLong();
					this.saveSlot = input.readByte();

					for(var7 = 0; var7 != 3; ++var7) {
						boolean ended = false;
						Effect name = this.saveTexts[var7];

						char c;
						// A space ends the name, but the remaining chars are still read to keep
						// the stream in step. Example: BOB followed by five spaces gives length 3,
						// and a name with no space keeps all 8.
						for(int pos = 0; pos < 8; ++pos) {
							if((c = input.readChar()) == ' ') {
								ended = true;
							} else if(!ended) {
								name.setLength(pos + 1);
								name.setCharAt(pos, c);
							}
						}

						if(!ended) {
							name.setLength(8);
						}

						this.slotSaved[var7] = input.readBoolean();
					}
				} else {
					data = null;
				}
			}
		} catch(Exception e) {
			data = null;
		}

		try {
			if(input != null) {
				input.close();
			}
		} catch(Exception e) {
			;
		}

		if(data == null) {
			this.resetSettings();
			this.saveData();
		}
	}

	/**
	 * Writes the layout that loadSaveData reads, with names padded by spaces to eight chars. The
	 * bytes go to Factory.readRecord for record 0 and are read back with readRecordData, resent
	 * until the stored copy is at least as long. The 200 ms pauses make each save take at least
	 * 600 ms. Any exception makes it return false.
	 */
	public final boolean saveData() {
		boolean success = true;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(byteStream);

		try {
			output.writeInt(86);
			output.writeInt(3);
			output.writeBoolean(this.soundOn);
			output.writeBoolean(this.vibrationOn);
			output.writeBoolean(this.musicOn);
			output.writeBoolean(this.helpOn);
			output.writeBoolean(this.rated);
			output.writeLong(this.unlockedLo);
			output.writeLong(this.unlockedHi);
			output.writeLong(this.completedLo);
			output.writeLong(this.completedHi);
			output.writeByte((byte)this.saveSlot);

			for(int i = 0; i != 3; ++i) {
				Effect name = this.saveTexts[i];

				for(int pos = 0; pos != 8; ++pos) {
					char c = ' ';
					if(pos < name.length()) {
						c = name.charAt(pos);
					}

					output.writeChar(c);
				}

				output.writeBoolean(this.slotSaved[i]);
			}

			byte[] data;
			do {
				output.flush();
				byteStream.flush();
				data = byteStream.toByteArray();

				try {
					Thread.sleep(200L);
				} catch (InterruptedException e) {
					;
				}
			} while(data == null || data.length == 0);

			try {
				output.close();
				output = null;
			} catch (Exception e) {
				;
			}

			byte[] stored;
			// write until the record store returns the full data
			do {
				Factory.readRecord(0, data);

				try {
					Thread.sleep(200L);
				} catch (InterruptedException e) {
					;
				}
				stored = Factory.readRecordData(0);

				try {
					Thread.sleep(200L);
				} catch (InterruptedException e) {
					;
				}
			} while(stored == null || stored.length < data.length);
		} catch(Exception e) {
			success = false;
		}

		try {
			if(output != null) {
				output.close();
			}
		} catch(Exception e) {
			success = false;
		}

		return success;
	}

	/**
	 * The stores created in loading stage 7 must exist; pending unlock and completion bits are
	 * dropped along with the mask.
	 */
	public final void resetAchievements() {
		this.achievementMask = 0;
		this.clearPendingProgress();
		this.achievementStore.initState();
		this.progressStore.resetObjects();
	}

	/**
	 * Record 1 + activeSlot holds int 86, the achievement mask, then the two stores' states in the
	 * order saveProgress writes them. Empty data is polled as in loadSaveData, and a missing or
	 * bad record resets and writes fresh progress.
	 */
	private void loadProgress() {
		byte[] data;
		int recordId = 1 + this.activeSlot;

		while((data = Factory.readRecordData(recordId)) != null && data.length == 0) {
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				;
			}
		}

		if(data != null) {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream input = new DataInputStream(byteStream);

			try {
				if(input.readInt() == 86) {
					this.achievementMask = input.readInt();
					this.achievementStore.readState(input);
					this.progressStore.readState(input);
					this.menuCursor = 0;
				} else {
					data = null;
				}
			} catch(IOException e) {
				data = null;
			}

			try {
				input.close();
			} catch (Exception e) {
				;
			}
		}

		if(data == null) {
			this.resetAchievements();
			this.saveProgress();
		}
	}

	/**
	 * Commits the pending unlock and completion bits into the persistent sets and saves settings
	 * first, because those bits live in record 0. It then writes the progress record with the same
	 * write-and-verify loop as saveData.
	 */
	public final boolean saveProgress() {
		boolean success = true;
		int recordId;
		recordId = 1 + this.activeSlot;
		this.unlockedLo |= this.pendingUnlockedLo;
		this.unlockedHi |= this.pendingUnlockedHi;
		this.completedLo |= this.pendingCompletedLo;
		this.completedHi |= this.pendingCompletedHi;
		this.saveData();
		Thread.yield();
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(byteStream);

		try {
			output.writeInt(86);
			output.writeInt(this.achievementMask);
			this.achievementStore.writeState(output);
			Thread.yield();
			this.progressStore.writeState(output);

			byte[] data;
			do {
				output.flush();
				byteStream.flush();
				data = byteStream.toByteArray();

				try {
					Thread.sleep(200L);
				} catch (InterruptedException e) {
					;
				}
			} while(data == null || data.length == 0);

			try {
				output.close();
				output = null;
			} catch (Exception e) {
				;
			}

			byte[] stored;
			// write until the record store returns the full data
			do {
				Factory.readRecord(recordId, data);

				try {
					Thread.sleep(200L);
				} catch (InterruptedException e) {
					;
				}
				stored = Factory.readRecordData(recordId);

				try {
					Thread.sleep(200L);
				} catch (InterruptedException e) {
					;
				}
			} while(stored == null || stored.length < data.length);
		} catch(Exception e) {
			success = false;
		}

		try {
			if(output != null) {
				output.close();
			}
		} catch(Exception e) {
			success = false;
		}

		return success;
	}

	/**
	 * Returns text id 72 when the option is on and 73 when it is off. Option 63 reads the sound
	 * manager, the others read the saved flags, and unknown options give -1.
	 */
	public final int getOptionState(int optionId) {
		if(optionId == 63) {
			return soundManager.isEnabled() ? 72 : 73;
		} else if(optionId == 65) {
			return this.soundOn ? 72 : 73;
		} else if(optionId == 66) {
			return this.vibrationOn ? 72 : 73;
		} else if(optionId == 67) {
			return this.musicOn ? 72 : 73;
		} else if(optionId == 68) {
			return this.helpOn ? 72 : 73;
		} else {
			return -1;
		}
	}

	public final int getActiveTextLength() {
		return this.saveTexts[this.activeSlot].length();
	}

	public final void clearActiveText() {
		this.saveTexts[this.activeSlot].setLength(0);
	}

	public final void setActiveChar(int index, char c) {
		this.saveTexts[this.activeSlot].setCharAt(index, c);
	}

	public final char getActiveChar(int index) {
		return this.saveTexts[this.activeSlot].toString().toCharArray()[index];
	}

	/**
	 * Shifts characters right from the end to make room; index may equal the length to append.
	 */
	public final void insertActiveChar(int index, char c) {
		Effect text = this.saveTexts[this.activeSlot];

		int pos = text.length();
		text.setLength(text.length() + 1);
		// Example: inserting X at 1 into ABC copies C to 3 and B to 2, then writes X at 1, giving
		// AXBC.
		for(; index < pos; --pos) {
			text.setCharAt(pos, text.charAt(pos - 1));
		}

		text.setCharAt(index, c);
	}

	/**
	 * Shifts the later chars left over index, blanks the last one and shortens the text by one, so
	 * deleting index 1 from ABC gives AC. index must be below the length.
	 */
	public final void deleteActiveChar(int index) {
		Effect text = this.saveTexts[this.activeSlot];
		int last = text.length() - 1;

		for(; index != last; ++index) {
			text.setCharAt(index, text.charAt(index + 1));
		}

		text.setCharAt(index, ' ');
		text.setLength(last);
	}

	public final int getActiveSlot() {
		return this.activeSlot;
	}

	/**
	 * Only a saved slot reloads progress from its record; an unsaved slot keeps whatever progress
	 * is in memory.
	 */
	public final void setActiveSlot(int slot) {
		this.activeSlot = slot;
		if(this.isActiveSlotSaved()) {
			this.loadProgress();
		}

	}

	public final Effect getActiveText() {
		return this.saveTexts[this.activeSlot];
	}

	public final Effect getSlotText(int slot) {
		return this.saveTexts[slot];
	}

	public final boolean isActiveSlotSaved() {
		return this.slotSaved[this.activeSlot];
	}

	public final boolean isSlotSaved(int slot) {
		return this.slotSaved[slot];
	}

	private void clearAllSaveFlags() {
		for(int i = 0; i < 3; ++i) {
			this.slotSaved[i] = false;
		}
	}

	public final void clearSaveFlag(int slot) {
		this.slotSaved[slot] = false;
	}

	/**
	 * Marks the slot as saved and clears the achievement mask before writing, so the slot's record
	 * starts with no achievements.
	 */
	public final void saveActiveSlot() {
		this.slotSaved[this.activeSlot] = true;
		this.achievementMask = 0;
		this.achievementStore.refreshCards();
		this.saveProgress();
	}

	public final void loadActiveSlot() {
		this.loadProgress();
		this.menuCursor = 0;
	}

	/**
	 * Achievement ids 0 to 31 map to the bits of a single int.
	 */
	public final boolean hasAchievement(int id) {
		return (1 << id & this.achievementMask) != 0;
	}

	public final void unlockAchievement(int id) {
		this.achievementMask |= 1 << id;
	}

	public final boolean isRated() {
		return this.rated;
	}

	public final void markRated() {
		this.rated = true;
		this.saveData();
	}

	public final void clearPendingProgress() {
		this.pendingUnlockedLo = 0L;
		this.pendingUnlockedHi = 0L;
		this.pendingCompletedLo = 0L;
		this.pendingCompletedHi = 0L;
	}

	/**
	 * Ids below 64 use the low words and ids 64 to 127 the high words; pending bits count as
	 * unlocked before saveProgress commits them. Example: id 70 tests bit 6 of the high words.
	 */
	public final boolean isUnlocked(int id) {
		if(id < 64) {
			return ((this.unlockedLo | this.pendingUnlockedLo) & 1L << id) != 0L;
		}

		return ((this.unlockedHi | this.pendingUnlockedHi) & 1L << id - 64) != 0L;
	}

	/**
	 * Only the pending set changes, so clearPendingProgress or resetAchievements drops the bit
	 * unless saveProgress runs first.
	 */
	public final void setUnlocked(int id) {
		if(id < 64) {
			this.pendingUnlockedLo |= 1L << id;
		} else {
			this.pendingUnlockedHi |= 1L << id - 64;
		}

	}

	/**
	 * Each pass adds bit i of both words, covering all 128 ids.
	 */
	public final int countUnlocked() {
		long lo = this.unlockedLo | this.pendingUnlockedLo;
		long hi = this.unlockedHi | this.pendingUnlockedHi;
		int count = 0;

		for(int i = 0; i != 64; ++i) {
			count = (int)((int)(count + (lo >> i & 1L)) + (hi >> i & 1L));
		}

		return count;
	}

	public final boolean isCompleted(int id) {
		if(id < 64) {
			return ((this.completedLo | this.pendingCompletedLo) & 1L << id) != 0L;
		}

		return ((this.completedHi | this.pendingCompletedHi) & 1L << id - 64) != 0L;
	}

	/**
	 * Completing an id also unlocks it.
	 */
	public final void setCompleted(int id) {
		this.setUnlocked(id);
		if(id < 64) {
			this.pendingCompletedLo |= 1L << id;
		} else {
			this.pendingCompletedHi |= 1L << id - 64;
		}

	}

	public final int countCompleted() {
		long lo = this.completedLo | this.pendingCompletedLo;
		long hi = this.completedHi | this.pendingCompletedHi;
		int count = 0;

		for(int i = 0; i != 64; ++i) {
			count = (int)((int)(count + (lo >> i & 1L)) + (hi >> i & 1L));
		}

		return count;
	}

	/**
	 * With no promo showing, it picks a random text id from 853 to 907 and places it at the right
	 * edge in 16.16 pixels. Otherwise it moves the text left by 4915 units per ms, about 75 pixels
	 * per second, and drops it once it is fully past the left edge, so the next call picks
	 * another.
	 */
	public final void updatePromo(int elapsedMs) {
		if(promoId == -1) {
			promoId = 853 + randomRange(0, 54);
			promoX = display.getWidth() << 16;
			promoWidth = measureTextId(promoId, 0);
		} else {
			promoX -= elapsedMs * 4915;
			if(promoX < -(promoWidth << 16)) {
				promoId = -1;
			}
		}

	}

	/**
	 * Draws the palette background and the scene's list over the whole screen, with the promo text
	 * 40 pixels above the bottom.
	 */
	public final void drawPromo(Graphics2 g) {
		TileRenderer.setPaletteColor(g, 46);
		g.fillRect(0, 0, display.getWidth(), display.getHeight());
		scene.drawList(g, 0, 0, display.getWidth(), display.getHeight());
		if(promoId != -1) {
			int y = display.getHeight() - 40;
			drawImageText(promoId, 0, promoX >> 16, y, 20);
		}

	}

	public final int getVisibleRows() {
		return this.visibleRows;
	}

	public final int getMenuMode() {
		return this.menuMode;
	}

	/**
	 * Picks the list record and the soft-key actions for a menu mode. Left defaults to 4 and right
	 * to 16, which handleInput treats as back and select. Mode 2 uses 512 and 256 and goes back to
	 * mode 0. Mode 4 has right action 2 only on page 1211 and goes back to mode 3. Mode 5 uses
	 * 32768 and 16384.
	 */
	public final void setMenuMode(int mode) {
		short[] menu = null;
		int target = -1;
		int left = 4;
		int right = 16;
		switch(mode) {
		case 0:
			menu = this.menuListA;
			break;
		case 1:
			menu = this.menuListB;
			break;
		case 2:
			right = 256;
			left = 512;
			target = 0;
			this.scene.bindLabel(71, 70);
			break;
		case 3:
			menu = this.menuListC;
			break;
		case 4:
			if(this.scene.slots[0] == 1211) {
				right = 2;
			} else {
				right = 0;
			}

			target = 3;
			break;
		case 5:
			left = 32768;
			right = 16384;
			break;
		default:
			break;
		}

		// The selection resets only on the first mode set after startup, so coming back to a list
		// keeps its highlighted row.
		if(this.menuMode == -1 && menu != null) {
			menu[2] = 0;
		}

		this.activeMenu = menu;
		this.activeMenuTarget = target;
		this.menuMode = mode;
		this.setActions(left, right);
	}

	/**
	 * Mode 4 draws body style 3 for pages 1211 to 1213 and style 2 for every other page.
	 */
	public final void drawMenu(Graphics2 g) {
		Scene activeScene = this.scene;
		switch(this.menuMode) {
		case -1:
		default:
			break;
		case 0:
			activeScene.drawItems(g, this.menuListA, 1);
			break;
		case 1:
			activeScene.drawItems(g, this.menuListB, 1);
			break;
		case 2:
			activeScene.drawTop(g);
			break;
		case 3:
			activeScene.drawItems(g, this.menuListC, 1);
			break;
		case 4:
			if(this.scene.slots[0] != 1211 && this.scene.slots[0] != 1212 && this.scene.slots[0] != 1213) {
				activeScene.drawBody(g, 2);
			} else {
				activeScene.drawBody(g, 3);
			}
		}

	}

	/**
	 * Touch row ids start at 8 for the first visible entry, so row 10 with scroll top 2 selects
	 * entry 4; -1 is ignored.
	 */
	public static void selectSetIndex(short[] record, int row) {
		if(row != -1) {
			record[2] = (short)(row - 8 + record[3]);
		}
	}

	/**
	 * Sends a select press and release when the pointer still lies inside the given area.
	 */
	public final void pressArea(int x, int y, int areaId) {
		if(areaId != -1 && findTouchArea(x, y) == areaId) {
			this.pressKey(4096);
			this.releaseKey(4096);
		}

	}

	/**
	 * Moves the window by one row per call once the drag reaches 30 pixels. Dragging up lowers the
	 * scroll top; dragging down raises it while entries remain below. The selection is nudged to
	 * stay visible. The drag start is not updated here, so repeated calls keep scrolling while the
	 * distance holds.
	 */
	public static void scrollMenuRecord(short[] record) {
		int rows;
		if((rows = (pointerStartY - pointerY) / 30) > 0 && record[3] > 0) {
			--record[3];
			if(record[2] >= record[3] + record[4]) {
				--record[2];
			}
		}

		if(rows < 0 && record[3] + record[4] < record[0]) {
			++record[3];
			if(record[2] < record[3]) {
				++record[2];
			}
		}

	}

	public final void applyMenuSelection(int row) {
		selectSetIndex(this.activeMenu, row);
	}

	public final void activateArea(int x, int y, int areaId) {
		pressArea(x, y, areaId);
	}

	public final void scrollMenu() {
		scrollMenuRecord(this.activeMenu);
	}

	/**
	 * In list modes, select (action 16 or a key in 4128) runs the highlighted entry, and anything
	 * else navigates. The select bits are removed from keys and keyState first, so a page opened
	 * in this call does not also get the press through scene.handleInput below. Entry 3 opens mode
	 * 5 and 70 opens the reset confirmation. 63 toggles the sound manager, and 65 to 68 toggle
	 * saved flags and write settings. The other ids bind a header pair and open mode 4.
	 */
	public final void handleInput(int keys, int action) {
		if(this.activeMenu != null) {
			if(action != 16 && (keys & 4128) == 0) {
				this.handleNavInput(this.activeMenu, keys);
			} else {
				this.resetTouch();
				this.clearKeyBits(4128);
				keys &= -4129;
				int index = 5 + this.activeMenu[2];
				short entry = this.activeMenu[index];
				Scene activeScene = this.scene;
				switch(entry) {
				case 3:
					this.setMenuMode(5);
					break;
				case 46:
					activeScene.bindHeader(74, 46);
					this.setMenuMode(4);
					break;
				case 63: {
					// Re-enabling restarts the game track when the play scene is up, and the menu
					// track otherwise.
					boolean enabled = !soundManager.isEnabled();
					soundManager.setEnabled(enabled);
					if(enabled) {
						if(this.getPlayScene() != null) {
							this.playSound(this.soundId);
							break;
						}

						this.playMenuSound();
					}
					break;
				}
				case 65:
					this.soundOn = !this.soundOn;
					if(this.soundOn) {
						this.buzzIfEnabled();
					}

					this.saveData();
					break;
				case 66:
					this.vibrationOn = !this.vibrationOn;
					this.saveData();
					break;
				case 67:
					this.musicOn = !this.musicOn;
					this.saveData();
					break;
				case 68:
					this.helpOn = !this.helpOn;
					this.saveData();
					break;
				case 70:
					this.setMenuMode(2);
					break;
				case 75:
					activeScene.bindHeader(1214, 1211);
					this.setMenuMode(4);
					break;
				case 78:
					activeScene.bindHeader(1267, 78);
					this.setMenuMode(4);
					break;
				case 80:
					activeScene.bindHeader(1268, 80);
					this.setMenuMode(4);
					break;
				case 82:
					activeScene.bindHeader(1272, 82);
					this.setMenuMode(4);
					break;
				case 84:
					activeScene.bindHeader(1266, 84);
					this.setMenuMode(4);
					break;
				case 89:
					activeScene.bindHeader(90, 89);
					this.setMenuMode(4);
					break;
				case 97:
					activeScene.bindHeader(1273, 97);
					this.setMenuMode(4);
					break;
				case 991:
					activeScene.bindHeader(1269, 991);
					this.setMenuMode(4);
					break;
				case 1052:
					activeScene.bindHeader(1271, 1052);
					this.setMenuMode(4);
					break;
				default:
					break;
				}
			}
		}

		if(this.menuMode == 4) {
			this.scene.handleInput(keys, action);
		} else if(this.menuMode == 2) {
			// In the confirmation, action 256 or a select key wipes all progress, achievements and
			// save flags, saves, goes back to mode 0 and rebuilds the main menu; action 512 only
			// goes back.
			if(action != 256 && (keys & 4128) == 0) {
				if(action == 512) {
					this.resetTouch();
					this.setMenuMode(this.activeMenuTarget);
				}
			} else {
				this.resetTouch();
				this.clearKeyBits(4128);
				this.clearAllSaveFlags();
				this.rated = false;
				this.unlockedLo = 0L;
				this.unlockedHi = 0L;
				this.completedLo = 0L;
				this.completedHi = 0L;
				this.resetAchievements();
				this.saveProgress();
				this.setMenuMode(this.activeMenuTarget);
				this.getPlayScene().buildMainMenu(44);
			}
		}

		// Action 4 backs out of any mode to its target, which is -1 for the top lists.
		if(action == 4) {
			this.resetTouch();
			this.setMenuMode(this.activeMenuTarget);
		}

	}

	public final void setMenuCursor(int cursor) {
		this.menuCursor = cursor;
		this.menuSubCursor = -1;
	}

	public final int getMenuCursor() {
		return this.menuCursor;
	}

	public final void setMenuSubCursor(int cursor) {
		this.menuSubCursor = cursor;
	}

	public final int getMenuSubCursor() {
		return this.menuSubCursor;
	}

	public final DayPlanner getAchievementStore() {
		return this.achievementStore;
	}

	public final GameScene getProgressStore() {
		return this.progressStore;
	}

	/**
	 * Records the root sprite position and the optional target, with targetId -1 meaning none, and
	 * sets menuCursor to -1.
	 */
	public final void loadStageInfo(Unit target) {
		Entity root = this.getMenuScene().getRootSprite();
		this.stageX = root.getX();
		this.stageY = root.getY();
		if(target != null) {
			this.targetX = target.getX();
			this.targetY = target.getY();
			this.targetId = target.getHandle();
		} else {
			this.targetId = -1;
		}

		this.menuCursor = -1;
	}

	public final int getStageX() {
		return this.stageX;
	}

	public final int getStageY() {
		return this.stageY;
	}

	public final int getTargetX() {
		return this.targetX;
	}

	public final int getTargetY() {
		return this.targetY;
	}

	public final int getTargetId() {
		return this.targetId;
	}

	/**
	 * Resource 76 holds a byte menu count, then for each menu a byte item count and pairs of a
	 * byte and a short, stored side by side in one short array. After that come a byte image count
	 * and, for each image, a short id and two int masks, which loadImagesNext and releaseImages
	 * read in steps of 3. On an IOException neither field is assigned.
	 */
	private void loadMenuTables() {
		DataInputStream input = null;

		try {
			input = new DataInputStream(new ResourceStream(76));
			byte menuCount = input.readByte();
			short[][] menus = new short[menuCount][]; // MENUS

			for(int i = 0; i < menuCount; ++i) {
				byte itemCount = input.readByte();
				short[] items = new short[itemCount << 1];
				int pos = 0;

				for(int j = 0; j < itemCount; ++j) {
					items[pos] = (short)input.readByte();
					items[pos + 1] = input.readShort();
					pos += 2;
				}

				menus[i] = items;
			}

			byte imageCount = input.readByte();
			int[] entries = new int[imageCount * 3]; // IMAGES
			int offset = 0;

			for(int i = 0; i < imageCount; ++i) {
				entries[offset] = input.readShort();
				entries[offset + 1] = input.readInt();
				entries[offset + 2] = input.readInt();
				offset += 3;
			}

			this.imageTable = entries;
			this.menuTables = menus;
		} catch (IOException e) {
			;
		} finally {
			try {
				if(input != null) {
					input.close();
				}
			} catch (Exception e) {
				;
			}

		}

	}

	public final short[] getMenuTable(int index) {
		return this.menuTables[index];
	}

	/**
	 * Records the press position, then picks a touch area; the bottom corner boxes override it
	 * with 6 on the left or 7 on the right when that side has a label. Areas 1 to 7 are replayed
	 * as an immediate press and release of a key, so the scene sees that key for exactly one tick.
	 * Area 6 sends code 32, which becomes rightAction, matching the label drawn on the left. Other
	 * areas go to the scene's onAction, and exceptions from the scene are swallowed.
	 */
	public final void handlePointer(int x, int y) {
		if(this.isOverlayShown()) {
			this.menuOverlay.pointerPressed(x, y);
			return;
		}

		pointerY = y;
		pointerStartY = y;
		pointerStartX = x;
		pointerDownY = y;

		try {
			touchedArea = findTouchArea(x, y);
			int leftLabelId = actionLabelId(this.rightAction);
			int rightLabelId = actionLabelId(this.leftAction);
			if(leftLabelId >= 0 && inTouchBox(x, y, 0, this.display.getHeight() - 34, 50, this.display.getHeight())) {
				touchedArea = 6;
			}

			if(rightLabelId >= 0 && inTouchBox(x, y, this.display.getWidth() - 50, this.display.getHeight() - 34, this.display.getWidth(), this.display.getHeight())) {
				touchedArea = 7;
			}

			switch(touchedArea) {
			case 1:
				this.pressKey(2048);
				this.releaseKey(2048);
				return;
			case 2:
				this.pressKey(8192);
				this.releaseKey(8192);
				return;
			case 3:
				this.pressKey(512);
				this.releaseKey(512);
				return;
			case 4:
				this.pressKey(32768);
				this.releaseKey(32768);
				return;
			case 5:
				this.pressKey(4096);
				this.releaseKey(4096);
				return;
			case 6:
				this.pressKey(32);
				this.releaseKey(32);
				return;
			case 7:
				this.pressKey(64);
				this.releaseKey(64);
				return;
			default:
				this.scene.onAction(x, y, touchedArea);
			}

		} catch (Exception e) {
			;
		}
	}

	/**
	 * Passes the area chosen at press time, not the one under the release point.
	 */
	public final void releasePointer(int x, int y) {
		if(!this.isOverlayShown()) {
			pointerY = y;

			try {
				this.scene.onTouch(x, y, touchedArea);
			} catch (Exception e) {
				;
			}

		}
	}

	/**
	 * Only the y position is kept while dragging, for scrollMenuRecord to compare with
	 * pointerStartY.
	 */
	public final void dragPointer(int x, int y) {
		if(!this.isOverlayShown()) {
			pointerY = y;

			try {
				this.scene.onEvent(x, y);
			} catch (Exception e) {
				;
			}

		}
	}

	/**
	 * Sets entries 0 to 37 to id -1 and zeroes the count, creating any entry that is still null.
	 */
	public static void initTouchAreas() {
		touchAreaCount = 0;

		for(int i = 0; i < 38; ++i) {
			if(touchAreas[i] == null) {
				touchAreas[i] = new TouchArea();
			}

			touchAreas[i].id = -1;
		}

	}

	/**
	 * The area is stored at index id and counts as live only while its stored id equals that
	 * index, so findTouchArea finds only ids 0 to 37.
	 */
	public static void addTouchArea(int id, int x, int y, int width, int height) {
		touchAreas[id].id = id;
		touchAreas[id].x = x;
		touchAreas[id].y = y;
		touchAreas[id].width = width;
		touchAreas[id].height = height;
		++touchAreaCount;
	}

	/**
	 * The edges are exclusive: a point exactly on the left or top edge is outside.
	 */
	public static boolean inTouchBox(int x, int y, int left, int top, int width, int height) {
		return x > left && x < left + width && y > top && y < top + height;
	}

	/**
	 * Scans in id order, so where areas overlap the lowest id wins.
	 */
	public static int findTouchArea(int x, int y) {
		for(int i = 0; i < 38; ++i) {
			if((touchAreas[i].id == i) && x > touchAreas[i].x && x < touchAreas[i].x + touchAreas[i].width && y > touchAreas[i].y && y < touchAreas[i].y + touchAreas[i].height) {
				return touchAreas[i].id;
			}
		}

		return -1;
	}

	/**
	 * Maps a sound index through SOUND_IDS to a resource entry.
	 */
	public final byte[] loadResource(int index) {
		return ResourceStream.readEntry(ResourceIndex.SOUND_IDS[index]);
	}

	/**
	 * Example: bytes 0, 0, 1, 2 give 258.
	 */
	private static final int readBigEndianInt(byte[] data, int offset) {
		return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
	}

	// Loads a paletted PNG, replaces palette colours fromColors[i] by toColors[i] and re-signs the PLTE chunk
	public final Bitmap loadPngImage(int resourceId, int[] fromColors, int[] toColors) {
		// Checks the eight-byte PNG signature and returns null when it does not match. Only
		// indexed images (colour type 3) with bit depth 4 or 8 are patched; anything else also
		// gives null. The crcTable from loading stage 3 must already exist.
		byte[] data;
		if((0xff & (data = ResourceStream.readEntry(resourceId))[0]) == 137 && (0xff & data[1]) == 80 && (0xff & data[2]) == 78 && (0xff & data[3]) == 71 && (0xff & data[4]) == 13 && (0xff & data[5]) == 10 && (0xff & data[6]) == 26 && (0xff & data[7]) == 10) {
			int headerLength = readBigEndianInt(data, 8);
			int headerType = readBigEndianInt(data, 12);
			byte bitDepth = 0;
			byte colorType = 0;
			// IHDR: bit depth and colour type
			if(headerLength > 0 && headerType == 1229472850) {
				bitDepth = data[24];
				colorType = data[25];
			}

			if((bitDepth != 4 && bitDepth != 8) || colorType != 3) {
				return null;
			}

			int plteOffset = 0;
			int plteLength = 0;
			int chunkOffset = 8;
			int chunkLength;

			// find the PLTE chunk
			do {
				// Each chunk takes its data length plus 12 bytes for length, type and trailing
				// CRC; the walk stops at the palette chunk or at the end of the data.
				chunkLength = readBigEndianInt(data, chunkOffset);
				if(readBigEndianInt(data, chunkOffset + 4) == 1347179589) {
					plteOffset = chunkOffset;
					plteLength = chunkLength;
					break;
				}
			} while((chunkOffset += chunkLength + 12) < data.length);

			// For resources 126 to 131, toColors[28..31] are swapped out for toColors[0..3] during
			// the replacement, so fromColors[28..31] map to the first four target colours; the
			// originals are put back below. toColors needs at least 32 entries for these
			// resources.
			if(resourceId >= 126 && resourceId <= 131) {
				System.arraycopy(toColors, 28, this.savedPalette, 0, 4);
				System.arraycopy(toColors, 0, toColors, 28, 4);
			}

			int paletteStart = plteOffset + 4 + 4;
			int paletteSize = plteLength / 3;

			for(int i = 0; i < fromColors.length; ++i) {
				// Entries equal to 16711935 are skipped; every palette entry that matches a source
				// colour gets the red, green and blue bytes of its target.
				if(fromColors[i] != 16711935) {
					int fromR = fromColors[i] >> 16 & 255;
					int fromG = fromColors[i] >> 8 & 255;
					int fromB = fromColors[i] & 255;
					int entryOffset = paletteStart;

					for(int j = 0; j < paletteSize; ++j) {
						int r = data[entryOffset] & 255;
						int g = data[entryOffset + 1] & 255;
						int b = data[entryOffset + 2] & 255;
						if(r == fromR && g == fromG && b == fromB) {
							data[entryOffset] = (byte)(toColors[i] >> 16 & 255);
							data[entryOffset + 1] = (byte)(toColors[i] >> 8 & 255);
							data[entryOffset + 2] = (byte)(toColors[i] & 255);
						}

						entryOffset += 3;
					}
				}
			}

			if(resourceId >= 126 && resourceId <= 131) {
				System.arraycopy(this.savedPalette, 0, toColors, 28, 4);
			}

			if(plteOffset > 0) {
				// The CRC covers the 4-byte chunk type and the palette data and is written
				// big-endian right after the data, so the decoder accepts the changed chunk.
				int crcLength = plteLength + 4;
				int crcStart = plteOffset + 4;
				int crc = -1;

				for(int pos = crcStart; pos < crcStart + crcLength; ++pos) {
					int tableIndex = 0xff & data[pos] ^ crc & 255;
					crc = crc >>> 8 ^ this.crcTable[tableIndex];
				}

				int checksum = ~crc;
				int crcOffset = plteOffset + 4 + 4 + plteLength;
				data[crcOffset] = (byte)(checksum >> 24);
				data[crcOffset + 1] = (byte)(checksum >>> 16);
				data[crcOffset + 2] = (byte)(checksum >>> 8);
				data[crcOffset + 3] = (byte)checksum;
			}

			return Factory.newImageFromBytes(data, data.length);
		} else {
			return null;
		}
	}
}
