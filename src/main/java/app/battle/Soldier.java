/*
 * Runs one battle unit: it loads stats and hit boxes by unit type and level, walks its lane,
 * attacks enemies or the enemy base, takes damage and times status effects such as frost, shield,
 * haste, empower and healing. The game calls update once per frame; update counts down visual
 * timers, expires effects and flies any knockback arc, and once moveInterval has passed it steps
 * the animation and runs tick. tick acts on the int state, while setState changes the state, plays
 * its sound and picks the animation through playAnim. Enemies come from enemyUnits, chosen by
 * facing, and hit tests check getBounds against the enemies' hit boxes.
 */
package app.battle;

import android.graphics.Point;
import android.graphics.Rect;

import com.veltaTra.BattleScreen;
import com.veltaTra.GameData;

import java.util.Vector;

public class Soldier extends Sprite implements GameData {
   /**
    * actionDelay is in seconds, the stat divided by 1000; resumeMove waits this long after
    * actionTime before acting again.
    */
   long actionTime;
   float actionDelay;
   public float speedScale;
   public int upkeep;
   public boolean hurt;
   public boolean frozen;
   public boolean shielded;
   public boolean hasted;
   public boolean empowered;
   public boolean healing;
   public boolean impact;
   public int impactFrame;
   public boolean blocked;
   private float baseSpeed;
   private float targetX;
   private float targetY;
   /**
    * State entered when a setTarget walk reaches targetX; it holds a state number as a float and
    * tick casts it back.
    */
   private float arriveState;
   /**
    * update steps the animation and runs tick whenever more than moveInterval seconds have passed
    * since moveTimer; the interval is 0.05 normally and 0.025 when sprinting.
    */
   private long moveTimer;
   private float moveInterval;
   /**
    * -1 means the unit has no carried item left and uses the alternate animations; any other value
    * is the item kind dropped when armor runs out.
    */
   private int gearKind;
   /**
    * Seconds between the last two animation steps, used to scale movement in states 4 and 5.
    */
   private float frameDelta;
   /**
    * Spawn position: startY is the landing height for knockback arcs, and startX is the origin for
    * state 10's 300 unit limit.
    */
   private float startX;
   private float startY;
   /**
    * spawn resets this to -4 and state 3 adds 1 per tick, so the body moves by -3, -2, -1 and 0
    * before it drops toward the lane floor.
    */
   private int fallVelocity;
   private boolean attackReady;
   private boolean jumping;
   /**
    * Knockback arc: jumpDx moves x each frame and jumpVy moves y, with jumpGravity added to jumpVy
    * each frame.
    */
   private float jumpDx;
   private float jumpVy;
   private float jumpGravity;
   private long hitTime;
   private float hitDuration;
   private int flashTimer;
   private boolean sprinting;
   /**
    * Each timed effect pairs a start time with a length in seconds; updateEffects clears an effect
    * once secondsSince passes its length.
    */
   private long frostTime;
   private float frostAmount;
   private long shieldTime;
   private float shieldDuration;
   private boolean swinging;
   private long swingTime;
   private float swingDuration;
   private long hasteTime;
   private float hasteDuration;
   private long empowerTime;
   private float empowerDuration;
   private long healTime;
   private float healAmount;
   /**
    * Added to maxHealth at spawn, and also worn down by damage while gearKind is not -1.
    */
   private int armor;
   private int morale;
   private int stepCount;
   public int unitType;
   public int level;
   public int maxLevel;
   public int kind;
   int state;
   public int lane;
   /**
    * Expected to be -1 or 1; other values make canAttack and canAttackBase return false. With
    * speed signed by facing, facing 1 walks toward smaller x and fights leftUnits and leftSide.
    */
   public int facing;
   public int health;
   public int maxHealth;
   public int attackPower;
   public int priority;
   int projectileType;
   public int bonus;
   public int spawnCost;
   public int attackDamage;
   int baseAttackDamage;
   public float speed;
   /**
    * Width of the reach box from getBounds, which extends from posX in the direction of travel.
    */
   public int bodyWidth;
   /**
    * Hit box relative to posX and posY, used by getHitBox; offsetY and boxHeight also set the
    * vertical extent of getBounds.
    */
   int offsetX;
   int boxWidth;
   int offsetY;
   int boxHeight;
   BattleScreen game;

   public Soldier(BattleScreen game) {
      this.game = game;
   }

