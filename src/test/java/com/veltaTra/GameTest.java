package com.veltaTra;

import static org.junit.Assert.assertEquals;

import app.battle.Soldier2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the game on the host stand-in, with an empty save folder, and walks it to a screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	GameHost host;
	BattleScreen game;

	@Before
	public void start() throws Exception {
		host = new GameHost().start(data.getRoot());
		game = host.midlet.gameView.gameState;
	}

	@After
	public void end() throws Exception {
		host.end();
	}

	void toMenu() throws Exception {
		// 175 frames (3.5 s) cover the splash and loading; StartTest shows the menu appears after
		// exactly that many.
		host.frames(175);
		assertEquals(4, game.state);
	}

	/** Start, a new game on the given difficulty (0 Normal, 1 Hard), past the help to the world map. */
	void toMap(int difficulty) throws Exception {
		toMenu();
		host.tap(80, 280);
		host.frames(35);
		assertEquals(8, game.state);
		host.tap(difficulty == 0 ? 150 : 400, 150);
		assertEquals(9, game.state);
		host.tap(450, 20);
		assertEquals(10, game.state);
	}

	/** Stage 1 from the world map into the battle. */
	void toBattle() throws Exception {
		toMap(0);
		battleFromMap(60, 110);
	}

	/** The stage at (stageX, stageY) on the world map, the first reserve soldier queued, into the battle. */
	void battleFromMap(float stageX, float stageY) throws Exception {
		host.tap(stageX, stageY);
		host.tap(300, 265);
		assertEquals(12, game.state);
		host.tap(70, 40);
		// The first tap selects the reserve soldier and the second queues it.
		host.tap(70, 40);
		assertEquals(1, game.queueSlots.size());
		host.tap(265, 270);
		// The battle (13) is set within 35 frames.
		host.frames(35);
		assertEquals(13, game.state);
	}

	/** From the world map: the shop, the first soldier card, Buy (its first upgrade, for money). */
	void buyFirstUpgrade() throws Exception {
		host.tap(40, 65);
		host.tap(100, 70);
		host.tap(420, 295);
		assertEquals(1, ((Soldier2) game.soldierCards.elementAt(0)).level);
	}
}
