/*
 * A one-hit-point brick with a circular body that pushes on balls every tick while it has hit
 * points. The force vector comes from getForceVectorForBrick, which subclasses override. Only
 * balls in play and not stuck to an object are affected. The force fades with distance and stops
 * at 1.8 world units. Idle emitter 4 runs while the brick has its hit point, and it is removed on
 * the damaging hit and on destroy. After a load it is re-created or removed to match the restored
 * hit points.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.ball.Ball;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.util.Util;

public class ForceBrick extends Simple1HPBrick {
    public EmitterInst emitterInst;
    @Override public void postLoad() {
        super.postLoad();
        emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(4), 0, position(P.FP.next()), true, true);
    }
    @Override public void destroy() {
        levelInst().particleSystem.removeEmitterInst(emitterInst);
        emitterInst = null;
        super.destroy();
    }

    @Override public void createFixtures() {
        CircleShape shape = new CircleShape();
        FixtureDef fixtureDef = new FixtureDef();
        // The body is a circle of radius 0.225 world units, with no bounce and full friction. The
        // category and mask bits decide which fixtures it touches.
        shape.setRadius(0.225f);
        fixtureDef.shape = shape;
        fixtureDef.density = 1.0f;
        fixtureDef.restitution = 0.0f;
        fixtureDef.friction = 1.0f;
        fixtureDef.filter.categoryBits = 2;
        fixtureDef.filter.maskBits = 60;
        body.createFixture(fixtureDef);
        shape.dispose();
    }

    @Override public NSArray getBreakSounds() {
        return new NSArray<>("Brick-Damage-Special");
    }

    // subclasses return the vector along which the force acts on the ball
    public Vector2 getForceVectorForBrick(Ball ball) {
        // A copy is returned because iterateByDelta scales the vector in place, and scaling the
        // shared Vector2.Zero would change it for everyone. A zero vector passes the distance
        // checks but produces zero force.
        return Vector2.Zero.cpy();
    }

    @Override public boolean applyDamage(int damage, Core.DamageSource damageSource, Core.DamageType damageType, Vector2 worldPos) {
        if (hitPoints == 1 && damage > 0) {
            levelInst().particleSystem.removeEmitterInst(emitterInst);
            emitterInst = null;
        }
        return super.applyDamage(damage, damageSource, damageType, worldPos);
    }

    @Override public boolean iterateByDelta(float delta) {
        if (hitPoints > 0) {
            for (Ball ball : levelInst().balls) {
                if (ball.ballState == Core.BallState.bsInPlay && ball.stickedObject == null) {
                    Vector2 vec = getForceVectorForBrick(ball);
                    // This cheap axis test passes if either component is under 1.8. The exact
                    // length check below does the real cutoff.
                    if (M.fabsf(vec.x) < 1.8f || M.fabsf(vec.y) < 1.8f) {
                        float distance = vec.len();
                        if (distance < 1.8f) {
                            // The magnitude is (1 - d/1.8)^2 * 120000 * worldScale^2 times the
                            // vector's own length d. At d = 0.9 the falloff factor is 0.25; as d
                            // nears 1.8 it drops toward 0.
                            vec.scl(Util.sqrf(1.0f - (distance / 1.8f)) * (100.0f*1200.0f) * Core.worldScale * Core.worldScale);
                            ball.body.applyForceToCenter(vec, true);
                        }
                    }
                }
            }
        }
        return super.iterateByDelta(delta);
    }

    @Override public void loadFromData(NSData data, IntRef index) {
        super.loadFromData(data, index);
        // The emitter is re-created if the loaded brick is alive and has none, and removed if it
        // is spent but still has one.
        if (hitPoints == 1 && emitterInst == null) {
            emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(4), 0, position(P.FP.next()), true, true);
        } else if (hitPoints != 1 && emitterInst != null) {
            levelInst().particleSystem.removeEmitterInst(emitterInst);
            emitterInst = null;
        }
    }
}
