package unnamed;

import java.util.Stack;

public final class MenuScene extends Scene implements Runnable {
    private int[] counters = new int[10];
    private int mode2 = 0;
    private int stateTicks = 0;
    private int count = 0;
    private int depth = 0;
    private int hoverIndex2 = -1;
    private int cursor;
    private byte mode;           // 0, 1 or 2; see isModeZero/isModeOne/isModeTwo
    private boolean active;
    private int bitBuffer;
    private int boardY;
    private int width;
    private int height;
    private short blocks;
    private int dirFlags;        // loading step run by the worker thread
    private Thread thread;
    private int actionDelay;     // worker state: 0 = work pending, 1 = busy, 2 = done
    /**
     * inputBuffer slot of the sprite being loaded.
     */
    private int lastTick;
    /**
     * Sprite id whose load is in progress, -1 once it has been cached.
     */
    private int index;
    public int[] keyBuffer = new int[32];
    public int[] buffer = new int[32];
    /**
     * Step 3 of the worker keeps loading until this reaches 0.
     */
    public byte labelCount;
    private byte[] inputBuffer;  // sprite ids waiting to be loaded, -1 = empty
    private Effect entryPool = new Effect(100);
    private int lastHintTick = -100;
    private boolean active2;
    private int cursorX;
    private Animation baseAnimation;
    private Animation primaryAnimation;
    private Animation secondaryAnimation;
    private int currentStyle;
    private int menuY;
    private int anchorX;
    private int scrollX;
    private int scrollY;
    private short menuShown;
    private short menuIndex;
    private int scrollTargetX;
    private int scrollTargetY;
    private int scrollSpeed;
    private Entity activeItem;
    private int cameraX;
    private int cameraY;
    private int baseX;
    private int baseY;
    private boolean shaking;
    private int shakeTimer;
    private Animation hoverTarget;
    private int shakeAmount;
    private int healing;
    private boolean busy;
    private boolean leftHeld;
    private boolean ctrlHeld;
    private boolean downHeld;
    private boolean hasHandler;
    private int kind;
    private int lowBound;
    private int lastSpeed;
    private int bestCost;
    private int lastVelocityX;
    private int lastVelocityY;
    private boolean atRest;
    private Entity activeItem2;
    private boolean cancelled;
    private Entity[] items;
    private Unit[] sprites;
    private Unit animator;
    private Stack history;
    private boolean flagK;
    private boolean animating;
    private boolean dragging;
    private boolean dropPending;
    private short dropIndex;
    private short[] bonusSprites;
    private short[] buttonsB;
    private short[] dropBounds;
    private Entity cachedTarget;
    private boolean dead;
    private short[] dialogButtons;
    private int subMode;
    private boolean fixedSouth;
    private boolean flagQ;
    private short[] buttonsC;
    private int resetCounter;
    private int pendingCount;
    private Entity pendingItem;
    private int actionPhase;
    private int counter;
    private int modeParam;
    private int modeX;
    private int modeY;
    private int modeTimer;
    private int columnIndex;
    private int savedMode;
    private int columnKind;
    private int accessFlags;
    protected int baseOffset;
    private int displayValue;
    private boolean doublePlaces;
    private boolean chatPending;
    private boolean stopRequested;
    private Animation[] sprites2;
    private int focusIndex;
    private int focusKind;
    private int animAltA;
    private int animAltB;
    private int idleTicks;
    private int busyTicks;
    private int activeCount;
    private int[] itemTypes;
    private Entity[] actions;
    private int[] lineBuffer;
    private int[] columnBuffer;
    private DayPlanner model;
    private GameScene catalog;
    private int pendingEmote;
    private int currentMode;
    private Animation listener;
    private int focusX;
    private int focusY;
    private int focusWidth;
    private int focusHeight;
    private boolean hasPendingMove;
    private int pendingTarget;
    private int state;
    private int effectKind;
    private int effectX;
    private int effectY;
    private int effectDuration;
    private int effectTimer;
    private Entity savedFrame;
    private int mapState;
    private Entity activeFrame;
    private int popupX;
    private int popupY;
    private int popupTimer;
    private int popupCount;
    private Animation[] sprites3;
    private int[][] iconOffsets;
    private int trailStart;
    private int trailEnd;
    private int trailLength;
    private int trailStep;
    private int trailTimer;
    private int trailColor;
    private int[] slotXs = new int[4];
    private int[] slotYs = new int[4];
    private byte[] slotStates = new byte[4];
    private int swapFrom;
    private int swapTo;
    private int swapX;
    private int swapY;
    private int swapTimer;
    private int swapPhase;
    private Animation swapSprite;
    private Animation swapShadow;
    private int fallX;
    private int fallY;
    private int fallTargetX;
    private int fallTargetY;
    private int fallSpeed;
    private int fallTimer;
    private int fallPhase;
    private int fallKind;
    private Animation fallSprite;
    private Animation splashSprite;
    private int hintX;
    private int hintY;
    private Animation hintSprite;
    private static final byte[] TYPE_WEIGHTS = {2, 2, 2, 0, 0, 2, 2, 1};
    private static final byte[] TYPE_OFFSETS = {0, 1, -1, -2, 2, -1, 1, 0};
    private byte[][] codeLengths;
    private byte[] byteBuffer;
    private short[][] leftTracks;
    private int pathWidth;
    private int pathHeight;
    private int pathStart;
    private int pathEnd;
    private ByteQuad[] quads;
    private int quadCount;
    private int quadIndex;
    private byte[] pathFlags;
    private short[] pathSteps;
    private Animation pathSprite;
    private static final byte[] ROW_WEIGHTS = {2, 2, 2, 0, 0, 2, 2, 1};
    private static final byte[] ROW_OFFSETS = {0, 1, -1, -2, 2, -1, 1, 0};
    private byte[][] routeCodes;
    private byte[] routeBytes;
    private short[][] routeTracks;
    private int routeWidth;
    private int routeHeight;
    private int routeStart;
    private int routeEnd;
    private int routeStep;
    private Animation routeSprite;
    private int beamX;
    private int beamY;
    private int beamTargetX;
    private int beamTargetY;
    private int beamLength;
    private int beamAngle;
    private int beamTimer;
    private int beamPhase;
    private int beamKind;
    private Animation beamSprite;
    private int barrierX;
    private int barrierY;
    private int barrierWidth;
    private int barrierHeight;
    private int barrierTimer;
    private int barrierPhase;
    private int barrierKind;
    private int barrierCount;
    private int barrierIndex;
    private int barrierState;
    private int barrierStep;
    private int barrierLimit;
    private int barrierDelay;
    private Animation arrowLeft;
    private Animation arrowRight;
    private Animation arrowUp;
    private Animation arrowDown;
    private Animation arrowDiagA;
    private Animation arrowDiagB;
    private Animation arrowDiagC;
    private Animation arrowDiagD;
    private boolean disabled = false;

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
        GameScreen gameScreen = this.owner;
        // The loop ends only once step 5 sets actionDelay to 2. A step runs only while actionDelay
        // is 0 and claims itself by setting 1, so the next step waits until actionDelay is back at
        // 0.
        while (actionDelay != 2) {
            if (actionDelay == 0) {
                actionDelay = 1;
                switch (dirFlags) {
                    case 0:
                        dirFlags++;
                        break;
                    case 1: {
                        GameScene gameScene = this.catalog;
                        gameScene.setOrigin(this.boardY, width, this.height);
                        flagK = true;
                        animating = true;
                        boolean project = true;
                        if (mode == 2) {
                            boolean rebuild = false;
                            // Entry code 99 leaves cursor at 99 through initScene. It is turned
                            // into 5 here and forces a layer rebuild.
                            if (cursor == 99) {
                                cursor = 5;
                                rebuild = true;
                            }
                            gameScene.buildLayer(rebuild);
                        } else if (mode == 1) {
                            int i = owner.getPendingSubItem();
                            this.catalog.setSubItem(i);
                            Unit[] units = this.getSprites();
                            for (int j = 0; j < units.length; j++) {
                                Unit unit = units[j];
                                // Only units that already have some flag bits set get flag 32
                                // added.
                                if (unit.getFlagBits() == 0) {
                                    continue;
                                }
                                unit.addFlags(32);
                            }
                            if (this.getSprites().length > 1) {
                                project = false;
                            }
                        } else {
                            this.catalog.buildScene(owner.getPendingItem());
                            // Entry code 96 reaches this branch in mode 0. It is set to 5 after
                            // targeting the animator and resetting idle state.
                            if (cursor == 96) {
                                cursor = 5;
                                pickTarget(animator);
                                currentMode = 120;
                                model.resetIdle();
                                clearPendingMoves();
                                setState3(2);
                            }
                        }
                        // When project is false (mode one with more than one sprite), baseX and
                        // baseY keep their previous values and the camera starts there.
                        if (project) {
                            Entity anchor = animator;
                            int i = anchor.getX();
                            int j = anchor.getY();
                            baseX = gameScene.projectX(i, j);
                            baseY = gameScene.projectY(i, j);
                        }
                        cameraX = baseX;
                        cameraY = baseY;
                        clearWalkTarget();
                        centerOnAnchor();
                        dirFlags++;
                        gameScreen.resetFlag();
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
                                if (gameScreen.getPendingSubItem() == 52) {
                                    i = 520;
                                } else if (gameScreen.getPendingSubItem() == 54) {
                                    i = 1032;
                                }
                                break;
                        }
                        // Step 2 does not advance until the images for mask i are loaded.
                        // Otherwise the same step runs again on the next pending pass.
                        if (gameScreen.isLoaded(i)) {
                            dirFlags++;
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
                            dirFlags++;
                        } else {
                            dispatchReady();
                            // advanceMove lowers labelCount only after its images load, or sets it
                            // to 0 when index is negative. This loop therefore repeats until every
                            // queued sprite load finishes.
                            while (labelCount > 0) {
                                advanceMove();
                            }
                            dirFlags++;
                        }
                        break;
                    }
                    case 4:
                        gameScreen.playSound(-1);
                        dirFlags++;
                        break;
                    case 5:
                        this.setState2(cursor);
                        ResourceStream.releaseCached();
                        if (this.isModeTwo()) {
                            this.sendAction((byte) 1);
                        } else {
                            this.sendAction((byte) 0);
                        }
                        // Setting 2 ends the worker loop after this pass.
                        actionDelay = 2;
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
     * Picks the first of the four inputBuffer slots whose sprite id still has a part count of -1.
     * It stores the slot in lastTick and the id in index, and fills keyBuffer and buffer for it.
     * Only one sprite is prepared per call. If none qualifies, index keeps its value; after a
     * finished move that value is -1, so the next advanceMove clears labelCount.
     */
    private void dispatchReady() {
        for (int i = 0; i < 4; i++) {
            byte box;
            if ((box = inputBuffer[i]) == -1 || this.findSpriteById(box).getPartCount() != -1) {
                continue;
            }
            lastTick = i;
            index = box;

            this.catalog.fillTileState(box, keyBuffer, buffer);
            this.owner.resetFlag();
            return;
        }
    }

    private int readInput() {
        return GameScreen.indexOfByte(-1, inputBuffer);
    }

    /**
     * Loads and caches the sprite prepared by dispatchReady. If the load call returns false, no
     * state changes and the same sprite is tried again on the next call.
     */
    private void advanceMove() {
        GameScreen gameScreen = this.owner;
        int slot = lastTick;
        int targetId;
        if ((targetId = index) < 0) {
            labelCount = 0;
            return;
        }
        DayPlanner screenModel = this.model;
        boolean flagD = screenModel.getHintAt(targetId, 0) == 0;
        int slotCount;
        // The slot count is used only when entry 0 is not -1 and entry 2 is positive. Anything
        // else falls to the default pair.
        if (!((slotCount = screenModel.getSlotCount(targetId, 0)) != -1 && screenModel.getSlotCount(targetId, 2) > 0)) {
            slotCount = -1;
        }
        int dirMask;
        // Each slot count picks a pair of bits, using the lower one when hint 0 is zero. Example:
        // slot count 1 gives 16 with hint 0 equal to 0, and 32 otherwise.
        switch (slotCount) {
            case 0:
                dirMask = flagD ? 4 : 8;
                break;
            case 1:
                dirMask = flagD ? 16 : 32;
                break;
            case 2:
                dirMask = flagD ? 64 : 128;
                break;
            default:
                dirMask = flagD ? 1 : 2;
                break;
        }
        GameScreen.collectGarbage();
        if (gameScreen.loadImagesNext2(0, dirMask, keyBuffer, buffer, slot)) {
            int meta2 = this.model.getHintAt(targetId, 2);
            // Example: hint 0 equal to 0 and hint 2 equal to 3 give model id 99. A hint 2 of 9
            // adds nothing, giving 96 or 83.
            int modelId = this.model.getHintAt(targetId, 0) == 0 ? 96 : 83;
            if (meta2 != 9) {
                modelId += meta2;
            }

            TileRenderer.cacheModel(modelId, keyBuffer, buffer, slot);

            this.findSpriteById(targetId).setSlot(slot);
            index = -1;
            // dispatchReady overwrites lastTick again when it finds another slot.
            lastTick = slot + 1;
            labelCount--;

            // Sprite 0 also loads its shifted image set through setShift.
            if (targetId == 0) {
                this.setShift(-1);
            }

            if (labelCount > 0) {
                this.dispatchReady();
            }
        }
    }

    /**
     * A positive argument selects bit 10 plus the argument, e.g. 2 gives 1024 << 2 = 4096.
     * Arguments of 21 and up overflow int: 21 sets the sign bit, 22 to 31 give 0, and Java uses
     * only the low five bits of the shift count. Zero and negative arguments take the computed
     * path.
     */
    public final void setShift(int dialogTileIndex) {
        int offset;
        if (dialogTileIndex > 0) {
            offset = 1024 << dialogTileIndex;
        } else {
            DayPlanner screenModel = this.model;
            boolean flagD = screenModel.getHintAt(0, 0) == 0;
            int slotCount;
            if (!((slotCount = screenModel.getSlotCount(0, 0)) != -1 && screenModel.getSlotCount(0, 2) > 0)) {
                slotCount = -1;
            }
            // Same selection as advanceMove for sprite 0, shifted left by 10 bits: 4 becomes 4096
            // and 1 becomes 1024.
            switch (slotCount) {
                case 0:
                    offset = flagD ? 4096 : 8192;
                    break;
                case 1:
                    offset = flagD ? 16384 : 32768;
                    break;
                case 2:
                    offset = flagD ? 65536 : 131072;
                    break;
                default:
                    offset = flagD ? 1024 : 2048;
                    break;
            }
        }
        this.catalog.fillTileState(0, this.keyBuffer, this.buffer);
        // Unlike advanceMove, this always loads into slot 0.
        this.owner.loadAllImagesBlocking(0, offset, this.keyBuffer, this.buffer, 0);
    }

    /**
     * Resets scene state for a new entry and maps the entry code to mode and cursor. The parameter
     * shadows the field; this.mode is the scene mode.
     */
    public final void initScene(int mode) {
        GameScreen gameScreen = this.owner;
        DayPlanner screenModel2 = gameScreen.getAchievementStore();
        screenModel2.resetCycle();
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
        this.mode2 = 0;
        this.stateTicks = 0;
        this.count = 0;
        this.depth = 0;
        this.hoverIndex2 = -1;
        this.active = false;
        this.bitBuffer = TileRenderer.getHeight(1309, 0) + TileRenderer.getHeight(1308, 0);
        this.boardY = 0 - 5;
        this.width = gameScreen.display.getWidth();
        // boardY is -5, so this adds 5 back. With a 320-pixel display and bitBuffer 40, height =
        // 320 - 34 + 5 - 40 = 251.
        this.height = gameScreen.display.getHeight() - 34 - this.boardY - this.bitBuffer;
        // Example: (251 - 90) / 35 = 4. Integer division truncates toward zero, so heights under
        // 90 give 0 or a negative count, e.g. 20 gives -2.
        this.blocks = (short) ((this.height - 90) / 35);

        this.thread = null;
        this.actionDelay = 0;
        this.lastTick = 0;
        this.index = 0;
        this.labelCount = 0;
        if (!this.isModeTwo()) {
            if (this.inputBuffer == null) {
                this.inputBuffer = new byte[4];
            }
            // Every slot starts empty as -1.
            GameScreen.fillBytes(this.inputBuffer, -1);
        }
        this.active2 = false;
        this.cursorX = 0;
        this.currentStyle = screenModel2.getFatigue();
        this.menuY = 0;
        this.anchorX = 0;
        this.menuShown = -1;
        this.menuIndex = -1;
        this.activeItem = null;
        this.healing = 0;
        this.busy = false;
        this.leftHeld = false;
        this.ctrlHeld = false;
        this.downHeld = false;
        this.hasHandler = false;
        this.kind = 0;
        this.lowBound = 0;
        this.lastSpeed = 0;
        this.bestCost = 0;
        this.lastVelocityX = 0;
        this.lastVelocityY = 0;
        this.atRest = false;
        this.activeItem2 = null;
        this.cancelled = false;
        this.items = null;
        this.sprites = null;
        this.animator = null;
        if (this.history == null) {
            this.history = new Stack<>();
        }
        this.history.removeAllElements();
        this.flagK = true;
        this.animating = true;
        this.dragging = false;
        this.dropPending = false;
        this.dropIndex = 0;
        // These buffers are allocated once and kept across calls. Their contents are not cleared
        // here.
        if (this.bonusSprites == null) {
            this.bonusSprites = new short[55];
            this.buttonsB = new short[55];
            this.dropBounds = new short[55];
        }
        this.cachedTarget = null;
        this.dead = false;
        // Built only once, so the visible row count is read on the first call only.
        if (this.dialogButtons == null) {
            short[] records;
            GameScreen.setShortRecord(records = new short[15], 50, gameScreen.getVisibleRows());
            GameScreen.appendShortRecord(records, 51);
            GameScreen.appendShortRecord(records, 44);
            GameScreen.appendShortRecord(records, 45);
            GameScreen.appendShortRecord(records, 54);
            GameScreen.appendShortRecord(records, 56);
            GameScreen.appendShortRecord(records, 58);
            GameScreen.appendShortRecord(records, 60);
            this.dialogButtons = records;
        }
        this.subMode = 0;
        this.fixedSouth = false;
        this.flagQ = false;
        if (this.buttonsC == null) {
            this.buttonsC = new short[20];
        }
        this.resetCounter = 0;
        this.pendingItem = null;
        this.actionPhase = -1;
        this.counter = 0;
        this.modeParam = 0;
        this.columnIndex = 0;
        this.savedMode = 0;
        this.columnKind = 0;
        this.accessFlags = 0;
        this.baseOffset = 0;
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
        if (this.itemTypes == null) {
            this.itemTypes = new int[3];
            this.actions = new Entity[3];
            this.lineBuffer = new int[3];
            this.columnBuffer = new int[3];
        }

        GameScreen.fillInts(this.itemTypes, -1);
        GameScreen.clearArray(this.actions);
        this.model = screenModel2;
        this.catalog = gameScreen.getProgressStore();

        this.pendingEmote = screenModel2.getPhaseValue();
        this.currentMode = 0;
        this.hasPendingMove = false;
        this.state = 0;
        this.savedFrame = null;
        this.mapState = 0;
        this.activeFrame = null;
        this.codeLengths = null;
        this.byteBuffer = null;
        this.leftTracks = null;
        this.barrierState = 0;
        if (this.hoverTarget == null) {
            this.baseAnimation = new Animation();
            this.hoverTarget = new Animation();
            this.primaryAnimation = new Animation();
            this.secondaryAnimation = new Animation();
            this.sprites2 = new Animation[4];
            for (int j = 0; j < 4; ++j) {
                this.sprites2[j] = new Animation();
            }
            this.listener = new Animation();
            this.sprites3 = new Animation[24];
            this.iconOffsets = new int[24][3];
            for (int j = 0; j < 24; ++j) {
                this.sprites3[j] = new Animation();
            }
        }
        this.hoverTarget.setSequence(1284, 20);
        this.primaryAnimation.setSequence(1382, 20);
        this.secondaryAnimation.setSequence(1381, 20);
        this.listener.setSequence(1304, 20);
        this.refreshLayout();
        this.setState2(1);
        this.mode = 0;
        // Entry codes 99 and 98 set mode 2, 100 sets mode 1, 97 sets currentMode 30, and -1 keeps
        // mode 0. All but 99 store cursor 5; 99 keeps cursor 99 for run to rebuild. Any other
        // value becomes the cursor with mode 0.
        if (mode == 99) {
            this.mode = 2;
        } else if (mode == 98) {
            this.mode = 2;
            mode = 5;
        } else if (mode == 100) {
            this.mode = 1;
            mode = 5;
        } else if (mode == 97) {
            currentMode = 30;
            mode = 5;
        } else if (mode == -1) {
            mode = 5;
        }

        this.cursor = mode;
        this.setState2(1);
        this.flagQ = false;
    }

    public final void checkStart() {
        // Starts the tool only in mode2 5 or 16, while not dead and not already active2.
        if ((this.mode2 == 5 || this.mode2 == 16) && !this.dead && !this.active2) {
            this.beginTool();
        }
    }

    public final void releaseScene() {
        GameScene gameScene = this.catalog;
        gameScene.clearBuffers();
        // Scene 2 releases 0x7807F0 instead of 0x7807F8, leaving out bit 8, which every step-2
        // load mask sets.
        int i = 7866360;
        if (this.owner.getPendingScene() == 2) {
            i = 7866352;
        }
        this.owner.releaseImages(i, 261375, -1);
        GameScreen.getSoundManager().deactivate();
    }
}
