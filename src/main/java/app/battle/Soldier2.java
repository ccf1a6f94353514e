/*
 * A roster unit that alternates between idle state 13 and busy state 12. setState(12) records
 * actionTime; tick returns the unit to 13 once speedScale plus cooldown seconds have passed,
 * firing a front attack first only if beginAttack armed it. configure fills stats by variant, and
 * Commander overwrites cooldown after spawn has reset it to 0.
 */
package app.battle;

import com.veltaTra.BattleScreen;
import com.veltaTra.GameData;

public final class Soldier2 extends Soldier implements GameData {

	public float attackRate;
	public int damage;
	public boolean waiting;
	public boolean finished;
	public int phase;
	private int health2;
	public int type;
	private float moveSpeed;
	private int reload;
	private int shots;
	private int spread;

	private boolean attacking;

	// --- Cooldown/timing used by Commander ---
	float cooldown;
	public int maxAmmo;
	public int effectPower;

	public Soldier2(BattleScreen w) {
		super(w);
	}

	private void setup(int id, float x, float y) {
		this.unitType = id;
		this.posX = x;
		this.posY = y;
		spawn();
	}

	public final void idle() {
		setState(13);
	}

	@Override
	public final void spawn() {
		super.spawn();

		offsetX = -4;
		offsetY = -4;
		boxWidth = 48;
		boxHeight = 48;
		scale = 1.00f;
		cooldown = 0;
		attacking = false;
		setState(13);
	}

	// ===== Main config =====
	public final void configure(int variant, int id, int lvl, float x, float y) {
		type = variant;
		switch (variant) {
		case 0:
			init(id, lvl, x, y);
			break;

		case 1: {
			unitType = id;
			maxLevel = game.magicCountAt(id);
			// Level is clamped to the count returned for this id, so a request of 7 with 5 entries
			// uses 5.
			int lv = (lvl < maxLevel) ? lvl : maxLevel;
			level = lv;
			this.posX = x;
			this.posY = y;
			health2 = game.magicStat(id, lv, 0);
			maxAmmo = game.magicStat(id, lv, 1);     
			effectPower = game.magicStat(id, lv, 2);   
			// Rates come in thousandths; a stored 1500 becomes 1.5 seconds.
			attackRate = game.magicStat(id, lv, 3) / 1000.0f;

			moveSpeed = game.magicStat(id, lv, 4) / 1000.0f;
			reload = game.magicStat(id, lv, 5);
			shots = game.magicStat(id, lv, 6);
			damage = game.magicStat(id, lv, 7);
			spread = game.magicStat(id, lv, 8);

			// Shot count doubles as upkeep, and move speed becomes the wait used by tick and
			// getProgress.
			upkeep = shots;
			speedScale = moveSpeed;
			spawn();
			break;
		}

		case 2:
			setup(id, x, y);
			offsetX = -25;
			offsetY = -25;
			boxWidth = 50;
			boxHeight = 50;
			break;

		default:
			setup(id, x, y);
			break;
		}
	}

	public final void useShopBox() {
		offsetX = 0;
		offsetY = 0;
		boxWidth = 128;
		boxHeight = 48;
	}

	// ===== Update / Animation =====
	@Override
	public final void tick() {
		switch (state) {
		case 12:
			// For example, speedScale 2.0 with a cooldown of -0.5 frees the unit after 1.5
			// seconds.
			if (game.secondsSince(actionTime) > speedScale + cooldown) {
				if (attacking) {
					attacking = false;
					game.addFrontAttack(1, posX + 18, posY + 18, 1,
							-1);
				}
				setState(13);
			}
			break;
		}
	}

	@Override
	public final void playAnim(int st) {
		switch (st) {
		case 13:
			setAnimation(0);
			setTint(1f, 1f, 1f);
			break;
		case 12:
			setAnimation(1);
			setTint(0, 0, 1f);
			break;
		}
	}

	@Override
	public final void setState(int st) {
		state = st;
		switch (st) {
		case 7:
			break;
		case 12:
			// No break: state 12 falls through so it also plays its animation, while state 7 plays
			// none.
			actionTime = game.currentGameTime();
		default:
			playAnim(st);
			break;
		}
	}

	public final void lock() {
		waiting = true;
		finished = false;
		phase = 0;
	}

	public final boolean unlockRank() {
		waiting = false;
		phase = 10;
		return true;
	}

	public final boolean unlock() {
		finished = true;
		unlockRank();

		return true;
	}

	public final boolean nextStage() {
		if (level < maxLevel) {
			// Re-runs configure with the same variant at level+1, which calls spawn and so resets
			// cooldown to 0 and the box; useShopBox then widens the box to 128x48.
			configure(this.type, this.unitType, (level + 1), posX, posY);
			this.useShopBox();
			return true;
		}
		return false;
	}

	public final float getProgress() {
		// Fraction of the busy wait elapsed; it keeps growing past 1 until tick moves the unit
		// back to idle.
		return game.secondsSince(actionTime) / (speedScale + cooldown);
	}

	public final boolean isAttacking() {
		return state == 12;
	}

	public final void attack() {

		setState(12);
	}

	public final void beginAttack() {
		// Only this entry arms the flag, so attack() alone ends without a front attack.
		attacking = true;
		setState(12);
	}
}
