package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MenuScene extends Scene implements Runnable {
    private int[] offsets = new int[10];
    private int mode2 = 0;
    private int stateTicks = 0;
    private int count = 0;
    private int depth = 0;
    private int hoverIndex2 = -1;
    private int cursor;
    private byte mode;
    private int bitBuffer;
    private int width;
    private int height;
    public int[] buffer = new int[32];
    private int cursorX;
    private Animation activeSprite;
    private int currentStyle;
    private int anchorX;
    private Entity activeItem;
    private int cameraX;
    private int cameraY;
    private int baseX;
    private int baseY;
    private boolean flagC;
    private int attackDelay;
    private boolean leftHeld;
    private boolean ctrlHeld;
    private int bestCost;
    private int lastVelocityX;
    private Unit animator;
    private boolean dropPending;
    private boolean dead;
    private short[] buttonsC;
    private DayPlanner model;
    private GameScene catalog;
    private int currentMode;
    private int lastOpcode;
    private int mapState;
    private Entity activeFrame;
    private int climbState;
    private int updateKind;
    private Animation[] sprites3;
    private int[][] iconOffsets;
    private int progress;
    private int bitBudget;
    private int buttonCount;
    private int highlightIndex;
    private int pageStep;
    private int scaleFactor;
    private int[] pageCounts = new int[4];
    private int[] hpBars = new int[4];
    private byte[] partitionSelectors = new byte[4];
    private int angleX;
    private int angleY;
    private int zoomLevel;
    private Animation primaryModel;
    private Animation effectIcon;
    private int angleStep;
    private int leftSpread;
    private int resolutionClass;
    private int angleAltX;
    private int angleAltY;
    private int barValue;
    private Animation extraSprite;
    private Animation colorModel;
    private int angleAltStep;
    private int limit;
    private Animation dialogBox;
    private static final byte[] COLUMN_WEIGHTS = {2, 2, 2, 0, 0, 2, 2, 1};
    private static final byte[] stepY = {0, 1, -1, -2, 2, -1, 1, 0};
    private byte[][] codeLengths;
    private byte[] byteBuffer;
    private short[][] leftTracks;
    private int leftOffset;
    private int leftTrackCount;
    private int bonusRounds;
    private int bonusTimer;
    private int blockTotal;
    private byte[] blockSigns;
    private short[] blockOffsets;
    private Animation blockModel;
    private static final byte[] gridStepX = {2, 2, 2, 0, 0, 2, 2, 1};
    private static final byte[] gridStepY = {0, 1, -1, -2, 2, -1, 1, 0};
    private byte[][] blockCodes;
    private short[][] barBounds;
    private int scrollSpeed;
    private int markerCount;
    private int rightBonusRounds;
    private int rightBonusTimer;
    private Animation animA2;
    private int lumaSum;
    private int chromaSum;
    private int lastIndexA;
    private int panelSizeA;
    private int periodA;
    private int costA;
    private int costB;
    private int endX;
    private int barSize;
    private Animation animB;
    private int bitsA;
    private int bitsB;
    private int lastIndexB;
    private int panelSizeB;
    private int periodB;
    private int costC;
    private int costD;
    private int historyC;
    private int historyD;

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
            owner.setSlotText(-11, 816, model.getCardCode(segment));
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
     * Complete only while mode2 is 16.
     */
    public final boolean isComplete() {
        if (mode2 == 16) {
            return true;
        }
        return false;
    }

    public final void startFrame(int kind, Entity frame) {
        clearPendingMoves();
        model.resetIdle();
        this.activeFrame = frame;
        this.climbState = kind;
        MenuScene menu = this;
        // All 24 sprite slots and icon offset rows are cleared before any mode reuses them, so
        // sprites3 and iconOffsets must hold at least 24 entries.
        for (int idx = 0; idx < 24; idx++) {
            menu.sprites3[idx].stop();
            GameScreen.fillInts(menu.iconOffsets[idx], -1);
        }
        // Every mode plays with currentMode 20 except mode 6, which uses 0.
        int nextMode = 0;
        progress = 0;
        switch (kind) {
            case 0:
                {
                    nextMode = 20;
                    MenuScene self = this;
                    updateKind = 0;
                    int level = self.model.getLevel(0);
                    int scale = 655;
                    int slots = 2;
                    int budget;
                    // Level 0 or any unlisted level gives 2 buttons and budget 20000. Levels 1 and
                    // 3 use scale 983 instead of 655. Levels 4 and 5 give 4 buttons, the most that
                    // pageCounts, hpBars and partitionSelectors can hold.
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
                    self.buttonCount = slots;
                    self.bitBudget = budget;
                    self.scaleFactor = scale;
                    // 1638400 is 25 << 16. Start values below are drawn between 25 << 16 and 75 <<
                    // 16 (4915200).
                    self.pageStep = 1638400;
                    self.highlightIndex = 0;
                    self.progress = 0;
                    for (int slot = 0; slot < self.buttonCount; slot++) {
                        int rand = GameScreen.randomRange(1638400, 4915200);
                        self.pageCounts[slot] = rand;
                        self.hpBars[slot] = rand;
                        // Slot sprites sit after the first buttonCount entries, at
                        // sprites3[buttonCount + slot].
                        self.sprites3[self.buttonCount + slot].setSequence(1333, 20);
                        self.partitionSelectors[slot] = (byte) GameScreen.randomRange(0, 3);
                    }
                    break;
                }
            case 1:
                {
                    nextMode = 20;
                    MenuScene self = this;
                    updateKind = 2;
                    self.leftHeld = false;
                    self.ctrlHeld = false;
                    self.activeFrame.freeze();
                    int roll;
                    // Higher levels widen the roll range. Levels 4 and 5 reroll once when the
                    // first roll is low and keep the second roll whatever it is.
                    switch (self.model.getLevel(2)) {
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
                            // At level 5, a holder of the bonus card gets 49 in place of 51.
                            if (roll == 51 && self.model.hasBonusCard()) {
                                roll = 49;
                            }
                            break;
                        default:
                            roll = 46;
                            break;
                    }
                    self.resolutionClass = roll;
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
                    self.angleStep = step;
                    self.leftSpread = spread;
                    self.zoomLevel = 0;
                    self.angleX = 65536;
                    // 131071 is (2 << 16) - 1.
                    self.angleY = GameScreen.randomRange(0, 131071);
                    self.primaryModel = self.sprites3[0];
                    self.primaryModel.setSequence(1338, 20);
                    self.effectIcon = self.sprites3[1];
                    self.effectIcon.setSequence(1341, 20);
                    self.updateLeftTarget();
                    break;
                }
            case 2:
                {
                    nextMode = 20;
                    MenuScene self = this;
                    GameScreen.randomRange(0, 4);
                    MenuScene scene = self;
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
                                    scene.codeLengths = bs;
                                    // The 4-byte buffer is allocated on first use and reused by
                                    // later calls.
                                    if (scene.byteBuffer == null) {
                                        scene.byteBuffer = new byte[4];
                                    }
                                    byte[] buf = scene.byteBuffer;
                                    for (int r = 0; r < 4; r++) {
                                        buf[r] = stream.readByte();
                                    }
                                } catch (IOException e) {
                                    scene.codeLengths = null;
                                    scene.byteBuffer = null;
                                    break failed;
                                }
                            } catch (Throwable e) {
                                try {
                                    if (stream != null) {
                                        stream.close();
                                    }
                                } catch (Exception e1) {}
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
                    self.updateKind = 3;
                    // Fatigue adds a quarter of itself to a base rate of 65536. Fatigue 0 gives 10
                    // rounds, and fatigue 65536 gives 81920 * 10 >> 16 = 12.
                    int rate = (self.model.getFatigue(3) >> 2) + 65536;
                    self.dialogBox = self.sprites3[0];
                    // Levels below 3 use three rows and later levels use four. The same count
                    // sizes leftTracks.
                    int rows = self.model.getLevel(3) < 3 ? 3 : 4;
                    self.leftTrackCount = rows;
                    self.bonusRounds = rate * 10 >> 16;
                    self.bitBudget = self.bonusRounds;
                    self.leftOffset = 65536;
                    self.leftTracks = new short[rows][5];
                    int unit;
                    // unit is half the sprite width, since COLUMN_WEIGHTS[0] is 2, and rows sit
                    // four units apart. A 40-wide sprite gives unit 20 and rowStep 80.
                    int rowStep = (unit = TileRenderer.getWidth(1366, 0) / COLUMN_WEIGHTS[0]) << 2;
                    // Walk each row's codes to find its start, end and turn positions
                    for (int r = 0; r < rows; r++) {
                        byte[] codes = self.codeLengths[r];
                        short[] track = self.leftTracks[r];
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
                    self.bonusTimer = 1;
                    self.dialogBox.setSequence(1359, 20);
                    break;
                }
            case 3:
                {
                    nextMode = 20;
                    MenuScene self = this;
                    updateKind = 1;
                    int period;
                    int panel;
                    int budget;
                    // Levels 4 and 5 share one row. Level 0 or any unlisted level gives the
                    // smallest panel and the largest budget, 45000.
                    switch (self.model.getLevel(1)) {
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
                    self.periodA = period;
                    self.panelSizeA = panel;
                    self.bitBudget = budget;
                    self.animA2 = self.sprites3[1];
                    self.animA2.setSequence(1326, 20);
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
                    // Only iconOffsets[2] to [6] are placed here.
                    for (int slot = 0; slot < 5; slot++) {
                        int[] icon;
                        (icon = self.iconOffsets[slot + 2])[0] = GameScreen.randomRange(minX, maxX);
                        icon[1] = GameScreen.randomRange(minY, maxY);
                        icon[2] = 0;
                    }
                    self.layoutIcons();
                    self.lumaSum = 262144;
                    self.chromaSum = 262144;
                    self.lastIndexA = -1;
                    // Both costs scale linearly with periodA, so they grow with the level.
                    self.costA = FixedMath.multiply(1966, self.periodA);
                    self.costB = FixedMath.multiply(1638, self.periodA);
                    self.endX = 0;
                    self.barSize = 0;
                    self.progress = 0;
                    break;
                }
            case 4:
                {
                    nextMode = 20;
                    MenuScene self = this;
                    owner.stopSound();
                    self.leftHeld = false;
                    self.ctrlHeld = false;
                    // Mode 4 uses fixed values with no level lookup and does not set updateKind.
                    self.angleAltStep = 32;
                    self.limit = 32768;
                    self.bitBudget = 40000;
                    self.barValue = 0;
                    self.angleAltX = 65536;
                    self.angleAltY = GameScreen.randomRange(0, 131071);
                    self.extraSprite = self.sprites3[0];
                    self.extraSprite.setSequence(1347, 20);
                    self.colorModel = self.sprites3[1];
                    self.colorModel.setSequence(1344, 20);
                    self.updateAltTarget();
                    break;
                }
            case 5:
                {
                    nextMode = 20;
                    MenuScene self = this;
                    updateKind = 5;
                    int period;
                    int panel;
                    int budget;
                    // Same level table as mode 3, applied to segment 5.
                    switch (self.model.getLevel(5)) {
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
                    self.periodB = period;
                    self.panelSizeB = panel;
                    self.bitBudget = budget;
                    self.animB = self.sprites3[1];
                    self.animB.setSequence(1355, 20);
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
                        (icon = self.iconOffsets[slot + 2])[0] = GameScreen.randomRange(minX, maxX);
                        icon[1] = GameScreen.randomRange(minY, maxY);
                        icon[2] = 0;
                    }
                    self.layoutIcons();
                    self.bitsA = 262144;
                    self.bitsB = 262144;
                    self.lastIndexB = -1;
                    // Both costs scale linearly with periodB.
                    self.costC = FixedMath.multiply(1966, self.periodB);
                    self.costD = FixedMath.multiply(1638, self.periodB);
                    self.historyC = 0;
                    self.historyD = 0;
                    self.progress = 0;
                    break;
                }
            case 6:
                {
                    nextMode = 0;
                    lastOpcode = animator.getCurrentAction();
                    MenuScene self = this;
                    // Pattern 57 is used only while count(0, 4) is zero. Otherwise a roll picks 58
                    // to 61, and any other result falls to 62.
                    switch (model.getCount(0, 4) == 0 ? 0 : GameScreen.randomRange(1, 5)) {
                        case 0:
                            self.loadBlockPattern(57);
                            break;
                        case 1:
                            self.loadBlockPattern(58);
                            break;
                        case 2:
                            self.loadBlockPattern(59);
                            break;
                        case 3:
                            self.loadBlockPattern(60);
                            break;
                        case 4:
                            self.loadBlockPattern(61);
                            break;
                        default:
                            self.loadBlockPattern(62);
                            break;
                    }
                    int right;
                    // Shift binds looser than minus, so this is ((width - 10) - 10) * 2 / 55. A
                    // 240-wide scene gives right = 230 and colStep = 440 / 55 = 8.
                    int colStep = ((right = self.width - 10) - 10 << 1) / 55;
                    int rowH = self.height / 32;
                    // This centres the 32-row grid vertically: height 300 gives rowH 9, uses 288
                    // and leaves top 6.
                    int top = (self.height - (rowH << 5)) / 2;
                    // -1 makes stage 2 skip applySegmentMode and makes stage 3 walk 1043 in place
                    // of 775.
                    self.updateKind = -1;
                    self.blockModel = self.sprites3[0];
                    int total = self.blockTotal;
                    self.markerCount = total;
                    // Rounds start at 10 and rise with the count. Count 0 gives 65536 * 10 >> 16 =
                    // 10, and count 4 gives (81920 + 65536) * 10 >> 16 = 22.
                    self.rightBonusRounds = (((self.model.getCount(0, 1) * 5 << 16) / 4 >> 2) + 65536) * 10 >> 16;
                    self.bitBudget = self.rightBonusRounds;
                    self.scrollSpeed = 32768;
                    self.barBounds = new short[total][5];
                    // Blocks with a negative sign start at the right edge and move left
                    for (int blk = 0; blk < total; blk++) {
                        byte[] codes = self.blockCodes[blk];
                        short[] bounds = self.barBounds[blk];
                        int length = codes.length;
                        int dir = 1;
                        int px;
                        if (self.blockSigns[blk] < 0) {
                            px = right;
                            dir = -1;
                        } else {
                            px = 10;
                        }
                        // Rows come from blockOffsets, in rowH units below the top margin.
                        int py = self.blockOffsets[blk] * rowH + top;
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
                    self.rightBonusTimer = 600;
                    self.blockModel.setSequence(1371, 20);
                    break;
                }
            default:
                break;
        }
        // currentMode is written only after the mode's setup, and stage 0 then runs at once.
        currentMode = nextMode;
        setState2(16);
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
                    baseX = cx << 16;
                    cameraX = baseX;
                    baseY = cy << 16;
                    cameraY = baseY;
                    break;
                }
                setInteractTarget(this.animator);
                break;
            case 1:
                // climbState 0 to 3 send actions 2 to 5, and 4 to 6 send 17 to 19.
                switch (climbState) {
                    case 0:
                        sendAction((byte) 2);
                        break;
                    case 1:
                        sendAction((byte) 3);
                        break;
                    case 2:
                        sendAction((byte) 4);
                        break;
                    case 3:
                        sendAction((byte) 5);
                        break;
                    case 4:
                        sendAction((byte) 17);
                        break;
                    case 5:
                        sendAction((byte) 18);
                        break;
                    case 6:
                        sendAction((byte) 19);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                setInteractTarget(activeFrame);
                setState2(5);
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
                        if (resolutionClass == 48) {
                            model.triggerEvent(38);
                        } else if (resolutionClass == 49) {
                            model.triggerEvent(39);
                        } else if (resolutionClass == 46) {
                            model.triggerEvent(40);
                        }
                        model.addCard(resolutionClass, 1);
                        setFocus(resolutionClass, 1, 362, 735);
                        break;
                    case 2:
                        model.triggerEvent(41);
                        activeFrame.stopAttack();
                        break;
                    case 3:
                        activeFrame.stopSecondary();
                        break;
                    case 4:
                        this.animator.tickNow();
                        startWalk(1031, 989, 0);
                        break;
                    case 5:
                        {
                            model.triggerEvent(64);
                            int last = model.getLastPickB();
                            model.addCard(this.catalog.getItemAt(last), 1);
                            this.animator.tickNow();
                            break;
                        }
                    case 6:
                        selectOption(true);
                        this.animator.tickNow();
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
                    this.animator.tickNow();
                }
                setInteractTarget(activeFrame);
                // A 5% roll in climbState 2 ends here with the skill opcode, skipping the walk and
                // the final events. climbState 4 and 5 below also leave handled at 0.
                if (climbState == 2 && GameScreen.randomPercent() < 5) {
                    sendSkillOpcode(828);
                    break;
                }
                if (climbState == 4) {
                    this.animator.tickNow();
                    startWalk(1030, 989, 0);
                    break;
                }
                if (climbState == 5) {
                    this.animator.tickNow();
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
                owner.stopSound();
                currentMode = 0;
                this.animator.tickNow();
                startWalk(776, 774, 0);
                handled = 1;
                break;
            // Stages 5, 9 and 12 all zero stateTicks and restart sprite 0 on sequence 1379.
            case 5:
                stateTicks = 0;
                sprites3[0].setSequence(1379, 4);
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
                sprites3[0].setSequence(1379, 4);
                break;
            case 12:
                stateTicks = 0;
                sprites3[0].setSequence(1379, 4);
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
}
