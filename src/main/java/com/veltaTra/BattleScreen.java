/*
 * Runs the whole game session, keeping the state of the menu, world map, shop, squad selection and
 * lane battle in this one object. setState is the state machine, and the stepped loaders
 * handleMenuAction, handleSceneChange and handleStateEvent load textures and build sprite sheets
 * in rising step order, each later step relying on the earlier ones. Unit, magic, stage and wave
 * data are read from asset text files split on markup tags into Vectors of String arrays, reached
 * through per-type offset tables. Battles run on gameTime, which accumulateTime advances only
 * while unpaused, and updateTick drives the clock, timed magic, wave bar and enemy spawning.
 * saveProgress writes progress in exactly the order loadCountry reads it back.
 */
package com.veltaTra;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.battle.Commander;
import app.battle.Projectile;
import app.battle.Projectile2;
import app.battle.Soldier;
import app.battle.Soldier2;
import app.battle.Tag;
import app.battle.Tween;
import app.battle.Worker;
import com.a.a.MusicTrack;
import com.a.a.SecretDbHelper;
import com.a.a.SoundPlayer;
import com.a.a.SpriteMesh;
import com.a.a.SpriteSheet;
import com.a.a.SpriteView;
import com.a.a.Texture;
import com.engine.gfx.TextureLoader;
import com.b.a.AssetTextReader;
import com.b.a.RandomUtil;

import java.util.Vector;

// BattleScreen — core battle logic
public final class BattleScreen implements GameData {
	private static boolean debugA = false;
	private static boolean unusedFlag = false;
	private static boolean debugB = false;
	/**
	 * Holds the stuck projectiles made by queueAttack; clearLists leaves it untouched, and it is
	 * only re-created when handleSceneChange builds the battle lists.
	 */
	Vector attackList;
	/**
	 * Emptied by clearLists and set to null when handleMenuAction unloads the battle, so
	 * handleSceneChange must re-create it before use.
	 */
	public Vector touches;
	Vector effectList;
	public Worker leftSide; // Player side castle
	public Worker rightSide; // Enemy side castle
	int deployLane; // Lane used for left side deployments
	/**
	 * Reset to 0 by startLevel.
	 */
	public int laneHighlightFrames;
	int flashIndex; // Effect animation currently shown
	/**
	 * Current frame of that animation; setCursorLane restarts it at 0.
	 */
	int flashFrame;
	int flashMax; // Last frame of the current effect animation
	int endKind; // 17 win, 16 lose
	/**
	 * endTime, endDelay, endX and endDir are set together by startRetreat: the game time the end
	 * began, a 3 second delay, and the X and direction of the castle the camera moves to.
	 */
	long endTime;
	float endDelay;
	float endX;
	int endDir;
	boolean recordEmpty; // true when there is no saved record

	int money; // Global game money
	int skillPoints;
	/**
	 * castleX, castleY, castleZ and castleW are rebuilt by recalcBonuses from item cards plus star
	 * bonuses, and are passed to leftSide.addReward in the order X, Y, Z, W.
	 */
	int castleX;
	int castleY;
	int castleW;
	public Commander commander;
	/**
	 * 480 minus the track length in levelData[18], so it is negative on long tracks; startRetreat
	 * moves the camera here for a win.
	 */
	float minScrollX;
	float scrollX;
	float scrollY;
	float scrollVel;
	boolean flagE;
	boolean flagF;
	boolean scrollRequested; // battle camera still gliding after a drag
	boolean flingFlag; // the battle camera was dragged
	int cursorMode;
	int selectKind;
	int shopFirst;
	int shopLast;
	public int selectedIndex;
	public int selectedId;
	int pendingCost; // money needed for the selected card
	int pendingCount; // points needed for the selected card
	boolean pendingFree; // selected card cannot be bought or upgraded any further
	float dragDistance;
	boolean flagQ;
	boolean flagR;
	float shopX;
	float shopY; // shop list scroll, -270 to 0
	float scrollSpeed;
	boolean scrolling; // shop list still gliding after a drag
	boolean scrollFlag; // the shop list was dragged
	int killCount;
	int lostCount;
	int bonusBase;
	int timeBonus;
	int bonusStep;
	int bonusReward;
	int prevLevel;
	int newLevel;
	int castleZ;
	public int difficulty; // 0 = Normal, 1 = Hard
	int levelId;
	int helpPage;
	int helpPageCount;
	boolean stagePopupOpen;
	int selectedStage;
	/**
	 * Six squad entries read by selectStage, each a zero-based unit id, or -1 when the stage lists
	 * fewer.
	 */
	int[] slotTable;
	int minutes; // remaining time in minutes
	int seconds; // remaining time in seconds
	/**
	 * Stage values from the DES header: 0 map number (1-based), 1-4 values passed to
	 * rightSide.addReward, 5 layout (2 means mirrored), 6 time limit in seconds, 7 setMaxStock
	 * value in mirrored stages, 8 score bonus, 9-11 stages opened by a win, 12-17 three star
	 * reward type/value pairs, 18 track length.
	 */
	int[] levelData;
	int starCount;
	int comboCount;
	boolean timeUp; // true if time is up
	public boolean mirrored;
	int spawnCount;
	boolean waveRunning;
	/**
	 * Set by resetWaveTimer to 20 plus 2 for each unlocked stage that has at least one star.
	 */
	int waveTarget;
	int selectedUnit;
	public boolean blockAdds;
	/**
	 * Unit id of the shop card tapped once in handleSoldierTap, or -1 when no first tap is
	 * pending.
	 */
	int pendingSoldier;
	/**
	 * World map scroll; advanceTower clamps it to -427..0, and loadCountry sets -427 for Hard.
	 */
	float listOffset;
	float listVel;
	float panY;
	float shakeX;
	float shakeY;
	float scaleX;
	public SpriteSheet gameSprite;
	public SpriteSheet balanceSprite;
	public SpriteSheet iconSprite;
	public SpriteSheet arrowSprite;
	public SpriteSheet effectSprite;
	boolean musicOn; // music on
	public int loadProgress;
	public String infoText; // soldier/magic info text
	public SpriteSheet titleSprite;
	public SpriteSheet texiaoSprite;
	/**
	 * Game time at which state 18 was entered.
	 */
	long lastActionTime;
	/**
	 * Zero-based index of the loaded battle map; its texture slot is 17 + mapIndex, which
	 * handleStateEvent releases when the next level uses another map.
	 */
	int mapIndex;
	private float mapScroll;
	/**
	 * Unit tables: unitNames holds each type's header array, unitOffsets the index of its first
	 * row in unitStats, and unitStats every level row of all types back to back. The magic tables
	 * below use the same layout.
	 */
	private Vector unitNames;
	private Vector unitOffsets;
	private Vector unitStats;
	private Vector magicNames;
	private Vector magicOffsets;
	private Vector magicStats;
	private Vector waveScripts; // Bash script waves for the enemy team
	private boolean flagY;
	boolean cooldownOn;
	boolean flagB;
	boolean minimapHidden; // minimap hidden
	int cursorX;
	public int cursorY;
	int shakeFrames;
	int hudLeft;
	int hudRight;
	boolean hudShifted;
	boolean stopped;
	long stopTime;
	float stopScale;
	SpriteMesh mesh;
	Texture[] textures;
	SpriteSheet[][] soldierSprites;
	SpriteSheet hitSprite;
	SpriteSheet mapSprite;
	SpriteSheet selectSprite;
	SpriteSheet shopIcon;
	SpriteSheet menuSprite;
	SpriteSheet castleSprite;
	SpriteSheet towerSprite;
	SpriteSheet bulletSprite;
	SpriteSheet worldMapSprite;
	public SpriteSheet shopSprite;
	public SpriteSheet chooseSprite;
	public SpriteSheet unusedSprite;
	/**
	 * Timed magic state set by tryDeploySoldier: rushStep is the seconds between applications,
	 * rushLeft the seconds still to run, and rushStart the game time of the last application.
	 */
	private float rushStep;
	private float rushLeft;
	private long rushStart;
	private long waveLastTick;
	/**
	 * Wave bar: waveInterval is the seconds between increments and waveProgress the current fill,
	 * capped at waveTarget.
	 */
	private float waveInterval;
	private float waveProgress;
	private float trackLength;
	private long cooldownStart;
	private Tag pendingTask;
	/**
	 * bonusHp, bonusDef, bonusCost and bonusGold grow from star rewards and are saved;
	 * bonusAttack, bonusSpeed and bonusRange come from item cards 24, 22 and 23 and scale the win
	 * reward, the wave bar increment and the wave bar interval.
	 */
	private int bonusAttack;
	private int bonusSpeed;
	private int bonusRange;
	private int bonusHp;
	private int bonusDef;
	private int bonusCost;
	private int bonusGold;
	/**
	 * Part of the stage script name; selectStage sets it to 1.
	 */
	private int stage;
	private boolean timerOn;
	private long timerLast;
	private boolean waveBusy;
	/**
	 * waveCount is the number of wave scripts and waveIndex the one in use; updateTick wraps
	 * waveIndex back to 0 after the last.
	 */
	private int waveCount;
	private int waveIndex;
	/**
	 * Header fields of the current wave script, set by loadWaveEntry; spawnPause is passed to
	 * spawned enemies as their level.
	 */
	private int spawnRule;
	private int spawnPause;
	private float spawnDelay;
	private long lastSpawn;
	/**
	 * One String array per wave entry: field 0 unit id, 1 spawn chance in percent, 3 delay in ms
	 * before the next spawn, 4 lane mode.
	 */
	private Vector waveEntries;
	/**
	 * When set, the commander plays the wave instead of the random entry spawner in updateTick.
	 */
	private boolean autoWave;
	private int spawnPercent;
	private int spawnLimit;
	private float spawnWindow;
	private long spawnStart;
	private boolean rushing;
	private int rushKind;
	private float rushValue;
	/**
	 * Background track; replaced on each menu load and each battle map load.
	 */
	MusicTrack musicFx;
	/**
	 * State before the last switch that setState recorded; case 15 returns without touching it.
	 */
	int previousState;
	public int tally;
	public int extraCount;
	int selectedOffer = -1; // highlighted purchase offer 0-3, -1 none
	int backState; // 1 while the back button of the purchase screen is pressed
	int pendingPurchase = -1; // offer whose billing request was sent
	boolean loadPending;
	float splashTimer;
	int menuButton;
	boolean flagL;
	boolean flagM;
	boolean flagP;
	boolean optionsBackHeld; // back button of the options screen held
	boolean fromMap; // help was opened from elsewhere than the main menu
	boolean pressed;
	boolean holding;
	boolean loggedIn; // nothing sets loggedIn, so stages from 99 on stay closed
	boolean hintVisible;
	int goldGain;
	int expGain;
	SpriteSheet loadingSprite;
	SpriteSheet boardSprite;
	Vector soldierCards; // Shop soldier cards (ids 1-18)
	Vector itemCards; // Shop item cards (ids 19-24)
	Vector shopSlots;
	Vector queueIcons;
	public Vector queueSlots; // Chosen soldiers, at most 6
	public Vector leftUnits; // Player units on the field
	public Vector rightUnits; // Enemy units on the field
	Vector mapStages; // World map stages
	Vector magicShots;
	Vector shots;
	public boolean loadFailed = false;
	private boolean firstLoad = true;
	private float speedScale = 1.0F;
	/**
	 * Loader mode set by startLoading.
	 */
	public int mode = 0;
	private boolean spritesLoaded = false;
	public boolean gameOverFlag = false;
	public boolean paused = false;
	/**
	 * Current state id; setState moves it.
	 */
	int state = 0;
	public GameView host;
	public GameMidlet midlet;
	public SecretDbHelper saveStore;
	private long gameTime; // game time in milliseconds, stopped while paused
	private long realTimeBase; // System.currentTimeMillis() at the last update
	/**
	 * Plays the soundEffects list through playSound, while soundPlayer plays menuSounds through
	 * playCue; both stay silent while soundOn is false.
	 */
	public SoundPlayer musicPlayer;
	private SoundPlayer soundPlayer;
	boolean soundOn;

	public BattleScreen(GameView host) {
		this.host = host;
		this.midlet = this.host.activity;
		this.saveStore = new SecretDbHelper(this.midlet);

		this.paused = false;
		this.gameTime = 0L;
		// Starting the base now means the first accumulateTime adds only the time since
		// construction.
		this.realTimeBase = System.currentTimeMillis();

		this.musicPlayer = new SoundPlayer(this.midlet, soundEffects);
		this.soundPlayer = new SoundPlayer(this.midlet, menuSounds);
		this.soundOn = true;
	}

	/** Resets real-time accumulator; call at the pause→run transition. */
	private void resetRealTime() {
		// Without moving the base, the next accumulateTime would add the whole paused period to
		// gameTime.
		realTimeBase = System.currentTimeMillis();
		paused = false;
	}

	/**
	 * Moves {@code current} toward {@code target} by at most {@code maxDelta},
	 * clamping to {@code target} once reached.
	 */
	public static float approach(float current, float target, float maxDelta) {
		// Example: approach(10, 3, -4) takes the step 4 from the absolute value and returns max(6,
		// 3) = 6; approach(5, 7, 4) returns 7 rather than overshooting to 9.
		float step = Math.abs(maxDelta);
		return current > target ? Math.max(current - step, target) : current < target ? Math.min(step + current, target) : current;
	}

	/** Returns the frame value at {@code frameIndex} of a sprite group, or {@code -1} if out of range. */
	static int spriteOffsetX(SpriteSheet sheet, int group, int frameIndex) {
		// A frame index at or past the group's strip count returns -1 instead of reading the
		// sheet, so layouts get -1 for slots past the last frame.
		return frameIndex < sheet.stripCount(group) ? sheet.getOffsetX(group, frameIndex) : -1;
	}

