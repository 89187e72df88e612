/*
 * Sets up an OpenGL ES 2 surface with continuous rendering and a renderer supplied by the
 * subclass. It also turns raw MotionEvents into UITouch sets for began, moved, ended and
 * cancelled, and tracks live touches by pointer id in uiTouches. Each non-empty set is queued to
 * the GL thread for the GameViewController view. A gesture detector sees every event first: a tap
 * turns held touches into a cancel plus onSingleTapUp, and a fling is forwarded as onSingleSwipe.
 */
package com.evvitro.games.engine.app;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.support.v4.view.GestureDetectorCompat;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.mitavan.grakk.breckbriekir.interop.GameViewController;
import com.evvitro.games.engine.core.G;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.ui.STRunnable;
import com.evvitro.games.lib.interop.NSSet;
import com.evvitro.games.lib.interop.UITouch;

public abstract class STApplicationSurface extends GLSurfaceView {

    MultisampleConfigChooser mConfigChooser = null;
    /**
     * When true, a new pointer is tracked only if no touch is held. A second finger is ignored
     * until the first is lifted, and its later events find no touch and are skipped.
     */
    static boolean forceSingleTouch = true;
    public SparseArray<UITouch> uiTouches = new SparseArray<UITouch>();
    public final STApplicationRenderer renderer;
    public GestureDetectorCompat mDetector;

    public STApplicationSurface(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(true);

        renderer = this.createRenderer();

        renderer.surface = this;

        // Requests RGBA at 8 bits each, a 16-bit depth buffer and no stencil; the chooser has to
        // be set before setRenderer starts the GL thread.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        mDetector = new GestureDetectorCompat(getContext(), new SimpleGestureListener());
    }
    NSSet<UITouch> touchesBegun;
    NSSet<UITouch> touchesMoved;
    NSSet<UITouch> touchesEnded;
    NSSet<UITouch> touchesCanceled;
    @Override
    public boolean onTouchEvent(final MotionEvent e) {
        // The sets are cleared before the gesture detector runs because its tap callback may fill
        // touchesCanceled during this same event, and that set is queued at the end of this
        // method.
        touchesBegun = null;
        touchesMoved = null;
        touchesEnded = null;
        touchesCanceled = null;

        mDetector.onTouchEvent(e);

        int pointerCount = e.getPointerCount();
        final int action = e.getActionMasked();
        final int actionIndex = e.getActionIndex();
        UITouch t = null;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                touchesBegun = new NSSet<UITouch>();
                for (int i = 0; i < pointerCount; i++) {
                    if (i == actionIndex) {
                        int pid = e.getPointerId(i);
                        t = new UITouch(pid, e.getX(i), e.getY(i));
                        if ((forceSingleTouch && uiTouches.size() == 0) || (!forceSingleTouch)) {
                            uiTouches.put(t.id, t);
                            touchesBegun.add(t);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                touchesEnded = new NSSet<UITouch>();
                for (int i = 0; i < pointerCount; i++) {
                    if (i == actionIndex) {
                        int pid = e.getPointerId(i);
                        t = uiTouches.get(pid);
                        if (t != null) {
                            touchesEnded.add(t);
                            uiTouches.remove(pid);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                touchesMoved = new NSSet<UITouch>();
                for (int i = 0; i < pointerCount; i++) {
                    if (i == actionIndex) {
                        int pid = e.getPointerId(i);
                        t = uiTouches.get(pid);
                        if (t != null) {
                            float r = t._currentScreenCoord.dst(e.getX(), e.getY());
                            // A touch starts reporting moves once it is more than 25 * G.dwr
                            // pixels from its stored coordinate and 100 ms have passed since the
                            // down, or more than 50 * G.dwr at any time. After that, move stays
                            // true and every later move is reported. With G.dwr at 1, a 30 px
                            // drift at 80 ms is ignored, but the same drift is reported at 150 ms.
                            if ((e.getEventTime() - e.getDownTime() > 100 && r > 25*G.dwr) || r > 50*G.dwr || t.move) {
                                t.Update(e.getX(), e.getY());
                                t.move = true;
                                touchesMoved.add(t);
                            }
                        }
                    }
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                // touchesCanceled may already hold touches moved there by onSingleTapUp, so it is
                // created only when still null.
                if (touchesCanceled == null) touchesCanceled = new NSSet<UITouch>();
                for (int i = 0; i < pointerCount; i++) {
                    if (i == actionIndex) {
                        int pid = e.getPointerId(i);
                        t = uiTouches.get(pid);
                        if (t != null) {
                            touchesCanceled.add(t);
                            uiTouches.remove(pid);
                        }
                    }
                }
                break;
        }
        // Only non-empty sets are queued, and each runs later on the GL thread, the same thread
        // that runs update and draw.
        if (touchesBegun != null && touchesBegun.count() > 0) {
            queueEvent(new STRunnable<NSSet<UITouch>>(touchesBegun) {
                @Override
                public void run() {
                    GameViewController.getGameViewController().view._touchesBegan(payload, P.UIE.next().setTouches(payload));
                }
            });
        }
        if (touchesMoved != null && touchesMoved.count() > 0) {
            queueEvent(new STRunnable<NSSet<UITouch>>(touchesMoved) {
                @Override
                public void run() {
                    GameViewController.getGameViewController().view._touchesMoved(payload, P.UIE.next().setTouches(payload));
                }
            });
        }
        if (touchesEnded != null && touchesEnded.count() > 0) {
            queueEvent(new STRunnable<NSSet<UITouch>>(touchesEnded) {
                @Override
                public void run() {
                    GameViewController.getGameViewController().view._touchesEnded(payload, P.UIE.next().setTouches(payload));
                }
            });
        }
        if (touchesCanceled != null && touchesCanceled.count() > 0) {
            queueEvent(new STRunnable<NSSet<UITouch>>(touchesCanceled) {
                @Override
                public void run() {
                    GameViewController.getGameViewController().view._touchesCancelled(payload, P.UIE.next().setTouches(payload));
                }
            });
        }

        // Returning true consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

    public abstract STApplicationRenderer createRenderer();

    class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            UITouch t = null;
            for (int i = 0; i < e.getPointerCount(); i++) {
                int pid = e.getPointerId(i);
                t = uiTouches.get(pid);
                if (t == null) continue;
                if (t != null) {
                    if (touchesCanceled == null) touchesCanceled = new NSSet<UITouch>();
                    touchesCanceled.add(t);
                    uiTouches.remove(pid);
                }
            }
            // The event is copied because the framework may recycle the original after this
            // callback returns, while the queued Runnable runs later.
            final MotionEvent tap = MotionEvent.obtain(e);
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    GameViewController.getGameViewController().view.onSingleTapUp(tap);
                }
            });
            return true;
        }

        @Override
        public boolean onFling(final MotionEvent event1, final MotionEvent event2, final float velocityX, final float velocityY) {
            // event1 can be null, so a start event is copied only when present and null is passed
            // on otherwise.
            final MotionEvent start = event1 == null ? null : MotionEvent.obtain(event1);
            final MotionEvent end = MotionEvent.obtain(event2);
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    GameViewController.getGameViewController().view.onSingleSwipe(start, end, velocityX, velocityY);
                }
            });
            return true;
        }
    }
}
