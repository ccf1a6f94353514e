/*
 * Holds a sprite's position, its current frame and animation index on a SpriteSheet, and its tint
 * and horizontal scale. attachSheet resets all of these, and draw and frameCount both read through
 * sheet, so it must be attached first.
 */
package app.battle;

import com.a.a.SpriteSheet;

import javax.microedition.khronos.opengles.GL10;

public class Sprite {
   int frame;
   private float tintR;
   private float tintG;
   private float tintB;
   private float tintAlpha;
   float scale;
   private float alpha;
   int animIndex;
   private float rotation;
   private float angleOffset;
   private float blendLevel;
   private int mode;
   public SpriteSheet sheet;
   public float posX;
   public float posY;

   final void setTint(float red, float green, float blue) {
      this.tintR = red;
      this.tintG = green;
      this.tintB = blue;
      this.tintAlpha = 1.0F;
   }

   public final void attachSheet(SpriteSheet spriteSheet) {
      this.sheet = spriteSheet;
      this.animIndex = 0;
      this.frame = 0;
      this.tintR = 1.0F;
      this.tintG = 1.0F;
      this.tintB = 1.0F;
      this.tintAlpha = 1.0F;
      this.scale = 1.0F;
      this.alpha = 1.0F;
      this.rotation = 0.0F;
      this.angleOffset = 0.0F;
      this.blendLevel = 0.0F;
      this.mode = 0;
   }

   /**
    * Only scale and rotation reach the sheet here, and the sprite is drawn at the given x and y
    * rather than at posX and posY.
    */
   public final void draw(GL10 gl, float x, float y) {
      this.sheet.setScale(this.scale, 1.0F);
      this.sheet.draw(gl, x, y, this.frame, this.animIndex, this.rotation);
   }

   /**
    * Switching animation always restarts at frame 0.
    */
   final void setAnimation(int index) {
      this.animIndex = index;
      this.frame = 0;
   }

   final int frameCount() {
      return this.sheet.frameCount(this.animIndex);
   }
}
