/*
 * One placed object of a scene, built from a template. It has two serialized forms: definition
 * data (position, rotation, originalFrameIndex and neighbour index lists) read while a scene
 * loads, and state data (position, rotation, frame group index and frame group instance) read by
 * loadFromData and written by saveToData in the same order. initWithTemplate must run first, since
 * it creates the collections and frame group instance that the loaders fill. Links add themselves
 * to objectLinks.
 */
package com.evvitro.games.lib.scene;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSHashTable;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.texture.FrameGroupInst;
import com.evvitro.games.lib.util.FloatPoint;

public class SceneObject
{
    protected static GLKMatrix4 tmpBindM4 = new GLKMatrix4();
    protected static GLKMatrix4 opM = new GLKMatrix4();
    
    public Scene scene;
    public SceneObjectTemplate objectTemplate;
    
    public FrameGroupInst frameGroupInst;
    private int frameGroupIndex;
    public FloatPoint position = new FloatPoint();
    public float rotation;
    
    /**
     * postLoad copies this value into frameGroupInst.
     */
    public int originalFrameIndex;
    
    public NSMutableArray<SceneObjectLink> objectLinks;
    
    /**
     * Raw indices into scene.objects are kept next to the resolved neighbour sets.
     */
    public int[] allObjectNeighbourIndices;
    public NSHashTable<SceneObject> allObjectNeighbours;
    public int[] markedObjectNeighbourIndices;
    public NSHashTable markedObjectNeighbours;
    
    public SceneObject initWithTemplate(SceneObjectTemplate anObjectTemplate, Scene aScene)
    {
        this.scene = aScene;
        this.objectTemplate = anObjectTemplate;
        
        this.allObjectNeighbours = new NSHashTable<>();
        this.markedObjectNeighbours = new NSHashTable<>();
        this.objectLinks = new NSMutableArray<>();

        this.frameGroupIndex = 0;
        // Starts on the template bundle's first frame group, so that bundle needs at least one
        // group.
        this.frameGroupInst = new FrameGroupInst(this.objectTemplate.frameGroupBundle.frameGroups.get(this.frameGroupIndex));
        return this;
    }
    
    public SceneObject initFromData(NSData data, IntRef index, SceneObjectTemplate anObjectTemplate, Scene aScene)
    {
        initWithTemplate(anObjectTemplate, aScene);
        loadFromData(data, index);
        return this;
    }
    
    public void dealloc()
    {
        if (this.allObjectNeighbourIndices != null)
        {
            F.free(this.allObjectNeighbourIndices);
        }
        if (this.markedObjectNeighbourIndices != null)
        {
            F.free(this.markedObjectNeighbourIndices);
        }
    }
    
    /**
     * The frame index is written after the switch to group 0, so it is the last value written to
     * frameGroupInst.
     */
    public void postLoad()
    {
        setFrameGroupIndex(0);
        frameGroupInst.currentFrameIndex = this.originalFrameIndex;
    }
    
    /**
     * Returns the live point, not a copy, so changes to it move the object.
     */
    public FloatPoint originalPosition()
    {
        return this.position;
    }
    
    /**
     * Copies values into the existing point, so references obtained earlier from originalPosition
     * stay current.
     */
    public void setOriginalPosition(FloatPoint aPosition)
    {
        position.set(aPosition);
    }
    
    public float originalRotation()
    {
        return this.rotation;
    }
    
    public void setOriginalRotation(float aRotation)
    {
        this.rotation = aRotation;
    }
    
    /**
     * The index must be valid within the template's frameGroups.
     */
    public void setFrameGroupIndex(int aFrameGroupIndex)
    {
        this.frameGroupIndex = aFrameGroupIndex;
        frameGroupInst.setFrameGroup(this.objectTemplate.frameGroupBundle.frameGroups.get(this.frameGroupIndex));
    }
    
    /**
     * Euclidean distance between positions: objects at (0,0) and (3,4) are 5 apart.
     */
    public float distanceFrom(SceneObject object)
    {
        return M.hypotf(object.originalPosition().x - this.originalPosition().x, object.originalPosition().y - this.originalPosition().y);
    }
    
    /**
     * frameGroupIndex is not part of the definition; postLoad selects group 0.
     */
    public void loadDefinitionFromData(NSData data, IntRef index)
    {
        position = data.getBytes(position, index);
        rotation = data.getBytes(rotation, index);
        originalFrameIndex = data.getBytes(originalFrameIndex, index);
    }
    
    /**
     * Layout: an int count followed by that many ints, and, when the marked matrix flag is set, a
     * second count and list; a count of 2 with indices 4 and 7 adds scene objects 4 and 7. All
     * scene objects must already exist.
     */
    public void loadNeighboursFromData(NSData data, IntRef index)
    {
        int count = data.getIntAtIndex(index);
        allObjectNeighbourIndices = new int[count];
        data.getBytes(allObjectNeighbourIndices, index);
        
        for (int i = 0; i < count; i++)
        {
            allObjectNeighbours.addObject(this.scene.objects.get((allObjectNeighbourIndices[i])));
        }

        if (this.scene.scenes.hasMarkedNeighbourhoodMatrix)
        {
            count = data.getIntAtIndex(index);
            markedObjectNeighbourIndices = new int[count];
            data.getBytes(markedObjectNeighbourIndices, index);

            for (int i = 0; i < count; i++)
            {
                markedObjectNeighbours.addObject(this.scene.objects.get((markedObjectNeighbourIndices[i])));
            }
        }
    }
    
    /**
     * Copies placement and current frame only; frame group, neighbours and links stay as they are.
     */
    public void copyFrom(SceneObject object)
    {
        position.set(object.originalPosition());
        rotation = object.originalRotation();
        originalFrameIndex = object.originalFrameIndex;

        frameGroupInst.currentFrameIndex = object.frameGroupInst.currentFrameIndex;
    }
    
    /**
     * The frame group must be selected from the index just read before frameGroupInst reads its
     * own state.
     */
    public void loadFromData(NSData data, IntRef index)
    {
        position = data.getBytes(position, index);
        rotation = data.getBytes(rotation, index);
        frameGroupIndex = data.getBytes(frameGroupIndex, index);
        frameGroupInst.setFrameGroup(this.objectTemplate.frameGroupBundle.frameGroups.get(this.frameGroupIndex));
        frameGroupInst.loadFromData(data, index);
    }
    
    /**
     * Writes fields in exactly the order loadFromData reads them; the two must change together.
     */
    public void saveToData(NSMutableData data)
    {
        data.appendBytes(position);
        data.appendBytes(rotation);
        data.appendBytes(frameGroupIndex);
        frameGroupInst.saveToData(data);
    }
}
