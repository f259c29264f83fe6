/*
 * Robolectric tests of PreferencesActivity and of how HomeActivity reacts to it. Each test opens a
 * fresh settings activity, finds the shown fragment in R.id.fragment and changes preferences the
 * way their UI would. It then checks the result code and intent sent back, the stored Realm data,
 * the dock manager's lists or the resolved theme attributes.
 */
package com.zalsalin.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalsalin.launcher.activities.HomeActivity;
import com.zalsalin.launcher.activities.PreferencesActivity;
import com.zalsalin.launcher.fragments.HiddenAppsFragment;
import com.zalsalin.launcher.fragments.InfoPreferencesFragment;
import com.zalsalin.launcher.fragments.PreferencesFragment;
import com.zalsalin.launcher.fragments.WeatherPreferencesFragment;
import com.zalsalin.launcher.managers.DockManager;
import com.zalsalin.launcher.models.HiddenDockItem;
import com.zalsalin.launcher.models.ItemActivity;
import com.zalsalin.launcher.models.RealmForcast;
import com.zalsalin.launcher.models.RealmForcastFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

/** The settings screens, opened and changed as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private PreferencesActivity settings;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private void openSettings() {
        // Each call builds a new activity, so a test that opens settings several times reads the
        // result code of the latest one only.
        settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        // One second of virtual time lets fragment transactions and posted work run before the
        // next check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Fragment shown() {
        return settings.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private Preference preference(String key) {
        return ((PreferenceFragmentCompat) shown()).findPreference(key);
    }

    /** What a preference's dialog does when the user picks a value. */
    private void choose(String key, String value) {
        ListPreference list = (ListPreference) preference(key);
        // The value is stored only when the change listener accepts it, in the same order a list
        // dialog uses, so a listener that vetoes the change leaves the old value in place.
        if (list.callChangeListener(value)) list.setValue(value);
        idle();
    }

    /**
     * Walks the screen depth first and collects the keys of leaf preferences in display order;
     * categories and other groups contribute only their children.
     */
    private static List<String> keys(PreferenceGroup group, List<String> keys) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) keys((PreferenceGroup) preference, keys);
            else keys.add(preference.getKey());
        }
        return keys;
    }

    /**
     * Depth-first search for the first TextView whose text matches exactly; returns null when none
     * does.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aLongPressOnTheHomePageOpensTheSettingsList() {
        // Settings opens from a long press on the home page, the date view's parent, and is
        // started for a result.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((View) home.findViewById(R.id.date_top).getParent()).performLongClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PreferencesActivity.class.getName(), started.intent.getComponent().getClassName());
        // Only the low 16 bits are compared, so any bits the starting code sets above them don't
        // affect the check.
        assertEquals(3510, started.requestCode & 0xffff);

        openSettings();
        assertEquals("Launcher Settings", settings.getSupportActionBar().getTitle());
        assertNotNull(((android.support.v7.widget.Toolbar) settings.findViewById(R.id.toolbar)).getMenu().findItem(R.id.info_action));
        // hidden_screen and weather_screen are leaf entries that open other fragments, not nested
        // groups, which is why their own keys appear in the list.
        assertEquals(Arrays.asList("dock_column_count", "extra_dock_row", "sheet_column_count", "extra_recents_row_count",
                "hidden_screen", "dark_theme", "set_wallpaper", "weather_screen"),
                keys(((PreferenceFragmentCompat) shown()).getPreferenceScreen(), new ArrayList<>()));
    }

    @Test
    public void aChangeThatNeedsARestartIsAppliedByRecreatingHome() {
        org.robolectric.android.controller.ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        View homePage = (View) home.findViewById(R.id.date_top).getParent();
        homePage.performLongClick();
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;

        openSettings();
        // Toggling the extra dock row needs a restart, so settings shows an apply message instead
        // of finishing right away.
        preference("extra_dock_row").performClick();
        idle();
        TextView message = findText(settings.getWindow().getDecorView(), "Changes ready to be applied");
        assertNotNull(message);
        findText(settings.getWindow().getDecorView(), "APPLY").performClick();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("requiresRestart", false));

        // Feeding the settings result back into the original home activity makes it recreate
        // itself, not just refresh its views.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        idle();
        // a new home screen, with the second dock row
        assertTrue(home.isDestroyed());
        // The dock is read through the controller after recreation and now has ten slots with the
        // extra row.
        android.widget.GridView dock = (android.widget.GridView) ((ViewGroup) controller.get().findViewById(R.id.bottom_sheet)).getChildAt(0);
        assertEquals(10, dock.getAdapter().getCount());
    }

    @Test
    public void keysThatNeedARestartAskForIt() {
        // Both column counts, like the dark theme below, set RESULT_OK as soon as they change.
        for (String key : Arrays.asList("dock_column_count", "sheet_column_count")) {
            openSettings();
            choose(key, "3");
            assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        }
        openSettings();
        preference("dark_theme").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        openSettings();
        // The recents row count is applied without a restart, so the result stays cancelled and no
        // apply message appears.
        choose("extra_recents_row_count", "2");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        assertEquals(null, findText(settings.getWindow().getDecorView(), "Changes ready to be applied"));
    }

    @Test
    public void moreRecentRowsShowMoreRecentsAtOnce() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Six apps are given open counts from 10 down to 5, so each ranks strictly above the next
        // under Recent.
        for (int i = 0; i < 6; i++) {
            TestSupport.install("com.example.app" + i, "App " + i, false);
            realm.insertOrUpdate(new ItemActivity("com.example.app" + i, 10 - i, 0));
        }
        realm.commitTransaction();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sheet_column_count", "2").commit();
        openSettings();
        DockManager dockManager = DockManager.getSharedDockManager();
        // Only settings is open here, so the recents list is rebuilt from the preference change
        // alone; with two columns and this setting, four recents are expected.
        choose("extra_recents_row_count", "2");
        TestSupport.await(() -> dockManager.recentAppsBehaviourSubject.hasValue());
        assertEquals(4, dockManager.recentAppsBehaviourSubject.getValue().size());
    }

    @Test
    public void wallpaperOpensAChooser() {
        openSettings();
        preference("set_wallpaper").performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void theHiddenAppsScreenUnhidesFromTheRightList() throws Exception {
        TestSupport.install("com.example.maps", "Maps", false);
        TestSupport.install("com.example.notes", "Notes", false);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The one-argument HiddenDockItem hides an app from recents only, and the flag set to true
        // hides it from all apps, matching the section headers checked below.
        realm.insertOrUpdate(new HiddenDockItem("com.example.notes"));
        realm.insertOrUpdate(new HiddenDockItem("com.example.maps", true));
        realm.commitTransaction();

        openSettings();
        preference("hidden_screen").performClick();
        idle();
        assertTrue(shown() instanceof HiddenAppsFragment);
        RecyclerView list = (RecyclerView) shown().getView();
        TestSupport.await(() -> list.getChildCount() == 4);
        List<String> rows = new ArrayList<>();
        // Rows alternate between header and app, so even indices read the header's title view and
        // odd ones the app's text1 view.
        for (int i = 0; i < 4; i++) rows.add(((TextView) list.getChildAt(i).findViewById(i % 2 == 0 ? android.R.id.title : android.R.id.text1)).getText().toString());
        assertEquals(Arrays.asList("Hidden from recents", "Notes", "Hidden from all Apps", "Maps"), rows);

        View maps = list.getChildAt(3);
        // Clicking the Maps row unchecks it and unhides the app from the all-apps list.
        maps.performClick();
        assertFalse(((CheckBox) maps.findViewById(android.R.id.checkbox)).isChecked());
        DockManager dockManager = DockManager.getSharedDockManager();
        TestSupport.await(() -> dockManager.allAppsBehaviourSubject.hasValue()
                && TestSupport.labels(dockManager.allAppsBehaviourSubject.getValue()).contains("Maps"));
        assertTrue(dockManager.getHiddenPackagesAll().isEmpty());
        assertEquals(Arrays.asList("com.example.notes"), dockManager.getHiddenPackagesOnlyRecent());
        idle();
        // The list shrinks from four rows to three once Maps is unhidden.
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void weatherSettingsWipeTheStoredForecasts() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // One current forecast and one future entry are stored so that the wipe has something to
        // clear.
        realm.insertOrUpdate(new RealmForcast(3, "Toronto", "rain", System.currentTimeMillis()));
        realm.insertOrUpdate(new RealmForcastFuture(0, 1, 2, "Rain"));
        realm.commitTransaction();

        openSettings();
        preference("weather_screen").performClick();
        idle();
        assertTrue(shown() instanceof WeatherPreferencesFragment);
        assertNotNull(preference("location"));
        assertNotNull(preference("temp_unit"));
        // The wipe takes effect at once: the toast shows and both forecast tables are empty right
        // after the click.
        preference("wipe_weather_data").performClick();
        assertEquals("Weather data has been wiped", ShadowToast.getTextOfLatestToast());
        assertTrue(realm.where(RealmForcast.class).findAll().isEmpty());
        assertTrue(realm.where(RealmForcastFuture.class).findAll().isEmpty());
    }

    @Test
    public void infoOpensFromTheMenuAndUpReturnsToTheList() {
        openSettings();
        shadowOf(settings).clickMenuItem(R.id.info_action);
        idle();
        assertTrue(shown() instanceof InfoPreferencesFragment);
        // The summary comes from the package's versionName, set by InfoPreferencesFragment.
        assertEquals("Version 1.0", ((PreferenceFragmentCompat) shown()).getPreferenceScreen().getPreference(0).getSummary());
        // Both the toolbar's up item and the back key return from the info page to the main list.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(shown() instanceof PreferencesFragment);

        shadowOf(settings).clickMenuItem(R.id.info_action);
        idle();
        settings.onBackPressed();
        idle();
        assertTrue(shown() instanceof PreferencesFragment);
    }

    @Test
    public void theDarkThemeDarkensBothScreens() {
        // The dark flag is stored before either activity is built, so both apply the dark theme
        // when they start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("dark_theme", true).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TypedValue value = new TypedValue();
        home.getTheme().resolveAttribute(R.attr.dockBackgroundExpandedColor, value, true);
        assertEquals(0xFF212121, value.data);
        openSettings();
        settings.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        assertEquals(0xFF263238, value.data);
    }
}
