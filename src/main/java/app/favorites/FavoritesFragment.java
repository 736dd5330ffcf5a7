/*
 * Shows the favorite stations either as rows in a drag-reorderable list or as grid cells, or, when
 * the spinner picks local files, one row per file in the music directory. onCreateView must run
 * first because it sets rootView and the shared inflater and nulls listContainer. onStart then
 * calls setupViews, which wires the app bar, spinner, scroll view and drag container and calls
 * refreshList to rebuild the content. Later favorite changes arrive through updateFavorite, which
 * adds or removes one cell or falls back to a full rebuild. Station logos load lazily: clicks,
 * scroll stops and loadData post an IconRefresher on a shared static handler, and it fills logos
 * only for children visible inside the scroll view.
 */
package app.favorites;

import app.config.AppHelper;
import app.config.AppSettings;
import app.config.PlayerUi;
import app.config.Station;
import app.config.StationUtils;
import app.config.TabAnimator;
import app.config.ThemeHelper;
import app.config.ToastUtils;
import app.picker.StringListAdapter;
import com.mellabex.radionet.enums.FavoriteTab;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.gridlayout.widget.GridLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.mellabex.radionet.R;
import com.mellabex.radionet.controls.DragLinearLayout;
import com.mellabex.radionet.controls.NestedScrollViewEx;

import java.io.File;
import java.util.ArrayList;

