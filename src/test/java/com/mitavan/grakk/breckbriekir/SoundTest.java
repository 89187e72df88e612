/*
 * Checks sound output by counting the entries in the Robolectric shadow SoundPool's list of played
 * sounds while GameHarness drives the launched game frame by frame. The first test marks a sound
 * as needing to play and checks that the next frame plays it only while sound is on. It then
 * pauses and resumes the app around a continuous instance. The second test checks that the shared
 * music controller follows app pause and resume and the game's music setting.
 */
package com.mitavan.grakk.breckbriekir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvitro.games.lib.sound.AL;
import com.evvitro.games.lib.sound.AVSoundController;
import com.evvitro.games.lib.sound.Sound;
import com.evvitro.games.lib.sound.SoundInst;
import com.mitavan.grakk.breckbriekir.game.game.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Sound through the launched app: a sound the game asks for is played by the SoundPool on the next
 * frame, not while sound is off, and a playing source pauses and resumes with the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	/**
	 * Reads the shadow's private "playedSounds" field by reflection; it returns the list object
	 * itself, so clearing it resets the count the assertions read.
	 */
	static List<?> plays() {
		return ReflectionHelpers.getField(Shadows.shadowOf(AL.mSoundPool), "playedSounds");
	}

	@Test
	public void requestedSoundsPlayUnlessSoundIsOffAndPauseWithTheApp() {
		GameHarness h = GameHarness.launch();
		Game g = h.game();
		Sound sound = g.gameData.sounds.soundForKey("Ball-Spawn");
		// Sounds played during launch are dropped, so after the next frame the count is exactly 1.
		plays().clear();
		sound.setNeedsPlaying(true);
		// The needs-playing flag is only acted on during a frame, which takes the count to 1.
		h.frame();
		assertEquals(1, plays().size());

		g.setSoundOn(false);
		sound.setNeedsPlaying(true);
		// With sound off the flagged sound is not played, so the count stays at 1.
		h.frame();
		assertEquals(1, plays().size());
		// Sound is switched back on before the continuous instance below is played.
		g.setSoundOn(true);

		SoundInst loop = sound.newInstanceWithPlayType(Sound.SoundPlayType.ptContinuous, 1, 1);
		loop.playSound();
		// Pausing the app must pause the playing source, and resuming must set it playing again.
		h.pause();
		assertTrue(loop.isPaused());
		h.resume();
		assertTrue(loop.isPlaying());
		assertFalse(loop.isPaused());
		loop.stopSound();
	}

	@Test
	public void musicPlaysOnTheMapStopsWhenOffAndPausesWithTheApp() {
		GameHarness h = GameHarness.launch();
		AVSoundController music = AVSoundController.sharedSoundController();
		assertTrue(music.isPlaying());
		h.pause();
		assertFalse(music.isPlaying());
		h.resume();
		assertTrue(music.isPlaying());
		// The music setting takes effect on the following frame, so one frame runs before the
		// check.
		h.game().setMusicOn(false);
		h.frame();
		assertFalse(music.isPlaying());
		h.game().setMusicOn(true);
	}
}
