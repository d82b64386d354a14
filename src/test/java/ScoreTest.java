import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.lang.invoke.MethodHandles;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import scoreserver.ScoreServer;

/** Score board, high score entry, upload; then the rank insertion and ranking rules. One game, tests in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreTest extends GameHarness {
    static ScoreServer server = serve();
    /** Every URL the JVM connected to (game HTTP and the SMS stand-in), seen through the default ProxySelector. */
    static final List<URI> urls = Collections.synchronizedList(new ArrayList<URI>());

    static ScoreServer serve() {
        try {
            ScoreServer s = ScoreServer.start(0);
            System.setProperty("gateway", "127.0.0.1:" + s.port());
            ProxySelector.setDefault(new ProxySelector() {
                public List<Proxy> select(URI uri) {
                    urls.add(uri);
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                public void connectFailed(URI uri, SocketAddress sa, java.io.IOException e) { }
            });
            return s;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * A server at the gateway that answers each request whose path ends with a key by its reply (a
     * 200 body, or "302 " and a location), and any other with "OK"; for the score server's odd answers.
     */
    static HttpServer answering(String... endsAndReplies) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            String reply = "OK";
            for (int i = 0; i < endsAndReplies.length; i += 2) {
                if (ex.getRequestURI().getPath().endsWith(endsAndReplies[i])) {
                    reply = endsAndReplies[i + 1];
                }
            }
            boolean moved = reply.startsWith("302 ");
            byte[] body = moved ? new byte[0] : reply.getBytes("UTF-8");
            if (moved) {
                ex.getResponseHeaders().set("Location", reply.substring(4));
            }
            ex.sendResponseHeaders(moved ? 302 : 200, moved ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        s.start();
        System.setProperty("gateway", "127.0.0.1:" + s.getAddress().getPort());
        return s;
    }

    /** Uploads a score from a new score screen and waits for the result page. */
    static Object upload(int score) throws Throwable {
        Object board = scoreScreen(score);
        press(LEFT_SOFT);
        expect(board, "state", 0);
        press(LEFT_SOFT);
        expect(board, "state", 4);
        return board;
    }

    static Object showing(String cls) throws Exception {
        if (!waitFor(() -> display.getCurrent() != null && display.getCurrent().getClass().getName().endsWith(cls))) {
            fail(cls + " not shown; current " + display.getCurrent());
        }
        return display.getCurrent();
    }

    static void expect(Object board, String field, int value) throws Exception {
        waitFor(() -> ((Integer) of(board, field)).intValue() == value);
        assertEquals(field, value, of(board, field));
    }

    // Game methods are called through method handles: after 15 Method.invoke calls the JDK generates an accessor
    // class, which the MIDlet class loader cannot define (IllegalAccessError).

    /** The strings the board paints now. */
    static List<String> drawn(Object board) throws Throwable {
        final List<String> out = new ArrayList<String>();
        Graphics g = new Graphics() { // only what ScoreCanvas.paint calls
            public void setColor(int c) { }
            public void fillRect(int x, int y, int w, int h) { }
            public void drawRect(int x, int y, int w, int h) { }
            public void setClip(int x, int y, int w, int h) { }
            public void drawString(String s, int x, int y, int a) { out.add(s); }
        };
        MethodHandles.publicLookup().unreflect(board.getClass().getMethod("paint", Graphics.class)).invoke(board, g);
        return out;
    }

    static void expectDrawn(Object board, String... texts) throws Throwable {
        assertTrue(drawn(board).toString(), drawn(board).containsAll(Arrays.asList(texts)));
    }

    /** What the game does at the end of a game: new ScoreCanvas(display, game canvas).startWithScore(139, score). */
    static Object scoreScreen(int score) throws Throwable {
        Object game = showing("GameCanvas");
        Class c = type("ScoreCanvas");
        Object board = MethodHandles.publicLookup().unreflectConstructor(c.getConstructor(Display.class, Displayable.class))
            .invoke(Display.getDisplay((MIDlet) get("GTSMIDlet.instance")), game);
        MethodHandles.publicLookup().unreflect(c.getMethod("startWithScore", int.class, int.class)).invoke(board, 139, score);
        showing("ScoreCanvas");
        return board;
    }

    /** Types a name into the form and presses its OK soft key. */
    static void enterName(Object board, String name) throws Exception {
        Displayable form = (Displayable) showing("Form");
        ((TextField) of(board, "nameField")).setString(name);
        ((CommandListener) board).commandAction((Command) of(board, "okCommand"), form);
    }

    /** Right soft key (twice from the online ranking) back to the game's main menu. */
    static void back(Object board) throws Exception {
        if (((Integer) of(board, "state")).intValue() == 4) {
            press(RIGHT_SOFT);
            expect(board, "state", 0);
        }
        press(RIGHT_SOFT);
        showing("GameCanvas");
        expectState(2);
    }

    @Test
    public void a_scoreBoardFromMainMenu() throws Throwable {
        toMainMenu();
        menu(3);
        Object board = showing("ScoreCanvas");
        expect(board, "state", 0);
        expectDrawn(board, "本地积分榜", "1", "无数据", "0", "3", "查看", "返回");
        assertFalse(drawn(board).contains("4"));
        press(-2);
        expect(board, "pageIndex", 1);
        expectDrawn(board, "4", "5");
        press(-1);
        expect(board, "pageIndex", 0);
        press(LEFT_SOFT);
        expect(board, "state", 8);
        expectDrawn(board, "你没有上传", "过记录");
        press(LEFT_SOFT);
        expect(board, "state", 0);
        press(RIGHT_SOFT);
        showing("GameCanvas");
        assertEquals(Boolean.FALSE, get("suspended"));
        press('8');
        expect("menuIndex", 4);
    }

    @Test
    public void b_highScoreAfterGameAsksNameAndSaves() throws Throwable {
        menu(0);
        closeHints();
        set("totalScore", 500); // points of the game so far
        walkUntilGameOver();
        waitFor(() -> num("animTick") >= 2);
        press(RIGHT_SOFT); // give up at the continue countdown
        Object board = showing("ScoreCanvas");
        assertEquals(500, of(board, "score"));
        expect(board, "state", 1);
        expectDrawn(board, "高分！", "请输入姓名:");
        press(LEFT_SOFT);
        enterName(board, "");
        assertEquals("错误！", ((Alert) showing("Alert")).getTitle());
        enterName(board, "ABCDEFG张"); // 9 wide: a Chinese character counts 2
        assertEquals("错误！", ((Alert) showing("Alert")).getTitle());
        enterName(board, "张三");
        showing("ScoreCanvas");
        press(LEFT_SOFT);
        expect(board, "state", 0);
        assertEquals("张三", ((String[]) of(board, "names"))[0]);
        back(board);
        menu(3); // a new ScoreCanvas reads the table back from RecordStore "score"
        board = showing("ScoreCanvas");
        expect(board, "state", 0);
        expectDrawn(board, "1", "张三", "500", "2", "无数据");
        back(board);
        board = scoreScreen(0); // does not rank: the name is known now
        expect(board, "state", 1);
        press(LEFT_SOFT);
        expect(board, "state", 0);
        press(-2);
        expect(board, "pageIndex", 1);
        expectDrawn(board, "你本次积分", "0");
        back(board);
    }

    @Test
    public void c_uploadShowsRankingOrNetworkFailure() throws Throwable {
        ScoreServer.deliver("FREE 0*SCO_1_139_N7610_900_Ann_123456"); // an earlier upload from another phone
        Object board = scoreScreen(300);
        press(LEFT_SOFT);
        expect(board, "state", 0);
        expectDrawn(board, "上传");
        press(LEFT_SOFT);
        expect(board, "state", 4);
        assertEquals(Boolean.TRUE, of(board, "online"));
        // the server ranks 张三 only from the SMS
        expectDrawn(board, "网络积分榜", "1", "Ann", "900", "2", "张三", "300", "您的排名：", "第 2");
        back(board);
        menu(3); // the score board's left soft key after an upload: the online ranking
        board = showing("ScoreCanvas");
        press(LEFT_SOFT);
        expect(board, "state", 4);
        expectDrawn(board, "网络积分榜", "Ann", "张三", "您的最高分:300", "最高网络排名:2");
        back(board);
        List<String> paths = new ArrayList<String>();
        for (URI u : new ArrayList<URI>(urls)) {
            assertEquals(u.toString(), "127.0.0.1", u.getHost());
            paths.add(u.getPath());
        }
        assertTrue(paths.toString(), paths.containsAll(Arrays.asList("/sms", "/scorewithprize/download.aspx")));
        server.stop();
        board = upload(10);
        assertEquals(Boolean.FALSE, of(board, "online"));
        expectDrawn(board, "网络连接失败");
        back(board);
        // a gateway's error page instead of the SMS info, then an error text instead of the ranking
        String[][] failures = {{"SMSInfo.txt", "<html>Service unavailable</html>"},
            {"SMSInfo.txt", "FREE|10000000000", "download.aspx", "ERROR"}};
        for (String[] answers : failures) {
            HttpServer gateway = answering(answers);
            board = upload(0);
            assertEquals(Boolean.FALSE, of(board, "online"));
            expectDrawn(board, "网络连接失败");
            back(board);
            gateway.stop(0);
        }
        // the score post moved: the game posts again to the new path
        HttpServer gateway = answering("SMSInfo.txt", "FREE|10000000000", "download.aspx", "302 http://scores2.example/moved.aspx",
            "/moved.aspx", ":|0:-|1:1|Ann|900|\r\n");
        board = upload(0);
        assertEquals(Boolean.TRUE, of(board, "online"));
        expectDrawn(board, "网络积分榜", "Ann", "900", "您的排名：", "第 1");
        back(board);
        gateway.stop(0);
    }

    @Test
    public void d_rankInsertionAndRankingRules() throws Throwable {
        // table now 500, 300, 10, 0, 0: an equal score goes below, the rows under it move down
        Object board = scoreScreen(300);
        press(FIRE); // change the name
        enterName(board, "Bob");
        showing("ScoreCanvas");
        press(LEFT_SOFT);
        expect(board, "state", 0);
        assertEquals("[500, 300, 300, 10, 0]", Arrays.toString((String[]) of(board, "scores")));
        assertEquals("Bob", ((String[]) of(board, "names"))[2]);
        back(board);
        board = scoreScreen(600); // the top: the last row drops out
        press(LEFT_SOFT);
        expect(board, "state", 0);
        assertEquals("[600, 500, 300, 300, 10]", Arrays.toString((String[]) of(board, "scores")));
        assertEquals("[Bob, 张三, 张三, Bob, 张三]", Arrays.toString((String[]) of(board, "names")));
        back(board);
        server = ScoreServer.start(0); // a server nobody uploaded to: an empty list
        System.setProperty("gateway", "127.0.0.1:" + server.port());
        menu(3);
        board = showing("ScoreCanvas");
        press(LEFT_SOFT);
        expect(board, "state", 4);
        expectDrawn(board, "网络积分榜", "目前没有玩家", "上传过成绩.");
        back(board);
    }
}
