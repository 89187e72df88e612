package com.evvitro.games.lib.texture;

import android.opengl.GLES20;

/**
 * A frame whose vertices form a triangle strip; the texture's vertex mode picks this class.
 */
public class TriangleStripFrame extends Frame {

    @Override
    public void draw() {
        drawWithVertexMode(GLES20.GL_TRIANGLE_STRIP);
    }

    @Override
    public void drawWithoutTextureBinding() {
        drawWithoutTextureBindingWithVertexMode(GLES20.GL_TRIANGLE_STRIP);
    }

    @Override
    public void drawWithoutBind() {
        drawWithVertexModeWithoutBind(GLES20.GL_TRIANGLE_STRIP);
    }
}
