/*
 * Holds the running MIDlet and its canvas in static fields, so quit() can end the application from
 * anywhere.
 */
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the one game canvas and starts it. */
public class GameMidlet extends MIDlet {
    static GameMidlet instance;
    static GameCanvas canvas;

    public GameMidlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after every pause, and the null check keeps a resume from building a
        // second canvas.
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
