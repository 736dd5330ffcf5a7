/*
 * Static helpers over RadioDatabase for station lookup, navigation and favourites; each database
 * access constructs a new RadioDatabase. The current station lives in the shared static
 * AppHelper.currentStation: getCurrentStation fills it lazily, getNextStation starts from it, and
 * isCurrentFavorite checks it. Favourites are kept in two places that setFavorite updates
 * together, the selected flag in the database and the order list in AppSettings, followed by a
 * backup.
 */
package app.config;

import android.content.Context;

import app.radio.RadioDatabase;

import java.util.ArrayList;

public abstract class StationUtils {
    public static void backUpFavorites(Context context) {
        RadioDatabase database = new RadioDatabase(context);
        database.backUpFavorites(context);
    }

    public static int getFavoriteCount(Context context) {
        RadioDatabase database = new RadioDatabase(context);
        return database.countSelected();
    }

    public static boolean isCurrentFavorite(Context context) {
        if (AppHelper.currentStation != null) {
            return StationUtils.isFavorite(context, AppHelper.currentStation.stationId);
        } else return false;
    }

    public static boolean isFavorite(Context context, int stationId) {
        RadioDatabase database = new RadioDatabase(context);
        return database.isSelected(stationId);
    }

    public static boolean hasStations(Context context) {
        RadioDatabase database = new RadioDatabase(context);
        // True only when both stations and logo codes exist; if either count is zero, the result
        // is false.
        return database.countStations() > 0 && database.countLogoCodes() > 0;
    }

    public static int getChildCount(Context context, int parentId) {
        RadioDatabase database = new RadioDatabase(context);
        return database.countByParent(parentId);
    }

    public static Station getStation(Context context, int stationId) {
        RadioDatabase database = new RadioDatabase(context);
        return database.getStation(stationId);
    }

    public static String getStationName(Context context, int stationId) {
        RadioDatabase database = new RadioDatabase(context);
        Station station = database.getStation(stationId);
        String stationName = "";
        if (station != null) stationName = station.name;
        return stationName;
    }

    /**
     * Resolves the current station lazily: the saved last station id (default 1) is looked up
     * first, and if that gives null, the next station going forward is used. Once set,
     * AppHelper.currentStation is returned unchanged on later calls.
     */
    public static Station getCurrentStation(Context context) {
        if (AppHelper.currentStation == null) {
            int lastRadioStation = AppSettings.getLastRadioStation(context);
            if (lastRadioStation > -1) {
                AppHelper.currentStation = StationUtils.getStation(context, lastRadioStation);
            }
            if (AppHelper.currentStation == null) {
                AppHelper.currentStation = StationUtils.getNextStation(context, true);
            }
        }
        return AppHelper.currentStation;
    }

    public static Station getNextStation(Context context, boolean goForward) {
        // The start id comes from the current station, or from the saved last station when there
        // is none or its id is 0. The database then steps forward or backward, with the
        // isNaviFavorites setting passed along.
        int currentStationId = 0;
        if (AppHelper.currentStation != null)
            currentStationId = AppHelper.currentStation.stationId;
        if (currentStationId == 0)
            currentStationId = AppSettings.getLastRadioStation(context);

        RadioDatabase database = new RadioDatabase(context);
        return database.getNextStation(context, currentStationId, AppSettings.isNaviFavorites(context), goForward);
    }

    public static Station getRandomStation(Context context) {
        RadioDatabase database = new RadioDatabase(context);
        // Picks a random station for the resolved country id and sends an AUDIO_SERVICE/RANDOM
        // event with its name only when one was found.
        Station station = database.getRandomStation(AppSettings.getCountryCode(context));
        if (station != null)
            AppHelper.sendEvent(context, "AUDIO_SERVICE",
                    "RANDOM", station.name);
        return station;
    }

    public static ArrayList getFavoriteStations(Context context) {
        RadioDatabase database = new RadioDatabase(context);
        return database.getSelectedStations(context);
    }

    public static ArrayList getStationsByCountry(Context context, int countryId) {
        RadioDatabase database = new RadioDatabase(context);
        return database.getStationsByCountry(countryId);
    }

    public static ArrayList getRecentStations(Context context, int country) {
        RadioDatabase database = new RadioDatabase(context);
        return database.getLatestStations(country, 50);
    }

    public static ArrayList getLastStations(Context context) {
        // LastListened is a comma list of ids. When it is empty, split yields one empty string
        // rather than an empty array; at most 50 stations are requested.
        String[] stationIds = AppSettings.getLastListened(context).split(",");

        RadioDatabase database = new RadioDatabase(context);
        return database.getStationsByIds(stationIds, 50);
    }

    public static ArrayList searchStations(Context context, int parentId, String query) {
        RadioDatabase database = new RadioDatabase(context);
        return database.searchStations(parentId, query);
    }

    /**
     * Order matters: the database flag is set first, then the id is removed from the order list
     * and, when flag is true, appended at the end; then the list is saved and backed up. With
     * order "12,7,30", favouriting 7 gives "12,30,7", unfavouriting it gives "12,30", and a new
     * favourite 44 gives "12,7,30,44".
     */
    public static void setFavorite(Context context, Station station, boolean flag) {
        if (station != null) {
            // Add/Remove station
            RadioDatabase database = new RadioDatabase(context);
            database.setSelected(station.stationId, flag);

            // Remove from sorted list
            int[] favoritesSort = AppSettings.getFavoritesSort(context);
            ArrayList<String> favoritesList = new ArrayList<>();
            if (favoritesSort != null) {
                for (int i : favoritesSort) {
                    favoritesList.add(String.valueOf(i));
                }
            }
            // Removes by String value rather than by index, so the int id is converted first; only
            // the first match is removed.
            favoritesList.remove(String.valueOf(station.stationId));

            // Add as last (if selected)
            if (flag) favoritesList.add(String.valueOf(station.stationId));
            AppSettings.setFavoritesSort(context, favoritesList);

            // Back up the favourites
            StationUtils.backUpFavorites(context);
        }
    }
}
