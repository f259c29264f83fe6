/*
 * Puts a HiddenAppsAdapter with two recent and two all-apps rows into a real RecyclerView and
 * clicks rows by adapter position. The callback records each unhidden package with the list it
 * left, and the view types (0 for headers, 1 for apps, as asserted) show which rows remain.
 */
package com.zalsalin.launcher.adapters;

import static com.zalsalin.launcher.TestSupport.apps;
import static com.zalsalin.launcher.TestSupport.types;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The hidden apps list: where the second header stands, and which list an unchecked row left. */
@RunWith(RobolectricTestRunner.class)
public class HiddenAppsAdapterTest {

    private final List<String> unhidden = new ArrayList<>();
    private final RecyclerView list = new RecyclerView(Robolectric.buildActivity(android.app.Activity.class).get());
    private final HiddenAppsAdapter adapter = new HiddenAppsAdapter(apps("r1", "r2"), apps("a1", "a2"),
            (packageName, isAll) -> unhidden.add(packageName + (isAll ? " from all" : " from recents")));

    /**
     * Measures and lays out before each lookup, since holders exist only after layout and each
     * removal shifts the rows; 2000 pixels is tall enough for every row.
     */
    private View click(int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        row.performClick();
        return row;
    }

    @Test
    public void aRowBeforeTheSecondHeaderIsUnhiddenFromRecents() {
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(adapter);
        assertEquals(Arrays.asList(0, 1, 1, 0, 1, 1), types(adapter));

        // a second quick tap lands while the row's removal is still pending
        click(2).performClick();
        // The double tap removes only r2 and records it once.
        assertEquals(Arrays.asList(0, 1, 0, 1, 1), types(adapter));
        click(4);
        assertEquals(Arrays.asList(0, 1, 0, 1), types(adapter));
        // r1 now sits before the second header at 2, so it counts as a recent.
        click(1);
        assertEquals(Arrays.asList(0, 0, 1), types(adapter));
        assertEquals(Arrays.asList("r2 from recents", "a2 from all", "r1 from recents"), unhidden);
    }
}
