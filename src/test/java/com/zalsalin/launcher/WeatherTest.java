/*
 * Drives the home screen's weather against a local stub HTTP server: the current conditions and
 * five noon forecasts shown, how old stored forecasts may be before they are fetched again, the
 * unit asked for, an unknown city, and the button shown when no location is set. Each test starts
 * from an emptied store and a fresh shared DockManager via TestSupport.reset, sets the
 * "weather.url" system property to the stub's port, pins the default time zone to UTC, and
 * collects error-level Timber messages. Results are read from the DockManager's two behaviour
 * subjects, which the tests poll with TestSupport.await while the main looper runs.
 */
package com.zalsalin.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.zalsalin.launcher.activities.HomeActivity;
import com.zalsalin.launcher.activities.PreferencesActivity;
import com.zalsalin.launcher.managers.DockManager;
import com.zalsalin.launcher.models.RealmForcast;
import com.zalsalin.launcher.models.RealmForcastFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import io.realm.Realm;
import timber.log.Timber;
import weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * Static, so the stub server is started on the first setUp and reused by every later test;
     * port 0 lets the system pick a free port, which is read back when building the URL.
     */
    private static com.sun.net.httpserver.HttpServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Error-level messages caught by the tree planted in setUp; the unknown-city test waits on its
     * size, since that case leaves no subject value to wait for.
     */
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        if (server == null) server = WeatherServer.start(0, "stubs/server/weather/cities.csv");
        System.setProperty("weather.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // Calendar instances built in the first test use the default zone, so fixing it to UTC
        // keeps the expected noon and day of year the same on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Planted anew for each test and uprooted in tearDown, so trees holding earlier tests'
        // lists don't pile up.
        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                if (priority == android.util.Log.ERROR) errors.add(message);
            }
        });
    }

    @After
    public void tearDown() {
        Timber.uprootAll();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void showsTheCurrentWeatherAndFiveDaysAtNoon() throws Exception {
        // commit writes synchronously, so the location is stored before the activity is built.
        prefs().edit().putString("location", "Toronto").commit();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DockManager dockManager = DockManager.getSharedDockManager();
        // Both subjects must hold a value before anything is read, because the current and future
        // forecasts arrive separately.
        TestSupport.await(() -> dockManager.forcastFutureBehaviourSubject.hasValue() && dockManager.forcastBehaviourSubject.hasValue());

        RealmForcast current = dockManager.forcastBehaviourSubject.getValue();
        assertEquals("Toronto", current.city);
        TextView homeLine = activity.findViewById(R.id.weather_top);
        // The home line joins temperature and condition, e.g. temp 5 with "Clear sky" gives "5°
        // Clear sky".
        assertEquals(current.temp + "° " + current.condition, homeLine.getText().toString());
        assertEquals(String.valueOf(current.temp), text(activity, R.id.weather_current_temp));
        String condition = text(activity, R.id.weather_current_condition);
        assertTrue(condition, condition.matches("(Broken clouds|Light rain|Clear sky)"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.weather_widget).getVisibility());

        // One entry a day at 12:00, on the next five days that have one
        List<RealmForcastFuture> days = dockManager.forcastFutureBehaviourSubject.getValue();
        assertEquals(5, days.size());
        Calendar noon = Calendar.getInstance();
        // At or after 12:00 today's noon has passed, so the first entry is expected tomorrow: at
        // 15:00 the first is the next day at 12:00, at 09:00 it is today at 12:00.
        if (noon.get(Calendar.HOUR_OF_DAY) >= 12) noon.add(Calendar.DATE, 1);
        SimpleDateFormat dayName = new SimpleDateFormat("EEE", Locale.CANADA);
        int[] dayIds = {R.id.weather_future_day_1, R.id.weather_future_day_2, R.id.weather_future_day_3,
                R.id.weather_future_day_4, R.id.weather_future_day_5};
        int[] tempIds = {R.id.weather_future_temp_1, R.id.weather_future_temp_2, R.id.weather_future_temp_3,
                R.id.weather_future_temp_4, R.id.weather_future_temp_5};
        for (int i = 0; i < 5; i++) {
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(days.get(i).date);
            assertEquals(12, date.get(Calendar.HOUR_OF_DAY));
            assertEquals(noon.get(Calendar.DAY_OF_YEAR), date.get(Calendar.DAY_OF_YEAR));
            assertEquals(dayName.format(noon.getTime()), text(activity, dayIds[i]));
            // The int casts truncate, e.g. tempMin 3.7 and tempMax 8.2 must show as "3° / 8°".
            assertEquals((int) days.get(i).tempMin + "° / " + (int) days.get(i).tempMax + "°", text(activity, tempIds[i]));
            // Moves the expected day forward one day for each entry, so the five entries must fall
            // on consecutive days.
            noon.add(Calendar.DATE, 1);
        }
    }

    @Test
    public void storedWeatherIsUsedWithinItsCacheWindows() throws Exception {
        prefs().edit().putString("location", "Toronto").commit();
        long now = System.currentTimeMillis();
        // Current weather 29 minutes old and the forecast 23 hours old are both inside their
        // 30-minute and 24-hour windows, so the stored "Stored" values are expected back instead
        // of a fetch.
        store(now - 29 * 60 * 1000L, now - 23 * 3600 * 1000L);
        DockManager dockManager = DockManager.getSharedDockManager();
        dockManager.refreshWeather(context);
        TestSupport.await(() -> dockManager.forcastFutureBehaviourSubject.hasValue() && dockManager.forcastBehaviourSubject.hasValue());
        assertEquals("Stored", dockManager.forcastBehaviourSubject.getValue().city);
        assertEquals("Stored", dockManager.forcastFutureBehaviourSubject.getValue().get(0).condition);

        // Older than 30 minutes and 24 hours: both are fetched again
        store(now - 31 * 60 * 1000L, now - 25 * 3600 * 1000L);
        dockManager.refreshWeather(context);
        // Both subjects already hold the stored values, so hasValue alone would return at once;
        // the wait is for the fetched city and a full five-entry forecast instead.
        TestSupport.await(() -> "Toronto".equals(dockManager.forcastBehaviourSubject.getValue().city)
                && dockManager.forcastFutureBehaviourSubject.getValue().size() == 5);
        assertFalse(dockManager.forcastFutureBehaviourSubject.getValue().get(0).condition.equals("Stored"));
    }

    /**
     * Writes a current forecast read back with city "Stored" and replaces all future entries with
     * a single one whose condition is "Stored", each stamped with the given update time.
     */
    private void store(long currentUpdated, long futureUpdated) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.insertOrUpdate(new RealmForcast(1, "Stored", "stored", currentUpdated));
        // Clearing the future entries first leaves the stored one as the only entry, even when
        // store runs a second time in the same test.
        realm.where(RealmForcastFuture.class).findAll().deleteAllFromRealm();
        RealmForcastFuture future = new RealmForcastFuture(0, 1, 2, "Stored");
        future.timeUpdated = futureUpdated;
        realm.insertOrUpdate(future);
        realm.commitTransaction();
    }

    @Test
    public void imperialUnitsAreAskedForWhenCelsiusIsOff() throws Exception {
        prefs().edit().putString("location", "Sydney").commit();
        DockManager dockManager = DockManager.getSharedDockManager();
        dockManager.refreshWeather(context);
        TestSupport.await(dockManager.forcastBehaviourSubject::hasValue);
        int celsius = dockManager.forcastBehaviourSubject.getValue().temp;

        // Drops the stored Celsius result and the shared manager, so the second refresh fetches
        // again with a new manager rather than reusing the first reading inside its 30-minute
        // window.
        TestSupport.reset();
        prefs().edit().putBoolean("temp_unit", false).commit();
        DockManager imperial = DockManager.getSharedDockManager();
        imperial.refreshWeather(context);
        TestSupport.await(imperial.forcastBehaviourSubject::hasValue);
        int fahrenheit = imperial.forcastBehaviourSubject.getValue().temp;
        // Compares against the exact conversion with a margin of under 3 degrees, e.g. 21 °C gives
        // 69.8, so any reading from 67 to 72 passes.
        assertTrue(celsius + " C, " + fahrenheit + " F", Math.abs(fahrenheit - (celsius * 9 / 5.0 + 32)) < 3);
    }

    @Test
    public void anUnknownCityLeavesThePageWithoutAForecast() throws Exception {
        prefs().edit().putString("location", "Atlantis").commit();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Two error messages are awaited because no subject ever gets a value for this city.
        TestSupport.await(() -> errors.size() == 2);
        assertFalse(DockManager.getSharedDockManager().forcastBehaviourSubject.hasValue());
        assertEquals(View.GONE, activity.findViewById(R.id.weather_widget).getVisibility());
        // A location is set, so the not-set-up view stays hidden as well as the widget.
        assertEquals(View.GONE, activity.findViewById(R.id.weather_not_setup).getVisibility());
    }

    @Test
    public void withNoLocationTheSettingsButtonOpensPreferences() throws Exception {
        // No location is stored in this test, so the home screen shows the not-set-up view.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.weather_not_setup).getVisibility());
        activity.findViewById(R.id.settings).performClick();
        // Robolectric records the started intent instead of launching it, and the test reads the
        // target class from it.
        assertEquals(PreferencesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(HomeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
