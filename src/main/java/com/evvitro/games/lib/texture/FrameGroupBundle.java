/*
 * Collects frame groups that already belong to the texture: each entry read from the data is
 * resolved through texture.frameGroups.objectAtIndexFromData, so the bundle shares those
 * FrameGroup objects instead of reading new ones.
 */
package com.evvitro.games.lib.texture;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;

public class FrameGroupBundle {

    public NSArray<FrameGroup> frameGroups;

    public FrameGroupBundle(NSData data, IntRef pos, final Texture texture) {
        this.frameGroups = new NSMutableArray<FrameGroup>(data, pos, new ExtendedRunnable<FrameGroup>() {
            @Override
            public FrameGroup callback(IntRef pos) {
                return texture.frameGroups.objectAtIndexFromData(data, pos);
            }
        });
    }
}
