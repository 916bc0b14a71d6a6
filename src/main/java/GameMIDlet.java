/*
 * MIDlet entry point that shows a single GameCanvas, forwarding pause to its hideNotify and start
 * to its showNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    public Display display = null;
    private ErrorTrap errorTrap;
    private GameCanvas canvas = null;

    public GameMIDlet() {
        errorTrap = new ErrorTrap();
    }

    protected final void destroyApp(boolean z) {
        notifyDestroyed();
    }

    protected final void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    /**
     * The canvas and the Server-Address application property are set up only on the first start.
     * Later starts just show the canvas again. Any exception during startup ends the MIDlet.
     */
    protected final void startApp() {
        display = Display.getDisplay(this);
        try {
            if (canvas == null) {
                Network.serverAddress = getAppProperty("Server-Address");
                canvas = new GameCanvas(this);
            }
            canvas.showNotify();
            display.setCurrent(canvas);
        } catch (Exception e) {
            e.printStackTrace();
            notifyDestroyed();
        }
    }
}
