package com.mellabex.radionet.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.mellabex.radionet.R;
import com.mellabex.radionet.enums.PlayAction;
import com.mellabex.radionet.service.RadioNetService;

import app.config.AppHelper;
import app.config.AppSettings;
import app.config.PlayerUi;
import app.config.StationUtils;

/**
 * Pauses on headset unplug. On plug it resumes only when pausedByDisconnect is set.
 */
public class HeadsetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A headset plug broadcast is sticky and arrives once at registration. headsetInitialLoad
        // skips that first delivery, and it is cleared after every call even when nothing else
        // runs.
        if (!AppHelper.headsetInitialLoad && AppSettings.isStopByHeadset(context) && AppHelper.currentStation != null) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing extra gives -1, which falls to the default case.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:  // Headset is unplugged
                        if (RadioNetService.isPlayerActive()) {
                            PlayerUi.handlePlayerAction(context, PlayAction.Pause, AppHelper.currentStation);
                            Toast.makeText(context, R.string.StopPlaying_HeadsetDisconnected, Toast.LENGTH_LONG).show();
                            AppHelper.pausedByDisconnect = true;
                        } else if (AppHelper.pausedByCall) {
                            // Paused by a call: its end must not resume through the loudspeaker.
                            AppHelper.pausedByDisconnect = true;
                        }
                        break;
                    case 1:  // Headset is plugged
                        // During a call the flag is still cleared without playing.
                        // RadioPhoneStateListener then resumes when the call ends.
                        if (AppHelper.pausedByDisconnect) {
                            if (!AppHelper.pausedByCall) {
                                PlayerUi.handlePlayerAction(context, PlayAction.PlayNew, AppHelper.currentStation);
                                Toast.makeText(context, R.string.StopPlaying_Recovery, Toast.LENGTH_LONG).show();
                            }
                            AppHelper.pausedByDisconnect = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        AppHelper.headsetInitialLoad = false;
    }
}
