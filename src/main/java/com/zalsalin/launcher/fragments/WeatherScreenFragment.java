/*
 * Shows the weather page. onCreateView inflates the layout, sizes the status-bar mask from the
 * window insets and caches the views. onStart reads the "location" preference and subscribes to
 * two forecast subjects on the shared DockManager. The current forecast fills the temperature and
 * condition, and the future list fills five day/temperature pairs. onStop drops both
 * subscriptions, so updates reach the views only between onStart and onStop.
 */
package com.zalsalin.launcher.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.zalsalin.launcher.R;
import com.zalsalin.launcher.activities.PreferencesActivity;
import com.zalsalin.launcher.managers.DockManager;
import com.zalsalin.launcher.models.RealmForcastFuture;
import com.zalsalin.launcher.utilities.TextUtility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rx.subscriptions.CompositeSubscription;

public class WeatherScreenFragment extends Fragment {

    private View rootView, settingsButton;
    private ProgressBar weatherProgress;
    private TextView weatherCurrentTemp, weatherCurrentCondition;
    /**
     * Collects the subscriptions made in setupWeather, so onStop can release them all at once.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    private View weatherNotSetup;
    /**
     * Parallel five-slot arrays: futureDays[i] and futureTemps[i] show the same forecast entry.
     */
    private TextView[] futureDays, futureTemps;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_weather_screen, container, false);


        // The mask takes the top inset as its height. The root is padded only on the left, right
        // and bottom, so content stays out from under the status bar except for the mask.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, windowInsetsCompat) -> {
            rootView.findViewById(R.id.status_bar_mask).setLayoutParams(
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            windowInsetsCompat.getSystemWindowInsetTop()));
            rootView.setPadding(
                    windowInsetsCompat.getSystemWindowInsetLeft(),
                    0,
                    windowInsetsCompat.getSystemWindowInsetRight(),
                    windowInsetsCompat.getSystemWindowInsetBottom());
            return windowInsetsCompat;
        });
        // Asks for insets to be dispatched, so the listener runs for this new view.
        ViewCompat.requestApplyInsets(rootView);


        weatherProgress = rootView.findViewById(R.id.weather_progress);
        weatherCurrentTemp = rootView.findViewById(R.id.weather_current_temp);
        weatherCurrentCondition = rootView.findViewById(R.id.weather_current_condition);
        weatherNotSetup = rootView.findViewById(R.id.weather_not_setup);
        settingsButton = rootView.findViewById(R.id.settings);
        futureDays = new TextView[] {
            rootView.findViewById(R.id.weather_future_day_1),
            rootView.findViewById(R.id.weather_future_day_2),
            rootView.findViewById(R.id.weather_future_day_3),
            rootView.findViewById(R.id.weather_future_day_4),
            rootView.findViewById(R.id.weather_future_day_5),
        };
        futureTemps = new TextView[] {
            rootView.findViewById(R.id.weather_future_temp_1),
            rootView.findViewById(R.id.weather_future_temp_2),
            rootView.findViewById(R.id.weather_future_temp_3),
            rootView.findViewById(R.id.weather_future_temp_4),
            rootView.findViewById(R.id.weather_future_temp_5),
        };
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        setupWeather();
    }

    @Override
    public void onStop() {
        super.onStop();
        // clear() releases the current subscriptions but leaves the composite usable, so the next
        // onStart can add new ones.
        compositeSubscription.clear();
    }

    private void setupWeather() {
        String location = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("location", null);
        // With no location saved, the spinner is hidden and a setup prompt is shown whose button
        // opens PreferencesActivity. The subscriptions below are still made.
        if(location == null) {
            weatherProgress.setVisibility(View.GONE);
            weatherNotSetup.setVisibility(View.VISIBLE);
            settingsButton.setOnClickListener(view -> startActivity(new Intent(getActivity(), PreferencesActivity.class)));
        }
        else {
            // Hides the prompt once a location exists, for example when the user comes back from
            // settings and onStart runs again.
            weatherNotSetup.setVisibility(View.GONE);
        }
        DockManager dockManager = DockManager.getSharedDockManager();
        compositeSubscription.add(
                dockManager.forcastBehaviourSubject
                        .subscribe((realmForcast -> {
                            // The first forecast value hides the spinner and reveals the widget.
                            weatherProgress.setVisibility(View.GONE);
                            rootView.findViewById(R.id.weather_widget).setVisibility(View.VISIBLE);
                            // The temperature is shown as given, without rounding or a unit.
                            weatherCurrentTemp.setText(String.valueOf(realmForcast.temp));
                            weatherCurrentCondition.setText(TextUtility.capitalize(realmForcast.condition));
                        }))
        );
        compositeSubscription.add(
                dockManager.forcastFutureBehaviourSubject
                        .subscribe((realmForcastFutures -> {
                            // "EEE" gives the short weekday name; the date value is read as
                            // milliseconds since the epoch.
                            SimpleDateFormat day = new SimpleDateFormat("EEE", Locale.CANADA);
                            // Fills the rows only when exactly five entries arrive. A list of any
                            // other size leaves the earlier text as it is.
                            if(realmForcastFutures.size() == futureDays.length) {
                                Stream.range(0, futureDays.length)
                                        .forEach(i -> {
                                            RealmForcastFuture forcastFuture = realmForcastFutures.get(i);
                                            futureDays[i].setText(day.format(new Date(forcastFuture.date)));
                                            // The int casts drop fractional digits toward zero, so
                                            // a fractional 12.7 shows as 12 and -3.9 as -3.
                                            futureTemps[i].setText(getString(R.string.forcast_future, (int) forcastFuture.tempMin, (int) forcastFuture.tempMax));
                                        });
                            }
                        }))
        );
    }
}
