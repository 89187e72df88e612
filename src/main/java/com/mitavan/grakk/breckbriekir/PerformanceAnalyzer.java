/*
 * Runs the engine's performance test by drawing the splash frame, centred and scaled to screen
 * width, with a slowly growing zoom. initTest must run first to set up the GL helper, the
 * projection and the frame. On its second call, preDraw loads the menu texture's static images and
 * returns true. onFinish stores and commits the results, loads resources and may start sign-in on
 * the UI thread.
 */
package com.mitavan.grakk.breckbriekir;

import android.opengl.GLES20;

import com.mitavan.grakk.breckbriekir.game.game.Game;
import com.evvitro.games.engine.app.STApplication;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.core.G;
import com.evvitro.games.engine.core.STSystem;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.engine.user.STUserDataManager;
import com.evvitro.games.engine.utils.STPerformanceAnalyser;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.Util;

public class PerformanceAnalyzer extends STPerformanceAnalyser
{
	int frameCount = 0;
	float scale = 1;
	Frame bgf = null;
	public GLUtil glUtil;
	GLKMatrix4 tmpMatrix;
	GLKMatrix4 uiProjectionMatrix;


	public PerformanceAnalyzer(int iterationT, float targetFPST, float minFPST) {
		super(iterationT, targetFPST, minFPST);
	}

	@Override
	public boolean preDraw() {
		// Counts preDraw calls, so the texture load runs once, on the second call.
		frameCount++;
		glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
		Game.game().gameData.menuTexture.texture.vertexArray.bindArray();
		tmpMatrix.set(uiProjectionMatrix);
		// Draw fake obj
		glUtil.bindFloatColor(Util.opaqueWhitePool(), 1);
		// Moves to screen centre, scales the frame's width to the screen, then applies the zoom; a
		// 1080-wide screen with a 540-wide frame gives 2 times scale.
		glUtil.bind2DMatrix(tmpMatrix.translate(G.screenWidth / 2, G.screenHeight / 2, 0).scale(G.screenWidth / bgf.rect.size.width).scale(scale));
		bgf.draw();
		
		boolean result = false;
		if(frameCount ==2) {
			Game.game().gameData.menuTexture.texture.loadTextureImagesStaticOnly(true);
			result = true;
		}
		return result;
	}

	@Override
	public void drawTest() {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		// The zoom grows on each test frame; after 100 frames, scale is 1.06.
		scale += 0.0006f;
		glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
		Game.game().gameData.menuTexture.texture.vertexArray.bindArray();
		tmpMatrix.set(uiProjectionMatrix);
		glUtil.bindFloatColor(Util.opaqueWhitePool(), 1);
		glUtil.bind2DMatrix(tmpMatrix.translate(G.screenWidth / 2, G.screenHeight / 2, 0).scale(G.screenWidth / bgf.rect.size.width).scale(scale));
		bgf.draw();
	}

	@Override
	public void initTest() {
		glUtil = GLUtil.sharedUtil();
		STSystem.performanceTestResultClamp = 1.0f;
		// Orthographic projection with its origin at the top left and y growing downward, since
		// bottom is screenHeight and top is 0.
		uiProjectionMatrix = GLKit.GLKMatrix4MakeOrtho(0.0f, G.screenWidth, G.screenHeight, 0.0f, -1.0f, 1.0f);
		bgf = Game.game().gameData.menuTexture.frameGroupsByName
				.get("Splash").frameAtIndex(0);
		bgf.textureImage.load();
		tmpMatrix = new GLKMatrix4();
		
	}
	
	@Override
	public void onFinish() {

		D.i("Performance Result: " + fps + ", " + resultRaw);
		STSystem.performanceTestResultClamp = resultClamp;
		STSystem.performanceTestResultRaw = resultRaw;
		STUserDataManager.IsPerformanceTested.set(true, false);
		STUserDataManager.PerformanceValue.set(resultRaw, false);
		STUserDataManager.commit();
		try {
			STApplication.instance.__loadResources();
		} catch (Exception ex) {
			D.fatal(ex);
		}
		// Sign-in is requested only when login has not failed and the activity requires Google
		// Play, and it is posted to the UI thread.
		if (!MainActivity.loginFailed
				&& STMainActivity.instance.googlePlayRequired) {
			MainActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MainActivity.instance.signIn(false);
				}
			});
		}
	}
}
