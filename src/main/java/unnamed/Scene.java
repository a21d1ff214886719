/*
 * Base class for list-style menu screens. It turns a table of (type, parameter) short pairs from
 * the screen's menu tables into a laid-out, drawn page, and supplies the shared drawing helpers:
 * frames, panels, cards, sliders and icons. drawList runs each table twice through layoutItems.
 * The first pass uses null graphics and only measures; the second draws, sharing any spare height
 * among weighted items. A single args array acts as a cursor that every item reads and moves.
 * Scroll state is set by reset, but pageRows is filled only when a type 27 box is drawn. Only
 * after that can handleScroll, advanceScroll and selectIndex act on it.
 */
package unnamed;

public abstract class Scene implements ResourceIndex, InputListener {
  /**
   * Every draw and text call goes through this screen; its inner display supplies the pixel width
   * and height used in all the layout maths.
   */
  protected final GameScreen display;
  protected final int[] argBuffer;

  /**
   * Set to the default font height by initLayout. Types 16 and 17 multiply row counts by it, and
   * types 31, 33 and 36 use it for line spacing.
   */
  protected int rowHeight;
  /**
   * Nine tenths of the screen width. Type 4 frames force their width to this and centre themselves
   * horizontally.
   */
  private int listWidth;
  /**
   * Four fifths of listWidth, used by bindLabel as the wrap width. For example, on a 240 px screen
   * listWidth is 216 and colWidth is 864 / 5 = 172.
   */
  protected int colWidth;
  protected int cellWidth;
  /**
   * Number of font rows that fit in three fifths of the screen height. For example, a 320 px
   * screen with a 16 px font gives 192 / 16 = 12. Type 28 boxes and the page stepping in
   * handleInput and clampOffset use this count.
   */
  private int visibleRows;
  /**
   * Wrap width for bindHeader: 85% of listWidth minus the slider width, so wrapped text leaves
   * room for the type 28 slider.
   */
  private int wrapWidth;
  /**
   * Font height plus 2. Type 15 spacers advance by it, and bars and buttons (types 20 and 21)
   * derive their heights from it.
   */
  protected int gap;

  // Shared layout cursor: x, y, width, height, item parameter, spare slot
  private static final int[] sharedArgs = new int[6];

  /**
   * Text indirection table. lookupText maps text ids -13 to -23 onto indexes 0 to 10. A slot
   * holding 4 makes lookupText return null, so that text is skipped. setSlot truncates values to
   * short.
   */
  public final short[] slots = new short[11];
  /**
   * The four arrows stay null until initLayout creates them, so showUp, updateArrows, drawFrame
   * and the rest need initLayout to run first.
   */
  protected Animation upArrow;
  protected Animation downArrow;
  protected Animation leftArrow;
  protected Animation rightArrow;
  /**
   * Scroll state of the type 27 list box. itemCount is the number of rows, rowSize the pixel
   * height of one row, and offset the first visible row.
   */
  private int itemCount;
  private int rowSize;
  private int offset;
  /**
   * Whole rows that fit in the box. It is -1 from reset until the box is next drawn.
   */
  private int pageRows;
  /**
   * Selected row, or -1 when the list only scrolls its offset and has no selection.
   */
  private int selection;
  /**
   * First wrapped text row shown by a type 28 box. bindHeader resets it; handleInput and
   * clampOffset move it.
   */
  private int pageIndex;

  /**
   * Tick time of the last accepted page step in handleInput. Held keys repeat only once
   * lastTickTime has moved more than 250 past it.
   */
  private long lastInputTime = 0L;

  /**
   * Matches when action shares a bit with flags, or keys shares a bit with mask. A match resets
   * touch input and asks the display to clear the mask bits. Callers that test their own keys
   * value still see those bits.
   */
  public boolean matchesKeys(int keys, int action, int mask, int flags){
    if ((action & flags) != 0 || (keys & mask) != 0){
      display.resetTouch();
      display.clearKeyBits(mask);
      // Taken together, the two tests play the menu sound when flags has any of its low 16 bits
      // set, and stay silent when flags is 0. Every caller in this class except handleInput's
      // first call passes 0, so those matches are silent.
      if ((flags & 1) != 1 && (flags & 2) != 2 && (flags & 8) != 8 && (flags & 16) != 16 && (flags & 32) != 32 && (flags & 256) != 256 && (flags & 512) != 512 && (flags & 1024) != 1024 && (flags & 2048) != 2048 && (flags & 4096) != 4096 && (flags & 8192) != 8192 && (flags & 16384) != 16384) {
        if ((flags & 4) == 4 || (flags & 64) == 64 || (flags & 128) == 128 || (flags & 32768) == 32768) {
          display.playMenuSound();
        }
      } else {
        display.playMenuSound();
      }

      return true;
    } else {
      return false;
    }
  }

  /**
   * Leaves layout metrics at zero and the arrows null; subclasses must call initLayout before
   * drawing layouts or touching arrows.
   */
  protected Scene(GameScreen display){
    this.display = display;
    this.argBuffer = new int[4];
  }

  public void onIndexChanged(int index) {
  }

  public void onShow() {
  }

  public abstract void onLoad();

  public abstract void draw(Graphics2 g);

  public abstract void onKey(int keys, int action);

  public abstract void onClick(int elapsed);

  public abstract void onAction(int x, int y, int area);

  public abstract void onTouch(int x, int y, int area);

  public abstract void onEvent(int x, int y);

  /**
   * Lays out table layout over the full width, from the top of the screen down to 34 px above the
   * bottom.
   */
  public final void drawBody(Graphics2 g, int layout){
    GameScreen screen = this.display;
    this.drawList(g, layout, 0, screen.display.getWidth(), screen.display.getHeight() - 34);
  }

  /**
   * Same as drawBody but starts at top, shrinking the height by top so the bottom edge stays 34 px
   * above the screen bottom.
   */
  protected final void drawRange(Graphics2 g, int layout, int top) {
    GameScreen screen = this.display;
    this.drawList(g, layout, top, screen.display.getWidth(), screen.display.getHeight() - 34 - top);
  }

  protected final void initLayout() {
    GameScreen screen = this.display;
    this.rowHeight = screen.getDefaultFontHeight();
    this.listWidth = screen.display.getWidth() * 9 / 10;
    // Shifting left by 2 then dividing by 5 gives four fifths without going through floating
    // point.
    this.colWidth = (this.listWidth << 2) / 5;
    this.wrapWidth = this.listWidth * 17 / 20 - scrollbarWidth();
    this.cellWidth = (screen.display.getWidth() << 2) / 5;
    this.visibleRows = screen.display.getHeight() * 3 / 5 / screen.getDefaultFontHeight();
    this.gap = screen.getDefaultFontHeight() + 2;
    this.upArrow = new Animation();
    this.downArrow = new Animation();
    this.leftArrow = new Animation();
    this.rightArrow = new Animation();
    // Each arrow starts on its idle sequence. The show methods switch it to a highlight sequence,
    // and the update methods restore idle once that stops playing.
    this.upArrow.setSequence(1269, 4);
    this.downArrow.setSequence(1272, 4);
    this.leftArrow.setSequence(1262, 4);
    this.rightArrow.setSequence(1264, 4);
  }

  public final void showUp(){
    this.upArrow.setSequence(1270, 16);
  }

  public final void showDown(){
    this.downArrow.setSequence(1273, 16);
  }

  /**
   * Call once per frame with the elapsed time. A finished highlight falls back to the idle
   * sequence, which is also restarted whenever it stops.
   */
  public final void updateArrows(int elapsed){
    this.upArrow.advance(elapsed);
    this.downArrow.advance(elapsed);
    if(!this.upArrow.isPlaying()){
      this.upArrow.setSequence(1269, 20);
    }

    if(!this.downArrow.isPlaying()){
      this.downArrow.setSequence(1272, 20);
    }
  }

