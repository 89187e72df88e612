/*
 * Controls a single background music track, created lazily once through sharedSoundController.
 * play builds a looping AVAudioPlayer for a SoundInst, or reuses the current one when the same
 * instance is played again, and isMusicOn decides whether it actually starts. iterateByDelta
 * advances the instance, stops music whose instance volume reaches zero, and keeps the player's
 * volume in step.
 */
package com.evvitro.games.lib.sound;

import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSError;
import com.evvitro.games.lib.interop.NSURL;
import com.evvitro.games.lib.interop.ObjectRef;
import com.evvitro.games.lib.interop.dispatch_once_t;

public class AVSoundController extends AVAudioPlayerDelegate {

    public AVAudioPlayer player;
    private boolean isMusicOn;
    public boolean isPaused;
    public SoundInst soundInst;
    public float musicVolume;
    static dispatch_once_t onceToken = new dispatch_once_t();
    static AVSoundController soundController = null;

    public static AVSoundController sharedSoundController() {

        F.dispatch_once(onceToken, new ExtendedRunnable() {
            @Override
            public void callback() {
                soundController = new AVSoundController().init();
            }
        });
        return soundController;
    }

    public AVSoundController init() {
        this.isMusicOn = true;
        this.musicVolume = 1.0f;
        return this;
    }

    public void setIsMusicOn(boolean anIsMusicOn) {
        isMusicOn = anIsMusicOn;
        if (isMusicOn) {
            resume();
        } else {
            pause();
        }
    }

    public boolean isPlaying() {
        return (player != null) && player.isPlaying();
    }

    public void setIsPaused(boolean value) {
        isPaused = value;
    }

    /**
     * Playing the same instance again restarts it from time zero instead of building a new player;
     * returns false for a null instance or a reported error.
     */
    public boolean play(final SoundInst aSoundInst) {
        isPaused = false;
        if ((aSoundInst != soundInst) || (player==null)) {
            player = null;
            soundInst = aSoundInst;
            if (soundInst == null) {
                return false;
            }
            NSURL fileURL = NSURL.initFileURLWithPath(soundInst.sound.fileName);
            final ObjectRef<NSError> errorPtr = new ObjectRef<NSError>();
            player = new AVAudioPlayer().initWithContentsOfURL(fileURL, errorPtr);
            if (errorPtr.value != null) {
                player=null;
                return false;
            }
            player.setNumberOfLoops(-1);
            // Volume is the product of three factors, for example 1.0 × 0.8 × 0.5 = 0.4.
            player.setVolume(musicVolume * soundInst.sound.volume * soundInst.volume);
        }
        if (isMusicOn) {
            player.setCurrentTime(0);
            player.play();
        }
        return true;
    }

    public void pause() {
        // Only a playing player is touched, so this does nothing while music is off or already
        // paused.
        if ((soundInst != null) && (player != null) && (player.isPlaying())) {
            player.pause();
            isPaused = true;
        }
    }

    public void resume() {
        if (isMusicOn) {
            if ((player != null) && (!player.isPlaying())) {
                player.play();
            }
            isPaused = false;
        }
    }

    public void stop() {
        if ((soundInst != null) && (player != null) && (player.isPlaying())) {
            // Dropping the player means the next play() builds a new one even for the same
            // instance.
            player.stop();
            player = null;
            isPaused = false;
        }
    }

    public void iterateByDelta(float delta) {
        if (soundInst != null) {
            soundInst.iterateByDelta(delta);
            if (soundInst.volume == 0) {
                stop();
            } else {
                // A non-zero volume restarts stopped-in-place music, but resume() still does
                // nothing while music is off.
                if ((player != null) && (!player.isPlaying())) {
                    resume();
                }
            }
            if (player != null) {
                player.setVolume(musicVolume * soundInst.sound.volume * soundInst.volume);
            }
        }
    }
}
