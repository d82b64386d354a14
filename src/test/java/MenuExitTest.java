import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Main menu entry 7 ends the MIDlet (its own JVM: the game is gone afterwards). */
public class MenuExitTest extends GameHarness {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        toMainMenu();
        menu(7);
        // Without --quit the emulator answers notifyDestroyed by starting its launcher MIDlet.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
        assertNotSame("the game MIDlet was destroyed", game, MIDletBridge.getCurrentMIDlet());
        assertFalse("the game loop ended", ((Boolean) get("running")).booleanValue());
    }
}
