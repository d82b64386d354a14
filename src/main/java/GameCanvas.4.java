import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas. Nearly all state is static, so every instance shares the same actors,
 * camera and input masks.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    private static int pressedKeys;
    private static int buttonMask;
    private static int keyState;
    private static int gameState = 0;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static Image[] images;
    public static int cameraX;
    public static int cameraY;
    public static int mapWidth2;
    public static int mapHeight2;
    public static int rows;
    public static int lives2;
    /**
     * Seeded from the clock, so each run gets a different sequence.
     */
    public static Random random = new Random(System.currentTimeMillis());
    public static int level;
    public static Vector actors = new Vector();
    public static Vector enemies = new Vector();
    public static Vector cells = new Vector();
    public static Vector particles = new Vector();
    public static Image titleImage;
    public long frameTime;
    public static boolean debugOverlay;
    public static short[] shortData;
    public static short[] snowY;
    public static short[] birdY;
    public static short[] cloudX;
    public static short[] cloudY;
    public static int animationTicks;
    public static int glueY = 104;
    public static boolean glueActive;
    public static boolean glueDispensing;
    public static int power;
    public static int labelScore;
    public static int skewerComboCount;
    public static int bonusTimer;
    public static int attackFrame;
    public static int bestLevel;
    public static boolean cutscene;
    public static int scrollSpeed = 2;
    public static int difficulty2 = 9;
    public static boolean dirty;
    public static boolean fallingFlag;
    public static int deltaX = 0;
    public static int deltaY = 0;
    public static int airTicks;
    /**
     * Pixel step per input tick for moves made while jumping.
     */
    public int jumpHeight = 4;
    public static boolean fireRequested;
    public static boolean cheatMode;
    public static int jumpTick;
    /**
     * handleStun ends the jump once jumpTick passes this value.
     */
    public static int stunLimit = 14;
    public static int jumpDirection;
    public static boolean jumping;
    public Character player;
    public static boolean canControl;

    // A hidden neighbour becomes visible again after 55 ticks next to a visible actor.
    private static void updatePlatforms() {
        // The guard is needed because index 0 reads index 1. An empty or single-actor list has no
        // neighbours.
        if (actors == null || actors.size() <= 1) return;
        for (int i = 0; i < actors.size(); i++) {
            Character actorRef = (Character) actors.elementAt(i);
            if (i == 0 && actorRef.visible) {
                if (!((Character) actors.elementAt(i + 1)).visible) {
                    actorRef.combo++;
                    if (actorRef.combo >= 55) {
                        ((Character) actors.elementAt(i + 1)).visible = true;
                    }
                } else {
                    actorRef.combo = 0;
                }
            }
            // (i - 1) > 0 needs at least three actors. With exactly two, the last actor never
            // revives the first.
            if (i == actors.size() - 1 && (i - 1) > 0) {
                if (actorRef.visible) {
                    if (!((Character) actors.elementAt(i - 1)).visible) {
                        actorRef.combo++;
                        if (actorRef.combo >= 55) {
                            ((Character) actors.elementAt(i - 1)).visible = true;
                        }
                    } else {
                        actorRef.combo = 0;
                    }
                }
            }
            // Middle actors keep two separate counters: combo for the left neighbour and hits for
            // the right. Each reaches 55 on its own.
            if (i > 0 && i < actors.size() - 1 && actorRef.visible) {
                if (!((Character) actors.elementAt(i - 1)).visible) {
                    actorRef.combo++;
                    if (actorRef.combo >= 55) {
                        ((Character) actors.elementAt(i - 1)).visible = true;
                    }
                } else {
                    actorRef.combo = 0;
                }
                if (!((Character) actors.elementAt(i + 1)).visible) {
                    actorRef.hits++;
                    if (actorRef.hits >= 55) {
                        ((Character) actors.elementAt(i + 1)).visible = true;
                    }
                } else {
                    actorRef.hits = 0;
                }
            }
        }
    }

    private void updatePlayerMotion(int dir) {
        if (cells != null && cells.size() != 0) {
            for (int i = 0; i < actors.size(); i++) {
                // Only the first actor touching cells[0] is removed per call. The method then
                // returns, so nothing moves this tick.
                if (collides((Character) actors.elementAt(i), (Character) cells.elementAt(0))) {
                    GameCanvas.canControl = true;
                    GameCanvas.dirty = true;
                    actors.removeElementAt(i);
                    if (GameCanvas.level == 21) {
                        GameCanvas.startLevel(21);
                        bestLevel++;
                        // Worked example: lives2 = 25 gives maxLives += 2, then +1, so +3 in
                        // total. Level 21 restarts itself rather than advancing.
                        Character.maxLives += GameCanvas.lives2 / 10;
                        Character.maxLives++;
                        Character.lives = 3;
                    }
                    return;
                }
            }
        }
        if (cells != null) {
            for (int i = 0; i < actors.size(); i++) {
                Character actor = (Character) actors.elementAt(i);
                // flipped stays set only while the player touches every actor. A single actor out
                // of contact clears it.
                if (!collidesWithScroll(player, actor)) {
                    player.flipped = false;
                }
            }
            // dir indexes actors and must be below actors.size().
            Character self = (Character) GameCanvas.actors.elementAt(dir);
            self.distance = nextDirection(self, self.distance);
            if (!canControl) {
                switch (self.distance) {
                    case 2: {
                        // UP
                        if (self.variant == 1) {
                            // Variant 1 waits difficulty2 ticks (9 by default) before it moves.
                            // kind then becomes 1 for vertical moves and 0 for horizontal ones.
                            self.frameCounter++;
                            if (self.frameCounter >= GameCanvas.difficulty2) {
                                self.kind = 1;
                                self.variant = 0;
                                self.frameCounter = 0;
                            }
                        }
                        if (self.variant == 0) {
                            self.drawY -= GameCanvas.scrollSpeed;
                            // The camera follows only when timer is 0 and the screen Y passes 104,
                            // half of the 208 bottom bound. Upward scrolling stops at 0, and
                            // downward scrolling has no clamp here.
                            if (self.timer == 0 &&
                              (self.drawY - GameCanvas.cameraY) <= 104) {
                                GameCanvas.cameraY = (GameCanvas.cameraY -
                                  GameCanvas.scrollSpeed < 0 ? 0 :
                                  GameCanvas.cameraY - GameCanvas.scrollSpeed);
                            }
                        }
                        break;
                    }
                    case 4: {
                        // LEFT
                        if (self.variant == 1) {
                            self.frameCounter++;
                            if (self.frameCounter >= GameCanvas.difficulty2) {
                                self.kind = 0;
                                self.variant = 0;
                                self.frameCounter = 0;
                            }
                        }
                        if (self.variant == 0) {
                            self.drawX -= GameCanvas.scrollSpeed;
                        }
                        break;
                    }
                    case 6: {
                        // RIGHT
                        if (self.variant == 1) {
                            self.frameCounter++;
                            if (self.frameCounter >= GameCanvas.difficulty2) {
                                self.kind = 0;
                                self.variant = 0;
                                self.frameCounter = 0;
                            }
                        }
                        if (self.variant == 0) {
                            self.drawX += GameCanvas.scrollSpeed;
                        }
                        break;
                    }
                    case 8: {
                        // DOWN
                        if (self.variant == 1) {
                            self.frameCounter++;
                            if (self.frameCounter >= GameCanvas.difficulty2) {
                                self.kind = 1;
                                self.variant = 0;
                                self.frameCounter = 0;
                            }
                        }
                        if (self.variant == 0) {
                            self.drawY += GameCanvas.scrollSpeed;
                            if (self.timer == 0 &&
                              (self.drawY - GameCanvas.cameraY) >= 104) {
                                GameCanvas.cameraY += GameCanvas.scrollSpeed;
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    private void snapToGround() {
        // Only acts while jumping. It ends the jump and resets airTicks.
        if (!jumping) return;
        airTicks = 0;
        jumping = false;
        // Steps up to the nearest drawY with drawY % 8 == 1, at most 8 steps; for example, 14
        // becomes 9.
        for (int i = 0; i < 8; i++) {
            if (player.drawY % 8 == 1) break;
            player.drawY--;
        }
        // Rounds world X up to a multiple of 4; for example, drawX + cameraX = 10 adds 2.
        if ((player.drawX + cameraX) % 4 != 0) {
            player.drawX += 4 - ((player.drawX + cameraX) % 4);
        }
        if (particles != null) {
            for (int i = 0; i < particles.size(); i++) {
                Character pclone = (Character) particles.elementAt(i);
                // On landing, particles of kind 10-12 with score <= 0 that are inactive turn into
                // kind 5.
                if (pclone.kind == 10
                  || pclone.kind == 11
                  || pclone.kind == 12) {
                    if (pclone.score <= 0 && !pclone.active) {
                        pclone.kind = 5;
                    }
                }
            }
        }
    }

    private void updateJumpMotion() {
        if (jumping) {
            airTicks++;
            // one of eight directions, clockwise from up-left
            switch (GameCanvas.attackFrame % 8) {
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
            Character player_ = this.player;
            player_.drawX += deltaX;
            Character player__ = this.player;
            player__.drawY += deltaY;
            if (this.player.drawY - cameraY >= 208) {
                this.player.drawY = 208 + cameraY;
            }
            // After the clamp above, the screen Y cannot exceed 208. So the flight ends either
            // after 80 ticks or when the player leaves the top of the screen.
            if (airTicks >= 80
              || (this.player.drawY - cameraY) < 0
                || (this.player.drawY - cameraY) > 208) {
                snapToGround();
                fallingFlag = true;
            }
            return;
        }
        // During a handleStun jump, gravity here is held off until tick 13, so the two don't both
        // move the player.
        if (cheatMode && jumpTick < 13) {
            return;
        }
        if (this.player.flipped || this.player.kind == 5) {
            return;
        }
        // The player falls 8 px when there is room below, and also when boxed in on all four
        // sides.
        if (canMove(this.player, 1, 8)
          || !canMove(this.player, 0, 8) && !canMove(this.player, 0, 2)
            && !canMove(this.player, 0, 4) && !canMove(this.player, 0, 6)) {
            fallingFlag = true;
            this.player.kind = 3;
            this.player.distance = 8; // DOWN
            Character player___ = this.player;
            player___.drawY += 8;
            return;
        }
        fallingFlag = false;
        if (this.player.kind == 3) {
            this.player.kind = 0;
        }
    }

    private void handleInput() {
        if (Character.grounded) {
            boolean flag;
            // paused is set when either mask holds a value outside this single-bit list, such as
            // 16, 32, 64 or any combination of bits.
            if (pressedKeys != 0 && pressedKeys != 4 && pressedKeys != 256 && pressedKeys != 1
              && pressedKeys != 2 && pressedKeys != 8 && pressedKeys != 128 && pressedKeys != 512
              && pressedKeys != 8192 && pressedKeys != 4096 && pressedKeys != 1024 && pressedKeys != 2048
              || buttonMask != 0 && buttonMask != 4 && buttonMask != 256 && buttonMask != 1
                && buttonMask != 2 && buttonMask != 128 && buttonMask != 8 && buttonMask != 512
                && buttonMask != 8192 && buttonMask != 4096 && buttonMask != 1024 && buttonMask != 2048) {
                // kind is left unchanged only when both masks are exactly 32.
                if (pressedKeys != 32 || buttonMask != 32) {
                    this.player.kind = 1;
                }
                flag = true;
            } else {
                this.player.kind = 0;
                flag = false;
            }
            Character.paused = flag;
            if ((buttonMask & 0x10) != 0) {
                if (GameCanvas.cheatMode && GameCanvas.jumpDirection > 0) {
                    return;
                }
                // Character.night goes with facing left here, and 0x40 below clears it for right.
                // A press against the current facing only turns the player and ends the tick.
                // Movement starts with the next press.
                if (Character.night == false) {
                    Character.night = true;
                    return;
                }
                this.player.distance = 4;
                Character.night = true;
                if (jumping) {
                    // A map width of 176 does not scroll, so the player is only clamped to x >= 8.
                    // On a wider map the player moves freely at either edge; mid-map the player is
                    // held at x = 88 and the camera scrolls instead.
                    if (mapWidth2 != 176) {
                        if (cameraX == 0) {
                            this.player.drawX = (this.player.drawX - jumpHeight) > 8
                              ? this.player.drawX - jumpHeight : 8;
                        } else if (cameraX <= mapWidth2 - 176) {
                            if ((this.player.drawX - jumpHeight) >= 88) {
                                this.player.drawX -= jumpHeight;
                                // Returning here ends handleInput for this tick. The fire keys,
                                // the state switch and the debug skip below are not checked.
                                return;
                            }
                            this.player.drawX = 88;
                        }
                        if (this.player.drawX <= 88) {
                            scrollCamera(0, jumpHeight);
                            return;
                        }
                    } else {
                        this.player.drawX = (this.player.drawX - jumpHeight) > 8
                          ? this.player.drawX - jumpHeight : 8;
                    }
                    return;
                }
                this.player.kind = 1;
                if (canMove(this.player, jumpHeight, this.player.distance)
                  && !this.player.hit || (GameCanvas.cheatMode
                  && GameCanvas.jumpDirection == 0 && jumpTick < 12
                  && (!canMove(this.player, 0, 8)
                    || !canMove(this.player, 0, 2)
                    || !canMove(this.player, 0, 4)
                    || !canMove(this.player, 0, 6)))) {
                    if (mapWidth2 != 176) {
                        if (cameraX == 0) {
                            this.player.drawX = (this.player.drawX - jumpHeight) > 8
                              ? this.player.drawX - jumpHeight : 8;
                        } else if (cameraX <= mapWidth2 - 176) {
                            if ((this.player.drawX - jumpHeight) >= 88) {
                                this.player.drawX -= jumpHeight;
                                return;
                            }
                            this.player.drawX = 88;
                        }
                        if (this.player.drawX <= 88) {
                            scrollCamera(0, jumpHeight);
                        }
                    } else {
                        this.player.drawX = (this.player.drawX - jumpHeight) > 8
                          ? this.player.drawX - jumpHeight : 8;
                    }
                }
            }
            if ((buttonMask & 0x40) != 0) {
                if (GameCanvas.cheatMode && GameCanvas.jumpDirection > 0) {
                    return;
                }
                if (Character.night) {
                    Character.night = false;
                    return;
                }
                this.player.distance = 6;
                Character.night = false;
                if (jumping) {
                    if (mapWidth2 != 176) {
                        if (cameraX >= mapWidth2 - 176) {
                            // 168 is the rightmost x the player may reach at the right edge or on
                            // a non-scrolling map.
                            this.player.drawX = (this.player.drawX + jumpHeight) < 168 ?
                              this.player.drawX + jumpHeight : 168;
                        } else {
                            if ((this.player.drawX + jumpHeight) <= 88) {
                                this.player.drawX += jumpHeight;
                                return;
                            }
                            if ((this.player.drawX + jumpHeight) > 88) {
                                this.player.drawX = 88;
                            }
                        }
                        if (this.player.drawX <= 88) {
                            scrollCamera(1, jumpHeight);
                            return;
                        }
                    } else {
                        this.player.drawX = (this.player.drawX + jumpHeight) < 168 ?
                          this.player.drawX + jumpHeight : 168;
                    }
                    return;
                }
                this.player.kind = 1;
                if (canMove(this.player, jumpHeight, this.player.distance)
                  && !this.player.hit || (GameCanvas.cheatMode
                  && GameCanvas.jumpDirection == 0 && jumpTick < 12
                  && (!canMove(this.player, 1, 8)
                    || !canMove(this.player, 0, 2)
                    || !canMove(this.player, 0, 4)
                    || !canMove(this.player, 0, 6)))) {
                    if (mapWidth2 != 176) {
                        if (cameraX <= 0) {
                            if ((this.player.drawX + jumpHeight) <= 88) {
                                this.player.drawX += jumpHeight;
                                return;
                            }
                            if ((this.player.drawX + jumpHeight) > 88) {
                                this.player.drawX = 88;
                            }
                        } else if (cameraX >= mapWidth2 - 176) {
                            this.player.drawX = (this.player.drawX + jumpHeight) < 168 ?
                              this.player.drawX + jumpHeight : 168;
                        }
                        if (this.player.drawX >= 88) {
                            scrollCamera(1, jumpHeight);
                        }
                    } else {
                        this.player.drawX = (this.player.drawX + jumpHeight) < 168 ?
                          this.player.drawX + jumpHeight : 168;
                    }
                }
            }
            if (jumping && (buttonMask & 4) != 0) {
                this.player.distance = 2;
                // The upward step is clamped so that drawY - cameraY never drops below the
                // player's height.
                this.player.drawY = ((this.player.drawY - GameCanvas.cameraY) - this.player.height) <= 0
                  ? GameCanvas.cameraY + this.player.height
                  : this.player.drawY - jumpHeight;
                return;
            }
            // keyState bits 4, 2 and 8 start a handleStun jump with direction 0 (straight up), 1
            // (left) or 2 (right). They are ignored while falling, hit or already in cheatMode,
            // and bits 2 and 8 are also ignored while jumping.
            if ((GameCanvas.keyState & 4) != 0) {
                if (GameCanvas.fallingFlag) {
                    return;
                }
                if (!this.player.hit && !cheatMode) {
                    cheatMode = true;
                    GameCanvas.jumpDirection = 0;
                }
            }
            if ((buttonMask & 0x100) != 0 && jumping) {
                this.player.distance = 8; // DOWN
                // 203 is 208 - 5. Near the bottom the player is pinned 5 px above it instead of
                // stepping by jumpHeight.
                if ((this.player.drawY - GameCanvas.cameraY) >= 203) {
                    this.player.drawY = 208 + cameraY - 5;
                } else {
                    this.player.drawY += jumpHeight;
                }
                return;
            }
            if ((GameCanvas.keyState & 2) != 0) {
                if (jumping) {
                    return;
                }
                if (GameCanvas.fallingFlag) {
                    return;
                }
                if (!this.player.hit && !cheatMode) {
                    cheatMode = true;
                    GameCanvas.jumpDirection = 1;
                }
            }
            if ((GameCanvas.keyState & 8) != 0) {
                if (jumping) {
                    return;
                }
                if (GameCanvas.fallingFlag) {
                    return;
                }
                if (!this.player.hit && !cheatMode) {
                    cheatMode = true;
                    GameCanvas.jumpDirection = 2;
                }
            }
            if ((GameCanvas.keyState & 0x20) != 0) {
                if (this.player.kind != 6) {
                    this.player.kind = 4;
                }
                snapToGround();
            }
            // Costs 3 of lives2. fireShots consumes the request.
            if ((GameCanvas.keyState & 0x200) != 0 && lives2 >= 3) {
                lives2 = lives2 - 3;
                fireRequested = true;
            }
            // Costs 3 of lives2 and only fires while the player is strictly on screen, grounded,
            // not hit and outside a cutscene. It spawns three sprites at column offsets -7, -6, -7
            // and row offsets -4, 0, +4.
            if ((GameCanvas.keyState & 0x400) != 0 && jumping == false
              && lives2 >= 3 && !this.player.hit && !cutscene
              && (this.player.drawY - cameraY) > 0
              && (this.player.drawY - cameraY) < 208) {
                lives2 = lives2 - 3;
                addSpecialSprite(this.player.getTileX() - 7,
                  this.player.getTileY() - 4, 18, 10);
                addSpecialSprite(this.player.getTileX() - 6,
                  this.player.getTileY(), 18, 11);
                addSpecialSprite(this.player.getTileX() - 7,
                  this.player.getTileY() + 4, 18, 12);
            }
        }
        // This check sits outside the grounded block, so the state switch also works in the air.
        // It is still skipped whenever an earlier branch of this method has already returned.
        if ((buttonMask & 0x1000) != 0) {
            gameState = 14; // SWITCH THE STATE
            setInputLock(0L);
            bonusTimer = 0;
        }
        if (debugOverlay && (buttonMask & 1) != 0) {
            GameCanvas.resetView();
            level++;
            // The new level is saved before the save data is reloaded and the level is started.
            GameCanvas.saveProgress(level);
            GameCanvas.loadSaveData();
            GameCanvas.startLevel(level);
        }
    }

    private void fireShots() {
        addSpecialSprite(player.getTileX() - 1, player.getTileY() - 2, 18, 5);
        addSpecialSprite(player.getTileX(), player.getTileY() - 2, 18, 5);
        addSpecialSprite(player.getTileX() + 1, player.getTileY() - 2, 18, 5);
        // Clearing the flag limits each request to one three-shot spread, in the row two tiles
        // above the player.
        fireRequested = false;
    }

    private void handleStun(Character actor, int direction) {
        if (actor.hit) {
            cheatMode = false;
            jumpTick = 0;
            return;
        }
        jumpTick++;
        // Tick 7 is skipped. Ticks 1-6 rise and ticks 8-13 fall, so the arc has no level tick at
        // its top.
        if (jumpTick == 7) jumpTick = 8;
        // With stunLimit at 14 the jump ends on tick 15. Tick 14 passes without moving the actor.
        if (jumpTick > stunLimit) {
            Character.grounded = true;
            cheatMode = false;
            jumpTick = 0;
            return;
        }
        // Facing is set only on the first two ticks of the jump.
        if (jumpTick <= 2) {
            if (direction == 1) Character.night = true;
            if (direction == 2) Character.night = false;
        }
        int mdf = 8;
        // The rise per tick is 15, 12, 9, 7, 5, 0, which is 48 px in total. jumpTick is always 1-6
        // in this branch, so the default mdf of 8 is never used.
        if (jumpTick < 7) {
            switch (jumpTick) {
                case 1: mdf = 15; break;
                case 2: mdf = 12; break;
                case 3: mdf = 9; break;
                case 4: mdf = 7; break;
                case 5: mdf = 5; break;
                case 6: mdf = 0; break;
            }
            actor.distance = 2;
            actor.kind = 2;
            // drawY is clamped so it never goes below the actor's height.
            actor.drawY = (actor.drawY - mdf) > actor.height
              ? actor.drawY - mdf : actor.height;
            switch (direction) {
                case 1: {
                    actor.distance = 4;
                    if (canMove(actor, 4, actor.distance)
                      || GameCanvas.cheatMode && GameCanvas.jumpDirection == 1 && jumpTick > 4
                      && (!canMove(actor, 0, 8)
                        || !canMove(actor, 0, 2)
                        || !canMove(actor, 0, 4)
                        || !canMove(actor, 0, 6))) {
                        if (mapWidth2 != 176) {
                            if (cameraX == 0) {
                                actor.drawX = actor.drawX - 4 > 8
                                  ? actor.drawX - 4 : 8;
                            } else if (cameraX <= mapWidth2 - 176) {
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
                    actor.distance = 6;
                    if (canMove(actor, 4, actor.distance)
                      || GameCanvas.cheatMode && GameCanvas.jumpDirection == 2 && jumpTick > 4
                      && (!canMove(actor, 0, 8)
                        || !canMove(actor, 0, 2)
                        || !canMove(actor, 0, 4)
                        || !canMove(actor, 0, 6))) {
                        if (mapWidth2 != 176) {
                            if (cameraX <= 0) {
                                if ((actor.drawX + 4) <= 88) {
                                    actor.drawX += 4;
                                    break;
                                }
                                if ((actor.drawX + 4) > 88) {
                                    actor.drawX = 88;
                                }
                            } else if (cameraX >= mapWidth2 - 176) {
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
                actor.distance = 8;
                actor.kind = 3;
                if (jumpTick >= 13) {
                    actor.kind = 0;
                }
                // Example: with mapHeight2 = 160 the clamp gives 161, which already satisfies % 8
                // == 1, so the snap below does nothing.
                actor.drawY = (actor.drawY + 8) <= mapHeight2 ?
                  actor.drawY + 8 : mapHeight2 + 1;
                for (int i = 0; i < 8; i++) {
                    if ((actor.drawY % 8) == 1) break;
                    actor.drawY--;
                }
            } else if (direction == 0 || jumpTick > 8) {
                Character.grounded = true;
                actor.kind = 0;
                cheatMode = false;
                jumpTick = 0;
                return;
            }
            switch (direction) {
                case 0: break;
                case 1: {
                    actor.distance = 4;
                    if (canMove(actor, 4, actor.distance)
                      || GameCanvas.cheatMode && GameCanvas.jumpDirection == 1
                      && (!canMove(actor, 1, 8)
                        || !canMove(actor, 0, 2)
                        || !canMove(actor, 0, 4)
                        || !canMove(actor, 0, 6))) {
                        if (mapWidth2 != 176) {
                            if (cameraX == 0) {
                                actor.drawX = actor.drawX - 4 > 8
                                  ? actor.drawX - 4 : 8;
                            } else if (cameraX >= mapWidth2 - 176) {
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
                    // In the falling phase, a blocked sideways step lands the jump at once.
                    Character.grounded = true;
                    cheatMode = false;
                    jumpTick = 0;
                    return;
                }
                case 2: {
                    actor.distance = 6;
                    if (canMove(actor, 4, actor.distance)
                      || GameCanvas.cheatMode && GameCanvas.jumpDirection == 2
                      && (!canMove(actor, 1, 8)
                        || !canMove(actor, 0, 2)
                        || !canMove(actor, 0, 4)
                        || !canMove(actor, 0, 6))) {
                        if (mapWidth2 != 176) {
                            if (cameraX <= 0) {
                                if ((actor.drawX + 4) <= 88) {
                                    actor.drawX += 4;
                                    return;
                                }
                                if ((actor.drawX + 4) > 88) {
                                    actor.drawX = 88;
                                }
                            } else if (cameraX >= mapWidth2 - 176) {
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
                    Character.grounded = true;
                    cheatMode = false;
                    jumpTick = 0;
                    return;
                }
            }
        }
    }
}
