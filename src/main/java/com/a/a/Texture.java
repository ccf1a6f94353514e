/*
 * Uploads a Bitmap as a linear-filtered 2D texture, first stretching any side outside the 16 to
 * 1024 power-of-two list to a listed size; width and height keep the size from before that
 * stretch.
 */
package com.a.a;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class Texture {
		public Texture(GL10 gl, Bitmap bitmap) {
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			if (!isPowerOfTwo(width) || !isPowerOfTwo(height)) {
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, roundUpSize(width), roundUpSize(height), false);
				bitmap.recycle();
				bitmap = scaled;
			}
			int id[] = new int[1];
			gl.glGenTextures(1, id, 0);
			this.textureId = id[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			// The bitmap passed in is recycled, and so is a scaled copy.
			bitmap.recycle();
		}

		/**
		 * Does not always round up: 150 gives 128, 151 gives 256, 300 gives 256, 532 gives 512,
		 * and 533 or more gives 1024.
		 */
		private static int roundUpSize(int i) {
			if (i <= 16)
				return 16;
			if (i <= 32)
				return 32;
			if (i <= 64)
				return 64;
			if (i <= 150)
				return 128;
			if (i <= 300)
				return 256;
			if (i < 533)
				return 512;
			else
				return 1024;
		}

		/**
		 * Only 16 through 1024 count, so 8 is stretched to 16 and 2048 shrunk to 1024.
		 */
		private static boolean isPowerOfTwo(int i) {
			return i == 16 || i == 32 || i == 64 || i == 128 || i == 256
					|| i == 512 || i == 1024;
		}

		public final void release(GL10 gl) {
			gl.glDeleteTextures(1, IntBuffer.wrap(new int[] { textureId }));
			System.gc();
		}

			public int textureId = -1;
			public int width;
			public int height;
}
