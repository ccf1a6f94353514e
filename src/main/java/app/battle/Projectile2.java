/*
 * Moves one attack effect toward a target point, checks it against units for hits and reports when
 * it has finished. A caller sets it up with start, aimAt or moveTo, then calls update each frame
 * and tryHitUnit or tryHitList to apply damage. The int state drives everything: 4 is flying, 3 is
 * lingering after a kind 1 landing, 6 waits for arcIndex to reach arcTarget, and 7 is finished.
 * Kind 1 flies the arc that moveTo computes, and other kinds move straight through stepToward.
 */
package app.battle;

import android.graphics.Rect;

import com.veltaTra.BattleScreen;
import com.veltaTra.GameData;

import java.util.Vector;

public class Projectile2 implements GameData {
   private float targetX;
   private float targetY;
   private float drag;
   public int kind;
   int state;
   public int lane;
   int angleIndex;
   public int sourceType;
   public int damage;
   public float x;
   public float y;
   public float speed;
   public int stepCount;
   public int direction;
   public int arcIndex;
   public int arcTarget;
   int hitOffsetX;
   int hitWidth;
   int hitOffsetY;
   int hitHeight;
   private float vertSpeed;
   private long startTime;
   private float waitTime;
   private BattleScreen game;

   public Projectile2(BattleScreen game) {
      this.game = game;
   }

   public void update() {
      switch(this.state) {
      // A landed shot stays in state 3 until more than waitTime seconds have passed since
      // startTime, then finishes.
      case 3:
         if(this.game.secondsSince(this.startTime) > this.waitTime) {
            this.state = 7;
            return;
         }
         break;
      case 4:
         switch(this.kind) {
         case 1:
            // Kind 1 follows the arc set up by moveTo: each update moves x one speed step toward
            // targetX, raises y by vertSpeed and lowers vertSpeed by drag.
            if(this.x != this.targetX) {
               this.x = BattleScreen.approach(this.x, this.targetX, this.speed);
               this.y -= this.vertSpeed;
               // Example for the frame below: vertSpeed 5 and speed 5 give atan(-1), which is -45
               // degrees or -3 steps of 15, so arcIndex is 15; level flight gives 18.
               this.vertSpeed -= this.drag;
               // pick one of 36 rotation frames from the flight angle
               this.arcIndex = (18 + (int)((float)(Math.atan((double)(-this.vertSpeed / this.speed)) * 180.0D / Math.PI) / 15.0F)) % 36;
            } else {
               // Landing starts a 3 second linger, adds 9 to direction and plays sound 1.
               this.state = 3;
               this.startTime = this.game.currentGameTime();
               this.waitTime = 3.0F;
               this.direction += 9;
               this.game.playSound(1);
            }
            break;
         default:
            this.stepToward();
         }
         break;
      case 6:
         if(this.arcIndex == this.arcTarget) {
            this.state = 7;
            return;
         }
      default:
         break;
      }

   }

   /**
    * Retargets without recomputing vertSpeed, drag or direction, unlike moveTo.
    */
   public final void aimAt(float destX, float destY, int laneIndex) {
      this.targetX = destX;
      this.targetY = destY;
      this.lane = laneIndex;
      this.state = 4;
   }

   public void start(int projectileKind, float startX, float startY) {
      this.x = startX;
      this.y = startY;
      this.kind = projectileKind;
      this.hitOffsetX = -10;
      this.hitWidth = 20;
      this.hitOffsetY = -5;
      this.hitHeight = 10;
      this.state = 4;
      this.lane = BattleScreen.laneIndexOf(this.y);
      this.angleIndex = BattleScreen.laneCenterIndex(this.x);
   }

   /**
    * Damage and finishing happen only when the unit is in this lane and overlaps hitArea; unlike
    * tryHitList, this plays no sound.
    */
   public boolean tryHitUnit(Worker unit) {
      boolean hit;
      if(unit.isInLane(this.lane) && unit.overlaps(this.hitArea())) {
         unit.takeDamage(BattleScreen.magicDamage(this.sourceType, unit.kind, this.damage));
         this.state = 7;
         hit = true;
      } else {
         hit = false;
      }

      return hit;
   }

   /**
    * Scans in order and stops at the first unit in this lane that overlaps hitArea, so each call
    * damages at most one unit. Every element is cast to Soldier.
    */
   public boolean tryHitList(Vector units) {
      boolean hit = false;
      int index = 0;

      while(true) {
         if(index < units.size()) {
            Soldier unit = (Soldier)units.elementAt(index);
            boolean overlapping = unit.isInLane(this.lane) && unit.overlaps(this.hitArea());
            if(overlapping) {
               unit.takeDamage(BattleScreen.magicDamage(this.sourceType, unit.kind, this.damage));
               this.state = 7;
               this.game.playSound(1);
            }

            if(!overlapping) {
               ++index;
               continue;
            }

            hit = true;
         }

         return hit;
      }
   }

   /**
    * A 20 by 10 box set by start: at x 100 and y 50 it spans 90 to 110 across and 45 to 55 down,
    * with the corners truncated to int.
    */
   final Rect hitArea() {
      float left = this.x + (float)this.hitOffsetX;
      float top = this.y + (float)this.hitOffsetY;
      float right = left + (float)this.hitWidth;
      float bottom = top + (float)this.hitHeight;
      return new Rect((int)left, (int)top, (int)right, (int)bottom);
   }

   public final void moveTo(float destX, float destY, int laneIndex) {
      this.targetX = destX;
      this.targetY = destY;
      this.lane = laneIndex;
      // Example: a distance of 100 at speed 5 gives 20 steps, vertSpeed 5 and drag 0.5, so
      // vertSpeed falls from 5 toward -5 over the flight and the shot rises, then falls.
      float distance = Math.abs(this.targetX - this.x);
      float steps = distance / this.speed;
      this.vertSpeed = (float)(Math.abs(1.0D * (double)distance) / (double)steps);
      this.drag = 2.0F * this.vertSpeed / steps;
      this.state = 4;
      // direction 1 means travel toward smaller x, and 0 means travel toward larger or equal x.
      if(this.x > this.targetX) {
         this.direction = 1;
      } else {
         this.direction = 0;
      }

   }

   /**
    * y moves only while x is still short of targetX; reaching targetX finishes the projectile even
    * if y has not arrived.
    */
   public final void stepToward() {
      if(this.x != this.targetX) {
         this.x = BattleScreen.approach(this.x, this.targetX, this.speed);
         if(this.y != this.targetY) {
            this.y = BattleScreen.approach(this.y, this.targetY, this.speed);
         }
      } else {
         this.state = 7;
      }

   }

   /**
    * Only states 3 and 7 count as stopped, so a projectile in state 6 still reports moving.
    */
   public final boolean isMoving() {
      boolean moving;
      switch(this.state) {
      case 3:
      case 7:
         moving = false;
         break;
      default:
         moving = true;
      }

      return moving;
   }

   public final boolean isDone() {
      boolean done;
      if(this.state == 7) {
         done = true;
      } else {
         done = false;
      }

      return done;
   }
}
