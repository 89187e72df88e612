/*
 * Checks how SoundController hands out and takes back sources when it runs over AL's SoundPool
 * under Robolectric, with the time advanced by hand. setUp launches MainActivity, loads the sound
 * list, picks one sound and reads its buffer length in milliseconds; the tests then advance by
 * multiples of that length. advance moves AL and the controller by the same time, so the two
 * clocks stay in step. Plays are counted from the list the shadow SoundPool records. The
 * controller is shared, so tearDown turns sound back on and stops every source before the next
 * test.
 */
package com.evvitro.games.lib.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvitro.games.lib.interop.NSString;
import com.mitavan.grakk.breckbriekir.GameHarness;
import com.mitavan.grakk.breckbriekir.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The source rules SoundController rests on, over AL's SoundPool: a finished source is handed back,
 * paused time does not count, a replay starts the sound again, sound off stops and refuses plays.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundControllerTest {
	SoundController sc;
	SoundList list;
	Sound sound;
	/**
	 * Length of the chosen sound's buffer in milliseconds, looked up in AL.buffers by the sound's
	 * buffer id.
	 */
	int duration;

	@Before
	public void setUp() {
		GameHarness.startClockAtNow();
		// The app is set up before the shared controller is fetched and the list is loaded.
		Robolectric.buildActivity(MainActivity.class).setup();
		sc = SoundController.sharedSoundController();
		list = new SoundList().initFromFile(new NSString("GameResources/AllSounds.snd"));
		list.loadSounds();
		sound = list.soundForKey("Ball-Spawn");
		duration = AL.buffers[sound.soundBuffer.bufferId].duration;
		// Each test counts plays from zero, whatever the setup recorded.
		plays().clear();
	}

	@After
	public void tearDown() {
		// Sound goes back on first, because a test may leave it off on the shared controller.
		sc.setIsSoundOn(true);
		sc.stopAllSources();
		// A zero-length step lets AL and the controller act on the stops without moving time.
		AL.update(0);
		sc.iterateByDelta(0);
	}

	static List<?> plays() {
		// Reads the shadow pool's private playedSounds list by reflection; the tests expect one
		// entry per play started on the pool.
		return ReflectionHelpers.getField(Shadows.shadowOf(AL.mSoundPool), "playedSounds");
	}

	void advance(long millis) {
		// AL takes milliseconds and the controller takes seconds: advance(500) gives AL 500 and
		// the controller 0.5f, with AL updated first.
		AL.update(millis);
		sc.iterateByDelta(millis / 1000f);
	}

	@Test
	public void finishedSourceIsHandedBackButLoopingKeepsPlaying() {
		// The length comes from the WAV file, not ALBuffer's 5000 ms default.
		assertTrue(duration > 0 && duration < 1000);
		// Other sources may already be in use, so counts are taken relative to this baseline.
		int inUse = sc.inUseSourceCount();
		sound.setNeedsPlaying(true);
		list.playSounds();
		assertEquals(1, plays().size());
		assertEquals(inUse + 1, sc.inUseSourceCount());
		// One millisecond short of the length, the source is still held; the final millisecond
		// hands it back.
		advance(duration - 1);
		assertEquals(inUse + 1, sc.inUseSourceCount());
		advance(1);
		assertEquals(inUse, sc.inUseSourceCount());

		// A continuous instance keeps its source and keeps playing after ten lengths have passed.
		SoundInst loop = sound.newInstanceWithPlayType(Sound.SoundPlayType.ptContinuous, 1, 1);
		assertTrue(loop.playSound());
		advance(duration * 10);
		assertTrue(loop.isPlaying());
		loop.stopSound();
		assertEquals(inUse, sc.inUseSourceCount());
	}

	@Test
	public void pausedTimeDoesNotCountAndResumeAllRestarts() {
		SoundInst inst = sound.newInstanceWithPlayType(Sound.SoundPlayType.ptManual, 1, 1);
		inst.playSound();
		sc.pauseAllSources();
		// Ten lengths pass while paused, yet the source is neither finished nor released.
		advance(duration * 10);
		assertTrue(inst.isPaused());
		assertTrue(inst.hasSourceId);
		sc.resumeAllSources();
		assertFalse(inst.isPaused());
		assertTrue(inst.isPlaying());
		// After the resume, one full length ends the sound and releases its source.
		advance(duration);
		assertFalse(inst.isPlaying());
		assertFalse(inst.hasSourceId);
	}

	@Test
	public void playingAgainStartsTheSoundAgain() {
		SoundInst inst = sound.newInstanceWithPlayType(Sound.SoundPlayType.ptManual, 1, 1);
		inst.playSound();
		// A second play while it is still playing starts another play on the pool.
		inst.playSound();
		assertEquals(2, plays().size());
		inst.pauseSound();
		// Playing a paused instance starts it afresh rather than resuming it, so a third play is
		// recorded.
		inst.playSound();
		assertEquals(3, plays().size());
		assertTrue(inst.isPlaying() && !inst.isPaused());
	}

	@Test
	public void soundOffStopsSourcesAndRefusesPlays() {
		SoundInst inst = sound.newInstanceWithPlayType(Sound.SoundPlayType.ptManual, 1, 1);
		inst.playSound();
		sc.setIsSoundOn(false);
		assertFalse(inst.isPlaying());
		// Both a queued play through the list and a direct play are refused; the only recorded
		// play is the first one.
		sound.setNeedsPlaying(true);
		list.playSounds();
		assertFalse(inst.playSound());
		assertEquals(1, plays().size());
	}
}
