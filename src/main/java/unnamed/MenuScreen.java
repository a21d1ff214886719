/*
 * Runs the game's front-end menus as one state machine. The int state decides what draw, onKey,
 * onClick, onAction, onTouch and onEvent do, and setState runs each state's entry work: soft-key
 * actions, labels and model loads. onIndexChanged starts a visit either in state 1 or, for
 * transitions 4 and 5, straight in the selection list or the sound prompt. In state 1, onClick
 * re-arms a worker thread each frame, so run() takes one loading step per frame and finally
 * switches to loadMode. The splash (state 6) is a chain of timed phases that ends in the main menu
 * (7), and fade transitions go through scheduleState and are applied by onKey.
 */
package unnamed;

/**
 * run() is the body of the loading worker that onClick starts in state 1. The scene itself is the
 * Runnable and also the monitor the worker waits on.
 */
public final class MenuScreen extends Scene implements Runnable {
    // ── states ──────────────────────────────────────────────────────────────
    public int state = 1;
    /**
     * Target of a pending fade transition, with 0 meaning none. scheduleState writes it, and onKey
     * applies and clears it once the fade reports done.
     */
    private int queuedState = 0;
    /**
     * Arguments that setState passes to startScene when state 2 is entered. resetSelection sets
     * them to 2 and -1 before scheduling that state.
     */
    private int savedMode = 0, savedSub = -1;
    /**
     * State the worker switches to after loading. It is the transition given to onIndexChanged,
     * except that transitions 4 and 5 store 6. So when the list screen (4) and the sound prompt
     * (5) lead on through loading, the splash (6) follows.
     */
    private int loadMode;

    /**
     * Main-menu record, allocated in loading step 0 and filled by buildMainMenu. drawMainMenu
     * reads [0] as the entry count and [2] as the selected entry, and entry ids start at [5]. Its
     * 15 shorts leave room for the header and up to six entries.
     */
    private short[] menuData;
    /**
     * Loading step, 0 to 2, taken by run(). onIndexChanged resets it to 0, so every visit loads
     * again.
     */
    private int loadStep;
    private Thread worker;
    /**
     * Handshake between the frame thread, which writes 0, and the worker, which writes 1 and 2. It
     * is volatile so each side sees the other's writes without taking a lock.
     */
    private volatile int workState;
    private short[] selection;
    /**
     * Text effects drawn by drawList for the selection list, indexed like the entries appended to
     * selection.
     */
    private Effect[] items;
    /**
     * Animation clock for the splash and main menu. phase is the step, phaseTimer the milliseconds
     * spent in it and phaseLength its duration from setPhase. drawPanel and drawMainMenu turn
     * timer / length into 16.16 progress.
     */
    private int phase, phaseTimer, phaseLength;
    /**
     * Character preview animation and the overlay sprite drawn at its marker. selectCursorSprite
     * picks both from hint 0.
     */
    private Animation cursorAnim;
    private int cursorIcon;
    /**
     * Rows of the character options list in state 10, indexed by rowIndex. layoutRow and setOption
     * switch on these ids. 742 is the preset row, and 751, 754 and 748 are the rows that flagA,
     * flagB and flagC can disable.
     */
    private static final short[] ITEM_IDS = {
            742, 743, 745, 746, 747, 748, 749, 750, 751, 752, 753, 754, 755,
    };
    /**
     * Colour tables that loadSpriteSet fills as a source/replacement pair. refreshView hands both
     * to loadAllImagesBlocking to recolour the character images.
     */
    private int[] paletteA = new int[32], paletteB = new int[32];
    /**
     * Scroll arrows of the options list and the name entry. A press plays a short sequence, and
     * onClick brings back the idle sequence once that one stops playing.
     */
    private Animation upArrow, downArrow;
    /**
     * Options-screen state. optionSlot is the hint slot the current row writes (-1 for none),
     * cursorPos the picker position and rowIndex the list row. The scroll values and their targets
     * are 16.16 pixel offsets that onClick eases. paletteIndex selects swatch rows (-1 for sprite
     * rows), and the icon ids choose the picker sprites.
     */
    private int optionSlot, cursorPos, rowIndex, scrollY, targetScrollY, paletteIndex, scrollX, targetScrollX, pickerId,
            selectedIconId, unselectedIconId;
    /**
     * Availability of rows 751, 754 and 748. layoutRow steps over an unavailable row, and
     * drawOptions draws it with a different sprite.
     */
    private boolean flagA, flagB, flagC;
    /**
     * Inclusive range of picker positions for the current row, set by layoutRow. Keys and arrows
     * stop at these ends on every row except the preset row.
     */
    private int firstIndex, lastIndex;

    /**
     * Palette indices, top to bottom, for the banded options list column drawn through fillBands.
     */
    private static final int[] COLUMN_COLORS = {
            63, 39, 32, 31, 30, 31, 32, 39, 63
    };
    /**
     * Palette indices for the full-height bands of drawBar.
     */
    private static final int[] BAR_COLORS = {
            4, 89, 90, 91, 109, 111, 106, 113, 104, 110, 108, 98, 107, 99, 105
    };
    /**
     * Palette indices that drawBar paints over the lower part, on top of BAR_COLORS.
     */
    private static final int[] BAR_LOWER_COLORS = {
            72, 71, 70, 75, 74, 79, 76, 77, 80
    };
    /**
     * Letters cycled through in name entry. charIndex indexes this array, and handleText recovers
     * it from a stored char by subtracting 65, the code of 'A'.
     */
    private static final char[] LETTERS =
            {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U',
                    'V', 'W', 'X', 'Y', 'Z'};

    // name entry
    private boolean editing;
    /**
     * charPos is the position being edited in the name (0 to 7), and charIndex is the LETTERS
     * index of the letter at that position.
     */
    private int charPos, charIndex;
    /**
     * Letter index recorded for each of the eight positions as the cursor moves right. It is
     * cleared when a new name is started.
     */
    private int[] nameChars = new int[8];

    // settings
    private boolean inSubmenu;

    static {
        char[][] keypad =
                {
                        {'1'},
                        {'A', 'B', 'C', '2'},
                        {'D', 'E', 'F', '3'},
                        {'G', 'H', 'I', '4'},
                        {'J', 'K', 'L', '5'},
                        {'M', 'N', 'O', '6'},
                        {'P', 'Q', 'R', 'S', '7'},
                        {'T', 'U', 'V', '8'},
                        {'W', 'X', 'Y', 'Z', '9'},
                        {'0'},
                };
    }

    // ── constructor ─────────────────────────────────────────────────────────
    public MenuScreen(GameScreen game) {
        super(game);
        initLayout();
        // The arrows get no sequence until state 10 or 13 is entered. Those are the only states
        // whose onClick advances them.
        upArrow = new Animation();
        downArrow = new Animation();
        cursorAnim = new Animation();
        cursorAnim.reset();
    }

    // ── lifecycle ───────────────────────────────────────────────────────────

    public final void onIndexChanged(int transition) {
        // Called when the scene becomes current. transition chooses where the visit starts, and -1
        // means the main menu after loading. Colour mode and key state are reset before any state
        // is entered.
        display.setColorMode();
        display.clearKeyState();
        // The save list is built only on the first enter and reused after that. Its first five
        // shorts are the menu header, with [2] holding the current index and items starting at
        // [5]. That is why it has languageCount + 5 entries.
        if (selection == null) {
            int languageCount = display.getHeaderHandle();
            selection = new short[languageCount + 5];
            GameScreen.setShortRecord(selection, 3, display.getVisibleRows());
            items = new Effect[languageCount + 1];
            for (int i = 0; i < languageCount; i++) {
                GameScreen.appendShortRecord(selection, i);
                // Each entry's label is fetched once here and kept in items for drawList, so later
                // visits reuse both arrays.
                items[i] = Factory.getHeaderText(i, 0, null);
            }
            // A stored index of -1 keeps the default position. Any other value opens the list with
            // that entry selected.
            int language = display.getSaveSlot();
            if (language != -1)
                selection[2] = (short) language;
        }

        // -1 becomes 7, so an unspecified transition ends at the main menu once loading finishes.
        if (transition == -1) {
            transition = 7;
        }
        loadMode = transition;

        // Transitions 4 and 5 open their screen at once, without loading. The way out leads to
        // state 1: state 4 schedules 5 and state 5 schedules 1. Loading then ends in the splash
        // because loadMode is 6.
        if (transition == 4 || transition == 5) {
            loadMode = 6;
            setState(transition);
        } else {
            setState(1);
        }

        // Reset on every enter, so the worker starts again at step 0 the next time state 1 runs.
        loadStep = 0;
    }

    public final void run() {
        // Worker loop driving the loading steps. workState 0 means onClick() has asked for a step,
        // 1 means a step was taken and the loop waits for the next frame, and 2 ends the thread.
        // Because onClick() resets it to 0 every frame in state 1, at most one loading step runs
        // per frame.
        while (workState != 2) {
            // Any value other than 0 here is 1, because 2 ends the loop. The worker waits up to a
            // second, or until notified, and then checks again.
            if (workState != 0) {
                try {
                    synchronized (this) {
                        wait(1000);
                    }
                } catch (InterruptedException e) {
                }
                continue;
            }
            // The step is marked as taken before it runs, so the frame thread has to clear
            // workState again before another step can start.
            workState = 1;
            GameScreen g = display;
            // While a fade is running the step is skipped. workState stays 1, so the step is
            // retried on the next frame that re-arms it.
            if (g.isFading())
                continue;
            new StringBuffer().append("updateLoadingState: ").append(loadStep).toString();
            switch (loadStep) {
                case 0:
                    // Step 0 creates and fills the main-menu record, starts sound 1 and loads
                    // entry 2 if needed. It then restarts the incremental image load that step 1
                    // continues.
                    menuData = new short[15];
                    buildMainMenu(-1);
                    GameScreen.getSoundManager().add(1);
                    if (!Factory.isEntryLoaded(2))
                        Factory.loadEntry(2);
                    loadStep++;
                    g.restartImageLoad();
                    break;
                case 1:
                    // Step 1 repeats on later frames until loadAssets(4) reports completion. Only
                    // then is the localized model loaded and the step advanced.
                    if (g.loadNextImages(4)) {
                        ensureLocalizedModel();
                        loadStep++;
                    }
                    break;
                case 2:
                    // Setting 2 ends the loop after leaving state 1. setState(loadMode) runs on
                    // this worker thread, under the lock the update and render hold, so no frame
                    // sees state 1 and re-arms workState in between.
                    synchronized (GameSystem.lock) {
                        setState(loadMode);
                        workState = 2;
                    }
                    // Cached stream data is released after the final switch. The loop then exits
                    // because workState is 2.
                    ResourceStream.releaseCached();
                    break;
            }
        }
    }

