/*
 * Tracks the playback position inside one FrameGroup. iteration holds a fractional frame position,
 * and currentFrameIndex and currentFrame are set from it. The iterate methods advance iteration
 * according to the group's FrameGroupType. They return true when the animation wrapped or could
 * not advance, and false while it is still mid-pass. saveToData and loadFromData persist only
 * iteration and the index, so the group has to be set first, for example by the data constructor
 * that resolves it through the owning Texture.
 */
package com.evvitro.games.lib.texture;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.Util;

public class FrameGroupInst {
    /**
     * Fractional frame position; its integer part picks the frame shown after each step, and for
     * fgtAnimationOnce it stops at frames.count() - 1.
     */
    public float iteration;
    public FrameGroup frameGroup;
    public int currentFrameIndex;
    public Frame currentFrame;
    
    /**
     * Reads a reference to one of the texture's frame groups from data, advancing index, then
     * starts playback on it.
     */
    public FrameGroupInst(final NSData data, final IntRef index, final Texture texture) {
        setFrameGroup(texture.frameGroups.objectAtIndexFromData(data, index));
    }
    
    public FrameGroupInst(final FrameGroup aFrameGroup) {
        setFrameGroup(aFrameGroup);
    }
    
    /**
     * Does nothing when the group is unchanged, so reassigning the current group keeps its
     * progress. Random and random-start groups open on a random frame. Only random-start also
     * moves iteration there, so its animation continues from that frame, while fgtRandom keeps
     * iteration at 0.
     */
    public void setFrameGroup(final FrameGroup aFrameGroup) {
        if (aFrameGroup != frameGroup) {
            frameGroup = aFrameGroup;
            int frameIndex;
            if ((frameGroup.type == Texture.FrameGroupType.fgtRandom) || (frameGroup.type == Texture.FrameGroupType.fgtAnimationRandomStart)) {
                frameIndex = F.arc4random() % frameGroup.frames.count();
            } else {
                frameIndex = 0;
            }
            iteration = (frameGroup.type == Texture.FrameGroupType.fgtAnimationRandomStart) ? frameIndex : 0;
            currentFrameIndex = frameIndex;
            currentFrame = frameGroup.frames.get(frameIndex);
        }
    }
    
    /**
     * The requested index is passed through Util.ensureRange with 0 and count - 1 as limits before
     * currentFrame is looked up.
     */
    public void setCurrentFrameIndex(final int aCurrentFrameIndex) {
        currentFrameIndex = Util.ensureRange(aCurrentFrameIndex, 0, frameGroup.frames.count() - 1);
        currentFrame = frameGroup.frames.get(currentFrameIndex);
    }
    
    /**
     * Unlike the one-argument overload, this always resets the position. Random types get
     * Util.randomFloat scaled by the frame count. Other types take relativeProgress as a fraction
     * of one pass, wrapped by fmodf: with 8 frames, 0.3 gives 2.4 and frame 2, and 1.25 gives 10,
     * which wraps to 2.
     */
    public void setFrameGroup(final FrameGroup aFrameGroup, final float relativeProgress) {
        frameGroup = aFrameGroup;
        iteration = ((frameGroup.type == Texture.FrameGroupType.fgtRandom) || (frameGroup.type == Texture.FrameGroupType.fgtAnimationRandomStart)) ? Util.randomFloat() * frameGroup.frames.count() : M.fmodf(frameGroup.frames.count() * relativeProgress, frameGroup.frames.count());
        setCurrentFrameIndex((int)iteration);
    }
    
    public void incCurrentFrameIndex(final int delta) {
        // Java's % keeps the sign of the dividend, so stepping back can leave a negative
        // remainder: with 5 frames, index 1 and delta -3, this gives -2, which the next line turns
        // into 3.
        final int i = (currentFrameIndex + delta) % frameGroup.frames.count();
        // wrap around to the end only when stepping back past the first frame
        setCurrentFrameIndex(i + ((i < 0) ? frameGroup.frames.count() : 0));
    }
    
    /**
     * Duration of one pass through every frame at framePerSecond.
     */
    public float length() {
        return frameGroup.frames.count() / frameGroup.framePerSecond;
    }
    
    public float progress() {
        // Once-only groups divide by count - 1 so the last frame reads as 1.0, while looping
        // groups divide by count because they wrap before reaching it; with 5 frames at iteration
        // 4 the results are 1.0 and 0.8.
        return (frameGroup.type != Texture.FrameGroupType.fgtAnimationOnce) ? (iteration / frameGroup.frames.count()) : (iteration / (frameGroup.frames.count() - 1));
    }
    
    public float timeLeft() {
        return (frameGroup.frames.count() - iteration) / frameGroup.framePerSecond;
    }
    
    /**
     * Steps exactly one frame. Manual and random groups, and once-only groups already on their
     * last frame, are left alone and report true. Looping groups wrap with fmodf and report true
     * on the step that wraps.
     */
    public boolean iterateByFrame() {
        boolean result = true;
        if ((frameGroup.type == Texture.FrameGroupType.fgtAnimation) || (frameGroup.type == Texture.FrameGroupType.fgtAnimationRandomStart) || ((frameGroup.type == Texture.FrameGroupType.fgtAnimationOnce) && (iteration < frameGroup.frames.count() - 1))) {
            iteration += 1.0F;
            if (iteration >= frameGroup.frames.count()) {
                iteration = M.fmodf(iteration, frameGroup.frames.count());
            } else {
                result = false;
            }
            setCurrentFrameIndex((int)iteration);
        }
        return result;
    }
    
