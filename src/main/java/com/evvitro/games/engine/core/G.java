/*
 * Holds global static settings and three lookup tables that init fills and the getNextRandom
 * methods read in a cycle: evenly spaced floats, absolute values of random ints and unit direction
 * vectors. init must run first, since before it the float table is all zero and the direction
 * table holds nulls.
 */
package com.evvitro.games.engine.core;

import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.texture.Texture;
import com.evvitro.games.lib.texture.TextureFont;
import com.evvitro.games.lib.util.STUtil;

import java.util.Map;

public class G {

	public final static long MtoN = 100000;
	public final static long MtoS = 100000000;
	public final static String resourceFolder = "GameResources";
	public static int screenWidth, screenHeight;
	public static int currentTexture = -1;
	public static Texture texture = null;
	public static Map<String, FrameGroup> itemsByName = null;
	public static TextureFont scoreFont = null;
	public static float fps = 60;
	public static float designedWidth= 2048, designedHeight= 1536, dwr=1;
	public static STVector2 admobBannerSize = new STVector2();
	
	public static int NUMBER_OF_RANDOM_NUMBER = 1024;
	
	public static float randomFloatValues[] = new float[NUMBER_OF_RANDOM_NUMBER];
	public static int randomIntValues[] = new int[NUMBER_OF_RANDOM_NUMBER];

	public static STVector2 randomDirection2D[] = new STVector2[NUMBER_OF_RANDOM_NUMBER];
	
	public static double MtoNd = MtoN;
	
	public static boolean init() {
		int i;
		// delta is 2π/1024, so direction i points at angle -i·delta; i = 256 gives about (0, -1).
		float delta = M.PI2 / NUMBER_OF_RANDOM_NUMBER;
		for (i = 0; i < NUMBER_OF_RANDOM_NUMBER; i++) {
			// Values start ascending as i/1024, from 0 up to 1023/1024; i = 512 gives 0.5.
			randomFloatValues[i] = (float) (1 * i) / NUMBER_OF_RANDOM_NUMBER;
			randomIntValues[i] = M.abs(M.rnd.nextInt());
			randomDirection2D[i] = new STVector2(M.cosf(-i * delta), M.sinf(-i * delta));
		}
		STUtil.shuffleArray(randomFloatValues);
		STUtil.shuffleArray(randomFloatValues);
		STUtil.shuffleArray(randomFloatValues);
		STUtil.shuffleArray(randomFloatValues);
		STUtil.shuffleArray(randomFloatValues);
		STUtil.shuffleArray(randomDirection2D);
		STUtil.shuffleArray(randomDirection2D);
		STUtil.shuffleArray(randomDirection2D);
		STUtil.shuffleArray(randomDirection2D);
		STUtil.shuffleArray(randomDirection2D);
		return true;
	}
	
	public static int nextRandomFloatValue = 0;
	public static int nextRandomIntValue = 0;
	public static int nextRandomDir = 0;

	public static float getNextRandomFloat() {
		// The cursor is reset at 1023 and then incremented, so reads cycle through slots 1 to 1023
		// and slot 0 is never returned.
		if (nextRandomFloatValue >= NUMBER_OF_RANDOM_NUMBER - 1)
			nextRandomFloatValue = 0;
		nextRandomFloatValue++;
		return randomFloatValues[nextRandomFloatValue];
	}
	public static int getNextRandomInt() {
		if (nextRandomIntValue >= NUMBER_OF_RANDOM_NUMBER - 1)
			nextRandomIntValue = 0;
		nextRandomIntValue++;
		return randomIntValues[nextRandomIntValue];
	}
	/**
	 * Returns the stored vector itself, so changing its components changes that table entry for
	 * every later caller.
	 */
	public static STVector2 getNextRandomDirection() {
		if (nextRandomDir >= NUMBER_OF_RANDOM_NUMBER - 1)
			nextRandomDir = 0;
		nextRandomDir++;
		return randomDirection2D[nextRandomDir];
	}
}
