package com.mellabex.radionet.receivers;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.mellabex.radionet.R;
import com.mellabex.radionet.classes.AppSettings;
import com.mellabex.radionet.classes.UIUtils;
import com.mellabex.radionet.enums.PlayerActionEnum;
import com.mellabex.radionet.service.RadioNetService;

/**
 * Pauses when a call rings or goes off-hook. Resumes on idle only when the pause came from a call.
 */
public class RadioPhoneStateListener extends PhoneStateListener {

    /**
     * Kept for the listener's lifetime and used for playback actions and toasts.
     */
    private Context ThisContext;

    public RadioPhoneStateListener(Context context) {
        ThisContext = context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        if (AppSettings.LastRadioStation != null) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Idle is also reported when no call of ours paused anything, so the flag
                    // limits resume to our own pause.
                    if (AppSettings.MutedMySelf_Call) {
                        // If a headset or Bluetooth disconnect happened during the call, playback
                        // stays paused, but the call flag is still cleared.
                        if (!AppSettings.MutedMySelf_Rejected) {
                            UIUtils.PlayAction(ThisContext, PlayerActionEnum.PlayNew, AppSettings.LastRadioStation);
                            Toast.makeText(ThisContext, R.string.StopPlaying_Recovery, Toast.LENGTH_LONG).show();
                        }
                        AppSettings.MutedMySelf_Call = false;
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Ringing followed by off-hook finds nothing playing the second time, so the
                    // flag set on ringing stays true.
                    if (RadioNetService.isPlaying()) {
                        UIUtils.PlayAction(ThisContext, PlayerActionEnum.Pause, AppSettings.LastRadioStation);
                        Toast.makeText(ThisContext, R.string.StopPlaying_Calling_Out, Toast.LENGTH_LONG).show();
                        AppSettings.MutedMySelf_Call = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    if (RadioNetService.isPlaying()) {
                        UIUtils.PlayAction(ThisContext, PlayerActionEnum.Pause, AppSettings.LastRadioStation);
                        Toast.makeText(ThisContext, R.string.StopPlaying_Calling_In, Toast.LENGTH_LONG).show();
                        AppSettings.MutedMySelf_Call = true;
                    }
                    break;
            }
        }
    }
}
