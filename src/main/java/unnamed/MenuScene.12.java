package unnamed;

/**
 * Scene that routes touch, drag and key events by mode2 and its sub-states, and runs two cursor
 * minigames driven by updateScrollX and updateScrollY.
 */
public final class MenuScene extends Scene implements Runnable {

    private int[] animState = new int[10];
    private int mode2 = 0;
    private int stateTicks = 0;
    private int raisedSlot = -1;
    private int dirFlags;
    private byte currentStyle;
    private boolean active;
    private int barY;
    private int width;
    private int height;
    private int barX;
    private int lastX;
    private int lastY;
    public int[] buffer = new int[32];
    private boolean active2;
    private int startX;
    private Animation activeSprite;
    private int startY;
    private int holdValue;
    private int lastHeldTicks;
    private int cooldownTicks;
    private int lastVelocityX;
    private int speed;
    private Entity activeItem;
    private int cameraX;
    private int cameraY;
    private int speedProgress;
    private boolean busy;
    private boolean leftHeld;
    private boolean ctrlHeld;
    private boolean downHeld;
    private boolean hasHandler;
    private int bonusTimer;
    private int dayButtons;
    private int bestCost;
    private int bestCost2;
    private boolean dragging;
    private short[] bonusSprites;
    private short[] buttonsB;
    private Entity selectedItem;
    private boolean dead;
    private short[] dialogButtons;
    private boolean fixedSouth;
    private short[] buttonsC;
    private int subMode;
    private int barrierState;
    private Entity[] actions;
    private DayPlanner model;
    private GameScene catalog;
    private int mapState;
    private int climbState;
    private int areaTop;
    private int areaHeight;
    private Animation[] sprites3;
    /**
     * Each row holds x, y and a frame counter in [2]; -1 in [2] marks the icon as used up, so the
     * nearest-icon search skips it.
     */
    private int[][] iconOffsets;
    private int elapsed;
    private int bitBudget;
    private int buttonCount;
    private int highlightIndex;
    private static final byte[] COLUMN_WEIGHTS = {2, 2, 2, 0, 0, 2, 2, 1};
    private byte[] buf;
    /**
     * Slider position on the left track, scaled so 1 << 17 is the far end of the track.
     */
    private int leftOffset;
    private int leftTrackCount;
    private Animation animA2;
    /**
     * lumaSum and chromaSum run from 0 to 524288 (1 << 19) across the whole panel; the same scale
     * is used by the pointer mapping in onEvent.
     */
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
    private int buyState;
    private int blockIndex;
    private int barrierDir;
    private boolean disabled = false;

