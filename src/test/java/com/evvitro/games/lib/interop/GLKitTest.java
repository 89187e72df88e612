/*
 * Checks the GLKit-style matrix helpers against worked numbers: the column-major product and its
 * in-place form, how Translate, RotateZ and Scale compose, how GLUtil projects a point to screen
 * pixels, and the inverse-transpose used for normals, including the singular case that reports
 * failure through a one-slot flag array.
 */
package com.evvitro.games.lib.interop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.util.FloatSize;

import org.junit.Test;

public class GLKitTest {
	private static final float E = 1e-5f;

	@Test
	public void productIsLeftTimesRightColumnMajor() {
		GLKMatrix4 a = new GLKMatrix4(new float[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
		GLKMatrix4 b = new GLKMatrix4(new float[] { 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32 });
		// The first entry is row 0 of a (entries 0, 4, 8, 12) times column 0 of b (entries 0 to
		// 3): 1·17 + 5·18 + 9·19 + 13·20 = 538.
		GLKMatrix4 r = GLKit.GLKMatrix4MultiplyNew(a, b);
		assertArrayEquals(new float[] {
				538, 612, 686, 760, 650, 740, 830, 920,
				762, 868, 974, 1080, 874, 996, 1118, 1240 }, r.val, E);
		// in place, as the Self form and mul do
		GLKit.GLKMatrix4MultiplySelf(a, b);
		assertArrayEquals(r.val, a.val, E);
	}

	@Test
	public void transformsApplyInTheOrderTheyAreWritten() {
		// translate then rotate then scale, as the game objects build their model matrices
		GLKMatrix4 m = GLKit.GLKMatrix4Identity();
		GLKit.GLKMatrix4TranslateSelf(m, 100, 200, 0);
		GLKit.GLKMatrix4RotateZSelf(m, (float)(Math.PI / 2));
		GLKit.GLKMatrix4ScaleSelf(m, 2, 3, 1);
		GLKVector4 v = GLKit.GLKMatrix4MultiplyVector4(m, GLKit.GLKVector4Make(1, 1, 0, 1));
		// (1, 1) scaled to (2, 3), turned a quarter to (-3, 2), moved by (100, 200)
		assertEquals(97, v.x, E);
		assertEquals(202, v.y, E);
		// Scaling a matrix gives the same result as multiplying it on the right by a scale matrix,
		// so the scale reaches the point before the translation does.
		GLKMatrix4 same = GLKit.GLKMatrix4Multiply(new GLKMatrix4(), GLKit.GLKMatrix4MakeTranslation(100, 200, 0),
				GLKit.GLKMatrix4MakeScale(2, 3, 1));
		assertArrayEquals(same.val, GLKit.GLKMatrix4Scale(new GLKMatrix4(), GLKit.GLKMatrix4MakeTranslation(100, 200, 0), 2, 3, 1).val, E);
	}

	@Test
	public void screenCoordinatesOfAPointDrawnThroughTheProjection() {
		// the UI projection: x right, y down, 1080 x 1920 design pixels
		GLKMatrix4 projection = GLKit.GLKMatrix4MakeOrtho(0, 1080, 1920, 0, -1, 1);
		GLKMatrix4 modelView = GLKit.GLKMatrix4MakeTranslation(270, 480, 0);
		GLKVector3 s = GLUtil.GLKTransformToScreenCoordinates(GLKit.GLKVector3Make(0, 0, 0), modelView, projection,
				new FloatSize(540, 960));
		// The point lands at (270, 480) of 1080 x 1920, which is a quarter of each side, so in a
		// 540 x 960 view it is 135, 240.
		assertEquals(135, s.x, E);
		assertEquals(240, s.y, E);
	}

	@Test
	public void normalMatrixIsTheInverseTransposeAndSingularGivesIdentity() {
		GLKMatrix4 m = GLKit.GLKMatrix4MakeScale(2, 4, 1);
		GLKit.GLKMatrix4RotateZSelf(m, 0.5f);
		boolean[] ok = new boolean[1];
		GLKMatrix3 n = GLKit.GLKMatrix3InvertAndTranspose(GLKit.GLKMatrix4GetMatrix3(m), ok);
		assertEquals(true, ok[0]);
		// transpose(n) * m3 is the identity
		float[] a = GLKit.GLKMatrix4GetMatrix3(m).val, b = n.val;
		// Each group of three entries from i*3 holds column i, so every sum pairs column i of n
		// with column j of the 3x3 part.
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				assertEquals(i == j ? 1 : 0, b[i * 3] * a[j * 3] + b[i * 3 + 1] * a[j * 3 + 1] + b[i * 3 + 2] * a[j * 3 + 2], E);
		// A zero y scale makes the matrix singular, so inversion fails and answers the identity.
		GLKMatrix3 s = GLKit.GLKMatrix3InvertAndTranspose(GLKit.GLKMatrix4GetMatrix3(GLKit.GLKMatrix4MakeScale(1, 0, 1)), ok);
		assertEquals(false, ok[0]);
		assertArrayEquals(new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 }, s.val, E);
	}
}
