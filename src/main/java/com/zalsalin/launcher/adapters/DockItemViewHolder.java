/*
 * Holds the icon view and bound app for one dock cell, kept in its tag.
 */
package com.zalsalin.launcher.adapters;

import android.widget.ImageView;

import com.zalsalin.launcher.managers.AppLoader.AppDetail;

public class DockItemViewHolder {

    public ImageView appIcon;
    public AppDetail details;

    DockItemViewHolder(ImageView appIcon) {
        this.appIcon = appIcon;
    }
}
