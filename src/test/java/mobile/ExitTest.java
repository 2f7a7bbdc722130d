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
        assertEquals(7, getInt("unnamed.Hud", "bonusC"));
        press(FIRE);
        open(13);
        press(FIRE);
        open(15);
        assertEquals("更多游戏", softKey(0));
        assertEquals("退出", softKey(1));
        press(FIRE);
        waitFor("the MIDlet destroyed", () -> !isRunning());
    }
}
