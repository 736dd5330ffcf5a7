/*
 * Orders radio stations by CountryID, highest first.
 */
package com.mellabex.radionet.comparators;

import com.mellabex.radionet.classes.RadioStation;

import java.util.Comparator;

public class RadioCountryComparator implements Comparator<RadioStation> {
    @Override
    public int compare(RadioStation o1, RadioStation o2) {
        // Reversed subtraction: CountryID 7 versus 3 yields -4, so 7 sorts first.
        return o2.CountryID - o1.CountryID;
    }
}
