import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class FinalStageTest {
    @Test
    public void finalStageClearedThenEndingThenMainMenu() {
        Phone.start();
        Phone.waitScreen(30);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(29);
        // a saved game past the fifth band's last stage: the final stage, band 4 (lives at the cap,
        // so that the vehicles falling on the paddle do not end the game)
        GameScreen.stage = 35;
        GameScreen.selectedBand = 4;
        GameScreen.lives = 99;
        Phone.press(Phone.FIRE); // Continue
        Phone.waitScreen(15);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(16);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(14);
        for (int i = 0; i < 8; i++) {
            Object[] vehicle = GameScreen.vehicles[i / 4][i % 4];
            assertNotNull(vehicle);
            ((int[]) vehicle[4])[1] = 1; // one hit each instead of 3, to keep the test short
        }
        play(120000);
        Phone.waitScreen(18);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(6);
        assertTrue(GameScreen.gameCompleted);
        assertEquals(1, GameScreen.pageType);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(29);
        assertNull(GameScreen.frameBuffer);
        assertEquals(35, GameScreen.stage);
    }

    /** Plays as a user: FIRE launches a held ball, LEFT/RIGHT keep the paddle under the ball. */
    private static void play(long ms) {
        long end = System.currentTimeMillis() + ms;
        int held = 0;
        while (GameScreen.currentScreen == 14 && System.currentTimeMillis() < end) {
            Object[] ball = GameScreen.balls[0];
            int want = 0;
            if (ball != null && ((boolean[]) ball[2])[3]) {
                Phone.press(Phone.FIRE);
            } else if (ball != null) {
                int dx = ((int[]) ball[0])[0] - ((int[]) GameScreen.player[0])[0];
                want = dx > 512 ? Phone.RIGHT : dx < -512 ? Phone.LEFT : 0;
            }
            if (want != held) {
                if (held != 0) {
                    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(held);
                }
                if (want != 0) {
                    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(want);
                }
                held = want;
            }
            Phone.sleep(20);
        }
        if (held != 0) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(held);
        }
    }
}
