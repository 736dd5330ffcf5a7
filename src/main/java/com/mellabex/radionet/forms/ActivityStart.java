/*
 * Splash screen that prepares startup and hands off to ActivityMain. onCreate installs a crash
 * handler, applies the locale, installs the security provider and copies the bundled station
 * database when it is missing. onResume, the Start button, connectivity broadcasts and permission
 * result 50 all lead to startOnce, whose started flag lets one attempt through at a time.
 * startOnce resolves a device id, then checkDeviceAndStart either reports that getParams returned
 * null and clears the flag for a retry, or launches ActivityMain and finishes.
 */
package com.mellabex.radionet.forms;

import app.config.AppHelper;
import app.config.AppSettings;
import app.config.PlayerUi;
import app.config.ReceiverUtils;
import app.config.StationUtils;
import app.config.ToastUtils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.mellabex.radionet.R;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;


public class ActivityStart extends Activity {
    private BroadcastReceiver connectivityReceiver;
    private Context appContext;

    private boolean databaseCopied = false;
    /**
     * Shortcut station id from the launch intent, passed unchanged to ActivityMain; 0 when absent.
     */
    private int stationId = 0;
    /**
     * Stops startOnce from running twice when resume, broadcast and button fire close together; it
     * is cleared only when getParams returns null.
     */
    private boolean started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed first so that crashes during the rest of startup reach logCrash. It is the
        // default handler for all threads, replacing any handler set before.
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        super.onCreate(savedInstanceState);

        appContext = this;
        AppHelper.applyLocale(appContext);

        AppHelper.largeScreen = PlayerUi.isLargeScreen(this);

        installSecurityProvider(this);
        PlayerUi.setStatusBar(getWindow(), true);
        setContentView(R.layout.activity_start);

