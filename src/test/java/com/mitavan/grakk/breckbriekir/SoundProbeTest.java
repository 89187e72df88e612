package com.mitavan.grakk.breckbriekir;

import com.evvitro.games.lib.interop.NSString;
import com.evvitro.games.lib.sound.*;
import android.media.MediaPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import android.os.Looper;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundProbeTest {
	@Test
	public void probe() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 10));
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
		Robolectric.buildActivity(MainActivity.class).setup();
		SoundList list = new SoundList().initFromFile(new NSString("GameResources/AllSounds.snd"));
		Sound m = list.soundForKey("Music-Menu");
		SoundInst inst = m.newInstanceWithPlayType(Sound.SoundPlayType.ptContinuous, 1, 1);
		System.out.println("PROBE play " + inst.playSound());
		AVSoundController av = AVSoundController.sharedSoundController();
		MediaPlayer mp = av.player.mediaPlayer;
		ShadowMediaPlayer smp = Shadows.shadowOf(mp);
		System.out.println("PROBE state " + smp.getState() + " playing " + av.isPlaying());
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		System.out.println("PROBE state " + smp.getState() + " mpPlaying " + mp.isPlaying());
		av.pause();
		System.out.println("PROBE paused state " + smp.getState());
		av.iterateByDelta(0.016f);
		System.out.println("PROBE iter state " + smp.getState() + " paused " + av.isPaused);
	}
}