   /**
    * While frozen, updateEffects keeps resetting moveTimer, so no animation step or tick runs
    * until amount seconds pass. Amount 0 clears frost and sets the tint back to white.
    */
   private void setFrost(float amount) {
      this.frostAmount = amount;
      this.frostTime = this.game.currentGameTime();
      if(amount > 0.0F) {
         this.frozen = true;
         this.setTint(0.516F, 0.516F, 0.588F);
      } else {
         this.frozen = false;
         this.setTint(1.0F, 1.0F, 1.0F);
      }

   }

   /**
    * Kind 4 sends an effect toward the target at this unit's height, 10 above its feet. Kind 7
    * sends a lane effect; against a kind 9 target it aims at that side's spawnX and not at
    * the target's position. Every other kind deals the magic damage directly.
    */
   private void attackUnit(Soldier target) {
      // damage is used only by the direct hit branch; both effect branches pass the raw
      // attackDamage.
      int damage = BattleScreen.magicDamage(this.unitType, target.kind, this.attackDamage);
      boolean special;
      if(this.kind == 4) {
         this.game.addMagicShot(this.unitType, this.facing, this.lane, this.posX, this.posY, target.posX, this.posY - 10.0F, this.projectileType, this.attackDamage);
      } else if(this.kind == 7) {
         // unitType 15 marks the effect as special.
         if(this.unitType == 15) {
            special = true;
         } else {
            special = false;
         }

         if(target.kind == 9) {
            if(target.facing == -1) {
               this.game.addAttackEffect(this.unitType, this.facing, target.lane, this.posX, this.posY, this.game.leftSide.spawnX, this.projectileType, this.attackDamage, special);
            } else {
               this.game.addAttackEffect(this.unitType, this.facing, target.lane, this.posX, this.posY, this.game.rightSide.spawnX, this.projectileType, this.attackDamage, special);
            }
         } else {
            this.game.addAttackEffect(this.unitType, this.facing, target.lane, this.posX, this.posY, target.posX, this.projectileType, this.attackDamage, special);
         }
      } else {
         target.takeDamage(damage);
      }

   }

   /**
    * Ends the swing effect. Restoring the facing-signed base speed and the 0.05 second interval
    * also cancels any sprint or haste speed.
    */
   private void resetSwing() {
      this.swingDuration = 0.0F;
      this.swingTime = this.game.currentGameTime();
      this.swinging = false;
      this.setTint(1.0F, 1.0F, 1.0F);
      this.speed = this.baseSpeed * (float)this.facing;
      this.moveInterval = 0.05F;
   }

   private void setFlashing(boolean flashing) {
      if(flashing) {
         // update counts this down once per frame.
         this.flashTimer = 66;
      } else {
         this.flashTimer = 0;
      }

      this.hurt = flashing;
   }

   /**
    * Restarts the impact counter at zero. update() counts it to 8 and then clears the flag.
    */
   private void setImpact(boolean isImpact) {
      this.impact = isImpact;
      this.impactFrame = 0;
   }

   /**
    * Example: posX 100, posY 200, offsetX -10, offsetY -40 and a 20 by 40 box give left 90, top
    * 160, right 110 and bottom 200.
    */
   private Rect getHitBox() {
      int left = (int)(this.posX + (float)this.offsetX);
      int top = (int)(this.posY + (float)this.offsetY);
      int right = this.boxWidth + left;
      int bottom = this.boxHeight + top;
      return new Rect(left, top, right, bottom);
   }

   /**
    * The bases are Soldiers themselves: facing -1 tests rightSide and facing 1 tests leftSide,
    * each only while that base is active and the game is not over.
    */
   private boolean canAttackBase() {
      boolean canHit = false;
      if(!this.game.gameOverFlag) {
         switch(this.facing) {
         case -1:
            if(this.game.rightSide.isActive()) {
               canHit = this.game.rightSide.overlaps(this.getBounds());
            }
            break;
         case 1:
            if(this.game.leftSide.isActive()) {
               canHit = this.game.leftSide.overlaps(this.getBounds());
            }
            break;
         default:
            return false;
         }
      }

      return canHit;
   }

   /**
    * A blocked unit within 40 of either side's gateX can hit nothing. Otherwise an
    * overlapping enemy in this lane comes first, then the enemy base.
    */
   private boolean canAttack() {
      boolean canHit;
      if(this.blocked && (this.posX < this.game.leftSide.gateX + 40.0F || this.posX > this.game.rightSide.gateX - 40.0F)) {
         canHit = false;
      } else {
         switch(this.facing) {
         case -1:
         case 1:
            // Stops at the first enemy in this lane that overlaps the reach box; only when none
            // does is the base checked.
            Vector enemies = this.enemyUnits();
            int index = 0;
            boolean found;

            while(true) {
               if(index >= enemies.size()) {
                  found = false;
                  break;
               }

               Soldier enemy = (Soldier)enemies.elementAt(index);
               if(enemy.isInLane(this.lane) && enemy.overlaps(this.getBounds())) {
                  found = true;
                  break;
               }

               ++index;
            }

            if(!found) {
               canHit = this.canAttackBase();
            } else {
               canHit = true;
            }
            break;
         default:
            return false;
         }
      }

      return canHit;
   }

