/*
 * Loads a set of sounds and named sound groups from binary data and keeps one current list in a
 * process-wide holder. Each update it decides which requested sounds actually start. Callers set a
 * sound's needsPlaying flag; playSounds drops requests that come too soon after the last play or
 * that are overridden by a sound waiting to play. It then orders the rest by priority, reserves
 * sources, and starts them all in one controller call. soundForKey turns a name into one sound, or
 * into a random member of a group.
 */
package com.evvitro.games.lib.sound;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSDate;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableDictionary;
import com.evvitro.games.lib.interop.NSString;
import com.evvitro.games.lib.interop.ObjectRef;
import com.evvitro.games.lib.interop.Selector;
import com.evvitro.games.lib.interop.dispatch_once_t;

public class SoundList {

    static dispatch_once_t onceToken = new dispatch_once_t();
    static ObjectRef<SoundList> soundList = null;

    /**
     * dispatch_once creates the holder a single time, so every call returns the same ObjectRef;
     * its value stays null until a list is loaded.
     */
    public static ObjectRef<SoundList> sharedSoundList() {
        F.dispatch_once(onceToken, new ExtendedRunnable<Object>() {
            @Override
            public void callback() {
                soundList = new ObjectRef<SoundList>();
                soundList.value = null;
            }
        });
        return soundList;
    }

    public static SoundList currentSoundList() {
        return sharedSoundList().value;
    }

    /**
     * Reads a new list from filename and puts it in the shared holder, replacing any current list.
     */
    public static SoundList loadCurrentSoundListFromFile(NSString filename, Class soundListClass) {
        SoundList newsoundList = new SoundList().initFromFile(filename);
        sharedSoundList().value = newsoundList;
        return newsoundList;
    }

    public static void unloadCurrentSoundList() {
        sharedSoundList().value = null;
    }

    public NSArray<Sound> sounds;
    public NSArray<NSArray<Sound>> soundGroups;
    /**
     * Maps sound names to Sound objects and group names to arrays of sounds; groups are stored
     * after sounds, so a group with a sound's name replaces that entry.
     */
    public NSMutableDictionary<String, Object> soundsAndGroups;

    public SoundController soundController;

    /**
     * Gives the sort order playSounds uses for candidate sounds, via Sound's priorityCompare.
     */
    public static Selector priorityCompareSelector = new Selector("priorityCompare", Sound.class).compileWith(Sound.class);

    /**
     * Sounds are given the file's directory plus "/", so their own entries resolve next to the
     * list file; for example, "sfx/list.dat" yields "sfx/".
     */
    public SoundList initFromFile(NSString filename) {
        this.soundController = SoundController.sharedSoundController();
        NSData data = NSData.initWithContentsOfFile(filename.value);
        IntRef pos = new IntRef();
        loadFromData(data, pos, filename.stringByDeletingLastPathComponent().stringByAppendingString("/"));
        return this;
    }

    /**
     * Sounds and groups are read in sequence from the same cursor. Sounds must come first, because
     * group entries are indices into the sounds array. postLoad runs only after both are filled.
     */
    public void loadFromData(final NSData data, final IntRef pos, final NSString path) {
        this.soundsAndGroups = new NSMutableDictionary<String, Object>();
        this.sounds = new NSMutableArray<Sound>(data, pos, new ExtendedRunnable<Sound>() {
            @Override
            public Sound callback(IntRef pos) {
                Sound sound = new Sound().initFromData(data, pos, path);
                SoundList.this.soundsAndGroups.setObject(sound, sound.name);
                return sound;
            }
        });
        this.soundGroups = new NSMutableArray<NSArray<Sound>>(data, pos, new ExtendedRunnable<NSArray<Sound>>() {
            @Override
            public NSArray<Sound> callback(IntRef pos) {
                String groupName = data.getStringAtIndex(pos);
                NSArray<Sound> soundGroup = new NSMutableArray<Sound>(data, pos, new ExtendedRunnable<Sound>() {
                    @Override
                    public Sound callback(IntRef pos) {
                        // A group stores the same Sound objects as the sounds array, picked by the
                        // integer index read here.
                        return SoundList.this.sounds.get(data.getIntAtIndex(pos));
                    }
                });
                SoundList.this.soundsAndGroups.setObject(soundGroup, groupName);
                return soundGroup;
            }
        });
        postLoad();
    }

    /**
     * Empty hook that runs once loading finishes; a subclass can override it.
     */
    public void postLoad() {

    }

    /**
     * An unknown key throws UnsupportedOperationException, and a group key returns a random member
     * on each call.
     */
    public Sound soundForKey(String aKey) {
        Object soundObj = soundsAndGroups.get(aKey);
        if (soundObj == null) {
            throw new UnsupportedOperationException("Missing sound:" + aKey);
        }
        Sound sound;
        if (soundObj instanceof Sound) {
            sound = (Sound) soundObj;
        } else {
            sound = (Sound) ((NSArray) soundObj).randomObject();
        }
        return sound;
    }

