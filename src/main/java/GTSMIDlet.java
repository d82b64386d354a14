import javax.microedition.midlet.MIDlet;

public class GTSMIDlet extends MIDlet {
    public static GTSMIDlet instance;
    private GameCanvas canvas;

    protected void startApp() {
        // Only the first start creates the canvas; it shows itself and starts its thread. A
        // start after pauseApp shows it again.
        if (instance == null) {
            instance = this;
            canvas = new GameCanvas();
        } else {
            canvas.repaintScreen();
        }
    }

    protected void pauseApp() {
        // Hiding the canvas makes hideNotify pause play; repaintScreen shows it again.
        GameCanvas.releaseDisplay();
        GameCanvas.setDisplayPending();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
