import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;

/** The campaign's jobs, each driven with the phone's keys from the main menu. */
public class CampaignTest {

    /**
     * Presses the key until its effect shows: the game's frame loop and the key events change its
     * held-key bits unsynchronized, so now and then a press is lost.
     */
    static void tap(int key, BooleanSupplier done) {
        for (int i = 0; i < 3 && !done.getAsBoolean(); i++) {
            Phone.press(key);
        }
        assertTrue("key " + key + " on screen " + GameScreen.currentScreen, done.getAsBoolean());
    }

    /** Presses the key until the game leaves the screen it is on. */
    static void leave(int key) {
        int screen = GameScreen.currentScreen;
        tap(key, () -> GameScreen.currentScreen != screen);
    }

    /** From wherever the last test left the game, back to the main menu with the keys. */
    static void home() {
        Phone.start();
        for (int i = 0; i < 40 && GameScreen.currentScreen != 29; i++) {
            switch (GameScreen.currentScreen) {
                case 14:
                    Phone.press(Phone.SOFT_LEFT);
                    break;
                case 24:
                    // Pause menu: Quit, then yes.
                    if (GameScreen.currentMenu == GameScreen.pauseMenu && GameScreen.menuCursor != 3) {
                        Phone.press(GameScreen.menuCursor < 3 ? Phone.RIGHT : Phone.LEFT);
                    } else if (GameScreen.currentMenu == GameScreen.noticeMenu && GameScreen.menuCursor != 1) {
                        Phone.press(Phone.LEFT);
                    } else {
                        Phone.press(Phone.FIRE);
                    }
                    break;
                case 0:
                case 1:
                case 13:
                    Phone.sleep(200);
                    break;
                default:
                    Phone.press(Phone.FIRE);
            }
        }
        Phone.waitScreen(29);
    }

    /** Main menu, Play, the band select's band, then through the intro and panel into play. */
    static void play() {
        home();
        tap(Phone.UP, () -> GameScreen.menuCursor == 1);
        leave(Phone.FIRE);
        Phone.waitScreen(26);
        leave(Phone.FIRE);
        Phone.waitScreen(GameScreen.stage % 7 == 0 ? 15 : 16);
        if (GameScreen.currentScreen == 15) {
            leave(Phone.FIRE);
            Phone.waitScreen(16);
        }
        leave(Phone.FIRE);
        Phone.waitScreen(14);
    }

    /** FIRE in play until the held ball is launched. */
    static void launch() {
        tap(Phone.FIRE, () -> !((boolean[]) GameScreen.balls[0][2])[3]);
    }

    /** Holds the game's frames (as while the canvas is hidden) so its state can be read and set. */
    static void freeze() {
        GameScreen.isHidden = true;
        Phone.sleep(100);
    }

    static void thaw() {
        GameScreen.isHidden = false;
    }

