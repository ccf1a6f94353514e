/*
 * Runs and renders the game. The constructor starts a thread that calls requestRedraw whenever
 * more than 20 ms have passed. Each update() first advances the logic for the current
 * gameState.state and then draws the screen for that state. handleTouch splits each MotionEvent
 * into press, move and release, branches on the same state value, and writes selections, scroll
 * offsets and flags into the shared BattleScreen, which update() reads on later frames. draw(GL10)
 * releases every texture slot and reloads the set that gameState.mode needs, then rebinds each
 * sprite sheet that already exists to its new texture.
 */
package com.veltaTra;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.Toast;

import app.battle.Projectile;
import app.battle.Projectile2;
import app.battle.Soldier;
import app.battle.Soldier2;
import app.battle.Target;
import app.battle.Tween;
import com.a.a.SpriteSheet;
import com.a.a.SpriteView;
import com.engine.gfx.TextureLoader;
import com.b.a.RandomUtil;

import javax.microedition.khronos.opengles.GL10;

/**
 * Android view that both advances the game state and draws it each frame; update() runs the state
 * machine keyed by gameState.state, then draws the same screen. It also serves as the
 * Runnable for its own redraw thread.
 */
public final class GameView extends SpriteView implements GameData, Runnable {

    /** 提示縮放動畫計數 */
    private int pulseTick;

    /** 部署光標動畫幀 */
    private int deployCursorFrame;

    /** 拖動時上一次的觸摸位置 */
    public float lastTouchX;
    /**
     * lastTouchX and lastTouchY are the reference point for move deltas. ACTION_DOWN sets them,
     * and ACTION_MOVE moves each axis only when the finger has gone more than 1 px on it, so a
     * slow drag builds up enough delta to pick a swipe direction.
     */
    public float lastTouchY;

    /** 按下時的觸摸位置 */
    public float downX;
    /**
     * downX and downY keep the press point for the whole gesture. On the map screen (state 10),
     * ACTION_UP treats a release less than 15 px horizontally from downX as a tap rather than a
     * drag.
     */
    public float downY;

    /** 標題動畫行 */
    int titleRow;

    /** 標題動畫幀 */
    int titleFrame;

    /** 是否有效，初始为true */
    private boolean running = true;

    private int shipFrame = 0;

    /** 塔樓動畫幀 */
    private int leftTowerFrame = 0;
    /**
     * The tower counters advance once per gameplay frame and wrap by the frame count of the row
     * each tower uses, so they stay below that row's length.
     */
    private int rightTowerFrame = 0;

    /** 雲朵滾動偏移 */
    private int[] cloudOffsets = {0, 960};

    /** 背景動畫計數 */
    private int backgroundFrame = 0;

    /** 大小是否變化 */
    private boolean pulseUp = true;

    // 缩放因子
    private float pulseScale = 0.8F;

    /** 刷新線程 */
    private Thread loopThread;

    /**
     * Cast from the constructor's Context, so that Context must be a GameMidlet or the cast throws
     * ClassCastException. It serves as the Context for toasts and texture loading, and it supplies
     * the billing service for offer purchases.
     */
    GameMidlet activity;
    /**
     * The single game model. The touch controller and the state updater are both built around this
     * same instance, so a change made through any of them is seen by update(), handleTouch() and
     * draw().
     */
    BattleScreen gameState;

    /**
     * Keeps its own lastX/lastY drag reference, separate from lastTouchX/lastTouchY, plus the
     * dragging and outsideDrag flags. ACTION_DOWN in the battle state sets those flags and
     * ACTION_UP clears them.
     */
    private TouchController touchHandler;
    /**
     * update() reaches the game through this wrapper's game field, which holds the same
     * BattleScreen as gameState.
     */
    private GameRef stateUpdater;

    /**
     * The redraw thread starts first. The game model and its two helpers are built next, and
     * setState(0) last selects the splash state, whose timer update() counts down before it starts
     * loading the menu.
     */
    public GameView(Context mr) {
		// frameDrawables also sizes the slot list that draw(GL10) releases, so every slot passed
		// here is released there.
		super(mr, frameDrawables);
        loopThread = new Thread(this);
        loopThread.start();
        activity = (GameMidlet)mr;
        gameState = new BattleScreen(this);
        touchHandler = new TouchController(gameState);
        stateUpdater = new GameRef(gameState);
        // 切换场景
        gameState.setState(0);
	}
    
    /**
     * 繪製戰場背景
     */
    private void drawBackground(float baseScrollX, float offset) 
    {
        // All four map layers share one animation frame, backgroundFrame/5, so the background
        // animates at a fifth of the update rate. Layer 0 stays fixed while layers 1 to 3 follow
        // half, a third and all of the scroll, giving parallax. With baseScrollX -300 they sit at
        // -150, -100 and -300.
        gameState.mapSprite.draw(gl, 0, 0, this.backgroundFrame / 5, 0, 0);
        gameState.mapSprite.draw(gl, baseScrollX / 2, offset, this.backgroundFrame / 5, 1, 0);
        gameState.mapSprite.draw(gl, baseScrollX / 3, offset, this.backgroundFrame / 5, 2, 0);
        gameState.mapSprite.draw(gl, baseScrollX , offset, this.backgroundFrame / 5, 3, 0);
        
        // backgroundFrame is drawn with values 0 to 600 before it wraps, so the layer frame index
        // runs from 0 to 120.
        backgroundFrame++;
        if(backgroundFrame > 600) {
        	backgroundFrame = 0;
        }
    }

    /**
     * Draws value from its leftmost digit, each digit as frame frame+digit of spr, spaced xOff
     * apart from widthOff, with heightOff as y. Example: value 305, widthOff 40, xOff 11 and frame
     * 57 draw frames 60, 57 and 62 at x 40, 51 and 62.
     */
    private static void drawNumber(int value, SpriteSheet spr, float widthOff, float heightOff, float xOff, int frame)
    {
        // Negative values draw nothing; a '-' character would make Integer.parseInt throw
        // NumberFormatException in the loop.
        if(value < 0) return;
        String cp = "" + value;
        cp = String.valueOf(cp);
        int refCount = cp.length();
        // 逐位繪製數字
        for(int i = 0; i < refCount; i++) {
            spr.draw(gl, widthOff + i * xOff, heightOff, frame + Integer.parseInt(String.valueOf(cp.charAt(i))), -1, 0.0f);
        }
    }

    /**
     * Draws a soldier only during the pass for its own lane, so the three-lane loop in
     * drawGameplay stacks units lane by lane. Units past the right gate are skipped. While hurt, a
     * health bar is added; while impact is set, an impact effect is added.
     */
    private void drawUnit(Soldier target, int level)
    {
        if(level != target.lane)
            return;
        if(target.posX > gameState.rightSide.gateX) return;
        // 絕對放置
        float ax = target.posX + gameState.scrollX;
        float ay = target.posY + gameState.scrollY;
        // Screen culling window: units whose screen x falls outside -50 to 530 are not drawn at
        // all, and neither are their bars or effects.
        if(ax < -50 || ax > 530) return;
        target.draw(gl, ax, ay);
        // 血條
        if(target.hurt)
        {
            // The bar sits 16 px left of the unit and one sheet height above it. Frame 2 is its
            // background, and the fill is drawn scaled to 32*healthRatio wide and 3 tall. At
            // healthRatio 0.5 the fill is 16 px wide.
            float pbx = ax - 16, pby = ay - target.sheet.height();
            gameState.hitSprite.draw(gl, pbx, pby, 2, -1, 0);
            // Only facing -1 and 1 choose a fill frame (1 and 0). Any other facing leaves just the
            // background frame.
            switch(target.facing) {
            case -1:
            	drawFrameScaled(gameState.hitSprite, 1, pbx, pby, 32 * target.healthRatio(), 3);
                break;
            case  1:
            	drawFrameScaled(gameState.hitSprite, 0, pbx, pby, 32 * target.healthRatio(), 3);
                break;
            }
        }
        // 戰鬥沖擊
        if(target.impact)
        {
            // The effect is placed at the offset the hit sheet stores for frame unitType-1 of row
            // 5, with x mirrored by facing. The frame drawn is impactFrame in row 3 when facing is
            // -1, and in row 4 otherwise.
            int soldierId = target.impactFrame;
            int cf = gameState.hitSprite.frameOf(target.unitType - 1, 5);
            float by = BattleScreen.spriteOffsetY(gameState.hitSprite, cf, 0) + ay;
            float bx = BattleScreen.spriteOffsetX(gameState.hitSprite, cf, 0) * target.facing + ax;
            int big = target.facing == -1 ? 3 : 4;
            int dar = gameState.hitSprite.frameOf(soldierId, big);
            drawFrameAt(gameState.hitSprite, dar, bx, by);
        }
    }

    private static void drawFrame(SpriteSheet spr, int source)
    {
        // Draws frame source at the origin; used for full-screen boards such as the reserve and
        // hint screens.
        spr.draw(gl, 0.0f, 0.0f, source, -1, 0.0f);
    }

    private static void drawFrameAt(SpriteSheet spr, int source, float f, float g)
    {
        // Draws frame source at (f, g). This is the form most HUD and panel elements in this class
        // use.
        float m = f;
        float n = g;
        spr.draw(gl, m, n, source, -1, 0.0f);
    }
    private static void drawFrameScaled(SpriteSheet spr, int source, float posX, float posY, float offX, float offY)
    {
        // offX and offY go straight to drawSprite. Callers use them as the drawn width and height:
        // 32*healthRatio by 3 for health bars, and 32 by a shrinking height for cooldown masks.
        float m = posX;
        float n = posY;
        spr.drawSprite(gl, m, n, source, offX, offY);
    }
    /**
     * Unlike drawNumber, spacing is fixed at 10 px and digit frames start at 83. It draws shop
     * upgrade levels; level 2 at x 100 uses frame 85 there.
     */
    private static void drawNumberGl(GL10 gl, SpriteSheet spr, int value, float posX, float posY)
    {
        String cp = "" + value;
        cp = String.valueOf(cp);
        int refCount = cp.length();
        // 逐位繪製數字
        for(int i = 0; i < refCount; i++) {
            int digit = Integer.parseInt(String.valueOf(cp.charAt(i)));
            spr.draw(gl, posX + i * 10, posY, digit + 83, -1, 0.0f);
        }
    }

    /**
     * Draws a single status icon per unit, chosen by priority: frozen, then shielded, then
     * hasted, then empowered, then healing.
     */
    private void drawUnitIcon(Soldier target, int level)
    {
        if(level != target.lane) return;
        if(target.posX > gameState.rightSide.gateX) return;
        // 絕對放置
        float ax = target.posX + gameState.scrollX;
        float ay = target.posY + gameState.scrollY;
        if(ax < -50 || ax > 530) return;
        // 狀態圖標
        boolean show = true;
        // icon is the effect-sheet row; the drawn frame is always frame 1 of that row, at the
        // unit's own position. The starting value 4 never reaches the draw call, because the only
        // branch that leaves it sets show to false.
        int icon = 4;
        if(target.frozen)
            icon = 8;
        else if(target.shielded)
        	icon = 9;
        else if(target.hasted)
        	icon = 7;
        else if(target.empowered)
        	icon = 10;
        else if(target.healing)
        	icon = 12;
        else
            show = false;
        if(show) {
            SpriteSheet spr = gameState.effectSprite;
            drawFrameAt(spr, spr.frameOf(1, icon), ax, ay);
        }
    }
	
