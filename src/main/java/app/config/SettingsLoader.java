/*
 * Parses a JSON settings document with Gson into GlobalSettings and publishes its release section
 * as AppHelper.params; all work happens in the constructor. Empty input, a null parse result, or
 * missing debug and release sections are replaced with defaults. Any throw, including one from a
 * null sourceJson, leaves params as a fresh GlobalParams. On friend devices the published params
 * are then overridden in place.
 */
package app.config;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mellabex.radionet.classes.GlobalParams;
import com.mellabex.radionet.classes.GlobalSettings;

public class SettingsLoader {

    private final String sourceTag = "UpdatePoint56";

    public SettingsLoader(Context ctx, String sourceJson) {
        PlayerUi.logInfo(sourceTag, "sparser: start");

        GlobalSettings globalSettings;
        try {
            globalSettings = new GlobalSettings();
            if (!sourceJson.isEmpty()) {
                Gson gson = new GsonBuilder().create();
                globalSettings = gson.fromJson(sourceJson, GlobalSettings.class);
                if (globalSettings == null) {
                    PlayerUi.logInfo(sourceTag, "sparser: globalSettings = null. created by default");
                    globalSettings = new GlobalSettings();
                } else {
                    if (globalSettings.debugSettings == null) {
                        globalSettings.debugSettings = new GlobalParams();
                        PlayerUi.logInfo(sourceTag, "sparser: globalSettings.debug = null. created by default");
                    }
                    if (globalSettings.releaseSettings == null) {
                        globalSettings.releaseSettings = new GlobalParams();
                        PlayerUi.logInfo(sourceTag, "sparser: globalSettings.release = null. created by default");
                    }
                }
            } else {
                PlayerUi.logInfo(sourceTag, "sparser: JsonSource is empty. created by default");
            }

            PlayerUi.logInfo(sourceTag, "sparser: set for non-test");
            // Only the release section is published; the debug section is filled in above but not
            // read here.
            AppHelper.params = globalSettings.releaseSettings;

            // Friend override: every ad switch and interval is zeroed, the paid features are
            // marked free, and premium is saved through AppSettings.
            if (AppHelper.isFriendDevice(ctx)) { //friend
                PlayerUi.logInfo(sourceTag, "Parser: set for friend");

                AppHelper.params.AdsSupplierIndex = 1;
                AppHelper.params.IsFriend = true;// включаем для друга
                AppHelper.params.IsShowAdsMainUnder = false;
                AppHelper.params.IsShowAdsPlayFormUnder = false;
                AppHelper.params.IntervalsForAdsFull = 0;
                AppHelper.params.IntervalsForAdsInFavoritesList = 0;
                AppHelper.params.IntervalsForAdsInGeneralList = 0;

                AppHelper.params.IsFreeSongCover = true;
                AppHelper.params.IsFreeWidgetOpacity = true;
                AppHelper.params.IsFreeMediaButtonsChange = true;
                AppHelper.params.IsFreeEqualizer = true;
                AppHelper.params.IsFreeRecord = true;

                AppSettings.setPremium(ctx, true);
            }
            PlayerUi.logInfo(sourceTag, "sparser: success");
        } catch (Throwable t) {
            PlayerUi.logError(t);
            PlayerUi.logErrorIfNotBlank(sourceTag, String.valueOf(t));
            // Keeps AppHelper.params non-null after a failed parse; any friend override not yet
            // applied is skipped.
            AppHelper.params = new GlobalParams();
        }
        PlayerUi.logInfo(sourceTag, "sparser: finish");
    }
}
