/*
 * Base for versioned vertex-entity parsers; its constructor runs initFromData straight away, so a
 * subclass is fully parsed as soon as it is constructed.
 */
package com.evvitro.games.lib.texture;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSData;

public abstract class VertexEntitiesProtocol {
    public abstract void initFromData(NSData entityData, IntRef dpos);
    public abstract void drawEntity(int entityIndex);
    public VertexEntitiesProtocol(NSData entityData, IntRef dpos) {
        initFromData(entityData, dpos);
    }
}
