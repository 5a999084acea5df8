package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void trialCheckDecidesWhetherTheScreensShow() throws Exception {
		GameMIDlet expired = Harness.start(true);
		assertNull(expired.display.getCurrent());

		GameMIDlet paid = Harness.start(false);
		assertSame(paid.screens, paid.display.getCurrent());
	}
}