   /**
    * Adds armor to max health and refills health, so calling this twice stacks the bonus. It
    * runs at the end of init() and then re-enters the state loaded from the stats.
    */
   public void spawn() {
      this.maxHealth += this.armor;
      this.health = this.maxHealth;
      this.setSprinting(false);
      this.attackDamage = this.baseAttackDamage;
      this.speed = this.baseSpeed;
      this.moveInterval = 0.05F;
      this.moveTimer = this.game.currentGameTime();
      this.actionTime = this.game.currentGameTime();
      this.fallVelocity = -4;
      this.setFlashing(false);
      // Going through setState again replays that state's sound and resets the animation to frame
      // 0 and the timers.
      this.setState(this.state);
   }

   /**
    * Starts a state 5 walk to targetX that switches to state 4 on arrival. targetY is stored, but
    * tick moves only x.
    */
   public final void setTarget(float x, float y) {
      this.targetX = x;
      this.targetY = y;
      this.arriveState = 4.0F;
      this.state = 5;
   }

   public final void knockBack(float sourceX, int damage) {
      // Example: bases at x 0 and 800 give halfField 400, so a unit 450 away from sourceX is left
      // alone.
      int halfField = (int)(Math.abs(this.game.leftSide.posX - this.game.rightSide.posX) / 2.0F);
      // only units within half the field width of the source are thrown
      if(!(Math.abs(this.posX - sourceX) > (float)halfField)) {
         this.jumping = true;
         // push is 14 plus randomIn(-4, 4), signed away from sourceX. jumpVy starts upward at 10
         // plus randomIn(0, 4), and update flies the arc until posY is back at startY.
         int push = BattleScreen.randomIn(-4, 4) + 14;
         if(this.posX < sourceX) {
            this.jumpDx = (float)(-push);
         } else {
            this.jumpDx = (float)push;
         }

         this.jumpVy = (float)(-(10 + BattleScreen.randomIn(0, 4)));
         this.jumpGravity = 1.0F + (float)BattleScreen.randomIn(0, 10) / 10.0F;
         this.takeDamage(damage);
      }

   }

   /**
    * level is capped at the maxLevel given by laneSpanOf. unitStat reads per-type columns and
    * unitValue per-level columns; actionDelay and speedScale are divided by 1000, so a stat of
    * 1500 becomes 1.5. Facing is not set here; setDirection applies the facing sign to speed.
    */
   public final void init(int type, int requestedLevel, float x, float y) {
      this.unitType = type;
      this.maxLevel = this.game.laneSpanOf(this.unitType);
      this.level = Math.min(requestedLevel, this.maxLevel);
      this.posX = x;
      this.posY = y;
      this.startX = this.posX;
      this.startY = this.posY;
      this.kind = this.game.unitStat(type, 20);
      this.state = this.game.unitStat(type, 0);
      this.offsetX = this.game.unitStat(type, 1);
      this.offsetY = this.game.unitStat(type, 2);
      this.boxWidth = this.game.unitStat(type, 3);
      this.boxHeight = this.game.unitStat(type, 4);
      this.priority = this.game.unitStat(type, 19);
      this.gearKind = this.game.unitStat(type, 9);
      this.armor = this.game.unitValue(type, this.level, 1);
      this.morale = this.game.unitStat(type, 14);
      this.stepCount = this.game.unitStat(type, 11);
      this.projectileType = this.game.unitStat(type, 12);
      this.maxHealth = this.game.unitValue(type, this.level, 0);
      this.bodyWidth = this.game.unitValue(type, this.level, 2);
      this.actionDelay = (float)this.game.unitValue(type, this.level, 3) / 1000.0F;
      this.baseSpeed = (float)this.game.unitValue(type, this.level, 4);
      this.baseAttackDamage = this.game.unitValue(type, this.level, 5);
      this.bonus = this.game.unitValue(type, this.level, 7);
      this.spawnCost = this.game.unitValue(type, this.level, 6);
      this.attackPower = this.game.unitValue(type, this.level, 8);
      this.upkeep = this.game.unitStat(type, 7);
      this.speedScale = (float)this.game.unitStat(type, 8) / 1000.0F;
      this.spawn();
   }

