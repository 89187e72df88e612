/*
 * Parses a scene pack from one byte buffer: texture name, neighbour flags, object templates, link
 * templates, a table of scene offsets, then the scene bodies. The bodies are copied into their own
 * NSData, and each scene is parsed again from its offset on every request. sceneAtIndex builds
 * through the factory and runs postLoad, unloadedSceneAtIndex skips postLoad, and rawSceneAtIndex
 * uses a plain Scene. initFromData must succeed before any accessor is used.
 */
package com.evvitro.games.lib.scene;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.finaltexture.FinalTexture;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.ExtendedRunnable2;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableDictionary;
import com.evvitro.games.lib.interop.Selector;

import java.util.Arrays;

public class SceneList
{
    /**
     * Also read by Scene and its callbacks while scenes load.
     */
    public SceneFactory factory;
    /**
     * Scene reads neighbour blocks when either of the first two flags is set; SceneObject reads
     * marked lists only when hasMarkedNeighbourhoodMatrix is set.
     */
    public boolean hasStraightNeighbours;
    public boolean hasDiagonalNeighbours;
    public boolean hasMarkedNeighbourhoodMatrix;
    
    public FinalTexture texture;
    public NSMutableDictionary<String, SceneObjectTemplate> objectTemplates;
    public NSMutableArray<SceneObjectTemplate> objectTemplatesByIndex;
    public NSMutableDictionary objectLinkTemplates;
    public NSMutableArray<SceneObjectLinkTemplate> objectLinkTemplatesByIndex;
    
    public int sceneCount;
    public NSData sceneData;
    /**
     * Offsets are relative to sceneData, not to the original buffer: if the offset table ends at
     * byte 500, an offset of 40 means byte 540 of the original data.
     */
    public int[] sceneDataIndices;
    /**
     * Filled only when preloadSceneMetadata is true; otherwise it stays null, and
     * sceneMetadataAtIndex depends on it.
     */
    public NSMutableArray<SceneMetadata> sceneMetadatas;
    
    public SceneList initFromData(final NSData data, SceneFactory aFactory, boolean preloadSceneMetadata)
    {
        // With no factory, nothing is read and the caller receives null.
        if (aFactory == null)
        {
            return null;
        }
  
        this.factory = aFactory;
        
        IntRef index = new IntRef(0);
        
        // The texture must be built before the templates, because both template lists take their
        // frame group and emitter bundles from its bundle lists; when the factory lacks
        // getFontParameters, null is passed where the other missing lists get an empty array.
        String textureFileName = data.getStringAtIndex(index);
        // optional name lists are queried from the factory only if it provides them
        texture = new FinalTexture().initWithFileName(textureFileName,
                new Selector("getFrameGroupNames").respondsOn(this.factory) ? (NSArray) new Selector("getFrameGroupNames").performOn(this.factory) : new NSArray<>(),
                new Selector("getFrameGroupBundleNames").respondsOn(this.factory) ? (NSArray) new Selector("getFrameGroupBundleNames").performOn(this.factory) : new NSArray<>(),
                new Selector("getEmitterNames").respondsOn(this.factory) ? (NSArray) new Selector("getEmitterNames").performOn(this.factory) : new NSArray<>(),
                new Selector("getEmitterBundleNames").respondsOn(this.factory) ? (NSArray) new Selector("getEmitterBundleNames").performOn(this.factory) : new NSArray<>(),
                new Selector("getFontParameters").respondsOn(this.factory) ? (NSArray) new Selector("getFontParameters").performOn(this.factory) : null);

        // These three flags are read in this fixed order.
        hasStraightNeighbours = data.getBytes(hasStraightNeighbours, index);
        hasDiagonalNeighbours = data.getBytes(hasDiagonalNeighbours, index);
        hasMarkedNeighbourhoodMatrix = data.getBytes(hasMarkedNeighbourhoodMatrix, index);
        
        // Stream order fixes each template's position, and scene objects pick their template by
        // that position.
        objectTemplatesByIndex = new NSMutableArray<>(data, index, new ExtendedRunnable() {
           public Object callback(IntRef index)
           {
                return new SceneObjectTemplate().initFromData(data, index, texture.frameGroupBundleList, texture.emitterBundleList);
           }
        });
        
        // Name lookup is built from the same template instances as the indexed list.
        objectTemplates = new NSMutableDictionary<>(objectTemplatesByIndex, new ExtendedRunnable2<String, SceneObjectTemplate>() {
           public String callback(SceneObjectTemplate object)
           {
                return object.name;
           }
        });
        
        // Link templates follow the same pattern: stream position for scene data, plus a name
        // dictionary.
        objectLinkTemplatesByIndex = new NSMutableArray<>(data, index, new ExtendedRunnable() {
           public Object callback(IntRef index)
           {
                return new SceneObjectLinkTemplate().initFromData(data, index, texture.frameGroupBundleList, texture.emitterBundleList);
           }
        });
        
        objectLinkTemplates = new NSMutableDictionary<>(objectLinkTemplatesByIndex, new ExtendedRunnable2<String, SceneObjectLinkTemplate>() {
           public String callback(SceneObjectLinkTemplate object)
           {
                return object.name;
           }
        });
        
        // A scene count comes first, then exactly that many offsets.
        sceneCount = data.getBytes(sceneCount, index);
        sceneDataIndices = new int[sceneCount];
        data.getBytes(sceneDataIndices, index);
        
        // Everything from the cursor to the end of the backing array becomes the scene body
        // buffer, which is why offsets start from zero there.
        sceneData = new NSData(Arrays.copyOfRange(data._buffer.array(), index.value, data._buffer.array().length));
        
        // Metadata reads only the leading size and properties of each body, so objects and links
        // are never built here.
        if (preloadSceneMetadata)
        {
            sceneMetadatas = new NSMutableArray<>(sceneCount);
            for (int i = 0; i < sceneCount; i++)
            {
                SceneMetadata sceneMetadata = new SceneMetadata();
                // A fresh cursor per scene keeps each read independent of the others.
                IntRef subIndex = new IntRef(sceneDataIndices[i]);
                sceneMetadata.loadFromData(sceneData, subIndex);
                sceneMetadatas.addObject(sceneMetadata);
            }
        }
        
        return this;
    }
    
