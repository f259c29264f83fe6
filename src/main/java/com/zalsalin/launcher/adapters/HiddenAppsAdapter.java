/*
 * Lists the apps hidden from the launcher in one RecyclerView, under two text headers: recents
 * first, then all apps. Tapping an app unhides it. The flat binds list mixes String headers with
 * AppDetail rows, and the only header positions are 0 and nextHeaderPos. A tap in a row holder
 * reports the row's current adapter position to a callback built in onCreateViewHolder. That
 * callback drops the row, finds the second header again and tells the outer listener which list
 * the app left.
 */
package com.zalsalin.launcher.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.zalsalin.launcher.R;
import com.zalsalin.launcher.managers.AppLoader;

import java.util.ArrayList;
import java.util.List;

public class HiddenAppsAdapter extends RecyclerView.Adapter {

    private final OnHiddenItemCheckedListener onHiddenItemCheckedListener;
    private static int HEADER = 0;
    private static int HIDDEN_APP = 1;
    private int nextHeaderPos;
    /**
     * Holds headers as String and apps as AppDetail, and onBindViewHolder casts by holder type, so
     * the entries must line up with what getItemViewType returns.
     */
    private List<Object> binds;

    public HiddenAppsAdapter(List<AppLoader.AppDetail> recentApps, List<AppLoader.AppDetail> allApps, final OnHiddenItemCheckedListener onHiddenItemCheckedListener) {
        binds = new ArrayList<>();
        binds.add("Hidden from recents");
        binds.addAll(recentApps);
        binds.add("Hidden from all Apps");
        binds.addAll(allApps);
        // Index of the second header, one past the first header and the recent rows; for example,
        // 3 recent apps put it at 4.
        nextHeaderPos = recentApps.size() + 1;
        this.onHiddenItemCheckedListener = onHiddenItemCheckedListener;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // The lambda implements the holder's nested two-argument listener, which has the same
        // simple name as the outer one and shadows it inside the holder; it gets the row position
        // at click time.
        if (viewType == HIDDEN_APP) return HiddenAppViewHolder.create(parent, (packageName, position) -> {
            notifyItemRemoved(position);
            binds.remove(position);
            // Scans from index 1 for the first String, which is the second header after the
            // removal; with [header, r1, header, a1] it gives 2, and it falls back to 1 if no
            // String follows index 0.
            nextHeaderPos = Stream.range(0, binds.size()).skip(1).dropWhile(i -> !(binds.get(i) instanceof String)).findFirst().orElse(1);
            // Compares the old position with the new header index. A recent row sat before the
            // header and stays at or below its new index, while an all-apps row sat after it;
            // removing position 4 from [H, r, r, H, a] leaves the header at 3, so 4 > 3 reports
            // isAll.
            onHiddenItemCheckedListener.onHiddenItemChecked(packageName, position > nextHeaderPos);
        });
        else if (viewType == HEADER) return HeaderViewHolder.create(parent);
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HiddenAppViewHolder) ((HiddenAppViewHolder)holder).onBind((AppLoader.AppDetail) binds.get(position));
        else if (holder instanceof HeaderViewHolder) ((HeaderViewHolder)holder).onBind((String) binds.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are found by position alone, so nextHeaderPos must be kept in step with binds
        // after every removal.
        return (position == 0 || position == nextHeaderPos) ? HEADER : HIDDEN_APP;
    }

    @Override
    public int getItemCount() {
        return binds.size();
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        HeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(android.R.id.title);
        }

        public static HeaderViewHolder create(ViewGroup viewGroup) {
            return new HeaderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_header, viewGroup, false));
        }

        public void onBind(String title) {
            this.title.setText(title);
        }
    }

    static class HiddenAppViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView label;
        CheckBox checkBox;
        private final OnHiddenItemCheckedListener onHiddenItemCheckedListener;

        HiddenAppViewHolder(View itemView, final OnHiddenItemCheckedListener onHiddenItemCheckedListener) {
            super(itemView);
            icon = itemView.findViewById(android.R.id.icon);
            label = itemView.findViewById(android.R.id.text1);
            checkBox = itemView.findViewById(android.R.id.checkbox);
            this.onHiddenItemCheckedListener = onHiddenItemCheckedListener;
        }

        public static HiddenAppViewHolder create(ViewGroup viewGroup, final OnHiddenItemCheckedListener onHiddenItemCheckedListener) {
            return new HiddenAppViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_launcher_checkbox, viewGroup, false), onHiddenItemCheckedListener);
        }

        public void onBind(final AppLoader.AppDetail launcherItemInfo) {
            icon.setImageDrawable(launcherItemInfo.icon);
            label.setText(launcherItemInfo.label);
            // Every row starts checked because each listed app is hidden; the tap unchecks it just
            // before the row is removed.
            checkBox.setChecked(true);
            itemView.setOnClickListener(v -> {
                // The position is read at click time, not bind time, because earlier removals
                // shift the rows. A row whose removal is still pending has none, so a second
                // quick tap on it does nothing.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                checkBox.setChecked(!checkBox.isChecked());
                onHiddenItemCheckedListener.onHiddenItemChecked(launcherItemInfo.name.toString(), position);
            });
        }

        public interface OnHiddenItemCheckedListener {
            void onHiddenItemChecked(String packageName, int position);
        }
    }

    public interface OnHiddenItemCheckedListener {
        void onHiddenItemChecked(String packageName, boolean isAll);
    }

}
