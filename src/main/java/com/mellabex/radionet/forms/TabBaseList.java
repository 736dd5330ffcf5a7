/*
 * Abstract base for list tab fragments that also tracks whether the app bar is expanded.
 */
package com.mellabex.radionet.forms;

import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;

public abstract class TabBaseList extends Fragment implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Static, so every tab shares one flag; an offset of 0 means the app bar is fully expanded.
     */
    protected static boolean m_isExpanded;

    public abstract boolean OnBackPressed();

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        m_isExpanded = i == 0;
    }

    protected abstract void RefreshLogos();

    public abstract void SetFavorite(int RowId, boolean Favorite);

    public abstract void RefreshListOnFavoriteChange();
}