   /**
    * speed is per second, since tick multiplies it by frameDelta, so sprinting doubles the ground
    * covered per second and also doubles the animation rate.
    */
   public final void setSprinting(boolean isSprinting) {
      this.sprinting = isSprinting;
      if(this.sprinting) {
         this.speed = this.baseSpeed * (float)this.facing * 2.0F;
         this.moveInterval = 0.025F;
      } else {
         this.speed = this.baseSpeed * (float)this.facing;
         this.moveInterval = 0.05F;
      }

   }

   /**
    * Uses the fixed hit box, not the facing-dependent getBounds.
    */
   public final boolean containsPoint(Point point) {
      return this.getHitBox().contains(point.x, point.y);
   }

   final boolean overlaps(Rect rect) {
      // Rect.intersect shrinks the Rect it is called on to the overlap, but that is a fresh hit
      // box here, so only the boolean matters.
      return this.getHitBox().intersect(rect);
   }

   /**
    * Shielded units ignore takeDamage entirely until the shield wears off. The yellow tint
    * replaces any other tint.
    */
   public final void setShielded(float amount) {
      this.shieldDuration = amount;
      this.shieldTime = this.game.currentGameTime();
      if(amount > 0.0F) {
         this.shielded = true;
         this.setTint(1.0F, 1.0F, 0.0F);
      } else {
         this.shielded = false;
         this.setTint(1.0F, 1.0F, 1.0F);
      }

   }

   /**
    * speedFactor scales speed and divides the step interval: a factor of 2 gives double speed and
    * 0.025 second steps. Clearing haste restores facing-signed base speed and 0.05, which also
    * drops any sprint.
    */
   public final void setHasted(float amount, float speedFactor) {
      this.hasteDuration = amount;
      this.hasteTime = this.game.currentGameTime();
      if(amount > 0.0F) {
         this.hasted = true;
         this.setTint(1.0F, 0.616F, 0.988F);
         this.speed = this.baseSpeed * (float)this.facing * speedFactor;
         this.moveInterval = 0.05F / speedFactor;
      } else {
         this.hasted = false;
         this.setTint(1.0F, 1.0F, 1.0F);
         this.speed = this.baseSpeed * (float)this.facing;
         this.moveInterval = 0.05F;
      }

   }

   /**
    * Each branch that clears an effect sets the tint to white, so ending one effect also removes
    * the tint of any other that is still running. healAmount serves as the healing effect's
    * length.
    */
   void updateEffects() {
      if(this.frozen) {
         this.moveTimer = this.game.currentGameTime();
         if(this.game.secondsSince(this.frostTime) > this.frostAmount) {
            this.setFrost(0.0F);
         }
      }

      if(this.empowered && this.game.secondsSince(this.empowerTime) > this.empowerDuration) {
         this.setEmpowered(0.0F, 0.0F);
      }

      if(this.hasted && this.game.secondsSince(this.hasteTime) > this.hasteDuration) {
         this.setHasted(0.0F, 0.0F);
      }

      if(this.swinging && this.game.secondsSince(this.swingTime) > this.swingDuration) {
         this.resetSwing();
      }

      if(this.shielded && this.game.secondsSince(this.shieldTime) > this.shieldDuration) {
         this.setShielded(0.0F);
      }

      if(this.healing && this.game.secondsSince(this.healTime) > this.healAmount) {
         this.setHealing(0.0F, 0.0F);
      }

   }

   /**
    * Empowering sets attackDamage to baseAttackDamage times damageFactor, truncated. Clearing it restores
    * baseAttackDamage.
    */
   public final void setEmpowered(float amount, float damageFactor) {
      this.empowerDuration = amount;
      this.empowerTime = this.game.currentGameTime();
      if(amount > 0.0F) {
         this.empowered = true;
         this.setTint(1.0F, 0.616F, 0.588F);
         // Example: base 12 with factor 1.5 gives 18.
         this.attackDamage = (int)((float)this.baseAttackDamage * damageFactor);
      } else {
         this.empowered = false;
         this.setTint(1.0F, 1.0F, 1.0F);
         this.attackDamage = this.baseAttackDamage;
      }

   }

