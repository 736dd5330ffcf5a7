/*
 * Feeds a view pager with three fixed tab fragments, created once and returned by position. Each
 * tab is drawn from an icon selector rather than a title. The fragment list is also handed to
 * AppHelper so other code can reach the same instances.
 */
package com.mellabex.radionet.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.mellabex.radionet.R;
import app.config.AppHelper;
import com.mellabex.radionet.forms.TabFavoritesList;
import com.mellabex.radionet.forms.TabGeneralList;
import com.mellabex.radionet.forms.TabSettings;

import java.util.ArrayList;

public class TabsPagerAdapter extends FragmentStatePagerAdapter {
    //region TabImages
    private int[] TabImagesResId = { R.drawable.selector_tab_icon1, R.drawable.selector_tab_icon2, R.drawable.selector_tab_icon3 };
    //endregion
    //region Fragments
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    //endregion

    public TabsPagerAdapter(FragmentManager fm) {
        // The order of these adds fixes the tab positions: favorites 0, general list 1, settings
        // 2. This order must match the order of TabImagesResId.
        super(fm);
        mFragments.add(new TabFavoritesList());
        mFragments.add(new TabGeneralList());
        mFragments.add(new TabSettings());

        // Shares this adapter's own list, so AppHelper sees the same fragment objects the pager
        // shows.
        AppHelper.pagerFragments = mFragments;
    }

    /**
     * True when the fragment count equals the icon count, which is three after the constructor
     * runs.
     */
    public boolean IsFragmentLoaded() {
        return mFragments.size() == TabImagesResId.length;
    }

    @Override
    public int getCount() {
        // The page count comes from the icon array, so a new tab needs both a fragment and an
        // icon.
        return TabImagesResId.length;
    }

    @Override
    @NonNull
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // No text titles; tabs get their look from getDrawableId instead.
        return null;
    }

    public int getDrawableId(int position) {
        return TabImagesResId[position];
    }
}
