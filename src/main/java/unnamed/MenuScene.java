package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

/**
 * Menu scene that draws one of many sub-screens, chosen by screenMode and by per-mode state fields.
 * Text arguments for command and note templates are passed through setSlot and negative text slots.
 *
 * Day view; it holds a {@link DayPlanner}.
 *
 * Menu scene whose onKey routes input by dialog flags first and by screenMode after.
 *
 * Scene that runs the menu's action queue, the planner's per-tick rules and the full-screen paint
 * overlays. The queue keeps up to three entries in the parallel arrays queueOpcodes, queueTargets,
 * queueArgsA and queueArgsB, and activeCount is how many are in use.
 *
 * Scene that routes touch, drag and key events by screenMode and its sub-states, and runs two cursor
 * minigames driven by updateCursorGameA and updateCursorGameB.
 */
public final class MenuScene extends Scene implements Runnable {

    /* states */
    private static final int STATE_NULL_CHECK = 1;
    private static final int STATE_META = 2;
    private static final int STATE_ANIM = 3;
    private static final int STATE_RESTORE = 5;

    /* actions */
    private static final int ACT_CARD = 0;
    private static final int ACT_POTION = 1;
    private static final int ACT_FORMULA = 2;
    private static final int ACT_META = 3;
    private static final int ACT_HP_BAR = 4;
    private static final int ACT_FOOTER = 5;
    private static final int ACT_INTRO = 6;
    private static final int ACT_RESULT = 7;
    private static final int ACT_ROLL = 8;
    /**
     * Scratch buffer for getMarkerPos and getAnchor. It is overwritten by each call, so its values
     * hold only until the next fill, and it needs at least four entries.
     */
    /** Reusable output buffer for positions and anchors. */
    private int[] offsets = new int[10];
    /** Current scene mode; 5 is the normal play mode. */
    private int screenMode = 0;
    private int stateTicks = 0;
    private int queuedMode = 0;
    private int nextScene = 0;
    private int nextSceneParam = -1;
    private int cursor;
    private byte mode;           // 0, 1 or 2; see isModeZero/isModeOne/isModeTwo
    private boolean active;
    /** Vertical space taken above the bottom bar. */
    private int hudBarHeight;
    private int boardY;
    /** Horizontal search range for targets, in pixels. */
    private int width;
    /** Vertical search range for targets, in pixels. */
    private int height;
    private short listRows;
    private int loadingStep;        // loading step run by the worker thread
    private Thread thread;
    private int workerState;     // worker state: 0 = work pending, 1 = busy, 2 = done
    /**
     * loadQueue slot of the sprite being loaded.
     */
    private int loadSlot;
    /**
     * Sprite id whose load is in progress, -1 once it has been cached.
     */
    private int loadingSpriteId;
    public int[] keyBuffer = new int[32];
    public int[] buffer = new int[32];
    /**
     * Step 3 of the worker keeps loading until this reaches 0.
     */
    public byte pendingLoads;
    private byte[] loadQueue;  // sprite ids waiting to be loaded, -1 = empty
    private Effect moneyText = new Effect(100);
    private int printedMoney = -100;
    /** Set while a tip popup is open. */
    private boolean tipOpen;
    private int lastDelta;
    private Animation baseAnimation;
    private Animation primaryAnimation;
    private Animation secondaryAnimation;
    private int shownMoney;
    private int menuY;
    private int waitPhase;
    private int waitAction;
    private int waitTimer;
    /** First text of the scrolling banner, or -1 when no banner is shown. */
    private short bannerText;
    /** Second text of the scrolling banner, or -1 for none. */
    private short bannerExtraText;
    /** Time the banner has been shown. */
    private int bannerTime;
    /** Scroll offset of the banner (16.16 fixed point). */
    private int bannerScroll;
    /** Total scroll distance of the banner (16.16 fixed point). */
    private int bannerScrollEnd;
    private Entity activeItem;
    /** Cursor position (16.16 fixed point). */
    private int cursorPosX;
    private int cursorPosY;
    /** Position the cursor moves toward (16.16 fixed point). */
    private int cursorGoalX;
    private int cursorGoalY;
    /** True when the cursor has reached its target. */
    private boolean cursorArrived;
    private int cursorRestTime;
    private Animation cursorAnim;
    /** Time left before the cursor may move freely again. */
    private int freeMoveDelay;
    /** Flag an entity must have to be targeted. */
    private int targetFlag;
    /** True while the cursor moves on its own toward the target. */
    private boolean cursorGliding;
    /** Movement keys: left (-X), right (+X), down (+Y), up (-Y). */
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean downHeld;
    private boolean upHeld;
    /** Clamped camera target (16.16 fixed point). */
    private int cameraTargetX;
    private int cameraTargetY;
    private int cameraSpeedX;
    private int cameraSpeedY;
    private int lastVelocityX;
    private int lastVelocityY;
    private boolean atRest;
    /** Entity the camera follows, or null. */
    private Entity followedItem;
    private boolean cancelled;
    private Entity[] items;
    private Unit[] sprites;
    private Unit animator;
    private Stack itemStore;
    private boolean itemsDirty;
    private boolean spritesDirty;
    private boolean actionListOpen;
    private boolean subListOpen;
    private short parentFocus;
    private short[] actionLabels;
    private short[] actionCodes;
    private short[] parentActionCodes;
    private Entity actionListEntity;
    private boolean toolOpen;
    private short[] toolEntries;
    private int toolMode;
    private boolean menuOpen;
    private boolean openedByShortcut;
    private short[] menuEntries;
    private int stageIndex;
    private int actionTarget;
    private Entity pendingItem;
    private int actionPhase;
    private int counter;
    private int modeParam;
    /** Widest card label, in pixels; 0 until measured. */
    private int labelWidth;
    /** Widest card code label, in pixels; 0 until measured. */
    private int codeLabelWidth;
    /** Widest reward label, in pixels; 0 until measured. */
    private int valueWidth;
    private int optionOwner;
    private int savedSelection;
    private int optionType;
    private int shownCard;
    protected int shownLevel;
    private int displayValue;
    private boolean doublePlaces;
    private boolean chatPending;
    private boolean stopRequested;
    private Animation[] slotSprites;
    private int focusIndex;
    private int focusKind;
    private int animAltA;
    private int animAltB;
    /** Time accumulated since the last idle unit update. */
    private int idleTicks;
    private int busyTicks;
    private int activeCount;
    private int[] queueOpcodes;
    private Entity[] queueTargets;
    private int[] queueArgsA;
    private int[] queueArgsB;
    private DayPlanner model;
    private GameScene catalog;
    private int pendingEmote;
    private int currentMode;
    private Animation playerMarker;
    private int chosenIndex;
    private int deckTarget;
    private int cardPhase;
    private int actionResult;
    private boolean deckChoicePending;
    private int cardSlot;
    private int state;
    private int actionType;
    private int secondaryIndex;
    private int primaryIndex;
    private int selectedIndex;
    private int overlayTime;
    private Entity savedFrame;
    private int mapState;
    private Entity activeFrame;
    private int climbState;
    private int updateKind;
    private int panelY;
    private int panelHeight;
    private Animation[] minigameSprites;
    /**
     * Each row holds x, y and a frame counter in [2]; -1 in [2] marks the icon as used up, so the
     * nearest-icon search skips it.
     */
    private int[][] spritePositions;
    private int progress;
    private int progressLimit;
    private int buttonCount;
    private int highlightIndex;
    private int confirmDrop;
    private int fillRate;
    private int[] buttonLevels = new int[4];
    /**
     * One bar value per button as a 16.16 percent, where 0x640000 means full. Only the first
     * buttonCount entries are read.
     */
    private int[] shownLevels = new int[4];
    /**
     * Frame per button for the marker drawn on partly filled bars.
     */
    private byte[] markerFrames = new byte[4];
    private int lockedSlot;
    private int leftKnob;
    private int leftMarker;
    private int leftMarkerFrom;
    private int leftMarkerTo;
    private int leftMeter;
    private Animation primaryModel;
    private Animation effectIcon;
    private int leftMarkerSpeed;
    private int leftMinMove;
    private int prizeCard;
    private int rightKnob;
    private int rightMarker;
    private int rightMarkerFrom;
    private int rightMarkerTo;
    private int rightMeter;
    private Animation extraSprite;
    private Animation colorModel;
    private int rightMarkerSpeed;
    private int rightMinMove;
    private Animation dialogBox;
    private static final byte[] COLUMN_WEIGHTS = {2, 2, 2, 0, 0, 2, 2, 1};
    /**
     * Vertical step per direction code in trackW units. It is indexed together with
     * COLUMN_WEIGHTS, so both tables must stay eight entries long.
     */
    private static final byte[] stepY = {0, 1, -1, -2, 2, -1, 1, 0};
    private byte[][] codeLengths;
    private byte[] byteBuffer;
    private short[][] leftTracks;
    /**
     * Slider position on the left track, scaled so 1 << 17 is the far end of the track.
     */
    private int leftOffset;
    private int leftTrackCount;
    private int bonusRounds;
    private int bonusTimer;
    private ByteQuad[] pinMarkers;
    private int blockTotal;
    private int rightFlag;
    private byte[] blockSigns;
    private short[] blockOffsets;
    private Animation blockModel;
    private static final byte[] gridStepX = {2, 2, 2, 0, 0, 2, 2, 1};
    private static final byte[] gridStepY = {0, 1, -1, -2, 2, -1, 1, 0};
    private byte[][] blockCodes;
    private byte[] levelExtra;
    private short[][] barBounds;
    private int leftDir;
    private int scrollSpeed;
    private int markerCount;
    private int rightBonusRounds;
    private int rightBonusTimer;
    private Animation cursorA;
    /**
     * cursorAX and cursorAY run from 0 to 524288 (1 << 19) across the whole panel; the same scale
     * is used by the pointer mapping in onEvent.
     */
    private int cursorAX;
    private int cursorAY;
    private int lockedIconA;
    private int wobbleSizeA;
    private int wobblePeriodA;
    private int wobbleTimeAX;
    private int wobbleTimeAY;
    private int wobbleAX;
    private int wobbleAY;
    private Animation cursorB;
    private int cursorBX;
    private int cursorBY;
    private int lockedIconB;
    private int wobbleSizeB;
    private int wobblePeriodB;
    private int wobbleTimeBX;
    private int wobbleTimeBY;
    private int wobbleBX;
    private int wobbleBY;
    private int barrierState;
    private int blockIndex;
    private int barrierDir;
    private int savedIndex;
    private Animation arrowLeft;
    private Animation arrowRight;
    private Animation arrowUp;
    private Animation arrowDown;
    private Animation arrowDiagA;
    private Animation arrowDiagB;
    private Animation arrowDiagC;
    private Animation arrowDiagD;
    private boolean boardTouchHeld = false;
    private Animation markerA;
    private Animation markerB;


    static {
        byte[] stepWeights = {1, 1, 2, 0, 2, 0, 0, 0, 0, 0, 0, 2, 0, 2, 1, 0};
        byte[] stepOffsets = {0, 0, 0, 1, 0, -1, -1, -1, 1, 1, -1, 0, 1, 0, 0, 0};
    }

    public MenuScene(GameScreen owner) {
        super(owner);
    }

    public final boolean isModeZero() {
        return (mode == 0);
    }

    public final boolean isModeTwo() {
        return (mode == 2);
    }

    public final boolean isModeOne() {
        return (mode == 1);
    }

    public final void run() {
        GameScreen gameScreen = this.display;
        // The loop ends only once step 5 sets workerState to 2. A step runs only while workerState
        // is 0 and claims itself by setting 1, so the next step waits until workerState is back at
        // 0.
        while (workerState != 2) {
            if (workerState == 0) {
                workerState = 1;
                switch (loadingStep) {
                    case 0:
                        loadingStep++;
                        break;
                    case 1: {
                        GameScene gameScene = this.catalog;
                        gameScene.setView(this.boardY, width, this.height);
                        itemsDirty = true;
                        spritesDirty = true;
                        boolean project = true;
                        if (mode == 2) {
                            boolean rebuild = false;
                            // Entry code 99 leaves cursor at 99 through initScene. It is turned
                            // into 5 here and forces a layer rebuild.
                            if (cursor == 99) {
                                cursor = 5;
                                rebuild = true;
                            }
                            gameScene.setSelection(rebuild);
                        } else if (mode == 1) {
                            int i = display.getMenuSubCursor();
                            this.catalog.setHighlight(i);
                            Unit[] units = this.getSprites();
                            for (int j = 0; j < units.length; j++) {
                                Unit unit = units[j];
                                // The player (handle 0) is skipped; the others get flag 32
                                // added.
                                if (unit.getHandle() == 0) {
                                    continue;
                                }
                                unit.addFlagBits(32);
                            }
                            if (this.getSprites().length > 1) {
                                project = false;
                            }
                        } else {
                            this.catalog.buildScene(display.getMenuCursor());
                            // Entry code 96 reaches this branch in mode 0. It is set to 5 after
                            // targeting the animator and resetting idle state.
                            if (cursor == 96) {
                                cursor = 5;
                                pickTarget(animator);
                                currentMode = 120;
                                model.resetIdle();
                                closeOpenLists();
                                setWaitPhase(2);
                            }
                        }
                        // When project is false (mode one with more than one sprite), cursorGoalX and
                        // cursorGoalY keep their previous values and the camera starts there.
                        if (project) {
                            Entity anchor = animator;
                            int i = anchor.getX();
                            int j = anchor.getY();
                            cursorGoalX = gameScene.projectX(i, j);
                            cursorGoalY = gameScene.projectY(i, j);
                        }
                        cursorPosX = cursorGoalX;
                        cursorPosY = cursorGoalY;
                        clearWalkTarget();
                        centerCamera();
                        loadingStep++;
                        gameScreen.restartImageLoad();
                        break;
                    }
                    case 2: {
                        // Every mask keeps bit 8. Mode two uses 40 (8|32). Mode zero uses 24
                        // (8|16), and 524312 = 0x80018 adds 0x80000 for opcode 51. Opcodes 53, 55
                        // and 57 add 0x100000, 0x200000 or 0x400000. Mode one uses 520 (8|512) for
                        // sub-item 52, 1032 (8|1024) for 54, and 8 otherwise.
                        int i = 8;
                        switch (mode) {
                            case 2:
                                i = 40;
                                break;
                            default: {
                                i = 24;
                                Entity entity = this.findItemById(10);
                                if (entity != null) {
                                    if (entity.getOpcode() == 51) {
                                        // Only one opcode can match. Opcode 51 replaces the 24
                                        // instead of adding to it.
                                        i = 524312;
                                    }

                                    if (entity.getOpcode() == 53) {
                                        i |= 0x100000;
                                    }

                                    if (entity.getOpcode() == 55) {
                                        i |= 0x200000;
                                    }

                                    if (entity.getOpcode() == 57) {
                                        i |= 0x400000;
                                    }
                                }
                                break;
                            }
                            case 1:
                                if (gameScreen.getMenuSubCursor() == 52) {
                                    i = 520;
                                } else if (gameScreen.getMenuSubCursor() == 54) {
                                    i = 1032;
                                }
                                break;
                        }
                        // Step 2 does not advance until the images for mask i are loaded.
                        // Otherwise the same step runs again on the next pending pass.
                        if (gameScreen.loadNextImages(i)) {
                            loadingStep++;
                        }
                        break;
                    }
                    case 3: {
                        GameScene gameScene = this.catalog;
                        if (this.isModeTwo()) {
                            int[] baseRow = gameScene.getSpriteRow(0);
                            for (int j = 0; j < 4; j++) {
                                int[] row = gameScene.getSpriteRow(j + 1);
                                // Rows 1 to 4 are each cached against row 0 into slot j, under
                                // model ids 51 and 48.
                                TileRenderer.cacheModel(51, baseRow, row, j);
                                TileRenderer.cacheModel(48, baseRow, row, j);
                            }
                            loadingStep++;
                        } else {
                            prepareNextLoad();
                            // loadPreparedSprite lowers pendingLoads only after its images load, or sets it
                            // to 0 when loadingSpriteId is negative. This loop therefore repeats until every
                            // queued sprite load finishes.
                            while (pendingLoads > 0) {
                                loadPreparedSprite();
                            }
                            loadingStep++;
                        }
                        break;
                    }
                    case 4:
                        gameScreen.playSound(-1);
                        loadingStep++;
                        break;
                    case 5:
                        this.setScreenMode(cursor);
                        ResourceStream.releaseCached();
                        if (this.isModeTwo()) {
                            this.showTip((byte) 1);
                        } else {
                            this.showTip((byte) 0);
                        }
                        // Setting 2 ends the worker loop after this pass.
                        workerState = 2;
                        gameScreen.setColorMode();
                        gameScreen.setFadeOut();
                        break;
                }
            } else try {
                // Waits at most one second per check, or less if notified on this object. An
                // interrupt is ignored and the loop checks again.
                synchronized (this) {
                    wait(1000L);
                }
            } catch (InterruptedException interruptedexception) {
            }
        }
    }

    /**
     * Picks the first of the four loadQueue slots whose sprite id still has a part count of -1.
     * It stores the slot in loadSlot and the id in loadingSpriteId, and fills keyBuffer and buffer for it.
     * Only one sprite is prepared per call. If none qualifies, loadingSpriteId keeps its value; after a
     * finished move that value is -1, so the next loadPreparedSprite clears pendingLoads.
     */
    private void prepareNextLoad() {
        for (int i = 0; i < 4; i++) {
            byte box;
            if ((box = loadQueue[i]) == -1 || this.findSpriteById(box).getSlot() != -1) {
                continue;
            }
            loadSlot = i;
            loadingSpriteId = box;

            this.catalog.loadSpriteSet(box, keyBuffer, buffer);
            this.display.restartImageLoad();
            return;
        }
    }

    private int findFreeQueueSlot() {
        return GameScreen.indexOfByte(-1, loadQueue);
    }

    /**
     * Loads and caches the sprite prepared by prepareNextLoad. If the load call returns false, no
     * state changes and the same sprite is tried again on the next call.
     */
    private void loadPreparedSprite() {
        GameScreen gameScreen = this.display;
        int slot = loadSlot;
        int targetId;
        if ((targetId = loadingSpriteId) < 0) {
            pendingLoads = 0;
            return;
        }
        DayPlanner planner = this.model;
        boolean hintZero = planner.getHintAt(targetId, 0) == 0;
        int slotCount;
        // The slot count is used only when entry 0 is not -1 and entry 2 is positive. Anything
        // else falls to the default pair.
        if (!((slotCount = planner.getStepCount(targetId, 0)) != -1 && planner.getStepCount(targetId, 2) > 0)) {
            slotCount = -1;
        }
        int dirMask;
        // Each slot count picks a pair of bits, using the lower one when hint 0 is zero. Example:
        // slot count 1 gives 16 with hint 0 equal to 0, and 32 otherwise.
        switch (slotCount) {
            case 0:
                dirMask = hintZero ? 4 : 8;
                break;
            case 1:
                dirMask = hintZero ? 16 : 32;
                break;
            case 2:
                dirMask = hintZero ? 64 : 128;
                break;
            default:
                dirMask = hintZero ? 1 : 2;
                break;
        }
        GameScreen.collectGarbage();
        if (gameScreen.loadImagesNext(0, dirMask, keyBuffer, buffer, slot)) {
            int modelOffset = this.model.getHintAt(targetId, 2);
            // Example: hint 0 equal to 0 and hint 2 equal to 3 give model id 99. A hint 2 of 9
            // adds nothing, giving 96 or 83.
            int modelId = this.model.getHintAt(targetId, 0) == 0 ? 96 : 83;
            if (modelOffset != 9) {
                modelId += modelOffset;
            }

            TileRenderer.cacheModel(modelId, keyBuffer, buffer, slot);

            this.findSpriteById(targetId).setSlot(slot);
            loadingSpriteId = -1;
            // prepareNextLoad overwrites loadSlot again when it finds another slot.
            loadSlot = slot + 1;
            pendingLoads--;

            // Sprite 0 also loads its shifted image set through setShift.
            if (targetId == 0) {
                this.setShift(-1);
            }

            if (pendingLoads > 0) {
                this.prepareNextLoad();
            }
        }
    }

    /**
     * A positive argument selects bit 10 plus the argument, e.g. 2 gives 1024 << 2 = 4096.
     * Arguments of 21 and up overflow int: 21 sets the sign bit, 22 to 31 give 0, and Java uses
     * only the low five bits of the shift count. Zero and negative arguments take the computed
     * path.
     */
    public final void setShift(int shift) {
        int offset;
        if (shift > 0) {
            offset = 1024 << shift;
        } else {
            DayPlanner planner = this.model;
            boolean hintZero = planner.getHintAt(0, 0) == 0;
            int slotCount;
            if (!((slotCount = planner.getStepCount(0, 0)) != -1 && planner.getStepCount(0, 2) > 0)) {
                slotCount = -1;
            }
            // Same selection as loadPreparedSprite for sprite 0, shifted left by 10 bits: 4 becomes 4096
            // and 1 becomes 1024.
            switch (slotCount) {
                case 0:
                    offset = hintZero ? 4096 : 8192;
                    break;
                case 1:
                    offset = hintZero ? 16384 : 32768;
                    break;
                case 2:
                    offset = hintZero ? 65536 : 131072;
                    break;
                default:
                    offset = hintZero ? 1024 : 2048;
                    break;
            }
        }
        this.catalog.loadSpriteSet(0, this.keyBuffer, this.buffer);
        // Unlike loadPreparedSprite, this always loads into slot 0.
        this.display.loadAllImagesBlocking(0, offset, this.keyBuffer, this.buffer, 0);
    }

    /**
     * Resets scene state for a new entry and maps the entry code to mode and cursor.
     */
    public final void onIndexChanged(int entryCode) {
        GameScreen gameScreen = this.display;
        DayPlanner planner = gameScreen.getAchievementStore();
        planner.resetCycle();
        if (this.markerA == null) {
            this.markerA = new Animation();
            this.markerB = new Animation();
        }
        if (this.arrowLeft == null) {
            this.arrowLeft = new Animation();
            this.arrowRight = new Animation();
            this.arrowUp = new Animation();
            this.arrowDown = new Animation();
            this.arrowDiagA = new Animation();
            this.arrowDiagB = new Animation();
            this.arrowDiagC = new Animation();
            this.arrowDiagD = new Animation();
        }
        this.arrowLeft.setSequence(1269, 20);
        this.arrowRight.setSequence(1272, 20);
        this.arrowUp.setSequence(1274, 20);
        this.arrowDown.setSequence(1265, 20);
        this.arrowDiagA.setSequence(1270, 20);
        this.arrowDiagB.setSequence(1273, 20);
        this.arrowDiagC.setSequence(1275, 20);
        this.arrowDiagD.setSequence(1266, 20);
        this.screenMode = 0;
        this.stateTicks = 0;
        this.queuedMode = 0;
        this.nextScene = 0;
        this.nextSceneParam = -1;
        this.active = false;
        this.hudBarHeight = TileRenderer.getHeight(1309, 0) + TileRenderer.getHeight(1308, 0);
        this.boardY = 0 - 5;
        this.width = gameScreen.display.getWidth();
        // boardY is -5, so this adds 5 back. With a 320-pixel display and hudBarHeight 40, height =
        // 320 - 34 + 5 - 40 = 251.
        this.height = gameScreen.display.getHeight() - 34 - this.boardY - this.hudBarHeight;
        // Example: (251 - 90) / 35 = 4. Integer division truncates toward zero, so heights under
        // 90 give 0 or a negative count, e.g. 20 gives -2.
        this.listRows = (short) ((this.height - 90) / 35);

        this.thread = null;
        this.workerState = 0;
        this.loadSlot = 0;
        this.loadingSpriteId = 0;
        this.pendingLoads = 0;
        if (!this.isModeTwo()) {
            if (this.loadQueue == null) {
                this.loadQueue = new byte[4];
            }
            // Every slot starts empty as -1.
            GameScreen.fillBytes(this.loadQueue, -1);
        }
        this.tipOpen = false;
        this.lastDelta = 0;
        this.shownMoney = planner.getMoney();
        this.menuY = 0;
        this.waitPhase = 0;
        this.bannerText = -1;
        this.bannerExtraText = -1;
        this.activeItem = null;
        this.targetFlag = 0;
        this.cursorGliding = false;
        this.leftHeld = false;
        this.rightHeld = false;
        this.downHeld = false;
        this.upHeld = false;
        this.cameraTargetX = 0;
        this.cameraTargetY = 0;
        this.cameraSpeedX = 0;
        this.cameraSpeedY = 0;
        this.lastVelocityX = 0;
        this.lastVelocityY = 0;
        this.atRest = false;
        this.followedItem = null;
        this.cancelled = false;
        this.items = null;
        this.sprites = null;
        this.animator = null;
        if (this.itemStore == null) {
            this.itemStore = new Stack<>();
        }
        this.itemStore.removeAllElements();
        this.itemsDirty = true;
        this.spritesDirty = true;
        this.actionListOpen = false;
        this.subListOpen = false;
        this.parentFocus = 0;
        // These buffers are allocated once and kept across calls. Their contents are not cleared
        // here.
        if (this.actionLabels == null) {
            this.actionLabels = new short[55];
            this.actionCodes = new short[55];
            this.parentActionCodes = new short[55];
        }
        this.actionListEntity = null;
        this.toolOpen = false;
        // Built only once, so the visible row count is read on the first call only.
        if (this.toolEntries == null) {
            short[] records;
            GameScreen.setShortRecord(records = new short[15], 50, gameScreen.getVisibleRows());
            GameScreen.appendShortRecord(records, 51);
            GameScreen.appendShortRecord(records, 44);
            GameScreen.appendShortRecord(records, 45);
            GameScreen.appendShortRecord(records, 54);
            GameScreen.appendShortRecord(records, 56);
            GameScreen.appendShortRecord(records, 58);
            GameScreen.appendShortRecord(records, 60);
            this.toolEntries = records;
        }
        this.toolMode = 0;
        this.menuOpen = false;
        this.openedByShortcut = false;
        if (this.menuEntries == null) {
            this.menuEntries = new short[20];
        }
        this.stageIndex = 0;
        this.pendingItem = null;
        this.actionPhase = -1;
        this.counter = 0;
        this.modeParam = 0;
        this.optionOwner = 0;
        this.savedSelection = 0;
        this.optionType = 0;
        this.shownCard = 0;
        this.shownLevel = 0;
        this.displayValue = 0;
        this.doublePlaces = false;
        this.chatPending = false;
        this.stopRequested = false;
        this.focusIndex = -1;
        this.focusKind = 0;
        this.animAltA = 0;
        this.animAltB = 0;
        this.idleTicks = 0;
        this.busyTicks = 0;
        this.activeCount = 0;
        if (this.queueOpcodes == null) {
            this.queueOpcodes = new int[3];
            this.queueTargets = new Entity[3];
            this.queueArgsA = new int[3];
            this.queueArgsB = new int[3];
        }

        GameScreen.fillInts(this.queueOpcodes, -1);
        GameScreen.clearArray(this.queueTargets);
        this.model = planner;
        this.catalog = gameScreen.getProgressStore();

        this.pendingEmote = planner.getPressureValue();
        this.currentMode = 0;
        this.deckChoicePending = false;
        this.state = 0;
        this.savedFrame = null;
        this.mapState = 0;
        this.activeFrame = null;
        this.codeLengths = null;
        this.byteBuffer = null;
        this.leftTracks = null;
        this.barrierState = 0;
        if (this.cursorAnim == null) {
            this.baseAnimation = new Animation();
            this.cursorAnim = new Animation();
            this.primaryAnimation = new Animation();
            this.secondaryAnimation = new Animation();
            this.slotSprites = new Animation[4];
            for (int j = 0; j < 4; ++j) {
                this.slotSprites[j] = new Animation();
            }
            this.playerMarker = new Animation();
            this.minigameSprites = new Animation[24];
            this.spritePositions = new int[24][3];
            for (int j = 0; j < 24; ++j) {
                this.minigameSprites[j] = new Animation();
            }
        }
        this.cursorAnim.setSequence(1284, 20);
        this.primaryAnimation.setSequence(1382, 20);
        this.secondaryAnimation.setSequence(1381, 20);
        this.playerMarker.setSequence(1304, 20);
        this.initLayout();
        this.setScreenMode(1);
        this.mode = 0;
        // Entry codes 99 and 98 set mode 2, 100 sets mode 1, 97 sets currentMode 30, and -1 keeps
        // mode 0. All but 99 store cursor 5; 99 keeps cursor 99 for run to rebuild. Any other
        // value becomes the cursor with mode 0.
        if (entryCode == 99) {
            this.mode = 2;
        } else if (entryCode == 98) {
            this.mode = 2;
            entryCode = 5;
        } else if (entryCode == 100) {
            this.mode = 1;
            entryCode = 5;
        } else if (entryCode == 97) {
            currentMode = 30;
            entryCode = 5;
        } else if (entryCode == -1) {
            entryCode = 5;
        }

        this.cursor = entryCode;
        this.setScreenMode(1);
        this.openedByShortcut = false;
    }

    public final void onShow() {
        // Starts the tool only in screenMode 5 or 16, while not toolOpen and not already tipOpen.
        if ((this.screenMode == 5 || this.screenMode == 16) && !this.toolOpen && !this.tipOpen) {
            this.beginTool();
        }
    }

    public final void onLoad() {
        GameScene gameScene = this.catalog;
        gameScene.clearBuffers();
        // Scene 2 releases 0x7807F0 instead of 0x7807F8, leaving out bit 8, which every step-2
        // load mask sets.
        int i = 7866360;
        if (this.display.getPendingScene() == 2) {
            i = 7866352;
        }
        this.display.releaseImages(i, 261375, -1);
        GameScreen.getSoundManager().stop();
    }

    /**
     * Chooses what to draw from screenMode. Most modes end with drawStatusBar, so it is drawn above
     * their content. Modes 0 and 6 draw nothing.
     */
    public final void draw(Graphics2 g)
    {
        GameScreen screen = display;
        switch (screenMode)
        {
            case 1:
                screen.drawPromo(g);
                break;

            case 17:
                // Only barrier state 0 builds the detail text. Any other state shows just the
                // status bar.
                switch (barrierState)
                {
                    case 0:
                    {
                        int level = catalog.findTypeFlagFrom(blockIndex, getSelected());
                        setSlot(1, catalog.getNameId(blockIndex));
                        int gen = catalog.getTypeWidth(level);
                        // When a count is zero or below, argument 2 points at text 730 instead of
                        // a composed number.
                        if (gen > 0)
                        {
                            Effect genText = screen.nextTextBuffer();
                            screen.appendNumber(gen);
                            // Negative slot ids -9 to -5 hold strings composed this frame. An
                            // argument set to a negative id refers to that slot, so each append
                            // must follow its nextTextBuffer call and come before setSlotValue.
                            screen.setSlotValue(-9, genText);
                            setSlot(2, -9);
                        }
                        else setSlot(2, 730);
                        int disCount = catalog.getTypeHeight(level);
                        if (model.hasCardFlag(34) && (catalog.getTypeTexture(level) & 0x80) != 0)
                        {
                            // Adds 25% with integer division. 20 becomes 25, but any count below 4
                            // gains nothing (3 * 25 / 100 is 0).
                            disCount += disCount * 25 / 100;
                        }
                        if (disCount > 0)
                        {
                            Effect disText = screen.nextTextBuffer();
                            screen.appendNumber(disCount);
                            screen.setSlotValue(-8, disText);
                            setSlot(3, -8);
                        }
                        else setSlot(3, 730);
                        int price;
                        // A non-negative direction prices by gen. A negative one prices by
                        // disCount with the sign removed. Direction -3 with disCount 8 gives 24.
                        if (barrierDir >= 0){price = barrierDir * gen;}else{price = -barrierDir * disCount;}
                        Effect countText = screen.nextTextBuffer();
                        // Composes "count" + text 7 + "order" into slot -7.
                        screen.appendInt(model.getCardCount(level));
                        screen.appendText(7);
                        screen.appendInt(catalog.getTypeOrder(level));
                        screen.setSlotValue(-7, countText);
                        setSlot(4, -7);
                        Effect dirText = screen.nextTextBuffer();
                        screen.appendInt(barrierDir);
                        screen.setSlotValue(-6, dirText);
                        setSlot(5, -6);
                        Effect priceText = screen.nextTextBuffer();
                        screen.appendNumber(price);
                        screen.setSlotValue(-5, priceText);
                        setSlot(6, -5);
                        drawBody(g, 23);
                        break;
                    }
                }
                drawStatusBar(g);
                break;

            case 3:
                drawScreen(g);
                screen.drawGrid(g);
                drawTop(g);
                drawStatusBar(g);
                break;

            case 5:
                drawScreen(g);
                drawStatusBar(g);
                break;

            case 6:
                break;

            case 7:
                switch (stageIndex)
                {
                    case 1:
                    case 4:
                    case 6:
                    case 11:
                        drawScreen(g);
                        break;
                    case 2:
                        paintDetails(g);
                        break;
                    case 3:
                        paintDetails(g);
                        screen.drawGrid(g);
                        drawTop(g);
                        break;
                    case 5:
                    case 9:
                    {
                        int iconId, descId, limit;
                        // Kind 5 reads its icon and price from actionTarget. Kind 9 reads them
                        // from the active item's opcode, so activeItem must be set for kind 9.
                        if (stageIndex == 5)
                        {
                            iconId = catalog.getNameId(actionTarget);
                            descId = 728;
                            limit = catalog.getTileFlag(actionTarget);
                        }
                        else
                        {
                            iconId = catalog.getNameId(activeItem.getOpcode());
                            descId = 729;
                            limit = catalog.getTileState(activeItem.getOpcode());
                        }
                        setSlot(1, iconId);
                        setSlot(2, descId);
                        Effect limitText = screen.nextTextBuffer();
                        screen.appendNumber(limit);
                        screen.setSlotValue(-9, limitText);
                        setSlot(3, -9);
                        drawScreen(g);
                        screen.drawGrid(g);
                        drawBody(g, 21);
                        drawStatusBar(g);
                        break;
                    }
                    case 7:
                    case 8:
                        paintDetails(g);
                        screen.drawGrid(g);
                        drawTop(g);
                        break;
                    case 10:
                    {
                        setSlot(1, 792);
                        setSlot(2, 797);
                        Effect delayText = screen.nextTextBuffer();
                        screen.appendNumber(catalog.getLayerDelay());
                        screen.setSlotValue(-9, delayText);
                        setSlot(3, -9);
                        drawScreen(g);
                        screen.drawGrid(g);
                        drawBody(g, 21);
                        drawStatusBar(g);
                        break;
                    }
                }
                drawStatusBar(g);
                break;

            case 8:
                switch (actionPhase)
                {
                    case 0:
                        drawBody(g, 15);
                        break;
                    case 1:
                        paintItem(g, false);
                        break;
                    case 2:
                        drawBody(g, 18);
                        break;
                    case 3:
                        drawBody(g, 12);
                        break;

                    case 4:
                    {
                        setSlot(1, model.getPressureCard());
                        int dayIndex = model.getDayIndex();
                        Effect dayText = screen.nextTextBuffer();
                        screen.appendInt(dayIndex);
                        screen.setSlotValue(-9, dayText);
                        setSlot(2, -9);
                        Effect stressText = screen.nextTextBuffer();
                        screen.appendNumber(model.getStress());
                        screen.setSlotValue(-8, stressText);
                        setSlot(3, -8);
                        int specialId = 1221;
                        // A slot-0 count of 0, 1 or 2 picks its own text. Any other count keeps
                        // 1221.
                        switch (model.getStepCount(0, 0))
                        {
                            case 0: specialId = 963; break;
                            case 1: specialId = 1008; break;
                            case 2: specialId = 1032; break;
                        }
                        Effect specialText = screen.nextTextBuffer();
                        screen.appendText(specialId);
                        screen.setSlotValue(-7, specialText);
                        setSlot(4, -7);
                        drawBody(g, 11);
                        break;
                    }

                    case 5:
                    {
                        Effect activeText = screen.getActiveText();
                        screen.setSlotValue(-9, activeText);
                        setSlot(1, -9);
                        setSlot(2, model.getItemValue(model.getPhase()));
                        drawBody(g, 17);
                        break;
                    }

                    case 9:
                    {
                        int cardId = currentSlot();
                        TileRenderer.setPaletteColor(g, 46);
                        g.fillRect(0, 0, screen.display.getWidth(), screen.display.getHeight());
                        int fontLenW = drawRow(g, screen.display.getWidth() - 8, 102);
                        setSlot(1, model.getCharacterNameId(cardId));
                        int typeId = model.getCardState(cardId);
                        setSlot(5, (model.getHintAt(cardId, 0) == 0) ? 1219 : 1220);
                        int rewardItemId = model.getPartnerId(cardId);
                        if (rewardItemId != -1)
                        {
                            setSlot(2, 664);
                            setSlot(3, model.getCharacterNameId(rewardItemId));
                        }
                        else if (typeId != 10 && typeId != 11 && typeId != 12)
                        {
                            setSlot(2, 4);
                            setSlot(3, 4);
                        }
                        else
                        {
                            setSlot(2, 664);
                            screen.setSlotValue(-11, screen.getActiveText());
                            setSlot(3, -11);
                        }
                        int greyStyle = 4;
                        // Types 0, 1 and 2 keep style 4. The rest take their text from the card's
                        // slot count, as in phase 4.
                        if (typeId != 0 && typeId != 1 && typeId != 2)
                        {
                            switch (model.getStepCount(cardId, 0))
                            {
                                case 0: greyStyle = 963; break;
                                case 1: greyStyle = 1008; break;
                                case 2: greyStyle = 1032; break;
                                default: greyStyle = 1221; break;
                            }
                        }
                        setSlot(6, greyStyle);
                        setSlot(4, model.getCardValueOf(model.getLastCard(cardId)));
                        drawRange(g, 16, fontLenW);
                        break;
                    }

                    case 10:
                    {
                        GameScene catalog = this.catalog;
                        TileRenderer.setPaletteColor(g, 46);
                        g.fillRect(0, 0, screen.display.getWidth(), screen.display.getHeight());
                        int fontLenW = drawRow(g, screen.display.getWidth() - 8, 108);
                        int levelId;
                        // A recipe result (solid type) names the recipe's result item; anything
                        // else names the craft's result item.
                        if (catalog.isSolidType(optionType)) levelId = catalog.getItemKind(optionOwner);
                        else levelId = catalog.getNpcId(optionOwner);
                        setSlot(1, catalog.getTypeId(levelId));
                        drawRange(g, 14, fontLenW);
                        break;
                    }

                    case 6:
                        drawBody(g, 13);
                        break;
                }
                drawStatusBar(g);
                break;

            case 9:
                drawScreen(g);
                screen.drawGrid(g);
                drawTop(g);
                drawStatusBar(g);
                break;

            case 10:
                // An shownCard value of -1 draws the plain screen. Any other value shows the
                // item view.
                if (shownCard != -1) paintItem(g, true);
                else
                {
                    drawScreen(g);
                    screen.drawGrid(g);
                    drawTop(g);
                }
                drawStatusBar(g);
                break;

            case 11:
            {
                setSlot(1, 722);
                setSlot(2, 667);
                Effect loseCostText = screen.nextTextBuffer();
                screen.appendNumber(displayValue);
                screen.setSlotValue(-9, loseCostText);
                setSlot(3, -9);
                drawScreen(g);
                screen.drawGrid(g);
                drawBody(g, 21);
                drawStatusBar(g);
                break;
            }

            case 12:
            {
                drawScreen(g);
                screen.drawGrid(g);
                int access = shownCard;
                // The step action must hold at least four bytes: icon and count for the first
                // hint, then icon and count for the second. An icon of -1 means no hint.
                byte[] stepAction = model.getStepAction(access, shownLevel);
                byte firstHint = stepAction[0];
                byte firstHintCount = stepAction[1];
                byte secondHint = stepAction[2];
                byte secondHintCount = stepAction[3];

                int cardPrice = model.getCharacterNameId(model.getKind(access));

                setSlot(0, cardPrice);
                setSlot(1, cardPrice);
                // Command 1 is used when neither hint is present. 21 is used with the first hint
                // only, and 22 whenever the second hint is present, even without the first.
                int commandId = 1;

                // Negative text slots hold the composed "count/limit" strings
                if (firstHint != -1)
                {
                    commandId = 21;
                    setSlot(2, DayPlanner.getCardIcon(firstHint));
                    Effect firstText = screen.nextTextBuffer();
                    screen.appendInt(model.getCounter(firstHint));
                    screen.appendText(7);
                    screen.appendInt(firstHintCount);
                    screen.setSlotValue(-9, firstText);
                    setSlot(3, -9);
                }

                if (secondHint != -1)
                {
                    commandId = 22;
                    setSlot(4, DayPlanner.getCardIcon(secondHint));
                    Effect secondText = screen.nextTextBuffer();
                    screen.appendInt(model.getCounter(secondHint));
                    screen.appendText(7);
                    screen.appendInt(secondHintCount);
                    screen.setSlotValue(-8, secondText);
                    setSlot(5, -8);
                }

                drawBody(g, commandId);
                drawStatusBar(g);
                break;
            }

            case 13:
                drawScreen(g);
                screen.drawGrid(g);
                drawTop(g);
                drawStatusBar(g);
                break;

            case 16:
            {
                catalog.renderScene(g);

                // The grid is hidden while toolOpen and in climb state 1, which draws its own panels
                // and slider.
                if (!toolOpen && climbState != 1)
                {
                    screen.drawGrid(g);
                }

                switch (climbState)
                {
                    case 0:
                    {
                        paintPanel(g);
                        int cx = g.getClipX();
                        // The four values read here are handed back to drawRegion in the same
                        // order after the narrowed draws, which undoes the narrower region. They
                        // have to be read before the first narrowing call.
                        int cy = g.getClipY();
                        int cw = g.getClipWidth();
                        int ch = g.getClipHeight();
                        int centerX = 0 + (width >> 1);
                        int cellW = TileRenderer.getWidth(1331, 0) + 40;
                        int cellH = TileRenderer.getHeight(1332, 0);
                        // Centers the row of buttons on centerX and gives the first cell's center.
                        // With centerX 120, cellW 60 and 3 buttons: 120 - 90 + 30 = 60, so the
                        // cells sit at 60, 120 and 180.
                        int startX = centerX - (cellW * buttonCount >> 1) + (cellW >> 1);
                        // Addition binds tighter than the shift, so this is (panelY + panelHeight
                        // + cellH) >> 1, the midpoint of those three summed, not panelY +
                        // (panelHeight + cellH) / 2.
                        int cellY = panelY + panelHeight + cellH >> 1;
                        int barH = TileRenderer.getHeight(1333, 0);
                        int[] anchor = offsets;
                        int cellX = startX;

                        for (int button = 0; button < buttonCount; ++button)
                        {
                            int frameId = 1332;
                            // Icons come from the second half of minigameSprites, from index buttonCount
                            // on, so the array must hold at least 2 * buttonCount entries.
                            int iconId = minigameSprites[buttonCount + button].index;
                            int iconFrame = minigameSprites[buttonCount + button].frame;

                            if (mapState == 5)
                            {
                                iconId = 1334;
                                iconFrame = 0;
                            }

                            if (button == highlightIndex)
                            {
                                frameId = 1331;
                                if (iconId != 1335)
                                {
                                    iconId = 1333;
                                }
                            }

                            // Bar values are 16.16 fixed point percentages
                            int hp = shownLevels[button];
                            TileRenderer.drawObjectAt(g, frameId, 0, cellX, cellY);
                            // hp >> 16 keeps the whole percent and drops the fraction. With barH
                            // 40 and hp 0x320000 (50%), filledHeight is 40 * 50 / 100 = 20.
                            int filledHeight = barH * (hp >> 16) / 100;
                            // The region is narrowed to the bar's filled height, measured up from
                            // cellY, before the icon is drawn. This limits the icon to that band.
                            g.setClip(cx, cellY - filledHeight, cw, filledHeight);
                            TileRenderer.drawObjectAt(g, iconId, iconFrame, cellX, cellY);
                            g.setClip(cx, cy, cw, ch);
                            TileRenderer.drawObjectAt(g, 1336, 0, cellX, cellY);

                            // The frame marker is drawn only for a partly filled bar, strictly
                            // between 0 and 0x640000 (100 << 16), so empty and full bars show
                            // none.
                            if (hp > 0 && hp < 0x640000)
                            {
                                TileRenderer.getMarkerPos(anchor, 1332, 0, 0);
                                TileRenderer.drawObjectAt(g, 1329, this.markerFrames[button], cellX + anchor[0], cellY + anchor[1]);
                            }

                            // Touch ids start at 8, so button n answers as id n + 8. The area
                            // spans one cell width centered on cellX and ends at the cell's y.
                            GameScreen.addTouchArea(button + 8, cellX - (cellW >> 1), cellY - cellH, cellW, cellH);
                            cellX += cellW;
                        }

                        g.setClip(cx, cy, cw, ch);
                        // buttonCount << 1 is twice the button count. It is the same offset as the
                        // second half of minigameSprites ends at.
                        paintSprites(g, buttonCount << 1, 0, 0);
                        break;
                    }

                    case 1:
                    {
                        TileRenderer.drawObjectAt(g, 1285, 0, 0, 14);
                        int hint = TileRenderer.getHeight(1308, 0);
                        // panelY and panelHeight are assigned here during drawing, and the panel
                        // layout of this state reads them. The panel ends 34 + 64 pixels plus the
                        // hint height above the bottom of the display.
                        int v = this.display.display.getHeight() - 34 - 64 - hint;
                        TileRenderer.drawObjectAt(g, 1286, 0, 0, v);
                        panelY = 14;
                        panelHeight = v;
                        drawDragBar(g);

                        if (mapState != 0 && mapState != 7)
                        {
                            int centerX = 0 + (width >> 1);
                            int barY = panelHeight + 18;
                            TileRenderer.drawObjectAt(g, 1343, 0, centerX, barY);
                            TileRenderer.drawPlaced(g, arrowLeft, 10, barY + 5);
                            TileRenderer.drawPlaced(g, arrowRight, this.display.display.getWidth() - 47, barY + 5);

                            GameScreen.addTouchArea(5, (display.display.getWidth() >> 1) - 30, barY - 10, 60, this.display.display.getHeight() - barY);
                            GameScreen.addTouchArea(8, 0, barY - 10, this.display.display.getWidth() >> 1, this.display.display.getHeight() - barY);
                            GameScreen.addTouchArea(9, this.display.display.getWidth() >> 1, barY - 10, this.display.display.getWidth() >> 1, this.display.display.getHeight() - barY);

                            TileRenderer.getAnchor(offsets, 1343, 0);
                            // offsets was just filled by getAnchor for 1343. Entries 0 and 2 give
                            // the track's x offset and width, and entries 1 and 3 are summed to
                            // give the knob's y.
                            int knobY = barY + offsets[1] + offsets[3];
                            int trackX = centerX + offsets[0];
                            int trackW = offsets[2];
                            // leftKnob is divided by 131072, twice the 65536 unit used for the other
                            // ratios here. With leftKnob 65536 the knob lands at the middle of the
                            // track, and with 131072 at its right end.
                            int knobX = trackX + FixedMath.multiply(trackW, FixedMath.divide(leftKnob, 131072));

                            if (isLeftInRange())
                            {
                                int frame = -1;

                                if (leftMeter < 58982)
                                {
                                    // Splits the 0..65536 range into equal frame bands. With 4
                                    // layers the step is 16384, and leftMeter 40000 picks frame 2.
                                    // At 58982 and above, the effect icon is drawn instead of a
                                    // frame.
                                    int step = 65536 / TileRenderer.getFrameCount(1340);
                                    frame = leftMeter / step;
                                }

                                int cx = g.getClipX();
                                int cy = g.getClipY();
                                int cw = g.getClipWidth();
                                int ch = g.getClipHeight();
                                g.setClip(trackX, cy, trackW, ch);

                                if (frame != -1)
                                {
                                    TileRenderer.drawObjectAt(g, 1340, frame, knobX, knobY);
                                }
                                else
                                {
                                    TileRenderer.drawPlaced(g, effectIcon, knobX, knobY);
                                }

                                g.setClip(cx, cy, cw, ch);
                            }

                            // The knob overlay is drawn only while leftMeter stays inside this
                            // open interval.
                            if (leftMeter > -16384 && leftMeter < 65536)
                            {
                                TileRenderer.drawObjectAt(g, 1342, 0, knobX, knobY);
                            }

                            int modelX = trackX + FixedMath.multiply(trackW, FixedMath.divide(leftMarker, 131072));
                            TileRenderer.drawPlaced(g, primaryModel, modelX, knobY);
                        }
                        break;
                    }

                    case 2:
                    {
                        paintPanel(g);
                        // COLUMN_WEIGHTS[0] is 2, so trackW is half the width of the segment
                        // sprite. A track row is four trackW high.
                        int trackW = TileRenderer.getWidth(1366, 0) / COLUMN_WEIGHTS[0];
                        int trackH = trackW << 2;
                        int trackSpanH = trackH * leftTrackCount;
                        // Because of operator precedence this is (panelY + panelHeight -
                        // trackSpanH) >> 1, which centers the stack of tracks between the panel
                        // bounds.
                        int trackY = panelY + panelHeight - trackSpanH >> 1;
                        int trackY0 = trackY + trackH;

                        int offsetX = 0 + (width >> 1) - (width >> 2);
                        int dialogX = offsetX + trackW * 11;

                        fillTiles(g, 10, panelY, width - 20, panelHeight - panelY, 1358);

                        // Each track is a start tile followed by segments given by direction codes
                        for (int track = 0; track < leftTrackCount; ++track)
                        {
                            int cx = offsetX;
                            int cy = trackY0 + track * trackH;
                            TileRenderer.drawObjectAt(g, 1362, 0, offsetX, cy);
                            byte[] codes = codeLengths[track];

                            for (int i = 0; i < codes.length; ++i)
                            {
                                byte dir = codes[i];
                                TileRenderer.drawObjectAt(g, 1366, dir, cx, cy);
                                // Direction codes must be 0..7, because they index both step
                                // tables. Code 3, for example, moves 0 across and 2 * trackW up.
                                cx += COLUMN_WEIGHTS[dir] * trackW;
                                cy += stepY[dir] * trackW;
                            }
                        }

                        // leftOffset is scaled against 131072, so 65536 puts the dialog halfway
                        // down the track span.
                        int ballY = trackY + FixedMath.multiply(trackSpanH, FixedMath.divide(leftOffset, 131072));
                        dialogBox.draw(g, dialogX, ballY, false);
                        paintSpritesOffset(g, offsetX, trackY0);
                        break;
                    }

                    case 3:
                    {
                        paintPanel(g);
                        int cellSize = TileRenderer.getWidth(1324, 0) << 2;
                        fillTiles(g, 15, panelY + 5, width - 30, panelHeight - panelY - 10, 1324);

                        int drawX = 0 + (width >> 1) - (cellSize >> 1);
                        // As with the tracks, the shift applies to the whole sum, which centers
                        // the cellSize square vertically.
                        int drawY = panelY + panelHeight - cellSize >> 1;

                        // Only entries 2..23 of spritePositions are drawn. Each entry is {x, y,
                        // frame}, and a frame of -1 means an empty cell.
                        for (int i = 2; i < 24; i++)
                        {
                            int[] wave = spritePositions[i];
                            int color = wave[2];
                            if (color != -1)
                            {
                                TileRenderer.drawObjectAt(g, 1327, color, drawX + wave[0], drawY + wave[1]);
                            }
                        }

                        // The shift applies to the sum: the two values are added, then divided by
                        // 8. The result is a cell-size ratio that multiply turns into pixels.
                        int moveX = cursorAX + wobbleAX >> 3;
                        int moveY = cursorAY + wobbleAY >> 3;
                        int spriteX = FixedMath.multiply(moveX, cellSize);
                        int spriteY = FixedMath.multiply(moveY, cellSize);
                        cursorA.draw(g, drawX + spriteX, drawY + spriteY, false);
                        paintSprites(g, 2, drawX, drawY);
                        break;
                    }

                    case 4:
                    {
                        TileRenderer.drawObjectAt(g, 1285, 0, 0, 14);
                        int hint = TileRenderer.getHeight(1308, 0);
                        int v = this.display.display.getHeight() - 34 - 130 - hint;
                        TileRenderer.drawObjectAt(g, 1286, 0, 0, v);
                        panelY = 14;
                        panelHeight = v;
                        drawDragBar(g);

                        int sliderY = panelHeight + 100;
                        if (mapState != 0 && mapState != 10)
                        {
                            int boxY = panelHeight + 23 + 3;
                            int cx = g.getClipX();
                            int cy = g.getClipY();
                            int cw = g.getClipWidth();
                            int ch = g.getClipHeight();
                            int boxW = this.display.display.getWidth() - 80;
                            int boxX = this.display.display.getWidth() - boxW >> 1;
                            g.setClip(boxX, cy, boxW, ch);
                            TileRenderer.drawPlaced(g, colorModel, boxX + 2, boxY + 2);
                            g.setClip(cx, cy, cw, ch);
                            Scene.drawBorderBox(g, boxX, boxY, boxW, 66, 1297);

                            int knobHalf = TileRenderer.getWidth(1347, 0) >> 1;
                            // The knob travel is the box width minus two knob widths (knobHalf <<
                            // 2). This keeps the knob inside the box at both ends of the ratio.
                            int sliderRange = this.display.display.getWidth() - 80 - (knobHalf << 2);
                            TileRenderer.drawObjectAt(g, 1345, 0, knobHalf + 40 + FixedMath.multiply(sliderRange, FixedMath.divide(rightMarker, 131072)), boxY + 33);

                            TileRenderer.drawPlaced(g, arrowLeft, 10, sliderY + 5);
                            TileRenderer.drawPlaced(g, arrowRight, this.display.display.getWidth() - 47, sliderY + 5);

                            GameScreen.addTouchArea(5, (display.display.getWidth() >> 1) - 30, sliderY - 10, 60, this.display.display.getHeight() - sliderY);
                            GameScreen.addTouchArea(8, 0, sliderY - 10, this.display.display.getWidth() >> 1, this.display.display.getHeight() - sliderY);
                            GameScreen.addTouchArea(9, this.display.display.getWidth() >> 1, sliderY - 10, this.display.display.getWidth() >> 1, this.display.display.getHeight() - sliderY);

                            // rightMeter is a 65536-based ratio turned into a whole percent. 32768
                            // gives 50, and the fill then spans half of fillMaxW.
                            int barFillPercent = rightMeter * 100 / 65536;

                            // Gauge (1349) with its fill (1350) clipped to the percentage
                            int gaugeBaseY = panelHeight + 23;
                            int gx = g.getClipX();
                            int gy = g.getClipY();
                            int gw = g.getClipWidth();
                            int gh = g.getClipHeight();
                            int gaugeCenterX = this.display.display.getWidth() >> 1;
                            int iconY = gaugeBaseY - TileRenderer.getHeight(1349, 0);
                            int iconW = TileRenderer.getWidth(1349, 0);
                            int iconX = gaugeCenterX - (iconW >> 1);
                            g.setClip(iconX, gy, iconW, gh);
                            TileRenderer.drawObjectAt(g, 1349, 0, iconX, iconY);
                            TileRenderer.getAnchor(offsets, 1349, 0);
                            int fillMaxW = offsets[2];
                            int fillX = iconX + offsets[0];
                            int fillY = iconY + offsets[1];
                            g.setClip(fillX, gy, barFillPercent * fillMaxW / 100, gh);
                            TileRenderer.drawObjectAt(g, 1350, 0, fillX, fillY);
                            g.setClip(gx, gy, gw, gh);

                            int tx = g.getClipX();
                            int ty = g.getClipY();
                            int tw = g.getClipWidth();
                            int th = g.getClipHeight();
                            int trackCenterX = this.display.display.getWidth() >> 1;
                            int botTextY = sliderY - TileRenderer.getHeight(1351, 0);
                            int botTextW = this.display.display.getWidth() - 80;
                            int botTextX = trackCenterX - (botTextW >> 1);
                            g.setClip(botTextX, ty, botTextW, th);
                            TileRenderer.drawObjectAt(g, 1351, 0, botTextX, botTextY);
                            g.setClip(tx, ty, tw, th);

                            int btnX = knobHalf + 40 + FixedMath.multiply(sliderRange, FixedMath.divide(rightKnob, 131072));
                            int btnY = sliderY - (TileRenderer.getHeight(1351, 0) >> 1);

                            // The extra sprite shows only while rightMeter stays inside this open
                            // interval. Outside it, only the gauge is drawn.
                            if (rightMeter > -16384 && rightMeter < 65536)
                            {
                                TileRenderer.drawPlaced(g, extraSprite, btnX, btnY);
                            }
                        }
                        break;
                    }

                    case 5:
                    {
                        paintPanel(g);
                        int areaY = panelY;
                        int areaW = width;
                        int areaH = panelHeight - panelY;
                        fillTiles(g, 0, areaY, areaW, areaH, 1352);
                        int iconW = TileRenderer.getWidth(1353, 0);
                        int iconH = TileRenderer.getHeight(1353, 0);
                        TileRenderer.drawObjectAt(g, 1353, 0, this.display.display.getWidth() - iconW >> 1, this.panelY + (areaH - iconH >> 1));
                        int cellSize = TileRenderer.getWidth(1352, 0) << 2;
                        int drawX = 0 + (width >> 1) - (cellSize >> 1);
                        int drawY = panelY + panelHeight - cellSize >> 1;

                        for (int i = 2; i < 24; ++i)
                        {
                            int[] cell = spritePositions[i];
                            int frame = cell[2];

                            if (frame != -1)
                            {
                                TileRenderer.drawObjectAt(g, 1356, frame, drawX + cell[0], drawY + cell[1]);
                            }
                        }

                        int moveX = cursorBX + wobbleBX >> 3;
                        int moveY = cursorBY + wobbleBY >> 3;
                        int spriteX = FixedMath.multiply(moveX, cellSize);
                        int spriteY = FixedMath.multiply(moveY, cellSize);
                        cursorB.draw(g, drawX + spriteX, drawY + spriteY, false);
                        paintSprites(g, 2, drawX, drawY);
                        break;
                    }

                    case 6:
                    {
                        paintPanel(g);
                        int rightX = width - 10;
                        // 55 half-columns span the width between the two side margins. rowStep
                        // splits the height into 32 rows, and rowOffset centers the leftover
                        // pixels. With height 300: rowStep 9, 9 * 32 = 288, rowOffset 6.
                        int colStep = (rightX - 10 << 1) / 55;
                        int rowStep = height / 32;
                        int rowOffset = (height - (rowStep << 5)) / 2;
                        // Walls are as thick as the smaller of the two steps, so they fit both the
                        // column and the row grid.
                        int wallW = colStep > rowStep ? rowStep : colStep;
                        int bgH = panelHeight - panelY;
                        int bgY = panelY;
                        int centerX = width / 2;

                        fillTiles(g, 10, panelY, width - 20, panelHeight - panelY, 1370);

                        // Each marker has a side sprite and an L/Z-shaped wall path
                        for (int marker = 0; marker < markerCount; ++marker)
                        {
                            int flip = 0;
                            int markerX;
                            // A negative sign puts the marker on the right edge and ORs 16384 into
                            // its object id. Any other sign puts it on the left at x 10.
                            if (blockSigns[marker] < 0)
                            {
                                markerX = rightX;
                                flip = 16384;
                            }
                            else
                            {
                                markerX = 10;
                            }
                            TileRenderer.drawObjectAt(g, 0x560 | flip, 0, markerX, blockOffsets[marker] * rowStep + rowOffset);

                            short[] bounds = barBounds[marker];
                            short fromX = bounds[0];
                            short fromY = bounds[1];
                            short toX = bounds[2];
                            short toY = bounds[3];
                            short bendX = bounds[4];

                            // Each path is drawn as three bars: a horizontal bar from fromX to
                            // bendX, a vertical bar at bendX, and a horizontal bar on to toX.
                            // Every bar is wallW + 2 thick and centered on its line.
                            int topY = fromY - (wallW + 2) / 2;
                            int vertY;
                            int vertH;
                            // The vertical bar always starts at the smaller y, so it works
                            // whichever end is higher. Its height adds one thickness so it covers
                            // both joints.
                            if (fromY < toY)
                            {
                                vertY = fromY - (wallW + 2) / 2;
                                vertH = toY - fromY + (wallW + 2);
                            }
                            else
                            {
                                vertY = toY - (wallW + 2) / 2;
                                vertH = fromY - toY + (wallW + 2);
                            }
                            int bottomY = toY - (wallW + 2) / 2;
                            int firstX;
                            int vertX;
                            int lastX;
                            int firstW;
                            int lastW;
                            // Which horizontal bar reaches across to the vertical bar depends on
                            // the side the bend is on. That bar takes the extra wallW + 2 so the
                            // corner is filled.
                            if (fromX < bendX)
                            {
                                firstX = fromX;
                                lastX = vertX = bendX - (wallW + 2) / 2;
                                firstW = vertX - firstX + wallW + 2;
                                lastW = toX - lastX;
                            }
                            else
                            {
                                vertX = firstX = bendX - (wallW + 2) / 2;
                                lastX = toX;
                                firstW = fromX - firstX;
                                lastW = vertX - lastX + wallW + 2;
                            }

                            // The path is filled first at the full thickness in this color as an
                            // outline. The second color is then drawn one pixel inside it.
                            g.setColor(-12566464);
                            g.fillRect(firstX, topY, firstW, wallW + 2);
                            g.fillRect(vertX, vertY, wallW + 2, vertH);
                            g.fillRect(lastX, bottomY, lastW, wallW + 2);

                            g.setColor(-6250336);
                            // The bar on the far side of the bend is shifted right by a pixel so
                            // its inner fill does not cover the outline at the joint.
                            if (fromX < bendX)
                            {
                                lastX++;
                            }
                            else
                            {
                                firstX++;
                            }

                            g.fillRect(firstX, topY + 1, firstW - 1, wallW);
                            g.fillRect(vertX + 1, vertY + 1, wallW, vertH - 2);
                            g.fillRect(lastX, bottomY + 1, lastW - 1, wallW);
                        }

                        for (int i = 0; i < pinMarkers.length; ++i)
                        {
                            ByteQuad pin = pinMarkers[i];
                            int px = pin.second * colStep / 2;

                            // pin.first picks the base column: 0 is the left margin, 1 the right
                            // margin and 2 the middle between them. Any other value leaves px as
                            // the bare offset. pin.second counts half-columns from that base.
                            if (pin.first == 1) px += rightX;
                            else if (pin.first == 2) px += (rightX + 10) / 2;
                            else if (pin.first == 0) px += 10;

                            int py = pin.third * rowStep + rowOffset;
                            TileRenderer.drawObjectAt(g, 1373, pin.fourth, px, py);
                        }

                        int arrowX = width / 2 - 10;
                        int arrowY = height / 2 - 10;

                        TileRenderer.drawPlaced(g, arrowLeft, 10, arrowY);
                        TileRenderer.drawPlaced(g, arrowRight, width - 40, arrowY);
                        TileRenderer.drawPlaced(g, arrowUp, arrowX, 10);
                        TileRenderer.drawPlaced(g, arrowDown, arrowX, height - 40);

                        // Touch ids 1 to 4 are the left, right, up and down arrows. Each is a
                        // 40-pixel square next to its arrow.
                        GameScreen.addTouchArea(1, 0, arrowY - 10, 40, 40);
                        GameScreen.addTouchArea(2, width - 40 - 10, arrowY - 10, 40, 40);
                        GameScreen.addTouchArea(3, arrowX - 10, 0, 40, 40);
                        GameScreen.addTouchArea(4, arrowX - 10, height - 40 - 10, 40, 40);

                        // scrollSpeed is a 65536-based fraction of the background height, so 32768
                        // puts the block model at the middle of the panel.
                        int focusY = bgY + FixedMath.multiply(bgH, FixedMath.divide(scrollSpeed, 65536));
                        blockModel.draw(g, centerX, focusY, false);
                        paintSpritesOffset(g, 0, 0);
                        break;
                    }

                    default:
                        break;
                }

                // These overlays are drawn after the climb view and before the status bar, so they
                // appear above the climb view.
                if (this.tipOpen)
                {
                    drawBottom(g);
                }

                if (this.toolOpen)
                {
                    paintTool(g);
                }

                drawStatusBar(g);
                break;
            }

            case 18:
                drawScreen(g);
                screen.drawGrid(g);
                drawTop(g);
                drawStatusBar(g);
                break;

            case 0:
                break;

            case 14:
                drawScreen(g);
                screen.drawGrid(g);
                drawBody(g, 25);
                drawStatusBar(g);
                break;

            case 15:
                drawScreen(g);
                screen.drawGrid(g);
                drawBody(g, 26);
                drawStatusBar(g);
                break;

            case 19:
            {
                switch (state)
                {
                    case 1:
                        drawScreen(g);
                        drawStatusBar(g);
                        break;

                    case 2:
                    case 3:
                    case 4:
                    {
                        // States 2 to 4 draw the dialog on top of this object. States 2 and 4 then
                        // fade it over with the backdrop below.
                        TileRenderer.drawObjectAt(g, 57, 0, screen.getCenterX(), screen.getCenterY() - 17);

                        Effect nameText = null;

                        // nameText stays null when there is no selection. The dialog box receives
                        // it as it is.
                        if (selectedIndex != -1)
                        {
                            nameText = screen.getText(model.getCharacterNameId(selectedIndex));
                        }

                        switch (actionType)
                        {
                            case 0:
                                drawStatusBar(g, 76, screen.getActiveText(), screen.getText(823));
                                break;
                            case 1:
                            {
                                drawBackground(g, 73, 68);
                                drawStatusBar(g, 81, screen.getActiveText(), nameText);

                                int target = selectedIndex;
                                int ownIcon;
                                int ownLink;
                                int targetIcon;
                                int targetLink;
                                // The own and target icons and link ids depend on hint 0 of slot 0
                                // and of the target. Icon 82 with link 656 is used whenever the
                                // target's hint is non-zero.
                                if (model.getHintAt(0, 0) == 0)
                                {
                                    ownIcon = 87;
                                    ownLink = 763;
                                    if (model.getHintAt(target, 0) == 0)
                                    {
                                        targetIcon = 84;
                                        targetLink = 763;
                                    }
                                    else
                                    {
                                        targetIcon = 82;
                                        targetLink = 656;
                                    }
                                }
                                else
                                {
                                    if (model.getHintAt(target, 0) == 0)
                                    {
                                        ownIcon = 85;
                                        targetIcon = 83;
                                        targetLink = 763;
                                    }
                                    else
                                    {
                                        ownIcon = 86;
                                        targetIcon = 82;
                                        targetLink = 656;
                                    }
                                    ownLink = 656;
                                }

                                int ownLevel = model.getHintAt(0, 2) + 1;
                                int targetLevel = model.getHintAt(target, 2) + 1;

                                TileRenderer.setActiveLayer(0);
                                // With a positive count in slot 2, the frame is the slot-0 count
                                // plus one. Otherwise frame 0 is used.
                                TileRenderer.drawLinkedObject(g, ownIcon, model.getStepCount(0, 2) > 0 ? model.getStepCount(0, 0) + 1 : 0,
                                        screen.getCenterX(), screen.getCenterY(), ownLink, ownLevel, null, false);
                                // The target is drawn on the layer given by its sprite's part
                                // count. The layer goes back to 0 afterward, so later draws are
                                // not affected.
                                TileRenderer.setActiveLayer(findSpriteById(target).getSlot());
                                // The target's frame stays at 0 when its icon is 82, whatever its
                                // slot counts are.
                                TileRenderer.drawLinkedObject(g, targetIcon, model.getStepCount(target, 2) > 0 && targetIcon != 82 ? model.getStepCount(target, 0) + 1 : 0,
                                        screen.getCenterX(), screen.getCenterY(), targetLink, targetLevel, null, false);
                                TileRenderer.setActiveLayer(0);
                                break;
                            }
                            case 8:
                                drawBackground(g, 101, model.getItemWeight());
                                drawStatusBar(g, 88, null, null);
                                break;
                            case 2:
                            {
                                drawBackground(g, 68, 234);
                                drawStatusBar(g, 80, screen.getActiveText(), nameText);
                                Entity source = animator;
                                Entity target = findSpriteById(selectedIndex);
                                int[] anchor = argBuffer;
                                int sourceX = source.getX();
                                int sourceY = source.getY();
                                int targetX = target.getX();
                                int targetY = target.getY();
                                // Sum then shift: this is the average of the two projected x
                                // positions. The next line does the same for y.
                                int midX = catalog.projectX(sourceX, sourceY) + catalog.projectX(targetX, targetY) >> 1;
                                int midY = catalog.projectY(sourceX, sourceY) + catalog.projectY(targetX, targetY) >> 1;
                                TileRenderer.getMarkerPos(anchor, 80, 0, 2);
                                // The marker offset is in whole pixels and is shifted into the
                                // same 16.16 units as the projected midpoint. The y offset is
                                // shifted one more bit, so it counts double and moves the link
                                // upward.
                                int linkX = midX + (anchor[0] << 16);
                                int linkY = midY - (anchor[1] << 17);
                                catalog.updateSelection(g, source, target, linkX, linkY);
                                break;
                            }
                            case 3:
                                drawBackground(g, 68, 75);
                                drawStatusBar(g, 96, screen.getActiveText(), nameText);
                                break;
                            case 5:
                                drawBackground(g, 74, 102);
                                drawStatusBar(g, 79, null, null);
                                break;
                            case 6:
                                drawBackground(g, 74, model.getStepCountOf(model.getLastCard(0)));
                                drawStatusBar(g, 77, null, null);
                                break;
                            case 7:
                                drawBackground(g, 74, model.getStepCountOf(model.getLastCard(0)));
                                drawStatusBar(g, 78, null, null);
                                break;
                            case 4:
                            {
                                int target = selectedIndex;
                                int backgroundId = model.getStepA(target);
                                int backgroundArg = model.getStepB(target);
                                int dialogId = model.getStepC(target);
                                int iconId = model.getHintAt(0, 0) == 0 ? 95 : 94;
                                drawBackground(g, backgroundId, backgroundArg);
                                drawStatusBar(g, dialogId, null, null);
                                TileRenderer.drawObjectAt(g, iconId, model.getStepCount(0, 2) > 0 ? model.getStepCount(0, 0) + 1 : 0, screen.getCenterX(), screen.getCenterY());
                                break;
                            }
                            default:
                                break;
                        }
                        screen.drawFrame(g);
                        break;
                    }
                    default:
                        break;
                }
                // Fade from white over 500 ms (state 2) or 1000 ms (state 4)
                if (state == 2)
                {
                    // The gray level drops from 255 at tick 0 to 0 after 500 ticks. Math.min keeps
                    // it from going negative later. At tick 250: 250 * 255 / 500 = 127, so alpha
                    // is 128 and the color is 0xff808080.
                    int alpha = 255 - Math.min(stateTicks * 255 / 500, 255);
                    // The top byte is always 0xff, so the color is opaque. Only the gray level
                    // changes.
                    int color = 0xff000000 | alpha << 16 | alpha << 8 | alpha;
                    screen.drawBackdrop(g, color, screen.display.getWidth(), screen.display.getHeight());
                }
                else if (state == 4)
                {
                    // Same ramp as state 2 over twice the ticks. At tick 500 the gray level is
                    // 128.
                    int alpha = 255 - Math.min(stateTicks * 255 / 1000, 255);
                    int color = 0xff000000 | alpha << 16 | alpha << 8 | alpha;
                    screen.drawBackdrop(g, color, screen.display.getWidth(), screen.display.getHeight());
                }
                break;
            }
        }
    }

    /**
     * Draws the bottom line with the current style number.
     * @param g target graphics
     */
    private void drawStatusBar(Graphics2 g) {
        GameScreen screen;
        (screen = this.display).drawFrame(g);
        int[] anchor = offsets;

        int pX = screen.display.getWidth() >> 1;
        int pY = screen.display.getHeight();
        TileRenderer.drawObjectAt(g, 1380, 0, pX, pY);

        // offsets is reused as scratch: each getMarkerPos call overwrites its first two entries
        // with an offset from the drawn object's position, so read them before the next call.
        TileRenderer.getMarkerPos(anchor, 1380, 0, 0);
        int textX = pX + anchor[0];
        int textY = pY + anchor[1];

        // this is kept in a cache
        if (shownMoney != printedMoney) {
            // Clearing first keeps the new number from being appended after the old one. printedMoney
            // starts at -100, so the first frame always fills the buffer unless shownMoney is
            // -100.
            moneyText.setLength(0);

            screen.setActiveText(moneyText);
            screen.appendNumber(shownMoney);

            printedMoney = shownMoney;
        }

        screen.drawTextBuffer(moneyText, 2, textX, textY, 24);
    }

    /** Draws the stuff */
    private void drawScreen(Graphics2 gfx) {
        catalog.renderScene(gfx);

        GameScreen screen = display;
        DayPlanner planner = model;
        int[] anch = offsets;

        int baseX = 0;
        int x = baseX + width;
        int y = boardY;

        if (screenMode == 7) {
            int w = TileRenderer.getWidth(1317, 0);
            int h = TileRenderer.getHeight(1317, 0);

            drawRowBar(gfx, 3, screen.display.getWidth() - (w + 9), h + 3 - 1, 100);
        } else {
            int firstW = TileRenderer.getWidth(4, 0);
            int w = TileRenderer.getWidth(5, 0);

            // Slot centres start half a frame in. For example, w = 20 gives pX = 15 and pY = y +
            // 13.
            int pX = 5 + (w >> 1);
            int pY = y + 3 + (w >> 1);

            int cX = pX;

            int n = activeCount;
            int[] types = queueOpcodes;
            Entity[] targets = this.queueTargets;

            for (int i = 0; i < n; i++) {
                int opcode = types[i];
                Entity current = targets[i];

                int frameTile = 5;
                int step = w;
                // the first slot uses a wider frame
                if (i == 0) {
                    frameTile = 4;
                    step = firstW;
                }

                int iconTile = 234;
                // Type 118 overrides any entity in the slot.
                if (opcode == 118) {
                    iconTile = 3;
                } else if (current != null) {
                    if (current.hasFlag(16384) && !isModeTwo()) {
                        iconTile = 6;
                    } else {
                        int op;
                        // Only opcodes inside summon.xOffsets get a type sprite; others keep the
                        // default 234.
                        if ((op = current.getOpcode()) >= 0 && op < catalog.xOffsets.length) {
                            iconTile = catalog.getXOffset(op);
                        }
                    }
                }

                TileRenderer.drawObjectAt(gfx, frameTile, 0, cX, pY);
                TileRenderer.drawObjectAt(gfx, iconTile, 0, cX, pY);

                // Each slot advances by its own frame width plus a 2-pixel gap, so the first,
                // wider slot shifts all later ones.
                cX += step + 2;
            }
        }

        // draw day
        int minute = planner.getMinuteOfDay();
        Effect dayText = screen.nextTextBuffer();
        screen.appendTime(minute);

        int dayIndex = planner.getWeekPart();
        // while focused the last frame is shown and the week part is remembered for later
        int frame = TileRenderer.getFrameCount(1317);
        if (model.isDaytime()) {
            frame--;
            savedIndex = dayIndex;
        } else {
            // When not focused, the frame is the week part saved during the last focused frame. It
            // stays 0 until the model has been focused once.
            frame = savedIndex;
        }

        y -= 5;
        TileRenderer.drawObjectAt(gfx, 1317, frame, x, y);

        TileRenderer.getMarkerPos(anch, 1317, 0, 0);
        int timeX = x + anch[0];
        int timeY = y + anch[1];

        TileRenderer.getMarkerPos(anch, 1317, 0, 1);
        int dayX = x + anch[0];
        int dayY = y + anch[1];

        screen.drawTextBuffer(dayText, 2, timeX + 1, timeY + 1, 24);
        screen.drawImageText(DayPlanner.dayCards[planner.getWeekday()], 2, dayX + 1, dayY + 1, 20);

        int marker;
        int key;
        // needsRedraw wins over isActive when both hold.
        if (needsRedraw()) {
            marker = 2;
            key = 1419;
        } else if (planner.isActive()) {
            marker = 4;
            key = 1417;
        } else {
            marker = 3;
            key = 1418;
        }

        baseAnimation.setSequence(key, 4);
        TileRenderer.getMarkerPos(anch, 1317, 0, marker);
        TileRenderer.drawPlaced(gfx, baseAnimation, x + anch[0], y + anch[1]);

        if (isWaiting()) {
            if (atRest) {
                // Each band's height grows with waitTimer, clamped at 1000, which also bounds the
                // product. For example, waitTimer 500 and height 200 give 500*200/1000 = 100, halved
                // to 50, plus 1 = 51 at top and bottom. At 1000, the two bands together cover the
                // whole board.
                int cover = (Math.min(waitTimer, 1000) * height / 1000 >> 1) + 1;

                gfx.setColor(0);
                gfx.fillRect(0, boardY, width, cover);
                gfx.fillRect(0, boardY + height - cover, width, cover);
            }
        }

        // The toolOpen, actionListOpen and tipOpen cases each return early, so only the first matching one
        // is drawn.
        if (toolOpen) {
            drawSelection(gfx);

            paintHeader(gfx);
            drawHudBar(gfx);
            drawDragBar(gfx);
            paintTool(gfx);

            return;
        }

        if (!active && actionListOpen) {
            paintHeader(gfx);
            drawHudBar(gfx);
            drawDragBar(gfx);

            int level = (actionListEntity != null && actionListEntity.hasFlag(16384)) ? 2 : 4;
            drawItems(gfx, actionLabels, level);
            return;
        }

        if (tipOpen) {
            paintHeader(gfx);
            drawHudBar(gfx);
            drawDragBar(gfx);
            display.drawGrid(gfx);

            // Pose 3 is used only when slots[0] is 1211 to 1213.
            if (display.getScene().slots[0] != 1211 && display.getScene().slots[0] != 1212
                    && display.getScene().slots[0] != 1213) {
                drawBody(gfx, 2);
                return;
            }
            drawBody(gfx, 3);
            return;
        }

        drawSelection(gfx);

        display.display.getHeight();
        display.display.getWidth();
        display.display.getHeight();
        display.display.getHeight();
        display.display.getWidth();

        paintHeader(gfx);
        drawHudBar(gfx);
        drawDragBar(gfx);

        if (!active && menuOpen) {
            display.drawGrid(gfx);
            drawItems(gfx, menuEntries, 1);
        }
    }

    public final boolean matchesKeys(int keys, int held, int mask, int flags) {
        if (super.matchesKeys(keys, held, mask, flags)) return true;

        return false;
    }

	/**
	 * Routes one key event, in a fixed order. screenMode 1 ignores all keys. Then come the wait and
	 * fade gates, then toolOpen, the drag dialog, the menuOpen dialog and the tipOpen overlay. Each
	 * of these takes the event whole before the screenMode switch sees it.
	 */
	public final void onKey(int held, int pressed) {

		if (screenMode == 1)return;
		// While waiting, keys still pass when waitPhase is 2, when toolOpen or tipOpen is set, or when a
		// screen other than play (screenMode 5, whose tick runs the wait) is open, e.g. a goal offer.
		if (isWaiting() && waitPhase != 2 && !toolOpen && !tipOpen && screenMode == 5) {
			return;
		}

		// switch to the queued state once the fade has finished
		if (display.isFadeDone() && queuedMode != 0) {
			setScreenMode(queuedMode);
			display.setFadeOut();
			// Cleared so the queued state is applied only once. Zero means nothing is queued.
			queuedMode = 0;
			return;
		}

		else if (display.isFading()) {
			return;
		}

        if (toolOpen) {
            GameScreen game = display;
            // An open game menu takes every key before the tool dialog does.
            if (game.getMenuMode() != -1){
                game.handleInput(held, pressed);
                return;
            }

            switch (toolMode){

                case 0:{
                    if (matchesKeys(held,pressed, 0, 4)){
                        endTool();
                    }

                    else if (matchesKeys(held,pressed, 4128, 16)){
                        // Element 2 holds the focused row and rows start at element 5, so focus 1
                        // reads element 6.
                        int idx = 5 + toolEntries[2];
                        dispatchOpcode(toolEntries[idx]);
                    }

                    else
                        game.handleNavInput(toolEntries, held);

                    break;
                }

                case 1:
                case 2:
                case 3:{
                    if (matchesKeys(held,pressed, 4128, 256)) {
                        // toolMode 1 does not save and queues action 1. toolMode 2 saves, then ends
                        // the tool. toolMode 3 saves, then queues.
                        if (toolMode != 1) {
                            game.saveProgress();
                        }
                        if (toolMode != 2) {
                            queueAction(1, -1);
                        } else {
                            endTool();
                        }
                    }

                    else if (matchesKeys(held, pressed, 0, 516)) {
                        setToolMode(0);
                    }

                    break;
                }

                case 4:{
                    if (matchesKeys(held,pressed, 4128, 256)){
                        game.saveProgress();
                        queueScreenMode(4);
                    }

                    else if (matchesKeys(held, pressed, 0, 516)) {
                        setToolMode(0);
                    }

                    break;
                }

                default:
                    break;
            }
            return;
        }

		else if (!active && actionListOpen) {

			//CLOSE DIALOG
			if(matchesKeys(held,pressed, 0, 4)){

			    resetBusy();

				// A sub-list is open. Cancel rebuilds the parent list first, then puts back the
				// saved element 4 and focus, and only then runs clampShortRecord on it.
				if(subListOpen){
					model.collectPair(actionLabels, actionCodes, parentActionCodes);

					actionLabels[4] = listRows;
					subListOpen = false;
					actionLabels[2] = parentFocus;
					GameScreen.clampShortRecord(actionLabels);
				}

				else{
					closeActionList();
				}
				return;
			}

			else if(matchesKeys(held,pressed, 4128, 16)){
				int idx = 5 + actionLabels[2];
                // In screenMode 7 the row value itself is dispatched as an opcode and actionCodes is not
                // consulted.
                if (screenMode == 7){
                    dispatchOpcode(actionLabels[idx]);
                    return;
                }
				// actionCodes runs parallel to actionLabels and holds the action for each row. -4
				// closes, -3 removes actionListEntity then closes, and -2 opens a sub-list.
				short state = actionCodes[idx];
                if (state == -4) {
                	closeActionList();
                	return;
                }
				else if (state == -3) {
					removeEntry(actionListEntity);
					closeActionList();
					return;
				}

				else if (state == -2) {
					// Focus is saved before collectIdx rebuilds the arrays, so a later cancel can
					// restore it.
					parentFocus = actionLabels[2];
					subListOpen = true;
					short group = actionLabels[idx];
					model.collectIdx(actionLabels, actionCodes, parentActionCodes, group);
					actionLabels[4] = listRows;
					return;
				}

				else if (state == 154 || state == 152 || state == 155 || state == 153){
				    idx = 5 + actionLabels[2];
				    state = actionCodes[idx];
				    short item = actionLabels[idx];
				    // These two items open a filtered sub-list instead of acting. If element 0 of
				    // the rebuilt list is zero, open lists are closed and startWalk runs.
				    if (item == 336 || item == 335){
				        parentFocus = actionLabels[2];
				        subListOpen = true;
				        model.collectIdle(actionLabels, actionCodes, state);
				        actionLabels[4] = listRows;
                        if (actionLabels[0] == 0){
                            closeOpenLists();
                            startWalk(781, 780, 0);
                        }
                        return;
                    }
				    closeOpenLists();
				    // Any other item acts at once. Each state branch looks up its argument its own
				    // way: here through the model, below through the catalog.
				    int cardIndex = model.getCardIndex(item);
				    pushEntry(state, activeItem, cardIndex, 0);
				    return;
                }

                else if (state == 125){
				    idx = 5 + actionLabels[2];
				    state = actionCodes[idx];
				    short item = actionLabels[idx];
				    if (item == 311){
				        parentFocus = actionLabels[2];
				        subListOpen = true;
				        model.filterCardsA(actionLabels, actionCodes, state);
				        actionLabels[4] = listRows;
                        if (actionLabels[0] == 0){
                            closeOpenLists();
                            startWalk(806, 805, 0);
                        }
                        return;
                    }

                    closeOpenLists();
                    int typeName = catalog.indexOfType(item);
                    pushEntry(state, activeItem, typeName, 0);
                    return;
                }

                else if (state == 122){
                    idx = 5 + actionLabels[2];
                    state = actionCodes[idx];
                    short item = actionLabels[idx];
                    if (item == 1048){
                        parentFocus = actionLabels[2];
                        subListOpen = true;
                        model.filterCardsC(actionLabels, actionCodes, state);
                        actionLabels[4] = listRows;
                        if (actionLabels[0] == 0){
                            closeOpenLists();
                            startWalk(802, 801, 0);
                        }
                        return;
                    }

                    closeOpenLists();
                    int npcIndex = catalog.findNpcByType(item);
                    pushEntry(state, activeItem, npcIndex, 0);
                    return;
                }

				else if (state == 123){
                    idx = 5 + actionLabels[2];
                    state = actionCodes[idx];
                    short item = actionLabels[idx];
                    if (item == 1049){
                        parentFocus = actionLabels[2];
                        subListOpen = true;
                        model.filterCardsD(actionLabels, actionCodes, state);
                        actionLabels[4] = listRows;
                        if (actionLabels[0] == 0){
                            closeOpenLists();
                            startWalk(804, 803, 0);
                        }
                        return;
                    }

                    closeOpenLists();
                    int npcIndex = catalog.findNpcByType(item);
                    pushEntry(state, activeItem, npcIndex, 0);
                    return;
                }

                else if (state == 141){
                    idx = 5 + actionLabels[2];
                    state = actionCodes[idx];
                    short item = actionLabels[idx];
                    if (item == 327){
                        parentFocus = actionLabels[2];
                        subListOpen = true;
                        model.filterCardsB(actionLabels, actionCodes, state);
                        actionLabels[4] = listRows;
                        if (actionLabels[0] == 0){
                            closeOpenLists();
                            startWalk(802, 801, 0);
                        }
                        return;
                    }

                    closeOpenLists();
                    int itemIndex = catalog.findItemByType(item);
                    pushEntry(state, activeItem, itemIndex, 0);
                    return;
                }

				else{
					// States with no special row handling push the action with argument 0.
					closeOpenLists();
					pushEntry(state, activeItem, 0, 0);
					return;
				}
			}

			display.handleNavInput(actionLabels, held);

			return;

		}

		else if (!active && menuOpen) {

			//CLOSE DIALOG
			if(matchesKeys(held,pressed, 0, 4)){
				// vibrate runs before closeLetter.
				display.vibrate();
				endMenu();
			}

			//PRESS DIALOG BUTTON
			else if(matchesKeys(held,pressed, 4128, 16)){
				int idx = 5 + menuEntries[2];
				dispatchOpcode(menuEntries[idx]);
			}

			//NAVIGATE MENU
			else{
				display.handleNavInput(menuEntries, held);
			}

			return;
		}

		else if (tipOpen){
		    //CLOSE DIALOG
            if (slots[0] != 1211 && slots[0] != 1212 && matchesKeys(held,pressed, 4128, 8)){
                tipOpen = false;
                updateActiveLabels();
                return;
            }

            handleInput(held, pressed);
            return;
        }

		switch (screenMode) {
            case 3: {
                if (matchesKeys(held,pressed, 4128, 256)){
                    display.saveProgress();
                    queueScreenMode(2);
                }

                else if (matchesKeys(held,pressed, 524288, 512)){
                    queueScreenMode(2);
                }
                return;
            }

			case 5: {
                if (matchesKeys(held,pressed, 0, 5)) {
                    beginTool();
                }

                else if (matchesKeys(held,pressed, 0, 1024)){
				    prepareMenu();
                }

				else {
					setMoveFlags(held);

					if (matchesKeys(held,pressed, 4128, 16)) {
						processInteraction();
					}

                    // When both 2048 and 1024 match, 2048 wins and state 8 opens at phase 4 rather
                    // than 3.
                    if (matchesKeys(held,pressed, 2048, 0)) {
                        setScreenMode(8);
                        handleMode(4);
                        openedByShortcut = true;
                    }

                    else if (matchesKeys(held,pressed, 1024, 0)) {
                        setScreenMode(8);
                        handleMode(3);
                        openedByShortcut = true;
                    }
				}
				return;
			}

			case 6:
				return;

			case 7:
				switch (stageIndex) {
				    case 1:{
                        // No return follows, so movement and confirm are still handled in the same
                        // call after the state change.
                        if (matchesKeys(held,pressed, 0, 4)){
                            setScreenMode(5);
                        }

                        setMoveFlags(held);
                        if (matchesKeys(held,pressed, 4128, 16)) {
                            processInteraction();
                        }
                        return;
                    }

					case 2: {
						if (matchesKeys(held,pressed, 0, 4)) {
							setScreenMode(5);
							return;
						}

						if (matchesKeys(held,pressed, 4128, 16)){

							// The level index is kept in actionTarget for the cost checks here and
							// for placement in stage 5.
							int slot = getSelected();
							int levelIndex = catalog.getLevelIndex(slot);
							actionTarget = levelIndex;

                            if (!catalog.isTileBlocked(levelIndex)){
                                handleAction(8);
                            }
                            else {
                                // Blocked tiles need money at least equal to the cost, so 5
                                // against 5 passes and 4 gets action 7. Otherwise action 4 or 3
                                // follows, depending on whether any placement marker was spawned.
                                int cost = catalog.getTileFlag(actionTarget);
                                if (model.getMoney() >= cost){
                                    if (catalog.applyLayerEffects(actionTarget) > 0){
                                        handleAction(4);
                                    }
                                    else{
                                        handleAction(3);
                                    }
                                }
                                else{
                                    handleAction(7);
                                }
                            }
						}

                        handleScroll(held,pressed);
						return;
					}

					case 3:
					case 7:
					case 8:{
						if (matchesKeys(held,pressed, 4128, 12)){
						    handleAction(2);
						    return;
                        }
						break;
					}

					case 4:
					case 11:{
						setMoveFlags(held);

						// Read before the cancel branch clears pendingItem. Stage 11 relies on it
						// being set.
						final Entity pending = this.pendingItem;
						if (matchesKeys(held,pressed, 0, 4)) {
							clearHighlights();
							if (stageIndex == 11){
							    clearHighlights();
							    pending.updateBounds(true);
							    pending.unfreeze();
							    pendingItem = null;
							    handleAction(1);
							    return;
                            }

						    handleAction(2);
						    return;
						}

						if (matchesKeys(held,pressed, 4128, 2048) && activeItem != null) {
                            if (stageIndex == 11) {
                                final Entity target = this.activeItem;
                                if (target != null){
                                    // The pending item takes the target's position and direction,
                                    // and the catalog records it at the same place, before it
                                    // becomes the interaction target.
                                    pending.unfreeze();
                                    pending.moveTo(target.getX(), target.getY(), target.getDirection());
                                    pending.updateBounds(true);
                                    catalog.addObject(pending.getHandle(), target.getX(), target.getY(), target.getDirection());

                                    setInteractTarget(pending);
                                    pendingItem = null;
                                    clearHighlights();
                                    handleAction(1);
                                }
                                return;
                            }

                            handleAction(5);
						}
						return;
					}

					case 5:{
						if (matchesKeys(held,pressed, 4128, 256)) {
							final Entity target = this.activeItem;

							if (target != null) {
								// The cost is shown and deducted before placement. The result of
								// placeObject is passed on to createItem.
								int cost = catalog.getTileFlag(actionTarget);
								addValue(target.getX(), target.getY(), cost);
								model.addMoney(-cost);

								int placed = catalog.addObject(actionTarget, target.getX(), target.getY(), target.getDirection());
								clearHighlights();
								setInteractTarget(createItem(actionTarget, target.getX(), target.getY(), target.getDirection(), placed));
								model.onCardUsed(actionTarget);
								handleAction(6);
							}
							return;
						}

						if( matchesKeys(held,pressed, 0, 516)) {
							handleAction(4);
						}

						return;
					}

					case 6:
						return;

					case 9:{

						if (matchesKeys(held,pressed, 4128, 256)) {
							// Type, position and handle are read before removeEntry and destroy
							// run. The position goes through the shared offsets array into cursorGoalX
							// and cursorGoalY.
							final int objType = activeItem.getOpcode();

							final int[] pos = offsets;
							activeItem.getPixelPos(pos);
							catalog.removeObject(activeItem.getHandle());
							removeEntry(activeItem);
							activeItem.remove();
							setInteractTarget((Entity)null);

							cursorGliding = true;
							cursorGoalX = pos[0];
							cursorGoalY = pos[1];

							int group = catalog.getTileState(objType);
							model.addMoney(group);
							handleAction(1);
							return;
						}

						if (matchesKeys(held,pressed, 0, 516)) {
							handleAction(1);
						}

						return;
					}

					case 10:{
						// the confirm and cancel keys swap depending on whether key 8 is down
						int cancelFlags = ((display.getLeftAction() | display.getRightAction()) & 8) != 0 ? 4128 : 0;
						int confirmFlags = cancelFlags == 0 ? 4128 : 0;
						if (matchesKeys(held,pressed, cancelFlags, 524)) {
							setScreenMode(5);
						}
						if (matchesKeys(held,pressed, confirmFlags, 256)) {
							// The upgrade cost is read before advanceLayer raises the layer.
							model.addMoney(-catalog.getLayerDelay());
							catalog.advanceLayer();
							handleAction(0);
							resetLayout();
							// Each releaseActive call must lower activeCount or this loop never
							// ends.
							while (activeCount > 0) {
								popEntry();
							}
						}
						break;
					}

					default:
						break;
				}

				return;

			case 8:{
				DayPlanner model = this.model;

				// 3072 is 2048 | 1024, the two flags that open this state from mode 5.
				if (matchesKeys(held,pressed, 3072, 0)) {
				    setScreenMode(5);
				    return;
                }

				// Phases 9 and 10 are handled before the common cancel, so cancel returns them to
				// phase 0 or 6 instead of 8.
				if (actionPhase == 9) {
					if (matchesKeys(held,pressed, 0, 4)) {
						handleMode(0);
						return;
					}
					int cards = model.getCardLength();

					if (matchesKeys(held,pressed, 32784, 0)) {
						// Steps back with wrap-around, so with 4 cards 0 goes to 3. getCardLength
						// must be above zero or the modulo throws ArithmeticException.
						modeParam = (modeParam + cards - 1) % cards;
						showUp();
						refreshMeter();
					}

					else if (matchesKeys(held,pressed, 65600, 0)) {
						modeParam = (modeParam + 1) % cards;
						showDown();
						refreshMeter();
					}

					return;
				}

				else if (actionPhase == 10) {
					if (matchesKeys(held,pressed, 0, 4)) {
						handleMode(6);
						return;
					}

					handleScroll(held,pressed);
					return;
				}

				// CANCEL
				if (matchesKeys(held,pressed, 0, 4)) {
					handleMode(8);
					return;
				}

				switch (actionPhase) {

					case 0:{
						handleScroll(held,pressed);

						if (getItemCount() > 0 && matchesKeys(held,pressed, 4128, 16)) {
							handleMode(9);
							return;
						}

						break;
					}

					case 3:{
						handleScroll(held,pressed);

						// A pending card is released only when one exists and the model has a free
						// slot.
						if (model.getPendingCard() != -1 && model.hasFreeSlot() && matchesKeys(held,pressed, 4128, 8)) {
							model.releasePending();
							display.loadRowText(561, cellWidth);
							updateActiveLabels();
						}
						break;
					}

					case 4:
					case 5:{
						handleScroll(held,pressed);
						break;
					}

					case 6: {

						if (handleScroll(held,pressed)) {
							updateActiveLabels();
						}

						// Phase 10 opens only for items that can be bought or sold.
						if (matchesKeys(held,pressed, 4128, 16)) {
							int itemId = currentItemId();
							if (catalog.isSolidType(itemId) || catalog.isOpenType(itemId)) {
								handleMode(10);
							}
						}
						break;
					}

					default:
						break;
				}

				if (matchesKeys(held,pressed, 32784, 0)) {
					// Phases cycle through 0..6. Left from 0 gives 6, and right from 6 gives 0.
					--actionPhase;
					if (actionPhase < 0) {
						actionPhase = 6;
					}
					handleMode(actionPhase);

					showLeft();
				}

				else if (matchesKeys(held,pressed, 65600, 0)) {
					++actionPhase;
					if (actionPhase > 6) {
						actionPhase = 0;
					}
					handleMode(actionPhase);

					showRight();
				}
				return;
			}

			case 9: {
				if (matchesKeys(held,pressed, 4128, 8)) {

					switch (menuY) {
						case 0:{
							setScreenMode(5);
							break;
						}
						case 1: {
							beginAction(98);
							break;
						}
						case 2: {
							// The animator is cancelled only when it is running action 187.
							if (animator.getCurrentAction() == 187) {
								animator.cancel();
							}

							setScreenMode(5);
							break;
						}

                        case 3:{
                            beginPaint(6, -1, -1);
                            break;
                        }

                        case 4:{
                            beginPaint(7, -1, -1);
                            break;
                        }

                        default:
                            break;
					}
				}

				return;
			}

			case 10: {
				// the confirm and cancel keys swap when nothing is selected
				int cancelFlags = shownCard == -1 ? 4128 : 0;
				int confirmFlags = cancelFlags == 0 ? 4128 : 0;
                // The previous card and level are read before setLast replaces them, so the event
                // checks below compare old against new.
                int lastCard = model.getLastCard(0);
                int lastLevel = model.getLastLevel(0);
                int card = shownCard;
                int level = shownLevel;
				if (matchesKeys(held,pressed, cancelFlags, 524)) {
					setScreenMode(5);
					return;
				}

				if (matchesKeys(held,pressed, confirmFlags, 256)) {
                    model.setLast(card, level);

                    // Event 35 needs a real card change, and card -1 never triggers it. Event 78
                    // needs the same card at a higher level.
                    if (lastCard != card && card != -1) {
                        model.triggerEvent(35);
                    }

                    if (lastCard == card && lastLevel < level){
                        model.triggerEvent(78);
                    }

                    // Event 79 fires when the chosen level is the final step. With getStepCount 5
                    // that is level 4.
                    if (level == model.getCardCountOf(card) - 1){
                        model.triggerEvent(79);
                    }
				}

				return;
			}

			case 11: {
				if (matchesKeys(held,pressed, 4128, 12)) {
					if (model.canAdvance()) {
						openItem(model.getLastCard(0), model.getLastLevel(0) + 1, false);
						return;
					}
					// A next stage always takes priority over the deck draw. The draw happens only
					// when randomPercent returns below 15.
					if (GameScreen.randomPercent() < 15) {
						chosenIndex = model.pickFinalCard();
						// deckTarget and actionResult start at -1 for a fresh deck round.
						deckTarget = -1;
						actionResult = -1;
						setScreenMode(18);
						commitAction(0);
						return;
					}
					setScreenMode(5);
				}
				return;
			}

			case 12: {
				if (matchesKeys(held,pressed, 4128, 8)) {
					setScreenMode(5);
				}
				return;
			}

			case 13: {

				if (matchesKeys(held,pressed, 4128, 524)) {
					setScreenMode(5);
				}

				else if (matchesKeys(held,pressed, 0, 256)) {
					model.setLast(-1, 0);

					doublePlaces = true;
					updateActiveLabels();
					walkTo(725, 390);
				}
				return;
			}

			case 14: {
				// The 196 mask returns to state 5 without releasing anything. The confirm key
				// first releases the pending card when a slot is free. Any other key is ignored.
				if (!matchesKeys(held,pressed, 0, 196)) {
					if (!matchesKeys(held,pressed, 4128, 8)) {
						return;
					}
					if (model.hasFreeSlot()) {
						model.releasePending();
					}
				}
				setScreenMode(5);
				return;
			}

			case 15: {
				if (matchesKeys(held,pressed, 4128, 8)) {
					focusIndex = -1;
					setScreenMode(5);
				}
				return;
			}

			case 16: {

			    if (matchesKeys(held,pressed, 0, 5)) {
			        beginTool();
                }

                else if (matchesKeys(held,pressed, 0, 64)) {
                    advanceStage(4);
                }

                else if (mapState == 1) {

			        switch (climbState){
			            case 0:{
			                int tier = buttonCount;
			                int level = highlightIndex;
			                if ((matchesKeys(held,pressed, 32784, 0)) && (level > 0)) {
			                    // level only moves left above 0 and right below tier - 1, so the
			                    // modulo never wraps. level stays in 0..tier-1, which must fit the
			                    // four entries of buttonLevels.
			                    level = (level + tier - 1) % tier;
			                }
			                if ((matchesKeys(held,pressed, 65600, 0)) && (level < tier - 1)) {
			                    level = (level + 1) % tier;
			                }
			                if (matchesKeys(held,pressed, 4128, 0)){
                                // Confirm lowers this entry by confirmDrop, floored at zero. 3 with a
                                // step of 5 becomes 0.
                                int wave = Math.max(buttonLevels[level] - confirmDrop, 0);
                                buttonLevels[level] = wave;
			                }

			                highlightIndex = level;
			                break;
                        }

                        case 1:{
			                // Movement flags are only read while leftMeter lies strictly between
			                // -16384 and 65536. Outside that window both are cleared.
			                if((leftMeter > -16384) && leftMeter < 65536){
			                    leftHeld = (held & 0x8010) != 0;
			                    rightHeld = (held & 0x10040) != 0;
                            }
                            else{
			                    leftHeld = false;
			                    rightHeld = false;
                            }

                            // 58982 is 65536 × 0.9 rounded down, so confirm only acts in the top
                            // tenth of the range. A miss reports failure and moves on to stage 8.
                            if (matchesKeys(held,pressed, 4128, 0) && leftMeter >= 58982){
			                    if (isLeftInRange()){
			                        // On success leftMeter is pinned to 65536, which also closes
			                        // the movement window above.
			                        leftKnob = leftMarker;
			                        primaryModel.setSequence(1337, 16);
			                        leftMeter = 65536;
			                    }
			                    else{
			                        display.vibrate();
			                        advanceStage(8);
                                }
                            }
			                break;
                        }

                        case 2:{
			                applyMoveFlags(held);

			                if (dialogBox.isLooping() && (matchesKeys(held,pressed, 4128, 0))){

			                    int totalTracks = leftTrackCount;
			                    // For example, with 4 tracks aligned is 32768. leftOffset 70000
			                    // lies in track 2 and snaps to 65536 + 16384 = 81920. Offsets at
			                    // or past 131072 clamp to the last track. leftTrackCount must be
			                    // above zero or the division throws ArithmeticException.
			                    int aligned = 131072 / totalTracks;

			                    // snap to the centre of the current track
			                    leftOffset = Math.min(leftOffset / aligned, totalTracks - 1) * aligned + (aligned >> 1);
			                    dialogBox.setSequence(1360, 16);
                            }

			                break;
                        }

                        case 3:{
			                applyMoveFlags(held);

                            // Skipped while 1325 is already the sequence, so repeated presses do
                            // not restart it.
                            if (cursorA.index != 1325 && matchesKeys(held,pressed, 4128, 0)){
                                cursorA.setSequence(1325, 16);
                            }

			                break;
                        }

                        case 4:{
			                // Same window and threshold as climbState 1, applied to rightMeter. A
			                // miss leads to stage 11.
			                if((rightMeter > -16384) && rightMeter < 65536){
			                    leftHeld = (held & 0x8010) != 0;
			                    rightHeld = (held & 0x10040) != 0;
                            }
                            else{
			                    leftHeld = false;
			                    rightHeld = false;
                            }

                            if (matchesKeys(held,pressed, 4128, 0) && rightMeter >= 58982){
			                    if (isRightInRange()){
			                        rightKnob = rightMarker;
			                        extraSprite.setSequence(1346, 16);
			                        rightMeter = 65536;
			                    }
			                    else{
			                        display.vibrate();
                                    advanceStage(11);
                                }
                            }

                            break;
                        }

                        case 5:{
			                applyMoveFlags(held);

			                if (cursorB.index != 1354 && matchesKeys(held,pressed, 4128, 0)){
			                    cursorB.setSequence(1354, 16);
                            }

			                break;
                        }

                        case 6:{
			                applyMoveFlags(held);

			                if (blockModel.isLooping()) {
								if (matchesKeys(held,pressed, 32784, 0))
									seekRightTrack(-1);
								if (matchesKeys(held,pressed, 65600, 0))
									seekRightTrack(1);
							}

			                break;
                        }

                        default:
                            break;
                    }
                }
			    return;
            }

			case 17: {
				switch (barrierState) {
					case 0: {
						if (matchesKeys(held,pressed, 0, 4)) {
							enterSubState(1);
							return;
						}
						// Moving the focus resets the chosen quantity to zero.
						if (handleScroll(held,pressed)) {
							calcBuyQuantity(0);
							return;
						}
						// barrierDir is a signed quantity: positive buys, negative sells, and zero
						// does nothing here. total is quantity times price, so a sale gives a
						// negative total and addMoney(-total) adds it back. For example, selling
						// 2 at 50 gives total -100 and adds 100, while buying 3 at 20 takes 60.
						if (matchesKeys(held,pressed, 4128, 12288) && barrierDir != 0) {
							int itemId = catalog.findTypeFlagFrom(blockIndex, getSelected());
							int sellPrice = catalog.getTypeHeight(itemId);
							if (model.hasCardFlag(34) && (catalog.getTypeTexture(itemId) & 0x80) != 0) {
								// Integer quarter bonus, rounded down. 40 becomes 50, but 3 stays
								// 3 because 75 / 100 is 0.
								sellPrice += sellPrice * 25 / 100;
							}
							int total = barrierDir * (barrierDir > 0 ? catalog.getTypeWidth(itemId) : sellPrice);
							model.addCard(itemId, barrierDir);
							if (barrierDir > 0) {
								model.onPhaseChanged(itemId);
							}
							model.addMoney(-total);
							calcBuyQuantity(0);
							return;
						}
						if (matchesKeys(held,pressed, 32784, 0)) {
							calcBuyQuantity(barrierDir - 1);
							showUp();
						}
						if (matchesKeys(held,pressed, 65600, 0)) {
							calcBuyQuantity(barrierDir + 1);
							showDown();
						}
						break;
					}

					default:
						break;
				}
				return;
			}

			case 18: {
					switch (cardPhase) {
						case 0:{
							if (matchesKeys(held,pressed, 4128, 256)) {
								// The roll is kept in actionResult until phase 1 applies it.
								actionResult = model.rollChance(chosenIndex, true);
								commitAction(1);
								return;
							}

							else if (matchesKeys(held,pressed, 0, 516)) {
								actionResult = model.rollChance(chosenIndex, false);
								commitAction(1);
								return;
							}
							break;
						}

						case 1:{
							if (matchesKeys(held,pressed, 4128, 12)) {
								// The phase is set to 4 before the rolled result is applied.
								commitAction(4);
								model.applyDeckAction(chosenIndex, actionResult);
								return;
							}
							break;
						}

						case 2:{
							if (matchesKeys(held,pressed, 4128, 8)) {
								int mark = model.getDeckMarkFlag(chosenIndex);
								// Bit 8 takes precedence over 0x10. With neither set, no action is
								// sent.
								if ((mark & 8) != 0) {
									showTip((byte) 6);
								}
								else if ((mark & 0x10) != 0) {
									showTip((byte) 7);
								}
								commitAction(4);
								return;
							}
							break;
						}

						case 3:{
							if (matchesKeys(held,pressed, 4128, 8)) {
								model.applyDeckMark(chosenIndex);
								commitAction(4);
							}
							break;
						}

						default:
							break;
					}

				return;
			}

			case 19: {
				switch (state) {
					case 3:
						if (matchesKeys(held,pressed, 4128, 8)) {
							// Only state 3 reacts here.
							setState(4);
						}
						return;
					default:
						return;
				}
			}

			default:
				break;
        }
		return;

	}

    /**
     * Per-frame update despite the name. stateTicks grows by delta every call and is zeroed only
     * by setScreenMode.
     */
    public final void onClick(int delta) {
        stateTicks += delta;

        // Mode 1 returns early, so the promo and intro updates below do not run in it.
        if (screenMode == 1) {
            display.updatePromo(delta);

            // The worker thread is created and started once, on the first tick in mode 1. Every
            // later tick only resets workerState.
            if (thread == null) {
                thread = new Thread(this);
                workerState = 0;
                thread.start();
                return;
            }

            workerState = 0;
            return;
        }

        // Runs for every mode other than 1. Mode 17 calls updateIntroStyle a second time, so it
        // advances twice per tick there.
        setAllItemsFlag(delta);
        display.tickSlots(delta);

        switch (screenMode) {
            case 5:
                // Labelled block so that a handled transition can skip the rest of this tick's
                // simulation with break update. The menu check after the block still runs.
                update: {
                    if (!needsRedraw()) {
                        if (GameScene.outOfBounds) {
                            animator.fail(false);
                            GameScene.outOfBounds = false;
                        }

                        DayPlanner planner = model;

                        if (pendingLoads > 0) {
                            setScreenMode(6);
                        } else {
                            if (isWaiting() && atRest) {
                                // Three-phase timer on waitTimer. Phase 1 counts up to 1000, phase 2
                                // counts on to 1500, and phase 3 counts back down to 0, then
                                // dispatches on waitAction. The model is kept out of idle in every
                                // phase.
                                switch (waitPhase) {
                                    case 1:
                                        model.resetIdle();
                                        if (waitTimer == 1000) {
                                            setWaitPhase(2);
                                            handleState();
                                            break;
                                        }
                                        // Math.min caps the value at exactly 1000, which lets the
                                        // == 1000 test above fire. Without the cap a large delta
                                        // would skip past it and the phase would never end.
                                        waitTimer = Math.min(waitTimer + delta, 1000);
                                        break;

                                    case 2:
                                        model.resetIdle();
                                        waitTimer += delta;
                                        if (waitTimer >= 1500) {
                                            setWaitPhase(3);
                                        }
                                        break;

                                    case 3:
                                        model.resetIdle();
                                        if (waitTimer == 0) {
                                            setWaitPhase(0);
                                            switch (waitAction) {
                                                case 158:
                                                case 159:
                                                    beginPaint(5, -1, -1);
                                                    break;

                                                case 187:
                                                    animator.finishDirect();
                                                    setScreenMode(11);
                                                    break;

                                                default:
                                                    model.resetIdle();
                                                    break;
                                            }
                                            break;
                                        }
                                        // Math.max lands the value on exactly 0 so the == 0 test
                                        // can end phase 3. Phase 2 does not clamp, so the
                                        // countdown may start above 1500.
                                        waitTimer = Math.max(waitTimer - delta, 0);
                                        break;

                                    default:
                                        break;
                                }
                            }

                            // Priority chain: at most one of these handlers runs per tick, in this
                            // order. Each one-shot flag is cleared before it acts, so it fires
                            // only once.
                            if (!tipOpen && !planner.isIdle()) {
                                boolean handled;

                                if (deckChoicePending) {
                                    deckChoicePending = false;
                                    setScreenMode(18);
                                    commitAction(3);
                                    handled = true;
                                } else if (focusIndex != -1) {
                                    setScreenMode(15);
                                    handled = true;
                                } else if (planner.tryCardChain()) {
                                    beginPaint(8, -1, -1);
                                    handled = true;
                                } else if (chatPending) {
                                    chatPending = false;
                                    display.markRated();
                                    startWalk(809, 767, 0);
                                    handled = true;
                                } else if (planner.rankUp()) {
                                    startWalk(810, 811, 0);
                                    handled = true;
                                } else {
                                    int rankIndex;
                                    if ((rankIndex = planner.pickRankAction()) != -1) {
                                        startWalk(rankIndex, 792, 0);
                                        handled = true;
                                    } else if (stopRequested) {
                                        // The stop request is used up even when no card is
                                        // pending. In that case handled stays false and the normal
                                        // tick continues.
                                        stopRequested = false;

                                        if (planner.getPendingCard() != -1) {
                                            display.vibrate();
                                            // 559 is used when the model has a free slot, 560 when
                                            // it does not.
                                            int cardState = 559;

                                            if (!model.hasFreeSlot()) {
                                                cardState = 560;
                                            }

                                            display.loadRowText(cardState, cellWidth);
                                            setScreenMode(14);
                                            handled = true;
                                        } else {
                                            handled = false;
                                        }
                                    } else {
                                        handled = false;
                                    }
                                }

                                if (handled) {
                                    break update;
                                }
                            }

                            // Time-based updates run only on ticks where no handler above fired.
                            tickBanner(delta);
                            lastDelta = delta;
                            // Fast-forward runs the clock at four times delta, for example 16 ->
                            // 64. The advanceTime call below uses sixteen times delta instead.
                            refreshSprites(planner.isActive() ? delta << 2 : delta);
                            updatePosition(delta);
                            moveCamera(delta);
                            updateArrows(delta);

                            // Model time is frozen while waiting or while a menu is open. The
                            // clock advanced above keeps running regardless.
                            if (!isWaiting() && display.getMenuMode() == -1) {
                                if (currentMode != 0) {
                                    // A pending skip is counted in units of 1000, for example 3 ->
                                    // 3000. It replaces this tick's normal elapsed time and is
                                    // applied once.
                                    planner.advanceTime(currentMode * 1000);
                                    currentMode = 0;
                                } else {
                                    int elapsed = delta;
                                    if (planner.isActive()) {
                                        // Sixteen times delta under fast-forward, for example 16
                                        // -> 256.
                                        elapsed = delta << 4;
                                    }
                                    planner.advanceTime(elapsed);
                                }

                                int target = planner.getPressureValue();
                                // The shown counter is moved toward the model value through
                                // Scene.approach rather than assigned directly.
                                pendingEmote = Scene.approach(pendingEmote, target, delta, 8);

                                if (!animator.isSetupAttack()) {
                                    int alerts;
                                    // Alert bit 1 (work starts within 30 minutes) takes priority
                                    // over bit 2 (work started within the hour). Neither hint is
                                    // shown while another hint is active. While the animator is in
                                    // step 44 (away at work) the two hints are cleared instead.
                                    if (((alerts = planner.getStateFlags(0)) & 1) != 0 && !isBannerShown()) {
                                        showBanner(657, -1);
                                    } else if ((alerts & 2) != 0 && !isBannerShown()) {
                                        showBanner(658, -1);
                                    }
                                } else {
                                    flushBlocks();
                                }

                                // gameMode 2 runs the NPC spawner, 0 runs the normal rules, and
                                // any other value runs the alternate rules.
                                if (mode == 2) {
                                    idleTicks += delta;

                                    // Periodically send an NPC from a random house
                                    if (idleTicks > 5000) {
                                        // The timer is reset to 0 rather than reduced by 5000, so
                                        // any excess is dropped. At most one NPC is sent per
                                        // interval.
                                        idleTicks = 0;

                                        if (countSprites() < model.getCharacterTotal()) {
                                            // The lower bound of 1 keeps house 0 out of the draw.
                                            int house = GameScreen.randomRange(1, model.getCharacterTotal() - 1);
                                            Unit npc;

                                            // An existing NPC for the house is reused. A new one
                                            // is spawned only when none is found.
                                            if ((npc = findSpriteById(house)) == null) {
                                                int houseId = model.getCharacterSlot(house);
                                                Entity building = findItemByType(catalog.getTileOrder(houseId));
                                                new StringBuffer().append("can't find an NPC house: ").append(houseId)
                                                        .toString();
                                                npc = (Unit) createItemFromPath(1, building, house);
                                            }

                                            // A busy NPC keeps its current action. The spawn
                                            // attempt is simply used up.
                                            if (npc.isChargeable()) {
                                                npc.setAction(118, findFlaggedBlock());
                                            }
                                        }
                                    }
                                } else if (mode == 0) {
                                    tickFlags(delta);
                                } else {
                                    tickHighlights(delta);
                                }

                                trimQueue();
                            }
                        }
                    }
                }

                // Operator precedence groups this as (!tipOpen && !toolOpen) || (first item id not
                // 1211, 1212 or 1213). The arrow and side updates below therefore run only when
                // tipOpen or toolOpen is set and the active menu starts with one of those three ids.
                // Short-circuiting means slots[0] is read only in that case.
                if (!tipOpen && !toolOpen
                        || display.getScene().slots[0] != 1211 && display.getScene().slots[0] != 1212
                                && display.getScene().slots[0] != 1213) {
                    break;
                }

                updateArrows(delta);
                updateSides(delta);
                return;

            // Modes 5 and 6 alternate: mode 5 switches here while pendingLoads > 0, and this mode
            // returns to 5 once it drains to 0.
            case 6:
                loadPreparedSprite();
                if (pendingLoads == 0) {
                    setScreenMode(5);
                    return;
                }
                break;

            case 7:
                switch (stageIndex) {
                    case 1:
                    case 4:
                    case 6:
                    case 11:
                        tickBanner(delta);
                        updatePosition(delta);
                        moveCamera(delta);
                        setItemsFlagByType(delta, 8);
                        // stateTicks counts from the last setScreenMode, so this fires 1500 ms after
                        // entering mode 7, not after entering step 6.
                        if (stageIndex == 6 && stateTicks > 1500) {
                            handleAction(2);
                            return;
                        }
                        break;

                    case 2:
                        updatePosition(delta);
                        break;

                    default:
                        break;
                }
                return;

            case 8:
                updateArrows(delta);
                updateSides(delta);
                return;

            // Modes 9 to 15 and 18 have no per-tick work. Nothing advances them here.
            case 9:
                return;

            case 10:
                return;

            case 11:
                return;

            case 12:
                return;

            case 13:
                return;

            case 14:
                return;

            case 15:
                return;

            case 16:
                if (!toolOpen && !tipOpen) {
                    if (climbState == 1) {
                        animator.advance(delta);

                        if (activeFrame != null) {
                            activeFrame.advance(delta);
                        }

                        setItemsFlagByType(delta, 7);
                    }

                    // mapState 0 means the view is still scrolling. Once at rest, the interact
                    // target is cleared and the stage is chosen from climbState.
                    if (mapState == 0) {
                        moveCamera(delta);

                        if (atRest) {
                            setInteractTarget(null);
                            advanceStage(climbState == 1 ? 7 : 1);
                            return;
                        }
                    } else {
                        switch (climbState) {
                            case 0:
                                updateButtonGame(delta);
                                return;

                            case 1: {
                                Unit unit = animator;

                                // States 7 and 8 wait for the unit's animation to finish before
                                // moving on.
                                if (mapState == 7) {
                                    if (!unit.hasPrimaryPart()) {
                                        advanceStage(1);
                                    }
                                    return;
                                }

                                if (mapState == 8) {
                                    if (!unit.hasPrimaryPart()) {
                                        advanceStage(isLeftAligned() ? 2 : 3);
                                    }
                                    return;
                                }

                                int dir = 0;
                                if (leftHeld) {
                                    dir = 0 - delta;
                                }
                                if (rightHeld) {
                                    dir += delta;
                                }

                                if (dir != 0) {
                                    // Holding left lowers the angle by 131 per ms and right raises
                                    // it, so holding both cancels out. The result is clamped to
                                    // 0..131072, so a full sweep takes about 1000 ms (131072 /
                                    // 131).
                                    leftKnob = Math.max(Math.min(leftKnob + dir * 131, 131072), 0);
                                }

                                primaryModel.advance(delta);
                                effectIcon.advance(delta);

                                if (leftMeter >= 65536) {
                                    if (!primaryModel.isPlaying()) {
                                        advanceStage(8);
                                        return;
                                    }
                                } else {
                                    // The step is applied per tick and is not scaled by delta.
                                    // From 0, reaching 65536 takes about 335 ticks (65536 / 196),
                                    // while falling to -16384 takes about 63 ticks (16384 / 262).
                                    int zoomStep = isLeftInRange() ? 196 : -262;
                                    leftMeter += zoomStep;

                                    // Falling to -16384 ends the stage as a failure. The save
                                    // happens before the stage changes.
                                    if (leftMeter <= -16384) {
                                        display.vibrate();
                                        advanceStage(8);
                                        return;
                                    }

                                    // Capping at 65535 keeps the value inside the open range
                                    // tested below, so the angle sweep continues.
                                    if (leftMeter >= 65536) {
                                        leftMeter = 65535;
                                    }

                                    int nextSequence = 1338;

                                    // 32768 is the halfway point. The same threshold picks the
                                    // pose below.
                                    if (leftMeter > 32768) {
                                        nextSequence = 1339;
                                    }

                                    primaryModel.setSequence(nextSequence, 4);
                                }

                                if (leftMeter > -16384 && leftMeter < 65536) {
                                    // The direction comes from comparing the target with leftMarkerFrom,
                                    // not with the current leftMarker. On overshoot the angle snaps to
                                    // the target and a new target is chosen.
                                    boolean upward = leftMarkerTo < leftMarkerFrom;
                                    int signedDelta = upward ? -delta : delta;
                                    leftMarker += leftMarkerSpeed * signedDelta;

                                    if (upward && leftMarker < leftMarkerTo || !upward && leftMarker > leftMarkerTo) {
                                        leftMarker = leftMarkerTo;
                                        updateLeftTarget();
                                    }
                                }

                                // Select pose based on zoom level
                                int poseNo = 24;
                                if (leftMeter > 32768) {
                                    poseNo = 25;
                                }

                                // The playback rate and pose are set on every tick, not only when
                                // they change.
                                unit.addFlags(128);
                                unit.setPose(poseNo);
                                return;
                            }

                            case 2:
                                updateLeftTrackGame(delta);
                                return;

                            case 3:
                                updateCursorGameA(delta);
                                return;

                            // Mirror of climbState 1 using the alternate fields, with mapState
                            // 10/11 in place of 7/8. Unlike that case, stage changes here do not
                            // wait for the unit's animation to finish.
                            case 4: {
                                if (mapState == 10) {
                                    advanceStage(1);
                                    return;
                                }

                                if (mapState == 11) {
                                    advanceStage(isRightAligned() ? 2 : 3);
                                    return;
                                }

                                int dir = 0;
                                if (leftHeld) {
                                    dir = 0 - delta;
                                }
                                if (rightHeld) {
                                    dir += delta;
                                }

                                if (dir != 0) {
                                    rightKnob = Math.max(Math.min(rightKnob + dir * 131, 131072), 0);
                                }

                                extraSprite.advance(delta);
                                colorModel.advance(delta);

                                if (rightMeter >= 65536) {
                                    if (!extraSprite.isPlaying()) {
                                        advanceStage(11);
                                        return;
                                    }
                                } else {
                                    int barStep = isRightInRange() ? 196 : -262;
                                    rightMeter += barStep;

                                    if (rightMeter <= -16384) {
                                        display.vibrate();
                                        advanceStage(11);
                                        return;
                                    }

                                    if (rightMeter >= 65536) {
                                        rightMeter = 65535;
                                    }

                                    int nextSequence = 1347;

                                    if (rightMeter > 32768) {
                                        nextSequence = 1348;
                                    }

                                    extraSprite.setSequence(nextSequence, 4);
                                }

                                if (rightMeter > -16384 && rightMeter < 65536) {
                                    boolean upward = rightMarkerTo < rightMarkerFrom;
                                    int signedDelta = upward ? -delta : delta;
                                    rightMarker += rightMarkerSpeed * signedDelta;

                                    if (upward && rightMarker < rightMarkerTo || !upward && rightMarker > rightMarkerTo) {
                                        rightMarker = rightMarkerTo;
                                        updateRightTarget();

                                        // Flag bit 8 on colorModel is set when an upward sweep
                                        // reaches its target and cleared when a downward one does.
                                        // It is changed only at that moment.
                                        if (upward) {
                                            colorModel.flags |= 8;
                                            return;
                                        }

                                        colorModel.flags &= ~8;
                                    }
                                }
                                break;
                            }

                            case 5:
                                updateCursorGameB(delta);
                                return;

                            case 6:
                                updateRightTrackGame(delta);
                                return;

                            default:
                                break;
                        }
                    }
                    return;
                }
                return;

            case 17:
                updateArrows(delta);
                display.tickSlots(delta);
                return;

            case 18:
                return;

            case 19:
                // overlayTime grows by delta on every tick in mode 19, whatever the day stage.
                overlayTime += delta;

                switch (state) {
                    case 1:
                        moveCamera(delta);
                        if (atRest) {
                            setInteractTarget(null);
                            setState(2);
                            return;
                        }
                        return;

                    case 2:
                        // stateTicks, which setScreenMode zeroes, measures this wait.
                        if (stateTicks > 500) {
                            setState(3);
                            return;
                        }
                        return;

                    case 4:
                        if (stateTicks > 1000) {
                            setState(5);
                        }
                        return;

                    default:
                        return;
                }

            default:
                break;
        }
    }

    /**
     * Order matters: mode and stateTicks must be set before the per-mode setup. updateActiveLabels
     * must run last because it reads mode and active, which modes 5 and 7 set back to false.
     */
    private void setScreenMode(int newMode) {
        GameScreen.initTouchAreas();

        // Local copy shadows the field.
        GameScreen owner = this.display;
        screenMode = newMode;
        stateTicks = 0;
        active = true;
        owner.clearSlots();
        owner.clearKeyState();
        owner.resetTouch();
        clearMoveFlags();

        // Mode 2 hands nextScene and nextSceneParam to startScene, so callers set both before switching
        // to it.
        switch (newMode) {
            case 1:
                loadingStep = 0;
                actionListOpen = false;
                toolOpen = false;
                break;

            case 2:
                owner.startScene(nextScene, nextSceneParam);
                break;

            case 3:
                closeOpenLists();
                bindLabel(69, 53);
                break;

            case 4:
                owner.exitGame();
                break;

            case 5:
                setMoveMode(1);
                active = false;
                break;

            case 6:
                prepareNextLoad();
                bindLabel(12, 13);
                break;

            case 7:
                active = false;
                break;

            case 11:
                displayValue = model.getLoseCost();
                bindLabel(723, 722);
                break;

            case 15:
                bindLabel(animAltB, animAltA);
                break;

            default:
                break;
        }

        updateActiveLabels();
    }

    /**
     * Unlike setScreenMode, this leaves mode and stateTicks untouched.
     */
    private void queueScreenMode(int newState) {
        queuedMode = newState;

        if (!display.isFadingIn()) {
            display.setFadeIn();
        }

        clearMoveFlags();
    }

    /**
     * With help on, the action goes through mode 3 with nextScene 2. Otherwise it is queued straight
     * into state 2.
     */
    private void beginAction(int actionCode) {
        if (display.isHelpOn()) {
            nextScene = 2;
            nextSceneParam = actionCode;
            setScreenMode(3);
            return;
        }

        queueAction(2, actionCode);
    }

    private void queueAction(int newScene, int newSceneParam) {
        nextScene = newScene;
        nextSceneParam = newSceneParam;
        queueScreenMode(2);
    }

    /**
     * Chooses the (count, mode) pair for setActions. Checks run in priority order: toolOpen first,
     * then inactive with a drag or fixed menu, then the current mode. Cases that use a plain break
     * fall through to mode 8 and keep any count already set. Those exiting with break labels keep
     * exactly what they set.
     */
    private void updateActiveLabels() {
        int newMode = 0;
        int newCount = 0;

        labels: {
            if (toolOpen) {
                if (toolMode != 1 && toolMode != 2 && toolMode != 3 && toolMode != 4) {
                    newCount = 4;
                    newMode = 16;
                } else {
                    newCount = 512;
                    newMode = 256;
                }
            } else if (!active && actionListOpen) {
                newCount = 4;
                newMode = 16;
            } else if (!active && menuOpen) {
                newCount = 4;
                newMode = 16;
            } else {
                // With tipOpen set the switch is skipped, giving count 0 and mode 8.
                if (!tipOpen) {
                    switch (screenMode) {
                        case 3:
                            newCount = 512;
                            newMode = 256;
                            break labels;

                        case 5:
                            newCount = 1;
                            newMode = 1024;
                            break labels;

                        case 7:
                            switch (stageIndex) {
                                case 1:
                                    newCount = 4;
                                    newMode = 16;
                                    break;

                                case 2:
                                    newCount = 4;
                                    newMode = 16;
                                    break;

                                case 3:
                                case 7:
                                case 8:
                                    newMode = 8;
                                    break;

                                case 4:
                                case 11:
                                    newCount = 4;
                                    newMode = 2048;
                                    break;

                                case 5:
                                case 9:
                                    newCount = 512;
                                    newMode = 256;
                                    break;

                                case 10:
                                    // When the money covers the upgrade cost, the 512/256 pair
                                    // is used.
                                    if (catalog.getLayerDelay() <= model.getMoney()) {
                                        newCount = 512;
                                        newMode = 256;
                                        break;
                                    }
                                    newMode = 8;
                                    break;

                                default:
                                    break;
                            }
                            break labels;

                        case 8:
                            switch (actionPhase) {
                                case 0:
                                    newCount = 4;
                                    // Mode 16 only when the card has length.
                                    newMode = model.getCardLength() > 0 ? 16 : 0;
                                    break;

                                case 1:
                                case 2:
                                case 4:
                                case 5:
                                case 9:
                                case 10:
                                    newCount = 4;
                                    break;

                                case 3:
                                    if (model.getPendingCard() != -1 && model.hasFreeSlot()) {
                                        newMode = 8;
                                    }
                                    newCount = 4;
                                    break;

                                case 6: {
                                    newMode = 0;
                                    newCount = 4;
                                    int eventId = currentItemId();

                                    if (!catalog.isSolidType(eventId) && !catalog.isOpenType(eventId)) {
                                        break;
                                    }

                                    newMode = 16;
                                    break;
                                }

                                default:
                                    break;
                            }
                            break labels;

                        // Plain break: falls through to mode 8 with count 0.
                        case 9:
                            newCount = 0;
                            break;

                        case 10:
                            if (shownCard != -1) {
                                newCount = 512;
                                newMode = 256;
                                break labels;
                            }
                            newMode = 8;
                            break labels;

                        case 11:
                            newMode = 8;
                            break labels;

                        case 12:
                            newMode = 8;
                            break labels;

                        case 13:
                            if (!doublePlaces) {
                                newCount = 512;
                                newMode = 256;
                                break labels;
                            }
                            break;

                        // With a free slot the pair is 128/8, without one it is 128/0.
                        case 14:
                            newCount = 128;
                            if (model.hasFreeSlot()) {
                                break;
                            }
                            break labels;

                        case 15:
                            newMode = 8;
                            break labels;

                        case 16:
                            newCount = 1;
                            newMode = 64;
                            break labels;

                        // Only barrier state 0 sets actions. The sign of barrierDir picks the
                        // mode, and a zero direction leaves mode 0.
                        case 17:
                            if (barrierState == 0) {
                                newCount = 4;
                                if (barrierDir > 0) {
                                    newMode = 4096;
                                } else if (barrierDir < 0) {
                                    newMode = 8192;
                                }
                            }
                            break labels;

                        case 18:
                            switch (cardPhase) {
                                case 0:
                                    newCount = 512;
                                    newMode = 256;
                                    break;

                                case 1:
                                    newMode = 8;
                                    break;

                                case 2:
                                case 3:
                                    newMode = 8;
                                    break;

                                default:
                                    break;
                            }
                            break labels;

                        case 19:
                            switch (state) {
                                case 3:
                                    break;

                                default:
                                    break labels;
                            }
                            break;

                        default:
                            break labels;
                    }
                }

                newMode = 8;
            }
        }

        GameScreen owner = this.display;
        owner.resetTouch();
        owner.clearKeyState();
        owner.setActions(newCount, newMode);
    }

    /**
     * Run when entering mode 3 so that no drag or menu stays open.
     */
    private void closeOpenLists() {
        if (actionListOpen) {
            closeActionList();
        }

        if (menuOpen) {
            endMenu();
        }
    }

    /**
     * The only caller shown that passes 1 as the third argument; the others pass 0.
     */
    public final void startMove(int x, int y) {
        startWalk(x, y, 1);
    }

    public final void sendSkillOpcode(int skillCode) {
        // Slot -11 must be filled before beginPaint refers to it.
        display.setSlotTextWith(-11, skillCode, display.getActiveText());
        beginPaint(0, -11, -1);
    }

    public final void resetAttack() {
        animator.setAction(6, null);
        trimQueue();
    }

    public final void startRest() {
        beginAction(98);
    }

    /**
     * Opcodes 132 and 1 both start action 100 and differ only in stage info and sub-item. Every
     * other opcode is mapped to a catalog tile index.
     */
    public final void interactWith(Entity entity) {
        int opcode;

        if ((opcode = entity.getOpcode()) == 132) {
            display.loadStageInfo(null);
            display.setMenuSubCursor(52);
            beginAction(100);
            return;
        }

        if (opcode == 1) {
            // Entities with opcode 1 must be Units, or this cast throws ClassCastException.
            display.loadStageInfo((Unit) entity);
            display.setMenuSubCursor(54);
            beginAction(100);
            return;
        }

        int itemIndex = catalog.indexOfTile(opcode);
        display.setMenuCursor(itemIndex);
        beginAction(-1);
    }

	/**
	 * Shows the given tip once, if tips are enabled.
	 */
	public final void showTip(byte tip) {
		GameScreen screen;
		// The tip is marked seen before the enabled check, so a tip raised while tips are off is
		// still used up and never appears later.
		if ((screen = this.display).hasAchievement(tip)) {
			return;
		}
		screen.unlockAchievement(tip);
		if (!screen.isHelpOn()) {
			return;
		}
		int titleId;
		int bodyId;
		switch (tip) {
		case 1:
			titleId = 76;
			bodyId = 77;
			break;
		case 2:
			titleId = 78;
			bodyId = 1267;
			break;
		case 3:
			titleId = 80;
			bodyId = 1268;
			break;
		case 4:
			titleId = 82;
			bodyId = 1272;
			break;
		case 5:
			titleId = 84;
			bodyId = 1266;
			break;
		case 6:
			titleId = 515;
			bodyId = 86;
			break;
		case 7:
			titleId = 529;
			bodyId = 90;
			break;
		case 8:
			titleId = 522;
			bodyId = 87;
			break;
		case 9:
			titleId = 508;
			bodyId = 88;
			break;
		case 10:
			titleId = 1222;
			bodyId = 1054;
			break;
		case 11:
			titleId = 428;
			bodyId = 91;
			break;
		case 12:
			titleId = 431;
			bodyId = 92;
			break;
		case 13:
			titleId = 432;
			bodyId = 93;
			break;
		case 14:
			titleId = 437;
			bodyId = 94;
			break;
		case 15:
			titleId = 436;
			bodyId = 95;
			break;
		case 16:
			titleId = 438;
			bodyId = 96;
			break;
		case 17:
			titleId = 991;
			bodyId = 1269;
			break;
		case 18:
			titleId = 1052;
			bodyId = 1271;
			break;
		case 19:
			titleId = 97;
			bodyId = 1273;
			break;
		default:
			titleId = 1211;
			bodyId = 1214;
			break;
		}
		closeOpenLists();
		bindHeader(bodyId, titleId);
		// Setting this makes needsRedraw true until the popup closes.
		tipOpen = true;
		updateActiveLabels();
	}

	public final int getLastDelta() {
		return lastDelta;
	}

	/**
	 * Returns false only in play mode with no popup open and neither
	 * blocking flag set.
	 */
	private boolean needsRedraw() {
		// While this is true, the three HUD animations below stop advancing.
		return !(!toolOpen && !menuOpen && !tipOpen && screenMode == 5);
	}

	/**
	 * Advances the HUD animations by {@code dt} milliseconds.
	 */
	private void refreshSprites(int dt) {
		baseAnimation.advance(dt);
		int money = model.getMoney();
		shownMoney = approach(shownMoney, money, dt, 9);
		if (!needsRedraw()) {
			secondaryAnimation.advance(dt);
			primaryAnimation.advance(dt);
			playerMarker.advance(dt);
		}
		if (this.screenMode != 5 || menuOpen || toolOpen) {
			return;
		}
		DayPlanner planner = model;
		for (int i = 0; i < slotSprites.length; i++) {
			int card = planner.getSlotCard(i);
			Animation anim = slotSprites[i];

			anim.advance(dt);

			// Restart the looping sequence once the current one has finished
			if (!anim.isPlaying() && (anim.index == 1311 || card != -1)) {
				anim.setSequence(1310, 20);
			}
		}
	}

	private void drawHudBar(Graphics2 graphics) {
		GameScreen owner = this.display;
		DayPlanner model = this.model;
		int[] offsets = this.offsets;
		int centerX = owner.getCenterX();
		int barY = owner.display.getHeight() - 34;
		if (screenMode != 16 && screenMode != 7 && currentSpriteId() == -1) {
			GameScreen screen = this.display;
			DayPlanner plan = this.model;
			// Rows start above the 34 px bar and hudBarHeight, and above the banner while it shows.
			// Each shown slot moves the next row up 12 px.
			int rowY = screen.display.getHeight() - 34 - this.hudBarHeight;
			if (this.bannerText != -1) {
				rowY -= TileRenderer.getHeight(1416, 0);
			}

			for (int slot = 0; slot < 16; ++slot) {
				int card;
				if ((card = plan.getSlotValue(slot)) != -1) {
					int label = plan.getCardTextId(card);
					int cost;
					// Cards with bit 16 of their cost are not listed; bit 1 picks which sprite is
					// drawn.
					if (((cost = plan.getCardCost(card)) & 16) == 0) {
						int textW = screen.measureTextId(label, 1);
						TileRenderer.setPaletteColor(graphics, 92);
						graphics.fillRect(0, rowY - 12, textW + 8 + 4, 12);
						((cost & 1) == 0 ? this.secondaryAnimation : this.primaryAnimation).draw(graphics, 0, rowY - 1, false);
						screen.drawImageText(label, 1, 8, rowY + 1, 36);
						rowY -= 12;
					}
				}
			}
		}

		TileRenderer.drawObjectAt(graphics, 1309, 0, centerX, barY);
		if (bannerText != -1) {
			GameScreen screen = this.display;
			int bannerH = TileRenderer.getHeight(1416, 0);
			int bannerY = screen.display.getHeight() - 34 - this.hudBarHeight - bannerH;
			int[] anchor = this.offsets;
			TileRenderer.getMarkerPos(anchor, 1416, 0, 0);
			int textX = 0 + anchor[0];
			int textY = bannerY + anchor[1];
			TileRenderer.drawObjectAt(graphics, 1416, 0, 0, bannerY);
			// Blink during the first second, then stay visible
			if (this.bannerTime >= 1000 || (bannerTime & 511) <= 255) {
				int scrolledX = textX - (bannerScroll >> 16);
				screen.drawImageText(bannerText, 1, scrolledX, textY, 20);
				if (bannerExtraText != -1) {
					// This 5 px gap matches the 5 added to the scroll distance in
					// showBanner.
					int secondX = scrolledX + screen.measureTextId(bannerText, 1) + 5;
					screen.drawImageText(bannerExtraText, 1, secondX, textY, 20);
				}
			}
		}

		TileRenderer.getAnchor(offsets, 1309, 0);
		int baseLeft = centerX + offsets[0];
		int baseTop = barY + offsets[1];

		// Four slot sprites, 16 pixels apart
		for (int slot = 0; slot < 4; slot++) {
			int slotX = baseLeft + slot * 16;
			Animation anim = this.slotSprites[slot];
			if (anim.isPlaying()) {
				TileRenderer.drawPlaced(graphics, anim, slotX, baseTop);
			}
		}

		TileRenderer.getAnchor(offsets, 1309, 1);
		int left = centerX + offsets[0] - 8;
		int iconY = barY + offsets[1] + (offsets[3] >> 1);

		// Icons are placed from the right edge toward the left
		int iconX = left + offsets[2];
		int itemCount = model.getBucketCount();
		// Both loops share iconX and stop once it reaches left, so icons beyond the space are
		// dropped.
		for (int item = 0; item < itemCount && iconX > left; item++) {
			// Resource values are 16.16: 2293760 is 35 << 16 and 4259840 is 65 << 16. Low values
			// show their rate icon first, then high values their limit icon.
			if (model.getResourceValue(item) < 2293760) {
				TileRenderer.drawObjectAt(graphics, model.getPenaltyRate(item), 0, iconX, iconY);
				iconX -= 16;
			}
		}
		for (int item = 0; item < itemCount && iconX > left; item++) {
			if (model.getResourceValue(item) > 4259840) {
				TileRenderer.drawObjectAt(graphics, model.getPenaltyLimit(item), 0, iconX, iconY);
				iconX -= 16;
			}
		}
	}

	/**
	 * Draws the centered bar that fills left or right from the middle
	 * according to the sign and size of {@code pendingEmote}.
	 */
	private void drawDragBar(Graphics2 graphics) {
		GameScreen owner;
		int screenWidth = (owner = this.display).display.getWidth();
		int half = screenWidth >> 1;
		int y = owner.display.getHeight() - 34;
		TileRenderer.drawObjectAt(graphics, 1308, 0, half, y);
		int negative = (pendingEmote < 0 ? 1 : 0);
		// The integer part is taken before abs, so a small negative value such as -0x8000 still
		// gives magnitude 1.
		int magnitude = Math.abs(pendingEmote >> 16);
		// Bar width in pixels, scaled by magnitude percentage
		int barW = TileRenderer.getWidth(1306, 0) * magnitude / 100;
		int barX = half + (negative != 0 ? -barW : 0);
		int savedW = graphics.getClipX();
		int savedH = graphics.getClipY();
		int savedY = graphics.getClipWidth();
		int savedX = graphics.getClipHeight();
		// The bar is trimmed so it never extends past either screen edge.
		if (barX < 0) {
			barW += barX;
			barX = 0;
		}
		int overflow;
		if ((overflow = (barX + barW) - (screenWidth)) > 0) {
			barW -= overflow;
		}
		graphics.setClip(barX, savedH, barW, savedX);
		TileRenderer.drawObjectAt(graphics, (negative != 0 ? 1307 : 1306), 0, half, y);
		graphics.setClip(savedW, savedH, savedY, savedX);
		drawCharacterIcon(graphics, half, y + 9);
	}

	public final void walkTo(int x, int y) {
		startWalk(x, y, 0);
	}

	public final void startWalk(int x, int y, int w) {
		this.menuY = w;
		bindLabel(x, y);
		setScreenMode(9);
	}

	/** Returns {@code true} while a wait mode is active. */
	public final boolean isWaiting() {
		// A nonzero waitPhase means setWaitPhase has put a wait mode in place; state 0 ends it.
		if (waitPhase != 0) {
			return true;
		}
		return false;
	}

	public final void resetState() {
		closeOpenLists();
		waitAction = animator.getCurrentAction();
		setWaitPhase(1);
	}

	private void setWaitPhase(int state) {
		this.waitPhase = state;
		switch (state) {
		case 0:
			waitTimer = 0;
			return;
		case 1:
			model.resetIdle();
			waitTimer = 0;
			return;
		case 2:
			waitTimer = 1000;
			return;
		case 3:
			waitTimer = 1000;
			break;
		default:
			break;
		}
	}

	private void selectOption(boolean onTick) {
		int mapIndex;
		if ((mapIndex = model.getStepCount(0, 0)) != -1) {
			int slotIndex = model.getStepCount(0, 1);
			// The stored slot value is one-based; slotIndex + 1 at the check below therefore means the
			// last task slot.
			slotIndex--;
			int found = -1;
			// There is no break, so the last matching opcode wins.
			for (int k = 0; k < model.mapDataF[mapIndex][slotIndex].length; k++) {
				if (animator.getCurrentAction() == model.mapDataF[mapIndex][slotIndex][k]) {
					found = k;
				}
			}
			if (found != -1) {
				flushBlocks();
				int pos = 240;
				if ((slotIndex + 1) == model.mapSlots[mapIndex].length && (model.getStateFlags(0) & 32) != 0) {
					// A deadline earlier in the day than now wraps past midnight. With a deadline
					// of 60 and now at 1380, -1320 + 1440 gives 120 minutes.
					pos = model.mapEndMins[mapIndex] - model.getMinuteOfDay();
					if (pos < 0) {
						pos += 24 * 60;
					}
				}
				int slotCount = model.getStepCount(0, 4);
				// Whole hours of the rest period: 240 minutes gives 4 steps, or 1 when not on
				// tick.
				int steps = (pos / 60);
				if (!onTick) {
					steps /= 4;
				}
				model.setStepCount(0, 4, slotCount + steps);
				model.applyRest(pos);
				model.evaluateRules(model.mapDataG[mapIndex][slotIndex][found]);
				if (mapIndex == 0 && GameScreen.randomPercent() < 25) {
					// -6553600 is -100 << 16, subtracted from resource 3 on one in four rests when
					// mapIndex is 0.
					model.addResource(3, -6553600);
				}
			}
		}
	}

	private void handleState() {
		switch (waitAction) {
		default:
			break;
		case 6:
			if (isModeZero() && catalog.getShownLayout() == 0) {
				interactWith(animator);
				currentMode = 120;
				model.resetIdle();
				Unit[] units = getSprites();
				for (int i = 0; i < units.length; ++i) {
					Unit unit;
					// The animator is kept. Other units are removed when their card rank is
					// nonzero and otherwise have their action reset.
					if ((unit = units[i]) != animator) {
						if (model.getCharacterSlot(unit.getHandle()) != 0) {
							unit.remove();
						} else {
							unit.setAction(0, null);
						}
					}
				}
				return;
			} else {
				display.setMenuCursor(0);
				this.nextScene = 2;
				this.nextSceneParam = 96;
				this.setScreenMode(2);
			}
			break;
		case 135:
		case 177:
			model.applyWakeUp(animator.getCountdown() - 15);
			return;
		case 158:
		case 159:
			Entity[] items = getItems();

			for (int i = 0; i < items.length; ++i) {
				items[i].remove();
			}

			catalog.buildScene(0);
			return;
		case 187:
			model.applyNightRest();
			flushBlocks();
			animator.finishDirect();
			return;
		case 191:
		case 192:
		case 193:
		case 194:
		case 198:
		case 199:
		case 200:
		case 201:
		case 230:
		case 231:
		case 232:
		case 233:
			selectOption(true);
			animator.finishDirect();
			return;
		}
	}

	/**
	 * Shows the scrolling banner with the given texts.
	 *
	 * @param first first text (string ID)
	 * @param second second text (string ID, -1 for none)
	 */
	public final void showBanner(int first, int second) {
		GameScreen owner = this.display;
		bannerText = (short) first;
		bannerExtraText = (short) second;
		bannerTime = 0;
		bannerScroll = 0;
		// Scroll distance is the first text's width plus 5 pixels, in 16.16. With a 40 px first
		// text and a 30 px second text it totals (40 + 5 + 5 + 30) << 16 = 80 << 16.
		bannerScrollEnd = (owner.measureTextId(first, 1) << 16) + 327680;
		if (second != -1) {
			bannerScrollEnd += (5 + owner.measureTextId(second, 1)) << 16;
		}
	}

	/**
	 * Hides the banner if it currently shows the given text.
	 */
	private void clearBanner(int text) {
		if (bannerText == text) {
			bannerText = -1;
		}
	}

	/** Returns {@code true} if the banner is currently shown. */
	private boolean isBannerShown() {
		if (bannerText != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Advances the banner: after two seconds it scrolls, and it is hidden
	 * once it has scrolled its full width.
	 */
	private void tickBanner(int dt) {
		if (bannerText != -1) {
			bannerTime += dt;
			// For the first 2000 ms the banner holds still. It is hidden only after bannerScroll passes
			// bannerScrollEnd, so the last frame is drawn fully scrolled.
			if (bannerTime > 2000) {
				if (bannerScroll > bannerScrollEnd) {
					bannerText = -1;
					bannerExtraText = -1;
					return;
				}
				// 3276 is about 0.05 in 16.16, so the banner scrolls about 50 px per second; dt =
				// 20 adds 65520, just under one pixel.
				bannerScroll += dt * 3276;
			}
		}
	}

	private void clearMoveFlags() {
		leftHeld = false;
		rightHeld = false;
		downHeld = false;
		upHeld = false;
		display.clearKeyState();
		display.resetTouch();
	}

	/**
	 * Updates movement flags from the key mask; any movement key
	 * drops the followed entity.
	 */
	private void setMoveFlags(int keys) {
		applyMoveFlags(keys);
		// 0x1e3de is exactly the union of the four masks in applyMoveFlags (0x8092 | 0x10248 |
		// 0x200e | 0x4380), so any direction key drops the followed entity.
		if ((keys & 0x1e3de) != 0) {
			clearWalkTarget();
		}
	}

	private void applyMoveFlags(int keys) {
		leftHeld = (keys & 0x8092) != 0;
		rightHeld = (keys & 0x10248) != 0;
		upHeld = (keys & 0x200e) != 0;
		downHeld = (keys & 0x4380) != 0;
	}

	/**
	 * Acts on the entity under the cursor, or, in play mode, on the
	 * walkable tile under it.
	 */
	private void processInteraction() {
		clearWalkTarget();
		Entity item;
		// Without an entity, or before the cursor arrives, the only action is a walk order to the
		// tile, and only in play mode.
		if ((item = this.activeItem) == null || !cursorArrived) {
			if (this.screenMode == 5 && cursorArrived) {
				GameScene catalog = this.catalog;
				int tx = catalog.isoX(cursorPosX, cursorPosY);
				int ty = catalog.isoY(cursorPosX, cursorPosY);
				if (this.catalog.isWalkableAt(tx, ty)) {
					pushEntry(118, null, tx, ty);
				}
			}
			return;
		}
		openActionList(item);
		return;
	}

	/**
	 * Draws the cursor and, when it rests on an entity, a label box with
	 * the entity's name.
	 */
	private void drawSelection(Graphics2 graphics) {
		if (stageIndex == 6) {
			return;
		}
		if (state == 1) {
			return;
		}
		GameScreen owner = this.display;
		GameScene catalog = this.catalog;
		int x = cursorPosX;
		int y = cursorPosY;
		int screenX = (x >> 16) + catalog.getScreenOffsetX();
		int screenY = (y >> 16) + catalog.getScreenOffsetY();

		TileRenderer.drawPlaced(graphics, cursorAnim, screenX, screenY);

		int range;
		// The label appears only for the first 1000 ms the cursor rests on the entity, and not
		// when the value is 4.
		if (cursorArrived && activeItem != null && cursorRestTime < 1000 && (range = activeItem.getRange()) != 4) {
			int textW = owner.measureTextId(range, 1);
			int boxH = owner.getDefaultFontHeight() - 2 + 2 + 2;
			int boxW = textW + 3 + 3;
			// The box's right edge sits 25 px right of the cursor, pushed in so it starts no
			// further left than 0.
			int boxX = Math.max(0, (screenX + 25) - boxW);
			int boxY;
			if ((boxY = ((screenY - 15) - boxH)) < 0) {
				boxY = 0;
			}
			TileRenderer.setPaletteColor(graphics, 46);
			graphics.drawRect(boxX, boxY, boxW, boxH);
			TileRenderer.setPaletteColor(graphics, 92);
			graphics.fillRect(boxX + 1, boxY + 1, boxW - 1, boxH - 1);
			owner.drawImageText(range, 1, (boxX + 3) + ((textW >> 1)), boxY + 2, 17);
		}
	}

	/**
	 * Moves the cursor: toward its target while {@code cursorGliding}, otherwise by
	 * the held direction keys, clamped to the map.
	 */
	private void updatePosition(int dt) {
		if (isWaiting()) {
			return;
		}
		if (!this.toolOpen && !this.boardTouchHeld) {
			int panX;
			int panY;

			if (!this.cursorGliding) {
				int dirX = (this.rightHeld ? 65536 : 0) + (this.leftHeld ? -65536 : 0);
				int dirY = (this.downHeld ? 65536 : 0) + (this.upHeld ? -65536 : 0);
				if (dirX != 0 || dirY != 0) {
					this.findNearTarget(FixedMath.atan2(dirY, dirX), false);
				}
			}

			if (this.cursorGliding) {
				if (this.activeItem != null) {
					// Follow the moving target
					int[] offs = this.offsets;
					this.activeItem.getPixelPos(offs);
					this.cursorGoalX = offs[0];
					this.cursorGoalY = offs[1];
				}
				// 19660 is about 0.3 in 16.16, so the cursor glides about 0.3 px per ms; dt = 20
				// gives about 6 px.
				int step = dt * 19660;
				// Differences are shifted down by 8 before hypot to keep them from overflowing.
				// dist is therefore 8 bits short of 16.16, and it is shifted back up for the
				// compare.
				int diffX = (this.cursorGoalX - this.cursorPosX) >> 8;
				int diffY = (this.cursorGoalY - this.cursorPosY) >> 8;
				int dist = FixedMath.hypot(diffX, diffY);
				// Snapping when the step covers the remaining distance stops the cursor
				// overshooting. It also avoids dividing by a zero dist.
				if (step >= (dist << 8)) {
					this.cursorPosX = this.cursorGoalX;
					this.cursorPosY = this.cursorGoalY;
				} else {
					int ratio = FixedMath.divide(step, dist);
					this.cursorPosX += FixedMath.multiply(diffX, ratio);
					this.cursorPosY += FixedMath.multiply(diffY, ratio);
				}
				this.cursorArrived = (this.cursorPosX == this.cursorGoalX && this.cursorPosY == this.cursorGoalY);
				if (this.cursorGliding && this.cursorArrived) {
					this.cursorGliding = false;
				}
			} else if (this.freeMoveDelay <= 0) {
				// Free movement by the direction keys
				panX = dt * ((this.rightHeld ? 13107 : 0) + (this.leftHeld ? -13107 : 0));
				panY = dt * ((this.downHeld ? 13107 : 0) + (this.upHeld ? -13107 : 0));
				this.cursorPosX += panX;
				this.cursorPosY += panY;
				if (panX == 0 && panY == 0) {
					// With no key held and the cursor resting on an entity, it is pinned to that
					// entity's current position so it tracks movement.
					if (this.activeItem != null && this.cursorArrived) {
						int[] offs = this.offsets;
						this.activeItem.getPixelPos(offs);
						this.cursorGoalX = offs[0];
						this.cursorGoalY = offs[1];
						this.cursorPosX = offs[0];
						this.cursorPosY = offs[1];
					}
				} else {
					this.activeItem = null;
					this.freeMoveDelay = 0;
					TileLayer layer;
					// The map is tileWidth * 16 px wide and tileHeight * 8 px high. 960 * 1024 is
					// 15 << 16, a 15 px margin, so 40 tiles across gives a maximum of 625 px.
					int maxX = ((layer = this.catalog.getSceneBuffer()).tileWidth << 4 << 16) - 960 * 1024;
					int maxY = ((layer.tileHeight << 3) << 16) - 960 * 1024;
					this.cursorPosX = FixedMath.clamp(this.cursorPosX, 0, maxX);
					this.cursorPosY = FixedMath.clamp(this.cursorPosY, 0, maxY);
					this.cursorGoalX = this.cursorPosX;
					this.cursorGoalY = this.cursorPosY;
					this.cursorArrived = true;
					this.cursorRestTime = 0;
				}
			}

			if (this.cursorArrived) {
				this.cursorRestTime += dt;
			} else {
				this.cursorRestTime = 0;
			}
		}

		// freeMoveDelay counts down whether or not the target is still set; free movement stays
		// blocked until it reaches 0.
		if (freeMoveDelay > 0) {
			freeMoveDelay -= dt;
		}

		cursorAnim.setSequence(cursorArrived && activeItem != null || (actionListOpen || (screenMode == 7 && stageIndex == 2)) ? 1284 : 1283, 4);
		cursorAnim.advance(dt);
	}

	/**
	 * Sets the entity the cursor moves to, or clears it when {@code null}.
	 */
	public final void setInteractTarget(Entity target) {
		this.activeItem = target;
		if (target != null) {
			int[] offs = this.offsets;
			target.getPixelPos(offs);
			cursorGoalX = offs[0];
			cursorGoalY = offs[1];
			cursorGliding = true;
			cursorRestTime = 0;
		} else {
			cursorGoalX = cursorPosX;
			cursorGoalY = cursorPosY;
			cursorGliding = false;
		}
	}

	/**
	 * Sets the flag targets must have and drops the current target if it
	 * lacks it.
	 */
	private void setMoveMode(int flag) {
		targetFlag = flag;
		if (activeItem == null || !activeItem.hasFlag(flag)) {
			setInteractTarget((Entity) null);
		}
	}

	/**
	 * Targets the nearest suitable entity in range that lies roughly in the
	 * given direction; with {@code wide}, the range is doubled and the
	 * direction is ignored.
	 */
	private void findNearTarget(int angle, boolean wide) {
		int j;
		int[] offs = this.offsets;
		Entity best = null;
		// 30 px in the 8.8 units hypot returns here, so nothing farther than 30 px is picked.
		int bestDist = 30 * 256;
		int curX = cursorPosX;
		int curY = cursorPosY;
		int heading = FixedMath.normalizeAngle(angle);
		Entity[] items;
		int length = (items = getItems()).length;
		int requiredFlag = targetFlag;
		for (j = 0; j < length; ++j) {
			Entity candidate;
			(candidate = items[j]).getPixelPos(offs);
			int x = offs[0];
			int y = offs[1];
			int slot;
			// The animator is a candidate only when slot 0 has a value. Beyond that, slot 2 must
			// be non-positive, slot 0 must be nonzero, or neither isNearLimit nor isSimpleLoop may
			// hold.
			if (candidate != activeItem && candidate.hasFlag(requiredFlag)
					&& (candidate != animator || (slot = model.getStepCount(0, 0)) != -1 && (model.getStepCount(0, 2) <= 0 || slot != 0 || (!isNearLimit() && !isSimpleLoop())))) {
				int limX = width << 16;
				int limY = height << 16;
				// wide doubles both ranges: << 17 instead of << 16.
				if (wide) {
					limX = width << 17;
					limY = height << 17;
				}

				int dx = Math.abs(curX - x);
				int dy = Math.abs(curY - y);
				// A candidate exactly under the cursor is skipped, since its direction would be
				// undefined.
				if (dx <= limX && dy <= limY && (dx != 0 || dy != 0)) {
					int m = FixedMath.atan2(y - curY, x - curX);
					int dist;
					if ((wide || Math.abs(FixedMath.normalizeAngle(heading - m)) < 51472)
							&& (dist = FixedMath.hypot(curX - x >> 8, curY - y >> 8)) < bestDist) {
						best = candidate;
						bestDist = dist;
					}
				}
			}
		}
		if (best != null) {
			setInteractTarget(best);
			// A new target blocks free key movement for 200 ms, so a held key does not immediately
			// pull the cursor off it.
			freeMoveDelay = 200;
		}
	}

	/**
	 * Targets the closest entity that has the current flag.
	 */
	private void findClosestTarget() {
		int j;
		int[] offs = this.offsets;
		Entity best = null;
		int bestDist = Integer.MAX_VALUE;
		int curX = cursorPosX;
		int curY = cursorPosY;
		Entity[] items;
		int length = (items = getItems()).length;
		int requiredFlag = targetFlag;
		for (j = 0; j < length; ++j) {
			Entity candidate;
			(candidate = items[j]).getPixelPos(offs);
			int x = offs[0];
			int y = offs[1];
			int dist;
			if (candidate != activeItem && candidate.hasFlag(requiredFlag) && (dist = FixedMath.hypot(curX - x >> 8, curY - y >> 8)) < bestDist) {
				best = candidate;
				bestDist = dist;
			}
		}
		if (best != null) {
			setInteractTarget(best);
			freeMoveDelay = 200;
		}
	}

	/**
	 * Computes the camera target from the followed entity or the cursor
	 * target, clamped to the map.
	 */
	private void computeCameraTarget() {
		GameScene catalog = this.catalog;
		DayPlanner model = this.model;

		int x = cursorGoalX;
		int y = cursorGoalY;

		if (followedItem != null) {
			int[] offs = offsets;
			followedItem.getPixelPos(offs);
			x = offs[0];
			y = offs[1];
		} else if (actionListOpen || model.getFocusTime() != -1) {
			Entity cached = this.actionListEntity;
			// The cast is reached only after flag 16384 is confirmed on the entity.
			if (cached == null && activeItem != null && activeItem.hasFlag(16384) && ((Unit) activeItem).getHandle() == model.getFocusTime()) {
				cached = activeItem;
			}

			if (cached != null) {
				// Shift by a quarter of the range, the side depending on the flag
				int off = width << 14;
				if (cached.hasFlag(16384)) {
					x -= off;
				} else {
					x += off;
				}
			}
		}

		// Clamp to camera boundaries
		TileLayer layer = catalog.getSceneBuffer();
		// The clamp keeps half the view inside the map. With a view 240 px wide, halfX is 120; on
		// a 640 px map x stays within 120..519 px.
		int halfX = catalog.getScreenWidth() >> 1;
		int halfY = catalog.getScreenHeight() >> 1;
		int minX = halfX << 16;
		int maxX = ((layer.tileWidth << 4) - halfX - 1) << 16;
		int minY = halfY << 16;
		int maxY = ((layer.tileHeight << 3) - halfY - 1) << 16;
		int clampX = FixedMath.clamp(x, minX, maxX);
		int clampY = FixedMath.clamp(y, minY, maxY);

		this.cameraTargetX = clampX;
		this.cameraTargetY = clampY;
	}

	/**
	 * Sets the entity the camera follows; ignored while actionListOpen.
	 *
	 * @param target the entity to follow, or null to stop following
	 */
	public final void setWalkTarget(Entity target) {
		if (!actionListOpen) {
			followedItem = target;
			activeItem = null;
			if (target == null) {
				// cancelled is set only when following is explicitly cleared. clearWalkTarget
				// resets it.
				cancelled = true;
			}
		}
	}

	/** Clears the followed entity and the cancel flag. */
	private void clearWalkTarget() {
		followedItem = null;
		cancelled = false;
	}

	/**
	 * Returns the entity the camera follows.
	 *
	 * @return the followed entity, or {@code null} if none
	 */
	public final Entity scrollbarWidth() {
		return followedItem;
	}

    // Accelerates the camera towards the anchor on each axis and stops it once it is reached.
    private void moveCamera(int speed) {
        GameScene catalog = this.catalog;
        int oldX = catalog.getCameraX();
        int oldY = catalog.getCameraY();
        computeCameraTarget();
        int destX = cameraTargetX;
        int destY = cameraTargetY;
        int xSign = FixedMath.sign(destX - oldX);
        int ySign = FixedMath.sign(destY - oldY);
        // With speed 1 each call adds 32. Going from the restart value 1441 to the cap 11534
        // therefore takes 316 calls, since 10093 / 32 is about 315.4.
        if (xSign > 0 && lastVelocityX > 0) cameraSpeedX += speed << 5;
        else if (xSign > 0 && lastVelocityX <= 0) cameraSpeedX = 1441;
        else if (xSign < 0 && lastVelocityX < 0) cameraSpeedX -= speed << 5;
        else if (xSign < 0 && lastVelocityX >= 0) cameraSpeedX = -1441;
        else if (xSign == 0 && lastVelocityX > 0) cameraSpeedX = -1441;
        else if (xSign == 0 && lastVelocityX < 0) cameraSpeedX = 1441;
        // Speed is clamped to plus or minus 11534 on each axis. The step per call is this speed
        // times the speed argument.
        if (cameraSpeedX < -11534) cameraSpeedX = -11534;
        if (cameraSpeedX > 11534) cameraSpeedX = 11534;
        if (ySign > 0 && lastVelocityY > 0) cameraSpeedY += speed << 5;
        else if (ySign > 0 && lastVelocityY <= 0) cameraSpeedY = 1441;
        else if (ySign < 0 && lastVelocityY < 0) cameraSpeedY -= speed << 5;
        else if (ySign < 0 && lastVelocityY >= 0) cameraSpeedY = -1441;
        else if (ySign == 0 && lastVelocityY > 0) cameraSpeedY = -1441;
        else if (ySign == 0 && lastVelocityY < 0) cameraSpeedY = 1441;
        if (cameraSpeedY < -11534) cameraSpeedY = -11534;
        if (cameraSpeedY > 11534) cameraSpeedY = 11534;
        // lastVelocityX and lastVelocityY hold the speeds from the previous call, so moving on in
        // the same direction keeps accelerating. A change of direction restarts at 1441. When the
        // camera is already on the target but still moving, a small push the other way is set; it
        // overshoots at once and is clamped back to the destination below.
        int newX = oldX + cameraSpeedX * speed;
        int newY = oldY + cameraSpeedY * speed;
        boolean xReached;
        // A move past the destination is snapped onto it and counts as reached. Without the snap,
        // the camera would swing to and fro around the target.
        if ((cameraSpeedX > 0 && newX > destX) || (cameraSpeedX < 0 && newX < destX)) {
            xReached = true;
            newX = destX;
        } else {
            xReached = newX == destX;
        }
        boolean yReached;
        if ((cameraSpeedY > 0 && newY > destY) || (cameraSpeedY < 0 && newY < destY)) {
            yReached = true;
            newY = destY;
        } else {
            yReached = newY == destY;
        }
        lastVelocityX = cameraSpeedX;
        lastVelocityY = cameraSpeedY;
        catalog.setCameraX(newX);
        catalog.setCameraY(newY);
        atRest = xReached && yReached;
        // While followedItem is set or cancelled is true, cursorPosX and cursorPosY follow the camera's
        // real shift, so they keep the same place relative to the camera.
        if (followedItem != null || cancelled) {
            cursorPosX += newX - oldX;
            cursorPosY += newY - oldY;
        }
    }

    private void centerCamera() {
        computeCameraTarget();
        catalog.setCameraX(cameraTargetX);
        catalog.setCameraY(cameraTargetY);
        atRest = true;
    }

    public final void selectItem(Entity entity) {
        setInteractTarget(entity);
        cursorPosX = cursorGoalX;
        cursorPosY = cursorGoalY;
        centerCamera();
    }

    public final Entity[] getItems() {
        if (itemsDirty) {
            itemsDirty = false;
            // getItems rebuilds the cached array from itemStore only when itemsDirty marks it dirty. It
            // reuses the array when the size is unchanged. Until createItem or removeItem first
            // sets itemsDirty, the cached value is null.
            if (items == null || items.length != itemStore.size()) {
                items = null;
                items = new Entity[itemStore.size()];
            }
            itemStore.copyInto(items);
        }
        return items;
    }

    public final Unit[] getSprites() {
        if (spritesDirty) {
            spritesDirty = false;
            Entity[] items = getItems();
            int count = 0;
            for (int index = 0; index < items.length; ++index) {
                if (items[index].hasFlag(16384)) ++count;
            }
            // getSprites counts first, then fills. The cast requires every item with flag 16384 to
            // be a Unit.
            if (sprites == null || sprites.length != count) {
                sprites = null;
                sprites = new Unit[count];
            }
            int out = 0;
            for (int index = 0; index < items.length; ++index) {
                if (items[index].hasFlag(16384)) sprites[out++] = (Unit) items[index];
            }
        }
        return sprites;
    }

    public final Unit getRootSprite() {
        return animator;
    }

    public final Entity findItemByType(int type) {
        Entity[] items = getItems();
        // The search starts at a random index and wraps around, so when several items match, a
        // different one may be returned each time. With no items the loop never runs, so null is
        // returned and the modulo never divides by zero.
        int index = GameScreen.randomRange(0, items.length - 1);
        for (int offset = 0; offset < items.length; ++offset) {
            Entity item = items[(index + offset) % items.length];
            if (item.getOpcode() == type) return item;
        }
        return null;
    }

    public final Entity findNearestItem(int x, int y) {
        Entity bestItem = null;
        int bestDistance = -1;
        Entity[] items = getItems();
        for (int index = 0; index < items.length; ++index) {
            Entity item = items[index];
            if (item.getOpcode() != 46) continue;
            int distance = Math.abs(x - item.getX()) + Math.abs(y - item.getY());
            // Distance is Manhattan distance, and only items with opcode 46 count. Because the
            // comparison is strict, the earliest item in list order wins a tie.
            if (distance < bestDistance || bestItem == null) {
                bestDistance = distance;
                bestItem = item;
            }
        }
        return bestItem;
    }

    public final boolean hasItemAt(int type, int col, int row) {
        int targetX = GameScene.coordToIndex(col);
        int targetY = GameScene.coordToIndex(row);
        Entity[] items = getItems();
        for (int index = 0; index < items.length; ++index) {
            Entity item = items[index];
            if (item.getKind() != type) continue;
            int itemX = GameScene.coordToIndex(item.getX());
            int itemY = GameScene.coordToLevel(item.getY());
            if (itemX == targetX && itemY == targetY) return true;
        }
        return false;
    }

    public final Entity findItemById(int kind) {
        Entity[] items = getItems();
        int index = GameScreen.randomRange(0, items.length - 1);
        for (int offset = 0; offset < items.length; ++offset) {
            Entity item = items[(index + offset) % items.length];
            if (item.getKind() == kind) return item;
        }
        return null;
    }

    public final Entity findItemByFlags(int flags) {
        GameScene catalog = this.catalog;
        Entity[] items = getItems();
        int index = GameScreen.randomRange(0, items.length - 1);
        for (int offset = 0; offset < items.length; ++offset) {
            Entity item = items[(index + offset) % items.length];
            // An item qualifies only when its type mask shares a bit with flags, it has a free
            // slot, and neither bit of 768 is set in its second flag set.
            if ((catalog.getHeight(item.getOpcode()) & flags) == 0) continue;
            if (item.hasFreeSlot() && !item.hasRuntimeFlag(768)) return item;
        }
        return null;
    }

    public final Unit findSpriteById(int handle) {
        Unit[] sprites = getSprites();
        int count = sprites.length;
        for (int index = 0; index < count; ++index) {
            Unit sprite = sprites[index];
            if (sprite.getHandle() == handle) return sprite;
        }
        return null;
    }

    public final Entity createItem(int type, int col, int row, int layer, int data) {
        int flags = catalog.getFlags(type);
        // In mode one, types 2 and 3 are forced to be plain entities unless their type flags
        // already mark them as units. A type with neither 16384 nor 8192 creates nothing and
        // returns null.
        if (isModeOne() && (type == 2 || type == 3)) flags |= 8192;
        Entity item = null;
        if ((flags & 16384) != 0) {
            item = new Unit(this);
            // A unit of type 0 becomes the root sprite returned by getRootSprite.
            if (type == 0) animator = (Unit) item;
        } else if ((flags & 8192) != 0) item = new Entity(this);
        if (item != null) {
            item.place(type, col, row, layer, data);
            item.updateBounds(true);
            itemStore.addElement(item);
            itemsDirty = true;
            if (item.hasFlag(16384)) spritesDirty = true;
            if (item.hasFlag(16384)) {
                Unit unit = (Unit) item;
                if (!isModeTwo()) {
                    ++pendingLoads;
                    // Outside mode two each new unit needs an input slot, and its handle is stored
                    // there as a byte. With no free slot, unit.remove() is called and the item is
                    // still returned.
                    int slot = findFreeQueueSlot();
                    if (slot >= 0) {
                        loadQueue[slot] = (byte) unit.getHandle();
                    } else {
                        unit.remove();
                    }
                }
            }
        }
        return item;
    }

    public final Entity createItemFromPath(int type, Entity target, int data) {
        int[] offsets = this.offsets;
        int index = 0;
        // Candidate offsets are tried in order until the catalog reports an open place, and the
        // first one found wins. offsets is the shared scratch array that paintHeader also uses.
        do { target.computeOffset(offsets, index++); } while (!catalog.isWalkableAt(offsets[0], offsets[1]));
        return createItem(type, offsets[0], offsets[1], 0, data);
    }

    public final Entity createItemOfType(int type, int col, int row, int layer, int data) {
        return createItem(type, GameScene.tileToCoord(col), GameScene.coordToTile(row), layer, data);
    }

    public final void addPoint(int x, int y, int power, int angle) {
        Entity fx = createItem(7, x, y, 3, -1);
        if (fx != null) fx.setAction(power, angle);
    }

    public final void addValue(int x, int y, int amount) {
        Entity sfx = createItem(8, x, y, 3, -1);
        if (sfx != null) sfx.showAmount(amount);
    }

    public final void removeItem(Entity item) {
        // The item is dropped as the interaction target and as the drag target before it leaves
        // itemStore, so neither keeps a reference to it.
        if (activeItem == item) setInteractTarget(null);
        if (actionListOpen && actionListEntity == item) closeActionList();
        int handle = -1;
        // The handle is read before the bounds are cleared and the item is removed. The freed
        // input slot is set to -1, the value indexOfByte searches for as empty.
        if (item.hasFlag(16384)) handle = item.getHandle();
        item.updateBounds(false);
        itemStore.removeElement(item);
        itemsDirty = true;
        if (handle != -1) {
            spritesDirty = true;
            int slot = GameScreen.indexOfByte(handle, loadQueue);
            if (slot != -1) {
                display.releaseImages(256, 1023, slot);
                loadQueue[slot] = -1;
            }
        }
    }

    public static int bitMask(int bit) {
        // Java uses only the low five bits of the shift count, so bit 32 gives 1 rather than 0.
        return 1 << bit;
    }

    private void setAllItemsFlag(int flags) {
        Entity[] items = getItems();
        if (items != null) {
            for (int index = 0; index < items.length; ++index) {
                items[index].advance(flags);
            }
        }
    }

    private void setItemsFlagByType(int flag, int type) {
        Entity[] items = getItems();
        if (items != null) {
            for (int i = 0; i < items.length; ++i) {
                if (items[i].getOpcode() == type) {
                    items[i].advance(flag);
                }
            }
        }
    }

    public final void clearHighlights() {
        Entity[] items = getItems();
        for (int index = 0; index < items.length; ++index) {
            Entity item = items[index];
            // The loop walks the array already returned. getItems builds a new one only on its
            // next call, so removals made during the loop do not shift the entries being visited.
            if (item.hasFlag(4)) item.remove();
        }
    }

    private int countSprites() {
        int result = 0;
        for (int handle = 0; handle < model.getCharacterTotal(); ++handle) {
            if (findSpriteById(handle) != null) ++result;
        }
        return result;
    }

    public final Entity getActionListEntity() {
        return actionListEntity;
    }

    public final void openActionList(Entity entity) {
        DayPlanner planner = model;
        if (menuOpen) endMenu();
        clearMoveFlags();
        short[] snap = actionLabels;
        short[] valid = actionCodes;
        planner.setFocus(-1);
        actionListOpen = true;
        subListOpen = false;
        parentFocus = -1;
        actionListEntity = entity;
        // In sub-mode 7 the snapshot comes straight from the entity. Otherwise, listed actions not
        // of type 2 get a two-entry record: the icon, with 99 for snap and -3 for valid.
        if (screenMode == 7) {
            entity.validate(snap);
            snap[4] = listRows;
            GameScreen.copyShortRecord(valid, snap);
        } else {
            int index = GameScreen.indexOfObject(actionListEntity, queueTargets);
            if (index != -1 && queueOpcodes[index] != 2) {
                int source;
                if (actionListEntity.hasFlag(16384)) {
                    source = planner.getCharacterNameId(actionListEntity.getHandle());
                } else {
                    source = actionListEntity.getTitle();
                }
                GameScreen.initShortRecord(snap, source);
                GameScreen.initShortRecord(valid, source);
                GameScreen.appendShortRecord(snap, 99);
                GameScreen.appendShortRecord(valid, -3);
            } else {
                planner.collectFrom(actionListEntity, snap, valid);
            }
            // parentActionCodes copies valid before collectPair may change it. collectPair runs only when
            // snap[0] exceeds listRows.
            GameScreen.copyShortRecord(parentActionCodes, valid);
            if (snap[0] > listRows) planner.collectPair(snap, valid, parentActionCodes);
            snap[4] = listRows;
        }
        updateActiveLabels();
    }

    private void closeActionList() {
        actionListOpen = false;
        subListOpen = false;
        parentFocus = -1;
        actionListEntity = null;
        updateActiveLabels();
        // After the drag ends, the interaction target goes back to activeItem.
        setInteractTarget(activeItem);
    }

    private int currentSpriteId() {
        DayPlanner planner = model;
        if (!active && actionListOpen) {
            if (actionListEntity != null && actionListEntity.hasFlag(16384)) return ((Unit) actionListEntity).getHandle();
        } else {
            if (planner.isFocusReady()) return planner.getFocusTime();
        }
        return -1;
    }

    private void paintHeader(Graphics2 g) {
        DayPlanner planner = model;
        int handle = currentSpriteId();
        boolean useCached = !actionListOpen || active;
        if (!active && actionListOpen) {
            if (actionListEntity != null && actionListEntity.hasFlag(16384)) {
                handle = ((Unit) actionListEntity).getHandle();
            }
        } else if (planner.isFocusReady()) {
            useCached = true;
            handle = planner.getFocusTime();
        }
        // Handles -1 and 0 both mean nothing to show.
        if (handle == -1 || handle == 0) return;
        GameScreen owner = this.display;
        int[] details = offsets;
        planner.collectCandidates(handle, details);
        // fallbackCount counts the filled candidate pairs, 0 to 2. For example, with a display 320
        // high, hudBarHeight 0 and two pairs, rowY is 320 - 34 - 0 - 54 = 232.
        int fallbackCount = (details[0] == -1 ? 0 : 1) + (details[2] == -1 ? 0 : 1);
        int width = owner.display.getWidth() >> 1;
        int margin = TileRenderer.getHeight(1416, 0);
        int rowY = owner.display.getHeight() - 34 - hudBarHeight - 18 * (fallbackCount + 1);
        if (bannerText != -1) rowY -= margin;
        int lineY = rowY;
        paintSlot(g, 10, lineY, width, planner.getCardState(handle), 65536, true);
        lineY += 18;
        for (int index = 0; index < 4; index += 2) {
            int leftValue = details[index];
            // Pairs are read at indexes 0 and 2. The first -1 ends the list.
            if (leftValue == -1) break;
            paintSlot(g, 10, lineY, width, leftValue, details[index + 1], false);
            lineY += 18;
        }
        if (useCached) {
            int endValue = -1;
            Entity detailsOwner;
            if ((detailsOwner = animator.getTargetUnit()) != null && detailsOwner.getHandle() == handle) {
                endValue = planner.getCardEnd(animator.getCurrentAction());
            }
            // End value 4 is treated as no end row. When an end row is shown, the title box moves
            // up a further 12 pixels.
            if (endValue == 4) endValue = -1;
            int top = rowY - 14 - 4 - (endValue != -1 ? 12 : 0);
            int leftX = width - 4;
            TileRenderer.setPaletteColor(g, 92);
            g.fillRect(10, top, width, 14);
            TileRenderer.setPaletteColor(g, 46);
            g.drawRect(10, top, width, 14);
            owner.drawImageText(planner.getCharacterNameId(handle), 0, 10 + (width >> 1), top, 17);
            if (endValue != -1) {
                int endRowY = top + 14;
                TileRenderer.setPaletteColor(g, 92);
                g.fillRect(10, endRowY, width, 12);
                TileRenderer.setPaletteColor(g, 46);
                g.drawRect(10, endRowY, width, 12);
                owner.drawRowAt(g, endValue, 1, 12, endRowY + 2, leftX, 17);
            }
        }
    }

    private void setToolMode(int mode) {
        toolMode = mode;
        switch (mode) {
            case 1: bindLabel(61, 60); break;
            case 2: bindLabel(55, 53); break;
            case 3: bindLabel(57, 53); break;
            case 4: bindLabel(59, 53); break;
        }
        updateActiveLabels();
    }

    /**
     * Any drag and any open menu are ended before tool mode starts.
     */
    private void beginTool() {
        if (actionListOpen) closeActionList();
        if (menuOpen) endMenu();
        clearMoveFlags();
        toolOpen = true;
        toolMode = 0;
        toolEntries[2] = 0;
        updateActiveLabels();
    }

    private void endTool() {
        toolOpen = false;
        updateActiveLabels();
    }

    private void paintTool(Graphics2 graphics) {
        GameScreen owner = this.display;
        owner.drawGrid(graphics);
        int activeMode = toolMode;
        // An open owner menu is painted in place of the tool content.
        if (owner.getMenuMode() != -1) {
            owner.drawMenu(graphics);
        } else if (activeMode == 0) {
            drawItems(graphics, toolEntries, 1);
        } else if (activeMode == 2 || activeMode == 3 || activeMode == 1 || activeMode == 4) {
            drawTop(graphics);
        }
    }

    private void prepareMenu() {
        openedByShortcut = false;
        if (actionListOpen) closeActionList();
        clearMoveFlags();
        short[] snap = menuEntries;
        menuOpen = true;
        // The entry order is fixed. handleMode case 8 relies on ids 101 to 108 to preselect an
        // entry.
        GameScreen.setShortRecord(snap, 17, display.getVisibleRows());
        if (activeCount > 0) GameScreen.appendShortRecord(snap, 99);
        if (model.isCardUsable(null)) GameScreen.appendShortRecord(snap, 354);
        if (!isModeTwo()) GameScreen.appendShortRecord(snap, 355);
        if (isModeTwo() || catalog.getShownLayout() != 0) GameScreen.appendShortRecord(snap, 356);
        else GameScreen.appendShortRecord(snap, 100);
        GameScreen.appendShortRecord(snap, 102);
        GameScreen.appendShortRecord(snap, 101);
        GameScreen.appendShortRecord(snap, 103);
        GameScreen.appendShortRecord(snap, 104);
        GameScreen.appendShortRecord(snap, 105);
        GameScreen.appendShortRecord(snap, 106);
        GameScreen.appendShortRecord(snap, 108);
        updateActiveLabels();
    }

    private void endMenu() {
        menuOpen = false;
        updateActiveLabels();
    }

    private void handleAction(int action) {
        GameScene scene = catalog;
        switch (action) {
            case 0: setScreenMode(5); break;
            case 1: setMoveMode(2); break;
            case 2:
                // Case 2 resets only when the previous action was not one of 3, 4, 6, 7 or 8.
                if (stageIndex != 7 && stageIndex != 8 && stageIndex != 3 && stageIndex != 4 && stageIndex != 6) {
                    reset(scene.getLevelCount(), 15, 0);
                }
                break;
            case 3: bindLabel(769, 768); break;
            case 4:
                if (stageIndex != 5) {
                    setMoveMode(4);
                    findClosestTarget();
                }
                break;
            case 5: bindLabel(772, scene.getNameId(actionTarget)); break;
            case 6: stateTicks = 0; break;
            case 7: bindLabel(770, scene.getNameId(actionTarget)); break;
            case 8: bindLabel(771, scene.getNameId(actionTarget)); break;
            // Cases 9 and 11 require activeItem to be non-null.
            case 9: bindLabel(773, activeItem.getTitle()); break;
            case 10:
                if (scene.getLayerDelay() <= model.getMoney()) bindLabel(793, 792);
                else bindLabel(794, 792);
                break;
            case 11:
                actionTarget = activeItem.getOpcode();
                pendingItem = activeItem;
                // The picked item stops occupying space and is frozen before the tile is assigned
                // and the move mode starts.
                pendingItem.updateBounds(false);
                pendingItem.freeze();
                scene.applyLayerEffects(actionTarget);
                setMoveMode(4);
                findClosestTarget();
                break;
        }
        stageIndex = action;
        updateActiveLabels();
    }

    private void paintDetails(Graphics2 graphics) {
        GameScreen owner = this.display;
        GameScene scene = this.catalog;
        int selected = scene.getLevelIndex(getSelected());
        if (!scene.isTileBlocked(selected)) {
            setSlot(1, 730);
        } else {
            // Slot -9 holds the number text only for this caption.
            Effect buffer = owner.nextTextBuffer();
            owner.appendNumber(scene.getTileFlag(selected));
            owner.setSlotValue(-9, buffer);
            setSlot(1, -9);
        }
        drawBody(graphics, 24);
        drawStatusBar(graphics);
    }

    public final void paintSlots(Graphics2 graphics, int[] slot) {
        // The panel takes 3/5 of the slot width on the right. The slot width is reduced even when
        // graphics is null, so this also serves as a layout measure. A width of 100 gives a panel
        // of 60 at x + 40, and 37 remains.
        int panelWidth = slot[2] * 3 / 5;
        if (graphics != null) {
            int originX = slot[0] + slot[2] - panelWidth;
            int originY = slot[1];
            int panelHeight = slot[3];
            drawShadowFrame(graphics, originX, originY, panelWidth, panelHeight);
            GameScene scene = catalog;
            int index = scene.getLevelIndex(getSelected());
            int type = scene.getSpriteId(index);
            int slotIndex = scene.getStateAnim(index, 0);
            // Type 234 with a slot falls back to slot value 1, then to value 2.
            if (type == 234 && slotIndex != 0) {
                type = scene.getDirectionalSprite(slotIndex, 1);
                if (type == 234) type = scene.getDirectionalSprite(slotIndex, 2);
            }
            int rawX = TileRenderer.getMinX(type);
            int rawY = TileRenderer.getMinY(type);
            TileRenderer.drawObjectAt(graphics, type, 0, originX + (panelWidth >> 1) - rawX - (TileRenderer.getWidth(type, 0) >> 1), originY + (panelHeight >> 1) - rawY - (TileRenderer.getHeight(type, 0) >> 1));
        }
        slot[2] = slot[2] - panelWidth - 3;
    }

    public final void drawPanel(Graphics2 graphics, int x, int y, int width, int height) {
        GameScreen owner = this.display;
        GameScene scene = this.catalog;
        int rowTop = y;
        int offset = getOffset();
        int selected = getSelected();
        // Rows are 15 pixels high. The loop stops at the panel bottom or at the last item.
        for (int index = rowTop; index < rowTop + height && offset < getItemCount(); offset++) {
            int level = scene.getLevelIndex(offset);
            int label = scene.getNameId(level);
            int color = 1;
            if (offset == selected) {
                drawItemBox(graphics, x, index, width, 15, rowTop + height, 47, offset);
                color = 0;
            }
            owner.drawImageText(label, color, x + 3, index + 7, 6);
            index += 15;
            drawBlankCell(graphics, x, index, width);
        }
    }

    private void handleMode(int mode) {
        GameScreen owner = this.display;
        switch (mode) {
            case 0:
                if (actionPhase != 9) modeParam = 0;
                reset(model.getCardLength(), 16, modeParam);
                break;

            case 3: {
                int code = 559;
                if (model.getPendingCard() == -1) code = 562;
                else if (!model.hasFreeSlot()) code = 560;
                owner.loadRowText(code, cellWidth);
                reset(4, 27, -1);
                break;
            }

            case 4: reset(model.getBucketCount(), 17, -1); break;
            case 5: reset(model.getPhaseMask(), 27, -1); break;
            case 6: reset(model.getFreeSlots(), 36, actionPhase == 10 ? savedSelection : 0); break;
            case 7: setScreenMode(5); break;
            case 8:
                setScreenMode(5);
                if (!openedByShortcut) {
                    prepareMenu();
                    int slot = -1;
                    switch (actionPhase) {
                        case 0: slot = 102; break;
                        case 1: slot = 101; break;
                        case 2: slot = 103; break;
                        case 3: slot = 104; break;
                        case 4: slot = 105; break;
                        case 5: slot = 106; break;
                        case 6: slot = 108; break;
                    }
                    // These ids must match the entries appended in prepareMenu, or the
                    // preselection finds no entry.
                    if (slot != -1) GameScreen.selectShortIndex(menuEntries, slot);
                }
                break;

            case 9: modeParam = getSelected(); refreshMeter(); break;
            case 10: {
                savedSelection = getSelected();
                optionType = currentItemId();
                int label = 4;
                if (catalog.isSolidType(optionType)) {
                    optionOwner = catalog.indexOfItem(optionType);
                    reset(catalog.getItemOptionCount(optionOwner), 36, -1);
                } else {
                    optionOwner = catalog.indexOfNpc(optionType);
                    reset(catalog.getNpcOptionCount(optionOwner), 36, -1);
                    label = 1243 + optionOwner;
                }
                owner.loadRowText(label, cellWidth);
                break;
            }
        }
        // actionPhase is stored only after the switch, so the cases above still see the previous
        // phase. Case 0 reuses modeParam only when coming from phase 9, and case 6 reuses
        // savedSelection only when coming from phase 10.
        actionPhase = mode;
        updateActiveLabels();
    }

    /** Reloads the images of the current slot when the selection has changed. */
    private void refreshMeter() {
        int slot;
        // counter caches the last slot whose images were loaded. Calling this with an unchanged
        // selection does no image work.
        if ((slot = currentSlot()) == counter) {
            return;
        }
        counter = slot;

        GameScreen screen;
        (screen = display).releaseImages(0, 66846720, 1);
        DayPlanner planner;
        boolean noHint = (planner = model).getHintAt(slot, 0) == 0;
        int count;
        boolean hasSlots = (count = planner.getStepCount(slot, 0)) != -1 && planner.getStepCount(slot, 2) > 0;
        int threat = count;
        // A missing count (-1) or no entries in column 2 falls to the default mask.
        if (!hasSlots) {
            threat = -1;
        }
        int imageMask;
        // Each threat level selects a pair of adjacent bits, with the higher bit used when a hint
        // exists. For example, threat 1 with a hint gives 8 << 20, which is bit 23. Unknown threat
        // uses bits 18 and 19.
        switch (threat) {
            case 0:
                imageMask = (noHint ? 1 : 2) << 20;
                break;
            case 1:
                imageMask = (noHint ? 4 : 8) << 20;
                break;
            case 2:
                imageMask = (noHint ? 16 : 32) << 20;
                break;
            default:
                imageMask = (noHint ? 1 : 2) << 18;
        }

        catalog.loadSpriteSet(slot, keyBuffer, buffer);
        screen.loadAllImagesBlocking(0, imageMask, keyBuffer, buffer, 1);
    }

    /** Draws the card list: one row per card with its name, hint icon and level bar. */
    public final void drawFrameBox(Graphics2 g, int x, int y, int w, int h) {
        GameScreen screen;
        DayPlanner planner;
        screen = display;
        planner = screen.getAchievementStore();
        if (getItemCount() == 0) {
            screen.drawImageText(683, 1, x + (w >> 1), y + 3, 17);
            return;
        }
        // The width is measured once and cached, starting from card 1. Later text changes are not
        // picked up.
        if (labelWidth == 0) {
            int max = 0;
            int total = planner.getCharacterTotal();
            for (int card = 1; card < total; card++) {
                int textWidth;
                if ((textWidth = screen.measureTextId(planner.getCharacterNameId(card), 1)) > max) {
                    max = textWidth;
                }
            }
            labelWidth = max;
        }

        int iconWidth = TileRenderer.getWidth(1305, 0);
        // The 15 pixels cover the margins and gaps around the name, the icon and the bar.
        int barWidth = w - labelWidth - iconWidth - 15;
        int barX = x + w - barWidth - 3;
        int textX = x + 3;
        int rowY = y;

        int ii = getOffset();
        int sel = getSelected();
        int row = 0;
        // Only rows that fit fully within the 16-pixel pitch are drawn.
        while (rowY < y + h - 16 + 1 && ii < getItemCount()) {
            int card = planner.getCardLen(ii);
            int textId = planner.getCharacterNameId(card);
            if (ii == sel) {
                drawItemBox(g, x, rowY, w, 16, y + h, 47, ii);
            }
            /* Draw card name */
            screen.drawImageText(textId, 1, textX, rowY + 5, 20);
            /* Draw hint icon */
            TileRenderer.drawObjectAt(g, 1305, (planner.getHintAt(card, 0) == 0 ? 1 : 0) != 0 ? 0 : 1, barX - 3 - iconWidth, rowY + 5);
            /* Draw level bar */
            paintSlot(g, barX, rowY + 2, barWidth, planner.getCardState(card), 65536, true);

            if (rowY < y + h - 1) {
                // Row touch areas are numbered from 8, which keeps ids 1 and 2 free for the arrows
                // in drawFrameIcon.
                GameScreen.addTouchArea(row + 8, x, rowY, w, 16);
            }
            row++;
            rowY += 16;
            ii++;
            drawBlankCell(g, x, rowY, w);
        }
    }

    /** Fills the item labels (rank, range, cost, type, days, times) and draws the item template. */
    private void paintItem(Graphics2 g, boolean explicit) {
        // explicit means an explicit card and level set by openItem or showLockedItem. Otherwise the
        // model's last card is shown, and levelId 6 is used when there is none.
        DayPlanner model = this.model;
        int level = 0;
        int card, titleId, levelId;
        if (explicit) {
            levelId = 9;
            card = shownCard;
            level = shownLevel;
        } else {
            if ((card = model.getLastCard(0)) == -1) {
                levelId = 6;
            } else {
                levelId = 7;
                level = model.getLastLevel(0);
            }
        }
        titleId = 101;
        if (card == -1) {
            if (explicit) {
                titleId = 647;
            }
        } else {
            GameScreen owner = this.display;
            if (explicit) {
                // Text 649 marks the card that is already the model's last card.
                titleId = (card == model.getLastCard(0) ? 649 : 648);
            }
            setSlot(1, titleId);
            setSlot(2, model.getCardValueOf(card));
            setSlot(3, model.getStepRange(card, level));

            int bondArg = model.getStepCost(card, level);
            Effect costText = owner.nextTextBuffer();
            // Negative slot ids -9 to -6 hold text built at runtime. Each is filled before the
            // label that refers to it.
            owner.appendNumber(bondArg);
            owner.setSlotValue(-9, costText);
            setSlot(4, -9);

            int categoryId = model.getSlot(card);
            setSlot(5, catalog.getNameId(categoryId));

            setSlot(6, model.getCharacterNameId(model.getKind(card)));

            /* Day names, separated */
            int dayMask = model.getStepMask(card, level);
            Effect daysText = owner.nextTextBuffer();
            Effect separator = owner.getText(7);
            int count = 0;
            for (int i = 0; i < DayPlanner.dayMasks.length; i++) {
                if ((dayMask & DayPlanner.dayMasks[i]) != 0) {
                    if (count > 0) {
                        // The separator is added only between day names, never before the first
                        // one.
                        owner.appendTextBuffer(separator);
                    }
                    owner.appendText(DayPlanner.dayCards[i]);
                    count++;
                }
            }
            owner.setSlotValue(-8, daysText);
            setSlot(7, -8);

            /* Time range */
            Effect timeText = owner.nextTextBuffer();
            owner.appendTime(model.getStepCode(card, level));
            owner.appendText(681);
            owner.appendTime(model.getStepWindow(card, level));
            owner.setSlotValue(-7, timeText);
            setSlot(8, -7);

            if (!explicit) {
                Effect weekdaysText = owner.nextTextBuffer();
                count = 0;
                for (int i = 0; i < DayPlanner.weekdayBits.length; i++) {
                    if ((dayMask & DayPlanner.weekdayBits[i]) != 0) {
                        owner.appendText(DayPlanner.weekdayCards[i]);
                        count++;
                    }
                }
                // When no weekday bit matches, text 683 is shown instead of an empty label.
                if (count > 0) {
                    owner.setSlotValue(-6, weekdaysText);
                    setSlot(9, -6);
                } else {
                    setSlot(9, 683);
                }
            }
        }
        // Label 1 is set again here so it is also written when card is -1.
        setSlot(1, titleId);
        drawBody(g, levelId);
    }

    /**
     * Draws the name, progress bar and step label of the entry at `lineNo`.
     * Returns the height used.
     */
    public final int paintGauge(Graphics2 g, int x, int y, int w, int lineNo) {
        GameScreen owner = this.display;
        DayPlanner model = this.model;
        // The width is cached on first use. The method may be called with g null just to measure
        // and get the height.
        if (codeLabelWidth == 0) {
            int max = 0;
            int total = model.getCardTotal();
            for (int i = 0; i < total; i++) {
                int width;
                if ((width = owner.measureTextId(model.getCardCode(i), 1)) > max) {
                    max = width;
                }
            }
            codeLabelWidth = max;
        }
        if (g != null) {
            int itemId = model.getCardCode(lineNo);
            int progress = model.getResource(lineNo);
            int label = model.getStepLevel(lineNo);
            int barWidth = w - codeLabelWidth - 3;
            int barX = x + w - barWidth;
            owner.drawImageText(itemId, 1, x, y + 1, 20);
            int barY = y + 1;
            int gaugeWidth = barWidth - 2;
            // Progress is scaled to 1/64 units and divided by 320, so the bar is full at progress
            // 327680 (5 << 16). For example, gaugeWidth 100 and progress 163840 gives 100 * 160 /
            // 320 = 50 pixels.
            int fillWidth = gaugeWidth * (progress >> 10) / 320;
            int height = TileRenderer.getHeight(1402, 0);
            int innerX = barX + 1;
            int innerY = barY + 1;
            int frameHeight = height + 2;
            TileRenderer.setPaletteColor(g, 46);
            g.drawRect(barX, barY, barWidth - 1, frameHeight - 1);
            int clipWidth = g.getClipX();
            int clipHeight = g.getClipY();
            int clipY = g.getClipWidth();
            int clipX = g.getClipHeight();
            /* Empty bar */
            g.setClip(innerX, clipHeight, gaugeWidth, clipX);
            TileRenderer.drawObjectAt(g, 1402, 0, innerX, innerY);
            g.setClip(clipWidth, clipHeight, clipY, clipX);
            TileRenderer.setPaletteColor(g, 46);
            for (int i = 1; i < 5; i++) {
                g.fillRect(barX + barWidth * i / 5, innerY, 1, height);
            }
            /* Filled part */
            g.setClip(innerX, clipHeight, fillWidth, clipX);
            TileRenderer.drawObjectAt(g, 1403, 0, innerX, innerY);
            TileRenderer.setPaletteColor(g, 92);
            for (int i = 1; i < 5; i++) {
                g.fillRect(barX + barWidth * i / 5, innerY, 1, height);
            }
            g.setClip(clipWidth, clipHeight, clipY, clipX);

            owner.drawImageText(label, 1, barX, y + super.gap + 1, 20);
        }
        // Two lines are used: the name line and the step label one gap below it.
        return super.gap << 1;
    }

    /** Draws the pending card's reward row and its icon. */
    public final int paintHeader(Graphics2 g, int x, int y, int width) {
        if (g != null) {
            int xpos = x + 10;
            int h = TileRenderer.getHeight(1282, 0);
            // This centres the icon in a 26-pixel band. The row uses 30 pixels in total.
            int iconY = 13 - (h >> 1);
            int rowWidth = width - (h << 1);
            int rowX = x + width - rowWidth;
            DayPlanner planner;
            int pendingCard = (planner = model).getPendingCard();
            int reward = planner.getReward(pendingCard);
            display.drawRow(19, reward, 1, rowWidth, rowX, y + 13 + 2, 6);
            int chargeIcon = 1310;
            // Icon 234 replaces the charge icon when there is no pending card.
            if (pendingCard == -1) {
                chargeIcon = 234;
            }
            TileRenderer.drawObjectAt(g, chargeIcon, 0, xpos, y + iconY);
        }
        return 30;
    }

    /** Draws the reward rows with their resource bars. */
    public final void paintLevels(Graphics2 g, int x, int y, int width, int h) {
        int w, rows;
        GameScreen owner = this.display;
        DayPlanner model;
        rows = (model = owner.getAchievementStore()).getBucketCount();
        if (valueWidth == 0) {
            int max = 0;
            for (int i = 0; i < rows; i++) {
                if ((w = owner.measureTextId(model.getRewardValue(i), 1)) > max) {
                    max = w;
                }
            }
            valueWidth = max;
        }

        int rx = x + 3;
        int rw = width - valueWidth - 9;
        int ix = (x + width) - rw - 3;

        int ry = y;
        int i = getOffset();
        while (ry < y + h && i < getItemCount()) {
            owner.drawImageText(model.getRewardValue(i), 1, rx, ry + 5, 20);
            int power = model.getResourceValue(i);
            int barY = ry + 5;
            paintFrame(g, ix, barY, rw, 65536, 1409, 1410, 1408, 0);
            int frame = power < 2293760 ? 2 : 1;
            // 6553600 is 100 << 16, so the fraction is power / 100 in 16.16 fixed point. For
            // example, power 50 << 16 fills half the bar. Values below 2293760 (35 << 16) use
            // frame 2.
            paintFrame(g, ix, barY, rw, FixedMath.divide(power, 6553600), 1409, 1410, 1408, frame);
            ry += 17;
            i++;
            drawBlankCell(g, x, ry, width);
        }
    }

    /** The card id at the selected row. */
    private int currentItemId() {
        return model.getCardAt(getSelected());
    }

    /** Draws the item list of the given list mode, with counts and, in mode 9, the arrows. */
    public final void drawFrameIcon(Graphics2 g, int x, int y, int w, int h, int mode) {
        GameScreen owner = this.display;
        DayPlanner model = this.model;
        GameScene catalog = this.catalog;
        // Layout
        int iconX = x + 3 + 8;
        int dividerX = x + 3 + 16 + 3;
        int nameX = dividerX + 3;
        int countX = x + w - (mode == 9 ? TileRenderer.getWidth(arrowRight.index, arrowRight.frame) : 0) - 3;
        int animIndex = 0;
        // Mode 5 reserves 22 pixels for the count column and other modes 20. Mode 9 also leaves
        // room for the arrow.
        int nameEndX = countX - (mode == 5 ? 22 : 20) - (mode == 9 ? TileRenderer.getWidth(arrowRight.index, arrowRight.frame) : 0) - 3;
        int rightArrowX = countX + 3;

        // Shift binds looser than minus, so this is (36 - arrow height) / 2. That centres the
        // arrows vertically in the 36-pixel row.
        int ty = 36 - TileRenderer.getHeight(arrowLeft.index, arrowLeft.frame) >> 1;

        TileRenderer.setPaletteColor(g, 42);
        // Vertical dividers after the icon column and the value column.
        g.fillRect(dividerX, y, 1, h);
        g.fillRect(nameEndX, y, 1, h);
        int row = 0;
        int rowY = y;
        int itemIndex = getOffset();
        int sel = getSelected();
        while (rowY < y + h && itemIndex < getItemCount()) {
            int iconId;
            if (mode == 5) {
                iconId = model.getCardAt(itemIndex);
            } else if (mode == 9) {
                iconId = catalog.findTypeFlagFrom(blockIndex, itemIndex);
            } else if (catalog.isSolidType(optionType)) {
                iconId = catalog.getItemOption(optionOwner, itemIndex);
            } else {
                iconId = catalog.getNpcOption(optionOwner, itemIndex);
            }

            int nameId = catalog.getTypeId(iconId);
            int icon = catalog.getTypeFlags(iconId);

            if (itemIndex == sel) {
                // Draw selection highlight
                drawItemBox(g, x, rowY, w, 36, y + h, 47, itemIndex);
                if (mode == 9) {
                    upArrow.draw(g, nameEndX, rowY + ty, false);
                    downArrow.draw(g, rightArrowX, rowY + ty, false);
                    // Register arrows as hit boxes.
                    GameScreen.addTouchArea(1, nameEndX, rowY + ty, TileRenderer.getWidth(arrowLeft.index, arrowLeft.frame), TileRenderer.getHeight(arrowLeft.index, arrowLeft.frame));
                    GameScreen.addTouchArea(2, rightArrowX, rowY + ty, TileRenderer.getWidth(arrowRight.index, arrowRight.frame), TileRenderer.getHeight(arrowRight.index, arrowRight.frame));
                }
            }
            if (rowY < y + h - 1) {
                GameScreen.addTouchArea(row + 8, x, rowY, w, 36);
            }
            row++;
            TileRenderer.drawObjectAt(g, icon, 0, iconX, rowY + 18);
            // Item name; animated on the selected row or when nothing is selected
            if (itemIndex != sel && sel != -1) {
                owner.drawRowAt(g, nameId, 1, nameX, rowY + 18, nameEndX - dividerX - 3, 20);
            } else {
                owner.drawSlotAnim(animIndex, g, nameId, 1, nameX, rowY + 18, nameEndX - dividerX - 3, 20);
                animIndex++;
            }

            // Draw item amount
            int v = model.getCardCount(iconId);
            if (itemIndex == sel) {
                // The bonus is previewed only on the selected row.
                v += barrierDir;
            }
            // Mode 6 lists entries even at a zero count and shows "/1". Mode 9 always shows the
            // selected row's count.
            if (v > 0 || mode == 6 || (itemIndex == sel && mode == 9)) {
                Effect countText = owner.nextTextBuffer();
                owner.appendInt(v);
                owner.appendText(7);
                owner.appendInt(mode == 6 ? 1 : catalog.getTypeOrder(iconId));
                owner.drawTextBuffer(countText, 1, countX, rowY + 18, 10);
            }
            rowY += 36;
            itemIndex++;
            drawBlankCell(g, x, rowY, w);
        }
    }

    public final int currentSlot() {
        return model.getCardLen(modeParam);
    }

    /** Draws the level bar of the current slot and the bars of its candidates. */
    public final int paintDetails(Graphics2 g, int x, int y, int w) {
        if (g != null) {
            DayPlanner model = this.model;
            int slot = currentSlot();
            int rowY = y;
            paintSlot(g, x, y, w, model.getCardState(slot), 65536, true);
            rowY += 15;
            int[] candidates = offsets;
            model.collectCandidates(slot, candidates);
            // Candidates come in (card, value) pairs, ended by -1
            int card;
            // At most two (card, value) pairs are read from the four-entry window, and a -1 card
            // ends the list early. The offsets array is reused as scratch, so its earlier contents
            // are overwritten.
            for (int i = 0; i < 4 && (card = candidates[i]) != -1; i += 2) {
                int value = candidates[i + 1];
                rowY += 3;
                paintSlot(g, x, rowY, w, card, value, false);
                rowY += 15;
            }
        }
        // The fixed height is 15 for the slot bar plus 3 + 15 for each of up to two candidates: 15
        // + 18 + 18 = 51.
        return 51;
    }

    /** Draws the marker of the current slot. */
    public final void paintCurrentMarker(Graphics2 g, int x, int y, int w, int h) {
        drawIcon(g, x + w - 20, y + h - 1, currentSlot(), true, 1);
    }

    /** Draws the marker of slot 0. */
    public final void paintStartMarker(Graphics2 g, int x, int y, int w, int h) {
        drawIcon(g, x + w - 20, y + h - 1, 0, true, 0);
    }

    /** Draws a three-part bar (left, right, middle tiles) clipped to `fraction` of its width. */
    private static void paintFrame(Graphics2 g, int x, int y, int width, int fraction, int leftTile, int rightTile, int midTile, int frame) {
        int clipWidth = g.getClipX();
        int clipHeight = g.getClipY();
        int clipY = g.getClipWidth();
        int clipX = g.getClipHeight();
        // fraction is 16.16 fixed point, where 65536 draws the whole bar.
        int filled = FixedMath.multiply(width, fraction);
        int leftWidth = TileRenderer.getWidth(leftTile, frame);
        int rightWidth = TileRenderer.getWidth(rightTile, frame);
        // The middle tile is limited both by the fill and by the space between the caps, so it
        // never runs under the right cap. For example, width 100 and fraction 32768 give filled
        // 50.
        int midWidth = Math.min(width - rightWidth - leftWidth, filled - leftWidth);
        // The right cap is drawn under the same narrowed region as the left one. It only becomes
        // visible once the fill reaches the end of the bar.
        g.setClip(x, clipHeight, filled, clipX);
        TileRenderer.drawObjectAt(g, leftTile, frame, x, y);
        TileRenderer.drawObjectAt(g, rightTile, frame, x + width - rightWidth, y);
        g.setClip(x + leftWidth, clipHeight, midWidth, clipX);
        TileRenderer.drawObjectAt(g, midTile, frame, x + leftWidth, y);
        g.setClip(clipWidth, clipHeight, clipY, clipX);
    }

    private void paintSlot(Graphics2 g, int x, int y, int width, int card, int fraction, boolean full) {
        // The bar is drawn one pixel wider than the given width.
        width++;
        int cardFlag;
        // Flag bit 2 takes priority over bit 1. Frames 1 to 3 are full bars, and the overlay uses
        // frame + 3 on top of a frame 0 background.
        int frame = ((cardFlag = model.getCardFlag(card)) & 2) != 0 ? 1 : (cardFlag & 1) != 0 ? 3 : 2;
        paintFrame(g, x, y, width, 65536, 1400, 1401, 1399, full ? frame : 0);
        if (!full) {
            frame += 3;
            paintFrame(g, x, y, width, fraction, 1400, 1401, 1399, frame);
        }

        int usage = model.getCardTag(card);
        int centerX = x + (width >> 1);
        int font = full ? 0 : 1;
        display.drawImageText(usage, font, centerX, y, 17);
    }

    public final void openItem(int card, int level, boolean force) {
        this.shownCard = card;
        this.shownLevel = level;
        if (card == -1) {
            bindLabel(567, 647);
        } else {
            // Without force, a locked step opens the lock dialog instead and ends in state 12, not
            // state 10.
            if (!force && !model.canUseCard(card, level)) {
                showLockedItem(card, level);
                return;
            }
            int lastCard;
            // Text 650 is used when no card is current, 652 when this card is already current, and
            // 651 otherwise.
            int textId = (lastCard = model.getLastCard(0)) == -1 ? 650 : lastCard == card ? 652 : 651;
            display.loadRowText(textId, cellWidth);
        }
        setScreenMode(10);
    }

    public final void showLockedItem(int card, int level) {
        DayPlanner model = this.model;
        this.shownCard = card;
        this.shownLevel = level;
        int textId = model.getIcon(card);
        display.loadRowText(textId, cellWidth);
        setScreenMode(12);
    }

    public final void openStepInfo() {
        doublePlaces = false;
        DayPlanner model = this.model;
        bindLabel(724, model.getStepRange(model.getLastCard(0), model.getLastLevel(0)));
        setScreenMode(13);
    }

    public final void requestStop() {
        stopRequested = true;
    }

    public final void announceReward(int i) {
        showBanner(555, model.getReward(i));
    }

    public final void flashSlot(int i) {
        slotSprites[i].setSequence(1311, 16);
    }

    public final void claimReward(int i, int slot) {
        showBanner(556, model.getReward(i));
        animator.setAction(9, (Entity) null);
        if (slot != -1) {
            slotSprites[slot].setSequence(1312, 16);
        }
    }

    public final void requestChat() {
        chatPending = true;
    }

    public final void announceCard(int i) {
        showBanner(model.getCharacterNameId(i), 552);
    }

    public final void setPickup(int pickupItem, int pickupCount, int pickupArg, int pickupTextId) {
        this.focusIndex = pickupItem;
        this.focusKind = pickupCount;
        this.animAltA = pickupArg;
        // When the owned count already equals the type's maximum, text 736 replaces the given
        // text.
        if (model.getCardCount(pickupItem) == catalog.getTypeOrder(pickupItem)) {
            pickupTextId = 736;
        }
        this.animAltB = pickupTextId;
    }

    /** Draws the picked-up item row: icon, count and name, and the owned/maximum count. */
    public final int paintPickup(Graphics2 g, int x, int y, int w) {
        if (g != null) {
            GameScene catalog = this.catalog;
            GameScreen owner = this.display;
            int item = this.focusIndex;
            int iconX = x + 3 + 8;
            y += 18;
            int textX = x + 3 + 16 + 3 + 3;
            int countX = x + w - 3;
            TileRenderer.drawObjectAt(g, catalog.getTypeFlags(item), 0, iconX, y);
            Effect name = owner.nextTextBuffer();
            // A count of 1 is left out of the name.
            if (focusKind != 1) {
                owner.appendInt(focusKind);
                owner.appendText(737);
            }
            owner.appendText(catalog.getTypeId(item));
            this.display.drawTextBuffer(name, 1, textX, y, 6);
            Effect count = owner.nextTextBuffer();
            owner.appendInt(model.getCardCount(item));
            owner.appendText(7);
            owner.appendInt(catalog.getTypeOrder(item));
            owner.drawTextBuffer(count, 1, countX, y, 10);
        }
        return 36;
    }

    public final boolean isBusy() {
        if (busyTicks > 20000) {
            return true;
        }
        return false;
    }

    private void resetBusy() {
        busyTicks = 0;
        animator.clearFlags();
    }

    private void tickFlags(int elapsed) {
        GameScreen screen = display;
        DayPlanner planner = model;
        idleTicks += elapsed;
        // The update interval halves while the planner is active.
        if (idleTicks > (planner.isActive() ? 1500 : 3000)) {
            idleTicks = 0;
            int tile = catalog.getShownLayout();
            int total = planner.getCharacterTotal();
            // Card 0 is skipped here, as in the label-width measurement.
            for (int i = 1; i < total; i++) {
                int flags = planner.getStateFlags(i);
                Unit unit;
                if ((unit = findSpriteById(i)) != null) {
                    if ((flags & 0x7) != 0) {
                        unit.addFlagBits(1);
                    }
                    if ((flags & 0x10) != 0) {
                        if (tile == planner.getCharacterSlot(i)) {
                            unit.addFlagBits(4);
                        } else {
                            unit.addFlagBits(256);
                        }
                    }
                } else if ((flags & 8) != 0
                        && tile == planner.getCharacterSlot(i)
                        && findFreeQueueSlot() != -1) {
                    ((Unit) createItemFromPath(1, findItemByType(4), i))
                            .addFlagBits((GameScreen.randomPercent() < 50 ? 0x2 : 0) | (GameScreen.randomPercent() < 50 ? 0x8 : 0) | (GameScreen.randomPercent() < 50 ? 0x40 : 0)
                            | (GameScreen.randomPercent() < 50 ? 0x20 : 0) | (GameScreen.randomPercent() < 50 ? 0x10 : 0));
                }
            }

            Unit[] units = getSprites();
            for (int i = 0; i < units.length; i++) {
                Unit unit;
                // The units are sampled randomly with repetition, so some units may be picked
                // several times in a round and others not at all.
                if ((unit = units[GameScreen.randomRange(0, units.length - 1)]).isChargeable()
                        && unit.hasNoSlots()
                        && unit.getHandle() != 0) {
                    int bits = (GameScreen.randomPercent() < 50 ? 2 : 0) | (GameScreen.randomPercent() < 25 ? 8 : 0) | (GameScreen.randomPercent() < 50 ? 64 : 0)
                            | (GameScreen.randomPercent() < 25 ? 16 : 0) | (GameScreen.randomPercent() < 60 ? 32 : 0);
                    // Bits 0x2 and 0x10 are only kept for units whose slot rank matches the
                    // selected tile.
                    if (tile != planner.getCharacterSlot(unit.getHandle())) {
                        bits &= ~0x12;
                    }
                    unit.addFlagBits(bits);
                }
            }
        }

        Unit animator = this.animator;
        if (screen.isMusicOn()) {
            // Busy time accumulates only until it passes 20000. After that busyTicks stays put, so
            // the animator keeps receiving flags every tick until resetBusy clears it.
            if (!isBusy()) {
                this.busyTicks += elapsed;
            } else if (animator.isChargeable()) {
                int flags = planner.getFlagsMask();
                if (catalog.getShownLayout() != 0 && !planner.hasBit(0, 1)) {
                    flags |= 32;
                }
                animator.addFlagBits(flags);
            }
        } else {
            animator.clearFlags();
        }
    }

    private void tickHighlights(int elapsed) {
        DayPlanner planner = model;
        // This shares idleTicks with tickFlags, so calling both in one frame advances the same
        // counter twice.
        idleTicks += elapsed;
        if (idleTicks > (planner.isActive() ? 2500 : 5000)) {
            idleTicks = 0;
            Unit[] units = getSprites();
            // The spawn chance drops from 50% to 5% once two or more units exist.
            int chance = units.length >= 2 ? 5 : 50;
            int spawned = 0;
            int total = planner.getCharacterTotal();

            for (int i = 0; i < 4; i++) {
                // Four random cards from 1 to total - 1 are sampled, and repeats are possible.
                int card = GameScreen.randomRange(1, total - 1);
                Unit unit = findSpriteById(card);
                int flags = planner.getStateFlags(card);

                if (unit != null) {
                    if ((flags & 0x7) != 0) {
                        unit.addFlagBits(1);
                    }

                    if ((flags & 0x10) != 0) {
                        unit.addFlagBits(256);
                    }
                } else if ((flags & 0x8) != 0) {
                    // Cards flagged with both 0x8 and 0x10 are never spawned here.
                    if ((flags & 0x10) != 0) {
                        continue;
                    }
                    // At most one spawn attempt per round
                    if (findFreeQueueSlot() != -1 && spawned == 0) {
                        spawned = 1;
                        if (GameScreen.randomPercent() < chance) {
                            ((Unit) createItemFromPath(1, findItemByType(4), card)).addFlagBits(32);
                        }
                    }
                }
            }

            for (int i = 0; i < units.length; i++) {
                Unit unit;
                if ((unit = units[i]).getHandle() != 0) {
                    unit.addFlagBits(32);
                }
            }
        }
    }

    /** Picks an item carrying flag 2048, probing from a random start index. */
    private Entity findFlaggedBlock() {
        Entity[] items = this.getItems();
        int n = items.length;
        // With n == 0 the loop below never runs and null is returned.
        int offset = GameScreen.randomRange(0, n - 1);
        for (int i = 0; i < n; i++) {
            Entity t = items[offset];
            if (t.hasFlag(2048)) {
                return t;
            }
            // 1543 % 257 == 1 and 3571 % 257 == 230, so each step adds 230 mod 257. Because 257 is
            // prime this walks all 257 residues, so for n <= 257 the n probes check every index
            // exactly once. Indices of 257 and above can only be reached as the random start.
            while ((offset = (offset * 1543 + 3571) % 257) >= n) {}
        }
        return null;
    }

    /** Attaches the unit to the first kind 4/24 item it can reserve, else to a free kind 9 item. */
    public final void pickTarget(Unit u) {
        Entity[] items = this.getItems();
        Entity target = null;
        Entity fallback = null;
        for (int i = 0; i < items.length; i++) {
            Entity e = items[i];
            // The first kind 4/24 item that reserveTarget accepts wins. Items it refuses are
            // skipped.
            if (e.getKind() == 4 || e.getKind() == 24) {
                if (u.reserveTarget(e)) {
                    target = e;
                    break;
                }
            } else if (e.getKind() == 9) {
                // A later free kind 9 item replaces an earlier one, so the fallback is the last
                // one found.
                if (e.hasNoSlots()) {
                    fallback = e;
                }
            }
        }
        if (target == null) target = fallback;
        if (target != null) {
            u.occupy(target);
        } else if (u.getHandle() == 0) {
            u.setAction(6, null);
        }
    }

    /** Offers an event to every other unit. */
    public final void propagate(int eventCode, Unit source, Entity target) {
        DayPlanner planner = this.model;
        int selectedTile = catalog.getShownLayout();
        Unit[] sprites = this.getSprites();
        // Only word 0 of the rule flags is read. It holds the 0x20000 and 0x400000 bits tested
        // below.
        int event = planner.getRuleFlags(eventCode)[0];
        if (eventCode == 25) {
            // Event 25 sets bit 1 on slot 0 before any unit is offered the event, even if none
            // accepts it.
            planner.addBit(0, 1);
        }
        for (Unit u : sprites) {
            int slot;
            if ((slot = u.getHandle()) == 0) continue;
            if (u == target) continue;
            if (u == source) continue;
            // 0x20000 limits the event to units whose card rank matches the selected tile.
            if ((event & 0x20000) != 0)
                if (planner.getCharacterSlot(slot) != selectedTile)
                    continue;
            if (u.triggerAction(eventCode, source, target)) {
                /* 0x400000 stops after the first unit that takes the event */
                if ((event & 0x400000) != 0)
                    return;
            }
        }
    }

    private void dispatchOpcode(int op) {
        switch (op) {
            case 44:
                display.setMenuMode(1);
                return;
            case 99:
                closeOpenLists();
                popEntry();
                return;
            case 100:
                closeOpenLists();
                setScreenMode(7);
                handleAction(1);
                return;
            case 301:
            case 302:
                closeOpenLists();
                // 301 and 302 only close open lists. Opcodes not listed are ignored.
                break;
            case 56:
                setToolMode(3);
                return;
            case 58:
                setToolMode(4);
                return;
            case 60:
                setToolMode(1);
                return;
            case 354:
                if (isModeTwo()) {
                    closeOpenLists();
                    int slot = model.getLastCard(0);
                    emitEntry(187, findItemByType(model.getSlot(slot)), 0, 0);
                } else {
                    beginAction(99);
                }
                return;
            case 51:
                endTool();
                return;
            case 351:
                closeOpenLists();
                handleAction(9);
                return;
            case 355:
                beginAction(98);
                return;
            case 353:
                closeOpenLists();
                activeItem.refreshAt();
                catalog.setObjectRot(activeItem.getHandle(), activeItem.getDirection());
                return;
            case 45:
                display.setMenuMode(3);
                return;
            case 102:
                closeOpenLists();
                setScreenMode(8);
                handleMode(0);
                return;
            case 108:
                closeOpenLists();
                setScreenMode(8);
                handleMode(6);
                return;
            case 101:
                closeOpenLists();
                setScreenMode(8);
                handleMode(1);
                return;
            case 105:
                closeOpenLists();
                setScreenMode(8);
                handleMode(4);
                return;
            case 106:
                closeOpenLists();
                setScreenMode(8);
                handleMode(5);
                return;
            case 103:
                closeOpenLists();
                setScreenMode(8);
                handleMode(2);
                return;
            case 54:
                setToolMode(2);
                return;
            case 104:
                closeOpenLists();
                setScreenMode(8);
                handleMode(3);
                return;
            case 352:
                closeOpenLists();
                handleAction(11);
                return;
            case 356:
                display.setMenuCursor(0);
                beginAction(97);
                return;
        }
    }

    private void trimQueue() {
        Unit unit = animator;
        int[] opcodes = queueOpcodes;
        Entity[] targets = queueTargets;
        if (activeCount > 0) {
            if (unit.isChargeable()) {
                activeCount--;
                // Drops the head by shifting entries 1..2 down. This reads index 2 even when fewer
                // entries are in use, so the arrays need a length of at least 3.
                for (int i = 0; i < 2; i++) {
                    opcodes[i] = opcodes[i + 1];
                    targets[i] = targets[i + 1];
                    queueArgsA[i] = queueArgsA[i + 1];
                    queueArgsB[i] = queueArgsB[i + 1];
                }
                targets[activeCount] = null;
                if (activeCount > 0) {
                    // The new head is sent to the animator straight away.
                    emitEntry(opcodes[0], targets[0], queueArgsA[0],
                            queueArgsB[0]);
                }
            } else if (opcodes[0] != unit.getCurrentAction()) {
                int op = unit.getCurrentAction();
                if ((model.getRuleFlags(op)[0] & 0x40000) == 0) {
                    opcodes[0] = op;
                    targets[0] = unit.getTarget();
                }
            }
        } else {
            int op = unit.getCurrentAction();
            if ((model.getRuleFlags(op)[0] & 0x40000) == 0) {
                opcodes[0] = unit.getCurrentAction();
                targets[0] = unit.getTarget();
                // An empty queue is seeded from the animator, again unless the opcode carries
                // 0x40000.
                activeCount = 1;
            }
        }
    }

    private void pushEntry(int opcode, Entity target, int a, int b) {
        resetBusy();
        Unit unit = animator;
        // A chargeable animator takes the entry directly and the queue is bypassed.
        if (unit.isChargeable()) {
            emitEntry(opcode, target, a, b);
            return;
        }
        /* a full queue overwrites its last entry */
        int slot = activeCount == 3 ? 2 : activeCount++;
        queueOpcodes[slot] = opcode;
        queueTargets[slot] = target;
        queueArgsA[slot] = a;
        queueArgsB[slot] = b;
    }

    public final void emitEntry(int opcode, Entity target, int a, int b) {
        Unit src = animator;
        // Every other unit is told about the new target after the animator queues it.
        src.beginAction(opcode, target, a, b);
        Unit[] list = getSprites();
        for (int i = 0; i < list.length; i++) {
            Unit s = list[i];
            if (s == src) continue;
            s.attachTo(target);
        }
    }

    private void popEntry() {
        resetBusy();
        if (activeCount > 0) {
            // Removes the tail entry, not the head. Emptying the queue cancels the animator.
            activeCount--;
            queueTargets[activeCount] = null;
            if (activeCount == 0) {
                animator.cancel();
            }
        }
    }

    private void removeEntry(Entity target) {
        resetBusy();
        if (target == null) return;
        if (activeCount > 0) {
            int index = GameScreen.indexOfObject(target, queueTargets);
            // The head is the entry already running, so it is cancelled on the animator and stays
            // in the queue. A negative index leaves the queue unchanged.
            if (index == 0) {
                animator.cancel();
                return;
            }
            if (index > 0) {
                activeCount--;
                for (int i = index; i < activeCount; i++) {
                    queueOpcodes[i] = queueOpcodes[i + 1];
                    queueTargets[i] = queueTargets[i + 1];
                    queueArgsA[i] = queueArgsA[i + 1];
                    queueArgsB[i] = queueArgsB[i + 1];
                }
                queueTargets[activeCount] = null;
            }
        }
    }

    public final void handleNullCheck(int op, int valueId) {
        DayPlanner planner = model;
        switch (op) {
            case 152:
            case 153: {
                // The message is shown and nothing else happens if a unit with this id already
                // exists.
                if (findSpriteById(valueId) != null) {
                    startWalk(782, 335, 0);
                    return;
                }
                int stateIndex = planner.getCardState(valueId);
                if ((planner.getCardFlag(stateIndex) & 0x10) != 0) {
                    // 983040 is 15 << 16.
                    planner.addResource(4, 983040);
                }
                return;
            }
            case 154:
            case 155: {
                Unit sprite = findSpriteById(valueId);
                if (sprite != null) {
                    startWalk(782, 336, 0);
                    return;
                }
                if (findFreeQueueSlot() != -1 && planner.hasCardHint(valueId)) {
                    // The new unit takes the position and direction of the first kind 4 item.
                    Entity tile = findItemByType(4);
                    Unit entity = (Unit) createItem(1, tile.getX(),
                            tile.getY(), tile.getDirection(), valueId);
                    entity.addFlagBits(32);
                    startWalk(783, 336, 0);
                    planner.addBit(entity.getHandle(), 32768);
                    // Event 19 fires only when this id's count in slot 0 is exactly 1.
                    if (planner.getStepCount(valueId, 0) == 1) {
                        planner.triggerEvent(19);
                    }
                    return;
                }
                startWalk(784, 336, 0);
                return;
            }
        }
    }

    public final void emitIncrement() {
        closeOpenLists();
        setScreenMode(7);
        handleAction(2);
    }

    public final void emitBranchIfEmpty() {
        // Open lists are closed even when a message ends the call early.
        closeOpenLists();
        int top = catalog.getLayerDelay();
        if (top == -1) {
            startWalk(796, 337, 0);
            return;
        }
        if (top == 0) {
            startWalk(795, 337, 0);
            return;
        }
        setScreenMode(7);
        handleAction(10);
    }

    public final DayPlanner getPlanner() {
        return model;
    }

    private void flushBlocks() {
        clearBanner(658);
        clearBanner(657);
    }

    private boolean isNearLimit() {
        DayPlanner planner = model;
        // Slot count (0, 1) is a 1-based level and must be at least 1 here. The route value is
        // shifted left by 16 so it compares in the same scale as the phase value.
        if (planner.getPressureValue() < planner.mapDataE[0][planner.getStepCount(0, 1) - 1][1][0] << 16) {
            return true;
        }
        return false;
    }

    private boolean isSimpleLoop() {
        DayPlanner planner = model;
        if (planner.getStepCount(0, 1) < 4 && !planner.isDaytime() && planner.getWeekPart() == 4) {
            return true;
        }
        return false;
    }

    /** Advances the planner over the ticks from minDelta up to levelBonus. */
    public final void updateRange(int minDelta, int levelBonus) {
        int delta = levelBonus - minDelta;
        GameScene scene = this.catalog;
        // Flags are sampled at both ends so the 0x20 rising edge below covers the whole range.
        int startFlags = model.computeStateFlags(0, minDelta);
        int endFlags = model.computeStateFlags(0, levelBonus);
        boolean watchPenalty = !this.animator.isSetupAttack() && model.getLastCard(0) != -1;
        // Ticks run from minDelta to levelBonus - 1. Each one compares tick i with tick i + 1.
        for (int i = minDelta; i < levelBonus; i++) {
            if (watchPenalty) {
                int flagsNow = model.computeStateFlags(0, i);
                int flagsNext = model.computeStateFlags(0, i + 1);
                // A 2 -> 4 flag transition costs at most one penalty per call, because
                // watchPenalty is cleared afterwards.
                if ((flagsNow & 2) != 0 && (flagsNext & 4) != 0) {
                    model.addPenalty();
                    flushBlocks();
                    if (model.getLastCard(0) == -1) {
                        startWalk(662, 661, 2);
                    } else {
                        startWalk(660, 659, 2);
                    }
                    watchPenalty = false;
                }
            }
            // This fires on every tick where the minute of day is 360, so a range covering several
            // such ticks can trigger event 17 more than once.
            if (DayPlanner.minuteOfDay(i) == 360 && model.getStepCount(0, 7) < model.getWeekday()) {
                model.triggerEvent(17);
            }
        }
        if (this.animator.getUnitType() == 15 && this.catalog.getShownLayout() == 0) {
            // Slot 7 is set after the loop, so event 17 can still fire inside this same range.
            model.setStepCount(0, 7, model.getWeekday());
        }
        int phase;
        // Slot (0, 0) == -1 means there is no phase. In that case the stage cards are cleaned up
        // at the end.
        if ((phase = model.getStepCount(0, 0)) != -1) {
            if ((startFlags & 0x20) == 0 && (endFlags & 0x20) != 0) {
                showBanner(scene.getNameId(model.mapIds[phase]), -1);
            }
            if (model.getStepCount(0, 2) > 0) {
                int next;
                // Slot 5 collects the range length while slot 2 is positive. Going past 600 raises
                // event 107 only in phase 0, and the total is stored either way.
                if ((next = model.getStepCount(0, 5) + delta) > 600) {
                    switch (phase) {
                        case 0:
                            model.triggerEvent(107);
                            break;
                    }
                }
                model.setStepCount(0, 5, next);
            }
            int level = model.getStepCount(0, 1);
            level--;
            if (this.animator.getUnitType() == 15) {
                model.setStepCount(0, 6, phase);
                for (int slot = 0; slot < model.mapDataD[phase][level].length; slot++) {
                    if (levelBonus
                            - model.getSeed(model.mapDataD[phase][level][slot]) >= model.mapDataC[phase][level][slot]) {
                        model.setSeed(model.mapDataD[phase][level][slot], levelBonus);
                        Unit self = animator;
                        boolean down = model.getStepCount(0, 2) > 0;
                        switch (model.mapDataA[phase][level][slot]) {
                            case 4:
                                if (model.isDaytime() && !model.hasCardFlag(5)) {
                                    model.assignCard(5);
                                } else if (!model.isDaytime() && model.hasCardFlag(5)) {
                                    model.removeCard(5);
                                }
                                break;
                            case 1:
                                if (self.getUnitType() == 15) {
                                    int elapsed = model.getDay() - model.getStepCount(0, 3);
                                    if (!down && isNearLimit() && elapsed > 60) {
                                        self.setAction(204, null);
                                    }
                                }
                                break;
                            case 0:
                                if (self.getUnitType() == 15 && !down && isSimpleLoop()) {
                                    self.setAction(204, null);
                                }
                                break;
                            case 3: {
                                boolean onBridge = scene.isBridgeTile(GameScene.coordToIndex(self.getX()),
                                        GameScene.coordToLevel(self.getY())) && this.mode == 0;
                                if (model.isDaytime() && !model.hasCardFlag(4)
                                        && !onBridge && !model.hasCardFlag(31)) {
                                    model.assignCard(4);
                                } else if (model.hasCardFlag(4)
                                        && (!model.isDaytime() || onBridge || model.hasCardFlag(31))) {
                                    model.removeCard(4);
                                }
                            }
                            break;
                            case 5: {
                                int[] stageFlags = new int[]{-1, 6, 7, 8, 9};
                                // The level index (0..3) picks one of cards 6..9. For example,
                                // level slot 2 gives index 1, which gives card 7. An index above 3
                                // is outside the array.
                                int flags = stageFlags[level + 1];
                                // The old stage cards are cleared before the new one is assigned,
                                // so at most one of 6..9 is held. A host removes all of them.
                                if (!model.hasCardFlag(flags) && !model.isDaytime() && down) {
                                    for (int k = 1; k <= 4; k++) {
                                        model.removeCard(stageFlags[k]);
                                    }
                                    model.assignCard(flags);
                                } else if (model.isDaytime()) {
                                    for (int k = 1; k <= 4; k++) {
                                        if (model.hasCardFlag(stageFlags[k])) {
                                            model.removeCard(stageFlags[k]);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
                if (model.tryAdvance()) {
                    // The stage is read again because tryAdvance may have changed the level.
                    int stage = model.getStepCount(0, 1) - 1;
                    Unit unit = this.animator;
                    unit.resetTechFlags();
                    int skill;
                    if (model.getStepCount(0, 2) > 0 && (skill = unit.pickSkill(phase,
                            stage, true)) != -1 && !model.hasCardFlag(skill)) {
                        model.assignCard(skill);
                    }
                    display.setSlotText(-9, 1230, model.mapSlots[phase][stage]);
                    startWalk(-9, model.getCardEnd(cardSlot), 0);
                }
            }
            return;
        }
        if (model.getStepCount(0, 6) != -1) {
            // -1 ends the list. Leaving a phase drops stage cards 6..9 and cards 5 and 4, once,
            // because slot 6 is reset first.
            int[] stageFlags = new int[]{6, 7, 8, 9, 5, 4, -1};
            model.setStepCount(0, 6, -1);
            for (int k = 0; stageFlags[k] != -1; k++) {
                if (model.hasCardFlag(stageFlags[k])) {
                    model.removeCard(stageFlags[k]);
                }
            }
        }
    }

    public final void drawPlayerMarker(Graphics2 g, int x, int y) {
        // Scene state 19 is set by beginPaint while its overlay owns the screen.
        if (screenMode == 19)
            return;
        playerMarker.draw(g, x, y, false);
    }

    /** Stores the choice, switches to scene state 18 and commits action 2. */
    public final void startFrame(int card, int target) {
        chosenIndex = card;
        deckTarget = target;
        setScreenMode(18);
        commitAction(2);
    }

    /** Stores the choice and marks it as pending. */
    public final void startFrameDeferred(int card, int target) {
        // Unlike startFrame, this neither changes the state nor commits anything.
        deckChoicePending = true;
        chosenIndex = card;
        deckTarget = target;
    }

    /** Looks up the deck entry for the chosen index and starts the transition to it. */
    private void commitAction(int action) {
        DayPlanner planner = model;
        cardPhase = action;
        int chosenIndex = this.chosenIndex;
        int result = -1;
        switch (action) {
            case 0:
                result = planner.getDeckCard(chosenIndex);
                break;
            case 1:
                result = planner.getDeckValue(chosenIndex, actionResult);
                break;
            case 2:
                result = planner.getDeckSlot(chosenIndex);
                break;
            case 3:
                result = planner.getDeckTarget(chosenIndex);
                break;
            case 4:
                // Action 4 only switches the scene state. With result still -1, no transition
                // starts.
                setScreenMode(5);
                break;
        }
        if (result != -1) {
            int target;
            if (deckTarget != -1) {
                target = planner.getCharacterNameId(deckTarget);
            } else {
                // 839 is the target used when no deckTarget was chosen.
                target = 839;
            }
            bindLabel(result, target);
        }
        updateActiveLabels();
    }

    public final boolean isActive() {
        if (state == 0
                || state == STATE_NULL_CHECK
                || state == STATE_RESTORE) {
            return false;
        }
        return true;
    }

    public final void beginPaint(int kind, int textId, int unitId) {
        DayPlanner planner = this.model;
        int[] keyBuffer = this.keyBuffer;
        int[] buffer = this.buffer;
        GameScene gameScene = this.catalog;
        planner.resetIdle();
        display.vibrate();
        actionType = kind;
        // setState(STATE_NULL_CHECK) saves activeItem and targets the animator. STATE_RESTORE
        // later puts it back, so the two must stay paired.
        setScreenMode(19);
        setState(STATE_NULL_CHECK);
        int imageFlags = 0;
        int secondary = -1;
        int primary = -1;
        switch (actionType) {
            case ACT_CARD:
                secondary = textId;
                imageFlags = 2048;
                break;
            case ACT_POTION:
                secondary = 813;
                imageFlags = 4096;
                break;
            case ACT_FORMULA:
                secondary = 812;
                imageFlags = 8192;
                break;
            case ACT_META:
                secondary = 814;
                imageFlags = 16384;
                break;
            case ACT_HP_BAR:
                secondary = 815;
                primary = textId;
                imageFlags = 32768;
                break;
            case ACT_FOOTER:
                secondary = 817;
                imageFlags = 65536;
                break;
            case ACT_INTRO:
                secondary = 818;
                primary = textId;
                imageFlags = 131072;
                break;
            case ACT_RESULT:
                secondary = 820;
                primary = textId;
                // ACT_INTRO and ACT_RESULT share flag 131072, so both take the tile-sprite path
                // below.
                imageFlags = 131072;
                break;
            // For a roll the item value is the top line and 822 is the fixed bottom line.
            case ACT_ROLL:
                secondary = planner.getItemValue(planner.getPhase());
                primary = 822;
                imageFlags = 262144;
                break;
        }

        TileRenderer.ensureModel(20);
        TileRenderer.ensureModel(19);
        // keyBuffer and buffer are reused by every load, so each cacheModel call comes straight
        // after its own load.
        if (imageFlags == 131072) {
            gameScene.loadSpriteSet(0, keyBuffer, buffer);
            TileRenderer.cacheModel(13, keyBuffer, buffer, 0);
            gameScene.loadSpriteSet(planner.getKind(this.shownCard), keyBuffer, buffer);
            TileRenderer.cacheModel(14, keyBuffer, buffer, 0);
        } else if (imageFlags == 4096) {
            gameScene.loadSpriteSet(0, keyBuffer, buffer);
            TileRenderer.cacheModel(17, keyBuffer, buffer, 0);
            gameScene.loadSpriteSet(unitId, keyBuffer, buffer);
            // ACT_POTION needs a unit with id unitId to exist.
            TileRenderer.cacheModel(18, keyBuffer, buffer, this.findSpriteById(unitId).getSlot());
        } else if (imageFlags == 32768) {
            gameScene.loadSpriteSet(0, keyBuffer, buffer);
            TileRenderer.cacheModel(22, keyBuffer, buffer, 0);
        } else {
            display.loadAllImages(imageFlags);
        }
        secondaryIndex = secondary;
        primaryIndex = primary;
        display.resetRows();
        selectedIndex = unitId;
    }

    private void setState(int val) {
        state = val;
        stateTicks = 0;
        switch (val) {
            case STATE_NULL_CHECK:
                savedFrame = activeItem;
                setInteractTarget(animator);
                break;
            case STATE_RESTORE:
                setInteractTarget(savedFrame);
                savedFrame = null;
                // 522240 is the sum of 2048 through 262144, which is every image flag beginPaint
                // loads. 456704 is the same sum without 65536, so mode two keeps the footer
                // images.
                int imageMask = 522240;
                if (isModeTwo()) {
                    imageMask = 456704;
                }
                display.releaseImages(imageMask, 0, -1);
                switch (actionType) {
                    case ACT_CARD:
                        display.startScene(1, -1);
                        break;
                    case ACT_FORMULA:
                        setScreenMode(5);
                        break;
                    case ACT_META:
                        // When cooldowns pass, opcode 827 is sent and STATE_META is entered
                        // instead of finishing.
                        if (!model.checkCooldowns()) {
                            setScreenMode(5);
                            break;
                        }
                        sendSkillOpcode(827);
                        setState(STATE_META);
                        break;
                    case ACT_FOOTER:
                        if (catalog.isTopLayer())
                            model.triggerEvent(87);
                        setScreenMode(5);
                        break;
                    default:
                        setScreenMode(5);
                        break;
                }
                break;
            default:
                break;
        }
        updateActiveLabels();
    }

    private void drawStatusBar(Graphics2 g, int sprite, Effect firstText, Effect secondText) {
        GameScreen screen = display;
        int screenWidth = screen.display.getWidth();
        int screenHeight = screen.display.getHeight();
        int actionType = this.actionType;
        int barOffset = 0;
        if (this.actionType == ACT_CARD) {
            // The card overlay sits a tenth of the screen height lower.
            barOffset = screenHeight / 10;
        }
        int x = screenWidth >> 1;
        int centerY = (screenHeight >> 1) + barOffset;
        TileRenderer.drawObjectAt(g, sprite, 0, x, centerY);
        int[] buf = super.argBuffer;
        if (firstText != null) {
            TileRenderer.getMarkerPos(buf, sprite, 0, 0);
            // Text goes one pixel below the sprite's marker position.
            screen.drawTextBuffer(firstText, 0, x + buf[0], centerY + 1 + buf[1], 17);
        }
        if (secondText != null) {
            TileRenderer.getMarkerPos(buf, sprite, 0, 1);
            screen.drawTextBuffer(secondText, 0, x + buf[0], centerY + 1 + buf[1], 17);
        }
        if (actionType == ACT_ROLL) {
            TileRenderer.getMarkerPos(buf, sprite, 0, 0);
            drawIcon(g, x + buf[0], centerY + buf[1], 0, true, 0);
            TileRenderer.drawObjectAt(g, sprite, 1, x, centerY);
        } else if (actionType == ACT_FOOTER) {
            int id = catalog.getLayerSprite();
            TileRenderer.getMarkerPos(buf, id, 0, 1);
            // The layer score sprite is shifted by its marker 1 so that marker lands on the
            // centre.
            TileRenderer.drawObjectAt(g, id, 0, x - buf[0], centerY - buf[1]);
        }
        if (state == STATE_ANIM) {
            if (secondaryIndex != -1) {
                // The top row is centred between the screen top and the sprite top. With a height
                // of 320, centerY 160 and a sprite 100 high, rowY = (160 - 50) / 2 = 55.
                int topBarHeight = (TileRenderer.getHeight(sprite, 0) >> 1);
                int rowY = centerY - topBarHeight;
                rowY >>= 1;
                // Kinds 3 (ACT_META) and 7 (ACT_RESULT) draw scrolling text instead of a fixed
                // row.
                if (actionType == 3 || actionType == 7) {
                    screen.drawScrolling(secondaryIndex, x, rowY);
                } else {
                    screen.drawRow(0, secondaryIndex, 0, super.colWidth, x,
                            rowY, 3);
                }
            }
            if (primaryIndex != -1) {
                int topBarHeight = (TileRenderer.getHeight(sprite, 0) >> 1);
                int offsetBarHeight = 34;
                // The bottom row is centred between the sprite bottom and the 34-pixel footer.
                // With a height of 320 and the sprite bottom at 210: 286 - ((286 - 210) >> 1) =
                // 248.
                int rowY = screenHeight - offsetBarHeight
                        - ((screenHeight - offsetBarHeight - (centerY + topBarHeight)) >> 1);
                screen.drawRow(0, primaryIndex, 0, super.colWidth, x,
                        rowY, 3);
            }
        }
    }

    /** Draws two columns of alternating sprites that sway along a sine curve and scroll with the overlayTime. */
    private void drawBackground(Graphics2 g, int sprite, int altSprite) {
        GameScreen screen = display;
        // The 34-pixel footer is left out of the drawing area.
        int screenHeight = screen.display.getHeight() - 34;
        int screenWidth = screen.display.getWidth();
        // The left column is centred at a sixth of the width and the right column mirrors it. Sway
        // is 15% of the width.
        int leftColumnX = screenWidth / 3 >> 1;
        int rightColumnX = screenWidth - leftColumnX;
        int drawRadius = screenWidth * 15 / 100;
        // Adding the taller sprite's height lets rows partly below the screen still be drawn.
        int drawHeight = screenHeight + Math.max(TileRenderer.getHeight(sprite, 0),
                TileRenderer.getHeight(altSprite, 0));
        // 5898240 is 90 << 16, so the scroll repeats every 90 pixels. That is two 45-pixel rows,
        // one of each sprite.
        int offsetX = -(overlayTime * 850 % 5898240);
        int rowSprite = sprite;
        // After half a period (45 pixels), the offset moves on by one row and the starting sprite
        // swaps, which keeps the alternation continuous.
        if (offsetX < -(5898240 >> 1)) {
            offsetX += 5898240 >> 1;
            rowSprite = altSprite;
        }
        // The angle shifts by 164709 for each 45 pixels scrolled, which is one row's step, so the
        // wave moves with the sprites.
        int angle = overlayTime * 125 % 411775 - FixedMath.divide(FixedMath.multiply(164709, -offsetX), 5898240 >> 1);
        for (int i = offsetX >> 16; i < drawHeight; i += 45) {
            int xOffset = FixedMath.multiply(drawRadius, FixedMath.cosine(angle));
            int destY = i;
            int spriteId = rowSprite;
            // For ACT_RESULT, sprite 105 is drawn 15 pixels above each altSprite.
            if (rowSprite == altSprite && actionType == 7) {
                TileRenderer.drawObjectAt(g, 105, 0, leftColumnX + xOffset, destY
                        - 15);
            }
            TileRenderer.drawObjectAt(g, spriteId, 0, leftColumnX + xOffset, destY);
            // 82354 is about half of 164709, so the right column's phase lags by half a row,
            // matching its 22-pixel offset.
            xOffset = FixedMath.multiply(drawRadius, FixedMath.cosine(angle + 82354));
            destY = i + 22;
            if (spriteId == altSprite && actionType == 7) {
                TileRenderer.drawObjectAt(g, 105, 0, rightColumnX + xOffset,
                        destY - 15);
            }
            TileRenderer.drawObjectAt(g, spriteId, 0, rightColumnX + xOffset, destY);
            angle += 164709;
            rowSprite = spriteId == sprite ? altSprite : sprite;
        }
    }

    public final void applySegmentMode(int segment) {
        DayPlanner model;
        int before = (model = this.model).getLevel(segment);
        model.growResource(segment);
        int after = model.getLevel(segment);
        // 777 stays when growResource left the level unchanged. It becomes 778 for a gain and 779
        // for reaching level 5.
        int status = 777;
        if (before != after) {
            status = after == 5 ? 779 : 778;
            // Segment 4 fires no event, and segment 5 fires one only on reaching level 5.
            switch (segment) {
                case 0:
                    model.triggerEvent(22);
                    if (after == 5) {
                        model.triggerEvent(97);
                    }
                    break;
                case 1:
                    model.triggerEvent(24);
                    if (after == 5) {
                        model.triggerEvent(98);
                    }
                    break;
                case 2:
                    model.triggerEvent(23);
                    if (after == 5) {
                        model.triggerEvent(95);
                    }
                    break;
                case 3:
                    model.triggerEvent(25);
                    if (after == 5) {
                        model.triggerEvent(96);
                    }
                    break;
                case 5:
                    if (after == 5) {
                        model.triggerEvent(99);
                    }
                    break;
                default:
                    break;
            }
        }
        // Reaching level 5 shows the card text and starts painting instead of walking.
        if (before != after && after == 5) {
            display.setSlotText(-11, 816, model.getCardCode(segment));
            beginPaint(4, -11, segment);
            return;
        }
        // A status walk runs only when the level was below 5 before growing. Status 779 never
        // reaches here because of the return above.
        if (before != 5) {
            startWalk(status, model.getCardCode(segment), 0);
        }
    }

    /**
     * Complete only while screenMode is 16.
     */
    public final boolean isComplete() {
        if (screenMode == 16) {
            return true;
        }
        return false;
    }

    public final void startFrame(int kind, Entity frame) {
        closeOpenLists();
        model.resetIdle();
        this.activeFrame = frame;
        this.climbState = kind;
        // All 24 sprite slots and icon offset rows are cleared before any mode reuses them, so
        // minigameSprites and spritePositions must hold at least 24 entries.
        for (int idx = 0; idx < 24; idx++) {
            this.minigameSprites[idx].stop();
            GameScreen.fillInts(this.spritePositions[idx], -1);
        }
        // Every mode plays with currentMode 20 except mode 6, which uses 0.
        int nextMode = 0;
        progress = 0;
        switch (kind) {
            case 0:
                {
                    nextMode = 20;
                    updateKind = 0;
                    int level = this.model.getLevel(0);
                    int scale = 655;
                    int slots = 2;
                    int budget;
                    // Level 0 or any unlisted level gives 2 buttons and budget 20000. Levels 1 and
                    // 3 use scale 983 instead of 655. Levels 4 and 5 give 4 buttons, the most that
                    // buttonLevels, shownLevels and markerFrames can hold.
                    switch (level) {
                        case 1:
                            budget = 30000;
                            scale = 983;
                            break;
                        case 2:
                            slots = 3;
                            budget = 30000;
                            break;
                        case 3:
                            slots = 3;
                            budget = 30000;
                            scale = 983;
                            break;
                        case 4:
                        case 5:
                            slots = 4;
                            budget = 40000;
                            break;
                        default:
                            budget = 20000;
                            break;
                    }
                    this.buttonCount = slots;
                    this.progressLimit = budget;
                    this.fillRate = scale;
                    // 1638400 is 25 << 16. Start values below are drawn between 25 << 16 and 75 <<
                    // 16 (4915200).
                    this.confirmDrop = 1638400;
                    this.highlightIndex = 0;
                    this.progress = 0;
                    for (int slot = 0; slot < this.buttonCount; slot++) {
                        int rand = GameScreen.randomRange(1638400, 4915200);
                        this.buttonLevels[slot] = rand;
                        this.shownLevels[slot] = rand;
                        // Slot sprites sit after the first buttonCount entries, at
                        // minigameSprites[buttonCount + slot].
                        this.minigameSprites[this.buttonCount + slot].setSequence(1333, 20);
                        this.markerFrames[slot] = (byte) GameScreen.randomRange(0, 3);
                    }
                    break;
                }
            case 1:
                {
                    nextMode = 20;
                    updateKind = 2;
                    this.leftHeld = false;
                    this.rightHeld = false;
                    this.activeFrame.freeze();
                    int roll;
                    // Higher levels widen the roll range. Levels 4 and 5 reroll once when the
                    // first roll is low and keep the second roll whatever it is.
                    switch (this.model.getLevel(2)) {
                        case 1:
                            roll = GameScreen.randomRange(46, 47);
                            break;
                        case 2:
                            roll = GameScreen.randomRange(46, 48);
                            break;
                        case 3:
                            roll = GameScreen.randomRange(46, 49);
                            break;
                        case 4:
                            if ((roll = GameScreen.randomRange(46, 50)) < 48) {
                                roll = GameScreen.randomRange(46, 50);
                            }
                            break;
                        case 5:
                            if ((roll = GameScreen.randomRange(46, 51)) < 49) {
                                roll = GameScreen.randomRange(46, 51);
                            }
                            // At level 5, a roll of 51 during the day becomes 49.
                            if (roll == 51 && this.model.isDaytime()) {
                                roll = 49;
                            }
                            break;
                        default:
                            roll = 46;
                            break;
                    }
                    this.prizeCard = roll;
                    int step;
                    int spread;
                    // Higher classes get a larger step and a narrower spread. 46 and any unlisted
                    // roll use step 32 and spread 32768.
                    switch (roll) {
                        case 47:
                            step = 39;
                            spread = 26214;
                            break;
                        case 48:
                            step = 45;
                            spread = 19660;
                            break;
                        case 49:
                            step = 52;
                            spread = 13107;
                            break;
                        case 50:
                            step = 58;
                            spread = 13107;
                            break;
                        case 51:
                            step = 65;
                            spread = 6553;
                            break;
                        default:
                            step = 32;
                            spread = 32768;
                            break;
                    }
                    this.leftMarkerSpeed = step;
                    this.leftMinMove = spread;
                    this.leftMeter = 0;
                    this.leftKnob = 65536;
                    // 131071 is (2 << 16) - 1.
                    this.leftMarker = GameScreen.randomRange(0, 131071);
                    this.primaryModel = this.minigameSprites[0];
                    this.primaryModel.setSequence(1338, 20);
                    this.effectIcon = this.minigameSprites[1];
                    this.effectIcon.setSequence(1341, 20);
                    this.updateLeftTarget();
                    break;
                }
            case 2:
                {
                    nextMode = 20;
                    GameScreen.randomRange(0, 4);
                    DataInputStream stream = null;
                    // Four rows of path codes, each prefixed by its length, then four extra bytes
                    done: {
                        failed: {
                            try {
                                try {
                                    // On IOException both tables are nulled and the stream is
                                    // closed through the failed block. Any other throwable closes
                                    // the stream and is rethrown. Failures while closing are
                                    // ignored on every path.
                                    stream = new DataInputStream(new ResourceStream(56));
                                    byte[][] bs = new byte[4][];
                                    for (int r = 0; r < 4; r++) {
                                        byte len;
                                        // Lengths are signed bytes, so a row holds at most 127
                                        // codes.
                                        byte[] row = new byte[len = stream.readByte()];
                                        for (int q = 0; q < len; q++) {
                                            row[q] = stream.readByte();
                                        }
                                        bs[r] = row;
                                    }
                                    this.codeLengths = bs;
                                    // The 4-byte buffer is allocated on first use and reused by
                                    // later calls.
                                    if (this.byteBuffer == null) {
                                        this.byteBuffer = new byte[4];
                                    }
                                    byte[] buf = this.byteBuffer;
                                    for (int r = 0; r < 4; r++) {
                                        buf[r] = stream.readByte();
                                    }
                                } catch (IOException e) {
                                    this.codeLengths = null;
                                    this.byteBuffer = null;
                                    break failed;
                                }
                            } catch (Throwable e) {
                                try {
                                    if (stream != null) {
                                        stream.close();
                                    }
                                } catch (Exception closeError) {}
                                throw e;
                            }
                            try {
                                stream.close();
                                break done;
                            } catch (Exception e) {
                                break done;
                            }
                        }
                        try {
                            if (stream != null) {
                                stream.close();
                            }
                        } catch (Exception e) {}
                    }
                    this.updateKind = 3;
                    // Fatigue adds a quarter of itself to a base rate of 65536. Fatigue 0 gives 10
                    // rounds, and fatigue 65536 gives 81920 * 10 >> 16 = 12.
                    int rate = (this.model.getResource(3) >> 2) + 65536;
                    this.dialogBox = this.minigameSprites[0];
                    // Levels below 3 use three rows and later levels use four. The same count
                    // sizes leftTracks.
                    int rows = this.model.getLevel(3) < 3 ? 3 : 4;
                    this.leftTrackCount = rows;
                    this.bonusRounds = rate * 10 >> 16;
                    this.progressLimit = this.bonusRounds;
                    this.leftOffset = 65536;
                    this.leftTracks = new short[rows][5];
                    int unit;
                    // unit is half the sprite width, since COLUMN_WEIGHTS[0] is 2, and rows sit
                    // four units apart. A 40-wide sprite gives unit 20 and rowStep 80.
                    int rowStep = (unit = TileRenderer.getWidth(1366, 0) / COLUMN_WEIGHTS[0]) << 2;
                    // Walk each row's codes to find its start, end and turn positions
                    for (int r = 0; r < rows; r++) {
                        byte[] codes = this.codeLengths[r];
                        short[] track = this.leftTracks[r];
                        int length = codes.length;
                        int px = 0;
                        int py = r * rowStep;
                        // Track layout: [0] and [1] hold start x and y, [2] and [3] end x and y,
                        // and [4] the x reached after the last code 1 or 2, which stays 0 when no
                        // such code appears.
                        track[0] = 0;
                        track[1] = (short) py;
                        for (int q = 0; q < length; q++) {
                            byte code = codes[q];
                            // Codes index the 8-entry step tables, so they must lie in 0 to 7.
                            // Code 0 moves x by two units, and code 3 moves y by -2 units with no
                            // x step.
                            px += COLUMN_WEIGHTS[code] * unit;
                            py += stepY[code] * unit;
                            if (code == 1 || code == 2) {
                                track[4] = (short) px;
                            }
                        }
                        track[2] = (short) px;
                        track[3] = (short) py;
                    }
                    // bonusTimer starts at 1 here, unlike the 600 used by block mode.
                    this.bonusTimer = 1;
                    this.dialogBox.setSequence(1359, 20);
                    break;
                }
            case 3:
                {
                    nextMode = 20;
                    updateKind = 1;
                    int period;
                    int panel;
                    int budget;
                    // Levels 4 and 5 share one row. Level 0 or any unlisted level gives the
                    // smallest panel and the largest budget, 45000.
                    switch (this.model.getLevel(1)) {
                        case 1:
                            period = 32768;
                            panel = 29491;
                            budget = 40000;
                            break;
                        case 2:
                            period = 39321;
                            panel = 39321;
                            budget = 40000;
                            break;
                        case 3:
                            period = 49152;
                            panel = 52428;
                            budget = 35000;
                            break;
                        case 4:
                        case 5:
                            period = 65536;
                            panel = 65536;
                            budget = 30000;
                            break;
                        default:
                            period = 32768;
                            panel = 19660;
                            budget = 45000;
                            break;
                    }
                    this.wobblePeriodA = period;
                    this.wobbleSizeA = panel;
                    this.progressLimit = budget;
                    this.cursorA = this.minigameSprites[1];
                    this.cursorA.setSequence(1326, 20);
                    int tile;
                    // The area is four tiles on each side, both taken from the tile width. Icons
                    // stay one icon size from every edge: a 32-wide tile and a 16-wide icon give x
                    // in 16 to 112.
                    int areaW = (tile = TileRenderer.getWidth(1324, 0)) << 2;
                    int areaH = tile << 2;
                    int iconW = TileRenderer.getWidth(1327, 0);
                    int iconH = TileRenderer.getHeight(1327, 0);
                    int minX = iconW;
                    int minY = iconH;
                    int maxX = areaW - iconW;
                    int maxY = areaH - iconH;
                    // Only spritePositions[2] to [6] are placed here.
                    for (int slot = 0; slot < 5; slot++) {
                        int[] icon;
                        (icon = this.spritePositions[slot + 2])[0] = GameScreen.randomRange(minX, maxX);
                        icon[1] = GameScreen.randomRange(minY, maxY);
                        icon[2] = 0;
                    }
                    this.layoutIcons();
                    this.cursorAX = 262144;
                    this.cursorAY = 262144;
                    this.lockedIconA = -1;
                    // Both costs scale linearly with wobblePeriodA, so they grow with the level.
                    this.wobbleTimeAX = FixedMath.multiply(1966, this.wobblePeriodA);
                    this.wobbleTimeAY = FixedMath.multiply(1638, this.wobblePeriodA);
                    this.wobbleAX = 0;
                    this.wobbleAY = 0;
                    this.progress = 0;
                    break;
                }
            case 4:
                {
                    nextMode = 20;
                    display.stopSound();
                    this.leftHeld = false;
                    this.rightHeld = false;
                    // Mode 4 uses fixed values with no level lookup and does not set updateKind.
                    this.rightMarkerSpeed = 32;
                    this.rightMinMove = 32768;
                    this.progressLimit = 40000;
                    this.rightMeter = 0;
                    this.rightKnob = 65536;
                    this.rightMarker = GameScreen.randomRange(0, 131071);
                    this.extraSprite = this.minigameSprites[0];
                    this.extraSprite.setSequence(1347, 20);
                    this.colorModel = this.minigameSprites[1];
                    this.colorModel.setSequence(1344, 20);
                    this.updateRightTarget();
                    break;
                }
            case 5:
                {
                    nextMode = 20;
                    updateKind = 5;
                    int period;
                    int panel;
                    int budget;
                    // Same level table as mode 3, applied to segment 5.
                    switch (this.model.getLevel(5)) {
                        case 1:
                            period = 32768;
                            panel = 29491;
                            budget = 40000;
                            break;
                        case 2:
                            period = 39321;
                            panel = 39321;
                            budget = 40000;
                            break;
                        case 3:
                            period = 49152;
                            panel = 52428;
                            budget = 35000;
                            break;
                        case 4:
                        case 5:
                            period = 65536;
                            panel = 65536;
                            budget = 30000;
                            break;
                        default:
                            period = 32768;
                            panel = 19660;
                            budget = 45000;
                            break;
                    }
                    this.wobblePeriodB = period;
                    this.wobbleSizeB = panel;
                    this.progressLimit = budget;
                    this.cursorB = this.minigameSprites[1];
                    this.cursorB.setSequence(1355, 20);
                    int tile;
                    int areaW = (tile = TileRenderer.getWidth(1352, 0)) << 2;
                    int areaH = tile << 2;
                    int iconW = TileRenderer.getWidth(1356, 0);
                    int iconH = TileRenderer.getHeight(1356, 0);
                    int minX = iconW;
                    int minY = iconH;
                    int maxX = areaW - iconW;
                    int maxY = areaH - iconH;
                    for (int slot = 0; slot < 5; slot++) {
                        int[] icon;
                        (icon = this.spritePositions[slot + 2])[0] = GameScreen.randomRange(minX, maxX);
                        icon[1] = GameScreen.randomRange(minY, maxY);
                        icon[2] = 0;
                    }
                    this.layoutIcons();
                    this.cursorBX = 262144;
                    this.cursorBY = 262144;
                    this.lockedIconB = -1;
                    // Both costs scale linearly with wobblePeriodB.
                    this.wobbleTimeBX = FixedMath.multiply(1966, this.wobblePeriodB);
                    this.wobbleTimeBY = FixedMath.multiply(1638, this.wobblePeriodB);
                    this.wobbleBX = 0;
                    this.wobbleBY = 0;
                    this.progress = 0;
                    break;
                }
            case 6:
                {
                    nextMode = 0;
                    cardSlot = animator.getCurrentAction();
                    // Pattern 57 is used only while count(0, 4) is zero. Otherwise a roll picks 58
                    // to 61, and any other result falls to 62.
                    switch (model.getStepCount(0, 4) == 0 ? 0 : GameScreen.randomRange(1, 5)) {
                        case 0:
                            this.loadLevelData(57);
                            break;
                        case 1:
                            this.loadLevelData(58);
                            break;
                        case 2:
                            this.loadLevelData(59);
                            break;
                        case 3:
                            this.loadLevelData(60);
                            break;
                        case 4:
                            this.loadLevelData(61);
                            break;
                        default:
                            this.loadLevelData(62);
                            break;
                    }
                    int right;
                    // Shift binds looser than minus, so this is ((width - 10) - 10) * 2 / 55. A
                    // 240-wide scene gives right = 230 and colStep = 440 / 55 = 8.
                    int colStep = ((right = this.width - 10) - 10 << 1) / 55;
                    int rowH = this.height / 32;
                    // This centres the 32-row grid vertically: height 300 gives rowH 9, uses 288
                    // and leaves top 6.
                    int top = (this.height - (rowH << 5)) / 2;
                    // -1 makes stage 2 skip applySegmentMode and makes stage 3 walk 1043 in place
                    // of 775.
                    this.updateKind = -1;
                    this.blockModel = this.minigameSprites[0];
                    int total = this.blockTotal;
                    this.markerCount = total;
                    // Rounds start at 10 and rise with the count. Count 0 gives 65536 * 10 >> 16 =
                    // 10, and count 4 gives (81920 + 65536) * 10 >> 16 = 22.
                    this.rightBonusRounds = (((this.model.getStepCount(0, 1) * 5 << 16) / 4 >> 2) + 65536) * 10 >> 16;
                    this.progressLimit = this.rightBonusRounds;
                    this.scrollSpeed = 32768;
                    this.barBounds = new short[total][5];
                    // Blocks with a negative sign start at the right edge and move left
                    for (int blk = 0; blk < total; blk++) {
                        byte[] codes = this.blockCodes[blk];
                        short[] bounds = this.barBounds[blk];
                        int length = codes.length;
                        int dir = 1;
                        int px;
                        if (this.blockSigns[blk] < 0) {
                            px = right;
                            dir = -1;
                        } else {
                            px = 10;
                        }
                        // Rows come from blockOffsets, in rowH units below the top margin.
                        int py = this.blockOffsets[blk] * rowH + top;
                        // Same layout as leftTracks, except x steps are mirrored for blocks with a
                        // negative sign.
                        bounds[0] = (short) px;
                        bounds[1] = (short) py;
                        for (int q = 0; q < length; q++) {
                            byte code = codes[q];
                            px += gridStepX[code] * colStep * dir;
                            py += gridStepY[code] * rowH;
                            if (code == 1 || code == 2) {
                                bounds[4] = (short) px;
                            }
                        }
                        bounds[2] = (short) px;
                        bounds[3] = (short) py;
                    }
                    this.rightBonusTimer = 600;
                    this.blockModel.setSequence(1371, 20);
                    break;
                }
            default:
                break;
        }
        // currentMode is written only after the mode's setup, and stage 0 then runs at once.
        currentMode = nextMode;
        setScreenMode(16);
        advanceStage(0);
    }

    private void advanceStage(int stage) {
        GameScene catalog = this.catalog;
        DayPlanner model = this.model;
        // mapState records every stage entered, including stages with no case below.
        this.mapState = stage;
        int handled = 0;
        switch (stage) {
            case 0:
                if (climbState == 1) {
                    int x = this.animator.getX();
                    int y = this.animator.getY();
                    int cx = catalog.tileToScreenX(x, y);
                    int cy = catalog.tileToScreenY(x, y);
                    // Opcode 5 frames put the camera 50 right of the animator's screen position,
                    // others 10 left. The result is stored shifted left by 16 in both base and
                    // camera.
                    if (activeFrame != null && activeFrame.getOpcode() == 5) {
                        cx += 50;
                    } else {
                        cx -= 10;
                    }
                    activeItem = null;
                    cursorGoalX = cx << 16;
                    cursorPosX = cursorGoalX;
                    cursorGoalY = cy << 16;
                    cursorPosY = cursorGoalY;
                    break;
                }
                setInteractTarget(this.animator);
                break;
            case 1:
                // climbState 0 to 3 send actions 2 to 5, and 4 to 6 send 17 to 19.
                switch (climbState) {
                    case 0:
                        showTip((byte) 2);
                        break;
                    case 1:
                        showTip((byte) 3);
                        break;
                    case 2:
                        showTip((byte) 4);
                        break;
                    case 3:
                        showTip((byte) 5);
                        break;
                    case 4:
                        showTip((byte) 17);
                        break;
                    case 5:
                        showTip((byte) 18);
                        break;
                    case 6:
                        showTip((byte) 19);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                setInteractTarget(activeFrame);
                setScreenMode(5);
                // updateKind numbers segments differently from climbState: climbState 1 grows
                // segment 2, 2 grows 3 and 3 grows 1. Mode 6 sets -1 so no segment grows, and mode
                // 4 leaves whatever value the previous frame set.
                if (updateKind != -1) {
                    applySegmentMode(updateKind);
                }
                switch (climbState) {
                    case 0:
                        {
                            model.triggerEvent(43);
                            int pick;
                            // Picks 0, 9 and 6 add events 44, 46 and 45. Any other pick adds only
                            // event 43.
                            if ((pick = model.getLastPick()) == 0) {
                                model.triggerEvent(44);
                                break;
                            }
                            if (pick == 9) {
                                model.triggerEvent(46);
                                break;
                            }
                            if (pick == 6) {
                                model.triggerEvent(45);
                            }
                            break;
                        }
                    case 1:
                        activeFrame.unfreeze();
                        model.triggerEvent(37);
                        // Only classes 46, 48 and 49 add a specific event, but the card is added
                        // for every class.
                        if (prizeCard == 48) {
                            model.triggerEvent(38);
                        } else if (prizeCard == 49) {
                            model.triggerEvent(39);
                        } else if (prizeCard == 46) {
                            model.triggerEvent(40);
                        }
                        model.addCard(prizeCard, 1);
                        setPickup(prizeCard, 1, 362, 735);
                        break;
                    case 2:
                        model.triggerEvent(41);
                        activeFrame.stopAttack();
                        break;
                    case 3:
                        activeFrame.stopSecondary();
                        break;
                    case 4:
                        this.animator.finishDirect();
                        startWalk(1031, 989, 0);
                        break;
                    case 5:
                        {
                            model.triggerEvent(64);
                            int last = model.getLastPickB();
                            model.addCard(this.catalog.getNpcId(last), 1);
                            this.animator.finishDirect();
                            break;
                        }
                    case 6:
                        selectOption(true);
                        this.animator.finishDirect();
                        startWalk(1042, 774, 0);
                        break;
                    default:
                        break;
                }
                handled = 1;
                break;
            case 3:
                if (climbState == 1) {
                    activeFrame.unfreeze();
                } else if (climbState == 6) {
                    selectOption(false);
                    this.animator.finishDirect();
                }
                setInteractTarget(activeFrame);
                // A 5% roll in climbState 2 ends here with the skill opcode, skipping the walk and
                // the final events. climbState 4 and 5 below also leave handled at 0.
                if (climbState == 2 && GameScreen.randomPercent() < 5) {
                    sendSkillOpcode(828);
                    break;
                }
                if (climbState == 4) {
                    this.animator.finishDirect();
                    startWalk(1030, 989, 0);
                    break;
                }
                if (climbState == 5) {
                    this.animator.finishDirect();
                    startWalk(1050, 1048, 0);
                    break;
                }
                this.animator.cancel();
                this.animator.queueAction(8, (Entity) null);
                if (updateKind != -1) {
                    startWalk(775, 774, 0);
                } else {
                    startWalk(1043, 774, 0);
                }
                handled = 1;
                break;
            case 4:
                // climbState 4 and 6 stop the sound and tick the animator instead of cancelling
                // it. Every path walks 776 and resets currentMode.
                if (climbState != 4 && climbState != 6) {
                    if (climbState == 1) {
                        activeFrame.unfreeze();
                    }
                    currentMode = 0;
                    setInteractTarget(activeFrame);
                    this.animator.cancel();
                    startWalk(776, 774, 0);
                    handled = 1;
                    break;
                }
                display.stopSound();
                currentMode = 0;
                this.animator.finishDirect();
                startWalk(776, 774, 0);
                handled = 1;
                break;
            // Stages 5, 9 and 12 all zero stateTicks and restart sprite 0 on sequence 1379.
            case 5:
                stateTicks = 0;
                minigameSprites[0].setSequence(1379, 4);
                break;
            case 7:
                {
                    Unit unit;
                    (unit = this.animator).clearFlags(128);
                    unit.setPose(22);
                    break;
                }
            case 8:
                {
                    Unit unit;
                    (unit = this.animator).clearFlags(128);
                    unit.setPose(isLeftAligned() ? 26 : 23);
                    break;
                }
            case 9:
                stateTicks = 0;
                minigameSprites[0].setSequence(1379, 4);
                break;
            case 12:
                stateTicks = 0;
                minigameSprites[0].setSequence(1379, 4);
                break;
            default:
                break;
        }
        // Only stages 2, 3 and 4 can set handled. climbState 0 then returns after event 9, and
        // climbState 1 fires event 8.
        if (handled != 0) {
            switch (climbState) {
                case 0:
                    model.triggerEvent(9);
                    return;
                case 1:
                    model.triggerEvent(8);
                    break;
                default:
                    break;
            }
        }
    }

/* private helpers */
	private void paintPanel(Graphics2 g){
        // cache
        final GameScreen o = this.display;

       
        TileRenderer.drawObjectAt(g, 1285, 0, 0, 34);
        
        final int bottomHeight = TileRenderer.getHeight(1308, 0);
        // The display height is reduced by 34 at the top, 34 at the bottom and the bottom piece.
        // Height 320 with a 40-pixel piece gives 212.
        final int h = o.display.getHeight() - 34 - 34 - bottomHeight;
        TileRenderer.drawObjectAt(g, 1286, 0, 0, h);
        // Stored for the button layout and the track seeking.
        this.panelY = 34;
        this.panelHeight = h;

       
        this.drawDragBar(g);     

        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();
       
        int xx = o.display.getWidth() >> 1;
        int yy = 17 - TileRenderer.getHeight(1379, 0);
        
        // The bar spans the screen width less 20 pixels on each side, centred. At width 240 it is
        // 200 wide and starts at x 20.
        final int wide = o.display.getWidth() - (20 << 1);
        final int halfWide = wide >> 1;
        xx -= halfWide;

        g.setClip(xx, clipY, wide, clipH);    
        TileRenderer.drawObjectAt(g, 1378, 0, xx, yy);
        // Fill width scales with progress/progressLimit, so 500 of 2000 on a 200-wide bar gives 50.
        // progressLimit must be nonzero and progress*wide must fit in an int.
        g.setClip(xx, clipY, (progress * wide) / progressLimit, clipH);

        // In stage 5 the animation in slot 0 replaces the static cap.
        if(this.mapState == 5){
            TileRenderer.drawPlaced(g, this.minigameSprites[0], xx, yy);
        } else {
            TileRenderer.drawObjectAt(g, 1379, 0, xx, yy);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private int allocateSprite(int spriteId, int x, int y, int loopMode){
        int slotID = -1;
        final Animation[] sprites = this.minigameSprites;
        // The first idle slot among all 24 is used, including slot 0 and the panel slots. It
        // returns -1 when every slot is playing.
        for(int i = 0; i < 24; ++i){
            if(!sprites[i].isPlaying()){
                slotID = i;
                break;
            }
        }

        // no free slot: nothing is spawned
        if(slotID != -1){
            Animation a = sprites[slotID];
            a.setSequence(spriteId, loopMode);
            int[] offs = this.spritePositions[slotID];

            offs[0] = x;
            offs[1] = y;
            // -1 means not on a track; the queue methods overwrite it after a successful
            // allocation. Positions are stored as given, so track sprites hold 16.16 values and
            // panel sprites hold plain pixels.
            offs[2] = -1;
        }

        return slotID;
    }

    private void paintSprites(Graphics2 g, int firstSprite, int x, int y){
        for(int i = firstSprite; i < 24; ++i){
            Animation spr = minigameSprites[i];
            if(spr.isPlaying()){
                int[] pos = this.spritePositions[i];
                spr.draw(g, pos[0] + x, pos[1] + y, false);
            }
        }
    }

    
    private void paintSpritesOffset(Graphics2 g, int x, int y){
   	 for(int i = 1; i < 24; ++i){
            Animation spr = minigameSprites[i];
            if(spr.isPlaying()){
                int[] pos = this.spritePositions[i];
                // Positions here are 16.16, and >>16 drops the fraction. Slot 0 is skipped.
                spr.draw(g, (pos[0] >> 16) + x ,(pos[1] >> 16) + y , false);
            }
       }
    }

    private void tickSprites(int delta, int firstSprite){
        for(int i = firstSprite; i < 24; ++i){
            this.minigameSprites[i].advance(delta);
        }
    }

    private static void fillTiles(Graphics2 g, int x, int y, int w, int h, int objectID){
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();

        g.setClip(x, y, w, h);    

        final int tw = TileRenderer.getWidth(objectID, 0);
        final int th = TileRenderer.getHeight(objectID, 0);

        // Tiles start at the top left, and the last row and column may run past w and h. Tile
        // width and height must be positive or the loops never end.
        for(int yy = 0; yy < h; yy += th){
            for(int xx = 0; xx < w; xx += tw){
                TileRenderer.drawObjectAt(g, objectID, 0, x + xx, y + yy);
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void updateButtonGame(int delta){
        // Slots below panelCount are advanced one by one in the loop below; starting here keeps
        // them from being advanced twice.
        tickSprites(delta, buttonCount);

        if(mapState == 5){
            this.minigameSprites[0].advance(delta);
            // Stage 5 lasts until stateTicks passes 3200.
            if(this.stateTicks > 3200){
                advanceStage(2);
            }
            return;
        }
        if(mapState == 6){
            // Stage 6 waits until the sprite placed at lock time has stopped; with no slot free
            // then (-1) there is nothing to wait for.
            if(lockedSlot == -1 || !this.minigameSprites[lockedSlot].isPlaying()){
                advanceStage(3);
            }
            return;
        }

       
        progress += delta;
        // progress runs against progressLimit. Once it passes, the stage moves to 5 and the buttons
        // stop updating.
        if(progress > progressLimit){
            advanceStage(5);
            return;
        }

        final int halfWidth = (width >> 1);
        final int widthOfOneButton = TileRenderer.getWidth(1331, 0) + (20 << 1);
        final int y = TileRenderer.getHeight(1332, 0);
        // These are the centres of panelCount buttons in a row around the middle. With width 240,
        // a tile width of 40 (button 80) and two panels: 120 - 80 + 40 = 80, then 160.
        int buttonPosX = 0 + halfWidth - (((widthOfOneButton * buttonCount) >> 1)) + (widthOfOneButton >> 1);
        // This is half of panel bottom plus button height. With 34 + 212 + 30 it gives 138.
        int buttonPosY = (panelY + panelHeight + y) >> 1; 

        final int[] offs = this.offsets;

        for(int i = 0; i < buttonCount; ++i){
            // handle look of 'button'
            int count = buttonLevels[i];		

            int spriteIndex = 42;
            int eye = 1335;

            // A count only rises once it is above zero; a zero count stays zero.
            if(count > 0){
                count += delta * fillRate;
                buttonLevels[i] = count;
            }

            // Counts are 16.16: 1638400 is 25.0, 4915200 is 75.0 and 6553600 is 100.0. Below 25
            // uses sprite 40, below 75 uses sprite 41 with eye 1334, and up to 100 uses sprite 42.
            // Above 100 the sprites are left unchanged.
            if(count <= 6553600){
                if(count < 1638400){
                    spriteIndex = 40;
                } else if(count < 4915200){
                    spriteIndex = 41;
                    eye = 1334;
                }

                Animation spr = minigameSprites[i];
                spr.setSequence(spriteIndex, 4);

                if(spr.advance(delta)){
                    if(spr.getMarkerPos(offs, 0)){
                        allocateSprite(53, buttonPosX + offs[0], buttonPosY + offs[1], 16);
                    }
                }

                minigameSprites[buttonCount + i].setSequence(eye, 4);

            }

            shownLevels[i] = Scene.approach(shownLevels[i], count, delta, 8);
            int hp = shownLevels[i];
            // A count past 100.0 or a bar below 1.0 locks the panel and ends the stage. The loop
            // continues, so later panels are still handled this frame.
            if(count > 6553600 || hp < 65536){
                // offs is passed to getMarkerPos, and its first two entries are then used as the
                // offset from the button centre.
                TileRenderer.getMarkerPos(offs, 1332, 0, 0);

                this.lockedSlot = allocateSprite(1330, buttonPosX + offs[0], buttonPosY + offs[1], 16);
                
                display.vibrate();
                advanceStage(6);
            }

            buttonPosX += widthOfOneButton;
        }
    }

    private boolean isLeftAligned(){  
        // 65536 is 1.0 in 16.16, so this is true only at exactly full scale.
        if(this.leftMeter == 65536){
           return true;
        }
        
        return false;
    }

    private boolean isLeftInRange(){
       
        // 26214 is just under 0.4 in 16.16.
        if(Math.abs(this.leftKnob - this.leftMarker) < 26214){
           return true;
        }
       
        return false;
               
    }

    // pick a new target at a random distance, turning back where the range would be left
    private void updateLeftTarget(){
        final int prevTarget = this.leftMarker;

        final int middle = 65536 << 1;
        final int distance = Math.max(prevTarget, middle - prevTarget);
        final int raw = GameScreen.randomRange(leftMinMove, distance);
        boolean neg = false;

        // Targets stay in 0..131072, which is 0..2.0. distance is the larger gap to either end, so
        // as long as randomRange stays within its bounds the step fits one way. The code goes down
        // when going up would pass 2.0; otherwise it goes down only if the result stays at or
        // above 0 and a 50% roll passes. For example, prev 100000 and raw 50000: 100000 > 81072,
        // so the new target is 50000.
        if(prevTarget > middle - raw){
            neg = true;
        } else {
            neg = prevTarget >= raw && GameScreen.randomPercent() < 50;
        }

        // The old target becomes the start of the new move.
        this.leftMarkerFrom = prevTarget;
        this.leftMarkerTo = prevTarget + (neg ? -raw : raw);
    }

    final boolean isRightAligned(){
        if(this.rightMeter == 65536){
           return true;
        }
        
        return false;
    }

   
    private boolean isRightInRange(){
       
        if(Math.abs(this.rightKnob - this.rightMarker) < 26214){
           return true;
        }
       
        return false;
               
    }

    private void updateRightTarget(){
        final int prevTarget = this.rightMarker;

        final int middle = 65536 << 1;
        final int distance = Math.max(prevTarget, middle - prevTarget);
        final int rawMin = this.rightMinMove;
        final int rawMax = distance;

        final int rawTarget = GameScreen.randomRange(rawMin, rawMax);
        boolean neg = false;

        if(prevTarget > middle - rawTarget){
            neg = true;
        } else {
            neg = prevTarget >= rawTarget && GameScreen.randomPercent() < 50;
        }

        this.rightMarkerFrom = prevTarget;
        this.rightMarkerTo = prevTarget + (neg ? -rawTarget : rawTarget);
    }

    
   
   
   private void updateLeftTrackGame(int delta){
            switch(this.mapState){
                case 1:
                    this.dialogBox.advance(delta);
                    int speedStat = this.model.getResource(3) / 5;
                    if(!this.dialogBox.isPlaying()){
                        this.dialogBox.setSequence(1359, 20);

                        // queue a sprite on the track under the current offset
                        int sectionSize = 131072 / leftTrackCount;
                        // The range 0..131072 is split into equal sections. With 4 tracks each
                        // section is 32768, and a leftOffset of 131072 gives 4, which is clamped
                        // to the last index 3. leftTrackCount must be positive.
                        int leftAlign = Math.min(this.leftOffset / sectionSize, leftTrackCount - 1);
                        // Sprites queued here start at the track end and travel back toward the
                        // start, with the flip bit set.
                        this.queueLeftSprite(GameScreen.indexOfByte(leftAlign, byteBuffer), true);
                    }
                    tickSprites(delta, 1);

                    if(this.dialogBox.isLooping()){
            
                        // Holding both keys cancels out. The offset moves 65 per time unit, so a
                        // full sweep of 131072 takes about 2016 units.
                        int dir = (downHeld ? 65 : 0);
                        dir += (upHeld ? -65 : 0);
            
                        int selector = leftOffset + (delta * dir);
     
                        if(selector < 0){
                             selector = 0;
                        } else if(selector > 131072){
                             selector = 131072;
                        }
            
                        leftOffset = selector;
                    }

                    boolean bitsLeft = false;				
                    /*update movement*/
                    for(int i = 1; i < 24; ++i){
                        Animation spr = minigameSprites[i];
                        if(spr.isPlaying()){
                            bitsLeft = true;

                            int[] offsets = this.spritePositions[i];
                            int info = offsets[2];
                            if(info != -1){
                                // valid
                                boolean flippedY = (info & 0x10000) != 0;
                                int trackID = info & 0xffff;
                                short[] track = this.leftTracks[trackID];
    
                                int startX;
                                int startY;
                                int endX;
                                int endY;
    
                                if(flippedY){
                                    startX = track[2] << 16;
                                    startY = track[3] << 16;
                                    endX = track[0] << 16;
                                    endY = track[1] << 16;
                                } else {
                                    startX = track[0] << 16;
                                    startY = track[1] << 16;
                                    endX = track[2] << 16;
                                    endY = track[3] << 16;
                                }
        
                                // intersection, relative to others
                                final int intersectionX = track[4] << 16;
        
                                // A track is an L-shaped path: [0],[1] are the start, [2],[3] the
                                // end and [4] the x of the turn. A sprite moves along x until it
                                // sits exactly on the turn x, then along y, then along x to the
                                // end. The exact equality test works only because overshoots below
                                // are clamped onto intersectionX.
                                int dx;
                                int dy;
    
                                int curX = offsets[0];
                                int curY = offsets[1];
        
                                int distanceRaw;
                                final int SPEED_BASE = 1310;
    
                                // entering intersection; if not entered, they seek x first etc..
                                if(curX == intersectionX){
                                    dx = 0;
                                    dy = FixedMath.sign(endY - startY);
                                } else {
                                    dx = FixedMath.sign(endX - startX);
                                    dy = 0;
                                }
    
                                // 1310*delta is scaled by 65536 plus half of speedStat, which is
                                // 1.0 plus speedStat/2 in 16.16. With delta 16 the base step is
                                // 20960, about 0.32 pixel.
                                distanceRaw = FixedMath.multiply(SPEED_BASE * delta, 65536 + (speedStat >> 1));
    
                                if(!flippedY){
                                    // Sprites queued at a track start move at three quarters of
                                    // that speed, and on track 3 at one quarter. Sprites sent back
                                    // from the end keep full speed.
                                    distanceRaw = distanceRaw * 3 / 4;
                                    if(trackID == 3){
                                        distanceRaw /= 3;
                                    }
                                }
    
                                int newX = curX + (dx * distanceRaw);
                                int newY = curY + (dy * distanceRaw);
    
                                // The turn test runs first, so a step long enough to pass both the
                                // turn and the end stops at the turn.
                                if((dx > 0 && curX < intersectionX && newX > intersectionX) || (dx < 0 && curX > intersectionX && newX < intersectionX)){	
        
                                    // force stop
                                    newX = intersectionX;
	
                                } else if((dx > 0 && curX < endX && newX >= endX) || (dx < 0 && curX > endX && newX <= endX)){
                                    // stop moving!
                                    spr.stop();
                                    // bit done!
                                    display.vibrate();
                                    // Any sprite reaching its end finishes the stage and returns
                                    // at once, so sprites later in the slot order are not moved
                                    // this frame.
                                    advanceStage(3);
                                    return;

                                } else if((dy > 0 && curY < endY && newY >= endY) || (dy < 0 && curY > endY && newY <= endY)){
    
                                    // Snap onto the end y, then push x one unit past the turn so
                                    // curX no longer equals intersectionX. Without the push the
                                    // next frame would take the vertical branch again and run past
                                    // endY, because the overshoot test needs curY to still be
                                    // short of endY.
                                    newY = endY;
    
                                    // force forward
                                    newX = intersectionX + FixedMath.sign(endX - startX);
                                }

                                // collision checking with other sprites on the same track
                                for(int j = 1; j < 24; ++j){
                                    Animation other = minigameSprites[j];
                                    int[] otherOffsets;
                                    if(j != i && other.isPlaying() && (( otherOffsets = this.spritePositions[j])[2] & 0xffff) == trackID){
                                        final int rangeX = Math.abs(otherOffsets[0] - newX);
                                        final int rangeY = Math.abs(otherOffsets[1] - newY);
            
                                        // Manhattan distance under 196608, which is 3.0 in 16.16.
                                        // Only the track id is compared and the flip bit is masked
                                        // off, so sprites heading opposite ways on one track meet.
                                        // A sprite already off its track (info -1, masked to
                                        // 0xffff) matches no track id below 0xffff.
                                        if(rangeX + rangeY < 98304 + 98304){
                                            final int COLLISION_TAG = 1364;
	
                                            // tag both
                                            spr.setSequence(COLLISION_TAG, 16);
                                            // Info -1 takes the sprite out of movement, but it
                                            // still counts as alive until its sequence stops, so
                                            // the stage cannot end before the tag animation has
                                            // finished.
                                            offsets[2] = -1;
                                            other.stop();
                                            otherOffsets[2] = -1;
                                        }
                                    }
                                }

                                offsets[0] = newX;
                                offsets[1] = newY;
                            }
                        }
                    }

                    // spawn the remaining rounds on a timer
                    if(this.bonusRounds > 0){
                        this.bonusTimer -= delta;
                        if(this.bonusTimer <= 0){
                            this.queueLeftSprite(GameScreen.randomRange(0, this.leftTrackCount - 1), false);
                            --this.bonusRounds;
                            ++progress;
                            // The next spawn comes after 1000 plus up to 5000*(1.0 - speedStat/2).
                            // A speedStat of 0 gives up to 5000 and 65536 up to 2500. Above 131072
                            // the upper bound turns negative.
                            this.bonusTimer = 1000 + GameScreen.randomRange(0, (5000 * (65536 - (speedStat >> 1))) >> 16);
                            return;
                        }
                        // While rounds remain, the stage cannot finish even when no sprite is
                        // alive.
                        break;
                    }
                    if(!bitsLeft){
                        // all done
                        advanceStage(2);
                    }
                    break;
                default:
                    break;
            }
    }

    private void queueLeftSprite(int trackID, boolean repeat){
        int spriteType;
        short[] track = this.leftTracks[trackID];
        short left;
        short top;
        if(repeat){
            left = track[2];
            top = track[3];
            spriteType = 1363;
        } else {
            left = track[0];
            top = track[1];
            spriteType = 1361;
        }
        int slot = allocateSprite(spriteType, left << 16, top << 16, 20);
        if(slot != -1){
            // Bit 16 marks a sprite sent from the track end, so track ids must stay below 65536 to
            // keep the flag and the id apart. The id is written only if a slot was free.
            this.spritePositions[slot][2] = trackID | (repeat ? 65536 : 0);
        }
    }

    
    private void loadLevelData(int levelID){
        
        ResourceStream stream = null;

        try {
            stream = new ResourceStream(levelID);

            // Stream order is: the block count; then per block an offset, a sign and a length
            // followed by that many data bytes; then a marker count with four bytes per marker;
            // and last, one extra byte per block.
            final int n = this.blockTotal = stream.read();

            {
                
                byte[][] chunkMap = new byte[n][];
                this.blockSigns = new byte[n];
                this.blockOffsets = new short[n];
                for(int i = 0; i < n; ++i){
                    this.blockOffsets[i] = (short) (stream.read());
                    this.blockSigns[i] = (byte) (stream.read());
                    final int dataLen;
                    byte[] data = new byte[dataLen = stream.read()];
                    for(int j = 0; j < dataLen; ++j){
                        data[j] = (byte) (stream.read());
                    }
                    chunkMap[i] = data;
                }
                this.blockCodes = chunkMap;
            }

            // levelExtra is sized here but filled last, after the markers, to match the stream
            // order.
            this.levelExtra = new byte[this.blockTotal];

            {
                // four bytes per marker
                byte[] data = new byte[stream.read() << 2];
                for(int i = 0; i < data.length; ++i){
                    data[i] = (byte) (stream.read());
                }

                {
                    final int len;
                    this.pinMarkers = new ByteQuad[len = data.length / 4];
                    for(int i = 0; i < len; ++i){
                        ByteQuad q;
                        q = this.pinMarkers[i] = new ByteQuad();

                        q.first = data[(i << 2)];
                        q.second = data[(i << 2) + 1];
                        q.third = data[(i << 2) + 2];
                        q.fourth = data[(i << 2) + 3];
                    }
                }
            }


            {
                final byte[] extra = this.levelExtra;
                for(int i = 0; i < extra.length; ++i){
                    extra[i] = (byte) (stream.read());
                }
            }
            
        } catch(IOException e){
            // Only these two are cleared on a read error. blockTotal, blockSigns, blockOffsets and
            // pinMarkers may already hold partial data, so test blockCodes for null before use.
            this.blockCodes = null;
            this.levelExtra = null;
            
        } finally {
            // Close errors are ignored so they cannot replace the outcome of the load.
            try {
                if(stream != null){
                    stream.close();
                }
            } catch(Exception e){ }
        }
    }

    private void updateRightTrackGame(int delta){
            switch(this.mapState){
                case 1:
                    this.blockModel.advance(delta);
                    if(!this.blockModel.isPlaying()){
                        // rightFlag (0 or 16384) is ORed into the sequence id, so the idle loop
                        // matches the side last sought.
                        this.blockModel.setSequence(1371 | this.rightFlag, 20);
                    }
                    tickSprites(delta, 1);

                    if(this.blockModel.isLooping()){
            
                        // pick the nearest track in the pressed direction; the choice is kept until released
                        int dir = 0;
                        // leftDir latches the first direction pressed: -1 means free, 0 down, 1
                        // the other key. It resets only when both keys are up, so holding a key
                        // seeks once rather than every frame. Pressing both keys together never
                        // seeks.
                        if(!this.downHeld && !this.upHeld){
                            this.leftDir = -1;
                        }
                        if(this.leftDir == -1){
                            if(this.downHeld && !this.upHeld){
                                dir = 1;
                                this.leftDir = 0;
                            }
                            if(this.upHeld && !this.downHeld){
                                dir = -1;
                                this.leftDir = 1;
                            }
                            if(this.leftDir != -1){
                                int y = TileRenderer.getWidth(1366, 0);
                                int boardHeight = this.panelHeight - this.panelY;
                                int yy = this.panelY;
                                int hintBest = -1;
                                int hintDist = 0;
                                // The current position in pixels is panelY plus scrollSpeed, a
                                // 16.16 fraction, of boardHeight.
                                int velocityY = yy + FixedMath.multiply(boardHeight, FixedMath.divide(this.scrollSpeed, 65536));
                                for(int i = 0; i < this.blockTotal; ++i){
                                    int sy = this.barBounds[i][3];
                                    // A candidate must lie more than 2 pixels beyond the current
                                    // position in the pressed direction, so the bar already
                                    // selected is skipped.
                                    if((sy < velocityY - 2 && dir < 0) || (sy > velocityY + 2 && dir > 0)){
                                        int dist = sy - velocityY;
    
                                        if(dist < 0){
                                            dist = -dist;
                                        }

                                        // best diff
                                        if(hintBest == -1 || dist < hintDist){				
                                            hintDist = dist;
                                            hintBest = i;
                                        }
                                    }
                                }
                                if(hintBest != -1){
                                    y = this.barBounds[hintBest][3] - yy;
                                    // The chosen bar is stored as a 16.16 fraction of the board.
                                    // With panelY 34, panelHeight 212 and bar y 123 this is
                                    // (89<<16)/178 = 32768, or 0.5. boardHeight must be nonzero.
                                    this.scrollSpeed = (y << 16) / boardHeight;
                                }
                            }
                        }
                    }

                    boolean bitsLeft = false;					
                    /*update movement*/
                    for(int i = 1; i < 24; ++i){
                        Animation spr = minigameSprites[i];
                        if(spr.isPlaying()){
                            bitsLeft = true;

                            int[] offsets = this.spritePositions[i];
                            int info = offsets[2];
                            if(info != -1){
                                // valid
                                boolean flippedY = (info & 0x10000) != 0;
                                int trackID = info & 0xffff;
                                
                                short[] track = this.barBounds[trackID];
    
                                int startX;
                                int startY;
                                int endX;
                                int endY;
    
                                if(flippedY){
                                    startX = track[2] << 16;
                                    startY = track[3] << 16;
                                    endX = track[0] << 16;
                                    endY = track[1] << 16;
                                } else {
                                    startX = track[0] << 16;
                                    startY = track[1] << 16;
                                    endX = track[2] << 16;
                                    endY = track[3] << 16;
                                }
        
                                // intersection, relative to others
                                final int intersectionX = track[4] << 16;
        
                                int dx;
                                int dy;
    
                                int curX = offsets[0];
                                int curY = offsets[1];
        
                                int distanceRaw;
                                final int SPEED_BASE = 983;
       
                                // entering intersection; if not entered, they seek x first etc..
                                if(curX == intersectionX){
                                    dx = 0;
                                    dy = FixedMath.sign(endY - startY);
                                } else {
                                    dx = FixedMath.sign(endX - startX);
                                    dy = 0;
                                }
    
                                // This speed is not scaled by stats: 983 per time unit, doubled
                                // for sprites sent from the track end.
                                distanceRaw = SPEED_BASE * delta;
                    
                                // flipped sprites move twice as fast
                                if(flippedY){
                                    distanceRaw <<= 1;
                                }

                                int newX = curX + (dx * distanceRaw);
                                int newY = curY + (dy * distanceRaw);
    
                                // The turn and end handling follow the same rules as in
                                // updateLeftTrackGame.
                                if((dx > 0 && curX < intersectionX && newX > intersectionX) || (dx < 0 && curX > intersectionX && newX < intersectionX)){	
        
                                    // force stop
                                    newX = intersectionX;
                                } else if((dx > 0 && curX < endX && newX >= endX) || (dx < 0 && curX > endX && newX <= endX)){
                                    // stop moving!
                                    spr.stop();
                                    // bit done!
                                    if(spr.index == 1369){
                                        display.vibrate();
                                        advanceStage(3);
                                        return;			
                                    } else {
                                        // Only a 1369 sprite, queued from a track start, ends the
                                        // stage on arrival. Any other sprite that arrives becomes
                                        // 1375 and leaves its track.
                                        final int BAD = 1375;

                                        spr.setSequence(BAD, 16);
                                        offsets[2] = -1;
                                    }
                                } else if((dy > 0 && curY < endY && newY >= endY) || (dy < 0 && curY > endY && newY <= endY)){
    
                                    newY = endY;
    
                                    // force forward
                                    newX = intersectionX + FixedMath.sign(endX - startX);
                                }

                                // collision checking with other sprites on the same track
                                for(int j = 1; j < 24; ++j){
                                    Animation other = minigameSprites[j];
                                    int[] otherOffsets;
                                    if(j != i && other.isPlaying() && (( otherOffsets = this.spritePositions[j])[2] & 0xffff) == trackID){
                                        final int rangeX = Math.abs(otherOffsets[0] - newX);
                                        final int rangeY = Math.abs(otherOffsets[1] - newY);
            
                                        if(rangeX + rangeY < 98304 + 98304){
                                            final int COLLISION_TAG = 1375;

                                            // tag both
                                            spr.setSequence(COLLISION_TAG, 16);
                                            offsets[2] = -1;
                                            other.stop();
                                            otherOffsets[2] = -1;
                                        }
                                    }
                                }

                                offsets[0] = newX;
                                offsets[1] = newY;
                            }
                        }
                    }

                    // spawn the remaining rounds on a timer
                    if(this.rightBonusRounds > 0){
                        this.rightBonusTimer -= delta;
                        if(this.rightBonusTimer <= 0){
                            this.queueRightSprite(GameScreen.randomRange(0, this.markerCount - 1), false);
                            --this.rightBonusRounds;
                            ++progress;
                            // The spacing here is fixed at 2000 plus up to 3000 and does not
                            // depend on stats.
                            this.rightBonusTimer = 2000 + GameScreen.randomRange(0, 3000);
                            return;
                        }
                        break;
                    }
                    if(!bitsLeft){
                        // all done
                        advanceStage(2);
                    }
                    break;
                default:
                    break;
            }
    }

   
    private void seekRightTrack(int dir){
        int y = TileRenderer.getWidth(1374, 0);
        int yy = this.panelHeight - this.panelY;
        int topY = this.panelY;
        int center = this.width / 2;
       
        int hintBest = -1;
        int hintDist = 0;
        for(int i = 0; i < this.blockTotal; ++i){
            short[] bar = this.barBounds[i];
            int sx = bar[2];
            int sy = bar[3];
            // Only bars whose end x lies on the pressed side of the screen centre count. Among
            // those, the one nearest in y to the current position wins.
            if((sx < center && dir < 0) || (sx > center && dir > 0)){
                int delta = sy - (topY + FixedMath.multiply(yy, FixedMath.divide(this.scrollSpeed, 65536)));
    
                if(delta < 0){
                    delta = -delta;
                }

                // best diff
                if(hintBest == -1 || delta < hintDist){				
                    hintDist = delta;
                    hintBest = i;
                }
            }
        }
        if(hintBest != -1){
            if(dir > 0){
                // 16384 is ORed into sequence ids to pick the right-side variant.
                this.rightFlag = 16384;
            } else {
                this.rightFlag = 0;
            }
            this.blockModel.setSequence(1372 | this.rightFlag, 16);
            // This is the same fraction as in updateRightTrackGame. The hint sprite then starts at the
            // chosen bar's end.
            this.scrollSpeed = ((this.barBounds[hintBest][3] - topY) << 16) / yy;
        
            // spawn hinting icons, guiding the player
            queueRightSprite(hintBest, true);
        }
    }

    private void queueRightSprite(int trackID, boolean marked){
        int spriteType;
        short[] track = this.barBounds[trackID];
        short left;
        short top;
        if(marked){
            left = track[2];
            top = track[3];
            spriteType = 1377;
        } else {
            left = track[0];
            top = track[1];
            spriteType = 1369;
        }
        int slot = allocateSprite(spriteType, left << 16, top << 16, 20);
        if(slot != -1){
            this.spritePositions[slot][2] = trackID | (marked ? 65536 : 0);
        }
    }

    private void updateCursorGameA(int dt) {
        switch (mapState) {
            case 1:
                tickSprites(dt, 2);
                cursorA.advance(dt);

                // When the sequence ends it restarts, and the locked icon, if any, moves one frame
                // further; after the last layer it is marked used up and plays its closing
                // sequence.
                if (!cursorA.isPlaying()) {
                    cursorA.setSequence(1326, 20);

                    if (lockedIconA != -1) {
                        int[] row = spritePositions[lockedIconA];
                        int frameIdx = row[2];
                        frameIdx++;
                        if (frameIdx >= TileRenderer.getFrameCount(1327)) {
                            frameIdx = -1;
                            minigameSprites[lockedIconA].setSequence(1328, 16);
                        }
                        row[2] = frameIdx;
                    }
                }

                // Movement and wobble are frozen while sequence 1325 plays, but the nearest-icon
                // search below still runs.
                if (cursorA.index != 1325) {

                    int deltaLeft = 0, deltaRight = 0;
                    // Opposite keys cancel. Each held key moves 229 per unit of dt, so with dt 16
                    // one step is 3664 and crossing the full 524288 takes about 143 steps.
                    if (rightHeld) deltaRight += 229;
                    if (leftHeld) deltaLeft -= 229;
                    int deltaX = dt * (deltaLeft + deltaRight);

                    int deltaUp = 0, deltaDown = 0;
                    if (downHeld) deltaDown += 229;
                    if (upHeld) deltaUp -= 229;
                    int deltaY = dt * (deltaUp + deltaDown);

                    // Clamping keeps the cursor inside the panel however long a key is held.
                    cursorAX = Math.max(0, Math.min(524288, cursorAX + deltaX));
                    cursorAY = Math.max(0, Math.min(524288, cursorAY + deltaY));

                    wobbleTimeAX += dt;
                    wobbleTimeAY += dt;

                    // The two periods use different factors, so the X and Y wobble drift out of
                    // step instead of tracing one fixed line.
                    int periodX = FixedMath.multiply(wobblePeriodA, 1966);
                    int periodY = FixedMath.multiply(wobblePeriodA, 1638);

                    // the cursor wobbles back and forth on two periods
                    if (wobbleTimeAX > periodX) wobbleTimeAX = 0;
                    // The first half of the period ramps 0 to wobbleSizeA and the second half ramps
                    // back; subtracting half the panel then centres the offset on 0.
                    if (wobbleTimeAX > (periodX >> 1)) {
                        int rampX = FixedMath.smoothStep((periodX >> 1), periodX, wobbleTimeAX);
                        wobbleAX = wobbleSizeA - FixedMath.multiply(rampX, wobbleSizeA);
                    } else {
                        wobbleAX = FixedMath.multiply(FixedMath.smoothStep(0, periodX >> 1, wobbleTimeAX), wobbleSizeA);
                    }
                    wobbleAX -= wobbleSizeA >> 1;

                    if (wobbleTimeAY > periodY) wobbleTimeAY = 0;
                    if (wobbleTimeAY > (periodY >> 1)) {
                        int rampY = FixedMath.smoothStep((periodY >> 1), periodY, wobbleTimeAY);
                        wobbleAY = wobbleSizeA - FixedMath.multiply(rampY, wobbleSizeA);
                    } else {
                        wobbleAY = FixedMath.multiply(FixedMath.smoothStep(0, periodY >> 1, wobbleTimeAY), wobbleSizeA);
                    }
                    wobbleAY -= wobbleSizeA >> 1;
                }
                int cellWA = TileRenderer.getWidth(1324, 0) << 2;
                // The >> 3 turns the 1 << 19 range into 0..65536, which is scaled by four cell
                // widths to get a world position.
                int cellIA = ((cursorAX + wobbleAX) >> 3);
                int cellJA = ((cursorAY + wobbleAY) >> 3);
                int cursorWorldXA = FixedMath.multiply(cellIA, cellWA), cursorWorldYA = FixedMath.multiply(cellJA, cellWA);
                boolean closeToAnyA = true;
                int bestA = -1, bestDistA = -1;
                // Only rows 2 to 23 are candidates; rows 0 and 1 are never picked.
                for (int m = 2; m < 24; m++) {
                    int[] row = spritePositions[m];
                    if (row[2] == -1) continue;
                    closeToAnyA = false;
                    int dxA = row[0] - cursorWorldXA, dyA = row[1] - cursorWorldYA;
                    int distA = dxA * dxA + dyA * dyA;
                    if (bestA == -1 || distA < bestDistA) {
                        bestA = m;
                        bestDistA = distA;
                    }
                }
                // Squared distance, so an icon is locked only within 15 units of the cursor.
                if (bestDistA > 15 * 15) {
                    bestA = -1;
                }
                lockedIconA = bestA;
                // True only when every candidate is used up. Reaching stage 9 this way means
                // elapsed had not passed progressLimit, so stage 9 then goes to 2.
                if (closeToAnyA) {
                    advanceStage(9);
                    return;
                }

                // Time counts only while icons remain; going over the budget saves and ends the
                // round, which later leads to stage 3.
                progress += dt;
                if (progress > progressLimit) {
                    display.vibrate();
                    advanceStage(9);
                    return;
                }
                break;

            case 9:
                tickSprites(dt, 2);
                minigameSprites[0].advance(dt);
                // Waits 3200 ticks (200 * 16) before choosing the success or failure stage.
                if (stateTicks > 200*16) {
                    if (progress <= progressLimit)
                        advanceStage(2);
                    else
                        advanceStage(3);
                }
                break;
            default:
        }
    }

    /**
     * Same rules as updateCursorGameA, using its own fields and sequences and ending in stage 12.
     */
    private void updateCursorGameB(int dt) {
        switch (mapState) {
            case 1:
                tickSprites(dt, 2);

                cursorB.advance(dt);

                if (!cursorB.isPlaying()) {
                    cursorB.setSequence(1355, 20);

                    if (lockedIconB != -1) {
                        int[] row = spritePositions[lockedIconB];
                        int frameIdx = row[2];
                        frameIdx++;
                        if (frameIdx >= TileRenderer.getFrameCount(1356)) {
                            frameIdx = -1;
                            minigameSprites[lockedIconB].setSequence(1357, 16);
                        }
                        row[2] = frameIdx;
                    }
                }

                if (cursorB.index != 1354) {
                    int deltaLeft = 0, deltaRight = 0;
                    if (rightHeld) deltaRight += 229;
                    if (leftHeld) deltaLeft -= 229;
                    int deltaX = dt * (deltaLeft + deltaRight);

                    int deltaUp = 0, deltaDown = 0;
                    if (downHeld) deltaDown += 229;
                    if (upHeld) deltaUp -= 229;
                    int deltaY = dt * (deltaUp + deltaDown);

                    cursorBX = Math.max(0, Math.min(524288, cursorBX + deltaX));
                    cursorBY = Math.max(0, Math.min(524288, cursorBY + deltaY));

                    wobbleTimeBX += dt;
                    wobbleTimeBY += dt;

                    int periodX = FixedMath.multiply(wobblePeriodB, 1966);
                    int periodY = FixedMath.multiply(wobblePeriodB, 1638);
                    if (wobbleTimeBX > periodX) wobbleTimeBX = 0;
                    if (wobbleTimeBX > (periodX >> 1)) {
                        int rampX = FixedMath.smoothStep((periodX >> 1), periodX, wobbleTimeBX);
                        wobbleBX = wobbleSizeB - FixedMath.multiply(rampX, wobbleSizeB);
                    } else {
                        wobbleBX = FixedMath.multiply(FixedMath.smoothStep(0, periodX >> 1, wobbleTimeBX), wobbleSizeB);
                    }
                    wobbleBX -= wobbleSizeB >> 1;
                    if (wobbleTimeBY > periodY) wobbleTimeBY = 0;
                    if (wobbleTimeBY > (periodY >> 1)) {
                        int rampY = FixedMath.smoothStep((periodY >> 1), periodY, wobbleTimeBY);
                        wobbleBY = wobbleSizeB - FixedMath.multiply(rampY, wobbleSizeB);
                    } else {
                        wobbleBY = FixedMath.multiply(FixedMath.smoothStep(0, periodY >> 1, wobbleTimeBY), wobbleSizeB);
                    }
                    wobbleBY -= wobbleSizeB >> 1;
                }
                int cellWB = TileRenderer.getWidth(1352, 0) << 2;
                int cellIB = ((cursorBX + wobbleBX) >> 3);
                int cellJB = ((cursorBY + wobbleBY) >> 3);
                int cursorWorldXB = FixedMath.multiply(cellIB, cellWB),cursorWorldYB = FixedMath.multiply(cellJB, cellWB);
                boolean closeToAnyB = true;
                int bestB = -1, bestDistB = -1;
                for (int m = 2; m < 24; m++) {
                    int[] row = spritePositions[m];
                    if (row[2] == -1) continue;
                    closeToAnyB = false;
                    int dxB = row[0] - cursorWorldXB, dyB = row[1] - cursorWorldYB;
                    int distB = dxB * dxB + dyB * dyB;
                    if (bestB == -1 || distB < bestDistB) {
                        bestB = m;
                        bestDistB = distB;
                    }
                }
                if (bestDistB > 15 * 15)
                    bestB = -1;
                lockedIconB = bestB;
                if (closeToAnyB) {
                    advanceStage(12);
                    return;
                }
                progress += dt;
                if (progress > progressLimit) {
                    display.vibrate();
                    advanceStage(12);
                    return;
                }
                break;

            case 12:
                tickSprites(dt, 2);
                minigameSprites[0].advance(dt);
                if (stateTicks > 200*16) {
                    if (progress <= progressLimit)
                        advanceStage(2);
                    else
                        advanceStage(3);
                }
                break;
            default:
        }
    }

    public final void onActionChosen(Entity action) {
        int opcode = action.getOpcode();
        // Opcode 130 needs a rated owner before any time check; otherwise only the walk is
        // started.
        if (opcode == 130 && !display.isRated()) {
            startWalk(808, 807, 0);
            return;
        }

        int startTime;
        int endTime;
        switch (opcode) {
            case 130:
                startTime = 1800;
                endTime = 600;
                break;
            // Equal start and end times turn the time check off, so other opcodes are never
            // limited by time.
            default:
                endTime = 0;
                startTime = 0;
                break;
        }
        // the action is only allowed from startTime until endTime of the next morning (HHMM clock)
        if (startTime != endTime) {
            DayPlanner planner = display.getAchievementStore();
            int minutes = planner.getMinuteOfDay();
            // Minutes since midnight become an HHMM number, for example 1125 minutes gives 1845.
            // The window 1800 to 600 crosses midnight, so either test passing is enough.
            int clock = minutes / 60 * 100 + minutes % 60;
            boolean ok = startTime <= clock || clock < endTime;
            if (!ok) {
                display.setSlotPairFrom(-11, 1206, new Effect("" + startTime),
                        new Effect("" + endTime));
                walkTo(-11, 807);
                return;
            }
        }

        // The chosen opcode becomes the catalog block that enterSubState and calcBuyQuantity use.
        blockIndex = opcode;
        barrierDir = 0;
        setScreenMode(17);
        enterSubState(0);
    }

    private void enterSubState(int newState) {
        barrierState = newState;
        switch (barrierState) {

            case 0:
                int noun = catalog.countTypeFlag(blockIndex);
                reset(noun, 36, 0);
                break;

            case 1: {
                setScreenMode(5);
                break;
            }
        }

        updateActiveLabels();
    }

    private void calcBuyQuantity(int step) {
        DayPlanner planner = model;
        GameScene cat = catalog;
        int entryId = cat.findTypeFlagFrom(blockIndex, getSelected());
        int money = planner.getMoney();
        int price = cat.getTypeWidth(entryId);
        int recPrice = cat.getTypeHeight(entryId);
        // With card flag 34 and type flag 0x80 the resale price goes up by 25% with integer
        // division, so 10 becomes 12.
        if (planner.hasCardFlag(34) && (cat.getTypeTexture(entryId) & 0x80) != 0) {
            recPrice += (recPrice * 25) / 100;
        }
        int purchaseMax;
        // A price of zero or less blocks buying and avoids dividing by zero.
        if (price <= 0) {
            purchaseMax = 0;
        } else {
            // Buying is limited by the room left under the order limit, by what the money can pay
            // for, and by the order limit itself.
            purchaseMax = Math.min(Math.min(cat.getTypeOrder(entryId) - planner.getCardCount(entryId), money / price),
                    cat.getTypeOrder(entryId));
        }
        // A negative amount means selling, down to every owned card, and only when the item has a
        // resale price.
        int sellMax = (recPrice > 0) ? -planner.getCardCount(entryId) : 0;
        // barrierDir is the signed amount to trade: positive buys, negative sells.
        barrierDir = FixedMath.clamp(step, sellMax, purchaseMax);
        updateActiveLabels();
    }

    private void startDragIfInside(int x, int y) {
        // Touches below the bar area or above the screen leave drag mode.
        if (y < 0 || y > boardY + height) {
            boardTouchHeld = false;
        } else {
            boardTouchHeld = true;
            // (x << 16) - (width << 15) equals (x - width / 2) << 16, so the screen centre maps
            // onto the camera position in 16.16.
            cursorPosX = (x << 16) + catalog.getCameraX() - (width  << 15);
            cursorPosY = (y << 16) + catalog.getCameraY() - (height << 15);
            setInteractTarget((Entity)null);
        }
    }

    private void releaseTouch(int x, int y) {
        if (y < 0 || y > boardY + height) {
            boardTouchHeld = false;
        } else {
            cursorPosX = (x << 16) + catalog.getCameraX() - (width << 15);
            cursorPosY = (y << 16) + catalog.getCameraY() - (height << 15);
            setInteractTarget((Entity)null);
            // Looks for a target in two directions; the second search runs only if the first did
            // not set cursorGliding.
            findNearTarget(FixedMath.atan2(0, 0), true);
            if (!cursorGliding)
                findNearTarget(FixedMath.atan2(65536, 0), true);
            boardTouchHeld = false;
            // In mode 7 the release acts as a confirm key press.
            if (screenMode == 7) {
                display.pressKey(4096);
                display.releaseKey(4096);
            } else {
                Entity target;
                clearWalkTarget();
                // A release on an active item starts a drag. Otherwise, in mode 5, a walkable tile
                // queues entry 118 at that tile.
                if ((target = activeItem) != null)
                    openActionList(target);
                else if (screenMode == 5) {
                    int tx = catalog.isoX(cursorPosX, cursorPosY);
                    int ty = catalog.isoY(cursorPosX, cursorPosY);
                    if (catalog.isWalkableAt(tx, ty))
                        pushEntry(118, null,  tx,  ty);
                }
            }
        }
    }

    private void moveDrag(int x, int y) {
        if (y < 0 || y > boardY + height) {
            boardTouchHeld = false;
        } else {
            boardTouchHeld = true;
            cursorPosX = (x << 16) + catalog.getCameraX() - (width << 15);
            cursorPosY = (y << 16) + catalog.getCameraY() - (height << 15);
        }
    }

    public final void onAction(int x, int y, int area) {
        // A press outside any touch area (area is -1) matters only in mode 5.
        if (area==-1 && screenMode!=5)
            return;
        // Dialogs and open lists take input before the mode switch, in this order: toolOpen dialog,
        // bonus list, then tipOpen, which blocks the rest.
        if (toolOpen) {
            if (display.getMenuMode() != -1) {
                display.applyMenuSelection(area);
                return;
            }
            GameScreen.selectSetIndex(toolEntries, area);
            return;
        }
        if (!active && actionListOpen) {
            GameScreen.selectSetIndex(actionLabels, area);
            return;
        }
        if (!tipOpen) {
            switch (screenMode) {
                case 5:
                    if (!active && actionListOpen) {
                        GameScreen.selectSetIndex(actionLabels, area);
                        return;
                    }
                    if (!tipOpen) {
                        if (!active && menuOpen) {
                            GameScreen.selectSetIndex(menuEntries, area);
                            return;
                        }
                        startDragIfInside(x, y);
                        return;
                    }
                    break;
                case 7:
                    switch (stageIndex) {
                        case 1: case 4: case 6: case 11:
                            startDragIfInside(x, y);
                            return;
                        case 2:
                            selectIndex(area);
                            break;
                    }
                    return;
                case 8:
                    switch (actionPhase) {
                        case 0: case 6:
                            if (selectIndex(area))
                                updateActiveLabels();
                            break;
                        case 1: case 9: case 2: case 3: case 5: case 4: case 10:
                            return;
                    }
                    return;

                case 16:
                    System.out.println("STATE_MINIGAME");
                    switch (climbState) {
                        case 0:
                            if (GameScreen.touchedArea >= 8 && GameScreen.touchedArea < 8+buttonCount) {
                                // Touch areas from 8 upward map to buttons from 0.
                                highlightIndex = area-8;
                                return;
                            }
                            break;

                        case 1: case 4:
                            if (area==8) {
                                display.pressKey(2048);
                                return;
                            }
                            if (area==9)
                                display.pressKey(8192);
                            break;
                    }
                    return;

                case 17:
                    if (selectIndex(area))
                        calcBuyQuantity(0);
                    break;
            }
        }
    }

    public final void onTouch(int x, int y, int area) {

        if (toolOpen){
            display.pressArea(x, y, area);
            return;
        }
            
        if (!active && actionListOpen) {
            display.pressArea(x, y, area);
            return;
        }
        
        if (tipOpen) {
            return;
        }
        
        switch(screenMode){
            case 5:
                    if (!active && actionListOpen) {
                        display.pressArea(x, y, area);
                        return;
                    }
                    
                    if (tipOpen) {
                        break;
                    }
                    
                    if (!active && menuOpen) {
                        display.pressArea(x, y, area);
                        return;
                    }
                    
                    releaseTouch(x, y);
                break;
            case 7:
                switch(stageIndex) {
                    case 1: case 11: case 4: case 6:
                        releaseTouch(x, y);
                        break;
                    case 2:
                        // Confirms only when the finger is lifted over the same area where it went
                        // down.
                        if (GameScreen.touchedArea != -1 && GameScreen.findTouchArea(x, y) == GameScreen.touchedArea) {
                            display.pressKey(4096);
                            display.releaseKey(4096);
                        }
                        break;
                }
                break;
                
            case 8:
                switch (actionPhase) {
                    case 0: case 6:
                        // Only areas 8 to 37 count as list rows here.
                        if (GameScreen.touchedArea < 8 || GameScreen.touchedArea >= 38)
                            break;
                        if (GameScreen.findTouchArea(x, y) == GameScreen.touchedArea) {
                            display.pressKey(4096);
                            display.releaseKey(4096);
                        }
                        break;
                    case 1: case 2: case 4: case 5: case 9: case 10:
                        break;
                }
                break;
                
            case 16:
                switch (climbState) {
                    case 0:
                        if (GameScreen.touchedArea >= 8 && GameScreen.touchedArea < 8+buttonCount)
                            if (GameScreen.findTouchArea(x, y) == GameScreen.touchedArea) {
                                display.pressKey(4096);
                                display.releaseKey(4096);
                                return;
                            }
                        break;

                    case 1: case 4:
                        // Releasing anywhere lets go of both held keys that the press in onAction
                        // set.
                        display.releaseKey(8192);
                        display.releaseKey(2048);
                        return;

                    case 2:{
                        // The tap must land in a 15 by 15 box centred on the pointer before the
                        // slider button is tested.
                        boolean tapped = GameScreen.inTouchBox(x, y, GameScreen.pointerStartX-7, GameScreen.pointerDownY-7,
                                        15, 15);
                        if(tapped) {
                            int cellWorldW = TileRenderer.getWidth(1366, 0) / COLUMN_WEIGHTS[0];
                            int cellWorldH = cellWorldW << 2;
                            int totalH = cellWorldH * leftTrackCount;
                            // >> binds looser than + and -, so the whole sum is halved.
                            int tracksY = panelY + panelHeight - totalH >> 1;
                            int buttonX = 0 + (width >> 1) - (width >> 2) + cellWorldW * 11 - 10;
                            // The button follows leftOffset as a share of the track height; 1 <<
                            // 17 is the bottom end.
                            int buttonY = tracksY + FixedMath.multiply(totalH, FixedMath.divide(leftOffset, 1 << 17)) - 15;
                            if (GameScreen.inTouchBox(x, y, buttonX, buttonY, 50, 30)) {
                                display.pressKey(4096);
                                display.releaseKey(4096);
                            }
                            return;
                        }
                        break;}
                    case 3: {
                        boolean tapped = GameScreen.inTouchBox(x, y, GameScreen.pointerStartX-5, GameScreen.pointerDownY-5,
                                10, 10);
                        if(tapped) {
                            display.pressKey(4096);
                            display.releaseKey(4096);
                            return;
                        }
                        break;
                    }
                    case 5: {
                        boolean tapped = GameScreen.inTouchBox(x, y, GameScreen.pointerStartX-5, GameScreen.pointerDownY-5,
                                10, 10);
                        if(tapped) {
                            display.pressKey(4096);
                            display.releaseKey(4096);
                        }
                        break;
                    }
                    case 6: {
                        // Releases all four direction keys so none stays held after the finger
                        // lifts.
                        display.releaseKey(1);
                        display.releaseKey(2);
                        display.releaseKey(3);
                        display.releaseKey(4);
                        return;
                    }
                    
                }
                break;
        }
    }

    
    public final void onEvent(int x, int y) {
        // A plain break out of the switch reaches the line that turns scrolling off; break handled
        // skips it and leaves list scrolling on.
        boolean allowScroll = true;

        handled:
        {
            if (toolOpen) {
                if (display.getMenuMode() == 4) {
                    clampOffset();
                } else if (display.getMenuMode() != -1) {
                    display.scrollMenu();
                } else {
                    GameScreen.scrollMenuRecord(toolEntries);
                }
                allowScroll = false;
            } else if ((active || !actionListOpen) && !tipOpen) {
                switch (screenMode) {
                    case 5:
                        if (!active && actionListOpen) {
                            GameScreen.scrollMenuRecord(actionLabels);
                            break;
                        }
                        if (!tipOpen) {
                            if (!active && menuOpen) {
                                GameScreen.scrollMenuRecord(menuEntries);
                                break;
                            }
                            moveDrag(x, y);
                        }
                        break handled;

                    case 7:
                        switch (stageIndex) {
                            case 1: case 11: case 4: case 6:
                                moveDrag(x, y);
                                break;
                        }
                        break handled;

                    case 8:
                        switch (actionPhase) {
                            case 0: case 3: case 5: case 4: case 6: case 10: case 9:
                                this.advanceScroll();
                                allowScroll = false;
                                break;
                        }
                        break handled;

                    case 16:
                        switch (climbState) {
                            case 2: {
                                int span = (TileRenderer.getWidth(1366, 0) / COLUMN_WEIGHTS[0] << 2) * leftTrackCount;
                                // This reverses the button placement in onTouch: the top of the
                                // track gives 0 and the bottom gives 1 << 17.
                                leftOffset = (1 << 17) * (y - (panelY + panelHeight - span >> 1)) / span;
                                break;
                            }
                            case 3: {
                                int size = TileRenderer.getWidth(1324, 0) << 2;
                                int boxX = 0 + (width >> 1) - (size >> 1);
                                int boxY = panelY + panelHeight - size >> 1;
                                // This reverses the cursor mapping in updateCursorGameA. The wobble is
                                // subtracted so the cursor lands under the finger; the value is
                                // clamped only when updateCursorGameA next runs its movement step.
                                cursorAX = ((x - boxX) << 19) / size - wobbleAX;
                                cursorAY = ((y - boxY) << 19) / size - wobbleAY;
                                break;
                            }
                            case 5: {
                                allowScroll = false;
                                int size = TileRenderer.getWidth(1352, 0) << 2;
                                int boxX = 0 + (width >> 1) - (size >> 1);
                                int boxY = panelY + panelHeight - size >> 1;
                                // Same mapping for the second minigame, and list scrolling is
                                // switched off.
                                cursorBX = ((x - boxX) << 19) / size - wobbleBX;
                                cursorBY = ((y - boxY) << 19) / size - wobbleBY;
                                break handled;
                            }
                            default:
                                break handled;
                        }
                        break;

                    case 17:
                        if (this.advanceScroll())
                            calcBuyQuantity(0);
                        break;

                    default:
                        break handled;
                }
                allowScroll = false;
            }
        }

        // a drag outside any touch area scrolls one step per 30 pixels
        if (allowScroll && GameScreen.findTouchArea(GameScreen.pointerStartX, GameScreen.pointerDownY) == -1) {

            // Integer division rounds toward zero, so moves shorter than 30 pixels do nothing and
            // add up until they reach 30. A 65 pixel move upward gives two 512 presses.
            int scroll =  (GameScreen.pointerStartY - GameScreen.pointerY) / 30;
            if (scroll < 0) {
                for (int i = 0; i < -scroll; ++i) {
                    display.pressKey(32768);
                    display.releaseKey(32768);
                }

            } else {
                for (int i = 0; i < scroll; ++i) {
                    display.pressKey(512);
                    display.releaseKey(512);
                }

            }

            // The reference point moves only after a step, so the leftover pixels are dropped (5
            // of the 65 above).
            if (scroll != 0) {
                GameScreen.pointerStartY = GameScreen.pointerY;
            }
        }
    }

    /**
     * Called after startFrame places spritePositions[2] to [6] for minigame kinds 3 and 5. No part of
     * the class held its body.
     */
    private void layoutIcons() {
    }
}
