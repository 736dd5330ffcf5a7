/*
 * Shows a tab of radio stations for one country, narrowed by style, region, city, a station-type
 * filter, a search text and an open folder, all held in static fields that every instance and
 * every recreated view shares. Toolbar choosers, the country spinner, the search view and the back
 * key change those fields and call RefreshList. RefreshList compares a key built from the fields
 * with the last one, and only on a change clears the views, selects the matching stations into
 * _TempStationList and has BuildList add the first page. Further pages are built when the scroll
 * view reaches its bottom, and logos are loaded only for rows visible inside the scroll view.
 * onCreateView must store the inflater and root view before Init or any refresh runs, since the
 * static methods read them.
 */
package com.mellabex.radionet.forms;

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
import com.mellabex.radionet.adapters.CountryArrayAdapter;
import com.mellabex.radionet.asynctasks.UpdatePoint56;
import com.mellabex.radionet.classes.AnimateUtils;
import app.config.AppHelper;
import com.mellabex.radionet.classes.CitiesList;
import com.mellabex.radionet.classes.CityInfo;
import com.mellabex.radionet.classes.CountriesList;
import com.mellabex.radionet.classes.RadioStation;
import com.mellabex.radionet.classes.RegionInfo;
import com.mellabex.radionet.classes.RegionsList;
import app.config.AppSettings;
import com.mellabex.radionet.classes.StationsList;
import com.mellabex.radionet.classes.StyleInfo;
import com.mellabex.radionet.classes.StylesList;
import com.mellabex.radionet.classes.UIColors;
import com.mellabex.radionet.classes.UIUtils;
import com.mellabex.radionet.controls.NestedScrollViewEx;
import com.mellabex.radionet.enums.FavoriteTab;
import com.mellabex.radionet.forms.ChoiceForm.ChoiceFormTypeControlEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Overrides the base tab's hooks for favorite changes, logo reloads, back handling and favorite
 * animation; everything else is driven by the listeners that Init attaches.
 */
public class TabGeneralList extends TabBaseList {

    //search
    private static String SelectedText = "";
    /**
     * Each selector uses -1 for no selection. The values live in static fields, so they outlive a
     * fragment instance and can be read by the static RefreshList.
     */
    private static int SelectedStyleID = -1;
    private static int SelectedCityID = -1;
    private static int SelectedRegionID = -1;
    private static int SelectedFilter = -1;
    /**
     * SelectedParentID is the ID of the folder station whose children are listed, or -1 at top
     * level. ExSelectedParentID remembers the folder that was opened, so FinishBuildListListener
     * can scroll back to its row once it is left.
     */
    static int SelectedParentID = -1;
    static int ExSelectedParentID = -1;
    static int ExScroll;

    /**
     * Copy of the grid-mode setting, read at the start of each RefreshList; the static builders,
     * the logo runnable and GetFolderView use it to pick the grid or the linear container.
     */
    private static boolean IsAsGrid;
    /**
     * Key of the filter state last built by RefreshList. Setting it to "" forces the next
     * RefreshList to rebuild, because a real key always ends with the true or false of IsAsGrid
     * and so is never empty.
     */
    private static String SelectShot = "";
    /**
     * Set by Init just before the spinner's selection is set in code, so the resulting selection
     * event keeps the saved filters; the listener clears it afterwards.
     */
    private boolean InitMode = false;
    /**
     * Root view and inflater stored by onCreateView; the static methods find every control through
     * them, so they must be set before any refresh.
     */
    static View FragmentView;
    private static LayoutInflater ThisInflater;
    /**
     * Stations matched by the last RefreshList that are not yet built as rows; each BuildList call
     * takes one page from the front.
     */
    private static ArrayList<RadioStation> _TempStationList;

