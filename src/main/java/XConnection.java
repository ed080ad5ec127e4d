import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the one GameCanvas, keeps it as the singleton that
 * GameCanvas.getGame() returns, and ends the application when the player exits.
 */
public class XConnection extends MIDlet {
    public static GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after every pause, so the canvas is made only once and the same
        // GameCanvas is shown each time.
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void close() {
        destroyApp(true);
        notifyDestroyed();
    }
}
