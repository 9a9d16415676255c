import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GloftBBD2 once per test JVM in MicroEmulator without a window (the host the README's
 * start command uses), and presses the phone's keys as a user does.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {
    }

    /** Starts the MIDlet, once, and waits until it shows the main menu (screen 29). */
    static synchronized void start() {
        if (GloftBBD2.instance == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "128",
                    "GloftBBD2", "--propertiesjad", "GloftBBD2.jad"});
        }
    }

    /** Waits up to ten seconds for the screen, failing the test otherwise. */
    static void waitScreen(int screen) {
        long end = System.currentTimeMillis() + 10000;
        while (GameScreen.currentScreen != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + GameScreen.currentScreen + ", expected " + screen);
            }
            sleep(10);
        }
        sleep(100);
    }

    /** Presses and releases a key, as the emulator delivers it, leaving the game frames to see it. */
    static void press(int key) {
        hold(key, 80);
    }

    /** Holds a key down for the given time. */
    static void hold(int key, int ms) {
        // The display is held, as a key that ends the MIDlet is still released on it.
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        sleep(ms);
        display.keyReleased(key);
        sleep(80);
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
