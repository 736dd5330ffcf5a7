/*
 * Drives the radio service from anywhere in the app. updateState packs a station and a command
 * into a ServiceParams string and starts RadioNetService with it, while stop,
 * StopAudioServiceAndCloseApp and SystemExit tear playback and the app down. Both paths push the
 * result to the home-screen widget through sendAction. sendAction broadcasts to RadioWidget only
 * when widgets exist, and otherwise ends the app on a stop code. State is shared through static
 * fields here and in AppHelper: the current station, the reused service intent and the paused
 * flags the receivers read.
 */
package com.mellabex.radionet.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.mellabex.radionet.R;
import com.mellabex.radionet.widget.RadioWidget;

import app.config.AppHelper;
import app.config.AppSettings;
import app.config.PlayerUi;
import app.config.Station;

/**
 * Static entry points that start and stop RadioNetService and notify the home-screen widget.
 */
public class PlaybackController {

    /**
     * Intent extra name under which notification buttons carry one of the ResponseCode values
     * below.
     */
    public static final String NotificationKey = "com.mellabex.radionet.notificationresult";
    /**
     * Command 0 is the only one that triggers the network check in StartAudioService.
     */
    static final int ResponseCodeBack = 0;
    public static final int ResponseCodeFavorite = 6;
    public static final int ResponseCodeNext = 5;
    public static final int ResponseCodePause = 2;
    public static final int ResponseCodePlay = 1;
    public static final int ResponseCodePrevious = 4;
    public static final int ResponseCodeStop = 3;
    /**
     * Set while playback is paused; read by the receivers to choose between pause and play on a
     * toggle key.
     */
    public static boolean paused = false;
    /**
     * Cleared whenever a stop also resets the current station, that is in stop without the flag
     * and in StopAudioServiceAndCloseApp.
     */
    public static boolean userPaused = false;

    /**
     * Broadcasts a title and a command to RadioWidget under the given action. With no widget
     * placed and the Stop code, it exits the app at once, and any other code without widgets is
     * dropped.
     */
    public static void sendAction(Context context, String action, String text, int Command) {
        if (PlayerUi.hasWidgets(context)) {
            Intent intent = new Intent(context, RadioWidget.class);
            intent.putExtra("Title", text);
            intent.putExtra("Command", Command);
            intent.setAction(action);
            context.sendBroadcast(intent);
        } else if (Command == ResponseCodeStop)
            // no active widget to handle the stop, so exit directly
            SystemExit(context);
    }

    /**
     * Sends the now-playing track text to RadioWidget and does nothing when no widget exists.
     */
    static void updateTrackTitle(Context context, String text) {
        if (PlayerUi.hasWidgets(context)) {
            Intent intent = new Intent(context, RadioWidget.class);
            intent.putExtra("Track", text);
            intent.setAction("RadionetActionChangeTrack");
            context.sendBroadcast(intent);
        }
    }

    public static void updateState(Context context, Station radioStation, String state, boolean pause, int command) {
        // Overload that always asks for UI by passing true as the last argument.
        updateState(context, radioStation, state, pause, command, true);
    }

