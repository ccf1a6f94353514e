package com.veltaTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.MotionEvent;

import app.battle.Soldier;
import app.battle.Soldier2;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Taps are in the host's 800x480 screen coordinates. GameTest shows the states these tests pass
 * through: 4 the menu, 10 the world map, 13 the battle.
 */
public class BattleTest extends GameTest {
	@Test
	public void reserveQueuesRemovesAndGoesBack() throws Exception {
		toMap(0);
		host.tap(60, 110);
		host.tap(300, 265);
		// The first tap on the reserve slot only selects the soldier and shows its text. The
		// second tap on it, at 112, queues it.
		host.tap(70, 40);
		assertEquals(1, game.pendingSoldier);
		assertTrue(host.midlet.messageView.getText().toString().startsWith("Spearman"));
		host.tap(70, 40);
		host.tap(132, 40);
		host.tap(450, 260);
		assertEquals(2, game.queueSlots.size());
		// Removing one slot leaves the other queued soldier, whose unitType is 3.
		host.tap(50, 290);
		assertEquals(1, game.queueSlots.size());
		assertEquals(3, ((Soldier2) game.queueSlots.elementAt(0)).unitType);
		host.tap(60, 255);
		assertEquals(10, game.state);
	}

	@Test
	public void handCardsDeployInTheChosenLanesAndTheArmiesMeetAndFight() throws Exception {
		toBattle();
		for (int lane = 0; lane < 3; lane++) {
			// Lanes are 40 px apart from y 150, so lane 0 is at 150 and lane 2 at 230.
			host.tap(300, 150 + 40 * lane);
			assertEquals(lane, game.deployLane);
			host.tap(120, 295);
			assertEquals(lane, ((Soldier) game.leftUnits.lastElement()).lane);
			// 130 frames are 2.6 s of device time between deploys.
			host.frames(130);
		}
		// Each deployed unit is either still listed or counted as lost, so three deploys always
		// sum to 3.
		assertEquals(3, game.leftUnits.size() + game.lostCount);
		// Waits at most 1500 frames (30 s) for the first kill or loss.
		for (int i = 0; i < 1500 && game.killCount + game.lostCount == 0; i++)
			host.frames(1);
		assertTrue("units of both sides met and one fell", game.killCount + game.lostCount > 0);
	}

	@Test
	public void destroyedEnemyCastleEndsInAWinThatPaysUnlocksAndSaves() throws Exception {
		toMap(0);
		// bonusGold is private, so reflection sets it. The next battle expects castleW to be 5,
		// not 10.
		Field gold = BattleScreen.class.getDeclaredField("bonusGold");
		gold.setAccessible(true);
		gold.setInt(game, 5);
		battleFromMap(60, 110);
		game.rightSide.takeDamage(game.rightSide.health);
		// One frame shows the destroyed castle (18), and 160 more reach 17.
		host.frames(1);
		assertEquals(18, game.state);
		host.frames(160);
		assertEquals(17, game.state);
		assertTrue(game.money > 400);
		assertFalse(((Soldier2) game.mapStages.elementAt(1)).waiting);
		assertEquals(3, ((Soldier2) game.mapStages.elementAt(0)).level);
		assertFalse(game.recordEmpty);
		host.tap(200, 200);
		assertEquals(10, game.state);
		ShadowMediaPlayer[] music = new ShadowMediaPlayer[1];
		// The listener is set before battleFromMap so that it sees the MediaPlayer the next battle
		// creates. The array holds it because a lambda cannot assign a local.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> music[0] = shadow);
		battleFromMap(94, 180);
		assertFalse("the next battle is not over", game.gameOverFlag);
		assertEquals("the gold bonus is counted once", 5, game.castleW);
		assertEquals("stage 2's map plays its own music", R.raw.bg2, music[0].getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, music[0].getState());
	}

