/*
 * Builds the main settings screen from the prefs XML and attaches its listeners. Four keys set the
 * hosting activity's result, so its caller learns that a restart is needed. One key sends the new
 * recents count to the shared DockManager. One entry opens a wallpaper chooser, and two entries
 * swap child fragments in through startFragment. Nested PreferenceScreens open inside this same
 * fragment through onPreferenceStartScreen.
 */
package com.zalsalin.launcher.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

import com.annimon.stream.Stream;
import com.zalsalin.launcher.R;
import com.zalsalin.launcher.activities.PreferencesActivity;
import com.zalsalin.launcher.managers.DockManager;

public class PreferencesFragment extends PreferenceFragmentCompat implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.prefs);

        // Changing any of these tells the calling activity that a restart is needed
        String[] requiresRestart = new String[]{ "dock_column_count", "sheet_column_count", "extra_dock_row", "dark_theme"};
        // Each key is looked up and given the same listener. Returning true lets the new value be
        // saved.
        Stream.of(requiresRestart)
                .map(this::findPreference)
                .forEach(p -> p.setOnPreferenceChangeListener((preference, newValue) -> {
                    Intent data = new Intent();
                    data.putExtra("requiresRestart", true);
                    // Each change writes the same RESULT_OK result, so changing several keys still
                    // sends a single requiresRestart flag.
                    getActivity().setResult(Activity.RESULT_OK, data);
                    ((PreferencesActivity) getActivity()).showSnackbar();
                    return true;
                }));

        findPreference("extra_recents_row_count").setOnPreferenceChangeListener((preference, newValue) -> {
            // The value arrives as a String and is parsed, so "2" becomes 2; text that is not
            // numeric throws NumberFormatException.
            DockManager.getSharedDockManager().refreshRecentApps(getContext(), Integer.valueOf((String) newValue));
            return true;
        });

        findPreference("set_wallpaper").setOnPreferenceClickListener(preference -> {
            // The chooser wraps ACTION_SET_WALLPAPER so the user can pick which app sets the
            // wallpaper.
            Intent i = Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), "Select Wallpaper");
            startActivity(i);
            return true;
        });

        findPreference("hidden_screen").setOnPreferenceClickListener(preference -> startFragment(new HiddenAppsFragment()));

        findPreference("weather_screen")
            .setOnPreferenceClickListener(preference -> startFragment(new WeatherPreferencesFragment()));

    }

    /**
     * Replaces the R.id.fragment container. The class name serves as both tag and back-stack name,
     * so Back returns here. Returning true lets the result serve as a click listener's result.
     */
    private boolean startFragment(Fragment fragment) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.fragment, fragment, fragment.getClass().getName());
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.commit();

        return true;
    }

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
        // Shows the nested screen by replacing this fragment's root screen. Returning true marks
        // the event as handled.
        preferenceFragmentCompat.setPreferenceScreen(preferenceScreen);
        return true;
    }
}
