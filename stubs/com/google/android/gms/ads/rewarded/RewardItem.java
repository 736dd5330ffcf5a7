/* Stand-in for Google Mobile Ads (not served by Maven Central): only the members the app calls. No ad ever loads. */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();

    String getType();
}