	/**
	 * Kinds 1, 3, 4 and 5 use fixed effectSprite groups, kind 6 a random texiaoSprite group with
	 * five times the arc, and any other kind the effectSprite group of the same number. The stage
	 * argument lands in stepCount, so callers pass a side or a damage value there.
	 */
	private Projectile createAttack(int kind, float startX, float startY, int lane, int stage, boolean piercing) {
		Projectile projectile = new Projectile(this);
		projectile.start(kind, startX, startY);
		projectile.stepCount = stage;
		projectile.lane = lane;
		projectile.piercing = piercing;
		switch (kind) {
		case 1:
			projectile.attach(this.effectSprite, 2);
			break;
		case 3:
			projectile.attach(this.effectSprite, 0);
			break;
		case 4:
			projectile.attach(this.effectSprite, 4);
			break;
		case 5:
			projectile.attach(this.effectSprite, 6);
			break;
		case 6:
			projectile.attach(this.texiaoSprite, RandomUtil.randomInt(0, 5));
			// Only the kind 6 shots made by queueAttack get the larger arc.
			projectile.arcTarget *= 5;
			break;
		default:
			projectile.attach(this.effectSprite, kind);
			break;
		}
		return projectile;
	}

	/** Fills all three lanes with rows of magic shots starting at {@code startX}. */
	private void spawnSoldierRow(float startX, float step, int count, int side, int damage) {
		// For each lane, count shots of kind 19 start at startX - max(10, i) * step and fly to
		// about startX + i * step, all toward one target Y per lane. Example: startX 45, step 40,
		// i = 0 starts at 45 - 400 = -355 and ends near 45; i = 12 starts at -435 and ends near
		// 525. A negative step mirrors this for the enemy side.
		for (int lane = 0; lane < 3; lane++) {
			// Each lane gets its own randomInt(-5, 5) jitter around its effect Y, and a second
			// jitter for the target Y.
			float fromY = BattleScreen.laneYPlus(lane) + RandomUtil.randomInt(-5, 5);
			float toY = fromY + RandomUtil.randomInt(-5, 5);
			for (int i = 0; i < count; i++) {
				this.addMagicShot(19, side, lane, startX - Math.max(10, i) * step, fromY,
						i * step + startX + RandomUtil.randomInt(-10, 10), toY,
						RandomUtil.randomInt(-1, 3) + 16, damage);
			}
		}
	}

	/**
	 * Drives the continuous magic effects: periodically applies the effect
	 * of {@link #rushKind} until its duration has run out.
	 */
	private void updateRush(boolean forceFire) {
		// While no timed magic runs, this clears blockAdds on every call, so blockAdds set
		// elsewhere only holds until the next tick.
		if (!this.rushing) {
			this.blockAdds = false;
		} else {
			// Fires once rushStep seconds have passed since the last application, or at once when
			// forced. Each firing subtracts rushStep from rushLeft and restarts the clock, and the
			// magic stops once more time has passed than is left. Example: duration 5 with step 1
			// fires five times about a second apart, leaving rushLeft 0, and the next tick ends
			// it.
			if (secondsSince(this.rushStart) > this.rushStep || forceFire) {
				switch (this.rushKind) {
				case 2:
					this.empowerSide(-1, this.rushStep, this.rushValue / 100.0F);
					break;
				case 14:
					// Kind 14 freezes the enemy units, because freezeOpposingSide acts on the side
					// opposite -1.
					this.freezeOpposingSide(-1);
					break;
				case 16:
					this.shieldSide(-1, this.rushStep);
					break;
				case 17:
					this.hasteSide(-1, this.rushStep, this.rushValue / 100.0F);
					break;
				case 18:
					this.healSide(-1, (int) this.rushValue);
					break;
				// An unknown kind ends the magic, yet the step is still subtracted and the clock
				// restarted below.
				default:
					this.rushing = false;
					break;
				}
				this.rushLeft -= this.rushStep;
				this.rushStart = this.gameTime;
			}
			if (secondsSince(this.rushStart) > this.rushLeft) {
				this.rushing = false;
			}
		}
	}

	/**
	 * The sprite team row is always this.difficulty, whatever the direction; in mirrored stages
	 * the unit is also marked blocked before it is queued.
	 */
	private boolean deployUnit(int unitId, float startX, float startY, int lane, int direction, int level) {
		Soldier unit = this.createUnit(unitId, startX, startY, lane, level, this.difficulty);
		unit.jitter();
		unit.setDirection(direction);
		if (this.mirrored) {
			unit.blocked = true;
		}
		return this.enqueueUnit(unit);
	}

	/** Spawns a unit in {@code lane} at the castle of {@code side} and applies the launch {@code mode}. */
	private boolean spawnSkillUnit(int unitId, int level, int lane, int side, int mode, float offset) {
		// Side 1 uses the enemy castle spawn point and the other sprite team: difficulty 0 gives
		// team 1 and difficulty 1 gives team 0. Mode 1 starts a hit, 2 shifts X by offset, 3 sets
		// unit state 10, 4 sprints and shifts X, and any other mode leaves the unit as created.
		float startX = this.leftSide.spawnX;
		int team = this.difficulty;
		if (side == 1) {
			startX = this.rightSide.spawnX;
			if (this.difficulty == 0) {
				team = 1;
			} else {
				team = 0;
			}
		}
		Soldier unit = this.createUnit(unitId, startX, BattleScreen.laneYPlus(lane), lane, level, team);
		unit.jitter();
		unit.setDirection(side);
		switch (mode) {
		case 1:
			unit.startHit();
			break;
		case 2:
			unit.posX += offset;
			break;
		case 3:
			unit.setState(10);
			break;
		case 4:
			unit.setSprinting(true);
			unit.posX += offset;
			break;
		default:
			break;
		}
		return this.enqueueUnit(unit);
	}

	/**
	 * Inserts a unit into its side's list, sorted by Y position, and adds its
	 * load to the owning castle. Returns {@code false} while adds are blocked
	 * or the side is invalid.
	 */
	private boolean enqueueUnit(Soldier attacker) {
		// Keeps each side's list in ascending posY: the new unit goes before the first unit whose
		// posY is equal or greater. Example: a list with Y 150, 170, 210 and a new Y of 170
		// inserts at index 1. Facing -1 goes to leftUnits and leftSide, facing 1 to rightUnits and
		// rightSide, and any other facing is rejected without adding load.
		int scanIndex = 0;
		boolean result;
		// Nothing is added while blockAdds is set, and the caller gets false.
		if (this.blockAdds) {
			result = false;
		} else {
			switch (attacker.facing) {
			case -1:
				while (scanIndex < this.leftUnits.size()) {
					Soldier ahead = (Soldier) this.leftUnits.elementAt(scanIndex);
					if (attacker.posY <= ahead.posY) {
						this.leftUnits.insertElementAt(attacker, scanIndex);
						this.leftSide.addLoad(attacker.priority);
						return true;
					}
					scanIndex++;
				}
				this.leftUnits.addElement(attacker);
				this.leftSide.addLoad(attacker.priority);
				break;
			case 1:
				while (scanIndex < this.rightUnits.size()) {
					Soldier entry = (Soldier) this.rightUnits.elementAt(scanIndex);
					if (attacker.posY <= entry.posY) {
						this.rightUnits.insertElementAt(attacker, scanIndex);
						this.rightSide.addLoad(attacker.priority);
						return true;
					}
					scanIndex++;
				}
				this.rightUnits.addElement(attacker);
				this.rightSide.addLoad(attacker.priority);
				break;
			default:
				return false;
			}
			result = true;
		}
		return result;
	}

	/**
	 * Reads "DES" + stageId + ".des", so the "/Hard_1/h_3_1" built by setState 12 becomes
	 * "DES/Hard_1/h_3_1.des". The first 19 "<br>" fields before the first "<h>" go into levelData,
	 * which selectStage must have allocated. A missing asset returns false; fewer than 19 fields
	 * or a non-number field throws instead.
	 */
	private boolean loadDesScript(String stageId) {
		boolean parsed = false;
		String rawContent = AssetTextReader.readAssetText((new StringBuilder("DES")).append(stageId).append(".des").toString(), midlet);
		if (rawContent != null) {
			int slot = 0;
			String block[] = AssetTextReader.split(AssetTextReader.split(rawContent, "<h>")[0], "<br>");
			do {
				if (slot >= 19) {
					parsed = true;
					break;
				}
				levelData[slot] = Integer.parseInt(block[slot]);
				slot++;
			} while (true);
		}
		return parsed;
	}

	/** Converts a Y position into a lane index (lanes are 40 px apart starting at Y = 140). */
	public static int laneIndexOf(float laneY) {
		// The cast truncates toward zero, so Y 220 and Y 259 both give 2, and Y 120 gives (120 -
		// 140) / 40 = -0.5, which becomes 0.
		return (int) (((float) (laneY - 140f)) / 40f);
	}

	/** Returns the direction value at {@code frameIndex} of a sprite group, or {@code -1} if out of range. */
	static int spriteOffsetY(SpriteSheet sheet, int group, int frameIndex) {
		return frameIndex < sheet.stripCount(group) ? sheet.getOffsetY(group, frameIndex) : -1;
	}

	/**
	 * Header field 6 of the unit picks its sheet within the team row of soldierSprites; the sheet
	 * and lane are set before init receives the id, level and start position.
	 */
	private Soldier createUnit(int unitId, float startX, float startY, int lane, int level, int team) {
		Soldier unit = new Soldier(this);
		int spriteIndex = this.unitStat(unitId, 6);
		unit.attachSheet(this.soldierSprites[team][spriteIndex]);
		unit.lane = lane;
		unit.init(unitId, level, startX, startY);
		return unit;
	}

	/**
	 * Each "<w>" section is one wave script, and the piece after the final "<w>" is removed, so
	 * waveCount counts only closed sections. Loading starts again from the first wave.
	 */
	private boolean loadBashScript(String stageId) {
		boolean parsed = false;
		String rawContent = AssetTextReader.readAssetText((new StringBuilder("Bash")).append(stageId).append(".bash").toString(), midlet);
		if (rawContent != null) {
			String sections[] = AssetTextReader.split(rawContent, "<w>");
			waveScripts.removeAllElements();
			for (int i = 0; i < sections.length; i++) { waveScripts.addElement(sections[i]); }
			waveScripts.remove(waveScripts.lastElement());
			waveCount = waveScripts.size();
			waveIndex = 0;
			waveBusy = false;
			parsed = true;
		}
		return parsed;
	}

	/**
	 * Example: Y 180 gives (180 - 40) / 40 = 3.5, truncated to 3; Y 140 gives 2.
	 */
	public static int laneCenterIndex(float laneY) {
		return (int) (((float) (laneY - 40f)) / 40f);
	}

	/**
	 * infoText is set before message 1 is posted to the activity handler, so any handler reading
	 * it sees the new text.
	 */
	private void setInfo(String info) {
		this.infoText = info;
		this.midlet.handler.sendEmptyMessage(1);
	}

	public static int randomIn(int lo, int hi) {	return RandomUtil.randomInt(lo, hi);	}

	/** Gives a map stage {@code stars} stars and grants the rewards of every newly earned star. */
	private boolean advanceScript(int ownerIndex, int stars) {
		// Only stage ids 1 to 25 count. Each star above the old count pays the reward pair at
		// levelData[12 + 2 * (star - 1)] and the next index. Example: going from 1 star to 3 pays
		// the pairs at 14/15 and 16/17, adds 2 skill points and stores 3. A count not above the
		// old one changes nothing but still sets prevLevel and newLevel to the old count.
		boolean upgraded;
		if (ownerIndex <= 25 && ownerIndex > 0) {
			Soldier2 tower = (Soldier2) this.mapStages.elementAt(ownerIndex - 1);
			int oldStars = tower.level;
			this.prevLevel = oldStars;
			this.newLevel = oldStars;
			if (oldStars < stars) {
				for (int star = 1; star <= stars; star++) {
					if (oldStars < star) {
						int index = (star - 1) * 2;
						int rewardType = this.levelData[index + 12];
						int rewardValue = this.levelData[index + 13];
						// Type 1 pays money at once, types 2 to 5 raise the saved castle bonuses,
						// 6 adds skill points, and any other type pays nothing.
						switch (rewardType) {
						case 1:
							this.addMoney(rewardValue);
							break;
						case 2:
							this.bonusHp = rewardValue + this.bonusHp;
							break;
						case 3:
							this.bonusDef = rewardValue + this.bonusDef;
							break;
						case 4:
							this.bonusCost = rewardValue + this.bonusCost;
							break;
						case 5:
							this.bonusGold = rewardValue + this.bonusGold;
							break;
						case 6:
							this.skillPoints = rewardValue + this.skillPoints;
							break;
						default:
							break;
						}
					}
				}
				this.skillPoints += stars - tower.level;
				tower.level = stars;
				this.newLevel = stars;
				return true;
			}
			upgraded = false;
		} else {
			upgraded = false;
		}
		return upgraded;
	}

	/**
	 * Reads the GameData cost table at [level - 1][spriteIndex - 1], both 1-based, as a
	 * percentage. Example: a table value of 250 with multiplier 4 gives 2.5 * 4 = 10.
	 */
	public static int magicDamage(int level, int spriteIndex, int multiplier) {
		return (int) (((float) ((float) unitCosts[level-1][spriteIndex - 1] / 100f)) * multiplier);
	}

	/**
	 * The 1-based type is shifted to 0-based before the range check; the name is field 9 of the
	 * magic row at the type's offset plus rowIndex, or "Null" for an unknown type.
	 */
	private String magicNameOf(int colIndex, int rowIndex) {
		String name = "Null";
		colIndex = colIndex - 1;
		if (colIndex >= 0 && this.magicOffsets.size() > colIndex) {
			int offset = ((Integer) this.magicOffsets.elementAt(colIndex)).intValue();
			name = ((String[])this.magicStats.elementAt(offset + rowIndex))[9];
		}
		return name;
	}