    /** Calls one of GameScreen's own static members by name. */
    static Object call(String name, Object... args) {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (IllegalArgumentException e) {
                    continue;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no " + name);
    }

    static int[] ints(Object[] record) {
        return (int[]) record[0];
    }

    /** The blocks still on the stage. */
    static int blocks() {
        int n = 0;
        for (int i = 0; i < GameScreen.actorCount; i++) {
            n += GameScreen.actors[i] != null ? 1 : 0;
        }
        return n;
    }

    /** Waits up to five seconds for the condition. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Phone.sleep(10);
        }
    }

    /** Sends the ball below the paddle, falling. */
    static void drop(Object[] ball) {
        ints(ball)[1] = ints(ball)[14] = 33000 + ints(ball)[5];
        ints(ball)[3] = 1000;
    }

    @Test
    public void playGoesFromBandSelectThroughIntroAndPanelIntoPlay() {
        home();
        tap(Phone.UP, () -> GameScreen.menuCursor == 1);
        leave(Phone.FIRE);
        Phone.waitScreen(26);
        // Only unlocked bands can be chosen.
        int band = GameScreen.selectedBand;
        Phone.press(Phone.RIGHT);
        assertEquals(band, GameScreen.selectedBand);
        leave(Phone.FIRE);
        Phone.waitScreen(15);
        assertEquals(new String((byte[]) call("readString", 89 + band)), GameScreen.introText);
        leave(Phone.FIRE);
        Phone.waitScreen(16);
        leave(Phone.FIRE);
        Phone.waitScreen(14);
        assertEquals(band * 7, GameScreen.stage);
        assertTrue(((boolean[]) GameScreen.balls[0][2])[3]);
    }

    @Test
    public void paddleMovesFireLaunchesAndStartsTheClockAndBlocksBreakForMoney() {
        play();
        int x = ints(GameScreen.player)[0];
        tap(Phone.LEFT, () -> ints(GameScreen.player)[0] < x);
        long time = GameScreen.timeLeft;
        long money = GameScreen.money;
        int blocks = blocks();
        launch();
        long end = System.currentTimeMillis() + 8000;
        while (blocks() == blocks && System.currentTimeMillis() < end) {
            Phone.sleep(20);
        }
        assertTrue(GameScreen.timeLeft < time);
        assertTrue(blocks() < blocks);
        assertTrue(GameScreen.money > money);
        assertEquals(0, (GameScreen.money - money) % 300);
    }

    @Test
    public void aWideDropFallsFromItsBrokenBlockAndWidensThePaddleWhenCaught() {
        play();
        launch();
        freeze();
        int width = ints(GameScreen.player)[9];
        for (int i = 0; i < GameScreen.actorCount; i++) {
            if (GameScreen.actors[i] != null && ((int[]) GameScreen.actors[i][3])[0] == 2) {
                call("damageBlock", i, false, null, 1000, 0);
                break;
            }
        }
        thaw();
        await(() -> GameScreen.dropCount > 0);
        assertEquals(2, ((int[]) GameScreen.drops[0][4])[0]);
        // The paddle is steered under the falling drop until it catches it (drops wait while a
        // new ball is held).
        long end = System.currentTimeMillis() + 10000;
        while (GameScreen.dropCount > 0 && System.currentTimeMillis() < end) {
            int dx = ints(GameScreen.drops[0])[0] - ints(GameScreen.player)[0];
            if (((boolean[]) GameScreen.balls[0][2])[3]) {
                Phone.press(Phone.FIRE);
            } else if (Math.abs(dx) > 1024) {
                Phone.hold(dx < 0 ? Phone.LEFT : Phone.RIGHT, 10);
            } else {
                Phone.sleep(10);
            }
        }
        assertEquals(width + 1, ints(GameScreen.player)[9]);
    }

    @Test
    public void theLastBallLostCostsALifeAndNoLivesLeftOffersAPaidRetry() {
        play();
        launch();
        freeze();
        byte lives = GameScreen.lives;
        GameScreen.money = 30000;
        drop(GameScreen.balls[0]);
        thaw();
        await(() -> GameScreen.lives != lives && GameScreen.ballCount == 1);
        assertEquals(lives - 1, GameScreen.lives);
        assertEquals(29000, GameScreen.money);
        assertEquals(1, GameScreen.ballCount);
        assertTrue(((boolean[]) GameScreen.balls[0][2])[3]);
        // The last life: game over costs 10000 more and offers retry or band select.
        GameScreen.lives = 1;
        launch();
        freeze();
        drop(GameScreen.balls[0]);
        thaw();
        Phone.waitScreen(24);
        assertTrue(GameScreen.currentMenu == GameScreen.gameOverMenu);
        assertEquals(18000, GameScreen.money);
        tap(Phone.LEFT, () -> GameScreen.menuCursor == 1);
        leave(Phone.FIRE);
        Phone.waitScreen(GameScreen.stage % 7 == 0 ? 15 : 16);
        assertEquals(10, GameScreen.lives);
    }

    @Test
    public void lastBlockClearedTalliesIntoMoneyAndOpensTheNextStage() {
        play();
        int stage = GameScreen.stage;
        byte lives = GameScreen.lives;
        launch();
        freeze();
        // Leaves one block: the others are broken as hits break them.
        int last = -1;
        for (int i = 0; i < GameScreen.actorCount; i++) {
            if (GameScreen.actors[i] != null) {
                if (last >= 0) {
                    call("damageBlock", last, false, null, 1000, 0);
                }
                last = i;
            }
        }
        // The ball rises just under the last block.
        Object[] ball = GameScreen.balls[0];
        int[] block = ints(GameScreen.actors[last]);
        ints(ball)[0] = ints(ball)[13] = (block[5] * 4 + 8) << 8;
        ints(ball)[1] = ints(ball)[14] = (block[6] * 4 + 24) << 8;
        ints(ball)[2] = 0;
        ints(ball)[3] = -1000;
        thaw();
        Phone.waitScreen(18);
        // Time left pays 100 a 10 s, each ball still in play 1000, each drop still falling 300.
        freeze();
        long tally = GameScreen.money + GameScreen.timeLeft / 10000 * 100 + GameScreen.ballCount * 1000
                + GameScreen.dropCount * 300;
        assertTrue(GameScreen.dropCount > 0);
        thaw();
        leave(Phone.FIRE);
        assertEquals(tally, GameScreen.money);
        Phone.waitScreen(16);
        leave(Phone.FIRE);
        Phone.waitScreen(14);
        assertEquals(stage + 1, GameScreen.stage);
        assertEquals(lives, GameScreen.lives);
        assertEquals(0, GameScreen.dropCount);
    }

    @Test
    public void leftSoftKeyOrHidingPausesWithResumeSoundQuitAndExit() {
        play();
        leave(Phone.SOFT_LEFT);
        Phone.waitScreen(24);
        assertTrue(GameScreen.currentMenu == GameScreen.pauseMenu);
        boolean sound = GameScreen.soundEnabled;
        tap(Phone.RIGHT, () -> GameScreen.menuCursor == 2);
        tap(Phone.FIRE, () -> GameScreen.soundEnabled != sound);
        tap(Phone.LEFT, () -> GameScreen.menuCursor == 1);
        leave(Phone.FIRE);
        Phone.waitScreen(14);
        // Another screen hides the canvas: the pause menu waits when it comes back.
        Display display = Display.getDisplay(GloftBBD2.instance);
        display.setCurrent(new Form("call"));
        Phone.waitScreen(24);
        display.setCurrent(GloftBBD2.gameScreen);
        Phone.sleep(200);
        assertTrue(GameScreen.currentMenu == GameScreen.pauseMenu);
        // Exit asks first; no goes back to the pause menu.
        tap(Phone.LEFT, () -> GameScreen.menuCursor == 4);
        tap(Phone.FIRE, () -> GameScreen.currentMenu == GameScreen.questionMenu);
        tap(Phone.FIRE, () -> GameScreen.currentMenu == GameScreen.pauseMenu);
        // Quit asks first; yes goes to the main menu.
        tap(Phone.LEFT, () -> GameScreen.menuCursor == 3);
        tap(Phone.FIRE, () -> GameScreen.currentMenu == GameScreen.noticeMenu);
        tap(Phone.LEFT, () -> GameScreen.menuCursor == 1);
        leave(Phone.FIRE);
        Phone.waitScreen(29);
    }
}