  public final void showLeft(){
    this.leftArrow.setSequence(1261, 16);
  }

  public final void showRight(){
    this.rightArrow.setSequence(1263, 16);
  }

  /**
   * Horizontal counterpart of updateArrows for the left and right arrows shown by drawFrame style
   * 2.
   */
  public final void updateSides(int elapsed){
    this.leftArrow.advance(elapsed);
    this.rightArrow.advance(elapsed);
    if(!this.leftArrow.isPlaying()){
      this.leftArrow.setSequence(1262, 20);
    }

    if(!this.rightArrow.isPlaying()){
      this.rightArrow.setSequence(1264, 20);
    }
  }

  public final void setSlot(int index, int value){
    this.slots[index] = (short)value;
  }

  /**
   * The measuring pass leaves the summed fixed height of all items in sharedArgs[3]. The drawing
   * pass then gets either the spare space or a centred box of exactly that height.
   */
  public final void drawList(Graphics2 g, int layout, int top, int width, int height){
    short[] items = this.getSlotData(layout);
    // First pass only measures the content height
    sharedArgs[0] = 0;
    sharedArgs[1] = top;
    sharedArgs[2] = width;
    sharedArgs[3] = 0;
    this.layoutItems(null, items, sharedArgs);
    sharedArgs[0] = 0;
    sharedArgs[2] = width;
    int contentHeight = sharedArgs[3];
    // With weighted items (types 22, 27, or nested tables holding them), args[3] carries only the
    // spare height for layoutItems to share out. For example, height 300 with 120 fixed leaves
    // 180.
    if(this.totalWeight(items) != 0){
      sharedArgs[1] = top;
      sharedArgs[3] = height - contentHeight;
    } else {
      // Without stretchable items the content is centred vertically
      sharedArgs[1] = top + (height - contentHeight >> 1);
      sharedArgs[3] = contentHeight;
    }

    this.layoutItems(g, items, sharedArgs);
  }

  /**
   * args works as a cursor. Each layoutItem call reads x, y and width and writes back the moved x,
   * y, width and its advance. The next item therefore starts where the previous one left off, and
   * insets such as types 23 and 24 narrow every later item.
   */
  private void layoutItems(Graphics2 g, short[] items, int[] args) {
    int x = args[0];
    int y = args[1];
    int width = args[2];
    int height = args[3];
    int fixedHeight = 0;
    int weightSum = 0;

    // Measuring loop. The cursor fields are not reset between items, so measurement follows the
    // same chaining as drawing.
    for(int i = 0; i < items.length; i += 2) {
      short type = items[i];
      short param = items[i + 1];
      args[4] = param;
      this.layoutItem(null, type, args);
      int itemHeight = args[3];
      weightSum += this.itemWeight(type, param);
      fixedHeight += itemHeight;
    }

    if (g != null) {
      // When weights exist, the height passed in is the spare height. Adding fixedHeight back
      // makes remaining the full span available to the items.
      int remaining = height;
      if (weightSum > 0) {
        remaining = height + fixedHeight;
      }

      // Restores the starting cursor, because the measuring loop moved it.
      args[0] = x;
      args[1] = y;
      args[2] = width;
      int used = 0;

      for(int i = 0; i < items.length; i += 2) {
        short type = items[i];
        short param = items[i + 1];
        args[4] = param;
        int weight;
        if ((weight = this.itemWeight(type, param)) != 0) {
          // A weighted item gets its share of the spare height. For example, 180 spare with
          // weights 1 and 2 gives 60 and 120. Integer division can leave a few pixels unassigned.
          args[3] = height * weight / weightSum;
          this.layoutItem(g, type, args);
        } else {
          // An unweighted item is offered everything not yet used. Only types that read the
          // height, such as 0, 5, 17, 19 and 28, make use of it.
          args[3] = remaining - used;
          this.layoutItem(g, type, args);
        }

        // args[3] now holds the advance the item reported, not the height it was offered.
        used += args[3];
      }
    }

    if (g == null) {
      // Measuring reports only the fixed heights, which is what drawList and the parent's type 29
      // item add up.
      args[3] = fixedHeight;
      return;
    }

    // Drawing reports the full span: the spare height plus the fixed heights.
    args[3] = height + fixedHeight;
  }

  /**
   * Type 22 weighs its parameter and type 27 weighs 1. Type 29 weighs the sum over its nested
   * table, found recursively through totalWeight; every other type weighs 0.
   */
  private final int itemWeight(int type, int param) {
    int weight = 0;
    if (type == 22) {
      return param;
    }
    if (type == 27) {
      weight = 1;
    } else if (type == 29) {
      weight = this.totalWeight(this.getSlotData(param));
    }

    return weight;
  }

  private final int totalWeight(short[] items){
    int sum = 0;

    for(int i = 0; i < items.length; i += 2){
      sum += this.itemWeight(items[i], items[i + 1]);
    }

    return sum;
  }

