package com.mellabex.radionet.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import androidx.appcompat.app.AlertDialog;

import com.mellabex.radionet.R;
import com.mellabex.radionet.classes.AppSettings;
import com.mellabex.radionet.classes.RadioStation;
import com.mellabex.radionet.classes.SPUtils;
import com.mellabex.radionet.classes.UIUtils;
import com.mellabex.radionet.widget.RadioWidget;

/**
 * Static entry points that start and stop RadioNetService and notify the home-screen widget.
 */
public class ServiceStarter {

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
     * Read by the receivers to choose between pause and play on a toggle key.
     */
    public static boolean SoundMuted = false;
    public static boolean WidgetHandled = false;

    public static void SendToWidget(Context context, String action, String text, int Command) {
        if (UIUtils.isWidgetActive(context)) {
            Intent intent = new Intent(context, RadioWidget.class);
            intent.putExtra("Title", text);
            intent.putExtra("Command", Command);
            intent.setAction(action);
            context.sendBroadcast(intent);
        } else if (Command == ResponseCodeStop)
            // no active widget to handle the stop, so exit directly
            SystemExit(context);
    }

    static void SendToWidgetTrack(Context context, String text) {
        if (UIUtils.isWidgetActive(context)) {
            Intent intent = new Intent(context, RadioWidget.class);
            intent.putExtra("Track", text);
            intent.setAction("RadionetActionChangeTrack");
            context.sendBroadcast(intent);
        }
    }

    public static void StartAudioService(Context context, RadioStation radioStation, String state, boolean play, int command) {
        StartAudioService(context, radioStation, state, play, command, true);
    }

    public static void StartAudioService(Context context, RadioStation radioStation, String state, boolean play, int command, boolean UI) {
        // Serializes concurrent starts so the shared intent and LastRadioStation are updated
        // together.
        synchronized (ServiceStarter.class) {

            if (!play)
                UIUtils.Write2Log("StartAudioService", "Play = true");
            else
                UIUtils.Write2Log("StartAudioService", "Play = false");

            // When the network is down, the dialog is shown and nothing is started.
            if (command == 0 && !AppSettings.isNetworkAvailable(context)) {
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
                    UIUtils.PrintStackTrace(ex);
                }
                UIUtils.StopWorkTimer(context);
            } else if (radioStation != null) {
                RadioServiceParams params = new RadioServiceParams();
                params.setName(radioStation.Name);
                params.setState(state);
                params.setURL(radioStation.getUrlPlay(context));
                params.setWithPlay(play);
                params.setCommand(command);
                params.setUI(UI);

                // One intent is reused. Its extra is overwritten on each call.
                if (AppSettings.IntentAudioService == null) {
                    AppSettings.IntentAudioService = new Intent(context, RadioNetService.class);
                    AppSettings.IntentAudioService.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                AppSettings.IntentAudioService.putExtra("RadioServiceParams", params.getSource());
                // Set before the service starts, so receivers see the new station.
                AppSettings.LastRadioStation = radioStation;

                // From API 26, a background start needs startForegroundService. The service must
                // then enter the foreground promptly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    context.startService(AppSettings.IntentAudioService);
                else
                    context.startForegroundService(AppSettings.IntentAudioService);

                // A Play command keeps the saved last station and clears the widget title. Other
                // commands save the station ID and show its name.
                if (command != ResponseCodePlay) {
                    SPUtils.Settings_SetLastRadioStation(context, radioStation.ID);
                    SendToWidget(context, "RadionetActionChangeTitle", radioStation.Name, command);
                } else {
                    UIUtils.StopWorkTimer(context);
                    SendToWidget(context, "RadionetActionChangeTitle", "", command);
                }
            }
        }
    }

    public static void StopAudioService(Context context) {
        StopAudioService(context, false);
    }

    /**
     * With true, LastRadioStation and the widget are left untouched. Only the timer and the
     * service stop.
     */
    public static void StopAudioService(Context context, boolean NotStopingBroadcast) {
        UIUtils.StopWorkTimer(context);
        if (!NotStopingBroadcast) {
            AppSettings.LastRadioStation = null;
            WidgetHandled = false;
            SendToWidget(context, "RadionetActionChangeTitle", "", ResponseCodePause);
        }

        context.stopService(new Intent(context, RadioNetService.class));
    }

    public static void StopAudioServiceAndCloseApp(Context context) {
        context.stopService(new Intent(context, RadioNetService.class));
        AppSettings.LastRadioStation = null;
        WidgetHandled = false;
        UIUtils.StopWorkTimer(context);
        // With no active widget, the Stop code makes SendToWidget call SystemExit.
        SendToWidget(context, "RadionetActionChangeTitle", "", ResponseCodeStop);
    }

    public static void SystemExit(Context context) {
        // switch Bluetooth back off if the app turned it on
        if (AppSettings.BluetoothConnectMySelf) {
            try {
                BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bAdapter != null && bAdapter.isEnabled()) {
                    bAdapter.disable();
                    // The flag is cleared only after disable is requested. It stays set if the
                    // adapter was already off.
                    AppSettings.BluetoothConnectMySelf = false;
                }
            } catch (Throwable throwable) {
                UIUtils.PrintStackTrace(throwable);
            }
        }

        if (AppSettings.MainActivity != null)
            AppSettings.MainActivity.moveTaskToBack(true);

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
                UIUtils.PrintStackTrace(throwable);
            }
            System.exit(1);
        }
    }
}
