/*
 * Drives one running game through its harness from the main menu: host pause and resume, key
 * navigation, touch taps and drags, the sound and feedback options, and the about text. The game
 * boots once. Before each test, atMainMenu requires state 7 with no submenu open (menuMode -1),
 * stopping and booting the game again if that does not show within 2 s. It then puts the cursor on
 * row 0, so every test starts from the same spot. The helpers read fields by dotted path through
 * the harness; for example, the cursor is element 2 of the scene's menuData.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J3 host pause/resume, J5 keys, J6 touch, J7 sound and vibration, J9 texts, on one game that
 * answered the sound prompt with yes; each test starts and ends at the main menu.
 */
public class FrontEndTest {
    private static final GameHarness game = new GameHarness();

    @BeforeClass
    public static void boot() {
        game.start(true);
        game.toMainMenu(true);
    }

    @AfterClass
    public static void end() {
        game.stop();
    }

    @Before
    public void atMainMenu() {
        if (!game.waitFor(() -> game.state() == 7 && menuMode() == -1, 2000)) {
            game.stop();
            boot();
        }
        // Each UP moves the cursor back one row, so the loop ends on row 0.
        while (cursor() != 0) {
            game.key(GameHarness.UP);
        }
    }

    private static int menuMode() {
        return (Integer) game.get("GameScreen.instance.menuMode");
    }

    private static int cursor() {
        return ((short[]) game.get("GameScreen.instance.scene.menuData"))[2];
    }

    private static boolean musicPlays() {
        return (Boolean) game.call(game.get("GameScreen.soundManager"), "isPlaying");
    }

    private static int gameTime() {
        return (Integer) game.get("GameSystem.canvas.lastFrameTime");
    }

    /** Main menu rows: 35 play, 43 achievements, 44 options, 45 help, 24 exit. */
    private static void open(int row) {
        // The argument is compared with the cursor, so it is a row index: open(3) goes to the
        // fourth row and selects it.
        while (cursor() != row) {
            game.key(GameHarness.DOWN);
        }
        game.key(GameHarness.FIRE);
    }

    @Test
    public void hostPauseFreezesGameTimeAndMusicUntilResume() {
        assertTrue(game.waitFor(FrontEndTest::musicPlays, 3000));
        game.pause();
        assertTrue(game.waitFor(() -> (Boolean) game.get("GameScreen.instance.paused"), 2000));
        assertTrue((Boolean) game.get("SDKMIDlet.instance.suspended"));
        assertFalse(musicPlays());
        // The frame time is read only after the pause has taken effect; 600 ms later it must not
        // have moved.
        int frozen = gameTime();
        GameHarness.sleep(600);
        assertEquals(frozen, gameTime());

        // This is read before resume, so the wall time since then bounds how much game time may be
        // added; the 200 ms margin allows for the tick and for polling.
        long resumed = System.currentTimeMillis();
        game.resume();
        assertTrue(game.waitFor(() -> !(Boolean) game.get("GameScreen.instance.paused")
                && gameTime() > frozen && musicPlays(), 3000));
        // The paused time (600 ms and more) is not game time; one tick (25 ms) may fall before it.
        assertTrue(gameTime() - frozen <= System.currentTimeMillis() - resumed + 200);
    }

    @Test
    public void keysMoveTheMenuCursorSelectAndGoBack() {
        game.key(GameHarness.DOWN);
        assertEquals(1, cursor());
        // '8' moves down like DOWN, from row 1 to row 2; '2' and then UP each move up one, back to
        // row 0.
        game.key('8');
        assertEquals(2, cursor());
        game.key('2');
        game.key(GameHarness.UP);
        assertEquals(0, cursor());
        game.key(GameHarness.UP);
        assertEquals("wraps to the last row", 4, cursor());
        game.key(GameHarness.DOWN);
        game.key(GameHarness.DOWN);
        // '5' selects the row under the cursor, as FIRE does, and that row's screen is state 8.
        game.key('5');
        assertTrue(game.waitFor(() -> game.state() == 8, 3000));
        game.key(GameHarness.CLEAR);
        assertTrue(game.waitFor(() -> game.state() == 7, 3000));
        // Help: the right soft key carries "back" (action 4).
        open(3);
        assertTrue(game.waitFor(() -> menuMode() == 3, 2000));
        assertEquals(4, game.get("GameScreen.instance.leftAction"));
        game.key(GameHarness.SOFT2);
        assertTrue(game.waitFor(() -> menuMode() == -1, 3000));
    }

