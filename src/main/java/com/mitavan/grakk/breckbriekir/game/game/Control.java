/*
 * An on-screen touch control that belongs to one game state and draws frames from the game's menu
 * element group. initWithName takes a rect whose origin is the centre, keeps that centre as
 * drawPosition and moves the rect origin to the corner for hit tests; setRect and setDrawPosition
 * keep the two in step. handleTouch recomputes touched from visibility, enabled, state match and
 * the hit test, and drawWithMatrix uses touched to set the glow.
 */
package com.mitavan.grakk.breckbriekir.game.game;

import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.A;
import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.interop.CGRect;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class Control
{
    /**
     * One scratch matrix is shared by every control, so drawing allocates nothing but must not run
     * on two threads at once.
     */
    private static GLKMatrix4 bindM = new GLKMatrix4();

    public Game game;
    public Game.ControlName name = Game.ControlName.getItem(0);
    public GameState state = new GameState();
    public CGRect rect;
    public int baseFrameIndex, baseFrameOffset, overlayFrameIndex, overlayFrameOffset;
    public FloatPoint drawPosition = new FloatPoint();
    public boolean visible, enabled, touched, continuousTouch;

    public Control initWithName(Game.ControlName name, GameState state, CGRect rect, int baseFrameIndex, int overlayFrameIndex, boolean aContinuousTouch)
    {
        game = Game.game();
        this.name = name;
        // State and rect are copied so later edits to the caller's objects don't move or re-state
        // this control.
        this.state = state.cpy();
        this.rect = rect.copy();

        // Example: origin (100, 200) with size 40×20 gives drawPosition (100, 200) and a hit rect
        // whose origin is (80, 190).
        drawPosition = Util.FloatPointFromCGPoint(new FloatPoint(), this.rect.origin);
        this.rect.origin.x -= this.rect.size.width * 0.5f;
        this.rect.origin.y -= this.rect.size.height * 0.5f;

        this.baseFrameIndex = baseFrameIndex;
        this.overlayFrameIndex = overlayFrameIndex;
        continuousTouch = aContinuousTouch;

        visible = true;
        enabled = true;

        return this;
    }

    public CGRect setRect(CGRect aRect)
    {
        rect = aRect.copy();
        // Unlike initWithName, this treats the origin as the corner and derives the centre from
        // it; it returns the argument, not the stored copy.
        drawPosition =  Util.FloatPointMakeNew(rect.origin.x + rect.size.width *  0.5f, rect.origin.y + rect.size.height * 0.5f);
        return aRect;
    }

    public void setDrawPosition(FloatPoint aDrawPosition)
    {
        // The rect is shifted by the same offset as the centre, so the hit area follows the drawn
        // position.
        rect = CGRect.CGRectOffset(rect, aDrawPosition.x - drawPosition.x, aDrawPosition.y - drawPosition.y);
        drawPosition.set(aDrawPosition);
    }

    public void drawWithMatrix(GLKMatrix4 matrix)
    {
        // A frame index of -1 means that layer is absent; with both absent nothing is drawn.
        if (visible && (baseFrameIndex != -1 || overlayFrameIndex != -1))
        {
            GLUtil.sharedUtil().bind2DMatrix(GLUtil.GLKMatrix4Translate2(bindM, matrix, drawPosition));
            // The third glow argument is 1 when the control's sub-state is gssNone and 2
            // otherwise.
            game.setGlow(A.BtoI(touched), 1.0f, state.subState == Game.GameSubState.gssNone ? 1 : 2);

            if (baseFrameIndex != -1)
            {
                // The offset is added to the base index, so changing it selects a neighbouring
                // frame without changing the index.
                game.menuElementsFrameGroup.frames.get(baseFrameIndex + baseFrameOffset).draw();
            }
            if (overlayFrameIndex != -1)
            {
                if (!enabled)
                {
                    // A disabled control draws its overlay with the glow factor dropped to 0.5.
                    game.setGlow(A.BtoI(touched), 0.5f, state.subState != Game.GameSubState.gssNone ? 2 : 1);
                }
                game.menuElementsFrameGroup.frames.get(overlayFrameIndex + overlayFrameOffset).draw();
            }
        }
    }

    public boolean isTouchableInCurrentState(GameState currentState)
    {
        // A main state of gsNone matches any current main state, but the sub-state must always
        // match exactly.
        return visible && enabled && (state.mainState == currentState.mainState  || state.mainState == Game.GameMainState.gsNone) && state.subState == currentState.subState;
    }

    public boolean handleTouch(CGPoint touchPosition, GameState currentState)
    {
        // Because touched is recomputed on every call, a touch that moves out of the rect clears
        // it.
        touched = isTouchableInCurrentState(currentState) && CGRect.CGRectContainsPoint(rect, touchPosition);
        return touched;
    }

    public void endTouch()
    {
        touched = false;
    }
}
