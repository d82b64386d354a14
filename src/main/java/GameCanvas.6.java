import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    static private boolean musicEnabled  = true;
    private static boolean pendingRepaint1;
    private static boolean loading2 = true;
    private static int pressedKeys;
    private static int buttonMask;
    private static int keyState;
    private static long frameCountdown;
    private static int gameState = 0;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    private static Font font = Font.getDefaultFont();
    private static int fontScale = 1;
    public static Image[] images;
  
 
    public static int cameraX;
    public static int cameraY;
    public static int mapWidth2;
    public static int mapHeight2;
    public static int rows;
    public static int closePlayer;
    public static int lives2;
    public static Random random = new Random(System.currentTimeMillis());
    public static int level;
    static public Vector actors = new Vector();
    static public Vector enemies = new Vector();
    static public Vector particles = new Vector();
    public static String[] messages;
    public long frameTime;
    private static Image[] loadingImages = new Image[4];
   
    public static short[] shortData;
    public static short[] snowY;
    public static short[] cloudY;
    public static int countdown;
    static public int centerX  = 88;
    public static boolean endingFlag;
	public static int retryCount;
	public static boolean active;
    public static int bonusTimer;
    public static Image backImage;
    static public final String[] imagePaths = new String[]{"/miao.png",
            "/tianting.png",
            "/huashan.png",
            "/yun.png"};
    public static int hintPage;
    public static int hintId;
    public static boolean[] hintShown = new boolean[10];
    public static int tick;
    public static int phase = 0;
    public static boolean fadeDone;
    public static boolean cutscene;
    public int checkDistance = 4;  // wie viele pixel hoch
    public static int shotType;
    public boolean attacking;
    public boolean warping;
    public static boolean loading;
    public Actor player;
    private static Animation cursor;
    public int[] cameraPos; //vector2
   
    
    /**
     * Moves a hovering enemy toward one of six screen anchors picked by variant, fires at the
     * player once it arrives, and flies off the top when hit; index is its position in particles.
     */
    private void updateHoveringEnemy(Actor actor, int index) {
        int targetTileX = 0;
        int targetTileY = 0;

        // Even variants anchor at x 29 and odd ones at x 146 of the 176-wide view; the pairs go
        // top, middle and bottom. For height 16 the middle row is cameraY + (16 + 208) / 2 =
        // cameraY + 112.
        switch (actor.variant) {
            case 0:
                targetTileX = Actor.toTile(cameraX + 29);
                targetTileY = Actor.toTile(cameraY + (actor.height + 10));
                break;

            case 1:
                targetTileX = Actor.toTile(cameraX + 146);
                targetTileY = Actor.toTile(cameraY + (actor.height + 10));
                break;

            case 2:
                targetTileX = Actor.toTile(cameraX + 29);
                targetTileY = Actor.toTile(cameraY + ((actor.height + 208) / 2));
                break;

            case 3:
                targetTileX = Actor.toTile(cameraX + 146);
                targetTileY = Actor.toTile(cameraY + ((actor.height + 208) / 2));
                break;

            case 4:
                targetTileX = Actor.toTile(cameraX + 29);
                targetTileY = Actor.toTile(cameraY + 198);
                break;

            case 5:
                targetTileX = Actor.toTile(cameraX + 146);
                targetTileY = Actor.toTile(cameraY + 198);
                break;
        }

        // Nothing here clears hit once it is set, so the enemy keeps retreating.
        if (player.hit || actor.delay >= 3 || fadeDone) {
            actor.hit = true;
        }
        // It approaches 3 px per frame horizontally and 4 px vertically until its tile matches the
        // target tile.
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
        // Kind 7 only waits and retreats: after 14 frames it rises 6 px per frame and is removed
        // once it is 20 px above the top of the view.
        if (actor.kind == 7) {
            actor.cooldown++;
            attacking = false;

            if (actor.cooldown > 14) {
                actor.drawY -= 6;
                if (actor.drawY - cameraY <= -20) {
                    // Removing an element shifts every later particle down one index.
                    particles.removeElementAt(index);
                }
            }
            return;
        }
        if (attacking) {
            updateEffect(actor, shotType);
        }
        // It only counts toward a shot while parked on the target tile.
        if (!attacking && !actor.hit && actor.delay < 3 && actor.getTileY() == targetTileY && actor.getTileX() == targetTileX) {
            if (!hintShown[4] && level <= 3 && active) {
                hintId = 4;
                hintShown[4] = true;  // wurde gezeigt
                gameState = -2;
                loadTextWithTag("/word_CXBD.txt", 5, String.valueOf(5), font, 1, 125, 49);
                fontScale = 1;
            }
            actor.cooldown++;
            // These are 30 frames of at least 80 ms each, so the first shot comes no sooner than
            // 2.4 s after arriving.
            if (actor.cooldown >= 30) {
                // nextInt can be negative, so % 2 gives -1, 0 or 1; anything but 0 becomes shot
                // type 1.
                shotType = random.nextInt() % 2 == 0 ? 0 : 1;
                actor.kind = shotType == 0 ? 2 : 6;  // durch random um die 2 Arten der Schussrichtung zu unterscheiden
                // bonus and score hold the enemy's offset from the player. player.drawX is a
                // screen position, hence the added cameraX.
                actor.bonus = -player.drawY + actor.drawY;
                actor.score = -player.drawX - cameraX + actor.drawX;
                actor.cooldown = 0;
                attacking = true;
            }
        }
        if (!player.dying) {
            if (collidesWithScroll(player, actor)) {
                // Only kinds 3 to 5 kill on contact.
                if (actor.kind == 3 || actor.kind == 4 || actor.kind == 5) {
                    player.dying = true;
                    snapToGround();
                }
            }
        }
        // A hit enemy turns into kind 1 and rises 6 px per frame until it is 20 px above the view,
        // then it leaves particles.
        if (actor.hit && actor.kind != 7) {
            attacking = false;
            actor.cooldown = 0;
            if (actor.kind != 7) {
                actor.kind = 1;
            }
            actor.drawY -= 6;
            if (actor.drawY - cameraY <= -20) {
                particles.removeElementAt(index);
            }
        }
    }

    /**
     * Updates every enemy once per frame according to its kind. Several kinds move the player or
     * the camera, or set player.dying.
     */
    private void updateActors2() {
        Actor actor = null;

        if (enemies != null) {
            for (int actorIndex = 0; actorIndex < enemies.size(); actorIndex++) {
                actor = (Actor) enemies.elementAt(actorIndex);

                switch (actor.kind) {
                    case 1:
                        // While blinking it wobbles 1 px up and down on alternate frames. From
                        // frame 15 it sets variant 1 and sinks 2 px a frame, and after frame 18 it
                        // is removed.
                        if (actor.blinking) {
                            actor.blinking = true;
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
                                enemies.removeElementAt(actorIndex);
                            }
                        }

                        break;

                    case 2:
                        // Variant 0 kills a kind 0 or 1 player standing on it more than 4 px
                        // above. Variant 1 kills a kind 2 player within 7 px whose head probe
                        // reaches it from below.
                        if (!isPathClear(player, checkDistance, 8, actor.getTileX(), actor.getTileY() - 1) && player.drawY + 4 < actor.drawY && actor.variant == 0 && (player.kind == 0 || player.kind == 1) && !player.dying) {
                            player.dying = true;
                        }
                        if (!isPathClear(player, checkDistance, 2, actor.getTileX(), actor.getTileY() - 1) && Math.abs(actor.drawX - cameraX - player.drawX) <= 7 && player.drawY - 4 > actor.drawY && actor.variant == 1 && player.kind == 2 && !player.dying) {
                            player.dying = true;
                        }
                        break;

                    case 3:
                        // Held still while a cutscene is in phase 0 or 1.
                        if (!(cutscene && phase <= 1)) {
                            if (actor.variant == 0) {
                                // Variant 0 starts blinking when the player is above it within 10
                                // px horizontally and touches one of the three tiles above it;
                                // variant 1 does the same from below.
                                if (player.drawY < actor.drawY && Math.abs(actor.drawX - cameraX - player.drawX) <= 10) {
                                    if (!actor.blinking) {
                                        if (!isPathClear(player, checkDistance, player.distance, actor.getTileX(), actor.getTileY() - 1)) {
                                            actor.blinking = true;
                                        } else if (!isPathClear(player, checkDistance, player.distance, actor.getTileX(), actor.getTileY() - 2)) {
                                            actor.blinking = true;
                                        } else if (!isPathClear(player, checkDistance, player.distance, actor.getTileX(), actor.getTileY() - 3)) {
                                            actor.blinking = true;
                                        }
                                    }
                                }
                            }
                            if (actor.variant == 1) {
                                if (player.drawY > actor.drawY && Math.abs(actor.drawX - cameraX - player.drawX) <= 10) {
                                    if (!actor.blinking) {
                                        if (!isPathClear(player, checkDistance, player.distance, actor.getTileX(), actor.getTileY() - 1)) {
                                            actor.blinking = true;
                                        } else if (!isPathClear(player, checkDistance, player.distance, actor.getTileX(), actor.getTileY()) && !actor.blinking) {
                                            actor.blinking = true;
                                        } else {
                                            if (!actor.blinking) {
                                                if (!isPathClear(player, checkDistance, player.distance, actor.getTileX(), actor.getTileY() + 1)) {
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
                            // It shakes 2 px sideways for 22 frames, then moves 8 px a frame (down
                            // for variant 1, up otherwise) and is removed after frame 40.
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
                                    enemies.removeElementAt(actorIndex);
                                }
                            }
                        }

                        break;

                    case 4:
                        // The player must touch one of the three tiles above the actor and be more
                        // than 14 px above it. With player kind 5 the right-hand tile is ignored.
                        if (!(isPathClear(player, 3, 8, actor.getTileX(), actor.getTileY() - 1) && isPathClear(player, 3, 8, actor.getTileX() - 1, actor.getTileY() - 1) && (isPathClear(player, 3, 8, actor.getTileX() + 1, actor.getTileY() - 1) || player.kind == 5)) && player.drawY < actor.drawY - 14) { // checkt 3 Felder
                            // Variant 0 carries the player left and other variants carry it right,
                            // 3 px a frame.
                            if (actor.variant == 0) {
                                if (!cutscene) {
                                    if ((player.kind == 0 || player.kind == 1) && !hintShown[6] && level <= 3 && active) {
                                        hintId = 6;
                                        hintShown[6] = true;
                                        gameState = -2;
                                        loadTextWithTag("/word_CXBD.txt", 5, String.valueOf(7), font, 1, 114, 49);
                                        fontScale = 1;
                                    }
                                }
                                // While key bit 64 is held, this snaps the world x up to the next
                                // multiple of 4: 152 becomes 156 and 149 becomes 152.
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
                                    // A one-screen map never scrolls; the player is only kept
                                    // between x 8 and 168.
                                    if (mapWidth2 == 176) {
                                        player.drawX = player.drawX - 3 > 8 ? player.drawX - 3 : 8;
                                        break;
                                    }
                                    if (cameraX == 0) {
                                        player.drawX = player.drawX - 3 > 8 ? player.drawX - 3 : 8;
                                    } else if (cameraX >= mapWidth2 - 176) {
                                        // At the right end the player walks left freely down to
                                        // the screen centre 88. The return ends this whole pass,
                                        // so later enemies wait for the next frame.
                                        if (player.drawX - 3 >= 88) {
                                            player.drawX -= 3;
                                            return;
                                        }
                                        player.drawX = 88;
                                    }
                                    // Past the centre the player stays at 88 and the camera moves
                                    // instead.
                                    if (player.drawX >= 88) {
                                        scrollCamera(0, 3);
                                    }
                                }
                                break;
                            } else {
                                if (!cutscene) {
                                    if (player.kind == 0 || player.kind == 1) {
                                        if (!hintShown[6] && level <= 3 && active) {
                                            hintId = 6;
                                            hintShown[6] = true;
                                            gameState = -2;
                                            loadTextWithTag("/word_CXBD.txt", 5, String.valueOf(7), font, 1, 114, 49);
                                            fontScale = 1;
                                        }
                                    }
                                }
                                if (!player.hit && player.kind != 5) {
                                    player.kind = 1;
                                }
                                if (canMove(player, 3, 6) && !player.hit && player.kind != 5) {
                                    if (mapWidth2 == 176) {
                                        player.drawX = player.drawX + 3 < 168 ? player.drawX + 3 : 168;
                                    } else {
                                        if (cameraX <= 0) {
                                            // This mirrors the left case: the player walks freely
                                            // at the left end until the centre, then the camera
                                            // scrolls.
                                            if (player.drawX + 3 <= 88) {
                                                player.drawX += 3;
                                                return;
                                            }
                                            if (player.drawX + 3 > 88) {
                                                player.drawX = 88;
                                                // Actor.paused skips the scroll for this frame.
                                                if (Actor.paused) {
                                                    return;
                                                }
                                            }
                                        } else if (cameraX >= mapWidth2 - 176) {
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

                        Actor child = null;

                        // Teleport pad: frames are counted while the player overlaps a variant 0
                        // pad. The destination is the last kind 5, mode 2, variant 1 actor that
                        // comes before this one in enemies.
                        if (actor.variant == 0 && collidesWithScroll(player, actor)) {
                            actor.frameCounter++;
                            warping = true;

                            if (enemies != null) {
                                for (int otherIndex = 0; otherIndex < enemies.size(); otherIndex++) {
                                    if (otherIndex < actorIndex) {
                                        if (((Actor) enemies.elementAt(otherIndex)).mode == 2 && ((Actor) enemies.elementAt(otherIndex)).kind == 5) {
                                            if (((Actor) enemies.elementAt(otherIndex)).variant == 1) {
                                                child = (Actor) enemies.elementAt(otherIndex);
                                            }
                                        }
                                    }
                                }
                            }
                            // After 13 frames a kind 0 player is moved there and the camera is
                            // recentred on it. drawX is set again because the screen x depends on
                            // the new cameraX.
                            if (actor.frameCounter >= 13) {
                                if (child != null && player.kind == 0) {
                                    actor.frameCounter = 0;
                                    player.drawX = child.drawX - cameraX;
                                    player.drawY = child.drawY;
                                    cameraPos = computeScroll(child.getTileX(), child.getTileY());
                                   
                                    cameraX = cameraPos[0];
                                    cameraY = cameraPos[1];
                                    player.drawX = child.drawX - cameraX;
                                    player.drawY = child.drawY;
                                }
                            }
                            break;
                        }
                        // Walking off the pad restarts the count.
                        actor.frameCounter = 0;  // wenn der spieler weg (nicht daneben) ist
                        break;
                    case 6:
                        // The counter advances every 8th tick: the actor is on for 6 steps (48
                        // ticks) and off for 8 steps (64 ticks).
                        if (actor.blinking) {
                            if (tick % 8 == 0) {
                                actor.frameCounter++;
                            }

                            if (actor.frameCounter >= 6) {
                                actor.blinking = false;
                                actor.frameCounter = 0;
                            }
                        } else {
                            if (tick % 8 == 0) {
                                actor.frameCounter++;
                            }

                            if (actor.frameCounter >= 8) {
                                actor.blinking = true;
                                actor.frameCounter = 0;
                            }
                        }

                        // Variants 2 and 3 never stay active.
                        if (actor.variant == 2 || actor.variant == 3) {
                            actor.blinking = false;
                        }

                       
                        // While active it flags every actor inside its box. Variant 1 uses a box
                        // starting at drawY + 32 that is three heights tall; variant 0 uses a 48
                        // px box starting 16 px above it.
                        if (actor.blinking && !player.dying ) {
                            if (actor.variant == 1) {
                                if (actors != null && actors.size() != 0) {
                                    for (int index1 = 0; index1 < actors.size(); index1++) {
                                        Actor target = (Actor) actors.elementAt(index1);
                                        if (collidesAt(target, actor.drawX, actor.drawY + 32, actor.width, actor.height * 3)) {
                                            target.frame = true;
                                        }
                                    }
                                }
                            }
                            if (actor.variant == 0) {
                                if (actors != null && actors.size() != 0) {
                                    for (int index1 = 0; index1 < actors.size(); index1++) {
                                        Actor target = (Actor) actors.elementAt(index1);
                                        if (collidesAt(target, actor.drawX, actor.drawY - 16, actor.width, 48)) {
                                            target.frame = true;
                                        }
                                    }
                                }
                            }
                        }

                        break;
                    case 7:
                        // Advances only every 20th tick.
                        if (tick % 20 == 0) {
                            actor.step();
                        }
                        break;
                }
            }
        }
    }
  

    /**
     * Draws at the world position shifted into the view, 2 px higher.
     */
    private static void drawIcon(int x, int y, Animation icon) {
        icon.setState(7, true);
        icon.draw(x - cameraX, y - cameraY - 2);
    }

    /**
     * The y offsets reduce to -2 px when what is 0 and to +30 px otherwise (-5 + 32 + 3).
     */
    private static void drawSprite(int what, int x, int y, Animation sprite) {
        if (sprite != null) {
            if (what == 0) {

                sprite.setState(3, true);
                sprite.draw(x - cameraX, y - cameraY + (32 / 2) - 2 - (32 / 2));
            } else {
                sprite.setState(4, true);
                sprite.draw(x - cameraX, y - 5 - cameraY + 32 + 3);
            }
        }
    }

    /**
     * Plays the warp animation over a kind 0 player. warping ends on the animation's last frame or
     * when the player changes kind.
     */
    private void updateCursor() {
        if (player.kind != 0) {
            warping = false;
        } else {
            cursor.setState(0, true);
            if (cursor.frame == cursor.lastState) {
            	warping = false;
            }
            // player.drawX is already a screen x, so only cameraY is subtracted.
            cursor.draw(player.drawX, player.drawY - 1 - cameraY);
        }
    }

    // false when (x, y) is one of the tiles beside the actor in the given direction
    private static boolean isPathClear(Actor player1, int maxVerticalDist, int checkType, int x, int y) {
        // Probe tiles sit above the head for type 2, left for type 4, right for type 6 and below
        // the feet for type 8; maxVerticalDist is the probe offset in px. Any other type leaves
        // every probe at 0, so only (0, 0) returns false.
        int row1 = 0;
        int col1 = 0;
        int row2 = 0;
        int col2 = 0;
        int row3 = 0;
        int col3 = 0;
        int obs1 = 0;
        int obs2 = 0;

        switch (checkType) {
            case 2:
                row1 = Actor.toTile(player1.drawX + cameraX);
                col1 = Actor.toTile(player1.drawY - maxVerticalDist);
                row2 = Actor.toTile(player1.drawX + cameraX);
                col2 = Actor.toTile((player1.drawY - player1.height) - 2);
                break;

            case 4:
                row1 = Actor.toTile((player1.drawX + cameraX) - maxVerticalDist - 2);
                col1 = Actor.toTile(player1.drawY - 2);
                row2 = Actor.toTile((player1.drawX + cameraX) - maxVerticalDist - 2);
                col2 = Actor.toTile(player1.drawY - player1.height);
                break;

            case 6:
                row1 = Actor.toTile((player1.drawX + cameraX) + maxVerticalDist);
                col1 = Actor.toTile(player1.drawY - 2);
                row2 = Actor.toTile((player1.drawX + cameraX) + maxVerticalDist);
                col2 = Actor.toTile(player1.drawY - player1.height);
                break;

            case 8:
                row1 = Actor.toTile(player1.drawX + cameraX);
                col1 = Actor.toTile((player1.drawY + maxVerticalDist) - 2);
                row2 = Actor.toTile(player1.drawX + cameraX);
                col2 = Actor.toTile((player1.drawY + maxVerticalDist) - 2);
                break;
        }

        if (x == row1 && y == col1) {
            return false;
        }
        if (x == row2 && y == col2) {
            return false;
        }
        // Types 2 and 8 also probe 3 px to either side, so a player straddling two tiles touches
        // both.
        if (checkType == 2) {
            row1 = Actor.toTile((player1.drawX + cameraX) - 3);
            col1 = Actor.toTile((player1.drawY - maxVerticalDist));
            row2 = Actor.toTile((player1.drawX + cameraX) - 3);
            col2 = Actor.toTile((player1.drawY - maxVerticalDist));
            row3 = Actor.toTile((player1.drawX + cameraX) + 3);
            col3 = Actor.toTile(((player1.drawY - player1.height) - 2));
            obs1 = Actor.toTile((player1.drawX + cameraX) + 3);
            obs2 = Actor.toTile(((player1.drawY - player1.height) - 2));

            if (x == row1 && y == col1) {
                return false;
            }
            if (x == row2 && y == col2) {
                return false;
            }
            if (x == row3 && y == col3) {
                return false;
            }
            if (x == obs1 && y == obs2) {
                return false;
            }
        }
        if (checkType == 8) {
            row1 = Actor.toTile((player1.drawX + cameraX) - 3);
            col1 = Actor.toTile(((player1.drawY + maxVerticalDist) - 2));
            row2 = Actor.toTile((player1.drawX + cameraX) - 3);
            col2 = Actor.toTile(((player1.drawY + maxVerticalDist) - 2));
            row3 = Actor.toTile((player1.drawX + cameraX) + 3);
            col3 = Actor.toTile(((player1.drawY + maxVerticalDist) - 2));
            obs1 = Actor.toTile((player1.drawX + cameraX) + 3);
            obs2 = Actor.toTile(((player1.drawY + maxVerticalDist) - 2));

            if (x == row1 && y == col1) {
                return false;
            }
            if (x == row3 && y == col3) {
                return false;
            }
            if (x == row2 && y == col2) {
                return false;
            }
            if (x == obs1 && y == obs2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the camera by timeMs pixels, clamped so the 176 x 208 view stays on the map. With
     * mapWidth2 400, a camera at 222 moving right by 3 stops at 224.
     */
    private static void scrollCamera(int direction, int timeMs) {
        switch (direction) {
            case 0: // left
                cameraX = cameraX - timeMs > 0 ? cameraX - timeMs : 0;
                break;
            case 1: // right
                cameraX = cameraX + timeMs < mapWidth2 - 176 ? cameraX + timeMs : mapWidth2 - 176;
                break;
            case 2: // top
                cameraY = cameraY - timeMs > 0 ? cameraY - timeMs : 0;
                break;
            case 3: // bottom
                cameraY = cameraY + timeMs < mapHeight2 - 208 ? cameraY + timeMs : mapHeight2 - 208;
                break;
        }
    }

    /**
     * After the canvas was hidden, play resumes only on key bit 0x20, which restarts the music and
     * clears the input lock.
     */
    private void checkResume() {
        if (loading && (keyState & 0x20) != 0) {
            loading = false;
            toggleMusic(endingFlag);
            setInputLock(0L);
        }
    }

    /**
     * Game loop: each frame lasts at least 80 ms, so at most 12.5 fps. Once musicEnabled is false
     * the loop ends and the app is destroyed.
     */
    public final void run() {
        Thread.yield();
        loadImages();

        while (musicEnabled) {
            long frameStart = System.currentTimeMillis();
            if (frameCountdown > 0L) {
                --frameCountdown;
            }

            checkResume();
            repaintNow();

            // This waits by yielding. frameTime records the real frame length, including any
            // overrun.
            while (System.currentTimeMillis() - frameStart < 80L) {
                Thread.yield();
            }
            frameTime = System.currentTimeMillis() - frameStart;
        }

        GTSMIDlet.instance.destroyApp(true);
    }

    private static void loadImages() {
        // loadingImages slots 2 and 3 hold the same image.
        loading2 = false;
        setLineSpacing(font.getHeight());

        try {
            loadingImages[0] = Image.createImage("/logo1.png");
            loadingImages[1] = Image.createImage("/logo2.png");
            loadingImages[2] = Image.createImage("/gts_60.png");
            loadingImages[3] = Image.createImage("/gts_60.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public GameCanvas() {
        Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
        (new Thread(this)).start();
        initialize();
    }

    public final void repaintScreen() {
        // Re-attaches the canvas once after releaseDisplay() and setDisplayPending().
        if (pendingRepaint1) {
            pendingRepaint1 = false;
            Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
        }

        repaint();
    }

    public static void releaseDisplay() {
        Display.getDisplay(GTSMIDlet.instance).setCurrent(null);
    }

    public static void setDisplayPending() {
        pendingRepaint1 = true;
    }

    public final void hideNotify() {
        // Clears input so keys held while hidden do not stay pressed. Setting loading makes
        // checkResume wait for a key before play continues.
        buttonMask = 0;
        pressedKeys = 0;
        keyState = 0;
        // State 11 becomes 14 on hide, and bonusTimer is reset.
        if (gameState == 11) {
            gameState = 14;
            bonusTimer = 0;
            setInputLock(0L);
        }

        stopSounds();
        loading =true;
    }

    public final void showNotify() {
        // No music is started in state 0.
        if (gameState != 0) {
            toggleMusic(endingFlag);
        }

    }

    private void repaintNow() {
        repaint();
        // serviceRepaints blocks until painting finishes, so the 80 ms frame budget includes
        // drawing.
        serviceRepaints();
    }

}
