/*
 * Keeps a static, name-sorted cache of RegionInfo built from the array_regions resource, and
 * answers region lookups by region, city or country ID. Every lookup first calls InitList, which
 * fills the cache only while it is empty. After ClearList, the next lookup reloads the cache.
 * Lookups scan the list in name order and return the first match.
 */
package com.mellabex.radionet.classes;

import android.content.Context;

import com.mellabex.radionet.R;

import java.util.ArrayList;
import java.util.Collections;

public class RegionsList
{
    private static ArrayList<RegionInfo> _RegionInfos = new ArrayList<>();

    /**
     * Emptying the cache makes the next lookup rebuild it from resources.
     */
    public static void ClearList()
    {
        _RegionInfos.clear();
    }

    /**
     * Returns 0 when no region lists the city. RadioStation stores this result as its RegionID.
     */
    static int DetectRegionByCityID(Context context, int cityid)
    {
        InitList(context);

        for(RegionInfo regionInfo : _RegionInfos)
        {
            for(int mcityid : regionInfo.CitiesID)
            {
                if(mcityid == cityid)
                    return regionInfo.RegionID;
            }
        }

        return 0;
    }

    public static boolean IfCityInRegion(Context context, int regionID, int cityID)
    {
        // A region ID of -1 matches every city.
        if (regionID == -1)
            return true;

        InitList(context);

        for(RegionInfo regionInfo : _RegionInfos)
        {
            if (regionInfo.RegionID == regionID)
            {
                for(int cid : regionInfo.CitiesID)
                {
                    if (cid == cityID)
                        return true;
                }

                // Region IDs are treated as unique, so the search stops after the first region
                // with a matching ID.
                break;
            }
        }

        return false;
    }

    private static void InitList(Context context)
    {
        synchronized (RegionsList.class)
        {
            // The new list is fully built and sorted before being assigned, and the lock makes
            // concurrent first calls build it only once. An empty resource array leaves the list
            // empty, so it is rebuilt on each call.
            if ((_RegionInfos == null) || (_RegionInfos.size() == 0))
            {
                ArrayList<RegionInfo> ri = new ArrayList<>();

                String[] reginfos = context.getResources().getStringArray(R.array.array_regions);

                for(String reginfo : reginfos)
                {
                    ri.add(new RegionInfo(reginfo));
                }

                // The sort is case-insensitive by name, so every lookup and
                // getRegionInfosByCountryID return regions in alphabetical order.
                Collections.sort(ri, (a, b) -> a.RegionName.compareToIgnoreCase(b.RegionName));

                _RegionInfos = ri;
            }
        }
    }

    /**
     * If a city appeared in several regions, the name of the first region in alphabetical order is
     * returned. Returns "" when no region lists the city.
     */
    static String getNameByCityID(Context context, int cityid)
    {
        InitList(context);

        for(RegionInfo regionInfo : _RegionInfos)
        {
            for(int mcityid : regionInfo.CitiesID)
            {
                if(cityid == mcityid)
                    return regionInfo.RegionName;
            }
        }

        return "";
    }

    public static String getNameByID(Context context, int id)
    {
        InitList(context);

        for(RegionInfo regionInfo : _RegionInfos)
        {
            if(regionInfo.RegionID == id)
                return regionInfo.RegionName;
        }
        return "";
    }

    /**
     * Returns a new list, which keeps the alphabetical order of the cache.
     */
    public static ArrayList<RegionInfo> getRegionInfosByCountryID(Context context, int countryid)
    {
        InitList(context);

        ArrayList<RegionInfo> res = new ArrayList<>();

        for(RegionInfo regionInfo : _RegionInfos)
        {
            if(regionInfo.CountryID == countryid)
            {
                res.add(regionInfo);
            }
        }

        return res;
    }
}
