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
        toPlay();
        int money = money(), items = items();
        game.call(scene, "emitIncrement");   // Unit action 119: the catalogue
        assertTrue(game.waitFor(() -> mode2() == 7 && (Integer) field("stageIndex") == 2, 3000));
        game.key(GameHarness.FIRE);   // first item: free spots get placement markers
        assertTrue(game.waitFor(() -> (Integer) field("stageIndex") == 4 && field("activeItem") != null, 3000));
        game.key(GameHarness.FIRE);   // this spot
        assertTrue(game.waitFor(() -> (Integer) field("stageIndex") == 5, 3000));
        int price = (Integer) game.call(catalog, "getTileFlag", field("actionTarget"));
        game.key(GameHarness.FIRE);   // pay
        assertTrue(game.waitFor(() -> (Integer) field("stageIndex") == 6, 3000));
        assertEquals(money - price, money());
        assertTrue(game.waitFor(() -> items() == items + 1, 3000));   // markers gone, object there

        Object piece = null;
        for (Object e : (Object[]) game.call(scene, "getItems")) {
            boolean furniture = (Integer) game.call(e, "getOpcode") == 100 && (Integer) game.call(e, "getHandle") != -1;
            piece = furniture ? e : piece;
        }
        int type = (Integer) game.call(piece, "getOpcode");
        toPlay();
        game.call(scene, "setState2", 7);
        game.call(scene, "handleAction", 1);
        game.call(scene, "setInteractTarget", piece);
        game.call(scene, "dispatchOpcode", 351);   // sell, as its action list offers
        assertEquals(9, field("stageIndex"));
        game.key(GameHarness.FIRE);
        assertTrue(game.waitFor(() -> items() == items, 3000));
        assertEquals(money - price + (Integer) game.call(catalog, "getTileState", type), money());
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

    private static int items() {
        return ((Object[]) game.call(scene, "getItems")).length;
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
