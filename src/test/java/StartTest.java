import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenSoundDialogThenMainMenu() {
        Phone.start();
        Phone.waitScreen(30);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(29);
        assertEquals(29, GameScreen.currentScreen);
    }
}
