/*
 * Base for objects that report a position by copying it into a caller's point.
 */
package com.evvitro.games.lib.particles;

import com.evvitro.games.lib.util.FloatPoint;

public abstract class PositionedObject {
    public abstract FloatPoint position(FloatPoint dst);
    
    public FloatPoint position = new FloatPoint();
}
