/*
 * Plays level 1 in one game across five tests that run in name order, each going on from where the
 * last left the player. The helpers read the player's public fields through GameCanvas.player on
 * the current screen, and x() gives its position in the level. The tests load the level, page
 * through the first hint, fall into the pit and respawn, then walk column by column through jumps,
 * pickups, firing, the teleport pad and flight to the end pickup and its bonuses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 in one game, in this order: loading, the hints, play to the level clear. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameHarness {
    /** An int field of the player (GameCanvas.player, a Character). */
    static int p(String name) throws Exception {
        Object player = field("GameCanvas", "player").get(display.getCurrent());
        return player.getClass().getField(name).getInt(player);
    }

    static boolean caught() throws Exception {
        Object player = field("GameCanvas", "player").get(display.getCurrent());
        return player.getClass().getField("hit").getBoolean(player);
    }

    static int size(String list) throws Exception {
        return ((Vector) get(list)).size();
    }

    /**
     * Returns whether the boolean static took the value before the harness's minute ran out, so
     * callers can assert on it.
     */
    static boolean flag(String name, boolean value) throws Exception {
        return waitFor(() -> ((Boolean) get(name)).booleanValue() == value);
    }

    /** The player's x in the level. */
    static int x() throws Exception {
        // drawX is the player's position on the screen; adding cameraX turns it into a position in
        // the level.
        return p("drawX") + num("cameraX");
    }

    /**
     * Walks to the middle of a column, closing the hints that rise and breaking out of cages on
     * the way; stops early when play ends (a level clear or game over).
     */
    static void walkTo(int column) throws Exception {
        // Column 10, for example, gives 10 * 16 + 8 = 168, the middle of its 16-pixel tile. The
        // walking key is chosen once, from the position at the start.
        int target = column * 16 + 8;
        int key = x() < target ? '6' : '4';
        // At most 20 rounds. Each round closes hints, then either breaks a cage by holding 5 or
        // holds the walking key until the target, a cage or the end of play. The final assertion
        // passes when play ended before the column was reached.
        for (int i = 0; i < 20 && (state() == 11 || state() == -2); i++) {
            closeHints();
            if (caught()) {
                holdUntil('5', () -> !caught());
            } else if (key == '6' ? x() >= target : x() <= target) {
                return;
            } else {
                holdUntil(key, () -> state() != 11 || caught() || (key == '6' ? x() >= target : x() <= target));
            }
        }
        assertTrue("not at column " + column + " but at x " + x(), state() != 11);
    }

    /** A jump (1, 2 or 3) from the ground back to the ground. */
    static void jump(int key) throws Exception {
        press(key);
        assertTrue("jumped", flag("jumping", false));
        closeHints();
    }

    /** Waits until a hint has risen (walkTo closes those that rise on its way) and closes it. */
    static void hint(int tip) throws Exception {
        assertTrue("hint " + tip + " rose", waitFor(() -> ((boolean[]) get("tipShown"))[tip]));
        closeHints();
    }

    @Test
    public void t1NewGameLoadsLevelOneBehindTheGaugeIntoPlay() throws Exception {
        toMainMenu();
        menu(0);
        expectState(1);
        expect("levelLoadStep", 10);
        assertEquals(1, num("level"));
        waitFor(() -> state() != 1);
        assertTrue("play, whose first frame on level 1 opens a hint", state() == 11 || state() == -2);
        // Width and height are packed as width * 1000 + height, so one assertion reports both: 992
        // by 256 pixels, 62 by 16 tiles.
        assertEquals("62x16 map in pixels", 992 * 1000 + 256, num("mapPixelWidth") * 1000 + num("mapPixelHeight"));
        assertEquals("the track", 10, size("trackSprites"));
        // The start tile is column 8, whose middle is 8 * 16 + 8 = 136.
        assertEquals("the player on the start tile", 8 * 16 + 8, x());
        assertTrue("the camera scrolls down to the start", num("cameraY") > 0);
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
    public void t3TrainFallLifeAndRespawn() throws Exception {
        // Once cars is down to 7 entries, the lead car has left at the track's end and no longer
        // bridges the pit that walkTo(10) falls into.
        assertTrue("the lead car runs along the track and leaves at its end", waitFor(() -> size("cars") == 7));
        int floor = p("drawY");
        int lives = num("Character.livesLeft");
        walkTo(10);
        hint(1);
        expect("Character.livesLeft", lives - 1);
        assertEquals("health refilled", 3, num("Character.health"));
        assertTrue("respawn drop-in ends", flag("cutscene", false));
        // The respawn sets the player on the train, left of column 8 and above the floor.
        assertTrue("on the train", x() < 8 * 16 && p("drawY") < floor);
        walkTo(9);
        assertTrue("off the train onto the floor", waitFor(() -> p("drawY") == floor));
    }

    @Test
    public void t4WalkJumpCollectCrumbleFireTeleportConveyor() throws Exception {
        int right = x();
        holdUntil('4', () -> x() < right - 8);
        walkTo(9);
        int floor = p("drawY");
        // The one-element array lets the lambda keep the smallest drawY seen. The jump must rise
        // more than 30 pixels, and jumping must be false again.
        int[] top = {floor};
        press('3');
        assertTrue("the jump over the pit lifts the player, gravity brings it back", waitFor(() -> {
            top[0] = Math.min(top[0], p("drawY"));
            return top[0] < floor - 30 && !((Boolean) get("jumping")).booleanValue();
        }));
        assertTrue("over the pit", x() > 12 * 16 && p("drawY") == floor);
        walkTo(14);
        hint(2);
        assertTrue("the pickups count", num("itemCount") >= 2);
        walkTo(17);
        hint(3);
        walkTo(21);
        hint(4);
        assertTrue("six pickups", num("itemCount") >= 6);
        int items = num("itemCount");
        int parts = size("specialSprites");
        // 9 fires, spending three items and adding at least three shot sprites to specialSprites.
        press('9');
        expect("itemCount", items - 3);
        assertTrue("fire: three items for three shots", waitFor(() -> size("specialSprites") >= parts + 3));
        assertTrue("the shots hit the enemy", waitFor(() -> num("enemyHits") > 0));
        walkTo(24);
        hint(5);
        assertTrue("the teleport pad carries the player past the wall", waitFor(() -> x() >= 27 * 16));
        walkTo(30);
        hint(6);
        walkTo(36);
        hint(8);
    }

    @Test
    public void t5FlightSpikesTrapsHazardsAndEndPickup() throws Exception {
        // '*' spends three items. The player must then fly right more than 12 pixels before 5 ends
        // the flight.
        press('*');
        assertTrue("'*': three items for the helpers that lift the player into flight", flag("flying", true));
        int x = x();
        holdUntil('6', () -> x() > x + 12);
        press('5');
        assertTrue("5 ends the flight", flag("flying", false));
        walkTo(37);
        jump('3');
        walkTo(41);
        jump('3');
        walkTo(50);
        jump('3');
        int items = num("itemCount");
        int hits = num("enemyHits");
        int lives = num("Character.livesLeft");
        walkTo(57);
        expectState(16);
        // The level-1 tally gives 10 per item, 50 per whole three enemy hits and 100 for the star;
        // 7 hits, for example, give 7 / 3 * 50 = 100.
        assertEquals("items x 10", items * 10, num("itemBonus"));
        assertEquals("hits / 3 x 50", hits / 3 * 50, num("hitBonus"));
        assertEquals("one star x 100", 100, num("starBonus"));
        expect("level", 2);
        // The clear adds one life and one more per ten items, so 12 items add two.
        assertEquals("1 + items / 10 extra lives", lives + 1 + items / 10, num("Character.livesLeft"));
    }
}
