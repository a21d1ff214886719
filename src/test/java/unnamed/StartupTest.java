package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.classloader.MIDletClassLoader;

/** J1 launch and J2 boot loading, each from a fresh start. */
public class StartupTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own harness and a
     * fresh start.
     */
    private final GameHarness game = new GameHarness();

    /**
     * Runs even when a test fails, so one test's loop thread never carries into the next.
     */
    @After
    public void end() {
        game.stop();
    }

    @Test
    public void launchShowsAFullScreenCanvasAndRunsTheLoop() {
        game.start(true);
        assertTrue(game.midlet().getClass().getClassLoader() instanceof MIDletClassLoader);
        assertTrue(game.waitFor(() -> game.get("GameScreen.instance.touchAreas") != null, 3000));
        Canvas canvas = (Canvas) game.get("GameSystem.canvas");
        // Set by the loop thread. Display.getDisplay would make a second Display if it ran before the
        // loop thread's first call, so the test reads the one the game made.
        assertTrue(game.waitFor(() -> {
            DisplayAccess display = MIDletBridge.getMIDletAccess(game.midlet()).getDisplayAccess();
            return display != null && display.getCurrent() == canvas;
        }, 3000));
        assertEquals(240, canvas.getWidth());
        assertEquals(400, canvas.getHeight());
        // The loop thread ticks the boot stages and paints each tick.
        assertTrue(((Thread) GameHarness.get(game.midlet(), "gameThread")).isAlive());
        // Stage 3 or more shows the loop has ticked past the first boot stages.
        assertTrue(game.waitFor(() -> (Integer) game.get("GameScreen.instance.stage") >= 3, 3000));
        assertNotNull(game.screenshot());
        assertTrue(game.errors().isEmpty());
    }

    @Test
    public void bootLoadsTheDataBehindTheDotsThenAsksAboutSound() {
        game.start(true);
        // The dots are only drawn while loading, so the screenshot has to come before waitBooted.
        assertTrue(game.waitFor(() -> (Integer) game.get("GameScreen.instance.stage") >= 5, 5000));
        BufferedImage dots = game.screenshot();
        // Pixel (2,2) is taken as the background fill.
        int fill = dots.getRGB(2, 2) & 0xFFFFFF;
        // Shift 0 checks blue, 8 green and 16 red, each with a delta of 8.
        for (int shift = 0; shift < 24; shift += 8) {   // the loading fill, to the display's 16 bits
            assertEquals(0x2c396c >> shift & 255, fill >> shift & 255, 8);
        }
        boolean text = false;
        // One pixel in this band that differs from the fill is enough to count as drawn dots.
        for (int x = 60; x < 180; x++) {
            for (int y = 185; y < 215; y++) {
                text |= (dots.getRGB(x, y) & 0xFFFFFF) != fill;
            }
        }
        assertTrue("loading dots", text);

        game.waitBooted();
        Object screen = game.get("GameScreen.instance");
        for (Object font : (Object[]) GameHarness.get(screen, "images")) {
            assertNotNull(font);
        }
        assertNotNull(GameHarness.get(screen, "progressStore"));
        assertNotNull(GameHarness.get(screen, "achievementStore"));
        assertEquals(1, GameHarness.get(screen, "headerHandle"));
        short[] options = (short[]) GameHarness.get(screen, "menuListA");
        // copyOfRange excludes its end, so this compares entries 5 to 11, seven values.
        assertEquals("[63, 65, 66, 67, 68, 3, 70]", Arrays.toString(Arrays.copyOfRange(options, 5, 12)));
        assertNotNull("settings written on first run", game.record("DataStore", 1));
        // One language in /hdr: no language list, the sound prompt (sound off until answered).
        assertEquals("MenuScreen", game.scene());
        assertEquals(5, game.state());
        assertFalse((Boolean) game.get("GameScreen.soundManager.enabled"));
        assertTrue(game.errors().isEmpty());
    }
}
