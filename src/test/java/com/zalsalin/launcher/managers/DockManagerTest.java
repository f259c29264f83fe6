/*
 * Seeds three installed user apps, each with an ItemActivity row, plus hidden rows: two for Maps,
 * one of them flagged true, and one plain row for Notes. The tests check the two hidden-package
 * getters, the recent and all-apps lists that refreshAll publishes, and that unhiding a package
 * from one list leaves its row for the other.
 */
package com.zalsalin.launcher.managers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zalsalin.launcher.TestSupport;
import com.zalsalin.launcher.models.HiddenDockItem;
import com.zalsalin.launcher.models.ItemActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

/** The hidden-app lists: stored rows, what each hides, and what unhiding one list keeps. */
@RunWith(RobolectricTestRunner.class)
public class DockManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Reset runs before seeding so rows from earlier tests don't change the hidden lists.
        TestSupport.reset();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Each label gives its package by lower-casing, e.g. "Maps" becomes com.example.maps.
        for (String name : Arrays.asList("Maps", "Notes", "Clock")) {
            TestSupport.install("com.example." + name.toLowerCase(), name, false);
            realm.insertOrUpdate(new ItemActivity("com.example." + name.toLowerCase(), 1, 0));
        }
        // Maps gets a row with the flag set and a plain row, so it shows up in both hidden lists
        // asserted below.
        realm.insertOrUpdate(new HiddenDockItem("com.example.maps", true));
        realm.insertOrUpdate(new HiddenDockItem("com.example.notes"));
        realm.insertOrUpdate(new HiddenDockItem("com.example.maps"));
        realm.commitTransaction();
    }

    @Test
    public void storedRowsHideFromRecentsOrFromEverywhere() throws Exception {
        DockManager dockManager = DockManager.getSharedDockManager();
        assertEquals(Arrays.asList("com.example.maps"), dockManager.getHiddenPackagesAll());
        assertEquals(Arrays.asList("com.example.notes", "com.example.maps"), dockManager.getHiddenPackagesOnlyRecent());
        dockManager.refreshAll(context);
        TestSupport.await(() -> dockManager.recentAppsBehaviourSubject.hasValue() && dockManager.allAppsBehaviourSubject.hasValue());
        // Maps and Notes are both hidden from recents, leaving only Clock.
        assertEquals(Arrays.asList("Clock"), TestSupport.labels(dockManager.recentAppsBehaviourSubject.getValue()));
        // Maps is hidden everywhere, while Notes, hidden only from recents, stays in all apps
        // beside Clock and a Launcher entry.
        assertEquals(Arrays.asList("Clock", "Launcher", "Notes"), TestSupport.labels(dockManager.allAppsBehaviourSubject.getValue()));
    }

    @Test
    public void unhidingFromAllAppsKeepsTheRecentsOnlyRow() throws Exception {
        DockManager dockManager = DockManager.getSharedDockManager();
        dockManager.removeHiddenPackageAll(context, "com.example.maps");
        TestSupport.await(() -> dockManager.allAppsBehaviourSubject.hasValue()
                && TestSupport.labels(dockManager.allAppsBehaviourSubject.getValue()).contains("Maps"));
        // Unhiding from all apps must leave exactly the plain Maps row, with hideOnAll false.
        List<HiddenDockItem> rows = Realm.getDefaultInstance().where(HiddenDockItem.class).equalTo("packageName", "com.example.maps").findAll();
        assertEquals(1, rows.size());
        assertEquals(false, rows.get(0).hideOnAll);

        dockManager.removeHiddenPackageRecent(context, "com.example.notes");
        TestSupport.await(() -> dockManager.recentAppsBehaviourSubject.hasValue()
                && TestSupport.labels(dockManager.recentAppsBehaviourSubject.getValue()).contains("Notes"));
        // Notes has left the recents-only list, while the Maps row kept above is still there.
        assertEquals(Arrays.asList("com.example.maps"), dockManager.getHiddenPackagesOnlyRecent());
    }
}
