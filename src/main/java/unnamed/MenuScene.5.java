package unnamed;

public final class MenuScene extends Scene implements Runnable {
    private int mode = 0;
    private int stateTicks = 0;
    private int state = 0;
    private int depth = 0;
    private int hoverIndex2 = -1;
    private int selectedIndex;
    private byte gameMode;
    private boolean active;
    private int menuLeft;
    private int menuTop;
    private int menuWidth;
    private int menuHeight;
    private int menuScroll;
    private Thread thread;
    private int actionDelay;
    private int threadTicks;
    public int[] buffer = new int[32];
    public int[] keyBuffer = new int[32];
    public byte labelCount;
    private boolean active2;
    private int lastDelta;
    private Animation animA;
    private Animation animB;
    private Animation animC;
    private int walkTargetX;
    private int walkTargetY;
    private int anchorX;
    private int anchorX2;
    private int anchorY;
    private int walkStartX;
    private int walkStartY;
    private Entity interactTarget;
    private int targetX;
    private int targetY;
    private int targetWidth;
    private int targetHeight;
    private boolean targetReached;
    private int hintId;
    private int hintTimer;
    private boolean actionHeld;
    private boolean leftHeld;
    private boolean ctrlHeld;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int panelScroll;
    private boolean atRest;
    private boolean hintVisible;
    private Unit animator;
    private boolean paused;
    private boolean dragging;
    private boolean dirty;
    private short[] plotX;
    private short[] plotY;
    private boolean dead;
    private int subMode;
    private boolean fixedSouth;
    private int sceneStep;
    private int menuStep;
    private int menuStepCount;
    private int selectedOption;
    private int displayValue;
    private boolean showLabels;
    private boolean chatPending;
    private boolean stopRequested;
    private int focusIndex;
    private int animAltA;
    private int animAltB;
    private int npcSpawnTimer;
    private int[] routeNodes;
    private DayPlanner model;
    private GameScene catalog;
    private int displayedCounter;
    private int pendingTimeSkip;
    private int tileStep;
    private boolean hasPendingMove;
    private int dayStage;
    private int seed;
    private int mapState;
    private Entity activeFrame;
    private int climbState;
    private int[] hpBars = new int[4];
    private int angleX;
    private int angleY;
    private int angleZ;
    private int angleTargetA;
    private int zoomLevel;
    private Animation primaryModel;
    private Animation effectIcon;
    private int angleStep;
    private int angleAltX;
    private int angleAltY;
    private int angleAltTargetA;
    private int angleAltTargetB;
    private int barValue;
    private Animation extraSprite;
    private Animation colorModel;
    private int angleAltStep;
    private byte[] blockSigns;
    private Animation blockModel;
    private int barrierState;
    private int barrierDir;

