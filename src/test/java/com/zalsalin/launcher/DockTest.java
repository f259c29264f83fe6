/*
 * Robolectric tests that drive HomeActivity as a user would: swipes dispatched to the coordinator,
 * taps and long presses on dock slots and drawer rows, drag events, and a package broadcast. setUp
 * installs five apps, among them a dialer with a dial filter and a browser with an app-browser
 * launcher filter and an http view filter. Tests may seed opens or preferences and must then call
 * start(), which builds the activity and waits until the dock manager has published its dock,
 * recent and all-app lists. Results are read back from the visible rows, the dock manager's
 * subjects and the Realm store.
 */
package com.zalsalin.launcher;

import static com.zalsalin.launcher.TestSupport.filter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zalsalin.launcher.activities.HomeActivity;
import com.zalsalin.launcher.managers.DockManager;
import com.zalsalin.launcher.models.DockItem;
import com.zalsalin.launcher.models.ItemActivity;
import com.zalsalin.launcher.utilities.DockBehaviour;
import com.zalsalin.launcher.utilities.ViewHelper;
import com.zalsalin.launcher.view.DockSheetView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;
import rx.schedulers.TestScheduler;

/** The dock and the app drawer, driven as a user would from HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class DockTest {

    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;
    private DockSheetView sheet;
    private GridView dock;
    private RecyclerView drawer;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.install("com.example.dialer", "Phone", true, filter(Intent.ACTION_DIAL, null));
        IntentFilter web = filter(Intent.ACTION_VIEW, Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        TestSupport.install("com.example.browser", "Browser", true, filter(Intent.ACTION_MAIN, "android.intent.category.APP_BROWSER"), web);
        TestSupport.install("com.example.notes", "Notes", false);
        TestSupport.install("com.example.calendar", "Calendar", false);
        TestSupport.install("com.example.maps", "Maps", false);
    }

    /**
     * Seeding with open() or shared preferences has to happen before this call, since the activity
     * is set up here. The wait covers all three subjects, and the looper is idled afterwards so
     * the views pick up their values.
     */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
        sheet = activity.findViewById(R.id.bottom_sheet);
        // The sheet's first child is the dock grid and its second the drawer list, and the tests
        // depend on that order.
        dock = (GridView) sheet.getChildAt(0);
        drawer = (RecyclerView) sheet.getChildAt(1);
        DockManager dockManager = DockManager.getSharedDockManager();
        TestSupport.await(() -> dockManager.dockAppsBehaviourSubject.hasValue()
                && dockManager.recentAppsBehaviourSubject.hasValue() && dockManager.allAppsBehaviourSubject.hasValue());
        settle();
    }

    private static void settle() {
        // Advances the main looper by two seconds of virtual time, so that posted and delayed
        // work, such as sheet state changes, runs before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** A vertical swipe over the middle of the home pager. */
    private void swipe(int dy) {
        View pager = activity.findViewById(R.id.home_pager);
        ViewGroup coordinator = (ViewGroup) pager.getParent();
        float x = pager.getWidth() / 2f, y = pager.getHeight() / 3f;
        long down = SystemClock.uptimeMillis();
        // The events go to the coordinator rather than the pager, so HomeScreenBehaviour sees them
        // in onInterceptTouchEvent.
        coordinator.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The moves come in four equal steps, so with dy -300 the first move is already 75 pixels
        // up and far past the touch slop; the behaviour reports the swipe there and ignores the
        // rest.
        for (int step = 1; step <= 4; step++) {
            coordinator.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y + dy * step / 4f, 0));
        }
        coordinator.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y + dy, 0));
        settle();
    }

    /** What the drawer shows, row by row: headers, app labels and "search" for the search row. */
    private List<String> rows() {
        // Only attached children are read, so this lists what fits on screen, not the whole
        // adapter.
        settle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            View title = row.findViewById(R.id.item_app_title);
            // The search row is checked first because it is the only row that holds the sub_search
            // field; a row with neither view is taken to be a plain TextView header and shown in
            // brackets.
            if (row.findViewById(R.id.sub_search) != null) rows.add("search");
            else if (title != null) rows.add(((TextView) title).getText().toString());
            else rows.add("[" + ((TextView) row).getText() + "]");
        }
        return rows;
    }

    private View row(String label) {
        settle();
        // Returns the first visible row with that title. Where a label is under both Recent and
        // All Apps, as Notes can be, the Recent row comes first and is the one returned.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView title = drawer.getChildAt(i).findViewById(R.id.item_app_title);
            if (title != null && label.contentEquals(title.getText())) return drawer.getChildAt(i);
        }
        throw new AssertionError(label + " is not in " + rows());
    }

    private void open(String packageName) {
        Realm realm = Realm.getDefaultInstance();
        // Records one more launch of the package: a new record starts at 1, and an existing one
        // goes up by one.
        ItemActivity stored = realm.where(ItemActivity.class).equalTo("packageName", packageName).findFirst();
        realm.beginTransaction();
        realm.insertOrUpdate(new ItemActivity(packageName, stored == null ? 1 : stored.timesOpened + 1, 0));
        realm.commitTransaction();
    }

    private int timesOpened(String packageName) {
        ItemActivity item = Realm.getDefaultInstance().where(ItemActivity.class).equalTo("packageName", packageName).findFirst();
        // A package with no stored record reads as zero opens.
        return item == null ? 0 : item.timesOpened;
    }

    @Test
    public void aSwipeUpOpensTheDrawerAndBackOrHomeClosesIt() throws Exception {
        open("com.example.notes");
        start();
        swipe(-300);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        // Launcher is the app under test, which is itself launchable; Notes shows under Recent
        // only because open() ran before start().
        assertEquals(Arrays.asList("search", "[Recent]", "Notes", "[All Apps]", "Browser", "Calendar", "Launcher", "Maps", "Notes", "Phone"), rows());

        // Back with the drawer open collapses it instead of leaving the activity.
        activity.onBackPressed();
        settle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());

        swipe(-300);
        // A home intent delivered to the running activity also collapses the open drawer.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        settle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
    }

    @Test
    public void aTapLaunchesTheAppAndRecentsFollowTheOpenCount() throws Exception {
        // Set before start() so the activity is built with two drawer columns.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sheet_column_count", "2").commit();
        start();
        // a dock slot
        dock.getChildAt(0).performClick();
        // The slot tap both started the app and stored one open for it.
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.dialer", launched.getComponent().getPackageName());
        assertEquals(1, timesOpened("com.example.dialer"));

        swipe(-300);
        // the refreshes the taps start run in tap order, as the last one must land last
        TestSupport.holdingIo(() -> {
            // holdingIo hands back a TestScheduler; the io work the taps schedule waits until its
            // triggerActions runs it.
            row("Maps").performClick();
            assertEquals("com.example.maps", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
            row("Maps").performClick();
            row("Calendar").performClick();
            row("Notes").performClick();
        }).triggerActions();
        // Maps was tapped twice, while Calendar and Notes were tapped once each.
        assertEquals(2, timesOpened("com.example.maps"));
        TestSupport.await(() -> DockManager.getSharedDockManager().recentAppsBehaviourSubject.getValue().size() == 2);
        // by times opened, the docked Phone left out, one row of two columns
        assertEquals(Arrays.asList("search", "[Recent]", "Maps", "Calendar"), rows().subList(0, 4));
    }

    @Test
    public void searchFiltersAllAppsAndSearchesTheWebForTheText() throws Exception {
        open("com.example.notes");
        start();
        // A downward swipe leaves the search field focused.
        swipe(300);
        EditText search = activity.findViewById(R.id.sub_search);
        assertTrue(search.hasFocus());
        // Filtering drops the Recent section and keeps only apps whose labels contain an a (here
        // Calendar, Launcher and Maps), followed by a web search row.
        search.setText("a");
        assertEquals(Arrays.asList("search", "[All Apps]", "Calendar", "Launcher", "Maps", "Search Google"), rows());

        // no Google app here: the browser searches
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric fails any start whose intent no installed activity
        // resolves, so the browser's http view filter is what lets this start succeed.
        row("Search Google").performClick();
        Intent web = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.google.com/#q=a", web.getDataString());

        // Clearing the text brings back the Recent section under the search row.
        activity.findViewById(R.id.sub_search_clear_button).performClick();
        assertEquals("", search.getText().toString());
        assertEquals("[Recent]", rows().get(1));

        search.setText("Not");
        // Back with text in the field clears the field.
        activity.onBackPressed();
        settle();
        assertEquals("", search.getText().toString());
    }

    @Test
    public void searchGoogleStartsTheGoogleAppWhereItIsInstalled() throws Exception {
        // Registers an activity for ACTION_WEB_SEARCH under the Google search package, so the
        // Search Google row hands the query to it instead of opening a browser URL.
        TestSupport.install("com.google.android.googlequicksearchbox", "Google", false);
        android.content.ComponentName searchActivity = new android.content.ComponentName(
                "com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.SearchActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(searchActivity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(searchActivity,
                filter(Intent.ACTION_WEB_SEARCH, Intent.CATEGORY_DEFAULT));
        start();
        swipe(300);
        ((EditText) activity.findViewById(R.id.sub_search)).setText("maps");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row("Search Google").performClick();
        Intent search = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("maps", search.getStringExtra(android.app.SearchManager.QUERY));
    }

    private static DragEvent drag(int action, String packageName) {
        // Started and ended events carry no clip data; a drop carries the package name as both the
        // clip label and the text.
        return DragEventBuilder.newBuilder().setAction(action)
                .setClipData(packageName == null ? null : ClipData.newPlainText(packageName, packageName)).build();
    }

    @Test
    public void anAppDroppedOnADockSlotIsStoredThere() throws Exception {
        start();
        swipe(-300);
        // A long press on a drawer row starts the drag and collapses the sheet, which exposes the
        // dock as a drop target.
        assertTrue(row("Maps").performLongClick());
        settle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());

        View root = activity.getWindow().getDecorView();
        // The started event goes to the decor view first, so the drop targets see a drag in
        // progress before the drop arrives.
        root.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, null));
        // the system recycles the drop event once dispatch returns, before the io work runs
        DragEvent drop = drag(DragEvent.ACTION_DROP, "com.example.maps");
        TestScheduler io = TestSupport.holdingIo(() -> dock.getChildAt(1).dispatchDragEvent(drop));
        drop.recycle();
        io.triggerActions();
        root.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, null));
        // The defaults sit in slots 0 and 2, so when sorted by position Maps is the second of the
        // three stored items.
        TestSupport.await(() -> Realm.getDefaultInstance().where(DockItem.class).findAll().size() == 3
                && "com.example.maps".equals(Realm.getDefaultInstance().where(DockItem.class).findAllSorted("position").get(1).packageName));
        assertEquals("Maps", ((com.zalsalin.launcher.adapters.DockItemViewHolder) dock.getChildAt(1).getTag()).details.label);

        // Reloading the dock from storage shows that the drop was persisted, not just drawn in the
        // slot's view.
        DockManager.getSharedDockManager().refreshDockApps(activity);
        TestSupport.await(() -> DockManager.getSharedDockManager().dockAppsBehaviourSubject.getValue().get(1).label.equals("Maps"));
    }

    @Test
    public void droppingOnTheOptionsHidesOrUninstallsTheApp() throws Exception {
        // Both apps get an open so that they start out under Recent.
        open("com.example.maps");
        open("com.example.notes");
        start();
        RecyclerView options = activity.findViewById(R.id.options_slide);
        View root = activity.getWindow().getDecorView();
        int hiddenTop = options.getTop();
        // The options strip rests above the top edge until a drag starts. It slides to the top
        // while the drag lasts and returns to the same offset when the drag ends.
        assertTrue(hiddenTop < 0);

        root.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, null));
        settle();
        assertEquals(0, options.getTop());
        // The first option uninstalls: a drop on it starts a delete intent for the package.
        options.getChildAt(0).dispatchDragEvent(drag(DragEvent.ACTION_DROP, "com.example.calendar"));
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.calendar", delete.getDataString());
        root.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, null));
        settle();
        assertEquals(hiddenTop, options.getTop());

        DockManager dockManager = DockManager.getSharedDockManager();
        // The second option hides the app from Recent only, so Notes leaves Recent but stays under
        // All Apps.
        options.getChildAt(1).dispatchDragEvent(drag(DragEvent.ACTION_DROP, "com.example.notes"));
        TestSupport.await(() -> TestSupport.labels(dockManager.recentAppsBehaviourSubject.getValue()).equals(Arrays.asList("Maps")));
        assertTrue(TestSupport.labels(dockManager.allAppsBehaviourSubject.getValue()).contains("Notes"));

        // The third option hides the app from both lists.
        options.getChildAt(2).dispatchDragEvent(drag(DragEvent.ACTION_DROP, "com.example.maps"));
        TestSupport.await(() -> !TestSupport.labels(dockManager.allAppsBehaviourSubject.getValue()).contains("Maps"));
        TestSupport.await(() -> dockManager.recentAppsBehaviourSubject.getValue().isEmpty());
    }

    @Test
    public void aRemovedPackageLeavesTheDockAndRecents() throws Exception {
        open("com.example.notes");
        start();
        DockManager dockManager = DockManager.getSharedDockManager();
        assertEquals(Arrays.asList("Notes"), TestSupport.labels(dockManager.recentAppsBehaviourSubject.getValue()));

        // Both packages are deleted, but only the notes removal is broadcast. The refresh it
        // starts also empties slot 0, the dialer's, and leaves one stored dock item.
        shadowOf(activity.getPackageManager()).deletePackage("com.example.notes");
        shadowOf(activity.getPackageManager()).deletePackage("com.example.dialer");
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
        TestSupport.await(() -> dockManager.recentAppsBehaviourSubject.getValue().isEmpty()
                && !TestSupport.labels(dockManager.allAppsBehaviourSubject.getValue()).contains("Notes")
                && dockManager.dockAppsBehaviourSubject.getValue().get(0) == null);
        Realm realm = Realm.getDefaultInstance();
        // The removed package's open count is deleted along with it.
        assertNull(realm.where(ItemActivity.class).equalTo("packageName", "com.example.notes").findFirst());
        assertEquals(1, realm.where(DockItem.class).findAll().size());

        // a tap on the emptied slot starts nothing and stores no open
        dock.getChildAt(0).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, timesOpened("com.example.dialer"));
    }

    @Test
    public void theDockHasItsColumnsAndAnExtraRowOfDefaultApps() throws Exception {
        // Four columns with the extra row give 4 × 2 = 8 slots.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("dock_column_count", "4").putBoolean("extra_dock_row", true).commit();
        start();
        assertEquals(4, dock.getNumColumns());
        assertEquals(8, dock.getAdapter().getCount());
        assertEquals(ViewHelper.dpToPx(activity.getResources(), 152), DockBehaviour.from(sheet).getPeekHeight());
        // the default apps: the dialer in slot 0, the browser in slot 2, and stored
        List<DockItem> stored = Realm.getDefaultInstance().where(DockItem.class).findAllSorted("position");
        assertEquals(0, stored.get(0).position);
        assertEquals("com.example.dialer", stored.get(0).packageName);
        assertEquals(2, stored.get(1).position);
        assertEquals("com.example.browser", stored.get(1).packageName);
        // Slot 1 has no default app and is drawn fully transparent.
        assertFalse(dock.getChildAt(1).getAlpha() > 0);
    }
}
