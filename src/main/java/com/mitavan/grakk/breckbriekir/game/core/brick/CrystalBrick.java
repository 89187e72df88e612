/*
 * A two-hit-point brick whose first single-point hit starts a two-second beam effect instead of
 * losing a hit point. It collects the breakable bricks inside a box along getDirection. After 0.5
 * s it damages random ones from that list at damageSpeed hits per second. At 2 s it finally takes
 * its own damage. While the effect runs, all incoming damage is ignored, and drawEffectWithMatrix
 * draws additive beams on both sides. effectTime and damageSpeed are saved with the brick. The
 * target list is saved separately as indices into the level's gameObjects, through postSaveToData
 * and postLoadFromData.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.GameObject;
import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class CrystalBrick extends Simple2HPBrick {
    /**
     * Scratch vector for this brick's world position in iterateByDelta; being static, it is shared
     * by every crystal brick.
     */
    static Vector2 iterateByDelta_tmp1Vector2 = new Vector2();
    /**
     * One matrix shared by all instances; drawEffectWithMatrix fully rebuilds it before each of
     * its two beams.
     */
    private static GLKMatrix4 beamMatrix = new GLKMatrix4();

    /**
     * Idle emitter 5. It exists only while the brick has 2 hit points and no effect is running.
     */
    public EmitterInst emitterInst;
    public Frame beamFrame;
    /**
     * Seconds since the effect started. The hit schedule and every draw curve are computed from
     * it.
     */
    public float effectTime;
    /**
     * Hits per second dealt to the collected bricks, fixed when the effect starts.
     */
    public float damageSpeed;
    /**
     * Bricks still waiting to be hit. It may list a brick twice, and it is null whenever no effect
     * is running.
     */
    public NSMutableArray<GameObject> bricksByRange;

    /**
     * The base version returns a zero vector, which gives a zero-size range box and puts both end
     * emitters at the brick itself. CrystalHorzBrick and CrystalVertBrick return unit axes.
     */
    public FloatPoint getDirection() {
        return Util.FloatPointZero();
    }
    public float getAngle() {
        return 0;
    }

    @Override public CrystalBrick initFromData(NSData data, IntRef index, LevelInst li) {
        super.initFromData(data, index, li);
        // The beam sprite is the first frame of the scene texture's first frame group. postLoad
        // sets it again, so both creation paths have it.
        beamFrame = levelInst().scenes.texture.frameGroups.get(0).frames.get(0);
        return this;
    }
    @Override public void postLoad() {
        super.postLoad();
        beamFrame = levelInst().scenes.texture.frameGroups.get(0).frames.get(0);
        emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(5), 0, position(P.FP.next()), true, true);
        effectTime = -0.001f;
    }
    @Override public void destroy() {
        levelInst().particleSystem.removeEmitterInst(emitterInst);
        emitterInst = null;
        super.destroy();
    }

    @Override public NSArray getBreakSounds() {
        return new NSArray<>(new String[]{"VeinBrick-Destroy", ""});
    }

    /**
     * Three cases. At 2 hit points, exactly 1 damage starts the effect and leaves hitPoints
     * untouched. While the effect runs, every hit is dropped. Any other hit goes to the base
     * class.
     */
    @Override public boolean applyDamage(int damage, Core.DamageSource damageSource, Core.DamageType damageType, Vector2 worldPos) {
        if (hitPoints == 2 && damage == 1 && !performingEffect) {
            performingEffect = true;
            FloatPoint direction = getDirection();

            PolygonShape boxShape = new PolygonShape();
            // setAsBox takes half-extents. Direction (1, 0) gives a box 512 by 62 units, scaled by
            // worldScale, centred on this body, and (0, 1) gives 62 by 512.
            boxShape.setAsBox((256 * direction.x + 31 * direction.y) * Core.worldScale, (256 * direction.y + 31 * direction.x) * Core.worldScale);
            bricksByRange = levelInst().getGameObjectsOfClass(
                    BreakableBrick.class,
                    boxShape,
                    body.getTransform(),
                    this);
            boxShape.dispose();
            // Duplication happens only when 3 or fewer bricks were found. A brick with 3 or more
            // hit points still gets just one extra entry.
            if (bricksByRange.count() <= 3) {
                // bricks with more than one hit point are added a second time
                NSArray<GameObject> destructibleBricks = bricksByRange.filteredArrayUsingPredicate(NSPredicate.predicateWithFormat(new PredicateFilter() {
                    @Override public boolean check(Object o, Object data) {
                        return o instanceof BreakableBrick && ((BreakableBrick)o).hitPoints > 1;
                    }
                }));
                bricksByRange.addObjectsFromArray(destructibleBricks);
            }
            // The /2.0f*2.0f cancels out, so this is max(count - 1, 1). For example, 5 listed
            // bricks give 4 hits per second, and 0, 1 or 2 give 1.
            damageSpeed = M.MAX(bricksByRange.count() - 1, 1) / 2.0f * 2.0f;

            // Effect emitter 6 is placed 155 units out along the direction and 155 units back, on
            // both sides of the brick.
            float distance = 155f;
            levelInst().particleSystem.removeEmitterInst(emitterInst);
            emitterInst = null;

            FloatPoint pos = position(P.FP.next());
            levelInst().particleSystem.addEmitterInstWithEmitter(
                    objectTemplate.emitterBundle.emitters.get(6),
                    0,
                    Util.FloatPointMakePool(pos.x + distance * direction.x, pos.y + distance * direction.y),
                    true,
                    true);
            levelInst().particleSystem.addEmitterInstWithEmitter(
                    objectTemplate.emitterBundle.emitters.get(6),
                    0,
                    Util.FloatPointMakePool(pos.x - distance * direction.x, pos.y - distance * direction.y),
                    true,
                    true);

            levelInst().playSound("CrystalBrick-Effect");
        } else if (!performingEffect) {
            return super.applyDamage(damage, damageSource, damageType, worldPos);
        }
        // Both a started effect and an ignored hit report true when damage is positive, even
        // though no hit point was lost.
        return damage > 0;
    }

    /**
     * Hits fall where floor((t - 0.5) * damageSpeed) rises. At speed 4 that is t = 0.5, 0.75, 1.0
     * and so on, and at most one hit lands per frame, even after a long delta.
     */
    @Override public boolean iterateByDelta(float delta) {
        if (performingEffect) {
            float detectionTime = 0.5f;
            float prevEffectTime = effectTime;
            effectTime += delta;
            // The count check stops extractRandomObject from running on an emptied list.
            // extractRandomObject removes the brick it returns, so no entry is hit twice.
            if (bricksByRange.count() != 0 && effectTime >= detectionTime) {
                if (M.floorf((prevEffectTime - detectionTime) * damageSpeed) < M.floorf((effectTime - detectionTime) * damageSpeed)) {
                    BreakableBrick damagedBrick = (BreakableBrick)bricksByRange.extractRandomObject();

                    // The impulse vector points from this brick to the one it damages.
                    damagedBrick.applyDamage(1, Core.DamageSource.dsBrick, Core.DamageType.dtCrystalEnergy,
                            damagedBrick.worldPosition(P.V2.next()).sub(worldPosition(iterateByDelta_tmp1Vector2)));
                }
            }
            // The end check comes after the hit check, so a frame that reaches 2 s can still land
            // one last hit. The brick then takes its own deferred 1 damage, using its stored
            // damageSource and damageType members.
            if (effectTime >= 2) {
                performingEffect = false;
                bricksByRange = null;
                super.applyDamage(1, damageSource, damageType, Vector2.Zero);
            }
        }
        return super.iterateByDelta(delta);
    }

    /**
     * The beam is drawn with additive blending, (ONE, ONE), while the effect runs; the blend is
     * reset to (ONE, ONE_MINUS_SRC_ALPHA) afterwards.
     */
    @Override public void drawEffectWithMatrix(GLKMatrix4 aMatrix) {
        if (performingEffect) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            GLUtil glUtil = levelInst().glUtil;

            // The incoming matrix is copied into mtmp, so the base draw at the end still gets the
            // unmodified aMatrix.
            mtmp.set(aMatrix);
            float longScale = Util.normalizedLinearSpike(effectTime, 0, 2, 0.2f, 0.0f, 1.0f);
            float shortScale = Util.normalizedLinearSpike(effectTime, 0.1f, 1.9f, 0.2f, 0.1f, 1.0f);
            float alpha = Util.normalizedLinearSpike(effectTime, 0, 2, 0.1f, 0.0f, 1.0f);
            // The inner beam is shifted back and forth by sin(2*pi*t) * 5.75 units along its
            // length, one full cycle per second.
            float v = M.sinf(effectTime * M.PI2) * 230 * 0.025f;
            super.applyMatrix(mtmp);

            glUtil.bindFloatColor(levelInst().globalTint, alpha);

            // Each beam starts 40 units out from the brick centre and is rotated by getAngle.
            beamMatrix = GLKit.GLKMatrix4TranslateSelf(
                    GLKit.GLKMatrix4RotateZ(beamMatrix, mtmp, getAngle()),
                    40,
                    0,
                    0
            );
            // The x scale turns the frame's width into 230 units times longScale. The second draw
            // is an inner core, 97.5 % as long and half as thick, shifted by v.
            glUtil.bind2DMatrix(GLKit.GLKMatrix4Scale(
                    SceneObject.tmpBindM4,
                    beamMatrix,
                    230 / beamFrame.rect.size.width * longScale,
                    shortScale,
                    1));
            beamFrame.draw();
            glUtil.bind2DMatrix(GLKit.GLKMatrix4ScaleSelf(
                    GLKit.GLKMatrix4Translate(SceneObject.tmpBindM4, beamMatrix,
                            v,
                            0,
                            0),
                    230 / beamFrame.rect.size.width * 0.975f * longScale,
                    0.5f * shortScale,
                    1));
            beamFrame.draw();
            // Frame 1 of the brick's own frame group is spun at t*pi/6 radians, at the start of
            // the beam.
            glUtil.bind2DMatrix(
                    GLKit.GLKMatrix4RotateZ(SceneObject.tmpBindM4, beamMatrix, effectTime * M.PI / 6.0f)
            );
            this.frameGroupInst.frameGroup.frames.get(1).draw();

            // The same three draws repeat at getAngle + pi, which mirrors the beam to the other
            // side.
            beamMatrix = GLKit.GLKMatrix4TranslateSelf(
                    GLKit.GLKMatrix4RotateZ(beamMatrix, mtmp, getAngle() + M.PI),
                    40,
                    0,
                    0);
            glUtil.bind2DMatrix(GLKit.GLKMatrix4Scale(
                    SceneObject.tmpBindM4,
                    beamMatrix,
                    230 / beamFrame.rect.size.width * longScale,
                    shortScale,
                    1));
            beamFrame.draw();
            glUtil.bind2DMatrix(GLKit.GLKMatrix4ScaleSelf(
                    GLKit.GLKMatrix4Translate(SceneObject.tmpBindM4, beamMatrix,
                            v,
                            0,
                            0),
                    230 / beamFrame.rect.size.width * 0.975f * longScale,
                    0.5f * shortScale,
                    1));
            beamFrame.draw();
            glUtil.bind2DMatrix(
                    GLKit.GLKMatrix4RotateZ(SceneObject.tmpBindM4, beamMatrix, effectTime * M.PI / 6.0f)
            );
            this.frameGroupInst.frameGroup.frames.get(1).draw();

            // The tint is reset without the effect alpha before the blend is restored.
            glUtil.bindFloatColor(levelInst().globalTint);

            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        super.drawEffectWithMatrix(aMatrix);
    }

    /**
     * The idle emitter is re-created or removed to match the loaded hit points and effect flag.
     * The two reads then take effectTime and damageSpeed in the same order that saveToData appends
     * them, right after the base class data.
     */
    @Override public void loadFromData(NSData data, IntRef index) {
        super.loadFromData(data, index);
        if (hitPoints == 2 && !performingEffect && emitterInst == null) {
            emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(5), 0, position(P.FP.next()), true, true);
        } else if ((hitPoints != 2 || performingEffect) && emitterInst != null) {
            levelInst().particleSystem.removeEmitterInst(emitterInst);
            emitterInst = null;
        }
        effectTime = data.getBytes(effectTime, index, F.sizeof(effectTime));
        damageSpeed = data.getBytes(damageSpeed, index, F.sizeof(damageSpeed));
    }
    @Override public void saveToData(NSMutableData data) {
        super.saveToData(data);
        data.appendBytes(effectTime, F.sizeof(effectTime));
        data.appendBytes(damageSpeed, F.sizeof(damageSpeed));
    }
    /**
     * The list is rebuilt from indices into levelInst().gameObjects, so it can run only after
     * every game object is loaded. The performingEffect check must match the one in
     * postSaveToData.
     */
    public void postLoadFromData(NSData data, IntRef index) {
        if (performingEffect) {
            bricksByRange = new NSMutableArray<GameObject>().initFromData(data, index, levelInst().gameObjects);
        } else {
            bricksByRange = null;
        }
    }
    /**
     * Indices are written only while the effect runs, which is the same condition postLoadFromData
     * reads them under.
     */
    @Override public void postSaveToData(NSMutableData data) {
        if (performingEffect) {
            bricksByRange.saveIndicesInArray(levelInst().gameObjects, data);
        }
    }
}
