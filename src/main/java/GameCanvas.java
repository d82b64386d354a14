/*
 * Runs a full-screen 176 x 208 game. A thread in run() repaints once per frame of at least 80 ms,
 * and each paint() turns the keys gathered by keyPressed and keyReleased into new-key and held-key
 * masks, then calls the method that gameState selects. Nearly all state is static, and graphics is
 * set only while paint() runs, so every drawing helper must be reached from it. A level loads over
 * several frames: loadLevel reads the tile map, loadLevelObjects turns its codes into sprites in
 * four Vectors, and loadScenery adds backdrops and cars. playFrame then draws the scene before it
 * updates movement, sprites, input, cars and deaths.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that keeps most game state in static fields. Each paint() runs one frame of
 * the current state on a fixed 176 x 208 screen.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Loop flag for run(). Only the main menu's last entry clears it, and run() then leaves its
     * loop and calls destroyApp on the MIDlet.
     */
    private static boolean running = true;
    /**
     * Set by setDisplayPending. The next repaintScreen clears it and makes this canvas the current
     * Displayable again before it repaints.
     */
    private static boolean redisplayPending;
    // Blocks paint() from running while set.
    private static boolean paintLocked = true;
    /**
     * Key bit from keyToMask for the key pressed last. keyPressed assigns this mask rather than
     * OR-ing into it, so a second key pressed while one is held replaces the first. keyReleased
     * clears a held key's bit, and paint clears the whole mask after a frame in which releasedKeys
     * was nonzero.
     */
    private static int pressedKeys;
    /**
     * Bits of keys released before any frame saw them held, because their bit was not yet in
     * buttonMask. paint lets such a tap show once through keyStates and then clears pressedKeys
     * and this mask.
     */
    private static int releasedKeys;
    /**
     * Copy of pressedKeys taken by the previous paint, used as the held-key mask. handleInput
     * reads it for continuous moves, and keyReleased checks it to decide whether a release clears
     * pressedKeys at once.
     */
    private static int buttonMask;
    // Keys that went down since the previous frame.
    private static int keyStates;
    /**
     * Frames left during which keyPressed is ignored. run() decrements it once per loop. Every
     * setInputLock call in this class passes 0, so the lock only clears the masks.
     */
    private static long frameCountdown;
    /**
     * Selects the per-frame method in paint: -2 tip dialog, 0 splash, 1 level loading, 2 main
     * menu, 3 help menu, 4 to 8 text pages, 10 sound menu, 11 play, 12 title, 13 level select, 14
     * pause, 15 game over, 16 level clear. Any other value draws nothing.
     */
    private static int gameState = 0;
    /**
     * The Graphics of the current paint. It is set at the start of paint and nulled at the end, so
     * helpers that draw through it only work inside paint.
     */
    public static Graphics graphics;
    /**
     * DirectGraphics for graphics, rebuilt on each paint. drawFlipped uses it only for the
     * mirrored and rotated transforms.
     */
    public static DirectGraphics directGraphics;
    private static Font font = Font.getDefaultFont();
    /**
     * 1-based page of the laid-out text that drawText shows. Every place that calls loadText or
     * loadTextWithTag resets it to 1.
     */
    private static int textPage = 1;
    /**
     * Level images loaded by loadLevelObjects in imageNames order. The part bytes built by
     * loadFrames hold indices into idTable, which runs parallel to this array.
     */
    public static Image[] images;
    /**
     * Hash of each name in imageNames, at the same index. findIdIndex searches it to turn an image
     * id read from a .sfb file into an array index.
     */
    private static int[] idTable;
    /**
     * Camera offset in world pixels. Most actors keep drawX in world pixels, but the player's
     * drawX is relative to the screen, so code adds cameraX to it when it compares positions.
     * drawY is in world pixels for every actor.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Map size in pixels, at 16 per tile, set by loadLevel. scrollCamera keeps cameraX within
     * mapPixelWidth - 176 and cameraY within mapPixelHeight - 208.
     */
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * Tile counts of map. Rows come from its length and columns from row 1.
     */
    public static int mapRows;
    public static int mapColumns;
    /**
     * Items collected. A pickup adds 1 and the key 9 and star shots cost 3 each. At level clear
     * each item is worth 10 (20 on stage 21), and every 10 items give an extra life.
     */
    public static int itemCount;
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Current stage. Stages 1 to 20 come in order. Stage 21 loads a random map and backdrop and
     * restarts itself each time a car reaches the end of the track.
     */
    public static int level;
    /**
     * Cars built by addCars at the last track piece. updateCars moves them one index at a time
     * each frame, and a car touching trackSprites[0] is removed.
     */
    public static Vector cars = new Vector();
    /**
     * Actors made from map codes 1 to 12 by addTileSprite. updateTileSprites runs them each frame,
     * and canMove tests them for blocking and hazards.
     */
    public static Vector tileSprites = new Vector();
    /**
     * One mode 3 actor per track tile (code 19), in map scan order. Cars start above the last
     * element and are removed when they touch element 0.
     */
    public static Vector trackSprites = new Vector();
    /**
     * Actors of modes 4 to 7 made by addSpecialSprite. updateSpecialSprites runs each one
     * according to its mode.
     */
    public static Vector specialSprites = new Vector();
    /**
     * Names from imageNameList. loadImage appends .png to each, and hash turns each into the id
     * stored in idTable.
     */
    public static String[] imageNames;
    /**
     * Screen texts picked by index: 0 with 1 and 2 as corner labels on the first title screen, 3
     * and 4 on the sound menu, 5 as the soft-key label, 6 as the title prompt, 7 as the
     * level-select heading, 8 to 11 on the help menu, 12 to 15 on the pause menu, 16 in the
     * game-over countdown, 17 on the suspended screen and 18 as the stage 21 prompt.
     */
    public static final String[] strings = {"\u662f\u5426\u64ad\u653e\u97f3\u4e50?", "\u5426", "\u662f",
            "\u97f3\u4e50  \u5f00", "\u97f3\u4e50  \u5173", "\u8fd4\u56de", "\u6309\u4efb\u610f\u952e\u7ee7\u7eed....",
            "\u9009\u62e9\u5173\u5361", "\u6e38\u620f\u7b80\u4ecb", "\u64cd\u4f5c\u8bf4\u660e",
            "\u6e38\u620f\u6307\u5357", "\u5e2e\u52a9", "\u7ee7\u7eed\u6e38\u620f", "\u8bbe\u5b9a", "\u5e2e\u52a9",
            "\u4e3b\u83dc\u5355", "\u662f\u5426\u7ee7\u7eed\u6311\u6218\uff1f", "\u63095\u952e\u8fd4\u56de\u6e38\u620f",
            "\u75af\u72c2\u6a21\u5f0f?"};
    /**
     * Backdrop drawn centred and unscrolled behind the title and the play scene. It is loaded
     * during the splash and per stage by loadBackground, and nulled by clearEntities.
     */
    public static Image backgroundImage;
    /**
     * Milliseconds the last run() loop took, including the wait. The FPS readout uses it when
     * cheatEnabled is set.
     */
    public long frameTime;
    /**
     * When set, drawScene outlines the box of every car. This class never sets it.
     */
    public boolean showBounds;
    /**
     * Set by the key sequence on the info pages. While set, paint forces unlocked stages and lives
     * on every frame, and handleInput lets key 0 skip a stage.
     */
    public static boolean cheatEnabled;
    /**
     * Splash picture selector used by drawLoading: 0 first, then 1 and 2.
     */
    private static int loadStep;
    /**
     * Shared frame counter. The splash, title, menus, level select and the loading gauge all count
     * with it, and most state changes reset it to 0.
     */
    private static int tick;
    /**
     * Slots 0 to 2 are drawn by drawLoading. The array is dropped when the title starts.
     */
    private static Image[] splashImages = new Image[4];
    /**
     * gamelogo1 to gamelogo7, loaded when the splash ends and dropped when the title gives way to
     * the menu.
     */
    private static Image[] logoImages = new Image[7];
    /**
     * Backdrop for the menus and the loading screen, loaded during the splash.
     */
    private static Image background;
    /**
     * Sheet for the HUD health slots. The 9 x 9 cell at row 0 is the empty slot and the one at row
     * 10 is the full slot.
     */
    private static Image lifeIcons;
    /**
     * Shared sprite sheet cut by fixed rectangles for the digits, menu icons, lives label, end
     * banner and tally panels.
     */
    private static Image sprites;
    /**
     * Centred text image of the main menu. Its width and height place the two selection arrows.
     */
    private static Image textImage;
    /**
     * Loading gauge frame. Its size sets the area the gauge fills.
     */
    private static Image gaugeImage;
    /**
     * Border tiles. The 6 px edges come from (13,0), (13,30), (0,13) and (30,13), and the 9 px
     * corners from (0,0), (27,0), (0,27) and (27,27).
     */
    private static Image frameImage;
    /**
     * Rain particles for the game-over screen, in screen pixels, set up by initRain: 8 dots, 3
     * short drops and 2 long streaks.
     */
    public static short[] dotX;
    public static short[] dotY;
    public static short[] dropX;
    public static short[] dropY;
    public static short[] streakX;
    public static short[] streakY;
    /**
     * Countdown in drawRain. When it drops below 0 the particles jump to new random spots and it
     * is reset to 1.
     */
    public static int rainTimer;
    /**
     * Screen centre. initRain uses it to spread the rain over the whole screen.
     */
    public static int centerX = 88;
    public static int centerY = 104;
    /**
     * Sound setting from the first title screen or the sound menu. Resuming and showNotify call
     * toggleMusic(soundOn) to apply it again.
     */
    public static boolean soundOn;
    /**
     * Width of each reveal strip in the title animation. It grows by 2 until it reaches 20.
     */
    public static int revealWidth;
    /**
     * Title logo flash frame. Values 0 to 2 pick logo images 3 to 5, and larger values show the
     * plain logo.
     */
    public static int logoFrame;
    /**
     * Frames since the title screen left the music question. It times the logo flash and the
     * blinking prompt.
     */
    public static int titleTick;
    /**
     * Set once the music question is answered, after which the title animates. It is cleared again
     * when the menu opens.
     */
    public static boolean musicAsked;
    /**
     * Looping MIDI player. It is null until loadMusic succeeds, and null again after stopMusic
     * closes it.
     */
    public static Player musicPlayer;
    /**
     * Extra condition for starting music. It starts true, and this class never assigns it.
     */
    public static boolean musicEnabled = true;
    /**
     * Keeps state 1 on screen for the gauge fade. drawGauge clears it 17 frames after loading
     * ends.
     */
    public static boolean gaugeShown;
    /**
     * Selected main menu entry, 0 to 7.
     */
    private static int menuIndex = 0;
    /**
     * Allows the tutorial tips. A new game sets it and the level-select path clears it.
     */
    public static boolean tipsEnabled;
    /**
     * Selected help topic, 0 to 2.
     */
    private static int helpIndex;
    /**
     * Frame counter for the text pages. It drives the bounce of the page arrow.
     */
    public static int pageTick;
    /**
     * Nibbles of recent key 3 and key 7 presses on the info pages. The value 545 turns on
     * cheatEnabled.
     */
    private static int cheatSequence = 0;
    /**
     * Cursor cell in the level grid, which has five columns per row.
     */
    public static int levelRow;
    public static int levelColumn;
    /**
     * In state 13, false shows the stage 21 question and true shows the level grid.
     */
    public static boolean selectingLevel;
    /**
     * Highest stage that can be picked. It is stored as the first byte of record 1 in the record
     * store zdb.
     */
    public static int unlockedLevels = 1;
    /**
     * Selected pause menu entry, 0 to 3.
     */
    public static int pauseIndex;
    /**
     * Set when the sound or help menu is opened from pause, so that their Back leads to state 14.
     * It is cleared on the way back.
     */
    private static boolean fromPause;
    /**
     * Cloud strip drawn by drawClouds and scrolled by playTicks.
     */
    public static Image cloudImage;
    /**
     * Indices 0 to 2 are stage backdrops, chosen by stage / 7 or at random on stage 21. Index 3 is
     * the cloud layer.
     */
    public static final String[] BACKGROUND_FILES = {"/miao.png", "/tianting.png", "/huashan.png", "/yun.png"};
    /**
     * The random backdrop index picked for stage 21. loadTitleImage reuses it to pick the title
     * picture.
     */
    public static int backgroundIndex;
    /**
     * Which tip drawTipDialog animates. It equals the tip's tag number minus one.
     */
    public static int tipIndex;
    /**
     * One flag per tip slot, of which 0 to 8 are used, so each tip shows once per new game.
     */
    public static boolean[] tipShown = new boolean[10];
    /**
     * Tip dialog animation state: frames since the dialog opened, the panel top (208 down to 139)
     * and the picture frame.
     */
    public static int dialogTicks;
    public static int dialogY = 208;
    public static int dialogFrame = 0;
    /**
     * Frames of play since the level loaded. It times the clouds, enemy spawns, flight wobble,
     * beam blinking and rotating tiles.
     */
    public static int playTicks;
    /**
     * Pieces of the lift used in the level-clear sequence, one per car, each a copy of dituSheet.
     */
    public static Animation[] platformParts;
    /**
     * Level-clear animation state, restored by resetTransition: panel drop speed and y, platform
     * position, the tally wait counter and the drain divisor.
     */
    public static int panelSpeed = 4;
    public static int panelY = -40;
    public static int platformY = 0;
    public static int platformX = 0;
    public static int tallyTick = 0;
    public static int tallyStep = 8;
    /**
     * Frames since the tally emptied. At 1 the bonus is added, and later values time the lives
     * blink and the exit.
     */
    public static int endTimer;
    /**
     * Bonus already moved out of the three bonus pools by the tally.
     */
    public static int bonusTotal;
    /**
     * Remaining item, hit and goal bonuses that the tally drains. They are set when the goal item
     * lands, or while stage 21 ends.
     */
    public static int itemBonus;
    public static int hitBonus;
    public static int starBonus;
    /**
     * Enemies struck by shots. Every 3 are worth 50 at level clear, or 80 at the end of stage 21.
     */
    public static int enemyHits;
    /**
     * On stage 21 it counts completed runs and is shown in place of the level. The goal pickup
     * sets it to 1.
     */
    public static int gameCounter;
    /**
     * Set once the rising platform reaches the hero. From then on the hero rides the platform.
     */
    public static boolean carryingHero;
    /**
     * Frame counter shared by the level-clear and game-over sequences.
     */
    public static int animTick;
    /**
     * Black letterbox bars and the banner x for the end sequences. resetTransition and the
     * game-over exits restore these start values.
     */
    public static int barHeight = 40;
    public static int topBarY = -40;
    public static int bottomBarY = 208;
    public static int bannerX = 176;
    /**
     * World y of the landing spot picked by respawnHero. The drop-in stops 16 px above it.
     */
    public static int respawnY;
    /**
     * Respawn sequence: 0 is idle, 1 is the drop-in, and after landing it counts up to 23.
     */
    public static int phase = 0;
    /**
     * Set when a life is lost or a continue is taken. respawnHero clears it once it finds a spot.
     * While it is set the hero is not drawn.
     */
    public static boolean needRespawn;
    /**
     * Score carried across stages. The level-clear bonus is added to it once per stage.
     */
    public static int totalScore = 0;
    /**
     * Set during a respawn. It holds off deaths, pickups, hazards and enemy logic until the
     * drop-in ends.
     */
    public static boolean cutscene;
    /**
     * Upward auto-scroll in progress, and its speed, which grows by 1 each frame.
     */
    public static boolean scrolling;
    public static int scrollSpeed = 0;
    /**
     * Consecutive frames in which every car was marked. It also sets the car blink in drawScene.
     */
    public static int idleTimer;
    /**
     * Set by checkStuck. updateDeath treats it like falling off the screen.
     */
    public static boolean stuck;
    /**
     * Car pixels per frame, and the frames a car waits at a corner. startLevel sets both.
     */
    public static int speed = 2;
    public static int turnDelay = 9;
    /**
     * Set when a car reaches the end of the track. When a respawn ends, carsHalted is set back to
     * this value.
     */
    public static boolean carArrived;
    /**
     * Set while the hero falls or leaves a flight. It blocks new jumps and stops the trap from
     * tracking the hero.
     */
    public static boolean fallingFlag;
    /**
     * One-pixel flight wobble of this frame. It is also used to place the flight timer digit.
     */
    public static int deltaX = 0;
    public static int deltaY = 0;
    /**
     * Frames flown. Flight ends at 80, and playFrame shows 8 - flightTicks / 10 beside the hero.
     */
    public static int flightTicks;
    /**
     * Hero pixels per step for walking and flying.
     */
    public int moveStep = 4;
    /**
     * Set by key 9. The next playFrame fires three shots and clears it.
     */
    public static boolean fireRequested;
    public static boolean jumping;
    /**
     * Jump frame counter, the tick after which a jump ends, and the jump direction: 0 straight up,
     * 1 left, 2 right.
     */
    public static int jumpTick;
    public static int jumpLength = 14;
    public static int jumpDirection;
    /**
     * Set when a follower of kind 10 to 12 reaches the hero. Arrow keys then move the hero freely
     * until endFlight.
     */
    public static boolean flying;
    /**
     * Attack type, 0 or 1, picked at random when a hovering enemy fires. All enemies share it.
     */
    public static int shotType;
    /**
     * Set while an enemy attack runs. All hovering enemies share it, and while it is set none of
     * them moves toward its anchor.
     */
    public boolean attacking;
    /**
     * Set while the hero stands on a teleport pad. drawScene then plays the warp effect.
     */
    public boolean warping;
    // Shows the "press 5 to return" screen instead of the current state.
    public static boolean suspended;
    /**
     * Tag letters for readTextResource, picked by tagType. Type 5 appends a number, which gives
     * tags such as D1.
     */
    public static final char[][] labelChars = {{'H'}, {'A'}, {'S'}, {'P'}, {'E'}, {'D'}, {'I'}, {'G'}, {'C'}};
    /**
     * Letters after a backslash in text: the first ends a line segment, the second ends a box.
     */
    public static final char[] letterCodes = {'n', 'p'};
    /**
     * Text laid out by layoutText: the characters, their count, the number of boxes (pages) and
     * the number of line segments.
     */
    private static char[] text;
    private static int textLength;
    private static int pageCount;
    private static int segmentCount;
    /**
     * Height of all segments plus 10. Only the scrolling layout uses it.
     */
    private static int textHeight;
    /**
     * Box size given to layoutText.
     */
    private static int boxWidth;
    private static int boxHeight;
    /**
     * Per-segment [start, end) offsets into text, the 1-based first segment of each box, and the
     * lines at which box breaks were requested.
     */
    private static int[] segStart;
    private static int[] segEnd;
    private static int[] pageStartSeg;
    private static int[] breakPos;
    /**
     * Vertical pixels per segment, set by setTextLayout.
     */
    private static int lineStep;
    /**
     * Layout passed to layoutText: 3 centres each line, 4 scrolls up, 5 runs a ticker, and any
     * other value draws left-aligned.
     */
    private static int alignMode;
    /**
     * Scroll counter for layout 4.
     */
    private static int scrollPos;
    /**
     * 0 wraps by characters and any other value by words. setLineSpacing sets 0.
     */
    private static int wrapMode;
    /**
     * Ticker offset and full text width for layout 5.
     */
    private static int lineOffset;
    private static int textWidth;
    /**
     * Step of the level load, 0 to 10, advanced once per frame by runLoadStep and shown by the
     * gauge.
     */
    public static int levelLoadStep;
    public static int cursorX = 88;
    /**
     * True while runLoadStep still has steps to run.
     */
    public static boolean levelLoading;
    /**
     * Tile codes indexed [row][column], loaded by loadLevel.
     */
    public short[][] map;
    /**
     * Icon drawn in the HUD on stage 21.
     */
    public static Animation stageIcon;
    /**
     * The hero, created from map code 20.
     */
    public Character player;
    /**
     * Tile of the hero's start.
     */
    public int spawnTileX;
    public int spawnTileY;
    /**
     * Animation sheets loaded by loadSheets. Actors receive copies of them.
     */
    private Animation chengxiangSheet;
    private Animation enemySprite;
    private Animation baodaiSheet;
    private Animation dituSheet;
    private static Animation effectSheet;
    private static Animation[] icons;
    private Animation cageSheet;
    /**
     * Pictures for the tip dialog, one copied from each sheet.
     */
    private static Animation[] tipSprites = new Animation[5];
    /**
     * Cars created per stage. startLevel sets it.
     */
    public static int carCount = 8;
    /**
     * Last result of computeScroll.
     */
    public int[] cameraPos;
    /**
     * When set, moveCar does not move the cars. It is set while the hero drops in and when a car
     * reaches the end.
     */
    public static boolean carsHalted;
    /**
     * Read by sin(), which folds every angle into the 0 to 90 range.
     */
    public static short[] sineTable;
    /**
     * Title wave parameters for drawWave. loadTitleImage sets them and updateTitleWave changes
     * them.
     */
    public static int waveAmplitude;
    public static int waveLength;
    public static int waveSliceWidth;
    public static int wavePhase;
    /**
     * Stage title picture animated by updateTitleWave.
     */
    public static Image titleImage;
    /**
     * Wave phase flag, frame counter and offset for updateTitleWave.
     */
    public static boolean waveShown;
    public static int titleFrame;
    public static int titleX;
    public static int titleY;

    static {
        // Sine of 0..90 degrees scaled to 0..255.
        short[] table = new short[91];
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

    /**
     * Runs one frame: it skips overlapping calls, derives this frame's keys, draws the current
     * state and then resets per-frame input. Frames are requested by repaintNow on the game
     * thread.
     */
    public final void paint(Graphics g) {
        // paintLocked is true until loadImages finishes, so no frame is drawn before the splash
        // images exist. It is also set again while a frame runs.
        if (paintLocked) {
            return;
        }
        paintLocked = true;
        // New keys are those held now but not last frame. Example: pressedKeys 32 with buttonMask
        // 0 gives keyStates 32. On the next frame buttonMask is 32, so a held key 5 counts as new
        // only once.
        keyStates = ~buttonMask & pressedKeys;
        buttonMask = pressedKeys;
        // graphics is only valid during this call, and it is nulled again below.
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setFont(font);
        // While suspended, music is stopped on every frame and only the resume prompt is drawn.
        // checkResume in run() clears the flag.
        if (suspended) {
            stopMusic();
            g.setClip(0, 0, 176, 208);
            g.setColor(986895);
            g.fillRect(0, 0, 176, 208);
            g.setColor(253, 229, 189);
            g.drawString(strings[17], 88, 104, Graphics.TOP | Graphics.HCENTER);
        } else {
            switch (gameState) {
                case -2:
                    drawTipDialog(g);
                    break;
                case 0:
                    drawLoading();
                    break;
                case 1:
                    updateLevelLoading(level);
                    break;
                case 2:
                    updateMainMenu();
                    break;
                case 3:
                    updateHelpMenu();
                    break;
                case 4:
                    updateTextPage();
                    break;
                case 5:
                    updateInfoPage();
                    break;
                case 6:
                    updateIntroPage();
                    break;
                case 7:
                    updateControlsPage();
                    break;
                case 8:
                    updateHelpTextPage();
                    break;
                case 10:
                    drawSoundMenu();
                    break;
                case 11:
                    playFrame();
                    break;
                case 12:
                    drawTitle();
                    break;
                case 13:
                    updateLevelSelect();
                    break;
                case 14:
                    updatePauseMenu();
                    break;
                case 15:
                    updateGameOver();
                    break;
                case 16:
                    updateLevelClear();
                    break;
                default:
                    break;
            }
        }
        if (cheatEnabled) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(16711680);
            // The FPS readout: a frame of 80 ms gives 1000 / 81, which shows 12.
            graphics.drawString("FPS: " + (1000L / (frameTime + 1L)), 78, 208 - font.getHeight(), 0);
            // While cheatEnabled is set, every frame forces unlockedLevels to 20 and raises
            // Character.livesLeft to at least 3.
            unlockedLevels = 20;
            if (Character.livesLeft <= 2) {
                Character.livesLeft = 3;
            }
        }
        // A tap released before any frame saw it held leaves its bit in pressedKeys for this
        // frame. Clearing it here makes the tap count once.
        if (releasedKeys != 0) {
            pressedKeys = 0;
        }
        releasedKeys = 0;
        // The Graphics is dropped so that no helper draws outside paint.
        graphics = null;
        paintLocked = false;
    }

    /**
     * Splash sequence driven by tick. Frames 0 to 19 show splash 0, then splash 1 and 2 follow. At
     * tick 20 and tick 30 it loads the menu, HUD, gauge, frame and sprite images. At tick 39 it
     * switches to the title (state 12), loads the seven logo images and resets tick. Load errors
     * are printed and skipped.
     */
    private static void drawLoading() {
        clearScreen(16777215, 0);
        // loadStep 0 shows splash 0 centred. Steps 1 and 2 show splash 1 over the whole screen
        // with splash 2 centred on top.
        switch (loadStep) {
            case 0:
                graphics.drawImage(splashImages[0], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 1:
            case 2:
                graphics.drawImage(splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(splashImages[2], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                break;
            default:
                break;
        }
        tick++;
        if (tick == 20) {
            loadStep = 1;
            try {
                backgroundImage = Image.createImage(BACKGROUND_FILES[2]);
                background = Image.createImage("/bujian2.png");
                lifeIcons = Image.createImage("/bujian3.png");
                gaugeImage = Image.createImage("/loading.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else if (tick == 30) {
            loadStep = 2;
            try {
                frameImage = Image.createImage("/biankuang.png");
                sprites = Image.createImage("/bujian.png");
                textImage = Image.createImage("/zi.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else if (tick == 39) {
            gameState = 12;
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
     * Draws the game-over rain and moves it. Each particle keeps its spot until rainTimer fires,
     * then jumps by a random -175 to 175 px in x and -207 to 207 px in y and is wrapped back into
     * the 176 x 208 screen.
     */
    private static void drawRain(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        Random rnd = random;
        graphics.setColor(0);
        // Scatter runs on one call in three: rainTimer goes 1, 0, -1 and is reset to 1 on the call
        // that finds it below 0.
        int scatter = 0;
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
                dxs[i] += rnd.nextInt() % 176;
                dys[i] += rnd.nextInt() % 208;
            }
            // One add or subtract is enough to wrap, because the old value lies on screen and the
            // jump is smaller than the screen size.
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
     * Seeds the rain at random spots. nextInt() % 88 lies in -87 to 87, so adding centerX gives x
     * from 1 to 175. In the same way y lies from 1 to 207.
     */
    private static void initRain() {
        dotX = new short[8];
        dotY = new short[8];
        int n = 8;
        while (--n >= 0) {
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

    /**
     * Title state 12 runs in two parts: first the music question, then the logo animation, which
     * waits for any new key and then opens the main menu. tick counts the opening bars and
     * titleTick counts the later animation.
     */
    private void drawTitle() {
        if (!musicAsked) {
            clearScreen(0, 0);
            graphics.setColor(253, 229, 189);
            graphics.setClip(0, 0, 176, 208);
            graphics.drawString(strings[0], 88, 104, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(strings[1], 176 - font.stringWidth(strings[1]) - 3, 208 - font.getHeight() - 3, 0);
            graphics.drawString(strings[2], 4, 208 - font.getHeight() - 3, 0);
            // 0x1000 and 0x2000 are the bits keyToMask gives codes -6/6 and -7/7. Music is on only
            // when keyStates is exactly 0x1000, so the 0x2000 key, or both keys at once, leaves it
            // off.
            if ((keyStates & 0x1000) != 0 || (keyStates & 0x2000) != 0) {
                soundOn = keyStates == 4096;
                keyStates = 0;
                musicAsked = true;
                toggleMusic(soundOn);
            }
        } else {
            ++titleTick;
            clearScreen(466765, 0);
            graphics.drawImage(backgroundImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            // Two bars part by 2 px per frame. At tick 29 each has moved 58 px, which leaves y 46
            // to 162 open.
            graphics.setColor(7, 31, 77);
            graphics.fillRect(0, -tick * 2, 176, 104);
            graphics.fillRect(0, 104 + tick * 2, 176, 104);
            drawFlipped(logoImages[0], 0, 0, 176, 8, 0, 100 + tick * 2, 0);
            drawFlipped(logoImages[0], 0, 8, 176, 8, 0, 100 - tick * 2, 0);
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(logoImages[1], (176 - logoImages[1].getWidth()) / 2,
                    208 - logoImages[1].getHeight() - 4, Graphics.TOP | Graphics.LEFT);
            // After the bars, the logo is revealed in strips 20 px apart, each revealWidth wide.
            // Strip i appears once revealWidth passes 2i. revealWidth grows 2, 4 and so on up to
            // 18 over nine frames, and at 20 the whole logo is drawn.
            if (tick >= 29) {
                if (revealWidth < 20) {
                    revealWidth += 2;
                }
                if (revealWidth < 20) {
                    for (int i = 0; i < 11; ++i) {
                        graphics.setClip(i * 20 + 88 - logoImages[2].getWidth() / 2, 20, revealWidth,
                                logoImages[2].getHeight());
                        if (revealWidth > i * 2) {
                            graphics.drawImage(logoImages[2], 88 - logoImages[2].getWidth() / 2, 20, Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.setClip(0, 0, 176, 208);
                    }
                } else {
                    graphics.drawImage(logoImages[2], 88 - logoImages[2].getWidth() / 2, 20, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(logoImages[6], 88, 117, Graphics.HCENTER | Graphics.VCENTER);
                    // logoFrame 0 to 2 show images 3 to 5 for 3 titleTicks each. From 3 on the
                    // plain logo shows until the reset every 40 titleTicks replays the flash.
                    graphics.drawImage((logoFrame <= 2) ? logoImages[3 + logoFrame % 3] : logoImages[2],
                            88 - logoImages[2].getWidth() / 2, 20, Graphics.TOP | Graphics.LEFT);
                    if (titleTick % 3 == 0) {
                        ++logoFrame;
                    }
                    if (titleTick % 40 == 0 && titleTick > 40) {
                        logoFrame = 0;
                    }
                }
            }
            if (tick < 29) {
                ++tick;
                return;
            }
            if (revealWidth >= 20) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(255, 96, 0);
                // The prompt is shown on 4 frames out of every 6.
                if (titleTick % 6 < 4) {
                    graphics.drawString(strings[6], (176 - font.stringWidth(strings[6])) / 2, 168, 0);
                }
                // Any new key leaves for the menu. The logo images are released, and drawMainMenu
                // paints the menu in this same frame.
                if (keyStates != 0) {
                    keyStates = 0;
                    gameState = 2;
                    musicAsked = false;
                    tick = 0;
                    titleTick = 0;
                    revealWidth = 0;
                    logoFrame = 0;
                    logoImages = null;
                    drawMainMenu();
                }
            }
        }
    }

    /**
     * Builds a MIDI Player for /1.mid, realizes it, sets the volume to 80 and loops it forever
     * (loop count -1). Any exception is swallowed, so callers check musicPlayer for null.
     */
    private void loadMusic() {
        try {
            musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/1.mid"), "audio/midi");
            musicPlayer.realize();
            final VolumeControl volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
            volumeControl.setLevel(80);
            musicPlayer.setLoopCount(-1);
        } catch (Exception ex) {
        }
    }

    /**
     * Closes and drops the player, so the next toggleMusic(true) builds a fresh one through
     * loadMusic. Exceptions are ignored.
     */
    private static void stopMusic() {
        try {
            if (musicPlayer != null) {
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

    /**
     * Starts or stops music. With no player it loads one and calls itself once more; the second
     * call finds a player, so the recursion stops there. If loading fails, the method returns with
     * music off. Starting also needs musicEnabled.
     */
    private void toggleMusic(boolean on) {
        if (musicPlayer != null) {
            try {
                if (on && musicEnabled) {
                    musicPlayer.start();
                } else {
                    stopMusic();
                }
            } catch (MediaException ex) {
            }
            return;
        }

        loadMusic();
        if (musicPlayer != null) {
            toggleMusic(on);
        }
    }

    /**
     * State 1 runs one load step per frame. Play (state 11) starts only when both levelLoading and
     * gaugeShown are false, so the gauge finishes blinking out first. levelLoadStep goes back to 0
     * for the next load.
     */
    private void updateLevelLoading(int stage) {
        clearScreen(0, 0);
        if (!gaugeShown && !levelLoading) {
            levelLoadStep = 0;
            gameState = 11;
            gaugeShown = false;
            levelLoading = false;
            return;
        }
        runLoadStep(stage);
    }

    /**
     * Draws the main menu without reading keys or advancing tick. Callers that switch to state 2
     * use it so that the switching frame already shows the menu.
     */
    private static void drawMainMenu() {
        clearScreen(0, 0);
        if (background != null) {
            graphics.drawImage(background, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (textImage != null) {
            graphics.drawImage(textImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawScreenFrame();
        // The left arrow sits 17 px left of the menu text image and the right one 4 px to its
        // right. Entries are 16 px apart, starting 3 px below the image's top.
        int leftX = 88 - textImage.getWidth() / 2 - 3 - 14;
        int rightX = 88 + textImage.getWidth() / 2 + 4;
        if (tick % 7 > 3) {
            ++leftX;
            --rightX;
        } else {
            --leftX;
            ++rightX;
        }
        drawMenuIcon(leftX, (208 - textImage.getHeight()) / 2 + menuIndex * 16 + 3, 2);
        drawMenuIcon(rightX, (208 - textImage.getHeight()) / 2 + menuIndex * 16 + 3, 3);
    }

    /**
     * State 2 draws the menu, moves the selection with up (bit 4) and down (0x100) around 8
     * entries, and acts on key 5 (0x20) or 0x1000. The entries start a new game, open level
     * select, the sound menu, the score board, help or one of two text pages, or quit.
     */
    private void updateMainMenu() {
        tick++;
        clearScreen(0, 0);
        if (background != null) {
            graphics.drawImage(background, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (textImage != null) {
            graphics.drawImage(textImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawScreenFrame();
        int leftX = 88 - textImage.getWidth() / 2 - 3 - 14;
        int rightX = 88 + textImage.getWidth() / 2 + 4;
        // the two selection arrows pulse towards and away from the entry
        if (tick % 7 > 3) {
            leftX++;
            rightX--;
        } else {
            leftX--;
            rightX++;
        }
        drawMenuIcon(leftX, (208 - textImage.getHeight()) / 2 + menuIndex * 16 + 3, 2);
        drawMenuIcon(rightX, (208 - textImage.getHeight()) / 2 + menuIndex * 16 + 3, 3);
        if ((keyStates & 4) != 0) {
            // Adding 7 modulo 8 steps back one without going negative, so 0 becomes 7.
            menuIndex = (menuIndex + 7) % 8;
        }
        if ((keyStates & 0x100) != 0) {
            menuIndex = (menuIndex + 1) % 8;
        }
        if ((keyStates & 0x20) != 0 || (keyStates & 0x1000) != 0) {
            tick = 0;
            // Clears the key masks so the confirming key is not seen as new by the next state.
            setInputLock(0L);
            switch (menuIndex) {
                case 0:
                    startLevel(1);
                    // startLevel has reset the per-level state. A new game also clears tipShown,
                    // bonus, lives, continues and scores, and sets tipsEnabled.
                    tipsEnabled = true;
                    for (int index = 0; index < tipShown.length; index++) {
                        tipShown[index] = false;
                    }
                    totalScore = 0;
                    Character.livesLeft = 3;
                    Character.health = 3;
                    enemyHits = 0;
                    itemCount = 0;
                    gameCounter = 0;
                    return;
                case 1:
                    // Refreshes unlockedLevels from the store before the grid is drawn.
                    loadProgress();
                    gameState = 13;
                    tipsEnabled = false;
                    return;
                case 2:
                    gameState = 10;
                    return;
                case 3:
                    {
                        // The ScoreCanvas is given the display and this canvas, and 139 is passed
                        // through unchanged.
                        new ScoreCanvas(Display.getDisplay(GTSMIDlet.instance), this).showBoard(139);
                        return;
                    }
                case 4:
                    gameState = 3;
                    return;
                case 5:
                    gameState = 4;
                    // Section 1 of the text resource, laid out left-aligned in a 160 x 183 box.
                    loadText("/word_CXBD.txt", 1, font, 1, 160, 183);
                    textPage = 1;
                    return;
                case 6:
                    gameState = 5;
                    loadText("/word_CXBD.txt", 2, font, 1, 160, 183);
                    textPage = 1;
                    return;
                case 7:
                    // Stops music, then clears running so that run() ends and destroys the MIDlet.
                    toggleMusic(false);
                    running = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resets every per-level counter and switches to state 1. Only level 21 changes carCount,
     * speed and turnDelay from their defaults of 8, 2 and 9.
     */
    private static void startLevel(int newLevel) {
        // Lives, score, items and tip flags are left alone here. The new-game paths reset them
        // after this call returns.
        carCount = 8;
        speed = 2;
        turnDelay = 9;
        // Example on stage 21: unlockedLevels 7 gives 8 cars at speed 3 with the default turnDelay
        // of 9.
        if (newLevel == 21) {
            // level 21 gets harder the further the player has progressed
            if (unlockedLevels < 5) {
                carCount = 5;
                speed = 3;
            } else if (unlockedLevels < 10) {
                carCount = 8;
                speed = 3;
            } else if (unlockedLevels < 15) {
                carCount = 10;
                speed = 4;
            } else {
                carCount = 12;
                speed = 4;
                turnDelay = 6;
            }
        }
        needRespawn = false;
        phase = 1;
        carsHalted = false;
        phase = 0;
        animTick = 0;
        cutscene = false;
        fallingFlag = false;
        cutscene = false;
        level = newLevel;
        endTimer = 0;
        bonusTotal = 0;
        itemBonus = 0;
        playTicks = 0;
        enemyHits = 0;
        carsHalted = false;
        carArrived = false;
        // State 1 with levelLoading and gaugeShown set makes updateLevelLoading run the load steps
        // and then the gauge fade.
        gameState = 1;
        levelLoading = true;
        gaugeShown = true;
        Character.animate = true;
    }

    /**
     * Draws a small icon cut from sprites: 0 is the 9 x 9 cursor used by the help, pause and level
     * menus, and 2 and 3 are the 10 x 6 menu arrows. Icon 1 and unknown values draw nothing.
     */
    private static void drawMenuIcon(int x, int y, int icon) {
        Image source;
        int sourceX;
        int sourceY;
        int width;
        int height;
        switch (icon) {
            case 0:
                source = sprites;
                sourceX = 109;
                sourceY = 0;
                width = 9;
                height = 9;
                break;
            case 1:
                return;
            case 2:
                source = sprites;
                sourceX = 64;
                sourceY = 72;
                width = 10;
                height = 6;
                break;
            case 3:
                source = sprites;
                sourceX = 74;
                sourceY = 72;
                width = 10;
                height = 6;
                break;
            default:
                return;
        }
        drawFlipped(source, sourceX, sourceY, width, height, x, y, 0);
    }

    /**
     * State 3 lists three help topics under a heading and moves a cursor with up and down. 0x2000
     * returns to pause or the main menu, and key 5 or 0x1000 opens a topic.
     */
    private static void updateHelpMenu() {
        clearScreen(0, 0);
        if (background != null) {
            graphics.drawImage(background, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
        graphics.setColor(253, 229, 189);
        graphics.drawString(strings[11], (176 - font.stringWidth(strings[11])) / 2, 44, 0);
        graphics.drawString(strings[8], (176 - font.stringWidth(strings[8])) / 2, 74, 0);
        graphics.drawString(strings[9], (176 - font.stringWidth(strings[9])) / 2, 94, 0);
        graphics.drawString(strings[10], (176 - font.stringWidth(strings[10])) / 2, 114, 0);
        drawScreenFrame();
        drawSoftKeyLabel();
        // The cursor sits 3 px right of the selected entry's text, at half the font height.
        // Entries are 20 px apart, starting at y 74.
        drawMenuIcon((176 - font.stringWidth(strings[helpIndex + 8])) / 2 + font.stringWidth(strings[helpIndex + 8]) + 3, 74 + helpIndex * 20 + font.getHeight() / 2, 0);
        if ((keyStates & 0x100) != 0) {
            helpIndex = (helpIndex + 1) % 3;
        }
        if ((keyStates & 4) != 0) {
            helpIndex = (helpIndex - 1 + 3) % 3;
        }
        if ((keyStates & 0x2000) != 0) {
            gameState = fromPause ? 14 : 2;
            tick = 0;
            fromPause = false;
        }
        if ((keyStates & 0x20) != 0 || (keyStates & 0x1000) != 0) {
            // Topics open states 6, 7 and 8, all run by updateHelpTextPage, and load text sections
            // 6, 8 and 7 in that order.
            gameState = helpIndex + 6;
            String path;
            int section;
            switch (helpIndex) {
                case 0:
                    path = "/word_CXBD.txt";
                    section = 6;
                    break;
                case 1:
                    path = "/word_CXBD.txt";
                    section = 8;
                    break;
                case 2:
                    path = "/word_CXBD.txt";
                    section = 7;
                    break;
                default:
                    return;
            }
            loadText(path, section, font, 1, 160, 183);
            textPage = 1;
        }
    }

    /**
     * States 4 and 5 show a page of the loaded text with page arrows. Key 5 or down (0x100) turns
     * forward, up (bit 4) turns back, and 0x2000 returns to the menu. These pages also watch for
     * the cheat sequence.
     */
    private static void updateTextPage() {
        if ((keyStates & 0x1000) != 0) {
            cheatSequence = 0;
        }
        // a short key sequence (recorded four bits per key) unlocks the cheat
        if ((keyStates & 8) != 0) {
            // Example: after a 0x1000 reset, key 3, key 3, key 7 build 0x2, 0x22 and then 0x221,
            // which is 545. Older nibbles stay in the high bits, so an extra key 3 or 7 before the
            // sequence spoils it until the next reset.
            cheatSequence = cheatSequence << 4 | 2;
        }
        if ((keyStates & 0x80) != 0) {
            cheatSequence = cheatSequence << 4 | 1;
            if (cheatSequence == 545) {
                cheatEnabled = true;
            }
        }
        pageTick++;
        clearScreen(0, 0);
        if (background != null) {
            graphics.drawImage(background, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawScreenFrame();
        graphics.setColor(253, 229, 189);
        graphics.setColor(253, 229, 189);
        graphics.setClip(0, 0, 176, 208);
        // Keys are read after drawing, so a page change shows from the next frame.
        drawText(graphics, textPage, 8, 8);
        drawSoftKeyLabel();
        if ((keyStates & 0x2000) != 0) {
            gameState = 2;
            tick = 0;
            pageTick = 0;
        }
        if (((keyStates & 0x20) != 0 || (keyStates & 0x100) != 0) && textPage < pageCount) {
            textPage++;
        }
        if ((keyStates & 4) != 0 && textPage > 1) {
            textPage--;
        }
        // When there are several pages, a bouncing arrow at x 86 points down while more pages
        // follow and up on the last page.
        if (pageCount != 1) {
            int arrowX;
            int arrowY;
            Graphics target;
            boolean pointsUp;
            if (textPage < pageCount) {
                arrowX = 86;
                arrowY = 199 + pageTick % 3;
                target = graphics;
                pointsUp = false;
            } else {
                arrowX = 86;
                arrowY = 199 - pageTick % 3;
                target = graphics;
                pointsUp = true;
            }
            drawArrow(arrowX, arrowY, target, pointsUp);
        }
    }

    /**
     * State 5 shares the page logic of state 4, including the cheat check and Back to the main
     * menu.
     */
    private static void updateInfoPage() {
        updateTextPage();
    }

    /**
     * States 6 and 7 share updateHelpTextPage, whose Back returns to the help menu.
     */
    private static void updateIntroPage() {
        updateHelpTextPage();
    }

    /**
     * Controls topic. It behaves like the intro topic.
     */
    private static void updateControlsPage() {
        updateHelpTextPage();
    }

    /**
     * Text page for the help topics: the same drawing and paging as updateTextPage, without the
     * cheat check, and with Back to state 3.
     */
    private static void updateHelpTextPage() {
        pageTick++;
        clearScreen(0, 0);
        if (background != null) {
            graphics.drawImage(background, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawScreenFrame();
        graphics.setColor(253, 229, 189);
        graphics.setColor(253, 229, 189);
        graphics.setClip(0, 0, 176, 208);
        drawText(graphics, textPage, 8, 8);
        drawSoftKeyLabel();
        if ((keyStates & 0x2000) != 0) {
            gameState = 3;
            tick = 0;
            pageTick = 0;
        }
        if (((keyStates & 0x20) != 0 || (keyStates & 0x100) != 0) && textPage < pageCount) {
            textPage++;
        }
        if ((keyStates & 4) != 0 && textPage > 1) {
            textPage--;
        }
        if (pageCount != 1) {
            int arrowX;
            int arrowY;
            Graphics target;
            boolean pointsUp;
            if (textPage < pageCount) {
                arrowX = 86;
                arrowY = 199 + pageTick % 3;
                target = graphics;
                pointsUp = false;
            } else {
                arrowX = 86;
                arrowY = 199 - pageTick % 3;
                target = graphics;
                pointsUp = true;
            }
            drawArrow(arrowX, arrowY, target, pointsUp);
        }
    }

    /**
     * State 13. With selectingLevel false it asks the stage 21 question: 0x1000 starts stage 21
     * with a fresh score and 0x2000 opens the grid. With selectingLevel true it shows the unlocked
     * stages in rows of five and moves a cursor. It starts the chosen stage on key 5 or 0x1000 and
     * returns to the menu on 0x2000.
     */
    private static void updateLevelSelect() {
        clearScreen(0, 0);
        graphics.drawImage(background, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        boolean nextSelecting;
        if (selectingLevel) {
            drawCenteredFrame(21, 21);
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(253, 229, 189);
            graphics.drawString(strings[7], 88, 43, Graphics.TOP | Graphics.HCENTER);
            drawScreenFrame();
            drawSoftKeyLabel();
            tick++;
            // unlocked levels are laid out in rows of five
            int fullRows = unlockedLevels / 5;
            int lastRowCount = unlockedLevels % 5;
            for (int row = 0; row <= fullRows; row++) {
                if (row != fullRows) {
                    for (int column = 0; column < 5; column++) {
                        // Numbers are drawn with two digits, 25 px apart starting at x 29, in rows
                        // 20 px apart starting at y 65.
                        drawNumber(column + 1 + row * 5, 19 + column * 25 + 10, 65 + row * 20, 1);
                    }
                } else {
                    for (int column = 0; column < lastRowCount; column++) {
                        drawNumber(column + row * 5 + 1, 19 + column * 25 + 10, 65 + row * 20, 1);
                    }
                }
            }
            // The cursor sits right of each number, at 34 plus 25 per column, and jitters one
            // pixel either way as tick cycles through 7.
            drawMenuIcon(34 + levelColumn * 25 + (tick % 7 > 4 ? 1 : -1), 75 + levelRow * 20 + (tick % 7 > 4 ? 1 : -1), 0);
            int rowCount;
            int rowLength;
            // rowCount counts rows including a partial last row, and rowLength is the width of the
            // cursor's row. Example: unlockedLevels 12 gives 3 rows, with only 2 columns on row 2.
            // When unlockedLevels is a multiple of 5, every row is full and rowLength stays 5.
            if (unlockedLevels % 5 != 0) {
                rowCount = unlockedLevels / 5 + 1;
                rowLength = levelRow == rowCount - 1 ? unlockedLevels % 5 : 5;
            } else {
                rowCount = unlockedLevels / 5;
                rowLength = levelRow == rowCount ? unlockedLevels % 5 : 5;
            }
            int columns = rowLength;
            // Moving down into a partial last row pulls the cursor left onto its last cell.
            // Example: with 12 unlocked, row 1 column 4 moves to row 2 column 1, which is stage
            // 12. Down from the last row wraps to row 0.
            if ((keyStates & 0x100) != 0) {
                levelRow = (levelRow + 1) % rowCount;
                if (levelRow + 1 == rowCount && unlockedLevels % 5 != 0) {
                    rowCount = unlockedLevels / 5 + 1;
                    columns = levelRow == rowCount - 1 ? unlockedLevels % 5 : 5;
                    if (levelColumn >= unlockedLevels % 5 - 1) {
                        levelColumn = unlockedLevels % 5 - 1;
                    }
                }
            }
            if ((keyStates & 4) != 0) {
                levelRow = (levelRow - 1 + rowCount) % rowCount;
                if (levelRow + 1 == rowCount && unlockedLevels % 5 != 0) {
                    int lastRowCountAll = unlockedLevels / 5 + 1;
                    columns = levelRow == lastRowCountAll - 1 ? unlockedLevels % 5 : 5;
                    if (levelColumn >= unlockedLevels % 5 - 1) {
                        levelColumn = unlockedLevels % 5 - 1;
                    }
                }
            }
            if ((keyStates & 0x10) != 0) {
                levelColumn = (levelColumn + columns - 1) % columns;
            }
            if ((keyStates & 0x40) != 0) {
                levelColumn = (levelColumn + 1) % columns;
            }
            if ((keyStates & 0x20) != 0 || (keyStates & 0x1000) != 0) {
                // Stage number from the grid: row 2, column 1 gives 2 * 5 + 1 + 1 = 12.
                level = levelRow * 5 + levelColumn + 1;
                tick = 0;
                startLevel(level);
                selectingLevel = false;
            }
            if ((keyStates & 0x2000) == 0) {
                return;
            }
            gameState = 2;
            levelRow = 0;
            levelColumn = 0;
            tick = 0;
            nextSelecting = false;
        } else {
            graphics.setColor(253, 229, 189);
            graphics.setClip(0, 0, 176, 208);
            graphics.drawString(strings[18], 88, 104, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(strings[1], 176 - font.stringWidth(strings[1]) - 3, 208 - font.getHeight() - 3, 0);
            graphics.drawString(strings[2], 4, 208 - font.getHeight() - 3, 0);
            // 0x1000 starts stage 21 with score, lives, health, hits, items and runs reset, as a
            // new game does.
            if ((keyStates & 0x1000) != 0) {
                setInputLock(0L);
                startLevel(21);
                totalScore = 0;
                Character.livesLeft = 3;
                Character.health = 3;
                enemyHits = 0;
                itemCount = 0;
                gameCounter = 0;
            }
            if ((keyStates & 0x2000) == 0) {
                return;
            }
            setInputLock(0L);
            nextSelecting = true;
        }
        selectingLevel = nextSelecting;
    }

    // record 1 of "zdb" holds the highest unlocked level in its first byte
    private static void loadProgress() {
        // Opens the store, creating it if needed. An empty store gets record 1 = {1, 1}; otherwise
        // unlockedLevels takes the first byte of record 1. Any exception leaves unlockedLevels
        // unchanged.
        try {
            RecordStore store;
            int numRecords;
            if ((numRecords = (store = RecordStore.openRecordStore("zdb", true)).getNumRecords()) <= 0) {
                byte[] data;
                (data = new byte[2])[0] = 1;
                data[1] = 1;
                store.addRecord(data, 0, data.length);
            } else {
                byte[] record;
                unlockedLevels = (record = store.getRecord(1))[0];
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Keeps the larger of the current and reached stage and writes it as the first byte of record
     * 1. Store errors are ignored. loadProgress, called from the constructor, creates record 1
     * when the store is empty.
     */
    private static void saveProgress(int reachedLevel) {
        try {
            RecordStore store = RecordStore.openRecordStore("zdb", true);
            byte[] data = new byte[2];
            unlockedLevels = unlockedLevels > reachedLevel ? unlockedLevels : reachedLevel;
            data[0] = (byte) unlockedLevels;
            data[1] = 0;
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // mode 0 draws a single digit glyph, mode 1 draws a whole number digit by digit
    private static void drawNumber(int value, int x, int y, int mode) {
        // Mode 0 maps -1 and 0 to 9 to glyph rectangles in sprites, and other values draw nothing.
        // Mode 1 splits the value into digits and draws each 9 px right of the last. Values below
        // 100 always get two digits, so 7 shows as 07, and values from 10,000,000 up draw nothing.
        graphics.setClip(0, 0, 176, 208);
        if (mode == 0) {
            Image source;
            int sourceX;
            int sourceY;
            int width;
            int height;
            switch (value) {
                case -1:
                    source = sprites;
                    sourceX = 96;
                    sourceY = 62;
                    width = 9;
                    height = 9;
                    break;
                case 0:
                    source = sprites;
                    sourceX = 88;
                    sourceY = 61;
                    width = 8;
                    height = 10;
                    break;
                case 1:
                    source = sprites;
                    sourceX = 63;
                    sourceY = 51;
                    width = 7;
                    height = 10;
                    break;
                case 2:
                case 3:
                case 4:
                    source = sprites;
                    sourceX = 70 + (value - 2) * 8;
                    sourceY = 51;
                    width = 8;
                    height = 10;
                    break;
                case 5:
                    source = sprites;
                    sourceX = 94;
                    sourceY = 51;
                    width = 7;
                    height = 10;
                    break;
                case 6:
                    source = sprites;
                    sourceX = 101;
                    sourceY = 51;
                    width = 8;
                    height = 10;
                    break;
                case 7:
                    source = sprites;
                    sourceX = 63;
                    sourceY = 61;
                    width = 9;
                    height = 10;
                    break;
                case 8:
                    source = sprites;
                    sourceX = 72;
                    sourceY = 61;
                    width = 9;
                    height = 10;
                    break;
                case 9:
                    source = sprites;
                    sourceX = 80;
                    sourceY = 61;
                    width = 8;
                    height = 10;
                    break;
                default:
                    return;
            }
            drawFlipped(source, sourceX, sourceY, width, height, x, y, 0);
            return;
        }
        if (mode == 1) {
            int[] digits = null;
            // Example: 345 takes the three-digit branch and draws 3, 4 and 5 at x, x + 9 and x +
            // 18.
            if (value < 100) {
                (digits = new int[2])[0] = value / 10;
                digits[1] = value % 10;
            }
            if (value > 99 && value < 1000) {
                (digits = new int[3])[0] = value % 1000000 % 100000 % 10000 % 1000 / 100;
                digits[1] = value % 1000000 % 100000 % 10000 % 1000 % 100 / 10;
                digits[2] = value % 1000000 % 100000 % 10000 % 1000 % 100 % 10;
            }
            // Each digit is the value reduced below the next power of ten, divided by its own
            // power: 4567 % 10000 / 1000 is 4, and 4567 % 1000 / 100 is 5.
            if (value > 999 && value < 10000) {
                (digits = new int[4])[0] = value % 1000000 % 100000 % 10000 / 1000;
                digits[1] = value % 1000000 % 100000 % 10000 % 1000 / 100;
                digits[2] = value % 1000000 % 100000 % 10000 % 1000 % 100 / 10;
                digits[3] = value % 1000000 % 100000 % 10000 % 1000 % 100 % 10;
            }
            if (value > 9999 && value < 100000) {
                (digits = new int[5])[0] = value % 1000000 % 100000 / 10000;
                digits[1] = value % 1000000 % 100000 % 10000 / 1000;
                digits[2] = value % 1000000 % 100000 % 10000 % 1000 / 100;
                digits[3] = value % 1000000 % 100000 % 10000 % 1000 % 100 / 10;
                digits[4] = value % 1000000 % 100000 % 10000 % 1000 % 100 % 10;
            }
            if (value > 99999 && value < 1000000) {
                (digits = new int[6])[0] = value % 1000000 / 100000;
                digits[1] = value % 1000000 % 100000 / 10000;
                digits[2] = value % 1000000 % 100000 % 10000 / 1000;
                digits[3] = value % 1000000 % 100000 % 10000 % 1000 / 100;
                digits[4] = value % 1000000 % 100000 % 10000 % 1000 % 100 / 10;
                digits[5] = value % 1000000 % 100000 % 10000 % 1000 % 100 % 10;
            }
            if (value > 999999 && value < 10000000) {
                (digits = new int[7])[0] = value / 1000000;
                digits[1] = value % 1000000 / 100000;
                digits[2] = value % 1000000 % 100000 / 10000;
                digits[3] = value % 1000000 % 100000 % 10000 / 1000;
                digits[4] = value % 1000000 % 100000 % 10000 % 1000 / 100;
                digits[5] = value % 1000000 % 100000 % 10000 % 1000 % 100 / 10;
                digits[6] = value % 1000000 % 100000 % 10000 % 1000 % 100 % 10;
            }
            if (digits != null) {
                for (int index = 0; index < digits.length; index++) {
                    drawNumber(digits[index], x + 9 * index, y, 0);
                }
                return;
            }
        }
    }

    /**
     * State 14 shows four entries from y 54, 20 px apart, with the cursor beside the selected one.
     * Entry 0 resumes, 1 opens the sound menu, 2 opens help and 3 goes to the main menu. 0x2000
     * resumes at once, and key 5 or 0x1000 picks the entry.
     */
    private static void updatePauseMenu() {
        clearScreen(0, 0);
        graphics.drawImage(background, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        drawScreenFrame();
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(253, 229, 189);
        graphics.drawString(strings[12], (176 - font.stringWidth(strings[12])) / 2, 54, 0);
        graphics.drawString(strings[13], (176 - font.stringWidth(strings[13])) / 2, 74, 0);
        graphics.drawString(strings[14], (176 - font.stringWidth(strings[14])) / 2, 94, 0);
        graphics.drawString(strings[15], (176 - font.stringWidth(strings[15])) / 2, 114, 0);
        drawSoftKeyLabel();
        drawMenuIcon((176 - font.stringWidth(strings[pauseIndex + 12])) / 2 + font.stringWidth(strings[pauseIndex + 12]) + 3, 54 + pauseIndex * 20 + font.getHeight() / 2, 0);
        if ((keyStates & 0x100) != 0) {
            pauseIndex = (pauseIndex + 1) % 4;
        }
        if ((keyStates & 4) != 0) {
            pauseIndex = (pauseIndex - 1 + 4) % 4;
        }
        if ((keyStates & 0x2000) != 0) {
            gameState = 11;
            tick = 0;
            setInputLock(0L);
        }
        if ((keyStates & 0x20) != 0 || (keyStates & 0x1000) != 0) {
            setInputLock(0L);
            int nextState;
            switch (pauseIndex) {
                case 0:
                    gameState = 11;
                    tick = 0;
                    return;
                case 1:
                    // Entries 1 and 2 set fromPause, so the sound and help menus' Back lead to state 14
                    // instead of the main menu.
                    fromPause = true;
                    nextState = 10;
                    break;
                case 2:
                    fromPause = true;
                    nextState = 3;
                    break;
                case 3:
                    // Leaving level 21 also resets lives, continues and scores before drawMainMenu.
                    if (level == 21) {
                        totalScore = 0;
                        Character.livesLeft = 3;
                        Character.health = 3;
                        enemyHits = 0;
                        itemCount = 0;
                        gameCounter = 0;
                    }
                    // Paints the menu in this frame before switching to state 2.
                    drawMainMenu();
                    nextState = 2;
                    break;
                default:
                    return;
            }
            gameState = nextState;
        }
    }

    // Level-clear sequence: a platform rises to carry the hero away, then the bonus tally runs.
    private void updateLevelClear() {
        // State 16, entered when the goal item settles on the hero. Letterbox bars close by 2 px
        // per frame for 20 frames. A platform of carCount pieces then rises 4 px per frame from
        // screen y 188 until it meets the hero, and after that lifts the hero 1 px up and 1 px
        // left per frame. Once the platform is above y 40, a panel drops in and the tally drains
        // the bonuses into bonusTotal.
        int shakeX = 0;
        int shakeY = 0;
        animTick++;
        Character.animate = false;
        drawScene();
        // Pans up 2 px per frame while the hero is within 104 px, half the 208 px screen, of the top.
        if (cameraY >= player.drawY - 104) {
            cameraY -= 2;
        }
        if (animTick == 1) {
            // Built on the first frame only: one dituSheet copy per car, drawn 12 px apart
            // starting 20 px left of the hero.
            platformParts = new Animation[carCount];
            platformY = 188;
            platformX = player.drawX - 20;
            for (int k = 0; k < platformParts.length; k++) {
                platformParts[k] = dituSheet.copy();
            }
        }
        if (topBarY == 0) {
            // Carrying starts when the platform's top reaches 4 px below the hero's screen y.
            if (platformY <= player.drawY - cameraY + 4) {
                carryingHero = true;
            }
            if (carryingHero) {
                platformY--;
                platformX--;
            } else {
                platformY -= 4;
            }
            graphics.setClip(0, 0, 176, 208);
            for (int k = 0; k < platformParts.length; k++) {
                platformParts[k].setState(0, true);
                platformParts[k].draw(platformX + k * 12, platformY);
            }
            if (carryingHero) {
                // The hero's drawY is in world pixels (screen Y + cameraY) while its drawX is
                // screen-relative. The mode 5 sprite gets cameraX added back because its drawX is in
                // world pixels.
                player.drawY = platformY + cameraY - 4;
                player.drawX = platformX + 20;
                if (specialSprites != null) {
                    for (int k = 0; k < specialSprites.size(); k++) {
                        Character part = (Character) specialSprites.elementAt(k);
                        if (part.mode == 5) {
                            part.kind = 0;
                            part.drawY = player.drawY - player.height * 3 / 4 + 5;
                            part.drawX = player.drawX + cameraX + player.width / 3 + 2;
                        }
                    }
                }
            }
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, topBarY, 176, barHeight);
        graphics.fillRect(0, bottomBarY, 176, barHeight);
        if (topBarY != 0) {
            topBarY += 2;
            bottomBarY -= 2;
        }
        if (platformY < 40) {
            if (panelY <= 4) {
                // panelSpeed grows each frame, so panelY goes -40, -36, -31, -25, -18, -10, -1, 9
                // and stops once it is past 4. The tally wait counter then starts.
                panelY += panelSpeed++;
            } else {
                tallyTick++;
            }
            // small circular wobble of the panel
            switch (animTick % 8) {
                case 0:
                    shakeX = -1;
                    shakeY = -1;
                    break;
                case 1:
                    shakeX = 0;
                    shakeY = -1;
                    break;
                case 2:
                    shakeX = 1;
                    shakeY = -1;
                    break;
                case 3:
                    shakeX = 1;
                    shakeY = 0;
                    break;
                case 4:
                    shakeX = 1;
                    shakeY = 1;
                    break;
                case 5:
                    shakeX = 0;
                    shakeY = 1;
                    break;
                case 6:
                    shakeX = -1;
                    shakeY = 1;
                    break;
                case 7:
                    shakeX = -1;
                    shakeY = 0;
                    break;
                default:
                    break;
            }
            if (level == 20) {
                drawFlipped(sprites, 0, 0, 65, 48, 55 + shakeX, panelY + shakeY, 0);
            } else {
                drawFlipped(sprites, 0, 48, 63, 30, 56 + shakeX, panelY + shakeY, 0);
            }
            if (panelY >= 4) {
                baodaiSheet.setState(7, true);
                baodaiSheet.draw(48, 89);
                drawNumber(-1, 68, 79, 0);
                // Counts are shown as bonus divided by unit: 50 for hits, 10 for items, 100 for
                // the goal. Counts of 10 or more use the two-digit form.
                drawNumber(hitBonus / 50, 78, 79, hitBonus / 50 >= 10 ? 1 : 0);
                drawNumber(hitBonus, 103, 79, 1);
                icons[4].setState(8, true);
                icons[4].draw(48, 114);
                drawNumber(-1, 68, 104, 0);
                drawNumber(itemBonus / 10, 78, 104, itemBonus / 10 >= 10 ? 1 : 0);
                drawNumber(itemBonus, 103, 104, 1);
                icons[5].setState(2, true);
                icons[5].draw(48, 139);
                drawNumber(-1, 68, 129, 0);
                drawNumber(starBonus / 100, 78, 129, 0);
                drawNumber(starBonus, 103, 129, 1);
                if (tallyTick >= 22) {
                    // a held key speeds up the tally
                    if (buttonMask != 0) {
                        tallyStep += 3;
                    }
                    // The drain per frame is tallyTick % tallyStep, so it varies: with tallyStep 8
                    // and tallyTick 30 it is 6, and on some frames it is 0. A held key adds 3 to
                    // tallyStep every frame, and only resetTransition lowers it again. A pool at
                    // or below tallyStep is flushed whole.
                    if (hitBonus > tallyStep) {
                        hitBonus -= tallyTick % tallyStep;
                        bonusTotal += tallyTick % tallyStep;
                    } else {
                        bonusTotal += hitBonus;
                        hitBonus = 0;
                    }
                    // Items drain only after the hit bonus is empty, and stars only after both. A
                    // remainder at or below tallyStep is still flushed at once, even while an
                    // earlier bonus is draining.
                    if (itemBonus > tallyStep && hitBonus == 0) {
                        itemBonus -= tallyTick % tallyStep;
                        bonusTotal += tallyTick % tallyStep;
                    } else if (itemBonus <= tallyStep) {
                        bonusTotal += itemBonus;
                        itemBonus = 0;
                    }
                    if (starBonus > tallyStep && hitBonus == 0 && itemBonus == 0) {
                        starBonus -= tallyTick % tallyStep;
                        bonusTotal += tallyTick % tallyStep;
                    } else if (starBonus <= tallyStep) {
                        bonusTotal += starBonus;
                        starBonus = 0;
                    }
                }
                // Until endTimer reaches 1, the shown score includes the running bonus. After that
                // the bonus has been added into totalScore itself.
                drawNumber(totalScore + (endTimer >= 1 ? 0 : bonusTotal), 108, 208 - barHeight - 15, 1);
                drawFlipped(sprites, 63, 29, 42, 22, 2, 171, 0);
                drawNumber(-1, 8, 196, 0);
                // the lives counter blinks while the extra lives are added
                if (endTimer < 2 || endTimer >= 2 && endTimer % 6 > 2 && endTimer <= 23 || endTimer > 23) {
                    drawNumber(Character.livesLeft, 20, 196, 1);
                }
                if (starBonus == 0 && hitBonus == 0 && itemBonus == 0) {
                    if (endTimer == 1) {
                        totalScore += bonusTotal;
                        // Each clear gives one life plus one per 10 items, so 23 items give 3.
                        Character.livesLeft += 1 + itemCount / 10;
                    }
                    endTimer++;
                    // Fires 30 frames after the tally empties. Stage 20 ends with the main menu, the
                    // score screen and a save of level 20; any other stage advances.
                    if (endTimer > 30) {
                        if (level == 20) {
                            clearEntities();
                            drawMainMenu();
                            gameState = 2;
                            stopMusic();
                            new ScoreCanvas(Display.getDisplay(GTSMIDlet.instance), this).startWithScore(139, totalScore);
                            saveProgress(20);
                            // resetTransition puts the bars, panel, platform and tally fields
                            // back, so the next clear plays from the start.
                            resetTransition();
                            return;
                        }
                        clearEntities();
                        level++;
                        // Saving the new stage keeps unlockedLevels at the highest stage reached.
                        saveProgress(level);
                        resetTransition();
                        startLevel(level);
                        return;
                    }
                }
            }
        }
    }

    // Game-over sequence: a continue countdown, or the final tally on stage 21.
    private void updateGameOver() {
        // State 15, entered from updateDeath when no lives are left. The bars close as in a level
        // clear. A banner then slides in from x 176 by 8 px per frame and stops at 64. On stages 1
        // to 20 a 90-frame countdown offers a continue; on stage 21 the final tally runs instead.
        // drawRain draws rain over the frame at the end.
        Character.animate = false;
        drawScene();
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, topBarY, 176, barHeight);
        graphics.fillRect(0, bottomBarY, 176, barHeight);
        if (topBarY != 0) {
            topBarY += 2;
            bottomBarY -= 2;
            // Recomputed on each frame while the bars close, so the stage-21 totals use the counts
            // at that moment. Hits score in groups of three: 10 hits give 10 / 3 * 80 = 240, and
            // the single extra hit adds nothing.
            if (level == 21) {
                itemBonus = itemCount * 20;
                hitBonus = enemyHits / 3 * 80;
                starBonus = gameCounter * 200;
            }
        } else if (bannerX >= 66) {
            bannerX -= 8;
            // The banner sits at y 89, or at y 10 on stage 21 to leave room for the tally.
            drawFlipped(sprites, 65, 0, 44, 29, bannerX, level == 21 ? 10 : 89, 0);
        } else {
            animTick++;
            int shakeX = 0;
            int shakeY = 0;
            switch (animTick % 8) {
                case 0:
                    shakeX = -1;
                    shakeY = -1;
                    break;
                case 1:
                    shakeX = 0;
                    shakeY = -1;
                    break;
                case 2:
                    shakeX = 1;
                    shakeY = -1;
                    break;
                case 3:
                    shakeX = 1;
                    shakeY = 0;
                    break;
                case 4:
                    shakeX = 1;
                    shakeY = 1;
                    break;
                case 5:
                    shakeX = 0;
                    shakeY = 1;
                    break;
                case 6:
                    shakeX = -1;
                    shakeY = 1;
                    break;
                case 7:
                    shakeX = -1;
                    shakeY = 0;
                    break;
                default:
                    break;
            }
            drawFlipped(sprites, 65, 0, 44, 29, bannerX + shakeX, (level == 21 ? 10 : 89) + shakeY, 0);
            if (level != 21) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(253, 229, 189);
                // The countdown digit is (90 - animTick) / 10: animTick 25 shows 6, and animTick
                // 81 to 89 show 0.
                graphics.drawString(new StringBuffer(String.valueOf(strings[16])).append("  ").append((90 - animTick) / 10).toString(),
                        (176 - font.stringWidth(strings[16])) / 2, 178, 0);
                graphics.drawString(strings[1], 176 - font.stringWidth(strings[1]) - 3, 208 - font.getHeight() - 3, 0);
                graphics.drawString(strings[2], 4, 208 - font.getHeight() - 3, 0);
                // continue from the current stage
                if (keyStates == 4096) {
                    setInputLock(0L);
                    Character.animate = true;
                    gameState = 11;
                    animTick = 0;
                    // A continue keeps totalScore but resets lives, health and items. needRespawn
                    // makes respawnHero place the hero again.
                    needRespawn = true;
                    Character.controllable = false;
                    cutscene = true;
                    Character.health = 3;
                    Character.livesLeft = 3;
                    itemCount = 0;
                    barHeight = 40;
                    topBarY = -40;
                    bottomBarY = 208;
                    bannerX = 176;
                }
                // give up
                if (keyStates == 8192) {
                    animTick = 0;
                    barHeight = 40;
                    topBarY = -40;
                    bottomBarY = 208;
                    bannerX = 176;
                    drawMainMenu();
                    gameState = 2;
                    stopMusic();
                    new ScoreCanvas(Display.getDisplay(GTSMIDlet.instance), this).startWithScore(139, totalScore);
                    // Giving up passes totalScore to the ScoreCanvas and then resets it for the
                    // next game.
                    Character.livesLeft = 3;
                    Character.health = 3;
                    itemCount = 0;
                    totalScore = 0;
                }
                // countdown ran out
                if (animTick >= 90) {
                    animTick = 0;
                    barHeight = 40;
                    topBarY = -40;
                    bottomBarY = 208;
                    bannerX = 176;
                    drawMainMenu();
                    gameState = 2;
                    stopMusic();
                    new ScoreCanvas(Display.getDisplay(GTSMIDlet.instance), this).startWithScore(139, totalScore);
                    Character.livesLeft = 3;
                    Character.health = 3;
                    itemCount = 0;
                    totalScore = 0;
                }
            } else {
                // Stage 21 tally: the same draining as the level clear, but a held key adds 3 to
                // tallyStep on every frame, even before draining starts, and 6 more once it runs.
                tallyTick++;
                baodaiSheet.setState(7, true);
                baodaiSheet.draw(48, 89);
                drawNumber(-1, 68, 79, 0);
                drawNumber(hitBonus / 80, 78, 79, hitBonus / 50 >= 10 ? 1 : 0);
                drawNumber(hitBonus, 103, 79, 1);
                icons[4].setState(8, true);
                icons[4].draw(48, 114);
                drawNumber(-1, 68, 104, 0);
                drawNumber(itemBonus / 20, 78, 104, itemBonus / 10 >= 10 ? 1 : 0);
                drawNumber(itemBonus, 103, 104, 1);
                icons[5].setState(2, true);
                icons[5].draw(48, 139);
                drawNumber(-1, 68, 129, 0);
                drawNumber(starBonus / 200, 78, 129, 0);
                drawNumber(starBonus, 103, 129, 1);
                if (buttonMask != 0) {
                    tallyStep += 3;
                }
                if (tallyTick >= 22) {
                    if (buttonMask != 0) {
                        tallyStep += 6;
                    }
                    if (hitBonus > tallyStep) {
                        hitBonus -= tallyTick % tallyStep;
                        bonusTotal += tallyTick % tallyStep;
                    } else {
                        bonusTotal += hitBonus;
                        hitBonus = 0;
                    }
                    if (itemBonus > tallyStep && hitBonus == 0) {
                        itemBonus -= tallyTick % tallyStep;
                        bonusTotal += tallyTick % tallyStep;
                    } else if (itemBonus <= tallyStep) {
                        bonusTotal += itemBonus;
                        itemBonus = 0;
                    }
                    if (starBonus > tallyStep && hitBonus == 0 && itemBonus == 0) {
                        starBonus -= tallyTick % tallyStep;
                        bonusTotal += tallyTick % tallyStep;
                    } else if (starBonus <= tallyStep) {
                        bonusTotal += starBonus;
                        starBonus = 0;
                    }
                }
                // Here the score line includes bonusTotal on every frame, and nothing is added
                // into totalScore.
                drawNumber(totalScore + bonusTotal, 108, 208 - barHeight - 15, 1);
                if (starBonus == 0 && hitBonus == 0 && itemBonus == 0) {
                    // After 23 frames with all pools empty, the menu opens, the score board starts
                    // and the actors are cleared.
                    endTimer++;
                    if (endTimer > 22) {
                        System.out.println("1111111111111111111111111111");
                        drawMainMenu();
                        gameState = 2;
                        stopMusic();
                        new ScoreCanvas(Display.getDisplay(GTSMIDlet.instance), this).startWithScore(139, bonusTotal);
                        clearEntities();
                        Character.livesLeft = 3;
                        Character.health = 3;
                        itemCount = 0;
                        totalScore = 0;
                        return;
                    }
                }
            }
        }
        drawRain(graphics);
    }

    // Places the hero above a safe spot (next to the home part, or above an entity) and starts the drop-in.
    private void respawnHero() {
        // Runs on every frame from updateDeath, but does nothing until needRespawn is set.
        if (!needRespawn) {
            return;
        }
        fallingFlag = false;
        // With no entities, or with the camera at the top, the hero is placed beside the mode 5
        // sprite. It goes on the tile to the right when that tile is id 1 and inside the map,
        // otherwise on the left.
        if ((cars.size() == 0 || cars == null || cameraY <= 0) && specialSprites != null) {
            for (int k = 0; k < specialSprites.size(); k++) {
                Character part = (Character) specialSprites.elementAt(k);
                if (part.mode == 5) {
                    int targetColumn;
                    if (part.getTileX() + 1 < mapColumns && map[part.getTileY()][part.getTileX() + 1] == 1) {
                        this.player.drawX = part.drawX - cameraX + 16;
                        this.player.drawY = part.drawY;
                        targetColumn = part.getTileX() + 1;
                    } else {
                        this.player.drawX = part.drawX - cameraX - 16;
                        this.player.drawY = part.drawY;
                        targetColumn = part.getTileX() - 1;
                    }
                    // computeScroll moves cameraX, and player.drawX is screen-relative, so the X
                    // offsets are computed again after the camera has moved.
                    this.cameraPos = computeScroll(targetColumn, part.getTileY());
                    cameraX = cameraPos[0];
                    cameraY = cameraPos[1];
                    if (part.getTileX() + 1 < mapColumns && map[part.getTileY()][part.getTileX() + 1] == 1) {
                        this.player.drawX = part.drawX - cameraX + 16;
                    } else {
                        this.player.drawX = part.drawX - cameraX - 16;
                    }
                    this.player.drawY = part.drawY;
                    respawnY = part.drawY;
                    // The hero starts 180 px above the landing spot, or at world y 18 when that
                    // would not be below 0, and updateDeath drops it down. Example: respawnY 400
                    // starts it at 220.
                    if (this.player.drawY - 180 > 0) {
                        this.player.drawY = this.player.drawY - 180;
                    } else {
                        this.player.drawY = 18;
                    }
                    needRespawn = false;
                    // phase 1 starts the drop-in handled in updateDeath, and carsHalted
                    // holds the cars until it ends.
                    phase = 1;
                    this.player.hit = false;
                    this.player.dying = false;
                    carsHalted = true;
                    return;
                }
            }
        }
        // An entity qualifies only with kind 0 and a tile row above 2, so both rows checked
        // above it exist. If none qualifies, needRespawn stays true and the search repeats next
        // frame.
        if (cars != null && cars.size() != 0) {
            for (int k = 0; k < cars.size(); k++) {
                Character entity = (Character) cars.elementAt(k);
                // Clears every car's mark so the stuck check starts over.
                for (int n = 0; n < cars.size(); n++) {
                    ((Character) cars.elementAt(n)).marked = false;
                }
                // needs two free tiles above the entity
                if (entity.getTileY() - 2 > 0 && entity.kind == 0 && map[entity.getTileY() - 2][entity.getTileX()] == 0
                        && map[entity.getTileY() - 1][entity.getTileX()] == 0) {
                    this.player.drawX = entity.drawX - cameraX;
                    this.player.drawY = entity.drawY;
                    // computeScroll centres the camera on the car's tile, and the hero's screen x
                    // is worked out again against the new cameraX.
                    cameraPos = computeScroll(entity.getTileX(), entity.getTileY());
                    cameraX = cameraPos[0];
                    cameraY = cameraPos[1];
                    this.player.drawX = entity.drawX - cameraX;
                    this.player.drawY = entity.drawY;
                    respawnY = entity.drawY;
                    if (this.player.drawY - 180 > 0) {
                        this.player.drawY = this.player.drawY - 180;
                    } else {
                        this.player.drawY = 18;
                    }
                    needRespawn = false;
                    phase = 1;
                    this.player.hit = false;
                    this.player.dying = false;
                    carsHalted = true;
                    return;
                }
            }
            return;
        }
    }

    // Scrolls the camera up with growing speed once the hero nears the top edge.
    private void updateAutoScroll() {
        // Starts when the hero's world y is within its own height of the view's top edge, outside
        // cutscenes.
        if (player.drawY <= cameraY + player.height && !cutscene) {
            scrolling = true;
        }
        if (!scrolling) {
            return;
        }
        if (scrolling) {
            if (cameraY >= player.drawY - 104) {
                // The post-increment moves 0 px on the first frame, then 1, 2, 3 and so on until
                // the hero is more than 104 px below the top. The speed is then reset.
                cameraY -= scrollSpeed++;
                return;
            }
            scrolling = false;
            scrollSpeed = 0;
        }
    }

    // Handles losing a life and the hero's drop back into the level.
    private void updateDeath() {
        // respawnHero runs first, so a pending respawn is placed before the drop-in below.
        respawnHero();
        // A life is lost when the hero is stuck, more than 213 px down the screen (5 px past the
        // bottom), or out of health, but not during a cutscene.
        if (stuck && !cutscene || player.drawY - cameraY > 213 && !cutscene || Character.health <= 0 && !cutscene) {
            if (Character.livesLeft <= 0) {
                // With no lives left, this switches to gameState 15 and calls initRain instead of
                // spending a life.
                gameState = 15;
                initRain();
                return;
            }
            // Losing a life refills health to 3. Every mode 6 sprite not of kind 7 is marked hit,
            // and every mode 7 sprite becomes kind 1.
            Character.health = 3;
            Character.livesLeft--;
            needRespawn = true;
            Character.controllable = false;
            cutscene = true;
            fallingFlag = false;
            if (specialSprites != null) {
                for (int k = 0; k < specialSprites.size(); k++) {
                    Character part = (Character) specialSprites.elementAt(k);
                    if (part.mode == 6 || part.mode == 7) {
                        if (part.mode == 6 && part.kind != 7) {
                            part.hit = true;
                        }
                        if (part.mode == 7) {
                            part.kind = 1;
                        }
                    }
                }
            }
        }
        if (phase == 0) {
            return;
        }
        // Drop-in: 10 px per frame, then pulled up to the next y with y % 8 == 1. Example: 230
        // goes to 240 and then 233, and each later frame nets 8 px. The drop stops within 16 px
        // above respawnY.
        if (player.drawY + 16 <= respawnY && phase == 1) {
            player.drawY += 10;
            for (int k = 0; k < 8; k++) {
                if (player.drawY % 8 != 1) {
                    player.drawY--;
                }
            }
            return;
        }
        // Control returns on the first landed frame, unless the hero carries the goal item (kind
        // 5).
        if (player.kind != 5) {
            Character.controllable = true;
        }
        phase++;
        // After landing, 22 more frames pass (phase 1 to 23) before carsHalted returns
        // to its default and respawning ends.
        if (phase >= 23) {
            phase = 0;
            carsHalted = carArrived;
            respawnY = 0;
            cutscene = false;
        }
    }

    // True when the pixel position lies on a track tile (id 19).
    private boolean isTrack(int x, int y) {
        // Coordinates are world pixels. Row 0 and column 0 do not count, and tiles outside the map
        // return false.
        int tileX = Character.toTile(x);
        int tileY = Character.toTile(y);
        if (tileY < mapRows && tileX < mapColumns && tileX >= 0 && tileY > 0 && tileX > 0 && map[tileY][tileX] == 19) {
            return true;
        }
        return false;
    }

    // Returns the car's next direction along the track, and on a turn finishes the step in the old
    // one; directions use keypad digits (2 up, 4 left, 6 right, 8 down).
    private int followTrack(Character actor, int direction) {
        // Fallback when neither straight ahead nor a side is track: left (4).
        int next = 4;
        switch (direction) {
            case 2:
                if (isTrack(actor.drawX, actor.drawY - 16)) {
                    next = 2;
                    break;
                }
                // When both sides are track, the later check wins, so a car heading up with track
                // on both sides turns left. Each turn sets variant 1, which makes moveCar hold the
                // car for turnDelay frames, and a kind from 3 to 10 that encodes the corner.
                if (isTrack(actor.drawX + 16, actor.drawY)) {
                    next = 6;
                    actor.variant = 1;
                    actor.kind = 4;
                }
                if (isTrack(actor.drawX - 16, actor.drawY)) {
                    next = 4;
                    actor.variant = 1;
                    actor.kind = 6;
                }
                break;
            case 4:
                if (isTrack(actor.drawX - 16, actor.drawY)) {
                    next = 4;
                    break;
                }
                if (isTrack(actor.drawX, actor.drawY - 16)) {
                    next = 2;
                    actor.variant = 1;
                    actor.kind = 3;
                }
                if (isTrack(actor.drawX, actor.drawY + 16)) {
                    next = 8;
                    actor.variant = 1;
                    actor.kind = 9;
                }
                break;
            case 6:
                if (isTrack(actor.drawX + 16, actor.drawY)) {
                    next = 6;
                    break;
                }
                if (isTrack(actor.drawX, actor.drawY - 16)) {
                    next = 2;
                    actor.variant = 1;
                    actor.kind = 5;
                }
                if (isTrack(actor.drawX, actor.drawY + 16)) {
                    next = 8;
                    actor.variant = 1;
                    actor.kind = 7;
                }
                break;
            case 8:
                if (isTrack(actor.drawX, actor.drawY + 16)) {
                    next = 8;
                    break;
                }
                if (isTrack(actor.drawX + 16, actor.drawY)) {
                    next = 6;
                    actor.variant = 1;
                    actor.kind = 10;
                }
                if (isTrack(actor.drawX - 16, actor.drawY)) {
                    next = 4;
                    actor.variant = 1;
                    actor.kind = 8;
                }
                break;
            default:
                break;
        }
        // on a turn, finish the step in the old direction first
        if (direction != next) {
            switch (direction) {
                case 2:
                    actor.drawY -= 9;
                    if (actor.frameIndex == 0 && actor.drawY - cameraY <= 104) {
                        cameraY = cameraY - 9 < 0 ? 0 : cameraY - 9;
                    }
                    break;
                case 4:
                    actor.drawX -= 6;
                    break;
                case 6:
                    actor.drawX += 6;
                    break;
                case 8:
                    actor.drawY += 2;
                    if (actor.frameIndex == 0 && actor.drawY - cameraY <= 104) {
                        cameraY += 2;
                    }
                    break;
                default:
                    break;
            }
        }
        // A car turning from left or right into a downward run moves 6 px sideways and 5 px down
        // on that frame.
        if (direction != next && next == 8) {
            actor.drawY += 5;
            if (actor.frameIndex == 0 && actor.drawY - cameraY <= 104) {
                cameraY += 5;
            }
        }
        return next;
    }

    // True if there are no cars or at least one of them is unmarked.
    private static boolean hasUnmarkedCar() {
        if (cars != null && cars.size() != 0) {
            for (int k = 0; k < cars.size(); k++) {
                Character entity = (Character) cars.elementAt(k);
                if (!entity.marked) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    // Flags the hero as stuck after 60 frames in which every car is marked.
    private void checkStuck() {
        // Runs after spreadMarks and updateCars in playFrame, so it sees this frame's marks.
        if (!hasUnmarkedCar()) {
            idleTimer++;
        } else {
            idleTimer = 0;
            stuck = false;
        }
        // Stuck needs 60 consecutive frames with every car marked. An empty car list counts
        // as unmarked, so it never triggers there. idleTimer restarts, so stuck is set again every
        // 60 frames until a car is unmarked.
        if (idleTimer >= 60) {
            stuck = true;
            idleTimer = 0;
        }
    }

    // An unmarked neighbour becomes marked after 55 ticks next to a marked car.
    private static void spreadMarks() {
        // With fewer than two cars there is no neighbour to spread to.
        if (cars == null || cars.size() <= 1) return;
        // Example with three cars where only car 1 is marked: its markTicks and rightMarkTicks
        // both count up, and 55 frames later cars 0 and 2 are marked too.
        for (int i = 0; i < cars.size(); i++) {
            Character actorRef = (Character) cars.elementAt(i);
            if (i == 0 && actorRef.marked) {
                if (!((Character) cars.elementAt(i + 1)).marked) {
                    actorRef.markTicks++;
                    if (actorRef.markTicks >= 55) {
                        ((Character) cars.elementAt(i + 1)).marked = true;
                    }
                } else {
                    actorRef.markTicks = 0;
                }
            }
            // With exactly two cars, the last one marks the first.
            if (i == cars.size() - 1 && (i - 1) >= 0) {
                if (actorRef.marked) {
                    if (!((Character) cars.elementAt(i - 1)).marked) {
                        actorRef.markTicks++;
                        if (actorRef.markTicks >= 55) {
                            ((Character) cars.elementAt(i - 1)).marked = true;
                        }
                    } else {
                        actorRef.markTicks = 0;
                    }
                }
            }
            // Middle cars keep two separate counters: markTicks for the left neighbour and rightMarkTicks for
            // the right. Each reaches 55 on its own.
            if (i > 0 && i < cars.size() - 1 && actorRef.marked) {
                if (!((Character) cars.elementAt(i - 1)).marked) {
                    actorRef.markTicks++;
                    if (actorRef.markTicks >= 55) {
                        ((Character) cars.elementAt(i - 1)).marked = true;
                    }
                } else {
                    actorRef.markTicks = 0;
                }
                if (!((Character) cars.elementAt(i + 1)).marked) {
                    actorRef.rightMarkTicks++;
                    if (actorRef.rightMarkTicks >= 55) {
                        ((Character) cars.elementAt(i + 1)).marked = true;
                    }
                } else {
                    actorRef.rightMarkTicks = 0;
                }
            }
        }
    }

    /**
     * Moves car dir one step along the track. A car touching the first track piece is removed and
     * all cars halt; on stage 21 the stage also restarts and pays a life bonus. A removal returns
     * before any car moves in this call.
     */
    private void moveCar(int dir) {
        if (trackSprites != null && trackSprites.size() != 0) {
            for (int i = 0; i < cars.size(); i++) {
                // Only the first car touching trackSprites[0] is removed per call. The method then
                // returns, so nothing moves this tick.
                if (collides((Character) cars.elementAt(i), (Character) trackSprites.elementAt(0))) {
                    GameCanvas.carsHalted = true;
                    GameCanvas.carArrived = true;
                    cars.removeElementAt(i);
                    if (GameCanvas.level == 21) {
                        GameCanvas.startLevel(21);
                        gameCounter++;
                        // Worked example: itemCount = 25 gives livesLeft += 2, then +1, so +3 in
                        // total. Level 21 restarts itself rather than advancing.
                        Character.livesLeft += GameCanvas.itemCount / 10;
                        Character.livesLeft++;
                        Character.health = 3;
                    }
                    return;
                }
            }
        }
        if (trackSprites != null) {
            for (int i = 0; i < cars.size(); i++) {
                Character actor = (Character) cars.elementAt(i);
                // A car out of contact with the player clears flipped.
                if (!collidesWithScroll(player, actor)) {
                    player.flipped = false;
                }
            }
            // dir indexes cars and must be below cars.size().
            Character self = (Character) GameCanvas.cars.elementAt(dir);
            // followTrack can already shift the car on a turn frame, even when carsHalted keeps it
            // from moving below.
            self.direction = followTrack(self, self.direction);
            if (!carsHalted) {
                switch (self.direction) {
                    case 2: {
                        // UP
                        if (self.variant == 1) {
                            // Variant 1 waits turnDelay ticks (9 by default) before it moves.
                            // kind then becomes 1 for vertical moves and 0 for horizontal ones.
                            self.frameCounter++;
                            if (self.frameCounter >= GameCanvas.turnDelay) {
                                self.kind = 1;
                                self.variant = 0;
                                self.frameCounter = 0;
                            }
                        }
                        if (self.variant == 0) {
                            self.drawY -= GameCanvas.speed;
                            // The camera follows only the lead car (frameIndex 0) once its screen Y passes 104,
                            // half of the 208 bottom bound. Upward scrolling stops at 0, and
                            // downward scrolling has no clamp here.
                            if (self.frameIndex == 0 &&
                              (self.drawY - GameCanvas.cameraY) <= 104) {
                                GameCanvas.cameraY = (GameCanvas.cameraY -
                                  GameCanvas.speed < 0 ? 0 :
                                  GameCanvas.cameraY - GameCanvas.speed);
                            }
                        }
                        break;
                    }
                    case 4: {
                        // LEFT
                        if (self.variant == 1) {
                            self.frameCounter++;
                            if (self.frameCounter >= GameCanvas.turnDelay) {
                                self.kind = 0;
                                self.variant = 0;
                                self.frameCounter = 0;
                            }
                        }
                        if (self.variant == 0) {
                            // Horizontal moves do not touch the camera. Only vertical runs of the
                            // lead car scroll it.
                            self.drawX -= GameCanvas.speed;
                        }
                        break;
                    }
                    case 6: {
                        // RIGHT
                        if (self.variant == 1) {
                            self.frameCounter++;
                            if (self.frameCounter >= GameCanvas.turnDelay) {
                                self.kind = 0;
                                self.variant = 0;
                                self.frameCounter = 0;
                            }
                        }
                        if (self.variant == 0) {
                            self.drawX += GameCanvas.speed;
                        }
                        break;
                    }
                    case 8: {
                        // DOWN
                        if (self.variant == 1) {
                            self.frameCounter++;
                            if (self.frameCounter >= GameCanvas.turnDelay) {
                                self.kind = 1;
                                self.variant = 0;
                                self.frameCounter = 0;
                            }
                        }
                        if (self.variant == 0) {
                            self.drawY += GameCanvas.speed;
                            if (self.frameIndex == 0 &&
                              (self.drawY - GameCanvas.cameraY) >= 104) {
                                GameCanvas.cameraY += GameCanvas.speed;
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Ends a flight. The hero is lifted to the nearest y at or above it with y % 8 == 1, and its
     * world x is rounded up to a multiple of 4, so world x 13 moves 3 px to 16. Followers that are
     * not active go back to kind 5.
     */
    private void endFlight() {
        // Only acts while flying. It ends the flight and resets flightTicks.
        if (!flying) return;
        flightTicks = 0;
        flying = false;
        for (int i = 0; i < 8; i++) {
            if (player.drawY % 8 == 1) break;
            player.drawY--;
        }
        if ((player.drawX + cameraX) % 4 != 0) {
            player.drawX += 4 - ((player.drawX + cameraX) % 4);
        }
        if (specialSprites != null) {
            for (int i = 0; i < specialSprites.size(); i++) {
                Character part = (Character) specialSprites.elementAt(i);
                // On landing, special sprites of kind 10-12 with score <= 0 that are inactive turn into
                // kind 5.
                if (part.kind == 10
                  || part.kind == 11
                  || part.kind == 12) {
                    if (part.score <= 0 && !part.active) {
                        part.kind = 5;
                    }
                }
            }
        }
    }

    /**
     * Runs each play frame after updateJump. While flying it wobbles the hero and ends the flight
     * after 80 frames or when the hero leaves the view vertically. Otherwise it applies gravity of
     * 8 px per frame.
     */
    private void updateFlightAndFall() {
        if (flying) {
            flightTicks++;
            // one of eight directions, clockwise from up-left
            switch (GameCanvas.playTicks % 8) {
                case 0: {
                    deltaX = -1;
                    deltaY = -1;
                    break;
                }
                case 1: {
                    deltaX = 0;
                    deltaY = -1;
                    break;
                }
                case 2: {
                    deltaX = 1;
                    deltaY = -1;
                    break;
                }
                case 3: {
                    deltaX = 1;
                    deltaY = 0;
                    break;
                }
                case 4: {
                    deltaX = 1;
                    deltaY = 1;
                    break;
                }
                case 5: {
                    deltaX = 0;
                    deltaY = 1;
                    break;
                }
                case 6: {
                    deltaX = -1;
                    deltaY = 1;
                    break;
                }
                case 7: {
                    deltaX = -1;
                    deltaY = 0;
                    break;
                }
            }
            this.player.kind = 2;
            this.player.drawX += deltaX;
            this.player.drawY += deltaY;
            // The bottom clamp keeps the hero at most 208 px below cameraY.
            if (this.player.drawY - cameraY >= 208) {
                this.player.drawY = 208 + cameraY;
            }
            if (flightTicks >= 80
              || (this.player.drawY - cameraY) < 0
                || (this.player.drawY - cameraY) > 208) {
                endFlight();
                fallingFlag = true;
            }
            return;
        }
        // During an updateJump jump, gravity here is held off until tick 13, so the two don't both
        // move the player.
        if (jumping && jumpTick < 13) {
            return;
        }
        // No gravity while flipped or while carrying the goal item (kind 5).
        if (this.player.flipped || this.player.kind == 5) {
            return;
        }
        // The hero falls when 1 px below the feet is free, or when all four zero-reach probes
        // report blocked.
        if (canMove(this.player, 1, 8)
          || !canMove(this.player, 0, 8) && !canMove(this.player, 0, 2)
            && !canMove(this.player, 0, 4) && !canMove(this.player, 0, 6)) {
            fallingFlag = true;
            this.player.kind = 3;
            this.player.direction = 8; // DOWN
            this.player.drawY += 8;
            return;
        }
        fallingFlag = false;
        if (this.player.kind == 3) {
            this.player.kind = 0;
        }
    }

    /**
     * Applies held and new keys to the hero during play. Held left and right walk or fly with
     * camera follow, and held up and down fly vertically. New key 2, 1 or 3 starts a jump, key 5
     * attacks, key 9 fires shots and star summons followers. 0x1000 pauses, and with the cheat on,
     * key 0 skips a stage.
     */
    private void handleInput() {
        if (Character.controllable) {
            // walkKeyHeld is set when either mask holds a value outside this single-bit list, such as
            // 16, 32, 64 or any combination of bits.
            if (pressedKeys != 0 && pressedKeys != 4 && pressedKeys != 256 && pressedKeys != 1
              && pressedKeys != 2 && pressedKeys != 8 && pressedKeys != 128 && pressedKeys != 512
              && pressedKeys != 8192 && pressedKeys != 4096 && pressedKeys != 1024 && pressedKeys != 2048
              || buttonMask != 0 && buttonMask != 4 && buttonMask != 256 && buttonMask != 1
                && buttonMask != 2 && buttonMask != 128 && buttonMask != 8 && buttonMask != 512
                && buttonMask != 8192 && buttonMask != 4096 && buttonMask != 1024 && buttonMask != 2048) {
                if (pressedKeys != 32 || buttonMask != 32) {
                    this.player.kind = 1;
                }
                Character.walkKeyHeld = true;
            } else {
                this.player.kind = 0;
                Character.walkKeyHeld = false;
            }
            if ((buttonMask & 0x10) != 0) {
                if (GameCanvas.jumping && GameCanvas.jumpDirection > 0) {
                    return;
                }
                // Character.playerFacingLeft is set for left here, and 0x40 below clears it for right.
                // A press against the current facing only turns the player and ends the tick.
                // Movement starts on the next frame while the key is still held.
                if (Character.playerFacingLeft == false) {
                    Character.playerFacingLeft = true;
                    return;
                }
                this.player.direction = 4;
                Character.playerFacingLeft = true;
                if (flying) {
                    // Horizontal rules, shared with walking, updateJump and conveyor tiles. On a
                    // one-screen map (width 176) the hero moves between x 8 and 168. Otherwise the
                    // hero moves to the screen centre 88 and then the camera scrolls. Example
                    // moving left with cameraX 40, x 90 and moveStep 4: 86 is below 88, so x is
                    // set to 88 and the camera moves to 36.
                    if (mapPixelWidth != 176) {
                        if (cameraX == 0) {
                            this.player.drawX = (this.player.drawX - moveStep) > 8
                              ? this.player.drawX - moveStep : 8;
                        } else if (cameraX <= mapPixelWidth - 176) {
                            if ((this.player.drawX - moveStep) >= 88) {
                                this.player.drawX -= moveStep;
                                return;
                            }
                            this.player.drawX = 88;
                        }
                        if (this.player.drawX <= 88) {
                            scrollCamera(0, moveStep);
                            return;
                        }
                    } else {
                        this.player.drawX = (this.player.drawX - moveStep) > 8
                          ? this.player.drawX - moveStep : 8;
                    }
                    return;
                }
                this.player.kind = 1;
                // Walking needs a free path of moveStep px and no hit. An upright jump in ticks
                // below 12 also allows it while any zero-reach probe is blocked.
                if (canMove(this.player, moveStep, this.player.direction)
                  && !this.player.hit || (GameCanvas.jumping
                  && GameCanvas.jumpDirection == 0 && jumpTick < 12
                  && (!canMove(this.player, 0, 8)
                    || !canMove(this.player, 0, 2)
                    || !canMove(this.player, 0, 4)
                    || !canMove(this.player, 0, 6)))) {
                    if (mapPixelWidth != 176) {
                        if (cameraX == 0) {
                            this.player.drawX = (this.player.drawX - moveStep) > 8
                              ? this.player.drawX - moveStep : 8;
                        } else if (cameraX <= mapPixelWidth - 176) {
                            if ((this.player.drawX - moveStep) >= 88) {
                                this.player.drawX -= moveStep;
                                return;
                            }
                            this.player.drawX = 88;
                        }
                        if (this.player.drawX <= 88) {
                            scrollCamera(0, moveStep);
                        }
                    } else {
                        this.player.drawX = (this.player.drawX - moveStep) > 8
                          ? this.player.drawX - moveStep : 8;
                    }
                }
            }
            if ((buttonMask & 0x40) != 0) {
                if (GameCanvas.jumping && GameCanvas.jumpDirection > 0) {
                    return;
                }
                if (Character.playerFacingLeft) {
                    Character.playerFacingLeft = false;
                    return;
                }
                this.player.direction = 6;
                Character.playerFacingLeft = false;
                if (flying) {
                    if (mapPixelWidth != 176) {
                        if (cameraX >= mapPixelWidth - 176) {
                            this.player.drawX = (this.player.drawX + moveStep) < 168 ?
                              this.player.drawX + moveStep : 168;
                        } else {
                            if ((this.player.drawX + moveStep) <= 88) {
                                this.player.drawX += moveStep;
                                return;
                            }
                            if ((this.player.drawX + moveStep) > 88) {
                                this.player.drawX = 88;
                            }
                        }
                        if (this.player.drawX <= 88) {
                            scrollCamera(1, moveStep);
                            return;
                        }
                    } else {
                        this.player.drawX = (this.player.drawX + moveStep) < 168 ?
                          this.player.drawX + moveStep : 168;
                    }
                    return;
                }
                this.player.kind = 1;
                if (canMove(this.player, moveStep, this.player.direction)
                  && !this.player.hit || (GameCanvas.jumping
                  && GameCanvas.jumpDirection == 0 && jumpTick < 12
                  && (!canMove(this.player, 1, 8)
                    || !canMove(this.player, 0, 2)
                    || !canMove(this.player, 0, 4)
                    || !canMove(this.player, 0, 6)))) {
                    if (mapPixelWidth != 176) {
                        // Moving right with cameraX 0, the hero first walks to the centre 88. At
                        // the map's right end it walks on to 168. In between, the camera scrolls
                        // by moveStep.
                        if (cameraX <= 0) {
                            if ((this.player.drawX + moveStep) <= 88) {
                                this.player.drawX += moveStep;
                                return;
                            }
                            if ((this.player.drawX + moveStep) > 88) {
                                this.player.drawX = 88;
                            }
                        } else if (cameraX >= mapPixelWidth - 176) {
                            this.player.drawX = (this.player.drawX + moveStep) < 168 ?
                              this.player.drawX + moveStep : 168;
                        }
                        if (this.player.drawX >= 88) {
                            scrollCamera(1, moveStep);
                        }
                    } else {
                        this.player.drawX = (this.player.drawX + moveStep) < 168 ?
                          this.player.drawX + moveStep : 168;
                    }
                }
            }
            if (flying && (buttonMask & 4) != 0) {
                this.player.direction = 2;
                // Flying up stops when the head would pass the top of the view, and the hero is
                // then pinned at cameraY + height.
                this.player.drawY = ((this.player.drawY - GameCanvas.cameraY) - this.player.height - moveStep) <= 0
                  ? GameCanvas.cameraY + this.player.height
                  : this.player.drawY - moveStep;
                return;
            }
            // keyStates bits 4, 2 and 8 start an updateJump jump with direction 0 (straight up), 1
            // (left) or 2 (right). They are ignored while falling, hit or already jumping,
            // and bits 2 and 8 are also ignored while flying.
            if ((GameCanvas.keyStates & 4) != 0) {
                if (GameCanvas.fallingFlag) {
                    return;
                }
                if (!this.player.hit && !jumping) {
                    jumping = true;
                    GameCanvas.jumpDirection = 0;
                }
            }
            if ((buttonMask & 0x100) != 0 && flying) {
                this.player.direction = 8; // DOWN
                // 203 is 208 - 5. Near the bottom the player is pinned 5 px above it instead of
                // stepping by moveStep.
                if ((this.player.drawY - GameCanvas.cameraY) >= 203) {
                    this.player.drawY = 208 + cameraY - 5;
                } else {
                    this.player.drawY += moveStep;
                }
                return;
            }
            if ((GameCanvas.keyStates & 2) != 0) {
                if (flying) {
                    return;
                }
                if (GameCanvas.fallingFlag) {
                    return;
                }
                if (!this.player.hit && !jumping) {
                    jumping = true;
                    GameCanvas.jumpDirection = 1;
                }
            }
            if ((GameCanvas.keyStates & 8) != 0) {
                if (flying) {
                    return;
                }
                if (GameCanvas.fallingFlag) {
                    return;
                }
                if (!this.player.hit && !jumping) {
                    jumping = true;
                    GameCanvas.jumpDirection = 2;
                }
            }
            if ((GameCanvas.keyStates & 0x20) != 0) {
                if (this.player.kind != 6) {
                    this.player.kind = 4;
                }
                endFlight();
            }
            // Costs 3 of itemCount. fireShots consumes the request.
            if ((GameCanvas.keyStates & 0x200) != 0 && itemCount >= 3) {
                itemCount = itemCount - 3;
                fireRequested = true;
            }
            // Costs 3 of itemCount and only fires while the player is strictly on screen, controllable,
            // not hit and outside a cutscene. It spawns three sprites at column offsets -7, -6, -7
            // and row offsets -4, 0, +4.
            if ((GameCanvas.keyStates & 0x400) != 0 && flying == false
              && itemCount >= 3 && !this.player.hit && !cutscene
              && (this.player.drawY - cameraY) > 0
              && (this.player.drawY - cameraY) < 208) {
                itemCount = itemCount - 3;
                addSpecialSprite(this.player.getTileX() - 7,
                  this.player.getTileY() - 4, 18, 10);
                addSpecialSprite(this.player.getTileX() - 6,
                  this.player.getTileY(), 18, 11);
                addSpecialSprite(this.player.getTileX() - 7,
                  this.player.getTileY() + 4, 18, 12);
            }
        }
        // This check sits outside the controllable block, so the state switch also works in the air.
        // It is still skipped whenever an earlier branch of this method has already returned.
        if ((buttonMask & 0x1000) != 0) {
            gameState = 14; // SWITCH THE STATE
            setInputLock(0L);
            pauseIndex = 0;
        }
        if (cheatEnabled && (buttonMask & 1) != 0) {
            // The cheat skip clears the actors, saves and reloads progress, and starts the next
            // stage.
            GameCanvas.clearEntities();
            level++;
            GameCanvas.saveProgress(level);
            GameCanvas.loadProgress();
            GameCanvas.startLevel(level);
        }
    }

    /**
     * Spawns three mode 4 sprites of kind 5 in the row two tiles above the hero, at its column and
     * one to each side. updateSpecialSprites sends each toward the last mode 6 sprite in the list.
     */
    private void fireShots() {
        addSpecialSprite(player.getTileX() - 1, player.getTileY() - 2, 18, 5);
        addSpecialSprite(player.getTileX(), player.getTileY() - 2, 18, 5);
        addSpecialSprite(player.getTileX() + 1, player.getTileY() - 2, 18, 5);
        fireRequested = false;
    }

    /**
     * Advances a jump by one tick for actor in direction 0 (up), 1 (left) or 2 (right). Rising
     * ticks 1 to 6 lift it by the table below and move it 4 px sideways. Falling ticks 8 to 13
     * drop it up to 8 px each and keep moving it sideways. A hit, a landing or passing jumpLength
     * ends the jump.
     */
    private void updateJump(Character actor, int direction) {
        if (actor.hit) {
            jumping = false;
            jumpTick = 0;
            return;
        }
        jumpTick++;
        // Tick 7 is skipped. Ticks 1-6 rise, the last of them by 0, and ticks 8-13 fall, so the
        // arc has one level tick at its top.
        if (jumpTick == 7) jumpTick = 8;
        // With jumpLength at 14 the jump ends on tick 15. Tick 14 passes without moving the actor.
        if (jumpTick > jumpLength) {
            Character.controllable = true;
            jumping = false;
            jumpTick = 0;
            return;
        }
        if (jumpTick <= 2) {
            if (direction == 1) Character.playerFacingLeft = true;
            if (direction == 2) Character.playerFacingLeft = false;
        }
        int rise = 8;
        // The rise per tick is 15, 12, 9, 7, 5, 0, which is 48 px in total. jumpTick is always 1-6
        // in this branch, so the default rise of 8 is never used.
        if (jumpTick < 7) {
            switch (jumpTick) {
                case 1: rise = 15; break;
                case 2: rise = 12; break;
                case 3: rise = 9; break;
                case 4: rise = 7; break;
                case 5: rise = 5; break;
                case 6: rise = 0; break;
            }
            actor.direction = 2;
            actor.kind = 2;
            // The top is clamped at the actor's height, so the head does not go above world y 0.
            actor.drawY = (actor.drawY - rise) > actor.height
              ? actor.drawY - rise : actor.height;
            switch (direction) {
                case 1: {
                    actor.direction = 4;
                    // Moving sideways while rising needs 4 px free; after tick 4 of a left jump,
                    // any blocked zero-reach probe also allows it. The camera rules match walking,
                    // with 4 px steps.
                    if (canMove(actor, 4, actor.direction)
                      || GameCanvas.jumping && GameCanvas.jumpDirection == 1 && jumpTick > 4
                      && (!canMove(actor, 0, 8)
                        || !canMove(actor, 0, 2)
                        || !canMove(actor, 0, 4)
                        || !canMove(actor, 0, 6))) {
                        if (mapPixelWidth != 176) {
                            if (cameraX == 0) {
                                actor.drawX = actor.drawX - 4 > 8
                                  ? actor.drawX - 4 : 8;
                            } else if (cameraX <= mapPixelWidth - 176) {
                                if ((actor.drawX - 4) >= 88) {
                                    actor.drawX -= 4;
                                    break;
                                }
                                actor.drawX = 88;
                            }
                            if (actor.drawX <= 88) {
                                scrollCamera(0, 4);
                            }
                        } else {
                            actor.drawX = actor.drawX - 4 > 8
                              ? actor.drawX - 4 : 8;
                        }
                    }
                    break;
                }
                case 2: {
                    actor.direction = 6;
                    if (canMove(actor, 4, actor.direction)
                      || GameCanvas.jumping && GameCanvas.jumpDirection == 2 && jumpTick > 4
                      && (!canMove(actor, 0, 8)
                        || !canMove(actor, 0, 2)
                        || !canMove(actor, 0, 4)
                        || !canMove(actor, 0, 6))) {
                        if (mapPixelWidth != 176) {
                            if (cameraX <= 0) {
                                if ((actor.drawX + 4) <= 88) {
                                    actor.drawX += 4;
                                    break;
                                }
                                if ((actor.drawX + 4) > 88) {
                                    actor.drawX = 88;
                                }
                            } else if (cameraX >= mapPixelWidth - 176) {
                                actor.drawX = (actor.drawX + 4) < 168
                                  ? actor.drawX + 4 : 168;
                            }
                            if (actor.drawX >= 88) {
                                scrollCamera(1, 4);
                            }
                        } else {
                            actor.drawX = (actor.drawX + 4) < 168
                              ? actor.drawX + 4 : 168;
                        }
                    }
                    break;
                }
            }
        }
        if ((jumpTick > 7) && (jumpTick < 14)) {
            if (canMove(actor, 8, 8)) {
                actor.direction = 8;
                actor.kind = 3;
                if (jumpTick >= 13) {
                    actor.kind = 0;
                }
                // Example: with mapPixelHeight = 160 the clamp gives 161, which already satisfies % 8
                // == 1, so the snap below does nothing.
                actor.drawY = (actor.drawY + 8) <= mapPixelHeight ?
                  actor.drawY + 8 : mapPixelHeight + 1;
                for (int i = 0; i < 8; i++) {
                    if ((actor.drawY % 8) == 1) break;
                    actor.drawY--;
                }
            } else if (direction == 0 || jumpTick > 8) {
                Character.controllable = true;
                actor.kind = 0;
                jumping = false;
                jumpTick = 0;
                return;
            }
            switch (direction) {
                case 0: break;
                case 1: {
                    actor.direction = 4;
                    if (canMove(actor, 4, actor.direction)
                      || GameCanvas.jumping && GameCanvas.jumpDirection == 1
                      && (!canMove(actor, 1, 8)
                        || !canMove(actor, 0, 2)
                        || !canMove(actor, 0, 4)
                        || !canMove(actor, 0, 6))) {
                        if (mapPixelWidth != 176) {
                            if (cameraX == 0) {
                                actor.drawX = actor.drawX - 4 > 8
                                  ? actor.drawX - 4 : 8;
                            } else if (cameraX >= mapPixelWidth - 176) {
                                if ((actor.drawX - 4) >= 88) {
                                    actor.drawX -= 4;
                                    return;
                                }
                                actor.drawX = 88;
                            }
                            if (actor.drawX <= 88) {
                                scrollCamera(0, 4);
                            }
                            return;
                        }
                        actor.drawX = actor.drawX - 4 > 8
                          ? actor.drawX - 4 : 8;
                        break;
                    }
                    Character.controllable = true;
                    jumping = false;
                    jumpTick = 0;
                    return;
                }
                case 2: {
                    actor.direction = 6;
                    if (canMove(actor, 4, actor.direction)
                      || GameCanvas.jumping && GameCanvas.jumpDirection == 2
                      && (!canMove(actor, 1, 8)
                        || !canMove(actor, 0, 2)
                        || !canMove(actor, 0, 4)
                        || !canMove(actor, 0, 6))) {
                        if (mapPixelWidth != 176) {
                            if (cameraX <= 0) {
                                if ((actor.drawX + 4) <= 88) {
                                    actor.drawX += 4;
                                    return;
                                }
                                if ((actor.drawX + 4) > 88) {
                                    actor.drawX = 88;
                                }
                            } else if (cameraX >= mapPixelWidth - 176) {
                                actor.drawX = (actor.drawX + 4) < 168
                                  ? actor.drawX + 4 : 168;
                            }
                            if (actor.drawX >= 88) {
                                scrollCamera(1, 4);
                            }
                            break;
                        }
                        actor.drawX = (actor.drawX + 4) < 168
                          ? actor.drawX + 4 : 168;
                        break;
                    }
                    Character.controllable = true;
                    jumping = false;
                    jumpTick = 0;
                    return;
                }
            }
        }
    }

    /**
     * Returns false when a tile or a nearby actor blocks ch moving reach pixels in direction dir
     * (2 up, 4 left, 6 right, 8 down, as the probes below show). It can also change state: it
     * marks cars, counts tile contacts, shows hints and may set player.dying.
     */
    private boolean canMove(Character ch, int reach, int dir) {
        if (player.drawY - cameraY > 208) {
            return true;
        }

        int tileX1 = 0;
        int tileY1 = 0;
        int tileX2 = 0;
        int tileY2 = 0;

        switch (dir) {
            case 2:
                tileX1 = Character.toTile(ch.drawX + cameraX);
                tileY1 = Character.toTile(ch.drawY - reach);
                tileX2 = Character.toTile(ch.drawX + cameraX);
                int footY = ch.drawY;
                int footOffset = ch.height;
                footY -= footOffset;
                footY -= 2;
                tileY2 = Character.toTile(footY);
                break;

            case 4:
                tileX1 = Character.toTile(ch.drawX + cameraX - reach - 2);
                tileY1 = Character.toTile(ch.drawY - 2);
                int tileXVal3 = ch.drawX + cameraX - reach - 2;
                tileX2 = Character.toTile(tileXVal3);
                footY = ch.drawY;
                footOffset = ch.height;
                tileY2 = Character.toTile(footY - footOffset);
                break;

            case 6:
                tileX1 = Character.toTile(ch.drawX + cameraX + reach);
                tileY1 = Character.toTile(ch.drawY - 2);
                tileXVal3 = ch.drawX + cameraX + reach;
                tileX2 = Character.toTile(tileXVal3);
                footY = ch.drawY;
                footOffset = ch.height;
                tileY2 = Character.toTile(footY - footOffset);
                break;

            case 8:
                tileX1 = Character.toTile(ch.drawX + cameraX);
                tileY1 = Character.toTile(ch.drawY + reach - 2);
                tileX2 = Character.toTile(ch.drawX + cameraX);
                footY = ch.drawY + reach;
                footOffset = 2;
                tileY2 = Character.toTile(footY - footOffset);
                break;
        }

        // Only the first probe is compared with mapRows and mapColumns. Beyond those limits, only
        // the actor checks below apply.
        if (tileY1 < mapRows && tileX1 < mapColumns) {
            if (map[tileY1][tileX1] == 1) {
                return false;
            }

            if (map[tileY2][tileX2] == 1) {
                return false;
            }

            if (dir == 2) {
                int x1 = Character.toTile(ch.drawX + cameraX - 3);
                int y1 = Character.toTile(ch.drawY - reach);
                int x2 = Character.toTile(ch.drawX + cameraX - 3);
                int y2 = Character.toTile(ch.drawY - reach);
                int x3 = Character.toTile(ch.drawX + cameraX + 3);
                int y3 = Character.toTile(ch.drawY - ch.height - 2);
                int x4 = Character.toTile(ch.drawX + cameraX + 3);
                int y4 = Character.toTile(ch.drawY - ch.height - 2);

                if (map[y1][x1] == 1 || map[y2][x2] == 1) {
                    return false;
                }
                if (map[y3][x3] == 1 || map[y4][x4] == 1) {
                    return false;
                }
            }

            if (dir == 8) {
                int x1 = Character.toTile(ch.drawX + cameraX - 3);
                int y1 = Character.toTile(ch.drawY + reach - 2);
                int x2 = Character.toTile(ch.drawX + cameraX - 3);
                int y2 = Character.toTile(ch.drawY + reach - 2);
                int x3 = Character.toTile(ch.drawX + cameraX + 3);
                int y3 = Character.toTile(ch.drawY + reach - 2);
                int x4 = Character.toTile(ch.drawX + cameraX + 3);
                int y4 = Character.toTile(ch.drawY + reach - 2);

                if (map[y1][x1] == 1 || map[y3][x3] == 1) {
                    return false;
                }
                if (map[y2][x2] == 1 || map[y4][x4] == 1) {
                    return false;
                }
            }
        }

        Character other;

        if (dir == 8 && trackSprites != null) {
          for (int i = 0; i < cars.size(); i++) {
            other = (Character)cars.elementAt(i);
            if (!isPathClear(ch, 4, dir, other.getTileX(), other.getTileY())) {
              if (other.marked && player.kind == 4) {
                other.marked = false;
              }
              
              if (other.kind != 1) {
                if (!cutscene) {
                  // align the player to the tile grid
                  for (int k = 0; k < 8; k++) {
                    if (player.drawY % 8 != 1) {
                      player.drawY--;
                    }
                  }
                }
                
                if (other.kind != 0) {
                  if (Math.abs(other.drawX - player.drawX - cameraX) <= 7 && other.drawY > player.drawY) {
                    return false;
                  }
                } else if (other.drawY > player.drawY) {
                  return false;
                }
              }
            }
          }
        }

        if (tileSprites != null) {
            for (int i = 0; i < tileSprites.size(); i++) {
                other = (Character) tileSprites.elementAt(i);
                // Only tile sprites within 4 tiles on both axes are tested. The tile row is taken one
                // tile up, the same offset the path checks use.
                if (Math.abs(other.getTileX() - player.getTileX()) < 4) {
                    if (Math.abs(other.getTileY() - 1 - player.getTileY()) < 4) {
                        switch (other.kind) {
                            case 1:
                                if (other.variant == 0) {
                                    if (!isPathClear(ch, reach, dir, other.getTileX(),
                                            other.getTileY() - 1)) {
                                        if (!cutscene || phase > 1) {
                                            if (player.drawY + 4 < other.drawY) {
                                                if (player.kind == 0 || player.kind == 4
                                                        || player.kind == 6) {
                                                    if (!jumping
                                                            && !other.blinking) {
                                                        // Each hint is shown at most once, since its
                                                        // triggered slot stays set, and only on levels 1 to
                                                        // 3 while tipsEnabled is set.
                                                        if (!tipShown[3] && level <= 3
                                                                && tipsEnabled) {
                                                            tipIndex = 3;
                                                            tipShown[3] = true;
                                                            gameState = -2;
                                                            loadTextWithTag(
                                                                "/word_CXBD.txt",
                                                                5, String.valueOf(4),
                                                                font, 1, 125, 49);
                                                            textPage = 1;
                                                        }
                                                        // The player must touch such a tile on 5 calls in
                                                        // a row before it starts blinking. Every contact
                                                        // still blocks, and the count resets after a
                                                        // blocking call that does not return early.
                                                        other.touchCount++;
                                                        if (other.touchCount < 5) {
                                                            return false;
                                                        }
                                                        other.blinking = true;
                                                    }
                                                }
                                            }
                                        }
                                        other.touchCount = 0;
                                        return false;
                                    }
                                }
                                break;
                            case 2:
                                if (!isPathClear(ch, reach, dir, other.getTileX(),
                                        other.getTileY() - 1)) {
                                    return false;
                                }
                                break;
                            case 3:
                                if (!cutscene || phase > 1) {
                                    if (!isPathClear(ch, reach, dir, other.getTileX(),
                                            other.getTileY() - 1)) {
                                        if ((player.drawY + 4 < other.drawY
                                                && other.variant == 0
                                                && !player.dying)
                                                || Math.abs(other.drawX
                                                        - cameraX - player.drawX) <= 10
                                                        && player.drawY > other.drawY
                                                        && other.variant == 1
                                                        && player.kind == 2
                                                        && !player.dying) {
                                            player.dying = true;
                                        }
                                        return false;
                                    }
                                    break;
                                }
                                // during a cutscene this falls through to the shared check below
                            case 4:
                                if (!isPathClear(ch, reach, dir, other.getTileX(),
                                        other.getTileY() - 1)
                                        || !isPathClear(ch, reach, dir,
                                                other.getTileX() - 1, other.getTileY() - 1)
                                        || !isPathClear(ch, reach, dir,
                                                other.getTileX() + 1, other.getTileY() - 1)) {
                                    return false;
                                }
                                break;
                            case 6:
                                if (other.variant != 0 && other.variant != 2) {
                                    if (other.variant != 1 && other.variant != 3) {
                                        break;
                                    }
                                    if (isPathClear(ch, reach, dir,
                                    other.getTileX(), other.getTileY() - 2)) {
                                        break;
                                    }
                                    if (player.kind == 4) {
                                        other.variant = 3;
                                    }
                                    return false;
                                } else if (!isPathClear(ch, reach, dir,
                                        other.getTileX(), other.getTileY() - 1)) {
                                    if (player.kind == 4) {
                                        other.variant = 2;
                                    }
                                    return false;
                                }
                        }
                    }
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Advances every special sprite by one frame according to its mode. Removing an element shifts later
     * ones down by one index.
     */
    private void updateSpecialSprites() {
        if (specialSprites != null) {
            for (int i = 0; i < specialSprites.size(); i++) {
                Character ch = (Character) specialSprites.elementAt(i);
                switch (ch.mode) {
                    case 4:
                        Character target = null;

                        if (ch.kind == 10 || ch.kind == 11 || ch.kind == 12) {
                            int playerTileX = player.getTileX();
                            int playerTileY = player.getTileY();

                            // Until they touch the player, followers home in by 12 pixels per axis
                            // each frame. facingLeft records the side they move toward.
                            if (!ch.active) {
                                if (ch.getTileX() != playerTileX) {
                                    if (ch.getTileX() > playerTileX) {
                                        ch.facingLeft = true;
                                        ch.drawX = ch.drawX - 12;
                                    } else {
                                        ch.facingLeft = false;
                                        ch.drawX = ch.drawX + 12;
                                    }
                                }

                                if (ch.getTileY() != playerTileY) {
                                    if (ch.getTileY() > playerTileY) {
                                        ch.drawY = ch.drawY - 12;
                                    } else {
                                        ch.drawY = ch.drawY + 12;
                                    }
                                }
                            }

                            if (!ch.active && collidesWithScroll(player, ch)) {
                                ch.active = true;
                                if (player.drawY - cameraY - player.height - moveStep <= 0) {
                                    player.drawY = cameraY + player.height;
                                } else {
                                    player.drawY = player.drawY - moveStep;
                                }

                                jumping = false;
                                jumpTick = 0;
                                flying = true;
                            }

                            if (ch.score <= 0 && ch.active) {
                                if (ch.kind == 10) {
                                    ch.facingLeft = false;
                                    ch.drawX = player.drawX + cameraX - 14;
                                    ch.drawY = player.drawY - 8;
                                } else if (ch.kind == 11) {
                                    ch.facingLeft = Character.playerFacingLeft;
                                    ch.drawX = player.drawX + cameraX;
                                    ch.drawY = player.drawY - 16;
                                } else {
                                    ch.facingLeft = true;
                                    ch.drawX = player.drawX + cameraX + 14;
                                    ch.drawY = player.drawY - 8;
                                }
                            }

                            // After 6 frames active and not flying, or at once in a cutscene, a
                            // follower turns into kind 5. A player hit converts it immediately.
                            if (ch.active && !flying || cutscene) {
                                ch.score++;
                                if (ch.score >= 6) {
                                    ch.score = 0;
                                    ch.kind = 5;
                                }
                            }

                            if (player.hit) {
                                ch.kind = 5;
                                flying = false;
                            }
                        }

                        if (ch.kind != 5 && ch.kind != 10 && ch.kind != 11
                                && ch.kind != 12) {
                            if (!cutscene || phase > 1) {
                                if (ch.kind == 0
                                        && collidesWithScroll(player, ch)) {
                                    ch.kind = 2;
                                }
                            }

                            // A touched pickup waits 5 frames as kind 2, then adds an item and
                            // drifts left 3 pixels per frame until past x -20.
                            if (ch.kind == 2) {
                                ch.frameCounter++;
                                if (ch.frameCounter >= 5) {
                                    ch.kind = 1;
                                    ch.frameCounter = 0;
                                    itemCount++;
                                    if (!tipShown[2] && level <= 3
                                            && tipsEnabled) {
                                        tipIndex = 2;
                                        tipShown[2] = true;
                                        gameState = -2;
                                        loadTextWithTag("/word_CXBD.txt", 5,
                                                String.valueOf(3), font, 1,
                                                125, 49);
                                        textPage = 1;
                                    }
                                }
                            }

                            if (ch.kind == 4) {
                                ch.facingLeft = true;
                            }

                            if (ch.kind == 1 || ch.kind == 4) {
                                ch.drawX = ch.drawX - 3;
                            }

                            if (ch.drawX < -20 && ch.kind == 1) {
                                specialSprites.removeElementAt(i);
                            }
                        } else {
                            if (ch.kind == 5) {
                                if (specialSprites != null) {
                                    // The target is the last special sprite with mode 6. If none is
                                    // found, the sprite becomes kind 4 and drifts left.
                                    for (int j = 0; j < specialSprites.size(); j++) {
                                        Character other = (Character) specialSprites.elementAt(j);
                                        if (other.mode == 6) {
                                            target = other;
                                        }
                                    }
                                }

                                if (target != null) {
                                    int targetTileX = target.getTileX();
                                    int targetTileY = target.getTileY();

                                    // It chases the target at 4 pixels per axis per frame. When it
                                    // reaches the target, it is removed and counted in
                                    // enemyHits.
                                    if (ch.getTileX() != targetTileX) {
                                        if (ch.getTileX() > targetTileX) {
                                            ch.facingLeft = true;
                                            ch.drawX = ch.drawX - 4;
                                        } else {
                                            ch.facingLeft = false;
                                            ch.drawX = ch.drawX + 4;
                                        }
                                    }

                                    if (ch.getTileY() != targetTileY) {
                                        if (ch.getTileY() > targetTileY) {
                                            ch.drawY = ch.drawY - 4;
                                        } else {
                                            ch.drawY = ch.drawY + 4;
                                        }
                                    }

                                    if (collides(ch, target)) {

                                        specialSprites.removeElementAt(i);
                                        target.kind = 7;
                                        target.cooldown = 0;
                                        enemyHits++;
                                    }
                                } else {
                                    ch.kind = 4;
                                }
                            }
                        }
                        break;

                    case 5:
                        if (!flying && (!cutscene || phase > 1)) {
                            if (ch.kind == 0
                                    && collidesWithScroll(player, ch)) {
                              // Pickup needs collidesWithScroll and a match within 5 pixels on
                              // both axes. It removes every mode 6 and 7 special sprite.
                              if (Math.abs(player.drawX + cameraX - ch.drawX) <= 5) {
                                if (Math.abs(player.drawY - ch.drawY) <= 5) {
                                  ch.kind = 2;
                                  player.kind = 5;
                                  Character.controllable = false;
                                  ch.drawY = player.drawY - player.height - 4;
                                  ch.drawX = player.drawX + cameraX + player.width / 3 + 2;
                                  
                                  if (specialSprites != null) {
                                    for (int j = 0; j < specialSprites.size(); j++) {
                                      Character other = (Character)specialSprites.elementAt(j);
                                      if (other.mode == 6 || other.mode == 7)
                                          specialSprites.removeElementAt(j--);
                                    }
                                  }
                                }
                              }
                            }
                            if (ch.kind == 2) {
                                if (ch.drawY < player.drawY - player.height * 3 / 4 + 5) {
                                    ch.drawY = ch.drawY + 1;
                                } else {
                                    ch.frameCounter++;
                                    if (ch.frameCounter >= 6) {
                                        ch.frameCounter = 0;
                                        gameCounter = 1;
                                        // The integer division drops leftovers. For example, itemCount
                                        // 3 and enemyHits 7 give itemBonus 30, hitBonus 100 and
                                        // starBonus 100.
                                        itemBonus = itemCount * 10;
                                        hitBonus = enemyHits / 3 * 50;
                                        starBonus = gameCounter * 100;

                                        gameState = 16;
                                    }
                                }
                            }
                        }
                        break;

                    case 6:
                        if (!cutscene) {
                            updateHoveringEnemy(ch, i);
                        }
                        break;

                    case 7:
                      
                        if (ch.drawX - cameraX < 5 || ch.drawX - cameraX > 171
                            || ch.drawY < 30) {
                            specialSprites.removeElementAt(i);
                        }

                        ch.frameCounter++;

                        // In frames 1 to 4 it follows the player's x. Up to frame 14 it records
                        // the gap to the player in score and the player's y in bonus, unless
                        // jumping or fallingFlag is set.
                        if (ch.frameCounter <= 14) {
                            if (ch.frameCounter < 5) {
                                ch.drawX = player.drawX + cameraX;
                            }

                            if (!jumping) {
                                if (!fallingFlag) {
                                    ch.score = player.drawY - ch.drawY;
                                    ch.bonus = player.drawY;
                                }
                            }
                        }

                        if (!player.hit && ch.frameCounter > 14
                                && ch.frameCounter <= 19) {
                            ch.drawY += ch.score / 4;
                            if (ch.frameCounter == 19) {
                                ch.drawY = ch.bonus;
                            }
                        }

                        if (ch.frameCounter > 19 && ch.frameCounter <= 27) {
                            if (ch.frameCounter % 2 == 0) {
                                ch.drawY = ch.drawY - 1;
                            } else {
                                ch.drawY = ch.drawY + 1;
                            }

                            if (ch.frameCounter == 27) {
                                ch.drawY = ch.bonus;
                            }
                        }

                        if (ch.frameCounter <= 27 && !player.hit
                                && Math.abs(player.drawY - ch.drawY) <= 7
                                && Math.abs(player.drawX + cameraX
                                        - ch.drawX) <= 7) {
                            player.hit = true;

                            // align the player to the tile grid
                            for (int k = 0; k < 8; k++) {
                              if (player.drawY % 8 != 1) {
                                player.drawY++;
                              }
                            }

                            endFlight();
                        }

                        if (ch.kind == 1 && ch.sprite.isAtEnd()) {
                            specialSprites.removeElement(ch);
                            player.frameCounter = 0;
                            player.hit = false;
                        }

                        if ((buttonMask & 32) != 0 && player.hit) {
                            if (player.frameCounter != 0) {
                                player.kind = 6;
                            }
                            player.frameCounter++;

                            if (player.frameCounter == 12) {
                                ch.kind = 1;
                            }
                        }

                        if (!player.hit && ch.kind != 1) {
                            // If the player is never caught, it becomes kind 1 at frame 40. After
                            // frame 27 it falls 8 px each frame while the tile below is
                            // free.
                            if (ch.frameCounter == 40) {
                                ch.kind = 1;
                            }

                            if (ch.getTileY() > 0 && canMove(ch, 8, 8)
                                    && ch.frameCounter > 27) {
                                for (int l = 0; l < 8; l++) {
                                    if (ch.drawY % 8 != 1) {
                                        ch.drawY--;
                                    }
                                }

                                ch.drawY += 8;
                            }
                        }

                        if (cutscene) {
                            ch.kind = 1;
                            player.hit = false;
                        }

                        if (player.hit && ch.kind == 0) {
                            ch.drawY = player.drawY;
                        }
                }
            }
        }
    }

    private void spawnEnemy() {
        // Runs only when cameraY is at least 40 and playTicks is a nonzero multiple of 550.
        if (cameraY >= 40 && playTicks % 550 == 0 && playTicks != 0) {
            int tileX = 0;
            int tileY = 0;

            int spawnSide = 0;

            switch (spawnSide = Math.abs(random.nextInt() % 6)) {
                case 0:
                    tileX = Character.toTile(44 + cameraX);
                    tileY = Character.toTile(-40 + cameraY);
                    break;
                case 1:
                    tileX = Character.toTile(132 + cameraX);
                    tileY = Character.toTile(-40 + cameraY);
                    break;
                case 2:
                    tileX = Character.toTile(-30 + cameraX);
                    tileY = Character.toTile(84 + cameraY);
                    break;
                case 3:
                    tileX = Character.toTile(206 + cameraX);
                    tileY = Character.toTile(84 + cameraY);
                    break;
                case 4:
                    tileX = Character.toTile(44 + cameraX);
                    tileY = Character.toTile(248 + cameraY);
                    break;
                case 5:
                    tileX = Character.toTile(132 + cameraX);
                    tileY = Character.toTile(248 + cameraY);
            }

            addSpecialSprite(tileX, tileY, 22, spawnSide);
        }
    }

    /**
     * Attack type 0 plays a 23-frame effect. Type 1 moves ch out and back along score, bonus over 31
     * frames. Both then clear attacking and reset ch to kind 1 with shotCount raised.
     */
    private void updateEnemyAttack(Character ch, int attackType) {
        if (attackType == 0) {
            ch.frameCounter++;
            if (ch.frameCounter >= 23) {
                // Spawns a cage (type 23) 7 tiles above the player.
                addSpecialSprite(player.getTileX(), player.getTileY() - 7, 23, 1);
                attacking = false;
                ch.cooldown = 0;
                ch.kind = 1;
                ch.shotCount++;
                ch.frameCounter = 0;
            }
        }

        if (attackType == 1) {
            // The sign of score sets facingLeft. A positive bonus picks kind 4, otherwise kind 5, and
            // |bonus| up to 30 picks kind 3. Frames up to 23 overwrite this with kind 6, so it
            // only shows in frames 24 to 30.
            if (ch.score > 0) {
                ch.facingLeft = true;
                if (ch.bonus > 0) {
                    ch.kind = 4;
                } else {
                    ch.kind = 5;
                }
            } else {
                ch.facingLeft = false;
                if (ch.bonus > 0) {
                    ch.kind = 4;
                } else {
                    ch.kind = 5;
                }
            }

            if (Math.abs(ch.bonus) <= 30) {
                if (ch.score > 0) {
                    ch.facingLeft = true;
                } else {
                    ch.facingLeft = false;
                }
                ch.kind = 3;
            }

            ch.frameCounter++;
            if (ch.frameCounter < 31) {
                if (ch.frameCounter > 23) {
                    ch.drawX = ch.drawX - ch.score / 3;
                    ch.drawY = ch.drawY - ch.bonus / 3;
                } else {
                    ch.kind = 6;
                    if (ch.frameCounter > 19 && ch.frameCounter <= 23) {
                        ch.drawX = ch.drawX + ch.score / 10;
                        ch.drawY = ch.drawY + ch.bonus / 10;
                    }
                }
            } else {
                attacking = false;
                ch.cooldown = 0;
                ch.shotCount++;
                ch.kind = 1;
                ch.frameCounter = 0;
            }
        }
    }


    /**
     * Moves a hovering enemy toward one of six screen anchors picked by variant, fires at the
     * player once it arrives, and flies off the top when hit; index is its position in specialSprites.
     */
    private void updateHoveringEnemy(Character actor, int index) {
        int targetTileX = 0;
        int targetTileY = 0;

        switch (actor.variant) {
            case 0:
                targetTileX = Character.toTile(cameraX + 29);
                targetTileY = Character.toTile(cameraY + (actor.height + 10));
                break;

            case 1:
                targetTileX = Character.toTile(cameraX + 146);
                targetTileY = Character.toTile(cameraY + (actor.height + 10));
                break;

            case 2:
                targetTileX = Character.toTile(cameraX + 29);
                targetTileY = Character.toTile(cameraY + ((actor.height + 208) / 2));
                break;

            case 3:
                targetTileX = Character.toTile(cameraX + 146);
                targetTileY = Character.toTile(cameraY + ((actor.height + 208) / 2));
                break;

            case 4:
                targetTileX = Character.toTile(cameraX + 29);
                targetTileY = Character.toTile(cameraY + 198);
                break;

            case 5:
                targetTileX = Character.toTile(cameraX + 146);
                targetTileY = Character.toTile(cameraY + 198);
                break;
        }

        if (player.hit || actor.shotCount >= 3 || needRespawn) {
            actor.hit = true;
        }
        if (!attacking && !actor.hit && actor.getTileX() != targetTileX && actor.kind != 7) {
            if (actor.getTileX() > targetTileX) {
                actor.drawX -= 3;
            } else {
                actor.drawX += 3;
            }
        }
        if (!attacking && !actor.hit && actor.getTileY() != targetTileY && actor.kind != 7) {
            if (actor.getTileY() > targetTileY) {
                actor.drawY -= 4;
            } else {
                actor.drawY += 4;
            }
        }
        if (actor.kind == 7) {
            actor.cooldown++;
            attacking = false;

            if (actor.cooldown > 14) {
                actor.drawY -= 6;
                if (actor.drawY - cameraY <= -20) {
                    specialSprites.removeElementAt(index);
                }
            }
            return;
        }
        if (attacking) {
            updateEnemyAttack(actor, shotType);
        }
        if (!attacking && !actor.hit && actor.shotCount < 3 && actor.getTileY() == targetTileY && actor.getTileX() == targetTileX) {
            if (!tipShown[4] && level <= 3 && tipsEnabled) {
                tipIndex = 4;
                tipShown[4] = true;  // wurde gezeigt
                gameState = -2;
                loadTextWithTag("/word_CXBD.txt", 5, String.valueOf(5), font, 1, 125, 49);
                textPage = 1;
            }
            actor.cooldown++;
            if (actor.cooldown >= 30) {
                shotType = random.nextInt() % 2 == 0 ? 0 : 1;
                actor.kind = shotType == 0 ? 2 : 6;  // durch random um die 2 Arten der Schussrichtung zu unterscheiden
                actor.bonus = -player.drawY + actor.drawY;
                actor.score = -player.drawX - cameraX + actor.drawX;
                actor.cooldown = 0;
                attacking = true;
            }
        }
        if (!player.dying) {
            if (collidesWithScroll(player, actor)) {
                if (actor.kind == 3 || actor.kind == 4 || actor.kind == 5) {
                    player.dying = true;
                    endFlight();
                }
            }
        }
        // A hit enemy turns into kind 1 and rises 6 px per frame until it is 20 px above the view,
        // then it leaves specialSprites.
        if (actor.hit && actor.kind != 7) {
            attacking = false;
            actor.cooldown = 0;
            if (actor.kind != 7) {
                actor.kind = 1;
            }
            actor.drawY -= 6;
            if (actor.drawY - cameraY <= -20) {
                specialSprites.removeElementAt(index);
            }
        }
    }

    /**
     * Updates every tile sprite once per frame according to its kind. Several kinds move the player or
     * the camera, or set player.dying.
     */
    private void updateTileSprites() {
        Character actor = null;

        if (tileSprites != null) {
            for (int actorIndex = 0; actorIndex < tileSprites.size(); actorIndex++) {
                actor = (Character) tileSprites.elementAt(actorIndex);

                switch (actor.kind) {
                    case 1:
                        if (actor.blinking) {
                            actor.frameCounter++;

                            if (actor.frameCounter % 2 == 0) {
                                actor.drawY--;
                            } else {
                                actor.drawY++;
                            }
                            // countdown wie lange blinken
                            if (actor.frameCounter >= 15) {
                                actor.variant = 1;
                                actor.drawY += 2;
                            }
                            if (actor.frameCounter > 18) {
                                tileSprites.removeElementAt(actorIndex--);
                            }
                        }

                        break;

                    case 2:
                        if (!isPathClear(player, moveStep, 8, actor.getTileX(), actor.getTileY() - 1) && player.drawY + 4 < actor.drawY && actor.variant == 0 && (player.kind == 0 || player.kind == 1) && !player.dying) {
                            player.dying = true;
                        }
                        if (!isPathClear(player, moveStep, 2, actor.getTileX(), actor.getTileY() - 1) && Math.abs(actor.drawX - cameraX - player.drawX) <= 7 && player.drawY - 4 > actor.drawY && actor.variant == 1 && player.kind == 2 && !player.dying) {
                            player.dying = true;
                        }
                        break;

                    case 3:
                        if (!(cutscene && phase <= 1)) {
                            if (actor.variant == 0) {
                                if (player.drawY < actor.drawY && Math.abs(actor.drawX - cameraX - player.drawX) <= 10) {
                                    if (!actor.blinking) {
                                        if (!isPathClear(player, moveStep, player.direction, actor.getTileX(), actor.getTileY() - 1)) {
                                            actor.blinking = true;
                                        } else if (!isPathClear(player, moveStep, player.direction, actor.getTileX(), actor.getTileY() - 2)) {
                                            actor.blinking = true;
                                        } else if (!isPathClear(player, moveStep, player.direction, actor.getTileX(), actor.getTileY() - 3)) {
                                            actor.blinking = true;
                                        }
                                    }
                                }
                            }
                            if (actor.variant == 1) {
                                if (player.drawY > actor.drawY && Math.abs(actor.drawX - cameraX - player.drawX) <= 10) {
                                    if (!actor.blinking) {
                                        if (!isPathClear(player, moveStep, player.direction, actor.getTileX(), actor.getTileY() - 1)) {
                                            actor.blinking = true;
                                        } else if (!isPathClear(player, moveStep, player.direction, actor.getTileX(), actor.getTileY()) && !actor.blinking) {
                                            actor.blinking = true;
                                        } else {
                                            if (!actor.blinking) {
                                                if (!isPathClear(player, moveStep, player.direction, actor.getTileX(), actor.getTileY() + 1)) {
                                                    actor.blinking = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (!player.dying) {
                                if (collidesWithScroll(player, actor)) {
                                    if (Math.abs(actor.drawX - cameraX - player.drawX) <= 6) {
                                        player.dying = true;
                                    }
                                }
                            }
                            if (actor.blinking) {
                                actor.frameCounter++;
                                if (actor.frameCounter < 23) {
                                    if (actor.frameCounter % 2 == 0) {
                                        actor.drawX += 2;
                                    } else {
                                        actor.drawX -= 2;
                                    }
                                }
                                if (actor.frameCounter >= 23) {
                                    if (actor.variant == 1) {
                                        actor.drawY += 8;
                                    } else {
                                        actor.drawY -= 8;
                                    }
                                }
                                if (actor.frameCounter > 40 && actor.blinking) {
                                    tileSprites.removeElementAt(actorIndex--);
                                }
                            }
                        }

                        break;

                    case 4:
                        if (!(isPathClear(player, 3, 8, actor.getTileX(), actor.getTileY() - 1) && isPathClear(player, 3, 8, actor.getTileX() - 1, actor.getTileY() - 1) && (isPathClear(player, 3, 8, actor.getTileX() + 1, actor.getTileY() - 1) || player.kind == 5)) && player.drawY < actor.drawY - 14) {
                            if (actor.variant == 0) {
                                if (!cutscene) {
                                    if ((player.kind == 0 || player.kind == 1) && !tipShown[6] && level <= 3 && tipsEnabled) {
                                        tipIndex = 6;
                                        tipShown[6] = true;
                                        gameState = -2;
                                        loadTextWithTag("/word_CXBD.txt", 5, String.valueOf(7), font, 1, 114, 49);
                                        textPage = 1;
                                    }
                                }
                                if (player.drawX + cameraX == 152 && (buttonMask & 64) != 0) {
                                    player.drawX += 4 - (player.drawX + cameraX) % 4;
                                }
                                if (player.drawX + cameraX == 149 && (buttonMask & 64) != 0) {
                                    player.drawX += 4 - (player.drawX + cameraX) % 4;
                                }
                                if (!player.hit && player.kind != 5) {
                                    player.kind = 1;
                                }
                                if (canMove(player, 3, 4) && !player.hit && player.kind != 5) {
                                    if (mapPixelWidth == 176) {
                                        player.drawX = player.drawX - 3 > 8 ? player.drawX - 3 : 8;
                                        break;
                                    }
                                    if (cameraX == 0) {
                                        player.drawX = player.drawX - 3 > 8 ? player.drawX - 3 : 8;
                                    } else if (cameraX >= mapPixelWidth - 176) {
                                        // At the right end the player walks left freely down to
                                        // the screen centre 88. The return ends this whole pass,
                                        // so later tiles wait for the next frame.
                                        if (player.drawX - 3 >= 88) {
                                            player.drawX -= 3;
                                            return;
                                        }
                                        player.drawX = 88;
                                    }
                                    if (player.drawX >= 88) {
                                        scrollCamera(0, 3);
                                    }
                                }
                                break;
                            } else {
                                if (!cutscene) {
                                    if (player.kind == 0 || player.kind == 1) {
                                        if (!tipShown[6] && level <= 3 && tipsEnabled) {
                                            tipIndex = 6;
                                            tipShown[6] = true;
                                            gameState = -2;
                                            loadTextWithTag("/word_CXBD.txt", 5, String.valueOf(7), font, 1, 114, 49);
                                            textPage = 1;
                                        }
                                    }
                                }
                                if (!player.hit && player.kind != 5) {
                                    player.kind = 1;
                                }
                                if (canMove(player, 3, 6) && !player.hit && player.kind != 5) {
                                    if (mapPixelWidth == 176) {
                                        player.drawX = player.drawX + 3 < 168 ? player.drawX + 3 : 168;
                                    } else {
                                        if (cameraX <= 0) {
                                            if (player.drawX + 3 <= 88) {
                                                player.drawX += 3;
                                                return;
                                            }
                                            if (player.drawX + 3 > 88) {
                                                player.drawX = 88;
                                                // Character.walkKeyHeld skips the scroll for this frame.
                                                if (Character.walkKeyHeld) {
                                                    return;
                                                }
                                            }
                                        } else if (cameraX >= mapPixelWidth - 176) {
                                            player.drawX = player.drawX + 3 < 168 ? player.drawX + 3 : 168;
                                        }
                                        if (player.drawX >= 88) {
                                            scrollCamera(1, 3);
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        break;
                    case 5:

                        Character destination = null;

                        // Teleport pad: frames are counted while the player overlaps a variant 0
                        // pad. The destination is the last kind 5, mode 2, variant 1 actor that
                        // comes before this one in tileSprites.
                        if (actor.variant == 0 && collidesWithScroll(player, actor)) {
                            actor.frameCounter++;
                            warping = true;

                            if (tileSprites != null) {
                                for (int otherIndex = 0; otherIndex < tileSprites.size(); otherIndex++) {
                                    if (otherIndex < actorIndex) {
                                        if (((Character) tileSprites.elementAt(otherIndex)).mode == 2 && ((Character) tileSprites.elementAt(otherIndex)).kind == 5) {
                                            if (((Character) tileSprites.elementAt(otherIndex)).variant == 1) {
                                                destination = (Character) tileSprites.elementAt(otherIndex);
                                            }
                                        }
                                    }
                                }
                            }
                            if (actor.frameCounter >= 13) {
                                if (destination != null && player.kind == 0) {
                                    actor.frameCounter = 0;
                                    player.drawX = destination.drawX - cameraX;
                                    player.drawY = destination.drawY;
                                    cameraPos = computeScroll(destination.getTileX(), destination.getTileY());
                                   
                                    cameraX = cameraPos[0];
                                    cameraY = cameraPos[1];
                                    player.drawX = destination.drawX - cameraX;
                                    player.drawY = destination.drawY;
                                }
                            }
                            break;
                        }
                        actor.frameCounter = 0;
                        break;
                    case 6:
                        if (actor.blinking) {
                            if (playTicks % 8 == 0) {
                                actor.frameCounter++;
                            }

                            if (actor.frameCounter >= 6) {
                                actor.blinking = false;
                                actor.frameCounter = 0;
                            }
                        } else {
                            if (playTicks % 8 == 0) {
                                actor.frameCounter++;
                            }

                            if (actor.frameCounter >= 8) {
                                actor.blinking = true;
                                actor.frameCounter = 0;
                            }
                        }

                        if (actor.variant == 2 || actor.variant == 3) {
                            actor.blinking = false;
                        }

                       
                        if (actor.blinking && !player.dying ) {
                            if (actor.variant == 1) {
                                if (cars != null && cars.size() != 0) {
                                    for (int targetIndex = 0; targetIndex < cars.size(); targetIndex++) {
                                        Character target = (Character) cars.elementAt(targetIndex);
                                        if (collidesAt(target, actor.drawX, actor.drawY + 32, actor.width, actor.height * 3)) {
                                            target.marked = true;
                                        }
                                    }
                                }
                            }
                            if (actor.variant == 0) {
                                if (cars != null && cars.size() != 0) {
                                    for (int targetIndex = 0; targetIndex < cars.size(); targetIndex++) {
                                        Character target = (Character) cars.elementAt(targetIndex);
                                        if (collidesAt(target, actor.drawX, actor.drawY - 16, actor.width, 48)) {
                                            target.marked = true;
                                        }
                                    }
                                }
                            }
                        }

                        break;
                    case 7:
                        if (playTicks % 20 == 0) {
                            actor.step();
                        }
                        break;
                }
            }
        }
    }
  

    private static void drawIcon(int x, int y, Animation icon) {
        icon.setState(7, true);
        icon.draw(x - cameraX, y - cameraY - 2);
    }

    private static void drawSprite(int variant, int x, int y, Animation sprite) {
        if (sprite != null) {
            if (variant == 0) {

                sprite.setState(3, true);
                sprite.draw(x - cameraX, y - cameraY + (32 / 2) - 2 - (32 / 2));
            } else {
                sprite.setState(4, true);
                sprite.draw(x - cameraX, y - 5 - cameraY + 32 + 3);
            }
        }
    }

    /**
     * Plays the warp animation over a kind 0 player. warping ends once the frame equals lastState,
     * which is 0 for state 0, or when the player changes kind.
     */
    private void drawWarpEffect() {
        if (player.kind != 0) {
            warping = false;
        } else {
            effectSheet.setState(0, true);
            if (effectSheet.frame == effectSheet.lastState) {
            	warping = false;
            }
            effectSheet.draw(player.drawX, player.drawY - 1 - cameraY);
        }
    }

    // false when (x, y) is one of the tiles beside the actor in the given direction
    private static boolean isPathClear(Character ch, int reach, int dir, int x, int y) {
        // Probe tiles sit above the actor for type 2, left for type 4, right for type 6 and below
        // the feet for type 8; reach is the probe offset in px. Any other type leaves
        // every probe at 0, so only (0, 0) returns false.
        int tileX1 = 0;
        int tileY1 = 0;
        int tileX2 = 0;
        int tileY2 = 0;
        int tileX3 = 0;
        int tileY3 = 0;
        int tileX4 = 0;
        int tileY4 = 0;

        switch (dir) {
            case 2:
                tileX1 = Character.toTile(ch.drawX + cameraX);
                tileY1 = Character.toTile(ch.drawY - reach);
                tileX2 = Character.toTile(ch.drawX + cameraX);
                tileY2 = Character.toTile((ch.drawY - ch.height) - 2);
                break;

            case 4:
                tileX1 = Character.toTile((ch.drawX + cameraX) - reach - 2);
                tileY1 = Character.toTile(ch.drawY - 2);
                tileX2 = Character.toTile((ch.drawX + cameraX) - reach - 2);
                tileY2 = Character.toTile(ch.drawY - ch.height);
                break;

            case 6:
                tileX1 = Character.toTile((ch.drawX + cameraX) + reach);
                tileY1 = Character.toTile(ch.drawY - 2);
                tileX2 = Character.toTile((ch.drawX + cameraX) + reach);
                tileY2 = Character.toTile(ch.drawY - ch.height);
                break;

            case 8:
                tileX1 = Character.toTile(ch.drawX + cameraX);
                tileY1 = Character.toTile((ch.drawY + reach) - 2);
                tileX2 = Character.toTile(ch.drawX + cameraX);
                tileY2 = Character.toTile((ch.drawY + reach) - 2);
                break;
        }

        if (x == tileX1 && y == tileY1) {
            return false;
        }
        if (x == tileX2 && y == tileY2) {
            return false;
        }
        if (dir == 2) {
            tileX1 = Character.toTile((ch.drawX + cameraX) - 3);
            tileY1 = Character.toTile((ch.drawY - reach));
            tileX2 = Character.toTile((ch.drawX + cameraX) - 3);
            tileY2 = Character.toTile((ch.drawY - reach));
            tileX3 = Character.toTile((ch.drawX + cameraX) + 3);
            tileY3 = Character.toTile(((ch.drawY - ch.height) - 2));
            tileX4 = Character.toTile((ch.drawX + cameraX) + 3);
            tileY4 = Character.toTile(((ch.drawY - ch.height) - 2));

            if (x == tileX1 && y == tileY1) {
                return false;
            }
            if (x == tileX2 && y == tileY2) {
                return false;
            }
            if (x == tileX3 && y == tileY3) {
                return false;
            }
            if (x == tileX4 && y == tileY4) {
                return false;
            }
        }
        if (dir == 8) {
            tileX1 = Character.toTile((ch.drawX + cameraX) - 3);
            tileY1 = Character.toTile(((ch.drawY + reach) - 2));
            tileX2 = Character.toTile((ch.drawX + cameraX) - 3);
            tileY2 = Character.toTile(((ch.drawY + reach) - 2));
            tileX3 = Character.toTile((ch.drawX + cameraX) + 3);
            tileY3 = Character.toTile(((ch.drawY + reach) - 2));
            tileX4 = Character.toTile((ch.drawX + cameraX) + 3);
            tileY4 = Character.toTile(((ch.drawY + reach) - 2));

            if (x == tileX1 && y == tileY1) {
                return false;
            }
            if (x == tileX3 && y == tileY3) {
                return false;
            }
            if (x == tileX2 && y == tileY2) {
                return false;
            }
            if (x == tileX4 && y == tileY4) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the camera by the given pixels, clamped so the 176 x 208 view stays on the map. With
     * mapPixelWidth 400, a camera at 222 moving right by 3 stops at 224.
     */
    private static void scrollCamera(int direction, int pixels) {
        switch (direction) {
            case 0: // left
                cameraX = cameraX - pixels > 0 ? cameraX - pixels : 0;
                break;
            case 1: // right
                cameraX = cameraX + pixels < mapPixelWidth - 176 ? cameraX + pixels : mapPixelWidth - 176;
                break;
            case 2: // top
                cameraY = cameraY - pixels > 0 ? cameraY - pixels : 0;
                break;
            case 3: // bottom
                cameraY = cameraY + pixels < mapPixelHeight - 208 ? cameraY + pixels : mapPixelHeight - 208;
                break;
        }
    }

    private void checkResume() {
        if (suspended && (keyStates & 0x20) != 0) {
            suspended = false;
            toggleMusic(soundOn);
            setInputLock(0L);
        }
    }

    /**
     * Game loop: each frame lasts at least 80 ms, so at most 12.5 fps. Once running is false
     * the loop ends and the app is destroyed.
     */
    public final void run() {
        Thread.yield();
        loadImages();

        while (running) {
            long frameStart = System.currentTimeMillis();
            if (frameCountdown > 0L) {
                --frameCountdown;
            }

            checkResume();
            repaintNow();

            while (System.currentTimeMillis() - frameStart < 80L) {
                Thread.yield();
            }
            frameTime = System.currentTimeMillis() - frameStart;
        }

        GTSMIDlet.instance.destroyApp(true);
    }

    private static void loadImages() {
        // splashImages slots 2 and 3 hold the same image.
        setLineSpacing(font.getHeight());

        try {
            splashImages[0] = Image.createImage("/logo1.png");
            splashImages[1] = Image.createImage("/logo2.png");
            splashImages[2] = Image.createImage("/gts_60.png");
            splashImages[3] = Image.createImage("/gts_60.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Painting starts only once the splash images are there.
        paintLocked = false;
    }

    public GameCanvas() {
        Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
        (new Thread(this)).start();
        loadProgress();
    }

    public final void repaintScreen() {
        if (redisplayPending) {
            redisplayPending = false;
            Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
        }

        repaint();
    }

    public static void releaseDisplay() {
        Display.getDisplay(GTSMIDlet.instance).setCurrent(null);
    }

    public static void setDisplayPending() {
        redisplayPending = true;
    }

    public final void hideNotify() {
        // Clears input so keys held while hidden do not stay pressed. Setting suspended makes
        // checkResume wait for a key before play continues.
        buttonMask = 0;
        pressedKeys = 0;
        keyStates = 0;
        // State 11 becomes 14 on hide, and pauseIndex is reset.
        if (gameState == 11) {
            gameState = 14;
            pauseIndex = 0;
            setInputLock(0L);
        }

        stopMusic();
        suspended =true;
    }

    public final void showNotify() {
        if (gameState != 0) {
            toggleMusic(soundOn);
        }

    }

    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    // Maps a key code to an input bit (directional or button).
    private static final int keyToMask(int code) {
        int mask = 0;
        switch (code) {
            case -1:
            case 1:
            case KEY_NUM2:
                mask = 4;
                break;

            case -2:
            case 2:
            case KEY_NUM8:
                mask = 256;
                break;

            case -3:
            case 3:
            case KEY_NUM4:
                mask = 16;
                break;

            case -4:
            case 4:
            case KEY_NUM6:
                mask = 64;
                break;

            case -5:
            case 5:
            case KEY_NUM5:
                mask = 32;
                break;

            case -6:
            case 6:
                mask = 4096;
                break;

            case -7:
            case 7:
                mask = 8192;
                break;

            case KEY_NUM0:
                mask = 1;
                break;

            case KEY_NUM1:
                mask = 2;
                break;

            case KEY_NUM3:
                mask = 8;
                break;

            case KEY_NUM7:
                mask = 128;
                break;

            case KEY_NUM9:
                mask = 512;
                break;

            case KEY_STAR:
                mask = 1024;
                break;

            case KEY_POUND:
                mask = 2048;
                break;
        }
        return mask;
    }

    public final void keyPressed(int keyCode) {
        if (frameCountdown > 0L) {
            return;
        }
        pressedKeys = keyToMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        // A key whose bit is in buttonMask is cleared from the held mask on release. Any other key
        // is recorded in releasedKeys, and only on release.
        if ((buttonMask & mask) != 0) {
            pressedKeys &= ~mask;
        } else {
            releasedKeys |= mask;
        }
    }

    // Resets input state; key presses are ignored while the countdown is positive.
    private static void setInputLock(long frames) {
        // The held, pressed and new-key masks are cleared too, so keys held during the lock are
        // forgotten; releasedKeys is kept.
        frameCountdown = frames;
        keyStates = buttonMask = pressedKeys = 0;
    }

    // Draws a region of an image at the given position, mirrored or rotated by the transform.
    public static final void drawFlipped(Image img, int srcX, int srcY, int width, int height, int dstX, int dstY, int transform) {
        // The flip and rotate cases transform the whole image, so the source offset is mirrored
        // inside the image to keep the same region under the clip. For example, width 64, srcX 10
        // and region width 16 give srcX 38. 8192, 16384 and 180 are DirectGraphics
        // FLIP_HORIZONTAL, FLIP_VERTICAL and ROTATE_180. The clip stays
        // set to the destination rectangle afterwards.
        switch (transform) {
            case 8192:
                srcX = img.getWidth() - srcX - width;
                break;

            case 16384:
                srcY = img.getHeight() - srcY - height;
                break;

            case 180:
                srcX = img.getWidth() - srcX - width;
                srcY = img.getHeight() - srcY - height;
                break;
        }
        graphics.setClip(dstX, dstY, width, height);
        if (transform != 0) {
            directGraphics.drawImage(img, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT, transform);
        } else {
            graphics.drawImage(img, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void setIdAt(int id, int index) {
        idTable[index] = id;
    }

    private static final int findIdIndex(int id) {
        for (int i = 0; i < idTable.length; i++) {
            if (idTable[i] == id) {
                return i;
            }
        }

        throw new IndexOutOfBoundsException();
    }

    private static Animation loadFrames(String name) {
        Animation animation = new Animation();
        try {
            DataInputStream in = new DataInputStream(
                    "a"
                            .getClass()
                            .getResourceAsStream(
                                    (new StringBuffer())
                                            .append("/")
                                            .append(name)
                                            .append(".sfb")
                                            .toString()));
            in.skip(9L);
            short originX = readShort(in);
            short originY = readShort(in);
            readShort(in);
            readShort(in);
            short idCount = readShort(in);
            int idMap[][] = new int[idCount][2];
            for (int i = 0; i < idCount; i++) {
                idMap[i][0] = in.readByte();
                idMap[i][1] = readInt(in);
            }

            short clipCount = readShort(in);
            short clips[][] = new short[clipCount][4];
            for (int i = 0; i < clipCount; i++) {
                for (int j = 0; j < 4; j++) {
                    clips[i][j] = readShort(in);
                }
            }

            short frameTotal = readShort(in);
            byte frameParts[][] = new byte[frameTotal][];
            short frameInfo[][] = new short[frameTotal][3];
            for (int i = 0; i < frameTotal; i++) {
                short partCount = readShort(in);
                short frameWidth = readShort(in);
                short frameHeight = readShort(in);
                byte parts[] = new byte[partCount * 6];
                for (int j = 0; j < partCount; j++) {
                    parts[j * 6 + 0] = in.readByte();
                    byte imageKey = in.readByte();
                    for (int k = 0; k < idCount; k++) {
                        if (idMap[k][0] == imageKey) {
                            parts[j * 6 + 1] = (byte) findIdIndex(idMap[k][1]);
                        }
                    }

                    parts[j * 6 + 2] = (byte) readShort(in);
                    parts[j * 6 + 3] = (byte) (readShort(in) & 3);
                    parts[j * 6 + 4] = (byte) readShort(in);
                    parts[j * 6 + 5] = (byte) readShort(in);
                }

                frameParts[i] = parts;
                frameInfo[i][0] = partCount;
                frameInfo[i][1] = frameWidth;
                frameInfo[i][2] = frameHeight;
            }

            short animCount = readShort(in);
            short animSteps[][] = new short[animCount][];
            short animInfo[][] = new short[animCount][2];
            for (int i = 0; i < animCount; i++) {
                short stepCount = readShort(in);
                short animFlags = (short) (readShort(in) & 3);
                short steps[] = new short[stepCount * 5];
                for (int j = 0; j < stepCount; j++) {
                    steps[j * 5 + 0] = (short) (readShort(in) - originX);
                    steps[j * 5 + 1] = (short) (readShort(in) - originY);
                    steps[j * 5 + 2] = readShort(in);
                    steps[j * 5 + 3] = (short) (readShort(in) & 3);
                    steps[j * 5 + 4] = readShort(in);
                }

                animSteps[i] = steps;
                animInfo[i][0] = stepCount;
                animInfo[i][1] = animFlags;
            }

            animation.setData(animSteps, animInfo, frameParts, frameInfo, clips);
            in.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return animation;
    }

    /**
     * lineStep is the vertical step per segment, space + 3 pixels. A wrap of 0 selects
     * character wrapping in layoutText, and any other value selects word wrapping.
     */
    private static void setTextLayout(int space, int wrap) {
        lineStep = space + 3;
        wrapMode = wrap;
    }

    private static void setLineSpacing(int space) {
        setTextLayout(space, 0);
    }

    /**
     * page is 1-based and picks one box-full of segments. The segment numbers stored in
     * pageStartSeg are 1-based too, hence the -1. The last box runs to the final segment,
     * segmentCount.
     */
    private static void drawText(Graphics g, int page, int x0, int startY) {
        int x = x0;
        int y = startY;
        char chars[] = text;
        int seg = pageStartSeg[page - 1];
        int lastSeg = page < pageCount ? pageStartSeg[page] - 1 : segmentCount;
        Font font = g.getFont();
        switch (alignMode) {
            case 3:
                do {
                    int start = segStart[seg - 1];
                    int len = segEnd[seg - 1] - start;
                    if (len != 0) {
                        int lineX = x0 + (boxWidth - font.charsWidth(chars, start, len)) / 2;
                        g.drawChars(chars, start, len, lineX, y, Graphics.TOP | Graphics.LEFT);
                    }
                    y += lineStep;
                } while (seg++ < lastSeg);
                return;

            case 4:
                int scrollSeg = pageStartSeg[0];
                int segCount = segmentCount;
                int bottom = startY + boxHeight;
                // scrollPos acts as a scroll counter. It grows by one per call until it passes
                // textHeight + boxHeight, when all the text has left the top, and then restarts at
                // lineStep. The text therefore rises one pixel per frame from the bottom edge.
                scrollPos = scrollPos >= 0 && scrollPos <= textHeight + boxHeight
                        ? ++scrollPos
                        : lineStep;
                y = bottom - scrollPos;
                g.setClip(x0, startY, boxWidth, boxHeight);
                do {
                    int start = segStart[scrollSeg - 1];
                    int len = segEnd[scrollSeg - 1] - start;
                    if (len != 0 && y > startY - lineStep && y < bottom) {
                        g.drawChars(chars, start, len, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                    y += lineStep;
                } while (scrollSeg++ < segCount);
                return;

            case 5:
                g.setClip(x0, startY, boxWidth, boxHeight);
                // The single line moves 2 pixels left per call. Once it has moved its full width
                // (textWidth) past x0, it restarts at half the box width.
                lineOffset = -lineOffset > textWidth ? boxWidth >> 1 : lineOffset - 2;
                x += lineOffset;
                g.drawChars(chars, 0, chars.length, x, y, Graphics.TOP | Graphics.LEFT);
                return;
        }
        do {
            int start = segStart[seg - 1];
            int len = segEnd[seg - 1] - start;
            if (len != 0) {
                g.drawChars(chars, start, len, x, y, Graphics.TOP | Graphics.LEFT);
            }
            y += lineStep;
        } while (seg++ < lastSeg);
    }

    // Checks for punctuation, which is kept on the previous line segment.
    private static boolean isPunctuation(int c) {
        return ",./?;':!\uFF0C\u3002/\uFF1F\uFF1B\uFF1A\uFF01\u201D\u3001"
                .indexOf(c) < 0 ? false : true;
    }

    // Splits the loaded text into line segments and pages that fit the box.
    private static void layoutText(Font font, int alignment, int boxW, int boxH) {
        // Outputs: segStart/segEnd hold the [start, end) range of each segment, and pageStartSeg
        // holds the 1-based first segment of each box-full. segmentCount is the segment count and
        // pageCount the box count. The scratch arrays cap at 100 segments, 30 boxes and 100
        // breaks, and longer text throws ArrayIndexOutOfBoundsException.
        if (text == null) {
            throw new NullPointerException();
        }
        boxWidth = boxW;
        boxHeight = boxH;
        char chars[] = text;
        alignMode = alignment;
        int starts[] = new int[100];
        int ends[] = new int[100];
        int lineStarts[] = new int[30];
        int breaks[] = new int[100];
        int segCount = 0;
        int lines = 0;
        int pos = 0;
        int breakCount = 0;
        int lineWidth = 0;
        int escaped = 0;
        boolean newPage = true;
        boolean atSegmentStart = true;
        int height = boxHeight;
        int length = textLength;
        if (wrapMode == 0) {
            do {
                if (pos >= length) {
                    break;
                }
                starts[segCount++] = pos;
                if (segCount == 1) {
                    atSegmentStart = true;
                }
                int width = font.charWidth(chars[pos]);
                if (!isPunctuation(chars[pos])) {
                    if (height >= boxHeight) {
                        lineStarts[lines++] = segCount;
                        atSegmentStart = true;
                        if (pos == length - 2 && chars[pos] == '\\') {
                            atSegmentStart = false;
                            lines--;
                        }
                        // Each box starts lineStep - 3 pixels down, and every segment adds
                        // lineStep.
                        height = lineStep - 3;
                    }
                    char c;
                    do {
                        if (width >= boxWidth || pos >= length) {
                            break;
                        }
                        if ((c = chars[pos++]) == '\\') {
                            if ((c = chars[pos]) == letterCodes[0]) {
                                pos++;
                                escaped = 1;
                                break;
                            }
                            if (c == letterCodes[1]) {
                                breaks[breakCount++] = lines;
                                if (atSegmentStart && pos != 1) {
                                    starts[segCount - 1] += 2;
                                }
                                if (atSegmentStart && pos != 1) {
                                    pos++;
                                    atSegmentStart = false;
                                } else {
                                    pos++;
                                    escaped = 1;
                                    height = boxHeight;
                                    breaks[breakCount - 1] = lines + 1;
                                    break;
                                }
                                continue;
                            }
                        }
                        atSegmentStart = false;
                        width += font.charWidth(chars[pos < length ? pos : length - 1]);
                    } while (true);
                    ends[segCount - 1] = escaped == 0 ? pos : pos - 2;
                    height += lineStep;
                } else {
                    pos++;
                    if (segCount > 1) {
                        segCount--;
                        ends[segCount - 1] = pos;
                    }
                }
                escaped = 0;
            } while (true);
        } else {
            int wordStart = 0;
            int segmentEnd = 0;
            int wordWidth = 0;
            do {
                if (pos >= length) {
                    break;
                }
                starts[segCount++] = wordStart;
                if (height >= boxHeight) {
                    lineStarts[lines++] = segCount;
                    height = lineStep - 3;
                    if (newPage) {
                        breaks[breakCount++] = lines;
                        newPage = false;
                    }
                }
                char c1;
                do {
                    if (pos >= length) {
                        break;
                    }
                    if ((c1 = chars[pos++]) == '\\') {
                        if ((c1 = chars[pos]) == letterCodes[0]) {
                            pos++;
                            escaped = 1;
                            wordStart = pos;
                            segmentEnd = pos - 2;
                            lineWidth = 0;
                            wordWidth = 0;
                            break;
                        }
                        if (c1 == letterCodes[1]) {
                            pos++;
                            height = boxHeight;
                            escaped = 1;
                            newPage = true;
                            wordStart = pos;
                            segmentEnd = pos - 2;
                            lineWidth = 0;
                            wordWidth = 0;
                            break;
                        }
                    } else if (c1 == ' ' || pos >= length) {
                        if (lineWidth + wordWidth > boxWidth) {
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            pos--;
                            break;
                        }
                        lineWidth += wordWidth;
                        wordWidth = 0;
                        wordStart = pos;
                        segmentEnd = pos - 1;
                    }
                    wordWidth += font.charWidth(chars[pos < length ? pos : length - 1]);
                } while (true);
                if (pos >= length && escaped == 0) {
                    segmentEnd = length;
                }
                escaped = 0;
                ends[segCount - 1] = segmentEnd;
                height += lineStep;
            } while (true);
        }
        segStart = new int[segCount];
        System.arraycopy(starts, 0, segStart, 0, segCount);
        segEnd = new int[segCount];
        System.arraycopy(ends, 0, segEnd, 0, segCount);
        pageStartSeg = new int[lines];
        System.arraycopy(lineStarts, 0, pageStartSeg, 0, lines);
        breakPos = new int[breakCount];
        System.arraycopy(breaks, 0, breakPos, 0, breakCount);
        segmentCount = segCount;
        pageCount = lines;
        textHeight = lineStep * segCount + 10;
        if (alignment == 5) {
            textWidth = font.charsWidth(chars, 0, chars.length);
            lineOffset = boxW >> 1;
        }
    }

    // Loads resource text and lays it out with no tag.
    private static void loadText(String resource, int tagType, Font font, int alignment, int boxW, int boxH) {
        readTextResource(resource, tagType, null);
        layoutText(font, alignment, boxW, boxH);
    }

    // Loads resource text and lays it out using the given tag.
    private static void loadTextWithTag(String resource, int tagType, String tag, Font font, int alignment, int boxW, int boxH) {
        readTextResource(resource, tagType, tag);
        layoutText(font, alignment, boxW, boxH);
    }

    // Reads tagged text content from a resource file into the text buffer.
    private static void readTextResource(String resource, int tagType, String tag) {
        try {
            DataInputStream in = new DataInputStream(
                    "a".getClass().getResourceAsStream(resource));
            int tagLength = labelChars[tagType].length;
            char tagName[];
            if (tagType == 5) {
                int prefixLength = tagLength;
                tagName = new char[tagLength += tag.length()];
                System.arraycopy(labelChars[tagType], 0, tagName, 0, prefixLength);
                char suffix[] = tag.toCharArray();
                System.arraycopy(suffix, 0, tagName, prefixLength, suffix.length);
            } else {
                tagName = new char[tagLength];
                System.arraycopy(labelChars[tagType], 0, tagName, 0, tagLength);
            }
            char closing[] = new char[10];
            char content[] = new char[1024];
            int closingLength = 0;
            int count = 0;
            boolean inside = false;
            boolean finished = false;
            boolean started = false;
            // The first character of the file is skipped.
            readChar(in);
            try {
                while (true) {
                    char c;
                    if ((c = readChar(in)) != '\n' && c != '\r') {
                        if (c == '<') {
                            if ((c = readChar(in)) == '/') {
                                do {
                                    closing[closingLength++] = readChar(in);
                                } while (closing[closingLength - 1] != '>');
                                if (--closingLength == tagLength) {
                                    for (int i = 0; i < closingLength; i++) {
                                        if (closing[i] != tagName[i]) {
                                            closingLength = 0;
                                            break;
                                        }
                                    }

                                    if (closingLength != 0) {
                                        if (inside) {
                                            finished = true;
                                        } else {
                                            inside = true;
                                        }
                                    }
                                }
                                closingLength = 0;
                            }
                        } else if (inside) {
                            started = true;
                        }
                        if (inside && started) {
                            if (finished) {
                                break;
                            }
                            content[count++] = c;
                        }
                    }
                }
            } catch (EOFException e) {
                // end of the resource ends the text
            }
            in.close();
            text = null;
            textLength = count;
            text = new char[textLength];
            System.arraycopy(content, 0, text, 0, textLength);
            System.gc();
            return;
        } catch (IOException e) {
            throw new IllegalArgumentException();
        }
    }

    private static short readShort(DataInputStream in) throws IOException {
        int i = in.read();
        int j = in.read();
        if ((i | j) < 0) {
            throw new EOFException();
        } else {
            return (short) ((j << 8) + (i << 0));
        }
    }

    private static int readInt(DataInputStream in) throws IOException {
        int i = in.read();
        int j = in.read();
        int k = in.read();
        int l = in.read();
        if ((i | j | k | l) < 0) {
            throw new EOFException();
        } else {
            return (l << 24) + (k << 16) + (j << 8) + (i << 0);
        }
    }

    private static char readChar(DataInputStream in) throws IOException {
        int i = in.read();
        int j = in.read();
        if ((i | j) < 0) {
            throw new EOFException();
        } else {
            return (char) ((j << 8) + (i << 0));
        }
    }

    // Runs the current step of loading a level and draws the loading screen.
    private void runLoadStep(int idx) {
        // Each call runs one loading step chosen by levelLoadStep. The step advances while
        // levelLoading is true, and step 10 clears it, so the sequence stops there.
        // The background is centered on the 176x208 screen.
        clearScreen(0, 0);
        graphics.drawImage(background, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        drawGauge();
        switch (levelLoadStep) {
            case 1:
                clearEntities();
                break;

            case 2:
                loadLevel(idx);
                break;

            case 5:
                loadLevelObjects(idx);
                break;

            case 6:
                loadScenery(idx);
                break;

            case 10:
                levelLoading = false;
                break;
        }
        if (levelLoading) {
            levelLoadStep++;
        }
    }

    // Draws the gauge filled in proportion to the current step, blinking while it runs out.
    private static void drawGauge() {
        // The fill is levelLoadStep tenths of the gauge height, rising from y 188 at the gauge's
        // bottom edge; height 50 at step 4 fills 20 pixels. After levelLoading clears, tick
        // counts to 17 and ends the animation. The gauge is hidden at frames 3, 6 and 9, which
        // makes it blink.
        if (gaugeShown) {
            if (!levelLoading) {
                tick++;
                if (tick >= 17) {
                    tick = 0;
                    gaugeShown = false;
                }
            }
            if (tick < 1 || tick % 3 != 0 && tick < 10 || tick > 9) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0xffffff);
                graphics.fillRect(176 - gaugeImage.getWidth() - 10, 208 - gaugeImage.getHeight() - 20,
                        gaugeImage.getWidth(), gaugeImage.getHeight());
                graphics.setColor(255, 174, 74);
                graphics.fillRect(176 - gaugeImage.getWidth() - 10,
                        188 - levelLoadStep * gaugeImage.getHeight() / 10,
                        gaugeImage.getWidth(), levelLoadStep * gaugeImage.getHeight() / 10);
                graphics.drawImage(gaugeImage, 176 - gaugeImage.getWidth() - 10, 208 - gaugeImage.getHeight()
                        - 20, 0);
            }
        }
    }

    // Clears all active entity lists before loading a stage.
    private static final void clearEntities() {
        specialSprites.removeAllElements();
        trackSprites.removeAllElements();
        tileSprites.removeAllElements();
        cars.removeAllElements();
        if (backgroundImage != null) {
            backgroundImage = null;
        }
        if (cloudImage != null) {
            cloudImage = null;
        }
        playTicks = 0;
    }

    private final void loadScenery(int idx) {
        loadBackground(idx);
        // The cars start one tile above the last track piece.
        if (trackSprites != null && trackSprites.size() != 0) {
            addCars(((Character) trackSprites.lastElement()).getTileX(),
                    ((Character) trackSprites.lastElement()).getTileY() - 1);
        }
        loadTitleImage(idx);
    }

    // Loads map data for the selected level index; index 21 picks one of the maps at random.
    private final void loadLevel(int idx) {
        // Tiles are 16 pixels, so 15 rows give a mapPixelHeight of 240. Width is taken from row 1, so
        // the map needs at least two rows of equal length.
        if (map != null) {
            map = null;
        }
        map = idx != 21
                ? loadTileMap((new StringBuffer())
                        .append("/")
                        .append(idx)
                        .append(".ini")
                        .toString())
                : loadTileMap((new StringBuffer())
                        .append("/")
                        .append(Math.abs(random.nextInt()) % 21)
                        .append(".ini")
                        .toString());
        mapRows = map.length;
        mapColumns = map[1].length;
        mapPixelHeight = mapRows * 16;
        mapPixelWidth = mapColumns * 16;
    }

    private static Image loadImage(String name) {
        try {
            return Image.createImage((new StringBuffer())
                    .append("/")
                    .append(name)
                    .append(".png")
                    .toString());
        } catch (Exception e) {
            System.out.println("1111");
        }
        return null;
    }

    private static int hash(String name) {
        int h = 0;
        for (int i = 0; i < name.length(); i++) {
            int c = name.charAt(i);
            h = (h << 5) + h + (c & 0xFFFF);
        }
        return h;
    }

    private static String[] imageNameList() {
        return new String[] {
            "chengxiang", "yangjian", "baodai", "ditu", "texiao", "tielong", "yangjian2"
        };
    }

    private void loadSheets() {
        this.chengxiangSheet = loadFrames("chengxiang");
        this.enemySprite = loadFrames("yangjian");
        this.baodaiSheet = loadFrames("baodai");
        this.dituSheet = loadFrames("ditu");
        effectSheet = loadFrames("texiao");
        this.cageSheet = loadFrames("tielong");

        int i;
        icons = new Animation[6];
        for (i = 0; i < icons.length; i += 1) {
            // effectSheet must be assigned before these copies are taken.
            icons[i] = effectSheet.copy();
        }
        tipSprites[0] = this.chengxiangSheet.copy();
        tipSprites[1] = this.enemySprite.copy();
        tipSprites[2] = this.dituSheet.copy();
        tipSprites[3] = effectSheet.copy();
        tipSprites[4] = this.cageSheet.copy();
        stageIcon = effectSheet.copy();
    }

    private final void loadLevelObjects(int level) {
        imageNames = imageNameList();
        images = new Image[imageNames.length];
        idTable = new int[imageNames.length];

        int i;
        // 加载游戏图片
        for (i = 0; i < imageNames.length; i += 1) {
            images[i] = loadImage(imageNames[i]);
            setIdAt(hash(imageNames[i]), i);
        }
        loadSheets(); // 加载动态元素图片

        // create objects from the map grid
        for (i = 0; i < mapRows; i++) {
            // row
            for (int j = 0; j < mapColumns; j++) {
                short cell;
                // map is indexed [row][column] and must be at least mapRows by mapColumns. j becomes
                // the tile x and i the tile y. Codes not listed, including 0, create nothing.
                switch (cell = this.map[i][j]) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        addTileSprite(j, i, cell, 0);
                        break;
                    case 18:
                    case 22:
                        addSpecialSprite(j, i, cell, 0);
                        break;
                    case 19:
                        addTrackSprite(j, i);
                        break;
                    case 20:
                        // 游戏玩家
                        this.player = new Character();
                        // spawnTileX and spawnTileY receive the player's tile column and row here.
                        // If several cells hold 20, the last one scanned wins
                        // and the camera follows it.
                        spawnTileX = j;
                        spawnTileY = i;
                        this.cameraPos = computeScroll(this.spawnTileX, this.spawnTileY);
                        cameraX = this.cameraPos[0];
                        cameraY = this.cameraPos[1];
                        this.player.spawn(this.spawnTileX, this.spawnTileY, 0, this.chengxiangSheet.copy(), 4);
                        for (int step = 0; step < 8; step++) {
                            // move drawY up until drawY % 8 == 1
                            if (this.player.drawY % 8 != 1) this.player.drawY -= 1;
                        }
                        break;
                    case 21:
                        if (level != 21) {
                            addSpecialSprite(j, i, cell, 0);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void addSpecialSprite(int tileX, int tileY, int type, int param) {
        Character sprite;
        Vector target;
        switch(type) {
        case 18:
            (sprite = new Character()).spawn(tileX, tileY, 4, effectSheet.copy(), 6);
            sprite.kind = param;
            sprite.facingLeft = true;
            target = specialSprites;
            break;
        case 21:
            (sprite = new Character()).spawn(tileX, tileY, 5, effectSheet.copy(), 6);
            sprite.kind = 0;
            target = specialSprites;
            break;
        case 22:
            (sprite = new Character()).spawn(tileX, tileY, 6, this.enemySprite.copy(), 4);
            sprite.kind = 0;
            sprite.variant = param;
            sprite.facingLeft = param % 2 == 1;
            target = specialSprites;
            break;
        case 23:
            (sprite = new Character()).spawn(tileX, tileY, 7, this.cageSheet.copy(), 6);
            sprite.kind = 0;
            target = specialSprites;
            break;
        default:
            return;
        }
        target.addElement(sprite);
    }

    private void addTileSprite(int tileX, int tileY, int type, int param) {
        Character tile = new Character();

        int baseY;
        int offset;
        l1: switch(type) {
        case 1:
            tile.kind = 0;
            tile.spawn(tileX, tileY, 2, this.dituSheet, 6);
            break;
        case 2:
            tile.kind = 1;
            tile.spawn(tileX, tileY, 2, this.dituSheet.copy(), 6);
            break;
        case 3:
        case 4:
            tile.kind = 2;
            tile.spawn(tileX, tileY, 2, this.dituSheet, 6);
            tile.variant = type == 3 ? 0 : 1;
            break;
        case 5:
        case 6:
            tile.kind = 3;
            tile.spawn(tileX, tileY, 2, this.dituSheet, 6);
            tile.variant = type == 5 ? 0 : 1;
            break;
        case 7:
        case 8:
            tile.kind = 4;
            tile.spawn(tileX, tileY, 2, this.dituSheet.copy(), 6);
            tile.variant = type == 7 ? 0 : 1;
            break;
        case 9:
        case 10:
            tile.kind = 5;
            tile.spawn(tileX, tileY, 2, this.dituSheet.copy(), 6);
            tile.variant = type == 9 ? 0 : 1;
            break;
        case 11:
        case 12:
            tile.kind = 6;
            tile.body = effectSheet.copy();
            tile.spawn(tileX, tileY, 2, this.dituSheet.copy(), 6);
            tile.variant = type == 11 ? 0 : 1;
            int oldY = tile.drawY;
            offset = type == 11 ? 3 : 16;
            tile.drawY = oldY + offset;
            break;
        case 14:
            // position is shifted along the direction given by tick
            tile.kind = 7;
            tile.spawn(tileX, tileY, 2, this.dituSheet.copy(), param);
            tile.tick = (param > 1310 ? param - 1700 : param - 1300) * 4;
            tile.clockwise = tile.direction <= 1310;
            if (tile.clockwise) {
                switch(tile.tick) {
                case 0:
                    tile.drawX += tile.speed * 6 * Character.sinTable[tile.tick] / 1024 + 6;
                    tile.drawY -= tile.speed * 6 * Character.cosTable[tile.tick] / 1024 - 6;
                    break;
                case 4:
                    tile.drawX += tile.speed * 6 * Character.sinTable[tile.tick] / 1024 + 3;
                    tile.drawY -= tile.speed * 6 * Character.cosTable[tile.tick] / 1024 - 6;
                    break;
                case 8:
                    tile.drawX += tile.speed * 6 * Character.sinTable[tile.tick] / 1024 - 3;
                    tile.drawY -= tile.speed * 6 * Character.cosTable[tile.tick] / 1024 - 6;
                    break;
                case 12:
                    tile.drawX += tile.speed * 6 * Character.sinTable[tile.tick] / 1024 - 5;
                    tile.drawY -= tile.speed * 6 * Character.cosTable[tile.tick] / 1024 - 5;
                    break;
                case 16:
                    tile.drawX += tile.speed * 6 * Character.sinTable[tile.tick] / 1024 - 5;
                    tile.drawY -= tile.speed * 6 * Character.cosTable[tile.tick] / 1024 + 2;
                    break;
                case 20:
                    tile.drawX += tile.speed * 6 * Character.sinTable[tile.tick] / 1024 - 5;
                    tile.drawY -= tile.speed * 6 * Character.cosTable[tile.tick] / 1024 + 8;
                    break;
                case 24:
                    tile.drawX += tile.speed * 6 * Character.sinTable[tile.tick] / 1024;
                    tile.drawY -= tile.speed * 6 * Character.cosTable[tile.tick] / 1024 + 8;
                    break;
                case 28:
                    tile.drawX += tile.speed * 6 * Character.sinTable[tile.tick] / 1024 + 5;
                    tile.drawY -= tile.speed * 6 * Character.cosTable[tile.tick] / 1024 + 8;
                    break;
                case 32:
                    tile.drawX += tile.speed * 6 * Character.sinTable[tile.tick] / 1024 + 5;
                    tile.drawY -= tile.speed * 6 * Character.cosTable[tile.tick] / 1024 + 3;
                    break;
                default:
                    // A tick outside 0 to 32 in steps of 4 leaves the tile where spawn put it. The
                    // tile is still added to tileSprites.
                    break l1;
                }

                break;
            }

            switch(tile.tick) {
            case 0:
                tile.drawX -= tile.speed * 6 * Character.cosTable[tile.tick] / 1024 - 6;
                baseY = tile.drawY + tile.speed * 6 * Character.sinTable[tile.tick] / 1024;
                offset = 6;
                break;
            case 4:
                tile.drawX -= tile.speed * 6 * Character.cosTable[tile.tick] / 1024 - 6;
                baseY = tile.drawY + tile.speed * 6 * Character.sinTable[tile.tick] / 1024;
                offset = 0;
                break;
            case 8:
                tile.drawX -= tile.speed * 6 * Character.cosTable[tile.tick] / 1024 - 6;
                baseY = tile.drawY + tile.speed * 6 * Character.sinTable[tile.tick] / 1024;
                offset = -6;
                break;
            case 12:
                tile.drawX -= tile.speed * 6 * Character.cosTable[tile.tick] / 1024 - 3;
                baseY = tile.drawY + tile.speed * 6 * Character.sinTable[tile.tick] / 1024;
                offset = -6;
                break;
            case 16:
                tile.drawX -= tile.speed * 6 * Character.cosTable[tile.tick] / 1024 + 3;
                baseY = tile.drawY + tile.speed * 6 * Character.sinTable[tile.tick] / 1024;
                offset = -6;
                break;
            case 20:
                tile.drawX -= tile.speed * 6 * Character.cosTable[tile.tick] / 1024 + 6;
                baseY = tile.drawY + tile.speed * 6 * Character.sinTable[tile.tick] / 1024;
                offset = -6;
                break;
            case 24:
                tile.drawX -= tile.speed * 6 * Character.cosTable[tile.tick] / 1024 + 6;
                baseY = tile.drawY + tile.speed * 6 * Character.sinTable[tile.tick] / 1024;
                offset = 0;
                break;
            case 28:
                tile.drawX -= tile.speed * 6 * Character.cosTable[tile.tick] / 1024 + 6;
                baseY = tile.drawY + tile.speed * 6 * Character.sinTable[tile.tick] / 1024;
                offset = 6;
                break;
            case 32:
                tile.drawX -= tile.speed * 6 * Character.cosTable[tile.tick] / 1024;
                baseY = tile.drawY + tile.speed * 6 * Character.sinTable[tile.tick] / 1024;
                offset = 6;
                break;
            default:
                break l1;
            }

            tile.drawY = baseY + offset;
            break;
        case 15:
        case 16:
            tile.kind = 8;
            tile.spawn(tileX, tileY, 2, this.dituSheet.copy(), 6);
            tile.variant = type == 15 ? 0 : 1;
            break;
        default:
            break;
        }

        tileSprites.addElement(tile);
    }

    private void addTrackSprite(int tileX, int tileY) {
        Character spike;
        (spike = new Character()).spawn(tileX, tileY, 3, this.dituSheet.copy(), 6);
        trackSprites.addElement(spike);
    }

    private void addCars(int tileX, int tileY) {
        for (int i = 0; i < carCount; ++i) {
            Character ring;
            (ring = new Character()).spawn(tileX, tileY, 1, this.baodaiSheet.copy(), 6);
            ring.frameIndex = i;
            ring.direction = 4;
            ring.drawX += ring.width * ring.frameIndex;
            ring.drawY -= 11;
            ring.body = this.baodaiSheet.copy();
            ring.shadow = effectSheet.copy();
            cars.addElement(ring);
        }

    }

    // 相机应以水平和垂直方式居中直到达到边缘
    private static int[] computeScroll(int tileX, int tileY) {
        int pixelX = tileX * 16;
        int pixelY = tileY * 16;
        int[] result = new int[2];
        result[0] = pixelX <= 88 ? 0 :
                (pixelX > 88 && pixelX < mapPixelWidth - 88 ? pixelX - 88 :
                        mapPixelWidth - 176);
        // The middle case subtracts an extra 16 beyond the 104 half-height. For example, tileY 10
        // (160 px) gives 40. Near the bottom the result is mapPixelHeight-208.
        result[1] = pixelY <= 104 ? 0 :
                (pixelY > 104 && pixelY < mapPixelHeight - 104 ? pixelY - 104 - 16 :
                        mapPixelHeight - 208);
        return result;
    }

    // 清除屏幕上的背景颜色级别
    private static void clearScreen(int backgroundColor, int drawColor) {
        graphics.setColor(backgroundColor);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(drawColor);
    }

    private static short[][] loadTileMap(String path) {
        short[][] tiles = null;
        StringBuffer buffer = new StringBuffer();

        try {
            short rowCount;
            short colCount;
            DataInputStream input;
            // skip the 2-byte header before the text
            (input = new DataInputStream("v".getClass().getResourceAsStream(path))).skip(2L);
            rowCount = readNumber(buffer, input);
            colCount = readNumber(buffer, input);
            tiles = new short[rowCount][colCount];

            // 读取每个格子的值
            for (int row = 0; row < rowCount; ++row) {
                for (int col = 0; col < colCount; ++col) {
                    tiles[row][col] = readNumber(buffer, input);
                }
            }
            input.close();
            return tiles;
        } catch (IOException e) {
        }
        // Reached only when skip or close fails, because readNumber swallows its own read errors.
        // After a failed skip tiles is still null.
        return tiles;
    }

    // 读取一个以逗号或回车结尾的数字
    private static short readNumber(StringBuffer buffer, DataInputStream input) {
        buffer.delete(0, buffer.length());
        char character = 0;

        try {
            // 除了逗号和回车之外的所有字符
            // 遇到 \r 时跳过其后的 \n
            while ((character = (char)readMapChar(input)) != '\r' && character != ',') {
                buffer.append(character);
            }
            if (character == '\r') {
                input.skip(2L);
            }
        } catch (Exception e) {
        }
        // Convert string to short
        return Short.parseShort(buffer.toString());
    }

    // reads one little-endian 16-bit character
    private static short readMapChar(DataInputStream input) throws EOFException, IOException {
        int low = input.read();
        int high = input.read();
        if (low != -1 && high != -1) {
            return (short) (low & 0xFF | high << 8 & 0xFF00);
        } else {
            throw new EOFException();
        }
    }

    private static boolean collidesAt(Character actor, int x, int y, int w, int h) {
        int left1 = 0;
        int top1 = 0;
        int right1 = 0;
        int bottom1 = 0;
        int left2 = 0;
        int top2 = 0;
        int right2 = 0;
        int bottom2 = 0;
        left1 = actor.drawX - actor.width / 2;
        top1 = actor.drawY - actor.height;
        right1 = actor.drawX + actor.width / 2;
        bottom1 = actor.drawY;
        left2 = x - w / 2;
        top2 = y - h;
        right2 = x + w / 2;
        bottom2 = y;
        return rectOverlap(left1, top1, right1, bottom1, left2, top2, right2, bottom2);
    }

    private static boolean collides(Character first, Character second) {
        int left1 = 0;
        int top1 = 0;
        int right1 = 0;
        int bottom1 = 0;
        int left2 = 0;
        int top2 = 0;
        int right2 = 0;
        int bottom2 = 0;
        left1 = first.drawX - first.width / 2;
        top1 = first.drawY - first.height;
        right1 = first.drawX + first.width / 2;
        bottom1 = first.drawY;
        left2 = second.drawX - second.width / 2;
        top2 = second.drawY - second.height;
        right2 = second.drawX + second.width / 2;
        bottom2 = second.drawY;
        return rectOverlap(left1, top1, right1, bottom1, left2, top2, right2, bottom2);
    }

    // the first actor is in screen coordinates and gets shifted by cameraX
    private static boolean collidesWithScroll(Character first, Character second) {
        int left1 = 0;
        int top1 = 0;
        int right1 = 0;
        int bottom1 = 0;
        int left2 = 0;
        int top2 = 0;
        int right2 = 0;
        int bottom2 = 0;
        left1 = first.drawX - first.width / 2 + cameraX;
        top1 = first.drawY - first.height;
        right1 = first.drawX + first.width / 2 + cameraX;
        bottom1 = first.drawY;
        left2 = second.drawX - second.width / 2;
        top2 = second.drawY - second.height;
        right2 = second.drawX + second.width / 2;
        bottom2 = second.drawY;
        return rectOverlap(left1, top1, right1, bottom1, left2, top2, right2, bottom2);
    }

    // true when the rectangles (left, top, right, bottom) overlap
    private static boolean rectOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        return left2 < right1 && top2 < bottom1 && right2 > left1 && bottom2 > top1;
    }

    private static int sin(int angle) {
        if (angle < 0) return -sin(-angle);
        else {
            angle = (angle + 360) % 360;
            // sineTable is read at indices 0 through 90 (angle 90 reaches index 90 through
            // 180-angle), so it needs at least 91 entries. Angles past 360 wrap: 450 reads index
            // 90.
            if (angle < 90)  return sineTable[angle];
            else if (angle < 180) return sineTable[180 - angle];
            else if (angle < 270) return -sineTable[angle - 180];
            else return -sineTable[360 - angle];
        }
    }

    // 按正弦波逐行水平偏移绘制图像
    private static void drawWave(Image image, int x, int y, int sliceWidth, int amplitude, int wavelength, int phase) {
        int sliceX = image.getWidth() - sliceWidth >> 1;

        for (int line = 0; line < titleImage.getHeight(); ++line) {
            drawFlipped(image, sliceX, line, sliceWidth, 1, x + sliceX + (amplitude * sin((line - phase) * 360 / wavelength) >> 8), y + line, 0);
        }
    }

    private static void loadTitleImage(int level) {
        // 按关卡选择图片 0-6,7-13,14-20
        if (level < 7) titleImage = loadImage("zizi1");
        if (level >= 7 && level < 14) titleImage = loadImage("zizi2");
        if (level >= 14 && level <= 20) titleImage = loadImage("zizi3");
        // On level 21 the image comes from backgroundIndex: index 2 loads zizi3. A level above 21
        // leaves titleImage unchanged.
        if (level == 21) titleImage = loadImage("zizi" + String.valueOf(backgroundIndex + 1));
        waveAmplitude = 45;
        // waveLength is the wavelength given to drawWave, wavePhase the starting phase, and
        // waveSliceWidth the starting slice width.
        waveLength = titleImage.getHeight() * 3 / 4;
        wavePhase = titleImage.getHeight();
        waveSliceWidth = 2;
        waveShown = true;
        titleFrame = 0;
        titleX = 0;
        titleY = 0;
        return;
    }

    /**
     * A frame-driven sequence with titleFrame as its counter. Phase one: the centre slice widens
     * by 6 pixels per frame until it covers the image, then the amplitude drops by 4 per frame (45
     * to -3 takes 12 frames) and waveShown turns false. Phase two: 31 frames of the fixed 26x90
     * draw. Phase three: waveShown is back on, and the wave drifts up one pixel per frame while
     * titleFrame counts from 31 to 130, ending 99 pixels up. After that, every call returns at
     * once.
     */
    private static void updateTitleWave() {
        if (titleFrame >= 130) return;
        if (waveShown && titleFrame >= 30) {
            ++titleFrame;
            titleY--;
        }
        if (waveShown) {
            drawWave(titleImage, titleX, titleY, waveSliceWidth, waveAmplitude, waveLength, wavePhase);
            if (waveSliceWidth < titleImage.getWidth()) waveSliceWidth += 6;
            else if (waveAmplitude > 0) {
                waveAmplitude -= 4;
                if (waveAmplitude <= 0) waveShown = false;
            }
            ++wavePhase;
            return;
        }
        if (titleFrame == 30) waveShown = true;
        ++titleFrame;
        drawFlipped(titleImage, 0, 0, 26, 90, 0, 0, 0);
    }

	/* 声音设置界面 */
	private void drawSoundMenu() {
		clearScreen(0, 0);
		graphics.drawImage(background, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
		drawScreenFrame();
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(253, 229, 189);
		graphics.drawString(strings[soundOn ? 3 : 4], 88, (208 - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		drawSoftKeyLabel();
		if ((keyStates & 0x2000) != 0) {
			gameState = fromPause ? 14 : 2;
			fromPause = false;
		}
		// Either key flips the setting, and toggleMusic applies it at once.
		if ((keyStates & 0x1000) != 0 || (keyStates & 0x20) != 0) {
			soundOn = !soundOn;
			toggleMusic(soundOn);
		}
	}

	/* 右下角软键文字 */
	private static void drawSoftKeyLabel() {
		graphics.setClip(0, 0, 176, 208);
		graphics.drawString(strings[5], 176 - font.stringWidth(strings[5]) - 5, 208 - font.getHeight() - 3, 0);
	}

	private static void drawFrame(int x, int y, int width, int height) {
		for (int i = 0; i <= width / 6 - 1; i++) {
			drawFlipped(frameImage, 13, 0, 6, 6, x + i * 6, y, 0);
			drawFlipped(frameImage, 13, 30, 6, 6, x + i * 6, y + height - 6, 0);
		}
		for (int i = 0; i <= height / 6 - 1; i++) {
			drawFlipped(frameImage, 0, 13, 6, 6, x, y + i * 6, 0);
			drawFlipped(frameImage, 30, 13, 6, 6, width - 6, y + i * 6, 0);
		}
		drawFlipped(frameImage, 0, 0, 9, 9, x, y, 0);
		drawFlipped(frameImage, 27, 0, 9, 9, x + width - 9, y, 0);
		drawFlipped(frameImage, 0, 27, 9, 9, x, y + height - 9, 0);
		drawFlipped(frameImage, 27, 27, 9, 9, x + width - 9, y + height - 9, 0);
	}

	/* 全屏边框 */
	private static void drawScreenFrame() {
		for (int i = 0; i <= 31; i++) {
			drawFlipped(frameImage, 13, 0, 6, 6, 0 + i * 6, 0, 0);
			drawFlipped(frameImage, 13, 30, 6, 6, 0 + i * 6, 202, 0);
		}
		for (int i = 0; i <= 36; i++) {
			drawFlipped(frameImage, 0, 13, 6, 6, 0, 0 + i * 6, 0);
			drawFlipped(frameImage, 30, 13, 6, 6, 170, 0 + i * 6, 0);
		}
		drawFlipped(frameImage, 0, 0, 9, 9, 0, 0, 0);
		drawFlipped(frameImage, 27, 0, 9, 9, 167, 0, 0);
		drawFlipped(frameImage, 0, 27, 9, 9, 0, 199, 0);
		drawFlipped(frameImage, 27, 27, 9, 9, 167, 199, 0);
	}

	/* 屏幕居中的边框，大小以6像素为单位 */
	private static void drawCenteredFrame(int columns, int rows) {
		int left = (176 - (columns + 1) * 6) / 2;
		int top = (208 - (rows + 1) * 6) / 2;
		for (int i = 0; i <= columns; i++) {
			drawFlipped(frameImage, 13, 0, 6, 6, left + i * 6, top, 0);
			drawFlipped(frameImage, 13, 30, 6, 6, left + i * 6, top + rows * 6, 0);
		}
		for (int i = 0; i <= rows; i++) {
			drawFlipped(frameImage, 0, 13, 6, 6, left, top + i * 6, 0);
			drawFlipped(frameImage, 30, 13, 6, 6, left + columns * 6, top + i * 6, 0);
		}
		drawFlipped(frameImage, 0, 0, 9, 9, left, top, 0);
		drawFlipped(frameImage, 27, 0, 9, 9, left + (columns + 1) * 6 - 9, top, 0);
		drawFlipped(frameImage, 0, 27, 9, 9, left, top + (rows + 1) * 6 - 9, 0);
		drawFlipped(frameImage, 27, 27, 9, 9, left + (columns + 1) * 6 - 9, top + (rows + 1) * 6 - 9, 0);
	}

	/* 加载关卡背景，第21关随机选择 */
	private static void loadBackground(int stage) {
		if (stage != 21) {
			try {
				backgroundImage = Image.createImage(BACKGROUND_FILES[stage / 7]);
				cloudImage = Image.createImage(BACKGROUND_FILES[3]);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		try {
			backgroundIndex = Math.abs(random.nextInt()) % 3;
			backgroundImage = Image.createImage(BACKGROUND_FILES[backgroundIndex]);
			cloudImage = Image.createImage(BACKGROUND_FILES[3]);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void drawBackground() {
		if (backgroundImage != null) {
			graphics.drawImage(backgroundImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/* 滚动的云层 */
	private static void drawClouds() {
		if (cloudImage != null) {
			graphics.setClip(0, 0, 176, 208);
			// Java's % keeps the sign, so this x lies between -255 and 0. A second copy 256 pixels
			// to the right fills the gap. With playTicks 300 the copies sit at -44 and 212.
			graphics.drawImage(cloudImage, -playTicks % 256, 35, 0);
			graphics.drawImage(cloudImage, -playTicks % 256 + 256, 35, 0);
		}
	}

	/* 根据关卡和玩家位置触发教学提示 */
	private void checkTips() {
		if (!tipsEnabled) {
			return;
		}
		switch (level) {
		case 1:
			if (!tipShown[0]) {
				tipIndex = 0;
				tipShown[0] = true;
				gameState = -2;
				loadTextWithTag("/word_CXBD.txt", 5, String.valueOf(1), font, 1, 125, 49);
				textPage = 1;
			}
			if (!tipShown[1] && player.drawY - cameraY > 213) {
				tipIndex = 1;
				tipShown[1] = true;
				gameState = -2;
				loadTextWithTag("/word_CXBD.txt", 5, String.valueOf(2), font, 1, 125, 49);
				textPage = 1;
			}
			if (!tipShown[2] && level <= 3 && tipsEnabled && !cutscene && (player.kind == 0 || player.kind == 1)
					&& (player.getTileX() == 76 && player.getTileY() >= 8 && player.getTileY() <= 11
							|| player.getTileX() == 69 && player.getTileY() >= 3 && player.getTileY() <= 7)) {
				tipIndex = 2;
				tipShown[2] = true;
				gameState = -2;
				loadTextWithTag("/word_CXBD.txt", 5, String.valueOf(3), font, 1, 125, 49);
				textPage = 1;
			}
			if (!tipShown[5] && !cutscene && (player.kind == 0 || player.kind == 1) && player.getTileX() == 24
					&& player.getTileY() >= 8 && player.getTileY() <= 12) {
				tipIndex = 5;
				tipShown[5] = true;
				gameState = -2;
				loadTextWithTag("/word_CXBD.txt", 5, String.valueOf(6), font, 1, 125, 49);
				textPage = 1;
			}
			if (!tipShown[8] && !cutscene && (player.kind == 0 || player.kind == 1) && player.getTileX() == 36
					&& player.getTileY() >= 4 && player.getTileY() <= 11) {
				tipIndex = 8;
				tipShown[8] = true;
				gameState = -2;
				loadTextWithTag("/word_CXBD.txt", 5, String.valueOf(9), font, 1, 125, 49);
				textPage = 1;
			}
			break;
		case 7:
			if (!tipShown[7]) {
				tipIndex = 7;
				tipShown[7] = true;
				gameState = -2;
				loadTextWithTag("/word_CXBD.txt", 5, String.valueOf(8), font, 1, 125, 49);
				textPage = 1;
			}
			break;
		default:
			break;
		}
	}

	/* 提示对话框：从底部升起，按键翻页 */
	private void drawTipDialog(Graphics g) {
		dialogTicks++;
		Character.animate = false;
		drawScene();
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(7, 31, 77);
		if (dialogY != 139) {
			dialogY = 208 - dialogTicks * 10;
		}
		if (dialogY < 139) {
			dialogY = 139;
		}
		graphics.fillRect(0, dialogY, 176, 69);
		drawFrame(0, dialogY, 176, 69);
		if (dialogY != 139) {
			dialogY = 208 - dialogTicks * 8;
			return;
		}
		switch (tipIndex) {
		case 0:
			if (dialogTicks % 16 == 0) {
				switch (dialogFrame) {
				case 0:
					dialogFrame = 5;
					break;
				case 1:
					dialogFrame = 0;
					break;
				case 4:
					dialogFrame = 11;
					break;
				case 5:
					dialogFrame = 4;
					break;
				case 6:
					dialogFrame = 1;
					break;
				case 11:
					dialogFrame = 6;
					break;
				default:
					break;
				}
			}
			tipSprites[0].setState(dialogFrame, true);
			tipSprites[0].draw(23, 173 + player.height / 2);
			break;
		case 1:
			drawFlipped(sprites, 63, 29, 42, 22, 2, 154, 0);
			drawNumber(-1, 8, 179, 0);
			drawNumber(Character.livesLeft, 20, 179, 1);
			break;
		case 2:
			tipSprites[3].setState(5, true);
			tipSprites[3].draw(23, 173 + player.height / 2);
			break;
		case 3:
			tipSprites[2].setState(1, false);
			tipSprites[2].draw(23, 173 + player.height / 2);
			break;
		case 4:
			if (dialogTicks % 16 == 0) {
				switch (dialogFrame) {
				case 0:
					dialogFrame = 6;
					break;
				case 6:
					dialogFrame = 7;
					break;
				case 7:
					dialogFrame = 13;
					break;
				case 8:
					dialogFrame = 15;
					break;
				case 13:
					dialogFrame = 8;
					break;
				case 15:
					dialogFrame = 0;
					break;
				default:
					break;
				}
			}
			tipSprites[1].setState(dialogFrame, true);
			tipSprites[1].draw(23, 193);
			break;
		case 5:
			if (dialogFrame == 0) {
				dialogFrame = 8;
			}
			if (dialogTicks % 20 == 0) {
				dialogFrame = dialogFrame == 8 ? 9 : 8;
			}
			tipSprites[2].setState(dialogFrame, true);
			tipSprites[2].draw(23, 173 + player.height / 2);
			break;
		case 6:
			if (dialogFrame == 0) {
				dialogFrame = 6;
			}
			if (dialogTicks % 20 == 0) {
				dialogFrame = dialogFrame == 6 ? 7 : 6;
			}
			tipSprites[2].setState(dialogFrame, true);
			tipSprites[2].draw(28, 173 + player.height / 2);
			graphics.setColor(253, 229, 189);
			graphics.setClip(0, 0, 176, 208);
			drawText(graphics, textPage, 58, 149);
			break;
		case 7:
			if (dialogFrame == 0) {
				dialogFrame = 8;
			}
			if (dialogTicks % 20 == 0) {
				dialogFrame = dialogFrame == 8 ? 9 : 8;
			}
			if (dialogFrame == 8) {
				tipSprites[2].setState(13, true);
				tipSprites[2].draw(23, 173 + player.height / 2 + 15);
				break;
			}
			tipSprites[3].setState(3, true);
			tipSprites[3].draw(23, 173 + player.height / 2 + 15);
			break;
		case 8:
			if (dialogFrame == 0) {
				dialogFrame = 2;
			}
			if (dialogTicks % 20 == 0) {
				switch (dialogFrame) {
				case 0:
					dialogFrame = 2;
					break;
				case 2:
					dialogFrame = 3;
					break;
				case 3:
					dialogFrame = 4;
					break;
				case 4:
					dialogFrame = 5;
					break;
				case 5:
					dialogFrame = 2;
					break;
				default:
					break;
				}
			}
			tipSprites[2].setState(dialogFrame, true);
			tipSprites[2].draw(23, 181);
			break;
		default:
			break;
		}
		if (tipIndex != 6) {
			graphics.setColor(253, 229, 189);
			graphics.setClip(0, 0, 176, 208);
			drawText(graphics, textPage, 46, 149);
		}
		if ((keyStates & 0x20) != 0 || (keyStates & 0x100) != 0) {
			if (textPage < pageCount) {
				textPage++;
			} else {
				// 最后一页，关闭提示
				gameState = 11;
				textPage = 1;
				Character.animate = true;
				dialogTicks = 0;
				dialogY = 208;
				dialogFrame = 0;
			}
		}
		if ((keyStates & 4) != 0 && textPage > 1) {
			textPage--;
		}
		if (textPage < pageCount) {
			drawArrow(86, 201 + dialogTicks % 3, graphics, false);
		}
		if (textPage > 1) {
			drawArrow(86, 143 - dialogTicks % 3, graphics, true);
		}
	}

	/* 翻页箭头 */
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

	/* 绘制场景：背景、物件、车厢、主角 */
	private void drawScene() {
		drawBackground();
		if (tileSprites != null) {
			for (int i = 0; i < tileSprites.size(); i++) {
				Character item = (Character) tileSprites.elementAt(i);
				if (item.kind != 7 && item.kind != 3) {
					item.paint(graphics);
				}
				if (item.mode == 2 && item.kind == 6 && item.blinking) {
					drawSprite(item.variant, item.drawX, item.drawY, item.body);
				}
			}
		}
		if (gameState != 16 && cars != null) {
			for (int i = 0; i < cars.size(); i++) {
				Character car = (Character) cars.elementAt(i);
				// During ticks 20 to 59 cars are drawn only when the tick % 6 is 3 to 5, giving
				// a 3-on, 3-off blink. From 60 on they are not drawn here at all.
				if (idleTimer < 20 || idleTimer >= 20 && idleTimer < 60 && idleTimer % 6 >= 3) {
					car.paint(graphics);
					if (car.marked) {
						drawIcon(car.drawX, car.drawY, car.shadow);
					}
				}
				if (showBounds) {
					graphics.drawRect(car.drawX - cameraX - car.width / 2, car.drawY - car.height - cameraY, car.width, car.height);
				}
			}
		}
		// 种类 7 和 3 的物件画在车厢之上
		if (tileSprites != null) {
			for (int i = 0; i < tileSprites.size(); i++) {
				Character item = (Character) tileSprites.elementAt(i);
				if (item.kind == 7 || item.kind == 3) {
					item.paint(graphics);
				}
			}
		}
		if (!needRespawn) {
			player.paint(graphics);
		}
		if (specialSprites != null) {
			for (int i = 0; i < specialSprites.size(); i++) {
				Character sprite = (Character) specialSprites.elementAt(i);
				// In state 16 cars are hidden, and so are special sprites of modes 7 and 4.
				if (gameState != 16 || sprite.mode != 7 && sprite.mode != 4) {
					sprite.paint(graphics);
				}
			}
		}
		if (warping) {
			drawWarpEffect();
		}
		drawHud();
	}

	/* 游戏中每帧的绘制与更新 */
	private void playFrame() {
		clearScreen(16777215, 0);
		if (cameraY <= 0) {
			cameraY = 0;
		}
		drawScene();
		drawClouds();
		updateTitleWave();
		if (flying) {
			drawNumber(8 - flightTicks / 10, player.drawX - deltaX - 4, player.drawY - cameraY - deltaY, 0);
		}
		checkTips();
		spawnEnemy();
		playTicks++;
		if (jumping && player.kind != 5) {
			updateJump(player, jumpDirection);
		}
		updateFlightAndFall();
		if (fireRequested) {
			fireShots();
		}
		updateTileSprites();
		updateSpecialSprites();
		// Drawing happens before any update, so this frame shows the state left by the previous
		// frame.
		handleInput();
		updateAutoScroll();
		spreadMarks();
		updateCars();
		checkStuck();
		updateDeath();
	}

	/* 所有敌人与第一个敌人保持同一阶段 */
	private void updateCars() {
		if (cars != null && cars.size() != 0) {
			for (int i = 0; i < cars.size(); i++) {
				// The first car is read on every pass. A phase change made by moveCar(0)
				// therefore reaches every later car in the same frame.
				Character first = (Character) cars.elementAt(0);
				if (i != 0) {
					Character enemy = (Character) cars.elementAt(i);
					enemy.sprite.frame = first.sprite.frame;
				}
				moveCar(i);
			}
		}
	}

	/* 状态栏 */
	private static void drawHud() {
		drawFlipped(sprites, 63, 29, 42, 22, 67, 3, 0);
		drawNumber(-1, 73, 28, 0);
		drawNumber(Character.livesLeft, 85, 28, 1);
		icons[0].setState(8, true);
		icons[0].draw(8, 208);
		drawNumber(itemCount, 16, 198, 1);
		// Three empty life slots are drawn first, then filled icons over them from the right. With
		// health 2 the slots are at x 134, 148 and 162, and the filled ones at 162 and 148.
		for (int i = 0; i < 3; i++) {
			drawFlipped(lifeIcons, 0, 0, 9, 9, 176 - (3 - i) * 14, 198, 0);
		}
		for (int i = 0; i < Character.health; i++) {
			drawFlipped(lifeIcons, 0, 10, 9, 9, 176 - (i + 1) * 14, 198, 0);
		}
		if (level == 21) {
			stageIcon.setState(1, false);
			stageIcon.draw(141, 19);
		}
		// Stage 21 shows its own icon and gameCounter in place of the level number.
		drawNumber(level == 21 ? gameCounter : level, 149, 7, 1);
	}

	private static void resetTransition() {
		tallyStep = 8;
		endTimer = 0;
		panelSpeed = 4;
		panelY = -40;
		platformY = 0;
		platformX = 0;
		tallyTick = 0;
		carryingHero = false;
		animTick = 0;
		barHeight = 40;
		topBarY = -40;
		bottomBarY = 208;
		bannerX = 176;
	}
}
