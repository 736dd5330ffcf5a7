/*
 * Shows a country's radio stations as a list or grid, narrowed by country, category, genre,
 * provider, type, search text or an opened parent station, and rebuilds it whenever that filter
 * state changes. All filter state, the inflater, the root view and the queue of not-yet-shown
 * stations live in static fields, so every static method works on the view from the latest
 * onCreateView and must not run before it. populateList builds the queue and inflates the first
 * page through addStationViews; scrollChangedListener appends further pages at the bottom, and
 * iconRefreshTask loads logos only for rows on screen. setupViews must run after onCreateView to
 * wire the spinner, filter labels, search box and swipe refresh. A swipe refresh runs UpdateTask,
 * whose result reaches onLoadFinished, which forces a full rebuild.
 */
package app.favorites;

import app.picker.DropDownIconAdapter;

import app.async.UpdateTask;

import app.config.AppHelper;
import app.config.AppSettings;
import app.config.CountryIndex;
import app.config.GroupRegistry;
import app.config.PlayerUi;
import app.config.Station;
import app.config.StationCatalog;
import app.config.StationEntry;
import app.config.StationGroup;
import app.config.StationList;
import app.config.StationUtils;
import app.config.ThemeHelper;
import app.config.ToastUtils;
import app.config.TabAnimator;
import app.config.CatalogItem;

