/*
 * Turns a two-hit-point brick into a cannon. The first 1-point hit at 2 HP starts a firing
 * sequence instead of removing a point, and iterateByDelta then spawns six CannonFireBall
 * projectiles, three per second, along getDirection. After the last shot it starts a lingering
 * emitter, kept in emitterInst and removed on destroy, and applies the withheld point of damage.
 * While the brick is at 2 HP, a glow overlay pulses at random intervals and drawWithMatrix draws
 * it. The glow, shot count and effect timer are streamed after the superclass fields.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.mitavan.grakk.breckbriekir.game.core.projectile.CannonFireBall;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class CannonBrick extends Simple2HPBrick {

    static FloatPoint iterateByDeltaTmp = new FloatPoint();

    public float glowIteration;
    public float nextGlowIteration;

    public int fireBallsLeft;

    public float effectTime;

    public EmitterInst emitterInst;

    public CannonBrick() {
        super();
    }

    @Override
    public void postLoad() {
        super.postLoad();
        // effectTime starts just below 0, so the first tick of the sequence crosses a
        // third-of-a-second boundary and fires immediately. The first glow waits 0.2 to 0.4 s.
        fireBallsLeft = 6;
        nextGlowIteration = Util.randomFloat()*0.2f + 0.2f;
        effectTime = -0.001f;
    }

    @Override
    public void destroy() {
        // The lingering emitter is removed before the superclass removes the body.
        levelInst().particleSystem.removeEmitterInst(emitterInst);
        emitterInst = null;
        super.destroy();
    }

    @Override
    public NSArray getBreakSounds() {
        return new NSArray<>(new String[]{"Brick-Damage-Special", ""});
    }

    /**
     * The base direction is zero; subclasses override it to aim.
     */
    public FloatPoint getDirection(FloatPoint dst) {
        return dst.set(0.0f, 0.0f);
    }

    @Override
    public boolean applyDamage(int damage, Core.DamageSource damageSource, Core.DamageType damageType, Vector2 hitVelocity) {
        // A 1-point hit at 2 HP starts the sequence and is not passed on, and every hit during
        // firing is absorbed. All other damage goes to the superclass.
        if ((hitPoints == 2) && (damage == 1) && !performingEffect) {
            performingEffect = true;
        } else if (!performingEffect) {
            return super.applyDamage(damage, damageSource, damageType, hitVelocity);
        }
        return damage > 0;
    }

    @Override
    public boolean iterateByDelta (float delta) {
        if (hitPoints == 2) {
            // Countdown to the next pulse. When it expires, a new 0.2–0.4 s delay is drawn, and
            // the glow restarts from its magnitude, clamped to at least 0.001 so that it is
            // positive.
            if (nextGlowIteration != 0.0f) {
                nextGlowIteration -= delta;
                if (nextGlowIteration <= 0.0f) {
                    nextGlowIteration = (Util.randomFloat()*0.2f + 0.2f);
                    glowIteration = M.MAX(M.fabsf(glowIteration), 0.001f);
                }
            }
            // Rising at 8 per second, the glow reaches 1 in about 0.125 s, flips negative, and
            // climbs back to 0 in another 0.125 s. The sign marks the falling half.
            if (glowIteration > 0.0f) {
                glowIteration += delta/0.125f;
                if (glowIteration >= 1.0f) glowIteration = -glowIteration;
            } else if (glowIteration < 0.0f) {
                glowIteration = M.MIN(glowIteration+delta/0.125f, 0.0f);
            }
        }

        if (performingEffect) {
            float effectTimeBefore = effectTime;
            effectTime += delta;
            // Fire three times per second
            if (M.floorf((3.0f * effectTimeBefore)) < M.floorf((effectTime * 3.0f))) {
                FloatPoint d = getDirection(iterateByDeltaTmp);

                fireBallsLeft--;
                FloatPoint p = position(P.FP.next());
                levelInst().createdGameObjects.addObject (
                        new CannonFireBall().initForBrick (
                                this,
                                Util.FloatPointMakePool(p.x + d.x * 15.0f, p.y + d.y * 15.0f),
                                Util.FloatPointMakePool(d.x * 350.0f, d.y * 350.0f),
                                levelInst()
                        )
                );

                levelInst().playSound("Paddle-Cannon-FireProjectile");

                // After the sixth shot the sequence ends: two template emitters start, the second
                // is kept for later removal, and the withheld point of damage is applied through
                // the superclass.
                if (fireBallsLeft == 0) {
                    performingEffect = false;
                    levelInst().particleSystem.addEmitterInstWithEmitter (objectTemplate.emitterBundle.emitters.get(2), 0, position(P.FP.next()), true, true);

                    emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter (objectTemplate.emitterBundle.emitters.get(5), 0, position(P.FP.next()), true, true);

                    // Become normal now :)
                    super.applyDamage(1, damageSource, damageType, Vector2.Zero);
                }
            }
        }

        return super.iterateByDelta(delta);
    }

    @Override
    public void drawWithMatrix(GLKMatrix4 matrix) {
        super.drawWithMatrix(matrix);

        if (hitPoints == 2) {
            if (frameGroupInst.frameGroup.frames.count() > 1) {
                final LevelInst levelInst = this.levelInst();
                final GLUtil glUtil = levelInst.glUtil;
                mtmp.set(matrix);
                super.applyMatrix(mtmp);
                // The overlay strength ranges from 0.85 at rest to 1.0 at the pulse peak. The tint
                // is reset afterwards so later draws are unaffected.
                glUtil.bindFloatColor(levelInst.globalTint, 0.85f + (M.fabsf(glowIteration) * 0.15f));
                frameGroupInst.frameGroup.frames.get(1).draw();
                glUtil.bindFloatColor(levelInst.globalTint);
            }
        }
    }

    @Override
    public void loadFromData(NSData data, IntRef offset) {
        super.loadFromData(data, offset);

        glowIteration = data.getBytes(glowIteration, offset, F.sizeof(glowIteration));
        nextGlowIteration = data.getBytes(nextGlowIteration, offset, F.sizeof(nextGlowIteration));
        fireBallsLeft = data.getBytes(fireBallsLeft, offset, F.sizeof(fireBallsLeft));
        effectTime = data.getBytes(effectTime, offset, F.sizeof(effectTime));

        // Brings the lingering emitter in line with the loaded hit points, so it exists only at 1
        // HP.
        if (hitPoints == 1 && emitterInst == null) {
            emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter (objectTemplate.emitterBundle.emitters.get(5), 0, position(P.FP.next()), true, true);
        } else if (hitPoints != 1 && emitterInst != null) {
            levelInst().particleSystem.removeEmitterInst(emitterInst);
            emitterInst = null;
        }
    }

    @Override
    public void saveToData(NSMutableData data) {
        super.saveToData(data);

        data.appendBytes(glowIteration, F.sizeof(glowIteration));
        data.appendBytes(nextGlowIteration, F.sizeof(nextGlowIteration));
        data.appendBytes(fireBallsLeft, F.sizeof(fireBallsLeft));
        data.appendBytes(effectTime, F.sizeof(effectTime));
    }

}
