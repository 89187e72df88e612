package com.mitavan.grakk.breckbriekir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.texture.TextureController;
import com.evvitro.games.lib.texture.TextureControllerImage;
import com.mitavan.grakk.breckbriekir.game.core.ui.CampaignMenuChamber;
import com.mitavan.grakk.breckbriekir.game.game.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity brings up the GL surface, setupGL builds the Game, frames update and draw it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	static boolean anyTextureLoaded() {
		for (TextureControllerImage image : TextureController.sharedTextureController().textureImages.values()) {
			if (image.textureID != 0) return true;
		}
		return false;
	}

	@Test
	public void framesReachGameIterateAndDraw() {
		GameHarness h = GameHarness.launch(0);
		Game game = h.game();
		assertNotNull(game);

		// Textures load when first drawn.
		for (TextureControllerImage image : TextureController.sharedTextureController().textureImages.values()) {
			image.unload();
		}
		h.frame();
		assertTrue(anyTextureLoaded());

		// A chamber's unlock animation runs on the frames' time: 1.35 s of delay, 1 s later 0.35 s are left.
		CampaignMenuChamber chamber = game.currentPage().chambers.get(0);
		chamber.chamberUnlockedFirstTime();
		h.waitSeconds(1);
		assertEquals(-0.35f, chamber.chamberUnlockedIteration, 0.02f);
	}

	@Test
	public void setupGLNamesEveryPredefinedAttributeLayout() {
		GameHarness.launch(0);
		assertTrue(GLUtil.sharedUtil().loadShaders("TextureShader", GLUtil.PROGRAM_CUSTOM, GLUtil.texture2DColorVertexAttributes, 3));
	}
}