    /**
     * Teardown for the scene. It releases image group 4, the locale models, sound and entry 2
     * acquired during loading and the splash, then asks for garbage collection.
     */
    public final void onLoad() {
        display.releaseImages(4, 768, -1);
        evictLocalizedModels();
        display.stopSound();
        GameScreen.getSoundManager().stop();
        if (Factory.isEntryLoaded(2))
            Factory.releaseEntry2Group();
        GameScreen.collectGarbage();
    }

    // ── rendering ───────────────────────────────────────────────────────────

    public final void draw(Graphics2 g) {
        // An open popup takes over drawing. Mode 5 is the selection list, drawn over plain
        // background 46 in state 4 and over the header otherwise. The game draws every other mode
        // over the header.
        GameScreen game = this.display;
        int overlay = game.getMenuMode();
        if (overlay != -1) {
            if (overlay == 5) {
                if (state == 4) {
                    drawBackground(g, 46);
                } else {
                    drawHeader(g);
                }
                drawList(g);
            } else {
                drawHeader(g);
                game.drawMenu(g);
                game.drawFrame(g);
            }
            return;
        }
        // States 16 to 19 are dialogs. Each draws the screen it covers (15, 10, 13 and 7
        // respectively), then the grid, the text from drawTop and the frame on top.
        switch (state) {
            case 1:
                game.drawPromo(g);
                break;
            case 4:
                drawBackground(g, 46);
                drawList(g);
                break;
            case 5:
                drawBackground(g, 46);
                drawTop(g);
                game.drawFrame(g);
                break;
            case 6:
                drawSplash(g);
                break;
            case 7:
                drawHeader(g);
                drawMainMenu(g);
                break;
            case 8:
                drawTitle(g);
                game.drawFrame(g);
                break;
            // State 9 draws only while the overlay is active. Once it closes, onClick returns to
            // state 7 on the next update.
            case 9:
                if (game.menuOverlay.isActive()) {
                    game.menuOverlay.draw(g);
                    return;
                }
                break;
            case 10:
                drawOptions(g);
                return;
            case 11:
                drawOptionsSelected(g, 19);
                break;
            case 12:
                drawOptionsSelected(g, 20);
                break;
            case 13:
                drawNameEntry(g);
                break;
            case 14:
            case 15:
                drawSettings(g);
                break;
            case 16:
                drawSettings(g);
                game.drawGrid(g);
                drawTop(g);
                game.drawFrame(g);
                break;
            case 17:
                drawOptions(g);
                game.drawGrid(g);
                drawTop(g);
                game.drawFrame(g);
                break;
            case 18:
                drawNameEntry(g);
                game.drawGrid(g);
                drawTop(g);
                game.drawFrame(g);
                break;
            case 19:
                drawHeader(g);
                drawMainMenu(g);
                game.drawGrid(g);
                drawTop(g);
                game.drawFrame(g);
                break;
        }
    }

    private void drawSplash(Graphics2 g) {
        // During every splash phase the whole screen is touch area 5.
        GameScreen.addTouchArea(5, 0, 0, display.display.getWidth(), display.display.getHeight());
        switch (phase) {
            case 0:
                // Phase 0 shows the plain background for 500 ms, then the title. The fade
                // arguments reduce to phaseLength - phaseTimer over 600, so drawFade's grey value
                // rises from 0 at 500 ms through 128 at 800 ms to 255 at 1100 ms.
                if (phaseTimer > 500) {
                    drawSplashTitle(g);
                    drawFade(g, phaseLength - 500 - (phaseTimer - 500), phaseLength - 500);
                    return;
                }
                drawBackground(g, 0);
                return;
            case 1:
                drawSplashTitle(g);
                return;
            case 2:
                // Phase 2 runs drawFade forwards, so over its 600 ms the grey value falls from 255
                // to 0.
                drawSplashTitle(g);
                drawFade(g, phaseTimer, phaseLength);
                return;
            case 3:
                drawBackground(g, 0);
                return;
            case 4: {
                // Each channel scales linearly with timer / length. Halfway through phase 4's 600
                // ms the colour is (84, 89, 112), and at the end it is (169, 178, 225).
                int timer = phaseTimer;
                int length = phaseLength;
                GameScreen game = this.display;
                // fade the background in towards its tint
                g.setColor(0xff000000 | timer * 169 / length << 16 | timer * 178 / length << 8 | timer * 225 / length);
                g.fillRect(0, 0, game.display.getWidth(), game.display.getHeight());
                return;
            }
            case 5:
                drawBackground(g, 60);
                return;
            case 6:
                drawBackground(g, 60);
                drawPanel(g);
                return;
            // Phases 6 to 10 draw the same way. The panel animates itself inside drawPanel
            // according to the phase.
            case 7:
            case 8:
            case 9:
            case 10:
                drawBackground(g, 60);
                drawPanel(g);
                return;
            case 11:
            case 12:
                drawPanel(g);
                return;
            case 13:
                drawPanel(g);
                drawMainMenu(g);
                return;
            // Phases 14 to 16 draw the menu, and drawMainMenu reads the same phase to animate the
            // banner, the entries and the bottom bar.
            case 14:
            case 15:
            case 16:
                drawHeader(g);
                drawMainMenu(g);
                break;
        }
    }

    /**
     * Shared by states 11 and 12, which differ only in the layout passed to drawBody. The avatar
     * is anchored at the right edge, 34 pixels above the bottom, and offset by its own marker.
     */
    private void drawOptionsSelected(Graphics2 g, int layout) {
        GameScreen game = this.display;
        drawBody(g, layout);
        drawAvatar(g, game.display.getWidth(), game.display.getHeight() - 34, true);
        game.drawFrame(g);
    }

    // ── input ───────────────────────────────────────────────────────────────

