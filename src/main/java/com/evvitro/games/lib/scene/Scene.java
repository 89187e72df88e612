/*
 * Holds one scene parsed from its owning SceneList's scene data: size, properties, objects and the
 * links between them. loadDefinitionFromData reads every part through one shared IntRef cursor and
 * builds objects and links through the list's factory and template arrays. postLoad should then
 * run to finish setup on each object and link.
 */
package com.evvitro.games.lib.scene;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Properties;

public class Scene
{
    public SceneList scenes;
    
    public Properties properties;
    public FloatPoint size;
    public NSMutableArray<SceneObject> objects;
    public NSMutableArray<SceneObjectLink> objectLinks;
    
    /**
     * Must run before loadDefinitionFromData, because the parsing callbacks dereference scenes for
     * the factory, the template arrays and the neighbour flags.
     */
    public Scene initWithScenes(SceneList aScenes)
    {
        scenes = aScenes;
        return this;
    }
    
    /**
     * Read order must match the byte layout: size, properties, objects, optional neighbour blocks,
     * then links; each read advances the shared index.
     */
    public void loadDefinitionFromData(final NSData data, IntRef index)
    {
        size = data.getBytes(size, index);
        properties = new Properties(data, index);
        objects = new NSMutableArray<>(data, index, new ExtendedRunnable<SceneObject>() {
            public SceneObject callback(IntRef index)
            {
                SceneObject object = scenes.factory.sceneObjectWithTemplate(scenes.objectTemplatesByIndex.objectAtIndexFromData(data, index), Scene.this);
                object.loadDefinitionFromData(data, index);
                return object;
            }
        });

        // Neighbours are stored as indices into objects, so they can only be resolved once the
        // whole objects array is assigned; the block exists only when either neighbour flag is
        // set.
        if (scenes.hasStraightNeighbours || scenes.hasDiagonalNeighbours)
        {
            for (SceneObject object : objects)
            {
                object.loadNeighboursFromData(data, index);
            }
        }

        // Links come last because each link resolves its two endpoints from the finished objects
        // array.
        objectLinks = new NSMutableArray<>(data, index, new ExtendedRunnable<SceneObjectLink>() {
            public SceneObjectLink callback(IntRef index)
            {
                SceneObjectLink objectLink = scenes.factory.sceneObjectLinkWithTemplate(scenes.objectLinkTemplatesByIndex.objectAtIndexFromData(data, index), Scene.this);
                objectLink.loadDefinitionFromData(data, index);
                return objectLink;
            }
        });
    }
    
    /**
     * Objects finish before links.
     */
    public void postLoad()
    {
        for (SceneObject object : objects)
        {
            object.postLoad();    
        }
        
        for (SceneObjectLink objectLink : objectLinks)
        {
            objectLink.postLoad();    
        }
    }
}