    private void updateScrollX(int dt) {
        switch (mapState) {
            case 1:
                tickSprites(dt, 2);
                animA2.advance(dt);

                // When the sequence ends it restarts, and the locked icon, if any, moves one frame
                // further; after the last layer it is marked used up and plays its closing
                // sequence.
                if (!animA2.isPlaying()) {
                    animA2.setSequence(1326, 20);

                    if (lastIndexA != -1) {
                        int[] row = iconOffsets[lastIndexA];
                        int frameIdx = row[2];
                        frameIdx++;
                        if (frameIdx >= TileRenderer.getLayerCount(1327)) {
                            frameIdx = -1;
                            sprites3[lastIndexA].setSequence(1328, 16);
                        }
                        row[2] = frameIdx;
                    }
                }

                // Movement and wobble are frozen while sequence 1325 plays, but the nearest-icon
                // search below still runs.
                if (animA2.index != 1325) {

                    int deltaLeft = 0, deltaRight = 0;
                    // Opposite keys cancel. Each held key moves 229 per unit of dt, so with dt 16
                    // one step is 3664 and crossing the full 524288 takes about 143 steps.
                    if (ctrlHeld) deltaRight += 229;
                    if (leftHeld) deltaLeft -= 229;
                    int deltaX = dt * (deltaLeft + deltaRight);

                    int deltaUp = 0, deltaDown = 0;
                    if (downHeld) deltaDown += 229;
                    if (hasHandler) deltaUp -= 229;
                    int deltaY = dt * (deltaUp + deltaDown);

                    // Clamping keeps the cursor inside the panel however long a key is held.
                    lumaSum = Math.max(0, Math.min(524288, lumaSum + deltaX));
                    chromaSum = Math.max(0, Math.min(524288, chromaSum + deltaY));

                    costA += dt;
                    costB += dt;

                    // The two periods use different factors, so the X and Y wobble drift out of
                    // step instead of tracing one fixed line.
                    int t0A = FixedMath.multiply(periodA, 1966);
                    int t1A = FixedMath.multiply(periodA, 1638);

                    // the cursor wobbles back and forth on two periods
                    if (costA > t0A) costA = 0;
                    // The first half of the period ramps 0 to panelSizeA and the second half ramps
                    // back; subtracting half the panel then centres the offset on 0.
                    if (costA > (t0A >> 1)) {
                        int m0A = FixedMath.smoothStep((t0A >> 1), t0A, costA);
                        endX = panelSizeA - FixedMath.multiply(m0A, panelSizeA);
                    } else {
                        endX = FixedMath.multiply(FixedMath.smoothStep(0, t0A >> 1, costA), panelSizeA);
                    }
                    endX -= panelSizeA >> 1;

                    if (costB > t1A) costB = 0;
                    if (costB > (t1A >> 1)) {
                        int m1A = FixedMath.smoothStep((t1A >> 1), t1A, costB);
                        barSize = panelSizeA - FixedMath.multiply(m1A, panelSizeA);
                    } else {
                        barSize = FixedMath.multiply(FixedMath.smoothStep(0, t1A >> 1, costB), panelSizeA);
                    }
                    barSize -= panelSizeA >> 1;
                }
                int cellWA = TileRenderer.getWidth(1324, 0) << 2;
                // The >> 3 turns the 1 << 19 range into 0..65536, which is scaled by four cell
                // widths to get a world position.
                int cellIA = ((lumaSum + endX) >> 3);
                int cellJA = ((chromaSum + barSize) >> 3);
                int cursorWorldXA = FixedMath.multiply(cellIA, cellWA), cursorWorldYA = FixedMath.multiply(cellJA, cellWA);
                boolean closeToAnyA = true;
                int bestA = -1, bestDistA = -1;
                // Only rows 2 to 23 are candidates; rows 0 and 1 are never picked.
                for (int m = 2; m < 24; m++) {
                    int[] row = iconOffsets[m];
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
                lastIndexA = bestA;
                // True only when every candidate is used up. Reaching stage 9 this way means
                // elapsed had not passed bitBudget, so stage 9 then goes to 2.
                if (closeToAnyA) {
                    advanceStage(9);
                    return;
                }

                // Time counts only while icons remain; going over the budget saves and ends the
                // round, which later leads to stage 3.
                elapsed += dt;
                if (elapsed > bitBudget) {
                    owner.saveIfDirty();
                    advanceStage(9);
                    return;
                }
                break;

            case 9:
                tickSprites(dt, 2);
                sprites3[0].advance(dt);
                // Waits 3200 ticks (200 * 16) before choosing the success or failure stage.
                if (stateTicks > 200*16) {
                    if (elapsed <= bitBudget)
                        advanceStage(2);
                    else
                        advanceStage(3);
                }
                break;
            default:
        }
    }

    /**
     * Same rules as updateScrollX, using its own fields and sequences and ending in stage 12.
     */
    private void updateScrollY(int dt) {
        switch (mapState) {
            case 1:
                tickSprites(dt, 2);

                animB.advance(dt);

                if (!animB.isPlaying()) {
                    animB.setSequence(1355, 20);

                    if (lastIndexB != -1) {
                        int[] row = iconOffsets[lastIndexB];
                        int frameIdx = row[2];
                        frameIdx++;
                        if (frameIdx >= TileRenderer.getLayerCount(1356)) {
                            frameIdx = -1;
                            sprites3[lastIndexB].setSequence(1357, 16);
                        }
                        row[2] = frameIdx;
                    }
                }

                if (animB.index != 1354) {
                    int deltaLeft = 0, deltaRight = 0;
                    if (ctrlHeld) deltaRight += 229;
                    if (leftHeld) deltaLeft -= 229;
                    int deltaX = dt * (deltaLeft + deltaRight);

                    int deltaUp = 0, deltaDown = 0;
                    if (downHeld) deltaDown += 229;
                    if (hasHandler) deltaUp -= 229;
                    int deltaY = dt * (deltaUp + deltaDown);

                    bitsA = Math.max(0, Math.min(524288, bitsA + deltaX));
                    bitsB = Math.max(0, Math.min(524288, bitsB + deltaY));

                    costC += dt;
                    costD += dt;

                    int t0A = FixedMath.multiply(periodB, 1966);
                    int t1A = FixedMath.multiply(periodB, 1638);
                    if (costC > t0A) costC = 0;
                    if (costC > (t0A >> 1)) {
                        int m0A = FixedMath.smoothStep((t0A >> 1), t0A, costC);
                        historyC = panelSizeB - FixedMath.multiply(m0A, panelSizeB);
                    } else {
                        historyC = FixedMath.multiply(FixedMath.smoothStep(0, t0A >> 1, costC), panelSizeB);
                    }
                    historyC -= panelSizeB >> 1;
                    if (costD > t1A) costD = 0;
                    if (costD > (t1A >> 1)) {
                        int m1A = FixedMath.smoothStep((t1A >> 1), t1A, costD);
                        historyD = panelSizeB - FixedMath.multiply(m1A, panelSizeB);
                    } else {
                        historyD = FixedMath.multiply(FixedMath.smoothStep(0, t1A >> 1, costD), panelSizeB);
                    }
                    historyD -= panelSizeB >> 1;
                }
                int cellWB = TileRenderer.getWidth(1352, 0) << 2;
                int cellIB = ((bitsA + historyC) >> 3);
                int cellJB = ((bitsB + historyD) >> 3);
                int cursorWorldXB = FixedMath.multiply(cellIB, cellWB),cursorWorldYB = FixedMath.multiply(cellJB, cellWB);
                boolean closeToAnyB = true;
                int bestB = -1, bestDistB = -1;
                for (int m = 2; m < 24; m++) {
                    int[] row = iconOffsets[m];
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
                lastIndexB = bestB;
                if (closeToAnyB) {
                    advanceStage(12);
                    return;
                }
                elapsed += dt;
                if (elapsed > bitBudget) {
                    owner.saveIfDirty();
                    advanceStage(12);
                    return;
                }
                break;

            case 12:
                tickSprites(dt, 2);
                sprites3[0].advance(dt);
                if (stateTicks > 200*16) {
                    if (elapsed <= bitBudget)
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
        if (opcode == 130 && !owner.isRated()) {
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
            DayPlanner m = owner.getAchievementStore();
            int minutes = m.getMinutes();
            // Minutes since midnight become an HHMM number, for example 1125 minutes gives 1845.
            // The window 1800 to 600 crosses midnight, so either test passing is enough.
            int clock = minutes / 60 * 100 + minutes % 60;
            boolean ok = startTime <= clock || clock < endTime;
            if (!ok) {
                owner.setSlotPairFrom(-11, 1206, new Effect("" + startTime),
                        new Effect("" + endTime));
                walkTo(-11, 807);
                return;
            }
        }

        // The chosen opcode becomes the catalog block that enterSubState and calcBuyQuantity use.
        blockIndex = opcode;
        barrierDir = 0;
        setState2(17);
        enterSubState(0);
    }

    private void enterSubState(int newState) {
        buyState = newState;
        switch (buyState) {

            case 0:
                Entity noun = catalog.getBlockEntity(blockIndex);
                placeEntry(noun, 36, 0);
                break;

            case 1: {
                setState2(5);
                break;
            }
        }

        updateMouseMode();
    }

    private void calcBuyQuantity(int step) {
        DayPlanner m = model;
        GameScene cat = catalog;
        int entryId = cat.findCatalogIndex(blockIndex, getSelected());
        int money = m.getFatigue();
        int price = cat.getTypeWidth(entryId);
        int recPrice = cat.getTypeHeight(entryId);
        // With card flag 34 and type flag 0x80 the resale price goes up by 25% with integer
        // division, so 10 becomes 12.
        if (m.hasCardFlag(34) && (cat.getTypeFlags(entryId) & 0x80) != 0) {
            recPrice += (recPrice * 25) / 100;
        }
        int purchaseMax;
        // A price of zero or less blocks buying and avoids dividing by zero.
        if (price <= 0) {
            purchaseMax = 0;
        } else {
            // Buying is limited by the room left under the order limit, by what the money can pay
            // for, and by the order limit itself.
            purchaseMax = Math.min(Math.min(cat.getTypeOrder(entryId) - m.getCardCount(entryId), money / price),
                    cat.getTypeOrder(entryId));
        }
        // A negative amount means selling, down to every owned card, and only when the item has a
        // resale price.
        int sellMax = (recPrice > 0) ? -m.getCardCount(entryId) : 0;
        // barrierDir is the signed amount to trade: positive buys, negative sells.
        barrierDir = FixedMath.clamp(step, sellMax, purchaseMax);
        updateMouseMode();
    }

    private void startDragIfInside(int x, int y) {
        // Touches below the bar area or above the screen leave drag mode.
        if (y < 0 || y > barY + height) {
            disabled = false;
        } else {
            disabled = true;
            // (x << 16) - (width << 15) equals (x - width / 2) << 16, so the screen centre maps
            // onto the camera position in 16.16.
            cameraX = (x << 16) + catalog.getCameraX() - (width  << 15);
            cameraY = (y << 16) + catalog.getCameraY() - (height << 15);
            setInteractTarget((Entity)null);
        }
    }

    private void releaseTouch(int x, int y) {
        if (y < 0 || y > barY + height) {
            disabled = false;
        } else {
            cameraX = (x << 16) + catalog.getCameraX() - (width << 15);
            cameraY = (y << 16) + catalog.getCameraY() - (height << 15);
            setInteractTarget((Entity)null);
            // Looks for a target in two directions; the second search runs only if the first did
            // not set busy.
            findNearTarget(FixedMath.atan2(0, 0), true);
            if (!busy)
                findNearTarget(FixedMath.atan2(65536, 0), true);
            disabled = false;
            // In mode 7 the release acts as a confirm key press.
            if (mode2 == 7) {
                owner.pressKey(4096);
                owner.releaseKey(4096);
            } else {
                Entity target;
                clearWalkTarget();
                // A release on an active item starts a drag. Otherwise, in mode 5, a walkable tile
                // queues entry 118 at that tile.
                if ((target = activeItem) != null)
                    beginDrag(target);
                else if (mode2 == 5) {
                    int tx = catalog.isoX(cameraX, cameraY);
                    int ty = catalog.isoY(cameraX, cameraY);
                    if (catalog.isWalkableAt(tx, ty))
                        pushEntry(118, null,  tx,  ty);
                }
            }
        }
    }

    private void moveDrag(int x, int y) {
        if (y < 0 || y > barY + height) {
            disabled = false;
        } else {
            disabled = true;
            cameraX = (x << 16) + catalog.getCameraX() - (width << 15);
            cameraY = (y << 16) + catalog.getCameraY() - (height << 15);
        }
    }

    public final void onAction(int vt, int vta, int n) {
        // A press outside any touch area (n is -1) matters only in mode 5.
        if (n==-1 && mode2!=5)
            return;
        // Dialogs and open lists take input before the mode switch, in this order: dead dialog,
        // bonus list, then active2, which blocks the rest.
        if (dead) {
            if (owner.getMenuMode() != -1) {
                owner.applyMenuSelection(n);
                return;
            }
            GameScreen.setSelectedIndex(dialogButtons, n);
            return;
        }
        if (!active && dragging) {
            GameScreen.setSelectedIndex(bonusSprites, n);
            return;
        }
        if (!active2) {
            switch (mode2) {
                case 5:
                    if (!active && dragging) {
                        GameScreen.setSelectedIndex(bonusSprites, n);
                        return;
                    }
                    if (!active2) {
                        if (!active && fixedSouth) {
                            GameScreen.setSelectedIndex(buttonsC, n);
                            return;
                        }
                        startDragIfInside(vt, vta);
                        return;
                    }
                    break;
                case 7:
                    switch (subMode) {
                        case 1: case 4: case 6: case 11:
                            startDragIfInside(vt, vta);
                            return;
                        case 2:
                            selectIndex(n);
                            break;
                    }
                    return;
                case 8:
                    switch (barrierState) {
                        case 0: case 6:
                            if (selectIndex(n))
                                updateMouseMode();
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
                                highlightIndex = n-8;
                                return;
                            }
                            break;

                        case 1: case 4:
                            if (n==8) {
                                owner.pressKey(2048);
                                return;
                            }
                            if (n==9)
                                owner.pressKey(8192);
                            break;
                    }
                    return;

                case 17:
                    if (selectIndex(n))
                        calcBuyQuantity(0);
                    break;
            }
        }
    }

    public final void onTouch(int vt, int vta, int n) {

        if (dead){
            owner.pressArea(vt, vta, n);
            return;
        }
            
        if (!active && dragging) {
            owner.pressArea(vt, vta, n);
            return;
        }
        
        if (active2) {
            return;
        }
        
        switch(mode2){
            case 5:
                    if (!active && dragging) {
                        owner.pressArea(vt, vta, n);
                        return;
                    }
                    
                    if (active2) {
                        break;
                    }
                    
                    if (!active && fixedSouth) {
                        owner.pressArea(vt, vta, n);
                        return;
                    }
                    
                    releaseTouch(vt, vta);
                break;
            case 7:
                switch(subMode) {
                    case 1: case 11: case 4: case 6:
                        releaseTouch(vt, vta);
                        break;
                    case 2:
                        // Confirms only when the finger is lifted over the same area where it went
                        // down.
                        if (GameScreen.touchedArea != -1 && GameScreen.findTouchArea(vt, vta) == GameScreen.touchedArea) {
                            owner.pressKey(4096);
                            owner.releaseKey(4096);
                        }
                        break;
                }
                break;
                
            case 8:
                switch (barrierState) {
                    case 0: case 6:
                        // Only areas 8 to 37 count as list rows here.
                        if (GameScreen.touchedArea < 8 || GameScreen.touchedArea >= 38)
                            break;
                        if (GameScreen.findTouchArea(vt, vta) == GameScreen.touchedArea) {
                            owner.pressKey(4096);
                            owner.releaseKey(4096);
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
                            if (GameScreen.findTouchArea(vt, vta) == GameScreen.touchedArea) {
                                owner.pressKey(4096);
                                owner.releaseKey(4096);
                                return;
                            }
                        break;

                    case 1: case 4:
                        // Releasing anywhere lets go of both held keys that the press in onAction
                        // set.
                        owner.releaseKey(8192);
                        owner.releaseKey(2048);
                        return;

                    case 2:{
                        // The tap must land in a 15 by 15 box centred on the pointer before the
                        // slider button is tested.
                        boolean tapped = GameScreen.inTouchBox(vt, vta, GameScreen.pointerX-7, GameScreen.hitPointerY-7,
                                        15, 15);
                        if(tapped) {
                            int cellWorldW = TileRenderer.getWidth(1366, 0) / COLUMN_WEIGHTS[0];
                            int cellWorldH = cellWorldW << 2;
                            int totalH = cellWorldH * leftTrackCount;
                            // >> binds looser than + and -, so the whole sum is halved.
                            int OY = areaTop + areaHeight - totalH >> 1;
                            int s2X = 0 + (width >> 1) - (width >> 2) + cellWorldW * 11 - 10;
                            // The button follows leftOffset as a share of the track height; 1 <<
                            // 17 is the bottom end.
                            int buttonY = OY + FixedMath.multiply(totalH, FixedMath.divide(leftOffset, 1 << 17)) - 15;
                            if (GameScreen.inTouchBox(vt, vta, s2X, buttonY, 50, 30)) {
                                owner.pressKey(4096);
                                owner.releaseKey(4096);
                            }
                            return;
                        }
                        break;}
                    case 3: {
                        boolean tapped = GameScreen.inTouchBox(vt, vta, GameScreen.pointerX-5, GameScreen.hitPointerY-5,
                                10, 10);
                        if(tapped) {
                            owner.pressKey(4096);
                            owner.releaseKey(4096);
                            return;
                        }
                        break;
                    }
                    case 5: {
                        boolean tapped = GameScreen.inTouchBox(vt, vta, GameScreen.pointerX-5, GameScreen.hitPointerY-5,
                                10, 10);
                        if(tapped) {
                            owner.pressKey(4096);
                            owner.releaseKey(4096);
                        }
                        break;
                    }
                    case 6: {
                        // Releases all four direction keys so none stays held after the finger
                        // lifts.
                        owner.releaseKey(1);
                        owner.releaseKey(2);
                        owner.releaseKey(3);
                        owner.releaseKey(4);
                        return;
                    }
                    
                }
                break;
        }
    }
    
    public final void onEvent(int vX, int vY) {
        // A plain break out of the switch reaches the line that turns scrolling off; break handled
        // skips it and leaves list scrolling on.
        boolean allowScroll = true;

        handled:
        {
            if (dead) {
                if (owner.getMenuMode() == 4) {
                    clampOffset();
                } else if (owner.getMenuMode() != -1) {
                    owner.scrollMenu();
                } else {
                    GameScreen.scrollTowardTarget(dialogButtons);
                }
                allowScroll = false;
            } else if ((active || !dragging) && !active2) {
                switch (mode2) {
                    case 5:
                        if (!active && dragging) {
                            GameScreen.scrollTowardTarget(bonusSprites);
                            break;
                        }
                        if (!active2) {
                            if (!active && fixedSouth) {
                                GameScreen.scrollTowardTarget(buttonsC);
                                break;
                            }
                            moveDrag(vX, vY);
                        }
                        break handled;

                    case 7:
                        switch (subMode) {
                            case 1: case 11: case 4: case 6:
                                moveDrag(vX, vY);
                                break;
                        }
                        break handled;

                    case 8:
                        switch (barrierState) {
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
                                leftOffset = (1 << 17) * (vY - (areaTop + areaHeight - span >> 1)) / span;
                                break;
                            }
                            case 3: {
                                int size = TileRenderer.getWidth(1324, 0) << 2;
                                int OX = 0 + (width >> 1) - (size >> 1);
                                int OY = areaTop + areaHeight - size >> 1;
                                // This reverses the cursor mapping in updateScrollX. The wobble is
                                // subtracted so the cursor lands under the finger; the value is
                                // clamped only when updateScrollX next runs its movement step.
                                lumaSum = ((vX - OX) << 19) / size - endX;
                                chromaSum = ((vY - OY) << 19) / size - barSize;
                                break;
                            }
                            case 5: {
                                allowScroll = false;
                                int size = TileRenderer.getWidth(1352, 0) << 2;
                                int OX = 0 + (width >> 1) - (size >> 1);
                                int OY = areaTop + areaHeight - size >> 1;
                                // Same mapping for the second minigame, and list scrolling is
                                // switched off.
                                bitsA = ((vX - OX) << 19) / size - historyC;
                                bitsB = ((vY - OY) << 19) / size - historyD;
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
        if (allowScroll && GameScreen.findTouchArea(GameScreen.pointerX, GameScreen.hitPointerY) == -1) {

            // Integer division rounds toward zero, so moves shorter than 30 pixels do nothing and
            // add up until they reach 30. A 65 pixel move upward gives two 512 presses.
            int scroll =  (GameScreen.lastPointerY - GameScreen.pointerY) / 30;
            if (scroll < 0) {
                for (int i = 0; i < -scroll; ++i) {
                    owner.pressKey(32768);
                    owner.releaseKey(32768);
                }

            } else {
                for (int i1 = 0; i1 < scroll; ++i1) {
                    owner.pressKey(512);
                    owner.releaseKey(512);
                }

            }

            // The reference point moves only after a step, so the leftover pixels are dropped (5
            // of the 65 above).
            if (scroll != 0) {
                GameScreen.lastPointerY = GameScreen.pointerY;
            }
        }
    }
}
