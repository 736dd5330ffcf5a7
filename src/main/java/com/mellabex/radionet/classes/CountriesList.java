/*
 * Caches countries from a string-array resource whose entries split on a pipe into a numeric ID
 * and a name. It keeps an ID-to-name SparseArray and a separate sorted list of names. Every lookup
 * calls InitList first, which rebuilds the cache whenever either collection is empty. Positions
 * given by callers are indexes into the sorted name list, and the methods convert between those
 * positions and IDs.
 */
package com.mellabex.radionet.classes;

import android.content.Context;
import android.util.SparseArray;

import com.mellabex.radionet.R;
import com.mellabex.radionet.comparators.NameComparator;

import java.util.ArrayList;

public class CountriesList {
    private static SparseArray<String> _Countries = new SparseArray<>();
    private static ArrayList<String> _SortedCountryNames;

    public static void ClearList(){
        _Countries.clear();
    }

    private static void InitList(Context context) {
        synchronized (CountriesList.class) {
            if (_Countries == null || _Countries.size() == 0 || _SortedCountryNames == null || _SortedCountryNames.size() == 0) {
                SparseArray<String> countries = new SparseArray<>();
                ArrayList<String> countryNames = new ArrayList<>();
                String[] arr = context.getResources().getStringArray(R.array.jindex2);
                for (String str : arr) {
                    // Example: an entry "7|Name" becomes key 7 mapped to "Name", and the same
                    // String object also goes into the name list.
                    String[] splitStr = str.split("\\|");
                    countries.append(Integer.valueOf(splitStr[0]), splitStr[1]);
                    countryNames.add(splitStr[1]);
                }
                java.util.Collections.sort(countryNames, new NameComparator());
                _SortedCountryNames = countryNames;
                _Countries = countries;
            }
        }
    }

    /**
     * SparseArray.indexOfValue compares with ==, so a name is found only when it is the same
     * object stored during InitList, as names taken from the sorted list are. A name that doesn't
     * match gives index -1, keyAt throws, and -1 is returned.
     */
    private static int getIDByName(Context context, String name){
        InitList(context);
        int result = -1;
        try {
            result = _Countries.keyAt(_Countries.indexOfValue(name));
        } catch (ArrayIndexOutOfBoundsException e){
            UIUtils.PrintStackTrace(e);
        }
        return result;
    }
    public static int getIDByPosition(Context context, int position){
        InitList(context);
        // Example: if a name is third in sorted order, position 2 returns its ID; a position
        // outside the list makes get throw.
        return getIDByName(context, _SortedCountryNames.get(position));
    }

    static String getNameByID(Context context, int id){
        InitList(context);
        // An ID that isn't present gives an empty string.
        String result = _Countries.get(id);
        if (result != null)
            return result;
        else
            return "";
    }
    public static ArrayList<String> getCountriesNames(Context context){
        InitList(context);
        // Returns the cached list itself, so a caller that changes it changes the cache.
        return _SortedCountryNames;
    }
    /**
     * For each sorted name in turn, scans every key for an entry with that name and this ID. The
     * first hit returns that name's sorted position; an unknown ID returns 0, the same as the
     * first position.
     */
    public static int getPositionByID(Context context, int id){
        InitList(context);
        int pos = 0;
        ArrayList<String> names = new ArrayList<>(_SortedCountryNames);
        for(String name : names) {
            for (int i = 0; i < _Countries.size(); i++) {
                int key = _Countries.keyAt(i);
                String value = _Countries.get(key);
                if (value.equals(name)) {
                    if (key == id) {
                        return pos;
                    }
                }
            }
            pos++;
        }
        pos = 0;
        return pos;
    }
}
