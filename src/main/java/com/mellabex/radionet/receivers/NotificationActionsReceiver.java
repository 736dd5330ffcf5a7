/*
 * Turns a tap on a playback notification button into a player action. The integer extra under
 * PlaybackController.NotificationKey picks the case, and every case works on the shared
 * AppHelper.currentStation. Play and pause go through PlayerUi.handlePlayerAction, and next and
 * previous first replace the current station. Stop ends the service and the app, and favourite
 * flips the current station's favourite flag and tells RadioNetService.
 */
package com.mellabex.radionet.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mellabex.radionet.enums.PlayAction;
import com.mellabex.radionet.service.PlaybackController;
import com.mellabex.radionet.service.RadioNetService;

import app.config.AppHelper;
import app.config.PlayerUi;
import app.config.StationUtils;

/**
 * The notification's buttons: the extra PlaybackController.NotificationKey carries the action
 * code, the same numbers as PlaybackController's ResponseCode constants.
 */
public class NotificationActionsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields 0, which no case handles, so such a broadcast does nothing.
        int code = intent.getIntExtra(PlaybackController.NotificationKey, 0);
        switch (code) {
            case PlaybackController.ResponseCodePlay:
                PlayerUi.handlePlayerAction(context, PlayAction.PlayNew, AppHelper.currentStation);
                break;
            case PlaybackController.ResponseCodePause:
                PlayerUi.handlePlayerAction(context, PlayAction.Pause, AppHelper.currentStation);
                break;
            case PlaybackController.ResponseCodeStop:
                RadioNetService.recording = false;
                PlaybackController.StopAudioServiceAndCloseApp(context);
                break;
            case PlaybackController.ResponseCodePrevious:
            case PlaybackController.ResponseCodeNext:
                // Both buttons share this branch: the comparison gives true for next and false for
                // previous, and the station found becomes current before it is played.
                AppHelper.currentStation = StationUtils.getNextStation(context, code == PlaybackController.ResponseCodeNext);
                PlayerUi.handlePlayerAction(context, PlayAction.PlayNew, AppHelper.currentStation);
                break;
            case PlaybackController.ResponseCodeFavorite:
                if (AppHelper.currentStation != null) {
                    boolean favorite = !StationUtils.isCurrentFavorite(context);
                    StationUtils.setFavorite(context, AppHelper.currentStation, favorite);
                    RadioNetService.onFavoriteChanged(context, favorite);
                }
                break;
        }
    }
}
