/*
 * Blast effect: on creation it collects the breakable bricks inside a radius that grows with the
 * power multiplier and starts three particle emitters sized the same way. Each update widens a
 * damage front over 0.15 seconds, damaging bricks as the front reaches them and pushing each
 * collectable inside a second, wider front once. The brick list and the set of pushed collectables
 * are written after the base fields by postSaveToData and rebuilt by postLoadFromData, as indices
 * into the level's game objects.
 */
package com.mitavan.grakk.breckbriekir.game.core.ball;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Transform;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.GameObjectDistanceWrapper;
import com.mitavan.grakk.breckbriekir.game.core.brick.BreakableBrick;
import com.mitavan.grakk.breckbriekir.game.core.collectable.Collectable;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class BallExplosion extends BallDestructionEffect
{
    public NSMutableArray<GameObjectDistanceWrapper> bricksByRange;
    public NSMutableArray<Collectable> collectablesAffected;
    public float destructionRange;
    public float effectTime;

    @Override
    public BallExplosion initAt(FloatPoint pos, Object hitObject, float powerMultiplier, final Ball ball)
    {
        super.initAt(pos, hitObject, powerMultiplier, ball);
        // The radius runs from 40 to 104 units before scaling, so a multiplier of 0.5 gives 72.
        destructionRange = Util.lerp(40.0f, 104.0f, powerMultiplier) * Core.worldScale;
        CircleShape shape = new CircleShape();
        Transform trans = new Transform(new Vector2(position.x * Core.worldScale, position.y * Core.worldScale), 0.0f);
        bricksByRange = levelInst.getGameObjectsOfClass(BreakableBrick.class, shape, trans, destructionRange, hitObject);
        shape.dispose();
        collectablesAffected = new NSMutableArray<Collectable>();

        // The particle scale runs from about 0.385 at multiplier 0 up to 1 at full power.
        float size = Util.lerp(10.0f / 26.0f, 1.0f, powerMultiplier);

        for (int j = 1; j <= 3; ++j)
        {
            // Emitters 1 to 3 of emitter bundle 1 start at the effect position, each with area,
            // velocity, particle scale and intensity set to size.
            EmitterInst ei = levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitterBundles.get(1).emitters.get(j), 0, this.position, true, true);
            ei.emissionAreaScale.set(ei.emissionVelocityScale.set(size, size));
            ei.particleScale = size;
            ei.setEmissionIntensity(size);
        }

        return this;
    }

    @Override
    public Body getBody()
    {
        return null;
    }

    @Override
    public boolean iterateByDelta(float delta)
    {
        effectTime += delta;

        final Vector2 pos = worldPosition(P.V2.next());

        // the damage front grows over 0.15 seconds and hits bricks in order of distance
        final float finalRange = M.MIN(M.sqrtf(effectTime / 0.15f), 1.0f) * destructionRange;
        // Bricks are taken from the head of the list, so this relies on the list being ordered
        // nearest first; at 0.0375 seconds the front is sqrt(0.25) = 0.5 of the full range.
        while (bricksByRange.count() != 0 && bricksByRange.get(0).distance <= finalRange)
        {
            BreakableBrick b = (BreakableBrick) bricksByRange.get(0).object;
            // Bricks already at zero hit points are dropped without damage; the damage direction
            // points from the blast centre to the brick.
            if (b.hitPoints > 0)
            {
                b.applyDamage(1, Core.DamageSource.dsBallEffect, Core.DamageType.dtFire, b.worldPosition(P.V2.next()).sub(pos));
                ball.objectDamaged(b);
            }
            bricksByRange.removeObjectAtIndex(0);
        }

        // Collectables use the same square-root growth, but with a fixed 200-unit reach that
        // ignores the power multiplier.
        final float finalCollectableRange = M.MIN(M.sqrtf(effectTime / 0.15f), 1.0f) * 200.0f * Core.worldScale;

        NSMutableArray<GameObjectDistanceWrapper> nearestGameObjects = levelInst.getGameObjectsOfClass(Collectable.class, pos, finalCollectableRange, null);
        for (GameObjectDistanceWrapper gw : nearestGameObjects)
        {
            // The query runs again on every update, so this set keeps any collectable from being
            // pushed more than once.
            if (collectablesAffected.containsObject(gw.object))
            {
                continue;
            }
            Collectable c = (Collectable) gw.object;
            Vector2 cPos = c.body.getPosition();
            Vector2 impulse = P.V2.next(cPos).sub(pos);
            // Dividing by the distance normalises the offset, and the (1 - distance) squared term
            // weakens the push with distance; at a world distance of 0.5 the falloff factor is
            // 0.25.
            impulse.scl(1.0f / gw.distance * 18000.0f * Core.worldScale * Core.worldScale * Util.sqrf(1.0f - gw.distance / 1.0f));
            c.body.applyLinearImpulse(impulse, cPos, true);
            collectablesAffected.addObject(c);
        }

        // The effect is finished once 0.15 seconds have passed, when both fronts have reached full
        // size.
        return effectTime >= 0.15f;
    }

    @Override
    public void loadFromData(NSData data, IntRef offset)
    {
        super.loadFromData(data, offset);
        destructionRange = data.getBytes(destructionRange, offset, F.sizeof(destructionRange));
        effectTime = data.getBytes(effectTime, offset, F.sizeof(effectTime));
    }

    public void postLoadFromData(NSData data, final IntRef offset)
    {
        // Runs after loadFromData and reads the lists in the order postSaveToData wrote them,
        // resolving each entry through levelInst.gameObjects.
        bricksByRange = new NSMutableArray<GameObjectDistanceWrapper>(data, offset, new ExtendedRunnable<GameObjectDistanceWrapper>()
        {
            @Override
            public GameObjectDistanceWrapper callback(IntRef offset)
            {
                return new GameObjectDistanceWrapper().initFromData(data, offset, levelInst.gameObjects);
            }
        });
        collectablesAffected = new NSMutableArray<Collectable>(data, offset, levelInst.gameObjects);
    }

    @Override
    public void saveToData(NSMutableData data)
    {
        super.saveToData(data);
        data.appendBytes(destructionRange, F.sizeof(destructionRange));
        data.appendBytes(effectTime, F.sizeof(effectTime));
    }

    @Override
    public void postSaveToData(final NSMutableData data)
    {
        bricksByRange.saveToData(data, new ExtendedRunnable<GameObjectDistanceWrapper>()
        {
            @Override
            public void callback(GameObjectDistanceWrapper object)
            {
                object.saveToData(data, levelInst.gameObjects);
            }
        });
        collectablesAffected.saveIndicesInArray(levelInst.gameObjects, data);
    }
}