    /**
     * Per-frame update despite the name. stateTicks grows by delta every call and is zeroed only
     * by setState2.
     */
    public final void onClick(int delta) {
        stateTicks += delta;

        // Mode 1 returns early, so the promo and intro updates below do not run in it.
        if (mode == 1) {
            owner.updateActiveLabels(delta);

            // The worker thread is created and started once, on the first tick in mode 1. Every
            // later tick only resets actionDelay.
            if (thread == null) {
                thread = new Thread(this);
                actionDelay = 0;
                thread.start();
                return;
            }

            actionDelay = 0;
            return;
        }

        // Runs for every mode other than 1. Mode 17 calls updateIntroStyle a second time, so it
        // advances twice per tick there.
        updatePromo(delta);
        owner.updateIntroStyle(delta);

        switch (mode) {
            case 5:
                // Labelled block so that a handled transition can skip the rest of this tick's
                // simulation with break update. The menu check after the block still runs.
                update: {
                    if (!needsRedraw()) {
                        if (GameScene.outOfBounds) {
                            animator.fail(false);
                            GameScene.outOfBounds = false;
                        }

                        DayPlanner cond = model;

                        if (labelCount > 0) {
                            setState2(6);
                        } else {
                            if (isWaiting() && atRest) {
                                // Three-phase timer on anchorY. Phase 1 counts up to 1000, phase 2
                                // counts on to 1500, and phase 3 counts back down to 0, then
                                // dispatches on anchorX2. The model is kept out of idle in every
                                // phase.
                                switch (anchorX) {
                                    case 1:
                                        model.resetIdle();
                                        if (anchorY == 1000) {
                                            setState3(2);
                                            handleState();
                                            break;
                                        }
                                        // Math.min caps the value at exactly 1000, which lets the
                                        // == 1000 test above fire. Without the cap a large delta
                                        // would skip past it and the phase would never end.
                                        anchorY = Math.min(anchorY + delta, 1000);
                                        break;

                                    case 2:
                                        model.resetIdle();
                                        anchorY += delta;
                                        if (anchorY >= 1500) {
                                            setState3(3);
                                        }
                                        break;

                                    case 3:
                                        model.resetIdle();
                                        if (anchorY == 0) {
                                            setState3(0);
                                            switch (anchorX2) {
                                                case 158:
                                                case 159:
                                                    beginPaint(5, -1, -1);
                                                    break;

                                                case 187:
                                                    animator.tickNow();
                                                    setState2(11);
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
                                        anchorY = Math.max(anchorY - delta, 0);
                                        break;

                                    default:
                                        break;
                                }
                            }

                            // Priority chain: at most one of these handlers runs per tick, in this
                            // order. Each one-shot flag is cleared before it acts, so it fires
                            // only once.
                            if (!active2 && !cond.isIdle()) {
                                boolean handled;

                                if (hasPendingMove) {
                                    hasPendingMove = false;
                                    setState2(18);
                                    commitAction(3);
                                    handled = true;
                                } else if (focusIndex != -1) {
                                    setState2(15);
                                    handled = true;
                                } else if (cond.tryCardChain()) {
                                    beginPaint(8, -1, -1);
                                    handled = true;
                                } else if (chatPending) {
                                    chatPending = false;
                                    owner.markRated();
                                    startWalk(809, 767, 0);
                                    handled = true;
                                } else if (cond.rankUp()) {
                                    startWalk(810, 811, 0);
                                    handled = true;
                                } else {
                                    int rankIndex;
                                    if ((rankIndex = cond.pickRankAction()) != -1) {
                                        startWalk(rankIndex, 792, 0);
                                        handled = true;
                                    } else if (stopRequested) {
                                        // The stop request is used up even when no card is
                                        // pending. In that case handled stays false and the normal
                                        // tick continues.
                                        stopRequested = false;

                                        if (cond.getPendingCard() != -1) {
                                            owner.saveIfDirty();
                                            // 559 is used when the model has a free slot, 560 when
                                            // it does not.
                                            int cardState = 559;

                                            if (!model.hasFreeSlot()) {
                                                cardState = 560;
                                            }

                                            owner.loadRowText(cardState, cellWidth);
                                            setState2(14);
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
                            tickTarget(delta);
                            lastDelta = delta;
                            // Fast-forward runs the clock at four times delta, for example 16 ->
                            // 64. The advanceTime call below uses sixteen times delta instead.
                            advanceClock(cond.isFastForward() ? delta << 2 : delta);
                            updatePosition(delta);
                            scrollTowardCursor(delta);
                            updateArrows(delta);

                            // Model time is frozen while waiting or while a menu is open. The
                            // clock advanced above keeps running regardless.
                            if (!isWaiting() && !owner.isMenuOpen()) {
                                if (pendingTimeSkip != 0) {
                                    // A pending skip is counted in units of 1000, for example 3 ->
                                    // 3000. It replaces this tick's normal elapsed time and is
                                    // applied once.
                                    cond.advanceTime(pendingTimeSkip * 1000);
                                    pendingTimeSkip = 0;
                                } else {
                                    int elapsed = delta;
                                    if (cond.isFastForward()) {
                                        // Sixteen times delta under fast-forward, for example 16
                                        // -> 256.
                                        elapsed = delta << 4;
                                    }
                                    cond.advanceTime(elapsed);
                                }

                                int target = cond.getCounterValue();
                                // The shown counter is moved toward the model value through
                                // Scene.approach rather than assigned directly.
                                displayedCounter = Scene.approach(displayedCounter, target, delta, 8);

                                if (!animator.isWalking()) {
                                    int alerts;
                                    // Alert bit 1 takes priority over bit 2. Neither hint is shown
                                    // while another hint is active, and alerts are polled only
                                    // when not walking.
                                    if (((alerts = cond.pollAlerts(0)) & 1) != 0 && !hasActiveHint()) {
                                        showHint(657, -1);
                                    } else if ((alerts & 2) != 0 && !hasActiveHint()) {
                                        showHint(658, -1);
                                    }
                                } else {
                                    updateWalking();
                                }

                                // gameMode 2 runs the NPC spawner, 0 runs the normal rules, and
                                // any other value runs the alternate rules.
                                if (gameMode == 2) {
                                    npcSpawnTimer += delta;

                                    // Periodically send an NPC from a random house
                                    if (npcSpawnTimer > 5000) {
                                        // The timer is reset to 0 rather than reduced by 5000, so
                                        // any excess is dropped. At most one NPC is sent per
                                        // interval.
                                        npcSpawnTimer = 0;

                                        if (countNpcs() < model.getNpcLimit()) {
                                            // The lower bound of 1 keeps house 0 out of the draw.
                                            int house = GameScreen.randomInt(1, model.getNpcLimit() - 1);
                                            Unit npc;

                                            // An existing NPC for the house is reused. A new one
                                            // is spawned only when none is found.
                                            if ((npc = findNpc(house)) == null) {
                                                int houseId = model.getNpcHouse(house);
                                                Entity building = findBuilding(catalog.buildingTypeOf(houseId));
                                                new StringBuffer().append("can't find an NPC house: ").append(houseId)
                                                        .toString();
                                                npc = (Unit) spawn(1, building, house);
                                            }

                                            // A busy NPC keeps its current action. The spawn
                                            // attempt is simply used up.
                                            if (npc.isAvailable()) {
                                                npc.setAction(118, pickDestination());
                                            }
                                        }
                                    }
                                } else if (gameMode == 0) {
                                    updateNormalRules(delta);
                                } else {
                                    updateAltRules(delta);
                                }

                                refreshStatus();
                            }
                        }
                    }
                }

                // Operator precedence groups this as (!active2 && !dead) || (first item id not
                // 1211, 1212 or 1213). The arrow and side updates below therefore run only when
                // active2 or dead is set and the active menu starts with one of those three ids.
                // Short-circuiting means itemIds[0] is read only in that case.
                if (!active2 && !dead
                        || owner.getActiveMenu().itemIds[0] != 1211 && owner.getActiveMenu().itemIds[0] != 1212
                                && owner.getActiveMenu().itemIds[0] != 1213) {
                    break;
                }

                updateArrows(delta);
                updateSides(delta);
                return;

            // Modes 5 and 6 alternate: mode 5 switches here while labelCount > 0, and this mode
            // returns to 5 once it drains to 0.
            case 6:
                advanceState();
                if (labelCount == 0) {
                    setState2(5);
                    return;
                }
                break;

            case 7:
                switch (sceneStep) {
                    case 1:
                    case 4:
                    case 6:
                    case 11:
                        tickTarget(delta);
                        updatePosition(delta);
                        scrollTowardCursor(delta);
                        setItemsFlagByType(delta, 8);
                        // stateTicks counts from the last setState2, so this fires 1500 ms after
                        // entering mode 7, not after entering step 6.
                        if (sceneStep == 6 && stateTicks > 1500) {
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
                if (!dead && !active2) {
                    if (climbState == 1) {
                        animator.tick(delta);

                        if (activeFrame != null) {
                            activeFrame.advance(delta);
                        }

                        setItemsFlagByType(delta, 7);
                    }

                    // mapState 0 means the view is still scrolling. Once at rest, the interact
                    // target is cleared and the stage is chosen from climbState.
                    if (mapState == 0) {
                        scrollTowardCursor(delta);

                        if (atRest) {
                            setInteractTarget(null);
                            advanceStage(climbState == 1 ? 7 : 1);
                            return;
                        }
                    } else {
                        switch (climbState) {
                            case 0:
                                updateSlots(delta);
                                return;

                            case 1: {
                                Unit unit = animator;

                                // States 7 and 8 wait for the unit's animation to finish before
                                // moving on.
                                if (mapState == 7) {
                                    if (!unit.isAnimBusy()) {
                                        advanceStage(1);
                                    }
                                    return;
                                }

                                if (mapState == 8) {
                                    if (!unit.isAnimBusy()) {
                                        advanceStage(isLeftAligned() ? 2 : 3);
                                    }
                                    return;
                                }

                                int dir = 0;
                                if (leftHeld) {
                                    dir = 0 - delta;
                                }
                                if (ctrlHeld) {
                                    dir += delta;
                                }

                                if (dir != 0) {
                                    // Holding left lowers the angle by 131 per ms and ctrl raises
                                    // it, so holding both cancels out. The result is clamped to
                                    // 0..131072, so a full sweep takes about 1000 ms (131072 /
                                    // 131).
                                    angleX = Math.max(Math.min(angleX + dir * 131, 131072), 0);
                                }

                                primaryModel.advance(delta);
                                effectIcon.advance(delta);

                                if (zoomLevel >= 65536) {
                                    if (!primaryModel.isPlaying()) {
                                        advanceStage(8);
                                        return;
                                    }
                                } else {
                                    // The step is applied per tick and is not scaled by delta.
                                    // From 0, reaching 65536 takes about 335 ticks (65536 / 196),
                                    // while falling to -16384 takes about 63 ticks (16384 / 262).
                                    int zoomStep = isLeftInRange() ? 196 : -262;
                                    zoomLevel += zoomStep;

                                    // Falling to -16384 ends the stage as a failure. The save
                                    // happens before the stage changes.
                                    if (zoomLevel <= -16384) {
                                        owner.saveIfDirty();
                                        advanceStage(8);
                                        return;
                                    }

                                    // Capping at 65535 keeps the value inside the open range
                                    // tested below, so the angle sweep continues.
                                    if (zoomLevel >= 65536) {
                                        zoomLevel = 65535;
                                    }

                                    int nextSequence = 1338;

                                    // 32768 is the halfway point. The same threshold picks the
                                    // pose below.
                                    if (zoomLevel > 32768) {
                                        nextSequence = 1339;
                                    }

                                    primaryModel.setSequence(nextSequence, 4);
                                }

                                if (zoomLevel > -16384 && zoomLevel < 65536) {
                                    // The direction comes from comparing the target with angleZ,
                                    // not with the current angleY. On overshoot the angle snaps to
                                    // the target and a new target is chosen.
                                    boolean upward = angleTargetA < angleZ;
                                    int signedDelta = upward ? -delta : delta;
                                    angleY += angleStep * signedDelta;

                                    if (upward && angleY < angleTargetA || !upward && angleY > angleTargetA) {
                                        angleY = angleTargetA;
                                        updateLeftTarget();
                                    }
                                }

                                // Select pose based on zoom level
                                int poseNo = 24;
                                if (zoomLevel > 32768) {
                                    poseNo = 25;
                                }

                                // The playback rate and pose are set on every tick, not only when
                                // they change.
                                unit.setPlaybackRate(128);
                                unit.setPose(poseNo);
                                return;
                            }

                            case 2:
                                updateClimbPhase(delta);
                                return;

                            case 3:
                                updateDropPhase(delta);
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
                                if (ctrlHeld) {
                                    dir += delta;
                                }

                                if (dir != 0) {
                                    angleAltX = Math.max(Math.min(angleAltX + dir * 131, 131072), 0);
                                }

                                extraSprite.advance(delta);
                                colorModel.advance(delta);

                                if (barValue >= 65536) {
                                    if (!extraSprite.isPlaying()) {
                                        advanceStage(11);
                                        return;
                                    }
                                } else {
                                    int barStep = isRightInRange() ? 196 : -262;
                                    barValue += barStep;

                                    if (barValue <= -16384) {
                                        owner.saveIfDirty();
                                        advanceStage(11);
                                        return;
                                    }

                                    if (barValue >= 65536) {
                                        barValue = 65535;
                                    }

                                    int nextSequence = 1347;

                                    if (barValue > 32768) {
                                        nextSequence = 1348;
                                    }

                                    extraSprite.setSequence(nextSequence, 4);
                                }

                                if (barValue > -16384 && barValue < 65536) {
                                    boolean upward = angleAltTargetB < angleAltTargetA;
                                    int signedDelta = upward ? -delta : delta;
                                    angleAltY += angleAltStep * signedDelta;

                                    if (upward && angleAltY < angleAltTargetB || !upward && angleAltY > angleAltTargetB) {
                                        angleAltY = angleAltTargetB;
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
                                updateRestPhase(delta);
                                return;

                            case 6:
                                updateSlideLeft(delta);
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
                owner.updateIntroStyle(delta);
                return;

            case 18:
                return;

            case 19:
                // seed grows by delta on every tick in mode 19, whatever the day stage.
                seed += delta;

                switch (dayStage) {
                    case 1:
                        scrollTowardCursor(delta);
                        if (atRest) {
                            setInteractTarget(null);
                            setDayStage(2);
                            return;
                        }
                        return;

                    case 2:
                        // stateTicks, which setState2 zeroes, measures this wait.
                        if (stateTicks > 500) {
                            setDayStage(3);
                            return;
                        }
                        return;

                    case 4:
                        if (stateTicks > 1000) {
                            setDayStage(5);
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
    private void setState2(int newMode) {
        GameScreen.initTouchAreas();

        // Local copy shadows the field.
        GameScreen owner = this.owner;
        mode = newMode;
        stateTicks = 0;
        active = true;
        owner.clearSlots();
        owner.clearKeyState();
        owner.resetTouch();
        clearMoveFlags();

        // Mode 2 hands depth and hoverIndex2 to startScene, so callers set both before switching
        // to it.
        switch (newMode) {
            case 1:
                menuScroll = 0;
                dragging = false;
                dead = false;
                break;

            case 2:
                owner.startScene(depth, hoverIndex2);
                break;

            case 3:
                clearPendingMoves();
                setSoftKeys(69, 53);
                break;

            case 4:
                owner.resetButton();
                break;

            case 5:
                setMoveMode(1);
                active = false;
                break;

            case 6:
                dispatchReady();
                setSoftKeys(12, 13);
                break;

            case 7:
                active = false;
                break;

            case 11:
                displayValue = model.tickCost();
                setSoftKeys(723, 722);
                break;

            case 15:
                setSoftKeys(animAltB, animAltA);
                break;

            default:
                break;
        }

        updateActiveLabels();
    }

    /**
     * Unlike setState2, this leaves mode and stateTicks untouched.
     */
    private void setState(int newState) {
        state = newState;

        if (!owner.isFadeComplete()) {
            owner.setFadeIn();
        }

        clearMoveFlags();
    }

    /**
     * With help on, the action goes through mode 3 with depth 2. Otherwise it is queued straight
     * into state 2.
     */
    private void beginAction(int actionCode) {
        if (owner.isHelpOn()) {
            depth = 2;
            hoverIndex2 = actionCode;
            setState2(3);
            return;
        }

        queueAction(2, actionCode);
    }

    private void queueAction(int newDepth, int newHover) {
        depth = newDepth;
        hoverIndex2 = newHover;
        setState(2);
    }

    /**
     * Chooses the (count, mode) pair for setActions. Checks run in priority order: dead first,
     * then inactive with a drag or fixed menu, then the current mode. Cases that use a plain break
     * fall through to mode 8 and keep any count already set. Those exiting with break labels keep
     * exactly what they set.
     */
    private void updateActiveLabels() {
        int newMode = 0;
        int newCount = 0;

        labels: {
            if (dead) {
                if (subMode != 1 && subMode != 2 && subMode != 3 && subMode != 4) {
                    newCount = 4;
                    newMode = 16;
                } else {
                    newCount = 512;
                    newMode = 256;
                }
            } else if (!active && dragging) {
                newCount = 4;
                newMode = 16;
            } else if (!active && fixedSouth) {
                newCount = 4;
                newMode = 16;
            } else {
                // With active2 set the switch is skipped, giving count 0 and mode 8.
                if (!active2) {
                    switch (mode) {
                        case 3:
                            newCount = 512;
                            newMode = 256;
                            break labels;

                        case 5:
                            newCount = 1;
                            newMode = 1024;
                            break labels;

                        case 7:
                            switch (sceneStep) {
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
                                    // Once completed reaches the catalog total, the 512/256 pair
                                    // is used.
                                    if (catalog.getTotal() <= model.getCompleted()) {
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
                            switch (menuStep) {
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

                                    if (!catalog.isOwned(eventId) && !catalog.isSpecial(eventId)) {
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
                            if (selectedOption != -1) {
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
                            if (!showLabels) {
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
                            switch (tileStep) {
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
                            switch (dayStage) {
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

        GameScreen owner = this.owner;
        owner.resetTouch();
        owner.clearKeyState();
        owner.setActions(newCount, newMode);
    }

    /**
     * Run when entering mode 3 so that no drag or menu stays open.
     */
    private void clearPendingMoves() {
        if (dragging) {
            endDrag();
        }

        if (fixedSouth) {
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
        owner.setSlotTextFrom(-11, skillCode, owner.getActiveText());
        beginPaint(0, -11, -1);
    }

    public final void resetAttack() {
        animator.setAction(6, null);
        commit();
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
            owner.loadStageInfo(null);
            owner.setPendingSubItem(52);
            beginAction(100);
            return;
        }

        if (opcode == 1) {
            // Entities with opcode 1 must be Units, or this cast throws ClassCastException.
            owner.loadStageInfo((Unit) entity);
            owner.setPendingSubItem(54);
            beginAction(100);
            return;
        }

        int itemIndex = catalog.indexOfTile(opcode);
        owner.setPendingItem(itemIndex);
        beginAction(-1);
    }
}
