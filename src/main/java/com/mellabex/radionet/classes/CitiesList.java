/*
 * Keeps a lazily built, name-sorted static cache of cities read from a string-array resource, and
 * answers lookups by country and region or by city ID. Each public lookup calls InitList first,
 * which fills the cache only when it is empty. ClearList empties it, so the next lookup reads the
 * resource again.
 */
package com.mellabex.radionet.classes;

import android.content.Context;

import com.mellabex.radionet.R;

import java.util.ArrayList;

public class CitiesList {
    private static ArrayList<CityInfo> _CityInfos = new ArrayList<>();
    public static void ClearList(){
        _CityInfos.clear();
    }
    static void InitList(Context context){
        synchronized(CitiesList.class) {
        // Builds into a local list and assigns it only after sorting, so the shared field moves
        // from the old list straight to a finished one.
        if (_CityInfos == null || _CityInfos.size() == 0 ) {
            ArrayList<CityInfo> cityInfos = new ArrayList<>();
            String[] cities = context.getResources().getStringArray(R.array.items);
            for(String city : cities){
                CityInfo cityInfo = new CityInfo(city);
                cityInfos.add(cityInfo);
            }
            java.util.Collections.sort(cityInfos, (a, b) -> a.CityName.compareToIgnoreCase(b.CityName));
            _CityInfos = cityInfos;
        }
        }
    }
    public static ArrayList<CityInfo> getCityInfosByCountryID(Context context, int countryID, int regionID){
        InitList(context);
        ArrayList<CityInfo> cityInfos = new ArrayList<>();
        // Lookups iterate a copy of the cache, and results keep its case-insensitive name order.
        ArrayList<CityInfo> cities = new ArrayList<>(_CityInfos);
        for(CityInfo city : cities){
            if (city.CountryID == countryID) {
                if (RegionsList.IfCityInRegion(context, regionID, city.CityID)) {
                    cityInfos.add(city);
                }
            }
        }
        return cityInfos;
    }
    public static String getNameByID(Context context, int cityID){
        InitList(context);
        ArrayList<CityInfo> cities = new ArrayList<>(_CityInfos);
        for(CityInfo city : cities){
            if (city.CityID == cityID)
                return city.CityName;
        }
        // An unknown ID yields an empty string, not null.
        return "";
    }
}
