/*
 * Wraps OpenGL ES 2.0 state for a renderer. A lazily created shared instance caches the active
 * texture unit, the texture bound on each unit, the bound vertex array and the bound program, and
 * skips GL calls that would not change that state. It also keeps a stack of scissor rectangles.
 * Shader programs are built from asset files or inline source: attribute locations are bound from
 * a name table, and uniform locations are looked up after linking into a per-program table that
 * bindProgram copies into boundUniforms, which every uniform setter reads. initialize must run
 * before shaders are loaded or programs bound, and static helpers cover screen-anchored
 * coordinates, color mixing and in-place, new or pooled matrix composition.
 */
package com.evvitro.games.lib.glutil;

import android.content.res.AssetManager;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.mitavan.grakk.breckbriekir.Application;
import com.evvitro.games.engine.core.FloatRef;
import com.evvitro.games.engine.core.G;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.core.STVector2;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.interop.CGRect;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix3;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKVector3;
import com.evvitro.games.lib.interop.GLKVector4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.texture.VertexArray;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.FloatSize;
import com.evvitro.games.lib.util.Util;

import java.io.InputStream;
import java.nio.IntBuffer;

public class GLUtil {
	/**
	 * Nine anchor points used by getScreenSpaceCoord and getScreenSpaceCoordPercent to choose the
	 * screen edges that offsets are measured from.
	 */
	public enum Align {
		TopLeft,
		Top,
		TopRight,
		Left,
		Center,
		Right,
		BottomLeft,
		Bottom,
		BottomRight
	};

	public enum seVer {
		Center,
		Top,
		Bottom
	}

	public enum seHor {
		Center,
		Right,
		Left
	}
	

	/**
	 * Indices into attributeNames. The table holds MAX_ATTRIBUTES entries, so slots from
	 * ATTRIBUTE_CUSTOM up to 31 are left for names registered through addAttribute.
	 */
	public static final int ATTRIBUTE_POSITION 	= 0;
	public static final int ATTRIBUTE_NORMAL 	= 1;
	public static final int ATTRIBUTE_TEXCOORD0 = 2;
	public static final int ATTRIBUTE_COLOR		= 3;
	public static final int ATTRIBUTE_CUSTOM 	= 16;

	/**
	 * Indices into uniformNames, each program's row of uniforms, and boundUniforms. Slots from
	 * UNIFORM_CUSTOM up to 63 are left for addUniform.
	 */
	public static final int UNIFORM_MODELVIEW_MATRIX 			= 0;
	public static final int UNIFORM_MODELVIEWPROJECTION_MATRIX 	= 1;
	public static final int UNIFORM_NORMAL_MATRIX 				= 2;
	public static final int UNIFORM_TINT_COLOR0					= 3;
	public static final int UNIFORM_TEXTURE0 					= 4;
	public static final int UNIFORM_TEXTURE1 					= 5;
	public static final int UNIFORM_CUSTOM						= 32;

	/**
	 * Slots in the programs table passed as programName to loadShaders and bindProgram. Slots from
	 * PROGRAM_CUSTOM up to 31 are free for other programs.
	 */
	public static final int PROGRAM_COLOR		= 0;
	public static final int PROGRAM_TEXTURE		= 1;
	public static final int PROGRAM_NORMAL		= 2;
	public static final int PROGRAM_CUSTOM		= 16;

	/**
	 * Sizes of the program, uniform and attribute tables allocated by initialize; any index at or
	 * above them throws ArrayIndexOutOfBoundsException.
	 */
	public static final int MAX_PROGRAMS = 		32;
	public static final int MAX_UNIFORMS = 		64;
	public static final int MAX_ATTRIBUTES =	32;

	/**
	 * Ready-made vertex layouts for loadShaders: 2D position only here, then position plus texture
	 * coordinates, plus per-vertex RGBA color, or 3D position with normal and texture coordinates,
	 * all as floats.
	 */
	public static final VertexAttribute color2DVertexAttributes[] =
	{
		new VertexAttribute( GLUtil.ATTRIBUTE_POSITION, VertexAttribute.GLKVertexAttribType.GLKVertexAttribPosition, 2, GLES20.GL_FLOAT ),
	};
	public static final VertexAttribute texture2DVertexAttributes[] =
	{
		new VertexAttribute( GLUtil.ATTRIBUTE_POSITION, VertexAttribute.GLKVertexAttribType.GLKVertexAttribPosition, 2, GLES20.GL_FLOAT ),
		new VertexAttribute( GLUtil.ATTRIBUTE_TEXCOORD0, VertexAttribute.GLKVertexAttribType.GLKVertexAttribTexCoord0, 2, GLES20.GL_FLOAT ),
	};
	public static final VertexAttribute texture2DColorVertexAttributes[] =
	{
		new VertexAttribute( GLUtil.ATTRIBUTE_POSITION, VertexAttribute.GLKVertexAttribType.GLKVertexAttribPosition, 2, GLES20.GL_FLOAT ),
		new VertexAttribute( GLUtil.ATTRIBUTE_TEXCOORD0, VertexAttribute.GLKVertexAttribType.GLKVertexAttribTexCoord0, 2, GLES20.GL_FLOAT ),
		new VertexAttribute( GLUtil.ATTRIBUTE_COLOR, VertexAttribute.GLKVertexAttribType.GLKVertexAttribColor, 4, GLES20.GL_FLOAT ),
	};
	public static final VertexAttribute texture3DVertexAttributes[] =
	{
		new VertexAttribute( GLUtil.ATTRIBUTE_POSITION, VertexAttribute.GLKVertexAttribType.GLKVertexAttribPosition, 3, GLES20.GL_FLOAT ),
		new VertexAttribute( GLUtil.ATTRIBUTE_NORMAL, VertexAttribute.GLKVertexAttribType.GLKVertexAttribNormal, 3, GLES20.GL_FLOAT ),
		new VertexAttribute( GLUtil.ATTRIBUTE_TEXCOORD0, VertexAttribute.GLKVertexAttribType.GLKVertexAttribTexCoord0, 2, GLES20.GL_FLOAT ),
	};

	/**
	 * activeTextureIDs keeps the last texture bound on units GL_TEXTURE0 to GL_TEXTURE3, with 0
	 * meaning nothing bound; a higher unit would index past the array.
	 */
	public static final int MAX_TEXTURE_BINDINGS = 4;
	/**
	 * Holds a GL_TEXTUREn enum rather than a 0-based index; subtracting GL_TEXTURE0 gives the slot
	 * in activeTextureIDs.
	 */
	public int activeTextureNumber;
	public int[] activeTextureIDs = new int[MAX_TEXTURE_BINDINGS];
	/**
	 * The vertex array last passed to bindVertexArray; null means buffer 0 is bound to
	 * GL_ARRAY_BUFFER.
	 */
	public VertexArray activeVertexArray;
	/**
	 * Used only by applyScissor: bufferRatio scales scissor coordinates into buffer pixels, and
	 * bufferHeight flips y to GL's bottom-left origin.
	 */
	public static int bufferWidth, bufferHeight; // Buffer sizes
	public static float bufferRatio; // Buffer sizes ratio

