/*
 * Stand-in, not game code: the game's score server, so that ScoreCanvas's network score board can be run and
 * tested on this machine. A small HTTP server on 127.0.0.1 that keeps in memory the scores uploaded by SMS (the
 * SMS stand-in org.microemu.cldc.sms.Connection posts the text to /sms) and answers the game's requests in the
 * formats ScoreCanvas.parseSmsInfo and ScoreCanvas.parseResponse read, computed from what was uploaded.
 *
 *   /scorewithprize/FreeSMSInfo.txt, /scorewithprize/PaySMSInfo.txt (any method)  ->  prefix|address
 *   /scorewithprize/download.aspx  (POST mc=CODE&score=N&gameid=G)                 ->  ranking text, see ranking()
 *   /sms  (POST, body = the SMS text "PREFIX 0*SCO_code_gameid_model_score_name_pass")  ->  200 OK or 400
 *
 * Run: java -cp target/classes scoreserver.ScoreServer PORT   (the game then needs -Dgateway=127.0.0.1:PORT)
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer {
    public static final String FREE_INFO = "FREE|10000000000";
    public static final String PAY_INFO = "PAY|10000000001";
    /** At most this many list entries: ScoreCanvas keeps 5 rows of 3 plus its own extra row in netLines[20]. */
    public static final int TOP = 5;

    private static volatile ScoreServer running;

    /** One player's best upload for one game id. */
    private static final class Entry {
        String code;
        String name;
        String model;
        String pass;
        String prefix;
        int best;
        long order;
    }

    private final HttpServer http;
    private final Map<String, Map<String, Entry>> games = new HashMap<String, Map<String, Entry>>();
    private long uploads;

    private ScoreServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) and makes it the one deliver() uses. */
    public static ScoreServer start(int port) throws IOException {
        ScoreServer server = new ScoreServer(port);
        server.http.start();
        running = server;
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        if (running == this) {
            running = null;
        }
    }

    /** In-process SMS delivery to the server started last (for tests); same as POST /sms. */
    public static boolean deliver(String text) {
        ScoreServer server = running;
        if (server == null) {
            throw new IllegalStateException("no ScoreServer running");
        }
        return server.sms(text);
    }

    /**
     * Reads the text ScoreCanvas builds: PREFIX + " 0*SCO_" + code_gameid_model_score_name_pass, where name went
     * through ScoreCanvas.urlEncode. Stores the score (a player keeps his best) and the name. False if malformed.
     */
    public synchronized boolean sms(String text) {
        int mark = text.indexOf(" 0*SCO_");
        if (mark < 0) {
            return false;
        }
        String[] parts = text.substring(mark + 7).trim().split("_", -1);
        if (parts.length < 6) {
            return false;
        }
        int score;
        try {
            Long.parseLong(parts[0]);
            Integer.parseInt(parts[1]);
            score = Integer.parseInt(parts[3]);
        } catch (NumberFormatException e) {
            return false;
        }
        StringBuilder name = new StringBuilder(parts[4]);
        for (int i = 5; i < parts.length - 1; i++) {
            name.append('_').append(parts[i]);
        }
        Map<String, Entry> game = games.computeIfAbsent(parts[1], k -> new HashMap<String, Entry>());
        Entry e = game.get(parts[0]);
        if (e == null) {
            e = new Entry();
            e.code = parts[0];
            e.best = Integer.MIN_VALUE;
            game.put(parts[0], e);
        }
        e.name = decodeName(name.toString());
        e.model = parts[2];
        e.pass = parts[parts.length - 1];
        e.prefix = text.substring(0, mark);
        if (score > e.best) {
            e.best = score;
            e.order = ++uploads;
        }
        return true;
    }

    /**
     * The download.aspx answer, in the shape ScoreCanvas.parseResponse reads (':' and '|' counted from the start):
     * <pre>:|BEST:BESTRANK|CURRENTRANK:1|NAME|SCORE|2|NAME|SCORE|...|\r\n</pre>
     * BEST and BESTRANK are the player's (mc) best score and its place ("0" and "-" if mc never uploaded),
     * CURRENTRANK is the place the posted score has among the best scores, then the top TOP players of gameid, each
     * field ended by '|'; no player gives an empty list. Places are 1-based; equal scores: the earlier upload first.
     */
    public synchronized String ranking(String code, int score, String gameId) {
        Map<String, Entry> game = games.get(gameId);
        List<Entry> sorted = new ArrayList<Entry>(game == null ? new ArrayList<Entry>() : game.values());
        sorted.sort((a, b) -> a.best != b.best ? Integer.compare(b.best, a.best) : Long.compare(a.order, b.order));
        Entry own = game == null ? null : game.get(code);
        int currentRank = 1;
        for (Entry e : sorted) {
            if (e != own && (e.best > score || e.best == score && (own == null || own.best != score || e.order < own.order))) {
                currentRank++;
            }
        }
        StringBuilder out = new StringBuilder(":|");
        out.append(own == null ? "0" : String.valueOf(own.best)).append(':');
        out.append(own == null ? "-" : String.valueOf(sorted.indexOf(own) + 1)).append('|');
        out.append(currentRank).append(':');
        for (int i = 0; i < sorted.size() && i < TOP; i++) {
            out.append(i + 1).append('|').append(listName(sorted.get(i).name)).append('|').append(sorted.get(i).best).append('|');
        }
        return out.append("\r\n").toString();
    }

    /** The SMS info answer: "prefix|address" (parseSmsInfo splits at the first '|' and trims both). */
    public static String info(boolean free) {
        return free ? FREE_INFO : PAY_INFO;
    }

    /** Undoes ScoreCanvas.urlEncode: each char outside 33..126, '_' and '%' were sent as the %XX bytes of their UTF-8 form. */
    static String decodeName(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** parseResponse splits the list at '|' and treats "P?:" / "R?:" as markers, so no '|', ':' or line ends. */
    private static String listName(String name) {
        String clean = name.replace('|', '_').replace(':', '_').replace('\r', ' ').replace('\n', ' ');
        return clean.length() > 16 ? clean.substring(0, 16) : clean;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " X-Online-Host="
                    + ex.getRequestHeaders().getFirst("X-Online-Host") + " body=" + body);
            if (path.equals("/scorewithprize/FreeSMSInfo.txt") || path.equals("/scorewithprize/PaySMSInfo.txt")) {
                reply(ex, 200, info(path.endsWith("FreeSMSInfo.txt")));
            } else if (path.equals("/scorewithprize/download.aspx")) {
                Map<String, String> form = parseForm(ex.getRequestURI().getRawQuery());
                form.putAll(parseForm(body));
                String code = form.get("mc");
                String gameId = form.get("gameid");
                int score;
                try {
                    Long.parseLong(code);
                    Integer.parseInt(gameId);
                    score = Integer.parseInt(form.get("score"));
                } catch (NumberFormatException e) {
                    reply(ex, 400, "need mc, score, gameid");
                    return;
                }
                reply(ex, 200, ranking(code, score, gameId));
            } else if (path.equals("/sms") && ex.getRequestMethod().equals("POST")) {
                boolean ok = sms(body);
                reply(ex, ok ? 200 : 400, ok ? "OK" : "bad message");
            } else {
                reply(ex, 404, "not found");
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> parseForm(String text) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<String, String>();
        if (text == null) {
            return form;
        }
        for (String pair : text.trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        System.out.println("  -> " + code + " " + text.replace("\r\n", "\\r\\n"));
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(code, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java -cp target/classes scoreserver.ScoreServer PORT");
            System.exit(2);
        }
        ScoreServer server = start(Integer.parseInt(args[0]));
        System.out.println("score server stand-in on 127.0.0.1:" + server.port()
                + " (run the game with -Dgateway=127.0.0.1:" + server.port() + ")");
    }
}
