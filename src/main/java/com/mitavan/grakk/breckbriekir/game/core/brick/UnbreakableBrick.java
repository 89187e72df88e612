/*
 * Implements a brick with its own hitPoints field that acts as a three-state marker: 1000
 * standing, 0 crumbling, -1 destroyed. When the level is in its finishing-bricks state, each brick
 * waits out a random delay of up to 0.565 s. It then switches to frame group 2 and spawns emitter
 * 1. It destroys itself once that frame group's iteration reports completion. Saved data holds
 * hitPoints and the remaining delay after the superclass data.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.Emitter;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.Util;

public class UnbreakableBrick extends Brick {
    public float destroyIteration;
    public int hitPoints;

    @Override
    public void postLoad()
    {
        super.postLoad();
        this.hitPoints = 1000;
        // The random delay staggers the bricks, so they do not all crumble on the same frame.
        this.destroyIteration = Util.randomFloat()*0.565f;
    }

    @Override
    public Frame getFrozenFrame()
    {
        return this.objectTemplate.frameGroupBundle.frameGroups.get(1).frames.get(0);
    }

    @Override
    public Emitter getFreezeEmitter()
    {
        return this.objectTemplate.emitterBundle.emitters.get(0);
    }

    @Override
    public boolean iterateByDelta(float delta)
    {
        if (this.hitPoints>0 && (this.levelInst().levelState == Core.LevelState.lsFinishingBricks))
        {
            // The decrement is clamped at zero, so the equality check below becomes true exactly
            // once the delay runs out.
            if (this.destroyIteration!=0.0f)
            {
                this.destroyIteration = M.MAX(this.destroyIteration-delta, 0.0f);
            }
            // Setting hitPoints to 0 moves the brick to the crumbling branch, so this setup runs
            // only once.
            if (this.destroyIteration==0.0f)
            {
                this.setFrameGroupIndex(2);
                this.hitPoints = 0;
                this.levelInst().particleSystem.addEmitterInstWithEmitter(this.objectTemplate.emitterBundle.emitters.get(1), 0, this.position(P.FP.next()), true, true);
            }
        }
        else if (this.hitPoints==0)
        {
            // Advances the crumble animation; destruction happens when the iteration returns true.
            if (this.frameGroupInst.iterateByDelta(delta))
            {
                this.destroy();
                // -1 fails both branch conditions, so destroy is never called twice.
                this.hitPoints = -1;
            }
        }
        return super.iterateByDelta(delta);
    }

    @Override
    public void loadFromData(NSData data, IntRef byteOffset)
    {
        super.loadFromData(data, byteOffset);
        // The read order must match saveToData: hitPoints, then destroyIteration.
        this.hitPoints = data.getBytes(this.hitPoints, byteOffset, F.sizeof(this.hitPoints));
        this.destroyIteration = data.getBytes(this.destroyIteration, byteOffset, F.sizeof(this.destroyIteration));
    }

    @Override
    public void saveToData(NSMutableData data)
    {
        super.saveToData(data);
        data.appendBytes(this.hitPoints, F.sizeof(this.hitPoints));
        data.appendBytes(this.destroyIteration, F.sizeof(this.destroyIteration));
    }

    @Override
    public void postSaveToData(NSMutableData data)
    {
    }
};
