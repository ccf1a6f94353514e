package com.veltaTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTest {
	@Test
	public void splashAndLoadingLeadToTheMainMenuDrawnThroughGl() throws Exception {
		assertEquals(0, game.state);
		// The splash holds state 0 for at least 100 frames; loading (21) follows by frame 160 and
		// the menu (4) by frame 175.
		host.frames(100);
		assertEquals(0, game.state);
		host.frames(60);
		assertEquals(21, game.state);
		host.frames(15);
		assertEquals(4, game.state);
		int draws = host.glDraws;
		host.frames(1);
		assertTrue(host.glDraws > draws);
	}
}
