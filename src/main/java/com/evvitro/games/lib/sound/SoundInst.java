/*
 * Represents one playback of a Sound, either through a pooled OpenAL source reserved from
 * SoundController or, for background sounds, through AVSoundController. A source is reserved
 * lazily on the first playSound and taken back by the controller when playback stops, which clears
 * hasSourceId. The controller calls iterateByDelta each frame to advance fades, then update to
 * push the current gain and pitch and to decide whether the instance should be dropped. The
 * effective gain is the product of the controller volume, the sound's volume and this instance's
 * volume.
 */
package com.evvitro.games.lib.sound;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;

public class SoundInst {
    public Sound sound;
    public Sound.SoundPlayType playType = Sound.SoundPlayType.getItem(0);
    /**
     * Filled by SoundController.reserveSource; meaningful only while hasSourceId is true.
     */
    public IntRef sourceId;
    public boolean hasSourceId;

    public SoundController soundController;
    public AVSoundController avSoundController;

    public float volume;
    public float pitch;

    public float fadeIteration;
    public float delayIteration;
    public int fadeDirection;
    /**
     * Chooses what happens when a fade ends or starts: pause rather than stop at the end of a
     * fade-out, and resume rather than play for a fade-in.
     */
    public boolean fadePauseOrResume;

    public SoundInst initWithSound(Sound aSound, Sound.SoundPlayType aPlayType, float aVolume, float aPitch) {
        this.soundController = SoundController.sharedSoundController();
        this.avSoundController = AVSoundController.sharedSoundController();
        this.sound = aSound;
        this.playType = aPlayType;
        this.volume = aVolume;
        this.pitch = aPitch;
        this.sourceId = new IntRef();

        return this;
    }

    public void dealloc() {
        stopSound();
        // A background sound is cleared from AVSoundController only if this instance is its
        // current one, so it cannot cut off another instance's playback.
        if ((this.sound.backgroundPlayback) && (this.avSoundController.soundInst == this)) {
            this.avSoundController.play(null);
        }
    }

    public boolean isPlaying() {
        // For OpenAL playback a paused source also counts as playing, because isSourcePlaying
        // accepts any state other than AL_STOPPED.
        return this.sound.backgroundPlayback ? this.avSoundController.isPlaying() : (this.hasSourceId && this.soundController.isSourcePlaying(this.sourceId.value));
    }

    public void setIsPlaying(boolean isPlaying) {
        if (isPlaying() != isPlaying) {
            if (isPlaying) {
                playSound();
            } else {
                stopSound();
            }
        }
    }

    public boolean isPaused() {
        return this.sound.backgroundPlayback ? this.avSoundController.isPaused : (this.hasSourceId && this.soundController.isSourcePaused(this.sourceId.value));
    }

    /**
     * Pausing a sound that is not playing first starts it, so that a source exists to hold the
     * paused state.
     */
    public void setIsPaused(boolean isPaused) {
        if (isPaused() != isPaused) {
            if (isPaused) {
                if (!isPlaying()) {
                    playSound();
                }
                pauseSound();
            } else {
                resumeSound();
            }
        }
    }

    /**
     * Requires sound.soundBuffer to be loaded, which newInstanceWithPlayType ensures. Only
     * ptContinuous loops. Example gain: controller volume 1.0, sound volume 0.8 and instance
     * volume 0.5 give 0.4.
     */
    public boolean reserveSource() {
        if (this.sound.backgroundPlayback) {
            return false;
        } else if (this.soundController.reserveSource(this.sourceId, this)) {
            this.hasSourceId = true;
            AL.alSourcei(this.sourceId.value, AL.ALenum.AL_BUFFER, this.sound.soundBuffer.bufferId);
            AL.alSourcei(this.sourceId.value, AL.ALenum.AL_LOOPING, (playType == Sound.SoundPlayType.ptContinuous ? 1 : 0));
            AL.alSourcef(this.sourceId.value, AL.ALenum.AL_GAIN, this.soundController.soundVolume * this.sound.volume * this.volume);
            AL.alSourcef(this.sourceId.value, AL.ALenum.AL_PITCH, this.pitch);
            return true;
        } else {
            return false;
        }
    }

    public boolean playSound() {
        if (this.sound.backgroundPlayback) {
            return this.avSoundController.play(this);
        } else {
            // A source still held from an earlier play is reused, and playSource then rewinds it
            // instead of reserving a new one.
            if ((!this.hasSourceId) && (!reserveSource())) {
                return false;
            } else {
                if (soundController.playSource(this.sourceId.value)) {
                    return true;
                }
                return false;
            }
        }
    }

    public void pauseSound() {
        if (isPlaying()) {
            if (this.sound.backgroundPlayback) {
                this.avSoundController.pause();
            } else {
                if (this.hasSourceId) {
                    this.soundController.pauseSource(this.sourceId.value);
                }
            }
        }
    }

    public void resumeSound() {
        // isPaused already requires hasSourceId on the OpenAL path, so sourceId is valid when
        // resumeSource is called.
        if (isPaused()) {
            if (this.sound.backgroundPlayback) {
                this.avSoundController.resume();
            } else {
                this.soundController.resumeSource(this.sourceId.value);
            }
        }
    }

