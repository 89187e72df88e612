/*
 * Implements a four-hit breakable brick. postLoad sets four hit points after the superclass setup,
 * postSaveToData writes nothing extra, and break sounds are four rock sounds.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSMutableData;

public class Simple4HPBrick extends BreakableBrick
{
    static final String soundNames[] = new String[] {"Brick-Damage-Rock-01", "Brick-Damage-Rock-02", "Brick-Damage-Rock-03"};

    @Override
    public void postLoad()
    {
        super.postLoad();
        this.initHitPoints(4);
    }

    @Override
    public void postSaveToData(NSMutableData data)
    {

    }

    @Override
    public NSArray getBreakSounds()
    {
        // Four independent picks from the three rock sounds, so repeats are possible.
        return new NSArray(new String[] {soundNames[F.arc4random()%3], soundNames[F.arc4random()%3], soundNames[F.arc4random()%3], soundNames[F.arc4random()%3]});
    }
}