   /**
    * Runs once per animation step. States 1, 2, 3 and 4 and unknown states leave the labelled
    * block and reach the last-frame check below. States 0, 5, 7 and 9 return before it. States 8
    * and 10 fall through to the attackReady strike and the 18 unit lunge.
    */
   void tick() {
      stateStep: {
         switch(this.state) {
         case 0:
         case 7:
            return;
         case 1:
            this.attackStep();
            break stateStep;
         case 2:
            this.resumeMove();
            break stateStep;
         case 3:
            // fall down to the lane floor while sliding backwards
            ++this.fallVelocity;
            this.posY = Math.min(this.posY + (float)this.fallVelocity, BattleScreen.laneYPlus(this.lane));
            // Sliding stops once posY reaches the lane floor, and the slide goes opposite to the
            // walking direction.
            if(this.posY < BattleScreen.laneYPlus(this.lane)) {
               this.posX += (float)(this.facing * 2);
            }
            break stateStep;
         case 4:
            // speed is scaled by frameDelta, so movement per step follows the real time elapsed
            // between steps.
            this.posX -= this.speed * this.frameDelta;
            if(this.canAttack()) {
               this.setSprinting(false);
               this.setState(1);
            }
            break stateStep;
         case 5:
            this.posX = BattleScreen.approach(this.posX, this.targetX, this.speed * this.frameDelta);
            // Arrival switches to arriveState, which setTarget sets to 4.
            if(this.posX == this.targetX) {
               this.setState((int)this.arriveState);
            }
            return;
         case 8:
            break;
         case 9:
            // Once hitDuration seconds have passed, a unit with no health left enters state 3;
            // otherwise resumeMove runs.
            if(this.game.secondsSince(this.hitTime) > this.hitDuration) {
               if(this.health <= 0) {
                  this.setState(3);
                  return;
               }

               this.resumeMove();
            }
            return;
         case 10:
            // State 10 charges until it is more than 300 from startX or reaches the enemy base.
            // Each step it stuns every overlapping lane enemy for 3 seconds and deals magicStat
            // column 2 again.
            if(Math.abs(this.startX - this.posX) > 300.0F) {
               this.setState(2);
               break;
            }

            for(int i = 0; i < this.enemyUnits().size(); ++i) {
               Soldier enemy = (Soldier)this.enemyUnits().elementAt(i);
               if(enemy.isInLane(this.lane) && enemy.overlaps(this.getBounds())) {
                  enemy.hitDuration = 3.0F;
                  enemy.hitTime = enemy.game.currentGameTime();
                  enemy.setState(9);
                  enemy.takeDamage(this.game.magicStat(this.unitType, this.level, 2));
               }
            }

            if(this.canAttackBase()) {
               this.setState(2);
            }
            break;
         default:
            break stateStep;
         }

         // startHit sets this for state 8. The strike fires once, on the first step that finds an
         // overlapping enemy, then returns the unit to state 2.
         if(this.attackReady) {
            Rect target = null;
            int index = 0;
            boolean found;

            while(true) {
               if(index >= this.enemyUnits().size()) {
                  found = false;
                  break;
               }

               Soldier enemy = (Soldier)this.enemyUnits().elementAt(index);
               if(enemy.isInLane(this.lane) && enemy.overlaps(this.getBounds())) {
                  // Only the first overlapping enemy's hit box serves as the blast area.
                  target = enemy.getHitBox();
                  found = true;
                  break;
               }

               ++index;
            }

            if(found) {
               int damage = this.game.magicStat(this.unitType, this.level, 2);

               // every enemy overlapping the first one hit is thrown back
               for(int i = 0; i < this.enemyUnits().size(); ++i) {
                  Soldier enemy = (Soldier)this.enemyUnits().elementAt(i);
                  if(enemy.isInLane(this.lane) && enemy.overlaps(target)) {
                     enemy.jumping = true;
                     enemy.jumpVy = -5.0F;
                     enemy.jumpDx = (float)(4 * enemy.facing);
                     enemy.jumpGravity = 1.0F;
                     enemy.takeDamage(damage);
                  }
               }

               this.attackReady = false;
               this.setState(2);
            } else if(this.canAttackBase()) {
               this.setState(2);
            }
         }

         // States 8 and 10 lunge 18 units per step toward the enemy side, even in a step that has
         // just switched to state 2.
         this.posX -= (float)(this.facing * 18);
      }

      // The last frame of any animation hands over to advance, which picks the next state.
      if(this.frame == this.frameCount() - 1) {
         this.advance();
      }

   }

   /**
    * Heals once, when set, capped at maxHealth; amount only sets how long the healing flag stays
    * on. Example: health 40 plus heal 30 with a max of 60 gives 60.
    */
   public final void setHealing(float amount, float heal) {
      this.healAmount = amount;
      this.healTime = this.game.currentGameTime();
      if(amount > 0.0F) {
         this.healing = true;
         this.health = (int)Math.min((float)this.health + heal, (float)this.maxHealth);
      } else {
         this.healing = false;
      }

   }

