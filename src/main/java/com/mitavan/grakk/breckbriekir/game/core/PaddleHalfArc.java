/*
 * A paddle whose extension stretches its middle piece. postLoad copies the middle frame's vertices
 * into an editable array, updateExtension crops that quad and moves the end fixtures apart, and
 * drawMiddleWithMatrix draws the edited quad. postLoad must run before updateExtension, dealloc or
 * drawing, since all of them use middleFrameVertexArray.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import android.opengl.GLES20;

import com.badlogic.gdx.physics.box2d.Fixture;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.PointeredFloatArray;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.texture.VertexArray;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.Util;

import java.util.ArrayList;

public class PaddleHalfArc extends Paddle {

    public VertexArray middleFrameVertexArray;

    @Override
    public void postLoad() {
        super.postLoad();
        Frame middleFrame = frameGroupBundle.frameGroups.get(0).frames.get(2);
        int len = middleFrame.getVertexDataSize();
        PointeredFloatArray _data = new PointeredFloatArray(len);
        middleFrame.getVertexData(_data, len);
        middleFrameVertexArray = new VertexArray().initWithVertexData(_data.array, len, 2, GLUtil.texture2DVertexAttributes, false);
    }

    @Override
    public void dealloc() {
        F.free(middleFrameVertexArray.vertexData);
    }

    /**
     * Each extension step adds 50 to the target size, so extension 3 reaches 150, where the middle
     * quad spans its whole frame. The angle stays at the base value.
     */
    @Override
    public void setExtension(final int aExtension) {
        super.setExtension(aExtension);

        targetExtensionSize = aExtension*50.0f;
        targetExtensionAngle = 0.3926991f;
    }

    @Override
    public void updateExtension() {
        float vertexData[] = middleFrameVertexArray.vertexData;
        final FrameGroup fg = frameGroupBundle.frameGroups.get(0);
        {
            final FloatRect rect1 = fg.frames.get(2).rect;
            final FloatRect rect2 = fg.frames.get(2).textureRect;
            // Position and texture x are cropped together, so the texture is cut rather than
            // stretched. Example: extensionSize 75 gives spread 0.25, so the quad runs from 25% to
            // 75% of both rects; size 0 collapses it to the centre.
            final float spread = (1-(extensionSize/150))*0.5f;

            // Entries 0/8 and 4/12 hold the left and right x positions, and entries 2/10 and 6/14
            // hold the matching texture x.
            vertexData[0] = vertexData[8] = rect1.origin.x+rect1.size.width*spread;
            vertexData[2] = vertexData[10] = rect2.origin.x+rect2.size.width*spread;

            vertexData[4] = vertexData[12] = rect1.origin.x+rect1.size.width*(1-spread);
            vertexData[6] = vertexData[14] = rect2.origin.x+rect2.size.width*(1-spread);
        }

        middleFrameVertexArray.reloadBufferData();

        // clear dead physics fixtures
        deadFixtures.clear();
        for (Fixture fixture : body.getFixtureList()) {
            if (fixture.getUserData() instanceof PaddleFixture) {
                deadFixtures.add(fixture);
            }
        }
        for (Fixture fixture : deadFixtures) {
            body.destroyFixture(fixture);
        }

        // update physics
        fg.frames.get(1).shape.addFixturesForObject(paddleFixtures.get(0), Util.FloatPointMakePool(-extensionSize*0.5f*Core.worldScale, 0), Core.worldScale, body, 10, 0.0f, 1.0f, (short)4, (short)106, false);
        fg.frames.get(2).shape.addFixturesForObject(paddleFixtures.get(1), Util.FloatPointZeroPool(), Util.FloatPointMakePool((extensionSize+2.0f)/150.0f*Core.worldScale, Core.worldScale), body, 10, 0.0f, 1.0f, (short)4, (short)106, false);
        fg.frames.get(3).shape.addFixturesForObject(paddleFixtures.get(2), Util.FloatPointMakePool(extensionSize*0.5f*Core.worldScale, 0), Core.worldScale, body, 10, 0.0f, 1.0f, (short)4, (short)106, false);
    }

    @Override
    public void drawMiddleWithMatrix(final GLKMatrix4 aMatrix) {
        // Binds the edited copy rather than the frame's own vertices, so the cropped width set by
        // updateExtension is what gets drawn as a four-vertex strip.
        middleFrameVertexArray.bindArray();
        levelInst.glUtil.bind2DMatrix(aMatrix);
        frameGroupBundle.frameGroups.get(0).frames.get(2).textureImage.bind();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    static ArrayList<Fixture> deadFixtures = new ArrayList<>();
}