    /**
     * Toggles the saved grid setting and updates the icon; RefreshList then reads the new value
     * into IsAsGrid, which changes the key and forces a rebuild.
     */
    View.OnClickListener IVListTypeOnClickListener = view -> {
        AppSettings.setListAsGrid(getActivity(), !AppSettings.isListAsGrid(getActivity()));
        UIColors.setListTypeImageResource(getActivity(), (ImageView) view);
        RefreshList();
    };
    View.OnClickListener TVSelectStyleOnClickListener = view -> {
        ChoiceForm ChoiceForm;
        ChoiceForm = new ChoiceForm(getActivity(), R.drawable.music_style, getString(R.string.SelectionStyle), 2, null,
                ChoiceFormTypeControlEnum.TextView, false);
        // The tag of the chosen item is its position in StyleNames. Position 0 is the all-styles
        // entry, so tag 3 maps to the third style from StylesList.getStyleInfos, at index 2.
        ChoiceForm.SetClickListener(clickedView -> {
            int index = (Integer) clickedView.getTag();
            int StyleID;
            if (index == 0) {
                StyleID = -1;
            } else {
                List<StyleInfo> StyleInfos1 = StylesList.getStyleInfos(getContext());
                StyleID = StyleInfos1.get(index - 1).getStyleID();
            }

            // Rebuilds when the style changed, or when a city or search text is set, because
            // choosing a style clears city, region, filter and text. Picking the same style with
            // nothing else set just closes the chooser.
            if (StyleID != SelectedStyleID || SelectedCityID != -1 || !SelectedText.equals("")) {
                SelectedStyleID = StyleID;
                SelectedCityID = -1;
                SelectedRegionID = -1;
                SelectedFilter = -1;
                SelectedText = "";
                RefreshList();
            }
            ChoiceForm.CloseForm();
        });
        // Preselects the current style. i1 counts from 1 because position 0 is the all-styles
        // entry, so with no style selected the chooser starts on that entry.
        int SelectedIndex = 0;
        int i1 = 0;
        ArrayList<String> StyleNames = new ArrayList<>();
        StyleNames.add(getString(R.string.SelectAllStyles));
        for (StyleInfo StyleInfo : StylesList.getStyleInfos(getContext())) {
            i1++;
            StyleNames.add(StyleInfo.getStyleName());
            if (StyleInfo.getStyleID() == SelectedStyleID) SelectedIndex = i1;
        }
        ChoiceForm.SetChoiseItems(StyleNames.toArray(new String[StyleNames.size()]), SelectedIndex);
        ChoiceForm.ShowForm();
    };
    View.OnClickListener TVSelectFilterOnClickListener = view -> {
        ChoiceForm ChoiceForm;
        ChoiceForm = new ChoiceForm(getActivity(), 0, getString(R.string.SelectionFilter), 1, null,
                ChoiceFormTypeControlEnum.TextView, false, true);
        ChoiceForm.SetClickListener(clickedView -> {
            // A tag of 0 or less, the first station-type entry, means no filter and is stored as
            // -1.
            int Filter = (Integer) clickedView.getTag();
            if (Filter <= 0) {
                Filter = -1;
            }
            if (Filter != SelectedFilter || SelectedCityID != 1 || !SelectedText.equals("")) {
                SelectedFilter = Filter;
                // Filters 3 and 4 are loaded in RefreshList by their own queries, which ignore
                // style, city, region and folder, so those selections are cleared as well.
                if (Filter == 3 || Filter == 4) {
                    SelectedStyleID = -1;
                    SelectedCityID = -1;
                    SelectedRegionID = -1;
                    SelectedParentID = -1;
                }
                SelectedText = "";
                RefreshList();
            }
            ChoiceForm.CloseForm();
        });

        String[] FilterNames = getResources().getStringArray(R.array.station_types);
        int SelectedIndex = 0;
        // The filter value doubles as the index into station_types, the same array RefreshList
        // uses for the toolbar label.
        if (SelectedFilter != -1) {
            SelectedIndex = SelectedFilter;
        }
        ChoiceForm.SetChoiseItems(FilterNames, SelectedIndex);
        ChoiceForm.ShowForm();
    };
    View.OnClickListener TVSelectRegionOnClickListener = view -> {
        ChoiceForm ChoiceForm;
        ChoiceForm = new ChoiceForm(getActivity(), R.drawable.location_pin, getString(R.string.SelectionRegion), 2, null,
                ChoiceFormTypeControlEnum.TextView, false);
        // The region list is read once here and captured by the click listener, so the chooser's
        // positions and the IDs looked up on click come from the same list.
        List<RegionInfo> RegionInfos = RegionsList.getRegionInfosByCountryID(getActivity(), AppHelper.selectedCountryId);
        int SelectedIndex = 0;
        int i = 0;
        ArrayList<String> RegionsNames = new ArrayList<>();
        RegionsNames.add(getString(R.string.SelectAllRegions));
        for (RegionInfo RegionInfo : RegionInfos) {
            RegionsNames.add(RegionInfo.RegionName);
            i++;
            if (SelectedRegionID == RegionInfo.RegionID) SelectedIndex = i;
        }

        ChoiceForm.SetClickListener(clickedView -> {
            int index = (Integer) clickedView.getTag();
            int RegionID;
            if (index == 0) {
                RegionID = -1;
            } else {
                RegionID = RegionInfos.get(index - 1).RegionID;
            }

            // Changing the region clears city, style and text but keeps the filter.
            if (RegionID != SelectedRegionID || SelectedStyleID != -1 || !SelectedText.equals("")) {
                SelectedRegionID = RegionID;
                SelectedCityID = -1;
                SelectedStyleID = -1;
                SelectedText = "";
                RefreshList();
            }
            ChoiceForm.CloseForm();
        });
        ChoiceForm.SetChoiseItems(RegionsNames.toArray(new String[RegionsNames.size()]), SelectedIndex);
        ChoiceForm.ShowForm();
    };
    View.OnClickListener TVSelectCityOnClickListener = view -> {
        ChoiceForm ChoiceForm;
        ChoiceForm = new ChoiceForm(getActivity(), R.drawable.location_pin, getString(R.string.SelectionCity), 2, null,
                ChoiceFormTypeControlEnum.TextView, false);
        // Only cities of the selected region are offered; SelectedRegionID is passed even when it
        // is -1.
        List<CityInfo> CityInfos = CitiesList.getCityInfosByCountryID(getActivity(), AppHelper.selectedCountryId, SelectedRegionID);
        int SelectedIndex = 0;
        int i = 0;
        ArrayList<String> CitiesNames = new ArrayList<>();
        CitiesNames.add(getString(R.string.SelectAllCities));
        for (CityInfo CityInfo : CityInfos) {
            i++;
            CitiesNames.add(CityInfo.CityName);
            if (SelectedCityID == CityInfo.CityID) SelectedIndex = i;
        }
        ChoiceForm.SetClickListener(clickedView -> {
            int index = (Integer) clickedView.getTag();
            int CityID;
            if (index == 0) {
                CityID = -1;
            } else {
                CityID = CityInfos.get(index - 1).CityID;
            }
            // Choosing a city clears style, filter and text but keeps the region, so the city and
            // region labels stay consistent.
            if (CityID != SelectedCityID || SelectedStyleID != -1 || !SelectedText.equals("")) {
                SelectedCityID = CityID;
                SelectedStyleID = -1;
                SelectedFilter = -1;
                SelectedText = "";
                RefreshList();
            }
            ChoiceForm.CloseForm();
        });
        ChoiceForm.SetChoiseItems(CitiesNames.toArray(new String[CitiesNames.size()]), SelectedIndex);
        ChoiceForm.ShowForm();
    };
    AdapterView.OnItemSelectedListener SpinnerCountriesOnItemSelectedListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    // Stores the chosen country both in AppHelper and in the saved settings, so
                    // the next Init selects it again.
                    AppHelper.selectedCountryId = CountriesList.getIDByPosition(ThisInflater.getContext(), position);
                    AppSettings.setCountry(ThisInflater.getContext(), AppHelper.selectedCountryId);
                    // The first event after Init's setSelection has InitMode set and keeps the
                    // saved filters. Any later choice clears every selector and the search text,
                    // since they belong to the previous country.
                    if (!InitMode) {
                        SelectedCityID = -1;
                        SelectedRegionID = -1;
                        SelectedStyleID = -1;
                        SelectedParentID = -1;
                        SelectedFilter = -1;
                        SelectedText = "";
                    }
                    InitMode = false;
                    SearchView searchView = FragmentView.findViewById(R.id.SVToolbarSearch);
                    // An open search is collapsed and the toolbar controls it hid or disabled are
                    // restored before the rebuild.
                    if (!searchView.isIconified()) {
                        searchView.setQuery(SelectedText, false);
                        searchView.setIconified(true);
                        CloseSearchView();
                    }
                    RefreshList();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

