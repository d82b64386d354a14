import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static int buttonMask;
    private static int gameState = 0;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    private static Font font = Font.getDefaultFont();
    private static int fontScale = 1;
    public static Image[] images;
    public static int cameraX;
    public static int cameraY;

    public static int mapHeight;
    public static int rows;
    public static int closePlayer;
    public static Random random = new Random(System.currentTimeMillis());
    public static int level;
    public static int lives;

    public static Vector actors = new Vector();
    public static Vector enemies = new Vector();
    public static Vector cells = new Vector();
    public static Vector particles = new Vector();

    public static String[] messages;
    public boolean paused;

    public static short[] shortData;
    public static short[] birdY;
    public static short[] cloudY;

    public static int countdown;
    public static int centerY = 104;
    public static boolean endingFlag;
    public static int retryCount;
    public static boolean active;
    public static boolean restartFlag;

    public static int speed = 1;
    public static int hintId;
    public static boolean[] triggered = new boolean[10];

    public static int boardTop;

    public static int coinCount;
    public static int countB;
    public static int comboBonus;
    public static int coinsCollected;
    public static int bonusLevel;
    public static int phase = 0;

    public static boolean cutscene;
    public static boolean fallingFlag;

    public int jumpHeight = 4;

    public static boolean cheatMode;
    public static int bestLevel;

    public static boolean jumping;
    public boolean attacking;
    public short[][] map;

    public Actor player;

    /**
     * Returns false when a tile or a nearby actor blocks ch moving reach pixels in direction dir
     * (2 up, 4 left, 6 right, 8 down, as the probes below show). It can also change state: it
     * hides actors, counts enemy contacts, shows hints and may set player.dying.
     */
    private boolean canMove(Actor ch, int reach, int dir) {
        // Once the player is more than 208 pixels below the camera top, every check is skipped and
        // movement is always allowed. This tests the player, not ch.
        if (player.drawY - cameraY > 208) {
            return true;
        }

        int tileX1 = 0;
        int tileY1 = 0;
        int tileX2 = 0;
        int tileY2 = 0;
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        int spare4 = 0;

        // Each case probes two points. For up, these are reach above the feet and 2 above the
        // head. For down, they are just inside reach below the feet. For left and right, they are
        // beside the body at foot and head height. An unknown dir leaves all at tile 0,0.
        switch (dir) {
            case 2:
                tileX1 = Actor.toTile(ch.drawX + cameraX);
                tileY1 = Actor.toTile(ch.drawY - reach);
                tileX2 = Actor.toTile(ch.drawX + cameraX);
                int footY = ch.drawY;
                int footOffset = ch.height;
                footY -= footOffset;
                footY -= 2;
                tileY2 = Actor.toTile(footY);
                break;

            case 4:
                tileX1 = Actor.toTile(ch.drawX + cameraX - reach - 2);
                tileY1 = Actor.toTile(ch.drawY - 2);
                int tileXVal3 = ch.drawX + cameraX - reach - 2;
                tileX2 = Actor.toTile(tileXVal3);
                footY = ch.drawY;
                footOffset = ch.height;
                tileY2 = Actor.toTile(footY - footOffset);
                break;

            case 6:
                tileX1 = Actor.toTile(ch.drawX + cameraX + reach);
                tileY1 = Actor.toTile(ch.drawY - 2);
                tileXVal3 = ch.drawX + cameraX + reach;
                tileX2 = Actor.toTile(tileXVal3);
                footY = ch.drawY;
                footOffset = ch.height;
                tileY2 = Actor.toTile(footY - footOffset);
                break;

            case 8:
                tileX1 = Actor.toTile(ch.drawX + cameraX);
                tileY1 = Actor.toTile(ch.drawY + reach - 2);
                tileX2 = Actor.toTile(ch.drawX + cameraX);
                footY = ch.drawY + reach;
                footOffset = 2;
                tileY2 = Actor.toTile(footY - footOffset);
                break;
        }

        // Only the first probe is compared with rows and closePlayer. Beyond those limits, only
        // the actor checks below apply.
        if (tileY1 < rows && tileX1 < closePlayer) {
            if (map[tileY1][tileX1] == 1) {
                return false;
            }

            if (map[tileY2][tileX2] == 1) {
                return false;
            }

            // Vertical moves also probe 3 pixels either side of the centre, so an actor straddling
            // two tiles is stopped by either one.
            if (dir == 2) {
                int x1 = Actor.toTile(ch.drawX + cameraX - 3);
                int y1 = Actor.toTile(ch.drawY - reach);
                int x2 = Actor.toTile(ch.drawX + cameraX - 3);
                int y2 = Actor.toTile(ch.drawY - reach);
                int x3 = Actor.toTile(ch.drawX + cameraX + 3);
                int y3 = Actor.toTile(ch.drawY - ch.height - 2);
                int x4 = Actor.toTile(ch.drawX + cameraX + 3);
                int y4 = Actor.toTile(ch.drawY - ch.height - 2);

                if (map[y1][x1] == 1 || map[y2][x2] == 1) {
                    return false;
                }
                if (map[y3][x3] == 1 || map[y4][x4] == 1) {
                    return false;
                }
            }

            if (dir == 8) {
                int x1 = Actor.toTile(ch.drawX + cameraX - 3);
                int y1 = Actor.toTile(ch.drawY + reach - 2);
                int x2 = Actor.toTile(ch.drawX + cameraX - 3);
                int y2 = Actor.toTile(ch.drawY + reach - 2);
                int x3 = Actor.toTile(ch.drawX + cameraX + 3);
                int y3 = Actor.toTile(ch.drawY + reach - 2);
                int x4 = Actor.toTile(ch.drawX + cameraX + 3);
                int y4 = Actor.toTile(ch.drawY + reach - 2);

                // All four down probes share one row, so this pair and the next test the same two
                // tiles.
                if (map[y1][x1] == 1 || map[y3][x3] == 1) {
                    return false;
                }
                if (map[y2][x2] == 1 || map[y4][x4] == 1) {
                    return false;
                }
            }
        }

        Actor other;

        if (dir == 8 && cells != null) {
          // Each actor is tested at a fixed reach of 4, whatever reach was passed in.
          for (int i = 0; i < actors.size(); i++) {
            other = (Actor)actors.elementAt(i);
            if (!isPathClear(ch, 4, dir, other.getTileX(), other.getTileY())) {
              if (other.visible && player.kind == 4) {
                other.visible = false;
              }
              
              if (other.kind != 1) {
                if (!cutscene) {
                  // align the player to the tile grid
                  for (int k = 0; k < 8; k++) {
                    // Moves drawY down by one until drawY % 8 == 1, at most 8 steps. For example,
                    // 13 becomes 9.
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

        if (enemies != null) {
            for (int i = 0; i < enemies.size(); i++) {
                other = (Actor) enemies.elementAt(i);
                // Only enemies within 4 tiles on both axes are tested. The enemy row is taken one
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
                                                    if (!cheatMode
                                                            && !other.blinking) {
                                                        // Each hint is shown at most once, since its
                                                        // triggered slot stays set, and only on levels 1 to
                                                        // 3 while active is set.
                                                        if (!triggered[3] && level <= 3
                                                                && active) {
                                                            hintId = 3;
                                                            triggered[3] = true;
                                                            gameState = -2;
                                                            loadTextWithTag(
                                                                "/word_CXBD.txt",
                                                                5, String.valueOf(4),
                                                                font, 1, 125, 49);
                                                            fontScale = 1;
                                                        }
                                                        // The player must touch such an enemy on 5 calls in
                                                        // a row before it starts blinking. Every contact
                                                        // still blocks, and the count resets after a
                                                        // blocking call that does not return early.
                                                        other.pending++;
                                                        if (other.pending < 5) {
                                                            return false;
                                                        }
                                                        other.blinking = true;
                                                    }
                                                }
                                            }
                                        }
                                        other.pending = 0;
                                        return false;
                                    }
                                }
                                break;
                            case 2:
                                if (!isPathClear(ch, reach, dir, other.getTileX(),
                                        other.getTileY() - 1)) {
                                    // Whatever the relative positions, any overlap with this kind
                                    // blocks the move.
                                    if ((player.drawY + 4 >= other.drawY
                                            || other.variant != 0
                                            || player.kind != 0
                                                    && player.kind != 1
                                            || player.dying)
                                            && Math.abs(other.drawX - cameraX
                                                    - player.drawX) <= 10) {
                                        if (player.drawY - 4 > other.drawY
                                                && other.variant == 1
                                                && player.kind == 2) {
                                            player.getClass();
                                        }
                                    }
                                    return false;
                                }
                                break;
                            case 3:
                                if (!cutscene || phase > 1) {
                                    if (!isPathClear(ch, reach, dir, other.getTileX(),
                                            other.getTileY() - 1)) {
                                        // Kills the player when coming down onto variant 0 from
                                        // more than 4 pixels above. Variant 1 also kills when it
                                        // is within 10 pixels horizontally and above the player.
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
                                // This kind is three tiles wide, so the tile either side of its
                                // centre also blocks.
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
                                // Variants 0 and 2 block one tile up, and 1 and 3 block two tiles
                                // up. Any other variant never blocks. Touching it as kind 4
                                // switches it to 2 or 3.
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
     * Advances every particle by one frame according to its mode. Removing an element shifts later
     * ones down by one index.
     */
    private void updateParticles() {
        if (particles != null) {
            for (int i = 0; i < particles.size(); i++) {
                Actor ch = (Actor) particles.elementAt(i);
                switch (ch.mode) {
                    case 4:
                        Actor fx = null;

                        if (ch.kind == 10 || ch.kind == 11 || ch.kind == 12) {
                            int playerTileX = player.getTileX();
                            int playerTileY = player.getTileY();

                            // Until they touch the player, followers home in by 12 pixels per axis
                            // each frame. armed records the side they move toward.
                            if (!ch.active) {
                                if (ch.getTileX() != playerTileX) {
                                    if (ch.getTileX() > playerTileX) {
                                        ch.armed = true;
                                        ch.drawX = ch.drawX - 12;
                                    } else {
                                        ch.armed = false;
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
                                // On first contact the player is lifted by jumpHeight, but never
                                // above the top of the view.
                                if (player.drawY - cameraY - player.height <= 0) {
                                    player.drawY = cameraY + player.height;
                                } else {
                                    player.drawY = player.drawY - jumpHeight;
                                }

                                cheatMode = false;
                                bestLevel = 0;
                                jumping = true;
                            }

                            // Active followers sit 14 pixels left (kind 10), 16 above (kind 11) or
                            // 14 right (kind 12) of the player.
                            if (ch.score <= 0 && ch.active) {
                                if (ch.kind == 10) {
                                    ch.armed = false;
                                    ch.drawX = player.drawX + cameraX - 14;
                                    ch.drawY = player.drawY - 8;
                                } else if (ch.kind == 11) {
                                    ch.armed = Actor.night;
                                    ch.drawX = player.drawX + cameraX;
                                    ch.drawY = player.drawY - 16;
                                } else {
                                    ch.armed = true;
                                    ch.drawX = player.drawX + cameraX + 14;
                                    ch.drawY = player.drawY - 8;
                                }
                            }

                            // After 6 frames active and not jumping, or at once in a cutscene, a
                            // follower turns into kind 5. A player hit converts it immediately.
                            if (ch.active && !jumping || cutscene) {
                                ch.score++;
                                if (ch.score >= 6) {
                                    ch.score = 0;
                                    ch.kind = 5;
                                }
                            }

                            if (player.hit) {
                                ch.kind = 5;
                                jumping = false;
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

                            // A touched pickup waits 5 frames as kind 2, then adds a life and
                            // drifts left 3 pixels per frame until past x -20.
                            if (ch.kind == 2) {
                                ch.frameCounter++;
                                if (ch.frameCounter >= 5) {
                                    ch.kind = 1;
                                    ch.frameCounter = 0;
                                    lives++;
                                    if (!triggered[2] && level <= 3
                                            && active) {
                                        hintId = 2;
                                        triggered[2] = true;
                                        gameState = -2;
                                        loadTextWithTag("/word_CXBD.txt", 5,
                                                String.valueOf(3), font, 1,
                                                125, 49);
                                        fontScale = 1;
                                    }
                                }
                            }

                            if (ch.kind == 4) {
                                ch.armed = true;
                            }

                            if (ch.kind == 1 || ch.kind == 4) {
                                ch.drawX = ch.drawX - 3;
                            }

                            if (ch.drawX < -20 && ch.kind == 1) {
                                particles.removeElementAt(i);
                            }
                        } else {
                            if (ch.kind == 5) {
                                if (particles != null) {
                                    // The target is the last particle with mode 6. If none is
                                    // found, the particle becomes kind 4 and drifts left.
                                    for (int j = 0; j < particles.size(); j++) {
                                        Actor other = (Actor) particles.elementAt(j);
                                        if (other.mode == 6) {
                                            fx = other;
                                        }
                                    }
                                }

                                if (fx != null) {
                                    int targetTileX = fx.getTileX();
                                    int targetTileY = fx.getTileY();

                                    // It chases the target at 4 pixels per axis per frame. When it
                                    // reaches the target, it is removed and counted in
                                    // coinsCollected.
                                    if (ch.getTileX() != targetTileX) {
                                        if (ch.getTileX() > targetTileX) {
                                            ch.armed = true;
                                            ch.drawX = ch.drawX - 4;
                                        } else {
                                            ch.armed = false;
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

                                    if (collides(ch, fx)) {

                                        particles.removeElementAt(i);
                                        fx.kind = 7;
                                        fx.cooldown = 0;
                                        coinsCollected++;
                                    }
                                } else {
                                    ch.kind = 4;
                                }
                            }
                        }
                        break;

                    case 5:
                        if (!jumping && (!cutscene || phase > 1)) {
                            if (ch.kind == 0
                                    && collidesWithScroll(player, ch)) {
                              // Pickup needs collidesWithScroll and a match within 5 pixels on
                              // both axes. It removes every mode 6 and 7 particle.
                              if (Math.abs(player.drawX + cameraX - ch.drawX) <= 5) {
                                if (Math.abs(player.drawY - ch.drawY) <= 5) {
                                  ch.kind = 2;
                                  player.kind = 5;
                                  Actor.grounded = false;
                                  ch.drawY = player.drawY - player.height - 4;
                                  ch.drawX = player.drawX + cameraX + player.width / 3 + 2;
                                  
                                  if (particles != null) {
                                    for (int j = 0; j < particles.size(); j++) {
                                      Actor other = (Actor)particles.elementAt(j);
                                      if (other.mode == 6 || other.mode == 7)
                                          particles.removeElementAt(j);
                                    }
                                  }
                                }
                              }
                            }
                            if (ch.kind == 2) {
                                // Slides down 1 pixel per frame to just above the player's upper
                                // body, then waits 6 frames.
                                if (ch.drawY < player.drawY - player.height * 3 / 4 + 5) {
                                    ch.drawY = ch.drawY + 1;
                                } else {
                                    ch.frameCounter++;
                                    if (ch.frameCounter >= 6) {
                                        ch.frameCounter = 0;
                                        bonusLevel = 1;
                                        // The integer division drops leftovers. For example, lives
                                        // 3 and coinsCollected 7 give coinCount 30, countB 100 and
                                        // comboBonus 100.
                                        coinCount = lives * 10;
                                        countB = coinsCollected / 3 * 50;
                                        comboBonus = bonusLevel * 100;

                                        gameState = 16;
                                    }
                                }
                            }
                        }
                        break;

                    case 6:
                        if (!cutscene) {
                            updateActor(ch, i);
                        }
                        break;

                    case 7:
                      
                        // Removed once it leaves x 5 to 171 on screen or goes above y 30. The rest
                        // of this frame still runs on it.
                        if (ch.drawX < 5 || ch.drawX - cameraX > 171
                            || ch.drawY < 30) {
                            particles.removeElementAt(i);
                        }

                        ch.frameCounter++;

                        // In frames 1 to 4 it follows the player's x. Up to frame 14 it records
                        // the gap to the player in score and the player's y in bonus, unless
                        // cheatMode or fallingFlag is set.
                        if (ch.frameCounter <= 14) {
                            if (ch.frameCounter < 5) {
                                ch.drawX = player.drawX + cameraX;
                            }

                            if (!cheatMode) {
                                if (!fallingFlag) {
                                    ch.score = player.drawY - ch.drawY;
                                    ch.bonus = player.drawY;
                                }
                            }
                        }

                        if (!player.hit && ch.frameCounter > 14
                                && ch.frameCounter <= 19) {
                            // In frames 15 to 19 it drops score/4 per frame, then snaps to the
                            // recorded y. For example, score 40 drops 10 per frame.
                            ch.drawY += ch.score / 4;
                            if (ch.frameCounter == 19) {
                                ch.drawY = ch.bonus;
                            }
                        }

                        if (ch.frameCounter > 19 && ch.frameCounter <= 27) {
                            // In frames 20 to 27 it shakes by 1 pixel each frame and ends on the
                            // recorded y.
                            if (ch.frameCounter % 2 == 0) {
                                ch.drawY = ch.drawY - 1;
                            } else {
                                ch.drawY = ch.drawY + 1;
                            }

                            if (ch.frameCounter == 27) {
                                ch.drawY = ch.bonus;
                            }
                        }

                        // Contact within 7 pixels on both axes in the first 27 frames catches the
                        // player. The player is aligned downward to drawY % 8 == 1 and snapped to
                        // the ground.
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

                            snapToGround();
                        }

                        if (ch.kind == 1 && ch.sprite.isAtEnd()) {
                            particles.removeElementAt(i);
                            player.frameCounter = 0;
                            player.hit = false;
                        }

                        // Holding the bit-32 button while caught counts frames. After 12 counted
                        // frames the particle becomes kind 1 and releases the player once its
                        // animation ends.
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
                            // frame 27 it falls a full tile each frame while the tile below is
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

                        // A cutscene ends it and frees the player.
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
        // Runs only when cameraY is at least 40 and boardTop is a nonzero multiple of 550.
        if (cameraY >= 40 && boardTop % 550 == 0 && boardTop != 0) {
            int tileX = 0;
            int tileY = 0;

            int spawnSide = 0;

            // Math.abs turns the signed remainder into a slot from 0 to 5. Two slots are above the
            // view, two are left and right of it, and two are below it. The slot is passed on with
            // the sprite.
            switch (spawnSide = Math.abs(random.nextInt() % 6)) {
                case 0:
                    tileX = Actor.toTile(44 + cameraX);
                    tileY = Actor.toTile(-40 + cameraY);
                    break;
                case 1:
                    tileX = Actor.toTile(132 + cameraX);
                    tileY = Actor.toTile(-40 + cameraY);
                    break;
                case 2:
                    tileX = Actor.toTile(-30 + cameraX);
                    tileY = Actor.toTile(84 + cameraY);
                    break;
                case 3:
                    tileX = Actor.toTile(206 + cameraX);
                    tileY = Actor.toTile(84 + cameraY);
                    break;
                case 4:
                    tileX = Actor.toTile(44 + cameraX);
                    tileY = Actor.toTile(248 + cameraY);
                    break;
                case 5:
                    tileX = Actor.toTile(132 + cameraX);
                    tileY = Actor.toTile(248 + cameraY);
            }

            addSpecialSprite(tileX, tileY, 22, spawnSide);
        }
    }

    /**
     * Mode 0 plays a 23-frame effect. Mode 1 moves ch out and back along score, bonus over 31
     * frames. Both then clear attacking and reset ch to kind 1 with delay raised.
     */
    private void updateEffect(Actor ch, int mode) {
        if (mode == 0) {
            ch.frameCounter++;
            if (ch.frameCounter >= 23) {
                // Spawns a kind 23 sprite 7 tiles above the player.
                addSpecialSprite(player.getTileX(), player.getTileY() - 7, 23, 1);
                attacking = false;
                ch.cooldown = 0;
                ch.kind = 1;
                ch.delay++;
                ch.frameCounter = 0;
            }
        }

        if (mode == 1) {
            // The sign of score sets armed. A positive bonus picks kind 4, otherwise kind 5, and
            // |bonus| up to 30 picks kind 3. Frames up to 23 overwrite this with kind 6, so it
            // only shows in frames 24 to 30.
            if (ch.score > 0) {
                ch.armed = true;
                if (ch.bonus > 0) {
                    ch.kind = 4;
                } else {
                    ch.kind = 5;
                }
            } else {
                ch.armed = false;
                if (ch.bonus > 0) {
                    ch.kind = 4;
                } else {
                    ch.kind = 5;
                }
            }

            if (Math.abs(ch.bonus) <= 30) {
                if (ch.score > 0) {
                    ch.armed = true;
                } else {
                    ch.armed = false;
                }
                ch.kind = 3;
            }

            ch.frameCounter++;
            // In frames 20 to 23 ch moves out by a tenth of score and bonus. In frames 24 to 30 it
            // moves back by a third. With score 30 that is +3 four times, then -10 seven times, a
            // net -58 pixels.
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
                ch.delay++;
                ch.kind = 1;
                ch.frameCounter = 0;
            }
        }
    }

}
