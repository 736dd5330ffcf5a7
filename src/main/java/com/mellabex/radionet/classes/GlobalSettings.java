/*
 * Pairs two GlobalParams sets under the JSON keys "debug" and "release"; each set keeps its
 * defaults when its key is absent.
 */
package com.mellabex.radionet.classes;

import com.google.gson.annotations.SerializedName;

public class GlobalSettings {
    @SerializedName("debug")
    public GlobalParams debugSettings = new GlobalParams();

    @SerializedName("release")
    public GlobalParams releaseSettings = new GlobalParams();
}
