/*
 * Reacts to four broadcasts by changing playback through PlayerUi.handlePlayerAction and
 * PlaybackController, using the shared AppHelper fields as memory between events. A Bluetooth
 * disconnect or adapter switch-off pauses audible playback, shows a toast naming the device and
 * sets pausedByDisconnect. A later connect resumes only when that flag is set. Media keys map to
 * pause, play, next, previous and stop, and a null intent is ignored.
 */
package com.mellabex.radionet.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

import com.mellabex.radionet.R;
import com.mellabex.radionet.enums.PlayAction;
import com.mellabex.radionet.service.RadioNetService;

import app.config.AppHelper;
import app.config.AppSettings;
import app.config.PlayerUi;
import app.config.StationUtils;
import com.mellabex.radionet.service.PlaybackController;

/**
 * Handles Bluetooth adapter state, Bluetooth connect and disconnect, and media button broadcasts.
 * The three Bluetooth branches act only when the stop-by-Bluetooth setting is on. Media buttons
 * are always handled.
 */
public class MediaControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent != null) {
            // An intent without an action gives null here, which fails every equals test below.
            String action = intent.getAction();
            // The setting check is part of each condition rather than nested, so with the setting
            // off a Bluetooth broadcast falls through the remaining tests, none of which match its
            // action.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && AppSettings.isStopByBluetooth(context)) {
                //Отслеживаем отключение блютууза
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // Both the final and the transitional off state pause playback. A missing extra
                // reads as -1 and matches neither.
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                    // Pauses only when audio is actually playing, so a stray off event never marks
                    // the station as paused by us.
                    if (AppHelper.currentStation != null && RadioNetService.getAudioManager(context).isMusicActive() && RadioNetService.isPlayerActive()) {
                        PlayerUi.handlePlayerAction(context, PlayAction.Pause, AppHelper.currentStation);
                        // Adapter state broadcasts may carry no device, so the generic name is
                        // used in that case.
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Fallback name shown in the toast when the broadcast carries no device
                        // extra.
                        String deviceName = "BluetoothDevice";
                        if (device != null)
                            deviceName = device.getName();
                        // The device name fills the placeholder of the string resource.
                        Toast.makeText(context, context.getResources().getString(R.string.StopPlaying_BluetoothDisconnected, deviceName), Toast.LENGTH_LONG).show();
                        // Marks the pause as caused by a disconnect. The connect branch and
                        // HeadsetReceiver use this flag to decide whether to resume.
                        AppHelper.pausedByDisconnect = true;
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) && AppSettings.isStopByBluetooth(context)) {
                // Runs on every connect, before the resume check, whether or not anything is
                // playing.
                RadioNetService.initMediaSession(context.getApplicationContext(), true);
                // Resumes only a pause this app made on disconnect. It does not resume while a
                // call-caused pause is pending or while audio is already playing.
                if (AppHelper.currentStation != null && AppHelper.pausedByDisconnect && !AppHelper.pausedByCall && !RadioNetService.isPlayerActive() && PlaybackController.paused) {
                    // Example: a headset drops mid-stream, the disconnect branch pauses and sets
                    // the flag, and on reconnect this call restarts the same station.
                    PlayerUi.handlePlayerAction(context, PlayAction.PlayNew, AppHelper.currentStation);
                    // Cleared so a second connect event does not start playback again.
                    AppHelper.pausedByDisconnect = false;
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && AppSettings.isStopByBluetooth(context)) {
                // Unlike the adapter branch, the checks are nested: the media session is ensured
                // whenever the player is active, but pausing also needs music to be active.
                if (AppHelper.currentStation != null) {
                    if (RadioNetService.isPlayerActive()) {
                        // The media button call here happens only while playing, before the pause
                        // itself.
                        RadioNetService.ensureMediaSession(context);
                        if (RadioNetService.getAudioManager(context).isMusicActive()) {
                            PlayerUi.handlePlayerAction(context, PlayAction.Pause, AppHelper.currentStation);
                            // Same toast and flag as the adapter-off branch, so a later connect
                            // treats both kinds of disconnect alike.
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            String deviceName = "BluetoothDevice";
                            if (device != null)
                                deviceName = device.getName();
                            Toast.makeText(context, context.getResources().getString(R.string.StopPlaying_BluetoothDisconnected, deviceName), Toast.LENGTH_LONG).show();
                            AppHelper.pausedByDisconnect = true;
                        }
                    }
                }
            } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                // A missing key event reads as null, and the broadcast is then skipped.
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key-down is handled, so one press acts once rather than again on key-up.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Toggles on PlaybackController.paused. With no current station it starts the
                    // last station stored in the database.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        // Example: while a station plays, paused is false, so a press pauses; a
                        // second press finds paused true and sends PlayNew for the same station.
                        if (AppHelper.currentStation != null) {
                            if (!PlaybackController.paused)
                                PlayerUi.handlePlayerAction(context, PlayAction.Pause, AppHelper.currentStation);
                            else
                                PlayerUi.handlePlayerAction(context, PlayAction.PlayNew, AppHelper.currentStation);
                        } else
                            PlayerUi.handlePlayerAction(context, PlayAction.PlayNew, StationUtils.getCurrentStation(context));
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        // do nothing
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE) {
                        // Mute pauses rather than toggling, even when playback is already paused.
                        PlayerUi.handlePlayerAction(context, PlayAction.Pause, AppHelper.currentStation);
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
                        // The chosen station is stored before playing, so later events see it:
                        // true for next, false for previous.
                        AppHelper.currentStation = StationUtils.getNextStation(context, true);
                        // The newly stored station is passed, so the next press steps on from this
                        // choice.
                        PlayerUi.handlePlayerAction(context, PlayAction.PlayNew, AppHelper.currentStation);
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                        AppHelper.currentStation = StationUtils.getNextStation(context, false);
                        PlayerUi.handlePlayerAction(context, PlayAction.PlayNew, AppHelper.currentStation);
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        // This key always pauses and never toggles.
                        PlayerUi.handlePlayerAction(context, PlayAction.Pause, AppHelper.currentStation);
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                        // Always restarts the last station from the database, not the in-memory
                        // one.
                        PlayerUi.handlePlayerAction(context, PlayAction.PlayNew, StationUtils.getCurrentStation(context));
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP) {
                        // Without a current station the stop key does nothing at all.
                        if (AppHelper.currentStation != null) {
                            // Recording is switched off before the service stops. StopAudioService
                            // also clears LastRadioStation.
                            if (RadioNetService.recording) {
                                // Only the static flag is cleared here; no other recording call is
                                // made.
                                RadioNetService.recording = false;
                            }
                            // This is the same stop call that the sleep timer uses.
                            PlaybackController.stop(context);
                        }
                    }
                }
            }
        }
    }
}
