/*
 * Keeps a list of sound instances and applies playback commands to them: play, pause, resume,
 * stop, fade in and fade out. Each command runs either on every instance or only on instances
 * whose play type shares a bit with a given play type. Instances join the list through
 * newInstanceOfSound, which asks the Sound to create one, and leave through
 * removeStoppedSoundInsts. init must run first, because it creates the list that every other
 * method iterates.
 */
package com.evvitro.games.lib.sound;

import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSMutableArray;

public class SoundInstHandler {
    /**
     * Filled by newInstanceOfSound, and also directly by SoundList.playSounds when a sound's
     * needsPlayingInHandler points at this handler.
     */
    public NSMutableArray<SoundInst> soundInsts;

    public SoundInstHandler init() {
        // 32 is the starting capacity handed to the array, not a limit on how many instances it
        // can hold.
        soundInsts = new NSMutableArray<SoundInst>(32);
        return this;
    }
    
    /**
     * Returns the same instance that was stored, so the caller can drive it alone as well as
     * through the group methods here.
     */
    public SoundInst newInstanceOfSound(Sound aSound, Sound.SoundPlayType aPlayType, float aVolume, float aPitch) {
        return soundInsts.addAndReturnObject(aSound.newInstanceWithPlayType(aPlayType, aVolume, aPitch));
    }
    
    /**
     * Removes from the list each instance found in aSoundInsts; the caller decides which instances
     * count as stopped.
     */
    public void removeStoppedSoundInsts(NSArray aSoundInsts) {
        soundInsts.removeObjectsInArray(aSoundInsts);
    }
    
    public void playAllSounds() {
        for (SoundInst soundInst : soundInsts) {
            soundInst.playSound();
        }
    }
    
    public void playAllSoundsOfPlayType(Sound.SoundPlayType aPlayType) {
        for (SoundInst soundInst : soundInsts) {
            // Play types are tested as bit flags: an instance matches when any bit of its type is
            // also set in aPlayType, so a value with several bits set selects every type that
            // shares one of them.
            if ((soundInst.playType.getValue() & aPlayType.getValue()) != 0) {
                soundInst.playSound();
            }
        }
    }
    
    public void pauseAllSounds() {
        for (SoundInst soundInst : soundInsts) {
            soundInst.pauseSound();
        }
    }
    
    public void pauseAllSoundsOfPlayType(Sound.SoundPlayType aPlayType) {
        for (SoundInst soundInst : soundInsts) {
            if ((soundInst.playType.getValue() & aPlayType.getValue()) != 0) {
                soundInst.pauseSound();
            }
        }
    }
    
    public void resumeAllSounds() {
        for (SoundInst soundInst : soundInsts) {
            soundInst.resumeSound();
        }
    }
    
    public void resumeAllSoundsOfPlayType(Sound.SoundPlayType aPlayType) {
        for (SoundInst soundInst : soundInsts) {
            if ((soundInst.playType.getValue() & aPlayType.getValue()) != 0) {
                soundInst.resumeSound();
            }
        }
    }
    
    public void stopAllSounds() {
        for (SoundInst soundInst : soundInsts) {
            soundInst.stopSound();
        }
    }
    
    public void stopAllSoundsOfPlayType(Sound.SoundPlayType aPlayType) {
        for (SoundInst soundInst : soundInsts) {
            if ((soundInst.playType.getValue() & aPlayType.getValue()) != 0) {
                soundInst.stopSound();
            }
        }
    }
    
    /**
     * The fade and delay durations and the resume flag pass unchanged to each instance's
     * fadeInOver, so all instances fade on the same timing.
     */
    public void fadeInAllSoundsOver(float fadeIteration, float delayIteration, boolean aResume) {
        for (SoundInst soundInst : soundInsts) {
            soundInst.fadeInOver(fadeIteration, delayIteration, aResume);
        }
    }

    public void fadeInAllSoundsOfPlayType(Sound.SoundPlayType aPlayType, float fadeIteration, float delayIteration, boolean aResume) {
        for (SoundInst soundInst : soundInsts) {
            if ((soundInst.playType.getValue() & aPlayType.getValue()) != 0) {
                soundInst.fadeInOver(fadeIteration, delayIteration, aResume);
            }
        }
    }
    
    /**
     * Same pattern as the fade-in methods, with aPause forwarded to each instance's fadeOutOver.
     */
    public void fadeOutAllSoundsOver(float fadeIteration, float delayIteration, boolean aPause) {
        for (SoundInst soundInst : soundInsts) {
            soundInst.fadeOutOver(fadeIteration, delayIteration, aPause);
        }
    }
    
    public void fadeOutAllSoundsOfPlayType(Sound.SoundPlayType aPlayType, float fadeIteration, float delayIteration, boolean aPause) {
        for (SoundInst soundInst : soundInsts) {
            if ((soundInst.playType.getValue() & aPlayType.getValue()) != 0) {
                soundInst.fadeOutOver(fadeIteration, delayIteration, aPause);
            }
        }
    }
}
