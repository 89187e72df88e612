/*
 * GL surface that builds this game's renderer and unbinds the array buffer before pausing.
 */
package com.mitavan.grakk.breckbriekir;

import android.content.Context;
import android.opengl.GLES20;

import com.evvitro.games.engine.app.STApplicationRenderer;
import com.evvitro.games.engine.app.STApplicationSurface;

public class ApplicationSurface extends STApplicationSurface
{
	public ApplicationSurface(Context context) {
		super(context);
	}
	
	@Override
	public STApplicationRenderer createRenderer() {
		return new ApplicationRenderer();
	}
	
	@Override
	public void onPause() {
		// Unbinding first leaves no vertex buffer bound when the superclass pause runs.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		super.onPause();
	}
}