   /**
    * gearKind -1 selects the alternate animation set. Changing animation also restarts both timers, so
    * actionDelay counts from the new state.
    */
   void playAnim(int animState) {
      switch(animState) {
      case 0:
         if(this.gearKind == -1) {
            this.setAnimation(2);
         } else {
            this.setAnimation(1);
         }
         break;
      case 1:
      case 8:
      case 10:
         if(this.gearKind == -1) {
            this.setAnimation(6);
         } else {
            this.setAnimation(5);
         }
         break;
      case 2:
         if(this.gearKind == -1) {
            this.setAnimation(2);
         } else {
            this.setAnimation(0);
         }
         break;
      case 3:
         this.setAnimation(7);
         break;
      case 4:
      case 5:
         if(this.gearKind == -1) {
            this.setAnimation(4);
         } else {
            this.setAnimation(3);
         }
         break;
      // State 7 keeps the current animation and does not restart the timers.
      case 7:
         return;
      case 9:
         if(this.gearKind == -1) {
            this.setAnimation(11);
         } else {
            this.setAnimation(10);
         }
      }

      this.moveTimer = this.game.currentGameTime();
      this.actionTime = this.game.currentGameTime();
   }

   void attackStep() {
      // Acts only on the frame four before the last, so each pass through the attack animation
      // strikes once. unitType 16 hits every overlapping lane enemy; every other type hits only
      // the weakest. With no enemy in reach, both fall back to the base on the facing side.
      if(this.frame == this.frameCount() - 4) {
         if(16 == this.unitType) {
            boolean hitAny = false;

            for(int i = 0; i < this.enemyUnits().size(); ++i) {
               Soldier enemy = (Soldier)this.enemyUnits().elementAt(i);
               if(enemy.isInLane(this.lane) && enemy.overlaps(this.getBounds())) {
                  this.attackUnit(enemy);
                  hitAny = true;
               }
            }

            if(!hitAny && this.canAttackBase()) {
               switch(this.facing) {
               case -1:
                  this.attackUnit(this.game.rightSide);
                  return;
               default:
                  return;
               case 1:
                  this.attackUnit(this.game.leftSide);
                  return;
               }
            }
         } else {
            // strike the enemy in reach with the lowest health ratio
            int weakest = -1;
            // 1.1 is above the full-health ratio of 1, so the first enemy in reach qualifies; on
            // equal ratios the earlier index is kept because the test is strict.
            float lowestRatio = 1.1F;

            for(int i = 0; i < this.enemyUnits().size(); ++i) {
               Soldier enemy = (Soldier)this.enemyUnits().elementAt(i);
               if(enemy.isInLane(this.lane) && enemy.overlaps(this.getBounds()) && lowestRatio > enemy.healthRatio()) {
                  lowestRatio = enemy.healthRatio();
                  weakest = i;
               }
            }

            if(weakest != -1) {
               this.attackUnit((Soldier)this.enemyUnits().elementAt(weakest));
               return;
            }

            if(this.canAttackBase()) {
               switch(this.facing) {
               case -1:
                  this.attackUnit(this.game.rightSide);
                  return;
               default:
                  return;
               case 1:
                  this.attackUnit(this.game.leftSide);
                  return;
               }
            }
         }
      }

   }

   /**
    * Units inside a blocked unit's dead zone near the gates, or in state 3 or 7, cannot be
    * targeted.
    */
   boolean isInLane(int laneIndex) {
      boolean inLane;
      if(this.lane != laneIndex) {
         inLane = false;
      } else if(this.blocked && (this.posX < this.game.leftSide.gateX + 40.0F || this.posX > this.game.rightSide.gateX - 40.0F)) {
         inLane = false;
      } else {
         inLane = this.isActive();
      }

      return inLane;
   }

   public final float healthRatio() {
      // Example: 30 of 120 gives 0.25, and -10 of 120 is clamped to 0.
      return Math.max(0.0F, (float)this.health / (float)this.maxHealth);
   }