    public final void onKey(int keys, int action) {
        // Loading ignores keys. The worker moves the scene on by itself when it leaves state 1.
        if (state == 1)
            return;
        GameScreen g = display;
        // The first key after a scheduled fade has finished applies the queued state and starts
        // the fade back. That key is consumed.
        if (g.isFadeDone() && queuedState != 0) {
            setState(queuedState);
            g.setFadeOut();
            queuedState = 0;
            return;
        }
        if (g.isFading())
            return;
        // An open popup receives the key. Mode 5 goes through handleAction and every other mode
        // through the game.
        int overlay = g.getMenuMode();
        if (overlay != -1) {
            if (overlay == 5)
                handleAction(keys, action);
            else
                g.handleInput(keys, action);
            // If the key closed the popup, re-entering the current state re-runs its entry actions
            // (touch areas and soft-key actions) for the screen underneath.
            if (g.getMenuMode() == -1)
                setState(state);
            return;
        }

        switch (state) {
            case 4:
                handleAction(keys, action);
                return;
            case 5:
                // Both answers of the sound prompt set the sound manager and then continue to
                // loading through a fade.
                if (matchesKeys(keys, action, 4128, 256)) {
                    GameScreen.getSoundManager().setEnabled(true);
                    scheduleState(1);
                    return;
                }
                if (matchesKeys(keys, action, 0, 512)) {
                    GameScreen.getSoundManager().setEnabled(false);
                    scheduleState(1);
                    return;
                }
                break;
            case 6:
                // Only the waiting phase 12 of the splash reacts to a key, and it moves on to
                // phase 13.
                if (phase == 12 && matchesKeys(keys, action, 4128, 0)) {
                    setPhase(phase + 1);
                }
                return;
            case 7:
                if (matchesKeys(keys, action, 4128, 16)) {
                    // menuData[2] is the selected position, so its id sits at 5 plus that
                    // position. The id, not the position, chooses the action, because entry 47 may
                    // be missing.
                    int selected = 5 + menuData[2];
                    short entryId = menuData[selected];

                    switch (entryId) {
                        // 24 opens the exit dialog (19), whose confirm enters state 3, and that
                        // state's entry action exits the game.
                        case 24:
                            setState(19);
                            break;
                        // 35 opens the slot list with slot 0 focused.
                        case 35:
                            g.setActiveSlot(0);
                            setState(14);
                            break;
                        case 43:
                            setState(8);
                            break;
                        case 44:
                            g.setMenuMode(0);
                            break;
                        case 45:
                            g.setMenuMode(3);
                            break;
                        case 47:
                            setState(9);
                            break;
                    }
                    return;
                }
                // Back also opens the exit dialog.
                if (matchesKeys(keys, action, 0, 4)) {
                    setState(19);
                    return;
                }
                // Any other key is navigation inside the record, which moves menuData[2].
                g.handleNavInput(menuData, keys);
                return;

            case 8:
                handleScroll(keys, action);
                if (matchesKeys(keys, action, 0, 4)) {
                    setState(7);
                    return;
                }
                break;
            case 10:
                if (matchesKeys(keys, action, 0, 4)) {
                    setState(17);
                    return;
                }
                if (matchesKeys(keys, action, 0, 2)) {
                    scheduleState(11);
                    return;
                }
                if (matchesKeys(keys, action, 8196, 0) && rowIndex > 0) {
                    // Up and down move one row. layoutRow steps over disabled rows in the same
                    // direction and re-targets the scroll, while the arrow plays its pressed
                    // sequence.
                    upArrow.setSequence(1275, 16);
                    layoutRow(rowIndex - 1, -1);
                    return;
                }
                if (matchesKeys(keys, action, 16640, 0) && rowIndex < ITEM_IDS.length - 1) {
                    downArrow.setSequence(1266, 16);
                    layoutRow(rowIndex + 1, 1);
                    return;
                }
                int itemId = ITEM_IDS[rowIndex];
                // Row 742 cycles through the presets and wraps at both ends (see selectPreset).
                // Every other row clamps between firstIndex and lastIndex.
                if (itemId == 742) {
                    if (matchesKeys(keys, action, 32784, 0)) {
                        selectPreset(cursorPos - 1);
                        showLeft();
                        return;
                    }
                    if (matchesKeys(keys, action, 65600, 0)) {
                        selectPreset(cursorPos + 1);
                        showRight();
                        return;
                    }
                } else {
                    // On the other rows the picker stops at firstIndex and lastIndex. setOption
                    // writes the value to the row's hint slot, and refreshView reloads the
                    // recoloured preview.
                    if (matchesKeys(keys, action, 32784, 0) && cursorPos > firstIndex) {
                        setOption(cursorPos - 1, false);
                        showLeft();
                        refreshView();
                        return;
                    }
                    if (matchesKeys(keys, action, 65600, 0) && cursorPos < lastIndex) {
                        setOption(cursorPos + 1, false);
                        showRight();
                        refreshView();
                    }
                }
                return;
            case 11:
                handleScroll(keys, action);
                if (matchesKeys(keys, action, 0, 4)) {
                    setState(10);
                    return;
                }
                if (matchesKeys(keys, action, 0, 2)) {
                    setState(12);
                    return;
                }
                // Confirm stores the selected entry as the phase and enables the confirm action.
                // The forward key moves on to the card list (12).
                if (matchesKeys(keys, action, 4128, 16)) {
                    int slot = getSelected();
                    g.getAchievementStore().setPhase(slot);
                    g.setActions(4, 2);
                }
                break;
            case 12:
                DayPlanner pl = g.getAchievementStore();
                handleScroll(keys, action);
                if (matchesKeys(keys, action, 0, 4)) {
                    setState(11);
                } else if (matchesKeys(keys, action, 0, 2)) {
                    setState(13);
                } else if (matchesKeys(keys, action, 4128, 16)) {
                    int slot = getSelected();
                    // A card with no rule slot (getRuleCard returns -1) is taken, otherwise it is
                    // released. Confirm is offered only when the deck holds exactly 5 cards.
                    if (pl.getRuleCard(0, slot) == -1) {
                        pl.takeCard(slot);
                    } else {
                        pl.releaseCard(slot);
                    }
                    g.setActions(4, g.getAchievementStore().getDeckSize() == 5 ? 2 : 0);
                }
                break;
            case 13: {
                int charCount = g.getActiveTextLength();
                // 123220 accepts any of the ten digit-key bits. The switch below only checks that
                // keys is exactly one of those single bits, because a combined mask maps to -1 and is
                // ignored. The value it computes is not used beyond that check.
                if (matchesKeys(keys, action, 123220, 0)) {
                    int keypadIndex;
                    switch (keys) {
                        case 1:
                            keypadIndex = 9;
                            break;
                        case 2:
                            keypadIndex = 0;
                            break;
                        case 4:
                            keypadIndex = 1;
                            break;
                        case 8:
                            keypadIndex = 2;
                            break;
                        case 16:
                            keypadIndex = 3;
                            break;
                        case 32:
                            keypadIndex = 4;
                            break;
                        case 64:
                            keypadIndex = 5;
                            break;
                        case 128:
                            keypadIndex = 6;
                            break;
                        case 256:
                            keypadIndex = 7;
                            break;
                        case 512:
                            keypadIndex = 8;
                            break;
                        default:
                            keypadIndex = -1;
                            break;
                    }

                    if (keypadIndex != -1) {
                        // A digit key edits the name, and confirm is offered while the name is not
                        // empty.
                        handleText(keys);
                        g.setActions(4, g.getActiveTextLength() != 0 ? 2 : 0);
                    }
                } else if (matchesKeys(keys, action, 4096, 2)) {
                    // Forward moves to the save dialog (18) only when the name has at least one
                    // character.
                    if (g.getActiveTextLength() != 0) {
                        setState(18);
                    }
                } else {
                    // Back, or the 524288 key on an empty name, returns to the card list (12).
                    if (matchesKeys(keys, action, 0, 4)
                            || (charCount == 0 && matchesKeys(keys, action, 524288, 0))) {
                        setState(12);
                    } else {
                        // The 557072 key on a non-empty name is passed to handleText as key 16.
                        if (matchesKeys(keys, action, 557072, 0) && charCount > 0) {
                            handleText(16);
                        }
                    }
                }
                return;
            }
            case 14:
            case 15: {
                // Item 3 is the back card, which exists only in state 14, where itemRange is 4.
                // State 15 cycles the three slots. For example, pressing up on slot 0 gives (0 + 4
                // - 1) % 4 = 3 in state 14 but (0 + 3 - 1) % 3 = 2 in state 15.
                int currentItem = this.inSubmenu ? 3 : g.getActiveSlot();
                int previousItem = currentItem;
                int itemRange = 3 + (state == 14 ? 1 : 0);
                // Back goes from state 14 to the main menu and from state 15 to state 14.
                if (matchesKeys(keys, action, 0, 68)) {
                    setState(state == 14 ? 7 : 14);
                    return;
                }
                if (matchesKeys(keys, action, 4128, 48)) {
                    // Confirm on the back card enters state 15, and in state 15 a saved slot opens
                    // dialog 16. In state 14 an empty slot starts a new character in the options
                    // screen, while a saved slot is loaded and the game scene is scheduled.
                    if (inSubmenu) {
                        setState(15);
                    } else if (state == 15) {
                        if (g.isActiveSlotSaved()) {
                            setState(16);
                        }
                    } else if (!g.isActiveSlotSaved()) {
                        DayPlanner planner = g.getAchievementStore();
                        g.resetAchievements();
                        g.clearActiveText();
                        // The row flags come from the fresh hints: rows 751 and 754 are available
                        // when hints 6 and 8 are non-zero, and row 748 when hasAbility accepts
                        // hint 2. charPos is reset so name entry later starts at position 0.
                        flagA = planner.getHintAt(0, 6) != 0;
                        flagB = planner.getHintAt(0, 8) != 0;
                        flagC = hasAbility(planner.getHintAt(0, 2));
                        charPos = 0;
                        setState(10);
                        refreshView();
                    } else {
                        g.loadActiveSlot();
                        resetSelection();
                    }
                    return;
                } else {
                    if (matchesKeys(keys, action, 8196, 0)) {
                        currentItem = (currentItem + itemRange - 1) % itemRange;
                    } else {
                        if (matchesKeys(keys, action, 16640, 0)) {
                            currentItem = (currentItem + 1) % itemRange;
                        }
                    }
                }
                // Only a real change of focus does anything. Focusing the back card leaves the
                // active slot unchanged, and the preview is reloaded only for saved slots.
                if (currentItem != previousItem) {
                    this.inSubmenu = currentItem == 3;
                    if (!this.inSubmenu) {
                        g.setActiveSlot(currentItem);
                        if (g.isActiveSlotSaved()) {
                            refreshView();
                        }
                    }
                    boolean active = g.isActiveSlotSaved();
                    if (state == 15) {
                        g.setActions(64, active ? 32 : 0);
                    }
                }
                break;
            }
            case 16:
                if (matchesKeys(keys, action, 4128, 256)) {
                    // Confirm clears the active slot's save flag and writes the save data before
                    // returning to the slot list.
                    g.clearSaveFlag(g.getActiveSlot());
                    g.saveData();
                    setState(14);
                    return;
                }
                if (matchesKeys(keys, action, 0, 512)) {
                    setState(15);
                    return;
                }
                break;
            case 17:
                // Confirm abandons character creation for the slot list, and back returns to the
                // options screen.
                if (matchesKeys(keys, action, 4128, 256)) {
                    setState(14);
                    return;
                }
                if (matchesKeys(keys, action, 0, 516)) {
                    setState(10);
                    return;
                }
                break;
            case 18:
                if (matchesKeys(keys, action, 4128, 256)) {
                    // Confirm stores the new character in the active slot, loads it and schedules
                    // the game scene through resetSelection.
                    g.saveActiveSlot();
                    g.loadActiveSlot();
                    resetSelection();
                    return;
                }
                if (matchesKeys(keys, action, 0, 516)) {
                    setState(13);
                    return;
                }
                break;
            case 19:
                if (matchesKeys(keys, action, 4128, 256)) {
                    // Confirm enters state 3, whose entry action exits the game.
                    setState(3);
                    return;
                }
                if (matchesKeys(keys, action, 0, 516)) {
                    setState(7);
                    return;
                }
                break;
        }
    }

    // ── update ──────────────────────────────────────────────────────────────

    public final void onClick(int dt) {
        switch (state) {
            case 1:
                GameScreen g = display;
                g.updatePromo(dt);
                // A worker thread is created when none runs, also on a new enter after the last
                // one ended; while one runs, later frames only re-arm it by clearing workState.
                if (worker == null || !worker.isAlive()) {
                    worker = new Thread(this);
                    workState = 0;
                    worker.start();
                } else {
                    workState = 0;
                }
                break;
            case 6:
                phaseTimer += dt;
                // A phaseLength of 0 means the phase waits for input (phase 12 is advanced by
                // onKey) or is final, so it never advances on its own.
                if (phaseLength > 0 && phaseTimer >= phaseLength) {
                    // Phase 12 only wraps its timer, so its 750 ms blink cycle repeats until onKey
                    // moves on. For example, a timer of 760 becomes 10.
                    if (phase == 12) {
                        phaseTimer %= 750;
                    } else {
                        // Reaching the end of phase 16 calls setPhase(17), which switches the
                        // scene to the main menu.
                        setPhase(phase + 1);
                    }
                }
                break;
            case 9:
                if (display.menuOverlay.isActive()) {
                    display.menuOverlay.update();
                } else {
                    setState(7);
                }
                break;
            case 10:
                // The preview keeps looping: when its sequence ends, moveCursorAnim restarts it
                // with the unselected sprite.
                moveCursorAnim(dt, false);

                upArrow.advance(dt);
                if (!upArrow.isPlaying())
                    upArrow.setSequence(1274, 20);
                downArrow.advance(dt);
                if (!downArrow.isPlaying())
                    downArrow.setSequence(1265, 20);
                updateSides(dt);
                // approach eases the 16.16 offsets towards their targets. Within 0x8000 (half a
                // pixel) they snap onto the target, so they settle exactly.
                scrollY = approach(scrollY, targetScrollY, dt, 8);
                scrollX = approach(scrollX, targetScrollX, dt, 8);
                if (Math.abs(scrollY - targetScrollY) < 0x8000)
                    scrollY = targetScrollY;
                if (Math.abs(scrollX - targetScrollX) < 0x8000)
                    scrollX = targetScrollX;
                break;
            case 11:
                moveCursorAnim(dt, true);
                break;
            case 12:
                moveCursorAnim(dt, true);
                // Only the card list ticks the slots.
                display.tickSlots(dt);
                break;
            case 13:
                upArrow.advance(dt);
                if (!upArrow.isPlaying())
                    upArrow.setSequence(1274, 20);
                downArrow.advance(dt);
                if (!downArrow.isPlaying())
                    downArrow.setSequence(1265, 20);
                updateSides(dt);
                break;
            case 14:
                moveCursorAnim(dt, false);
                break;
        }
    }

    // ── state management ────────────────────────────────────────────────────

