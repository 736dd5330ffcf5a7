/*
 * Orders radio stations by ID, highest first.
 */
package com.mellabex.radionet.comparators;

import com.mellabex.radionet.classes.RadioStation;

import java.util.Comparator;

public class RadioIDComparator implements Comparator<RadioStation> {
    @Override
    public int compare(RadioStation o1, RadioStation o2) {
        // Computing o2 minus o1 reverses the order: IDs 9 and 4 give -5, so 9 comes first.
        return o2.ID - o1.ID;
    }
}
