/*
 * Builds one vertex buffer holding radiusDivision concentric textured rings, where ring i has
 * outer radius maxRadius * (i + 1) / radiusDivision. It records where each ring starts and how
 * many vertices it has. drawExplosion picks one ring from an explosion's radius, scales it to that
 * radius around the explosion's origin, and draws it as a triangle strip.
 */
package com.evvitro.games.lib.vertexanim;

import android.opengl.GLES20;

import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.PointeredFloatArray;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.VertexArray;
import com.evvitro.games.lib.util.Util;

public class ExplosionVertexData {

	public VertexArray vertexArray;
	
	public int radiusDivision;
	public float perimeterDivision;
	public Frame explosionFrame;

	public boolean drawing;
	
	public float maxRadius;
	
	public int[] vertexPositions;
	public int[] vertexLengths;
	
	public ExplosionVertexData (float aMaxRadius, int aRadiusDivision, float aPerimeterDivision, Frame anExplosionFrame) {
		maxRadius = aMaxRadius;
		radiusDivision = aRadiusDivision;
		perimeterDivision = aPerimeterDivision;
		explosionFrame = anExplosionFrame;
		vertexPositions = new int[radiusDivision];
		vertexLengths = new int[radiusDivision];
		initVertexData();
	}
	
	public void dealloc() {
		
	}
	
	public void addVerticesTo(PointeredFloatArray vertexData, float outerRadius, int perDiv) {
		// innerRadius is outerRadius minus the frame height, passed through M.MAX with 0. texOffs
		// scales the texture height by the ring's actual thickness over the frame height, so a
		// ring of full frame thickness maps the whole texture height.
		float innerRadius = M.MAX(outerRadius - explosionFrame.rect.size.height, 0.0f);
		float texOffs = explosionFrame.textureRect.size.height * (outerRadius - innerRadius) / explosionFrame.rect.size.height;
		float texLOrigin = explosionFrame.textureRect.origin.x;
		float texPOrigin = explosionFrame.textureRect.origin.y;
		float angle, cos0, sin0;
		// Each step writes an outer vertex and then an inner vertex of x, y, u, v, which is 8
		// floats. Because j runs to perDiv inclusive, there are perDiv + 1 pairs, e.g. 18 vertices
		// for 8 divisions.
		for (int j = 0; j <= perDiv; j++) {
			angle = ((float)j / (float)perDiv) * M.PI2;
			cos0 = M.cosf(angle);
			sin0 = M.sinf(angle);
			//vertex1
			vertexData.putValue(outerRadius * cos0);
			vertexData.putValue(outerRadius * sin0);
			vertexData.putValue(texLOrigin);
			vertexData.putValue(texPOrigin);
			//vertex2
			vertexData.putValue(innerRadius * cos0);
			vertexData.putValue(innerRadius * sin0);
			vertexData.putValue(texLOrigin);
			vertexData.putValue(texPOrigin + texOffs);
		}
	}

	public void initVertexData() {
		int dataSize = 0;		
		int[] perimeterDivs = new int[radiusDivision];
		
		for (int i = 0; i < radiusDivision; i++) {
			// At least 8 perimeter divisions per ring.
			perimeterDivs[i] = M.MAX((int)M.ceilf(maxRadius * (i+1) / radiusDivision * M.PI2 / perimeterDivision), 8);
			// Each ring needs perimeterDivs * 2 + 2 vertices, matching the pairs that
			// addVerticesTo writes.
			dataSize += perimeterDivs[i] * 2 + 2;
		}
		
		dataSize *= 16;
		
		PointeredFloatArray vertexData = new PointeredFloatArray(new float[dataSize]);		
		PointeredFloatArray dataCursor = new PointeredFloatArray(vertexData.array);

		for (int i = 0; i < radiusDivision; i++) {
			// Pointer differences are counted in floats, and dividing by the 4 floats per vertex
			// gives the vertex index that glDrawArrays takes.
			vertexPositions[i] = (dataCursor.pointer - vertexData.pointer) / 4;
			addVerticesTo(dataCursor, maxRadius * (i+1) / radiusDivision, perimeterDivs[i]);
			vertexLengths[i] = ((dataCursor.pointer - vertexData.pointer) / 4) - vertexPositions[i];
		}
		
		vertexArray = new VertexArray(vertexData.array, dataSize, 2, GLUtil.texture2DVertexAttributes, true);
	}

	public void bindFrameAndVertexArray() {
		explosionFrame.textureImage.bind();
		vertexArray.bindArray();
	}
	
	/**
	 * Scratch matrix shared by all instances and overwritten on every draw.
	 */
	private static GLKMatrix4 bindM = new GLKMatrix4();
	
	public void drawExplosion (Explosion explosion, GLKMatrix4 matrix) {
		int index = Util.ensureRange((int)M.ceilf(explosion.radius / maxRadius * radiusDivision), 1, radiusDivision) - 1;
		// The chosen ring is scaled by radius over that ring's outer radius. For example,
		// maxRadius 100, radiusDivision 4 and index 1 give a ring of 50, so a radius of 30 scales
		// it by 0.6.
		GLUtil.sharedUtil().bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLUtil.GLKMatrix4Translate2(bindM, matrix, explosion.origin), explosion.radius / (maxRadius * (index+1) / radiusDivision)));
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, vertexPositions[index], vertexLengths[index]);
	}
}
