/**
 * Plays frame-based sprite animations from shared data tables. setData or copy supplies the
 * tables, setState picks a state and advances its frame timer at most once per call, and draw
 * renders the frame recorded just before that advance by placing each piece of the frame's part
 * with the combined flips. The animation speed therefore follows how often setState is called.
 * Instances made by copy share the arrays but keep their own state, frame, timer and position.
 */
public final class Animation {

    /**
     * One row per state with five values per frame. draw reads the x offset at 0, the y offset at
     * 1, transform bits at 3 and the part index at 4. advance reads index 2 of the row, which is
     * frame 0's third value, as the tick delay for every frame.
     */
    private short[][] frameData;
    /**
     * Index 0 is the state's frame count. Index 1 holds transform bits that are ORed into every
     * frame of the state.
     */
    private short[][] stateData;
    public short[][] partData;
    private short[][] partRects;
    /**
     * Six bytes per piece for each part. draw reads the image index at 1, the rectangle index at
     * 2, flags at 3 and the x and y offsets at 4 and 5.
     */
    private byte[][] spriteData;
    public short prevFrame;
    public short frame;
    private int stateCount;
    private int partCount;
    private int rectCount;
    public int state;
    public int lastState;
    private boolean looping;
    public boolean enabled;
    private int tickCounter;
    public int x;
    public int y;

    public Animation() {
        init(0, 0, true);
    }

    public final void setData(short[][] frameData, short[][] stateData, byte[][] spriteData, short[][] partData, short[][] partRects) {
        this.frameData = frameData;
        stateCount = frameData.length;

        this.stateData = stateData;
        this.spriteData = spriteData;

        this.partData = partData;
        partCount = partData.length;

        this.partRects = partRects;
        rectCount = partRects.length;
    }

    /**
     * The new instance points at the same table arrays, so edits to their contents show in both.
     * It starts from the constructor's defaults: state 0, frame 0, position 0,0 and enabled.
     */
    public final Animation copy() {
        Animation copy = new Animation();
        copy.frameData = frameData;
        copy.stateCount = stateCount;
        copy.stateData = stateData;
        copy.spriteData = spriteData;
        copy.partData = partData;
        copy.partCount = partCount;
        copy.partRects = partRects;
        copy.rectCount = rectCount;
        return copy;
    }

    private void init(int x, int y, boolean enabled) {
        looping = true;
        state = 0;
        lastState = 0;
        this.enabled = enabled;
        setPosition(x, y);
        reset();
    }

    private void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final boolean isAtEnd() {
        return isLastFrame(state);
    }

    /**
     * With a frame count of 4 this is true when frame is 3.
     */
    private boolean isLastFrame(int state) {
        return frame == stateData[state][0] - 1;
    }

    private void reset() {
        frame = 0;
        tickCounter = 0;
        prevFrame = frame;
    }

    /**
     * With a delay of 3 the frame moves on every third call and wraps to 0 after the last frame.
     * With loop false only prevFrame is refreshed and the frame stays put.
     */
    private void advance(int state, boolean loop) {
        prevFrame = frame;
        if (loop) {
            ++tickCounter;
            if (tickCounter >= frameData[state][2]) {
                tickCounter = 0;
                frame = (frame >= stateData[state][0] - 1) ? (short) 0 : (short) (frame + 1);
            }
        }
    }

    public final void setState(int state, boolean loop) {
        applyState(x, y, state, loop);
    }

    private void applyState(int x, int y, int state, boolean loop) {
        // The loop flag is kept in looping, and advance reads it from there.
        looping = loop;
        this.state = state;
        // A change of state restarts at frame 0 with a cleared timer. Repeating the same state
        // keeps the timer running.
        if (lastState != this.state) {
            reset();
            lastState = this.state;
        }
        setPosition(x, y);
        advance(this.state, looping);
    }

    public final void draw(int x, int y) {
        int tx;
        int ty;

        if (!enabled) {
            return;
        }

        int prevFrameIdx = prevFrame;
        int pdx = frameData[state][prevFrameIdx * 5 + 0];
        int pdy = frameData[state][prevFrameIdx * 5 + 1];
        int partId = frameData[state][prevFrameIdx * 5 + 4];
        int transform = stateData[state][1] | frameData[state][prevFrameIdx * 5 + 3];

        byte[] pieces = spriteData[partId];

        int pieceCount = partData[partId][0];
        int partWidth = partData[partId][1];
        int partHeight = partData[partId][2];

        int ox = 0;
        int oy = 0;
        // an out-of-range flag combination keeps the flip of the previous piece
        int flipMode = 0;

        for (int c = 0; c < pieceCount; ++c) {
            int srcRect = pieces[c * 6 + 2];
            int drawFlags = pieces[c * 6 + 3];

            short srcX = this.partRects[srcRect][0];
            short srcY = this.partRects[srcRect][1];
            short srcW = this.partRects[srcRect][2];
            short srcH = this.partRects[srcRect][3];

            switch (transform) {
                case 0:
                case 2:
                default:
                    ox = pieces[c * 6 + 4];
                    oy = pieces[c * 6 + 5];
                    break;

                // Transforms 1 and 3 mirror the piece across the part width. With width 32, offset
                // 4 and piece width 8, the piece lands at 20.
                case 1:
                case 3:
                    ox = partWidth - pieces[c * 6 + 4] - srcW;
                    oy = pieces[c * 6 + 5];
                    break;
            }

            // Transforms 2 and 3 mirror across the part height in the same way. 0 and any value
            // above 3 keep the stored offsets.
            switch (transform) {
                case 2:
                case 3:
                    oy = partHeight - pieces[c * 6 + 5] - srcH;
                    break;
            }

            tx = ox + (this.x + x + pdx);
            ty = oy + (this.y + y + pdy);

            // Skips a piece whose rectangle lies entirely left of or above 0, or starts at or past
            // 176 in x or 208 in y.
            if (tx >= 176 || ty >= 208 || tx + srcW <= 0 || ty + srcH <= 0) {
                continue;
            }

            int totalTransform;
            // Equal flags cancel out, and a zero on one side takes the other. Two different
            // nonzero flags combine their flips, so 1 and 2 give 3 and 1 and 3 give 2.
            if (transform == drawFlags) {
                totalTransform = 0;
            } else if (transform == 0 || drawFlags == 0) {
                totalTransform = transform + drawFlags;
            } else {
                totalTransform = transform ^ drawFlags;
            }

            switch (totalTransform) {
                case 0:
                    flipMode = 0;
                    break;
                case 1:
                    flipMode = 8192;
                    break;
                case 2:
                    flipMode = 16384;
                    break;
                case 3:
                    flipMode = 180;
                    break;
            }

            GameCanvas.drawFlipped(GameCanvas.images[pieces[c * 6 + 1]], srcX, srcY, srcW, srcH, tx, ty, flipMode);
        }
    }
}
