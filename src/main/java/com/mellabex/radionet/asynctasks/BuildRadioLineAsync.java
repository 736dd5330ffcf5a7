/*
 * Builds one list row for a radio station and appends it to a container. doInBackground inflates
 * radio_listitem and fills in the logo, location, genre, one note icon per stream link, the name,
 * and listeners that depend on whether the station is a folder. onPostExecute removes the task
 * from UIUtils.BuildSiteLineFAsyncs or BuildSiteLineAsyncs, stripes the row by the parent's
 * current child count, adds it, and makes favorites rows draggable. FinishListener fires when the
 * matching list becomes empty.
 */
package com.mellabex.radionet.asynctasks;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellabex.radionet.R;
import com.mellabex.radionet.classes.RadioStation;
import com.mellabex.radionet.classes.StationsList;
import com.mellabex.radionet.classes.UIColors;
import com.mellabex.radionet.classes.UIUtils;
import com.mellabex.radionet.controls.DragLinearLayout;

import java.lang.ref.WeakReference;

public class BuildRadioLineAsync extends AsyncTask<Void, String, LinearLayout> {

    private final WeakReference<ViewGroup> parentRef;
    private final RadioStation m_RadioStation;
    private final View.OnClickListener MultiListener;
    private final View.OnClickListener FinishListener;
    private final boolean m_FavorList;
    private final LayoutInflater m_inflater;

    public BuildRadioLineAsync(LayoutInflater pinflater, RadioStation pRadioStation, ViewGroup parent, boolean pFavorList, View.OnClickListener pMultiListener, View.OnClickListener pFinishListener) {
        parentRef = new WeakReference<ViewGroup>(parent);
        m_inflater = pinflater;
        m_RadioStation = pRadioStation;
        m_FavorList = pFavorList;
        MultiListener = pMultiListener;
        FinishListener = pFinishListener;
    }

