/*
 * Base class for bricks whose hit points fall under damage. applyDamage lowers hitPoints, plays
 * the sound for the point lost and spawns per-hit or shatter emitters. It also switches the frame
 * group to the damage shown and reports to the level. When hitPoints reaches zero, the next
 * iterateByDelta drops pickups, destroys the brick and sets -1 so this runs once. collision turns
 * frozen-brick and massive-ball hits into infinite damage, and saveToData and loadFromData keep
 * one field order that subclass data follows.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.DamagingObject;
import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.mitavan.grakk.breckbriekir.game.core.PickableObjectFactory;
import com.mitavan.grakk.breckbriekir.game.core.ball.Ball;
import com.mitavan.grakk.breckbriekir.game.core.mine.MineLevelInst;
import com.mitavan.grakk.breckbriekir.game.core.ui.GoldBonusIndicator;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.Emitter;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.texture.Texture;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public abstract class BreakableBrick extends Brick {
    /**
     * Static scratch points shared by every instance; each holds its value only within the call
     * that fills it.
     */
    static FloatPoint applyDamagePosition = new FloatPoint();
    static FloatPoint iterateByDeltaPosition = new FloatPoint();
    static FloatPoint iterateByDeltaZero = new FloatPoint();

    public int totalHitPoints;
    public int hitPoints;
    public boolean performingEffect;
    public Core.DamageSource damageSource = Core.DamageSource.getItem(0);
    public Core.DamageType damageType = Core.DamageType.getItem(0);
    public Frame overlayFrame;
    public NSArray<String> breakSounds;
    /**
     * Random number per instance; drawWithMatrix uses its parity to keep only some destroyed
     * bricks visible in mine levels.
     */
    int id = P.RndAbsInt.next();

    @Override
    public BreakableBrick initFromData(NSData data, IntRef offset, LevelInst levelInst) {
        super.initFromData(data, offset, levelInst);
        // applyDamage reads breakSounds at hitPoints - 1, so a brick that takes damage needs a
        // list with an entry for each hit point.
        breakSounds = getBreakSounds();
        return this;
    }

    @Override
    public void postLoad() {
        super.postLoad();
        FrameGroup frameGroup = objectTemplate.overlayFrameGroup;
        if (frameGroup != null) {
            // A random-type overlay group picks one of its frames at random; any other type uses
            // its first frame.
            overlayFrame = frameGroup.type == Texture.FrameGroupType.fgtRandom ? frameGroup.frames.randomObject() : frameGroup.frames.get(0);
        }
        breakSounds = getBreakSounds();
        performingEffect = false;
    }

    /**
     * Sets both counts so the brick starts undamaged; totalHitPoints also offsets the frame group
     * and emitter indices used elsewhere.
     */
    public void initHitPoints(int aHitPoints) {
        hitPoints = aHitPoints;
        totalHitPoints = aHitPoints;
    }

    @Override
    public boolean isActive() {
        return performingEffect;
    }

    @Override
    public boolean isReactive() {
        return hitPoints > 0;
    }

    @Override
    public Frame getFrozenFrame() {
        // The frozen frame group and the freeze emitter sit right after the damage states, at
        // index totalHitPoints + 1.
        return objectTemplate.frameGroupBundle.frameGroups.get(totalHitPoints + 1).frames.get(0);
    }

    @Override
    public Emitter getFreezeEmitter() {
        return objectTemplate.emitterBundle.emitters.get(totalHitPoints + 1);
    }

    public PickableObjectFactory pickableObjectFactory() {
        return levelInst().pickableObjectFactories.objectForKey("Common");
    }

    public String pickableObjectSuffix() {
        // Text after the last "-" of the template name; with no "-", lastIndexOf gives -1 and the
        // whole name is returned.
        return objectTemplate.name.substring(objectTemplate.name.lastIndexOf("-") + 1);
    }

    public NSArray getBreakSounds() {
        return null;
    }

    @Override
    public boolean collision(DamagingObject object) {
        boolean result;
        // frozen bricks and massive balls destroy the brick outright
        if ((freezeIteration >= 0.5f || (object instanceof Ball && ((Ball) object).destructionEffect == Core.BallDestructionEffectType.deMassive)) && !performingEffect) {
            applyDamage(Core.infiniteDamage, object.damageSource(), object.damageType(), P.tmp0V2);
            result = false;
        } else
            result = super.collision(object);
        return result;
    }

    @Override
    public boolean applyDamage(int damage, Core.DamageSource source, Core.DamageType type, Vector2 impulse) {
        if (hitPoints > 0 && damage > 0) {
            FloatPoint position = position(applyDamagePosition);
            damageSource = source;
            damageType = type;
            // Damage is clamped to the remaining hit points, so infinite damage removes exactly
            // what is left.
            int i = M.MIN(damage, hitPoints);
            // The sound index follows the hit point about to be lost, so with 3 hit points left
            // the third entry plays.
            if (breakSounds.get(hitPoints - 1).length() != 0) levelInst().playSound(breakSounds.get(hitPoints - 1));
            // A frozen brick that this hit finishes shatters with the two freeze emitters and one
            // sound instead of the per-hit emitters.
            if (freezeIteration >= 0.5f && i == hitPoints) {
                levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.
                        emitters.get(totalHitPoints + 2), 0, position, true, true);
                levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.
                        emitters.get(totalHitPoints + 1), 0, position, true, true);
                hitPoints -= i;
                levelInst().playSound("GlassBrick-Destroy");
            } else {
                // Each lost point spawns the emitter for the step being left, at index
                // totalHitPoints - hitPoints, skipping emitters whose particleLayer is 1000. With
                // 3 total and 3 left, damage 2 uses emitters 0 and 1 and leaves 1 hit point.
                while (i-- > 0) {
                    if (objectTemplate.emitterBundle.emitters.get(totalHitPoints - hitPoints).particleLayer != 1000)
                        levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.
                                emitters.get(totalHitPoints - hitPoints), 0, position, true, true);
                    hitPoints--;
                }
                // Reaching zero also spawns the final emitter at index totalHitPoints.
                if (hitPoints == 0 && objectTemplate.emitterBundle.emitters.get(totalHitPoints).particleLayer != 1000)
                    levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.
                            emitters.get(totalHitPoints), 0, position, true, true);
            }
            // The frame group index equals the hit points lost, 2 in the example above.
            setFrameGroupIndex(totalHitPoints - hitPoints);
            levelInst().brickDamaged(this);
            if (hitPoints == 0) {
                overlayFrame = null;
                // A brick finished by another brick's damage adds the level's chainReactionGold to
                // both gold and streak bonus and shows an indicator at the brick.
                if (source == Core.DamageSource.dsBrick) {
                    levelInst().goldEarned += levelInst().chainReactionGold;
                    levelInst().streakBonus += levelInst().chainReactionGold;
                    levelInst().createdVirtualGameObjects.addObject(new GoldBonusIndicator().initAt(
                            position, levelInst().chainReactionGold, levelInst()));
                }
                levelInst().brickDestroyed(this, type);
            }
        }
        // Always false, whatever the damage did; subclasses that return this result get false too.
        return false;
    }

    @Override
    public boolean iterateByDelta(float delta) {
        if (hitPoints == 0) {
            // Pickups are made only when a factory exists; the last argument is true when the
            // final damage came from a ball effect or a ball collision.
            if (pickableObjectFactory() != null) {
                pickableObjectFactory().createRandomPickableObjectsAt(position(iterateByDeltaPosition),
                        Util.FloatPointZero(iterateByDeltaZero), this, pickableObjectSuffix(),
                        damageSource == Core.DamageSource.dsBallEffect || damageSource == Core.DamageSource.dsBallCollision);
            }
            destroy();
            // -1 marks the brick as handled, so pickups and destroy happen only once.
            hitPoints = -1;
        }
        return super.iterateByDelta(delta);
    }

    @Override
    public void drawWithMatrix(GLKMatrix4 matrix) {
        // In mine levels a destroyed brick is still drawn when its id is even and skipped
        // otherwise; in any other case the current frame is drawn.
        if (hitPoints <= 0 && levelInst() instanceof MineLevelInst) {
            if (id % 2 == 0) {
                levelInst().glUtil.bind2DMatrix(GLUtil.GLKMatrix4Translate2Self(mtmp.set(matrix), sPosition));
                frameGroupInst.currentFrame.draw();
            }
        } else {
            levelInst().glUtil.bind2DMatrix(GLUtil.GLKMatrix4Translate2Self(mtmp.set(matrix), sPosition));
            frameGroupInst.currentFrame.draw();
        }
        // The overlay is drawn after the brick frame; applyDamage clears it once the brick breaks.
        if (overlayFrame != null)
            overlayFrame.draw();
    }

    @Override
    public void loadFromData(NSData data, IntRef offset) {
        super.loadFromData(data, offset);
        // Fields are read in the same order saveToData writes them; subclasses read their own data
        // after this.
        overlayFrame = levelInst().scenes.texture.texture.loadFrameFromData(data, offset);
        totalHitPoints = data.getBytes(totalHitPoints, offset, F.sizeof(totalHitPoints));
        hitPoints = data.getBytes(hitPoints, offset, F.sizeof(hitPoints));
        performingEffect = data.getBytes(performingEffect, offset, F.sizeof(performingEffect));
        damageSource = Core.DamageSource.getFromData(data, offset);
        damageType = Core.DamageType.getFromData(data, offset);
    }

    @Override
    public void saveToData(final NSMutableData data) {
        super.saveToData(data);
        levelInst().scenes.texture.texture.saveFrame(overlayFrame, data);
        data.appendBytes(totalHitPoints, F.sizeof(totalHitPoints));
        data.appendBytes(hitPoints, F.sizeof(hitPoints));
        data.appendBytes(performingEffect, F.sizeof(performingEffect));
        // Enums are stored by value and read back through getFromData.
        data.appendBytes(damageSource.getValue(), F.sizeof(damageSource));
        data.appendBytes(damageType.getValue(), F.sizeof(damageType));
    }
}
