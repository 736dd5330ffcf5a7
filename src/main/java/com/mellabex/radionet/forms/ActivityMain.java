/*
 * Hosts the main tabbed screen. onCreate applies the theme, reads intent extras and opens the
 * billing connection with purchaseListener. setupUi then builds the pager and tabs, starts a
 * PlayTask, restores or clears the alarm and shows permission or version dialogs. While resumed,
 * the activity is registered with RadioNetService as its event listener; onResult moves each event
 * to the UI thread, where handleServiceEvent updates the player bar held in AppHelper.adLayout,
 * opens the full-screen player or refreshes the banner and settings tab. Most shared state lives
 * in static fields of AppHelper, PlayerUi and RadioNetService rather than in the activity.
 */
package com.mellabex.radionet.forms;

import app.config.AppHelper;
import app.config.AppSettings;
import app.config.BillingManager;
import app.config.ListenerHolder;
import app.config.PlayerUi;
import app.config.StationUtils;
import app.config.ThemeHelper;
import app.config.ToastUtils;

import app.favorites.BaseActivity;
import app.favorites.FavoritesFragment;
import app.favorites.GeneralTabListFragment;
import app.favorites.SettingsFragment;

import app.picker.TabPagerAdapter;
import app.async.PlayTask;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.BillingResult;
import com.mellabex.radionet.R;
import com.mellabex.radionet.controls.SlidingTabLayout;
import com.mellabex.radionet.receivers.AlarmReceiver;
import com.mellabex.radionet.service.PlaybackController;
import com.mellabex.radionet.service.RadioNetService;

import java.util.List;


import app.config.PendingIntentBuilder;

public class ActivityMain extends BaseActivity implements ListenerHolder.Listener {
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private FrameLayout container;
    /**
     * Shortcut station id passed to PlayTask in setupUi; it stays 0 when the extra is absent,
     * because getInt defaults to 0.
     */
    private int shortcutStationId = 0;
    /**
     * Name of the station whose full-screen player was last opened. AudioSessionBegin compares
     * against it to avoid reopening for the same station, and Stop resets it to empty so the next
     * session opens the player again.
     */
    private String lastOpenedStationName = "";
    /**
     * Read from the NOPLAY extra and handed to PlayTask; it is false unless an intent sets it.
     */
    private boolean noPlay = false;

