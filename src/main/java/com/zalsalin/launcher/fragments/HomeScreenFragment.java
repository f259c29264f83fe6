/*
 * Home page fragment that shows the current date and a weather line, with its root padded by the
 * system window insets. On each start it asks DockManager to refresh the weather and subscribes to
 * its forecast stream, then fills the weather text from every forecast it receives. Long-pressing
 * the root opens the preferences screen. The activity is recreated when preferences report that a
 * restart is needed. The weather subscription is cleared in onStop.
 */
package com.zalsalin.launcher.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsalin.launcher.R;
import com.zalsalin.launcher.activities.PreferencesActivity;
import com.zalsalin.launcher.managers.DockManager;
import com.zalsalin.launcher.models.RealmForcast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import rx.subscriptions.CompositeSubscription;

public class HomeScreenFragment extends Fragment {

    private View rootView;
    private CompositeSubscription compositeSubscription = new CompositeSubscription();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home_screen, container, false);

        // Padding by the system window insets keeps the content clear of the status and navigation
        // bars; the insets are returned unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (View view, WindowInsetsCompat insets) -> {
            rootView.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });
        // Asks for insets to be dispatched now so the listener runs for this newly inflated view.
        ViewCompat.requestApplyInsets(rootView);

        rootView.setOnLongClickListener(view -> {
            // Request code 3510 must match the check in onActivityResult.
            startActivityForResult(new Intent(getActivity(), PreferencesActivity.class), 3510);
            // Returning false reports the long click as not consumed.
            return false;
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        DockManager.getSharedDockManager().refreshWeather(getContext());

        setupDates();
        setupWeather();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The activity is recreated only when preferences finished with RESULT_OK and set the
        // requiresRestart extra.
        if (requestCode == 3510 && resultCode == Activity.RESULT_OK && data.hasExtra("requiresRestart")) {
            getActivity().recreate();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        compositeSubscription.clear();
    }

    private void setupDates() {
        TextView dateTopTextView = rootView.findViewById(R.id.date_top);
        TextView dateBottomTextView = rootView.findViewById(R.id.date_bottom);

        // Both labels format the same Calendar instant, so the two lines always agree.
        final Calendar c = Calendar.getInstance();
        // Locale.CANADA fixes the month and weekday names regardless of device language; "MMMM d"
        // gives the full month name and an unpadded day, and "EEEE, yyyy" the full weekday and the
        // year.
        final SimpleDateFormat dateTopFormat = new SimpleDateFormat("MMMM d", Locale.CANADA);
        final SimpleDateFormat dateBottomFormat = new SimpleDateFormat("EEEE, yyyy", Locale.CANADA);

        dateTopTextView.setText(dateTopFormat.format(c.getTime()));
        dateBottomTextView.setText(dateBottomFormat.format(c.getTime()));
    }

    private void setupWeather() {
        TextView weatherTopTextView = rootView.findViewById(R.id.weather_top);

        DockManager dockManager = DockManager.getSharedDockManager();
        // A new subscription is added on each start, and onStop clears it, so at most one is
        // active; each forecast's temp and condition fill the forcast_and_city string.
        compositeSubscription.add(dockManager.forcastBehaviourSubject.subscribe((RealmForcast forcast) -> {
           weatherTopTextView.setText(getString(R.string.forcast_and_city, forcast.temp, forcast.condition));
        }));
    }
}
