/*
 * Case-insensitive order for plain strings: "abc" and "ABC" compare equal, so a stable sort keeps
 * their input order.
 */
package com.mellabex.radionet.comparators;

import java.util.Comparator;

public class NameComparator implements Comparator<String> {
    @Override
    public int compare(String o1, String o2) {
        // A null name sorts first; otherwise alphabetical, ignoring case.
        if (o1 == null) return -1;
        if (o2 == null) return 1;
        return o1.compareToIgnoreCase(o2);
    }
}
