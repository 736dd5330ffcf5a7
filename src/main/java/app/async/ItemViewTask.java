package app.async;

import app.config.AppHelper;
import app.config.PlayerUi;
import app.config.Station;
import app.config.ThemeHelper;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.mellabex.radionet.R;

import java.lang.ref.WeakReference;

/**
 * Async task for creating grid cell
 */
public class ItemViewTask extends AsyncTask<Void, Void, LinearLayout> {
    private final WeakReference gridRef;
    private final boolean compactMode;
    private final Station item;
    private final View.OnClickListener presenterListener;
    private final View.OnClickListener pager;
    private final LayoutInflater li;
    private final GridLayout.Spec x = GridLayout.spec(Integer.MIN_VALUE);
    private final GridLayout.Spec y = GridLayout.spec(Integer.MIN_VALUE, 1.0F);

    public ItemViewTask(LayoutInflater li, Station item, GridLayout grid, boolean compactMode, View.OnClickListener image, View.OnClickListener button) {
        this.item = item;
        this.compactMode = compactMode;
        this.gridRef = new WeakReference(grid);
        this.li = li;
        this.presenterListener = image;
        this.pager = button;
    }

    protected LinearLayout buildView(Void... params) {
        Context context = li.getContext();
        LinearLayout root = (LinearLayout)li.inflate(R.layout.row_cell, (ViewGroup)gridRef.get(), false);
        if(item != null){
            root.setTag(item);
            TextView theme = (TextView)root.findViewById(R.id.text_cell_name);
            theme.setTextColor(ThemeHelper.getColor(context, 4));
            if (item.type < 3) {
                theme.setVisibility(View.GONE);
                if (item.isAlternate()) {
                    root.setOnClickListener(presenterListener);
                } else {
                    if (!compactMode) {
                        root.setOnLongClickListener(PlayerUi.favoriteLongClickListener);
                    }
                    root.setOnClickListener(PlayerUi.clickListener);
                }
            } else {
                theme.setText(item.name);
                if (AppHelper.rewardEarned) {
                    theme.setTextSize(0, context.getResources().getDimension(R.dimen.text_medium));
                }
                if (!compactMode) {
                    root.setOnLongClickListener(PlayerUi.favoriteLongClickListener);
                }
                root.setOnClickListener(PlayerUi.clickListener);
            }
            this.item.loadLogo((ImageView)root.findViewById(R.id.image_cell_logo),false , theme);
        } else {
            root.setBackgroundResource(android.R.color.transparent);
            root.removeAllViews();
        }
        return root;
    }

    protected void addItem(LinearLayout result) {
        GridLayout grid = (GridLayout)gridRef.get();
        if (this.getStatus().equals(Status.RUNNING) && result!=null && grid != null) {
            grid.addView(result, new GridLayout.LayoutParams(x, y));
            result.getLayoutParams().width = PlayerUi.gridCellSize;
            result.getLayoutParams().height = PlayerUi.gridCellSize;
            if (compactMode) {
                PlayerUi.favoriteGridTasks.remove(this);
                if (PlayerUi.favoriteGridTasks.size() == 0 && pager!=null) {
                    pager.onClick(null);
                }
            } else {
                PlayerUi.gridTasks.remove(this);
                if (PlayerUi.gridTasks.size() == 0 && pager != null) {
                    pager.onClick(null);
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
