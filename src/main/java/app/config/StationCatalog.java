/*
 * Lazily loaded catalog of entries parsed from the items string array into CatalogItem and sorted
 * with ItemComparator. loadItems runs under the class lock and only when the list is empty, so
 * clearItems forces a full rebuild on the next lookup. Readers copy the list before they iterate.
 */
package app.config;

import android.content.Context;

import com.mellabex.radionet.R;

import com.mellabex.radionet.comparators.ItemComparator;

import java.util.ArrayList;
import java.util.Collections;

/**
 * <city_id, city_name, country_id>
 */
public abstract class StationCatalog {
    private static ArrayList<CatalogItem> items = new ArrayList();

    public static void clearItems() {
        items.clear();
    }

    synchronized
    static void loadItems(Context context) {
        if (items == null || items.size() == 0) {
            ArrayList list = new ArrayList();

            for (String item : context.getResources().getStringArray(R.array.items)) {
                list.add(new CatalogItem(item));
            }

            Collections.sort(list, new ItemComparator());

            items = list;
        }
    }

    /**
     * Returns entries matching both the country and the group, loading the catalog first if
     * needed.
     */
    static public ArrayList getItemsByType(Context context, int countryId, int groupId) {
        loadItems(context);

        ArrayList result = new ArrayList();

        ArrayList items = new ArrayList(StationCatalog.items);

        for (Object item : items) {
            CatalogItem catalogItem = (CatalogItem) item;

            // Both the country id and group membership of the entry's cityId must match;
            // GroupRegistry is asked once per entry of that country.
            if (catalogItem.countryId == countryId && GroupRegistry.isInGroup(context, groupId, catalogItem.cityId)) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Returns the name of the first entry with this cityId, or an empty string when none matches.
     */
    public static String getNameById(Context context, int id) {
        loadItems(context);

        for (CatalogItem item : new ArrayList<>(items)) {
            if (item.cityId == id) {
                return item.name;
            }
        }

        return "";
    }
}
