/*
 * Abstract fragment base that leaves data loading, view setup and per-station favorite updates to
 * subclasses, and tracks whether a watched app bar is fully expanded.
 */
package app.favorites;

import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;

public abstract class BaseFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener {
    /**
     * Static, so one flag is shared by every subclass instance; onOffsetChanged sets it true only
     * at offset 0 and false at any other offset.
     */
    protected static boolean appBarExpanded;

    protected abstract void loadData();
    public abstract void initViews();
    public abstract void updateFavorite(int stationId,
                                        boolean favorite);

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        appBarExpanded = verticalOffset == 0;
    }
}
