/*
 * Static accessors over one private SharedPreferences file named by SETTING_AppName. Every typed
 * getter and setter goes through a small set of private helpers, which either read with a default
 * or write through a fresh editor and apply(). Keys are the SETTING_ constants; some take a
 * suffix, such as a file name or a band index, to form one key per item. A few accessors do more
 * than a single read or write: getCountryCode derives a default from the network operator or the
 * locale, getFavorites converts and then deletes the older favourites keys, and the favourites
 * order and rewarded-ad entry are stored as a comma list and a millisecond timestamp. The class is
 * abstract and all its members are static, so it is used without instances.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.mellabex.radionet.enums.IndexMapper;

import com.mellabex.radionet.service.RadioNetService;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public abstract class AppSettings {
    /**
     * Name of the single preferences file that every helper below opens in MODE_PRIVATE; changing
     * it would leave all previously saved values in the old file.
     */
    private static final String SETTING_AppName = "RadioNetSettings";
    private static final String SETTING_InformedVersion = "InformedVersion";
    private static final String SETTING_NaviFavorites = "NaviFavorites";
    private static final String SETTING_Country = "Country";
    private static final String SETTING_LastListened = "LastListened";
    private static final String SETTING_BufferSize = "BufferSize";
    private static final String SETTING_BluetoothAutoConnect = "BluetoothAutoConnect";
    private static final String SETTING_EqualizerEnabled = "EqualizerEnabled";
    private static final String SETTING_EqualizerPresent = "EqualizerPresent";
    private static final String SETTING_SoundVolume = "SoundVolume";
    private static final String SETTING_LastRadioStation = "LastRadioStation";
    private static final String SETTING_RateUsVersion = "RateUsVersion";
    private static final String SETTING_AlarmTime = "AlarmTime";
    private static final String SETTING_AlarmValue = "AlarmValue";
    private static final String SETTING_AlarmOnStart = "AlarmOnStart";
    private static final String SETTING_RestoreVolume = "RestoreVolume";
    private static final String SETTING_StopByHeadset = "StopByHeadset";
    private static final String SETTING_StopByBluetooth = "StopByBluetooth";
    private static final String SETTING_PlayFullScreen = "PlayFullScreen";
    private static final String SETTING_Language = "Language";
    private static final String SETTING_Favorites = "Favorites";
    private static final String SETTING_Favorites2 = "Favorites2";
    private static final String SETTING_FListAsGrid = "FListAsGrid";
    private static final String SETTING_ListAsGrid = "ListAsGrid";
    private static final String SETTING_RunOnBoot = "RunOnBoot";
    private static final String SETTING_FavoritesSort = "FavoritesSort";
    private static final String SETTING_UpdateOnStart = "UpdateOnStart";
    private static final String SETTING_WiFiOnly = "WiFiOnly";
    private static final String SETTING_PlayOnStart = "PlayOnStart";
    private static final String SETTING_KeepScreenOn = "KeepScreenOn";
    private static final String SETTING_ScaleRate = "ScaleRate";
    /**
     * Holds the raw text handed to SettingsLoader; setSettingsCache writes it together with
     * SettingsFileTime.
     */
    private static final String SETTING_SettingsCache = "SettingsCache";
    private static final String SETTING_SettingsFileTime = "SettingsFileTime";
    /**
     * Used as a prefix: getSourceFileTime appends a file name with no separator, so "a.json" is
     * stored under "SourceFileTimea.json" and each file gets its own key.
     */
    private static final String SETTING_SourceFileTime = "SourceFileTime";
    private static final String SETTING_NotificationKind = "NotificationKind";
    private static final String SETTING_WidgetColorOpacity = "WidgetColorOpacity";
    private static final String SETTING_WidgetTextSizeIndex = "WidgetTextSizeIndex";
    private static final String SETTING_MediaButtonsStyle = "MediaButtonsStyle";
    /**
     * Also a prefix: the band index is appended, so band 3 is stored under "ManualBandLevel3".
     */
    private static final String SETTING_ManualBandLevel = "ManualBandLevel";
    private static final String SETTING_Track = "Track";
    private static final String SETTING_TrackImage = "TrackImage";
    private static final String SETTING_MetadataOrder = "MetadataOrder";
    private static final String SETTING_FavoritesBackUp = "FavoritesBackUp";
    private static final String SETTING_ColorStyle = "ColorStyle";
    private static final String SETTING_Premium = "Premium";
    /**
     * The value stored here is the epoch-millisecond time at which setRewardedAdExpiredNow ran;
     * isRewardedAdActive measures elapsed minutes from it.
     */
    private static final String SETTING_RewardedAdExpiredDate = "RewardedAdExpiredDate";

    /**
     * The premium check: reads the stored Premium flag that the purchase flow sets.
     */
    public static boolean isSupported(Context context) {
        // Delegates to isPremium, so both return the same value, which is false until setPremium
        // stores true.
        return isPremium(context);
    }

    public static boolean isPremium(Context context) {
        return getBooleanPref(context, SETTING_Premium);
    }

    public static void setSoundVolume(Context context, int value) {
        setIntPref(context, SETTING_SoundVolume, value);
    }

    /**
     * Package-private; returns "" when nothing was stored, through the default of getStringPref.
     */
    static String getRateUsVersion(Context context) {
        return getStringPref(context, SETTING_RateUsVersion);
    }

    public static void setStopByBluetooth(Context context, boolean value) {
        setBooleanPref(context, SETTING_StopByBluetooth, value);
    }

    public static boolean getRestoreVolume(Context context) {
        return getBooleanPref(context, SETTING_RestoreVolume);
    }

    public static void setStopByHeadset(Context context, boolean value) {
        setBooleanPref(context, SETTING_StopByHeadset, value);
    }

    public static boolean getRunOnBoot(Context context) {
        return getBooleanPref(context, SETTING_RunOnBoot);
    }

    public static void setTrack(Context context, boolean value) {
        setBooleanPref(context, SETTING_Track, value);
    }

    /**
     * Returns 0 when no scale rate was saved.
     */
    public static int getScaleRate(Context context) {
        return getIntPref(context, SETTING_ScaleRate);
    }

    public static void setTrackImage(Context context, boolean value) {
        setBooleanPref(context, SETTING_TrackImage, value);
    }

    /**
     * A country id is resolved in stages: a value saved with setCountry wins, otherwise the
     * default comes from the mobile country code of the network operator, and failing that from
     * the default locale. The derived value is only the default passed to getIntPref, so it is
     * computed on every call even when a saved value exists.
     */
    public static int getCountryCode(Context context) {
        // 2 is both the starting value and the "not resolved" marker. No MCC case below assigns 2,
        // so the locale fallback runs exactly when the operator string is empty or its MCC is not
        // listed.
        int result = 2;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getNetworkOperator returns MCC and MNC as one digit string, for example "25001": the
            // first three digits are the MCC and the rest are the MNC.
            String networkOperator = telephonyManager.getNetworkOperator();

            if (!TextUtils.isEmpty(networkOperator)) {
                // For "25001" this parses mcc 250 and mnc 1, which the switch maps to 0. A string
                // shorter than three characters, non-digits, or a null TelephonyManager throws;
                // the catch logs it, the locale fallback is skipped, and 2 is used as the default.
                int mcc = Integer.parseInt(networkOperator.substring(0, 3));
                int mnc = Integer.parseInt(networkOperator.substring(3));

                PlayerUi.logInfo("NetworkOperator", String.format("mobile country code: %1$s. mobile network code: %2$s",
                        mcc, mnc));

                // Map the mobile country code to the app's country id
                switch (mcc) {
                    case 228:
                        result = 25;
                        break;
                    // Several MCCs share one id, as 234 and 235 do, and as 404 and 405 do.
                    case 234:
                    case 235:
                        result = 3;
                        break;
                    case 208:
                        result = 8;
                        break;
                    case 404:
                    case 405:
                        result = 5;
                        break;
                    case 222:
                        result = 6;
                        break;
                    case 257:
                        result = 11;
                        break;
                    case 230:
                        result = 19;
                        break;
                    case 247:
                        result = 10;
                        break;
                    case 214:
                        result = 7;
                        break;
                    case 401:
                        result = 15;
                        break;
                    case 255:
                        result = 9;
                        break;
                    case 268:
                        result = 20;
                        break;
                    case 505:
                        result = 66;
                        break;
                    case 434:
                        result = 81;
                        break;
                    case 425:
                        result = 1;
                        break;
                    case 334:
                        result = 53;
                        break;
                    case 260:
                        result = 13;
                        break;
                    case 302:
                        result = 54;
                        break;
                    case 262:
                        result = 4;
                        break;
                    case 250:
                        result = 0;
                        break;
                    case 724:
                        result = 43;
                        break;
                }
            }

            // Fall back to the locale
            if (result == 2) {
                // Language and country are compared case-insensitively. For example, de_CH gives
                // 25, de_AT falls to the German default 4, and en_US keeps 2.
                String languageCode = Locale.getDefault().getLanguage();
                String countryCode = Locale.getDefault().getCountry();

                // Some ids are reached through more than one language: CH under de, fr and it
                // always gives 25, and ca under en and fr gives 54.
                if (languageCode.equalsIgnoreCase("en")) {
                    if (countryCode.equalsIgnoreCase("gb"))
                        result = 3;
                    else if (countryCode.equalsIgnoreCase("au"))
                        result = 66;
                    else if (countryCode.equalsIgnoreCase("ca"))
                        result = 54;
                    else
                        result = 2;
                } else if (languageCode.equalsIgnoreCase("de")) {
                    if (countryCode.equalsIgnoreCase("CH"))
                        result = 25;
                    else if (countryCode.equalsIgnoreCase("BE"))
                        result = 17;
                    else
                        result = 4;
                } else if (languageCode.equalsIgnoreCase("es")) {
                    if (countryCode.equalsIgnoreCase("MX"))
                        result = 53;
                    else if (countryCode.equalsIgnoreCase("ES"))
                        result = 7;
                    else
                        result = 7;
                } else if (languageCode.equalsIgnoreCase("fr")) {
                    if (countryCode.equalsIgnoreCase("CH"))
                        result = 25;
                    else if (countryCode.equalsIgnoreCase("BE"))
                        result = 17;
                    else if (countryCode.equalsIgnoreCase("ca"))
                        result = 54;
                    else
                        result = 8;
                } else if (languageCode.equalsIgnoreCase("he") || languageCode.equalsIgnoreCase("iw")) {
                    // Java's Locale may report Hebrew as "iw" instead of "he", so both codes are
                    // accepted.
                    result = 1;
                } else if (languageCode.equalsIgnoreCase("hi")) {
                    result = 5;
                } else if (languageCode.equalsIgnoreCase("it")) {
                    if (countryCode.equalsIgnoreCase("CH"))
                        result = 25;
                    else
                        result = 6;
                } else if (languageCode.equalsIgnoreCase("ru")) {
                    if (countryCode.equalsIgnoreCase("BY"))
                        result = 11;
                    else if (countryCode.equalsIgnoreCase("KZ"))
                        result = 15;
                    else if (countryCode.equalsIgnoreCase("UA"))
                        result = 9;
                    else
                        result = 0;
                } else if (languageCode.equalsIgnoreCase("uk")) {
                    result = 9;
                } else if (languageCode.equalsIgnoreCase("lv")) {
                    result = 10;
                } else if (languageCode.equalsIgnoreCase("pl")) {
                    result = 13;
                } else if (languageCode.equalsIgnoreCase("cs")) {
                    result = 19;
                } else if (languageCode.equalsIgnoreCase("pt")) {
                    if (countryCode.equalsIgnoreCase("BR"))
                        result = 43;
                    else
                        result = 20;
                } else if (languageCode.equalsIgnoreCase("kk")) {
                    result = 15;
                } else if (languageCode.equalsIgnoreCase("uz")) {
                    result = 81;
                } else if (languageCode.equalsIgnoreCase("nl")) {
                    // A language missing from this chain, such as "ja", leaves result at 2.
                    result = 17;
                }
            }
        } catch (Throwable e) {
            // Any failure is logged, and detection ends with whatever result held at that point.
            PlayerUi.logError(e);
        }

        // A saved Country value overrides the derived one; the derived result is used only while
        // no country has been saved.
        return AppSettings.getIntPref(context, SETTING_Country, result);
    }

    public static void setUpdateOnStart(Context context, boolean value) {
        setBooleanPref(context, SETTING_UpdateOnStart, value);
    }

    public static void loadSettingsCache(Context context) {
        // Passes the stored cache text, or "" if setSettingsCache never ran, to a new
        // SettingsLoader; the instance itself is not kept.
        new SettingsLoader(context, getStringPref(context, SETTING_SettingsCache));
    }

    public static void setWiFiOnly(Context context, boolean value) {
        setBooleanPref(context, SETTING_WiFiOnly, value);
    }

    public static String getSettingsFileTime(Context context) {
        return getStringPref(context, SETTING_SettingsFileTime);
    }

    public static void setWidgetColorOpacity(Context context, int value) {
        setIntPref(context, SETTING_WidgetColorOpacity, value);
    }

    public static int getSoundVolume(Context context) {
        // Defaults to 1 when no volume has been saved.
        return AppSettings.getIntPref(context, SETTING_SoundVolume, 1);
    }

    public static void setWidgetTextSizeIndex(Context context, int value) {
        setIntPref(context, SETTING_WidgetTextSizeIndex, value);
    }

    public static String getSourceFileTime(Context context, String fileName) {
        return getStringPref(context, SETTING_SourceFileTime + fileName);
    }

    /**
     * Settings read through here default to false. The isX getters that call getBooleanPref with
     * true default to on instead.
     */
    private static boolean getBooleanPref(Context context, String key) {
        return getBooleanPref(context, key, false);
    }

    public static boolean isStopByBluetooth(Context context) {
        return getBooleanPref(context, SETTING_StopByBluetooth, true);
    }

    private static boolean getBooleanPref(Context context, String key, boolean defValue) {
        // Each read opens the named file through the Context. Values written with apply() in this
        // process are already visible here, even before they reach disk.
        return context.getSharedPreferences(SETTING_AppName, Context.MODE_PRIVATE)
                .getBoolean(key, defValue);
    }

    public static boolean isStopByHeadset(Context context) {
        return getBooleanPref(context, SETTING_StopByHeadset, true);
    }

    private static int getIntPref(Context context, String key) {
        return getIntPref(context, key, 0);
    }

    public static boolean isTrack(Context context) {
        return getBooleanPref(context, SETTING_Track, true);
    }

    private static int getIntPref(Context context, String key, int defValue) {
        return context.getSharedPreferences(SETTING_AppName, Context.MODE_PRIVATE)
                .getInt(key, defValue);
    }

    public static boolean isTrackImage(Context context) {
        return getBooleanPref(context, SETTING_TrackImage, true);
    }

    private static long getLongPref(Context context, String key) {
        return getLongPref(context, key, 0);
    }

    public static boolean isUpdateOnStart(Context context) {
        return getBooleanPref(context, SETTING_UpdateOnStart, true);
    }

    private static long getLongPref(Context context, String key, long defValue) {
        return context.getSharedPreferences(SETTING_AppName, Context.MODE_PRIVATE)
                .getLong(key, defValue);
    }

    public static boolean isWiFiOnly(Context context) {
        return getBooleanPref(context, SETTING_WiFiOnly);
    }

    private static String getStringPref(Context context, String key) {
        return getStringPref(context, key, "");
    }

    public static int getWidgetColorOpacity(Context context) {
        return getIntPref(context, SETTING_WidgetColorOpacity);
    }

    private static String getStringPref(Context context, String key, String defValue) {
        return context.getSharedPreferences(SETTING_AppName, Context.MODE_PRIVATE)
                .getString(key, defValue);
    }

    public static int getWidgetTextSizeIndex(Context context) {
        return getIntPref(context, SETTING_WidgetTextSizeIndex);
    }

    private static void setBooleanPref(Context context, String key, Boolean value) {
        SharedPreferences.Editor editor = getEditor(context);
        // Every setter commits with apply(): the in-memory value changes at once and the disk
        // write happens in the background, so a read right after sees the new value, but no write
        // error is reported back.
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Returns true during the 60 minutes after setRewardedAdExpiredNow. Both times are truncated
     * to whole minutes before subtracting: a value saved at 10:00:50 and checked at 10:59:10 gives
     * diff 59 (active), while a check at 11:00:00 gives 60 (inactive). A clock set earlier than
     * the stored time gives a negative diff, which counts as active.
     */
    public static boolean isRewardedAdActive(Context context) {
        long value = getLongPref(context, SETTING_RewardedAdExpiredDate);
        // 0 is the getLongPref default, so a missing key, including after clearRewardedAdExpiry,
        // means no active reward.
        if (value == 0) return false;

        long now = System.currentTimeMillis();
        final TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        long nowMinutes = timeUnit.toMinutes(now);
        long valueMinutes = timeUnit.toMinutes(value);
        long diff = nowMinutes - valueMinutes;
        PlayerUi.logInfo("loadBanner", "Pass " + diff + "m from 60");
        return diff < 60;
    }

    private static void setIntPref(Context context, String key, int value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(key, value);
        editor.apply();
    }

    public static void clearRewardedAdExpiry(Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        // Removes the key instead of writing 0; reads then fall back to the default 0, which
        // isRewardedAdActive treats as inactive.
        editor.remove(SETTING_RewardedAdExpiredDate);
        editor.apply();
    }

    private static void setLongPref(Context context, String key, long value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(key, value);
        editor.apply();
    }

    public static void setAlarmOnStart(Context context, boolean value) {
        setBooleanPref(context, SETTING_AlarmOnStart, value);
    }

    private static void setStringPref(Context context, String key, String value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(key, value);
        editor.apply();
    }

    public static void setAlarmTime(Context context, long value) {
        setLongPref(context, SETTING_AlarmTime, value);
    }

    public static void setAlarmValue(Context context, int value) {
        setIntPref(context, SETTING_AlarmValue, value);
    }

    public static void setBluetoothAutoConnect(Context context, boolean value) {
        setBooleanPref(context, SETTING_BluetoothAutoConnect, value);
    }

    public static void setBufferSize(Context context, int value) {
        setIntPref(context, SETTING_BufferSize, value);
    }

    public static void setColorStyle(Context context, int value) {
        setIntPref(context, SETTING_ColorStyle, value);
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        // A new editor is made per write, so each setter applies only its own change;
        // setSettingsCache therefore issues two separate apply() calls.
        return context.getSharedPreferences(SETTING_AppName, Context.MODE_PRIVATE).edit();
    }

    public static void setCountry(Context context, int value) {
        setIntPref(context, SETTING_Country, value);
    }

    public static boolean isAlarmOnStart(Context context) {
        return getBooleanPref(context, SETTING_AlarmOnStart);
    }

    public static void setEqualizerEnabled(Context context, boolean value) {
        setBooleanPref(context, SETTING_EqualizerEnabled, value);
    }

    public static long getAlarmTime(Context context) {
        return getLongPref(context, SETTING_AlarmTime);
    }

    public static void setEqualizerPresent(Context context, int value) {
        setIntPref(context, SETTING_EqualizerPresent, value);
    }

    public static int getAlarmValue(Context context) {
        return getIntPref(context, SETTING_AlarmValue);
    }

    public static void setFListAsGrid(Context context, boolean value) {
        setBooleanPref(context, SETTING_FListAsGrid, value);
    }

    public static boolean isBluetoothAutoConnect(Context context) {
        return getBooleanPref(context, SETTING_BluetoothAutoConnect);
    }

    public static void setFavoritesBackUp(Context context, String value) {
        setStringPref(context, SETTING_FavoritesBackUp, value);
    }

    public static int getBufferSize(Context context) {
        // Defaults to 5 when no buffer size was saved.
        return AppSettings.getIntPref(context, SETTING_BufferSize, 5);
    }

    /**
     * Joins the ids with commas in list order, so ["12","7","30"] becomes "12,7,30". An empty list
     * stores "", which getFavoritesSort reads back as an empty array.
     */
    public static void setFavoritesSort(Context context, ArrayList<String> favoritesList) {
        StringBuilder sort = new StringBuilder();
        for (String id : favoritesList) {
            // The builder is restarted while it is still empty, so leading empty ids are dropped
            // and the first non-empty id has no comma before it.
            if (sort.toString().equals("")) {
                sort = new StringBuilder(String.valueOf(id));
            } else {
                sort.append(",").append(id);
            }
        }
        AppSettings.setStringPref(context, SETTING_FavoritesSort, sort.toString());
    }

    public static int getColorStyle(Context context) {
        // Defaults to 9 when no style was saved.
        return AppSettings.getIntPref(context, SETTING_ColorStyle, 9);
    }

    public static void setInformedVersion(Context context, String value) {
        setStringPref(context, SETTING_InformedVersion, value);
    }

    public static boolean isEqualizerEnabled(Context context) {
        return getBooleanPref(context, SETTING_EqualizerEnabled, false);
    }

    public static void setKeepScreenOn(Context context, boolean value) {
        setBooleanPref(context, SETTING_KeepScreenOn, value);
    }

    public static int getEqualizerPresent(Context context) {
        return getIntPref(context, SETTING_EqualizerPresent);
    }

    public static void setLanguage(Context context, String value) {
        setStringPref(context, SETTING_Language, value);
    }

    public static boolean isFListAsGrid(Context context) {
        return getBooleanPref(context, SETTING_FListAsGrid);
    }

    public static void setLastListened(Context context, String value) {
        setStringPref(context, SETTING_LastListened, value);
    }

    /**
     * Returns favourites as a comma list of "stationId|streamIndex" pairs, converting the legacy
     * key when only that one holds data. Both keys are removed on every call, so the data is
     * handed out once: a second call returns "", and the caller must keep or store the result.
     */
    public static String getFavorites(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SETTING_AppName, Context.MODE_PRIVATE);
        StringBuilder favorites = new StringBuilder(prefs.getString(SETTING_Favorites, ""));
        String legacyFavorites = prefs.getString(SETTING_Favorites2, "");

        // Convert the legacy favorites format
        if (favorites.toString().equals("") && !legacyFavorites.equals("")) {
            // Legacy items are separated by "&444", and each one is parsed by the Station
            // constructor. The output is built like "15|0,22|1", with a comma only before each
            // pair after the first.
            for (String item : legacyFavorites.split("&444")) {
                Station station = new Station(context, item, true);
                if (!favorites.toString().equals("")) favorites.append(",");
                favorites.append(station.stationId).append("|").append(station.getStreamIndex(context));
            }
        }

        // Clear legacy settings
        SharedPreferences.Editor editor = prefs.edit();
        // The removal runs whether or not conversion happened, including when Favorites itself
        // held the data.
        editor.remove(SETTING_Favorites);
        editor.remove(SETTING_Favorites2);
        editor.apply();

        return favorites.toString();
    }

    public static void setLastRadioStation(Context context, int value) {
        setIntPref(context, SETTING_LastRadioStation, value);
    }

    public static String getFavoritesBackUp(Context context) {
        return getStringPref(context, SETTING_FavoritesBackUp);
    }

    public static void setListAsGrid(Context context, boolean value) {
        setBooleanPref(context, SETTING_ListAsGrid, value);
    }

    /**
     * Parses the list written by setFavoritesSort back into ids: "12,7,30" gives {12, 7, 30} and
     * "" gives an empty array, never null. A part that is not an integer makes Integer.parseInt
     * throw NumberFormatException to the caller.
     */
    public static int[] getFavoritesSort(Context context) {
        int[] sortPositions;
        String[] sortSplit;
        String sortString = AppSettings.getStringPref(context, SETTING_FavoritesSort);
        if (sortString.equals("")) {
            return new int[0];
		} else {
		    sortSplit = sortString.split(",");
		    sortPositions = new int[sortSplit.length];
		    if (sortSplit.length > 0) {
                for (int i = 0; i < sortSplit.length; i++) {
                    sortPositions[i] = Integer.parseInt(sortSplit[i]);
                }
            }
        }
        return sortPositions;
    }

    public static void setManualBandLevel(Context context, int i, int value) {
        setIntPref(context, SETTING_ManualBandLevel + i, value);
    }

    public static String getInformedVersion(Context context) {
        return getStringPref(context, SETTING_InformedVersion);
    }

    public static void setMediaButtonsStyle(Context context, int value) {
        setIntPref(context, SETTING_MediaButtonsStyle, value);
    }

    public static boolean isKeepScreenOn(Context context) {
        return getBooleanPref(context, SETTING_KeepScreenOn);
    }

    public static void setMetadataOrder(Context context, int value) {
        setIntPref(context, SETTING_MetadataOrder, value);
    }

    public static String getLanguage(Context context) {
        return getStringPref(context, SETTING_Language);
    }

    public static void setNaviFavorites(Context context, boolean value) {
        setBooleanPref(context, SETTING_NaviFavorites, value);
    }

    public static String getLastListened(Context context) {
        return getStringPref(context, SETTING_LastListened);
    }

    public static void setNotificationKind(Context context, int value) {
        setIntPref(context, SETTING_NotificationKind, value);
    }

    public static int getLastRadioStation(Context context) {
        // Defaults to 1, not 0; StationUtils.getCurrentStation looks this id up when no station is
        // current.
        return getIntPref(context, SETTING_LastRadioStation, 1);
    }

    public static void setPlayFullScreen(Context context, boolean value) {
        setBooleanPref(context, SETTING_PlayFullScreen, value);
    }

    public static void setPlayOnStart(Context context, boolean value) {
        setBooleanPref(context, SETTING_PlayOnStart, value);
    }

    public static boolean isListAsGrid(Context context) {
        return getBooleanPref(context, SETTING_ListAsGrid, true);
    }

    public static int getManualBandLevel(Context context, int i, int defValue) {
        // Returns the caller's defValue for a band whose level was never saved.
        return getIntPref(context, SETTING_ManualBandLevel + i, defValue);
    }

    public static void setPremium(Context context, boolean value) {
        setBooleanPref(context, SETTING_Premium, value);
    }

    public static int getMediaButtonsStyle(Context context) {
        return getIntPref(context, SETTING_MediaButtonsStyle);
    }

    public static void setRateUsVersion(Context context, String value) {
        setStringPref(context, SETTING_RateUsVersion, value);
    }

    public static int getMetadataOrder(Context context) {
        return getIntPref(context, SETTING_MetadataOrder);
    }

    /**
     * Turning the option on first saves the current STREAM_MUSIC volume into SoundVolume, then
     * stores the flag; turning it off leaves the last saved volume in place.
     */
    public static void setRestoreVolume(Context context, boolean value) {
        // Remember the current music volume
        if (value) {
            AppSettings.setSoundVolume(context, RadioNetService.getAudioManager(context).getStreamVolume(
                    AudioManager.STREAM_MUSIC));
        }

        // Save data
        setBooleanPref(context, SETTING_RestoreVolume, value);
    }

    public static boolean isNaviFavorites(Context context) {
        return getBooleanPref(context, SETTING_NaviFavorites, true);
    }

    public static void setRewardedAdExpiredNow(Context context) {
        // Stores the current time in milliseconds; isRewardedAdActive then reports true for the
        // next 60 minutes.
        setLongPref(context, SETTING_RewardedAdExpiredDate, System.currentTimeMillis());
    }

    public static IndexMapper getNotificationKind(Context context) {
        // The stored int is an index converted by IndexMapper.fromIndex; index 2 is used when
        // nothing was saved.
        return IndexMapper.fromIndex(
                getIntPref(context, SETTING_NotificationKind, 2));
    }

    public static void setRunOnBoot(Context context, boolean value) {
        setBooleanPref(context, SETTING_RunOnBoot, value);
    }

    public static boolean isPlayFullScreen(Context context) {
        return getBooleanPref(context, SETTING_PlayFullScreen, true);
    }

    public static void setScaleRate(Context context, int value) {
        setIntPref(context, SETTING_ScaleRate, value);
    }

    public static boolean isPlayOnStart(Context context) {
        return getBooleanPref(context, SETTING_PlayOnStart);
    }

    public static void setSettingsCache(Context context, String json, String fileTime) {
        // Stores the cache text and its file time under two keys; loadSettingsCache reads the text
        // back, and getSettingsFileTime reads the time.
        setStringPref(context, SETTING_SettingsCache, json);
        setStringPref(context, SETTING_SettingsFileTime, fileTime);
    }
}
