package com.mellabex.radionet.comparators;

import android.content.Context;

import com.mellabex.radionet.classes.RadioStation;
import com.mellabex.radionet.classes.SPUtils;

import java.util.Comparator;

/**
 * Orders stations by their positions in the saved favorites ID list, which is read only once, at
 * construction.
 */
public class RadioUserSortComparator implements Comparator<RadioStation> {
    private int[] _favoritesSort;
    private boolean _forward = true;

    public RadioUserSortComparator(Context context) {
        _favoritesSort = SPUtils.Settings_GetFavoritesSort(context);
    }

    public RadioUserSortComparator(Context context, boolean ascending) {
        _favoritesSort = SPUtils.Settings_GetFavoritesSort(context);
        _forward = ascending;
    }

    @Override
    public int compare(RadioStation o1, RadioStation o2) {
        // Stays 0, a tie, when neither ID appears in the list.
        int result = 0;

        // The station whose ID appears last in the saved order decides the result
        for (int id : _favoritesSort) {
            if (id == o1.ID) result = 1;
            else if (id == o2.ID) result = -1;
        }

        if (!_forward) result *= -1;

        return result;
    }
}
