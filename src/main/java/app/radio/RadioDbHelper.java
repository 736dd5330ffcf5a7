/*
 * Owns the schema of the station database: the column and table name constants shared across the
 * package, four create statements, and a helper that opens the database once per process.
 * Construction opens it for writing, which lets SQLiteOpenHelper run onCreate or onUpgrade, and
 * then replays the create statements. An upgrade throws the old contents away and starts empty.
 */
package app.radio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens RStationsInfo.db at schema version 6 with four tables; getInstance keeps one instance per
 * process.
 */
public class RadioDbHelper extends SQLiteOpenHelper
{
    /**
     * The column names are package-private constants, so queries elsewhere in app.radio use the
     * same spelling as the create statements; _id is the primary key of three tables.
     */
    static final String FIELD_NAME_Id = "_id";
    static final String FIELD_NAME_Idn = "_idn";
    static final String FIELD_NAME_Title = "_title";
    static final String FIELD_NAME_Country = "_country";
    static final String FIELD_NAME_City = "_city";
    static final String FIELD_NAME_Style = "_style";
    static final String FIELD_NAME_Frequency = "_frequency";
    static final String FIELD_NAME_Url = "_url";
    static final String FIELD_NAME_Logo = "_logo";
    static final String FIELD_NAME_FM = "_fm";
    static final String FIELD_NAME_Parent = "_parent";
    static final String FIELD_NAME_Hide = "_hide";
    static final String FIELD_NAME_Selected = "_selected";

    /**
     * _logoid is unique in both logo tables, so each logo ID has at most one bitmap row and one
     * code row.
     */
    static final String FIELD_NAME_LogoID = "_logoid";
    static final String FIELD_NAME_LogoBitmap = "_logobitmap";
    static final String FIELD_NAME_LogoCode = "_code";

    static final String FIELD_NAME_SourceName = "_source_name";
    static final String FIELD_NAME_SourceTime = "_source_time";

    static final String TABLE_RADIO_INFO = "RadioInfo";
    static final String TABLE_SOURCES = "RadioSources";
    static final String TABLE_LOGOS = "RadioLogos";
    static final String TABLE_LOGOS_CODES = "RadioLogosCodes";

    /**
     * _idn is not null and unique, so inserting a second row with the same _idn fails the
     * constraint; _selected is 0 unless set.
     */
    private static final String CREATE_TABLE_RADIO_INFO = "create table if not exists " +
                                 TABLE_RADIO_INFO + " (" +
                                 FIELD_NAME_Id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                 FIELD_NAME_Idn + " INTEGER not null unique,  " +
                                 FIELD_NAME_Title + " TEXT, " +
                                 FIELD_NAME_Country + " INTEGER, " +
                                 FIELD_NAME_City + " INTEGER, " +
                                 FIELD_NAME_Style + " INTEGER, " +
                                 FIELD_NAME_Frequency + " TEXT, " +
                                 FIELD_NAME_Url + " TEXT, " +
                                 FIELD_NAME_Logo + " TEXT, " +
                                 FIELD_NAME_FM + " INTEGER, "+
                                 FIELD_NAME_Parent + " INTEGER, "+
                                 FIELD_NAME_Hide + " INTEGER, "+
                                 FIELD_NAME_Selected + " INTEGER DEFAULT 0" +
                                 ")";

    /**
     * AUTOINCREMENT keeps SQLite from reusing the _id of a deleted row, here and in the other
     * keyed tables.
     */
    private static final String CREATE_TABLE_LOGOS = "create table if not exists " +
            TABLE_LOGOS + " (" +
            FIELD_NAME_Id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            FIELD_NAME_LogoID + " INTEGER not null unique,  " +
            FIELD_NAME_LogoBitmap + " BLOB)";

    /**
     * Same layout as the logos table, but with a text code instead of a bitmap, keyed by the same
     * unique logo ID.
     */
    private static final String CREATE_TABLE_LOGOS_CODES = "create table if not exists " +
            TABLE_LOGOS_CODES + " (" +
            FIELD_NAME_Id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            FIELD_NAME_LogoID + " INTEGER not null unique,  " +
            FIELD_NAME_LogoCode + " TEXT)";

    /**
     * This table has no key or unique column, so duplicate rows are allowed.
     */
    private static final String CREATE_TABLE_SOURCES = "create table if not exists " +
                                  TABLE_SOURCES + " (" +
                                  FIELD_NAME_SourceName + " TEXT,  " +
                                  FIELD_NAME_SourceTime + " TEXT" +
                                  ")";


    /**
     * Once set, the instance lives for the rest of the process; this class never closes or clears
     * it.
     */
    private static RadioDbHelper mInstance = null;

    /**
     * The constructor is package-private, so code outside app.radio has to go through getInstance.
     */
    RadioDbHelper(Context ctx) {
        // Raising this version runs onUpgrade, which drops every table and loses all stored data.
        super(ctx, "RStationsInfo.db", null, 6);
        // Opening here runs onCreate or onUpgrade first; the create-if-not-exists statements then
        // make sure all four tables exist even when the file was already at this version. This
        // does disk work on the calling thread.
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.execSQL(CREATE_TABLE_RADIO_INFO);
        sqLiteDatabase.execSQL(CREATE_TABLE_LOGOS);
        sqLiteDatabase.execSQL(CREATE_TABLE_LOGOS_CODES);
        sqLiteDatabase.execSQL(CREATE_TABLE_SOURCES);
    }

    public static RadioDbHelper getInstance(Context context) {
        // After the first call the context argument is ignored, because the cached instance keeps
        // the one it was built with.
        if (mInstance == null) {
            // The application context is kept so the cached instance does not hold on to an
            // activity.
            mInstance = new RadioDbHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file has no version yet; the constructor's own execSQL calls then
        // find the tables and do nothing.
        db.execSQL(CREATE_TABLE_RADIO_INFO);
        db.execSQL(CREATE_TABLE_LOGOS);
        db.execSQL(CREATE_TABLE_LOGOS_CODES);
        db.execSQL(CREATE_TABLE_SOURCES);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The default SQLiteOpenHelper behaviour throws, so opening a file with a newer version
        // fails.
        super.onDowngrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing is migrated: all four tables are dropped and then recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGOS_CODES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGOS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RADIO_INFO);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SOURCES);
        // Recreating through onCreate keeps the fresh schema identical to a first install.
        onCreate(db);

    }
}