	/**
	 * Top of a singly linked stack of scissor rectangles; null means the scissor test is off.
	 */
	ScissorElement scissors;

	/**
	 * GL program name per slot, 0 when empty.
	 */
	int[] programs;
	/**
	 * Uniform locations of the currently bound program, indexed by uniform slot; filled by
	 * bindProgram.
	 */
	int[] boundUniforms;
	char[][] uniformNames;
	char[][] attributeNames;
	boolean[][] programAttributes;
	/**
	 * uniforms[program][slot] holds a GL location, -1 until loadShadersVertex looks that name up.
	 */
	int[][] uniforms;
	int boundProgram;

	/**
	 * Reads right and bottom as a width and height. For ref (0,0,1,1) and scaleTo 0.5 it returns
	 * left 0.25, top 0.25, right 0.5, bottom 0.5, so the scaled extent, not an edge, lands in
	 * right and bottom.
	 */
	public static RectF CGRectScaleTextureRect(RectF ref, float scaleTo) {
		return new RectF(ref.left + ref.right * (1.0f - scaleTo) / 2.0f, ref.top + ref.bottom * (1.0f - scaleTo) / 2.0f,
				ref.right * scaleTo, ref.bottom * scaleTo);
	}

	/**
	 * Coordinates are centered on the screen with y growing downward. The offset is scaled first
	 * and then measured inward from the anchored edges. On an 800x600 screen, TopRight with x 10,
	 * y 20 and scale 2 gives (400-20, -300+40) = (380, -260).
	 */
	public static STVector2 getScreenSpaceCoord(float x, float y, Align align, float scale) {
		STVector2 result = new STVector2(0,0);
		float halfScreenWidth  = G.screenWidth / 2.0f;
		float halfScreenHeight = G.screenHeight / 2.0f;
		x *= scale;
		y *= scale;
		switch(align) {
		case TopLeft:
			x = -halfScreenWidth + x; y = -halfScreenHeight + y;
			break;
		case Top:
			x += 0.0f; y = -halfScreenHeight + y;
			break;
		case TopRight:
			x = halfScreenWidth - x; y = -halfScreenHeight + y;
			break;
		case Left:
			x = -halfScreenWidth + x; y += 0.0f;
			break;
		case Center:
			x += 0.0f; y += 0.0f;
			break;
		case Right:
			x = halfScreenWidth - x; y += 0.0f;
			break;
		case BottomLeft:
			x = -halfScreenWidth + x; y = halfScreenHeight - y;
			break;
		case Bottom:
			x += 0.0f; y = halfScreenHeight - y;
			break;
		case BottomRight:
			x = halfScreenWidth - x; y = halfScreenHeight - y;
			break;
		}
		result.set(x, y);
		return result;
	}
	/**
	 * Turns one percentage into per-axis fractions weighted by each side's share of the longer
	 * side. On 800x600 with percent 0.1 this gives xpercent 0.1 and ypercent 0.075, so TopLeft
	 * lands at (-320, -255).
	 */
	public static STVector2 getScreenSpaceCoordPercent(float percent, Align align)
	{
		float maxSide = Math.max(G.screenWidth, G.screenHeight);
		return getScreenSpaceCoordPercent(G.screenWidth / maxSide * percent, G.screenHeight / maxSide * percent, align);
	}
	/**
	 * At an edge anchor the offset is the full screen size times the percentage, measured inward.
	 * On a centered axis (Top, Bottom, Left, Right, Center) it is half the screen size times the
	 * percentage from the middle, so Center with 0.5, 0.5 on 800x600 gives (200, 150).
	 */
	public static STVector2 getScreenSpaceCoordPercent(float xpercent, float ypercent, Align align) 
	{
		STVector2 result = new STVector2(0,0);
		float screenWidth  = G.screenWidth;
		float screenHeight = G.screenHeight;
		float halfScreenWidth  = G.screenWidth / 2.0f;
		float halfScreenHeight = G.screenHeight / 2.0f;
		float x = 0.0f, y = 0.0f;
		switch(align) {
		case TopLeft:
			x = -halfScreenWidth + screenWidth * xpercent; y = -halfScreenHeight + screenHeight * ypercent;
			break;
		case Top:
			x = 0.0f + halfScreenWidth * xpercent; y = -halfScreenHeight + screenHeight * ypercent;
			break;
		case TopRight:
			x = halfScreenWidth - screenWidth * xpercent; y = -halfScreenHeight + screenHeight * ypercent;
			break;
		case Left:
			x = -halfScreenWidth + screenWidth * xpercent; y = 0.0f + halfScreenHeight * ypercent;
			break;
		case Center:
			x = 0.0f + halfScreenWidth * xpercent; y = 0.0f + halfScreenHeight * ypercent;
			break;
		case Right:
			x = halfScreenWidth - screenWidth * xpercent; y = 0.0f + halfScreenHeight * ypercent;
			break;
		case BottomLeft:
			x = -halfScreenWidth + screenWidth * xpercent; y = halfScreenHeight - screenHeight * ypercent;
			break;
		case Bottom:
			x = 0.0f + halfScreenWidth * xpercent; y = halfScreenHeight - screenHeight * ypercent;
			break;
		case BottomRight:
			x = halfScreenWidth - screenWidth * xpercent; y = halfScreenHeight - screenHeight * ypercent;
			break;
		}
		result.set(x, y);
		return result;
	}

	/**
	 * Created on the first sharedUtil call with the default constructor, which does not run
	 * initialize; callers must still call it before using the tables.
	 */
	public static GLUtil sharedHandler=null;
	public static GLUtil sharedUtil()
	{
		if(sharedHandler==null) sharedHandler=new GLUtil();
		return sharedHandler;
	}
	
	/**
	 * Scales the rect about its center. Origin (10,10), size (100,50) and scale 0.5 give origin
	 * (35, 22.5) and size (50, 25).
	 */
	public static FloatRect FloatRectScale(FloatRect rectRef, float scale) {
		return Util.FloatRectMake(rectRef.origin.x + rectRef.size.width * (1 - scale) * .5f, rectRef.origin.y + rectRef.size.height * (1 - scale) * .5f,
				rectRef.size.width * scale, rectRef.size.height * scale);
	}
	
