/*
 * Turns a JSON settings string into a cGlobalSettings object held in a static field; that object
 * also counts attempts to show a full-screen ad. Gson maps the snake_case keys onto fields whose
 * initial values act as defaults. Only the release block of the JSON is read. An empty string or
 * malformed JSON falls back to a fresh default set. On a friend device, ads are turned off and the
 * free-feature flags are switched on.
 */
package com.mellabex.radionet.classes;

import app.config.AppSettings;
import app.config.AppHelper;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

public class GlobalSettingsParser {
    // The settings this parser read last (the current parser, SettingsLoader, keeps its own in AppHelper.params).
    public static GlobalSettings.cGlobalSettings globalSettings;

    /**
     * Works by side effect: the parsed settings are stored in the static
     * GlobalSettingsParser.globalSettings.
     */
    public GlobalSettingsParser(Context context, String globalSettings) {
        try {
            // The string is compared with "" directly, so it must not be null.
            if (globalSettings.equals(""))
                GlobalSettingsParser.globalSettings = new GlobalSettings().default5;
            else {
                Gson gson = new GsonBuilder().create();
                GlobalSettings globalSettings_ = gson.fromJson(globalSettings, GlobalSettings.class);
                GlobalSettingsParser.globalSettings = globalSettings_.release;
                // On a friend device the parsed values are overridden: zero ad intervals, no ads
                // under the main or play screens, every free-feature flag true, and premium saved
                // through AppSettings.
                if (AppHelper.isFriendDevice(context)) {
                    GlobalSettingsParser.globalSettings.IsFriend = true;
                    GlobalSettingsParser.globalSettings.IsShowAdsMainUnder = false;
                    GlobalSettingsParser.globalSettings.IsShowAdsPlayFormUnder = false;
                    // With 0 here, attemptLaunchAdvertising never launches a full-screen ad.
                    GlobalSettingsParser.globalSettings.IntervalsForAdsFull = 0;
                    GlobalSettingsParser.globalSettings.IntervalsForAdsInFavoritesList = 0;
                    GlobalSettingsParser.globalSettings.IntervalsForAdsInGeneralList = 0;
                    GlobalSettingsParser.globalSettings.IsFreeSongCover = true;
                    GlobalSettingsParser.globalSettings.IsFreeWidgetOpacity = true;
                    GlobalSettingsParser.globalSettings.IsFreeMediaButtonsChange = true;
                    GlobalSettingsParser.globalSettings.IsFreeEqualizer = true;
                    GlobalSettingsParser.globalSettings.IsFreeRecord = true;
                    AppSettings.setPremium(context, true);
                }
            }
        } catch(JsonSyntaxException e){
            UIUtils.PrintStackTrace(e);
            GlobalSettingsParser.globalSettings = new GlobalSettings().default5;
        }
    }
    public static class GlobalSettings {
        cGlobalSettings release;
        cGlobalSettings debug;
        /**
         * Only default5 is created here; release and debug are filled only by Gson, which can build
         * these static classes through their constructors, so absent keys keep their defaults.
         */
        cGlobalSettings default5 = new cGlobalSettings();

        GlobalSettings() {}

        public static class cGlobalSettings {
            /**
             * Has no serialized name and is set to true by the only constructor.
             */
            final boolean NoAd2ListVersion;

            @SerializedName("ads_supplier")
            public int AdsSupplierIndex = 1;

            @SerializedName("ads_main_under")
            boolean IsShowAdsMainUnder = true;

            @SerializedName("ads_playform_under")
            boolean IsShowAdsPlayFormUnder = false;

            @SerializedName("ads_full_intervals")
            int IntervalsForAdsFull = 0;

            @SerializedName("ads_favorites_intervals")
            int IntervalsForAdsInFavoritesList = 0;

            @SerializedName("ads_general_intervals")
            int IntervalsForAdsInGeneralList = 0;

            @SerializedName("free_song_cover")
            public boolean IsFreeSongCover = true;

            @SerializedName("free_widget_opacity")
            public boolean IsFreeWidgetOpacity = true;

            @SerializedName("free_media_buttons_change")
            public boolean IsFreeMediaButtonsChange = true;

            @SerializedName("free_equalizer")
            public boolean IsFreeEqualizer = true;

            @SerializedName("free_record")
            public boolean IsFreeRecord = false;

            @SerializedName("record_minutes_max")
            public int MaxMinutesForRecord = 60;

            @SerializedName("last_version_code")
            public int LastVersionCode;

            /**
             * Has no serialized name; in this file only the friend-device branch sets it.
             */
            public boolean IsFriend = false;
            private int attemptLaunchAdvertisingCount;

            public cGlobalSettings() {
                NoAd2ListVersion = true;
            }

            /**
             * Counts calls and launches an ad on every IntervalsForAdsFull-th call, then resets
             * the counter. Example: with 3, calls one and two do nothing and the third launches
             * and resets; with 0 or less nothing launches and the counter keeps growing. The
             * context must be an Activity, as it is cast to one.
             */
            public void attemptLaunchAdvertising(Context context){
                ++attemptLaunchAdvertisingCount;
                if (attemptLaunchAdvertisingCount >= IntervalsForAdsFull && IntervalsForAdsFull > 0) {
                    attemptLaunchAdvertisingCount = 0;
                    AppHelper.tryLaunchAd((android.app.Activity) context);
                }
            }
        }
    }
}
