package com.evvitro.games.lib.interop;

/**
 * GLKit's matrix and vector functions on column-major GLKMatrix4. The forms with a result
 * argument write into it and return it (it may be one of the inputs), the *Self forms change and
 * return their first argument, and the *New and Make forms return a new matrix. As in GLKit,
 * Translate, Scale and Rotate multiply on the right: GLKMatrix4Translate(r, m, ...) = m * T.
 */
public class GLKit {
	private static final float[] tmp = new float[16];

	/**
	 * dst = a * b on column-major arrays; dst may be a or b.
	 */
	static void multiply(float[] dst, float[] a, float[] b) {
		synchronized (tmp) {
			for (int col = 0; col < 4; col++) {
				for (int row = 0; row < 4; row++) {
					tmp[col * 4 + row] = a[row] * b[col * 4] + a[4 + row] * b[col * 4 + 1]
							+ a[8 + row] * b[col * 4 + 2] + a[12 + row] * b[col * 4 + 3];
				}
			}
			System.arraycopy(tmp, 0, dst, 0, 16);
		}
	}

	public static GLKMatrix4 GLKMatrix4Identity() {
		return new GLKMatrix4();
	}

	public static GLKMatrix4 GLKMatrix4MakeOrtho(float left, float right, float bottom, float top, float nearZ, float farZ) {
		float ral = right + left, rsl = right - left;
		float tab = top + bottom, tsb = top - bottom;
		float fan = farZ + nearZ, fsn = farZ - nearZ;
		return new GLKMatrix4(new float[] {
				2.0f / rsl, 0, 0, 0,
				0, 2.0f / tsb, 0, 0,
				0, 0, -2.0f / fsn, 0,
				-ral / rsl, -tab / tsb, -fan / fsn, 1 });
	}

	public static GLKMatrix4 GLKMatrix4MakeScale(float sx, float sy, float sz) {
		GLKMatrix4 m = new GLKMatrix4();
		m.val[0] = sx;
		m.val[5] = sy;
		m.val[10] = sz;
		return m;
	}

	public static GLKMatrix4 GLKMatrix4MakeTranslation(float tx, float ty, float tz) {
		GLKMatrix4 m = new GLKMatrix4();
		m.val[12] = tx;
		m.val[13] = ty;
		m.val[14] = tz;
		return m;
	}

	/**
	 * result = left * right.
	 */
	public static GLKMatrix4 GLKMatrix4Multiply(GLKMatrix4 result, GLKMatrix4 left, GLKMatrix4 right) {
		multiply(result.val, left.val, right.val);
		return result;
	}

	public static GLKMatrix4 GLKMatrix4MultiplyNew(GLKMatrix4 left, GLKMatrix4 right) {
		return GLKMatrix4Multiply(new GLKMatrix4(), left, right);
	}

	/**
	 * left = left * right.
	 */
	public static GLKMatrix4 GLKMatrix4MultiplySelf(GLKMatrix4 left, GLKMatrix4 right) {
		return GLKMatrix4Multiply(left, left, right);
	}

	/**
	 * result = m * rotation about z by radians (counter-clockwise for a positive angle).
	 */
	public static GLKMatrix4 GLKMatrix4RotateZ(GLKMatrix4 result, GLKMatrix4 m, float radians) {
		float c = (float)Math.cos(radians), s = (float)Math.sin(radians);
		float[] a = m.val, r = result.val;
		for (int row = 0; row < 4; row++) {
			float c0 = a[row], c1 = a[4 + row];
			r[row] = c0 * c + c1 * s;
			r[4 + row] = c1 * c - c0 * s;
			r[8 + row] = a[8 + row];
			r[12 + row] = a[12 + row];
		}
		return result;
	}

	public static GLKMatrix4 GLKMatrix4RotateZSelf(GLKMatrix4 m, float radians) {
		return GLKMatrix4RotateZ(m, m, radians);
	}

	/**
	 * result = m * scale(sx, sy, sz): the first three columns of m scaled.
	 */
	public static GLKMatrix4 GLKMatrix4Scale(GLKMatrix4 result, GLKMatrix4 m, float sx, float sy, float sz) {
		float[] a = m.val, r = result.val;
		for (int row = 0; row < 4; row++) {
			r[row] = a[row] * sx;
			r[4 + row] = a[4 + row] * sy;
			r[8 + row] = a[8 + row] * sz;
			r[12 + row] = a[12 + row];
		}
		return result;
	}

	public static GLKMatrix4 GLKMatrix4ScaleSelf(GLKMatrix4 m, float sx, float sy, float sz) {
		return GLKMatrix4Scale(m, m, sx, sy, sz);
	}

