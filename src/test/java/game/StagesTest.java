/*
 * Plays each stage to its end through Harness.finish and checks that the next stage's loading
 * screen opens with that stage saved, and that the last stage leads to the ending pages and back
 * to the menu. Stages after 0 are reached by storing a saved stage and choosing continue from the
 * menu.
 */
package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class StagesTest {
	/**
	 * A finished stage leaves the loading screen, state 3, with the next stage both current and
	 * stored in setting 0.
	 */
	private static void assertNextStageSaved(int stage) {
		assertEquals(3, GameScreen.screenState);
		assertEquals(stage, screen.stageIndex);
		assertEquals(stage, GameMIDlet.getSetting(0));
	}

	@Test
	public void theExitDoorEndsStageZero() throws Exception {
		newGame();
		finish(0);
		assertNextStageSaved(1);
	}

	@Test
	public void activatingCodeFourteenEndsStageOne() throws Exception {
		toMenu(SOFT_RIGHT);
		resume(1);
		finish(1);
		assertNextStageSaved(2);
	}

	@Test
	public void activatingTheirSlotEndsStagesTwoThreeFourAndSix() throws Exception {
		toMenu(SOFT_RIGHT);
		resume(4);
		// In stage 4, clicking the unit at 250, 80 without handing it the letter keeps play, state
		// 4, running.
		walk(180, 120);
		click(250, 80);
		read();
		assertEquals(4, GameScreen.screenState);
		for (int stage : new int[] { 2, 3, 4, 6 }) {
			screen.showMenu();
			resume(stage);
			finish(stage);
			assertNextStageSaved(stage + 1);
		}
	}

	@Test
	public void theEndOfTheirDialogueEndsStagesFiveAndSeven() throws Exception {
		toMenu(SOFT_RIGHT);
		resume(5);
		finish(5);
		assertNextStageSaved(6);

		screen.showMenu();
		resume(7);
		finish(7);
		// The end of stage 7's dialogue opens the ending, state 13, on story.bin entry 8.
		assertEquals(13, GameScreen.screenState);
		assertEquals(GameMIDlet.readString("/res/story.bin", 8), screen.text);
	}

	@Test
	public void theEndingTurnsItsPagesThenReturnsToTheMenu() throws Exception {
		toMenu(SOFT_RIGHT);
		resume(7);
		finish(7);
		press(SOFT_LEFT);
		assertEquals(GameMIDlet.readString("/res/story.bin", 9), screen.text);
		press(SOFT_LEFT);
		assertEquals(GameMIDlet.readString("/res/story.bin", 10), screen.text);
		press(SOFT_LEFT);
		// After the third page the ending stays on for 28 more frames and returns to the menu
		// within 2 more, with menuTop 1.
		frames(28);
		assertEquals(13, GameScreen.screenState);
		frames(2);
		assertEquals(2, GameScreen.screenState);
		assertEquals(1, screen.menuTop);
	}

	@Test
	public void continueLoadsTheSavedStageAndReusesItWithItsUnitsReset() throws Exception {
		toMenu(SOFT_RIGHT);
		resume(4);
		GameWorld world = GameWorld.getInstance();
		assertEquals(4, GameWorld.levelId);
		assertEquals(4, GameScreen.screenState);
		walk(120, 140);
		click(140, 132);
		read();
		// Picking up the letter sets the lamp in slot 3, which watches slot 2, to state 1, and its
		// unit data's state byte with it.
		assertEquals(1, GameWorld.activeSprites[3].state);
		assertEquals(1, world.getUnitData(3)[5]);

		screen.showMenu();
		// Continuing the same stage again reuses the world but resets the units' states and
		// empties the hand.
		resume(4);
		assertSame(world, GameWorld.getInstance());
		assertEquals(0, world.getUnitData(3)[5]);
		assertEquals(0, GameWorld.activeSprites[3].state);
		assertEquals(0, GameWorld.activeSprites[2].state);
		assertTrue(hand().isEmpty());
	}

	@Test
	public void aWholeNewGameFromStageZeroToTheEnding() throws Exception {
		newGame();
		for (int stage = 0; stage < 8; stage++) {
			assertEquals(stage, screen.stageIndex);
			finish(stage);
			// Only the last stage has no loading screen after it.
			if (stage < 7) {
				load();
			}
		}
		assertEquals(13, GameScreen.screenState);
		press(SOFT_LEFT);
		press(SOFT_LEFT);
		press(SOFT_LEFT);
		frames(30);
		assertEquals(2, GameScreen.screenState);
	}
}
