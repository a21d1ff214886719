package unnamed;

/**
 * Scene that runs the menu's action queue, the planner's per-tick rules and the full-screen paint
 * overlays. The queue keeps up to three entries in the parallel arrays itemTypes, actions,
 * lineBuffer and columnBuffer, and visibleCount is how many are in use.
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

    private int[] e = new int[10];
    private int sceneState = 0;
    private int stateTicks = 0;
    private int frameCount = 0;
    private int tickCount = 0;
    private int hoverIndex = -1;
    private int lastOpcode;
    private byte mode;
    private boolean active;
    private int cursor;
    private int column;
    private short menuIndex;
    private int cooldown;
    private Thread thread;
    public int[] keyBuffer = new int[32];
    public int[] buffer = new int[32];
    public byte labelCount;
    private int step;
    private Animation overlay;
    private int posX;
    private int posY;
    private int destX;
    private int destY;
    private short blocks;
    private int lastSpeed;
    private Entity activeItem;
    private int depth;
    private int dashIndex;
    private int dirFlags;
    private int frame;
    private boolean dragging;
    private boolean cancelled;
    private int lastTileX;
    private int lastTileY;
    private int lastVelocityX;
    private int lastVelocityY;
    private int cursorX;
    private int cameraY;
    private boolean hasHandler;
    private Unit animator;
    private boolean locked;
    private boolean animating;
    private boolean dead;
    private short[] bonusSprites;
    private Entity cachedTarget;
    private boolean ctrlHeld;
    private boolean complete;
    private int dir;
    private int type;
    private int kind;
    private int accessFlags;
    protected int baseOffset;
    private Animation[] sprites;
    private int visibleCount;
    private int[] itemTypes;
    private Entity[] actions;
    private int[] lineBuffer;
    private int[] columnBuffer;
    private DayPlanner model;
    private GameScene catalog;
    private Animation mainSprite;
    private int chosenIndex;
    private int targetY;
    private int actionPhase;
    private int actionResult;
    private boolean hasPendingMove;
    private int cardSlot;
    private int state;
    private int actionType;
    private int secondaryIndex;
    private int primaryIndex;
    private int selectedIndex;
    private int seed;
    private Entity savedFrame;
    private Animation extraSprite;
    private Animation blockModel;
    private byte[] byteBuffer;
    private Animation colorModel;
    private int bestCost;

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
            u.attachTo(target);
        } else if (u.getSlotIndex() == 0) {
            u.setAction(6, null);
        }
    }

    /** Offers an event to every other unit. */
    public final void propagate(int eventCode, Unit source, Entity target) {
        DayPlanner cm = this.model;
        int selectedTile = catalog.getSelectedTile();
        Unit[] sprites = this.getSprites();
        // Only word 0 of the rule flags is read. It holds the 0x20000 and 0x400000 bits tested
        // below.
        int event = cm.getRuleFlags(eventCode)[0];
        if (eventCode == 25) {
            // Event 25 sets bit 1 on slot 0 before any unit is offered the event, even if none
            // accepts it.
            cm.addBit(0, 1);
        }
        for (Unit u : sprites) {
            int slot;
            if ((slot = u.getSlotIndex()) == 0) continue;
            if (u == target) continue;
            if (u == source) continue;
            // 0x20000 limits the event to units whose card rank matches the selected tile.
            if ((event & 0x20000) != 0)
                if (cm.getCardRank2(slot) != selectedTile)
                    continue;
            if (u.tryAttackWith(eventCode, source, target)) {
                /* 0x400000 stops after the first unit that takes the event */
                if ((event & 0x400000) != 0)
                    return;
            }
        }
    }

    private void dispatchOpcode(int op) {
        switch (op) {
            case 44:
                owner.setMenuMode(1);
                return;
            case 99:
                clearPendingMoves();
                popEntry();
                return;
            case 100:
                clearPendingMoves();
                setState2(7);
                handleAction(1);
                return;
            case 301:
            case 302:
                clearPendingMoves();
                // 301 and 302 only clear pending moves. Opcodes not listed are ignored.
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
                    clearPendingMoves();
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
                clearPendingMoves();
                handleAction(9);
                return;
            case 355:
                beginAction(98);
                return;
            case 353:
                clearPendingMoves();
                activeItem.refreshAt();
                catalog.focusOn(activeItem.getSlotIndex(), activeItem.getDirection());
                return;
            case 45:
                owner.setMenuMode(3);
                return;
            case 102:
                clearPendingMoves();
                setState2(8);
                handleMode(0);
                return;
            case 108:
                clearPendingMoves();
                setState2(8);
                handleMode(6);
                return;
            case 101:
                clearPendingMoves();
                setState2(8);
                handleMode(1);
                return;
            case 105:
                clearPendingMoves();
                setState2(8);
                handleMode(4);
                return;
            case 106:
                clearPendingMoves();
                setState2(8);
                handleMode(5);
                return;
            case 103:
                clearPendingMoves();
                setState2(8);
                handleMode(2);
                return;
            case 54:
                setToolMode(2);
                return;
            case 104:
                clearPendingMoves();
                setState2(8);
                handleMode(3);
                return;
            case 352:
                clearPendingMoves();
                handleAction(11);
                return;
            case 356:
                owner.setPendingItem(0);
                beginAction(97);
                return;
        }
    }

    private void trimStack() {
        Unit bt = animator;
        int[] ot = itemTypes;
        Entity[] ob = actions;
        if (visibleCount > 0) {
            if (bt.isChargeable()) {
                visibleCount--;
                // Drops the head by shifting entries 1..2 down. This reads index 2 even when fewer
                // entries are in use, so the arrays need a length of at least 3.
                for (int i = 0; i < 2; i++) {
                    ot[i] = ot[i + 1];
                    ob[i] = ob[i + 1];
                    lineBuffer[i] = lineBuffer[i + 1];
                    columnBuffer[i] = columnBuffer[i + 1];
                }
                ob[visibleCount] = null;
                if (visibleCount > 0) {
                    // The new head is sent to the animator straight away.
                    emitEntry(ot[0], ob[0], lineBuffer[0],
                            columnBuffer[0]);
                }
            } else if (ot[0] != bt.getOpcode()) {
                int op = bt.getOpcode();
                if ((model.getRuleFlags(op)[0] & 0x40000) == 0) {
                    ot[0] = op;
                    ob[0] = bt.getTarget();
                }
            }
        } else {
            int op = bt.getOpcode();
            if ((model.getRuleFlags(op)[0] & 0x40000) == 0) {
                ot[0] = bt.getOpcode();
                ob[0] = bt.getTarget();
                // An empty queue is seeded from the animator, again unless the opcode carries
                // 0x40000.
                visibleCount = 1;
            }
        }
    }

    private void pushEntry(int opcode, Entity target, int a, int b) {
        resetBusy();
        Unit bt = animator;
        // A chargeable animator takes the entry directly and the queue is bypassed.
        if (bt.isChargeable()) {
            emitEntry(opcode, target, a, b);
            return;
        }
        /* a full queue overwrites its last entry */
        int slot = visibleCount == 3 ? 2 : visibleCount++;
        itemTypes[slot] = opcode;
        actions[slot] = target;
        lineBuffer[slot] = a;
        columnBuffer[slot] = b;
    }

    public final void emitEntry(int opcode, Entity target, int a, int b) {
        Unit src = animator;
        // Every other unit is told about the new target after the animator queues it.
        src.queueEntry(opcode, target, a, b);
        Unit[] list = getSprites();
        for (int i = 0; i < list.length; i++) {
            Unit s = list[i];
            if (s == src) continue;
            s.onTargetChanged(target);
        }
    }

    private void popEntry() {
        resetBusy();
        if (visibleCount > 0) {
            // Removes the tail entry, not the head. Emptying the queue cancels the animator.
            visibleCount--;
            actions[visibleCount] = null;
            if (visibleCount == 0) {
                animator.cancel();
            }
        }
    }

    private void removeEntry(Entity target) {
        resetBusy();
        if (target == null) return;
        if (visibleCount > 0) {
            int index = GameScreen.indexOfObject(target, actions);
            // The head is the entry already running, so it is cancelled on the animator and stays
            // in the queue. A negative index leaves the queue unchanged.
            if (index == 0) {
                animator.cancel();
                return;
            }
            if (index > 0) {
                visibleCount--;
                for (int i = index; i < visibleCount; i++) {
                    itemTypes[i] = itemTypes[i + 1];
                    actions[i] = actions[i + 1];
                    lineBuffer[i] = lineBuffer[i + 1];
                    columnBuffer[i] = columnBuffer[i + 1];
                }
                actions[visibleCount] = null;
            }
        }
    }

    public final void handleNullCheck(int op, int valueId) {
        // The local named cooldown is the planner, not the cooldown field.
        DayPlanner cooldown = model;
        switch (op) {
            case 152:
            case 153: {
                // The message is shown and nothing else happens if a unit with this id already
                // exists.
                if (findSpriteById(valueId) != null) {
                    showMessage(782, 335, 0);
                    return;
                }
                int stateIndex = cooldown.getCardState(valueId);
                if ((cooldown.getCardFlag(stateIndex) & 0x10) != 0) {
                    // 983040 is 15 << 16.
                    cooldown.addResource(4, 983040);
                }
                return;
            }
            case 154:
            case 155: {
                Unit sprite = findSpriteById(valueId);
                if (sprite != null) {
                    showMessage(782, 336, 0);
                    return;
                }
                if (readInput() != -1 && cooldown.hasCardHint(valueId)) {
                    // The new unit takes the position and direction of the first kind 4 item.
                    Entity tile = findItemByType(4);
                    Unit entity = (Unit) createItem(1, tile.getX(),
                            tile.getY(), tile.getDirection(), valueId);
                    entity.addFlags(32);
                    showMessage(783, 336, 0);
                    cooldown.addBit(entity.getSlotIndex(), 32768);
                    // Event 19 fires only when this id's count in slot 0 is exactly 1.
                    if (cooldown.getSlotCount(valueId, 0) == 1) {
                        cooldown.triggerEvent(19);
                    }
                    return;
                }
                showMessage(784, 336, 0);
                return;
            }
        }
    }

    public final void emitIncrement() {
        clearPendingMoves();
        setState2(7);
        handleAction(2);
    }

    public final void emitBranchIfEmpty() {
        // Pending moves are cleared even when a message ends the call early.
        clearPendingMoves();
        int top = catalog.getLayerDelay();
        if (top == -1) {
            showMessage(796, 337, 0);
            return;
        }
        if (top == 0) {
            showMessage(795, 337, 0);
            return;
        }
        setState2(7);
        handleAction(10);
    }

    public final DayPlanner getAnalyzer() {
        return model;
    }

    private void flushBlocks() {
        clearTarget(658);
        clearTarget(657);
    }

    private boolean isNearLimit() {
        DayPlanner d = model;
        // Slot count (0, 1) is a 1-based level and must be at least 1 here. The route value is
        // shifted left by 16 so it compares in the same scale as the phase value.
        if (d.getPhaseValue() < d.routeTable[0][d.getSlotCount(0, 1) - 1][1][0] << 16) {
            return true;
        }
        return false;
    }

    private boolean isSimpleLoop() {
        DayPlanner d = model;
        if (d.getSlotCount(0, 1) < 4 && !d.hasHost() && d.getWeekPart() == 4) {
            return true;
        }
        return false;
    }

    /** Advances the planner over the ticks from minDelta up to levelBonus. */
    public final void updateRange(int minDelta, int levelBonus) {
        int delta = levelBonus - minDelta;
        GameScene field = this.catalog;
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
                        showMessage(662, 661, 2);
                    } else {
                        showMessage(660, 659, 2);
                    }
                    watchPenalty = false;
                }
            }
            // This fires on every tick where the minute of day is 360, so a range covering several
            // such ticks can trigger event 17 more than once.
            if (DayPlanner.minuteOfDay(i) == 360 && model.getSlotCount(0, 7) < model.getWeekday()) {
                model.triggerEvent(17);
            }
        }
        if (this.animator.getUnitType() == 15 && this.catalog.getSelectedTile() == 0) {
            // Slot 7 is set after the loop, so event 17 can still fire inside this same range.
            model.setSlotCount(0, 7, model.getWeekday());
        }
        int phase;
        // Slot (0, 0) == -1 means there is no phase. In that case the stage cards are cleaned up
        // at the end.
        if ((phase = model.getSlotCount(0, 0)) != -1) {
            if ((startFlags & 0x20) == 0 && (endFlags & 0x20) != 0) {
                setPendingTarget(field.getSpriteIndex(model.stageIds[phase]), -1);
            }
            if (model.getSlotCount(0, 2) > 0) {
                int next;
                // Slot 5 collects the range length while slot 2 is positive. Going past 600 raises
                // event 107 only in phase 0, and the total is stored either way.
                if ((next = model.getSlotCount(0, 5) + delta) > 600) {
                    switch (phase) {
                        case 0:
                            model.triggerEvent(107);
                            break;
                    }
                }
                model.setSlotCount(0, 5, next);
            }
            int level = model.getSlotCount(0, 1);
            level--;
            if (this.animator.getUnitType() == 15) {
                model.setSlotCount(0, 6, phase);
                for (int slot = 0; slot < model.seedSlots[phase][level].length; slot++) {
                    if (levelBonus
                            - model.getSeed(model.seedSlots[phase][level][slot]) >= model.seedDelays[phase][level][slot]) {
                        model.setSeed(model.seedSlots[phase][level][slot], levelBonus);
                        Unit self = animator;
                        boolean down = model.getSlotCount(0, 2) > 0;
                        switch (model.opcodeTable[phase][level][slot]) {
                            case 4:
                                if (model.hasHost() && !model.hasCardFlag(5)) {
                                    model.assignCard(5);
                                } else if (!model.hasHost() && model.hasCardFlag(5)) {
                                    model.removeCard(5);
                                }
                                break;
                            case 1:
                                if (self.getUnitType() == 15) {
                                    int elapsed = model.getDay() - model.getSlotCount(0, 3);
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
                                boolean onBridge = field.isBridgeTile(GameScene.coordToIndex(self.getX()),
                                        GameScene.coordToLevel(self.getY())) && this.mode == 0;
                                if (model.hasHost() && !model.hasCardFlag(4)
                                        && !onBridge && !model.hasCardFlag(31)) {
                                    model.assignCard(4);
                                } else if (model.hasCardFlag(4)
                                        && (!model.hasHost() || onBridge || model.hasCardFlag(31))) {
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
                                if (!model.hasCardFlag(flags) && !model.hasHost() && down) {
                                    for (int k = 1; k <= 4; k++) {
                                        model.removeCard(stageFlags[k]);
                                    }
                                    model.assignCard(flags);
                                } else if (model.hasHost()) {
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
                    int stage = model.getSlotCount(0, 1) - 1;
                    Unit unit = this.animator;
                    unit.resetTechFlags();
                    int skill;
                    if (model.getSlotCount(0, 2) > 0 && (skill = unit.pickSkill(phase,
                            stage, true)) != -1 && !model.hasCardFlag(skill)) {
                        model.assignCard(skill);
                    }
                    owner.setSlotText(-9, 1230, model.stateTable[phase][stage]);
                    showMessage(-9, model.getCardEnd(cardSlot), 0);
                }
            }
            return;
        }
        if (model.getSlotCount(0, 6) != -1) {
            // -1 ends the list. Leaving a phase drops stage cards 6..9 and cards 5 and 4, once,
            // because slot 6 is reset first.
            int[] stageFlags = new int[]{6, 7, 8, 9, 5, 4, -1};
            model.setSlotCount(0, 6, -1);
            for (int k = 0; stageFlags[k] != -1; k++) {
                if (model.hasCardFlag(stageFlags[k])) {
                    model.removeCard(stageFlags[k]);
                }
            }
        }
    }

    public final void drawSpan(Graphics2 g, int v, int flag) {
        // Scene state 19 is set by beginPaint while its overlay owns the screen.
        if (sceneState == 19)
            return;
        mainSprite.draw(g, v, flag, false);
    }

    /** Stores the choice, switches to scene state 18 and commits action 2. */
    public final void startFrame(int card, int field) {
        chosenIndex = card;
        targetY = field;
        setState2(18);
        commitAction(2);
    }

    /** Stores the choice and marks it as pending. */
    public final void startFrameDeferred(int card, int field) {
        // Unlike startFrame, this neither changes the state nor commits anything.
        hasPendingMove = true;
        chosenIndex = card;
        targetY = field;
    }

    /** Looks up the deck entry for the chosen index and starts the transition to it. */
    private void commitAction(int action) {
        DayPlanner cm = model;
        actionPhase = action;
        int chosenIndex = this.chosenIndex;
        int result = -1;
        switch (action) {
            case 0:
                result = cm.getDeckCard(chosenIndex);
                break;
            case 1:
                result = cm.getDeckValue(chosenIndex, actionResult);
                break;
            case 2:
                result = cm.getDeckSlot(chosenIndex);
                break;
            case 3:
                result = cm.getDeckCost(chosenIndex);
                break;
            case 4:
                // Action 4 only switches the scene state. With result still -1, no transition
                // starts.
                setState2(5);
                break;
        }
        if (result != -1) {
            int target;
            if (targetY != -1) {
                target = cm.getCardPriority(targetY);
            } else {
                // 839 is the target used when no targetY was chosen.
                target = 839;
            }
            beginTransition(result, target);
        }
        updateMouseMode();
    }

    public final boolean isActive() {
        if (state == 0
                || state == STATE_NULL_CHECK
                || state == STATE_RESTORE) {
            return false;
        }
        return true;
    }

    public final void beginPaint(int kind, int aValue, int field) {
        DayPlanner cm = this.model;
        int[] keyBuffer = this.keyBuffer;
        int[] buffer = this.buffer;
        GameScene field2 = this.catalog;
        cm.resetIdle();
        owner.saveIfDirty();
        actionType = kind;
        // setState(STATE_NULL_CHECK) saves activeItem and targets the animator. STATE_RESTORE
        // later puts it back, so the two must stay paired.
        setState2(19);
        setState(STATE_NULL_CHECK);
        int imageFlags = 0;
        int secondary = -1;
        int primary = -1;
        switch (actionType) {
            case ACT_CARD:
                secondary = aValue;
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
                primary = aValue;
                imageFlags = 32768;
                break;
            case ACT_FOOTER:
                secondary = 817;
                imageFlags = 65536;
                break;
            case ACT_INTRO:
                secondary = 818;
                primary = aValue;
                imageFlags = 131072;
                break;
            case ACT_RESULT:
                secondary = 820;
                primary = aValue;
                // ACT_INTRO and ACT_RESULT share flag 131072, so both take the tile-sprite path
                // below.
                imageFlags = 131072;
                break;
            // For a roll the item value is the top line and 822 is the fixed bottom line.
            case ACT_ROLL:
                secondary = cm.getItemValue(cm.getPhase());
                primary = 822;
                imageFlags = 262144;
                break;
        }

        TileRenderer.ensureModel(20);
        TileRenderer.ensureModel(19);
        // keyBuffer and buffer are reused by every load, so each cacheModel call comes straight
        // after its own load.
        if (imageFlags == 131072) {
            field2.loadTileSprites(0, keyBuffer, buffer);
            TileRenderer.cacheModel(13, keyBuffer, buffer, 0);
            field2.loadTileSprites(cm.getKind(this.accessFlags), keyBuffer, buffer);
            TileRenderer.cacheModel(14, keyBuffer, buffer, 0);
        } else if (imageFlags == 4096) {
            field2.loadTileSprites(0, keyBuffer, buffer);
            TileRenderer.cacheModel(17, keyBuffer, buffer, 0);
            field2.loadTileSprites(field, keyBuffer, buffer);
            // ACT_POTION needs a unit with id field to exist.
            TileRenderer.cacheModel(18, keyBuffer, buffer, this.findSpriteById(field).getSlot());
        } else if (imageFlags == 32768) {
            field2.loadTileSprites(0, keyBuffer, buffer);
            TileRenderer.cacheModel(22, keyBuffer, buffer, 0);
        } else {
            owner.loadAllImages(imageFlags);
        }
        secondaryIndex = secondary;
        primaryIndex = primary;
        owner.resetRows();
        selectedIndex = field;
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
                owner.releaseImages(imageMask, 0, -1);
                switch (actionType) {
                    case ACT_CARD:
                        owner.startScene(1, -1);
                        break;
                    case ACT_FORMULA:
                        setState2(5);
                        break;
                    case ACT_META:
                        // When cooldowns pass, opcode 827 is sent and STATE_META is entered
                        // instead of finishing.
                        if (!model.checkCooldowns()) {
                            setState2(5);
                            break;
                        }
                        sendSkillOpcode(827);
                        setState(STATE_META);
                        break;
                    case ACT_FOOTER:
                        if (catalog.isTopLayer())
                            model.triggerEvent(87);
                        setState2(5);
                        break;
                    default:
                        setState2(5);
                        break;
                }
                break;
            default:
                break;
        }
        updateMouseMode();
    }

    private void drawStatusBar(Graphics2 g, int sprite, Effect eff1, Effect eff2) {
        GameScreen field = owner;
        int screenWidth = field.display.getWidth();
        int screenHeight = field.display.getHeight();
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
        if (eff1 != null) {
            TileRenderer.getMarkerPos(buf, sprite, 0, 0);
            // Text goes one pixel below the sprite's marker position.
            field.drawTextBuffer(eff1, 0, x + buf[0], centerY + 1 + buf[1], 17);
        }
        if (eff2 != null) {
            TileRenderer.getMarkerPos(buf, sprite, 0, 1);
            field.drawTextBuffer(eff2, 0, x + buf[0], centerY + 1 + buf[1], 17);
        }
        if (actionType == ACT_ROLL) {
            TileRenderer.getMarkerPos(buf, sprite, 0, 0);
            paintMarker(g, x + buf[0], centerY + buf[1], 0, true, 0);
            TileRenderer.drawObjectAt(g, sprite, 1, x, centerY);
        } else if (actionType == ACT_FOOTER) {
            int id = catalog.getLayerScore();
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
                    field.drawScrolling(secondaryIndex, x, rowY);
                } else {
                    field.drawRow(0, secondaryIndex, 0, super.colWidth, x,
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
                field.drawRow(0, primaryIndex, 0, super.colWidth, x,
                        rowY, 3);
            }
        }
    }

    /** Draws two columns of alternating sprites that sway along a sine curve and scroll with the seed. */
    private void drawBackground(Graphics2 g, int sprite, int sprite2) {
        GameScreen field = owner;
        // The 34-pixel footer is left out of the drawing area.
        int screenHeight = field.display.getHeight() - 34;
        int screenWidth = field.display.getWidth();
        // The left column is centred at a sixth of the width and the right column mirrors it. Sway
        // is 15% of the width.
        int spriteHalfWidth = screenWidth / 3 >> 1;
        int spriteHalfWidth2 = screenWidth - spriteHalfWidth;
        int drawRadius = screenWidth * 15 / 100;
        // Adding the taller sprite's height lets rows partly below the screen still be drawn.
        int drawHeight = screenHeight + Math.max(TileRenderer.getHeight(sprite, 0),
                TileRenderer.getHeight(sprite2, 0));
        // 5898240 is 90 << 16, so the scroll repeats every 90 pixels. That is two 45-pixel rows,
        // one of each sprite.
        int offsetX = -(seed * 850 % 5898240);
        int s1 = sprite;
        // After half a period (45 pixels), the offset moves on by one row and the starting sprite
        // swaps, which keeps the alternation continuous.
        if (offsetX < -(5898240 >> 1)) {
            offsetX += 5898240 >> 1;
            s1 = sprite2;
        }
        // The angle shifts by 164709 for each 45 pixels scrolled, which is one row's step, so the
        // wave moves with the sprites.
        int angle = seed * 125 % 411775 - FixedMath.divide(FixedMath.multiply(164709, -offsetX), 5898240 >> 1);
        for (int i = offsetX >> 16; i < drawHeight; i += 45) {
            int xOffset = FixedMath.multiply(drawRadius, FixedMath.sine(angle));
            int destY = i;
            int spriteId = s1;
            // For ACT_RESULT, sprite 105 is drawn 15 pixels above each sprite2.
            if (s1 == sprite2 && actionType == 7) {
                TileRenderer.drawObjectAt(g, 105, 0, spriteHalfWidth + xOffset, destY
                        - 15);
            }
            TileRenderer.drawObjectAt(g, spriteId, 0, spriteHalfWidth + xOffset, destY);
            // 82354 is about half of 164709, so the right column's phase lags by half a row,
            // matching its 22-pixel offset.
            xOffset = FixedMath.multiply(drawRadius, FixedMath.sine(angle + 82354));
            destY = i + 22;
            if (spriteId == sprite2 && actionType == 7) {
                TileRenderer.drawObjectAt(g, 105, 0, spriteHalfWidth2 + xOffset,
                        destY - 15);
            }
            TileRenderer.drawObjectAt(g, spriteId, 0, spriteHalfWidth2 + xOffset, destY);
            angle += 164709;
            s1 = spriteId == sprite ? sprite2 : sprite;
        }
    }
}
