/*
 * Checks the game's rules directly, calling its private methods and reading its statics through
 * the MIDlet's class loader, in four tests that run in name order on one game. The first maps key
 * codes to masks and checks held keys and the input lock. The second parses every level map and
 * text section from the resource files and checks line breaking and paging. The third probes level
 * 1's loading, movement, collisions, animation, flipped drawing and cage removal, and the fourth
 * checks level 21's settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rules the game rests on: key masks and lock, map and text parsing, collisions, animations, level 21. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest extends GameHarness {
    /** Through a method handle: Method.invoke breaks after 15 calls under the MIDlet class loader. */
    static Object run(Object o, String m, Class[] types, Object... args) throws Throwable {
        // A Class selects a static method called without a receiver; any other object selects an
        // instance method of its class, bound to that object.
        boolean cls = o instanceof Class;
        Method x = (cls ? (Class) o : o.getClass()).getDeclaredMethod(m, types);
        x.setAccessible(true);
        return cls ? MethodHandles.lookup().unreflect(x).invokeWithArguments(args)
            : MethodHandles.lookup().unreflect(x).bindTo(o).invokeWithArguments(args);
    }

    static Object gc(String m, Class[] types, Object... args) throws Throwable {
        return run(type("GameCanvas"), m, types, args);
    }

    static String resource(String name) throws Exception {
        // Reads a resource from the source tree as UTF-16LE text and drops its first char, giving
        // the text the parsers' results are compared with.
        return new String(Files.readAllBytes(Paths.get("src/main/resources" + name)), "UTF-16LE").substring(1);
    }

    /** Pauses play, closing any hint dialog that rises first. */
    static void pause() throws Exception {
        closeHints();
        press(LEFT_SOFT);
        expectState(14);
    }

    @Test
    public void a_keyMasksHeldKeysTapsAndInputLock() throws Throwable {
        // Each code pairs with the mask at its index. Digits give 1 << digit, the soft keys 0x1000
        // and 0x2000, '*' and '#' 0x400 and 0x800, and an unknown key 0. The codes -1 to -5 share
        // the masks of 2, 8, 4, 6 and 5.
        int[] codes = {-6, -7, -5, -1, -2, -3, -4, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#', 'a'};
        int[] masks = {0x1000, 0x2000, 0x20, 4, 0x100, 0x10, 0x40, 1, 2, 4, 8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800, 0};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("key " + codes[i], masks[i], gc("keyToMask", new Class[] {int.class}, codes[i]));
        }
        toMainMenu();
        display.keyPressed('8');
        expect("buttonMask", 0x100);
        int tick = num("tick");
        // Holding 8 for more than five ticks still moves the cursor only once, from 0 to 1.
        waitFor(() -> num("tick") > tick + 5);
        assertEquals("a held key counts once", 1, num("menuIndex"));
        display.keyReleased('8');
        expect("buttonMask", 0);
        press('8');
        assertEquals("a tap counts once", 2, num("menuIndex"));
        // Run on the event thread, between two paints. While the lock of 15 lasts, frameCountdown
        // is above 0 and presses leave pressedKeys at 0.
        onEventThread(() -> {
            try {
                gc("setInputLock", new Class[] {long.class}, 15L);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        });
        display.keyPressed('8');
        sync();
        assertEquals("presses dropped while locked", 0, num("pressedKeys"));
        display.keyReleased('8');
        expect("frameCountdown", 0);
        assertEquals(2, num("menuIndex"));
        press('2');
        assertEquals("keys work after the lock", 1, num("menuIndex"));
    }

    @Test
    public void b_mapsAndTextSectionsParseAndPage() throws Throwable {
        // Maps 0 to 20: the first line holds rows,columns and each later line one row of
        // comma-separated shorts, which loadTileMap must return unchanged.
        for (int m = 0; m <= 20; m++) {
            String[] lines = resource("/" + m + ".ini").split("\r\n");
            short[][] map = (short[][]) gc("loadTileMap", new Class[] {String.class}, "/" + m + ".ini");
            assertEquals(lines[0], map.length + "," + map[0].length);
            for (int r = 0; r < map.length; r++) {
                String[] cells = lines[r + 1].split(",");
                assertEquals(cells.length, map[r].length);
                for (int c = 0; c < cells.length; c++) {
                    assertEquals(m + ".ini " + r + "," + c, Short.parseShort(cells[c]), map[r][c]);
                }
            }
        }
        String file = resource("/word_CXBD.txt");
        Font font = (Font) get("font");
        String[] tags = {"A", "S", "I", "G", "C", "D1", "D5", "D9"};
        // Each tag's kind goes to loadTextWithTag; for kind 5 the digits after D are passed as the
        // key, so D1, D5 and D9 pick three sections of that kind.
        int[] types = {1, 2, 6, 7, 8, 5, 5, 5};
        int[][] boxes = {{160, 183}, {125, 49}, {100, 40}};
        for (int t = 0; t < tags.length; t++) {
            String marker = "</" + tags[t] + ">";
            int from = file.indexOf(marker) + marker.length();
            for (int b = 0; b < boxes.length; b++) {
                gc("loadTextWithTag", new Class[] {String.class, int.class, String.class, Font.class, int.class, int.class, int.class},
                    "/word_CXBD.txt", types[t], types[t] == 5 ? tags[t].substring(1) : null, font, 1, boxes[b][0], boxes[b][1]);
                String text = new String((char[]) get("text"));
                assertEquals(file.substring(from, file.indexOf(marker, from)), text);
                int[] start = (int[]) get("segStart");
                int[] end = (int[]) get("segEnd");
                StringBuffer joined = new StringBuffer();
                for (int i = 0; i < start.length; i++) {
                    joined.append(text.substring(start[i], end[i]));
                    assertTrue("line fits", font.substringWidth(text, start[i], end[i] - start[i]) < boxes[b][0] + 16);
                }
                // The \n and \p markers stay in the loaded text but belong to no line, so the
                // lines joined give the text without them.
                assertEquals("lines cover the text", text.replace("\\n", "").replace("\\p", ""), joined.toString());
                // Each box holds at most as many lines as fit; one that holds fewer ends at a "\p".
                int perPage = (boxes[b][1] + 2) / num("lineStep");
                int[] first = (int[]) get("pageStartSeg");
                assertEquals(first.length, num("pageCount"));
                for (int page = 0; page < first.length; page++) {
                    // For the last page, next is start.length + 1, one past the segment count, so
                    // the full-or-\p test passes for it whatever its size.
                    int next = page + 1 < first.length ? first[page + 1] : start.length + 1;
                    assertTrue(tags[t] + " page " + page, next - first[page] <= perPage && next > first[page]);
                    assertTrue(tags[t] + " page " + page + " full or ended by \\p",
                        next - first[page] == perPage || next > start.length || text.startsWith("\\p", end[next - 2]));
                }
            }
        }
    }

    @Test
    public void c_levelLoadCollisionsAndAnimations() throws Throwable {
        if (state() != 2) {
            toMainMenu();
        }
        menu(0);
        pause();
        assertEquals("62x16 map in pixels", 992 * 1000 + 256, num("mapPixelWidth") * 1000 + num("mapPixelHeight"));
        Vector cars = (Vector) get("cars");
        Vector parts = (Vector) get("specialSprites");
        // Packed as tiles * 100 + track: 287 tile sprites and 10 track sprites.
        assertEquals("tiles, track", 28710, ((Vector) get("tileSprites")).size() * 100 + ((Vector) get("trackSprites")).size());
        assertEquals("train cars", num("carCount"), cars.size());
        Object game = display.getCurrent();
        Object player = of(game, "player");
        Object pickup = parts.lastElement();
        // Packed as mode * 100 + tile column + parts * 100: mode 5, column 57 and eleven special
        // sprites give 500 + 57 + 1100.
        assertEquals("end pickup in column 57, after the enemy and nine items", 557 + 1100,
            ((Number) of(pickup, "mode")).intValue() * 100 + (Integer) run(pickup, "getTileX", new Class[0]) + parts.size() * 100);
        Class ch = type("Character");
        Class[] move = {ch, int.class, int.class};
        // The last argument follows the keypad, with 8 below, 2 above and 6 right; the player
        // stands on a floor, with air above and room to the right.
        assertFalse("floor below", (Boolean) run(game, "canMove", move, player, 4, 8));
        assertTrue("air above", (Boolean) run(game, "canMove", move, player, 4, 2));
        assertTrue("free to the right", (Boolean) run(game, "canMove", move, player, 4, 6));
        Class[] two = {ch, ch};
        assertTrue((Boolean) gc("collides", two, player, player));
        assertFalse("cars side by side only touch", (Boolean) gc("collides", two, cars.elementAt(0), cars.elementAt(1)));
        assertFalse("pickup far away", (Boolean) gc("collidesWithScroll", two, player, pickup));
        // After each load, spriteData[0][1] must equal the sheet's position in this list; the last
        // sheet loaded stays in anim.
        String[] sheets = {"chengxiang", "yangjian", "baodai", "ditu", "texiao", "tielong"};
        Object anim = null;
        for (int i = 0; i < sheets.length; i++) {
            anim = gc("loadFrames", new Class[] {String.class}, sheets[i]);
            assertEquals(sheets[i] + " image", i, ((byte[][]) of(anim, "spriteData"))[0][1]);
        }
        Class[] st = {int.class, boolean.class};
        run(anim, "setState", st, 1, true);
        assertTrue("a one-step state is at its end", (Boolean) run(anim, "isAtEnd", new Class[0]));
        // Replaces the data with one state of three frames. The setState(0, true) calls that
        // follow show each frame held for two calls, wrapping back to frame 0 while looping.
        run(anim, "setData", new Class[] {short[][].class, short[][].class, byte[][].class, short[][].class, short[][].class},
            new short[][] {{0, 0, 2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 0}}, new short[][] {{3, 0}},
            of(anim, "spriteData"), of(anim, "partData"), of(anim, "partRects"));
        int[] frames = {0, 1, 1, 2, 2, 0, 0, 1, 1, 2};
        for (int i = 0; i < frames.length; i++) {
            run(anim, "setState", st, 0, true);
            assertEquals("2 ticks per frame, tick " + i, frames[i], ((Number) of(anim, "frame")).intValue());
        }
        assertTrue((Boolean) run(anim, "isAtEnd", new Class[0]));
        run(anim, "setState", st, 0, false);
        run(anim, "setState", st, 0, false);
        assertEquals("no loop, no advance", (short) 2, of(anim, "frame"));
        // A mirrored state (flag 1) drawing a vertically flipped piece (flag 2): both flips, a 180 turn.
        Object flipped = gc("loadFrames", new Class[] {String.class}, "texiao");
        run(flipped, "setData", new Class[] {short[][].class, short[][].class, byte[][].class, short[][].class, short[][].class},
            new short[][] {{0, 0, 1, 0, 0}}, new short[][] {{1, 1}}, new byte[][] {{0, 0, 0, 2, 0, 0}},
            new short[][] {{1, 16, 16}}, new short[][] {{0, 0, 8, 8}});
        run(flipped, "setState", st, 0, true);
        int[] manipulation = {-1};
        // The proxy records argument 4, the manipulation, of each call it gets; 180 is the mirror
        // and the vertical flip together.
        Object recorder = Proxy.newProxyInstance(loader, new Class[] {type("com.nokia.mid.ui.DirectGraphics")}, (p, m, a) -> {
            manipulation[0] = (Integer) a[4];
            return null;
        });
        onEventThread(() -> {
            try {
                Object before = get("directGraphics");
                set("graphics", new Graphics() {
                    public void setClip(int x, int y, int w, int h) { }
                });
                set("directGraphics", recorder);
                run(flipped, "draw", new Class[] {int.class, int.class}, 20, 20);
                set("graphics", null);
                set("directGraphics", before);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("mirror and vertical flip", 180, manipulation[0]);
        // A cage (mode 7) that has burst (kind 1, its animation at the end) as it rises off the
        // screen is removed once; the cage after it stays.
        Vector cages = new Vector();
        Object[] kept = new Object[1];
        Object atEnd = anim;
        onEventThread(() -> {
            try {
                Vector saved = (Vector) get("specialSprites");
                set("specialSprites", cages);
                Class[] sprite = {int.class, int.class, int.class, int.class};
                // The column under the middle of the 176-pixel screen: cameraX 320 gives (320 +
                // 88) / 16 = 25. Both cages go into that column, the second with 10 where the
                // first has 0.
                int column = (num("cameraX") + 88) / 16;
                run(game, "addSpecialSprite", sprite, column, 0, 23, 0);
                run(game, "addSpecialSprite", sprite, column, 10, 23, 0);
                Object burst = cages.elementAt(0);
                ch.getField("kind").setInt(burst, 1);
                ch.getField("sprite").set(burst, atEnd);
                kept[0] = cages.elementAt(1);
                // One update of the swapped-in list must remove only the burst cage; the game's
                // own list is restored before the event thread goes on.
                run(game, "updateSpecialSprites", new Class[0]);
                set("specialSprites", saved);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(1, cages.size());
        assertSame(kept[0], cages.elementAt(0));
        press(RIGHT_SOFT);
        expectState(11);
    }

    @Test
    public void d_level21Difficulty() throws Exception {
        pause();
        // With the cursor starting at 0, three presses of 8 reach entry 3, which 5 selects to
        // leave for the main menu.
        for (int i = 0; i < 3; i++) {
            press('8');
        }
        press('5');
        expectState(2);
        menu(1);
        expectState(13);
        set("unlockedLevels", 12);
        press(LEFT_SOFT);
        expectState(11);
        assertEquals(21, num("level"));
        // Packed as cars * 1000 + speed * 100 + turnDelay: 10 cars, speed 4 and turn delay 9 give
        // 10409.
        assertEquals("10 cars at speed 4, turn delay 9", 10409, num("carCount") * 1000 + num("speed") * 100 + num("turnDelay"));
        assertEquals(10, ((Vector) get("cars")).size());
        Vector parts = (Vector) get("specialSprites");
        // None of level 21's special sprites may have mode 5, the end pickup's mode in level 1.
        for (int i = 0; i < parts.size(); i++) {
            assertTrue("no end pickup", ((Number) of(parts.elementAt(i), "mode")).intValue() != 5);
        }
    }
}