    @Test
    public void tapsSelectRowsDragsScrollAndCornersAreSoftKeys() {
        // Rows are touch areas 8.. at y = 145 + 27 * row; release on another row opens nothing.
        game.drag(120, 211, 120, 238);
        assertEquals(2, cursor());
        GameHarness.sleep(300);
        assertEquals(7, game.state());
        assertEquals(-1, menuMode());
        // 184 lies in row 1 (172 to 199), so this tap opens that row.
        game.tap(120, 184);
        assertTrue(game.waitFor(() -> game.state() == 8, 3000));
        game.softKey(4);
        assertTrue(game.waitFor(() -> game.state() == 7, 3000));
        // The help list (10 rows, 9 shown) scrolls one row per 30 px dragged.
        game.tap(120, 238);
        assertTrue(game.waitFor(() -> menuMode() == 3, 2000));
        // 100 px would be three rows, but with 10 rows and 9 shown the scroll offset (element 3 of
        // menuListC) can only reach 1.
        game.drag(100, 200, 100, 300);
        assertEquals(1, ((short[]) game.get("GameScreen.instance.menuListC"))[3]);
        game.softKey(4);
        assertTrue(game.waitFor(() -> menuMode() == -1, 3000));
    }

    @Test
    public void soundOptionStopsAndRestartsMusicAndFeedbackVibrates() {
        open(2);
        assertTrue(game.waitFor(() -> menuMode() == 0, 2000));
        game.key(GameHarness.FIRE);                                      // 63 sound: off
        assertTrue(game.waitFor(() -> !musicPlays(), 2000));
        assertFalse((Boolean) game.get("GameScreen.soundManager.enabled"));
        game.key(GameHarness.FIRE);                                      // on: the title music again
        assertTrue(game.waitFor(FrontEndTest::musicPlays, 3000));
        // Index 1 is the music that restarts when sound comes back on.
        assertEquals(1, game.get("GameScreen.soundManager.currentIndex"));
        Object channel = game.get("GameScreen.soundManager.channel");
        // Follows the child links to the node whose value is 2; its second part holds the MIDI
        // player's type.
        while ((Short) GameHarness.get(channel, "value") != 2) {
            channel = GameHarness.get(channel, "child");
        }
        assertEquals("audio/midi", GameHarness.get(channel, "second.mimeType"));

        // Counts the 400 vibrations already recorded, so that only new ones are compared below.
        int buzzes = Collections.frequency(game.vibrations(), 400);
        game.key(GameHarness.DOWN);
        game.key(GameHarness.FIRE);                                      // 65 feedback: off, then on
        assertTrue(game.waitFor(() -> !(Boolean) game.get("GameScreen.instance.soundOn"), 2000));
        // Turning feedback off adds no 400 vibration; turning it back on adds exactly one.
        assertEquals(buzzes, Collections.frequency(game.vibrations(), 400));
        game.key(GameHarness.FIRE);
        assertTrue(game.waitFor(() -> Collections.frequency(game.vibrations(), 400) == buzzes + 1, 2000));
        assertTrue((Boolean) game.get("GameScreen.instance.soundOn"));
        game.key(GameHarness.CLEAR);
        assertTrue(game.waitFor(() -> menuMode() == -1, 3000));
    }

    @Test
    public void aboutPageTextComesFromTheLanguagePackWithTheVersion() {
        // In this pack, text 35 reads "35", so the about page shows text 74 followed by the
        // version.
        assertEquals("35", game.call(game.get("GameScreen.instance"), "getText", 35).toString());
        open(3);
        assertTrue(game.waitFor(() -> menuMode() == 3, 2000));
        game.key(GameHarness.FIRE);                                      // 46 about
        assertTrue(game.waitFor(() -> menuMode() == 4, 2000));
        assertEquals("74 1.0.0", game.get("GameScreen.instance.currentText").toString());
        game.key(GameHarness.CLEAR);
        assertTrue(game.waitFor(() -> menuMode() == 3, 3000));
        game.key(GameHarness.CLEAR);
        assertTrue(game.waitFor(() -> menuMode() == -1, 3000));
        assertTrue(game.errors().isEmpty());
    }
}
