package com.mitavan.grakk.breckbriekir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.sound.SoundController;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.LevelGroupProgress;
import com.mitavan.grakk.breckbriekir.game.core.Profile;
import com.mitavan.grakk.breckbriekir.game.core.mission.Mission;
import com.mitavan.grakk.breckbriekir.game.core.ui.CampaignMenuPage;
import com.mitavan.grakk.breckbriekir.game.game.Control;
import com.mitavan.grakk.breckbriekir.game.game.Game;
import com.mitavan.grakk.breckbriekir.game.game.Game.GameMainState;
import com.mitavan.grakk.breckbriekir.game.game.Game.GameSubState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Game's jobs through the launched app: the map, settings, OS pause, playing and banking a level,
 * revive, and a level that survives the app being killed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameHarness.SCREEN)
public class GameTest {
	GameHarness h = launch();
	Game g = h.game();

	/** A new process: the shared profile goes with the old one. */
	static GameHarness launch() {
		Profile.sharedProfileRef().value = null;
		return GameHarness.launch();
	}

	/** Where chamber chamberIndex of the current page is on the screen. */
	CGPoint chamberOnScreen(int chamberIndex) {
		CampaignMenuPage page = g.currentPage();
		CGPoint p = page.positionOfChamber(chamberIndex);
		g.scrollToPagePosition(p.y * g.drawScale);
		return new CGPoint(p.x, p.y + g.pageOffset() + (g.designSize.height - page.size.y) / g.drawScale);
	}

	void tapControl(Control c) {
		h.tap(c.drawPosition.x / g.drawScale, c.drawPosition.y / g.drawScale);
	}

	void openGroupAndLevel(int group, int level) {
		CGPoint p = chamberOnScreen(group);
		h.tap(p.x, p.y);
		p = chamberOnScreen(level);
		h.tap(p.x, p.y);
	}

	@Test
	public void mapGroupsBackAndDifficulty() {
		assertEquals(GameMainState.gsCampaign, g.state.mainState);
		assertEquals(0, g.pageIndex);
		CGPoint p = chamberOnScreen(1);
		h.tap(p.x, p.y);
		assertEquals(1, g.pageIndex);
		assertTrue(g.backControl.visible);
		h.back();
		assertEquals(0, g.pageIndex);

		// A fresh profile has reached only the first difficulty.
		tapControl(g.difficultyControls[1]);
		assertEquals(0, g.gameData.campaignSelectedDifficulty);
		assertFalse(g.selectDifficulty(2));
	}

	@Test
	public void settingsSurviveARestart() {
		tapControl(g.settingsControl);
		assertEquals(GameSubState.gssSettings, g.state.subState);
		tapControl(g.soundControl);
		tapControl(g.musicControl);
		assertFalse(SoundController.sharedSoundController().isSoundOn);
		assertFalse(g.isMusicOn);
		h.back();
		assertEquals(GameSubState.gssNone, g.state.subState);

		SoundController.sharedSoundController().setIsSoundOn(true);
		h = launch();
		g = h.game();
		assertFalse(SoundController.sharedSoundController().isSoundOn);
		assertFalse(g.isMusicOn);
	}

	@Test
	public void osPauseKeepsTheMapAndPausesALevel() {
		h.pause().resume();
		assertEquals(GameMainState.gsCampaign, g.state.mainState);
		assertFalse(g.profile.paused);

		openGroupAndLevel(1, 0);
		assertEquals(GameMainState.gsLevel, g.state.mainState);
		h.pause();
		assertEquals(GameSubState.gssPause, g.state.subState);
		h.resume();
		h.back();
		assertEquals(GameSubState.gssNone, g.state.subState);
	}

	@Test
	public void levelIsPlayedAndBanked() {
		openGroupAndLevel(1, 0);
		assertEquals(GameMainState.gsLevel, g.state.mainState);
		assertEquals(0, g.levelInst.levelIndex);
		h.frames(90);
		h.tap(540, 1000);
		h.drag(540, 1500, 300, 1500);
		h.waitSeconds(2);
		assertTrue(g.levelInst.numberOfBallsInState(Core.BallState.bsInPlay, true, false) > 0);

		// The win is banked with the active mission multiplier on top of the difficulty's.
		Mission mission = new Mission().initWithGameMode(Core.GameMode.gmCount, Core.MissionType.mtDaily, Core.MissionObjectiveType.motFinishLevels, 0, 0, 1, Core.MissionRewardType.mrtGoldMultiplierLevelBased, 2, 1);
		g.profile.missionManager.rewardsActive.addObject(mission.reward);
		int gold = g.profile.currentGoldAmount();
		g.levelInst.goldEarned = 40;
		g.levelInst.keyPickedUp = true;
		LevelGroupProgress progress = g.profile.levelGroupProgressOfGameModeWithIndex(Core.GameMode.gmCampaign, 0, 0);
		g.levelEnded(true);
		assertEquals(GameSubState.gssLevelFinished, g.state.subState);
		assertEquals(progress.levelCount, progress.levelIndex);
		assertEquals(gold + 80 + progress.rewardGoldAmount, g.profile.currentGoldAmount());
		assertEquals(1, g.profile.currentKeyCount());
		assertEquals(1, g.profile.levelStatisticsOfGameMode(Core.GameMode.gmCampaign, 0, 0).timesPlayed);
		assertEquals(0, g.profile.missionManager.rewardsActive.count());

		h.back();
		assertEquals(GameMainState.gsCampaign, g.state.mainState);
		assertEquals(1, g.pageIndex);
		assertTrue(g.currentPage().chambers.get(1).isPlayable);
	}

	@Test
	public void failedLevelKeepsNoKeyAndResetsItsGroup() {
		openGroupAndLevel(1, 0);
		LevelGroupProgress progress = g.profile.levelGroupProgressOfGameModeWithIndex(Core.GameMode.gmCampaign, 0, 0);
		progress.levelIndex = 0;
		g.levelInst.goldEarned = 30;
		g.levelInst.keyPickedUp = true;
		g.levelEnded(false);
		assertEquals(30, g.profile.currentGoldAmount());
		assertEquals(0, g.profile.currentKeyCount());
		assertEquals(progress.ballCount, progress.ballsLeft);
		assertEquals(0, g.profile.levelStatisticsOfGameMode(Core.GameMode.gmCampaign, 0, 0).timesPlayed);
	}

	@Test
	public void reviveNeedsGoldAndCostsIt() {
		openGroupAndLevel(1, 0);
		int lives = g.levelInst.lives;
		assertFalse(g.reviveLevel());
		assertEquals(lives, g.levelInst.lives);

		g.profile.goldEarned(1500, Core.CurrencySource.csPurchase);
		assertTrue(g.reviveLevel());
		assertEquals(500, g.profile.currentGoldAmount());
		assertEquals(lives + 1, g.levelInst.lives);
		assertEquals(1, g.levelInst.reviveCount);
		assertEquals(1, g.profile.revivesBoughtForGold);
	}

	@Test
	public void levelInProgressComesBackAfterTheAppIsKilled() {
		openGroupAndLevel(1, 0);
		h.tap(540, 1000);
		h.waitSeconds(1);
		h.pause();

		h = launch();
		g = h.game();
		assertNotNull(g.levelInst);
		assertEquals(0, g.levelInst.levelIndex);
		assertEquals(GameSubState.gssPause, g.state.subState);
		h.back();
		h.frames(10);
		assertEquals(GameSubState.gssNone, g.state.subState);
	}
}
