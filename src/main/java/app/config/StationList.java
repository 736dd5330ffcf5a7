/*
 * Every public read calls loadEntries first. It parses the resource only while the cached static
 * list is empty, then swaps in a fully built list; clearEntries empties the cache so that the next
 * read parses again.
 */
package app.config;

import android.content.Context;

import com.mellabex.radionet.comparators.StationIdComparator;

import com.mellabex.radionet.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Style names loaded lazily from the station_names resource and kept sorted by
 * StationIdComparator.
 */
public abstract class StationList {
    private static ArrayList<StationEntry> entries = new ArrayList<>();

    public static void clearEntries() {
        entries.clear();
    }

    static synchronized void loadEntries(Context context) {
        // Load only when not loaded yet
        if (entries == null || entries.size() == 0) {
            ArrayList<StationEntry> stationEntries = new ArrayList<>();
            String[] stationArray = context.getResources().getStringArray(R.array.station_names);
            for (String name : stationArray) {
                // Each resource item must have the form id|name, such as "12|Jazz"; the bar is
                // escaped because split takes a regex. An item without a bar, or with a
                // non-numeric id, throws.
                String[] nameStats = name.split("\\|");
                StationEntry entry = new StationEntry();
                entry.setStyleId(Integer.valueOf(nameStats[0]));
                entry.setStyleName(nameStats[1]);
                stationEntries.add(entry);
            }
            Collections.sort(stationEntries, new StationIdComparator());
            entries = stationEntries;
        }
    }

    public static String getNameById(Context context, int id) {
        loadEntries(context);
        for (StationEntry se : entries) {
            if (se.getStyleId() == id) return se.getStyleName();
        }
        return "";
    }

    /**
     * Returns the cached list itself, so any change a caller makes to it alters what later calls
     * see.
     */
    public static ArrayList getEntries(Context context) {
        loadEntries(context);
        return entries;
    }
}
