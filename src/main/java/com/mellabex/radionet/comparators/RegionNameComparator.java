package com.mellabex.radionet.comparators;

import com.mellabex.radionet.classes.RegionInfo;

import java.util.Comparator;

public class RegionNameComparator implements Comparator<RegionInfo> {
    @Override
    public int compare(RegionInfo o1, RegionInfo o2) {
        return o1.RegionName.compareToIgnoreCase(o2.RegionName);
    }
}
