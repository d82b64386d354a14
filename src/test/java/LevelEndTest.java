import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Job 7: the end pickup, the tally, the saved progress, the next level; level 20 ends with the score screen. */
public class LevelEndTest extends GameHarness {
    /** Walks right (6) until the end pickup starts the level clear (16). */
    static void walkToEndPickup() throws Exception {
        closeHints();
        holdUntil('6', () -> state() != 11);
        expectState(16);
    }

    static byte[] savedProgress() throws Exception {
        RecordStore store = RecordStore.openRecordStore("zdb", true);
        try {
            return store.getNumRecords() == 0 ? new byte[1] : store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    static Object current() {
        return display.getCurrent();
    }

    @Test
    public void endPickupTalliesSavesAndLoadsTheNextLevelAndLevel20EndsWithTheScoreScreen() throws Exception {
        toMainMenu();
        menu(0);
        closeHints();
        set("lives2", 13);
        set("coinsCollected", 7);
        int lives = num("Character.maxLives");
        walkToEndPickup();
        assertEquals(1, num("level"));
        assertEquals("items x 10", 130, num("itemBonus"));
        assertEquals("coins / 3 x 50", 100, num("coinBonus"));
        assertEquals("one star x 100", 100, num("starBonus"));
        int bonus = 330;
        expect("level", 2);
        expect("totalScore", bonus);
        assertEquals("1 + items / 10 extra lives", lives + 2, num("Character.maxLives"));
        assertEquals("progress saved in zdb", 2, savedProgress()[0]);
        assertEquals("the next level tallies afresh", 0, num("bonusTotal"));
        assertEquals(0, num("coinsCollected"));
        closeHints();
        Object player = field("GameCanvas", "player").get(current());
        int x = field("Character", "drawX").getInt(player);
        holdUntil('6', () -> field("Character", "drawX").getInt(player) > x);

        // A save with 20 levels: pause, main menu, continue (no crazy mode), the last grid entry.
        RecordStore store = RecordStore.openRecordStore("zdb", true);
        store.setRecord(1, new byte[] {20, 0}, 0, 2);
        store.closeRecordStore();
        press(LEFT_SOFT);
        expectState(14);
        press('2');
        press('5');
        expectState(2);
        menu(1);
        expectState(13);
        press(RIGHT_SOFT);
        press('2');
        press('4');
        press('5');
        expect("level", 20);
        expectState(11);
        walkToEndPickup();
        waitFor(() -> current().getClass().getName().equals("ScoreCanvas"));
        assertEquals("ScoreCanvas", current().getClass().getName());
        assertEquals(2, state());
        assertEquals("score shown", num("totalScore"), field("ScoreCanvas", "score").getInt(current()));
        assertTrue(num("totalScore") > bonus);
    }
}
