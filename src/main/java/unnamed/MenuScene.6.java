package unnamed;

public final class MenuScene extends Scene implements Runnable {

	/** Reusable output buffer for positions and anchors. */
	private int[] offsets = new int[10];

	/** Current scene mode; 5 is the normal play mode. */
	private int mode2 = 0;

	private int stateTicks = 0;

	private int count = 0;
	private int depth = 0;
	private int hoverIndex2 = -1;
	private int subState;
	private byte mode;
	private boolean active;
	/** Vertical space taken above the bottom bar. */
	private int bitBuffer;
	private int count2;
	/** Horizontal search range for targets, in pixels. */
	private int width;
	/** Vertical search range for targets, in pixels. */
	private int height;
	private short textId;
	private int ticks;
	private Thread thread;
	private int lastTime;
	private int elapsed;
	private int frameDelay;
	public int[] timers = new int[32];
	public int[] timerLimits = new int[32];
	/** Set while a tip popup is open. */
	private boolean active2;
	private int status;
	private Animation animA;
	private Animation activeSprite;
	private Animation animC;
	private int currentStyle;
	private int menuY;
	private int anchorX;
	private int anchorX2;
	private int anchorY;
	/** First text of the scrolling banner, or -1 when no banner is shown. */
	private short menuShown;
	/** Second text of the scrolling banner, or -1 for none. */
	private short menuIndex;
	/** Time the banner has been shown. */
	private int attackCooldown;
	/** Scroll offset of the banner (16.16 fixed point). */
	private int bufferY;
	/** Total scroll distance of the banner (16.16 fixed point). */
	private int column;
	private Entity activeItem;

	/** Cursor position (16.16 fixed point). */
	private int cameraX;
	private int cameraY;
	/** Position the cursor moves toward (16.16 fixed point). */
	private int baseX;
	private int baseY;
	/** True when the cursor has reached its target. */
	private boolean flagC;
	private int hoverIndex;
	private Animation hoverTarget;

	/** Time left before the cursor may move freely again. */
	private int attackDelay;
	/** Flag an entity must have to be targeted. */
	private int healing;
	/** True while the cursor moves on its own toward the target. */
	private boolean busy;
	/** Movement keys: left (-X), right (+X), down (+Y), up (-Y). */
	private boolean leftHeld;
	private boolean ctrlHeld;
	private boolean downHeld;
	private boolean hasHandler;
	/** Clamped camera target (16.16 fixed point). */
	private int kind;
	private int lowBound;
	private int lastSpeed;
	/** Entity the camera follows, or null. */
	private Entity activeItem2;
	private boolean cancelled;
	private Unit animator;
	private boolean animating;
	private boolean dragging;
	private boolean lockKeys;
	private short[] bonusSprites;
	private short[] buttonsB;
	private short[] dropBounds;
	private Entity cachedTarget;
	private boolean dead;
	private boolean fixedSouth;
	private int phase;
	private int selectedTrait;
	private Animation[] sprites2;
	private DayPlanner model;
	private GameScene catalog;
	private int pendingEmote;
	private int currentMode;
	private Animation listener;
	private int state;
	private byte[] blockSigns;
	private int barSize;
	private boolean disabled = false;

