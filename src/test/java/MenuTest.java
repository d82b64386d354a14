/*
 * Drives the menus in four tests that run in name order and share one game. Each test starts with
 * toMenu, which walks back to the main menu from wherever the last test stopped, and each ends in
 * the main menu. They cover pausing by key and by the host hiding and showing the canvas, the
 * music setting and its player, the help and text pages with the unlock sequence, and the level
 * select reading progress from the zdb record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Pause menu, settings, help and text pages, level select. Each test starts and ends in the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {
    /**
     * Taken on the first toMenu while the start screen (state 12) is up, so later tests can make
     * it current again after another screen has replaced it.
     */
    static Displayable canvas;

    static boolean flag(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    static void expectFlag(String name, boolean value) throws Exception {
        waitFor(() -> flag(name) == value);
        assertEquals(name, value, flag(name));
    }

    /** The setting and the player: music on keeps a player, music off closes it. */
    static void expectMusic(boolean on) throws Exception {
        waitFor(() -> flag("soundOn") == on && (get("musicPlayer") != null) == on);
        assertEquals("music setting", on, flag("soundOn"));
        assertEquals("music player", on, get("musicPlayer") != null);
    }

    /** Back to the main menu from wherever an earlier test stopped. */
    static void toMenu() throws Exception {
        if (canvas == null) {
            expectState(12);
            canvas = display.getCurrent();
        }
        if (display.getCurrent() != canvas) {
            display.getDisplay().setCurrent(canvas);
        }
        // Each pass takes one step by state. The start screen runs toMainMenu, and the pause menu
        // picks entry 3. A suspended pause or a hint closes with 5, and play opens the pause menu
        // with the left soft key. Any other state backs out with the right soft key, while states
        // 1 and 2 only wait.
        waitFor(() -> {
            int s = state();
            if (s == 12) {
                toMainMenu();
            } else if (s == 14 && !flag("suspended")) {
                pick("pauseIndex", 3);
            } else if (s != 1 && s != 2) {
                press(flag("suspended") || s == -2 ? '5' : s == 11 ? LEFT_SOFT : RIGHT_SOFT);
            }
            return state() == 2;
        });
        expectState(2);
    }

    static void toPlay() throws Exception {
        toMenu();
        menu(0);
        closeHints();
    }

    /** Moves a sub-menu cursor (pauseIndex, helpIndex) with 8 and selects with 5. */
    static void pick(String cursor, int entry) throws Exception {
        // Moves with 8 only; pressUntil fails the test if the cursor has not reached the entry
        // within its minute.
        pressUntil('8', () -> num(cursor) == entry);
        press('5');
    }

    @Test
    public void a_pauseByLeftSoftKeyAndByHiding() throws Exception {
        toPlay();
        press(LEFT_SOFT);
        expectState(14);
        pick("pauseIndex", 0);
        expectState(11);
        // What the host does when its window is minimized and restored. It ignores the pause's
        // setCurrent(null); the restore's setCurrent(canvas) hides and shows the canvas.
        MIDletAccess host = MIDletBridge.getMIDletAccess(game);
        host.pauseApp();
        host.startApp();
        expectFlag("suspended", true);
        assertEquals("hiding play opens the pause menu", 14, state());
        // While play is suspended, 8 must leave the flag set; only 5 clears it, and the pause menu
        // stays open.
        press('8');
        assertTrue("only 5 returns to the game: 按5键返回游戏", flag("suspended"));
        press('5');
        expectFlag("suspended", false);
        assertEquals(14, state());
        pick("pauseIndex", 0);
        expectState(11);
        press(LEFT_SOFT);
        expectState(14);
        pick("pauseIndex", 3);
        expectState(2);
    }

    @Test
    public void b_settingsTurnMusicOnAndOffAndGoBack() throws Exception {
        toPlay();
        press(LEFT_SOFT);
        expectState(14);
        pick("pauseIndex", 1);
        expectState(10);
        press(RIGHT_SOFT);
        expectState(14);
        pick("pauseIndex", 3);
        expectState(2);
        menu(2);
        expectState(10);
        // Checked against the setting as found, since earlier steps decide it. 5 flips it and the
        // left soft key flips it back.
        boolean on = flag("soundOn");
        press('5');
        expectMusic(!on);
        press(LEFT_SOFT);
        expectMusic(on);
        press(RIGHT_SOFT);
        expectState(2);
    }

    @Test
    public void c_helpEntriesTextPagesAndCheat() throws Exception {
        toPlay();
        press(LEFT_SOFT);
        expectState(14);
        pick("pauseIndex", 2);
        expectState(3);
        press(RIGHT_SOFT);
        expectState(14);
        pick("pauseIndex", 3);
        expectState(2);
        menu(4);
        expectState(3);
        // Help entry n opens state 6 + n, and its loaded text must begin with strings[8 + n].
        String[] strings = (String[]) get("strings");
        for (int entry = 0; entry < 3; entry++) {
            pick("helpIndex", entry);
            expectState(6 + entry);
            assertTrue("entry " + entry + " shows its own text", new String((char[]) get("text")).startsWith(strings[8 + entry]));
            press(RIGHT_SOFT);
            expectState(3);
        }
        press(RIGHT_SOFT);
        expectState(2);
        menu(5);
        expectState(4);
        assertEquals("two pages", 2, num("pageCount"));
        press('5');
        expect("textPage", 2);
        press('8');
        assertEquals("the last page stays", 2, num("textPage"));
        press('2');
        expect("textPage", 1);
        press('8');
        expect("textPage", 2);
        // 3, 3, 7 on this text screen turns cheatEnabled on, and with it unlockedLevels becomes
        // 20.
        press('3');
        press('3');
        press('7');
        expectFlag("cheatEnabled", true);
        expect("unlockedLevels", 20);
        press(RIGHT_SOFT);
        expectState(2);
        menu(6);
        expectState(5);
        assertEquals("two pages", 2, num("pageCount"));
        press('8');
        expect("textPage", 2);
        press('2');
        expect("textPage", 1);
        press(RIGHT_SOFT);
        expectState(2);
        // The cheat unlocks every level on every frame; off again so the other tests see the saved progress.
        set("cheatEnabled", Boolean.FALSE);
    }

    @Test
    public void d_levelSelectCrazyModeAndSavedLevels() throws Exception {
        toMenu();
        // Record 1 of zdb becomes {7, 0}, added when the store is empty, so the level select reads
        // seven unlocked levels.
        RecordStore store = RecordStore.openRecordStore("zdb", true);
        if (store.getNumRecords() == 0) {
            store.addRecord(new byte[] {7, 0}, 0, 2);
        } else {
            store.setRecord(1, new byte[] {7, 0}, 0, 2);
        }
        store.closeRecordStore();
        menu(1);
        expectState(13);
        assertEquals("unlocked levels read from zdb", 7, num("unlockedLevels"));
        // In the level select the left soft key starts level 21, whose train has 8 cars at speed 3
        // with seven levels unlocked. The right soft key opens the level grid instead, and a
        // second one returns to the main menu.
        press(LEFT_SOFT);
        expect("level", 21);
        assertEquals("level 21 difficulty for 7 unlocked levels", 8, num("carCount"));
        assertEquals(3, num("speed"));
        closeHints();
        press(LEFT_SOFT);
        expectState(14);
        pick("pauseIndex", 3);
        expectState(2);
        menu(1);
        expectState(13);
        press(RIGHT_SOFT);
        expectFlag("selectingLevel", true);
        press(RIGHT_SOFT);
        expectState(2);
        menu(1);
        press(RIGHT_SOFT);
        expectFlag("selectingLevel", true);
        // 8 then 6 move the grid cursor onto the cell that starts level 7.
        press('8');
        press('6');
        press('5');
        expect("level", 7);
        closeHints();
        press(LEFT_SOFT);
        expectState(14);
        pick("pauseIndex", 3);
        expectState(2);
    }
}