  // Lays out (and with a non-null graphics draws) one item; args holds x, y, width, height and the item parameter
  private void layoutItem(Graphics2 g, int type, int[] args) {
    GameScreen screen = this.display;
    int x = args[0];
    int y = args[1];
    int width = args[2];
    int height = args[3];
    int param = args[4];
    // Becomes args[3] at the end. For most types it is the vertical space the item consumes; types
    // 32, 35 and 38 move y by a fixed amount that can differ from it.
    int advance = 0;
    switch (type) {
      case 0:
        if (g != null) {
          g.setColor(0);
          g.drawRect(x, y, width, height);
        }
        break;
      case 1:
      case 2:
      case 3:
      case 4:
        // Type 4 ignores the incoming width and x and centres a listWidth-wide frame on the
        // screen.
        if (type == 4) {
          width = this.listWidth;
          x = this.display.display.getWidth() - width >> 1;
        }

        if (g != null) {
          this.drawFrame(g, x, y, width, height, param, type);
        }

        // Items after a frame start 5 px in from each side and 22 px below its top. The advance of
        // 27 is reported no matter how tall the frame is drawn.
        x += 5;
        y += 22;
        width -= 10;
        advance = 27;
        break;
      // A 6 px border drawn inside the given rectangle. The cursor does not move and the advance
      // is 0.
      case 5:
        if (g != null) {
          TileRenderer.setPaletteColor(g, 46);
          g.fillRect(x, y, width, 6);
          g.fillRect(x, y + height - 6, width, 6);
          g.fillRect(x, y + 6, 6, height - 12);
          g.fillRect(x + width - 6, y + 6, 6, height - 12);
        }
        break;
      case 6:
        if (g != null) {
          drawPanel(g, x, y, width, height);
        }

        // Items after a panel are inset 8 px on every side, and the advance counts the top and
        // bottom insets.
        x += 8;
        y += 8;
        width -= 16;
        advance = 16;
        break;
      case 7:
        if (g != null) {
          drawShadowFrame(g, x, y, width, height);
        }

        x += 4;
        y += 4;
        width -= 8;
        advance = 8;
        break;
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      // Types 9 to 14 draw a text. 9 and 12 are left-aligned at x, 10 and 13 right-aligned at x +
      // width, and 11 and 14 centred. Types 9 to 11 use font 1 and 12 to 14 font 0. The advance
      // stays 0, so the text does not push later items down.
      case 14: {
        Effect text;
        if (g != null && (text = this.lookupText(param)) != null) {
          int textX = x;
          int textY = y + 1;
          int anchor = 20;
          if (type != 10 && type != 13) {
            if (type == 11 || type == 14) {
              textX = x + (width >> 1);
              anchor = 17;
            }
          } else {
            textX = x + width;
            anchor = 24;
          }

          screen.drawTextBuffer(text, type != 12 && type != 13 && type != 14 ? 1 : 0, textX, textY, anchor);
        }
        break;
      }
      case 15:
        advance = this.gap;
        y += advance;
        break;
      case 16:
      case 17:
        // Height is the larger of param and the loaded row count, in rows. For example, param 3, 5
        // rows and rowHeight 16 give 80. When drawing, type 17 uses the height offered instead.
        advance = Math.max(param, screen.getRowLength()) * this.rowHeight;
        if (g != null) {
          if (type == 17) {
            advance = height;
          }

          screen.drawRowText(x + (width >> 1), y + (advance >> 1));
        }

        y += advance;
        break;
      // A 1 px line in palette colour param. It is inset by 1 px on the left and 2 px on the right
      // and moves the cursor down by 1.
      case 18:
        advance = 1;
        if (g != null) {
          TileRenderer.setPaletteColor(g, param);
          g.fillRect(x + 1, y, width - 3, 1);
        }

        ++y;
        break;
      // A full-width band: a 3 px line and then a body reaching to 37 px above the screen bottom.
      // Later items start at x 0 with the full screen width. When drawing, the advance is the
      // offered height minus the body height.
      case 19: {
        int screenWidth = screen.display.getWidth();
        int bodyY = y + 3;
        int bodyHeight = screen.display.getHeight() - 34 - 3 - bodyY;
        if (g != null) {
          TileRenderer.setPaletteColor(g, 46);
          g.fillRect(0, y, screenWidth, 3);
          TileRenderer.setPaletteColor(g, 92);
          g.fillRect(0, bodyY, screenWidth, bodyHeight);
          y = bodyY;
          advance = height - bodyHeight;
        } else {
          advance = height;
          y = bodyY;
        }

        x = 0;
        width = screenWidth;
        break;
      }
      // Draws a full-width bar starting 2 px above y, with two tiles near the right edge of the
      // current width. The cursor is unchanged and the advance is 0.
      case 20:
        if (g != null) {
          int barHeight = this.gap + 2;
          int screenWidth = screen.display.getWidth();
          int barY = y - 2;
          TileRenderer.setPaletteColor(g, 47);
          g.fillRect(0, barY, screenWidth, barHeight);
          int leftX = x + width - 25 + 3;
          int rightX = x + width + 3;
          TileRenderer.drawObjectAt(g, 1405, 0, leftX, y);
          TileRenderer.drawObjectAt(g, 1404, 0, rightX, y);
        }
        break;
      // A centred button four fifths of the current width wide, with its text centred inside; the
      // advance is gap + 8.
      case 21: {
        int buttonHeight = this.gap + 8;
        if (g != null) {
          int buttonWidth = (width << 2) / 5;
          int buttonX = x + (width - buttonWidth >> 1);
          drawPanel(g, buttonX, y, buttonWidth, buttonHeight);
          screen.drawTextBuffer(this.lookupText(param), 0, buttonX + (buttonWidth >> 1), y + (buttonHeight >> 1) + 2, 3);
        }

        advance = buttonHeight;
        y += advance;
        break;
      }
      // Flexible spacer. It measures as 0 and, when drawing, takes the height layoutItems gave it,
      // which is its weighted share.
      case 22:
        if (g != null) {
          advance = height;
          y += height;
        }
        break;
      // Insets all four sides by param. The advance counts top and bottom; for example, param 4
      // moves y by 4, reports 8 and narrows the width by 8.
      case 23:
        x += param;
        width -= param << 1;
        y += param;
        advance = param << 1;
        break;
      // Horizontal inset only; the cursor does not move down.
      case 24:
        x += param;
        width -= param << 1;
        break;
      // Moves y by param but reports twice param, so the reported span includes a matching bottom
      // margin.
      case 25:
        y += param;
        advance = param << 1;
        break;
      case 26:
        advance = param;
        y += param;
        break;
      // Scrolling list box, weight 1. It measures as 0 and, when drawing, fills its share, leaving
      // room on the right for the slider.
      case 27:
        if (g != null) {
          int boxWidth = width - scrollbarWidth();
          int innerX = x + 2;
          int innerY = y + 2;
          int innerWidth = boxWidth - 2 - 1;
          int innerHeight = height - 2 - 1;
          drawPanel(g, x, y, boxWidth, height);
          // rowSize comes from reset, so drawing before reset with size 0 throws
          // ArithmeticException. pageRows receives the count of whole rows that fit, which also
          // lets handleScroll act.
          int rows = innerHeight / this.rowSize;
          int count = this.itemCount;
          this.pageRows = rows;
          // Scrolls just enough to bring the selection into view. For example, selection 12,
          // offset 5 and 6 rows gives 12 >= 11, so the offset becomes 7.
          if (this.selection != -1) {
            // Keep the selection inside the visible page
            int sel = this.selection;
            int first = this.offset;
            if (sel < first) {
              first = sel;
            } else if (sel >= first + rows) {
              first = Math.max(0, sel - rows + 1);
            }

            this.offset = first;
          }

          drawSlider(g, x + boxWidth, y, height, this.offset, rows, count, true);
          int clipX = g.getClipX();
          int clipY = g.getClipY();
          int clipW = g.getClipWidth();
          int clipH = g.getClipHeight();
          // Clips to the inside of the panel so rows below the box bottom are cut off. The old
          // clip is restored after the content is drawn.
          g.setClip(innerX, innerY, innerWidth, innerHeight);
          MenuScreen playScene = screen.getPlayScene();
          MenuScene menuScene = screen.getMenuScene();
          // param picks what fills the box. Lists 0 and 1 come from the play scene, 2, 4 and 8 are
          // drawn here, and the others come from the menu scene.
          switch (param) {
            case 0:
              playScene.drawItemList(g, innerX, innerY, innerWidth, innerHeight);
              break;
            case 1:
              playScene.drawSlotList(g, innerX, innerY, innerWidth, innerHeight);
              break;
            case 2:
            case 4:
            case 8: {
              // Each row is 27 px tall: an icon, a vertical divider after it, then the text. This
              // matches the row size of 27 set by resetLayout.
              DayPlanner planner = screen.getAchievementStore();
              int iconX = innerX + 3;
              int iconHeight = TileRenderer.getHeight(1282, 0);
              int iconOffset = 13 - (iconHeight >> 1);
              int dividerX = iconX + iconHeight + 3;
              int textX = dividerX + 3;
              int textWidth = innerX + innerWidth - textX - 3;
              TileRenderer.setPaletteColor(g, 42);
              g.fillRect(dividerX, innerY, 1, innerHeight);
              int rowY = innerY;
              int row = 0;
              int index = this.offset;
              while (rowY < innerY + innerHeight && index < this.itemCount) {
                int frame = 0;
                int reward;
                int icon;
                if (param == 2) {
                  // Unlocked completed entries first, then unlocked open ones, then locked ones
                  int total = screen.getAchievementStore().getRewardCount();
                  int unlockedCount = screen.countUnlocked();
                  int completedCount = screen.countCompleted();
                  int completedSeen = 0;
                  int openSeen = 0;
                  int found = -1;
                  // For example, take entries 0 (unlocked, open), 1 (completed), 2 (locked) and 3
                  // (completed), so 3 are unlocked and 2 completed. Index 0 finds 1, index 1 finds
                  // 3, index 2 finds 0 and index 3 finds 2. Every index from the unlocked count
                  // upward stops at the first locked entry.
                  for (int entry = 0; entry < total; entry++) {
                    if (!screen.isUnlocked(entry) && index >= unlockedCount) {
                      found = entry;
                      break;
                    }

                    if (!screen.isUnlocked(entry)) {
                      continue;
                    }

                    if (screen.isCompleted(entry)) {
                      if (completedSeen == index) {
                        found = entry;
                        break;
                      }

                      ++completedSeen;
                    } else {
                      if (openSeen == index - completedCount && index >= completedCount) {
                        found = entry;
                        break;
                      }

                      ++openSeen;
                    }
                  }

                  // Locked rows ignore the entry found and draw a fixed text with frame 2.
                  if (screen.isUnlocked(found)) {
                    reward = planner.getReward(found);
                    icon = 1282;
                    frame = screen.isCompleted(found) ? 1 : 0;
                  } else {
                    reward = 564;
                    icon = 1282;
                    frame = 2;
                  }
                } else if (param == 8) {
                  // A slot with no card, shown as -1, draws a different icon.
                  int card = planner.getSlotCard(index);
                  reward = planner.getReward(card);
                  icon = 1310;
                  if (card == -1) {
                    icon = 234;
                  }
                } else {
                  reward = planner.getReward(planner.getPhaseMaskOf(index));
                  icon = 1282;
                  if (planner.hasPick(index)) {
                    frame = 1;
                  } else {
                    frame = 0;
                  }
                }

                // Text is drawn 13 px below the row top, the middle of a 27 px row.
                screen.drawRow(row, reward, 1, textWidth, textX, rowY + 13, 6);
                TileRenderer.drawObjectAt(g, icon, frame, iconX, rowY + iconOffset);
                ++row;
                rowY += 27;
                ++index;
                // Draws a 1 px separator under each row, at the top of the next one.
                drawBlankCell(g, innerX, rowY, innerWidth);
              }
              break;
            }
            case 3:
              menuScene.paintLevels(g, innerX, innerY, innerWidth, innerHeight);
              break;
            case 5:
            case 6:
            case 9:
              menuScene.drawFrameIcon(g, innerX, innerY, innerWidth, innerHeight, param);
              break;
            case 7:
              menuScene.drawFrameBox(g, innerX, innerY, innerWidth, innerHeight);
              break;
            case 10:
              menuScene.drawPanel(g, innerX, innerY, innerWidth, innerHeight);
              break;
            default:
              break;
          }

          g.setClip(clipX, clipY, clipW, clipH);
          // The box consumes the whole height it was given.
          advance = height;
          y += height;
        }
        break;
      case 28: {
        // Shows the row count capped at visibleRows, but never fewer than 5 rows, plus 16 px
        // padding. For example, 3 rows with visibleRows 12 and a 16 px font give 5 × 16 + 16 = 96.
        int boxHeight = screen.getDefaultFontHeight() * Math.max(5, Math.min(screen.getRowLength(), this.visibleRows)) + 16;
        if (g == null) {
          // Only the measuring pass reports boxHeight. When drawing, args[3] keeps the height
          // offered, and that becomes the advance.
          args[3] = boxHeight;
        } else {
          int boxX = args[0];
          int boxWidth = args[2] - scrollbarWidth();
          int boxY = args[1];
          int textX = boxX + 8;
          int textY = boxY + 8;
          int sliderX = boxX + boxWidth;
          drawPanel(g, boxX, boxY, boxWidth, boxHeight);
          screen.drawRowSegment(textX, textY, this.pageIndex, this.visibleRows);
          drawSlider(g, sliderX, boxY, boxHeight, this.pageIndex, this.visibleRows, screen.getRowLength(), true);
        }

        advance = args[3];
        y += advance;
        break;
      }
      // Lays out a nested table in place with the same cursor. The advance is whatever the nested
      // layoutItems reports: fixed heights when measuring, the full span when drawing.
      case 29:
        this.layoutItems(g, this.getSlotData(param), args);
        advance = args[3];
        y += advance;
        break;
      case 30:
        // Types 30 to 38 cast this to a subclass; a scene of another class throws
        // ClassCastException on them. Type 30 needs a MenuScreen, the others a MenuScene.
        advance = ((MenuScreen)this).measureHeight(g, x, y, width);
        y += advance;
        break;
      case 31:
      case 33:
      case 36: {
        // Room for a title line plus five rule lines, with 8 px padding.
        int boxHeight = 8 + 6 * this.rowHeight;
        if (g != null) {
          DayPlanner planner = screen.getAchievementStore();
          int slot = 0;
          // Types 31 and 33 list five rules of slot 0. Type 36 lists the rules of the current
          // slot.
          int ruleCount = 5;
          if (type == 36) {
            slot = ((MenuScene)this).currentSlot();
            ruleCount = planner.getRuleCount(slot);
          }

          int lineOffset = this.rowHeight - 2;
          int halfWidth = width >> 1;
          int labelX = x + 4;
          int titleY = y + 4;
          int valueX = labelX + 12;
          drawShadowFrame(g, x, y, width, boxHeight);
          int lineY = titleY + this.rowHeight + 2;
          int title = 663;
          if (type == 31) {
            title = 765;
          }

          screen.drawImageText(title, 1, labelX, titleY, 20);
          screen.nextTextBuffer();

          for (int rule = 0; rule < ruleCount; rule++) {
            // Each label is built in a fresh text buffer: the rule number, then text 9.
            Effect label = screen.nextTextBuffer();
            screen.appendInt(rule + 1);
            screen.appendText(9);
            screen.drawTextBuffer(label, 1, labelX, lineY, 20);
            int card = planner.getRuleValue(slot, rule);
            // For type 36 a card that is not ready is shown as an empty line.
            if (type == 36 && !planner.isCardReady(slot, card)) {
              card = -1;
            }

            if (card != -1) {
              screen.drawImageText(planner.getCardFlags(card), 1, valueX, lineY, 20);
            } else {
              TileRenderer.setPaletteColor(g, 0);
              // An empty rule is drawn as a 1 px underline half the box width long.
              g.fillRect(valueX, lineY + lineOffset, width - halfWidth, 1);
            }

            lineY += this.rowHeight;
          }

          if (type == 36) {
            ((MenuScene)this).paintCurrentMarker(g, x, y, width, boxHeight);
          } else if (type == 33) {
            ((MenuScene)this).paintStartMarker(g, x, y, width, boxHeight);
          }
        }

        advance = boxHeight;
        y += advance;
        break;
      }
      case 32:
        advance = ((MenuScene)this).paintHeader(g, x, y, width);
        // Reports paintHeader's result as the advance but always moves the cursor 30 px. Types 35
        // and 38 do the same with 51 and 36.
        y += 30;
        break;
      case 34:
        advance = ((MenuScene)this).paintGauge(g, x, y, width, param);
        y += advance;
        break;
      case 35:
        advance = ((MenuScene)this).paintDetails(g, x, y, width);
        y += 51;
        break;
      // paintSlots handles args itself, so the common write-back below is skipped.
      case 37:
        ((MenuScene)this).paintSlots(g, args);
        return;
      case 38:
        advance = ((MenuScene)this).paintPickup(g, x, y, width);
        y += 36;
        break;
      default:
        break;
    }

    // Hands the moved cursor and the advance back to layoutItems.
    args[0] = x;
    args[1] = y;
    args[2] = width;
    args[3] = advance;
  }

