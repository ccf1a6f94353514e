/*
 * Abstract GLSurfaceView base for 2D sprite drawing with OpenGL ES 1.0. The constructor installs a
 * SpriteRenderer, switches to render-on-request and prepares a full-image texture-coordinate
 * buffer and a reusable vertex buffer. Subclasses supply update, draw and handleTouch, and touch
 * events are forwarded to handleTouch. Textures are created lazily per index from the matching
 * resourceIds entry and freed by deleting their GL name and nulling the slot. Every draw, clip,
 * load and release call goes through the static gl, so it must hold a live GL10 first.
 */
package com.a.a;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * 将图片,动画绘制在OpenGL ES上面的类
 */
public abstract class SpriteView extends GLSurfaceView {
	private int[] resourceIds;									//该视图所有纹理的res资源id数组
	public Texture[] textures;									//纹理对象数组		
	public static GL10 gl;										//javax.microedition.khronos.opengles.GL10,可以当做OpenGL ES 1.0图形状态机	
	public static int surfaceWidth = 320,surfaceHeight = 320;	//视图宽高
	public static int designHeight = 533;						//设计高度
	public static int offsetX;									//水平绘制偏移
	public static int offsetY;									//垂直偏移
	public static int rightOffset;								//右侧偏移
	public static Paint paint = new Paint();					//画笔
	private static int baseHeight = 320;						//基准高度,用于将y坐标转换为OpenGL ES左下角原点
	private SpriteRenderer renderer;							//用于绘制纹理贴图场景的渲染器
	private FloatBuffer texCoordBuffer;							//纹理坐标缓冲区,原点为左上角
	/**
	 * 贴图顶点缓冲区,原点为左上角
	 *   0  1
	 *   2  3
	 */
	private FloatBuffer vertexBuffer;
	/**
	 * SpriteView构造函数
	 * @param context 上下文
	 * @param resourceIds 纹理图片的res资源id数组
	 */
	public SpriteView(Context context,int[] resourceIds) {
		super(context);
		
		paint.setAntiAlias(true);
		
		// renderer is a fresh instance field, so this branch always runs. setRenderMode relies on
		// the render thread that setRenderer starts, so the order matters.
		if(renderer==null) {
			renderer = new SpriteRenderer(this);											//创建绘制贴图的渲染器对象
			setRenderer(renderer);															//将渲染器设置到surfaceview中
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);								//仅在请求时重绘
		}
				
		this.resourceIds = resourceIds;
		