	/**
	 * Deploys an enemy unit. {@code unitId == -1} picks a random unit;
	 * {@code lane == -1} picks a random lane other than 0.
	 */
	private void playWave(int unitId, int level, int lane) {
		// A unitId of -1 draws a random id from randomInt(0, 19); a lane of -1 is redrawn until it
		// is not 0. The unit is deployed at the enemy spawn point facing 1.
		int pos = unitId == -1 ? RandomUtil.randomInt(0, 19) : unitId;
		if (lane == -1) {
			do {
				lane = RandomUtil.randomInt(0, 3);
			} while (lane == 0);
		}
		this.deployUnit(pos, this.rightSide.spawnX, BattleScreen.laneYPlus(lane), lane, 1, level);
	}

	/**
	 * Clears the lists first so nothing from the last battle survives, and runs recalcBonuses
	 * before leftSide.addReward so the player castle gets the current item values.
	 */
	private void startLevel() {
		resetRealTime();
		this.gameOverFlag = false;
		this.clearPendingTask();
		this.clearLists();
		rushing = false;
		blockAdds = false;
		starCount = 0;
		comboCount = 0;
		killCount = 0;
		lostCount = 0;
		scrollX = 0.0F;
		scrollY = 0.0F;
		// Example: a track value of 1000 in levelData[18] gives minScrollX -520, trackLength 995 and
		// scaleX 6.5.
		minScrollX = 480 - levelData[18];
		trackLength = levelData[18] - 5;
		scaleX = trackLength / 153.0F;
		deployLane = 0;
		laneHighlightFrames = 0;
		// Mirrored stages put the castles 20 px outside both track ends and pass -500 as their
		// last init argument.
		mirrored = levelData[5] == 2;
		int rightStart = (int) trackLength;
		int leftStart;
		float startOffset;
		if (mirrored) {
			leftStart = -20;
			rightStart = levelData[18] + 20;
			startOffset = -500.0F;
		} else {
			startOffset = 0.0F;
			leftStart = 45;
		}
		this.leftSide.attachSheet(this.castleSprite);
		// init receives the castle's own unitType and level, so the castle type chosen by
		// loadCountry is kept.
		this.leftSide.init(this.leftSide.unitType, this.leftSide.level, leftStart, startOffset);
		this.rightSide.attachSheet(this.castleSprite);
		this.rightSide.init(this.rightSide.unitType, this.rightSide.level, rightStart, startOffset);
		// The enemy castle gets its four values from levelData[1] to levelData[4].
		this.rightSide.addReward(levelData[1], levelData[2], levelData[3], levelData[4]);
		this.recalcBonuses();
		this.leftSide.addReward(this.castleX, this.castleY, this.castleZ, this.castleW);
		if (mirrored) {
			// In mirrored stages both castles get the levelData[7] limit, and their spawn points
			// sit 10 px outside their gates.
			this.leftSide.setMaxStock(levelData[7]);
			this.leftSide.gateX = leftStart;
			this.leftSide.spawnX = this.leftSide.gateX - 10.0F;
			this.rightSide.setMaxStock(levelData[7]);
			this.rightSide.gateX = rightStart;
			this.rightSide.spawnX = this.rightSide.gateX + 10.0F;
		} else {
			// Otherwise the gates are the spawn points chosen by init, truncated to int.
			this.leftSide.gateX = (int) this.leftSide.spawnX;
			this.rightSide.gateX = (int) this.rightSide.spawnX;
		}
		timeUp = false;
		timerOn = true;
		if (timerOn) {
			// Example: levelData[6] = 150 gives 2 minutes 30 seconds.
			this.minutes = levelData[6] / 60;
			this.seconds = levelData[6] % 60;
			this.timerLast = this.gameTime;
		}
		// Loads the first wave; waveIndex was set to 0 when the Bash script loaded.
		loadWaveEntry();
		int i = 0;
		int col = 1;
		// Squad card i is placed at gameSprite group 0 frame i + 1, 250 px below that frame's
		// offset, and its speed scale is multiplied by the item 21 factor.
		while (i < this.queueSlots.size()) {
			Soldier2 card = (Soldier2) this.queueSlots.elementAt(i);
			int slotX = BattleScreen.spriteOffsetX(this.gameSprite, 0, col);
			int slotY = BattleScreen.spriteOffsetY(this.gameSprite, 0, col) + 250;
			card.attachSheet(this.gameSprite);
			card.configure(0, card.unitType, card.level, slotX, slotY);
			card.speedScale *= this.speedScale;
			i++;
			col++;
		}
		// Frame 0 of the same group is the spot shared by every queue icon.
		this.cursorX = BattleScreen.spriteOffsetX(this.gameSprite, 0, 0);
		this.cursorY = BattleScreen.spriteOffsetY(this.gameSprite, 0, 0) + 250;
		for (i = 0; i < this.queueIcons.size(); i++) {
			Soldier2 card = (Soldier2) this.queueIcons.elementAt(i);
			card.attachSheet(this.gameSprite);
			card.configure(1, card.unitType, card.level, this.cursorX, this.cursorY);
		}
		this.resetWaveTimer();
		// -1 means no shake; setCursorLane(-1) leaves no effect animation running, with flashMax
		// 0.
		this.shakeFrames = -1;
		this.selectedUnit = -1;
		this.setCursorLane(-1);
	}

	/** Clears all battle unit, projectile and effect lists. */
	private void clearLists() {
		// Only leftUnits is tested because handleSceneChange creates all these lists together and
		// handleMenuAction sets them to null together.
		if (this.leftUnits != null) {
			this.leftUnits.removeAllElements();
			this.rightUnits.removeAllElements();
			this.magicShots.removeAllElements();
			this.shots.removeAllElements();
			this.touches.removeAllElements();
			this.effectList.removeAllElements();
		}
	}

	/** Loads the country start data and, if a record exists, the saved progress. */
	private void loadCountry() {
		// Rebuilds cards and stages from the Country file for the current difficulty, then
		// overwrites them from the saved record unless recordEmpty is set.
		int localIndexA = 0;
		money = 0;
		skillPoints = 0;
		castleX = 0;
		castleY = 0;
		castleW = 0;
		bonusAttack = 0;
		castleZ = 0;
		bonusSpeed = 0;
		bonusRange = 0;
		bonusHp = 0;
		bonusDef = 0;
		bonusCost = 0;
		bonusGold = 0;
		// Field order of the file: 0 right castle type, 1 starting money, 2 and 3 the first two
		// soldiers, 4 left castle type. The file name uses difficulty + 1.
		String fields[] = AssetTextReader.split(AssetTextReader.split(AssetTextReader.readAssetText("Country/i" + (this.difficulty + 1) + ".jik", midlet), "<h>")[0], "<br>");
		money = Integer.parseInt(fields[1]);
		int leftCastle = Integer.parseInt(fields[4]);
		int rightCastle = Integer.parseInt(fields[0]);
		int firstSoldier = Integer.parseInt(fields[2]);
		int secondSoldier = Integer.parseInt(fields[3]);
		// buildLanes must run before unlockSoldier, which indexes soldierCards, and loadMapStages
		// before advanceTower(1), which opens stage 1.
		this.buildLanes();
		this.unlockSoldier(firstSoldier);
		this.unlockSoldier(secondSoldier);
		this.loadMapStages();
		this.advanceTower(1);
		// This runs after advanceTower, so it replaces the scroll advanceTower computed.
		if (difficulty == 1) { this.listOffset = -427f; }
		else { this.listOffset = 0f; }

		this.leftSide = new Worker(this);
		this.leftSide.setDirection(-1);
		this.rightSide = new Worker(this);
		this.rightSide.setDirection(1);
		this.leftSide.attachSheet(this.castleSprite);
		this.leftSide.init(leftCastle, 0, 45F, 0F);
		this.rightSide.attachSheet(this.castleSprite);
		// trackLength still holds the value from the last startLevel, or 0 before any battle;
		// startLevel places the castle again.
		this.rightSide.init(rightCastle, 0, this.trackLength, 0F);
		flagY = false;

		String tempSaveData = saveStore.packedData;
		// popNextInt consumes packedData from the front, so the string is kept in tempSaveData and
		// put back at the end for the next reader.
		if (!this.recordEmpty) {
			// first value: 0 = sound on, 1 = sound off
			if (this.saveStore.popNextInt() == 1) { this.soundOn = false; this.musicOn = false; }
			else { this.soundOn = true; this.musicOn = true; }

			this.difficulty = this.saveStore.popNextInt();
			this.money = this.saveStore.popNextInt();
			this.skillPoints = this.saveStore.popNextInt();
			this.bonusHp = this.saveStore.popNextInt();
			this.bonusDef = this.saveStore.popNextInt();
			this.bonusCost = this.saveStore.popNextInt();
			this.bonusGold = this.saveStore.popNextInt();

			// Five values per soldier card: type, "0" calls unlock, "1" calls unlockRank, level,
			// and phase; configure restores the level.
			for (int i = 0; i < this.soldierCards.size(); i++) {
				Soldier2 card = (Soldier2) this.soldierCards.elementAt(i);
				card.unitType = this.saveStore.popNextInt();
				if (this.saveStore.popNextInt() == 0) { card.unlock(); }
				if (this.saveStore.popNextInt() == 1) { card.unlockRank(); }
				card.configure(0, card.unitType, this.saveStore.popNextInt(), 0F, 0F);
				card.phase = this.saveStore.popNextInt();
			}

			// Item cards store the same values except phase.
			for (int i = 0; i < this.itemCards.size(); i++) {
				Soldier2 card = (Soldier2) this.itemCards.elementAt(i);
				card.unitType = this.saveStore.popNextInt();
				if (this.saveStore.popNextInt() == 0) { card.unlock(); }
				if (this.saveStore.popNextInt() == 1) { card.unlockRank(); }
				card.configure(1, card.unitType, this.saveStore.popNextInt(), 0F, 0F);
			}

			// Three values per stage: type, "1" calls unlockRank, and star count.
			for (; localIndexA < this.mapStages.size(); localIndexA++) {
				Soldier2 node = (Soldier2) this.mapStages.elementAt(localIndexA);
				node.unitType = this.saveStore.popNextInt();
				if (this.saveStore.popNextInt() == 1) { node.unlockRank(); }
				node.level = this.saveStore.popNextInt();
			}

			// Castle values are recomputed from the restored cards and star bonuses.
			this.recalcBonuses();
			this.saveStore.packedData = tempSaveData;
		}
	}

	/** Loads the soldier definition files. */
	private void loadSoldierData() {
		// Files h0 to h20 are tried and a missing file is skipped without a placeholder, so a
		// type's position in the tables equals its file number only while every lower file exists.
		// Section 0 is the "<br>" header and section 1 holds "<L>"-separated level rows.
		unitNames = new Vector<>();
		unitOffsets = new Vector<>();
		unitStats = new Vector<>();
		for (int i = 0; i < 21; i++) {
			String content = AssetTextReader.readAssetText(("Soldier/h" + i + ".orz"), midlet);
			if (content != null) {
				String sections[] = AssetTextReader.split(content, "<h>");
				String header[] = AssetTextReader.split(sections[0], "<br>");
				unitNames.addElement(header);
				String unitStatsA[] = AssetTextReader.split(sections[1], "<L>");
				// Soldier stat data starting index
				unitOffsets.addElement(new Integer(unitStats.size()));
				for (int j = 0; j < unitStatsA.length; j++) {
					String statRow[] = AssetTextReader.split(unitStatsA[j], "<br>");
					unitStats.addElement(statRow);
				}
			}
		}
	}

	/** Parses the current wave script and configures the spawn parameters and the {@link #commander}. */
	private boolean loadWaveEntry() {
		// Header fields: 0 spawn rule, 1 percent, 2 limit, 3 delay in ms, 4 spawned level, 5
		// window in ms, 6 commander flag, 7 commander difficulty. Example: header[3] = "1500"
		// gives spawnDelay 1.5 seconds. Returns false when waveIndex is past the loaded scripts,
		// leaving the old settings.
		boolean loaded = false;
		if (this.waveScripts.size() > this.waveIndex) {
			String content = (String) this.waveScripts.elementAt(this.waveIndex);
			String sections[] = AssetTextReader.split(content, "<h>");
			String header[] = AssetTextReader.split(sections[0], "<br>");
			if (Integer.parseInt(header[6]) == 0) { autoWave = false; } else { autoWave = true; }
			this.commander.setEnabled(autoWave);
			this.commander.setDifficulty(Integer.parseInt(header[7]));

			spawnRule = Integer.parseInt(header[0]);
			spawnCount = 0;
			this.spawnLimit = Integer.parseInt(header[2]);
			this.spawnPercent = Integer.parseInt(header[1]);
			spawnWindow = Float.parseFloat(header[5]) / 1000f;
			spawnStart = this.gameTime;
			this.spawnPause = Integer.parseInt(header[4]);
			spawnDelay = Float.parseFloat(header[3]) / 1000f;
			lastSpawn = this.gameTime;
			this.waveEntries.removeAllElements();
			String waveArray[] = AssetTextReader.split(sections[1], "<r>");
			// The piece after the last "<r>" is not an entry, so it is dropped.
			int waveArrayLen = waveArray.length - 1;
			for (int i = 0; i < waveArrayLen; i++) {
				String soldierWaveA[] = AssetTextReader.split(waveArray[i], "<br>");
				this.waveEntries.addElement((Object)soldierWaveA);
			}
			// The commander gets the entries only when it drives the wave.
			if (this.autoWave) { this.commander.loadUnits(this.waveEntries); }
			loaded = true;
		}
		return loaded;
	}

	/**
	 * Returns the raw Y coordinate of {@code laneIndex} without any extra offset.
	 * Lanes are spaced 40 px apart starting at Y = 140.
	 */
	public static int laneY(int laneIndex) {
		// Example: lane 2 gives 2 * 40 + 140 = 220.
		return (int) ((laneIndex * 40) + 140);
	}

	/** Evaluates whether the spawn condition of the current {@link #spawnRule} is met. */
	private boolean spawnConditionMet() {
		boolean condition;
		// Rule 2 holds while fewer than spawnLimit units spawned, rule 3 while the player castle
		// health is above spawnPercent (ratio 0.6 against 50 gives 60 > 50), rule 4 the same for
		// the enemy castle, rule 5 until spawnWindow seconds have passed; any other rule returns
		// autoWave.
		switch (spawnRule) {
		case 2: condition = this.spawnCount < this.spawnLimit; break;
		case 3: condition = this.leftSide.healthRatio() * 100f > this.spawnPercent; break;
		case 4: condition = this.rightSide.healthRatio() * 100f > this.spawnPercent; break;
		case 5: condition = this.secondsSince(this.spawnStart) < this.spawnWindow; break;
		default: condition = autoWave; break;
		}
		return condition;
	}