        findViewById(R.id.layoutButtons).setVisibility(View.INVISIBLE);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("RADIONET.EXTRA_SHORTCUT_STATIONID")) {
            stationId = extras.getInt("RADIONET.EXTRA_SHORTCUT_STATIONID", 0);
        }

        // permitAll lifts StrictMode checks on the main thread, so disk work such as
        // copyDatabaseIfNeeded does not raise violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        TextView txtv = findViewById(R.id.versionName);
        txtv.setText(PlayerUi.getVersionString(appContext, false));

        findViewById(R.id.buttonStart).setOnClickListener(v -> onStartClicked(v));

        copyDatabaseIfNeeded();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterConnectivityReceiver();
        connectivityReceiver = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 50 continues startup whether or not the permission was granted; loadDeviceId checks
        // the grant itself.
        if (requestCode == 50) {
            startOnce();
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts at once when online. Otherwise it shows the info text and a toast, and the
        // receiver registered next retries when connectivity returns.
        if (AppHelper.isNetworkConnected(appContext)) {
            startOnce();
        } else {
            findViewById(R.id.textViewInfo).setVisibility(View.VISIBLE);
            showRetryToast();
        }

        registerConnectivityReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    Thread.UncaughtExceptionHandler exceptionHandler = (thread, e) -> handleUncaughtException(thread, e);

    private void handleUncaughtException(Thread thread, Throwable e) {
        logCrash(e);
    }

    private void startOnce() {
        if (started) {
            return;
        }

        started = true;
        loadDeviceId();
        checkDeviceAndStart(AppHelper.deviceId);
    }

    private void loadDeviceId() {
        try {
            // Reads the standard telephony device id and stores it in AppHelper.deviceId .
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

            // The telephony id is tried only below Android 9 (P) with READ_PHONE_STATE granted. If
            // that branch does not return, for example after an exception, ANDROID_ID is used,
            // upper-cased in the default locale.
            if (telephonyManager != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                AppHelper.deviceId = telephonyManager.getDeviceId();
                PlayerUi.logInfo("ActivityStart.DeviceID", AppHelper.deviceId);
                return;
            }
        } catch (Throwable e) {
            PlayerUi.logError(e);
        }

        try {
            // Reached only when the telephony branch did not return; a non-empty id already held
            // in the static AppHelper.deviceId is kept.
            if (AppHelper.deviceId == null || AppHelper.deviceId.isEmpty()) {
                AppHelper.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase(Locale.getDefault());
            }
            PlayerUi.logInfo("ActivityStart.DeviceID", AppHelper.deviceId);
        } catch (Throwable e) {
            PlayerUi.logError(e);
        }
    }

    private void registerConnectivityReceiver() {
        // One receiver stays registered until onDestroy, however often the screen resumes.
        if (connectivityReceiver != null) return;
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing EXTRA_NO_CONNECTIVITY defaults to false, so such a broadcast counts as
                // connected and triggers startOnce.
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                if (!noConnectivity) {
                    startOnce();
                }
            }
        };

        ReceiverUtils.registerReceiver(this, connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterConnectivityReceiver() {
        try {
            // Called from onDestroy; an IllegalArgumentException from unregistering is logged
            // rather than thrown.
            ReceiverUtils.unregisterReceiver(this, connectivityReceiver);
        } catch (IllegalArgumentException e) {
            PlayerUi.logError(e);
        }

        connectivityReceiver = null;
    }

    private void checkDeviceAndStart(String newDeviceId) {
        // A null from getParams shows the service-unavailable text and a toast, and clears started
        // so the next resume, broadcast or tap can try again.
        if (AppHelper.getParams(appContext) == null) {
            ((TextView) findViewById(R.id.textViewInfo)).setText(appContext.getString(R.string.message_service_not_available));
            showRetryToast();
            started = false;
            return;
        }

        if (!StationUtils.hasStations(appContext)) {
        }

        launchMainActivity();
    }

    private void showRetryToast() {
        ToastUtils.showToastResDuration(ActivityStart.this, R.string.message_no_connection_try_again, Toast.LENGTH_LONG);
    }

    private void launchMainActivity() {
        // With auto-connect on, Bluetooth is enabled only if an adapter exists, it is off and
        // BLUETOOTH_CONNECT is granted. bluetoothEnabledByApp records that the app turned it on.
        // Any failure is logged and startup continues.
        if (AppSettings.isBluetoothAutoConnect(this)) {
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled() && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    bluetoothAdapter.enable();
                    AppHelper.bluetoothEnabledByApp = true;
                }
            } catch (Throwable e) {
                PlayerUi.logError(e);
            }
        }

        Intent intent = new Intent(this, ActivityMain.class);
        intent.putExtra("RADIONET.EXTRA_SHORTCUT_STATIONID", stationId);
        // The flags clear any existing activities above or in the task (CLEAR_TASK needs NEW_TASK).
        // finish() keeps Back from returning here.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void copyDatabaseIfNeeded() {
        try {
            String fullPathname = this.getApplicationInfo().dataDir + "//databases//RStationsInfo.db";
            String _databaseloc = this.getApplicationInfo().dataDir + "//databases//";

            // The copy runs only when getDatabasePath reports no file, so an existing database is
            // never overwritten. The directory is created first when missing, and if mkdirs fails
            // the copy is skipped.
            if (!this.getDatabasePath("RStationsInfo.db").exists()) {
                File f = new File(_databaseloc);
                if (!f.exists()) {
                    if (f.mkdirs()) {
                        copyDatabase(fullPathname);
                    }
                } else {
                    copyDatabase(fullPathname);
                }

                databaseCopied = true;
            }
        } catch (Exception e) {
            // Errors are logged and startup goes on without the copy.
            PlayerUi.logErrorIfNotBlank("copyDatabaseIfNeeded", e.toString());
        }
    }

    /**
     * Copies the asset in 1024-byte chunks until read returns -1 at end of stream. A copy that
     * fails partway is deleted, so the next start copies again.
     */
    private void copyDatabase(String fullPathname) throws IOException {
        try (InputStream mInput = getAssets().open("RStationsInfo.db");
             OutputStream mOutput = new FileOutputStream(fullPathname)) {
            byte[] mBuffer = new byte[1024];
            int mLength;

            while ((mLength = mInput.read(mBuffer)) != -1)
                mOutput.write(mBuffer, 0, mLength);
        } catch (IOException e) {
            new File(fullPathname).delete();
            throw e;
        }
    }

    /**
     * Logs the throwable, then sends the full stack-trace text together with the version name as
     * an UNCAUGHT_EXCEPTION event.
     */
    private void logCrash(Throwable e) {
        PlayerUi.logError(e);

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String sStackTrace = sw.toString();

        AppHelper.sendEvent(this, "UNCAUGHT_EXCEPTION", PlayerUi.getVersionName(this), sStackTrace);
    }

    /**
     * Same rule as onResume: start when online, otherwise show the info text and the retry toast.
     */
    private void onStartClicked(View v) {
        if (AppHelper.isNetworkConnected(appContext)) {
            startOnce();
        } else {
            findViewById(R.id.textViewInfo).setVisibility(View.VISIBLE);
            showRetryToast();
        }
    }

    /**
     * ProviderInstaller updates the security provider through Google Play services. If Play
     * services is missing or needs repair, the exception is logged and startup continues.
     */
    private void installSecurityProvider(Activity activity) {
        try {
            ProviderInstaller.installIfNeeded(activity);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            PlayerUi.logError(e);
        }
    }
}
