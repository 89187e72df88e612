/*
 * Holds a fixed set of colours that TextureFont binds by index for "{n}" markers. The alpha
 * variants pass the stored colour and alpha through Util.FloatColorFade and bind the result.
 * defaultTintIndex is 0 after each constructor.
 */
package com.evvitro.games.lib.texture;

import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.Util;

public class TintArray {
	int defaultTintIndex;
	int tintCount;

	FloatColor tints[];
	
	/**
	 * Copies the first aTintCount references, not the colours, and aTints must hold at least that
	 * many.
	 */
	public TintArray(FloatColor[] aTints, int aTintCount) {
		this.tintCount = aTintCount;
		this.tints = new FloatColor[this.tintCount];
		for (int i=0; i<this.tintCount; ++i) {
			this.tints[i] = aTints[i];
		}
	}
	public TintArray(FloatColor aTint) {
		this.tintCount = 1;
		this.tints = new FloatColor[this.tintCount];
		this.tints[0] = aTint;
	}
	
	/**
	 * Fills every slot from Util.opaqueWhiteNew().
	 */
	public TintArray(int aTintCount) {
		this.tintCount = aTintCount;
		this.tints = new FloatColor[this.tintCount];
		for (int i=0;i<this.tintCount; ++i ) {
			this.tints[i] = Util.opaqueWhiteNew();
		}
	}
	
	public void dealloc() {
	}
	
	public FloatColor defaultTint() {
		return this.tints[this.defaultTintIndex];
	}
	
	public void bindTint(int index) {
		GLUtil.sharedUtil().bindFloatColor( tints[index] );
	}
	
	/**
	 * index comes from a single digit in TextureFont, so the array needs an entry for the highest
	 * digit used.
	 */
	public void bindTint(int index,float alpha) {
		GLUtil.sharedUtil().bindFloatColor( Util.FloatColorFade( P.FC.next(), tints[index], alpha) );
	}
	
	public void bindDefaultTint() {
		GLUtil.sharedUtil().bindFloatColor( tints[defaultTintIndex] );
	}
	
	public void bindDefaultTintWithAlpha(float alpha) {
		GLUtil.sharedUtil().bindFloatColor( Util.FloatColorFade( P.FC.next(), tints[defaultTintIndex], alpha) );
	}
}
