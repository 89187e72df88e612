package com.mitavan.grakk.breckbriekir;

import android.opengl.GLES20;

import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Robolectric's GL stand-in answers glGenTextures and glGetProgramiv only in their array forms; the
 * engine calls the IntBuffer forms and glGenBuffers, which would all give 0. These answer them the
 * same way (ids count up, link status 1). Named in robolectric.properties.
 */
@Implements(GLES20.class)
public class GLES20BufferShadow extends ShadowGLES20 {
	static int bufferCount = 0;

	@Implementation
	protected static void glGenTextures(int n, IntBuffer textures) {
		int[] ids = new int[n];
		ShadowGLES20.glGenTextures(n, ids, 0);
		for (int i = 0; i < n; i++) textures.put(textures.position() + i, ids[i]);
	}

	@Implementation
	protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
		int[] value = new int[1];
		ShadowGLES20.glGetProgramiv(program, pname, value, 0);
		params.put(params.position(), value[0]);
	}

	@Implementation
	protected static void glGenBuffers(int n, int[] buffers, int offset) {
		for (int i = 0; i < n; i++) buffers[offset + i] = ++bufferCount;
	}
}
