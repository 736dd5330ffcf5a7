/*
 * Pauses the current station when a call rings or goes off-hook, and resumes it when the call
 * state returns to idle. It shares the pausedByCall and pausedByDisconnect flags in AppHelper with
 * HeadsetReceiver, so neither event resumes playback while the other still holds it paused. Each
 * pause or resume looks up the station again by its stationId and shows a toast.
 */
package com.mellabex.radionet.receivers;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.mellabex.radionet.R;
import app.config.AppHelper;
import com.mellabex.radionet.classes.StationsList;
import com.mellabex.radionet.classes.UIUtils;
import com.mellabex.radionet.enums.PlayAction;
import com.mellabex.radionet.service.RadioNetService;

public class RadioPhoneStateListener extends PhoneStateListener {

    private Context ThisContext;

    public RadioPhoneStateListener(Context context) {
        ThisContext = context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        if (AppHelper.currentStation != null) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Only a pause set by this listener leads to a resume; reaching idle without
                    // an earlier pause does nothing.
                    if (AppHelper.pausedByCall) {
                        // If the headset was unplugged during the call, playback stays paused, but
                        // pausedByCall is still cleared so the next headset plug resumes it.
                        if (!AppHelper.pausedByDisconnect) {
                            UIUtils.PlayAction(ThisContext, PlayAction.PlayNew, StationsList.DB_getRadioStationByID(ThisContext, AppHelper.currentStation.stationId));
                            Toast.makeText(ThisContext, R.string.StopPlaying_Recovery, Toast.LENGTH_LONG).show();
                        }
                        AppHelper.pausedByCall = false;
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // A stream that is not playing is left alone and pausedByCall stays unset, so
                    // the end of the call does not start it.
                    if (RadioNetService.isPlayerActive()) {
                        UIUtils.PlayAction(ThisContext, PlayAction.Pause, StationsList.DB_getRadioStationByID(ThisContext, AppHelper.currentStation.stationId));
                        Toast.makeText(ThisContext, R.string.StopPlaying_Calling_Out, Toast.LENGTH_LONG).show();
                        AppHelper.pausedByCall = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    if (RadioNetService.isPlayerActive()) {
                        UIUtils.PlayAction(ThisContext, PlayAction.Pause, StationsList.DB_getRadioStationByID(ThisContext, AppHelper.currentStation.stationId));
                        Toast.makeText(ThisContext, R.string.StopPlaying_Calling_In, Toast.LENGTH_LONG).show();
                        AppHelper.pausedByCall = true;
                    }
                    break;
            }
        }
    }
}