    private void setState(int newState) {
        // Every entry resets touch areas, touch tracking and slots before the state's own work, so
        // re-entering a state rebuilds its whole setup.
        GameScreen.initTouchAreas();
        GameScreen game = this.display;
        int oldState = this.state;
        this.state = newState;
        game.resetTouch();
        game.clearSlots();

        switch (newState) {
            case 1:
                game.setActions(0, 0);
                break;
            case 2:
                // startScene leaves this scene for the game with savedMode and savedSub.
                game.startScene(savedMode, savedSub);
                break;
            case 3:
                game.exitGame();
                break;
            case 4:
                game.setActions(0, 16384);
                break;
            case 5:
                game.setActions(512, 256);
                bindLabel(62, 64);
                break;
            case 6: {
                // Splash entry loads image group 2, model 107 and the background model for the
                // locale. Entering state 7 evicts all of these again.
                game.playSound(1);
                game.loadAllImages(2);
                TileRenderer.ensureModel(107);
                int backgroundModel;
                switch (Factory.getLocaleIndex()) {
                    case 1:
                        backgroundModel = 111;
                        break;
                    case 3:
                        backgroundModel = 108;
                        break;
                    case 4:
                        backgroundModel = 110;
                        break;
                    case 5:
                        backgroundModel = 112;
                        break;
                    default:
                        backgroundModel = 109;
                        break;
                }
                TileRenderer.ensureModel(backgroundModel);
                game.setActions(0, 0);
                this.display.clearFade();
                this.setPhase(0);
                break;
            }
            case 7: {
                game.playSound(1);
                // Setting phase 17 makes drawMainMenu draw the finished menu at once, as when
                // returning from state 8 or a dialog rather than from the splash.
                phase = 17;
                game.releaseImages(2, 0, 0);
                TileRenderer.evictModel(107, 0);
                TileRenderer.evictModel(111, 0);
                TileRenderer.evictModel(108, 0);
                TileRenderer.evictModel(110, 0);
                TileRenderer.evictModel(109, 0);
                TileRenderer.evictModel(112, 0);
                game.setActions(0, 16);
                break;
            }
            case 8:
                resetLayout();
                game.setActions(4, 0);

                break;
            case 9:
                game.stopSound();
                game.menuOverlay.open("mnu");
                break;
            case 10:
                upArrow.setSequence(1274, 20);
                downArrow.setSequence(1265, 20);

                // A fresh visit starts at row 0. Returning from state 11 or dialog 17 keeps the
                // current row, and returning from 11 also restores the unselected preview sprite.
                if (oldState != 11 && oldState != 17)
                    layoutRow(0, 0);
                else if (oldState == 11)
                    selectCursorSprite(false);
                game.setActions(4, 2);
                break;
            case 11: {
                // The list holds getPriorityCount entries. Confirm is offered only once a phase
                // has been chosen (getPhase is not -1).
                reset(game.getAchievementStore().getPriorityCount(), 15, 0);
                selectCursorSprite(true);
                game.loadRowText(1264, cellWidth);

                game.setActions(4, game.getAchievementStore().getPhase() != -1 ? 2 : 0);
                break;
            }
            case 12: {
                // The card list has 20 entries, and confirm needs exactly 5 taken cards, the same
                // test used by onKey and onAction.
                reset(20, 15, 0);
                selectCursorSprite(true);
                game.loadRowText(1265, cellWidth);

                game.setActions(4, game.getAchievementStore().getDeckSize() == 5 ? 2 : 0);
                break;
            }
            case 13:
                upArrow.setSequence(1274, 20);
                downArrow.setSequence(1265, 20);

                game.setActions(4, game.getActiveTextLength() != 0 ? 2 : 0);
                break;
            case 14:
                // Entering the slot list focuses a slot rather than the back card and reloads the
                // preview.
                inSubmenu = false;
                refreshView();

                game.setActions(4, 16);
                break;
            case 15:
                inSubmenu = false;
                // State 15 starts on slot 0 and reloads the preview only if the focus actually
                // moved.
                if (game.getActiveSlot() != 0) {
                    game.setActiveSlot(0);
                    refreshView();
                }
                // The second action is offered only when the focused slot holds a save.
                game.setActions(64, game.isActiveSlotSaved() ? 32 : 0);
                break;
            case 16:
                game.setActions(512, 256);
                bindLabel(39, 38);
                break;
            case 17:
                bindLabel(41, 40);
                game.setActions(512, 256);
                break;
            case 18:
                bindLabel(42, 36);
                game.setActions(512, 256);
                break;
            case 19:
                bindLabel(52, 24);
                game.setActions(512, 256);
                break;
        }
    }

    /**
     * Only records the target. The state change happens on the first press after the transition
     * reports done (see onKey). Starting the transition only when none is running avoids
     * restarting one already under way.
     */
    private void scheduleState(int s) {
        queuedState = s;
        if (!display.isFadingIn()) {
            display.setFadeIn();
        }
    }

    /**
     * Schedules the game scene with mode 2 and sub-value -1. setState(2) passes these to
     * startScene once the fade is done.
     */
    private void resetSelection() {
        savedMode = 2;
        savedSub = -1;
        scheduleState(2);
    }

    // ── save slots ──────────────────────────────────────────────────────────

    public final void buildMainMenu(int selected) {
        // The header is rewritten, so the record is rebuilt from scratch on each call.
        GameScreen game = this.display;
        short[] s = menuData;
        GameScreen.setShortRecord(s, 34, game.getVisibleRows());
        GameScreen.appendShortRecord(s, 35);
        GameScreen.appendShortRecord(s, 43);
        GameScreen.appendShortRecord(s, 44);
        GameScreen.appendShortRecord(s, 45);
        // Entry 47 is appended only when the overlay menu is available, so the menu has five or
        // six entries.
        if (game.menuOverlay.isAvailable())
            GameScreen.appendShortRecord(s, 47);
        GameScreen.appendShortRecord(s, 24);
        GameScreen.selectShortIndex(s, selected);
    }

    private void drawList(Graphics2 g) {
        drawItems(g, selection, 1, items);
        display.drawFrame(g);
    }

    private void handleAction(int keys, int action) {
        GameScreen g = display;
        // selection[2] holds the highlighted list index.
        short selectedLanguage = selection[2];
        // Confirm loads the chosen save and commits it. If a type-5 popup is open, it is replaced
        // by popup 0 and the localized model is reloaded. Otherwise the scene moves on to state 5.
        if (matchesKeys(keys, action, 0x1020, 0x4000)) {
            g.selectSave(selectedLanguage, false);
            g.saveData();
            if (g.getMenuMode() == 5) {
                evictLocalizedModels();
                ensureLocalizedModel();
                g.setMenuMode(0);
            } else {
                scheduleState(5);
            }
        } else if (matchesKeys(keys, action, 0x80000, 0x8000)) {
            if (g.getMenuMode() == 5) {
                g.setMenuMode(0);
            }
        } else if (matchesKeys(keys, action, 0x6104, 0)) {
            // Navigation keys move selection[2] within the list.
            display.handleNavInput(selection, keys);
        }
    }

    // ── splash ──────────────────────────────────────────────────────────────

    private static void ensureLocalizedModel() {
        // evictLocalizedModels drops all five of these models, so evicting and then calling this
        // after the list selection changes loads the model for the current locale index.
        int model;
        switch (Factory.getLocaleIndex()) {
            case 1:
                model = 116;
                break;
            case 3:
                model = 113;
                break;
            case 4:
                model = 115;
                break;
            case 5:
                model = 117;
                break;
            default:
                model = 114;
                break;
        }
        TileRenderer.ensureModel(model);
    }

    private static void evictLocalizedModels() {
        TileRenderer.evictModel(116, 0);
        TileRenderer.evictModel(113, 0);
        TileRenderer.evictModel(115, 0);
        TileRenderer.evictModel(114, 0);
        TileRenderer.evictModel(117, 0);
    }

    private void setPhase(int p) {
        // Durations are in milliseconds, and onClick moves on once phaseTimer reaches them. Phases
        // past 17 get a duration of 0.
        int duration = 0;
        switch (p) {
            case 0:
                duration = 1100;
                break;
            case 1:
                duration = 2000;
                break;
            case 2:
                duration = 600;
                break;
            case 3:
                duration = 500;
                break;
            case 4:
                duration = 600;
                break;
            case 5:
                duration = 300;
                break;
            case 6:
                duration = 750;
                break;
            case 7:
                duration = 700;
                break;
            case 8:
                duration = 600;
                break;
            case 9:
                duration = 600;
                break;
            case 10:
                duration = 700;
                break;
            case 11:
                duration = 750;
                break;
            case 12:
                duration = 750;
                break;
            case 13:
                duration = 500;
                break;
            case 14:
                duration = 400;
                break;
            case 15:
                // Phase 15 gives each menu entry 200 ms to drop in. For example, 6 entries make
                // 1200 ms, and drawMainMenu derives the entry being animated from timer / 200.
                duration = menuData[0] * 200;
                break;
            case 16:
                duration = 500;
                break;
            case 17:
                // Phase 17 has no duration. It enters the main menu, whose entry sets phase 17
                // itself, and the lines below leave phase 17 with timer and length at 0.
                setState(7);
                break;
        }
        phase = p;
        phaseTimer = 0;
        phaseLength = duration;
    }

    // ── drawing helpers ─────────────────────────────────────────────────────

    private void drawFade(Graphics2 g, int timer, int length) {
        // A zero length would divide by zero below.
        if (length == 0)
            return;
        GameScreen game = this.display;
        // The grey level falls from 255 at timer 0 to 0 at timer == length, and the min holds it
        // at 0 past the end. For example, timer 150 of 600 gives 255 - 63 = 192.
        int alpha = 255 - Math.min(timer * 255 / length, 255);
        game.drawBackdrop(g, 0xFF000000 | alpha << 16 | alpha << 8 | alpha, game.display.getWidth(),
                game.display.getHeight());
    }

    private void drawBackground(Graphics2 g, int colorIndex) {
        GameScreen game = this.display;
        TileRenderer.setPaletteColor(g, colorIndex);
        g.fillRect(0, 0, game.display.getWidth(), game.display.getHeight());
    }

    private void drawSplashTitle(Graphics2 g) {
        drawBackground(g, 0);
        TileRenderer.drawObjectAt(g, 1259, 0, display.getCenterX(), display.getCenterY());
    }

    private void drawPanel(Graphics2 g) {
        GameScreen game = this.display;
        int centerX = game.getCenterX();
        int centerY = game.getCenterY();

        // progress from 0 to 65536
        int progress = 0;
        if (phaseLength != 0) {
            progress = FixedMath.divide(phaseTimer, phaseLength);
        }
        // From phase 11 on, frame 6 (the piece drawHeader also draws) sits behind the panel.
        if (phase >= 11) {
            TileRenderer.drawObjectAt(g, 1260, 6, centerX, centerY);
        }

        TileRenderer.drawObjectAt(g, 1260, 0, centerX, centerY);

        // overlay sliding
        int overlayX = centerX;
        // In phase 9 the overlay slides in from the right edge with easing 3, which overshoots to
        // 1.05 before settling.
        if (phase == 9) {
            overlayX = interpolate(game.display.getWidth(), centerX, progress, 3);
        }
        // The overshoot carries overlayX left of centre, and only that negative part moves frame 1
        // with it. For example, with width 176 and centre 88, at eased 1.05 overlayX is 176 - 1.05
        // × 88 ≈ 84, so frame 1 shifts by about -4.
        int overlayOffset = Math.min(0, overlayX - centerX);

        if (phase >= 7) {
            int topBorderY = -TileRenderer.getHeight(1260, 1);
            int borderY = centerY;
            // Phase 7 drops frame 1 from just above the screen to the centre. Frame 2 is drawn
            // only once borderY has reached the centre.
            if (phase == 7) {
                borderY = interpolate(topBorderY, centerY, progress, 4);
            }
            if (borderY >= centerY) {
                TileRenderer.drawObjectAt(g, 1260, 2, centerX, centerY);
            }
            TileRenderer.drawObjectAt(g, 1260, 1, centerX + overlayOffset, borderY);
        }

        if (phase >= 8) {
            int bgX = centerX;
            // Phase 8 slides frame 3 in from the left edge.
            if (phase == 8) {
                bgX = interpolate(0, centerX, progress, 3);
            }
            TileRenderer.drawObjectAt(g, 1260, 3, bgX, centerY);
        }

        if (phase >= 9) {
            TileRenderer.drawObjectAt(g, 1260, 4, overlayX, centerY);
        }

        if (phase == 12) {
            int[] off = argBuffer;
            TileRenderer.getMarkerPos(off, 1260, 5, 0);
            int cycle = phaseTimer % 750;
            // The prompt shows during the first 375 ms of each 750 ms cycle, matching the timer
            // wrap in onClick.
            if (cycle < 375) {
                int promptX = centerX + off[0];
                int promptY = centerY + off[1];
                game.drawImageText(16, 0, promptX, promptY, 3);
                GameScreen.addTouchArea(5, 0, 0, game.display.getWidth(),
                        game.display.getHeight());
            }
        }
    }

