package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * On one new game, in name order: the shop (J29: object 101's action 183, buy and sell by keys),
 * build/buy (J28) and the minigames (J27: object 100's and 101's actions start each kind
 * reachable on the home lot, each won by keys; kinds 1-3 need the goods the shop test buys).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillsBuildShopTest {
    /**
     * The tests run in name order on one game: a buys goods that c's kinds 1-3 need, and b sells
     * furniture to pay for the upgrade.
     */
    static final GameHarness game = new GameHarness();
    static Object scene, model, catalog;

    @BeforeClass
    public static void newGame() {
        game.start(true);
        game.toMainMenu(true);
        game.choose(() -> (short[]) game.get("GameScreen.instance.scene.menuData"), 35);
        scene = game.createCharacter();
        model = field("model");
        catalog = field("catalog");
        GameHarness.sleep(3000);   // the session's opening tips and notices come first
    }

    @AfterClass
    public static void end() {
        game.stop();
    }

    @Test
    public void a_shopOnObject101BuysAndSellsGoodsByKeys() {
        int money = money();
        for (int item = 0; item < 3; item++) {   // rows 0-2: goods 0-2, which minigames 3/2/1 need
            toPlay();
            game.useObject(101, 183);
            assertTrue(game.waitPlaying(() -> screenMode() == 17, 8000));
            // DOWN reaches row item, RIGHT sets a quantity of 1, and FIRE buys.
            for (int row = 0; row < item; row++) {
                game.key(GameHarness.DOWN);
            }
            game.key(GameHarness.RIGHT);
            game.key(GameHarness.FIRE);
            assertEquals(1, owned(item));
            // The price taken is the value getTypeWidth returns for the good.
            money -= (Integer) game.call(catalog, "getTypeWidth", item);
            assertEquals(money, money());
            if (screenMode() == 17) {   // else a goal the purchase completed shows its message
                game.softKey(4);
            }
        }
        toPlay();
        game.useObject(101, 183);
        assertTrue(game.waitPlaying(() -> screenMode() == 17, 8000));
        game.key(GameHarness.DOWN);
        // Two RIGHTs set a quantity of 2 on row 1.
        game.key(GameHarness.RIGHT);
        game.key(GameHarness.RIGHT);
        game.key(GameHarness.FIRE);   // two more of good 1
        assertEquals(3, owned(1));
        game.key(GameHarness.LEFT);
        game.key(GameHarness.LEFT);
        game.key(GameHarness.FIRE);   // sell them
        assertEquals(1, owned(1));
        // The net change is 2 * price - 2 * resale, with the resale from getTypeHeight. For
        // example, a width of 30 and a height of 12 take 36 off the money.
        money -= 2 * (Integer) game.call(catalog, "getTypeWidth", 1) - 2 * (Integer) game.call(catalog, "getTypeHeight", 1);
        assertEquals(money, money());
        game.softKey(4);
        assertTrue(game.waitFor(() -> screenMode() == 5, 2000));
    }

    @Test
    public void c_eachMinigameOnTheHomeLotIsWonByKeys() {
        // Object 100's actions 205-208 start kinds 0-3 (1-3 need the goods the shop test bought),
        // object 101's 215/216 kinds 5/6; kind 4 is the workplace's (CareerAndEventsTest).
        // Won, kinds 2 and 0 leave the character at object 100: 2 is stopped by the object's first row (-3), 0 goes last.
        int[][] kinds = {{100, 206, 1}, {100, 208, 3}, {101, 215, 5}, {101, 216, 6}, {100, 207, 2}, {100, 205, 0}};
        for (int[] k : kinds) {
            // Kind 6 grows no skill (-1), so its before value is 0 and the skill check is skipped.
            int kind = k[2], skill = new int[] {0, 2, 3, 1, 4, 5, -1}[kind];   // the skill a win grows (updateKind)
            int before = skill < 0 ? 0 : (Integer) game.call(model, "getResource", skill), goods = goods();
            toPlay();
            game.useObject(k[0], k[1]);
            // The game must be running (mapState 1) on screenMode 16 with no tip covering it.
            assertTrue("kind " + kind, game.waitPlaying(() -> screenMode() == 16 && (Integer) field("mapState") == 1 && !(Boolean) field("tipOpen"), 8000));
            assertEquals(kind, field("climbState"));
            // Plays one look at a time, every 20 ms, for at most 120 s or until mapState leaves 1.
            for (long end = System.currentTimeMillis() + 120000; (Integer) field("mapState") == 1 && System.currentTimeMillis() < end; GameHarness.sleep(20)) {
                play(kind);
            }
            // A key still held from play is released before the result screen.
            game.hold(0);
            assertTrue("kind " + kind + " mapState " + field("mapState"), game.waitFor(() -> screenMode() == 9, 8000));
            assertEquals(kind == 6 ? "1042" : "777", game.get("GameScreen.instance.currentText").toString());   // won (777: a skill grew)
            if (skill >= 0) {
                // 16384 is 0.25 in 16.16 fixed point.
                assertEquals(before + 16384, game.call(model, "getResource", skill));
            }
            assertEquals(kind == 1 || kind == 5 ? goods + 1 : goods, goods());   // kind 1 gives its catch, 5 a good
            if (kind == 1) {
                assertEquals(1, owned((Integer) field("prizeCard")));
            }
            if (kind == 2) {
                toPlay();
                game.useObject(100, -3);
            }
        }
        assertTrue(game.errors().toString(), game.errors().isEmpty());
    }

    /** One look at the board and the keys a player would press. */
    private static void play(int kind) {
        Object[] sprites = (Object[]) field("minigameSprites");
        int[][] at = (int[][]) field("spritePositions");
        if (kind == 0) {   // keep every rising bar between 25.0 and 100.0: lower the fullest with FIRE once it passes 70.0
            int[] counts = (int[]) field("buttonLevels");
            int top = 0;
            for (int i = 1; i < (Integer) field("buttonCount"); i++) {
                top = counts[i] > counts[top] ? i : top;
            }
            // 70 << 16 is 70.0.
            if (counts[top] > 70 << 16) {
                // The highlight moves one key press at a time until it reaches the fullest bar.
                while ((Integer) field("highlightIndex") != top) {
                    game.key((Integer) field("highlightIndex") < top ? GameHarness.RIGHT : GameHarness.LEFT);
                }
                game.key(GameHarness.FIRE);
            }
        } else if (kind == 1) {   // keep the knob under the moving target, which fills the gauge; FIRE from 90 %
            int gap = (Integer) field("leftMarker") - (Integer) field("leftKnob");
            // A dead band of ±8000 (about 0.12 in 16.16) keeps the knob from swinging back and
            // forth around the target.
            game.hold(gap > 8000 ? GameHarness.RIGHT : gap < -8000 ? GameHarness.LEFT : 0);
            // 58982 / 65536 is about 90 %; a full gauge (65536) gets no FIRE.
            if ((Integer) field("leftMeter") >= 58982 && (Integer) field("leftMeter") < 65536) {
                game.key(GameHarness.FIRE);
            }
        } else if (kind == 3 || kind == 5) {   // the cursor onto the nearest target; there each FIRE wears it down a stage
            // A locked icon means the cursor sits on a target, so movement stops and FIRE is
            // pressed.
            if ((Integer) field(kind == 3 ? "lockedIconA" : "lockedIconB") != -1) {
                game.hold(0);
                game.key(GameHarness.FIRE);
                return;
            }
            // One cell is four times the width of frame 0 of sprite 1324 for kind 3, or of sprite
            // 1352 for kind 5.
            int cell = 4 * (Integer) game.call(game.type("TileRenderer"), "getWidth", kind == 3 ? 1324 : 1352, 0);
            int x = ((Integer) field(kind == 3 ? "cursorAX" : "cursorBX") + (Integer) field(kind == 3 ? "wobbleAX" : "wobbleBX")) / 8 * cell >> 16;
            int y = ((Integer) field(kind == 3 ? "cursorAY" : "cursorBY") + (Integer) field(kind == 3 ? "wobbleAY" : "wobbleBY")) / 8 * cell >> 16;
            int best = -1;
            // Only sprites 2 to 23 whose third value is not -1 count as targets.
            for (int i = 2; i < 24; i++) {
                best = at[i][2] != -1 && (best < 0 || dist(at[i], x, y) < dist(at[best], x, y)) ? i : best;
            }
            int dx = best < 0 ? 0 : at[best][0] - x, dy = best < 0 ? 0 : at[best][1] - y;
            // The cursor lines up horizontally first, then vertically, with a tolerance of 4 px on
            // each axis.
            game.hold(Math.abs(dx) > 4 ? (dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT) : Math.abs(dy) > 4 ? (dy > 0 ? GameHarness.DOWN : GameHarness.UP) : 0);
        } else {   // kinds 2 and 6: aim at a path with a piece coming; once it is round its bend, send one back to meet it
            short[][] paths = (short[][]) field(kind == 2 ? "leftTracks" : "barBounds");
            int[] coming = new int[8], round = new int[8];
            for (int i = 1; i < 24; i++) {
                // The low 16 bits give the path index; bit 16 marks a piece the player sent.
                int info = at[i][2], t = info & 0xffff, sent = (info & 0x10000) != 0 ? -1 : 0;
                if ((Boolean) game.call(sprites[i], "isPlaying") && info != -1) {
                    coming[t] += sent == 0 ? 1 : -1;
                    // A piece counts as round its bend once its x is past paths[t][4] in the
                    // direction from paths[t][0] to paths[t][2]. Each piece the player sent
                    // subtracts one.
                    round[t] += sent == 0 && Integer.signum(at[i][0] - (paths[t][4] << 16)) == Integer.signum(paths[t][2] - paths[t][0]) ? 1 : sent;
                }
            }
            int t = 0;   // first a path whose piece is round its bend, else one with a piece coming
            for (int u = 1; u < 8; u++) {
                // Scores are 2 for a piece round its bend plus 1 for a piece coming. Only a higher
                // score wins, so ties keep the lower path.
                t = (round[u] > 0 ? 2 : 0) + (coming[u] > 0 ? 1 : 0) > (round[t] > 0 ? 2 : 0) + (coming[t] > 0 ? 1 : 0) ? u : t;
            }
            Object launcher = field(kind == 2 ? "dialogBox" : "blockModel");
            // Nothing is sent when no piece is coming on the chosen path, or while the launcher is
            // not looping.
            if (coming[t] <= 0 || !(Boolean) game.call(launcher, "isLooping")) {
                return;
            }
            if (kind == 2) {   // UP/DOWN move the launcher over the lanes, FIRE sends
                int lanes = (Integer) field("leftTrackCount");
                // leftOffset is split into lanes bands of 131072 / lanes each. For example, with 4
                // lanes each band is 32768, and an offset of 131072 gives 4, which is clamped to
                // lane 3.
                java.util.function.IntSupplier lane = () -> Math.min((Integer) field("leftOffset") / (131072 / lanes), lanes - 1);
                int to = t;
                if (lane.getAsInt() != to) {
                    game.hold(to > lane.getAsInt() ? GameHarness.DOWN : GameHarness.UP);
                    game.waitFor(() -> lane.getAsInt() == to, 3000);
                    game.hold(0);
                } else if (round[t] > 0) {
                    game.key(GameHarness.FIRE);
                }
            } else {   // UP/DOWN move the cursor from path end to path end, LEFT/RIGHT send along the nearest on that side
                // The path end's y becomes a 16.16 fraction of the panel. For example, top 40,
                // height 200 and y 120 give (80 << 16) / 160 = 32768.
                int top = (Integer) field("panelY"), want = (paths[t][3] - top << 16) / ((Integer) field("panelHeight") - top);
                int now = (Integer) field("scrollSpeed");
                if (want != now || round[t] > 0) {
                    // Once the cursor is level with the path end, a piece is sent right when the
                    // path's x end lies past 120, else left.
                    game.key(want > now ? GameHarness.DOWN : want < now ? GameHarness.UP : paths[t][2] > 120 ? GameHarness.RIGHT : GameHarness.LEFT);
                }
            }
            // Waits for the launcher to be ready again, so no press is made while it is busy.
            game.waitFor(() -> (Boolean) game.call(launcher, "isLooping"), 2000);
        }
    }

    private static int dist(int[] p, int x, int y) {
        return (p[0] - x) * (p[0] - x) + (p[1] - y) * (p[1] - y);
    }

    private static int goods() {
        int n = 0;
        for (int i = (Integer) game.call(catalog, "getTypeCount") - 1; i >= 0; i--) {
            n += owned(i);
        }
        return n;
    }

    @Test
    public void b_buildModeBuysPlacesAndSellsFurniture() {
        // Build mode (action menu entry 100): sell five pieces, which pays for the house upgrade.
        menu(100);
        // Build mode is screenMode 7 with stageIndex 1.
        assertTrue(game.waitFor(() -> screenMode() == 7 && (Integer) field("stageIndex") == 1, 3000));
        int money = money();
        for (int type : new int[] {100, 102, 103, 104, 105}) {
            sell(thing(type));
        }
        assertEquals(money + 50 + 60 + 65 + 70 + 75, money());   // resale values (table 77)
        game.softKey(4);
        assertTrue(game.waitFor(() -> screenMode() == 5, 3000));

        // From day 3 the upgrade is offered (DayPlanner.pickRankAction): 101's action 220 (step 64).
        int clock = (Integer) GameHarness.get(model, "clock");
        // Advances the clock just past 5160: the gap is scaled by 1000 and 1001 is added.
        game.call(model, "advanceClock", (5160 - clock) * 1000 + 1001);
        // The upgrade action is used only after the catalog reports a layer delay of 1000.
        assertTrue(game.waitFor(() -> (Integer) game.call(catalog, "getLayerDelay") == 1000, 5000));
        toPlay();
        game.useObject(101, 220);
        assertTrue(game.waitFor(() -> screenMode() == 7 && (Integer) field("stageIndex") == 10, 8000));
        money = money();
        game.key(GameHarness.FIRE);   // pay for the upgrade
        assertTrue(game.waitFor(() -> (Integer) game.call(catalog, "getCurrentLayer") == 1, 3000));
        assertEquals(money - 1000, money());   // the bigger house comes with its furniture
        assertTrue(game.waitFor(() -> !(Boolean) game.call(game.get("GameScreen.instance"), "isFading"), 8000));
        menu(355);   // the bigger house is built when the lot is next entered: out to the map and home
        travel(2);
        menu(356);
        travel(0);
        // 4 << 19 is 32.0 and -4 << 19 is -32.0 in 16.16 fixed point.
        assertTrue((Boolean) game.call(catalog, "isWalkableAt", 4 << 19, -4 << 19));   // the 8x8 room's side wall was there

        // Buy from the catalogue (101's action 119), place on a marker, then move it.
        menu(100);
        assertTrue(game.waitFor(() -> screenMode() == 7 && (Integer) field("stageIndex") == 1, 3000));
        sell(thing(104));
        sell(thing(105));
        game.softKey(4);
        toPlay();
        game.useObject(101, 119);
        assertTrue(game.waitFor(() -> screenMode() == 7 && (Integer) field("stageIndex") == 2, 8000));
        money = money();
        java.util.List<Object> before = java.util.Arrays.asList((Object[]) game.call(scene, "getItems"));
        // At most three FIRE presses, each given 1 s to leave stage 2.
        for (int i = 0; i < 3 && (Integer) field("stageIndex") == 2; i++) {
            game.key(GameHarness.FIRE);   // first item (a FIRE while the catalogue opens is lost)
            game.waitFor(() -> (Integer) field("stageIndex") != 2, 1000);
        }
        assertTrue(game.waitFor(() -> (Integer) field("stageIndex") == 4 && markers() > 0, 3000));   // free spots marked
        int type = (Integer) field("actionTarget");
        game.key(GameHarness.FIRE);   // this spot
        assertTrue(game.waitFor(() -> (Integer) field("stageIndex") == 5, 3000));
        game.key(GameHarness.FIRE);   // pay
        assertTrue(game.waitFor(() -> markers() == 0 && thing(type) != null, 3000));
        // The price taken is the value getTileFlag returns for the type.
        assertEquals(money - (Integer) game.call(catalog, "getTileFlag", type), money());
        Object piece = null;
        for (Object e : (Object[]) game.call(scene, "getItems")) {
            // The bought piece is the item of that type that was not in the list before the
            // purchase.
            piece = before.contains(e) || (Integer) game.call(e, "getOpcode") != type ? piece : e;
        }
        int x = (Integer) GameHarness.get(piece, "posX");
        assertTrue(game.waitFor(() -> (Integer) field("stageIndex") == 2, 5000));   // back in the catalogue
        game.softKey(4);
        assertTrue(game.waitFor(() -> screenMode() == 5, 3000));
        menu(100);
        assertTrue(game.waitFor(() -> screenMode() == 7 && (Integer) field("stageIndex") == 1, 3000));
        select(piece, () -> (Boolean) field("actionListOpen"));
        game.choose(() -> (short[]) field("actionLabels"), 352);   // move: the free spots are marked again
        assertTrue(game.waitFor(() -> (Integer) field("stageIndex") == 11 && markers() > 0, 3000));
        Object to = null;
        for (Object e : (Object[]) game.call(scene, "getItems")) {
            // A marker is an item with opcode 10; any marker not at the piece's old x will do.
            to = (Integer) game.call(e, "getOpcode") == 10 && (Integer) GameHarness.get(e, "posX") != x ? e : to;
        }
        Object moved = piece;
        select(to, () -> markers() == 0 && (Integer) GameHarness.get(moved, "posX") != x);   // another spot
        game.softKey(4);
        assertTrue(game.waitFor(() -> screenMode() == 5, 3000));
        assertTrue(game.errors().toString(), game.errors().isEmpty());
    }

    private static int markers() {
        int n = 0;
        for (Object e : (Object[]) game.call(scene, "getItems")) {
            // Opcode 10 with handle -1 marks a free spot.
            n += (Integer) game.call(e, "getOpcode") == 10 && (Integer) game.call(e, "getHandle") == -1 ? 1 : 0;
        }
        return n;
    }

    /** Opens the action menu (soft key 1024) and runs its entry. */
    private static void menu(int id) {
        toPlay();
        for (int i = 0; i < 2 && !(Boolean) field("menuOpen"); i++) {   // a tap as play resumes can be lost
            game.softKey(1024);
            game.waitFor(() -> (Boolean) field("menuOpen"), 1000);
        }
        game.choose(() -> (short[]) field("menuEntries"), id);
    }

    /** Answers "save before leaving?" with no and waits for the lot (mode 0) or the map (2). */
    private static void travel(int mode) {
        // screenMode 3 is the "save before leaving?" prompt, and soft key 512 answers no.
        if (game.waitFor(() -> screenMode() == 3, 1000)) {
            game.softKey(512);
        }
        game.waitFor(() -> screenMode() == 1, 5000);
        // Waits up to 15 one-second rounds, pressing FIRE only while a tip or screenMode 9 is
        // showing.
        for (int i = 0; i < 15 && !game.waitFor(() -> screenMode() == 5 && !(Boolean) field("tipOpen"), 1000); i++) {
            if ((Boolean) field("tipOpen") || screenMode() == 9) game.key(GameHarness.FIRE);   // tips on arrival
        }
        assertEquals(mode, ((Number) field("mode")).intValue());
    }

    private static void sell(Object piece) {
        int money = money(), type = (Integer) game.call(piece, "getOpcode");
        select(piece, () -> (Boolean) field("actionListOpen"));
        game.choose(() -> (short[]) field("actionLabels"), 351);
        assertTrue(game.waitFor(() -> (Integer) field("stageIndex") == 9, 3000));
        game.key(GameHarness.FIRE);
        assertTrue(game.waitFor(() -> !java.util.Arrays.asList((Object[]) game.call(scene, "getItems")).contains(piece), 3000));
        // The money rises by the value getTileState returns for the type.
        assertEquals(money + (Integer) game.call(catalog, "getTileState", type), money());
    }

    /** In build mode a tap on a thing is a FIRE, taken once the cursor has glided onto it; else FIRE again. */
    private static void select(Object thing, java.util.function.BooleanSupplier done) {
        game.tapObject(thing);
        if (!game.waitFor(done, 1000)) {
            // Compares by identity: the cursor's active item must be this very object.
            assertTrue(game.waitFor(() -> field("activeItem") == thing && (Boolean) field("cursorArrived"), 3000));
            game.key(GameHarness.FIRE);
        }
        assertTrue(game.waitFor(done, 3000));
    }

    private static Object thing(int type) {
        for (Object e : (Object[]) game.call(scene, "getItems")) {
            if ((Integer) game.call(e, "getOpcode") == type) {
                return e;
            }
        }
        throw new AssertionError("no object of type " + type);
    }

    private static int money() {
        return (Integer) game.call(model, "getMoney");
    }

    private static int owned(int item) {
        return (Integer) game.call(model, "getCardCount", item);
    }

    private static Object field(String name) {
        return GameHarness.get(scene, name);
    }

    private static int screenMode() {
        return (Integer) game.get("GameScreen.instance.scene.screenMode");
    }

    /** Closes message boxes (and leaves build mode) until free play (screenMode 5) takes keys. */
    private static void toPlay() {
        for (int i = 0; i < 10 && !(screenMode() == 5 && !(Boolean) field("tipOpen")); i++) {
            if (screenMode() == 7) {
                game.softKey(4);   // build mode's back key
            } else {
                game.key(GameHarness.FIRE);
            }
            game.waitFor(() -> screenMode() == 5 && !(Boolean) field("tipOpen"), 1500);
        }
        assertEquals(5, screenMode());
    }
}
