package com.zalsalin.launcher.utilities;

import android.view.View;
import android.widget.ImageView;

/**
 * The shadow of a dragged app: its icon.
 */
public class MyDragShadowBuilder extends View.DragShadowBuilder {

    private MyDragShadowBuilder(ImageView icon) {
        super(icon);
    }

    public static View.DragShadowBuilder buildShadow(ImageView icon) {
        return new MyDragShadowBuilder(icon);
    }
}
