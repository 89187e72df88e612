/*
 * A one-hit brick that explodes after a fuse. The first single-point hit sets performingEffect,
 * collects nearby BreakableBricks with their distances and starts a drifting fuse emitter.
 * iterateByDelta advances effectTime from -0.8 and moves the emitter while the time is negative.
 * At zero it spawns the explosion emitters and removes its own hit point, and for the next 0.2 it
 * damages bricks and pushes collectables inside a growing radius. effectTime and both pending
 * lists are saved, and postSaveToData and postLoadFromData write and read the lists in the same
 * order, so a blast can resume after loading.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.GameObjectDistanceWrapper;
import com.mitavan.grakk.breckbriekir.game.core.collectable.Collectable;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class BombBrick extends Simple1HPBrick {
    /**
     * Static scratch objects shared by every instance; their contents only hold within one call.
     */
    static FloatPoint applyDamagePosition = new FloatPoint();
    static Vector2 iterateByDeltaVector = new Vector2();

    public float effectTime;
    /**
     * Collectables already pushed by this blast, so each one is pushed at most once per explosion.
     */
    public NSMutableArray<Collectable> collectablesAffected;
    public EmitterInst emitterInst;
    /**
     * Bricks gathered when the fuse starts, consumed from the front by iterateByDelta as the blast
     * radius reaches them.
     */
    public NSMutableArray<GameObjectDistanceWrapper> bricksByRange;
    public FloatPoint emitterInstVelocity = new FloatPoint();

    @Override
    public void postLoad() {
        super.postLoad();
        // Fuse length: the blast starts when effectTime, grown by delta each frame, first reaches
        // zero, that is 0.8 after the triggering hit.
        effectTime = -0.8f;
    }

    @Override
    public NSArray getBreakSounds() {
        return new NSArray<>("");
    }

    @Override
    public boolean applyDamage(int damage, Core.DamageSource source, Core.DamageType type, Vector2 impulse) {
        boolean result = true;
        // Only a one-point hit on a brick with one hit point starts the fuse, and the hit point
        // itself is removed later in iterateByDelta. Larger damage, such as the infinite damage
        // from a frozen or massive-ball collision, falls through to the base class and destroys
        // the brick with no blast.
        if (hitPoints == 1 && damage == 1 && !performingEffect) {
            performingEffect = true;

            CircleShape circleShape = new CircleShape();

            // Bricks are queried with a circle of radius 0.68 at the body's transform, with this
            // brick passed to the query; the Box2D shape is disposed right after, since it holds
            // native memory.
            bricksByRange = levelInst().getGameObjectsOfClass(BreakableBrick.class,
                    circleShape, body.getTransform(), 0.68f, this);
            circleShape.dispose();
            collectablesAffected = new NSMutableArray<Collectable>().init();

            FloatPoint position = applyDamagePosition;

            // start point and drift of the fuse emitter depend on the impulse direction
            if (impulse.x >= 0 && impulse.y >= 0) {
                FloatPoint fp = position(P.FP.next());
                position.set(fp.x - 53, fp.y - 41);
                emitterInstVelocity.set(25, 17.5f);
            } else if (impulse.x < 0 && (impulse.y >= 0 || impulse.x > impulse.y)) {
                FloatPoint fp = position(P.FP.next());
                position.set(fp.x + 39, fp.y - 35);
                emitterInstVelocity.set(-17.5f, 28.75f);
            } else {
                FloatPoint fp = position(P.FP.next());
                position.set(fp.x - 22, fp.y + 47);
                emitterInstVelocity.set(-1.25f, -23.75f);
            }
            emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(4), 0, position, true, true);
            levelInst().playSound("BombBrick-Destroy");
        } else if (!performingEffect)
            super.applyDamage(damage, source, type, impulse);
        // Returns true for any positive damage, even when the hit was ignored.
        if (damage <= 0) result = false;
        return result;
    }

    @Override
    public boolean iterateByDelta(float delta) {
        if (performingEffect) {
            float prevEffectTime = effectTime;
            effectTime += delta;
            if (effectTime < 0 && emitterInst != null)  {
                // The fuse emitter drifts by velocity times delta; with velocity (25, 17.5) and
                // delta 0.02 it moves 0.5 and 0.35.
                emitterInst.setPosition(emitterInst.position(P.FP.next()).addNew(emitterInstVelocity.x * delta, emitterInstVelocity.y * delta));
            } else if (effectTime >= 0) {
                // True only on the frame effectTime crosses zero, so the explosion emitters and
                // the self-damage happen once.
                if (prevEffectTime < 0) {
                    levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(5), 0, position(P.FP.next()), true, true);
                    levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(6), 0, position(P.FP.next()), true, true);
                    levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(7), 0, position(P.FP.next()), true, true);
                    super.applyDamage(1, damageSource, damageType, Vector2.Zero);
                }
                Vector2 worldPosition = worldPosition(P.V2.next());
                // The radius grows with the square root of the elapsed blast time and is capped at
                // full size from 0.2 on; at effectTime 0.05, sqrt(0.25) = 0.5 gives 68 times
                // worldScale.
                float range = M.MIN(M.sqrtf(effectTime / 0.2f), 1.0f) * 136 * Core.worldScale;
                // Only leading entries within range are taken, and the first entry beyond range
                // ends the loop for this frame. Each taken entry is removed whether or not it was
                // damaged, and bricks with no hit points left get no damage.
                while (bricksByRange.count() != 0 && bricksByRange.get(0).distance <= range) {
                    if (bricksByRange.get(0).object instanceof BreakableBrick) {
                        BreakableBrick brick = (BreakableBrick) bricksByRange.get(0).object;
                        if (brick.hitPoints > 0) {
                            // The impulse passed is the offset from this brick to the target
                            // brick.
                            brick.applyDamage(1, Core.DamageSource.dsBrick, Core.DamageType.dtFire, brick.worldPosition(P.V2.next()).sub(worldPosition(P.V2.next())));
                        }
                    }
                    bricksByRange.removeObjectAtIndex(0);
                }
                // Collectables use a wider radius, 300 instead of 136 times worldScale, on the
                // same growth curve.
                range = M.MIN(M.sqrtf(effectTime / 0.2f), 1.0f) * 300 * Core.worldScale;
                for (GameObjectDistanceWrapper objectWithDistance : levelInst().getGameObjectsOfClass(Collectable.class, worldPosition, range, null)) {
                    if (!collectablesAffected.containsObject(objectWithDistance.object)) {
                        Collectable collectable = (Collectable) objectWithDistance.object;
                        Vector2 collectablePosition = collectable.body.getPosition();
                        Vector2 vector = iterateByDeltaVector.set(collectablePosition).sub(worldPosition);
                        // Push strength falls with the square of (1 - distance / 1.5), so at
                        // distance 0.75 it is 0.25 of its value near zero; the offset is also
                        // multiplied by 1 / distance.
                        vector.scl(1 / objectWithDistance.distance * 24000.0f * Core.worldScale * Core.worldScale * Util.sqrf(1 - (objectWithDistance.distance / 1.5f)));
                        collectable.body.applyLinearImpulse(vector, collectablePosition, true);
                        collectablesAffected.addObject(collectable);
                    }
                }
                // After 0.2 of blast time the effect ends and both lists are released; clearing
                // performingEffect lets later damage reach the base class again.
                if (effectTime >= 0.2f) {
                    performingEffect = false;
                    bricksByRange = null;
                    collectablesAffected = null;
                }
            }
        }
        return super.iterateByDelta(delta);
    }

    @Override
    public void loadFromData(NSData data, IntRef offset) {
        super.loadFromData(data, offset);
        // Read right after the base fields, the same place where saveToData writes it.
        effectTime = data.getBytes(effectTime, offset, F.sizeof(effectTime));
    }

    @Override
    public void saveToData(final NSMutableData data) {
        super.saveToData(data);
        data.appendBytes(effectTime, F.sizeof(effectTime));
    }

    public void postLoadFromData(final NSData data, IntRef offset) {
        // performingEffect was restored by BreakableBrick.loadFromData and must match its value at
        // save time, because the lists are in the data only when it was true.
        if (performingEffect) {
            bricksByRange = new NSMutableArray<GameObjectDistanceWrapper>().initFromData(data, offset, new ExtendedRunnable<GameObjectDistanceWrapper>() {
                @Override
                public GameObjectDistanceWrapper callback(IntRef offset) {
                    return new GameObjectDistanceWrapper().initFromData(data, offset, BombBrick.this.levelInst().gameObjects);
                }
            });
            collectablesAffected = new NSMutableArray<Collectable>().initFromData(data, offset, levelInst().gameObjects);
        } else {
            bricksByRange = null;
            collectablesAffected = null;
        }
    }

    @Override
    public void postSaveToData(final NSMutableData data) {
        if (performingEffect) {
            bricksByRange.saveToData(data, new ExtendedRunnable<GameObjectDistanceWrapper>() {
                @Override
                public void callback(GameObjectDistanceWrapper object) {
                    object.saveToData(data, BombBrick.this.levelInst().gameObjects);
                }
            });
            // Collectables are stored as indices into the level's gameObjects; brick entries are
            // written through their own saveToData with the same array.
            collectablesAffected.saveIndicesInArray(levelInst().gameObjects, data);
        }
    }
}
