/*
 * Wraps one non-null texture and fills two direct 8-float buffers once for a quad that covers one
 * of two side-by-side cells, each half the texture wide and full height. Both buffers are rewound
 * to position 0 so they can be passed to GL as 2-component arrays, and nothing in the class writes
 * them again.
 */
package com.a.a;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class SpriteMesh {
	public Texture texture;
	private int columns, rows;
	private float halfWidth,fullHeight,uStep,vStep;	//halfWidth:单格宽,fullHeight:单格高,uStep/vStep:单格在纹理中的相对宽高
	private int gridSize;
	private int tileIndex;							//当前纹理在列表中的序号
	private FloatBuffer vertices;					//按tileIndex计算的坐标
	private FloatBuffer texCoords;					//按单格宽高计算的坐标
	private float scale = 1; 						//缩放比例
	
	/**
	 * 实例化一个该类对象,封装纹理,并建立与之对应的坐标缓冲区
	 * @param texture 图片
	 */
	public SpriteMesh(Texture texture) {
		if(texture==null) throw new NullPointerException();
		this.texture = texture;
		columns = 1;
		rows = 2;
		// For a 64x32 texture, halfWidth and fullHeight are 32 pixels each, uStep is 0.5 and vStep
		// is 1.0 as fractions of the texture.
		halfWidth = texture.width/2.0f;
		fullHeight = texture.height/1.0f;
		gridSize = 2;
		
		uStep = halfWidth/(float)texture.width;
		vStep = fullHeight/(float)texture.height;
		
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(8*4);	//8个float
		byteBuffer.order(ByteOrder.nativeOrder());
		vertices = byteBuffer.asFloatBuffer();
		
		byteBuffer = ByteBuffer.allocateDirect(8*4);
		byteBuffer.order(ByteOrder.nativeOrder());
		texCoords = byteBuffer.asFloatBuffer();
		// Holds pixel sizes in the corner order top-left, top-right, bottom-left, bottom-right,
		// which is 0,0 32,0 0,32 32,32 for that texture.
		texCoords.position(0);
		texCoords.put(0.0f);
		texCoords.put(0.0f);
		texCoords.put(halfWidth);
		texCoords.put(0.0f);
		texCoords.put(0.0f);
		texCoords.put(fullHeight);
		texCoords.put(halfWidth);
		texCoords.put(fullHeight);
		texCoords.position(0);
		
		vertices.position(0);
		// The column is tileIndex%rows and the row is tileIndex/rows. Since tileIndex is 0 here,
		// the values are 0,0 0.5,0 0,1 0.5,1 in the same corner order.
		vertices.put((tileIndex%rows)*uStep);
		vertices.put((tileIndex/rows)*vStep);
		vertices.put((tileIndex%rows)*uStep+uStep);
		vertices.put((tileIndex/rows)*vStep);
		vertices.put((tileIndex%rows)*uStep); 
		vertices.put((tileIndex/rows)*vStep+vStep);
		vertices.put((tileIndex%rows)*uStep+uStep);
		vertices.put((tileIndex/rows)*vStep+vStep);
		vertices.position(0);
	}
}
