/*
 * Runs the game's one full-screen canvas: a background thread calls repaint about every 100 ms,
 * and paint picks one draw method per screen from the static screenState (splash, loading, menus,
 * prompts, text pages, the symbol-wheel loading screen, play and the ending). Each draw method
 * also reads the key queue and sets screenState, so drawing and moving to the next screen happen
 * in the same frame. stepCounter is one frame counter shared by these screens and reset on most
 * transitions. Camera, fade, wheel-puzzle and text helpers are public for the world code to call.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {
	public static final String[] menuItems = { "返回游戏", "新游戏", "继续", "调节音量", "帮助", "关于", "退出" };
	/**
	 * Camera position in fixed point, 1024 units per pixel; shifting right by 10 gives pixels.
	 */
	public int scrollX;
	public int scrollY;
	/**
	 * The constructor sets 180224 here, which is 176 pixels in the same fixed point.
	 */
	private int viewWidth;
	private int viewHeight;
	private int velocityX;
	private int velocityY;
	private int targetX;
	private int targetY;
	/**
	 * While false, updateCamera recomputes targetX/targetY from the player every frame; setTarget
	 * holds a fixed target instead.
	 */
	private boolean hasTarget;
	/**
	 * Frame counter reused by whichever screen is active; the splash, intro, wheel and end screens
	 * branch on its value, so a transition that forgets to reset it skips or repeats steps.
	 */
	private int stepCounter;
	public int stageIndex;
	/**
	 * Mask of the key held between keyPressed and keyReleased, for repeat actions; single presses
	 * are read through pollKey instead.
	 */
	private int keyState;
	/**
	 * Volatile because the run thread reads these while paint and stopThread write them on other
	 * threads.
	 */
	private volatile boolean running;
	private volatile boolean painting;
	private boolean showPrompt;
	/**
	 * Becomes true when a wheel-screen load finishes, so a later load of the same level skips
	 * reloading and only resets units.
	 */
	private boolean armed;
	private Image backgroundImage;
	private GameSprite cursor;
	private String answer;
	public String text;
	/**
	 * 3520 shorts is 176 pixels by 20 rows, one strip for drawColorFill.
	 */
	private static short[] pixelBuffer = new short[3520];
	private static int[] keyQueue = new int[3];
	private static int keyQueueTail;
	private static int keyQueueHead = 0;
	/**
	 * Symbol frame each wheel stops on, one per wheel, all inside the 26..51 ring.
	 */
	public static final int[] targetSymbols;
	/**
	 * Current symbol frame of each of the five wheels, kept inside 26..51 by stepForward and
	 * stepBack.
	 */
	public static int[] wheelValues;
	private static int wheelIndex;
	/**
	 * Indexed by cursor.state: the selector moves 10 pixels left for each wheel after the first,
	 * so the row stays centred.
	 */
	private static final int[] wheelOffsets;
	public static int screenState;
	public int frameCount;
	public int menuIndex;
	public int menuTop;
	/**
	 * Read by updateFade: 2 fades in, 1 fills black for one call, 0 fades out, and any other value
	 * does nothing.
	 */
	public int fadeState;
	public int fadeLevel;
	protected Thread thread = new Thread(this);
	protected GameMIDlet midlet;
	public GameWorld scene;

	static {
		keyQueueTail = 0;
		targetSymbols = new int[]{32, 43, 26, 34, 37};
		wheelValues = new int[5];
		wheelOffsets = new int[]{0, -10, -20, -30, -40};
	}

	/**
	 * The repaint thread starts before the other fields are set; screenState 0 begins at the
	 * splash.
	 */
	public GameScreen(GameMIDlet midlet) {
		this.thread.start();
		this.midlet = midlet;
		running = true;
		painting = false;
		viewWidth = 180224;
		viewHeight = 180224;
		screenState = 0;
	}

	public final void setTarget(int posX, int posY) {
		targetX = posX;
		targetY = posY;
		hasTarget = true;
	}

	public final void clearTarget() {
		hasTarget = false;
	}

	public final void paint(Graphics graphics) {
		frameCount++;
		// Kept true during the dispatch so the run loop does not queue another repaint in the
		// middle of a frame.
		painting = true;
		graphics.setFont(Font.getFont(0, 0, 8));
		switch (screenState) {
			case 0:
				drawSplash(graphics);
				break;
			case 1:
				drawIntro(graphics);
				break;
			case 2:
				drawMainMenu(graphics);
				break;
			case 3:
				drawWheelScreen(graphics, stageIndex);
				break;
			case 4:
				GameWorld.getInstance().update();
				GameWorld.getInstance().render(graphics);
				break;
			case 9:
				drawDialog(graphics);
				break;
			case 10:
				drawTextScreen(graphics);
				break;
			case 13:
				drawEndScreen(graphics);
				break;
			case 15:
				scene.renderTitle(graphics);
				break;
			case 16:
				drawStoryPage(graphics);
				break;
			case 17:
				drawVolumeScreen(graphics);
				break;
			case 20:
				drawOverwritePrompt(graphics);
				break;
			case 21:
				drawSoundPrompt(graphics);
				break;
			case 22:
				drawNoRecord(graphics);
		}
		painting = false;
	}

	/**
	 * Draws only when the count is 1, 11, 22 or 28; at 28 it loads image 4 as the intro background
	 * and passes to state 1.
	 */
	private void drawSplash(Graphics graphics) {
		stepCounter++;
		graphics.setClip(0, 0, 176, 208);
		if(1 == stepCounter) {
			this.resetAudio();
			this.backgroundImage = GameMIDlet.loadImage("/res/logo.bin", 0);
			graphics.drawImage(this.backgroundImage, 88, 60, 17);
			graphics.setColor(0xEE, 0x19, 0x21);
			graphics.drawString("移动互连 无限可能", 88, 122, 17);
		} else if(11 == stepCounter) {
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, 176, 176);
			this.backgroundImage = GameMIDlet.loadImage("/res/logo.bin", 1);
			graphics.drawImage(this.backgroundImage, 15, 15, 20);
			this.backgroundImage = GameMIDlet.loadImage("/res/logo.bin", 2);
			graphics.drawImage(this.backgroundImage, 36, 103, 20);
			graphics.setColor(0x9B, 0xA6, 0xAD);
			graphics.drawString("蓝鲸互动代理发行", 64, 139, 20);
		} else if(22 == stepCounter) {
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, 176, 176);
			this.backgroundImage = GameMIDlet.loadImage("/res/logo.bin", 3);
			graphics.drawImage(this.backgroundImage, (176 - this.backgroundImage.getWidth()) / 2, (176 - this.backgroundImage.getHeight()) / 2, 20);
		} else if(28 == stepCounter) {
			this.backgroundImage = GameMIDlet.loadImage("/res/logo.bin", 4);
			stepCounter = 0;
			screenState = 1;
			fadeState = 15;
		}
	}

	private void drawIntro(Graphics graphics) {
		stepCounter++;
		graphics.setClip(0, 0, 176, 208);
		graphics.drawImage(backgroundImage, 0, 0, 20);
		graphics.setColor(0x730000);
		// Progress bar of width stepCounter*176/19: count 10 gives 92 pixels and count 19 the full
		// 176, one frame before the intro ends at 20.
		graphics.drawLine(0, 190, (stepCounter * 176) / 19, 190);
		graphics.drawLine(0, 191, (stepCounter * 176) / 19, 191);
		// Loading is spread over frames: world assets at 5, the cursor sprite at 10 (resetWheels
		// and drawWheels use it), and at 20 the sound prompt with image 5 as the drawFrame
		// background.
		switch (stepCounter) {
			case 1:
				stageIndex = 0;
				armed = false;
				menuTop = 1;
				menuIndex = 1;
				break;
			case 5:
				GameWorld.loadAssets();
				break;
			case 10:
				cursor = new GameSprite(34, SpriteData.get(34));
				break;
			case 20:
				clearInput();
				stepCounter = 0;
				menuIndex = 1;
				menuTop = 1;
				screenState = 21;
				backgroundImage = null;
				backgroundImage = GameMIDlet.loadImage("/res/logo.bin", 5);
		}
	}

	private void drawSoundPrompt(Graphics graphics) {
		drawFrame(graphics, true, true, false);
		graphics.setColor(0x877053);
		graphics.drawString("是否播放声音?", 88, 100, 17);
		int key;
		// 0x40000 is the mask keyCodeToMask gives code -6 and 0x80000 the one for code -7; the
		// first starts track 0, the second sets volume 0; both go to the main menu.
		if((key = pollKey()) == 0x40000) {
			screenState = 2;
			clearInput();
			GameMIDlet.playTrack(0, -1);
		} else if(key == 0x80000) {
			GameMIDlet.setVolume(0);
			screenState = 2;
			clearInput();
		}
	}

	private void drawVolumeScreen(Graphics graphics) {
		drawFrame(graphics, false, true, false);
		graphics.setColor(0x877053);
		graphics.drawString("调节音量", 88, 80, 17);

		// Volume runs 0..100 from setting 1; the bar is 113 pixels at 100, so 50 fills 56 pixels.
		int volume = GameMIDlet.getSetting(1);
		graphics.setColor(0xDCCEBA);
		graphics.drawRect(30, 110, 116, 10);
		graphics.setColor(0x877053);
		graphics.drawRect(29, 109, 118, 12);
		graphics.setColor(0x94AAB5);
		graphics.fillRect(32, 112, (volume * 113) / 100, 7);

		// Held key state, so the volume keeps changing while a key is down
		switch (this.keyState) {
			case 0x1:
			case 0x34:
					// Each frame the key is held moves the volume 20 and clamps it, so 90 + 20 is
					// saved as 100 and 10 - 20 as 0.
					volume -= 20;
					GameMIDlet.setVolume(Math.max(0, volume));
				break;

			case 0x2:
			case 0x36:
				volume += 20;
				GameMIDlet.setVolume(Math.min(100, volume));
				break;

			case 0x80000:
				screenState = 2;
				clearInput();
				GameMIDlet.playLooped();
				break;
		}
	}

	private void drawMainMenu(Graphics graphics) {
		drawFrame(graphics, false, false, false);
		// With menuTop 1 the first entry (back to the game) is hidden until showMenu or hideNotify
		// set menuTop to 0; rows are 16 pixels apart from y 45.
		for(int i = menuTop; i < 7; i++) {
			if(menuIndex == i) {
				graphics.setColor(0xDCCEBA);
			} else {
				graphics.setColor(0x877053);
			}

			graphics.drawString(menuItems[i], 88, 45 + (i * 16), 17);
		}

		int key;
		// Mask 4 moves up and 8 down, clamped to menuTop..6; mask 0x10 or 0x40000 picks the
		// highlighted entry.
		if((key = pollKey()) == 4) {
			menuIndex--;
			if(menuIndex < menuTop) {
				menuIndex = menuTop;
			}
		} else if(key == 8) {
			menuIndex++;
			if(menuIndex >= 7) {
				menuIndex = 6;
			}
		} else if((key == 0x10) || (key == 0x40000)) {
			clearInput();
			switch(menuIndex) {
				case 0:
					screenState = 4;
					GameMIDlet.playTrack(1, -1);
					break;
				case 1:
					// New game: a saved stage above 0 first asks before overwriting (state 20);
					// either way stageIndex returns to 0, so play starts at the first stage.
					stageIndex = GameMIDlet.getSetting(0);
					if(stageIndex > 0) {
						screenState = 20;
					} else {
						text = GameMIDlet.readString("/res/scene.bin", 0);
						screenState = 3;
					}
					stageIndex = 0;
					stepCounter = 0;
					resetWheels();
					break;
				case 2:
					stepCounter = 0;
					// Continue resumes at the saved stage, or shows the no-record screen (22) when
					// none is saved.
					stageIndex = GameMIDlet.getSetting(0);
					if(stageIndex > 0) {
						screenState = 3;
						resetWheels();
						text = GameMIDlet.readString("/res/scene.bin", 0);
					} else {
						screenState = 22;
					}
					break;
				case 3:
					screenState = 17;
					break;
				case 4:
					text = GameMIDlet.readString("/res/string.bin", 0);
					stepCounter = 0;
					screenState = 9;
					break;
				case 5:
					text = GameMIDlet.readString("/res/string.bin", 1);
					screenState = 10;
					break;
				case 6:
					GameMIDlet.syncSettings(1);
					midlet.notifyDestroyed();
					break;
			}
		}
	}

	private void drawStoryPage(Graphics graphics) {
		// Shows the stage story wrapped to 110 pixels; key -7 stops the music and starts play in
		// state 4.
		drawBackground(graphics, false, true, true);
		graphics.setColor(0x877053);
		drawWrappedText(graphics, text, 0, 140, 23, 20, 110, 18);
		if(pollKey() == 0x80000) {
			GameMIDlet.stopMusic();
			screenState = 4;
			text = null;
			clearInput();
			GameMIDlet.playTrack(1, -1);
		}
	}

	private void drawOverwritePrompt(Graphics graphics) {
		drawFrame(graphics, true, true, true);
		graphics.setColor(0x877053);
		graphics.drawString("覆盖存档 ?", 88, 100, 17);
		int key;
		if((key = pollKey()) == 0x40000) {
			screenState = 3;
			GameMIDlet.syncSettings(2);
			text = GameMIDlet.readString("/res/scene.bin", 0);
		} else if(key == 0x80000) {
			screenState = 2;
			clearInput();
		}
	}

	private void drawNoRecord(Graphics graphics) {
		drawFrame(graphics, false, true, false);
		graphics.setColor(0x877053);
		graphics.drawString("暂无记录 !", 88, 100, 17);
		if(pollKey() == 0x80000) {
			screenState = 2;
			clearInput();
		}
	}

	private void drawEndScreen(Graphics graphics) {
		drawBackground(graphics, true, false, false);
		graphics.setColor(0x877053);
		// Counts 0..2 page through the ending: the first confirm loads story 9, the second story
		// 10, the third makes it 3; then the closing text shows until the post-increment check
		// passes 30, about 28 frames, and the menu returns.
		if(stepCounter > 2) {
			graphics.drawString("结 束", 88, 100, 17);
			if(stepCounter++ > 30) {
				text = null;
				screenState = 2;
				menuIndex = 1;
				menuTop = 1;
				stepCounter = 0;
				clearInput();
			}
		} else {
			drawWrappedText(graphics, text, 0, 140, 23, 20, 110, 18);
			int key;
			if((key = pollKey()) == 0x40000) {
				stepCounter++;
				if(stepCounter == 1) {
					text = GameMIDlet.readString("/res/story.bin", 9);
				} else if(stepCounter == 2) {
					text = GameMIDlet.readString("/res/story.bin", 10);
				}
				clearInput();
			}
		}
	}

	private void drawDialog(Graphics graphics) {
		drawBackground(graphics, true, true, true);
		graphics.setColor(0x877053);
		// The dialog text is paged by stepCounter as a line offset: confirm goes 0 to 12, then 24
		// is over 15 and wraps to 0, so there are two pages of 12 lines.
		drawScrollingText(graphics, text, 8, 10, stepCounter, 12, 14, 20);
		int key;
		if((key = pollKey()) == 0x40000) {
			stepCounter += 12;
			clearInput();
			if(stepCounter > 15) {
				stepCounter = 0;
			}
		} else if(key == 0x80000) {
			stepCounter = 0;
			screenState = 2;
			text = null;
			clearInput();
		}
	}

	private void drawTextScreen(Graphics graphics) {
		drawBackground(graphics, false, true, true);
		graphics.setColor(0x877053);
		drawTextLines(graphics, text, 10, 10, 15);
		if(pollKey() == 0x80000) {
			screenState = 2;
			text = null;
			clearInput();
		}
	}

	/**
	 * Draws backgroundImage over the whole screen, plus the soft-key icons (frames 52 and 53) at
	 * the bottom corners when asked.
	 */
	public final void drawFrame(Graphics graphics, boolean showLeft, boolean showRight, boolean flag) {
		graphics.setClip(0, 0, 176, 208);
		graphics.drawImage(backgroundImage, 0, 0, 20);
		if(showLeft) {
			GameWorld.spriteSheet.draw(graphics, 5, 193, 52, 0, 0);
		}

		if(showRight) {
			GameWorld.spriteSheet.draw(graphics, 158, 193, 53, 0, 0);
		}
	}

	/**
	 * Dark panel with four corner pieces (frames 9-12) inset 3 pixels and a two-colour border; all
	 * four corners are placed using frame 9's size.
	 */
	public final void drawBackground(Graphics graphics, boolean showLeft, boolean showRight, boolean flag) {
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0x311000);
		graphics.fillRect(0, 0, 176, 208);
		int cornerWidth = GameWorld.spriteSheet.getFrameWidth(9);
		int cornerHeight = GameWorld.spriteSheet.getFrameHeight(9);
		GameWorld.spriteSheet.draw(graphics, 3, 3, 9, 0, 0);
		GameWorld.spriteSheet.draw(graphics, 3, 208 - cornerHeight - 3, 10, 0, 0);
		GameWorld.spriteSheet.draw(graphics, 176 - cornerWidth - 3, 208 - cornerHeight - 3, 11, 0, 0);
		GameWorld.spriteSheet.draw(graphics, 176 - cornerWidth - 3, 3, 12, 0, 0);
		graphics.setColor(0xDCCEBA);
		graphics.drawRect(1, 1, 173, 205);
		graphics.setColor(0x877053);
		graphics.drawRect(2, 2, 171, 203);
		if(showLeft) {
			GameWorld.spriteSheet.draw(graphics, 8, 186, 52, 0, 0);
		}

		if(showRight) {
			GameWorld.spriteSheet.draw(graphics, 156, 186, 53, 0, 0);
		}
	}

	/**
	 * outline true draws only a two-tone outline; false fills the box and adds the corner pieces.
	 */
	public final void drawBox(Graphics graphics, int x, int y, int width, int height, boolean outline) {
		if(outline) {
			graphics.setColor(0x8899AA);
			graphics.drawRect(x, y, width - 1, height - 1);
			graphics.setColor(0x334455);
			graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
		} else {
			graphics.setColor(0x311000);
			graphics.fillRect(x, y, width, height);
			graphics.setColor(0x877053);
			graphics.drawRect(x, y, width - 1, height - 1);
			int cornerWidth = GameWorld.spriteSheet.getFrameWidth(9);
			int cornerHeight = GameWorld.spriteSheet.getFrameHeight(9);
			GameWorld.spriteSheet.draw(graphics, x, y, 9, 0, 0);
			GameWorld.spriteSheet.draw(graphics, x, y + height - cornerHeight, 10, 0, 0);
			GameWorld.spriteSheet.draw(graphics, x + width - cornerWidth, y + height - cornerHeight, 11, 0, 0);
			GameWorld.spriteSheet.draw(graphics, x + width - cornerWidth, y, 12, 0, 0);
		}
	}

	// Wraps by pixel width; returns true once the whole string has been laid out
	public final boolean drawWrappedText(Graphics graphics, String content, int skipLines, int lines, int x, int y, int width, int lineHeight) {
		// Each line grows one character at a time, measured with the current font, until it
		// reaches the width or the text ends; lines up to skipLines are measured but not drawn,
		// and drawing stops after the given number of lines.
		int start = 0;
		int lineIndex = 0;
		int end = content.length();
		int cursor = start;
		int next = x;
		while(cursor < end) {
			if(lines <= 0) {
				break;
			}

			cursor++;
			while((next < (x + width)) && (cursor < end)) {
				next = x + graphics.getFont().substringWidth(content, start, ++cursor - start);
			}

			lineIndex++;
			if(lineIndex > skipLines) {
				graphics.drawSubstring(content, start, cursor - start, x, y, 20);
				y += lineHeight;
				lines--;
			}

			start = cursor;
			next = x;
		}

		return cursor >= end;
	}

	// Lines are separated by "\r\n"
	public final void drawTextLines(Graphics graphics, String content, int x, int y, int lineHeight) {
		int start = 0;
		int lineEnd;
		do {
			// A missing '\r' means the last line; start then jumps two characters to skip the
			// "\r\n" pair, so "ab\r\ncd" draws "ab" and then "cd".
			if((lineEnd = content.indexOf('\r', start)) == -1) {
				graphics.drawString(content.substring(start), x, y, 20);
			} else {
				graphics.drawString(content.substring(start, lineEnd), x, y, 20);
			}

			y += lineHeight;
			start = lineEnd + 2;
		} while(lineEnd >= 0);
	}

	public final void drawScrollingText(Graphics graphics, String content, int x, int y, int scroll, int lines, int lineHeight, int anchor) {
		int start = 0;
		int lineEnd = 0;
		do {
			lineEnd = content.indexOf('\r', start);
			if(--scroll < 0) {
				lines--;
				if(lineEnd == -1) {
					graphics.drawString(content.substring(start), x, y, anchor);
				} else {
					graphics.drawString(content.substring(start, lineEnd), x, y, anchor);
				}

				y += lineHeight;
			}
			start = lineEnd + 2;
		} while((lineEnd >= 0) && (lines > 0));
	}

	/**
	 * Jumps straight to the player framing that updateCamera eases toward: the player sits at the
	 * horizontal centre and three quarters of the way down.
	 */
	public final void centerCamera() {
		clearTarget();
		scrollX = scene.player.posX - (viewWidth / 2);
		scrollY = scene.player.posY - ((viewHeight * 3) / 4);
		velocityY = 0;
		velocityX = 0;
		clampCamera();
		int pixelX = scrollX >> 10;
		int pixelY = scrollY >> 10;
		scene.moveView(pixelX, pixelY);
	}

	/**
	 * Each axis moves at most 10240 units (10 pixels) per call and snaps once within that, so a
	 * target 25 pixels away is reached by moves of 10, 10 and 5.
	 */
	public final void updateCamera() {
		if(!hasTarget) {
			targetX = scene.player.posX - (viewWidth / 2);
			targetY = scene.player.posY - ((viewHeight * 3) / 4);
		}

		velocityY = 0;
		velocityX = 0;
		if(scrollX < targetX) {
			if((targetX - scrollX) > 10240) {
				velocityX = 10240;
			} else {
				scrollX = targetX;
			}
		} else if(scrollX > targetX) {
			if((scrollX - targetX) > 10240) {
				velocityX = -10240;
			} else {
				scrollX = targetX;
			}
		}

		if(scrollY < targetY) {
			if((targetY - scrollY) > 10240) {
				velocityY = 10240;
			} else {
				scrollY = targetY;
			}
		} else if(scrollY > targetY) {
			if((scrollY - targetY) > 10240) {
				velocityY = -10240;
			} else {
				scrollY = targetY;
			}
		}

		scrollX += velocityX;
		scrollY += velocityY;
		clampCamera();
		int pixelX = scrollX >> 10;
		int pixelY = scrollY >> 10;
		scene.moveView(pixelX, pixelY);
	}

	// Keeps the 176-pixel view inside the level bounds and the map
	private void clampCamera() {
		int pixelX = scrollX >> 10;
		int pixelY = scrollY >> 10;
		int minX = scene.map.getLeftEdge();
		int maxX = scene.map.getRightEdge();
		int minY = scene.map.getTopEdge();
		int maxY = scene.map.getBottomEdge();
		// The upper bound is edge - 176 - 1 so the 176-pixel view stays inside; a 400-pixel map
		// allows left edges 0..223, and converting back to fixed point drops any sub-pixel part.
		int clampedX = Math.max(Math.min(pixelX, (maxX - 176) - 1), minX);
		int clampedY = Math.max(Math.min(pixelY, (maxY - 176) - 1), minY);
		clampedX = Math.max(Math.min(clampedX, (scene.map.getWidth() - 176) - 1), 0);
		clampedY = Math.max(Math.min(clampedY, (scene.map.getHeight() - 176) - 1), 0);
		scrollX = clampedX << 10;
		scrollY = clampedY << 10;
	}

	public final int getViewWidth() {
		return viewWidth;
	}

	public final int getViewHeight() {
		return viewHeight;
	}

	public final void setCameraPosition(int posX, int posY) {
		scrollX = posX;
		scrollY = posY;
	}

	public final void resetAudio() {
		GameMIDlet.syncSettings(0);
		GameMIDlet.loadPlayers();
	}

	/**
	 * Loads a level step by step behind the spinning wheels while showing that level's three lines
	 * of scene text; stepCounter stops rising at 130 once the prompt is shown.
	 */
	public final void drawWheelScreen(Graphics graphics, int level) {
		drawBackground(graphics, false, false, true);
		drawWheels(graphics);
		graphics.setColor(0x877053);
		drawScrollingText(graphics, text, 88, 38, level * 3, 3, 18, 17);
		showPrompt = false;
		boolean levelDiffers = GameWorld.levelId != level;
		// Steps run ten frames apart: 0 evicts unlocked sprite data, 10 disposes the old world if
		// the level changed, 20-90 load, 100 frees or restores, 110 takes the new world, 120
		// resets the level.
		switch (stepCounter) {
			case 0:
				SpriteData.evictUnlocked();
				break;
			case 10:
				if(armed && levelDiffers) {
					GameWorld.dispose();
				}
				break;
			case 20:
			case 30:
			case 40:
			case 50:
			case 60:
			case 70:
			case 80:
			case 90:
				if(armed && !levelDiffers) {
					break;
				}

				// The part number runs 0..7 (count 20 gives part 0, count 90 part 7); parts load
				// unless an armed screen is reloading the same level.
				GameWorld.load(this, level, (stepCounter - 20) / 10);
				break;
			case 100:
				if(armed) {
					if(levelDiffers) {
						SpriteData.freeUnlocked();
					} else {
						scene.restoreUnitDefaults();
					}
				}
				break;
			case 110:
				scene = GameWorld.getInstance();
				break;
			case 120:
				scene.resetLevel();
				break;
			case 130:
				armed = true;
				showPrompt = true;
				break;
		}

		if(showPrompt) {
			// Shown on two frames of every four, so the prompt blinks.
			if((frameCount % 4) > 1) {
				graphics.drawString("按5键继续", 88, 109, 17);
			}

			if(pollKey() == 0x10) {
				text = null;
				stepCounter = 0;
				screenState = 16;
				clearInput();
				text = GameMIDlet.readString("/res/story.bin", stageIndex);
				return;
			}
		} else {
			stepCounter++;
		}
	}

	/**
	 * Sets the wheels to adjacent frames 26..30 with none stopped yet; cursor must already exist
	 * from the intro.
	 */
	public final void resetWheels() {
		cursor.setFlags(4);
		wheelIndex = 0;
		wheelValues[0] = 26;
		wheelValues[1] = 27;
		wheelValues[2] = 28;
		wheelValues[3] = 29;
		wheelValues[4] = 30;
	}

	public final void drawWheels(Graphics graphics) {
		cursor.posX = 90112;
		cursor.posY = 159744;
		cursor.paint(graphics, 0, 0);
		int stackIndex = 0;
		// Each wheel column is 20 pixels apart from x 45 and shows its symbol at y 153 with two
		// neighbours above and two below, 10 pixels apart.
		for (stackIndex = 0; stackIndex < 5; stackIndex++) {
			GameWorld.spriteSheet.draw(graphics, 45 + (stackIndex * 0x14), 0x99, wheelValues[stackIndex], 0, 0);
			GameWorld.spriteSheet.draw(graphics, 45 + (stackIndex * 0x14), 0x8F, stepBack(wheelValues[stackIndex], 1), 0, 0);
			GameWorld.spriteSheet.draw(graphics, 45 + (stackIndex * 0x14), 0x85, stepBack(wheelValues[stackIndex], 2), 0, 0);
			GameWorld.spriteSheet.draw(graphics, 45 + (stackIndex * 0x14), 0xA3, stepForward(wheelValues[stackIndex], 1), 0, 0);
			GameWorld.spriteSheet.draw(graphics, 45 + (stackIndex * 0x14), 0xAD, stepForward(wheelValues[stackIndex], 2), 0, 0);
		}

		// Wheels not yet stopped keep spinning
		for(stackIndex = wheelIndex; stackIndex < 5; stackIndex++) {
			wheelValues[stackIndex] = stepForward(wheelValues[stackIndex], 1);
		}

		// Stops one wheel at each of five counts, left to right, on its target symbol; wheelIndex
		// reaches 5 at count 125 and no wheel spins after that.
		if(((stepCounter == 30) || (stepCounter == 60) || (stepCounter == 90)) || (stepCounter == 120) || (stepCounter == 125)) {
			wheelValues[wheelIndex] = targetSymbols[wheelIndex];
			wheelIndex++;
		}
	}

	/**
	 * Centres the selector in the view and sets the sprite flags from the answer length, so a
	 * three-letter answer gives flags 2 and three wheels are used.
	 */
	public final void setAnswer(String value) {
		cursor.posX = getViewWidth() / 2;
		cursor.posY = getViewHeight() / 2;
		cursor.setFlags(value.length() - 1);
		wheelIndex = 0;
		answer = value;
	}

	public final void drawSelector(Graphics graphics) {
		cursor.paint(graphics, 0, 0);
		// Left edge of the first selector wheel, in pixels, moved by wheelOffsets; the arrow
		// frames 16 and 17 mark the active wheel 30 pixels below and above it.
		int left = (cursor.posX >> 10) + wheelOffsets[cursor.state] - 0x3;
		int top = (cursor.posY >> 10) - 3;
		int iteration = cursor.state + 1;
		for(int count = 0; count < iteration; count++) {
			GameWorld.spriteSheet.draw(graphics, left + (count * 0x14), top, wheelValues[count], 0, 0);
			GameWorld.spriteSheet.draw(graphics, left + (count * 0x14), top - 0xA, stepBack(wheelValues[count], 1), 0, 0);
			GameWorld.spriteSheet.draw(graphics, left + (count * 0x14), top - 0x14, stepBack(wheelValues[count], 2), 0, 0);
			GameWorld.spriteSheet.draw(graphics, left + (count * 0x14), top + 0xA, stepForward(wheelValues[count], 1), 0, 0);
			GameWorld.spriteSheet.draw(graphics, left + (count * 0x14), top + 0x14, stepForward(wheelValues[count], 2), 0, 0);
		}

		GameWorld.spriteSheet.draw(graphics, left + (wheelIndex * 0x14) - 2, top + 0x1E, 16, 0, 0);
		GameWorld.spriteSheet.draw(graphics, left + (wheelIndex * 0x14) - 2, top - 0x1E, 17, 0, 0);
		GameWorld.spriteSheet.draw(graphics, 5, 0xA4, 52, 0, 0);
		GameWorld.spriteSheet.draw(graphics, 158, 0xA4, 53, 0, 0);
	}

	/**
	 * Masks 1 and 2 move between wheels within 0..count-1, 4 and 8 turn the active wheel, 0x40000
	 * checks the answer and 0x80000 gives up.
	 */
	public final void handleWheelInput() {
		int count = cursor.state + 1;
		switch (pollKey()) {
			case 0x1:
				wheelIndex = Math.max(0, --wheelIndex);
				clearInput();
				break;

			case 0x2:
				wheelIndex = Math.min(count - 1, ++wheelIndex);
				clearInput();
				break;

			case 0x4:
				wheelValues[wheelIndex] = stepBack(wheelValues[wheelIndex], 1);
				clearInput();
				break;

			case 0x8:
				wheelValues[wheelIndex] = stepForward(wheelValues[wheelIndex], 1);
				clearInput();
				break;

			case 0x40000:
				// Symbol frames 26..51 map to the letters 'A'..'Z'
				int i = 0;
				while ((i < count)) {
					if((wheelValues[i] - 26) != (answer.charAt(i) - 65)) {
						break;
					}
					i++;
				}

				// Only a full match dismisses with true; one wrong wheel leaves the puzzle open
				// with nothing changed.
				if(i == count) {
					QuestBook.dismiss(true);
					clearInput();
				}
				break;

			case 0x80000:
				QuestBook.dismiss(false);
				clearInput();
		}
	}

	/**
	 * Steps down around the 26..51 ring: 26 back 1 gives 51 and 26 back 2 gives 50.
	 */
	private int stepBack(int value, int step) {
		int result;
		if((result = value - step) < 26) {
			result = 51 - ((26 - result) - 1);
		}

		return result;
	}

	/**
	 * Steps up around the same ring: 51 forward 1 gives 26 and 50 forward 2 gives 26.
	 */
	private int stepForward(int value, int step) {
		int result;
		if((result = value + step) > 51) {
			result = 26 + ((result - 51) - 1);
		}

		return result;
	}

	public final void fillScreen(Graphics graphics, int color) {
		graphics.setClip(0, 0, 176, 176);
		graphics.setColor(color);
		graphics.fillRect(0, 0, 176, 176);
	}

	/**
	 * Fade-in raises alpha by 2 per call (0, 2 ... 16) and then fills black once; fade-out drops
	 * from 15 by 2 (15, 13 ... -1) and returns true only on the call it ends.
	 */
	public final boolean updateFade(Graphics graphics) {
		switch (fadeState) {
			case 0x0:
				fadeLevel -= 2;
				drawColorFill(graphics, 176, 0, Math.max(0, fadeLevel));
				if(fadeLevel < 0) {
					fadeState = 3;
					fadeLevel = 0;
					return true;
				}
				break;

			case 0x1:
				fillScreen(graphics, 0);
				fadeState = 0;
				break;

			case 0x2:
				fadeLevel += 2;
				drawColorFill(graphics, 176, 0, Math.min(15, fadeLevel));
				if(fadeLevel > 15) {
					fadeState = 1;
					fadeLevel = 15;
				}
		}
		return false;
	}

	public final void startFadeIn() {
		fadeState = 0x2;
		fadeLevel = 0;
	}

	// Translucent fill using ARGB4444 pixels, alpha in the top nibble
	public final void drawColorFill(Graphics graphics, int height, int colorBits, int alpha) {
		// colorBits fills the low 12 bits and alpha the top 4, so 0 with alpha 15 is opaque black.
		int fillPixel = colorBits | (alpha << 12);
		for(int i = 0; i < pixelBuffer.length; i++) {
			pixelBuffer[i] = (short) fillPixel;
		}

		DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
		// The screen is drawn in 20-row strips because the buffer holds one strip; height 176
		// gives eight strips of 20 and a last one of 16 rows.
		int chunk = 20;
		int rowOffset = 0;
		while(rowOffset < height) {
			if((rowOffset + chunk) > height) {
				chunk = height - rowOffset;
			}

			dg.drawPixels(pixelBuffer, true, 0, 176, 0, rowOffset, 176, chunk, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			rowOffset += 20;
		}
	}

	/**
	 * Stages are 0..7: below 8 the new stage is saved and its wheel screen shown, and stage 8
	 * shows the ending (story 8, state 13).
	 */
	public final void nextStage() {
		stepCounter = 0;
		stageIndex++;
		if(stageIndex < 8) {
			GameMIDlet.setSetting(0, stageIndex);
			screenState = 3;
			resetWheels();
			text = GameMIDlet.readString("/res/scene.bin", 0);
			GameMIDlet.setSetting(0, stageIndex);
			GameMIDlet.syncSettings(1);
		} else {
			text = GameMIDlet.readString("/res/story.bin", 8);
			screenState = 13;
		}
	}

	/**
	 * Paces frames at about 100 ms: if 30 ms have passed since the last repaint it sleeps (100 -
	 * 30) * 4 / 5 = 56 ms; the loop ends when stopThread clears thread or any exception is thrown.
	 */
	public final void run() {
		try {
			long startTime;
			long elapsed;
			for(startTime = System.currentTimeMillis(); thread != null; ) {
				if(running && !painting) {
					if((elapsed = System.currentTimeMillis() - startTime) < 100) {
						Thread.sleep(((100 - elapsed) * 4) / 5);
					}

					repaint();
					startTime = System.currentTimeMillis();
				}
			}
		} catch(Exception e) {
		}
	}

	// Maps a device key code to the game's key bit mask
	private int keyCodeToMask(int keyCode) {
		int mask = 0;
		switch (keyCode) {
			case -1:
			case 1:
			case 50:
				mask = 4;
				break;
			case 48:
				mask = 32;
				break;
			case 49:
				mask = 64;
				break;
			case -3:
			case 2:
			case 52:
				mask = 1;
				break;
			case 51:
				mask = 128;
				break;
			case -5:
			case 53:
				mask = 16;
				break;
			case -4:
			case 5:
			case 54:
				mask = 2;
				break;
			case 55:
				mask = 256;
				break;
			case -2:
			case 6:
			case 56:
				mask = 8;
				break;
			case 57:
				mask = 512;
				break;
			case 42:
				mask = 1024;
				break;
			case 35:
				mask = 2048;
				break;
			case -6:
				mask = 262144;
				break;
			case -7:
				mask = 524288;
		}
		return mask;
	}

	public final void showMenu() {
		screenState = 2;
		menuIndex = 0;
		menuTop = 0;
		clearInput();
	}

	public final void showStory() {
		screenState = 16;
		text = GameMIDlet.readString("/res/story.bin", stageIndex);
		clearInput();
	}

	/**
	 * Sets the held state and queues the same mask; a release clears only the held state, so
	 * queued presses are still read.
	 */
	public final void keyPressed(int keyCode) {
		keyState = keyCodeToMask(keyCode);
		pushKey(keyState);
	}

	public final void keyReleased(int keyCode) {
		keyState = 0;
	}

	protected final void clearInput() {
		keyQueueHead = 0;
		keyQueueTail = 0;
		keyState = 0;
	}

	// Three-slot ring buffer; the oldest key is dropped when it is full
	protected final void pushKey(int key) {
		keyQueue[keyQueueTail] = key;
		keyQueueTail++;
		if(keyQueueTail >= 3) {
			keyQueueTail = 0;
		}

		if(keyQueueTail == keyQueueHead) {
			keyQueueHead++;
			if(keyQueueHead >= 3) {
				keyQueueHead = 0;
			}
		}
	}

	/**
	 * Returns 0 when the queue is empty, otherwise the oldest mask, moving head around the three
	 * slots.
	 */
	public final int pollKey() {
		if(keyQueueTail == keyQueueHead) {
			return 0;
		}

		int key = keyQueue[keyQueueHead];
		keyQueueHead++;
		if(keyQueueHead == 3) {
			keyQueueHead = 0;
		}

		return key;
	}

	public final int getKeyState() {
		return keyState;
	}

	public final void clearKeyState() {
		keyState = 0;
	}

	/**
	 * Leaving the screen during play goes to the main menu with the back-to-game entry shown.
	 */
	public final void hideNotify() {
		if(screenState == 4) {
			menuIndex = 0;
			menuTop = 0;
			screenState = 2;
			clearInput();
		}
		GameMIDlet.stopMusic();
	}

	/**
	 * Clearing thread ends the run loop after its current pass; running false also stops further
	 * repaints.
	 */
	public final void stopThread() {
		running = false;
		thread = null;
	}
}