    public void dealloc()
    {
        F.free(sceneDataIndices);    
    }
    
    public SceneMetadata sceneMetadataAtIndex(int index)
    {
        return this.sceneMetadatas.get(index);
    }
    
    /**
     * Each call parses a new Scene, so repeated calls return distinct instances.
     */
    public Scene sceneAtIndex(int sceneIndex)
    {
        Scene scene = this.factory.sceneWithIndex(sceneIndex, this);
        IntRef index = new IntRef(this.sceneDataIndices[sceneIndex]);
        scene.loadDefinitionFromData(this.sceneData, index);
        scene.postLoad();
        return scene;
    }
    
    /**
     * The caller must run postLoad itself before using frame indices.
     */
    public Scene unloadedSceneAtIndex(int sceneIndex)
    {
        Scene scene = this.factory.sceneWithIndex(sceneIndex, this);
        IntRef index = new IntRef(this.sceneDataIndices[sceneIndex]);
        scene.loadDefinitionFromData(this.sceneData, index);
        return scene;
    }

    /**
     * The Scene here is not made by the factory, but its objects and links still are, because
     * Scene.loadDefinitionFromData uses scenes.factory.
     */
    public Scene rawSceneAtIndex(int sceneIndex)
    {
        Scene scene = new Scene().initWithScenes(this);
        IntRef index = new IntRef(this.sceneDataIndices[sceneIndex]);
        scene.loadDefinitionFromData(this.sceneData, index);
        return scene;
    }
    
    /**
     * Every scene is fully parsed and post-loaded, so cost grows with sceneCount.
     */
    public NSArray allScenes()
    {
        NSMutableArray result = new NSMutableArray(sceneCount);
        for (int i = 0; i < sceneCount; i++)
        {
            Scene scene = sceneAtIndex(i);
            result.addObject(scene);
        }
        return new NSArray(result);
    }
    
    public NSArray allUnloadedScenes()
    {
        NSMutableArray result = new NSMutableArray(sceneCount);
        for (int i = 0; i < sceneCount; i++)
        {
            Scene scene = unloadedSceneAtIndex(i);
            result.addObject(scene);
        }
        return new NSArray(result);
    }
    
    public NSArray allRawScenes()
    {
       NSMutableArray result = new NSMutableArray(sceneCount);
        for (int i = 0; i < sceneCount; i++)
        {
            Scene scene = rawSceneAtIndex(i);
            result.addObject(scene);
        }
        return new NSArray(result); 
    }
}
