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
		Thread.sleep(1500);
		assertSame(paid.screens, paid.display.getCurrent());
		// The screen's own thread keeps asking for frames.
		assertTrue(paid.screens.frameCount > 5);
	}
}
