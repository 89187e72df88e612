package com.evvitro.games.engine.app;

/**
 * The type of STApplicationSurface.mConfigChooser, a field that nothing sets: the surface picks
 * its EGL config with setEGLConfigChooser(8, 8, 8, 8, 16, 0).
 */
public class MultisampleConfigChooser {
}
