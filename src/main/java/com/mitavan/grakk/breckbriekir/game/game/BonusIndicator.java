/*
 * A floating text label that waits for a delay, fades in, drifts along y and fades out over 2.5
 * seconds. initAt arms it, the owner calls iterateByDelta each frame until it returns true, and
 * calls drawWithMatrix each frame to render it at its current point in that timeline.
 */
package com.mitavan.grakk.breckbriekir.game.game;

import com.mitavan.grakk.breckbriekir.game.core.GameData;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class BonusIndicator
{
    float iteration;
    FloatPoint position = new FloatPoint();
    String text;

    public BonusIndicator initAt(FloatPoint aPosition, String aText, float delay)
    {
        position.set(aPosition);
        text = aText;
        // A negative start keeps the label hidden for delay seconds, because drawWithMatrix only
        // draws once iteration is above 0.
        iteration = -delay;
        return this;
    }

    public boolean iterateByDelta(float delta)
    {
        iteration += delta;
        // Expiry at 2.5 matches the fade-out below, which reaches cos(π/2) = 0 exactly at 2.5.
        return iteration >= 2.5f;
    }

    public void drawWithMatrix(GLKMatrix4 matrix, FloatColor tint)
    {
        if (iteration > 0)
        {
            // The factor rises as sin over the first 0.375 s (at 0.1875 it is sin(π/4) ≈ 0.707),
            // stays 1 until 1.5 s, then falls as cos to 0 at 2.5 s.
            GLUtil.sharedUtil().bindFloatColor(tint, iteration < 0.375f ? M.sinf((iteration / 0.375f) * (0.5f * M.PI)) : iteration > 1.5f ? M.cosf((iteration - 1.5f) * (0.5f * M.PI)) : 1.0f);
            // The y coordinate drops by 40 units per second, so by expiry the text sits 100 units
            // from its start.
            GameData.sharedGameData().bonusFont.drawText(text, Util.FloatPointMakePool(position.x, position.y - iteration * 40.0f), 0.875f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0.0f, matrix);
        }
    }
}
