/*
 * Checks HomeActivity's first start with three installed apps: which apps land in the dock, that
 * the loading indicator is gone, and what the drawer lists. setUp installs a dialer and a camera,
 * each with the filter that matches its role, plus a plain notes app.
 */
package com.zalsalin.launcher;

import static com.zalsalin.launcher.TestSupport.filter;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;

import com.zalsalin.launcher.activities.HomeActivity;
import com.zalsalin.launcher.adapters.DockItemViewHolder;
import com.zalsalin.launcher.managers.DockManager;
import com.zalsalin.launcher.view.DockSheetView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.install("com.example.dialer", "Phone", true, filter(Intent.ACTION_DIAL, null));
        TestSupport.install("com.example.camera", "Camera", true, filter("android.media.action.STILL_IMAGE_CAMERA", null));
        TestSupport.install("com.example.notes", "Notes", false);
    }

    @Test
    public void startsWithTheDefaultDockAppsAndTheInstalledApps() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DockSheetView sheet = activity.findViewById(R.id.bottom_sheet);
        GridView dock = (GridView) sheet.getChildAt(0);
        RecyclerView drawer = (RecyclerView) sheet.getChildAt(1);

        // The dock and the drawer are filled after setup returns, so the test waits until both
        // have content beyond the drawer's fixed search and header rows.
        TestSupport.await(() -> dock.getChildCount() > 0 && drawer.getAdapter().getItemCount() > 2);

        List<String> docked = new ArrayList<>();
        for (int i = 0; i < dock.getChildCount(); i++) {
            // Each slot view keeps its holder as a tag. Empty slots have no details and are
            // skipped, so the list holds only filled slots, in slot order.
            DockItemViewHolder holder = (DockItemViewHolder) dock.getChildAt(i).getTag();
            if (holder.details != null) docked.add(holder.details.name.toString());
        }
        assertEquals(java.util.Arrays.asList("com.example.dialer", "com.example.camera"), docked);
        assertEquals(View.GONE, activity.findViewById(R.id.sub_progress).getVisibility());
        // search row, "All Apps" header, then every launchable app (this one too) sorted by label
        assertEquals(2 + 4, drawer.getAdapter().getItemCount());
        // Docked apps still appear in the all-apps list, which is sorted by label.
        assertEquals(java.util.Arrays.asList("Camera", "Launcher", "Notes", "Phone"),
                TestSupport.labels(DockManager.getSharedDockManager().allAppsBehaviourSubject.getValue()));
    }
}
