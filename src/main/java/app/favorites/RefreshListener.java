/*
 * Holds the fragment and the stations tab views, captured once at construction, and forwards the
 * same references to the static GeneralTabListFragment.startRefresh on every swipe gesture.
 */
package app.favorites;

import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.gridlayout.widget.GridLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Pull-to-refresh on the stations tab: hands the views on to GeneralTabListFragment.startRefresh,
 * which runs the station update and rebuilds the list.
 */
public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * The fields are final, so a listener always refreshes the views it was built with, and a
     * recreated view hierarchy needs a new listener.
     */
    private final GeneralTabListFragment fragment;
    private final SwipeRefreshLayout refreshLayout;
    private final AppBarLayout appBarLayout;
    private final GridLayout grid;
    private final Spinner spinner;
    private final SearchView searchView;

    public RefreshListener(GeneralTabListFragment fragment, SwipeRefreshLayout refreshLayout, AppBarLayout appBarLayout,
                           GridLayout grid, Spinner spinner, SearchView searchView) {
        this.fragment = fragment;
        this.refreshLayout = refreshLayout;
        this.appBarLayout = appBarLayout;
        this.grid = grid;
        this.spinner = spinner;
        this.searchView = searchView;
    }

    @Override
    public void onRefresh() {
        // setRefreshing is never called here, so ending the refresh indicator is left to
        // startRefresh.
        GeneralTabListFragment.startRefresh(fragment, refreshLayout, appBarLayout, grid, spinner, searchView);
    }
}
