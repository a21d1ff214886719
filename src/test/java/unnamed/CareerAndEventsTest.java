package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * In-game jobs on one new game with tips on (option 68), in name order: info panels (J30), goals
 * and events (J31), career (J26), chance cards (J32), town map with a resident asked along to venue
 * 54 (J34), then at home again messages and tips (J33) and object 132, bought, to venue 52. All by
 * keys and taps; only a shift's wait moves the game clock.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerAndEventsTest {
    /**
     * One game serves every test. NAME_ASCENDING runs a, b, bb, bc, c, d, e, f, g, h, and each
     * starts where the one before left the game.
     */
    static final GameHarness game = new GameHarness();
    static Object scene, model;

    @BeforeClass
    public static void newGame() {
        game.start(true);
        game.toMainMenu(true);
        game.choose(() -> (short[]) game.get("GameScreen.instance.scene.menuData"), 44);
        game.choose(() -> (short[]) screen("activeMenu"), 68);   // tips on
        // Back closes the options; menuMode -1 means the main menu shows again before play (35) is
        // chosen.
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
        // Titles in tab order; each title is the menu entry that opens its tab.
        int[] titles = {102, 101, 103, 104, 105, 106, 108};
        for (int tab = 0; tab < 7; tab++) {
            infoTab(tab, titles[tab]);
            // Tab 1 moves on by a tap on the arrow, the others by key; both turn one tab.
            if (tab == 1) game.tap(190, 10);   // the frame's right arrow
            else game.key(GameHarness.RIGHT);
        }
        // RIGHT from the last tab wraps to tab 0, and LEFT from tab 0 wraps back to 6.
        infoTab(0, 102);
        game.key(GameHarness.LEFT);
        infoTab(6, 108);
        game.softKey(4);   // back: the action menu reopens
        assertTrue(game.waitFor(() -> screenMode() == 5 && (Boolean) field("menuOpen"), 2000));
        game.softKey(4);
        assertTrue(game.waitFor(() -> !(Boolean) field("menuOpen"), 2000));
        // From play, '#' and '*' open tabs 3 and 4 directly, and back then returns to play, not to
        // the action menu.
        game.key('#');   // from play: the goal offer tab, back to play
        infoTab(3, 104);
        game.softKey(4);
        assertTrue(game.waitFor(() -> screenMode() == 5 && !(Boolean) field("menuOpen"), 2000));
        game.key('*');
        infoTab(4, 105);
        game.softKey(4);
        assertTrue(game.waitFor(() -> screenMode() == 5 && !(Boolean) field("menuOpen"), 2000));
        assertTrue(game.errors().toString(), game.errors().isEmpty());
    }

    /**
     * Tab shown: its frame title (through a slot below -12) is the entry that opens it, its text
     * lines lie on separate rows (only a type 15 gap moves down) and its list is the kind handleMode
     * set up for it.
     */
    private static void infoTab(int tab, int title) {
        // Tab 1's layout depends on the job: 6 while getLastCard(0) is -1 (no job), else 7.
        int layout = new int[] {15, (Integer) game.call(model, "getLastCard", 0) == -1 ? 6 : 7, 18, 12, 11, 17, 13}[tab];
        short[] items = (short[]) game.call(game.get("GameScreen.instance"), "getMenuTable", layout);
        // A title below -12 refers to a slot: -13 reads slots[0], -15 reads slots[2].
        assertTrue("tab " + tab, game.waitFor(() -> screenMode() == 8 && (Integer) field("actionPhase") == tab
                && (items[1] < -12 ? ((short[]) field("slots"))[-13 - items[1]] : items[1]) == title, 2000));
        java.util.Set<Integer> spots = new java.util.HashSet<Integer>();
        // Items come in (type, value) pairs, so i steps by 2.
        for (int i = 0, line = 0; i < items.length; i += 2) {
            if (items[i] == 15) line++;
            // Types 9-14 take column (type - 9) % 3, so 9 and 12 share column 0. A second text in
            // the same line and column fails the add.
            if (items[i] >= 9 && items[i] <= 14) assertTrue("tab " + tab, spots.add(line * 3 + (items[i] - 9) % 3));
            // Type 27 carries the list kind; tabs 1 and 2 expect -1.
            if (items[i] == 27) assertEquals(new int[] {7, -1, -1, 8, 3, 4, 5}[tab], items[i + 1]);
        }
    }

    @Test
    public void b_goalOfferIsAcceptedIntoASlotAndCompletingItClaimsTheReward() {
        // The first offer comes 5 s into play, in the first 20 minutes: a goal to meet someone (0-2).
        assertTrue("no goal offer", game.waitFor(() -> {
            // FIRE accepts an offer (modes 14 and 9) and closes tips, so play goes on until a goal
            // lands in a slot.
            if (screenMode() == 14 || screenMode() == 9 || (Boolean) field("tipOpen")) game.key(GameHarness.FIRE);   // accept, close tips
            return meetingGoal() != -1;
        }, 30000));
        int goal = meetingGoal();
        visit(151);   // the neighbours' lot: the characters of goals 0-2 live there
        assertTrue("nobody home", game.waitFor(() -> ((Object[]) game.call(scene, "getSprites")).length > 1, 10000));
        // Goal 0 means handle 3, goal 1 handle 1, goal 2 handle 4.
        int who = new int[] {3, 1, 4}[goal];   // the goal names whom to meet (data: maps 1, 0, 2)
        Object other = null;
        for (Object u : (Object[]) game.call(scene, "getSprites")) {
            if ((Integer) GameHarness.get(u, "handle") == who) other = u;
        }
        toPlay();
        tapThing(other);
        assertTrue(game.waitFor(() -> (Boolean) field("actionListOpen"), 2000));
        game.key(GameHarness.FIRE);   // the first thing to say
        // A met goal leaves pickSlots; the next check repeats this with the card states in its
        // message.
        assertTrue("not met", game.waitFor(() -> !holds((byte[]) GameHarness.get(model, "pickSlots"), goal), 15000));
        assertFalse("goal " + goal + " not completed " + Arrays.toString((byte[]) GameHarness.get(model, "cardState")), holds((byte[]) GameHarness.get(model, "pickSlots"), goal));
        assertTrue((Boolean) game.call(game.get("GameScreen.instance"), "isCompleted", goal));
        assertEquals(556, ((Short) field("bannerText")).intValue());   // reward banner
        Object met = other, player = field("animator");   // the reply to the reply is not answered: both go idle and stay so
        assertTrue("still talking", game.waitFor(() -> opcode(player) == 0 && opcode(met) == 0, 10000));
        // This wait must time out: for 5 s the met one stays idle and the player never takes
        // opcode 10.
        assertFalse("answered again", game.waitFor(() -> opcode(met) != 0 || opcode(player) == 10, 5000));
        assertTrue(game.errors().toString(), game.errors().isEmpty());
    }

    @Test
    public void bb_byDayAScheduledResidentOffersATalkThatMeetsThem() {
        Object other = null;
        for (Object u : (Object[]) game.call(scene, "getSprites")) {
            int who = (Integer) GameHarness.get(u, "handle");
            // Handle 0 is never picked; the last unmet resident in the list is the one used.
            if (who != 0 && ((byte[]) GameHarness.get(model, "cardState"))[who] == 0) other = u;   // one not met yet (maps 0-2)
        }
        Object resident = other;
        int who = (Integer) GameHarness.get(resident, "handle");
        // The clock takes minutes of day times 1000, and 1200 is 20:00. From 08:30 (510) it
        // advances 690 * 1000. This needs the time to be before 20:00.
        game.call(model, "advanceClock", (1200 - (Integer) game.call(model, "getMinuteOfDay")) * 1000);   // 20:00: its evening
        assertTrue(game.waitPlaying(() -> (Integer) game.call(model, "getStepCount", who, 2) > 0, 10000));
        // 1440 - 1200 + 540 = 780 minutes, from 20:00 to 09:00 the next day.
        game.call(model, "advanceClock", (1440 - 1200 + 540) * 1000);   // 09:00 next day: its schedule holds it
        assertTrue(game.waitPlaying(() -> (Boolean) game.call(resident, "hasNoPending"), 10000));
        toPlay();
        tapThing(resident);
        short[] rows = (short[]) field("actionCodes");
        // rows[0] above 0 means the first entry is a talk offer; the FIRE below picks it.
        assertTrue("no talk " + Arrays.toString(rows), rows[0] > 0);
        game.key(GameHarness.FIRE);
        assertTrue("not met", game.waitFor(() -> ((byte[]) GameHarness.get(model, "cardState"))[who] != 0, 15000));
        assertTrue(game.errors().toString(), game.errors().isEmpty());
    }

    @Test
    public void bc_residentsComeInAtNightAndSettleOnTilesOfTheirOwn() {
        // 2640 is 1440 + 1200, so the step is never negative. From 09:00 (540) it is 2100 % 1440 =
        // 660 minutes; exactly at 20:00 it is 0.
        game.call(model, "advanceClock", (2640 - (Integer) game.call(model, "getMinuteOfDay")) % 1440 * 1000);   // 20:00: awake, they pair up
        visit(151);
        toPlay();
        tapThing(((Object[]) game.call(scene, "getSprites"))[1]);   // the player talks to one and stands at its side
        game.key(GameHarness.FIRE);
        // Units in state 3 are left out. The wait must run the full 40 s without two others
        // sharing a tile.
        assertFalse("two on one tile", game.waitPlaying(() -> {   // standing where their last action left them
            java.util.Set<Integer> tiles = new java.util.HashSet<Integer>();
            for (Object u : (Object[]) game.call(scene, "getSprites")) {
                if ((Integer) GameHarness.get(u, "state") != 3 && !tiles.add(tile(u))) return true;
            }
            return false;
        }, 40000));
        assertTrue(game.errors().toString(), game.errors().isEmpty());
    }

    private static int opcode(Object unit) {
        return (Integer) GameHarness.get(unit, "opcode");
    }

    /** The tile a unit stands on, x and y in one number. */
    private static int tile(Object unit) {
        // Positions are 16.16, so >> 19 gives tiles of 8 whole units; posX 20 << 16 is tile x 2. x
        // goes in the high 16 bits and y is masked into the low 16.
        return (Integer) GameHarness.get(unit, "posX") >> 19 << 16 | (Integer) GameHarness.get(unit, "posY") >> 19 & 0xFFFF;
    }

    @Test
    public void c_careerTakeJobWorkAShiftGetPaidPromoteAndQuit() {
        takeJob();
        for (int shift = 1; shift <= 10; shift++) {
            int money = (Integer) game.call(model, "getMoney");
            workShift();
            // Money is read again before each shift, so a chance card answered between shifts does
            // not disturb the +10.
            assertEquals(money + 10, game.call(model, "getMoney"));   // wage of level 0
            assertEquals(17, (Integer) game.call(model, "getMinuteOfDay") / 60);   // the shift ran to its end
            leavePay();
            // After the tenth shift the promotion screen (10) must stay up for the check below, so
            // no FIRE is sent.
            if (shift < 10) toPlay();   // a chance card may come first: answered yes (at level 0 money or an item)
        }
        // After ten shifts the pay screen offers the promotion; declined for now, it stays earned.
        assertTrue("no promotion offer", game.waitFor(() -> screenMode() == 10, 3000));
        // 512 declines here, as in travel; 256 accepts.
        game.softKey(512);
        assertTrue(closeTipsUntil(5, 10));
        toMap();
        tapThing(thing(152));
        game.pickAction(214);   // the workplace minigame, open to who has earned the promotion
        assertTrue("no minigame", game.waitFor(() -> screenMode() == 16 && (Integer) field("climbState") == 4
                && (Integer) field("mapState") == 1, 15000));
        // The wait's result is ignored, so the minigame goes on even if the quit key never shows.
        game.waitFor(() -> {   // its tip read, the quit key shows
            if ((Boolean) field("tipOpen")) game.key(GameHarness.FIRE);
            return (Integer) game.get("GameScreen.instance.leftAction") == 64 || (Integer) game.get("GameScreen.instance.rightAction") == 64;
        }, 8000);
        // LEFT or RIGHT held keeps the button under the moving target, which fills the gauge; FIRE from 90 % wins.
        for (long end = System.currentTimeMillis() + 30000; (Integer) field("rightMeter") < 58982 && System.currentTimeMillis() < end; GameHarness.sleep(20)) {
            int gap = (Integer) field("rightMarker") - (Integer) field("rightKnob");
            // The ±8000 dead band leaves the button still near the target; 0 releases both keys.
            game.hold(gap > 8000 ? GameHarness.RIGHT : gap < -8000 ? GameHarness.LEFT : 0);
        }
        // Released first, so FIRE is then the only key down.
        game.hold(0);
        game.key(GameHarness.FIRE);
        assertTrue("minigame " + screenMode(), game.waitFor(() -> screenMode() == 9, 5000));
        assertEquals(2, field("mapState"));   // won
        assertTrue(closeTipsUntil(5, 10));
        workShift();
        leavePay();
        assertTrue("no promotion offer", game.waitFor(() -> screenMode() == 10, 3000));
        game.softKey(256);
        assertTrue(game.waitFor(() -> (Integer) game.call(model, "getLastLevel", 0) == 1, 2000));
        assertTrue(closeTipsUntil(5, 10));
        toMap();
        tapThing(thing(152));
        game.pickAction(195);   // job info
        assertTrue(game.waitFor(() -> screenMode() == 13, 15000));
        game.softKey(256);   // quit
        assertTrue(game.waitFor(() -> screenMode() == 9, 2000));
        // -1 again means no job, as before takeJob.
        assertEquals(-1, game.call(model, "getLastCard", 0));
        toPlay();
        assertTrue(game.errors().toString(), game.errors().isEmpty());
    }

    @Test
    public void d_chanceCardAsksRollsAndTakesTheOutcomeItsColumnNames() {
        takeJob();
        boolean card = false;
        // At 15 % a shift, the chance that 40 shifts all pass without a card is 0.85^40, about
        // 0.15 %.
        for (int shift = 0; shift < 40 && !card; shift++) {   // 15 % after a shift
            workShift();
            leavePay();
            card = screenMode() == 18;
            // Taking the promotion clears screen 10, so later shifts can draw a card.
            if (screenMode() == 10) game.softKey(256);   // after ten shifts a promotion comes first: taken, so the draw can come again
            if (!card) closeTipsUntil(5, 10);
        }
        assertTrue("no chance card", card);
        // Read before the card is answered, to compare with whichever outcome it gives.
        int money = (Integer) game.call(model, "getMoney"), level = (Integer) game.call(model, "getLastLevel", 0), goods = goods();
        assertTrue("card " + screenMode(), game.waitFor(() -> {   // FIRE answers, rolls and takes the outcome
            if (screenMode() != 5 || (Boolean) field("tipOpen")) game.key(GameHarness.FIRE);
            return screenMode() == 5 && !(Boolean) field("tipOpen");
        }, 20000));
        int column = (Integer) field("actionResult");   // the rolled column names the action (DayPlanner.applyDeckAction)
        // actionResult 0-3 picks the array actionA to actionD, and chosenIndex the row in it.
        byte action = ((byte[]) GameHarness.get(model, "action" + "ABCD".charAt(column)))[(Integer) field("chosenIndex")];
        // 1 raises the level, 2 lowers it, 3 ends the job and 4 adds one item; anything else must
        // add 1000 money.
        if (action == 1 || action == 2) assertEquals(action == 1 ? level + 1 : level - 1, game.call(model, "getLastLevel", 0));
        else if (action == 3) assertEquals(-1, game.call(model, "getLastCard", 0));
        else if (action == 4) assertEquals(goods + 1, goods());
        else assertEquals("action " + action, money + 1000, game.call(model, "getMoney"));
        assertTrue(game.errors().toString(), game.errors().isEmpty());
    }

    @Test
    public void g_aTipAndAMessageShowInPlayAndCloseWithFire() {
        toPlay();
        game.useObject(101, 216);   // minigame kind 6 opens with its tip (19) over it
        assertTrue(game.waitFor(() -> screenMode() == 16 && (Boolean) field("tipOpen"), 8000));
        game.key(GameHarness.FIRE);
        assertTrue(game.waitFor(() -> !(Boolean) field("tipOpen"), 1000));
        game.softKey(64);   // quit: message 776
        assertTrue(game.waitFor(() -> screenMode() == 9, 3000));
        game.key(GameHarness.FIRE);
        assertTrue(game.waitFor(() -> screenMode() == 5, 2000));
        game.useObject(101, 216);   // a tip shows once
        // Waiting for mapState 1 first makes the missing tip a real check, not a look before it
        // could open.
        assertTrue(game.waitFor(() -> screenMode() == 16 && (Integer) field("mapState") == 1, 8000));
        assertFalse((Boolean) field("tipOpen"));
        game.softKey(64);
        toPlay();
    }

    @Test
    public void e_aResidentAskedAlongOnTheMapComesToVenue54AndTheMapReturns() {
        toMap();
        assertTrue("no resident in sight", game.waitPlaying(() -> resident() != null, 30000));
        tapThing(resident());
        Object other = game.call(scene, "getActionListEntity");   // the one whose list opened: a figure beside it may take the tap
        short[] rows = (short[]) field("actionCodes");
        game.pickAction(IntStream.range(5, rows.length).anyMatch(i -> rows[i] == 7) ? 7 : 6);   // ask along (step 62): 7 to one its schedule holds by day, else 6
        // Screen 3 is the save prompt, which travel answers.
        assertTrue("no trip " + screenMode() + " " + field("bannerText"), closeTipsUntil(3, 30));   // tips on the way, then "save before leaving?"
        travel();
        // mode 1 is a venue, 0 a lot and 2 the town map.
        assertTrue(closeTipsUntil(5, 15) && ((Number) field("mode")).intValue() == 1);
        assertEquals(54, game.get("GameScreen.instance.menuSubCursor"));
        // Matched by handle to the one asked along.
        assertTrue("the resident is not there", Arrays.stream((Object[]) game.call(scene, "getSprites"))
                .anyMatch(u -> GameHarness.get(u, "handle").equals(GameHarness.get(other, "handle"))));
        menu(355);
        travel();
        assertTrue(closeTipsUntil(5, 15) && ((Number) field("mode")).intValue() == 2);
        assertTrue(game.errors().toString(), game.errors().isEmpty());
    }

    @Test
    public void f_townMapHasTrafficAndGoingHomeReturnsToTheLot() {
        toMap();
        // Every figure has its image layer; the residents walk out to the buildings and stand there apart.
        java.util.Set<Integer> stood = new java.util.HashSet<Integer>();   // the tiles residents have stood on
        // stood collects over the whole wait, so two idle residents seen on different tiles at any
        // time pass.
        boolean apart = game.waitPlaying(() -> {   // an offer that comes meanwhile is answered
            if (screenMode() == 9) game.fire();   // and a notice closed: the game stands while one shows
            for (Object u : (Object[]) game.call(scene, "getSprites")) {
                if ((Integer) GameHarness.get(u, "handle") != 0 && opcode(u) == 0)
                    stood.add(tile(u));
            }
            return stood.size() > 1;
        }, 40000);
        assertTrue("residents on one tile " + stood, apart);
        for (Object u : (Object[]) game.call(scene, "getSprites")) {
            // slot -1 would mean a figure with no image layer.
            assertTrue("no image layer", (Integer) GameHarness.get(u, "slot") != -1);
        }
        visit(152);   // the workplace's lot
        assertEquals(4, game.call(field("catalog"), "getShownLayout"));
        menu(356);   // home
        travel();
        assertTrue(closeTipsUntil(5, 15) && ((Number) field("mode")).intValue() == 0);
        assertEquals(0, game.call(field("catalog"), "getShownLayout"));
        assertTrue(game.errors().toString(), game.errors().isEmpty());
    }

    /** The first resident standing idle on the town map in sight, with no selectable item near its figure; or null. */
    private static Object resident() {
        Object catalog = field("catalog");
        int[] p = new int[2], q = new int[2];
        for (Object u : (Object[]) game.call(scene, "getSprites")) {
            // Pixel positions are 16.16, hence >> 16 before the screen offset is added.
            game.call(u, "getPixelPos", p);   // the hit point, 7 px above the feet; the frame's middle is 17 px higher
            int x = (p[0] >> 16) + (Integer) game.call(catalog, "getScreenOffsetX"), y = (p[1] >> 16) + (Integer) game.call(catalog, "getScreenOffsetY");
            // Not the player (handle 0), idle, and inside x 20-220 and y 80-320.
            boolean clear = (Integer) GameHarness.get(u, "handle") != 0 && opcode(u) == 0 && x > 20 && x < 220 && y > 80 && y < 320;
            for (Object e : (Object[]) game.call(scene, "getItems")) {
                game.call(e, "getPixelPos", q);
                // A selectable item (flag 1) within 18 px of the frame's middle, 17 px above the
                // hit point, could take the tap, so that resident is skipped.
                clear &= e == u || !(Boolean) game.call(e, "hasFlag", 1) || Math.hypot(q[0] - p[0] >> 16, (q[1] - p[1] >> 16) + 17) > 18;
            }
            if (clear) return u;
        }
        return null;
    }

    @Test
    public void h_object132BoughtInBuildModeLeadsToVenue52() {
        toPlay();
        game.useObject(101, 119);   // the build catalogue
        assertTrue(game.waitFor(() -> screenMode() == 7 && (Integer) field("stageIndex") == 2, 8000));
        // Up to 40 DOWN presses. Each waits for the selection to change, because a key pressed
        // while the catalogue opens is lost.
        for (int i = 0; i < 40 && (Integer) game.call(field("catalog"), "getLevelIndex", field("selection")) != 132; i++) {
            int at = (Integer) field("selection");
            game.key(GameHarness.DOWN);   // to object 132 (a key while the catalogue opens is lost)
            game.waitFor(() -> (Integer) field("selection") != at, 1000);
        }
        // Each FIRE must move stageIndex off the stage it was pressed on: 2, then 4, then 5.
        for (int at : new int[] {2, 4, 5}) {   // buy, this free spot, pay
            game.key(GameHarness.FIRE);
            assertTrue("stage " + field("stageIndex"), game.waitFor(() -> (Integer) field("stageIndex") != at, 3000));
        }
        assertTrue(game.waitFor(() -> (Integer) field("stageIndex") == 2, 5000));   // placed, back in the catalogue
        game.softKey(4);
        game.useObject(132, 197);
        travel();
        assertTrue(closeTipsUntil(5, 15) && ((Number) field("mode")).intValue() == 1);
        assertEquals(52, game.get("GameScreen.instance.menuSubCursor"));
        assertTrue(game.errors().toString(), game.errors().isEmpty());
    }

    /** The first meeting goal (0-2) held in a slot, or -1. */
    private static int meetingGoal() {
        for (byte b : (byte[]) GameHarness.get(model, "pickSlots")) {
            if (b >= 0 && b <= 2) return b;
        }
        return -1;
    }

    /** Goes to the town map, taps building type and enters its lot (action 197). */
    private static void visit(int type) {
        toMap();
        tapThing(thing(type));
        game.pickAction(197);
        travel();
        assertTrue("arrive " + screenMode() + " " + field("tipOpen"), closeTipsUntil(5, 15));
        assertEquals("screenMode " + screenMode(), 0, ((Number) field("mode")).intValue());
    }

    /** To the town map (action menu 355) unless there. */
    private static void toMap() {
        toPlay();
        if (((Number) field("mode")).intValue() != 2) {
            menu(355);
            travel();
        }
        assertTrue(closeTipsUntil(5, 15) && ((Number) field("mode")).intValue() == 2);
    }

    /** On the town map, the workplace offers a job (196); accepted. */
    private static void takeJob() {
        toMap();
        tapThing(thing(152));
        game.pickAction(196);
        assertTrue("no job offer", game.waitFor(() -> screenMode() == 10, 15000));
        game.softKey(256);
        assertTrue(game.waitFor(() -> (Integer) game.call(model, "getLastCard", 0) == 0, 2000));
        assertTrue(closeTipsUntil(5, 10));
    }

    /** Waits for the next day 08:45 (the clock moved on), goes to work (354) and waits for the pay screen. */
    private static void workShift() {
        toPlay();
        int minute = (Integer) game.call(model, "getMinuteOfDay");
        // 525 is 08:45, and the added 1440 always lands on the next day: from 17:00 (1020) it is
        // 945 minutes.
        game.call(model, "advanceClock", (1440 - minute + 525) * 1000);
        boolean onMap = ((Number) field("mode")).intValue() == 2;
        menu(354);   // from the map the walk to work starts at once, from a lot after the travel
        if (!onMap) travel();
        assertTrue("no shift", closeTipsUntil(11, 30));
    }

    /** The entity of a type on the lot or map (not a character). */
    private static Object thing(int type) {
        for (Object e : (Object[]) game.call(scene, "getItems")) {
            // Items flagged 16384 are passed over; the first other item of the type is used.
            if ((Integer) GameHarness.get(e, "opcode") == type && !(Boolean) game.call(e, "hasFlag", 16384)) return e;
        }
        throw new AssertionError("no " + type);
    }

    /** Taps a thing or character in the middle of the frame the game draws for it (again, while its action list has not opened). */
    private static void tapThing(Object e) {
        assertTrue("no action list", game.waitFor(() -> {
            Object catalog = field("catalog"), part = game.call(e, "getPart", 0), art = game.type("TileRenderer");
            int id = (Integer) GameHarness.get(part, "index"), frame = (Integer) GameHarness.get(part, "frame");
            int x = (Integer) GameHarness.get(e, "posX"), y = (Integer) GameHarness.get(e, "posY");
            // The frame's middle is the projected position (16.16, >> 16) plus the screen offset,
            // plus the art's min corner and half its size. The tap is sent only while the list is
            // closed, so a list that opens late gets no second tap.
            if (!(Boolean) field("actionListOpen")) game.tap(((Integer) game.call(catalog, "projectX", x, y) >> 16) + (Integer) game.call(catalog, "getScreenOffsetX")
                            + (Integer) game.call(art, "getMinX", id) + (Integer) game.call(art, "getWidth", id, frame) / 2,
                    ((Integer) game.call(catalog, "projectY", x, y) >> 16) + (Integer) game.call(catalog, "getScreenOffsetY")
                            + (Integer) game.call(art, "getMinY", id) + (Integer) game.call(art, "getHeight", id, frame) / 2);
            return game.waitFor(() -> (Boolean) field("actionListOpen"), 3000);
        }, 20000));
    }

    /** FIRE on the pay screen, again only while a pressed one has not been taken (screenMode leaves 11). */
    private static void leavePay() {
        assertTrue("pay screen stays", game.waitFor(() -> {
            // FIRE only while the pay screen still shows, so a press never falls on the screen
            // after it.
            if (screenMode() == 11) game.fire();
            return screenMode() != 11;
        }, 15000));
    }

    /** Items held, all kinds together. */
    private static int goods() {
        int n = 0;
        for (byte b : (byte[]) GameHarness.get(model, "cardCounts")) n += b;
        return n;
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

    private static int screenMode() {
        return (Integer) game.get("GameScreen.instance.scene.screenMode");
    }

    /** Closes message boxes, event cards and offers until free play (screenMode 5) takes keys. */
    private static void toPlay() {
        // At most 10 FIREs, each given 1.5 s to reach free play with no tip open.
        for (int i = 0; i < 10 && !(screenMode() == 5 && !(Boolean) field("tipOpen")); i++) {
            game.key(GameHarness.FIRE);
            game.waitFor(() -> screenMode() == 5 && !(Boolean) field("tipOpen"), 1500);
        }
        assertEquals("message " + field("bannerText"), 5, screenMode());
    }

    /** Presses FIRE on tips (tipOpen) until screenMode is m. */
    private static boolean closeTipsUntil(int m) {
        return closeTipsUntil(m, 6);
    }

    private static boolean closeTipsUntil(int m, int seconds) {
        for (int i = 0; i < seconds; i++) {
            // One try per second: done once mode m shows with no tip open.
            if (game.waitFor(() -> screenMode() == m && !(Boolean) field("tipOpen"), 1000)) return true;
            // FIRE only on tips and modes 9, 14, 15 and 19, so other screens get no stray key.
            if ((Boolean) field("tipOpen") || Arrays.asList(9, 14, 15, 19).contains(screenMode())) game.fire();
        }
        return false;
    }

    /** Opens the action menu (soft key 1024, once free play shows it) and runs its entry. */
    private static void menu(int id) {
        // Each poll closes tips for up to 1 s, then looks for soft key 1024 on either side.
        assertTrue("no soft key 1024", game.waitFor(() -> closeTipsUntil(5, 1)
                && ((Integer) screen("leftAction") == 1024 || (Integer) screen("rightAction") == 1024), 20000));
        game.actionMenu(id);
    }

    /** Answers "save before leaving?" (tips on) with no. */
    private static void travel() {
        // Mode 3 is the save prompt and 1 the travel; 512 answers no.
        if (game.waitFor(() -> screenMode() == 3 || screenMode() == 1, 15000) && screenMode() == 3) {   // after the walk there
            game.softKey(512);
        }
        // The results are ignored; callers check the mode they expect afterwards.
        game.waitFor(() -> screenMode() == 1, 5000);
        game.waitFor(() -> screenMode() != 1 && !(Boolean) game.call(game.get("GameScreen.instance"), "isFading"), 15000);
    }
}