import com.mellabex.radionet.enums.FavoriteTab;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.gridlayout.widget.GridLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.mellabex.radionet.R;
import com.mellabex.radionet.controls.NestedScrollViewEx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class GeneralTabListFragment extends BaseFragment {

    /**
     * Filter selections shared by every instance; -1 means the filter is off. Each one is part of
     * the key built in populateList, so changing any of them and then calling populateList
     * rebuilds the list.
     */
    private static int selectedCategory = -1;
    private static int selectedGenre = -1;
    private static int selectedProvider = -1;
    private static int selectedType = -1;
    private static int selectedRegion = -1;
    /**
     * Station id to scroll back to once the list is rebuilt. It is set when a parent station is
     * opened or left, and stationClickListener clears it once the matching view is found.
     */
    private static int focusedStationId = -1;
    private static int scrollPosition = 0;
    /**
     * Current search text; populateList trims it and treats an empty string as no search.
     */
    private static String searchQuery = "";
    /**
     * Key of the last build. Setting it to "" forces the next populateList to rebuild, because a
     * built key always ends with "true" or "false" and so is never empty.
     */
    private static String lastQueryKey = "";
    /**
     * Set in onCreateView and read by every static method, so none of them may run before the view
     * is created.
     */
    private static LayoutInflater inflater;
    private static View rootView;
    private static boolean useGridLayout;
    /**
     * Stations matched by the last build that are not yet inflated. addStationViews takes one page
     * from the front and keeps the rest here; an empty list means everything is on screen.
     */
    private static ArrayList stationList;
    /**
     * Observer that scrollChangedListener is registered on. setupViews sets it to null so the next
     * touch registers the listener again on the current observer.
     */
    private static ViewTreeObserver scrollObserver;
    /**
     * Resets the paging guard so the next bottom reached can append again, queues a logo refresh,
     * and scrolls back to a pending focused station.
     */
    private static final View.OnClickListener stationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadingMore = false;
            requestIconRefresh();

            // When the ad layout is shown, its tag holds a station, and the rows in list_layout
            // are updated for it with an empty text argument.
            if (AppHelper.adLayout.getVisibility() == View.VISIBLE) {
                Station station = ((Station) AppHelper.adLayout.getTag());
                PlayerUi.updateRowsIn(rootView.findViewById(R.id.list_layout), station, "");
            }

            PlayerUi.logInfo("FinishBuildListListener.ExSelectedParentID", String.valueOf(focusedStationId));

            // Scrolls only when a focused id is pending and no parent station is open, which is
            // the state handleBackPressed leaves after closing one. If the row is not inflated
            // yet, because it sits in a later page, the view scrolls to the bottom and the id
            // stays set so a later call can try again.
            if (focusedStationId > 0 && selectedRegion == -1) {
                View viewFolder = findFocusedStationView();
                PlayerUi.logInfo("FinishBuildListListener.ViewFolder is null = ", String.valueOf(viewFolder == null));
                NestedScrollViewEx scrollView = rootView.findViewById(R.id.list_scrollview);
                if (viewFolder == null) {
                    // Posting defers the scroll until the scroll view has handled its pending
                    // layout, so it uses measured positions.
                    scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
                } else {
                    // Clearing the id once its row is found stops later calls from jumping back to
                    // it.
                    scrollView.post(() -> scrollView.scrollTo(0, viewFolder.getTop()));
                    focusedStationId = -1;
                    scrollPosition = 0;
                }
            }
        }
    };
    /**
     * Opens the tapped station as a parent: the rebuild keeps only stations whose type equals its
     * id. The id is also stored as the focus, so that after going back the list scrolls to this
     * row.
     */
    private static final View.OnClickListener stationTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            selectedRegion = ((Station) view.getTag()).stationId;
            focusedStationId = selectedRegion;
            requestReload();
        }
    };
    /**
     * Handler bound to the looper of the thread that initialises the class; iconRefreshTask runs
     * on it.
     */
    private static final Handler iconHandler = new Handler();
    // Loads the logos of the station rows that are currently visible in the scroll view.
    private static final Runnable iconRefreshTask = new Runnable() {
        @Override
        public void run() {
            ViewGroup containerView;

            // The container follows the current layout mode, because only one of the two holds
            // station views in each mode.
            if (useGridLayout) {
                containerView = rootView.findViewById(R.id.grid_layout);
            } else {
                containerView = rootView.findViewById(R.id.list_layout);
            }

            if (containerView != null) {
                for (int i = 0; i < containerView.getChildCount(); i++) {
                    View view = containerView.getChildAt(i);

                    // Only rows inside the scroll view's visible area load their logo; rows
                    // further down load later, when scrollStoppedListener queues another run after
                    // scrolling ends.
                    if (PlayerUi.isVisibleInside(view, rootView.findViewById(R.id.list_scrollview))) {
                        if (view.getTag() != null) {
                            Object tag = view.getTag();

                            // Children without a Station tag, such as the empty-state text, are
                            // skipped.
                            if (tag instanceof Station) {
                                Station station = (Station) tag;
                                if (station != null) {
                                    ImageView imageView = view.findViewById(R.id.image_logo);
                                    TextView textView = view.findViewById(R.id.text_cell_name);

                                    // List rows hold their logo in R.id.image_logo, grid cells in
                                    // R.id.image_cell_logo.
                                    if (imageView == null) {
                                        imageView = view.findViewById(R.id.image_cell_logo);
                                    }

                                    if (imageView != null) {
                                        station.loadLogo(imageView, false, textView);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };
    /**
     * Returns false, so the scroll view still handles the touch itself. On the first touch after
     * setup it registers the paging listener, and on finger up it starts the scroll view's stop
     * check, which leads to scrollStoppedListener.
     */
    private static final View.OnTouchListener scrollTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            view.performClick();

            NestedScrollViewEx scrollView = rootView.findViewById(R.id.list_scrollview);

            // The observer may have died since it was taken, so re-register on a fresh one (a dead
            // observer can't be touched; its listeners went on to the live one).
            if (scrollObserver == null) {
                // First touch after setupViews cleared the field: register the paging listener.
                scrollObserver = scrollView.getViewTreeObserver();
                scrollObserver.addOnScrollChangedListener(scrollChangedListener);
            } else if (!scrollObserver.isAlive()) {
                scrollObserver = scrollView.getViewTreeObserver();
                scrollObserver.removeOnScrollChangedListener(scrollChangedListener);
                scrollObserver.addOnScrollChangedListener(scrollChangedListener);
            }

            // Starting the check only on ACTION_UP keeps it from restarting on every move event.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                scrollView.startScrollCheck();
            }

            return false;
        }
    };
    /**
     * Once scrolling stops, queues a logo refresh for the rows that are now visible.
     */
    private static final NestedScrollViewEx.ScrollStoppedListener scrollStoppedListener = () -> scheduleIconRefresh();
    /**
     * Installed on the refresh layout only while the list is empty. Returning true marks the touch
     * as consumed, so the refresh layout's own onTouchEvent is not called.
     */
    private static final View.OnTouchListener swipeTouchListener = (view1, motionEvent) -> {
        view1.performClick();
        return true;
    };
    /**
     * Guard that stops a page from being appended more than once. It is set before appending and
     * cleared only in stationClickListener.
     */
    private static boolean loadingMore = false;
    // Appends the next page of stations once the scroll view reaches its bottom.
    static final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = new ViewTreeObserver
            .OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            // Nothing is left to append once stationList is empty.
            if (stationList.size() > 0 && !loadingMore) {
                LinearLayout listLayout = rootView.findViewById(R.id.list_layout);
                GridLayout gridLayout = rootView.findViewById(R.id.grid_layout);
                NestedScrollViewEx scrollView = rootView.findViewById(R.id.list_scrollview);

                // populateList keeps the first two children of list_layout, so more than two means
                // at least one station row exists; the grid holds only built cells.
                if (gridLayout.getChildCount() > 0 || listLayout.getChildCount() > 2) {
                    // diff is the distance from the bottom of the scroll view's last child to the
                    // bottom of the viewport. With a child bottom of 3000, a height of 1200 and
                    // scrollY 1800, diff is 0 and the next page is appended; any other value
                    // appends nothing.
                    View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
                    int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

                    if (diff == 0) {
                        loadingMore = true;
                        appendStations(listLayout, gridLayout);
                    }
                }
            }
        }
    };
    /**
     * Set by setupViews just before the saved country is selected, so that the selection callback
     * keeps the filters. The callback clears it again.
     */
    private boolean ignoreSpinnerSelection = false;
    View.OnClickListener layoutToggleListener = (view) -> toggleLayoutMode(view);
    View.OnClickListener providerMenuListener = (view) -> showProviderMenu(view);
    View.OnClickListener typeMenuListener = (view) -> showTypeMenu(view);
    View.OnClickListener genreMenuListener = (view) -> showGenreMenu(view);
    View.OnClickListener categoryMenuListener = (view) -> showCategoryMenu(view);
    /**
     * Stores the chosen country in AppHelper and the settings, clears the filters unless this is
     * the restore after setup, closes an open search, and reloads. The country is part of the
     * build key, so a new country always rebuilds.
     */
    AdapterView.OnItemSelectedListener spinnerSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            AppHelper.selectedCountryId = CountryIndex.getIdByPosition(inflater.getContext(), position);
            AppSettings.setCountry(inflater.getContext(), AppHelper.selectedCountryId);

            // The first selection after setup only restores the saved country and keeps the filters.
            if (!ignoreSpinnerSelection) {
                selectedCategory = -1;
                selectedGenre = -1;
                selectedProvider = -1;
                selectedRegion = -1;
                selectedType = -1;
                searchQuery = "";
            }

            ignoreSpinnerSelection = false;

            SearchView searchView = rootView.findViewById(R.id.playlist_grid_item_tb_text);

            // An open search is closed and its labels restored, because the filter state it
            // belonged to has just been reset.
            if (!searchView.isIconified()) {
                searchView.setQuery(searchQuery, false);
                searchView.setIconified(true);
                resetSearchView();
            }

            requestReload();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Package-level entry points used by the listeners; each only forwards to its private
     * counterpart.
     */
    static void appendStations(LinearLayout listLayout, GridLayout gridLayout) {
        addStationViews(listLayout, gridLayout);
    }

    static void resetSearchView() {
        resetFilterLabels();
    }

    static View findFocusedStationView() {
        return findFocusedView();
    }

    static void requestReload() {
        populateList();
    }

    static void requestIconRefresh() {
        scheduleIconRefresh();
    }

    // Adds the next page of stations to the layout and keeps the rest for later.
    private static void addStationViews(LinearLayout listLayout, GridLayout gridLayout) {
        int columns = AppHelper.getColumnCount(inflater.getContext());
        int minSize = columns * 10;

        if (!useGridLayout) {
            int count = minSize;
            // Walks the whole list but inflates only the first minSize entries.
            for (Iterator iterator = GeneralTabListFragment.stationList.iterator(); iterator.hasNext();) {
                Station station = (Station) iterator.next();
                if (count > 0) {
                    PlayerUi.loadItem(inflater, station, listLayout, false, useGridLayout,
                            stationTagClickListener, stationClickListener);
                    count--;
                }
            }
        } else {
            int threshold = columns * 20;
            minSize = threshold;
            int count = threshold;
            for (Iterator iterator = GeneralTabListFragment.stationList.iterator(); iterator.hasNext();) {
                Station station = (Station) iterator.next();
                if (count > 0) {
                    PlayerUi.loadItem(inflater, station, gridLayout, false, useGridLayout,
                            stationTagClickListener, stationClickListener);
                    count--;
                }
            }
        }

        // Keeps only the stations after the page. With 75 stations and a page of 30, 45 are kept;
        // the next append inflates 30 and keeps 15, and the third inflates those 15 and clears the
        // list.
        if (GeneralTabListFragment.stationList.size() <= minSize) {
            GeneralTabListFragment.stationList.clear();
        } else {
            ArrayList arrayList = GeneralTabListFragment.stationList;
            List list = arrayList.subList(minSize, arrayList.size());
            // Copying the subList into a new ArrayList keeps only the tail and drops the reference
            // to the full list.
            GeneralTabListFragment.stationList = new ArrayList<Station>(list);
        }
    }

    /**
     * Undoes hideFilterViews: shows the provider and type labels, enables category, genre and the
     * country spinner, gives the search box weight 4 again and clears the query. It does not
     * rebuild the list.
     */
    private static void resetFilterLabels() {
        TextView typeText = rootView.findViewById(R.id.txtStationType);
        SearchView searchView = rootView.findViewById(R.id.playlist_grid_item_tb_text);
        TextView providerText = rootView.findViewById(R.id.txtProvider);
        TextView categoryText = rootView.findViewById(R.id.txtCategory);
        TextView genreText = rootView.findViewById(R.id.txtGenre);
        Spinner spinner = rootView.findViewById(R.id.player_favorite_spinner);

        providerText.setVisibility(View.VISIBLE);
        typeText.setVisibility(View.VISIBLE);
        categoryText.setEnabled(true);
        genreText.setEnabled(true);
        spinner.setEnabled(true);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchView.getLayoutParams();
        layoutParams.weight = 4.0F;
        searchView.setLayoutParams(layoutParams);

        searchQuery = "";
    }

    /**
     * Searches only the inflated children of the active container, so it returns null when the
     * focused station is absent or not yet paged in.
     */
    private static View findFocusedView() {
        ViewGroup containerView = null;

        if (useGridLayout) {
            containerView = rootView.findViewById(R.id.grid_layout);
        } else {
            containerView = rootView.findViewById(R.id.list_layout);
        }

        if (containerView != null) {
            for (int i = 0; i < containerView.getChildCount(); i++) {
                View view = containerView.getChildAt(i);
                if (view.getTag() != null) {
                    Object tag = view.getTag();

                    if (tag instanceof Station) {
                        Station station = (Station) tag;
                        if (station != null) {
                            if (station.stationId == focusedStationId) {
                                return view;
                            }
                        }
                    }
                }
            }
        }

        return  null;
    }

    /**
     * Builds the list from the current filters. Settings and the build key are read first, and the
     * method returns early when the key is unchanged. Otherwise pending item work and logo loading
     * are cancelled, the old views are removed, stationList is filled from exactly one source, the
     * first page is inflated, the filter labels are updated, and either the empty message or the
     * scroll listeners are installed.
     */
    private static void populateList() {
        useGridLayout = AppSettings.isListAsGrid(inflater.getContext());
        PlayerUi.gridCellSize = PlayerUi.dpToPx(inflater.getContext(), PlayerUi.getColumnWidth(inflater.getContext()));
        searchQuery = searchQuery.trim();

        // Skip the rebuild when nothing that affects the list has changed.
        String keyString = searchQuery + selectedRegion + selectedProvider + selectedGenre + selectedCategory +
                AppHelper.selectedCountryId + selectedType + useGridLayout;

        // Example key with no search, every filter at -1, country 7 and list mode:
        // "-1-1-1-17-1false". The same key as the last build means the views already match, so
        // nothing is redone.
        if (lastQueryKey.equalsIgnoreCase(keyString)) {
            return;
        }

        lastQueryKey = keyString;
        // Pending item loads and the logo queue from the previous build are cancelled before its
        // views are removed.
        PlayerUi.cancelItemTasks();
        cancelIconRefresh();

        stationList = new ArrayList<Station>();

        GridLayout grid = rootView.findViewById(R.id.grid_layout);
        LinearLayout list = rootView.findViewById(R.id.list_layout);

        // The grid is cleared completely, while list_layout keeps its first two children, which
        // scrollChangedListener and loadData expect to stay in place.
        grid.removeAllViews();

        if (list.getChildCount() > 2) {
            list.removeViews(2, list.getChildCount() - 2);
        }

        if (useGridLayout) {
            grid.setColumnCount(AppHelper.getColumnCount(inflater.getContext()));
            grid.setUseDefaultMargins(true);
        }

        grid.setRowOrderPreserved(false);

        RelativeLayout listDrawerLayoutGrid = rootView.findViewById(R.id.list_drawer_layout_grid);

        // When a parent station is open, its name is shown in the header bar above the list.
        // setupViews makes a tap on that bar clear every filter.
        if (selectedRegion != -1) {
            TextView txtTitle = listDrawerLayoutGrid.findViewById(R.id.title);
            txtTitle.setText(StationUtils.getStationName(inflater.getContext(), selectedRegion));

            ImageView imageView = listDrawerLayoutGrid.findViewById(R.id.logo_drawerbtn);
            ThemeHelper.setMenuIcon(inflater.getContext(), imageView);

            int backgroundId = ThemeHelper.getButtonBackgroundId(inflater.getContext(), 1);

            listDrawerLayoutGrid.setBackgroundResource(backgroundId);
            View layoutText = listDrawerLayoutGrid.findViewById(R.id.layoutText);

            backgroundId = ThemeHelper.getButtonBackgroundId(inflater.getContext(), 1);
            layoutText.setBackgroundResource(backgroundId);
            txtTitle = listDrawerLayoutGrid.findViewById(R.id.title);

            backgroundId = ThemeHelper.getButtonBackgroundId(inflater.getContext(), 2);
            txtTitle.setBackgroundResource(backgroundId);
            listDrawerLayoutGrid.setVisibility(View.VISIBLE);
        } else {
            listDrawerLayoutGrid.setVisibility(View.GONE);
        }

        // Picks the source: type 3 uses StationUtils.getRecentStations for the country, type 4
        // uses getLastStations, any search text uses searchStations scoped by selectedRegion, and
        // everything else uses the country's full list filtered below. Types 3 and 4 take
        // precedence over the search text.
        if (selectedType == 3) {
            stationList.addAll(StationUtils.getRecentStations(inflater.getContext(), AppHelper.selectedCountryId));
        } else if (selectedType == 4) {
            stationList.addAll(StationUtils.getLastStations(inflater.getContext()));
        } else if (!searchQuery.equals("")) {
            stationList.addAll(StationUtils.searchStations(inflater.getContext(), selectedRegion, searchQuery));
        } else {
            ArrayList<Station> data = new ArrayList<Station>(StationUtils.getStationsByCountry(inflater.getContext(),
                    AppHelper.selectedCountryId));

            for (Station station : data) {
                if (!searchQuery.equals("")) {
                    if (station.isAlternate()) {
                        continue;
                    }

                    if (selectedRegion != -1 && station.type != selectedRegion)
                        continue;

                    if (station.name.toUpperCase(Locale.getDefault()).contains(searchQuery.toUpperCase(Locale
                            .getDefault())))
                        stationList.add(station);
                } else {
                    // At top level with no filter set, stations whose type is above 2 are dropped.
                    // With any filter set, alternates are dropped and each filter is applied.
                    // Inside a parent station, only stations whose type equals its id are kept.
                    if (selectedRegion == -1) {
                        if (selectedProvider > -1 || selectedGenre > -1 || selectedCategory > -1 ||
                                selectedType > -1) {

                            if (station.isAlternate()) {
                                continue;
                            }

                            if (selectedProvider != -1 && station.styleId != selectedProvider) {
                                continue;
                            }

                            // isInGroup is called even when selectedGenre is -1, so GroupRegistry
                            // decides that case as well.
                            if (!GroupRegistry.isInGroup(inflater.getContext(), selectedGenre, station.cityId)) {
                                continue;
                            }

                            if (selectedCategory != -1 && station.cityId != selectedCategory) {
                                continue;
                            }

                            // A station with groupId -1 passes this check for any genre, leaving
                            // isInGroup to decide it.
                            if (selectedGenre != -1) {
                                if (station.groupId != -1 && station.groupId != selectedGenre) {
                                    continue;
                                }
                            }

                            // Type 1 keeps only FM stations and type 2 only the others. Any other
                            // type value drops the station.
                            if (selectedType != -1) {
                                if (selectedType == 1 && station.isFm) {
                                } else if (selectedType == 2 && !station.isFm) {
                                } else {
                                    continue;
                                }
                            }
                        } else if (station.type > 2) {
                            continue;
                        }
                    } else {
                        if (station.type != selectedRegion) {
                            continue;
                        }

                        if (selectedProvider != -1 && station.styleId != selectedProvider) {
                            continue;
                        }

                        if (!GroupRegistry.isInGroup(inflater.getContext(), selectedGenre, station.cityId)) {
                            continue;
                        }

                        if (selectedCategory != -1 && station.cityId != selectedCategory) {
                            continue;
                        }

                        if (selectedGenre != -1) {
                            if (station.groupId != -1 && station.groupId != selectedGenre) {
                                continue;
                            }
                        }

                        if (selectedType != -1) {
                            if (selectedType == 1 && station.isFm) {
                            } else if (selectedType == 2 && !station.isFm) {
                            } else {
                                continue;
                            }
                        }
                    }

                    stationList.add(station);
                }
            }
        }

        // The match count is taken before addStationViews shrinks stationList to the remainder;
        // the empty state and the grid padding below depend on the full count.
        int size = stationList.size();

        addStationViews(list, grid);

        TextView categoryText = rootView.findViewById(R.id.txtCategory);

        if (selectedCategory == -1) {
            categoryText.setText(R.string.all_categories);
        } else {
            categoryText.setText(StationCatalog.getNameById(inflater.getContext(), selectedCategory));
        }

        TextView genreText = rootView.findViewById(R.id.txtGenre);

        if (selectedGenre == -1) {
            genreText.setText(R.string.all_genres);
        } else {
            genreText.setText(GroupRegistry.getGroupName(inflater.getContext(), selectedGenre));
        }

        TextView providerText = rootView.findViewById(R.id.txtProvider);

        if (selectedProvider == -1) {
            providerText.setText(R.string.all_providers);
        } else {
            providerText.setText(StationList.getNameById(inflater.getContext(), selectedProvider));
        }

        TextView typeText = rootView.findViewById(R.id.txtStationType);

        if (selectedType == -1) {
            typeText.setText(R.string.all_types);
        } else {
            // selectedType indexes station_types directly, the same array showTypeMenu shows with
            // item 0 as its "all" entry.
            typeText.setText(inflater.getContext().getResources().getStringArray(R.array.station_types)
                    [selectedType]);
        }

        NestedScrollViewEx scrollView = rootView.findViewById(R.id.list_scrollview);
        SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.refresh);

        // An empty result shows a message instead of rows and detaches the scroll listeners, so no
        // paging or logo work runs on an empty view.
        if (size == 0) {
            TextView txtEmpty = new TextView(inflater.getContext());
            txtEmpty.setTextSize(20);
            txtEmpty.setText(R.string.empty_list);
            txtEmpty.setGravity(Gravity.CENTER);

            scrollView.setOnTouchListener(null);
            scrollView.setOnScrollStoppedListener(null);
            refreshLayout.setOnTouchListener(swipeTouchListener);

            if (useGridLayout) {
                GridLayout.Spec rowSpecification;
                GridLayout.Spec columnSpecification;

                rowSpecification = GridLayout.spec(GridLayout.UNDEFINED, (float) 1.0);
                columnSpecification = GridLayout.spec(GridLayout.UNDEFINED, (float) 1.0);

                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(rowSpecification,
                        columnSpecification);
                grid.addView(txtEmpty, layoutParams);
            } else {
                // In list mode the message still goes into the grid, which every build clears. Its
                // size is set after addView, because addView gives it default layout params.
                grid.addView(txtEmpty);
                txtEmpty.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                txtEmpty.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            txtEmpty.setPadding(0, PlayerUi.dpToPx(inflater.getContext(), 150),
                    0, 0);
        } else {
            grid.setPadding(0, 0, 0, 0);

            // Listeners are attached again here because an earlier empty build may have removed
            // them.
            scrollView.setOnTouchListener(scrollTouchListener);
            scrollView.setOnScrollStoppedListener(scrollStoppedListener);

            refreshLayout.setOnTouchListener(null);

            // Pad a short first row with empty cells so the grid keeps its column widths.
            if (useGridLayout && (size < AppHelper.getColumnCount(inflater.getContext()))) {
                int colsToFill = AppHelper.getColumnCount(inflater.getContext()) - size;

                for (int i = 0; i < colsToFill; i++) {
                    PlayerUi.loadItem(inflater, null, grid, false, useGridLayout, null, stationClickListener);
                }
            }
        }

        // The scroll bar is hidden when there is nothing to scroll.
        scrollView.setVerticalScrollBarEnabled(size > 0);
    }

    /**
     * Removing the pending task first means at most one refresh is queued however often this is
     * called.
     */
    private static void scheduleIconRefresh() {
        cancelIconRefresh();
        iconHandler.post(iconRefreshTask);
    }

    /**
     * Stops the queued run and empties PlayerUi's pending queue, so logo work from an earlier
     * scroll or build is dropped.
     */
    private static void cancelIconRefresh() {
        iconHandler.removeCallbacks(iconRefreshTask);
        PlayerUi.pendingQueue.clear();
    }

    /**
     * Starts the station update only on Wi-Fi or Ethernet; otherwise it shows a toast and stops
     * the refresh spinner. UpdateTask hands its result string to onLoadFinished.
     */
    private void loadStations(SwipeRefreshLayout swipeRefreshLayout,
                              Spinner spinner, GridLayout grid, SearchView searchView) {

        if (!AppHelper.isWifiOrEthernet(getContext())) {
            ToastUtils.showToastResDuration(getContext(), R.string.alert_no_internet, Toast.LENGTH_LONG);
            swipeRefreshLayout.setRefreshing(false);
        } else {
            new UpdateTask(getContext(), (result) -> onLoadFinished(grid, spinner, searchView,
                    swipeRefreshLayout, result)).execute();
        }
    }

    /**
     * Clears every filter, including the parent station, closes an open search and rebuilds. It is
     * the tap handler of the parent station's header bar.
     */
    private static void clearFilters(SearchView searchView, View view) {
        selectedRegion = -1;
        selectedProvider = -1;
        selectedGenre = -1;
        selectedType = -1;
        selectedCategory = -1;

        if (!searchView.isIconified()) {
            searchView.setQuery("", false);
            searchView.setIconified(true);
            resetFilterLabels();
        }

        populateList();
    }

    /**
     * Static entry that runs a refresh on the given instance through postRefresh.
     */
    public static void startRefresh(GeneralTabListFragment instance, SwipeRefreshLayout swipeRefreshLayout,
                                    AppBarLayout appBarLayout, GridLayout grid, Spinner spinner, SearchView searchView) {

        instance.postRefresh(swipeRefreshLayout, appBarLayout, grid, spinner, searchView);
    }

    /**
     * Collapses the app bar, then hides the grid and disables the country spinner while the update
     * runs; onLoadFinished shows and enables them again. Without a network it only shows a toast
     * and stops the spinner.
     */
    private void refreshWithAppBar(AppBarLayout appBarLayout, GridLayout grid, Spinner spinner,
                                   SwipeRefreshLayout refreshLayout, SearchView searchView) {
        appBarLayout.setExpanded(false, true);

        if (!AppHelper.isWifiOrEthernet(getContext())) {
            ToastUtils.showToastResDuration(getContext(), R.string.alert_no_internet, Toast.LENGTH_LONG);
            refreshLayout.setRefreshing(false);
        } else {
            grid.setVisibility(View.GONE);
            spinner.setEnabled(false);
            loadStations(refreshLayout, spinner, grid, searchView);
        }
    }

    /**
     * Runs the refresh on the refresh layout's message queue instead of directly within the
     * caller.
     */
    private void postRefresh(SwipeRefreshLayout refreshLayout, AppBarLayout appBarLayout,
                             GridLayout grid, Spinner spinner, SearchView searchView) {
        refreshLayout.post(() -> refreshWithAppBar(appBarLayout, grid, spinner, refreshLayout, searchView));
    }

    /**
     * Runs when the search box opens: hides the provider and type labels, disables category, genre
     * and the spinner, and lets the search box fill the row with weight 1. resetFilterLabels
     * reverses each step.
     */
    private static void hideFilterViews(TextView providerText, TextView typeText, TextView categoryText,
                                        TextView genreText, Spinner spinner, SearchView searchView, View view) {
        providerText.setVisibility(View.GONE);
        typeText.setVisibility(View.GONE);
        categoryText.setEnabled(false);
        genreText.setEnabled(false);
        spinner.setEnabled(false);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchView.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.weight = 1.0F;
        searchView.setLayoutParams(layoutParams);
    }

    /**
     * Returning false lets SearchView carry out its default close, clearing the text and
     * collapsing, after the labels are restored.
     */
    private static boolean onCloseSearch() {
        resetFilterLabels();
        return false;
    }

    /**
     * The key is cleared so the rebuild happens even though no filter changed, which shows the
     * freshly updated data.
     */
    private static void onLoadFinished(GridLayout grid, Spinner spinner, SearchView searchView,
                                       SwipeRefreshLayout swipeRefreshLayout, String result) {

        lastQueryKey = "";
        populateList();
        grid.setVisibility(View.VISIBLE);
        // The spinner is enabled again only when the search box is closed, matching the state
        // hideFilterViews sets.
        spinner.setEnabled(searchView.isIconified());
        swipeRefreshLayout.setRefreshing(false);

        // Only the result string "AsyncTaskResult.Updated" refreshes the pagers.
        if (result.equals("AsyncTaskResult.Updated")) {
            PlayerUi.refreshPagers();
        }
    }

    /**
     * Item 0 means all types and item n means type n, so a selected type maps straight to its
     * position.
     */
    private void showTypeMenu(View view) {
        ListDialog listDialog = new ListDialog(getActivity(), 0, getString(R.string.choose_type), 1, null,
                ListDialog.ItemType.TextView, false, true);
        listDialog.setClickListener((view1) -> onTypeSelected(listDialog, view1));

        String[] strings = getResources().getStringArray(R.array.station_types);
        int position;
        if (selectedType == -1) {
            position = 0;
        } else {
            position = selectedType;
        }
        listDialog.showItemsSelected(strings, position);
        listDialog.show();
    }

    /**
     * The tapped position is in the view's tag. Item 0 is the "all" entry, so item n maps to
     * list.get(n - 1); tapping item 3 selects the third group's id. The choice is applied when it
     * differs from the current genre or when a provider or search is active, and it clears
     * category, provider and search.
     */
    private static void onGenreSelected(ArrayList list, ListDialog listDialog, View view1) {
        int position = (int) view1.getTag();
        int value;

        if (position == 0) {
            value = -1;
        } else {
            value = ((StationGroup) list.get(position - 1)).groupId;
        }

        if (value != selectedGenre || selectedProvider != -1 || !searchQuery.equals("")) {
            selectedGenre = value;
            selectedCategory = -1;
            selectedProvider = -1;
            searchQuery = "";
            populateList();
        }

        listDialog.dismiss();
    }

    /**
     * Lists the groups of the current country after an "all" entry; checkedItem is the matching
     * group's index plus one, or 0 when none matches.
     */
    private void showGenreMenu(View view) {
        ListDialog listDialog = new ListDialog(getActivity(), R.drawable.menubuttons_vir_holo_dark,
                getString(R.string.choose_genre), 2, null, ListDialog.ItemType.TextView, false);
        ArrayList<StationGroup> list = GroupRegistry.getChildGroups(getActivity(), AppHelper.selectedCountryId);
        ArrayList<String> categoryList = new ArrayList<String>();
        categoryList.add(getString(R.string.all_genres));
        int checkedItem = 0;
        int cnt = 0;

        for (StationGroup group : list) {
            categoryList.add(group.name);
            cnt++;

            if (selectedGenre == group.groupId) {
                checkedItem = cnt;
            }
        }

        listDialog.setClickListener((view1) -> onGenreSelected(list, listDialog, view1));

        String[] stationArrays = categoryList.toArray(new String[categoryList.size()]);
        listDialog.showItemsSelected(stationArrays, checkedItem);
        listDialog.show();
    }

    /**
     * Same position mapping as onGenreSelected. It clears provider, type and search but keeps the
     * genre, because the category list offered depends on the selected genre.
     */
    private static void onCategorySelected(ArrayList list, ListDialog listDialog, View view1) {
        int position = (int) view1.getTag();
        int value;

        if (position == 0) {
            value = -1;
        } else {
            value = ((CatalogItem) list.get(position - 1)).cityId;
        }

        if (value != selectedCategory || selectedProvider != -1 || !searchQuery.equals("")) {
            selectedCategory = value;
            selectedProvider = -1;
            selectedType = -1;
            searchQuery = "";
            populateList();
        }

        listDialog.dismiss();
    }

    private void showCategoryMenu(View view) {
        ListDialog listDialog = new ListDialog(getActivity(), R.drawable.menubuttons_vir_holo_dark,
                getString(R.string.choose_category), 2, null, ListDialog.ItemType.TextView, false);
        // Categories are fetched for the current country and genre, so changing the genre changes
        // this list.
        ArrayList<CatalogItem> list = StationCatalog.getItemsByType(getActivity(),
                AppHelper.selectedCountryId, selectedGenre);
        ArrayList<String> categoryList = new ArrayList<String>();
        categoryList.add(getString(R.string.all_categories));
        int checkedItem = 0;
        int cnt = 0;

        for (CatalogItem catalogItem : list) {
            cnt++;
            categoryList.add(catalogItem.name);

            if (selectedCategory == catalogItem.cityId) {
                checkedItem = cnt;
            }
        }
        listDialog.setClickListener((view1) -> onCategorySelected(list, listDialog, view1));

        String[] stationArrays = categoryList.toArray(new String[categoryList.size()]);
        listDialog.showItemsSelected(stationArrays, checkedItem);
        listDialog.show();
    }

    /**
     * Flips the stored layout mode. The layout mode is part of the build key, so populateList
     * always rebuilds after a toggle.
     */
    private void toggleLayoutMode(View view) {
        AppSettings.setListAsGrid(getActivity(), !AppSettings.isListAsGrid(getActivity()));
        ThemeHelper.updateIcon(getActivity(), (ImageView) view);
        populateList();
    }

    /**
     * Applies the provider when it differs from the current one or when a category or search is
     * active, and clears category, genre, type and search. Item n maps to entry n - 1 of a fresh
     * StationList.getEntries call, which relies on that list keeping the order the menu showed.
     */
    private void onProviderSelected(ListDialog listDialog, View view1) {
        int position = (int) view1.getTag();
        int value;

        if (position == 0) {
            value = -1;
        } else {
            value = ((StationEntry) StationList.getEntries(getContext()).get(position - 1)).getStyleId();
        }

        if (value != selectedProvider || selectedCategory != -1
                || !searchQuery.equals("")) {
            selectedProvider = value;
            selectedCategory = -1;
            selectedGenre = -1;
            selectedType = -1;
            searchQuery = "";
            populateList();
        }

        listDialog.dismiss();
    }

    private void showProviderMenu(View view) {
        ListDialog listDialog = new ListDialog(getActivity(), R.drawable.selector_key,
                getString(R.string.choose_provider), 2, null, ListDialog.ItemType.TextView, false);
        listDialog.setClickListener((view1) -> onProviderSelected(listDialog, view1));
        ArrayList<String> categoryList = new ArrayList<String>();
        categoryList.add(getString(R.string.all_providers));
        int checkedItem = 0;
        int cnt = 0;

        // checkedItem marks the current provider using the same one-based offset that
        // onProviderSelected undoes.
        for (StationEntry item : (ArrayList<StationEntry>) StationList.getEntries(getContext())) {
            cnt++;
            categoryList.add(item.getStyleName());
            if (item.getStyleId() == selectedProvider) {
                checkedItem = cnt;
            }
        }

        String[] stationArrays = categoryList.toArray(new String[categoryList.size()]);
        listDialog.showItemsSelected(stationArrays, checkedItem);
        listDialog.show();
    }

    /**
     * Position 0 means all types and any other position is the type value itself. Types 3 and 4
     * come from their own lists, which ignore the other filters, so choosing them clears provider,
     * category, genre and the parent station.
     */
    private static void onTypeSelected(ListDialog listDialog, View view1) {
        int position = (int) view1.getTag();
        int value;

        if (position > 0) {
            value = position;
        } else {
            value = -1;
        }

        if (value != selectedType || selectedCategory != 1
                || !searchQuery.equals("")) {
            selectedType = value;

            if (position == 3 || position == 4) {
                selectedProvider = -1;
                selectedCategory = -1;
                selectedGenre = -1;
                selectedRegion = -1;
            }

            searchQuery = "";
            populateList();
        }

        listDialog.dismiss();
    }

    /**
     * Runs once each time AppHelper.listTabNeedsSetup is set, and clears the flag. The key and
     * search text are reset first so the first reload is a full build.
     */
    public void setupViews() {
        if (!AppHelper.listTabNeedsSetup) {
            return;
        }

        lastQueryKey = "";
        searchQuery = "";

        AppHelper.listTabNeedsSetup = false;

        // Tints the app bar, refresh layout and filter labels with theme colours before any
        // listener is attached.
        AppBarLayout appBarLayout = rootView.findViewById(R.id.main_appbar);
        appBarLayout.setBackgroundColor(ThemeHelper.getColorWithAlphaLevel(getActivity(), 3, 10));

        SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.refresh);

        refreshLayout.setProgressViewOffset(false, 0,
                getResources().getDimensionPixelOffset(R.dimen.swipe_progress_offset));

        // A null observer makes the next touch register scrollChangedListener again on the current
        // view's observer.
        scrollObserver = null;
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) refreshLayout.getLayoutParams();
        params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        refreshLayout.requestLayout();
        refreshLayout.setBackgroundColor(ThemeHelper.getColor(inflater.getContext(), 2));

        GridLayout grid = rootView.findViewById(R.id.grid_layout);
        Spinner spinner = rootView.findViewById(R.id.player_favorite_spinner);
        TextView categoryText = rootView.findViewById(R.id.txtCategory);
        TextView genreText = rootView.findViewById(R.id.txtGenre);
        TextView providerText = rootView.findViewById(R.id.txtProvider);
        TextView typeText = rootView.findViewById(R.id.txtStationType);
        SearchView searchView = rootView.findViewById(R.id.playlist_grid_item_tb_text);

        ImageView imgTheme = rootView.findViewById(R.id.appbar_cmd_btn);
        ThemeHelper.updateIcon(getActivity(), imgTheme);
        genreText.getBackground().setColorFilter(ThemeHelper.getAccentColor(getContext()), PorterDuff.Mode.SRC_ATOP);
        categoryText.getBackground().setColorFilter(ThemeHelper.getAccentColor(getContext()), PorterDuff.Mode.SRC_ATOP);
        providerText.getBackground().setColorFilter(ThemeHelper.getAccentColor(getContext()), PorterDuff.Mode.SRC_ATOP);
        typeText.getBackground().setColorFilter(ThemeHelper.getAccentColor(getContext()), PorterDuff.Mode.SRC_ATOP);
        refreshLayout.setColorSchemeResources(
                ThemeHelper.getColorResource(getActivity(), 4),
                ThemeHelper.getColorResource(getActivity(), 3),
                ThemeHelper.getColorResource(getActivity(), 2),
                ThemeHelper.getColorResource(getActivity(), 1)
        );
        // The country index is cleared before its names feed the spinner adapter and the saved
        // country's position is looked up.
        CountryIndex.clearIndex();
        AppHelper.selectedCountryId = AppSettings.getCountryCode(inflater.getContext());

        spinner.setAdapter(new DropDownIconAdapter(inflater.getContext(),
                android.R.layout.simple_list_item_activated_1, CountryIndex.getNames(getActivity())));
        // The flag is raised before the saved country is selected, so the selection callback that
        // follows restores the country without clearing the filters.
        ignoreSpinnerSelection = true;
        spinner.setSelection(CountryIndex.getPositionById(inflater.getContext(), AppHelper.selectedCountryId));
        spinner.setOnItemSelectedListener(this.spinnerSelectedListener);

        RelativeLayout listDrawerButtonLayout = rootView.findViewById(R.id.list_drawer_layout_grid);
        listDrawerButtonLayout.setOnClickListener(v -> {
            clearFilters(searchView, v);
        });

        appBarLayout.addOnOffsetChangedListener(this);
        refreshLayout.setOnRefreshListener(new RefreshListener(this, refreshLayout, appBarLayout, grid, spinner,
                searchView));

        ThemeHelper.tintTitleText(getContext(), categoryText);
        ThemeHelper.tintTitleText(getContext(), genreText);
        ThemeHelper.tintTitleText(getContext(), providerText);
        ThemeHelper.tintTitleText(getContext(), typeText);
        categoryText.setOnClickListener(categoryMenuListener);
        genreText.setOnClickListener(genreMenuListener);
        providerText.setOnClickListener(providerMenuListener);
        typeText.setOnClickListener(typeMenuListener);
        imgTheme.setOnClickListener(layoutToggleListener);

        // Opening the search box hides the other filters; closing it restores them through
        // onCloseSearch.
        searchView.setOnSearchClickListener((view) -> hideFilterViews(providerText, typeText, categoryText,
                genreText, spinner, searchView, view));
        searchView.setOnCloseListener(() -> onCloseSearch());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Submitting and every text change both clear category, provider and type and rebuild
            // with the new text; genre and the parent station are kept. Returning false leaves
            // SearchView's default handling in place.
            @Override
            public boolean onQueryTextSubmit(String s) {
                selectedCategory = -1;
                selectedProvider = -1;
                searchQuery = s;
                selectedType = -1;
                requestReload();

                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                selectedCategory = -1;
                selectedProvider = -1;
                searchQuery = s;
                selectedType = -1;
                requestReload();

                return false;
            }
        });
    }

    /**
     * Each back press clears one step, in a fixed order: category, genre, type, provider, an open
     * search, the parent station, then an expanded app bar. It returns false only when none is
     * left, so the caller handles the press.
     */
    public boolean handleBackPressed() {
        SearchView searchView = rootView.findViewById(R.id.playlist_grid_item_tb_text);

        if (selectedCategory > -1) {
            selectedCategory = -1;
            populateList();
            return true;
        }

        if (selectedGenre > -1) {
            selectedGenre = -1;
            populateList();
            return true;
        }

        if (selectedType > -1) {
            selectedType = -1;
            populateList();
            return true;
        }

        if (selectedProvider > -1) {
            selectedProvider = -1;
            populateList();
            return true;
        }

        if (!searchView.isIconified()) {
            searchView.setQuery("", false);
            searchView.setIconified(true);
            resetFilterLabels();
            return true;
        }

        // Leaving a parent station stores its id as the focus, so stationClickListener can scroll
        // the top-level list back to its row.
        if (selectedRegion > -1) {
            focusedStationId = selectedRegion;
            selectedRegion = -1;
            populateList();
            return true;
        }

        if (appBarExpanded) {
            AppBarLayout appBarLayout = rootView.findViewById(R.id.main_appbar);
            appBarLayout.setExpanded(false, true);
            return true;
        }

        return false;
    }

    @Override
    public void initViews() {
        // Rebuilds only in list mode, with the key cleared so the rebuild is not skipped.
        if (!useGridLayout) {
            lastQueryKey = "";
            populateList();
        }
    }

    @Override
    public void onStart() {
        // setupViews runs on the UI thread on each start, but it returns right away unless
        // AppHelper.listTabNeedsSetup is set.
        super.onStart();
        requireActivity().runOnUiThread(() -> setupViews());
    }

    /**
     * Puts the placeholder image back on station rows and clears the image tags, then queues a
     * refresh for the visible rows. The list loop stops at index 1, so its header (child 0) is
     * never reset.
     */
    @Override
    protected void loadData() {
        ViewGroup listLayout = null;
        ViewGroup gridLayout = null;

        listLayout = rootView.findViewById(R.id.list_layout);

        if (listLayout != null) {
            for (int i = listLayout.getChildCount() - 1; i > 0; i--) {
                View v = listLayout.getChildAt(i);
                if (v.getTag() != null) {
                    ImageView image = v.findViewById(R.id.image_logo);
                    if (image != null) {
                        image.setImageResource(R.drawable.radio);
                        image.setTag(null);
                    }
                }
            }
        }

        gridLayout = rootView.findViewById(R.id.grid_layout);

        // Unlike the list loop, the grid loop includes index 0, because the grid has no fixed
        // children.
        if (gridLayout != null && gridLayout.getChildCount() > 0) {
            for (int i = gridLayout.getChildCount() - 1; i >= 0; i--) {
                View v = gridLayout.getChildAt(i);
                if (v.getTag() != null) {
                    ImageView image = v.findViewById(R.id.image_cell_logo);
                    if (image != null) {
                        image.setImageResource(R.drawable.radio);
                        image.setTag(null);
                    }
                }
            }
        }

        // After the reset, the visible rows load their logos again.
        scheduleIconRefresh();
    }

    @Override
    public void updateFavorite(int stationId, boolean favorite) {
        // Favourite changes are passed to TabAnimator only in list mode; grid cells are left as
        // they are.
        if (!useGridLayout) {
            TabAnimator.updateTabVisibility(stationId, favorite, FavoriteTab.GeneralTabList,
                    rootView.findViewById(R.id.list_layout));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The key is cleared so the rebuild runs and recomputes the column count and cell size
        // from the context.
        lastQueryKey = "";
        populateList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflater and root view are kept in static fields, so every static method works on
        // the view created most recently.
        GeneralTabListFragment.inflater = inflater;
        rootView = inflater.inflate(R.layout.player_tab_list_recyclerview_layout, container, false);

        return rootView;
    }
}
