/*
 * Sorts stations into the user's saved favourites order by looking up each station ID in the array
 * AppSettings returns, optionally reversed.
 */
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
        return compareIds(o1.stationId, o2.stationId);
    }

    // By station id, so that the old lists of RadioStation (DBUtils) sort the same way.
    public int compareIds(int id1, int id2) {
        // Stays 0, a tie, when neither ID appears in the list.
        int result = 0;

        // The station whose ID appears last in the saved order decides the result
        for (int id : _favoritesSort) {
            // For the list [5, 9], compareIds(9, 5) sees 5 first (result -1) and then 9 (result
            // 1), so 9 sorts after 5. With [5], compareIds(5, 7) is 1, so an unlisted station
            // comes before a listed one.
            if (id == id1) result = 1;
            else if (id == id2) result = -1;
        }

        // Descending order only flips the sign, so ties stay ties.
        if (!_forward) result *= -1;

        return result;
    }
}
