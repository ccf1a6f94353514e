package app.battle;

import com.veltaTra.BattleScreen;
import com.veltaTra.GameData;
import java.util.Vector;

/**
 * **Commander** — the AI opponent. It owns a roster of {@link Soldier2} units,
 * reads lane densities and unit strength, and sends units into lanes at a
 * cadence tuned by {@code setDifficulty(int)}.
 * <p>
 * Key pieces:
 * </p>
 * <ul>
 * <li><b>Units</b>: owned {@link Soldier2} instances; built/refilled via
 * {@link #loadUnits(Vector)} using raw stat arrays.</li>
 * <li><b>Difficulty tuning</b>: intervals, thresholds and random chances via
 * {@link #setDifficulty(int)}.</li>
 * <li><b>Decision engine</b>: {@link #update()} scores lane pressure and
 * chooses a unit to deploy.</li>
 * <li><b>Special system</b>: {@link #runPending(boolean)} fires the pending
 * special at a fixed interval until its budget runs out.</li>
 * </ul>
 * <p>
 * Notes: it doesn't draw; it instructs {@link BattleScreen}/{@link Soldier}
 * to act. All pacing is in seconds and computed against
 * {@code world.currentGameTime()}.
 * </p>
 *
 * @see BattleScreen
 * @see Soldier2
 */
public final class Commander implements GameData {


	/** All owned AI units. */
	public Vector units;

	// --- Timing & difficulty accumulators ---

	/** Interval value set per difficulty. */
	float spawnInterval;

	/** Timestamp set when the difficulty is applied. */
	long lastWaveTime;

	// --- Special-action state ---
	/** Whether a special action is currently running. */
	boolean active;

	/** Code for the pending action to execute. */
	int pendingAction;

	/** Parameter for the pending action. */
	int actionParam;

	/**
	 * Interval (sec) between firings of the pending action; subtracted from the
	 * budget each time it fires.
	 */
	float actionCost;

	/** Remaining special budget in seconds; run-out disables specials. */
	float budget;

	/** Timestamp when a special was last triggered. */
	long lastSpecialTime;

	/** Timestamp when a hit on the castle was last answered with a unit. */
	long lastAnswerTime;

	/** Enables the random gate in {@link #rollSkip()}. */
	private boolean enabled;

	// --- Internal tuning & counters ---

	/** Timestamp of the last lane comparison. */
	private long lastPushTime;

	/** Base delay (sec) between lane comparisons. */
	private float pushInterval;

	/** Last unit-count imbalance, added to the delay. */
	private float lastBias;

	/** Upper bound on accounted imbalance. */
	private float maxBias;

	/** Lower bound on accounted imbalance. */
	private float minBias;

	/** Counter reset with the difficulty. */
	private int counter;

	/** Quota reset with the difficulty. */
	private int quota;

	/** Percent chance (0..100) used by {@link #rollSkip()}. */
	private int skipChance;

	/** Lane surplus above which a unit is sent. */
	private int surplusLimit;

	/** Minimum seconds between lane-pressure checks. Scale by difficulty. */
	private float pressureCheckInterval;

	/** Timestamp of the last lane-pressure check. */
	private long lastPressureCheckTime;

	/** Extra cooldown given to every roster unit. */
	private float unitCooldown;

	/** Owning world. */
	BattleScreen world;

	/** Current difficulty. See {@link #setDifficulty(int)}. */
	int difficulty;

	/**
	 * Ctor: wire to world, allocate roster, and set a default difficulty.
	 *
	 * @param world world host
	 */
	public Commander(BattleScreen world) {
		this.world = world;
		units = new Vector();
		setDifficulty(1);
	}

