import javax.microedition.midlet.MIDlet;

public class GTSMIDlet extends MIDlet {
    public static GTSMIDlet instance;

    protected void startApp() {
        // Only the first start creates the canvas; it shows itself and starts its thread.
        if (instance == null) {
            instance = this;
            new GameCanvas();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