    public void stopSound() {
        if (this.sound.backgroundPlayback) {
            // Only the instance currently owned by AVSoundController may stop background playback.
            if (this.avSoundController.soundInst == this) {
                this.avSoundController.stop();
            }
        } else {
            if (this.hasSourceId) {
                this.soundController.stopSource(this.sourceId.value);
            }
        }
    }

    public void fadeInOver(float aFadeIteration, float aDelayIteration, boolean resume) {
        // A resume fade only proceeds while the sound is paused. Negative times are clamped to 0;
        // with both times 0 the volume jumps straight to full.
        if ((!resume) || (isPaused())) {
            float xFadeIteration = M.MAX(aFadeIteration, 0.0f);
            float xDelayIteration = M.MAX(aDelayIteration, 0.0f);
            if ((xFadeIteration > 0.0f) || (xDelayIteration > 0.0f)) {
                // If a fade-in is already under way with time left, the shorter of the old and new
                // times is kept: 1.5 left and a new request for 3.0 keeps 1.5.
                this.fadeIteration = (((this.fadeDirection == 1) && (this.fadeIteration > 0.0f)) ? M.MIN(this.fadeIteration, xFadeIteration) : xFadeIteration);
                this.delayIteration = (((this.fadeDirection == 1) && (this.delayIteration > 0.0f)) ? M.MIN(this.delayIteration, xDelayIteration) : xDelayIteration);

                this.fadeDirection = 1;
                this.fadePauseOrResume = resume;
            } else {
                this.volume = 1.0f;
            }
            // Without a delay playback starts or resumes now and iterateByDelta raises the volume;
            // with a delay a playing sound is paused first.
            if (xDelayIteration == 0.0f) {
                if (resume) {
                    resumeSound();
                } else {
                    playSound();
                }
            } else {
                if (isPlaying()) {
                    pauseSound();
                }
            }
        }
    }

    public void fadeOutOver(float aFadeIteration, float aDelayIteration, boolean pause) {
        float xFadeIteration = M.MAX(aFadeIteration, 0.0f);
        float xDelayIteration = M.MAX(aDelayIteration, 0.0f);
        if ((xFadeIteration > 0.0f) || (xDelayIteration > 0.0f)) {
            // Same merge rule as fadeInOver, applied only when a fade-out is already running.
            this.fadeIteration = (((this.fadeDirection == -1) && (this.fadeIteration > 0.0f)) ? M.MIN(this.fadeIteration, xFadeIteration) : xFadeIteration);
            this.delayIteration = (((this.fadeDirection == -1) && (this.delayIteration > 0.0f)) ? M.MIN(this.delayIteration, xDelayIteration) : xDelayIteration);
            this.fadeDirection = -1;
            this.fadePauseOrResume = pause;
        } else {
            // With no fade and no delay the sound goes silent and is paused or stopped
            // immediately.
            this.volume = 0.0f;
            if (pause) {
                pauseSound();
            } else {
                stopSound();
            }
        }

        if (xDelayIteration != 0.0f) {
            if (isPlaying()) {
                resumeSound();
            }
        }
    }

    /**
     * The delay is counted down first and the volume moves only once it reaches 0; each step
     * changes the volume by delta divided by fadeIteration. Example fade-out: volume 1,
     * fadeIteration 2, delta 0.5 gives 0.75, 0.5, 0.25, 0, and at 0 the sound is paused or stopped
     * according to fadePauseOrResume. A delay of 1 adds two ticks with no change.
     */
    public void iterateByDelta(float delta) {
        if (this.fadeDirection > 0) {
            this.delayIteration = M.MAX(this.delayIteration - delta, 0.0f);
            if (this.delayIteration == 0) {
                this.volume = (this.fadeIteration != 0) ? M.MIN(this.volume + delta / this.fadeIteration, 1.0f) : 1.0f;
                if (this.volume == 1.0f) {
                    this.fadeDirection = 0;
                }
            }
        } else if (this.fadeDirection < 0) {
            this.delayIteration = M.MAX(this.delayIteration - delta, 0.0f);
            if (this.delayIteration == 0) {
                this.volume = (this.fadeIteration != 0) ? M.MAX(this.volume - (delta / this.fadeIteration), 0.0f) : 0.0f;
                if (this.volume == 0.0f) {
                    this.fadeDirection = 0;
                    if (this.fadePauseOrResume) {
                        pauseSound();
                    } else {
                        stopSound();
                    }
                }
            }
        }
    }

    public boolean update() {
        // An auto-release instance without a source, for example after its source finished and was
        // recycled, is finished; returning false makes the controller drop it.
        if ((!this.hasSourceId) && (playType == Sound.SoundPlayType.ptAutoRelease)) {
            return false;
        }
        // Gain and pitch are pushed every frame so fade changes reach the source; nothing is
        // written while the controller is in an interruption.
        if ((this.hasSourceId) && (!soundController.inInterruption)) {
            AL.alSourcef(this.sourceId.value, AL.ALenum.AL_GAIN, (soundController.soundVolume * this.sound.volume * this.volume));
            AL.alSourcef(this.sourceId.value, AL.ALenum.AL_PITCH, this.pitch);
        }
        return true;
    }


}
