/*
 * A brick that breaks in one hit and leaves a "Vein" pickup. Its pickups come from the level's
 * factory stored under "Vein", and breaking it plays "VeinBrick-Destroy". Loading, destroying and
 * taking damage are all handled by Simple1HPBrick.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.PickableObjectFactory;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;

public class VeinBrick extends Simple1HPBrick {


    public void postLoad() {
        super.postLoad();
    }

    public void destroy() {
        super.destroy();
    }

    public PickableObjectFactory pickableObjectFactory() {
        return levelInst().pickableObjectFactories.objectForKey("Vein");
    }

    /**
     * A new one-element array is built on every call, not cached.
     */
    public NSArray getBreakSounds() {
        return new NSArray(new String[]{"VeinBrick-Destroy"});
    }

    public boolean applyDamage(int damage, Core.DamageSource source, Core.DamageType type, Vector2 hitVelocity) {
        if (hitPoints == 1 && damage > 0) {
        }

        return super.applyDamage(damage, source, type, hitVelocity);

    }

    public void loadFromData(NSData rdr, IntRef off) {
        super.loadFromData(rdr, off);
    }


}
