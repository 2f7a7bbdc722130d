/*
 * Answering the music prompt with the right soft key leaves music disabled, so the main menu loops
 * no song and getLoopingSong reads -1.
 */
package mobile;

import static mobile.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MusicPromptTest {

    @Test
    public void rightSoftKeyAnswersNoAndMusicStaysOff() {
        startToTitle(RIGHT_SOFT);
        assertFalse((Boolean) get("mobile.MusicPlayer", "musicEnabled"));
        press(FIRE);
        waitFor("the main menu", () -> page() == 0);
        assertEquals(-1, call("mobile.MusicPlayer", null, "getLoopingSong"));
    }
}
