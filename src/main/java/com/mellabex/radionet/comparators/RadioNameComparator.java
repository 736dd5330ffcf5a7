/*
 * Groups stations by ParentID, highest first, then sorts each group's names alphabetically,
 * ignoring case.
 */
package com.mellabex.radionet.comparators;

import com.mellabex.radionet.classes.RadioStation;

import java.util.Comparator;

public class RadioNameComparator implements Comparator<RadioStation> {
    @Override
    public int compare(RadioStation o1, RadioStation o2) {
        // Names are compared only when the ParentIDs match.
        if (o2.ParentID != o1.ParentID) return o2.ParentID - o1.ParentID;
        return o1.Name.compareToIgnoreCase(o2.Name);
    }
}
