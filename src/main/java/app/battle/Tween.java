/*
 * Animates a thrown item. start aims it column*40 right of the source and at the lane y for the
 * source y. Each update moves x and y toward that target at separate speeds, lowers speedY by
 * decay, and reduces progress by a shrinking stretch. The tween sets state 7 once both coordinates
 * equal the target.
 */
package app.battle;

import com.veltaTra.BattleScreen;
import com.veltaTra.GameData;

public final class Tween implements GameData {

	private BattleScreen game;

	public int kind;
	public int column;
	public int level;
	public int state;

	private float speedX;
	private float speedY;
	public float progress;
	private float stretch;
	public float x;
	public float y;
	private float targetX;
	private float targetY;
	private float decay;
	private float scale;

	public Tween(BattleScreen game) {
		this.game = game;
	}

	public final void update() {
		// 結束
		if (this.x == this.targetX && this.y == this.targetY) {
			this.state = 7;
			return;
		}
		this.progress -= this.stretch;
		// stretch eases toward 0 by 0.05 per update; for example, column 2 gives stretch 30, so
		// progress falls by 30, then 29.95, and so on.
		this.stretch = BattleScreen.approach(this.stretch, 0f, 0.05f);
		this.x = BattleScreen.approach(this.x, this.targetX, this.speedX);
		this.y = BattleScreen.approach(this.y, this.targetY, this.speedY);
		this.speedY -= this.decay;
		if (this.y == this.targetY) {
			this.scale -= 0.1f;
		}
	}

	public final void start(int level, float sourceX, float sourceY, int kind) {
		this.level = level;
		this.x = sourceX;
		this.y = sourceY;
		this.kind = kind;
		this.progress = 0f;
		// column is not set here, so it must be assigned before start, because both targetX and
		// stretch read it.
		this.targetX = this.x + this.column * 40;
		this.targetY = BattleScreen.laneYFromX((int) this.y);
		this.speedX = 0.7f;
		this.speedY = 0.9f;
		this.decay = 0.07f;
		this.scale = 1f;
		this.state = 4;
		this.stretch = this.column * 15;
	}
}
