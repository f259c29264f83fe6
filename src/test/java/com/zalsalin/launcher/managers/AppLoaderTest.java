/*
 * Installs dialer apps in Robolectric's package manager with the chooser case switched on, then
 * reads key 0 of AppLoader.loadDefaultApps as the dock's dialer slot. The cases are an explicit
 * preferred activity, a lone system app beside a user app, and two system apps with no preference.
 */
package com.zalsalin.launcher.managers;

import static com.zalsalin.launcher.TestSupport.filter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalsalin.launcher.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which app fills the dialer slot of the default dock when several answer. */
@RunWith(RobolectricTestRunner.class)
public class AppLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // several matches and no preference: the system shows a chooser
        shadowOf(context.getPackageManager()).setShouldShowActivityChooser(true);
    }

    /**
     * Key 0 holds the dialer; get also returns null when the key is absent, so this helper can't
     * tell an empty slot from a missing one.
     */
    private String dialer() {
        AppLoader.AppDetail app = AppLoader.loadDefaultApps(context).get(0);
        return app == null ? null : app.name.toString();
    }

    @Test
    public void thePreferredAppWins() {
        TestSupport.install("com.example.dialer", "Phone", true, filter(Intent.ACTION_DIAL, null));
        TestSupport.install("com.example.other", "Other Phone", true, filter(Intent.ACTION_DIAL, null));
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Main");
        // The preference's filter names CATEGORY_DEFAULT itself, matching the category install
        // adds to each app's dial filter.
        IntentFilter dial = filter(Intent.ACTION_DIAL, Intent.CATEGORY_DEFAULT);
        // Both dialers are offered as the set and the other one is stored as preferred.
        context.getPackageManager().addPreferredActivity(dial, IntentFilter.MATCH_CATEGORY_EMPTY, new ComponentName[]{other}, other);
        assertEquals("com.example.other", dialer());
    }

    @Test
    public void withoutAPreferenceTheOnlySystemAppWins() {
        TestSupport.install("com.example.dialer", "Phone", true, filter(Intent.ACTION_DIAL, null));
        // Installed without FLAG_SYSTEM, so only com.example.dialer counts as a system app.
        TestSupport.install("com.example.user", "User Phone", false, filter(Intent.ACTION_DIAL, null));
        assertEquals("com.example.dialer", dialer());
    }

    @Test
    public void twoSystemAppsLeaveTheSlotEmpty() {
        TestSupport.install("com.example.dialer", "Phone", true, filter(Intent.ACTION_DIAL, null));
        TestSupport.install("com.example.other", "Other Phone", true, filter(Intent.ACTION_DIAL, null));
        // containsKey is used rather than the helper, because the slot must be absent, not merely
        // null.
        assertFalse(AppLoader.loadDefaultApps(context).containsKey(0));
    }
}
