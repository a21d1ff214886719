package unnamed;
import java.util.Stack;

public final class MenuScene extends Scene implements Runnable {

    private int[] offsets = new int[10];
    private int mode = 0;
    private int subMode = 0;
    private int cursor = 0;
    private int activeCursor = -1;
    private int hoverIndex;
    private byte keyCode;
    private boolean active;
    private int columnWidth;
    private int stateTicks;
    private int boardX;
    private int boardY;
    private Thread thread;

    public int[] keyBuffer = new int[32];
    public int[] buffer = new int[32];
    public byte labelCount;

    private int bitBuffer;
    private Animation cursorAnim;
    private int anchorX;
    private int anchorY;
    private int activeDelay;
    private int attackCooldown;
    private Entity activeItem;
    private boolean redraw;
    private int dirFlags;
    private int attackDelay;
    private boolean leftHeld;
    private boolean downHeld;
    private boolean hasHandler;
    private boolean atRest;
    private Entity activeItem2;
    private Unit animator;

    private Stack history;
    private int counter;
    private int modeParam;
    /** Widest card label, in pixels; 0 until measured. */
    private int labelWidth;
    /** Widest card code label, in pixels; 0 until measured. */
    private int exitCount;
    /** Widest reward label, in pixels; 0 until measured. */
    private int valueWidth;
    private int columnIndex;
    private int columnKind;
    private int accessFlags;
    protected int baseOffset;
    private boolean needsRefresh;
    private boolean chatPending;
    private boolean stopRequested;
    private Animation[] slotAnims;
    private int pickupItem;
    private int pickupCount;
    private int pickupArg;
    private int pickupTextId;
    /** Time accumulated since the last idle unit update. */
    private int idleTicks;
    private int busyTicks;
    private Entity[] entityPool;
    private DayPlanner model;
    private GameScene catalog;
    private int[] pageCounts = new int[4];
    private int blockIndex;
    private int countBonus;
    private Animation arrowLeft;
    private Animation arrowRight;

    /** Reloads the images of the current slot when the selection has changed. */
    private void refreshMeter() {
        int slot;
        // counter caches the last slot whose images were loaded. Calling this with an unchanged
        // selection does no image work.
        if ((slot = currentSlot()) == counter) {
            return;
        }
        counter = slot;

        GameScreen g;
        (g = owner).releaseImages(0, 66846720, 1);
        DayPlanner planner;
        boolean noHint = (planner = model).getHintAt(slot, 0) == 0;
        int count;
        boolean hasSlots = (count = planner.getSlotCount(slot, 0)) != -1 && planner.getSlotCount(slot, 2) > 0;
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

        catalog.setOrigin(slot, keyBuffer, buffer);
        g.loadAllImagesBlocking(0, imageMask, keyBuffer, buffer, 1);
    }

