/*
 * A stationary unit (speed 0) that keeps its current load in the inherited priority field, capped
 * by maxStock. Each attack attempt shoots at the weakest overlapping enemy in each lane, and
 * setFrost can block attacks for a number of seconds. Taking damage swaps the damage-level
 * animation, and for facing 1 it may make the commander answer with an action from a random unit
 * of its own.
 */
package app.battle;

import com.veltaTra.BattleScreen;

public final class Worker extends Soldier {

	private long lastTick;

	private float threshold;
	
	public boolean active;

	public int maxStock;

	public float spawnX;

	public float gateX;

	public Worker(BattleScreen game) {
		super(game);
	}

	// 依血量切換受損外觀
	private void showDamage() {
		float rate;
		int animIdx;
		int faceIdx;
		rate = this.healthRatio();
		faceIdx = this.facing == 1 ? 1 : 0;
		// Row 1 serves facing 1 and row 0 every other facing; columns go from healthy to worst.
		// Example: a health ratio of 0.45 picks the middle column, 7 or 10.
		int[][] animIds = {{6, 7, 8}, {9, 10, 11}};
		if (rate < 0.3f) {
			animIdx = animIds[faceIdx][2];
		} else if (rate < 0.6f) {
			animIdx = animIds[faceIdx][1];
		} else {
			animIdx = animIds[faceIdx][0];
		}
		if (animIdx != this.animIndex) {
			this.setAnimation(animIdx);
			// The sound plays only on switching into the worst animation, not on every later hit.
			if (animIdx == animIds[faceIdx][2]) {
				this.game.playSound(3);
			}
		}
	}

	@Override
	public final void spawn() {
		super.spawn();
		// The value priority holds at spawn becomes the stock capacity, and priority then restarts
		// at 0 as the current load.
		this.maxStock = this.priority;
		this.priority = 0;
		this.offsetX = -35;
		this.boxWidth = 70;
		this.offsetY = 0;
		this.boxHeight = 320;
		// The spawn point is 40 units behind posX on the side opposite to facing.
		this.spawnX = this.posX - this.facing * 40;
		this.scale = 1f;
		this.speed = 0f;
		this.active = false;
		this.health = this.maxHealth;
		this.setState(0);
	}

	public final void setFrost(float duration) {
		this.threshold = duration;
		this.lastTick = this.game.currentGameTime();
		if (this.threshold > 0f) {
			this.active = true;
			// takeDamage(0) applies no damage but refreshes the damage animation, and for facing 1
			// it can also trigger the commander response.
			this.takeDamage(0);
		} else {
			this.active = false;
		}
	}

	public final void addReward(int hpGain, int stockGain, int damageGain, int sizeGain) {
		this.maxHealth += hpGain;
		this.health = this.maxHealth;
		this.maxStock = Math.min(200, this.maxStock + stockGain);
		this.priority = 0;
		this.baseAttackDamage += damageGain;
		this.attackDamage = this.baseAttackDamage;
		this.bodyWidth += sizeGain;
	}

	public final void setMaxStock(int maxStock) {
		this.maxStock = maxStock;
	}

	public final boolean hasRoom(int amount) {
		return this.priority + amount <= this.maxStock;
	}

	public final void addLoad(int amount) {
		this.priority += amount;
	}

	public final boolean hasSpace() {
		return this.priority < this.maxStock;
	}

	@Override
	public final void updateEffects() {
		if (this.active && this.game.secondsSince(this.lastTick) > this.threshold) {
			this.setFrost(0f);
		}
	}

	public final void removeLoad(int amount) {
		this.priority = Math.max(0, this.priority - amount);
	}

	@Override
	public final void tick() {
		// State 2 resumes moving and then falls through into the default end-of-animation check;
		// state 7 does nothing.
		switch (this.state) {
			case 0:
				this.attackStep();
				break;
			case 2:
				this.resumeMove();
			default:
				// 動畫幀開始循環
				if (this.frame == this.frameCount() - 1) {
					this.advance();
				}
			case 7:
		}
	}

	@Override
	public final void playAnim(int id) {
		this.showDamage();
	}

