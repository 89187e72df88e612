/*
 * A one-hit-point brick that runs idle particle emitter 5 while it still has its hit point. A
 * damaging hit swaps that emitter for emitter 4 at the brick's position, which is added without a
 * kept handle. Pickables come from the "Crate" factory, and each gets a two-digit suffix. After a
 * state load, the idle emitter is re-created or removed to match the restored hit points.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.PickableObjectFactory;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.particles.EmitterInst;

import java.util.Locale;

public class CrateBrick extends Simple1HPBrick {
    public EmitterInst emitterInst;
    @Override public void postLoad() {
        super.postLoad();
        emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(5), 0, position(P.FP.next()), true, true);
    }
    @Override public void destroy() {
        levelInst().particleSystem.removeEmitterInst(emitterInst);
        emitterInst = null;
        super.destroy();
    }

    @Override public PickableObjectFactory pickableObjectFactory() {
        return levelInst().pickableObjectFactories.objectForKey("Crate");
    }
    @Override public String pickableObjectSuffix() {
        // The relic frame index is shifted by one and zero-padded to two digits: index 0 gives
        // "01", index 11 gives "12". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%02d", levelInst().generateRelicFrameIndex() + 1);
    }

    @Override public NSArray getBreakSounds() {
        return new NSArray<>(new String[]{"CrateBrick-Destroy"});
    }

    @Override public boolean applyDamage(int damage, Core.DamageSource damageSource, Core.DamageType damageType, Vector2 worldPos) {
        // The idle emitter is cleared before super runs, so it never outlives the brick's last hit
        // point.
        if (hitPoints == 1 && damage > 0) {
            levelInst().particleSystem.removeEmitterInst(emitterInst);
            emitterInst = null;
            levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(4), 0, position(P.FP.next()), true, true);
        }
        return super.applyDamage(damage, damageSource, damageType, worldPos);
    }

    @Override public void loadFromData(NSData data, IntRef index) {
        super.loadFromData(data, index);
        // A loaded state may disagree with the emitter left from postLoad. The emitter is added
        // only if the brick is alive and has none, and removed if the brick is spent and still has
        // one, so it is never doubled or leaked.
        if (hitPoints == 1 && emitterInst == null) {
            emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(5), 0, position(P.FP.next()), true, true);
        } else if (hitPoints != 1 && emitterInst != null) {
            levelInst().particleSystem.removeEmitterInst(emitterInst);
            emitterInst = null;
        }
    }
}
