/*
 * Static helpers for the station lists and the now-playing panel: unit and size conversions,
 * favorite toggling from list rows, background building of list lines and grid cells, play and
 * pause requests passed to PlaybackController, and network helpers that fetch logos, bitrates and
 * streams. Most UI work goes through shared AppHelper state: adLayout is the now-playing panel,
 * currentStation the playing station, and pagerFragments the list tabs that are refreshed after
 * favorite changes. Playback feedback runs on static Timers. StartBufferTrackReading polls buffer
 * progress every 200 ms and, once RadioNetService.updateBufferProgress returns true, hands over to
 * track detection every 5 s; StopWorkTimer ends both. The shared click listeners read the station
 * from a view tag, so the views they are attached to must carry a RadioStation there.
 */
package com.mellabex.radionet.classes;

import app.config.AppSettings;
import app.config.AppHelper;
import app.config.StationUtils;
import app.config.PlayerUi;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.UiModeManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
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

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;
import com.mellabex.radionet.R;
import com.mellabex.radionet.asynctasks.BuildRadioCellAsync;
import com.mellabex.radionet.asynctasks.BuildRadioLineAsync;
import com.mellabex.radionet.asynctasks.DetectTrackAsync;
import com.mellabex.radionet.asynctasks.SaveLogoAsync;
import com.mellabex.radionet.database.DBUtils;
import com.mellabex.radionet.enums.PlayAction;
import com.mellabex.radionet.forms.ActivityPlay;
import com.mellabex.radionet.forms.ChoiceForm;
import com.mellabex.radionet.forms.TabBaseList;
import com.mellabex.radionet.service.RadioNetService;
import com.mellabex.radionet.service.PlaybackController;
import com.mellabex.radionet.widget.RadioWidget;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.FileNotFoundException;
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
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UIUtils {

    /**
     * Buffer polling timer. StopWorkTimer cancels it and sets it to null, and
     * StartBufferTrackReading then makes a new one, because a cancelled Timer accepts no further
     * tasks.
     */
    private static Timer BufferReadingTimer = new Timer();
    /**
     * Track detection timer. StartTrackReading creates it only when track display is enabled, so
     * it can stay null after StopWorkTimer.
     */
    private static Timer TrackReadingTimer = new Timer();
    /**
     * Only AlarmTimer_Stop uses this timer here; it cancels it and purges its queue.
     */
    private static Timer AlarmTimer = new Timer();
    /**
     * Holds the latest DetectTrackAsync so the next track tick or StopWorkTimer can cancel it
     * before another one starts.
     */
    private static DetectTrackAsync DTAsync = null;
    /**
     * Build tasks are kept in four lists, split by line or cell and by favorites (names with F) or
     * general list. CancelRadioListBuilding cancels and clears only the two general lists.
     */
    public static ArrayList<BuildRadioLineAsync> BuildSiteLineFAsyncs = new ArrayList<>();
    public static ArrayList<BuildRadioLineAsync> BuildSiteLineAsyncs = new ArrayList<>();
    public static ArrayList<BuildRadioCellAsync> BuildCellAsyncs = new ArrayList<>();
    public static ArrayList<BuildRadioCellAsync> BuildCellFAsyncs = new ArrayList<>();
    public static void Write2ELog(String mTag, String mMessage) {
    }
    public static void Write2Log(String mTag, String mMessage) {
    }
    public static void Write2Toast(Context context, String message, String langText) {
    }
    public static void PrintStackTrace(Throwable ex) {
    }
    /**
     * Logs the throwable, renders its full stack trace into a string through a PrintWriter, and
     * sends it with the app version as an analytics event.
     */
    public static void SendAnalyticHandleUncaughtException(final Context context, final Throwable e) {
            PrintStackTrace(e);
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            String stacktrace = stringWriter.toString();
            AppHelper.sendEvent(context, "UNCAUGHT_EXCEPTION", GetPackageVersion(context),stacktrace);
        // Ends the process with status 1 after the event is handed off, so no caller code runs
        // after this method.
        System.exit(1);
    }
    /**
     * Converts dp to pixels with the display density, truncating the result; at density 2.0, 48 dp
     * gives 96 px, and at 1.5, 3 dp gives 4.5, cast down to 4.
     */
    public static int getDPI(Context context, int value) {
        // Converting the generic DP value to DPI value for different screen densities
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, r.getDisplayMetrics());
    }

    /**
     * Like getDPI, but the SP unit also applies the user's font scale, so the same value can give
     * more pixels when system text is enlarged.
     */
    public static int getSP(Context context, int value) {
        // Converting the generic SP value to SPI value for different screen densities
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, r.getDisplayMetrics());
    }

    /**
     * Returns a share of the screen width in pixels, with dps read as a percentage: 1080 px wide
     * and dps 5 gives 54.
     */
    public static float getFontSize(Context context, float dps) {
        return context.getResources().getDisplayMetrics().widthPixels*dps/100;
    }
    /**
     * True when at least one RadioWidget instance is placed on a home screen; a RuntimeException
     * from the widget manager is logged and treated as no widget.
     */
    public static boolean isWidgetActive(Context context) {
        boolean widgetActive = false;
        try {
            ComponentName comp = new ComponentName(context, RadioWidget.class);
            int[] widgetIds2 = AppWidgetManager.getInstance(context).getAppWidgetIds(comp);
            if (widgetIds2.length > 0) {
                widgetActive = true;
            }
        } catch (RuntimeException ex) {
            PrintStackTrace(ex);
        }
        return widgetActive;
    }
    /**
     * Shows a station logo, first from the local logo store by LogoID and, unless onlyCache is
     * set, by downloading it when it is not stored yet. TVStatusView is not read here.
     */
    public static void SetLogo(final ImageView imageView, final RadioStation station, boolean onlyCache, TextView TVStatusView) {
        if (imageView!=null && station !=null) {
            final Context context = imageView.getContext();
            // The network check comes before the store lookup, so without a connection the method
            // returns without touching the view, even for a stored logo.
            if (!AppHelper.isNetworkConnected(context)) return;
            DBUtils db = new DBUtils(context);
            Bitmap bitmap = db.getLogo(station.LogoID);
            if (bitmap!=null) {
                SetImageBitmap(imageView,bitmap);
            } else {
                // Not cached yet: download the logo from Firebase storage
                if (!onlyCache) {
                    // The storage reference only yields a URL; the bytes are fetched with OkHttp
                    // below.
                    // The download runs on a pool thread; the logo is shown on the main thread.
                    PlayerUi.getStorageReference(context, context.getString(R.string.text_storage_logo_null, station.LogoID)).getDownloadUrl().addOnSuccessListener(AsyncTask.THREAD_POOL_EXECUTOR, new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(final Uri downloadUrl) {
                            UIUtils.Write2Log("setLogoFromFirebase", "onSuccess: " + downloadUrl.toString());
                            // An empty download URL gives nothing to fetch, so the view keeps its
                            // current image.
                            if (downloadUrl.toString().isEmpty()) return;
                            InputStream is = null;
                            try {
                                OkHttpClient httpClient = new OkHttpClient();
                                Request request = new Request.Builder().url(downloadUrl.toString()).build();
                                Response response = httpClient.newCall(request).execute();
                                // A non-2xx response closes the body at once and throws
                                // FileNotFoundException, an IOException, so the catch below logs
                                // it and no logo is set.
                                if (!response.isSuccessful()) {
                                    response.body().close();
                                    throw new FileNotFoundException();
                                }
                                is = response.body().byteStream();
                                // decodeStream returns null for data it cannot decode;
                                // SetImageBitmap ignores a null bitmap, so the view keeps its
                                // placeholder then.
                                Bitmap logo = BitmapFactory.decodeStream(is);
                                // Hands the decoded logo to SaveLogoAsync under the same LogoID
                                // that getLogo looks up, so later calls can take the stored path.
                                new SaveLogoAsync(context, station.LogoID, logo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                // This listener runs on a pool thread, and views may only be
                                // changed on the main thread, so the update is posted to the
                                // view's queue.
                                imageView.post(() -> SetImageBitmap(imageView,logo));
                            } catch (IOException e) {
                                PrintStackTrace(e);
                            } finally {
                                // The stream is closed in finally, so the response body is
                                // released on both the success and the decode paths.
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (IOException er) {
                                        PrintStackTrace(er);
                                    }
                                }
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            UIUtils.Write2Log("setLogoFromFirebase", "onFailure: " + context.getString(R.string.SourceLinkFireBase, station.LogoID) + " - " + e.getMessage());
                        }
                    });
                }
            }
        }
    }
    /**
     * Stops any running animation on the view before swapping the image, so a fade from
     * ImageViewAnimatedChange cannot bring back the old bitmap. Null view or bitmap does nothing.
     */
    public static void SetImageBitmap(ImageView imageView,Bitmap value) {
        if (imageView!=null && value!=null) {
            imageView.clearAnimation();
            imageView.setImageBitmap(value);
            // Right after setImageBitmap the drawable is a BitmapDrawable, so this cast holds.
            if (!value.sameAs(((BitmapDrawable) imageView.getDrawable()).getBitmap())) {
                imageView.setImageBitmap(value);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            // A tag of true marks the view as holding a real logo; ShowNowPlaying resets the tag
            // to null before it requests a new logo.
            imageView.setTag(true);
        }
    }
    /**
     * Time of the last accepted play click, from the elapsed-realtime clock, which does not jump
     * with wall-clock changes. PlayClickListener reads and updates it.
     */
    private static long _lastClickTime=0;

    /**
     * Long-press on a station row adds it to favorites. The view tag must be the RadioStation. It
     * returns true, consuming the press, only for a station not yet selected; for a station
     * already selected it returns false and does nothing.
     */
    public static View.OnLongClickListener SetFavoriteLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View view) {
            final RadioStation station = (RadioStation) view.getTag();
            if (station!=null && !station.IsSelected) {
                // Caps favorites at 100 as counted in the database; at the cap only an alert is
                // shown and the station stays unselected.
                if (StationsList.DB_getFavoritesCount(view.getContext()) >= 100) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext());
                    alertDialog.setTitle(android.R.string.dialog_alert_title);
                    alertDialog.setMessage(view.getContext().getString(R.string.Message_FavoritesLimit, String.valueOf(100)));
                    alertDialog.setPositiveButton(android.R.string.ok, null);
                    alertDialog.setIcon(android.R.drawable.presence_offline);
                    alertDialog.create().show();
                } else {
                    // Only unselected stations reach this line, so the flip always sets IsSelected
                    // to true.
                    station.IsSelected = !station.IsSelected;
                    // The playback service is told about the change only when this station is the
                    // one now playing.
                    if (AppHelper.currentStation!=null) {
                        if (AppHelper.currentStation.stationId == station.ID) {
                            RadioNetService.onFavoriteChanged(view.getContext(), station.IsSelected);
                        }
                    }
                    StationsList.SetFavorite(view.getContext(), station, true);
                    AppHelper.sendEvent(view.getContext(), "FAVORITES", "ADD_FAVORITE", station.Name);
                    Toast.makeText(view.getContext(), view.getContext().getString(R.string.FavoriteAdded, station.Name), Toast.LENGTH_SHORT).show();
                    // Refreshes only the first list tab after an add.
                    RefreshListsOnFavoriteChange(0);
                }
                return true;
            } else {
                return false;
            }
        }
    };
    /**
     * Tap on a row's favorite icon. The icon's grandparent must be the row LinearLayout tagged
     * with the RadioStation, and the row's parent is the list container whose id tells the
     * favorites list from the general one.
     */
    public static View.OnClickListener SetFavoriteClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            final LinearLayout RadioLine = (LinearLayout) view.getParent().getParent();
            final RadioStation station = (RadioStation) RadioLine.getTag();
            final View ViewParent = (View) RadioLine.getParent();
            // Removal is allowed from either list, adding only outside the favorites list; an
            // unselected station shown in the favorites list ignores the tap.
            if (station.IsSelected || ViewParent.getId() != R.id.LLFavoritesList) {
                // The 100-entry cap is checked only when adding, never when removing.
                if (!station.IsSelected && StationsList.DB_getFavoritesCount(view.getContext()) >= 100) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext());
                    alertDialog.setTitle(android.R.string.dialog_alert_title);
                    alertDialog.setMessage(view.getContext().getString(R.string.Message_FavoritesLimit, String.valueOf(100)));
                    alertDialog.setPositiveButton(android.R.string.ok, null);
                    alertDialog.setIcon(android.R.drawable.presence_offline);
                    alertDialog.create().show();
                } else {
                    station.IsSelected = !station.IsSelected;
                    if (AppHelper.currentStation!=null) {
                        if (AppHelper.currentStation.stationId == station.ID) {
                            RadioNetService.onFavoriteChanged(view.getContext(), station.IsSelected);
                        }
                    }
                    final ImageView IVFavore = (ImageView) view;
                    if (station.IsSelected) {
                        StationsList.SetFavorite(view.getContext(), station, true);
                        AnimateUtils.AnimateFavoriteInLine_ImageToFavorite(IVFavore, station.IsSelected);
                        AppHelper.sendEvent(view.getContext(), "FAVORITES", "ADD_FAVORITE", station.Name);
                        Toast.makeText(view.getContext(), view.getContext().getString(R.string.FavoriteAdded, station.Name), Toast.LENGTH_SHORT).show();
                        RefreshListsOnFavoriteChange(0);
                    } else {
                        StationsList.SetFavorite(view.getContext(), station, false);
                        // On removal the icon first slides up by its own height, and the list
                        // update waits for that animation to end.
                        view.animate().translationY(-view.getHeight()).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // In the favorites list the whole row is removed. Elsewhere only
                                // the icon is reset, because the row stays in the general list.
                                if (ViewParent.getId() == R.id.LLFavoritesList) {
                                    RefreshListsOnFavoriteChange(1);
                                    final LinearLayout LLParent = (LinearLayout) RadioLine.getParent();
                                    // The row is disabled so it takes no more taps while it slides
                                    // out to the right and fades.
                                    RadioLine.setEnabled(false);
                                    RadioLine.animate()
                                            .translationX(RadioLine.getWidth())
                                            .alpha(0)
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    super.onAnimationEnd(animation);
                                                    // Removing a row shifts the rows below it, so
                                                    // alternating backgrounds are applied again to the
                                                    // visible rows, skipping the empty-list label.
                                                    LLParent.removeView(RadioLine);
                                                    RadioLine.destroyDrawingCache();
                                                    // Striping starts with style 2: visible rows A, B, C
                                                    // get styles 2, 1, 2, and hidden rows do not advance
                                                    // the alternation.
                                                    boolean odd = false;
                                                    for (int i = 0; i < LLParent.getChildCount(); i++) {
                                                        if (LLParent.getChildAt(i).getId() != R.id.TVFavoritesEmpty) {
                                                            if (LLParent.getChildAt(i).getVisibility() == View.VISIBLE) {
                                                                if (odd) {
                                                                    LLParent.getChildAt(i).setBackgroundResource(UIColors.getSelectorColorByStyle(view.getContext(), 1));
                                                                } else {
                                                                    LLParent.getChildAt(i).setBackgroundResource(UIColors.getSelectorColorByStyle(view.getContext(), 2));
                                                                }
                                                                odd = !odd;
                                                            }
                                                        }
                                                    }
                                                    // The empty label is shown again once the database
                                                    // reports zero favorites.
                                                    if (StationsList.DB_getFavoritesCount(view.getContext()) == 0) {
                                                        LLParent.findViewById(R.id.TVFavoritesEmpty).setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            });
                                } else {
                                    RefreshListsOnFavoriteChange(0);

                                    // A ViewPropertyAnimator keeps its listener for later
                                    // animate() calls on the same view, so it is cleared here,
                                    // before the icon is reset.
                                    view.animate().setListener(null);
                                    IVFavore.setImageResource(android.R.drawable.ic_menu_add);
                                    IVFavore.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    // Moves the icon back from the raised position the slide-up
                                    // left it in, now showing the add image.
                                    IVFavore.setY(0);
                                }
                            }
                        });
                        // The removal event is sent right away, before either animation ends.
                        AppHelper.sendEvent(view.getContext(), "FAVORITES", "REMOVE_FAVORITE", station.Name);
                    }
                }
            }
        }
    };
    /**
     * Sender -1 refreshes both list tabs, and 0 or 1 refreshes that tab only. Any other value does
     * nothing. Needs at least two entries in AppHelper.pagerFragments.
     */
    private static void RefreshListsOnFavoriteChange(int Sender) {
        if (AppHelper.pagerFragments.size()>1) {
            if (Sender==-1) {
                ((TabBaseList) AppHelper.pagerFragments.get(0)).RefreshListOnFavoriteChange();
                ((TabBaseList) AppHelper.pagerFragments.get(1)).RefreshListOnFavoriteChange();
            } else {
                if (Sender==0 ||Sender==1)
                    ((TabBaseList) AppHelper.pagerFragments.get(Sender)).RefreshListOnFavoriteChange();
            }
        }
    }
    /**
     * Pushes a favorite flag to the first two tabs, and only when exactly three pager fragments
     * exist; null tabs are skipped. Each non-null tab must be a TabBaseList.
     */
    public static void SetFavorite(int RadioId, boolean Favorite) {
        if (AppHelper.pagerFragments.size()==3) {
            for (int i=0;i<2;i++) {
                if (AppHelper.pagerFragments.get(i) != null)
                    ((TabBaseList) AppHelper.pagerFragments.get(i)).SetFavorite(RadioId, Favorite);
            }
        }
    }
    /**
     * Refreshes only tab 0, the same as the refresh after adding a favorite.
     */
    public static void RefreshTabFavorites() {
        RefreshListsOnFavoriteChange(0);
    }

    private static void BuildRadioCell(LayoutInflater inflater, RadioStation station, GridLayout layout, View.OnClickListener clickListener, View.OnClickListener favoriteClickListener) {
        BuildRadioCell(inflater, station, layout, false, clickListener, favoriteClickListener);
    }
    /**
     * Starts a cell build task for one station. A task with a null station still runs but is not
     * tracked, so CancelRadioListBuilding cannot reach it.
     */
    private static void BuildRadioCell(LayoutInflater inflater, RadioStation station, GridLayout layout, boolean favorites, View.OnClickListener clickListener, View.OnClickListener favoriteClickListener) {
        BuildRadioCellAsync buildAsync = new BuildRadioCellAsync(inflater, station, layout, favorites, clickListener, favoriteClickListener);
        if (station != null) {
            if (favorites)
                BuildCellFAsyncs.add(buildAsync);
            else
                BuildCellAsyncs.add(buildAsync);
        }
        // AsyncTask.execute uses the serial executor, so queued cell and line builds run one after
        // another in the order they were requested.
        buildAsync.execute();
    }
    /**
     * Unlike BuildRadioCell, every line task is tracked, whether or not the station is null.
     */
    private static void BuildRadioLine(LayoutInflater inflater, RadioStation station, ViewGroup group, boolean favorites, View.OnClickListener clickListener, View.OnClickListener favoriteClickListener) {
        BuildRadioLineAsync buildAsync = new BuildRadioLineAsync(inflater, station, group, favorites, clickListener, favoriteClickListener);
        if (favorites)
            BuildSiteLineFAsyncs.add(buildAsync);
        else
            BuildSiteLineAsyncs.add(buildAsync);
        buildAsync.execute();
    }
    /**
     * With asGrid the group must be a GridLayout, or the cast throws ClassCastException.
     */
    public static void BuildRadioList(LayoutInflater inflater, RadioStation station, ViewGroup group, boolean favorites, boolean asGrid, View.OnClickListener clickListener, View.OnClickListener favoriteClickListener) {
        if (asGrid)
            BuildRadioCell(inflater, station, (GridLayout) group, favorites, clickListener, favoriteClickListener);
        else
            BuildRadioLine(inflater, station, group, favorites, clickListener, favoriteClickListener);
    }
    /**
     * Cancels, with interruption, every tracked general-list build and empties those lists.
     * Favorites-list builds keep running and stay listed.
     */
    public static void CancelRadioListBuilding() {
        try {
            for (BuildRadioLineAsync buildAsync : BuildSiteLineAsyncs) {
                buildAsync.cancel(true);
            }
            for (BuildRadioCellAsync buildAsync : BuildCellAsyncs) {
                buildAsync.cancel(true);
            }
            BuildSiteLineAsyncs.clear();
            BuildCellAsyncs.clear();
        } catch (ConcurrentModificationException ex) {
            PrintStackTrace(ex);
        }
    }

    /**
     * Play or stop from a station view whose tag is the RadioStation. A tap on the station and
     * stream already playing stops it; any other tap starts that station.
     */
    public static View.OnClickListener PlayClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            try {
                // mis-clicking prevention, using threshold of 500 ms
                if (SystemClock.elapsedRealtime() - _lastClickTime < 500){
                    return;
                }
                else{
                    _lastClickTime = SystemClock.elapsedRealtime();
                }
                if (AppHelper.isNetworkConnected(v.getContext())) {
                    // When AppHelper.isWifiOrEthernet is false a warning dialog is shown and
                    // playback is not started.
                    if (AppHelper.isWifiOrEthernet(v.getContext())) {
                        RadioStation station = (RadioStation) v.getTag();
                        if (AppHelper.currentStation != null) {
                            // The current stream must match the stream this station would play
                            // now, so the same station with another selected bitrate counts as a
                            // new start.
                            if (AppHelper.currentStation.stationId == station.ID && AppHelper.currentStation.getSelectedStream(v.getContext()).equals(station.getUrlPlay(v.getContext()))) {
                                // When not paused the tap stops playback. SetRadioLineState with
                                // Playing only sets the panel button icon, since the panel is
                                // hidden just before.
                                if (! PlaybackController.paused) {
                                    ShowNowPlaying(false);
                                    SetRadioLineState(v.getContext(), v.getContext().getString(R.string.RadioStationState_Playing));
                                    PlaybackController.stop(v.getContext());
                                    // A null station removes every highlight. State is read only
                                    // for a matching station, so the null state is never used
                                    // here.
                                    SetActive(null, null);
                                } else {
                                    PlayAction(v.getContext(), PlayAction.PlayNew, station);
                                }
                            } else {
                                PlayAction(v.getContext(), PlayAction.PlayNew, station);
                            }
                        } else {
                            PlayAction(v.getContext(), PlayAction.PlayNew, station);
                        }
                    } else {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());
                        alertDialog.setTitle(android.R.string.dialog_alert_title);
                        alertDialog.setMessage(R.string.Warning_Play_WifiOnly);
                        alertDialog.setPositiveButton(android.R.string.ok, null);
                        alertDialog.setIcon(android.R.drawable.presence_offline);
                        alertDialog.create().show();
                    }
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());
                    alertDialog.setTitle(android.R.string.dialog_alert_title);
                    alertDialog.setMessage(R.string.Warning_NotConnection);
                    alertDialog.setPositiveButton(android.R.string.ok, null);
                    alertDialog.setIcon(android.R.drawable.presence_offline);
                    alertDialog.create().show();
                }
            } catch (IllegalArgumentException | SecurityException | IllegalStateException ex) {
                PrintStackTrace(ex);
            }
        }
    };
    /**
     * Turns a PlayAction into a PlaybackController state update plus matching panel state. A null
     * site, or any action besides PlayNew and Pause, does nothing after the network check.
     */
    public static void PlayAction(final Context context, PlayAction PlayerAction, RadioStation site) {
        // Holding the class lock keeps two play requests from interleaving their state updates.
        synchronized (UIUtils.class ) {
            // When AppHelper.isWifiOrEthernet is false, only BeginPlay and PlayNew stop the
            // service and warn. Pause still goes through.
            if (!AppHelper.isWifiOrEthernet(context) && (PlayerAction == PlayAction.BeginPlay || PlayerAction == PlayAction.PlayNew)) {
                NotPlayingWifiOnly(context);
                return;
            }
            if (site != null) {
                switch (PlayerAction) {
                    case PlayNew:
                        // PlayNew reloads the station from StationUtils by ID and marks it Loading
                        // with flag false and value 0; SetRadioLineState then fills and shows the
                        // panel.
                        PlaybackController.updateState(context, StationUtils.getStation(context, site.ID), context.getString(R.string.RadioStationState_Loading), false, 0);
                        SetRadioLineState(context, context.getString(R.string.RadioStationState_Loading));
                        break;
                    default:
                        switch (PlayerAction) {
                            // Pause passes flag true and value 1, the same pair the panel's pause
                            // button uses.
                            case Pause:
                                PlaybackController.updateState(context, StationUtils.getStation(context, site.ID), context.getString(R.string.RadioStationState_Pause), true, 1);
                                SetRadioLineState(context, context.getString(R.string.RadioStationState_Pause));
                                break;
                        }
                        break;
                }
            }

        }
    }
    /**
     * Keeps a comma-separated recent list with RadioId at the front and any older copy of it
     * removed: stored 7,3,9 with id 3 becomes 3,7,9.
     */
    public static void SaveAsLastListened(Context context, int RadioId) {
        String[] lastListened = AppSettings.getLastListened(context).split(",");
        String id = String.valueOf(RadioId);
        String result = id;
        int count = 0;
        // The new station goes first, followed by up to 49 earlier entries
        for (String item : lastListened) {
            // count goes up for every stored item, including a dropped copy of the id, so at most
            // 49 older entries are looked at and the list holds no more than 50.
            if (count < 49) {
                if (!item.equals(id))
                    result = result + "," + item;
                count++;
            }
        }
        AppSettings.setLastListened(context, result);
    }
    /**
     * Highlights the station in one list container and clears every other entry. Rows with an
     * active marker get the style-4 color and state text, direct cells get a selected border, and
     * grid children are handled cell by cell.
     */
    public static void SetActive(ViewGroup list, RadioStation station, String state) {
        if (list != null) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (child.getId() != R.id.TVFavoritesEmpty) {
                    // Only list rows have the active-marker view; its absence sends the child to
                    // the cell branches below.
                    View activeView = child.findViewById(R.id.TVListItemActive);
                    if (activeView != null) {
                        TextView stateView = (TextView) child.findViewById(R.id.TVListItemState);
                        RadioStation lineStation = (RadioStation) ((LinearLayout) child).getTag();
                        if (station != null && station.ID == lineStation.ID) {
                            activeView.setBackgroundColor(UIColors.getColorByStyle(list.getContext(), 4));
                            activeView.setVisibility(View.VISIBLE);
                            if (stateView != null) {
                                // An empty state is replaced by Playing or Pause, depending on
                                // whether RadioNetService reports the player active. state must
                                // not be null when the station matches.
                                if (state.equals("")) {
                                    if (RadioNetService.isPlayerActive())
                                        state = list.getContext().getString(R.string.RadioStationState_Playing);
                                    else
                                        state = list.getContext().getString(R.string.RadioStationState_Pause);
                                }
                                stateView.setText(state);
                            }
                        } else {
                            activeView.setVisibility(View.GONE);
                            if (stateView != null)
                                stateView.setText("");
                        }
                    } else if (child.getId() != R.id.GLFList && child.getId() != R.id.GLList) {
                        // A child that is not a row and not one of the two grids is treated as a
                        // single cell, and only when its tag is a RadioStation.
                        if (child.getTag() instanceof RadioStation) {
                            RadioStation cellStation = (RadioStation) child.getTag();
                            if (cellStation != null) {
                                if (station != null && station.ID == cellStation.ID)
                                    child.setBackgroundResource(R.drawable.border_image_selected);
                                else
                                    child.setBackgroundResource(R.drawable.border_image);
                            }
                        }
                    } else {
                        // Grid children must all carry RadioStation tags, or the cast throws.
                        GridLayout grid = (GridLayout) child;
                        for (int j = 0; j < grid.getChildCount(); j++) {
                            View cell = grid.getChildAt(j);
                            RadioStation cellStation = (RadioStation) cell.getTag();
                            if (cellStation != null) {
                                if (station != null && station.ID == cellStation.ID)
                                    cell.setBackgroundResource(R.drawable.border_image_selected);
                                else
                                    cell.setBackgroundResource(R.drawable.border_image);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Applies SetActive to the favorites and general lists, found through the parent of
     * AppHelper.adLayout; nothing happens while the panel is not set.
     */
    public static void SetActive(RadioStation station, String state) {
        if (AppHelper.adLayout != null) {
            ViewGroup favoritesList = (ViewGroup) ((View) AppHelper.adLayout.getParent()).findViewById(R.id.LLFavoritesList);
            ViewGroup generalList = (ViewGroup) ((View) AppHelper.adLayout.getParent()).findViewById(R.id.LLGeneralList);
            SetActive(favoritesList, station, state);
            SetActive(generalList, station, state);
        }
    }
    /**
     * Reacts to a state name, compared without case against the string resources. Playing shows a
     * Pause button, Pause shows a Play button, Loading fills the panel, and Error hides it and
     * stops playback; other names do nothing.
     */
    public static void SetRadioLineState(Context context, String RadioStationState) {
        if (context!=null) {
            if (RadioStationState.equalsIgnoreCase(context.getString(R.string.RadioStationState_Playing))) {
                if (AppHelper.adLayout != null) {
                    ((ImageView) AppHelper.adLayout.findViewById(R.id.IVPlayItemVolume)).setImageResource(UIColors.getMediaBasicButtonResourceId(context,UIColors.MediaButtonKindEnum.Pause));
                }
            } else {
                if (RadioStationState.equalsIgnoreCase(context.getString(R.string.RadioStationState_Pause))) {
                    if (AppHelper.adLayout != null) {
                        ((ImageView) AppHelper.adLayout.findViewById(R.id.IVPlayItemVolume)).setImageResource(UIColors.getMediaBasicButtonResourceId(context,UIColors.MediaButtonKindEnum.Play));
                    }
                } else {
                    if (RadioStationState.equalsIgnoreCase(context.getString(R.string.RadioStationState_Loading))) {
                        if (AppHelper.adLayout != null) {
                            // The Loading case needs AppHelper.currentStation set, since its
                            // stationId picks the station shown in the panel.
                            ShowNowPlaying(context, StationsList.DB_getRadioStationByID(context, AppHelper.currentStation.stationId));
                        }
                    } else {
                        if (RadioStationState.equalsIgnoreCase(context.getString(R.string.RadioStationState_Error))) {
                            // Error hides the panel even when adLayout is null, because
                            // ShowNowPlaying(boolean) checks for that itself.
                            ShowNowPlaying(false);
                            PlaybackController.stop(context);
                        }
                    }
                }
            }
        }
    }
    /**
     * Plain alert with one OK button that only dismisses it.
     */
    public static void ShowMessage(Context context, String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(android.R.string.ok, null);
        alertDialog.create().show();
    }
    /**
     * Fills and shows the now-playing panel for STT. AppHelper.adLayout must be set, since
     * it is used without a null check.
     */
    public static void ShowNowPlaying(final Context context, final RadioStation STT) {
        if (STT==null) return;
        ImageView logoView = (ImageView) AppHelper.adLayout.findViewById(R.id.IVPlayItemLogo);
        logoView.setImageResource(R.drawable.ic_logo);
        final TextView TVName = (TextView) AppHelper.adLayout.findViewById(R.id.TVPlayItemName);
        // A station with more than one link shows its name with the bitrate of the stream it would
        // play now.
        if (STT.Links .size()>1){
            TVName.setText(context.getResources().getString(R.string.Text_TwoPart, STT.Name,STT.getUrlRate(STT.getUrlPlay(context))));
        } else {
            TVName.setText(STT.Name);
        }
        AppHelper.adLayout.setBackgroundColor(UIColors.getColorByStyle(context,3));
        // Clearing the tag removes the loaded marker that SetImageBitmap sets, so the logo request
        // that follows starts from the placeholder.
        logoView.setTag(null);
        STT.setLogo(logoView,false);
        AppHelper.adLayout.findViewById(R.id.TVPlayTopUP).setBackgroundColor(UIColors.getColorByStyle(context,2));
        final ImageView IVBitRate = (ImageView) AppHelper.adLayout.findViewById(R.id.IVPlayItemBitRate);
        if (IVBitRate!=null) {
            // The bitrate chooser is offered only when the station has several links; otherwise
            // the icon is hidden.
            if (STT.Links.size()>1) {
                IVBitRate.setVisibility(View.VISIBLE);
                UIColors.setNoteImageResource(context, IVBitRate);
                IVBitRate.setOnClickListener((View v) -> {
                    final ChoiceForm choiceform = new ChoiceForm(v.getContext(), UIColors.getNoteImageResourceID(context), v.getContext().getString(R.string.SelectionBitrate),
                            2, null, ChoiceForm.ChoiceFormTypeControlEnum.TextView,
                            false, 120);
                    choiceform.SetClickListener((View CV) -> {
                        int NewLink = -1;
                        String NewLinkText = "";
                        String CurLinkText = "";
                        // The chosen index is mapped to a key of Links by position: with links 64
                        // and 128, index 1 gives key 128 and that key's URL.
                        int link = (Integer) CV.getTag();
                        for (int i = 0; i < STT.Links.size(); i++) {
                            if (link==i) {
                                NewLink = STT.Links.keyAt(i);
                                NewLinkText = STT.Links.get(NewLink,"");
                                break;
                            }
                        }
                        CurLinkText = STT.getUrlPlay(context);
                        // Playback is restarted only when the chosen URL differs from the current
                        // one, so picking the current bitrate just closes the chooser.
                        if (! CurLinkText.equals(NewLinkText)) {
                            STT.setRateSelected(NewLink);
                            PlaybackController.updateState(context, StationUtils.getStation(context, STT.ID), context.getString(R.string.RadioStationState_Playing), false, 0);
                            String RateText = STT.getUrlRate(NewLinkText);
                            TVName.setText(context.getResources().getString(R.string.Text_TwoPart,STT.Name,RateText));
                        }
                        choiceform.CloseForm();
                    });
                    // Labels follow the key order of Links, so the indexes line up with the lookup
                    // above: 64 kbps, 128 kbps.
                    String[] CItems = new String[STT.Links.size()];
                    for (int i=0;i<STT.Links.size();i++) {
                        CItems[i]=String.valueOf(STT.Links.keyAt(i)) + " kbps";
                    }
                    choiceform.SetChoiseItems(CItems, STT.getRateSelected(context));
                    choiceform.ShowForm();
                });
            } else {
                IVBitRate.setVisibility(View.GONE);
            }
        }
        final ImageView IVVolume = (ImageView) AppHelper.adLayout.findViewById(R.id.IVPlayItemVolume);
        IVVolume.setImageResource(UIColors.getMediaBasicButtonResourceId(context,UIColors.MediaButtonKindEnum.Pause));
        // Toggles on PlaybackController.paused. Pausing also clears the shown track text; resuming
        // sends the Playing state with flag false and value 0.
        IVVolume.setOnClickListener((View v) -> {
            if (! PlaybackController.paused) {
                PlaybackController.updateState(v.getContext(), StationUtils.getStation(v.getContext(), STT.ID), v.getContext().getString(R.string.RadioStationState_Pause), true, 1);
                RadioNetService.updateTrack(context, "",false);
                SetRadioLineState(v.getContext(), v.getContext().getString(R.string.RadioStationState_Pause));
            } else {
                PlaybackController.updateState(v.getContext(), StationUtils.getStation(v.getContext(), STT.ID), v.getContext().getString(R.string.RadioStationState_Playing), false, 0);
                SetRadioLineState(v.getContext(), v.getContext().getString(R.string.RadioStationState_Playing));
            }
        });
        ImageView recordView = (ImageView) AppHelper.adLayout.findViewById(R.id.IVPlayItemClose);
        UIColors.setCloseImageResource(context,recordView);
        // While recording, the button only stops recording and keeps playback running; otherwise
        // it hides the panel and stops playback.
        recordView.setOnClickListener((View v) -> {
            if (RadioNetService.recording) {
                RadioNetService.recording=false;
                UIColors.setCloseImageResource(v.getContext(), recordView);
                Toast.makeText(v.getContext(), v.getContext().getString(R.string.RecordStop), Toast.LENGTH_LONG).show();
            } else {
                ShowNowPlaying(false);
                SetRadioLineState(v.getContext(), v.getContext().getString(R.string.RadioStationState_Playing));
                PlaybackController.stop(v.getContext());
            }
        });

        SeekBar SBBSoundVolume = (SeekBar) AppHelper.adLayout.findViewById(R.id.SBFormPlayVolume);
        // The volume bar is set up again each time the panel is filled, so it shows the current
        // music volume.
        initSeekBarVolume(SBBSoundVolume);

        AppHelper.adLayout.findViewById(R.id.IVPlayItemClose).setVisibility(View.VISIBLE);
        // Tapping the logo opens ActivityPlay.
        AppHelper.adLayout.findViewById(R.id.IVPlayItemLogo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent notificationIntent = new Intent(v.getContext(), ActivityPlay.class);
                    v.getContext().startActivity(notificationIntent);
                }
        });
        ShowNowPlaying(true);
        // The panel's tag keeps the station it now shows.
        AppHelper.adLayout.setTag(STT);
    }
    /**
     * Shows or hides the panel; a null adLayout is ignored.
     */
    public static void ShowNowPlaying(boolean Visibly) {
        if (AppHelper.adLayout!=null) {
            if (Visibly)
                AppHelper.adLayout.setVisibility(View.VISIBLE);
            else
                AppHelper.adLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Starts buffer polling after stopping any running polling or track detection, so only one
     * timer is ever active.
     */
    public static void StartBufferTrackReading(final Context context) {
        StopWorkTimer(context);
        BufferReadingTimer= new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the progress update is posted to
                // the main looper, where views may be changed.
                Handler refresh = new Handler(context.getMainLooper());
                refresh.post(new Runnable() {
                    public void run() {
                        // When updateBufferProgress returns true, StartTrackReading takes over,
                        // and its StopWorkTimer call cancels this buffer timer.
                        if (RadioNetService.updateBufferProgress(context))
                            UIUtils.StartTrackReading(context);
                    }
                });
            }
        };
        BufferReadingTimer.schedule(task, 0, 200);
    }
    /**
     * Clears the track text, then, if the track setting is on, starts a detection every 5 s; with
     * the setting off no timer is created.
     */
    private static void StartTrackReading(final Context context) {
        StopWorkTimer(context);
        RadioNetService.updateTrack(context, "",false);
        if (AppSettings.isTrack(context)) {
            TrackReadingTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        // The previous detection is cancelled first, so a slow one never overlaps
                        // the next.
                        if (DTAsync!=null) DTAsync.cancel(true);
                        DTAsync = new DetectTrackAsync(context);
                        DTAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (IllegalStateException | InternalError | RejectedExecutionException er) {
                        PrintStackTrace(er);
                    }

                }
            };
            TrackReadingTimer.schedule(task, 0, 5000);
        }
    }
    /**
     * Cancels the running detection and both timers; purge drops cancelled tasks from the queue.
     * The nulled fields make the start methods create new timers.
     */
    public static void StopWorkTimer(Context context) {
        if (DTAsync!=null) {
            DTAsync.cancel(true);
        }
        if (BufferReadingTimer != null) {
            BufferReadingTimer.cancel();
            BufferReadingTimer.purge();
            BufferReadingTimer = null;
        }
        if (TrackReadingTimer != null) {
            TrackReadingTimer.cancel();
            TrackReadingTimer.purge();
            TrackReadingTimer = null;
        }
    }

   /**
    * Stops playback and shows a long toast with the network warning.
    */
   public static void NotPlayingWifiOnly(Context context) {
       PlaybackController.stop(context);
       Toast.makeText(context, R.string.Warning_Play_WifiOnly, Toast.LENGTH_LONG).show();
   }

    /**
     * Estimates the diagonal in inches from pixels and dpi: 1080 by 1920 px at 440 dpi gives about
     * 2.45 and 4.36 in, a 5.0 in diagonal, so the result is false.
     */
    public static boolean IsTablet(Activity activity) {
        // Compute screen size
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float screenWidth  = dm.widthPixels / dm.xdpi;
        float screenHeight = dm.heightPixels / dm.ydpi;
        double size = Math.sqrt(screenWidth * screenWidth +
                screenHeight * screenHeight);
        // Tablet devices should have a screen size of at least 6.5 inches
        return size >= 6.5;
    }
    /**
     * Uses the configured size bucket instead of measuring, so large and xlarge screens count as
     * tablets.
     */
    public static boolean IsTablet2(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    /**
     * True only when the URL has the host fragment tested below and one of the three stream paths;
     * null gives false.
     */
    public static boolean Is101Stream(String stationUrl) {
        boolean result = false;
        if (stationUrl!=null) {
            if (stationUrl.contains(".101.ru")) {
                if (stationUrl.contains("/stream/pro/aac/") || stationUrl.contains("/stream/trust/mp3/") || stationUrl.contains("/stream/personal/"))
                    result = true;
            }
        }
        return result;
    }
    /**
     * True only when the UI mode manager reports television mode.
     */
    public static boolean IsAndroidTV(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    }
    /**
     * Formats in the default locale and time zone, so the same milliseconds give different text on
     * devices set to other zones.
     */
    public static String ConvertMSToString(long milliSeconds){
        // milliseconds to "yyyy-MM-dd'T'HH:mm:ss" format (using Date class)
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        Date res = new Date(milliSeconds);
            return sdf.format(res);
    }
    /**
     * Cross-fades to a new bitmap: fade out, swap the image when that ends, then fade in. Null
     * input, or a bitmap equal to the current one, only writes a log.
     */
    public static void ImageViewAnimatedChange(ImageView imageView, Bitmap new_image) {
        if (imageView==null || new_image==null)
        {
            UIUtils.Write2Log("ImageViewAnimatedChange", "the imageView or new_image is null");
            return;
        } ;
        // The view must already hold a BitmapDrawable for this comparison.
        if ((new_image).sameAs(((BitmapDrawable) imageView.getDrawable()).getBitmap())) {
            UIUtils.Write2Log("ImageViewAnimatedChange", "the new_image is same");
            return;
        }

        final Animation out = AnimationUtils.loadAnimation(imageView.getContext(), android.R.anim.fade_out);
        final Animation in = AnimationUtils.loadAnimation(imageView.getContext(), android.R.anim.fade_in);

        out.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The swap happens only after the fade-out ends, so the old image is never visible
                // in the fade-in.
                imageView.setImageBitmap(new_image);

                in.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                });

                imageView.startAnimation(in);
            }
        });

        imageView.startAnimation(out);
    }
    /**
     * %tT formats milliseconds as clock time in the default zone, so the raw offset is subtracted
     * first to get elapsed time: 125000 ms gives 00:02:05, then 02:05.
     */
    public static String getPlayerPositionTime(long duration) {
        String time = String.format(Locale.getDefault(), "%tT", duration - TimeZone.getDefault().getRawOffset());
        // Drop a zero hour part
        return time.startsWith("00:") ? time.replaceFirst("00:", "") : time;
    }
    /**
     * True when the view's vertical span meets the parent's visible rect, which includes scroll
     * offsets; touching edges count. Bounds 500 to 1500 and a view at y 1400, 200 tall, give true.
     */
    public static boolean IsViewVisibleInParent(View view, View parrent) {
        if (view==null || parrent==null) return false;
        boolean result = false;
        Rect scrollBounds = new Rect();
        parrent.getDrawingRect(scrollBounds);

        float top = view.getY();
        float bottom = top + view.getHeight();

        if (scrollBounds.top <= bottom && scrollBounds.bottom >= top) {
            result = true;
        }
        return result;
    }
    /**
     * Returns the versionName, or an empty string when the package cannot be found.
     */
    public static String GetPackageVersion(Context context) {
        try {
            PackageInfo versionInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return versionInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            PrintStackTrace(e);
            return "";
        }
    }
    /**
     * Shared pool, created lazily by getExecutor.
     */
    private static ThreadPoolExecutor PoolExecutor;
    private static final int CORE_POOL_SIZE = 5;
    /**
     * ThreadPoolExecutor adds threads beyond the 5 core ones only after the 1000-slot queue is
     * full; it then grows to 2000 threads, and anything more is rejected with
     * RejectedExecutionException.
     */
    private static final int MAXIMUM_POOL_SIZE = 2000;
    public static BlockingQueue<Runnable> LogosWorkQueue = new LinkedBlockingQueue<Runnable>(1000);
    static ThreadPoolExecutor getExecutor() {
        if (PoolExecutor == null) {
            if (LogosWorkQueue ==null)
                LogosWorkQueue = new LinkedBlockingQueue<Runnable>(1000);

            // A keep-alive of 0 ms means threads above the core count end as soon as they run out
            // of work.
            PoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 0L, TimeUnit.MILLISECONDS, LogosWorkQueue);
        }
        return PoolExecutor;
    }
    /**
     * On Lollipop and later, colors the status bar from a style, using the two-argument style call
     * when an image is shown; earlier versions keep the system bar.
     */
    public static void SetActualStatusBarColor(Window window, boolean withImage) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Before setting the flag, first you need to add the FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // setStatusBarColor only takes effect when translucency is cleared and the window
            // draws its own system bar background.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (withImage)
                window.setStatusBarColor(UIColors.getColorByStyle(window.getContext(), 5, 4));
            else
                window.setStatusBarColor(UIColors.getColorByStyle(window.getContext(), 4));
        }
    }
    /**
     * The one running panel color animator, kept so it can be ended before a new one starts.
     */
    private static ValueAnimator NowPlayingAnimation;
    /**
     * Pulses the panel background between color styles 1 and 4 while the panel is visible;
     * adLayout must be set, since its visibility is read without a null check.
     */
    private static void SetActualAnimatorColor(final Context context) {
        if (AppHelper.adLayout.getVisibility()==View.VISIBLE) {
            int colorFrom = UIColors.getColorByStyle(context, 1);
            int colorTo = UIColors.getColorByStyle(context, 4);
            final TextView recordView = (TextView) AppHelper.adLayout.findViewById(R.id.TVPlayAlarmTime);
            final ImageView IVClose = (ImageView) AppHelper.adLayout.findViewById(R.id.IVPlayItemClose);
            final Calendar calendar=Calendar.getInstance();
            final int[] imageArray = new int[]{R.drawable.ic_record_off, R.drawable.ic_record_on};
            NowPlayingAnimation_Stop();
            NowPlayingAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            NowPlayingAnimation.setDuration(2000); // milliseconds

            // Endless reverse repeat: 2 s from one color to the other and 2 s back, a 4 s cycle.
            NowPlayingAnimation.setRepeatCount(ValueAnimator.INFINITE);
            NowPlayingAnimation.setRepeatMode(ValueAnimator.REVERSE);

            NowPlayingAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                       @Override
                       public void onAnimationUpdate(ValueAnimator animator) {
                           if (AppHelper.adLayout!=null) {
                               AppHelper.adLayout.setBackgroundResource(android.R.color.transparent);
                               int animatedValue = (int) animator.getAnimatedValue();

                               AppHelper.adLayout.setBackgroundColor(animatedValue);
                               // While recording, the record icon switches on even and odd
                               // wall-clock seconds, so it blinks once per second however often
                               // frames arrive.
                               if (RadioNetService.recording) {
                                   // Blink the record icon once per second
                                   if ((new Date().getTime() / 1000) % 2 == 0)
                                       IVClose.setImageResource(imageArray[0]);
                                   else
                                       IVClose.setImageResource(imageArray[1]);
                               } else {
                                   UIColors.setCloseImageResource(context, IVClose);
                               }
                           }
                       }
                   });
            NowPlayingAnimation.start();
        }
    }
    /**
     * Ends the running animator, if any; a new one is created on the next start.
     */
    public static void NowPlayingAnimation_Stop() {
        if (NowPlayingAnimation!=null) {
            NowPlayingAnimation.end();
        }
    }
    /**
     * Asks for an in-app review only when AppHelper.isUpdateRequired returns true. The request and
     * the flow launch run one after the other through completion listeners.
     */
    public static void tryMakeReview(final Activity context) {
        if (AppHelper.isUpdateRequired(context)) {
            final ReviewManager manager = ReviewManagerFactory.create(context);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                try {
                    if (task.isSuccessful()) {
                        // We can get the ReviewInfo object
                        ReviewInfo reviewInfo = task.getResult();
                        Task<Void> flow = manager.launchReviewFlow(context, reviewInfo);
                        flow.addOnCompleteListener(task1 -> {
                            // Only a successful flow stores the app version as rated and logs a
                            // feedback event.
                            if (task1.isSuccessful()) {
                                AppSettings.setRateUsVersion(context, PlayerUi.getVersionName(context));
                                AppHelper.logEvent(context, "FEEDBACK", "FEEDBACK");
                            }
                        });
                    }
                } catch(Exception ex) {
                    // Any exception while reading the result or launching the flow is logged and
                    // ends the attempt.
                    PrintStackTrace(ex);
                }
            });
        }
    }
    /**
     * Fills the Version string resource with versionName and versionCode, adding the release mark
     * when files is set; returns an empty string when the package is not found.
     */
    public static String getAppVersion(Context context, boolean files) {
        String app_ver = "";
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            app_ver = context.getString(R.string.Version,pInfo.versionName,String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
            if (files) {
                app_ver = app_ver + " [RELEASE]";
            }
        } catch (PackageManager.NameNotFoundException e) {
            UIUtils.PrintStackTrace(e);
        }
        return app_ver;
    }
    /**
     * Downloads and decodes an image. An empty URL returns null at once, and a null URL throws; a
     * timeout, an IO error or data that cannot be decoded also gives null.
     */
    public static Bitmap getImageBitmap(String url) {
        if (url.equals("")) return null;
        Bitmap bm = null;
        InputStream is = null;
        try {
            URL aURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
            conn.setDoInput(true);
            // Connect and read each have a 1 s limit, matching the 1000 in the timeout log
            // message.
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(1000);
            conn.connect();
            is = conn.getInputStream();
            bm = BitmapFactory.decodeStream(is);
        } catch (SocketTimeoutException e) {
            Write2Log("IcyMetaData.ImageBitmap", "More than " + 1000 + " elapsed.");
        } catch (IOException e) {
            PrintStackTrace(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    PrintStackTrace(e);
                }
            }
        }
        return bm;
    }
    private static int _GridCellSize=0;
    /**
     * Computed once and cached, so later configuration changes do not change it: 105 on large
     * screens, 65 when the smallest width is 400 dp or less, 70 otherwise.
     */
    public static int getGridCellSize(Context context) {
        if (_GridCellSize==0) {
            int smallestWidth = context.getResources().getConfiguration().smallestScreenWidthDp;
            if (AppHelper.largeScreen) {
                _GridCellSize = 105;
            } else {
                if (smallestWidth <= 400) {
                    _GridCellSize = 65;
                } else {
                    _GridCellSize = 70;
                }
            }
        }
        return _GridCellSize;
    }
    /**
     * Fits cells across the shorter screen side in dp, or across the width on a TV. 360 dp with 65
     * dp cells gives 5 columns and 35 dp left over, 7 dp per column, so 3 columns.
     */
    public static int getGridColumnCount(Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float height =  displayMetrics.heightPixels / displayMetrics.density;
        float width =  displayMetrics.widthPixels / displayMetrics.density;
        if (height > width) { height = width; }
        if (IsAndroidTV(context)) height=width;
        int columns = (int) (height / getGridCellSize(context));
        // The leftover per column decides the trim: under 5 dp drops one column and under 10 dp
        // drops two, leaving room for spacing.
        int gapSize = ((int) height - (getGridCellSize(context) * columns)) / columns;
        if (gapSize < 5) columns--;
        else if (gapSize < 10) columns-= 2;
        return columns;
    }
    public static int CellSize=0;
    /**
     * Maps a chooser index to milliseconds: 0 to 5 give 5, 15, 30, 60, 120 and 180 minutes, so
     * index 2 gives 1800000. Any other index gives one minute.
     */
    public static int AlarmTimer_GetInterval(int IntervalID){
        int Delay=60000;
        switch (IntervalID) {
            case 0: Delay=5* 60000;break; //Five Minutes
            case 1: Delay=15* 60000;break; //Fifteen Minutes
            case 2: Delay=30* 60000;break; //Thirty Minutes
            case 3: Delay=60* 60000;break; //One Hour
            case 4: Delay=120* 60000;break; //Two Hours
            case 5: Delay=180* 60000;break; //Three Hours
        }
        return Delay;
    }
    /**
     * Cancels the alarm timer and purges its queue; the field is not replaced here.
     */
    public static void AlarmTimer_Stop(){
        if (AlarmTimer!=null) {
            AlarmTimer.cancel();
            AlarmTimer.purge();
        }
    }
    /**
     * The bar's range and position come from the music stream's maximum and current volume.
     */
    public static void initSeekBarVolume(SeekBar SBBSoundVolume) {
        SBBSoundVolume.setMax(RadioNetService.getAudioManager(SBBSoundVolume.getContext()).getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        SBBSoundVolume.setProgress(RadioNetService.getAudioManager(SBBSoundVolume.getContext()).getStreamVolume(AudioManager.STREAM_MUSIC));
        SBBSoundVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    UIUtils.Write2Log("RadioNetService.SoundVolume.SeekBarProgressChanged",String.valueOf(progress));
                    // Each change, including ones set by code, writes the music volume and plays
                    // the system feedback sound; a SecurityException from the audio manager is
                    // logged.
                    RadioNetService.getAudioManager(SBBSoundVolume.getContext()).setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);
                    RadioNetService.updateVolumeDucking();

                } catch (SecurityException ex) {UIUtils.PrintStackTrace(ex);}
                RadioNetService.updateVolumeDucking();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }
    /**
     * Reads the icy-br header from the stream's response headers. A null or empty URL, a
     * metadata.xml URL or a missing header returns an empty string.
     */
    public static String getBitRate(String stationUrl) {
        String result="";
        if (stationUrl==null || stationUrl.equals("")) {
            return "";
        }
        // URLs containing metadata.xml are skipped without opening a connection.
        if (stationUrl.contains("metadata.xml")) return "";
        URLConnection urlConnection = null;
        try {
            URL url = new URL(stationUrl);
            urlConnection = url.openConnection();
            // Asks the server to close the connection after the reply, since only the headers are
            // needed.
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setRequestProperty("Accept", null);
            urlConnection.setConnectTimeout(1000);//1 sec
            urlConnection.setReadTimeout(1000);//1 sec
            urlConnection.connect();
            Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
            if (headerFields!=null && headerFields.containsKey("icy-br")) {
                result = urlConnection.getHeaderField("icy-br").trim();
            } else {
                return result;
            }
            // All 000 runs are removed, then every non-digit: a header of 128000 gives 128, and
            // parseInt drops leading zeros.
            result=String.valueOf(Integer.parseInt(result.replaceAll("000","").replaceAll("[\\D]","")));
        } catch (IOException | NumberFormatException er) {
            // On a parse failure the trimmed header text as received is returned.
            PrintStackTrace(er);
        } finally {
            // the stream never ends, so its socket is closed here
            if (urlConnection instanceof HttpURLConnection) ((HttpURLConnection) urlConnection).disconnect();
        }
        return result;
    }
    /**
     * Opens a stream and follows one temporary redirect. Exceptions go to the caller, who must
     * also close the stream.
     */
    public static InputStream getStreamByUrl(String strURL) throws IOException {
        URL url = new URL(strURL);
        // setFollowRedirects is static and applies to every HttpURLConnection created afterwards
        // in the process.
        HttpURLConnection.setFollowRedirects(true);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.connect();
        Write2Log("HttpURLConnection ResponseCode",String.valueOf(conn.getResponseCode()));
        // A 302 seen here was not followed automatically, as happens between http and https. It is
        // logged and followed here.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
            // Only HTTP 302 is followed, and only one hop; the new connection is opened by
            // getInputStream below.
            URL newUrl = new URL(conn.getHeaderField("Location"));
            System.out.println(newUrl);
            Write2Log("redirectUrl",newUrl.toString());
            conn.disconnect();
            conn = (HttpURLConnection) newUrl.openConnection();
        }
        return  conn.getInputStream();
    }
    /**
     * Scales to a square of sizeDpi dp on each side without filtering, ignoring the source's
     * aspect ratio.
     */
    public static Bitmap getScaledBitmap(Context context, Bitmap bm, int sizeDpi) {
        return Bitmap.createScaledBitmap(bm, UIUtils.getDPI(context, sizeDpi), UIUtils.getDPI(context, sizeDpi), false);
    }
    /**
     * Shows the what's-new dialog once per app version; on a first run with no stored version it
     * is shown straight away.
     */
    public static void ShowWhatNew(Context context) {
        String VersionExec = AppSettings.getInformedVersion(context);
        if (!VersionExec.equals("")) {
            app.config.Version informedVersion = new app.config.Version(VersionExec);
            app.config.Version packageVersion = new app.config.Version(GetPackageVersion(context));
            // compareTo below 1 means the installed version is not newer than the stored one, so
            // 2.1 stored with 2.1 installed returns here.
            if (packageVersion.compareTo(informedVersion) < 1) return;
        }
        // The version is stored before the dialog, so the dialog is not shown again for it, even
        // if it is never opened.
        AppSettings.setInformedVersion(context,GetPackageVersion(context));
        // An empty what's-new message means no dialog, but the version stays recorded.
        if (!context.getString(R.string.NewInThisVersion_Message).equals("")) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(R.string.NewInThisVersion_Title);
            alertDialog.setMessage(R.string.NewInThisVersion_Message);
            alertDialog.setPositiveButton(android.R.string.ok, null);
            alertDialog.create().show();
        }
    }
}
