/*
 * Reaches page 15 through the exit question with the left soft key, then presses the left soft key
 * again while standard output goes to a buffer, so the test can check that the request path was
 * printed before the MIDlet ended.
 */
package mobile;

import static mobile.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MoreGamesTest {

    @Test
    public void moreGamesAsksThePlatformForItsAddressThenExits() {
        startToTitle(RIGHT_SOFT);
        press(FIRE);
        open(0);
        press(LEFT);
        press(FIRE);
        open(13);
        press(LEFT_SOFT);
        open(15);
        PrintStream console = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            press(LEFT_SOFT);
            waitFor("the MIDlet destroyed", () -> !isRunning());
        } finally {
            // Restored in finally so a timeout does not leave output captured.
            System.setOut(console);
        }
        // the headless device refuses the request, the game exits all the same
        assertTrue(seen.toString(), seen.toString().contains("gamecms/go/jpgd"));
    }
}
