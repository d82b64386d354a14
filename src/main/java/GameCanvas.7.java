import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose static state holds input, drawing helpers, resource parsing and text
 * layout.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    private static int pressedKeys;
    private static int keysPressedFrame;
    private static int buttonMask;
    private static int keyState;
    private static long frameCountdown;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static Image[] images;
    private static int[] idTable;
    public static int cameraY;
    public static int mapWidth2;
    public static int mapHeight2;
    public static int rows;
    public static int closePlayer;
    public static int lives2;
    public static Random random = new Random(System.currentTimeMillis());
    public static int level;
    public static Vector actors = new Vector();
    public static Vector enemies = new Vector();
    public static Vector cells = new Vector();
    public static Vector particles = new Vector();
    public static Image titleImage;
    private static int animFrame2;
    private static Image background;
    private static Image gaugeImage;
    public static boolean animating;
    public static Image backImage;
    public static boolean triggered[] = new boolean[10];
    public static int frameCount;
    public static int boardTop;
    /**
     * One-letter marker names for readTextResource, indexed by tagType.
     */
    public static final char labelChars[][] = {
        {
            'H'
        }, {
            'A'
        }, {
            'S'
        }, {
            'P'
        }, {
            'E'
        }, {
            'D'
        }, {
            'I'
        }, {
            'G'
        }, {
            'C'
        }
    };
    /**
     * Letters that follow a backslash in text: index 0 ends a segment, and index 1 forces a new
     * box.
     */
    public static final char letterCodes[] = {
        'n', 'p'
    };
    private static char text[];
    private static int cursorPos;
    private static int lineCount;
    private static int charWidth;
    private static int charHeight;
    private static int boxWidth;
    private static int boxHeight;
    private static int segStart[];
    private static int segEnd[];
    private static int lineStartIdx[];
    private static int breakPos[];
    private static int colorIndex;
    private static int alignMode;
    private static int bgColor;
    private static int fgColor;
    private static int lineOffset;
    private static int scrollOffset;
    public static int menuSelection;
    public static boolean confirmDialog;
    public short map[][];
    private Animation loader;

    // Maps a key code to an input bit (directional or button).
    private static final int keyToMask(int code) {
        // Each mapped code gets one bit, and the digit key shares it with the matching small and
        // negative codes. Unknown codes give 0, so they set and clear nothing.
        int s = 0;
        switch (code) {
            case -1:
            case 1: // '\001'
            case 50: // '2'
                s = 4;
                break;

            case -2:
            case 2: // '\002'
            case 56: // '8'
                s = 256;
                break;

            case -3:
            case 3: // '\003'
            case 52: // '4'
                s = 16;
                break;

            case -4:
            case 4: // '\004'
            case 54: // '6'
                s = 64;
                break;

            case -5:
            case 5: // '\005'
            case 53: // '5'
                s = 32;
                break;

            case -6:
            case 6: // '\006'
                s = 4096;
                break;

            case -7:
            case 7: // '\007'
                s = 8192;
                break;

            case 48: // '0'
                s = 1;
                break;

            case 49: // '1'
                s = 2;
                break;

            case 51: // '3'
                s = 8;
                break;

            case 55: // '7'
                s = 128;
                break;

            case 57: // '9'
                s = 512;
                break;

            case 42: // '*'
                s = 1024;
                break;

            case 35: // '#'
                s = 2048;
                break;
        }
        return s;
    }

    public final void keyPressed(int keyCode) {
        if (frameCountdown > 0L) {
            return;
        }
        // A press replaces the whole mask instead of OR-ing into it, so only the latest key is
        // held. Presses are dropped while frameCountdown is positive.
        pressedKeys = keyToMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        int i = keyToMask(keyCode);
        // A key whose bit is in buttonMask is cleared from the held mask on release. Any other key
        // is recorded in keysPressedFrame, and only on release.
        if ((buttonMask & i) != 0) {
            pressedKeys &= ~i;
        } else {
            keysPressedFrame |= i;
        }
    }

    // Resets input state; key presses are ignored while the countdown is positive.
    private static void setInputLock(long frames) {
        // All masks are cleared too, so keys held during the lock are forgotten.
        frameCountdown = frames;
        keyState = buttonMask = pressedKeys = 0;
    }

    // Draws a region of an image at the given position, mirrored or rotated by the transform.
    public static final void drawFlipped(Image img, int srcX, int srcY, int width, int height, int dstX, int dstY, int transform) {
        // The flip and rotate cases transform the whole image, so the source offset is mirrored
        // inside the image to keep the same region under the clip. For example, width 64, srcX 10
        // and region width 16 give srcX 38. 8192, 16384 and 180 are DirectGraphics
        // FLIP_HORIZONTAL, FLIP_VERTICAL and ROTATE_180, and anchor 20 is TOP|LEFT. The clip stays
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
            directGraphics.drawImage(img, dstX - srcX, dstY - srcY, 20, transform);
        } else {
            graphics.drawImage(img, dstX - srcX, dstY - srcY, 20);
        }
    }

    private static void setIdAt(int id, int index) {
        idTable[index] = id;
    }

    /**
     * Returns the first slot holding id. An absent id throws IndexOutOfBoundsException.
     */
    private static final int findIdIndex(int id) {
        for (int i = 0; i < idTable.length; i++) {
            if (idTable[i] == id) {
                return i;
            }
        }

        throw new IndexOutOfBoundsException();
    }

    /**
     * Parses a .sfb animation with all numbers little-endian. A read failure or an image id
     * missing from idTable is printed and swallowed, and the Animation is returned without setData
     * having been called.
     */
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
            // These two shorts are read only to advance the stream.
            readShort(in);
            readShort(in);
            short idCount = readShort(in);
            // Each entry pairs a one-byte key used by frame parts with an image id that must
            // already be in idTable.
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
                short frameValue1 = readShort(in);
                short frameValue2 = readShort(in);
                // Each part takes six bytes. Byte 0 is raw, byte 1 is the idTable index, and bytes
                // 2 to 5 are shorts narrowed to byte, so values outside -128..127 wrap. Byte 3
                // keeps only the low two bits.
                byte parts[] = new byte[partCount * 6];
                for (int j = 0; j < partCount; j++) {
                    parts[j * 6 + 0] = in.readByte();
                    byte imageKey = in.readByte();
                    for (int k = 0; k < idCount; k++) {
                        if (idMap[k][0] == imageKey) {
                            // With no matching key, byte 1 stays 0, the first idTable slot. If
                            // several keys match, the last one wins.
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
                frameInfo[i][1] = frameValue1;
                frameInfo[i][2] = frameValue2;
            }

            short animCount = readShort(in);
            short animSteps[][] = new short[animCount][];
            short animInfo[][] = new short[animCount][2];
            for (int i = 0; i < animCount; i++) {
                short stepCount = readShort(in);
                short animFlags = (short) (readShort(in) & 3);
                // Each step takes five shorts. The first two are made relative to the file origin,
                // so x 120 with originX 100 is stored as 20.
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
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return animation;
    }

    /**
     * colorIndex is the vertical step per segment, space + 3 pixels. A color of 0 selects
     * character wrapping in layoutText, and any other value selects word wrapping.
     */
    private static void setTextLayout(int space, int color) {
        colorIndex = space + 3;
        fgColor = color;
    }

    private static void setLineSpacing(int space) {
        // Always selects character wrapping.
        setTextLayout(space, 0);
    }

    /**
     * lineIdx is 1-based and picks one box-full of segments. The segment numbers stored in
     * lineStartIdx are 1-based too, hence the -1. The last box runs to the final segment,
     * charWidth.
     */
    private static void drawText(Graphics g, int lineIdx, int x0, int startY) {
        int x = x0;
        int y = startY;
        char chars[] = text;
        int seg = lineStartIdx[lineIdx - 1];
        int lastSeg = lineIdx < lineCount ? lineStartIdx[lineIdx] - 1 : charWidth;
        Font font = g.getFont();
        switch (alignMode) {
            case 3: // '\003'
                do {
                    int start = segStart[seg - 1];
                    int len = segEnd[seg - 1] - start;
                    if (len != 0) {
                        // Centers each segment within boxWidth; box 100 and text 60 give x0 + 20.
                        int centerX = x0 + (boxWidth - font.charsWidth(chars, start, len)) / 2;
                        g.drawChars(chars, start, len, centerX, y, 20);
                    }
                    y += colorIndex;
                } while (seg++ < lastSeg);
                return;

            case 4: // '\004'
                int scrollSeg = lineStartIdx[0];
                int segCount = charWidth;
                int bottom = startY + boxHeight;
                // bgColor acts as a scroll counter. It grows by one per call until it passes
                // charHeight + boxHeight, when all the text has left the top, and then restarts at
                // colorIndex. The text therefore rises one pixel per frame from the bottom edge.
                bgColor = bgColor >= 0 && bgColor <= charHeight + boxHeight
                        ? ++bgColor
                        : colorIndex;
                y = bottom - bgColor;
                g.setClip(x0, startY, boxWidth, boxHeight);
                do {
                    int start = segStart[scrollSeg - 1];
                    int len = segEnd[scrollSeg - 1] - start;
                    // Segments wholly outside the box are skipped, and the clip trims the partly
                    // visible ones.
                    if (len != 0 && y > startY - colorIndex && y < bottom) {
                        g.drawChars(chars, start, len, x, y, 20);
                    }
                    y += colorIndex;
                } while (scrollSeg++ < segCount);
                return;

            case 5: // '\005'
                g.setClip(x0, startY, boxWidth, boxHeight);
                // The single line moves 2 pixels left per call. Once it has moved its full width
                // (scrollOffset) past x0, it restarts at half the box width.
                lineOffset = -lineOffset > scrollOffset ? boxWidth >> 1 : lineOffset - 2;
                x += lineOffset;
                g.drawChars(chars, 0, chars.length, x, y, 20);
                return;
        }
        do {
            int start = segStart[seg - 1];
            int len = segEnd[seg - 1] - start;
            if (len != 0) {
                g.drawChars(chars, start, len, x, y, 20);
            }
            y += colorIndex;
        } while (seg++ < lastSeg);
    }

    // Checks for punctuation, which is kept on the previous line segment.
    private static boolean isPunctuation(int c) {
        return ",./?;':!\uFF0C\u3002/\uFF1F\uFF1B\uFF1A\uFF01\u201D\u3001"
                .indexOf(c) < 0 ? false : true;
    }

    // Splits the loaded text into line segments and pages that fit the box.
    private static void layoutText(Font font, int alignment, int boxW, int boxH) {
        // Outputs: segStart/segEnd hold the [start, end) range of each segment, and lineStartIdx
        // holds the 1-based first segment of each box-full. charWidth is the segment count and
        // lineCount the box count. The scratch arrays cap at 100 segments, 30 boxes and 100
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
        // Starting at boxHeight forces the first segment to open a new box.
        int height = boxHeight;
        int length = cursorPos;
        if (fgColor == 0) {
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
                        // A two-character escape at the very end of the text does not open a box
                        // of its own.
                        if (pos == length - 2 && chars[pos] == '\\') {
                            atSegmentStart = false;
                            lines--;
                        }
                        // Each box starts colorIndex - 3 pixels down, and every segment adds
                        // colorIndex.
                        height = colorIndex - 3;
                    }
                    char c;
                    do {
                        // Character wrap: the segment grows until its width reaches boxWidth.
                        if (width >= boxWidth || pos >= length) {
                            break;
                        }
                        if ((c = chars[pos++]) == '\\') {
                            // "\n" (letterCodes[0]) ends the segment, and the pos - 2 below cuts
                            // the two escape characters from its end.
                            if ((c = chars[pos]) == letterCodes[0]) {
                                pos++;
                                escaped = 1;
                                break;
                            }
                            // A "\p" at a segment start (but not at text start) is skipped by
                            // moving the start past it. Anywhere else it ends the segment and
                            // forces the next one into a new box.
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
                        // Width looks one character ahead, clamped to reuse the last character at
                        // the end of the text.
                        width += font.charWidth(chars[pos < length ? pos : length - 1]);
                    } while (true);
                    ends[segCount - 1] = escaped == 0 ? pos : pos - 2;
                    height += colorIndex;
                } else {
                    pos++;
                    // Punctuation joins the previous segment: the slot just opened is dropped and
                    // the prior end is extended.
                    if (segCount > 1) {
                        segCount--;
                        ends[segCount - 1] = pos;
                    }
                }
                escaped = 0;
            } while (true);
        } else {
            // Word wrap: words end at spaces. A word that would overflow boxWidth starts the next
            // segment at wordStart, and pos steps back so the same space is examined again.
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
                    height = colorIndex - 3;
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
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            break;
                        }
                        if (c1 == letterCodes[1]) {
                            pos++;
                            height = boxHeight;
                            escaped = 1;
                            // The page break is recorded in breaks when the next box opens.
                            newPage = true;
                            wordStart = pos;
                            segmentEnd = pos - 2;
                            lineWidth = wordWidth;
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
                // The last segment runs to the end of the text unless it ended on an escape.
                if (pos >= length && escaped == 0) {
                    segmentEnd = length;
                }
                escaped = 0;
                ends[segCount - 1] = segmentEnd;
                height += colorIndex;
            } while (true);
        }
        segStart = new int[segCount];
        System.arraycopy(starts, 0, segStart, 0, segCount);
        segEnd = new int[segCount];
        System.arraycopy(ends, 0, segEnd, 0, segCount);
        lineStartIdx = new int[lines];
        System.arraycopy(lineStarts, 0, lineStartIdx, 0, lines);
        breakPos = new int[breakCount];
        System.arraycopy(breaks, 0, breakPos, 0, breakCount);
        charWidth = segCount;
        lineCount = lines;
        // Total height used by the scroll in mode 4: 12 segments at step 15 give 190.
        charHeight = colorIndex * segCount + 10;
        // Mode 5 scrolls the whole text as one line, starting at half the box width.
        if (alignment == 5) {
            scrollOffset = font.charsWidth(chars, 0, chars.length);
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
        // Captures the text between two matching "</tag>" markers, so "</H>hi</H>" with tagType 0
        // gives "hi". Tag type 5 matches 'D' followed by the tag string. Line breaks are dropped,
        // and without a second marker the capture runs to the end of the file. Content is limited
        // to 1024 chars and marker names to 9 chars. An IOException becomes
        // IllegalArgumentException.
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
                        // started becomes true only on the first ordinary character after the
                        // opening marker, so marker characters are never stored.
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
            cursorPos = count;
            text = new char[cursorPos];
            System.arraycopy(content, 0, text, 0, cursorPos);
            System.gc();
            return;
        } catch (IOException e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Reads a little-endian 16-bit value, the opposite byte order to DataInputStream.readShort;
     * bytes 0x34 0x12 give 0x1234. A missing byte throws EOFException.
     */
    private static short readShort(DataInputStream in) throws IOException {
        int i = in.read();
        int j = in.read();
        if ((i | j) < 0) {
            throw new EOFException();
        } else {
            return (short) ((j << 8) + (i << 0));
        }
    }

    /**
     * Little-endian 32-bit read; bytes 0x78 0x56 0x34 0x12 give 0x12345678.
     */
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

    /**
     * Text resources are read as little-endian 16-bit chars, the same byte order as readShort.
     */
    private static char readChar(DataInputStream in) throws IOException {
        int i = in.read();
        int j = in.read();
        if ((i | j) < 0) {
            throw new EOFException();
        } else {
            return (char) ((j << 8) + (i << 0));
        }
    }

    // Dispatches the current menu state to the matching stage operation.
    private void drawStage(int idx) {
        // Each call runs one loading step chosen by menuSelection. The step advances while
        // confirmDialog is true, and step 10 clears it, so the sequence stops there. The
        // background is centered on the 176x208 screen, since anchor 3 is HCENTER|VCENTER.
        clearScreen(0, 0);
        graphics.drawImage(background, 88, 104, 3);
        drawGauge();
        switch (menuSelection) {
            case 1: // '\001'
                clearEntities();
                break;

            case 2: // '\002'
                loadLevel(idx);
                break;

            case 5: // '\005'
                loadLevel2(idx);
                break;

            case 6: // '\006'
                renderLevel(idx);
                break;

            case 10: // '\n'
                confirmDialog = false;
                break;
        }
        if (confirmDialog) {
            menuSelection++;
        }
    }

    // Draws the gauge filled in proportion to the current step, blinking while it runs out.
    private static void drawGauge() {
        // The fill is menuSelection tenths of the gauge height, rising from y 188 at the gauge's
        // bottom edge; height 50 at step 4 fills 20 pixels. After confirmDialog clears, animFrame2
        // counts to 17 and ends the animation. The gauge is hidden at frames 3, 6 and 9, which
        // makes it blink.
        if (animating) {
            if (!confirmDialog) {
                animFrame2++;
                if (animFrame2 >= 17) {
                    animFrame2 = 0;
                    animating = false;
                }
            }
            if (animFrame2 < 1 || animFrame2 % 3 != 0 && animFrame2 < 10 || animFrame2 > 9) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0xffffff);
                graphics.fillRect(176 - gaugeImage.getWidth() - 10, 208 - gaugeImage.getHeight() - 20,
                        gaugeImage.getWidth(), gaugeImage.getHeight());
                graphics.setColor(255, 174, 74);
                graphics.fillRect(176 - gaugeImage.getWidth() - 10,
                        188 - menuSelection * gaugeImage.getHeight() / 10,
                        gaugeImage.getWidth(), menuSelection * gaugeImage.getHeight() / 10);
                graphics.drawImage(gaugeImage, 176 - gaugeImage.getWidth() - 10, 208 - gaugeImage.getHeight()
                        - 20, 0);
            }
        }
    }

    // Clears all active entity lists before loading a stage.
    private static final void clearEntities() {
        particles.removeAllElements();
        cells.removeAllElements();
        enemies.removeAllElements();
        actors.removeAllElements();
        if (titleImage != null) {
            titleImage = null;
        }
        if (backImage != null) {
            backImage = null;
        }
        boardTop = 0;
    }

    private final void renderLevel(int idx) {
        loadImages(idx);
        // Rings go one tile above the last cell.
        if (cells != null && cells.size() != 0) {
            addRings(((GameObject) cells.lastElement()).getTileX(),
                    ((GameObject) cells.lastElement()).getTileY() - 1);
        }
        loadFlashImage(idx);
    }

    // Loads map data for the selected level index; index 21 picks one of the maps at random.
    private final void loadLevel(int idx) {
        // Tiles are 16 pixels, so 15 rows give a mapHeight2 of 240. Width is taken from row 1, so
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
        rows = map.length;
        closePlayer = map[1].length;
        mapHeight2 = rows * 16;
        mapWidth2 = closePlayer * 16;
    }

    /**
     * Returns null if the image cannot be created.
     */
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
}