	/** Returns the effect Y for {@code laneIndex} offset by +30. */
	public static int laneYPlus(int laneIndex) {
		// Example: lane 0 gives 170.
		return BattleScreen.laneY(laneIndex) + 30;
	}

	/** Picks a random entry from {@link #waveEntries} weighted by its spawn chance and spawns it. */
	private boolean spawnNextEntry() {
		// Keeps drawing random entries: a chance of 0 removes the entry, a roll of randomInt(0,
		// 100) not below the chance draws again, and an accepted entry spawns. It returns false
		// only once every entry is removed. Example: chance 30 accepts rolls under 30.
		while (waveEntries.size() > 0) {
			int entryIndex = RandomUtil.randomInt(0, waveEntries.size());
			String selectedUnit[] = (String[]) waveEntries.elementAt(entryIndex);
			String chance = selectedUnit[1];
			if (Integer.parseInt(chance) == 0) {
				waveEntries.removeElementAt(entryIndex);
				continue;
			}
			if (RandomUtil.randomInt(0, 100) >= Integer.parseInt(chance)) {
				continue;
			}
			int soldierIndex = Integer.parseInt(selectedUnit[0]);
			int level = this.spawnPause;
			int laneMode = Integer.parseInt(selectedUnit[4]);
			// Lane mode 0 picks a random lane other than 0, mode 1 any lane from randomInt(0, 3);
			// other modes spawn nothing yet still count as a spawn and set the delay.
			if (laneMode == 0) {
				this.playWave(soldierIndex, level, -1);
			} else if (laneMode == 1) {
				int[] lanes = new int[3];
				lanes[1] = 1;
				lanes[2] = 2;
				this.playWave(soldierIndex, level, lanes[0] = RandomUtil.randomInt(0, 3));
			}
			// The next spawn waits this entry's own delay rather than the wave header's.
			this.spawnDelay = Float.parseFloat(selectedUnit[3]) / 1000f;
			return true;
		}
		return false;
	}

	/** Returns the lane Y (+30) of the lane containing {@code val}. */
	public static int laneYFromX(int val) {
		// Example: 230 falls in lane 2 and gives 250.
		return BattleScreen.laneYPlus(BattleScreen.laneIndexOf((float) val));
	}

	private void clearPendingTask() {
		if (this.pendingTask != null) {
			this.pendingTask = null;
			this.pendingTask = null;
		}
	}

	/** Creates the 25 world map stages. */
	private void loadMapStages() {
		// Stages are made locked with ids 1 to 25 at position 0, 0; setState 10 later places them
		// from the map sprite.
		if (this.mapStages != null) { this.mapStages.removeAllElements(); }
		else { this.mapStages = new Vector<>(); }
		for (int i = 1; i <= 25; i++) {
			Soldier2 node = new Soldier2(this);
			node.attachSheet(this.worldMapSprite);
			node.setDirection(-1);
			node.configure(2, i, 0, 0.0F, 0.0F);
			node.lock();
			this.mapStages.addElement((Object)node);
		}
		this.listOffset = 0.0F;
		this.listVel = 0.0F;
	}

	/** Calculates the end-of-battle score and, for a loss (16) or win (17), pays it out. */
	private void applyTimerBonus(int endReason) {
		// A loss pays max(0, kills - losses). A win adds levelData[8] and 5 per remaining second
		// and, unless time ran out, scales by 1 + (player ratio - enemy ratio) / 2, then by 1 +
		// bonusAttack / 100. Example: 12 kills, 4 losses, bonus 100 and 1:30 left give 8 + 100 +
		// 450 = 558; ratios 1.0 and 0 make 837, and bonusAttack 20 makes 1004.
		int score = Math.max(0, killCount - lostCount);
		int timeScore = (minutes * 60 + seconds) * 5;
		this.bonusBase = score;
		this.timeBonus = 0;
		this.bonusStep = 0;
		if (16 == endReason) {
			this.bonusReward = this.bonusBase;
			addMoney(this.bonusBase);
		} else {
			this.bonusBase = score;
			this.timeBonus = timeScore;
			this.bonusStep = this.levelData[8];
			int totalScore = score + this.levelData[8] + timeScore;
			float reward = (!timeUp ? (int) (totalScore * ((leftSide.healthRatio() - rightSide.healthRatio()) / 2.0F + 1.0F)) : totalScore) * (bonusAttack / 100.0F + 1.0F);
			// Any reason other than 16 fills the score fields, but only 17 pays.
			if (17 == endReason) {
				this.bonusReward = (int) reward;
				addMoney((int) reward);
			}
		}
	}

	/**
	 * Creates the 18 soldier cards and 6 item cards of the shop. The soldier
	 * cards 1, 3, 5, 7, 11 and 13 start unlocked.
	 */
	private void buildLanes() {
		// Cards are rebuilt on each call and all 24 start locked, so recalcBonuses at the end sees
		// no finished items and castle values drop to the star bonuses.
		int itemId = 19;
		if (this.soldierCards == null) {
			this.soldierCards = new Vector<>();
		}
		this.soldierCards.removeAllElements();
		for (int i = 1; i < 19; i++) {
			Soldier2 card = new Soldier2(this);
			card.attachSheet(this.shopSprite);
			card.setDirection(-1);
			card.configure(0, i, 0, 0.0F, 0.0F);
			card.lock();
			this.soldierCards.addElement((Object)card);
		}

		// These six ids get unlockRank; the range check keeps them within the 18 soldier cards.
		int[] indices = new int[] {1, 3, 5, 7, 11, 13};
		for (int i = 0; i < 6; i++) {
			int unitId = indices[i];
			if (unitId < 19 && unitId > 0) {
				((Soldier2) this.soldierCards.elementAt(unitId - 1)).unlockRank();
			}
		}

		if (this.itemCards == null) {
			this.itemCards = new Vector<>();
		}
		this.itemCards.removeAllElements();
		for (; itemId < 25; itemId++) {
			Soldier2 card = new Soldier2(this);
			card.attachSheet(this.shopSprite);
			card.setDirection(-1);
			card.configure(1, itemId, 0, 0.0F, 0.0F);
			card.lock();
			this.itemCards.addElement((Object)card);
		}
		this.recalcBonuses();
	}

	/**
	 * -1 asks the player castle; any other side asks the enemy castle.
	 */
	private boolean laneHasRoom(int side) {
		return side == -1 ? leftSide.hasSpace() : rightSide.hasSpace();
	}

	/** Loads the textures named by the magic data of every shop card. */
	private void loadMagicTextures() {
		// Textures are indexed by card type 1 to 24 and loaded once each through GameView.gl; the
		// path is field 1 of the magic header.
		if (this.textures == null) {
			this.textures = new Texture[25];
		}
		for (int i = 0; i < this.soldierCards.size(); i++) {
			int unitId = ((Soldier2) this.soldierCards.elementAt(i)).unitType;
			if (this.textures[unitId] == null) {
				this.textures[unitId] = new TextureLoader(GameView.gl, this.magicIconPath(unitId), this.midlet).load();
			}
		}
		for (int i = 0; i < this.itemCards.size(); i++) {
			int unitId = ((Soldier2) this.itemCards.elementAt(i)).unitType;
			if (this.textures[unitId] == null) {
				this.textures[unitId] = new TextureLoader(GameView.gl, this.magicIconPath(unitId), this.midlet).load();
			}
		}
	}

	/**
	 * Displays a "not enough resources" warning popup for the given resource type.
	 *
	 * @param resourceType 0 = population, 1 = money, 2 = special points
	 */
	private void showNoResource(int resourceType) {
		switch (resourceType) {
		case 1: this.midlet.showDialog(R.string.No_enough_money); break;
		case 2: this.midlet.showDialog(R.string.No_enough_sp); break;
		case 0: this.midlet.showDialog(R.string.No_enough_human); break;
		// Any other type only clears the pending task.
		default: this.clearPendingTask(); break;
		}
	}

	/** Recomputes the castle bonuses from the owned item cards. */
	private void recalcBonuses() {
		// Cards whose finished flag is set supply maxAmmo and effectPower and others supply 0, so
		// items 19 and 20 reset castleY, castleX and castleZ on each pass. Item 21 changes
		// speedScale only when finished, otherwise the old factor stays. Example: finished item 20
		// with maxAmmo 300 and bonusHp 50 gives castleX 350.
		for (int i = 0; i < this.itemCards.size(); i++) {
			Soldier2 card = (Soldier2) this.itemCards.elementAt(i);
			int value;
			int power;
			if (card.finished) {
				value = card.maxAmmo;
				power = card.effectPower;
			} else {
				power = 0;
				value = 0;
			}
			switch (card.unitType) {
			case 19: this.castleY = value; break;
			case 20: this.castleX = value; castleZ = power; break;
			case 21: if (card.finished) { speedScale = value / 100.0F; } break;
			case 22: bonusSpeed = value; break;
			case 23: bonusRange = value; break;
			case 24: bonusAttack = value; break;
			default: break;
			}
		}
		// The bonuses are applied on top of the item values every time, so the item fields must be
		// reset by the switch above first; no item sets castleW, so it is the bonus alone.
		this.castleX = this.castleX + bonusHp;
		this.castleY = this.castleY + bonusDef;
		castleZ = castleZ + bonusCost;
		castleW = bonusGold;
	}

	/** Scrolls the world map to a stage and unlocks it. */
	private boolean advanceTower(int stageId) {
		boolean released;
		if (stageId <= 25 && stageId > 0) {
			Soldier2 node = (Soldier2) this.mapStages.elementAt(stageId - 1);
			// Scrolls to SpriteView.designHeight / 2 minus the node's X, clamped to -427..0, and
			// returns what unlockRank reports.
			this.listOffset = Math.min(Math.max(SpriteView.designHeight / 2 - node.posX, -427F), 0f);
			released = node.unlockRank();
		} else {
			released = false;
		}
		return released;
	}

	/** Loads the magic definition files. */
	private void loadMagicData() {
		// Files k1 to k24; header field 0 is the row count and the rows are the following "<dr>"
		// sections. Lookups here use the 1-based type minus one.
		this.magicNames = new Vector<>();
		this.magicOffsets = new Vector<>();
		this.magicStats = new Vector<>();
		for (int i = 1; i < 25; i++) {
			String content = AssetTextReader.readAssetText(("Magic/k" + i + ".magic"), midlet);
			String sections[] = AssetTextReader.split(content, "<dr>");
			String header[] = AssetTextReader.split(sections[0], "<br>");
			this.magicNames.addElement((Object)header);
			int recordCount = Integer.parseInt(header[0]);
			this.magicOffsets.addElement((Object)this.magicStats.size());
			for (int i2 = 0; i2 < recordCount; i2++) {
				String statRow[] = AssetTextReader.split(sections[i2 + 1], "<br>");
				this.magicStats.addElement((Object)statRow);
			}
		}
	}

	/**
	 * Only ids 1 to 18 reach a card; others return false.
	 */
	private boolean unlockSoldier(int guyIndex) {
		return (guyIndex < 19 && guyIndex > 0) ? ((Soldier2) this.soldierCards.elementAt(guyIndex - 1)).unlock() : false;
	}

	private void markLoaded() {
		if (this.gameOverFlag == false) {
			this.gameOverFlag = true;
		}
	}

	/** Returns the elapsed game time in seconds since {@code startTime}. */
	public final float secondsSince(long startTime) {
		// Example: 2500 ms of game time gives 2.5.
		return (float)((this.gameTime - startTime)/1000f);
	}

	/** Toggles music on/off and pauses or resumes the track. */
	final void toggleMusic() {
		// The flag flips even when no track exists yet; later loaders check it before playing.
		this.musicOn = !this.musicOn;
		if (this.musicFx != null) {
			if (this.musicOn) {
				this.musicFx.play();
			} else {
				this.musicFx.pause();
			}
		}
	}

	/** Advances the wave-progress bar by {@code amount} if a wave is running. */
	final void addWaveProgress(float amount) {
		if (!this.waveRunning) {
			return;
		}
		// Progress grows only while waveRunning and is clamped at waveTarget; reaching it stops
		// the bar and plays sound 11. Example: target 20, progress 17, adding 5 ends at 20.
		if ((float)(this.waveProgress + amount) < this.waveTarget) {
			this.waveProgress = this.waveProgress + amount;
		} else {
			this.waveProgress = this.waveTarget;
		}
		if ((float)this.waveProgress >= this.waveTarget) {
			this.waveProgress = this.waveTarget;
			this.waveRunning = false;
			this.playSound(11);
		}
	}

	public final void queueAttack(float px, float py, int lane) {
		// Kind 6 with stepCount -1 gives the shot the larger random texiaoSprite arc.
		Projectile attack = this.createAttack(6, px, py, lane, -1, false);
		attack.stuck = true;
		this.attackList.addElement((Object)attack);
		this.playSound(1);
	}

