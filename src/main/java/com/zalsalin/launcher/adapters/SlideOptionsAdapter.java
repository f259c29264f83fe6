/*
 * Builds the drop-target list shown while an app is dragged: three text rows for uninstall, hide
 * from recents and hide from all apps. Each row runs its action on the package name carried in the
 * dropped clip. The options and actions arrays are parallel and indexed by adapter position. Each
 * row's drag listener highlights on enter and fires the action on drop. It also asks the shared
 * TopBehaviour to expand when a drag starts and collapse when it ends, through a short delayed
 * update that merges the calls from all rows.
 */
package com.zalsalin.launcher.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsalin.launcher.managers.DockManager;
import com.zalsalin.launcher.utilities.TopBehaviour;
import com.zalsalin.launcher.utilities.ViewHelper;

public class SlideOptionsAdapter extends RecyclerView.Adapter {

    /**
     * Row labels; index i must match actions[i], and getItemCount takes this array's length.
     */
    private static String[] options = new String[]{"Uninstall", "Hide app from recents", "Hide app from all apps"};
    private final TopBehaviour<View> layoutTopBehaviour;
    /**
     * Entry 0 opens the system uninstall prompt through an ACTION_DELETE intent with a package:
     * URI, and entries 1 and 2 record the package as hidden in the shared DockManager.
     */
    private static OptionAction[] actions = new OptionAction[] {
            (Context context, String packageName) -> {
                Intent intent = new Intent(Intent.ACTION_DELETE);
                intent.setData(Uri.parse("package:" + packageName));
                context.startActivity(intent);
            }, (Context context, String packageName) -> DockManager.getSharedDockManager().addHiddenPackageRecent(context, packageName),
            (Context context, String packageName) -> DockManager.getSharedDockManager().addHiddenPackageAll(context, packageName)
    };

    public SlideOptionsAdapter(TopBehaviour<View> layoutTopBehaviour) {
        this.layoutTopBehaviour = layoutTopBehaviour;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return OptionViewHolder.create(parent.getContext(), layoutTopBehaviour);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OptionViewHolder) ((OptionViewHolder)holder).onBind(position);
    }

    @Override
    public int getItemCount() {
        return options.length;
    }

    private static class CustomTextView extends TextView {

        public CustomTextView(Context context) {
            super(context);
        }

        public CustomTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }
        @Override
        public boolean onDragEvent(DragEvent event) {
            // Reports drag-location events as handled; the row's drag listener returns false for
            // them in its default branch, so they reach this method.
            return event.getAction() == DragEvent.ACTION_DRAG_LOCATION || super.onDragEvent(event);
        }

    }

    interface OptionAction {
        void call(Context context, String packageName);
    }

    static class OptionViewHolder extends RecyclerView.ViewHolder {

        private final TextView textView;
        private final TopBehaviour<View> layoutTopBehaviour;
        final Handler handler = new Handler();
        /**
         * Static, so it is shared by every row holder; -1 means no update is pending, otherwise it
         * holds the state to apply.
         */
        private static int queuedStateChange = -1;

        OptionViewHolder(View itemView, TopBehaviour<View> layoutTopBehaviour) {
            super(itemView);
            this.textView = (TextView) itemView;
            this.layoutTopBehaviour = layoutTopBehaviour;
        }

        static RecyclerView.ViewHolder create(Context context, TopBehaviour<View> layoutTopBehaviour) {
            CustomTextView textView = new CustomTextView(context);
            textView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            int padding = ViewHelper.dpToPx(context.getResources(), 16);
            textView.setPadding(padding, padding, padding, padding);
            return new OptionViewHolder(textView, layoutTopBehaviour);
        }

        void updateBehaviourState(final int state) {
            // Every row gets ACTION_DRAG_STARTED and ACTION_DRAG_ENDED, so several holders call
            // this at once. Only the first call inside the 100 ms window posts the update, and
            // later calls are dropped rather than replacing the queued state.
            if (queuedStateChange == -1) {
                queuedStateChange = state;
                handler.postDelayed(() -> {
                    layoutTopBehaviour.setState(queuedStateChange);
                    queuedStateChange = -1;
                }, 100);
            }
        }

        void onBind(int position) {
            textView.setText(options[position]);
            textView.setOnDragListener((view, dragEvent) -> {
                boolean handled = true;
                switch (dragEvent.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        updateBehaviourState(TopBehaviour.STATE_EXPANDED);
                    break;
                    case DragEvent.ACTION_DROP:
                        textView.setBackgroundColor(Color.TRANSPARENT);
                        // The dragged package name is read from the text of the clip's first item,
                        // and position picks the matching action.
                        actions[position].call(itemView.getContext(), dragEvent.getClipData().getItemAt(0).getText().toString());
                        textView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        updateBehaviourState(TopBehaviour.STATE_COLLAPSED);
                    break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        // A light translucent black tint marks the row under the drag; exit and
                        // drop clear it.
                        textView.setBackgroundColor(Color.argb(24, 0, 0, 0));
                    break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        textView.setBackgroundColor(Color.TRANSPARENT);
                    break;
                    default:
                        handled = false;
                    break;
                }
                return handled;
            });
        }
    }
}