		// GL reads only direct buffers in native byte order: 8 floats of 4 bytes each.
		texCoordBuffer = ByteBuffer.allocateDirect(8*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Strip-order corners top-left, top-right, bottom-left, bottom-right map the whole image,
		// matching the vertex order the draw methods write.
		texCoordBuffer.position(0);
		texCoordBuffer.put(0.0f); 			//纹理坐标系是相对于整个图片的
		texCoordBuffer.put(0.0f);			
		texCoordBuffer.put(1.0f);			
		texCoordBuffer.put(0.0f);			
		texCoordBuffer.put(0.0f);			
		texCoordBuffer.put(1.0f);			
		texCoordBuffer.put(1.0f);			
		texCoordBuffer.put(1.0f);		
		texCoordBuffer.position(0);
		
		// This one buffer is rewritten by every draw call, so draws must run one after another.
		vertexBuffer = ByteBuffer.allocateDirect(8*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		textures = new Texture[resourceIds.length];
	} 
	public static void setClip(int x,int y,int width,int height) {
		// Flips a top-left y to GL's bottom-left scissor origin using baseHeight: y 20 with height
		// 100 gives 320-(20+100) = 200. Only x is shifted by offsetX.
		y = baseHeight-(y+height);
		gl.glScissor(offsetX+x, y, width, height);
	}
	public static void resetClip() {
		gl.glScissor(0, 0, surfaceWidth, surfaceHeight);					
	}
	/**
	 * 游戏逻辑更新时,请在该方法中实现.必须有
	 */
	public abstract void update();
	/**
	 * 触屏
	 * @param evt
	 */
	public abstract void handleTouch(MotionEvent evt);
	/**
	 * 用指定的缩放比绘制指定的纹理(绘制时的缓冲区:左上角为原点)
	 * @param texture 贴图的Texture对象
	 * @param scale 绘制时的缩放比
	 */
	public final void drawSprite(Texture texture,float scale) {
		// The push and pop bracket the translate and scale so they don't accumulate across calls.
		gl.glPushMatrix();
		gl.glBindTexture(GL10.GL_TEXTURE_2D,texture.textureId); 						//绑定纹理
		// When scaling, the quad is centred on its own origin so glScalef grows it about the image
		// centre. For a 100x60 image, the origin moves to (offsetX+480, -10) and the quad spans
		// -50..50 by -30..30. At scale 1, the top-left corner sits at (offsetX+430, -40).
		if(scale!=1) {
			gl.glTranslatef(offsetX+430+texture.width/2.0f,texture.height/2.0f-40,0); 		//平移原点
			vertexBuffer.position(0);
			vertexBuffer.put(-texture.width/2);			//以纹理中点为原点
			vertexBuffer.put(-texture.height/2);
			vertexBuffer.put(-texture.width/2+texture.width);
			vertexBuffer.put(-texture.height/2);
			vertexBuffer.put(-texture.width/2);		
			vertexBuffer.put(-texture.height/2+texture.height);
			vertexBuffer.put(-texture.width/2+texture.width);			
			vertexBuffer.put(-texture.height/2+texture.height);
			vertexBuffer.position(0);
			gl.glRotatef(0, 0, 0, 1);
			
		}else {
			gl.glTranslatef(offsetX+430,-40,0); 								//平移原点
			vertexBuffer.position(0);
			vertexBuffer.put(0.0f);						//以纹理左上角为原点
			vertexBuffer.put(0.0f);
			vertexBuffer.put(texture.width);
			vertexBuffer.put(0.0f);
			vertexBuffer.put(0.0f);		
			vertexBuffer.put(texture.height);
			vertexBuffer.put(texture.width);			
			vertexBuffer.put(texture.height);
			vertexBuffer.position(0);
		}
		
		gl.glScalef(scale, scale, 1.0f); 							//缩放
		gl.glVertexPointer(2,GL10.GL_FLOAT,0,vertexBuffer);			//设置顶点缓冲区
		gl.glTexCoordPointer(2,GL10.GL_FLOAT,0,texCoordBuffer); 	//设置纹理坐标缓冲区
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP,0,4);
		gl.glPopMatrix(); 	
	}
	/**
	 * 绘制纹理到指定位置
	 * @param texture 贴图的Texture对象
	 * @param x 绘制位置相对于屏幕的x轴坐标
	 * @param y 绘制位置相对于屏幕的y轴坐标
	 */
	public final void drawTextureAt(Texture texture,float x,float y) {
		gl.glPushMatrix();
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureId);
		// Only x receives offsetX; y is used as given.
		gl.glTranslatef(offsetX+x, y, 0);
		vertexBuffer.position(0);
		vertexBuffer.put(0.0f);						//以纹理左上角为原点
		vertexBuffer.put(0.0f);
		vertexBuffer.put(texture.width);
		vertexBuffer.put(0.0f);
		vertexBuffer.put(0.0f);		
		vertexBuffer.put(texture.height);
		vertexBuffer.put(texture.width);			
		vertexBuffer.put(texture.height);
		vertexBuffer.position(0);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glTranslatef(-(offsetX+x), -y, 0);			//还原平移
		gl.glPopMatrix();
	}

	/**
	 * 含具体绘制逻辑.必须有
	 */
	public abstract void draw(GL10 gl);
	
	/**
	 * 将资源文件加载到新建的纹理对象中
	 * @param textureNumbers 需加载图片在png数组中的下标
	 */
	public final void loadTextures(int[] textureNumbers) {
		// Filled slots are skipped, so repeated calls create no second GL texture for an index.
		// Each index must be valid in both textures and resourceIds.
		for(int i=0; i<textureNumbers.length; i++) {
			if(textures[textureNumbers[i]]==null) {
				textures[textureNumbers[i]]=new Texture(gl,BitmapFactory.decodeResource(getResources(), resourceIds[textureNumbers[i]])); 
			}
		}
	}
	
	/**
	 * 释放第33号纹理
	 */
	public final void releaseTexture() {
		// The index is fixed, so textures needs more than 33 slots. A slot whose textureId is -1
		// is left non-null.
		if(textures[33]!=null) {
			if(textures[33].textureId!=-1) {
				int[] textureIds = new int[1];
				textureIds[0] = textures[33].textureId;
				gl.glDeleteTextures(1, IntBuffer.wrap(textureIds));	
				textures[33] = null;
			}
		}
	}
	/**
	 * 释放指定下标的纹理
	 */
	public final void releaseTextures(int[] textureNumbers) {
		for(int i=0; i<textureNumbers.length; i++) {
			if(textures[textureNumbers[i]]!=null) {
				if(textures[textureNumbers[i]].textureId!=-1) {
					int[] textureIds = new int[1];
					textureIds[0] = textures[textureNumbers[i]].textureId;
					gl.glDeleteTextures(1, IntBuffer.wrap(textureIds));	
					textures[textureNumbers[i]] = null;
				}
			}
		}
		System.gc();
		destroyDrawingCache();
	}
	/**
	 * 请求重绘
	 */
	public final void requestRedraw() {
		requestRender();
	}
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		handleTouch(evt);
		// Returning true consumes each event, so the view keeps receiving the rest of the gesture.
		return true;
	}
}
