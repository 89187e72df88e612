/*
 * Fixed position: initWithPosition copies a point into the inherited field, and position(dst)
 * copies that field back into dst.
 */
package com.evvitro.games.lib.particles;

import com.evvitro.games.lib.util.FloatPoint;

public class SimplePosition extends PositionedObject {
    public SimplePosition initWithPosition(FloatPoint aPosition){
        this.position.set(aPosition);
        return this;
    }
    
	@Override
	public FloatPoint position(FloatPoint dst){
		return dst.set(position);
	}

}
