/*
 * Stores and reads radio data in an SQLite database reached through RadioDbHelper. Station records
 * live in RadioInfo, logo images as PNG bytes in RadioLogos, logo codes in RadioLogosCodes and
 * per-source time strings in RadioSources. Some methods ask the helper for a database on each
 * call, while others use the static `database` field, which assureDBForRead or assureDBForWrite
 * open lazily and which all instances share. Most single-row writes update by key (_idn, _logoid
 * or _source_name) and insert only when no row changed. Rows whose _parent is 1 or 2 are kept out
 * of the ordinary station queries, and cursor rows become RadioStation objects through its cursor
 * constructor.
 */
package com.mellabex.radionet.database;

import app.radio.RadioDbHelper;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mellabex.radionet.R;
import com.mellabex.radionet.classes.RadioStation;
import app.config.AppSettings;
import com.mellabex.radionet.classes.UIUtils;
import com.mellabex.radionet.comparators.StationComparator;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;

@SuppressWarnings("all")
public class DBUtils {

    // Column lists
    private String[] LOGOS_TABLE_COLUMNS = {"_id", "_logoid", "_logobitmap"};
    /**
     * Every query that builds a RadioStation from its cursor passes this list, so the cursor's
     * columns always arrive in this order.
     */
    private String[] RADIO_INFO_TABLE_COLUMNS = {"_id", "_idn", "_title", "_country", "_city", "_style", "_frequency", "_url", "_logo", "_fm", "_parent", "_hide", "_selected"};
    /**
     * Static, so one open connection is shared by every DBUtils instance; it stays null until an
     * assure method runs. addRInfos, deleteRadioInfoAll and setSourceTime use it without opening
     * it, so an earlier call must already have done so.
     */
    private static SQLiteDatabase database;
    private RadioDbHelper dbHelper;

    public DBUtils(Context context) {
        dbHelper = RadioDbHelper.getInstance(context);
    }

