package game;

import com.fourthpass.billing.midp.TrialOnLaunches;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless behind the trial check and drives its screen frame by frame: the
 * screen's own repaint thread is stopped, so only the test paints.
 */
final class Harness {
	static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_1 = 49, KEY_3 = 51, KEY_7 = 55;

	static GameMIDlet midlet;
	static GameScreen screen;
	static Image image;
	static Graphics graphics;

	/** Starts the MIDlet with the trial stand-in answering as given; the screen runs itself. */
	static GameMIDlet launch(boolean expired) throws Exception {
		TrialOnLaunches.setExpired(expired);
		// As in a new process: the settings' defaults.
		GameMIDlet.settings = new byte[] { 0, 60 };
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "game.GameMIDlet" });
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		screen = midlet.screens;
		return midlet;
	}

	static GameMIDlet start(boolean expired) throws Exception {
		launch(expired);
		Thread own = screen.thread;
		screen.stopThread();
		own.join();
		image = Image.createImage(176, 208);
		graphics = image.getGraphics();
		// The display shows the screen on its event thread and then paints it there once: a call
		// queued behind the show runs after it, and serviceRepaints then waits for that paint to end.
		CountDownLatch shown = new CountDownLatch(1);
		midlet.display.callSerially(shown::countDown);
		shown.await();
		screen.serviceRepaints();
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

	/** Opens New Game from the menu and plays from the story page on. */
	static GameWorld newGame() throws Exception {
		toMenu(SOFT_LEFT);
		ScreensTest.menu(1);
		load();
		return GameWorld.getInstance();
	}

	/** The sprite that the player steers: the cursor, or a card taken from the hand. */
	static GameSprite cursor() {
		for (GameSprite s : GameWorld.activeSprites) {
			if (s != null && GameWorld.getInstance().player.isControlling(s)) {
				return s;
			}
		}
		return null;
	}

	/** Holds the arrow keys until the cursor is within 4 pixels of the map point. */
	static void point(int x, int y) {
		for (int i = 0; i < 100; i++) {
			int dx = x - (cursor().posX >> 10), dy = y - (cursor().posY >> 10);
			int key = dx > 4 ? RIGHT : dx < -4 ? LEFT : dy > 4 ? DOWN : dy < -4 ? UP : 0;
			if (key == 0) {
				screen.keyReleased(0);
				return;
			}
			screen.keyPressed(key);
			frames(1);
		}
		throw new AssertionError("cursor stuck at " + (cursor().posX >> 10) + "," + (cursor().posY >> 10));
	}

	/** Points at a map point and presses 5 there. */
	static void click(int x, int y) {
		point(x, y);
		press(SELECT);
	}

	/** Clicks open ground and runs frames while the player walks there. */
	static void walk(int x, int y) {
		click(x, y);
		GameWorld world = GameWorld.getInstance();
		for (int i = 0; i < 200 && world.player.state == 2 && world.isState(0); i++) {
			frames(1);
		}
	}

	/** Skips the quest book's texts and the dialogue with 5 until play or the wheels go on. */
	static void read() {
		GameWorld world = GameWorld.getInstance();
		for (int i = 0; i < 100 && !world.isState(0) && QuestBook.state != 4 && GameScreen.screenState == 4; i++) {
			press(SELECT);
		}
		frames(2);
	}

	/** Enters the hand with 1, browses to the card of the code and takes it with 5. */
	static void take(int code) {
		press(KEY_1);
		browse(code);
		press(SELECT);
	}

	/** Moves the hand's cursor to its first card, then right to the card of the code. */
	static void browse(int code) {
		while ((Integer) field(Hand.class, "cursor") + (Integer) field(Hand.class, "scrollOffset") > 0) {
			press(LEFT);
		}
		for (int i = hand().indexOf(code); i > 0; i--) {
			press(RIGHT);
		}
	}

	/** Takes the card of the code from the hand and uses it on what lies at the map point. */
	static void use(int code, int x, int y) {
		take(code);
		click(x, y);
		read();
	}

	/** The cards in the hand, by code. */
	static java.util.List<Integer> hand() {
		java.util.List<Integer> codes = new java.util.ArrayList<>();
		Object[] slots = (Object[]) field(Hand.class, "slots");
		for (int i = 0; i < (Integer) field(Hand.class, "count"); i++) {
			codes.add(((GameSprite) slots[i]).codes[0]);
		}
		return codes;
	}

	static Object field(Class<?> type, String name) {
		try {
			java.lang.reflect.Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Stage 0 from a new game: walks up to the key and picks it up. */
	static GameWorld pickUpKey() throws Exception {
		GameWorld world = newGame();
		walk(150, 140);
		click(200, 132);
		read();
		return world;
	}

	/** Stage 0 from a new game: picks up the key and opens the door between the two rooms. */
	static GameWorld openDoor() throws Exception {
		GameWorld world = pickUpKey();
		walk(230, 130);
		walk(270, 120);
		use(2, 296, 100);
		return world;
	}

	/** Goes on through the open door and waits out the fade into the second room. */
	static void enterRoomB() {
		click(296, 100);
		for (int i = 0; i < 60 && (!GameWorld.getInstance().isState(0) || GameWorld.getInstance().player.state == 2); i++) {
			frames(1);
		}
	}

	/** On the combination screen: puts the cards of the codes aside, combines them and leaves. */
	static void combine(int... codes) {
		press(KEY_3);
		for (int code : codes) {
			browse(code);
			press(SELECT);
		}
		press(SOFT_LEFT);
		frames(12);
		press(SOFT_RIGHT);
	}

	/** Turns the open wheels to the word with the arrows and answers with the left soft key. */
	static void spell(String word) {
		for (int i = 0; i < word.length(); i++) {
			int turns = word.charAt(i) - 'A' + 26 - GameScreen.wheelValues[i];
			for (int j = 0; j < Math.abs(turns); j++) {
				press(turns > 0 ? DOWN : UP);
			}
			press(RIGHT);
		}
		press(SOFT_LEFT);
		read();
	}

	/** Plays the stage from its start to its end rule, as a player who read its story page. */
	static void finish(int stage) throws Exception {
		switch (stage) {
		case 0:
			openDoor();
			enterRoomB();
			click(420, 50);
			read();
			walk(450, 120);
			read();
			combine(6, 7, 8);
			walk(490, 112);
			use(9, 520, 110);
			walk(545, 112);
			click(570, 72);
			read();
			spell("GOD");
			click(616, 100);
			break;
		case 1:
			walk(140, 140);
			click(160, 132);
			read();
			walk(200, 120);
			use(1, 260, 50);
			break;
		case 2:
			walk(150, 110);
			walk(220, 110);
			click(260, 84);
			read();
			spell("PHI");
			break;
		case 3:
			walk(150, 100);
			click(240, 72);
			read();
			break;
		case 4:
			walk(120, 140);
			click(140, 132);
			read();
			walk(180, 120);
			use(2, 250, 80);
			break;
		case 6:
			combine(1, 2, 3);
			walk(150, 112);
			walk(220, 112);
			use(4, 280, 100);
			break;
		default:
			walk(150, 120);
			walk(230, 120);
			read();
		}
		for (int i = 0; i < 60 && GameScreen.screenState == 4; i++) {
			frames(1);
		}
	}

	/** From the loading screen of a stage: waits for the prompt, then 5 and the story page. */
	static void load() {
		frames(140);
		press(SELECT);
		until(16, 1);
		press(SOFT_RIGHT);
	}

	/** Continues the saved stage from the menu. */
	static void resume(int stage) throws Exception {
		GameMIDlet.setSetting(0, stage);
		ScreensTest.menu(2);
		load();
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
