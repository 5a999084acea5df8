/*
 * Drives the screens around play: splash and loading, the sound prompt, the main menu with help,
 * about, volume and continue, and exit saving the settings. Each test starts the MIDlet afresh
 * through Harness and reads screen states, settings and painted pixels after exact frame counts.
 */
package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ScreensTest {
	@Test
	public void splashLoadingAndSoundPromptYesPlaysTheMenuMusic() throws Exception {
		start(false);
		boolean publisher = false;
		while (GameScreen.screenState == 0) {
			frames(1);
			// At least one splash frame must show the colour of a logo at 30, 30.
			publisher |= pixel(30, 30) == 0x4477AA;
		}
		assertTrue(publisher);
		frames(10);
		// Ten frames on, the loading bar has filled its left end but not its right.
		assertEquals(0x730000, pixel(10, 190));
		assertNotEquals(0x730000, pixel(170, 190));
		until(21, 20);
		assertNotNull(GameWorld.spriteSheet);
		// Yes on the sound prompt leads to the menu with music track 0 playing.
		press(SOFT_LEFT);
		assertEquals(2, GameScreen.screenState);
		assertEquals(0, GameMIDlet.currentTrack);
		assertTrue(GameMIDlet.isPlaying());
	}

	@Test
	public void soundPromptNoTurnsTheVolumeOff() throws Exception {
		toMenu(SOFT_RIGHT);
		assertEquals(0, GameMIDlet.getSetting(1));
		assertFalse(GameMIDlet.isPlaying());
	}

	@Test
	public void menuMovesWithinItsItemsAndOpensThem() throws Exception {
		toMenu(SOFT_RIGHT);
		// From where toMenu leaves it, one up gives index 1; seven downs stop at the last item, 6,
		// so one up and 5 open item 5, the about screen, state 10.
		press(UP);
		assertEquals(1, screen.menuIndex);
		for (int i = 0; i < 7; i++) {
			press(DOWN);
		}
		assertEquals(6, screen.menuIndex);
		press(UP);
		press(SELECT);
		assertEquals(10, GameScreen.screenState);
	}

	@Test
	public void helpTurnsItsTwoPagesAndAboutShowsItsLines() throws Exception {
		toMenu(SOFT_RIGHT);
		menu(4);
		assertEquals(9, GameScreen.screenState);
		String help = screen.text;
		int page1 = picture();
		// The help screen, state 9, has two pages: the first left soft key changes the picture,
		// the second brings page one back.
		press(SOFT_LEFT);
		frames(1);
		assertNotEquals(page1, picture());
		press(SOFT_LEFT);
		frames(1);
		assertEquals(page1, picture());
		assertEquals(24, help.split("\r\n").length);
		press(SOFT_RIGHT);
		assertEquals(2, GameScreen.screenState);

		menu(5);
		assertEquals(10, GameScreen.screenState);
		assertEquals(GameMIDlet.readString("/res/string.bin", 1), screen.text);
		press(SOFT_RIGHT);
		assertEquals(2, GameScreen.screenState);
	}

	@Test
	public void volumeChangesBySteppedAmountsWithinItsRangeAndReplaysTheTrack() throws Exception {
		toMenu(SOFT_LEFT);
		menu(3);
		assertEquals(17, GameScreen.screenState);
		// Held left lowers the volume from the default 60 to 40 after one frame and to 0, where it
		// stays, five frames later; seven frames of right end at 100.
		screen.keyPressed(LEFT);
		frames(1);
		assertEquals(40, GameMIDlet.getSetting(1));
		frames(5);
		assertEquals(0, GameMIDlet.getSetting(1));
		screen.keyReleased(LEFT);
		screen.keyPressed(RIGHT);
		frames(7);
		assertEquals(100, GameMIDlet.getSetting(1));
		screen.keyReleased(RIGHT);
		// With the music stopped by hand, leaving the volume screen plays the track again.
		GameMIDlet.stopMusic();
		press(SOFT_RIGHT);
		assertEquals(2, GameScreen.screenState);
		assertTrue(GameMIDlet.isPlaying());
	}

	@Test
	public void continueWithoutASavedStageSaysSoAndReturns() throws Exception {
		toMenu(SOFT_RIGHT);
		menu(2);
		assertEquals(22, GameScreen.screenState);
		press(SOFT_RIGHT);
		assertEquals(2, GameScreen.screenState);
	}

	@Test
	public void exitSavesTheSettingsForTheNextStart() throws Exception {
		toMenu(SOFT_LEFT);
		GameMIDlet.setVolume(80);
		menu(6);
		// Exit ends the MIDlet and stores the settings, volume 80 in their second byte, in the
		// memory record store.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		RecordStore rs = RecordStore.openRecordStore("TGSDAFENQI", false);
		assertEquals(80, rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId())[1]);
		rs.closeRecordStore();

		// A new start's splash loads them; the memory store lives as long as this emulator.
		GameMIDlet.setVolume(20);
		// A new screen's first paint, its splash, loads the stored settings over the volume of 20
		// set in between.
		GameScreen next = new GameScreen(midlet);
		next.stopThread();
		next.paint(graphics);
		assertEquals(80, GameMIDlet.getSetting(1));
	}

	/** Moves the main menu's highlight to the item and selects it. */
	static void menu(int item) {
		// Each press moves the highlight one item, so both loops stop exactly on the item.
		while (screen.menuIndex > item) {
			press(UP);
		}
		while (screen.menuIndex < item) {
			press(DOWN);
		}
		press(SELECT);
		frames(1);
	}
}
