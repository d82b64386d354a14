import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 16: main menu entry 7 ends the MIDlet (its own JVM: the game is gone afterwards). */
public class MenuExitTest extends GameHarness {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        toMainMenu();
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        menu(7);
        // Without --quit the emulator answers notifyDestroyed by starting its launcher MIDlet.
        for (int i = 0; i < 250 && MIDletBridge.getCurrentMIDlet() == game; i++) {
            Thread.sleep(20);
        }
        assertNotSame("the game MIDlet was destroyed", game, MIDletBridge.getCurrentMIDlet());
        assertFalse("the game loop ended", ((Boolean) get("running")).booleanValue());
    }
}