    public void loadSounds() {
        for (Sound sound : sounds) {
            sound.forceLoad();
        }
    }

    /**
     * Walks the override chain. A link of -1 means none; otherwise it names a sound or a group. If
     * the target is waiting to play, aSound is overridden. If not, the walk continues from the
     * target's own link, and for a group it continues from the group's first member.
     */
    public boolean isSoundOverridden(Sound aSound) {
        boolean overridden = false;
        if (aSound.overriddenBySound != -1 || aSound.overriddenBySoundGroup != -1) {
            boolean overriddenByGroup = (aSound.overriddenBySoundGroup != -1);
            int sndIdx = (overriddenByGroup ? aSound.overriddenBySoundGroup : aSound.overriddenBySound);
            Sound snd;
            while (true) {
                if (overriddenByGroup) {
                    snd = null;
                    // Any member of the group that is waiting to play overrides; snd keeps the
                    // first member so the chain can continue from it.
                    for (Sound _snd : soundGroups.get(sndIdx)) {
                        if (_snd.needsPlaying) {
                            overridden = true;
                            break;
                        }
                        if (snd == null) {
                            snd = _snd;
                        }
                    }
                } else {
                    snd = sounds.get(sndIdx);
                    if (snd.needsPlaying) {
                        overridden = true;
                    }
                }
                if (overridden) {
                    break;
                }
                if (snd.overriddenBySound != -1 || snd.overriddenBySoundGroup != -1) {
                    overriddenByGroup = (snd.overriddenBySoundGroup != -1);
                    sndIdx = (overriddenByGroup ? snd.overriddenBySoundGroup : snd.overriddenBySound);
                } else {
                    break;
                }
            }
        }

        return overridden;
    }

    /**
     * When sound is off, every pending request is cleared, so nothing queued while muted plays
     * later.
     */
    public void playSounds() {
        if (!soundController.isSoundOn) {
            for (Sound aSound : sounds) {
                aSound.needsPlaying = false;
            }
            return;
        }
        double curTime = NSDate.timeIntervalSinceReferenceDate();
        NSMutableArray<Sound> sndList = new NSMutableArray<Sound>(32);
        boolean overridden;
        Sound aSound;
        for (Sound aSound2 : sounds) {
            aSound = aSound2;
            // Throttle: a request within overlapTime of the last play is dropped. For example,
            // with last play 10.0, overlapTime 0.5 and now 10.3, 0.3 < 0.5, so it is dropped.
            if (aSound.needsPlaying && curTime - aSound.lastPlayTime < aSound.overlapTime) {
                aSound.needsPlaying = false;
            }
        }
        // Runs after the throttle pass is complete, so override checks already treat throttled
        // sounds as not waiting.
        for (Sound aSound2 : sounds) {
            aSound = aSound2;
            if (aSound.needsPlaying) {
                overridden = isSoundOverridden(aSound);
                if (!overridden) {
                    sndList.addObject(aSound);
                } else {
                    aSound.needsPlaying = false;
                }
            }
        }
        int numNewSnds = sndList.count();
        if (numNewSnds != 0) {
            // Sounds earlier in priorityCompare order reserve sources first, so they win when too
            // few sources are free.
            sndList.sortUsingSelector(priorityCompareSelector);
            int[] newSourceIds = new int[numNewSnds];
            int numPlayedSnds = 0;
            for (Sound aSound2 : sndList) {
                aSound = aSound2;
                SoundInst soundInst = aSound.newInstanceWithPlayType(Sound.SoundPlayType.ptAutoRelease, 1.0f, 1.0f);
                // A sound that gets no source is skipped, but its request is still cleared below,
                // so it is not retried on the next update.
                if (soundInst.reserveSource()) {
                    // groupIndex -1 means no group; otherwise every member gets the play time, so
                    // the overlap throttle covers the whole group.
                    if (aSound.groupIndex == -1) {
                        aSound.lastPlayTime = curTime;
                    } else {
                        for (Sound _snd : soundGroups.get(aSound.groupIndex)) {
                            _snd.lastPlayTime = curTime;
                        }
                    }
                    // Only played sounds fill the array from the front, and numPlayedSnds tells
                    // playSources how many entries are valid when some reservations failed.
                    newSourceIds[numPlayedSnds] = soundInst.sourceId.value;
                    numPlayedSnds++;
                    // The instance is also added to the sound's handler, so it can later be
                    // paused, faded or stopped along with that handler's others.
                    if (aSound.needsPlayingInHandler != null) {
                        aSound.needsPlayingInHandler.soundInsts.addObject(soundInst);
                    }
                }
                aSound.needsPlaying = false;
            }
            if (numPlayedSnds > 0) {
                soundController.playSources(newSourceIds, numPlayedSnds);
            }
            F.free(newSourceIds);
        }
    }
}