    /**
     * Also moves one whole frame per call; a once-only group steps forward and reports false until
     * it reaches count - 1.
     */
    public boolean iterateByDelta(final double delta, final int offset, final int lessFrameCount) {
        boolean result = true;
        if ((frameGroup.type == Texture.FrameGroupType.fgtAnimation) || (frameGroup.type == Texture.FrameGroupType.fgtAnimationRandomStart) || ((frameGroup.type == Texture.FrameGroupType.fgtAnimationOnce) && (iteration < frameGroup.frames.count() - 1))) {
            if (frameGroup.type != Texture.FrameGroupType.fgtAnimationOnce) {
                iteration += 1.0F;
                if (iteration >= frameGroup.frames.count()) {
                    iteration = M.fmodf(iteration, frameGroup.frames.count());
                } else {
                    result = false;
                }
            } else if (iteration < frameGroup.frames.count() - 1) {
                iteration += 1.0F;
                result = false;
            }
            setCurrentFrameIndex((int)iteration);
        }
        return result;
    }
    
    /**
     * Advances by framePerSecond * delta, treating the last lessFrameCount frames as outside the
     * loop, then shows iteration + offset. Example with 10 frames, lessFrameCount 2, 10 fps and
     * delta 0.25 at iteration 7: 9.5 reaches 8 and wraps to 1.5, so the call returns true and
     * shows frame 1 + offset.
     */
    public boolean iterateByDelta(final float delta, final int offset, final int lessFrameCount) {
        boolean result = true;
        if ((frameGroup.type == Texture.FrameGroupType.fgtAnimation) || (frameGroup.type == Texture.FrameGroupType.fgtAnimationRandomStart) || ((frameGroup.type == Texture.FrameGroupType.fgtAnimationOnce) && (iteration < frameGroup.frames.count() - lessFrameCount - 1))) {
            if (frameGroup.type != Texture.FrameGroupType.fgtAnimationOnce) {
                iteration += frameGroup.framePerSecond * delta;
                if (iteration >= frameGroup.frames.count() - lessFrameCount) {
                    iteration = M.fmodf(iteration, frameGroup.frames.count() - lessFrameCount);
                } else {
                    result = false;
                }
            } else if (iteration < frameGroup.frames.count() - lessFrameCount - 1) {
                // Clamps at the last playable frame instead of wrapping; reaching it returns true,
                // and later calls fail the outer test and change nothing.
                iteration = M.MIN(iteration + frameGroup.framePerSecond * delta, frameGroup.frames.count() - lessFrameCount - 1);
                if (iteration < frameGroup.frames.count() - lessFrameCount - 1) {
                    result = false;
                }
            }
            setCurrentFrameIndex((int)iteration + offset);
        }
        return result;
    }
    
    /**
     * Same stepping as the offset overload, with no offset and no excluded frames. Once-only
     * example with 10 frames at iteration 8.5, 10 fps and delta 0.2: min(10.5, 9) = 9, so it
     * returns true and stays on frame 9.
     */
    public boolean iterateByDelta(final float delta) {
        boolean result = true;
        if ((frameGroup.type == Texture.FrameGroupType.fgtAnimation) || (frameGroup.type == Texture.FrameGroupType.fgtAnimationRandomStart) || ((frameGroup.type == Texture.FrameGroupType.fgtAnimationOnce) && (iteration < frameGroup.frames.count() - 1))) {
            if (frameGroup.type != Texture.FrameGroupType.fgtAnimationOnce) {
                iteration += frameGroup.framePerSecond * delta;
                if (iteration >= frameGroup.frames.count()) {
                    iteration = M.fmodf(iteration, frameGroup.frames.count());
                } else {
                    result = false;
                }
            } else if (iteration < frameGroup.frames.count() - 1) {
                iteration = M.MIN(iteration + frameGroup.framePerSecond * delta, frameGroup.frames.count() - 1);
                if (iteration < frameGroup.frames.count() - 1) {
                    result = false;
                }
            }
            setCurrentFrameIndex((int)iteration);
        }
        return result;
    }
    
    /**
     * Reads the float and then the int, in the order saveToData writes them; frameGroup must
     * already be set because the index is looked up in its frames.
     */
    public void loadFromData(final NSData data, final IntRef index) {
        iteration = data.getFloatAtIndex(index);
        currentFrameIndex = data.getIntAtIndex(index);
        currentFrame = frameGroup.frames.get(currentFrameIndex);
    }
    
    public void saveToData(final NSMutableData data) {
        data.appendBytes(iteration);
        data.appendBytes(currentFrameIndex);
    }
    
    public static FrameGroupInst initFromFrameGroup(final FrameGroup frameGroup) {
        return new FrameGroupInst(frameGroup);
    }
}
