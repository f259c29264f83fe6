/*
 * Builds AppDetail records from the system PackageManager in three ways: loadApp for one named
 * package, loadApps for every launcher activity, and loadDefaultApps for one app per fixed slot,
 * chosen by trying an ordered list of intent URIs. loadDefaultApps sends each URI through
 * resolveUri, which takes the user's preferred handler when the system returns one that is among
 * the real matches. Otherwise it falls back to the only matching system app, through
 * wouldLaunchResolverActivity and getSingleSystemActivity. Each loader keeps an app only when the
 * package has a launch intent, and that launch intent is what gets stored.
 */
package com.zalsalin.launcher.managers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.annimon.stream.Stream;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class AppLoader {
    /**
     * A missing package (from getApplicationInfo) and a package with no launch intent both raise
     * NameNotFoundException, so callers handle the two cases in one catch.
     */
    public static AppDetail loadApp(Context context, String packageName) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (launchIntent == null) throw new PackageManager.NameNotFoundException();

        return new AppDetail(packageManager.getApplicationLabel(appInfo), packageName, packageManager.getApplicationIcon(packageName), launchIntent);
    }

    /**
     * Map keys are the index of each resolver list, 0 to 4. A slot whose URIs all fail, or whose
     * winner has no launch intent, is simply absent, so the map can hold fewer than five entries.
     */
    public static Map<Integer, AppDetail> loadDefaultApps(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        final Map<Integer, AppDetail> apps = new HashMap<>();
        // list of default resolver Uris
        List<List<String>> resolverLists = new ArrayList<>();
        // Within each list the URIs are tried in order, and the first one that resolves decides
        // the slot.
        resolverLists.add(Arrays.asList(
                "#Intent;action=android.intent.action.DIAL;end",
                "tel:123",
                "#Intent;action=android.intent.action.CALL_BUTTON;end"
        ));
        resolverLists.add(Arrays.asList(
                "#Intent;action=android.intent.action.MAIN;category=android.intent.category.APP_MESSAGING;end",
                "sms:",
                "smsto:",
                "mms:",
                "mms:"
        ));
        resolverLists.add(Arrays.asList(
                "#Intent;action=android.intent.action.MAIN;category=android.intent.category.APP_EMAIL;end",
                "mailto:",
                "#Intent;action=android.intent.action.MAIN;category=android.intent.category.APP_BROWSER;end",
                "http://www.example.com/"
        ));
        resolverLists.add(Arrays.asList(
                "#Intent;action=android.intent.action.MAIN;category=android.intent.category.APP_GALLERY;end",
                "#Intent;type=images/*;end",
                "#Intent;action=android.intent.action.MAIN;category=android.intent.category.APP_MARKET;end",
                "market://details?id=com.android.launcher"
        ));
        resolverLists.add(Arrays.asList(
                "#Intent;action=android.media.action.STILL_IMAGE_CAMERA;end",
                "#Intent;action=android.intent.action.CAMERA_BUTTON;end"
        ));


        // The index i is captured so the slot key matches the list's position in resolverLists.
        Stream.range(0, resolverLists.size())
                .forEach(i -> Stream.of(resolverLists.get(i))
                        .map(s -> resolveUri(packageManager, s))
                        .filter(s -> s != null)
                        .findFirst()
                        .ifPresent(resolveInfo -> {
                            ActivityInfo activityInfo = resolveInfo.activityInfo;
                            if (activityInfo != null) {
                                // The slot stores the package's own launch intent rather than the
                                // intent used to find it, so opening the slot starts the app's
                                // main entry point.
                                Intent launchIntent = packageManager.getLaunchIntentForPackage(activityInfo.packageName);
                                if (launchIntent != null) {
                                    AppDetail appDetail = new AppDetail(
                                            activityInfo.loadLabel(packageManager), activityInfo.packageName, activityInfo.loadIcon(packageManager), launchIntent);
                                    apps.put(i, appDetail);
                                }
                            }
                        }));

        return apps;
    }

    /**
     * Returns null for a malformed URI, or when there is neither a usable preferred activity nor
     * exactly one system activity among the matches.
     */
    static ResolveInfo resolveUri(PackageManager packageManager, String resolverUri) {
        try {
            Intent metaIntent = Intent.parseUri(resolverUri, 0);
            // When no default is set, resolveActivity can return an activity outside the match
            // list; comparing it against queryIntentActivities detects that case.
            ResolveInfo resolveInfo = packageManager.resolveActivity(metaIntent, PackageManager.MATCH_DEFAULT_ONLY);
            List<ResolveInfo> allResolves = packageManager.queryIntentActivities(metaIntent, PackageManager.MATCH_DEFAULT_ONLY);
            boolean resolved = !wouldLaunchResolverActivity(resolveInfo, allResolves);

            if (!resolved) {
                // Fallback: with no direct preference, the intent is accepted only if exactly one
                // installed system app handles it.
                resolveInfo = getSingleSystemActivity(allResolves, packageManager);
                if (resolveInfo == null) {
                    Timber.w("No preference or single system activity found for " + metaIntent.toString());
                    return null;
                }
            }
            return resolveInfo;
        } catch (URISyntaxException e) {
            // A bad URI is treated as no match; the null returned below is dropped by the caller's
            // filter.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the single match whose application has FLAG_SYSTEM set. For example, [user app,
     * system A] gives system A, while [system A, system B], no system match, or any failed lookup
     * gives null.
     */
    private static ResolveInfo getSingleSystemActivity(List<ResolveInfo> allResolves, PackageManager packageManager) {
        int numResults = allResolves.size();
        ResolveInfo retValue = null;
        for (int i = 0; i < numResults; i++) {
            try {
                ResolveInfo info = allResolves.get(i);
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(info.activityInfo.packageName, 0);
                if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    if (retValue == null)
                        retValue = allResolves.get(i);
                    else
                        return null;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Timber.w("Unable to get info about resolve results");
                return null;
            }
        }
        return retValue;
    }

    /**
     * The resolved activity counts as directly launchable only if an entry with the same activity
     * name and package appears in allResolves; no such entry means true.
     */
    private static boolean wouldLaunchResolverActivity(ResolveInfo resolved, List<ResolveInfo> allResolves) {
        // nothing resolved: no preferred activity to launch directly
        if (resolved == null || resolved.activityInfo == null)
            return true;
        for (int i = 0; i < allResolves.size(); i++) {
            ResolveInfo tmp = allResolves.get(i);
            if (tmp.activityInfo.name.equals(resolved.activityInfo.name)
                    && tmp.activityInfo.packageName.equals(resolved.activityInfo.packageName))
                return false;
        }
        return true;
    }

    /**
     * Produces one entry per launcher activity. A package with several launcher activities appears
     * several times, with per-activity labels and icons but the same package launch intent.
     */
    public static List<AppDetail> loadApps(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        final List<AppDetail> apps = new ArrayList<>();
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // get a list of installed apps.
        final List<ResolveInfo> availables = packageManager.queryIntentActivities(mainIntent, 0);

        for (ResolveInfo ri : availables) {
            Intent launchIntent = packageManager.getLaunchIntentForPackage(ri.activityInfo.packageName);
            if (launchIntent != null) {
                AppDetail app = new AppDetail(ri.loadLabel(packageManager), ri.activityInfo.packageName, ri.activityInfo.loadIcon(packageManager), launchIntent);
                apps.add(app);
            }
        }

        return apps;
    }

    /**
     * Immutable holder. In every constructor call here, name receives the package name.
     */
    public static class AppDetail {

        public final CharSequence label;
        public final CharSequence name;
        public final Drawable icon;
        public final Intent launcherIntent;

        public AppDetail(CharSequence label, CharSequence name, Drawable icon, Intent launcherIntent) {
            this.label = label;
            this.name = name;
            this.icon = icon;
            this.launcherIntent = launcherIntent;
        }
    }
}
