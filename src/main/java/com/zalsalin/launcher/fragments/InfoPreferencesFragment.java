/*
 * Builds the info settings page in code rather than from XML: a single preference titled with the
 * app name, whose summary is "Version " followed by the versionName the package manager reports
 * for this app's own package.
 */
package com.zalsalin.launcher.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

import com.zalsalin.launcher.R;

/**
 * The info page of the settings: the app's name and version.
 */
public class InfoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
        Preference info = new Preference(getContext());
        info.setTitle(R.string.app_name);
        try {
            // If the package lookup throws, the summary stays unset and the page still shows the
            // title.
            info.setSummary("Version " + getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        screen.addPreference(info);
        setPreferenceScreen(screen);
    }
}
