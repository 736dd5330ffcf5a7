/*
 * Builds one grid cell for a station and adds it to a GridLayout, inflating the view in
 * doInBackground and attaching it in onPostExecute on the main thread. Several tasks run at once
 * for one grid, and each removes itself from a shared task list in PlayerUi. The finish listener
 * fires once that list is empty. The grid is held only weakly, so it may be gone by the time a
 * cell is ready.
 */
package app.async;

import app.config.AppHelper;
import app.config.PlayerUi;
import app.config.Station;
import app.config.ThemeHelper;

import android.content.Context;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.mellabex.radionet.R;

import java.lang.ref.WeakReference;

/**
 * Async task for creating grid cell
 */
public class ItemViewTask extends AsyncTask<Void, Void, LinearLayout> {
    /**
     * The weak reference keeps a pending task from holding the grid and its context. get() may
     * return null, which addItem checks before adding.
     */
    private final WeakReference gridRef;
    private final boolean inFavorites;
    private final Station item;
    private final View.OnClickListener folderListener;
    private final View.OnClickListener finishListener;
    private final LayoutInflater li;
    /**
     * Integer.MIN_VALUE is GridLayout.UNDEFINED, so the grid places each cell itself. The 1.0
     * column weight shares spare width equally between columns.
     */
    private final GridLayout.Spec rowSpec = GridLayout.spec(Integer.MIN_VALUE);
    private final GridLayout.Spec columnSpec = GridLayout.spec(Integer.MIN_VALUE, 1.0F);

    public ItemViewTask(LayoutInflater li, Station item, GridLayout grid, boolean inFavorites, View.OnClickListener folderListener, View.OnClickListener finishListener) {
        this.item = item;
        this.inFavorites = inFavorites;
        this.gridRef = new WeakReference(grid);
        this.li = li;
        this.folderListener = folderListener;
        this.finishListener = finishListener;
    }

    /**
     * The grid is passed only so inflate can build layout params. With attachToRoot false, the
     * cell is not added here.
     */
    protected LinearLayout buildView(Void... params) {
        Context context = li.getContext();
        LinearLayout root = (LinearLayout)li.inflate(R.layout.row_cell, (ViewGroup)gridRef.get(), false);
        if(item != null){
            root.setTag(item);
            TextView nameText = root.findViewById(R.id.text_cell_name);
            nameText.setTextColor(ThemeHelper.getColor(context, 4));
            // Cells with a type below 3 hide the name text. Alternate items open a folder, and
            // other items play.
            if (item.type < 3) {
                nameText.setVisibility(View.GONE);
                if (item.isAlternate()) {
                    root.setOnClickListener(folderListener);
                } else {
                    // Long-press to add a favorite is offered only outside the favorites grid.
                    if (!inFavorites) {
                        root.setOnLongClickListener(PlayerUi.favoriteLongClickListener);
                    }
                    root.setOnClickListener(PlayerUi.clickListener);
                }
            } else {
                nameText.setText(item.name);
                if (AppHelper.largeScreen) {
                    nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_medium));
                }
                if (!inFavorites) {
                    root.setOnLongClickListener(PlayerUi.favoriteLongClickListener);
                }
                root.setOnClickListener(PlayerUi.clickListener);
            }
            this.item.loadLogo(root.findViewById(R.id.image_cell_logo),false , nameText);
        } else {
            root.setBackgroundResource(android.R.color.transparent);
            root.removeAllViews();
        }
        return root;
    }

    /**
     * The status must still be RUNNING and both the view and the grid must exist. Only then is the
     * task removed from its list and the finish listener called, so a task that adds nothing is
     * not counted.
     */
    protected void addItem(LinearLayout result) {
        GridLayout grid = (GridLayout)gridRef.get();
        if (this.getStatus().equals(Status.RUNNING) && result!=null && grid != null) {
            grid.addView(result, new GridLayout.LayoutParams(rowSpec, columnSpec));
            // Width and height are set after addView on the same params object, which makes every
            // cell a square of PlayerUi.gridCellSize.
            result.getLayoutParams().width = PlayerUi.gridCellSize;
            result.getLayoutParams().height = PlayerUi.gridCellSize;
            if (inFavorites) {
                PlayerUi.favoriteGridTasks.remove(this);
                if (PlayerUi.favoriteGridTasks.size() == 0 && finishListener!=null) {
                    finishListener.onClick(null);
                }
            } else {
                PlayerUi.gridTasks.remove(this);
                if (PlayerUi.gridTasks.size() == 0 && finishListener != null) {
                    finishListener.onClick(null);
                }
            }
        }
        super.onPostExecute(result);
    }

    protected LinearLayout doInBackground(Void... params) {
        return this.buildView(params);
    }

    protected void onPostExecute(LinearLayout result) {
        this.addItem(result);
    }
}
