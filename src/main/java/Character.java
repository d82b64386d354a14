/*
 * Models one game object whose mode, chosen in spawn, fixes its size, its coordinate space and
 * which paint routine runs. spawn reads kind to pick sizes, so kind must be set before it is
 * called. paint picks an Animation state from kind, variant and facing, then calls setState before
 * draw, so each paint call also advances the animation. step moves the object along a circle using
 * fixed-point sine and cosine tables. The static fields, such as health, livesLeft, controllable,
 * playerFacingLeft, animate and random, are shared by every Character.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Character {

    public int cooldown;
    public int bonus = 0;
    public int markTicks = 0;
    public int shotCount;
    public int drawX;
    public int drawY;
    public boolean marked = false;
    /**
     * Multiplier for each step's displacement. At 13, a table value of 1008 moves 13 * 1008 / 1024
     * = 12 pixels.
     */
    public int speed = 13;
    /**
     * Index into the sine and cosine tables. step raises it before use and resets it once it
     * reaches 36.
     */
    public int tick = 0;
    public int timer;
    public int touchCount;
    /**
     * Passed as the loop flag for the player sprite, so false holds the player's animation on its
     * current frame.
     */
    public static boolean animate = true;
    /**
     * Counts paint calls while dying in paintPlayer. spawn seeds it randomly for mode 2 kind 6.
     */
    public int frameCounter;
    public boolean dying;
    public boolean hit;
    public int kind;
    public int variant;
    /**
     * Per-instance facing read by paintSpecialSprite, separate from the static playerFacingLeft.
     */
    public boolean facingLeft;
    public int mode;
    public int rightMarkTicks;
    public int direction;
    public boolean active;
    /**
     * Main animation. Most paint routines call setState and then draw on it.
     */
    public Animation sprite;
    /**
     * Second animation, drawn by paintCar beside sprite for kinds 3 to 10. Those kinds need it set
     * before painting.
     */
    public Animation body;
    public Animation shadow;
    public boolean blinking;
    public boolean finished;
    public boolean flipped;
    public static boolean walkKeyHeld;
    public static boolean controllable;
    /**
     * Static facing shared by all instances, read by paintPlayer and getTileX.
     */
    public static boolean playerFacingLeft;
    /**
     * health is static, so it is shared by every Character.
     */
    public static int health = 3;
    public static int livesLeft = 3;
    /**
     * Static and seeded from the clock when the class loads, so the random frameCounter from spawn
     * differs between runs.
     */
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Animation state chosen by paintSpecialSprite for modes 6 and 7.
     */
    public int frameIndex;
    public int score = 0;
    /**
     * Set in spawn for mode 2 kind 7 and read by step to choose which table drives each axis.
     */
    public boolean clockwise;
    /**
     * Set per mode in spawn. paintCar overwrites them with 12 by 5 or 5 by 10 each time it runs.
     */
    public int width, height;

    /**
     * Modes 4 and 5, and mode 2 kinds 0 to 3, 5 and 6, get 16 by 16. A mode 2 kind outside 0 to 7,
     * or a mode not listed, keeps the previous width and height.
     */
    public final void spawn(int tileX, int tileY, int mode, Animation anim, int direction) {
        sprite = anim;
        this.mode = mode;
        this.direction = direction;
        switch (this.mode) {
            case 0: {
                width = 16;
                height = 24;
                // controllable is static, so spawning any mode 0 Character turns it on for all of
                // them.
                controllable = true;
                hit = false;
                dying = false;
                break;
            } case 1: {
                // Kind 0 gets a wide 12 by 6 box and every other kind a tall 6 by 12 one.
                if (kind == 0) {
                    width = 12;
                    height = 6;
                } else {
                    width = 6;
                    height = 12;
                }
                break;
            } case 3: {
                width = 16;
                height = 16;
                break;
            } case 6: {
                width = 37;
                height = 39;
                break;
            } case 7: {
                width = 30;
                height = 40;
                break;
            } case 2: {
                switch (kind) {
                    case 4: {
                        width = 48;
                        height = 16;
                        break;
                    } case 6: {
                        // Falls through into the 16 by 16 case after seeding frameCounter.
                        frameCounter = random.nextInt() % 6;
                    } case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    {
                        width = 16;
                        height = 16;
                        break;
                    }
                }
                // Kind 7 is not matched by the switch above, so its 10 by 10 size is set here.
                if (kind == 7) {
                    width = 10;
                    height = 10;
                    clockwise = this.direction <= 1310;
                }
                break;
            } case 4:
            case 5: {
                width = 16;
                height = 16;
            }
        }
        // Mode 0 keeps drawX in screen space, with the camera subtracted once here, and paintPlayer
        // draws it unchanged. All other modes keep world space and subtract the camera when
        // drawing.
        if (this.mode == 0) {
            drawX = tileCenterX(tileX) - GameCanvas.cameraX;
        } else if (this.mode == 1) {
            drawX = tileCenterX(tileX);
        } else {
            drawX = tileCenterX(tileX);
        }
        // Example: tile (3, 2) gives drawX 56 and drawY 49, before the camera shift that mode 0
        // applies to x.
        drawY = tileBottomY(tileY);
    }

    private static int tileCenterX(int n) {
        return n * 16 + 8;
    }

    private static int tileBottomY(int n) {
        return n * 16 + 17;
    }

    public final int getTileX() {
        if (mode == 0) {
            // Adds back the camera offset taken off in spawn. Facing left, a half tile is added as
            // well, so drawX 40 with cameraX 0 gives tile 3 instead of 2.
            if (playerFacingLeft) {
                return (drawX + GameCanvas.cameraX + 8) / 16;
            }
            return (drawX + GameCanvas.cameraX) / 16;
        }
        return drawX / 16;
    }

    public final int getTileY() {
        if (mode == 0) {
            return drawY / 16;
        }
        return drawY / 16;
    }

    /**
     * Integer division truncates toward zero, so -1 gives 0 rather than -1.
     */
    public static final int toTile(int n) {
        return n / 16;
    }

    /**
     * Modes outside 0 to 7 draw nothing.
     */
    public final void paint(Graphics graphics) {
        switch (mode) {
            case 0: {
                paintPlayer(graphics);
                break;
            } case 1: {
                paintCar(graphics);
                break;
            } case 2: {
                paintTile(graphics);
                break;
            } case 3: {
                paintTrack(graphics);
                break;
            } case 4: 
            case 5: 
            case 6: 
            case 7: {
                paintSpecialSprite(graphics);
                break;
            }
        }
    }

    /**
     * Every kind converts world to screen by subtracting the camera. The extra lift of 0, 1 or 2
     * pixels depends on the kind.
     */
    private void paintTile(Graphics graphics) {
        switch (kind) {
            case 0: {
                sprite.setState(0, false);
                sprite.draw(drawX - GameCanvas.cameraX, drawY - 1 - GameCanvas.cameraY);
                break;
            } case 1: {
                // Variant 0 draws state 1 without advancing it and then returns below. Variant 1
                // draws it looping, and any other variant draws nothing.
                if (variant == 0) {
                    sprite.setState(1, false);
                    sprite.draw(drawX - GameCanvas.cameraX, drawY - 1 - GameCanvas.cameraY);
                    sprite.prevFrame = 0;
                }
                if (variant == 1) {
                    sprite.setState(1, true);
                } else {
                    return;
                }
                sprite.draw(drawX - GameCanvas.cameraX, drawY - 1 - GameCanvas.cameraY);
                break;
            }
            case 2:
            case 3: {
                // Kind 2 uses states 2 and 3, and kind 3 uses 4 and 5, with the lower state for
                // variant 0. For example, kind 3 variant 1 gives state 5.
                sprite.setState(kind == 2 ? variant == 0 ? 2 : 3 : (variant == 0 ? 4 : 5), false);
                sprite.draw(drawX - GameCanvas.cameraX, drawY - 1 - GameCanvas.cameraY);
                break;
            }
            case 4: {
                sprite.setState(variant == 0 ? 6 : 7, true);
                sprite.draw(drawX - GameCanvas.cameraX, drawY - 1 - GameCanvas.cameraY);
                break;
            }
            case 5: {
                sprite.setState(variant == 0 ? 8 : 9, true);
                sprite.draw(drawX - GameCanvas.cameraX, drawY - 2 - GameCanvas.cameraY);
                break;
            }
            case 6: {
                // A variant outside 0 to 3 draws whatever state the sprite last had, without
                // advancing it.
                if (variant == 0) {
                    sprite.setState(13, true);
                }
                if (variant == 1) {
                    sprite.setState(14, true);
                }
                if (variant == 2) {
                    sprite.setState(15, true);
                }
                if (variant == 3) {
                    sprite.setState(16, true);
                }
                sprite.draw(drawX - GameCanvas.cameraX, drawY - 2 - GameCanvas.cameraY);
                break;
            }
            case 7: {
                sprite.setState(10, true);
                sprite.draw(drawX - GameCanvas.cameraX, drawY - GameCanvas.cameraY);
                break;
            }
            // Variant 0 uses state 12 and any other variant state 11.
            case 8: {
                sprite.setState(variant == 0 ? 12 : 11, true);
                sprite.draw(drawX - GameCanvas.cameraX, drawY - GameCanvas.cameraY);
            }
        }
    }

    /**
     * This size reset runs on every paint and replaces the 12 by 6 or 6 by 12 set in spawn.
     */
    private void paintCar(Graphics graphics) {
        if (kind == 0) {
            width = 12;
            height = 5;
        } else {
            width = 5;
            height = 10;
        }
        switch (kind) {
            case 0: {
                sprite.setState(0, true);
                sprite.draw(drawX - GameCanvas.cameraX, drawY - 1 - GameCanvas.cameraY);
                break;
            } case 1: {
                sprite.setState(1, true);
                sprite.draw(drawX - GameCanvas.cameraX, drawY - 1 - GameCanvas.cameraY);
                break;
            } case 3: {
                sprite.setState(1, true);
                sprite.draw(drawX - GameCanvas.cameraX, drawY - 1 - GameCanvas.cameraY);
                body.setState(0, true);
                body.draw(6 + (drawX - GameCanvas.cameraX), drawY - 1 - GameCanvas.cameraY);
                break;
            } case 4: {
                sprite.setState(1, true);
                sprite.draw(drawX - GameCanvas.cameraX, 9 + (drawY - 1 - GameCanvas.cameraY));
                body.setState(0, true);
                body.draw(4 + (drawX - GameCanvas.cameraX), drawY - 1 - GameCanvas.cameraY);
                break;
            } case 5: {
                sprite.setState(1, true);
                sprite.draw(drawX - GameCanvas.cameraX, drawY - 1 - GameCanvas.cameraY);
                body.setState(0, true);
                body.draw(drawX - GameCanvas.cameraX - 6, drawY - 1 - GameCanvas.cameraY);
                break;
            } case 6: {
            	sprite.setState(1, true);
                sprite.draw(drawX - GameCanvas.cameraX, 9 + (drawY - 1 - GameCanvas.cameraY));
                body.setState(0, true);
                body.draw(drawX - GameCanvas.cameraX - 4, drawY - 1 - GameCanvas.cameraY);
                break;
            } case 7: {
            	sprite.setState(1, true);
                sprite.draw(drawX - GameCanvas.cameraX, 2 + (drawY - 1 - GameCanvas.cameraY));
                body.setState(0, true);
                body.draw(drawX - GameCanvas.cameraX - 5, drawY - 1 - GameCanvas.cameraY - 5);
                break;
            } case 8: {
            	sprite.setState(1, true);
                sprite.draw(drawX - GameCanvas.cameraX, -1 + (drawY - 1 - GameCanvas.cameraY));
                body.setState(0, true);
                body.draw(drawX - GameCanvas.cameraX - 5, drawY - 1 - GameCanvas.cameraY);
                break;
            } case 9: {
            	sprite.setState(1, true);
                sprite.draw(drawX - GameCanvas.cameraX, 2 + (drawY - 1 - GameCanvas.cameraY));
                body.setState(0, true);
                body.draw(drawX - GameCanvas.cameraX + 5, drawY - 1 - GameCanvas.cameraY - 5);
                break;
            } case 10: {
            	sprite.setState(1, true);
                sprite.draw(drawX - GameCanvas.cameraX, -1 + (drawY - 1 - GameCanvas.cameraY));
                body.setState(0, true);
                body.draw(5 + (drawX - GameCanvas.cameraX), drawY - 1 - GameCanvas.cameraY);
                break;
            } case 2: {
            	break;
            }
        }
    }

    private void paintSpecialSprite(Graphics graphics) {
        switch (mode) {
            case 4: {
                if (kind == 0) {
                    sprite.setState(5, true);
                    sprite.draw(drawX - GameCanvas.cameraX, drawY - 1 - GameCanvas.cameraY);
                } else {
                    // Nonzero kinds are drawn 8 pixels higher, using state 6 when facing left and
                    // 8 otherwise.
                    sprite.setState(facingLeft ? 6 : 8, true);
                    sprite.draw(drawX - GameCanvas.cameraX, drawY - 1 - GameCanvas.cameraY - 8);
                }
                break;
            }
            case 5: {
                if (kind == 0) {
                    sprite.setState(2, true);
                    sprite.draw(drawX - GameCanvas.cameraX, drawY - 1 - GameCanvas.cameraY);
                } else {
                    sprite.setState(1, true);
                    sprite.draw(drawX - GameCanvas.cameraX, drawY - 1 - GameCanvas.cameraY);
                }
                break;
            }
            case 6: {
                // Kinds 0 to 5 use their own number when facing left and that number plus 6 otherwise. A
                // kind not listed reuses the previous frameIndex.
                switch (kind) {
                    case 0: {
                        frameIndex = facingLeft ? 0 : 6;
                        break;
                    }
                    case 1: {
                        frameIndex = facingLeft ? 1 : 7;
                        break;
                    }
                    case 2: {
                        frameIndex = facingLeft ? 2 : 8;
                        break;
                    }
                    case 3: {
                        frameIndex = facingLeft ? 3 : 9;
                        break;
                    }
                    case 4: {
                        frameIndex = facingLeft ? 4 : 10;
                        break;
                    }
                    case 5: {
                        frameIndex = facingLeft ? 5 : 11;
                        break;
                    }
                    // Kinds 6 and 7 do not follow the plus-6 pattern and use states 12 and 13,
                    // then 14 and 15.
                    case 6: {
                        frameIndex = facingLeft ? 12 : 13;
                        break;
                    }
                    case 7: {
                        frameIndex = facingLeft ? 14 : 15;
                        break;
                    }
                }
                sprite.setState(frameIndex, true);
                sprite.draw(drawX - GameCanvas.cameraX, drawY - GameCanvas.cameraY);
                break;
            }
            case 7: {
                // Kind 0 uses state 0 and every other kind state 1.
                frameIndex = kind == 0 ? 0 : 1;
                sprite.setState(frameIndex, true);
                sprite.draw(drawX - GameCanvas.cameraX, drawY - GameCanvas.cameraY);
                break;
            }
        }
    }

    private void paintTrack(Graphics graphics) {
        // Mode 3 always draws looping state 11.
        sprite.setState(11, true);
        sprite.draw(drawX - GameCanvas.cameraX, drawY - 1 - GameCanvas.cameraY);
    }

    private void paintPlayer(Graphics graphics) {
        switch (kind) {
            case 0: {
                // For kinds 0 to 4 the left-facing state is the right-facing state plus 5, while kinds 5
                // and 6 look the same either way.
                sprite.setState(playerFacingLeft ? 5 : 0, animate);
                break;
            }
            case 1: {
                sprite.setState(playerFacingLeft ? 6 : 1, animate);
                break;
            }
            case 2: {
                sprite.setState(playerFacingLeft ? 7 : 2, animate);
                break;
            }
            case 3: {
                sprite.setState(playerFacingLeft ? 8 : 3, animate);
                break;
            }
            case 4: {
                sprite.setState(playerFacingLeft ? 9 : 4, animate);
                break;
            }
            case 5: {
                sprite.setState(10, animate);
                break;
            }
            case 6: {
                sprite.setState(11, animate);
                break;
            }
        }
        // Each paint while dying counts one frame, and the sequence lasts 26 paints.
        if (dying) {
            // The health point is taken once, on the second dying frame, even while jumping;
            // jumping only skips moving the body.
            if (++frameCounter == 2) {
                if (kind != 3 && kind != 4 && !GameCanvas.jumping) {
                    // Moves up 16 pixels only when the result stays above 26, so drawY 40 stays at
                    // 40.
                    if (drawY - 16 > 26) {
                        drawY -= 16;
                    }
                    // Eight single steps are enough to reach a drawY with remainder 1 modulo 8
                    // from any non-negative start: 50 becomes 49 and 40 becomes 33.
                    for (int n = 0; n < 8; ++n) {
                        if (drawY % 8 != 1) {
                            --drawY;
                        }
                    }
                }
                --health;
            }
            // Skipping every third count makes the player blink: counts 3, 6 and so on up to 24
            // are not drawn.
            if (frameCounter % 3 != 0) {
                sprite.draw(drawX, drawY - 1 - GameCanvas.cameraY);
            }
            // Clearing frameCounter lets a later death run the same sequence, including the health
            // loss at count 2.
            if (frameCounter >= 26) {
                dying = false;
                frameCounter = 0;
                return;
            }
        } else {
            sprite.draw(drawX, drawY - 1 - GameCanvas.cameraY);
        }
    }

    /**
     * Indexed by tick. Index 36 holds the same values as index 0, so the last step of a lap uses
     * the angle-zero values.
     */
    public static final short[] cosTable = new short[37];
    public static final short[] sinTable = new short[37];
    private static final int FLOAT_SHIFT = 10;
    private static final int FLOAT_MUL = 1 << FLOAT_SHIFT;

    /**
     * tick is raised before the lookup, so the indices used run from 1 to 36 and a full lap takes
     * 36 calls. Each displacement is truncated toward zero: speed 13 with table value 177 moves 2
     * pixels.
     */
    public final void step() {
        ++tick;
        // clockwise swaps sine and cosine, which changes where on the circle the motion starts and
        // reverses its turning direction.
        if (clockwise) {
            drawX += speed * cosTable[tick % 37] / FLOAT_MUL;
            drawY += speed * sinTable[tick % 37] / FLOAT_MUL;
        } else {
            drawX += speed * sinTable[tick % 37] / FLOAT_MUL;
            drawY += speed * cosTable[tick % 37] / FLOAT_MUL;
        }
        if (tick >= 36) {
            tick = 0;
        }
    }

    // fixed-point (x1024) cosine and sine in 10 degree steps
    static {
        // Entries that are never assigned, namely cosTable[9], cosTable[27], sinTable[0],
        // sinTable[18] and sinTable[36], keep Java's default 0.
        cosTable[0] = FLOAT_MUL;
        cosTable[1] = 1008;
        cosTable[2] = 962;
        cosTable[3] = 886;
        cosTable[4] = 784;
        cosTable[5] = 658;
        cosTable[6] = 512;
        cosTable[7] = 350;
        cosTable[8] = 177;

        cosTable[10] = -177;
        cosTable[11] = -350;
        cosTable[12] = -512;
        cosTable[13] = -658;
        cosTable[14] = -784;
        cosTable[15] = -886;
        cosTable[16] = -962;
        cosTable[17] = -1008;
        cosTable[18] = -FLOAT_MUL;
        cosTable[19] = -1008;
        cosTable[20] = -962;
        cosTable[21] = -886;
        cosTable[22] = -784;
        cosTable[23] = -658;
        cosTable[24] = -512;
        cosTable[25] = -350;
        cosTable[26] = -177;
        cosTable[28] = 177;
        cosTable[29] = 350;
        cosTable[30] = 512;
        cosTable[31] = 658;
        cosTable[32] = 784;
        cosTable[33] = 886;
        cosTable[34] = 962;
        cosTable[35] = 1008;
        cosTable[36] = FLOAT_MUL;

        // Each sinTable entry equals cosTable at the index 27 entries further on, wrapping at 36.
        // For example, sinTable[1] equals cosTable[28], both 177.
        sinTable[1] = 177;
        sinTable[2] = 350;
        sinTable[3] = 512;
        sinTable[4] = 658;
        sinTable[5] = 784;
        sinTable[6] = 886;
        sinTable[7] = 962;
        sinTable[8] = 1008;
        sinTable[9] = FLOAT_MUL;
        sinTable[10] = 1008;
        sinTable[11] = 962;
        sinTable[12] = 886;
        sinTable[13] = 784;
        sinTable[14] = 658;
        sinTable[15] = 512;
        sinTable[16] = 350;
        sinTable[17] = 177;
        sinTable[19] = -177;
        sinTable[20] = -350;
        sinTable[21] = -512;
        sinTable[22] = -658;
        sinTable[23] = -784;
        sinTable[24] = -886;
        sinTable[25] = -962;
        sinTable[26] = -1008;
        sinTable[27] = -FLOAT_MUL;
        sinTable[28] = -1008;
        sinTable[29] = -962;
        sinTable[30] = -886;
        sinTable[31] = -784;
        sinTable[32] = -658;
        sinTable[33] = -512;
        sinTable[34] = -350;
        sinTable[35] = -177;

    }
}