	/** Transitions to {@code newPhase}, running any required one-shot setup. */
	final void setState(int newPhase) {
		// Runs the one-shot setup of the target state, then records the old state and switches.
		// Case 15 sets state 13 directly and returns, and case 4 hands over to startLoading
		// instead of entering state 4 when its texture is absent.
		switch (newPhase) {
			case 0: this.splashTimer = 150f; break;
			// If texture 7 is not loaded, it starts loading instead, and state 4 is not
			// entered.
			case 4: this.menuButton = 1; if (this.host.textures[7] == null) { this.startLoading(1); return; } break;
			// Restarting the real-time base keeps earlier wall-clock time out of gameTime.
			case 5: this.resetRealTime(); this.stopped = false; this.stopTime = this.gameTime; this.stopScale = 1f; break;
			case 8:
				this.loadCountry();
				this.loadMagicTextures();
				break;
			case 9: this.helpPageCount = 4; this.helpPage = 0; this.fromMap = this.state != 4; break;
			case 10:
			{
				this.host.lastTouchX = -100.0F;
				this.host.lastTouchY = -100.0F;
				this.host.downX = -100.0F;
				this.host.downY = -100.0F;
				this.midlet.handler.sendEmptyMessage(2);
				this.stagePopupOpen = false;
				System.out.println("111111111111");
				// Each visit to the map reloads cards and stages from the saved record, or from
				// the country defaults without one, so anything unsaved is replaced.
				this.loadCountry();
				for (int i = 0; i < this.mapStages.size(); i++) {
					Soldier2 node = (Soldier2) this.mapStages.elementAt(i);
					int unitId = node.unitType;
					// Stage nodes take their positions from worldMapSprite group difficulty, at
					// the frame equal to the stage id.
					int spriteFrame = BattleScreen.spriteOffsetX(this.worldMapSprite, 0 + this.difficulty, unitId);
					int spriteDir = BattleScreen.spriteOffsetY(this.worldMapSprite, 0 + this.difficulty, unitId);
					node.attachSheet(this.worldMapSprite);
					node.configure(2, unitId, node.level, spriteFrame, spriteDir);
				}
				this.loadMagicTextures();
				if (musicFx != null) { musicFx.stop(); }
				break;
			}
			case 11:
				this.selectedIndex = -1;
				this.selectedId = -1;
				this.pendingCost = -1;
				this.pendingCount = -1;
				this.cursorMode = 1;
				// Soldier cards take positions from shop sprite group 32 on Normal and 31 on Hard,
				// and ids past the group's strip count sit at 0, 0. Item cards use group 33.
				this.shopFirst = 32;
				this.shopLast = 96;
				if (this.difficulty == 1) { this.shopFirst = 31; this.shopLast = 34; }

				for (int i = 0; i < this.soldierCards.size(); i++) {
					Soldier2 card = (Soldier2) this.soldierCards.elementAt(i);
					int unitId = card.unitType;
					int spriteDir;
					int spriteFrame;
					if (this.shopSprite.stripCount(this.shopFirst) > unitId) {
						spriteFrame = BattleScreen.spriteOffsetX(this.shopSprite, this.shopFirst, unitId);
						spriteDir = BattleScreen.spriteOffsetY(this.shopSprite, this.shopFirst, unitId);
					} else {
						spriteDir = 0;
						spriteFrame = 0;
					}
					card.attachSheet(this.shopSprite);
					card.configure(0, card.unitType, card.level, spriteFrame, spriteDir);
					card.useShopBox();
				}

				for (int i = 0; i < this.itemCards.size(); i++) {
					Soldier2 card = (Soldier2) this.itemCards.elementAt(i);
					int unitId = card.unitType;
					int spriteFrame = BattleScreen.spriteOffsetX(this.shopSprite, 33, unitId);
					int spriteDir = BattleScreen.spriteOffsetY(this.shopSprite, 33, unitId);
					card.attachSheet(this.shopSprite);
					card.configure(1, card.unitType, card.level, spriteFrame, spriteDir);
					card.useShopBox();
					// Every item card gets unlockRank each time the shop opens.
					card.unlockRank();
				}
				break;
			case 12:
			{
				this.queueIcons.removeAllElements();
				this.queueSlots.removeAllElements();
				String scriptName;
				switch (this.difficulty) {
					case 1: scriptName = new StringBuilder("/Hard_1/h_").append(this.levelId).append("_").append(this.stage).toString(); break;
					default: scriptName = new StringBuilder("/Normal_1/n_").append(this.levelId).append("_").append(this.stage).toString(); break;
				}
				// The Bash waves are read only when the DES stage data loaded.
				if (this.loadDesScript(scriptName)) { this.loadBashScript(scriptName); }
				this.shopSlots.removeAllElements();
				int count = 0;
				for (int i = 0; i < this.soldierCards.size(); i++) {
					Soldier2 card = (Soldier2) this.soldierCards.elementAt(i);
					if (card.finished) {
						// Finished soldiers fill a 4-column grid 62 px apart across and 58 px
						// down. Example: the sixth one (count 5) is row 1, column 1 at 85, 76.
						int row = count / 4;
						int col = count % 4;
						Soldier2 slot = new Soldier2(this);
						slot.attachSheet(this.chooseSprite);
						slot.setDirection(-1);
						slot.configure(0, card.unitType, card.level, col * 62 + 23, row * 58 + 18);
						this.shopSlots.addElement(slot);
						count++;
					}
				}
				break;
			}
			case 13:
				this.startLevel();
				break;
			case 14:
				this.accumulateTime();
				// Time up to the pause is added before paused is set, since accumulateTime does
				// nothing while paused.
				this.paused = true;
				if (musicFx != null) {
					musicFx.pause();
				}
				break;
			case 15:
				this.resetRealTime();
				// Resuming returns to battle state 13 without running startLevel again.
				this.state = 13;
				if (musicOn) { musicFx.play(); }
				return;
			case 16:
				this.clearLists();
				this.markLoaded();
				this.applyTimerBonus(16);
				// With 0 stars nothing is granted; the call only sets prevLevel and newLevel.
				this.advanceScript(this.levelId, 0);
				if (timeUp) { this.playSound(10); }
				else { this.playSound(9); }
				this.saveProgress();
				break;
			case 17:
			{
				this.clearLists();
				this.markLoaded();
				// A win opens the stages named in levelData[9] to [11]; ids outside 1 to 25 are
				// ignored.
				this.advanceTower(this.levelData[9]);
				this.advanceTower(this.levelData[10]);
				this.advanceTower(this.levelData[11]);
				applyTimerBonus(17);
				// Full player castle health gives 3 stars, at least half gives 2, anything less 1.
				int stars = leftSide.healthRatio() == 1.0F ? 3 : leftSide.healthRatio() >= 0.5F ? 2 : 1;
				if (timeUp) { this.playSound(10); }
				else { this.playSound(8); }
				this.advanceScript(this.levelId, stars);
				// Stars can raise the castle bonuses, so they are recomputed before saving.
				this.recalcBonuses();
				this.saveProgress();
				break;
			}
			case 18:
				this.lastActionTime = this.gameTime;
				break;
			case 19:
				this.hudLeft = 330;
				this.hudRight = 1150;
				this.hudShifted = false;
				// Opened from anywhere but state 4, hudLeft and hudRight move 70 px, from 330 and
				// 1150 to 400 and 1220.
				if (this.state != 4) {
					this.hudLeft = (int) (this.hudLeft + 70.0F);
					this.hudRight = (int) (this.hudRight + 70.0F);
					this.hudShifted = true;
				}
				break;
			case 23:
				this.midlet.handler.sendEmptyMessage(2);
				break;
			default:
				break;
		}
		this.previousState = this.state;
		this.state = newPhase;
	}

	/** Applies {@link Soldier#setShielded} to every unit of a side ({@code -1} = player side). */
	public final void shieldSide(int side, float duration) {
		int i2 = 0;
		if (side == -1) {
			for (; i2 < this.leftUnits.size(); i2++) {
				((Soldier) this.leftUnits.elementAt(i2)).setShielded(duration);
			}
			return;
		}
		for (; i2 < this.rightUnits.size(); i2++) {
			((Soldier) this.rightUnits.elementAt(i2)).setShielded(duration);
		}
	}

	/** Applies {@link Soldier#setEmpowered} to every unit of a side ({@code -1} = player side). */
	public final void empowerSide(int side, float duration, float damageFactor) {
		int i = 0;
		if (side == -1) {
			for (; i < this.leftUnits.size(); i++) {
				((Soldier) this.leftUnits.elementAt(i)).setEmpowered(duration, damageFactor);
			}
			return;
		}
		for (; i < this.rightUnits.size(); i++) {
			((Soldier) this.rightUnits.elementAt(i)).setEmpowered(duration, damageFactor);
		}
	}

	public final void addFrontAttack(int effectKind, float sourceX, float sourceY, int lane, int damage) {
		// The damage argument is stored as stepCount by createAttack. Kind 1 moves the shot to
		// lane 3, kind 4 picks a random frame, kind 5 plays sound 3.
		Projectile projectile = this.createAttack(effectKind, sourceX, sourceY, lane, damage, false);
		projectile.stuck = true;
		switch (effectKind) {
		case 1:
			projectile.lane = 3;
			break;
		case 4:
			projectile.target.setFrame(RandomUtil.randomInt(0, 6));
			break;
		case 5:
			this.playSound(3);
			break;
		default:
			break;
		}
		this.shots.addElement(projectile);
	}

	public final void addMagicShot(int effectKind, int side, int lane, float startX, float startY, float targetX, float targetY, float speed, int damage) {
		// The side is stored in stepCount and the effect kind in sourceType; moveTo sets the
		// target and lane.
		Projectile2 shot = new Projectile2(this);
		shot.start(1, startX, startY);
		shot.speed = speed;
		shot.sourceType = effectKind;
		shot.damage = damage;
		shot.stepCount = side;
		shot.moveTo(targetX, targetY, lane);
		this.magicShots.addElement(shot);
	}

	/** Shoots a bullet from {@code (startX, startY - 20)} toward {@code targetX}. */
	public final void addAttackEffect(int effectKind, int side, int lane, float startX, float startY, float targetX, float speed, int group, boolean piercing) {
		// The bullet starts 20 px above startY and is aimed at that same raised Y, so it flies
		// level. The side goes into stepCount and the group argument becomes the damage. Kind 13
		// uses bullet group 4, kind 15 uses 12 for side 1 and 8 otherwise, any other kind 2.
		float adjustedY = startY - 20.0F;
		Projectile projectile = this.createAttack(0, startX, adjustedY, lane, side, piercing);
		switch (effectKind) {
		case 13: projectile.attach(this.bulletSprite, 4); break;
		case 15:
			if (side == 1) {
				projectile.attach(this.bulletSprite, 12);
				break;
			}
			projectile.attach(this.bulletSprite, 8);
			break;
		default: projectile.attach(this.bulletSprite, 2); break;
		}
		projectile.sourceType = effectKind;
		projectile.damage = group;
		projectile.speed = speed;
		projectile.aimAt(targetX, adjustedY, lane);
		this.shots.addElement((Object)projectile);
	}

	/**
	 * Handles a tap on a shop soldier card: the first tap shows its info,
	 * a second tap adds it to the deploy queue.
	 */
	public final void handleSoldierTap(Soldier2 shopEntry) {
		// A second tap on the same card adds it if the queue has fewer than 6 entries and lacks
		// that id; either way pendingSoldier returns to -1, so the next tap shows info again.
		// Example: with 2 queued, the card goes to chooseSprite frame 3 and its icon to frame 0.
		if (this.pendingSoldier == shopEntry.unitType) {
			int guyIndex = shopEntry.unitType;
			int level = shopEntry.level;
			boolean accepted = false;
			int slot = this.queueSlots.size();
			if (slot < 6) {
				int check = 0;
				while (check < this.queueSlots.size()) {
					if (((Soldier2) this.queueSlots.elementAt(check)).unitType == guyIndex) {
						break;
					}
					check++;
				}

				if (check >= this.queueSlots.size()) {
					Soldier2 queued = new Soldier2(this);
					queued.attachSheet(this.chooseSprite);
					queued.setDirection(-1);
					slot++;
					queued.configure(0, guyIndex, level,
						BattleScreen.spriteOffsetX(this.chooseSprite, 0, slot),
						BattleScreen.spriteOffsetY(this.chooseSprite, 0, slot) + 250);
					this.queueSlots.addElement(queued);

					Soldier2 icon = new Soldier2(this);
					icon.attachSheet(this.chooseSprite);
					icon.setDirection(-1);
					icon.configure(1, guyIndex, level,
						BattleScreen.spriteOffsetX(this.chooseSprite, 0, 0),
						BattleScreen.spriteOffsetY(this.chooseSprite, 0, 0) + 250);
					this.queueIcons.addElement(icon);
					accepted = true;
				}
			}
			if (accepted) {
				shopEntry.attack();
			}
			this.pendingSoldier = -1;
			return;
		}
		this.pendingSoldier = shopEntry.unitType;
		// A first tap reads Lib/h<id>.info and shows its first two "<br>" fields joined by a
		// newline through handler message 3; without the file no text is shown.
		String content = AssetTextReader.readAssetText(("Lib/h" + this.pendingSoldier + ".info"), midlet);
		if (content != null) {
			String block[] = AssetTextReader.split(content, "<br>");
			this.infoText = new StringBuilder(String.valueOf(block[0])).append("\n").append(block[1]).toString();
			this.midlet.handler.sendEmptyMessage(3);
		}
	}

	/** Deploys a player soldier in {@link #deployLane}'s lane if the castle has room. */
	final boolean tryDeployLeft(int kind, int level) {
		// An active player castle blocks deployment; otherwise header field 19 is the room the
		// unit needs, and lacking it shows the population dialog.
		boolean spawned;
		if (this.leftSide.active) {
			spawned = false;
		} else {
			int power = this.unitStat(kind, 19);
			if (this.leftSide.hasRoom(power)) {
				spawned = this.deployUnit(kind, this.leftSide.spawnX, BattleScreen.laneYPlus(this.deployLane), this.deployLane, -1, level);
			} else {
				this.showNoResource(0);
				spawned = false;
			}
		}
		return spawned;
	}

