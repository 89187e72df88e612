/*
 * Launches the game at the configured screen, waits half a second, and then drives the map's
 * screens. It mostly taps controls, converting their draw positions to tap coordinates, and reads
 * the Game and its Profile to check the results. Some steps call the game directly, such as
 * buyUpgrade, startLevel or leaveLevel, or set profile fields to reach a state quickly. tearDown
 * clears the billing paid flag and the stored profile copy, because both outlive a single launch.
 */
package com.mitavan.grakk.breckbriekir.game.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evvitro.games.lib.iap.TestBilling;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSUbiquitousKeyValueStore;
import com.evvitro.games.lib.signin.SignInService;
import com.evvitro.games.lib.skhandler.SKHandler;
import com.mitavan.grakk.breckbriekir.GameHarness;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.Profile;
import com.mitavan.grakk.breckbriekir.game.core.mission.Mission;
import com.mitavan.grakk.breckbriekir.game.core.ui.CampaignMenuChamber;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Game's screens over the map, each job through the running program driven by taps on its
 * controls: upgrades, shop, gift, launch bonus, wagon, missions, tablets, collection,
 * achievements, and the store copy merged at start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameHarness.SCREEN)
public class GameScreensTest {
	GameHarness h;
	Game g;
	Profile p;

	@Before
	public void setUp() {
		h = GameHarness.launch().waitSeconds(0.5);
		g = h.game();
		p = g.profile;
	}

	@After
	public void tearDown() {
		// Both values are shared beyond the launched game, so they are reset for the next test.
		TestBilling.setPaid(false);
		NSUbiquitousKeyValueStore.defaultStore().removeObjectForKey("Profile");
	}

	void tap(Control c) {
		// Dividing by drawScale turns the control's draw position into the harness's tap
		// coordinates.
		h.tap(c.drawPosition.x / g.drawScale, c.drawPosition.y / g.drawScale);
	}

	/**
	 * Taps the first control with that name that is touchable in the current state; if there is
	 * none, the test fails and names the sub-state.
	 */
	void tap(Game.ControlName name) {
		for (Control c : g.controls)
			if (c.name == name && c.isTouchableInCurrentState(g.state)) {
				tap(c);
				return;
			}
		throw new AssertionError("no " + name + " in " + g.state.subState);
	}

	@Test
	public void upgradeIsBoughtWithEnoughGoldOnly() {
		Core.UpgradeType magnet = Core.UpgradeType.utGeneralPaddleCollectableMagnet;
		tap(Game.ControlName.cnUpgrades);
		assertEquals(Game.GameSubState.gssUpgrades, g.state.subState);
		// With no gold the tap buys nothing, so the level stays at 0.
		tap(g.upgradeControls[magnet.value]);
		assertEquals(0, p.upgrades.currentLevelOfUpgrade(magnet));
		int cost = p.upgrades.nextCostOfUpgrade(magnet);
		// Exactly the cost is earned, so after the purchase the gold is 0.
		p.goldEarned(cost, Core.CurrencySource.csMission);
		tap(g.upgradeControls[magnet.value]);
		assertEquals(1, p.upgrades.currentLevelOfUpgrade(magnet));
		assertEquals(0, p.currentGoldAmount());
		// At the highest level nothing is spent.
		p.upgrades.currentUpgradeLevels[magnet.value] = p.upgrades.maxLevelOfUpgrade(magnet);
		p.goldEarned(100000, Core.CurrencySource.csMission);
		assertFalse(g.buyUpgrade(magnet));
		assertEquals(100000, p.currentGoldAmount());
	}

	@Test
	public void wagonCapacityUpgradeKeepsTheWagonsGold() {
		Core.UpgradeType capacity = Core.UpgradeType.utGeneralWagonGoldCapacity;
		// Moving the last collect time back builds up gold in the wagon; buying more capacity must
		// keep that amount, within 1.
		p.lastMineGoldCollect -= 21600;
		int before = p.currentMineGoldAmount();
		p.goldEarned(p.upgrades.nextCostOfUpgrade(capacity), Core.CurrencySource.csMission);
		assertTrue(g.buyUpgrade(capacity));
		assertEquals(before, p.currentMineGoldAmount(), 1);
	}

