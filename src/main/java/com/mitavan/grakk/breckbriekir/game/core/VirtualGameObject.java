/*
 * Base for objects placed in a level, holding its level, draw layer and position, with empty hooks
 * for destroying, stepping, drawing and post-load or post-save work. Only the position is
 * persisted: the layer is not saved and is set to 0 on both init paths.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.FloatPoint;

public class VirtualGameObject implements SavableObject {
    public int layer;
    public LevelInst levelInst;
    public FloatPoint position = new FloatPoint();

    public void destroy() {
    }

    /**
     * The default step does nothing and reports false.
     */
    public boolean iterateByDelta(float e) {
        return false;
    }

    public void drawWithMatrix(GLKMatrix4 modelViewProjectionMatrix) {
    }

    public VirtualGameObject initAt(FloatPoint position, LevelInst levelInst) {
        this.levelInst = levelInst;
        this.layer = 0;
        this.position.set(position);
        return this;
    }

    @Override
    public VirtualGameObject initFromData(NSData data, IntRef offset, LevelInst levelInst) {
        this.levelInst = levelInst;
        this.layer = 0;
        loadFromData(data, offset);
        return this;
    }

    public void postLoadFromData(NSData data, IntRef offset) {
    }

    @Override
    public void loadFromData(NSData data, IntRef offset) {
        // Reads back exactly the position bytes that saveToData appends.
        this.position = data.getBytes(this.position, offset);
    }

    @Override
    public void postSaveToData(NSMutableData data) {
    }

    @Override
    public void saveToData(NSMutableData data) {
        data.appendBytes(this.position);
    }
}