    /**
     * progress is 16.16 from 0 to 65536. The modes differ only in how progress maps to the
     * fraction of max - min that is added to min.
     */
    private static int interpolate(int min, int max, int progress, int easing) {
        int diff = max - min;
        switch (easing) {
            case 1:
                return min + FixedMath.clamp(FixedMath.multiply(FixedMath.smoothStep(0, 65536, progress), diff), 0, diff);
            case 2:
                return min + FixedMath.clamp(FixedMath.multiply(FixedMath.smoothStep(0, 65536, 32768 + (progress >> 1)), diff), 0, diff);
            case 3: {
                int eased;
                // Mode 3 smooth-steps up to 1.05 over the first 90 % and then falls linearly back
                // to 1.0. At progress 58982 both branches give 68812, and at 65536 the second
                // branch gives exactly 65536.
                if (progress < 58982) {
                    eased = FixedMath.multiply(FixedMath.smoothStep(0, 58982, progress), 68812);
                } else {
                    eased = 65536 + FixedMath.multiply(3276, 65536 - FixedMath.divide(progress - 58982, 6554));
                }
                return min + FixedMath.multiply(eased, diff);
            }
            case 4: {
                int eased;
                // Mode 4 is the same curve with the peak at 85 %, where both branches again give
                // 68812.
                if (progress < 55705) {
                    eased = FixedMath.multiply(FixedMath.smoothStep(0, 55705, progress), 68812);
                } else {
                    eased = 65536 + FixedMath.multiply(3276, 65536 - FixedMath.divide(progress - 55705, 9831));
                }
                return min + FixedMath.multiply(eased, diff);
            }
            case 5: {
                int eased;
                // Mode 5 overshoots much further, to 1.5 at 75%, then falls back to 1.0. drawMainMenu
                // uses it for the -3..0 pop of each button, which rises above 0 by about 1.5
                // pixels before landing.
                if (progress < 49152) {
                    eased = FixedMath.multiply(FixedMath.smoothStep(0, 49152, progress), 98304);
                } else {
                    eased = 65536 + FixedMath.multiply(32768, 65536 - FixedMath.divide(progress - 49152, 16384));
                }
                return min + FixedMath.multiply(eased, diff);
            }
            case 6: {
                int eased;
                // Mode 6 rises along a scaled sine in the first half. It then oscillates around
                // 1.0 with a cosine whose amplitude falls linearly from 6554 to 0, so it ends
                // exactly at 1.0.
                if (progress < 32768) {
                    eased = FixedMath.multiply(FixedMath.sine(FixedMath.divide(FixedMath.multiply(progress, 102944), 32768)), 72089);
                } else {
                    int at = FixedMath.divide(progress - 32768, 32768);
                    int angle = FixedMath.multiply(at, 617662);
                    int decay = FixedMath.multiply(6554, at);
                    eased = FixedMath.multiply(FixedMath.cosine(angle), (6554 - decay)) + 65536;
                }
                return min + FixedMath.multiply(eased, diff);
            }
        }
        // Mode 0, and any mode not listed, is linear and clamped to the range.
        return min + FixedMath.clamp(FixedMath.multiply(progress, diff), 0, diff);
    }

    private void drawHeader(Graphics2 g) {
        GameScreen game = this.display;
        TileRenderer.drawObjectAt(g, 1260, 6, game.getCenterX(), game.getCenterY());
    }

    // ── slot list ───────────────────────────────────────────────────────────

    private void drawMainMenu(Graphics2 g) {
        GameScreen game = this.display;
        short[] s = menuData;
        int entryCount = s[0], selectedEntry = s[2];

        // The box is 27 pixels per entry plus 36 fixed, so six entries give 198. Its width is
        // 140/176 of the screen.
        int boxH = entryCount * 27 - 2;
        boxH += 14;
        boxH += 19;
        boxH += 5;

        int boxW = game.display.getWidth() * 140 / 176;
        int boxX = (game.display.getWidth() - boxW) >> 1;
        // Centred vertically, then moved 2 pixels down.
        int boxY = (game.display.getHeight() - boxH >> 1) + 2;

        int progress = 0;
        if (phaseLength != 0) {
            progress = FixedMath.divide(phaseTimer, phaseLength);
        }

        int currentH = boxH, currentY = boxY;
        // Phase 13 grows the box from one row high to full height while keeping it centred.
        if (phase == 13) {
            currentH = interpolate(27, boxH, progress, 0);
            currentY = (game.display.getHeight() - currentH >> 1) + 2;
        }

        drawFrame(g, boxX, currentY, boxW, currentH, -1, 4);

        if (phase >= 14) {
            int centerX = game.display.getWidth() >> 1;
            int bannerH = TileRenderer.getHeight(1260, 7);
            int targetY = boxY - (bannerH >> 1);
            targetY += 19;
            int bannerY = targetY;
            // Phase 14 drops the banner from above the top edge to boxY + 19 - bannerH / 2, with
            // easing 3's overshoot.
            if (phase == 14) {
                bannerY = interpolate(-(bannerH >> 1) - 5, targetY, progress, 3);
            }
            TileRenderer.drawObjectAt(g, 1260, 7, centerX, bannerY);
        }

        if (phase >= 15) {
            int cardW = boxW - 14;
            int cardX = boxX + 7;

            int activeEntry = entryCount;
            if (phase == 15) {
                // Entries before activeEntry are drawn at rest, the active one pops in, and later
                // ones are skipped. Touch regions are still added for every entry up to the break.
                activeEntry = phaseTimer / 200;
                progress = FixedMath.divide(phaseTimer % 200, 200);
            }

            // Cards start 29 pixels below the box top and repeat every 27 pixels, each 25 pixels
            // high.
            int cardY = boxY + 22 + 7;

            for (int i = 0; i < entryCount; i++) {
                short entryId = s[5 + i];
                int y = cardY;

                // Touch ids are 8 plus the entry index, and onAction turns them back into
                // menuData[2].
                GameScreen.addTouchArea(8 + i, cardX, y, cardW, 25);

                if (i == activeEntry) {
                    y += interpolate(-3, 0, progress, 5);
                } else if (i > activeEntry) {
                    break;
                }

                // Entry 47 is drawn with drawCard's last flag set.
                drawCard(g, cardX, y, cardW, 25, i == selectedEntry, entryId, entryId == 47);
                cardY += 27;
            }
        }

        if (phase >= 16) {
            int alpha = 0;
            if (phase == 16) {
                // Phase 16 fades the bottom bar's alpha argument from 34 down to 0, and later
                // phases pass 0.
                alpha = 34 - interpolate(0, 34, progress, 0);
            }
            game.drawBottomBar(g, alpha);
        }
    }

    // ── option handling ─────────────────────────────────────────────────────

    private void refreshView() {
        // Rebuilds the preview from the current hints. The sprite set fills the palette pair,
        // image group 0 is dropped, and it is reloaded with the recolouring. Hint 0 chooses 0x100
        // or 0x200 for the load.
        selectCursorSprite(false);
        GameScreen game = this.display;
        GameScene layer = game.getProgressStore();
        DayPlanner pl = game.getAchievementStore();
        int[] sourceColors = paletteA, replacementColors = paletteB;
        layer.loadSpriteSet(0, sourceColors, replacementColors);
        int param = pl.getHintAt(0, 0) == 0 ? 0x100 : 0x200;
        game.releaseImages(0, 768, -1);
        game.loadAllImagesBlocking(0, param, sourceColors, replacementColors, 0);
    }

    private void drawAvatar(Graphics2 g, int x, int y, boolean isCenter) {
        DayPlanner pl = display.getAchievementStore();
        int iconId = cursorAnim.index;
        // When centring, the marker of frame 1 of the current animation gives the offset to
        // subtract.
        if (isCenter) {
            TileRenderer.getMarkerPos(argBuffer, iconId, 0, 1);
            x -= argBuffer[0];
            y -= argBuffer[1];
        }

        cursorAnim.draw(g, x, y, false);

        int[] offs = argBuffer;
        cursorAnim.getMarkerPos(offs, 0);
        // Hint 2 picks the frame of the overlay icon.
        int idx = pl.getHintAt(0, 2);
        TileRenderer.drawObjectAt(g, cursorIcon, idx, x + offs[0], y + offs[1]);
        if (pl.getHintAt(0, 8) != 0) {
            // Hint 8 adds a sprite paired with the animation: 1459 gives 1460, 1462 gives 1463,
            // and anything else (the 17846 animation) gives 17847.
            int skinId = iconId == 1459 ? 1460 : iconId == 1462 ? 1463 : 17847;
            TileRenderer.drawObjectAt(g, skinId, 0, x, y);
        }
    }

    private void selectCursorSprite(boolean selected) {
        DayPlanner pl = display.getAchievementStore();
        int id, icon;
        // With hint 0 at 0, the selected flag chooses between two sprite pairs. Otherwise one pair
        // serves both cases.
        if (pl.getHintAt(0, 0) == 0) {
            if (selected) {
                id = 1462;
                icon = 1464;
            } else {
                id = 17846;
                icon = 17848;
            }
        } else {
            id = 1459;
            icon = 1461;
        }
        cursorAnim.setSequence(id, 4);
        cursorIcon = icon;
    }

    private void moveCursorAnim(int dt, boolean isCenter) {
        // The preview is restarted, not just advanced, once its sequence has ended.
        if (!cursorAnim.isPlaying()) {
            selectCursorSprite(isCenter);
        }
        cursorAnim.advance(dt);
    }

    private void selectPreset(int index) {
        DayPlanner pl = display.getAchievementStore();
        int presetCount = pl.getMapCount();
        // The index wraps: -1 becomes the last preset, and presetCount becomes 0.
        if (index < 0) {
            index = presetCount - 1;
        } else if (index >= presetCount) {
            index = 0;
        }
        cursorPos = index;
        byte[] preset = pl.getCardGroup(index);
        // Bytes 0 to 9 become hints 0 to 9, and bytes 10 and 11 set flagA and flagB, where 0 means
        // available. A preset therefore needs at least 12 bytes.
        for (int i = 0; i < 10; i++)
            pl.setHint(i, preset[i]);
        flagA = preset[10] == 0;
        flagB = preset[11] == 0;
        refreshView();
    }