	@Test
	public void shopListsProductsAndAPurchaseEndsUnpaid() {
		tap(Game.ControlName.cnShop);
		h.waitSeconds(3);
		// The product list arrives after the wait, so the first gold product must then be known.
		assertNotNull(SKHandler.sharedHandler().productForKey(Game.goldProductId(0, 0)));
		tap(g.shopControls[0]);
		h.waitSeconds(3);
		// While billing is unpaid, the purchase ends with this status and no gold.
		assertEquals("The purchase was not completed", g.shopStatus);
		assertEquals(0, p.currentGoldAmount());
		TestBilling.setPaid(true);
		tap(g.shopControls[0]);
		h.waitSeconds(3);
		// Once billing pays, the first tier's gold amount is credited.
		assertEquals(Core.purchasableGoldAmounts[0], p.currentGoldAmount());
	}

	@Test
	public void giftBecomesReadyAfterItsTimeAndIsCollected() {
		// The gift is not ready at launch; moving lastGiftCollect back and running one frame
		// enables its control.
		assertFalse(g.giftControl.enabled);
		p.lastGiftCollect -= 14400;
		h.frame();
		tap(Game.ControlName.cnGift);
		assertEquals(Game.GameSubState.gssGift, g.state.subState);
		assertEquals(1, p.giftsCollectedInTotal);
		assertNotNull(g.lastGiftText);
		// After collecting the gift, its timer starts again.
		assertTrue(p.giftTimeLeft() > 0);
	}

	@Test
	public void noGiftRaisesABallTypeChanceWithoutBallTypeUpgrades() {
		// Upgrades are reset before each of 200 draws, so no draw may give either ball-type-chance
		// gift type.
		for (int i = 0; i < 200; i++) {
			p.upgrades.reset();
			Core.GiftType type = p.giftManager.generateGift().type;
			assertTrue(type != Core.GiftType.gtBallTypeChanceLevelBased && type != Core.GiftType.gtBallTypeChanceTimeBased);
		}
	}

	@Test
	public void launchBonusIsClaimedOnceADayAndItsKeyOpensTheSpecialChamber() {
		assertEquals(Game.GameSubState.gssNone, g.state.subState);
		// Chamber 0 of group 1 has been played, which opens its special chamber to a key.
		p.levelStatisticsOfGameMode(Core.GameMode.gmCampaign, 0, 0).timesPlayed = 1;
		// Selecting the difficulty refreshes the chambers, after which the special chamber on page
		// 1 is unlocked but not playable.
		g.selectDifficulty(0);
		CampaignMenuChamber special = g.gameData.campaignMenuPages.get(1).chambers.get(3);
		assertTrue(special.isUnlocked);
		assertFalse(special.isPlayable);
		// The sixth day in a row pays a key.
		p.consecutiveLaunchCount = 4;
		// Moving lastLaunchTime back one day makes the next resume a new launch in the streak,
		// which pays from reward row 5.
		p.lastLaunchTime -= 86400;
		// The launch bonus is checked on resume, so the pause and resume bring up its screen.
		h.pause().resume();
		assertEquals(Game.GameSubState.gssLaunchBonus, g.state.subState);
		tap(Game.ControlName.cnClose);
		assertEquals(Core.launchRewardAmounts[5][0], p.currentGoldAmount());
		assertEquals(1, p.currentKeyCount());
		// The key from the bonus makes the special chamber playable.
		assertTrue(special.isPlayable);
		// A second resume on the same day does not show the bonus again.
		h.pause().resume();
		assertEquals(Game.GameSubState.gssNone, g.state.subState);
	}

	@Test
	public void wagonGoldIsCollected() {
		// Enough time is wound back that the wagon holds its full capacity, all of which the
		// collect tap moves into gold.
		p.lastMineGoldCollect -= 43200;
		int full = p.upgrades.currentValueOfUpgrade(Core.UpgradeType.utGeneralWagonGoldCapacity);
		tap(Game.ControlName.cnMineGold);
		assertEquals(full, p.currentGoldAmount());
		assertEquals(0, p.currentMineGoldAmount());
	}

