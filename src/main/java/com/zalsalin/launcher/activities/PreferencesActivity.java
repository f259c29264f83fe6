/*
 * Shows the launcher's settings screen, themed from the same "dark_theme" preference as the home
 * screen and hosting PreferencesFragment in the R.id.fragment container. The toolbar's info action
 * swaps in InfoPreferencesFragment on the back stack, and the up button goes back. showSnackbar
 * offers an APPLY action that closes the activity.
 */
package com.zalsalin.launcher.activities;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zalsalin.launcher.R;
import com.zalsalin.launcher.fragments.InfoPreferencesFragment;
import com.zalsalin.launcher.fragments.PreferencesFragment;

public class PreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean darkTheme = prefs.getBoolean("dark_theme", false);

        // The theme is chosen before setContentView so the inflated layout uses it.
        setTheme(darkTheme ? R.style.AppTheme_Dark : R.style.AppTheme);

        setContentView(R.layout.activity_default);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(String.format("%s Settings", getString(R.string.app_name)));

        // On recreation the fragment manager restores the fragment, so it is added only on a fresh
        // start to avoid a duplicate.
        if(savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment, new PreferencesFragment(), PreferencesFragment.class.getName())
                    .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pref_menu, menu);

        // The first menu item's icon is tinted with the theme's colorControlNormal;
        // resolveAttribute with true resolves the attribute to a colour resource id, and mutate
        // keeps the tint off other users of the same drawable.
        Drawable drawable = menu.getItem(0).getIcon();
        if (drawable != null) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorControlNormal, typedValue, true);
            drawable.mutate();
            int color = ContextCompat.getColor(this, typedValue.resourceId);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        return true;
    }

    public void showSnackbar() {
        // The snackbar stays until acted on; APPLY finishes this activity.
        Snackbar snackbar = Snackbar
                .make(findViewById(R.id.coordinator), "Changes ready to be applied", Snackbar.LENGTH_INDEFINITE)
                .setAction("APPLY", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });


        snackbar.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up acts like Back: it pops the info page if it is on the back stack, otherwise
                // it closes the activity.
                onBackPressed();
                break;
            case R.id.info_action:
                // The back stack entry lets Back return to the main preferences page instead of
                // closing the activity.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment, new InfoPreferencesFragment(), InfoPreferencesFragment.class.getName())
                        .addToBackStack(InfoPreferencesFragment.class.getName())
                        .commit();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