    private void layoutRow(int row, int dir) {
        // A disabled row is stepped over in the direction of travel. With dir 0 the row stays
        // where it is.
        GameScreen game = this.display;
        // skip rows that are currently unavailable
        if (!flagA && ITEM_IDS[row] == 751)
            row += dir;
        if (!flagB && ITEM_IDS[row] == 754)
            row += dir;
        if (!flagC && ITEM_IDS[row] == 748)
            row += dir;

        int screenH = game.display.getHeight() - 34;
        int rowH = TileRenderer.getHeight(1453, 0) << 1;
        int listH = screenH - rowH;
        int frameCount = TileRenderer.getFrameCount(1443);
        int itemH = TileRenderer.getHeight(1444, 0);
        // Centres the row in the list area, clamped between the value that puts the last row at
        // the bottom and 2. For example, with listH 200, itemH 20 and 13 rows, row 8 gives 102 -
        // 160 - 10 = -68, which is clamped to 200 - 2 - 260 = -62.
        int scroll = FixedMath.clamp((listH >> 1) + 2 - itemH * row - (itemH >> 1), listH - 2 - itemH * frameCount, 2);
        targetScrollY = scroll << 16;
        // With dir 0 the list jumps at once. Otherwise onClick eases scrollY towards the target.
        if (dir == 0) {
            scrollY = scroll << 16;
        }
        rowIndex = row;
        // The defaults describe a row with no hint slot, no swatches and sprite 234.
        int selId = 234, unselId = 234, slot = -1, palette = -1, first = 0;
        switch (ITEM_IDS[row]) {
            case 743:
                unselId = 1447;
                selId = 1446;
                slot = 0;
                break;
            case 745:
                palette = 0;
                slot = 1;
                break;
            case 746:
                if (game.getAchievementStore().getHintAt(0, 0) == 1) {
                    selId = 1448;
                    unselId = 1449;
                } else {
                    selId = 1450;
                    unselId = 1451;
                }
                slot = 2;
                break;
            case 747:
                palette = 1;
                slot = 3;
                break;
            case 748:
                palette = 2;
                slot = 4;
                break;
            case 749:
                palette = 3;
                slot = 5;
                break;
            case 750:
                selId = 1456;
                unselId = 1457;
                // Rows 750 and 753 are on/off pickers, at position 0 when their flag is set and 1
                // otherwise.
                cursorPos = flagA ? 0 : 1;
                break;
            case 751:
                palette = 4;
                slot = 6;
                // The pickers of rows 751 and 754 start at position 1.
                first = 1;
                break;
            case 752:
                palette = 5;
                slot = 7;
                break;
            case 753:
                selId = 1454;
                unselId = 1455;
                cursorPos = flagB ? 0 : 1;
                break;
            case 754:
                palette = 6;
                slot = 8;
                first = 1;
                break;
            case 755:
                palette = 7;
                slot = 9;
                break;
        }
        optionSlot = slot;
        paletteIndex = palette;
        this.pickerId = 1445;
        selectedIconId = selId;
        unselectedIconId = unselId;
        firstIndex = first;
        // lastIndex is the number of swatches, or the number of sprite frames, minus 1.
        if (palette != -1) {
            lastIndex = game.getProgressStore().getSpriteBytes(palette).length - 1;
        } else {
            lastIndex = TileRenderer.getFrameCount(unselId) - 1;
        }
        // Rows with a hint slot show the stored value. The other rows keep cursorPos, which on the
        // preset row is the last preset chosen.
        if (slot != -1) {
            setOption(game.getAchievementStore().getHintAt(0, slot), true);
            return;
        }
        setOption(cursorPos, true);
    }

    private boolean hasAbility(int bit) {
        // For example, bit 2 gives 4, and 4 & 0xc000d is non-zero, so the result is true, while
        // bit 1 gives 2 and fails. With hint 0 at 0 the bit moves to the upper half, so bit 2
        // (0x40000) passes and bit 0 (0x10000) fails.
        int flag = 1 << bit;
        GameScreen game = this.display;
        if (game.getAchievementStore().getHintAt(0, 0) == 0) {
            flag <<= 16;
        }
        if ((flag & 0xc000d) != 0)
            return true;
        else
            return false;
    }

    private void setOption(int value, boolean isCenter) {
        DayPlanner pl = display.getAchievementStore();
        cursorPos = value;
        if (optionSlot != -1) {
            // The value is written to the row's hint slot before the flag handling reads any
            // hints.
            pl.setHint(optionSlot, value);
        }

        short item = ITEM_IDS[rowIndex];
        if (item == 750) {
            int v;
            if (value == 0) {
                flagA = true;
                // Switching row 750 on keeps the stored hint 6 when only laying out (isCenter),
                // and otherwise uses hint 5 + 1. Switching it off writes 0. Row 753 does the same
                // with hints 8 and 7.
                v = isCenter ? pl.getHintAt(0, 6) : pl.getHintAt(0, 5) + 1;
            } else {
                flagA = false;
                v = 0;
            }
            pl.setHint(6, v);
        } else if (item == 753) {
            int v;
            if (value == 0) {
                flagB = true;
                v = isCenter ? pl.getHintAt(0, 8) : pl.getHintAt(0, 7) + 1;
            } else {
                flagB = false;
                v = 0;
            }
            pl.setHint(8, v);
        } else if (item == 743 || item == 746) {
            // Rows 743 and 746 can change hint 2, so flagC is recomputed and row 748's
            // availability follows.
            flagC = hasAbility(pl.getHintAt(0, 2));
        }

        int[] bounds = argBuffer;
        TileRenderer.getAnchor(bounds, 1445, 0);
        int areaW = bounds[2];
        int count = lastIndex - firstIndex + 1;
        // The item width comes from the swatch sprite or the icon sprite, the same choice
        // drawOptions makes.
        int itemW = paletteIndex == -1 ? TileRenderer.getWidth(1448, 0) : TileRenderer.getWidth(1439, 0);
        int visibleW = Math.min(count * itemW, areaW);
        int margin = areaW - visibleW;
        // Centres the chosen item, clamped so the strip does not scroll past its ends. For
        // example, with areaW 80, itemW 10 and 12 items, value 5 gives 40 - 50 - 5 = -15, inside
        // [80 - 120, 0], while value 0 gives 35, which is clamped to 0.
        int scroll = FixedMath.clamp((visibleW >> 1) - itemW * value - (itemW >> 1) + margin,
                visibleW - itemW * count + (margin >> 1), 0);
        targetScrollX = scroll << 16;
        if (isCenter) {
            scrollX = scroll << 16;
        }
    }

    // ── gradients ───────────────────────────────────────────────────────────

    // fills the rectangle with horizontal bands, one per colour, in 16.16 steps
    private static final void fillBands(Graphics2 g, int[] colors, int x, int y, int w, int h) {
        int length = colors.length;
        // For example, h 100 and 9 colours give a step of 728177 (11.11 pixels). Each boundary is
        // rounded, so bands are 11 or 12 pixels, and the last boundary (9 × 728177 + 32768) >> 16
        // = 100 fills the height exactly.
        int step = (h << 16) / length;
        int prev = 0;
        for (int i = 0; i < length; i++) {
            TileRenderer.setPaletteColor(g, colors[i]);
            int next = (i + 1) * step + 32768 >> 16;
            g.fillRect(x, y + prev, w, next - prev);
            prev = next;
        }
    }

    private static final void drawBar(Graphics2 g, int x, int y, int w, int h) {
        // lowerH is 17902/65536 of h, about 27 pixels out of 100, and the lower palette is painted
        // over that bottom part.
        int lowerH = FixedMath.multiply(17902, h);
        int upperH = h - lowerH;
        fillBands(g, BAR_COLORS, x, y, w, h);
        fillBands(g, BAR_LOWER_COLORS, x, y + upperH, w, lowerH);
    }

    // ── options ─────────────────────────────────────────────────────────────

