package com.zalsalin.launcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The dock's grid of app slots, inflated from view_launcher_dock.
 */
public class DockView extends GridView {

    public DockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