	/**
	 * Both the origin and the size are multiplied as points with w = 1, so the matrix translation
	 * is added to each. The width is then taken as transformed x plus 1 and the height as 1 minus
	 * transformed y.
	 */
	public static FloatRect GLKMatrix4ProjectionMultiplyFloatRect(GLKMatrix4 matrixLeft, FloatRect rectRight) {
		GLKVector4 transLeftBottom = GLKit.GLKMatrix4MultiplyVector4( matrixLeft, GLKit.GLKVector4Make(rectRight.origin.x, rectRight.origin.y, 0, 1) );
		GLKVector4 transDim = GLKit.GLKMatrix4MultiplyVector4( matrixLeft, GLKit.GLKVector4Make(rectRight.size.width, rectRight.size.height, 0, 1) );
		return Util.FloatRectMake(transLeftBottom.x, transLeftBottom.y, transDim.x + 1, 1 - transDim.y);
	}

	/**
	 * RGB are always multiplied component-wise; only alpha depends on the mode. With dst alpha 0.5
	 * and src alpha 0.4, cmKeep gives 0.5, cmReplace gives 0.4, and any mode without its own case
	 * gives 0.2.
	 */
	public static FloatColor MulFloatColor(FloatColor dst, FloatColor src, Util.ColorMixType alphaMix) {
		FloatColor result = new FloatColor(0,0,0,0);
		switch(alphaMix) {
		case cmZero: result.alpha = 0; break;
		case cmOne: result.alpha = 1; break;
		case cmKeep: result.alpha = dst.alpha; break;
		case cmReplace: result.alpha = src.alpha; break;
		default: result.alpha = dst.alpha * src.alpha; break;
		}
		result.red = dst.red * src.red; result.green = dst.green * src.green; result.blue = dst.blue * src.blue;
		return result;
		
	}
	/**
	 * Soft limit that keeps the sign of val. Zero maps to 0; val equal to lim gives 1 -
	 * cos(0.646·PI) ≈ 1.444, times 0.625 ≈ 0.90·lim; as |val| grows without bound the result nears
	 * 1.25·lim. lim must not be zero.
	 */
	public static float GLKRotationLimit(float val, float lim) {
		return (1.f - M.cosf((1.f - 1.f / M.powf((M.fabsf(val)/lim) + 1.f, 1.5f)) * M.PI)) * .625f * lim * M.signf(val);
	}
	/**
	 * An axis whose coordinate is 0 yields +MAXFLOAT when min is set and -MAXFLOAT otherwise, so
	 * it never wins the final MIN or MAX and the other axis decides. If both are 0 that extreme
	 * value itself is returned.
	 */
	public static float GLKProjectionMatrixZOffset(GLKMatrix4 m, float x, float y, boolean min) {
		float zx = x != 0 ? (((m.val[0] * x + m.val[2]) / M.signf(x) - m.val[15]) / m.val[14]) : (min ? F.MAXFLOAT : -F.MAXFLOAT);
		float zy = y != 0 ? (((m.val[5] * y + m.val[6]) / M.signf(y) - m.val[15]) / m.val[14]) : (min ? F.MAXFLOAT : -F.MAXFLOAT);
		return min ? M.MIN(zx, zy) : M.MAX(zx, zy);
	}
	/**
	 * The axis is the cross product and is not normalized; it is zero for parallel inputs. The
	 * angle is acos of the dot product, so both inputs must be unit length, or a dot product
	 * outside [-1, 1] makes the angle NaN.
	 */
	public static void GLKVector3GetRotation(GLKVector3 vStart, GLKVector3 vEnd, GLKVector3 rotVector, FloatRef rotAngle) {
		rotVector.x = vStart.y * vEnd.z - vStart.z * vEnd.y;
		rotVector.y = vStart.z * vEnd.x - vStart.x * vEnd.z;
		rotVector.z = vStart.x * vEnd.y - vStart.y * vEnd.x;

		rotAngle.value = M.acosf(vStart.x * vEnd.x + vStart.y * vEnd.y + vStart.z * vEnd.z);
	}

	public static GLKVector3 GLKTransformToScreenCoordinates(GLKVector3 vec, GLKMatrix4 modelViewMatrix, GLKMatrix4 projectionMatrix, FloatSize screenSize) {
		// project into normalized device coordinates, then map to screen size
		GLKVector3 result = GLKit.GLKMatrix4MultiplyAndProjectVector3(GLKit.GLKMatrix4MultiplyNew(projectionMatrix, modelViewMatrix), vec);
		// x from -1..1 maps to 0..width; y is flipped so +1 lands at 0, the top edge; z maps to
		// 0..1. A point projecting to x 0 lands at width / 2.
		return GLKit.GLKVector3Make((result.x + 1) * .5f * screenSize.width, (1 - result.y) * .5f * screenSize.height, (result.z + 1) * .5f);
	}

	static final public GLKVector3 vector3Origo = new GLKVector3(0.0f, 0.0f, 0.0f);


	/**
	 * Multiplies all nine entries by s into a new matrix; the input is left unchanged.
	 */
	public static GLKMatrix3 GLKMatrix3Scale3(GLKMatrix3 matrix, float s) {
		GLKMatrix3 m = new GLKMatrix3( new float[] {
				matrix.val[0] * s, matrix.val[1] * s, matrix.val[2] * s,
				matrix.val[3] * s, matrix.val[4] * s, matrix.val[5] * s,
				matrix.val[6] * s, matrix.val[7] * s, matrix.val[8] * s,
		} );
		return m;
	}

	/**
	 * Identity with an x/y translation and z left at 0.
	 */
	public static GLKMatrix4 GLKMatrix4MakeTranslation2(FloatPoint t) {
		GLKMatrix4 m2 = GLKit.GLKMatrix4Identity();
		m2.translate(t.x, t.y, .0f);
		return m2;
	}

	/**
	 * Same result as GLKMatrix4Translate2, written into a newly allocated matrix.
	 */
	public static GLKMatrix4 GLKMatrix4Translate2New(GLKMatrix4 matrix, FloatPoint t) {
		return GLKMatrix4Translate2(new GLKMatrix4(), matrix, t);
	}

	/**
	 * Same result as GLKMatrix4Translate2, written into the object returned by P.M4.next() instead
	 * of a new allocation.
	 */
	public static GLKMatrix4 GLKMatrix4Translate2Pool(GLKMatrix4 matrix, FloatPoint t) {
		return GLKMatrix4Translate2(P.M4.next(), matrix, t);
	}

