package com.mitavan.grakk.breckbriekir;

import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.sound.*;
import com.mitavan.grakk.breckbriekir.game.core.Profile;
import com.mitavan.grakk.breckbriekir.game.core.ui.CampaignMenuPage;
import com.mitavan.grakk.breckbriekir.game.game.Game;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameHarness.SCREEN)
public class SoundProbeTest {
	static List<?> plays() { return ReflectionHelpers.getField(Shadows.shadowOf(AL.mSoundPool), "playedSounds"); }
	@Test
	public void probe() {
		Profile.sharedProfileRef().value = null;
		GameHarness h = GameHarness.launch();
		Game g = h.game();
		SoundController sc = SoundController.sharedSoundController();
		System.out.println("PROBE after launch plays=" + plays().size() + " inUse=" + sc.inUseSourceCount() + " on=" + sc.isSoundOn);
		CampaignMenuPage page = g.currentPage();
		CGPoint p = page.positionOfChamber(1);
		g.scrollToPagePosition(p.y * g.drawScale);
		h.tap(p.x, p.y + g.pageOffset() + (g.designSize.height - page.size.y) / g.drawScale);
		page = g.currentPage(); p = page.positionOfChamber(0);
		g.scrollToPagePosition(p.y * g.drawScale);
		h.tap(p.x, p.y + g.pageOffset() + (g.designSize.height - page.size.y) / g.drawScale);
		System.out.println("PROBE level state=" + g.state.mainState + " plays=" + plays().size() + " " + plays());
		h.frames(90); h.tap(540, 1000); h.drag(540, 1500, 300, 1500);
		for (int i = 0; i < 20; i++) { h.waitSeconds(0.5); System.out.println("PROBE t plays=" + plays().size() + " inUse=" + sc.inUseSourceCount() + " playing=" + sc.playingSourceCount()); }
		h.pause();
		System.out.println("PROBE paused inUse=" + sc.inUseSourceCount() + " playing=" + sc.playingSourceCount() + " music=" + AVSoundController.sharedSoundController().isPlaying());
		h.resume();
		System.out.println("PROBE resumed plays=" + plays().size());
	}
}
