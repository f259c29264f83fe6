/*
 * Reads the touch stream of the view it is attached to through onInterceptTouchEvent and turns it
 * into at most one swipe report per gesture. A down inside the view starts tracking and records
 * the start point. Each later move or up is measured against that point, and the first one that
 * passes the slop and is more vertical than horizontal fires the callback and ends tracking.
 * Without a callback set through setmCallback, nothing is reported.
 */
package com.zalsalin.launcher.utilities;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Watches the touches over the home pager and reports a vertical swipe up or down to its
 * callback. It never takes the touches, so the pager still pages sideways.
 */
public class HomeScreenBehaviour<V extends View> extends CoordinatorLayout.Behavior<V> {

    public interface SwipeCallback {
        void onSwipeUp();

        void onSwipeDown();
    }

    /**
     * Distance in pixels the finger must travel vertically before the movement counts as a swipe.
     */
    private final int touchSlop;
    private SwipeCallback mCallback;
    private boolean tracking;
    private float downX, downY;

    public HomeScreenBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> HomeScreenBehaviour<V> from(V view) {
        return (HomeScreenBehaviour<V>) ((CoordinatorLayout.LayoutParams) view.getLayoutParams()).getBehavior();
    }

    public void setmCallback(SwipeCallback callback) {
        this.mCallback = callback;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A gesture that starts outside the view is never reported.
                tracking = parent.isPointInChildBounds(child, (int) ev.getX(), (int) ev.getY());
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // One report a gesture, once it moves further up or down than sideways.
                if (tracking && mCallback != null && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    tracking = false;
                    // Screen y grows downward, so a negative dy is an upward swipe: dy -75 with dx
                    // 0, once past the slop, calls onSwipeUp.
                    if (dy < 0) {
                        mCallback.onSwipeUp();
                    } else {
                        mCallback.onSwipeDown();
                    }
                }
                break;
            default:
                // Cancel and multi-pointer actions stop tracking, so the rest of such a gesture
                // reports nothing.
                tracking = false;
                break;
        }
        return false;
    }
}
