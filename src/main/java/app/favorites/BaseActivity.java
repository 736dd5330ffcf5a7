/*
 * Base activity that, on creation, sends uncaught exceptions to PlayerUi, makes sure the radio
 * service's media session exists, and listens for a close broadcast that finishes the activity and
 * removes its task. The receiver registered in onCreate is unregistered in onDestroy. Each onStart
 * clears and then reloads the AppHelper caches before the framework's own start handling runs.
 */
package app.favorites;

import app.config.AppHelper;
import app.config.PlayerUi;
import app.config.ReceiverUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.mellabex.radionet.service.RadioNetService;

public abstract class BaseActivity extends FragmentActivity {

    private CloseReceiver closeReceiver;

    private void handleUncaughtException(Thread thread, Throwable e){
        PlayerUi.handleCrash(this, e);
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
        // Replaces the process-wide default handler, so a crash on any thread, not only this
        // activity's, reaches PlayerUi.handleCrash.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handleUncaughtException(thread, e));

        RadioNetService.ensureMediaSession(this);

        closeReceiver = new CloseReceiver();
        // The filter also names the text/plain data type, so a close intent matches only if it
        // carries that MIME type.
        ReceiverUtils.registerReceiver(this, closeReceiver, IntentFilter.create("radionet.intent.action.close", "text/plain"));
    }

    @Override
    protected void onDestroy() {
        ReceiverUtils.unregisterReceiver(this, closeReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // State is intentionally not saved
    }

    @Override
    protected void onStart() {
        AppHelper.clearCaches();
        AppHelper.reloadCaches(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private final class CloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finishAndRemoveTask();
        }
    }
}
