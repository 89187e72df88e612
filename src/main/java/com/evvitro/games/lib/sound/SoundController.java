/*
 * Runs the single OpenAL sound system: a fixed pool of 32 sources, a file-name cache of
 * reference-counted SoundBuffers, and the registry of SoundInst objects that currently or recently
 * held a source. Sources move from availableSources to inUseSources through reserveSource and back
 * through recycleSource; playingSources tracks the ones that have been started so their state can
 * be polled. Instances reserve and play sources through this class, and iterateByDelta, called
 * each frame, advances their fades, frees sources whose playback has stopped and drops finished
 * auto-release instances, telling each registered SoundInstHandler which ones went away.
 */
package com.evvitro.games.lib.sound;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableDictionary;
import com.evvitro.games.lib.interop.NSMutableSet;
import com.evvitro.games.lib.interop.NSNotification;
import com.evvitro.games.lib.interop.NSNumber;
import com.evvitro.games.lib.interop.NSURL;
import com.evvitro.games.lib.interop.ObjectRef;
import com.evvitro.games.lib.interop.dispatch_once_t;

public class SoundController {
    /**
     * Guards one-time construction of the shared instance returned by sharedSoundController.
     */
    static dispatch_once_t onceToken = new dispatch_once_t();
    static SoundController soundController = null;

    public ALCdevice device;
    public ALCcontext context;

    public int[] allSources;

    public NSMutableDictionary<String, SoundBuffer> sounds;
    public NSMutableSet<NSNumber> availableSources;
    public NSMutableSet<NSNumber> inUseSources;
    public NSMutableSet<NSNumber> playingSources;
    /**
     * Keyed by source number; reserveSource overwrites the entry, so each key maps to the instance
     * that last reserved that source.
     */
    public NSMutableDictionary<NSNumber, SoundInst> soundInsts;

    public NSMutableArray<SoundInstHandler> soundInstHandlers;

    public boolean isSoundOn;
    public float soundVolume;

    public boolean inInterruption;

    final static private int MAX_SOUND_SOURCES = 32;

    public static SoundController sharedSoundController() {
        F.dispatch_once(onceToken,
                new ExtendedRunnable<Object>() {
                    @Override
                    public void callback() {
                        soundController = new SoundController().init();
                    }
                });
        return soundController;
    }

    public SoundController init() {
        AL.init();

        this.sounds = new NSMutableDictionary<String, SoundBuffer>();

        this.allSources = new int[MAX_SOUND_SOURCES];
        this.availableSources = new NSMutableSet<NSNumber>(MAX_SOUND_SOURCES);
        this.inUseSources = new NSMutableSet<NSNumber>(MAX_SOUND_SOURCES);
        this.playingSources = new NSMutableSet<NSNumber>(MAX_SOUND_SOURCES);

        // All sources are created up front; every id starts as available, so at most 32 sounds can
        // hold a source at once.
        AL.alGenSources(MAX_SOUND_SOURCES, this.allSources);
        for (int i = 0; i < MAX_SOUND_SOURCES; i++) {
            this.availableSources.addObject(NSNumber.numberWithUnsignedInt(allSources[i]));
        }

        this.soundInsts = new NSMutableDictionary<NSNumber, SoundInst>();
        this.soundInstHandlers = new NSMutableArray<SoundInstHandler>();

        this.isSoundOn = true;
        this.soundVolume = 1.0f;

        return this;
    }

    public void dealloc() {
        AL.alDeleteSources(MAX_SOUND_SOURCES, this.allSources);
        F.free(this.allSources);

        if (context != null) {
            AL.alcDestroyContext(context);
        }
    }

    public void handleAudioSessionInterruption(NSNotification note) {
    }

    public int inUseSourceCount() {
        return this.inUseSources.count();
    }

    public int playingSourceCount() {
        return this.playingSources.count();
    }

    public SoundBuffer getSoundBuffer(String fileName) {
        // Cache hit: the same SoundBuffer is shared by every caller for this file name, and each
        // call counts one reference.
        SoundBuffer bufferData = this.sounds.get(fileName);
        if (bufferData != null) {
            // Increment reference count
            bufferData.refCount++;
        } else {
            AL.ALenum format = AL.ALenum.getItem(0);
            IntRef size = new IntRef();
            IntRef freq = new IntRef();

            NSURL fileUrl = NSURL.initFileURLWithPath(fileName);
            String pcmData = AL.getOpenALAudioData(fileUrl, format, size, freq);

            bufferData = new SoundBuffer().init();
            // The buffer is cached before the data is bound, so the entry for this file exists
            // even while bindDataBuffer runs.
            this.sounds.setObject(bufferData, fileName);
            bufferData.bindDataBuffer(pcmData, format, size, freq);
        }

        return bufferData;
    }