public class FavoritesFragment extends BaseFragment {
    /**
     * One handler is shared by all instances and bound to the looper of the thread that first
     * loads the class, so every refresh runs on that thread.
     */
    private static final Handler handler = new Handler();
    /**
     * Swapping the backgrounds of the two exchanged views leaves each background at its position,
     * so the alternating shading stays tied to the slot rather than moving with the dragged row.
     */
    private static final DragLinearLayout.ViewSwapListener swapListener =  (view, startPosition, targetView, targetPosition) -> swapBackgrounds(view, startPosition, targetView, targetPosition);
    /**
     * Static, so the chosen mode outlives the view; setupViews uses it to restore the spinner
     * selection, and the spinner sets it to true for position 1.
     */
    private static boolean showLocalFiles = false;
    /**
     * Replaced in each onCreateView; refreshList takes its context for sizes, colors and settings,
     * and every row and cell is inflated through it.
     */
    private static LayoutInflater layoutInflater;
    private View rootView;
    private DragLinearLayout listContainer;
    private GridLayout gridLayout;
    private NestedScrollViewEx scrollView;
    private AppBarLayout appBar;
    private ImageView actionButton;
    /**
     * Replaced by refreshList with one bound to the current grid; the listeners read this field
     * when they fire, so they always post the newest instance.
     */
    private IconRefresher refresher;
    private final View.OnClickListener stationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any station click reloads the visible logos; when AppHelper.adLayout is shown, the
            // Station in its tag and an empty string are passed to PlayerUi.updateRowsIn with the
            // list container.
            scheduleRefresh(refresher);
            if (AppHelper.adLayout.getVisibility() == View.VISIBLE) {
                Station station = (Station) AppHelper.adLayout.getTag();
                PlayerUi.updateRowsIn(listContainer, station, "");
            }
        }
    };
    private final NestedScrollViewEx.ScrollStoppedListener scrollStoppedListener = new NestedScrollViewEx.ScrollStoppedListener() {
        @Override
        public void onScrollStopped() {
            // Fires after a fling or drag settles, so logos load for the rows that have just
            // scrolled into view.
            scheduleRefresh(refresher);
        }
    };
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // On finger lift (ACTION_UP) the scroll view starts watching for the scroll to stop.
            // Returning false leaves normal scrolling intact.
            v.performClick();
            if (event.getAction() == MotionEvent.ACTION_UP) {
                scrollView.startScrollCheck();
            }
            return false;
        }
    };
    private final View.OnClickListener tabClickListener = TabAnimator::spinIcon;
    /**
     * Used by updateTitle so that clicks on the done button do nothing.
     */
    private final View.OnClickListener emptyClickListener = v -> {};

    static boolean isShowingLocalFiles() {
        return showLocalFiles;
    }

    static void setShowingLocalFiles(boolean show) {
        showLocalFiles = show;
    }

    // Replaces any pending refresh with a single new one
    private static void scheduleRefresh(IconRefresher refresher) {
        // removeCallbacks only matches this exact instance, so a run still pending for a refresher
        // from an earlier refreshList is not dropped.
        handler.removeCallbacks(refresher);
        handler.post(refresher);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Column count and cell size are read from the context in refreshList, so a rotation or
        // size change needs a full rebuild.
        refreshList();
    }

    private void setTitleText(Activity act, String title) {
    }

    @Override
    public void initViews () {
        refreshList();
    }

    @Override
    public void onStart() {
                super.onStart();
                // On a restart, setupViews returns at once unless the view is new or
                // AppHelper.favoritesTabNeedsSetup has been set.
                setupViews();
    }

    @Override
    protected void loadData() {
        // The list loop counts down to index 1, so the list's child 0 is never reset. The grid is
        // only reset when the list has children.
        if (listContainer.getChildCount() > 0) {
            int i;
            for (i = listContainer.getChildCount() - 1; i > 0; i--) {
                View v = listContainer.getChildAt(i);
                if (v.getTag() != null) {
                    ImageView icon = v.findViewById(R.id.image_logo);
                    if (icon != null) {
                        // Tagged rows and cells go back to the default logo, and their icon tag is
                        // cleared.
                        icon.setImageResource(R.drawable.ic_logo);
                        icon.setTag(null);
                    }
                }
            }

            for (i = gridLayout.getChildCount() - 1; i >= 0; i--) {
                View v = gridLayout.getChildAt(i);
                if (v.getTag() != null) {
                    ImageView button = v.findViewById(R.id.image_cell_logo);
                    if (button != null) {
                        button.setImageResource(R.drawable.ic_logo);
                        button.setTag(null);
                    }
                }
            }
            // The posted refresh then reloads logos, but only for the children that are visible.
            scheduleRefresh(refresher);
        }
    }

    @Override
    public void updateFavorite (final int stationId, boolean favorite) {
        // dispose new loaded rows with station info into correct container
        if (favorite) {
            // The empty hint is looked up inside listContainer and is hidden because a favorite
            // was just added.
            listContainer.findViewById(R.id.empty).setVisibility(View.GONE);
            if (AppSettings.isFListAsGrid(getContext())) {
                // The grid may hold filler cells. With 4 columns and a count of 5, the new cell is
                // simply appended; with a count of 3 or 4, the grid is rebuilt so that the fillers
                // are recomputed.
                if(AppHelper.getColumnCount(getContext()) < StationUtils.getFavoriteCount(getContext()))
                    PlayerUi.loadItem(layoutInflater, StationUtils.getStation(gridLayout.getContext(), stationId), gridLayout, true, true, null, stationClickListener);
                else refreshList ();
            } else
                PlayerUi.loadItem(layoutInflater, StationUtils.getStation(listContainer.getContext(), stationId), listContainer, true, false, null, stationClickListener);
        } else {
            // In grid mode the first cell whose tagged Station has this id is handled and the loop
            // breaks. If there are more columns than favorites, the grid is rebuilt to add fillers
            // (4 columns, count 3 gives one filler); otherwise only that cell is removed.
            if(AppSettings.isFListAsGrid(getContext())) {
                for (int i = 0; i < gridLayout.getChildCount(); i++) {
                    View v = gridLayout.getChildAt(i);
                    if (v.getTag() != null) {
                        Object stationObj = v.getTag();
                        if (stationObj instanceof Station) {
                            Station station = (Station) stationObj;
                            if (station != null) {
                                if (station.stationId == stationId) {
                                    if(AppHelper.getColumnCount(getContext()) > StationUtils.getFavoriteCount(getContext())) {
                                        refreshList ();
                                    } else gridLayout.removeView(v);
                                    break;
                                }
                            }
                        }
                    }
                }
            } else if (TabAnimator.updateTabVisibility(stationId, false, FavoriteTab.FavoritesTabGrid, gridLayout))
                refreshList ();
            // Whichever mode is active, the list container is then passed to
            // TabAnimator.updateTabVisibility for this station id, after the list-mode grid call
            // whose true result triggers a rebuild.
            TabAnimator.updateTabVisibility(stationId, false, FavoriteTab.FavoritesTabList, listContainer);
        }
    }

    public void setupViews() {
               // Full setup runs only for a new view (listContainer is nulled in onCreateView) or
               // when favoritesTabNeedsSetup asks for it. Clearing the flag makes the next call
               // return early.
               if (listContainer != null && !AppHelper.favoritesTabNeedsSetup)
                return;
               AppHelper.favoritesTabNeedsSetup = false;

               appBar = this.rootView.findViewById(R.id.categoryLayout);
               // The app bar gets the theme color from ThemeHelper for level 3 with alpha level
               // 10.
               appBar.setBackgroundColor(ThemeHelper.getColorWithAlphaLevel(getActivity(), 3, 10));

                StringListAdapter dropdownadapter = new StringListAdapter(getActivity());
                Spinner spinner = rootView.findViewById(R.id.list_kind);
                spinner.setAdapter(dropdownadapter);
                spinner.setSelection(showLocalFiles ? 1 : 0);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View v, int position, long arg3) {
                        // Choosing files without write permission sets the mode back to stations
                        // and asks for the permission with request code 50. It returns before the
                        // adapter position is stored, and the list is not rebuilt.
                        if ((position == 1) && (ContextCompat.checkSelfPermission(v.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                            setShowingLocalFiles(false);
                            if(getActivity() != null) ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 50);
                            return;
                        }
                        // The list is rebuilt only when the selection differs from the current
                        // mode. The spinner reports its initial selection after setSelection
                        // above, and because that matches the flag, no second rebuild happens.
                        if (((position == 0) && isShowingLocalFiles())
                                || ((position == 1) && (!isShowingLocalFiles()))) {
                            setShowingLocalFiles(position > 0);
                            refreshList ();
                        }
                        // The adapter keeps the chosen position; this runs on every selection that
                        // passes the permission check.
                        dropdownadapter.selectedPosition = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

                scrollView = rootView.findViewById(R.id.scroll);
               CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) scrollView.getLayoutParams();
                // ScrollingViewBehavior lays the scroll view out below the AppBarLayout and moves
                // it with the bar's offset; requestLayout applies the new parameters.
                layoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
                scrollView.requestLayout();
                scrollView.setBackgroundColor(ThemeHelper.getColor(layoutInflater.getContext(), 2));

                listContainer = rootView.findViewById(R.id.drag_layout);
                listContainer.setContainerScrollView(scrollView);
                listContainer.setOnViewSwapListener(swapListener);

                // Flips between grid and list and rebuilds.
                rootView.findViewById(R.id.enable).setOnClickListener(v -> FavoritesFragment.this.toggleLayoutMode(v));

        ImageView action = rootView.findViewById(R.id.home);
        action.setOnClickListener(tabClickListener);

               // The fragment itself receives the app bar offset changes.
               appBar.addOnOffsetChangedListener(this);
                refreshList ();
    }

    /**
     * Starts an animated collapse and returns true when the inherited appBarExpanded is set;
     * otherwise it returns false and does nothing.
     */
    public boolean collapseIfExpanded() {
        if (appBarExpanded) {
            appBar.setExpanded(false, true);
            return true;
        }
        return false;
    }

    private void toggleLayoutMode (View v) {
        // The mode is stored through AppSettings, so refreshList and updateFavorite read the new
        // value.
        boolean asGrid = AppSettings.isFListAsGrid(v.getContext());
        AppSettings.setFListAsGrid(v.getContext(), !asGrid);

        refreshList ();
    }

    private static void swapBackgrounds(final View view1, int startPosition, View view2, int endPosition) {
        Drawable background = view1.getBackground();
        view1.setBackground(view2.getBackground());
        view2.setBackground(background);
    }

    public void refreshList() {
        final Context context = layoutInflater.getContext();

        // The column width is converted from dp to pixels and stored in PlayerUi.gridCellSize
        // before any cell is loaded below.
        PlayerUi.gridCellSize = PlayerUi.dpToPx (context, PlayerUi.getColumnWidth(context));

        gridLayout = rootView.findViewById(R.id.Glist);
        // The grid is emptied on each rebuild, but the column count and default margins are set
        // only in grid mode.
        gridLayout.removeAllViews();
        if(AppSettings.isFListAsGrid(context)) {
            gridLayout.setColumnCount(AppHelper.getColumnCount(getActivity()));
            gridLayout.setUseDefaultMargins(true);
        }
        gridLayout.setScrollbarFadingEnabled(true);
        gridLayout.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        gridLayout.setRowOrderPreserved(false);
        gridLayout.setColumnOrderPreserved(false);
        // Created before any cell is loaded, so refreshes posted by the new cells use this grid.
        refresher = new IconRefresher(gridLayout);
        // The grid stays hidden unless grid mode has at least one favorite, and IconRefresher
        // relies on this visibility to choose between the grid and the list.
        gridLayout.setVisibility(GridLayout.GONE);

        ImageView actionButton = rootView.findViewById(R.id.enable);
        ThemeHelper.setStateIcon(context, actionButton, true);

        actionButton = rootView.findViewById(R.id.home);
        ThemeHelper.setHomeIcon(context, actionButton);

        actionButton = rootView.findViewById(R.id.done);
        ThemeHelper.setIconResource(context, actionButton, R.drawable.empty_comment);

        int i;
        // Only tagged children, which are station rows and file rows, are removed; untagged ones
        // such as the empty hint stay. Walking backwards keeps the indices not yet visited valid
        // after each removal.
        for (i = listContainer.getChildCount() -1 ; i >= 0 ; i--) {
            if (listContainer.getChildAt(i).getTag() != null) {
                ((ViewGroup) listContainer.getChildAt(i).getParent()).removeView(listContainer.getChildAt(i));
            }
        }

        // The touch and scroll-stop listeners are attached only when there are favorites or more
        // than two children; this method never detaches them.
        if (StationUtils.getFavoriteCount(context) > 0 || (listContainer.getChildCount() >  2)) {
            scrollView.setOnTouchListener(touchListener);
            scrollView.setOnScrollStoppedListener(scrollStoppedListener);
        }

        // While files are shown, the grid/list toggle is disabled.
        rootView.findViewById(R.id.enable).setEnabled(!showLocalFiles);

        TextView hint = listContainer.findViewById(R.id.empty);
        hint.setText(showLocalFiles ? R.string.download_hint : R.string.empty_fav_hint);

        if(showLocalFiles) {
            File dirToZip = new File(AppHelper.getMusicDirectory());
            // listFiles returns null when the path is not a readable directory, so nothing is
            // added and the hint logic below decides what shows.
            if (dirToZip.listFiles() != null) {
                File[] filesList = dirToZip.listFiles();
                if (filesList != null) {
                    for (i = 0; i < filesList.length; i++) {
                        LinearLayout fileLayout = (LinearLayout) layoutInflater.inflate(R.layout.category_row, listContainer, false);
                        // Shading alternates with the current child count. With the two children
                        // left after clearing, the first file gets background level 2 and the next
                        // gets level 1.
                        if(listContainer.getChildCount()%2 ==0)
                            fileLayout.setBackgroundResource(ThemeHelper.getButtonBackgroundId(context, 2));
                        else fileLayout.setBackgroundResource(ThemeHelper.getButtonBackgroundId(context, 1));

                        TextView text = fileLayout.findViewById( R.id.primary_text );
                        text.setText( filesList[i].getName() );

                        // Sizes use integer division: 5,000,000 bytes gives 4882 Kb, which is 1024
                        // or more, so it shows as 4 Mb. Files under 1024 bytes show 0 Kb.
                        long fileSize = filesList[i].length() / 1024;
                        String fileSizeTxt = String.valueOf(fileSize) + " Kb";
                        if(fileSize >= 1024)
                            fileSizeTxt = String.valueOf(fileSize / 1024) + " Mb";

                        text = fileLayout.findViewById( R.id.secondary_text );
                        text.setText( fileSizeTxt );

                        ImageView start = fileLayout.findViewById(R.id.category_icon);
                        ThemeHelper.setSettingsIcon(context, start);

                        // The empty-string tag marks the row for removal on the next rebuild.
                        // Because it is not a Station, IconRefresher skips the row.
                        fileLayout.setTag( "" );
                        listContainer.addView(fileLayout);

                        // The dialog works on this array, captured at the time of the rebuild, and
                        // on this index into it.
                        final int fileIndex = i;
                        fileLayout.setOnClickListener(v -> showFileActions(context, filesList, fileIndex, v));
                    }
                }
            }

            // A count of 2 means no file row was added, so the download hint shows.
            if (listContainer.getChildCount() == 2)
                hint.setVisibility(View.VISIBLE);
            else hint.setVisibility(View.GONE);
        } else {
            ArrayList<Station> stationsList = StationUtils.getFavoriteStations(context);

            if(stationsList.size() == 0)
                hint.setVisibility(View.VISIBLE);
            else hint.setVisibility(View.GONE);

            if (AppSettings.isFListAsGrid(context)) {
                int count = stationsList.size();
                // Grid mode shows the grid only when there is at least one favorite; with none,
                // only the hint remains.
                if (count > 0) {
                    gridLayout.setVisibility(GridLayout.VISIBLE);
                    for (Station item : stationsList)
                        PlayerUi.loadItem(layoutInflater, item, gridLayout, true, true, null, stationClickListener);

                    // Short rows are padded with empty cells that have no station and no listener.
                    // With 4 columns and 1 favorite, 3 fillers are added.
                    if(count < AppHelper.getColumnCount(context)) {
                        count = AppHelper.getColumnCount(context) - count;
                        for (i = 0; i < count; i++)
                            PlayerUi.loadItem(layoutInflater, null, gridLayout, true, true, null, null);
                    }
                }
            }
            else for (Station item : stationsList) PlayerUi.loadItem(layoutInflater, item, listContainer, true, false, null, stationClickListener);
        }
    }

    public void updateTitle() {
        // The title comes from a numeric resource id, and the done button found in onCreateView
        // gets the no-op listener.
        setTitleText(getActivity(), getString(2131820759));
        actionButton.setOnClickListener(emptyClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The locale is applied before inflating, so the layout's strings use it.
        AppHelper.applyLocale(getActivity());
        layoutInflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
        // Clearing this makes the next setupViews do a full setup for the new view.
        listContainer = null;
        actionButton = rootView.findViewById(R.id.done);
        return rootView;
    }

    private void showFileActions(Context context, File[] filesList, int i, View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Option 0 opens the file and option 1 deletes it; any other index does nothing.
        builder.setItems(context.getResources().getStringArray(R.array.file_list_options), (dialog, which) -> {
            if (which == 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", filesList[i]);
                else uri = Uri.fromFile(filesList[i]);

                // The read grant lets the chosen app open the content URI. The chooser lists apps
                // for this type.
                intent.setDataAndType(uri, "audio/mp3");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getString(R.string.open_by)));
            } else if (which == 1) {
                // A toast appears only when the delete succeeds, but the view is rebuilt either
                // way.
                boolean deleted = filesList[i].delete();
                if (deleted) ToastUtils.showToastRes(context, R.string.delete_done);
                // Setting the flag makes setupViews run in full instead of returning early, and
                // its refreshList lists the directory again.
                AppHelper.favoritesTabNeedsSetup = true;
                setupViews();
            }
        });
        builder.show();
    }

    /**
     * Loads logos only for children currently visible inside scrollView, either from the grid it
     * was built with or from listContainer when the grid is hidden.
     */
    private class IconRefresher implements Runnable {
        private final GridLayout grid;

        private IconRefresher(GridLayout grid) {
            this.grid = grid;
        }

        @Override
        public void run() {
            int i;
            // A visible grid means grid mode with favorites. Otherwise list rows are refreshed,
            // unless files are shown, because their rows carry no Station.
            if(grid.getVisibility() == View.VISIBLE) {
                for (i = 0; i < grid.getChildCount(); i++) {
                    View v = grid.getChildAt(i);

                    // Off-screen children are skipped and get their logos on a later refresh, such
                    // as the one after a scroll stops.
                    if(PlayerUi.isVisibleInside(v, scrollView)) {
                        if (v.getTag() != null) {
                            Object stationObj = v.getTag();
                            if (stationObj instanceof Station) {
                                Station station = (Station) stationObj;
                                if (station != null) {
                                    ImageView icon = v.findViewById(R.id.image_logo);
                                    TextView label = v.findViewById(R.id.text_cell_name);
                                    // Cells may hold either logo view, and the name label is
                                    // passed to loadLogo with it.
                                    if (icon == null) icon = v.findViewById(R.id.image_cell_logo);
                                    if (icon != null)
                                        station.loadLogo(icon, false, label);
                                }
                            }
                        }
                    }
                }
            } else if (!isShowingLocalFiles ()) {
                // List rows go through showLogo, which takes no label.
                for (i = 0; i < listContainer.getChildCount(); i++) {
                    View v = listContainer.getChildAt(i);

                    if(PlayerUi.isVisibleInside(v, scrollView)) {
                        if (v.getTag() != null) {
                            Object stationObj = v.getTag();
                            if (stationObj instanceof Station) {
                                Station station = (Station) stationObj;
                                if (station != null) {
                                    ImageView icon = v.findViewById(R.id.image_logo);
                                    if (icon == null) icon = v.findViewById(R.id.image_cell_logo);
                                    if (icon != null)
                                        station.showLogo(icon, false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
