package com.engine.gfx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.a.a.Texture;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * Loads an image from the app's assets into a GL texture. An image that cannot be read gives no
 * texture (null).
 */
public final class TextureLoader {
	private final GL10 gl;
	private final String name;
	private final Context context;

	public TextureLoader(GL10 gl, String name, Context context) {
		this.gl = gl;
		this.name = name;
		this.context = context;
	}

	public final Texture load() {
		// try-with-resources closes the stream on every path. A missing asset throws IOException
		// and an undecodable image gives a null bitmap; both yield null.
		try (InputStream in = context.getAssets().open(name)) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			return bitmap == null ? null : new Texture(gl, bitmap);
		} catch (IOException e) {
			return null;
		}
	}
}
