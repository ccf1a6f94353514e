/*
 * Runs a projectile through its states. start places it at a source point with a fixed hit box,
 * and attach binds it to a sprite-sheet row. update counts arcIndex up to arcTarget in state 6 and
 * then sets state 7; in state 4 it also steps toward its target. The tryHit methods apply
 * lane-checked magic damage, but only while the projectile is live.
 */
package app.battle;

import com.a.a.SpriteSheet;
import com.veltaTra.BattleScreen;
import java.util.Vector;

public final class Projectile extends Projectile2 {

	private BattleScreen game;

	public SpriteSheet target;

	public boolean piercing;
	public boolean stuck;

	public Projectile(BattleScreen game) {
		super(game);
		this.game = game;
	}

	/**
	 * Kind 0 is live for its whole flight, while kind 2 is live only on the update where arcIndex
	 * equals 4. State 7 or stuck rules out every kind.
	 */
	private boolean isLive() {
		if (this.state == 7 || this.stuck) {
			return false;
		}
		switch (this.kind) {
			case 0:
				return true;
			case 2:
				if (this.arcIndex == 4) {
					return true;
				}
		}
		return false;
	}

	/**
	 * Only kind 0 is retired by a hit; kind 2 stops being live anyway once arcIndex passes 4.
	 */
	private void deactivate() {
		if (this.state == 7 || this.stuck) {
		} else {
			switch (this.kind) {
				case 0:
					this.state = 7;
			}
		}
	}

	@Override
	public final void update() {
		switch (this.state) {
			case 6:
				// Example: a row of 8 frames gives arcTarget 7, so starting from 0 the eighth
				// update sets state 7.
				if (this.arcIndex >= this.arcTarget) {
					if (this.state != 7) {
						this.state = 7;
					}
					break;
				}
				this.arcIndex++;
				break;
			case 4:
				this.arcIndex++;
				this.stepToward();
		}
	}

	@Override
	public final void start(int kind, float sourceX, float sourceY) {
		this.x = sourceX;
		this.y = sourceY;
		this.kind = kind;
		// The hit box is 40 wide, centred on x, and 40 tall above y.
		this.hitOffsetX = -20;
		this.hitWidth = 40;
		this.hitOffsetY = -40;
		this.hitHeight = 40;
		this.state = 6;
		this.lane = BattleScreen.laneIndexOf(this.y);
		this.angleIndex = BattleScreen.laneCenterIndex(this.x);
		this.stuck = false;
	}

	public final void attach(SpriteSheet target, int index) {
		this.target = target;
		this.direction = index;
		this.arcTarget = target.frameCount(index) - 1;
		this.arcIndex = 0;
		this.state = 6;
	}

	@Override
	public final boolean tryHitUnit(Worker unit) {
		if (!this.isLive()) {
			return false;
		}
		if (unit.isInLane(this.lane) && unit.overlaps(this.hitArea())) {
			unit.takeDamage(BattleScreen.magicDamage(this.sourceType, unit.kind, this.damage));
			this.deactivate();
			return true;
		}
		return false;
	}

	@Override
	public final boolean tryHitList(Vector units) {
		boolean hit = false;
		if (this.isLive()) {
			for (int i = 0; i < units.size(); i++) {
				Soldier unit = (Soldier) units.elementAt(i);
				if (unit.isInLane(this.lane) && unit.overlaps(this.hitArea())) {
					unit.takeDamage(BattleScreen.magicDamage(sourceType, unit.kind, this.damage));
					this.deactivate();
					// A non-piercing projectile stops at the first unit it hits; a piercing one
					// keeps going and damages every overlapping unit in the lane.
					if (!piercing) return true;
					hit = true;
				}
			}
			return hit;
		} else {
			return false;
		}
	}
}
