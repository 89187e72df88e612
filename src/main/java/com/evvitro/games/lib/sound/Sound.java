/*
 * Describes one sound asset read from packed data, and manages its shared audio buffer and the
 * creation of playback instances. initFromData fills the fields from a stream, forceLoad takes a
 * reference-counted SoundBuffer from the SoundController singleton, and newInstanceWithPlayType
 * builds a SoundInst that plays from that buffer; unload hands the reference back. Sounds flagged
 * for background playback never take a buffer, because their instances route playback through
 * AVSoundController instead. The nested play type decides whether an instance loops and whether it
 * is dropped once its source finishes.
 */
package com.evvitro.games.lib.sound;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSString;

public class Sound {

    /**
     * Codes are single bits (1, 2, 4) and ptAll is 7, the three bits together, so the byte values
     * can be combined as flags even though the enum itself can only hold one of these four values.
     */
    public static enum SoundPlayType {
        ptAutoRelease((byte) 0x0001),
        ptManual((byte) 0x0002),
        ptContinuous((byte) 0x0004),
        ptAll((byte) 0x0007);

        public final byte value;

        public byte getValue() {
            return value;
        }

        SoundPlayType(int newValue) {
            this.value = (byte) newValue;
        }

        /**
         * Reads one byte-typed value at position (the byte type of ptAutoRelease's value selects
         * the read) and maps it through getItem, so an unknown code becomes ptAutoRelease.
         */
        public static SoundPlayType getFromData(NSData aData, IntRef position) {
            return getItem(aData.getBytes(ptAutoRelease.getValue(), position));
        }

        public static SoundPlayType getFromData(NSData aData, IntRef position, IntRef size) {
            return getItem(aData.getBytes(ptAutoRelease.getValue(), position, F.sizeof(ptAutoRelease.getValue()), size));
        }

        /**
         * Arithmetic is on the raw codes and the result goes through getItem, so a sum that is not
         * one of the four codes falls back to ptAutoRelease: ptAutoRelease.add(ptManual) gives 3,
         * which yields ptAutoRelease, and ptAll.sub(ptContinuous) gives 3 as well.
         */
        public SoundPlayType sub(SoundPlayType b) {
            return sub(b.getValue());
        }

        public SoundPlayType add(SoundPlayType b) {
            return add(b.getValue());
        }

        public SoundPlayType sub(int b) {
            return getItem(getValue() - b);
        }

        public SoundPlayType add(int b) {
            return getItem(getValue() + b);
        }

        /**
         * Any index other than 1, 2, 4 or 7, including 0, yields ptAutoRelease rather than null.
         */
        public static SoundPlayType getItem(int index) {
            SoundPlayType result;
            switch (index) {
                case 1:
                    result = ptAutoRelease;
                    break;
                case 2:
                    result = ptManual;
                    break;
                case 4:
                    result = ptContinuous;
                    break;
                case 7:
                    result = ptAll;
                    break;
                default:
                    result = ptAutoRelease;
                    break;
            }
            return result;
        }
    };

    public static final int MAX_SOUND_SOURCES = 32;

    public String fileName;
    public String name;
    public int groupIndex;
    public float volume;
    public int overriddenBySound;
    public int overriddenBySoundGroup;
    public int priority;
    public float overlapTime;
    public SoundBuffer soundBuffer;
    public double lastPlayTime;
    public boolean needsPlaying;
    public SoundInstHandler needsPlayingInHandler;
    public boolean backgroundPlayback;

    /**
     * Each read advances position, so the order of these reads is the record layout: name, file
     * name relative to basePath, group, volume, the two override fields, priority, overlap time,
     * then the background flag. The buffer is left null so loading waits for forceLoad.
     */
    public Sound initFromData(NSData aData, IntRef position, NSString basePath) {
        this.name = aData.getStringAtIndex(position);
        this.fileName = basePath.stringByAppendingString(aData.getStringAtIndex(position)).value;
        this.soundBuffer = null;

        this.groupIndex = aData.getBytes(this.groupIndex, position);
        this.volume = aData.getBytes(this.volume, position);

        this.overriddenBySound = aData.getBytes(this.overriddenBySound, position);
        this.overriddenBySoundGroup = aData.getBytes(this.overriddenBySoundGroup, position);

        this.priority = aData.getBytes(this.priority, position);
        this.overlapTime = aData.getBytes(this.overlapTime, position);
        this.backgroundPlayback = aData.getBytes(this.backgroundPlayback, position);

        return this;
    }

    public void dealloc() {
        unload();
    }

    public void setNeedsPlaying(boolean aNeedsPlaying) {
        this.needsPlaying = aNeedsPlaying;
        this.needsPlayingInHandler = null;
    }

    /**
     * Keeps the flag and the handler consistent: a null handler clears needsPlaying, while
     * setNeedsPlaying always drops any handler.
     */
    public void setNeedsPlayingInHandler(SoundInstHandler aNeedsPlayingInHandler) {
        this.needsPlayingInHandler = aNeedsPlayingInHandler;
        this.needsPlaying = (needsPlayingInHandler != null);
    }

    /**
     * Fetches the buffer at most once while one is held; each fetch counts as one reference in
     * SoundController. Background sounds skip this because their instances never bind an OpenAL
     * buffer.
     */
    public void forceLoad() {
        if ((this.soundBuffer == null) && (!this.backgroundPlayback)) {
            this.soundBuffer = SoundController.sharedSoundController().getSoundBuffer(this.fileName);
        }
    }

    /**
     * Gives the reference back and nulls the field so a later forceLoad fetches, and counts,
     * again.
     */
    public void unload() {
        if (this.soundBuffer != null) {
            SoundController.sharedSoundController().releaseSoundBuffer(this.soundBuffer);
            this.soundBuffer = null;
        }
    }

    /**
     * Orders sounds by ascending priority.
     */
    public F.NSComparisonResult priorityCompare(Sound otherSound) {
        return (this.priority < otherSound.priority) ? F.NSComparisonResult.NSOrderedAscending : ((this.priority > otherSound.priority) ? F.NSComparisonResult.NSOrderedDescending : F.NSComparisonResult.NSOrderedSame);
    }

    public SoundInst newInstanceWithPlayType(Sound.SoundPlayType aPlayType, float aVolume, float aPitch) {
        // The buffer must exist before the instance is built, because SoundInst.reserveSource
        // binds soundBuffer.bufferId to its source.
        forceLoad();
        return new SoundInst().initWithSound(this, aPlayType, aVolume, aPitch);
    }
}
