/*
 * Shows a floating "+value" label that fades in, rises and fades out, then reports itself done
 * once 2.5 time units have passed. initAt stores the y with the level offset removed, and
 * drawWithMatrix adds back the current offset. Its text and elapsed time are saved and restored,
 * so a reload resumes the animation partway through.
 */
package com.mitavan.grakk.breckbriekir.game.core.ui;

import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.mitavan.grakk.breckbriekir.game.core.VirtualGameObject;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

import java.util.Locale;

public class GoldBonusIndicator extends VirtualGameObject
{
float iteration;
/**
 * Extra rise speed for each instance, scaled by 20 and added to the base 40 in drawWithMatrix. It
 * is not part of the saved data.
 */
float randomSpeed = Util.randomFloat() * 20;
String valueText;

public GoldBonusIndicator initAt(FloatPoint aPosition, int value, LevelInst aLevelInst)
	{
	super.initAt(Util.FloatPointMakePool(aPosition.x, aPosition.y - aLevelInst.levelOffset), aLevelInst);
	valueText = String.format(Locale.US, "+%d", value);
	return this;
	}
	
	@Override
	public boolean iterateByDelta(float delta)
	{
	iteration += delta;
	// The result stays true from the moment the total reaches 2.5.
	if(iteration >= 2.5f)
		return true;
	return false;
	}
	
	@Override
	public void drawWithMatrix(GLKMatrix4 matrix)
	{
	// Fades in along a quarter sine over 0.375 and stays opaque until 1.5. It then fades out along
	// a cosine: at 2.0 it is cos(π/4) ≈ 0.71, and at 2.5 it reaches 0, when iterateByDelta ends
	// it.
	float alpha = 1.0f;
	if(iteration < 0.375f)
		alpha = M.sinf(iteration / 0.375f * M.PI05);
	else if(iteration > 1.5f)
		alpha = M.cosf((iteration - 1.5f) * M.PI05);
	levelInst.glUtil.bindFloatColor(levelInst.globalTint, alpha);
	// The label rises by iteration × (40 + randomSpeed), so with randomSpeed 10 it has risen 125
	// units by 2.5.
	levelInst.gameData.bonusFont.drawText(valueText, Util.FloatPointMakePool(position.x, position.y + levelInst.levelOffset - iteration * (40 + randomSpeed)), 0.875f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0, matrix);
	}
	
	@Override
	public void loadFromData(NSData aData, IntRef aOffset)
	{
	super.loadFromData(aData, aOffset);
	// The read order must mirror saveToData: superclass data, then the text, then the elapsed
	// time.
	valueText = aData.getStringAtIndex(aOffset);
	iteration = aData.getBytes(iteration, aOffset);
	}
	
	@Override
	public void saveToData(NSMutableData aData)
	{
	super.saveToData(aData);
	aData.appendString(valueText);
	aData.appendBytes(iteration);
	}
	
}
