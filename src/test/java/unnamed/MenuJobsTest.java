/*
 * Drives one emulated game through the front-end menus in name order (a_ to i_), each test
 * starting where the one before it left off. All tests share the static harness. boot() starts
 * with an empty record store. a_ reaches the main menu, and the tests after it return there. f_
 * and g_ restart the MIDlet but keep the records e_ saved. i_ ends the MIDlet, and the exited flag
 * tells end() so. The helpers read GameScreen.instance fields by reflection: menus are short
 * arrays whose count is at [0], cursor at [2] and entry ids from [5].
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Front-end jobs on one game, in order: sound prompt, title, main menu (J11-J13, J20), language
 * (J10), help topics (J19), achievements (J17), new game (J16), continue (J14), delete (J15),
 * reset progress (J18), exit (J21, J4). Keys, taps, sound: FrontEndTest; switches: SettingsTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    static final GameHarness game = new GameHarness();
    /** Game record 0 is RMS record 1 after a 3-byte entry header: language at 48, slot 0 "saved" at 65. */
    static final int SLOT0 = 3 + 46 + 16;

    /**
     * Only boots. It doesn't call toMainMenu because a_ answers the sound prompt itself.
     */
    @BeforeClass
    public static void boot() {
        // true empties the in-memory store, so slot 0 is empty and the language record starts
        // fresh.
        game.start(true);
        game.waitBooted();
    }

    /**
     * Set by i_ once the game loop has ended; end() calls stop() only while it is false.
     */
    static boolean exited;

    @AfterClass
    public static void end() {
        if (!exited) {
            game.stop();
        }
    }

    @Test
    public void a_soundPromptNoThenTitleWaitsForAKeyThenMenu() {
        // State 5 is the sound prompt.
        assertTrue(game.waitFor(() -> game.state() == 5, 3000));
        // 512 is the prompt's "no" soft key, so sound stays off, as the next assertion checks.
        soft(512);
        assertTrue(game.waitFor(() -> game.state() == 6 && phase() == 12, 20000));
        assertFalse((Boolean) game.get("GameScreen.soundManager.enabled"));
        // The title must hold phase 12 for a full second without input and only leave on a key.
        GameHarness.sleep(1000);
        assertEquals(12, phase());
        game.key(GameHarness.FIRE);
        // State 7 is the main menu.
        assertTrue(game.waitFor(() -> game.state() == 7, 5000));
        // No 47: the MenuOverlay stand-in reports "more games" unavailable.
        short[] menu = menu();
        // menu[0] is the entry count, so 5 entries are read from index 5. These ids are the ones
        // later tests choose: 35 new game, 43 achievements, 44 options, 45 help, 24 exit.
        assertEquals("[35, 43, 44, 45, 24]", Arrays.toString(Arrays.copyOfRange(menu, 5, 5 + menu[0])));
    }

    @Test
    public void b_languageFromTheOptionsIsSavedAndReturnsToThem() {
        choose(MenuJobsTest::menu, 44);
        Supplier<short[]> options = () -> (short[]) screen("activeMenu");
        // Options entry 3 opens the language popup (menuMode 5); FIRE keeps the highlighted
        // language and closes it.
        choose(options, 3);
        assertEquals(5, screen("menuMode"));
        game.key(GameHarness.FIRE);
        assertTrue(game.waitFor(() -> (Integer) screen("menuMode") == 0, 2000));
        assertEquals(0, game.record("DataStore", 1)[48]);   // language index
        GameHarness.sleep(500);   // a language change ignores input for 3 frames
        backTo(-1);
    }

    @Test
    public void c_helpTopicPagesCycle() {
        choose(MenuJobsTest::menu, 45);
        // Help topic 75 opens page mode 4, whose slots[0] holds the page id.
        choose(() -> (short[]) screen("activeMenu"), 75);
        assertEquals(4, screen("menuMode"));
        assertEquals(1211, slot0());
        game.key(GameHarness.RIGHT);
        assertEquals(1212, slot0());
        // Two LEFTs from 1212 reach 1213: 1212 to 1211, then a wrap to the last page. So the three
        // pages cycle both ways.
        game.key(GameHarness.LEFT);
        game.key(GameHarness.LEFT);
        assertEquals(1213, slot0());
        // Back first to the help list (menuMode 3), then out of options entirely.
        backTo(3);
        backTo(-1);
    }

    @Test
    public void d_achievementsListScrollsAndGoesBack() {
        choose(MenuJobsTest::menu, 43);
        assertEquals(8, game.state());
        Object list = game.get("GameScreen.instance.scene");
        // State 8 lists 120 items; twenty DOWN presses must scroll, leaving offset above 0.
        assertEquals(120, GameHarness.get(list, "itemCount"));
        for (int i = 0; i < 20; i++) {
            game.key(GameHarness.DOWN);
        }
        assertTrue((Integer) GameHarness.get(list, "offset") > 0);
        soft(4);
        assertTrue(game.waitFor(() -> game.state() == 7, 2000));
    }

    @Test
    public void e_newGameCreatesTheCharacterAndEntersTheSession() {
        choose(MenuJobsTest::menu, 35);
        assertEquals(14, game.state());
        game.key(GameHarness.FIRE);   // empty slot 0
        assertEquals(10, game.state());
        // The character being built lives in this GameScreen field.
        Object planner = screen("achievementStore");
        game.key(GameHarness.RIGHT);   // next preset
        byte[] preset = (byte[]) game.call(planner, "getCardGroup", 1);
        byte[] looks = ((byte[][]) GameHarness.get(planner, "hintLevels"))[0];
        // The preset RIGHT selects is copied into the character's first 10 look bytes.
        assertArrayEquals(Arrays.copyOf(preset, 10), Arrays.copyOf(looks, 10));
        game.key(GameHarness.DOWN);
        game.key(GameHarness.DOWN);   // row 745: the first colour swatches
        game.key(GameHarness.RIGHT);
        // RIGHT on the swatch row raises look byte 1 by exactly one.
        assertEquals(preset[1] + 1, looks[1]);
        next(11);
        game.key(GameHarness.FIRE);
        assertEquals(0, game.call(planner, "getPhase"));
        next(12);
        for (int i = 0; i < 6; i++) {   // the sixth pick is refused
            game.key(GameHarness.FIRE);
            game.key(GameHarness.DOWN);
        }
        // Only the first five picks are kept, in order, so the sixth FIRE changes nothing.
        assertEquals("[0, 1, 2, 3, 4]", Arrays.toString(((byte[][]) GameHarness.get(planner, "slotCards"))[0]));
        next(13);
        game.key('2');   // first key: 'A'; '2' = up: 'B'; '6' = right: next letter 'A'
        game.key('2');
        game.key('6');
        assertEquals("BA", name());
        next(18);
        game.key(GameHarness.FIRE);
        assertTrue(game.waitFor(() -> "MenuScene".equals(game.scene()), 5000));
        assertTrue(((boolean[]) screen("slotSaved"))[0]);
        // Slot 0's flag at byte 65 of RMS record 1 is set to 1 by the save, and record 2 is
        // written.
        assertEquals(1, game.record("DataStore", 1)[SLOT0]);
        assertNotNull(game.record("DataStore", 2));
        assertTrue(game.waitFor(() -> (Integer) game.get("GameScreen.instance.scene.screenMode") == 5, 10000));
        assertTrue(game.errors().toString(), game.errors().isEmpty());
    }

    @Test
    public void f_continueLoadsTheSavedGame() {
        // restart() gives fresh statics, so the name, phase and deck read below can only come from
        // the saved records.
        game.restart();
        game.toMainMenu(true);
        choose(MenuJobsTest::menu, 35);
        // New game on a saved slot 0 shows that slot's data; FIRE loads it instead of creating.
        Object planner = screen("achievementStore");
        assertEquals("BA", name());
        assertEquals(0, game.call(planner, "getPhase"));
        assertEquals(5, game.call(planner, "getDeckSize"));
        game.key(GameHarness.FIRE);
        assertTrue(game.waitFor(() -> "MenuScene".equals(game.scene()), 5000));
        assertTrue(game.waitFor(() -> (Integer) game.get("GameScreen.instance.scene.screenMode") == 5, 10000));
        GameHarness.sleep(2000);
        assertTrue(game.errors().toString(), game.errors().isEmpty());
    }

    @Test
    public void g_deleteEmptiesTheSlot() {
        game.restart();
        game.toMainMenu(true);
        choose(MenuJobsTest::menu, 35);
        for (int i = 0; i < 3; i++) {
            game.key(GameHarness.DOWN);   // past the three slots to the delete button
        }
        // The delete button opens state 15 (pick a slot); FIRE on slot 0 asks in state 16.
        game.key(GameHarness.FIRE);
        assertEquals(15, game.state());
        game.key(GameHarness.FIRE);
        assertEquals(16, game.state());
        // Declining returns to slot picking; 256 below confirms.
        soft(512);   // no
        assertTrue(game.waitFor(() -> game.state() == 15, 2000));
        game.key(GameHarness.FIRE);
        assertEquals(16, game.state());
        soft(256);   // yes
        assertTrue(game.waitFor(() -> game.state() == 14, 2000));
        assertFalse(((boolean[]) screen("slotSaved"))[0]);
        // The flag byte e_ set to 1 is 0 again.
        assertEquals(0, game.record("DataStore", 1)[SLOT0]);
        soft(4);
        assertTrue(game.waitFor(() -> game.state() == 7, 2000));
    }

    @Test
    public void h_resetProgressClearsTheGoals() {
        // Checked before the reset so the zero asserted after it shows a change.
        assertTrue((Long) screen("unlockedLo") != 0);   // goals the new game unlocked
        choose(MenuJobsTest::menu, 44);
        // Options entry 70 opens the reset confirmation (menuMode 2); FIRE confirms it.
        choose(() -> (short[]) screen("activeMenu"), 70);
        assertEquals(2, screen("menuMode"));
        game.key(GameHarness.FIRE);
        assertTrue(game.waitFor(() -> (Integer) screen("menuMode") == 0, 3000));
        assertEquals(0L, screen("unlockedLo"));
        byte[] settings = game.record("DataStore", 1);
        // Bytes 16 to 23 of record 1 are all zero after the reset.
        assertEquals("[0, 0, 0, 0, 0, 0, 0, 0]", Arrays.toString(Arrays.copyOfRange(settings, 16, 24)));
        backTo(-1);
    }

    @Test
    public void i_exitAsksThenEndsTheMidlet() {
        choose(MenuJobsTest::menu, 24);
        assertEquals(19, game.state());
        soft(512);
        assertTrue(game.waitFor(() -> game.state() == 7, 2000));
        // The cursor is still on exit, so FIRE reopens the question.
        game.key(GameHarness.FIRE);
        assertEquals(19, game.state());
        // Taken before "yes" so the thread can be watched ending.
        Thread loop = (Thread) GameHarness.get(game.midlet(), "gameThread");
        soft(256);
        assertTrue(game.waitFor(() -> !loop.isAlive(), 5000));
        exited = true;
    }

    private static Object screen(String path) {
        // Follows instance fields from the current GameScreen, not from its scene.
        return GameHarness.get(game.get("GameScreen.instance"), path);
    }

    private static int phase() {
        return (Integer) game.get("GameScreen.instance.scene.phase");
    }

    private static int slot0() {
        // The page id shown in help page mode.
        return ((short[]) game.get("GameScreen.instance.scene.slots"))[0];
    }

    private static short[] menu() {
        return (short[]) game.get("GameScreen.instance.scene.menuData");
    }

    private static String name() {
        return ((Object[]) screen("saveTexts"))[0].toString();
    }

    /** Taps the soft key once the screen offers it (a state is set before its soft keys). */
    private static void soft(int action) {
        assertTrue(game.waitFor(() -> (Integer) screen("leftAction") == action
                || (Integer) screen("rightAction") == action, 3000));
        game.softKey(action);
    }

    /** Moves a list's cursor down to the entry, then FIRE. */
    private static void choose(Supplier<short[]> list, int id) {
        // Unlike the harness's choose, this doesn't wait for the cursor to move; it relies on
        // key()'s settle. After 12 presses the assertion reports the entry it stopped on.
        for (int i = 0; i < 12 && list.get()[5 + list.get()[2]] != id; i++) {
            game.key(GameHarness.DOWN);
        }
        assertEquals(id, list.get()[5 + list.get()[2]]);
        game.key(GameHarness.FIRE);
    }

    /** The "back" soft key of a popup, then its parent popup (-1: none). */
    private static void backTo(int menuMode) {
        soft(4);
        assertTrue(game.waitFor(() -> (Integer) screen("menuMode") == menuMode, 2000));
    }

    /** The "next" soft key of character creation; the next state takes keys after a fade. */
    private static void next(int state) {
        soft(2);
        // During a fade the new state can't take keys yet, so it waits for the fade to end or be
        // done.
        assertTrue("state " + state, game.waitFor(() -> game.state() == state
                && (!(Boolean) screen("fading") || (Boolean) screen("fadeDone")), 5000));
    }
}
