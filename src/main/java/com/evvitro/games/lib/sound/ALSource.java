/*
 * Emulates a playable sound source on the shared AL.mSoundPool with a small state machine in which
 * AL_LOOPING means playing. play, pause, resume and stop change state at once on the caller's
 * thread and post the pool call to the UI thread, where the posted call reads state again. update,
 * called with elapsed real time, ends a non-looping sound once its buffer's duration has passed.
 * Volume, pitch and looping are cached and sent to the pool only on change and only while playing
 * or paused.
 */
package com.evvitro.games.lib.sound;

import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.core.ZRunnable;

public class ALSource {
    private int buffer;
    private int looping;
    private float volume;
    private float pitch;
    private long playtime = 0;
    private long duration = 0;
    private int stream;
    /**
     * The dirty flags force the next setter call through even when the value is unchanged;
     * setBuffer raises all three.
     */
    private boolean loopingDirty = true;
    private boolean volumeDirty = true;
    private boolean pitchDirty = true;
    private AL.ALenum state = AL.ALenum.AL_NONE;

    private ZRunnable playCall = new ZRunnable() {
        @Override
        public void run() {
            // Re-checked on the UI thread, so a pause or stop issued after play() but before this
            // runs cancels the start.
            if (state == AL.ALenum.AL_LOOPING)
            {
                // Looping 1 asks for endless repeats (-1), anything else for one pass (0).
                stream = AL.mSoundPool.play(AL.soundId(buffer), volume, volume, 1, looping == 1 ? -1 : 0, pitch);
            }
        }
    };

    private ZRunnable stopCall = new ZRunnable() {
        @Override
        public void run() {
            AL.mSoundPool.stop(stream);
            stream = 0;
            playtime = 0;
        }
    };
    private ZRunnable pauseCall = new ZRunnable() {
        @Override
        public void run() {
            AL.mSoundPool.pause(stream);
        }
    };
    private ZRunnable resumeCall = new ZRunnable() {
        @Override
        public void run() {
            if (state == AL.ALenum.AL_LOOPING)
            {
                // A rewound source has no stream left, so it starts from the beginning.
                if (stream > 0)
                {
                    AL.mSoundPool.resume(stream);
                }
                else
                {
                    playCall.run();
                }
            }
        }
    };

    public void play()
    {
        // Paused resumes, no stream or a stopped one starts one, and a live stream makes this a
        // no-op.
        if (state == AL.ALenum.AL_PAUSED)
        {
            resume();
        }
        else if (stream <= 0 || state == AL.ALenum.AL_STOPPED)
        {
            playCall.setParam(this);
            state = AL.ALenum.AL_LOOPING;
            STMainActivity.instance.runOnUiThread(playCall);
        }
    }

    public void stop()
    {
        state = AL.ALenum.AL_STOPPED;
        stopCall.setParam(this);
        STMainActivity.instance.runOnUiThread(stopCall);
    }

    public void pause()
    {
        state = AL.ALenum.AL_PAUSED;
        pauseCall.setParam(this);
        STMainActivity.instance.runOnUiThread(pauseCall);
    }

    public void resume()
    {
        state = AL.ALenum.AL_LOOPING;
        resumeCall.setParam(this);
        STMainActivity.instance.runOnUiThread(resumeCall);
    }

    public void setBuffer(int buffer)
    {
        this.buffer = buffer;
        volumeDirty = true;
        pitchDirty = true;
        loopingDirty = true;
        if (this.buffer != -1){
            // The buffer must be a valid index into AL.buffers; -1 means none and gives zero
            // duration, so a non-looping sound stops at the first update.
            this.duration = AL.buffers[this.buffer].duration;
        }
        else{
            this.duration = 0;
        }
    }
    public void setLooping(int looping)
    {
        if (loopingDirty || this.looping != looping)
        {
            this.looping = looping;
            loopingDirty = false;
            if (state == AL.ALenum.AL_LOOPING || state == AL.ALenum.AL_PAUSED)
            {
                AL.mSoundPool.setLoop(stream, this.looping != 0 ? -1 : 0);
            }
        }
    }
    public float getVolume()
    {
        return volume;
    }
    public void setVolume(float volume)
    {
        if (volumeDirty || this.volume != volume)
        {
            this.volume = volume;
            volumeDirty = false;
            if (state == AL.ALenum.AL_LOOPING || state == AL.ALenum.AL_PAUSED)
            {
                AL.mSoundPool.setVolume(stream, this.volume, this.volume);
            }
        }
    }

    public float getPitch()
    {
        return pitch;
    }
    public void setPitch(float pitch)
    {
        if (pitchDirty || this.pitch != pitch)
        {
            this.pitch = pitch;
            pitchDirty = false;
            if (state == AL.ALenum.AL_LOOPING || state == AL.ALenum.AL_PAUSED)
            {
                AL.mSoundPool.setRate(stream, this.pitch);
            }
        }
    }

    public AL.ALenum getState()
    {
        return state;
    }

    /**
     * Example: with a 5000 ms duration and 16 ms frames, the stream stops on the 313th update.
     * Paused time is not counted, so playtime continues where it left off.
     */
    public void update(long realDeltaMillis)
    {
        if (state == AL.ALenum.AL_LOOPING)
        {
            playtime += realDeltaMillis;
            if (looping == 0 && playtime >= duration)
            {
                AL.mSoundPool.stop(stream);
                stream = 0;
                state = AL.ALenum.AL_STOPPED;
                playtime = 0;
            }
        }
    }
    public void rewind()
    {
        AL.mSoundPool.stop(stream);
        stream = 0;
        if (state == AL.ALenum.AL_LOOPING)
        {
            play();
        }
        else
        {
            // With no stream left, play() then pause() ends PAUSED with no stream, because the
            // posted start then sees PAUSED and does nothing; the next play() starts from the
            // beginning.
            play();
            pause();
        }
        playtime = 0;
    }
}