	/**
	 * Pick the first idle unit stronger than {@code sumRight} (else the strongest
	 * idle one) and try to deploy it into {@code lane}; on success it enters
	 * state 12 and true is returned.
	 */
	private boolean dispatchAttack(int lane, int sumRight) {
		// found counts every scanned unit, idle or not, so it stays equal to the loop index and
		// can be used directly with elementAt.
		int best = -1, bestPow = 0, pow, found = 0, i;
		for (i = 0; i < units.size(); i++) {
			Soldier2 s = (Soldier2) units.elementAt(i);
			if (!s.isAttacking()) {
				pow = s.attackPower;
				// The scan stops at the first idle unit whose power exceeds sumRight, leaving
				// found at that unit's index.
				if (pow > sumRight)
					break;
				if (pow > bestPow) {
					best = found;
					bestPow = pow;
				}
			}
			found++;
		}
		// no unit strong enough: fall back to the strongest idle one
		if (i >= units.size())
			found = -1;
		// The loop ran to the end without a break, so no idle unit beat sumRight; fall back to the
		// strongest idle unit, or give up when none has power above 0.
		if (found == -1) {
			if (best == -1)
				return false;
			found = best;
		}
		Soldier2 s = (Soldier2) units.elementAt(found);
		if (world.tryDeployRight(lane, s.unitType, s.level)) {
			s.setState(12);
			return true;
		}
		return false;
	}

	// --- Difficulty & pacing ---

	/**
	 * Apply preset thresholds, intervals, and weights per difficulty level
	 * (0..4; any other value uses the default preset).
	 * Also resets per-run flags/timers and sets every roster unit's cooldown.
	 */
	public final void setDifficulty(int d) {
		difficulty = d;
		int i;

		switch (d) {
		case 0:
			spawnInterval = 3.0f;
			pressureCheckInterval = 4.00f;
			unitCooldown = 2.00f;
			maxBias = 10.00f;
			pushInterval = 10.0f;
			minBias = -5.00f;
			skipChance = 100;
			surplusLimit = 10;
			break;
		case 1:
			spawnInterval = 3.0f;
			pressureCheckInterval = 1.50f;
			unitCooldown = 1.00f;
			pushInterval = 10.0f;
			maxBias = 5.00f;
			minBias = -5.00f;
			skipChance = 70;
			surplusLimit = 6;
			break;
		case 2:
			spawnInterval = 2.5f;
			pressureCheckInterval = 1.25f;
			unitCooldown = 0.25f;
			pushInterval = 7.5f;
			maxBias = 2.50f;
			minBias = -3.50f;
			skipChance = 55;
			surplusLimit = 5;
			break;
		case 3:
			spawnInterval = 2.0f;
			pressureCheckInterval = 1.00f;
			unitCooldown = -0.50f;
			pushInterval = 5.0f;
			maxBias = 2.50f;
			minBias = -2.00f;
			skipChance = 40;
			surplusLimit = 4;
			break;
		case 4:
			spawnInterval = 1.5f;
			pressureCheckInterval = 0.50f;
			unitCooldown = -1.00f;
			pushInterval = 3.5f;
			maxBias = 2.50f;
			minBias = -1.50f;
			skipChance = 20;
			surplusLimit = 3;
			break;
		default:
			spawnInterval = 1.00f;
			pressureCheckInterval = 0.25f;
			unitCooldown = -1.50f;
			pushInterval = 2.0f;
			maxBias = 3.00f;
			minBias = -1.0f;
			skipChance = 5;
			surplusLimit = 2;
			break;
		}

		// All pacing timestamps restart now so a difficulty change does not fire an immediate
		// check or special.
		lastPushTime = world.currentGameTime();
		lastBias = 0;
		lastPressureCheckTime = world.currentGameTime();
		lastWaveTime = world.currentGameTime();
		lastAnswerTime = world.currentGameTime();
		quota = 25;
		counter = 0;
		active = false;
		budget = 0;

		// Every roster unit gets this preset's unitCooldown as its extra wait. Negative values on
		// higher presets shorten each unit's wait below its own speedScale.
		for (i = 0; i < units.size(); i++) {
			((Soldier2) units.elementAt(i)).cooldown = unitCooldown;
		}
	}