	/**
	 * Shows the given tip once, if tips are enabled.
	 */
	public final void showTip(byte tip) {
		GameScreen screen;
		// The tip is marked seen before the enabled check, so a tip raised while tips are off is
		// still used up and never appears later.
		if ((screen = this.owner).hasSeenTip(tip)) {
			return;
		}
		screen.markTipSeen(tip);
		if (!screen.tipsEnabled()) {
			return;
		}
		int titleId;
		int bodyId;
		switch (tip) {
		case 1:
			titleId = 76;
			bodyId = 77;
			break;
		case 2:
			titleId = 78;
			bodyId = 1267;
			break;
		case 3:
			titleId = 80;
			bodyId = 1268;
			break;
		case 4:
			titleId = 82;
			bodyId = 1272;
			break;
		case 5:
			titleId = 84;
			bodyId = 1266;
			break;
		case 6:
			titleId = 515;
			bodyId = 86;
			break;
		case 7:
			titleId = 529;
			bodyId = 90;
			break;
		case 8:
			titleId = 522;
			bodyId = 87;
			break;
		case 9:
			titleId = 508;
			bodyId = 88;
			break;
		case 10:
			titleId = 1222;
			bodyId = 1054;
			break;
		case 11:
			titleId = 428;
			bodyId = 91;
			break;
		case 12:
			titleId = 431;
			bodyId = 92;
			break;
		case 13:
			titleId = 432;
			bodyId = 93;
			break;
		case 14:
			titleId = 437;
			bodyId = 94;
			break;
		case 15:
			titleId = 436;
			bodyId = 95;
			break;
		case 16:
			titleId = 438;
			bodyId = 96;
			break;
		case 17:
			titleId = 991;
			bodyId = 1269;
			break;
		case 18:
			titleId = 1052;
			bodyId = 1271;
			break;
		case 19:
			titleId = 97;
			bodyId = 1273;
			break;
		default:
			titleId = 1211;
			bodyId = 1214;
			break;
		}
		clearPendingMoves();
		showMessage(bodyId, titleId);
		// Setting this makes needsRedraw true until the popup closes.
		active2 = true;
		openPopup();
	}

	public final int getStatus() {
		return status;
	}

	/**
	 * Returns false only in play mode with no popup open and neither
	 * blocking flag set.
	 */
	private boolean needsRedraw() {
		// While this is true, the three HUD animations below stop advancing.
		return !(!dead && !fixedSouth && !active2 && mode2 == 5);
	}

	/**
	 * Advances the HUD animations by {@code dt} milliseconds.
	 */
	private void refreshSprites(int dt) {
		animA.advance(dt);
		int prevPush = model.getFatigue();
		currentStyle = approach(currentStyle, prevPush, dt, 9);
		if (!needsRedraw()) {
			animC.advance(dt);
			activeSprite.advance(dt);
			listener.advance(dt);
		}
		if (this.mode2 != 5 || fixedSouth || dead) {
			return;
		}
		DayPlanner _model = model;
		for (int i = 0; i < sprites2.length; i++) {
			int card = _model.getSlotCard(i);
			Animation anim = sprites2[i];

			anim.advance(dt);

			// Restart the looping sequence once the current one has finished
			if (!anim.isPlaying() && (anim.index == 1311 || card != -1)) {
				anim.setSequence(1310, 20);
			}
		}
	}

