import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static int keysDown;
    private static int currentKey;
    private static int gameState = 0;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    private static Font font = Font.getDefaultFont();
    public static Image[] images;
    public static int cameraX;
    public static int cameraY;
    public static int mapWidth;
    public static int mapHeight;
    public static int rows;
    public static int columns;
    public static int collectedCount;
    public static int level;
    public static Vector _ents = new Vector<>();
    public static Vector _parts = new Vector<>();
    public static Image titleImg;
    public long lastFrameTime;
    private static Image panelImg;
    public static short[] xPositions;
    public static short[] yPositions;
    public static short[] kindTable;
    public static int halfScreenHeight = 104;
    public static boolean isPaused;
    public static int menuIndex;
    public static int menuOffset;
    public static int frameCount;
    public static boolean isHelp;
    public static Player musicPlayer;
    public static boolean soundOn = true;
    public static int tick;
    public static Animation[] platformParts;
    public static int panelSpeed = 4;
    public static int panelY = -40;
    public static int platformY = 0;
    public static int platformX = 0;
    public static int tallyTick = 0;
    public static int tallyStep = 8;
    public static int endTimer;
    public static int bonusTotal;
    public static int itemBonus;
    public static int coinBonus;
    public static int starBonus;
    public static int coinsCollected;
    public static int starsCollected;
    public static boolean carryingHero;
    public static int animTick;
    public static int barHeight = 40;
    public static int topBarY = -40;
    public static int bottomBarY = 208;
    public static int bannerX = 176;
    public static int respawnY;
    public static int respawnTimer = 0;
    public static boolean needRespawn;
    public static int totalScore = 0;
    public static boolean respawning;
    public static boolean scrolling;
    public static int scrollSpeed = 0;
    public static int idleTimer;
    public static boolean stuck;
    public static boolean cameraLockDefault;
    public static boolean levelDone;
    public short[][] map;
    public Actor hero;
    private Animation coinIcon;
    private Animation platformAnim;
    private static Animation[] icons;
    public static int platformLength = 8;
    public int[] cameraPos;
    public static boolean cameraLocked;

    // Level-clear sequence: a platform rises to carry the hero away, then the bonus tally runs.
    private void updateLevelClear() {
        int shakeX = 0;
        int shakeY = 0;
        animTick++;
        Actor.controlEnabled = false;
        paintGame();
        // Pans 2 px per frame until the hero is within 104 px, half the 208 px screen, of the top.
        if (cameraY >= hero.drawY - 104) {
            cameraY -= 2;
        }
        if (animTick == 1) {
            // Built on the first frame only: 8 copies 12 px apart make a 96 px platform starting
            // 20 px left of the hero.
            platformParts = new Animation[platformLength];
            platformY = 188;
            platformX = hero.drawX - 20;
            for (int k = 0; k < platformParts.length; k++) {
                platformParts[k] = platformAnim.copy();
            }
        }
        // The platform waits for the bars to close. topBarY goes from -40 to 0 in 20 steps of 2,
        // and the != 0 test needs it to land exactly on 0, so its start must stay a multiple of
        // the step.
        if (topBarY == 0) {
            // The platform rises 4 px per frame from screen Y 188 until it is within 4 px below
            // the hero. From then on it carries the hero 1 px up and 1 px left per frame, keeping
            // it 20 px from the platform's left end.
            if (platformY <= hero.drawY - cameraY + 4) {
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
                platformParts[k].setAction(0, true);
                platformParts[k].draw(platformX + k * 12, platformY);
            }
            if (carryingHero) {
                // The hero's drawY is in world pixels (screen Y + cameraY) while its drawX is
                // screen-relative. The kind 5 part gets cameraX added back because its drawX is in
                // world pixels.
                hero.drawY = platformY + cameraY - 4;
                hero.drawX = platformX + 20;
                if (_parts != null) {
                    for (int k = 0; k < _parts.size(); k++) {
                        Actor part = (Actor) _parts.elementAt(k);
                        if (part.kind == 5) {
                            part.action = 0;
                            part.drawY = hero.drawY - hero.height * 3 / 4 + 5;
                            part.drawX = hero.drawX + cameraX + hero.width / 3 + 2;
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
            // panelSpeed grows by one each frame, so from -40 panelY runs -36, -31, -25, -18, -10,
            // -1, 9 and stops past 4. Only then does tallyTick begin counting.
            if (panelY <= 4) {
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
            // Stage 20 uses the taller 65x48 panel region; other stages use the 63x30 one below
            // it.
            if (level == 20) {
                drawRegion(panelImg, 0, 0, 65, 48, 55 + shakeX, panelY + shakeY, 0);
            } else {
                drawRegion(panelImg, 0, 48, 63, 30, 56 + shakeX, panelY + shakeY, 0);
            }
            if (panelY >= 4) {
                coinIcon.setAction(7, true);
                coinIcon.draw(48, 89);
                drawNumber(-1, 68, 79, 0);
                drawNumber(coinBonus / 50, 78, 79, coinBonus / 50 >= 10 ? 1 : 0);
                drawNumber(coinBonus, 103, 79, 1);
                icons[4].setAction(8, true);
                icons[4].draw(48, 114);
                drawNumber(-1, 68, 104, 0);
                drawNumber(itemBonus / 10, 78, 104, itemBonus / 10 >= 10 ? 1 : 0);
                drawNumber(itemBonus, 103, 104, 1);
                icons[5].setAction(2, true);
                icons[5].draw(48, 139);
                drawNumber(-1, 68, 129, 0);
                drawNumber(starBonus / 100, 78, 129, 0);
                drawNumber(starBonus, 103, 129, 1);
                if (tallyTick >= 22) {
                    // a held key speeds up the tally
                    if (keysDown != 0) {
                        tallyStep += 3;
                    }
                    // Each frame moves tallyTick % tallyStep points, between 0 and tallyStep - 1,
                    // from a bonus into bonusTotal, so their sum never changes. With tallyStep 8
                    // and tallyTick 22 that is 6, and a frame where tallyTick is a multiple of
                    // tallyStep moves nothing. The > tallyStep test keeps a bonus from going
                    // negative, and the rest is flushed in one go.
                    if (coinBonus > tallyStep) {
                        coinBonus -= tallyTick % tallyStep;
                        bonusTotal += tallyTick % tallyStep;
                    } else {
                        bonusTotal += coinBonus;
                        coinBonus = 0;
                    }
                    // Items drain only after coins are empty, and stars only after both. A
                    // remainder at or below tallyStep is still flushed at once, even while an
                    // earlier bonus is draining.
                    if (itemBonus > tallyStep && coinBonus == 0) {
                        itemBonus -= tallyTick % tallyStep;
                        bonusTotal += tallyTick % tallyStep;
                    } else if (itemBonus <= tallyStep) {
                        bonusTotal += itemBonus;
                        itemBonus = 0;
                    }
                    if (starBonus > tallyStep && coinBonus == 0 && itemBonus == 0) {
                        starBonus -= tallyTick % tallyStep;
                        bonusTotal += tallyTick % tallyStep;
                    } else if (starBonus <= tallyStep) {
                        bonusTotal += starBonus;
                        starBonus = 0;
                    }
                }
                // Until endTimer reaches 1, the running bonusTotal is shown on top of totalScore.
                // At endTimer 1 it is folded into totalScore.
                drawNumber(totalScore + (endTimer >= 1 ? 0 : bonusTotal), 108, 208 - barHeight - 15, 1);
                drawRegion(panelImg, 63, 29, 42, 22, 2, 171, 0);
                drawNumber(-1, 8, 196, 0);
                // the lives counter blinks while the extra lives are added
                if (endTimer < 2 || endTimer >= 2 && endTimer % 6 > 2 && endTimer <= 23 || endTimer > 23) {
                    drawNumber(Actor.lives, 20, 196, 1);
                }
                if (starBonus == 0 && coinBonus == 0 && itemBonus == 0) {
                    if (endTimer == 1) {
                        totalScore += bonusTotal;
                        // One extra life plus one per 10 collected, e.g. 25 collected gives 3.
                        Actor.lives += 1 + collectedCount / 10;
                    }
                    endTimer++;
                    // Fires 30 frames after the tally empties. Stage 20 ends with the score screen
                    // and reloads map 20 without starting it; any other stage advances.
                    if (endTimer > 30) {
                        if (level == 20) {
                            clearEntities();
                            unloadLevel();
                            gameState = 2;
                            stopMusic();
                            new ScoreScreen(Display.getDisplay(GTSMIDlet.instance), this).show(139, totalScore);
                            loadMap(20);
                            initLevel();
                            return;
                        }
                        clearEntities();
                        level++;
                        loadMap(level);
                        initLevel();
                        startLevel(level);
                        return;
                    }
                }
            }
        }
    }

    // Game-over sequence: a continue countdown, or the final tally on stage 21.
    private void updateGameOver() {
        Actor.controlEnabled = false;
        paintGame();
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, topBarY, 176, barHeight);
        graphics.fillRect(0, bottomBarY, 176, barHeight);
        if (topBarY != 0) {
            topBarY += 2;
            bottomBarY -= 2;
            // Recomputed on each frame while the bars close, so the stage-21 totals use the counts
            // at that moment. Coins score in groups of three: 10 coins give 10 / 3 * 80 = 240, and
            // the single extra coin adds nothing.
            if (level == 21) {
                itemBonus = collectedCount * 20;
                coinBonus = coinsCollected / 3 * 80;
                starBonus = starsCollected * 200;
            }
        } else if (bannerX >= 66) {
            bannerX -= 8;
            drawRegion(panelImg, 65, 0, 44, 29, bannerX, level == 21 ? 10 : 89, 0);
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
            drawRegion(panelImg, 65, 0, 44, 29, bannerX + shakeX, (level == 21 ? 10 : 89) + shakeY, 0);
            if (level != 21) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(253, 229, 189);
                // The digit is (90 - animTick) / 10, e.g. 8 at animTick 5 and 0 from 81 on. The
                // timeout below fires at 90.
                graphics.drawString(new StringBuffer(String.valueOf(texts[16])).append("  ").append((90 - animTick) / 10).toString(),
                        (176 - font.stringWidth(texts[16])) / 2, 178, 0);
                graphics.drawString(texts[1], 176 - font.stringWidth(texts[1]) - 3, 208 - font.getHeight() - 3, 0);
                graphics.drawString(texts[2], 4, 208 - font.getHeight() - 3, 0);
                // continue from the current stage
                if (currentKey == 4096) {
                    // Continuing keeps totalScore but restores 3 lives and full health. It resets
                    // the bars and banner so the next game over plays its intro again, and
                    // needRespawn and respawning hand over to the drop-in.
                    resetTimer(0L);
                    Actor.controlEnabled = true;
                    gameState = 11;
                    animTick = 0;
                    needRespawn = true;
                    Actor.canMove = false;
                    respawning = true;
                    Actor.health = 3;
                    Actor.lives = 3;
                    collectedCount = 0;
                    barHeight = 40;
                    topBarY = -40;
                    bottomBarY = 208;
                    bannerX = 176;
                }
                // give up
                if (currentKey == 8192) {
                    // animTick goes to 0 here, so the timeout check below cannot open the score
                    // screen a second time in the same frame. totalScore is cleared only after it
                    // has been passed to the score screen.
                    animTick = 0;
                    barHeight = 40;
                    topBarY = -40;
                    bottomBarY = 208;
                    bannerX = 176;
                    unloadLevel();
                    gameState = 2;
                    stopMusic();
                    new ScoreScreen(Display.getDisplay(GTSMIDlet.instance), this).show(139, totalScore);
                    Actor.lives = 3;
                    Actor.health = 3;
                    collectedCount = 0;
                    totalScore = 0;
                }
                // countdown ran out
                if (animTick >= 90) {
                    animTick = 0;
                    barHeight = 40;
                    topBarY = -40;
                    bottomBarY = 208;
                    bannerX = 176;
                    unloadLevel();
                    gameState = 2;
                    stopMusic();
                    new ScoreScreen(Display.getDisplay(GTSMIDlet.instance), this).show(139, totalScore);
                    Actor.lives = 3;
                    Actor.health = 3;
                    collectedCount = 0;
                    totalScore = 0;
                }
            } else {
                tallyTick++;
                coinIcon.setAction(7, true);
                coinIcon.draw(48, 89);
                drawNumber(-1, 68, 79, 0);
                // The counts are the bonuses divided back by their per-unit values: 80, 20 and
                // 200.
                drawNumber(coinBonus / 80, 78, 79, coinBonus / 50 >= 10 ? 1 : 0);
                drawNumber(coinBonus, 103, 79, 1);
                icons[4].setAction(8, true);
                icons[4].draw(48, 114);
                drawNumber(-1, 68, 104, 0);
                drawNumber(itemBonus / 20, 78, 104, itemBonus / 10 >= 10 ? 1 : 0);
                drawNumber(itemBonus, 103, 104, 1);
                icons[5].setAction(2, true);
                icons[5].draw(48, 139);
                drawNumber(-1, 68, 129, 0);
                drawNumber(starBonus / 200, 78, 129, 0);
                drawNumber(starBonus, 103, 129, 1);
                // A held key raises tallyStep by 3 here and by another 6 once the tally runs, 9
                // per frame in all. The stage-21 tally therefore speeds up faster than the
                // level-clear one.
                if (keysDown != 0) {
                    tallyStep += 3;
                }
                if (tallyTick >= 22) {
                    if (keysDown != 0) {
                        tallyStep += 6;
                    }
                    if (coinBonus > tallyStep) {
                        coinBonus -= tallyTick % tallyStep;
                        bonusTotal += tallyTick % tallyStep;
                    } else {
                        bonusTotal += coinBonus;
                        coinBonus = 0;
                    }
                    if (itemBonus > tallyStep && coinBonus == 0) {
                        itemBonus -= tallyTick % tallyStep;
                        bonusTotal += tallyTick % tallyStep;
                    } else if (itemBonus <= tallyStep) {
                        bonusTotal += itemBonus;
                        itemBonus = 0;
                    }
                    if (starBonus > tallyStep && coinBonus == 0 && itemBonus == 0) {
                        starBonus -= tallyTick % tallyStep;
                        bonusTotal += tallyTick % tallyStep;
                    } else if (starBonus <= tallyStep) {
                        bonusTotal += starBonus;
                        starBonus = 0;
                    }
                }
                drawNumber(totalScore + bonusTotal, 108, 208 - barHeight - 15, 1);
                // endTimer counts 22 frames once all three bonuses are empty.
                if (starBonus == 0 && coinBonus == 0 && itemBonus == 0) {
                    endTimer++;
                    if (endTimer > 22) {
                        System.out.println("1111111111111111111111111111");
                        unloadLevel();
                        gameState = 2;
                        stopMusic();
                        new ScoreScreen(Display.getDisplay(GTSMIDlet.instance), this).show(139, bonusTotal);
                        clearEntities();
                        Actor.lives = 3;
                        Actor.health = 3;
                        collectedCount = 0;
                        totalScore = 0;
                        return;
                    }
                }
            }
        }
        drawFrame(graphics);
    }

    // Places the hero above a safe spot (next to the home part, or above an entity) and starts the drop-in.
    private void respawnHero() {
        if (!needRespawn) {
            return;
        }
        levelDone = false;
        // With no entities, or with the camera at the top, the hero is placed beside the kind 5
        // part. It goes on the tile to the right when that tile is id 1 and inside the map,
        // otherwise on the left.
        if ((_ents.size() == 0 || _ents == null || cameraY <= 0) && _parts != null) {
            for (int k = 0; k < _parts.size(); k++) {
                Actor part = (Actor) _parts.elementAt(k);
                if (part.kind == 5) {
                    int targetColumn;
                    if (part.getTileX() + 1 < columns && map[part.getTileY()][part.getTileX() + 1] == 1) {
                        this.hero.drawX = part.drawX - cameraX + 16;
                        this.hero.drawY = part.drawY;
                        targetColumn = part.getTileX() + 1;
                    } else {
                        this.hero.drawX = part.drawX - cameraX - 16;
                        this.hero.drawY = part.drawY;
                        targetColumn = part.getTileX() - 1;
                    }
                    // computeScroll moves cameraX, and hero.drawX is screen-relative, so the X
                    // offsets are computed again after the camera has moved.
                    this.cameraPos = computeScroll(targetColumn, part.getTileY());
                    cameraX = cameraPos[0];
                    cameraY = cameraPos[1];
                    if (part.getTileX() + 1 < columns && map[part.getTileY()][part.getTileX() + 1] == 1) {
                        this.hero.drawX = part.drawX - cameraX + 16;
                    } else {
                        this.hero.drawX = part.drawX - cameraX - 16;
                    }
                    this.hero.drawY = part.drawY;
                    respawnY = part.drawY;
                    // The hero starts 180 px above respawnY, or at 18 when that would be 0 or
                    // less. For example, 300 gives 120 and 150 gives 18.
                    if (this.hero.drawY - 180 > 0) {
                        this.hero.drawY = this.hero.drawY - 180;
                    } else {
                        this.hero.drawY = 18;
                    }
                    needRespawn = false;
                    // respawnTimer 1 starts the drop-in handled in updateDeath, and cameraLocked
                    // holds the camera until it ends.
                    respawnTimer = 1;
                    this.hero.respawn = false;
                    this.hero.moving = false;
                    cameraLocked = true;
                    return;
                }
            }
        }
        // An entity qualifies only with action 0 and a tile row above 2, so both rows checked
        // above it exist. If none qualifies, needRespawn stays true and the search repeats next
        // frame.
        if (_ents != null && _ents.size() != 0) {
            for (int k = 0; k < _ents.size(); k++) {
                Actor entity = (Actor) _ents.elementAt(k);
                // Clears every entity's stopped flag so the stuck check starts over.
                for (int n = 0; n < _ents.size(); n++) {
                    ((Actor) _ents.elementAt(n)).stopped = false;
                }
                // needs two free tiles above the entity
                if (entity.getTileY() - 2 > 0 && entity.action == 0 && map[entity.getTileY() - 2][entity.getTileX()] == 0
                        && map[entity.getTileY() - 1][entity.getTileX()] == 0) {
                    this.hero.drawX = entity.drawX - cameraX;
                    this.hero.drawY = entity.drawY;
                    cameraPos = computeScroll(entity.getTileX(), entity.getTileY());
                    cameraX = cameraPos[0];
                    cameraY = cameraPos[1];
                    this.hero.drawX = entity.drawX - cameraX;
                    this.hero.drawY = entity.drawY;
                    respawnY = entity.drawY;
                    if (this.hero.drawY - 180 > 0) {
                        this.hero.drawY = this.hero.drawY - 180;
                    } else {
                        this.hero.drawY = 18;
                    }
                    needRespawn = false;
                    respawnTimer = 1;
                    this.hero.respawn = false;
                    this.hero.moving = false;
                    cameraLocked = true;
                    return;
                }
            }
            return;
        }
    }

    // Scrolls the camera up with growing speed once the hero nears the top edge.
    private void updateAutoScroll() {
        // Starts once the hero is within one hero height of the view top, except during a respawn.
        if (hero.drawY <= cameraY + hero.height && !respawning) {
            scrolling = true;
        }
        if (!scrolling) {
            return;
        }
        if (scrolling) {
            if (cameraY >= hero.drawY - 104) {
                // scrollSpeed is used and then raised, so the pan moves 0, 1, 2, ... px per frame
                // until the hero is 104 px below the view top; then the speed resets.
                cameraY -= scrollSpeed++;
                return;
            }
            scrolling = false;
            scrollSpeed = 0;
        }
    }

    // Handles losing a life and the hero's drop back into the level.
    private void updateDeath() {
        respawnHero();
        // Triggers when the hero is stuck, more than 213 px below the view top (5 px past the 208
        // px screen), or out of health. All three are ignored while respawning, so one death costs
        // one life.
        if (stuck && !respawning || hero.drawY - cameraY > 213 && !respawning || Actor.health <= 0 && !respawning) {
            if (Actor.lives <= 0) {
                // With no lives left, this switches to gameState 15 and calls onFail instead of
                // spending a life.
                gameState = 15;
                onFail();
                return;
            }
            Actor.health = 3;
            Actor.lives--;
            needRespawn = true;
            Actor.canMove = false;
            respawning = true;
            levelDone = false;
            if (_parts != null) {
                for (int k = 0; k < _parts.size(); k++) {
                    Actor part = (Actor) _parts.elementAt(k);
                    if (part.kind == 6 || part.kind == 7) {
                        if (part.kind == 6 && part.action != 7) {
                            part.respawn = true;
                        }
                        if (part.kind == 7) {
                            part.action = 1;
                        }
                    }
                }
            }
        }
        if (respawnTimer == 0) {
            return;
        }
        // Drop-in: drawY gains 10, then steps back until drawY % 8 == 1, so the hero lands on rows
        // of the form 8k+1 and moves 8 px per frame after the first. From 18 it goes 25, 33, 41,
        // and so on, while it is at least 16 px above respawnY.
        if (hero.drawY + 16 <= respawnY && respawnTimer == 1) {
            hero.drawY += 10;
            for (int k = 0; k < 8; k++) {
                if (hero.drawY % 8 != 1) {
                    hero.drawY--;
                }
            }
            return;
        }
        if (hero.action != 5) {
            Actor.canMove = true;
        }
        respawnTimer++;
        // After landing, 22 more frames pass (respawnTimer 1 to 23) before the camera lock returns
        // to its default and respawning ends.
        if (respawnTimer >= 23) {
            respawnTimer = 0;
            cameraLocked = cameraLockDefault;
            respawnY = 0;
            respawning = false;
        }
    }

    // True when the pixel position lies on a track tile (id 19).
    private boolean isTrack(int x, int y) {
        int tileX = Actor.toTile(x);
        int tileY = Actor.toTile(y);
        // Row 0 and column 0 never count as track.
        if (tileY < rows && tileX < columns && tileX >= 0 && tileY > 0 && tileX > 0 && map[tileY][tileX] == 19) {
            return true;
        }
        return false;
    }

    // Moves the actor one step along the track; direction uses keypad digits (2 up, 4 left, 6 right, 8 down).
    private int followTrack(Actor actor, int direction) {
        int next = 4;
        // Straight ahead wins. Otherwise both turns are tested and the later one overrides: going
        // up or down, a left turn beats a right one; going left or right, down beats up. With no
        // track ahead or beside, next stays 4.
        switch (direction) {
            case 2:
                if (isTrack(actor.drawX, actor.drawY - 16)) {
                    next = 2;
                    break;
                }
                if (isTrack(actor.drawX + 16, actor.drawY)) {
                    next = 6;
                    actor.turned = 1;
                    actor.action = 4;
                }
                if (isTrack(actor.drawX - 16, actor.drawY)) {
                    next = 4;
                    actor.turned = 1;
                    actor.action = 6;
                }
                break;
            case 4:
                if (isTrack(actor.drawX - 16, actor.drawY)) {
                    next = 4;
                    break;
                }
                if (isTrack(actor.drawX, actor.drawY - 16)) {
                    next = 2;
                    actor.turned = 1;
                    actor.action = 3;
                }
                if (isTrack(actor.drawX, actor.drawY + 16)) {
                    next = 8;
                    actor.turned = 1;
                    actor.action = 9;
                }
                break;
            case 6:
                if (isTrack(actor.drawX + 16, actor.drawY)) {
                    next = 6;
                    break;
                }
                if (isTrack(actor.drawX, actor.drawY - 16)) {
                    next = 2;
                    actor.turned = 1;
                    actor.action = 5;
                }
                if (isTrack(actor.drawX, actor.drawY + 16)) {
                    next = 8;
                    actor.turned = 1;
                    actor.action = 7;
                }
                break;
            case 8:
                if (isTrack(actor.drawX, actor.drawY + 16)) {
                    next = 8;
                    break;
                }
                if (isTrack(actor.drawX + 16, actor.drawY)) {
                    next = 6;
                    actor.turned = 1;
                    actor.action = 10;
                }
                if (isTrack(actor.drawX - 16, actor.drawY)) {
                    next = 4;
                    actor.turned = 1;
                    actor.action = 8;
                }
                break;
            default:
                break;
        }
        // on a turn, finish the step in the old direction first
        if (direction != next) {
            switch (direction) {
                case 2:
                    // Up finishes 9 px, sideways 6, and down 2, plus 5 more when turning into
                    // down. The camera follows only actor index 0 while it is within 104 px of the
                    // view top, and never goes above 0.
                    actor.drawY -= 9;
                    if (actor.index == 0 && actor.drawY - cameraY <= 104) {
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
                    if (actor.index == 0 && actor.drawY - cameraY <= 104) {
                        cameraY += 2;
                    }
                    break;
                default:
                    break;
            }
        }
        if (direction != next && next == 8) {
            actor.drawY += 5;
            if (actor.index == 0 && actor.drawY - cameraY <= 104) {
                cameraY += 5;
            }
        }
        return next;
    }

    // True if there are no entities or at least one of them is still moving.
    private static boolean hasMovingEntity() {
        if (_ents != null && _ents.size() != 0) {
            for (int k = 0; k < _ents.size(); k++) {
                Actor entity = (Actor) _ents.elementAt(k);
                if (!entity.stopped) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    // Flags the hero as stuck after 60 frames in which every entity has stopped.
    private void checkStuck() {
        if (!hasMovingEntity()) {
            idleTimer++;
        } else {
            idleTimer = 0;
            stuck = false;
        }
        // Stuck needs 60 consecutive frames with every entity stopped. An empty entity list counts
        // as moving, so it never triggers there. idleTimer restarts, so stuck is set again every
        // 60 frames until something moves.
        if (idleTimer >= 60) {
            stuck = true;
            idleTimer = 0;
        }
    }
}