	/**
	 * Renders the battle back to front: background, lane highlight, towers, castles, then per lane
	 * the projectiles, icons, units, effects, shots, bolts and touch marks, then the flash, bases,
	 * HUD, minimap, bars, queue and cooldowns. It also advances several animation counters and the
	 * attackList bolts, so each call changes state, not just the picture.
	 */
	private void drawGameplay()
	{
		// x and y are a local copy of the scroll. Shaking jitters only this copy, which the
		// background, highlight and towers use; units and projectiles below read gameState.scrollX
		// directly and do not shake.
		float x = gameState.scrollX, y = gameState.scrollY;
        // 屏幕震動
        if(gameState.shakeFrames > 0) {
        	// shakeFrames counts down once per drawn frame. Each shaking frame adds a fresh
        	// BattleScreen.randomIn(-5, 5) offset on both axes.
        	gameState.shakeFrames--;
            x += BattleScreen.randomIn(-5, 5);
            y += BattleScreen.randomIn(-5, 5);
        }
        drawBackground(x, y);

        // The lane highlight lasts for laneHighlightFrames frames, which a tap sets to 100. The sheet's 40
        // px tiles cover the width starting at tile -1, and the scroll modulo keeps them lined up
        // with the ground.
        if(13 == gameState.state) {
            if(gameState.laneHighlightFrames > 0) {
                gameState.laneHighlightFrames--;
                for(int i = -1; i < 15; i++) {
                    // The scroll stays within minScrollX..0, so (int)x % 40 is zero or negative
                    // and the tiles shift left with the ground. With scrollX -55 the remainder is
                    // -15, so tile -1 starts at -55.
                    int ox = i * 40 + (int)x % 40;
                    int oy = BattleScreen.laneY(gameState.deployLane);
                    // The highlight frame is the counter itself in row 4, so the animation plays
                    // from frame 99 downward as laneHighlightFrames falls.
                    int sd = gameState.gameSprite.frameOf(gameState.laneHighlightFrames, 4);
                    drawFrameAt(gameState.gameSprite, sd, ox, oy);
                }
            }
        }

		float oldx, oldy;
		float cury;
        // 兩側塔樓
        oldx = gameState.leftSide.gateX + x + 60;
        oldy = gameState.rightSide.gateX + x - 60;
        cury = BattleScreen.laneY(0);
        // The left tower uses the row equal to difficulty. The right tower uses the other row, 0
        // when difficulty is 1 and 1 otherwise, so the two sides always come from different rows.
        int cd = gameState.difficulty;
        int cur = gameState.towerSprite.frameOf(leftTowerFrame, cd);
        leftTowerFrame = (leftTowerFrame + 1) % gameState.towerSprite.frameCount(cd);
        drawFrameAt(gameState.towerSprite, cur, oldx, cury);
        if(leftTowerFrame > 3000) {
        	leftTowerFrame = 0;
        }
        
        if(rightTowerFrame > 3000) {
        	rightTowerFrame = 0;
        }
        if(gameState.difficulty == 1)
        	cd = 0;
        else
        	cd = 1;
        int due = gameState.towerSprite.frameOf(rightTowerFrame, cd);
        rightTowerFrame = (rightTowerFrame + 1) % gameState.towerSprite.frameCount(cd);
        drawFrameAt(gameState.towerSprite, due, oldy, cury);
        // In mirrored mode a static tower frame, levelData[0]-1 of row difficulty+2, is drawn 30
        // px inside each gate. Otherwise the castle sheet draws frame 0 at the left side's posX
        // and frame 3 at the right side's posX, both at the left side's y.
        if(gameState.mirrored)
        {
            oldx = gameState.leftSide.gateX + x + 30;
            oldy = gameState.rightSide.gateX + x - 30;
            cury = BattleScreen.laneY(0);
            cd = gameState.difficulty + 2;
            int sx = gameState.levelData[0] - 1;
            cur = gameState.towerSprite.frameOf(sx, cd);
            drawFrameAt(gameState.towerSprite, cur, oldx, cury);
            drawFrameAt(gameState.towerSprite, cur, oldy, cury);
        }
        else
        {
        	float ox = gameState.leftSide.posX + x;
        	float oy = gameState.leftSide.posY + y;
            gameState.castleSprite.draw(gl, ox, oy, 0, -1, 0);
            ox = gameState.rightSide.posX + x;
            gameState.castleSprite.draw(gl, ox, oy, 3, -1, 0);
        }
        // 按行繪製戰場
        for(int i = 0; i < 3; i++) {
            SpriteSheet unitSpr = gameState.bulletSprite;
            for(int j = 0; j < gameState.magicShots.size(); j++) {
                Projectile2 pm = (Projectile2)gameState.magicShots.elementAt(j);
                if(pm.lane != i) continue;
                // A magic shot's frame is arcIndex in its direction row. It is positioned with the
                // unshaken scroll.
                int arrowSource = unitSpr.frameOf(pm.arcIndex, pm.direction);
                drawFrameAt(unitSpr, arrowSource, pm.x + gameState.scrollX, pm.y + gameState.scrollY);
            }
            for(int j = 0; j < gameState.rightUnits.size(); j++)
                drawUnitIcon((Soldier)gameState.rightUnits.elementAt(j), i);
            for(int j = 0; j < gameState.leftUnits.size(); j++)
                drawUnitIcon((Soldier)gameState.leftUnits.elementAt(j), i);
            for(int j = 0; j < gameState.rightUnits.size(); j++)
                drawUnit((Soldier)gameState.rightUnits.elementAt(j), i);
            for(int j = 0; j < gameState.leftUnits.size(); j++)
                drawUnit((Soldier)gameState.leftUnits.elementAt(j), i);
            for(int j = 0; j < gameState.effectList.size(); j++) {
                Tween o = (Tween)gameState.effectList.elementAt(j);
                if(i != o.kind) continue;
                float ax = o.x + gameState.scrollX;
                float ay = o.y + gameState.scrollY;
                // Effects are matched to the lane by kind. Column 1 picks arrow-sheet row
                // difficulty and any other column row difficulty+2. The frame is level-1, and
                // progress is passed as the final argument.
                int idx = o.level - 1;
                if(o.column == 1)
                    gameState.arrowSprite.draw(gl, ax, ay, idx, gameState.difficulty, o.progress);
                else
                    gameState.arrowSprite.draw(gl, ax, ay, idx, gameState.difficulty + 2, o.progress);
            }
            for(int j = 0; j < gameState.shots.size(); j++) {
                Projectile shootArrow = (Projectile)gameState.shots.elementAt(j);
                // Each shot carries its own sheet in target. A negative arcIndex draws nothing
                // this frame; otherwise arcIndex names a frame in the shot's direction row.
                SpriteSheet shotSprite = shootArrow.target;
                if(shootArrow.lane != i) continue;
                int shootArrowSource = shootArrow.arcIndex;
                if(shootArrowSource >= 0) {
                    shootArrowSource = shotSprite.frameOf(shootArrowSource, shootArrow.direction);
                    drawFrameAt(shotSprite, shootArrowSource, shootArrow.x + gameState.scrollX, shootArrow.y + gameState.scrollY);
                }
            }
            // This loop sits inside the lane loop, so update() runs on each live bolt once per
            // lane pass, three times per frame, even though a bolt is drawn only in its own lane's
            // pass. Finished bolts are removed with j-- so the element shifted into slot j is
            // still visited.
            for(int j = 0; j < gameState.attackList.size(); j++) {
                Projectile bolt = (Projectile)gameState.attackList.elementAt(j);
                if(bolt.isDone())
                {
                    gameState.attackList.removeElementAt(j);
                    j--;
                }
                else
                {
                    bolt.update();
                    if(i == bolt.lane)
                        bolt.target.draw(gl, bolt.x + gameState.scrollX, bolt.y + gameState.scrollY, bolt.arcIndex / 5, bolt.direction, 0.0f);
                }
            }
            for(int j = 0; j < gameState.touches.size(); j++) {
                Target mark = (Target)gameState.touches.elementAt(j);
                // Touch marks are drawn only while in mark states 0 or 4. Variant 1 uses row 2 of
                // the game sheet and every other variant row 3, at frame mark.frame.
                if(mark.group == i && (mark.state == 0 || mark.state == 4)) {
                    float ax = mark.posX + gameState.scrollX;
                    float ay = mark.posY + gameState.scrollY;
                    int row = 3;
                    if(mark.variant == 1) row = 2;
                    int frame = gameState.gameSprite.frameOf(mark.frame, row);
                    drawFrameAt(gameState.gameSprite, frame, ax, ay);
                }
            }
        }
        // flashIndex -1 means no flash. While it is set, a grid of 3 lanes by 10 tiles of 80 px is
        // drawn once flashFrame is non-negative, so a negative start acts as a delay. flashFrame
        // rises every frame, and the flash ends once it passes flashMax.
        if(gameState.flashIndex != -1) {
            if(gameState.flashFrame >= 0) {
                for(int i = 0; i < 3; i++) {
                    for(int j = 0; j < 10; j++) {
                        int ox = j * 80 + (int)x % 80;
                        int oy = BattleScreen.laneYPlus(i);
                        int sd = gameState.effectSprite.frameOf(gameState.flashFrame, gameState.flashIndex);
                        drawFrameAt(gameState.effectSprite, sd, ox, oy);
                    }
                }
            }
            gameState.flashFrame++;
            if(gameState.flashFrame > gameState.flashMax) {
            	gameState.flashIndex = -1;
            }
        }
        // 防禦基地
        if(!gameState.mirrored)
        {
            // 左
            oldx = gameState.leftSide.posX + x;
            // Without mirroring, both bases are drawn at the left base's y, and effect frame 95 or
            // 96 overlays a base while its active flag is set. With mirroring, the tower frame
            // chosen earlier is drawn again at lane 3's y.
            oldy = gameState.leftSide.posY + y;
            gameState.leftSide.draw(gl, oldx, oldy);
            if(gameState.leftSide.active)
                drawFrameAt(gameState.effectSprite, 95, oldx, oldy);
            // 右
            oldx = gameState.rightSide.posX + x;
            gameState.rightSide.draw(gl, oldx, oldy);
            if(gameState.rightSide.active)
                drawFrameAt(gameState.effectSprite, 96, oldx, oldy);
        }
        else
        {
            oldx = gameState.leftSide.gateX + x + 30;
            oldy = gameState.rightSide.gateX + x - 30;
            cury = BattleScreen.laneY(3);
            cd = gameState.difficulty + 2;
            int sx = gameState.levelData[0] - 1;
            cur = gameState.towerSprite.frameOf(sx, cd);
            drawFrameAt(gameState.towerSprite, cur, oldx, cury);
            drawFrameAt(gameState.towerSprite, cur, oldy, cury);
        }
        // Money is drawn at (40, 7) with digit frames from 57 and 11 px spacing, followed by the
        // two fixed bottom panel frames.
        SpriteSheet spr = gameState.gameSprite;
        drawNumber(gameState.money, spr, 40, 7, 11, 57);
        drawFrameAt(spr,  0,  30,  250);
        drawFrameAt(spr, 98, 422,  250);

        if(!gameState.minimapHidden)
        {
            float n,m;
            // 小地圖
            drawFrameAt(spr, 78, 335, 5);
            setClip(341,  9, 153, 38);
            for(int j = 0; j < gameState.leftUnits.size(); j++)
            {
                Soldier soldier = (Soldier)gameState.leftUnits.elementAt(j);
                // Unit x is divided by scaleX and shifted by 340 into the clipped strip that
                // starts at 341, and each lane adds 10 px from y 17. Left units draw frame 81 and
                // right units frame 80.
                m = soldier.posX / gameState.scaleX + 310 + 30;
                n = soldier.lane * 10 + 17;
                drawFrameAt(spr, 81, m, n);
            }
            for(int j = 0; j < gameState.rightUnits.size(); j++)
            {
                Soldier soldier = (Soldier)gameState.rightUnits.elementAt(j);
                m = soldier.posX / gameState.scaleX + 310 + 30;
                n = soldier.lane * 10 + 17;
                drawFrameAt(spr, 80, m, n);
            }
            resetClip();
            float cursorPosX = -gameState.scrollX;
            // The marker follows -scrollX + 240, scaled like the units. With scaleX 10 and scrollX
            // -600 it lands at 310 + 84 + 30 = 424.
            m = 310 + (cursorPosX + 240) / gameState.scaleX + 30;
            n = 27;
            drawFrameAt(spr, 79, m, n);
        }

        // 左侧基地条
        setClip(119, 260, (int)(132 * gameState.leftSide.healthRatio()), 8);
        drawFrameAt(spr, 1, 119, 260);
        // 右侧基地条
        setClip((int)(132 - 132 * gameState.rightSide.healthRatio()) + 259 + 30, 260,  132,    8);
        drawFrameAt(spr, 2, 259 + 30, 260);
        resetClip();
        drawFrameAt(spr, 4, gameState.cursorX + 30, gameState.cursorY);
        // 進度條
        int lv = (int)(53.0F - 53.0F * gameState.currentWaveProgress() / gameState.waveTarget);
        setClip(gameState.cursorX + 30, lv + gameState.cursorY, 53, 53);
        drawFrameAt(spr, 5, gameState.cursorX + 30, gameState.cursorY);
        resetClip();
        for(int n = 0; n < gameState.queueSlots.size(); n++)
        {
            Soldier2 targetSoldier = (Soldier2)gameState.queueSlots.elementAt(n);
            // A slot icon is frame unitType+7, or unitType+118 at difficulty 0. Under it goes
            // frame 77 when fully upgraded, otherwise level+68. Frame 7 covers a slot while it is
            // attacking, or covers every slot while cooldownOn is set.
            int soldierSource = targetSoldier.unitType + 8 - 1;
            if(gameState.difficulty == 0)
                soldierSource = targetSoldier.unitType + 119 - 1;
            drawFrameAt(spr, soldierSource, targetSoldier.posX + 30, targetSoldier.posY);
            if(targetSoldier.isFullyUpgraded())
                drawFrameAt(spr, 77, targetSoldier.posX + 30, targetSoldier.posY + 20);
            else
                drawFrameAt(spr, targetSoldier.level + 67 + 1,    targetSoldier.posX + 30, targetSoldier.posY + 20);
            if(targetSoldier.isAttacking() || gameState.cooldownOn)
                drawFrameAt(spr, 7,                targetSoldier.posX + 30, targetSoldier.posY);
        }
        // 冷卻遮罩
        for(int n = 0; n < gameState.queueSlots.size(); n++)
        {
        	Soldier2 soldier = (Soldier2)gameState.queueSlots.elementAt(n);
            if(soldier.isAttacking())
            {
                // The mask's height is 32*(1-progress), with progress capped at 1, so it shrinks
                // to nothing as getProgress() reaches 1. At 0.25 it is 24 px tall.
                float fg = 32 - 32 * Math.min(1.0F, soldier.getProgress());
                drawFrameScaled(spr, 7, soldier.posX + 30, soldier.posY, 32, fg);
            }
        }
        // 繪製部署單元
        if(gameState.selectedUnit != -1)
        {
            // While a unit type is selected, its queue icon gets frame unitType+26 as a highlight.
            // The deploy cursor shows only while no wave is running.
            for(int n = 0; n < gameState.queueIcons.size(); n++)
            {
            	Soldier2 targetSoldier = (Soldier2)gameState.queueIcons.elementAt(n);
                if(gameState.selectedUnit == targetSoldier.unitType)
                    drawFrameAt(spr, targetSoldier.unitType + 27 - 1, targetSoldier.posX + 30, targetSoldier.posY);
            }
            if(!gameState.waveRunning)
            {
                drawFrameAt(spr, 6, gameState.cursorX + 30, gameState.cursorY);
                // The deploy cursor draws two phases of the same row half a cycle apart. deployCursorFrame
                // wraps by the row's frame count.
                int cursor = gameState.gameSprite.frameOf(deployCursorFrame, 5);
                int g = gameState.gameSprite.frameCount(5);
                deployCursorFrame = (deployCursorFrame + 1) % g;
                drawFrameAt(spr, cursor, gameState.cursorX + 30, gameState.cursorY);
                cursor = gameState.gameSprite.frameOf(g / 2 + deployCursorFrame, 5);
                drawFrameAt(spr, cursor, gameState.cursorX + 30, gameState.cursorY);
                if(deployCursorFrame > 500)
                    deployCursorFrame = 0;
            }
        }
        // The unit count uses digit frames from 57 while priority is within maxStock and from 82
        // once it exceeds it. Frame 56 separates it from maxStock, and both base health values use
        // digit frames from 45.
        if(gameState.leftSide.priority <= gameState.leftSide.maxStock)
            drawNumber(gameState.leftSide.priority, spr, 53, 251,   9, 57);
        else
            drawNumber(gameState.leftSide.priority, spr, 51, 250,  9, 82);
        drawFrameAt(spr, 56,  80, 251);
        drawNumber(gameState.leftSide.maxStock, spr, 85, 251,  9, 57);
        drawNumber(gameState.leftSide.health, spr,  138, 251,  9, 45);
        drawNumber(gameState.rightSide.health, spr,  320, 251,   9, 45);
        // 繪製時間
        drawNumber(gameState.minutes, spr, 243, 301,   9, 45);
        drawFrameAt(spr, 55, 263, 301);
        drawNumber(gameState.seconds, spr, 274, 301,   9, 45);
        // Lane-3 shots are drawn last, from effectSprite and above the HUD. They are shifted 30 px
        // right, and only kind 5 also follows the scroll; other lane-3 shots stay fixed on screen.
        spr = gameState.effectSprite;
        for(int i = 0; i < gameState.shots.size(); i++)
        {
            Projectile exhaust = (Projectile)gameState.shots.elementAt(i);
            if(exhaust.lane != 3)
                continue;

            int u = spr.frameOf(exhaust.arcIndex, exhaust.direction);
            float ax = exhaust.x + 30;
            float ay = exhaust.y;
            if(5 == exhaust.kind)
            {
                ax = gameState.scrollX + ax;
                ay = gameState.scrollY + ay;
            }
            spr.draw(gl, ax, ay, u, -1, 0.0f);
        }
	}
	
