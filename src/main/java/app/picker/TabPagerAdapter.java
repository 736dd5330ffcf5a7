/*
 * Builds the three page fragments once in the constructor and hands the same instances out by
 * position rather than creating them in getItem. The page count comes from iconResIds, so fragment
 * order must match icon order. getItem and getIconResId accept only positions 0 to 2.
 */
package app.picker;

import com.mellabex.radionet.R;
import app.config.AppHelper;
import app.favorites.FavoritesFragment;
import app.favorites.GeneralTabListFragment;
import app.favorites.SettingsFragment;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * Pager adapter for three tabs: Favorites / List / Settings.
 *
 * All three fragments are created up front and the list is shared through
 * AppHelper.pagerFragments.
 */
public class TabPagerAdapter extends FragmentStatePagerAdapter {
    private final ArrayList fragments = new ArrayList<Fragment>();
    // one tab icon per page
    private final int[] iconResIds = new int[] {
            R.drawable.ic_tab_favorites,
            R.drawable.ic_tab_playlist,
            R.drawable.ic_tab_settings
    };

    public TabPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        fragments.add(new FavoritesFragment());
        fragments.add(new GeneralTabListFragment());
        fragments.add(new SettingsFragment());
        // Publishing the list lets other code reach these exact fragment instances; each new
        // adapter replaces the shared list.
        AppHelper.pagerFragments = fragments;
    }

    @Override
    public int getCount() {
        return iconResIds.length;
    }

    @Override
    public Fragment getItem(int position) {
        return (Fragment) fragments.get(position);
    }

    public boolean hasAllFragments() {
        // True as soon as the constructor finishes, since it adds exactly three fragments.
        return fragments.size() == iconResIds.length;
    }

    public int getIconResId(int position) {
        return iconResIds[position];
    }
}
