/*
 * Shows the currently playing station full screen: cover art or logo, station name, and track
 * info. While resumed, a one-second timer copies the cover and title from AppHelper's shared
 * fields, and service events update the subtitle or close the screen. onResume registers for
 * events and starts the timer, and onPause unregisters and cancels it.
 */
package com.mellabex.radionet.forms;

import app.config.AppHelper;
import app.config.AppSettings;
import app.config.ListenerHolder;
import app.config.PlayerUi;
import app.config.Station;
import app.config.ThemeHelper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.mellabex.radionet.R;
import com.mellabex.radionet.service.RadioNetService;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityFullScreen extends Activity implements ListenerHolder.Listener {

    /**
     * Static, so starting a timer from any instance cancels the one already running and only one
     * refresh loop exists at a time.
     */
    private static Timer refreshTimer;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView coverView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handleUncaughtException(ActivityFullScreen.this, thread, e));
        AppHelper.applyLocale(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.form_fullscreen);
        PlayerUi.setStatusBar(this.getWindow(), false);
        if (AppSettings.isKeepScreenOn(this))
            this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Kept in fields because the timer task and the event handler update them later.
        titleView = this.findViewById(R.id.tvTitle);
        subtitleView = this.findViewById(R.id.tvSubtitle);
        coverView = this.findViewById(R.id.ivCover);

        GradientDrawable bgCoverGradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ThemeHelper.getColor(this, 4), ThemeHelper.getColor(this, 1)});
        coverView.setBackground(bgCoverGradient);
        titleView.setBackgroundColor(ThemeHelper.getColor(this, 4));
        subtitleView.setBackgroundColor(ThemeHelper.getColor(this, 4));
        int textColor = ThemeHelper.getAccentColor(this);
        titleView.setTextColor(textColor);
        subtitleView.setTextColor(textColor);
        subtitleView.setTypeface(subtitleView.getTypeface(), Typeface.ITALIC);
        // The selected state lets a marquee ellipsize scroll, if the layout sets one.
        titleView.setSelected(true);
        subtitleView.setSelected(true);
        // Starts with the last known track info; later changes arrive as TrackInfoChange events.
        subtitleView.setText(AppHelper.trackInfo);
    }

    /**
     * Fires immediately and then every 1000 ms. TimerTask.run executes on the timer's own thread,
     * so the view work is posted to the UI thread.
     */
    private void startRefreshTimer() {
        stopRefreshTimer();
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            private void updateCover() {
                // The downloaded cover wins; the station logo is only the fallback when no bitmap
                // is held.
                if (AppHelper.coverBitmap != null) {
                    coverView.setImageBitmap(AppHelper.coverBitmap);
                } else {
                    @Nullable Station currentStation = AppHelper.currentStation;
                    if (currentStation != null)
                        currentStation.showLogo(coverView, false);
                }
                if (AppHelper.currentStation != null)
                    titleView.setText(AppHelper.currentStation.name);
            }

            @Override
            public void run() {
                ActivityFullScreen.this.runOnUiThread(this::updateCover);
            }
        }, 0, 1000);
    }

    /**
     * cancel stops future runs and purge drops cancelled tasks. The field is not cleared, so a
     * later stop just cancels the same timer again.
     */
    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }
    }

    private void startUpdates() {
        startRefreshTimer();
        coverView.setOnClickListener(this::onCoverClicked);
    }

    /**
     * Tapping the cover leaves the screen.
     */
    private void onCoverClicked(View view)
    {
        this.onBackPressed();
    }

    private static void handleUncaughtException(Context context, Thread thread, Throwable e) {
        PlayerUi.handleCrash(context, e);
    }

    /**
     * A play error or a stop closes the screen, a new session clears the cover's tag and tries an
     * ad, and a track change replaces the subtitle.
     */
    private void onPlayerEvent(RadioNetService.ServiceEvent code, String text) {
        if (code == RadioNetService.ServiceEvent.PlayError) {
            this.onBackPressed();
        } else if (code == RadioNetService.ServiceEvent.Stop) {
            this.onBackPressed();
        } else if (code == RadioNetService.ServiceEvent.AudioSessionBegin) {
            coverView.setTag(null);
            AppHelper.tryLaunchAd(this);
        }
        else if (code == RadioNetService.ServiceEvent.TrackInfoChange) {
            subtitleView.setText(text);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        RadioNetService.setEventListener(null);
        stopRefreshTimer();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Registers before starting updates, so events are not missed while the screen is visible.
        RadioNetService.setEventListenerWithFlag(ActivityFullScreen.this, true);
        startUpdates();
        super.onResume();
    }

    @Override
    public void onResult(RadioNetService.ServiceEvent code, String text) {
        // Every event is forwarded, and it is handled on the UI thread because the handler touches
        // views.
        runOnUiThread(() -> onPlayerEvent(code, text));
    }
}