    public static void updateState(Context context, Station radioStation, String state, boolean pause, int command, boolean UI) {
        // Serializes concurrent starts so the shared intent and LastRadioStation are updated
        // together.
        synchronized (PlaybackController.class) {

            if (!pause)
                PlayerUi.logInfo("StartAudioService", "Play = true");
            else
                PlayerUi.logInfo("StartAudioService", "Play = false");

            // When the network is down, the dialog is shown and nothing is started.
            if (command == 0 && !AppHelper.isNetworkConnected(context)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(android.R.string.dialog_alert_title);
                builder.setMessage(R.string.Warning_NotConnection);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setIcon(android.R.drawable.presence_offline);
                AlertDialog alert = builder.create();
                // show() throws when the context cannot host a dialog window, for example a
                // non-activity context.
                try {
                    alert.show();
                } catch (RuntimeException ex) {
                    PlayerUi.logError(ex);
                }
                PlayerUi.cancelTimers(context);
            } else if (radioStation != null) {
                // A null station on a connected network, or with any command other than 0, falls
                // through both branches and does nothing. The values set below become one string
                // through getSource, the only data the service receives.
                ServiceParams params = new ServiceParams();
                params.setName(radioStation.name);
                params.setState(state);
                params.setUrl(radioStation.getSelectedStream(context));
                // The pause argument is stored as WithPlay, which the service reads back through
                // isPause.
                params.setWithPlay(pause);
                params.setCommand(command);
                params.setUI(UI);

                // One intent is reused. Its extra is overwritten on each call.
                if (AppHelper.serviceIntent == null) {
                    AppHelper.serviceIntent = new Intent(context, RadioNetService.class);
                    AppHelper.serviceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                AppHelper.serviceIntent.putExtra("RadioServiceParams", params.getSource());
                // Set before the service starts, so receivers see the new station.
                AppHelper.currentStation = radioStation;

                // From API 26, a background start needs startForegroundService. The service must
                // then enter the foreground promptly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    context.startService(AppHelper.serviceIntent);
                else
                    context.startForegroundService(AppHelper.serviceIntent);

                // A Play command keeps the saved last station and clears the widget title. Other
                // commands save the station ID and show its name.
                if (command != ResponseCodePlay) {
                    // Example: command 5 saves the station ID and sends the station's name with
                    // code 5, while command 1 takes the other branch and sends an empty title.
                    AppSettings.setLastRadioStation(context, radioStation.stationId);
                    sendAction(context, "RadionetActionChangeTitle", radioStation.name, command);
                } else {
                    PlayerUi.cancelTimers(context);
                    sendAction(context, "RadionetActionChangeTitle", "", command);
                }
            }
        }
    }

    public static void stop(Context context) {
        // Full stop: also clears the current station, the user-paused flag and the widget title.
        stop(context, false);
    }

    /**
     * With true, LastRadioStation and the widget are left untouched. Only the timer and the
     * service stop.
     */
    public static void stop(Context context, boolean NotStopingBroadcast) {
        PlayerUi.cancelTimers(context);
        if (!NotStopingBroadcast) {
            AppHelper.currentStation = null;
            userPaused = false;
            // The widget gets an empty title with the Pause code, which sendAction never treats as
            // an exit.
            sendAction(context, "RadionetActionChangeTitle", "", ResponseCodePause);
        }

        // A fresh intent naming the service is enough to stop it, so the shared serviceIntent is
        // not needed here.
        context.stopService(new Intent(context, RadioNetService.class));
    }

    /**
     * Stops the service first, then resets the shared state and timers. Last, it asks sendAction
     * to update the widget with Stop, which ends the app when no widget exists.
     */
    public static void StopAudioServiceAndCloseApp(Context context) {
        context.stopService(new Intent(context, RadioNetService.class));
        AppHelper.currentStation = null;
        userPaused = false;
        PlayerUi.cancelTimers(context);
        // With no active widget, the Stop code makes SendToWidget call SystemExit.
        sendAction(context, "RadionetActionChangeTitle", "", ResponseCodeStop);
    }

    /**
     * Each step runs even if an earlier one fails, since Bluetooth errors are logged rather than
     * thrown.
     */
    public static void SystemExit(Context context) {
        // switch Bluetooth back off if the app turned it on
        if (AppHelper.bluetoothEnabledByApp) {
            try {
                // getDefaultAdapter returns null on devices without Bluetooth, hence the check
                // below.
                BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bAdapter != null && bAdapter.isEnabled()) {
                    bAdapter.disable();
                    // The flag is cleared only after disable is requested. It stays set if the
                    // adapter was already off.
                    AppHelper.bluetoothEnabledByApp = false;
                }
            } catch (Throwable throwable) {
                PlayerUi.logError(throwable);
            }
        }

        // Any component listening for this action can close itself, and the broadcast goes out on
        // every API level.
        Intent intent = new Intent("radionet.intent.action.close");
        // Receivers must declare this MIME type in their filter to match.
        intent.setType("text/plain");
        context.sendBroadcast(intent);

        // The process is killed only below API 24. On newer versions the task only goes to the
        // back and the close broadcast is sent. System.exit runs when killProcess throws.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                Process.killProcess(Process.myPid());
            } catch (Throwable throwable) {
                PlayerUi.logError(throwable);
            }
            // Exit status 1; below API 24 nothing after this line runs.
            System.exit(1);
        }
    }

    /**
     * Asks for an in-app review when this version has not been rated yet; the rated version is
     * stored once the review flow completes.
     */
    public static void rateApp(Context context) {
        // Needs an Activity because the review flow is launched on one. With any other context, or
        // when AppHelper.isUpdateRequired is false, nothing happens.
        if (AppHelper.isUpdateRequired(context) && context instanceof Activity) {
            final ReviewManager manager = ReviewManagerFactory.create(context);
            // The request yields a ReviewInfo that launchReviewFlow needs. The version name is
            // saved and a FEEDBACK event logged only when that second task succeeds.
            manager.requestReviewFlow().addOnCompleteListener(task -> {
                try {
                    if (task.isSuccessful()) {
                        manager.launchReviewFlow((Activity) context, task.getResult()).addOnCompleteListener(task1 -> {
                            if (task1.isSuccessful()) {
                                AppSettings.setRateUsVersion(context, PlayerUi.getVersionName(context));
                                AppHelper.logEvent(context, "FEEDBACK", "FEEDBACK");
                            }
                        });
                    }
                } catch (Exception ex) {
                    PlayerUi.logError(ex);
                }
            });
        }
    }
}
