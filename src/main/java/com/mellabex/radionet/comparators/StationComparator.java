package com.mellabex.radionet.comparators;

import android.content.Context;

import app.config.Station;
import app.config.AppSettings;

import java.util.Comparator;

/**
 * Orders stations by their positions in the saved favorites ID list, which is read only once, at
 * construction.
 */
public class StationComparator implements Comparator<Station> {
    private int[] _favoritesSort;
    private boolean _forward = true;

    public StationComparator(Context context) {
        _favoritesSort = AppSettings.getFavoritesSort(context);
    }

    public StationComparator(Context context, boolean ascending) {
        _favoritesSort = AppSettings.getFavoritesSort(context);
        _forward = ascending;
    }

    @Override
    public int compare(Station o1, Station o2) {
        // Stays 0, a tie, when neither ID appears in the list.
        int result = 0;

        // The station whose ID appears last in the saved order decides the result
        for (int id : _favoritesSort) {
            if (id == o1.stationId) result = 1;
            else if (id == o2.stationId) result = -1;
        }

        if (!_forward) result *= -1;

        return result;
    }
}
