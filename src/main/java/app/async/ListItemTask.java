/*
 * Builds one station row off the main thread and appends it to a parent layout. Rows get
 * alternating backgrounds and, in favorites, a drag handle. Each task removes itself from
 * PlayerUi.favoriteGroupTasks or PlayerUi.groupTasks when it completes. The task that empties the
 * list calls finishListener with a null view. The parent is held weakly and may be null by
 * completion.
 */
package app.async;

import app.config.PlayerUi;
import app.config.Station;
import app.config.StationUtils;
import app.config.ThemeHelper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellabex.radionet.R;
import com.mellabex.radionet.controls.DragLinearLayout;

import java.lang.ref.WeakReference;

/**
 * Async task for creating list view item
 */
public class ListItemTask extends AsyncTask<Void, Void, LinearLayout> {
    private final WeakReference parentRef;
    private final boolean inFavorites;
    private final Station item;
    private final View.OnClickListener folderListener;
    private final View.OnClickListener finishListener;
    private final LayoutInflater li;

    public ListItemTask(LayoutInflater li, Station item, ViewGroup listView, boolean inFavorites, View.OnClickListener folderListener, View.OnClickListener finishListener) {
        parentRef = new WeakReference(listView);
        this.li = li;
        this.inFavorites = inFavorites;
        this.item = item;
        this.folderListener = folderListener;
        this.finishListener = finishListener;
    }

    /**
     * Returns null for a null item. addRow still counts the task as done, so the finish listener
     * can fire without a row.
     */
    protected LinearLayout buildRow(Void... params) {
        if(item==null){
            return null;
        }
        Context context = li.getContext();
        LinearLayout result = (LinearLayout)li.inflate(R.layout.row_station, (ViewGroup)parentRef.get(), false);
        ImageView playButton = result.findViewById(R.id.image_play);
        result.setTag(this.item);
        ImageView imageView = result.findViewById(R.id.image_logo);
        if (imageView != null) {
            this.item.showLogo(imageView, false);
        }

        // Favorite rows drop the layout's padding.
        if (inFavorites) {
            result.setPadding(0, 0, 0, 0);
        }

        TextView nameText = result.findViewById(R.id.text_name);
        nameText.setText(this.item.getDisplayName(context, false));
        TextView sourceText = result.findViewById(R.id.text_source);
        sourceText.setText(this.item.getStyleName(context));
        LinearLayout streamSummary = result.findViewById(R.id.layout_summary);
        // One placeholder segment is added per stream, but only when there are at least two. For 3
        // streams, three icons each 15 dp wide and full height are added. A single stream adds
        // none.
        if (this.item.streams.size() > 1) {
            for(int i = 0; i < this.item.streams.size(); ++i) {
                ImageView segment = new ImageView(context);
                ThemeHelper.setPlaceholderIcon(context, segment);
                streamSummary.addView(segment);
                // Layout params are changed only after addView because a new ImageView has none
                // until the parent supplies default ones.
                segment.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                segment.getLayoutParams().width = PlayerUi.dpToPx(context, 15);
            }
        }
        TextView titleView = result.findViewById(R.id.text_task);
        // For alternate items the play button shows a "more" icon and is not clickable, and
        // tapping the row opens the folder.
        if (this.item.isAlternate()) {
            playButton.setImageResource(android.R.drawable.ic_menu_more);
            playButton.setClickable(false);
            result.setOnClickListener(folderListener);
            // This is the same view as sourceText. Types 1 and 2 replace the style name with a
            // fixed italic label, and other types keep the style name in italics.
            TextView titleText = result.findViewById(R.id.text_source);
            titleText.setTypeface(titleText.getTypeface(), Typeface.ITALIC);
            switch (item.type){
                case 1:
                    titleText.setText(R.string.band_chart);
                    break;
                case 2:
                    titleText.setText(R.string.heart_head);
                    break;
            }
            // The child count is looked up on the worker thread and cached on the item, then shown
            // with the item name.
            this.item.childCount = StationUtils.getChildCount(context, item.stationId);
            titleView.setText(context.getString(R.string.text_item_position, this.item.name, this.item.childCount));
        } else {
            // Regular rows play on tap, and their play button uses the favorite click listener.
            playButton.setOnClickListener(PlayerUi.favoriteClickListener);
            titleView.setText(this.item.name);
            result.setOnClickListener(PlayerUi.clickListener);
            if (this.item.isFavorite) {
                playButton.setImageResource(ThemeHelper.getThemeIconId(context));
                playButton.setScaleType(ImageView.ScaleType.FIT_START);
            }
        }
        if (this.item.isHidden) {
            titleView.setBackgroundColor(Color.RED);
        }
        return result;
    }

    /**
     * The task leaves its list before the null checks, so "last" reflects the remaining tasks even
     * when no row is added.
     */
    protected void addRow(LinearLayout result) {
        if (this.getStatus().equals(Status.RUNNING)) {
            boolean last = true;
            if (inFavorites) {
                PlayerUi.favoriteGroupTasks.remove(this);
                last = PlayerUi.favoriteGroupTasks.size() == 0;
            } else {
                PlayerUi.groupTasks.remove(this);
                if (PlayerUi.groupTasks.size() != 0) {
                    last = false;
                }
            }

            ViewGroup parent = (ViewGroup)parentRef.get();
            if (result != null && parent != null) {
                Context context = li.getContext();
                // Favorites use the child count's parity directly, and other lists invert it. With
                // 0 children, a favorites row gets background 2 and a regular row gets background
                // 1.
                boolean even = parent.getChildCount() % 2 == 0;
                if (!inFavorites && !even) {
                    even = true;
                } else if (!inFavorites) {
                    even = false;
                }

                if (even) {
                    result.setBackgroundResource(ThemeHelper.getButtonBackgroundId(context, 2));
                } else {
                    result.setBackgroundResource(ThemeHelper.getButtonBackgroundId(context, 1));
                }

                parent.addView(result);
                if (inFavorites) {
                    ((DragLinearLayout)parent).setViewDraggable(result, result);
                    if (PlayerUi.favoriteGroupTasks.size() == 0) {
                        last = true;
                    }
                }
            }

            if (last && finishListener != null) {
                finishListener.onClick(null);
            }
        }

        super.onPostExecute(result);
    }

    protected LinearLayout doInBackground(Void... params) {
        return this.buildRow(params);
    }

    protected void onPostExecute(LinearLayout result) {
        this.addRow(result);
    }
}
