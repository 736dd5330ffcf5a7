/*
 * Holds a favorite's station ID and rate. The constructor parses them from a string through
 * ParamInfo at indexes 0 and 1, and format builds the stored text from a station.
 */
package com.mellabex.radionet.classes;

import android.content.Context;

public class FavoriteItem {
    public static final String SplitSymbol = ",";
    public int ID = 0;
    public int Rate = 0;
    public FavoriteItem(String favoriteItem){
        // Null or empty input keeps ID and Rate at 0.
        if (favoriteItem == null || favoriteItem.equals("")) {
        } else {
            try {
                ParamInfo paramInfo = new ParamInfo(favoriteItem);
                ID = paramInfo.getParamInteger(0, 0);
                Rate = paramInfo.getParamInteger(1, 0);
            } catch (Throwable e) {
                UIUtils.PrintStackTrace(e);
            }
        }
    }
    public static String format(Context context, RadioStation station){
        if (station != null) {
            // Example: station 42 with selected rate 3 gives "42|3"; a null station gives an empty
            // string.
            return String.valueOf(station.ID) + "|" + String.valueOf(station.getRateSelected(context));
        }
        return "";
    }
}