	private void drawHeader()
	{
		// Result panel for states 16 and 17, drawn over the battle. The title is frame 20 when
		// timeUp is set, 21 in state 17 and 22 otherwise. Stars below prevLevel use frame 24,
		// those below newLevel frame 23, and the rest frame 25.
		SpriteSheet spr = gameState.balanceSprite;
		drawFrameAt(spr, 27, 105, 48);
		if(gameState.timeUp)
			drawFrameAt(spr, 20, 105+37, 43);
		else if(17 == gameState.state)
			drawFrameAt(spr, 21, 105+37, 43);
		else
			drawFrameAt(spr, 22, 105+37, 43);
		// 星級
		for(int i = 0; i < 3; i++) {
			// The three stars sit at x 155, 235 and 315.
			float f = i * 80 + 50 + 105.0F;
			if(gameState.prevLevel > i)
				drawFrameAt(spr, 24, f, 98);
			else if(gameState.newLevel > i)
				drawFrameAt(spr, 23, f, 98);
			else
				drawFrameAt(spr, 25, f, 98);
		}
		// The bonus lines use digit frames from 10, one below the other at 22 px steps. The reward
		// total uses digit frames from 0.
		drawNumber(gameState.bonusBase, spr, 325, 159, 11, 10);
		drawNumber(gameState.timeBonus, spr, 325, 181, 11, 10);
		drawNumber(gameState.bonusStep, spr, 325, 203, 11, 10);
		drawFrameAt(spr, 26, 125, 223);
		drawNumber(gameState.bonusReward, spr, 282, 226, 11, 0);
	}
	
