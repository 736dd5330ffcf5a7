/*
 * Static helpers over DBUtils for station and favorites queries, combined with AppSettings values
 * and the shared AppHelper.currentStation. Each method opens its own DBUtils. Last and Next
 * navigation read AppHelper.currentStation, and DB_getRadioStation_Last also sets it when it is
 * null. Changing a favorite updates the database flag, then the saved favorites order, and then
 * runs a backup.
 */
package com.mellabex.radionet.classes;

import app.config.AppSettings;
import app.config.AppHelper;
import app.config.StationUtils;
import android.content.Context;

import com.mellabex.radionet.database.DBUtils;

import java.util.ArrayList;

public class StationsList
{
    /**
     * The backup is done inside getFavoritesForBackup; the return value is not used here.
     */
    public static void BackupFavorites(Context context)
    {
        DBUtils dbUtils = new DBUtils(context);
        dbUtils.getFavoritesForBackup(context);
    }

    public static int DB_getFavoritesCount(Context context)
    {
        DBUtils dbUtils = new DBUtils(context);
        return dbUtils.getFavoritesCount();
    }

    /**
     * Returns false when no station is current.
     */
    public static boolean DB_getIfCurrentFavorite(Context context)
    {
        if(AppHelper.currentStation != null)
            return DB_getIfFavorite(context, AppHelper.currentStation.stationId);
        return false;
    }

    public static boolean DB_getIfFavorite(Context context, int id)
    {
        DBUtils dbUtils = new DBUtils(context);
        return dbUtils.getIfFavorite(id);
    }

    public static boolean DB_getIsRadioInfoLoaded(Context context)
    {
        DBUtils dbUtils = new DBUtils(context);
        // Station data counts as loaded only when both the station table and the logo-code table
        // have rows.
        return ((dbUtils.getRadioInfoCount() > 0) && (dbUtils.getLogoCodesCount() > 0));
    }

    public static int DB_getRadioFolderCountByID(Context context, int id)
    {
        DBUtils dbUtils = new DBUtils(context);
        return dbUtils.getRadioFolderCountByID(id);
    }

    public static RadioStation DB_getRadioStationByID(Context context, int id)
    {
        DBUtils dbUtils = new DBUtils(context);
        return dbUtils.getRadioStationByID(id);
    }

    /**
     * Returns "" when no station has that ID.
     */
    public static String DB_getRadioStationNameByID(Context context, int id)
    {
        DBUtils dbUtils = new DBUtils(context);
        RadioStation radioStation = dbUtils.getRadioStationByID(id);

        if (radioStation != null)
            return radioStation.Name;

        return "";
    }

    /**
     * The result is cached in AppHelper.currentStation. The saved ID is tried first, and only
     * when it is above -1. If no station is found, it falls back to the next station going
     * forward.
     */
    public static RadioStation DB_getRadioStation_Last(Context context)
    {
        // The lookup runs only while no station is cached, so later calls skip the saved-ID and
        // next-station steps.
        if(AppHelper.currentStation == null)
        {
            int LastID = AppSettings.getLastRadioStation(context);
            if (LastID > -1)
            {
                AppHelper.currentStation = StationUtils.getStation(context, LastID);
            }
            if (AppHelper.currentStation == null)
            {
                AppHelper.currentStation = StationUtils.getNextStation(context, true);
            }
        }
        // Returns a freshly loaded database row for the cached station's stationId, not the cached
        // object itself.
        return AppHelper.currentStation == null ? null : DB_getRadioStationByID(context, AppHelper.currentStation.stationId);
    }

    /**
     * The starting ID is the current station's ID, or the saved last station when there is no
     * current station or its ID is 0.
     */
    public static RadioStation DB_getRadioStation_Next(Context context, boolean isForward)
    {
        int lastID = 0;

        if(AppHelper.currentStation != null)
            lastID = AppHelper.currentStation.stationId;

        if(lastID == 0)
            lastID = AppSettings.getLastRadioStation(context);

        DBUtils dbUtils = new DBUtils(context);
        // The isNaviFavorites setting is passed on to DBUtils, which decides how stepping is
        // restricted.
        return dbUtils.getRadioStation_Next(context, lastID, AppSettings.isNaviFavorites(context), isForward);
    }

    /**
     * The pick is limited to the country saved in settings. The event is sent only when a station
     * was found.
     */
    public static RadioStation DB_getRadioStation_Random(Context context)
    {
        int SelectedCountry = AppSettings.getCountryCode(context);
        DBUtils dbUtils = new DBUtils(context);

        RadioStation radioStation = dbUtils.getRadioStation_Random(SelectedCountry);

        if(radioStation != null)
            AppHelper.sendEvent(context, "AUDIO_SERVICE", "RANDOM", radioStation.Name);

        return radioStation;
    }

    public static ArrayList<RadioStation> DB_selectFavoritesRadios(Context context)
    {
        DBUtils dbUtils = new DBUtils(context);
        return dbUtils.getFavoritesRadioInfoList(context);
    }

    public static ArrayList<RadioStation> DB_selectRadiosByCountry(Context context, int idCountry)
    {
        DBUtils dbUtils = new DBUtils(context);
        return dbUtils.getRadioInfoListByCountry(idCountry);
    }

    public static ArrayList<RadioStation> DB_selectRadiosByLastAddedCount(Context context, int countrySort)
    {
        DBUtils dbUtils = new DBUtils(context);
        // Results are capped at 50 stations.
        return dbUtils.getLastAddedRadioInfoList(countrySort, 50);
    }

    public static ArrayList<RadioStation> DB_selectRadiosByLastListenedCount(Context context)
    {
        String Favorites_old = AppSettings.getLastListened(context);
        // The last-listened setting is a comma-separated list of station IDs, passed to DBUtils as
        // strings and capped at 50.
        String[] Part = Favorites_old.split(",");

        DBUtils dbUtils = new DBUtils(context);
        return dbUtils.getLastListenedRadioInfoList(Part, 50);
    }

    public static ArrayList<RadioStation> DB_selectRadiosByText(Context context, int idCountry, String find)
    {
        DBUtils dbUtils = new DBUtils(context);
        return dbUtils.getRadioInfoListByText(idCountry, find);
    }

    /**
     * Does nothing for a null station. The saved favorites order is kept as string IDs.
     */
    public static void SetFavorite(Context context, RadioStation radioStation, boolean setIsFavorite)
    {
        if (radioStation != null)
        {
            DBUtils dbUtils = new DBUtils(context);
            dbUtils.setFavoriteRadioInfo(radioStation.ID, setIsFavorite);

            int[] LinearFavorites = AppSettings.getFavoritesSort(context);
            ArrayList<String> LinearFavoritesList = new ArrayList<>();

            if (LinearFavorites != null)
            {
                for(int Favorite : LinearFavorites)
                {
                    LinearFavoritesList.add(String.valueOf(Favorite));
                }
            }

            // Removing first and appending again moves a favorited station to the end of the
            // order. For example, order [5, 9, 7] becomes [5, 7, 9] when 9 is favorited, and [9,
            // 7] when 5 is unfavorited. Only the first copy of an ID is removed.
            LinearFavoritesList.remove(String.valueOf(radioStation.ID));

            if(setIsFavorite)
                LinearFavoritesList.add(String.valueOf(radioStation.ID));

            AppSettings.setFavoritesSort(context, LinearFavoritesList);

            // The backup runs after both the database flag and the saved order are updated, so it
            // sees the new state.
            BackupFavorites(context);
        }
    }

}
