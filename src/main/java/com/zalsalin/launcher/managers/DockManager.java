/*
 * Keeps the launcher's dock, recent-apps, all-apps and weather data and publishes each through its
 * own BehaviorSubject, so late subscribers get the last value at once. Each refresh runs its
 * loader on the io scheduler and emits the result on the main thread. The loaders read Realm, the
 * default shared preferences and the hidden-package lists. The hide and unhide methods write Realm
 * on a new thread, update the in-memory lists under the lock and then re-run the refreshes the
 * change affects. Weather refreshes use a recent Realm copy when one exists and otherwise call the
 * API and store the reply.
 */
package com.zalsalin.launcher.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.util.Pair;

import com.annimon.stream.Collectors;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.zalsalin.launcher.api.ApiClient;
import com.zalsalin.launcher.models.DockItem;
import com.zalsalin.launcher.models.HiddenDockItem;
import com.zalsalin.launcher.models.ItemActivity;
import com.zalsalin.launcher.models.RealmForcast;
import com.zalsalin.launcher.models.RealmForcastFuture;

import io.realm.Realm;
import io.realm.Sort;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

import timber.log.Timber;

/**
 * One shared instance holds the hidden-package lists and the subjects, so every screen sees the
 * same state and the same emissions.
 */
public class DockManager {

    /**
     * Set by getSharedDockManager; the constructor reads Realm, so building one costs queries on
     * the calling thread.
     */
    private static DockManager SHARED_DOCK_MANAGER;

    /**
     * Taken only by the four hide and unhide methods, so the two list updates of one change do not
     * interleave with another change's updates.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Maps a dock position to the app shown there, as built by loadDock.
     */
    public BehaviorSubject<Map<Integer, AppLoader.AppDetail>> dockAppsBehaviourSubject = BehaviorSubject.create();
    public BehaviorSubject<List<AppLoader.AppDetail>> recentAppsBehaviourSubject = BehaviorSubject.create();
    public BehaviorSubject<List<AppLoader.AppDetail>> allAppsBehaviourSubject = BehaviorSubject.create();

    /**
     * Holds up to five midday forecasts, stored or freshly fetched, from refreshFutureWeather.
     */
    public BehaviorSubject<List<RealmForcastFuture>> forcastFutureBehaviourSubject = BehaviorSubject.create();
    public BehaviorSubject<RealmForcast> forcastBehaviourSubject = BehaviorSubject.create();

    /**
     * {@code hiddenPackagesAll} contains the list of packages to be hidden from
     * all apps and recents.
     *
     * {@code hiddenPackagesOnlyRecent} contains the list of packages to be
     * hidden only from recents. This is to enable the option to hide apps from
     * recently used without hiding them from everywhere else.
     *
     * {@code hiddenPackagesRecent} contains the list of packages to be hidden
     * from recents. This is not persisted, and is simply a union of the lists
     * contained in the two fields above.
     */
    private final List<String> hiddenPackagesAll;
    private final List<String> hiddenPackagesOnlyRecent;
    private final List<String> hiddenPackagesRecent;

    /**
     * Fills the three lists from HiddenDockItem rows: all rows with hideOnAll true, all with it
     * false, and every row whatever its flag, which gives the union described above.
     */
    private DockManager() {
        Realm realm = Realm.getDefaultInstance();

        // The lists are synchronized, because the io threads' refreshes read them while the hide
        // and unhide threads change them.
        hiddenPackagesAll = Collections.synchronizedList(Stream.of(realm.where(HiddenDockItem.class).equalTo("hideOnAll", true).findAll().iterator())
            .map(item -> item.packageName).collect(Collectors.toList()));
        hiddenPackagesOnlyRecent = Collections.synchronizedList(Stream.of(realm.where(HiddenDockItem.class).equalTo("hideOnAll", false).findAll().iterator())
            .map(item -> item.packageName).collect(Collectors.toList()));
        hiddenPackagesRecent = Collections.synchronizedList(Stream.of(realm.where(HiddenDockItem.class).findAll().iterator())
            .map(item -> item.packageName).collect(Collectors.toList()));

        realm.close();
    }

