package unnamed;

/**
 * Menu scene whose onKey routes input by dialog flags first and by mode2 after.
 */
public final class MenuScene extends Scene implements Runnable {

	private int[] offsets = new int[10];
	private int mode2 = 0;
	private int count = 0;
	private int hoverIndex2 = -1;
	private int cursor;
	private byte mode;
	private boolean active;
	private int bitBuffer;
	private int boardY;
	private int width;
	private int height;
	private short blocks;
	private int dirFlags;
	private Thread thread;
	private int actionDelay;
	private int lastTick;
	private int index;
	public int[] buffer = new int[32];
	private boolean active2;
	private int cursorX;
	private Animation animA;
	private Animation activeSprite;
	private Animation animC;
	private int currentStyle;
	private int menuY;
	private int anchorX;
	private int anchorX2;
	private int anchorY;
	private short menuShown;
	private int attackCooldown;
	private int column;
	private Entity activeItem;
	private int cameraX;
	private int cameraY;
	private int baseX;
	private int baseY;
	private boolean flagC;
	private int hoverIndex;
	private Animation hoverTarget;
	private int attackDelay;
	private int healing;
	private boolean busy;
	private boolean leftHeld;
	private boolean ctrlHeld;
	private int kind;
	private int lowBound;
	private int lastSpeed;
	private int bestCost;
	private int lastVelocityX;
	private boolean atRest;
	private Unit animator;
	private boolean flagK;
	private boolean dragging;
	private boolean dropPending;
	private short dropIndex;
	private short[] bonusSprites;
	private short[] buttonsB;
	private short[] dropBounds;
	private Entity cachedTarget;
	private boolean dead;
	private short[] dialogButtons;
	private int subMode;
	private boolean fixedSouth;
	private boolean flagQ;
	private short[] buttonsC;
	private int stageIndex;
	private int actionTarget;
	private Entity pendingItem;
	private int actionPhase;
	private int modeParam;
	private int labelWidth;
	private int columnIndex;
	private int accessFlags;
	protected int baseOffset;
	private boolean flagR;
	private Animation[] sprites2;
	private int focusIndex;
	private int activeCount;
	private int[] columnBuffer;
	private DayPlanner model;
	private GameScene catalog;
	private int chosenIndex;
	private int targetY;
	private int actionPhase2;
	private int actionResult;
	private int state;
	private int mapState;
	private int climbState;
	private int buttonCount;
	private int highlightIndex;
	private int pageStep;
	private int[] pageCounts = new int[4];
	private int angleX;
	private int angleY;
	private int zoomLevel;
	private Animation primaryModel;
	private int angleAltX;
	private int angleAltY;
	private int barValue;
	private Animation extraSprite;
	private Animation colorModel;
	private Animation dialogBox;
	private byte[] byteBuffer;
	private int leftOffset;
	private int leftTrackCount;
	private short[] blockOffsets;
	private Animation blockModel;
	private Animation animA2;
	private Animation animB;
	private int barrierState;
	private int blockIndex;
	private int barrierDir;

