/*
 * Callbacks the dock sends its host: app taps, search text, and drag start and progress.
 */
package com.zalsalin.launcher.interfaces;

import android.view.View;

public interface OnDockItemClickListener {
    void onDockItemClick(String packageName, View view);

    void onSearch(String text);

    void onDockItemDragStart();

    void onDockItemDrag();
}