   // returns true when this hit kills the unit
   public boolean takeDamage(int amount) {
      boolean killed;
      if(this.shielded) {
         killed = false;
      } else {
         this.health -= amount;
         // A roll of randomIn(0, 100) below 20 also queues an attack at this unit's position.
         if(BattleScreen.randomIn(0, 100) < 20) {
            this.game.queueAttack(this.posX, this.posY, this.lane);
         }

         // Armor acts as a shield. When it is used up, the unit drops its carried item once,
         // at the sheet's spawn point for the current frame or 30 above itself. It then switches
         // to its gearKind -1 animations, keeping the same frame.
         if(this.gearKind != -1) {
            // Armor is worn down by the full amount alongside health, not instead of it.
            this.armor -= amount;
            if(this.armor <= 0) {
               int savedFrame = this.frame;
               if(this.gearKind != -1) {
                  int dropFrame = this.sheet.frameOf(this.frame, this.animIndex);
                  if(this.sheet.stripCount(dropFrame) > 0) {
                     int frameForX = this.sheet.frameOf(this.frame, this.animIndex);
                     float dropX = (float)((int)(this.posX + (float)this.sheet.getOffsetX(frameForX, 0)));
                     int frameForY = this.sheet.frameOf(this.frame, this.animIndex);
                     this.game.dropAt(this.gearKind, dropX, (float)((int)(this.posY + (float)this.sheet.getOffsetY(frameForY, 0))), this.lane, this.facing);
                  } else {
                     this.game.dropAt(this.gearKind, this.posX, this.posY - 30.0F, this.lane, this.facing);
                  }

                  this.gearKind = -1;
                  this.playAnim(this.state);
                  // playAnim resets the frame to 0, so the saved frame is put back to keep the new
                  // animation at the same point.
                  this.frame = savedFrame;
               }
            }
         }

         // A killing hit enters state 3, which clears every effect; a hit the unit survives starts
         // the 66 frame flash and the impact counter.
         if(this.health <= 0) {
            this.setState(3);
            killed = true;
         } else {
            this.setFlashing(true);
            this.setImpact(true);
            killed = false;
         }
      }

      return killed;
   }

   public final void jitter() {
      // Shifts by randomIn(-5, 5) on each axis.
      this.posX += (float)BattleScreen.randomIn(-5, 5);
      this.posY += (float)BattleScreen.randomIn(-5, 5);
   }

   /**
    * Also refills health; unlike spawn, it does not add armor.
    */
   public final void setMaxHealth(int value) {
      this.maxHealth = value;
      this.health = this.maxHealth;
   }

   public final void startHit() {
      // Arms the one-shot strike that tick resolves in state 8.
      this.attackReady = true;
      this.setState(8);
   }

   /**
    * draw passes scale as the horizontal scale, so a facing of -1 mirrors the sprite. speed takes
    * the facing sign and drops any sprint or haste multiplier.
    */
   public final void setDirection(int direction) {
      this.facing = direction;
      this.scale = (float)direction;
      this.speed = this.baseSpeed * (float)this.facing;
   }

   public final void applyFrost() {
      // Freezes the unit for 1 second.
      this.setFrost(1.0F);
   }

   /**
    * State 7 skips playAnim, so a dead unit keeps its last animation. Entering state 3 clears
    * flash, shield, swing, frost, haste and empower before the death cue. States 2 and 12 restart
    * actionTime, which sets the start of resumeMove's delay.
    */
   public void setState(int newState) {
      this.state = newState;
      switch(this.state) {
      case 1:
         switch(this.unitType) {
         case 1:
         case 2:
         case 5:
         case 6:
            this.game.playSound(2);
            break;
         case 3:
         case 4:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 16:
         case 17:
         case 18:
            this.game.playCue(1);
            break;
         case 13:
         case 14:
         case 15:
            this.game.playSound(21);
            break;
         }
         break;
      case 2:
      case 12:
         this.actionTime = this.game.currentGameTime();
         break;
      case 3:
         this.setFlashing(false);
         this.setShielded(0.0F);
         this.resetSwing();
         this.setFrost(0.0F);
         this.setHasted(0.0F, 0.0F);
         this.setEmpowered(0.0F, 0.0F);
         switch(this.unitType) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
            this.game.playCue(0);
            break;
         // Types 19 and 20 play cue 1 on death, types 1 to 18 play cue 0, and other types play
         // nothing.
         case 19:
         case 20:
            this.game.playCue(1);
            break;
         }
         break;
      case 7:
         return;
      }