	/** Deploys an enemy soldier in {@code lane}, behind the frontmost enemy of that lane. */
	public final boolean tryDeployRight(int lane, int unitId, int level) {
		boolean spawned;
		if (this.rightSide.active) {
			spawned = false;
		} else {
			int power = this.unitStat(unitId, 19);
			if (this.rightSide.hasRoom(power)) {
				// The unit starts 40 px past the largest X of enemies in the lane, but never
				// before the spawn point. Example: an enemy at X 1000 with spawnX 950 starts it at
				// 1040; an enemy at 700 leaves it at 950.
				float frontX = 0.0F;
				for (Soldier unit : (Vector<Soldier>) this.rightUnits) {
					if (lane == unit.lane && frontX < unit.posX) { frontX = unit.posX; }
				}
				float startX = Math.max(40.0F + frontX, this.rightSide.spawnX);
				// Enemies use the other sprite team: 1 on Normal, 0 on Hard.
				int team = (this.difficulty == 0) ? 1 : 0;
				Soldier unit = this.createUnit(unitId, startX, BattleScreen.laneYPlus(lane), lane, level, team);
				unit.jitter();
				unit.setDirection(1);
				if (this.mirrored) { unit.blocked = true; }
				else { unit.setTarget(this.rightSide.gateX - 1.0F, unit.posY); }
				return this.enqueueUnit(unit);
			}
			spawned = false;
		}
		return spawned;
	}

	/** Launches {@code count} waves of units in all three lanes and blasts at the castle front. */
	public final boolean launchVolley(int unitId, int level, int side, int count) {
		// Unit X shifts by wave * 40 * side - 30; for the player side (-1), wave 0 is at -30 and
		// wave 1 at -70. After the units, a kind 3 blast hits each lane 5 px before the chosen
		// castle's spawn point.
		this.unitStat(unitId, 19);
		if (this.laneHasRoom(side)) {
			for (int wave = 0; wave < count; wave++) {
				for (int lane = 0; lane < 3; lane++) {
					this.spawnSkillUnit(unitId, level, lane, side, 2, (float) (wave * 40 * side - 30));
				}
			}
			float leftX = this.leftSide.spawnX;
			float castleX = side == 1 ? this.rightSide.spawnX : leftX;
			for (int lane = 0; lane < 3; lane++) {
				this.addFrontAttack(3, castleX - 5.0F, (float) (BattleScreen.laneYPlus(lane)), lane, 0);
			}
			return true;
		}
		return false;
	}

	/** Returns a header field of the given unit, or {@code -1} if the unit is unknown. */
	public final int unitStat(int unitIndex, int field) {
		// Only the upper bound is checked, and the field is parsed from the header strings on
		// every call.
		return this.unitNames.size() > unitIndex
			? Integer.parseInt(((String[])this.unitNames.elementAt(unitIndex))[field])
			: -1;
	}

	/** Returns a stat field of the given unit and level, or {@code -1} if the unit is unknown. */
	public final int unitValue(int typeIndex, int tier, int field) {
		int value;
		if (this.unitOffsets.size() > typeIndex) {
			int offset = ((Integer)this.unitOffsets.elementAt(typeIndex)).intValue();
			// tier is added to the type's offset, so tier 0 is the type's first row.
			value = Integer.parseInt(((String[])this.unitStats.elementAt(offset + tier))[field]);
		} else {
			value = -1;
		}
		return value;
	}

	final void toggleSound() {
		this.soundOn = !this.soundOn;
	}

	public final void startLoading(int loadMode) {
		// The mode and a zero progress are set before message 2 and the switch to state 21.
		this.mode = loadMode;
		this.loadProgress = 0;
		this.midlet.handler.sendEmptyMessage(2);
		setState(21);
	}

	/** Applies {@link Soldier#setHasted} to every unit of a side ({@code -1} = player side). */
	public final void hasteSide(int side, float duration, float speedFactor) {
		int i2 = 0;
		if (side == -1) {
			for (; i2 < this.leftUnits.size(); i2++) {
				((Soldier) this.leftUnits.elementAt(i2)).setHasted(duration, speedFactor);
			}
			return;
		}
		for (; i2 < this.rightUnits.size(); i2++) {
			((Soldier) this.rightUnits.elementAt(i2)).setHasted(duration, speedFactor);
		}
	}

	/** Called by a tapped {@link app.battle.Target}; no line of the game creates one, so no payout is defined. */
	public final void collectTarget(int touchId) {
	}

	/** Adds a blast effect; only types 1–7 exist. */
	public final void dropAt(int effectType, float startX, float startY, int laneIndex, int column) {
		// Types outside 1 to 7 add nothing.
		if (effectType > 0 && effectType <= 7) {
			Tween blast = new Tween(this);
			blast.column = column;
			blast.start(effectType, startX, startY, laneIndex);
			this.effectList.addElement((Object)blast);
		}
	}

	/** Selects a shop card and sets up its price info. */
	final boolean selectShopItem(Soldier2 card) {
		boolean selected;
		// A waiting card that is not type 1 only shows its info and is marked pendingFree; a
		// waiting type 1 card is refused. Otherwise selectKind is 0 for type 1, 1 for kinds 4 and
		// 7, else 2.
		if (card.waiting) {
			if (1 != card.type) {
				this.selectedId = card.unitType;
				this.pendingFree = true;
				this.setInfo(this.magicNameOf(card.unitType, card.level));
				selected = true;
			} else { selected = false; }
		} else {
			this.selectedId = card.unitType;
			if (1 == card.type) { this.selectKind = 0; }
			else {
				int category = card.kind;
				if (category != 4 && category != 7) {
					this.selectKind = 2;
				} else {
					this.selectKind = 1;
				}
			}
			this.pendingCost = 0;
			this.pendingCount = 0;
			this.pendingFree = false;
			// Finished cards cost field 7 of the next level row, or nothing when fully upgraded;
			// others cost damage (type 1) or bonus in money plus upkeep in points. Example: a
			// finished level 2 soldier costs unitValue(id, 3, 7).
			if (card.finished) {
				if (card.isFullyUpgraded()) { this.pendingFree = true; }
				else if (1 == card.type) {
					this.pendingCost = this.magicStat(card.unitType, card.level + 1, 7);
				} else {
					this.pendingCost = this.unitValue(card.unitType, card.level + 1, 7);
				}
			} else {
				if (1 == card.type) { this.pendingCost = card.damage; }
				else { this.pendingCost = card.bonus; }
				this.pendingCount = card.upkeep;
			}
			this.setInfo(this.magicNameOf(card.unitType, card.level));
			selected = true;
		}
		return selected;
	}

	/** Returns a magic stat field for the given type (1-based) and level, or {@code -1}. */
	public final int magicStat(int typeIndex, int tier, int field) {
		int value;
		// The type is 1-based; the row is the type's offset plus tier.
		if (this.magicOffsets.size() > typeIndex - 1) {
			int offset = ((Integer)this.magicOffsets.elementAt(typeIndex - 1)).intValue();
			value = Integer.parseInt(((String[])this.magicStats.elementAt(offset + tier))[field]);
		} else {
			value = -1;
		}
		return value;
	}

	/**
	 * updateTick clears the cooldown once more than a second has passed.
	 */
	final void markCooldown() {
		this.cooldownOn = true;
		this.cooldownStart = this.gameTime;
	}

	/** Loading steps of the main menu. */
	public final void handleMenuAction(int step) {
		// Steps run in rising order: 10 frees battle and shop resources, 100 loads menu textures
		// and track 7, 120 builds the menu sheets, 200 reads sound and difficulty once from the
		// save table and enters state 4.
		switch (step) {
		case 10:
			// Slots loaded by handleSceneChange and handleStateEvent are released here by number.
			this.host.releaseTextures(new int[] { 2, 12, 28, 29, 30, 31, 10, 11, 4, 32, 33, 34, 35, 36 });
			if (this.musicFx != null) { this.musicFx.stop(); }
			this.commander = null;
			this.mesh = null;
			this.soldierSprites = null;
			this.hitSprite = null;
			this.arrowSprite = null;
			this.castleSprite = null;
			this.towerSprite = null;
			this.gameSprite = null;
			this.texiaoSprite = null;
			this.mapSprite = null;
			this.bulletSprite = null;
			this.effectSprite = null;
			this.balanceSprite = null;
			this.shopSlots = null;
			this.queueSlots = null;
			this.queueIcons = null;
			this.leftUnits = null;
			this.rightUnits = null;
			this.waveScripts = null;
			this.waveEntries = null;
			this.magicShots = null;
			this.shots = null;
			this.touches = null;
			this.effectList = null;
			this.unitNames = null;
			this.unitOffsets = null;
			this.unitStats = null;
			this.magicNames = null;
			this.magicOffsets = null;
			this.magicStats = null;
			// Card icon textures are freed through the GL context before the array is dropped, so
			// loadMagicTextures loads them again later.
			if (this.textures != null) {
				for (int i = 0; i < this.textures.length; i++) {
					if (this.textures[i] != null) {
						this.textures[i].release(GameView.gl);
						this.textures[i] = null;
					}
				}
				this.textures = null;
			}
			this.host.titleRow = 2;
			this.host.titleFrame = 0;
			break;
		case 100:
			this.host.loadTextures(new int[] { 9, 7, 32, 28, 29, 30, 31 });
			this.musicFx = new MusicTrack(this.midlet, backgroundMusic[7]);
			break;
		case 120:
			this.menuSprite = new SpriteSheet(this.host.textures[7], "spx/ui/spx_mainmenu.sprite", this.midlet);
			this.titleSprite = new SpriteSheet(this.host.textures[32], "spx/ui/cover2.sprite", this.midlet);
			break;
		case 200:
			if (firstLoad) {
				try {
					// Reads column 1 of the first row of the save table. Any failure, such as
					// getString on an empty cursor throwing, marks recordEmpty and keeps sound on.
					Cursor cursor = this.saveStore.getReadableDatabase().query("sec_pwd2", null, null, null, null, null, null);
					cursor.moveToFirst();
					try {
						this.saveStore.packedData = cursor.getString(1);
					} finally {
						cursor.close();
					}

					String tempSaveData = saveStore.packedData;
					// first value: 0 = sound on, 1 = sound off
					if (this.saveStore.popNextInt() == 1) { this.soundOn = false; this.musicOn = false; }
					else { this.soundOn = true; this.musicOn = true; }

					this.difficulty = this.saveStore.popNextInt();
					// The string is put back because popNextInt consumed it, and loadCountry reads
					// the full record later.
					this.saveStore.packedData = tempSaveData;
				} catch (Exception e) { // no usable record: start a new game
					this.soundOn = true; this.musicOn = true;
					this.recordEmpty = true;
				} finally {
					this.loadFailed = false;
				}
				// Later menu loads skip reading the save again.
				firstLoad = false;
			}

			this.setState(4);

			if (musicOn) { musicFx.play(); }

			this.loadPending = false;
			break;
		default:
			break;
		}
	}

	/** Applies {@link Soldier#setHealing} with {@code 2} to every unit of a side ({@code -1} = player side). */
	public final void healSide(int side, int healPoints) {
		int i2 = 0;
		if (side == -1) {
			for (; i2 < this.leftUnits.size(); i2++) {
				((Soldier) this.leftUnits.elementAt(i2)).setHealing(2.0F, healPoints);
			}
			return;
		}
		for (; i2 < this.rightUnits.size(); i2++) {
			((Soldier) this.rightUnits.elementAt(i2)).setHealing(2.0F, healPoints);
		}
	}

	/**
	 * Buys or upgrades a shop card; {@link #showNoResource} is called when
	 * money or points are missing.
	 */
	final boolean upgradeSoldier(Soldier2 shopEntry2) {
		// The price comes from pendingCost, so selectShopItem must have run on the same card.
		// pendingFree or too little money ends with no change and no save.
		int upgradeCost = this.pendingCost;
		boolean upgraded;
		if (this.pendingFree) {
			upgraded = false;
		} else if (money < upgradeCost) {
			this.showNoResource(1);
			upgraded = false;
		} else {
			if (shopEntry2.finished) {
				if (shopEntry2.isFullyUpgraded()) {
					upgraded = false;
				} else {
					// Reaching the top level passes phase to two related soldiers named by header
					// fields 15/16 and 17/18 (id and step). A phase reaching 10 calls unlockRank
					// instead of being stored. Example: phase 7 plus step 4 gives 11, so the card
					// gets unlockRank and its phase stays 7.
					shopEntry2.nextStage();
					if (shopEntry2.isFullyUpgraded()) {
						// a maxed soldier raises the phase of two related soldiers
						int guyIndex = shopEntry2.unitType;
						int firstId = this.unitStat(guyIndex, 15);
						int firstStep = this.unitStat(guyIndex, 16);
						int i = 0;
						while (i < this.soldierCards.size()) {
							Soldier2 related = (Soldier2) this.soldierCards.elementAt(i);
							if (related.unitType != firstId) {
								i++;
								continue;
							}
							int newPhase = related.phase + firstStep;
							if (newPhase >= 10) {
								related.unlockRank();
							} else {
								related.phase = newPhase;
							}
							break;
						}
						int secondId = this.unitStat(guyIndex, 17);
						int secondStep = this.unitStat(guyIndex, 18);
						for (int j = 0; j < this.soldierCards.size(); j++) {
							Soldier2 related = (Soldier2) this.soldierCards.elementAt(j);
							if (related.unitType == secondId) {
								int newPhase = secondStep + related.phase;
								if (newPhase >= 10) { related.unlockRank(); }
								else { related.phase = newPhase; }
								break;
							}
						}
					}
					upgraded = true;
				}
			} else if (this.pendingCount > 0) {
				// Buying a locked card with a point price charges the points.
				int points = shopEntry2.upkeep;
				// Too few points shows the points dialog and returns before any money is charged
				// or progress saved.
				if (skillPoints < points) {
					this.showNoResource(2);
					return false;
				}
				shopEntry2.unlock();
				this.skillPoints = this.skillPoints - points;
				upgraded = true;
			} else {
				shopEntry2.unlock();
				upgraded = true;
			}

			if (upgraded) {
				// Money is charged only after a successful change; type 1 cards also refresh the
				// castle values.
				this.addMoney(-upgradeCost);
				if (1 == shopEntry2.type) {
					this.recalcBonuses();
				}
			}
			// Progress is saved after every attempt that passed the money check, including a
			// refused fully upgraded card.
			this.saveProgress();
		}
		return upgraded;
	}

