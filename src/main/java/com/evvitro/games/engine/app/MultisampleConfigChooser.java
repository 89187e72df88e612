package com.evvitro.games.engine.app;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an RGBA8888 ES 2.0 config with a 16-bit depth buffer and 4x multisampling, falling back to
 * the same config without multisampling.
 */
public class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {
	static final int EGL_OPENGL_ES2_BIT = 4;

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		EGLConfig config = choose(egl, display, 4);
		if (config == null) config = choose(egl, display, 0);
		if (config == null) throw new IllegalArgumentException("No EGL config chosen");
		return config;
	}

	EGLConfig choose(EGL10 egl, EGLDisplay display, int samples) {
		int[] attributes = {
				EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
				EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
				EGL10.EGL_SAMPLE_BUFFERS, samples > 0 ? 1 : 0, EGL10.EGL_SAMPLES, samples,
				EGL10.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] == 0) return null;
		return configs[0];
	}
}
