/*
 * Base activity that sets up app-wide behaviour for the activity's lifecycle. On creation it sets
 * the headset flag, reports uncaught exceptions through UIUtils, ensures the media session and
 * registers a receiver that finishes the activity on a close broadcast. Start and stop rebuild
 * caches and report to Google Analytics.
 */
package com.mellabex.radionet.forms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import app.config.AppHelper;
import com.mellabex.radionet.classes.UIUtils;
import com.mellabex.radionet.receivers.RadioPhoneStateListener;
import com.mellabex.radionet.service.RadioNetService;

public class ActivityBase extends FragmentActivity {

    private KillReceiver mKillReceiver;

    /**
     * Registers a RadioPhoneStateListener built from the given context for call-state changes
     * only.
     */
    private static void registerListener_TELEPHONY(Context context) {
        TelephonyManager telephoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephoneManager.listen(new RadioPhoneStateListener(context), PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AppHelper.applyLocale(this);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.headsetInitialLoad = true;
        // Replaces the process-wide default handler, so uncaught exceptions on any thread are
        // reported through UIUtils with this activity as context.
        java.lang.Thread.setDefaultUncaughtExceptionHandler(
                (t, e) -> {
                    UIUtils.SendAnalyticHandleUncaughtException(this, e);
                }
        );
        RadioNetService.ensureMediaSession(this);
        mKillReceiver = new KillReceiver();
        // The filter sets both an action and a MIME type, so only close intents that also carry
        // the text/plain type match.
        registerReceiver(mKillReceiver, IntentFilter.create("radionet.intent.action.close", "text/plain"));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(mKillReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onStart() {
        // Caches are cleared and then rebuilt on every start.
        AppHelper.clearCaches();
        AppHelper.reloadCaches(this);
        GoogleAnalytics.getInstance(this.getApplicationContext()).reportActivityStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this.getApplicationContext()).reportActivityStop(this);
        super.onStop();
    }

    private final class KillReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1)
        {
            ActivityBase.this.finish();
        }
    }

}
