package unnamed;

/**
 * Menu scene that draws one of many sub-screens, chosen by mode2 and by per-mode state fields.
 * Text arguments for command and note templates are passed through setArg and negative text slots.
 */
public final class MenuScene extends Scene implements Runnable
{
    /**
     * Scratch buffer for getMarkerPos and getAnchor. It is overwritten by each call, so its values
     * hold only until the next fill, and it needs at least four entries.
     */
    private int[] offsets = new int[10];

    private int mode2 = 0;
    private int stateTicks = 0;
    private int count = 0;
    private int cursor = 0;
    private int hoverIndex = -1;
    private int depth;
    private byte pendingByte;
    private int actionPhase2;
    private int loadStep;
    private int width;
    private int height;
    private short frameCounter;
    private Thread thread;
    private int loadState;
    private int loadResult;
    public int[] slotValues = new int[32];
    public int[] slotFlags = new int[32];
    private boolean active2;
    private int selection;
    private Animation cursorAnimation;
    private int scrollX;
    private int scrollY;
    private int targetX;
    private int targetY;
    private int moveStep;
    private Entity activeItem;
    private int originX;
    private int originY;
    private boolean paused;
    private Entity targetSprite;
    private Unit animator;
    private boolean showHint;
    private Entity hoverSprite;
    private boolean dead;
    private int actionKind;
    private int actionTarget;
    private int actionPhase;
    private int resultValue;
    private int columnIndex;
    private int columnKind;
    private int accessFlags;
    protected int baseOffset;
    private int displayValue;
    private boolean confirmed;
    private Animation[] animations;
    private Entity[] sprites;
    private DayPlanner model;
    private GameScene catalog;
    private int phaseTimer;
    private int state;
    private int actionType;
    private int selectedIndex;
    private int mapState;
    private int climbState;
    private int panelY;
    private int panelHeight;
    private Animation[] sprites3;
    private int[][] iconOffsets;
    private int buttonCount;
    private int highlightIndex;
    /**
     * One bar value per button as a 16.16 percent, where 0x640000 means full. Only the first
     * buttonCount entries are read.
     */
    private int[] hpBars = new int[4];
    /**
     * Frame per button for the marker drawn on partly filled bars.
     */
    private byte[] partitionSelectors = new byte[4];
    private int angleX;
    private int angleY;
    private int zoomLevel;
    private Animation primaryModel;
    private Animation effectIcon;
    private int angleAltX;
    private int angleAltY;
    private int barValue;
    private Animation extraSprite;
    private Animation colorModel;
    private Animation dialogBox;

    // Per direction code: horizontal and vertical step of a track segment
    private static final byte[] COLUMN_WEIGHTS = {2, 2, 2, 0, 0, 2, 2, 1};
    /**
     * Vertical step per direction code in trackW units. It is indexed together with
     * COLUMN_WEIGHTS, so both tables must stay eight entries long.
     */
    private static final byte[] stepY = {0, 1, -1, -2, 2, -1, 1, 0};

    private byte[][] codeLengths;
    private byte[] trackLengths;
    private int leftOffset;
    private int leftTrackCount;
    private ByteQuad[] pinMarkers;
    private byte[] blockSigns;
    private short[] blockOffsets;
    private Animation blockModel;
    private short[][] barBounds;
    private int scrollSpeed;
    private int markerCount;
    private Animation animA2;
    private int lumaSum, chromaSum;
    private int endX, endY;
    private Animation animB;
    private int bitsA, bitsB, historyC, historyD;
    private int barrierState, blockIndex;
    private int barrierDir;
    private Animation arrowLeft;
    private Animation arrowRight;
    private Animation arrowUp;
    private Animation arrowDown;

