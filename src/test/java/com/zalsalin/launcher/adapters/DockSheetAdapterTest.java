/*
 * Builds a DockSheetAdapter whose listener records only search text, fills it with uninstalled
 * apps from TestSupport.apps, and checks row view types, the labels bound at given positions, and
 * the change notifications sent when the all-apps list is replaced. boundLabel creates and binds a
 * holder as a RecyclerView would, so no list or layout pass is needed.
 */
package com.zalsalin.launcher.adapters;

import static com.zalsalin.launcher.TestSupport.apps;
import static com.zalsalin.launcher.TestSupport.types;
import static com.zalsalin.launcher.adapters.DockSheetAdapter.HEADER;
import static com.zalsalin.launcher.adapters.DockSheetAdapter.LAUNCHER_ITEM;
import static com.zalsalin.launcher.adapters.DockSheetAdapter.SEARCH_GOOGLE_ITEM;
import static com.zalsalin.launcher.adapters.DockSheetAdapter.SEARCH_ITEM;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.zalsalin.launcher.R;
import com.zalsalin.launcher.interfaces.OnDockItemClickListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The drawer's rows: search, the "Recent" header and recents, the "All Apps" header and apps. */
@RunWith(RobolectricTestRunner.class)
public class DockSheetAdapterTest {

    /**
     * Rows are inflated into this parent, which only needs an activity context; the activity is
     * built but never created.
     */
    private final FrameLayout parent = new FrameLayout(Robolectric.buildActivity(android.app.Activity.class).get());
    private final List<String> searches = new ArrayList<>();
    private final DockSheetAdapter adapter = new DockSheetAdapter(new OnDockItemClickListener() {
        public void onDockItemClick(String packageName, View view) { }
        public void onSearch(String message) { searches.add(message); }
        public void onDockItemDragStart() { }
        public void onDockItemDrag() { }
    }, null);

    /**
     * Casts to LauncherItemViewHolder, so it may only be called for positions of type
     * LAUNCHER_ITEM.
     */
    private String boundLabel(int position) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return ((DockSheetAdapter.LauncherItemViewHolder) holder).appTitle.getText().toString();
    }

    @Test
    public void recentsComeBetweenTheirHeaderAndAllApps() {
        adapter.setRecentApps(apps("R1", "R2"));
        adapter.setAllApps(apps("A1", "A2", "A3"));
        // Positions are search 0, header 1, recents 2 and 3, header 4, all apps 5 to 7, which puts
        // R2 at 3, A1 at 5 and A3 at 7.
        assertEquals(Arrays.asList(SEARCH_ITEM, HEADER, LAUNCHER_ITEM, LAUNCHER_ITEM, HEADER,
                LAUNCHER_ITEM, LAUNCHER_ITEM, LAUNCHER_ITEM), types(adapter));
        assertEquals("R2", boundLabel(3));
        assertEquals("A1", boundLabel(5));
        assertEquals("A3", boundLabel(7));
    }

    @Test
    public void newAllAppsAreNotifiedAsTheirOwnRows() {
        adapter.setRecentApps(apps("R1", "R2"));
        adapter.setAllApps(apps("A1", "A2", "A3"));
        List<String> notified = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onItemRangeRemoved(int start, int count) { notified.add("removed " + start + "+" + count); }
            public void onItemRangeInserted(int start, int count) { notified.add("inserted " + start + "+" + count); }
            public void onItemRangeChanged(int start, int count) { notified.add("changed " + start + "+" + count); }
        });
        // Each call below replaces the all-apps rows, which start at position 5 after the recents
        // header and two recents.
        adapter.setAllApps(apps("A1"));
        adapter.setAllApps(apps("B1"));
        adapter.setAllApps(apps());
        adapter.setAllApps(apps("C1", "C2"));
        // Shrinking three rows to one removes then inserts, an equal-sized swap sends a change,
        // emptying the list also removes the All Apps header at 4, and refilling puts that header
        // back at 4 before inserting the two rows at 5.
        assertEquals(Arrays.asList("removed 5+3", "inserted 5+1", "changed 5+1", "removed 5+1", "removed 4+1", "removed 5+0",
                "inserted 4+1", "inserted 5+2"), notified);
    }

    @Test
    public void withoutRecentsOnlyTheAllAppsHeaderShows() {
        // With no recents their header is dropped too, so the first app moves up to position 2.
        adapter.setRecentApps(apps());
        adapter.setAllApps(apps("A1", "A2"));
        assertEquals(Arrays.asList(SEARCH_ITEM, HEADER, LAUNCHER_ITEM, LAUNCHER_ITEM), types(adapter));
        assertEquals("A1", boundLabel(2));
    }

    @Test
    public void searchingHidesRecentsAndEndsWithTheSearchGoogleRow() {
        adapter.setRecentApps(apps("R1", "R2"));
        adapter.setAllApps(apps("A1", "A2"));
        // The search holder is only created, never bound, yet typing into its field changes the
        // rows.
        RecyclerView.ViewHolder search = adapter.onCreateViewHolder(parent, SEARCH_ITEM);
        ((EditText) search.itemView.findViewById(R.id.sub_search)).setText("A");
        // "A" matches both apps; the recents and their header are gone, and a SEARCH_GOOGLE_ITEM
        // row closes the list.
        assertEquals(Arrays.asList(SEARCH_ITEM, HEADER, LAUNCHER_ITEM, LAUNCHER_ITEM, SEARCH_GOOGLE_ITEM), types(adapter));
        assertEquals("A1", boundLabel(2));
        assertEquals("A", searches.get(0));

        adapter.clearSearch();
        // Clearing restores all seven rows: search, two headers, two recents and two apps.
        assertEquals(7, adapter.getItemCount());
        assertEquals("R1", boundLabel(2));
    }
}
