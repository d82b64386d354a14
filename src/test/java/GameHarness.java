import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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

    @BeforeClass
    public static void startGame() throws Exception {
        if (display != null) {
            return;
        }
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "176", "208", "--rms", "memory",
            "--appclassloader", "relaxed", "--logCallLocation", "false", "GTSMIDlet"});
        for (int i = 0; i < 200 && (display == null || display.getCurrent() == null); i++) {
            Thread.sleep(50);
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
                display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
                loader = midlet.getClass().getClassLoader();
            }
        }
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

    /** A short tap: the game sees it on the next frame. */
    static void press(int keyCode) throws Exception {
        display.keyPressed(keyCode);
        Thread.sleep(30);
        display.keyReleased(keyCode);
        Thread.sleep(170);
    }

    static void hold(int keyCode, long millis) throws Exception {
        display.keyPressed(keyCode);
        Thread.sleep(millis);
        display.keyReleased(keyCode);
        Thread.sleep(100);
    }

    static boolean waitUntil(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (num(name) == value) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    static void expect(String name, int value, long millis) throws Exception {
        if (!waitUntil(name, value, millis)) {
            assertEquals(name, value, num(name));
        }
    }

    static int state() throws Exception {
        return num("gameState");
    }

    static void expectState(int value) throws Exception {
        expect("gameState", value, 8000);
    }

    /** From the start to the main menu, answering the music question with no. */
    static void toMainMenu() throws Exception {
        expectState(12);
        for (int i = 0; i < 10 && !((Boolean) get("musicAsked")).booleanValue(); i++) {
            press(RIGHT_SOFT);
        }
        for (int i = 0; i < 60 && state() != 2; i++) {
            press('5');
        }
        expectState(2);
    }

    /** Moves the main menu cursor to an entry and selects it. */
    static void menu(int entry) throws Exception {
        for (int i = 0; i < 10 && num("menuIndex") != entry; i++) {
            press(num("menuIndex") < entry ? '8' : '2');
        }
        expect("menuIndex", entry, 2000);
        press('5');
    }

    /** Closes the tutorial dialogs until play runs. */
    static void closeHints() throws Exception {
        for (int i = 0; i < 40; i++) {
            if (waitUntil("gameState", -2, 1500)) {
                press('5');
            } else if (state() == 11) {
                return;
            }
        }
        fail("still in state " + state());
    }
}
