/*
 * Checks that three option switches flipped in the options menu are written to record 1 of the
 * "DataStore" store and come back after a restart. The harness belongs to the instance and is
 * stopped after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** J8: option switches are saved in RecordStore "DataStore" and read back after a restart. */
public class SettingsTest {
    /**
     * Per instance, so each test gets a fresh game that end() stops.
     */
    private final GameHarness game = new GameHarness();

    @After
    public void end() {
        game.stop();
    }

    private boolean flag(String name) {
        return (Boolean) game.get("GameScreen.instance." + name);
    }

    @Test
    public void optionSwitchesSurviveARestart() {
        game.start(true);
        game.toMainMenu(false);
        // After toMainMenu(false) the sound manager is expected to be off.
        assertFalse((Boolean) game.get("GameScreen.soundManager.enabled"));
        game.key(GameHarness.DOWN);
        game.key(GameHarness.DOWN);
        game.key(GameHarness.FIRE);                                  // options: 63 65 66 67 68 3 70
        assertTrue(game.waitFor(() -> (Integer) game.get("GameScreen.instance.menuMode") == 0, 2000));
        String[] toggled = {"vibrationOn", "musicOn", "helpOn"};     // 66, 67, 68
        // This moves the cursor from 63 to 65. Each loop pass then steps down once more and
        // toggles 66, 67 and 68 in turn.
        game.key(GameHarness.DOWN);
        for (String name : toggled) {
            boolean before = flag(name);
            game.key(GameHarness.DOWN);
            game.key(GameHarness.FIRE);
            assertTrue(name, game.waitFor(() -> flag(name) != before, 2000));
        }
        // Entry 0 of record 1: tag 0, length, then int 86, int 3, soundOn, vibrationOn, musicOn, helpOn.
        byte[] saved = {0, 0, 0, 86, 0, 0, 0, 3, 1, 0, 0, 1};
        // Bytes 3 to 14 of the record are compared, and the test waits because the write may lag
        // the toggle.
        assertTrue(game.waitFor(() -> Arrays.equals(saved, Arrays.copyOfRange(game.record("DataStore", 1), 3, 15)), 2000));

        // The checks below hold only if restart keeps the record store.
        game.restart();
        assertTrue(flag("soundOn"));
        assertFalse(flag("vibrationOn"));
        assertFalse(flag("musicOn"));
        assertTrue(flag("helpOn"));
        // Master sound (63) is not saved: the prompt comes again.
        assertEquals(5, game.state());
        assertTrue(game.errors().isEmpty());
    }
}
