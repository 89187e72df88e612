/*
 * Drives Game through the app launched by GameHarness, tapping on screen the way a player would,
 * and reads the results back from Game and its profile. JUnit creates a new instance for each
 * test, so the field initializers launch a new harness and take its Game every time. Screen
 * positions come from the helpers: a chamber's page position, or a control's draw position, is
 * divided by drawScale and shifted by the page offset. Some tests bypass the screen, setting level
 * fields directly or calling Game methods and then running a frame so the game can react. Tests
 * that relaunch reassign both h and g, because the old Game no longer belongs to the app.
 */
package com.mitavan.grakk.breckbriekir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.core.STPool;
import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.sound.SoundController;
import com.evvitro.games.lib.util.FloatPoint;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.GameObject;
import com.mitavan.grakk.breckbriekir.game.core.LevelGroupProgress;
import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.mitavan.grakk.breckbriekir.game.core.Paddle;
import com.mitavan.grakk.breckbriekir.game.core.ball.Ball;
import com.mitavan.grakk.breckbriekir.game.core.collectable.GoldCollectable;
import com.mitavan.grakk.breckbriekir.game.core.mission.Mission;
import com.mitavan.grakk.breckbriekir.game.core.mine.MineLevelInst;
import com.mitavan.grakk.breckbriekir.game.core.projectile.PaddleProjectile;
import com.mitavan.grakk.breckbriekir.game.core.ui.CampaignMenuPage;
import com.mitavan.grakk.breckbriekir.game.game.Control;
import com.mitavan.grakk.breckbriekir.game.game.Game;
import com.mitavan.grakk.breckbriekir.game.game.Game.GameMainState;
import com.mitavan.grakk.breckbriekir.game.game.Game.GameSubState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Game's jobs through the launched app: the map, settings, OS pause, playing and banking a level,
 * the mine, the ball selector, revive, and a level that survives the app being killed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameHarness.SCREEN)
public class GameTest {
	GameHarness h = GameHarness.launch();
	Game g = h.game();

	/** Where chamber chamberIndex of the current page is on the screen. */
	CGPoint chamberOnScreen(int chamberIndex) {
		CampaignMenuPage page = g.currentPage();
		CGPoint p = page.positionOfChamber(chamberIndex);
		g.scrollToPagePosition(p.y * g.drawScale);
		return new CGPoint(p.x, p.y + g.pageOffset() + (g.designSize.height - page.size.y) / g.drawScale);
	}

	void tapControl(Control c) {
		// drawPosition is in draw units; dividing by drawScale gives the screen pixels that tap
		// expects.
		h.tap(c.drawPosition.x / g.drawScale, c.drawPosition.y / g.drawScale);
	}

	/** Taps the control of that name that can be touched now. */
	void tapControl(Game.ControlName name) {
		// Only the first matching control is tapped; when none matches, nothing happens and no
		// error is raised.
		for (Control c : g.controls) {
			if (c.name == name && c.isTouchableInCurrentState(g.state)) {
				tapControl(c);
				return;
			}
		}
	}

	/**
	 * The first tap opens the group's chamber on the map, and the second taps the level's chamber
	 * on the page that opens.
	 */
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
		// On page 0, tapping chamber 1 opens page 1.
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
		tapControl(Game.ControlName.cnSettings);
		assertEquals(GameSubState.gssSettings, g.state.subState);
		tapControl(g.soundControl);
		tapControl(g.musicControl);
		assertFalse(SoundController.sharedSoundController().isSoundOn);
		assertFalse(g.isMusicOn);
		h.back();
		assertEquals(GameSubState.gssNone, g.state.subState);

