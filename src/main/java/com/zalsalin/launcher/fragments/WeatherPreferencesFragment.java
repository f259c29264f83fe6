/*
 * Shows the weather settings from prefs_weather. Its one action deletes every stored forecast
 * record, both current and future, from the default Realm and confirms this with a toast. Nested
 * screens replace this fragment's own root screen instead of opening a new fragment.
 */
package com.zalsalin.launcher.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.widget.Toast;

import com.zalsalin.launcher.R;
import com.zalsalin.launcher.models.RealmForcast;
import com.zalsalin.launcher.models.RealmForcastFuture;

import io.realm.Realm;

public class WeatherPreferencesFragment extends PreferenceFragmentCompat implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        addPreferencesFromResource(R.xml.prefs_weather);

        findPreference("wipe_weather_data")
            .setOnPreferenceClickListener(preference -> {
                // Both deletions run inside one write transaction, so they commit together. The
                // instance is closed only after the commit.
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                realm.where(RealmForcastFuture.class)
                        .findAll()
                        .deleteAllFromRealm();
                realm.where(RealmForcast.class)
                        .findAll()
                        .deleteAllFromRealm();
                realm.commitTransaction();
                realm.close();
                // The toast is shown after the commit, so it appears only once the deletions have
                // been written.
                Toast.makeText(getContext(), "Weather data has been wiped", Toast.LENGTH_SHORT).show();
                return true;
            });
    }

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
        preferenceFragmentCompat.setPreferenceScreen(preferenceScreen);
        return true;
    }
}
