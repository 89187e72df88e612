package com.evvitro.games.lib.interop;

import com.badlogic.gdx.math.Matrix3;

/**
 * A 3x3 matrix stored column-major in val.
 */
public class GLKMatrix3 extends Matrix3 {
	/**
	 * values are column-major.
	 */
	public GLKMatrix3(float[] values) {
		super(values);
	}
}
