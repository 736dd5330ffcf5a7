/*
 * Decides on the main thread whether to start a station, re-show the player, or report no
 * connection. doInBackground does no real work, and all logic runs in applyResult after it. A
 * positive or nonzero id forces playback of that station. An id of 0 falls back to the last saved
 * station, but only when nothing is playing and play-on-start is enabled.
 */
package app.async;

import app.config.AppHelper;
import app.config.AppSettings;
import app.config.PlayerUi;
import app.config.Station;
import app.config.StationUtils;
import app.config.ThemeHelper;

import com.mellabex.radionet.enums.PlayAction;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.mellabex.radionet.R;
import com.mellabex.radionet.service.PlaybackController;

import java.lang.ref.WeakReference;

/**
 * Async task for playing station
 */
public class PlayTask extends AsyncTask<Void, Void, String> {
    private final WeakReference contextRef;
    private final boolean quiet;
    /**
     * Records whether a positive id was passed, because stationId may later be overwritten with
     * the saved station.
     */
    private final boolean stationGiven;
    private int stationId;

    public PlayTask(Context context, int stationId, boolean quiet) {
        contextRef = new WeakReference(context);
        this.stationId = stationId;
        stationGiven = stationId > 0;
        this.quiet = quiet;
    }

    protected String loadData(Void... params) {
        return "";
    }

    protected void applyResult(String result) {
        try {
            Context context = (Context)contextRef.get();
            // The first branch runs when nothing is playing or any nonzero id was passed,
            // including a negative one.
            if (AppHelper.currentStation == null || stationId != 0) {
                if (AppSettings.isPlayOnStart(context) || stationId != 0) {
                    if (!quiet) {
                        // With id 0 the last station is used. For example, if the saved id is 12,
                        // station 12 plays, but stationGiven stays false, so the logo tap below is
                        // skipped.
                        if (stationId == 0) {
                            stationId = AppSettings.getLastRadioStation(context);
                        }

                        // Negative ids, given or saved, start nothing.
                        if (stationId > -1) {
                            Station station = StationUtils.getStation(context, stationId);
                            if (station != null) {
                                if (AppHelper.isWifiOrEthernet(context)) {
                                    PlayerUi.handlePlayerAction(context, PlayAction.PlayNew, station);
                                    // An explicitly requested station opens the player by
                                    // simulating a tap on the player logo, unless full-screen play
                                    // is set.
                                    if (stationGiven && !AppSettings.isPlayFullScreen(context)) {
                                        AppHelper.adLayout.findViewById(R.id.playerLogo).callOnClick();
                                    }
                                } else {
                                    PlayerUi.showNoConnection(context);
                                }
                            }
                        }
                    }
                }
            } else if (AppHelper.isWifiOrEthernet(context)) {
                PlayerUi.showPlayer(context, AppHelper.currentStation);
                if (PlaybackController.paused) {
                    ((ImageView)AppHelper.adLayout.findViewById(R.id.playPauseButton)).setImageResource(ThemeHelper.getButtonIconId(context, ThemeHelper.ControlButton.Play));
                }
            } else {
                PlayerUi.showNoConnection(context);
            }
        } catch (Throwable e) {
            PlayerUi.logError(e);
        }

        super.onPostExecute(result);
    }

    protected String doInBackground(Void... params) {
        return loadData(params);
    }

    protected void onPostExecute(String result) {
        applyResult(result);
    }
}
