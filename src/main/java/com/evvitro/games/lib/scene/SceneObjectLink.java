/*
 * A link joining two objects of one scene, built from a link template. Its definition names two
 * endpoints from scene.objects, and the link appends itself to each endpoint's objectLinks. Its
 * state load, state save and postLoad have empty bodies.
 */
package com.evvitro.games.lib.scene;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.texture.FrameGroupInst;

public class SceneObjectLink
{
    public Scene scene;
    public SceneObjectLinkTemplate objectLinkTemplate;
    public FrameGroupInst frameGroupInst;
    public SceneObject object1;
    public SceneObject object2;
    private int frameGroupIndex;
    
    /**
     * Starts on frame group 0 of the template's bundle, which therefore needs at least one group.
     */
    public SceneObjectLink initWithTemplate(SceneObjectLinkTemplate anObjectLinkTemplate, Scene aScene)
    {
        this.scene = aScene;
        this.objectLinkTemplate = anObjectLinkTemplate;
        
        frameGroupIndex = 0;
        frameGroupInst = new FrameGroupInst(objectLinkTemplate.frameGroupBundle.frameGroups.get(frameGroupIndex));
        return this;
    }
    
    public SceneObjectLink initFromData(NSData data, IntRef index, SceneObjectLinkTemplate anObjectLinkTemplate, Scene aScene)
    {
        initWithTemplate(anObjectLinkTemplate, aScene);
        loadFromData(data, index);
        return this;
    }
    
    public void postLoad()
    {
       
    }
    
    /**
     * scene.objects must already be filled; the link is added once per endpoint, so identical
     * endpoints give that object two entries.
     */
    public void loadDefinitionFromData(NSData data, IntRef index)
    {
        object1 = scene.objects.objectAtIndexFromData(data, index);
        object2 = scene.objects.objectAtIndexFromData(data, index);
        object1.objectLinks.addObject(this);
        object2.objectLinks.addObject(this);
    }
    
    /**
     * The index must be valid within the template's frameGroups.
     */
    public void setFrameGroupIndex(int aFrameGroupIndex)
    {
        this.frameGroupIndex = aFrameGroupIndex;
        frameGroupInst.setFrameGroup(objectLinkTemplate.frameGroupBundle.frameGroups.get(this.frameGroupIndex));
    }
    
    public void loadFromData(NSData data, IntRef index)
    {
        // nothing to do
    }
    
    public void saveToData(NSMutableData data)
    {
        // nothing to do
    }
}
