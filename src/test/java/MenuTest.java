import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 9-12: pause menu, settings, help and text pages, level select. Each test starts and ends in the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {
    static Displayable canvas;

    /** A tap held long enough to outlast a slow frame (the music player loads inside paint). */
    static void tap(int keyCode) throws Exception {
        hold(keyCode, 150);
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    static void expectFlag(String name, boolean value) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; flag(name) != value && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        assertEquals(name, value, flag(name));
    }

    /** The setting and the player: music on keeps a player, music off closes it. */
    static void expectMusic(boolean on) throws Exception {
        for (int i = 0; i < 250 && (flag("soundOn") != on || (get("musicPlayer") != null) != on); i++) {
            Thread.sleep(20);
        }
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
        for (int i = 0; i < 20 && state() != 2; i++) {
            int s = state();
            if (s == 12) {
                toMainMenu();
            } else if (s == 14 && !flag("loading")) {
                pick("pauseIndex", 3);
            } else if (s != 1) {
                tap(flag("loading") || s == -2 ? '5' : s == 11 ? LEFT_SOFT : RIGHT_SOFT);
            }
            Thread.sleep(300);
        }
        expectState(2);
    }

    static void toPlay() throws Exception {
        toMenu();
        menu(0);
        closeHints();
    }

    /** Moves a sub-menu cursor (pauseIndex, helpIndex) with 8 and selects with 5. */
    static void pick(String cursor, int entry) throws Exception {
        for (int i = 0; i < 8 && num(cursor) != entry; i++) {
            tap('8');
        }
        expect(cursor, entry, 2000);
        tap('5');
    }

    /** Runs on the display's event thread, between two paints. */
    static void onEventThread(final Runnable task) throws Exception {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        synchronized (done) {
            display.getDisplay().callSerially(new Runnable() {
                public void run() {
                    try {
                        task.run();
                    } finally {
                        synchronized (done) {
                            ran[0] = true;
                            done.notifyAll();
                        }
                    }
                }
            });
            for (int i = 0; i < 50 && !ran[0]; i++) {
                done.wait(100);
            }
        }
        assertTrue("ran on the event thread", ran[0]);
    }

    @Test
    public void job09PauseByLeftSoftKeyAndByHiding() throws Exception {
        toPlay();
        tap(LEFT_SOFT);
        expectState(14);
        pick("pauseIndex", 0);
        expectState(11);
        display.getDisplay().setCurrent(new Form("call"));
        expectFlag("loading", true);
        assertEquals("hiding play opens the pause menu", 14, state());
        display.getDisplay().setCurrent(canvas);
        Thread.sleep(300);
        tap('8');
        assertTrue("only 5 returns to the game", flag("loading"));
        tap('5');
        expectFlag("loading", false);
        assertEquals(14, state());
        pick("pauseIndex", 3);
        expectState(2);
    }

    @Test
    public void job10SettingsTurnMusicOnAndOffAndGoBack() throws Exception {
        toPlay();
        tap(LEFT_SOFT);
        expectState(14);
        pick("pauseIndex", 1);
        expectState(10);
        tap(RIGHT_SOFT);
        expectState(14);
        pick("pauseIndex", 3);
        expectState(2);
        menu(2);
        expectState(10);
        boolean on = flag("soundOn");
        tap('5');
        expectMusic(!on);
        tap(LEFT_SOFT);
        expectMusic(on);
        tap(RIGHT_SOFT);
        expectState(2);
    }

    @Test
    public void job11HelpEntriesTextPagesAndCheat() throws Exception {
        toPlay();
        tap(LEFT_SOFT);
        expectState(14);
        pick("pauseIndex", 2);
        expectState(3);
        tap(RIGHT_SOFT);
        expectState(14);
        pick("pauseIndex", 3);
        expectState(2);
        menu(4);
        expectState(3);
        String[] strings = (String[]) get("strings");
        for (int entry = 0; entry < 3; entry++) {
            pick("helpIndex", entry);
            expectState(6 + entry);
            assertTrue("entry " + entry + " shows its own text", new String((char[]) get("text")).startsWith(strings[8 + entry]));
            tap(RIGHT_SOFT);
            expectState(3);
        }
        tap(RIGHT_SOFT);
        expectState(2);
        menu(5);
        expectState(4);
        // The shipped text fits one page; laid out into a box two lines high it spans several.
        onEventThread(new Runnable() {
            public void run() {
                try {
                    call("GameCanvas", "loadText", new Class[] {String.class, int.class, Font.class, int.class, int.class, int.class},
                        "/word_CXBD.txt", 1, get("font"), 1, 160, 2 * ((Font) get("font")).getHeight());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        int pages = num("pageCount");
        assertTrue("several pages: " + pages, pages >= 3);
        tap('5');
        expect("textPage", 2, 2000);
        tap('8');
        expect("textPage", 3, 2000);
        tap('2');
        expect("textPage", 2, 2000);
        for (int i = 0; i < pages; i++) {
            tap('8');
        }
        expect("textPage", pages, 2000);
        tap('3');
        tap('3');
        tap('7');
        expectFlag("cheatEnabled", true);
        expect("unlockedLevels", 20, 2000);
        tap(RIGHT_SOFT);
        expectState(2);
        menu(6);
        expectState(5);
        tap(RIGHT_SOFT);
        expectState(2);
        // The cheat unlocks every level on every frame; off again so the other tests see the saved progress.
        set("cheatEnabled", Boolean.FALSE);
    }

    @Test
    public void job12LevelSelectCrazyModeAndSavedLevels() throws Exception {
        toMenu();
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
        tap(LEFT_SOFT);
        expect("level", 21, 2000);
        assertEquals("level 21 difficulty for 7 unlocked levels", 8, num("targetCount"));
        assertEquals(3, num("speed"));
        closeHints();
        tap(LEFT_SOFT);
        expectState(14);
        pick("pauseIndex", 3);
        expectState(2);
        menu(1);
        expectState(13);
        tap(RIGHT_SOFT);
        expectFlag("selectingLevel", true);
        tap(RIGHT_SOFT);
        expectState(2);
        menu(1);
        tap(RIGHT_SOFT);
        expectFlag("selectingLevel", true);
        tap('8');
        tap('6');
        tap('5');
        expect("level", 7, 2000);
        closeHints();
        tap(LEFT_SOFT);
        expectState(14);
        pick("pauseIndex", 3);
        expectState(2);
    }
}