    private void drawOptions(Graphics2 g) {
        GameScreen game = this.display;
        int width = game.display.getWidth();
        int screenH = game.display.getHeight() - 34;
        TileRenderer.drawObjectAt(g, 35, 0, width >> 1, game.display.getHeight() >> 1);
        int[] off = argBuffer;
        int arrowH = TileRenderer.getHeight(1453, 0);
        int arrowW = TileRenderer.getWidth(1453, 0);
        // The left column is the arrow sprite's width plus 4 pixels. arrowW, reduced by 4, becomes
        // the inner width of the banded list.
        int barW = arrowW + 4;
        arrowW -= 4;
        int listH = screenH - (arrowH << 1);
        int avatarX = width + 2 + barW >> 1;
        int lowerH = FixedMath.multiply(17902, screenH);
        int avatarY = screenH - (lowerH >> 1);
        // The clip saved here is restored after the list and again after the picker.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        TileRenderer.setPaletteColor(g, 1);
        g.fillRect(2, 0, 1, screenH);
        g.fillRect(barW + 2 - 1, 0, 1, screenH);
        TileRenderer.setPaletteColor(g, 46);
        g.fillRect(3, 0, 1, screenH);
        g.fillRect(barW + 2 - 2, 0, 1, screenH);
        TileRenderer.setPaletteColor(g, 92);
        g.fillRect(4, arrowH, 2, listH);
        g.fillRect(barW + 2 - 2 - 2, arrowH, 2, listH);
        fillBands(g, COLUMN_COLORS, 6, 0, arrowW, screenH);
        TileRenderer.drawObjectAt(g, 1453, 0, 4, 0);
        TileRenderer.drawObjectAt(g, 1452, 0, 4, screenH);

        int labelX = 6 + (arrowW >> 1);
        int rowCount = TileRenderer.getFrameCount(1443);
        int rowH = TileRenderer.getHeight(1444, 0);
        if (rowIndex > 0) {
            TileRenderer.getMarkerPos(off, 1453, 0, 0);
            upArrow.draw(g, 4 + off[0], 0 + off[1], false);
            GameScreen.addTouchArea(3, 2, 0, arrowW, arrowH);
        }
        if (rowIndex < rowCount - 1) {
            TileRenderer.getMarkerPos(off, 1452, 0, 0);
            downArrow.draw(g, 4 + off[0], screenH + off[1], false);
            GameScreen.addTouchArea(4, 2, arrowH + listH, arrowW, screenH - (arrowH + listH));
        }

        // The list is clipped between the two arrows and shifted by the integer part of scrollY.
        g.setClip(6, arrowH, arrowW, listH);
        int rowY = arrowH + (scrollY >> 16);
        for (int i = 0; i < rowCount; i++) {
            int sprite = i == rowIndex ? 1444 : 1443;
            int frame = i;
            // Disabled rows draw frame 0 of their own sprite instead of their label frame.
            if (ITEM_IDS[i] == 751 && !flagA) {
                sprite = 1442;
                frame = 0;
            }
            if (ITEM_IDS[i] == 754 && !flagB) {
                sprite = 1441;
                frame = 0;
            }
            if (ITEM_IDS[i] == 748 && !flagC) {
                sprite = 1440;
                frame = 0;
            }
            TileRenderer.drawObjectAt(g, sprite, frame, labelX, rowY);
            rowY += rowH;
        }
        g.setClip(clipX, clipY, clipW, clipH);

        TileRenderer.drawObjectAt(g, 1458, 0, avatarX, avatarY);
        drawAvatar(g, avatarX, avatarY, false);
        short item = ITEM_IDS[rowIndex];
        drawButtons(g, barW + 2 + 4, game.display.getWidth() - barW - 2 - 8, 738, item);

        int picker;
        if ((picker = this.pickerId) != 234) {
            // The picker sits 44 pixels down plus 12179/65536 (about 19 %) of the height above the
            // lower band.
            int pickerY = 44 + FixedMath.multiply(screenH - lowerH - 44, 12179);
            TileRenderer.getAnchor(off, picker, 0);
            int boxX = avatarX + off[0];
            int boxY = pickerY + off[1];
            int boxW = off[2];
            int boxH = off[3];
            int midY = boxY + (boxH >> 1);
            boolean swatches = paletteIndex != -1;
            int itemW = swatches ? TileRenderer.getWidth(1439, 0) : TileRenderer.getWidth(1448, 0);
            g.setClip(boxX, boxY, boxW, boxH);
            // Icons start half an item width further in, while swatches start at the box edge.
            int itemX = boxX + (scrollX >> 16) + (swatches ? 0 : itemW >> 1);
            for (int i = firstIndex; i <= lastIndex; i++) {
                if (swatches) {
                    GameScene layer = game.getProgressStore();
                    int[] colors = layer.getSpriteRow(layer.getSpriteBytes(paletteIndex)[i]);
                    TileRenderer.drawObjectAt(g, i == cursorPos ? 1439 : 1438, 0, itemX, midY);
                    TileRenderer.getAnchor(off, 1438, 0);
                    int sx = itemX + off[0];
                    int sy = midY + off[1];
                    int sw = off[2];
                    int sh = off[3];
                    // Each swatch is filled with colour 1, then gets a 3-pixel strip of colour 3
                    // and a 5-pixel strip of colour 2 inside a one-pixel border.
                    g.setColor(colors[1]);
                    g.fillRect(sx, sy, sw, sh);
                    g.setColor(colors[3]);
                    g.fillRect(sx + 1, sy + 1, sw - 2, 3);
                    g.setColor(colors[2]);
                    g.fillRect(sx + 1, sy + 1 + 3, sw - 2, 5);
                } else {
                    TileRenderer.drawObjectAt(g, i == cursorPos ? selectedIconId : unselectedIconId, i, itemX, midY);
                }
                itemX += itemW;
            }
            g.setClip(clipX, clipY, clipW, clipH);

            int sideW = TileRenderer.getWidth(1269, 0);
            int sideH = TileRenderer.getHeight(1445, 0);
            // The preset row always shows both arrows, because selectPreset wraps at both ends.
            if (cursorPos > firstIndex || item == 742) {
                TileRenderer.getMarkerPos(off, picker, 0, 0);
                leftArrow.draw(g, avatarX + off[0], pickerY + off[1] + 2, false);
                GameScreen.addTouchArea(1, avatarX + off[0], pickerY + off[1], sideW, sideH);
            }
            if (cursorPos < lastIndex || item == 742) {
                TileRenderer.getMarkerPos(off, picker, 0, 1);
                rightArrow.draw(g, avatarX + off[0], pickerY + off[1] + 2, false);
                GameScreen.addTouchArea(2, avatarX + off[0], pickerY + off[1], sideW, sideH);
            }
        }
        game.drawFrame(g);
    }

    // ── item selection ──────────────────────────────────────────────────────

    public final void drawItemList(Graphics2 g, int x, int y, int width, int height) {
        // Draws rows 15 pixels high from getOffset until the area or the items run out.
        GameScreen game = this.display;
        DayPlanner pl = game.getAchievementStore();
        int centerX = x + (width >> 1);
        int count = 0;
        int curY = y;
        int index = getOffset();
        int active = getSelected();

        while (curY < y + height && index < getItemCount()) {
            short textId = pl.getItemValue(index);
            int highlightColor = -1, baseline = 2, font = 1;

            // The stored phase is drawn with font 0 and baseline 1. The selected row only gets the
            // highlight.
            if (index == pl.getPhase()) {
                highlightColor = 47;
                baseline = 1;
                font = 0;
            }
            if (index == active)
                highlightColor = 47;

            if (highlightColor != -1) {
                drawItemBox(g, x, curY, width, 15, y + height, highlightColor, index);
            }

            game.drawImageText(textId, font, centerX, curY + baseline, 17);

            // Touch ids count from 8 on the first visible row. A row that starts on the last pixel
            // line is drawn but not touchable.
            if (curY < y + height - 1) {
                GameScreen.addTouchArea(8 + count, x, curY, width, 15);
            }

            count++;
            index++;
            curY += 15;
            drawBlankCell(g, x, curY, width);
        }
    }

    public final int measureHeight(Graphics2 g, int x, int y, int width) {
        int rowH = 8 + 4 * super.rowHeight;
        // Without graphics it only reports the height, four text rows plus 8 pixels.
        if (g == null)
            return rowH;

        drawShadowFrame(g, x, y, width, rowH);
        int textW = width - 8 - 15;
        int textX = x + 4;
        int textY = y + 4;
        int lineY = textY + super.rowHeight;

        GameScreen game = this.display;
        game.drawImageText(741, 1, textX, textY, 20);

        int activeSlot = getSelected();
        game.drawRow(0, game.getAchievementStore().getItemCost(activeSlot), 1, textW, textX, lineY, 20);

        return rowH;
    }

    public final void drawSlotList(Graphics2 g, int x, int y, int width, int height) {
        GameScreen game = this.display;
        DayPlanner pl = game.getAchievementStore();
        int centerX = x + (width >> 1);
        int count = 0;
        int curY = y;
        int index = getOffset();
        int active = getSelected();

        while (curY < y + height && index < getItemCount()) {
            short textId = pl.getCardFlags(index);
            int highlightColor = -1, baseline = 2, font = 1;

            // Cards that already hold a rule slot are emphasised the way the phase is in
            // drawItemList.
            if (pl.getRuleCard(0, index) != -1) {
                highlightColor = 47;
                baseline = 1;
                font = 0;
            }
            if (index == active)
                highlightColor = 47;

            if (highlightColor != -1) {
                drawItemBox(g, x, curY, width, 15, y + height, highlightColor, index);
            }

            game.drawImageText(textId, font, centerX, curY + baseline, 17);

            if (curY < y + height - 1) {
                GameScreen.addTouchArea(8 + count, x, curY, width, 15);
            }

            count++;
            index++;
            curY += 15;
            drawBlankCell(g, x, curY, width);
        }
    }

    // ── name entry ──────────────────────────────────────────────────────────

    private void handleText(int key) {
        GameScreen game = this.display;
        // The first edit of an empty name clears nameChars and inserts 'A' at charPos. The key
        // that triggered it does nothing else.
        if (!editing && game.getActiveTextLength() == 0) {
            for (int i = 0; i < 8; i++)
                nameChars[i] = 0;
            if (game.getActiveTextLength() != 8) {
                game.insertActiveChar(charPos, LETTERS[0]);
                editing = true;
                charIndex = 0;
            }
        } else {
            editing = true;
            // Left deletes the character at charPos, steps back and recovers the letter index from
            // the text.
            if (matchesKeys(key, 0, 32784, 0)) {
                if (charPos > 0) {
                    game.deleteActiveChar(charPos);
                    nameChars[charPos] = 0;
                    charPos--;
                    charIndex = game.getActiveChar(charPos) - 65;
                    showLeft();
                }
            } else if (matchesKeys(key, 0, 65600, 0)) {
                // Right records the letter, moves on and inserts a new 'A', allowing at most eight
                // characters (positions 0 to 7).
                if (charPos < 7) {
                    nameChars[charPos] = charIndex;
                    charPos++;
                    game.insertActiveChar(charPos, LETTERS[0]);
                    charIndex = 0;
                    showRight();
                }
            } else {
                if (matchesKeys(key, 0, 8196, 0)) {
                    // Up and down cycle through the 26 letters, wrapping from Z to A and from A to
                    // Z.
                    if (charIndex < LETTERS.length - 1) {
                        charIndex++;
                    } else {
                        charIndex = 0;
                    }
                    game.setActiveChar(charPos, LETTERS[charIndex]);
                    upArrow.setSequence(1275, 16);
                } else if (matchesKeys(key, 0, 16640, 0)) {
                    if (charIndex > 0) {
                        charIndex--;
                    } else {
                        charIndex = LETTERS.length - 1;
                    }
                    game.setActiveChar(charPos, LETTERS[charIndex]);
                    downArrow.setSequence(1266, 16);
                }
            }
        }
    }