	@Test
	public void missionCompletedInALevelActivatesItsReward() {
		Mission starter = p.missionManager.missionsActive.get(0);
		// The mission is left one short of its objective, so finishing a level completes it.
		starter.objectiveAmountDone = starter.objectiveAmount - 1;
		p.missionManager.levelFinished(true);
		assertEquals(1, p.missionManager.missionsCompleted.count());
		tap(Game.ControlName.cnMissions);
		assertEquals(starter, g.missionContainers.get(0).mission);
		tap(g.missionControls[0]);
		assertEquals(starter.reward.amount, p.currentGoldAmount());
		// Activating the reward posts this message text as the newest message.
		assertEquals("Reward: " + starter.reward.amount + " gold", g.messages.lastObject().text);
		assertEquals(0, p.missionManager.missionsCompleted.count());
	}

	@Test
	public void foundTabletShowsInTheTabletsScreen() {
		// A tablet is acquired first; opening the tablets screen loads the tablet texture.
		Core.TabletType tablet = p.upgrades.acquireRandomTablet();
		tap(Game.ControlName.cnCollection);
		tap(Game.ControlName.cnTablets);
		assertEquals(Game.GameSubState.gssTablets, g.state.subState);
		assertNotNull(g.gameData.tabletTexture);
		assertTrue(p.upgrades.isTabletAcquired(tablet));
		// Back returns from the tablets screen to the collection.
		h.back();
		assertEquals(Game.GameSubState.gssCollection, g.state.subState);
	}

	@Test
	public void chosenBallTypeIsTheNextLevelsBall() {
		tap(Game.ControlName.cnCollection);
		// Without the Icy upgrade the tap leaves the plain ball selected; after the upgrade level
		// is set to 1, the same tap selects Icy.
		tap(g.ballTypeControls[Core.BallType.btIcy.value]);
		assertEquals(Core.BallType.btPlain, p.ballType);
		p.upgrades.currentUpgradeLevels[Core.UpgradeType.utBallTypeIcy.value] = 1;
		tap(g.ballTypeControls[Core.BallType.btIcy.value]);
		assertEquals(Core.BallType.btIcy, p.ballType);
		h.back();
		g.startLevel(Core.GameMode.gmMine, 0, false);
		h.frame();
		// A level started afterwards uses the chosen ball type.
		assertEquals(Core.BallType.btIcy, g.levelInst.ballType);
	}

	@Test
	public void achievementAndScoresReachTheSignInStandIn() {
		p.goldEarned(100000, Core.CurrencySource.csMission);
		// Earning 100000 gold puts the first accumulate-gold achievement at 100 percent and the
		// second at 40.
		assertEquals(100.0f, SignInService.achievements.get("AncientBricks_AccumulateGold_1"), 0.01f);
		assertEquals(40.0f, SignInService.achievements.get("AncientBricks_AccumulateGold_2"), 0.01f);
		// Scores go to the leaderboards when a level has been left.
		SignInService.scores.clear();
		g.startLevel(Core.GameMode.gmMine, 0, false);
		h.frame();
		g.leaveLevel();
		h.frame();
		// The gold total reaches the leaderboard only after a level has been left.
		assertEquals(100000L, (long) SignInService.scores.get("leaderboard.gold_earned"));
	}

	@Test
	public void storeCopyIsMergedAtStart() {
		p.goldEarned(700, Core.CurrencySource.csMission);
		p.upgrades.acquireRandomTablet();
		// The profile is saved to data, compacted and stored under "Profile" in the key-value
		// store; a fresh launch must merge it back and restore 700 gold and 1 tablet.
		NSMutableData data = new NSMutableData().init();
		p.saveToData(data, true);
		data.compactBufferToPosition();
		NSUbiquitousKeyValueStore.defaultStore().setObject(data, "Profile");
		NSUbiquitousKeyValueStore.defaultStore().synchronize();
		// h is replaced by the new launch, and its game's profile is the one checked.
		h = GameHarness.launch();
		assertEquals(700, h.game().profile.currentGoldAmount());
		assertEquals(1, h.game().profile.upgrades.acquiredTabletCount);
	}
}
