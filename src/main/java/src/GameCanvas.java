import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	/* 按键状态（位标志） */
	private static int keyStates;
	/* 当前游戏状态 */
	private static int gameState = 0;
	public static Graphics graphics;
	public static DirectGraphics directGraphics;
	private static Font font = Font.getDefaultFont();
	/* 提示文本当前页 */
	private static int textPage = 1;
	public static Image[] images;
	/* 视角位置 */
	public static int cameraX;
	public static int cameraY;
	public static int screenTimer;
	public static int screenMode;
	public static int itemCount;
	public static Random random = new Random(System.currentTimeMillis());
	/* 关卡 */
	public static int level;
	public static Vector enemies = new Vector();
	public static Vector items = new Vector();
	public static Vector projectiles = new Vector();
	public static Image backgroundImage;
	public boolean showBounds;
	public static boolean gameStarted;
	private static Image menuBackground;
	private static Image lifeIcons;
	private static Image hudIcons;
	/* 边框图片 */
	private static Image frameImage;
	public static short[] cloudX;
	public static short[] cloudY;
	public static short[] birdX;
	public static short[] birdY;
	public static short[] snowX;
	public static short[] snowY;
	public static int weather;
	public static int centerX = 88;
	public static int centerY = 104;
	public static boolean soundOn;
	public static int selection;
	public static boolean levelCleared;
	public static boolean firstRun = true;
	public static boolean bossFight;
	public static boolean tutorialEnabled;
	public static int bonusX;
	public static int bonusY;
	public static int bonusType;
	public static boolean bonusVisible;
	public static int difficulty = 1;
	public static int timeLeft;
	private static boolean resumeAfterSound;
	public static Image cloudImage;
	public static final String[] BACKGROUND_FILES = {"/miao.png", "/tianting.png", "/huashan.png", "/yun.png"};
	public static int backgroundIndex;
	/* 当前提示编号 */
	public static int tipIndex;
	public static boolean[] tipShown = new boolean[10];
	public static int dialogTicks;
	public static int dialogY = 208;
	public static int dialogFrame = 0;
	/* 云层滚动偏移 */
	public static int cloudOffset;
	public static int transitionSpeed = 4;
	public static int transitionTop = -40;
	public static int transitionLeft = 0;
	public static int transitionRight = 0;
	public static int transitionBottom = 0;
	public static int transitionSteps = 8;
	public static int transitionStep;
	public static int bonusStage;
	public static boolean transitionDone;
	public static int transitionTimer;
	public static int wipeSize = 40;
	public static int wipeOffset = -40;
	public static int wipeHeight = 208;
	public static int wipeWidth = 176;
	public static boolean playerHidden;
	public static boolean tipsBlocked;
	/* 敌人出现时的闪烁计时 */
	public static int spawnBlinkTicks;
	public static int countdownOffsetX = 0;
	public static int countdownOffsetY = 0;
	public static int countdownTicks;
	public static boolean specialActive;
	public static boolean pushActive;
	public static int pushForce;
	public static boolean countdownActive;
	public boolean overlayVisible;
	/* 提示文本总页数 */
	private static int textPageCount;
	public static Animation stageIcon;
	public Actor player;
	private static Animation[] hudSprites;
	private static Animation[] tipSprites = new Animation[5];

	/* 声音设置界面 */
	private void drawSoundMenu() {
		clearScreen(0, 0);
		graphics.drawImage(menuBackground, 88, 104, 3);
		drawScreenFrame();
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(253, 229, 189);
		// Anchor 17 is TOP | HCENTER, so the text is centred on x 88 and placed vertically
		// mid-screen.
		graphics.drawString(TEXTS[soundOn ? 3 : 4], 88, (208 - font.getHeight()) / 2, 17);
		drawSoftKeyLabel();
		// This key leaves the menu for state 14 when entered from there, otherwise for state 2.
		// The flag is cleared so it applies only once.
		if ((keyStates & 0x2000) != 0) {
			gameState = resumeAfterSound ? 14 : 2;
			resumeAfterSound = false;
		}
		// Either key flips the setting, and setSound applies it at once.
		if ((keyStates & 0x1000) != 0 || (keyStates & 0x20) != 0) {
			soundOn = !soundOn;
			setSound(soundOn);
		}
	}

	/* 右下角软键文字 */
	private static void drawSoftKeyLabel() {
		graphics.setClip(0, 0, 176, 208);
		// Right-aligned 5 pixels from the right edge and 3 pixels above the bottom.
		graphics.drawString(TEXTS[5], 176 - font.stringWidth(TEXTS[5]) - 5, 208 - font.getHeight() - 3, 0);
	}

	private static void drawFrame(int x, int y, int width, int height) {
		for (int i = 0; i <= width / 6 - 1; i++) {
			drawImageRegion(frameImage, 13, 0, 6, 6, x + i * 6, y, 0);
			drawImageRegion(frameImage, 13, 30, 6, 6, x + i * 6, y + height - 6, 0);
		}
		for (int i = 0; i <= height / 6 - 1; i++) {
			drawImageRegion(frameImage, 0, 13, 6, 6, x, y + i * 6, 0);
			drawImageRegion(frameImage, 30, 13, 6, 6, width - 6, y + i * 6, 0);
		}
		drawImageRegion(frameImage, 0, 0, 9, 9, x, y, 0);
		drawImageRegion(frameImage, 27, 0, 9, 9, x + width - 9, y, 0);
		drawImageRegion(frameImage, 0, 27, 9, 9, x, y + height - 9, 0);
		drawImageRegion(frameImage, 27, 27, 9, 9, x + width - 9, y + height - 9, 0);
	}

	/* 全屏边框 */
	private static void drawScreenFrame() {
		// 32 tiles of 6 pixels (192) cover the 176-pixel width, and 37 (222) cover the 208 height.
		// The 9-pixel corners at 167 and 199 sit flush with the right and bottom edges.
		for (int i = 0; i <= 31; i++) {
			drawImageRegion(frameImage, 13, 0, 6, 6, 0 + i * 6, 0, 0);
			drawImageRegion(frameImage, 13, 30, 6, 6, 0 + i * 6, 202, 0);
		}
		for (int i = 0; i <= 36; i++) {
			drawImageRegion(frameImage, 0, 13, 6, 6, 0, 0 + i * 6, 0);
			drawImageRegion(frameImage, 30, 13, 6, 6, 170, 0 + i * 6, 0);
		}
		drawImageRegion(frameImage, 0, 0, 9, 9, 0, 0, 0);
		drawImageRegion(frameImage, 27, 0, 9, 9, 167, 0, 0);
		drawImageRegion(frameImage, 0, 27, 9, 9, 0, 199, 0);
		drawImageRegion(frameImage, 27, 27, 9, 9, 167, 199, 0);
	}

	/* 屏幕居中的边框，大小以6像素为单位 */
	private static void drawCenteredFrame(int columns, int rows) {
		// The frame spans columns + 1 tiles of 6 pixels. With 9 columns it is 60 wide, starting at
		// x 58.
		int left = (176 - (columns + 1) * 6) / 2;
		int top = (208 - (rows + 1) * 6) / 2;
		for (int i = 0; i <= columns; i++) {
			drawImageRegion(frameImage, 13, 0, 6, 6, left + i * 6, top, 0);
			drawImageRegion(frameImage, 13, 30, 6, 6, left + i * 6, top + rows * 6, 0);
		}
		for (int i = 0; i <= rows; i++) {
			drawImageRegion(frameImage, 0, 13, 6, 6, left, top + i * 6, 0);
			drawImageRegion(frameImage, 30, 13, 6, 6, left + columns * 6, top + i * 6, 0);
		}
		drawImageRegion(frameImage, 0, 0, 9, 9, left, top, 0);
		drawImageRegion(frameImage, 27, 0, 9, 9, left + (columns + 1) * 6 - 9, top, 0);
		drawImageRegion(frameImage, 0, 27, 9, 9, left, top + (rows + 1) * 6 - 9, 0);
		drawImageRegion(frameImage, 27, 27, 9, 9, left + (columns + 1) * 6 - 9, top + (rows + 1) * 6 - 9, 0);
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
			// The remainder by 3 keeps the index within the three scenic backgrounds; entry 3 is
			// reserved for the clouds.
			backgroundIndex = Math.abs(random.nextInt()) % 3;
			backgroundImage = Image.createImage(BACKGROUND_FILES[backgroundIndex]);
			cloudImage = Image.createImage(BACKGROUND_FILES[3]);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void drawBackground() {
		if (backgroundImage != null) {
			graphics.drawImage(backgroundImage, 88, 104, 3);
		}
	}

	/* 滚动的云层 */
	private static void drawClouds() {
		if (cloudImage != null) {
			graphics.setClip(0, 0, 176, 208);
			// Java's % keeps the sign, so this x lies between -255 and 0. A second copy 256 pixels
			// to the right fills the gap. With cloudOffset 300 the copies sit at -44 and 212.
			graphics.drawImage(cloudImage, -cloudOffset % 256, 35, 0);
			graphics.drawImage(cloudImage, -cloudOffset % 256 + 256, 35, 0);
		}
	}

	/* 根据关卡和玩家位置触发教学提示 */
	private void checkTips() {
		if (!tutorialEnabled) {
			return;
		}
		switch (level) {
		case 1:
			if (!tipShown[0]) {
				tipIndex = 0;
				tipShown[0] = true;
				gameState = -2;
				loadText("/word_CXBD.txt", 5, String.valueOf(1), font, 1, 125, 49);
				textPage = 1;
			}
			if (!tipShown[1] && player.y - cameraY > 213) {
				tipIndex = 1;
				tipShown[1] = true;
				gameState = -2;
				loadText("/word_CXBD.txt", 5, String.valueOf(2), font, 1, 125, 49);
				textPage = 1;
			}
			if (!tipShown[2] && level <= 3 && tutorialEnabled && !tipsBlocked && (player.state == 0 || player.state == 1)
					&& (player.getColumn() == 76 && player.getRow() >= 8 && player.getRow() <= 11
							|| player.getColumn() == 69 && player.getRow() >= 3 && player.getRow() <= 7)) {
				tipIndex = 2;
				tipShown[2] = true;
				gameState = -2;
				loadText("/word_CXBD.txt", 5, String.valueOf(3), font, 1, 125, 49);
				textPage = 1;
			}
			if (!tipShown[5] && !tipsBlocked && (player.state == 0 || player.state == 1) && player.getColumn() == 24
					&& player.getRow() >= 8 && player.getRow() <= 12) {
				tipIndex = 5;
				tipShown[5] = true;
				gameState = -2;
				loadText("/word_CXBD.txt", 5, String.valueOf(6), font, 1, 125, 49);
				textPage = 1;
			}
			if (!tipShown[8] && !tipsBlocked && (player.state == 0 || player.state == 1) && player.getColumn() == 36
					&& player.getRow() >= 4 && player.getRow() <= 11) {
				tipIndex = 8;
				tipShown[8] = true;
				gameState = -2;
				loadText("/word_CXBD.txt", 5, String.valueOf(9), font, 1, 125, 49);
				textPage = 1;
			}
			break;
		case 7:
			if (!tipShown[7]) {
				tipIndex = 7;
				tipShown[7] = true;
				gameState = -2;
				loadText("/word_CXBD.txt", 5, String.valueOf(8), font, 1, 125, 49);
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
		Actor.inputEnabled = false;
		drawScene();
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(7, 31, 77);
		// The dialog rises 10 pixels per tick from 208 and is clamped at 139. Ticks 1 to 6 give
		// 198 down to 148, and tick 7 stops it at 139. Text and keys are handled only once it has
		// stopped.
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
			// Every 16 ticks the frame steps 0, 5, 4, 11, 6, 1 and back to 0. Any other value
			// leaves it unchanged.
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
			tipSprites[0].setAnimation(dialogFrame, true);
			tipSprites[0].draw(23, 173 + player.height / 2);
			break;
		case 1:
			drawImageRegion(hudIcons, 63, 29, 42, 22, 2, 154, 0);
			drawNumber(-1, 8, 179, 0);
			drawNumber(Actor.coins, 20, 179, 1);
			break;
		case 2:
			tipSprites[3].setAnimation(5, true);
			tipSprites[3].draw(23, 173 + player.height / 2);
			break;
		case 3:
			tipSprites[2].setAnimation(1, false);
			tipSprites[2].draw(23, 173 + player.height / 2);
			break;
		case 4:
			// Every 16 ticks the frame steps 0, 6, 7, 13, 8, 15 and back to 0.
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
			tipSprites[1].setAnimation(dialogFrame, true);
			tipSprites[1].draw(23, 193);
			break;
		case 5:
			if (dialogFrame == 0) {
				dialogFrame = 8;
			}
			if (dialogTicks % 20 == 0) {
				dialogFrame = dialogFrame == 8 ? 9 : 8;
			}
			tipSprites[2].setAnimation(dialogFrame, true);
			tipSprites[2].draw(23, 173 + player.height / 2);
			break;
		case 6:
			if (dialogFrame == 0) {
				dialogFrame = 6;
			}
			if (dialogTicks % 20 == 0) {
				dialogFrame = dialogFrame == 6 ? 7 : 6;
			}
			tipSprites[2].setAnimation(dialogFrame, true);
			tipSprites[2].draw(28, 173 + player.height / 2);
			graphics.setColor(253, 229, 189);
			graphics.setClip(0, 0, 176, 208);
			drawTextPage(graphics, textPage, 58, 149);
			break;
		case 7:
			if (dialogFrame == 0) {
				dialogFrame = 8;
			}
			if (dialogTicks % 20 == 0) {
				dialogFrame = dialogFrame == 8 ? 9 : 8;
			}
			if (dialogFrame == 8) {
				tipSprites[2].setAnimation(13, true);
				tipSprites[2].draw(23, 173 + player.height / 2 + 15);
				break;
			}
			tipSprites[3].setAnimation(3, true);
			tipSprites[3].draw(23, 173 + player.height / 2 + 15);
			break;
		case 8:
			if (dialogFrame == 0) {
				dialogFrame = 2;
			}
			// After starting at 2, the frame cycles 2, 3, 4, 5 every 20 ticks.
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
			tipSprites[2].setAnimation(dialogFrame, true);
			tipSprites[2].draw(23, 181);
			break;
		default:
			break;
		}
		if (tipIndex != 6) {
			graphics.setColor(253, 229, 189);
			graphics.setClip(0, 0, 176, 208);
			drawTextPage(graphics, textPage, 46, 149);
		}
		if ((keyStates & 0x20) != 0 || (keyStates & 0x100) != 0) {
			if (textPage < textPageCount) {
				textPage++;
			} else {
				// 最后一页，关闭提示
				gameState = 11;
				textPage = 1;
				Actor.inputEnabled = true;
				dialogTicks = 0;
				dialogY = 208;
				dialogFrame = 0;
			}
		}
		if ((keyStates & 4) != 0 && textPage > 1) {
			textPage--;
		}
		if (textPage < textPageCount) {
			// Arrows bob by up to 2 pixels with dialogTicks % 3. The down arrow shows while more
			// pages follow, the up arrow while earlier pages exist.
			drawArrow(86, 201 + dialogTicks % 3, graphics, false);
		}
		if (textPage > 1) {
			drawArrow(86, 143 - dialogTicks % 3, graphics, true);
		}
	}

	/* 翻页箭头 */
	private static void drawArrow(int x, int y, Graphics g, boolean up) {
		// Each arrow is 4 rows high with its tip at y. The up arrow widens downward to a 5-pixel
		// base, the down arrow widens upward.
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

	/* 绘制场景：背景、物件、敌人、主角 */
	private void drawScene() {
		drawBackground();
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				Actor item = (Actor) items.elementAt(i);
				if (item.state != 7 && item.state != 3) {
					item.draw(graphics);
				}
				if (item.type == 2 && item.state == 6 && item.showNumber) {
					drawNumber(item.shownNumber, item.x, item.y, item.numberStyle);
				}
			}
		}
		if (gameState != 16 && enemies != null) {
			for (int i = 0; i < enemies.size(); i++) {
				Actor enemy = (Actor) enemies.elementAt(i);
				// During ticks 20 to 59 enemies are drawn only when the tick % 6 is 3 to 5, giving
				// a 3-on, 3-off blink. From 60 on they are not drawn here at all.
				if (spawnBlinkTicks < 20 || spawnBlinkTicks >= 20 && spawnBlinkTicks < 60 && spawnBlinkTicks % 6 >= 3) {
					enemy.draw(graphics);
					if (enemy.showHealth) {
						drawHealthBar(enemy.x, enemy.y, enemy.health);
					}
				}
				if (showBounds) {
					graphics.drawRect(enemy.x - cameraX - enemy.width / 2, enemy.y - enemy.height - cameraY, enemy.width, enemy.height);
				}
			}
		}
		// 状态 7 和 3 的物件画在敌人之上
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				Actor item = (Actor) items.elementAt(i);
				if (item.state == 7 || item.state == 3) {
					item.draw(graphics);
				}
			}
		}
		if (!playerHidden) {
			player.draw(graphics);
		}
		if (projectiles != null) {
			for (int i = 0; i < projectiles.size(); i++) {
				Actor projectile = (Actor) projectiles.elementAt(i);
				// In state 16 enemies are hidden, and so are projectiles of types 7 and 4.
				if (gameState != 16 || projectile.type != 7 && projectile.type != 4) {
					projectile.draw(graphics);
				}
			}
		}
		if (overlayVisible) {
			drawOverlay();
		}
		drawHud();
	}

	/* 游戏中每帧的绘制与更新 */
	private void playFrame() {
		clearScreen(16777215, 0);
		// cameraY is clamped before anything is drawn, so the scene never scrolls above the top.
		if (cameraY <= 0) {
			cameraY = 0;
		}
		drawScene();
		drawClouds();
		drawForeground();
		if (countdownActive) {
			// The countdown shows 8 minus tenths of its tick count. At 25 ticks it shows 6.
			drawNumber(8 - countdownTicks / 10, player.x - countdownOffsetX - 4, player.y - cameraY - countdownOffsetY, 0);
		}
		checkTips();
		updateEvents();
		cloudOffset++;
		if (pushActive && player.state != 5) {
			pushActor(player, pushForce);
		}
		updatePlayer();
		if (specialActive) {
			updateSpecial();
		}
		updateItems();
		updateProjectiles();
		// Input is ignored while a countdown runs. Drawing happens before any update, so this
		// frame shows the state left by the previous frame.
		if (!countdownActive) {
			handleInput();
		}
		updateScrolling();
		updateTimers();
		updateEnemies();
		updateDrops();
		checkGameState();
	}

	/* 所有敌人与第一个敌人保持同一阶段 */
	private void updateEnemies() {
		if (enemies != null && enemies.size() != 0) {
			for (int i = 0; i < enemies.size(); i++) {
				// The first enemy is read on every pass. A phase change made by updateEnemy(0)
				// therefore reaches every later enemy in the same frame.
				Actor first = (Actor) enemies.elementAt(0);
				if (i != 0) {
					Actor enemy = (Actor) enemies.elementAt(i);
					enemy.controller.phase = first.controller.phase;
				}
				updateEnemy(i);
			}
		}
	}

	/* 状态栏 */
	private static void drawHud() {
		drawImageRegion(hudIcons, 63, 29, 42, 22, 67, 3, 0);
		drawNumber(-1, 73, 28, 0);
		drawNumber(Actor.coins, 85, 28, 1);
		hudSprites[0].setAnimation(8, true);
		hudSprites[0].draw(8, 208);
		drawNumber(itemCount, 16, 198, 1);
		// Three empty life slots are drawn first, then filled icons over them from the right. With
		// 2 lives the slots are at x 134, 148 and 162, and the filled ones at 162 and 148.
		for (int i = 0; i < 3; i++) {
			drawImageRegion(lifeIcons, 0, 0, 9, 9, 176 - (3 - i) * 14, 198, 0);
		}
		for (int i = 0; i < Actor.lives; i++) {
			drawImageRegion(lifeIcons, 0, 10, 9, 9, 176 - (i + 1) * 14, 198, 0);
		}
		if (level == 21) {
			stageIcon.setAnimation(1, false);
			stageIcon.draw(141, 19);
		}
		// Stage 21 shows its own icon and bonusStage in place of the level number.
		drawNumber(level == 21 ? bonusStage : level, 149, 7, 1);
	}

	/**
	 * These are the same starting values the transition fields are declared with.
	 */
	private static void resetTransition() {
		transitionSteps = 8;
		transitionStep = 0;
		transitionSpeed = 4;
		transitionTop = -40;
		transitionLeft = 0;
		transitionRight = 0;
		transitionBottom = 0;
		transitionDone = false;
		transitionTimer = 0;
		wipeSize = 40;
		wipeOffset = -40;
		wipeHeight = 208;
		wipeWidth = 176;
	}
}
