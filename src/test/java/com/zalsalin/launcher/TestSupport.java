package com.zalsalin.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.zalsalin.launcher.managers.AppLoader;
import com.zalsalin.launcher.managers.DockManager;
import com.zalsalin.launcher.models.DockItem;
import com.zalsalin.launcher.models.HiddenDockItem;
import com.zalsalin.launcher.models.ItemActivity;
import com.zalsalin.launcher.models.RealmForcast;
import com.zalsalin.launcher.models.RealmForcastFuture;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/** Installs apps on the Robolectric device and waits for the app's background work. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Empties the store and drops the shared DockManager, which live on between tests. */
    public static void reset() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (Class<? extends io.realm.RealmObject> model : java.util.Arrays.asList(DockItem.class,
                HiddenDockItem.class, ItemActivity.class, RealmForcast.class, RealmForcastFuture.class)) {
            realm.where(model).findAll().deleteAllFromRealm();
        }
        realm.commitTransaction();
        Field shared = DockManager.class.getDeclaredField("SHARED_DOCK_MANAGER");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    /**
     * Installs an app with a launcher activity that also answers the given intent filters (each
     * with the default category, as real apps declare them).
     */
    public static void install(String packageName, String label, boolean system, IntentFilter... filters) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        packageManager.installPackage(info);
        packageManager.setApplicationIcon(packageName, new ColorDrawable(system ? Color.BLUE : Color.GREEN));
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, launcher);
        for (IntentFilter filter : filters) {
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packageManager.addIntentFilterForActivity(main, filter);
        }
    }

    /** Apps that are not installed, labelled and named by the given names. */
    public static List<AppLoader.AppDetail> apps(String... names) {
        List<AppLoader.AppDetail> apps = new ArrayList<>();
        for (String name : names) apps.add(new AppLoader.AppDetail(name, name, null, new Intent()));
        return apps;
    }

    public static List<String> labels(List<AppLoader.AppDetail> apps) {
        List<String> labels = new ArrayList<>();
        for (AppLoader.AppDetail app : apps) labels.add(app.label.toString());
        return labels;
    }

    public static List<Integer> types(RecyclerView.Adapter<?> adapter) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) types.add(adapter.getItemViewType(i));
        return types;
    }

    public static IntentFilter filter(String action, String category) {
        IntentFilter filter = new IntentFilter(action);
        if (category != null) filter.addCategory(category);
        return filter;
    }

    /**
     * Runs the actions with the io work they start held back; the returned scheduler's
     * triggerActions runs that work, in the order it was started, on this thread.
     */
    public static TestScheduler holdingIo(Runnable actions) {
        TestScheduler io = new TestScheduler();
        RxJavaHooks.setOnIOScheduler(scheduler -> io);
        try {
            actions.run();
        } finally {
            RxJavaHooks.reset();
        }
        return io;
    }

    /** Runs the main looper until the condition holds, while the io threads work. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            Thread.sleep(10);
        }
    }
}
