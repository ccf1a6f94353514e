package app.battle;

import com.veltaTra.BattleScreen;
import com.veltaTra.GameData;

/**
 * **Target** — tappable object: it waits for a tap within 50 px of its
 * position, then plays a short animation and reports itself done. If it is not
 * tapped in time it expires.
 */
public final class Target implements GameData {

	/** Seconds before an untouched target expires. */
	private static byte waitTicks = 10;

	public float posX, posY;

	/** Owning world. */
	private BattleScreen world;

	public int group;

	public int state;

	/** Start time for the expiry check. */
	private long startTime;

	/** Animation frame counter after a tap. */
	public int frame;

	public int variant;

	private int touchId;

	public Target(BattleScreen world) {
		this.world = world;
		this.startTime = world.currentGameTime();
	}

	/** Tick transition and advance the pop animation. */
	public final void tick() {
		switch (state) {
		case 0:
			// The limit is compared against elapsed seconds, so an untapped target expires 10 s
			// after startTime.
			if (world.secondsSince(startTime) > waitTicks)
				state = 7;
			break;
		case 4:
			// After a tap, the pop animation runs 14 ticks before the target reports done.
			if (frame >= 14)
				state = 7;
			else
				frame++;
			break;
		}
	}

	/** Hit test: switch to state 4 and report touchId to the world when tapped inside the bounds. */
	public final void onTouch(float x, float y) {
		// Only a waiting target reacts; the square is 100 px wide, with both bounds exclusive.
		if (state == 0 && x > posX - 50 && x < posX + 50) {
			if (y > posY - 50 && y < posY + 50) {
				state = 4;
				world.collectTarget(touchId);
				// touchId is cleared after being reported, and state 4 blocks any further tap.
				touchId = 0;
			}
		}
	}

	/** True when the target has finished and can be removed. */
	public final boolean isDone() {
		return (state == 7);
	}

}
