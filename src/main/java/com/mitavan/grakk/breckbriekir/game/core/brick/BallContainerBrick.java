/*
 * A one-hit brick that carries a ball stuck one unit above its position and frees that ball when
 * it loses its last hit point. applyDamage frees the ball at once for level damage. For any other
 * source it sets performingEffect and stores a direction, and the next iterateByDelta frees the
 * ball into createdBalls and applies the deferred hit. drawWithMatrix fades and lifts the carried
 * ball while the level's ball selector runs. loadFromData makes or drops the ball so it matches
 * the restored hit points.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.PickableObjectFactory;
import com.mitavan.grakk.breckbriekir.game.core.ball.Ball;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class BallContainerBrick extends Simple1HPBrick {
    /**
     * Null once the ball has been released; drawWithMatrix and loadFromData test it to tell
     * whether a carried ball still exists.
     */
    public Ball ball;
    /**
     * Holds a normalized copy of the hit impulse between applyDamage and the next iterateByDelta,
     * so the caller's vector is not kept; a zero impulse stays zero because libGDX nor leaves
     * zero-length vectors unchanged.
     */
    public Vector2 ballReleaseVector = new Vector2();

    @Override
    public void postLoad() {
        super.postLoad();
        FloatPoint p = position(P.FP.next());
        ball = new Ball().initAt(Util.FloatPointMakePool(p.x, p.y + 1),
                true, levelInst());
        ball.stickToBrick(this);
    }

    @Override
    public PickableObjectFactory pickableObjectFactory() {
        // No pickups: BreakableBrick.iterateByDelta skips drop creation when the factory is null.
        return null;
    }

    @Override
    public NSArray getBreakSounds() {
        return new NSArray<>("Brick-Damage-Special");
    }

    @Override
    public boolean applyDamage(int damage, Core.DamageSource source, Core.DamageType type, Vector2 impulse) {
        boolean result = true;
        if (hitPoints == 1 && damage > 0) {
            if (source == Core.DamageSource.dsLevel) {
                // Level damage frees the ball right away and adds it straight to the live balls
                // list, then lets the base class remove the hit point; the base class returns
                // false.
                ball.releaseFromStickWithVector(impulse);
                levelInst().balls.addObject(ball);
                ball = null;
                result = super.applyDamage(damage, source, type, impulse);
            } else {
                // the ball is released on the next iteration
                performingEffect = true;
                ballReleaseVector.set(impulse).nor();
                if (damage <= 0) result = false;
            }
        } else {
            result = super.applyDamage(damage, source, type, impulse);
        }
        return result;
    }

    @Override
    public boolean iterateByDelta(float delta) {
        if (performingEffect) {
            ball.releaseFromStickWithVector(ballReleaseVector);
            // The new ball copies the effects of the first ball in play, if there is one; with no
            // balls in play it keeps its own.
            if (levelInst().balls.count() > 0)
                ball.copyEffectsFromBall(levelInst().balls.get(0));
            // Goes to createdBalls rather than balls, unlike the immediate path in applyDamage.
            levelInst().createdBalls.addObject(ball);
            ball = null;
            performingEffect = false;
            // The deferred hit uses the stored damageSource and damageType fields and a zero
            // impulse.
            super.applyDamage(1, damageSource, damageType, Vector2.Zero);
        }
        return super.iterateByDelta(delta);
    }

    @Override
    public void drawWithMatrix(GLKMatrix4 matrix) {
        float alpha;
        // alpha is 1 when there is no ball selector and falls as the selector's stateIteration
        // rises, so stateIteration 0.25 gives 0.75; with no ball it is 0 and only the plain brick
        // is drawn.
        if (ball != null)
            alpha = levelInst().ballSelector != null ? 1 - levelInst().ballSelector.stateIteration : 1;
        else
            alpha = 0;
        // The matrix is copied into mtmp so the in-place translations below, which also yield
        // ballMatrix, leave the caller's matrix untouched.
        GLKMatrix4 brickMatrix = mtmp.set(matrix);
        if (alpha > 0) {
            GLUtil glUtil = levelInst().glUtil;
            applyMatrix(brickMatrix);
            glUtil.bind2DMatrix(brickMatrix);
            frameGroupInst.currentFrame.draw();
            GLKMatrix4 ballMatrix;
            if (alpha < 1) {
                glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(
                        GLKit.GLKMatrix4Translate(P.M4.next(), brickMatrix, 0, -60.0f * (1 - alpha), 0), (1 - alpha) * 0.5f + 1));
                // For alpha 0.5 the ball is shifted 1 - 30 = -29 units in y and scaled by 1.25; at
                // alpha 1 it sits one unit up at normal size.
                ballMatrix = GLUtil.GLKMatrix4Scale2Self(
                        GLKit.GLKMatrix4TranslateSelf(brickMatrix, 0, 1 - 60.0f * (1 - alpha), 0), 1 + (1 - alpha) * 0.5f);
            } else
                ballMatrix = GLKit.GLKMatrix4TranslateSelf(brickMatrix, 0, 1, 0);
            levelInst().prepareBallDraw();
            glUtil.bindFloatColor(levelInst().globalTint, alpha);
            levelInst().drawBallWithMatrix(ballMatrix);
            // The plain tint is restored after each faded draw so that later draws are not faded.
            glUtil.bindFloatColor(levelInst().globalTint);
            glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
            // A second frame, when the frame group has one, is drawn after the ball with the same
            // fade.
            if (frameGroupInst.frameGroup.frames.count() > 1) {
                glUtil.bindFloatColor(levelInst().globalTint, alpha);
                frameGroupInst.frameGroup.frames.get(1).draw();
                glUtil.bindFloatColor(levelInst().globalTint);
            }
        } else super.drawWithMatrix(brickMatrix);
    }

    @Override
    public void loadFromData(NSData data, IntRef offset) {
        super.loadFromData(data, offset);
        // The restored hit points decide the ball: with one left and no ball, a stuck ball is made
        // as in postLoad; with none left and a ball present, it is freed with a zero vector and
        // dropped.
        if (hitPoints == 1 && ball == null) {
            FloatPoint p = position(P.FP.next());
            ball = new Ball().initAt(Util.FloatPointMakePool(p.x, p.y + 1),
                    true, levelInst());
            ball.stickToBrick(this);
        } else if (hitPoints < 1 && ball != null) {
            ball.releaseFromStickWithVector(Vector2.Zero);
            ball = null;
        }
    }
}
