package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every kind of generated resource (tools/makedata.py) parses with the game's own loaders, in the
 * booted game (fonts, texts, tables and the first images are already read by the boot stages).
 */
public class ResourcesTest {
    /**
     * One harness is shared by both tests, so the game boots once and the animation test runs
     * inside the same booted game.
     */
    private static final GameHarness game = new GameHarness();

    @BeforeClass
    public static void boot() {
        game.start(true);
        game.waitBooted();
    }

    @AfterClass
    public static void end() {
        game.stop();
    }

    /**
     * Every call made through this helper must return an Integer; any other result fails with a
     * ClassCastException.
     */
    private static int number(Object target, String method, Object... args) {
        return (Integer) game.call(target, method, args);
    }

    @Test
    public void everyResourceKindLoads() throws Exception {
        Class<?> stream = game.type("ResourceStream");
        // Every entry index from 0 to 133 must read back with at least one byte.
        for (int i = 0; i < 134; i++) {
            assertTrue("resource " + i, ((byte[]) game.call(stream, "readEntry", i)).length > 0);
        }
        // Images: every id the image cache knows decodes (PNG, palette) through ResourceStream.
        for (short id : (short[]) game.get("InputListener.IMAGE_IDS")) {
            Object bitmap = game.call(stream, "loadBitmap", (int) id);
            assertTrue("image " + id, number(bitmap, "getWidth") > 0 && number(bitmap, "getHeight") > 0);
        }
        // Sounds: MediaNode tells the type by the first byte.
        Class<?> node = game.type("MediaNode");
        for (int id : (int[]) game.get("ResourceIndex.SOUND_IDS")) {
            byte[] data = (byte[]) game.call(stream, "readEntry", id);
            // The node gets the whole entry and its full length, so its type is decided from byte
            // 0 alone.
            Object media = node.getConstructor(byte[].class, int.class).newInstance(data, data.length);
            assertEquals("audio/midi", GameHarness.get(media, "next.parent.mimeType"));
        }
        // Sprites: object frames (9, 10, 44) for every object id that GameScreen and MenuScene draw.
        Class<?> tiles = game.type("TileRenderer");
        // Every id from 0 to 1465 needs at least one frame, and frame 0 must have a non-zero width
        // and height.
        for (int id = 0; id < 1466; id++) {
            assertTrue(number(tiles, "getFrameCount", id) > 0);
            assertTrue(number(tiles, "getWidth", id, 0) > 0 && number(tiles, "getHeight", id, 0) > 0);
        }
        // Maps 52-54, the catalogue (73, 75, 77), the planner tables (74), the menu layouts (76).
        Class<?> layer = game.type("TileLayer");
        for (int map = 52; map <= 54; map++) {
            // The layer is built with a null Bitmap, so this checks only that the map data parses.
            Object tileLayer = layer.getConstructor(int.class, game.type("Bitmap")).newInstance(map, null);
            // 64 * 66 = 4224 bytes of tile data per map.
            assertEquals(64 * 66, ((byte[]) GameHarness.get(tileLayer, "tileData")).length);
        }
        Object screen = game.get("GameScreen.instance");
        assertTrue(number(GameHarness.get(screen, "progressStore"), "getTypeCount") > 0);
        Object planner = GameHarness.get(screen, "achievementStore");
        assertTrue(number(planner, "getRewardCount") >= 114);     // triggerEvent uses ids up to 113
        assertTrue(number(planner, "getBucketCount") >= 6);       // needs
        assertEquals(3, number(planner, "getCardCountOf", 0));    // a career with its steps
        for (int i = 0; i < 40; i++) {
            assertTrue(game.call(screen, "getMenuTable", i) != null);
        }
        // Errors the harness collected at any point during the boot and the loads fail the test.
        assertTrue(game.errors().isEmpty());
    }

    @Test
    public void aSequencePlayedBackwardsStartsAtItsLastFrameAndPassesFrameZero() throws Exception {
        // Every sequence has 16 frames of 40 ms; flag 8 plays backwards, 1344 loops in minigame kind 4.
        Object anim = game.type("Animation").newInstance();
        anim.getClass().getField("flags").setInt(anim, 8);
        // Backwards, the sequence starts at frame 15, and 41 ms is one 40 ms frame plus 1 ms, so
        // exactly one step: 15 to 14.
        game.call(anim, "setSequence", 1344, 4);
        game.call(anim, "advance", 41);
        assertEquals(14, GameHarness.get(anim, "frame"));
        // From frame 1, one step reaches frame 0; the step after that must wrap round to the last
        // frame.
        anim.getClass().getField("frame").setInt(anim, 1);
        game.call(anim, "advance", 41);
        assertEquals(0, GameHarness.get(anim, "frame"));
        game.call(anim, "advance", 41);
        // 0 wraps to 15 because sequence 1344 loops.
        assertEquals(15, GameHarness.get(anim, "frame"));
    }
}
