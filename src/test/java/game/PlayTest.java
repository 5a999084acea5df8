/*
 * Plays stage 0 through the harness's key presses and painted frames, checking screen states, the
 * cursor, walking and blocking, the camera and its spawning cells, quest clicks, the hand,
 * combining cards, the letter wheels, doors and dialogue. Each test starts a fresh MIDlet through
 * Harness, which paints only when a test asks, so each assertion reads the state after an exact
 * count of frames. Map points are pixels of the stage's level, while sprite positions count
 * 1024ths of a pixel, as the shifts by 10 show.
 */
package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class PlayTest {
	@Test
	public void newGameLoadsStageZeroBehindTheWheelsThenTheStoryPageStartsPlay() throws Exception {
		toMenu(SOFT_LEFT);
		ScreensTest.menu(1);
		// New Game from the menu goes straight to the loading screen, state 3.
		assertEquals(3, GameScreen.screenState);
		frames(50);
		// Pressed 50 frames in, 5 does not leave loading yet; Harness.load waits 140 frames before
		// it presses.
		press(SELECT);
		assertEquals(3, GameScreen.screenState);
		frames(90);
		// By 140 frames the wheels stand on the target symbols and level 0 is loaded, so 5 now
		// opens the story page, state 16, on the first story.bin entry.
		assertArrayEquals(GameScreen.targetSymbols, GameScreen.wheelValues);
		assertEquals(0, GameWorld.levelId);
		press(SELECT);
		assertEquals(16, GameScreen.screenState);
		assertEquals(GameMIDlet.readString("/res/story.bin", 0), screen.text);
		press(SOFT_RIGHT);
		assertEquals(4, GameScreen.screenState);
		// Leaving the story page starts play, state 4, with music track 1.
		assertEquals(1, GameMIDlet.currentTrack);
		assertTrue(GameMIDlet.isPlaying());
	}

	@Test
	public void newGameOverASavedStageAsksBeforeClearingIt() throws Exception {
		// Storing 3 as the saved stage in setting 0 makes New Game ask first, state 20.
		toMenu(SOFT_RIGHT);
		GameMIDlet.setSetting(0, 3);
		ScreensTest.menu(1);
		assertEquals(20, GameScreen.screenState);
		// The right soft key declines and keeps stage 3 saved; the left soft key accepts, clears
		// the saved stage to 0 and loads stage 0.
		press(SOFT_RIGHT);
		assertEquals(2, GameScreen.screenState);
		assertEquals(3, GameMIDlet.getSetting(0));
		ScreensTest.menu(1);
		press(SOFT_LEFT);
		assertEquals(3, GameScreen.screenState);
		assertEquals(0, GameMIDlet.getSetting(0));
		assertEquals(0, screen.stageIndex);
	}

	@Test
	public void arrowsMoveTheCursorWithinTheViewAndFiveWalksUntilAWallOrABlocker() throws Exception {
		GameWorld world = newGame();
		GameSprite cursor = cursor();
		int x = cursor.posX;
		screen.keyPressed(RIGHT);
		frames(2);
		screen.keyReleased(RIGHT);
		// Two frames with the right arrow held move the cursor 16 pixels, 16 * 1024 in posX;
		// thirty frames to the left then pin it at the view's left edge, scrollX.
		assertEquals(x + 16 * 1024, cursor.posX);
		screen.keyPressed(LEFT);
		frames(30);
		screen.keyReleased(LEFT);
		frames(1);
		assertEquals(screen.scrollX, cursor.posX);

		walk(60, 70);
		assertEquals(cursor.posX, world.player.posX);
		assertEquals(cursor.posY, world.player.posY);
		// At y 70 the wall column at x 96 to 111 in the upper floor rows stops the walk before 96
		// and leaves the player idle, state 0.
		walk(150, 70);
		assertEquals(0, world.player.state);
		assertTrue((world.player.posX >> 10) < 96);

		// Around that wall and then along y 56, the shelf at x 250, a blocker 20 pixels wide,
		// stops the player before 240.
		walk(80, 120);
		walk(160, 120);
		walk(200, 56);
		walk(275, 56);
		assertTrue((world.player.posX >> 10) < 240);
	}

	@Test
	public void theCameraFollowsWithinTheAreaAndCellsBringAndTakeTheirUnits() throws Exception {
		newGame();
		assertNull(GameWorld.activeSprites[4]);
		GameWorld world = GameWorld.getInstance();
		// Entering a cell that lists the player's id 0 does not spawn the player again.
		byte[][] cellIds = (byte[][]) field(GameWorld.class, "cellIds");
		byte[] kept = cellIds[1];
		cellIds[1] = new byte[kept.length + 1];
		System.arraycopy(kept, 0, cellIds[1], 1, kept.length);
		walk(150, 140);
		walk(200, 110);
		// With the player at 200 the camera keeps it 88 pixels from the view's left edge, half of
		// the 176-pixel view.
		assertEquals((world.player.posX >> 10) - 88, screen.scrollX >> 10);
		assertSame(world.player, GameWorld.activeSprites[0]);
		cellIds[1] = kept;
		walk(270, 130);
		// At x 270 the camera stops at area 0's right edge, 320 minus 177, and the door at 296,
		// unit 4 with code 3, is spawned into slot 4. Back at x 60 the view is in cell 0, whose
		// views reach only x below 263, so the door is gone again.
		assertEquals(320 - 177, screen.scrollX >> 10);
		assertEquals(3, GameWorld.activeSprites[4].codes[0]);
		walk(160, 130);
		walk(60, 130);
		assertEquals(0, screen.scrollX);
		assertNull(GameWorld.activeSprites[4]);
	}

	@Test
	public void clicksShowMessagesPickUpGiveCardsAndListOptions() throws Exception {
		GameWorld world = newGame();
		// Clicking the unit at 120, 80 with the plain cursor shows its message, world state 1; the
		// next 5 goes on to its options, QuestBook state 3.
		point(120, 70);
		assertEquals(0, cursor().state);
		press(SELECT);
		assertTrue(world.isState(1));
		assertEquals(0, QuestBook.state);
		press(SELECT);
		for (int i = 0; i < 5 && QuestBook.state != 3; i++) {
			frames(1);
		}
		assertEquals(3, QuestBook.state);
		frames(1);
		// The pixel at 18, 190 changes colour once 5 moves the highlight off the first option;
		// reading on returns to play with unit 1 in state 1.
		assertEquals(0x3366CC, pixel(18, 190));
		while (QuestBook.optionIndex == 0) {
			press(SELECT);
		}
		frames(1);
		assertEquals(0xEECC33, pixel(18, 190));
		read();
		assertTrue(world.isState(0));
		assertEquals(1, GameWorld.activeSprites[1].state);

		// Picking up the key empties and locks slot 2 and adds code 2 after cards 7 and 8, which
		// the hand starts with.
		walk(150, 140);
		click(200, 132);
		read();
		assertNull(GameWorld.activeSprites[2]);
		assertTrue(GameWorld.slotLocked[2]);
		assertEquals(java.util.Arrays.asList(7, 8, 2), hand());

		walk(230, 130);
		walk(270, 120);
		use(2, 296, 100);
		enterRoomB();
		click(420, 50);
		read();
		// A click activates the statue in slot 6, and the card 6 it gives joins the end of the
		// hand.
		assertEquals(1, GameWorld.activeSprites[6].state);
		assertEquals(java.util.Arrays.asList(7, 8, 2, 6), hand());
	}

	@Test
	public void theHandShowsTakesUsesAndGivesBackItsCards() throws Exception {
		GameWorld world = pickUpKey();
		// 1 enters the hand, right moves to its second card, code 8, and 7 shows that card's text
		// in world state 1.
		press(KEY_1);
		assertTrue(world.player.isSelecting());
		press(RIGHT);
		press(KEY_7);
		assertTrue(world.isState(1));
		assertEquals(8, ((GameSprite) field(QuestBook.class, "currentCard")).codes[0]);
		read();
		press(KEY_1);
		assertFalse(world.player.isSelecting());

		walk(230, 130);
		walk(270, 120);
		// A taken card becomes the steered sprite in state 3 and leaves the hand; using key 2 on
		// the door opens it, slot 4 state 1, the plain cursor of kind 8 returns and the key goes
		// back to the end of the hand.
		take(2);
		assertEquals(2, cursor().codes[0]);
		assertEquals(3, cursor().state);
		assertEquals(java.util.Arrays.asList(7, 8), hand());
		click(296, 100);
		read();
		assertEquals(1, GameWorld.activeSprites[4].state);
		assertEquals(8, cursor().kind);
		assertEquals(java.util.Arrays.asList(7, 8, 2), hand());

		take(7);
		assertEquals(7, cursor().codes[0]);
		// Pressing 1 while holding card 7 puts it back at the end, so 7, 8, 2 becomes 8, 2, 7.
		press(KEY_1);
		assertEquals(8, cursor().kind);
		assertEquals(java.util.Arrays.asList(8, 2, 7), hand());
	}

	@Test
	public void theCombinationScreenMakesOnlyTheRecipesCard() throws Exception {
		openDoor();
		enterRoomB();
		click(420, 50);
		read();
		// On the combination screen, state 15, 5 sets the card under the cursor aside and 1
		// returns the set-aside cards to the end of the hand; a set other than the recipe 6, 7, 8
		// makes nothing and its cards come back.
		press(KEY_3);
		assertEquals(15, GameScreen.screenState);
		browse(7);
		press(SELECT);
		press(SELECT);
		assertEquals(java.util.Arrays.asList(2, 6), hand());
		press(KEY_1);
		assertEquals(java.util.Arrays.asList(2, 6, 7, 8), hand());
		press(RIGHT);
		press(SELECT);
		press(SELECT);
		press(SOFT_LEFT);
		assertEquals(java.util.Arrays.asList(7, 8, 6, 2), hand());
		press(SOFT_RIGHT);
		assertEquals(4, GameScreen.screenState);

		// With no free sprite for the new card, the cards go back to the hand.
		GameSprite[] passes = ((GameSprite[][]) field(GameWorld.class, "spriteGroups"))[25];
		// With every sprite of group 25, the group of card 9, attached, no sprite is free for the
		// new card.
		for (GameSprite pass : passes) {
			pass.attached = true;
		}
		combine(6, 7, 8);
		assertEquals(java.util.Arrays.asList(2, 6, 7, 8), hand());
		for (GameSprite pass : passes) {
			pass.attached = false;
		}

		// With them free again, 6, 7 and 8 become card 9 and the screen returns to play.
		combine(6, 7, 8);
		assertEquals(java.util.Arrays.asList(2, 9), hand());
		assertEquals(4, GameScreen.screenState);
	}

	@Test
	public void theWheelsOpenOnlyToTheKeyword() throws Exception {
		GameWorld world = openDoor();
		enterRoomB();
		walk(450, 120);
		read();
		walk(490, 112);
		click(570, 72);
		read();
		// The lock in slot 8 opens the wheels, QuestBook state 4; the left soft key with unturned
		// wheels keeps them open and the lock shut, the right soft key closes them.
		assertEquals(4, QuestBook.state);
		press(SOFT_LEFT);
		assertEquals(4, QuestBook.state);
		assertEquals(0, GameWorld.activeSprites[8].state);
		press(SOFT_RIGHT);
		frames(2);
		assertTrue(world.isState(0));
		assertEquals(0, GameWorld.activeSprites[8].state);

		click(570, 72);
		read();
		// Spelling GOD activates the lock, and the exit door in slot 9, which watches slot 8 for
		// state 1, follows it.
		spell("GOD");
		assertEquals(1, GameWorld.activeSprites[8].state);
		assertEquals(1, GameWorld.activeSprites[9].state);
	}

	@Test
	public void doorsPushBackOpenWithTheirSoundAndFadeToTheirTarget() throws Exception {
		GameWorld world = pickUpKey();
		// Walking into the shut door at 296 stops the player short of 292, idle.
		walk(250, 100);
		walk(300, 123);
		assertEquals(0, world.player.state);
		assertTrue((world.player.posX >> 10) < 292);

		walk(270, 120);
		final boolean[] doorSound = new boolean[1];
		GameMIDlet.players[2].addPlayerListener(new PlayerListener() {
			public void playerUpdate(Player player, String event, Object data) {
				doorSound[0] |= END_OF_MEDIA.equals(event);
			}
		});
		use(2, 296, 100);
		// The door sound ends on the media player's own thread, so the test waits in real time, at
		// most 40 sleeps of 50 ms.
		for (int i = 0; i < 40 && !doorSound[0]; i++) {
			Thread.sleep(50);
		}
		assertTrue(doorSound[0]);
		assertEquals(1, GameMIDlet.currentTrack);
		assertTrue(GameMIDlet.isPlaying());

		// The open door starts the fade, world state 4; afterwards area 1 from x 320 holds the
		// camera and the player stands at the door's target column 23, x 368.
		click(296, 100);
		for (int i = 0; i < 30 && !world.isState(4); i++) {
			frames(1);
		}
		assertTrue(world.isState(4));
		enterRoomB();
		assertEquals(320, world.map.getLeftEdge());
		assertEquals(23 * 16, world.player.posX >> 10);
		assertTrue(screen.scrollX >> 10 >= 320);
	}

	@Test
	public void aDialogueTriggerShowsItsLinesUntilTheLastReturnsToPlay() throws Exception {
		GameWorld world = openDoor();
		enterRoomB();
		// Walking into the trigger between x 440 and 470 starts the three-line dialogue, world
		// state 2, which stays on while 5 advances lineIndex until read passes the last line.
		walk(450, 120);
		assertTrue(world.isState(2));
		assertEquals("索菲", GameWorld.speakerNames[0]);
		assertEquals(3, GameWorld.dialogLines.length);
		for (int line = 1; line < 3; line++) {
			while ((Integer) field(GameWorld.class, "lineIndex") < line) {
				press(SELECT);
			}
			assertTrue(world.isState(2));
		}
		read();
		assertTrue(world.isState(0));
	}

	@Test
	public void theMenuTheStoryPageAndPausingInterruptPlay() throws Exception {
		newGame();
		// In play the left soft key opens the menu at item 0; 5 there returns to play with the
		// music still on.
		press(SOFT_LEFT);
		assertEquals(2, GameScreen.screenState);
		assertEquals(0, screen.menuIndex);
		assertEquals("返回游戏", GameScreen.menuItems[screen.menuTop]);
		press(SELECT);
		assertEquals(4, GameScreen.screenState);
		assertTrue(GameMIDlet.isPlaying());

		press(SOFT_RIGHT);
		assertEquals(16, GameScreen.screenState);
		assertEquals(GameMIDlet.readString("/res/story.bin", 0), screen.text);
		press(SOFT_RIGHT);
		assertEquals(4, GameScreen.screenState);

		// Pausing the MIDlet puts the screen back on the menu, scrolled to the top, and stops the
		// music.
		midlet.pauseApp();
		assertEquals(2, GameScreen.screenState);
		assertEquals(0, screen.menuTop);
		assertFalse(GameMIDlet.isPlaying());
	}
}
