package unnamed;
import java.util.Stack;

public final class MenuScene extends Scene implements Runnable {
    private int[] offsets = new int[10];
    private int subMode = 0;
    private int stateTicks = 0;
    private int lastTick = 0;
    private int depth = 0;
    private int cursor = -1;
    private int mode2;
    private byte mode;
    private boolean active;
    private int bitBuffer;
    private int barSize;
    private int menuY;
    private short blocks;
    private Thread thread;
    private int width;
    private int count;
    private int index;
    public int[] keyBuffer = new int[32];
    public int[] buffer = new int[32];
    public byte labelCount;
    private byte[] inputBuffer;
    private Effect drawBuffer = new Effect(100);
    private boolean busy;
    private int column;
    private Animation hoverTarget;
    private int boardX;
    private int boardY;
    private int anchorX;
    private int anchorY;
    private int anchorX2;
    private short menuShown;
    private short menuIndex;
    private int hoverIndex;
    private int hoverIndex2;
    private Entity activeItem;
    private int cameraX;
    private int cameraY;
    private int baseX;
    private int baseY;
    private int currentStyle;
    private Animation activeSprite;
    private int actionDelay;
    private int attackDelay;
    private boolean dBusy;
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
    private int toolMode;
    private boolean fixedSouth;
    private boolean flagQ;
    private short[] buttonsC;
    private int prevAction;
    private int actionTarget;
    private Entity pendingItem;
    private int actionPhase;
    private int modeParam;
    private int columnIndex;
    private int savedMode;
    private int columnKind;
    private int activeCount;
    private int[] itemTypes;
    private Entity[] actions;
    private DayPlanner model;
    private GameScene catalog;
    private Animation dialogBox;
    private int lastSlot;

    // Accelerates the camera towards the anchor on each axis and stops it once it is reached.
    private void revealItems(int speed) {
        GameScene catalog = this.catalog;
        int oldX = catalog.getCameraX();
        int oldY = catalog.getCameraY();
        computeScreenPos();
        int destX = kind;
        int destY = lowBound;
        int xSign = FixedMath.sign(destX - oldX);
        int ySign = FixedMath.sign(destY - oldY);
        // With speed 1 each call adds 32. Going from the restart value 1441 to the cap 11534
        // therefore takes 316 calls, since 10093 / 32 is about 315.4.
        if (xSign > 0 && lastVelocityX > 0) lastSpeed += speed << 5;
        else if (xSign > 0 && lastVelocityX <= 0) lastSpeed = 1441;
        else if (xSign < 0 && lastVelocityX < 0) lastSpeed -= speed << 5;
        else if (xSign < 0 && lastVelocityX >= 0) lastSpeed = -1441;
        else if (xSign == 0 && lastVelocityX > 0) lastSpeed = -1441;
        else if (xSign == 0 && lastVelocityX < 0) lastSpeed = 1441;
        // Speed is clamped to plus or minus 11534 on each axis. The step per call is this speed
        // times the speed argument.
        if (lastSpeed < -11534) lastSpeed = -11534;
        if (lastSpeed > 11534) lastSpeed = 11534;
        if (ySign > 0 && lastVelocityY > 0) bestCost += speed << 5;
        else if (ySign > 0 && lastVelocityY <= 0) bestCost = 1441;
        else if (ySign < 0 && lastVelocityY < 0) bestCost -= speed << 5;
        else if (ySign < 0 && lastVelocityY >= 0) bestCost = -1441;
        else if (ySign == 0 && lastVelocityY > 0) bestCost = -1441;
        else if (ySign == 0 && lastVelocityY < 0) bestCost = 1441;
        if (bestCost < -11534) bestCost = -11534;
        if (bestCost > 11534) bestCost = 11534;
        // lastVelocityX and lastVelocityY hold the speeds from the previous call, so moving on in
        // the same direction keeps accelerating. A change of direction restarts at 1441. When the
        // camera is already on the target but still moving, a small push the other way is set; it
        // overshoots at once and is clamped back to the destination below.
        int newX = oldX + lastSpeed * speed;
        int newY = oldY + bestCost * speed;
        boolean xReached;
        // A move past the destination is snapped onto it and counts as reached. Without the snap,
        // the camera would swing to and fro around the target.
        if ((lastSpeed > 0 && newX > destX) || (lastSpeed < 0 && newX < destX)) {
            xReached = true;
            newX = destX;
        } else {
            xReached = newX == destX;
        }
        boolean yReached;
        if ((bestCost > 0 && newY > destY) || (bestCost < 0 && newY < destY)) {
            yReached = true;
            newY = destY;
        } else {
            yReached = newY == destY;
        }
        lastVelocityX = lastSpeed;
        lastVelocityY = bestCost;
        catalog.setCameraX(newX);
        catalog.setCameraY(newY);
        atRest = xReached && yReached;
        // While activeItem2 is set or cancelled is true, cameraX and cameraY follow the camera's
        // real shift, so they keep the same place relative to the camera.
        if (activeItem2 != null || cancelled) {
            cameraX += newX - oldX;
            cameraY += newY - oldY;
        }
    }

