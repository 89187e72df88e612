/*
 * Implements a one-hit brick that shows a relic image picked for the level, with a cover frame
 * drawn over it while the brick is intact. postLoad asks the level for a relic index and turns it
 * into the overlay frame and a two-digit suffix. On breaking, the brick offers the level's "Relic"
 * pickable factory together with that suffix. Saved data stores the suffix after the superclass
 * data.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.mitavan.grakk.breckbriekir.game.core.PickableObjectFactory;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.texture.Frame;

import java.util.Locale;

public class RelicBrick extends Simple1HPBrick {
    public String relicSuffix;
    public Frame coverFrame;

    @Override
    public RelicBrick initFromData(NSData data, IntRef offset, LevelInst levelInst)
    {
        super.initFromData(data, offset, levelInst);
        // Frame 0 of frame group 4 is the cover. postLoad sets it again, so it is present on
        // either load path.
        this.coverFrame = this.objectTemplate.frameGroupBundle.frameGroups.get(4).frames.get(0);
        return this;
    }

    @Override
    public void postLoad()
    {
        super.postLoad();
        // The index is zero-based, while the suffix is one-based and zero-padded: index 0 gives
        // "01" and index 11 gives "12". Locale.US keeps the digits ASCII.
        int relicIndex = this.levelInst().generateRelicFrameIndex();
        this.overlayFrame = this.objectTemplate.frameGroupBundle.frameGroups.get(3).frames.get(relicIndex);
        this.relicSuffix = String.format(Locale.US, "%02d", relicIndex+1);
        this.coverFrame = this.objectTemplate.frameGroupBundle.frameGroups.get(4).frames.get(0);
    }

    @Override
    public PickableObjectFactory pickableObjectFactory()
    {
        return this.levelInst().pickableObjectFactories.objectForKey("Relic");
    }

    @Override
    public String pickableObjectSuffix()
    {
        return this.relicSuffix;
    }

    @Override
    public void drawWithMatrix(GLKMatrix4 parentM4)
    {
        super.drawWithMatrix(parentM4);
        // The cover is drawn on top only while the brick has hit points. Once broken, only the
        // superclass drawing remains.
        if (this.hitPoints>0)
        {
            super.applyMatrix(mtmp.set(parentM4));
            levelInst().glUtil.bind2DMatrix(mtmp);
            this.coverFrame.draw();
        }
    }

    @Override
    public void loadFromData(NSData data, IntRef byteOffset)
    {
        super.loadFromData(data, byteOffset);
        // Read after the superclass data, mirroring the order in saveToData.
        this.relicSuffix = data.getStringAtIndex(byteOffset);
    }

    @Override
    public void saveToData(NSMutableData data)
    {
        super.saveToData(data);
        data.appendString(this.relicSuffix);
    }
};
