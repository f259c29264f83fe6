/*
 * Shows the apps hidden from the dock in a list built entirely in code, so that the user can
 * unhide them. Each onStart resolves the package names that DockManager keeps in two sets,
 * recent-only and all, into app details on an IO thread. It then installs an adapter on the main
 * thread. The adapter's callback removes a package from one of the two sets, chosen by a flag.
 * Pending loads are dropped in onStop.
 */
package com.zalsalin.launcher.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.zalsalin.launcher.adapters.HiddenAppsAdapter;
import com.zalsalin.launcher.managers.AppLoader;
import com.zalsalin.launcher.managers.DockManager;
import com.zalsalin.launcher.utilities.DividerItemDecoration;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class HiddenAppsFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * Kept for the fragment's lifetime and only cleared, never unsubscribed, so the next onStart
     * can add to it again.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No layout file is used; this RecyclerView is the fragment's whole view and fills its
        // parent.
        recyclerView = new RecyclerView(getActivity());

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return recyclerView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Package lookups run on the IO scheduler, and the result returns to the main thread
        // because setting the adapter touches views; reloading on every start picks up changes
        // made while the fragment was stopped.
        compositeSubscription.add(Observable.fromCallable(() -> loadHiddenApps(getActivity()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> {
                    // t.first is the recent-only list and t.second the all list, in the order
                    // loadHiddenApps builds the Pair.
                    recyclerView.setAdapter(new HiddenAppsAdapter(t.first, t.second, (s, allApps) -> {
                        // allApps picks the set the package is removed from: true uses the all
                        // set, false the recent-only set.
                        if (allApps) {
                            DockManager.getSharedDockManager().removeHiddenPackageAll(getContext(), s);
                        } else {
                            DockManager.getSharedDockManager().removeHiddenPackageRecent(getContext(), s);
                        }
                    }));
                }));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unsubscribes a load still in flight so its callback cannot set an adapter after the
        // fragment has stopped.
        compositeSubscription.clear();
    }

    /**
     * Maps both hidden-package sets to app details, recent-only first and all second, and skips
     * any name PackageManager cannot resolve.
     */
    private Pair<List<AppLoader.AppDetail>, List<AppLoader.AppDetail>> loadHiddenApps(final Context context) {
        List<AppLoader.AppDetail> recentHiddenApps = Stream.of(DockManager.getSharedDockManager().getHiddenPackagesOnlyRecent())
                .map(packageName -> {
                    try {
                        return AppLoader.loadApp(context, packageName);
                    } catch (PackageManager.NameNotFoundException e) {
                        // A name that is no longer installed lands here; returning null lets the
                        // filter drop it, so three hidden names with one uninstalled yield two
                        // entries.
                        e.printStackTrace();
                    }

                    return null;
                })
                .filter(app -> app != null)
                .collect(Collectors.toList());
        // Same resolution as above, applied to the set hidden from all apps.
        List<AppLoader.AppDetail> allHiddenApps = Stream.of(DockManager.getSharedDockManager().getHiddenPackagesAll())
                .map(packageName -> {
                    try {
                        return AppLoader.loadApp(context, packageName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    return null;
                })
                .filter(app -> app != null)
                .collect(Collectors.toList());
        return new Pair<>(recentHiddenApps, allHiddenApps);
    }
}