    /**
     * Optional.orElse takes an already-built value, so its argument is evaluated before
     * ofNullable's result is looked at.
     */
    public static DockManager getSharedDockManager() {
        SHARED_DOCK_MANAGER = Optional.ofNullable(SHARED_DOCK_MANAGER).orElse(new DockManager());
        return SHARED_DOCK_MANAGER;
    }

    public List<String> getHiddenPackagesAll() {
        return this.hiddenPackagesAll;
    }

    public List<String> getHiddenPackagesOnlyRecent() {
        return this.hiddenPackagesOnlyRecent;
    }

    /**
     * Hides a package everywhere; the Realm write and the list updates happen on a new thread, so
     * the call returns before either is done.
     */
    public void addHiddenPackageAll(Context context, String packageName) {
        new Thread() {
            @Override
            public void run() {
                super.run();

                Realm realm = Realm.getDefaultInstance();

                realm.beginTransaction();

                // A row with hideOnAll true is what removeHiddenPackageAll later deletes and what
                // the constructor reads back into hiddenPackagesAll.
                realm.insertOrUpdate(new HiddenDockItem(packageName, true));

                realm.commitTransaction();

                realm.close();

                // Both lists gain the name, because a package hidden everywhere must also leave
                // recents, which filter on hiddenPackagesRecent.
                lock.lock();
                try {
                    hiddenPackagesAll.add(packageName);
                    hiddenPackagesRecent.add(packageName);
                } finally {
                    lock.unlock();
                }

                // Both views are re-emitted because loadAllApps filters on hiddenPackagesAll and
                // loadRecents on hiddenPackagesRecent.
                refreshRecentApps(context);
                refreshAllApps(context);
            }
        }.start();
    }

    /**
     * Hides a package from recents only; it joins hiddenPackagesRecent and
     * hiddenPackagesOnlyRecent but not hiddenPackagesAll, so the all-apps list is untouched and
     * needs no refresh.
     */
    public void addHiddenPackageRecent(Context context, String packageName) {
        new Thread() {
            @Override
            public void run() {
                super.run();

                Realm realm = Realm.getDefaultInstance();

                realm.beginTransaction();

                // Uses the one-argument constructor, unlike addHiddenPackageAll, which passes true
                // for hideOnAll.
                realm.insertOrUpdate(new HiddenDockItem(packageName));

                realm.commitTransaction();

                realm.close();

                lock.lock();
                try {
                    hiddenPackagesRecent.add(packageName);
                    hiddenPackagesOnlyRecent.add(packageName);
                } finally {
                    lock.unlock();
                }

                refreshRecentApps(context);
            }
        }.start();
    }

    /**
     * Deletes only rows for this package with hideOnAll true, so a recents-only row for the same
     * package survives in Realm.
     */
    public void removeHiddenPackageAll(Context context, String packageName) {
        new Thread() {
            @Override
            public void run() {
                super.run();

                Realm realm = Realm.getDefaultInstance();

                realm.beginTransaction();

                realm.where(HiddenDockItem.class)
                    .equalTo("packageName", packageName)
                    .equalTo("hideOnAll", true)
                    .findAll()
                    .deleteAllFromRealm();

                realm.commitTransaction();

                realm.close();

                lock.lock();
                try {
                    // List.remove(Object) drops one occurrence, so a name added twice stays in the
                    // list once.
                    hiddenPackagesAll.remove(packageName);
                    hiddenPackagesRecent.remove(packageName);
                } finally {
                    lock.unlock();
                }

                refreshRecentApps(context);
                refreshAllApps(context);
            }
        }.start();
    }

    /**
     * Mirror of removeHiddenPackageAll for rows with hideOnAll false; only recents are refreshed
     * since the all-apps filter does not read these lists.
     */
    public void removeHiddenPackageRecent(Context context, String packageName) {
        new Thread() {
            @Override
            public void run() {
                super.run();

                Realm realm = Realm.getDefaultInstance();

                realm.beginTransaction();

                realm.where(HiddenDockItem.class)
                        .equalTo("packageName", packageName)
                        .equalTo("hideOnAll", false)
                        .findAll()
                        .deleteAllFromRealm();

                realm.commitTransaction();

                realm.close();

                lock.lock();
                try {
                    hiddenPackagesRecent.remove(packageName);
                    hiddenPackagesOnlyRecent.remove(packageName);
                } finally {
                    lock.unlock();
                }

                refreshRecentApps(context);
            }
        }.start();
    }