	private void drawStatusBar2(Graphics2 graphics) {
		GameScreen owner = this.owner;
		DayPlanner model = this.model;
		int[] offsets = this.offsets;
		int centerX = owner.getCenterX();
		int barY = owner.display.getHeight() - 34;
		if (mode2 != 16 && mode2 != 7 && currentSpriteId() == -1) {
			Graphics2 g2 = graphics;
			MenuScene self = this;
			GameScreen screen = this.owner;
			DayPlanner plan = self.model;
			// Rows start above the 34 px bar and bitBuffer, and above the banner while it shows.
			// Each shown slot moves the next row up 12 px.
			int rowY = screen.display.getHeight() - 34 - self.bitBuffer;
			if (self.menuShown != -1) {
				rowY -= TileRenderer.getHeight(1416, 0);
			}

			for (int slot = 0; slot < 16; ++slot) {
				int card;
				if ((card = plan.getSlotValue(slot)) != -1) {
					int label = plan.getRank2(card);
					int cost;
					// Cards with bit 16 of their cost are not listed; bit 1 picks which sprite is
					// drawn.
					if (((cost = plan.getCardCost(card)) & 16) == 0) {
						int textW = screen.measureTextId(label, 1);
						TileRenderer.setPaletteColor(g2, 92);
						g2.fillArc(0, rowY - 12, textW + 8 + 4, 12);
						((cost & 1) == 0 ? self.animC : self.activeSprite).draw(g2, 0, rowY - 1, false);
						screen.drawImageText(label, 1, 8, rowY + 1, 36);
						rowY -= 12;
					}
				}
			}
		}

		TileRenderer.drawObjectAt(graphics, 1309, 0, centerX, barY);
		if (menuShown != -1) {
			Graphics2 g2 = graphics;
			MenuScene self = this;
			GameScreen screen = this.owner;
			int bannerH = TileRenderer.getHeight(1416, 0);
			int bannerY = screen.display.getHeight() - 34 - self.bitBuffer - bannerH;
			int[] anchor = self.offsets;
			TileRenderer.getAnchor(anchor, 1416, 0, 0);
			int textX = 0 + anchor[0];
			int textY = bannerY + anchor[1];
			TileRenderer.drawObjectAt(g2, 1416, 0, 0, bannerY);
			// Blink during the first second, then stay visible
			if (self.attackCooldown >= 1000 || (attackCooldown & 511) <= 255) {
				int scrolledX = textX - (bufferY >> 16);
				screen.drawImageText(menuShown, 1, scrolledX, textY, 20);
				if (menuIndex != -1) {
					// This 5 px gap matches the 5 added to the scroll distance in
					// setPendingTarget.
					int secondX = scrolledX + screen.measureTextId(menuShown, 1) + 5;
					screen.drawImageText(menuIndex, 1, secondX, textY, 20);
				}
			}
		}

		TileRenderer.getAnchor(offsets, 1309, 0);
		int baseLeft = centerX + offsets[0];
		int baseTop = barY + offsets[1];

		// Four slot sprites, 16 pixels apart
		for (int slot = 0; slot < 4; slot++) {
			int slotX = baseLeft + slot * 16;
			Animation anim = this.sprites2[slot];
			if (anim.isPlaying()) {
				TileRenderer.drawPlaced(graphics, anim, slotX, baseTop);
			}
		}

		TileRenderer.getAnchor(offsets, 1309, 1);
		int left = centerX + offsets[0] - 8;
		int iconY = barY + offsets[1] + (offsets[3] >> 1);

		// Icons are placed from the right edge toward the left
		int iconX = left + offsets[2];
		int itemCount = model.getBucketCount();
		// Both loops share iconX and stop once it reaches left, so icons beyond the space are
		// dropped.
		for (int item = 0; item < itemCount && iconX > left; item++) {
			// Resource values are 16.16: 2293760 is 35 << 16 and 4259840 is 65 << 16. Low values
			// show their rate icon first, then high values their limit icon.
			if (model.getResourceValue(item) < 2293760) {
				TileRenderer.drawObjectAt(graphics, model.getPenaltyRate(item), 0, iconX, iconY);
				iconX -= 16;
			}
		}
		for (int item = 0; item < itemCount && iconX > left; item++) {
			if (model.getResourceValue(item) > 4259840) {
				TileRenderer.drawObjectAt(graphics, model.getPenaltyLimit(item), 0, iconX, iconY);
				iconX -= 16;
			}
		}
	}

	/**
	 * Draws the centered bar that fills left or right from the middle
	 * according to the sign and size of {@code pendingEmote}.
	 */
	private void drawDragBar(Graphics2 graphics) {
		GameScreen owner;
		int screenWidth = (owner = this.owner).display.getWidth();
		int half = screenWidth >> 1;
		int y = owner.display.getHeight() - 34;
		TileRenderer.drawObjectAt(graphics, 1308, 0, half, y);
		int negative = (pendingEmote < 0 ? 1 : 0);
		// The integer part is taken before abs, so a small negative value such as -0x8000 still
		// gives magnitude 1.
		int magnitude = Math.abs(pendingEmote >> 16);
		// Bar width in pixels, scaled by magnitude percentage
		int barW = TileRenderer.getWidth(1306, 0) * magnitude / 100;
		int barX = half + (negative != 0 ? -barW : 0);
		int savedW = graphics.getClipWidth();
		int savedH = graphics.getClipHeight();
		int savedY = graphics.getClipY();
		int savedX = graphics.getClipX();
		// The bar is trimmed so it never extends past either screen edge.
		if (barX < 0) {
			barW += barX;
			barX = 0;
		}
		int overflow;
		if ((overflow = (barX + barW) - (screenWidth)) > 0) {
			barW -= overflow;
		}
		graphics.drawRegion(barX, savedH, barW, savedX);
		TileRenderer.drawObjectAt(graphics, (negative != 0 ? 1307 : 1306), 0, half, y);
		graphics.drawRegion(savedW, savedH, savedY, savedX);
		drawSeparator(graphics, half, y + 9);
	}