	/**
	 * Build roster from stat lines, laying the units out in a row.
	 *
	 * @param statLines raw stats lines; index 0 = id, index 4 = stage
	 */
	public final void loadUnits(Vector statLines) {
		Soldier2 s;
		int i, id, stage;
		String[] items;

		units.removeAllElements();
		for (i = 0; i < statLines.size(); i++) {
			items = (String[]) statLines.elementAt(i);
			id = Integer.parseInt(items[0]);
			stage = Integer.parseInt(items[4]);
			s = new Soldier2(world);
			s.attachSheet(world.gameSprite);
			s.facing = 1;
			// Units are laid out 51 px apart starting at x = 6: the third unit sits at 6 + 2*51 =
			// 108.
			s.configure(0, id, stage, 6 + units.size() * 51, 60);
			units.addElement(s);
		}
	}

	/**
	 * Fire the pending action each time its interval elapses (or when forced),
	 * subtract the interval from the budget, and stop once the budget is
	 * exceeded.
	 *
	 * @param isForce true to ignore the interval gate
	 */
	public final void runPending(boolean isForce) {
		if (active) {
			// fire again once the interval has elapsed, or when forced
			if (world.secondsSince(lastSpecialTime) > actionCost || isForce) {
				switch (pendingAction) {
				case 14:
					world.freezeOpposingSide(1);
					break;

				case 16:
					world.shieldSide(1, actionCost);

					break;

				case 17:
					world.hasteSide(1, actionCost, actionParam / 100f);
					break;

				case 18:
					world.healSide(1, actionParam);
					break;

				case 2:
					world.empowerSide(1, actionCost, actionParam / 100f);
					break;

				default:
					// An unknown action code stops the special, but the budget is still charged
					// and the timestamp updated below.
					active = false;
					break;
				}
				budget -= actionCost;
				lastSpecialTime = world.currentGameTime();
			}
			// The run ends once the time since the last firing exceeds the remaining budget, which
			// happens right away once budget is below 0.
			if (world.secondsSince(lastSpecialTime) > budget)
				active = false;
		}
	}

	/**
	 * Roll the “inactivity” die.
	 *
	 * @return true to skip the lane-pressure check this tick
	 */
	final boolean rollSkip() {
		if (!enabled)
			return true;
		// A higher chance means the check is skipped more often, so easy presets use a high value
		// and hard ones a low value.
		return (BattleScreen.randomIn(0, 100) < skipChance);
	}

