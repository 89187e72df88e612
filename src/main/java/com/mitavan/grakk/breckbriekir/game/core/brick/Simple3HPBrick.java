/*
 * Implements a three-hit breakable brick. postLoad sets three hit points, postSaveToData writes
 * nothing extra, and the break-sound list has three entries whose mix depends on the game mode.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSMutableData;

public class Simple3HPBrick extends BreakableBrick
{
    static final String soundNames[] = new String[] {"Brick-Damage-Rock-01", "Brick-Damage-Rock-02", "Brick-Damage-Rock-03"};

    @Override
    public void postLoad()
    {
        super.postLoad();
        this.initHitPoints(3);
    }

    @Override
    public void postSaveToData(NSMutableData data)
    {

    }

    @Override
    public NSArray getBreakSounds()
    {
        // In campaign mode the list is one random rock sound followed by two metal sounds. In any
        // other mode it is three independently chosen rock sounds.
        if (this.levelInst().gameMode== Core.GameMode.gmCampaign)
        {
            return new NSArray(new String[] {soundNames[F.arc4random()%3], "Brick-Damage-Metal", "Brick-Damage-Metal"});
        }
        return new NSArray(new String[] {soundNames[F.arc4random()%3], soundNames[F.arc4random()%3], soundNames[F.arc4random()%3]});
    }
}
