/*
 * Wraps one OpenAL buffer holding decoded PCM data, shared by every Sound that names the same file
 * and counted through refCount by SoundController. init creates the buffer id and must run before
 * bindDataBuffer uploads the data; dealloc deletes both.
 */
package com.evvitro.games.lib.sound;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.F;

public class SoundBuffer {
    public String pcmDataBuffer;
    public int pcmDataBufferSize;
    public int sampleRate;

    public int bufferId;
    public int refCount;
    public AL.ALenum openALFormat = AL.ALenum.getItem(0);

    protected SoundBuffer() {
    }

    public SoundBuffer init() {
        this.pcmDataBuffer = null;

        int[] bufferIdHolder = new int[1];
        AL.alGenBuffers(1, bufferIdHolder);
        bufferId = bufferIdHolder[0];
        // Starts at 1 because getSoundBuffer creates the buffer on behalf of the caller that asked
        // for it; later requests for the same file increment it.
        refCount = 1;

        return this;
    }

    public void dealloc() {
        if (AL.alIsBuffer(this.bufferId)) {
            int[] bufferIdHolder = new int[] {this.bufferId};
            AL.alDeleteBuffers(1, bufferIdHolder);
        }
        if (this.pcmDataBuffer != null) {
            F.free(this.pcmDataBuffer);
        }
    }

    public void bindDataBuffer(String aPcmDataBuffer, AL.ALenum aOpenALFormat, IntRef aPCMDataBufferSize, IntRef aSampleRate) {
        // The PCM data stays referenced here for the buffer's whole life and is released only in
        // dealloc.
        this.pcmDataBuffer = aPcmDataBuffer;
        this.openALFormat = aOpenALFormat;
        this.pcmDataBufferSize = aPCMDataBufferSize.value;
        this.sampleRate = aSampleRate.value;

        AL.alBufferDataStatic(SoundController.sharedSoundController().device, bufferId, openALFormat, this.pcmDataBuffer, pcmDataBufferSize, sampleRate);
    }
}
