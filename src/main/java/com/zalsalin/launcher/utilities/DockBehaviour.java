/*
 * A BottomSheetBehavior subclass whose only addition is a typed lookup, so callers can reach the
 * dock sheet's peek height and state from its view.
 */
package com.zalsalin.launcher.utilities;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * The bottom sheet behaviour of the dock, named as layout_behavior in activity_home.
 */
public class DockBehaviour<V extends View> extends BottomSheetBehavior<V> {

    public DockBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Throws ClassCastException if the view's layout params are not CoordinatorLayout ones or if
     * it carries another behaviour.
     */
    @SuppressWarnings("unchecked")
    public static <V extends View> DockBehaviour<V> from(V view) {
        return (DockBehaviour<V>) ((CoordinatorLayout.LayoutParams) view.getLayoutParams()).getBehavior();
    }
}
