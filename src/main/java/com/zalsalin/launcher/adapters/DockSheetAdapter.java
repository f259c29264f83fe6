/*
 * Backs the app drawer list with one flat sequence of rows: a search field at position 0, an
 * optional "Recent" header with recent apps, an "All Apps" header with all apps, and, while
 * searching, a trailing "Search Google" row. getItemViewType, getItemCount and onBindViewHolder
 * all derive positions from the cached list sizes and the isSearching flag, so those three must
 * stay in step. Typing into the search row calls back into the adapter through startSearch, which
 * hides or restores the recents block. The search-related public methods go through the search
 * row, so that row must be created before they are used.
 */
package com.zalsalin.launcher.adapters;

import android.content.ClipData;
import android.content.ClipDescription;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsalin.launcher.R;
import com.zalsalin.launcher.interfaces.OnDockItemClickListener;
import com.zalsalin.launcher.managers.AppLoader;
import com.zalsalin.launcher.utilities.MyDragShadowBuilder;

import java.util.List;

public class DockSheetAdapter extends RecyclerView.Adapter {

    /**
     * View-type ids returned by getItemViewType and matched in onCreateViewHolder; any new type
     * needs a branch in both.
     */
    public static int HEADER = 0;
    public static int LAUNCHER_ITEM = 1;
    public static int SEARCH_ITEM = 3;
    public static int SEARCH_GOOGLE_ITEM = 4;

    /**
     * Index 0 labels the recents header and index 1 labels the all-apps header in
     * onBindViewHolder.
     */
    private final String[] headers = new String[]{"Recent", "All Apps"};

    private final OnDockItemClickListener onDockItemClickListener;
    private final SearchGoogleViewHolder.OnSearchClickListener onSearchClickListener;

    private List<AppLoader.AppDetail> recentApps;
    /**
     * Sizes are cached so position arithmetic never has to touch the lists; allAppsSize still
     * holds the old count while setAllApps computes its notifications.
     */
    private int recentAppsSize;
    private List<AppLoader.AppDetail> allApps;
    private int allAppsSize;
    /**
     * While true, the recents block is left out of the count and a Google search row is appended
     * at the end.
     */
    private boolean isSearching;
    /**
     * Set only when the search row is created; before that it is null, and clearSearch and
     * getSearchText would throw.
     */
    private SearchInteractions searchInteractions;

    public DockSheetAdapter(OnDockItemClickListener onDockItemClickListener, SearchGoogleViewHolder.OnSearchClickListener onSearchClickListener) {
        this.onDockItemClickListener = onDockItemClickListener;
        this.onSearchClickListener = onSearchClickListener;
    }

    /**
     * apps must be non-null because its size is read directly.
     */
    public void setRecentApps(List<AppLoader.AppDetail> apps) {
        this.notifyDataSetChanged();
        this.recentApps = apps;
        recentAppsSize = apps.size();
    }

    /**
     * Acts only when the state actually changes, so each keystroke does not send another
     * notification.
     */
    private void hideRecents(boolean hidden) {
        if (hidden != isSearching) {
            isSearching = hidden;
            if (hidden) {
                notifyItemRangeRemoved(1, recentAppsSize);
            } else {
                notifyItemRangeInserted(1, recentAppsSize);
            }
        }
    }

    /**
     * A null list is treated as empty: it triggers a full refresh and leaves allAppsSize at 0.
     */
    public void setAllApps(List<AppLoader.AppDetail> apps) {
        if (apps == null) {
            notifyDataSetChanged();
        } else {
            // The first app row follows the search row, the shown recents with their header, and
            // the "All Apps" header; the notifications take item counts.
            int position = 2 + (recentAppsShown() ? recentAppsSize + 1 : 0);
            // When the count changes, the old rows are removed and the new ones inserted; the
            // header is inserted or removed at position - 1 as the list becomes non-empty or
            // empty. With 3 recents shown, position is 2 + 4 = 6 and the header sits at 5.
            if (allAppsSize != apps.size()) {
                notifyItemRangeRemoved(position, allAppsSize);
                if (apps.size() > 0) {
                    // The "All Apps" header shows again once there are apps.
                    if (allAppsSize == 0) {
                        notifyItemInserted(position - 1);
                    }
                    notifyItemRangeInserted(position, apps.size());
                } else {
                    notifyItemRemoved(position - 1);
                }
            } else {
                // Same count, so the rows are only rebound in place.
                notifyItemRangeChanged(position, allAppsSize);
            }
        }
        allApps = apps;
        allAppsSize = apps == null ? 0 : apps.size();
    }