	@Override
	public final void attackStep() {
		if (this.game.gameOverFlag || this.active || !(this.game.secondsSince(this.actionTime) > this.actionDelay)) {
			return;
		}
		// Each of the three lanes can get one shot per attempt. The starting bound of 1.1 lets an
		// enemy at full health (ratio 1) still be chosen.
		for (int lane = 0; lane < 3; lane++) {
			int bestIdx = -1;
			float bestRatio = 1.1f;
			int idx = 0;
			for (int i = 0; i < this.enemyUnits().size(); i++) {
				Soldier enemy = (Soldier)this.enemyUnits().elementAt(i);
				if (enemy.isInLane(lane) && enemy.overlaps(this.getBounds()) && bestRatio > enemy.healthRatio()) {
					bestRatio = enemy.healthRatio();
					bestIdx = idx;
				}
				idx++;
			}
			if (bestIdx != -1) {
				Soldier target = (Soldier)this.enemyUnits().elementAt(bestIdx);
				this.game.addMagicShot(this.unitType, this.facing, target.lane, this.posX + this.bodyWidth * this.facing, target.posY, target.posX, target.posY, this.projectileType, this.attackDamage);
				// 敵軍攻略
				Commander cmd = this.game.commander;
				// The commander reacts only if it doesn't roll a skip and spawnInterval seconds
				// have passed since its last wave. Only facing 1 assigns an attack to the target's
				// lane, but the wave time resets for either facing.
				if (!cmd.rollSkip() && !(cmd.world.secondsSince(cmd.lastWaveTime) < cmd.spawnInterval)) {
					switch (this.facing) {
						case 1:
							cmd.assignAttack(target.lane);
							break;
						default:
							break;
					}
					cmd.lastWaveTime = cmd.world.currentGameTime();
				}
			}
		}
		// This runs after every attempt that passed the checks, so the delay restarts even when no
		// lane had a target.
		this.actionTime = this.game.currentGameTime();
	}

	@Override
	public final boolean isInLane(int laneId) {
		return super.isActive();
	}

	@Override
	public final boolean takeDamage(int amount) {
		this.health -= amount;
		if (this.health <= 0) {
			this.setState(7);
			return true;
		}
		Commander cmd = game.commander;
		// 受傷時敵方可能隨機派出一個兵種
		facingSwitch:
		switch (this.facing) {
		case 1:
			long cur = cmd.lastAnswerTime;
			long base;
			// No answer is given when the commander has no units, is paused, or is within
			// 50-5*difficulty seconds of its last answer, or when randomIn(0, 100) exceeds
			// 10*difficulty plus half the elapsed seconds. Example: at difficulty 4 it waits 30
			// seconds, and at 40 seconds a roll up to 60 answers.
			if (cmd.units.isEmpty() || cmd.world.secondsSince(cur) < 5f ||
					(cmd.world.secondsSince(cur) < (base = 50 - (cmd.difficulty * 5) + 0) || // 按難度調整
					(BattleScreen.randomIn(0, 100) > (cmd.difficulty * 10) + (cmd.world.secondsSince(cur) / 2f)) ||
					cmd.world.paused

			)) {
				break;
			}
			cmd.lastAnswerTime = cmd.world.currentGameTime();
			// A random commander unit supplies only the type and level of a fresh Soldier2 facing
			// 1, and the type picks the world action.
			Soldier2 boss = (Soldier2) cmd.units.elementAt(BattleScreen.randomIn(0, cmd.units.size()));
			Soldier2 inst = new Soldier2(cmd.world);
			inst.facing = 1;
			inst.configure(1, boss.unitType, boss.level, 0f, 0f);
			switch (inst.unitType) {
			case 1:
			case 3:
			case 5:
			case 7:
			case 11:
			case 13:
				cmd.world.launchVolley(inst.unitType, inst.level, inst.facing, 1);
				break;
			case 2:
			case 14:
			case 16:
			case 17:
			case 18:
				int cost;
				switch (inst.unitType) {
				case 2:
				case 14:
				case 16:
				case 17:
					cost = 1;
					break;
				case 18:
					cost = 2;
					break;
				default:
					cmd.active = false;
					break facingSwitch;
				}
				cmd.active = true;
				if (cmd.active) {
					switch (inst.unitType) {
					case 2:
						cmd.world.setCursorLane(3);
						break;
					case 14:
						cmd.world.setCursorLane(11);
						break;
					case 16:
						cmd.world.setCursorLane(13);
						break;
					case 17:
						cmd.world.setCursorLane(1);
						break;
					case 18:
						cmd.world.setCursorLane(5);
						break;
					default:
						break facingSwitch;
					}
				}
				cmd.pendingAction = inst.unitType;
				cmd.actionParam = inst.effectPower;
				cmd.budget = inst.attackRate;
				cmd.actionCost = Math.min(cost, cmd.budget);
				cmd.lastSpecialTime = cmd.world.currentGameTime();
				cmd.runPending(true);
				break;
			case 4:
				cmd.world.tryDeploySoldierRow(inst.unitType, inst.level, inst.facing);
				break;
			case 6:
				cmd.world.launchVolley(inst.unitType, inst.level, inst.facing, 2);
				break;
			case 8:
				cmd.world.spawnRowFor(inst);
				break;
			case 9:
			case 10:
				cmd.world.launchSpray(inst.unitType, inst.level, inst.facing);
				break;
			case 12:
				cmd.world.launchHeavy(inst);
				break;
			case 15:
				cmd.world.launchBurst(inst);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		this.showDamage();
		return false;
	}
}
