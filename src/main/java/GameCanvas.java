import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Full-screen canvas that keeps all game state in static fields. Each paint() runs one frame of
 * the current state on a fixed 176 x 208 screen.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static boolean active = true;
    private static boolean initialized;
    // Blocks paint() from running while set.
    private static boolean paintLocked = true;
    private static int keyState;
    private static int keyReleased;
    private static int prevKeyState;
    // Keys that went down since the previous frame.
    private static int keyPressed;
    private static long lastFrameTime;
    private static int state = 0;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    private static Font font = Font.getDefaultFont();
    private static int frameStep = 1;
    public static Image[] images;
    private static int[] pixelBuffer;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int gridX;
    public static int gridY;
    public static int gridSize;
    public static Random random = new Random(System.currentTimeMillis());
    public static int stageIndex;
    public static Vector objectList = new Vector();
    public static Vector effectList = new Vector();
    public static Vector bulletList = new Vector();
    public static Vector itemList = new Vector();
    public static String[] texts;
    public static final String[] UI_TEXT = {"\u662f\u5426\u64ad\u653e\u97f3\u4e50?", "\u5426", "\u662f",
            "\u97f3\u4e50  \u5f00", "\u97f3\u4e50  \u5173", "\u8fd4\u56de", "\u6309\u4efb\u610f\u952e\u7ee7\u7eed....",
            "\u9009\u62e9\u5173\u5361", "\u6e38\u620f\u7b80\u4ecb", "\u64cd\u4f5c\u8bf4\u660e",
            "\u6e38\u620f\u6307\u5357", "\u5e2e\u52a9", "\u7ee7\u7eed\u6e38\u620f", "\u8bbe\u5b9a", "\u5e2e\u52a9",
            "\u4e3b\u83dc\u5355", "\u662f\u5426\u7ee7\u7eed\u6311\u6218\uff1f", "\u63095\u952e\u8fd4\u56de\u6e38\u620f",
            "\u75af\u72c2\u6a21\u5f0f?"};
    public static Image background;
    public long frameTime;
    public boolean started;
    public static boolean showFps;
    private static int loadStep;
    private static int tick;
    private static Image[] splashImages = new Image[4];
    private static Image[] logoImages = new Image[7];
    private static Image frameImage2;
    private static Image frameImage3;
    private static Image frameImage;
    private static Image textImage;
    private static Image loadingImage;
    private static Image borderImage;
    public static short[] dotX;
    public static short[] dotY;
    public static short[] dropX;
    public static short[] dropY;
    public static short[] streakX;
    public static short[] streakY;
    public static int rainTimer;
    public static int centerX = 88;
    public static int centerY = 104;
    public static boolean musicOn;
    public static int revealWidth;
    public static int logoFrame;
    public static int titleTick;
    public static boolean musicAsked;
    public static Player musicPlayer;
    public static boolean musicEnabled = true;
    public static boolean stageSelected;
    private static int menuIndex = 0;
    public static boolean gameOver;
    private static int menuCount;
    public static int score;
    private static int menuTop = 0;
    public static int targetX;
    public static int targetY;
    public static boolean won;
    public static int gameSpeed = 1;
    public static int timer;
    private static boolean soundPlayed;
    public static Image stageImage;
    public static final String[] STAGE_IMAGES = {"/miao.png", "/tianting.png", "/huashan.png", "/yun.png"};
    public static int stageX;
    public static int stageY;
    public static boolean[] stageCleared = new boolean[10];
    public static int stageCount;
    public static int groundY = 208;
    public static int scrollY = 0;
    public static int enemyCount;
    public static GameItem[] gameItems;
    public static int itemSpeed = 4;
    public static int spawnY = -40;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int shakeTimer = 0;
    public static int moveStep = 8;
    public static int comboCount;
    public static int hitCount;
    public static int bonus;
    public static int bonusTimer;
    public static int bossHp;
    public static int bossX;
    public static int bossY;
    public static boolean bossActive;
    public static int bossState;
    public static int barWidth = 40;
    public static int dropStartY = -40;
    public static int fieldHeight = 208;
    public static int fieldWidth = 176;
    public static int fallSpeed;
    public static int frameCounter = 0;
    public static boolean flashing;
    public static int flashTimer = 0;
    public static boolean hit;
    public static boolean dead;
    public static int deathTimer = 0;
    public static int deathFrame;
    public static boolean invincible;
    public static int lifeCount = 2;
    public static int maxLevel = 9;
    public static boolean levelUp;
    public static boolean levelDone;
    public static int bonusScore = 0;
    public static int totalScore = 0;
    public static int highScore;
    public int frameDelay = 4;
    public static boolean crazyMode;
    public static boolean crazyAsked;
    public static int cheatIndex;
    public static int cheatTimeout = 14;
    public static int cheatTimer;
    public static boolean cheatActive;
    public static int cheatStep;
    public boolean moveLeft;
    public boolean moveRight;
    // Shows the "press 5 to return" screen instead of the current state.
    public static boolean paused;
    public static final char[][] CHEAT_CODES = {{'H'}, {'A'}, {'S'}, {'P'}, {'E'}, {'D'}, {'I'}, {'G'}, {'C'}};
    public static final char[] CHEAT_KEYS = {'n', 'p'};
    private static char[] inputChars;
    private static int inputLength;
    private static int inputIndex;
    private static int matchIndex;
    private static int matchCount;
    private static int cheatValue;
    private static int cheatCounter;
    private static int[] bufferX;
    private static int[] bufferY;
    private static int[] bufferWidth;
    private static int[] bufferHeight;
    private static int bufferCount;
    private static int bufferIndex;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    public static int menuSelection;
    public static int cursorX = 88;
    public static boolean stageConfirmed;
    public short[][] mapData;
    public static GameItem currentItem;
    public GameActor actor;
    public int actorX;
    public int actorY;
    private GameItem leftItem;
    private GameItem rightItem;
    private GameItem topItem;
    private GameItem bottomItem;
    private static GameItem heldItem;
    private static GameItem[] itemPool;
    private GameItem nextItem;
    private static GameItem[] itemSlots = new GameItem[5];
    public static int slotCount = 8;
    public int[] scores;
    public static boolean vibrate;
    public static short[] sineTable;
    public static int angle;
    public static int radius;
    public static int orbitX;
    public static int orbitY;
    public static Image screenBuffer;
    public static boolean bufferDirty;
    public static int transitionStep;
    public static int transitionX;
    public static int transitionY;

    static {
        // Sine of 0..90 degrees scaled to 0..255.
        short[] table = new short[91];
        // Entry 0 keeps the default 0. Example: 30 degrees gives 127, about 255 * 0.5.
        table[1] = 4;
        table[2] = 8;
        table[3] = 13;
        table[4] = 17;
        table[5] = 22;
        table[6] = 26;
        table[7] = 31;
        table[8] = 35;
        table[9] = 39;
        table[10] = 44;
        table[11] = 48;
        table[12] = 53;
        table[13] = 57;
        table[14] = 61;
        table[15] = 65;
        table[16] = 70;
        table[17] = 74;
        table[18] = 78;
        table[19] = 83;
        table[20] = 87;
        table[21] = 91;
        table[22] = 95;
        table[23] = 99;
        table[24] = 103;
        table[25] = 107;
        table[26] = 111;
        table[27] = 115;
        table[28] = 119;
        table[29] = 123;
        table[30] = 127;
        table[31] = 131;
        table[32] = 135;
        table[33] = 138;
        table[34] = 142;
        table[35] = 146;
        table[36] = 149;
        table[37] = 153;
        table[38] = 156;
        table[39] = 160;
        table[40] = 163;
        table[41] = 167;
        table[42] = 170;
        table[43] = 173;
        table[44] = 177;
        table[45] = 180;
        table[46] = 183;
        table[47] = 186;
        table[48] = 189;
        table[49] = 192;
        table[50] = 195;
        table[51] = 198;
        table[52] = 200;
        table[53] = 203;
        table[54] = 206;
        table[55] = 208;
        table[56] = 211;
        table[57] = 213;
        table[58] = 216;
        table[59] = 218;
        table[60] = 220;
        table[61] = 223;
        table[62] = 225;
        table[63] = 227;
        table[64] = 229;
        table[65] = 231;
        table[66] = 232;
        table[67] = 234;
        table[68] = 236;
        table[69] = 238;
        table[70] = 239;
        table[71] = 241;
        table[72] = 242;
        table[73] = 243;
        table[74] = 245;
        table[75] = 246;
        table[76] = 247;
        table[77] = 248;
        table[78] = 249;
        table[79] = 250;
        table[80] = 251;
        table[81] = 251;
        table[82] = 252;
        table[83] = 253;
        table[84] = 253;
        table[85] = 254;
        table[86] = 254;
        table[87] = 254;
        table[88] = 254;
        table[89] = 254;
        table[90] = 255;
        sineTable = table;
    }

    public final void paint(Graphics g) {
        // Also rejects a paint that starts while another is running. The lock starts set, so
        // nothing is drawn until paintLocked is first cleared.
        if (paintLocked) {
            return;
        }
        paintLocked = true;
        // Detects new presses: a bit is set only if the key is down now and was up last frame.
        // Example: prev 0x1000 and now 0x3000 give 0x2000.
        keyPressed = ~prevKeyState & keyState;
        prevKeyState = keyState;
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setFont(font);
        if (paused) {
            // Music is stopped on every paused frame.
            stopMusic();
            g.setClip(0, 0, 176, 208);
            g.setColor(986895);
            g.fillRect(0, 0, 176, 208);
            g.setColor(253, 229, 189);
            g.drawString(UI_TEXT[17], 88, 104, 17);
        } else {
            // Values without a case, such as 9, draw nothing this frame.
            switch (state) {
                case -2:
                    drawStartup(g);
                    break;
                case 0:
                    drawLoading();
                    break;
                case 1:
                    handleMenuSelect(stageIndex);
                    break;
                case 2:
                    runMainMenu();
                    break;
                case 3:
                    runStageSelect();
                    break;
                case 4:
                    runIntro();
                    break;
                case 5:
                    runHelp();
                    break;
                case 6:
                    runSettings();
                    break;
                case 7:
                    runGuide();
                    break;
                case 8:
                    runAbout();
                    break;
                case 10:
                    runGame();
                    break;
                case 11:
                    runStageStart();
                    break;
                case 12:
                    drawTitle();
                    break;
                case 13:
                    runGameOver();
                    break;
                case 14:
                    runLoading();
                    break;
                case 15:
                    runResult();
                    break;
                case 16:
                    runCrazyPrompt();
                    break;
                default:
                    break;
            }
        }
        if (showFps) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(16711680);
            // The +1 avoids dividing by zero; frameTime 49 shows 20.
            graphics.drawString("FPS: " + (1000L / (frameTime + 1L)), 78, 208 - font.getHeight(), 0);
            // While showFps is set, every frame forces gameSpeed to 20 and raises GameActor.level
            // to at least 3.
            gameSpeed = 20;
            if (GameActor.level <= 2) {
                GameActor.level = 3;
            }
        }
        // A release seen during this frame clears every held key once the frame is done, so a tap
        // shorter than a frame still shows up once in keyPressed.
        if (keyReleased != 0) {
            keyState = 0;
        }
        keyReleased = 0;
        // Dropping the reference keeps helpers from drawing with this Graphics outside paint.
        graphics = null;
        // Only reached if nothing above throws. With no finally, an exception would leave the lock
        // set and every later paint would return at once.
        paintLocked = false;
    }

    private static void drawLoading() {
        clearScreen(16777215, 0);
        switch (loadStep) {
            case 0:
                graphics.drawImage(splashImages[0], 88, 104, 3);
                break;
            case 1:
            case 2:
                graphics.drawImage(splashImages[1], 0, 0, 20);
                graphics.drawImage(splashImages[2], 88, 104, 3);
                break;
            default:
                break;
        }
        tick++;
        // Resources load across frames at ticks 20, 30 and 39, so the splash keeps drawing between
        // loads. A failed load only prints its trace and leaves that image null.
        if (tick == 20) {
            loadStep = 1;
            try {
                background = Image.createImage(STAGE_IMAGES[2]);
                frameImage2 = Image.createImage("/bujian2.png");
                frameImage3 = Image.createImage("/bujian3.png");
                loadingImage = Image.createImage("/loading.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else if (tick == 30) {
            loadStep = 2;
            try {
                borderImage = Image.createImage("/biankuang.png");
                frameImage = Image.createImage("/bujian.png");
                textImage = Image.createImage("/zi.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else if (tick == 39) {
            state = 12;
            // The splash images are released once the title takes over.
            splashImages = null;
            tick = 0;
            try {
                for (int i = 0; i < logoImages.length; i++) {
                    logoImages[i] = Image.createImage("/gamelogo" + String.valueOf(i + 1) + ".png");
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Draws 8 dots, 3 drops 18 px long and 2 streaks 50 px long, keeping every start point inside
     * the 176 x 208 screen.
     */
    private static void drawRain(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        Random rnd = random;
        graphics.setColor(0);
        int scatter = 0;
        // After a jump rainTimer runs 1, 0, -1, so the rain jumps to new spots on every third
        // frame.
        if (rainTimer-- < 0) {
            scatter = 1;
            rainTimer = 1;
        }
        short[] dxs = dotX;
        short[] dys = dotY;
        int i = 8;
        while (--i >= 0) {
            graphics.fillRect(dxs[i], dys[i], 1, 2);
            if (scatter != 0) {
                // nextInt() % 176 lies in -175..175, so the single wrap below brings the value
                // back into 0..175. Example: 170 + 30 = 200, wrapped to 24.
                dxs[i] += rnd.nextInt() % 176;
                dys[i] += rnd.nextInt() % 208;
            }
            if (dxs[i] >= 176) {
                dxs[i] -= 176;
            }
            if (dxs[i] < 0) {
                dxs[i] += 176;
            }
            if (dys[i] >= 208) {
                dys[i] -= 208;
            }
            if (dys[i] < 0) {
                dys[i] += 208;
            }
        }
        short[] rxs = dropX;
        short[] rys = dropY;
        int j = 3;
        while (--j >= 0) {
            short x0 = rxs[j];
            short y0 = rys[j];
            graphics.drawLine(x0, y0, x0, y0 + 18);
            if (scatter != 0) {
                rxs[j] += rnd.nextInt() % 176;
                rys[j] += rnd.nextInt() % 208;
            }
            if (rxs[j] >= 176) {
                rxs[j] -= 176;
            }
            if (rxs[j] < 0) {
                rxs[j] += 176;
            }
            if (rys[j] >= 208) {
                rys[j] -= 208;
            }
            if (rys[j] < 0) {
                rys[j] += 208;
            }
        }
        short[] sxs = streakX;
        short[] sys = streakY;
        int k = 2;
        while (--k >= 0) {
            short x0 = sxs[k];
            short y0 = sys[k];
            graphics.drawLine(x0, y0, x0, y0 + 50);
            if (scatter != 0) {
                sxs[k] += rnd.nextInt() % 176;
                sys[k] += rnd.nextInt() % 208;
            }
            if (sxs[k] >= 176) {
                sxs[k] -= 176;
            }
            if (sxs[k] < 0) {
                sxs[k] += 176;
            }
            if (sys[k] >= 208) {
                sys[k] -= 208;
            }
            if (sys[k] < 0) {
                sys[k] += 208;
            }
        }
    }

    /**
     * Must run before drawRain, which reads these arrays.
     */
    private static void initRain() {
        dotX = new short[8];
        dotY = new short[8];
        int n = 8;
        while (--n >= 0) {
            // With the default centres x lands in 1..175 and y in 1..207. A centre of 0 would
            // throw ArithmeticException.
            dotX[n] = (short) (random.nextInt() % centerX + centerX);
            dotY[n] = (short) (random.nextInt() % centerY + centerY);
        }
        dropX = new short[3];
        dropY = new short[3];
        int n2 = 3;
        while (--n2 >= 0) {
            dropX[n2] = (short) (random.nextInt() % centerX + centerX);
            dropY[n2] = (short) (random.nextInt() % centerY + centerY);
        }
        streakX = new short[2];
        streakY = new short[2];
        int n3 = 2;
        while (--n3 >= 0) {
            streakX[n3] = (short) (random.nextInt() % centerX + centerX);
            streakY[n3] = (short) (random.nextInt() % centerY + centerY);
        }
    }

    private void drawTitle() {
        if (!musicAsked) {
            clearScreen(0, 0);
            graphics.setColor(253, 229, 189);
            graphics.setClip(0, 0, 176, 208);
            graphics.drawString(UI_TEXT[0], 88, 104, 17);
            // Anchor 0 is top-left, so these labels sit 3 px in from the bottom corners.
            graphics.drawString(UI_TEXT[1], 176 - font.stringWidth(UI_TEXT[1]) - 3, 208 - font.getHeight() - 3, 0);
            graphics.drawString(UI_TEXT[2], 4, 208 - font.getHeight() - 3, 0);
            if ((keyPressed & 0x1000) != 0 || (keyPressed & 0x2000) != 0) {
                // Only 0x1000 on its own turns music on. If 0x2000 is also down, music stays off.
                musicOn = keyPressed == 4096;
                keyPressed = 0;
                musicAsked = true;
                toggleMusic(musicOn);
            }
        } else {
            ++titleTick;
            clearScreen(466765, 0);
            graphics.drawImage(background, 88, 104, 3);
            graphics.setColor(7, 31, 77);
            // The two bars slide apart 2 px per tick from the centre line; by tick 29 they are 58
            // px away.
            graphics.fillRect(0, -tick * 2, 176, 104);
            graphics.fillRect(0, 104 + tick * 2, 176, 104);
            drawFlipped(logoImages[0], 0, 0, 176, 8, 0, 100 + tick * 2, 0);
            drawFlipped(logoImages[0], 0, 8, 176, 8, 0, 100 - tick * 2, 0);
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(logoImages[1], (176 - logoImages[1].getWidth()) / 2,
                    208 - logoImages[1].getHeight() - 4, 20);
            if (tick >= 29) {
                if (revealWidth < 20) {
                    revealWidth += 2;
                }
                if (revealWidth < 20) {
                    // The logo appears as 11 vertical strips 20 px apart, each clipped to
                    // revealWidth. Strip i shows only once revealWidth exceeds 2 * i.
                    for (int i = 0; i < 11; ++i) {
                        graphics.setClip(i * 20 + 88 - logoImages[2].getWidth() / 2, 20, revealWidth,
                                logoImages[2].getHeight());
                        if (revealWidth > i * 2) {
                            graphics.drawImage(logoImages[2], 88 - logoImages[2].getWidth() / 2, 20, 20);
                        }
                        graphics.setClip(0, 0, 176, 208);
                    }
                } else {
                    graphics.drawImage(logoImages[2], 88 - logoImages[2].getWidth() / 2, 20, 20);
                    graphics.drawImage(logoImages[6], 88, 117, 3);
                    // While logoFrame is 0..2 this shows images 3..5. Above 2 the still logo holds
                    // until the reset below.
                    graphics.drawImage((logoFrame <= 2) ? logoImages[3 + logoFrame % 3] : logoImages[2],
                            88 - logoImages[2].getWidth() / 2, 20, 20);
                    if (titleTick % 3 == 0) {
                        ++logoFrame;
                    }
                    // Restarts the logo animation every 40 ticks, from tick 80 on.
                    if (titleTick % 40 == 0 && titleTick > 40) {
                        logoFrame = 0;
                    }
                }
            }
            // Keys are not read until the intro has finished.
            if (tick < 29) {
                ++tick;
                return;
            }
            if (revealWidth >= 20) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(255, 96, 0);
                // Blinks: the text is shown on 4 of every 6 frames.
                if (titleTick % 6 < 4) {
                    graphics.drawString(UI_TEXT[6], (176 - font.stringWidth(UI_TEXT[6])) / 2, 168, 0);
                }
                if (keyPressed != 0) {
                    keyPressed = 0;
                    state = 2;
                    // Cleared so the music question is asked again the next time the title runs.
                    musicAsked = false;
                    tick = 0;
                    titleTick = 0;
                    revealWidth = 0;
                    logoFrame = 0;
                    // drawTitle needs these images, and only drawLoading loads them.
                    logoImages = null;
                    prepareMenu();
                }
            }
        }
    }

    private void loadMusic() {
        try {
            // Loops forever at volume 80. Any failure is swallowed, leaving musicPlayer null or
            // not fully set up.
            musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/1.mid"), "audio/midi");
            musicPlayer.realize();
            final VolumeControl volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
            volumeControl.setLevel(80);
            musicPlayer.setLoopCount(-1);
        } catch (Exception ex) {
        }
    }

    private static void stopMusic() {
        try {
            if (musicPlayer != null) {
                // Closing also sets musicPlayer to null, so the next toggleMusic(true) loads a
                // fresh player.
                closePlayer();
            }
            musicPlayer.stop();
        } catch (Exception ex) {
        }
    }

    private static void closePlayer() {
        if (musicPlayer != null) {
            try {
                musicPlayer.close();
                musicPlayer = null;
            } catch (Exception ex) {
            }
        }
    }

    private void toggleMusic(boolean on) {
        if (musicPlayer != null) {
            try {
                // Playback needs both the request and musicEnabled; otherwise the player is
                // closed.
                if (on && musicEnabled) {
                    musicPlayer.start();
                } else {
                    stopMusic();
                }
            } catch (MediaException ex) {
            }
            return;
        }

        // The call below runs only when loading produced a player, so the recursion goes at most
        // one level deep.
        loadMusic();
        if (musicPlayer != null) {
            toggleMusic(on);
        }
    }

    private void handleMenuSelect(int stage) {
        clearScreen(0, 0);
        // With neither flag set, the menu selection resets and play moves to state 11 instead of
        // drawing a stage.
        if (!stageSelected && !stageConfirmed) {
            menuSelection = 0;
            state = 11;
            stageSelected = false;
            stageConfirmed = false;
            return;
        }
        drawStage(stage);
    }

    private static void drawMenuButtons() {
        clearScreen(0, 0);
        if (frameImage2 != null) {
            graphics.drawImage(frameImage2, 88, 104, 3);
        }
        if (textImage != null) {
            graphics.drawImage(textImage, 88, 104, 3);
        }
        drawScreenBorder();
        int n = 88 - textImage.getWidth() / 2 - 3 - 14;
        int n2 = 88 + textImage.getWidth() / 2 + 4;
        // Each icon moves 1 px toward the text on 3 of every 7 ticks and 1 px away otherwise, a 2
        // px wobble.
        if (tick % 7 > 3) {
            ++n;
            --n2;
        } else {
            --n;
            ++n2;
        }
        // Each menu row is 16 px tall, and the icons sit 3 px below its top. Example: a text image
        // 100 px wide puts the icons at x 21 and 142 before the wobble.
        drawMenuIcon(n, (208 - textImage.getHeight()) / 2 + menuIndex * 16 + 3, 2);
        drawMenuIcon(n2, (208 - textImage.getHeight()) / 2 + menuIndex * 16 + 3, 3);
    }
}
