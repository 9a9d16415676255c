import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftBBD2 extends MIDlet {

    public static GloftBBD2 instance;
    public static GameScreen gameScreen;

    public GloftBBD2() {
        instance = this;
    }

    /**
     * Creates and starts the screen if none exists, otherwise shows it again and resumes it.
     */
    public void startApp() {
        if (gameScreen == null) {
            // GameScreen's constructor starts its thread and shows it, once.
            gameScreen = new GameScreen();
        } else {
            // A later start, after pauseApp: the screen is shown again and resumed.
            Display.getDisplay(this).setCurrent(gameScreen);
            gameScreen.refreshDisplay();
        }
    }

    public void pauseApp() {
        // pauseGame is static, so it acts even when gameScreen is null.
        GameScreen.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        if (gameScreen != null) {
            GameScreen.restartGame();
        }
        // This tells the platform the MIDlet has finished, after the screen is torn down.
        this.notifyDestroyed();
    }
}