	/**
	 * Routes one key event, in a fixed order. mode2 1 ignores all keys. Then come the wait and
	 * fade gates, then dead, the drag dialog, the fixedSouth dialog and the active2 overlay. Each
	 * of these takes the event whole before the mode2 switch sees it.
	 */
	public final void onKey(int held, int pressed) {

		if (mode2 == 1)return;
		// While waiting, keys still pass when anchorX is 2 or when dead or active2 is set.
		if (isWaiting() && anchorX != 2 && !dead && !active2) {
			return;
		}

		// switch to the queued state once the fade has finished
		if (owner.isFadeDone() && count != 0) {
			setState2(count);
			owner.setFadeOut();
			// Cleared so the queued state is applied only once. Zero means nothing is queued.
			count = 0;
			return;
		}

		else if (owner.isFading()) {
			return;
		}

        if (dead) {
            GameScreen game = owner;
            // An open game menu takes every key before the tool dialog does.
            if (game.getMenuMode() != -1){
                game.handleInput(held, pressed);
                return;
            }

            switch (subMode){

                case 0:{
                    if (matchesKeys(held,pressed, 0, 4)){
                        endTool();
                    }

                    else if (matchesKeys(held,pressed, 4128, 16)){
                        // Element 2 holds the focused row and rows start at element 5, so focus 1
                        // reads element 6.
                        int idx = 5 + dialogButtons[2];
                        dispatchOpcode(dialogButtons[idx]);
                    }

                    else
                        game.handleNavInput(dialogButtons, held);

                    break;
                }

                case 1:
                case 2:
                case 3:{
                    if (matchesKeys(held,pressed, 4128, 256)) {
                        // subMode 1 does not save and queues action 1. subMode 2 saves, then ends
                        // the tool. subMode 3 saves, then queues.
                        if (subMode != 1) {
                            game.saveProgress();
                        }
                        if (subMode != 2) {
                            queueAction(1, -1);
                        } else {
                            endTool();
                        }
                    }

                    else if (matchesKeys(held, pressed, 0, 516)) {
                        setToolMode(0);
                    }

                    break;
                }

                case 4:{
                    if (matchesKeys(held,pressed, 4128, 256)){
                        game.saveProgress();
                        queueState(4);
                    }

                    else if (matchesKeys(held, pressed, 0, 516)) {
                        setToolMode(0);
                    }

                    break;
                }

                default:
                    break;
            }
            return;
        }

		else if (!active && dragging) {

			//CLOSE DIALOG
			if(matchesKeys(held,pressed, 0, 4)){

			    resetBusy();

				// A sub-list is open. Cancel rebuilds the parent list first, then puts back the
				// saved element 4 and focus, and only then runs clampShortRecord on it.
				if(dropPending){
					model.collectPair(bonusSprites, buttonsB, dropBounds);

					bonusSprites[4] = blocks;
					dropPending = false;
					bonusSprites[2] = dropIndex;
					GameScreen.clampShortRecord(bonusSprites);
				}

				else{
					endDrag();
				}
				return;
			}

			else if(matchesKeys(held,pressed, 4128, 16)){
				int idx = 5 + bonusSprites[2];
                // In mode2 7 the row value itself is dispatched as an opcode and buttonsB is not
                // consulted.
                if (mode2 == 7){
                    dispatchOpcode(bonusSprites[idx]);
                    return;
                }
				// buttonsB runs parallel to bonusSprites and holds the action for each row. -4
				// closes, -3 removes cachedTarget then closes, and -2 opens a sub-list.
				short state = buttonsB[idx];
                if (state == -4) {
                	endDrag();
                	return;
                }
				else if (state == -3) {
					removeEntry(cachedTarget);
					endDrag();
					return;
				}

				else if (state == -2) {
					// Focus is saved before collectIdx rebuilds the arrays, so a later cancel can
					// restore it.
					dropIndex = bonusSprites[2];
					dropPending = true;
					short arg1 = bonusSprites[idx];
					model.collectIdx(bonusSprites, buttonsB, dropBounds, arg1);
					bonusSprites[4] = blocks;
					return;
				}

				else if (state == 154 || state == 152 || state == 155 || state == 153){
				    idx = 5 + bonusSprites[2];
				    state = buttonsB[idx];
				    short item = bonusSprites[idx];
				    // These two items open a filtered sub-list instead of acting. If element 0 of
				    // the rebuilt list is zero, pending moves are cleared and startWalk runs.
				    if (item == 336 || item == 335){
				        dropIndex = bonusSprites[2];
				        dropPending = true;
				        model.collectIdle(bonusSprites, buttonsB, state);
				        bonusSprites[4] = blocks;
                        if (bonusSprites[0] == 0){
                            clearPendingMoves();
                            startWalk(781, 780, 0);
                        }
                        return;
                    }
				    clearPendingMoves();
				    // Any other item acts at once. Each state branch looks up its argument its own
				    // way: here through the model, below through the catalog.
				    int arg1 = model.getCardIndex(item);
				    pushEntry(state, activeItem, arg1, 0);
				    return;
                }

                else if (state == 125){
				    idx = 5 + bonusSprites[2];
				    state = buttonsB[idx];
				    short item = bonusSprites[idx];
				    if (item == 311){
				        dropIndex = bonusSprites[2];
				        dropPending = true;
				        model.filterCardsA(bonusSprites, buttonsB, state);
				        bonusSprites[4] = blocks;
                        if (bonusSprites[0] == 0){
                            clearPendingMoves();
                            startWalk(806, 805, 0);
                        }
                        return;
                    }

                    clearPendingMoves();
                    int arg1 = catalog.getToolValue(item);
                    pushEntry(state, activeItem, arg1, 0);
                    return;
                }

                else if (state == 122){
                    idx = 5 + bonusSprites[2];
                    state = buttonsB[idx];
                    short item = bonusSprites[idx];
                    if (item == 1048){
                        dropIndex = bonusSprites[2];
                        dropPending = true;
                        model.filterCardsC(bonusSprites, buttonsB, state);
                        bonusSprites[4] = blocks;
                        if (bonusSprites[0] == 0){
                            clearPendingMoves();
                            startWalk(802, 801, 0);
                        }
                        return;
                    }

                    clearPendingMoves();
                    int arg1 = catalog.getItemTier(item);
                    pushEntry(state, activeItem, arg1, 0);
                    return;
                }

				else if (state == 123){
                    idx = 5 + bonusSprites[2];
                    state = buttonsB[idx];
                    short item = bonusSprites[idx];
                    if (item == 1049){
                        dropIndex = bonusSprites[2];
                        dropPending = true;
                        model.filterCardsD(bonusSprites, buttonsB, state);
                        bonusSprites[4] = blocks;
                        if (bonusSprites[0] == 0){
                            clearPendingMoves();
                            startWalk(804, 803, 0);
                        }
                        return;
                    }

                    clearPendingMoves();
                    int arg1 = catalog.getItemTier(item);
                    pushEntry(state, activeItem, arg1, 0);
                    return;
                }

                else if (state == 141){
                    idx = 5 + bonusSprites[2];
                    state = buttonsB[idx];
                    short item = bonusSprites[idx];
                    if (item == 327){
                        dropIndex = bonusSprites[2];
                        dropPending = true;
                        model.filterCardsB(bonusSprites, buttonsB, state);
                        bonusSprites[4] = blocks;
                        if (bonusSprites[0] == 0){
                            clearPendingMoves();
                            startWalk(802, 801, 0);
                        }
                        return;
                    }

                    clearPendingMoves();
                    int arg1 = catalog.getItemSlot(item);
                    pushEntry(state, activeItem, arg1, 0);
                    return;
                }

				else{
					// States with no special row handling push the action with argument 0.
					clearPendingMoves();
					pushEntry(state, activeItem, 0, 0);
					return;
				}
			}

			owner.handleNavInput(bonusSprites, held);

			return;

		}

		else if (!active && fixedSouth) {

			//CLOSE DIALOG
			if(matchesKeys(held,pressed, 0, 4)){
				// saveIfDirty runs before closeLetter.
				owner.saveIfDirty();
				closeLetter();
			}

			//PRESS DIALOG BUTTON
			else if(matchesKeys(held,pressed, 4128, 16)){
				int idx = 5 + buttonsC[2];
				dispatchOpcode(buttonsC[idx]);
			}

			//NAVIGATE MENU
			else{
				owner.handleNavInput(buttonsC, held);
			}

			return;
		}

		else if (active2){
		    //CLOSE DIALOG
            if (slots[0] != 1211 && slots[0] != 1212 && matchesKeys(held,pressed, 4128, 8)){
                active2 = false;
                updateMouseMode();
                return;
            }

            handleOverlayInput(held, pressed);
            return;
        }

		switch (mode2) {
            case 3: {
                if (matchesKeys(held,pressed, 4128, 256)){
                    owner.saveProgress();
                    queueState(2);
                }

                else if (matchesKeys(held,pressed, 524288, 512)){
                    queueState(2);
                }
                return;
            }

			case 5: {
                if (matchesKeys(held,pressed, 0, 5)) {
                    beginTool();
                }

                else if (matchesKeys(held,pressed, 0, 1024)){
				    prepareMenu();
                }

				else {
					setMoveFlags(held);

					if (matchesKeys(held,pressed, 4128, 16)) {
						processInteraction();
					}

                    // When both 2048 and 1024 match, 2048 wins and state 8 opens at phase 4 rather
                    // than 3.
                    if (matchesKeys(held,pressed, 2048, 0)) {
                        setState2(8);
                        setActionPhase(4);
                        flagQ = true;
                    }

                    else if (matchesKeys(held,pressed, 1024, 0)) {
                        setState2(8);
                        setActionPhase(3);
                        flagQ = true;
                    }
				}
				return;
			}

			case 6:
				return;

			case 7:
				switch (stageIndex) {
				    case 1:{
                        // No return follows, so movement and confirm are still handled in the same
                        // call after the state change.
                        if (matchesKeys(held,pressed, 0, 4)){
                            setState2(5);
                        }

                        setMoveFlags(held);
                        if (matchesKeys(held,pressed, 4128, 16)) {
                            processInteraction();
                        }
                        return;
                    }

					case 2: {
						if (matchesKeys(held,pressed, 0, 4)) {
							setState2(5);
							return;
						}

						if (matchesKeys(held,pressed, 4128, 16)){

							// The level index is kept in actionTarget for the cost checks here and
							// for placement in stage 5.
							int slot = getFocusedSlot();
							int levelIndex = catalog.getLevelIndex(slot);
							actionTarget = levelIndex;

                            if (!catalog.isTileBlocked(levelIndex)){
                                handleAction(8);
                            }
                            else {
                                // Blocked tiles need fatigue at least equal to the cost, so 5
                                // against 5 passes and 4 gets action 7. Otherwise action 4 or 3
                                // follows, depending on whether the base cost is positive.
                                int cost = catalog.getCost(actionTarget);
                                if (model.getFatigue() >= cost){
                                    if (catalog.getBaseCost(actionTarget) > 0){
                                        handleAction(4);
                                    }
                                    else{
                                        handleAction(3);
                                    }
                                }
                                else{
                                    handleAction(7);
                                }
                            }
						}

                        handleNav(held,pressed);
						return;
					}

					case 3:
					case 7:
					case 8:{
						if (matchesKeys(held,pressed, 4128, 12)){
						    handleAction(2);
						    return;
                        }
						break;
					}

					case 4:
					case 11:{
						setMoveFlags(held);

						// Read before the cancel branch clears pendingItem. Stage 11 relies on it
						// being set.
						final Entity pending = this.pendingItem;
						if (matchesKeys(held,pressed, 0, 4)) {
							clearHighlights();
							if (stageIndex == 11){
							    clearHighlights();
							    pending.updateBounds(true);
							    pending.unfreeze();
							    pendingItem = null;
							    handleAction(1);
							    return;
                            }

						    handleAction(2);
						    return;
						}

						if (matchesKeys(held,pressed, 4128, 2048) && activeItem != null) {
                            if (stageIndex == 11) {
                                final Entity target = this.activeItem;
                                if (target != null){
                                    // The pending item takes the target's position and direction,
                                    // and the catalog records it at the same place, before it
                                    // becomes the interaction target.
                                    pending.unfreeze();
                                    pending.moveTo(target.getX(), target.getY(), target.getDirection());
                                    pending.updateBounds(true);
                                    catalog.addObject(pending.getHandle(), target.getX(), target.getY(), target.getDirection());

                                    setInteractTarget(pending);
                                    pendingItem = null;
                                    clearHighlights();
                                    handleAction(1);
                                }
                                return;
                            }

                            handleAction(5);
						}
						return;
					}

					case 5:{
						if (matchesKeys(held,pressed, 4128, 256)) {
							final Entity target = this.activeItem;

							if (target != null) {
								// The cost is shown and deducted before placement. The result of
								// placeObject is passed on to createItem.
								int cost = catalog.getCost(actionTarget);
								showCostAt(target.getX(), target.getY(), cost);
								model.addFatigue(-cost);

								int placed = catalog.placeObject(actionTarget, target.getX(), target.getY(), target.getDirection());
								clearHighlights();
								setInteractTarget(createItem(actionTarget, target.getX(), target.getY(), target.getDirection(), placed));
								model.onCardUsed(actionTarget);
								handleAction(6);
							}
							return;
						}

						if( matchesKeys(held,pressed, 0, 516)) {
							handleAction(4);
						}

						return;
					}

					case 6:
						return;

					case 9:{

						if (matchesKeys(held,pressed, 4128, 256)) {
							// Type, position and handle are read before removeEntry and destroy
							// run. The position goes through the shared offsets array into baseX
							// and baseY.
							final int objType = activeItem.getOpcode();

							final int[] pos = offsets;
							activeItem.getPixelPos(pos);
							catalog.setActiveLevel(activeItem.getHandle());
							removeEntry(activeItem);
							activeItem.destroy();
							setInteractTarget((Entity)null);

							busy = true;
							baseX = pos[0];
							baseY = pos[1];

							int group = catalog.getGroupOf(objType);
							model.addFatigue(group);
							handleAction(1);
							return;
						}

						if (matchesKeys(held,pressed, 0, 516)) {
							handleAction(1);
						}

						return;
					}

					case 10:{
						// the confirm and cancel keys swap depending on whether key 8 is down
						int cancelFlags = ((owner.getPressedKeys() | owner.getHeldKeys()) & 8) != 0 ? 4128 : 0;
						int confirmFlags = cancelFlags == 0 ? 4128 : 0;
						if (matchesKeys(held,pressed, cancelFlags, 524)) {
							setState2(5);
						}
						if (matchesKeys(held,pressed, confirmFlags, 256)) {
							// The total value is read before clearObjects runs.
							model.addFatigue(-catalog.getTotalValue());
							catalog.clearObjects();
							handleAction(0);
							resetLayout();
							// Each releaseActive call must lower activeCount or this loop never
							// ends.
							while (activeCount > 0) {
								releaseActive();
							}
						}
						break;
					}

					default:
						break;
				}

				return;

			case 8:{
				DayPlanner model = this.model;

				// 3072 is 2048 | 1024, the two flags that open this state from mode 5.
				if (matchesKeys(held,pressed, 3072, 0)) {
				    setState2(5);
				    return;
                }

				// Phases 9 and 10 are handled before the common cancel, so cancel returns them to
				// phase 0 or 6 instead of 8.
				if (actionPhase == 9) {
					if (matchesKeys(held,pressed, 0, 4)) {
						setActionPhase(0);
						return;
					}
					int cards = model.getCardLength();

					if (matchesKeys(held,pressed, 32784, 0)) {
						// Steps back with wrap-around, so with 4 cards 0 goes to 3. getCardLength
						// must be above zero or the modulo throws ArithmeticException.
						modeParam = (modeParam + cards - 1) % cards;
						refreshLeft();
						refreshMeter();
					}

					else if (matchesKeys(held,pressed, 65600, 0)) {
						modeParam = (modeParam + 1) % cards;
						refreshRight();
						refreshMeter();
					}

					return;
				}

				else if (actionPhase == 10) {
					if (matchesKeys(held,pressed, 0, 4)) {
						setActionPhase(6);
						return;
					}

					handleNav(held,pressed);
					return;
				}

				// CANCEL
				if (matchesKeys(held,pressed, 0, 4)) {
					setActionPhase(8);
					return;
				}

				switch (actionPhase) {

					case 0:{
						handleNav(held,pressed);

						if (getHeldCount() > 0 && matchesKeys(held,pressed, 4128, 16)) {
							setActionPhase(9);
							return;
						}

						break;
					}

					case 3:{
						handleNav(held,pressed);

						// A pending card is released only when one exists and the model has a free
						// slot.
						if (model.getPendingCard() != -1 && model.hasFreeSlot() && matchesKeys(held,pressed, 4128, 8)) {
							model.releasePending();
							owner.loadRowText(561, cellWidth);
							updateMouseMode();
						}
						break;
					}

					case 4:
					case 5:{
						handleNav(held,pressed);
						break;
					}

					case 6: {

						if (handleNav(held,pressed)) {
							updateMouseMode();
						}

						// Phase 10 opens only for items that can be bought or sold.
						if (matchesKeys(held,pressed, 4128, 16)) {
							int itemId = currentItemId();
							if (catalog.canBuy(itemId) || catalog.canSell(itemId)) {
								setActionPhase(10);
							}
						}
						break;
					}

					default:
						break;
				}

				if (matchesKeys(held,pressed, 32784, 0)) {
					// Phases cycle through 0..6. Left from 0 gives 6, and right from 6 gives 0.
					--actionPhase;
					if (actionPhase < 0) {
						actionPhase = 6;
					}
					setActionPhase(actionPhase);

					stepBack();
				}

				else if (matchesKeys(held,pressed, 65600, 0)) {
					++actionPhase;
					if (actionPhase > 6) {
						actionPhase = 0;
					}
					setActionPhase(actionPhase);

					stepForward();
				}
				return;
			}

			case 9: {
				if (matchesKeys(held,pressed, 4128, 8)) {

					switch (menuY) {
						case 0:{
							setState2(5);
							break;
						}
						case 1: {
							beginAction(98);
							break;
						}
						case 2: {
							// The animator is cancelled only when it is running action 187.
							if (animator.getCurrentAction() == 187) {
								animator.cancel();
							}

							setState2(5);
							break;
						}

                        case 3:{
                            beginPaint(6, -1, -1);
                            break;
                        }

                        case 4:{
                            beginPaint(7, -1, -1);
                            break;
                        }

                        default:
                            break;
					}
				}

				return;
			}

			case 10: {
				// the confirm and cancel keys swap when nothing is selected
				int cancelFlags = accessFlags == -1 ? 4128 : 0;
				int confirmFlags = cancelFlags == 0 ? 4128 : 0;
                // The previous card and level are read before setLast replaces them, so the event
                // checks below compare old against new.
                int lastCard = model.getLastCard(0);
                int lastLevel = model.getLastLevel(0);
                int card = accessFlags;
                int level = baseOffset;
				if (matchesKeys(held,pressed, cancelFlags, 524)) {
					setState2(5);
					return;
				}

				if (matchesKeys(held,pressed, confirmFlags, 256)) {
                    model.setLast(card, level);

                    // Event 35 needs a real card change, and card -1 never triggers it. Event 78
                    // needs the same card at a higher level.
                    if (lastCard != card && card != -1) {
                        model.triggerEvent(35);
                    }

                    if (lastCard == card && lastLevel < level){
                        model.triggerEvent(78);
                    }

                    // Event 79 fires when the chosen level is the final step. With getStepCount 5
                    // that is level 4.
                    if (level == model.getStepCount(card) - 1){
                        model.triggerEvent(79);
                    }
				}

				return;
			}

			case 11: {
				if (matchesKeys(held,pressed, 4128, 12)) {
					if (model.hasNextStage()) {
						enterStage(model.getLastCard(0), model.getLastLevel(0) + 1, false);
						return;
					}
					// A next stage always takes priority over the deck draw. The draw happens only
					// when randomPercent returns below 15.
					if (GameScreen.randomPercent() < 15) {
						chosenIndex = model.drawDeckCard();
						// targetY and actionResult start at -1 for a fresh deck round.
						targetY = -1;
						actionResult = -1;
						setState2(18);
						setDeckPhase(0);
						return;
					}
					setState2(5);
				}
				return;
			}

			case 12: {
				if (matchesKeys(held,pressed, 4128, 8)) {
					setState2(5);
				}
				return;
			}

			case 13: {

				if (matchesKeys(held,pressed, 4128, 524)) {
					setState2(5);
				}

				else if (matchesKeys(held,pressed, 0, 256)) {
					model.setLast(-1, 0);

					flagR = true;
					updateMouseMode();
					showDialog(725, 390);
				}
				return;
			}

			case 14: {
				// The 196 mask returns to state 5 without releasing anything. The confirm key
				// first releases the pending card when a slot is free. Any other key is ignored.
				if (!matchesKeys(held,pressed, 0, 196)) {
					if (!matchesKeys(held,pressed, 4128, 8)) {
						return;
					}
					if (model.hasFreeSlot()) {
						model.releasePending();
					}
				}
				setState2(5);
				return;
			}

			case 15: {
				if (matchesKeys(held,pressed, 4128, 8)) {
					focusIndex = -1;
					setState2(5);
				}
				return;
			}

			case 16: {

			    if (matchesKeys(held,pressed, 0, 5)) {
			        beginTool();
                }

                else if (matchesKeys(held,pressed, 0, 64)) {
                    advanceStage(4);
                }

                else if (mapState == 1) {

			        switch (climbState){
			            case 0:{
			                int tier = buttonCount;
			                int level = highlightIndex;
			                if ((matchesKeys(held,pressed, 32784, 0)) && (level > 0)) {
			                    // level only moves left above 0 and right below tier - 1, so the
			                    // modulo never wraps. level stays in 0..tier-1, which must fit the
			                    // four entries of pageCounts.
			                    level = (level + tier - 1) % tier;
			                }
			                if ((matchesKeys(held,pressed, 65600, 0)) && (level < tier - 1)) {
			                    level = (level + 1) % tier;
			                }
			                if (matchesKeys(held,pressed, 4128, 0)){
                                // Confirm lowers this entry by pageStep, floored at zero. 3 with a
                                // step of 5 becomes 0.
                                int wave = Math.max(pageCounts[level] - pageStep, 0);
                                pageCounts[level] = wave;
			                }

			                highlightIndex = level;
			                break;
                        }

                        case 1:{
			                // Movement flags are only read while zoomLevel lies strictly between
			                // -16384 and 65536. Outside that window both are cleared.
			                if((zoomLevel > -16384) && zoomLevel < 65536){
			                    leftHeld = (held & 0x8010) != 0;
			                    ctrlHeld = (held & 0x10040) != 0;
                            }
                            else{
			                    leftHeld = false;
			                    ctrlHeld = false;
                            }

                            // 58982 is 65536 × 0.9 rounded down, so confirm only acts in the top
                            // tenth of the range. A miss reports failure and moves on to stage 8.
                            if (matchesKeys(held,pressed, 4128, 0) && zoomLevel >= 58982){
			                    if (isLeftInRange()){
			                        // On success zoomLevel is pinned to 65536, which also closes
			                        // the movement window above.
			                        angleX = angleY;
			                        primaryModel.setSequence(1337, 16);
			                        zoomLevel = 65536;
			                    }
			                    else{
			                        owner.notifyFailure();
			                        advanceStage(8);
                                }
                            }
			                break;
                        }

                        case 2:{
			                applyMoveFlags(held);

			                if (dialogBox.isLooping() && (matchesKeys(held,pressed, 4128, 0))){

			                    int totalTracks = leftTrackCount;
			                    // For example, with 4 tracks aligned is 32768. leftOffset 70000
			                    // lies in track 2 and snaps to 65536 + 16384 = 81920. Offsets at
			                    // or past 131072 clamp to the last track. leftTrackCount must be
			                    // above zero or the division throws ArithmeticException.
			                    int aligned = 131072 / totalTracks;

			                    // snap to the centre of the current track
			                    leftOffset = Math.min(leftOffset / aligned, totalTracks - 1) * aligned + (aligned >> 1);
			                    dialogBox.setSequence(1360, 16);
                            }

			                break;
                        }

                        case 3:{
			                applyMoveFlags(held);

                            // Skipped while 1325 is already the sequence, so repeated presses do
                            // not restart it.
                            if (animA2.index != 1325 && matchesKeys(held,pressed, 4128, 0)){
                                animA2.setSequence(1325, 16);
                            }

			                break;
                        }

                        case 4:{
			                // Same window and threshold as climbState 1, applied to barValue. A
			                // miss leads to stage 11.
			                if((barValue > -16384) && barValue < 65536){
			                    leftHeld = (held & 0x8010) != 0;
			                    ctrlHeld = (held & 0x10040) != 0;
                            }
                            else{
			                    leftHeld = false;
			                    ctrlHeld = false;
                            }

                            if (matchesKeys(held,pressed, 4128, 0) && barValue >= 58982){
			                    if (isRightInRange()){
			                        angleAltX = angleAltY;
			                        extraSprite.setSequence(1346, 16);
			                        barValue = 65536;
			                    }
			                    else{
			                        owner.notifyFailure();
                                    advanceStage(11);
                                }
                            }

                            break;
                        }

                        case 5:{
			                applyMoveFlags(held);

			                if (animB.index != 1354 && matchesKeys(held,pressed, 4128, 0)){
			                    animB.setSequence(1354, 16);
                            }

			                break;
                        }

                        case 6:{
			                applyMoveFlags(held);

			                if (blockModel.isLooping()) {
								if (matchesKeys(held,pressed, 32784, 0))
									seekRightTrack(-1);
								if (matchesKeys(held,pressed, 65600, 0))
									seekRightTrack(1);
							}

			                break;
                        }

                        default:
                            break;
                    }
                }
			    return;
            }

			case 17: {
				switch (barrierState) {
					case 0: {
						if (matchesKeys(held,pressed, 0, 4)) {
							setBarrierState(1);
							return;
						}
						// Moving the focus resets the chosen quantity to zero.
						if (handleNav(held,pressed)) {
							setBarrierDir(0);
							return;
						}
						// barrierDir is a signed quantity: positive buys, negative sells, and zero
						// does nothing here. total is quantity times price, so a sale gives a
						// negative total and addFatigue(-total) adds it back. For example, selling
						// 2 at 50 gives total -100 and adds 100, while buying 3 at 20 takes 60.
						if (matchesKeys(held,pressed, 4128, 12288) && barrierDir != 0) {
							int itemId = catalog.getShopItem(blockIndex, getFocusedSlot());
							int sellPrice = catalog.getSellPrice(itemId);
							if (model.hasFlag(34) && (catalog.getItemFlags(itemId) & 0x80) != 0) {
								// Integer quarter bonus, rounded down. 40 becomes 50, but 3 stays
								// 3 because 75 / 100 is 0.
								sellPrice += sellPrice * 25 / 100;
							}
							int total = barrierDir * (barrierDir > 0 ? catalog.getBuyPrice(itemId) : sellPrice);
							model.adjustStock(itemId, barrierDir);
							if (barrierDir > 0) {
								model.markBought(itemId);
							}
							model.addFatigue(-total);
							setBarrierDir(0);
							return;
						}
						if (matchesKeys(held,pressed, 32784, 0)) {
							setBarrierDir(barrierDir - 1);
							refreshLeft();
						}
						if (matchesKeys(held,pressed, 65600, 0)) {
							setBarrierDir(barrierDir + 1);
							refreshRight();
						}
						break;
					}

					default:
						break;
				}
				return;
			}

			case 18: {
					switch (actionPhase2) {
						case 0:{
							if (matchesKeys(held,pressed, 4128, 256)) {
								// The roll is kept in actionResult until phase 1 applies it.
								actionResult = model.rollChance(chosenIndex, true);
								setDeckPhase(1);
								return;
							}

							else if (matchesKeys(held,pressed, 0, 516)) {
								actionResult = model.rollChance(chosenIndex, false);
								setDeckPhase(1);
								return;
							}
							break;
						}

						case 1:{
							if (matchesKeys(held,pressed, 4128, 12)) {
								// The phase is set to 4 before the rolled result is applied.
								setDeckPhase(4);
								model.applyDeckAction(chosenIndex, actionResult);
								return;
							}
							break;
						}

						case 2:{
							if (matchesKeys(held,pressed, 4128, 8)) {
								int mark = model.getDeckMark(chosenIndex);
								// Bit 8 takes precedence over 0x10. With neither set, no action is
								// sent.
								if ((mark & 8) != 0) {
									sendAction((byte) 6);
								}
								else if ((mark & 0x10) != 0) {
									sendAction((byte) 7);
								}
								setDeckPhase(4);
								return;
							}
							break;
						}

						case 3:{
							if (matchesKeys(held,pressed, 4128, 8)) {
								model.resetDeck(chosenIndex);
								setDeckPhase(4);
							}
							break;
						}

						default:
							break;
					}

				return;
			}

			case 19: {
				switch (state) {
					case 3:
						if (matchesKeys(held,pressed, 4128, 8)) {
							// Only state 3 reacts here.
							setState(4);
						}
						return;
					default:
						return;
				}
			}

			default:
				break;
        }
		return;

	}
}
