/*
 * Country lookup built lazily from the jindex2 string array, where each line is an id and a name
 * separated by a pipe. It keeps an id-to-name map and a separately sorted name list, and positions
 * are indexes into that sorted list. Every lookup runs loadIndex first, which rebuilds both
 * whenever either is empty, so clearIndex alone forces a reload.
 */
package app.config;

import android.content.Context;
import android.util.SparseArray;

import com.mellabex.radionet.R;

import com.mellabex.radionet.comparators.NameComparator;

import java.util.ArrayList;
import java.util.Collections;

public abstract class CountryIndex {

    private static ArrayList names;
    private static SparseArray indexById = new SparseArray();

    public static void clearIndex() {
        indexById.clear();
    }

    /**
     * Class-locked so concurrent first lookups build once, with both fields swapped only after
     * parsing. A line without a pipe or with a non-numeric id throws out of here.
     */
    synchronized
    private static void loadIndex(Context context) {
        if (indexById == null || indexById.size() == 0 ||
                names == null || names.size() == 0) {
            SparseArray sparseArray = new SparseArray();
            ArrayList namesLocal = new ArrayList();

            for (String line : context.getResources().getStringArray(R.array.jindex2)) {
                String[] items = line.split("\\|");

                sparseArray.append(Integer.valueOf(items[0]), items[1]);
                namesLocal.add(items[1]);
            }

            Collections.sort(namesLocal, new NameComparator());
            names = namesLocal;
            indexById = sparseArray;
        }
    }

    public static ArrayList getNames(Context context) {
        loadIndex(context);

        return names;
    }

    private static int findIdByName(Context context, String name) {
        loadIndex(context);

        try {
            // indexOfValue compares by reference, which works because the sorted list holds the
            // same String instances as the map; a miss ends in ArrayIndexOutOfBoundsException and
            // -1.
            return indexById.keyAt(indexById.indexOfValue(name));
        } catch (ArrayIndexOutOfBoundsException e) {
            PlayerUi.logError(e);
            return -1;
        }
    }

    public static int getIdByPosition(Context context, int position) {
        loadIndex(context);

        return findIdByName(context, (String) names.get(position));
    }

    static String getNameById(Context context, int id) {
        loadIndex(context);

        String name = (String) indexById.get(id);

        if (name != null) {
            return name;
        }

        return "";
    }

    /**
     * Returns the sorted position of the name whose id matches; an unknown id returns 0, the same
     * as the first entry.
     */
    public static int getPositionById(Context context, int id) {
        loadIndex(context);

        int result = 0;
        for (Object o : new ArrayList(names)) {
            String item = (String) o;

            for (int index = 0; index < indexById.size(); index++) {
                int key = indexById.keyAt(index);
                if (indexById.get(key).equals(item)) {
                    if (key == id) {
                        return result;
                    }
                }
            }

            result++;
        }

        return 0;
    }
}
