package com.evvitro.games.lib.interop;

import com.badlogic.gdx.math.Matrix4;

/**
 * A 4x4 matrix stored column-major in val, as GLKit and glUniformMatrix4fv have it: val[12],
 * val[13] and val[14] hold the translation. New matrices are the identity.
 */
public class GLKMatrix4 extends Matrix4 {
	public GLKMatrix4() {
		super();
	}

	/**
	 * values are column-major.
	 */
	public GLKMatrix4(float[] values) {
		super(values);
	}

	public static GLKMatrix4 createIdentity() {
		return new GLKMatrix4();
	}

	@Override
	public GLKMatrix4 set(Matrix4 m) {
		super.set(m);
		return this;
	}

	/**
	 * this = this * m.
	 */
	@Override
	public GLKMatrix4 mul(Matrix4 m) {
		GLKit.multiply(val, val, m.val);
		return this;
	}

	/**
	 * this = this * translation(x, y, z).
	 */
	@Override
	public GLKMatrix4 translate(float x, float y, float z) {
		GLKit.GLKMatrix4Translate(this, this, x, y, z);
		return this;
	}

	/**
	 * this = this * scale(s, s, s).
	 */
	public GLKMatrix4 scale(float s) {
		GLKit.GLKMatrix4Scale(this, this, s, s, s);
		return this;
	}
}
