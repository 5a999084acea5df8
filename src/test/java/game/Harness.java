package game;

import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless behind the trial check and drives its screen frame by frame: the
 * screen's own repaint thread is stopped, so only the test paints.
 */
final class Harness {
	static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameMIDlet midlet;
	static GameScreen screen;
	static Image image;
	static Graphics graphics;

	static GameMIDlet start(boolean expired) throws Exception {
		TrialOnLaunches.setExpired(expired);
		// As in a new process: the settings' defaults.
		GameMIDlet.settings = new byte[] { 0, 60 };
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "game.GameMIDlet" });
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		screen = midlet.screens;
		screen.stopThread();
		image = Image.createImage(176, 208);
		graphics = image.getGraphics();
		// Shown asynchronously: give the display's own paint a moment to pass.
		Thread.sleep(500);
		return midlet;
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			screen.paint(graphics);
		}
	}

	/** Paints frames until the screen is in the given state; fails after limit frames. */
	static void until(int state, int limit) {
		for (int i = 0; GameScreen.screenState != state; i++) {
			if (i == limit) {
				throw new AssertionError("screen " + GameScreen.screenState + ", not " + state);
			}
			frames(1);
		}
	}

	/** Starts past the trial check and answers the sound prompt with the given soft key. */
	static void toMenu(int answer) throws Exception {
		start(false);
		until(21, 60);
		press(answer);
		until(2, 1);
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** A hash of the whole painted screen. */
	static int picture() {
		int[] rgb = new int[176 * 208];
		image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
		return java.util.Arrays.hashCode(rgb);
	}

	/** Presses and releases a key, with one frame painted while it is down. */
	static void press(int keyCode) {
		screen.keyPressed(keyCode);
		frames(1);
		screen.keyReleased(keyCode);
	}
}