	/**
	 * result = m * translation(tx, ty, tz): the last column becomes m applied to (tx, ty, tz, 1).
	 */
	public static GLKMatrix4 GLKMatrix4Translate(GLKMatrix4 result, GLKMatrix4 m, float tx, float ty, float tz) {
		float[] a = m.val, r = result.val;
		for (int row = 0; row < 4; row++) {
			r[12 + row] = a[row] * tx + a[4 + row] * ty + a[8 + row] * tz + a[12 + row];
			if (r != a) {
				r[row] = a[row];
				r[4 + row] = a[4 + row];
				r[8 + row] = a[8 + row];
			}
		}
		return result;
	}

	public static GLKMatrix4 GLKMatrix4TranslateNew(GLKMatrix4 m, float tx, float ty, float tz) {
		return GLKMatrix4Translate(new GLKMatrix4(), m, tx, ty, tz);
	}

	public static GLKMatrix4 GLKMatrix4TranslateSelf(GLKMatrix4 m, float tx, float ty, float tz) {
		return GLKMatrix4Translate(m, m, tx, ty, tz);
	}

	/**
	 * The upper-left 3x3 part.
	 */
	public static GLKMatrix3 GLKMatrix4GetMatrix3(GLKMatrix4 m) {
		float[] a = m.val;
		return new GLKMatrix3(new float[] {
				a[0], a[1], a[2],
				a[4], a[5], a[6],
				a[8], a[9], a[10] });
	}

	/**
	 * A new matrix, the transposed inverse of m (the normal matrix of a model-view matrix). A
	 * singular m gives the identity, and isInvertible[0], when given, tells which it was.
	 */
	public static GLKMatrix3 GLKMatrix3InvertAndTranspose(GLKMatrix3 m, boolean[] isInvertible) {
		float[] a = m.val;
		// cofactors; the inverse is their transpose over the determinant, so its transpose is
		// the cofactor matrix itself over the determinant
		float c00 = a[4] * a[8] - a[7] * a[5];
		float c01 = a[7] * a[2] - a[1] * a[8];
		float c02 = a[1] * a[5] - a[4] * a[2];
		float c10 = a[6] * a[5] - a[3] * a[8];
		float c11 = a[0] * a[8] - a[6] * a[2];
		float c12 = a[3] * a[2] - a[0] * a[5];
		float c20 = a[3] * a[7] - a[6] * a[4];
		float c21 = a[6] * a[1] - a[0] * a[7];
		float c22 = a[0] * a[4] - a[3] * a[1];
		float det = a[0] * c00 + a[3] * c01 + a[6] * c02;
		boolean invertible = det != 0;
		if (isInvertible != null && isInvertible.length > 0) {
			isInvertible[0] = invertible;
		}
		if (!invertible) {
			return new GLKMatrix3(new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 });
		}
		float d = 1.0f / det;
		// inverse (column-major) = {c00, c01, c02, c10, c11, c12, c20, c21, c22} * d; transposed:
		return new GLKMatrix3(new float[] {
				c00 * d, c10 * d, c20 * d,
				c01 * d, c11 * d, c21 * d,
				c02 * d, c12 * d, c22 * d });
	}

	/**
	 * m applied to (x, y, z, 1), divided by the resulting w.
	 */
	public static GLKVector3 GLKMatrix4MultiplyAndProjectVector3(GLKMatrix4 m, GLKVector3 v) {
		GLKVector4 r = GLKMatrix4MultiplyVector4(m, new GLKVector4(v.x, v.y, v.z, 1));
		return new GLKVector3(r.x / r.w, r.y / r.w, r.z / r.w);
	}

	public static GLKVector4 GLKMatrix4MultiplyVector4(GLKMatrix4 m, GLKVector4 v) {
		float[] a = m.val;
		return new GLKVector4(
				a[0] * v.x + a[4] * v.y + a[8] * v.z + a[12] * v.w,
				a[1] * v.x + a[5] * v.y + a[9] * v.z + a[13] * v.w,
				a[2] * v.x + a[6] * v.y + a[10] * v.z + a[14] * v.w,
				a[3] * v.x + a[7] * v.y + a[11] * v.z + a[15] * v.w);
	}

	public static GLKVector3 GLKVector3Make(float x, float y, float z) {
		return new GLKVector3(x, y, z);
	}

	public static GLKVector4 GLKVector4Make(float x, float y, float z, float w) {
		return new GLKVector4(x, y, z, w);
	}
}
