/*
 * Builds one square grid cell for a radio station and adds it to a GridLayout. doInBackground
 * inflates radio_cellitem, stores the station as the tag, picks listeners, and loads the logo; a
 * null station gives an empty transparent cell. onPostExecute attaches the cell, sizes it to
 * UIUtils.CellSize, and removes this task from UIUtils.BuildCellFAsyncs or BuildCellAsyncs. When
 * that list becomes empty, FinishListener is called with a null view, signalling that the whole
 * grid is built.
 */
package com.mellabex.radionet.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.mellabex.radionet.R;
import app.config.AppHelper;
import com.mellabex.radionet.classes.RadioStation;
import com.mellabex.radionet.classes.UIColors;
import com.mellabex.radionet.classes.UIUtils;

import java.lang.ref.WeakReference;

public class BuildRadioCellAsync extends AsyncTask<Void, String, LinearLayout> {
    private final View.OnClickListener MultiListener;
    private final View.OnClickListener FinishListener;
    private final WeakReference<GridLayout> parentRef;
    private final RadioStation m_RadioStation;
    private final boolean m_FavorList;
    private final LayoutInflater m_inflater;
    /**
     * An undefined row spec lets GridLayout place cells in order. The 1.0 column weight spreads
     * columns evenly across the grid's width.
     */
    private final GridLayout.Spec rowSpan = GridLayout.spec(GridLayout.UNDEFINED);

    private final GridLayout.Spec colspan = GridLayout.spec(GridLayout.UNDEFINED, 1.0F);

    public BuildRadioCellAsync(LayoutInflater pinflater, RadioStation pRadioStation, GridLayout pparent, boolean pFavorList, View.OnClickListener pMultiListener, View.OnClickListener pFinishListener) {
        m_RadioStation = pRadioStation;
        m_FavorList = pFavorList;
        parentRef = new WeakReference<GridLayout>(pparent);
        m_inflater = pinflater;
        MultiListener = pMultiListener;
        FinishListener = pFinishListener;
    }

    @Override
    protected LinearLayout doInBackground(Void... params) {
        Context context = m_inflater.getContext();
        // Inflated against the parent for layout params but not attached; attaching happens in
        // onPostExecute.
        LinearLayout imageView = (LinearLayout) m_inflater.inflate(R.layout.radio_cellitem, parentRef.get(), false);

        if (m_RadioStation != null) {
            // The station travels on the view as its tag. Every cell gets the same shared listener
            // objects.
            imageView.setTag(m_RadioStation);
            TextView TVCellItemName = imageView.findViewById(R.id.TVCellItemName);
            TVCellItemName.setTextColor(UIColors.getColorByStyle(context, 4));
            // Stations with ParentID 0, 1 or 2 show only the logo, with the name hidden. Folders
            // among them open through MultiListener; the rest play on click. The else branch shows
            // the name for ParentID 3 and above.
            if (m_RadioStation.ParentID < 3) {
                TVCellItemName.setVisibility(View.GONE);
                if (m_RadioStation.IsFolder()) {
                    imageView.setOnClickListener(MultiListener);
                } else {
                    // Long-press to set a favorite is offered only outside the favorites grid.
                    if (!m_FavorList)
                        imageView.setOnLongClickListener(UIUtils.SetFavoriteLongClickListener);
                    imageView.setOnClickListener(UIUtils.PlayClickListener);
                }
            } else {
                TVCellItemName.setText(m_RadioStation.Name);
                // Large screens switch the name to text_size_12, given in pixels.
                if (AppHelper.largeScreen)
                    TVCellItemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_12));

                if (!m_FavorList)
                    imageView.setOnLongClickListener(UIUtils.SetFavoriteLongClickListener);

                imageView.setOnClickListener(UIUtils.PlayClickListener);
            }
            ImageView IVCellItemLogo = imageView.findViewById(R.id.IVCellItemLogo);
            m_RadioStation.setLogo(IVCellItemLogo, false, TVCellItemName);
        } else {
            // A null station still takes a grid slot but shows nothing: the children are removed
            // and the background is transparent.
            imageView.setBackgroundResource(android.R.color.transparent);
            imageView.removeAllViews();
        }

        return imageView;
    }

    @Override
    protected void onPostExecute(LinearLayout result) {
        // AppAsyncTask status is still RUNNING while onPostExecute runs, so a normal completion
        // passes. A null result adds nothing and leaves the task in its list.
        if (getStatus().equals(Status.RUNNING) && result != null) {
            parentRef.get().addView(result, new GridLayout.LayoutParams(rowSpan, colspan));

            // The size is set after addView because the layout params are only created by that
            // call.
            result.getLayoutParams().width = UIUtils.CellSize;
            result.getLayoutParams().height = UIUtils.CellSize;

            if (m_FavorList) {
                // Separate lists let the favorites grid and the general grid finish on their own.
                // For example, with three tasks registered, the third completion empties the list
                // and fires FinishListener.
                UIUtils.BuildCellFAsyncs.remove(this);
                if (UIUtils.BuildCellFAsyncs.size() == 0) {
                    if (FinishListener != null) {
                        FinishListener.onClick(null);
                    }
                }
            } else {
                UIUtils.BuildCellAsyncs.remove(this);
                if (UIUtils.BuildCellAsyncs.size() == 0) {
                    if (FinishListener != null) {
                        FinishListener.onClick(null);
                    }
                }
            }

        }
        super.onPostExecute(result);
    }
}
