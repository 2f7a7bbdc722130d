package mobile;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless host, the way the device starts it, and reads its
 * state through the MIDlet's own class loader (the game's classes on the test class path are
 * other copies and are never used).
 */
public final class Emulator {

    // Key codes the canvas receives: the soft keys and the digits that GameScreen maps to
    // the directions and fire.
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Character literals are their key codes: '2' is 50, '5' is 53, the MIDP digit key codes.
     */
    public static final int UP = '2', LEFT = '4', FIRE = '5', RIGHT = '6', DOWN = '8';

    /**
     * Set by start(); every other helper reads through it, so start() must run first.
     */
    private static MIDlet midlet;

    private Emulator() {
    }

    /** Starts mobile.CMIDlet in a 240x320 device and waits until its canvas is shown. */
    public static void start() {
        // The game is loaded from target/classes by the emulator's own class loader, not from the
        // test class path.
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclasspath", "target/classes", "mobile.CMIDlet"});
        // Kept so isRunning() can tell when the emulator's current MIDlet is no longer this one.
        midlet = MIDletBridge.getCurrentMIDlet();
        // Reading the display fails with runtime exceptions until it exists; waitFor treats those
        // as not yet.
        waitFor("the game canvas", () -> current() != null && current().getClass().getName().equals("mobile.GameScreen"));
    }

    /** Starts the game and answers the music prompt with the given key, then waits for page 8. */
    public static void startToTitle(int answer) {
        start();
        waitFor("the music prompt", () -> splashPhase() == 24);
        press(answer);
        open(8);
    }

    /** Waits until the page is shown, its loads are done and its keys are read. */
    public static void open(int page) {
        // All four must hold in the same poll; the last 100 ms gives the game time after they hold
        // and before the test's next key.
        waitFor("page " + page, () -> page() == page && pageEnabled() && getInt("mobile.GameScreen", "g_LoadCount") == 0
                && !(Boolean) get("mobile.GameScreen", "g_Pause"));
        sleep(100);
    }

    public static boolean isRunning() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public static Displayable current() {
        DisplayAccess d = display();
        // Null while there is nothing to show; a missing MIDlet access throws from display()
        // instead, which waitFor also retries.
        return d == null ? null : d.getCurrent();
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        // Without this pause the next read could run before the game has handled the key.
        sleep(200);
    }

