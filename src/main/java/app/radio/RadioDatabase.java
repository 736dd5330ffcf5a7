/*
 * Stores and queries radio stations, source timestamps, logo bitmaps and logo codes in the SQLite
 * tables RadioInfo, RadioSources, RadioLogos and RadioLogosCodes, all reached through
 * RadioDbHelper. Many methods share one static SQLiteDatabase, opened lazily by openReadable or
 * openWritable, while the rest ask the helper for a database on each call. The save methods first
 * update by key and insert with CONFLICT_REPLACE only when no row matched. Rows whose _parent is 1
 * or 2 are kept apart from ordinary stations: country deletes, searches, random and next-station
 * queries exclude them, and the "directories" delete removes exactly them.
 */
package app.radio;

import app.config.Station;
import app.config.AppSettings;
import app.config.PlayerUi;

import com.mellabex.radionet.R;
import com.mellabex.radionet.comparators.StationComparator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class RadioDatabase {

    /**
     * Shared by every instance and reopened only when null or closed. Whichever of openReadable or
     * openWritable finds it that way decides how it is obtained, and later calls to either one
     * reuse that handle.
     */
    private static SQLiteDatabase sharedDatabase;
    private final RadioDbHelper dbHelper;
    /**
     * Column list for every RadioInfo query whose rows become Station objects through new
     * Station(cursor).
     */
    private final String[] infoColumns;
    /**
     * getLogo reads the blob at index length - 1, so _logobitmap must stay the last entry.
     */
    private final String[] logoColumns;

    public RadioDatabase(Context context) {
        this.logoColumns = new String[]{"_id", "_logoid", "_logobitmap"};
        this.infoColumns = new String[]{"_id", "_idn", "_title", "_country", "_city", "_style", "_frequency", "_url", "_logo", "_fm", "_parent", "_hide", "_selected"};
        this.dbHelper = RadioDbHelper.getInstance(context);
    }

    /**
     * Returns an empty string when no RadioSources row has this name.
     */
    public String getSourceTime(String name) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String time = "";
        String[] whereArgs = {name};
        Cursor cursor = database.query("RadioSources", new String[]{"_source_time"}, "_source_name = ?", whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            time = cursor.getString(0);
        }
        cursor.close();
        return time;
    }

    /**
     * Matches on _idn, the station id, not on the row's _id. If no row has that id, nothing
     * changes.
     */
    public void setSelected(int stationId, boolean selected) {
        String[] whereArgs = {String.valueOf(stationId)};
        ContentValues values = new ContentValues();
        values.put("_selected", Integer.valueOf(selected ? 1 : 0));
        openWritable();
        sharedDatabase.update("RadioInfo", values, "_idn = ?", whereArgs);
    }

    /**
     * Updates the row for this name, or inserts one when the update touched 0 rows, so each name
     * keeps one timestamp.
     */
    public void saveSourceTime(String name, String time) {
        ContentValues values = new ContentValues();
        values.put("_source_name", name);
        values.put("_source_time", time);
        String[] whereArgs = {name};
        openWritable();
        int rows = sharedDatabase.update("RadioSources", values, "_source_name = ?", whereArgs);
        if (rows == 0) {
            sharedDatabase.insertWithOnConflict("RadioSources", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Encodes the bitmap as PNG, which is lossless, so the quality argument of 100 has no effect.
     * A null bitmap stores nothing, and any Throwable from encoding or storing is only logged.
     */
    public void saveLogo(int logoId, Bitmap bitmap) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] blob = baos.toByteArray();
                insertLogo(logoId, blob);
            }
        } catch (Throwable e) {
            PlayerUi.logError(e);
        }
    }

    /**
     * Inserts only when getLogo finds nothing for this id, so an existing logo is never
     * overwritten here.
     */
    private void insertLogo(int logoId, byte[] blob) {
        Bitmap old = getLogo(logoId);
        if (old == null) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("_logoid", logoId);
            values.put("_logobitmap", blob);
            database.insertWithOnConflict("RadioLogos", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Same update-then-insert pattern as saveSourceTime, keyed by _logoid.
     */
    public void saveLogoCode(int logoId, String code) {
        ContentValues values = new ContentValues();
        values.put("_logoid", Integer.valueOf(logoId));
        values.put("_code", code);
        String[] whereArgs = {String.valueOf(logoId)};
        openWritable();
        int rows = sharedDatabase.update("RadioLogosCodes", values, "_logoid = ?", whereArgs);
        if (rows == 0) {
            sharedDatabase.insertWithOnConflict("RadioLogosCodes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Writes the station as a RadioInfo row keyed by _idn, updating the existing row when there is
     * one and inserting otherwise.
     */
    public void saveStation(Station station) {
        openWritable();
        // A hidden station is deleted instead of stored, so _hide is always written as 0 in this
        // branch.
        if (!station.isHidden) {
            ContentValues values = new ContentValues();
            values.put("_idn", Integer.valueOf(station.stationId));
            values.put("_title", station.name);
            // _country holds the country id the country filters below match; _city the city id.
            values.put("_country", Integer.valueOf(station.countryId));
            values.put("_city", Integer.valueOf(station.cityId));
            values.put("_style", Integer.valueOf(station.styleId));
            values.put("_frequency", station.frequency);
            values.put("_url", station.streamSpec);
            values.put("_logo", Integer.valueOf(station.logoId));
            values.put("_fm", Integer.valueOf(station.isFm ? 1 : 0));
            values.put("_parent", Integer.valueOf(station.type));
            values.put("_hide", Integer.valueOf(station.isHidden ? 1 : 0));
            // _selected is written only for favourite stations. Otherwise an update keeps the
            // existing favorite flag.
            if (station.isFavorite) {
                values.put("_selected", 1);
            }
            String[] whereArgs = {String.valueOf(station.stationId)};
            // The update runs first, and the insert happens only when no row carries this _idn.
            int rows = sharedDatabase.update("RadioInfo", values, "_idn = ?", whereArgs);
            if (rows == 0) {
                sharedDatabase.insertWithOnConflict("RadioInfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } else {
            // Deleting by _idn means that marking a station hidden also drops its favourite flag
            // along with its row.
            String[] whereArgs = {String.valueOf(station.stationId)};
            sharedDatabase.delete("RadioInfo", "_idn=?", whereArgs);
        }
    }

    /**
     * Opens the shared handle for reading when it is missing or closed. An already open handle is
     * left as it is.
     */
    private void openReadable() {
        SQLiteDatabase database = sharedDatabase;
        if (database == null || !database.isOpen()) {
            sharedDatabase = dbHelper.getReadableDatabase();
        }
    }

    /**
     * Write-ahead logging is enabled only when the handle is opened here, not when it is reused.
     */
    private void openWritable() {
        SQLiteDatabase database = sharedDatabase;
        if (database == null || !database.isOpen()) {
            sharedDatabase = dbHelper.getWritableDatabase();
            sharedDatabase.enableWriteAheadLogging();
        }
    }

    /**
     * Removes every RadioSources row, so each getSourceTime call afterwards returns an empty
     * string.
     */
    public void clearSources() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String table = "RadioSources";
        database.delete(table, null, null);
    }

    /**
     * Removes every stored bitmap. Logo codes in RadioLogosCodes are not touched.
     */
    public void clearLogos() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String table = "RadioLogos";
        database.delete(table, null, null);
    }

    /**
     * Every element must be a String, because of the cast. For example, ["directories", "7"] first
     * deletes all rows with _parent 1 or 2, then deletes the remaining rows whose _country is 7.
     */
    public void deleteStations(ArrayList countryIds) {
        for (String countryId : (ArrayList<String>) countryIds) {
            openWritable();
            if (countryId.equalsIgnoreCase("directories")) {
                String table = "RadioInfo";
                // "in (?)" with one argument acts as an equality test, so this matches _parent 1
                // or _parent 2.
                String where = "_parent in (?) or _parent in (?)";
                String[] whereArgs = {"1", "2"};
                sharedDatabase.delete(table, where, whereArgs);
                continue;
            }
            String table = "RadioInfo";
            String where = "_parent not in (?) and _parent not in (?) and _country = ?";
            String[] whereArgs = {"1", "2", countryId};
            sharedDatabase.delete(table, where, whereArgs);
        }
    }

    /**
     * Counts favourite rows through the cursor size. An empty result gives 0.
     */
    public int countSelected() {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String table = "RadioInfo";
        String[] cols = infoColumns;
        String where = "_selected = ?";
        String[] args = {"1"};
        Cursor cursor = database.query(table, cols, where, args, null, null, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getCount();
        }
        cursor.close();
        return count;
    }

    /**
     * Builds a comma-separated list of favourite _idn values, for example "12,40,7", and hands it
     * to AppSettings. The order is whatever the query returns, since it has no ORDER BY, and the
     * string is empty when there are no favourites.
     */
    public void backUpFavorites(Context context) {
        String[] args = {"1"};
        openReadable();
        String table = "RadioInfo";
        String[] cols = {"_idn"};
        String where = "_selected = ?";
        Cursor cursor = sharedDatabase.query(table, cols, where, args, null, null, null);
        String backup = "";
        if (cursor.moveToFirst()) {
            do {
                int stationId = cursor.getInt(0);
                if (!backup.equals("")) {
                    backup = backup + ",";
                }
                backup += stationId;
            } while (cursor.moveToNext());
        }
        cursor.close();
        AppSettings.setFavoritesBackUp(context, backup);
    }

    /**
     * The query orders by _idn, but StationComparator then sorts the list again, so the final
     * order comes from the comparator.
     */
    public ArrayList getSelectedStations(Context context) {
        ArrayList stations = new ArrayList();
        String[] args = {"1"};
        openReadable();
        String table = "RadioInfo";
        String[] cols = infoColumns;
        String where = "_selected = ?";
        String orderBy = "_idn";
        Cursor cursor = sharedDatabase.query(table, cols, where, args, null, null, orderBy, null);
        if (cursor.moveToFirst()) {
            do {
                stations.add(new Station(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        Collections.sort(stations, new StationComparator(context));
        return stations;
    }

    /**
     * True only when a row has this _idn with _selected equal to 1.
     */
    public boolean isSelected(int stationId) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String table = "RadioInfo";
        String[] cols = infoColumns;
        String where = "_idn = ? and _selected = ?";
        String[] args = {String.valueOf(stationId), "1"};
        Cursor cursor = database.query(table, cols, where, args, null, null, null);
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Returns ordinary stations of one country, newest first, meaning highest _idn first. At most
     * limit rows are returned.
     */
    public ArrayList getLatestStations(int country, int limit) {
        ArrayList results = new ArrayList();
        String[] whereArgs = {"1", "2", String.valueOf(country)};
        openReadable();
        Cursor cursor = sharedDatabase.query("RadioInfo", infoColumns, "_parent not in (?) and _parent not in (?) and _country = ?", whereArgs, null, null, "_idn DESC", String.valueOf(limit));
        if (cursor.moveToFirst()) {
            do {
                results.add(new Station(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return results;
    }

    /**
     * Builds one "_idn = ?" term per id, joined by " or ". The ids themselves are the arguments,
     * so {"5","3"} gives "_idn = ? or _idn = ?".
     */
    public ArrayList getStationsByIds(String[] ids, int limit) {
        ArrayList results = new ArrayList();
        String where = "";
        String[] whereArgs = ids;
        for (String ignored : ids) {
            if (!where.equals("")) {
                where = where + " or ";
            }
            where = where + "_idn = ?";
        }
        openReadable();
        // LIMIT applies before the reordering, so when there are more ids than limit, the rows
        // with the lowest _idn values are dropped.
        Cursor cursor = sharedDatabase.query("RadioInfo", infoColumns, where, whereArgs, null, null, "_idn DESC", String.valueOf(limit));
        if (cursor.moveToFirst()) {
            do {
                results.add(new Station(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Return the stations in the order of the requested ids.
        ArrayList sorted = new ArrayList();
        // Rebuilds the list in the order of ids. For {"5","3"} it yields station 5 and then
        // station 3. Ids with no row are skipped, and a repeated id adds its station again. An
        // empty ids array therefore returns an empty list.
        for (String id : ids) {
            Iterator iterator = results.iterator();
            while (iterator.hasNext()) {
                Station station = (Station) iterator.next();
                if (id.equals(String.valueOf(station.stationId))) {
                    sorted.add(station);
                }
            }
        }
        return sorted;
    }

    /**
     * Returns null when no row exists, when BitmapFactory cannot decode the blob, or when the
     * query throws a RuntimeException.
     */
    public Bitmap getLogo(int logoId) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Bitmap bitmap = null;
        try {
            Cursor cursor = database.query("RadioLogos", logoColumns, "_logoid='" + logoId + "'", null, null, null, null);
            if (cursor.moveToFirst()) {
                bitmap = BitmapFactory.decodeByteArray(cursor.getBlob(logoColumns.length - 1), 0, cursor.getBlob(logoColumns.length - 1).length);
            }
            cursor.close();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * fallbackType is unboxed for the comparison, so it must not be null. A value of 1 picks
     * ic_logo, and any other value picks r_icon512_l1.
     */
    public Bitmap getLogoOrDefault(Context context, int logoId, Integer fallbackType) {
        Bitmap value = getLogo(logoId);
        if (value != null) {
            return value;
        }

        if (fallbackType == 1) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_logo);
        }
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.r_icon512_l1);
    }

    /**
     * Returns an empty string when no code is stored for this logo id.
     */
    public String getLogoCode(int logoId) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String table = "RadioLogosCodes";
        String[] cols = {"_code"};
        String where = "_logoid='" + logoId + "'";
        Cursor cursor = database.query(table, cols, where, null, null, null, null);
        String code = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        return code;
    }

    /**
     * Counts all RadioLogosCodes rows, giving 0 for an empty table.
     */
    public int countLogoCodes() {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String table = "RadioLogosCodes";
        String[] cols = {"_id"};
        Cursor cursor = database.query(table, cols, null, null, null, null, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getCount();
        }
        cursor.close();
        return count;
    }

    /**
     * Counts RadioInfo rows whose _parent equals parentId.
     */
    public int countByParent(int parentId) {
        String[] whereArgs = {String.valueOf(parentId)};
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String table = "RadioInfo";
        String[] cols = {"_id"};
        String where = "_parent = ?";
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = database.query(table, cols, where, whereArgs, groupBy, having, orderBy, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getCount();
        }
        cursor.close();
        return count;
    }

    /**
     * Counts every RadioInfo row, including those with _parent 1 or 2.
     */
    public int countStations() {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String table = "RadioInfo";
        String[] cols = {"_id"};
        Cursor cursor = database.query(table, cols, null, null, null, null, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getCount();
        }
        cursor.close();
        return count;
    }

    /**
     * Unlike the other station lists, this includes _parent 1 and 2 rows. The highest _parent
     * comes first, then rows are ordered by title.
     */
    public ArrayList getStationsByCountry(int country) {
        ArrayList stations = new ArrayList();
        String[] whereArgs = {String.valueOf(country)};
        openReadable();
        String table = "RadioInfo";
        String[] cols = infoColumns;
        String where = "_country = ?";
        String orderBy = "_parent DESC, _title";
        Cursor cursor = sharedDatabase.query(table, cols, where, whereArgs, null, null, orderBy);
        if (cursor.moveToFirst()) {
            do {
                stations.add(new Station(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return stations;
    }

    /**
     * Matches query as a substring, so "jazz" becomes "%jazz%". Any % or _ in query also acts as a
     * wildcard. A parent of -1 means any ordinary parent, and any other value adds an exact
     * _parent match.
     */
    public ArrayList searchStations(int parent, String query) {
        ArrayList results = new ArrayList();
        String baseWhere = "_title LIKE ? and _parent not in (?) and _parent not in (?)";
        String[] whereArgs = {"%" + query + "%", "1", "2"};
        if (parent != -1) {
            baseWhere = "_title LIKE ? and _parent not in (?) and _parent not in (?)" + " and _parent = ?";
            whereArgs = new String[]{"%" + query + "%", "1", "2", String.valueOf(parent)};
        }
        openReadable();
        Cursor cursor = sharedDatabase.query("RadioInfo", infoColumns, baseWhere, whereArgs, null, null, "_title");
        if (cursor.moveToFirst()) {
            do {
                results.add(new Station(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return results;
    }

    /**
     * Returns null when no row has this _idn.
     */
    public Station getStation(int stationId) {
        String[] args = {String.valueOf(stationId)};
        openReadable();
        Cursor cursor = sharedDatabase.query("RadioInfo", infoColumns, "_idn = ?", args, null, null, null, "1");
        Station station = null;
        if (cursor.moveToFirst()) {
            station = new Station(cursor);
        }
        cursor.close();
        return station;
    }

    // Returns the station following stationId in the list, or the first one if there is none after it.
    public Station getNextStation(Context context, int stationId, boolean favor, boolean ascending) {
        // When ascending is false, every sort key is reversed, so the walk goes the other way
        // through the same sequence.
        String orderBy = "_country DESC, _parent, _title DESC";
        if (ascending) {
            orderBy = "_country, _parent DESC, _title";
        }
        // favor restricts the list to favourites only when at least one exists. Otherwise all
        // ordinary stations are used.
        boolean hasSelected = favor && countSelected() > 0;
        String where = "_parent not in (?) and _parent not in (?)";
        String[] whereArgs = {"1", "2"};
        if (hasSelected) {
            where = "_parent not in (?) and _parent not in (?)" + " and _selected = ?";
            whereArgs = new String[]{"1", "2", "1"};
        }
        openReadable();
        Cursor cursor = sharedDatabase.query("RadioInfo", infoColumns, where, whereArgs, null, null, orderBy, null);
        ArrayList stations = new ArrayList();
        Station found = null;
        if (cursor.moveToFirst()) {
            do {
                stations.add(new Station(cursor));
            } while (cursor.moveToNext());
        }
        if (stations.size() > 0) {
            if (hasSelected) {
                // Favourites are re-sorted by StationComparator, which replaces the SQL ordering
                // for that case.
                Collections.sort(stations, new StationComparator(context, ascending));
            }
            // Returns the entry after the first match. An id that is not in the list, or a match
            // in the last position, falls back to the first entry. For example, [3, 8, 5] with
            // stationId 5 gives 3. An empty result gives null.
            boolean next = false;
            for (Station station : (ArrayList<Station>) stations) {
                if (next) {
                    found = station;
                    break;
                }
                if (stationId == station.stationId) {
                    next = true;
                }
            }

            if (found == null) {
                found = (Station) stations.get(0);
            }
        }
        cursor.close();
        return found;
    }

    /**
     * ORDER BY RANDOM() with LIMIT 1 picks one ordinary station of the country, or null when there
     * is none.
     */
    public Station getRandomStation(int country) {
        String[] whereArgs = {String.valueOf(country), "1", "2"};
        openReadable();
        Cursor cursor = sharedDatabase.query(
                "RadioInfo",
                infoColumns,
                "_country = ? and _parent not in (?) and _parent not in (?)",
                whereArgs,
                null,
                null,
                "RANDOM()",
                "1"
        );
        Station station = null;
        if (cursor.moveToFirst()) {
            station = new Station(cursor);
        }
        cursor.close();
        return station;
    }

}