	/** Loading steps of the shop and world map. */
	final void handleSceneChange(int sceneId) {
		// Steps run in rising order: 10 frees menu resources, 20 loads shop and map textures, 30
		// builds sheets and, when needed, the lists and unit and magic data.
		switch (sceneId) {
		case 10:
			this.host.releaseTextures(new int[] {7, 32});
			this.menuSprite = null;
			if (musicFx != null) {
				musicFx.stop();
			}
			break;
		case 20:
			this.host.loadTextures(new int[] { 2, 12, 28, 29, 30, 31, 10, 11, 4, 34, 35, 36 });
			break;
		case 30:
			this.selectSprite = new SpriteSheet(this.host.textures[34], "spx/ui/buy2.sprite", this.midlet);
			this.worldMapSprite = new SpriteSheet(this.host.textures[12], "spx/ui/spx_worldmap.sprite", this.midlet);
			this.iconSprite = new SpriteSheet(this.host.textures[10], "spx/ui/spx_ready.sprite", this.midlet);
			this.shopSprite = new SpriteSheet(this.host.textures[11], "spx/ui/spx_shop.sprite", this.midlet);
			this.chooseSprite = new SpriteSheet(this.host.textures[4], "spx/ui/spx_choose.sprite", this.midlet);

			// shopSlots stands for all these lists; handleMenuAction step 10 sets it to null, so
			// returning from the menu rebuilds everything and reloads the data files.
			if (this.shopSlots == null) {
				this.shopSlots = new Vector<>();
				this.queueSlots = new Vector<>();
				this.queueIcons = new Vector<>();
				this.leftUnits = new Vector<>();
				this.rightUnits = new Vector<>();
				this.waveScripts = new Vector<>();
				this.waveEntries = new Vector<>();
				this.magicShots = new Vector<>();
				this.shots = new Vector<>();
				this.attackList = new Vector<>();
				this.touches = new Vector<>();
				this.effectList = new Vector<>();
				this.loadSoldierData();
				this.loadMagicData();
				this.commander = new Commander(this);
			}

			this.clearLists();
			this.pendingSoldier = -1;
			this.queueIcons.removeAllElements();
			this.queueSlots.removeAllElements();
			// Without a record the game starts fresh in state 8; otherwise the map in state 10
			// restores from the save.
			if (this.recordEmpty) {
				this.setState(8);
			}
			else { this.setState(10); }
			this.loadPending = true;
			break;
		default:
			break;
		}
	}

	/** Selects a world map stage and reads its level header. */
	final void selectStage(Soldier2 node) {
		// Only levelData[5] and levelData[8] are read here; the other fields come from
		// loadDesScript in state 12. Squad rows split on "<br><r>" give 1-based unit ids, stored
		// minus one, and the last piece is dropped.
		this.levelId = node.unitType;
		this.stage = 1;
		this.selectedStage = node.level;
		this.slotTable = new int[6];
		for (int i = 0; i < this.slotTable.length; i++) {
			this.slotTable[i] = -1;
		}
		if (this.levelData == null) {
			this.levelData = new int[19];
		}
		String path;
		switch (this.difficulty) {
			case 1: path = "DES/Hard_1/h_" + this.levelId + "_" + this.stage + ".des"; break;
			default: path = "DES/Normal_1/n_" + this.levelId + "_" + this.stage + ".des"; break;
		}
		String content = AssetTextReader.readAssetText(path, midlet);
		if (content != null) {
			String sections[] = AssetTextReader.split(content, "<h>");
			String header[] = AssetTextReader.split(sections[0], "<br>");
			this.levelData[5] = Integer.parseInt(header[5]);
			this.levelData[8] = Integer.parseInt(header[8]);
			this.mirrored = this.levelData[5] == 2;
			String rows[] = AssetTextReader.split(sections[1], "<br><r>");
			for (int i = 0; i < rows.length - 1; i++) {
				String row[] = AssetTextReader.split(rows[i], "<br>");
				this.slotTable[i] = Integer.parseInt(row[0]) - 1;
			}
		}
		this.stagePopupOpen = true;
	}

	final boolean leftFinished() {
		return this.leftSide.isDead();
	}

	/** Launches one unit in each of the three lanes. */
	public final boolean tryDeploySoldierRow(int unitId, int level, int side) {
		this.unitStat(unitId, 19);
		if (this.laneHasRoom(side)) {
			for (int lane = 0; lane < 3; lane++) {
				this.spawnSkillUnit(unitId, level, lane, side, 1, 0.0F);
			}
			return true;
		}
		return false;
	}

	/** Loading steps of a battle. */
	final void handleStateEvent(int eventCode) {
		switch (eventCode) {
		case 10:
			// Step 10 resets the commander's units and builds the map's music, 20 loads textures,
			// 30 builds sheets and starts the level.
			if (this.commander.units == null) {
				this.commander.units = new Vector<>();
			} else {
				this.commander.units.removeAllElements();
			}

			// The map texture is swapped only when the level uses a different map; the music, which
			// the world map stopped, is built anew for the level's map.
			if (this.levelData[0] - 1 != this.mapIndex) {
				this.host.releaseTextures(new int[] { this.mapIndex + 17 });
			}
			if (this.musicFx != null) { this.musicFx.stop(); }
			this.musicFx = new MusicTrack(this.midlet, backgroundMusic[this.levelData[0] - 1]);
			break;
		case 20:
		{
			this.mapIndex = this.levelData[0] - 1;
			// Slots include the castle texture 14 + difficulty and the map texture 17 + mapIndex.
			int[] array = { 2, 4, 5, 10, 11, 12, 25, 24, 14 + this.difficulty, 17 + this.mapIndex, 27, 13, 8, 33 };
			this.host.loadTextures(array);
			break;
		}
		case 30:
			this.mapSprite = new SpriteSheet(this.host.textures[17 + this.mapIndex],
				(new StringBuilder("spx/map/spx_map").append(this.mapIndex + 1).append(".sprite")).toString(), this.midlet);
			this.texiaoSprite = new SpriteSheet(this.host.textures[33], "spx/ui/spx_texiao.sprite", this.midlet);

			// Battle sheets are built once, guarded by mesh, which handleMenuAction step 10 sets
			// to null. soldierSprites row 0 uses the e sheets and row 1 the m sheets for ids 1 to
			// 18; index 0 stays empty.
			if (this.mesh == null) {
				this.mesh = new SpriteMesh(this.host.textures[27]);
				this.soldierSprites = new SpriteSheet[2][19];

				for (int i = 1; i < 19; i++) {
					this.soldierSprites[0][i] = new SpriteSheet(this.host.textures[24],
						(new StringBuilder("Soldier/spx_e/e").append(i).append(".sprite")).toString(), this.midlet);
					this.soldierSprites[1][i] = new SpriteSheet(this.host.textures[24],
						(new StringBuilder("Soldier/spx_m/m").append(i).append(".sprite")).toString(), this.midlet);
				}

				this.hitSprite = new SpriteSheet(this.host.textures[24], "spx/ui/others.sprite", this.midlet);
				this.arrowSprite = new SpriteSheet(this.host.textures[24], "spx/ui/spx_equip.sprite", this.midlet);
				this.castleSprite = new SpriteSheet(this.host.textures[14 + this.difficulty],
					(new StringBuilder("spx/ui/spx_castle").append(this.difficulty).append(".sprite")).toString(), this.midlet);
				this.towerSprite = new SpriteSheet(this.host.textures[14 + this.difficulty], "spx/ui/spx_ensign.sprite", this.midlet);
				this.gameSprite = new SpriteSheet(this.host.textures[5], "spx/ui/spx_game.sprite", this.midlet);
				this.bulletSprite = new SpriteSheet(this.host.textures[13], "spx/ui/spx_bullets.sprite", this.midlet);
				this.effectSprite = new SpriteSheet(this.host.textures[13], "spx/ui/spx_allEffects.sprite", this.midlet);
				this.balanceSprite = new SpriteSheet(this.host.textures[8], "spx/ui/spx_balance.sprite", this.midlet);
				this.spritesLoaded = true;
				this.mapScroll = 0f;
			}

			// The level starts only after every sheet exists, since startLevel attaches
			// castleSprite and gameSprite.
			this.setState(13);
			if (this.musicOn) { this.musicFx.play(); }
			break;
		default:
			break;
		}
	}

	final boolean rightFinished() {
		return this.rightSide.isDead();
	}

	/** Launches one fast unit in each of the three lanes. */
	public final boolean launchSpray(int unitId, int level, int side) {
		// Mode 3 puts each new unit in state 10.
		this.unitStat(unitId, 19);
		if (this.laneHasRoom(side)) {
			this.playSound(6);
			for (int lane = 0; lane < 3; lane++) {
				this.spawnSkillUnit(unitId, level, lane, side, 3, 0.0F);
			}
			return true;
		}
		return false;
	}

	/** Uses the magic of a card during battle. */
	final boolean tryDeploySoldier(Soldier2 card) {
		// Refused while the wave bar runs or adds are blocked. Ids 1, 3, 5, 7, 11 and 13 cast one
		// volley, 6 two volleys, 4 a row, 9 and 10 a spray, 12 a heavy charge, 8 a shot row, 15 a
		// burst, and 2, 14, 16, 17 and 18 timed magic.
		boolean deployed;
		if (this.waveRunning) {
			deployed = false;
		} else if (this.blockAdds) {
			deployed = false;
		} else {
			int unitId = card.unitType;
			int level = card.level;
			int side = card.facing;
			cast: switch (unitId) {
			case 1:
			case 3:
			case 5:
			case 7:
			case 11:
			case 13:
				deployed = this.launchVolley(unitId, level, side, 1);
				break;
			case 2:
			case 14:
			case 16:
			case 17:
			case 18: {
				int kind = card.unitType;
				int step;
				switch (kind) {
				case 2:
				case 14:
				case 16:
				case 17:
					step = 1;
					break;
				case 18:
					step = 2;
					break;
				default:
					this.rushing = false;
					deployed = false;
					break cast;
				}
				this.rushing = true;
				if (this.rushing) {
					switch (kind) {
					case 2: this.setCursorLane(3); break;
					case 14: this.setCursorLane(11); break;
					case 16: this.setCursorLane(13); break;
					case 17: this.setCursorLane(1); break;
					case 18: this.setCursorLane(5); break;
					default:
						deployed = false;
						break cast;
					}
				}
				// Timed magic lasts attackRate seconds and applies effectPower every second (every
				// 2 for id 18), or sooner when the duration is shorter; the forced first update
				// applies it at once.
				this.rushKind = kind;
				this.rushValue = card.effectPower;
				this.rushLeft = card.attackRate;
				this.rushStep = Math.min(step, this.rushLeft);
				this.rushStart = this.gameTime;
				this.updateRush(true);
				deployed = true;
				break;
			}
			case 4:
				deployed = this.tryDeploySoldierRow(unitId, level, side);
				break;
			case 6:
				deployed = this.launchVolley(unitId, level, side, 2);
				break;
			case 8:
				this.spawnRowFor(card);
				deployed = true;
				break;
			case 9:
			case 10:
				deployed = this.launchSpray(unitId, level, side);
				break;
			case 12:
				deployed = this.launchHeavy(card);
				break;
			case 15:
				this.launchBurst(card);
				deployed = true;
				break;
			default:
				return false;
			}
			// Id 15 plays its own sound in launchBurst, so none is added here.
			if (deployed) {
				switch (unitId) {
					case 2:
					case 14:
					case 17: this.playSound(6); break;
					case 15: break;
					case 16:
					case 18: this.playSound(3); break;
					default: this.playSound(6); break;
				}
			}
		}
		return deployed;
	}

	/** Shows a confirmation dialog before leaving or deleting data. */
	final void startGame(int dialogCode) {
		switch (dialogCode) {
		case 0: this.midlet.showConfirm("Are you sure to delete record?"); break;
		case 1: this.midlet.showConfirm("Are you sure you return to the main menu?"); break;
		case 2: this.midlet.showConfirm("Are you sure you return to the world map"); break;
		default: break;
		}
	}

	/** Per-frame battle update; returns {@code true} once the battle has ended. */
	final boolean updateTick() {
		// The clock counts whole seconds, and the fraction of the elapsed interval is dropped when
		// timerLast resets. Example: 2:00 loses one second to -1, borrows a minute and shows 1:59;
		// at 0:00 timeUp is set.
		if (this.timerOn) {
			float interval = this.secondsSince(this.timerLast);
			if (!(interval < 1.0F)) {
				this.seconds = this.seconds - (int)interval;
				if (this.seconds <= 0) {
					if (this.minutes > 0) {
						--this.minutes;
						this.seconds = this.seconds + 60;
					} else {
						this.minutes = 0;
						this.seconds = 0;
						this.timeUp = true;
					}
				}
				this.timerLast = this.gameTime;
			}
		}

		// Time up is a win only when the player castle's health ratio is strictly higher; a tie
		// loses.
		if (this.timeUp) {
			if (this.leftSide.healthRatio() - this.rightSide.healthRatio() > 0.0F) {
				this.setState(17);
			} else {
				this.setState(16);
			}
			return true;
		}

		if (this.cooldownOn && this.secondsSince(this.cooldownStart) > 1.0F) {
			this.cooldownOn = false;
		}

		this.updateRush(false);
		if (this.waveRunning && this.secondsSince(this.waveLastTick) > this.waveInterval) {
			// Each interval adds 5 plus 5 * bonusSpeed / 100; bonusSpeed 40 adds 7.
			this.addWaveProgress(this.bonusSpeed / 100f * 5.0F + 5.0F);
			this.waveLastTick = this.gameTime;
		}

		if (this.autoWave) {
			this.commander.update();
			// The commander decides spawns; once a second the wave moves on when the spawn
			// condition fails, wrapping to wave 0 after the last.
			if (!this.waveBusy && this.secondsSince(this.lastSpawn) > 1.0F) {
				if (!this.spawnConditionMet()) {
					if (this.waveIndex < this.waveCount - 1) { this.waveIndex++; }
					else { this.waveIndex = 0; }
					this.loadWaveEntry();
				}
				this.lastSpawn = this.gameTime;
			}
		} else if (!this.waveBusy && this.secondsSince(this.lastSpawn) > this.spawnDelay) {
			boolean noEnemies = this.rightUnits.size() <= 0;
			boolean advanceWave;
			switch (this.spawnRule) {
				case 0:
					advanceWave = !this.spawnNextEntry() && noEnemies; break;
				case 1:
					advanceWave = !this.spawnNextEntry(); break;
				case 2:
				case 3:
					if (this.spawnConditionMet()) {
						this.spawnNextEntry();
						advanceWave = false;
					} else {
						advanceWave = noEnemies;
					}
					break;
				default: advanceWave = false; break;
			}

			if (advanceWave) {
				if (this.waveIndex < this.waveCount - 1) { this.waveIndex++; }
				else { this.waveIndex = 0; }
				this.loadWaveEntry();
			}
			this.lastSpawn = this.gameTime;
		}

		return false;
	}

