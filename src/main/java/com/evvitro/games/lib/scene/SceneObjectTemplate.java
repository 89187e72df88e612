/*
 * Reads one object template: its name, which keys SceneList.objectTemplates; a frame group bundle
 * from the texture's list; an overlay frame group from inside that bundle; an emitter bundle; a
 * layer; then properties.
 */
package com.evvitro.games.lib.scene;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.particles.EmitterBundle;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.texture.FrameGroupBundle;
import com.evvitro.games.lib.util.Properties;

public class SceneObjectTemplate
{
    public String name;
    public FrameGroupBundle frameGroupBundle;
    public FrameGroup overlayFrameGroup;
    public EmitterBundle emitterBundle;
    public int layer;
    public Properties properties;
    
    public SceneObjectTemplate initFromData(NSData data, IntRef index, NSArray<FrameGroupBundle> frameGroupBundles, NSArray<EmitterBundle> emitterBundles)
    {
        this.name = data.getStringAtIndex(index);
        frameGroupBundle = frameGroupBundles.objectAtIndexFromData(data, index);
        // The overlay is looked up within the bundle read on the previous line, so the bundle must
        // be read first.
        overlayFrameGroup = frameGroupBundle.frameGroups.objectAtIndexFromData(data, index);
        emitterBundle = emitterBundles.objectAtIndexFromData(data, index);
        layer = data.getBytes(layer, index);
        properties = new Properties(data, index);
        return this;
    }
}
