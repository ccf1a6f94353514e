/*
 * Drives a SpriteView from the GL thread: onSurfaceCreated stores the GL10 handle in SpriteView's
 * static field and calls draw, onSurfaceChanged records the surface size in static fields, sets up
 * 2D state with blending, scissor and textures and asks for a redraw, and onDrawFrame clears to
 * black and then calls update.
 */
package com.a.a;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class SpriteRenderer implements GLSurfaceView.Renderer {

	public SpriteRenderer(SpriteView scene) {
		super();
		this.scene = scene;
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		scene.update();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		SpriteView.surfaceWidth = width;
		SpriteView.surfaceHeight = height;
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_BLEND);
		gl.glEnable(GL10.GL_SCISSOR_TEST);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_LIGHTING);
		System.out.println("GLRender.onSurfaceChanged()");
		gl.glViewport(0, 0, width, height);
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glBlendFunc(GL10.GL_DST_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// Bottom = height and top = 0 put the origin at the top-left with y growing down, so (10,
		// 20) is 10 pixels right of and 20 below the corner.
		GLU.gluOrtho2D(gl, 0, width, height, 0);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glScissor(0, 0, SpriteView.surfaceWidth, SpriteView.surfaceHeight);
		scene.requestRedraw();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		System.out.println("GLRender.onSurfaceCreated()");
		SpriteView.gl = gl;
		scene.draw(gl);
	}

	private SpriteView scene;

}