	/**
	 * Right-multiplies by a translation in column-major layout: columns 0 to 2 are copied, and
	 * column 3 becomes column0·x + column1·y + column3 for rows 0 to 2. dst may be the same object
	 * as matrix, because each of elements 12 to 14 reads only columns 0 and 1 and its own old
	 * value.
	 */
	public static GLKMatrix4 GLKMatrix4Translate2(GLKMatrix4 dst, GLKMatrix4 matrix, FloatPoint t) {
		dst.val[0] = matrix.val[0]; dst.val[1] = matrix.val[1]; dst.val[2] = matrix.val[2]; dst.val[3] = matrix.val[3];
		dst.val[4] = matrix.val[4]; dst.val[5] = matrix.val[5]; dst.val[6] = matrix.val[6]; dst.val[7] = matrix.val[7];
		dst.val[8] = matrix.val[8]; dst.val[9] = matrix.val[9]; dst.val[10] = matrix.val[10]; dst.val[11] = matrix.val[11];
		dst.val[12] = matrix.val[0] * t.x + matrix.val[4] * t.y + matrix.val[12];
		dst.val[13] = matrix.val[1] * t.x + matrix.val[5] * t.y + matrix.val[13];
		dst.val[14] = matrix.val[2] * t.x + matrix.val[6] * t.y + matrix.val[14];
		dst.val[15] = matrix.val[15];
		return dst;
	}

	/**
	 * Same as the FloatPoint overload, taking x and y directly.
	 */
	public static GLKMatrix4 GLKMatrix4Translate2(GLKMatrix4 dst, GLKMatrix4 matrix, float x, float y) {
		dst.val[0] = matrix.val[0]; dst.val[1] = matrix.val[1]; dst.val[2] = matrix.val[2]; dst.val[3] = matrix.val[3];
		dst.val[4] = matrix.val[4]; dst.val[5] = matrix.val[5]; dst.val[6] = matrix.val[6]; dst.val[7] = matrix.val[7];
		dst.val[8] = matrix.val[8]; dst.val[9] = matrix.val[9]; dst.val[10] = matrix.val[10]; dst.val[11] = matrix.val[11];
		dst.val[12] = matrix.val[0] * x + matrix.val[4] * y + matrix.val[12];
		dst.val[13] = matrix.val[1] * x + matrix.val[5] * y + matrix.val[13];
		dst.val[14] = matrix.val[2] * x + matrix.val[6] * y + matrix.val[14];
		dst.val[15] = matrix.val[15];
		return dst;
	}

	/**
	 * In-place form of the translation above; only elements 12 to 14 change.
	 */
	public static GLKMatrix4 GLKMatrix4Translate2Self(GLKMatrix4 matrix, FloatPoint t) {
		matrix.val[12] = matrix.val[0] * t.x + matrix.val[4] * t.y + matrix.val[12];
		matrix.val[13] = matrix.val[1] * t.x + matrix.val[5] * t.y + matrix.val[13];
		matrix.val[14] = matrix.val[2] * t.x + matrix.val[6] * t.y + matrix.val[14];
		return matrix;
	}

	/**
	 * Same result as GLKMatrix4Scale2, written into a newly allocated matrix.
	 */
	public static GLKMatrix4 GLKMatrix4Scale2New(GLKMatrix4 matrix, float s) {
		return GLKMatrix4Scale2(new GLKMatrix4(), matrix, s);
	}

	/**
	 * Scales only the first two columns (the x and y axes) and copies the z axis and translation.
	 * From identity with s = 2 this gives val[0] = 2, val[5] = 2 and val[10] = 1.
	 */
	public static GLKMatrix4 GLKMatrix4Scale2(GLKMatrix4 dst, GLKMatrix4 matrix, float s) {
		dst.val[0] = matrix.val[0] * s; dst.val[1] = matrix.val[1] * s; dst.val[2] = matrix.val[2] * s; dst.val[3] = matrix.val[3] * s;
		dst.val[4] = matrix.val[4] * s; dst.val[5] = matrix.val[5] * s; dst.val[6] = matrix.val[6] * s; dst.val[7] = matrix.val[7] * s;
		dst.val[8] = matrix.val[8]; dst.val[9] = matrix.val[9]; dst.val[10] = matrix.val[10]; dst.val[11] = matrix.val[11];
		dst.val[12] = matrix.val[12]; dst.val[13] = matrix.val[13]; dst.val[14] = matrix.val[14]; dst.val[15] = matrix.val[15];
		return dst;
	}

	/**
	 * In-place form: only elements 0 to 7 change.
	 */
	public static GLKMatrix4 GLKMatrix4Scale2Self(GLKMatrix4 matrix, float s) {
		matrix.val[0] *= s; matrix.val[1] *= s; matrix.val[2] *= s; matrix.val[3] *= s;
		matrix.val[4] *= s; matrix.val[5] *= s; matrix.val[6] *= s; matrix.val[7] *= s;
		return matrix;
	}

	/**
	 * Scales the first three columns into a new matrix and leaves the translation column as it
	 * was.
	 */
	public static GLKMatrix4 GLKMatrix4Scale3(GLKMatrix4 matrix, float s) {
		GLKMatrix4 m = new GLKMatrix4( new float[] {
				matrix.val[0] * s, matrix.val[1] * s, matrix.val[2] * s, matrix.val[3] * s,
				matrix.val[4] * s, matrix.val[5] * s, matrix.val[6] * s, matrix.val[7] * s,
				matrix.val[8] * s, matrix.val[9] * s, matrix.val[10] * s, matrix.val[11] * s,
				matrix.val[12], matrix.val[13], matrix.val[14], matrix.val[15]
		} );
		return m;
	}

	/**
	 * Converts a pixel position to the -1..1 range with y flipped: on 800x600, (400, 150) becomes
	 * (0, 0.5). The translation is the left operand of GLKMatrix4MultiplySelf.
	 */
	public static GLKMatrix4 GLKMatrix4TranslateToScreenCoordinates(GLKMatrix4 matrix, FloatPoint position, FloatSize screenSize) {
		return GLKit.GLKMatrix4MultiplySelf(GLKit.GLKMatrix4MakeTranslation(position.x / screenSize.width * 2 - 1, 1 - position.y / screenSize.height * 2, 0), matrix);
	}

	// Position / Coordinate system change matrix
	public static SimpleTransformation identitySimpleTransformation = new SimpleTransformation(new FloatPoint(0, 0), new FloatPoint(1, 1), 0);
	/**
	 * Builds scale, then rotation, then translation in column-major form, writing all sixteen
	 * elements so dst need not be cleared. Rotation 0, scale (2,3) and position (5,6) give
	 * diagonal 2, 3, 1, 1 and translation (5, 6).
	 */
	public static GLKMatrix4 GLKMatrix4MakeSimpleTransformation(GLKMatrix4 dst, SimpleTransformation transformation) {
		final float cosr = M.cosf(transformation.rotation);
		final float sinr = M.sinf(transformation.rotation);
		dst.val[0] = transformation.scale.x * cosr;	dst.val[1] = transformation.scale.x * sinr;	dst.val[2] = 0; dst.val[3] = 0;
		dst.val[4] = transformation.scale.y * -sinr;	dst.val[5] = transformation.scale.y * cosr;	dst.val[6] = 0; dst.val[7] = 0;
		dst.val[8] = 0;								dst.val[9] = 0;								dst.val[10] = 1; dst.val[11] = 0;
		dst.val[12] = transformation.position.x;		dst.val[13] = transformation.position.y;		dst.val[14] = 0; dst.val[15] = 1;
		return dst;
	}

