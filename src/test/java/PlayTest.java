import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 4, 6 and 5 on level 1, in this order in one game: loading, the first hint, play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameHarness {
    /** An int field of the player (GameCanvas.player, a Character). */
    static int p(String name) throws Exception {
        Object player = field("GameCanvas", "player").get(display.getCurrent());
        return player.getClass().getField(name).getInt(player);
    }

    static int size(String list) throws Exception {
        return ((Vector) get(list)).size();
    }

    static boolean flag(String name, boolean value, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (((Boolean) get(name)).booleanValue() == value) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void t1NewGameLoadsLevelOneBehindTheGaugeIntoPlay() throws Exception {
        toMainMenu();
        menu(0);
        expectState(1);
        expect("menuSelection", 10, 8000);
        assertEquals(1, num("level"));
        for (int i = 0; i < 400 && state() == 1; i++) {
            Thread.sleep(20);
        }
        assertTrue("play, whose first frame on level 1 opens a hint", state() == 11 || state() == -2);
        assertEquals("the train's cars", 8, size("actors"));
        assertEquals("the track", 5, size("cells"));
        assertEquals("the player on the start tile", 24, p("drawX"));
    }

    @Test
    public void t2HintRisesOverLevelOnePagesAndReturnsToPlay() throws Exception {
        expectState(-2);
        assertEquals("the first tip", 0, num("tipIndex"));
        expect("dialogY", 139, 3000);
        assertTrue("the tip has pages", num("pageCount") >= 2);
        press('8');
        expect("textPage", 2, 2000);
        press('2');
        expect("textPage", 1, 2000);
        press('5');
        expect("textPage", 2, 2000);
        press('5');
        expectState(11);
        assertEquals("the dialog is lowered again", 208, num("dialogY"));
    }

    @Test
    public void t3WalkJumpTrainFireFlightLifeAndEndPickup() throws Exception {
        expectState(11);
        for (int i = 0; i < 400 && size("actors") == 8; i++) {
            Thread.sleep(20);
        }
        assertEquals("the lead car ran along the track and left at its end", 7, size("actors"));
        int x = p("drawX");
        hold('6', 800);
        assertTrue("walks right", p("drawX") > x + 8);
        x = p("drawX");
        hold('4', 800);
        assertTrue("turns and walks left", p("drawX") < x - 8);
        int floor = p("drawY");
        press('2');
        int top = floor;
        for (int i = 0; i < 100 && (top == floor || p("drawY") != floor); i++, Thread.sleep(20)) {
            top = Math.min(top, p("drawY"));
        }
        assertTrue("the jump lifts the player", top < floor - 30);
        assertEquals("gravity brings it back", floor, p("drawY"));

        set("lives2", Integer.valueOf(6));
        int parts = size("particles");
        press('9');
        expect("lives2", 3, 2000);
        assertEquals("fire: three items for three shots", parts + 3, size("particles"));
        press('*');
        assertTrue("'*': three items for the helpers that lift the player into flight", flag("jumping", true, 4000));
        assertEquals(0, num("lives2"));
        x = p("drawX");
        hold('6', 1000);
        assertTrue("flight steers right", p("drawX") > x + 12);
        press('5');
        assertTrue("5 ends the flight", flag("jumping", false, 2000));

        set("Character.lives", Integer.valueOf(0));
        expect("Character.maxLives", 2, 2000);
        assertEquals("health refilled", 3, num("Character.lives"));
        assertTrue("respawn drop-in ends", flag("cutscene", false, 8000));
        assertEquals("back on the floor", floor, p("drawY"));
        int key = p("drawX") > 152 ? '4' : '6';
        display.keyPressed(key);
        for (int i = 0; i < 400 && state() == 11; i++) {
            Thread.sleep(20);
        }
        display.keyReleased(key);
        assertEquals("the end pickup clears the level", 16, state());
    }
}
