/*
 * Defines the two callbacks RandomEventGenerator uses to store non-NSNumber slot objects. The load
 * method must read exactly what the save method wrote, because the surrounding data shares one
 * inputIndex.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public interface RandomEventGeneratorDelegate {
    //+ nsdata-enabled                        [RandomEventGeneratorDelegate]

    public Object loadEventObjectFromData(NSData data, IntRef inputIndex);

    public void saveEventObject(Object object, NSMutableData data);

    //- nsdata-enabled
}
