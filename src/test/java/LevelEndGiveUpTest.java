/*
 * Plays the first level to game over twice in one game. The left soft key during the continue
 * countdown brings back three lives and full health and keeps the score. The right soft key gives
 * up, and the score screen takes the score and clears it. Level 21, started from the level select
 * with preset counts, is then played to game over, and the test checks each bonus and that the
 * score screen shows their sum.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game over, the continue countdown, continue and give up, the level-21 final tally. */
public class LevelEndGiveUpTest extends GameHarness {
    /**
     * animTick at 3 or more counts here as the countdown running. The second assertion fails the
     * test if the wait ran out, and the state must still be 15.
     */
    static void waitForCountdown() throws Exception {
        waitFor(() -> num("animTick") >= 3);
        assertEquals(15, state());
        assertTrue("the countdown runs", num("animTick") >= 3);
    }

    /**
     * Returns the score field of the ScoreCanvas once the display shows it. The game state is
     * already back at 2, the main menu's state.
     */
    static int scoreShown() throws Exception {
        waitFor(() -> display.getCurrent().getClass().getName().equals("ScoreCanvas"));
        assertEquals("ScoreCanvas", display.getCurrent().getClass().getName());
        assertEquals(2, state());
        return field("ScoreCanvas", "score").getInt(display.getCurrent());
    }

    @Test
    public void continueGiveUpAndTheLevel21Tally() throws Exception {
        toMainMenu();
        menu(0);
        closeHints();
        set("totalScore", Integer.valueOf(1234));
        walkUntilGameOver();
        assertEquals("the fall after the last life", 0, num("Character.livesLeft"));
        waitForCountdown();
        press(LEFT_SOFT);
        expectState(11);
        assertEquals(3, num("Character.livesLeft"));
        assertEquals(3, num("Character.health"));
        assertEquals(1234, num("totalScore"));

        walkUntilGameOver();
        waitForCountdown();
        press(RIGHT_SOFT);
        assertEquals("the score screen gets the score", 1234, scoreShown());
        assertEquals(0, num("totalScore"));

        press(RIGHT_SOFT);
        // The right soft key leaves the score board. The wait lets GameCanvas become current again
        // before the menu takes keys.
        waitFor(() -> display.getCurrent().getClass().getName().equals("GameCanvas"));
        expectState(2);
        menu(1);
        expectState(13);
        press(LEFT_SOFT);
        expect("level", 21);
        expect("gameCounter", 1);
        expectState(11);
        // Counts for the tally; a new round clears the hits, so the tally takes the counts the
        // game over leaves.
        set("itemCount", Integer.valueOf(3));
        set("enemyHits", Integer.valueOf(7));
        walkUntilGameOver();
        int items = num("itemCount");
        int hits = num("enemyHits");
        expect("topBarY", 0);
        assertEquals("items x 20", items * 20, num("itemBonus"));
        assertEquals("hits / 3 x 80", hits / 3 * 80, num("hitBonus"));
        assertEquals("rounds x 200", num("gameCounter") * 200, num("starBonus"));
        assertEquals("the final tally", items * 20 + hits / 3 * 80 + num("gameCounter") * 200, scoreShown());
    }
}