	public final void walkTo(int x, int y) {
		startWalk(x, y, 0);
	}

	public final void startWalk(int x, int y, int w) {
		this.menuY = w;
		beginMove(x, y);
		setState2(9);
	}

	/** Returns {@code true} while a wait mode is active. */
	public final boolean isWaiting() {
		// A nonzero anchorX means setState3 has put a wait mode in place; state 0 ends it.
		if (anchorX != 0) {
			return true;
		}
		return false;
	}

	public final void resetState() {
		clearPendingMoves();
		anchorX2 = animator.getOpcode();
		setState3(1);
	}

	private void setState3(int state) {
		this.anchorX = state;
		switch (state) {
		case 0:
			anchorY = 0;
			return;
		case 1:
			model.resetIdle();
			anchorY = 0;
			return;
		case 2:
			anchorY = 1000;
			return;
		case 3:
			anchorY = 1000;
			break;
		default:
			break;
		}
	}

	private void selectOption(boolean onTick) {
		int idx1;
		if ((idx1 = model.getSlotCount(0, 0)) != -1) {
			int idx2 = model.getSlotCount(0, 1);
			// The stored slot value is one-based; idx2 + 1 at the check below therefore means the
			// last task slot.
			idx2--;
			int found = -1;
			// There is no break, so the last matching opcode wins.
			for (int k = 0; k < model.slotOpcodes[idx1][idx2].length; k++) {
				if (animator.getOpcode() == model.slotOpcodes[idx1][idx2][k]) {
					found = k;
				}
			}
			if (found != -1) {
				flushBlocks();
				int pos = 240;
				if ((idx2 + 1) == model.taskSlotCounts[idx1].length && (model.getStateFlags(0) & 32) != 0) {
					// A deadline earlier in the day than now wraps past midnight. With a deadline
					// of 60 and now at 1380, -1320 + 1440 gives 120 minutes.
					pos = model.taskDeadlines[idx1] - model.getMinuteOfDay();
					if (pos < 0) {
						pos += 24 * 60;
					}
				}
				int slotCount = model.getSlotCount(0, 4);
				// Whole hours of the rest period: 240 minutes gives 4 steps, or 1 when not on
				// tick.
				int steps = (pos / 60);
				if (!onTick) {
					steps /= 4;
				}
				model.setSlotCount(0, 4, slotCount + steps);
				model.applyRest(pos);
				model.setPendingStep(model.slotAlts[idx1][idx2][found]);
				if (idx1 == 0 && GameScreen.randomPercent() < 25) {
					// -6553600 is -100 << 16, subtracted from resource 3 on one in four rests when
					// idx1 is 0.
					model.addResource(3, -6553600);
				}
			}
		}
	}

	private void handleState() {
		switch (anchorX2) {
		default:
			break;
		case 6:
			if (isModeZero() && catalog.getSelectedTile() == 0) {
				interactWith(animator);
				currentMode = 120;
				model.resetIdle();
				Unit[] units = getSprites();
				for (int i = 0; i < units.length; ++i) {
					Unit unit;
					// The animator is kept. Other units are removed when their card rank is
					// nonzero and otherwise have their action reset.
					if ((unit = units[i]) != animator) {
						if (model.getCardRank2(unit.getSlotNumber()) != 0) {
							unit.remove();
						} else {
							unit.setAction(0, null);
						}
					}
				}
				return;
			} else {
				owner.setPendingItem(0);
				MenuScene self = this;
				this.depth = 2;
				self.hoverIndex2 = 96;
				self.setState2(2);
			}
			break;
		case 135:
		case 177:
			model.setTimeLimit(animator.getTimeValue() - 15);
			return;
		case 158:
		case 159:
			Entity[] items = getItems();

			for (int i = 0; i < items.length; ++i) {
				items[i].remove();
			}

			catalog.buildScene(0);
			return;
		case 187:
			model.applyNightRest();
			flushBlocks();
			animator.tickNow();
			return;
		case 191:
		case 192:
		case 193:
		case 194:
		case 198:
		case 199:
		case 200:
		case 201:
		case 230:
		case 231:
		case 232:
		case 233:
			selectOption(true);
			animator.tickNow();
			return;
		}
	}