    /**
     * Chooses what to draw from mode2. Most modes end with drawStatusBar, so it is drawn above
     * their content. Modes 0 and 6 draw nothing.
     */
    public final void draw(Graphics2 g)
    {
        GameScreen screen = owner;
        switch (mode2)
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
                        int level = catalog.lookupUnit(blockIndex, getLevelIndex());
                        setArg(1, catalog.getItemIcon(blockIndex));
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
                            setArg(2, -9);
                        }
                        else setArg(2, 730);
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
                            setArg(3, -8);
                        }
                        else setArg(3, 730);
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
                        setArg(4, -7);
                        Effect dirText = screen.nextTextBuffer();
                        screen.appendInt(barrierDir);
                        screen.setSlotValue(-6, dirText);
                        setArg(5, -6);
                        Effect priceText = screen.nextTextBuffer();
                        screen.appendNumber(price);
                        screen.setSlotValue(-5, priceText);
                        setArg(6, -5);
                        drawCommand(g, 23);
                        break;
                    }
                }
                drawStatusBar(g);
                break;

            case 3:
                drawScreen(g);
                screen.drawGrid(g);
                drawFooter(g);
                drawStatusBar(g);
                break;

            case 5:
                drawScreen(g);
                drawStatusBar(g);
                break;

            case 6:
                break;

            case 7:
                switch (actionKind)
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
                        drawFooter(g);
                        break;
                    case 5:
                    case 9:
                    {
                        int iconId, descId, limit;
                        // Kind 5 reads its icon and price from actionTarget. Kind 9 reads them
                        // from the active item's opcode, so activeItem must be set for kind 9.
                        if (actionKind == 5)
                        {
                            iconId = catalog.getItemIcon(actionTarget);
                            descId = 728;
                            limit = catalog.getItemPrice(actionTarget);
                        }
                        else
                        {
                            iconId = catalog.getItemIcon(activeItem.getOpcode());
                            descId = 729;
                            limit = catalog.getItemLimit(activeItem.getOpcode());
                        }
                        setArg(1, iconId);
                        setArg(2, descId);
                        Effect text1 = screen.nextTextBuffer();
                        screen.appendNumber(limit);
                        screen.setSlotValue(-9, text1);
                        setArg(3, -9);
                        drawScreen(g);
                        screen.drawGrid(g);
                        drawCommand(g, 21);
                        drawStatusBar(g);
                        break;
                    }
                    case 7:
                    case 8:
                        paintDetails(g);
                        screen.drawGrid(g);
                        drawFooter(g);
                        break;
                    case 10:
                    {
                        setArg(1, 792);
                        setArg(2, 797);
                        Effect text1_10 = screen.nextTextBuffer();
                        screen.appendNumber(catalog.getLayerDelay());
                        screen.setSlotValue(-9, text1_10);
                        setArg(3, -9);
                        drawScreen(g);
                        screen.drawGrid(g);
                        drawCommand(g, 21);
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
                        drawCommand(g, 15);
                        break;
                    case 1:
                        paintItem(g, false);
                        break;
                    case 2:
                        drawCommand(g, 18);
                        break;
                    case 3:
                        drawCommand(g, 12);
                        break;

                    case 4:
                    {
                        setArg(1, model.getPhaseCard());
                        int dayIndex = model.getDayIndex();
                        Effect dayText = screen.nextTextBuffer();
                        screen.appendInt(dayIndex);
                        screen.setSlotValue(-9, dayText);
                        setArg(2, -9);
                        Effect stressText = screen.nextTextBuffer();
                        screen.appendNumber(model.getStress());
                        screen.setSlotValue(-8, stressText);
                        setArg(3, -8);
                        int specialId = 1221;
                        // A slot-0 count of 0, 1 or 2 picks its own text. Any other count keeps
                        // 1221.
                        switch (model.getSlotCount(0, 0))
                        {
                            case 0: specialId = 963; break;
                            case 1: specialId = 1008; break;
                            case 2: specialId = 1032; break;
                        }
                        Effect specialText = screen.nextTextBuffer();
                        screen.appendText(specialId);
                        screen.setSlotValue(-7, specialText);
                        setArg(4, -7);
                        drawCommand(g, 11);
                        break;
                    }

                    case 5:
                    {
                        Effect activeText = screen.getActiveText();
                        screen.setSlotValue(-9, activeText);
                        setArg(1, -9);
                        setArg(2, model.getItemValue(model.getPhase()));
                        drawCommand(g, 17);
                        break;
                    }

                    case 9:
                    {
                        int cardId = currentSlot();
                        TileRenderer.setPaletteColor(g, 46);
                        g.fillArc(0, 0, screen.display.getWidth(), screen.display.getHeight());
                        int fontLenW = layoutLabel(g, screen.display.getWidth() - 8, 102);
                        setArg(1, model.getTaskIcon(cardId));
                        int typeId = model.getCardState(cardId);
                        setArg(5, (model.getHintAt(cardId, 0) == 0) ? 1219 : 1220);
                        int rewardItemId = model.getCardLabel(cardId);
                        if (rewardItemId != -1)
                        {
                            setArg(2, 664);
                            setArg(3, model.getTaskIcon(rewardItemId));
                        }
                        else if (typeId != 10 && typeId != 11 && typeId != 12)
                        {
                            setArg(2, 4);
                            setArg(3, 4);
                        }
                        else
                        {
                            setArg(2, 664);
                            screen.setSlotValue(-11, screen.getActiveText());
                            setArg(3, -11);
                        }
                        int greyStyle = 4;
                        // Types 0, 1 and 2 keep style 4. The rest take their text from the card's
                        // slot count, as in phase 4.
                        if (typeId != 0 && typeId != 1 && typeId != 2)
                        {
                            switch (model.getSlotCount(cardId, 0))
                            {
                                case 0: greyStyle = 963; break;
                                case 1: greyStyle = 1008; break;
                                case 2: greyStyle = 1032; break;
                                default: greyStyle = 1221; break;
                            }
                        }
                        setArg(6, greyStyle);
                        setArg(4, model.getCardRank(model.getLastCard(cardId)));
                        drawNote(g, 16, fontLenW);
                        break;
                    }

                    case 10:
                    {
                        GameScene catalog = this.catalog;
                        TileRenderer.setPaletteColor(g, 46);
                        g.fillArc(0, 0, screen.display.getWidth(), screen.display.getHeight());
                        int fontLenW = layoutLabel(g, screen.display.getWidth() - 8, 108);
                        int levelId;
                        // Once the column kind is unlocked, the next level is shown. Until then,
                        // the base level is shown.
                        if (catalog.isUnlocked(columnKind)) levelId = catalog.getNextLevel(columnIndex);
                        else levelId = catalog.getBaseLevel(columnIndex);
                        setArg(1, catalog.getTypeId(levelId));
                        drawNote(g, 14, fontLenW);
                        break;
                    }

                    case 6:
                        drawCommand(g, 13);
                        break;
                }
                drawStatusBar(g);
                break;

            case 9:
                drawScreen(g);
                screen.drawGrid(g);
                drawFooter(g);
                drawStatusBar(g);
                break;

            case 10:
                // An accessFlags value of -1 draws the plain screen. Any other value shows the
                // item view.
                if (accessFlags != -1) paintItem(g, true);
                else
                {
                    drawScreen(g);
                    screen.drawGrid(g);
                    drawFooter(g);
                }
                drawStatusBar(g);
                break;

            case 11:
            {
                setArg(1, 722);
                setArg(2, 667);
                Effect text1_11 = screen.nextTextBuffer();
                screen.appendNumber(displayValue);
                screen.setSlotValue(-9, text1_11);
                setArg(3, -9);
                drawScreen(g);
                screen.drawGrid(g);
                drawCommand(g, 21);
                drawStatusBar(g);
                break;
            }

            case 12:
            {
                drawScreen(g);
                screen.drawGrid(g);
                int access = accessFlags;
                // The step action must hold at least four bytes: icon and count for the first
                // hint, then icon and count for the second. An icon of -1 means no hint.
                byte[] descId = model.getStepAction(access, baseOffset);
                byte hintSel = descId[0];
                byte hintCount = descId[1];
                byte hintSel2 = descId[2];
                byte hintCount2 = descId[3];

                int descId2 = model.getTaskIcon(model.getKind(access));

                setArg(0, descId2);
                setArg(1, descId2);
                // Command 1 is used when neither hint is present. 21 is used with the first hint
                // only, and 22 whenever the second hint is present, even without the first.
                int commandId = 1;

                // Negative text slots hold the composed "count/limit" strings
                if (hintSel != -1)
                {
                    commandId = 21;
                    setArg(2, DayPlanner.getCardIcon(hintSel));
                    Effect firstText = screen.nextTextBuffer();
                    screen.appendInt(model.getCounter(hintSel));
                    screen.appendText(7);
                    screen.appendInt(hintCount);
                    screen.setSlotValue(-9, firstText);
                    setArg(3, -9);
                }

                if (hintSel2 != -1)
                {
                    commandId = 22;
                    setArg(4, DayPlanner.getCardIcon(hintSel2));
                    Effect secondText = screen.nextTextBuffer();
                    screen.appendInt(model.getCounter(hintSel2));
                    screen.appendText(7);
                    screen.appendInt(hintCount2);
                    screen.setSlotValue(-8, secondText);
                    setArg(5, -8);
                }

                drawCommand(g, commandId);
                drawStatusBar(g);
                break;
            }

            case 13:
                drawScreen(g);
                screen.drawGrid(g);
                drawFooter(g);
                drawStatusBar(g);
                break;

            case 16:
            {
                catalog.renderScene(g);

                // The grid is hidden while dead and in climb state 1, which draws its own panels
                // and slider.
                if (!dead && climbState != 1)
                {
                    screen.drawGrid(g);
                }

                switch (climbState)
                {
                    case 0:
                    {
                        paintPanel(g);
                        int cx = g.getClipWidth();
                        // The four values read here are handed back to drawRegion in the same
                        // order after the narrowed draws, which undoes the narrower region. They
                        // have to be read before the first narrowing call.
                        int cy = g.getClipHeight();
                        int cw = g.getClipY();
                        int ch = g.getClipX();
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
                            // Icons come from the second half of sprites3, from index buttonCount
                            // on, so the array must hold at least 2 * buttonCount entries.
                            int iconId = sprites3[buttonCount + button].index;
                            int iconFrame = sprites3[buttonCount + button].frame;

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
                            int hp = hpBars[button];
                            TileRenderer.drawObjectAt(g, frameId, 0, cellX, cellY);
                            // hp >> 16 keeps the whole percent and drops the fraction. With barH
                            // 40 and hp 0x320000 (50%), filledHeight is 40 * 50 / 100 = 20.
                            int filledHeight = barH * (hp >> 16) / 100;
                            // The region is narrowed to the bar's filled height, measured up from
                            // cellY, before the icon is drawn. This limits the icon to that band.
                            g.drawRegion(cx, cellY - filledHeight, cw, filledHeight);
                            TileRenderer.drawObjectAt(g, iconId, iconFrame, cellX, cellY);
                            g.drawRegion(cx, cy, cw, ch);
                            TileRenderer.drawObjectAt(g, 1336, 0, cellX, cellY);

                            // The frame marker is drawn only for a partly filled bar, strictly
                            // between 0 and 0x640000 (100 << 16), so empty and full bars show
                            // none.
                            if (hp > 0 && hp < 0x640000)
                            {
                                TileRenderer.getMarkerPos(anchor, 1332, 0, 0);
                                TileRenderer.drawObjectAt(g, 1329, this.partitionSelectors[button], cellX + anchor[0], cellY + anchor[1]);
                            }

                            // Touch ids start at 8, so button n answers as id n + 8. The area
                            // spans one cell width centered on cellX and ends at the cell's y.
                            GameScreen.addTouchArea(button + 8, cellX - (cellW >> 1), cellY - cellH, cellW, cellH);
                            cellX += cellW;
                        }

                        g.drawRegion(cx, cy, cw, ch);
                        // buttonCount << 1 is twice the button count. It is the same offset as the
                        // second half of sprites3 ends at.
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
                        int v = this.owner.display.getHeight() - 34 - 64 - hint;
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
                            TileRenderer.drawPlaced(g, arrowRight, this.owner.display.getWidth() - 47, barY + 5);

                            GameScreen.addTouchArea(5, (owner.display.getWidth() >> 1) - 30, barY - 10, 60, this.owner.display.getHeight() - barY);
                            GameScreen.addTouchArea(8, 0, barY - 10, this.owner.display.getWidth() >> 1, this.owner.display.getHeight() - barY);
                            GameScreen.addTouchArea(9, this.owner.display.getWidth() >> 1, barY - 10, this.owner.display.getWidth() >> 1, this.owner.display.getHeight() - barY);

                            TileRenderer.getAnchor(offsets, 1343, 0);
                            // offsets was just filled by getAnchor for 1343. Entries 0 and 2 give
                            // the track's x offset and width, and entries 1 and 3 are summed to
                            // give the knob's y.
                            int knobY = barY + offsets[1] + offsets[3];
                            int trackX = centerX + offsets[0];
                            int trackW = offsets[2];
                            // angleX is divided by 131072, twice the 65536 unit used for the other
                            // ratios here. With angleX 65536 the knob lands at the middle of the
                            // track, and with 131072 at its right end.
                            int knobX = trackX + FixedMath.multiply(trackW, FixedMath.divide(angleX, 131072));

                            if (isLeftInRange())
                            {
                                int frame = -1;

                                if (zoomLevel < 58982)
                                {
                                    // Splits the 0..65536 range into equal frame bands. With 4
                                    // layers the step is 16384, and zoomLevel 40000 picks frame 2.
                                    // At 58982 and above, the effect icon is drawn instead of a
                                    // frame.
                                    int step = 65536 / TileRenderer.getLayerCount(1340);
                                    frame = zoomLevel / step;
                                }

                                int cx = g.getClipWidth();
                                int cy = g.getClipHeight();
                                int cw = g.getClipY();
                                int ch = g.getClipX();
                                g.drawRegion(trackX, cy, trackW, ch);

                                if (frame != -1)
                                {
                                    TileRenderer.drawObjectAt(g, 1340, frame, knobX, knobY);
                                }
                                else
                                {
                                    TileRenderer.drawPlaced(g, effectIcon, knobX, knobY);
                                }

                                g.drawRegion(cx, cy, cw, ch);
                            }

                            // The knob overlay is drawn only while zoomLevel stays inside this
                            // open interval.
                            if (zoomLevel > -16384 && zoomLevel < 65536)
                            {
                                TileRenderer.drawObjectAt(g, 1342, 0, knobX, knobY);
                            }

                            int modelX = trackX + FixedMath.multiply(trackW, FixedMath.divide(angleY, 131072));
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

                        // Only entries 2..23 of iconOffsets are drawn. Each entry is {x, y,
                        // frame}, and a frame of -1 means an empty cell.
                        for (int i = 2; i < 24; i++)
                        {
                            int[] wave = iconOffsets[i];
                            int color = wave[2];
                            if (color != -1)
                            {
                                TileRenderer.drawObjectAt(g, 1327, color, drawX + wave[0], drawY + wave[1]);
                            }
                        }

                        // The shift applies to the sum: the two values are added, then divided by
                        // 8. The result is a cell-size ratio that multiply turns into pixels.
                        int moveX = lumaSum + endX >> 3;
                        int moveY = chromaSum + endY >> 3;
                        int spriteX = FixedMath.multiply(moveX, cellSize);
                        int spriteY = FixedMath.multiply(moveY, cellSize);
                        animA2.draw(g, drawX + spriteX, drawY + spriteY, false);
                        paintSprites(g, 2, drawX, drawY);
                        break;
                    }

                    case 4:
                    {
                        TileRenderer.drawObjectAt(g, 1285, 0, 0, 14);
                        int hint = TileRenderer.getHeight(1308, 0);
                        int v = this.owner.display.getHeight() - 34 - 130 - hint;
                        TileRenderer.drawObjectAt(g, 1286, 0, 0, v);
                        panelY = 14;
                        panelHeight = v;
                        drawDragBar(g);

                        int sliderY = panelHeight + 100;
                        if (mapState != 0 && mapState != 10)
                        {
                            int boxY = panelHeight + 23 + 3;
                            int cx = g.getClipWidth();
                            int cy = g.getClipHeight();
                            int cw = g.getClipY();
                            int ch = g.getClipX();
                            int boxW = this.owner.display.getWidth() - 80;
                            int boxX = this.owner.display.getWidth() - boxW >> 1;
                            g.drawRegion(boxX, cy, boxW, ch);
                            TileRenderer.drawPlaced(g, colorModel, boxX + 2, boxY + 2);
                            g.drawRegion(cx, cy, cw, ch);
                            Scene.drawBorderBox(g, boxX, boxY, boxW, 66, 1297);

                            int knobHalf = TileRenderer.getWidth(1347, 0) >> 1;
                            // The knob travel is the box width minus two knob widths (knobHalf <<
                            // 2). This keeps the knob inside the box at both ends of the ratio.
                            int sliderRange = this.owner.display.getWidth() - 80 - (knobHalf << 2);
                            TileRenderer.drawObjectAt(g, 1345, 0, knobHalf + 40 + FixedMath.multiply(sliderRange, FixedMath.divide(angleAltY, 131072)), boxY + 33);

                            TileRenderer.drawPlaced(g, arrowLeft, 10, sliderY + 5);
                            TileRenderer.drawPlaced(g, arrowRight, this.owner.display.getWidth() - 47, sliderY + 5);

                            GameScreen.addTouchArea(5, (owner.display.getWidth() >> 1) - 30, sliderY - 10, 60, this.owner.display.getHeight() - sliderY);
                            GameScreen.addTouchArea(8, 0, sliderY - 10, this.owner.display.getWidth() >> 1, this.owner.display.getHeight() - sliderY);
                            GameScreen.addTouchArea(9, this.owner.display.getWidth() >> 1, sliderY - 10, this.owner.display.getWidth() >> 1, this.owner.display.getHeight() - sliderY);

                            // barValue is a 65536-based ratio turned into a whole percent. 32768
                            // gives 50, and the fill then spans half of fillMaxW.
                            int barFillPercent = barValue * 100 / 65536;

                            // Gauge (1349) with its fill (1350) clipped to the percentage
                            int gaugeBaseY = panelHeight + 23;
                            int gx = g.getClipWidth();
                            int gy = g.getClipHeight();
                            int gw = g.getClipY();
                            int gh = g.getClipX();
                            int gaugeCenterX = this.owner.display.getWidth() >> 1;
                            int iconY = gaugeBaseY - TileRenderer.getHeight(1349, 0);
                            int iconW = TileRenderer.getWidth(1349, 0);
                            int iconX = gaugeCenterX - (iconW >> 1);
                            g.drawRegion(iconX, gy, iconW, gh);
                            TileRenderer.drawObjectAt(g, 1349, 0, iconX, iconY);
                            TileRenderer.getAnchor(offsets, 1349, 0);
                            int fillMaxW = offsets[2];
                            int fillX = iconX + offsets[0];
                            int fillY = iconY + offsets[1];
                            g.drawRegion(fillX, gy, barFillPercent * fillMaxW / 100, gh);
                            TileRenderer.drawObjectAt(g, 1350, 0, fillX, fillY);
                            g.drawRegion(gx, gy, gw, gh);

                            int tx = g.getClipWidth();
                            int ty = g.getClipHeight();
                            int tw = g.getClipY();
                            int th = g.getClipX();
                            int trackCenterX = this.owner.display.getWidth() >> 1;
                            int botTextY = sliderY - TileRenderer.getHeight(1351, 0);
                            int botTextW = this.owner.display.getWidth() - 80;
                            int botTextX = trackCenterX - (botTextW >> 1);
                            g.drawRegion(botTextX, ty, botTextW, th);
                            TileRenderer.drawObjectAt(g, 1351, 0, botTextX, botTextY);
                            g.drawRegion(tx, ty, tw, th);

                            int btnX = knobHalf + 40 + FixedMath.multiply(sliderRange, FixedMath.divide(angleAltX, 131072));
                            int btnY = sliderY - (TileRenderer.getHeight(1351, 0) >> 1);

                            // The extra sprite shows only while barValue stays inside this open
                            // interval. Outside it, only the gauge is drawn.
                            if (barValue > -16384 && barValue < 65536)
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
                        TileRenderer.drawObjectAt(g, 1353, 0, this.owner.display.getWidth() - iconW >> 1, this.panelY + (areaH - iconH >> 1));
                        int cellSize = TileRenderer.getWidth(1352, 0) << 2;
                        int drawX = 0 + (width >> 1) - (cellSize >> 1);
                        int drawY = panelY + panelHeight - cellSize >> 1;

                        for (int i = 2; i < 24; ++i)
                        {
                            int[] cell = iconOffsets[i];
                            int frame = cell[2];

                            if (frame != -1)
                            {
                                TileRenderer.drawObjectAt(g, 1356, frame, drawX + cell[0], drawY + cell[1]);
                            }
                        }

                        int moveX = bitsA + historyC >> 3;
                        int moveY = bitsB + historyD >> 3;
                        int spriteX = FixedMath.multiply(moveX, cellSize);
                        int spriteY = FixedMath.multiply(moveY, cellSize);
                        animB.draw(g, drawX + spriteX, drawY + spriteY, false);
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
                            g.fillArc(firstX, topY, firstW, wallW + 2);
                            g.fillArc(vertX, vertY, wallW + 2, vertH);
                            g.fillArc(lastX, bottomY, lastW, wallW + 2);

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

                            g.fillArc(firstX, topY + 1, firstW - 1, wallW);
                            g.fillArc(vertX + 1, vertY + 1, wallW, vertH - 2);
                            g.fillArc(lastX, bottomY + 1, lastW - 1, wallW);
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
                if (this.active2)
                {
                    paintActive(g);
                }

                if (this.dead)
                {
                    paintTool(g);
                }

                drawStatusBar(g);
                break;
            }

            case 18:
                drawScreen(g);
                screen.drawGrid(g);
                drawFooter(g);
                drawStatusBar(g);
                break;

            case 0:
                break;

            case 14:
                drawScreen(g);
                screen.drawGrid(g);
                drawCommand(g, 25);
                drawStatusBar(g);
                break;

            case 15:
                drawScreen(g);
                screen.drawGrid(g);
                drawCommand(g, 26);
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
                            nameText = screen.getText(model.getTaskIcon(selectedIndex));
                        }

                        switch (actionType)
                        {
                            case 0:
                                drawDialogBox(g, 76, screen.getActiveText(), screen.getText(823));
                                break;
                            case 1:
                            {
                                drawBackground(g, 73, 68);
                                drawDialogBox(g, 81, screen.getActiveText(), nameText);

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
                                TileRenderer.drawLinkedObject(g, ownIcon, model.getSlotCount(0, 2) > 0 ? model.getSlotCount(0, 0) + 1 : 0,
                                        screen.getCenterX(), screen.getCenterY(), ownLink, ownLevel, null, false);
                                // The target is drawn on the layer given by its sprite's part
                                // count. The layer goes back to 0 afterward, so later draws are
                                // not affected.
                                TileRenderer.setActiveLayer(findSpriteById(target).getPartCount());
                                // The target's frame stays at 0 when its icon is 82, whatever its
                                // slot counts are.
                                TileRenderer.drawLinkedObject(g, targetIcon, model.getSlotCount(target, 2) > 0 && targetIcon != 82 ? model.getSlotCount(target, 0) + 1 : 0,
                                        screen.getCenterX(), screen.getCenterY(), targetLink, targetLevel, null, false);
                                TileRenderer.setActiveLayer(0);
                                break;
                            }
                            case 8:
                                drawBackground(g, 101, model.getItemWeight());
                                drawDialogBox(g, 88, null, null);
                                break;
                            case 2:
                            {
                                drawBackground(g, 68, 234);
                                drawDialogBox(g, 80, screen.getActiveText(), nameText);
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
                                catalog.drawConnection(g, source, target, linkX, linkY);
                                break;
                            }
                            case 3:
                                drawBackground(g, 68, 75);
                                drawDialogBox(g, 96, screen.getActiveText(), nameText);
                                break;
                            case 5:
                                drawBackground(g, 74, 102);
                                drawDialogBox(g, 79, null, null);
                                break;
                            case 6:
                                drawBackground(g, 74, model.getSpan(model.getLastCard(0)));
                                drawDialogBox(g, 77, null, null);
                                break;
                            case 7:
                                drawBackground(g, 74, model.getSpan(model.getLastCard(0)));
                                drawDialogBox(g, 78, null, null);
                                break;
                            case 4:
                            {
                                int target = selectedIndex;
                                int backgroundId = model.getStepA(target);
                                int backgroundArg = model.getStepB(target);
                                int dialogId = model.getStepC(target);
                                int iconId = model.getHintAt(0, 0) == 0 ? 95 : 94;
                                drawBackground(g, backgroundId, backgroundArg);
                                drawDialogBox(g, dialogId, null, null);
                                TileRenderer.drawObjectAt(g, iconId, model.getSlotCount(0, 2) > 0 ? model.getSlotCount(0, 0) + 1 : 0, screen.getCenterX(), screen.getCenterY());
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

}
