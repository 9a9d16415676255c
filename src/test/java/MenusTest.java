/*
 * Drives the game's menus with key presses in one MicroEmulator run, and checks what each choice
 * leaves in GameScreen's static fields, its sounds and its record store. JUnit runs the tests in
 * name order and they share that state: a1 starts the MIDlet and answers the sound dialog, each
 * later test begins on the main menu where the one before left it, and z ends the MIDlet. select
 * finds an item by its action and steps the cursor there, choose adds FIRE, and mainMenu waits for
 * the main menu's first frame before any key is pressed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menus' jobs, in one MIDlet run: the start first (its sound dialog comes once), exit last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    // Menu actions (the low 16 bits of an item)
    static final int OPTIONS = 22, HELP = 26, ABOUT = 27, EXIT = 28, SOUND = 34, RESET = 52;

    /** Moves the menu cursor onto the item with this action, with the keys the menu steps on. */
    static void select(int action) {
        // Item 0 of a menu array is never searched, so the first item is at index 1; the action
        // must be in the current menu, as this search has no other stop.
        int target = 1;
        while ((GameScreen.currentMenu[target] & 0xFFFF) != action) {
            target++;
        }
        // The main and options menus step with UP and DOWN; every other menu, such as a dialog,
        // steps with LEFT and RIGHT.
        boolean upDown = GameScreen.currentMenu == GameScreen.mainMenu || GameScreen.currentMenu == GameScreen.optionsMenu;
        for (int n = 0; GameScreen.menuCursor != target; n++) {
            // More than ten presses means a key was lost or the cursor cannot reach the item, so
            // the test fails instead of looping.
            assertTrue("no menu cursor move", n < 10);
            // For example, with the cursor on 1 and RESET at 3 in the options menu, DOWN is
            // pressed twice.
            Phone.press(GameScreen.menuCursor < target ? (upDown ? Phone.DOWN : Phone.RIGHT) : (upDown ? Phone.UP : Phone.LEFT));
        }
    }

    /** Waits for the main menu and its first frame, which loads its pictures (a key pressed and
     *  released within one frame is not seen). */
    static void mainMenu() {
        Phone.waitScreen(29);
        // Polls every 10 ms while bit 0x800 is set, failing after about five seconds.
        for (int n = 0; (GameScreen.redrawFlags & 0x800) != 0; n++) {
            assertTrue("main menu not drawn", n < 500);
            Phone.sleep(10);
        }
    }

    static void choose(int action) {
        select(action);
        Phone.press(Phone.FIRE);
    }

    static byte[] record() throws Exception {
        // Taken under the game screen's monitor, the same lock z holds while deleting the store;
        // openRecordStore with false does not create a missing store.
        synchronized (GloftBBD2.gameScreen) {
            RecordStore rs = RecordStore.openRecordStore("BBD2", false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        }
    }

    @Test
    public void a1_startShowsSplashThenSoundDialogAndYesOpensMainMenuWithSound() {
        long start = System.currentTimeMillis();
        Phone.start();
        assertEquals(0, GameScreen.currentScreen);
        Phone.waitScreen(30);
        // Measured from before the start, so the splash screen lasted at least this long.
        assertTrue("the splash stays 3 s", System.currentTimeMillis() - start >= 3000);
        assertSame(GameScreen.confirmMenu, GameScreen.currentMenu);
        // The dialog opens on its second choice; LEFT moves to the first, Yes, before FIRE.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        mainMenu();
        assertSame(GameScreen.mainMenu, GameScreen.currentMenu);
        assertTrue(GameScreen.soundEnabled);
        assertEquals(0, GameScreen.soundIndex);
        assertEquals(Sound.SOUND_PLAYING, GameScreen.sounds[0].getState());
    }

    @Test
    public void a2_optionsToggleSoundAndResetErasesTheSavedGame() {
        choose(OPTIONS);
        assertSame(GameScreen.optionsMenu, GameScreen.currentMenu);
        choose(SOUND);
        assertFalse(GameScreen.soundEnabled);
        assertEquals(Sound.SOUND_STOPPED, GameScreen.sounds[0].getState());
        choose(RESET);
        assertSame(GameScreen.promptMenu, GameScreen.currentMenu);
        // Yes on the reset prompt; listRecordStores then returns null, as no record store is left.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertSame(GameScreen.optionsMenu, GameScreen.currentMenu);
        assertNull(RecordStore.listRecordStores());
        Phone.press(Phone.SOFT_RIGHT);
        assertSame(GameScreen.mainMenu, GameScreen.currentMenu);
    }

    @Test
    public void a3_helpPagesMoveAndAboutShowsTheVersion() {
        choose(HELP);
        Phone.waitScreen(6);
        assertEquals(7, GameScreen.pageCount);
        // Six presses from page 0 reach page 6, the last of seven; one more wraps to 0, and LEFT
        // from 0 wraps back to 6.
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(6, GameScreen.pageIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(0, GameScreen.pageIndex);
        Phone.press(Phone.LEFT);
        assertEquals(6, GameScreen.pageIndex);
        Phone.press(Phone.SOFT_RIGHT);
        mainMenu();
        choose(ABOUT);
        Phone.waitScreen(6);
        assertEquals(1, GameScreen.pageType);
        assertEquals("1.0.0", GameScreen.version);
        // The About text's first line, as wrapped for drawing, ends after "Version 1.0.0".
        assertEquals("Version 1.0.0".length(), GameScreen.lineBreaks[1]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(29);
        // Leaving About returns to the main menu with its cursor still on the About item.
        assertEquals(ABOUT, GameScreen.currentMenu[GameScreen.menuCursor] & 0xFFFF);
    }

    @Test
    public void b1_menuStackKeepsEachMenuAndItsCursor() {
        choose(OPTIONS);
        select(RESET);
        Phone.press(Phone.FIRE);
        // The depth indexes the top of the stack: at 1 two menus are saved, and the options entry
        // records screen 29.
        assertEquals(1, GameScreen.menuDepth);
        assertSame(GameScreen.mainMenu, GameScreen.menuStack[0]);
        assertSame(GameScreen.optionsMenu, GameScreen.menuStack[1]);
        assertEquals(29, GameScreen.menuStateStack[1]);
        Phone.press(Phone.SOFT_LEFT); // runs the highlighted "No"
        assertSame(GameScreen.optionsMenu, GameScreen.currentMenu);
        assertEquals(RESET, GameScreen.currentMenu[GameScreen.menuCursor] & 0xFFFF);
        assertEquals(0, GameScreen.menuDepth);
        Phone.press(Phone.SOFT_RIGHT);
        // -1 means the stack is empty, once SOFT_RIGHT has left the options menu.
        assertEquals(-1, GameScreen.menuDepth);
        assertEquals(OPTIONS, GameScreen.currentMenu[GameScreen.menuCursor] & 0xFFFF);
    }

    @Test
    public void b2_dialogsStartOnTheSecondChoiceAndGoBackToItWhenHidden() {
        choose(EXIT);
        assertSame(GameScreen.questionMenu, GameScreen.currentMenu);
        assertTrue(GameScreen.dialogMode);
        assertEquals(2, GameScreen.menuCursor);
        Phone.press(Phone.LEFT);
        assertEquals(1, GameScreen.menuCursor);
        // Called straight on the canvas, hiding sets the dialog cursor back to its second choice.
        GloftBBD2.gameScreen.hideNotify();
        assertEquals(2, GameScreen.menuCursor);
        GloftBBD2.gameScreen.showNotify();
        Phone.press(Phone.SOFT_RIGHT);
        assertSame(GameScreen.mainMenu, GameScreen.currentMenu);
        assertFalse(GameScreen.dialogMode);
    }

    @Test
    public void z_exitNoReturnsAndYesSavesAndEndsTheMidlet() throws Exception {
        assertTrue(MIDletBridge.getMIDletContext(GloftBBD2.instance) != null);
        choose(EXIT);
        Phone.press(Phone.FIRE); // "No", the default
        assertSame(GameScreen.mainMenu, GameScreen.currentMenu);
        // The store is deleted first, so the record read at the end can only be one written when
        // Yes ends the MIDlet.
        synchronized (GloftBBD2.gameScreen) {
            RecordStore.deleteRecordStore("BBD2");
        }
        choose(EXIT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        long end = System.currentTimeMillis() + 5000;
        // The emulator forgets a MIDlet's context once it has notified that it is destroyed.
        while (MIDletBridge.getMIDletContext(GloftBBD2.instance) != null && System.currentTimeMillis() < end) {
            // Waits up to five seconds for the context to go.
            Phone.sleep(10);
        }
        assertTrue(GameScreen.exitRequested);
        assertNull(MIDletBridge.getMIDletContext(GloftBBD2.instance));
        assertEquals(15, record()[0]);
    }
}
