/*
 * A paddle whose extension widens an arc angle rather than a length. setExtension sets a target
 * angle, updateExtension rebuilds the three fixtures from that angle, and fixtureSideOf classifies
 * a point by its angle around the arc centre.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.util.Util;

import java.util.ArrayList;

public class PaddleFullArc extends Paddle {

    @Override
    public int frameGroupAndEmitterBundleOffset() { return 1; }

    /**
     * Measures the angle of aPosition around radiusPositionAt, which is zero straight below it in
     * -y. An angle beyond extensionAngle minus the base constant gives -1 on one side and 1 on the
     * other; anything between gives 0.
     */
    @Override
    public int fixtureSideOf(final Vector2 aPosition) {
        final Vector2 pv = tmp1V2_fixtureSideOf.set(aPosition).sub(radiusPositionAt(aPosition.x));
        final float segmentAngle = M.atan2f(pv.x, -pv.y);
        final float angleEdge = extensionAngle-0.3926991f;
        return (segmentAngle < -angleEdge) ? -1 : (segmentAngle > angleEdge) ? 1 :0;
    }

    @Override
    public void setExtension(final int aExtension) {
        super.setExtension(aExtension);

        targetExtensionSize = 0.0f;
        targetExtensionAngle = 0.3926991f + aExtension*0.10471976f;
    }

    @Override
    public void updateExtension() {
        final FrameGroup fg = frameGroupBundle.frameGroups.get(0);

        // clear dead physics fixtures
        deadFixtures.clear();
        // Fixtures are collected first and destroyed afterwards, so the body's fixture list is not
        // changed while it is being iterated.
        for (Fixture fixture : body.getFixtureList()) {
            if (fixture.getUserData() instanceof PaddleFixture) {
                deadFixtures.add(fixture);
            }
        }
        for (Fixture fixture : deadFixtures) {
            body.destroyFixture(fixture);
        }

        // update physics
        fg.frames.get(1).shape.addFixturesForObject(paddleFixtures.get(0), Util.FloatPointZeroPool(), Core.worldScale, -(extensionAngle-0.3926991f), Util.FloatPointMakePool(0.0f, 1.311f), body, 10.0f, 0.0f, 1.0f, (short)4, (short)106, false);
        fg.frames.get(2).shape.addFixturesForObject(paddleFixtures.get(1), Util.FloatPointZeroPool(), Core.worldScale, body, 10.0f, 0.0f, 1.0f, (short)4, (short)106, false);
        fg.frames.get(3).shape.addFixturesForObject(paddleFixtures.get(2), Util.FloatPointZeroPool(), Core.worldScale, extensionAngle-0.3926991f, Util.FloatPointMakePool(0.0f, 1.311f), body, 10.0f, 0.0f, 1.0f, (short)4, (short)106, false);
    }

    @Override
    public void drawMiddleWithMatrix(final GLKMatrix4 aMatrix) {
        levelInst.glUtil.bind2DMatrix(aMatrix);
        frameGroupBundle.frameGroups.get(0).frames.get(2).draw();
    }

    static Vector2 tmp1V2_fixtureSideOf = new Vector2();
    static ArrayList<Fixture> deadFixtures = new ArrayList<>();

}