	/**
	 * Main AI step: run the pending special, update the roster, and send units
	 * into lanes based on lane density, unit strength and difficulty.
	 */
	public final void update() {
		int i, m, x, crowdedCount, pow;
		boolean sent;
		float furthestX;
		int[] laneBalance;

		runPending(false);
		for (i = 0; i < units.size(); i++) {
			((Soldier2) units.elementAt(i)).update();
		}
		sent = false;
		// The check is skipped on a winning roll or while less than pressureCheckInterval seconds have
		// passed since the last check.
		if (!rollSkip() && !(world.secondsSince(lastPressureCheckTime) < pressureCheckInterval)) {
			if (!sent) {
				laneBalance = new int[3];
				for (i = 0; i < world.rightUnits.size(); i++)
					laneBalance[((Soldier) world.rightUnits.elementAt(i)).lane]--;
				for (i = 0; i < 3; i++) {
					if (laneBalance[i] == 0) {
						assignAttack(i);
						sent = true;
						break;
					}
				}
				if (!sent) {
					for (i = 0; i < world.leftUnits.size(); i++)
						laneBalance[((Soldier) world.leftUnits.elementAt(i)).lane]++;
					x = 0;
					m = 0;
					for (i = 0; i < 3; i++) {
						if (m < laneBalance[i]) {
							m = laneBalance[i];
							x = i;
						}
					}
					// The lane check is stamped as done even when no unit is sent.
					lastPressureCheckTime = world.currentGameTime();
					if (m > surplusLimit) {
						assignAttack(x);
						sent = true;
					}
				}
			}
		} else
			sent = false;
		if (sent == false && world.secondsSince(lastPushTime) > pushInterval + lastBias) {
			// Periodically push a unit into the chosen lane
			lastBias = Math.max(Math.min(world.rightUnits.size() - world.leftUnits.size(), maxBias), minBias);
			m = BattleScreen.randomIn(0, 3);
			furthestX = 0.00f;
			laneBalance = new int[3];
			for (i = 0; i < world.rightUnits.size(); i++) {
				Soldier unit = (Soldier)world.rightUnits.elementAt(i);
				laneBalance[unit.lane] += unit.attackPower;
			}
			for (i = 0; i < world.leftUnits.size(); i++) {
				Soldier unit = (Soldier)world.leftUnits.elementAt(i);
				laneBalance[unit.lane] -= unit.attackPower;
			}
			
			int leftCounts[] = new int[3];
			for (i = 0; i < world.leftUnits.size(); i++) {
				Soldier unit = (Soldier)world.leftUnits.elementAt(i);
				leftCounts[unit.lane]++;
				// Tracks the lane holding the left-side unit furthest along x; this overrides the
				// random lane chosen above.
				if (furthestX < unit.posX) {
					furthestX = unit.posX;
					m = unit.lane;
				}
			}
			x = m;
			crowdedCount = 0;
			for (i = 0; i < 3; i++) {
				if (crowdedCount < leftCounts[i]) {
					crowdedCount = leftCounts[i];
					x = i;
				}
			}
			// 40% of the time, target the most crowded left-side lane instead of the
			// furthest-advanced one.
			if (BattleScreen.randomIn(0, 100) < 40) {
				m = x;
			}
			// Presets 2 and 4 have no branch here, so they never push a unit on this timer.
			switch (difficulty) {
			case 0:
				assignAttack(m);
				break;
			case 1:
				if (BattleScreen.randomIn(0, 100) < 50) {
					assignAttack(m);
				} else {
					for (i = 0; i < 3; i++) {
						pow = laneBalance[i];
						if (pow <= 0) {
							// Send a unit into the first lane whose summed power is at most 0,
							// passing the deficit as the strength it should beat.
							dispatchAttack(i, Math.abs(pow));
							break;
						}
					}
				}
				break;
			case 3:
			case 5:
				if (BattleScreen.randomIn(0, 100) < 80) {
					assignAttack(m);
				} else {
					for (i = 0; i < 3; i++) {
						pow = laneBalance[i];
						if (pow <= 0) {
							dispatchAttack(i, Math.abs(pow));
							break;
						}
					}
				}
				break;
			}
			lastPushTime = world.currentGameTime();
		}

	}

	/**
	 * Enable/disable the random gate of this AI instance.
	 *
	 * @param enabled enable when true
	 */
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Randomly pick a roster unit and try to deploy it into the given lane.
	 *
	 * @param lane lane
	 * @return true if succeeded.
	 */
	final boolean assignAttack(int lane) {
		int i, idleCount, idleIndices[];
		Soldier2 unit;

		idleIndices = new int[units.size()];
		for (i = idleCount = 0; i < units.size(); i++) {
			unit = (Soldier2) units.elementAt(i);
			if (!unit.isAttacking()) {
				// only idle units are collected, so the random pick never lands on a busy one
				idleIndices[idleCount++] = i;
			}
		}
		if (idleCount > 0) {
			i = idleIndices[BattleScreen.randomIn(0, idleCount)];
			unit = (Soldier2) units.elementAt(i);
			if (world.tryDeployRight(lane, unit.unitType, unit.level)) {
				unit.setState(12);
				return true;
			}
		}
		return false;
	}

}
