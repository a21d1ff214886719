package unnamed;

/**
 * Day view; it holds a {@link DayPlanner}.
 */
public final class MenuScene extends Scene implements Runnable {

    private int[] offsets   = new int[10];
    private int   mode2     = 0;
    private int   stateTicks = 0;
    private int   state = 0;
    private int          hoverIndex2 = -1;
    private int          targetEntity;
    private byte         phase;
    private boolean      active;
    private int          boardY;
    private int          width;
    private int          height;
    private short        pendingId;
    public int[]         keyBuffer = new int[32];
    public int[]         cursorBuffer = new int[32];
    private Effect       drawBuffer = new Effect(100);
    private int          lastStyle = -100;
    private boolean      active2;
    private int          tickCount;
    private Animation    animA;
    private Animation    animB;
    private int          currentStyle;
    private int          anchorY;
    private boolean      atRest;
    private boolean      dragging;
    private short[]      bonusSprites;
    private Entity       cachedTarget;
    private boolean      dead;
    private boolean      fixedSouth;
    private short[]      buttonsC;
    private int          activeCount;
    private int[]        itemTypes;
    private Entity[]     actions;
    private DayPlanner   model;
    private GameScene    summon;
    private static final byte[] ANCHOR_MODES = {2, 2, 2, 0, 0, 2, 2, 1};
    private int          savedIndex;

    /**
     * Draws the bottom line with the current style number.
     * @param g target graphics
     */
    private void drawStatusBar(Graphics2 g) {
        GameScreen text;
        (text = this.owner).drawFrame(g);
        int[] anchor = offsets;

        int pX = text.display.getWidth() >> 1;
        int pY = text.display.getHeight();
        TileRenderer.drawObjectAt(g, 1380, 0, pX, pY);

        // offsets is reused as scratch: each getMarkerPos call overwrites its first two entries
        // with an offset from the drawn object's position, so read them before the next call.
        TileRenderer.getMarkerPos(anchor, 1380, 0, 0);
        int anX = pX + anchor[0];
        int anY = pY + anchor[1];

        // this is kept in a cache
        if (currentStyle != lastStyle) {
            // Clearing first keeps the new number from being appended after the old one. lastStyle
            // starts at -100, so the first frame always fills the buffer unless currentStyle is
            // -100.
            drawBuffer.setLength(0);

            text.setActiveText(drawBuffer);
            text.appendNumber(currentStyle);

            lastStyle = currentStyle;
        }

        text.drawTextBuffer(drawBuffer, 2, anX, anY, 24);
    }

