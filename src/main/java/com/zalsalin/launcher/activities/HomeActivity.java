/*
 * Runs the launcher's home screen: a two-page pager (weather and home), a top options list and a
 * bottom dock sheet filled from the shared DockManager. onCreate sets everything up in order: it
 * registers a package-change receiver, makes the system bars transparent, applies the saved theme,
 * inflates the layout, wires the dock sheet callback, subscribes to the app lists and builds the
 * pages. Dock sheet slides and pager swipes feed back into the status bar colour and the sheet
 * state. onDestroy releases the subscriptions and the receiver registered in onCreate.
 */
package com.zalsalin.launcher.activities;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.zalsalin.launcher.R;
import com.zalsalin.launcher.adapters.SlideOptionsAdapter;
import com.zalsalin.launcher.fragments.HomeScreenFragment;
import com.zalsalin.launcher.fragments.WeatherScreenFragment;
import com.zalsalin.launcher.managers.AppLoader;
import com.zalsalin.launcher.managers.DockManager;
import com.zalsalin.launcher.utilities.DividerItemDecoration;
import com.zalsalin.launcher.utilities.HomeScreenBehaviour;
import com.zalsalin.launcher.utilities.TopBehaviour;
import com.zalsalin.launcher.view.DockSheetView;

import java.util.List;

import rx.subscriptions.CompositeSubscription;

public class HomeActivity extends AppCompatActivity implements HomeScreenBehaviour.SwipeCallback {

    public static final boolean ATLEAST_M = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    private CompositeSubscription mCompositeSubscription;
    private DockSheetView dockSheetView;

    private View dockChevron;

    private boolean darkTheme;
    private boolean extraDockRow;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCompositeSubscription = new CompositeSubscription();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Package broadcasts carry a package: URI, so the filter matches them only because the
        // "package" data scheme is added.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        registerReceiver(receiver, intentFilter);

        setupTransparentSystemBarsForLollipop();

        darkTheme = prefs.getBoolean("dark_theme", false);
        extraDockRow = prefs.getBoolean("extra_dock_row", false);

        // The theme has to be set before setContentView, or the inflated views would not pick it
        // up.
        this.setTheme(darkTheme ? R.style.Home_Theme : R.style.Home_Theme_Light);

        setContentView(R.layout.activity_home);

        dockSheetView = findViewById(R.id.bottom_sheet);
        dockChevron = findViewById(R.id.dock_chevron);

        // Past 0.95 of the slide the sheet is almost fully open, so the status bar is darkened;
        // the chevron fades as the sheet opens, e.g. interpolation 0.25 gives alpha 0.75.
        dockSheetView.setDockSheetCallback((slideOffset, interpolation) -> {
            if(slideOffset > 0.95)
                updateSystemIconTheme(true);
            else
                updateSystemIconTheme(false);

            dockChevron.setAlpha(1 - interpolation);
        });

        setupSubscriptions();
        setupSlideOptions();
        setupHomeScreens();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ends the subscriptions made in setupSubscriptions, so the lists stop reaching this
        // activity's views after it is destroyed.
        mCompositeSubscription.clear();

