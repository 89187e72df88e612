/*
 * Pre-builds jagged beam geometry: for each size and variation it bends a straight line by
 * recursive midpoint displacement and turns the polyline into a textured triangle strip of
 * 4*point-4 vertices. initVertexData packs every size's strips into one static VertexArray and
 * records where each size's block starts. drawLightningBeams combines those starts with a bolt's
 * size and beam indices to pick strips. Beams are built along negative y at a nominal length and
 * stretched to each bolt when drawn.
 */
package com.evvitro.games.lib.vertexanim;

import android.opengl.GLES20;

import com.evvitro.games.engine.core.FloatRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.PointeredFloatArray;
import com.evvitro.games.lib.interop.PointeredObjectArray;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.VertexArray;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.Util;

public class LightningVertexData {

	
	private static GLKMatrix4 bindM = new GLKMatrix4();
		
	/**
	 * Largest shift of a midpoint along its chord, as a fraction of the chord length.
	 */
	public static final float lengthNoiseRatio = 0.125f;
	
	public VertexArray vertexArray;
	/**
	 * First vertex index of each size's block in vertexArray.
	 */
	public int[] vertexPositions;
	public Frame beamFrame;
	public Frame glowFrame;
	public Frame sparkleFrame;
	public float glowWidth;
	
	public int sizes;
	public LightningSizeParameters[] sizeParameters;
	public int variations;

	public LightningVertexData(int aSizes, LightningSizeParameters[] aSizeParameters, int aVariations, Frame aBeamFrame) {
		super();
		
		sizes = aSizes;
		sizeParameters = new LightningSizeParameters[sizes];
		for (int i=0; i<sizes; i++) {
			sizeParameters[i] = aSizeParameters[i];
			// Beam width as a fraction of length, used by splitVertices: width 20 and length 200
			// give 0.1. This writes into the caller's parameter objects.
			sizeParameters[i].widthMultiplier = sizeParameters[i].width / sizeParameters[i].length;
		}
		variations = aVariations;
		beamFrame = aBeamFrame;
		
		vertexPositions = new int[sizes];
		
		initVertexData();
	}
	
	public void dealloc() {
	}

	
	public int getSizeForLength(float length) {
		// Climbs while the next length is closer and stops at the first step that is not, so ties
		// keep the lower size: lengths 50, 100, 200 and input 130 give 1.
		int size = 0;
		while (size<sizes-1) {
			if (M.fabsf(sizeParameters[size+1].length-length) < M.fabsf(sizeParameters[size].length-length)) {
				size++;
			} else {
				break;
			}
		}
		return size;
	}
	
