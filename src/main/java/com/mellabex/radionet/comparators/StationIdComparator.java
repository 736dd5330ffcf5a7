/*
 * Orders station entries by style name alphabetically, ignoring case; a null style name throws.
 */
package com.mellabex.radionet.comparators;

import app.config.StationEntry;

import java.util.Comparator;

public class StationIdComparator implements Comparator<StationEntry> {
    @Override
    public int compare(StationEntry o1, StationEntry o2) {
        return o1.getStyleName().compareToIgnoreCase(o2.getStyleName());
    }
}
