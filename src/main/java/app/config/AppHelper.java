/*
 * Static helpers plus process-wide state that other classes read and overwrite directly, such as
 * the current station, cover art, device id and the settings object params, which SettingsLoader
 * assigns and getParams loads on demand. Ad decisions run through isAdAllowed, which checks the
 * premium, friend, first-days and rewarded exemptions before the per-placement setting, while
 * tryLaunchAd paces full-screen ads by counting calls. Network checks share one lazily cached
 * ConnectivityManager. The rest covers locale switching, reading a stream into text, music storage
 * paths and dropping or reloading the lookup caches.
 */
package app.config;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.mellabex.radionet.R;
import com.mellabex.radionet.classes.GlobalParams;
import com.mellabex.radionet.service.RadioNetService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public abstract class AppHelper {

    /**
     * Identifier that isFriendDevice and isTestDevice look up; both treat null as no match.
     */
    public static String deviceId = "";

    /**
     * Fetched once from the application context by initConnectivity and reused by both network
     * checks.
     */
    private static ConnectivityManager connectivityManager;
    public static Intent serviceIntent;
    /**
     * Counts tryLaunchAd calls since the last full-screen ad and is reset to 0 whenever one is
     * shown.
     */
    private static int launchCounter;

    private static int orientationColumns;

    public static AlarmManager alarmManager;

    /**
     * Starts at -1, which is no country id.
     */
    public static int selectedCountryId = -1;

    public static Station currentStation;

    public static String trackInfo = "";
    public static String coverTitle = "";
    public static Bitmap coverBitmap;

    public static boolean listTabNeedsSetup = true;
    public static boolean favoritesTabNeedsSetup = true;

    /**
     * Shared settings object; SettingsLoader assigns it, and getParams and isAdAllowed load it
     * when it is null.
     */
    public static GlobalParams params;

    public static boolean bluetoothEnabledByApp;
    public static boolean pausedByDisconnect;
    public static boolean pausedByCall;
    public static boolean headsetInitialLoad;
    public static boolean largeScreen;
    public static RelativeLayout adLayout;

    public static ArrayList pagerFragments = new ArrayList();

    /**
     * Ad slots; isAdAllowed reads a different field of params for each one.
     */
    public enum AdPlacement {
        MainBelow(0),
        PlayBelow(1),
        FListInside(2),
        MListInside(3),
        FullScreen(4);

        final int code;

        AdPlacement(int code) {
            this.code = code;
        }
    }

    /**
     * On API 23 and later the active network must report a Wi-Fi, cellular, Ethernet or Bluetooth
     * transport; no active network, or one with none of these, counts as offline. Older versions
     * use the NetworkInfo connected flag instead.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean available;
        initConnectivity(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities caps= connectivityManager.getNetworkCapabilities(network);
            available = (caps != null
                    && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)));
        } else {
            NetworkInfo is = connectivityManager.getActiveNetworkInfo();
            available = (is != null && is.isConnected());
        }

        return available;
    }

    /**
     * Returns true without checking anything when the Wi-Fi-only setting is off. With it on, the
     * active network must be connected and of Wi-Fi or Ethernet type, so mobile data then yields
     * false.
     */
    public static boolean isWifiOrEthernet(Context context) {
        boolean available = true;

        if (AppSettings.isWiFiOnly(context)) {
            initConnectivity(context);
            NetworkInfo is = connectivityManager.getActiveNetworkInfo();
            available = (is != null && is.isConnected()
                    && (is.getType() == ConnectivityManager.TYPE_WIFI
                    || is.getType() == ConnectivityManager.TYPE_ETHERNET));
        }

        return available;
    }

    public static void showAd(Activity activity) {
    }

    public static void reset() {

    }

    /**
     * With a positive interval each call increments the counter first and shows an ad once it
     * reaches the interval: with IntervalsForAdsFull = 3, calls 1 and 2 only log, call 3 shows and
     * resets to 0, and call 6 shows next. An interval of 0 or less only logs and leaves the
     * counter untouched. params must be set before calling.
     */
    public static void tryLaunchAd(final Activity activity) {
        if (params.IntervalsForAdsFull > 0) {

            PlayerUi.logInfo("Admob.AttemptLaunchAdvertising", String.format("count=%1$s, interval=%2$s",
                    ++launchCounter, params.IntervalsForAdsFull));

            if (launchCounter >= params.IntervalsForAdsFull) {
                launchCounter = 0;
                showAd(activity);
            }

        } else {
            PlayerUi.logInfo("Admob.AttemptLaunchAdvertising", String.format("interval=%1$s %2$s",
                    params.IntervalsForAdsFull, "exit"));
        }
    }

    public static void clearCover() {
        coverBitmap = null;
        coverTitle = "";
    }

    /**
     * Сброс кэшированных справочников.
     */
    public static void clearCaches() {
        // CountryIndex and StationCatalog rebuild on their next lookup, because their loaders
        // treat an empty cache as unloaded.
        CountryIndex.clearIndex();
        GroupRegistry.clearCache();
        StationList.clearEntries();
        StationCatalog.clearItems();
    }

    /**
     * When params is null, AppSettings.loadSettingsCache is called first, and the field is
     * returned as it stands afterwards.
     */
    public static GlobalParams getParams(Context ctx) {

        if (params == null) {
            AppSettings.loadSettingsCache(ctx);
        }

        return params;
    }

    /**
     * Число колонок: 5 в landscape, 3 в portrait.
     */
    public static int getColumnCount(Context ctx) {
        if (orientationColumns == 0) {
            orientationColumns = PlayerUi.computeColumnCount(ctx);
        }
        if (isLandscape(ctx)) {
            orientationColumns = 5;
        } else {
            orientationColumns = 3;
        }
        return orientationColumns;
    }

    /**
     * Rebuilds only the station catalog and station list; the country index and group registry are
     * left as they are.
     */
    public static void reloadCaches(Context ctx) {
        StationCatalog.loadItems(ctx);
        StationList.loadEntries(ctx);
    }

    private static void initConnectivity(Context context) {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    /**
     * Premium short-circuits, so params is not even loaded then. Otherwise the friend flag, the
     * first-days test period and an active rewarded ad are all checked and each one found is
     * appended to the reason, so a friend inside the test period logs both causes. Only when none
     * applies does the slot's own setting decide: interval slots need a value above 0, banner
     * slots their boolean.
     */
    public static boolean isAdAllowed(Context ctx, AdPlacement placement) {
        PlayerUi.logInfo("Admob.IsAdMobOption", "start");

        StringBuilder reason = new StringBuilder();
        boolean result = true;

        if (AppSettings.isSupported(ctx)) {
            PlayerUi.appendSeparated(reason, "premium");
            result = false;
        }

        if (result) {
            if (params == null) {
                AppSettings.loadSettingsCache(ctx);
            }

            if (params.IsFriend) {
                PlayerUi.appendSeparated(reason, "friend");
                result = false;
            }

            if (isInTestPeriod(ctx)) {
                PlayerUi.appendSeparated(reason, "test period");
                result = false;
            }

            if (AppSettings.isRewardedAdActive(ctx)) {
                PlayerUi.appendSeparated(reason, "rewarded ad");
                result = false;
            }

            if (result) {
                if (placement == AdPlacement.FListInside) {
                    PlayerUi.appendSeparated(reason, String.format("IntervalsForAdsInFavoritesList=%1$s", params.IntervalsForAdsInFavoritesList));
                    result = params.IntervalsForAdsInFavoritesList > 0;
                } else if (placement == AdPlacement.MListInside) {
                    PlayerUi.appendSeparated(reason, String.format("IntervalsForAdsInGeneralList=%1$s", params.IntervalsForAdsInGeneralList));
                    result = params.IntervalsForAdsInGeneralList > 0;
                } else if (placement == AdPlacement.MainBelow) {
                    PlayerUi.appendSeparated(reason, String.format("IsShowAdsMainUnder=%1$s", params.IsShowAdsMainUnder));
                    result = params.IsShowAdsMainUnder;
                } else if (placement == AdPlacement.PlayBelow) {
                    PlayerUi.appendSeparated(reason, String.format("IsShowAdsPlayFormUnder=%1$s", params.IsShowAdsPlayFormUnder));
                    result = params.IsShowAdsPlayFormUnder;
                } else if (placement == AdPlacement.FullScreen) {
                    PlayerUi.appendSeparated(reason, String.format("IntervalsForAdsFull=%1$s", params.IntervalsForAdsFull));
                    result = params.IntervalsForAdsFull > 0;
                }
            }
        }

        PlayerUi.logInfo("Admob.IsAdMobOption", "end. ValidToShow(" + placement.name() + ") = " + result + ", cause = " + reason);

        return result;
    }

    /**
     * Exact, case-sensitive match against the friendDeviceIds string array resource.
     */
    public static boolean isFriendDevice(Context ctx) {
        if (deviceId != null) {
            String[] ids = ctx.getResources().getStringArray(R.array.friendDeviceIds);

            for (String id : ids) {
                if (deviceId.equals(id)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Compares the default display's pixel size, so a square display counts as portrait.
     */
    public static boolean isLandscape(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        return dm.widthPixels > dm.heightPixels;
    }

    /**
     * Matches deviceId against two fixed identifiers.
     */
    static boolean isTestDevice() {
        return deviceId != null && (deviceId.equals("6f1573db8aaae460") || deviceId.equals("353123071611951"));
    }

    /**
     * An empty stored rate-us version gives true. Otherwise both versions are parsed into Version,
     * and the result is true only when compareVersion of the current app version against the
     * stored one returns 1 or more.
     */
    public static boolean isUpdateRequired(Context ctx) {
        boolean result;

        String rateUsVersion = AppSettings.getRateUsVersion(ctx);
        if (!rateUsVersion.equals("")) {
            Version version = new Version(rateUsVersion);

            Version currentVersion = new Version(PlayerUi.getVersionName(ctx));

            result = currentVersion.compareVersion(version) >= 1;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Any one of the three grants the exemption; getParams may load the settings cache to read
     * IsFriend.
     */
    public static boolean isPremiumOrFriend(Context ctx) {
        return AppSettings.isSupported(ctx) || getParams(ctx).IsFriend || isTestDevice();
    }

    /**
     * toDays truncates, so 2 days and 23 hours since first install gives 2 and passes, while 3
     * full days gives false. A clock set before the install time gives a negative count, which
     * also passes, and a missing package record yields false.
     */
    static boolean isInTestPeriod(Context ctx) {
        try {

            PackageManager packageManager = ctx.getPackageManager();
            String packageName = ctx.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

            long firstInstallTime = packageInfo.firstInstallTime;
            long diff = System.currentTimeMillis() - firstInstallTime;
            long time = TimeUnit.MILLISECONDS.toDays(diff);

            if (time <= 2) {
                return true;
            }

        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return false;
    }

    /**
     * Событие для метрики
     * @param ctx контекст инстанса аппы
     */
    public static void logEvent(Context ctx, String category, String action) {
        sendEvent(ctx, category, action, "");
    }

    /**
     * Событие для метрики
     * @param ctx контекст инстанса аппы
     */
    public static void sendEvent(Context ctx, String category, String action, String label) {
    }

    /**
     * A stored language name is looked up in languages2 from index 1 on, skipping index 0, and
     * swapped for the entry at the same index of codes, so the two arrays must stay parallel. A
     * name with no match is used as the locale tag as it is. With nothing stored, the locale is
     * reset to the system language, but only when the current default differs from it.
     */
    public static void applyLocale(Context ctx) {
        String language = AppSettings.getLanguage(ctx);

        if (!language.equals("")) {
            String[] languages = ctx.getResources().getStringArray(R.array.languages2);
            String[] codes = ctx.getResources().getStringArray(R.array.codes);

            for (int i = 1; i < languages.length; i++) {
                if (language.contentEquals(languages[i])) {
                    language = codes[i];
                    break;
                }
            }

            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;

            ctx.getResources().updateConfiguration(config,
                    ctx.getResources().getDisplayMetrics());
        } else if (!Locale.getDefault().getLanguage().equals(Resources.getSystem().getConfiguration().locale.getLanguage())) {
            String systemLang = Resources.getSystem().getConfiguration().locale.getLanguage();
            Locale locale = new Locale(systemLang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;

            ctx.getResources().updateConfiguration(config,
                    ctx.getResources().getDisplayMetrics());
        }
    }

    /**
     * Reads the whole stream in 1024-byte chunks and decodes it as UTF-8. On an IOException the
     * error is logged and an empty string comes back, dropping any bytes already read. The stream
     * is not closed here, so the caller keeps that duty.
     */
    public static String readStream(InputStream is) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int i;
        String result = "";
        byte[] buffer = new byte[1024];

        try {
            while ((i = is.read(buffer)) != -1) {
                bo.write(buffer, 0, i);
            }

            // ByteArrayOutputStream.toString(Charset) exists only from API 33; older versions
            // decode a copy of the byte array.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
                result = bo.toString(StandardCharsets.UTF_8);
            } else {
                result = new String(bo.toByteArray(), StandardCharsets.UTF_8);
            }

        } catch (IOException e) {
            PlayerUi.logError(e);
        }

        return result;
    }

    public interface StringCallback {
        void accept(String resultString);
    }

    /**
     * Computes 0.5 + 0.5 × value: 1 gives 1.0, 2 gives 1.5, and 0 gives 0.5.
     */
    public static double volumeScale(int value) {
        return value != 0 ? (0.5 + value * 0.5) : 0.5;
    }

    /**
     * Creates the public Music directory if it is missing, then returns the path of a fixed
     * subfolder inside it; that subfolder is not created here.
     */
    public static String getMusicDirectory() {
        if (!Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).exists()) {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).mkdir();
        }

        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + File.separator + "RadioNet";
    }

    // Recordings are written to the public Music directory, so external storage must be mounted.
    public static boolean isStorageAvailable(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // A recording copies the playing station's stream, so something must be playing.
    public static boolean canRecord(Context context) {
        return RadioNetService.isPlayerActive();
    }

    /**
     * Multiplies by 5, so 4 gives 20 and 0 stays 0.
     */
    public static int scaleByFive(int value) {
        return value != 0 ? value * 5 : value;
    }

}
