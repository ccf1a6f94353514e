/*
 * Reads a binary sprite file from the app's assets into three short tables: atlas rectangles,
 * sprites made of textured quads, and animation sequences that name sprites. It then draws them
 * through OpenGL ES against one bound Texture. Each quad becomes two triangles: putQuad writes
 * texture coordinates, and putOrientedQuad writes positions that are mirrored or turned by the
 * quad's orientation code, into that sprite's direct FloatBuffers. draw builds a sprite's
 * triangles once and reuses them while its vertex count is non-zero, drawSprite rebuilds them on
 * every call, and drawQuad positions, scales and rotates the result before issuing the draw call.
 */
package com.a.a;

import android.content.Context;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class SpriteSheet {
	public SpriteSheet(Texture texture, String file, Context context) {
		scaleX = 1.0F;
		scaleY = 1.0F;
		rotation = 0.0F;
		if (texture == null) {
			throw new NullPointerException();
		} else {
			loadSprites(file, context);
			this.texture = texture;
			// Sized only after loading because spriteCount comes from the file; the zeros mark
			// every sprite's triangles as not yet built.
			vertexCounts = new int[spriteCount];
			return;
		}
	}

	/**
	 * Writes six coordinates for two triangles in corner order (u1,v1), (u2,v1), (u1,v2), then
	 * (u2,v2), (u1,v2), (u2,v1). This matches the vertex order of putOrientedQuad's default case,
	 * so each atlas corner meets the same quad corner.
	 */
	private void putQuad(float u1, float v1, float u2, float v2, int sprite) {
		texCoordBuffers[sprite].put(u1);
		texCoordBuffers[sprite].put(v1);
		texCoordBuffers[sprite].put(u2);
		texCoordBuffers[sprite].put(v1);
		texCoordBuffers[sprite].put(u1);
		texCoordBuffers[sprite].put(v2);
		texCoordBuffers[sprite].put(u2);
		texCoordBuffers[sprite].put(v2);
		texCoordBuffers[sprite].put(u1);
		texCoordBuffers[sprite].put(v2);
		texCoordBuffers[sprite].put(u2);
		texCoordBuffers[sprite].put(v1);
	}

	/**
	 * Rotates the corners (0,0), (w,0), (0,h), (w,h) about the origin by angle radians, adds the
	 * offset, and writes them in putQuad's corner order. For angle π, cos is -1 and sin about 0,
	 * so an offset of (x+w, y+h) gives (x+w,y+h), (x,y+h), (x+w,y), (x,y): the same box turned
	 * half a turn.
	 */
	private void putRotatedQuad(float offsetWidth, float offsetHeight, float width, float height, int sprite, double angle) {
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);
		vertexBuffers[sprite].put(offsetWidth);
		vertexBuffers[sprite].put(offsetHeight);
		vertexBuffers[sprite].put(offsetWidth + cos * width);
		vertexBuffers[sprite].put(offsetHeight + sin * width);
		vertexBuffers[sprite].put(offsetWidth - sin * height);
		vertexBuffers[sprite].put(offsetHeight + cos * height);
		vertexBuffers[sprite].put(cos * width - sin * height + offsetWidth);
		vertexBuffers[sprite].put(cos * height + sin * width + offsetHeight);
		vertexBuffers[sprite].put(offsetWidth - sin * height);
		vertexBuffers[sprite].put(offsetHeight + cos * height);
		vertexBuffers[sprite].put(offsetWidth + cos * width);
		vertexBuffers[sprite].put(offsetHeight + sin * width);
	}

	/**
	 * Uses the same corner rotation as putRotatedQuad, but multiplies width and height by the
	 * scales first; a scale of -1 mirrors that axis, so the offset must sit on the far edge for
	 * the box to stay in place.
	 */
	private void putScaledRotatedQuad(float offsetWidth, float offsetHeight, float width, float height, int sprite, double angle, float xScale, float yScale) {
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);
		width *= xScale;
		height *= yScale;
		vertexBuffers[sprite].put(0.0F + offsetWidth);
		vertexBuffers[sprite].put(0.0F + offsetHeight);
		vertexBuffers[sprite].put((cos * width - 0.0F) + offsetWidth);
		vertexBuffers[sprite].put(0.0F + sin * width + offsetHeight);
		vertexBuffers[sprite].put(offsetWidth - 0.0F - sin * height);
		vertexBuffers[sprite].put(offsetHeight + 0.0F + cos * height);
		vertexBuffers[sprite].put(cos * width - sin * height + offsetWidth);
		vertexBuffers[sprite].put(cos * height + sin * width + offsetHeight);
		vertexBuffers[sprite].put(offsetWidth - 0.0F - sin * height);
		vertexBuffers[sprite].put(offsetHeight + 0.0F + cos * height);
		vertexBuffers[sprite].put((cos * width - 0.0F) + offsetWidth);
		vertexBuffers[sprite].put(0.0F + sin * width + offsetHeight);
	}

	private void putOrientedQuad(float x, float y, float width, float height,
			int sprite, int orientation) {
		// Codes 1 to 3 keep a width-by-height footprint at (x,y): 1 flips vertically, 2 flips
		// horizontally and 3 turns 180°. Codes 4 to 7 swap the footprint to height by width. For
		// example, 5 turns 90° with cos ≈ 0 and sin 1, giving (x+h,y), (x+h,y+w), (x,y), (x,y+w);
		// 6 turns -90°, and 4 and 7 add a mirror to that turn.
		switch (orientation) {
		case 1:
			putScaledRotatedQuad(x, y + height, width, height, sprite, 0.0D, 1.0F, -1F);
			break;
		case 2:
			putScaledRotatedQuad(x + width, y, width, height, sprite, 0.0D, -1F, 1.0F);
			break;
		case 3:
			putRotatedQuad(x + width, y + height, width, height, sprite, Math.PI);
			break;
		case 7:
			putScaledRotatedQuad(x + height, y + width, width, height, sprite, -Math.PI / 2, 1.0F, -1F);
			break;
		case 4:
			putScaledRotatedQuad(x, y, width, height, sprite, -Math.PI / 2, -1F, 1.0F);
			break;
		case 5:
			putRotatedQuad(x + height, y, width, height, sprite, Math.PI / 2);
			break;
		case 6:
			putRotatedQuad(x, y + width, width, height, sprite, -Math.PI / 2);
			break;
		// Any other code, 0 included, writes the unturned box.
		default:
			vertexBuffers[sprite].put(x);
			vertexBuffers[sprite].put(y);
			vertexBuffers[sprite].put(x + width);
			vertexBuffers[sprite].put(y);
			vertexBuffers[sprite].put(x);
			vertexBuffers[sprite].put(y + height);
			vertexBuffers[sprite].put(x + width);
			vertexBuffers[sprite].put(y + height);
			vertexBuffers[sprite].put(x);
			vertexBuffers[sprite].put(y + height);
			vertexBuffers[sprite].put(x + width);
			vertexBuffers[sprite].put(y);
			break;
		}
	}

	private void loadSprites(String fileName, Context context) {
		try {
			InputStream inputStream = context.getAssets().open(fileName);
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			// SpriteX file header
			if (dataInputStream.readInt() != 1397772888)
				throw new Exception("invalid SpriteX format\n");
			dataInputStream.readByte();
			byte flag = dataInputStream.readByte();
			// Bit 1 of the flag byte must be set or loading stops; bit 2 marks a packed file, for
			// which no rectangle table is read.
			if ((flag & 1) != 1)
				throw new Exception("byte sequence error\n");
			if ((flag & 2) != 0)
				packed = true;
			rectCount = dataInputStream.readInt();
			if (!packed) {
				// Each rectangle is x, y, width and height in texture pixels.
				atlasRects = new short[rectCount][4];
				int i = 0;
				while (i < rectCount) {
					atlasRects[i][0] = dataInputStream.readShort();
					atlasRects[i][1] = dataInputStream.readShort();
					atlasRects[i][2] = dataInputStream.readShort();
					atlasRects[i][3] = dataInputStream.readShort();
					i++;
				}
			}

			spriteCount = dataInputStream.readInt();
			sprites = new short[spriteCount][];
			vertexBuffers = new FloatBuffer[spriteCount];
			texCoordBuffers = new FloatBuffer[spriteCount];
			for (int i = 0; i < spriteCount; i++) {
				int quadCount = dataInputStream.readInt();
				int stripCount = dataInputStream.readInt();
				int fanCount = dataInputStream.readInt();
				// 12 floats per quad, for example 3 quads give 36, in direct native-order buffers
				// as GL asks.
				vertexBuffers[i] = ByteBuffer.allocateDirect(quadCount * 3 * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
				texCoordBuffers[i] = ByteBuffer.allocateDirect(quadCount * 3 * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
				// Sprite row layout: [0] row length, [1] quad count, [2] strip count, [3] fan
				// count, [4..7] four shorts from the file, then 4 shorts per quad (rect index, x
				// offset, y offset, orientation), 4 per strip record and 2 per fan record; 2
				// quads, 1 strip and 1 fan give 8+8+4+2 = 22.
				int partCount = 8 + quadCount * 4
						+ stripCount * 4 + fanCount * 2;
				sprites[i] = new short[partCount];
				sprites[i][0] = (short) partCount;
				sprites[i][1] = (short) quadCount;
				sprites[i][2] = (short) stripCount;
				sprites[i][3] = (short) fanCount;
				sprites[i][4] = dataInputStream.readShort();
				sprites[i][5] = dataInputStream.readShort();
				sprites[i][6] = dataInputStream.readShort();
				sprites[i][7] = dataInputStream.readShort();
				int j = 8;
				for (int k = 0; k < quadCount; k++) {
					sprites[i][j + 0] = dataInputStream.readShort();
					sprites[i][j + 1] = dataInputStream.readShort();
					sprites[i][j + 2] = dataInputStream.readShort();
					sprites[i][j + 3] = dataInputStream.readShort();
					j += 4;
				}

				for (int k = 0; k < stripCount; k++) {
					sprites[i][j + 0] = dataInputStream.readShort();
					sprites[i][j + 1] = dataInputStream.readShort();
					sprites[i][j + 2] = dataInputStream.readShort();
					sprites[i][j + 3] = dataInputStream.readShort();
					j += 4;
				}

				for (int k = 0; k < fanCount; k++) {
					sprites[i][j + 0] = dataInputStream.readShort();
					sprites[i][j + 1] = dataInputStream.readShort();
					j += 2;
				}

			}

			sequenceCount = dataInputStream.readInt();
			sequences = new short[sequenceCount][];
			for (int i = 0; i < sequenceCount; i++) {
				int frameCount = dataInputStream.readInt();
				byte type = dataInputStream.readByte();
				int partCount;
				// Sequence row layout: [0] length, [1] frame count, [2] type, [3] a file int cut
				// to short, then the frames. Type 1 stores two shorts per frame with the sprite
				// index first, so 3 frames take 4+6 = 10 slots; other types use one short per
				// frame.
				if (type == 1)
					partCount = 4 + frameCount * 2;
				else
					partCount = 4 + frameCount;

				sequences[i] = new short[partCount];
				sequences[i][0] = (short) partCount;
				sequences[i][1] = (short) frameCount;
				sequences[i][2] = type;
				sequences[i][3] = (short) dataInputStream.readInt();
				if (type == 1) {
					int j = 4;
					for (int k = 0; k < frameCount; k++) {
						sequences[i][j] = dataInputStream.readShort();
						sequences[i][j + 1] = dataInputStream.readShort();
						j += 2;
					}

				} else {
					int j = 4;
					for (int k = 0; k < frameCount; k++)
						sequences[i][j++] = dataInputStream.readShort();

				}
			}

			// loaded is set only after the whole file parses; any exception, a short file
			// included, is printed and leaves the tables as far as they were filled.
			loaded = true;
			inputStream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Resets the modelview matrix, translates by the static SpriteView.offsetX plus x, and by y,
	 * then scales and rotates by angle degrees about z, so scaling and rotation pivot on the
	 * sprite's own origin. The buffers must be at position 0, which both callers ensure.
	 */
	private void drawQuad(GL10 gl, Texture texture, float x, float y,
			int sprite, float angle) {
		gl.glLoadIdentity();
		gl.glPushMatrix();
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureId);
		gl.glTranslatef(SpriteView.offsetX + x, y, 0.0F);
		if (scaleX != 1.0F || scaleY != 1.0F)
			gl.glScalef(scaleX, scaleY, 1.0F);
		if (angle != 0.0F)
			gl.glRotatef(angle, 0.0F, 0.0F, 1.0F);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffers[sprite]);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffers[sprite]);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertexCounts[sprite]);
		gl.glPopMatrix();
	}

	/**
	 * Maps frameIndex within sequenceIndex to a sprite index, reading every second slot in paired
	 * sequences.
	 */
	private int getCurrentFrame() {
		if (hasPairedFrames(sequenceIndex))
			return sequences[sequenceIndex][4 + frameIndex * 2];
		else
			return sequences[sequenceIndex][4 + frameIndex];
	}

	private boolean hasPairedFrames(int sequence) {
		return sequences[sequence][2] == 1;
	}

	public final int getSequenceCount() {
		return sequenceCount;
	}

	/**
	 * Wraps to 0 after the last frame; for example, frame 3 of a 4-frame sequence gives 0.
	 */
	public final int nextFrame(int frame, int sequence) {
		return (frame + 1) % sequences[sequence][1];
	}

	public final void setScale(float xScale, float yScale) {
		scaleX = xScale;
		scaleY = yScale;
	}

	public final void setFrame(int index) {
		// Valid range is 0 to frame count minus 1 of sequenceIndex; anything else throws before
		// frameIndex changes.
		if (index < 0 || index >= sequences[sequenceIndex][1]) {
			throw new IndexOutOfBoundsException("SPX");
		} else {
			frameIndex = index;
			needsUpdate = false;
			return;
		}
	}

	public final void bindTexture(Texture texture) {
		if (texture == null) {
			throw new NullPointerException();
		} else {
			this.texture = texture;
			return;
		}
	}

	/**
	 * Rebuilds the sprite's triangles on every call with each quad stretched to the given width
	 * and height rather than its rectangle size, and leaves vertexCounts non-zero, so a later draw
	 * of the same sprite reuses this geometry.
	 */
	public final void drawSprite(GL10 gl, float x, float y, int sprite,
			float width, float height) {
		vertexCounts[sprite] = 0;
		// Only quad records are walked; strip and fan records are not used here.
		short partCount = sprites[sprite][1];
		int offset = 8;
		for (int i = 0; i < partCount; i++) {
			short index = sprites[sprite][offset + 0];
			float offsetWidth = sprites[sprite][offset + 1];
			float offsetHeight = sprites[sprite][offset + 2];
			short orientation = sprites[sprite][offset + 3];
			float u1 = (float) atlasRects[index][0] / (float) texture.width;
			float v1 = (float) atlasRects[index][1] / (float) texture.height;
			float u2 = (float) (atlasRects[index][0] + atlasRects[index][2])
					/ (float) texture.width;
			float v2 = (float) (atlasRects[index][1] + atlasRects[index][3])
					/ (float) texture.height;
			// Both u edges move 0.0005 inward, about 0.13 pixels on a 256-wide texture; v is not
			// inset.
			putQuad(u1 + 0.0005F, v1, u2 - 0.0005F, v2, sprite);
			putOrientedQuad(0.0F + offsetWidth, 0.0F + offsetHeight, width,
					height, sprite, orientation);
			vertexCounts[sprite] += 6;
			offset += 4;
		}

		// Writes advanced the buffer positions, and GL reads from the current position, so both go
		// back to 0 before drawing.
		vertexBuffers[sprite].position(0);
		texCoordBuffers[sprite].position(0);
		drawQuad(gl, texture, x, y, sprite, 0.0F);
	}

	public final void draw(GL10 gl, float pos_x, float pos_y, int index,
			int sequence, float rotation) {
		// With sequence -1, index is a sprite index; otherwise it is a frame number wrapped by the
		// frame count (frame 5 of a 4-frame sequence shows frame 1) and then replaced by the
		// sprite that frame names. rotation is in degrees.
		if (sequence != -1) {
			index %= frameCount(sequence);
			if (hasPairedFrames(sequence))
				index = sequences[sequence][4 + index * 2];
			else
				index = sequences[sequence][4 + index];
		}
		// A zero count means this sprite's triangles are not built yet; they are built here once,
		// at each rectangle's own pixel size.
		if (vertexCounts[index] == 0) {
			short m_part_count = sprites[index][1];

			for (int m_part_offset = 8, i = 0; i < m_part_count; i++) {
				short slot = sprites[index][m_part_offset + 0];
				float offset_x = sprites[index][m_part_offset + 1];
				float offset_y = sprites[index][m_part_offset + 2];
				short flags = sprites[index][m_part_offset + 3];

				// texture.width and height hold the bitmap size from before any power-of-two
				// stretch, and the stretch scales the whole image, so pixel/size still lands
				// right; a rect at x 32, width 16, on a 128-wide texture spans u 0.25 to 0.375.
				float texture_x0 = (float) atlasRects[slot][0]
						/ (float) texture.width;
				float texture_y0 = (float) atlasRects[slot][1]
						/ (float) texture.height;
				float texture_x1 = (float) (atlasRects[slot][0] + atlasRects[slot][2])
						/ (float) texture.width;
				float texture_y1 = (float) (atlasRects[slot][1] + atlasRects[slot][3])
						/ (float) texture.height;

				putQuad(texture_x0 + 0.0005F, texture_y0, texture_x1 - 0.0005F,
						texture_y1, index);

				putOrientedQuad(0.0F + offset_x, 0.0F + offset_y,
						atlasRects[slot][2], atlasRects[slot][3], index, flags);

				vertexCounts[index] += 6;

				m_part_offset += 4;
			}
		}

		vertexBuffers[index].position(0);
		texCoordBuffers[index].position(0);

		drawQuad(gl, texture, pos_x, pos_y, index, rotation);
	}

	public final int height() {
		// offsetY cancels out, so header shorts [4] = -20 and [5] = 12 give 32.
		return sprites[getCurrentFrame()][5] + offsetY
				- (sprites[getCurrentFrame()][4] + offsetY);
	}

	public final int frameCount(int sequence) {
		return sequences[sequence][1];
	}

	public final int frameOf(int frameIndex, int sequenceId) {
		// Both arguments wrap, so sequence 4 of 3 becomes 1; Java's % keeps the sign, so a
		// negative argument stays negative and the array read throws.
		sequenceId %= sequenceCount;
		frameIndex %= frameCount(sequenceId);
		if (hasPairedFrames(sequenceId))
			return sequences[sequenceId][4 + frameIndex * 2];
		return sequences[sequenceId][4 + frameIndex];
	}

	public final int stripCount(int sprite) {
		return sprites[sprite][2];
	}

	public final int getOffsetX(int sprite, int slot) {
		// Skips the 8 header shorts and 4 per quad to reach strip record slot and reads its first
		// short; with 2 quads, slot 1 reads index 8+8+4 = 20. getOffsetY reads the following
		// short.
		int index = 8 + sprites[sprite][1] * 4 + slot * 4;
		return offsetX + sprites[sprite][index];
	}

	public final int getOffsetY(int sprite, int slot) {
		int index = 8 + sprites[sprite][1] * 4 + slot * 4 + 1;
		return offsetY + sprites[sprite][index];
	}

	private short sequences[][];
	private short sprites[][];
	private FloatBuffer vertexBuffers[];         //vertexes
	private FloatBuffer texCoordBuffers[];       //texture
	private short atlasRects[][];           //atlas rect
	private int rectCount;
	private int spriteCount;
	private int sequenceCount;
	/**
	 * Vertices built per sprite, 6 per quad; 0 means not built.
	 */
	private int vertexCounts[];
	private float scaleX;
	private float scaleY;
	private float rotation;
	private Texture texture;

	private int sequenceIndex;
	private int frameIndex;
	private int offsetX;
	private int offsetY;
	private boolean packed;
	private boolean needsUpdate;
	private boolean loaded;
	private static int transforms[][] = {
			{ 6, 5, 2, 1 }, { 7, 4, 3, 0 }, { 4, 7, 0, 3 }, { 5, 6, 1, 2 },
			{ 1, 2, 5, 6 }, { 0, 3, 4, 7 }, { 3, 0, 7, 4 }, { 2, 1, 6, 5 } };
}
