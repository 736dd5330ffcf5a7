/* Stand-in for Google Mobile Ads (not served by Maven Central): only the members the app calls. No ad ever loads. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    // the ad server's "no fill" code
    private static final int ERROR_CODE_NO_FILL = 3;

    private RewardedAd() {
    }

    /** There is no ad server here: every load reports that no ad was available. */
    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback loadCallback) {
        // The failure is reported synchronously inside load, whereas Google Mobile Ads calls back
        // later on the main thread.
        loadCallback.onAdFailedToLoad(new com.google.android.gms.ads.LoadAdError(ERROR_CODE_NO_FILL, "No ad to show."));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
    }
}
