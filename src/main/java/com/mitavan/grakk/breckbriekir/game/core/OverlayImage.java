/*
 * Places a static image in a level scene. It is built from a template read from save data, has no
 * physics body, and never updates or reacts. When drawn, it shows its current frame translated to
 * its position.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.mitavan.grakk.breckbriekir.game.core.Core.SaveType;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.scene.SceneObject;

import java.util.Arrays;
import java.util.List;

public class OverlayImage extends SceneObject implements GameObject {
    protected List<String> unimplemented = Arrays.asList(new String[]{"postLoadFromData", "postSaveToData"});

    /**
     * Reads the template index from aData at aPos, then hands that template and the level to the
     * base initializer.
     */
    @Override
    public OverlayImage initFromData(final NSData aData, final IntRef aPos, final LevelInst aLevel) {
        super.initFromData(aData,
                aPos,
                aLevel.scenes.objectTemplatesByIndex.objectAtIndexFromData(aData, aPos),
                aLevel);
        return this;
    }

    @Override
    public void postSaveToData(NSMutableData aData) {

    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isReactive() {
        return false;
    }

    @Override
    public Vector2 worldPosition(Vector2 dst) {
        return dst.set(position.x * Core.worldScale, position.y * Core.worldScale);
    }


    /**
     * An object held in its scene's object list saves as static; any other instance saves as
     * dynamic.
     */
    @Override
    public SaveType saveType() {
        return (scene.objects.containsObject(this)) ? SaveType.stStatic : SaveType.stDynamic;
    }

    @Override
    public Body getBody() {
        return null;
    }

    @Override
    public void destroy() {

    }

    @Override
    public boolean iterateByDelta(float dt) {
        return false;
    }

    /**
     * Translates the given matrix by position into the shared scratch matrix before binding it, so
     * the frame appears at the object's place.
     */
    @Override
    public void drawWithMatrix(GLKMatrix4 aMatrix) {
        ((LevelInst)scene).glUtil.bind2DMatrix(GLUtil.GLKMatrix4Translate2(tmpBindM4, aMatrix, position));
        frameGroupInst.currentFrame.draw();
    }

    @Override
    public void drawEffectWithMatrix(GLKMatrix4 aMatrix) {
    }
}
