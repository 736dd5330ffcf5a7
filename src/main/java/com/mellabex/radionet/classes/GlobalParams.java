/*
 * Holds app parameters that Gson maps from snake_case JSON keys. A key missing from the JSON
 * leaves that field at the initializer value shown here, so these values act as defaults.
 */
package com.mellabex.radionet.classes;

import com.google.gson.annotations.SerializedName;

public class GlobalParams {
    @SerializedName("ads_supplier")
    public int AdsSupplierIndex = 1;

    @SerializedName("ads_main_under")
    public boolean IsShowAdsMainUnder = true;

    @SerializedName("ads_playform_under")
    public boolean IsShowAdsPlayFormUnder = false;

    @SerializedName("ads_full_intervals")
    public int IntervalsForAdsFull = 10;

    @SerializedName("ads_favorites_intervals")
    public int IntervalsForAdsInFavoritesList = 0;

    @SerializedName("ads_general_intervals")
    public int IntervalsForAdsInGeneralList = 0;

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
    public int LastVersionCode = 200;

    public boolean IsFriend = false;
}
