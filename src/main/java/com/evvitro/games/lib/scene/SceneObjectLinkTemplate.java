/*
 * Reads one link template: a name that keys SceneList.objectLinkTemplates, a frame group bundle
 * and an emitter bundle picked from the texture's lists through the stream, then properties.
 */
package com.evvitro.games.lib.scene;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.particles.EmitterBundle;
import com.evvitro.games.lib.texture.FrameGroupBundle;
import com.evvitro.games.lib.util.Properties;

public class SceneObjectLinkTemplate
{
    public String name;
    public FrameGroupBundle frameGroupBundle;
    public EmitterBundle emitterBundle;
    public Properties properties;
    
    /**
     * Fields are read in a fixed order that must match the pack layout.
     */
    public SceneObjectLinkTemplate initFromData(NSData data, IntRef index, NSArray<FrameGroupBundle> frameGroupBundles, NSArray<EmitterBundle> emitterBundles)
    {
        this.name = data.getStringAtIndex(index);
        frameGroupBundle = frameGroupBundles.objectAtIndexFromData(data, index);
        emitterBundle = emitterBundles.objectAtIndexFromData(data, index);
        properties = new Properties(data, index);
        return this;
    }
}
