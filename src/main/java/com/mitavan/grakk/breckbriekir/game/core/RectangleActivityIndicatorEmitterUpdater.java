/*
 * Moves a particle emitter around the outline of a rectangle centred on the origin. initWithSize
 * precomputes the path's corner points, the heading of each side and each side's share of the
 * perimeter. updateEmitterInst then maps the emitter's iteration to a point and an angle on that
 * path. The sign of speed picks the direction of travel, and its magnitude sets the iterations per
 * lap.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.particles.EmitterInstDelegate;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatSize;
import com.evvitro.games.lib.util.Util;

public class RectangleActivityIndicatorEmitterUpdater extends EmitterInstDelegate
{
    public FloatSize size=new FloatSize();
    /**
     * Six points close the loop: the path starts and ends at the middle of the -y side and passes
     * the four corners.
     */
    public FloatPoint[] positions=new FloatPoint[6];
    public float[] angles=new float[5];
    public float[] iterations=new float[5];
    public float speed;
    
    public RectangleActivityIndicatorEmitterUpdater initWithSize(FloatSize aSize,float aSpeed)
    {
        size.set(aSize);
        speed=aSpeed;
        positions[0]=Util.FloatPointMakeNew(0, -size.height*0.5f);
        positions[1]=Util.FloatPointMakeNew( M.signf(speed)*size.width*0.5f, -size.height*0.5f);
        positions[2]=Util.FloatPointMakeNew( M.signf(speed)*size.width*0.5f, size.height*0.5f);
        positions[3]=Util.FloatPointMakeNew( -M.signf(speed)*size.width*0.5f, size.height*0.5f);
        positions[4]=Util.FloatPointMakeNew( -M.signf(speed)*size.width*0.5f, -size.height*0.5f);
        positions[5]=Util.FloatPointMakeNew( 0, -size.height*0.5f);
        angles[0]=speed>0 ? 0 : M.PI;
        angles[1]=M.PI05;
        angles[2]=speed>0 ? M.PI : 0;
        angles[3]=-M.PI05;
        angles[4]=speed>0 ? 0 : M.PI;
        
        // Shares of the perimeter 2(w+h), summing to 1; for a 4 by 2 rectangle they are 1/6, 1/6,
        // 1/3, 1/6 and 1/6.
        iterations[0]=(size.width*0.5f)/((size.width+size.height)*2);
        iterations[1]=(size.height)/((size.width+size.height)*2);
        iterations[2]=(size.width)/((size.width+size.height)*2);
        iterations[3]=(size.height)/((size.width+size.height)*2);
        iterations[4]=(size.width*0.5f)/((size.width+size.height)*2);
        return this;
    }
    
    @Override
    public void updateEmitterInst(EmitterInst emitterInst)
    {
        // Takes the fraction of the current lap and subtracts side shares to find the side. With
        // the 4 by 2 shares, 0.4 leaves 0.0667 on side 2, a fifth of the way along it, which gives
        // x 1.2 on the y = 1 side.
        float iter=M.fmodf(emitterInst.iteration/M.fabsf(speed),1);
        int idx=0;
        while(iter>=iterations[idx])
        {
            iter-=iterations[idx];
            idx++;
        }
        
        emitterInst.setAngle(angles[idx]);
        emitterInst.setPosition(
            Util.FloatPointLerpPool(
                positions[idx],
                positions[idx+1],
                iter/iterations[idx]
                )
            );
    }
    
}
