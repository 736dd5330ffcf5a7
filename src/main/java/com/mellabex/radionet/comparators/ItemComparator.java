/*
 * Compares catalog items by their name field, so a null name on either item throws
 * NullPointerException.
 */
package com.mellabex.radionet.comparators;

import app.config.CatalogItem;

import java.util.Comparator;

public class ItemComparator implements Comparator<CatalogItem> {
    @Override
    public int compare(CatalogItem o1, CatalogItem o2) {
        // Orders cities by name alphabetically, ignoring case.
        return o1.name.compareToIgnoreCase(o2.name);
    }
}
