/*
 * Stand-in for the maker's cross-promotion ("more games") page, an outside service that is not
 * rebuilt. GameCanvas and GameWorld open it from their menus: this shows a plain page with the
 * text it was given and leaves on any key. It opens no link, so pendingUrl stays null.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Platform {
    /** Set by init: the page can be shown, so the menus keep their entry for it. */
    public static boolean nativeKeys;
    /** A link for the MIDlet to open; never set here. */
    public static String pendingUrl;
    /** Whether the exit screen hands over to the page; never here. */
    public static boolean launchOnExit;
    /** Whether the title screen hands over to the page; never here. */
    public static boolean launchOnStart;
    private static String text = "";

    public static void init(MIDlet midlet) {
        nativeKeys = true;
    }

    /** Opens the page with text as its title. */
    public static void loadText(String title, int mode) {
        text = title;
    }

    public static void draw(Graphics g) {
        int x = g.getClipX();
        int y = g.getClipY();
        int w = g.getClipWidth();
        int h = g.getClipHeight();
        Font font = Font.getDefaultFont();
        g.setColor(0x000000);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.setFont(font);
        g.drawString(text, x + w / 2, y + h / 2 - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        g.drawString("Press a key", x + w / 2, y + h / 2 + font.getHeight(), Graphics.TOP | Graphics.HCENTER);
    }

    /** Returns true to leave the page, for any key (code 0 is no key). */
    public static boolean handleInput(int code) {
        return code != 0;
    }
}