	/**
	 * Scratch matrix overwritten by each call of the two methods below; its contents only reflect
	 * the most recent transformation.
	 */
	public static GLKMatrix4 tmp_GLKMatrix4SimpleTransformation = new GLKMatrix4();
	/**
	 * Returns matrix × transformation in a new matrix, so the simple transformation applies to
	 * vertices before matrix does.
	 */
	public static GLKMatrix4 GLKMatrix4SimpleTransformationNew(GLKMatrix4 matrix, SimpleTransformation transformation) {
		final GLKMatrix4 rm = GLKMatrix4MakeSimpleTransformation(tmp_GLKMatrix4SimpleTransformation, transformation);
		return GLKit.GLKMatrix4Multiply(new GLKMatrix4(), matrix, rm);
	}
	/**
	 * Same product as above, written into dst.
	 */
	public static GLKMatrix4 GLKMatrix4SimpleTransformation(GLKMatrix4 dst, GLKMatrix4 matrix, SimpleTransformation transformation) {
		final GLKMatrix4 rm = GLKMatrix4MakeSimpleTransformation(tmp_GLKMatrix4SimpleTransformation, transformation);
		return GLKit.GLKMatrix4Multiply(dst, matrix, rm);
	}

	/**
	 * Allocates every lookup table. Uniform locations start at -1, which GL ignores in glUniform
	 * calls, and boundUniforms stays all 0 until bindProgram. The six built-in uniform names and
	 * four attribute names are then registered so loadShadersVertex can find them.
	 */
	public void initialize() {
		activeTextureNumber = GLES20.GL_TEXTURE0;
		activeVertexArray = null;
		uniformNames = new char[MAX_UNIFORMS][];
		for (int i = 0; i < MAX_UNIFORMS; i++){
			uniformNames[i] = null;
		}
		attributeNames = new char[MAX_ATTRIBUTES][];
		for (int i = 0; i < MAX_ATTRIBUTES; i++){
			attributeNames[i] = null;
		}
		programs = new int[MAX_PROGRAMS];
		programAttributes = new boolean[MAX_PROGRAMS][];
		uniforms = new int[MAX_PROGRAMS][];
		for (int i = 0; i < MAX_PROGRAMS; i++) {
			programs[i] = 0;
			programAttributes[i] = new boolean[MAX_ATTRIBUTES];
			for (int j = 0; j < MAX_ATTRIBUTES; j++) {
				programAttributes[i][j] = false;
			}
			uniforms[i] = new int[MAX_UNIFORMS];
			for (int j = 0; j < MAX_UNIFORMS; j++) {
				uniforms[i][j] = -1;
			}
		}
		boundUniforms = new int[MAX_UNIFORMS];

		uniformNames[UNIFORM_MODELVIEW_MATRIX] = "u_modelViewMatrix".toCharArray();
		uniformNames[UNIFORM_MODELVIEWPROJECTION_MATRIX] = "u_modelViewProjectionMatrix".toCharArray();
		uniformNames[UNIFORM_NORMAL_MATRIX] = "u_normalMatrix".toCharArray();
		uniformNames[UNIFORM_TINT_COLOR0] = "u_tintColor0".toCharArray();
		uniformNames[UNIFORM_TEXTURE0] = "u_texture0".toCharArray();
		uniformNames[UNIFORM_TEXTURE1] = "u_texture1".toCharArray();

		attributeNames[ATTRIBUTE_POSITION] = "a_position".toCharArray();
		attributeNames[ATTRIBUTE_NORMAL] = "a_normal".toCharArray();
		attributeNames[ATTRIBUTE_TEXCOORD0] = "a_texCoord0".toCharArray();
		attributeNames[ATTRIBUTE_COLOR] = "a_color".toCharArray();
	}

	/**
	 * Deletes each program slot holding a non-zero name and zeroes it, so a second call does
	 * nothing.
	 */
	public void tearDown() {
		for (int i = 0; i < MAX_PROGRAMS; i++) {
			if (programs[i] != 0) {
				GLES20.glDeleteProgram(programs[i]);
				programs[i] = 0;
			}
		}
	}

	/**
	 * glGenTextures overwrites the 0 placed in the buffer with the new texture name.
	 */
	public int genTexture() {
		int textureID = 0;
		IntBuffer ib = IntBuffer.allocate(1);
		ib.put(0, textureID);
		GLES20.glGenTextures(1, ib);
		return ib.get(0);
	}

	/**
	 * Clears the cached binding on every unit holding this ID. Without this, a later texture given
	 * the same recycled name would be wrongly treated as already bound and never bound.
	 */
	public void deleteTexture(int textureID) {
		for (int i = 0; i < MAX_TEXTURE_BINDINGS; i++) {
			if (activeTextureIDs[i] == textureID) {
				activeTextureIDs[i] = 0;
			}
		}
		IntBuffer ib = IntBuffer.allocate(1);
		ib.put(0, textureID);
		GLES20.glDeleteTextures(1, ib);
	}

	/**
	 * Takes a GL_TEXTUREn enum and issues glActiveTexture only when the unit changes.
	 */
	public void setActiveTextureNumber(int textureNumber) {
		if (textureNumber != activeTextureNumber) {
			GLES20.glActiveTexture(textureNumber);
			activeTextureNumber = textureNumber;
		}
	}