    /**
     * Recents count as shown only outside search and only when there is at least one, so an empty
     * recents list has no header either.
     */
    private boolean recentAppsShown() {
        return !isSearching && recentAppsSize > 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An unknown view type falls through and returns null.
        RecyclerView.ViewHolder holder = null;
        if (viewType == LAUNCHER_ITEM) {
            holder = LauncherItemViewHolder.create(parent, onDockItemClickListener);
        } else if (viewType == HEADER) {
            holder = HeaderViewHolder.create(parent);
        } else if (viewType == SEARCH_ITEM) {
            searchInteractions = createSearchViewHolder(parent, onDockItemClickListener);
            holder = (RecyclerView.ViewHolder) searchInteractions;
        } else if (viewType == SEARCH_GOOGLE_ITEM) {
            holder = SearchGoogleViewHolder.create(parent, onSearchClickListener);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LauncherItemViewHolder) {
            // Recent apps start at position 2, after the search row and the "Recent" header. With
            // 3 recents, positions 2 to 4 map to indexes 0 to 2. When recentAppsSize is 0,
            // position - 2 can never be below it here, because app rows are always at position 2
            // or later.
            if (position - 2 < recentAppsSize && !isSearching) {
                position = position - 2;
                ((LauncherItemViewHolder) holder).onBind(recentApps.get(position));
            } else {
                // Skip the search row, the headers and the recent apps shown above
                position = position - 2 - (recentAppsShown() ? 1 : 0) - (recentAppsShown() ? recentAppsSize : 0);
                ((LauncherItemViewHolder) holder).onBind(allApps.get(position));
            }
        } else if (holder instanceof HeaderViewHolder) {
            // The recents header sits at position 1, where position - 2 is -1; the all-apps header
            // sits further down, where position - 2 equals recentAppsSize or more, so it gets the
            // second label.
            if (position - 2 < recentAppsSize && recentAppsShown()) {
                ((HeaderViewHolder) holder).onBind(headers[0]);
            } else {
                ((HeaderViewHolder) holder).onBind(headers[1]);
            }
        }
    }

    private int getRecentsHeaderPosition() {
        return recentAppsShown() ? 1 : -1;
    }