	@Test
	public void clockRunningOutEndsTheBattleByCastleHealth() throws Exception {
		toBattle();
		game.rightSide.takeDamage(10);
		// The clock is set to 0:01 with the enemy castle 10 below full. 60 frames (1.2 s) run it
		// out, and the battle ends in 17, the state a win reaches.
		game.minutes = 0;
		game.seconds = 1;
		host.frames(60);
		assertTrue(game.timeUp);
		assertEquals(17, game.state);
	}

	@Test
	public void fullWaveBarLetsTheSelectedCardCastItsMagic() throws Exception {
		toBattle();
		host.tap(120, 296);
		assertEquals(1, game.selectedUnit);
		host.tap(60, 285);
		assertEquals("no cast while the bar fills", 1, game.leftUnits.size());
		// Filling the bar by waveTarget lets the same tap cast, and leftUnits grows from 1 to 4.
		game.addWaveProgress(game.waveTarget);
		host.tap(60, 285);
		assertEquals(4, game.leftUnits.size());
		assertTrue(game.waveRunning);
	}

	@Test
	public void cameraFollowsADragGlidesToAStopAndJumpsToTheMinimap() throws Exception {
		toBattle();
		host.touch(MotionEvent.ACTION_DOWN, 300, 200);
		host.touch(MotionEvent.ACTION_MOVE, 250, 205.5f);
		// A 50 px drag to the left scrolls by -50. The 5.5 px vertical move has no effect.
		assertEquals(-50, game.scrollX, 0.01);
		host.touch(MotionEvent.ACTION_UP, 250, 205.5f);
		host.frames(10);
		// Within 10 frames of release the glide stops, with velocity exactly 0.
		assertFalse(game.scrollRequested);
		assertEquals(0, game.scrollVel, 0);
		host.tap(400, 25);
		// The minimap tap gives 240 - 62 * scaleX, but never less than minScrollX.
		assertEquals(Math.max(240 - 62 * game.scaleX, game.minScrollX), game.scrollX, 0.01);
	}

	@Test
	public void destroyedPlayerCastleEndsInALoss() throws Exception {
		toBattle();
		game.leftSide.takeDamage(game.leftSide.health);
		// 161 frames is one frame to notice the loss plus 160, as in the win.
		host.frames(161);
		assertEquals(16, game.state);
		assertTrue(((Soldier2) game.mapStages.elementAt(1)).waiting);
		assertEquals(0, ((Soldier2) game.mapStages.elementAt(0)).level);
	}

	@Test
	public void pauseSettingsResumeAndReturnToTheMenu() throws Exception {
		toBattle();
		host.tap(440, 258);
		assertEquals(14, game.state);
		host.tap(250, 250);
		assertEquals(13, game.state);
		// Pausing the activity during the battle brings up the pause state 14.
		host.controller.pause();
		assertEquals(14, game.state);
		host.controller.resume();
		host.tap(250, 198);
		assertEquals(7, game.state);
		host.tap(290, 190);
		assertTrue(game.minimapHidden);
		host.tap(250, 250);
		assertEquals(14, game.state);
		host.tap(250, 95);
		host.press(AlertDialog.BUTTON_POSITIVE);
		host.frames(25);
		assertEquals(4, game.state);
	}

	@Test
	public void progressSurvivesARestart() throws Exception {
		toMap(0);
		buyFirstUpgrade();
		// A second host on the same folder gets the money and the card level only through the
		// saved database.
		host.end();
		host = new GameHost().start(data.getRoot());
		game = host.midlet.gameView.gameState;
		toMenu();
		// With a save, start leads straight to the world map (10), not to the difficulty choice
		// (8).
		host.tap(80, 280);
		host.frames(35);
		assertEquals(10, game.state);
		// 330 is the starting 400 less the 70 that the first upgrade costs.
		assertEquals(330, game.money);
		assertEquals(1, ((Soldier2) game.soldierCards.elementAt(0)).level);
	}
}
