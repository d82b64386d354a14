/*
 * Shows a full-screen high-score board that keeps a five-entry local table in a record store, lets
 * the player enter a name for a new high score, and uploads or queries an online ranking.
 * startWithScore and showBoard set up the fields, start a thread that runs run(), and make the
 * canvas current. run() wakes every 100 ms, reads the key fields that keyPressed fills, and
 * advances the integer state that paint() also reads: 0 local board, 1 name entry, 2 upload, 3
 * query, 4 network result, 8 notice. An upload first fetches an SMS prefix and address over HTTP
 * and sends a text message, then POSTs the score and parses the reply into netLines.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class ScoreCanvas extends FullCanvas implements Runnable, CommandListener {
    /**
     * Pixel height of one board row. Rows are drawn at this spacing, and rowsPerPage is derived
     * from it.
     */
    private int rowHeight = 40;
    /**
     * Set when the last network exchange produced a ranking. In state 4, paint uses it to choose
     * between the ranking and the three error lines.
     */
    private boolean online = false;
    private Display display;
    private Displayable previous;
    private TextField nameField;
    private TextField altField;
    /**
     * Tells commandAction which form raised the command. showNameForm sets it to 1; any other
     * value makes commandAction return without acting.
     */
    private int commandMode;
    private static Font font = Font.getDefaultFont();
    /**
     * Path that receives the score POST; postAndRead follows 302 redirects away from it.
     */
    private String downloadPath = "/scorewithprize/download.aspx";
    // 游戏数据
    private long playerCode;
    private String deviceModel = "N7610";
    private int gameId;
    private int score;
    private String playerName;
    /**
     * Written as raw bytes to record 2 and appended as the last field of the SMS payload.
     */
    private String passCode = "123456";
    /**
     * Built in run state 2 just before sendSms, which sends it as the message text.
     */
    private String smsPayload = "";
    private String postBody;
    /**
     * Destination number for the SMS, taken from the text after '|' in the info file by
     * parseSmsInfo.
     */
    private String smsAddress;
    /**
     * Loop guard for run(). Leaving the board clears it, and the worker thread then ends after its
     * current tick.
     */
    private boolean running = true;
    private int screenWidth;
    private int screenHeight;
    /**
     * One-based table position the new score takes. scores.length + 1 means the score beat no
     * entry.
     */
    private int rankIndex;
    private int xOffset = 0;
    private int titleColor = 0xcbd8f2;
    /**
     * Number of local rows paint draws. It is 5 normally and 6 while the extra "this game's score"
     * row is appended; trimEntries brings it back to 5.
     */
    private int entryCount = 5;
    /**
     * netLines is sized netPageSize * 4, giving room for 20 strings.
     */
    private int netPageSize = 5;
    /**
     * Index of the last network row paint draws. Rows 0 through netEntryCount are shown, so the
     * summary row added by parseResponse is included.
     */
    private int netEntryCount = 5;
    /**
     * Parallel arrays with index 0 as the best entry. Scores are kept as decimal text and parsed
     * with Integer.parseInt in startWithScore.
     */
    private String[] names = new String[entryCount];
    private String[] scores = new String[entryCount];
    /**
     * Both commands have the BACK type and the same priority. commandAction tells them apart only
     * by object identity.
     */
    private Command okCommand = new Command("确定", Command.BACK, 1);
    private Command cancelCommand = new Command("取消", Command.BACK, 1);
    private Form nameForm;
    /**
     * Flat array with three strings per network row: rank, name and score. On failure it instead
     * holds three lines of error text.
     */
    private String[] netLines;
    /**
     * True from startWithScore until an upload succeeds. It makes fire on the local board start an
     * upload (state 2) and labels the left button "上传" instead of "查看".
     */
    private boolean uploadMode = false;
    /**
     * Connection and streams shared by sendPost, postAndRead and closeConnections. Each new
     * request closes any previous ones first.
     */
    private HttpConnection httpConn = null;
    private OutputStream outStream = null;
    private InputStream inStream = null;
    // 默认网络设置
    public String host = "scores.example:80";
    /**
     * Uses the "gateway" system property when it is set. When useHostHeader is true, requests go
     * to this address and carry the real host in an X-Online-Host header.
     */
    private String gateway = System.getProperty("gateway") != null ? System.getProperty("gateway") : "127.0.0.1:80";
    /**
     * Path part of the last 302 Location header; postAndRead posts to it on the next loop round.
     */
    public String redirectPath = null;
    /**
     * keyPressed writes these two fields on the event thread, and run() reads them and resets them
     * to 0 each tick. A press therefore acts once, and only the last press before a tick is seen.
     */
    private int gameAction;
    private int keyCode;
    /**
     * Computed once in the constructor from the screen height. It is the page size for both the
     * local and the network board.
     */
    private int rowsPerPage = 0;
    /**
     * Marks that the text message for the current upload went out, so the POST step may follow. It
     * is cleared again after a successful POST so the next upload sends a new message.
     */
    private boolean smsSent = false;
    /**
     * True on first run, or when the persisted flag says no online ranking was shown yet. Fire on
     * the view-only board then goes to notice state 8 instead of querying.
     */
    private boolean neverUploaded = false;
    /**
     * Current page of whichever board is showing. run() resets it to 0 whenever the state changes.
     */
    private int pageIndex = 0;
    /**
     * Tick counter. frame % 3 makes the page arrows bob by up to two pixels.
     */
    private int frame = 0;
    public int state = 0;
    private boolean useHostHeader = true;
    /**
     * True when rankIndex falls inside the table. State 1 then inserts the score instead of
     * appending a separate row.
     */
    private boolean rankFound = false;
    /**
     * The two info files hold "prefix|address" text; useFreeInfo selects which one run() fetches.
     */
    private String freeInfoPath = "/scorewithprize/FreeSMSInfo.txt";
    private String payInfoPath = "/scorewithprize/PaySMSInfo.txt";
    /**
     * Text before '|' in the info file, trimmed. It starts the SMS payload.
     */
    private String smsPrefix;
    private boolean useFreeInfo = true;
    /**
     * Shared across instances. loadFlag reads it from the "lxx" store and saveFlag writes it back;
     * the constructor derives neverUploaded from it for an existing score store.
     */
    public static boolean uploadedBefore;
    /**
     * Ten diagnostic strings that the network steps overwrite as they progress. Slot 6 receives
     * the player code at construction.
     */
    public String[] debugInfo = new String[10];
    /**
     * Counts SMS steps reached, up to four per sendSms call: open, create message, fill message,
     * send.
     */
    public int sendSteps = 0;

    static {
        font.getHeight();
    }

    /**
     * Measures the screen and loads the static flag, then opens the "score" store. On first run it
     * creates five records; otherwise it reads them back. Record layout: 1 is the name as UTF, 2
     * is the pass code bytes, 3 is the table (five names then five scores as UTF), 4 is the player
     * code text, 5 is the lengths.
     */
    public ScoreCanvas(Display display, Displayable previous) {
        font.getHeight();
        // 初始化调试信息
        for (int i = 0; i < 10; ++i) {
            this.debugInfo[i] = "_";
        }
        this.display = display;
        this.previous = previous;
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        // Sixty pixels are kept for the title and the buttons. Example: height 208 gives (208 -
        // 60) / 40 = 3 rows per page.
        this.rowsPerPage = (this.screenHeight - 60) / this.rowHeight;
        // Must run before the else branch below, which reads uploadedBefore.
        loadFlag();

        try {
            RecordStore store = RecordStore.openRecordStore("score", true);
            int records = store.getNumRecords();
            // A new store hands out record ids 1 to 5 in the order of the addRecord calls below.
            // That order is what lets the else branch and state 1 address records by fixed id.
            if (records <= 0) {
                this.neverUploaded = true;
                this.playerName = "";
                ByteArrayOutputStream nameBytes = new ByteArrayOutputStream();
                DataOutputStream nameOut = new DataOutputStream(nameBytes);
                try {
                    nameOut.writeUTF(this.playerName);
                    nameOut.close();
                    nameBytes.close();
                    byte[] data = nameBytes.toByteArray();
                    store.addRecord(data, 0, data.length);
                } catch (IOException e) {
                }

                byte[] passBytes = this.passCode.getBytes();
                store.addRecord(passBytes, 0, passBytes.length);

                // Placeholder rows ("无数据" with score "0") keep every score parseable by
                // Integer.parseInt in startWithScore.
                for (int i = 0; i < this.names.length; ++i) {
                    this.names[i] = "无数据";
                }

                for (int i = 0; i < this.scores.length; ++i) {
                    this.scores[i] = "0";
                }

                // All names are written before all scores. The readers in this constructor and in
                // run() depend on that exact order.
                ByteArrayOutputStream tableBytes = new ByteArrayOutputStream();
                DataOutputStream tableOut = new DataOutputStream(tableBytes);
                try {
                    for (int i = 0; i < this.names.length; ++i) {
                        tableOut.writeUTF(this.names[i]);
                    }

                    for (int i = 0; i < this.names.length; ++i) {
                        tableOut.writeUTF(this.scores[i]);
                    }

                    tableOut.close();
                    tableBytes.close();
                    byte[] data = tableBytes.toByteArray();

                    try {
                        store.addRecord(data, 0, data.length);
                    } catch (RecordStoreNotOpenException e) {
                    } catch (RecordStoreException e) {
                    }
                } catch (IOException e) {
                }

                // Time in milliseconds serves as the player's id. It is stored as text, and the
                // text length goes into the last byte of record 5.
                this.playerCode = System.currentTimeMillis();
                String codeText = String.valueOf(this.playerCode);
                byte[] codeBytes = codeText.getBytes();
                store.addRecord(codeBytes, 0, codeBytes.length);

                // 记录5保存各字段的长度
                byte[] lengths = new byte[this.names.length * 2 + 3];
                lengths[0] = (byte) this.playerName.length();
                lengths[1] = (byte) this.passCode.length();
                lengths[this.names.length * 2 + 3 - 1] = (byte) codeText.length();

                for (int i = 0; i < this.names.length; ++i) {
                    lengths[2 + i * 2] = (byte) this.names[i].length();
                    lengths[2 + i * 2 + 1] = (byte) this.scores[i].length();
                }

                store.addRecord(lengths, 0, lengths.length);
            } else {
                // For an existing store, neverUploaded is simply the inverse of the persisted
                // static flag.
                this.neverUploaded = uploadedBefore ? false : true;
                byte[] lengths = store.getRecord(5);
                // The last byte of record 5 tells how many characters of record 4 form the player
                // code.
                byte codeLength = lengths[lengths.length - 1];

                try {
                    byte[] nameRecord = store.getRecord(1);
                    ByteArrayInputStream nameBytes = new ByteArrayInputStream(nameRecord);
                    DataInputStream nameIn = new DataInputStream(nameBytes);
                    this.playerName = nameIn.readUTF();
                    nameBytes.close();
                    nameIn.close();
                } catch (InvalidRecordIDException e) {
                } catch (RecordStoreNotOpenException e) {
                } catch (RecordStoreException e) {
                }

                store.getRecord(2);
                byte[] codeRecord = store.getRecord(4);
                // Only the first codeLength characters are parsed. If parsing fails, the outer
                // catch leaves playerCode at 0.
                this.playerCode = Long.parseLong((new String(codeRecord)).substring(0, codeLength));

                try {
                    byte[] tableRecord = store.getRecord(3);
                    ByteArrayInputStream tableBytes = new ByteArrayInputStream(tableRecord);
                    DataInputStream tableIn = new DataInputStream(tableBytes);

                    // Entries are read in the same order they were written. Scores are trimmed so
                    // that later integer parsing succeeds.
                    for (int i = 0; i < this.names.length; ++i) {
                        this.names[i] = "";
                        this.names[i] = tableIn.readUTF();
                    }

                    for (int i = 0; i < this.scores.length; ++i) {
                        this.scores[i] = "";
                        this.scores[i] = tableIn.readUTF();
                        this.scores[i] = this.scores[i].trim();
                    }

                    tableBytes.close();
                    tableIn.close();
                } catch (InvalidRecordIDException e) {
                } catch (RecordStoreNotOpenException e) {
                } catch (RecordStoreException e) {
                }
            }

            // Any exception skips to the empty catch below. The canvas then starts with whatever
            // fields were already filled, and the store may stay open.
            store.closeRecordStore();
        } catch (Exception e) {
        }

        this.debugInfo[6] = new StringBuffer().append(this.playerCode).toString();
    }

    /**
     * Enters name-entry state for a finished game. Any extra row from the previous round is
     * dropped first, the worker thread is started, and the table position is computed before state
     * 1 is set.
     */
    public final void startWithScore(int gameId, int score) {
        this.pageIndex = 0;
        this.frame = 0;
        this.state = 0;
        this.trimEntries();
        this.gameId = gameId;
        this.score = score;
        this.running = true;
        new Thread(this).start();
        this.rankIndex = this.scores.length + 1;

        // Walks from the bottom entry up and records each position the score beats, so the best
        // one beaten wins. Example: table 500,400,300,200,100 with score 350 beats ranks 5, 4 and
        // 3, giving rankIndex 3. Equal scores do not count.
        for (int rank = this.scores.length; rank > 0; --rank) {
            if (score > Integer.parseInt(this.scores[rank - 1].trim())) {
                this.rankIndex = rank;
            }
        }

        this.state = 1;
        this.pageIndex = 0;
        this.uploadMode = true;
        this.rankFound = this.rankIndex != this.scores.length + 1;
        this.display.setCurrent(this);
    }

    /**
     * Opens the board for viewing only. With uploadMode false, fire leads to an online query
     * (state 3) or to the notice (state 8).
     */
    public final void showBoard(int gameId) {
        this.gameId = gameId;
        this.score = 0;
        this.pageIndex = 0;
        this.frame = 0;
        this.state = 0;
        this.uploadMode = false;
        this.trimEntries();
        this.running = true;
        new Thread(this).start();
        this.display.setCurrent(this);
    }

    /**
     * Worker loop shared by both entry points. Each tick repaints synchronously, then handles the
     * latched input for the current state, clears it and sleeps. Network calls in states 2 and 3
     * run on this thread, so the loop pauses while they complete.
     */
    public final void run() {
        int lastState = 0;
        while (this.running) {
            ++this.frame;
            // When the previous tick changed the state, this one starts the new screen at page 0.
            if (lastState != this.state) {
                this.pageIndex = 0;
            }

            this.repaint();
            this.serviceRepaints();
            lastState = this.state;
            switch (this.state) {
                case 0:
                    if (this.gameAction == UP && this.pageIndex > 0) {
                        --this.pageIndex;
                    }

                    // The last page is (entryCount - 1) / rowsPerPage. Example: 5 entries and 3
                    // rows per page give 1, so pages 0 and 1 exist.
                    if (this.gameAction == DOWN && this.pageIndex < (this.entryCount - 1) / this.rowsPerPage) {
                        ++this.pageIndex;
                    }

                    // Key code -7 leaves the board. It stops the loop, drops the extra row and
                    // returns the display to the screen saved in the constructor.
                    if (this.keyCode == -7) {
                        GameCanvas.suspended = false;
                        this.running = false;
                        this.state = 0;
                        this.trimEntries();
                        this.display.setCurrent(this.previous);
                    }

                    // Fire, game action 20 or key code -6 moves on. With an upload pending it goes
                    // to state 2; otherwise it goes to a query if a ranking was seen before, or to
                    // the notice if not.
                    if (this.gameAction == FIRE || this.gameAction == 20 || this.keyCode == -6) {
                        if (this.uploadMode) {
                            this.state = 2;
                        } else if (!this.neverUploaded) {
                            this.state = 3;
                        } else {
                            this.state = 8;
                        }
                    }
                    break;
                case 1:
                    if (this.keyCode == -7) {
                        GameCanvas.suspended = false;
                        this.running = false;
                        this.state = 0;
                        this.trimEntries();
                        this.display.setCurrent(this.previous);
                    }

                    // Key code -6 commits the score once a name exists. With no name, it opens the
                    // name form instead.
                    if (this.keyCode == -6) {
                        if (this.playerName != " " && this.playerName.length() != 0) {
                            if (this.rankFound) {
                                // Shifts entries down from rankIndex, dropping the last one.
                                // Example: with rankIndex 3, entries 4 and 5 take the old entries
                                // 3 and 4, and the player goes into slot index 2.
                                for (int i = this.names.length - 1; i >= this.rankIndex; --i) {
                                    this.names[i] = this.names[i - 1];
                                    this.scores[i] = this.scores[i - 1];
                                }

                                this.names[this.rankIndex - 1] = this.playerName;
                                this.scores[this.rankIndex - 1] = new StringBuffer().append(this.score).toString();

                                // Rewrites records 1, 2, 3 and 5 in place. Record 4 stays as it is
                                // because the player code never changes after creation.
                                try {
                                    RecordStore store = RecordStore.openRecordStore("score", true);
                                    store.getNumRecords();
                                    ByteArrayOutputStream nameBytes = new ByteArrayOutputStream();
                                    DataOutputStream nameOut = new DataOutputStream(nameBytes);
                                    try {
                                        nameOut.writeUTF(this.playerName);
                                        nameOut.close();
                                        nameBytes.close();
                                        byte[] data = nameBytes.toByteArray();
                                        store.setRecord(1, data, 0, data.length);
                                    } catch (IOException e) {
                                    }

                                    byte[] passBytes = this.passCode.getBytes();
                                    store.setRecord(2, passBytes, 0, passBytes.length);
                                    ByteArrayOutputStream tableBytes = new ByteArrayOutputStream();
                                    DataOutputStream tableOut = new DataOutputStream(tableBytes);
                                    try {
                                        for (int i = 0; i < this.names.length; ++i) {
                                            tableOut.writeUTF(this.names[i]);
                                        }

                                        for (int i = 0; i < this.names.length; ++i) {
                                            tableOut.writeUTF(this.scores[i]);
                                        }

                                        tableOut.close();
                                        tableBytes.close();
                                        byte[] data = tableBytes.toByteArray();

                                        try {
                                            store.setRecord(3, data, 0, data.length);
                                        } catch (RecordStoreNotOpenException e) {
                                        } catch (RecordStoreException e) {
                                        }
                                    } catch (IOException e) {
                                    }

                                    byte[] lengths = new byte[this.names.length * 2 + 3];
                                    lengths[0] = (byte) this.playerName.length();
                                    lengths[1] = (byte) this.passCode.length();
                                    lengths[this.names.length * 2 + 3 - 1] = (byte) String.valueOf(this.playerCode).length();

                                    for (int i = 0; i < this.names.length; ++i) {
                                        lengths[2 + i * 2] = (byte) this.names[i].length();
                                        lengths[2 + i * 2 + 1] = (byte) this.scores[i].length();
                                    }

                                    store.setRecord(5, lengths, 0, lengths.length);
                                    store.closeRecordStore();
                                } catch (Exception e) {
                                }
                            } else {
                                // A score outside the table gets a sixth row labelled "你本次积分"
                                // holding this score. entryCount grows to match, and trimEntries
                                // removes the row on the next start or exit.
                                ++this.entryCount;
                                this.insertName("你本次积分");
                                this.insertScore(String.valueOf(this.score));
                            }

                            this.state = 0;
                        } else {
                            this.showNameForm();
                        }
                    }

                    // Fire or game action 20 reopens the name form, so an already entered name can
                    // be edited.
                    if (this.gameAction == FIRE || this.gameAction == 20) {
                        this.showNameForm();
                    }
                    break;
                case 2:
                // States 2 and 3 share this block. Only an upload fetches SMS info and sends the
                // message; both then POST and parse the ranking. The waiting text has already been
                // painted at the top of the tick.
                case 3: {
                    boolean postFailed = false;
                    String response = "";
                    String info = "";
                    boolean infoFailed = false;
                    // Runs only when the message for this upload has not gone out yet. Any failure
                    // in fetching or parsing the info turns into the network error screen.
                    if (this.state == 2 && !this.smsSent) {
                        try {
                            if (this.useFreeInfo) {
                                info = this.fetchUrl(this.freeInfoPath);
                            } else {
                                info = this.fetchUrl(this.payInfoPath);
                            }
                            this.parseSmsInfo(info);
                        } catch (Exception e) {
                            infoFailed = true;
                        }

                        if (infoFailed) {
                            this.netLines = new String[3];
                            this.netLines[0] = "网络连接失败";
                            this.netLines[1] = "请检查手机设";
                            this.netLines[2] = "置，然后再试！";
                            this.online = false;
                            this.state = 4;
                        } else {
                            this.debugInfo[0] = this.smsPrefix;
                            this.debugInfo[1] = this.smsAddress;
                        }
                    }

                    // Example payload with prefix P, code 123, game 7, score 350 and name "ab": "P
                    // 0*SCO_123_7_" followed by the device model and "_350_ab_123456". urlEncode
                    // escapes '_' so that a name cannot add separators.
                    if (this.state == 2 && !this.smsSent) {
                        this.smsPayload = (new StringBuffer(String.valueOf(this.smsPrefix))).append(" 0*SCO").append("_").append(String.valueOf(this.playerCode)).append("_").append(String.valueOf(this.gameId)).append("_").append(this.deviceModel).append("_").append(String.valueOf(this.score)).append("_").append(this.urlEncode(this.playerName)).append("_").append(this.passCode).toString();
                        // When sending fails, smsSent stays false. The block below is then
                        // skipped, and since infoFailed is false the state falls back to 0 without
                        // an error screen.
                        this.smsSent = this.sendSms();
                        this.debugInfo[7] = new StringBuffer().append(this.playerCode).toString();
                    }

                    // A query skips the message entirely and goes straight to the POST.
                    if (this.state == 3) {
                        this.smsSent = true;
                    }

                    if (this.smsSent) {
                        if (this.state == 2) {
                            // Once the message has gone out, the player counts as having uploaded,
                            // so later views may query directly.
                            this.neverUploaded = false;
                        }

                        try {
                            this.postBody = (new StringBuffer("mc=")).append(String.valueOf(this.playerCode)).append("&score=").append(String.valueOf(this.score)).append("&gameid=").append(String.valueOf(this.gameId)).toString();
                            response = this.postAndRead(this.downloadPath, this.postBody);
                            this.parseResponse(response);
                        } catch (Exception e) {
                            postFailed = true;
                        }

                        // An exception or an empty reply shows the same error lines. smsSent stays
                        // true, so a retry of the upload skips the message and only reposts.
                        if (postFailed || response.length() == 0) {
                            this.netLines = new String[3];
                            this.netLines[0] = "网络连接失败";
                            this.netLines[1] = "请检查手机设";
                            this.netLines[2] = "置，然后再试！";
                            this.online = false;
                            this.state = 4;
                            break;
                        }

                        // On success, uploadMode is cleared, so the local board's left button
                        // switches to viewing for the rest of this round.
                        this.uploadMode = false;
                        this.online = true;
                        this.smsSent = false;
                        this.state = 4;
                        break;
                    }

                    // Reached only when no POST was attempted. If the info fetch failed, state 4
                    // is kept; otherwise the board is shown again.
                    if (!infoFailed) {
                        this.state = 0;
                    }
                    break;
                }
                case 4:
                    // Key code -7 leaves the network screen for the local board, dropping any
                    // extra local row.
                    if (this.keyCode == -7) {
                        this.state = 0;
                        this.trimEntries();
                    }

                    if (this.gameAction == UP && this.pageIndex > 0) {
                        --this.pageIndex;
                    }

                    // The bound has no -1 because netEntryCount is already the index of the last
                    // row. Example: rows 0 to 2 with 3 rows per page give a last page of 1.
                    if (this.gameAction == DOWN && this.pageIndex < this.netEntryCount / this.rowsPerPage) {
                        ++this.pageIndex;
                    }
                    break;
                case 8:
                    if (this.gameAction == FIRE || this.keyCode == -6 || this.gameAction == 20) {
                        this.state = 0;
                    }
                    break;
                default:
                    break;
            }

            this.gameAction = 0;
            this.keyCode = 0;

            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }

        this.running = false;
    }

    /**
     * Draws the screen for the current state on top of a full background fill. The run() thread
     * calls it through repaint and serviceRepaints each tick, so it sees the state as it was
     * before that tick's input is handled.
     */
    public final void paint(Graphics g) {
        g.setColor(8623811);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight + 20);
        g.setColor(0);
        switch (this.state) {
            case 0:
                g.setColor(this.titleColor);
                g.drawString("本地积分榜", this.screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);

                // Draws only the rows of the current page. Example: 3 rows per page on page 1
                // draws rows 3 and 4, and row 5 too while the extra row exists. Each row is a
                // filled box with its name on the upper line and its score on the lower line.
                for (int row = this.pageIndex * this.rowsPerPage; row < this.entryCount && row < this.pageIndex * this.rowsPerPage + this.rowsPerPage; ++row) {
                    int offset = (row - this.pageIndex * this.rowsPerPage) * this.rowHeight;
                    g.setColor(this.titleColor);
                    g.fillRect(5, 32 + offset, this.screenWidth - 10, this.rowHeight - 4);
                    g.setColor(1191025);
                    g.drawRect(5, 32 + offset, this.screenWidth - 10, this.rowHeight - 4);
                    g.setColor(0);
                    // Row index 5 is only ever the extra "this game's score" row, so it gets no
                    // rank number.
                    if (row != 5) {
                        g.drawString(new StringBuffer().append(row + 1).toString(), 8, 39 + offset, Graphics.TOP | Graphics.LEFT);
                    }

                    g.setColor(0);
                    g.drawString(this.names[row], this.screenWidth / 2 + 7, 34 + offset, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(this.scores[row], this.screenWidth / 2 + 7, 32 + this.rowHeight / 2 + offset, Graphics.TOP | Graphics.HCENTER);
                }

                if (this.pageIndex > 0) {
                    drawArrow(this.screenWidth / 2, 23 + this.frame % 3, g, true);
                }

                if (this.pageIndex < (this.entryCount - 1) / this.rowsPerPage) {
                    // The down arrow sits just below the last row slot of a full page, which tells
                    // the player there are more rows.
                    drawArrow(this.screenWidth / 2, 20 + this.rowsPerPage * this.rowHeight + 16 - this.frame % 3, g, false);
                }

                if (this.uploadMode) {
                    drawButton(20, this.screenHeight - 22, "上传", g);
                } else {
                    drawButton(20, this.screenHeight - 22, "查看", g);
                }

                drawButton(this.screenWidth - 20, this.screenHeight - 22, "返回", g);
                break;
            case 1:
                g.drawString("高分！", 20, 10, Graphics.TOP | Graphics.LEFT);
                g.drawString("请输入姓名:", 20, 30, Graphics.TOP | Graphics.LEFT);
                drawButton(25, this.screenHeight - 22, "确定", g);
                drawButton(this.screenWidth - 25, this.screenHeight - 22, "取消", g);
                g.setColor(16316664);
                g.fillRect(5, 50, this.screenWidth - 10, 20);
                g.setColor(0);
                g.drawString(this.playerName, this.screenWidth / 2, 50, Graphics.TOP | Graphics.HCENTER);
                break;
            case 2:
            case 3:
                g.setColor(0);
                // state - 2 selects the caption: index 0 for uploading (state 2) and index 1 for
                // querying (state 3).
                g.drawString((new String[]{"正在上传成绩", "正在查询高分"})[this.state - 2], this.screenWidth / 2, this.screenHeight / 2 - 30, Graphics.TOP | Graphics.HCENTER);
                g.drawString("请稍候.....", this.screenWidth / 2, this.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                break;
            case 4:
                if (!this.online) {
                    for (int line = 0; line < this.netLines.length; ++line) {
                        g.drawString(this.netLines[line], this.screenWidth / 2 + this.xOffset, this.screenHeight / 2 - 50 + line * 20, Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    g.setColor(this.titleColor);
                    g.drawString("网络积分榜", this.screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
                    // Showing the ranking sets the static flag and writes it to the flag store.
                    // This happens on every repaint of this screen.
                    uploadedBefore = true;
                    saveFlag();

                    // Each row takes three consecutive netLines entries: rank on the left, name
                    // centred on the upper line and score on the lower line. The loop stops after
                    // row netEntryCount, the summary row.
                    for (int row = this.pageIndex * this.rowsPerPage; row < this.netEntryCount + 1 && row < this.pageIndex * this.rowsPerPage + this.rowsPerPage; ++row) {
                        int offset = (row - this.pageIndex * this.rowsPerPage) * this.rowHeight;
                        g.setColor(this.titleColor);
                        g.fillRect(5, 32 + offset, this.screenWidth - 10, this.rowHeight - 4);
                        g.setColor(1191025);
                        g.drawRect(5, 32 + offset, this.screenWidth - 10, this.rowHeight - 4);
                        g.setColor(0);
                        g.drawString(this.netLines[row * 3], 8 + this.xOffset, 39 + offset, Graphics.TOP | Graphics.LEFT);
                        g.setColor(0);
                        g.drawString(this.netLines[row * 3 + 1], this.screenWidth / 2 + 7 + this.xOffset, 34 + offset, Graphics.TOP | Graphics.HCENTER);
                        g.drawString(this.netLines[row * 3 + 2], this.screenWidth / 2 + 7 + this.xOffset, 32 + this.rowHeight / 2 + offset, Graphics.TOP | Graphics.HCENTER);
                    }

                    if (this.pageIndex > 0) {
                        drawArrow(this.screenWidth / 2, 23 + this.frame % 3, g, true);
                    }

                    if (this.pageIndex < this.netEntryCount / this.rowsPerPage) {
                        drawArrow(this.screenWidth / 2, 20 + this.rowsPerPage * this.rowHeight + 16 - this.frame % 3, g, false);
                    }
                }

                drawButton(this.screenWidth - 20, this.screenHeight - 22, "返回", g);
                break;
            case 8:
                g.setColor(0);
                g.drawString("你没有上传", this.screenWidth / 2, this.screenHeight / 2 - 30, Graphics.TOP | Graphics.HCENTER);
                g.drawString("过记录", this.screenWidth / 2, this.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                drawButton(20, this.screenHeight - 22, "确定", g);
                break;
            default:
                break;
        }

        // A double outline frames every state.
        g.setColor(1191025);
        g.drawRect(0, 0, this.screenWidth - 1, this.screenHeight - 1);
        g.drawRect(1, 1, this.screenWidth - 3, this.screenHeight - 3);
        g.setClip(0, 0, 176, 208);
        g.setColor(16711680);
    }

    /**
     * Only latches the key. run() acts on it during its next tick and then clears it.
     */
    public final void keyPressed(int key) {
        this.gameAction = this.getGameAction(key);
        this.keyCode = key;
    }

    /**
     * Returns a copy of names one element longer with the given name last. Example: 5 entries
     * become 6, with the new one at index 5.
     */
    private void insertName(String name) {
        int size = this.names.length + 1;
        String[] grown = new String[size];
        String[] added = new String[]{name};
        System.arraycopy(this.names, 0, grown, 0, size - 1);
        System.arraycopy(added, 0, grown, size - 1, 1);
        this.names = new String[size];
        System.arraycopy(grown, 0, this.names, 0, size);
    }

    /**
     * Same as insertName but for the scores array.
     */
    private void insertScore(String value) {
        int size = this.scores.length + 1;
        String[] grown = new String[size];
        String[] added = new String[]{value};
        System.arraycopy(this.scores, 0, grown, 0, size - 1);
        System.arraycopy(added, 0, grown, size - 1, 1);
        this.scores = new String[size];
        System.arraycopy(grown, 0, this.scores, 0, size);
    }

    /**
     * Drops the last name by copying the first length - 1 entries into a new array.
     */
    private void removeLastName() {
        int size = this.names.length - 1;
        String[] shrunk = new String[size];
        System.arraycopy(this.names, 0, shrunk, 0, size);
        this.names = new String[size];
        System.arraycopy(shrunk, 0, this.names, 0, size);
    }

    private void removeLastScore() {
        int size = this.scores.length - 1;
        String[] shrunk = new String[size];
        System.arraycopy(this.scores, 0, shrunk, 0, size);
        this.scores = new String[size];
        System.arraycopy(shrunk, 0, this.scores, 0, size);
    }

    /**
     * Removes at most one row, and only while more than five rows exist. State 1 adds at most one
     * row per round, so one call returns the table to five rows.
     */
    private void trimEntries() {
        if (this.entryCount > 5) {
            --this.entryCount;
            this.removeLastName();
            this.removeLastScore();
        }

    }

    /**
     * Closes the input stream, then the output stream, then the connection. Each is set to null so
     * later calls skip it, and exceptions propagate to callers, which ignore them.
     */
    private void closeConnections() throws Exception {
        if (this.inStream != null) {
            this.inStream.close();
            this.inStream = null;
        }

        if (this.outStream != null) {
            this.outStream.close();
            this.outStream = null;
        }

        if (this.httpConn != null) {
            this.httpConn.close();
            this.httpConn = null;
        }

        if (this.httpConn != null) {
            this.httpConn.close();
            this.httpConn = null;
        }

    }

    /**
     * Posts the body and keeps reposting to the new path while the server answers 302. An
     * exception while posting is stored in debugInfo[4]. The reply is then read from the stream
     * left by the last attempt, and the streams are closed in the finally block.
     */
    private String postAndRead(String path, String body) throws IOException {
        try {
            this.closeConnections();
        } catch (Exception e) {
        }

        try {
            try {
                // 跟随重定向直到不再返回302
                while (this.sendPost(path, body)) {
                    path = this.redirectPath;
                }
            } catch (Exception e) {
                this.debugInfo[4] = e.toString();
            }

            if (this.state != 100) {
                byte[] buffer = new byte[1000];
                int count = 0;

                int read;
                // Reads one byte at a time into a 1000-byte buffer until end of stream.
                while ((read = this.inStream.read()) != -1) {
                    buffer[count] = (byte) read;
                    ++count;
                }

                byte[] data = new byte[count];

                for (int i = 0; i < data.length; ++i) {
                    data[i] = buffer[i];
                }

                // The reply is decoded as UTF-8, so names in the ranking keep their Chinese
                // characters.
                return new String(data, 0, count, "UTF-8");
            }

            return " ";
        } finally {
            if (this.outStream != null) {
                this.outStream.close();
            }

            if (this.inStream != null) {
                this.inStream.close();
            }

            if (this.httpConn != null) {
                this.httpConn.close();
            }

        }
    }

    /**
     * Sends one POST and reports whether it was redirected. Through the gateway, the URL targets
     * the gateway and the X-Online-Host header names the real host; otherwise the host is
     * addressed directly. Opening the input stream completes the request before the response code
     * is read.
     */
    private boolean sendPost(String path, String body) throws Exception {
        try {
            this.closeConnections();
        } catch (Exception e) {
        }

        this.debugInfo[0] = new StringBuffer("http://").append(this.gateway).append(path).toString();
        if (this.useHostHeader) {
            this.httpConn = (HttpConnection) Connector.open(new StringBuffer("http://").append(this.gateway).append(path).toString());
            this.httpConn.setRequestMethod("POST");
            this.httpConn.setRequestProperty("X-Online-Host", this.host);
        } else {
            this.httpConn = (HttpConnection) Connector.open((new StringBuffer("http://")).append(this.host).append(path).toString());
            this.httpConn.setRequestMethod("POST");
        }

        this.debugInfo[1] = this.host;
        this.httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        this.httpConn.setRequestProperty("Connection", "close");
        this.httpConn.setRequestProperty("Pragma", "no-cache");
        this.outStream = this.httpConn.openOutputStream();
        this.outStream.write(body.getBytes());
        this.inStream = this.httpConn.openInputStream();
        int responseCode = this.httpConn.getResponseCode();
        this.debugInfo[5] = new StringBuffer().append(responseCode).toString();
        this.debugInfo[2] = " ";
        this.debugInfo[3] = "0";
        this.debugInfo[3] = "2";
        if (responseCode == 302) {
            // 处理重定向，从Location中取出主机和路径
            this.redirectPath = this.httpConn.getHeaderField("Location").trim();
            this.debugInfo[3] = "3";
            this.host = this.redirectPath.substring(0, 7);
            this.host = this.redirectPath.substring(7, this.redirectPath.length());
            int slash = this.host.indexOf("/");
            this.host = this.redirectPath.substring(7, slash + 7);
            this.redirectPath = this.redirectPath.substring(slash + 7, this.redirectPath.length());
            this.debugInfo[3] = "3";
            return true;
        } else {
            this.debugInfo[5] = new StringBuffer().append(responseCode).toString();
            this.debugInfo[6] = this.host;
            return false;
        }
    }

    private boolean sendSms() {
        boolean success = true;
        String address = new StringBuffer("sms://").append(this.smsAddress).toString();
        MessageConnection connection = null;

        try {
            connection = (MessageConnection) Connector.open(address);
            ++this.sendSteps;
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            ++this.sendSteps;
            message.setAddress(address);
            message.setPayloadText(this.smsPayload);
            ++this.sendSteps;
            connection.send(message);
            ++this.sendSteps;
        } catch (Throwable e) {
            success = false;
        }

        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                success = false;
            }
        }

        return success;
    }

    /**
     * Handles the name form's commands. OK with a valid name stores it trimmed, and Cancel keeps
     * the old name; both return to the canvas and drop the form. An invalid name returns early,
     * leaving the form and the alert. The run() loop stays in state 1, so committing still needs
     * key code -6.
     */
    public final void commandAction(Command command, Displayable displayable) {
        switch (this.commandMode) {
            case 1:
                if (command == this.okCommand) {
                    if (!this.validateName()) {
                        return;
                    }

                    this.playerName = this.nameField.getString().trim();
                    break;
                }

                if (command == this.cancelCommand) {
                    break;
                }

                return;
            case 2:
                if (command == this.okCommand) {
                    this.altField.getString();
                    break;
                }

                if (command == this.cancelCommand) {
                    break;
                }

                return;
            default:
                return;
        }

        this.display.setCurrent(this);
        this.nameForm = null;
    }

    /**
     * Measures the name in display units: characters 33 to 126 count 1, everything else (space and
     * CJK included) counts 2. The name is rejected when empty or wider than 8. Example: "ab中"
     * counts 4 and passes, while five CJK characters count 10 and fail. Invalid input shows a
     * two-second alert, after which the display returns to the form.
     */
    private boolean validateName() {
        boolean valid = true;
        String text = this.nameField.getString();
        int width = 0;
        if (text.length() == 0) {
            valid = false;
        }

        // 英文数字计1个字符，其他字符计2个
        for (int i = 0; i < text.length(); ++i) {
            char ch;
            if ((ch = text.charAt(i)) >= 33 && ch <= 126) {
                ++width;
            } else {
                width += 2;
            }
        }

        if (width > 8) {
            valid = false;
        }

        if (!valid) {
            Alert alert = new Alert("错误！", "用户名英文数字不超过8个字符，中文不超过4个字符，请正确输入您的用户名，然后再试！", null, null);
            alert.setTimeout(2000);
            this.display.setCurrent(alert);
        }

        return valid;
    }

    /**
     * The text field is prefilled with the current name and limited to 8 characters. The form's
     * guidance text states the same width rule that validateName checks.
     */
    private void showNameForm() {
        this.nameField = new TextField("姓名:", this.playerName, 8, TextField.ANY);
        this.nameForm = new Form("输入姓名");
        this.nameForm.append(this.nameField);
        this.nameForm.append("姓名是由英文字符和数字或中文组成，英文数字不超过8个字符，中文不超过4个字符。\n");
        this.nameForm.addCommand(this.okCommand);
        this.nameForm.addCommand(this.cancelCommand);
        this.commandMode = 1;
        this.display.setCurrent(this.nameForm);
        this.nameForm.setCommandListener(this);
    }

    /**
     * Keeps printable ASCII 33 to 126 unchanged except '_' and '%', and percent-encodes every
     * other character as UTF-8 through encodeChar. Example: "a_b" becomes "a%5Fb" and a space
     * becomes "%20".
     */
    private String urlEncode(String text) {
        String encoded = "";
        char[] chars = text.toCharArray();

        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] >= 33 && chars[i] <= '~' && chars[i] != '_' && chars[i] != '%') {
                encoded = new StringBuffer(String.valueOf(encoded)).append(chars[i]).toString();
            } else {
                encoded = new StringBuffer(String.valueOf(encoded)).append(this.encodeChar(chars[i])).toString();
            }
        }

        return encoded;
    }

    // 将字符编码为一至三字节UTF-8的百分号形式
    private String encodeChar(char ch) {
        String encoded = "";
        int low = 0x80 | ch & 63;
        int middle = 0x80 | ch >> 6 & 63;
        int high = 0xe0 | ch >> 12 & 15;
        if (ch < 0x80) {
            return new StringBuffer("%").append(toHexDigit(ch >> 4)).append(toHexDigit(ch & 15)).toString();
        } else if (ch < 0x800) {
            int lead = 0xc0 | ch >> 6;
            return new StringBuffer("%").append(toHexDigit(lead >> 4)).append(toHexDigit(lead & 15)).append('%').append(toHexDigit(low >> 4)).append(toHexDigit(low & 15)).toString();
        }
        int highNibble = high >> 4;
        String result = (new StringBuffer(String.valueOf(encoded))).append('%').append(toHexDigit(highNibble)).toString();
        result = (new StringBuffer(String.valueOf(result))).append(toHexDigit(high & 15)).append('%').toString();
        result = (new StringBuffer(String.valueOf(result))).append(toHexDigit(middle >> 4)).toString();
        result = (new StringBuffer(String.valueOf(result))).append(toHexDigit(middle & 15)).append('%').toString();
        result = (new StringBuffer(String.valueOf(result))).append(toHexDigit(low >> 4)).toString();
        return (new StringBuffer(String.valueOf(result))).append(toHexDigit(low & 15)).toString();
    }

    /**
     * Maps value % 16 to one uppercase hex digit. A negative value has a negative remainder, falls
     * to default and yields an empty string; every caller here passes a non-negative value.
     */
    private static String toHexDigit(int value) {
        String digit = "";
        int nibble = value % 16;
        switch (nibble) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                digit = (new StringBuffer(String.valueOf(digit))).append(nibble).toString();
                break;
            case 10:
                digit = (new StringBuffer(String.valueOf(digit))).append('A').toString();
                break;
            case 11:
                digit = (new StringBuffer(String.valueOf(digit))).append('B').toString();
                break;
            case 12:
                digit = (new StringBuffer(String.valueOf(digit))).append('C').toString();
                break;
            case 13:
                digit = (new StringBuffer(String.valueOf(digit))).append('D').toString();
                break;
            case 14:
                digit = (new StringBuffer(String.valueOf(digit))).append('E').toString();
                break;
            case 15:
                digit = (new StringBuffer(String.valueOf(digit))).append('F').toString();
                break;
            default:
                return digit;
        }

        return digit;
    }

    /**
     * Draws a four-row triangle with its tip at (x, y). The up arrow widens downward and the down
     * arrow widens upward, reaching 5 pixels at the base.
     */
    private static void drawArrow(int x, int y, Graphics g, boolean up) {
        if (up) {
            g.fillRect(x, y, 1, 1);
            g.fillRect(x - 1, y + 1, 3, 1);
            g.fillRect(x - 1, y + 2, 3, 1);
            g.fillRect(x - 2, y + 3, 5, 1);
        } else {
            g.fillRect(x, y, 1, 1);
            g.fillRect(x - 1, y - 1, 3, 1);
            g.fillRect(x - 1, y - 2, 3, 1);
            g.fillRect(x - 2, y - 3, 5, 1);
        }
    }

    /**
     * Fills a box 20 pixels high and two pixels wider than the label, centred on x. The outline is
     * offset one pixel up, and the label is drawn top-centred at y.
     */
    private static void drawButton(int x, int y, String label, Graphics g) {
        g.setColor(1191025);
        g.fillRect(x - font.stringWidth(label) / 2 - 1, y - 1, font.stringWidth(label) + 2, 20);
        g.setColor(16777215);
        g.drawRect(x - font.stringWidth(label) / 2 - 1, y - 2, font.stringWidth(label) + 2, 20);
        g.drawString(label, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    // 解析服务器返回的以':'和'|'分隔的排行数据
    private void parseResponse(String response) {
        if (response.length() == 0) {
            return;
        }

        char[] chars = response.toCharArray();
        int colonCount = 0;
        int barCount = 0;
        String bestScore = "";
        String bestRank = "";
        String currentRank = "";
        String listText = "";
        boolean pMarkerSeen = false;

        for (int pos = 0; pos < chars.length; ++pos) {
            if (chars[pos] == 'P' && chars[pos + 2] == ':') {
                pMarkerSeen = true;
                pos += 3;
            }

            if (chars[pos] == 'R' && chars[pos + 2] == ':') {
                pos += 3;
            }

            if (chars[pos] == ':' && colonCount < 3 && ++colonCount == 3) {
                ++pos;
            }

            if (chars[pos] == '|') {
                ++barCount;
            }

            if (chars[pos] != '|' && chars[pos] != ':' && chars[pos] != 'P' && chars[pos] != 'T' && chars[pos] != '\n' && chars[pos] != '\r') {
                if (colonCount == 1 && barCount == 1) {
                    bestScore = new StringBuffer(String.valueOf(bestScore)).append(chars[pos]).toString();
                }

                if (colonCount == 2 && barCount == 1) {
                    bestRank = new StringBuffer(String.valueOf(bestRank)).append(chars[pos]).toString();
                }

                if (colonCount == 2 && barCount == 2) {
                    currentRank = new StringBuffer(String.valueOf(currentRank)).append(chars[pos]).toString();
                }
            }

            if (!pMarkerSeen && colonCount == 3 && chars[pos] != '\n' && chars[pos] != '\r') {
                listText = new StringBuffer(String.valueOf(listText)).append(chars[pos]).toString();
            }
        }

        // netLines holds 20 strings. Five listed rows plus the summary row use indices up to 17; a
        // sixth listed row would push the summary past the end.
        this.netLines = new String[this.netPageSize * 4];
        if (listText.length() != 0) {
            int bar = listText.indexOf('|');
            int index = 0;

            // Stores each piece before a '|' and stops when no '|' remains, so text after the last
            // bar is not kept. Example: "1|a|900|2|b|800|" stores six pieces and stops with index
            // 5, giving netEntryCount 5 / 3 = 1.
            while (bar < listText.length()) {
                this.netLines[index] = listText.substring(0, bar);
                listText = listText.substring(bar + 1);
                if ((bar = listText.indexOf('|')) == -1) {
                    break;
                }

                ++index;
            }

            this.netEntryCount = index / 3;
            // Appends a summary row after the list: the player's current rank for an upload, or
            // best score and best rank for a query. Continuing the example, netEntryCount becomes
            // 2 and the summary fills indices 6 to 8.
            if (this.state == 2) {
                ++this.netEntryCount;
                this.netLines[this.netEntryCount * 3] = "";
                this.netLines[this.netEntryCount * 3 + 1] = "您的排名：";
                this.netLines[this.netEntryCount * 3 + 2] = (new StringBuffer("第 ")).append(currentRank).toString();
            }

            if (this.state == 3) {
                ++this.netEntryCount;
                this.netLines[this.netEntryCount * 3] = "";
                this.netLines[this.netEntryCount * 3 + 1] = (new StringBuffer("您的最高分:")).append(bestScore).toString();
                this.netLines[this.netEntryCount * 3 + 2] = (new StringBuffer("最高网络排名:")).append(bestRank).toString();
            }
        } else {
            // An empty list leaves one row saying no player has uploaded yet. Its first cell is a
            // space so that paint still has a string to draw.
            this.netEntryCount = 0;
            this.netLines[0] = " ";
            this.netLines[1] = "目前没有玩家";
            this.netLines[2] = "上传过成绩.";
        }

        bestScore.substring(0);
        bestRank.substring(0);
        currentRank.substring(0);
    }

    /**
     * Requests the info file with the connection's default method and no body. The header names a
     * fixed host, so a redirect seen by sendPost does not affect it. Up to 1000 bytes are read and
     * decoded with the platform's default encoding, unlike the UTF-8 decoding in postAndRead.
     */
    private String fetchUrl(String path) throws IOException {
        HttpConnection connection = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            this.debugInfo[1] = "1";
            if (this.useHostHeader) {
                connection = (HttpConnection) Connector.open(new StringBuffer("http://").append(this.gateway).append(path).toString());
                this.debugInfo[2] = "2";
                this.debugInfo[3] = "3";
                connection.setRequestProperty("X-Online-Host", "scores.example:80");
            } else {
                this.debugInfo[2] = "2";
                connection = (HttpConnection) Connector.open(new StringBuffer("scores.example:80").append(path).toString());
            }

            this.debugInfo[4] = "4";
            out = connection.openOutputStream();
            in = connection.openInputStream();
            int responseCode = connection.getResponseCode();
            this.debugInfo[5] = new StringBuffer().append(responseCode).toString();
            connection.getType();

            byte[] buffer = new byte[1000];
            int count = 0;

            int read;
            while ((read = in.read()) != -1) {
                buffer[count] = (byte) read;
                ++count;
            }

            byte[] data = new byte[count];

            for (int i = 0; i < data.length; ++i) {
                data[i] = buffer[i];
            }

            return new String(data).substring(0, count);
        } finally {
            if (out != null) {
                out.close();
            }

            if (in != null) {
                in.close();
            }

            if (connection != null) {
                connection.close();
            }

        }
    }

    /**
     * Splits at the first '|' and trims both halves. Example: "ABC | 10000" gives prefix "ABC" and
     * address "10000". Text with no '|' makes substring throw, which run() treats as a failed info
     * fetch.
     */
    private void parseSmsInfo(String info) {
        int bar = info.indexOf('|');
        String prefix = info.substring(0, bar);
        String address = info.substring(bar + 1);
        this.smsPrefix = prefix.trim();
        this.smsAddress = address.trim();
    }

    /**
     * First run creates record 1 with two bytes set to 1. Later runs set the static flag when byte
     * 0 is 0. The flag is only ever set to true here, never cleared.
     */
    private static void loadFlag() {
        try {
            RecordStore store = RecordStore.openRecordStore("lxx", true);
            int records = store.getNumRecords();
            if (records <= 0) {
                byte[] data = new byte[2];
                data[0] = 1;
                data[1] = 1;
                store.addRecord(data, 0, data.length);
            } else {
                byte[] record = store.getRecord(1);
                if (record[0] == 0) {
                    uploadedBefore = true;
                }
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Writes byte 0 as 0 when the flag is set and 1 otherwise, with byte 1 always 0. It overwrites
     * record 1, which loadFlag must already have created; failures are swallowed.
     */
    private static void saveFlag() {
        try {
            RecordStore store = RecordStore.openRecordStore("lxx", true);
            byte[] data = new byte[2];
            if (uploadedBefore) {
                data[0] = 0;
            } else {
                data[0] = 1;
            }

            data[1] = 0;
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