  /**
   * Style 4 first draws a tiled box and skips the flat fill. Other styles draw a 1 px outline
   * below the top tiles and fill the inside. The top edge is three tiles, with the middle one
   * clipped between the two corners.
   */
  public final void drawFrame(Graphics2 g, int x, int y, int width, int height, int title, int style) {
    GameScreen screen = this.display;
    if (style == 4) {
      drawFrameBox(g, x, y, width, height);
    }

    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    int cornerWidth = TileRenderer.getWidth(1303, 0);
    int cornerHeight = TileRenderer.getHeight(1303, 0);
    TileRenderer.drawObjectAt(g, 1303, 0, x, y);
    TileRenderer.drawObjectAt(g, 1303, 2, x + width - cornerWidth, y);
    g.setClip(x + cornerWidth, clipY, width - (cornerWidth << 1), clipH);
    TileRenderer.drawObjectAt(g, 1303, 1, x + cornerWidth, y);
    g.setClip(clipX, clipY, clipW, clipH);
    if (style != 4) {
      TileRenderer.setPaletteColor(g, 0);
      g.fillRect(x, y + cornerHeight, 1, height - cornerHeight);
      g.fillRect(x + width - 1, y + cornerHeight, 1, height - cornerHeight);
      g.fillRect(x, y + height - 1, width, 1);
      TileRenderer.setPaletteColor(g, 92);
      g.fillRect(x + 1, y + cornerHeight, width - 2, height - cornerHeight - 1);
    }

    if (title != -1) {
      screen.drawTextBuffer(this.lookupText(title), 0, x + (width >> 1), y + 5, 17);
    }

    // Side arrows and touch areas 1 and 2 appear only for style 2, and in a MenuScene only while
    // shownLevel is 0.
    if (style == 2 && (!(this instanceof MenuScene) || ((MenuScene)this).shownLevel == 0)) {
      int arrowY = y + 3;
      int leftX = x + 48;
      int rightX = x + width - 48;
      this.leftArrow.draw(g, leftX, arrowY, false);
      this.rightArrow.draw(g, rightX, arrowY, false);
      // Both touch areas pad the arrow tile by 5 px on each side. The right area starts 15 px left
      // of its arrow instead of 5.
      GameScreen.addTouchArea(1, leftX - 5, arrowY - 5, TileRenderer.getWidth(1261, 0) + 10, TileRenderer.getHeight(1261, 0) + 10);
      GameScreen.addTouchArea(2, rightX - 15, arrowY - 5, TileRenderer.getWidth(1261, 0) + 10, TileRenderer.getHeight(1261, 0) + 10);
    }
  }

