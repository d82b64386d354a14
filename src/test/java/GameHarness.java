import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the game once per test class (one JVM per class, see the surefire settings) in
 * MicroEmulator's headless host, presses the phone's keys through its display access and reads
 * the game's static state through the class loader of the running MIDlet.
 */
public abstract class GameHarness {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5;
    protected static DisplayAccess display;
    protected static ClassLoader loader;
    static MIDlet game;

    @BeforeClass
    public static void startGame() throws Exception {
        if (display != null) {
            return;
        }
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "176", "208", "--rms", "memory",
            "--appclassloader", "relaxed", "--logCallLocation", "false", "GTSMIDlet"});
        waitFor(() -> {
            game = MIDletBridge.getCurrentMIDlet();
            if (game != null) {
                display = MIDletBridge.getMIDletAccess(game).getDisplayAccess();
                loader = game.getClass().getClassLoader();
            }
            return display != null && display.getCurrent() != null;
        });
    }

    static Field field(String cls, String name) throws Exception {
        Field f = Class.forName(cls, true, loader).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of GameCanvas, or of another game class with "Class.field". */
    static Object get(String name) throws Exception {
        int dot = name.indexOf('.');
        return dot < 0 ? field("GameCanvas", name).get(null) : field(name.substring(0, dot), name.substring(dot + 1)).get(null);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        int dot = name.indexOf('.');
        (dot < 0 ? field("GameCanvas", name) : field(name.substring(0, dot), name.substring(dot + 1))).set(null, value);
    }

    /** An instance field of a game object. */
    static Object of(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Calls a static method of a game class; args are boxed, types given by the caller. */
    static Object call(String cls, String name, Class[] types, Object... args) throws Exception {
        Method m = Class.forName(cls, true, loader).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static Class type(String cls) throws Exception {
        return Class.forName(cls, true, loader);
    }

    /** Something a test waits for. */
    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Waits until the check holds. The limit only ends a test of something broken; a slow machine
     * only makes the wait longer.
     */
    static boolean waitFor(Check check) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !check.ok(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs a task on the display's event thread, between two paints, and waits until it has run
     * (or the game has ended, which stops that thread).
     */
    static void onEventThread(final Runnable task) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    done.countDown();
                }
            }
        });
        assertTrue("ran on the event thread", waitFor(() -> done.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != game));
    }

    /** Waits until the host has handled every key sent so far and the paint under way has ended. */
    static void sync() throws Exception {
        onEventThread(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * A tap, as a player taps: once the input lock has ended and a frame has seen the last key
     * up. The key stays down until a frame has seen it (or a lock dropped it), and the tap
     * returns once the screen has taken it.
     */
    static void press(int keyCode) throws Exception {
        waitFor(() -> num("frameCountdown") == 0 && num("buttonMask") == 0);
        display.keyPressed(keyCode);
        sync();
        final int mask = num("pressedKeys");
        waitFor(() -> mask == 0 || (num("buttonMask") & mask) != 0 || num("pressedKeys") != mask);
        display.keyReleased(keyCode);
        sync();
        // The score board takes its key in its own loop, after its paint.
        Object board = display.getCurrent();
        if (board != null && board.getClass().getName().equals("ScoreCanvas")) {
            waitFor(() -> ((Integer) of(board, "keyCode")).intValue() == 0);
        }
    }

    /** Taps a key until the check holds. */
    static void pressUntil(int keyCode, Check check) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !check.ok() && System.currentTimeMillis() < end;) {
            press(keyCode);
        }
        assertTrue("key " + keyCode + " tapped until its effect", check.ok());
    }

    /** Holds a key until the check holds, then lets it go. */
    static void holdUntil(int keyCode, Check check) throws Exception {
        display.keyPressed(keyCode);
        boolean ok = waitFor(check);
        display.keyReleased(keyCode);
        sync();
        assertTrue("key " + keyCode + " held until its effect", ok);
    }

    static void expect(String name, int value) throws Exception {
        if (!waitFor(() -> num(name) == value)) {
            assertEquals(name, value, num(name));
        }
    }

    static int state() throws Exception {
        return num("gameState");
    }

    static void expectState(int value) throws Exception {
        expect("gameState", value);
    }

    /** From the start to the main menu, answering the music question with no. */
    static void toMainMenu() throws Exception {
        expectState(12);
        pressUntil(RIGHT_SOFT, () -> ((Boolean) get("musicAsked")).booleanValue());
        pressUntil('5', () -> state() == 2);
    }

    /** Moves the main menu cursor to an entry and selects it. */
    static void menu(int entry) throws Exception {
        pressUntil(num("menuIndex") < entry ? '8' : '2', () -> num("menuIndex") == entry);
        press('5');
    }

    /**
     * Walks through the falls and respawns until the game is over (state 15), closing the hints
     * on the way: on the first level's map right into the pit, on the plain map (44 columns)
     * left into the chasm.
     */
    static void walkUntilGameOver() throws Exception {
        for (int i = 0; i < 40 && state() != 15; i++) {
            if (state() == -2) {
                expect("dialogY", 139);
                press('5');
            } else if (state() == 11) {
                // The first level's moving train bridges the pit until its lead car has left.
                waitFor(() -> num("level") == 21 || ((Vector) get("cars")).size() < num("carCount"));
                holdUntil(num("mapPixelWidth") == 44 * 16 ? '4' : '6', () -> state() != 11);
            } else {
                waitFor(() -> state() == 11 || state() == -2 || state() == 15);
            }
        }
        expectState(15);
    }

    /**
     * Closes the tutorial dialogs until a whole frame of play has run without one: a hint rises
     * from inside a play frame, which also moves the clouds (playTicks).
     */
    static void closeHints() throws Exception {
        for (int i = 0; i < 100 && waitFor(() -> state() == 11 || state() == -2); i++) {
            if (state() == -2) {
                // The dialog takes keys once it has risen.
                expect("dialogY", 139);
                press('5');
                continue;
            }
            final int clouds = num("playTicks");
            waitFor(() -> num("playTicks") != clouds);
            if (state() == 11) {
                return;
            }
        }
        fail("still in state " + state());
    }
}
