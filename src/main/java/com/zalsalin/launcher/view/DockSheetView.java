/*
 * Hosts a bottom sheet that holds the launcher dock grid and, stacked above it, an app drawer
 * list, and cross-fades between the two as a DockBehaviour sheet slides. The behaviour is created
 * on the first size change, and the sheet state is only settable after that. The drawer is fed by
 * setAllApps and setRecentApps and filtered through onSearch. Clicks from both grids arrive at
 * onDockItemClick, which launches the app with a reveal animation and records how often it was
 * opened in Realm. After that write, the shared DockManager refreshes recent apps.
 */
package com.zalsalin.launcher.view;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.annimon.stream.Optional;
import com.zalsalin.launcher.R;
import com.zalsalin.launcher.activities.HomeActivity;
import com.zalsalin.launcher.adapters.DockAdapter;
import com.zalsalin.launcher.adapters.DockItemViewHolder;
import com.zalsalin.launcher.adapters.DockSheetAdapter;
import com.zalsalin.launcher.interfaces.OnDockItemClickListener;
import com.zalsalin.launcher.managers.AppLoader;
import com.zalsalin.launcher.managers.DockManager;
import com.zalsalin.launcher.models.DockItem;
import com.zalsalin.launcher.models.ItemActivity;
import com.zalsalin.launcher.utilities.ColorHelper;
import com.zalsalin.launcher.utilities.DockBehaviour;
import com.zalsalin.launcher.utilities.ViewHelper;

import io.realm.Realm;

import java.util.List;
import java.util.Map;

import rx.Observable;

@SuppressWarnings("ResourceType")
public class DockSheetView extends FrameLayout implements OnDockItemClickListener {
    /**
     * Null until the first onSizeChanged; setState checks for this, so state changes made earlier
     * are dropped.
     */
    private DockBehaviour behaviour;
    private RecyclerView recyclerView;
    private DockView dockView;
    private DockAdapter adapter;
    private GridLayoutManager gridLayoutManager;
    private DockSheetAdapter dockSheetAdapter;
    /**
     * Unfiltered app list kept for onSearch; it stays null until setAllApps, and searching before
     * then does nothing.
     */
    private List<AppLoader.AppDetail> allApps;

    /**
     * Background colour of the drawer list, read from the theme in the constructor before init
     * uses it.
     */
    private int pageColor;

    public interface DockSheetCallback {
        void onSlide(float slideOffset, float interpolation);
    }

    private DockSheetCallback dockSheetCallback;

    public DockSheetView(Context context) {
        this(context, null);
    }

