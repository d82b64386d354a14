import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * The level clear on the plain levels (PlayTest plays the first level to its clear): the end pickup, the
 * tally, the saved progress, the next level; level 20 ends with the score screen.
 */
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

    /** From the main menu with a save of that many levels: continue (no crazy mode), the last grid entry. */
    static void playLastSavedLevel(int saved) throws Exception {
        RecordStore store = RecordStore.openRecordStore("zdb", true);
        store.setRecord(1, new byte[] {(byte) saved, 0}, 0, 2);
        store.closeRecordStore();
        menu(1);
        expectState(13);
        press(RIGHT_SOFT);
        pressUntil('2', () -> num("levelRow") == (saved - 1) / 5);
        pressUntil('4', () -> num("levelColumn") == (saved - 1) % 5);
        press('5');
        expect("level", saved);
        expectState(11);
    }

    static Object current() {
        return display.getCurrent();
    }

    @Test
    public void endPickupTalliesSavesAndLoadsTheNextLevelAndLevel20EndsWithTheScoreScreen() throws Exception {
        toMainMenu();
        playLastSavedLevel(2);
        int lives = num("Character.livesLeft");
        walkToEndPickup();
        assertEquals("nothing collected, one star x 100", 100, num("hitBonus") + num("itemBonus") + num("starBonus"));
        expect("level", 3);
        expect("totalScore", 100);
        assertEquals("one extra life", lives + 1, num("Character.livesLeft"));
        assertEquals("progress saved in zdb", 3, savedProgress()[0]);
        assertEquals("the next level tallies afresh", 0, num("bonusTotal"));
        closeHints();
        Object player = field("GameCanvas", "player").get(current());
        int x = field("Character", "drawX").getInt(player);
        holdUntil('4', () -> field("Character", "drawX").getInt(player) < x);

        press(LEFT_SOFT);
        expectState(14);
        press('2');
        press('5');
        expectState(2);
        playLastSavedLevel(20);
        walkToEndPickup();
        waitFor(() -> current().getClass().getName().equals("ScoreCanvas"));
        assertEquals("ScoreCanvas", current().getClass().getName());
        assertEquals(2, state());
        assertEquals("score shown", num("totalScore"), field("ScoreCanvas", "score").getInt(current()));
        assertTrue(num("totalScore") > 100);
    }
}
