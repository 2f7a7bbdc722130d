/*
 * Drives the debug log screen: three lines are logged through the static log method, star opens
 * the log form, and its commands are then fired in turn. Each command acts on whatever displayable
 * is current, so the steps only work in this order.
 */
package mobile;

import static mobile.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class DebugLogTest {

    static Object screen() {
        return get("mobile.DebugLog", "screen");
    }

    static void command(String name) {
        // Looks up the named Command field on the screen object and hands it to commandAction with
        // the current displayable; the pause lets the MIDlet react before the form is read.
        display().commandAction((Command) get("mobile.DebugLog", screen(), name), current());
        sleep(100);
    }

    static String shown() {
        Form form = (Form) current();
        // An empty form reads as an empty string instead of failing on get(0).
        return form.size() == 0 ? "" : ((StringItem) form.get(0)).getText();
    }

    @Test
    public void starKeyOpensTheLogScreenAndItsCommandsWork() {
        startToTitle(FIRE);
        for (String line : new String[] {"load tables", "play song", "other line"}) {
            call("mobile.DebugLog", null, "log", line);
        }
        press('*');
        waitFor("the log screen", () -> current() instanceof Form);
        command("showCommand");
        assertTrue(shown().contains("load tables") && shown().contains("play song") && shown().contains("other line"));

        command("filterCommand");
        waitFor("the filter box", () -> current() instanceof TextBox);
        ((TextBox) current()).setString("?load, -play");
        command("applyCommand");
        waitFor("the log screen again", () -> current() instanceof Form);
        command("showCommand");
        assertTrue(shown().contains("load tables"));
        assertFalse(shown().contains("play song") || shown().contains("other line"));

        command("clearRmsCommand");
        assertEquals("Debug log in RMS cleared!", shown());
        command("clearCommand");
        command("showCommand");
        assertEquals("", shown().trim());

        command("exitCommand");
        waitFor("the game", () -> current().getClass().getName().equals("mobile.GameScreen"));
        waitFor("the continue screen", () -> count(WHITE_TEXT, 80, 150, 80, 30) > 10);
        press(FIRE);
        press(FIRE);
        open(0);
    }
}