    public static void pressAll(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    public static void pointer(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        sleep(200);
    }

    public static Class<?> type(String name) {
        try {
            // Uses the MIDlet's loader because the test path's copies are separate classes with
            // their own statics. initialize is false, so a lookup never runs static initialisers
            // itself.
            return Class.forName(name, false, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of the game, static when owner is null. */
    public static Object get(String className, Object owner, String field) {
        try {
            Field f = type(className).getDeclaredField(field);
            f.setAccessible(true);
            // A null owner with an instance field throws NullPointerException, not caught here, so
            // it reaches the caller or waitFor.
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object get(String className, String field) {
        return get(className, null, field);
    }

    public static int getInt(String className, String field) {
        return ((Number) get(className, field)).intValue();
    }

    public static void set(String className, String field, Object value) {
        try {
            Field f = type(className).getDeclaredField(field);
            f.setAccessible(true);
            // Static fields only. Field.set unwraps the boxed value, so its type must fit the
            // field: an Integer fits an int field.
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object call(String className, Object owner, String method, Object... args) {
        try {
            for (Method m : type(className).getDeclaredMethods()) {
                // Matched by name and argument count only, so with two overloads of the same count
                // the first one getDeclaredMethods returns is called. Boxed arguments are
                // unwrapped: call(..., "getImageHeight", 66) passes int 66.
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner, args);
                }
            }
            // Also reached when the arity differs, so a wrong argument count reads as a missing
            // method.
            throw new NoSuchMethodException(method);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object controller() {
        return get("mobile.GameScreen", "controller");
    }

    /** AppController.state: 1 splash, 2 menus, 3 play. */
    public static int engineState() {
        return (Integer) get("unnamed.AppController", controller(), "state");
    }

    /** The page the InputMapper shows, -1 before the first. */
    public static int page() {
        Object c = controller();
        if (c == null) {
            return -1;
        }
        // -1 before the controller exists, so page waits can compare numbers from the first poll.
        return (Integer) get("mobile.InputMapper", get("unnamed.AppController", c, "game"), "state");
    }

    public static boolean pageEnabled() {
        return (Boolean) get("mobile.InputMapper", get("unnamed.AppController", controller(), "game"), "enabled");
    }

    public static int splashPhase() {
        Object c = controller();
        Object splash = c == null ? null : get("unnamed.AppController", c, "splash");
        // -1 both with no controller and no splash screen.
        return splash == null ? -1 : (Integer) get("unnamed.SplashScreen", splash, "phase");
    }

    /** The soft-key label the frame loop last drew on side 0 (left) or 1 (right). */
    public static String softKey(int side) {
        // An entry is null when the frame loop draws no label on that side.
        return ((String[]) get("mobile.GameScreen", "m_strSoft2"))[side];
    }

    /** The device screen as the emulator last drew it, one RGB int a pixel, 240 wide. */
    public static int[] screen() {
        try {
            // Reaches into the emulator's private display context. The casts below hold only for
            // the J2SE device and are not caught.
            Object deviceDisplay = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
            Field context = deviceDisplay.getClass().getDeclaredField("context");
            context.setAccessible(true);
            org.microemu.EmulatorContext c = (org.microemu.EmulatorContext) context.get(deviceDisplay);
            java.awt.image.BufferedImage image = (java.awt.image.BufferedImage)
                    ((org.microemu.device.j2se.J2SEMutableImage) c.getDisplayComponent().getDisplayImage()).getImage();
            // Scan width 240, so pixel (x, y) is at index y * 240 + x; the whole screen is 76800
            // ints.
            return image.getRGB(0, 0, 240, 320, null, 0, 240);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the screen to a PNG file, to look at when a test fails. */
    public static void dump(String file) {
        int[] pixels = screen();
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 240, 320, pixels, 0, 240);
        try {
            javax.imageio.ImageIO.write(image, "png", new java.io.File(file));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface Pixel {
        boolean matches(int rgb);
    }

    /** Text is drawn smoothed, so its pixels are told by their hue rather than an exact colour. */
    public static final Pixel RED_TEXT = rgb -> (rgb >> 16 & 0xFF) > 0x80 && (rgb >> 8 & 0xFF) < 0x40 && (rgb & 0xFF) < 0x40;
    /**
     * Grey smoothing of white text still matches as long as all channels are equal and above 0x80:
     * 0x9A9A9A matches, 0x9A9A99 does not.
     */
    public static final Pixel WHITE_TEXT = rgb -> (rgb >> 16 & 0xFF) > 0x80 && (rgb >> 16 & 0xFF) == (rgb >> 8 & 0xFF) && (rgb >> 8 & 0xFF) == (rgb & 0xFF);

    /** How many pixels of the given colour lie in the rectangle. */
    public static int count(int colour, int x, int y, int w, int h) {
        // An exact match on the low 24 bits: alpha is masked off before comparing.
        return count(rgb -> rgb == colour, x, y, w, h);
    }

    public static int count(Pixel pixel, int x, int y, int w, int h) {
        // One snapshot per count, so a rectangle is never read across two frames.
        int[] pixels = screen();
        int n = 0;
        for (int row = y; row < y + h; row++) {
            for (int col = x; col < x + w; col++) {
                // The mask drops alpha so constants such as 0x303060 equal opaque pixels. The
                // rectangle must lie inside 240x320; outside, the index throws, and inside waitFor
                // that shows only as a timeout.
                if (pixel.matches(pixels[row * 240 + col] & 0xFFFFFF)) {
                    n++;
                }
            }
        }
        return n;
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition condition) {
        // Default wait of 20 seconds.
        waitFor(what, 20000, condition);
    }

    public static void waitFor(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (AssertionError failed) {
                // A failed assertion inside a condition ends the wait at once; other runtime
                // exceptions mean the state is not ready.
                throw failed;
            } catch (RuntimeException notYet) {
                // the state is not there yet
            }
            // The deadline is checked after the condition, so even a zero wait tests it once. The
            // screen is saved before failing.
            if (System.currentTimeMillis() > end) {
                dump("target/timeout.png");
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(30);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the sleep then ends early.
            Thread.currentThread().interrupt();
        }
    }
}
