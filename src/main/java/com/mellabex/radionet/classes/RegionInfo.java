/*
 * Parses one region entry through ParamInfo, reading position 0 as the ID, 1 as the name, 2 as the
 * country and 3 as a list of city IDs. A null source, or a parse failure, leaves CitiesID null and
 * the other fields at their defaults.
 */
package com.mellabex.radionet.classes;

import java.util.ArrayList;

public class RegionInfo
{
    public int RegionID;
    public String RegionName;
    public int CountryID;
    ArrayList<Integer> CitiesID;

    RegionInfo(String plainSource)
    {
        if (plainSource == null)
            return;

        try
        {
            ParamInfo ParamInfo = new ParamInfo(plainSource);
            RegionID = ParamInfo.getParamInteger(0, 0);
            RegionName = ParamInfo.getParamString(1, "");
            CountryID = ParamInfo.getParamInteger(2, 0);

            CitiesID = ParamInfo.getParamArrayInteger(3);
        }
        catch (Throwable throwable) {
            UIUtils.PrintStackTrace(throwable);
        }
    }
}