	/** Launches two waves of charging units in all three lanes. */
	public final boolean launchHeavy(Soldier2 card) {
		// Two waves per lane, the second 40 px further along the card's facing.
		this.unitStat(card.unitType, 19);
		if (this.laneHasRoom(card.facing)) {
			for (int i = 0; i < 2; i++) {
				for (int lane = 0; lane < 3; lane++) {
					this.spawnSkillUnit(card.unitType, card.level, lane, card.facing, 4, (float) (i * 40 * card.facing));
				}
			}
			return true;
		}
		return false;
	}

	/** Clears all progress for a new game. */
	final void resetBattle() {
		// The card lists are emptied rather than dropped so loadCountry can rebuild them;
		// recordEmpty makes the next map entry start in state 8.
		money = 0; skillPoints = 0; castleX = 0;
		castleY = 0; castleW = 0; bonusAttack = 0;
		castleZ = 0; bonusSpeed = 0; bonusRange = 0;
		bonusHp = 0; bonusDef = 0; bonusCost = 0; bonusGold = 0;

		if (this.soldierCards != null) { this.soldierCards.removeAllElements(); }
		if (this.itemCards != null) { this.itemCards.removeAllElements(); }
		if (this.mapStages != null) { this.mapStages.removeAllElements(); }
		this.saveStore.packedData = "";
		this.saveStore.getWritableDatabase().delete("sec_pwd2", null, null);
		this.flagY = false;
		this.recordEmpty = true;
	}

	public final void playSound(int soundId) {
		if (this.soundOn) {
			this.musicPlayer.play(soundId);
		}
	}

	/** Fills the field between both castles with magic shots from the card's side. */
	public final void spawnRowFor(Soldier2 card) {
		// Example: spawn points 45 and 995 give 950 / 40 = 23 shots per lane, starting from the
		// card side's castle X.
		int count = (int) (Math.abs(this.leftSide.spawnX - this.rightSide.spawnX) / 40F);
		if (card.facing == -1) { this.spawnSoldierRow(this.leftSide.posX, 40F, count, -1, card.effectPower); }
		else { this.spawnSoldierRow(this.rightSide.posX, -40F, count, 1, card.effectPower); }
	}

	/** Saves the current progress */
	final void saveProgress() {
		// Every field is pushed in exactly the order loadCountry pops it: sound, difficulty,
		// money, skillPoints, four bonuses, then 5 values per soldier card, 4 per item card and 3 per
		// stage. Reordering either side shifts every later value.
		this.saveStore.onUpgrade(this.saveStore.getWritableDatabase(), 1, 2);

		// sound on / off
		if (this.soundOn) { this.saveStore.pushString("0"); } else { this.saveStore.pushString("1"); }
		this.saveStore.pushString((new StringBuilder()).append(difficulty).toString());

		this.saveStore.pushString((new StringBuilder()).append(money).toString());
		this.saveStore.pushString((new StringBuilder()).append(skillPoints).toString());
		this.saveStore.pushString((new StringBuilder()).append(bonusHp).toString());
		this.saveStore.pushString((new StringBuilder()).append(bonusDef).toString());
		this.saveStore.pushString((new StringBuilder()).append(bonusCost).toString());
		this.saveStore.pushString((new StringBuilder()).append(bonusGold).toString());

		for (int i = 0; i < this.soldierCards.size(); i++) {
			Soldier2 soldier = (Soldier2) this.soldierCards.elementAt(i);
			this.saveStore.pushString((new StringBuilder()).append(soldier.unitType).toString());
			// Flags are stored inverted against the fields: finished writes "0" and waiting writes
			// "0", matching loadCountry, which calls unlock on "0" and unlockRank on "1".
			if (soldier.finished == false) { this.saveStore.pushString("1"); }
			else { this.saveStore.pushString("0"); }
			if (soldier.waiting == true) { this.saveStore.pushString("0"); }
			else { this.saveStore.pushString("1"); }
			this.saveStore.pushString((new StringBuilder()).append(soldier.level).toString());
			this.saveStore.pushString((new StringBuilder()).append(soldier.phase).toString());
		}

		for (int i = 0; i < this.itemCards.size(); i++) {
			Soldier2 card = (Soldier2) this.itemCards.elementAt(i);
			this.saveStore.pushString((new StringBuilder()).append(card.unitType).toString());
			if (card.finished == false) { this.saveStore.pushString("1"); }
			else { this.saveStore.pushString("0"); }
			if (card.waiting == true) { this.saveStore.pushString("0"); }
			else { this.saveStore.pushString("1"); }
			this.saveStore.pushString((new StringBuilder()).append(card.level).toString());
		}

		for (int i = 0; i < this.mapStages.size(); i++) {
			Soldier2 stage = (Soldier2) this.mapStages.elementAt(i);
			this.saveStore.pushString((new StringBuilder()).append(stage.unitType).toString());
			if (stage.waiting == true) { this.saveStore.pushString("0"); }
			else { this.saveStore.pushString("1"); }
			this.saveStore.pushString((new StringBuilder()).append(stage.level).toString());
		}
		// pushString has built packedData, which is inserted as one row in the Battle_Title
		// column; clearing recordEmpty then lets the map load from it.
		String tempSaveData = this.saveStore.packedData;
		SQLiteDatabase database = this.saveStore.getWritableDatabase();
		ContentValues content = new ContentValues();
		content.put("Battle_Title", tempSaveData);
		database.insert("sec_pwd2", null, content);
		this.recordEmpty = false;
	}

	public final void playCue(int fxId) {
		if (this.soundOn) this.soundPlayer.play(fxId);
	}

	/** Freezes the opposing castle, knocks back all its units and blasts the middle of the field. */
	public final void launchBurst(Soldier2 card) {
		this.playSound(6);
		// Knockback and blasts use 240 - scrollX; with scrollX -300 that is X 540.
		float targetX = 240F - this.scrollX;

		if (card.facing == -1) {
			this.rightSide.setFrost(card.attackRate);
			for (int i = 0; i < this.rightUnits.size(); i++) {
				((Soldier) this.rightUnits.elementAt(i)).knockBack(targetX, card.effectPower);
			}
		} else {
			this.leftSide.setFrost(card.attackRate);
			for (int i = 0; i < this.leftUnits.size(); i++) {
				((Soldier) this.leftUnits.elementAt(i)).knockBack(targetX, card.effectPower);
			}
		}

		// Fifteen kind 4 blasts: five X positions 30 px apart, from -60 to +60 around that point,
		// in each lane, all given lane 0.
		for (int j = -2; j < 3; j++) {
			for (int lane = 0; lane < 3; lane++) {
				this.addFrontAttack(4, targetX + j * 30, (float) (BattleScreen.laneYPlus(lane)), 0, 0);
			}
		}
		// Twelve frames of shake.
		this.shakeFrames = 12;
	}

	/** Starts the wave-progress bar; every unlocked stage with stars raises its target by 2. */
	final void resetWaveTimer() {
		this.waveRunning = true;
		// Example: bonusRange 500 gives 10 - 0.5 = 9.5 seconds per increment; five unlocked stages
		// with stars raise the target to 30.
		this.waveInterval = 10F - this.bonusRange / 1000F;
		this.waveLastTick = this.gameTime;
		this.waveProgress = 0F;
		this.waveTarget = 20;
		for (int i = 0; i < this.mapStages.size(); i++) {
			Soldier2 node = (Soldier2) this.mapStages.elementAt(i);
			if (!node.waiting && node.level > 0) {
				this.waveTarget += 2;
			}
		}
	}

	/** Adds gold to the money store, capped at 9999999. */
	public final void addMoney(int addMoney) {
		// Negative amounts charge money; only the upper cap is applied.
		this.money = Math.min(this.money + addMoney, 9999999);
	}

	final int currentWaveProgress() {
		return (int)this.waveProgress;
	}

	/** Starts the end-of-battle camera slide toward the losing castle. */
	final void startRetreat(int endType) {
		// A loss moves the camera to 0 and the player castle, a win to minScrollX and the enemy
		// castle; other types keep the camera and direction. State 18 follows in every case.
		this.endKind = endType;
		this.endTime = this.gameTime;
		this.endDelay = 3F;
		if (16 == endType) { this.scrollX = 0; this.endDir = -1; this.endX = this.leftSide.posX; }
		else if (17 == endType) {
			this.scrollX = this.minScrollX;
			this.endDir = 1;
			this.endX = this.rightSide.posX;
		}
		this.setState(18);
	}

	public final long currentGameTime() {
		return this.gameTime;
	}

	/** Removes a soldier from the deploy queue and moves the remaining ones up. */
	final void removeQueueSlot(int index) {
		// queueSlots and queueIcons are parallel and lose the same index. The matching grid slot
		// goes idle so it can be picked again, and the remaining cards move up to chooseSprite
		// frames 1, 2 and so on.
		if (index < this.queueSlots.size()) {
			Soldier2 removed = (Soldier2) this.queueSlots.elementAt(index);
			for (int i = 0; i < this.shopSlots.size(); i++) {
				Soldier2 slot = (Soldier2) this.shopSlots.elementAt(i);
				if (slot.unitType == removed.unitType) {
					slot.idle();
					break;
				}
			}
			this.queueSlots.removeElementAt(index);
			this.queueIcons.removeElementAt(index);
			int j = 0;
			int spriteIndex = 1;
			while (j < this.queueSlots.size()) {
				Soldier2 queued = (Soldier2) this.queueSlots.elementAt(j);
				int slotX = BattleScreen.spriteOffsetX(this.chooseSprite, 0, spriteIndex);
				int slotY = BattleScreen.spriteOffsetY(this.chooseSprite, 0, spriteIndex) + 250;
				queued.posX = slotX;
				queued.posY = slotY;
				j++;
				spriteIndex++;
			}
		}
	}

	/** Adds the wall-clock time since the last call to {@code gameTime}. */
	final void accumulateTime() {
		// Example: a base of 1000 with the clock at 1016 adds 16 ms and moves the base to 1016;
		// while paused nothing changes, so resetRealTime is needed before resuming.
		if (!this.paused) {
			this.gameTime = this.gameTime + (System.currentTimeMillis() - this.realTimeBase);
			this.realTimeBase = System.currentTimeMillis();
		}
	}

	/** Starts the effect animation {@code laneIndex} of the effect sprite. */
	public final void setCursorLane(int laneIndex) {
		// An index outside the sheet's sequences, such as -1, gives flashMax 0; effectSprite must
		// already be loaded.
		int lastFrame = laneIndex >= 0 && laneIndex < this.effectSprite.getSequenceCount() ? this.effectSprite.frameCount(laneIndex) - 1 : 0;
		this.flashIndex = laneIndex;
		this.flashFrame = 0;
		this.flashMax = lastFrame;
	}

	/** Returns the number of levels of a soldier. */
	public final int laneSpanOf(int lane) {
		// lane is a 1-based unit type, and the count is its rows minus one. Example: offsets 0 and
		// 6 give 5 levels; the last type counts up to the end of unitStats.
		int res;
		int index = lane - 1;
		int size = this.unitOffsets.size();
		if (index == (size - 1)) {
			res = this.unitStats.size() - ((Integer)this.unitOffsets.elementAt(index)).intValue() - 1;
		} else if (index < size) {
			res = ((Integer)this.unitOffsets.elementAt(index + 1)).intValue() - ((Integer)this.unitOffsets.elementAt(index)).intValue() - 1;
		} else {
			res = -1;
		}
		return res;
	}

	/** Switches the shop panel mode and clears the currently selected slot and card. */
	final void selectShopTab(int newMode) {
		// Both selections are cleared so no card stays chosen in the new mode.
		this.selectedIndex = -1;
		this.selectedId = -1;
		this.cursorMode = newMode;
	}

	/** Returns the icon path of the given magic type (1-based). */
	final String magicIconPath(int typeIndex) {
		// Returns the string "null" for an unknown type.
		int magicIndex = typeIndex - 1;
		String iconPath = "null";
		if (this.magicNames.size() > magicIndex) {
			iconPath = ((String[])this.magicNames.elementAt(magicIndex))[1];
		}
		return iconPath;
	}

	/** Returns the number of levels of the given magic type. */
	public final int magicCountAt(int typeIndex) {
		// Same count as laneSpanOf, over the magic tables.
		int res;
		int index = typeIndex - 1;
		int size = this.magicOffsets.size();
		if (index == (size - 1)) {
			res = this.magicStats.size() - ((Integer)this.magicOffsets.elementAt(index)).intValue() - 1;
		} else if (index < size) {
			res = ((Integer)this.magicOffsets.elementAt(index + 1)).intValue() - ((Integer)this.magicOffsets.elementAt(index)).intValue() - 1;
		} else {
			res = -1;
		}
		return res;
	}

	/** Calls {@link Soldier#applyFrost} on every unit of the side opposing {@code side}. */
	public final void freezeOpposingSide(int side) {
		int i2 = 0;
		// -1 freezes the enemy units, any other value the player units.
		if (side == -1) {
			for (; i2 < this.rightUnits.size(); i2++) {
				((Soldier) this.rightUnits.elementAt(i2)).applyFrost();
			}
			return;
		}
		for (; i2 < this.leftUnits.size(); i2++) {
			((Soldier) this.leftUnits.elementAt(i2)).applyFrost();
		}
	}
}
