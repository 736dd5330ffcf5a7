package com.mellabex.radionet.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.mellabex.radionet.R;
import com.mellabex.radionet.classes.AppSettings;
import com.mellabex.radionet.classes.SPUtils;
import com.mellabex.radionet.classes.UIUtils;
import com.mellabex.radionet.enums.PlayerActionEnum;
import com.mellabex.radionet.service.RadioNetService;

/**
 * Pauses on headset unplug. On plug it resumes only when MutedMySelf_Rejected is set.
 */
public class HeadSetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A headset plug broadcast is sticky and arrives once at registration. InitialLoad skips
        // that first delivery, and it is cleared after every call even when nothing else runs.
        if (!AppSettings.InitialLoad && SPUtils.Settings_GetStopByHeadset(context) && AppSettings.LastRadioStation != null) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing extra gives -1, which falls to the default case.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:  // Headset is unplugged
                        if (RadioNetService.isPlaying()) {
                            UIUtils.PlayAction(context, PlayerActionEnum.Pause, AppSettings.LastRadioStation);
                            Toast.makeText(context, R.string.StopPlaying_HeadsetDisconnected, Toast.LENGTH_LONG).show();
                            AppSettings.MutedMySelf_Rejected = true;
                        }
                        break;
                    case 1:  // Headset is plugged
                        // During a call the flag is still cleared without playing.
                        // RadioPhoneStateListener then resumes when the call ends.
                        if (AppSettings.MutedMySelf_Rejected) {
                            if (!AppSettings.MutedMySelf_Call) {
                                UIUtils.PlayAction(context, PlayerActionEnum.PlayNew, AppSettings.LastRadioStation);
                                Toast.makeText(context, R.string.StopPlaying_Recovery, Toast.LENGTH_LONG).show();
                            }
                            AppSettings.MutedMySelf_Rejected = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        AppSettings.InitialLoad = false;
    }
}
