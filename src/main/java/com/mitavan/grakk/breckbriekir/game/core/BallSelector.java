package com.mitavan.grakk.breckbriekir.game.core;

import com.mitavan.grakk.breckbriekir.game.core.ball.Ball;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

/**
 * The in-level choice of ball type while the first ball sits on the paddle. A tap on that ball
 * opens an arc of samples, one per unlocked type (plain always, the others through their ball-type
 * upgrades); a tap on a sample picks it, any other tap closes the arc. stateIteration runs from 0
 * (closed) to 1 (open).
 */
public class BallSelector
{
    static final float openingTime = 0.25f;
    static final float sampleDistance = 220.0f;
    static final float sampleRadius = 60.0f;

    public LevelInst levelInst;
    public Core.BallSelectionState state = Core.BallSelectionState.bssClosed;
    public float stateIteration;
    public NSMutableArray<Core.BallType> ballTypes;

    private static GLKMatrix4 bindM = new GLKMatrix4();

    public BallSelector initForLevelInst(LevelInst aLevelInst)
    {
        levelInst = aLevelInst;
        ballTypes = new NSMutableArray<Core.BallType>();
        for (int bt = Core.BallType.btPlain.value; bt < Core.BallType.btCount.value; bt++)
        {
            if (isBallTypeUnlocked(levelInst.profile.upgrades, Core.BallType.getItem(bt)))
            {
                ballTypes.addObject(Core.BallType.getItem(bt));
            }
        }
        return this;
    }

    /**
     * Plain is always there; the others come with their upgrades, which follow BallType from
     * btFiery on, 6 values apart: utBallTypeFiery (8) is btFiery (2).
     */
    public static boolean isBallTypeUnlocked(Upgrades upgrades, Core.BallType ballType)
    {
        return ballType == Core.BallType.btPlain || (ballType.value >= Core.BallType.btFiery.value && upgrades.currentUpgradeLevels[ballType.value + 6] > 0);
    }

    /**
     * Returns true while the arc opens or closes, so a tap in that time releases no ball.
     */
    public boolean iterateByDelta(float delta)
    {
        if (state == Core.BallSelectionState.bssOpening)
        {
            stateIteration = M.MIN(stateIteration + delta / openingTime, 1.0f);
            if (stateIteration == 1.0f) state = Core.BallSelectionState.bssOpen;
            return true;
        }
        if (state == Core.BallSelectionState.bssClosing)
        {
            stateIteration = M.MAX(stateIteration - delta / openingTime, 0.0f);
            if (stateIteration == 0.0f) state = Core.BallSelectionState.bssClosed;
            return true;
        }
        return false;
    }

    public boolean isDrawing()
    {
        return state != Core.BallSelectionState.bssClosed;
    }

    /**
     * Centre of the arc: the paddle's ball position, in level coordinates.
     */
    FloatPoint center()
    {
        FloatPoint center = levelInst.paddle.position(P.FP.next());
        center.y -= 30;
        return center;
    }

    /**
     * Sample i on an arc above the paddle from 150 to 30 degrees, at stateIteration of the full
     * distance.
     */
    FloatPoint positionOfSample(int i)
    {
        float angle = ballTypes.count() > 1 ? M.lerp(-2.6179938f, -0.5235988f, (float) i / (ballTypes.count() - 1)) : -M.PI05;
        FloatPoint center = center();
        return Util.FloatPointMakePool(center.x + M.cosf(angle) * sampleDistance * stateIteration, center.y + M.sinf(angle) * sampleDistance * stateIteration);
    }

    public void drawShadowsWithMatrix(GLKMatrix4 matrix)
    {
        for (int i = 0; i < ballTypes.count(); i++)
        {
            GLUtil.sharedUtil().bind2DMatrix(GLUtil.GLKMatrix4Translate2(bindM, matrix, positionOfSample(i)));
            Ball.sharedFrameGroupBundle().frameGroups.get(3).frames.get(0).draw();
        }
    }

    public void drawWithMatrix(GLKMatrix4 matrix)
    {
        FrameGroup samples = levelInst.gameTexture.frameGroups.get(Core.mainFrameGroupLevelObjectsBallSamples);
        for (int i = 0; i < ballTypes.count(); i++)
        {
            GLUtil.sharedUtil().bind2DMatrix(GLUtil.GLKMatrix4Translate2(bindM, matrix, positionOfSample(i)));
            GLUtil.sharedUtil().bindFloatColor(ballTypes.get(i) == levelInst.profile.ballType ? Util.FloatColorMulPool(Core.glowColor, levelInst.globalTint, Util.ColorMixType.cmKeep) : levelInst.globalTint, stateIteration);
            samples.frames.get(ballTypes.get(i).value).draw();
        }
        GLUtil.sharedUtil().bindFloatColor(levelInst.globalTint);
    }

    /**
     * point is in level view units. Returns true when the tap belonged to the selector.
     */
    public boolean handleTap(FloatPoint point)
    {
        float x = point.x - levelInst.extraWorldSize.x, y = point.y + levelInst.levelOffset;
        if (state == Core.BallSelectionState.bssClosed)
        {
            FloatPoint center = center();
            if (M.hypot(x - center.x, y - center.y) < sampleRadius * 1.5f)
            {
                state = Core.BallSelectionState.bssOpening;
                return true;
            }
            return false;
        }
        if (state == Core.BallSelectionState.bssOpen)
        {
            for (int i = 0; i < ballTypes.count(); i++)
            {
                FloatPoint position = positionOfSample(i);
                if (M.hypot(x - position.x, y - position.y) < sampleRadius)
                {
                    selectBallType(ballTypes.get(i));
                    break;
                }
            }
            state = Core.BallSelectionState.bssClosing;
        }
        return true;
    }

    /**
     * The choice is the profile's ball type from now on; the level's balls follow it.
     */
    public void selectBallType(Core.BallType ballType)
    {
        Core.BallType oldBallType = levelInst.profile.ballType;
        if (ballType != oldBallType)
        {
            levelInst.profile.ballType = ballType;
            levelInst.gameData.replaceInGameBallTypeTexture(ballType, oldBallType);
            levelInst.updateBallType();
        }
    }

    public void destroy()
    {
        state = Core.BallSelectionState.bssClosed;
        stateIteration = 0;
    }
}
