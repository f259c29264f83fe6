/*
 * A CoordinatorLayout behaviour keeps a child at the top edge, either shifted up by its full
 * height (collapsed) or at its laid-out position (expanded). Each onLayoutChild lays the child
 * out, creates a ViewDragHelper on the first pass, applies the offset for the current state and
 * records the child. setState then slides between those offsets with the helper, and a
 * SettleRunnable posted every animation frame finishes the move. mState is shared by layout, the
 * drag callback and the slide, and before the first layout setState only stores a resting state
 * for onLayoutChild to apply.
 */
package com.zalsalin.launcher.utilities;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class TopBehaviour<V extends View> extends CoordinatorLayout.Behavior<V> {
    /**
     * The two private values mark a move in progress; the public ones are the resting positions.
     */
    private static final int STATE_DRAGGING = 1;
    private static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 5;

    /**
     * Starts collapsed, so the first layout hides the child unless setState ran earlier.
     */
    private int mState = STATE_COLLAPSED;
    private ViewDragHelper mViewDragHelper;
    /**
     * Null until the first layout; setState relies on that to store the state instead of
     * animating.
     */
    private WeakReference<V> mViewRef;
    private int mMinOffset;
    private int mMaxOffset;

    public TopBehaviour(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> TopBehaviour<V> from(final V view) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        final CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof TopBehaviour)) {
            throw new IllegalArgumentException("The view is not associated with TopBehaviour");
        }
        return (TopBehaviour<V>) behavior;
    }

    public boolean onLayoutChild(final CoordinatorLayout parent, final V child, final int layoutDirection) {
        // The child adopts the parent's fitsSystemWindows once, and its top padding then follows
        // the top system-window inset so its content clears that inset.
        if (ViewCompat.getFitsSystemWindows(parent)) {
            if (!ViewCompat.getFitsSystemWindows(child)) {
                ViewCompat.setFitsSystemWindows(child, true);

                ViewCompat.setOnApplyWindowInsetsListener(child, (v, insets) -> {
                    // update the child padding
                    child.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
                    return insets;
                });

                ViewCompat.requestApplyInsets(child);

            }
        }
        // The parent's normal layout runs first, since the offsets below shift from that position;
        // returning true tells the parent the child is laid out.
        parent.onLayoutChild(child, layoutDirection);

        if (mViewDragHelper == null) {
            mViewDragHelper = ViewDragHelper.create(parent, new ViewDragHelper.Callback() {

                @Override
                public boolean tryCaptureView(final View child, final int pointerId) {
                    // Only the child recorded by the latest layout can be captured.
                    return mViewRef != null && mViewRef.get() == child;
                }

                @Override
                public void onViewDragStateChanged(final int state) {
                    // Only the start of a drag updates mState; resting states come from setState
                    // or SettleRunnable.
                    if (state == ViewDragHelper.STATE_DRAGGING) {
                        setStateInternal(STATE_DRAGGING);
                    }
                }

                @Override
                public int clampViewPositionVertical(final View child, final int top, final int dy) {
                    return MathUtils.constrain(top, mMinOffset, mMaxOffset);
                }

                @Override
                public int clampViewPositionHorizontal(final View child, final int left, final int dx) {
                    return child.getLeft(); // never moves in the x axis
                }

            });
         }

        mMinOffset = 0;
        // mMaxOffset is the negative height, e.g. a 120 px child gives -120, which puts it fully
        // above its laid-out top.
        mMaxOffset = -child.getHeight();

        if (mState == STATE_COLLAPSED) {
            // offsetTopAndBottom moves relative to the position the parent just set, so expanded
            // needs no shift.
            ViewCompat.offsetTopAndBottom(child, mMaxOffset); //Hides the bar at the top by default
        }
        else if (mState == STATE_EXPANDED)
        {
            ViewCompat.offsetTopAndBottom(child, 0);
        }
        mViewRef = new WeakReference<>(child);

        return true;
    }

    public final void setState(final int state) {
        if (state == mState) {
            return;
        }
        if (mViewRef == null) {
            // The view is not laid out yet; modify mState and let onLayoutChild take care of the rest.
            if (state == STATE_EXPANDED || state == STATE_COLLAPSED) {
                mState = state;
            }
            return;
        }
        final V child = mViewRef.get();
        if (child == null) {
            return;
        }
        // Any state other than expanded or collapsed slides to top 0.
        int top = 0;
        if (state == STATE_EXPANDED) {
            top = 0;
        } else if (state == STATE_COLLAPSED) {
            top = mMaxOffset;
        }
        setStateInternal(STATE_SETTLING);
        // smoothSlideViewTo returns false when no move is needed, so the target state is set at
        // once instead of waiting for frames.
        if (mViewDragHelper.smoothSlideViewTo(child, child.getLeft(), top)) {
            ViewCompat.postOnAnimation(child, new SettleRunnable(child, state));
        } else {
            setStateInternal(state);
        }
    }

    private void setStateInternal(final int state) {
        if (mState == state) {
            return;
        }
        mState = state;
    }



    /**
     * Each run advances the slide one step and reposts itself while the helper keeps settling;
     * once it stops, the target state is recorded.
     */
    private class SettleRunnable implements Runnable {

        private final View mView;
        private final int mTargetState;

        SettleRunnable(final View view, final int targetState) {
            mView = view;
            mTargetState = targetState;
        }

        @Override
        public void run() {
            if (mViewDragHelper != null && mViewDragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(mView, this);
            } else {
                setStateInternal(mTargetState);
            }
        }
    }
}
