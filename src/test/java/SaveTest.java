/*
 * JUnit tests, run in name order over one emulated MIDlet, check the saved "BBD2" record. Each
 * test starts at the main menu, and the program is launched only before the first test. restart()
 * clears the GameScreen progress fields under the gameScreen lock and sends the game back to
 * screen 0, so any progress seen afterwards must come from the record. Test a leaves defaults with
 * only the first band unlocked, and test b builds on that.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saving, in its own MIDlet run. A restart runs the program's startup again (screen 0, which reads
 * the "BBD2" record), since the emulator's record stores live only as long as its JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * Values passed to MenusTest.choose to pick the main menu entries.
     */
    static final int PLAY = 19, CONTINUE = 21, OPTIONS = 22;

    @Before
    public void atMainMenu() {
        // Screen 30 is where startup stops, and FIRE gets past it.
        if (GloftBBD2.instance == null) {
            Phone.start();
            Phone.waitScreen(30);
            Phone.press(Phone.FIRE);
        }
        MenusTest.mainMenu();
    }

    /** Starts the program's startup again over fields that no longer hold the progress. */
    static void restart() {
        // Setting currentScreen to 0 makes the game run its startup again, which reloads these
        // fields from the record.
        synchronized (GloftBBD2.gameScreen) {
            GameScreen.stage = 0;
            GameScreen.selectedBand = 0;
            GameScreen.unlockedBands = new short[6];
            GameScreen.money = 0;
            GameScreen.lives = 0;
            GameScreen.currentScreen = 0;
            GameScreen.screenFrames = 0;
        }
        Phone.waitScreen(30);
        Phone.press(Phone.FIRE);
        MenusTest.mainMenu();
    }

    @Test
    public void a_recordLayoutAndItsVersionByte() throws Exception {
        synchronized (GloftBBD2.gameScreen) {
            GameScreen.stage = 23;
            GameScreen.selectedBand = 3;
            GameScreen.unlockedBands = new short[] {1, 1, 1, 1, 0, 0};
            // Five distinct non-zero bytes show the byte order in which money is stored.
            GameScreen.money = 0x0102030405L;
            GameScreen.lives = 7;
        }
        // Leaving the options screen writes the record.
        MenusTest.choose(OPTIONS);
        Phone.press(Phone.SOFT_RIGHT); // back from the options saves
        byte[] data = MenusTest.record();
        // The layout is 15 as the version byte, then stage 23 and band 3. The six band flags
        // 1,1,1,1,0,0 follow, then money as eight little-endian bytes 5,4,3,2,1,0,0,0, and lives
        // 7, for 18 bytes in all.
        assertArrayEquals(new byte[] {15, 23, 3, 1, 1, 1, 1, 0, 0, 5, 4, 3, 2, 1, 0, 0, 0, 7}, data);
        // With a first byte of 14 instead of 15, startup discards the record. The fields take
        // defaults (stage 0, first band only, money 0, lives 10), and the record is written again
        // with 15.
        data[0] = 14;
        synchronized (GloftBBD2.gameScreen) {
            // The record is replaced directly in the emulator's store, while holding the same
            // lock.
            RecordStore rs = RecordStore.openRecordStore("BBD2", false);
            rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        }
        restart();
        assertEquals(0, GameScreen.stage);
        assertArrayEquals(new short[] {1, 0, 0, 0, 0, 0}, GameScreen.unlockedBands);
        assertEquals(0, GameScreen.money);
        assertEquals(10, GameScreen.lives);
        assertEquals(15, MenusTest.record()[0]);
    }

    @Test
    public void b_progressIsThereAfterRestartAndContinueResumesIt() {
        MenusTest.choose(PLAY);
        Phone.waitScreen(26);
        Phone.press(Phone.FIRE); // the first band
        Phone.waitScreen(15);
        Phone.press(Phone.FIRE);
        // Its seven stages, each cleared: each stage clear saves; the last unlocks the second band.
        for (int s = 0; s < 7; s++) {
            Phone.waitScreen(16);
            Phone.press(Phone.FIRE);
            Phone.waitScreen(14);
            synchronized (GloftBBD2.gameScreen) {
                // Setting flag 1 of every actor to false is how this test clears the stage on
                // screen 14, which leads to screen 18.
                for (int i = 0; i < GameScreen.actorCount; i++) {
                    ((boolean[]) GameScreen.actors[i][1])[1] = false;
                }
            }
            Phone.waitScreen(18);
            Phone.press(Phone.FIRE);
        }
        Phone.waitScreen(26);
        long money = GameScreen.money;
        assertTrue(money > 0);
        restart();
        // The seventh stage, index 6, is the last one saved.
        assertEquals(6, GameScreen.stage);
        assertEquals(1, GameScreen.unlockedBands[1]);
        assertEquals(money, GameScreen.money);
        assertEquals(10, GameScreen.lives);
        // Continue goes straight to screen 16 at the saved stage.
        MenusTest.choose(CONTINUE);
        Phone.waitScreen(16);
        assertEquals(6, GameScreen.stage);
    }
}