    /**
     * A null bitmap writes nothing, and any Throwable from compression or the insert is logged and
     * swallowed. The PNG quality argument of 100 has no effect because PNG is lossless.
     */
    public void addBitmap(int logoID, Bitmap bitmap) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                addImageBytes(logoID, outputStream.toByteArray());
            }
        } catch (Throwable t) {
            UIUtils.PrintStackTrace(t);
        }
    }

    /**
     * Inserts only when getLogo returns null for this id, so a logo that already decodes is never
     * overwritten. getLogo also returns null when stored bytes fail to decode, so such an id gets
     * this insert again.
     */
    private void addImageBytes(int logoId, byte[] imageBytes) throws SQLiteException {
        Bitmap check = getLogo(logoId);
        if (check == null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues logoValues = new ContentValues();
            logoValues.put("_logoid", logoId);
            logoValues.put("_logobitmap", imageBytes);
            db.insertWithOnConflict("RadioLogos", null, logoValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Updates the row matching _logoid first; an insert happens only when the update touched zero
     * rows, which keeps a single code per logo id through this path.
     */
    public void addLogoCode(int logoID, String code) {
        ContentValues tagsValues = new ContentValues();
        tagsValues.put("_logoid", logoID);
        tagsValues.put("_code", code);
        String[] selectionArgsByteArray = {String.valueOf(logoID)};
        assureDBForWrite();
        int updByteIndex = database.update("RadioLogosCodes", tagsValues, "_logoid = ?", selectionArgsByteArray);
        if (updByteIndex == 0) {
            database.insertWithOnConflict("RadioLogosCodes", null, tagsValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * A hidden station is deleted by _idn rather than stored. In the other branch IsHide is false,
     * so _hide is always written as 0.
     */
    public void addRInfo(RadioStation station) {
        if (station.IsHide) {
            assureDBForWrite();
            String strFilter = "_idn=?";
            String[] selectionArgsByteArray = {String.valueOf(station.ID)};
            database.delete("RadioInfo", strFilter, selectionArgsByteArray);
        } else {
            ContentValues rinfoValues = new ContentValues();
            rinfoValues.put("_idn", station.ID);
            rinfoValues.put("_title", station.Name);
            rinfoValues.put("_country", station.CountryID);
            rinfoValues.put("_city", station.CityID);
            rinfoValues.put("_style", station.GenreID);
            rinfoValues.put("_frequency", station.Frequency);
            rinfoValues.put("_url", station.PlainLinks);
            rinfoValues.put("_logo", station.LogoID);
            rinfoValues.put("_fm", station.IsFM ? 1 : 0);
            rinfoValues.put("_parent", station.ParentID);
            rinfoValues.put("_hide", station.IsHide ? 1 : 0);
            // _selected is added only when true, so updating an existing row never clears a
            // favorite flag that the incoming record lacks.
            if (station.IsSelected) {
                rinfoValues.put("_selected", 1);
            }
            String[] selectionArgsByteArray = {String.valueOf(station.ID)};
            assureDBForWrite();
            // Update-then-insert: a zero row count means no row has this _idn yet, so the record
            // is inserted instead.
            int updByteIndex = database.update("RadioInfo", rinfoValues, "_idn = ?", selectionArgsByteArray);
            if (updByteIndex == 0) {
                database.insertWithOnConflict("RadioInfo", null, rinfoValues, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    /**
     * Plain inserts with no update step, and one ContentValues is reused. That reuse is harmless
     * because every key is overwritten on each pass. Unlike addRInfo, hidden stations are stored
     * here and _selected is always written.
     */
    public void addRInfos(ArrayList<RadioStation> rInfos) {
        ContentValues rinfoValues = new ContentValues();
        for (RadioStation station : rInfos) {
            rinfoValues.put("_idn", station.ID);
            rinfoValues.put("_title", station.Name);
            rinfoValues.put("_country", station.CountryID);
            rinfoValues.put("_city", station.CityID);
            rinfoValues.put("_style", station.GenreID);
            rinfoValues.put("_frequency", station.Frequency);
            rinfoValues.put("_url", station.PlainLinks);
            rinfoValues.put("_logo", station.LogoID);
            rinfoValues.put("_fm", station.IsFM ? 1 : 0);
            rinfoValues.put("_parent", station.ParentID);
            rinfoValues.put("_hide", station.IsHide ? 1 : 0);
            rinfoValues.put("_selected", station.IsSelected ? 1 : 0);
            database.insert("RadioInfo", null, rinfoValues);
        }
    }

    public void cleanSourceTime() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String strFilter = null;
        String[] selectionArgsByteArray = null;

        // A null where clause removes every row, so all stored source times are cleared.
        db.delete("RadioSources", strFilter, selectionArgsByteArray);
    }

    public void deleteLogosAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String strFilter = null;
        String[] selectionArgsByteArray = null;

        db.delete("RadioLogos", strFilter, selectionArgsByteArray);
    }

    public void deleteLogosCodesAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String strFilter = null;
        String[] selectionArgsByteArray = null;

        db.delete("RadioLogosCodes", strFilter, selectionArgsByteArray);
    }

    public void deleteRadioInfoAll() {
        String strFilter = null;
        String[] selectionArgsByteArray = null;
        // A null filter deletes every station row. This relies on `database` having been opened by
        // an earlier assure call.
        database.delete("RadioInfo", strFilter, selectionArgsByteArray);
    }

    /**
     * Each entry is handled separately. "directories", in any case, deletes rows under parent 1 or
     * 2. Any other value deletes the ordinary stations, whose parent is neither, with that
     * _country. Example: ["directories", "5"] first removes the folder rows, then the stations of
     * country 5.
     */
    public void deleteRadioInfoByCountry(ArrayList<String> countries) {
        for (String country : countries) {
            assureDBForWrite();
            String strFilter;
            String[] selectionArgsByteArray;
            if (country.equalsIgnoreCase("directories")) {
                strFilter = "_parent in (?) or _parent in (?)";
                selectionArgsByteArray = new String[]{"1", "2"};
            } else {
                strFilter = "_parent not in (?) and _parent not in (?) and _country = ?";
                selectionArgsByteArray = new String[]{"1", "2", String.valueOf(country)};
            }
            database.delete("RadioInfo", strFilter, selectionArgsByteArray);
        }
    }

    /**
     * Overwrites every column except _idn, and, unlike addRInfo, writes _selected as 0 when the
     * station is not selected. Frequency comes from getFrequency() rather than the field. When no
     * row has this _idn nothing is inserted, and the zero result is ignored.
     */
    public void editRInfo(RadioStation station) {
        String[] selectionArgsByteArray = {String.valueOf(station.ID)};
        ContentValues rinfoValues = new ContentValues();
        rinfoValues.put("_title", station.Name);
        rinfoValues.put("_country", station.CountryID);
        rinfoValues.put("_city", station.CityID);
        rinfoValues.put("_style", station.GenreID);
        rinfoValues.put("_frequency", station.getFrequency());
        rinfoValues.put("_url", station.PlainLinks);
        rinfoValues.put("_logo", station.LogoID);
        rinfoValues.put("_fm", station.IsFM ? 1 : 0);
        rinfoValues.put("_parent", station.ParentID);
        rinfoValues.put("_hide", station.IsHide ? 1 : 0);
        rinfoValues.put("_selected", station.IsSelected ? 1 : 0);

        assureDBForWrite();
        database.update("RadioInfo", rinfoValues, "_idn = ?", selectionArgsByteArray);
    }

    /**
     * moveToFirst is false on an empty cursor, so the count stays 0 in that case. The query loads
     * all three columns, blobs included, just to count rows.
     */
    public int getCountLogo() {
        int logotCount = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor logos = db.query("RadioLogos", LOGOS_TABLE_COLUMNS, null, null, null, null, null);

        if (logos.moveToFirst()) {
            logotCount = logos.getCount();
        }
        logos.close();
        return logotCount;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void assureDBForRead() {
        // The database is reopened only when it is missing or closed. Otherwise whatever
        // connection is already there is reused, even if assureDBForWrite opened it.
        if (database == null || !database.isOpen()) {
            database = dbHelper.getReadableDatabase();
        }
    }

    /**
     * Write-ahead logging is enabled once, each time a new connection is opened here; an already
     * open connection is returned unchanged.
     */
    private void assureDBForWrite() {
        if (database == null || !database.isOpen()) {
            database = dbHelper.getWritableDatabase();
            database.enableWriteAheadLogging();
        }
    }

    /**
     * Counts the rows with _selected = 1; getRadioStation_Next uses this to decide whether
     * favorites-only mode applies.
     */
    public int getFavoritesCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String strFilter = "_selected = ?";
        String[] selectionArgsByteArray = new String[]{"1"};
        Cursor rinfo = db.query("RadioInfo", RADIO_INFO_TABLE_COLUMNS, strFilter, selectionArgsByteArray, null, null, null);
        int logotCount = 0;
        if (rinfo.moveToFirst()) {
            logotCount = rinfo.getCount();
        }
        rinfo.close();
        return logotCount;
    }

    /**
     * Joins the favorite _idn values with commas, for example "12,40,7", in the order the query
     * returns them, since no ORDER BY is given. The string is empty when there are no favorites,
     * and it is saved through AppSettings.setFavoritesBackUp.
     */
    public void getFavoritesForBackup(Context context) {
        String strFilter = "_selected = ?";
        String[] selectionArgsByteArray = new String[]{"1"};
        assureDBForRead();
        String[] field = {"_idn"};
        Cursor rinfo = database.query("RadioInfo", field, strFilter, selectionArgsByteArray, null, null, null);
        String stations = "";
        if (rinfo.moveToFirst()) {
            do {
                if (!stations.equals("")) {
                    stations += ",";
                }
                stations += rinfo.getInt(0);
            } while (rinfo.moveToNext());
        }
        rinfo.close();
        AppSettings.setFavoritesBackUp(context, stations);
    }

    public ArrayList<RadioStation> getFavoritesRadioInfoList(Context context) {
        ArrayList<RadioStation> infos = new ArrayList<RadioStation>();
        String strFilter = "_selected = ?";
        String[] selectionArgsByteArray = {String.valueOf(1)};

        assureDBForRead();
        // The seventh argument orders by _idn, but the sort below replaces that order with
        // StationComparator's.
        Cursor rinfo = database.query("RadioInfo", RADIO_INFO_TABLE_COLUMNS, strFilter, selectionArgsByteArray, null, null, "_idn", null);
        if (rinfo.moveToFirst()) {
            do {
                RadioStation station = new RadioStation(rinfo);
                infos.add(station);
            } while (rinfo.moveToNext());
        }
        rinfo.close();
        StationComparator comparator = new StationComparator(context);
        Collections.sort(infos, (a, b) -> comparator.compareIds(a.ID, b.ID));
        return infos;
    }

    /**
     * Counts the rows whose _parent equals parentID, which is the number of entries directly under
     * that parent.
     */
    private int getFolderChildCount(int parentID) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String strFilter = "_parent = ?";
        String[] selectionArgsByteArray = new String[]{"" + parentID};
        Cursor rinfo = db.query("RadioInfo", new String[]{"_id"}, strFilter, selectionArgsByteArray, null, null, null);
        int logotCount = 0;
        if (rinfo.moveToFirst()) {
            logotCount = rinfo.getCount();
        }
        rinfo.close();
        return logotCount;
    }

    /**
     * True only when a row has this _idn and _selected = 1; a missing station and a non-favorite
     * both give false.
     */
    public boolean getIfFavorite(int stationID) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String strFilter = "_idn = ? and _selected = ?";
        String[] selectionArgsByteArray = {String.valueOf(stationID), "1"};
        Cursor rinfo = db.query("RadioInfo", RADIO_INFO_TABLE_COLUMNS, strFilter, selectionArgsByteArray, null, null, null);
        boolean check = false;
        if (rinfo.moveToFirst()) {
            check = true;
        }
        rinfo.close();
        return check;
    }

    /**
     * Returns ordinary stations, excluding parent 1 and 2, of one country, highest _idn first,
     * with at most `length` rows through the LIMIT clause.
     */
    public ArrayList<RadioStation> getLastAddedRadioInfoList(int countryID, int length) {
        ArrayList<RadioStation> infos = new ArrayList<>();
        String strFilter = "_parent not in (?) and _parent not in (?) and _country = ?";
        String[] selectionArgsByteArray = new String[]{"1", "2", String.valueOf(countryID)};

        assureDBForRead();
        Cursor rinfo = database.query("RadioInfo", RADIO_INFO_TABLE_COLUMNS, strFilter, selectionArgsByteArray, null, null, "_idn DESC", String.valueOf(length));
        if (rinfo.moveToFirst()) {
            do {
                RadioStation station = new RadioStation(rinfo);
                infos.add(station);
            } while (rinfo.moveToNext());
        }
        rinfo.close();
        return infos;
    }

    /**
     * Builds one "_idn = ?" term per ID, joined with " or ", so stationIDs serves directly as the
     * bind arguments. For example, ["7","3"] gives "_idn = ? or _idn = ?". LIMIT is applied after
     * ordering by _idn descending, so when there are more IDs than lenght, the highest IDs are
     * kept rather than the first ones in the array.
     */
    public ArrayList<RadioStation> getLastListenedRadioInfoList(String[] stationIDs, int lenght) {
        ArrayList<RadioStation> infos = new ArrayList<RadioStation>();
        String strFilter = "";
        for (String stationID : stationIDs) {
            if (!strFilter.equals("")) {
                strFilter += " or ";
            }
            strFilter += "_idn = ?";
        }

        assureDBForRead();
        Cursor rinfo = database.query("RadioInfo", RADIO_INFO_TABLE_COLUMNS, strFilter, stationIDs, null, null, "_idn DESC", String.valueOf(lenght));
        if (rinfo.moveToFirst()) {
            do {
                RadioStation station = new RadioStation(rinfo);
                infos.add(station);
            } while (rinfo.moveToNext());
        }
        rinfo.close();
        // Restore the order of the given IDs
        ArrayList<RadioStation> newInfos = new ArrayList();
        // The nested loop re-sorts results into the array's order. IDs without a row are skipped,
        // and an ID repeated in the array adds its station once per occurrence.
        for (String orderID : stationIDs) {
            for (RadioStation info : infos) {
                if (orderID.equals(String.valueOf(info.ID))){
                    newInfos.add(info);
                }
            }
        }
        return newInfos;
    }

    /**
     * Returns null when no row matches or the bytes don't decode; a RuntimeException from the
     * query or decoding is printed and also yields null.
     */
    public Bitmap getLogo(int logoID) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Bitmap decodedByte = null;
        try {
            Cursor logos = db.query("RadioLogos", LOGOS_TABLE_COLUMNS, "_logoid='" + logoID + "'", null, null, null, null);
            if (logos.moveToFirst()) {
                // Index 2 is _logobitmap, following the LOGOS_TABLE_COLUMNS order.
                byte[] imageByteArray = logos.getBlob(2);
                decodedByte = BitmapFactory.decodeByteArray(imageByteArray, 0, logos.getBlob(2).length);
            }
            logos.close();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return decodedByte;
    }

    /**
     * Falls back to a bundled drawable when no stored logo decodes: ic_logo when mapType is 1 and
     * r_icon512_l1 for any other value. A null mapType throws NullPointerException on unboxing,
     * but only on that fallback path.
     */
    public Bitmap getLogo(Context context, int logoID, Integer mapType) {
        Bitmap decodedByte = getLogo(logoID);
        if (decodedByte == null) {
            if (mapType == 1) {
                decodedByte = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_logo);
            } else {
                decodedByte = BitmapFactory.decodeResource(context.getResources(), R.drawable.r_icon512_l1);
            }
        }
        return decodedByte;
    }

    /**
     * Returns the stored code for the logo id, or an empty string when there is none.
     */
    public String getLogoCode(int logoID) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor tags = db.query("RadioLogosCodes", new String[]{"_code"}, "_logoid='" + logoID + "'", null, null, null, null);
        String code = "";
        if (tags.moveToFirst()) {
            code = tags.getString(0);
        }
        tags.close();
        return code;
    }

    public int getLogoCodesCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor tags = db.query("RadioLogosCodes", new String[]{"_id"}, null, null, null, null, null);

        int logotCount = 0;
        if (tags.moveToFirst()) {
            logotCount = tags.getCount();
        }
        tags.close();
        return logotCount;
    }

    /**
     * Despite the parameter name, this matches _parent, so it counts the rows directly under that
     * parent id.
     */
    public int getRadioFolderCountByID(int countryID) {
        String strFilter = "_parent = ?";
        String[] selectionArgsByteArray = new String[]{String.valueOf(countryID)};

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor rinfo = db.query("RadioInfo", new String[]{"_id"}, strFilter, selectionArgsByteArray, null, null, null, null);

        int count = 0;
        if (rinfo.moveToFirst()) {
            count = rinfo.getCount();
        }
        rinfo.close();
        return count;
    }

    public int getRadioInfoCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor rinfo = db.query("RadioInfo", new String[]{"_id"}, null, null, null, null, null);

        int logotCount = 0;
        if (rinfo.moveToFirst()) {
            logotCount = rinfo.getCount();
        }
        rinfo.close();
        return logotCount;
    }

    public ArrayList<RadioStation> getRadioInfoListByCountry(int countryID) {
        ArrayList<RadioStation> rInfos = new ArrayList<>();
        String strFilter = "_country = ?";
        String[] selectionArgsByteArray = new String[]{String.valueOf(countryID)};

        assureDBForRead();
        // Includes the folder rows as well as stations. Rows are sorted by _parent descending,
        // then by title within each parent.
        Cursor rinfo = database.query("RadioInfo", RADIO_INFO_TABLE_COLUMNS, strFilter, selectionArgsByteArray, null, null, "_parent DESC, _title");
        if (rinfo.moveToFirst()) {
            do {
                RadioStation station = new RadioStation(rinfo);
                rInfos.add(station);
            } while (rinfo.moveToNext());
        }
        rinfo.close();
        return rInfos;
    }

    /**
     * Does a substring match on the title: "rock" becomes "%rock%", and any % or _ in the text
     * also act as wildcards. Rows under parent 1 or 2 are excluded. When countryID is not -1, rows
     * must also have _parent equal to it, so the array is rebuilt with that fourth argument.
     */
    public ArrayList<RadioStation> getRadioInfoListByText(int countryID, String text) {
        ArrayList<RadioStation> rInfos = new ArrayList<RadioStation>();
        String strFilter = "_title LIKE ? and _parent not in (?) and _parent not in (?)";
        String[] selectionArgsByteArray = new String[]{"%" + text + "%", "1", "2"};
        if (countryID != -1) {
            strFilter += " and _parent = ?";
            selectionArgsByteArray = new String[]{"%" + text + "%", "1", "2", String.valueOf(countryID)};
        }

        assureDBForRead();
        Cursor rinfo = database.query("RadioInfo", RADIO_INFO_TABLE_COLUMNS, strFilter, selectionArgsByteArray, null, null, "_title");
        if (rinfo.moveToFirst()) {
            do {
                RadioStation station = new RadioStation(rinfo);
                rInfos.add(station);
            } while (rinfo.moveToNext());
        }
        rinfo.close();
        return rInfos;
    }

    @SuppressWarnings("unused")
    public RadioStation getRadioStationByID(int srid) {
        RadioStation radioStation = null;
        String strFilter = "_idn = ?";
        String[] selectionArgsByteArray = new String[]{String.valueOf(srid)};

        assureDBForRead();
        // LIMIT 1 with no ordering, so this is null when the _idn is absent and otherwise the
        // first row SQLite returns.
        Cursor rinfo = database.query("RadioInfo", RADIO_INFO_TABLE_COLUMNS, strFilter, selectionArgsByteArray, null, null, null, "1");
        if (rinfo.moveToFirst()) {
            radioStation = new RadioStation(rinfo);
        }
        rinfo.close();
        return radioStation;
    }

    public RadioStation getRadioStation_Next(Context context, int radioID, boolean isFavorite, boolean isAutoPlayer) {
        String strFilter = "_parent not in (?) and _parent not in (?)";
        String[] selectionArgsByteArray = new String[]{"1", "2"};
        // The non-autoplayer order flips the direction of each key, which reverses the whole list
        // apart from ties. Taking the "next" entry in that list therefore steps backward through
        // the autoplayer order.
        String orderType = "_country, _parent DESC, _title";
        if (!isAutoPlayer) {
            orderType = "_country DESC, _parent, _title DESC";
        }

        boolean isFavoriteTemp = false;
        // Favorites-only mode applies only when it is requested and at least one favorite exists;
        // otherwise all ordinary stations are used.
        if (isFavorite && getFavoritesCount() > 0) {
            isFavoriteTemp = true;
        }
        if (isFavoriteTemp) {
            strFilter += " and _selected = ?";
            selectionArgsByteArray = new String[]{"1", "2", "1"};
        }

        assureDBForRead();
        Cursor rinfo = database.query("RadioInfo", RADIO_INFO_TABLE_COLUMNS, strFilter, selectionArgsByteArray, null, null, orderType, null);

        ArrayList<RadioStation> infos = new ArrayList<RadioStation>();
        if (rinfo.moveToFirst()) {
            do {
                RadioStation rinfo_ = new RadioStation(rinfo);
                infos.add(rinfo_);
            } while (rinfo.moveToNext());
        }
        RadioStation station = null;
        if (infos.size() > 0) {
            // In favorites mode the SQL order is replaced by StationComparator's, built with the
            // same isAutoPlayer flag.
            if (isFavoriteTemp) {
                StationComparator comparator = new StationComparator(context, isAutoPlayer);
                Collections.sort(infos, (a, b) -> comparator.compareIds(a.ID, b.ID));
            }
            // Take the station after the current one, wrapping to the first
            boolean gotRadio = false;
            // Returns the entry right after the one whose ID equals radioID. When that entry is
            // last, or radioID isn't in the list, station stays null and wraps to the first.
            // Example: IDs [4, 9, 2]: 9 gives 2, 2 gives 4, and 50 gives 4. An empty list returns
            // null.
            for (RadioStation r : infos) {
                if (gotRadio) {
                    station = r;
                    break;
                }
                if (radioID == r.ID) {
                    gotRadio = true;
                }
            }
            if (station == null) {
                station = infos.get(0);
            }
        }
        rinfo.close();
        return station;
    }

    public RadioStation getRadioStation_Random(int countryID) {
        RadioStation station = null;
        String strFilter = "_country = ? and _parent not in (?) and _parent not in (?)";
        String[] selectionArgsByteArray = new String[]{String.valueOf(countryID), "1", "2"};
        assureDBForRead();
        // ORDER BY RANDOM() with LIMIT 1 picks one ordinary station of the country, or null when
        // it has none.
        Cursor rinfo = database.query("RadioInfo", RADIO_INFO_TABLE_COLUMNS, strFilter, selectionArgsByteArray, null, null, "RANDOM()", "1");
        if (rinfo.moveToFirst()) {
            station = new RadioStation(rinfo);
        }
        rinfo.close();
        return station;
    }

    /**
     * Returns the _source_time stored for the source name, or an empty string when there is no
     * row.
     */
    public String getSourceTime(String source) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {"_source_time"};
        String strFilter = "_source_name = ?";
        String[] selectionArgsByteArray = {String.valueOf(source)};
        int index = 0;
        Cursor sources = db.query("RadioSources", columns, strFilter, selectionArgsByteArray, null, null, null);
        String stationID = "";
        if (sources.moveToFirst()) {
            stationID = sources.getString(index);
        }
        sources.close();
        return stationID;
    }

    /**
     * Sets _selected to 1 or 0 for that _idn. A missing station is not inserted, so nothing
     * changes.
     */
    public void setFavoriteRadioInfo(int stationID, boolean setFavorite) {
        String[] selectionArgsByteArray = {String.valueOf(stationID)};
        ContentValues rinfoValues = new ContentValues();
        rinfoValues.put("_selected", setFavorite ? 1 : 0);
        assureDBForWrite();
        database.update("RadioInfo", rinfoValues, "_idn = ?", selectionArgsByteArray);
    }

    public void setSourceTime(String source, String sourceTime) {
        ContentValues sourcesValues = new ContentValues();
        sourcesValues.put("_source_name", source);
        sourcesValues.put("_source_time", sourceTime);
        String[] selectionArgsByteArray = {source};
        // Update-then-insert keyed on _source_name, so each source keeps one time value. This uses
        // `database` without opening it, so an earlier assure call is required.
        int updByteIndex = database.update("RadioSources", sourcesValues, "_source_name = ?", selectionArgsByteArray);
        if (updByteIndex == 0) {
            database.insertWithOnConflict("RadioSources", null, sourcesValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
