/*
 * A relic pickup that carries a lasting particle emitter, emitter 1 of its template's bundle, and
 * records its frame in the level's relic list when picked up. The emitter is removed in destroy
 * before the body is freed. Drawing renders the emitter additively at the body's position, then
 * the tinted sprite on top.
 */
package com.mitavan.grakk.breckbriekir.game.core.collectable;

import android.opengl.GLES20;

import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.util.Util;

public class RelicCollectable extends Collectable {

    public EmitterInst emitterInst;

    public RelicCollectable initFromData(NSData rdr, IntRef off, LevelInst lvlInst) {
        super.initFromData(rdr, off, lvlInst);


        emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(1), 0, Util.FloatPointZero(), true, true);

        return this;
    }

    @Override
    public void postLoad() {
        super.postLoad();
        emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(1), 0, Util.FloatPointZero(), true, true);
    }

    public void destroy() {
        levelInst().particleSystem.removeEmitterInst(emitterInst);
        emitterInst = null;

        super.destroy();
    }



    @Override
    public String getPickUpSound() {
        return "RelicCollectable-Collect";
    }

    @Override
    public boolean iterateByDelta(float delta) {
        // Recorded before super changes the state, so the frame is added once per pickup.
        if (state == Core.CollectableState.csPickedUp) levelInst().relicsPickedUp.addObject(frameGroupInst.currentFrame);
        return super.iterateByDelta(delta);
    }




    public static GLKMatrix4 tmpM = new GLKMatrix4();

    @Override
    public void drawWithMatrix(GLKMatrix4 matrix) {

        tmpM.set(matrix);
        // Additive blending, so overlapping particles brighten each other.
        GLES20.glBlendFunc(
                GLES20.GL_ONE,
                GLES20.GL_ONE);

        // Without rotation the particles stay upright while the body spins.
        applyMatrix(tmpM, false);
        emitterInst.drawWithMatrix(tmpM, levelInst().globalTint);

        // Restores premultiplied-alpha blending for the sprite drawn by super.
        GLES20.glBlendFunc(
                GLES20.GL_ONE,
                GLES20.GL_ONE_MINUS_SRC_ALPHA);

        levelInst().glUtil.bindFloatColor(levelInst().globalTint);
        super.drawWithMatrix(matrix);
    }
}
