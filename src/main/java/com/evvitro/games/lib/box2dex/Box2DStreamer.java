/*
 * Writes Box2D body and mouse joint state into a byte buffer and reads it back. Bodies use a fixed
 * field order: position, then angle, then linear velocity only if moves, then angular velocity
 * only if rotates. Every load passes the same IntRef offset to each read, so reads follow the
 * order the save appended. The moves and rotates flags must match between saving and loading, or
 * every later field is read from the wrong bytes. The loadBodyDef variant fills a definition
 * before a body exists, and loadBody applies state to an existing body.
 */
package com.evvitro.games.lib.box2dex;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.joints.MouseJoint;
import com.badlogic.gdx.physics.box2d.joints.MouseJointDef;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public class Box2DStreamer {
    public static void loadBodyDef(BodyDef bodyDef, NSData data, IntRef offset, boolean moves, boolean rotates) {
        data.getBytes(bodyDef.position,offset,F.sizeof(bodyDef.position));
        // The angle is a primitive, so the value read can only come back through the return value.
        bodyDef.angle = data.getBytes(bodyDef.angle,offset,F.sizeof(bodyDef.angle));
        if (moves) {
            data.getBytes(bodyDef.linearVelocity,offset,F.sizeof(bodyDef.linearVelocity));
        }
        if (rotates) {
            bodyDef.angularVelocity = data.getBytes(bodyDef.angularVelocity,offset,F.sizeof(bodyDef.angularVelocity));
        }
    }

    public static void loadBody(Body body, NSData data, IntRef offset, boolean moves, boolean rotates) {
        Vector2 pos = new Vector2();
        float angle = 0;
        // The position and angle are read first and applied together through setTransform,
        // matching the order saveBody appends them.
        pos = data.getBytes(pos, offset, F.sizeof(pos));
        angle = data.getBytes(angle, offset, F.sizeof(angle));
        body.setTransform(pos, angle);
        if (moves) {
            Vector2 lv = new Vector2();
            lv = data.getBytes(lv, offset, F.sizeof(lv));
            body.setLinearVelocity(lv);
        }
        if (rotates) {
            float av = 0;
            av = data.getBytes(av, offset, F.sizeof(av));
            body.setAngularVelocity(av);
        }
    }

    /**
     * The field order and flag checks here must mirror loadBody and loadBodyDef, since nothing in
     * the buffer marks which optional fields are present.
     */
    public static void saveBody(Body body, NSMutableData data, boolean moves, boolean rotates) {
        Vector2 position=body.getPosition();
        float angle=body.getAngle();
        data.appendBytes(position, F.sizeof(position));
        data.appendBytes(angle,F.sizeof(angle));
        if (moves) {
            Vector2 lv = body.getLinearVelocity();
            data.appendBytes(lv,F.sizeof(lv));
        }
        if (rotates) {
            float av = body.getAngularVelocity();
            data.appendBytes(av,F.sizeof(av));
        }
    }

    /**
     * Only the joint target is stored, so this reads the same bytes that saveMouseJoint appends.
     */
    public static void loadMouseJointDef(MouseJointDef mouseJointDef, NSData data, IntRef offset) {
        data.getBytes(mouseJointDef.target,offset,F.sizeof(mouseJointDef.target));
    }
    public static void loadMouseJoint(MouseJoint mouseJoint, NSData data, IntRef offset) {
        Vector2 target = new Vector2();
        data.getBytes(target,offset,F.sizeof(target));
        mouseJoint.setTarget(target);
    }

    public static void saveMouseJoint(MouseJoint mouseJoint, NSMutableData data) {
        Vector2 target = mouseJoint.getTarget();
        data.appendBytes(target, F.sizeof(target));
    }

}
