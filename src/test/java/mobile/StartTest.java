/*
 * Plays the game's start in the emulator as one session. The methods run in name order, and each
 * relies on the screen, engine and music state left by the one before, so running one alone or
 * renaming one breaks the chain.
 */
package mobile;

import static mobile.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start as a player sees it: splash, music prompt (yes), title, background and back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void a_splashAsksWhetherToTurnMusicOn() {
        start();
        waitFor("the music prompt", () -> splashPhase() == 24);
        assertEquals(1, engineState());
        // the prompt's two soft-key boxes in the bottom corners
        waitFor("the prompt drawn", () -> count(1192779, 0, 280, 30, 40) > 0 && count(1192779, 210, 280, 30, 40) > 0);
    }

    @Test
    public void b_fireAnswersYesAndTheLogosLeadToTheTitle() {
        press(FIRE);
        // Answering yes turns music on and loads song slot 2 to play once.
        assertTrue((Boolean) get("mobile.MusicPlayer", "musicEnabled"));
        assertNotNull(((byte[][]) get("mobile.MusicPlayer", "songs"))[2]);
        assertEquals(1, getInt("mobile.MusicPlayer", "remainingLoops"));
        waitFor("the title page", () -> page() == 8);
        assertEquals(2, engineState());
        assertEquals("按任意键开始", call("mobile.GameScreen", null, "getString", 39));
        // string 39 in red, 50 pixels above the bottom
        waitFor("string 39 drawn", () -> count(RED_TEXT, 60, 260, 120, 30) > 10);
    }

    @Test
    public void c_backgroundSuspendsAndAKeyResumesTheLoopingSong() {
        press(DOWN);
        waitFor("the main menu", () -> page() == 0);
        assertEquals(0, call("mobile.MusicPlayer", null, "getLoopingSong"));
        // Kept so that the same game screen can be shown again after the suspend.
        Displayable game = current();
        // Showing another displayable takes the screen away from the game, and that is what
        // triggers the suspend.
        display().setCurrent(new Form("elsewhere"));
        waitFor("the suspend", () -> (Boolean) get("mobile.GameScreen", "g_SusPlaySet"));
        // While the game is suspended no song loops, and this stays so after the return until a
        // key is pressed.
        assertEquals(-1, call("mobile.MusicPlayer", null, "getLoopingSong"));
        display().setCurrent(game);
        // 240 by 100 is 24000 pixels, so the whole top band must be colour 0.
        waitFor("the continue screen", () -> count(WHITE_TEXT, 80, 150, 80, 30) > 10 && count(0, 0, 0, 240, 100) == 24000);
        assertEquals(-1, call("mobile.MusicPlayer", null, "getLoopingSong"));
        press(RIGHT);
        waitFor("the song again", () -> ((Integer) call("mobile.MusicPlayer", null, "getLoopingSong")) == 0);
        assertFalse((Boolean) get("mobile.GameScreen", "m_bOpend"));
        // the key only dismissed the screen
        assertEquals(0, getInt("unnamed.Hud", "mainMenuChoice"));
    }
}