    public DockSheetView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DockSheetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.dockBackgroundNestedColor, value, true);
        getContext().getTheme().resolveAttribute(R.attr.dockBackgroundExpandedColor, value, true);

        pageColor = value.data;
        init();
    }

    private void init() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Column counts are stored as strings in preferences, so they are parsed here; a
        // non-numeric value makes Integer.valueOf throw.
        final int dockColumnCount = Integer.valueOf(sharedPreferences.getString("dock_column_count", "5"));
        final int sheetColumnCount = Integer.valueOf(sharedPreferences.getString("sheet_column_count", "4"));

        //Setup RecyclerView
        recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT)
        );
        setupRecyclerView(sheetColumnCount);
        recyclerView.setBackgroundColor(pageColor);
        recyclerView.setAlpha(0f);

        //Setup DockView
        dockView = (DockView) LayoutInflater.from(getContext()).inflate(R.layout.view_launcher_dock, null, false);
        // Called when the dock assigns a package to a position; the pair is persisted with
        // insertOrUpdate, so it is written whether or not a matching entry already exists.
        adapter = new DockAdapter(this, dockView.getContext(), (position, packageName) -> {
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            realm.insertOrUpdate(new DockItem(position, packageName));
            realm.commitTransaction();
            realm.close();
        });
        dockView.setAdapter(adapter);
        dockView.setNestedScrollingEnabled(false);
        dockView.setNumColumns(dockColumnCount);

        //Setup DockSheet
        addView(dockView);
        // The list is added after the dock so it draws on top of it; it starts at alpha 0 and only
        // becomes opaque as the sheet slides.
        addView(recyclerView);

        //Setup GPU Rendering
        recyclerView.setLayerType(LAYER_TYPE_HARDWARE, null);
        dockView.setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Setup is tied to the first measured size because the peek height and the scroll reset
        // need a laid-out view; the null check runs it once per view.
        if(behaviour == null) {
            setupBehaviour();

            ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (view, windowInsetsCompat) -> {
                // Pads the list by the top system inset only, so the first row sits below the
                // status bar when the sheet is fully open.
                recyclerView.setPadding(
                        0,
                        windowInsetsCompat.getSystemWindowInsetTop(),
                        0,
                        0
                );
                return windowInsetsCompat;
            });

            ViewCompat.requestApplyInsets(recyclerView);

            moveTop();
            // Hidden but laid out, so the search row exists before the sheet first opens.
            recyclerView.setVisibility(INVISIBLE);
            setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    private void setupBehaviour() {
        // Peek height equals the dock area, so the collapsed sheet shows just the dock rows.
        behaviour = DockBehaviour.from(this);
        behaviour.setPeekHeight(measureLauncherIconSize());

        final Interpolator dockInterpolator = new DecelerateInterpolator(1.15f);

        behaviour.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Collapsing removes the list from layout and resets the keyboard and search, so
                // the next open starts unfiltered. Every other state, including dragging and
                // settling, makes it visible again.
                if(newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    recyclerView.setVisibility(GONE);
                    hideKeyboard();
                    dockSheetAdapter.clearSearch();
                } else {
                    recyclerView.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                float interpolation = dockInterpolator.getInterpolation(slideOffset);

                if(dockSheetCallback != null) {
                    dockSheetCallback.onSlide(slideOffset, interpolation);
                }

                // Cross-fade driven by the decelerated value: at offset 0 the dock is fully opaque
                // and the list transparent, and at offset 1 the reverse. The navigation bar is
                // stepped from transparent to black with the same value.
                ViewCompat.setAlpha(recyclerView, 1f * interpolation);
                ViewCompat.setAlpha(dockView, 1f - 1f * interpolation);

                int navBackgroundColor = ColorHelper.getColorAtStep(Color.TRANSPARENT, Color.BLACK, interpolation);
                getActivity().getWindow().setNavigationBarColor(navBackgroundColor);
            }
        });
    }

    public void setDockSheetCallback(DockSheetCallback callback) {
        this.dockSheetCallback = callback;
    }

    private void setupRecyclerView(int sheetColumnCount) {
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setHasFixedSize(true);

        dockSheetAdapter = new DockSheetAdapter(this, () -> {
            // The query is read from the adapter when the search action fires. The app-specific
            // search intent is tried first; if no activity handles it, a browser view of an
            // encoded web search URL is used. The keyboard is hidden on both paths.
            final String query = dockSheetAdapter.getSearchText();
            try {
                //Open Google Search first
                Intent i = new Intent(Intent.ACTION_WEB_SEARCH);
                i.setClassName("com.google.android.googlequicksearchbox","com.google.android.googlequicksearchbox.SearchActivity");
                i.putExtra(SearchManager.QUERY, query);
                getContext().startActivity(i);
            } catch (ActivityNotFoundException e) {
                //Fall back to a web search in the browser
                final Uri uri = Uri.parse("http://www.google.com/#q=" + Uri.encode(query));
                final Intent i = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(i);
            } finally {
              hideKeyboard();
            }
        });
        recyclerView.setAdapter(dockSheetAdapter);

        gridLayoutManager = new GridLayoutManager(getContext(), sheetColumnCount) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);

                // While the sheet is not fully expanded, any layout pass scrolls back to the first
                // row, so the sheet always opens at the top even after the data changes.
                if (state.didStructureChange() && behaviour.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    moveTop();
                }
            }

            @Override
            public void onLayoutCompleted(RecyclerView.State state) {
                super.onLayoutCompleted(state);

                if (behaviour.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    moveTop();
                }
            }
        };
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Launcher and search entries take one column each; every other view type spans
                // the whole row. With 4 columns, for example, a header takes all 4.
                int type = dockSheetAdapter.getItemViewType(position);

                if (type == DockSheetAdapter.LAUNCHER_ITEM || type == DockSheetAdapter.SEARCH_GOOGLE_ITEM) {
                    return 1;
                } else {
                    return gridLayoutManager.getSpanCount();
                }
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    private void moveTop() {
        // Stopping the scroll first keeps a running fling from carrying the list away from the top
        // after the jump.
        recyclerView.stopScroll();
        gridLayoutManager.scrollToPositionWithOffset(0, 0);
    }

    private int measureLauncherIconSize() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean showExtraRecentRow =  sharedPreferences.getBoolean("extra_dock_row", false);

        // The peek height is 16 dp plus 68 dp (60 + 8) for each dock row. That gives 84 dp
        // normally and 152 dp when the extra recent row is enabled.
        return ViewHelper.dpToPx(
                this.getResources(),
                (16 + ((showExtraRecentRow ? 2 : 1) * 60) + ((showExtraRecentRow ? 2 : 1) * 8))
        );
    }

    @Override
    public void onDockItemClick(String packageName, View v) {
        AppLoader.AppDetail details;

        // The clicked view carries its app either directly in its tag or through a view-holder
        // tag; any other tag is rejected with an exception.
        if (v.getTag() instanceof AppLoader.AppDetail) {
            details = (AppLoader.AppDetail) v.getTag();
        } else if (v.getTag() instanceof DockItemViewHolder) {
            details = ((DockItemViewHolder)v.getTag()).details;
        } else {
            throw new IllegalStateException("Tag hasnt been set correctly");
        }

        ImageView iconView = v.findViewById(R.id.item_app_icon);

        Intent intent = details.launcherIntent;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Launch options use the view's icon drawable, so the reveal can start from the icon
        // rather than the whole cell.
        Bundle options = activityLaunchOptions(v, iconView.getDrawable());

        getActivity().startActivity(intent, options);

        hideKeyboard();

        //Write to Database
        Realm defaultInstance = Realm.getDefaultInstance();
        // If an activity record exists for the package, a detached copy is made so its open count
        // can be raised outside a transaction. Otherwise a new record starts with a count of 1 and
        // the current time.
        Optional.ofNullable(defaultInstance.where(ItemActivity.class)
                .equalTo("packageName", packageName)
                .findFirst())
                .map(i -> {
                    ItemActivity modifiable = defaultInstance.copyFromRealm(i);
                    modifiable.timesOpened++;
                    return Observable.just(modifiable);
                })
                .orElse(Observable.just(new ItemActivity(packageName, 1, System.currentTimeMillis())))
                .subscribe(realmObject -> {
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    realm.insertOrUpdate(realmObject);
                    realm.commitTransaction();
                    realm.close();

                    DockManager.getSharedDockManager().refreshRecentApps(getContext());
                });
        defaultInstance.close();
    }

    private HomeActivity getActivity() {
        Context context = getContext();
        // Walks the chain of wrapped base contexts until it reaches an Activity, then casts that
        // Activity to HomeActivity. It returns null if no Activity is found in the chain.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (HomeActivity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    @Override
    public void onDockItemDrag() {
        // Dragging a dock item collapses the sheet, so the drop target is the dock rather than the
        // list.
        if (recyclerView != null) {
            setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    @Override
    public void onDockItemDragStart() {
    }

    @Override
    public void onSearch(@NonNull String text) {
        // Matching is case-insensitive on the label, and results are sorted by upper-cased label.
        // For example, "ma" matches "Maps" and "Gmail", ordered GMAIL then MAPS. An empty text
        // matches every app.
        Optional.ofNullable(allApps).ifPresent(apps -> Observable.from(apps)
                .filter(item -> item.label.toString().toUpperCase().contains(text.toUpperCase()))
                .toSortedList((itemOne, itemTwo) -> itemOne.label.toString().toUpperCase().compareTo(itemTwo.label.toString().toUpperCase()))
                .subscribe(appDetails -> dockSheetAdapter.setAllApps(appDetails)));
    }

    public int getState() {
        return this.behaviour.getState();
    }

    public void setState(int state) {
        if(behaviour != null) {
            // Scrolling back to the top before collapsing keeps the next open from starting
            // mid-list.
            if (state == BottomSheetBehavior.STATE_COLLAPSED) {
                moveTop();
            }
            this.behaviour.setState(state);
        }
    }

    public void setRecentApps(@NonNull List<AppLoader.AppDetail> items) {
        this.dockSheetAdapter.setRecentApps(items);
    }

    public void setDockApps(@Nullable Map<Integer, AppLoader.AppDetail> dockApps) {
        adapter.setApps(dockApps);
    }

    public void setAllApps(@NonNull List<AppLoader.AppDetail> allApps) {
        // Kept as the base for later searches and also shown unfiltered right away.
        this.allApps = allApps;
        this.dockSheetAdapter.setAllApps(allApps);
    }

    private Bundle activityLaunchOptions(View launchView, @Nullable Drawable appIcon) {
        ActivityOptions opts = null;
        // On API 23 and above a clip reveal is used; on API 21–22 a scale-up from the whole view;
        // below that no options are made, so null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int startLeft = 0;
            int startTop = 0;
            int width = launchView.getMeasuredWidth();
            int height = launchView.getMeasuredHeight();
            
            // For a text cell with an icon, the reveal starts at the icon, centred horizontally
            // below the top padding. For example, a 200 px cell with a 96 px icon gives startLeft
            // (200 − 96) / 2 = 52.
            if(launchView instanceof TextView && appIcon != null) {
                Rect iconRect = appIcon.getBounds();
                startLeft = (launchView.getMeasuredWidth() - iconRect.width()) / 2;
                startTop = launchView.getPaddingTop();

                width = iconRect.width();
                height = iconRect.height();
            }
            opts = ActivityOptions
                    .makeClipRevealAnimation(launchView, startLeft, startTop, width, height);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            opts = ActivityOptions
                    .makeScaleUpAnimation(launchView, 0, 0,
                            launchView.getMeasuredWidth(), launchView.getMeasuredHeight());
        }
        return (opts != null) ? opts.toBundle() : null;
    }

    private void hideKeyboard() {
        // Only acts when a view has focus; it hides the soft input for that view's window and
        // clears the focus.
        if(getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            getActivity().getCurrentFocus().clearFocus();
        }
    }
}