    private void drawNameEntry(Graphics2 g) {
        GameScreen game = this.display;
        DayPlanner pl = game.getAchievementStore();
        drawBar(g, 0, 0, game.display.getWidth(), game.display.getHeight() - 34);

        int screenW = game.display.getWidth();
        int screenH = game.display.getHeight() - 34;
        int boxW = screenW * 9 / 10;
        int boxX = screenW - boxW >> 1;
        // The framed panel is 22 pixels of title plus six text rows and 6 pixels, plus 5 more, and
        // its bottom sits 5 pixels below the usable screen height.
        int itemH = super.rowHeight * 6 + 6;
        int listH = 22 + itemH;
        listH += 5;
        int listY = screenH - listH + 5;
        int arrowH = TileRenderer.getHeight(1269, 0);
        int arrowW = TileRenderer.getWidth(1269, 0);
        int downArrowH = TileRenderer.getHeight(1265, 0);

        drawButtons(g, boxX, boxW, 766, -1);

        int top = game.getDefaultFontHeight() - 2;
        Effect name = game.getActiveText();
        int nameW = game.measureText(name, 1);
        int textX = boxX + (boxW - nameW >> 1);

        // The side arrows sit at the box edges and the up/down arrows 40 pixels either side of
        // centre, all ending at y 73.
        int boxLeft = screenW / 2 - boxW / 2;
        int boxRight = screenW / 2 + boxW / 2;
        int upX = screenW / 2 - 40;
        int downX = screenW / 2 + 40;
        int arrowY = 73 - arrowH;

        TileRenderer.getWidth(1445, 0);

        leftArrow.draw(g, boxLeft, arrowY, false);
        rightArrow.draw(g, boxRight - arrowW, arrowY, false);
        GameScreen.addTouchArea(1, boxLeft, arrowY, arrowW, arrowH);
        GameScreen.addTouchArea(2, boxRight - arrowW, arrowY, arrowW, arrowH);

        upArrow.draw(g, upX - arrowW / 2, arrowY, false);
        downArrow.draw(g, downX - arrowW / 2, arrowY, false);
        GameScreen.addTouchArea(3, upX - arrowW / 2, 73 - downArrowH, arrowW, arrowH);
        GameScreen.addTouchArea(4, downX - arrowW / 2, 73 - downArrowH, arrowW, arrowH);

        game.drawTextBuffer(name, 1, textX, 28, 20);

        // The underline appears only while editing. It sits under the character at charPos, or is
        // 5 pixels wide past the end of the name.
        int cursorOff = -1;
        if (editing)
            cursorOff = charPos;
        if (cursorOff != -1) {
            int charX = textX;
            int charW = 5;
            if (name != null) {
                charX += Factory.measureTextRange(name, 0, cursorOff);
                if (cursorOff != game.getActiveTextLength())
                    charW = Factory.measureTextRange(name, cursorOff, 1);
            }
            int lineY = top + 28;
            TileRenderer.setPaletteColor(g, 0);
            g.fillRect(charX, lineY, charW, 1);
        }

        int btnX = screenW >> 1;
        int btnY = 44 + (screenH - 44 - listH >> 1) + arrowH;
        TileRenderer.drawObjectAt(g, 1465, 0, btnX, btnY);

        int[] off = argBuffer;
        TileRenderer.getMarkerPos(off, 1465, 0, 0);
        drawCharacterIcon(g, btnX + off[0], btnY + off[1]);

        // The panel is titled with the current phase's item and lists the five rule cards below.
        drawFrame(g, boxX, listY, boxW, listH, pl.getItemValue(pl.getPhase()), 1);

        int listX = boxX + 3;
        int listInnerY = listY + 22;
        int listInnerW = boxW - 6;
        int listInnerH = super.rowHeight * 5 + 6;
        drawShadowFrame(g, listX, listInnerY, listInnerW, listInnerH);

        int itemX = listX + (listInnerW >> 1);
        int itemY = listInnerY + 3 + 1;
        int i = 0;
        while (i < 5) {
            game.drawImageText(pl.getCardFlags(pl.getRuleValue(0, i)), 1, itemX, itemY, 17);
            itemY += super.rowHeight;
            i++;
        }

        game.drawFrame(g);
    }

    // ── settings ────────────────────────────────────────────────────────────

    private void drawSettings(Graphics2 g) {
        GameScreen game = this.display;
        int screenW = game.display.getWidth();
        int screenH = game.display.getHeight() - 34;

        // Background and title depend on whether this is state 14 or state 15.
        TileRenderer.setPaletteColor(g, state == 14 ? 46 : 126);
        g.fillRect(0, 0, screenW, screenH);

        int title = state == 14 ? 48 : 49;
        int titleBottom = drawRowBar(g, 0, screenW, 19, title);

        int panelH = screenH - 19 - 6;
        int listW = screenW - 3 - 64 - 3 - 3;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        g.setClip(clipX, 22, clipW, panelH);
        drawBar(g, 3, 22, 64, panelH);
        g.setClip(clipX, clipY, clipW, clipH);

        TileRenderer.setPaletteColor(g, 0);
        g.drawRect(3, 22, 63, panelH - 1);

        if (!inSubmenu && game.isActiveSlotSaved()) {
            int iconH = TileRenderer.getHeight(cursorAnim.index, 0);
            drawAvatar(g, 35, (game.display.getHeight() >> 1) + (iconH >> 1), false);
        }

        int itemY = titleBottom + 3;
        int backY = screenH - 3 - 19;
        int infoH = (super.rowHeight << 2) + 8;
        int infoY = backY - 3 - infoH;
        // The three slot cards share equally what remains after the title, the info box and the
        // back card. Empty slots show text 36.
        int itemH = (screenH - itemY - 3 - 19 - 3 - infoH - 3 - 6) / 3;

        for (int i = 0; i < 3; i++) {
            drawCard(g, 70, itemY, listW, itemH, !inSubmenu && i == game.getActiveSlot(),
                    game.isSlotSaved(i) ? game.getSlotText(i) : game.getText(36), false);
            GameScreen.addTouchArea(8 + i, 70, itemY, listW, itemH);
            itemY += itemH + 3;
        }

        drawFrameAt(g, infoY, listW, infoH);

        if (!inSubmenu && game.isActiveSlotSaved()) {
            DayPlanner pl = game.getAchievementStore();
            int rightX = listW + 70 - 4;
            int lineY = infoY + 4 + 1;
            game.drawImageText(pl.getItemValue(pl.getPhase()), 1, 74, lineY, 20);
            lineY += super.rowHeight;

            // The second line picks a text from the step counts: 1221 when step count 2 is 0,
            // otherwise 963, 1008 or 1032 for a step 0 count of 0, 1 or more.
            int textId = 1221;
            if (pl.getStepCount(0, 2) > 0) {
                switch (pl.getStepCount(0, 0)) {
                    case 0:
                        textId = 963;
                        break;
                    case 1:
                        textId = 1008;
                        break;
                    default:
                        textId = 1032;
                        break;
                }
            }
            game.drawImageText(textId, 1, 74, lineY, 20);
            lineY += super.rowHeight;

            int rankText = pl.getCardValueOf(pl.getLastCard(0));
            game.drawImageText(665, 1, 74, lineY, 20);
            game.drawImageText(rankText, 1, rightX, lineY, 24);
            lineY += super.rowHeight;

            Effect info = game.nextTextBuffer();
            game.appendNumber(pl.getMoney());
            game.drawTextBuffer(info, 1, 74, lineY, 20);
        }

        if (state == 14) {
            // The back card exists only in state 14, and onAction turns its touch id 11 into item
            // 3.
            drawCard(g, 70, backY, listW, 19, inSubmenu, 38, false);
            GameScreen.addTouchArea(11, 70, backY, listW, 19);
        }

        game.drawFrame(g);
    }

    // ── touch selection ─────────────────────────────────────────────────────

    public final void onAction(int x, int y, int item) {
        // -1 means the touch was on no area.
        if (item == -1)
            return;
        GameScreen g = display;

        if (g.getMenuMode() != -1) {
            // In popup mode 5 the area id maps to list index item - 8.
            if (g.getMenuMode() == 5)
                selection[2] = (short) (item - 8);
            else
                g.applyMenuSelection(item);
            return;
        }

        switch (state) {
            case 4:
                selection[2] = (short) (item - 8);
                break;
            case 7:
                menuData[2] = (short) (item - 8);
                break;
            case 11:
                // Choosing a phase by touch stores it at once and enables confirm, the same as the
                // confirm key in onKey.
                selectIndex(item);
                g.getAchievementStore().setPhase(getSelected());
                g.setActions(4, 2);
                break;
            case 12:
                selectIndex(item);
                int slot = getSelected();

                DayPlanner pl = display.getAchievementStore();
                // Toggles the card exactly as the confirm key does in state 12.
                if (pl.getRuleCard(0, slot) == -1) {
                    pl.takeCard(slot);
                } else {
                    pl.releaseCard(slot);
                }
                int deckFull = display.getAchievementStore().getDeckSize() == 5 ? 1 : 0;
                display.setActions(4, deckFull != 0 ? 2 : 0);
                break;
            case 14:
            case 15: {
                int currentItem = this.inSubmenu ? 3 : g.getActiveSlot();
                // Areas 8 to 10 are the slots and 11 is the back card, so chosenItem 3 focuses the
                // back card.
                int chosenItem = item - 8;
                if (chosenItem != currentItem) {
                    this.inSubmenu = chosenItem == 3;
                    if (!inSubmenu) {
                        g.setActiveSlot(chosenItem);
                        if (g.isActiveSlotSaved())
                            refreshView();
                    }
                    boolean active = g.isActiveSlotSaved();
                    if (state == 15)
                        g.setActions(64, active ? 32 : 0);
                }
                break;
            }
        }
    }

    public final void onTouch(int x, int y, int item) {
        GameScreen g = display;
        if (g.getMenuMode() != -1) {
            // Type-4 popups do not receive releases here. onEvent resets them instead.
            if (g.getMenuMode() != 4)
                g.activateArea(x, y, item);
            return;
        }
        switch (state) {
            case 1:
                break;
            case 4:
                g.activateArea(x, y, item);
                break;
            case 5:
                break;
            case 6:
                break;
            case 7:
                // A release on the same area that was pressed becomes a press and release of 4096,
                // one of the bits in the 4128 mask that onKey accepts as confirm. Tapping a card
                // therefore acts like confirming it.
                if (item != -1 && GameScreen.findTouchArea(x, y) == item) {
                    g.pressKey(4096);
                    g.releaseKey(4096);
                }
                break;
            case 8:
                break;
            case 10:
                break;
            case 11:
                break;
            case 12:
                break;
            case 13:
                break;
            case 14:
            case 15:
                if (item != -1 && GameScreen.findTouchArea(x, y) == item) {
                    g.pressKey(4096);
                    g.releaseKey(4096);
                }
                break;
            case 17:
                break;
            case 18:
                break;
        }
    }

    // ── common interaction ──────────────────────────────────────────────────

    public final void onEvent(int x, int y) {
        boolean needCheck = true;
        GameScreen g = display;
        int overlay = g.getMenuMode();
        // Popups 0, 1 and 3 scroll themselves and popup 4 clamps its offset, and in those cases
        // the drag check below is skipped.
        if (overlay != -1) {
            switch (overlay) {
                case 0:
                case 1:
                case 3:
                    g.scrollMenu();
                    needCheck = false;
                    break;
                case 4:
                    clampOffset();
                    needCheck = false;
                    break;
            }
        }

        // The lists of states 11 and 12 scroll their own content instead of turning drags into
        // keys.
        switch (state) {
            case 11:
                advanceScroll();
                needCheck = false;
                break;
            case 12:
                advanceScroll();
                needCheck = false;
                break;
        }

        if (needCheck) {
            // Only a drag that did not start on a touch area is turned into keys.
            int pressedArea = GameScreen.findTouchArea(GameScreen.pointerStartX, GameScreen.pointerDownY);
            if (pressedArea == -1) {
                // turn a drag into scroll key presses, one per 15 pixels
                int change = (GameScreen.pointerStartY - GameScreen.pointerY) / 15;
                // Integer division truncates, so a 47-pixel upward drag sends three 512 presses
                // and a 20-pixel downward drag sends one 32768 press.
                if (change < 0) {
                    for (int i = 0; i < -change; i++) {
                        g.pressKey(32768);
                        g.releaseKey(32768);
                    }
                } else {
                    for (int i = 0; i < change; i++) {
                        g.pressKey(512);
                        g.releaseKey(512);
                    }
                }
                if (change != 0) {
                    // The start point moves to the current pointer, so leftover pixels, such as 2
                    // of 47, do not carry over to the next event.
                    GameScreen.pointerStartY = GameScreen.pointerY;
                }
            }
        }
    }
}