  /**
   * Draws a nine-part border from one tile's frames. Frames 0, 2, 6 and 4 are the corners, 7 and 3
   * the left and right edges, 1 and 5 the top and bottom. Each edge is drawn once under a clip, so
   * it covers its span only as far as its image reaches. The centre is left empty.
   */
  static void drawBorderBox(Graphics2 g, int x, int y, int width, int height, int tile) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    int cornerWidth = TileRenderer.getWidth(tile, 0);
    int cornerHeight = TileRenderer.getHeight(tile, 0);
    int innerX = x + cornerWidth;
    int rightX = x + width - cornerWidth;
    int innerWidth = width - (cornerWidth << 1);
    int innerY = y + cornerHeight;
    int bottomY = y + height - cornerHeight;
    int innerHeight = height - (cornerHeight << 1);
    TileRenderer.drawObjectAt(g, tile, 0, x, y);
    TileRenderer.drawObjectAt(g, tile, 2, rightX, y);
    TileRenderer.drawObjectAt(g, tile, 6, x, bottomY);
    TileRenderer.drawObjectAt(g, tile, 4, rightX, bottomY);
    g.setClip(clipX, innerY, clipW, innerHeight);
    TileRenderer.drawObjectAt(g, tile, 7, x, innerY);
    TileRenderer.drawObjectAt(g, tile, 3, rightX, innerY);
    g.setClip(innerX, clipY, innerWidth, clipH);
    TileRenderer.drawObjectAt(g, tile, 1, innerX, y);
    TileRenderer.drawObjectAt(g, tile, 5, innerX, bottomY);
    g.setClip(clipX, clipY, clipW, clipH);
  }

  /**
   * After the border, insets by the right-edge width and top-edge height and fills the inside with
   * palette colour color; -1 leaves it unfilled.
   */
  private static void drawBoxWithIcon(Graphics2 g, int x, int y, int width, int height, int tile, int color) {
    drawBorderBox(g, x, y, width, height, tile);
    int borderWidth = TileRenderer.getWidth(tile, 3);
    int borderHeight = TileRenderer.getHeight(tile, 1);
    x += borderWidth;
    width -= borderWidth << 1;
    y += borderHeight;
    height -= borderHeight << 1;
    if (color != -1) {
      TileRenderer.setPaletteColor(g, color);
      g.fillRect(x, y, width, height);
    }
  }

  private static void drawPanel(Graphics2 g, int x, int y, int width, int height){
    drawBoxWithIcon(g, x, y, width, height, 1297, 93);
  }

  private static void drawFrameBox(Graphics2 g, int x, int y, int width, int height){
    drawBoxWithIcon(g, x, y, width, height, 1298, 92);
  }

  /**
   * Always drawn at y 3, the inner header of drawRowBar and drawButtons.
   */
  private static void drawHeader(Graphics2 g, int x, int width, int height){
    drawBoxWithIcon(g, x, 3, width, height, 1301, 94);
  }

  public final void drawCard(Graphics2 g, int x, int y, int width, int height, boolean selected, int text, boolean highlighted) {
    // Resolves the text id through the screen and draws with the Effect overload.
    this.drawCard(g, x, y, width, height, selected, this.display.getText(text), highlighted);
  }

  /**
   * A selected card is drawn 1 px larger on every side with another tile set and font 0.
   * highlighted swaps the fill colour in both cases.
   */
  public final void drawCard(Graphics2 g, int x, int y, int width, int height, boolean selected, Effect text, boolean highlighted) {
    int font;
    if (selected) {
      font = 0;
      drawBoxWithIcon(g, x - 1, y - 1, width + 2, height + 2, 1299, highlighted ? 1 : 123);
    } else {
      font = 1;
      drawBoxWithIcon(g, x, y, width, height, 1300, highlighted ? 1 : 124);
    }

    this.display.drawTextBuffer(text, font, x + (width >> 1), y + (height >> 1) + 2, 3);
  }

  public static void drawShadowFrame(Graphics2 g, int x, int y, int width, int height){
    drawFrameIcon(g, x, y, width, height, 46);
  }

  public static void drawFrameAt(Graphics2 g, int y, int width, int height){
    drawFrameIcon(g, 70, y, width, height, 0);
  }

  /**
   * Draws an outline in color, a 1 px lighter line along the top and left inside it, and a flat
   * fill for the rest.
   */
  private static void drawFrameIcon(Graphics2 g, int x, int y, int width, int height, int color){
    TileRenderer.setPaletteColor(g, color);
    g.drawRect(x, y, width - 1, height - 1);
    TileRenderer.setPaletteColor(g, 88);
    g.fillRect(x + 1, y + 1, width - 2, 1);
    g.fillRect(x + 1, y + 2, 1, height - 3);
    TileRenderer.setPaletteColor(g, 87);
    g.fillRect(x + 2, y + 2, width - 3, height - 3);
  }

  public final void drawIcon(Graphics2 g, int x, int y, int id, boolean highlighted, int layer) {
    int stance = 0;
    GameScreen screen = this.display;
    DayPlanner planner = screen.getAchievementStore();
    MenuScene menuScene;
    Unit unit;
    // A unit found in the menu scene supplies its stance. Stance 0 or 8 and above fall back to the
    // computed value below.
    if ((menuScene = screen.getMenuScene()) != null && (unit = menuScene.findSpriteById(id)) != null) {
      stance = unit.stance;
    }

    if (stance == 0 || stance >= 8) {
      // The conditional binds before + and <<, so this is ((count or -1) + 1) × 2. For example, a
      // zero step count gives 0, and a step count of 1 at index 0 gives 4. A hint of 1 then adds
      // one, making 5.
      stance = (planner.getStepCount(id, 2) > 0 ? planner.getStepCount(id, 0) : -1) + 1 << 1;
      if (planner.getHintAt(id, 0) == 1) {
        ++stance;
      }
    }

    int tile;
    switch(stance) {
      case 0:
        tile = 1315;
        break;
      case 1:
        tile = 1313;
        break;
      case 2:
        tile = 1432;
        break;
      case 3:
        tile = 1430;
        break;
      case 4:
        tile = 1428;
        break;
      case 5:
        tile = 1426;
        break;
      case 6:
        tile = 1289;
        break;
      default:
        tile = 1287;
    }

    // Each stance tile is followed by its highlighted variant at the next id.
    if (highlighted) {
      ++tile;
    }

    int frame = planner.getHintAt(id, 2);
    // Draws on the given layer, then returns to layer 0 so later draws are unaffected.
    TileRenderer.setActiveLayer(layer);
    TileRenderer.drawObjectAt(g, tile, frame, x, y);
    TileRenderer.setActiveLayer(0);
  }

  // Ids below -12 refer to the text stored in a slot
  private Effect lookupText(int id) {
    GameScreen screen = this.display;
    if (id >= -12) {
      return screen.getText(id);
    }
    short slotValue;
    // Id -13 maps to slot 0, -14 to slot 1, and so on down to -23 for slot 10. Lower ids fall
    // outside the array.
    if ((slotValue = this.slots[-13 - id]) == 4) {
      return null;
    }
    return screen.getText(slotValue);
  }

  private short[] getSlotData(int index) {
    return this.display.getMenuTable(index);
  }

  /**
   * Starts at the top with pageRows -1, which holds off handleScroll until the list box draws. A
   * selected value of -1 means offset scrolling with no selection.
   */
  protected final void reset(int count, int rowSize, int selected) {
    this.itemCount = count;
    this.rowSize = rowSize;
    this.offset = 0;
    this.pageRows = -1;
    this.selection = selected;
  }

  protected final boolean handleScroll(int keys, int action) {
    // Until a type 27 box has been drawn after reset, pageRows is -1 and keys do nothing.
    if (this.pageRows != -1) {
      int old = this.selection;
      int newPos;
      if (this.selection == -1) {
        newPos = this.offset;
      } else {
        newPos = this.selection;
      }

      // Keys in the first mask move forward one step, keys in the second move back one. Each match
      // clears its bits through matchesKeys.
      if (this.matchesKeys(keys, action, 16640, 0)) {
        ++newPos;
      } else if (this.matchesKeys(keys, action, 8196, 0)) {
        --newPos;
      }

      if (this.selection != -1) {
        if (this.itemCount > 0) {
          if (newPos < 0) {
            // The selection wraps at both ends. For example, with 10 items, 9 + 1 becomes 0 and 0
            // − 1 becomes 9.
            this.selection = (newPos + this.itemCount) % this.itemCount;
          } else {
            this.selection = newPos % this.itemCount;
          }
        } else {
          this.selection = 0;
        }
      } else {
        // The offset is clamped to 0 through itemCount − pageRows; for example, 10 items and 4
        // rows allow offsets 0 to 6. Selection stays -1, so this mode always returns false even
        // when the offset moved.
        this.offset = Math.max(0, Math.min(newPos, this.itemCount - this.pageRows));
      }

      return old != this.selection;
    }
    return false;
  }

  public final int getItemCount() {
    return this.itemCount;
  }

  public final int getOffset() {
    return this.offset;
  }

  public final int getSelected() {
    return this.selection;
  }

  /**
   * Touch ids 8 to 37 are the row areas registered by drawItems, with id 8 being the first visible
   * row. Rows past the end of the list are rejected.
   */
  public final boolean selectIndex(int index) {
    if (index < 8 || index >= 38) {
      return false;
    } else if (this.offset + index - 8 >= this.itemCount) {
      return false;
    } else {
      int old = this.selection;
      this.selection = this.offset + index - 8;
      return old != this.selection;
    }
  }

  public final boolean advanceScroll() {
    boolean changed = false;
    int moved;
    // A drag of at least 30 px counts, but each call moves the offset by only one row however far
    // the pointer went.
    if ((moved = (GameScreen.pointerStartY - GameScreen.pointerY) / 30) > 0 && this.offset > 0) {
      // Before moving back, pulls the selection onto the last row of the new page. For example,
      // offset 5 with 4 rows gives a new page of 4 to 7, so the selection is capped at 7. A
      // selection of -1 is never above the cap.
      if (this.selection > this.offset + this.pageRows - 2) {
        this.selection = this.offset + this.pageRows - 2;
        changed = true;
      }

      --this.offset;
    }

    if (moved < 0 && this.offset + this.pageRows < this.itemCount) {
      ++this.offset;
      // Keeps the selection on the first visible row after the offset grows; with none (-1) it
      // stays none.
      if (this.selection != -1 && this.selection < this.offset) {
        ++this.selection;
        changed = true;
      }
    }

    return changed;
  }

  protected static void drawBlankCell(Graphics2 g, int x, int y, int width){
    TileRenderer.setPaletteColor(g, 42);
    g.fillRect(x, y, width, 1);
  }

  /**
   * The row at the current offset gets its top corners cut by 1 px. A row reaching the bottom is
   * cut at bottom and gets rounded lower corners. Any other row is a plain fill starting 1 px
   * below y.
   */
  protected final void drawItemBox(Graphics2 g, int x, int y, int width, int height, int bottom, int color, int index) {
    if (index == this.offset) {
      TileRenderer.setPaletteColor(g, color);
      g.fillRect(x + 1, y, width - 2, 1);
      g.fillRect(x, y + 1, width, height - 1);
    } else if (y + height >= bottom) {
      TileRenderer.setPaletteColor(g, color);
      int clippedHeight = bottom - y;
      g.fillRect(x, y + 1, width, clippedHeight - 1 - 1);
      g.fillRect(x + 1, y + clippedHeight - 1, width - 2, 1);
    } else {
      TileRenderer.setPaletteColor(g, color);
      g.fillRect(x, y + 1, width, height - 1);
    }
  }

  /**
   * Builds two counter texts, completed of total and unlocked of total, each joined by text 7,
   * then draws layout table 4.
   */
  protected final void drawTitle(Graphics2 g) {
    GameScreen screen = this.display;
    int total = screen.getAchievementStore().getRewardCount();
    Effect completedText = screen.nextTextBuffer();
    screen.appendText(566);
    screen.appendInt(screen.countCompleted());
    screen.appendText(7);
    screen.appendInt(total);
    // Slots -9 and -8 lie in the direct range of lookupText. Text ids -14 and -15 resolve to them
    // through slots 1 and 2.
    screen.setSlotValue(-9, completedText);
    this.setSlot(1, -9);
    Effect unlockedText = screen.nextTextBuffer();
    screen.appendText(565);
    screen.appendInt(screen.countUnlocked());
    screen.appendText(7);
    screen.appendInt(total);
    screen.setSlotValue(-8, unlockedText);
    this.setSlot(2, -8);
    this.drawBody(g, 4);
  }

  protected final void resetLayout() {
    // One row per reward, each 27 px tall to match the type 27 row loop, with offset scrolling and
    // no selection.
    this.reset(this.display.getAchievementStore().getRewardCount(), 27, -1);
  }

  /**
   * Puts the label in slot 0 for layouts to show, and wraps the row text at colWidth. drawTop and
   * drawBottom then draw tables 1 and 2.
   */
  public final void bindLabel(int textId, int labelId) {
    this.setSlot(0, labelId);
    this.display.loadRowText(textId, this.colWidth);
  }

  public final void drawTop(Graphics2 g) {
    this.drawBody(g, 1);
  }

  /**
   * Wraps at the narrower wrapWidth so a type 28 box has room for its slider, and returns to the
   * first page.
   */
  public final void bindHeader(int textId, int labelId) {
    this.setSlot(0, labelId);
    this.display.loadRowText(textId, this.wrapWidth);
    this.pageIndex = 0;
  }

  public final void drawBottom(Graphics2 g) {
    this.drawBody(g, 2);
  }

  public final void handleInput(int keys, int action) {
    int choice;
    // Only when slot 0 holds one of the three labels 1211 to 1213 does a match cycle through them.
    // Flags 10 make this match play the menu sound.
    if (this.matchesKeys(keys, action, 102512, 10) && (choice = this.slots[0]) >= 1211 && choice <= 1213) {
      choice -= 1211;
      // With action 0, only bits in keys can match these masks. A match that is neither left nor
      // right steps forward, like right does.
      if (this.matchesKeys(keys, 0, 32784, 0)) {
        --choice;
        this.showLeft();
      } else if (this.matchesKeys(keys, 0, 65600, 0)) {
        ++choice;
        this.showRight();
      } else {
        ++choice;
      }

      // Wraps the choice into 0 to 2. For example, label 1213 plus right gives 3, which wraps to 0
      // and shows label 1211 with text 1214.
      if (choice < 0) {
        choice = 2;
      } else if (choice > 2) {
        choice = 0;
      }

      int text;
      // Choice 1 takes its text from 1270 instead of following the 1214 + choice pattern.
      if ((text = choice + 1214) == 1215) {
        text = 1270;
      }

      this.bindHeader(text, choice + 1211);
    }

    // A matching key steps at once. A held key steps only once more than 250 has passed on
    // lastTickTime since the last step.
    if (this.matchesKeys(keys, 0, 8196, 0) || this.display.lastTickTime - this.lastInputTime > 250L && GameCanvas2.isKeyDown(513)) {
      this.lastInputTime = this.display.lastTickTime;
      this.pageIndex = Math.max(0, this.pageIndex - 1);
    }

    if (this.matchesKeys(keys, 0, 16640, 0) || this.display.lastTickTime - this.lastInputTime > 250L && GameCanvas2.isKeyDown(32770)) {
      this.lastInputTime = this.display.lastTickTime;
      // Steps down only while rows remain below the current page.
      if (this.display.getRowLength() > this.pageIndex + this.visibleRows) {
        ++this.pageIndex;
      }
    }

  }

  public final void clampOffset() {
    int steps;
    // Converts the drag into whole 30 px steps and jumps by all of them at once.
    if ((steps = (GameScreen.pointerStartY - GameScreen.pointerY) / 30) != 0) {
      if (steps > 0) {
        this.pageIndex = Math.max(0, this.pageIndex - steps);
      } else if (this.display.getRowLength() > this.pageIndex + this.visibleRows) {
        // Moves forward only while rows remain below the page, and never past the last full page.
        // For example, 20 rows, 12 visible and page 5 with steps −4 give min(8, 9) = 8.
        this.pageIndex = Math.max(0, Math.min(this.display.getRowLength() - this.visibleRows, this.pageIndex - steps));
      }

    }
  }

  public final void drawItems(Graphics2 g, short[] menu, int flags) {
    this.drawItems(g, menu, flags, (Effect[])null);
  }

  // menu holds: total count, title, selected index, first visible index, visible limit, then the item ids
  public final void drawItems(Graphics2 g, short[] menu, int flags, Effect[] labels) {
    GameScreen screen = this.display;
    GameScene scene = screen.getProgressStore();
    short total = menu[0];
    short first = menu[3];
    short selected = menu[2];
    short limit;
    // A limit of -1 shows every item; otherwise at most limit rows are visible at once.
    int visible = (limit = menu[4]) != -1 ? Math.min(limit, total) : total;
    // A selection outside the visible window resets both the selection and the first index to 0,
    // and writes them back into menu.
    if (selected < first || selected > first + visible - 1) {
      first = 0;
      selected = 0;
      menu[3] = 0;
      menu[2] = 0;
    }

    int screenWidth = screen.display.getWidth();
    int screenHeight = screen.display.getHeight();
    // Flag 1 adds a 4 px border, and flags 2 and 4 place a box at the left or right. Flag 8 draws
    // a half-width box, flag 16 drops the title, and flag 32 changes the border colour and the
    // highlight shape.
    int border = (flags & 1) != 0 ? 4 : 0;
    boolean side = (flags & 6) != 0;
    int boxWidth;
    if (side) {
      boxWidth = screenWidth >> 1;
      boxWidth += 20;
    } else if ((flags & 8) != 0) {
      boxWidth = screenWidth >> 1;
    } else {
      boxWidth = screenWidth * 98 / 100;
    }

    int titleHeight = (flags & 16) == 0 ? 14 : 0;
    // For example, with a title, 4 visible rows and a border: 14 + 7 + 140 + 1 + 8 = 170 px.
    int boxHeight = titleHeight + 7 + visible * 35 + 1 + (border << 1);
    int boxX;
    if ((flags & 2) != 0) {
      boxX = 10;
    } else if ((flags & 4) != 0) {
      boxX = 0 + scene.getScreenWidth() - boxWidth - 10;
    } else if ((flags & 8) != 0) {
      boxX = 10;
    } else {
      boxX = screenWidth - boxWidth >> 1;
    }

    int boxY;
    if (side) {
      // Side boxes centre in the game scene's screen area. Flag 2 lifts the box by one 35 px row.
      boxY = (scene.getScreenTop() + scene.getScreenHeight() - boxHeight >> 1) - ((flags & 2) != 0 ? 35 : 0);
    } else {
      // Other boxes centre in the space above the 34 px bottom strip, never higher than 5 px from
      // the top.
      boxY = screenHeight - 34 - boxHeight >> 1;
    }

    if (boxY < 5) {
      boxY = 5;
    }

    if (border != 0) {
      int borderColor = 28;
      if ((flags & 32) != 0) {
        borderColor = 92;
      }

      TileRenderer.setPaletteColor(g, 46);
      g.drawRect(boxX, boxY, boxWidth, boxHeight);
      TileRenderer.setPaletteColor(g, borderColor);
      int thickness = border - 1;
      int frameHeight = boxHeight - 1;
      int frameWidth = boxWidth - 1;
      int frameY = boxY + 1;
      int frameX = boxX + 1;
      int sideHeight = frameHeight - thickness - thickness;
      g.fillRect(frameX, frameY, frameWidth, thickness);
      g.fillRect(frameX, frameY + frameHeight - thickness, frameWidth, thickness);
      g.fillRect(frameX, frameY + thickness, thickness, sideHeight);
      g.fillRect(frameX + frameWidth - thickness, frameY + thickness, thickness, sideHeight);
      // Shrinks the box to the inside of the border before filling and drawing rows.
      boxX += border;
      boxY += border;
      boxWidth -= border << 1;
      boxHeight -= border << 1;
    }

    boolean scrolls = visible != total;
    int rowX = boxX + 2;
    // Leaves 28 px on the right for the slider when the list scrolls.
    int rowWidth = boxWidth - 4 + (scrolls ? -28 : 1);
    int centerX = rowX + (rowWidth >> 1);
    TileRenderer.setPaletteColor(g, 92);
    g.fillRect(boxX, boxY, boxWidth, boxHeight);
    TileRenderer.setPaletteColor(g, 46);
    g.drawRect(boxX, boxY, boxWidth, boxHeight);
    if ((flags & 16) == 0) {
      g.fillRect(boxX, boxY + titleHeight, boxWidth, 1);
      screen.drawSlotAnim(0, g, menu[1], 0, boxX + 3, boxY + 3, boxWidth - 6, 17);
    }

    if (scrolls) {
      drawSlider(g, boxX + boxWidth - scrollbarWidth(), boxY + titleHeight + 2, boxHeight - titleHeight - 4, first, visible, total, false);
    }

    int rowY = boxY + titleHeight + 7;

    for(int row = 0; row < visible; ++row) {
      int index = first + row;
      int font = 1;
      // Registers each row as touch area row + 8, the ids selectIndex accepts.
      GameScreen.addTouchArea(row + 8, boxX, rowY - 2, rowWidth, 35);
      short item = -1;
      if (labels == null) {
        item = menu[index + 5];
      }

      // Items 301 and 302 never get the highlight, even when selected.
      if (selected == index && item != 301 && item != 302) {
        font = 0;
        if ((flags & 32) == 0 && !side) {
          TileRenderer.setPaletteColor(g, 47);
          g.fillRect(rowX, rowY, rowWidth, 1);
          TileRenderer.setPaletteColor(g, 47);
          g.fillRect(rowX, rowY + 1, rowWidth, 32);
          TileRenderer.setPaletteColor(g, 47);
          g.fillRect(rowX, rowY + 35 - 2, rowWidth, 1);
        } else {
          TileRenderer.setPaletteColor(g, 47);
          g.fillRect(rowX, rowY, rowWidth, 35);
        }
      }

      int option;
      if ((option = screen.getOptionState(item)) != -1) {
        // Item label followed by its current option, centred together
        int labelWidth = screen.measureTextId(item, font) + screen.getFontHeight(font);
        int labelX = centerX - (labelWidth + screen.measureTextId(option, font) >> 1);
        int optionX = labelX + labelWidth;
        screen.drawImageText(item, font, labelX, rowY + 11, 20);
        screen.drawImageText(option, font, optionX, rowY + 11, 20);
      } else if (item != -1) {
        if (selected == index) {
          screen.drawSlotAnim(1, g, item, font, rowX, rowY + 11, rowWidth, 17);
        } else {
          screen.drawRowAt(g, item, font, rowX, rowY + 11, rowWidth, 17);
        }
      } else {
        // With labels given, item stays -1 and the Effect at this item's index is drawn instead.
        Effect label = labels[index];
        if (selected == index) {
          screen.drawSlotText(g, label, font, rowX, rowY + 11, rowWidth);
        } else {
          screen.drawClippedText(g, label, font, rowX, rowY + 11, rowWidth, 17);
        }
      }

      rowY += 35;
    }

  }

  private static void drawSlider(Graphics2 g, int x, int y, int height, int position, int visible, int total, boolean framed) {
    x += 3;
    int arrowHeight = TileRenderer.getHeight(1320, 0);
    int trackY = y + arrowHeight + 1 + 2;
    // The track lies between the two arrows, each with 3 px spacing. For example, height 100 and
    // 10 px arrows give a track from y + 13 that is 74 px tall.
    int trackHeight = height - (arrowHeight + 1 + 2 << 1);
    int upFrame;
    int downFrame;
    int thumbFrame;
    int thumbY;
    int thumbHeight;
    if (visible >= total) {
      upFrame = 0;
      downFrame = 0;
      thumbFrame = 0;
      thumbY = trackY;
      thumbHeight = trackHeight;
    } else {
      upFrame = position > 0 ? 1 : 0;
      downFrame = position + visible < total ? 1 : 0;
      thumbFrame = 2;
      // For example, track 74, 5 visible of 20 and position 6 give a thumb of max(18, 18) = 18 px
      // at trackY + 56 × 6 / 15 = trackY + 22.
      thumbHeight = Math.max(18, trackHeight * visible / total);
      thumbY = trackY + (trackHeight - thumbHeight) * position / (total - visible);
    }

    int upY = y + 2;
    int downY = y + height - 2 - arrowHeight;
    TileRenderer.drawObjectAt(g, 1320, upFrame, x, upY);
    TileRenderer.drawObjectAt(g, 1319, downFrame, x, downY);
    // A scrolling list gets a background bar along the whole track under the thumb. When
    // everything fits, only the full-length thumb in frame 0 is drawn.
    if (thumbFrame == 2) {
      drawBar(g, x, trackY, trackHeight, 1);
    }

    drawBar(g, x, thumbY, thumbHeight, thumbFrame);
    // Outlines the top, bottom and right sides of the slider, starting 2 px left of the arrows.
    if (framed) {
      TileRenderer.setPaletteColor(g, 46);
      x -= 2;
      int frameWidth = TileRenderer.getWidth(1323, 0) + 4;
      g.fillRect(x, y, frameWidth, 1);
      g.fillRect(x, y + height - 1, frameWidth, 1);
      g.fillRect(x + frameWidth, y, 1, height);
    }

  }

  /**
   * Draws a bar of any height from three tiles. The top cap and bottom cap are clipped to the bar,
   * and the middle tile is clipped to the gap between them.
   */
  private static void drawBar(Graphics2 g, int x, int y, int height, int frame) {
    int topHeight = TileRenderer.getHeight(1322, frame);
    int bottomHeight = TileRenderer.getHeight(1321, frame);
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    g.setClip(clipX, y, clipW, height);
    TileRenderer.drawObjectAt(g, 1322, frame, x, y);
    TileRenderer.drawObjectAt(g, 1321, frame, x, y + height - bottomHeight);
    int middleY = y + topHeight;
    g.setClip(clipX, middleY, clipW, height - (topHeight + bottomHeight));
    TileRenderer.drawObjectAt(g, 1323, frame, x, middleY);
    g.setClip(clipX, clipY, clipW, clipH);
  }

  private static int scrollbarWidth(){
    // The slider's middle tile width plus 6 px, matching the 3 px offset in drawSlider and its
    // outline.
    return TileRenderer.getWidth(1323, 0) + 6;
  }

  // Moves current towards target by (difference * factor >> shift), at least one step and never past the target
  protected static int approach(int current, int target, int factor, int shift){
    // For example, 0 toward 100 with factor 1 and shift 2 steps 25. At 99 the step rounds to 0 and
    // becomes the sign, 1. For 100 toward 0 with factor 3 and shift 1, the step −150 would
    // overshoot and is cut to −100.
    if(current != target){
      int difference;
      int step;
      if((step = (difference = target - current) * factor >> shift) == 0){
        step = FixedMath.sign(difference);
      } else if(difference <= 0 || current + step <= target){
        if(difference < 0 && current + step < target){
          step = difference;
        }
      } else {
        step = difference;
      }

      current += step;
    }

    return current;
  }

  /**
   * The outer frame starts at y −3 so its top border sits above the screen edge. The returned
   * value works out to height, e.g. 25 for height 25: inner 19, box 28, returns 25.
   */
  public final int drawRowBar(Graphics2 g, int x, int width, int height, int text) {
    GameScreen screen = this.display;
    int innerHeight = height - 3 - 3;
    int boxHeight = innerHeight + 6 + 3;
    drawFrameBox(g, x, -3, width, boxHeight);
    int innerWidth = width - 6;
    int innerX = x + (width - innerWidth >> 1);
    drawHeader(g, innerX, innerWidth, innerHeight);
    screen.drawImageText(text, 0, innerX + (innerWidth >> 1), 3 + (innerHeight >> 1) + 2, 3);
    return boxHeight - 3;
  }

  public final int drawRow(Graphics2 g, int width, int text) {
    // A 25 px bar at x 4, so it returns 25.
    return this.drawRowBar(g, 4, width, 25, text);
  }

  /**
   * Fixed layout: a 47 px frame from y −3 with a header and a 16 px panel under it. It returns 44,
   * the part below the screen top. A subtitle of -1 leaves the panel empty.
   */
  public final int drawButtons(Graphics2 g, int x, int width, int title, int subtitle) {
    GameScreen screen = this.display;
    drawFrameBox(g, x, -3, width, 47);
    int innerWidth = width - 6;
    int innerX = x + (width - innerWidth >> 1);
    drawHeader(g, innerX, innerWidth, 19);
    screen.drawImageText(title, 0, innerX + (innerWidth >> 1), 14, 3);
    drawPanel(g, innerX, 25, innerWidth, 16);
    if (subtitle != -1) {
      screen.drawImageText(subtitle, 1, innerX + (innerWidth >> 1), 34, 3);
    }

    return 44;
  }

  public final void drawCharacterIcon(Graphics2 g, int x, int y){
    // Draws the icon for id 0, unhighlighted, on layer 0.
    this.drawIcon(g, x, y, 0, false, 0);
  }
}