        unregisterReceiver(receiver);
    }

    private void setupHomeScreens() {
        ViewPager viewPager = findViewById(R.id.home_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {

                Fragment fragment;

                // Page 0 is the weather screen and page 1 the home screen; any other position
                // breaks the count of 2 below, so it throws.
                switch (position) {
                    case 0:
                        fragment = new WeatherScreenFragment();
                        break;
                    case 1:
                        fragment = new HomeScreenFragment();
                        break;
                    default:
                        throw new IllegalStateException("Adapter not setup properly");
                }

                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });

        // Opens on the home page, leaving the weather page one swipe away.
        viewPager.setCurrentItem(1);

        // Routes the pager's swipe gestures to onSwipeUp and onSwipeDown.
        HomeScreenBehaviour.from(viewPager).setmCallback(this);
    }

    @TargetApi(21)
    private void setupTransparentSystemBarsForLollipop() {

        Window window = getWindow();

        // The layout flags let content draw behind the status and navigation bars.
        window.getAttributes().systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        // The translucent flags are cleared and the bar-background flag added because
        // setStatusBarColor and setNavigationBarColor take effect only in that state.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    /**
     * The status bar state last applied; false matches the transparent bar set up at launch.
     */
    private boolean systemUiFlagLightStatusBar = false;

    public void updateSystemIconTheme(boolean lightStatusBar) {
        // Only the light theme is changed, and only when the requested state differs from the last
        // one, so repeated slide callbacks do not restart the animation.
        if (!darkTheme && (systemUiFlagLightStatusBar != lightStatusBar)) {
            systemUiFlagLightStatusBar = lightStatusBar;

            Window window = getWindow();

            int endColor, startColor;

            ValueAnimator colorAnimation;
            if (lightStatusBar) {
                startColor = window.getStatusBarColor();
                // Animates from the current colour to black at alpha 75 of 255, roughly 29%
                // opaque, so light icons stay readable over the open sheet.
                endColor = Color.argb(75, 0, 0, 0);
                colorAnimation = ValueAnimator.ofArgb(startColor, endColor);
            } else {
                startColor = window.getStatusBarColor();
                // Fully transparent again once the sheet moves away from the open position.
                endColor = Color.argb(0, 0, 0, 0);
                colorAnimation = ValueAnimator.ofArgb(startColor, endColor);
            }

            colorAnimation.addUpdateListener(animator -> window.setStatusBarColor((int) animator.getAnimatedValue()));
            colorAnimation.start();
        }
    }

    private void setupSubscriptions() {
        DockManager dockManager = DockManager.getSharedDockManager();
        // Each of the three lists is pushed into the dock sheet as it arrives, and whichever list
        // comes first hides the progress view.
        mCompositeSubscription.add(dockManager.dockAppsBehaviourSubject.subscribe((dockApps) -> {
            dockSheetView.setDockApps(dockApps);
            findViewById(R.id.sub_progress).setVisibility(View.GONE);
        }));
        mCompositeSubscription.add(dockManager.recentAppsBehaviourSubject.subscribe((recentApps) -> {
            dockSheetView.setRecentApps(recentApps);
            findViewById(R.id.sub_progress).setVisibility(View.GONE);
        }));
        mCompositeSubscription.add(dockManager.allAppsBehaviourSubject.subscribe((allApps) -> {
            dockSheetView.setAllApps(allApps);
            this.allApps = allApps;
            findViewById(R.id.sub_progress).setVisibility(View.GONE);
        }));

        // The subscriptions are in place before these refreshes, so the refreshed lists reach the
        // handlers above.
        dockManager.refreshDockApps(this);
        dockManager.refreshRecentApps(this);
        dockManager.refreshAllApps(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent while the activity is running collapses the dock sheet.
        setBehaviourState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void setBehaviourState(int state) {
        dockSheetView.setState(state);
    }

    @Override
    public void onBackPressed() {
        // Super is not called, so Back never closes the home screen; it only collapses the dock
        // sheet.
        setBehaviourState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void setupSlideOptions() {
        RecyclerView slideOptions = findViewById(R.id.options_slide);
        slideOptions.setLayoutManager(new LinearLayoutManager(this));
        slideOptions.addItemDecoration(new DividerItemDecoration(this));
        TopBehaviour<View> slideBehaviour = TopBehaviour.from(slideOptions);
        SlideOptionsAdapter adapter = new SlideOptionsAdapter(slideBehaviour);
        slideOptions.setAdapter(adapter);
    }

    @Override
    public void onSwipeUp() {
        // A swipe up opens the sheet only from the collapsed state; in any other state it is
        // ignored.
        if(dockSheetView.getState() == BottomSheetBehavior.STATE_COLLAPSED)
            setBehaviourState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onSwipeDown() {
        if(dockSheetView.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            setBehaviourState(BottomSheetBehavior.STATE_EXPANDED);

            // After opening the sheet, the search field takes focus and the soft keyboard is
            // forced open so the user can type at once.
            View v = findViewById(R.id.sub_search);
            v.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        }
    }

    private List<AppLoader.AppDetail> allApps;

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For any install, change or removal, all DockManager lists are refreshed with the
            // receiving context.
            if(Intent.ACTION_PACKAGE_CHANGED.equals(action) ||
                    Intent.ACTION_PACKAGE_REMOVED.equals(action) ||
                    Intent.ACTION_PACKAGE_ADDED.equals(action))
                DockManager.getSharedDockManager().refreshAll(context);
        }
    };

}
