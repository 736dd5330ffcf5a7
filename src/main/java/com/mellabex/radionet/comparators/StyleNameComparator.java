package com.mellabex.radionet.comparators;

import com.mellabex.radionet.classes.StyleInfo;

import java.util.Comparator;

public class StyleNameComparator implements Comparator<StyleInfo> {
    @Override
    public int compare(StyleInfo o1, StyleInfo o2) {
        return o1.getStyleName().compareToIgnoreCase(o2.getStyleName());
    }
}
