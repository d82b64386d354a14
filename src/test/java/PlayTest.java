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

    static boolean flag(String name, boolean value) throws Exception {
        return waitFor(() -> ((Boolean) get(name)).booleanValue() == value);
    }

    @Test
    public void t1NewGameLoadsLevelOneBehindTheGaugeIntoPlay() throws Exception {
        toMainMenu();
        menu(0);
        expectState(1);
        expect("menuSelection", 10);
        assertEquals(1, num("level"));
        waitFor(() -> state() != 1);
        assertTrue("play, whose first frame on level 1 opens a hint", state() == 11 || state() == -2);
        assertEquals("the train's cars", 8, size("actors"));
        assertEquals("the track", 5, size("cells"));
        assertEquals("the player on the start tile", 24, p("drawX"));
    }

    @Test
    public void t2HintRisesOverLevelOnePagesAndReturnsToPlay() throws Exception {
        expectState(-2);
        assertEquals("the first tip", 0, num("tipIndex"));
        expect("dialogY", 139);
        assertEquals("the tip's two pages", 2, num("pageCount"));
        press('8');
        expect("textPage", 2);
        press('2');
        expect("textPage", 1);
        press('5');
        expect("textPage", 2);
        press('5');
        expectState(11);
        assertEquals("the dialog is lowered again", 208, num("dialogY"));
    }

    @Test
    public void t3WalkJumpTrainFireFlightLifeAndEndPickup() throws Exception {
        expectState(11);
        waitFor(() -> size("actors") != 8);
        assertEquals("the lead car ran along the track and left at its end", 7, size("actors"));
        int start = p("drawX");
        holdUntil('6', () -> p("drawX") > start + 8);
        int right = p("drawX");
        holdUntil('4', () -> p("drawX") < right - 8);
        int floor = p("drawY");
        press('2');
        int[] top = {floor};
        assertTrue("the jump lifts the player, gravity brings it back", waitFor(() -> {
            top[0] = Math.min(top[0], p("drawY"));
            return top[0] < floor - 30 && p("drawY") == floor;
        }));

        set("lives2", Integer.valueOf(6));
        int parts = size("particles");
        press('9');
        expect("lives2", 3);
        assertTrue("fire: three items for three shots", waitFor(() -> size("particles") == parts + 3));
        press('*');
        assertTrue("'*': three items for the helpers that lift the player into flight", flag("jumping", true));
        assertEquals(0, num("lives2"));
        int x = p("drawX");
        holdUntil('6', () -> p("drawX") > x + 12);
        press('5');
        assertTrue("5 ends the flight", flag("jumping", false));

        set("Character.lives", Integer.valueOf(0));
        expect("Character.maxLives", 2);
        assertEquals("health refilled", 3, num("Character.lives"));
        assertTrue("respawn drop-in ends", flag("cutscene", false));
        assertEquals("back on the floor", floor, p("drawY"));
        int key = p("drawX") > 152 ? '4' : '6';
        holdUntil(key, () -> state() != 11);
        assertEquals("the end pickup clears the level", 16, state());
    }
}