    private void centerOnAnchor() {
        computeScreenPos();
        catalog.setCameraX(kind);
        catalog.setCameraY(lowBound);
        atRest = true;
    }

    public final void selectItem(Entity entity) {
        setInteractTarget(entity);
        cameraX = baseX;
        cameraY = baseY;
        centerOnAnchor();
    }

    public final Entity[] getItems() {
        if (flagK) {
            flagK = false;
            // getItems rebuilds the cached array from history only when flagK marks it dirty. It
            // reuses the array when the size is unchanged. Until createItem or removeItem first
            // sets flagK, the cached value is null.
            if (items == null || items.length != history.size()) {
                items = null;
                items = new Entity[history.size()];
            }
            history.copyInto(items);
        }
        return items;
    }

    public final Unit[] getSprites() {
        if (animating) {
            animating = false;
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
            if ((catalog.getTypeMaskOf(item.getOpcode()) & flags) == 0) continue;
            if (item.hasFreeSlot() && !item.hasFlag2(768)) return item;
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
        int flags = catalog.getTypeFlagBits(type);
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
            history.addElement(item);
            flagK = true;
            if (item.hasFlag(16384)) animating = true;
            if (item.hasFlag(16384)) {
                Unit unit = (Unit) item;
                if (!isModeTwo()) {
                    ++labelCount;
                    // Outside mode two each new unit needs an input slot, and its handle is stored
                    // there as a byte. With no free slot, unit.remove() is called and the item is
                    // still returned.
                    int slot = readInput();
                    if (slot >= 0) {
                        inputBuffer[slot] = (byte) unit.getHandle();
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
        do { target.computeOffset(offsets, index++); } while (!catalog.isPlaceOpen(offsets[0], offsets[1]));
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
        if (sfx != null) sfx.startWait(amount);
    }

    public final void removeItem(Entity item) {
        // The item is dropped as the interaction target and as the drag target before it leaves
        // history, so neither keeps a reference to it.
        if (activeItem == item) setInteractTarget(null);
        if (dragging && cachedTarget == item) endDrag();
        int handle = -1;
        // The handle is read before the bounds are cleared and the item is removed. The freed
        // input slot is set to -1, the value indexOfByte searches for as empty.
        if (item.hasFlag(16384)) handle = item.getHandle();
        item.updateBounds(false);
        history.removeElement(item);
        flagK = true;
        if (handle != -1) {
            animating = true;
            int slot = GameScreen.indexOfByte(handle, inputBuffer);
            if (slot != -1) {
                owner.releaseImages(256, 1023, slot);
                inputBuffer[slot] = -1;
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
        for (int handle = 0; handle < model.getCardTotal2(); ++handle) {
            if (findSpriteById(handle) != null) ++result;
        }
        return result;
    }

    public final Entity getDraggedItem() {
        return cachedTarget;
    }

    public final void beginDrag(Entity entity) {
        DayPlanner m = model;
        if (fixedSouth) endMenu();
        clearMoveFlags();
        short[] snap = bonusSprites;
        short[] valid = buttonsB;
        m.setFocus(-1);
        dragging = true;
        dropPending = false;
        dropIndex = -1;
        cachedTarget = entity;
        // In sub-mode 7 the snapshot comes straight from the entity. Otherwise, listed actions not
        // of type 2 get a two-entry record: the icon, with 99 for snap and -3 for valid.
        if (subMode == 7) {
            entity.validate(snap);
            snap[4] = blocks;
            GameScreen.copyShortRecord(valid, snap);
        } else {
            int index = GameScreen.indexOfObject(cachedTarget, actions);
            if (index != -1 && itemTypes[index] != 2) {
                int source;
                if (cachedTarget.hasFlag(16384)) {
                    source = m.getItemIconId(cachedTarget.getHandle());
                } else {
                    source = cachedTarget.getFacing();
                }
                GameScreen.initShortRecord(snap, source);
                GameScreen.initShortRecord(valid, source);
                GameScreen.appendShortRecord(snap, 99);
                GameScreen.appendShortRecord(valid, -3);
            } else {
                m.collectFrom(cachedTarget, snap, valid);
            }
            // dropBounds copies valid before collectPair may change it. collectPair runs only when
            // snap[0] exceeds blocks.
            GameScreen.copyShortRecord(dropBounds, valid);
            if (snap[0] > blocks) m.collectPair(snap, valid, dropBounds);
            snap[4] = blocks;
        }
        updateMouseMode();
    }

    private void endDrag() {
        dragging = false;
        dropPending = false;
        dropIndex = -1;
        cachedTarget = null;
        updateMouseMode();
        // After the drag ends, the interaction target goes back to activeItem.
        setInteractTarget(activeItem);
    }

    private int currentSpriteId() {
        DayPlanner m = model;
        if (!active && dragging) {
            if (cachedTarget != null && cachedTarget.hasFlag(16384)) return ((Unit) cachedTarget).getHandle();
        } else {
            if (m.isFocusReady()) return m.getFocusTime();
        }
        return -1;
    }

    private void paintHeader(Graphics2 g) {
        DayPlanner m = model;
        int handle = currentSpriteId();
        boolean useCached = !dragging || active;
        if (!active && dragging) {
            if (cachedTarget != null && cachedTarget.hasFlag(16384)) {
                handle = ((Unit) cachedTarget).getHandle();
            }
        } else if (m.isFocusReady()) {
            useCached = true;
            handle = m.getFocusTime();
        }
        // Handles -1 and 0 both mean nothing to show.
        if (handle == -1 || handle == 0) return;
        GameScreen owner = this.owner;
        int[] details = offsets;
        m.collectCandidates(handle, details);
        // fallbackCount counts the filled candidate pairs, 0 to 2. For example, with a display 320
        // high, bitBuffer 0 and two pairs, rowY is 320 - 34 - 0 - 54 = 232.
        int fallbackCount = (details[0] == -1 ? 0 : 1) + (details[2] == -1 ? 0 : 1);
        int width = owner.display.getWidth() >> 1;
        int margin = TileRenderer.getHeight(1416, 0);
        int rowY = owner.display.getHeight() - 34 - bitBuffer - 18 * (fallbackCount + 1);
        if (menuShown != -1) rowY -= margin;
        int lineY = rowY;
        paintSlot(g, 10, lineY, width, m.getCardState(handle), 65536, true);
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
                endValue = m.getCardEnd(animator.getCardIndex());
            }
            // End value 4 is treated as no end row. When an end row is shown, the title box moves
            // up a further 12 pixels.
            if (endValue == 4) endValue = -1;
            int top = rowY - 14 - 4 - (endValue != -1 ? 12 : 0);
            int leftX = width - 4;
            TileRenderer.setPaletteColor(g, 92);
            g.fillArc(10, top, width, 14);
            TileRenderer.setPaletteColor(g, 46);
            g.fillRect(10, top, width, 14);
            owner.drawImageText(m.getItemIconId(handle), 0, 10 + (width >> 1), top, 17);
            if (endValue != -1) {
                int endRowY = top + 14;
                TileRenderer.setPaletteColor(g, 92);
                g.fillArc(10, endRowY, width, 12);
                TileRenderer.setPaletteColor(g, 46);
                g.fillRect(10, endRowY, width, 12);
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
        updateMouseMode();
    }

    /**
     * Any drag and any open menu are ended before tool mode starts.
     */
    private void beginTool() {
        if (dragging) endDrag();
        if (fixedSouth) endMenu();
        clearMoveFlags();
        dead = true;
        toolMode = 0;
        dialogButtons[2] = 0;
        updateMouseMode();
    }

    private void endTool() {
        dead = false;
        updateMouseMode();
    }

    private void paintTool(Graphics2 graphics) {
        GameScreen owner = this.owner;
        owner.drawGrid(graphics);
        int activeMode = toolMode;
        // An open owner menu is painted in place of the tool content.
        if (owner.getMenuMode() != -1) {
            owner.drawMenu(graphics);
        } else if (activeMode == 0) {
            drawItems(graphics, dialogButtons, 1);
        } else if (activeMode == 2 || activeMode == 3 || activeMode == 1 || activeMode == 4) {
            drawStatusPanel(graphics);
        }
    }

    private void prepareMenu() {
        flagQ = false;
        if (dragging) endDrag();
        clearMoveFlags();
        short[] snap = buttonsC;
        fixedSouth = true;
        // The entry order is fixed. handleMode case 8 relies on ids 101 to 108 to preselect an
        // entry.
        GameScreen.setShortRecord(snap, 17, owner.getVisibleRows());
        if (activeCount > 0) GameScreen.appendShortRecord(snap, 99);
        if (model.canUseItem(null)) GameScreen.appendShortRecord(snap, 354);
        if (!isModeTwo()) GameScreen.appendShortRecord(snap, 355);
        if (isModeTwo() || catalog.getSelectedTile() != 0) GameScreen.appendShortRecord(snap, 356);
        else GameScreen.appendShortRecord(snap, 100);
        GameScreen.appendShortRecord(snap, 102);
        GameScreen.appendShortRecord(snap, 101);
        GameScreen.appendShortRecord(snap, 103);
        GameScreen.appendShortRecord(snap, 104);
        GameScreen.appendShortRecord(snap, 105);
        GameScreen.appendShortRecord(snap, 106);
        GameScreen.appendShortRecord(snap, 108);
        updateMouseMode();
    }

    private void endMenu() {
        fixedSouth = false;
        updateMouseMode();
    }

    private void handleAction(int action) {
        GameScene g = catalog;
        switch (action) {
            case 0: setState2(5); break;
            case 1: setMoveMode(2); break;
            case 2:
                // Case 2 resets only when the previous action was not one of 3, 4, 6, 7 or 8.
                if (prevAction != 7 && prevAction != 8 && prevAction != 3 && prevAction != 4 && prevAction != 6) {
                    reset(g.getLevelCount(), 15, 0);
                }
                break;
            case 3: bindLabel(769, 768); break;
            case 4:
                if (prevAction != 5) {
                    setMoveMode(4);
                    findClosestTarget();
                }
                break;
            case 5: bindLabel(772, g.getTileValue(actionTarget)); break;
            case 6: stateTicks = 0; break;
            case 7: bindLabel(770, g.getTileValue(actionTarget)); break;
            case 8: bindLabel(771, g.getTileValue(actionTarget)); break;
            // Cases 9 and 11 require activeItem to be non-null.
            case 9: bindLabel(773, activeItem.getFacing()); break;
            case 10:
                if (g.getLayerDelay() <= model.getFatigue()) bindLabel(793, 792);
                else bindLabel(794, 792);
                break;
            case 11:
                actionTarget = activeItem.getOpcode();
                pendingItem = activeItem;
                // The picked item stops occupying space and is frozen before the tile is assigned
                // and the move mode starts.
                pendingItem.updateBounds(false);
                pendingItem.freeze();
                g.assignTile(actionTarget);
                setMoveMode(4);
                findClosestTarget();
                break;
        }
        prevAction = action;
        updateMouseMode();
    }

    private void paintDetails(Graphics2 graphics) {
        GameScreen owner = this.owner;
        GameScene g = this.catalog;
        int selected = g.getLevelIndex(getSelected());
        if (!g.isTileBlocked(selected)) {
            setSlotAction(1, 730);
        } else {
            // Slot -9 holds the number text only for this caption.
            Effect buffer = owner.nextTextBuffer();
            owner.appendNumber(g.getLevelValue(selected));
            owner.setSlotValue(-9, buffer);
            setSlotAction(1, -9);
        }
        drawCaption(graphics, 24);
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
            drawFrame(graphics, originX, originY, panelWidth, panelHeight);
            GameScene g = catalog;
            int index = g.getLevelIndex(getSelected());
            int type = g.getLevelType(index);
            int slotIndex = g.getLevelSlot(index, 0);
            // Type 234 with a slot falls back to slot value 1, then to value 2.
            if (type == 234 && slotIndex != 0) {
                type = g.getSlotValue(slotIndex, 1);
                if (type == 234) type = g.getSlotValue(slotIndex, 2);
            }
            int rawX = TileRenderer.getMinX(type);
            int rawY = TileRenderer.getMinY(type);
            TileRenderer.drawObjectAt(graphics, type, 0, originX + (panelWidth >> 1) - rawX - (TileRenderer.getWidth(type, 0) >> 1), originY + (panelHeight >> 1) - rawY - (TileRenderer.getHeight(type, 0) >> 1));
        }
        slot[2] = slot[2] - panelWidth - 3;
    }

    public final void drawPanel(Graphics2 graphics, int x, int y, int width, int height) {
        GameScreen owner = this.owner;
        GameScene g = this.catalog;
        int rowTop = y;
        int offset = getOffset();
        int selected = getSelected();
        // Rows are 15 pixels high. The loop stops at the panel bottom or at the last item.
        for (int index = rowTop; index < rowTop + height && offset < getItemCount(); offset++) {
            int level = g.getLevelIndex(offset);
            int label = g.getTileValue(level);
            int color = 1;
            if (offset == selected) {
                paintRowSelected(graphics, x, index, width, 15, rowTop + height, 47, offset);
                color = 0;
            }
            owner.drawImageText(label, color, x + 3, index + 7, 6);
            index += 15;
            drawBlankCell(graphics, x, index, width);
        }
    }

    private void handleMode(int mode) {
        GameScreen owner = this.owner;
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
            case 6: reset(model.getFreeSlots(), 36, actionPhase == 10 ? savedMode : 0); break;
            case 7: setState2(5); break;
            case 8:
                setState2(5);
                if (!flagQ) {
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
                    if (slot != -1) GameScreen.selectShortIndex(buttonsC, slot);
                }
                break;

            case 9: modeParam = getSelected(); refreshMeter(); break;
            case 10: {
                savedMode = getSelected();
                columnKind = currentItemId();
                int label = 4;
                if (catalog.hasPickSlot(columnKind)) {
                    columnIndex = catalog.getPickIndex(columnKind);
                    reset(catalog.getPickValue(columnIndex), 36, -1);
                } else {
                    columnIndex = catalog.getAltPickIndex(columnKind);
                    reset(catalog.getAltPickValue(columnIndex), 36, -1);
                    label = 1243 + columnIndex;
                }
                owner.loadRowText(label, cellWidth);
                break;
            }
        }
        // actionPhase is stored only after the switch, so the cases above still see the previous
        // phase. Case 0 reuses modeParam only when coming from phase 9, and case 6 reuses
        // savedMode only when coming from phase 10.
        actionPhase = mode;
        updateMouseMode();
    }

}
