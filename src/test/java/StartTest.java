/*
 * Drives the game from its opening state through the music question into the main menu, then
 * checks how the '8' and '2' keys move the menu cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Splash, title with the music question, main menu. */
public class StartTest extends GameHarness {
    @Test
    public void splashTitleMusicQuestionAndMainMenu() throws Exception {
        expectState(12);
        pressUntil(LEFT_SOFT, () -> ((Boolean) get("musicAsked")).booleanValue());
        assertTrue("left soft key = music on", ((Boolean) get("soundOn")).booleanValue());
        assertNotNull("title images loaded by the splash", ((Object[]) get("logoImages"))[0]);
        pressUntil('5', () -> state() == 2);
        // Two '8' presses reach 2 and each '2' goes back one, so from 1 two presses pass 0 and
        // wrap to 7.
        press('8');
        press('8');
        assertEquals(2, num("menuIndex"));
        press('2');
        assertEquals(1, num("menuIndex"));
        press('2');
        press('2');
        assertEquals("the cursor wraps to the last entry", 7, num("menuIndex"));
    }
}
