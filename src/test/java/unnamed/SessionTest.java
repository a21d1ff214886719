/*
 * Runs one new game through a chain of JUnit tests that share the static harness, scene, model and
 * animator, so each test starts from whatever state the one before it left. The tests run in name
 * order: walking and travel, object actions, cancelling, the clock and needs, the action menu, a
 * sleep with an offer falling due, idle behaviour, and finally the pause menu, which ends on the
 * main menu. Helpers read scene and model values through the harness. toPlay clears pending boxes
 * before each test so that keys reach free play.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game session core on one new game: travel with loading screen (J22), cursor and walking
 * (J23), object action lists (J24), cancelling an action, the day running (J25), action menu (J36), pause
 * menu (J35).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {
    /**
     * These are static so every test sees the same running game; test a replaces player after
     * travelling.
     */
    static final GameHarness game = new GameHarness();
    static Object scene, model, player;

    @BeforeClass
    public static void newGame() {
        game.start(true);
        game.toMainMenu(true);
        game.choose(() -> (short[]) game.get("GameScreen.instance.scene.menuData"), 35);
        scene = game.createCharacter();
        // Read once here; model stays the same object for every test that follows.
        model = field("model");
        player = field("animator");
    }

    @AfterClass
    public static void end() {
        game.stop();
    }

    @Test
    public void a_tapsAndKeysMoveOnTheLotAndTheMapAndTravelPassesTheLoadingScreen() {
        toPlay();
        int[] to = freeTile();   // a floor tile with nothing selectable within 30 px
        int x = to[0], y = to[1];
        tapAt(x, y);
        // Exact equality works because freeTile returns cell centres in 16.16 map units, so the
        // character must stop exactly on the tapped point within 8 s.
        assertTrue(game.waitFor(() -> pos(player, "posX") == x && pos(player, "posY") == y, 8000));
        // Opcode 0 is the idle state the other tests also wait for.
        assertEquals(0, GameHarness.get(player, "opcode"));
        scroll(GameHarness.RIGHT);
        for (int id : new int[] {355, 356}) {   // to the town map and home, each through the loading screen
            game.actionMenu(id);
            // screenMode 1 is the loading screen shown on the way; mode 2 is then the town map and
            // mode 0 the home lot.
            assertTrue(game.waitFor(() -> screenMode() == 1, 3000));
            assertTrue(game.waitPlaying(() -> screenMode() == 5 && ((Number) field("mode")).intValue() == (id == 355 ? 2 : 0), 20000));
            toPlay();
            scroll(GameHarness.LEFT);
        }
        player = field("animator");   // each location has its own
    }

    @Test
    public void b_anObjectOffersItsActionsAndTheCharacterRunsTheChosenOne() {
        // 101's actions (catalogue, shop, sleep, minigames, upgrade) are the build and shop tests'.
        game.waitFor(() -> !(Boolean) game.call(game.get("GameScreen.instance"), "isFading"), 5000);   // keys wait for the fade-in
        for (int type : new int[] {100, 102, 103, 104, 105}) {
            toPlay();
            Object item = null;
            for (Object e : (Object[]) game.call(scene, "getItems")) {
                // Keeps the last item whose opcode equals type, and stays null when there is none.
                item = (Integer) GameHarness.get(e, "opcode") == type ? e : item;
            }
            game.tapObject(item);
            assertTrue("" + type, game.waitFor(() -> (Boolean) field("actionListOpen"), 2000));
            short[] ops = (short[]) field("actionCodes");
            int op = ops[5 + ops[2]];
            // For example 102 gives 612 % 240 = 132 and 103 gives 138, the same codes bb passes to
            // useObject.
            assertEquals(type == 100 ? 120 : type * 6 % 240, op);   // first action row of the type (table 77)
            game.key(GameHarness.FIRE);
            assertTrue("" + type, game.waitFor(() -> !(Boolean) field("actionListOpen"), 1000));
            // Three stages in order: the chosen code becomes the player's opcode, actionCode
            // reaches 21, then opcode drops back to 0 when the action ends.
            assertTrue("" + type, game.waitFor(() -> (Integer) GameHarness.get(player, "opcode") == op, 2000));
            assertTrue("" + type, game.waitFor(() -> (Integer) GameHarness.get(player, "actionCode") == 21, 8000));
            assertTrue("" + type, game.waitFor(() -> (Integer) GameHarness.get(player, "opcode") == 0, 5000));
        }
        assertTrue(game.errors().toString(), game.errors().isEmpty());
    }

    @Test
    public void bb_cancellingARunningActionLeavesTheQueueEmptyAndTheNextOrderRunsAtOnce() {
        toPlay();   // b leaves the character idle
        game.useObject(102, 132);
        assertTrue(game.waitFor(() -> (Integer) GameHarness.get(player, "actionCode") == 21, 8000));
        game.actionMenu(99);   // cancel the running action
        assertTrue(game.waitFor(() -> (Integer) GameHarness.get(player, "opcode") == 0, 2000));
        int minute = minute();   // idle: the queue (its icon) stays empty while the clock runs on
        // The difference is taken modulo a 1440-minute day, so minute 1439 followed by minute 1
        // counts as 2. The wait ends early only if something is queued.
        game.waitFor(() -> (Integer) field("activeCount") > 0 || (minute() - minute + 1440) % 1440 >= 2, 5000);
        assertEquals(0, field("activeCount"));
        game.useObject(103, 138);
        // Only 500 ms are allowed, because with an empty queue the new order has to start at once.
        assertTrue(game.waitFor(() -> (Integer) GameHarness.get(player, "opcode") == 138, 500));
        assertTrue(game.waitFor(() -> (Integer) GameHarness.get(player, "opcode") == 0, 10000));
    }

    @Test
    public void c_theClockRunsNeedsDriftAndANapPassesTime() {
        toPlay();
        int minute = minute();
        int[] needs = needs();
        GameHarness.sleep(3000);
        // 3 s of real time must move the game clock on by at least two minutes.
        assertTrue(minute() >= minute + 2);
        assertFalse(Arrays.equals(needs, needs()));
        // rest keeps need 1 before the nap so the nap's effect on it can be checked.
        int before = minute(), rest = needs()[1];
        game.useObject(101, 177);   // nap: time runs fast for up to 2 hours and need 1 fills
        // This uses the same modulo-1440 difference as bb, so a nap that crosses midnight still
        // counts.
        assertTrue(game.waitPlaying(() -> (minute() - before + 1440) % 1440 >= 30, 20000));
        assertTrue(needs()[1] > rest);
        assertEquals(700, game.call(model, "getMoney"));   // money: a new game starts with 700
    }

    @Test
    public void d_actionMenuListsTheFunctions() {
        // Its entries 355/356 are run in a, the info tabs in CareerAndEventsTest.
        toPlay();
        game.softKey(1024);
        assertTrue(game.waitFor(() -> (Boolean) field("menuOpen"), 2000));
        short[] rows = (short[]) field("menuEntries");
        String list = Arrays.toString(Arrays.copyOfRange(rows, 5, 5 + rows[0]));
        assertTrue(list, list.contains("355") && list.contains("100") && list.contains("102"));
        game.key(GameHarness.CLEAR);
        assertTrue(game.waitFor(() -> !(Boolean) field("menuOpen"), 2000));
    }

    @Test
    public void da_aGoalOfferDueInSleepIsAnsweredAndTheSleepEndsWithTheClockMovedOn() {
        toPlay();
        assertTrue(game.waitPlaying(() -> (Integer) GameHarness.get(player, "opcode") == 0, 30000));   // c's nap over
        // -50 << 16 is -50.0 in 16.16 fixed point, taken off need 1.
        game.call(model, "addResource", 1, -50 << 16);   // tired: the sleep lasts hours
        game.useObject(102, 135);   // sleep until the wake time
        assertTrue(game.waitFor(() -> (Integer) GameHarness.get(player, "actionCode") == 38, 15000));
        // The countdown read here is the reference for the clock check at the end, which allows a
        // slack of 15.
        int wake = (Integer) game.call(player, "getCountdown");
        set(model, "pendingCard", (byte) -1);
        set(model, "pendingTime", 119000);   // an offer falls due before the bands close
        // screenMode 14 with the scene waiting is the offer shown during the sleep.
        assertTrue(game.waitFor(() -> screenMode() == 14 && (Boolean) game.call(scene, "isWaiting"), 8000));
        game.key(GameHarness.FIRE);
        assertTrue("screenMode " + screenMode(), game.waitFor(() -> screenMode() == 5 && !(Boolean) game.call(scene, "isWaiting")
                && (Integer) GameHarness.get(player, "actionCode") != 38, 15000));
        assertTrue((Integer) game.call(model, "getDay") >= wake - 15);   // the clock moved on to the wake time
    }

    @Test
    public void db_anIdlePlayerWithLowNeedsGoesToFurnitureNotToWork() {
        toPlay();
        assertTrue(game.waitPlaying(() -> (Integer) GameHarness.get(player, "opcode") == 0, 30000));
        // All eight needs are lowered by 50.0 each.
        for (int k = 0; k < 8; k++) game.call(model, "addResource", k, -50 << 16);   // low needs, as after a day; 20 s idle then moves the player
        assertTrue(game.waitPlaying(() -> (Integer) GameHarness.get(player, "opcode") != 0, 60000));
        int op = (Integer) GameHarness.get(player, "opcode");
        Object to = GameHarness.get(player, "target");
        // The target's opcode must be at least 102, which rules out objects 100 and 101.
        assertTrue("action " + op, op != 187 && (Integer) GameHarness.get(to, "opcode") >= 102);
        assertTrue(game.errors().toString(), game.errors().isEmpty());
    }

    private static void set(Object target, String name, Object value) {
        try {
            // getDeclaredField looks only at the runtime class, so an inherited field throws
            // NoSuchFieldException, which is rethrown as an AssertionError.
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void e_pauseMenuResumesSavesAndQuitsToTheMainMenu() {
        toPlay();
        // A snapshot of record 2, compared after the save to prove something was written.
        byte[] before = game.record("DataStore", 2);
        // Soft key 1 opens the menu whose state is tracked by toolOpen.
        game.softKey(1);
        assertTrue(game.waitFor(() -> (Boolean) field("toolOpen"), 2000));
        game.choose(() -> (short[]) field("toolEntries"), 51);   // resume
        assertTrue(game.waitFor(() -> !(Boolean) field("toolOpen"), 2000));
        game.softKey(1);
        assertTrue(game.waitFor(() -> (Boolean) field("toolOpen"), 2000));
        // Entry 54 is the save entry, which asks for confirmation.
        game.choose(() -> (short[]) field("toolEntries"), 54);
        game.key(GameHarness.FIRE);   // confirm "save?"
        assertTrue(game.waitFor(() -> !(Boolean) field("toolOpen"), 5000));
        assertFalse(Arrays.equals(before, game.record("DataStore", 2)));
        game.softKey(1);
        assertTrue(game.waitFor(() -> (Boolean) field("toolOpen"), 2000));
        game.choose(() -> (short[]) field("toolEntries"), 56);
        game.key(GameHarness.FIRE);   // confirm "save and quit?"
        assertTrue(game.waitFor(() -> "MenuScreen".equals(game.scene()) && game.state() == 7, 15000));
    }

    /** Holds an arrow key for 300 ms: the view scrolls that way. */
    private static void scroll(int arrow) {
        // Any arrow other than RIGHT is expected to lower cursorPosX.
        int cx = pos(scene, "cursorPosX");
        game.press(arrow);
        GameHarness.sleep(300);
        game.release(arrow);
        assertTrue(arrow == GameHarness.RIGHT ? pos(scene, "cursorPosX") > cx : pos(scene, "cursorPosX") < cx);
    }

    /** Taps the screen point of map coordinates x, y (16.16). */
    private static void tapAt(int x, int y) {
        Object catalog = field("catalog");
        // projectX returns 16.16, so >> 16 gives pixels; for example 0x00A40000 becomes 164, and
        // the screen offset is then added.
        int sx = ((Integer) game.call(catalog, "projectX", x, y) >> 16) + (Integer) game.call(catalog, "getScreenOffsetX");
        int sy = ((Integer) game.call(catalog, "projectY", x, y) >> 16) + (Integer) game.call(catalog, "getScreenOffsetY");
        game.tap(sx, sy);
    }

    private static int[] freeTile() {
        Object catalog = field("catalog");
        for (int t = 0; t < 64; t++) {
            // t runs over an 8x8 grid of cells 8 map units wide; t = 0 gives x = y = -28 and t =
            // 63 gives x = y = 28, each shifted into 16.16.
            int x = ((t % 8 - 4) * 8 + 4) << 16, y = ((t / 8 - 4) * 8 + 4) << 16;
            boolean free = (Boolean) game.call(catalog, "isWalkableAt", x, y)
                    && Math.abs(x - pos(player, "posX")) + Math.abs(y - pos(player, "posY")) > (16 << 16);
            for (Object e : (Object[]) game.call(scene, "getItems")) {
                int dx = ((Integer) game.call(catalog, "projectX", x, y) - (Integer) game.call(catalog, "projectX", pos(e, "posX"), pos(e, "posY"))) >> 16;
                int dy = ((Integer) game.call(catalog, "projectY", x, y) - (Integer) game.call(catalog, "projectY", pos(e, "posX"), pos(e, "posY"))) >> 16;
                // Only items with flag 1 count, and they must be more than 32 px away in projected
                // screen space, compared as squares.
                free &= !(Boolean) game.call(e, "hasFlag", 1) || dx * dx + dy * dy > 32 * 32;
            }
            if (free) return new int[] {x, y};
        }
        // Reached only when all 64 candidate cells are rejected.
        throw new AssertionError("no free floor tile");
    }

    private static int minute() {
        return (Integer) game.call(model, "getMinuteOfDay");
    }

    private static int[] needs() {
        int[] v = new int[8];
        for (int k = 0; k < 8; k++) v[k] = (Integer) game.call(model, "getResourceValue", k);
        return v;
    }

    private static int pos(Object o, String name) {
        return (Integer) GameHarness.get(o, name);
    }

    private static Object field(String name) {
        return GameHarness.get(scene, name);
    }

    private static int screenMode() {
        return (Integer) game.get("GameScreen.instance.scene.screenMode");
    }

    /** Closes message boxes and offers until free play (screenMode 5) takes keys, faded in. */
    private static void toPlay() {
        // At most 10 FIRE presses, each followed by up to 1.5 s of waiting. The loop stops as soon
        // as free play shows no tip.
        for (int i = 0; i < 10 && !(screenMode() == 5 && !(Boolean) field("tipOpen")); i++) {
            game.key(GameHarness.FIRE);
            game.waitFor(() -> screenMode() == 5 && !(Boolean) field("tipOpen"), 1500);
        }
        assertEquals(5, screenMode());
        // Free play also needs the fade to be off or finished within 3 s.
        assertTrue(game.waitFor(() -> !(Boolean) game.get("GameScreen.instance.fading")
                || (Boolean) game.get("GameScreen.instance.fadeDone"), 3000));
    }
}