	/**
	 * Shows the scrolling banner with the given texts.
	 *
	 * @param first first text (string ID)
	 * @param second second text (string ID, -1 for none)
	 */
	public final void setPendingTarget(int first, int second) {
		GameScreen owner = this.owner;
		menuShown = (short) first;
		menuIndex = (short) second;
		attackCooldown = 0;
		bufferY = 0;
		// Scroll distance is the first text's width plus 5 pixels, in 16.16. With a 40 px first
		// text and a 30 px second text it totals (40 + 5 + 5 + 30) << 16 = 80 << 16.
		column = (owner.measureTextId(first, 1) << 16) + 327680;
		if (second != -1) {
			column += (5 + owner.measureTextId(second, 1)) << 16;
		}
	}

	/**
	 * Hides the banner if it currently shows the given text.
	 */
	private void clearTarget(int text) {
		if (menuShown == text) {
			menuShown = -1;
		}
	}

	/** Returns {@code true} if the banner is currently shown. */
	private boolean hasTargetPlace() {
		if (menuShown != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Advances the banner: after two seconds it scrolls, and it is hidden
	 * once it has scrolled its full width.
	 */
	private void tickTarget(int dt) {
		if (menuShown != -1) {
			attackCooldown += dt;
			// For the first 2000 ms the banner holds still. It is hidden only after bufferY passes
			// column, so the last frame is drawn fully scrolled.
			if (attackCooldown > 2000) {
				if (bufferY > column) {
					menuShown = -1;
					menuIndex = -1;
					return;
				}
				// 3276 is about 0.05 in 16.16, so the banner scrolls about 50 px per second; dt =
				// 20 adds 65520, just under one pixel.
				bufferY += dt * 3276;
			}
		}
	}

	private void clearMoveFlags() {
		leftHeld = false;
		ctrlHeld = false;
		downHeld = false;
		hasHandler = false;
		owner.clearKeyState();
		owner.resetTouch();
	}

	/**
	 * Updates movement flags from the key mask; any movement key
	 * drops the followed entity.
	 */
	private void setMoveFlags(int keys) {
		applyMoveFlags(keys);
		// 0x1e3de is exactly the union of the four masks in applyMoveFlags (0x8092 | 0x10248 |
		// 0x200e | 0x4380), so any direction key drops the followed entity.
		if ((keys & 0x1e3de) != 0) {
			clearWalkTarget();
		}
	}

	private void applyMoveFlags(int keys) {
		leftHeld = (keys & 0x8092) != 0;
		ctrlHeld = (keys & 0x10248) != 0;
		hasHandler = (keys & 0x200e) != 0;
		downHeld = (keys & 0x4380) != 0;
	}

	/**
	 * Acts on the entity under the cursor, or, in play mode, on the
	 * walkable tile under it.
	 */
	private void processInteraction() {
		clearWalkTarget();
		Entity item;
		// Without an entity, or before the cursor arrives, the only action is a walk order to the
		// tile, and only in play mode.
		if ((item = this.activeItem) == null || !flagC) {
			if (this.mode2 == 5 && flagC) {
				GameScene catalog = this.catalog;
				int tx = catalog.isoX(cameraX, cameraY);
				int ty = catalog.isoY(cameraX, cameraY);
				if (this.catalog.isWalkable(tx, ty)) {
					pushEntry(118, null, tx, ty);
				}
			}
			return;
		}
		beginDrag(item);
		return;
	}

	/**
	 * Draws the cursor and, when it rests on an entity, a label box with
	 * the entity's name.
	 */
	private void drawSelection(Graphics2 graphics) {
		if (phase == 6) {
			return;
		}
		if (state == 1) {
			return;
		}
		GameScreen owner = this.owner;
		GameScene catalog = this.catalog;
		int x = cameraX;
		int y = cameraY;
		int screenX = (x >> 16) + catalog.getScreenOffsetX();
		int screenY = (y >> 16) + catalog.getScreenOffsetY();

		TileRenderer.drawPlaced(graphics, hoverTarget, screenX, screenY);

		int range;
		// The label appears only for the first 1000 ms the cursor rests on the entity, and not
		// when the value is 4.
		if (flagC && activeItem != null && hoverIndex < 1000 && (range = activeItem.getRange()) != 4) {
			int textW = owner.measureTextId(range, 1);
			int boxH = owner.getImageWidth() - 2 + 2 + 2;
			int boxW = textW + 3 + 3;
			// The box's right edge sits 25 px right of the cursor, pushed in so it starts no
			// further left than 0.
			int boxX = Math.max(0, (screenX + 25) - boxW);
			int boxY;
			if ((boxY = ((screenY - 15) - boxH)) < 0) {
				boxY = 0;
			}
			TileRenderer.setPaletteColor(graphics, 46);
			graphics.fillRect(boxX, boxY, boxW, boxH);
			TileRenderer.setPaletteColor(graphics, 92);
			graphics.fillArc(boxX + 1, boxY + 1, boxW - 1, boxH - 1);
			owner.drawImageText(range, 1, (boxX + 3) + ((textW >> 1)), boxY + 2, 17);
		}
	}

	/**
	 * Moves the cursor: toward its target while {@code busy}, otherwise by
	 * the held direction keys, clamped to the map.
	 */
	private void updatePosition(int dt) {
		if (isWaiting()) {
			return;
		}
		MenuScene self;
		if (!(self = this).dead && !self.disabled) {
			int panX;
			int panY;

			if (!self.busy) {
				int dirX = (self.ctrlHeld ? 65536 : 0) + (self.leftHeld ? -65536 : 0);
				int dirY = (self.downHeld ? 65536 : 0) + (self.hasHandler ? -65536 : 0);
				if (dirX != 0 || dirY != 0) {
					self.findNearTarget(FixedMath.atan2(dirY, dirX), false);
				}
			}

			if (self.busy) {
				if (self.activeItem != null) {
					// Follow the moving target
					int[] offs = self.offsets;
					self.activeItem.getPixelPos(offs);
					self.baseX = offs[0];
					self.baseY = offs[1];
				}
				// 19660 is about 0.3 in 16.16, so the cursor glides about 0.3 px per ms; dt = 20
				// gives about 6 px.
				int step = dt * 19660;
				// Differences are shifted down by 8 before hypot to keep them from overflowing.
				// dist is therefore 8 bits short of 16.16, and it is shifted back up for the
				// compare.
				int diffX = (self.baseX - self.cameraX) >> 8;
				int diffY = (self.baseY - self.cameraY) >> 8;
				int dist = FixedMath.hypot(diffX, diffY);
				// Snapping when the step covers the remaining distance stops the cursor
				// overshooting. It also avoids dividing by a zero dist.
				if (step >= (dist << 8)) {
					self.cameraX = self.baseX;
					self.cameraY = self.baseY;
				} else {
					int ratio = FixedMath.divide(step, dist);
					self.cameraX += FixedMath.multiply(diffX, ratio);
					self.cameraY += FixedMath.multiply(diffY, ratio);
				}
				self.flagC = (self.cameraX == self.baseX && self.cameraY == self.baseY);
				if (self.busy && self.flagC) {
					self.busy = false;
				}
			} else if (self.attackDelay <= 0) {
				// Free movement by the direction keys
				panX = dt * ((self.ctrlHeld ? 13107 : 0) + (self.leftHeld ? -13107 : 0));
				panY = dt * ((self.downHeld ? 13107 : 0) + (self.hasHandler ? -13107 : 0));
				self.cameraX += panX;
				self.cameraY += panY;
				if (panX == 0 && panY == 0) {
					// With no key held and the cursor resting on an entity, it is pinned to that
					// entity's current position so it tracks movement.
					if (self.activeItem != null && self.flagC) {
						int[] offs = self.offsets;
						self.activeItem.getPixelPos(offs);
						self.baseX = offs[0];
						self.baseY = offs[1];
						self.cameraX = offs[0];
						self.cameraY = offs[1];
					}
				} else {
					self.activeItem = null;
					self.attackDelay = 0;
					TileLayer layer;
					// The map is tileWidth * 16 px wide and tileHeight * 8 px high. 960 * 1024 is
					// 15 << 16, a 15 px margin, so 40 tiles across gives a maximum of 625 px.
					int maxX = ((layer = self.catalog.getSceneBuffer()).tileWidth << 4 << 16) - 960 * 1024;
					int maxY = ((layer.tileHeight << 3) << 16) - 960 * 1024;
					self.cameraX = FixedMath.clamp(self.cameraX, 0, maxX);
					self.cameraY = FixedMath.clamp(self.cameraY, 0, maxY);
					self.baseX = self.cameraX;
					self.baseY = self.cameraY;
					self.flagC = true;
					self.hoverIndex = 0;
				}
			}

			if (self.flagC) {
				self.hoverIndex += dt;
			} else {
				self.hoverIndex = 0;
			}
		}

		// attackDelay counts down only while a target is set; free movement stays blocked until it
		// reaches 0.
		if (activeItem != null && attackDelay > 0) {
			attackDelay -= dt;
		}

		hoverTarget.setSequence(flagC && activeItem != null || (dragging || (mode2 == 7 && phase == 2)) ? 1284 : 1283, 4);
		hoverTarget.advance(dt);
	}

	/**
	 * Sets the entity the cursor moves to, or clears it when {@code null}.
	 */
	public final void setInteractTarget(Entity target) {
		this.activeItem = target;
		if (target != null) {
			int[] offs = this.offsets;
			target.getPixelPos(offs);
			baseX = offs[0];
			baseY = offs[1];
			busy = true;
			hoverIndex = 0;
		} else {
			baseX = cameraX;
			baseY = cameraY;
			busy = false;
		}
	}

	/**
	 * Sets the flag targets must have and drops the current target if it
	 * lacks it.
	 */
	private void setMoveMode(int flag) {
		healing = flag;
		if (activeItem == null || !activeItem.hasFlag(flag)) {
			setInteractTarget((Entity) null);
		}
	}

	/**
	 * Targets the nearest suitable entity in range that lies roughly in the
	 * given direction; with {@code wide}, the range is doubled and the
	 * direction is ignored.
	 */
	private void findNearTarget(int angle, boolean wide) {
		int j;
		int[] offs = this.offsets;
		Entity best = null;
		// 30 px in the 8.8 units hypot returns here, so nothing farther than 30 px is picked.
		int bestDist = 30 * 256;
		int curX = cameraX;
		int curY = cameraY;
		int heading = FixedMath.normalizeAngle(angle);
		Entity[] items;
		int length = (items = getItems()).length;
		int healingVal = healing;
		for (j = 0; j < length; ++j) {
			Entity candidate;
			(candidate = items[j]).getPixelPos(offs);
			int x = offs[0];
			int y = offs[1];
			int slot;
			// The animator is a candidate only when slot 0 has a value. Beyond that, slot 2 must
			// be non-positive, slot 0 must be nonzero, or neither isNearLimit nor isSimpleLoop may
			// hold.
			if (candidate != activeItem && candidate.hasFlag(healingVal)
					&& (candidate != animator || (slot = model.getSlotCount(0, 0)) != -1 && (model.getSlotCount(0, 2) <= 0 || slot != 0 || (!isNearLimit() && !isSimpleLoop())))) {
				int limX = width << 16;
				int limY = height << 16;
				// wide doubles both ranges: << 17 instead of << 16.
				if (wide) {
					limX = width << 17;
					limY = height << 17;
				}

				int dx = Math.abs(curX - x);
				int dy = Math.abs(curY - y);
				// A candidate exactly under the cursor is skipped, since its direction would be
				// undefined.
				if (dx <= limX && dy <= limY && (dx != 0 || dy != 0)) {
					int m = FixedMath.atan2(y - curY, x - curX);
					int dist;
					if ((wide || Math.abs(FixedMath.normalizeAngle(heading - m)) < 51472)
							&& (dist = FixedMath.hypot(curX - x >> 8, curY - y >> 8)) < bestDist) {
						best = candidate;
						bestDist = dist;
					}
				}
			}
		}
		if (best != null) {
			setInteractTarget(best);
			// A new target blocks free key movement for 200 ms, so a held key does not immediately
			// pull the cursor off it.
			attackDelay = 200;
		}
	}

	/**
	 * Targets the closest entity that has the current flag.
	 */
	private void findClosestTarget() {
		int j;
		int[] offs = this.offsets;
		Entity best = null;
		int bestDist = Integer.MAX_VALUE;
		int curX = cameraX;
		int curY = cameraY;
		Entity[] items;
		int length = (items = getItems()).length;
		int healingVal = healing;
		for (j = 0; j < length; ++j) {
			Entity candidate;
			(candidate = items[j]).getPixelPos(offs);
			int x = offs[0];
			int y = offs[1];
			int dist;
			if (candidate != activeItem && candidate.hasFlag(healingVal) && (dist = FixedMath.hypot(curX - x >> 8, curY - y >> 8)) < bestDist) {
				best = candidate;
				bestDist = dist;
			}
		}
		if (best != null) {
			setInteractTarget(best);
			attackDelay = 200;
		}
	}

	/**
	 * Computes the camera target from the followed entity or the cursor
	 * target, clamped to the map.
	 */
	private void computeScreenPos() {
		GameScene catalog = this.catalog;
		DayPlanner model = this.model;

		int x = baseX;
		int y = baseY;

		if (activeItem2 != null) {
			int[] offs = offsets;
			activeItem2.getPixelPos(offs);
			x = offs[0];
			y = offs[1];
		} else if (dragging || model.getFocusTime() != -1) {
			Entity cached = this.cachedTarget;
			// The cast is reached only after flag 16384 is confirmed on the entity.
			if (cached == null && activeItem != null && activeItem.hasFlag(16384) && ((Unit) activeItem).getSlotNumber() == model.getFocusTime()) {
				cached = activeItem;
			}

			if (cached != null) {
				// Shift by a quarter of the range, the side depending on the flag
				int off = width << 14;
				if (cached.hasFlag(16384)) {
					x -= off;
				} else {
					x += off;
				}
			}
		}

		// Clamp to camera boundaries
		TileLayer layer = catalog.getSceneBuffer();
		// The clamp keeps half the view inside the map. With a view 240 px wide, halfX is 120; on
		// a 640 px map x stays within 120..519 px.
		int halfX = catalog.getSizeX() >> 1;
		int halfY = catalog.getSizeY() >> 1;
		int minX = halfX << 16;
		int maxX = ((layer.tileWidth << 4) - halfX - 1) << 16;
		int minY = halfY << 16;
		int maxY = ((layer.tileHeight << 3) - halfY - 1) << 16;
		int clampX = FixedMath.clamp(x, minX, maxX);
		int clampY = FixedMath.clamp(y, minY, maxY);

		this.kind = clampX;
		this.lowBound = clampY;
	}

	/**
	 * Sets the entity the camera follows; ignored while dragging.
	 *
	 * @param target the entity to follow, or null to stop following
	 */
	public final void setWalkTarget(Entity target) {
		if (!dragging) {
			activeItem2 = target;
			activeItem = null;
			if (target == null) {
				// cancelled is set only when following is explicitly cleared. clearWalkTarget
				// resets it.
				cancelled = true;
			}
		}
	}

	/** Clears the followed entity and the cancel flag. */
	private void clearWalkTarget() {
		activeItem2 = null;
		cancelled = false;
	}

	/**
	 * Returns the entity the camera follows.
	 *
	 * @return the followed entity, or {@code null} if none
	 */
	public final Entity scrollbarWidth() {
		return activeItem2;
	}
}