    /**
     * One frame has two stages. First the current screen advances its logic, then it draws.
     * Anything that changes titleRow in the first stage takes effect in the same frame's
     * drawing.
     */
    @Override
    public final void update()
    {
        // 更新狀態後繪製當前場景
        GameRef sb = this.stateUpdater;
        // Called every frame before the state switch, whatever the state.
        sb.game.accumulateTime();
        switch(sb.game.state)
        {
        case 0:
        	BattleScreen screen = sb.game;
        	// The splash timer is compared as it was before this frame's decrement, so a timer of
        	// 3 starts loading on the fourth frame, when the value read is 0.
        	float pos = screen.splashTimer;
            screen.splashTimer = pos-1;
            if(pos <= 0)
            	sb.game.startLoading(1);
            break;
        case 4:
            // Sound 20 plays on frame 26 of title row 2.
            if(titleFrame == 26 && titleRow == 2)
            {
                sb.game.playSound( 20);
            }
            break;
        case 5:
            // stopped makes the timeout fire once: startLoading(1) runs on the first frame past
            // stopScale and never again until the flag is cleared.
            if(!sb.game.stopped)
            {
                if(sb.game.secondsSince(sb.game.stopTime) > sb.game.stopScale)
                {
                    sb.game.stopped = true;
                    sb.game.startLoading(1);
                }
            }
            break;
        case 11:
            // Shop inertia: scrolling is set on release in ACTION_UP. BattleScreen.approach pulls
            // scrollSpeed toward 0, scrolling stops only when it reaches exactly 0.0, and until
            // then shopY moves by it, clamped to -270..0. For example, shopY -265 with speed -8
            // clamps to -270.
            if(sb.game.scrolling)
            {
                // 減速
                sb.game.scrollSpeed = BattleScreen.approach(sb.game.scrollSpeed, 0, 1);
                if(sb.game.scrollSpeed == 0.0F)
                    sb.game.scrolling = false;
                else
                {
                    sb.game.shopY = Math.max(Math.min(0, sb.game.shopY + sb.game.scrollSpeed), -270);
                }
            }
            break;
        // Win is checked before loss, so a frame that meets both ends in state 17. Units update
        // only while updateTick() returns false.
        case 13:
            if(sb.game.rightFinished())
            {
                // 已勝利
                sb.game.startRetreat(17);
            }
            else if(sb.game.leftFinished())
            {
                // 已失敗
                sb.game.startRetreat(16);
            }
            else if(!sb.game.updateTick())
            {
            	// The sides update first, then the queue slots and icons, then each unit list. The
            	// unit loops advance j only past live units, because removing a dead unit shifts
            	// the next one into slot j.
            	sb.game.rightSide.update();
            	sb.game.leftSide.update();
                for(int i=0; i<sb.game.queueSlots.size(); i++)
                	((Soldier2)sb.game.queueSlots.elementAt(i)).update();
                for(int i=0; i<sb.game.queueIcons.size(); i++)
                	((Soldier2)sb.game.queueIcons.elementAt(i)).update();
                for(int j = 0; j < sb.game.rightUnits.size(); )
                {
                	Soldier fighter = (Soldier)sb.game.rightUnits.elementAt(j);
                    if(fighter.isDead())
                    {
                    	// A dead right unit frees its priority load on the right side and adds
                    	// wave progress: 1 at difficulty 0, 2 otherwise. Its spawnCost goes to
                    	// goldGain, and it counts toward both spawnCount and killCount.
                    	sb.game.rightSide.removeLoad(fighter.priority);
                        if(sb.game.difficulty == 0)
                        	sb.game.addWaveProgress(1.0F);
                        else
                        	sb.game.addWaveProgress(2.0F);
                        sb.game.goldGain += fighter.spawnCost;
                        sb.game.rightUnits.removeElementAt(j);
                        sb.game.spawnCount++;
                        sb.game.killCount++;
                        continue;
                    }
                    fighter.update();
                    j++;
                    // 生存模式下越過城門
                    if(sb.game.mirrored && fighter.posX < sb.game.leftSide.gateX)
                    {
                    	// In mirrored mode, a unit that passes the opposing gate damages that side
                    	// by its spawnCost and is set to state 7. The test follows update(), so it
                    	// uses the new position.
                    	sb.game.leftSide.takeDamage(fighter.spawnCost);
                        fighter.setState(7);
                    }
                }
                for(int j = 0; j < sb.game.leftUnits.size(); )
                {
                	Soldier fighter = (Soldier)sb.game.leftUnits.elementAt(j);
                    if(fighter.isDead())
                    {
                    	// Left losses always add 1 to wave progress, whatever the difficulty, and
                    	// they feed expGain and lostCount instead of the right-side counters.
                    	sb.game.leftSide.removeLoad(fighter.priority);
                        sb.game.addWaveProgress(1.0F);
                        sb.game.expGain += fighter.spawnCost;
                        sb.game.leftUnits.removeElementAt(j);
                        sb.game.lostCount++;
                        continue;
                    }
                    fighter.update();
                    j++;
                    if(sb.game.mirrored && fighter.posX > sb.game.rightSide.gateX)
                    {
                    	sb.game.rightSide.takeDamage(fighter.spawnCost);
                        fighter.setState(7);
                    }
                }
                // 鼠标松开时滚动
                if(sb.game.scrollRequested)
                {
                    // Battlefield fling, the same pattern as the shop: scrollVel is pulled toward
                    // 0, and scrollX moves by it, clamped between minScrollX and 0.
                    sb.game.scrollVel = BattleScreen.approach(sb.game.scrollVel, 0, 1);
                    if(sb.game.scrollVel == 0.0F)
                        sb.game.scrollRequested = false;
                    else
                        sb.game.scrollX = Math.max(Math.min(0, sb.game.scrollX + sb.game.scrollVel), sb.game.minScrollX);
                }
                // A projectile tests for hits only while moving. stepCount -1 tries the right
                // units and, if tryHitList returns false, the right side; stepCount 1 does the
                // same against the left. No other value tests anything.
                for(int i = 0; i < sb.game.magicShots.size(); i++)
                {
                    Projectile2 arrow = (Projectile2)sb.game.magicShots.elementAt(i);
                    if(arrow.isDone())
                    {
                        sb.game.magicShots.removeElementAt(i);
                        i--;
                    }
                    else
                    {
                        arrow.update();
                        if(!arrow.isMoving())
                            continue;
                        if(arrow.stepCount == -1)
                        {
                            if(!arrow.tryHitList(sb.game.rightUnits))
                                arrow.tryHitUnit(sb.game.rightSide);
                        }
                        else if(arrow.stepCount == 1)
                        {
                            if(!arrow.tryHitList(sb.game.leftUnits))
                                arrow.tryHitUnit(sb.game.leftSide);
                        }
                    }
                }
                for(int i = 0; i < sb.game.shots.size(); i++)
                {
                    Projectile shootArrow = (Projectile)sb.game.shots.elementAt(i);
                    if(shootArrow.isDone())
                    {
                        sb.game.shots.removeElementAt(i);
                        i--;
                    }
                    else
                    {
                        shootArrow.update();
                        if(shootArrow.isMoving())
                        {
                            // Shots follow the same rule as arrows.
                            if(shootArrow.stepCount == -1)
                            {
                                if(!shootArrow.tryHitList(sb.game.rightUnits))
                                    shootArrow.tryHitUnit(sb.game.rightSide);
                            }
                            else if(shootArrow.stepCount == 1)
                            {
                                if(!shootArrow.tryHitList(sb.game.leftUnits))
                                    shootArrow.tryHitUnit(sb.game.leftSide);
                            }
                        }
                    }
                }
                // Touch marks tick until done and are then removed. Effects are removed once their
                // state is 7 and are updated otherwise. All of this runs only on frames where
                // updateTick() returned false.
                for(int i = 0; i < sb.game.touches.size(); i++)
                {
                    Target mark = (Target)sb.game.touches.elementAt(i);
                    if(mark.isDone()) {
                    	sb.game.touches.removeElementAt(i);
                        i--;
                    } else {
                        mark.tick();
                    }
                }
                for(int i = 0; i < sb.game.effectList.size(); i++)
                {
                    Tween sp = (Tween)sb.game.effectList.elementAt(i);
                    if(sp.state == 7)
                    {
                    	sb.game.effectList.removeElementAt(i);
                        i--;
                    }
                    else
                    {
                        sp.update();
                    }
                }
            }
            break;
        case 18:
            // End sequence: once endDelay seconds have passed since endTime, the state becomes
            // endKind. Until then, after each 0.3 s gap a kind-5 front attack spawns at endX minus
            // endDir times randomIn(-20, 10). Mirrored mode pushes it a further 30..50 px and
            // picks lanes from randomIn(0, 3); otherwise from randomIn(-2, 3).
            if(sb.game.secondsSince(sb.game.endTime) > sb.game.endDelay)
            {
                sb.game.setState(sb.game.endKind);
            }
            else
            {
                if(sb.game.secondsSince(sb.game.lastActionTime) > 0.3)
                {
                    int sx = BattleScreen.randomIn(0, 3);
                    float px = sb.game.endX - sb.game.endDir * BattleScreen.randomIn(-20, 10);
                    if(!sb.game.mirrored)
                        sx = BattleScreen.randomIn(-2, 3);
                    else
                        px -= sb.game.endDir * BattleScreen.randomIn(30, 50);
                    sb.game.musicFx.reset();
                    sb.game.addFrontAttack(5, px, BattleScreen.laneYPlus(sx), 3, -1);
                    sb.game.lastActionTime = sb.game.currentGameTime();
                }
                // Here shots only move. No hit tests run in this state, but drawGameplay still
                // draws them.
                for(int i = 0; i < sb.game.shots.size(); i++)
                {
                	Projectile shootArrow = (Projectile)sb.game.shots.elementAt(i);
                    if(shootArrow.isDone())
                    {
                        sb.game.shots.removeElementAt(i);
                        i--;
                    }
                    else
                    {
                        shootArrow.update();
                    }
                }
            }
            break;
        }
        gameState.musicPlayer.resetReady();
        
        gameState.musicPlayer.resetReady();

        // Each frame starts from a 566 by 320 clip at the origin. The drawing branches narrow it
        // and reset it as they go.
        setClip(0, 0, 566, 320);
		// Second stage: draw for gameState.state as it stands after the logic above, which may
		// already differ from the state the frame began with.
		switch(gameState.state) {
		case 0:
            drawTextureAt(textures[0], 0, 0);
			break;
        case 1:
        case 2:
        case 3:
        case 5:
        case 21:
            // Loading moves forward 10 units per frame. The spinner frame is loadProgress/10
            // wrapped by the sheet's frame count, so it advances one frame per update.
            gameState.loadProgress += 10;
            // mode decides which BattleScreen handler receives the growing loadProgress. With any
            // mode other than 1, 3, 8 or 10, only the loading screen is drawn.
            switch(gameState.mode) {
            case 1:
            	gameState.handleMenuAction(gameState.loadProgress);
                break;
            case 3:
            	gameState.handleStateEvent(gameState.loadProgress);
                break;
            case 8:
            case 10:
            	gameState.handleSceneChange(gameState.loadProgress);
                break;
            }
            gameState.loadingSprite.setScale(1.04F, 1.0F);
            gameState.loadingSprite.draw(gl, 0.0F, 0.0F, 0, -1, 0.0F);
            int loadFrame = gameState.loadProgress / 10 % gameState.loadingSprite.frameCount(0);
            gameState.loadingSprite.draw(gl, 200.0F, 250.0F, loadFrame, 0, 0.0F);
            break;
        case 4:
            // Each menu button has an idle and a pressed frame, chosen by menuButton, which
            // ACTION_DOWN sets from the tapped column. The first button's frame pair also depends
            // on recordEmpty.
            gameState.menuSprite.draw(gl, 0, 0, 0, -1, 0.0f);
            if(gameState.recordEmpty) {
                if(gameState.menuButton == 0)
                    gameState.menuSprite.draw(gl, 10, 260, 8, -1, 0.0f);
                else
                    gameState.menuSprite.draw(gl, 10, 260, 7, -1, 0.0f);
            } else {
                if(gameState.menuButton == 0)
                    gameState.menuSprite.draw(gl, 10, 260, 6, -1, 0.0f);
                else
                    gameState.menuSprite.draw(gl, 10, 260, 5, -1, 0.0f);
            }
            if(gameState.menuButton == 2)
                gameState.menuSprite.draw(gl, 190, 260, 10, -1, 0.0f);
            else
                gameState.menuSprite.draw(gl, 190, 260, 9, -1, 0.0f);
            if(gameState.menuButton == 4)
                gameState.menuSprite.draw(gl, 370, 260, 4, -1, 0.0f);
            else
                gameState.menuSprite.draw(gl, 370, 260, 3, -1, 0.0f);
            // titleFrame rolls over past 3000 to keep the frame index bounded. After frame 134 the
            // title row switches to 3 and slows from /3 to /5.
            gameState.titleSprite.draw(gl, 0, 0, titleFrame / 3, 0, 0.0f);
            if(titleFrame > 3000) {
            	titleFrame = 0;
            }
            titleFrame++;
            if(titleFrame > 134)
            	titleRow = 3;
            if(titleRow == 3) {
                gameState.titleSprite.draw(gl, 0, 30, titleFrame / 5, titleRow, 0.0f);
            } else {
                gameState.titleSprite.draw(gl, 0, 30, titleFrame / 3, titleRow, 0.0f);
            }
            break;
        case 6:
            // Options screen: sound button frame 11 when on and 12 when off, second button 16 or
            // 15 by recordEmpty, back button 18 while held and 17 otherwise. It shares titleFrame
            // with the menu, so the title animation continues across the two screens.
            gameState.menuSprite.draw(gl, 0, 0, 0, -1, 0.0f);
            if(gameState.soundOn) {
                gameState.menuSprite.draw(gl, 10, 260, 11, -1, 0.0f);
            } else {
                gameState.menuSprite.draw(gl, 10, 260, 12, -1, 0.0f);
            }
            if(gameState.recordEmpty) {
                gameState.menuSprite.draw(gl, 190, 260, 16, -1, 0.0f);
            } else {
                gameState.menuSprite.draw(gl, 190, 260, 15, -1, 0.0f);
            }
            if(gameState.optionsBackHeld) {
                gameState.menuSprite.draw(gl, 370, 260, 18, -1, 0.0f);
            } else {
                gameState.menuSprite.draw(gl, 370, 260, 17, -1, 0.0f);
            }
            gameState.titleSprite.draw(gl, 0, 0, titleFrame / 3, 0, 0.0f);
            if(titleFrame > 3000) {
            	titleFrame = 0;
            }
            titleFrame++;
            if(titleFrame > 134)
            	titleRow = 3;
            if(titleRow == 3) {
                gameState.titleSprite.draw(gl, 0, 30, titleFrame / 5, titleRow, 0.0f);
            } else {
                gameState.titleSprite.draw(gl, 0, 30, titleFrame / 3, titleRow, 0.0f);
            }
            break;
        case 7:
            {
            	// In-game settings panel over the background. The sound and music rows show frame
            	// 94 when on and 95 when off; the minimap row shows 97 when hidden and 96
            	// otherwise.
            	drawBackground(gameState.scrollX, gameState.scrollY);
                SpriteSheet spr = gameState.gameSprite;
                drawFrameAt(spr, 93, 135, 24);
                if(gameState.soundOn)
                    drawFrameAt(spr, 94, 260, 76);
                else
                    drawFrameAt(spr, 95, 260, 76);
                if(gameState.musicOn)
                    drawFrameAt(spr, 94, 260, 76+48);
                else
                    drawFrameAt(spr, 95, 260, 76+48);
                if(gameState.minimapHidden)
                    drawFrameAt(spr, 97, 260, 76+48+50);
                else
                    drawFrameAt(spr, 96, 260, 76+48+50);
            }
            break;
        case 8:
        	drawTextureAt(textures[2], 30, 0);
            break;
        case 9:
            // The helpPage picker draws texture helpPage+28 only while helpPage < helpPageCount.
            // Once helpPage reaches the maximum, nothing is drawn.
            if(gameState.helpPage < gameState.helpPageCount)
            	drawTextureAt(textures[gameState.helpPage + 28], 30, 0);
            break;
        case 10: // choosing map
        {
            float i = gameState.listOffset, j = gameState.panY;
            // listOffset and panY move the map and every stage marker together. A waiting stage
            // draws frame 6. A stage with level above 0 draws base frame 5-difficulty plus frame
            // level+7. Any other stage draws frame difficulty+4.
            gameState.worldMapSprite.draw(gl, i, j, gameState.difficulty + 0, -1, 0.0f);
            {
            	float ox, oy;
                for(int k = 0; k < gameState.mapStages.size(); k++)
                {
                	Soldier2 ms = (Soldier2)gameState.mapStages.elementAt(k);
                    ox = i + ms.posX;
                    oy = j + ms.posY;
                    if(ms.waiting)
                    {
                        gameState.worldMapSprite.draw(gl, ox, oy, 6, -1, 0.0F);
                    }
                    else
                    {
                        if(ms.level > 0)
                        {
                            gameState.worldMapSprite.draw(gl, ox, oy, 5 - gameState.difficulty,    -1, 0.0f);
                            gameState.worldMapSprite.draw(gl, ox, oy, ms.level + 7,    -1, 0.0f);
                        }
                        else
                        {
                            gameState.worldMapSprite.draw(gl, ox, oy, gameState.difficulty + 4,    -1, 0.0f);
                        }
                    }
                }

                // 雲朵
                for(int k = 0; k < 2; k++)
                {
                    // Two clouds start 960 px apart and drift left 1 px per frame. One that passes
                    // -960 restarts at 960 plus randomIn(0, 20).
                    cloudOffsets[k]--;
                    if(cloudOffsets[k] < -960)
                        cloudOffsets[k] = BattleScreen.randomIn(0, 20) + 960;
                    gameState.worldMapSprite.draw(gl, i + cloudOffsets[k], j, 2, -1, 0.0f);
                }
            }
            gameState.worldMapSprite.draw(gl, 0, 0, 3, -1, 0.0f);
            // Stage popup: marks below selectedStage are lit with frame 22. Each of six slotTable
            // entries shows frame 18 when -1, otherwise the entry plus 27, or plus 0 at difficulty
            // 0. mirrored picks frame 46 over 45. levelId and levelData[8] are printed as numbers.
            if(gameState.stagePopupOpen)
            {
                gameState.iconSprite.draw(gl, 130, 75, 19, -1, 0.0f);
                float px, py;
                for(int k = 0; k < 3; k++)
                {
                    px = k * 80 + 30 + 130.0F;
                    py = 110.0F;
                    if(gameState.selectedStage > k)
                        gameState.iconSprite.draw(gl, px, py, 22, -1, 0.0f);
                    else
                        gameState.iconSprite.draw(gl, px, py, 20, -1, 0.0f);
                }
                for(int k = 0; k < 6; k++)
                {
                    px = k * 40 + 25 + 130.0F;
                    py = 170.0F;
                    if(gameState.slotTable[k] != -1)
                    {
                        int soldierCode = gameState.slotTable[k] + 27;
                        if(gameState.difficulty == 0)
                            soldierCode = gameState.slotTable[k] + 0;
                        gameState.iconSprite.draw(gl, px, py, soldierCode, -1, 0.0f);
                    }
                    else
                    {
                        gameState.iconSprite.draw(gl, px, py, 18, -1, 0.0f);
                    }
                }
                if(gameState.mirrored)
                    gameState.iconSprite.draw(gl, 195, 85, 46, -1, 0.0f);
                else
                    gameState.iconSprite.draw(gl, 195, 85, 45, -1, 0.0f);

                gameState.iconSprite.draw(gl, 170, 253, 23, -1, 0.0f);
                gameState.iconSprite.draw(gl, 290, 250, 25, -1, 0.0f);

                gameState.worldMapSprite.draw(gl,  240,  73,   13,    -1, 0.0f);
                drawNumber(gameState.levelId, gameState.worldMapSprite, 330,  73,   14,      14);

                gameState.worldMapSprite.draw(gl,  145,  215,   41,    -1, 0.0f);
                drawNumber(gameState.levelData[8], gameState.worldMapSprite, 290,  221,   11,      31);

                gameState.worldMapSprite.draw(gl,  250,  216,   30,    -1, 0.0f);

            }
        }
            break;
        case 11: // shop
            {
                // cursorMode 0 shows the item cards at fixed positions. Any other value shows the
                // soldier cards, scrolled by shopX and shopY inside a 480 by 180 clip at (30, 40).
                float i = gameState.shopX + 30, j = gameState.shopY;
                int rightSoldier = gameState.selectedId;
                if(gameState.cursorMode == 0)
                {
                	gameState.shopSprite.draw(gl, 30, 0.0f, 77, -1, 0.0f);
                    gameState.shopSprite.draw(gl, 30, 0.0f, 33, -1, 0.0f);
                    for(int k = 0; k < gameState.itemCards.size(); k++)
                    {
                    	Soldier2 ms = (Soldier2)gameState.itemCards.elementAt(k);
                        int soldierSource = ms.unitType + 34 - 1;
                        float ax = ms.posX + 30, ay = ms.posY;
                        gameState.shopSprite.draw(gl, ax, ay, soldierSource, -1, 0.0f);
                        if(ms.finished)
                        {
                            if(ms.isFullyUpgraded())
                                drawFrameAt(gameState.shopSprite, 15,    ax + 70.0F, ay + 23.0F);
                            else
                            {
                                gameState.shopSprite.draw(gl, ax + 70.0f,    ay + 23.0f, 6, -1, 0.0f);
                                // The upgrade level is printed one-based, so level 0 shows 1.
                                drawNumberGl(gl, gameState.shopSprite, ms.level + 1, 70 + ax + 23, 23 + ay);
                            }
                        }
                        if(rightSoldier == ms.unitType)
                        	gameState.shopSprite.draw(gl, ax, ay, gameState.shopSprite.frameOf(0, 1), -1, 0.0f);
                        // 图标使用
                        float iax = 43.0F + ax, iay = 5.0F + ay;
                        drawTextureAt(gameState.textures[ms.unitType], iax, iay);
                    }
                    gameState.shopSprite.draw(gl, 30, 0.0f, 80, -1, 0.0f);
                    // Each castle stat adds a leftSide base value to its shop bonus. Note that pz,
                    // maxStock plus castleY, goes in the last column, and pw, bodyWidth plus
                    // castleW, in the third.
                    int px = gameState.leftSide.health + gameState.castleX;
                    int py = gameState.leftSide.attackDamage + gameState.castleZ;
                    int pz = gameState.leftSide.maxStock + gameState.castleY;
                    int pw = gameState.leftSide.bodyWidth + gameState.castleW;
                    drawNumber(px, gameState.shopSprite, 100, 228, 9, 18);
                    drawNumber(py, gameState.shopSprite, 235, 228, 9, 18);
                    drawNumber(pw, gameState.shopSprite, 340, 228, 9, 18);
                    drawNumber(pz, gameState.shopSprite, 435, 228, 9, 18);
                }
                else
                {
                    resetClip();
                    gameState.shopSprite.draw(gl, 30, 0.0f, 76, -1, 0.0f);
                    setClip(30,  40,  480, 180);
                    gameState.shopSprite.draw(gl, i, j, gameState.shopFirst, -1, 0.0f);
                    float ax, ay;
                    int sx = 0, sy = 0, sz = 0, sw = 0, sv = 0;
                    // The selected card's stats are captured while the cards are drawn and printed
                    // in the footer afterwards. If the selected card is waiting or missing, all
                    // five stay 0.
                    for(int k = 0; k < gameState.soldierCards.size(); k++)
                    {
                        Soldier2 ms = (Soldier2)gameState.soldierCards.elementAt(k);
                        int soldierSource = gameState.shopLast + ms.unitType - 1;
                        ax = ms.posX + i;
                        ay = ms.posY + j;
                        if(!ms.waiting)
                        {
                            gameState.shopSprite.draw(gl, ax, ay, soldierSource, -1, 0.0f);
                            if(ms.finished)
                            {
                                if(ms.isFullyUpgraded())
                                    drawFrameAt(gameState.shopSprite, 15,    70.0F + ax, 23.0F + ay);
                                else
                                {
                                    gameState.shopSprite.draw(gl, ax + 70.0f,    ay + 23.0f, 6, -1, 0.0f);
                                    drawNumberGl(gl, gameState.shopSprite, ms.level + 1, 70 + ax + 23, 23 + ay);
                                }
                            }
                            if(rightSoldier == ms.unitType)
                            {
                                gameState.shopSprite.draw(gl, ax, ay, 78, -1, 0.0f);
                                sx = ms.attackDamage;sy = ms.maxHealth;sz = ms.speedStat(); sw = ms.bodyWidth;
                                sv = (int)ms.speedScale;
                            }
                        }
                        else if(rightSoldier == ms.unitType)
                        {
                            gameState.shopSprite.draw(gl, ax, ay, 78, -1, 0.0f);
                        }
                        // 图标使用
                        float iax = ax + 43.0F, iay = ay + 5.0F;
                        drawTextureAt(gameState.textures[ms.unitType], iax, iay);
                    }
                    resetClip();
                    float barx = 495, bary = 48;
                    gameState.shopSprite.draw(gl, barx, bary, 114, -1, 0.0f);
                    // 滾動條
                    drawFrameScaled(gameState.shopSprite, 115, barx, bary - gameState.shopY / 2, 2, 30);

                    gameState.shopSprite.draw(gl, 30, 0.0f, 79, -1, 0.0f);
                    drawNumber(sx, gameState.shopSprite, 65,    228, 9, 18);
                    drawNumber(sy, gameState.shopSprite, 157,    228, 9, 18);
                    drawNumber(sz, gameState.shopSprite, 275,    228, 9, 18);
                    drawNumber(sw, gameState.shopSprite, 372,    228, 9, 18);
                    drawNumber(sv, gameState.shopSprite, 465,    228, 9, 18);
                }

                gameState.shopSprite.draw(gl, 280, 5, 16, -1, 0.0f);
                gameState.shopSprite.draw(gl, 390, 5, 17, -1, 0.0f);
                drawNumber(gameState.money, gameState.shopSprite, 305,    7, 9, 18);
                drawNumber(gameState.skillPoints, gameState.shopSprite, 420,    7, 9, 18);

                gameState.shopSprite.draw(gl, 40, 255, 0, -1, 0.0f);
                // 購買按鈕
                if(!gameState.pendingFree && rightSoldier != -1)
                {
                    if(gameState.pendingCost > 0)
                    {
                        gameState.shopSprite.draw(gl, 350, 255, 82, -1, 0.0f);
                        drawNumber(gameState.pendingCost, gameState.shopSprite, 400, 257, 9, 18);
                        drawFrameAt(gameState.shopSprite, 4, 380, 280);
                    }
                    else
                    {
                        drawFrameAt(gameState.shopSprite, 81, 380, 255);
                        drawNumber(gameState.pendingCount, gameState.shopSprite, 400, 257, 9, 18);
                        drawFrameAt(gameState.shopSprite, 2, 380, 280);
                    }
                }
                // 动画控制
                if(pulseUp)
                {
                    // pulseScale ping-pongs. pulseTick climbs to 15 and falls to 0, flipping
                    // direction at each end, so the scale swings between 0.8 and 0.815. State 23
                    // advances the same counters, so the swing carries over between the two
                    // screens.
                    pulseScale += 0.001f;
                    pulseTick++;
                }
                else
                {
                    pulseScale -= 0.001f;
                    pulseTick--;
                }
                if(pulseTick == 15 || pulseTick == 0)
                    pulseUp = !pulseUp;
                // 额外提示
                drawSprite(textures[35], pulseScale);
            }
            break;
        case 12: // reserve
            {
                SpriteSheet spr = gameState.chooseSprite;
                drawFrame(spr, 78);
                // Sixteen slots form a 4 by 4 grid of 62 by 58 px cells, and slots beyond the
                // owned soldiers draw empty frame 5. For i = 5 the cell is column 1, row 1, at
                // (115, 76).
                for(int i = gameState.shopSlots.size(); i < 16; i++)
                    drawFrameAt(spr, 5, i % 4 * 62 + 23 + 30, i / 4 * 58 + 18);
                for(int i = 0; i < gameState.shopSlots.size(); i++)
                {
                	Soldier2 ms = (Soldier2)gameState.shopSlots.elementAt(i);
                    int soldierSource = ms.unitType + 8 - 1;
                    if(gameState.difficulty == 0)
                        soldierSource = ms.unitType + 92 - 1;
                    float ox = ms.posX + 30, oy = ms.posY;
                    drawFrameAt(spr, 5, ox, oy);
                    drawFrameAt(spr, soldierSource, ox + 10, oy + 7);
                    if(ms.isFullyUpgraded())
                        drawFrameAt(spr, 76, ox + 5, oy + 28);
                    else
                        drawFrameAt(spr, ms.level + 67, ox + 5, oy + 28);
                    // The soldier matching pendingSoldier gets selection frame 7, a portrait frame
                    // of unitType+25 on the right panel, and its health, speed and attack with
                    // digit frames from 44.
                    if(gameState.pendingSoldier == ms.unitType)
                    {
                        drawFrameAt(spr, 7, ox, oy);
                        drawFrameAt(spr, ms.unitType + 26 - 1, 315, 37);
                        drawNumber(ms.maxHealth, spr, 410,    34, 9, 44);
                        drawNumber(ms.speedStat(), spr, 410,    54, 9, 44);
                        drawNumber(ms.attackDamage, spr, 410,    74, 9, 44);
                    }
                    if(ms.isAttacking())
                        drawFrameAt(spr, 6, ox, oy);
                }
                drawFrameAt(spr, 0, 30, 250);
                drawFrameAt(spr, 1, 119, 260);
                drawFrameAt(spr, 2, 289, 260);
                for(int n = 0; n < gameState.queueSlots.size(); n++)
                {
                    Soldier2 targetSoldier = (Soldier2)gameState.queueSlots.elementAt(n);
                    float ax = targetSoldier.posX + 30, ay = targetSoldier.posY;
                    int soldierSource = targetSoldier.unitType + 8 - 1;
                    if(gameState.difficulty == 0)
                        soldierSource = targetSoldier.unitType + 92 - 1;
                    drawFrameAt(spr, soldierSource, ax, ay);
                }
                drawFrameAt(spr, 77, 30, 245);
                // The confirm button shows frame 91 when nothing is pending and 90 otherwise. The
                // middle button shows frame 79 while queueIcons has entries, and frames 3 and 4
                // when it is empty.
                if(gameState.pendingSoldier == -1)
                    drawFrameAt(spr, 91,    421, 245);
                else
                    drawFrameAt(spr, 90,    421, 245);
                if(gameState.queueIcons.size() > 0)
                {
                    drawFrameAt(spr, 79, 243, 246);
                }
                else
                {
                    drawFrameAt(spr, 3,     244, 249);
                    drawFrameAt(spr, 4,     244, 249);
                }
            }
            break;
        case 13:
        	drawGameplay();
        	break;
        case 14:
        	// The pause menu is a single panel frame over the unscrolled background.
        	drawBackground(gameState.scrollX, gameState.scrollY);
            drawFrameAt(gameState.gameSprite, 92, 135, 24);
            break;
		case 16: // 失败
		case 17: // 获胜
			// Result states draw the battle and then the header on top. The end sequence (state
			// 18) draws only the battle.
			drawGameplay();
		    drawHeader();
        	break;
        case 18:
        	drawGameplay();
        	break;
		case 19: // 游戏提示
		{
			// hudLeft is the hint's y and hudRight a countdown. Both drop by 1 per frame while
			// hudRight is positive, so the hint slides up by the starting hudRight in pixels and
			// then stays.
			SpriteSheet spr = gameState.boardSprite;
			drawFrame(spr, 0);
			if(gameState.hintVisible)
				drawFrameAt(spr, 2 - gameState.difficulty, 240, gameState.hudLeft);
			drawFrameAt(spr, 3, 417+1, 259+1);
			if(gameState.hudRight > 0) {
				gameState.hudRight--;
				gameState.hudLeft--;
			}
		}
			break;
        case 23: // 购买选项
            // The four offer positions match the quadrant test in handleTouch: 0 bottom-right, 1
            // bottom-left, 2 top-left, 3 top-right. Moving one here means changing that test too.
            int[] x = {370, 190, 180, 370};
            int[] y = {245, 245, 100, 100};
            gameState.selectSprite.setScale(1.0F, 1.0F);
            gameState.selectSprite.draw(gl, offsetX + 0, 0.0F, 0, 0, 0.0f);
            // The back button frame is backState+28, so backState 0 and 1 select frames 28 and 29.
            gameState.selectSprite.draw(gl, offsetX + 380, 275.0F, gameState.backState + 28, -1, 0.0f);
            for(int i = 0; i < 4; i++)
            {
                // The offer equal to selectedOffer is drawn at 1.05 scale. The scale is set before
                // every draw in this loop, so the highlight applies only to that one offer.
                if(gameState.selectedOffer == i)
                    gameState.selectSprite.setScale(1.05F, 1.05F);
                else
                    gameState.selectSprite.setScale(1.0F, 1.0F);
                gameState.selectSprite.draw(gl, x[i] + offsetX, y[i], (i + 1), -1, 0.0f);
            }

            // 动画控制
            if(pulseUp)
            {
                pulseScale += 0.001f;
                pulseTick++;
            }
            else
            {
                pulseScale -= 0.001f;
                pulseTick--;
            }
            if(pulseTick == 15 || pulseTick == 0)
                pulseUp = !pulseUp;
            break;
		}
    }
	
