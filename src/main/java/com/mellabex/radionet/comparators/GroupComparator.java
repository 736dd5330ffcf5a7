/*
 * Sorts station groups by name alphabetically, ignoring case; a null name throws
 * NullPointerException.
 */
package com.mellabex.radionet.comparators;

import app.config.StationGroup;

import java.util.Comparator;

public class GroupComparator implements Comparator<StationGroup> {
    @Override
    public int compare(StationGroup o1, StationGroup o2) {
        return o1.name.compareToIgnoreCase(o2.name);
    }
}