    @Override
    protected LinearLayout doInBackground(Void... params) {
        // A null station gives no row. onPostExecute still removes the task from its list.
        if (m_RadioStation == null) return null;
        Context context = m_inflater.getContext();
        // Inflated with the parent for layout params only; the row is attached in onPostExecute.
        LinearLayout convertView = (LinearLayout) m_inflater.inflate(R.layout.radio_listitem, parentRef.get(), false);
        ImageView IVListItemSelected = convertView.findViewById(R.id.IVListItemSelected);

        convertView.setTag(m_RadioStation);

        //region //Subtasks
        {
            ImageView IVListItemLogo = convertView.findViewById(R.id.IVListItemLogo);
            // The logo view is looked up with a null check, and the logo is set only when it is
            // found.
            if (IVListItemLogo != null) {
                m_RadioStation.setLogo(IVListItemLogo, false);
            }
        }

        if (m_FavorList) {
            // Favorites rows drop the layout's padding.
            convertView.setPadding(0, 0, 0, 0);
        }

        {
            TextView TVListItemLocation = convertView.findViewById(R.id.TVListItemLocation);
            TVListItemLocation.setText(m_RadioStation.getLocation(context, false));
        }

        {
            TextView TVListItemStyle = convertView.findViewById(R.id.TVListItemStyle);
            TVListItemStyle.setText(m_RadioStation.getGenreName(context));
        }

        // One note icon per stream link when the station has several bitrates
        LinearLayout line = convertView.findViewById(R.id.LLBitrates);
        // Note icons appear only when there are two or more links. For example, 3 links give 3
        // full-height icons, each UIUtils.getDPI(context, 15) wide; one link gives none.
        if (m_RadioStation.Links.size() > 1) {
            for (int i = 0; i < m_RadioStation.Links.size(); i++) {
                ImageView note = new ImageView(context);
                UIColors.setNoteImageResource(context, note);
                line.addView(note);
                // The icon's layout params exist only after addView, so the size is set after
                // adding it.
                note.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
                note.getLayoutParams().width = UIUtils.getDPI(context, 15);
            }
        }

        TextView TVListItemName = convertView.findViewById(R.id.TVListItemName);

        // Folder rows show a non-clickable "more" icon and open through MultiListener. Their genre
        // text turns italic and is replaced by a channel-kind label for ParentID 1 or 2; other
        // parent ids keep the genre name.
        if (m_RadioStation.IsFolder()) {
            IVListItemSelected.setImageResource(android.R.drawable.ic_menu_more);
            IVListItemSelected.setClickable(false);
            convertView.setOnClickListener(MultiListener);
            TextView TVListItemStyle = convertView.findViewById(R.id.TVListItemStyle);
            TVListItemStyle.setTypeface(TVListItemStyle.getTypeface(), Typeface.ITALIC);
            if (m_RadioStation.ParentID == 1) {
                TVListItemStyle.setText(R.string.TVMultiChannel);
            } else if (m_RadioStation.ParentID == 2) {
                TVListItemStyle.setText(R.string.TVRegionalChannel);
            }
            // The child count is read from the database and stored on the station, then shown in
            // the title together with the name.
            m_RadioStation.ChildCount = StationsList.DB_getRadioFolderCountByID(context, m_RadioStation.ID);
            TVListItemName.setText(context.getString(R.string.TVMultiChannel_Title, m_RadioStation.Name, m_RadioStation.ChildCount));
        } else {
            // Plain stations: the icon toggles the favorite and a row click plays the station. The
            // bookmark image is set only when IsSelected is true; otherwise the layout's own image
            // stays.
            IVListItemSelected.setOnClickListener(UIUtils.SetFavoriteClickListener);
            TVListItemName.setText(m_RadioStation.Name);
            convertView.setOnClickListener(UIUtils.PlayClickListener);
            if (m_RadioStation.IsSelected) {
                IVListItemSelected.setImageResource(UIColors.getBookmarkByStyle(context));
                IVListItemSelected.setScaleType(ScaleType.FIT_START);
            }
        }

        if (m_RadioStation.IsHide) {
            // Hidden stations get their name on an opaque red background.
            TVListItemName.setBackgroundColor(0xFFFF0000);

        }
        //endregion //Subtasks

        return convertView;
    }

    @Override
    protected void onPostExecute(LinearLayout result) {

        if (getStatus().equals(Status.RUNNING)) {
            // For the general list, finishing depends only on its list being empty after removal,
            // even when the result is null. For favorites, the check below runs only after a row
            // is added.
            boolean BAllFinish = false;
            if (m_FavorList) {
                UIUtils.BuildSiteLineFAsyncs.remove(this);
            } else {
                UIUtils.BuildSiteLineAsyncs.remove(this);
                if (UIUtils.BuildSiteLineAsyncs.size() == 0) BAllFinish = true;
            }

            if (result != null) {
                    Context context = m_inflater.getContext();
                    // Stripes follow the child count before this row is added. Favorites: 0
                    // children gives style 2 for the first row. The general list inverts this, so
                    // its first row gets style 1 and the next gets style 2.
                    boolean isOddRow = parentRef.get().getChildCount() % 2 == 0;
                    if (!m_FavorList) isOddRow = !isOddRow;

                    if (isOddRow) {
                        result.setBackgroundResource(UIColors.getSelectorColorByStyle(context, 2));
                    } else {
                        result.setBackgroundResource(UIColors.getSelectorColorByStyle(context, 1));
                    }
                // In favorites mode the parent must be a DragLinearLayout; the whole row serves as
                // its own drag handle.
                parentRef.get().addView(result);
                if (m_FavorList) {
                    ((DragLinearLayout) parentRef.get()).setViewDraggable(result, result);

                    BAllFinish = UIUtils.BuildSiteLineFAsyncs.size() == 0;
                }

            }

            // FinishListener receives a null view, signalling that every queued row for this list
            // has been processed.
            if (BAllFinish) {
                if (FinishListener != null) {
                    FinishListener.onClick(null);
                }
            }
        }
        super.onPostExecute(result);
    }
}
