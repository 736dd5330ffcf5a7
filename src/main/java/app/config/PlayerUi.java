/*
 * Drives the player bar and the station lists shown around it, and holds helpers for network,
 * display and version tasks. A tap on a station goes through onClick, which debounces and checks
 * the network, then to handlePlayerAction, which sets PlaybackController state and calls
 * updatePlayButton, whose loading branch runs showPlayer to fill the bar and wire its buttons.
 * After playback starts, startRefreshTimer polls the buffer every 200 ms on the main thread and,
 * once it reports buffered, hands over to startTrackPolling, which fetches stream metadata every 5
 * seconds. Every member is static, so callers share the timers, the metadata task, the item-task
 * lists and the click timestamp, plus AppHelper's player bar, pager fragments and current station.
 */
package app.config;

import app.async.IcyMetadataTask;
import app.async.ItemViewTask;
import app.async.ListItemTask;
import app.favorites.BaseFragment;
import app.favorites.ListDialog;

import com.mellabex.radionet.enums.PlayAction;

import com.mellabex.radionet.R;
import com.mellabex.radionet.service.PlaybackController;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.UiModeManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.gridlayout.widget.GridLayout;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.mellabex.radionet.forms.ActivityPlay;
import com.mellabex.radionet.service.RadioNetService;
import com.mellabex.radionet.widget.RadioWidget;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

public abstract class PlayerUi {
    public static int currentTab;
    // Side of a grid cell in px; ItemViewTask sizes the cells with it.
    public static int gridCellSize;
    /**
     * Ended by stopAnimation; the null check lets that call run before any animator has been set.
     */
    private static ValueAnimator animator;

    public static void stopAnimation() {
        if (animator != null) {
            // end() jumps the animation to its final value and fires its end callbacks, where
            // cancel() would leave it part way.
            animator.end();
        }
    }

    /**
     * Synchronized on the class, so concurrent calls are handled one at a time.
     */
    public synchronized static void handlePlayerAction(Context context, PlayAction action, Station current) {
        // Starting playback (BeginPlay or PlayNew) off Wi-Fi or Ethernet stops playback and shows
        // a toast instead; other actions such as Pause pass this check.
        if (!AppHelper.isWifiOrEthernet(context) && (action == PlayAction.BeginPlay || action == PlayAction.PlayNew)) {
            showNoConnection(context);
            return;
        }

        // Only PlayNew and Pause change anything; any other action, or a null station, leaves the
        // state untouched.
        if (current != null) {
            switch (action) {
                case PlayNew -> {
                    // New play passes false and 0 as the last two arguments and pause passes true
                    // and 1, the same pairs onPlayPauseClick uses.
                    PlaybackController.updateState(context, current, context.getString(R.string.message_loading), false, 0);
                    // The loading message makes updatePlayButton call showPlayer with
                    // AppHelper.currentStation, not with the station passed here.
                    updatePlayButton(context, context.getString(R.string.message_loading));
                }
                case Pause -> {
                    PlaybackController.updateState(context, current, context.getString(R.string.message_paused), true, 1);
                    updatePlayButton(context, context.getString(R.string.message_paused));
                }
            }
        }
    }

    public static String collapseNewlines(String argStr) {
        if (argStr == null) {
            argStr = "";
        }

        // Each run of CR and LF characters becomes one space, so "a\r\nb\n\nc" gives "a b c"; null
        // gives an empty string.
        return argStr.replaceAll("[\\r\\n]+", " ");
    }

    public static void logError(Throwable x) {
        // Intentionally empty.
    }

    /**
     * A value of -1 rebuilds the first two pages, 0 or 1 rebuilds that page alone, and any other
     * value does nothing. Nothing happens when fewer than two fragments are registered.
     */
    private static void updatePagers(int selectedPage) {
        if (AppHelper.pagerFragments.size() > 1) {
            if (selectedPage == -1) {
                ((BaseFragment) AppHelper.pagerFragments.get(0)).initViews();
                ((BaseFragment) AppHelper.pagerFragments.get(1)).initViews();
            } else if (selectedPage == 0 || selectedPage == 1) {
                ((BaseFragment) AppHelper.pagerFragments.get(selectedPage)).initViews();
            }
        }
    }

    public static void refreshPagers() {
        // Rebuilds page 0 only; refreshPagersAt targets another page.
        updatePagers(0);
    }

    /**
     * Moves the id to the front of the comma-separated recent list kept in AppSettings and drops
     * its older copy.
     */
    public static void pushRecentId(Context context, int newID) {
        String oldIds = AppSettings.getLastListened(context);

        String[] idArray = oldIds.split(",");

        String newId = String.valueOf(newID);
        String newIdList = newId;

        int count = 0;
        for (String id : idArray) {
            // Only the first 49 stored ids are scanned, so the list holds at most 50 ids with the
            // new one, and a dropped duplicate still counts toward the 49. Example: stored "3,5,7"
            // with newID 5 gives "5,3,7".
            if (count < 49) {
                if (!id.equals(newId)) {
                    newIdList += "," + id;
                }
                count++;
            }
        }

        AppSettings.setLastListened(context, newIdList);
    }

    /**
     * Reports the full stack trace as an event, then ends the process with exit status 1.
     */
    public static void handleCrash(Context context, Throwable throwable) {
        logError(throwable);

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        String stacktrace = sw.toString();
        // The event must be sent before exiting, as nothing after System.exit runs.
        AppHelper.sendEvent(context, "UNCAUGHT_EXCEPTION", getVersionName(context), stacktrace);
        System.exit(1);
    }

    /**
     * Both station containers are found from the player bar's parent, so nothing is marked while
     * the bar does not exist.
     */
    public static void updateStationRows(Station current, String message) {
        if (AppHelper.adLayout == null) return;
        View mainView = (View) AppHelper.adLayout.getParent();

        ViewGroup mainGroup = mainView.findViewById(R.id.drag_layout);
        updateRowsIn(mainGroup, current, message);

        ViewGroup favGroup = mainView.findViewById(R.id.list_layout);
        updateRowsIn(favGroup, current, message);
    }

