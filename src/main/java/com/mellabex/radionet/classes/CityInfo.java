/*
 * Parses one city entry with ParamInfo into an ID at index 0, a name at index 1 and a country ID
 * at index 2; a null entry or a thrown parse error leaves unassigned fields at 0 and null.
 */
package com.mellabex.radionet.classes;

public class CityInfo {
    public int CityID;
    public String CityName;
    public int CountryID;
    CityInfo(String cityInfo){
        if (cityInfo != null) {
            try {
                ParamInfo paramInfo = new ParamInfo(cityInfo);
                CityID = paramInfo.getParamInteger(0, 0);
                CityName = paramInfo.getParamString(1, "");
                CountryID = paramInfo.getParamInteger(2, 0);
            } catch (Throwable e) {
                UIUtils.PrintStackTrace(e);
            }
        }
    }
}
