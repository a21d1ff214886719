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
 * the minigames (J27: object 100's and 101's actions that start each kind reachable on the home
 * lot; kinds 1-3 need the goods the shop test buys) and build/buy (J28).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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
    public void a_shopOnObject101BuysAndSellsGoodsByKeys() {
        int money = money();
        for (int item = 0; item < 3; item++) {   // rows 0-2: goods 0-2, which minigames 3/2/1 need
            toPlay();
            game.useObject(101, 183);
            assertTrue(game.waitPlaying(() -> mode2() == 17, 8000));
            for (int row = 0; row < item; row++) {
                game.key(GameHarness.DOWN);
            }
            game.key(GameHarness.RIGHT);
            game.key(GameHarness.FIRE);
            assertEquals(1, owned(item));
            money -= (Integer) game.call(catalog, "getTypeWidth", item);
            assertEquals(money, money());
            if (mode2() == 17) {   // else a goal the purchase completed shows its message
                game.softKey(4);
            }
        }
        toPlay();
        game.useObject(101, 183);
        assertTrue(game.waitPlaying(() -> mode2() == 17, 8000));
        game.key(GameHarness.DOWN);
        game.key(GameHarness.RIGHT);
        game.key(GameHarness.RIGHT);
        game.key(GameHarness.FIRE);   // two more of good 1
        assertEquals(3, owned(1));
        game.key(GameHarness.LEFT);
        game.key(GameHarness.LEFT);
        game.key(GameHarness.FIRE);   // sell them
        assertEquals(1, owned(1));
        money -= 2 * (Integer) game.call(catalog, "getTypeWidth", 1) - 2 * (Integer) game.call(catalog, "getTypeHeight", 1);
        assertEquals(money, money());
        game.softKey(4);
        assertTrue(game.waitFor(() -> mode2() == 5, 2000));
    }

    @Test
    public void b_eachMinigameOnTheHomeLotStartsFromItsActionAndKindZeroIsWonByKeys() {
        // Object 100's actions 205-208 start kinds 0-3 (1-3 need the goods the shop test bought),
        // object 101's 215/216 kinds 5/6; kind 4 is the workplace's (CareerAndEventsTest).
        // Kind 0 goes last: won, it leaves the character at its object.
        int[][] kinds = {{100, 206, 1}, {100, 207, 2}, {100, 208, 3}, {101, 215, 5}, {101, 216, 6}, {100, 205, 0}};
        int skill = (Integer) game.call(model, "getResource", 0);
        for (int[] k : kinds) {
            toPlay();
            game.useObject(k[0], k[1]);
            assertTrue("kind " + k[2], game.waitPlaying(() -> mode2() == 16 && (Integer) field("mapState") == 1, 8000));
            assertEquals(k[2], field("climbState"));
            if (k[2] != 0) {
                game.softKey(64);   // quit
                assertTrue("kind " + k[2], game.waitFor(() -> mode2() == 9 && (Integer) field("mapState") == 4, 3000));
                continue;
            }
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
            assertTrue((Integer) game.call(model, "getResource", 0) > skill);
        }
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
