/*
 * Hooks the game into the MIDP lifecycle. startApp creates the display and a full-screen
 * GameCanvas and starts it, pauseApp forwards to the canvas's hideNotify, and destroyApp stops the
 * canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class PlatformMIDlet extends MIDlet {

    public static PlatformMIDlet instance;
    public static Display display;

    // Game canvas, created on the first call to startApp.
    public static GameCanvas canvas;


    public final void startApp() throws javax.microedition.midlet.MIDletStateChangeException {
        instance = this;
        // startApp can be called again after a pause, so this check keeps a second canvas from
        // being created and started.
        if (display == null) {
            display = Display.getDisplay(this);
            canvas = new GameCanvas();
            canvas.setFullScreenMode(true);
            display.setCurrent(canvas);
            canvas.start();
        }
    }

    
    public final void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }
}
