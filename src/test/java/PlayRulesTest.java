import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules play rests on. The game is taken into play with the keys once; then its frame loop is
 * held (as while the canvas is hidden) and each test steps GameScreen's own frames and members.
 */
public class PlayRulesTest {
    static Graphics g;

    @BeforeClass
    public static void intoPlay() {
        CampaignTest.play();
        g = Image.createImage(128, 128).getGraphics();
    }

    /** Stage s freshly loaded by the game's loader, in play, with the frame loop held. */
    static void fresh(int s) {
        CampaignTest.freeze();
        call("loadLevel", s);
        call("setScreen", 14);
        GameScreen.keyState = 0;
        frame();
    }

    /** One of the game's frames, as its loop paints it. */
    static void frame() {
        try {
            java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod("renderFrame", Graphics.class);
            m.setAccessible(true);
            m.invoke(GloftBBD2.gameScreen, g);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A frame with a key newly pressed. */
    static void frame(int keyBits) {
        GameScreen.keyState = keyBits;
        frame();
        GameScreen.keyState = 0;
    }

    static Object call(String name, Object... args) {
        return CampaignTest.call(name, args);
    }

    static int[] ints(Object[] record) {
        return (int[]) record[0];
    }

    /** The lowest block of category c (its hit points' row) holding drop d (-1: any). */
    static int block(int category, int drop) {
        int found = -1;
        for (int i = 0; i < GameScreen.actorCount; i++) {
            Object[] a = GameScreen.actors[i];
            if (a != null && ints(a)[18] == category && (drop < 0 || ((int[]) a[3])[0] == drop)
                    && (found < 0 || ints(a)[6] > ints(GameScreen.actors[found])[6])) {
                found = i;
            }
        }
        assertTrue(found >= 0);
        return found;
    }

    /** Puts the ball at pixel (x, y), moving by (vx, vy), as if it came from one step back. */
    static void place(Object[] ball, int x, int y, int vx, int vy) {
        ((boolean[]) ball[2])[3] = false;
        ints(ball)[0] = x << 8;
        ints(ball)[1] = y << 8;
        ints(ball)[13] = ints(ball)[0] - vx;
        ints(ball)[14] = ints(ball)[1] - vy;
        ints(ball)[2] = vx;
        ints(ball)[3] = vy;
    }

    @Test
    public void theBallBouncesOffBlocksWallsAndThePaddleAndAFireballGoesThrough() {
        fresh(0);
        Object[] ball = GameScreen.balls[0];
        int b = block(1, -1);
        int[] block = ints(GameScreen.actors[b]);
        long money = GameScreen.money;
        // Rising into a block's underside: the block is hit and the ball turns down.
        place(ball, 7 + block[5] * 4 + 4, 15 + block[6] * 4 + 5, 0, -1000);
        assertEquals(b, call("collideBall", (Object) ball));
        assertTrue(ints(ball)[3] > 0);
        assertTrue(block[10] <= 0);
        assertEquals(money + 300, GameScreen.money);
        // Left wall: the ball turns right. Ceiling: it turns down.
        place(ball, 9, 80, -600, -600);
        call("collideBall", (Object) ball);
        assertTrue(ints(ball)[2] > 0);
        place(ball, 60, 17, 300, -600);
        call("collideBall", (Object) ball);
        assertTrue(ints(ball)[3] > 0);
        // Falling on the paddle right of its centre: up and to the right.
        int paddle = ints(GameScreen.player)[0] >> 8;
        place(ball, paddle + 8, 108, -300, 900);
        call("updateBalls");
        assertTrue(ints(ball)[3] < 0);
        assertTrue(ints(ball)[2] > 0);
        // A fireball breaks the block and keeps rising.
        int f = block(1, -1);
        block = ints(GameScreen.actors[f]);
        call("applyFlags", ball, 1);
        place(ball, 7 + block[5] * 4 + 4, 15 + block[6] * 4 + 5, 0, -1000);
        call("collideBall", (Object) ball);
        assertTrue(block[10] <= 0);
        assertTrue(ints(ball)[3] < 0);
    }

    @Test
    public void aBlockTakesHitsUntilItBreaksThenDropsItsItemAndGoes() {
        fresh(7);
        int s = block(14, -1);
        int[] silver = ints(GameScreen.actors[s]);
        long money = GameScreen.money;
        call("damageBlock", s, false, GameScreen.balls[0], -1, 0);
        assertEquals(15, silver[10]);
        assertEquals(money + 300, GameScreen.money);
        frame();
        assertTrue(GameScreen.actors[s] != null);
        call("damageBlock", s, false, GameScreen.balls[0], -1, 0);
        frame();
        assertNull(GameScreen.actors[s]);
        // A block holding drop 2 lets it fall when it breaks.
        int d = block(1, 2);
        int drops = GameScreen.dropCount;
        call("damageBlock", d, false, GameScreen.balls[0], -1, 0);
        frame();
        assertNull(GameScreen.actors[d]);
        assertEquals(drops + 1, GameScreen.dropCount);
        assertEquals(2, ((int[]) GameScreen.drops[drops][4])[0]);
    }

    /** Drops kind k onto the paddle and lets a frame catch it. */
    static void catchDrop(int kind) {
        Object[] paddle = GameScreen.player;
        call("spawnItem", kind, ints(paddle)[0], ints(paddle)[1], 0, 0);
        int n = GameScreen.dropCount;
        frame();
        assertEquals(n - 1, GameScreen.dropCount);
    }

    @Test
    public void eachDropKindDoesWhatTheCodeGivesItWhenCaught() {
        fresh(0);
        frame(0x10);
        int[] paddle = ints(GameScreen.player);
        byte lives = GameScreen.lives;
        catchDrop(1);
        assertEquals(lives + 1, GameScreen.lives);
        catchDrop(2);
        assertEquals(4, paddle[9]);
        catchDrop(3);
        catchDrop(3);
        assertEquals(2, paddle[9]);
        long money = GameScreen.money;
        catchDrop(5);
        assertEquals(money + 500, GameScreen.money);
        // Lasers: FIRE with no ball held shoots.
        catchDrop(6);
        assertEquals(4, paddle[5] & 4);
        frame(0x10);
        assertEquals(1, GameScreen.shotCount);
        // A shot reaching a block breaks it and is spent.
        Object[] shot = GameScreen.shots[0];
        int[] block = ints(GameScreen.actors[block(1, -1)]);
        call("setPosition", shot, (7 + block[5] * 4 + 2) << 8, (15 + block[6] * 4 + 2) << 8);
        call("updateProjectile", (Object) shot);
        assertTrue(block[10] <= 0);
        assertEquals(0, ((byte[]) shot[2])[0]);
        // Floor bar: a ball reaching the floor comes back up once.
        catchDrop(7);
        assertEquals(1, GameScreen.bounceCount);
        Object[] ball = GameScreen.balls[0];
        place(ball, 50, 113, 300, 900);
        call("updateBalls");
        assertTrue(ints(ball)[3] < 0);
        assertEquals(0, GameScreen.bounceCount);
        // Big ball, fireball, then multiball: two more balls.
        catchDrop(8);
        assertEquals(1792, ints(ball)[4]);
        catchDrop(9);
        assertEquals(1, ints(ball)[16] & 1);
        catchDrop(4);
        assertEquals(3, GameScreen.ballCount);
        // Drop 10 falls as any of the ten kinds.
        call("spawnItem", 10, 5000, 5000, 0, 0);
        int kind = ((int[]) GameScreen.drops[GameScreen.dropCount - 1][4])[0];
        assertTrue(kind >= 1 && kind <= 10);
    }

    @Test
    public void theLastBallLostCostsALifeUntilNoneAreLeftThenTheGameOverMenu() {
        fresh(0);
        frame(0x10);
        byte lives = GameScreen.lives;
        GameScreen.money = 20000;
        // One of two balls lost costs nothing.
        call("spawnBalls", 1);
        place(GameScreen.balls[1], 50, 140, 0, 900);
        frame();
        assertEquals(1, GameScreen.ballCount);
        assertEquals(lives, GameScreen.lives);
        // The last one costs a life and 1000, and a new ball is held after nine frames.
        place(GameScreen.balls[0], 50, 140, 0, 900);
        frame();
        assertEquals(lives - 1, GameScreen.lives);
        assertEquals(19000, GameScreen.money);
        for (int i = 0; i < 9; i++) {
            frame();
        }
        assertEquals(1, GameScreen.ballCount);
        assertTrue(((boolean[]) GameScreen.balls[0][2])[3]);
        // The last life: 10000 more, then the game-over menu; its band select refills the lives.
        GameScreen.lives = 1;
        frame(0x10);
        place(GameScreen.balls[0], 50, 140, 0, 900);
        frame();
        assertEquals(8000, GameScreen.money);
        for (int i = 0; i < 9; i++) {
            frame();
        }
        assertEquals(24, GameScreen.currentScreen);
        assertTrue(GameScreen.currentMenu == GameScreen.gameOverMenu);
        call("runOpcode", 87);
        assertEquals(1, GameScreen.currentScreen);
        assertEquals(10, GameScreen.lives);
    }

    @Test
    public void aStageLeadsToTheNextAndABandsLastStageUnlocksTheNextBand() {
        fresh(3);
        call("advanceStage");
        assertEquals(4, GameScreen.stage);
        assertEquals(13, GameScreen.currentScreen);
        fresh(6);
        call("advanceStage");
        assertEquals(1, GameScreen.unlockedBands[1]);
        assertEquals(1, GameScreen.currentScreen);
        // The band select now moves to the second band, whose first stage is 7.
        CampaignTest.thaw();
        Phone.waitScreen(26);
        GameScreen.selectedBand = 0;
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameScreen.selectedBand);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(15);
        assertEquals(7, GameScreen.stage);
    }

    @Test
    public void anAnimationStepsInEachFrameOfFiftyMilliseconds() {
        fresh(0);
        call("spawnParticle", 20000, 20000);
        Object[] sparkle = GameScreen.particleSprites[GameScreen.particleCount - 1];
        byte[] state = (byte[]) sparkle[2];
        // The held loop keeps writing the frame time; a step counts once the time still reads 50
        // after it.
        for (int tries = 0; tries < 100; tries++) {
            state[2] = state[3] = 0;
            ints(sparkle)[6] = 0;
            GameScreen.deltaTime = 50;
            call("animate", (Object) sparkle);
            if (GameScreen.deltaTime == 50) {
                break;
            }
        }
        assertTrue(state[2] > 0 || state[3] > 0);
    }

    @Test
    public void onStageClearARestingDropIsPaidWhileAnotherStillFalls() {
        fresh(0);
        call("spawnItem", 5, 5000, 5000, 0, 0);
        call("spawnItem", 5, 9000, 5000, 0, 0);
        ((int[]) GameScreen.drops[0][4])[6] = 512;
        ((int[]) GameScreen.drops[1][4])[6] = 0;
        call("setScreen", 18);
        GameScreen.screenFrames = 1;
        long money = GameScreen.money;
        frame();
        assertEquals(money + 300, GameScreen.money);
        assertEquals(1, GameScreen.dropCount);
        assertTrue(GameScreen.drops[0] != null);
    }

    @Test
    public void afterALifeIsLostTheBallSpeedReachesItsTargetInTwentyFiveSeconds() {
        fresh(34);
        GameScreen.blockCount = GameScreen.maxBlockCount = 10;
        GameScreen.speedClimbDone = false;
        // The loop keeps the clock; 24.5 s into the climb the speed is within two of its 25 steps
        // of the target, 1024 with no block broken.
        GameScreen.startTime = System.currentTimeMillis() - 24500;
        assertTrue(Math.abs((Integer) call("computeSpeed") - 1024) < 50);
    }

    @Test
    public void moneyShowsInGroupsOfThreeWithKOrMForLargeSumsAndStaysInBounds() {
        assertEquals("0", call("formatMoney", 0L));
        assertEquals("999", call("formatMoney", 999L));
        assertEquals("5,600", call("formatMoney", 5600L));
        assertEquals("1,234,567", call("formatMoney", 1234567L));
        assertEquals("12,345K", call("formatMoney", 12345678L));
        assertEquals("12,345M", call("formatMoney", 12345678901L));
        assertEquals("9,999,999M", call("formatMoney", 9999999999999L));
        CampaignTest.freeze();
        GameScreen.money = 9999999999000L;
        call("addMoney", 5000L);
        assertEquals(9999999999999L, GameScreen.money);
        GameScreen.money = 500;
        call("subtractMoney", 1000L);
        assertEquals(0, GameScreen.money);
    }
}