	/**
	 * Binds to GL_TEXTURE_2D on the active unit, unless the cache says this ID is already there.
	 * The cache stays correct only if all texture binding goes through these methods.
	 */
	public int bindTexture(int textureID) {
		if (textureID != activeTextureIDs[activeTextureNumber - GLES20.GL_TEXTURE0]) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
			activeTextureIDs[activeTextureNumber - GLES20.GL_TEXTURE0] = textureID;
		}
		return textureID;
	}

	/**
	 * Switches to the given unit, binds there, and leaves that unit active.
	 */
	public int bindTextureIntoTextureNumber(int textureID, int textureNumber) {
		if (textureNumber != activeTextureNumber) {
			GLES20.glActiveTexture(textureNumber);
			activeTextureNumber = textureNumber;
		}
		if (textureID != activeTextureIDs[activeTextureNumber - GLES20.GL_TEXTURE0]) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
			activeTextureIDs[activeTextureNumber - GLES20.GL_TEXTURE0] = textureID;
		}
		return textureID;
	}

	/**
	 * Like bindTextureIntoTextureNumber, but restores the previous active unit afterward. With
	 * GL_TEXTURE0 active, binding into GL_TEXTURE1 switches to 1, binds, then switches back to 0.
	 */
	public int bindTextureIntoAndReturnFromTextureNumber(int textureID, int textureNumber) {
		int prevTextureNumber = activeTextureNumber;
		if (textureNumber != activeTextureNumber) {
			GLES20.glActiveTexture(textureNumber);
			activeTextureNumber = textureNumber;
		}
		if (textureID != activeTextureIDs[activeTextureNumber - GLES20.GL_TEXTURE0]) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
			activeTextureIDs[activeTextureNumber - GLES20.GL_TEXTURE0] = textureID;
		}
		if (prevTextureNumber != activeTextureNumber) {
			GLES20.glActiveTexture(prevTextureNumber);
			activeTextureNumber = prevTextureNumber;
		}
		return textureID;
	}

	/**
	 * Unbinds only when this ID is the one cached on the active unit, so a different texture bound
	 * there is left alone.
	 */
	public void unbindTexture(int textureID) {
		if (textureID == activeTextureIDs[activeTextureNumber - GLES20.GL_TEXTURE0]) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			activeTextureIDs[activeTextureNumber - GLES20.GL_TEXTURE0] = 0;
		}
	}

	/**
	 * Switches to the given unit, unbinds this ID if it is the one cached there, and leaves that
	 * unit active.
	 */
	public void unbindTextureFromTextureNumber(int textureID, int textureNumber) {
		if (textureNumber != activeTextureNumber) {
			GLES20.glActiveTexture(textureNumber);
			activeTextureNumber = textureNumber;
		}
		if (textureID == activeTextureIDs[activeTextureNumber - GLES20.GL_TEXTURE0]) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			activeTextureIDs[activeTextureNumber - GLES20.GL_TEXTURE0] = 0;
		}
	}

	/**
	 * As unbindTextureFromTextureNumber, but restores the previously active unit afterward.
	 */
	public void unbindTextureFromAndReturnFromTextureNumber(int textureID, int textureNumber) {
		int prevTextureNumber = activeTextureNumber;
		if (textureNumber != activeTextureNumber) {
			GLES20.glActiveTexture(textureNumber);
			activeTextureNumber = textureNumber;
		}
		if (textureID == activeTextureIDs[activeTextureNumber - GLES20.GL_TEXTURE0]) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			activeTextureIDs[activeTextureNumber - GLES20.GL_TEXTURE0] = 0;
		}
		if (prevTextureNumber != activeTextureNumber) {
			GLES20.glActiveTexture(prevTextureNumber);
			activeTextureNumber = prevTextureNumber;
		}
	}

	/**
	 * Static, so shared by all instances; bindVertexArray resets them to -1 and null when it binds
	 * buffer 0.
	 */
	public static int lastVertexBuffer = -1;
	public static VertexArray lastVertexArray = null;
	
	/**
	 * A non-null array binds itself through __bindArray; null unbinds GL_ARRAY_BUFFER. Nothing is
	 * done when the array is already the active one.
	 */
	public void bindVertexArray(VertexArray vertexArray) {
		if (vertexArray != activeVertexArray) {
			if (vertexArray != null) {
				vertexArray.__bindArray();
			} else {
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
				lastVertexArray = null;
				lastVertexBuffer = -1;
			}
			activeVertexArray = vertexArray;
		}
	}

	/**
	 * Registers a uniform name in a slot. It must come before loadShadersVertex, which looks up
	 * locations only for names present at link time.
	 */
	public void addUniform(char[] uniform, int index) {
		uniformNames[index] = uniform;
	}
	
	/**
	 * Registers an attribute name in a slot; programs must be linked after this call for the name
	 * to be bound.
	 */
	public void addAttribute(char[] attribute, int index) {
		attributeNames[index] = attribute;
	}

	// Short names are asset paths, longer ones are treated as shader source
	public static int loadShader(int settype, String shadername) {
		// A name of 100 characters or more is compiled as source as-is. If reading or compiling
		// throws, the exception goes to D.fatal and the current value of shader is returned: 0 if
		// the failure came before glCreateShader.
		int shader = 0;
		String shaderCode="";
		try {
			if (shadername.length() < 100){
				AssetManager mngr = Application.context.getAssets();
				InputStream is = mngr.open(shadername);
				StringBuffer fileContent = new StringBuffer("");
				byte[] buffer = new byte[1024];
				while (is.read(buffer) != -1) {
					String line = new String(buffer);
					// A fresh zeroed buffer on each pass stops a short final read from carrying
					// over bytes of the previous chunk.
					buffer = new byte[1024];
					fileContent.append(line);
				}
				is.close();
				// Each chunk is converted as a whole 1024-byte buffer, so trim also strips the
				// zero characters padding the final chunk.
				shaderCode = fileContent.toString().trim();
			} else {
				shaderCode = shadername;
			}
			shader = GLES20.glCreateShader(settype);
			GLES20.glShaderSource(shader, shaderCode);
			GLES20.glCompileShader(shader);

			int[] compileStatus = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
			// A status of 0 means compilation failed; the info log becomes the exception message.
			if (compileStatus[0] == 0) {
				String s = GLES20.glGetShaderInfoLog(shader);
				throw new Exception(s);
			}
		} catch ( Exception e ) {
			D.fatal( e );
		}
		return shader;
	}
	/**
	 * Logs and throws on the first pending GL error, so any further queued errors stay in the
	 * queue.
	 */
	static public void checkGlError(String glOperation) {
		int error;
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			D.e(glOperation + ": glError " + error);
			throw new RuntimeException(glOperation + ": glError " + error);
		}
	}

	/**
	 * Uses the same base name for both the .vsh and .fsh files.
	 */
	public boolean loadShaders(String name, int programName, VertexAttribute[] attributes, int attributeCount) {
		return loadShadersVertex(name, name, programName, attributes, attributeCount);		
	}

	/**
	 * Files are read from G.resourceFolder + "/Shaders/" + name + ".vsh" or ".fsh". Returns true
	 * only when both shaders compile and the program links.
	 */
	public boolean loadShadersVertex(String nameVertex, String nameFragment, int programName, VertexAttribute[] attributes, int attributeCount) {
		boolean result = false;
		int vertShader, fragShader;
		programs[programName] = GLES20.glCreateProgram();      // create program object
		vertShader = loadShader(GLES20.GL_VERTEX_SHADER, G.resourceFolder+"/Shaders/"+nameVertex+".vsh");      // load the vertex shader
		if (vertShader != 0) {
			fragShader = loadShader(GLES20.GL_FRAGMENT_SHADER, G.resourceFolder+"/Shaders/"+nameFragment+".fsh");    // load the fragment shader
			if (fragShader != 0) {
				GLES20.glAttachShader(programs[programName], vertShader);   // add the vertex shader to program
				GLES20.glAttachShader(programs[programName], fragShader);
				for (int i = 0; i < attributeCount; i++) {
					// Attribute locations only take effect at link, so they are bound before
					// linkProgram. The name is looked up by customIndex and must already be
					// registered. initialize names position, normal, texCoord0 and color.
					GLES20.glBindAttribLocation(programs[programName], attributes[i].index.getValue(), String.copyValueOf(attributeNames[attributes[i].customIndex]));
				}
				// On link failure both shaders and the program are deleted and the slot is set
				// back to 0.
				if (!linkProgram(programs[programName])) {    // link the program
					D.e("Failed to link program: %d", new Object[] {programs[programName]});
					if (vertShader != 0) {
						GLES20.glDeleteShader(vertShader);
					}
					if (fragShader != 0) {
						GLES20.glDeleteShader(fragShader);
					}
					if (programs[programName] != 0) {
						GLES20.glDeleteProgram(programs[programName]);
						programs[programName] = 0;
					}
				} else {
					// Only registered names are looked up; slots without a name keep their earlier
					// value, -1 after initialize.
					for (int i = 0; i < MAX_UNIFORMS; i++) {
						if (uniformNames[i] != null) {
							uniforms[programName][i] = GLES20.glGetUniformLocation(programs[programName], String.copyValueOf(uniformNames[i]));
						}
					}
					// Once linked, the program keeps its code, so the shader objects are detached
					// and deleted.
					if (vertShader != 0) {
						GLES20.glDetachShader(programs[programName], vertShader);
						GLES20.glDeleteShader(vertShader);
					}
					if (fragShader != 0) {
						GLES20.glDetachShader(programs[programName], fragShader);
						GLES20.glDeleteShader(fragShader);
					}
					// The program must be bound so the sampler uniforms below target it:
					// u_texture0 reads unit 0 and u_texture1 reads unit 1.
					bindProgram(programName);
					GLES20.glUniform1i(boundUniforms[UNIFORM_TEXTURE0], 0);
					GLES20.glUniform1i(boundUniforms[UNIFORM_TEXTURE1], 1);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Returns true when GL_LINK_STATUS is non-zero.
	 */
	public boolean linkProgram(int program) {
		GLES20.glLinkProgram(program);
		IntBuffer status = IntBuffer.allocate(1);
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status);
		return status.get(0) != 0;
	}

	/**
	 * Static and starting at MAX_PROGRAMS, a value no valid slot has, so the first bindProgram
	 * always issues glUseProgram.
	 */
	public static int lastProgram = MAX_PROGRAMS;
	/**
	 * Copies the program's locations into boundUniforms, so the bind* setters can take slot
	 * indices instead of GL locations.
	 */
	public void bindProgram(int programName) {
		if (programName != lastProgram) {
			GLES20.glUseProgram(programs[programName]);
			boundProgram = programName;
			for (int j = 0; j < MAX_UNIFORMS; j++) {
				boundUniforms[j] = uniforms[programName][j];
			}
			lastProgram = programName;
		}
	}

	/**
	 * Uploads only the model-view-projection uniform, untransposed, since GLKMatrix4 values are
	 * column-major.
	 */
	public GLKMatrix4 bind2DMatrix(GLKMatrix4 modelViewProjectionMatrix) {
		GLES20.glUniformMatrix4fv(boundUniforms[UNIFORM_MODELVIEWPROJECTION_MATRIX], 1, false, modelViewProjectionMatrix.val, 0);
		return modelViewProjectionMatrix;
	}

	/**
	 * Uploads projection × modelView as the MVP, and the inverse transpose of modelView's
	 * upper-left 3x3 as the normal matrix. The model-view uniform itself is sent only when
	 * modelViewMatrixToo is set.
	 */
	public GLKMatrix4 bind3DMatricesMV(GLKMatrix4 modelViewMatrix, GLKMatrix4 projectionMatrix, boolean modelViewMatrixToo) {
		if (modelViewMatrixToo) {
			GLES20.glUniformMatrix4fv(boundUniforms[UNIFORM_MODELVIEW_MATRIX], 1, false, modelViewMatrix.val, 0);
		}
		GLES20.glUniformMatrix4fv(boundUniforms[UNIFORM_MODELVIEWPROJECTION_MATRIX], 1, false, GLKit.GLKMatrix4MultiplyNew(projectionMatrix, modelViewMatrix).val, 0);
		GLES20.glUniformMatrix3fv(boundUniforms[UNIFORM_NORMAL_MATRIX], 1, false, GLKit.GLKMatrix3InvertAndTranspose(GLKit.GLKMatrix4GetMatrix3(modelViewMatrix), null).val, 0);
		return modelViewMatrix;
	}

	/**
	 * Sends the color to the tint uniform of the bound program.
	 */
	public void bindFloatColor(FloatColor color) {
		GLES20.glUniform4f(boundUniforms[UNIFORM_TINT_COLOR0], color.red, color.green, color.blue, color.alpha);
	}

	/**
	 * Multiplies all four components by alpha, so (1, 0.5, 0, 1) with alpha 0.5 becomes (0.5,
	 * 0.25, 0, 0.5).
	 */
	public void bindFloatColor(FloatColor color, float alpha) {
		GLES20.glUniform4f(boundUniforms[UNIFORM_TINT_COLOR0], color.red * alpha, color.green * alpha, color.blue * alpha, color.alpha * alpha);
	}

	/**
	 * uniform is a slot index, resolved through boundUniforms rather than used as a GL location.
	 */
	public void bindFloatColor(FloatColor color, int uniform) {
		GLES20.glUniform4f(boundUniforms[uniform], color.red, color.green, color.blue, color.alpha);
	}

	/**
	 * Same alpha multiplication as above, sent to the given uniform slot.
	 */
	public void bindFloatColor(FloatColor color, float alpha, int uniform) {
		GLES20.glUniform4f(boundUniforms[uniform], color.red * alpha, color.green * alpha, color.blue * alpha, color.alpha * alpha);
	}

	/**
	 * Sends the point's two floats from asArray to the uniform slot.
	 */
	public void bindCGPoint(CGPoint point, int uniform) {
		GLES20.glUniform2fv(boundUniforms[uniform], 1, point.asArray(), 0);
	}

	/**
	 * Sends the rect's four floats from asArray to the uniform slot.
	 */
	public void bindCGRect(CGRect rect, int uniform) {
		GLES20.glUniform4fv(boundUniforms[uniform], 1, rect.asArray(), 0);
	}

	/**
	 * Sends the point's two floats from asArray to the uniform slot.
	 */
	public void bindFloatPoint(FloatPoint point, int uniform) {
		GLES20.glUniform2fv(boundUniforms[uniform], 1, point.asArray(), 0);
	}

	/**
	 * Sets all four tint channels to the same alpha value.
	 */
	public void bindFloatColorAlpha(float alpha) {
		GLES20.glUniform4f(boundUniforms[UNIFORM_TINT_COLOR0], alpha, alpha, alpha, alpha);
	}

	/**
	 * Same as above, for any uniform slot.
	 */
	public void bindFloatColorAlpha(float alpha, int uniform) {
		GLES20.glUniform4f(boundUniforms[uniform], alpha, alpha, alpha, alpha);
	}

	/**
	 * Sends the rect's four floats from asArray to the uniform slot.
	 */
	public void bindFloatRect(FloatRect rectRight, int uniform) {
		GLES20.glUniform4fv(boundUniforms[uniform], 1, rectRight.asArray(), 0);
	}

	/**
	 * Generic setters: each resolves the slot through boundUniforms and passes arrays from offset
	 * 0.
	 */
	public void bindUniform1f(int uniform, float x) { GLES20.glUniform1f(boundUniforms[uniform], x); }
	public void bindUniform1fv(int uniform, int count, float[] v) { GLES20.glUniform1fv(boundUniforms[uniform], count, v, 0); }
	public void bindUniform1i(int uniform, int x) { GLES20.glUniform1i(boundUniforms[uniform], x); }
	public void bindUniform1iv(int uniform, int count, int[] v) { GLES20.glUniform1iv(boundUniforms[uniform], count, v, 0); }
	public void bindUniform2f(int uniform, float x, float y) { GLES20.glUniform2f(boundUniforms[uniform], x, y); }
	public void bindUniform2fv(int uniform, int count, float[] v) { GLES20.glUniform2fv(boundUniforms[uniform], count, v, 0); }
	public void bindUniform2i(int uniform, int x, int y) { GLES20.glUniform2i(boundUniforms[uniform], x, y); }
	public void bindUniform2iv(int uniform, int count, int[] v) { GLES20.glUniform2iv(boundUniforms[uniform], count, v, 0); }
	public void bindUniform3f(int uniform, float x, float y, float z) { GLES20.glUniform3f(boundUniforms[uniform], x, y, z); }
	public void bindUniform3fv(int uniform, int count, float[] v) { GLES20.glUniform3fv(boundUniforms[uniform], count, v, 0); }
	public void bindUniform3i(int uniform, int x, int y, int z) { GLES20.glUniform3i(boundUniforms[uniform], x, y, z); }
	public void bindUniform3iv(int uniform, int count, int[] v) { GLES20.glUniform3iv(boundUniforms[uniform], count, v, 0); }
	public void bindUniform4f(int uniform, float x, float y, float z, float w) { GLES20.glUniform4f(boundUniforms[uniform], x, y, z, w); }
	public void bindUniform4fv(int uniform, int count, float[] v) { GLES20.glUniform4fv(boundUniforms[uniform], count, v, 0); }
	public void bindUniform4i(int uniform, int x, int y, int z, int w) { GLES20.glUniform4i(boundUniforms[uniform], x, y, z, w); }
	public void bindUniform4iv(int uniform, int count, int[] v) { GLES20.glUniform4iv(boundUniforms[uniform], count, v, 0); }
	
	/**
	 * OpenGL ES 2.0 requires transpose to be false; passing true raises GL_INVALID_VALUE.
	 */
	public void bindUniformMatrix2fv(int uniform, int count, boolean transpose, float[] value) { GLES20.glUniformMatrix2fv(boundUniforms[uniform], count, transpose, value, 0); }
	public void bindUniformMatrix3fv(int uniform, int count, boolean transpose, float[] value) { GLES20.glUniformMatrix3fv(boundUniforms[uniform], count, transpose, value, 0); }
	public void bindUniformMatrix4fv(int uniform, int count, boolean transpose, float[] value) { GLES20.glUniformMatrix4fv(boundUniforms[uniform], count, transpose, value, 0); }

	/**
	 * Only the top rectangle is applied, with no intersection with lower entries. It is converted
	 * from top-left units to bottom-left buffer pixels: with ratio 2 and bufferHeight 1200, rect
	 * (10, 20, 100, 50) becomes x 20, y 1200 - 140 = 1060, width 200, height 100.
	 */
	public void applyScissor() 
	{
		if (scissors != null) 
		{
			GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
			GLES20.glScissor(
				(int)(scissors.rect.origin.x * GLUtil.bufferRatio),
				(int)(GLUtil.bufferHeight - (scissors.rect.origin.y + scissors.rect.size.height) * GLUtil.bufferRatio),
				(int)(scissors.rect.size.width * GLUtil.bufferRatio), (int)(scissors.rect.size.height * GLUtil.bufferRatio));
		} else {
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
		}
	}
	
	/**
	 * Negative sizes are clamped to 0. The new rectangle goes on top of the stack and is applied
	 * at once.
	 */
	public void pushScissorX(float x, float y, float width, float height) 
	{
		ScissorElement scissor = new ScissorElement();
		scissor.rect = CGRect.CGRectMake(x, y, M.MAX(width, 0), M.MAX(height, 0));
		scissor.next = scissors;
		scissors = scissor;
		applyScissor();
	}

	/**
	 * Pushes the rect's origin and size through pushScissorX.
	 */
	public void pushScissorRect(CGRect rect) 
	{
		pushScissorX(rect.origin.x, rect.origin.y, rect.size.width, rect.size.height);
	}

	/**
	 * Replaces the top rectangle in place, with sizes clamped to 0, and does nothing when the
	 * stack is empty.
	 */
	public void updateScissorX(float x, float y, float width, float height) 
	{
		if (scissors == null) 
			return;
		scissors.rect = CGRect.CGRectMake(x, y, M.MAX(width, 0), M.MAX(height, 0));
		applyScissor();
	}

	/**
	 * Replaces the top rectangle through updateScissorX.
	 */
	public void updateScissorRect(CGRect rect)
	{
		updateScissorX(rect.origin.x, rect.origin.y, rect.size.width, rect.size.height);
	}

	/**
	 * Restores the rectangle below, or disables the test when the stack becomes empty; popping an
	 * empty stack does nothing.
	 */
	public void popScissor()
	{
		if (scissors == null) 
			return;
		scissors = scissors.next;
		applyScissor();
	}
}
