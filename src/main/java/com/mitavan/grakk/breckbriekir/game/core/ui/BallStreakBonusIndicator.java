/*
 * Shows the ball-streak bonus as a spinning frame with its count drawn on top, animated in
 * quarter-second steps. It scales in after initAt, pulses its number on each increment, and after
 * finish shrinks out until iterateByDelta returns true. The three iteration fields drive rotation
 * speed, scale and the number pulse. saveToData and loadFromData store those fields with the value
 * in one fixed order.
 */
package com.mitavan.grakk.breckbriekir.game.core.ui;

import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.mitavan.grakk.breckbriekir.game.core.VirtualGameObject;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

import java.util.Locale;

public class BallStreakBonusIndicator extends VirtualGameObject
{
	public int value;
	public String valueText;
	/**
	 * Runs from 0 to 1 while appearing. finish sets it to -1 and it climbs back to 0 while
	 * disappearing, which is why drawing uses its absolute value.
	 */
	public float scaleIteration;
	public float incrementIteration;// 0-1
	public float rotationIteration;// 0-~
	public Frame frame;

	public BallStreakBonusIndicator initAt(FloatPoint position, LevelInst levelInst)
	{
		super.initAt(position, levelInst);
		layer = -1;
		frame = this.levelInst.gameTexture.frameGroups.get(6).frames.get(12);
		value = 1;
		valueText = "1";
		// Starting at 1 means no number pulse is running, and scaleIteration stays 0, so the
		// indicator grows in from nothing.
		incrementIteration = 1;
		return this;
	}
	
	public BallStreakBonusIndicator initFromData(NSData data, IntRef nextData, LevelInst levelInst)
	{
		super.initFromData(data, nextData, levelInst);
		layer = -1;
		frame = this.levelInst.gameTexture.frameGroups.get(6).frames.get(12);
		return this;
	}
	
	public void increment()
	{
		value += 1;
		valueText = String.format(Locale.US, "%d", value);
		// Restarts the pulse by mirroring a late phase, for example 0.8 becomes 0.2. A pulse still
		// in its first half is left running.
		if(incrementIteration > 1f / 2f)
		{
			incrementIteration = 1-incrementIteration;
		}
	}
	
	public void finish()
	{
		scaleIteration = -1;
		levelInst.playSound("GoldCollectable-Collect");
	}
	
	public boolean iterateByDelta(float dt)
	{
		if(scaleIteration < 0)
		{
			// Each step adds dt / 0.25, so a full change of 1 takes a quarter second. Reaching 0
			// here reports the indicator as done.
			scaleIteration = M.MIN(scaleIteration + dt / 0.25f, 0);
			if(scaleIteration == 0)
			{
				return true;
			}
		}
		else if(scaleIteration < 1)
		{
			scaleIteration = M.MIN(scaleIteration + dt / 0.25f, 1);
		}
		if(incrementIteration < 1)
		{
			incrementIteration = M.MIN(incrementIteration + dt / 0.25f, 1);
		}
		// (2 - |scaleIteration|)^4 is 1 when the indicator is fully shown and rises toward 16 as a
		// finishing indicator shrinks, so it spins faster on the way out.
		rotationIteration += M.powf(2f - M.fabsf(scaleIteration), 4) * dt * M.powf(Util.bubbleInterval(incrementIteration), 6);
		return false;
	}

	/**
	 * Scratch matrices shared by all instances.
	 */
	private static GLKMatrix4 bindM = new GLKMatrix4();
	private static GLKMatrix4 drawWithMatrix_tmp1M4 = new GLKMatrix4();
	public void drawWithMatrix(GLKMatrix4 matrix)
	{
		float upScale = Util.bubbleUpInterval(M.fabsf(scaleIteration));
		matrix = GLUtil.GLKMatrix4Scale2Self(GLUtil.GLKMatrix4Translate2(drawWithMatrix_tmp1M4, matrix, this.position), 0.875f * upScale);
		// Only bindM gets the rotation; matrix itself stays unrotated, so the number drawn below
		// does not spin.
		levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZ(bindM, matrix, rotationIteration * M.PI / 3f));
		// Alpha reaches full once upScale is 0.75.
		levelInst.glUtil.bindFloatColor(levelInst.globalTint, M.MIN(upScale / 0.75f, 1));
		frame.draw();

		levelInst.gameData.bonusFont.drawText(valueText, Util.FloatPointMakePool(0, -3), Util.bubbleInterval(incrementIteration), Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0, matrix);
	}

	public void loadFromData(NSData data, IntRef nextData)
	{
		super.loadFromData(data, nextData);
		// Fields must be read in the order saveToData writes them. valueText is not stored, so it
		// is rebuilt from value.
		value = data.<Integer> getBytes(value, nextData);
		valueText = String.format(Locale.US, "%d", value);
		scaleIteration = data.<Float> getBytes(scaleIteration, nextData);
		incrementIteration = data.<Float> getBytes(incrementIteration, nextData);
		rotationIteration = data.<Float> getBytes(rotationIteration, nextData);
	}

	public void saveToData(NSMutableData data)
	{
		super.saveToData(data);
		data.appendBytes(value);
		data.appendBytes(scaleIteration);
		data.appendBytes(incrementIteration);
		data.appendBytes(rotationIteration);
	}

}
