/*
 * Starts a game in mode 0 and walks each entry of the in-game menu in turn: resume, then pages 14,
 * 11 and 10 closed back to the board, then page 12, which returns to the main menu, and finally a
 * fresh game whose page 16 ends the MIDlet. Both helpers expect to be called from the board.
 */
package mobile;

import static mobile.Board.*;
import static mobile.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The in-game menu over the board and the pages it opens. */
public class PauseMenuTest {

    /**
     * Entry downs is reached by that many down presses from index 0; the equality check fails if
     * the list wraps or skips.
     */
    static void pauseAndChoose(int downs) {
        press(LEFT_SOFT);
        waitFor("the pause menu", () -> (Boolean) get("unnamed.Hud", "paused"));
        assertSame(get("unnamed.Hud", "pauseMenuItems"), get("unnamed.Hud", "currentMenu"));
        pressAll(DOWN, downs);
        assertEquals(downs, getInt("unnamed.Hud", "menuIndex"));
        press(FIRE);
    }

    /**
     * The board counts as back once the page is disabled and no selection is active.
     */
    static void close() {
        press(RIGHT_SOFT);
        waitFor("the board", () -> !pageEnabled() && !(Boolean) get("unnamed.Hud", "selecting"));
    }

    @Test
    public void pauseMenuResumesAndOpensItsPagesOverTheBoard() {
        startPlay(0);
        pauseAndChoose(0);
        assertFalse((Boolean) get("unnamed.Hud", "paused"));
        assertEquals(6, hudState());

        pauseAndChoose(1);
        open(14);
        assertTrue((Boolean) get("unnamed.Hud", "selecting"));
        assertEquals(3, engineState());
        waitFor("label 31 over the board", () -> count(0xE8A0A0, 72, 150, 96, 30) > 1000);
        close();

        pauseAndChoose(2);
        open(11);
        press(FIRE);
        // Fire turns music off, the left soft key turns it back on, and play's song 1 resumes.
        assertFalse((Boolean) get("mobile.MusicPlayer", "musicEnabled"));
        press(LEFT_SOFT);
        assertTrue((Boolean) get("mobile.MusicPlayer", "musicEnabled"));
        assertEquals(1, call("mobile.MusicPlayer", null, "getLoopingSong"));
        close();

        pauseAndChoose(3);
        open(10);
        Object list = call("mobile.InputMapper", get("unnamed.AppController", controller(), "game"), "getMenu");
        assertTrue(((java.util.Vector<?>) get("mobile.ScrollList", list, "items")).size() > 1);
        close();

        pauseAndChoose(4);
        open(12);
        press(FIRE);
        open(0);
        assertEquals(2, engineState());
        // the pages over the board marked an exit pending; leaving play ends it, so pages tick
        assertFalse((Boolean) get("unnamed.AppController", "suspendedInPlay"));
        assertEquals(0, call("mobile.MusicPlayer", null, "getLoopingSong"));

        playFromMainMenu(0);
        pauseAndChoose(5);
        open(16);
        press(FIRE);
        waitFor("the MIDlet destroyed", () -> !isRunning());
    }
}
