/*
 * Draws a string in white at text size 16 on a 32-pixel-high bitmap that is 16 pixels wide per
 * character, and uploads it as a Texture; the passed Paint keeps the new size and color.
 */
package com.a.a;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import javax.microedition.khronos.opengles.GL10;

public final class TextTexture {
	public TextTexture(GL10 gl, String text, Paint paint) {
		paint.setTextSize(16F);
		// For "SCORE" this is 80 by 32, which Texture then stretches to 128 by 32.
		Bitmap bitmap = Bitmap.createBitmap((int) (paint.getTextSize() * (float) text.length()), 32, android.graphics.Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		paint.setColor(Color.WHITE);
		canvas.drawText(text, 0.0F, paint.getTextSize() - 0.5F, paint);
		texture = new Texture(gl, bitmap);
	}

	public final Texture getTexture() {
		return texture;
	}

	private Texture texture;
}
