/*
 * Launches the game for each test and checks the data its own loaders read: the menu texture,
 * campaign pages, chambers and sounds; every campaign level against its chamber together with the
 * in-game texture; and the mine level's scenes and train. The helpers assert non-null values and
 * lower bounds on counts, so the data may grow past them without failing. Textures not loaded at
 * start are loaded explicitly before they are inspected.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evvitro.games.lib.finaltexture.FinalTexture;
import com.evvitro.games.lib.particles.EmitterBundle;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.texture.FrameGroupBundle;
import com.evvitro.games.lib.texture.TextureFont;
import com.mitavan.grakk.breckbriekir.GameHarness;
import com.mitavan.grakk.breckbriekir.game.core.mine.MineLevelInst;
import com.mitavan.grakk.breckbriekir.game.core.mine.MineTrain;
import com.mitavan.grakk.breckbriekir.game.core.ui.CampaignMenuChamber;
import com.mitavan.grakk.breckbriekir.game.core.ui.CampaignMenuPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shipped data files, read by the program's own loaders when it loads them, hold the names
 * and indexes the code asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
	/**
	 * JUnit makes a new instance per test method, so each test launches afresh; field initializers
	 * run in textual order, so the shared GameData and Profile are fetched after the launch.
	 */
	GameHarness h = GameHarness.launch();
	GameData gameData = GameData.sharedGameData();
	Profile profile = Profile.sharedProfile();

	/**
	 * Space-separated sound keys; the menu test splits them and requires soundForKey to resolve
	 * each one.
	 */
	static final String SOUNDS = "Ball-Add Ball-Collision-Chain-01 Ball-Collision-Chain-02 Ball-Collision-Chain-03 Ball-Collision-Fiery "
			+ "Ball-Collision-Icy Ball-Collision-Lightning Ball-Collision-Overload Ball-Collision-Soft Ball-Destroy "
			+ "Ball-DetonateToCollectables Ball-DetonationGlow Ball-Effect-Fiery-Apply Ball-Effect-Icy-Apply "
			+ "Ball-Effect-Lightning-Apply Ball-Effect-Massive-Apply Ball-Effect-Overload-Apply Ball-ExtraGold-Apply "
			+ "Ball-Regain Ball-Spawn Ball-Speed-Apply Ball-Split Ball-StickToPaddle BallOverloadProjectile-Destroy "
			+ "BombBrick-Destroy Brick-Damage-Metal Brick-Damage-Rock-01 Brick-Damage-Rock-02 Brick-Damage-Rock-03 "
			+ "Brick-Damage-Special ChainLink-Destroy CrateBrick-Destroy CrystalBrick-Effect CrystalCollectable-Collect "
			+ "GlassBrick-Destroy GoldCollectable-Collect LevelInst-Common-MissionCriteriaMet "
			+ "LevelInst-Mine-Grinder-BreakingBrick LevelInst-Mine-Grinder-InProgress LevelInst-Mine-Grinder-Start "
			+ "LevelInst-Mine-Grinder-Stop LevelInst-Mine-GrinderStop-Acquire LevelInst-Mine-GrinderStop-Activate "
			+ "Menu-CampaignSub-CompleteLevel-Button Menu-CampaignSub-CompleteLevel-Checkpoint "
			+ "Menu-CampaignSub-RevealLevel-Normal Menu-CampaignSub-RevealLevel-Special MineTrain-Moving "
			+ "MineWagon-Destroy Paddle-Cannon-Apply Paddle-Cannon-FireProjectile Paddle-Destroy Paddle-Extension-Apply "
			+ "Paddle-Extension-Change Paddle-Lock-Apply Paddle-Lock-Remove Paddle-Magnet-Apply Paddle-Magnet-Attract "
			+ "Paddle-ReleaseBalls Paddle-Slow-Apply Paddle-Slow-Remove PaddleProjectile-Destroy PowerUp-Collect "
			+ "RelicCollectable-Collect SpecialTreasure-Reveal TeslaCoilBrick-Effect UnbreakableBrick-Destroy VeinBrick-Destroy";

	/**
	 * minFrames is a lower bound; the group is returned so callers can check it further or compare
	 * it.
	 */
	static FrameGroup group(FrameGroup group, int minFrames) {
		assertNotNull(group);
		assertTrue(group.frames.count() >= minFrames);
		return group;
	}

	static void groups(FrameGroupBundle bundle, int minGroups) {
		assertNotNull(bundle);
		assertTrue(bundle.frameGroups.count() >= minGroups);
	}

	static void emitters(EmitterBundle bundle, int minEmitters) {
		assertNotNull(bundle);
		assertTrue(bundle.emitters.count() >= minEmitters);
		// Each slot up to the count must hold an emitter, not just the count be large enough.
		for (int i = 0; i < bundle.emitters.count(); i++) assertNotNull(bundle.emitters.get(i));
	}

	static void fonts(FinalTexture texture) {
		for (TextureFont font : texture.fonts) {
			// Every font needs a frame for each character code from 32 to 127.
			for (char ch = 32; ch < 128; ch++) assertNotNull(font.frames[ch]);
		}
	}

	/** Menu-Campaign.sc and its texture and AllSounds.snd, as the start loaded them; the shop and tablet textures. */
	@Test
	public void menuPagesChambersTextureAndSounds() {
		FinalTexture t = gameData.menuTexture;
		// Lower bounds on frame counts for frame groups 0 to 4, by position; group 3 needs at
		// least 120.
		int[] minFrames = {1, 1, 8, 120, 1};
		for (int i = 0; i < minFrames.length; i++) group(t.frameGroups.get(i), minFrames[i]);
		fonts(t);
		// The menu texture must have exactly 12 emitters, and each of them must be present.
		assertEquals(12, t.emitters.count());
		for (int i = 0; i < 12; i++) assertNotNull(t.emitters.get(i));
		emitters(t.emitterBundles.get(0), 1);

		// Page 0 has a chamber per page; the pages' chambers number the campaign levels 0, 1, ...
		int pages = gameData.campaignMenuPages.count(), next = 0, specials = 0;
		// Page 0 holds one chamber per other page, so with 5 pages it has 4 chambers.
		assertEquals(pages - 1, gameData.campaignMenuPages.get(0).chambers.count());
		for (int p = 1; p < pages; p++) {
			CampaignMenuPage page = (CampaignMenuPage) gameData.campaignMenuPages.get(p);
			for (CampaignMenuChamber chamber : page.chambers) {
				// Chambers on pages 1 onward are numbered consecutively from 0 across pages;
				// next++ yields the expected index and then advances.
				assertEquals(next++, chamber.chamberIndex);
				group(chamber.frameGroup, 24);
				// The thumbnail is looked up by the chamber's campaign-wide index, so each page's
				// thumbnail group needs at least chamberIndex + 1 frames.
				assertNotNull(page.levelThumbnailsFrameGroup.frames.get(chamber.chamberIndex));
				specials += chamber.isSpecial ? 1 : 0;
			}
		}
		// At least one chamber must be special, and not all of them.
		assertTrue(specials > 0 && specials < next);

		// The key is passed as the assertion message, so a failure names the missing sound.
		for (String name : SOUNDS.split(" ")) assertNotNull(name, gameData.sounds.soundForKey(name));

		// The shop and tablet textures are loaded here on demand before their frame groups are
		// checked.
		gameData.loadShopTexture();
		// The bound is the one-time discount image's index plus one, so that index exists in the
		// group.
		group(gameData.shopTexture.frameGroups.get(Core.shopFrameGroupShopElements), Core.shopFrameShopElementsImageDiscountOneTime + 1);
		gameData.loadTabletTexture();
		group(gameData.tabletTexture.frameGroups.get(Core.tabletFrameGroupTablets), Core.TabletType.ttCount.value);
	}

	/**
	 * Campaign.sc: a level for each chamber, special where the chamber is, one big enough to hold a
	 * key; its texture, and MainTextures.tx by the positions the code indexes.
	 */
	@Test
	public void campaignLevelsMatchTheirChambers() {
		// The in-game texture is loaded for the profile's paddle type, paddle shape and ball type
		// before the levels are built.
		gameData.loadInGameTextureForPaddleType(profile.paddleType, profile.paddleShape, profile.ballType);
		int keyLevels = 0;
		for (int p = 1; p < gameData.campaignMenuPages.count(); p++) {
			for (CampaignMenuChamber chamber : ((CampaignMenuPage) gameData.campaignMenuPages.get(p)).chambers) {
				// Builds the campaign level for each chamber in turn; the built level replaces
				// profile.levelInst.
				profile.setLevelInstWithGameMode(Core.GameMode.gmCampaign, 0, chamber.chamberIndex, 3);
				LevelInst level = profile.levelInst;
				assertEquals(chamber.chamberIndex, level.levelIndex);
				assertEquals(chamber.isSpecial, level.isSpecial);
				assertTrue(level.gameObjects.count() > 0);
				// The cast holds for every campaign level; levels with at least one key brick are
				// counted.
				keyLevels += ((CampaignLevelInst) level).getKeyBrickCount() > 0 ? 1 : 0;
			}
		}
		assertTrue(keyLevels > 0);
		FinalTexture t = profile.scenes.texture;
		// Frame group 0 must be the very object registered under "Effects", with at least 8
		// frames.
		assertEquals(t.frameGroupsByName.get("Effects"), group(t.frameGroups.get(0), 8));
		group(t.frameGroupsByName.get("Background"), 3);
		group(t.frameGroupsByName.get("Collectable-Relic-Any"), 1);
		emitters(t.emitterBundles.get(0), 6);
		for (String name : new String[] {"Collectable-Gold", "Collectable-Crystal", "Collectable-Crystal-Blue", "Collectable-Relic-01"}) {
			// Each listed collectable template must carry a positive "Collectable-Value".
			assertTrue(profile.scenes.objectTemplates.get(name).properties.intForKey("Collectable-Value") > 0);
		}

		t = gameData.inGameTexture;
		// Lower bounds for frame groups 0 to 6 by position; group 3 needs a frame per power-up
		// type.
		int[] minFrames = {1, 8, 1, Core.powerUpTypeCount, 2, 120, 13};
		for (int i = 0; i < minFrames.length; i++) group(t.frameGroups.get(i), minFrames[i]);
		// Each power-up frame must carry a shape.
		for (int i = 0; i < Core.powerUpTypeCount; i++) assertNotNull(t.frameGroups.get(3).frames.get(i).shape);
		fonts(t);
		// Bundles 0 to 7 need at least 6 frame groups, and bundles 8 to 12 need at least 4.
		for (int i = 0; i < 8; i++) groups(t.frameGroupBundles.get(i), 6);
		for (int i = 8; i < 13; i++) groups(t.frameGroupBundles.get(i), 4);
		// Bundles 13 and 14 hold a paddle group of at least 12 frames, of which frames 1 to 3 need
		// shapes, plus a second group of at least one frame.
		for (int i = 13; i < 15; i++) {
			FrameGroup paddle = group(t.frameGroupBundles.get(i).frameGroups.get(0), 12);
			for (int f = 1; f <= 3; f++) assertNotNull(paddle.frames.get(f).shape);
			group(t.frameGroupBundles.get(i).frameGroups.get(1), 1);
		}
		for (int i = 0; i < 12; i++) assertNotNull(t.emitters.get(i));
		// Minimum emitters per bundle: 13 for bundles 10 and 11, 4 for bundle 1, and 2 for the
		// rest.
		for (int i = 0; i < 12; i++) emitters(t.emitterBundles.get(i), i >= 10 ? 13 : i == 1 ? 4 : 2);
		// There must be an image named with the "LevelObjects-Ball-" prefix for each ball type
		// texture name.
		for (String name : GameData.ballTypeTextureNames) assertNotNull(t.texture.textureImagesByName.get("LevelObjects-Ball-" + name));
		assertNotNull(t.texture.textureImagesByName.get("LevelObjects-BallSamples"));
	}

	/** Mine.sc: first, normal and rail stripes and an island whose fragments the wagons drop. */
	@Test
	public void mineStripesIslandAndWagonFragments() {
		gameData.loadInGameTextureForPaddleType(profile.paddleType, profile.paddleShape, profile.ballType);
		profile.setLevelInstWithGameMode(Core.GameMode.gmMine, 0, 0, 3);
		MineLevelInst mine = (MineLevelInst) profile.levelInst;
		// All four scene lists must be non-empty for a mine level to generate stripes.
		assertTrue(mine.firstStripeScenes.count() > 0 && mine.stripeScenes.count() > 0 && mine.railStripeScenes.count() > 0 && mine.islandScenes.count() > 0);
		assertTrue(mine.gameObjects.count() > 0);
		FinalTexture t = profile.scenes.texture;
		group(t.frameGroupsByName.get("Background"), 12);
		group(t.frameGroupsByName.get("Overlay-Brick-WagonEdge-B"), 3);
		group(t.frameGroupsByName.get("Overlay-Brick-WagonEdge-T"), 3);
		for (int i = 1; i <= 4; i++) group(t.frameGroupsByName.get("Overlay-Brick-Web-H" + i), 1);
		emitters(t.emitterBundlesByName.get("Background"), 5);
		for (String name : new String[] {"Special-Wagon", "Overlay-Rail", "Brick-Simple1HP-090x090-H4-C3-Gray"}) {
			assertNotNull(profile.scenes.objectTemplates.get(name));
		}

		// Digging down to the first rail stripe sends a train whose wagons drop the island's fragments.
		mine.levelOffset = -2500;
		// With the offset set deep enough, generating bricks must create a MineTrain among the
		// virtual objects; the loop keeps the last one found.
		mine.generateBricks();
		MineTrain train = null;
		for (Object o : mine.createdVirtualGameObjects) if (o instanceof MineTrain) train = (MineTrain) o;
		assertNotNull(train);
		// Only a single draw is checked, so the assertion holds reliably only if this generator
		// yields "Blue" and nothing else.
		assertEquals("Blue", train.crystalFragmentSuffixGenerator.randomObject());
	}
}
