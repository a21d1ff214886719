/*
 * A board unit that runs planner-defined actions on top of a per-tick state machine. beginAction
 * stores an opcode, target and two arguments, then runAction executes the first step code from the
 * planner's step list. Each step either completes at once and calls finish, or enters a state
 * (walking, changing sub-state, timed, waiting) that advance polls until it calls finish or fail.
 * finish runs the step's cleanup and moves stepIndex to the next step, and finishAction ends the
 * opcode, settles partner, target and reward effects, and starts any queued action. place must run
 * first, since it resets this state, the pairing and slot reservations, and enters idle state 1.
 */
package unnamed;

/**
 * A unit on the board.
 */
public final class Unit extends Entity {

    /**
     * Stance index, -1 from place until chooseStance sets it. chooseStance yields 0–7 in normal
     * mode and 8 in mode two, and walking in mode two switches between 8 and 9. drawSprite picks
     * one palette for even stances 0–6 and another for odd 1–7.
     */
    public int stance;

    /**
     * Resolved animation token currently shown; setPose skips a request that resolves to the same
     * value. Pose 50 makes render skip the body and makes paintIcon draw at the point the target
     * computes.
     */
    private int pose;

    /**
     * -1 means no image layer is assigned; render draws nothing while it is -1.
     */
    private int slot = -1;

    /**
     * State polled by advance: 1 idle checks, 2 stepping between sub-states, 3 walking to a
     * waypoint, 4 timed step, 5 and 6 waits that fail after 4000, 7 waiting on the target unit, 8
     * a bare countdown with no body drawn, 9 removal on entry.
     */
    private int state;
    /**
     * Time in the current state. setState resets it to 0, and advance stops adding once it reaches
     * 3000000, so the idle thresholds (3000, 3500, 5000, 30000) and the 4000 wait limits count
     * from the last state change.
     */
    private int timer;

    /**
     * Posture sub-state 0–7. It changes one hop at a time through setState(2), or directly in
     * occupy; the state-1 poses, the stand-up check in moveTo and several steps read it.
     */
    private int subState;
    /**
     * Sub-state that state 2 is stepping toward. Steps 50–58 set it, and render draws the shadow
     * only while it is 0 or 6.
     */
    private int pendingSubState;
    /**
     * Entity the unit is attached to through attachLink while in a non-zero sub-state; leaving
     * state 2 with subState 0 detaches and clears it.
     */
    private Entity held;

    /**
     * Opcode whose planner step list is running; finishAction resets it to 0 through setAction(0,
     * null).
     */
    private int opcode;
    /**
     * Index of the current step within the opcode's step list; finish advances it until the list
     * length from getStepListLength is reached.
     */
    private int stepIndex;
    /**
     * 15 is the idle step set by place; beginAction only interrupts the previous action when this
     * is not 15.
     */
    private int actionCode;
    /**
     * Entity the current opcode acts on. Steps 42, 71 and 72 replace it partway through the list,
     * and getTargetUnit returns it only when it is a Unit.
     */
    private Entity target;
    /**
     * Extra arguments of the opcode. Step 16 uses them as walk coordinates and steps 17/18 as a
     * point to face when there is no target. Steps 27, 32, 33, 65 and others read argA as an item,
     * card or type id, and handleEvent passes the reply's state bits as argA.
     */
    private int argA;
    private int argB;

    // Action queued until the current one can be interrupted
    private int queuedCode;
    /**
     * queuedCode -1 means the queue is empty. queueAction fills it with zero arguments, and
     * moveTo's detour to opcode 174 saves the running action here with its arguments so it resumes
     * afterwards.
     */
    private Entity queuedTarget;
    private int queuedArgA, queuedArgB;

    /**
     * Bit set kept apart from the runtime flags used by addFlags and hasRuntimeFlag. 0x20 is set
     * on both units while paired, 0x200 marks a started action 173, 0x101 makes the idle check
     * start action 187, and the ITEM_FLAGS bits ask the idle search for items.
     */
    private int flags;

    /**
     * Idle time since the last idle search; the search runs once it passes 2500 and sets it back
     * to 0.
     */
    private int idleTicks;

    /**
     * Entity on which a slot is claimed, with the claimed slot index (-1 for none). reserveTarget
     * releases this slot before claiming any other, so a unit holds at most one claim.
     */
    private Entity reserved;
    private int reservedIndex;
    /**
     * Set by moveTo from isBridgeTile at its otherX/otherY arguments, before any goal entity
     * replaces the destination.
     */
    private boolean inBounds;
    /**
     * Waypoint that state 3 walks toward; place sets it to the unit's own position.
     */
    private int targetX, targetY;

    /**
     * Flat x, y pairs returned by findPath. pathIndex counts pairs, so the current waypoint sits
     * at pathIndex * 2 and pathIndex * 2 + 1.
     */
    private int[] path;
    private int pathIndex;
    /**
     * Goal entity position recorded when moveTo planned the path; state 3 replans at a waypoint if
     * the goal has moved since.
     */
    private int lastTargetX, lastTargetY;

    // Pairing with another unit
    private int linkedHandle;
    /**
     * Time spent paired; advance drops the pairing once it passes 20000.
     */
    private int linkTimer;
    /**
     * -1 allows a new pairing. clearLink sets it to 0, which blocks pairing until advance counts it
     * past 20000 and resets it to -1.
     */
    private int linkWait;

    /**
     * Pose held during state 4. A value of -1 lets setState(4) ask the planner for the opcode's
     * pose, and the rule check there can override it with 41 or 39.
     */
    private int waitPose;
    /**
     * Countdown settings written by startTimedAction and reset by finish for steps 20–22 and by
     * state 4 on completion. countdownCode is the effect sequence for part 2, -1 for none.
     */
    private boolean hasCountdown;
    private boolean absoluteCountdown;
    private int countdown;
    private int countdownCode;
    /**
     * When set, render scales the effect icon's rise by smoothStep over countdown 1000 to 2000
     * instead of a fixed full offset.
     */
    private boolean hasBonus;

    /**
     * Card tag drawn on marker 0 of the effect animation while step 20 runs; setState(4) picks it
     * from the opcode.
     */
    private int iconId;

    /**
     * One-shot: the next chooseStance treats the unit as level index 2 with the bonus on, then
     * clears it. Step 12 sets it on the target unit.
     */
    private boolean forceRefresh;

    /** Flag bits the unit looks for when idle, in search order. */
    private static final int[] ITEM_FLAGS = {4, 2, 8, 16, 64};

    public final boolean isInBounds() {
        return inBounds;
    }

    public Unit(MenuScene scene) {
        super(scene);
    }

    /**
     * Resets every action, path, link, countdown and flag field for a start at (x, y). It then
     * picks the stance, applies the planner's 16 card slots unless reset is non-zero, shows the
     * upgrade shape if one is pending, and ends in idle state 1 with subState 0, hence pose 0.
     */
    @Override
    public final void place(int operand, int x, int y, int gold, int reset) {
        // super.place runs first so that getX and getY below return the new position used for the
        // first waypoint.
        super.place(operand, x, y, gold, reset);

        markHidden();
        state = 0;
        timer = 0;
        subState = 0;
        pendingSubState = 0;
        held = null;
        opcode = 0;
        stepIndex = 0;
        actionCode = 15;
        target = null;
        argA = 0;
        argB = 0;
        // -1 empties the action queue that finishAction checks.
        queuedCode = -1;
        queuedTarget = null;
        queuedArgA = 0;
        queuedArgB = 0;
        flags = 0;
        reserved = null;
        reservedIndex = -1;
        targetX = getX();
        targetY = getY();
        path = null;
        pathIndex = 0;
        lastTargetX = 0;
        lastTargetY = 0;
        linkedHandle = -1;
        linkTimer = 0;
        // -1 lets the first idle search pair at once, unlike the 0 that clearLink leaves.
        linkWait = -1;
        waitPose = -1;
        hasCountdown = true;
        countdown = 0;
        hasBonus = false;
        iconId = -1;
        // Runtime flag 2 makes runAction end every step it runs with fail(true) until beginAction
        // clears it (262146 includes bit 2).
        addFlags(2);
        addFlags(1);
        // -1 matches no stance, so setStance inside chooseStance always sees a change and resolves
        // the pose afresh.
        stance = -1;
        pose = 0;

        DayPlanner planner = getBoard();
        // Runs before the cards are applied so that applyCardEffect animations sit on the correct
        // stance.
        chooseStance();

        // Cleared after chooseStance, so any stance images that setStance loaded used the slot
        // value held on entry; in mode two chooseStance has already stored the battle slot here.
        if (!world.isModeTwo()) {
            slot = -1;
        }

        // Each of the 16 slots holding a card other than -1 goes through applyCardEffect, which
        // sets the speed flags 2048/4096 or flag 1024 and its shape.
        if (reset == 0) {
            for (int i = 0; i < 16; i++) {
                int card;
                if ((card = planner.getSlotValue(i)) != -1) {
                    applyCardEffect(card);
                }
            }
        }

        // Shape 55 appears when the planner shows level index 1 with a positive bonus count.
        if (hasPendingUpgrade()) {
            queueUpgrade();
        }

        setState(1);
    }

    /**
     * Mode two takes the battle slot and stance 8. Otherwise level index 0 or 1, with a positive
     * bonus count or forceRefresh, gives stances 2/3 or 4/5, and any other index 6/7. Without the
     * bonus, or at level index -1, the result is 0/1. The even stance is used when hint 0 is 0.
     * Example: level index 1, bonus 1, hint 0 of 0 gives stance 4.
     */
    private void chooseStance() {
        DayPlanner planner = getBoard();
        int side = getHandle();
        boolean oldStance = planner.getHintAt(side, 0) == 0;

        int newStance;
        if (world.isModeTwo()) {
            slot = planner.getBattleSlot(side);
            newStance = 8;
        } else {
            int levelIndex;
            if ((levelIndex = forceRefresh ? 2 : planner.getStepCount(side, 0)) != -1
                    && (forceRefresh || planner.getStepCount(side, 2) > 0)) {
                if (levelIndex == 0) {
                    newStance = oldStance ? 2 : 3;
                } else if (levelIndex == 1) {
                    newStance = oldStance ? 4 : 5;
                } else {
                    newStance = oldStance ? 6 : 7;
                }
            } else {
                newStance = oldStance ? 0 : 1;
            }
        }

        setStance(newStance);
        // Only side 0 drives the world shift: the stance number itself, or -1 for mode two's
        // stance 8.
        if (side == 0) {
            level.releaseImages(0, 261120, 0);
            world.setShift(newStance == 8 ? -1 : newStance);
        }

        // Reset here so the forced level-2 choice applies to one call only.
        forceRefresh = false;
    }