    /**
     * Starts three independent pipelines; their emissions can arrive in any order.
     */
    public void refreshAll(Context context){
        refreshDockApps(context);
        refreshRecentApps(context);
        refreshAllApps(context);
    }

    /**
     * Reads the extra_dock_row preference, default false, and passes it on as the expanded-dock
     * flag.
     */
    public void refreshDockApps(Context context){


        boolean extraDockRow =
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean("extra_dock_row", false);

        refreshDockApps(context, extraDockRow);
    }

    /**
     * loadDock runs on an io thread and the resulting position map is pushed to
     * dockAppsBehaviourSubject on the main thread.
     */
    public void refreshDockApps(Context context, boolean expandedDock) {

        Observable.fromCallable(()-> loadDock(context, expandedDock))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((dockApps) -> {
                    dockAppsBehaviourSubject.onNext(dockApps);
                });
    }

    /**
     * The row count is stored as a string preference, default "1"; Integer.valueOf throws
     * NumberFormatException if it does not parse.
     */
    public void refreshRecentApps(Context context){

        int expandedSheetRowCount =
                Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("extra_recents_row_count", "1"));

        refreshRecentApps(context, expandedSheetRowCount);
    }

    /**
     * Emits at most rows times columns recent apps: with the defaults of 1 row and
     * sheet_column_count "4", limit(1*4) keeps the first four apps of loadRecents' ranking; a row
     * count of 0 emits an empty list.
     */
    public void refreshRecentApps(Context context, int expandedSheetRowCount){

        int columnCount =
                Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("sheet_column_count", "4"));

        // The list is flattened so limit can cut it by item and toList can collect the rest back
        // into one list for the subject.
        Observable.fromCallable(()-> loadRecents(context))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(Observable::from)
                .limit(expandedSheetRowCount*columnCount)
                .toList()
                .subscribe((recentApps) -> {
                    recentAppsBehaviourSubject.onNext(recentApps);
                });

    }

    /**
     * Emits every installed app not in hiddenPackagesAll, ordered by label.
     */
    public void refreshAllApps(Context context){
        Observable.fromCallable(()-> loadAllApps(context))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(Observable::from)
                .toSortedList((appDetail1, appDetail2) -> appDetail1.label.toString().compareTo(appDetail2.label.toString()))
                .subscribe((allApps) -> {
                    allAppsBehaviourSubject.onNext(allApps);
                });

    }

    /**
     * Loads all of the installed apps on the phone.
     *
     * @param context   the context through which the installed apps can be
     *                  loaded
     * @return          the list of installed apps that are not in the
     *                  {@code hiddenPackagesAll} field
     */
    private List<AppLoader.AppDetail> loadAllApps(Context context){
        return Stream.of(AppLoader.loadApps(context))
            .filter(appDetail -> !hiddenPackagesAll.contains(appDetail.name.toString()))
            .collect(Collectors.toList());
    }

    /**
     * Dock size comes from dock_column_count, default "5": one row keeps 5 entries, the expanded
     * dock 10.
     */
    private Map<Integer, AppLoader.AppDetail> loadDock(Context context, boolean expandedDock){

        int columnCount =
                Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("dock_column_count","5"));

        Realm realm = Realm.getDefaultInstance();

        // DockItem rows are read in position order, and each is turned into a (position, app)
        // pair.
        Map<Integer, AppLoader.AppDetail> map = Stream.of(realm.where(DockItem.class).findAllSorted("position").iterator())
                .map((dockItem)-> {
                    Pair<Integer, AppLoader.AppDetail> p = null;
                    try {

                        // loadApp throws NameNotFoundException when the package is no longer
                        // installed, which is handled below.
                        p = new Pair<>(dockItem.position, AppLoader.loadApp(context, dockItem.packageName));

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        // The stale dock row for a missing package is deleted inside the loop, so
                        // the next load no longer tries it.
                        realm.beginTransaction();
                        realm.where(DockItem.class).equalTo("packageName", dockItem.packageName).findAll().deleteAllFromRealm();
                        realm.commitTransaction();
                    }

                    // A null pair marks a missing package; the filter drops it before limit, so
                    // missing apps do not take dock slots.
                    return p;

                }).filter((p)-> {
                    return p != null;
                }).limit( expandedDock ? columnCount*2 : columnCount)
                .collect(Collectors.toMap(p -> p.first, p -> p.second));

            // An empty map means no usable dock rows, for example on first run or after every
            // docked app was removed; the default apps are loaded and saved as DockItem rows so
            // later loads find them.
            if(map.size() == 0){
                    map = AppLoader.loadDefaultApps(context);

                    realm.beginTransaction();
                    Stream.of(map).forEach(dockItem -> {
                        realm.insertOrUpdate(new DockItem(dockItem.getKey(), dockItem.getValue().name.toString()));
                    });
                    realm.commitTransaction();
                }

            realm.close();
            return map;
    }

    /**
     * Ranks apps for the recents sheet from ItemActivity rows, leaving out docked and hidden
     * packages.
     */
    private List<AppLoader.AppDetail> loadRecents(Context context){

        Realm realm = Realm.getDefaultInstance();

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        boolean expandedDock = p.getBoolean("extra_dock_row", false);
        // These reads repeat refreshDockApps and loadDock, so the excluded set matches what the
        // dock shows: with the defaults, the first 5 DockItem rows by position.
        int columnCount = Integer.valueOf(p.getString("dock_column_count","5"));

        // Package names already on the dock, taken in position order as loadDock takes them, are
        // collected here so the recents list below leaves them out.
        List<String> dockCollection =
                Stream.of(realm.where(DockItem.class).findAllSorted("position").iterator())
                        .map(l -> l.packageName)
                        .limit(expandedDock ? columnCount * 2 : columnCount)
                .collect(Collectors.toList());


        // Most-opened apps come first; among apps opened equally often, the one with the earlier
        // lastOpened value comes first.
        final List<AppLoader.AppDetail> appDetails = Stream.of(
                    realm.where(ItemActivity.class)
                    .findAll()
                    .sort(new String[]{"timesOpened","lastOpened"},new Sort[]{Sort.DESCENDING,Sort.ASCENDING})
                    .iterator()
                )
                .filter(it -> !dockCollection.contains(it.packageName))
                .filter(it -> !hiddenPackagesRecent.contains(it.packageName))
                .map(it -> {
                    // As in loadDock, a package that no longer resolves yields null and its
                    // ItemActivity rows are deleted, then the null is filtered out.
                    AppLoader.AppDetail a = null;

                    try {
                        a = AppLoader.loadApp(context, it.packageName);
                    } catch (PackageManager.NameNotFoundException e) {

                        e.printStackTrace();
                        realm.beginTransaction();
                        realm.where(ItemActivity.class)
                                .equalTo("packageName", it.packageName)
                                .findAll()
                                .deleteAllFromRealm();
                        realm.commitTransaction();
                    }

                    return a;
                })
                .filter(it -> it != null)
                .collect(Collectors.toList());

        realm.close();

        return appDetails;

    }

    /**
     * Emits the multi-day forecast only when a location preference is set; temp_unit defaults to
     * true, which selects "metric".
     */
    private void refreshFutureWeather(Context context){

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);

        String location = p.getString("location", null);

        boolean isCelsius = p.getBoolean("temp_unit", true);

        if(location != null){

            Realm realm = Realm.getDefaultInstance();

            // Stored rows count as fresh when timeUpdated is within 1000*60*60*24 = 86,400,000 ms,
            // one day; an empty result becomes an empty Observable so switchIfEmpty falls through
            // to the API call.
            Observable<List<RealmForcastFuture>> stored =
                    Optional.ofNullable(realm.where(RealmForcastFuture.class).greaterThanOrEqualTo("timeUpdated", System.currentTimeMillis()-(1000*60*60*24)).findAll())
                    .flatMap(it -> it.isEmpty()
                            ? Optional.<List<RealmForcastFuture>>empty()
                            // copyFromRealm hands subscribers unmanaged copies that do not depend
                            // on this Realm instance staying open; the fetched forecasts below are
                            // unmanaged already.
                            : Optional.of(realm.copyFromRealm(it)))
                    .map(Observable::just)
                    .orElse(Observable.<List<RealmForcastFuture>>empty());

            // The API call happens only if stored emits nothing, because switchIfEmpty subscribes
            // to this Observable just in that case.
            Observable<List<RealmForcastFuture>> fetched = ApiClient.getClient().getFutureForcast(location,isCelsius ? "metric" : "imperial")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(forcast -> {
                        Timber.d("Found %d weather days", forcast.weatherList.size());
                        List<RealmForcastFuture> forcastFutures = Stream.of(forcast.weatherList)
                                // Only get the weather for the middle of the day (12 pm)
                                .filter(weather -> {
                                    final Calendar calendar = Calendar.getInstance();
                                    calendar.setTimeInMillis(weather.dt * 1000L);
                                    return calendar.get(Calendar.HOUR_OF_DAY) == 12;
                                })
                                .limit(5)
                                .map((weather) -> new RealmForcastFuture(
                                        weather.dt * 1000L, // Because seconds since 1970 vs ms
                                        weather.main.tempMin.floatValue(),
                                        weather.main.tempMax.floatValue(),
                                        weather.weather.get(0).main
                                ))
                                .collect(Collectors.toList());

                        // The fetched days replace every stored RealmForcastFuture row, so old and
                        // new forecasts are never mixed.
                        Realm r2 = Realm.getDefaultInstance();
                        r2.beginTransaction();
                        r2.where(RealmForcastFuture.class).findAll().deleteAllFromRealm();
                        r2.insertOrUpdate(forcastFutures);
                        r2.commitTransaction();
                        r2.close();

                        return Observable.just(forcastFutures);
                    });
                    // Either path ends in forcastFutureBehaviourSubject; an error from the fetch
                    // is logged and no value is emitted.
                    stored
                            .switchIfEmpty(fetched)
                            .subscribe(x -> {

                                forcastFutureBehaviourSubject.onNext(x);

                            },(throwable)->{Timber.e(throwable,"Weather failed to update");});

            realm.close();

        }
    }

    /**
     * Same cache-or-fetch pattern for the current conditions, with a shorter window of 1000*60*30
     * = 1,800,000 ms, thirty minutes.
     */
    private void refreshCurrentWeather(Context context){

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);

        String location = p.getString("location", null);

        boolean isCelsius = p.getBoolean("temp_unit", true);

        if(location != null){
            Realm realm = Realm.getDefaultInstance();
            // findFirst returns null when no row is fresh, which Optional turns into an empty
            // Observable, so the fetch runs.
            Observable<RealmForcast> stored =
                    Optional.ofNullable(realm.where(RealmForcast.class).greaterThanOrEqualTo("timeUpdated", System.currentTimeMillis()-(1000*60*30)).findFirst())
                    .map(it -> Observable.just(realm.copyFromRealm(it))).orElse(Observable.<RealmForcast>empty());

            // The reply's temperature is cut to an int with intValue, so 21.8 is stored as 21.
            Observable<RealmForcast> fetched = ApiClient.getClient().getForcast(location,isCelsius ? "metric" : "imperial")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(forcast -> {


                        Realm r2 = Realm.getDefaultInstance();
                        // The fourth argument is the current time, which the next call's freshness
                        // query compares against.
                        RealmForcast realmForcast = new RealmForcast(forcast.main.temp.intValue(), forcast.name, forcast.weather.get(0).description, System.currentTimeMillis());
                        r2.beginTransaction();
                        r2.insertOrUpdate(realmForcast);
                        r2.commitTransaction();
                        r2.close();

                        return Observable.just(realmForcast);
                    });


            // A fresh stored row or the fetched one goes to forcastBehaviourSubject; fetch errors
            // are only logged.
            stored
                    .switchIfEmpty(fetched)
                    .subscribe(x -> {

                        forcastBehaviourSubject.onNext(x);
                    },(throwable)->{Timber.e(throwable,"Weather failed to update"); });

            realm.close();
        }
    }

    /**
     * Starts the two weather refreshes independently; one can fail while the other still emits.
     */
    public void refreshWeather(Context context){
        refreshCurrentWeather(context);
        refreshFutureWeather(context);
    }

}
