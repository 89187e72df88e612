/*
 * Reads only a scene's leading size and properties, in the same order as
 * Scene.loadDefinitionFromData, so a scene can be described without building its objects.
 */
package com.evvitro.games.lib.scene;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Properties;

public class SceneMetadata
{
    public Properties properties;
    public FloatPoint size;
    
    public void loadFromData(NSData data, IntRef index)
    {
        size = data.getBytes(size, index);
        properties = new Properties(data, index);
    }
}
