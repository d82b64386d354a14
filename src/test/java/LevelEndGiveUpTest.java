import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: game over, the continue countdown, continue and give up, the level-21 final tally. */
public class LevelEndGiveUpTest extends GameHarness {
    /**
     * The shipped maps hold no hazard, so the last life is lost by one hit (the flag a hazard
     * sets) with the life counter lowered to 0; the game's own hit and death handling does the
     * rest.
     */
    static void loseLastLife() throws Exception {
        waitFor(() -> state() == 11 && !((Boolean) get("cutscene")).booleanValue());
        set("Character.maxLives", Integer.valueOf(0));
        set("Character.lives", Integer.valueOf(1));
        field("Character", "dying").setBoolean(field("GameCanvas", "player").get(display.getCurrent()), true);
        expectState(15);
    }

    static void waitForCountdown() throws Exception {
        waitFor(() -> num("animTick") >= 3);
        assertEquals(15, state());
        assertTrue("the countdown runs", num("animTick") >= 3);
    }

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
        loseLastLife();
        waitForCountdown();
        press(LEFT_SOFT);
        expectState(11);
        assertEquals(3, num("Character.maxLives"));
        assertEquals(3, num("Character.lives"));
        assertEquals(1234, num("totalScore"));

        loseLastLife();
        waitForCountdown();
        press(RIGHT_SOFT);
        assertEquals("the score screen gets the score", 1234, scoreShown());
        assertEquals(0, num("totalScore"));

        press(RIGHT_SOFT);
        waitFor(() -> display.getCurrent().getClass().getName().equals("GameCanvas"));
        expectState(2);
        menu(1);
        expectState(13);
        press(LEFT_SOFT);
        expect("level", 21);
        expect("gameCounter", 1);
        expectState(11);
        set("lives2", Integer.valueOf(3));
        set("coinsCollected", Integer.valueOf(7));
        loseLastLife();
        expect("topBarY", 0);
        assertEquals("items x 20", 60, num("itemBonus"));
        assertEquals("coins / 3 x 80", 160, num("coinBonus"));
        assertEquals("rounds x 200", num("gameCounter") * 200, num("starBonus"));
        assertEquals("the final tally", 220 + num("gameCounter") * 200, scoreShown());
    }
}
