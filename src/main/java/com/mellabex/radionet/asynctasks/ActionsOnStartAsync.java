/*
 * Runs the startup playback decision on the main thread: the background step does nothing and
 * returns, so all the work happens in onPostExecute. If a station is already current and no
 * shortcut id was given, it shows the now-playing view again. Otherwise, if play-on-start is
 * enabled or a station id was passed, and NoPlay is false, it starts that station, or the last
 * saved one when the id is 0. Playback is only started or shown on Wi-Fi or Ethernet; on other
 * networks it shows the Wi-Fi-only notice.
 */
package com.mellabex.radionet.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.mellabex.radionet.R;
import app.config.AppHelper;
import com.mellabex.radionet.classes.RadioStation;
import app.config.AppSettings;
import com.mellabex.radionet.classes.StationsList;
import com.mellabex.radionet.classes.UIColors;
import com.mellabex.radionet.classes.UIUtils;
import com.mellabex.radionet.enums.PlayAction;
import com.mellabex.radionet.service.PlaybackController;

import java.lang.ref.WeakReference;

public class ActionsOnStartAsync extends AsyncTask<Void, String, String> {
    private final boolean NoPlay;
    private final boolean ShortcutRun;
    private final WeakReference<Context> contextRef;
    private int StationID;

    public ActionsOnStartAsync(Context context, int StationID, boolean NoPlay) {
        contextRef = new WeakReference<Context>(context);
        this.StationID = StationID;
        // Only a positive id counts as a shortcut launch; 0 means a normal start.
        this.ShortcutRun = (StationID > 0);
        this.NoPlay = NoPlay;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Nothing runs off the main thread; the empty result just moves execution on to
        // onPostExecute.
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            Context context = contextRef.get();

            if (AppHelper.currentStation != null && StationID == 0) {
                if (AppHelper.isWifiOrEthernet(context)) {
                    UIUtils.ShowNowPlaying(context, StationsList.DB_getRadioStationByID(context, AppHelper.currentStation.stationId));
                    // If playback is paused, the volume slot shows the Play button image so the
                    // paused state is visible.
                    if (PlaybackController.paused) {
                        ImageView IVPlayItemVolume = AppHelper.adLayout.findViewById(R.id.IVPlayItemVolume);
                        IVPlayItemVolume.setImageResource(UIColors.getMediaBasicButtonResourceId(context, UIColors.MediaButtonKindEnum.Play));
                    }
                } else {
                    UIUtils.NotPlayingWifiOnly(context);
                }
            } else if ((AppSettings.isPlayOnStart(context) || StationID != 0) && !NoPlay) {
                if (StationID == 0) {
                    // Id 0 is replaced by the last saved station. A negative saved id fails the
                    // check below, and nothing is played.
                    StationID = AppSettings.getLastRadioStation(context);
                }
                if (StationID > -1) {
                    RadioStation LastRadioStation = StationsList.DB_getRadioStationByID(context, StationID);
                    if (LastRadioStation != null) {
                        if (AppHelper.isWifiOrEthernet(context)) {
                            UIUtils.PlayAction(context, PlayAction.PlayNew, LastRadioStation);
                            if (ShortcutRun) {
                                if (!AppSettings.isPlayFullScreen(context)) {
                                    // A shortcut launch without the full-screen setting clicks the
                                    // logo view in code once playback has started.
                                    AppHelper.adLayout.findViewById(R.id.IVPlayItemLogo).callOnClick();
                                }
                            }
                        } else {
                            UIUtils.NotPlayingWifiOnly(context);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any Throwable is caught and printed, so a failure here does not stop the activity's
            // startup.
            UIUtils.PrintStackTrace(e);
        }

        super.onPostExecute(result);
    }
}