	public int getRandomVariation() {
		return F.arc4random() % variations;
	}
	
	
	public static void splitVertices(PointeredObjectArray<FloatPoint> vertices, int count, float width) {
		// Endpoints 0 and count-1 stay fixed; with two or fewer points there is no interior point
		// to place.
		if (count>2) {
			FloatPoint cv = new FloatPoint(vertices.getValue(count-1).x - vertices.getValue(0).x, vertices.getValue(count-1).y - vertices.getValue(0).y);
			// Each offset is a random sign times a factor in [0.25, 1) of its maximum:
			// lengthNoiseRatio along the chord, half the width across it, both scaled by the
			// chord.
			FloatPoint noise = new FloatPoint(lengthNoiseRatio * Util.randomFloatSign() * (Util.randomFloat()*0.75f+0.25f), 0.5f * width * Util.randomFloatSign() * (Util.randomFloat()*0.75f+0.25f));
			int middle = count / 2;
			vertices.setValueAt(middle, Util.FloatPointLerpNew(vertices.getValue(0), vertices.getValue(count-1), (float)middle / (float)(count-1)));
			vertices.getValue(middle).x += cv.x*noise.x + cv.y*noise.y;
			vertices.getValue(middle).y += cv.y*noise.x - cv.x*noise.y;
			// Recurses on both halves, which share the middle point: count 5 sets index 2, then 1
			// and 3.
			splitVertices(vertices.clone(0), middle+1, width);
			splitVertices(vertices.clone(middle), count-middle, width);
		}
	}
	 
	
	public static void addVerticesTo(PointeredFloatArray vertexData, FloatPoint p11, FloatPoint p00, FloatPoint p22, float lengthRatio, float width, FloatRect textureRect, int half, final LightningVertexDataDelegate delegate) {
		if (delegate != null) {
			// The delegate may replace the half-width from the position along the beam, 0 at its
			// start and 1 at its end.
			FloatRef widthRef= new FloatRef(width);
			delegate.calculateRelativeWidth(widthRef, lengthRatio);
			width = widthRef.value;
		}
		
		FloatPoint v01 = new FloatPoint(p11.x - p00.x, p11.y - p00.y);
		FloatPoint v12 = new FloatPoint(p22.x - p11.x, p22.y - p11.y);
		
		float v01len = M.hypotf(v01.x, v01.y);
		float v12len = M.hypotf(v12.x, v12.y);
		
		float tx = textureRect.size.width * lengthRatio;
		
		FloatPoint v01n = new FloatPoint(v01.y / v01len, -v01.x / v01len);
		FloatPoint v12n = new FloatPoint(v12.y / v12len, -v12.x / v12len);
		
		// side gives which normal side the outgoing segment turns toward; det, the cross product
		// of the normals, is near zero when the segments are nearly parallel.
		float side = M.signf(v01n.x * v12.x + v01n.y * v12.y);
		float det = v01n.x*v12n.y - v12n.x*v01n.y;
		
		FloatPoint p11c = new FloatPoint(p11.x + v01n.x * side * width, p11.y + v01n.y * side * width);
		FloatPoint p11cn = new FloatPoint(p11.x + v12n.x * side * width, p11.y + v12n.y * side * width);
		float d0 = v01n.x * p11c.x + v01n.y * p11c.y;
		float d1 = v12n.x * p11cn.x + v12n.y * p11cn.y;
		// Intersection of the two edges offset by width on the turning side, the inner corner of
		// the bend.
		FloatPoint p11m = new FloatPoint((v12n.y*d0 - v01n.y*d1)/det, (-v12n.x*d0 + v01n.x*d1) / det);
		
		// half 1 skips the incoming pair at the first joint and -1 skips the outgoing pair at the
		// last; each vertex is x, y, u, v.
		if (half != 1) {										
			vertexData.putValue((side<0.0f && M.fabsf(det)>0.0001) ? p11m.x : p11.x - v01n.x*width);
			vertexData.putValue((side<0.0f && M.fabsf(det)>0.0001) ? p11m.y : p11.y - v01n.y*width);
			vertexData.putValue(textureRect.origin.x + tx);
			vertexData.putValue(textureRect.origin.y);
			vertexData.putValue((side>0.0f && M.fabsf(det)>0.0001) ? p11m.x : p11.x + v01n.x*width);
			vertexData.putValue((side>0.0f && M.fabsf(det)>0.0001) ? p11m.y : p11.y + v01n.y*width);
			vertexData.putValue(textureRect.origin.x + tx);
			vertexData.putValue(textureRect.origin.y + textureRect.size.height);
		}
		
		if (half != -1) {											
			vertexData.putValue((side<0.0f && M.fabsf(det)>0.0001) ? p11m.x : p11.x - v12n.x*width);
			vertexData.putValue((side<0.0f && M.fabsf(det)>0.0001) ? p11m.y : p11.y - v12n.y*width);
			vertexData.putValue(textureRect.origin.x + tx);
			vertexData.putValue(textureRect.origin.y);
			vertexData.putValue((side>0.0f && M.fabsf(det)>0.0001) ? p11m.x : p11.x + v12n.x*width);
			vertexData.putValue((side>0.0f && M.fabsf(det)>0.0001) ? p11m.y : p11.y + v12n.y*width);
			vertexData.putValue(textureRect.origin.x + tx);
			vertexData.putValue(textureRect.origin.y + textureRect.size.height);
		}
	}
	
	
	