    /**
     * Per-tick update. It ages the state timer and the link clocks, then runs the current state's
     * check. Most branches return right after a setAction, finish or fail, because those can
     * change state inside this call.
     */
    @Override
    public final void advance(int timeDelta) {
        // Stops at 3000000 so the running total cannot overflow.
        if (timer < 3000000) {
            timer += timeDelta;
        }

        if (linkedHandle != -1) {
            linkTimer += timeDelta;
            if (linkTimer > 20000) {
                clearLink();
            }
        } else if (linkWait >= 0) {
            linkWait += timeDelta;
            if (linkWait > 20000) {
                linkWait = -1;
            }
        }

        switch (state) {
            case 1: {
                moveFixed(timeDelta);
                idleTicks += timeDelta;

                if (getOpcode() == 0) {
                    // With no opcode running, a planner slot holding 28 starts action 3 once the
                    // unit has been in this state for 3000.
                    if (timer > 3000 && getBoard().findSlotOf(28) != -1) {
                        setAction(3, null);
                        return;
                    }
                    if (timer > 3500 && subState == 0) {
                        int pressure;
                        // The planner's pressure value goes to action 5 above 4915200 and to action
                        // 6 below -3276800; in between nothing happens.
                        if ((pressure = getBoard().getPressureValue()) > 4915200) {
                            setAction(5, null);
                            return;
                        }
                        if (pressure < -3276800) {
                            setAction(6, null);
                            return;
                        }
                    }
                }

                Entity portal;
                // In subState 1 on a kind-9 entity, once item 23 carries flag 64 and 1000 has
                // passed, the unit starts action 16, or 15 when the item also has flag 32768; side
                // 0 fires event 55 first.
                if (subState == 1 && held.getKind() == 9 && (portal = world.findItemById(23)) != null
                        && portal.hasRuntimeFlag(64) && timer > 1000) {
                    if (getHandle() == 0) {
                        getBoard().triggerEvent(55);
                    }
                    int action = 16;
                    if (portal.hasRuntimeFlag(32768)) {
                        action = 15;
                    }
                    setAction(action, null);
                    return;
                }

                Entity shop;
                // Item 18 with flag 64 pulls a unit in subState 0 after 5000 when the Manhattan
                // distance in index/level units is under 8. Example: unit at (3, 4) and item at
                // (7, 7) give 4 + 3 = 7, so action 17 starts.
                if (subState == 0 && timer > 5000 && (shop = world.findItemById(18)) != null
                        && shop.hasRuntimeFlag(64)) {
                    int shopX = GameScene.coordToIndex(shop.getX());
                    int shopY = GameScene.coordToLevel(shop.getY());

                    int unitX = GameScene.coordToIndex(getX());
                    int unitY = GameScene.coordToLevel(getY());

                    if (Math.abs(unitX - shopX) + Math.abs(unitY - shopY) < 8) {
                        setAction(17, null);
                        return;
                    }
                }

                // An idle unit first looks for another unit to pair with, then for flagged items.
                idle:
                if (idleTicks > 2500 && hasNoSlots()) {
                    idleTicks = 0;

                    int itemFlags;
                    // itemFlags is a snapshot taken before the pairing block edits flags, so the
                    // item search below works from the bits as they were. Bits 0x101 go straight
                    // to action 187 on the type-4 item; 0x100 is set after 30000 of waiting on
                    // item 10.
                    if (((itemFlags = flags) & 0x101) != 0) {
                        setAction(187, world.findItemByType(4));
                    } else if (world.getActionListEntity() != this
                            && (getOpcode() != 0 || world.getActionListEntity() == null)) {
                        // Pairing and the item search are both skipped while this unit is the
                        // world's action-list entity, and while no opcode runs and some other
                        // action-list entity exists. Pairing needs linkWait -1 and flag 0x20. Side
                        // 0 also needs music on and the world busy, and only other sides are held
                        // back by flag 4.
                        if (linkWait == -1 && (flags & 0x20) != 0
                                && (getHandle() != 0 || level.isMusicOn() && world.isBusy())
                                && (getHandle() == 0 || (flags & 4) == 0)) {
                            boolean actionStarted = false;
                            DayPlanner planner = getBoard();
                            Unit picked = null;

                            // An existing partner is kept only while canTarget still accepts it;
                            // otherwise a random one is sought below.
                            if (linkedHandle != -1) {
                                picked = world.findSpriteById(linkedHandle);
                                if (!canTarget(picked)) {
                                    picked = null;
                                }
                            }

                            int side = getHandle();
                            social:
                            {
                                // Item 10 comes before pairing when the character slot differs
                                // from the shown layout, bit 1 is clear and, for side 0, music is
                                // on. A set 0x200 means action 173 already started: side 0 drops
                                // the marker, other sides set 0x100 after 30000. Either way the
                                // branch counts as handled, so neither pairing nor the item search
                                // runs this time.
                                if (planner.getCharacterSlot(side) != getTables().getShownLayout() && !planner.hasBit(side, 1)
                                        && (side != 0 || level.isMusicOn())) {
                                    if ((flags & 0x200) != 0) {
                                        if (side != 0) {
                                            if (timer > 30000) {
                                                flags |= 0x100;
                                            }
                                        } else {
                                            flags &= ~0x200;
                                        }
                                        actionStarted = true;
                                        break social;
                                    }
                                    Entity cat;
                                    if ((cat = world.findItemById(10)) != null) {
                                        setAction(173, cat);
                                        flags |= 0x200;
                                        actionStarted = true;
                                        break social;
                                    }
                                } else {
                                    // Outside those conditions the 0x200 marker is dropped, so a
                                    // later pass that meets them starts action 173 again.
                                    flags &= ~0x200;
                                }

                                if (picked == null) {
                                    Unit[] units;
                                    int count = (units = world.getSprites()).length;
                                    // The scan starts at a random index and wraps with %, visiting
                                    // each unit once. Example: 5 units and start 3 check indexes
                                    // 3, 4, 0, 1, 2, and the first one canTarget accepts is
                                    // picked.
                                    int startIdx = GameScreen.randomRange(0, count - 1);
                                    for (int i = 0; i < count; i++) {
                                        Unit candidate = units[startIdx];
                                        startIdx = (startIdx + 1) % units.length;
                                        if (canTarget(candidate)) {
                                            picked = candidate;
                                            break;
                                        }
                                    }
                                }
                                if (picked != null) {
                                    int roll;
                                    // A roll below 30 starts 67, 30 to 69 starts 97, and 70 or
                                    // more starts 80, all aimed at the picked unit.
                                    setAction((roll = GameScreen.randomPercent()) < 30 ? 67 : roll < 70 ? 97 : 80,
                                            picked);
                                    actionStarted = true;
                                }
                            }

                            if (actionStarted) {
                                break idle;
                            }
                        }

                        // 0x5e is 2 | 4 | 8 | 16 | 64, exactly the bits in ITEM_FLAGS, so this
                        // tests whether any item need is set.
                        if ((itemFlags & 0x5e) != 0) {
                            // When bit 4 is set the search starts at its index so it is tried
                            // first; otherwise the start is random.
                            int startIndex = GameScreen.randomRange(0, ITEM_FLAGS.length - 1);
                            if ((itemFlags & 4) != 0) {
                                startIndex = GameScreen.findIndexOfFour(ITEM_FLAGS);
                            }
                            // Each flag is tried once in wrapping order. The first set flag with a
                            // matching item ends the loop. The two refusals below (no card 36 for
                            // opcode 45, or no card 53 or a wrong kind for the upgrade) also end
                            // it, leaving the remaining flags untried this time.
                            for (int i = 0; i < ITEM_FLAGS.length; i++) {
                                int selected = ITEM_FLAGS[startIndex];
                                Entity entity;
                                if ((itemFlags & selected) != 0 && (entity = world.findItemByFlags(selected)) != null) {
                                    GameScene scene = getTables();
                                    int faction = entity.getOpcode();
                                    // The action comes from the first row entry for the item's
                                    // opcode.
                                    short action = scene.getLevelRows(faction)[0];

                                    if (faction == 45) {
                                        if (getBoard().getCardCount(36) <= 0) {
                                            break;
                                        }
                                        setAction(action, entity);
                                    } else if (selected == 2 && hasPendingUpgrade()
                                            && level.getProgressStore().getCurrentLayer() == 0) {
                                        // With flag 2, a pending upgrade and layer 0, only action
                                        // 140 can start, and only on a kind-13 item with card 53
                                        // in stock.
                                        if (getBoard().getCardCount(53) <= 0 || entity.getKind() != 13) {
                                            break;
                                        }
                                        setAction(140, entity);
                                    } else {
                                        setAction(action, entity);
                                    }

                                    // Bits that getHeight reports for that opcode are cleared, so
                                    // the needs it serves stop triggering the search.
                                    int servedBits = scene.getHeight(faction);
                                    flags &= ~servedBits;
                                    break;
                                }
                                startIndex = (startIndex + 1) % ITEM_FLAGS.length;
                            }
                        }
                    }
                }

                // This is the achievement store, not getBoard(), so the toggle below works
                // against that store's slot counts.
                DayPlanner planner = level.getAchievementStore();
                int side = getHandle();
                // Level index from the achievement store; -1 skips the daytime toggle.
                int levelIndex = planner.getStepCount(side, 0);

                if (side != 0 && levelIndex != -1) {
                    boolean daytime = planner.isDaytime();
                    boolean bonusSet = planner.getStepCount(side, 2) > 0;

                    // Flips slot 2 when it disagrees with daytime: daytime clears a set
                    // bonus and night sets a cleared one.
                    if (daytime && bonusSet || !daytime && !bonusSet) {
                        boolean toggle = !bonusSet;
                        planner.setStepCount(side, 2, toggle ? 1 : 0);
                        chooseStance();

                        // At level index 1 the upgrade shape follows the bonus: switching it on
                        // queues shape 55 and ends the tick, switching it off clears the shape.
                        if (levelIndex == 1) {
                            if (toggle) {
                                queueUpgrade();
                                return;
                            }
                            stopAndRefresh();
                        }
                    }
                }
                return;
            }

            // Moves one hop toward pendingSubState per tick, only while isInterruptible is false.
            // Example from subState 4 to 0: setState(2) steps 4 to 1, the next tick steps 1 to 0,
            // and the tick after sees the match and finishes the step.
            case 2: {
                moveFixed(timeDelta);

                if (!isInterruptible()) {
                    // Leaving a kind-6 entity moves the unit beside it. The facing maps to a unit
                    // step: 1 is +y, 2 is -x, 3 is -y, anything else +x.
                    if (subState == 0 && held != null && held.getKind() == 6) {
                        int offsetUp = 131072;
                        int stepX = 0;
                        int stepY = 0;

                        switch (getDirection()) {
                            case 1:
                                stepY = 1;
                                break;
                            case 2:
                                stepX = -1;
                                break;
                            case 3:
                                stepY = -1;
                                break;
                            default:
                                stepX = 1;
                                break;
                        }

                        Entity heldItem;
                        // Flag 131072 marks an entity that was pushed when the unit attached; it
                        // is moved back 196608 along the facing and the flag cleared. Without the
                        // flag the unit steps back farther, 327680 instead of 131072.
                        if ((heldItem = this.held).hasRuntimeFlag(131072)) {
                            heldItem.clearFlags(131072);
                            heldItem.setPosition(heldItem.getX() + stepX * 196608, heldItem.getY() + stepY * 196608);
                        } else {
                            offsetUp = 327680;
                        }

                        GameScene scene = getTables();

                        // Two candidate spots sit 524288 to either side across the facing and
                        // offsetUp behind it. Facing 0 (stepX 1): left is (x - offsetUp, y +
                        // 524288) and right is (x - offsetUp, y - 524288).
                        int leftX = getX() + stepY * 524288 + stepX * -offsetUp;
                        int leftY = getY() + stepX * 524288 + stepY * -offsetUp;
                        boolean leftValid = scene.isWalkableAt(leftX, leftY);

                        int rightX = getX() + stepY * -524288 + stepX * -offsetUp;
                        int rightY = getY() + stepX * -524288 + stepY * -offsetUp;
                        boolean rightValid = scene.isWalkableAt(rightX, rightY);

                        boolean rightOccupied = world.hasItemAt(0, rightX, rightY);

                        // The left spot is used only when it is walkable and the right one is
                        // taken by an item or not walkable; otherwise the right spot is used.
                        if (leftValid && (rightOccupied || !rightValid)) {
                            setPosition(leftX, leftY);
                        } else {
                            setPosition(rightX, rightY);
                        }
                    }

                    // Done when the hop landed on the pending sub-state; otherwise setState(2)
                    // picks the next hop and its pose.
                    if (subState == pendingSubState) {
                        finish(false);
                        return;
                    }
                    setState(2);
                }
                return;
            }

            // Walks straight toward (targetX, targetY). On arrival it takes the next waypoint,
            // replans or ends the walk.
            case 3: {
                GameScene scene = getTables();

                int startX = getX();
                int startY = getY();
                int endX = targetX;
                int endY = targetY;

                int startCollision = scene.getCollision(GameScene.coordToIndex(startX),
                        GameScene.coordToLevel(startY));

                int diffX;
                // Moves on one axis at a time, x first; y moves only once x already matches.
                // Example: from (0, 0) toward (5, 3), diffX is 1 and diffY 0 until x reaches 5.
                int diffY = (diffX = FixedMath.sign(endX - startX)) != 0 ? 0 : FixedMath.sign(endY - startY);

                // Speed per time unit. Runtime flag 2048 (card 24) is faster and 4096 (cards 22,
                // 23, 25) slower, as applyCardEffect sets them.
                int speed = 2048;
                int slowSpeed = 1024;
                if (hasRuntimeFlag(2048)) {
                    speed = 2621;
                    slowSpeed = 1310;
                } else if (hasRuntimeFlag(4096)) {
                    speed = 1638;
                    slowSpeed = 786;
                }

                // Mode two uses the slower speed. With special movement, a tile with collision bit
                // 0x20 restores 2048 and stance 9 when the neighbour checked below also has the
                // bit.
                if (world.isModeTwo()) {
                    speed = slowSpeed;
                    if (hasSpecialMovement()) {
                        int tileX = GameScene.coordToIndex(startX);
                        int tileY = GameScene.coordToLevel(startY);

                        boolean blocked = (scene.getCollision(tileX, tileY) & 0x20) != 0;
                        // Past the tile centre in the direction of travel the next tile is
                        // checked, before it the previous one; the unit counts as blocked only if
                        // that neighbour has 0x20 too.
                        if (blocked) {
                            // Look at the neighbouring tile in the direction of travel
                            int nextCollision;
                            if (diffY == 0) {
                                int centerX = GameScene.tileToCoord(tileX);
                                if (diffX < 0 && startX <= centerX || diffX > 0 && startX >= centerX) {
                                    nextCollision = scene.getCollision(tileX + diffX, tileY);
                                } else {
                                    nextCollision = scene.getCollision(tileX - diffX, tileY);
                                }
                            } else {
                                int centerY = GameScene.coordToTile(tileY);
                                if (diffY < 0 && startY <= centerY || diffY > 0 && startY >= centerY) {
                                    nextCollision = scene.getCollision(tileX, tileY + diffY);
                                } else {
                                    nextCollision = scene.getCollision(tileX, tileY - diffY);
                                }
                            }
                            blocked = (nextCollision & 0x20) != 0;
                        }

                        if (blocked) {
                            speed = 2048;
                            setStance(9);
                        } else {
                            setStance(8);
                        }
                    }
                }

                // Example: speed 2048 and timeDelta 16 give a step of 32768. A step that would
                // pass the waypoint is clamped to it, so arrival is detected exactly.
                int step = speed * timeDelta;
                int newX = startX + diffX * step;
                int newY = startY + diffY * step;

                if (diffX > 0 && newX > endX || diffX < 0 && newX < endX) {
                    newX = endX;
                }
                if (diffY > 0 && newY > endY || diffY < 0 && newY < endY) {
                    newY = endY;
                }

                setDirectionFromDelta(diffX, diffY);
                setPosition(newX, newY);

                // In normal mode, stepping from a tile without bit 0x20 onto one with it sends
                // event 171 to item 10 unless that item has flag 64.
                if (!world.isModeTwo()) {
                    int newCollision = scene.getCollision(GameScene.coordToIndex(newX), GameScene.coordToLevel(newY));
                    Entity cat;
                    if ((startCollision & 0x20) == 0 && (newCollision & 0x20) != 0
                            && (cat = world.findItemById(10)) != null && !cat.hasRuntimeFlag(64)) {
                        cat.handleEvent(171, this);
                    }
                }

                moveFixed(timeDelta);

                if (newX == endX && newY == endY) {
                    // Arriving while hasNoSlots is false and an opcode runs ends the action with a
                    // silent fail.
                    if (!hasNoSlots() && getOpcode() != 0) {
                        fail(true);
                        return;
                    }

                    // The goal entity moved since planning, so the path is planned again from
                    // here.
                    if (target != null && (target.getX() != lastTargetX || target.getY() != lastTargetY)) {
                        moveTo(target, 0, 0);
                        return;
                    }

                    // Rechecks the reservation; with a null target this only releases and returns
                    // true.
                    boolean invalidTarget = !reserveTarget(target);

                    int[] currentPath;
                    // Waypoints still ahead, or -1 without a path. Example: a path of 5 pairs
                    // (length 10) with pathIndex 2 leaves 3.
                    int remaining = (currentPath = this.path) != null ? (currentPath.length >> 1) - pathIndex : -1;

                    // More than one waypoint left (two if the reservation failed) keeps walking.
                    // With a goal, every remaining count divisible by 4 and each of the last three
                    // replan. They first release and re-claim the slot, so findBestSlot chooses
                    // from the current position.
                    if (remaining > (invalidTarget ? 2 : 1)) {
                        if (target != null && ((remaining & 3) == 0 || remaining < 4)) {
                            if (!invalidTarget) {
                                reserveTarget(null);
                                reserveTarget(target);
                            }
                            moveTo(target, 0, 0);
                            return;
                        }
                        pathIndex++;
                        targetX = currentPath[pathIndex << 1];
                        targetY = currentPath[(pathIndex << 1) + 1];
                        return;
                    }

                    // Path exhausted. A failed reservation moves to step 24, where state 6 retries
                    // the claim for up to 4000; otherwise the step finishes.
                    this.path = null;
                    if (invalidTarget) {
                        runAction(24);
                        return;
                    }
                    finish(false);
                }
                return;
            }

            // Timed step. Frame changes fire per-opcode effects, and the step ends when the
            // countdown or the animation says so.
            case 4: {
                int oldFrame = getOrCreatePart(0).frame;
                moveFixed(timeDelta);
                int frame = getOrCreatePart(0).frame;
                Animation animation = getOrCreatePart(0);

                if (oldFrame != frame) {
                    // Opcode 168 at frame 2 links the target to this unit and applies planner
                    // event 56 and rule bits 16 and 4096 to the shown layout.
                    if (opcode == 168 && frame == 2) {
                        target.linkTo(this);

                        DayPlanner planner;
                        (planner = getBoard()).triggerEvent(56);
                        planner.applyRuleBits(getTables().getShownLayout(), 16);
                        planner.applyRuleBits(getTables().getShownLayout(), 4096);
                    }

                    // Opcode 104 vibrates at frame 2 only when side 0 is this unit or its target.
                    if (opcode == 104 && frame == 2
                            && (getHandle() == 0 || getTargetUnit() != null && getTargetUnit().getHandle() == 0)) {
                        level.vibrate();
                    }

                    // The hit frame is 2 when facing 0 or 1 and 3 otherwise. Pose 41 is the
                    // waitPose that setState(4) gives opcode 88 when its rule is allowed.
                    int impactFrame = getDirection() != 0 && getDirection() != 1 ? 3 : 2;

                    if (opcode == 88 && pose == 41 && frame == impactFrame) {
                        world.beginPaint(2, 812, target.getHandle());
                    }

                    // Opcode 4 shows banner 826 at frame 15 with a 5 percent chance.
                    if (opcode == 4 && frame == 15 && GameScreen.randomPercent() < 5) {
                        world.showBanner(826, -1);
                    }
                }

                // The effect part advances every tick, whether or not a countdown runs.
                getOrCreatePart(2).advance(timeDelta);

                boolean done;
                // When the countdown is absolute (absoluteCountdown), the action ends on a planner day.
                // Otherwise it counts down in ticks and pauses while a minigame runs.
                if (hasCountdown) {
                    if (absoluteCountdown) {
                        done = countdown <= getBoard().getDay();
                    } else {
                        if (!world.isComplete()) {
                            countdown -= timeDelta;
                        }
                        done = countdown <= 0;
                    }
                } else {
                    // Without a countdown the action ends when the animation stops playing.
                    done = !animation.isPlaying();
                }

                // Returns, so a finished target combined with a done countdown finishes once.
                if (actionCode == 69 && target.isState2()) {
                    finish(false);
                    return;
                }

                // Restores the countdown fields so the next timed step starts from hasCountdown
                // true, then continues the step list.
                if (done) {
                    waitPose = -1;
                    countdown = -1;
                    hasCountdown = true;
                    finish(false);
                    return;
                }

                // Side 0 can call world.resetState during step 38 when all of these hold: 4000 has
                // passed in this state, the absolute countdown is more than 60 days away, there
                // are no slots, and the world is not waiting.
                if (getHandle() == 0 && actionCode == 38 && timer > 4000 && absoluteCountdown
                        && countdown - getBoard().getDay() > 60 && hasNoSlots() && !world.isWaiting()) {
                    world.resetState();
                }

                // Step 35 on a kind-3 target switches to pose 50 once the target reaches state 1,
                // which hides the body in render; side 0 also sets resource target 3.
                if (actionCode == 35 && target.getKind() == 3 && pose != 50 && target.isState1()) {
                    if (getHandle() == 0) {
                        getBoard().setResourceTarget(3, 655360);
                    }
                    setPose(50);
                }
                return;
            }

            // Waits for the target unit to become chargeable, then orders it into action 2 aimed
            // back at this unit and finishes. Beyond 524288 apart (opcode 106 exempt) or after
            // 4000, the step fails.
            case 5: {
                moveFixed(timeDelta);

                Unit unit = getTargetUnit();
                if (opcode != 106) {
                    int dx = unit.getX() - getX();
                    int dy = unit.getY() - getY();
                    if (Math.abs(dx) + Math.abs(dy) > 524288) {
                        fail(false);
                        return;
                    }
                }

                if (timer > 4000) {
                    fail(false);
                    return;
                }

                if (unit.isChargeable()) {
                    unit.setAction(2, this);
                    finish(false);
                }
                return;
            }

            // Retries the slot claim each tick and walks again through step 16 once it succeeds;
            // after 4000 the step fails.
            case 6: {
                moveFixed(timeDelta);
                if (timer > 4000) {
                    fail(false);
                    return;
                }
                if (reserveTarget(target)) {
                    runAction(16);
                }
                return;
            }

            // Waits while the target unit is not chargeable, then finishes. A target with runtime
            // flag 1024 is handled here. With rule card 15, its use is bumped once and flag 262144
            // set, which beginAction clears. Without it, the target is cancelled, the link dropped
            // and action 14 begun, with argA 34 if rule card 16 applies.
            case 7: {
                moveFixed(timeDelta);
                Unit unit;
                if ((unit = getTargetUnit()) != null && !unit.isChargeable()) {
                    if (unit != null && unit.hasRuntimeFlag(1024)) {
                        DayPlanner planner;
                        if ((planner = getBoard()).getRuleCard(getHandle(), 15) != -1) {
                            if (!hasRuntimeFlag(262144)) {
                                planner.bumpCardUse(getHandle(), 15);
                                addFlags(262144);
                                return;
                            }
                        } else {
                            unit.cancel();
                            clearLink();

                            int bonus = 0;
                            if (planner.getRuleCard(getHandle(), 16) != -1) {
                                bonus = 34;
                                planner.bumpCardUse(getHandle(), 16);
                                planner.addScore(getHandle(), -1, -1);
                            }

                            beginAction(14, unit, bonus, 0);
                        }
                    }
                    return;
                }
                finish(false);
                return;
            }

            // Bare countdown for every opcode except 187. An absolute countdown ends on the
            // planner day; a relative one counts only while positive, so a value of 0 or below
            // never ends here. Example: step 35's 5000 with timeDelta 16 finishes on the 313th
            // tick.
            case 8:
                if (opcode != 187) {
                    if (absoluteCountdown) {
                        if (countdown <= getBoard().getDay()) {
                            finish(false);
                            return;
                        }
                        break;
                    }
                    if (countdown > 0) {
                        countdown -= timeDelta;
                        if (countdown <= 0) {
                            finish(false);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws nothing in state 8 or with no image layer. Pose 50 skips the shadow and body; the
     * countdown effect is drawn either way.
     */
    public final void render(Graphics2 g, boolean flip) {
        if (state != 8 && slot != -1) {
            GameScene scene = getTables();

            this.visible = flip;

            int scrollX = scene.getScreenOffsetX();
            int scrollY = scene.getScreenOffsetY();

            int x = scrollX + scene.tileToScreenX(getX(), getY());
            int y = scrollY + scene.tileToScreenY(getX(), getY());

            if (pose != 50) {
                // Shadow object 44 appears only in normal mode, when the world is not waiting and
                // pendingSubState is 0 or 6.
                if (!world.isModeTwo() && !world.isWaiting() && (pendingSubState == 0 || pendingSubState == 6)) {
                    TileRenderer.drawObjectShaded(g, 44, 0, x, y, flip);
                }

                // The body is drawn on this unit's image layer, then the layer goes back to 0 for
                // everything else.
                TileRenderer.setActiveLayer(slot);

                Animation animation;
                int code = (animation = getOrCreatePart(0)).index;
                int side = getHandle();

                if (!world.isModeTwo()) {
                    drawSprite(g, code, animation.frame, x, y, flip);
                } else {
                    animation.draw(g, x, y, flip);

                    if (side == 0) {
                        world.drawPlayerMarker(g, x, y - 16);
                    }
                }

                // A target unit that holds nothing is painted in this unit's layer pass, at its
                // own position or, in pose 50, at the spot its target computes.
                if (getTargetUnit() != null && getTargetUnit().held == null) {
                    getTargetUnit().paintIcon(g, flip);
                }

                TileRenderer.setActiveLayer(0);
            }

            Animation effectAnim = getOrCreatePart(2);
            // The effect icon shows only while countdown is positive and its animation plays.
            if (countdown > 0 && effectAnim.isPlaying()) {
                int[] pos = Entity.scratch;

                // Displays under 320 high use 6 and 50 instead of 10 and 60.
                int headroom = 10;
                if (level.display.getHeight() < 320) {
                    headroom = 6;
                }

                int baseOffset = 60;
                if (level.display.getHeight() < 320) {
                    baseOffset = 50;
                }

                // 65536 scales headroom by one. Example without bonus on a tall display in normal
                // mode: 65536 * 10 >> 16 = 10, so iconY = y + 10 - 60 - 10 = y - 60. With the
                // bonus, the smoothStep result replaces 65536.
                int iconY = y + ((hasBonus ? FixedMath.smoothStep(1000, 2000, countdown) : 65536) * headroom >> 16)
                        - (world.isModeTwo() ? 10 : baseOffset) - headroom;

                TileRenderer.drawPlaced(g, effectAnim, x, iconY);

                // Step 20 draws iconId at marker 0 of the effect animation.
                if (actionCode == 20) {
                    effectAnim.getMarkerPos(pos, 0);
                    TileRenderer.drawObjectAt(g, iconId, 0, x + pos[0], iconY + pos[1]);
                }
            }
        }
    }

    /**
     * Draws this unit's body with drawSprite; render uses it for a target unit. Nothing is drawn
     * when the stance has no animation for the pose or the directional sprite is 234.
     */
    public final void paintIcon(Graphics2 g, boolean flip) {
        GameScene scene;
        int animCode;
        int spriteCode;
        if ((animCode = (scene = getTables()).getStanceAnim(stance, pose, true)) == 0
                || (spriteCode = scene.getDirectionalSprite(animCode, getDirection())) == 234) {
            return;
        }

        int scrollX = scene.getScreenOffsetX();
        int scrollY = scene.getScreenOffsetY();

        int x;
        int y;
        if (pose == 50) {
            int[] offset = Entity.scratch;
            target.computeTarget(offset);
            x = scrollX + offset[0];
            y = scrollY + offset[1];
        } else {
            x = scrollX + scene.tileToScreenX(getX(), getY());
            y = scrollY + scene.tileToScreenY(getX(), getY());
        }

        int frame = getOrCreatePart(0).frame;
        TileRenderer.setActiveLayer(slot);
        drawSprite(g, spriteCode, frame, x, y, flip);
        TileRenderer.setActiveLayer(0);
    }

    /**
     * Palette base is 763 for even stances 0–6, 656 for odd 1–7 and -1 for others, and the variant
     * is hint 2 plus one. Only side 0 passes the shared scratch array, which drawLinkedObject
     * fills with the marker point when it returns true.
     */
    private void drawSprite(Graphics2 g, int animation, int frame, int x, int y, boolean flip) {
        int paletteBase = -1;
        switch (stance) {
            case 0:
            case 2:
            case 4:
            case 6:
                paletteBase = 763;
                break;
            case 1:
            case 3:
            case 5:
            case 7:
                paletteBase = 656;
                break;
            default:
                break;
        }

        int variant = getBoard().getHintAt(getHandle(), 2) + 1;
        int[] offset = null;

        boolean isPlayer = getHandle() == 0;
        if (isPlayer) {
            offset = Entity.scratch;
        }

        boolean valid = TileRenderer.drawLinkedObject(g, animation, frame, x, y, paletteBase, variant, offset, flip);
        if (isPlayer && valid) {
            world.drawPlayerMarker(g, offset[0], offset[1]);
        }
    }

    public final int getRange() {
        return getBoard().getCharacterNameId(getHandle());
    }

    /**
     * On a real change in normal mode with a layer slot, the old images are released and the new
     * stance's set is loaded into the same slot before the pose is resolved again.
     */
    private final void setStance(int newStance) {
        int side = getHandle();

        if (stance != newStance) {
            int layerSlot;
            if (!world.isModeTwo() && (layerSlot = this.slot) != -1) {
                level.releaseImages(0, 1023, layerSlot);
                getTables().loadSpriteSet(side, world.keyBuffer, world.buffer);
                level.loadAllImagesBlocking(0, MenuScene.bitMask(newStance), world.keyBuffer, world.buffer, layerSlot);
            }
            stance = newStance;
            int oldPose = pose;
            // -1 forces setPose to apply oldPose again, so the animation switches to the new
            // stance's version.
            pose = -1;
            setPose(oldPose);
        }
    }

    /**
     * resolveToken is told whether the unit faces 0 or 1; a negative result or the current pose
     * leaves everything unchanged.
     */
    public final void setPose(int newPose) {
        int newAnimation = GameScene.resolveToken(newPose, getDirection() == 0 || getDirection() == 1);

        if (pose == newAnimation || newAnimation < 0) {
            return;
        }

        pose = newAnimation;
        setAnim(getTables().getStanceAnim(stance, newAnimation, false));
    }

    public final void setSlot(int slot) {
        this.slot = slot;
    }

    public final int getSlot() {
        return slot;
    }

    /**
     * Runs the exit work of the old state, raises runtime flag 128, resets the timer and then sets
     * the new state's pose. States 2 and 4 without a countdown clear flag 128 again.
     */
    private final void setState(int newState) {
        MenuScene board = this.world;
        switch (state) {
            case 2:
                // Leaving a hop that reached subState 0 detaches the held entity.
                if (held != null && subState == 0) {
                    held.detachLink(this);
                    held = null;
                }
                break;
            case 3:
                // Leaving a walk in mode two restores stance 8 and drops the world walk target if
                // scrollbarWidth returns this unit.
                if (newState != 3 && board.isModeTwo()) {
                    setStance(8);
                    if (board.scrollbarWidth() == this) {
                        board.setWalkTarget((Entity) null);
                    }
                }
                break;
            default:
                break;
        }
        addFlags(128);

        int oldState = state;
        state = newState;
        timer = 0;

        switch (newState) {
            case 1:
                // Pose per sub-state: 4 → 15, 5 → 54, 1 and 2 → 19, 3 → 28, 6 → 43, 7 → 36, 0 → 0.
                setPose(subState == 4 ? 15
                        : subState == 5 ? 54
                        : subState == 1 ? 19
                        : subState == 2 ? 19
                        : subState == 3 ? 28
                        : subState == 6 ? 43
                        : subState == 7 ? 36
                        : 0);
                return;

            // Picks the next hop toward pendingSubState and its pose. Sub-states 2, 3, 6 and 7
            // return to 0, and 4 and 5 to 1. From 1 the unit goes to 0, 4 or 5 directly. From 0 it
            // goes to 3, 6 or 7 directly, and to 1 or 2 by attaching the target. Example: 0 toward
            // 4 passes through 1.
            case 2: {
                int newPose = -1;
                int next = subState;
                Entity targetEntity = target;
                switch (subState) {
                    case 1:
                        if (pendingSubState == 0) {
                            newPose = 18;
                            next = 0;
                            break;
                        }
                        if (pendingSubState == 4) {
                            newPose = 17;
                            next = 4;
                            break;
                        }
                        if (pendingSubState == 5) {
                            newPose = 53;
                            next = 5;
                        }
                        break;
                    case 2:
                        newPose = 18;
                        next = 0;
                        break;
                    case 3:
                        newPose = 30;
                        next = 0;
                        break;
                    case 4:
                        newPose = 16;
                        next = 1;
                        break;
                    case 5:
                        newPose = 55;
                        next = 1;
                        break;
                    case 6:
                        newPose = 42;
                        next = 0;
                        break;
                    case 7:
                        newPose = 35;
                        next = 0;
                        // Leaving sub-state 7 disables the held entity; entering 7 enables the
                        // target.
                        held.disableD();
                        break;
                    default:
                        if (pendingSubState == 7) {
                            newPose = 34;
                            next = 7;
                            held = targetEntity;
                            targetEntity.enableD();
                            break;
                        }
                        if (pendingSubState == 3) {
                            newPose = 27;
                            next = 3;
                            break;
                        }
                        if (pendingSubState != 1 && pendingSubState != 4 && pendingSubState != 5) {
                            if (pendingSubState == 6) {
                                newPose = 44;
                                next = 6;
                                break;
                            }
                            // Entering sub-state 2 attaches to the target and offsets the unit
                            // 524288 ahead along its old facing, adjusted 131072 by the target's
                            // facing, which it then adopts. A blocked target is pushed 196608 and
                            // flagged 131072; otherwise the unit moves that distance instead.
                            // Example: facing 0, target facing 0, unblocked gives 524288 + 131072
                            // + 196608 = 851968 in x.
                            targetEntity.attachLink(this);
                            held = targetEntity;

                            int targetOffX = 0;
                            int targetOffY = 0;
                            switch (getDirection()) {
                                case 1:
                                    targetOffY = 524288;
                                    break;
                                case 2:
                                    targetOffX = -524288;
                                    break;
                                case 3:
                                    targetOffY = -524288;
                                    break;
                                default:
                                    targetOffX = 524288;
                                    break;
                            }

                            int targetFacing = targetEntity.getDirection();
                            setDirection(targetFacing);
                            int pushX = 0;
                            int pushY = 0;
                            switch (targetFacing) {
                                case 1:
                                    pushY = -196608;
                                    targetOffY += 131072;
                                    break;
                                case 2:
                                    pushX = 196608;
                                    targetOffX -= 131072;
                                    break;
                                case 3:
                                    pushY = 196608;
                                    targetOffY -= 131072;
                                    break;
                                default:
                                    pushX = -196608;
                                    targetOffX += 131072;
                                    break;
                            }

                            if (targetEntity.isBlocked()) {
                                targetEntity.setPosition(targetEntity.getX() + pushX, targetEntity.getY() + pushY);
                                targetEntity.addFlags(131072);
                            } else {
                                targetOffX -= pushX;
                                targetOffY -= pushY;
                            }

                            setPosition(getX() + targetOffX, getY() + targetOffY);
                            newPose = 20;
                            next = 2;
                            break;
                        }
                        held = targetEntity;
                        targetEntity.attachLink(this);
                        newPose = 20;
                        next = 1;
                        break;
                }

                subState = next;
                clearFlags(128);
                setPose(newPose);
                return;
            }

            // Walk pose. Side 0 in mode two becomes the world walk target unless it is selected or
            // was already walking.
            case 3:
                setPose(1);
                if (getHandle() == 0 && board.isModeTwo()) {
                    if (!isSelected() && oldState != 3) {
                        board.setWalkTarget(this);
                    }
                    return;
                }
                break;

            case 4: {
                DayPlanner planner = getBoard();

                // Starts effect sequence countdownCode at 20, or resets the part when there is
                // none; step 20 picks its icon tag from the opcode.
                if (countdownCode != -1) {
                    getOrCreatePart(2).setSequence(countdownCode, 20);
                    if (actionCode == 20) {
                        iconId = DayPlanner.pickCardTag(opcode);
                    }
                } else {
                    getOrCreatePart(2).reset();
                }

                if (waitPose == -1) {
                    waitPose = planner.getActionPose(opcode);
                }
                Unit other = getTargetUnit();
                // Opcodes 87, 88, 99, 209 and 210 put the target unit in pose 38 with waitPose 41
                // when the rule allows it, else 40 and 39. Opcode 104 sets the target's pose 32,
                // and an allowed 89 starts paint 3 on the target's side.
                if (opcode != 87 && opcode != 209 && opcode != 210 && opcode != 99 && opcode != 88) {
                    if (opcode == 104) {
                        other.clearFlags(128);
                        other.setPose(32);
                    } else if (opcode == 89) {
                        int otherSide = other.getHandle();
                        if (planner.isRuleAllowed(getHandle(), otherSide, opcode)) {
                            board.beginPaint(3, -1, otherSide);
                        }
                    }
                } else if (planner.isRuleAllowed(getHandle(), other.getHandle(), opcode)) {
                    if (opcode == 210) {
                        planner.triggerEvent(112);
                    } else if (opcode == 99) {
                        planner.triggerEvent(105);
                    }

                    other.clearFlags(128);

                    if (opcode == 209) {
                        planner.triggerEvent(113);
                        if (!planner.hasCardFlag(37)) {
                            planner.assignCard(37);
                        }
                    }

                    other.setPose(38);
                    waitPose = 41;
                } else {
                    other.clearFlags(128);
                    other.setPose(40);
                    waitPose = 39;
                }

                // Without a countdown flag 128 is cleared, as in state 2.
                if (!hasCountdown) {
                    clearFlags(128);
                }
                setPose(waitPose);
                return;
            }

            case 5:
            case 6:
                setPose(0);
                return;

            case 7: {
                // Faces the target; pose 0 instead of 7 when the target unit runs 87 or 88.
                setDirectionTo(this.target);
                int newPose = 7;
                if (getTargetUnit() != null && (getTargetUnit().opcode == 87 || getTargetUnit().opcode == 88)) {
                    newPose = 0;
                }
                setPose(newPose);
                return;
            }

            // Nothing to set: render draws nothing in state 8 and advance only counts down.
            case 8:
                return;

            case 9:
                remove();
                break;

            default:
                break;
        }
    }

    /**
     * Sets the countdown fields and enters state 4. A negative duration means no countdown, so the
     * animation decides when the action ends.
     */
    private final void startTimedAction(int newWaitPose, int duration, int animCode, boolean hasBonus, boolean absoluteCountdown) {
        waitPose = newWaitPose;
        hasCountdown = duration >= 0;
        countdown = duration;
        countdownCode = animCode;
        this.hasBonus = hasBonus;
        this.absoluteCountdown = absoluteCountdown;
        setState(4);
    }

    public final int getSubState() {
        return subState;
    }

    /**
     * Plans a walk to the target's slot, or to the given coordinates when goal is null. It finishes,
     * fails or starts state 3. If subState is not 0 and the unit is away from the tile, a stand-up
     * step (50) runs first and stepIndex is decremented so this step runs again.
     */
    private final void moveTo(Entity goal, int otherX, int otherY) {
        GameScene scene = getTables();
        boolean targetUnreachable = false;
        int destX = otherX;
        int destY = otherY;
        inBounds = scene.isBridgeTile(GameScene.coordToIndex(otherX), GameScene.coordToLevel(otherY));

        if (goal != null) {
            targetUnreachable = !reserveTarget(goal);

            int slotIndex;
            // Uses the slot claimed on this goal, or, when the claim failed, the slot findBestSlot
            // picks without claiming.
            if ((slotIndex = reservedIndex) == -1) {
                slotIndex = goal.findBestSlot(getX(), getY(), false, null);
            }

            int[] targetPt = Entity.scratch;
            goal.computeOffset(targetPt, slotIndex);

            destX = targetPt[0];
            destY = targetPt[1];

            lastTargetX = goal.getX();
            lastTargetY = goal.getY();
        }

        // Snaps the destination to its tile's coordinates, so arrival compares exactly.
        int tileX = GameScene.tileToCoord(GameScene.coordToIndex(destX));
        int tileY = GameScene.coordToTile(GameScene.coordToLevel(destY));

        // Plans only when already on the destination tile or while in subState 0; otherwise the
        // unit stands up first.
        if (tileX == getX() && tileY == getY() || subState == 0) {
            // Side 0, with a pending player upgrade on a shown layout, crossing from a tile
            // without collision bit 0x10 into one with it, first runs opcode 174 on item 10. The
            // current action is saved in the queue. finishAction for 174 sets runtime flag 32,
            // which lets the retried walk skip this check once before clearFlags(32) below.
            if (getBoard().isPlayerUpgradePending() && scene.getShownLayout() != 0 && getHandle() == 0 && opcode != 174 && !hasRuntimeFlag(32)
                    && !getBoard().hasBit(0, 1)) {
                int fromX = GameScene.coordToIndex(getX());
                int fromY = GameScene.coordToLevel(getY());
                int toX = GameScene.coordToIndex(tileX);
                int toY = GameScene.coordToLevel(tileY);

                if ((scene.getCollision(fromX, fromY) & 0x10) == 0 && (scene.getCollision(toX, toY) & 0x10) != 0) {
                    queuedCode = opcode;
                    queuedTarget = target;
                    queuedArgA = argA;
                    queuedArgB = argB;
                    addFlags(16);
                    setAction(174, world.findItemById(10));
                    return;
                }
            }
            clearFlags(32);

            // Path mode is 2 or 4 in mode two, by special movement. In normal mode it is 8, or 9
            // with every other unit's tile added as a path point.
            int mode;
            if (world.isModeTwo()) {
                if (hasSpecialMovement()) {
                    mode = 2;
                } else {
                    mode = 4;
                }
            } else {
                mode = 8;

                Unit[] units;
                if ((units = world.getSprites()).length > 1) {
                    scene.clearPath();
                    for (int i = 0; i < units.length; i++) {
                        Entity other;
                        if ((other = units[i]) != this) {
                            scene.addPathPoint(GameScene.coordToIndex(other.getX()),
                                    GameScene.coordToLevel(other.getY()));
                        }
                    }
                    mode = 9;
                }
            }

            int startX = getX();
            int startY = getY();
            int[] found;
            // A result of at most one point with a failed claim sends the unit to step 24 to wait.
            if ((found = scene.findPath(startX, startY, tileX, tileY, mode)).length <= 2 && targetUnreachable) {
                runAction(24);
                return;
            }

            // Two or more entries (one pair) start the walk at the first waypoint.
            if (found.length >= 2) {
                path = found;
                pathIndex = 0;
                targetX = found[pathIndex << 1];
                targetY = found[(pathIndex << 1) + 1];
                setState(3);
                return;
            }

            int distance;
            // Without a path, a destination within 524288 is walked straight; zero distance
            // finishes the step, and anything farther fails it.
            if ((distance = Math.abs(startX - tileX) + Math.abs(startY - tileY)) <= 524288) {
                if (distance != 0) {
                    path = found;
                    pathIndex = 0;
                    targetX = tileX;
                    targetY = tileY;
                    setState(3);
                    return;
                }
                finish(false);
                return;
            }
            fail(false);
            return;
        }

        stepIndex--;
        runAction(50);
    }

    public final int getCountdown() {
        return countdown;
    }

    public final int getCurrentAction() {
        return opcode;
    }

    public final int getActionCode() {
        return actionCode;
    }

    public final Entity getTarget() {
        return target;
    }

    public final Unit getTargetUnit() {
        if (target instanceof Unit) {
            return (Unit) target;
        }
        return null;
    }

    /**
     * True when the opcode's first rule word has bit 2; queued actions and isInterruptible depend
     * on it.
     */
    public final boolean isChargeable() {
        if ((getBoard().getRuleFlags(opcode)[0] & 2) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Also true during steps 16, 23 and 24, the walk and the two waits, so queueAction starts a
     * new action at once there.
     */
    public final boolean isInterruptible() {
        if (!isChargeable() && actionCode != 23 && actionCode != 24 && actionCode != 16) {
            return false;
        }
        return true;
    }

    public final boolean isSetupAttack() {
        if (actionCode == 44) {
            return true;
        }
        return false;
    }

    /**
     * True for opcodes 135, 136 and 177 in sub-state 4; canTarget and triggerAction refuse such a
     * unit.
     */
    public final boolean isIdle() {
        if (opcode != 135 && opcode != 136 && opcode != 177 || subState != 4) {
            return false;
        }
        return true;
    }

    /**
     * Starts at once when interruptible; otherwise it replaces any queued action, with zero
     * arguments, for finishAction to start.
     */
    public final void queueAction(int code, Entity newTarget) {
        if (isInterruptible()) {
            beginAction(code, newTarget, 0, 0);
            return;
        }
        queuedCode = code;
        queuedTarget = newTarget;
        queuedArgA = 0;
        queuedArgB = 0;
    }

    public final void setAction(int code, Entity newTarget) {
        beginAction(code, newTarget, 0, 0);
    }

    /**
     * An action in progress (actionCode not 15) gets finish(true), which runs its step cleanup
     * without advancing. Runtime flags 2 and 262144 are then cleared (262146).
     */
    public final void beginAction(int code, Entity newTarget, int newArgA, int newArgB) {
        DayPlanner planner = getBoard();
        if (actionCode != 15) {
            finish(true);
        }

        clearFlags(262146);

        // For even stances 0–6, opcode 133 becomes 134 half the time.
        if (code == 133 && (stance == 0 || stance == 2 || stance == 4 || stance == 6)
                && GameScreen.randomPercent() < 50) {
            code = 134;
        }

        opcode = code;
        target = newTarget;
        argA = newArgA;
        argB = newArgB;
        // Only a target or opcode 118 changes the reservation. Opcode 118 with a null target
        // releases it; other null targets keep the old claim.
        if (newTarget != null || code == 118) {
            reserveTarget(newTarget);
        }
        Unit other;
        // A paired opcode (rule bit 1) aimed at a unit links both sides, resetting linkWait and
        // setting flag 0x20 on each.
        if ((other = getTargetUnit()) != null && (planner.getRuleFlags(code)[0] & 1) != 0) {
            linkedHandle = other.getHandle();
            linkWait = -1;
            addFlagBits(32);

            other.linkedHandle = getHandle();
            other.linkWait = -1;
            other.addFlagBits(32);
        }
        // Step 0 of the opcode's list; finish walks the rest.
        int startAction = planner.getStepAt(code, 0);
        stepIndex = 0;
        runAction(startAction);
    }

    /**
     * Drops the link when paired (flag 0x20) with side 0 or with the root sprite's target unit;
     * newTarget only has to differ from this unit.
     */
    public final void attachTo(Entity newTarget) {
        if (newTarget != this && (flags & 0x20) != 0) {
            Entity focus = world.getRootSprite().getTargetUnit();
            if (linkedHandle == 0 || focus != null && linkedHandle == focus.getHandle()) {
                clearLink();
            }
        }
    }

    /**
     * Returns true when b is already reserved or null. Otherwise the old claim is released first,
     * so a failed claim leaves no reservation. Kind 10 uses slot 0 on a 0x10 tile and slot 1
     * elsewhere; other kinds ask findBestSlot. Returns false for this unit itself.
     */
    public final boolean reserveTarget(Entity b) {
        if (b != this) {
            if (b == reserved) {
                return true;
            }
            if (reserved != null) {
                reserved.releaseSlot(reservedIndex);
                reserved = null;
                reservedIndex = -1;
            }
            if (b == null) {
                return true;
            }
            if (b.hasFreeSlot()) {
                int i;
                if (b.getKind() == 10) {
                    if ((getTables().getCollision(GameScene.coordToIndex(getX()), GameScene.coordToLevel(getY()))
                            & 0x10) != 0) {
                        i = 0;
                    } else {
                        i = 1;
                    }
                } else {
                    i = b.findBestSlot(getX(), getY(), true, this);
                }

                if (i != -1 && b.claimSlot(i)) {
                    reserved = b;
                    reservedIndex = i;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runtime flag 4, set by fail, marks a failed end; flags 4 and 8 are cleared. Opcode, target
     * and target unit are copied first, because setAction(0, null) replaces them and runs opcode
     * 0's list.
     */
    private final void finishAction() {
        boolean wasHeld = hasRuntimeFlag(4);
        DayPlanner planner = getBoard();

        clearFlags(12);

        int actionOpcode = opcode;
        Entity actionTarget = target;
        Unit targetUnit = getTargetUnit();

        boolean selfAction = getHandle() == 0;

        setAction(0, null);

        int[] ruleFlags = planner.getRuleFlags(actionOpcode);

        // A paired action passes the opcode to the partner through handleEvent; the link is
        // cleared when it reports rule bit 0x20.
        if (!wasHeld && targetUnit != null && (ruleFlags[0] & 1) != 0) {
            // Both claims are released before the partner replies.
            reserveTarget(null);
            targetUnit.reserveTarget(null);

            if (targetUnit.handleEvent(actionOpcode, this)) {
                clearLink();
            }

            // Side 0 ending a paired opcode fires planner events and partner bits. Opcode 104
            // fires 34 and, at partner level 0, also 16. Opcodes 80–82 fire 18 at partner level 2.
            // Opcodes 224 and 226 fire 20 and 21, and 117 sets bit 256.
            if (selfAction) {
                int partnerSide = targetUnit.getHandle();

                if (actionOpcode == 104) {
                    planner.triggerEvent(34);
                    planner.addBit(partnerSide, 32);
                    planner.addBit(partnerSide, 2048);
                    if (planner.getStepCount(partnerSide, 0) == 0) {
                        planner.triggerEvent(16);
                    }
                } else if (actionOpcode != 80 && actionOpcode != 81 && actionOpcode != 82) {
                    if (actionOpcode == 224) {
                        planner.triggerEvent(20);
                    } else if (actionOpcode == 226) {
                        planner.triggerEvent(21);
                    } else if (actionOpcode == 226) {
                        planner.triggerEvent(21);
                    } else if (actionOpcode == 117) {
                        planner.addBit(partnerSide, 256);
                    }
                } else if (planner.getStepCount(partnerSide, 0) == 2) {
                    planner.triggerEvent(18);
                }
            }
        } else if (!wasHeld) {
            // Unpaired opcodes that ended without failure apply their effects here.
            switch (actionOpcode) {
                case 4:
                    if (selfAction) {
                        planner.addResource(3, -6553600);
                    }

                    // Opcode 4 drops an item of kind 9 where the unit stands unless one of kind 1
                    // is already there; on shown layout 0 the scene also records it and the id is
                    // passed on.
                    if (!world.hasItemAt(1, getX(), getY())) {
                        int dest = -1;
                        if (getTables().getShownLayout() == 0) {
                            dest = getTables().addObject(9, getX(), getY(), getDirection());
                        }
                        world.createItem(9, getX(), getY(), getDirection(), dest);
                    }
                    break;

                case 119:
                    world.emitIncrement();
                    break;

                case 122:
                    world.showTip((byte) 5);
                    break;

                case 125:
                case 127:
                    world.showTip((byte) 4);
                    break;

                case 130:
                case 131:
                    // Opcodes 130 and 131 on side 0 assign card 36 at level index 0 with the bonus
                    // on, unless it is already set.
                    if (selfAction && !wasHeld && planner.getStepCount(0, 0) == 0
                            && planner.getStepCount(0, 2) > 0 && !planner.hasCardFlag(36)) {
                        planner.assignCard(36);
                    }
                    break;

                case 135:
                case 136:
                    flags &= ~4;
                    break;

                case 164:
                    world.startRest();
                    break;

                case 173:
                    if (!selfAction) {
                        timer = 0;
                        world.announceCard(getHandle());
                    }
                    break;

                case 177:
                    planner.triggerEvent(15);
                    flags &= ~4;
                    break;

                case 183:
                case 184:
                case 203:
                    world.onActionChosen(actionTarget);
                    break;

                case 186:
                    planner.triggerEvent(36);
                    planner.addResource(0, 2621440);
                    break;

                default:
                    break;
            }
        }

        // Ending the 174 detour. Failure discards the saved action; success sets runtime flag 32
        // so moveTo skips the detour on the retried walk.
        if (actionOpcode == 174) {
            clearFlags(16);

            if (wasHeld) {
                queuedCode = -1;
                queuedTarget = null;
            } else {
                addFlags(32);
            }
        }

        // A non-unit target hears about an end without failure through its own handleEvent.
        if (actionTarget != null && targetUnit == null && !wasHeld) {
            actionTarget.handleEvent(actionOpcode, this);
        }

        // The queued action runs only if the new idle action is chargeable.
        // The queue is emptied first, because a detour on its path queues it again.
        if (queuedCode != -1 && isChargeable()) {
            int code = queuedCode;
            Entity queued = queuedTarget;
            queuedCode = -1;
            queuedTarget = null;
            beginAction(code, queued, queuedArgA, queuedArgB);
        }
    }

    /**
     * Lets the planner decide this unit's reply to the partner's opcode, partnerOpcode. The reply loses the
     * partner unless its rule is paired or it is 118. Opcodes 110 and 115 just go idle. Returns
     * rule bit 0x20, telling the caller to drop the link.
     */
    public final boolean handleEvent(int partnerOpcode, Unit unit) {
        DayPlanner planner = getBoard();

        int partnerSide = unit.getHandle();
        int side = getHandle();

        int[] results = Entity.scratch;

        // applyCard fills scratch with state bits, the reply opcode (-1 for none) and an effect
        // sequence (-1 for none).
        planner.applyCard(results, partnerSide, side, partnerOpcode);

        int stateBits = results[0];
        int choiceCode = results[1];
        int effectSequence = results[2];

        // Bit 0x40 spreads event 27 from the partner to this unit.
        if ((stateBits & 0x40) != 0) {
            world.propagate(27, unit, this);
        }

        if (partnerOpcode != 115 && partnerOpcode != 110) {
            if (choiceCode != -1) {
                if ((planner.getRuleFlags(choiceCode)[0] & 1) == 0 && choiceCode != 118) {
                    unit = null;
                }

                if (partnerSide == 0 && choiceCode == 13) {
                    planner.triggerEvent(30);
                    planner.addBit(side, 8192);
                }

                // stateBits becomes argA of the reply.
                beginAction(choiceCode, unit, stateBits, 0);

                if (effectSequence != -1) {
                    world.addPoint(getX(), getY(), effectSequence, 0);
                }
            }
        } else {
            // Opcodes 110 and 115 are answered by going idle and setting flag 256.
            setAction(0, null);
            addFlagBits(256);
        }

        return (stateBits & 0x20) != 0;
    }

    /**
     * Ignored when isIdle is true, and action 27 is accepted only from the planner's partner. A
     * reply cancels the current action and is queued at cause when bit 0x8000 is set, else at
     * source. Runtime flag 8 then keeps canTarget from choosing this unit until finishAction
     * clears it.
     */
    public final boolean triggerAction(int action, Unit source, Entity cause) {
        DayPlanner planner = getBoard();

        if (isIdle()) {
            return false;
        }
        if (action == 27 && planner.getPartnerId(getHandle()) != cause.getHandle()) {
            return false;
        }

        int[] results = Entity.scratch;
        planner.applyCard(results, source.getHandle(), getHandle(), action);
        int choiceCode;

        if ((choiceCode = results[1]) != -1) {
            Entity replyTarget = (results[0] & 0x8000) != 0 ? cause : source;
            cancel();
            queueAction(choiceCode, replyTarget);
            if (action == 27 && source.getHandle() == 0) {
                planner.triggerEvent(75);
            }
            addFlags(8);
            return true;
        }
        return false;
    }

    public final int getUnitType() {
        return actionCode;
    }

    /**
     * Removes every card pickSkill can assign (0–3, 6–9, 14–17) plus 4, 5, 10–13, 36 and 37.
     */
    public final void resetTechFlags() {
        DayPlanner planner;
        (planner = getBoard()).removeCard(36);
        planner.removeCard(37);
        planner.removeCard(0);
        planner.removeCard(1);
        planner.removeCard(2);
        planner.removeCard(3);
        planner.removeCard(6);
        planner.removeCard(7);
        planner.removeCard(8);
        planner.removeCard(9);
        planner.removeCard(14);
        planner.removeCard(15);
        planner.removeCard(16);
        planner.removeCard(17);
        planner.removeCard(5);
        planner.removeCard(4);
        planner.removeCard(10);
        planner.removeCard(11);
        planner.removeCard(12);
        planner.removeCard(13);
    }

    /**
     * Sets level index 0 (researchB 1, researchC 2), resets slots 2, 4 and 5 to 0 and slot 1 to 1,
     * and shows banner -12 pairing the side's name text with the matching mapSpans text. Side 0
     * fires 103 and 3 (5 for B, 4 for C). Step 33 maps item kinds 83, 84, 85 to A, C, B.
     */
    private void researchA() {
        int side = getHandle();
        DayPlanner planner;
        (planner = getBoard()).setStepCount(side, 0, 0);
        planner.setStepCount(side, 4, 0);
        planner.setStepCount(side, 2, 0);
        planner.setStepCount(side, 1, 1);
        planner.setStepCount(side, 5, 0);
        Effect leftText = side == 0 ? level.getActiveText() : level.getText(planner.getCharacterNameId(side));
        Effect rightText = level.getText(planner.mapSpans[0]);
        level.setSlotPairFrom(-12, 1263, leftText, rightText);
        world.showBanner(-12, -1);
        if (side == 0) {
            planner.triggerEvent(103);
            planner.triggerEvent(3);
        }
    }

    private void researchB() {
        int side = getHandle();
        DayPlanner planner;
        (planner = getBoard()).setStepCount(side, 0, 1);
        planner.setStepCount(side, 4, 0);
        planner.setStepCount(side, 2, 0);
        planner.setStepCount(side, 1, 1);
        planner.setStepCount(side, 5, 0);
        Effect leftText = side == 0 ? level.getActiveText() : level.getText(planner.getCharacterNameId(side));
        Effect rightText = level.getText(planner.mapSpans[1]);
        level.setSlotPairFrom(-12, 1263, leftText, rightText);
        world.showBanner(-12, -1);
        if (side == 0) {
            planner.triggerEvent(103);
            planner.triggerEvent(5);
        }
    }

    private void researchC() {
        int side = getHandle();
        DayPlanner planner;
        (planner = getBoard()).setStepCount(side, 0, 2);
        planner.setStepCount(side, 4, 0);
        planner.setStepCount(side, 2, 0);
        planner.setStepCount(side, 1, 1);
        planner.setStepCount(side, 5, 0);
        Effect leftText = side == 0 ? level.getActiveText() : level.getText(planner.getCharacterNameId(side));
        Effect rightText = level.getText(planner.mapSpans[2]);
        level.setSlotPairFrom(-12, 1263, leftText, rightText);
        world.showBanner(-12, -1);
        if (side == 0) {
            planner.triggerEvent(103);
            planner.triggerEvent(4);
        }
    }

    /**
     * chooseStance runs while the old level index is still set and the bonus is 0, so the unit
     * takes plain stance 0 or 1, and an old index of 1 also clears the upgrade shape. The level
     * index then becomes -1 and banner text 1221 is shown.
     */
    private void endLevel() {
        int side = getHandle();
        DayPlanner planner = getBoard();

        if (side == 0) {
            resetTechFlags();
        }
        planner.setStepCount(side, 2, 0);
        chooseStance();
        if (planner.getStepCount(side, 0) == 1) {
            stopAndRefresh();
        }
        planner.setStepCount(side, 0, -1);
        Effect leftText = side == 0 ? level.getActiveText() : level.getText(planner.getCharacterNameId(side));
        Effect rightText = level.getText(1221);
        level.setSlotPairFrom(-12, 1263, leftText, rightText);
        world.showBanner(-12, -1);
        if (side == 0) {
            finishUpgrade();
        }
    }

    /**
     * Executes one step of the current opcode. actionCode is set first so finish and fail run the
     * matching cleanup. Instant steps call finish, which runs the next step from inside this call;
     * timed, walking and waiting steps enter a state for advance. Side 0 points the planner focus
     * at its partner.
     */
    private void runAction(int code) {
        MenuScene board = this.world;
        DayPlanner planner = getBoard();
        GameScene scene = getTables();
        int side = getHandle();
        actionCode = code;

        int actionOpcode = opcode;
        Entity actionTarget = target;
        Unit other = getTargetUnit();
        int firstArg = argA;
        int secondArg = argB;

        boolean self;
        if ((self = side == 0) && other != null) {
            planner.setFocus(other.getHandle());
        }

        boolean advance = false;
        switch (code) {
            case 9:
                planner.triggerEvent(109);
                finish(false);
                break;

            case 10:
            case 11:
            case 12:
                if (code == 12) {
                    // Step 12 forces the target unit's stance to level 2 with the bonus.
                    other.forceRefresh = true;
                    other.chooseStance();
                }
                planner.triggerEvent(108);
                finish(false);
                break;

            case 13: {
                // A roll up to 33 begins opcode 222 on the root sprite after finishing. From 34 to
                // 66, resource 3 is halved above 3276800, or else gains 3276800 and one money.
                // Higher rolls do the same halve-or-add on resource 5. Example: resource 3 at
                // 6553600 drops by 3276800.
                int roll = GameScreen.randomPercent();
                int followUp = -1;
                if (roll <= 33) {
                    followUp = 222;
                } else if (roll <= 66) {
                    if (planner.getResourceValue(3) > 3276800) {
                        planner.addResource(3, -planner.getResourceValue(3) / 2);
                    } else {
                        planner.addResource(3, 3276800);
                        planner.addMoney(1);
                    }
                } else if (planner.getResourceValue(5) > 3276800) {
                    planner.addResource(5, -planner.getResourceValue(5) / 2);
                } else {
                    planner.addResource(5, 3276800);
                }
                finish(false);
                if (followUp != -1) {
                    setAction(followUp, level.getMenuScene().getRootSprite());
                }
                break;
            }

            case 14:
                this.target.updateAnim();
                this.target.updateAnim();
                planner.triggerEvent(110);
                finish(false);
                break;

            case 15:
                // In sub-states 6 and 7 the unit must stand first; stepIndex is decremented so step
                // 15 runs again afterwards.
                if (subState != 7 && subState != 6) {
                    setState(1);
                    break;
                }
                stepIndex--;
                runAction(50);
                break;

            case 16:
                moveTo(actionTarget, firstArg, secondArg);
                break;

            case 17:
            case 18:
                if (actionTarget != null) {
                    setDirectionTo(actionTarget);
                } else {
                    // Without a target the point (argA, argB) is faced; step 18 then turns around,
                    // e.g. (1 + 2) & 3 = 3.
                    setDirectionFromDelta(firstArg - getX(), secondArg - getY());
                }
                if (code == 18) {
                    setDirection(getDirection() + 2 & 3);
                }
                finish(false);
                break;

            case 19:
                setDirection(actionTarget.getDirection());
                finish(false);
                break;

            case 20:
            case 21:
            case 22: {
                Entity cat;
                // During opcode 173, item 10 with flag 64 ends the step at once.
                if (actionOpcode == 173 && (cat = board.findItemById(10)) != null && cat.hasRuntimeFlag(64)) {
                    finish(false);
                } else {
                    int icon = -1;
                    // Step 20 shows icon 1406 when facing 3 or 0, else 1407. A non-zero argA
                    // outside opcodes 125 and 152–155 uses its rank code instead, with hasBonus
                    // set.
                    if (code == 20) {
                        icon = getDirection() != 3 && getDirection() != 0 ? 1407 : 1406;
                    }

                    boolean bonus = false;
                    if (actionOpcode != 152 && actionOpcode != 154 && actionOpcode != 155
                            && actionOpcode != 153 && actionOpcode != 125 && argA != 0) {
                        icon = DayPlanner.rankCode(argA);
                        bonus = true;
                    }

                    // 2000 by default, no countdown for step 22 so the animation ends it, and 5000
                    // for opcode 17. The side-0 resource targets set below go back to 0 in finish.
                    int duration = code == 22 ? -1 : 2000;
                    if (actionOpcode == 17) {
                        duration = 5000;
                    }

                    startTimedAction(-1, duration, icon, bonus, false);

                    if (getHandle() == 0) {
                        if (actionOpcode == 169) {
                            planner.setResourceTarget(3, -1310720);
                        } else if (actionOpcode != 15 && actionOpcode != 16) {
                            if (actionOpcode == 17) {
                                planner.setResourceTarget(5, 196608);
                            }
                        } else {
                            planner.setResourceTarget(5, 196608);
                        }
                    }
                }
                advance = true;
                break;
            }

            case 23:
                setState(5);
                break;

            case 24:
                setState(6);
                break;

            case 25:
                getTargetUnit().cancel();
                finish(false);
                break;

            case 26:
                setState(7);
                break;

            case 27:
                // Steps 27–30 and 32 open a frame on the target when the planner allows and hold a
                // 1000 timed pose; refusals fail with a message from fail. Step 31 opens its frame
                // and leaves the step running, or finishes when refused.
                if (planner.tryConsumeItemOptions(firstArg)) {
                    board.startFrame(0, actionTarget);
                    actionTarget.setStateRun();
                    startTimedAction(4, 1000, -1, false, false);
                    break;
                }
                fail(false);
                break;

            case 28:
                if (planner.hasCardTwo()) {
                    board.startFrame(1, actionTarget);
                    if (actionTarget.getOpcode() == 5) {
                        setDirection(0);
                    } else {
                        setDirection(1);
                    }
                    setOffset(20);
                    startTimedAction(24, 1000, -1, false, false);
                    break;
                }
                fail(false);
                break;

            case 29:
                if (planner.hasCardOne()) {
                    board.startFrame(2, actionTarget);
                    startTimedAction(4, 1000, -1, false, false);
                    break;
                }
                fail(false);
                break;

            case 30:
                if (planner.hasCardZero()) {
                    board.startFrame(3, actionTarget);
                    startTimedAction(4, 1000, -1, false, false);
                    break;
                }
                fail(false);
                break;

            case 31:
                if (planner.canAdvance()) {
                    board.startFrame(4, actionTarget);
                    break;
                }
                finish(false);
                break;

            case 32:
                if (planner.tryConsumeNpcOptions(firstArg)) {
                    planner.triggerEvent(6);
                    board.startFrame(5, actionTarget);
                    actionTarget.selectA();
                    startTimedAction(4, 1000, -1, false, false);
                    break;
                }
                fail(false);
                break;

            case 33: {
                // Item kind 83–85 needs no level, 86 any level, 87 level 1, and 94 is always
                // refused; other kinds pass. A passing card is consumed and its effect applied,
                // then finishAction ends the opcode directly, skipping later steps. Message 1260
                // shows the type for the kinds listed.
                int typeId = getTables().getItemKind(firstArg);
                boolean allowed = true;
                int levelIndex = planner.getStepCount(side, 0);
                switch (typeId) {
                    case 83:
                    case 84:
                    case 85:
                        allowed = levelIndex == -1;
                        break;
                    case 86:
                        allowed = levelIndex != -1;
                        break;
                    case 87:
                        allowed = levelIndex == 1;
                        break;
                    case 94:
                        allowed = false;
                        break;
                    default:
                        break;
                }
                if (allowed) {
                    int achievement = -1;
                    planner.addCard(typeId, -1);
                    int message = 1260;
                    switch (typeId) {
                        case 83:
                            researchA();
                            break;
                        case 84:
                            researchC();
                            break;
                        case 85:
                            researchB();
                            break;
                        case 86:
                            endLevel();
                            break;
                        case 87:
                            achievement = 31;
                            break;
                        case 88:
                            achievement = 32;
                            break;
                        case 89:
                            achievement = 33;
                            break;
                        case 90:
                            planner.addResource(1, 13107200);
                            break;
                        case 91:
                            achievement = 34;
                            break;
                        case 92:
                            planner.addResource(5, 13107200);
                            break;
                        case 93:
                            achievement = 35;
                            break;
                        default:
                            message = -1;
                            break;
                    }
                    if (achievement > 0 && !planner.hasCardFlag(achievement)) {
                        planner.assignCard(achievement);
                    }
                    finishAction();
                    if (message >= 0) {
                        int value = scene.getTypeId(typeId);
                        this.world.walkTo(message, value);
                    }
                    break;
                }
                fail(false);
                break;
            }

            case 34: {
                // Opcode 140 needs card 53 and consumes it. Other side-0 uses aim resource 0 at
                // 458752, or at the item's price for opcode 141.
                int stock = planner.getCardCount(53);
                if (self && actionOpcode == 140 && stock <= 0) {
                    this.world.walkTo(1047, 1046);
                    fail(false);
                    break;
                }
                if (self) {
                    if (actionOpcode == 140 && stock > 0) {
                        planner.applyRules(23);
                        planner.triggerEvent(111);
                        planner.addCard(53, -1);
                    } else {
                        int amount = 458752;
                        if (actionOpcode == 141) {
                            amount = getTables().getItemPrice(firstArg);
                        }
                        planner.setResourceTarget(0, amount);
                    }
                }
                int duration = 5000;
                // Kind-13 targets are enabled and shorten the wait to 3500; sub-states 1 and 2
                // hold pose 60 instead of 4.
                if (actionTarget.getKind() == 13) {
                    actionTarget.enableA();
                    duration = 3500;
                }
                int wait = 4;
                if (subState == 2 || subState == 1) {
                    wait = 60;
                }
                startTimedAction(wait, duration, -1, false, false);
                advance = true;
                if (actionOpcode == 141 && firstArg == 6) {
                    planner.triggerEvent(104);
                }
                break;
            }

            case 35: {
                int type;
                // Kind 17 uses state 8's relative 5000 countdown, kind 3 a timed 8000 and kind 2 a
                // timed 1500. Other kinds leave the step running with nothing scheduled.
                if ((type = actionTarget.getKind()) == 17) {
                    if (self) {
                        planner.setResourceTarget(3, 655360);
                    }
                    actionTarget.enableB();
                    countdown = 5000;
                    absoluteCountdown = false;
                    setState(8);
                    advance = true;
                    break;
                }
                if (type == 3) {
                    actionTarget.maybeIdle();
                    actionTarget.attachLink(this);
                    startTimedAction(4, 8000, -1, false, false);
                    advance = true;
                    break;
                }
                if (type == 2) {
                    if (self && !hasRuntimeFlag(1024)) {
                        planner.setResourceTarget(3, 655360);
                    }
                    actionTarget.activate();
                    startTimedAction(4, 1500, -1, false, false);
                }
                break;
            }

            case 36:
                if (self) {
                    planner.setResourceTarget(2, 3276800);
                }
                // Pose 28 for opcode 133, 29 otherwise, including 134.
                startTimedAction(actionOpcode == 133 ? 28 : 29, 2000, -1, false, false);
                break;

            case 37:
            case 38: {
                int day = planner.getDay();
                int wake = planner.nextWakeTime(getHandle());
                if (code == 37) {
                    // Step 37 caps the wait at 120 days; 38 waits until the next wake time. The
                    // countdown is an absolute day (absoluteCountdown true).
                    wake = Math.min(wake, day + 120);
                }
                // Example: day 100 and wake 300. Step 37 caps wake at 220, so the countdown is the
                // absolute day 220; step 38 keeps 300.
                int duration = wake - day;

                if (getHandle() == 0) {
                    planner.setActive(true);
                    planner.setResourceTarget(1, 65536);
                }

                clearPart();
                // Shape 47 when facing 0, else 46; finish clears it.
                setShape(getDirection() == 0 ? 47 : 46);
                startTimedAction(15, day + duration, -1, false, true);
                advance = true;
                break;
            }

            case 39:
                actionTarget.rest();
                finish(false);
                advance = true;
                break;

            case 40:
                actionTarget.wake();
                finish(false);
                advance = true;
                break;

            case 41: {
                if (self) {
                    planner.triggerEvent(55);
                }

                if (actionOpcode == 147) {
                    actionTarget.clearFlags(16384);
                    actionTarget.addFlags(32768);
                    actionTarget.commit();
                } else if (actionOpcode == 146) {
                    actionTarget.addFlags(16384);
                    actionTarget.clearFlags(32768);
                    actionTarget.commit();
                }

                Entity bed;
                if ((bed = board.findItemById(9)) != null) {
                    // beginAction replaces this opcode, so no later step of the list runs: 165 on
                    // item 9 when one exists, else 118 on the target.
                    beginAction(165, bed, 0, 0);
                } else {
                    beginAction(118, actionTarget, 0, 0);
                }
                advance = true;
                break;
            }

            case 42: {
                Entity found;
                if ((found = board.findItemByFlags(128)) != null) {
                    // Retargets to the entity flagged 128 and moves on; with none found it fails
                    // with text 328, or 342 for opcode 167.
                    this.target = found;
                    finish(false);
                    break;
                }
                fail(false);
                break;
            }

            case 43:
                if (self) {
                    planner.setResourceTarget(5, 196608);
                }
                startTimedAction(58, 10000, -1, false, false);
                break;

            case 44:
                // Side 0 enters state 8 and resets the world. Other sides may show message 788 and
                // are removed through state 9.
                if (self) {
                    setState(8);
                    board.resetState();
                    break;
                }
                if (board.getSprites().length == 2 && !planner.canEndPhase()) {
                    board.walkTo(788, planner.getCharacterNameId(side));
                }
                setState(9);
                break;

            case 45:
                if (self) {
                    board.startFrame(6, actionTarget);
                    startTimedAction(4, 1000, -1, false, false);
                    break;
                }
                if (board.getSprites().length == 2 && !planner.canEndPhase()) {
                    board.walkTo(788, planner.getCharacterNameId(getHandle()));
                }
                setState(9);
                break;

            case 46:
                endLevel();
                finish(false);
                break;

            case 47:
                if (self && firstArg != 0) {
                    // Side 0 passes the opcode and a non-zero argA to handleNullCheck.
                    board.handleNullCheck(actionOpcode, firstArg);
                }
                finish(false);
                break;

            case 48: {
                int group = planner.findGroup(actionTarget);
                board.openItem(group, planner.getCooldown(group), true);
                finish(false);
                break;
            }

            case 49:
                if (actionOpcode == 21) {
                    board.walkTo(787, 785);
                } else {
                    board.walkTo(786, 785);
                }
                finish(false);
                break;

            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58: {
                // Steps map to sub-states: 50 → 0, 52 → 1, 53 → 2, 54 → 3, 55 → 4, 56 → 5, 57 → 6,
                // 58 → 7. Step 51 becomes 53 on a kind-6 target, else turns around and becomes 52.
                // Already being there finishes at once; otherwise state 2 takes over.
                int step = code;
                if (step == 51) {
                    if (this.target.getKind() == 6) {
                        step = 53;
                    } else {
                        setDirection(getDirection() + 2 & 3);
                        step = 52;
                    }
                }

                int next = step == 50 ? 0
                        : step == 52 ? 1
                        : step == 53 ? 2
                        : step == 54 ? 3
                        : step == 57 ? 6
                        : step == 55 ? 4
                        : step == 56 ? 5
                        : 7;

                if (subState == next) {
                    finish(false);
                    break;
                }
                pendingSubState = next;
                setState(2);
                break;
            }

            case 59:
                if (self) {
                    // Side 0 pays the opcode's price or fails with text 326; other sides pass
                    // without paying.
                    int cost = planner.getPrice(opcode);
                    if (planner.getMoney() >= cost) {
                        planner.addMoney(-cost);
                        board.addValue(getX(), getY(), cost);
                        finish(false);
                        break;
                    }
                    fail(false);
                    break;
                }
                finish(false);
                break;

            case 60:
                if (self) {
                    // Side 0 passes when there is more than one sprite, its last card is 4, or the
                    // planner can end the phase; otherwise it fails with text 350.
                    boolean blocked = true;
                    if (board.getSprites().length > 1) {
                        blocked = false;
                    } else if (planner.getLastCard(0) == 4) {
                        blocked = false;
                    } else if (planner.canEndPhase()) {
                        blocked = false;
                    }
                    if (blocked) {
                        fail(false);
                        break;
                    }
                    finish(false);
                    break;
                }
                finish(false);
                break;

            case 61:
                if (self) {
                    // With slot 30 or 29 present, side 0 begins opcode 7 or 14 at even odds on the
                    // same target, replacing this opcode; otherwise the step finishes.
                    if (planner.findSlotOf(30) == -1 && planner.findSlotOf(29) == -1) {
                        finish(false);
                        break;
                    }
                    int next = 7;
                    if (GameScreen.randomPercent() < 50) {
                        next = 14;
                    }
                    setAction(next, this.target);
                    break;
                }
                finish(false);
                break;

            case 62:
                board.interactWith(actionTarget);
                finish(false);
                break;

            case 63:
                board.openStepInfo();
                finish(false);
                break;

            case 64:
                board.emitBranchIfEmpty();
                finish(false);
                break;

            case 65: {
                // Consumes card argA and gives it to the target's setDirectional; without stock it
                // fails with text 312.
                int card = argA;
                if (planner.getCardCount(card) > 0) {
                    planner.addCard(card, -1);
                    this.target.setDirectional(card);
                    finish(false);
                    break;
                }
                fail(false);
                break;
            }

            case 66:
                // Needs cards 3 and 4 and consumes only 4.
                if (planner.getCardCount(3) > 0 && planner.getCardCount(4) > 0) {
                    planner.addCard(4, -1);
                    this.target.updateAnim();
                    finish(false);
                    break;
                }
                fail(false);
                break;

            case 67:
                actionTarget.beginTurn();
                finish(false);
                break;

            case 68:
                actionTarget.beginAltTurn();
                finish(false);
                break;

            case 69:
                // Up to 60000, ending early when the target enters state 2, which state 4 checks.
                actionTarget.setStateB();
                startTimedAction(0, 60000, -1, false, false);
                advance = true;
                break;

            case 70:
                if (self) {
                    planner.setResourceTarget(2, -327680);
                    planner.setResourceTarget(1, 655360);
                }
                startTimedAction(4, 2000, -1, false, false);
                break;

            case 71: {
                // Retargets to the linked entity, faces it and runs step 51.
                Entity linked = actionTarget.findLinked();
                this.target = linked;
                setDirectionTo(linked);
                runAction(51);
                break;
            }

            case 72: {
                // Opcode 162 on side 0 requires card 36 in stock, which this step checks without
                // consuming. The target switches to its partner, which rests until finish wakes
                // it.
                int stock = planner.getCardCount(36);
                if (self && actionOpcode == 162 && stock <= 0) {
                    this.world.walkTo(1210, 1209);
                    fail(false);
                    break;
                }
                if (self) {
                    planner.setResourceTarget(5, 393216);
                }
                this.target = this.target.getPartner();
                this.target.rest();
                startTimedAction(60, 15000, -1, false, false);
                break;
            }

            case 77:
                // Step 77 finishes at once when side 0's bonus count is positive; otherwise it
                // does what step 73 does.
                if (planner.getStepCount(0, 2) > 0) {
                    finish(false);
                    break;
                }
                // fall through
            case 73: {
                if (side == 0) {
                    resetTechFlags();
                }
                int levelIndex;
                if ((levelIndex = planner.getStepCount(side, 0)) != -1) {
                    // Toggles the bonus slot and records the day in slot 3. Turning it on lets
                    // side 0 assign the card from pickSkill (flag true for 77, world busy for 73).
                    // Turning it off clears the upgrade shape at level 1 and, for side 0, runs
                    // finishUpgrade.
                    boolean bonusActivated = planner.getStepCount(side, 2) <= 0;
                    planner.setStepCount(side, 2, bonusActivated ? 1 : 0);
                    chooseStance();
                    planner.setStepCount(side, 3, planner.getDay());
                    if (bonusActivated) {
                        int bonusCard;
                        if (side == 0 && (bonusCard = pickSkill(levelIndex, planner.getStepCount(side, 1),
                                code != 73 ? true : this.world.isBusy())) != -1
                                && !planner.hasCardFlag(bonusCard)) {
                            planner.assignCard(bonusCard);
                        }
                    } else {
                        if (levelIndex == 1) {
                            stopAndRefresh();
                        }
                        if (side == 0) {
                            finishUpgrade();
                        }
                    }
                }
                advance = true;
                finish(false);
                break;
            }

            case 74:
                researchA();
                finish(false);
                break;

            case 75:
                researchB();
                finish(false);
                break;

            case 76:
                researchC();
                finish(false);
                break;

            case 78:
                if (actionTarget != null) {
                    actionTarget.selectC();
                }
                startTimedAction(4, 2000, -1, false, false);
                advance = true;
                break;

            case 79:
                if (self) {
                    planner.applyRules(24);
                }
                startTimedAction(4, 5000, -1, false, false);
                break;

            case 80:
                if (self) {
                    planner.applyRules(25);
                }
                startTimedAction(12, 5000, -1, false, false);
                break;

            case 81:
                if (actionTarget != null) {
                    actionTarget.selectE();
                }
                startTimedAction(4, 5000, -1, false, false);
                advance = true;
                break;

            case 82:
                if (actionTarget != null) {
                    actionTarget.enableC();
                }
                startTimedAction(4, 5000, -1, false, false);
                advance = true;
                break;

            default:
                break;
        }

        // Side-0 steps marked advance propagate 24 when the opcode's rule has bit 0x100000.
        if (self && advance && (planner.getRuleFlags(actionOpcode)[0] & 0x100000) != 0) {
            board.propagate(24, this, this.target);
        }

        // Runtime flag 2, from place or cancel, ends whatever was just started with a silent fail.
        if (hasRuntimeFlag(2)) {
            fail(true);
        }
    }

    public final void finishDirect() {
        finish(false);
    }

    /**
     * Runs the current step's cleanup, then, unless interrupted, starts the next step or ends the
     * opcode. Example: with a list of 3 steps, finishing index 1 runs index 2, and finishing index
     * 2 calls finishAction.
     */
    private final void finish(boolean interrupted) {
        DayPlanner planner = getBoard();
        int tile = getTables().getShownLayout();
        int stepTotal = planner.getStepListLength(opcode);
        boolean self = getHandle() == 0;
        Entity other = target;

        switch (actionCode) {
            case 20:
            case 21:
            case 22:
                // Leaves hasCountdown false and absoluteCountdown true after a display step.
                waitPose = -1;
                hasCountdown = false;
                countdown = -1;
                countdownCode = -1;
                hasBonus = false;
                absoluteCountdown = true;
                if (self) {
                    if (opcode == 169) {
                        planner.setResourceTarget(3, 0);
                        break;
                    }
                    if (opcode != 15 && opcode != 16 && opcode != 17) {
                        break;
                    }
                    planner.setResourceTarget(5, 0);
                }
                break;

            case 27:
                other.setStateIdle();
                break;

            case 28:
            case 31:
                setOffset(0);
                break;

            case 32:
                other.selectB();
                break;

            case 34:
                if (self) {
                    planner.setResourceTarget(0, 0);
                }
                if (other != null && other.getKind() == 13) {
                    other.disableA();
                }
                break;

            case 35:
                if (self) {
                    planner.setResourceTarget(3, 0);
                }
                if (other != null) {
                    int type;
                    if ((type = other.getKind()) == 17) {
                        other.resetB();
                        if (self && tile != 0) {
                            planner.triggerEvent(58);
                            planner.applyRuleBits(tile, 8);
                        }
                        break;
                    }
                    if (type == 2) {
                        other.deactivate();
                        break;
                    }
                    if (type == 3) {
                        other.maybeBusy();
                        other.detachLink(this);
                        if (self && tile != 0) {
                            planner.applyRuleBits(tile, 8);
                        }
                    }
                }
                break;

            case 36:
                if (self) {
                    planner.setResourceTarget(2, 0);
                    if (tile != 0) {
                        planner.triggerEvent(59);
                        planner.applyRuleBits(tile, 4);
                    }
                }
                break;

            case 37:
            case 38:
                if (self) {
                    planner.setResourceTarget(1, 0);
                    planner.setActive(false);
                    if (actionCode == 38 && tile != 0) {
                        planner.triggerEvent(57);
                        // Step 38 on a shown layout applies the target's priority bonus as rule
                        // bits.
                        planner.applyRuleBits(tile, other.priorityBonus());
                    }
                }
                // Clears the shape from steps 37/38; finishUpgrade then restores the card-27 or
                // upgrade shape when due.
                setShape(-1);
                finishUpgrade();
                break;

            case 43:
                if (self) {
                    planner.setResourceTarget(5, 0);
                }
                break;

            case 69:
                if (other != null) {
                    other.setStateC();
                }
                break;

            case 70:
                if (self) {
                    planner.setResourceTarget(2, 0);
                    planner.setResourceTarget(1, 0);
                }
                break;

            case 72:
                if (self) {
                    planner.setResourceTarget(5, 0);
                }
                other.wake();
                break;

            case 78:
                if (other != null) {
                    other.selectD();
                }
                if (self) {
                    planner.applyRules(26);
                }
                break;

            case 81:
                if (other != null) {
                    other.selectF();
                }
                if (self) {
                    planner.applyRules(43);
                }
                break;

            case 82:
                if (other != null) {
                    other.disableC();
                }
                if (self) {
                    planner.applyRules(44);
                }
                break;

            default:
                break;
        }

        if (!interrupted) {
            if (stepIndex < stepTotal - 1) {
                stepIndex++;
                runAction(planner.getStepAt(opcode, stepIndex));
                return;
            }
            finishAction();
        }
    }

    /**
     * Paired opcodes without rule bit 0x80000 cancel the target unit too. Runtime flag 2 makes any
     * step that runAction starts fail until the next beginAction.
     */
    public final void cancel() {
        int ruleFlags;
        if (((ruleFlags = getBoard().getRuleFlags(opcode)[0]) & 1) != 0 && (ruleFlags & 0x80000) == 0
                && getTargetUnit() != null) {
            getTargetUnit().cancel();
        }
        addFlags(2);
        fail(true);
    }

    /**
     * Marks failure with flag 4. Timed steps are cleaned up and ended; others show message textId
     * (side 0, not silent) with labelId as parameter.
     */
    public final void fail(boolean silent) {
        addFlags(4);

        int textId = -1;
        int labelId = 300;
        switch (actionCode) {
            case 16:
                textId = 305;
                break;

            // Timed and waiting steps run their cleanup without advancing and then end the whole
            // opcode.
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 26:
            case 34:
            case 39:
            case 40:
            case 41:
            case 43:
            case 48:
            case 69:
            case 70:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
                finish(true);
                finishAction();
                break;

            case 27:
                textId = 800;
                // Text 800 names the item type from argA; step 32 uses the NPC type instead.
                labelId = getTables().getItemTypeId(argA);
                break;

            case 28:
                textId = 363;
                break;

            case 29:
                textId = 310;
                break;

            case 30:
                textId = 308;
                break;

            case 31:
                textId = 990;
                break;

            case 32:
                textId = 800;
                labelId = getTables().getNpcTypeId(argA);
                break;

            case 33: {
                GameScene tables;
                int itemKind = (tables = getTables()).getItemKind(argA);
                // Text by item kind: 1255 for 83–85, 1256 for 86, 1257 for 87, 1258 for 94, and
                // 1259 for others, with the kind's type id as the label.
                labelId = tables.getTypeId(itemKind);

                switch (itemKind) {
                    case 83:
                    case 84:
                    case 85:
                        textId = 1255;
                        break;
                    case 86:
                        textId = 1256;
                        break;
                    case 87:
                        textId = 1257;
                        break;
                    case 94:
                        textId = 1258;
                        break;
                    default:
                        textId = 1259;
                        break;
                }
                break;
            }

            // These finish normally instead, so the list continues while flag 4 stays set for
            // finishAction.
            case 35:
            case 36:
            case 37:
            case 38:
            case 72:
                finish(false);
                break;

            case 42:
                if (opcode == 167) {
                    textId = 342;
                    break;
                }
                textId = 328;
                break;

            case 59:
                textId = 326;
                break;

            case 60:
                textId = 350;
                break;

            case 65:
                textId = 312;
                break;

            case 66:
                textId = 315;
                break;

            default:
                break;
        }

        // Only side 0 sees the text, and only when not silent; any step that sets a text ends the
        // opcode.
        if (textId != -1) {
            if (!silent && getHandle() == 0) {
                world.walkTo(textId, labelId);
            }
            finishAction();
        }
    }

    /**
     * Rejects null, self, the world's action-list entity, side 0 while such an entity exists, and
     * idle units. Also rejects units paired with someone else, units flagged 8 by triggerAction,
     * and units with flag 1024 unless rule card 15 applies to this side.
     */
    private final boolean canTarget(Unit unit) {
        if (unit != this && unit != null) {
            Entity top = world.getActionListEntity();
            if (unit == top) {
                return false;
            }

            if (unit.getHandle() == 0 && top != null) {
                return false;
            }

            if (unit.isIdle()) {
                return false;
            }

            if (unit.linkedHandle != -1 && unit.linkedHandle != getHandle()) {
                return false;
            }

            if (unit.hasRuntimeFlag(8)) {
                return false;
            }

            if (unit.hasRuntimeFlag(1024) && getBoard().getRuleCard(getHandle(), 15) == -1) {
                return false;
            }

            return true;
        }
        return false;
    }

    public final void clearFlags() {
        flags = 0;
    }

    public final void addFlagBits(int bits) {
        flags |= bits;
    }

    public final int getFlagBits() {
        return flags;
    }

    /**
     * Level index 1 with a positive bonus count.
     */
    public final boolean hasPendingUpgrade() {
        DayPlanner planner = getBoard();
        int side = getHandle();

        if (planner.getStepCount(side, 0) == 1 && planner.getStepCount(side, 2) > 0) {
            return true;
        }

        return false;
    }

    /**
     * Shape 55 outside mode two, except on side 0 while flag 1024 holds shape 54.
     */
    private void queueUpgrade() {
        if (!world.isModeTwo() && (getHandle() != 0 || !hasRuntimeFlag(1024))) {
            setShape(55);
            setPartAction(51, 20);
        }
    }

    private void stopAndRefresh() {
        setShape(-1);
        clearPart();
    }

    public final void applyCardEffect(int card) {
        switch (card) {
            case 22:
            case 23:
            case 25:
                addFlags(4096);
                break;

            case 24:
                addFlags(2048);
                return;

            case 27:
                addFlags(1024);
                if (!world.isModeTwo()) {
                    setShape(54);
                    setPartAction(51, 20);
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Reverses applyCardEffect. Removing 27 clears shape 54 and brings back the upgrade shape if
     * it is still pending.
     */
    public final void removeCardEffect(int card) {
        switch (card) {
            case 22:
            case 23:
            case 25:
                clearFlags(4096);
                break;

            case 24:
                clearFlags(2048);
                return;

            case 27:
                clearFlags(1024);
                if (!world.isModeTwo()) {
                    setShape(-1);
                    clearPart();

                    if (hasPendingUpgrade()) {
                        queueUpgrade();
                        return;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Card 27's shape 54 is set first. queueUpgrade then replaces it with 55 on other sides, while
     * side 0 with flag 1024 keeps 54.
     */
    private void finishUpgrade() {
        if (hasRuntimeFlag(1024)) {
            applyCardEffect(27);
        }
        if (hasPendingUpgrade()) {
            queueUpgrade();
        }
    }

    /**
     * Sets linkWait to 0 rather than -1 on both units, so pairing stays blocked until advance counts
     * past 20000.
     */
    private final void clearLink() {
        Unit linked;

        if ((linked = world.findSpriteById(linkedHandle)) != null) {
            linked.flags &= ~0x20;
            linked.linkedHandle = -1;
            linked.linkTimer = 0;
            linked.linkWait = 0;
        }

        flags &= ~0x20;
        linkedHandle = -1;
        linkTimer = 0;
        linkWait = 0;
    }

    /**
     * True when the last card's step mask at the last level has bit 1, when no opcode runs and
     * card 52 is in stock, or when the planner reports a card rank for this side.
     */
    private final boolean hasSpecialMovement() {
        DayPlanner planner;
        int card;

        if ((card = (planner = getBoard()).getLastCard(getHandle())) != -1
                && (planner.getStepMask(card, planner.getLastLevel(getHandle())) & 1) != 0) {
            return true;
        }

        if (getOpcode() == 0 && planner.getCardCount(52) != 0) {
            return true;
        }

        return planner.hasCardRank(getHandle());
    }

    /**
     * Takes the seat's slot, moves onto its offset and faces away ((d + 2) % 4). It then sets
     * subState and pendingSubState to 4 directly, skipping state 2; side 0 selects the seat before
     * action 136 begins.
     */
    public final void occupy(Entity seat) {
        reserveTarget(seat);

        int[] pt = Entity.scratch;
        seat.computeOffset(pt, reservedIndex);
        setPosition(pt[0], pt[1]);

        setDirectionTo(seat);

        setDirection((getDirection() + 2) % 4);

        subState = pendingSubState = 4;
        held = seat;

        seat.attachLink(this);
        if (getHandle() == 0) {
            world.selectItem(seat);
        }
        setAction(136, seat);
    }

    /**
     * True when the level index is set and the bonus count is exactly 0.
     */
    final boolean hasNoPending() {
        int side, levelIndex, bonusCount;
        DayPlanner planner = getBoard();

        side = getHandle();
        levelIndex = planner.getStepCount(side, 0);
        bonusCount = planner.getStepCount(side, 2);

        if (levelIndex != -1 && bonusCount == 0) {
            return true;
        }

        return false;
    }

    /**
     * Tier 0, 1 or 2 with choice 1–4 applies a rule set and returns a card: tier 0 gives 0–3, tier
     * 1 6–9 and tier 2 14–17, and flag adds 4 to the rule number. Example: tier 1, choice 2, flag
     * false applies 15 and returns 7. Other choices return -1; tier 0 always fires 106 and tier 1
     * always queues the upgrade shape.
     */
    public final int pickSkill(int tier, int choice, boolean flag) {
        int card = -1;
        DayPlanner planner = getBoard();

        if (tier == 0) {
            switch (choice) {
                case 1:
                    planner.applyRules(flag ? 4 : 0);
                    card = 0;
                    break;

                case 2:
                    planner.applyRules(flag ? 5 : 1);
                    card = 1;
                    break;

                case 3:
                    planner.applyRules(flag ? 6 : 2);
                    card = 2;
                    break;

                case 4:
                    planner.applyRules(flag ? 7 : 3);
                    card = 3;
                    break;

                default:
                    break;
            }

            planner.triggerEvent(106);
        } else if (tier == 1) {
            queueUpgrade();
            switch (choice) {
                case 1:
                    planner.applyRules(flag ? 18 : 14);
                    card = 6;
                    break;

                case 2:
                    planner.applyRules(flag ? 19 : 15);
                    card = 7;
                    break;

                case 3:
                    planner.applyRules(flag ? 20 : 16);
                    card = 8;
                    break;

                case 4:
                    planner.applyRules(flag ? 21 : 17);
                    card = 9;
                    break;

                default:
                    break;
            }
        } else if (tier == 2) {
            switch (choice) {
                case 1:
                    planner.applyRules(flag ? 39 : 35);
                    card = 14;
                    break;

                case 2:
                    planner.applyRules(flag ? 40 : 36);
                    card = 15;
                    break;

                case 3:
                    planner.applyRules(flag ? 41 : 37);
                    card = 16;
                    break;

                case 4:
                    planner.applyRules(flag ? 42 : 38);
                    card = 17;
                    break;

                default:
                    break;
            }
        }

        return card;
    }
}
