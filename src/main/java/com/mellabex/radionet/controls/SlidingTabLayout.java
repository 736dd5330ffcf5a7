/*
 * Wraps TabLayout with the setter names of the older sliding tab strip, so callers configure it
 * the same way; setViewPager links it to the pager and puts the adapter's icon on each tab.
 */
package com.mellabex.radionet.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.picker.TabPagerAdapter;

/**
 * The tab strip over the main pager: one icon tab per page (the pages have no titles), a tap
 * selects the page and the indicator follows the pager.
 */
public class SlidingTabLayout extends TabLayout {
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private TabColorizer tabColorizer;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
    }

    // As in the usual sliding tab strip, fixed indicator colours replace the colourizer.
    public void setSelectedIndicatorColors(int... colors) {
        // Only the first colour is used, so at least one must be passed or the call throws
        // ArrayIndexOutOfBoundsException.
        tabColorizer = null;
        setSelectedTabIndicatorColor(colors[0]);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        // Passing false changes nothing and keeps the mode and gravity already set.
        if (distributeEvenly) {
            setTabMode(MODE_FIXED);
            setTabGravity(GRAVITY_FILL);
        }
    }

    public void setViewPager(ViewPager viewPager) {
        setupWithViewPager(viewPager);
        // The pager must use TabPagerAdapter or the cast throws; icons are set after
        // setupWithViewPager has made one tab per page.
        TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
        for (int i = 0; i < getTabCount(); i++) {
            getTabAt(i).setIcon(adapter.getIconResId(i));
        }
    }
}
