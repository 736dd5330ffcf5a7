package com.mellabex.radionet.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

import com.mellabex.radionet.R;
import com.mellabex.radionet.classes.AppSettings;
import com.mellabex.radionet.classes.SPUtils;
import com.mellabex.radionet.classes.StationsList;
import com.mellabex.radionet.classes.UIUtils;
import com.mellabex.radionet.enums.PlayerActionEnum;
import com.mellabex.radionet.service.RadioNetService;
import com.mellabex.radionet.service.ServiceStarter;

/**
 * Handles Bluetooth adapter state, Bluetooth connect and disconnect, and media button broadcasts.
 * The three Bluetooth branches act only when the stop-by-Bluetooth setting is on. Media buttons
 * are always handled.
 */
public class BluetoothReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && SPUtils.Settings_GetStopByBluetooth(context)) {
                //Отслеживаем отключение блютууза
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // Both the final and the transitional off state pause playback. A missing extra
                // reads as -1 and matches neither.
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                    // Pauses only when audio is actually playing, so a stray off event never marks
                    // the station as paused by us.
                    if (AppSettings.LastRadioStation != null && RadioNetService.getAudioManager(context).isMusicActive() && RadioNetService.isPlaying()) {
                        UIUtils.PlayAction(context, PlayerActionEnum.Pause, AppSettings.LastRadioStation);
                        // Adapter state broadcasts may carry no device, so the generic name is
                        // used in that case.
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        String deviceName = "BluetoothDevice";
                        if (device != null)
                            deviceName = device.getName();
                        Toast.makeText(context, context.getResources().getString(R.string.StopPlaying_BluetoothDisconnected, deviceName), Toast.LENGTH_LONG).show();
                        // Marks the pause as caused by a disconnect. The connect branch and
                        // HeadSetReceiver use this flag to decide whether to resume.
                        AppSettings.MutedMySelf_Rejected = true;
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) && SPUtils.Settings_GetStopByBluetooth(context)) {
                // Runs on every connect, before the resume check, whether or not anything is
                // playing.
                RadioNetService.Bluetooth_MediaButtonReceiver(context.getApplicationContext(), true);
                // Resumes only a pause this app made on disconnect. It does not resume while a
                // call-caused pause is pending or while audio is already playing.
                if (AppSettings.LastRadioStation != null && AppSettings.MutedMySelf_Rejected && !AppSettings.MutedMySelf_Call && !RadioNetService.isPlaying() && ServiceStarter.SoundMuted) {
                    UIUtils.PlayAction(context, PlayerActionEnum.PlayNew, AppSettings.LastRadioStation);
                    // Cleared so a second connect event does not start playback again.
                    AppSettings.MutedMySelf_Rejected = false;
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && SPUtils.Settings_GetStopByBluetooth(context)) {
                if (AppSettings.LastRadioStation != null) {
                    if (RadioNetService.isPlaying()) {
                        // The media button call here happens only while playing, before the pause
                        // itself.
                        RadioNetService.Bluetooth_MediaButtonReceiver(context);
                        if (RadioNetService.getAudioManager(context).isMusicActive()) {
                            UIUtils.PlayAction(context, PlayerActionEnum.Pause, AppSettings.LastRadioStation);
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            String deviceName = "BluetoothDevice";
                            if (device != null)
                                deviceName = device.getName();
                            Toast.makeText(context, context.getResources().getString(R.string.StopPlaying_BluetoothDisconnected, deviceName), Toast.LENGTH_LONG).show();
                            AppSettings.MutedMySelf_Rejected = true;
                        }
                    }
                }
            } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key-down is handled, so one press acts once rather than again on key-up.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Toggles on ServiceStarter.SoundMuted. With no current station it starts the
                    // last station stored in the database.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        if (AppSettings.LastRadioStation != null) {
                            if (!ServiceStarter.SoundMuted)
                                UIUtils.PlayAction(context, PlayerActionEnum.Pause, AppSettings.LastRadioStation);
                            else
                                UIUtils.PlayAction(context, PlayerActionEnum.PlayNew, AppSettings.LastRadioStation);
                        } else
                            UIUtils.PlayAction(context, PlayerActionEnum.PlayNew, StationsList.DB_getRadioStation_Last(context));
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        // do nothing
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE) {
                        UIUtils.PlayAction(context, PlayerActionEnum.Pause, AppSettings.LastRadioStation);
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
                        // The chosen station is stored before playing, so later events see it:
                        // true for next, false for previous.
                        AppSettings.LastRadioStation = StationsList.DB_getRadioStation_Next(context, true);
                        UIUtils.PlayAction(context, PlayerActionEnum.PlayNew, AppSettings.LastRadioStation);
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                        AppSettings.LastRadioStation = StationsList.DB_getRadioStation_Next(context, false);
                        UIUtils.PlayAction(context, PlayerActionEnum.PlayNew, AppSettings.LastRadioStation);
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        UIUtils.PlayAction(context, PlayerActionEnum.Pause, AppSettings.LastRadioStation);
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                        // Always restarts the last station from the database, not the in-memory
                        // one.
                        UIUtils.PlayAction(context, PlayerActionEnum.PlayNew, StationsList.DB_getRadioStation_Last(context));
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP) {
                        if (AppSettings.LastRadioStation != null) {
                            // Recording is switched off before the service stops. StopAudioService
                            // also clears LastRadioStation.
                            if (RadioNetService.IsRecording) {
                                RadioNetService.IsRecording = false;
                            }
                            ServiceStarter.StopAudioService(context);
                        }
                    }
                }
            }
        }
    }
}