      this.playAnim(this.state);
   }

   /**
    * Units in state 3 or 7 fail isInLane and canAttackBase's base check, so they can neither be
    * targeted nor hit as a base.
    */
   public final boolean isActive() {
      boolean active;
      switch(this.state) {
      case 3:
      case 7:
         active = false;
         break;
      default:
         active = true;
      }

      return active;
   }

   /**
    * Example: posX 300 with bodyWidth 40 spans 260 to 300 for facing 1 and 300 to 340 for facing
    * -1. Any other facing uses the hit box.
    */
   final Rect getBounds() {
      Rect bounds;
      switch(this.facing) {
      case -1:
         int leftA = (int)this.posX;
         int topA = (int)(this.posY + (float)this.offsetY);
         int rightA = this.bodyWidth + leftA;
         int bottomA = this.boxHeight + topA;
         bounds = new Rect(leftA, topA, rightA, bottomA);
         break;
      case 1:
         int leftB = (int)(this.posX - (float)this.bodyWidth);
         int topB = (int)(this.posY + (float)this.offsetY);
         int rightB = this.bodyWidth + leftB;
         int bottomB = this.boxHeight + topB;
         bounds = new Rect(leftB, topB, rightB, bottomB);
         break;
      default:
         bounds = this.getHitBox();
      }

      return bounds;
   }

   // units of the opposing side
   public final Vector enemyUnits() {
      Vector units;
      switch(this.facing) {
      // Any facing other than 1 reads rightUnits.
      default:
         units = this.game.rightUnits;
         break;
      case 1:
         units = this.game.leftUnits;
      }

      return units;
   }

   /**
    * Runs on the last animation frame. After an attack, state 2 follows while something is still
    * in reach, otherwise state 4. A finished fall becomes state 7, states 0, 2, 8 and 10 loop
    * their animation, and other states go through resumeMove.
    */
   final void advance() {
      switch(this.state) {
      case 0:
      case 2:
      case 8:
      case 10:
         break;
      case 1:
         if(this.canAttack()) {
            this.setState(2);
         } else {
            this.setState(4);
         }
         break;
      case 3:
         this.setState(7);
         break;
      default:
         this.resumeMove();
      }

   }

   /**
    * Does nothing until actionDelay seconds have passed since actionTime. Example: an actionDelay
    * of 1.2 keeps a unit in state 2 for at least 1.2 seconds after its last state change.
    */
   final void resumeMove() {
      if(this.game.secondsSince(this.actionTime) > this.actionDelay) {
         if(this.canAttack()) {
            this.setState(1);
         } else {
            this.setState(4);
         }
      }

   }

   /**
    * Once per game frame: count down the flash and impact timers, expire effects, then either fly a
    * knockback arc or step the animation.
    */
   public final void update() {
      boolean airborne = false;
      if(this.hurt) {
         this.flashTimer += -1;
         if(this.flashTimer <= 0) {
            this.hurt = false;
         }
      }

      if(this.impact) {
         this.impactFrame = Math.min(8, 1 + this.impactFrame);
         if(this.impactFrame == 8) {
            this.setImpact(false);
         }
      }

      this.updateEffects();
      if(this.jumping) {
         this.jumpVy += this.jumpGravity;
         // The arc lands at startY, the spawn height, not the lane floor. While airborne, x is
         // clamped to within 10 of each side's spawnX.
         this.posY = Math.min(this.posY + this.jumpVy, this.startY);
         if(this.posY < this.startY) {
            this.posX += this.jumpDx;
            this.posX = Math.max(10.0F + this.game.leftSide.spawnX, Math.min(this.game.rightSide.spawnX - 10.0F, this.posX));
         } else {
            this.jumping = false;
         }

         // Pinning moveTimer stops the animation from stepping while airborne, and tick does not
         // run.
         this.moveTimer = this.game.currentGameTime();
         airborne = true;
      }

      if(!airborne) {
         boolean stepped = false;
         if(this.game.secondsSince(this.moveTimer) > this.moveInterval) {
            this.frame = this.sheet.nextFrame(this.frame, this.animIndex);
            // frameDelta is read before moveTimer resets, so it holds the real elapsed time, which
            // is just over moveInterval.
            this.frameDelta = this.game.secondsSince(this.moveTimer);
            this.moveTimer = this.game.currentGameTime();
            stepped = true;
         }

         if(stepped) {
            this.tick();
         }

      }
   }

   public final boolean isDead() {
      boolean dead;
      if(this.state == 7) {
         dead = true;
      } else {
         dead = false;
      }

      return dead;
   }

   public final int speedStat() {
      // Truncates baseSpeed to an int.
      return (int)this.baseSpeed;
   }

   public final boolean isFullyUpgraded() {
      boolean upgraded;
      // init caps level at maxLevel, so this is true exactly at the cap.
      if(this.level >= this.maxLevel) {
         upgraded = true;
      } else {
         upgraded = false;
      }

      return upgraded;
   }
}