    /**
     * Opens a folder row: its RadioStation tag gives the folder ID, stored both as the current
     * parent and as the folder to scroll back to when it is left.
     */
    private static final View.OnClickListener MultiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectedParentID = ((RadioStation) v.getTag()).ID;
            ExSelectedParentID = SelectedParentID;
            RefreshList();
        }
    };
    /**
     * Passed to every BuildRadioList call. It clears InternalScroll, so scrolling can build the
     * next page again, and schedules a logo pass for the new rows.
     */
    private static final View.OnClickListener FinishBuildListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InternalScroll = false;
            SetLogosOnDisplay();
            // When the ad layout is showing, its tagged station is marked active in the list
            // again, since the rows were just rebuilt.
            if (AppHelper.adLayout.getVisibility() == View.VISIBLE) {
                RadioStation Station = (RadioStation) AppHelper.adLayout.getTag();
                LinearLayout LLGeneralList = FragmentView.findViewById(R.id.LLGeneralList);
                UIUtils.SetActive(LLGeneralList, Station, "");
            }

            UIUtils.Write2Log("FinishBuildListListener.ExSelectedParentID", String.valueOf(ExSelectedParentID));
            // After a folder is left, the list is back at top level. If the folder's row is not
            // built yet, scrolling to the bottom lets onScrollChangedListener build the next page,
            // and the check repeats whenever this listener runs again, until the row is found and
            // scrolled to.
            if (ExSelectedParentID > 0 && SelectedParentID == -1) {
                View ViewFolder = GetFolderView();
                UIUtils.Write2Log("FinishBuildListListener.ViewFolder is null = ", String.valueOf(ViewFolder == null));
                NestedScrollViewEx sv = FragmentView.findViewById(R.id.ScrollList);
                if (ViewFolder == null) {
                    sv.post(() -> sv.fullScroll(NestedScrollViewEx.FOCUS_DOWN));
                } else {
                    // Clearing ExSelectedParentID after a hit stops later pages from scrolling
                    // back again.
                    sv.post(() -> sv.scrollTo(0, ViewFolder.getTop()));
                    ExSelectedParentID = -1;
                    ExScroll = 0;
                }
            }

        }
    };
    /**
     * Created with no Looper, so it posts to the looper of the thread that first initializes the
     * class; SetLogosOnDisplay and StopLogosOnDisplay keep at most one pending logo pass on it.
     */
    private static final Handler HandlerSetLogosOnDisplay = new Handler();
    /**
     * Walks the children of the active container and, for each one visible inside the scroll view
     * and tagged with a RadioStation, asks the station to set its logo. List rows and grid cells
     * use different logo IDs, so the list ID is tried first and the cell ID second.
     */
    private static final Runnable RunnableSetLogosOnDisplay = new Runnable() {
        @Override
        public void run() {
            ViewGroup List;
            if (IsAsGrid)
                List = FragmentView.findViewById(R.id.GLList);
            else
                List = FragmentView.findViewById(R.id.LLGeneralList);
            if (List != null) {
                for (int i = 0; i < List.getChildCount(); i++) {
                    View child = List.getChildAt(i);
                    if (UIUtils.IsViewVisibleInParent(child, FragmentView.findViewById(R.id.ScrollList)) && (child.getTag() != null) && (child.getTag() instanceof RadioStation)) {
                        RadioStation Station = (RadioStation) child.getTag();
                        if (Station != null) {
                            TextView TVCellItemName = child.findViewById(R.id.TVCellItemName);
                            ImageView LogoView = child.findViewById(R.id.IVListItemLogo);
                            if (LogoView == null) LogoView = child.findViewById(R.id.IVCellItemLogo);
                            if (LogoView != null)
                                Station.setLogo(LogoView, false, TVCellItemName);
                        }
                    }
                }
            }
        }
    };
    /**
     * Registers onScrollChangedListener on the scroll view's tree observer at the first touch, and
     * on a fresh observer when the stored one is no longer alive. Returning false leaves the touch
     * to the scroll view.
     */
    private static final View.OnTouchListener UPTouchListenerEx = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.performClick();
            NestedScrollViewEx sv = FragmentView.findViewById(R.id.ScrollList);
            if (observer == null) {
                observer = sv.getViewTreeObserver();
                observer.addOnScrollChangedListener(onScrollChangedListener);
            } else if (!observer.isAlive()) {
                observer.removeOnScrollChangedListener(onScrollChangedListener);
                observer = sv.getViewTreeObserver();
                observer.addOnScrollChangedListener(onScrollChangedListener);
            }
            // On finger lift, startScrollCheck is called on the scroll view, whose stop listener,
            // set in RefreshList, is ScrollStoppedListenerEx.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                sv.startScrollCheck();
            }
            return false;
        }
    };
    /**
     * Tree observer holding onScrollChangedListener; Init sets it to null so the next touch
     * registers on the current view tree.
     */
    private static ViewTreeObserver observer;
    private static final NestedScrollViewEx.ScrollStoppedListener ScrollStoppedListenerEx = () -> SetLogosOnDisplay();
    /**
     * Set on the swipe container when the result is empty; returning true consumes the touch, so
     * the container's own onTouchEvent doesn't run.
     */
    private static final View.OnTouchListener EmptyTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.performClick();
            return true;
        }
    };

    /**
     * Builds the next page when the scroll view is exactly at its bottom. diff is the last child's
     * bottom minus the visible bottom: with a bottom of 5000, a height of 1200 and scrollY 3800,
     * it is 0. InternalScroll blocks further builds until FinishBuildListListener clears it.
     * LLGeneralList counts as having rows only above two children, since RefreshList keeps its
     * first two when clearing.
     */
    static final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            if ((_TempStationList.size() > 0) && !InternalScroll) {
                LinearLayout LLGeneralList = FragmentView.findViewById(R.id.LLGeneralList);
                GridLayout glList = FragmentView.findViewById(R.id.GLList);
                NestedScrollViewEx sv = FragmentView.findViewById(R.id.ScrollList);
                if ((glList.getChildCount() > 0) || (LLGeneralList.getChildCount() > 2)) {
                    View view = sv.getChildAt(sv.getChildCount() - 1);
                    int diff = (view.getBottom() - (sv.getHeight() + sv.getScrollY()));
                    if (diff == 0) {
                        InternalScroll = true;
                        BuildList(LLGeneralList, glList);
                    }
                }
            }
        }
    };

    /**
     * Builds one page from the front of _TempStationList: ten times the column count in list mode
     * and twice that in grid mode, so three columns give 30 rows or 60 cells. The loop visits
     * every station but builds only while Remaining is positive. The built stations are then
     * dropped: with 75 left in list mode and 30 built, the 45 from index 30 on remain; with 30 or
     * fewer, the list is emptied.
     */
    private static void BuildList(LinearLayout LLGeneralList, GridLayout glList) {
        int CurrentOffset = AppHelper.getColumnCount(ThisInflater.getContext()) * 10;
        if (!IsAsGrid) {
            int Remaining = CurrentOffset;
            for (RadioStation Station : _TempStationList) {
                if (Remaining > 0) {
                    UIUtils.BuildRadioList(ThisInflater, Station, LLGeneralList, false, IsAsGrid, MultiClickListener, FinishBuildListListener);
                    Remaining--;
                }
            }
        } else {
            CurrentOffset *= 2;
            int Remaining = CurrentOffset;
            for (RadioStation Station : _TempStationList) {
                if (Remaining > 0) {
                    UIUtils.BuildRadioList(ThisInflater, Station, glList, false, IsAsGrid, MultiClickListener, FinishBuildListListener);
                    Remaining--;
                }
            }
        }
        // keep only the stations that are not built yet
        if (_TempStationList.size() <= CurrentOffset) {
            _TempStationList.clear();
        } else {
            // The sublist is copied into a new ArrayList rather than kept as a view of the old
            // list.
            _TempStationList = new ArrayList<>(_TempStationList.subList(CurrentOffset, _TempStationList.size()));
        }
    }

    /**
     * Runs UpdatePoint56 only on Wi-Fi or Ethernet; otherwise it warns with a toast and stops the
     * refresh spinner. The callback clears SelectShot to force a rebuild, shows the grid hidden
     * during the update and enables the country spinner only when the search is collapsed. It also
     * stops the spinner and refreshes the favorites tab when the result is
     * "AsyncTaskResult.Updated".
     */
    private void UpdateList(SwipeRefreshLayout ListUpdate, Spinner CountryControl, GridLayout gridList, SearchView searchView) {
        if (AppHelper.isWifiOrEthernet(getContext())) {
            UpdatePoint56 SendToServer = new UpdatePoint56(getContext(), Result -> {
                SelectShot = "";
                RefreshList();
                gridList.setVisibility(View.VISIBLE);
                CountryControl.setEnabled(searchView.isIconified());
                ListUpdate.setRefreshing(false);
                if (Result.equals("AsyncTaskResult.Updated")) {
                    UIUtils.RefreshTabFavorites();
                }
            });
            SendToServer.execute();
        } else {
            Toast.makeText(getContext(), R.string.Warning_Play_WifiOnly, Toast.LENGTH_LONG).show();
            ListUpdate.setRefreshing(false);
        }
    }

    /**
     * Undoes what the search click listener did: shows style and filter again, enables city,
     * region and country, sets the search view's weight back to 4 and empties SelectedText. It
     * does not rebuild the list itself.
     */
    private static void CloseSearchView() {
        TextView regionText = FragmentView.findViewById(R.id.TVToolbarRegion);
        TextView cityText = FragmentView.findViewById(R.id.TVToolbarCity);
        TextView styleText = FragmentView.findViewById(R.id.TVToolbarStyle);
        TextView filterText = FragmentView.findViewById(R.id.TVToolbarFilter);
        Spinner countrySpinner = FragmentView.findViewById(R.id.SpinnerToolbar_Countries);
        SearchView searchView = FragmentView.findViewById(R.id.SVToolbarSearch);
        styleText.setVisibility(View.VISIBLE);
        filterText.setVisibility(View.VISIBLE);
        cityText.setEnabled(true);
        regionText.setEnabled(true);
        countrySpinner.setEnabled(true);
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) searchView.getLayoutParams();
        param.weight = 4L;
        searchView.setLayoutParams(param);
        SelectedText = "";
    }

    /**
     * Rebuilds the list only when the filter state differs from the last build. Earlier row
     * building and queued logo work are stopped before the containers are emptied, and the folder
     * header is set before stations are selected.
     */
    private static void RefreshList() {
        IsAsGrid = AppSettings.isListAsGrid(ThisInflater.getContext());
        UIUtils.CellSize = UIUtils.getDPI(ThisInflater.getContext(), UIUtils.getGridCellSize(ThisInflater.getContext()));
        SelectedText = SelectedText.trim();
        String Shot;
        // With no text, no folder, style 5, no region or city, country 7, no filter and grid mode,
        // the key is "-15-1-17-1true". An equal key, compared ignoring case, returns at once.
        Shot = SelectedText + SelectedParentID + SelectedStyleID + SelectedRegionID + SelectedCityID + AppHelper.selectedCountryId + SelectedFilter + IsAsGrid;
        if (SelectShot.equalsIgnoreCase(Shot)) return;
        SelectShot = Shot;
        UIUtils.CancelRadioListBuilding();
        StopLogosOnDisplay();
        _TempStationList = new ArrayList<>();
        GridLayout glList = FragmentView.findViewById(R.id.GLList);
        LinearLayout LLGeneralList = FragmentView.findViewById(R.id.LLGeneralList);
        glList.removeAllViews();
        // The first two children of LLGeneralList are kept; only station rows from index 2 on are
        // removed.
        if (LLGeneralList.getChildCount() > 2) {
            LLGeneralList.removeViews(2, (LLGeneralList.getChildCount() - 2));
        }
        if (IsAsGrid) {
            glList.setColumnCount(AppHelper.getColumnCount(ThisInflater.getContext()));
            glList.setUseDefaultMargins(true);
        }

        glList.setRowOrderPreserved(false);
        RelativeLayout multicanal = FragmentView.findViewById(R.id.multicanal);
        // Inside a folder, the header shows the folder's name and selector colors; at top level it
        // is hidden.
        if (SelectedParentID != -1) {
            TextView TVMultiName = multicanal.findViewById(R.id.TVMultiName);
            TVMultiName.setText(StationsList.DB_getRadioStationNameByID(ThisInflater.getContext(), SelectedParentID));
            UIColors.setSubDirImageResource(ThisInflater.getContext(), (ImageView) multicanal.findViewById(R.id.IVMultiBack));
            multicanal.setBackgroundResource(UIColors.getSelectorColorByStyle(ThisInflater.getContext(), 1));
            multicanal.findViewById(R.id.TVMultiBack).setBackgroundResource(UIColors.getSelectorColorByStyle(ThisInflater.getContext(), 1));
            multicanal.findViewById(R.id.TVMultiName).setBackgroundResource(UIColors.getSelectorColorByStyle(ThisInflater.getContext(), 2));
            multicanal.setVisibility(View.VISIBLE);
        } else {
            multicanal.setVisibility(View.GONE);
        }

        // Filters 3 and 4 and a search text each use their own query. Filter 3 receives the
        // country and filter 4 does not, and the text query receives SelectedParentID.
        if (SelectedFilter == 3) {
            _TempStationList.addAll(StationsList.DB_selectRadiosByLastAddedCount(ThisInflater.getContext(), AppHelper.selectedCountryId));
        } else if (SelectedFilter == 4) {
            _TempStationList.addAll(StationsList.DB_selectRadiosByLastListenedCount(ThisInflater.getContext()));
        } else if (!SelectedText.equals("")) {
            _TempStationList.addAll(StationsList.DB_selectRadiosByText(ThisInflater.getContext(), SelectedParentID, SelectedText));
        } else {
            // Otherwise every station of the country is checked here; a station is kept only when
            // Condition ends true.
            List<RadioStation> RadioStations = new ArrayList<>(StationsList.DB_selectRadiosByCountry(ThisInflater.getContext(), AppHelper.selectedCountryId));
            for (RadioStation Station : RadioStations) {
                boolean Condition = false;
                if (!SelectedText.equals("")) {
                    if (!Station.IsFolder() && (SelectedParentID == -1 || Station.ParentID == SelectedParentID)) {
                        if (Station.Name.toUpperCase(Locale.getDefault()).contains(SelectedText.toUpperCase(Locale.getDefault()))) {
                            Condition = true;
                        }
                    }
                } else {
                    if (SelectedParentID == -1) {
                        // At top level with any selector set, folders are left out, and a station
                        // must match the style if one is set, the region and city checks, and the
                        // filter, where 1 keeps FM stations and 2 keeps the others. With no
                        // selector, only stations whose ParentID is 2 or less are kept.
                        if ((SelectedStyleID > -1) || (SelectedCityID > -1) || (SelectedRegionID > -1) || (SelectedFilter > -1)) {
                            if (Station.IsFolder()) Condition = false;
                            else {
                                boolean ConditionStyle = false;
                                if (SelectedStyleID != -1) {
                                    if (Station.GenreID == SelectedStyleID) {
                                        ConditionStyle = true;
                                    }
                                } else ConditionStyle = true;
                                boolean ConditionRegion = false;
                                if (RegionsList.IfCityInRegion(ThisInflater.getContext(), SelectedRegionID, Station.CityID)) {
                                    ConditionRegion = true;
                                    // A region match is voided when a city is selected and the
                                    // station is in another city.
                                    if (SelectedCityID != -1) {
                                        if (Station.CityID != SelectedCityID) {
                                            ConditionRegion = false;
                                        }
                                    }
                                }
                                boolean ConditionFilter = false;
                                if (SelectedFilter != -1) {
                                    if (((SelectedFilter == 1) && Station.IsFM) || ((SelectedFilter == 2) && !Station.IsFM)) {
                                        ConditionFilter = true;
                                    }
                                } else ConditionFilter = true;
                                if (ConditionStyle && ConditionRegion && ConditionFilter)
                                    Condition = true;
                            }

                        } else
                            Condition = (Station.ParentID <= 2);
                    } else {
                        // Inside a folder, only its direct children are kept, with the same style,
                        // region, city and filter checks; folders are not excluded here.
                        boolean ConditionStyle = false;
                        if (Station.ParentID == SelectedParentID) {
                            if (SelectedStyleID != -1) {
                                if (Station.GenreID == SelectedStyleID) {
                                    ConditionStyle = true;
                                }
                            } else ConditionStyle = true;
                        }
                        boolean ConditionRegion = false;
                        if (RegionsList.IfCityInRegion(ThisInflater.getContext(), SelectedRegionID, Station.CityID)) {
                            ConditionRegion = true;
                            if (SelectedCityID != -1) {
                                if (Station.CityID != SelectedCityID) {
                                    ConditionRegion = false;
                                }
                            }
                        }
                        boolean ConditionFilter = false;
                        if (SelectedFilter != -1) {
                            if (((SelectedFilter == 1) && Station.IsFM) || ((SelectedFilter == 2) && !Station.IsFM)) {
                                ConditionFilter = true;
                            }
                        } else ConditionFilter = true;
                        if (ConditionStyle && ConditionRegion && ConditionFilter)
                            Condition = true;
                    }
                }
                if (Condition) {
                    _TempStationList.add(Station);
                }
            }
        }
        // The match count is taken before BuildList, which removes built stations from
        // _TempStationList.
        int btnSize = _TempStationList.size();
        BuildList(LLGeneralList, glList);
        // Toolbar labels show the selected names, or the all entries for -1; the filter label
        // indexes station_types by SelectedFilter, matching the chooser positions.
        TextView cityText = FragmentView.findViewById(R.id.TVToolbarCity);
        if (SelectedCityID == -1)
            cityText.setText(R.string.SelectAllCities);
        else
            cityText.setText(CitiesList.getNameByID(ThisInflater.getContext(), SelectedCityID));

        TextView regionText = FragmentView.findViewById(R.id.TVToolbarRegion);
        if (SelectedRegionID == -1)
            regionText.setText(R.string.SelectAllRegions);
        else
            regionText.setText(RegionsList.getNameByID(ThisInflater.getContext(), SelectedRegionID));


        TextView styleText = FragmentView.findViewById(R.id.TVToolbarStyle);
        if (SelectedStyleID == -1)
            styleText.setText(R.string.SelectAllStyles);
        else
            styleText.setText(StylesList.getNameByID(ThisInflater.getContext(), SelectedStyleID));

        TextView filterText = FragmentView.findViewById(R.id.TVToolbarFilter);
        if (SelectedFilter == -1)
            filterText.setText(R.string.SelectAllFilter);
        else
            filterText.setText(ThisInflater.getContext().getResources().getStringArray(R.array.station_types)[SelectedFilter]);

        NestedScrollViewEx sv = FragmentView.findViewById(R.id.ScrollList);
        SwipeRefreshLayout swipeContainer = FragmentView.findViewById(R.id.SwipeList);
        // With no match, a centered no-result text is added to the grid, the scroll view's touch
        // and stop listeners are removed so no paging or logo pass runs, and the swipe container
        // consumes touches.
        if (btnSize == 0) {
            TextView tv = new TextView(ThisInflater.getContext());
            tv.setTextSize(20);
            tv.setText(R.string.NoResult);
            tv.setGravity(Gravity.CENTER);

            sv.setOnTouchListener(null);
            sv.setOnScrollStoppedListener(null);
            swipeContainer.setOnTouchListener(EmptyTouchListener);
            if (IsAsGrid) {
                GridLayout.Spec rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                GridLayout.Spec columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                GridLayout.LayoutParams glm = new GridLayout.LayoutParams(rowSpec, columnSpec);
                glList.addView(tv, glm);
            } else {
                glList.addView(tv);
                tv.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                tv.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            tv.setPadding(0, UIUtils.getDPI(ThisInflater.getContext(), 150), 0, 0);
        } else {
            glList.setPadding(0, 0, 0, 0);
            sv.setOnTouchListener(UPTouchListenerEx);
            sv.setOnScrollStoppedListener(ScrollStoppedListenerEx);
            swipeContainer.setOnTouchListener(null);
            // In grid mode, fewer stations than columns are padded with empty cells: two stations
            // in four columns add two cells built with a null station, and btnSize ends at 4.
            if (IsAsGrid) {
                while (btnSize < AppHelper.getColumnCount(ThisInflater.getContext())) {
                    UIUtils.BuildRadioList(ThisInflater, null, glList, false, IsAsGrid, null, FinishBuildListListener);
                    btnSize++;
                }
            }
        }
        // btnSize is positive here only when something matched, so the scroll bar is shown just
        // then.
        boolean ShowScrollBar = btnSize > 0;
        sv.setVerticalScrollBarEnabled(ShowScrollBar);
    }

    /**
     * Cancels any pending logo pass and queued logo work before posting a new pass, so only the
     * latest one runs.
     */
    static void SetLogosOnDisplay() {
        StopLogosOnDisplay();
        HandlerSetLogosOnDisplay.post(RunnableSetLogosOnDisplay);
    }

    private static void StopLogosOnDisplay() {
        HandlerSetLogosOnDisplay.removeCallbacks(RunnableSetLogosOnDisplay);
        UIUtils.LogosWorkQueue.clear();
    }

    /**
     * Rebuilds only in list mode, forcing it by clearing SelectShot since the filter state itself
     * is unchanged.
     */
    @Override
    public void RefreshListOnFavoriteChange() {
        if (!IsAsGrid) {
            SelectShot = "";
            RefreshList();
        }
    }

    /**
     * Resets each tagged row's logo to the placeholder and clears the logo view's tag, then starts
     * a logo pass for the visible rows. In the linear list, the loop runs from the last child down
     * to index 1.
     */
    @Override
    protected void RefreshLogos() {
        LinearLayout LLGeneralList = FragmentView.findViewById(R.id.LLGeneralList);
        if (LLGeneralList != null) {
            for (int i = LLGeneralList.getChildCount() - 1; i > 0; i--) {
                View child = LLGeneralList.getChildAt(i);
                if (child.getTag() != null) {
                    ImageView thisView = child.findViewById(R.id.IVListItemLogo);
                    if (thisView != null) {
                        thisView.setImageResource(R.drawable.ic_logo);
                        thisView.setTag(null);
                    }
                }
            }
        }
        GridLayout GLList = FragmentView.findViewById(R.id.GLList);
        if ((GLList != null) && (GLList.getChildCount() > 0)) {
            for (int i = GLList.getChildCount() - 1; i >= 0; i--) {
                View child = GLList.getChildAt(i);
                if (child.getTag() != null) {
                    ImageView thisView = child.findViewById(R.id.IVCellItemLogo);
                    if (thisView != null) {
                        thisView.setImageResource(R.drawable.ic_logo);
                        thisView.setTag(null);
                    }
                }
            }
        }
        SetLogosOnDisplay();
    }

    /**
     * Animates the favorite change in the linear list only; grid mode does nothing here.
     */
    @Override
    public void SetFavorite(int StationID, boolean IsFavorite) {
        if (!IsAsGrid) {
            AnimateUtils.AnimateFavoriteInLine(StationID, IsFavorite, FavoriteTab.GeneralTabList,
                    FragmentView.findViewById(R.id.LLGeneralList));
        }
    }

    /**
     * RefreshList rereads the column count and cell size; clearing the key forces the rebuild even
     * though the filter state is unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SelectShot = "";
        RefreshList();
    }

    /**
     * Stores the inflater and the inflated root in the static fields used by every static method;
     * each new view replaces the previous one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ThisInflater = inflater;
        FragmentView = inflater.inflate(R.layout.tab_list1, container, false);
        return FragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // runOnUiThread runs Init at once when onStart is already on the UI thread.
        requireActivity().runOnUiThread(() -> Init());
    }

    public void Init() {
        // Init does its work only when AppHelper.listTabNeedsSetup is set, and clears that flag, so
        // a plain restart keeps the built list.
        if (!AppHelper.listTabNeedsSetup) return;
        // Clears the key and the search text, so the first RefreshList after setup always
        // rebuilds.
        SelectShot = "";
        SelectedText = "";
        AppHelper.listTabNeedsSetup = false;
        AppBarLayout appBarLayout = FragmentView.findViewById(R.id.app_bar_layout);
        appBarLayout.setBackgroundColor(UIColors.getColorByStyleWithOpacity(getActivity(), 3, 10));
        SwipeRefreshLayout SwipeView = FragmentView.findViewById(R.id.SwipeList);
        SwipeView.setProgressViewOffset(false, 0, getResources().getDimensionPixelOffset(R.dimen.swipe_offset_end));
        // Cleared so UPTouchListenerEx registers the scroll listener on this view's tree at the
        // next touch.
        observer = null;
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) SwipeView.getLayoutParams();
        params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        SwipeView.requestLayout();
        SwipeView.setBackgroundColor(UIColors.getColorByStyle(ThisInflater.getContext(), 2));
        GridLayout glList = FragmentView.findViewById(R.id.GLList);
        Spinner CountryControl = FragmentView.findViewById(R.id.SpinnerToolbar_Countries);
        TextView cityText = FragmentView.findViewById(R.id.TVToolbarCity);
        TextView regionText = FragmentView.findViewById(R.id.TVToolbarRegion);
        TextView styleText = FragmentView.findViewById(R.id.TVToolbarStyle);
        TextView filterText = FragmentView.findViewById(R.id.TVToolbarFilter);
        SearchView searchView = FragmentView.findViewById(R.id.SVToolbarSearch);
        ImageView listType = FragmentView.findViewById(R.id.IVToolbarListType);
        UIColors.setListTypeImageResource(getActivity(), listType);
        regionText.getBackground().setColorFilter(UIColors.getTextColorByCurrentScheme(getContext()), PorterDuff.Mode.SRC_ATOP);
        cityText.getBackground().setColorFilter(UIColors.getTextColorByCurrentScheme(getContext()), PorterDuff.Mode.SRC_ATOP);
        styleText.getBackground().setColorFilter(UIColors.getTextColorByCurrentScheme(getContext()), PorterDuff.Mode.SRC_ATOP);
        filterText.getBackground().setColorFilter(UIColors.getTextColorByCurrentScheme(getContext()), PorterDuff.Mode.SRC_ATOP);

        SwipeView.setColorSchemeResources(UIColors.getColorIDByStyle(getActivity(), 4),
                UIColors.getColorIDByStyle(getActivity(), 3),
                UIColors.getColorIDByStyle(getActivity(), 2),
                UIColors.getColorIDByStyle(getActivity(), 1));

        // The countries list is cleared and read again and the saved country restored. InitMode is
        // set just before setSelection, so the selection event keeps the current selectors.
        CountriesList.ClearList();
        AppHelper.selectedCountryId = AppSettings.getCountryCode(ThisInflater.getContext());
        CountryArrayAdapter countriesAdapter = new CountryArrayAdapter(ThisInflater.getContext(), android.R.layout.simple_list_item_activated_1, CountriesList.getCountriesNames(getActivity()));
        CountryControl.setAdapter(countriesAdapter);
        InitMode = true;
        CountryControl.setSelection(CountriesList.getPositionByID(ThisInflater.getContext(), AppHelper.selectedCountryId));
        CountryControl.setOnItemSelectedListener(SpinnerCountriesOnItemSelectedListener);
        RelativeLayout multicanal = FragmentView.findViewById(R.id.multicanal);
        // The folder header leaves the folder, clears every selector and closes an open search.
        // ExSelectedParentID still holds the folder from MultiClickListener, so
        // FinishBuildListListener can scroll back to its row.
        multicanal.setOnClickListener(v -> {
            SelectedParentID = -1;
            SelectedStyleID = -1;
            SelectedRegionID = -1;
            SelectedFilter = -1;
            SelectedCityID = -1;
            if (!searchView.isIconified()) {
                searchView.setQuery("", false);
                searchView.setIconified(true);
                CloseSearchView();
            }
            RefreshList();
        });
        appBarLayout.addOnOffsetChangedListener(this);
        // A pull to refresh collapses the app bar. On Wi-Fi or Ethernet it hides the grid and
        // locks the country spinner while UpdateList runs, and the update callback undoes both.
        SwipeView.setOnRefreshListener(() -> {
            SwipeView.post(() -> {
                appBarLayout.setExpanded(false, true);
                if (AppHelper.isWifiOrEthernet(getContext())) {
                    glList.setVisibility(View.GONE);
                    CountryControl.setEnabled(false);
                    UpdateList(SwipeView, CountryControl, glList, searchView);
                } else SwipeView.setRefreshing(false);
            });
        });
        UIColors.setTextColorIfDarkTheme(getContext(), cityText);
        UIColors.setTextColorIfDarkTheme(getContext(), regionText);
        UIColors.setTextColorIfDarkTheme(getContext(), styleText);
        UIColors.setTextColorIfDarkTheme(getContext(), filterText);
        cityText.setOnClickListener(TVSelectCityOnClickListener);
        regionText.setOnClickListener(TVSelectRegionOnClickListener);
        styleText.setOnClickListener(TVSelectStyleOnClickListener);
        filterText.setOnClickListener(TVSelectFilterOnClickListener);
        listType.setOnClickListener(IVListTypeOnClickListener);
        // Opening the search hides style and filter, disables city, region and country, and
        // stretches the search view; CloseSearchView undoes each step.
        searchView.setOnSearchClickListener(view -> {
            styleText.setVisibility(View.GONE);
            filterText.setVisibility(View.GONE);
            cityText.setEnabled(false);
            regionText.setEnabled(false);
            CountryControl.setEnabled(false);
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) searchView.getLayoutParams();
            param.width = ViewGroup.LayoutParams.MATCH_PARENT;
            param.weight = 1L;
            searchView.setLayoutParams(param);
        });
        searchView.setOnCloseListener(() -> {
            CloseSearchView();
            return false;
        });
        // Each text change and each submit rebuilds at once with the new text, clearing city,
        // style and filter but keeping the region and the open folder.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String SearchText) {
                SelectedCityID = -1;
                SelectedStyleID = -1;
                SelectedText = SearchText;
                SelectedFilter = -1;
                RefreshList();
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String SearchText) {
                SelectedCityID = -1;
                SelectedStyleID = -1;
                SelectedText = SearchText;
                SelectedFilter = -1;
                RefreshList();
                return false;
            }
        });
    }

    /**
     * Each back press undoes one step, in this order: city, region, filter, style, open search,
     * open folder, expanded app bar. Leaving a folder remembers it for the scroll back. Returns
     * false only when nothing is left to undo.
     */
    @Override
    public boolean OnBackPressed() {
        SearchView searchView = FragmentView.findViewById(R.id.SVToolbarSearch);
        if (SelectedCityID > -1) {
            SelectedCityID = -1;
            RefreshList();
            return true;
        }
        if (SelectedRegionID > -1) {
            SelectedRegionID = -1;
            RefreshList();
            return true;
        }
        if (SelectedFilter > -1) {
            SelectedFilter = -1;
            RefreshList();
            return true;
        }
        if (SelectedStyleID > -1) {
            SelectedStyleID = -1;
            RefreshList();
            return true;
        }
        if (!searchView.isIconified()) {
            searchView.setQuery("", false);
            searchView.setIconified(true);
            CloseSearchView();
            return true;
        }
        if (SelectedParentID > -1) {
            ExSelectedParentID = SelectedParentID;
            SelectedParentID = -1;
            RefreshList();
            return true;
        }
        if (m_isExpanded) {
            AppBarLayout appBarLayout = FragmentView.findViewById(R.id.app_bar_layout);
            appBarLayout.setExpanded(false, true);
            return true;
        }
        return false;
    }

    /**
     * Returns the first child of the active container tagged with the station whose ID is
     * ExSelectedParentID, or null when that row is not built yet.
     */
    static View GetFolderView() {
        ViewGroup List;
        if (IsAsGrid)
            List = FragmentView.findViewById(R.id.GLList);
        else
            List = FragmentView.findViewById(R.id.LLGeneralList);
        if (List != null) {
            for (int i = 0; i < List.getChildCount(); i++) {
                View child = List.getChildAt(i);
                if ((child.getTag() != null) && (child.getTag() instanceof RadioStation)) {
                    RadioStation Station = (RadioStation) child.getTag();
                    if ((Station != null) && (Station.ID == ExSelectedParentID)) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Set while a page triggered by scrolling is being built; onScrollChangedListener skips
     * building while it is true, and FinishBuildListListener clears it.
     */
    static boolean InternalScroll = false;
}