    /** Draws the card list: one row per card with its name, hint icon and level bar. */
    public final void drawFrameBox(Graphics2 g, int x, int y, int w, int h) {
        GameScreen screen;
        DayPlanner planner;
        screen = owner;
        planner = screen.getAchievementStore();
        if (getItemCount() == 0) {
            screen.drawImageText(683, 1, x + (w >> 1), y + 3, 17);
            return;
        }
        // The width is measured once and cached, starting from card 1. Later text changes are not
        // picked up.
        if (labelWidth == 0) {
            int max = 0;
            int total = planner.getCardTotal2();
            for (int card = 1; card < total; card++) {
                int textWidth;
                if ((textWidth = screen.measureTextId(planner.getCardTextId(card), 1)) > max) {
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
            int textId = planner.getCardTextId(card);
            if (ii == sel) {
                paintHighlight(g, x, rowY, w, 16, y + h, 47, ii);
            }
            /* Draw card name */
            screen.drawImageText(textId, 1, textX, rowY + 5, 20);
            /* Draw hint icon */
            TileRenderer.drawObjectAt(g, 1305, (planner.getHintAt(card, 0) == 0 ? 1 : 0) != 0 ? 0 : 1, barX - 3 - iconWidth, rowY + 5);
            /* Draw level bar */
            paintSlot(g, barX, rowY + 2, barWidth, planner.getCardRow(card), 65536, true);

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
    private void paintItem(Graphics2 g, boolean z) {
        // z means an explicit card and level set by openItem or showLockedItem. Otherwise the
        // model's last card is shown, and levelId 6 is used when there is none.
        DayPlanner model = this.model;
        int level = 0;
        int k, m, levelId;
        if (z) {
            levelId = 9;
            k = accessFlags;
            level = baseOffset;
        } else {
            if ((k = model.getLastCard(0)) == -1) {
                levelId = 6;
            } else {
                levelId = 7;
                level = model.getLastLevel(0);
            }
        }
        m = 101;
        if (k == -1) {
            if (z) {
                m = 647;
            }
        } else {
            GameScreen owner = this.owner;
            if (z) {
                // Text 649 marks the card that is already the model's last card.
                m = (k == model.getLastCard(0) ? 649 : 648);
            }
            setLabel(1, m);
            setLabel(2, model.getCardRank(k));
            setLabel(3, model.getStepRange(k, level));

            int bondArg = model.getBondArg(k, level);
            Effect slot1 = owner.nextTextBuffer();
            // Negative slot ids -9 to -6 hold text built at runtime. Each is filled before the
            // label that refers to it.
            owner.appendNumber(bondArg);
            owner.setSlotValue(-9, slot1);
            setLabel(4, -9);

            int categoryId = model.getSlot(k);
            setLabel(5, catalog.getTypeLabel(categoryId));

            setLabel(6, model.getCardTextId(model.getKind(k)));

            /* Day names, separated */
            int dayMask = model.getStepMask(k, level);
            Effect slot2 = owner.nextTextBuffer();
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
            owner.setSlotValue(-8, slot2);
            setLabel(7, -8);

            /* Time range */
            Effect slot3 = owner.nextTextBuffer();
            owner.appendTime(model.getStepCode(k, level));
            owner.appendText(681);
            owner.appendTime(model.getStepWindow(k, level));
            owner.setSlotValue(-7, slot3);
            setLabel(8, -7);

            if (!z) {
                Effect slot4 = owner.nextTextBuffer();
                count = 0;
                for (int i = 0; i < DayPlanner.weekdayBits.length; i++) {
                    if ((dayMask & DayPlanner.weekdayBits[i]) != 0) {
                        owner.appendText(DayPlanner.weekdayCards[i]);
                        count++;
                    }
                }
                // When no weekday bit matches, text 683 is shown instead of an empty label.
                if (count > 0) {
                    owner.setSlotValue(-6, slot4);
                    setLabel(9, -6);
                } else {
                    setLabel(9, 683);
                }
            }
        }
        // Label 1 is set again here so it is also written when k is -1.
        setLabel(1, m);
        paintTemplate(g, levelId);
    }

    /**
     * Draws the name, progress bar and step label of the entry at `lineNo`.
     * Returns the height used.
     */
    public final int paintGauge(Graphics2 g, int x, int y, int w, int lineNo) {
        GameScreen owner = this.owner;
        DayPlanner model = this.model;
        // The width is cached on first use. The method may be called with g null just to measure
        // and get the height.
        if (exitCount == 0) {
            int max = 0;
            int total = model.getCardTotal();
            for (int i = 0; i < total; i++) {
                int width;
                if ((width = owner.measureTextId(model.getCardCode(i), 1)) > max) {
                    max = width;
                }
            }
            exitCount = max;
        }
        if (g != null) {
            int itemId = model.getCardCode(lineNo);
            int progress = model.getResource(lineNo);
            int label = model.getStepLevel(lineNo);
            int barWidth = w - exitCount - 3;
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
            g.fillRect(barX, barY, barWidth - 1, frameHeight - 1);
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int clipY = g.getClipY();
            int clipX = g.getClipX();
            /* Empty bar */
            g.drawRegion(innerX, clipHeight, gaugeWidth, clipX);
            TileRenderer.drawObjectAt(g, 1402, 0, innerX, innerY);
            g.drawRegion(clipWidth, clipHeight, clipY, clipX);
            TileRenderer.setPaletteColor(g, 46);
            for (int i = 1; i < 5; i++) {
                g.fillArc(barX + barWidth * i / 5, innerY, 1, height);
            }
            /* Filled part */
            g.drawRegion(innerX, clipHeight, fillWidth, clipX);
            TileRenderer.drawObjectAt(g, 1403, 0, innerX, innerY);
            TileRenderer.setPaletteColor(g, 92);
            for (int i = 1; i < 5; i++) {
                g.fillArc(barX + barWidth * i / 5, innerY, 1, height);
            }
            g.drawRegion(clipWidth, clipHeight, clipY, clipX);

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
            DayPlanner in;
            int pendingCard = (in = model).getPendingCard();
            int reward = in.getReward(pendingCard);
            owner.drawRow(19, reward, 1, rowWidth, rowX, y + 13 + 2, 6);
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
        GameScreen owner = this.owner;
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
        GameScreen owner = this.owner;
        DayPlanner model = this.model;
        GameScene catalog = this.catalog;
        // Layout
        int col1 = x + 3 + 8;
        int col2 = x + 3 + 16 + 3;
        int col3 = col2 + 3;
        int col4 = x + w - (mode == 9 ? TileRenderer.getWidth(arrowRight.index, arrowRight.frame) : 0) - 3;
        int animIndex = 0;
        // Mode 5 reserves 22 pixels for the count column and other modes 20. Mode 9 also leaves
        // room for the arrow.
        int col3w = col4 - (mode == 5 ? 22 : 20) - (mode == 9 ? TileRenderer.getWidth(arrowRight.index, arrowRight.frame) : 0) - 3;
        int col5 = col4 + 3;

        // Shift binds looser than minus, so this is (36 - arrow height) / 2. That centres the
        // arrows vertically in the 36-pixel row.
        int ty = 36 - TileRenderer.getHeight(arrowLeft.index, arrowLeft.frame) >> 1;

        TileRenderer.setPaletteColor(g, 42);
        // Vertical dividers after the icon column and the value column.
        g.fillArc(col2, y, 1, h);
        g.fillArc(col3w, y, 1, h);
        int row = 0;
        int vi8 = y;
        int ii = getOffset();
        int sel = getSelected();
        while (vi8 < y + h && ii < getItemCount()) {
            int iconId;
            if (mode == 5) {
                iconId = model.getCardAt(ii);
            } else if (mode == 9) {
                iconId = catalog.getBlockCard(blockIndex, ii);
            } else if (catalog.isColumnKind(columnKind)) {
                iconId = catalog.getColumnCardA(columnIndex, ii);
            } else {
                iconId = catalog.getColumnCardB(columnIndex, ii);
            }

            int iid = catalog.getTypeId(iconId);
            int icon = catalog.getTypeFlags(iconId);

            if (ii == sel) {
                // Draw selection highlight
                paintHighlight(g, x, vi8, w, 36, y + h, 47, ii);
                if (mode == 9) {
                    upArrow.draw(g, col3w, vi8 + ty, false);
                    downArrow.draw(g, col5, vi8 + ty, false);
                    // Register arrows as hit boxes.
                    GameScreen.addTouchArea(1, col3w, vi8 + ty, TileRenderer.getWidth(arrowLeft.index, arrowLeft.frame), TileRenderer.getHeight(arrowLeft.index, arrowLeft.frame));
                    GameScreen.addTouchArea(2, col5, vi8 + ty, TileRenderer.getWidth(arrowRight.index, arrowRight.frame), TileRenderer.getHeight(arrowRight.index, arrowRight.frame));
                }
            }
            if (vi8 < y + h - 1) {
                GameScreen.addTouchArea(row + 8, x, vi8, w, 36);
            }
            row++;
            TileRenderer.drawObjectAt(g, icon, 0, col1, vi8 + 18);
            // Item name; animated on the selected row or when nothing is selected
            if (ii != sel && sel != -1) {
                owner.drawRowAt(g, iid, 1, col3, vi8 + 18, col3w - col2 - 3, 20);
            } else {
                owner.drawSlotAnim(animIndex, g, iid, 1, col3, vi8 + 18, col3w - col2 - 3, 20);
                animIndex++;
            }

            // Draw item amount
            int v = model.getCardCount(iconId);
            if (ii == sel) {
                // The bonus is previewed only on the selected row.
                v += countBonus;
            }
            // Mode 6 lists entries even at a zero count and shows "/1". Mode 9 always shows the
            // selected row's count.
            if (v > 0 || mode == 6 || (ii == sel && mode == 9)) {
                Effect nleft = owner.nextTextBuffer();
                owner.appendInt(v);
                owner.appendText(7);
                owner.appendInt(mode == 6 ? 1 : catalog.getTypeOrder(iconId));
                owner.drawTextBuffer(nleft, 1, col4, vi8 + 18, 10);
            }
            vi8 += 36;
            ii++;
            drawBlankCell(g, x, vi8, w);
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
            int y2 = y;
            paintSlot(g, x, y, w, model.getCardRow(slot), 65536, true);
            y2 += 15;
            int[] candidates = offsets;
            model.collectCandidates(slot, candidates);
            // Candidates come in (card, value) pairs, ended by -1
            int card;
            // At most two (card, value) pairs are read from the four-entry window, and a -1 card
            // ends the list early. The offsets array is reused as scratch, so its earlier contents
            // are overwritten.
            for (int i = 0; i < 4 && (card = candidates[i]) != -1; i += 2) {
                int value = candidates[i + 1];
                y2 += 3;
                paintSlot(g, x, y2, w, card, value, false);
                y2 += 15;
            }
        }
        // The fixed height is 15 for the slot bar plus 3 + 15 for each of up to two candidates: 15
        // + 18 + 18 = 51.
        return 51;
    }

    /** Draws the marker of the current slot. */
    public final void paintCurrentMarker(Graphics2 g, int x, int y, int w, int h) {
        paintSpriteAt(g, x + w - 20, y + h - 1, currentSlot(), true, 1);
    }

    /** Draws the marker of slot 0. */
    public final void paintStartMarker(Graphics2 g, int x, int y, int w, int h) {
        paintSpriteAt(g, x + w - 20, y + h - 1, 0, true, 0);
    }

    /** Draws a three-part bar (left, right, middle tiles) clipped to `fraction` of its width. */
    private static void paintFrame(Graphics2 g, int x, int y, int width, int fraction, int leftTile, int rightTile, int midTile, int frame) {
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int clipY = g.getClipY();
        int clipX = g.getClipX();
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
        g.drawRegion(x, clipHeight, filled, clipX);
        TileRenderer.drawObjectAt(g, leftTile, frame, x, y);
        TileRenderer.drawObjectAt(g, rightTile, frame, x + width - rightWidth, y);
        g.drawRegion(x + leftWidth, clipHeight, midWidth, clipX);
        TileRenderer.drawObjectAt(g, midTile, frame, x + leftWidth, y);
        g.drawRegion(clipWidth, clipHeight, clipY, clipX);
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

        int usage = model.getCardUsage(card);
        int centerX = x + (width >> 1);
        int font = full ? 0 : 1;
        owner.drawImageText(usage, font, centerX, y, 17);
    }

    public final void openItem(int card, int level, boolean force) {
        this.accessFlags = card;
        this.baseOffset = level;
        if (card == -1) {
            showPopup(567, 647);
        } else {
            // Without force, a locked step opens the lock dialog instead and ends in state 12, not
            // state 10.
            if (!force && !model.isStepUnlocked(card, level)) {
                showLockedItem(card, level);
                return;
            }
            int lastCard;
            // Text 650 is used when no card is current, 652 when this card is already current, and
            // 651 otherwise.
            int textId = (lastCard = model.getLastCard(0)) == -1 ? 650 : lastCard == card ? 652 : 651;
            owner.showDialog(textId, super.messageBox);
        }
        enterState(10);
    }

    public final void showLockedItem(int card, int level) {
        DayPlanner model = this.model;
        this.accessFlags = card;
        this.baseOffset = level;
        int textId = model.getLockTextId(card);
        owner.showDialog(textId, super.messageBox);
        enterState(12);
    }

    public final void openStepInfo() {
        needsRefresh = false;
        DayPlanner model = this.model;
        showPopup(724, model.getStepRange(model.getLastCard(0), model.getLastLevel(0)));
        enterState(13);
    }

    public final void requestStop() {
        stopRequested = true;
    }

    public final void announceReward(int i) {
        showNotice(555, model.getReward(i));
    }

    public final void flashSlot(int i) {
        slotAnims[i].play(1311, 16);
    }

    public final void claimReward(int i, int slot) {
        showNotice(556, model.getReward(i));
        animator.bind(9, (Entity) null);
        if (slot != -1) {
            slotAnims[slot].play(1312, 16);
        }
    }

    public final void requestChat() {
        chatPending = true;
    }

    public final void announceCard(int i) {
        showNotice(model.getCardTextId(i), 552);
    }

    public final void setPickup(int pickupItem, int pickupCount, int pickupArg, int pickupTextId) {
        this.pickupItem = pickupItem;
        this.pickupCount = pickupCount;
        this.pickupArg = pickupArg;
        // When the owned count already equals the type's maximum, text 736 replaces the given
        // text.
        if (model.getCardCount(pickupItem) == catalog.getTypeOrder(pickupItem)) {
            pickupTextId = 736;
        }
        this.pickupTextId = pickupTextId;
    }

    /** Draws the picked-up item row: icon, count and name, and the owned/maximum count. */
    public final int paintPickup(Graphics2 g, int x, int y, int w) {
        if (g != null) {
            GameScene catalog = this.catalog;
            GameScreen owner = this.owner;
            int item = this.pickupItem;
            int iconX = x + 3 + 8;
            y += 18;
            int textX = x + 3 + 16 + 3 + 3;
            int countX = x + w - 3;
            TileRenderer.drawObjectAt(g, catalog.getTypeFlags(item), 0, iconX, y);
            Effect name = owner.nextTextBuffer();
            // A count of 1 is left out of the name.
            if (pickupCount != 1) {
                owner.appendInt(pickupCount);
                owner.appendText(737);
            }
            owner.appendText(catalog.getTypeId(item));
            this.owner.drawTextBuffer(name, 1, textX, y, 6);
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
        GameScreen screen = owner;
        DayPlanner planner = model;
        idleTicks += elapsed;
        // The update interval halves while the planner is active.
        if (idleTicks > (planner.isActive() ? 1500 : 3000)) {
            idleTicks = 0;
            int tile = catalog.getSelectedTile();
            int total = planner.getCardTotal2();
            // Card 0 is skipped here, as in the label-width measurement.
            for (int i = 1; i < total; i++) {
                int flags = planner.getStateFlags(i);
                Unit unit;
                if ((unit = findSpriteById(i)) != null) {
                    if ((flags & 0x7) != 0) {
                        unit.addFlags(1);
                    }
                    if ((flags & 0x10) != 0) {
                        if (tile == planner.getCardRank2(i)) {
                            unit.addFlags(4);
                        } else {
                            unit.addFlags(256);
                        }
                    }
                } else if ((flags & 8) != 0
                        && tile == planner.getCardRank2(i)
                        && readInput() != -1) {
                    ((Unit) propagate(1, findItemByType(4), i))
                            .addFlags((GameScreen.randomPercent() < 50 ? 0x2 : 0) | (GameScreen.randomPercent() < 50 ? 0x8 : 0) | (GameScreen.randomPercent() < 50 ? 0x40 : 0)
                            | (GameScreen.randomPercent() < 50 ? 0x20 : 0) | (GameScreen.randomPercent() < 50 ? 0x10 : 0));
                }
            }

            Unit[] units = getSprites();
            for (int i = 0; i < units.length; i++) {
                Unit unit;
                // The units are sampled randomly with repetition, so some units may be picked
                // several times in a round and others not at all.
                if ((unit = units[GameScreen.randomRange(0, units.length - 1)]).isChargeable()
                        && unit.hasQueuedTarget()
                        && unit.getPendingCount() != 0) {
                    int bits = (GameScreen.randomPercent() < 50 ? 2 : 0) | (GameScreen.randomPercent() < 25 ? 8 : 0) | (GameScreen.randomPercent() < 50 ? 64 : 0)
                            | (GameScreen.randomPercent() < 25 ? 16 : 0) | (GameScreen.randomPercent() < 60 ? 32 : 0);
                    // Bits 0x2 and 0x10 are only kept for units whose slot rank matches the
                    // selected tile.
                    if (tile != planner.getCardRank2(unit.getSlot())) {
                        bits &= ~0x12;
                    }
                    unit.addFlags(bits);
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
                if (catalog.getSelectedTile() != 0 && !planner.hasBit(0, 1)) {
                    flags |= 32;
                }
                animator.addFlags(flags);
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
            int total = planner.getCardTotal2();

            for (int i = 0; i < 4; i++) {
                // Four random cards from 1 to total - 1 are sampled, and repeats are possible.
                int card = GameScreen.randomRange(1, total - 1);
                Unit unit = findSpriteById(card);
                int flags = planner.getStateFlags(card);

                if (unit != null) {
                    if ((flags & 0x7) != 0) {
                        unit.addFlags(1);
                    }

                    if ((flags & 0x10) != 0) {
                        unit.addFlags(256);
                    }
                } else if ((flags & 0x8) != 0) {
                    // Cards flagged with both 0x8 and 0x10 are never spawned here.
                    if ((flags & 0x10) != 0) {
                        continue;
                    }
                    // At most one spawn attempt per round
                    if (readInput() != -1 && spawned == 0) {
                        spawned = 1;
                        if (GameScreen.randomPercent() < chance) {
                            ((Unit) propagate(1, findItemByType(4), card)).addFlags(32);
                        }
                    }
                }
            }

            for (int i = 0; i < units.length; i++) {
                Unit unit;
                if ((unit = units[i]).getSlot() != 0) {
                    unit.addFlags(32);
                }
            }
        }
    }
}
