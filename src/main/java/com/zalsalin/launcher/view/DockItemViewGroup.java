/*
 * A RecyclerView that also runs its own onDragEvent after its normal drag dispatch reports the
 * event handled.
 */
package com.zalsalin.launcher.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;

public class DockItemViewGroup extends RecyclerView {

    public DockItemViewGroup(Context context) {
        super(context);
    }

    public DockItemViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DockItemViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnDragListener(View.OnDragListener l) {
        // Only delegates, so listener behaviour is unchanged.
        super.setOnDragListener(l);
    }

    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        boolean result = super.dispatchDragEvent(event);
        // Runs only when dispatch returned true; onDragEvent's result is ignored and does not
        // change the returned value.
        if (result) {
            onDragEvent(event);
        }
        return result;
    }

}