	public static void generateLightningVertexDataInto(PointeredFloatArray vertexData, LightningSizeParameters aSizeParameters, int aVariations, Frame aBeamFrame, final LightningVertexDataDelegate delegate) {
		int i, j;
		// Slots 1 to point hold the beam; slots 0 and point+1 are extra neighbours for the end
		// joints.
		PointeredObjectArray<FloatPoint> vertices = new PointeredObjectArray<FloatPoint>(new FloatPoint[aSizeParameters.point+2]);	
		float[] distance = new float[aSizeParameters.point+2];
		
		for (i=0; i<aVariations; i++) {
			
			// Calculate Vertices
			
			vertices.setValueAt(1, Util.FloatPointMakeNew(0.0f, 0.0f));
			// Beams run from (0,0) to (0,-length), matching the angle-0 direction Lightning uses.
			vertices.setValueAt(aSizeParameters.point, Util.FloatPointMakeNew(0.0f, -aSizeParameters.length));					
			splitVertices(vertices.clone(1), aSizeParameters.point, aSizeParameters.widthMultiplier);
			// Mirrors slot 2 through slot 1, and below slot point-1 through slot point, so the end
			// segments continue straight.
			vertices.setValueAt(0, Util.FloatPointMakeNew(2.0f*vertices.getValue(1).x-vertices.getValue(2).x, 2.0f*vertices.getValue(1).y-vertices.getValue(2).y));
			vertices.setValueAt(aSizeParameters.point+1, Util.FloatPointMakeNew(2.0f*vertices.getValue(aSizeParameters.point).x-vertices.getValue(aSizeParameters.point-1).x, 2.0f*vertices.getValue(aSizeParameters.point).y-vertices.getValue(aSizeParameters.point-1).y));
			
			distance[1] = 0.0f;
			for (j=2; j<=aSizeParameters.point; j++) {
				distance[j] = distance[j-1] + M.hypotf(vertices.getValue(j).x-vertices.getValue(j-1).x, vertices.getValue(j).y-vertices.getValue(j-1).y);
			}
						
			// Calculate Vertex Data
			
			for (j=0; j<aSizeParameters.point; j++) {
				// First and last joints emit two vertices and the others four, giving 4*point-4
				// per variation, the strip length drawLightningBeams uses.
				addVerticesTo(vertexData, vertices.getValue(j+1), vertices.getValue(j), vertices.getValue(j+2), distance[j+1]/distance[aSizeParameters.point], 0.5f * (aBeamFrame.rect.size.height * aSizeParameters.textureScale), aBeamFrame.textureRect, (j==0 ? 1 : (j==aSizeParameters.point-1 ? -1 : 0)), delegate);
			}
			
		}
		
	}
	
	
	public void initVertexData() {
		int i;
		int vertexDataSize = 0;
		for (i=0; i<sizes; i++) {
			vertexDataSize += (sizeParameters[i].point*4-4);
		}
		// Vertices times variations, four floats per vertex and four bytes per float: point 9
		// gives 32 vertices, and 3 variations give 1536.
		vertexDataSize = vertexDataSize * variations * 4 * 4;
		
		PointeredFloatArray vertexData = new PointeredFloatArray(vertexDataSize);
		
		PointeredFloatArray p = new PointeredFloatArray(vertexData);

		for (i=0; i<sizes; i++) {
			// Write offset in floats over four floats per vertex gives the size's first vertex
			// index.
			vertexPositions[i] = (p.pointer-vertexData.pointer)/4;
			generateLightningVertexDataInto(p, sizeParameters[i], variations, beamFrame, null /* delegate */);
		}
		
		vertexArray = new VertexArray(vertexData.array, vertexDataSize, 2 /* dimensions */, GLUtil.texture2DVertexAttributes, true /* isStatic */);
	}
	
	
	static public VertexArray generateLightningVertexArrayWithSizeParameters(LightningSizeParameters aSizeParameters, int aVariations, Frame aBeamFrame, final LightningVertexDataDelegate delegate, boolean isStatic) {
		int vertexDataSize = (aSizeParameters.point * 4 - 4) * aVariations * 4 * 4;
		
		PointeredFloatArray vertexData = new PointeredFloatArray(vertexDataSize/4);
		
		PointeredFloatArray p = new PointeredFloatArray(vertexData);
		
		aSizeParameters.widthMultiplier = aSizeParameters.width / aSizeParameters.length;
		
		generateLightningVertexDataInto(p, aSizeParameters, aVariations, aBeamFrame, delegate);
		
		return new VertexArray(vertexData.array, vertexDataSize, 2 /* dimensions */, GLUtil.texture2DVertexAttributes, isStatic /* static */);
	}
	
	
	/**
	 * drawLightningBeams only binds the matrix and draws, so this texture and array binding must
	 * already be active.
	 */
	public void bindBeamFrameAndVertexArray() {
		beamFrame.textureImage.bind();
		vertexArray.bindArray();
	}

	public void drawLightningBeams(Lightning l, GLKMatrix4 matrix) {
		// Stretches the nominal-length beam along its axis only: nominal 200 and bolt 150 scale y
		// by 0.75 and leave the width unchanged.
		GLUtil.sharedUtil().bind2DMatrix(
			GLKit.GLKMatrix4ScaleSelf(
				GLKit.GLKMatrix4RotateZSelf(
					GLUtil.GLKMatrix4Translate2(bindM, matrix, l.origin), 
					l.angle
				),
				1.0f, 
				l.length / sizeParameters[l.size].length, 1.0f
			)
		);
		for (int i=0; i<l.beamCount; i++) {
			// Each strip starts at its size's block plus variation times strip length, so every
			// beamIndices entry must be below variations.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, vertexPositions[l.size]+l.beamIndices[i]*(sizeParameters[l.size].point*4-4), (sizeParameters[l.size].point*4-4));
		}
	}
	
	
	
	// acts as initializer
	static public LightningVertexData initWithSizes(int lightningBeamSizes, LightningSizeParameters [] lightningSizeParameters, int lightningBeamVariations, Frame frame) {
		return new LightningVertexData(lightningBeamSizes, lightningSizeParameters, lightningBeamVariations, frame);
	}
	
}
