/*
 * Shows a revealed key that pops up where it spawned, holds, then flies to a fixed corner slot and
 * stays there at half size. A clock clamped to 0..3 drives the drawing: the pop runs until 1.5,
 * the flight runs from 2.25 to 3, and at exactly 3 the key is drawn straight at the slot. A
 * particle emitter is drawn additively under the frame with the same transform. Only the clock is
 * saved. initFromData sets the frame again but not the emitter, so only keys made through initAt
 * draw particles.
 */
package com.mitavan.grakk.breckbriekir.game.core.ui;

import android.opengl.GLES20;

import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.mitavan.grakk.breckbriekir.game.core.VirtualGameObject;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class KeyIndicator extends VirtualGameObject
{
public FloatPoint finalPosition = new FloatPoint();
public Frame frame;
public float iteration;
public EmitterInst emitterInst;
/**
 * Static scratch matrix passed to the translate calls in drawWithMatrix, so every instance writes
 * into the same object.
 */
private static GLKMatrix4 tempMatrix = new GLKMatrix4();

	@Override
	public KeyIndicator initAt(FloatPoint aPosition, LevelInst aLevelInst)
	{
	super.initAt(aPosition, aLevelInst);
	layer = -2;
	frame = levelInst.gameTexture.frameGroups.get(2).frames.get(0);
	emitterInst = levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitterBundles.get(7).emitters.get(0), 0, Util.FloatPointZero(), true, true);
	// The slot is computed once from the level's extra world width and view height, and
	// finalPosition is passed in as the output point.
	finalPosition = Util.FloatPointMake(finalPosition, -levelInst.extraWorldSize.x + 52, levelInst.viewSize.height - 136);
	levelInst.playSound("SpecialTreasure-Reveal");
	return this;
	}
	
	@Override
	public KeyIndicator initFromData(NSData aData, IntRef aOffset, LevelInst aLevelInst)
	{
	super.initFromData(aData, aOffset, aLevelInst);
	layer = -2;
	frame = levelInst.gameTexture.frameGroups.get(2).frames.get(0);
	return this;
	}
	
	@Override
	public boolean iterateByDelta(float delta)
	{
	// Clamping to exactly 3.0 lets the iteration == 3 test in drawWithMatrix match. Returning
	// false means the key never asks to be removed.
	if(iteration < 3.0f)
		iteration = M.MIN(iteration + delta, 3.0f);
	return false;
	}
	
	@Override
	public void drawWithMatrix(GLKMatrix4 matrix)
	{
	GLKMatrix4 m4;
	if(iteration == 3)
		m4 = GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4Translate(tempMatrix, matrix, finalPosition.x, finalPosition.y + levelInst.levelOffset, 0), 0.5f);
	else
		{
		float interp = 0.0f;
		// interp stays 0 until 2.25, then eases from 0 to 1 by 3.0.
		if(iteration > 2.25f)
			interp = Util.halfSineInterval(Util.normalizedInterval(iteration, 2.25f, 3.0f));
		float scale = 1.0f;
		if(iteration < 1.5f)
			scale = 2.0f * M.sinf(iteration / 1.5f * M.PI * 5 / 6);
		else if(iteration > 2.25f)
			scale = Util.bubbleInterval(Util.normalizedInterval(iteration, 2.25f, 3.0f));
		scale *= 0.5f;
		FloatPoint p = Util.FloatPointLerpPool(position, Util.FloatPointMakePool(finalPosition.x, finalPosition.y + levelInst.levelOffset), interp);
		// Adds a vertical arc to the flight, with zero offset wherever bubbleInterval returns 1.
		p.y -= (Util.bubbleInterval(interp) - 1) * 180;
		m4 = GLUtil.GLKMatrix4Scale2Self(GLUtil.GLKMatrix4Translate2(tempMatrix, matrix, p), scale);
		}
	// The emitter is drawn additively. The blend is then set back to ONE, ONE_MINUS_SRC_ALPHA
	// before the frame, so the frame and later draws use normal premultiplied blending.
	GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
	if(emitterInst != null)
		emitterInst.drawWithMatrix(m4, levelInst.globalTint);
	GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	levelInst.glUtil.bindFloatColor(levelInst.globalTint);
	levelInst.glUtil.bind2DMatrix(m4);
	frame.draw();
	}
	
	@Override
	public void loadFromData(NSData aData, IntRef aOffset)
	{
	super.loadFromData(aData, aOffset);
	// Read after the superclass fields, with the same size as saveToData writes.
	iteration = aData.getBytes(iteration, aOffset, F.sizeof(iteration));
	}
	
	@Override
	public void saveToData(NSMutableData aData)
	{
	super.saveToData(aData);
	aData.appendBytes(iteration, F.sizeof(iteration));
	}
	
}
