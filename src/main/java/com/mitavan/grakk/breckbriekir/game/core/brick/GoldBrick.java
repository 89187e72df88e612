/*
 * A one-hit-point brick whose pickables come from the level's "Gold" factory. postLoad, destroy,
 * applyDamage and loadFromData only call through to Simple1HPBrick; the hit-point check in
 * applyDamage has an empty body. So apart from its pickable factory, it acts like the base brick.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.PickableObjectFactory;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSData;

public class GoldBrick extends Simple1HPBrick {
    @Override public void postLoad() {
        super.postLoad();
    }
    @Override public void destroy() {
        super.destroy();
    }

    @Override public PickableObjectFactory pickableObjectFactory() {
        return levelInst().pickableObjectFactories.objectForKey("Gold");
    }

    @Override public boolean applyDamage(int damage, Core.DamageSource damageSource, Core.DamageType damageType, Vector2 worldPos) {
        if (hitPoints == 1 && damage > 0) {
        }
        return super.applyDamage(damage, damageSource, damageType, worldPos);
    }

    @Override public void loadFromData(NSData data, IntRef index) {
        super.loadFromData(data, index);
    }
}
