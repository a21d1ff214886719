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
 * In-game jobs on one new game with tips on (option 68): info panels (J30), goals and events
 * (J31), career (J26), chance cards (J32), messages and tips (J33), town map (J34). Where a job
 * starts deep in the game, the test makes the call the game itself makes there (Unit step 48
 * openItem, DayPlanner's advanceTime/advanceClock, startFrame, walkTo, showTip).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerAndEventsTest {
    static final GameHarness game = new GameHarness();
    static Object scene, model;

    @BeforeClass
    public static void newGame() {
        game.start(true);
        game.toMainMenu(true);
        game.choose(() -> (short[]) game.get("GameScreen.instance.scene.menuData"), 44);
        game.choose(() -> (short[]) screen("activeMenu"), 68);   // tips on
        game.softKey(4);
        assertTrue(game.waitFor(() -> (Integer) screen("menuMode") == -1, 2000));
        game.choose(() -> (short[]) game.get("GameScreen.instance.scene.menuData"), 35);
        scene = game.createCharacter();
        model = GameHarness.get(scene, "model");
    }

    @AfterClass
    public static void end() {
        game.stop();
    }

    @Test
    public void a_infoPanelsCycleTabsAndBackReturnsToTheActionMenu() {
        toPlay();
        menu(102);   // people: the first tab
        int[] titles = {102, 101, 103, 104, 105, 106, 108};
        for (int tab = 0; tab < 7; tab++) {
            infoTab(tab, titles[tab]);
            if (tab == 1) game.tap(190, 10);   // the frame's right arrow
            else game.key(GameHarness.RIGHT);
        }
        infoTab(0, 102);
        game.key(GameHarness.LEFT);
        infoTab(6, 108);
        game.softKey(4);   // back: the action menu reopens
        assertTrue(game.waitFor(() -> mode2() == 5 && (Boolean) field("fixedSouth"), 2000));
        game.softKey(4);
        assertTrue(game.waitFor(() -> !(Boolean) field("fixedSouth"), 2000));
        game.key('#');   // from play: the goal offer tab, back to play
        infoTab(3, 104);
        game.softKey(4);
        assertTrue(game.waitFor(() -> mode2() == 5 && !(Boolean) field("fixedSouth"), 2000));
        game.key('*');
        infoTab(4, 105);
        game.softKey(4);
        assertTrue(game.waitFor(() -> mode2() == 5 && !(Boolean) field("fixedSouth"), 2000));
        assertTrue(game.errors().toString(), game.errors().isEmpty());
    }

    /**
     * Tab shown: its frame title (through a slot below -12) is the entry that opens it, its text
     * lines lie on separate rows (only a type 15 gap moves down) and its list is the kind handleMode
     * set up for it.
     */
    private static void infoTab(int tab, int title) {
        int layout = new int[] {15, (Integer) game.call(model, "getLastCard", 0) == -1 ? 6 : 7, 18, 12, 11, 17, 13}[tab];
        short[] items = (short[]) game.call(game.get("GameScreen.instance"), "getMenuTable", layout);
        assertTrue("tab " + tab, game.waitFor(() -> mode2() == 8 && (Integer) field("actionPhase") == tab
                && (items[1] < -12 ? ((short[]) field("slots"))[-13 - items[1]] : items[1]) == title, 2000));
        java.util.Set<Integer> spots = new java.util.HashSet<Integer>();
        for (int i = 0, line = 0; i < items.length; i += 2) {
            if (items[i] == 15) line++;
            if (items[i] >= 9 && items[i] <= 14) assertTrue("tab " + tab, spots.add(line * 3 + (items[i] - 9) % 3));
            if (items[i] == 27) assertEquals(new int[] {7, -1, -1, 8, 3, 4, 5}[tab], items[i + 1]);
        }
    }

    @Test
    public void b_goalOfferIsAcceptedIntoASlotAndCompletingItClaimsTheReward() {
        toPlay();
        if ((Integer) game.call(model, "getPendingCard") != -1) {
            game.call(model, "advanceTime", 250000);   // an unanswered offer expires
        }
        game.call(model, "advanceTime", 130000);   // the next offer is due
        for (int i = 0; i < 30 && mode2() != 14; i++) {
            if ((Boolean) field("active2")) game.key(GameHarness.FIRE);
            GameHarness.sleep(200);
        }
        assertEquals(14, mode2());
        int goal = (Integer) game.call(model, "getPendingCard");
        game.key(GameHarness.FIRE);
        assertTrue(game.waitFor(() -> mode2() == 5, 2000));
        assertEquals(-1, game.call(model, "getPendingCard"));
        byte[] slots = (byte[]) GameHarness.get(model, "pickSlots");
        assertTrue(holds(slots, goal));
        game.call(model, "triggerEvent", goal);   // a subsystem reports the goal done
        assertFalse(holds(slots, goal));
        assertTrue((Boolean) game.call(game.get("GameScreen.instance"), "isCompleted", goal));
        assertEquals(556, ((Short) field("menuShown")).intValue());   // reward banner
    }

    @Test
    public void c_careerTakeJobWorkAShiftGetPaidPromoteAndQuit() {
        toPlay();
        game.call(scene, "openItem", 0, 0, true);   // Unit step 48: job offer from the paper
        assertEquals(10, mode2());
        game.softKey(256);
        assertTrue(game.waitFor(() -> (Integer) game.call(model, "getLastCard", 0) == 0, 2000));
        toPlay();
        int minute = (Integer) game.call(model, "getMinuteOfDay");
        game.call(model, "advanceClock", (1440 - minute + 525) * 1000);   // next day 08:45
        int money = (Integer) game.call(model, "getFatigue");
        menu(354);
        travel();
        assertTrue("no shift", closeTipsUntil(11, 20));
        assertEquals(money + 10, game.call(model, "getFatigue"));   // wage of step 0
        assertEquals(17 * 60, game.call(model, "getMinuteOfDay"));   // the shift ran to its end
        game.key(GameHarness.FIRE);
        toPlay();
        game.call(scene, "openItem", 0, 1, false);   // promotion offer
        assertEquals(10, mode2());
        game.softKey(256);
        assertTrue(game.waitFor(() -> (Integer) game.call(model, "getLastLevel", 0) == 1, 2000));
        toPlay();
        game.call(scene, "openStepInfo");   // Unit step 63: job info
        assertEquals(13, mode2());
        game.softKey(256);   // quit
        assertTrue(game.waitFor(() -> mode2() == 9, 2000));
        assertEquals(-1, game.call(model, "getLastCard", 0));
        toPlay();
        assertTrue(game.errors().toString(), game.errors().isEmpty());
    }

    @Test
    public void d_chanceCardAsksRollsAndReturnsToPlay() {
        toPlay();
        game.call(scene, "startFrame", 0, -1);   // DayPlanner's card for a new owner: outcome phase
        assertEquals(18, mode2());
        assertEquals(2, field("actionPhase2"));
        game.key(GameHarness.FIRE);
        assertTrue(closeTipsUntil(5));
        assertTrue(game.errors().toString(), game.errors().isEmpty());
    }

    @Test
    public void e_aTipAndAMessageShowInPlayAndCloseWithFire() {
        toPlay();
        game.useObject(101, 216);   // minigame kind 6 opens with its tip (19) over it
        assertTrue(game.waitFor(() -> mode2() == 16 && (Boolean) field("active2"), 8000));
        game.key(GameHarness.FIRE);
        assertTrue(game.waitFor(() -> !(Boolean) field("active2"), 1000));
        game.softKey(64);   // quit: message 776
        assertTrue(game.waitFor(() -> mode2() == 9, 3000));
        game.key(GameHarness.FIRE);
        assertTrue(game.waitFor(() -> mode2() == 5, 2000));
        game.useObject(101, 216);   // a tip shows once
        assertTrue(game.waitFor(() -> mode2() == 16 && (Integer) field("mapState") == 1, 8000));
        assertFalse((Boolean) field("active2"));
        game.softKey(64);
        toPlay();
    }

    @Test
    public void f_townMapHasTrafficAndGoingHomeReturnsToTheLot() {
        toPlay();
        if (((Number) field("mode")).intValue() == 2) {   // still on the map after the shift
            menu(356);
            travel();
            assertTrue(closeTipsUntil(5, 15) && ((Number) field("mode")).intValue() == 0);
        }
        menu(355);
        travel();
        assertTrue(closeTipsUntil(5, 15) && ((Number) field("mode")).intValue() == 2);
        assertTrue("no NPC traffic", game.waitFor(() -> (Integer) game.call(scene, "countSprites") > 1, 15000));
        toPlay();
        menu(356);
        travel();
        assertTrue(closeTipsUntil(5, 15) && ((Number) field("mode")).intValue() == 0);
        assertTrue(game.errors().toString(), game.errors().isEmpty());
    }

    private static boolean holds(byte[] slots, int goal) {
        for (byte b : slots) {
            if (b == goal) return true;
        }
        return false;
    }

    private static Object screen(String path) {
        return GameHarness.get(game.get("GameScreen.instance"), path);
    }

    private static Object field(String name) {
        return GameHarness.get(scene, name);
    }

    private static int mode2() {
        return (Integer) game.get("GameScreen.instance.scene.mode2");
    }

    /** Closes message boxes, event cards and offers until free play (mode2 5) takes keys. */
    private static void toPlay() {
        for (int i = 0; i < 10 && !(mode2() == 5 && !(Boolean) field("active2")); i++) {
            game.key(GameHarness.FIRE);
            game.waitFor(() -> mode2() == 5 && !(Boolean) field("active2"), 1500);
        }
        assertEquals(5, mode2());
    }

    /** Presses FIRE on tips (active2) until mode2 is m. */
    private static boolean closeTipsUntil(int m) {
        return closeTipsUntil(m, 6);
    }

    private static boolean closeTipsUntil(int m, int seconds) {
        for (int i = 0; i < seconds; i++) {
            if (game.waitFor(() -> mode2() == m && !(Boolean) field("active2"), 1000)) return true;
            if ((Boolean) field("active2") || Arrays.asList(9, 14, 15, 19).contains(mode2())) game.key(GameHarness.FIRE);
        }
        return false;
    }

    /** Opens the action menu (soft key 1024) and runs its entry. */
    private static void menu(int id) {
        closeTipsUntil(5);
        game.softKey(1024);
        assertTrue(game.waitFor(() -> (Boolean) field("fixedSouth"), 2000));
        game.choose(() -> (short[]) field("buttonsC"), id);
    }

    /** Answers "save before leaving?" (tips on) with no. */
    private static void travel() {
        if (game.waitFor(() -> mode2() == 3, 1000)) {
            game.softKey(512);
        }
        game.waitFor(() -> mode2() == 1, 5000);
    }
}