    /**
     * Billing callback with four outcomes. OK with a non-null list records the purchases, sets
     * premium and offers a dialog whose OK recreates the activity. ITEM_ALREADY_OWNED re-queries
     * owned subscriptions. USER_CANCELED shows a toast. Any other code is logged and shown with
     * its debug message.
     */
    private final PurchasesUpdatedListener purchaseListener = (billingResult, purchases) -> {
        PlayerUi.logInfo("Admob.purchasesUpdatedListener", "start");

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            PlayerUi.logInfo("Admob.purchasesUpdatedListener", "thanks");
            BillingManager.handlePurchases(purchases, this);
            AppSettings.setPremium(this, true);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(android.R.string.dialog_alert_title);
            builder.setMessage(getResources().getString(R.string.message_purchase_complete));
            // recreate rebuilds the activity once premium has been stored, so onCreate and setupUi
            // run again under the new setting.
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> recreateActivity(dialog, which));
            builder.create().show();
            return;
        }

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            PlayerUi.logInfo("Admob.purchasesUpdatedListener", "ITEM_ALREADY_OWNED");
            // Asks for owned purchases of product type subs. The answer arrives later in a
            // callback, which passes the list to BillingManager whatever the BillingResult says.
            BillingManager.getActiveBillingClient().queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                    (result, purchasesList) -> handleOwnedPurchases(result, purchasesList));
            return;
        }

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            PlayerUi.logInfo("Admob.purchasesUpdatedListener", "USER_CANCELED");
            ToastUtils.showMessage(this, "Purchase was canceled");
            return;
        }

        PlayerUi.logInfo("Admob.purchasesUpdatedListener", billingResult.getResponseCode() + "; " + billingResult.getDebugMessage());
        ToastUtils.showMessage(this, "Error: " + billingResult.getDebugMessage());
    };

    private void recreateActivity(DialogInterface dialog, int which) {
        recreate();
    }

    private void handleOwnedPurchases(BillingResult result, List purchasesList) {
        BillingManager.handlePurchases(purchasesList, this);
    }

    private void openMarket(DialogInterface dialog, int which) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    private void closeOnNo(DialogInterface dialog, int which) {
        finishApp();
    }

    /**
     * Runs on the UI thread because onResult posts it there, and branches on the event type. Any
     * Throwable is caught and only its message logged, so a missing view or null data ends the
     * handling of that one event without crashing.
     */
    private void handleServiceEvent(RadioNetService.ServiceEvent type, String data) {
        try {
            PlayerUi.logInfo("onSomeEvent", "onSomeEvent t=" + type.toString() + " d=" + data);

            if (type == RadioNetService.ServiceEvent.TrackInfoChange) {
                if (AppHelper.adLayout != null) {
                    TextView txt = AppHelper.adLayout.findViewById(R.id.textViewPlay);
                    // Empty track text hides the line with GONE, so it takes no space, instead of
                    // leaving a blank row.
                    if (data.equals("")) {
                        txt.setText("");
                        txt.setVisibility(View.GONE);
                    } else {
                        txt.setText(data);
                        txt.setVisibility(View.VISIBLE);
                    }
                }
            } else if (type == RadioNetService.ServiceEvent.AudioSessionBegin) {
                // In full-screen mode ActivityPlay is started from the application context, which
                // needs FLAG_ACTIVITY_NEW_TASK. Otherwise RadioNetService.notifyEarnedReward is
                // called.
                if (AppSettings.isPlayFullScreen(getApplicationContext())) {
                    // An early return when the current station's name equals the last opened one
                    // also skips the notification-permission request and showAd below.
                    if (AppHelper.currentStation != null && lastOpenedStationName.equals(AppHelper.currentStation.name)) {
                        return;
                    }
                    if (AppHelper.currentStation != null) {
                        lastOpenedStationName = AppHelper.currentStation.name;
                    }

                    Intent intent = new Intent(getApplicationContext(), ActivityPlay.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intent);
                } else {
                    RadioNetService.notifyEarnedReward();
                }

                // From Android 13 (TIRAMISU), posting notifications needs the runtime
                // POST_NOTIFICATIONS grant; the request uses code 101.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
                    }
                }

                AppHelper.showAd(this);
            } else if (type == RadioNetService.ServiceEvent.Timer) {
                // Timer data is the text to display, and an empty string hides the timer label.
                // txt is null-checked before every use.
                if (AppHelper.adLayout != null) {
                    TextView txt = AppHelper.adLayout.findViewById(R.id.textTimeValue);
                    if (data.equals("") && txt != null) {
                        txt.setVisibility(View.GONE);
                    } else if (txt != null) {
                        txt.setText(data);
                        txt.setVisibility(View.VISIBLE);
                    }
                }

                // An empty timer string writes the times-up message into the timeRemaining view of
                // this activity's own layout.
                if (data.length() == 0) {
                    TextView txt = findViewById(R.id.timeRemaining);
                    txt.setText(getString(R.string.message_timesUp));
                }
            } else if (type == RadioNetService.ServiceEvent.Stop) {
                // Clearing the name lets the next AudioSessionBegin open the full-screen player
                // again. The player is hidden, updateStationRows gets nulls and the cleanup timer
                // is cancelled.
                lastOpenedStationName = "";
                PlayerUi.setPlayerVisible(false);
                PlayerUi.updateStationRows(null, null);
                PlayerUi.cancelCleanupTimer();
            } else if (type == RadioNetService.ServiceEvent.Subscription) {
                PlayerUi.logInfo("onSomeEvent", "onSomeEvent.Subscription");
                refreshBanner();
            } else if (type == RadioNetService.ServiceEvent.EarnedReward) {
                PlayerUi.logInfo("loadBanner", "onSomeEvent.EarnedReward");
                PlayerUi.logInfo("onSomeEvent", "onSomeEvent.EarnedReward");
                refreshBanner();
            }
        } catch (Throwable e) {
            PlayerUi.logInfo("onSomeEvent", e.getMessage());
        }
    }

    /**
     * Whether or not ads are allowed, the call ends with premiumProceed on the tab-2 fragment,
     * cast to SettingsFragment. Only the disallowed branch empties the banner container; the
     * allowed branch just logs the child count.
     */
    private void refreshBanner() {
        PlayerUi.logInfo("Admob.loadBanner", "start");

        if (AppHelper.isAdAllowed(this, AppHelper.AdPlacement.MainBelow)) {
            PlayerUi.logInfo("Admob.loadBanner", "ContainerCount = " + container.getChildCount());
            if (container.getChildCount() == 0) {
                PlayerUi.logInfo("Admob.loadBanner", "start");
            }

            SettingsFragment settingsFragment = (SettingsFragment) pagerAdapter.getItem(2);
            settingsFragment.premiumProceed();
        } else {
            container.removeAllViews();
            PlayerUi.logInfo("Admob.loadBanner", "Container removed");

            SettingsFragment settingsFragment = (SettingsFragment) pagerAdapter.getItem(2);
            settingsFragment.premiumProceed();
        }
    }

    private void finishApp() {
        finish();
    }

    private void clearAndExit(Context context, DialogInterface dialog, int which) {
        AppSettings.setUpdateOnStart(context, false);
        finishApp();
    }

    private void openMarketAndFinish(Context context, DialogInterface dialog, int which) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        finish();
    }

    /**
     * Called from onCreate and from onNewIntent. The shortcut id takes precedence: when its key is
     * present, CLOSE_ACTIVITIES is not checked. NOPLAY is read on its own. An absent key leaves
     * the field at its earlier value, so a later intent without NOPLAY keeps the previous setting.
     */
    private void readIntentExtras(Bundle extras) {
        if (extras == null) {
            return;
        }

        if (extras.containsKey("RADIONET.EXTRA_SHORTCUT_STATIONID")) {
            shortcutStationId = extras.getInt("RADIONET.EXTRA_SHORTCUT_STATIONID", 0);
        } else if (extras.containsKey("RADIONET.EXTRA_CLOSE_ACTIVITIES") &&
                extras.getBoolean("RADIONET.EXTRA_CLOSE_ACTIVITIES", false)) {
            // finishAffinity finishes this activity and those below it in the task that share its
            // affinity.
            finishAffinity();
        }

        if (extras.containsKey("RADIONET.EXTRA_NOPLAY")) {
            noPlay = extras.getBoolean("RADIONET.EXTRA_NOPLAY", false);
        }
    }

    /**
     * Called once from onCreate, after the extras and container are ready. adLayout is stored
     * first because later event and key handlers read it. The pager adapter must exist before the
     * tab layout binds to the pager.
     */
    private void setupUi() {
        AppHelper.adLayout = (RelativeLayout) findViewById(R.id.adLayout);
        PlayerUi.setPlayerVisible(false);

        AppSettings.clearRewardedAdExpiry(this);

        // Uses shortcutStationId and noPlay, so readIntentExtras must have run before this line.
        new PlayTask(this, shortcutStationId, noPlay).execute();

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        // A 1 dp gap between pages, filled with ThemeHelper colour resource 4, the same index used
        // for the tab background below.
        viewPager.setPageMargin(PlayerUi.dpToPx(this, 1));
        viewPager.setPageMarginDrawable(ThemeHelper.getColorResource(this, 4));

        SlidingTabLayout tabs = findViewById(R.id.tabs);
        // tabColor ignores the position, so every tab gets R.color.icon.
        tabs.setCustomTabColorizer(position -> tabColor(position));
        tabs.setSelectedIndicatorColors(ThemeHelper.getColor(this, 1));
        tabs.setBackgroundColor(ThemeHelper.getColor(this, 4));
        tabs.setDistributeEvenly(true);
        tabs.setViewPager(viewPager);

        // With no favourites, a background thread polls every 500 ms until all tab fragments
        // exist. It then switches to tab 1 on the UI thread. The count is checked again there, since
        // favourites may have been added while waiting. An interrupt is logged and polling
        // continues.
        int favoriteCount = StationUtils.getFavoriteCount(this);
        if (favoriteCount == 0) {
            new Thread() {
                @Override
                public void run() {
                    // Wait until the adapter has created all its fragments
                    while (!pagerAdapter.hasAllFragments()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            PlayerUi.logError(e);
                        }
                    }

                    runOnUiThread(() -> {
                        onReady();
                    });
                }

                private void onReady() {
                    if (StationUtils.getFavoriteCount(getApplicationContext()) == 0) {
                        AppHelper.listTabNeedsSetup = true;
                        viewPager.setCurrentItem(1, true);
                    }
                }
            }.start();
        }

        if (AppSettings.isAlarmOnStart(this)) {
            int iValue = AppSettings.getAlarmValue(this);
            if (iValue > -1) {
                PlayerUi.cancelCleanupTimer();

                int interval = PlayerUi.getAlarmInterval(iValue);
                long newTimerTime = System.currentTimeMillis() + interval;
                AppSettings.setAlarmTime(this, newTimerTime);

                AlarmReceiver rec = new AlarmReceiver();
                rec.cancelAlarm(this);
                rec.scheduleAlarm(this, interval);
            } else {
                AppSettings.setAlarmValue(this, -1);
                AppSettings.setAlarmTime(this, 0);
            }
        } else {
            AppSettings.setAlarmValue(this, -1);
            AppSettings.setAlarmTime(this, 0);
        }

        // With no stations, playback stops and ActivityStart is scheduled through AlarmManager 100
        // ms ahead. The process then ends with System.exit(0); the pending intent lets the start
        // screen open in a new process.
        if (!StationUtils.hasStations(this)) {
            PlaybackController.stop(this);

            Intent mStartActivity = new Intent(this, ActivityStart.class);
            PendingIntent mPendingIntent = new PendingIntentBuilder()
                    .setContext(this)
                    .setIntent(mStartActivity)
                    .setRequestCode(123456)
                    .setForActivity(true)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setImmutable(true)
                    .build();

            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            System.exit(0);
        }

        // Without READ_PHONE_STATE, a dialog names the permission by its system label, or by its
        // raw name if the lookup fails, and OK requests it with code 50. The version check below
        // runs only when the permission is already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            String appName;
            try {
                PackageManager packageManager = getPackageManager();
                PermissionInfo permissionInfo = packageManager.getPermissionInfo(Manifest.permission.READ_PHONE_STATE, PackageManager.GET_META_DATA);
                appName = permissionInfo.loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                appName = "READ_PHONE_STATE";
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.permission_required);
            builder.setMessage(getResources().getString(R.string.permission_required_prompt, appName));
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> requestPhoneStatePermission(dialog, which));
            builder.create().show();
        } else {
            try {
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int versionCode = pinfo.versionCode;

                // If the installed versionCode is below LastVersionCode from getParams, for
                // example 40 < 42, the user is offered the store page. Otherwise
                // PlayerUi.showUpdateDialog runs.
                if (versionCode < AppHelper.getParams(this).LastVersionCode) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.version_message);
                    builder.setPositiveButton(android.R.string.ok, (dialog, which) -> openMarket(dialog, which));
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.create().show();
                } else {
                    PlayerUi.showUpdateDialog(this);
                }
            } catch (PackageManager.NameNotFoundException e) {
                PlayerUi.logError(e);
            }
        }
    }

    private static int tabColor(int position) {
        return R.color.icon;
    }

    private void requestPhoneStatePermission(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 50);
    }

    //#####################
    //### EVENT HANDLERS
    //#####################

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // pagerFragments is indexed by tab position. The size check keeps get() in range. The
        // tab's fragment gets the first chance to consume Back; only if it declines does the app
        // finish.
        if (AppHelper.pagerFragments.size() >= viewPager.getCurrentItem() + 1) {
            if (viewPager.getCurrentItem() == 1 && AppHelper.pagerFragments.get(1) instanceof GeneralTabListFragment) {
                if (((GeneralTabListFragment) AppHelper.pagerFragments.get(1)).handleBackPressed()) {
                    return;
                }
            } else if (viewPager.getCurrentItem() == 0 && AppHelper.pagerFragments.get(0) instanceof FavoritesFragment) {
                if (((FavoritesFragment) AppHelper.pagerFragments.get(0)).collapseIfExpanded()) {
                    return;
                }
            }
        }

        finishApp();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posting to the container's queue runs refreshBanner after the current configuration
        // change has been dispatched, not inside it.
        container.post(() -> refreshBanner());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_main);
        // Extras are read before setupUi, which passes shortcutStationId and noPlay to PlayTask.
        readIntentExtras(getIntent().getExtras());
        BillingManager.startBillingConnection(this, purchaseListener);

        // container must be set before setupUi and before any event can reach refreshBanner, which
        // uses it.
        container = findViewById(R.id.container);
        AppHelper.reset();
        setupUi();

        // Set after setupUi, so the flag is true even before the pager thread runs onReady.
        AppHelper.listTabNeedsSetup = true;

        PlayerUi.setStatusBar(getWindow(), false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mute swaps the play/pause button to its Pause drawable; onKeyUp does the same.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            ImageView imgCtl1 = AppHelper.adLayout.findViewById(R.id.playPauseButton);
            imgCtl1.setImageDrawable(ThemeHelper.createButtonStateDrawable(this, ThemeHelper.ControlButton.Pause));
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (AppHelper.adLayout != null) {
            // After a volume key, updateVolumeDucking is called, then the seek bar is set to the
            // music stream's current level so it follows the hardware keys.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                RadioNetService.updateVolumeDucking();

                AudioManager aManager = RadioNetService.getAudioManager(this);
                int currentVolume = aManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                SeekBar volSeek = AppHelper.adLayout.findViewById(R.id.playerVolume);
                volSeek.setProgress(currentVolume);
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
                ImageView imgCtl1 = AppHelper.adLayout.findViewById(R.id.playPauseButton);
                imgCtl1.setImageDrawable(ThemeHelper.createButtonStateDrawable(this, ThemeHelper.ControlButton.Pause));
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readIntentExtras(intent.getExtras());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing null replaces this activity as the service's listener until onResume sets it
        // again.
        RadioNetService.setEventListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Registers for service events, then rebuilds the player bar from shared state. When
            // the service is neither active nor paused, the player is hidden. Otherwise it shows
            // the current station, volume and a title with its bitrate. Any Throwable is logged by
            // message only.
            RadioNetService.setEventListener(this);

            TextView txt = AppHelper.adLayout.findViewById(R.id.textViewPlay);
            txt.setText(AppHelper.trackInfo);

            if (!RadioNetService.isPlayerActive() && !PlaybackController.paused) {
                PlayerUi.setPlayerVisible(false);
                PlayerUi.updateStationRows(null, null);
            } else {
                PlayerUi.updateStationRows(AppHelper.currentStation, "");

                if (AppHelper.adLayout != null && AppHelper.currentStation != null) {
                    AudioManager aManager = RadioNetService.getAudioManager(this);
                    int currentVolume = aManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                    SeekBar volSeek = AppHelper.adLayout.findViewById(R.id.playerVolume);
                    volSeek.setProgress(currentVolume);

                    TextView txtRate = AppHelper.adLayout.findViewById(R.id.playerTitle);
                    txtRate.setText(getString(R.string.message_playingstation2, AppHelper.currentStation.name, AppHelper.currentStation.getBitrate(AppHelper.currentStation.getSelectedStream(this))));

                    if (AppHelper.adLayout == null || AppHelper.adLayout.getVisibility() != View.VISIBLE) {
                        PlayerUi.showPlayer(this, AppHelper.currentStation);
                    }

                    // While recording, the mute control shows the red record image.
                    if (RadioNetService.recording) {
                        ImageView imgCtl = AppHelper.adLayout.findViewById(R.id.playerAudioMute);
                        imgCtl.setImageResource(R.mipmap.baseline_fiber_manual_record_red_48dp);
                    }
                }
            }
        } catch (Throwable e) {
            PlayerUi.logErrorIfNotBlank("onResume", e.getMessage());
        }
    }

    @Override
    public void onResult(RadioNetService.ServiceEvent type, String data) {
        // runOnUiThread runs the handler at once when already on the main thread and posts it
        // otherwise, so the view updates in handleServiceEvent always happen on the main thread.
        runOnUiThread(() -> handleServiceEvent(type, data));
    }
}
