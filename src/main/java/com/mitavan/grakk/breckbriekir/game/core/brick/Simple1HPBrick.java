/*
 * Base class for one-hit bricks. postLoad sets a single hit point after the superclass setup,
 * postSaveToData adds no extra data, and the break sound is one of three rock sounds chosen at
 * random.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSMutableData;

public class Simple1HPBrick extends BreakableBrick
{
    static final String soundNames[] = new String[] {"Brick-Damage-Rock-01", "Brick-Damage-Rock-02", "Brick-Damage-Rock-03"};

    @Override
    public void postLoad()
    {
        super.postLoad();
        this.initHitPoints(1);
    }

    @Override
    public void postSaveToData(NSMutableData data)
    {
    }

    @Override
    public NSArray getBreakSounds()
    {
        // arc4random()%3 selects index 0, 1 or 2.
        return new NSArray(soundNames[F.arc4random()%3]);
    }
}
