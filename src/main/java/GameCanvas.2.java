import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static boolean running = true;
    private static int keyStates;
    private static int gameState = 0;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    private static Font font = Font.getDefaultFont();
    private static int textPage = 1;
    public static Image[] images;
    public static int auxValue;
    public static int score;
    public static Random rng = new Random(System.currentTimeMillis());
    public static int level;
    public static Vector primaryList = new Vector();
    public static Vector secondaryList = new Vector();
    public static Vector tertiaryList = new Vector();
    public static Vector extraList = new Vector();
    public static String[] texts;
    public static Image loadedImage;
    public long lastTime;
    public static boolean cheatEnabled;
    private static int animFrame;
    private static Image background;
    private static Image sprites;
    private static Image menuImage;
    public static short[] shortBuffer;
    public static int status;
    public static boolean levelStarted;
    private static int menuIndex = 0;
    public static boolean newGame;
    private static int helpIndex;
    public static int pageTick;
    private static int cheatSequence = 0;
    public static int levelRow;
    public static int levelColumn;
    public static boolean selectingLevel;
    public static int unlockedLevels = 1;
    public static int pauseIndex;
    private static boolean fromPause;
    public static boolean[] flags = new boolean[10];
    public static int stageCounter;
    public static int levelTimer;
    public static int levelHits;
    public static int levelMisses;
    public static int levelCombo;
    public static int levelScore;
    public static int gameCounter;
    public static int stepCount;
    public static int phase = 0;
    public static boolean levelFinished;
    public static int totalBonus = 0;
    public static boolean levelFailed;
    public static int speed = 2;
    public static int spawnDelay = 9;
    public static boolean bossActive;
    public static boolean timeUp;
    private static int pageCount;
    public static boolean needsRedraw;
    public static int targetCount = 8;
    public static boolean levelCleared;

    private void updateMainMenu() {
        animFrame++;
        clearScreen(0, 0);
        if (background != null) {
            graphics.drawImage(background, 88, 104, 3);
        }
        if (menuImage != null) {
            graphics.drawImage(menuImage, 88, 104, 3);
        }
        drawBorder();
        int leftX = 88 - menuImage.getWidth() / 2 - 3 - 14;
        int rightX = 88 + menuImage.getWidth() / 2 + 4;
        // the two selection arrows pulse towards and away from the entry
        if (animFrame % 7 > 3) {
            leftX++;
            rightX--;
        } else {
            leftX--;
            rightX++;
        }
        drawMenuIcon(leftX, (208 - menuImage.getHeight()) / 2 + menuIndex * 16 + 3, 2);
        drawMenuIcon(rightX, (208 - menuImage.getHeight()) / 2 + menuIndex * 16 + 3, 3);
        if ((keyStates & 4) != 0) {
            // Adding 7 and taking % 8 steps back one entry without going negative, so entry 0
            // wraps to 7 over the eight entries.
            menuIndex = (menuIndex + 7) % 8;
        }
        if ((keyStates & 0x100) != 0) {
            menuIndex = (menuIndex + 1) % 8;
        }
        // Both 0x20 and 0x1000 confirm a selection, here and in the other menus.
        if ((keyStates & 0x20) != 0 || (keyStates & 0x1000) != 0) {
            animFrame = 0;
            setInputLock(0L);
            switch (menuIndex) {
                case 0:
                    startLevel(1);
                    // startLevel has reset the per-level state. A new game also clears the flags,
                    // bonus, lives, continues and scores, and marks newGame.
                    newGame = true;
                    for (int index = 0; index < flags.length; index++) {
                        flags[index] = false;
                    }
                    totalBonus = 0;
                    Player.lives = 3;
                    Player.continues = 3;
                    levelScore = 0;
                    score = 0;
                    gameCounter = 0;
                    return;
                case 1:
                    // The saved unlock count is read before switching to state 13.
                    loadProgress();
                    gameState = 13;
                    newGame = false;
                    return;
                case 2:
                    gameState = 10;
                    return;
                case 3:
                    {
                        MenuDialog dialog;
                        (dialog = new MenuDialog(Display.getDisplay(GTSMIDlet.instance), this)).show(139);
                        return;
                    }
                case 4:
                    gameState = 3;
                    return;
                case 5:
                    gameState = 4;
                    loadText("/word_CXBD.txt", 1, font, 1, 160, 183);
                    textPage = 1;
                    return;
                case 6:
                    gameState = 5;
                    loadText("/word_CXBD.txt", 2, font, 1, 160, 183);
                    textPage = 1;
                    return;
                case 7:
                    exitApp(false);
                    running = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resets every per-level counter and switches to state 1. Only level 21 changes targetCount,
     * speed and spawnDelay from their defaults of 8, 2 and 9.
     */
    private static void startLevel(int newLevel) {
        targetCount = 8;
        speed = 2;
        spawnDelay = 9;
        if (newLevel == 21) {
            // level 21 gets harder the further the player has progressed
            if (unlockedLevels < 5) {
                targetCount = 5;
                speed = 3;
            } else if (unlockedLevels < 10) {
                targetCount = 8;
                speed = 3;
            } else if (unlockedLevels < 15) {
                targetCount = 10;
                speed = 4;
            } else {
                targetCount = 12;
                speed = 4;
                spawnDelay = 6;
            }
        }
        levelFinished = false;
        phase = 1;
        levelCleared = false;
        phase = 0;
        stepCount = 0;
        levelFailed = false;
        timeUp = false;
        levelFailed = false;
        level = newLevel;
        levelHits = 0;
        levelMisses = 0;
        levelCombo = 0;
        levelTimer = 0;
        levelScore = 0;
        levelCleared = false;
        bossActive = false;
        gameState = 1;
        needsRedraw = true;
        levelStarted = true;
        Player.resetPending = true;
    }

    private static void drawMenuIcon(int x, int y, int icon) {
        Image source;
        int sourceX;
        int sourceY;
        int width;
        int height;
        // Icon 0 is the cursor used by the sub-menus, and 2 and 3 are the left and right main-menu
        // arrows. Icon 1 and any other value draw nothing.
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
        drawRegion(source, sourceX, sourceY, width, height, x, y, 0);
    }

    private static void updateHelpMenu() {
        clearScreen(0, 0);
        if (background != null) {
            graphics.drawImage(background, 88, 104, 3);
        }
        graphics.setColor(253, 229, 189);
        graphics.drawString(strings[11], (176 - font.stringWidth(strings[11])) / 2, 44, 0);
        graphics.drawString(strings[8], (176 - font.stringWidth(strings[8])) / 2, 74, 0);
        graphics.drawString(strings[9], (176 - font.stringWidth(strings[9])) / 2, 94, 0);
        graphics.drawString(strings[10], (176 - font.stringWidth(strings[10])) / 2, 114, 0);
        drawBorder();
        drawSoftKeys();
        // The cursor goes 3 pixels right of the selected entry's text. Entries start at y 74 and
        // step 20 pixels down.
        drawMenuIcon((176 - font.stringWidth(strings[helpIndex + 8])) / 2 + font.stringWidth(strings[helpIndex + 8]) + 3, 74 + helpIndex * 20 + font.getHeight() / 2, 0);
        if ((keyStates & 0x100) != 0) {
            helpIndex = (helpIndex + 1) % 3;
        }
        if ((keyStates & 4) != 0) {
            helpIndex = (helpIndex - 1 + 3) % 3;
        }
        if ((keyStates & 0x2000) != 0) {
            // Back goes to state 14 when fromPause is set, else to the main menu. Clearing the
            // flag makes the next visit return to the main menu.
            gameState = fromPause ? 14 : 2;
            animFrame = 0;
            fromPause = false;
        }
        if ((keyStates & 0x20) != 0 || (keyStates & 0x1000) != 0) {
            // Entries 0 to 2 open states 6 to 8. Their text sections are 6, 8 and 7, not in index
            // order.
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
     * Back returns to the main menu (state 2). The page stays within 1 to pageCount.
     */
    private static void updateTextPage() {
        if ((keyStates & 0x1000) != 0) {
            // Key 0x1000 clears the recorded sequence, so the cheat sequence has to start again
            // after any press of it.
            cheatSequence = 0;
        }
        // a short key sequence (recorded four bits per key) unlocks the cheat
        if ((keyStates & 8) != 0) {
            cheatSequence = cheatSequence << 4 | 2;
        }
        if ((keyStates & 0x80) != 0) {
            cheatSequence = cheatSequence << 4 | 1;
            // The sequence is kept one hex digit per key, so 545 (0x221) matches only when the
            // presses since cheatSequence was last zero are exactly bit 8, bit 8, then bit 0x80.
            // Any earlier press leaves another nonzero digit, and the value can no longer equal
            // 545.
            if (cheatSequence == 545) {
                cheatEnabled = true;
            }
        }
        pageTick++;
        clearScreen(0, 0);
        if (background != null) {
            graphics.drawImage(background, 88, 104, 3);
        }
        drawBorder();
        graphics.setColor(253, 229, 189);
        graphics.setColor(253, 229, 189);
        graphics.setClip(0, 0, 176, 208);
        drawTextPage(graphics, textPage, 8, 8);
        drawSoftKeys();
        if ((keyStates & 0x2000) != 0) {
            gameState = 2;
            animFrame = 0;
            pageTick = 0;
        }
        // Input is read after drawing, so a page change shows on the next frame.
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
            // The arrow points down while more pages follow and up on the last page, bobbing 0 to
            // 2 pixels with pageTick. A text of one page shows no arrow.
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
            drawScrollArrow(arrowX, arrowY, target, pointsUp);
        }
    }

    private static void updateInfoPage() {
        updateTextPage();
    }

    private static void updateControlsPage() {
        updateHelpTextPage();
    }

    private static void updateRulesPage() {
        updateHelpTextPage();
    }

    /**
     * Works like updateTextPage, except that Back goes to state 3 and no key sequence is recorded.
     */
    private static void updateHelpTextPage() {
        pageTick++;
        clearScreen(0, 0);
        if (background != null) {
            graphics.drawImage(background, 88, 104, 3);
        }
        drawBorder();
        graphics.setColor(253, 229, 189);
        graphics.setColor(253, 229, 189);
        graphics.setClip(0, 0, 176, 208);
        drawTextPage(graphics, textPage, 8, 8);
        drawSoftKeys();
        if ((keyStates & 0x2000) != 0) {
            gameState = 3;
            animFrame = 0;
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
            drawScrollArrow(arrowX, arrowY, target, pointsUp);
        }
    }

    private static void updateLevelSelect() {
        clearScreen(0, 0);
        graphics.drawImage(background, 88, 104, 3);
        boolean nextSelecting;
        if (selectingLevel) {
            drawPanel(21, 21);
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(253, 229, 189);
            graphics.drawString(strings[7], 88, 43, 17);
            drawBorder();
            drawSoftKeys();
            animFrame++;
            // unlocked levels are laid out in rows of five
            int fullRows = unlockedLevels / 5;
            int lastRowCount = unlockedLevels % 5;
            for (int row = 0; row <= fullRows; row++) {
                if (row != fullRows) {
                    for (int column = 0; column < 5; column++) {
                        drawNumber(column + 1 + row * 5, 19 + column * 25 + 10, 65 + row * 20, 1);
                    }
                } else {
                    for (int column = 0; column < lastRowCount; column++) {
                        drawNumber(column + row * 5 + 1, 19 + column * 25 + 10, 65 + row * 20, 1);
                    }
                }
            }
            // The cursor sits right of each number, at 34 plus 25 per column, and jitters one
            // pixel either way as animFrame cycles through 7.
            drawMenuIcon(34 + levelColumn * 25 + (animFrame % 7 > 4 ? 1 : -1), 75 + levelRow * 20 + (animFrame % 7 > 4 ? 1 : -1), 0);
            int rowCount;
            int rowLength;
            // rowCount and rowLength describe the grid the cursor may move in. Both rely on
            // unlockedLevels being at least 1, because the modulo steps below divide by rowCount
            // and columns. With 7 unlocked there are 2 rows and the second has 2 columns. With 10
            // unlocked there are 2 full rows, since levelRow never reaches rowCount.
            if (unlockedLevels % 5 != 0) {
                rowCount = unlockedLevels / 5 + 1;
                rowLength = levelRow == rowCount - 1 ? unlockedLevels % 5 : 5;
            } else {
                rowCount = unlockedLevels / 5;
                rowLength = levelRow == rowCount ? unlockedLevels % 5 : 5;
            }
            int columns = rowLength;
            if ((keyStates & 0x100) != 0) {
                levelRow = (levelRow + 1) % rowCount;
                if (levelRow + 1 == rowCount && unlockedLevels % 5 != 0) {
                    rowCount = unlockedLevels / 5 + 1;
                    columns = levelRow == rowCount - 1 ? unlockedLevels % 5 : 5;
                    // Moving onto a short last row pulls the cursor back onto that row's last
                    // entry. With 7 unlocked, column 4 becomes column 1.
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
                // Adding columns - 1 instead of subtracting 1 keeps the remainder non-negative, so
                // going left from column 0 wraps to the last column of the current row.
                levelColumn = (levelColumn + columns - 1) % columns;
            }
            if ((keyStates & 0x40) != 0) {
                levelColumn = (levelColumn + 1) % columns;
            }
            if ((keyStates & 0x20) != 0 || (keyStates & 0x1000) != 0) {
                // The grid position maps back to a level number; row 1, column 1 is level 7.
                level = levelRow * 5 + levelColumn + 1;
                animFrame = 0;
                startLevel(level);
                selectingLevel = false;
            }
            if ((keyStates & 0x2000) == 0) {
                return;
            }
            gameState = 2;
            levelRow = 0;
            levelColumn = 0;
            animFrame = 0;
            nextSelecting = false;
        } else {
            // Before the grid opens, key 0x1000 starts level 21 with lives, continues and scores
            // reset. Key 0x2000 switches to the level grid from the next frame on.
            graphics.setColor(253, 229, 189);
            graphics.setClip(0, 0, 176, 208);
            graphics.drawString(strings[18], 88, 104, 17);
            graphics.drawString(strings[1], 176 - font.stringWidth(strings[1]) - 3, 208 - font.getHeight() - 3, 0);
            graphics.drawString(strings[2], 4, 208 - font.getHeight() - 3, 0);
            if ((keyStates & 0x1000) != 0) {
                setInputLock(0L);
                startLevel(21);
                totalBonus = 0;
                Player.lives = 3;
                Player.continues = 3;
                levelScore = 0;
                score = 0;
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
        try {
            RecordStore store;
            int numRecords;
            // An empty store gets one two-byte record, which becomes record 1 for saveProgress to
            // overwrite later. In that case unlockedLevels keeps its current value.
            if ((numRecords = (store = RecordStore.openRecordStore("zdb", true)).getNumRecords()) <= 0) {
                byte[] data;
                (data = new byte[2])[0] = 1;
                data[1] = 1;
                store.addRecord(data, 0, data.length);
            } else {
                byte[] record;
                // The byte is signed, so only values up to 127 read back unchanged.
                unlockedLevels = (record = store.getRecord(1))[0];
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void saveProgress(int reachedLevel) {
        try {
            RecordStore store = RecordStore.openRecordStore("zdb", true);
            byte[] data = new byte[2];
            // Progress only grows; saving a level below the stored one keeps the higher value. The
            // in-memory value is updated before the write, so it changes even if the write then
            // fails.
            unlockedLevels = unlockedLevels > reachedLevel ? unlockedLevels : reachedLevel;
            data[0] = (byte) unlockedLevels;
            data[1] = 0;
            // setRecord needs record 1 to exist, which loadProgress creates on first use.
            // Otherwise the exception is swallowed and nothing is stored.
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // mode 0 draws a single digit glyph, mode 1 draws a whole number digit by digit
    private static void drawNumber(int value, int x, int y, int mode) {
        graphics.setClip(0, 0, 176, 208);
        if (mode == 0) {
            Image source;
            int sourceX;
            int sourceY;
            int width;
            int height;
            // Only -1 and 0 to 9 have glyphs; any other value draws nothing.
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
                    // The glyphs for 2 to 4 sit 8 pixels apart in the sprite sheet, so 3 starts at
                    // x 78.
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
            drawRegion(source, sourceX, sourceY, width, height, x, y, 0);
            return;
        }
        if (mode == 1) {
            int[] digits = (int[]) null;
            // Values below 100 always get two digits, so 7 draws as "07". Values of 10,000,000 or
            // more produce no digits and draw nothing.
            if (value < 100) {
                (digits = new int[2])[0] = value / 10;
                digits[1] = value % 10;
            }
            if (value > 99 && value < 1000) {
                (digits = new int[3])[0] = value % 1000000 % 100000 % 10000 % 1000 / 100;
                digits[1] = value % 1000000 % 100000 % 10000 % 1000 % 100 / 10;
                digits[2] = value % 1000000 % 100000 % 10000 % 1000 % 100 % 10;
            }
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
                    // Each digit advances a fixed 9 pixels, whatever the width of its glyph (7 to
                    // 9).
                    drawNumber(digits[index], x + 9 * index, y, 0);
                }
                return;
            }
        }
    }

    private static void updatePauseMenu() {
        clearScreen(0, 0);
        graphics.drawImage(background, 88, 104, 3);
        drawBorder();
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(253, 229, 189);
        graphics.drawString(strings[12], (176 - font.stringWidth(strings[12])) / 2, 54, 0);
        graphics.drawString(strings[13], (176 - font.stringWidth(strings[13])) / 2, 74, 0);
        graphics.drawString(strings[14], (176 - font.stringWidth(strings[14])) / 2, 94, 0);
        graphics.drawString(strings[15], (176 - font.stringWidth(strings[15])) / 2, 114, 0);
        drawSoftKeys();
        // The cursor is placed as in the help menu, with entries starting at y 54.
        drawMenuIcon((176 - font.stringWidth(strings[pauseIndex + 12])) / 2 + font.stringWidth(strings[pauseIndex + 12]) + 3, 54 + pauseIndex * 20 + font.getHeight() / 2, 0);
        if ((keyStates & 0x100) != 0) {
            pauseIndex = (pauseIndex + 1) % 4;
        }
        if ((keyStates & 4) != 0) {
            pauseIndex = (pauseIndex - 1 + 4) % 4;
        }
        if ((keyStates & 0x2000) != 0) {
            // Back and entry 0 both lead to state 11.
            gameState = 11;
            animFrame = 0;
            setInputLock(0L);
        }
        if ((keyStates & 0x20) != 0 || (keyStates & 0x1000) != 0) {
            setInputLock(0L);
            int nextState;
            switch (pauseIndex) {
                case 0:
                    gameState = 11;
                    animFrame = 0;
                    return;
                case 1:
                    // Entries 1 and 2 set fromPause, so the help menu's Back leads to state 14
                    // instead of the main menu.
                    fromPause = true;
                    nextState = 10;
                    break;
                case 2:
                    fromPause = true;
                    nextState = 3;
                    break;
                case 3:
                    // Leaving level 21 also resets lives, continues and scores before endGame.
                    if (level == 21) {
                        totalBonus = 0;
                        Player.lives = 3;
                        Player.continues = 3;
                        levelScore = 0;
                        score = 0;
                        gameCounter = 0;
                    }
                    endGame();
                    nextState = 2;
                    break;
                default:
                    return;
            }
            gameState = nextState;
        }
    }
}
