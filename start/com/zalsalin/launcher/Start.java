/*
 * The start: the host's part of running the launcher under Robolectric, the Android host here.
 * It installs a few apps on the device, starts HomeActivity, waits for its background loads,
 * prints the dock, recent and all-apps lists and saves screenshots of the home page and, with a
 * location set (-Dlocation) and a weather server (-Dweather.url), of the weather page.
 */
package com.zalsalin.launcher;

import static com.zalsalin.launcher.TestSupport.filter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zalsalin.launcher.activities.HomeActivity;
import com.zalsalin.launcher.managers.AppLoader;
import com.zalsalin.launcher.managers.DockManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

/**
 * Runs under Robolectric with native graphics, so drawing a view yields real pixels, on a 360 by
 * 640 dp xhdpi screen, which at twice the density is 720 by 1280 pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    public static void main(String[] args) {
        // Runs this class's test through JUnitCore, so it can start as a plain Java program; each
        // failure's stack trace goes to stderr, and the exit status is 1 unless the run had no
        // failures.
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Four packages declare intent filters, for dialing, the messaging and browser categories
        // and still-image capture; Notes and Calendar, installed last, declare none.
        TestSupport.install("com.example.dialer", "Phone", true, filter(Intent.ACTION_DIAL, null));
        TestSupport.install("com.example.messaging", "Messages", true, filter(Intent.ACTION_MAIN, "android.intent.category.APP_MESSAGING"));
        TestSupport.install("com.example.browser", "Browser", true, filter(Intent.ACTION_MAIN, "android.intent.category.APP_BROWSER"));
        TestSupport.install("com.example.camera", "Camera", true, filter("android.media.action.STILL_IMAGE_CAMERA", null));
        TestSupport.install("com.example.notes", "Notes", false);
        TestSupport.install("com.example.calendar", "Calendar", false);
        String location = System.getProperty("location", "");
        // An empty -Dlocation is removed so the check before the weather page sees null and skips
        // it; a given value is committed to the default preferences before the activity is created
        // below.
        if (location.isEmpty()) {
            System.clearProperty("location");
        } else {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("location", location).commit();
        }
        // Likewise an empty weather.url is removed, so later reads see it as unset.
        if (System.getProperty("weather.url", "").isEmpty()) System.clearProperty("weather.url");

        // setup takes the activity through create, start and resume until visible, so its views
        // are measured and laid out before they are drawn.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DockManager dockManager = DockManager.getSharedDockManager();
        // hasValue turns true after a subject's first emission, so this waits until the dock,
        // recent and all-apps lists have each been delivered once.
        TestSupport.await(() -> dockManager.dockAppsBehaviourSubject.hasValue()
                && dockManager.recentAppsBehaviourSubject.hasValue() && dockManager.allAppsBehaviourSubject.hasValue());

        for (Map.Entry<Integer, AppLoader.AppDetail> slot : dockManager.dockAppsBehaviourSubject.getValue().entrySet()) {
            System.out.println("Dock " + slot.getKey() + ": " + slot.getValue().label);
        }
        print("Recent", dockManager.recentAppsBehaviourSubject.getValue());
        print("All apps", dockManager.allAppsBehaviourSubject.getValue());
        screenshot(activity, "home.png");

        if (System.getProperty("location") != null) {
            try {
                TestSupport.await(() -> dockManager.forcastFutureBehaviourSubject.hasValue() && dockManager.forcastBehaviourSubject.hasValue());
            } catch (AssertionError timedOut) {
                System.out.println("No weather for " + location);
            }
            ((ViewPager) activity.findViewById(R.id.home_pager)).setCurrentItem(0, false);
            TestSupport.await(() -> true);
            screenshot(activity, "weather.png");
        }
    }

    private static void print(String title, List<AppLoader.AppDetail> apps) {
        System.out.println(title + ": " + String.join(" ", TestSupport.labels(apps)));
    }

    private static void screenshot(HomeActivity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // stands in for the wallpaper, which the host does not draw
        canvas.drawColor(0xFF455A64);
        root.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument is ignored for lossless PNG; the file goes to the working
            // directory, replacing any earlier one.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
