/*
 * Contract for objects stored as byte data: initFromData builds one within a LevelInst, while
 * loadFromData restores an existing one.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public interface SavableObject
{
    public Object initFromData(NSData data, IntRef index, LevelInst levelInst);
    public void loadFromData(NSData data, IntRef index);
    
    public void saveToData(NSMutableData data);
    public void postSaveToData(NSMutableData data);
}