    /**
     * With 3 recents shown, this gives 5; with recents hidden, it gives 1. It gives -1 when there
     * are no apps.
     */
    private int getAllAppsHeaderPosition() {
        return allAppsSize > 0 ? (recentAppsShown() ? recentAppsSize + 1 : 0) + 1 : -1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return SEARCH_ITEM;
        } else if (position == getRecentsHeaderPosition() || position == getAllAppsHeaderPosition()) {
            return HEADER;
        } else if (isSearching && position == getItemCount() - 1) {
            return SEARCH_GOOGLE_ITEM;
        } else {
            return LAUNCHER_ITEM;
        }
    }

    /**
     * Example: 3 recents and 10 apps outside search give 1 + 3 + 10 + 1 + 1 + 0 = 16 rows.
     * Searching with 4 apps gives 1 + 0 + 4 + 0 + 1 + 1 = 7 rows.
     */
    @Override
    public int getItemCount() {
        return 1 + (recentAppsShown() ? recentAppsSize : 0) + allAppsSize + (recentAppsShown() ? 1 : 0) + (allAppsSize > 0 ? 1 : 0) + (isSearching ? 1 : 0);
    }

    static class LauncherItemViewHolder extends RecyclerView.ViewHolder {

        public TextView appTitle;

        public ImageView appIcon;
        private OnDockItemClickListener onDockItemClickListener;

        LauncherItemViewHolder(View view, OnDockItemClickListener onDockItemClickListener) {
            super(view);
            // Alpha and visibility are reset here and again in onBind, so a reused view is shown
            // at full opacity whatever state it was left in.
            view.setAlpha(1);
            view.setVisibility(View.VISIBLE);
            this.onDockItemClickListener = onDockItemClickListener;
            this.appIcon = view.findViewById(R.id.item_app_icon);
            this.appTitle = view.findViewById(R.id.item_app_title);
            appTitle.setVisibility(View.VISIBLE);
        }

        public static LauncherItemViewHolder create(ViewGroup parent, OnDockItemClickListener onDockItemClickListener) {
            return new LauncherItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_launcher_icon, parent, false), onDockItemClickListener);
        }

        public void onBind(AppLoader.AppDetail details) {
            appIcon.setImageDrawable(details.icon);
            appTitle.setText(details.label);
            // The tag carries the bound AppDetail on the view, so code handling the view later can
            // read which app it shows.
            itemView.setTag(details);
            itemView.setOnClickListener((v) -> onDockItemClickListener.onDockItemClick(details.name.toString(), v));
            itemView.setAlpha(1);
            itemView.setVisibility(View.VISIBLE);
            // A long press tells the listener a drag is starting, then starts a system drag whose
            // clip carries the app name as plain text, with a shadow built from the icon.
            itemView.setOnLongClickListener((v) -> {
                onDockItemClickListener.onDockItemDragStart();
                ClipData.Item item = new ClipData.Item(details.name);
                ClipData dragData = new ClipData(
                        details.name,
                        new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN},
                        item
                );
                View.DragShadowBuilder myShadow = MyDragShadowBuilder.buildShadow(appIcon);
                // No local state and no flags are passed, so a drop target receives only the clip
                // data.
                v.startDrag(dragData, myShadow, null, 0);
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                onDockItemClickListener.onDockItemDrag();
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            });
        }
    }

    /**
     * Not static, because its text watcher calls the enclosing adapter's startSearch.
     */
    class SearchViewHolder extends RecyclerView.ViewHolder implements SearchInteractions {

        private final EditText searchText;
        private final View clearButton;

        SearchViewHolder(View view, OnDockItemClickListener onDockItemClickListener) {
            super(view);
            searchText = view.findViewById(R.id.sub_search);
            clearButton = view.findViewById(R.id.sub_search_clear_button);
            // Clearing sets the text to empty, which runs afterTextChanged below and so ends the
            // search.
            clearButton.setOnClickListener((v) -> {
                searchText.setText("");
            });
            clearButton.setVisibility(View.GONE);
            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Non-empty text shows the clear button and the cursor and hides the recents;
                    // empty text reverses all three.
                    boolean empty = editable.toString().isEmpty();
                    clearButton.setVisibility(empty ? View.GONE : View.VISIBLE);
                    startSearch(!empty);
                    searchText.setCursorVisible(!empty);
                    // The listener gets every change, including the empty string when the search
                    // is cleared.
                    onDockItemClickListener.onSearch(editable.toString());
                }
            });
        }

        @Override
        public void clear() {
            searchText.setText("");
        }

        @Override
        public String getSearchText() {
            return searchText.getText().toString();
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        HeaderViewHolder(View view) {
            super(view);
            this.title = view.findViewById(android.R.id.title);
        }

        public static HeaderViewHolder create(ViewGroup viewGroup) {
            return new HeaderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_dock_header, viewGroup, false));
        }

        public void onBind(String title) {
            this.title.setText(title);
        }
    }

    /**
     * Its label, icon and click action are fixed in the constructor; onBindViewHolder has no
     * branch for this type, so it is never rebound.
     */
    public static class SearchGoogleViewHolder extends RecyclerView.ViewHolder {

        private final ImageView appIcon;
        private final TextView appTitle;

        SearchGoogleViewHolder(View view, OnSearchClickListener onSearchClickListener) {
            super(view);
            view.setAlpha(1);
            view.setVisibility(View.VISIBLE);
            this.appIcon = view.findViewById(R.id.item_app_icon);
            this.appTitle = view.findViewById(R.id.item_app_title);
            appTitle.setVisibility(View.VISIBLE);
            appTitle.setText("Search Google");
            appIcon.setImageResource(R.drawable.ic_new_google_icon);
            view.setOnClickListener((v) -> {
                onSearchClickListener.onSearchClick();
            });
        }

        public interface OnSearchClickListener {
            void onSearchClick();
        }

        public static SearchGoogleViewHolder create(ViewGroup parent, OnSearchClickListener onSearchClickListener) {
            return new SearchGoogleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_launcher_icon, parent, false), onSearchClickListener);
        }
    }

    /**
     * Reuses the adapter's own listener for the search row's callbacks.
     */
    public SearchViewHolder createSearchViewHolder(ViewGroup parent, OnDockItemClickListener onDockItemClickListener) {
        return new SearchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_dock_search, parent, false), onDockItemClickListener);
    }

    public void clearSearch() {
        searchInteractions.clear();
    }

    /**
     * Starting a search hides the recents, and ending it brings them back.
     */
    private void startSearch(boolean search) {
        hideRecents(search);
    }

    interface SearchInteractions {
        void clear();

        String getSearchText();
    }

    /**
     * Returns the current text of the search field without changing any state.
     */
    public String getSearchText() {
        return searchInteractions.getSearchText();
    }
}
