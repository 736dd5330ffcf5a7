package com.mellabex.radionet.comparators;

import com.mellabex.radionet.classes.CityInfo;

import java.util.Comparator;

public class CityNameComparator implements Comparator<CityInfo> {
    @Override
    public int compare(CityInfo o1, CityInfo o2) {
        // Orders cities by name alphabetically, ignoring case.
        return o1.CityName.compareToIgnoreCase(o2.CityName);
    }
}