    /**
     * Marks the row or grid cell of the playing station and clears the marks on all others,
     * comparing only stationId, so every stream of a station matches.
     */
    public static void updateRowsIn(ViewGroup container, Station current, String message) {
        if (container == null) return;
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            // The placeholder child with id empty is skipped in every branch.
            if (v.getId() != R.id.empty) {
                View flag = v.findViewById(R.id.rowPlaceholder);
                // A list row is recognised by its rowPlaceholder child, and its tag must be a
                // Station.
                if (flag != null) {
                    TextView title = v.findViewById(R.id.rowTitle);
                    LinearLayout row = (LinearLayout) v;
                    Station s = (Station) row.getTag();
                    if (current != null && current.stationId == s.stationId) {
                        flag.setBackgroundColor(ThemeHelper.getColor(container.getContext(), 4));
                        flag.setVisibility(View.VISIBLE);
                        if (title != null) {
                            // An empty message is replaced by the playing or paused text from the
                            // service state; the replaced value is also reused for any later
                            // matching row.
                            if (message.equals("")) {
                                if (RadioNetService.isPlayerActive())
                                    message = container.getContext().getString(R.string.message_playing);
                                else
                                    message = container.getContext().getString(R.string.message_paused);
                            }
                            title.setText(message);
                        }
                    } else {
                        // When current is null every row lands here, which is why
                        // updateStationRows(null, null) never reads the null message.
                        flag.setVisibility(View.GONE);
                        if (title != null) {
                            title.setText("");
                        }
                    }
                } else if (v.getId() == R.id.Glist || v.getId() == R.id.grid_layout) {
                    GridLayout grid = (GridLayout) v;
                    for (int j = 0; j < grid.getChildCount(); j++) {
                        View gridItem = grid.getChildAt(j);
                        Station s = (Station) gridItem.getTag();
                        if (s != null) {
                            if (current != null && current.stationId == s.stationId) {
                                gridItem.setBackgroundResource(R.drawable.rounded_highlighted_corners);
                            } else {
                                gridItem.setBackgroundResource(R.drawable.rounded_corners);
                            }
                        }
                    }
                } else if (v.getTag() instanceof Station) {
                    Station s = (Station) v.getTag();
                    if (s != null) {
                        if (current != null && current.stationId == s.stationId) {
                            v.setBackgroundResource(R.drawable.rounded_highlighted_corners);
                        } else {
                            v.setBackgroundResource(R.drawable.rounded_corners);
                        }
                    }
                }
            }
        }
    }

    /**
     * The status bar colour only takes effect when the window draws system bar backgrounds and
     * translucent status is off, hence the two flag changes before it.
     */
    public static void setStatusBar(Window window, boolean playing) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Playing and idle states take different theme colours.
        if (playing) {
            window.setStatusBarColor(ThemeHelper.resolveColor(window.getContext(), 5, 4));
        } else {
            window.setStatusBarColor(ThemeHelper.getColor(window.getContext(), 4));
        }
    }

    public static void notifyFavoriteChanged(int stationId, boolean favorite) {
        // Only runs when exactly three fragments are registered, and only the first two are
        // notified. A page whose view the pager has destroyed is skipped: it builds its list
        // again when it is shown.
        if (AppHelper.pagerFragments.size() == 3) {
            for (int i = 0; i < 2; i++) {
                if (AppHelper.pagerFragments.get(i) != null && ((BaseFragment) AppHelper.pagerFragments.get(i)).getView() != null) {
                    ((BaseFragment) AppHelper.pagerFragments.get(i)).updateFavorite(stationId, favorite);
                }
            }
        }
    }

    /**
     * Null view or bitmap returns at once. After the bitmap is applied the view's tag is set to
     * true; showPlayer clears it to null before loading a logo.
     */
    public static void setImageIfChanged(ImageView imageView, Bitmap newBitmapImage) {
        if (imageView == null || newBitmapImage == null) return;

        // Stops any running view animation before the bitmap is swapped.
        imageView.clearAnimation();
        imageView.setImageBitmap(newBitmapImage);

        // The cast needs a BitmapDrawable, which the setImageBitmap call just above installs.
        Bitmap oldBMap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        if (!newBitmapImage.sameAs(oldBMap)) {
            imageView.setImageBitmap(newBitmapImage);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        imageView.setTag(true);
    }

    /**
     * Maps a status message to a change of the player bar: the pause icon for playing, the play
     * icon for paused, showPlayer for loading, and hiding plus a stop for stopped.
     */
    public static void updatePlayButton(Context context, String message) {
        if (context == null) return;
        // Matching is case-insensitive against localized string resources, so callers must pass
        // those resource strings; any other message is ignored.
        if (message.equalsIgnoreCase(context.getString(R.string.message_playing))) {
            if (AppHelper.adLayout != null) {
                ((ImageView) AppHelper.adLayout.findViewById(R.id.playPauseButton)).setImageResource(ThemeHelper.getButtonIconId(context, ThemeHelper.ControlButton.Pause));
            }

        } else if (message.equalsIgnoreCase(context.getString(R.string.message_paused))) {
            if (AppHelper.adLayout != null) {
                ((ImageView) AppHelper.adLayout.findViewById(R.id.playPauseButton)).setImageResource(ThemeHelper.getButtonIconId(context, ThemeHelper.ControlButton.Play));
            }
        } else if (message.equalsIgnoreCase(context.getString(R.string.message_loading))) {
            if (AppHelper.adLayout != null) {
                showPlayer(context, AppHelper.currentStation);
            }
        } else if (message.equalsIgnoreCase(context.getString(R.string.message_stopped))) {
            // Hides the bar first, then stops playback.
            setPlayerVisible(false);
            PlaybackController.stop(context);
        }
    }

    /**
     * AppHelper.adLayout is dereferenced without a check here, so it must exist; updatePlayButton
     * checks it before calling.
     */
    public static void showPlayer(Context context, Station station) {
        if (station == null) return;
        ImageView imgView = AppHelper.adLayout.findViewById(R.id.playerLogo);
        // Resetting to the default logo first keeps the previous station's image from remaining on
        // the view.
        imgView.setImageResource(R.drawable.station_logo_default);
        TextView playerTitle = AppHelper.adLayout.findViewById(R.id.playerTitle);
        // With more than one stream the title shows the name and the bitrate of the selected
        // stream through a format resource; the same test toggles the stream-quality button below.
        if (station.streams.size() > 1) {
            playerTitle.setText(context.getResources().getString(R.string.label_bit_rate_message, station.name, station.getBitrate(station.getSelectedStream(context))));
        } else {
            playerTitle.setText(station.name);
        }
        AppHelper.adLayout.setBackgroundColor(ThemeHelper.getColor(context, 3));
        imgView.setTag(null);
        station.showLogo(imgView, false);
        AppHelper.adLayout.findViewById(R.id.playerBottomBar).setBackgroundColor(ThemeHelper.getColor(context, 2));

        ImageView chooseBitRate = AppHelper.adLayout.findViewById(R.id.playerStreamQuality);
        if (chooseBitRate != null) {
            if (station.streams.size() > 1) {
                chooseBitRate.setVisibility(View.VISIBLE);
                ThemeHelper.setPlaceholderIcon(context, chooseBitRate);
                // The lambda captures station and playerTitle so the dialog can change stream and
                // retitle the bar.
                chooseBitRate.setOnClickListener(view -> showBitrateDialog(context, station, playerTitle, view));
            } else {
                chooseBitRate.setVisibility(View.GONE);
            }
        }

        ImageView playPause = AppHelper.adLayout.findViewById(R.id.playPauseButton);
        // The icon starts as Pause, matching a bar shown while playback is starting.
        playPause.setImageResource(ThemeHelper.getButtonIconId(context, ThemeHelper.ControlButton.Pause));
        playPause.setOnClickListener(view -> onPlayPauseClick(station, context, view));

        ImageView audioMute = AppHelper.adLayout.findViewById(R.id.playerAudioMute);
        ThemeHelper.setLogoIcon(context, audioMute);
        // The same button ends a recording or stops playback, see onMuteClick.
        audioMute.setOnClickListener(view -> onMuteClick(audioMute, view));

        SeekBar seekBarVolume = AppHelper.adLayout.findViewById(R.id.playerVolume);
        bindVolumeSeekBar(seekBarVolume);

        // The mute button is made visible each time the bar is filled.
        AppHelper.adLayout.findViewById(R.id.playerAudioMute).setVisibility(View.VISIBLE);
        AppHelper.adLayout.findViewById(R.id.playerLogo).setOnClickListener(view -> openPlayActivity(view));

        setPlayerVisible(true);
        // The bar's tag is set last, to the station just shown.
        AppHelper.adLayout.setTag(station);
    }

    public static void setPlayerVisible(boolean visible) {
        // Does nothing while AppHelper.adLayout is null.
        if (AppHelper.adLayout != null) {
            if (visible) {
                AppHelper.adLayout.setVisibility(View.VISIBLE);
            } else {
                AppHelper.adLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses the last version stored in AppSettings to show a what's-new dialog once per newer
     * package version.
     */
    public static void showUpdateDialog(Context context) {
        String checkNewVersion = AppSettings.getInformedVersion(context);

        // An empty stored version skips the comparison, so the first run always goes on.
        if (!checkNewVersion.equals("")) {
            Version informedVersion = new Version(checkNewVersion);
            Version packageVersion = new Version(getVersionName(context));
            // Returns unless compareVersion of the package version against the stored one gives 1
            // or more.
            if (packageVersion.compareVersion(informedVersion) < 1) {
                return;
            }
        }

        //Set the new version
        AppSettings.setInformedVersion(context, getVersionName(context));
        // The dialog appears only when this resource string is not empty; its text comes from the
        // same resource.
        String message = context.getString(R.string.common_empty);

        if (!message.equals("")) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(R.string.common_whats_new);
            alertDialog.setMessage(R.string.common_empty);
            alertDialog.setPositiveButton(android.R.string.ok, null);
            alertDialog.create().show();
        }
    }

    /**
     * Replaced on each start, since a cancelled Timer cannot take new tasks; cancelTimers sets it
     * to null.
     */
    private static Timer refreshTimer = new Timer();
    /**
     * Created only when track polling is enabled; cancelTimers sets it to null.
     */
    private static Timer trackTimer = new Timer();
    /**
     * The metadata fetch currently running; each 5 second tick cancels it before starting the
     * next, and cancelTimers cancels it too.
     */
    private static IcyMetadataTask metadataTask;
    /**
     * Final and never replaced, so after cancelCleanupTimer any schedule call on it throws
     * IllegalStateException.
     */
    private static final Timer cleanupTimer = new Timer();
    /**
     * Raw lists of item tasks kept so they can be cancelled; cancelItemTasks clears only
     * groupTasks and gridTasks, not the two favorite lists.
     */
    public static ArrayList favoriteGroupTasks = new ArrayList();
    public static ArrayList groupTasks = new ArrayList();
    public static ArrayList gridTasks = new ArrayList();
    public static ArrayList favoriteGridTasks = new ArrayList();

    /**
     * Cancels both timers and the metadata task, then starts a fresh timer that checks the buffer
     * right away and then every 200 ms.
     */
    public static void startRefreshTimer(Context context) {
        PlayerUi.cancelTimers(context);

        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            private static void refreshBufferProgress(Context context) {
                boolean isBuffered = RadioNetService.updateBufferProgress(context);

                // Once the service reports the buffer as filled, track polling starts, and its
                // cancelTimers call also stops this refresh timer.
                if (isBuffered) {
                    startTrackUpdates(context);
                }
            }

            @Override
            public void run() {
                // TimerTask runs on the timer's own thread; posting to the main looper runs the
                // buffer check and any view work on the UI thread.
                new Handler(context.getMainLooper()).post(() -> refreshBufferProgress(context));
            }
        }, 0, 200);
    }

    /**
     * Stops all timers, then, if the track setting is on, starts a metadata fetch right away and
     * every 5 seconds.
     */
    private static void startTrackPolling(Context context) {
        // This also cancels the 200 ms refresh timer, so once the buffer is full the fast refresh
        // stops and only the 5 second metadata polling remains.
        PlayerUi.cancelTimers(context);
        // Runs before the setting check, so the track is set to an empty value even when polling
        // is off.
        RadioNetService.updateTrack(context, "", false);

        // With the setting off no timer is created and trackTimer stays null.
        if (AppSettings.isTrack(context)) {
            trackTimer = new Timer();
            trackTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // The previous fetch is cancelled, with interrupt, before a new one is
                        // created.
                        if (PlayerUi.getMetadataTask() != null) {
                            PlayerUi.getMetadataTask().cancel(true);
                        }
                        PlayerUi.setMetadataTask(new IcyMetadataTask(context));
                        // THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks
                        // instead of waiting in the serial default queue. Errors from starting it,
                        // such as a full executor, are caught below so the timer keeps running.
                        PlayerUi.getMetadataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (IllegalStateException | InternalError | RejectedExecutionException e) {
                        logError(e);
                    }
                }
            }, 0, 5000);
        }
    }

    /**
     * cancel stops future runs, purge drops cancelled tasks from the queue, and nulling the field
     * lets the start methods create new timers.
     */
    public static void cancelTimers(Context context) {
        if (metadataTask != null) {
            metadataTask.cancel(true);
        }

        //Cancel refresh timer
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }

        //Cancel track polling timer
        if (trackTimer != null) {
            trackTimer.cancel();
            trackTimer.purge();
            trackTimer = null;
        }
    }

    /**
     * Adds a comma and space only between items: for an empty builder, "a" then "b" gives "a, b".
     */
    public static void appendSeparated(StringBuilder sb, String value) {
        if (sb.length() > 0) {
            sb.append(", ");
        }
        sb.append(value);
    }

    /**
     * Null, empty and whitespace-only strings all count as blank.
     */
    private static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Blank values are skipped so no empty log lines are written.
     */
    public static void logErrorIfNotBlank(String tag, String value) {
        if (isNotBlank(value)) {
            Log.e(tag, value);
        }
    }

    public static void logInfo(String tag, String value) {
        if (isNotBlank(value)) {
            Log.i(tag, value);
        }
    }

    public static String getVersionString(Context context, boolean isRelease) {
        String version = "";

        try {
            // The format resource receives the version name and the version code as text.
            version = context.getString(R.string.message_app_version, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName, String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));


            // Release builds get a " [release]" suffix; if the package lookup fails the result is
            // the empty string with no suffix.
            if (isRelease) {
                version += " [release]";
            }

        } catch (PackageManager.NameNotFoundException e) {
            PlayerUi.logError(e);
        }

        return version;
    }

    public static String getVersionName(Context context) {
        try {
            // Returns the empty string when the package lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logError(e);
            return "";
        }
    }

    /**
     * Opens a connection to the stream only to read its icy-br header, and returns the bitrate as
     * digits or an empty string.
     */
    public static String fetchBitrate(String streamUrl) {
        String bitrateStr = "";
        int result;

        if (streamUrl == null || streamUrl.equals("")) {
            return bitrateStr;
        }

        // URLs containing metadata.xml return empty without a request.
        if (streamUrl.contains("metadata.xml")) {
            return "";
        }

        URLConnection urlConnection = null;
        try {
            URL url = new URL(streamUrl);
            urlConnection = url.openConnection();
            // Asks the server to close the connection and removes the Accept header; the 1 s
            // timeouts bound the wait for connecting and for reading.
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setRequestProperty("Accept", null);
            urlConnection.setConnectTimeout(1000);
            urlConnection.setReadTimeout(1000);
            urlConnection.connect();
            Map<String, List<String>> headerFields = urlConnection.getHeaderFields();

            // Only headers are read; the stream body is never consumed.
            if (headerFields != null && headerFields.containsKey("icy-br")) {
                bitrateStr = urlConnection.getHeaderField("icy-br").trim();
                // Each "000" is removed, then every non-digit: "128000" gives 128 and "128 kbps"
                // gives 128. If parsing fails, the trimmed raw header value set just above is
                // returned.
                result = Integer.parseInt(bitrateStr.replaceAll("000", "").replaceAll("[\\D]", ""));
                bitrateStr = String.valueOf(result);
            }

        } catch (IOException | NumberFormatException e) {
            logError(e);
        } finally {
            // the stream never ends, so its socket is closed here
            if (urlConnection instanceof HttpURLConnection) ((HttpURLConnection) urlConnection).disconnect();
        }

        return bitrateStr;
    }

    public static int dpToPx(Context context, int dp) {
        // The result is truncated to int: 10 dp at density 1.5 gives 15 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private static int cachedColumnWidth = 0;

    /**
     * The width is computed once and cached for the life of the process. Later configuration
     * changes or a change of AppHelper.largeScreen do not alter it.
     */
    public static int getColumnWidth(Context context) {

        // Zero marks the width as not yet computed.
        if (cachedColumnWidth == 0) {

            Configuration config = context.getResources().getConfiguration();
            int smallestScreenWidth;
            smallestScreenWidth = config.smallestScreenWidthDp;

            // Widths are in dp: 105 on large screens, 65 when the smallest width is 400 dp or
            // less, otherwise 70.
            if (AppHelper.largeScreen) {
                cachedColumnWidth = 105;
            } else if (smallestScreenWidth <= 400) {
                cachedColumnWidth = 65;
            } else {
                cachedColumnWidth = 70;
            }
        }

        return cachedColumnWidth;
    }

    /**
     * Divides the usable width in dp by the column width, then drops columns when the leftover per
     * column is small.
     */
    public static int computeColumnCount(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        float densityHeight = metrics.heightPixels / metrics.density,
                densityWidth = metrics.widthPixels / metrics.density;

        // The shorter side is used, so the count does not change with orientation.
        float maxWidth = densityHeight > densityWidth ? densityWidth : densityHeight;

        // On a TV the full width is used.
        if (isTvMode(context)) {
            maxWidth = densityWidth;
        }

        // Example, 360 x 640 dp with column width 65: counter is 5, leftover (360-325)/5 is 7,
        // below 10, so 3 columns. At 411 dp with width 70: 5 columns, leftover 12, kept at 5.
        int counter = (int) (maxWidth / getColumnWidth(context));
        int increase = ((((int) maxWidth) - getColumnWidth(context) * counter) / counter);

        if (increase < 5) {
            counter--;
        } else if (increase < 10) {
            counter -= 2;
        }

        return counter;
    }

    /**
     * Returns null for an empty URL, on a timeout, on any IO error, or when the data cannot be
     * decoded.
     */
    public static Bitmap downloadBitmap(String imgUrl) {

        if (imgUrl.equals("")) {
            return null;
        }

        Bitmap result = null;
        InputStream inputStream = null;

        try {
            URL url = new URL(imgUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            // 1 s limits on connecting and on each read.
            urlConnection.setConnectTimeout(1000);
            urlConnection.setReadTimeout(1000);
            urlConnection.connect();
            inputStream = urlConnection.getInputStream();
            // decodeStream returns null for data it cannot decode, so callers must handle null
            // here too.
            result = BitmapFactory.decodeStream(inputStream);
        } catch (SocketTimeoutException ex) {
            logInfo("IcyMetaData.ImageBitmap", "More than 1000 elapsed.");
        } catch (IOException ex) {
            logError(ex);
        } finally {
            // The stream is closed in every case; a failure to close is logged and the decoded
            // bitmap is still returned.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    PlayerUi.logError(e);
                }
            }
        }

        return result;
    }

    public static Bitmap scaleBitmapDp(Context context, Bitmap originalBitmap, int newDpSize) {
        int pixels = dpToPx(context, newDpSize);
        // Makes a square bitmap with no filtering: 48 dp at density 2 gives 96 x 96 px.
        return Bitmap.createScaledBitmap(originalBitmap, pixels, pixels, false);
    }

    /**
     * Time of the last accepted station click in elapsedRealtime ms; onClick compares against it.
     */
    private static long lastClickTime = 0;

    /**
     * Sets the bar's range and position from the music stream and changes that stream's volume as
     * the bar moves.
     */
    public static void bindVolumeSeekBar(SeekBar seekBar) {
        //Get the max number of device volume steps
        seekBar.setMax(RadioNetService.getAudioManager(seekBar.getContext()).getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        //Set the current volume progress
        seekBar.setProgress(RadioNetService.getAudioManager(seekBar.getContext()).getStreamVolume(AudioManager.STREAM_MUSIC));

        // The listener is attached after setProgress, so setting the initial position does not
        // change the volume.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    logInfo("RadioNetService.SoundVolume.SeekBarProgressChanged", String.valueOf(progress));
                    RadioNetService.getAudioManager(seekBar.getContext()).setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);
                    RadioNetService.updateVolumeDucking();
                } catch (SecurityException e) {
                    logError(e);
                }

                // Update volume ducking.
                RadioNetService.updateVolumeDucking();
            }
        });
    }

    /**
     * Counts this app's RadioWidget instances; any RuntimeException from the widget manager is
     * logged and read as no widgets.
     */
    public static boolean hasWidgets(Context context) {
        try {
            return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, RadioWidget.class)).length > 0;
        } catch (RuntimeException e) {
            logError(e);
            return false;
        }
    }

    /**
     * Handles a tap on a station: toggles the one already playing, otherwise starts the tapped
     * one.
     */
    private static void onClick(View v) {
        try {
            // Prevents rapid clicking. If the time difference between
            // the current and the last is less than 500 ms,
            // ignore the click event.
            if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
                return;
            }
            // The timestamp is updated only for clicks that pass the debounce.
            lastClickTime = SystemClock.elapsedRealtime();

            // Check internet connection.
            if (!AppHelper.isNetworkConnected(v.getContext())) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());
                alertDialog.setTitle(android.R.string.dialog_alert_title);
                alertDialog.setMessage(R.string.toast_network_error);
                alertDialog.setPositiveButton(android.R.string.ok, null);
                alertDialog.setIcon(android.R.drawable.presence_offline);
                alertDialog.create().show();
                return;
            }

            // Check WIFI or Ethernet.
            if (!AppHelper.isWifiOrEthernet(v.getContext())) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());
                alertDialog.setTitle(android.R.string.dialog_alert_title);
                alertDialog.setMessage(R.string.message_no_mobile);
                alertDialog.setPositiveButton(android.R.string.ok, null);
                alertDialog.setIcon(android.R.drawable.presence_offline);
                alertDialog.create().show();
                return;
            }

            // The tapped view's tag must be a Station.
            Station newStation = (Station) v.getTag();

            if (AppHelper.currentStation != null) {
                // A toggle needs the same stationId and the same selected stream; another stream
                // of the same station counts as a new play.
                if (AppHelper.currentStation.stationId == newStation.stationId && AppHelper.currentStation.getSelectedStream(v.getContext()).equals(newStation.getSelectedStream(v.getContext()))) {
                    // Same station and stream: stop it if it is playing, otherwise start it again.
                    if (!PlaybackController.paused) {
                        setPlayerVisible(false);
                        // The playing message sets the Pause icon on the now hidden bar.
                        updatePlayButton(v.getContext(), v.getContext().getString(R.string.message_playing));
                        PlaybackController.stop(v.getContext());
                        // A null station clears every row and cell mark.
                        PlayerUi.updateStationRows(null, null);
                        return;
                    } else {
                        handlePlayerAction(v.getContext(), PlayAction.PlayNew, newStation);
                        return;
                    }
                } else {
                    handlePlayerAction(v.getContext(), PlayAction.PlayNew, newStation);
                    return;
                }
            }
            // With no current station the tapped one is started.
            handlePlayerAction(v.getContext(), PlayAction.PlayNew, newStation);

        } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
            PlayerUi.logError(e);
        }
    }

    /**
     * Long click only adds a favorite; it never removes one.
     */
    public static View.OnLongClickListener favoriteLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Station newStation = (Station) v.getTag();

            // Returning false reports the long click as not handled.
            if (newStation == null || newStation.isFavorite) return false;

            // The favorites limit is 100, and the same number is put into the alert text.
            if (StationUtils.getFavoriteCount(v.getContext()) >= 100) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());
                alertDialog.setTitle(android.R.string.dialog_alert_title);
                alertDialog.setMessage(v.getContext().getString(R.string.message_limitation, String.valueOf(100)));
                alertDialog.setPositiveButton(android.R.string.ok, null);
                alertDialog.setIcon(android.R.drawable.presence_offline);
                alertDialog.create().show();
                return true;
            }

            // Since non-favorites were filtered out above, this always sets true.
            newStation.isFavorite = !newStation.isFavorite;

            if (AppHelper.currentStation != null && AppHelper.currentStation.stationId == newStation.stationId) {
                // Tell the service about the playing station's favorite state
                RadioNetService.onFavoriteChanged(v.getContext(), newStation.isFavorite);
            }

            StationUtils.setFavorite(v.getContext(), newStation, true);

            AppHelper.sendEvent(v.getContext(), "FAVORITES", "ADD_FAVORITE", newStation.name);
            ToastUtils.showMessage(v.getContext(), v.getContext().getString(R.string.message_favorites_added, newStation.name));

            // Rebuilds page 0 so the new favorite shows up there.
            refreshPagers();
            return true;
        }
    };

    /**
     * The clicked view is the row's star icon; its grandparent is the row, whose tag is the
     * Station.
     */
    public static View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LinearLayout rowLayout = (LinearLayout) v.getParent().getParent();
            Station newStation = (Station) rowLayout.getTag();
            View parentView = (View) rowLayout.getParent();

            // Rows inside drag_layout only accept removal; a star tap on a non-favorite there does
            // nothing.
            if (!newStation.isFavorite && parentView.getId() == R.id.drag_layout) {
                return;
            }

            // The 100 limit is checked only when adding.
            if (!newStation.isFavorite && (StationUtils.getFavoriteCount(v.getContext()) >= 100)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());
                alertDialog.setTitle(android.R.string.dialog_alert_title);
                alertDialog.setMessage(v.getContext().getString(R.string.message_limitation, String.valueOf(100)));
                alertDialog.setPositiveButton(android.R.string.ok, null);
                alertDialog.setIcon(android.R.drawable.presence_offline);
                alertDialog.create().show();
                return;
            }

            newStation.isFavorite = !newStation.isFavorite;

            if (AppHelper.currentStation != null && AppHelper.currentStation.stationId == newStation.stationId) {
                // Tell the service about the playing station's favorite state
                RadioNetService.onFavoriteChanged(v.getContext(), newStation.isFavorite);
            }

            ImageView rowStar = (ImageView) v;

            // Adding saves the favorite at once, animates the star and rebuilds page 0.
            if (newStation.isFavorite) {
                StationUtils.setFavorite(v.getContext(), newStation, true);

                // Animate the icon.
                TabAnimator.animateIcon(rowStar, newStation.isFavorite);

                //Report the event
                AppHelper.sendEvent(v.getContext(), "FAVORITES", "ADD_FAVORITE", newStation.name);
                ToastUtils.showMessage(v.getContext(), v.getContext().getString(R.string.message_favorites_added, newStation.name));

                refreshPagers();
            } else {
                // Removal is saved at once; the animation only changes the views afterwards.
                StationUtils.setFavorite(v.getContext(), newStation, false);

                //Animate the removal of the rowLayout

                v.animate().translationY(-v.getHeight()).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // In drag_layout page 1 is rebuilt, then the row slides right while fading
                        // and is removed at the end.
                        if (parentView.getId() == R.id.drag_layout) {
                            refreshPagersAt(1);

                            // The container is kept before the row is removed, since the row is
                            // detached from it by then.
                            final LinearLayout temp = (LinearLayout) rowLayout.getParent();
                            // Disabled so the row takes no clicks during its exit animation.
                            rowLayout.setEnabled(false);
                            rowLayout.animate().
                                    translationX(rowLayout.getWidth()).
                                    alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);

                                            temp.removeView(rowLayout);
                                            rowLayout.destroyDrawingCache();

                                            // Re-apply the alternating row backgrounds.
                                            int counter = 0;
                                            // The counter flips on each visible row: the first
                                            // visible row gets background 2, the next 1, and so
                                            // on; rows A hidden, B, C, D give B 2, C 1, D 2.
                                            for (int i = 0; i < temp.getChildCount(); i++) {
                                                View currentView = temp.getChildAt(i);
                                                if (currentView.getId() != R.id.empty) {
                                                    if (currentView.getVisibility() == View.VISIBLE) {
                                                        if (counter != 0) {
                                                            currentView.setBackgroundResource(ThemeHelper.getButtonBackgroundId(v.getContext(), 1));
                                                        } else {
                                                            currentView.setBackgroundResource(ThemeHelper.getButtonBackgroundId(v.getContext(), 2));
                                                        }
                                                        counter = (counter == 0 ? 1 : 0);
                                                    }
                                                }
                                            }

                                            // When the last favorite is gone the placeholder with
                                            // id empty is shown again.
                                            if (StationUtils.getFavoriteCount(v.getContext()) == 0) {
                                                temp.findViewById(R.id.empty).setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                        } else {
                            // Elsewhere the row stays: the listener is removed so later animate()
                            // calls on the star do not rerun this code, the icon becomes an add
                            // icon, and setY(0) puts the star back after its upward slide.
                            refreshPagers();
                            v.animate().setListener(null);
                            rowStar.setImageResource(android.R.drawable.ic_menu_add);
                            rowStar.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            rowStar.setY(0);
                        }
                    }
                });

                // The removal event is sent right away, not when the animation ends.
                AppHelper.sendEvent(v.getContext(), "FAVORITES", "REMOVE_FAVORITE", newStation.name);
            }
        }
    }; //favoriteClickListener

    public static View.OnClickListener clickListener = PlayerUi::onClick;

    /**
     * Bounded to 1000 entries: offer fails and put blocks when it is full.
     */
    public static BlockingQueue pendingQueue = new LinkedBlockingQueue(1000);

    /**
     * Maps an option index to milliseconds: 0 to 5 gives 5, 15, 30, 60, 120 and 180 minutes; any
     * other value gives 1 minute.
     */
    public static int getAlarmInterval(int alarmOption) {
        return switch (alarmOption) {
            case 0 -> 300000;
            case 1 -> 900000;
            case 2 -> 1800000;
            case 3 -> 3600000;
            case 4 -> 7200000;
            case 5 -> 10800000;
            default -> 60000;
        };
    }

    private static void openPlayActivity(View v) {
        Intent intent = new Intent(v.getContext(), ActivityPlay.class);
        v.getContext().startActivity(intent);
    }

    /**
     * Cancelling a Timer is final, so this timer cannot run tasks again afterwards.
     */
    public static void cancelCleanupTimer() {
        if (cleanupTimer != null) {
            cleanupTimer.cancel();

            //Remove all cancelled tasks from the timer's task queue
            cleanupTimer.purge();
        }
    }

    /**
     * Package-level accessors the track-polling task uses to replace the running fetch.
     */
    static IcyMetadataTask getMetadataTask() {
        return metadataTask;
    }

    static void setMetadataTask(IcyMetadataTask metadataTask) {
        PlayerUi.metadataTask = metadataTask;
    }

    /**
     * Lists one entry per stream, position i matching streams.keyAt(i), and preselects the current
     * stream.
     */
    private static void showBitrateDialog(Context context, Station station, TextView playerTitle, View view) {
        ListDialog alertDialogModal = new ListDialog(view.getContext(), ThemeHelper.getHeaderIconId(context), view.getContext().getString(R.string.message_choose_stream_quality), 2, null, ListDialog.ItemType.TextView, false, 120);
        alertDialogModal.setClickListener(row -> onBitrateChosen(station, context, playerTitle, alertDialogModal, row));

        String streamQualities[] = new String[station.streams.size()];
        for (int i = 0; i < station.streams.size(); i++) {
            // Each stream key is shown as the label, followed by " kbps".
            streamQualities[i] = station.streams.keyAt(i) + " kbps";
        }

        alertDialogModal.showItemsSelected(streamQualities, station.getStreamIndex(context));
        alertDialogModal.show();
    }

    /**
     * The chosen row's tag is its list position.
     */
    private static void onBitrateChosen(Station station, Context context, TextView playerTitle, ListDialog alertDialogModal, View row) {
        int checkedItem = (int) row.getTag();
        String url = "";
        int sKey = -1;

        // Picks keyAt at that position and its URL, defaulting to an empty URL.
        for (int i = 0; i < station.streams.size(); i++) {
            if (checkedItem == i) {
                sKey = station.streams.keyAt(i);
                url = station.streams.get(sKey, "");
                break;
            }
        }

        // Choosing the stream already selected just closes the dialog; otherwise the key is
        // switched, playback restarts as playing, and the title shows the new bitrate.
        if (!station.getSelectedStream(context).equals(url)) {
            station.setSelectedKey(sKey);
            PlaybackController.updateState(context, station, context.getString(R.string.message_playing), false, 0);
            playerTitle.setText(context.getResources().getString(R.string.label_bit_rate_message, station.name, station.getBitrate(url)));
        }

        alertDialogModal.dismiss();
    }

    static void refreshPagersAt(int position) {
        updatePagers(position);
    }

    /**
     * Chooses pause or resume from PlaybackController.paused, and keeps the state and button icon
     * in step.
     */
    private static void onPlayPauseClick(Station station, Context context, View view) {
        if (!PlaybackController.paused) {
            //Pause playback
            PlaybackController.updateState(view.getContext(), station, view.getContext().getString(R.string.message_paused), true, 1);
            // Pausing also sets the track to an empty value.
            RadioNetService.updateTrack(context, "", false);
            updatePlayButton(view.getContext(), view.getContext().getString(R.string.message_paused));
        } else {
            //Resume playback
            PlaybackController.updateState(view.getContext(), station, view.getContext().getString(R.string.message_playing), false, 0);
            updatePlayButton(view.getContext(), view.getContext().getString(R.string.message_playing));
        }
    }

    /**
     * Package-level entry the buffer refresh uses to start metadata polling.
     */
    static void startTrackUpdates(Context context) {
        startTrackPolling(context);
    }

    /**
     * While recording, a tap ends the recording and resets the icon; otherwise it stops playback
     * and hides the bar.
     */
    private static void onMuteClick(ImageView muteRecorderButton, View view) {
        if (RadioNetService.recording) {
            //Click to stop recording
            RadioNetService.recording = false;
            ThemeHelper.setLogoIcon(view.getContext(), muteRecorderButton);
            ToastUtils.showMessage(view.getContext(), view.getContext().getString(R.string.message_recording_saved));
        } else {
            //Click to stop playback
            setPlayerVisible(false);
            // The playing message sets the Pause icon before the bar is stopped.
            updatePlayButton(view.getContext(), view.getContext().getString(R.string.message_playing));
            PlaybackController.stop(view.getContext());
        }
    }

    /**
     * A task is recorded only when a station is given; one made for a null station still runs but
     * is in neither list, so cancelItemTasks cannot reach it.
     */
    private static void loadGridItem(LayoutInflater inflater, Station station, GridLayout layout, boolean isFavorite,
            View.OnClickListener listener, View.OnClickListener secondaryListener) {
        ItemViewTask task = new ItemViewTask(inflater, station, layout, isFavorite, listener, secondaryListener);
        if (station != null) {
            if (isFavorite) {
                favoriteGridTasks.add(task);
            } else {
                gridTasks.add(task);
            }
        }
        // execute() uses AsyncTask's serial default executor, so items load one by one in call
        // order.
        task.execute();
    }

    private static void loadListItem(LayoutInflater inflater, Station station, ViewGroup group, boolean isFavorite,
            View.OnClickListener listener, View.OnClickListener secondaryListener) {
        // Unlike the grid path, every list task is recorded, whatever the station.
        ListItemTask task = new ListItemTask(inflater, station, group, isFavorite, listener, secondaryListener);
        if (isFavorite) {
            favoriteGroupTasks.add(task);
        } else {
            groupTasks.add(task);
        }
        task.execute();
    }

    /**
     * When isGrid is true the group must be a GridLayout, or the cast fails.
     */
    public static void loadItem(LayoutInflater inflater, Station station, ViewGroup group, boolean isFavorite,
            boolean isGrid, View.OnClickListener listener, View.OnClickListener secondaryListener) {
        if (isGrid) {
            loadGridItem(inflater, station, (GridLayout) group, isFavorite, listener, secondaryListener);
        } else {
            loadListItem(inflater, station, group, isFavorite, listener, secondaryListener);
        }
    }

    /**
     * Cancels and forgets only the non-favorite tasks.
     */
    public static void cancelItemTasks() {
        try {
            for (ListItemTask task : (ArrayList<ListItemTask>) groupTasks) {
                task.cancel(true);
            }
            for (ItemViewTask task : (ArrayList<ItemViewTask>) gridTasks) {
                task.cancel(true);
            }
            groupTasks.clear();
            gridTasks.clear();
        } catch (ConcurrentModificationException e) {
            logError(e);
        }
    }

    public static String formatTimestamp(long time) {
        // Local time in the default zone, without a zone suffix; a new formatter per call, since
        // SimpleDateFormat instances must not be shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(new Date(time));
    }

    public static StorageReference getStorageReference(Context context, String path) {
        // The path is taken from the root of the default storage bucket.
        return FirebaseStorage.getInstance().getReference().child(path);
    }

    /**
     * Fades out, swaps the bitmap, then fades in; an equal bitmap or a null view or image only
     * logs.
     */
    public static void animateImageChange(ImageView imageView, Bitmap newImage) {
        if (imageView != null && newImage != null) {
            // The current drawable must be a BitmapDrawable for this comparison.
            if (newImage.sameAs(((BitmapDrawable) imageView.getDrawable()).getBitmap())) {
                logInfo("ImageViewAnimatedChange", "the new_image is same");
                return;
            }
            Animation fadeOut = AnimationUtils.loadAnimation(imageView.getContext(), android.R.anim.fade_out);
            Animation fadeIn = AnimationUtils.loadAnimation(imageView.getContext(), android.R.anim.fade_in);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The bitmap is swapped at the end of the fade-out, while the view is faded
                    // out.
                    imageView.setImageBitmap(newImage);
                    fadeIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    imageView.startAnimation(fadeIn);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            imageView.startAnimation(fadeOut);
            return;
        }
        logInfo("ImageViewAnimatedChange", "the imageView or new_image is null");
    }

    public static boolean isRadio101Stream(String streamUrl) {
        // Needs ".101.ru" in the URL plus one of three stream paths; null gives false.
        return streamUrl != null && streamUrl.contains(".101.ru") && (streamUrl.contains("/stream/pro/aac/")
                || streamUrl.contains("/stream/trust/mp3/") || streamUrl.contains("/stream/personal/"));
    }

    public static boolean isTvMode(Context context) {
        // True only when the system UI mode type is television.
        return ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType()
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Uses physical dpi: 1080 x 1920 px at 400 dpi is 2.7 x 4.8 in, about 5.5 in, so false.
     */
    public static boolean isLargeScreen(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float heightInches = metrics.heightPixels / metrics.ydpi;
        float widthInches = metrics.widthPixels / metrics.xdpi;
        // Screen diagonal in inches
        return Math.sqrt(widthInches * widthInches + heightInches * heightInches) >= 6.5;
    }

    /**
     * Tests vertical overlap only: a container rect of 0 to 800 and a view from y 790 to 840
     * overlap, so true. Either argument null gives false.
     */
    public static boolean isVisibleInside(View view, View container) {
        boolean visible = false;
        if (view != null && container != null) {
            Rect rect = new Rect();
            container.getDrawingRect(rect);
            float top = view.getY();
            float bottom = view.getY() + view.getHeight();
            if (rect.top <= bottom && rect.bottom >= top) {
                visible = true;
            }
        }
        return visible;
    }

    /**
     * Stops playback and shows a long toast with the no-mobile message.
     */
    public static void showNoConnection(Context context) {
        PlaybackController.stop(context);
        ToastUtils.showToastResDuration(context, R.string.message_no_mobile, Toast.LENGTH_LONG);
    }
}