    /** Draws the stuff */
    private void drawScreen(Graphics2 gfx) {
        summon.renderScene(gfx);

        GameScreen text = owner;
        DayPlanner m = model;
        int[] anch = offsets;

        int baseX = 0;
        int x = baseX + width;
        int y = boardY;

        if (mode2 == 7) {
            int w = TileRenderer.getWidth(1317, 0);
            int h16 = TileRenderer.getHeight(1317, 0);

            drawMeter(gfx, 3, text.display.getWidth() - (w + 9), h16 + 3 - 1, 100);
        } else {
            int h16 = TileRenderer.getWidth(4, 0);
            int w = TileRenderer.getWidth(5, 0);

            // Slot centres start half a frame in. For example, w = 20 gives pX = 15 and pY = y +
            // 13.
            int pX = 5 + (w >> 1);
            int pY = y + 3 + (w >> 1);

            int cX = pX;

            int n = activeCount;
            int[] types = itemTypes;
            Entity[] actions = this.actions;

            for (int i = 0; i < n; i++) {
                int tp = types[i];
                Entity current = actions[i];

                int knt = 5;
                int step = w;
                // the first slot uses a wider frame
                if (i == 0) {
                    knt = 4;
                    step = h16;
                }

                int key = 234;
                // Type 118 overrides any entity in the slot.
                if (tp == 118) {
                    key = 3;
                } else if (current != null) {
                    if (current.hasFlag(16384) && !isModeTwo()) {
                        key = 6;
                    } else {
                        int op;
                        // Only opcodes inside summon.xOffsets get a type sprite; others keep the
                        // default 234.
                        if ((op = current.getOpcode()) >= 0 && op < summon.xOffsets.length) {
                            key = summon.getTypeSprite(op);
                        }
                    }
                }

                TileRenderer.drawObjectAt(gfx, knt, 0, cX, pY);
                TileRenderer.drawObjectAt(gfx, key, 0, cX, pY);

                // Each slot advances by its own frame width plus a 2-pixel gap, so the first,
                // wider slot shifts all later ones.
                cX += step + 2;
            }
        }

        // draw day
        int minute = m.getMinuteOfDay();
        Effect dayText = text.nextTextBuffer();
        text.appendTime(minute);

        int dayIndex = m.getWeekPart();
        // while focused the last frame is shown and the week part is remembered for later
        int frame = TileRenderer.getLayerCount(1317);
        if (model.isFocused()) {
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
        int anX = x + anch[0];
        int anY = y + anch[1];

        TileRenderer.getMarkerPos(anch, 1317, 0, 1);
        int anX2 = x + anch[0];
        int anY2 = y + anch[1];

        text.drawTextBuffer(dayText, 2, anX + 1, anY + 1, 24);
        text.drawImageText(DayPlanner.dayCards[m.getWeekday()], 2, anX2 + 1, anY2 + 1, 20);

        int marker;
        int key;
        // needsRedraw wins over isActive when both hold.
        if (needsRedraw()) {
            marker = 2;
            key = 1419;
        } else if (m.isActive()) {
            marker = 4;
            key = 1417;
        } else {
            marker = 3;
            key = 1418;
        }

        animA.setSequence(key, 4);
        TileRenderer.getMarkerPos(anch, 1317, 0, marker);
        TileRenderer.drawPlaced(gfx, animA, x + anch[0], y + anch[1]);

        if (isWaiting()) {
            if (atRest) {
                // Each band's height grows with anchorY, clamped at 1000, which also bounds the
                // product. For example, anchorY 500 and height 200 give 500*200/1000 = 100, halved
                // to 50, plus 1 = 51 at top and bottom. At 1000, the two bands together cover the
                // whole board.
                int cover = (Math.min(anchorY, 1000) * height / 1000 >> 1) + 1;

                gfx.setColor(0);
                gfx.fillArc(0, boardY, width, cover);
                gfx.fillArc(0, boardY + height - cover, width, cover);
            }
        }

        // The dead, dragging and active2 cases each return early, so only the first matching one
        // is drawn.
        if (dead) {
            drawSelection(gfx);

            paintHeader(gfx);
            drawStatusBar2(gfx);
            drawDragBar(gfx);
            paintTool(gfx);

            return;
        }

        if (!active && dragging) {
            paintHeader(gfx);
            drawStatusBar2(gfx);
            drawDragBar(gfx);

            int level = (cachedTarget != null && cachedTarget.hasFlag(16384)) ? 2 : 4;
            drawBonusSprites(gfx, bonusSprites, level);
            return;
        }

        if (active2) {
            paintHeader(gfx);
            drawStatusBar2(gfx);
            drawDragBar(gfx);
            owner.drawGrid(gfx);

            // Pose 3 is used only when slots[0] is 1211 to 1213.
            if (owner.getScene().slots[0] != 1211 && owner.getScene().slots[0] != 1212
                    && owner.getScene().slots[0] != 1213) {
                drawPose(gfx, 2);
                return;
            }
            drawPose(gfx, 3);
            return;
        }

        drawSelection(gfx);

        owner.display.getHeight();
        owner.display.getWidth();
        owner.display.getHeight();
        owner.display.getHeight();
        owner.display.getWidth();

        paintHeader(gfx);
        drawStatusBar2(gfx);
        drawDragBar(gfx);

        if (!active && fixedSouth) {
            owner.drawGrid(gfx);
            drawBonusSprites(gfx, buttonsC, 1);
        }
    }

    public final boolean matchesKeys(int keys, int l, int m, int k) {
        if (super.matchesKeys(keys, l, m, k)) return true;

        return false;
    }
}
