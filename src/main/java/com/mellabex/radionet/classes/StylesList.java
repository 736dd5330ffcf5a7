/*
 * Builds a shared, name-sorted cache of style ID/name pairs from a string-array resource and
 * answers lookups from it. Each lookup calls InitList first, which rebuilds only while the cache
 * is empty, so ClearList makes the next lookup reload.
 */
package com.mellabex.radionet.classes;

import android.content.Context;

import com.mellabex.radionet.R;

import java.util.ArrayList;
import java.util.Collections;

public class StylesList {

    private static ArrayList<StyleInfo> _Styles = new ArrayList<>();

    public static void ClearList(){
        _Styles.clear();
    }

    /**
     * Each entry must be "number|name": a non-numeric ID throws NumberFormatException and a
     * missing "|" throws ArrayIndexOutOfBoundsException. The list is built and sorted in a local
     * variable, then assigned to the shared field in one step.
     */
    static void InitList(Context ctx) {
        synchronized (StylesList.class) {
            if (_Styles == null || _Styles.size() == 0) {
                ArrayList<StyleInfo> list_newstyles = new ArrayList<>();
                String[] data = ctx.getResources().getStringArray(R.array.station_names);
                for (String item : data) {
                    String[] sp = item.split("\\|");
                    StyleInfo si = new StyleInfo();
                    si.setStyleID(Integer.valueOf(sp[0]));
                    si.setStyleName(sp[1]);
                    list_newstyles.add(si);
                }
                Collections.sort(list_newstyles, (a, b) -> a.getStyleName().compareToIgnoreCase(b.getStyleName()));
                _Styles = list_newstyles;
            }
        }
    }

    public static String getNameByID(Context ctx, int id){
        InitList(ctx);
        for (StyleInfo si:_Styles) {
            if(si.getStyleID() == id) return si.getStyleName();
        }
        return "";
    }

    public static ArrayList<StyleInfo> getStyleInfos(Context ctx) {
        InitList(ctx);
        return _Styles;
    }
}
