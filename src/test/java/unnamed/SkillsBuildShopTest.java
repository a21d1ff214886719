package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Practise skills (J27: the seven minigames MenuScene.startFrame starts for Unit's steps 27-32/45),
 * build/buy (J28: the catalogue Unit action 119 opens, MenuScene.emitIncrement) and the shop (J29:
 * MenuScene.onActionChosen, Unit actions 183/184/203), on one new game.
 */
public class SkillsBuildShopTest {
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
    public void minigameZeroWonByKeysRaisesTheSkillAndEveryKindStartsAndQuits() {
        toPlay();
        int before = (Integer) game.call(model, "getResource", 0);
        game.call(scene, "startFrame", 0, thing(100));
        assertTrue(game.waitFor(() -> (Integer) field("mapState") == 1, 3000));
        // Keep every rising bar between 25.0 and 100.0: lower the fullest with FIRE once it passes 70.0.
        while ((Integer) field("mapState") == 1) {
            int[] counts = (int[]) field("pageCounts");
            int top = 0;
            for (int i = 1; i < (Integer) field("buttonCount"); i++) {
                top = counts[i] > counts[top] ? i : top;
            }
            if (counts[top] > 70 << 16) {
                while ((Integer) field("highlightIndex") != top) {
                    game.key((Integer) field("highlightIndex") < top ? GameHarness.RIGHT : GameHarness.LEFT);
                }
                game.key(GameHarness.FIRE);
            }
            GameHarness.sleep(50);
        }
        assertEquals(5, field("mapState"));   // time budget used up without a fault
        assertTrue(game.waitFor(() -> mode2() == 9, 6000));
        assertTrue((Integer) game.call(model, "getResource", 0) > before);
        for (int kind = 0; kind <= 6; kind++) {
            toPlay();
            game.call(scene, "startFrame", kind, thing(100));
            assertTrue("kind " + kind, game.waitFor(() -> (Integer) field("mapState") == 1 && mode2() == 16, 3000));
            game.softKey(64);   // quit
            assertTrue("kind " + kind, game.waitFor(() -> mode2() == 9 && (Integer) field("mapState") == 4, 3000));
        }
        assertTrue(game.errors().toString(), game.errors().isEmpty());
    }

    @Test
    public void buildModeBuysPlacesAndSellsFurniture() {
        // Build mode (action menu entry 100): sell five pieces, which pays for the house upgrade.
        menu(100);
        assertTrue(game.waitFor(() -> mode2() == 7 && (Integer) field("stageIndex") == 1, 3000));
        int money = money();
        for (int type : new int[] {100, 102, 103, 104, 105}) {
            sell(thing(type));
        }
        assertEquals(money + 50 + 60 + 65 + 70 + 75, money());   // resale values (table 77)
        game.softKey(4);
        assertTrue(game.waitFor(() -> mode2() == 5, 3000));

        // From day 3 the upgrade is offered (DayPlanner.pickRankAction): 101's action 220 (step 64).
        int clock = (Integer) GameHarness.get(model, "clock");
        game.call(model, "advanceClock", (5160 - clock) * 1000 + 1001);
        assertTrue(game.waitFor(() -> (Integer) game.call(catalog, "getLayerDelay") == 1000, 5000));
        toPlay();
        runAction(thing(101), 220);
        assertTrue(game.waitFor(() -> mode2() == 7 && (Integer) field("stageIndex") == 10, 8000));
        money = money();
        game.key(GameHarness.FIRE);   // pay for the upgrade
        assertTrue(game.waitFor(() -> (Integer) game.call(catalog, "getCurrentLayer") == 1, 3000));
        assertEquals(money - 1000, money());   // the bigger house comes with its furniture
        assertTrue(game.waitFor(() -> !(Boolean) game.call(game.get("GameScreen.instance"), "isFading"), 8000));
        menu(355);   // the bigger house is built when the lot is next entered: out to the map and home
        travel(2);
        menu(356);
        travel(0);
        assertTrue((Boolean) game.call(catalog, "isWalkableAt", 4 << 19, -4 << 19));   // the 8x8 room's side wall was there

        // Buy from the catalogue (101's action 119), place on a marker, then move it.
        menu(100);
        assertTrue(game.waitFor(() -> mode2() == 7 && (Integer) field("stageIndex") == 1, 3000));
        sell(thing(104));
        sell(thing(105));
        game.softKey(4);
        toPlay();
        runAction(thing(101), 119);
        assertTrue(game.waitFor(() -> mode2() == 7 && (Integer) field("stageIndex") == 2, 8000));
        money = money();
        java.util.List<Object> before = java.util.Arrays.asList((Object[]) game.call(scene, "getItems"));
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
        assertEquals(money - (Integer) game.call(catalog, "getTileFlag", type), money());
        Object piece = null;
        for (Object e : (Object[]) game.call(scene, "getItems")) {
            piece = before.contains(e) || (Integer) game.call(e, "getOpcode") != type ? piece : e;
        }
        int x = (Integer) GameHarness.get(piece, "posX");
        assertTrue(game.waitFor(() -> (Integer) field("stageIndex") == 2, 5000));   // back in the catalogue
        game.softKey(4);
        assertTrue(game.waitFor(() -> mode2() == 5, 3000));
        menu(100);
        assertTrue(game.waitFor(() -> mode2() == 7 && (Integer) field("stageIndex") == 1, 3000));
        select(piece, () -> (Boolean) field("dragging"));
        game.choose(() -> (short[]) field("bonusSprites"), 352);   // move: the free spots are marked again
        assertTrue(game.waitFor(() -> (Integer) field("stageIndex") == 11 && markers() > 0, 3000));
        Object to = null;
        for (Object e : (Object[]) game.call(scene, "getItems")) {
            to = (Integer) game.call(e, "getOpcode") == 10 && (Integer) GameHarness.get(e, "posX") != x ? e : to;
        }
        Object moved = piece;
        select(to, () -> markers() == 0 && (Integer) GameHarness.get(moved, "posX") != x);   // another spot
        game.softKey(4);
        assertTrue(game.waitFor(() -> mode2() == 5, 3000));
        assertTrue(game.errors().toString(), game.errors().isEmpty());
    }

    private static int markers() {
        int n = 0;
        for (Object e : (Object[]) game.call(scene, "getItems")) {
            n += (Integer) game.call(e, "getOpcode") == 10 && (Integer) game.call(e, "getHandle") == -1 ? 1 : 0;
        }
        return n;
    }

    /** Opens the action menu (soft key 1024) and runs its entry. */
    private static void menu(int id) {
        toPlay();
        for (int i = 0; i < 2 && !(Boolean) field("fixedSouth"); i++) {   // a tap as play resumes can be lost
            game.softKey(1024);
            game.waitFor(() -> (Boolean) field("fixedSouth"), 1000);
        }
        game.choose(() -> (short[]) field("buttonsC"), id);
    }

    /** Answers "save before leaving?" with no and waits for the lot (mode 0) or the map (2). */
    private static void travel(int mode) {
        if (game.waitFor(() -> mode2() == 3, 1000)) {
            game.softKey(512);
        }
        game.waitFor(() -> mode2() == 1, 5000);
        for (int i = 0; i < 15 && !game.waitFor(() -> mode2() == 5 && !(Boolean) field("active2"), 1000); i++) {
            if ((Boolean) field("active2") || mode2() == 9) game.key(GameHarness.FIRE);   // tips on arrival
        }
        assertEquals(mode, ((Number) field("mode")).intValue());
    }

    private static void sell(Object piece) {
        int money = money(), type = (Integer) game.call(piece, "getOpcode");
        select(piece, () -> (Boolean) field("dragging"));
        game.choose(() -> (short[]) field("bonusSprites"), 351);
        assertTrue(game.waitFor(() -> (Integer) field("stageIndex") == 9, 3000));
        game.key(GameHarness.FIRE);
        assertTrue(game.waitFor(() -> !java.util.Arrays.asList((Object[]) game.call(scene, "getItems")).contains(piece), 3000));
        assertEquals(money + (Integer) game.call(catalog, "getTileState", type), money());
    }

    /** In build mode a tap on a thing is a FIRE, taken once the cursor has glided onto it; else FIRE again. */
    private static void select(Object thing, java.util.function.BooleanSupplier done) {
        tap(thing);
        if (!game.waitFor(done, 1000)) {
            assertTrue(game.waitFor(() -> field("activeItem") == thing && (Boolean) field("flagC"), 3000));
            game.key(GameHarness.FIRE);
        }
        assertTrue(game.waitFor(done, 3000));
    }

    private static void runAction(Object thing, int action) {
        tap(thing);
        assertTrue(game.waitFor(() -> (Boolean) field("dragging"), 3000));
        game.choose(() -> {   // the rows' actions; the cursor is the shown list's
            short[] rows = ((short[]) field("buttonsB")).clone();
            rows[2] = ((short[]) field("bonusSprites"))[2];
            return rows;
        }, action);
    }

    /** Taps an object (a little off its point: the item exactly under it is skipped). */
    private static void tap(Object e) {
        int x = (Integer) GameHarness.get(e, "posX"), y = (Integer) GameHarness.get(e, "posY") + (2 << 16);
        game.tap(((Integer) game.call(catalog, "projectX", x, y) >> 16) + (Integer) game.call(catalog, "getScreenOffsetX"),
                ((Integer) game.call(catalog, "projectY", x, y) >> 16) + (Integer) game.call(catalog, "getScreenOffsetY"));
    }

    @Test
    public void shopBuysAndSellsGoodsAndOpcode130NeedsRating() {
        toPlay();
        Object shop = game.call(scene, "createItem", 127, 0, 0, 0, -1);
        game.call(scene, "onActionChosen", shop);
        assertEquals(17, mode2());
        GameHarness.sleep(500);
        int item = (Integer) game.call(catalog, "findTypeFlagFrom", 127, 0);
        int money = money(), owned = owned(item);
        for (int i = 0; i < 3; i++) {
            game.key(GameHarness.RIGHT);
        }
        assertEquals(3, field("barrierDir"));
        game.key(GameHarness.FIRE);
        assertEquals(owned + 3, owned(item));
        assertEquals(money - 3 * (Integer) game.call(catalog, "getTypeWidth", item), money());

        toPlay();
        game.call(scene, "onActionChosen", shop);
        GameHarness.sleep(500);
        game.key(GameHarness.LEFT);
        game.key(GameHarness.LEFT);
        assertEquals(-2, field("barrierDir"));
        game.key(GameHarness.FIRE);
        assertEquals(owned + 1, owned(item));
        game.softKey(4);
        assertTrue(game.waitFor(() -> mode2() == 5, 2000));

        assertEquals(false, game.call(game.get("GameScreen.instance"), "isRated"));
        game.call(scene, "onActionChosen", game.call(scene, "createItem", 130, 0, 0, 0, -1));
        assertEquals(9, mode2());   // 808/807: not open to an unrated player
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
        return (Integer) game.call(model, "getFatigue");
    }

    private static int owned(int item) {
        return (Integer) game.call(model, "getCardCount", item);
    }

    private static Object field(String name) {
        return GameHarness.get(scene, name);
    }

    private static int mode2() {
        return (Integer) game.get("GameScreen.instance.scene.mode2");
    }

    /** Closes message boxes (and leaves build mode) until free play (mode2 5) takes keys. */
    private static void toPlay() {
        for (int i = 0; i < 10 && !(mode2() == 5 && !(Boolean) field("active2")); i++) {
            if (mode2() == 7) {
                game.call(scene, "setState2", 5);   // leave build mode, as its back key does
            } else {
                game.key(GameHarness.FIRE);
            }
            game.waitFor(() -> mode2() == 5 && !(Boolean) field("active2"), 1500);
        }
        assertEquals(5, mode2());
    }
}
