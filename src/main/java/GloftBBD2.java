import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftBBD2 extends MIDlet {

    public static GloftBBD2 instance;
    public static GameScreen gameScreen;

    public GloftBBD2() {
        instance = this;
        gameScreen = new GameScreen();
    }

    /**
     * Creates and starts the screen if none exists, otherwise shows it again and resumes it.
     */
    public void startApp() {
        if (gameScreen == null) {
            gameScreen = new GameScreen();
            new Thread(gameScreen).start(); // On lance le thread du GameScreen
        } else {
            // The constructor already sets gameScreen, so the first launch comes here: the screen
            // is shown and resumed without this method starting its thread.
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
