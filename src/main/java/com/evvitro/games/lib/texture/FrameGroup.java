/*
 * An animation sequence of frames that share one texture, read from binary data together with a
 * group type and a frame rate. Frames can be chosen by index, by fraction of the sequence, by
 * elapsed time (looping), or at random. length turns the frame count into a duration.
 */
package com.evvitro.games.lib.texture;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;

public class FrameGroup {

    public Texture texture;
    public NSArray<Frame> frames;

    public Texture.FrameGroupType type = Texture.FrameGroupType.getItem(0);
    public float framePerSecond;

    /**
     * Creates each frame by reflection from frameClass; if that throws, the error is logged and
     * null is stored in place of the frame. Frames, type and frame rate are read in that order.
     */
    public FrameGroup(NSData data, IntRef pos, Texture aTexture, final Class<Frame> frameClass) {
        this.texture = aTexture;
        this.frames = new NSMutableArray<Frame>(data, pos, new ExtendedRunnable<Frame>(this) {
            @Override
            public Frame callback(IntRef pos) {
                Frame frame = null;
                try {
                    frame = frameClass.newInstance().initFromData(data, pos, (FrameGroup) ref);
                } catch (Exception e) {
                    D.error(e);
                }
                return frame;
            }
        });
        this.type = Texture.FrameGroupType.getFromData(data, pos);
        this.framePerSecond = (float) data.getDoubleAtIndex(pos);
    }

    public FrameGroup setIsStaticTextureImage(boolean isStatic) {
        for (Frame frame : frames) {
            frame.textureImage.isStatic = isStatic;
        }
        return this;
    }

    public Frame frameAtIndex(int index) {
        return frames.objectAtIndex(index);
    }

    public Frame frameAtFloatIndex(float floatIndex) {
        // floatIndex must be at least 0 and below 1; for example, 10 frames at 0.35 give index 3.
        return frames.objectAtIndex((int) M.truncf(frames.count() * floatIndex));
    }

    public int frameIndexAtIteration(float iteration) {
        // Wraps around with the modulo. For example, at 12 fps and iteration 1.5, truncating 18
        // gives 18 % 10 = frame 8 of 10.
        return (int) (M.truncf(framePerSecond * iteration)) % frames.count();
    }

    public float length() {
        // Uses the same time unit as iteration; 10 frames at 12 fps last about 0.833.
        return frames.count() / framePerSecond;
    }

    public int indexOfFrame(Frame aFrame) {
        return frames.indexOfObject(aFrame);
    }

    public int randomFrameIndex() {
        return F.arc4random() % frames.count();
    }

    public Frame randomFrame() {
        return frames.objectAtIndex(F.arc4random() % frames.count());
    }

    public Frame frameFromData(NSData data, IntRef pos) {
        Frame result = null;
        int idx = data.getInt(pos);
        // -1 in the data means no frame, and null is returned.
        if (idx != -1) {
            result = frames.objectAtIndex(idx);
        }
        return result;
    }

    public NSArray<Frame> allFrames() {
        return new NSArray<Frame>(frames);
    }

    public void drawFrameAtIndex(int aIndex) {
        frames.objectAtIndex(aIndex).draw();
    }

    public void drawFramesAtIndex(int aIndex1, int aIndex2) {
        frames.objectAtIndex(aIndex1).draw();
        // A negative second index draws only the first frame.
        if (aIndex2 >= 0) {
            frames.objectAtIndex(aIndex2).draw();
        }
    }
}
