/*
 * Supplies the cells of the launcher dock to an AdapterView, one per slot, with the slot count
 * taken from preferences. Each cell shows the app stored in the map under its position, or a
 * hidden plus placeholder when that slot is empty. Dropping a drag onto any cell loads the dragged
 * app in the background, writes it into the same map under that position, redraws the dock and
 * reports the change. When a bottom sheet is supplied, long-pressing a cell fades the sheet's
 * background to a color picked from that cell's icon.
 */
package com.zalsalin.launcher.adapters;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.graphics.Palette;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalsalin.launcher.R;
import com.zalsalin.launcher.interfaces.OnDockItemClickListener;
import com.zalsalin.launcher.managers.AppLoader;
import com.zalsalin.launcher.managers.AppLoader.AppDetail;

import io.sweers.rxpalette.RxPalette;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class DockAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Keyed by cell position. Missing keys render as empty slots. The map is replaced by setApps
     * and written to on each drop.
     */
    private Map<Integer, AppDetail> apps;
    private final OnDockItemClickListener onDockItemClickListener;
    private final OnDockItemChangedListener onDockItemChangedListener;
    private final boolean extraDockRow;
    private final Integer columnCount;
    private final NestedScrollView bottomSheet;

    public DockAdapter(
            OnDockItemClickListener onDockItemClickListener,
            Context context,
            Map<Integer, AppDetail> apps,
            OnDockItemChangedListener onDockItemChangedListener,
            NestedScrollView bottomSheet
    ) {
        this.context = context;
        this.apps = apps;
        this.onDockItemChangedListener = onDockItemChangedListener;
        this.onDockItemClickListener = onDockItemClickListener;
        this.bottomSheet = bottomSheet;
        extraDockRow = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("extra_dock_row", false);
        // Stored as a string preference and parsed here; the default "5" gives five cells per row.
        columnCount = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("dock_column_count", "5"));
    }

    public DockAdapter(
            OnDockItemClickListener onDockItemClickListener,
            Context context,
            OnDockItemChangedListener onDockItemChangedListener
    ) {
        // With no bottom sheet, cells get no long-press handler.
        this(onDockItemClickListener, context, new HashMap<>(), onDockItemChangedListener, null);
    }

    public void setApps(Map<Integer, AppDetail> apps) {
        this.apps = apps;

        notifyDataSetChanged();
    }

    public int getCount() {
        // For example, 5 columns with the extra row gives 10 cells. Map keys outside 0 to count
        // minus 1 are never shown.
        return columnCount * (extraDockRow ? 2 : 1);
    }

    /**
     * Returns null for every position; cell contents are read from apps inside getView instead.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View v, ViewGroup parent) {
        // A recycled view already carries its holder in the tag, so only new views are inflated
        // and searched.
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            v = inflater.inflate(R.layout.view_launcher_icon, null);
            DockItemViewHolder vh = new DockItemViewHolder(v.findViewById(R.id.item_app_icon));
            v.setTag(vh);
        }

        DockItemViewHolder vh = (DockItemViewHolder) v.getTag();
        // Marks an empty slot so its drag listener shows it only while a drag is in progress.
        boolean editMode = false;

        if (apps != null && apps.get(position) != null) {
            AppDetail det = apps.get(position);

            vh.appIcon.setImageDrawable(det.icon);
            vh.details = det;

            // The click reports the app bound in this call, with its name converted to a String.
            v.setOnClickListener(view -> onDockItemClickListener.onDockItemClick(det.name.toString(), view));

            v.setAlpha(1f);
        } else {
            // An empty slot has no click action and stays invisible (alpha 0) until a drag starts.
            editMode = true;
            vh.appIcon.setImageResource(R.drawable.ic_plus_circle_outline);
            v.setOnClickListener(null);
            v.setAlpha(0f);
        }

        // A fresh listener is set on every bind because it fixes this call's position and empty
        // state.
        v.setOnDragListener(new MyDragListener(this, position, editMode));
        if (bottomSheet != null) {
            v.setOnLongClickListener(view -> {
                // The palette is built from a snapshot of the icon as it is drawn at long-press
                // time.
                Observable<Palette> paletteObservable = RxPalette.generate(getBitmapFromImageView(vh.appIcon));

                paletteObservable
                        .subscribe(palette -> {
                            // This cast requires the sheet's background to be a ColorDrawable.
                            int colorFrom = ((ColorDrawable) bottomSheet.getBackground()).getColor();
                            // Dark gray is used when the palette has no dark vibrant swatch.
                            int colorTo = palette.getDarkVibrantColor(Color.DKGRAY);
                            ObjectAnimator.ofObject(bottomSheet, "backgroundColor", new ArgbEvaluator(), colorFrom, colorTo)
                                    .setDuration(300)
                                    .start();
                        });

                // Returning true consumes the long press.
                return true;
            });
        }

        return v;
    }

    private Bitmap getBitmapFromImageView(ImageView imageView) {
        imageView.setDrawingCacheEnabled(true);
        imageView.buildDrawingCache(true);
        // The cache is copied so the returned bitmap stays usable after the next line disables and
        // clears the cache.
        Bitmap bmap = Bitmap.createBitmap(imageView.getDrawingCache());
        imageView.setDrawingCacheEnabled(false); // clear drawing cache
        return bmap;
    }

    /**
     * Handles drag events for one cell, using the position and empty state it was created with.
     */
    class MyDragListener implements View.OnDragListener {
        private final DockAdapter dockAdapter;
        private final int position;
        private final boolean editMode;

        private MyDragListener(DockAdapter dockAdapter, int position, boolean editMode) {
            this.dockAdapter = dockAdapter;
            this.position = position;
            this.editMode = editMode;
        }

        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Empty slots are shown for the whole drag, stay shown on enter and exit, and
                    // are hidden again when it ends.
                    if (editMode) {
                        v.setAlpha(1f);
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    if (editMode) {
                        v.setAlpha(1f);
                    }
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    if (editMode) {
                        v.setAlpha(1f);
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    if (editMode) {
                        v.setAlpha(0f);
                    }
                    break;
                case DragEvent.ACTION_DROP:


                    // The first clip item's text identifies the app. It is read here, because the
                    // event is recycled once dispatch returns; the app is loaded on the io
                    // scheduler and stored on the main thread.
                    String packageName = event.getClipData().getItemAt(0).getText().toString();
                    Observable.fromCallable(() -> AppLoader.loadApp(context, packageName))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<AppDetail>() {
                                @Override
                                public void call(AppDetail appDetail) {
                                    // Writes into the adapter's shared map, redraws so the cell
                                    // shows the new app, then reports the position and name.
                                    dockAdapter.apps.put(position, appDetail);
                                    dockAdapter.notifyDataSetChanged();
                                    onDockItemChangedListener.onDockItemChanged(position, appDetail.name.toString());
                                }
                            });

                    break;
                default:
                    break;
            }
            // Returning true for every event, including DRAG_STARTED, keeps this view receiving
            // later events of the drag, such as the drop.
            return true;
        }
    }

    /**
     * Told which slot received a dropped app and that app's name.
     */
    public interface OnDockItemChangedListener {
        void onDockItemChanged(int position, String packageName);
    }
}
