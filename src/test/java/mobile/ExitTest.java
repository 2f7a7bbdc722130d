/*
 * From the main menu, one left press wraps the choice to 7, fire opens page 13 and fire again page
 * 15, whose two soft keys carry text labels; fire there ends the MIDlet, seen as isRunning turning
 * false.
 */
package mobile;

import static mobile.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {

    @Test
    public void fireOnTheExitQuestionThenOnItsLastPageEndsTheMidlet() {
        startToTitle(FIRE);
        press(FIRE);
        open(0);
        pressAll(LEFT, 1);
        assertEquals(7, getInt("unnamed.Hud", "mainMenuChoice"));
        press(FIRE);
        open(13);
        press(FIRE);
        open(15);
        assertEquals("更多游戏", softKey(0));
        assertEquals("退出", softKey(1));
        // labels other than OK and back are drawn as text, without the soft-key plate
        waitFor("the text labels", () -> count(WHITE_TEXT, 0, 300, 60, 20) > 10 && count(WHITE_TEXT, 180, 300, 60, 20) > 10
                && count(0x303060, 0, 300, 240, 20) == 0);
        press(FIRE);
        waitFor("the MIDlet destroyed", () -> !isRunning());
    }
}