    /**
     * Turns one MotionEvent into model changes. A press records positions and handles
     * state-specific hits. A move turns finger motion into swipes for the map, the shop and the
     * battlefield. A release commits menu choices, help paging, map taps, inertia and purchases.
     */
    @Override
    public final void handleTouch(MotionEvent event)
    {
        float posX = event.getX(), posY = event.getY();
        // dispatch labels the outer switch, so a loop nested deep inside can end all touch
        // handling once a card or queue slot has taken the press.
        dispatch:
        switch(event.getAction())
        {
		// Any action other than down, move and up, such as cancel, is ignored.
		default:
			break;
        case MotionEvent.ACTION_DOWN:
        {
            // A press resets both reference points and the controller's lastX/lastY. pressed stays
            // true until ACTION_UP clears it.
            lastTouchX = posX;lastTouchY = posY;
            downX = posX;    downY = posY;
            TouchController cm = touchHandler;
            gameState.pressed = true;
            cm.lastX = posX;
            cm.lastY = posY;
            switch(gameState.state)
            {
            case 4:
                if(posY > 250)
                {
                    // The bottom strip splits into 160 px columns: x 0..159 selects button 0,
                    // 160..319 button 2 and 320..479 button 4. A press at y 250 or above sets -1.
                    // A press past x 479 leaves menuButton unchanged.
                    switch((int)posX / 160)
                    {
                    case 0:
                        gameState.menuButton = 0;
                        break;
                    case 1:
                        gameState.menuButton = 2;
                        break;
                    case 2:
                        gameState.menuButton = 4;
                        break;
                    }
                }
                else
                {
                    gameState.menuButton = -1;
                }
                if(gameState.menuButton != -1)
                    gameState.playSound(7);
                break;
            case 6:
                if(posY > 260)
                {
                    switch((int)posX / 160)
                    {
                    case 0:
                        gameState.toggleSound();
                        if(gameState.soundOn)
                        {
                            gameState.musicOn = true;
                            if(gameState.musicFx != null)
                                gameState.musicFx.play();
                        }
                        else
                        {
                            gameState.musicOn = false;
                            if(gameState.musicFx != null)
                                gameState.musicFx.pause();
                        }
                        gameState.playSound(7);
                        break;
                    case 1:
                        if(!gameState.recordEmpty)
                        {
                            gameState.playSound(7);
                            gameState.startGame(0);
                        }
                        break;
                    case 2:
                        gameState.playSound(7);
                        gameState.optionsBackHeld = true;
                        break;
                    }
                }
                break;
            case 7:
                // Hit rectangles in screen coordinates: close returns to previousState, then
                // sound, music and minimap toggles. Each matched rectangle ends the checks.
                if(TouchController.inRect(posX, posY, 169, 227, 332, 268))
                {
                    gameState.playSound(7);
                    gameState.setState(gameState.previousState);
                    break;
                }
                if(TouchController.inRect(posX, posY, 254, 79, 331, 108))
                {
                    gameState.toggleSound();
                    gameState.playSound(7);
                    break;
                }
                if(TouchController.inRect(posX, posY, 257, 127, 332, 156))
                {
                    gameState.toggleMusic();
                    gameState.playSound(7);
                    break;
                }
                if(TouchController.inRect(posX, posY, 247, 170, 332, 208))
                {
                    gameState.playSound(7);
                    gameState.minimapHidden = !gameState.minimapHidden;
                }
                break;
            case 8:
            {
                // Touch x is shifted left by 30 px into the 480-wide content area. The left panel
                // picks difficulty 0 and the right panel 1. With no saved record the game goes to
                // help (state 9) first, otherwise to the map.
                float x = posX - 30;
                boolean chosen;
                if(TouchController.inRect(x, posY, 42, 50, 203, 350))
                {
                    gameState.difficulty = 0;
                    chosen = true;
                }
                else if(TouchController.inRect(x, posY, 282, 50, 450, 350))
                {
                    gameState.difficulty = 1;
                    chosen = true;
                }
                else
                {
                    chosen = false;
                }
                if(chosen)
                {
                    gameState.playSound(14);
                    if(gameState.recordEmpty)
                        gameState.setState(9);
                    else
                        gameState.setState(10);
                }
                break;
            }
            case 11:
            {
                float x = posX - 30;
                System.out.println(x + "GameInput.TouchBegan_GameShop()" + posY);
                // The checks run in order: back to the map, then the two tabs, then the card area.
                // The tab rectangles overlap between x 118 and 128, and there the first tab test
                // wins, selecting tab 1.
                if(TouchController.inRect(x, posY, 10, 255, 72, 316))
                {
                    gameState.playSound(7);
                    gameState.setState(10);
                    break;
                }
                if(TouchController.inRect(x, posY, 0, 0, 128, 41))
                {
                    gameState.playSound(7);
                    gameState.selectShopTab(1);
                    break;
                }
                if(TouchController.inRect(x, posY, 118, 0, 238, 37))
                {
                    gameState.playSound(7);
                    gameState.selectShopTab(0);
                    break;
                }
                if(TouchController.inRect(x, posY, 0, 40, 480, 220))
                {
                    if(gameState.cursorMode == 0)
                    {
                        int index = 0;
                        for(int k = 0; k < gameState.itemCards.size(); k++)
                        {
                            Soldier2 ms = (Soldier2)gameState.itemCards.elementAt(k);
                            if(ms.containsPoint(RandomUtil.toPoint(x, posY)) && gameState.selectShopItem(ms))
                            {
                                // A card is chosen only when it contains the point and
                                // selectShopItem accepts it. The press then ends through break
                                // dispatch, so the buy-button test below is skipped.
                                gameState.selectedIndex = index;
                                gameState.playSound(7);
                                break dispatch;
                            }
                            index++;
                        }
                    }
                    else
                    {
                        float sx = gameState.shopX;
                        float sy = gameState.shopY;
                        int index = 0;
                        for(int k = 0; k < gameState.soldierCards.size(); k++)
                        {
                            Soldier2 ms = (Soldier2)gameState.soldierCards.elementAt(k);
                            // Soldier cards are hit-tested in content coordinates, with shopX and
                            // shopY subtracted to undo the scrolling applied when they are drawn.
                            if(ms.containsPoint(RandomUtil.toPoint(x - sx, posY - sy)) && gameState.selectShopItem(ms))
                            {
                                gameState.selectedIndex = index;
                                gameState.playSound(7);
                                break dispatch;
                            }
                            index++;
                        }
                    }
                }
                // Buying needs a selected index and pendingFree false. selectKind chooses which
                // list selectedIndex refers to. On success sound 13 plays and selectShopItem
                // refreshes the selection; on failure a short toast is shown.
                if(gameState.selectedIndex != -1 && !gameState.pendingFree && TouchController.inRect(x, posY, 350, 280, 464, 313))
                {
                    Soldier2 ms;
                    if(gameState.selectKind == 0)
                        ms = (Soldier2)gameState.itemCards.elementAt(gameState.selectedIndex);
                    else
                        ms = (Soldier2)gameState.soldierCards.elementAt(gameState.selectedIndex);
                    if(gameState.upgradeSoldier(ms))
                    {
                        gameState.playSound(13);
                        gameState.selectShopItem(ms);
                    }
                    else
                    {
                        Toast.makeText(activity, "Lack the money or skill point", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            case 12:
                cm.onReserveTouch(posX, posY);
                break;
            case 13:
            {
                // A press inside the y 93..259 band starts a battlefield drag; anywhere else sets
                // outsideDrag. If the minimap does not take the press, the pause button opens
                // state 14. Otherwise the press goes to the touch marks in world coordinates,
                // picks the deploy lane, and then tries the queue slots and icons.
                float x = posX - 30;
                if(TouchController.inRect(x, posY, 0, 93, 480, 259))
                    cm.dragging = true;
                else
                    cm.outsideDrag = true;
                if(!cm.dragMinimap(x, posY))
                {
                    if(TouchController.inRect(x, posY, 390, 245, 479, 272))
                    {
                        gameState.setState(14);
                    }
                    else
                    {
                        float ox = -gameState.scrollX;
                        float oy = -gameState.scrollY;
                        for(int k = 0; k < gameState.touches.size(); k++)
                            ((Target)gameState.touches.elementAt(k)).onTouch(x + ox, posY + oy);
                        if(posY > 122 && posY < 260)
                        {
                            // A press between y 122 and 260 selects its lane, clamped to 0..2, and
                            // lights that lane for 100 frames in drawGameplay.
                            gameState.deployLane = Math.min(Math.max(BattleScreen.laneIndexOf(posY), 0), 2);
                            gameState.laneHighlightFrames = 100;
                        }
                        if(!gameState.cooldownOn)
                        {
                            // Outside cooldown, a touched slot that is not already attacking tries
                            // to deploy. On success it begins its attack timer, the global
                            // cooldown is marked and a sound chosen by unit type plays; on failure
                            // sound 7 plays. Either way the type becomes selected and the press
                            // ends.
                            for(int k = 0; k < gameState.queueSlots.size(); k++)
                            {
                                Soldier2 ms = (Soldier2)gameState.queueSlots.elementAt(k);
                                if(ms.containsPoint(RandomUtil.toPoint(x, posY)))
                                {
                                    if(!ms.isAttacking())
                                    {
                                        if(gameState.tryDeployLeft(ms.unitType, ms.level))
                                        {
                                            ms.beginAttack();
                                            gameState.markCooldown();
                                            // 按兵種播放音效
                                            switch(ms.unitType)
                                            {
                                            case 1:
                                            case 2:
                                            case 11:
                                            case 12:
                                                gameState.playSound(17);
                                                break;
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 6:
                                                gameState.playSound(15);
                                                break;
                                            case 7:
                                            case 8:
                                                gameState.playSound(19);
                                                break;
                                            case 9:
                                            case 10:
                                                gameState.playSound(16);
                                                break;
                                            case 13:
                                            case 14:
                                            case 15:
                                                gameState.playSound(18);
                                                break;
                                            default:
                                                gameState.playSound(15);
                                                break;
                                            }
                                        }
                                        else
                                        {
                                            gameState.playSound(7);
                                        }
                                    }
                                    gameState.selectedUnit = ms.unitType;
                                    break dispatch;
                                }
                            }
                        }
                        if(!gameState.waveRunning && gameState.selectedUnit != -1)
                        {
                            // Queue icons deploy only when no wave is running and only for the
                            // type already selected. A successful deploy restarts the wave timer,
                            // and only the first matching icon is tried.
                            for(int k = 0; k < gameState.queueIcons.size(); k++)
                            {
                                Soldier2 ms = (Soldier2)gameState.queueIcons.elementAt(k);
                                if(gameState.selectedUnit == ms.unitType && ms.containsPoint(RandomUtil.toPoint(x, posY)))
                                {
                                    if(gameState.tryDeploySoldier(ms))
                                        gameState.resetWaveTimer();
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 14:
                // Pause menu rectangles: two startGame variants, settings (state 7) and state 15,
                // each played with sound 7.
                if(TouchController.inRect(posX, posY, 162, 71, 335, 119))
                {
                    gameState.playSound(7);
                    gameState.startGame(1);
                    break;
                }
                if(TouchController.inRect(posX, posY, 164, 126, 334, 169))
                {
                    gameState.playSound(7);
                    gameState.startGame(2);
                    break;
                }
                if(TouchController.inRect(posX, posY, 168, 178, 329, 217))
                {
                    gameState.playSound(7);
                    gameState.setState(7);
                    break;
                }
                if(TouchController.inRect(posX, posY, 168, 229, 334, 266))
                {
                    gameState.playSound(7);
                    gameState.setState(15);
                }
                break;
            case 16:
                // On the result screens, any press returns to the map.
                gameState.setState(10);
                break;
            case 17:
                gameState.setState(10);
                break;
            case 23:
                // A press in the bottom-right corner only sets backState to 1; the purchase or
                // return happens on release.
                if(posX > 420 && posY > 250)
                {
                    gameState.backState = 1;
                    break;
                }
                if(posX > 100 && posX < 410)
                {
                    int k;
                    // Quadrants split at x 255 and y 205: bottom-right is 0, bottom-left 1,
                    // top-left 2, top-right 3. A press at (300, 150) gives k 3. A new choice plays
                    // sound 7.
                    if(posX - 100 > 155)
                    {
                        if(posY - 50 > 155)k=0;
                        else k=3;
                    }
                    else
                    {
                        if(posY - 50 > 155)k=1;
                        else k=2;
                    }
                    if(k != gameState.selectedOffer)
                    {
                        gameState.selectedOffer = k;
                        gameState.playSound(7);
                    }
                }
                else
                {
                    gameState.selectedOffer = -1;
                }
                gameState.backState = 0;
                break;
            }
            // This break leaves the outer switch; without it control would fall into the
            // ACTION_MOVE case.
            break;
        }
        case MotionEvent.ACTION_MOVE:
        {
            // dy is the vertical delta and dx the horizontal one. The
            // last-touch reference moves only when the change is more than 1 px.
            float dy = lastTouchY - posY;
            float dx = lastTouchX - posX;
            if(dy > 1)
                lastTouchY = posY;
            else if(dy < -1)
                lastTouchY = posY;
            if(dx > 1)
                lastTouchX = posX;
            else if(dx < -1)
                lastTouchX = posX;
            int swipeDirection = -1;
            // The axis with the larger delta wins, and ties count as vertical. dx > 0 means the
            // finger moved left (direction 2) and dy > 0 means it moved up (direction 0). From
            // (100, 100) to (90, 103): dx 10, dy -3, direction 2.
            if(Math.abs(dx) > Math.abs(dy))
            {
                // 左右滑动
                if(dx > 0)
                    swipeDirection = 2;
                else
                    swipeDirection = 3;
            }
            else
            {
                // 上下
                if(dy > 0)
                    swipeDirection = 0;
                else
                    swipeDirection = 1;
            }
            
            switch(gameState.state)
            {
            case 10:
                // Horizontal swipes move listOffset between -427 and 0 by the distance from the
                // controller's last x. While the stage popup is open, swipes are ignored and the
                // controller's reference is left unchanged.
                if(!gameState.stagePopupOpen)
                {
                    switch(swipeDirection)
                    {
                    case 2:
                    	gameState.listOffset = BattleScreen.approach(gameState.listOffset, -427, -Math.abs(touchHandler.lastX - posX)); break;
                    case 3:
                    	gameState.listOffset = BattleScreen.approach(gameState.listOffset, 0, Math.abs(touchHandler.lastX - posX)); break;
                    }
                    touchHandler.lastX = posX;
                    touchHandler.lastY = posY;
                }
                break;
            case 11:
                // Soldier tab only. A vertical drag moves shopY between -270 and 0 by the vertical
                // distance and stores a release speed: 20 for moves of 5 px or more, otherwise
                // half the delta clamped to 1..8 (a delta of 3 gives 1.5). scrollFlag arms inertia
                // for release.
                if(gameState.cursorMode == 0)
                    break;
                if(TouchController.inRect(posX, posY, 0, 40, 455, 220))
                {
                    float delta = Math.abs(touchHandler.lastY - posY);
                    float maxX = 20;
                    // 判断用户滑动是否过快
                    if(delta < 5)
                        maxX = Math.max(1, Math.min(8, delta / 2));
                    switch(swipeDirection)
                    {
                    case 3:
                    case 0:
                    	gameState.shopY = BattleScreen.approach(gameState.shopY, -270, -delta);
                        gameState.scrollSpeed = -maxX;
                        gameState.scrollFlag = true;
                        break;
                    case 1:
                    case 2:
                    	gameState.shopY = BattleScreen.approach(gameState.shopY, 0, delta);
                        gameState.scrollSpeed = maxX;
                        gameState.scrollFlag = true;
                        break;
                    }
                }
                touchHandler.lastX = posX;
                touchHandler.lastY = posY;
                break;
            case 13:
            case 16:
            case 17:
                // A minimap drag takes priority. Otherwise the battlefield scrolls only while the
                // drag began in the band and is still in it. scrollX moves by the finger distance
                // toward minScrollX or 0, and the fling speed is that distance clamped to 4..8.
                // Vertical swipes change nothing.
                if(!touchHandler.dragMinimap(posX - 30, posY))
                {
                    if(!touchHandler.dragging || !TouchController.inRect(posX, posY, 0, 93, 480, 260-1))
                        break;
                    // 拖动战场镜头
                    float m = Math.max(4, Math.min(8, Math.abs(touchHandler.lastX - posX)));
                    switch(swipeDirection)
                    {
                    case 2:
                    	gameState.scrollX = BattleScreen.approach(gameState.scrollX, gameState.minScrollX, -Math.abs(touchHandler.lastX - posX));
                    	gameState.scrollVel = -m;
                    	gameState.flingFlag = true;
                        break;
                    case 3:
                    	gameState.scrollX = BattleScreen.approach(gameState.scrollX, 0, Math.abs(touchHandler.lastX - posX));
                    	gameState.scrollVel = m;
                    	gameState.flingFlag = true;
                        break;
                    }
                }
                touchHandler.lastX = posX;
                touchHandler.lastY = posY;
                break;
            case 23:
                if(posX > 410 && posY > 260)
                {
                    if(1 != gameState.backState)
                    {
    	                gameState.playSound(7);
    	                gameState.backState = 1;
                    }
                    gameState.selectedOffer = -1;
                }
                else if(posX > 100 && posX < 410)
                {
                    // Uses the same quadrant mapping as the press handler, so sliding across
                    // offers changes the choice, with sound 7 on each change.
                    int k = 0;
                    if(posX - 100 > 155)
                    {
                        if(posY - 50 > 155)k=0;
                        else k=3;
                    }
                    else
                    {
                        if(posY - 50 > 155)k=1;
                        else k=2;
                    }
                    if(k != gameState.selectedOffer)
                    {
                        gameState.selectedOffer = k;
                        gameState.playSound( 7);
                    }
                }
                else
                {
                    gameState.selectedOffer = -1;
                }
                gameState.backState = 0;
                break;
            }
        }
            break;
        case MotionEvent.ACTION_UP:
        {
            TouchController cm = touchHandler;
            // A release clears pressed and holding in every state before the state-specific
            // actions run.
            gameState.pressed = false;
            gameState.holding = false;
            switch(gameState.state)
            {
            case 4:
                // Buttons 0 and 1 start loading mode 8, button 2 opens options and button 4 opens
                // help. menuButton is then cleared, so a later release without a new press does
                // nothing.
                switch(gameState.menuButton)
                {
                case 0:
                case 1:
                	gameState.startLoading( 8);
                    break;
                case 2:
                	gameState.setState(6);
                    break;
                case 4:
                	gameState.setState( 9);
                    break;
                }
                gameState.menuButton = -1;
                break;
            case 6:
                if(gameState.optionsBackHeld)
                {
                	gameState.optionsBackHeld = false;
                	gameState.setState(gameState.previousState);
                }
                break;
            case 9:
            {
                // The top-right corner exits to the map when help was opened from it, otherwise to
                // the menu. The left arrow pages back down to 0. The right arrow pages forward,
                // and on reaching helpPageCount it exits the same way; with 3 pages, a forward tap
                // on page 2 leaves help.
                float x = posX - 30;
                if(x > 380 && posY < 44)
                {
                	gameState.playSound( 7);
                    if(gameState.fromMap)
                    	gameState.setState( 10);
                    else
                    	gameState.setState( 4);
                }
                else if(TouchController.inRect(x, posY, 2, 105, 45, 207))
                {
                    if(gameState.helpPage > 0)
                    {
                    	gameState.playSound(7);
                    	gameState.helpPage--;
                    }
                }
                else if(TouchController.inRect(x, posY, 438, 111, 477, 206) && gameState.helpPage < gameState.helpPageCount)
                {
                	gameState.playSound(7);
                	gameState.helpPage++;
                    if(gameState.helpPage == gameState.helpPageCount)
                    {
                        if(gameState.fromMap)
                        	gameState.setState( 10);
                        else
                        	gameState.setState(4);
                    }
                }
            }
               break;
            case  10:
                // Only a release within 15 px horizontally of the press counts as a map tap, so a
                // horizontal drag across the map does not select a stage.
                if(Math.abs(posX - downX) < 15)
                    cm.onMapTap(posX, posY);
                break;
            case  11:
                // The top-right corner opens the purchase offers (state 23) before inertia is
                // considered. Otherwise a drag that set scrollFlag starts the inertia that
                // update() runs in state 11.
                if(posX > 430 && posY < 100)
                {
                	gameState.setState( 23);
                    break;
                }
                if(gameState.scrollFlag)
                    gameState.scrolling = true;
                break;
            case 13:
                // 松开后继续惯性滚动
                if(gameState.flingFlag)
                {
                    gameState.scrollRequested = true;
                }
                // The drag flags are cleared so that the next press decides again whether it
                // starts in the battlefield band.
                cm.dragging = false;
                cm.outsideDrag = false;
                break;
            case 23:
                // The back corner returns to the shop. Otherwise a selected offer picks one of
                // four product id strings, with offer 0 keeping the default. It is sent to the
                // activity's billing service, and pendingPurchase records the offer index.
                if(posX > 410 && posY > 260)
                {
                	gameState.setState(11);
                    gameState.backState = 0;

                }
                else if(gameState.selectedOffer != -1)
                {
                	String s = "war_0.99";
                    switch(gameState.selectedOffer)
                    {
                    case 1: s = "war_1.99"; break;
                    case 2: s = "war_2.99"; break;
                    case 3: s = "war_3.99"; break;
                    }
                    gameState.pendingPurchase = gameState.selectedOffer;
                    activity.billingService.requestPurchase(s);
                }
                break;
            }
            break;
        }
        }
    }
	
	/**
	 * 释放并重新载入纹理
	 * @param gl
	 */
	@Override
	public final void draw(GL10 gl)
	{
        // Every slot of the view's texture list is released, then the base texture, so only what
        // this mode loads below remains. Mode 0 creates the loading sheet and mode 1 rebinds the
        // menu sheets. Modes 3, 8, 10 and 11 reload unit icons and the battle and shop textures.
        // Other modes load nothing here.
        int[] con = new int[frameDrawables.length];
        for(int i = 0; i < con.length; i++) con[i] = i;
        this.releaseTextures(con);
        this.releaseTexture();
        switch(gameState.mode)
        {
        case 0:
        	loadTextures(new int[]{9, 0});
            gameState.loadingSprite = new SpriteSheet(textures[9], "spx/ui/spx_loading.sprite", activity);
            break;
        case 1:
        	loadTextures(new int[]{9, 7, 32, 28, 29, 30, 31});
        	gameState.loadingSprite.bindTexture(textures[9]);
        	gameState.menuSprite.bindTexture(textures[7]);
        	gameState.titleSprite.bindTexture(textures[32]);
            break;
        case 3:
        case 8:
        case 10:
        case 11:
            // Unit icons live in gameState.textures, indexed by unitType and separate from the
            // view's own list. Each is released and replaced, and the shop drawing reads these
            // same slots by unitType.
            for(int i = 0; i < gameState.soldierCards.size(); i++)
            {
            	int typeId = ((Soldier2)gameState.soldierCards.elementAt(i)).unitType;
                if(gameState.textures[typeId] != null)
                {
                    gameState.textures[typeId].release(gl);
                    gameState.textures[typeId] = null;
                }
                gameState.textures[typeId] = new TextureLoader(SpriteView.gl, gameState.magicIconPath(typeId), activity).load();
            }
            for(int i = 0; i < gameState.itemCards.size(); i++)
            {
            	int typeId = ((Soldier2)gameState.itemCards.elementAt(i)).unitType;
                if(gameState.textures[typeId] != null)
                {
                    gameState.textures[typeId].release(gl);
                    gameState.textures[typeId] = null;
                }
                gameState.textures[typeId] = new TextureLoader(SpriteView.gl, gameState.magicIconPath(typeId), activity).load();
            }
            // Every textures[...] slot bound below or drawn by update() in these modes comes from
            // this list: for example 34 offers, 12 world map, 10 icons, 11 shop, 4 reserve,
            // mapIndex+17 map, 24 soldiers, difficulty+14 castles, 5 game sheet, 13 projectiles, 8
            // results, 35 the shop hint, 2 and 28..31 full-screen pictures.
            loadTextures(new int[]{9, 2, 12, 28, 29, 30, 31, 10, 11, 4, 5, 25, 24, gameState.difficulty + 14, gameState.mapIndex + 17, 27, 13, 8, 33, 35, 34, 36, 33});
            gameState.loadingSprite.bindTexture(textures[9]);
            // A sheet is rebound only if it has already been created, so reaching these modes
            // before a sheet exists simply skips it.
            if(gameState.selectSprite != null)
            	gameState.selectSprite.bindTexture(textures[34]);
            if(gameState.worldMapSprite != null)
            	gameState.worldMapSprite.bindTexture(textures[12]);
            if(gameState.iconSprite != null)
            	gameState.iconSprite.bindTexture(textures[10]);
            if(gameState.shopSprite != null)
            	gameState.shopSprite.bindTexture(textures[11]);
            if(gameState.chooseSprite != null)
            	gameState.chooseSprite.bindTexture(textures[4]);
            if(gameState.mapSprite != null)
            	gameState.mapSprite.bindTexture(textures[gameState.mapIndex + 17]);
            if(gameState.texiaoSprite != null)
            	gameState.texiaoSprite.bindTexture(textures[33]);
            if(gameState.mesh != null)
            	gameState.mesh.texture = textures[27];
            // 兵
            if(gameState.soldierSprites != null)
            {
                // Soldier sheets are bound for indices 1 to 18 on both sides; slot 0 is not bound
                // here. They share texture 24 with the hit and arrow sheets.
                for(int i = 1; i < 19; i++)
                {
                    if(gameState.soldierSprites[0][i] != null)
                    	gameState.soldierSprites[0][i].bindTexture(textures[24]);
                    if(gameState.soldierSprites[1][i] != null)
                    	gameState.soldierSprites[1][i].bindTexture(textures[24]);
                }
            }
            if(gameState.hitSprite != null)
            	gameState.hitSprite.bindTexture(textures[24]);
            if(gameState.arrowSprite != null)
            	gameState.arrowSprite.bindTexture(textures[24]);
            if(gameState.castleSprite != null)
            	gameState.castleSprite.bindTexture(textures[gameState.difficulty + 14]);
            if(gameState.towerSprite != null)
            	gameState.towerSprite.bindTexture(textures[gameState.difficulty + 14]);
            if(gameState.gameSprite != null)
            	gameState.gameSprite.bindTexture(textures[5]);
            if(gameState.bulletSprite != null)
            	gameState.bulletSprite.bindTexture(textures[13]);
            if(gameState.effectSprite != null)
            	gameState.effectSprite.bindTexture(textures[13]);
            if(gameState.balanceSprite != null)
            	gameState.balanceSprite.bindTexture(textures[8]);
            break;
        }
	}

	/**
	 * Polls the clock in a loop while running is true. Once more than 20 ms have passed since the
	 * last request it asks for a redraw, about 50 per second at most, and otherwise yields the
	 * CPU.
	 */
	@Override
	public final void run() {
		long oldTime = System.currentTimeMillis();
		// 正在运行
		while(running) {
			long time = System.currentTimeMillis();
			if(time - oldTime > 20L) {
				// 发出重新绘制的请求
				requestRedraw();
				// oldTime becomes the time of the latest request, so each interval is measured
				// from the previous redraw request rather than from the thread's start.
				oldTime = time;
				continue;
			}
			// 让出CPU控制权
			Thread.yield();
		}
	}
}
