import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Nokia canvas that keeps level state in static fields and draws to a 176x208 area.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static Graphics graphics;

    public static DirectGraphics directGraphics;
    public static Image[] images;
    private static int[] idTable;

    public static int cameraX, cameraY;
    public static int mapWidth2, mapHeight2, rows, closePlayer;
    public static Vector actors = new Vector();
    public static Vector enemies = new Vector();
    public static Vector cells = new Vector();
    public static Vector particles = new Vector();
    public static String[] messages;
    public static int backgroundIndex;

    public static int boardWidth = 208;
    public static int animFrame = 0;
    public static int boardTop;

    public short[][] map = (short[][])null;
    public static Animation currentSprite;
    public Character player;
    public int mapWidth, mapHeight;

    private Animation chengxiangSheet;
    private Animation enemySprite;   // 杨戬
    private Animation baodaiSheet;
    private Animation dituSheet;     // ditu
    private static Animation cursor;    // texiao

    private static Animation[] hudSprites;
    private Animation loader;

    private static Animation[] actorSprites = new Animation[5];

    public static int gridSize = 8;

    public int[] cameraPos;

    public static short[] colorCurve;

    public static int animAmp;
    public static int animSpeed;

    public static int animLimit;
    public static int animStep;
    public static Image atlasImage;

    public static boolean atlasReady;
    /**
     * atlasWidth serves as the frame counter of updateFlash. atlasHeight is passed as the x
     * position and atlasOffset as the y.
     */
    public static int atlasWidth;
    public static int atlasHeight;
    public static int atlasOffset;

    private static int hash(String name) {
        int h = 0;
        for (int i = 0; i < name.length(); i++) {
            int c = name.charAt(i);
            // Computes h*33 + c with a shift and an add. "ab" gives 97*33 + 98 = 3299. Long names
            // wrap silently on int overflow.
            h = (h << 5) + h + (c & 0xFFFF);
        }
        return h;
    }

    private static String[] imageNameList() {
        Object unused = null;
        String[] arr;
        return (arr = new String[] {
            "chengxiang", "yangjian", "baodai", "ditu", "texiao", "tielong", "yangjian2"
        });
    }

    private void loadSheets() {
        this.chengxiangSheet = loadFrames("chengxiang");
        this.enemySprite = loadFrames("yangjian");
        this.baodaiSheet = loadFrames("baodai");
        this.dituSheet = loadFrames("ditu");
        cursor = loadFrames("texiao");
        this.loader = loadFrames("tielong");

        int i;
        hudSprites = new Animation[6];
        for (i = 0; i < hudSprites.length; i += 1) {
            // cursor must be assigned before these copies are taken.
            hudSprites[i] = cursor.copy();
        }
        actorSprites[0] = this.chengxiangSheet.copy();
        actorSprites[1] = this.enemySprite.copy();
        actorSprites[2] = this.dituSheet.copy();
        actorSprites[3] = cursor.copy();
        actorSprites[4] = this.loader.copy();
        currentSprite = cursor.copy();
    }

    private final void loadLevel2(int level) {
        messages = imageNameList();
        images = new Image[messages.length];
        idTable = new int[messages.length];

        int i;
        // 加载游戏图片
        for (i = 0; i < messages.length; i += 1) {
            images[i] = loadImage(messages[i]);
            // Index i of images follows the order of the name list, and setIdAt ties each name's
            // hash to that index.
            setIdAt(hash(messages[i]), i);
        }
        loadSheets(); // 加载动态元素图片

        // create objects from the map grid
        for (i = 0; i < rows; i++) {
            // row
            for (int j = 0; j < closePlayer; j++) {
                short cell;
                // map is indexed [row][column] and must be at least rows by closePlayer. j becomes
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
                        addSpikeSprite(j, i);
                        break;
                    case 20:
                        // 游戏玩家
                        this.player = new Character();
                        // mapWidth and mapHeight receive the player's tile column and row here,
                        // not the map size. If several cells hold 20, the last one scanned wins
                        // and the camera follows it.
                        mapWidth = j;
                        mapHeight = i;
                        this.cameraPos = computeScroll(this.mapWidth, this.mapHeight);
                        cameraX = this.cameraPos[0];
                        cameraY = this.cameraPos[1];
                        this.player.spawn(this.mapWidth, this.mapHeight, 0, this.chengxiangSheet.copy(), 4);
                        // Eight passes reach any residue. For example, drawY 20 becomes 17 after
                        // three steps and then stays. A negative drawY never has remainder 1 in
                        // Java, so it drops by a full 8.
                        for (int step = 0; step < 8; step++) {
                            // move drawY up until drawY % 8 == 1
                            if (this.player.drawY % 8 != 1) this.player.drawY -= 1;
                        }
                        break;
                    case 21:
                        // Code 21 creates nothing on level 21.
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
            (sprite = new Character()).spawn(tileX, tileY, 4, cursor.copy(), 6);
            sprite.kind = param;
            sprite.armed = true;
            target = particles;
            break;
        case 21:
            (sprite = new Character()).spawn(tileX, tileY, 5, cursor.copy(), 6);
            sprite.kind = 0;
            target = particles;
            break;
        case 22:
            (sprite = new Character()).spawn(tileX, tileY, 6, this.enemySprite.copy(), 4);
            sprite.kind = 0;
            sprite.variant = param;
            sprite.armed = param % 2 == 1;
            target = particles;
            break;
        case 23:
            (sprite = new Character()).spawn(tileX, tileY, 7, this.loader.copy(), 6);
            sprite.kind = 0;
            target = particles;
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
        // Types 1 and 3 to 6 receive dituSheet itself, so all those tiles hold one shared
        // Animation object. The other types get their own copy().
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
            tile.body = cursor.copy();
            tile.spawn(tileX, tileY, 2, this.dituSheet.copy(), 6);
            tile.variant = type == 11 ? 0 : 1;
            int oldY = tile.drawY;
            // Type 11 is moved 3 pixels down and type 12 is moved 16 pixels down.
            offset = type == 11 ? 3 : 16;
            tile.drawY = oldY + offset;
            break;
        case 14:
            // position is shifted along the direction given by tick
            tile.kind = 7;
            tile.spawn(tileX, tileY, 2, this.dituSheet.copy(), param);
            // Maps param to a direction step. For example, 1302 gives (1302-1300)*4 = 8, and 1704
            // gives (1704-1700)*4 = 16. Only ticks 0 to 32 in steps of 4 are handled, which means
            // params 1300 to 1308 or 1700 to 1708.
            tile.tick = (param > 1310 ? param - 1700 : param - 1300) * 4;
            tile.fast = tile.distance <= 1310;
            if (tile.fast) {
                switch(tile.tick) {
                case 0:
                    tile.drawX += tile.speed * 6 * Character.sinTable[tile.tick] / 1024 + 6;
                    // Precedence: "-= A - 6" subtracts A and then adds 6. With A = 10, drawY falls
                    // by 4. "-= A + 8" lowers it by A plus 8.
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
                    // tile is still added to enemies.
                    break l1;
                }

                break;
            }

            // Here sin and cos swap roles: cos drives x and sin drives y. The y result is built
            // from baseY and offset and applied once after the switch.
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

        enemies.addElement(tile);
    }

    private void addSpikeSprite(int tileX, int tileY) {
        Character spike;
        (spike = new Character()).spawn(tileX, tileY, 3, this.dituSheet.copy(), 6);
        cells.addElement(spike);
    }

    private void addRings(int tileX, int tileY) {
        for (int i = 0; i < gridSize; ++i) {
            Character ring;
            (ring = new Character()).spawn(tileX, tileY, 1, this.baodaiSheet.copy(), 6);
            ring.frameIndex = i;
            ring.distance = 4;
            ring.drawX += ring.width * ring.frameIndex;
            ring.drawY -= 11;
            ring.body = this.baodaiSheet.copy();
            ring.shadow = cursor.copy();
            actors.addElement(ring);
        }

    }

    // 相机应以水平和垂直方式居中直到达到边缘
    private static int[] computeScroll(int tileX, int tileY) {
        int pixelX;
        pixelX = tileX * 16;
        int pixelY = tileY * 16;
        int scrollX = 0, scrollY = 0;
        int offset;
        int[] result;
        (result = new int[2])[0] = offset = pixelX <= 88 ? 0 :
                (pixelX > 88 && pixelX < mapWidth2 - 88 ? pixelX - 88 :
                        mapWidth2 - 176);
        // The middle case subtracts an extra 16 beyond the 104 half-height. For example, tileY 10
        // (160 px) gives 40. Near the bottom the result is mapHeight2-208.
        result[1] = offset = pixelY <= 104 ? 0 :
                (pixelY > 104 && pixelY < mapHeight2 - 104 ? pixelY - 104 - 16 :
                        mapHeight2 - 208);
        return result;
    }

    // 清除屏幕上的背景颜色级别
    private static void clearScreen(int backgroundColor, int drawColor) {
        // The clip is reset to the full 176x208 screen so the fill covers it regardless of any
        // earlier clip. drawColor stays set for later drawing.
        graphics.setColor(backgroundColor);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(drawColor);
    }

    private static short[][] loadTileMap(String path) {
        short[][] tiles = (short[][])null;
        StringBuffer buffer = new StringBuffer();

        try {
            short rowCount;
            short colCount;
            // The stream is opened through String's class, so a path without a leading '/'
            // resolves inside java/lang. The file holds the row count, then the column count, then
            // rowCount*colCount values, all as 16-bit little-endian text.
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
            return tiles;
        } catch (IOException e) {
        }
        // Reached only when skip fails, because readNumber swallows its own read errors. tiles is
        // still null at that point.
        return tiles;
    }

    // 读取一个以逗号或回车结尾的数字
    private static short readNumber(StringBuffer reader, DataInputStream input) {
        // The buffer is shared across calls, so it is emptied first. If the stream ends
        // mid-number, the exception is swallowed and the digits collected so far are still parsed,
        // so the last value needs no terminator. An empty field makes parseShort throw
        // NumberFormatException, which is caught neither here nor in loadTileMap. Values must lie
        // within -32768..32767.
        reader.delete(0, reader.length());
        char character = 0;
        short result = 0;

        try {
            // 除了逗号和回车之外的所有字符
            // 遇到 \r 时跳过其后的 \n
            while ((character = (char)readShort2(input)) != '\r' && character != ',') {
                reader.append(character);
            }
            if (character == '\r') {
                input.skip(2L);
            }
        } catch (Exception e) {
        }
        // Convert string to short
        result = Short.parseShort(reader.toString());
        return result;
    }

    // reads one little-endian 16-bit character
    private static short readShort2(DataInputStream input) throws EOFException, IOException {
        int bit16;
        int slot0 = input.read();
        int slot1 = input.read();
        if (slot0 != -1 && slot1 != -1) {
            // Both bytes are read before the check, so a lone trailing byte also ends in
            // EOFException. For example, bytes 0x31 0x00 give 0x0031, the character '1'.
            bit16 = slot0 & 0xFF | slot1 << 8 & 0xFF00;
            return (short)bit16;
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
        // Boxes are anchored at the bottom centre: drawX is the horizontal middle and drawY the
        // bottom edge. width/2 truncates, so a width of 15 gives a 14-pixel box.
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
        // Only the x coordinates get cameraX added. Both y values are compared unchanged, and
        // cameraY plays no part.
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
        // The comparisons are strict, so boxes that only share an edge do not overlap.
        return left2 < right1 && top2 < bottom1 && right2 > left1 && bottom2 > top1;
    }

    private static int sin(int angle) {
        if (angle < 0) return sin(-angle);
        else {
            angle = (angle + 360) % 360;
            // colorCurve is read at indices 0 through 90 (angle 90 reaches index 90 through
            // 180-angle), so it needs at least 91 entries. Angles past 360 wrap: 450 reads index
            // 90.
            if (angle < 90)  return colorCurve[angle];
            else if (angle < 180) return colorCurve[180 - angle];
            else if (angle < 270) return -colorCurve[angle - 180];
            else return -colorCurve[360 - angle];
        }
    }

    // 按正弦波逐行水平偏移绘制图像
    private static void drawWave(Image image, int x, int y, int sliceWidth, int amplitude, int wavelength, int phase) {
        // Minus binds tighter than >>, so this is half of (width - sliceWidth), which centres the
        // slice. For example, width 100 with slice 8 gives 46.
        int sliceX = image.getWidth() - sliceWidth >> 1;

        for (int line = 0; line < atlasImage.getHeight(); ++line) {
            // (line - phase)*360/wavelength turns a row into degrees; with wavelength 60 and phase
            // 0, row 15 sits at 90. The sine times amplitude is shifted right by 8, i.e. divided
            // by 256.
            drawFlipped(image, sliceX, line, sliceWidth, 1, x + sliceX + (amplitude * sin((line - phase) * 360 / wavelength) >> 8), y + line, 0);
        }
    }

    private static void loadFlashImage(int level) {
        // 按关卡选择图片 0-6,7-13,14-20
        if (level < 7) atlasImage = loadImage("zizi1");
        if (level >= 7 && level < 14) atlasImage = loadImage("zizi2");
        if (level >= 14 && level <= 20) atlasImage = loadImage("zizi3");
        // On level 21 the image comes from backgroundIndex: index 2 loads zizi3. A level above 21
        // leaves atlasImage unchanged.
        if (level == 21) atlasImage = loadImage("zizi" + String.valueOf(backgroundIndex + 1));
        animAmp = 45;
        // animSpeed is the wavelength given to drawWave, animStep the starting phase, and
        // animLimit the starting slice width.
        animSpeed = atlasImage.getHeight() * 3 / 4;
        animStep = atlasImage.getHeight();
        animLimit = 2;
        atlasReady = true;
        atlasWidth = 0;
        atlasHeight = 0;
        atlasOffset = 0;
        return;
    }

    /**
     * A frame-driven sequence with atlasWidth as its counter. Phase one: the centre slice widens
     * by 6 pixels per frame until it covers the image, then the amplitude drops by 4 per frame (45
     * to -3 takes 12 frames) and atlasReady turns false. Phase two: 30 frames of the fixed 26x90
     * draw. Phase three: atlasReady is back on, and the wave drifts up one pixel per frame while
     * atlasWidth counts from 31 to 130, ending 99 pixels up. After that, every call returns at
     * once.
     */
    private static void updateFlash() {
        if (atlasWidth >= 130) return;
        if (atlasReady && atlasWidth >= 30) {
            ++atlasWidth;
            atlasOffset--;
        }
        if (atlasReady) {
            drawWave(atlasImage, atlasHeight, atlasOffset, animLimit, animAmp, animSpeed, animStep);
            if (animLimit < atlasImage.getWidth()) animLimit += 6;
            else if (animAmp > 0) {
                animAmp -= 4;
                if (animAmp <= 0) atlasReady = false;
            }
            ++animStep;
            return;
        }
        if (atlasWidth == 30) atlasReady = true;
        ++atlasWidth;
        drawFlipped(atlasImage, 0, 0, 26, 90, 0, 0, 0);
    }
}
