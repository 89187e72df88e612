/*
 * Pairs a game object with a distance and serializes the pair by storing the object's index in a
 * shared ordered object list followed by the distance.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public class GameObjectDistanceWrapper {
    public GameObject object;
    public float distance;
    public GameObjectDistanceWrapper initWithObject(GameObject anObject, float aDistance) {
        object = anObject;
        distance = aDistance;
        return this;
    }
    /**
     * Reads the object index and then the float in the order saveToData writes them, so the same
     * ordered list must be passed to both.
     */
    public GameObjectDistanceWrapper initFromData(NSData data, IntRef i, NSArray<GameObject> orderedGameObjects) {
        object = orderedGameObjects.objectAtIndexFromData(data, i);
        distance = data.getBytes(distance, i);
        return this;
    }
    public void saveToData(NSMutableData data, NSArray<GameObject> orderedGameObjects) {
        orderedGameObjects.indexOfObjectToData(object, data);
        data.appendBytes(distance);
    }
}