		// Turning sound back on in memory before the relaunch means that finding it off afterwards
		// shows it was read back from stored settings.
		SoundController.sharedSoundController().setIsSoundOn(true);
		h = GameHarness.launch();
		g = h.game();
		assertFalse(SoundController.sharedSoundController().isSoundOn);
		assertFalse(g.isMusicOn);
		// The sound controllers are shared by the tests that follow.
		g.setSoundOn(true);
		g.setMusicOn(true);
	}

	@Test
	public void osPauseKeepsTheMapAndPausesALevel() {
		h.pause().resume();
		assertEquals(GameMainState.gsCampaign, g.state.mainState);
		assertFalse(g.profile.paused);

		// Group chamber 1 and level chamber 0 start the level with index 0.
		openGroupAndLevel(1, 0);
		assertEquals(GameMainState.gsLevel, g.state.mainState);
		// An OS pause during a level becomes the game's own pause panel, which back then
		// dismisses.
		h.pause();
		assertEquals(GameSubState.gssPause, g.state.subState);
		h.resume();
		h.back();
		assertEquals(GameSubState.gssNone, g.state.subState);
	}

	@Test
	public void levelIsWonByPlayingAndTheMapMovesOn() {
		openGroupAndLevel(1, 0);
		assertEquals(GameMainState.gsLevel, g.state.mainState);
		// 90 frames (1.5 s) go by before the centre tap releases the ball; follow then plays for
		// up to 120 s or until the level ends.
		h.frames(90);
		h.tap(540, 1000);
		h.follow(120);
		assertEquals(GameSubState.gssLevelFinished, g.state.subState);
		assertTrue(g.levelWon);
		// The banked gold is the gold earned times the level multiplier, plus the group's reward.
		assertEquals(g.levelInst.goldEarned * g.levelGoldMultiplier + g.levelGroupRewardGold, g.profile.currentGoldAmount());
		assertEquals(1, g.bonusIndicators.count());

		h.back();
		assertEquals(GameMainState.gsCampaign, g.state.mainState);
		assertEquals(1, g.pageIndex);
		assertEquals(1, g.profile.levelStatisticsOfGameMode(Core.GameMode.gmCampaign, 0, 0).timesPlayed);
		assertTrue(g.currentPage().chambers.get(1).isPlayable);
		assertTrue(g.randomControl.enabled);
	}

	@Test
	public void winIsBankedWithItsMultipliersAndKeyWhichOpensASpecialChamber() {
		openGroupAndLevel(1, 0);
		// An active mission multiplier multiplies on top of the difficulty's.
		Mission mission = new Mission().initWithGameMode(Core.GameMode.gmCount, Core.MissionType.mtDaily, Core.MissionObjectiveType.motFinishLevels, 0, 0, 1, Core.MissionRewardType.mrtGoldMultiplierLevelBased, 2, 1);
		g.profile.missionManager.rewardsActive.addObject(mission.reward);
		g.levelInst.goldEarned = 40;
		g.levelInst.keyPickedUp = true;
		LevelGroupProgress progress = g.profile.levelGroupProgressOfGameModeWithIndex(Core.GameMode.gmCampaign, 0, 0);
		// The level is finished directly, and one frame lets the game bank the result.
		g.levelInst.setLevelState(Core.LevelState.lsFinished);
		h.frame();
		assertEquals(GameSubState.gssLevelFinished, g.state.subState);
		// A levelIndex equal to levelCount means the whole group has been completed.
		assertEquals(progress.levelCount, progress.levelIndex);
		assertEquals(80 + progress.rewardGoldAmount, g.profile.currentGoldAmount());
		assertEquals(1, g.profile.currentKeyCount());
		// Banking the level uses up the active mission reward.
		assertEquals(0, g.profile.missionManager.rewardsActive.count());

		h.back();
		// Chamber 3 opens with the key that was picked up, and the key is spent doing so.
		CGPoint p = chamberOnScreen(3);
		h.tap(p.x, p.y);
		assertEquals(GameMainState.gsLevel, g.state.mainState);
		assertEquals(3, g.levelInst.levelIndex);
		assertEquals(0, g.profile.currentKeyCount());
	}

	@Test
	public void failedLevelKeepsNoKeyAndResetsItsGroup() {
		openGroupAndLevel(1, 0);
		LevelGroupProgress progress = g.profile.levelGroupProgressOfGameModeWithIndex(Core.GameMode.gmCampaign, 0, 0);
		// levelEnded(false) fails the level directly: the 30 gold stays, the key is lost, the
		// group's balls are reset and no play is counted.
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
	public void mineRunEndsOnTheFailedPanelAndIsBankedAsMineGold() {
		tapControl(Game.ControlName.cnMine);
		MineLevelInst mine = (MineLevelInst) g.levelInst;
		// 120 frames (2 s) go by before the upward swipe.
		h.frames(120);
		// A swipe spends a stored charge and stops the grinder.
		mine.grinderStopCount = 1;
		h.drag(540, 1400, 540, 700);
		assertEquals(Core.MineLevelState.mlsLevelIsStopped, mine.levelSubState);
		assertEquals(0, mine.grinderStopCount);
		g.levelInst.goldEarned = 50;
		g.levelInst.setLevelState(Core.LevelState.lsFailed);
		h.frame();
		assertEquals(GameSubState.gssLevelFailed, g.state.subState);
		tapControl(Game.ControlName.cnQuit);
		assertEquals(GameMainState.gsCampaign, g.state.mainState);
		// The mine's gold is recorded under the csMineLevel source, in its x field.
		assertEquals(50, g.profile.goldEarnedBySource[Core.CurrencySource.csMineLevel.value].x);
	}

	@Test
	public void ballSelectorOpensOnTheBallAndPicksATypeForTheProfile() {
		// Upgrade levels of 1 unlock the fiery and icy ball types, so the selector has choices to
		// offer.
		g.profile.upgrades.currentUpgradeLevels[Core.UpgradeType.utBallTypeFiery.value] = 1;
		g.profile.upgrades.currentUpgradeLevels[Core.UpgradeType.utBallTypeIcy.value] = 1;
		openGroupAndLevel(1, 0);
		h.frames(90);
		float x = g.levelInst.paddle.position(new FloatPoint()).x;
		// Tapping on the paddle opens the selector; a tap 220 px above the paddle picks the fiery
		// type.
		h.tap(x, 1500);
		h.frames(30);
		assertEquals(Core.BallSelectionState.bssOpen, g.levelInst.ballSelector.state);
		h.tap(x, 1500 - 220);
		h.frames(30);
		assertEquals(Core.BallSelectionState.bssClosed, g.levelInst.ballSelector.state);
		assertEquals(Core.BallType.btFiery, g.profile.ballType);
		assertEquals(Core.BallType.btFiery, g.levelInst.ballType);
	}

	@Test
	public void reviveNeedsGoldAndCostsIt() {
		openGroupAndLevel(1, 0);
		int lives = g.levelInst.lives;
		// With no gold, the revive is refused and the lives stay the same.
		assertFalse(g.reviveLevel());
		assertEquals(lives, g.levelInst.lives);

		g.profile.goldEarned(1500, Core.CurrencySource.csPurchase);
		assertTrue(g.reviveLevel());
		// With 1500 gold, the revive leaves 500 behind, so it costs 1000.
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
		// Pausing before the relaunch stands in for the app being killed; launch clears the
		// statics, so the level must come back from stored data.
		h.pause();

		h = GameHarness.launch();
		g = h.game();
		assertNotNull(g.levelInst);
		assertEquals(0, g.levelInst.levelIndex);
		assertEquals(Core.LevelState.lsInProgress, g.levelInst.levelState);
		assertEquals(GameSubState.gssPause, g.state.subState);
		h.back();
		h.frames(10);
		assertEquals(GameSubState.gssNone, g.state.subState);
	}

	@Test
	public void levelKilledWithEffectsRunningComesBackWithThem() {
		openGroupAndLevel(1, 0);
		h.tap(540, 1000);
		h.waitSeconds(1);
		Paddle paddle = g.levelInst.paddle;
		// A 0.5 s slow and a single cannon firing; 0.7 s later the slow is fading and the cannon's
		// shots are in flight.
		paddle.applySlowForTime(0.5f);
		paddle.applyCannonForFireTimes(1);
		// The slow has run out and is fading; the cannon's shots are in flight.
		h.waitSeconds(0.7);
		assertTrue(paddle.slowTimeLeft == 0 && paddle.slowIntensity > 0);
		h.pause();

		h = GameHarness.launch();
		g = h.game();
		assertEquals(Core.BallState.bsInPlay, g.levelInst.balls.get(0).ballState);
		assertNotNull(g.levelInst.paddle.slowEmitterInst);
		int shots = 0;
		for (GameObject o : g.levelInst.gameObjects) {
			if (o instanceof PaddleProjectile) {
				assertEquals(1, ((PaddleProjectile) o).body.getFixtureList().size);
				shots++;
			}
		}
		// A single cannon firing gives two projectiles, and each one is restored with a single
		// fixture.
		assertEquals(2, shots);
	}

	@Test
	public void levelEndTurnsOnlyTheMovingBallsIntoGold() {
		openGroupAndLevel(1, 0);
		h.waitSeconds(1.5);
		h.tap(540, 1000);
		h.waitSeconds(1);
		LevelInst level = g.levelInst;
		// A new ball is held on the paddle while the first one moves.
		level.takeNextBallWithPrevLevelState(level.levelState);
		h.waitSeconds(1);
		Ball held = level.balls.get(1);
		assertTrue(held.stickedObject == level.paddle && held.ballState == Core.BallState.bsInPlay);
		level.detonateAllBallsToCollectablesImmediately(true);
		int gold = 0;
		for (GameObject o : level.createdGameObjects) {
			if (o instanceof GoldCollectable) {
				gold++;
			}
		}
		// The first ball is moving and the second is held on the paddle; only the moving ball is
		// turned into gold, giving 10 pieces.
		assertEquals(10, gold);
		assertEquals(0, held.detonateIteration, 0);
	}

	@Test
	public void poolsKeepServingAfterTwoBillionDraws() {
		for (STPool pool : new STPool[] {P.GODW, P.M4, P.V2, P.FP, P.FC, P.ST, P.UIT, P.UIE, P.RndInt, P.RndAbsInt, P.RndFloat, P.RndAbsFloat, P.RndDouble, P.RndAbsDouble}) {
			// Starting every pool's index one below Integer.MAX_VALUE makes the draws during play
			// go past the int maximum.
			ReflectionHelpers.setField(pool, "index", Integer.MAX_VALUE - 1);
		}
		openGroupAndLevel(1, 0);
		h.waitSeconds(1.5);
		h.tap(540, 1000);
		h.waitSeconds(1);
		assertEquals(Core.LevelState.lsInProgress, g.levelInst.levelState);
	}
}