    public void releaseSoundBuffer(SoundBuffer soundBuffer) {
        // Clamped at 0, so extra releases cannot go negative. The buffer stays cached and its
        // OpenAL buffer alive until freeNotUsed runs.
        soundBuffer.refCount = M.MAX((soundBuffer.refCount - 1), 0);
    }

    /**
     * Keys are collected during the scan and removed afterwards, so the dictionary is not changed
     * while its key set is being iterated. Only buffers with no remaining references are deleted.
     */
    public void freeNotUsed() {
        NSMutableArray<String> keys = new NSMutableArray<String>();
        for (String key : this.sounds.keySet()) {
            SoundBuffer bufferData = this.sounds.get(key);
            if (bufferData.refCount == 0) {
                keys.addObject(key);
                bufferData.dealloc();
            }
        }
        this.sounds.removeObjectsForKeys(keys);
    }

    public boolean reserveSource(IntRef aSourceId, SoundInst soundInst) {
        // All 32 sources are taken; the caller keeps no source and its playSound returns false.
        if (this.availableSources.count() == 0) {
            return false;
        }
        NSNumber sourceNum = this.availableSources.anyObject();
        this.inUseSources.addObject(sourceNum);
        this.availableSources.removeObject(sourceNum);
        aSourceId.value = sourceNum.unsignedIntValue();
        this.soundInsts.setObject(soundInst, sourceNum);
        return true;
    }

    /**
     * Only acts on ids that are in use, so recycling the same id twice, as stopSource and
     * iterateByDelta can both do, has no further effect. Clearing hasSourceId makes the owning
     * instance reserve a new source before it plays again.
     */
    public void recycleSource(int aSourceId) {
        NSNumber sourceNum = NSNumber.numberWithUnsignedInt(aSourceId);
        if (this.inUseSources.containsObject(sourceNum)) {
            this.soundInsts.get(sourceNum).hasSourceId = false;
            this.availableSources.addObject(sourceNum);
            this.inUseSources.removeObject(sourceNum);
        }
    }

    /**
     * Only sources started through playSource or playSources are queried. Any state other than
     * AL_STOPPED counts, so a paused source reports as playing. The static sourceState holder is
     * shared with isSourcePaused and reset before each query.
     */
    public boolean isSourcePlaying(int sourceId) {
        boolean result = false;
        if (this.playingSources.containsObject(NSNumber.numberWithUnsignedInt(sourceId))) {
            sourceState.value = null;
            AL.alGetSourcei(sourceId, AL.ALenum.AL_SOURCE_STATE, sourceState);
            if (sourceState.value != AL.ALenum.AL_STOPPED) {
                result = true;
            }
        }
        return result;
    }

    public boolean isSourcePaused(int sourceId) {
        boolean result = false;
        if (this.playingSources.containsObject(NSNumber.numberWithUnsignedInt(sourceId))) {
            sourceState.value = null;
            AL.alGetSourcei(sourceId, AL.ALenum.AL_SOURCE_STATE, sourceState);
            if (sourceState.value == AL.ALenum.AL_PAUSED) {
                result = true;
            }
        }
        return result;
    }

    /**
     * With sound switched off nothing plays and false is returned. A source already in
     * playingSources is rewound first, so playing it again restarts from the beginning.
     */
    public boolean playSource(int sourceId) {
        if (!this.isSoundOn) {
            return false;
        }
        if (!this.playingSources.containsObject(NSNumber.numberWithUnsignedInt(sourceId))) {
            this.playingSources.addObject(NSNumber.numberWithUnsignedInt(sourceId));
        } else {
            AL.alSourceRewind(sourceId);
        }
        AL.alSourcePlay(sourceId);
        return true;
    }

    /**
     * Unlike playSource, already-playing sources are not rewound before the batch play.
     */
    public boolean playSources(int[] sourceIds, int sourceIdsCount) {
        if (!this.isSoundOn) {
            return false;
        }

        for (int j = 0; j < sourceIdsCount; j++) {
            if (!this.playingSources.containsObject(NSNumber.numberWithUnsignedInt(sourceIds[j]))) {
                this.playingSources.addObject(NSNumber.numberWithUnsignedInt(sourceIds[j]));
            }
        }

        AL.alSourcePlayv(sourceIdsCount, sourceIds);
        return true;
    }

    public void pauseSource(int sourceId) {
        AL.alSourcePause(sourceId);
    }

    public void resumeSource(int sourceId) {
        AL.alSourcePlay(sourceId);
    }

    /**
     * Detaching the buffer and recycling here hands the source straight back to the pool, rather
     * than waiting for iterateByDelta to notice the stop.
     */
    public void stopSource(int sourceId) {
        AL.alSourceStop(sourceId);
        AL.alSourcei(sourceId, AL.ALenum.AL_BUFFER, AL.ALenum.AL_NONE);
        this.playingSources.removeObject(NSNumber.numberWithUnsignedInt(sourceId));
        recycleSource(sourceId);
    }

