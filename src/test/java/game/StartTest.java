package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void trialCheckDecidesWhetherTheScreensShow() throws Exception {
		GameMIDlet expired = Harness.launch(true);
		Thread.sleep(500);
		assertNull(expired.display.getCurrent());
		assertEquals(0, expired.screens.frameCount);

		GameMIDlet paid = Harness.launch(false);
		// The screen's own thread keeps asking for frames; the first loads the sounds, which can
		// take a second or more while Java Sound's soundbank is not cached yet.
		for (int i = 0; i < 100 && paid.screens.frameCount <= 5; i++) {
			Thread.sleep(100);
		}
		assertSame(paid.screens, paid.display.getCurrent());
		assertTrue(paid.screens.frameCount > 5);
	}
}
