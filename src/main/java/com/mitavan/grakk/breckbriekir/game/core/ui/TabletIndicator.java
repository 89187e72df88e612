/*
 * Plays the key's pop, hold and fly-to-slot animation for one tablet piece. piece selects the
 * frame, the emitter and a small offset, so the pieces sit slightly apart in the slot. The same
 * 0..3 clock drives drawWithMatrix, with the emitter drawn additively beneath the frame. The piece
 * and the clock are saved. initFromData uses the piece after the superclass call, so it depends on
 * that call having already loaded it, and it does not recreate the emitter.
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

public class TabletIndicator extends VirtualGameObject
{

public int piece;
public FloatPoint finalPosition = new FloatPoint();
public Frame frame;
public float iteration;
public EmitterInst emitterInst;

/**
 * There are two entries, so piece must be 0 or 1. Any other value throws in initAt when it reads
 * the offset.
 */
static final FloatPoint[] pieceOffsets = {
	new FloatPoint(5, -5),
	new FloatPoint(-5, 5)
};

/**
 * Shared by all instances as the output of the translate calls in drawWithMatrix.
 */
private static GLKMatrix4 tempMatrix = new GLKMatrix4();

public TabletIndicator initAt(FloatPoint aPosition, int aPiece, LevelInst aLevelInst)
	{
	super.initAt(aPosition, aLevelInst);
	layer = -2;
	piece = aPiece;
	frame = levelInst.gameTexture.frameGroups.get(4).frames.get(piece);
	emitterInst = levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitterBundles.get(9).emitters.get(piece), 0, Util.FloatPointZero(), true, true);
	// The slot sits at 160 below the view height rather than the key's 136. For piece 1 that gives
	// x = -extraWorldSize.x + 47 and y = viewSize.height - 155.
	finalPosition.set(-levelInst.extraWorldSize.x + 52 + pieceOffsets[piece].x, levelInst.viewSize.height - 160 + pieceOffsets[piece].y);
	levelInst.playSound("SpecialTreasure-Reveal");
	return this;
	}
	
	@Override
	public TabletIndicator initFromData(NSData aData, IntRef aOffset, LevelInst aLevelInst)
	{
	super.initFromData(aData, aOffset, aLevelInst);
	layer = -2;
	// piece must already hold its saved value here, or the wrong frame is picked.
	frame = levelInst.gameTexture.frameGroups.get(4).frames.get(piece);
	return this;
	}
	
	@Override
	public boolean iterateByDelta(float aDelta)
	{
	// Stops at exactly 3.0 so drawing switches to the fixed slot. The indicator never reports
	// itself finished.
	if(iteration < 3.0f)
		iteration = M.MIN(iteration + aDelta, 3.0f);
	return false;
	}
	
	@Override
	public void drawWithMatrix(GLKMatrix4 aMatrix)
	{
	GLKMatrix4 m4;
	if(iteration == 3)
		m4 = GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4Translate(tempMatrix, aMatrix, finalPosition.x, finalPosition.y + levelInst.levelOffset, 0), 0.5f);
	else
		{
		float interp = 0.0f;
		if(iteration > 2.25f)
			interp = Util.halfSineInterval(Util.normalizedInterval(iteration, 2.25f, 3.0f));
		float scale = 1.0f;
		// The pop overshoots to 2 at iteration 0.9 and settles back to 1 by 1.5. The result is
		// halved below, so the frame shows at 0.5 while it holds.
		if(iteration < 1.5f)
			scale = 2.0f * M.sinf(iteration / 1.5f * M.PI * 5 / 6);
		else if(iteration > 2.25f)
			scale = Util.bubbleInterval(Util.normalizedInterval(iteration, 2.25f, 3.0f));
		scale *= 0.5f;
		// Interpolates from the spawn position to the slot with the current level offset applied.
		// interp is 0 before 2.25, so the piece stays at its spawn point until then.
		FloatPoint p = Util.FloatPointLerpPool(position, Util.FloatPointMakePool(finalPosition.x, finalPosition.y + levelInst.levelOffset), interp);
		p.y -= (Util.bubbleInterval(interp) - 1) * 180;
		m4 = GLUtil.GLKMatrix4Scale2Self(GLUtil.GLKMatrix4Translate2(tempMatrix, aMatrix, p), scale);
		}
	// The additive blend for the emitter must be undone before the frame is drawn. Otherwise the
	// frame and later objects would add light instead of blending.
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
	// The piece is read before the clock, matching saveToData. Changing the order on only one side
	// misaligns every field that follows.
	piece = aData.getBytes(piece, aOffset, F.sizeof(piece));
	iteration = aData.getBytes(iteration, aOffset, F.sizeof(iteration));
	}
	
	@Override
	public void saveToData(NSMutableData aData)
	{
	super.saveToData(aData);
	aData.appendBytes(piece, F.sizeof(piece));
	aData.appendBytes(iteration, F.sizeof(iteration));
	}

}
