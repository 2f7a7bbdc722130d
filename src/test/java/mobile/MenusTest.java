package mobile;

import static mobile.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Walks the menus from the title page with the keys a player uses, one job a step. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    /**
     * One emulator run serves every test. Each test must end on page 0, and the name order fixes
     * the a_, b_ run order.
     */
    @BeforeClass
    public static void toTitle() {
        startToTitle(FIRE);
    }

    static int mainMenuChoice() {
        return getInt("unnamed.Hud", "mainMenuChoice");
    }

    /**
     * Moves the main menu choice to item with right presses and fires it. The main menu has six
     * items, so one round of presses reaches any of them; past that the menu is not shown.
     */
    static void choose(int item) {
        for (int presses = 0; mainMenuChoice() != item; presses++) {
            assertTrue("main menu item " + item + " not reached, the choice is " + mainMenuChoice() + " on page " + page(), presses < 6);
            press(RIGHT);
        }
        press(FIRE);
    }

    @Test
    public void a_anyKeyOnTheTitleOpensTheMainMenuWithItsSong() {
        // Any key opens the menu; UP is used here.
        press(UP);
        open(0);
        assertEquals(0, call("mobile.MusicPlayer", null, "getLoopingSong"));
    }

    @Test
    public void b_leftAndRightSkipItemsOneAndTwoAndWrap() {
        // Seven presses pass the six items and show the wrap: right from 0 goes to 3, so items 1
        // and 2 are never chosen.
        int[] seen = new int[7];
        for (int i = 0; i < 7; i++) {
            press(RIGHT);
            seen[i] = mainMenuChoice();
        }
        assertArrayEquals(new int[] {3, 4, 5, 6, 7, 0, 3}, seen);
        // From 3, left goes to 0 and then wraps to 7.
        press(LEFT);
        press(LEFT);
        assertEquals(7, mainMenuChoice());
        // the drawn label is the row of image 66 that mainMenuChoice picks
        int rowHeight = (Integer) call("mobile.GameScreen", null, "getImageHeight", 66) / 8;
        assertEquals(16, rowHeight);
    }

    @Test
    public void c_musicPanelTogglesMusicAndGoesBack() {
        choose(3);
        open(4);
        assertEquals("确定", softKey(0));
        assertEquals("返回", softKey(1));
        press(FIRE);
        // Fire turns music off; the left soft key turns it back on with song 0 looping.
        assertFalse((Boolean) get("mobile.MusicPlayer", "musicEnabled"));
        press(LEFT_SOFT);
        assertTrue((Boolean) get("mobile.MusicPlayer", "musicEnabled"));
        assertEquals(0, call("mobile.MusicPlayer", null, "getLoopingSong"));
        press(RIGHT_SOFT);
        open(0);
    }

    @Test
    public void d_textPagesListTheirTextAndScroll() {
        // Each pair is the menu item and the page it opens. Only page 3 is scrolled.
        int[][] pages = {{4, 3}, {5, 5}, {6, 6}};
        for (int[] p : pages) {
            choose(p[0]);
            open(p[1]);
            Object list = call("mobile.InputMapper", get("unnamed.AppController", controller(), "game"), "getMenu");
            assertTrue(((java.util.Vector<?>) get("mobile.ScrollList", list, "items")).size() > 3);
            assertNull(softKey(0));
            assertEquals("返回", softKey(1));
            if (p[1] == 3) {
                // the help text is longer than the screen: down scrolls it, up scrolls back
                press(DOWN);
                // A second down and then an up must land back on the offset the first down gave.
                assertEquals(14, get("mobile.ScrollList", list, "scrollOffset"));
                press(DOWN);
                press(UP);
                assertEquals(14, get("mobile.ScrollList", list, "scrollOffset"));
            }
            press(RIGHT_SOFT);
            open(0);
        }
    }

    @Test
    public void e_exitQuestionGoesBackWithTheRightSoftKey() {
        choose(7);
        open(13);
        assertEquals("确定", softKey(0));
        press(RIGHT_SOFT);
        open(0);
    }

    @Test
    public void f_modeAndSideMenusBeforePlay() {
        choose(0);
        open(1);
        // Two mode items: a down from 1 wraps to 0, and an up from 0 gives mode 1.
        assertSame(get("unnamed.Hud", "modeMenuItems"), get("unnamed.Hud", "currentMenu"));
        press(DOWN);
        assertEquals(1, getInt("unnamed.Hud", "menuIndex"));
        press(DOWN);
        assertEquals(0, getInt("unnamed.Hud", "menuIndex"));
        press(UP);
        press(FIRE);
        open(2);
        assertEquals(1, getInt("unnamed.Hud", "playerMode"));
        assertEquals(0, getInt("unnamed.Hud", "playerSide"));
        // Right from side 0 gives 1, and two lefts from 1 wrap to 3.
        press(RIGHT);
        assertEquals(1, getInt("unnamed.Hud", "playerSide"));
        press(LEFT);
        press(LEFT);
        assertEquals(3, getInt("unnamed.Hud", "playerSide"));
        // Each right soft press goes back one page: 2, then 1, then 0.
        press(RIGHT_SOFT);
        open(1);
        press(RIGHT_SOFT);
        open(0);
    }

    @Test
    public void g_touchZonesActAsTheSoftKeys() {
        // a tap the help page has no use for: once lifted, no key stays held
        choose(4);
        open(3);
        // Taps along the bottom rows: x 20 is the left zone, 120 the middle, 220 the right, which
        // goes back.
        pointer(20, 310);
        assertFalse((Boolean) call("mobile.GameScreen", null, "hasKeyInput"));
        pointer(220, 310);
        open(0);
        choose(3);
        open(4);
        pointer(20, 310);
        assertFalse((Boolean) get("mobile.MusicPlayer", "musicEnabled"));
        // The middle zone leaves the music setting as it is.
        pointer(120, 310);
        assertFalse((Boolean) get("mobile.MusicPlayer", "musicEnabled"));
        pointer(220, 310);
        open(0);
    }

    @Test
    public void h_okAndBackAreDrawnAsIconsOtherLabelsAsText() {
        choose(3);
        open(4);
        // the soft-key plate (image 20) in both bottom corners, with labels 19 and 20 on it
        waitFor("the icons", () -> count(0x303060, 0, 303, 40, 17) > 100 && count(0x303060, 200, 303, 40, 17) > 100
                && count(0xA0E8A0, 0, 303, 40, 17) > 20 && count(0xA0E8A0, 200, 303, 40, 17) > 20);
        press(RIGHT_SOFT);
        open(0);
    }

    @Test
    public void i_keysWithoutMappingChangeNothing() {
        int choice = mainMenuChoice();
        press(RIGHT_SOFT);
        // Neither the right soft key on page 0 nor '9' is mapped, so page and choice stay.
        press('9');
        sleep(200);
        assertEquals(0, page());
        assertEquals(choice, mainMenuChoice());
    }

    @Test
    public void j_loadingDrawsTheLoadingGraphicAndText() {
        choose(0);
        open(1);
        press(FIRE);
        open(2);
        // what the loading painter draws, loaded before the loads are held up
        call("mobile.GameScreen", null, "getAnimation", 18);
        call("mobile.GameScreen", null, "getImage", 13);
        Object loaded = get("mobile.GameScreen", "loadedFiles");
        // The lock must be released once the screen is checked, or play never starts.
        synchronized (loaded) {
            // fire starts play, whose loads wait here until the loading screen has been drawn
            display().keyPressed(FIRE);
            display().keyReleased(FIRE);
            waitFor("the loading screen", () -> count(0xC0C0C0, 60, 120, 120, 80) > 50
                    && count(WHITE_TEXT, 60, 140, 120, 60) > 20 && count(0, 0, 0, 240, 100) == 24000);
        }
        waitFor("play", () -> engineState() == 3);
    }
}