    /**
     * Copies the playing ids into an array for the batch pause; playingSources is left unchanged
     * so resumeAllSources can restart the same set.
     */
    public void pauseAllSources() {
        int[] sourceIds = new int[this.playingSources.count()];
        int i = 0;
        for (NSNumber sourceNum : this.playingSources) {
            sourceIds[i++] = sourceNum.unsignedIntValue();
        }
        AL.alSourcePausev(i, sourceIds);
        F.free(sourceIds);
        AL.pauseAllSources();
    }

    /**
     * With sound off nothing is resumed, so setIsSoundOn(false) followed by a resume leaves
     * everything silent.
     */
    public void resumeAllSources() {
        if (this.isSoundOn) {
            int sourceIdsCount = 0;
            int[] sourceIds = new int[this.playingSources.count()];
            for (NSNumber sourceId : this.playingSources) {
                sourceIds[sourceIdsCount++] = sourceId.unsignedIntValue();
            }
            AL.alSourcePlayv(sourceIdsCount, sourceIds);
            F.free(sourceIds);
        }
    }

    /**
     * The ids stay in playingSources here; the next iterateByDelta sees them as AL_STOPPED,
     * detaches their buffers and recycles them.
     */
    public void stopAllSources() {
        int[] sourceIds = new int[this.playingSources.count()];
        int i = 0;
        for (NSNumber sourceNum : this.playingSources) {
            sourceIds[i++] = sourceNum.unsignedIntValue();
        }
        AL.alSourceStopv(i, sourceIds);
        F.free(sourceIds);
        AL.stopAllSources();
    }

    /**
     * Registered handlers are told in iterateByDelta which instances were removed.
     */
    public SoundInstHandler newSoundInstHandler() {
        return this.soundInstHandlers.addAndReturnObject(new SoundInstHandler().init());
    }

    public void removeSoundInstHandler(SoundInstHandler soundInstHandler) {
        this.soundInstHandlers.removeObject(soundInstHandler);
    }

    /**
     * Scratch lists reused every frame by iterateByDelta to avoid changing collections while they
     * are iterated.
     */
    NSMutableArray<NSNumber> stoppedSources = new NSMutableArray<NSNumber>();
    NSMutableArray<SoundInst> stoppedSoundInsts = new NSMutableArray<SoundInst>();

    /**
     * The order of steps matters: fades run first and may stop sources, then stopped sources are
     * detached and recycled, which clears hasSourceId on their instances. Update then reports
     * false for auto-release instances without a source. Example: an auto-release effect finishes,
     * its source reads AL_STOPPED, it is recycled, update returns false, and the instance is
     * removed from soundInsts and from every handler.
     */
    public void iterateByDelta(float delta) {
        for (SoundInst soundInst : this.soundInsts.allValues()) {
            soundInst.iterateByDelta(delta);
        }

        stoppedSources.clear();
        stoppedSoundInsts.clear();
        ObjectRef<AL.ALenum> sourceState = new ObjectRef<AL.ALenum>();
        for (NSNumber sourceNum : this.playingSources) {
            int sourceId = sourceNum.unsignedIntValue();
            AL.alGetSourcei(sourceId, AL.ALenum.AL_SOURCE_STATE, sourceState);
            if (sourceState.value == AL.ALenum.AL_STOPPED) {
                // Unqueue Buffers
                AL.alSourcei(sourceId, AL.ALenum.AL_BUFFER, AL.ALenum.AL_NONE);
                stoppedSources.addObject(sourceNum);
            }
        }
        for (NSNumber sourceNum : stoppedSources) {
            this.playingSources.removeObject(sourceNum);
            recycleSource(sourceNum.unsignedIntValue());
        }
        // stoppedSources is reused below to hold the keys of instances to drop.
        stoppedSources.removeAllObjects();

        for (NSNumber sourceNum : this.soundInsts.keySet()) {
            if (!this.soundInsts.get(sourceNum).update()) {
                stoppedSources.addObject(sourceNum);
                stoppedSoundInsts.addObject(this.soundInsts.get(sourceNum));
            }
        }
        for (SoundInstHandler soundInstHandler : this.soundInstHandlers) {
            soundInstHandler.removeStoppedSoundInsts(stoppedSoundInsts);
        }
        this.soundInsts.removeObjectsForKeys(stoppedSources);
    }

    public void setIsSoundOn(boolean anIsSoundOn) {
        // Turning sound off stops every started source; turning it back on restarts nothing.
        this.isSoundOn = anIsSoundOn;
        if (!this.isSoundOn) {
            stopAllSources();
        }
    }

    static ObjectRef<AL.ALenum> sourceState = new ObjectRef<AL.ALenum>();
}
