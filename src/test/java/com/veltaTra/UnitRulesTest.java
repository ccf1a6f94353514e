package com.veltaTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.battle.Commander;
import app.battle.Projectile2;
import app.battle.Soldier;
import app.battle.Soldier2;

import java.util.Vector;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

public class UnitRulesTest extends GameTest {
	/**
	 * Picks the lane by its y (150 + 40 per lane), taps the first hand card, and returns the unit
	 * added last.
	 */
	private Soldier deploy(int lane) throws Exception {
		host.tap(300, 150 + 40 * lane);
		host.tap(120, 295);
		return (Soldier) game.leftUnits.lastElement();
	}

	@Test
	public void damageHurtsThenKillsAndTheDeadUnitFreesItsCastleStock() throws Exception {
		toBattle();
		Soldier unit = deploy(1);
		assertEquals(2, game.leftSide.priority);
		// A new unit has 60 health: 10 damage leaves 50 and marks it hurt, and 60 more kills it
		// (true).
		assertFalse(unit.takeDamage(10));
		assertEquals(50, unit.health);
		assertTrue(unit.hurt);
		assertTrue(unit.takeDamage(60));
		assertFalse(unit.isActive());
		// Within 60 frames the dead unit leaves leftUnits, is counted lost, and leftSide.priority
		// drops from 2 to 0.
		host.frames(60);
		assertFalse(game.leftUnits.contains(unit));
		assertEquals(0, game.leftSide.priority);
		assertEquals(1, game.lostCount);
	}

	@Test
	public void aFullCastleRefusesTheDeployAndSaysSo() throws Exception {
		toBattle();
		// maxStock - 1 leaves less room than the 2 one unit took above, so the deploy is refused.
		game.leftSide.addLoad(game.leftSide.maxStock - 1);
		host.tap(120, 295);
		assertEquals(0, game.leftUnits.size());
		assertEquals("Not enough population",
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void commanderFillsItsEmptyLaneThenAnswersAPlayerSurplus() throws Exception {
		toBattle();
		Commander commander = game.commander;
		commander.loadUnits(roster("1"));
		commander.setEnabled(true);
		commander.setDifficulty(9);
		game.rightUnits.clear();
		// Enemy units in lanes 0 and 1 leave lane 2 empty, and the commander fills that lane
		// first.
		game.tryDeployRight(0, 1, 0);
		game.tryDeployRight(1, 1, 0);
		Vector<Object> ours = new Vector<>(game.rightUnits);
		assertEquals(2, sendOne(commander, ours));
		game.deployLane = 1;
		// Four player units in lane 1 make a surplus there, and the commander answers it in lane
		// 1.
		for (int i = 0; i < 4; i++)
			game.tryDeployLeft(1, 0);
		host.frames(55);
		commander.setDifficulty(9);
		assertEquals(1, sendOne(commander, ours));
	}

	@Test
	public void commanderSendsOnlyIdleRosterUnits() throws Exception {
		toBattle();
		Commander commander = game.commander;
		commander.loadUnits(roster("1", "2"));
		commander.setEnabled(true);
		commander.setDifficulty(9);
		((Soldier2) commander.units.elementAt(0)).attack();
		game.rightUnits.clear();
		Vector<Object> ours = new Vector<>();
		sendOne(commander, ours);
		assertEquals(2, ((Soldier) ours.lastElement()).unitType);
		for (int i = 0; i < 100; i++)
			commander.update();
		assertEquals("every roster unit is busy", ours.size(), game.rightUnits.size());
	}

	@Test
	public void aHitOnTheEnemyCastleIsAnsweredOnlyAfterItsCommanderHasWaited() throws Exception {
		toBattle();
		game.commander.loadUnits(roster("1"));
		game.commander.setDifficulty(10);
		game.rightUnits.clear();
		// A hit right away gets no answer. After 260 frames (5.2 s) a hit sends one unit per lane,
		// and a hit straight after sends none.
		game.rightSide.takeDamage(1);
		assertEquals(0, game.rightUnits.size());
		host.frames(260);
		game.rightUnits.clear();
		game.rightSide.takeDamage(1);
		assertEquals("one unit in each lane", 3, game.rightUnits.size());
		game.rightSide.takeDamage(1);
		assertEquals(3, game.rightUnits.size());
	}

	@Test
	public void castleShootsTheWeakestEnemyInItsReach() throws Exception {
		toBattle();
		game.rightUnits.clear();
		for (int i = 0; i < 2; i++) {
			game.tryDeployRight(1, 1, 0);
			Soldier unit = (Soldier) game.rightUnits.lastElement();
			// Both enemies stand at the player castle's x, at y 100 and 200, with health 60 and
			// 10. The shot must rise from the weaker one, below y 150.
			unit.posX = game.leftSide.posX;
			unit.posY = 100 + 100 * i;
			unit.setState(0);
			unit.health = 60 - 50 * i;
		}
		game.magicShots.clear();
		for (int i = 0; i < 100 && game.magicShots.isEmpty(); i++)
			host.frames(1);
		assertTrue("the shot rises from the weaker one", ((Projectile2) game.magicShots.firstElement()).y > 150);
	}

	/** A commander roster of the given unit ids, each at stage 0. */
	private static Vector<String[]> roster(String... ids) {
		Vector<String[]> roster = new Vector<>();
		for (String id : ids)
			roster.add(new String[] { id, "100", "0", "1000", "0" });
		return roster;
	}

	/**
	 * Lets the commander's check interval pass, takes out what the stage's own waves sent meanwhile,
	 * then runs the commander until it sends a unit; adds it to ours and returns its lane.
	 */
	private int sendOne(Commander commander, Vector<Object> ours) throws Exception {
		host.frames(15);
		// Only units in ours are kept, so any new unit must come from the commander.
		game.rightUnits.retainAll(ours);
		for (int i = 0; i < 100 && game.rightUnits.size() == ours.size(); i++)
			commander.update();
		assertEquals(ours.size() + 1, game.rightUnits.size());
		for (Object unit : game.rightUnits)
			if (!ours.contains(unit)) {
				ours.add(unit);
				return ((Soldier) unit).lane;
			}
		return -1;
	}

	@Test
	public void laneBoltHitsOnlyTheFirstUnitOnItsPath() throws Exception {
		toBattle();
		Soldier[] units = new Soldier[3];
		int[] lanes = { 1, 1, 0 };
		float[] xs = { 250, 350, 250 };
		for (int i = 0; i < 3; i++) {
			game.tryDeployRight(lanes[i], 1, 0);
			// The new unit is the only one not yet in units.
			for (Object o : game.rightUnits)
				if (o != units[0] && o != units[1] && o != units[2])
					units[i] = (Soldier) o;
			units[i].posX = xs[i];
			units[i].posY = BattleScreen.laneYPlus(lanes[i]);
			units[i].setState(0);
		}
		// The bolt runs along lane 1 from x 100. Unit 0 at x 250 is first on its path; unit 1 at
		// 350 and unit 2 in lane 0 keep 60 health.
		game.addAttackEffect(7, -1, 1, 100, BattleScreen.laneYPlus(1), 450, 8, 10, false);
		host.frames(60);
		assertTrue(units[0].health < 60);
		assertEquals(60, units[1].health);
		assertEquals(60, units[2].health);
	}
}
