/*
 * Runs radio playback as an Android service. Each start or bind intent carries a ServiceParams
 * string whose action plays, pauses or stops, and the service builds an ExoPlayer for the station
 * URL, resolving playlist or token links first when the URL needs it. Nearly all state is static,
 * so the media session, notification, player, audio focus listener and track text outlive one
 * service instance and are reached through static helpers by other classes. Player events, network
 * and headset broadcasts, audio focus changes and media session callbacks feed back into PlayerUi
 * and PlaybackController, while a single ListenerHolder listener receives ServiceEvent codes.
 * Track text flows through updateTrack into the notification, the media session metadata and the
 * listener, and a background thread can copy the raw stream into a tagged MP3 file.
 */
package com.mellabex.radionet.service;


import app.config.AppHelper;
import app.config.AppSettings;
import app.config.ListenerHolder;
import app.config.PlayerUi;
import app.config.RadioStreamHandler;
import app.config.ReceiverUtils;
import app.config.Station;
import app.config.StationUtils;
import app.config.ThemeHelper;
import app.config.ToastUtils;

import app.async.PlaylistUrlTask;
import app.async.TokenLinkTask;

import app.config.PendingIntentBuilder;

import com.mellabex.radionet.enums.IndexMapper;
import com.mellabex.radionet.enums.PlayAction;

import com.mellabex.radionet.receivers.HeadsetReceiver;



import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.audiofx.Equalizer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import com.google.android.gms.cast.MediaInfo;
import com.mellabex.radionet.R;
import com.mellabex.radionet.forms.ActivityMain;
import com.mellabex.radionet.receivers.AlarmReceiver;
import com.mellabex.radionet.receivers.MediaControlReceiver;
import com.mellabex.radionet.receivers.NotificationActionsReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLHandshakeException;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.ID3WriteException;
import org.cmc.music.myid3.MyID3;


// CHECKSTYLE.OFF: MethodName
@SuppressWarnings("PMD")
public class RadioNetService extends Service {

    /**
     * Single headset receiver shared by every instance of the service; registerHeadsetReceiver
     * adds it in onCreate and unregisterHeadsetReceiver removes it in onDestroy.
     */
    private final static HeadsetReceiver headsetPlugReceiver = new HeadsetReceiver();
    /**
     * Receives the Bluetooth ACL connect, disconnect and adapter state broadcasts registered in
     * registerBluetoothReceiver; its class is also the target of the media button PendingIntent
     * built in getMediaSession.
     */
    public final static BroadcastReceiver mediaControlReceiver = new MediaControlReceiver();

    /**
     * Bounds of the running recording, set by RecordTask just before it opens the stream. The copy
     * loop stops once recordEnd is no longer after the current time, and both return to null when
     * a recording finishes or is skipped.
     */
    public static Date recordStart;
    public static Date recordEnd;
    /**
     * Last metadata given to the media session; applyMediaMetadata replaces it on each track
     * update and resetMediaSession replaces it with blank title, album and artist.
     */
    public static MediaMetadata mediaMetadata;
    /**
     * Set by registerConnectivityReceiver to a new anonymous receiver and set to null after
     * unregisterConnectivityReceiver runs.
     */
    public static BroadcastReceiver connectivityReceiver;
    /**
     * Built by initEqualizer on the player's audio session whenever the player turns ready, after
     * the previous instance has been released.
     */
    public static Equalizer equalizer;
    /**
     * Assigned outside this class. While it is connected or connecting, isCastConnected is true,
     * updateVolumeDucking mutes the local player and sendCastPlay forwards play or pause to the
     * receiver device.
     */
    public static CastSession castSession;
    /**
     * Ticks updateElapsedTime every 500 ms from onCreate until cancelElapsedTimer runs in
     * onDestroy.
     */
    static Timer elapsedTimer;
    /**
     * In this class it is only cancelled, through cancelStopTimer, which also clears the
     * reference.
     */
    static Timer stopTimer;
    /**
     * Set true by pausePlayer and stopPlayer and back to false when playStream hands a new source
     * to an existing player. Together with player it forms isPlayerActive, which gates track
     * pushes, audio focus reactions and reconnects.
     */
    private static boolean playbackStopped = false;
    /**
     * Cached by initVolume on first use and nulled by releaseAll, so the next initVolume call
     * fetches it again and reapplies the saved volume.
     */
    private static AudioManager audioManager;
    /**
     * Created lazily by getMediaSession and recreated when initMediaSession is called with playing
     * set to true.
     */
    private static MediaSession mediaSession;
    /**
     * Custom notification layouts, created once by updateNotification and reused. releaseAll nulls
     * them together with notification, and updateNotification creates them before it builds a
     * notification, so a non-null notification implies both views exist.
     */
    private static RemoteViews smallNotificationView;
    private static RemoteViews bigNotificationView;
    /**
     * Last built notification. postNotification posts it with id 22, the same id passed to
     * startForeground, so each post replaces the foreground notification in place.
     */
    private static Notification notification;
    private static NotificationManager notificationManager;
    private final static IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    /**
     * The one ExoPlayer. pausePlayer and stopPlayer release it but keep the reference until
     * initPlayer or releaseAll drops it, so callers test isPlayerActive rather than just null.
     */
    private static ExoPlayer player;
    /**
     * Set when a focus loss paused playback; the next AUDIOFOCUS_GAIN clears it and switches the
     * state back to playing.
     */
    private static boolean resumeOnFocus = false;
    private static AudioFocusListener audioFocusListener;
    /**
     * Shared switch for RecordTask: bytes are copied only while it is true, so clearing it from
     * any thread ends the copy after the next read.
     */
    public static boolean recording = false;
    /**
     * Thread running the current RecordTask; startRecording interrupts and replaces it.
     */
    private static Thread recordThread;
    /**
     * One listener slot; every event sender checks it for null, so events sent while no listener
     * is set are dropped.
     */
    private final static ListenerHolder listenerHolder = new ListenerHolder();
    /**
     * True only while a listener is set and it came through setEventListenerWithFlag with flag
     * true.
     */
    private static boolean listenerFlag = false;
    /**
     * Parameters decoded from the latest intent with extras; playStream, the metadata code and the
     * player listener read it and assume handleIntent has already set it.
     */
    private static ServiceParams currentParams;
    /**
     * Builder of the current notification. createNotificationChannel (on Android 8 and later),
     * updateNotificationViews and updateNotificationTrack use it, so it must be created before
     * they run.
     */
    private static NotificationCompat.Builder notificationBuilder;
    /**
     * The service itself, set first in onCreate; instance methods use it because they also run
     * from player callbacks.
     */
    private Context appContext;
    /**
     * Taken during playback only when the active network is Wi-Fi; acquireWifiLock(false) from
     * releaseAll lets it go.
     */
    private static WifiManager.WifiLock wifiLock;
    /**
     * When true, the next connectivity broadcast is consumed without restarting playback; the
     * receiver sets it back to false after every broadcast.
     */
    private static boolean reconnectAllowed = false;
    /**
     * Cleared together with AppHelper.trackInfo when Play starts or clearTrackState runs, and
     * returned by getCurrentTrackInfo.
     */
    private static String currentTrackInfo;
    /**
     * Track selector handed to the player built in initPlayer; stopAndResetPlayer sets it back to
     * null when that player is released.
     */
    private static DefaultTrackSelector analyticsListener;

    /**
     * Creates the shared session on the first call and returns it afterwards. The callbacks
     * capture the context from that first call, so later calls with another context still act
     * through the first one until the session is recreated.
     */
    public static MediaSession getMediaSession(Context context) {
        if (mediaSession == null) {
            mediaSession = new MediaSession(context, "PlayerServiceMediaSession");

            // Media button presses reach MediaControlReceiver through this PendingIntent.
            Intent pauseIntent = new Intent(context, MediaControlReceiver.class);
            PendingIntent pendingPauseIntent = new PendingIntentBuilder()
                    .setContext(context)
                    .setIntent(pauseIntent)
                    .setFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                    .setForMediaButton(true)
                    .build();
            mediaSession.setMediaButtonReceiver(pendingPauseIntent);

            mediaSession.setCallback(new MediaSession.Callback() {

                @Override
                public void onPlay() {
                    super.onPlay();
                    // Play from a controller restarts the station StationUtils reports as current,
                    // through the same PlayNew action the app uses.
                    PlayerUi.handlePlayerAction(context, PlayAction.PlayNew, StationUtils.getCurrentStation(context));
                }

                @Override
                public void onStop() {
                    super.onStop();
                    // Stop does nothing when no station is set.
                    if (AppHelper.currentStation != null) {
                        // Clearing the flag ends a running RecordTask after its next byte read,
                        // before the player is stopped.
                        if (recording) {
                            recording = false;
                        }
                        PlaybackController.stop(context);
                    }
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    // The next and previous handlers differ only in the flag passed to
                    // getNextStation, true for next and false for previous; the chosen station is
                    // stored as current before it plays.
                    AppHelper.currentStation = StationUtils.getNextStation(context, true);
                    PlayerUi.handlePlayerAction(context, PlayAction.PlayNew, AppHelper.currentStation);
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    AppHelper.currentStation = StationUtils.getNextStation(context, false);
                    PlayerUi.handlePlayerAction(context, PlayAction.PlayNew, AppHelper.currentStation);
                }

                @Override
                public void onPause() {
                    super.onPause();
                    PlayerUi.handlePlayerAction(context, PlayAction.Pause, AppHelper.currentStation);
                }

                @Override
                public void onPlayFromSearch(String query, Bundle extras) {
                    super.onPlayFromSearch(query, extras);
                    // An empty query plays the current station. Otherwise a query such as "jazz"
                    // is searched first; if nothing matches and the focus is artist or album, that
                    // extra is searched; failing that, the words next or previous move through the
                    // list, and anything else plays a random station.
                    if (!query.isEmpty()) {
                        String artist = "", tag;
                        tag = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);
                        // TextUtils.equals accepts a null focus, which just leaves artist empty.
                        if (TextUtils.equals(tag, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)) {
                            artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
                        } else if (TextUtils.equals(tag, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE)) {
                            artist = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
                        }

                        ArrayList<Station> stations = StationUtils.searchStations(context, -1, query);
                        if (stations.isEmpty() && !TextUtils.isEmpty(artist)) {
                            stations = StationUtils.searchStations(context, -1, artist);
                        }
                        if (!stations.isEmpty()) {
                            PlayerUi.handlePlayerAction(context, PlayAction.PlayNew, stations.get(0));
                        } else if (query.contains("next")) {
                            PlayerUi.handlePlayerAction(context, PlayAction.PlayNew, StationUtils.getNextStation(context, true));
                        } else if (query.contains("previous")) {
                            PlayerUi.handlePlayerAction(context, PlayAction.PlayNew, StationUtils.getNextStation(context, false));
                        } else {
                            PlayerUi.handlePlayerAction(context, PlayAction.PlayNew, StationUtils.getRandomStation(context));
                        }
                        PlayerUi.logInfo("MediaSession_onPlayFromSearch", "query=" + query + "; artist=" + artist);
                    } else {
                        PlayerUi.handlePlayerAction(context, PlayAction.PlayNew, StationUtils.getCurrentStation(context));
                    }
                }

                @Override
                public void onPlayFromMediaId(String mediaId, Bundle extras) {
                    super.onPlayFromMediaId(mediaId, extras);
                    // mediaId must be text Integer.parseInt accepts; the number goes to
                    // StationUtils.getStation, and any other text throws NumberFormatException.
                    PlayerUi.handlePlayerAction(context, PlayAction.PlayNew, StationUtils.getStation(context, Integer.parseInt(mediaId)));
                }

                @Override
                public void onCommand(String command, Bundle extras, ResultReceiver cb) {
                    super.onCommand(command, extras, cb);
                }

                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    // The default handling turns media button key events into the onPlay, onPause,
                    // onStop and skip callbacks above.
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
            });
            //noinspection deprecation,removal
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

            // Starts as playing with unknown position -1 at speed 1.0 and allows play, pause,
            // stop, toggle and both skips; applyMediaMetadata and resetMediaSession replace this
            // state later.
            PlaybackState playbackState = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP
                            | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    .setState(PlaybackState.STATE_PLAYING, -1, 1.0f)
                    .build();

            mediaSession.setPlaybackState(playbackState);
        }
        return mediaSession;
    }

    static boolean isResumeOnFocus() {
        return resumeOnFocus;
    }

    static void setResumeOnFocus(boolean value) {
        RadioNetService.resumeOnFocus = value;
    }

    /**
     * Goes through initVolume, so the first caller both gets the manager and applies the saved
     * volume; later calls return the cached one.
     */
    public static AudioManager getAudioManager(Context context) {
        initVolume(context);
        return audioManager;
    }

    public static void initVolume(Context context) {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
            // With restore enabled, the saved STREAM_MUSIC level is applied once per fetch of the
            // manager, and FLAG_PLAY_SOUND plays the system volume tone as it is set.
            if (AppSettings.getRestoreVolume(context)) {
                int savedValue = AppSettings.getSoundVolume(context);
                PlayerUi.logInfo("RadioNetService.SoundVolume.Init", String.valueOf(savedValue));
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedValue, AudioManager.FLAG_PLAY_SOUND);
            } else {
                PlayerUi.logInfo("RadioNetService.SoundVolume.Init", "None");
            }
        }
    }

    static ExoPlayer getPlayer() {
        return player;
    }

    /**
     * A released but non-null player is not active once playbackStopped is set, which pause and
     * stop both do.
     */
    public static boolean isPlayerActive() {
        return !playbackStopped && (player != null);
    }

    static boolean isPlaybackStopped() {
        return playbackStopped;
    }

    /**
     * Local volume is 0 while a cast session is connected or connecting and 1 otherwise; the focus
     * listener calls this to undo its 0.1 ducking level.
     */
    public static void updateVolumeDucking() {
        boolean isCasting = (castSession != null) && (castSession.isConnected() || castSession.isConnecting());
        if (player != null) {
            if (isCasting) {
                player.setVolume(0f);
            } else {
                player.setVolume(1f);
            }
        }
    }

    public static synchronized void updateTrack(Context context, String trackInfo, boolean clear) {
        // Pushes only when the text differs from AppHelper.trackInfo while a station is set and
        // the player is active. clear=true pushes regardless, which is how empty text reaches the
        // UI after a pause. The raw text is compared, but the collapsed text is what gets stored.
        if (((!trackInfo.equals(AppHelper.trackInfo)) && (currentParams != null) && isPlayerActive()) || clear) {
            // The collapsed text is stored first, so listener, notification, controller title and
            // media session all receive the same value.
            AppHelper.trackInfo = PlayerUi.collapseNewlines(trackInfo);
            if (listenerHolder.listener != null) {
                listenerHolder.listener.onResult(ServiceEvent.TrackInfoChange, AppHelper.trackInfo);
            }
            updateNotificationTrack(context, AppHelper.trackInfo);
            PlaybackController.updateTrackTitle(context, AppHelper.trackInfo);
            // clear is passed on as noInfo, so a cleared track also marks the session paused and
            // blanks the genre.
            updateMediaInfo(context, AppHelper.trackInfo, clear);
        }
    }

    /**
     * Unlike updateTrack with clear set, this also empties currentTrackInfo and leaves the
     * notification's track line untouched.
     */
    public static synchronized void clearTrackInfo(Context context) {
        clearTrackState();
        PlaybackController.updateTrackTitle(context, "");
        updateMediaInfo(context, "", true);
        if (listenerHolder.listener != null) {
            listenerHolder.listener.onResult(ServiceEvent.TrackInfoChange, "");
        }
    }

    /**
     * Describes the current station for a cast receiver: display name as album title, station name
     * as title, style name as album artist and the logo caption parsed as the image URI, with the
     * selected stream as content and duration 0.
     */
    private static MediaInfo buildCastMediaInfo(Context context, Station station) {
        com.google.android.gms.cast.MediaMetadata metaData = new com.google.android.gms.cast.MediaMetadata(3);
        metaData.putString("com.google.android.gms.cast.metadata.ALBUM_TITLE", station.getDisplayName(context, true));
        metaData.putString("com.google.android.gms.cast.metadata.TITLE", station.name);
        metaData.putString("com.google.android.gms.cast.metadata.ALBUM_ARTIST", station.getStyleName(context));
        metaData.addImage(new WebImage(Uri.parse(station.getLogoCaption(context))));

        return new MediaInfo.Builder(station.getSelectedStream(context))
                .setStreamType(2)
                .setContentType("audio/mp4;audio/mpeg;audio/mpeg3;audio/x-mpeg-3")
                .setMetadata(metaData)
                .setStreamDuration(0L)
                .build();
    }

    /**
     * Sends nothing unless a cast session is connected or connecting, a station is current and the
     * session has a remote client.
     */
    public static void sendCastPlay(Context context) {
        if (isCastConnected()) {
            Station station = AppHelper.currentStation;
            if (station != null) {
                RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                //noinspection ConstantConditions
                if (remoteMediaClient == null) {
                    return;
                }
                // A stopped local player pauses the remote one; otherwise the selected stream is
                // loaded with autoplay and a CAST event is logged.
                if (playbackStopped) {
                    remoteMediaClient.pause();
                } else {
                    MediaInfo mediaInfo = buildCastMediaInfo(context, station);
                    remoteMediaClient.load(new MediaLoadRequestData.Builder().setMediaInfo(mediaInfo).setAutoplay(true).build());
                    AppHelper.sendEvent(context, "CAST", "CHROMECAST_ON_PLAY", station.name);
                }
            }
        }
    }

    public static boolean isCastConnected() {
        return castSession != null && (castSession.isConnected() || castSession.isConnecting());
    }

    /**
     * Registers a CONNECTIVITY_ACTION receiver that restarts the current station when a connection
     * returns during playback.
     */
    private void registerConnectivityReceiver() {
        PlayerUi.logInfo("RadioNetService.registerReceiver", "CONNECTIVITY");
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra defaults to false, which counts as connected.
                boolean noConn = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (!noConn) {
                    // A restart needs the skip flag clear, an active player and a current station;
                    // on Wi-Fi or Ethernet the station plays again with PlayNew, on other networks
                    // only the no-connection message is shown.
                    if (!isReconnectAllowed() && isPlayerActive() && (AppHelper.currentStation != null)) {
                        if (AppHelper.isWifiOrEthernet(context)) {
                            PlayerUi.handlePlayerAction(context, PlayAction.PlayNew, AppHelper.currentStation);
                        } else {
                            PlayerUi.showNoConnection(context);
                        }
                    }
                }
                // The flag is cleared after every broadcast, so a skip set through
                // setReconnectAllowed(true) or by onCreate covers exactly one broadcast.
                setReconnectAllowed(false);
            }
        };

        ReceiverUtils.registerReceiver(this, connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * A failed registration is logged and the service goes on without Bluetooth events.
     */
    private void registerBluetoothReceiver() {
        IntentFilter connectFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        connectFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        connectFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        try {
            ReceiverUtils.registerReceiver(this, mediaControlReceiver, connectFilter);
            PlayerUi.logInfo("RadioNetService.registerReceiver", "MEDIA_CONTROL");
        } catch (IllegalArgumentException ex) {
            PlayerUi.logError(ex);
            PlayerUi.logInfo("RadioNetService.registerReceiver", "MEDIA_CONTROL = Failed");
        }
    }

    private void registerHeadsetReceiver() {
        // ACTION_HEADSET_PLUG is a sticky broadcast, so registration can hand the receiver the
        // current plug state at once; the flag is raised before that first delivery.
        AppHelper.headsetInitialLoad = true;
        try {
            ReceiverUtils.registerReceiver(this, headsetPlugReceiver, headsetFilter);
            PlayerUi.logInfo("RadioNetService.registerReceiver", "HEADSET_PLUG");
        } catch (IllegalArgumentException ex) {
            PlayerUi.logError(ex);
            PlayerUi.logInfo("RadioNetService.registerReceiver", "HEADSET_PLUG = Failed");
        }
    }

    /**
     * Headset first, then Bluetooth, then connectivity; unregisterReceivers removes them in the
     * same order.
     */
    private void registerReceivers() {
        registerHeadsetReceiver();
        registerBluetoothReceiver();
        registerConnectivityReceiver();
    }

    /**
     * Fills in what applyMediaMetadata needs: the genre is the station's style name unless noInfo
     * is set, and empty track text becomes the station's country name.
     */
    private static void updateMediaInfo(Context context, String trackInfo, boolean noInfo) {
        ensureMediaSession(context);

        try {
            String albumArtist = "";
            if (AppHelper.currentStation != null && !noInfo) {
                albumArtist = AppHelper.currentStation.getStyleName(context);
            }

            if (AppHelper.currentStation != null && trackInfo.isEmpty()) {
                trackInfo = AppHelper.currentStation.getCountryName(context);
            }

            String finalAlbumArtist = albumArtist;
            String finalTrackInfo = trackInfo;
            // The update runs on a new thread that is joined at once, so the caller still waits
            // for the session to change; an interrupt while waiting is logged and the method
            // returns without waiting further.
            Thread thread = new Thread(() -> runMediaUpdate(noInfo, context, finalTrackInfo, finalAlbumArtist));
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException ex) {
                PlayerUi.logError(ex);
            }
        } catch (InternalError | Exception ex) {
            PlayerUi.logError(ex);
        }
    }

    /**
     * Maps the track text and station name onto media session fields according to
     * AppSettings.getMetadataOrder, then sets the metadata and a playback state that is playing
     * unless noInfo is set.
     */
    private static void applyMediaMetadata(Context context, String trackInfo, String albumArtist, boolean noInfo) {
        getMediaSession(context).setActive(true);

        String artistStr;
        String albumStr = "";
        String titleStr = "";
        if (currentParams != null) {
            titleStr = currentParams.getName();
        }
        String stationName = context.getString(R.string.title_radio_player);
        int state;

        // With no info the session shows paused. The title keeps the name from currentParams, or
        // "" when none is set.
        if (noInfo) {
            state = PlaybackState.STATE_PAUSED;
            albumArtist = "";
            artistStr = "";
        } else {
            // Splits at the first " - " only: "Queen - Bohemian Rhapsody" gives artist "Queen" and
            // title "Bohemian Rhapsody". Text without the separator becomes the title, with the
            // app's player name as artist.
            String[] splitParts = trackInfo.split(" - ", 2);
            if (splitParts.length == 2) {
                titleStr = splitParts[1];
                artistStr = splitParts[0];
            } else {
                artistStr = context.getString(R.string.title_radio_player);
                titleStr = trackInfo;
            }
            if (currentParams != null) {
                stationName = currentParams.getName();
            } else {
                stationName = context.getString(R.string.title_radio_player);
            }
            state = PlaybackState.STATE_PLAYING;
        }

        // Order 1 swaps song title and station name through string arithmetic. For "Queen -
        // Bohemian Rhapsody" on "Rock FM", temp is "Bohemian RhapsodyRock FM", albumStr keeps all
        // but the last 7 characters, "Bohemian Rhapsody", titleStr the rest, "Rock FM", and the
        // artist is "Queen".
        if (AppSettings.getMetadataOrder(context) == 1) {
            String temp = titleStr + stationName;
            albumStr = temp.substring(0, temp.length() - stationName.length());
            titleStr = temp.substring(albumStr.length());
            trackInfo = artistStr;
        } else if (AppSettings.getMetadataOrder(context) == 2) {
            albumArtist = "";
            titleStr = stationName;
        } else if (AppSettings.getMetadataOrder(context) == 3) {
            titleStr = trackInfo + " " + stationName;
            trackInfo = "";
            albumArtist = "";
        } else {
            trackInfo = artistStr;
            albumStr = stationName;
        }

        // The station logo becomes the display icon, while the art keys take
        // AppHelper.coverBitmap; the logo stays null with no current station.
        Bitmap logo = null;
        if (AppHelper.currentStation != null) {
            logo = AppHelper.currentStation.getLogo(context);
        }

        // Several keys repeat the same strings, so a controller gets the mapped artist text or the
        // album text whichever key it reads; the second ALBUM_ART put stores the same bitmap
        // again.
        mediaMetadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, titleStr)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, trackInfo)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, albumStr)
                .putString(MediaMetadata.METADATA_KEY_GENRE, albumArtist)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 0)
                .putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, 0)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, AppHelper.coverBitmap)
                .putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, trackInfo)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, AppHelper.coverBitmap)
                .putBitmap(MediaMetadata.METADATA_KEY_ART, AppHelper.coverBitmap)
                .putString(MediaMetadata.METADATA_KEY_AUTHOR, albumStr)
                .putString(MediaMetadata.METADATA_KEY_COMPILATION, trackInfo)
                .putString(MediaMetadata.METADATA_KEY_COMPOSER, trackInfo)
                .putString(MediaMetadata.METADATA_KEY_DATE, trackInfo)
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, albumStr)
                .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, logo)
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, albumStr)
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, albumStr)
                .putString(MediaMetadata.METADATA_KEY_WRITER, albumStr)
                .build();
        getMediaSession(context).setMetadata(mediaMetadata);

        // The action set is the same one given when the session was created; only the state
        // switches between playing and paused.
        PlaybackState playbackState = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY
                        | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_STOP
                        | PlaybackState.ACTION_PLAY_PAUSE
                        | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                )
                .setState(state, -1, 1.0f)
                .build();
        getMediaSession(context).setPlaybackState(playbackState);
    }

    /**
     * Switches to the application context before the session is first built, so the static session
     * and its callbacks hold that context.
     */
    public static void ensureMediaSession(Context context) {
        context = context.getApplicationContext();
        initMediaSession(context, false);
    }

    /**
     * With playing true the existing session is released and a fresh one built; otherwise the
     * existing one is reused. In both cases the volume manager is initialised first and the
     * session ends up active.
     */
    public static void initMediaSession(Context context, boolean playing) {
        initVolume(context);
        if ((mediaSession != null) && playing) {
            try {
                mediaSession.release();
            } catch (Exception ignore) {

            } finally {
                mediaSession = null;
            }
        }
        getMediaSession(context).setActive(true);
    }

    /**
     * Puts the session into playing or stopped state with blank metadata. Playing leaves out
     * ACTION_PLAY and stopped leaves out ACTION_PAUSE. Any exception is swallowed, so teardown in
     * releaseAll goes on.
     */
    public static void resetMediaSession(Context context, boolean playing) {
        try {
            ensureMediaSession(context);
            getMediaSession(context).setActive(true);
            int state = PlaybackState.STATE_STOPPED;
            PlaybackState playbackState;
            if (playing) {
                state = PlaybackState.STATE_PLAYING;
                playbackState = new PlaybackState.Builder()
                        .setActions(PlaybackState.ACTION_STOP
                                | PlaybackState.ACTION_PAUSE
                                | PlaybackState.ACTION_PLAY_PAUSE
                                | PlaybackState.ACTION_SKIP_TO_NEXT
                                | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                        )
                        .setState(state, -1, 1.0f)
                        .build();
            } else {
                playbackState = new PlaybackState.Builder()
                        .setActions(PlaybackState.ACTION_PLAY
                                | PlaybackState.ACTION_STOP
                                | PlaybackState.ACTION_PLAY_PAUSE
                                | PlaybackState.ACTION_SKIP_TO_NEXT
                                | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                        )
                        .setState(state, -1, 1.0f)
                        .build();
            }


            MediaMetadata.Builder mediaMetadataBuilder = new MediaMetadata.Builder();
            mediaMetadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, "");
            mediaMetadataBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM, "");
            mediaMetadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, "");
            mediaMetadata = mediaMetadataBuilder.build();
            getMediaSession(context).setMetadata(mediaMetadata);
            getMediaSession(context).setPlaybackState(playbackState);

        } catch (Exception ignore) {

        }
    }

    /**
     * Each notify method below forwards one ServiceEvent with empty text and does nothing when no
     * listener is set.
     */
    public static void notifySubscription() {
        if (listenerHolder.listener != null) {
            listenerHolder.listener.onResult(ServiceEvent.Subscription, "");
        }
    }

    public static void notifyEarnedReward() {
        PlayerUi.logInfo("loadBanner.EarnedReward_Check", "listener = " + (listenerHolder.listener != null));
        if (listenerHolder.listener != null) {
            listenerHolder.listener.onResult(ServiceEvent.EarnedReward, "");
        }
    }

    /**
     * Sends Timer with empty text; updateElapsedTime sends the same event carrying the formatted
     * time instead.
     */
    public static void notifyTimerFired() {
        if (listenerHolder.listener != null) {
            listenerHolder.listener.onResult(ServiceEvent.Timer, "");
        }
    }

    /**
     * Cancel stops future runs and purge drops the cancelled tasks from the queue; the field is
     * cleared so later checks see no timer.
     */
    public static void cancelStopTimer() {
        if (stopTimer != null) {
            stopTimer.cancel();
            stopTimer.purge();
            stopTimer = null;
        }
    }

    public static synchronized void notifyTrackCoverChanged() {
        if (listenerHolder.listener != null) {
            listenerHolder.listener.onResult(ServiceEvent.TrackCoverChanged, "");
        }
    }

    public static void setEventListener(ListenerHolder.Listener rl) {
        setEventListenerWithFlag(rl, false);
    }

    /**
     * Replaces any earlier listener. A null listener leaves the flag false whatever flag is
     * passed.
     */
    public static void setEventListenerWithFlag(ListenerHolder.Listener rl, boolean flag) {
        listenerHolder.listener = rl;
        listenerFlag = (rl != null) && flag;
    }

    public static boolean getListenerFlag() {
        return listenerFlag;
    }

    static ListenerHolder getListenerHolder() {
        return listenerHolder;
    }

    static ServiceParams getCurrentParams() {
        return currentParams;
    }

    /**
     * Marks playback stopped before touching the player so isPlayerActive turns false at once,
     * then releases the player; the reference stays, and playing again goes through initPlayer.
     */
    private void pausePlayer() {
        playbackStopped = true;
        PlaybackController.paused = true;
        if (player != null) {
            player.setPlayWhenReady(false);
            try {
                // An IllegalStateException from the stop and release steps is logged so the pause
                // still completes.
                stopAndResetPlayer();
            } catch (IllegalStateException ex) {
                PlayerUi.logError(ex);
            }
        }
    }

    /**
     * Unlike pausePlayer, this leaves playWhenReady and PlaybackController.paused as they are.
     */
    private void stopPlayer() {
        playbackStopped = true;
        stopAndResetPlayer();
    }

    /**
     * Stops and rewinds only in the states other than ready and idle, that is buffering (2) and
     * ended (4), then releases the player in every case and clears the track selector field.
     */
    private void stopAndResetPlayer() {
        if (player != null) {
            try {
                // 3 = ready, 1 = idle
                if ((player.getPlaybackState() != 3)
                        && (player.getPlaybackState() != 1)
                ) {
                    player.stop();
                    player.seekTo(0L);
                }
            } catch (IllegalStateException ex) {
                PlayerUi.logError(ex);
            }
            player.release();
        }
        analyticsListener = null;
    }

    private void shutdown() {
        releaseAll();
        PlayerUi.stopAnimation();
    }

    /**
     * Brings the static state back to idle: stops playback and clears track text, cancels UI
     * timers, resets the session to stopped, releases the equalizer and drops player, audio
     * manager, notification views and cover. Because the fields are static, onCreate also calls it
     * to clear what an earlier service instance left.
     */
    private void releaseAll() {
        stopPlaybackAndReset();
        PlayerUi.cancelTimers(appContext);
        resetMediaSession(appContext, false);
        releaseEqualizer();
        player = null;
        audioManager = null;
        smallNotificationView = null;
        bigNotificationView = null;
        notification = null;
        AppHelper.clearCover();
        // Lets go of the Wi-Fi lock if one is held.
        acquireWifiLock(false);
        // Also stops the remote player when a cast session is connected or connecting and has a
        // remote client.
        if (isCastConnected()) {
            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            //noinspection ConstantConditions
            if (remoteMediaClient == null) {
                return;
            }
            remoteMediaClient.stop();
        }
    }

    /**
     * Clears only the two text fields; unlike clearTrackInfo it notifies no one.
     */
    public static void clearTrackState() {
        AppHelper.trackInfo = "";
        currentTrackInfo = "";
    }

    private void releaseEqualizer() {
        if (equalizer != null) {
            equalizer.release();
        }
    }

    /**
     * On Android 8 and later creates the channel and points notificationBuilder at its id,
     * overriding the id given to the builder's constructor; notificationBuilder must already
     * exist. Creating a channel with an existing id again does not fail.
     */
    private static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "radionet_service";
            String CHANNEL_NAME = "Radionet Channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setSound(null, null);

            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationBuilder.setChannelId(CHANNEL_ID);
        }
    }

    /**
     * Formats the distance to the alarm time in whole seconds as mm:ss, or hh:mm:ss from one hour:
     * 3725 s gives h 1, m 62 - 60 = 2, s 3725 - 3720 = 5, so "01:02:05"; 65 s gives "01:05".
     */
    private void updateElapsedTime(Context context) {
        String timerResult = "";
        // Runs only when the alarm value is above -1 and a positive alarm time is stored.
        if ((AppSettings.getAlarmValue(context) > -1)) {
            long alarmTime = AppSettings.getAlarmTime(context);
            if (alarmTime > 0) {
                Calendar c = Calendar.getInstance();
                Date date = new Date();
                c.setTime(date);
                int elapsedTime = (int) ((c.getTimeInMillis() - alarmTime) / 1000L);
                // abs makes the time before and after the alarm read the same way, so the display
                // counts down and then up.
                elapsedTime = Math.abs(elapsedTime);

                String strH = String.format(Locale.getDefault(), "%02d", elapsedTime / 60 / 60);
                String strM = String.format(Locale.getDefault(), "%02d", elapsedTime / 60 - ((elapsedTime / 60 / 60) * 60));
                String strS = String.format(Locale.getDefault(), "%02d", elapsedTime - (elapsedTime / 60 * 60));
                timerResult = strH.equals("00") ? strM + ":" + strS : strH + ":" + strM + ":" + strS;
                // Once the alarm time has passed, AlarmReceiver.onReceive is called directly with
                // a null intent on the timer thread, on every 500 ms tick that still passes the
                // checks above.
                if (c.getTimeInMillis() - alarmTime > 0) {
                    new AlarmReceiver().onReceive(context, null);
                }
            }
        }
        // Nothing is sent when no alarm is active, since the text stays empty.
        if ((listenerHolder.listener != null) && !timerResult.isEmpty()) {
            listenerHolder.listener.onResult(ServiceEvent.Timer, timerResult);
        }
    }

    /**
     * With lock true, a new full Wi-Fi lock is created and acquired only when none is held and the
     * active network is Wi-Fi; other networks take no lock. With lock false, a held lock is
     * released.
     */
    private void acquireWifiLock(boolean lock) {
        if (lock) {
            if (wifiLock == null || !wifiLock.isHeld()) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    if (networkInfo != null && ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (wifiManager != null) {
                            //noinspection deprecation
                            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "RadioNetServiceLock");
                        }
                        try {
                            wifiLock.acquire();
                        } catch (Exception ex) {
                            PlayerUi.logError(ex);
                        }
                    }
                }
            }
        } else {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Makes sure the channel exists and posts the notification under id 22, the id given to
     * startForeground, so the foreground notification updates in place; a RuntimeException is
     * logged instead of thrown.
     */
    private static synchronized void postNotification(Context context) {
        if (notification != null) {
            try {
                if (notificationManager == null) {
                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                }
                createNotificationChannel(context);
                if (notificationManager != null) {
                    notificationManager.notify(22, notification);
                }
            } catch (RuntimeException e) {
                PlayerUi.logError(e);
            }
        }
    }

    /**
     * Needs the notification, builder and both views from updateNotification; without them the new
     * track text is not shown.
     */
    private static void updateNotificationTrack(Context context, String info) {

        if ((notification != null) && (notificationBuilder != null)
                && (smallNotificationView != null) && (bigNotificationView != null)
        ) {
            if (AppSettings.getNotificationKind(context) == IndexMapper.BigTextStyle) {
                String providerName = "";
                if (AppHelper.currentStation != null) {
                    providerName = AppHelper.currentStation.getStyleName(context);
                }
                // BigTextStyle is rebuilt so the expanded text matches the new track and the
                // summary keeps the station's style name.
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().setSummaryText(providerName).bigText(info));
            }
            notification = notificationBuilder.setContentText(info).build();

            // Custom views show artist and title on two lines, so "Queen - Bohemian Rhapsody"
            // becomes "Queen" above "Bohemian Rhapsody"; empty text shows the app's player name.
            String temp = info;
            if (info.contains(" - ")) {
                temp = info.replaceFirst(" - ", "\n");
            } else if (info.isEmpty()) {
                temp = context.getString(R.string.title_radio_player);
            }

            smallNotificationView.setTextViewText(R.id.tvLocalTrack, temp);
            bigNotificationView.setTextViewText(R.id.tvLocalTrackBig, temp);

            postNotification(context);
        }
    }

    /**
     * Applies theme colours and icons to both custom views; the play slot shows Play when paused
     * and Pause otherwise. The favourite icon is set only on the small view, and only with a
     * current station.
     */
    private static void updateNotificationViews(Context context, boolean isPaused) {

        if ((smallNotificationView == null) || (bigNotificationView == null)) {
            return;
        }

        smallNotificationView.setInt(R.id.llLocalRoot, "setBackgroundResource", ThemeHelper.getColorResource(context, 2));
        smallNotificationView.setInt(R.id.tvLocalTitle, "setTextColor", ThemeHelper.getAccentColor(context));
        smallNotificationView.setInt(R.id.tvLocalTrack, "setTextColor", ThemeHelper.getAccentColor(context));
        smallNotificationView.setImageViewResource(R.id.ibLocalExit, ThemeHelper.getButtonIconId(context, ThemeHelper.ControlButton.Close));
        smallNotificationView.setImageViewResource(R.id.ibLocalNext, ThemeHelper.getButtonIconId(context, ThemeHelper.ControlButton.Next));
        smallNotificationView.setImageViewResource(R.id.ibLocalPrev, ThemeHelper.getButtonIconId(context, ThemeHelper.ControlButton.Previous));

        bigNotificationView.setInt(R.id.llLocalRootBig, "setBackgroundResource", ThemeHelper.getColorResource(context, 2));
        bigNotificationView.setInt(R.id.tvLocalTitleBig, "setTextColor", ThemeHelper.getAccentColor(context));
        bigNotificationView.setInt(R.id.tvLocalTrackBig, "setTextColor", ThemeHelper.getAccentColor(context));
        bigNotificationView.setImageViewResource(R.id.ibLocalExitBig, ThemeHelper.getButtonIconId(context, ThemeHelper.ControlButton.Close));

        if (AppHelper.currentStation != null) {
            smallNotificationView.setImageViewResource(R.id.ibLocalFavorites, ThemeHelper.getFavoriteIconId(context, AppHelper.currentStation.isFavorite));
        }
        if (isPaused) {
            smallNotificationView.setImageViewResource(R.id.ibLocalPlay, ThemeHelper.getButtonIconId(context, ThemeHelper.ControlButton.Play));
            bigNotificationView.setImageViewResource(R.id.ibLocalPlayBig, ThemeHelper.getButtonIconId(context, ThemeHelper.ControlButton.Play));
        } else {
            smallNotificationView.setImageViewResource(R.id.ibLocalPlay, ThemeHelper.getButtonIconId(context, ThemeHelper.ControlButton.Pause));
            bigNotificationView.setImageViewResource(R.id.ibLocalPlayBig, ThemeHelper.getButtonIconId(context, ThemeHelper.ControlButton.Pause));
        }

        // Sets the notification accent colour from the theme; notificationBuilder must exist.
        notificationBuilder.setColor(ThemeHelper.getColor(context, 4));
    }

    /**
     * Requests AUDIOFOCUS_GAIN each time it runs, reusing one listener built from the first
     * context. The result is not checked; with delayed gain accepted, a later grant arrives as
     * AUDIOFOCUS_GAIN in the listener. Any exception is logged.
     */
    private static void requestAudioFocus(Context context) {
        ensureMediaSession(context);
        if (audioFocusListener == null) {
            audioFocusListener = new AudioFocusListener(context);
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8 and higher
                AudioManager audioManager = getAudioManager(context);
                AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                AudioFocusRequest focusRequest =
                        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setAudioAttributes(playbackAttributes)
                                .setAcceptsDelayedFocusGain(true)
                                .setOnAudioFocusChangeListener(audioFocusListener)
                                .build();
                audioManager.requestAudioFocus(focusRequest);
            } else { // Android 7 and lower
                getAudioManager(context).requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception ex) {
            PlayerUi.logError(ex);
        }
    }

    /**
     * With playerReady false or no player, the old player is torn down and a new one built;
     * otherwise the current player is reused. The URL then goes straight to playStream or first
     * through an async resolver.
     */
    private void preparePlayback(boolean playerReady) {
        if (!playerReady || (player == null)) {
            stopPlaybackAndReset();
            initPlayer(appContext);
        }

        try {
            // The factory can be installed once per process; later attempts throw an Error, which
            // is swallowed, so the first registration stays in force.
            URL.setURLStreamHandlerFactory(protocol -> createIcyHandler(protocol));
        } catch (Throwable ignore) {

        }

        // currentParams must already be set by handleIntent; this dereferences it.
        String url = currentParams.getUrl();
        PlayerUi.logInfo("RadioNetService.PlayerPrepare.PlayStream",
                String.format("%1$s: %2$s", currentParams.getName(), currentParams.getUrl()));

        // URLs ending in metadata.xml are resolved by PlaylistUrlTask and URLs for which
        // isRadio101Stream is true by TokenLinkTask; both callbacks hand the result to playStream,
        // so playback starts only when the task delivers.
        if (url.endsWith("metadata.xml")) {
            PlayerUi.logInfo("ChunkLinkAsync.base", url);
            new PlaylistUrlTask(url, this::onChunkLinkResolved).execute();
        } else {
            if (PlayerUi.isRadio101Stream(url)) {
                PlayerUi.logInfo("TokenLinkAsync.base", url);
                new TokenLinkTask(url, this::onTokenLinkResolved).execute();
            } else {
                playStream(url);
            }
        }
    }

    /**
     * Returning null for any other protocol lets URL fall back to its built-in handlers.
     */
    private static URLStreamHandler createIcyHandler(String protocol) {
        if ("icy".equals(protocol)) {
            return new RadioStreamHandler();
        }
        return null;
    }

    private void onChunkLinkResolved(String url) {
        PlayerUi.logInfo("ChunkLinkAsync.output", url);
        playStream(url);
    }

    private void onTokenLinkResolved(String url) {
        PlayerUi.logInfo("TokenLinkAsync.output", url);
        playStream(url);
    }

    /**
     * Builds the source from the resolved url but picks its type from currentParams: a station URL
     * ending in m3u8, m3u or xml plays as HLS, anything else progressively. A metadata.xml station
     * is therefore HLS even after PlaylistUrlTask has resolved it.
     */
    private void playStream(String url) {
        Uri uri = Uri.parse(url);
        if (AppHelper.currentStation != null) {
            // The url actually played is kept on the station in extra.
            AppHelper.currentStation.extra = url;
        }
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        dataSourceFactory.setUserAgent("RadioNetPlayer");
        MediaSource mediaSource;

        if (!currentParams.getUrl().endsWith("m3u8") && !currentParams.getUrl().endsWith("m3u") && !currentParams.getUrl().endsWith("xml")) {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(uri));
        } else {
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(uri));
        }

        // playbackStopped and paused are cleared only when a player exists to take the source.
        if (player != null) {
            player.prepare(mediaSource);
            player.setPlayWhenReady(true);
            playbackStopped = false;
            PlaybackController.paused = false;
        }
    }

    /**
     * Builds the full notification for the station and paused state and stores it in notification
     * without posting it; handleIntent's startForeground shows it on play and pause. The two
     * custom views are created once and reset to the station name with an empty track line.
     */
    private void updateNotification(String stationName, boolean isPaused) {
        RemoteViews notificationView;

        if (smallNotificationView == null) {
            smallNotificationView = new RemoteViews(appContext.getPackageName(), R.layout.player_notification);
        }
        notificationView = smallNotificationView;

        if (bigNotificationView == null) {
            bigNotificationView = new RemoteViews(appContext.getPackageName(), R.layout.player_notification_big);
        }

        // Empty text with noInfo false refreshes the session and, through runMediaUpdate, requests
        // audio focus, even when the intent is a pause.
        updateMediaInfo(appContext, "", false);
        notificationView.setTextViewText(R.id.tvLocalTitle, stationName);
        notificationView.setTextViewText(R.id.tvLocalTrack, "");
        bigNotificationView.setTextViewText(R.id.tvLocalTitleBig, stationName);
        bigNotificationView.setTextViewText(R.id.tvLocalTrackBig, "");

        Intent launchIntent = new Intent(appContext, ActivityMain.class);
        launchIntent.putExtra("com.mellabex.radionet.notificationresult", 0);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Extra values match the buttons they are wired to below: 1 play, 2 pause, 3 the exit and
        // stop button, 4 previous, 5 next, 6 favourite, while 0 opens ActivityMain.
        Intent resultIntent3 = new Intent(appContext, NotificationActionsReceiver.class);
        resultIntent3.putExtra("com.mellabex.radionet.notificationresult", 3);
        Intent resultIntent2 = new Intent(appContext, NotificationActionsReceiver.class);
        resultIntent2.putExtra("com.mellabex.radionet.notificationresult", 2);
        Intent resultIntent1 = new Intent(appContext, NotificationActionsReceiver.class);
        resultIntent1.putExtra("com.mellabex.radionet.notificationresult", 1);
        Intent resultIntent5 = new Intent(appContext, NotificationActionsReceiver.class);
        resultIntent5.putExtra("com.mellabex.radionet.notificationresult", 5);
        Intent resultIntent4 = new Intent(appContext, NotificationActionsReceiver.class);
        resultIntent4.putExtra("com.mellabex.radionet.notificationresult", 4);
        Intent resultIntent6 = new Intent(appContext, NotificationActionsReceiver.class);
        resultIntent6.putExtra("com.mellabex.radionet.notificationresult", 6);

        // Each PendingIntent uses its extra value as request code, because extras alone do not
        // make PendingIntents distinct and same-coded ones would collapse into one.
        PendingIntent pendingIntentLaunchActivity = new PendingIntentBuilder()
                .setContext(appContext)
                .setIntent(launchIntent)
                .setRequestCode(0)
                .setFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                .setForActivity(true)
                .build();

        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with code 3 before making a new
        // one, so copies held by older notifications stop working; the others are updated in
        // place.
        PendingIntent pendingIntentSaveRecording = new PendingIntentBuilder()
                .setContext(appContext)
                .setIntent(resultIntent3)
                .setRequestCode(3)
                .setFlags(PendingIntent.FLAG_CANCEL_CURRENT)
                .build();

        PendingIntent pendingIntentPause = new PendingIntentBuilder()
                .setContext(appContext)
                .setIntent(resultIntent2)
                .setRequestCode(2)
                .setFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                .build();
        PendingIntent pendingIntentPlay = new PendingIntentBuilder()
                .setContext(appContext)
                .setIntent(resultIntent1)
                .setRequestCode(1)
                .setFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                .build();

        PendingIntent pendingIntentNext = new PendingIntentBuilder()
                .setContext(appContext)
                .setIntent(resultIntent5)
                .setRequestCode(5)
                .setFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                .build();

        PendingIntent pendingIntentPrev = new PendingIntentBuilder()
                .setContext(appContext)
                .setIntent(resultIntent4)
                .setRequestCode(4)
                .setFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                .build();

        PendingIntent pendingIntentFav = new PendingIntentBuilder()
                .setContext(appContext)
                .setIntent(resultIntent6)
                .setRequestCode(6)
                .setFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                .build();

        // The action names follow their extras, not their order: action5 is previous, action4
        // next, action1 play, action2 pause and action3 the stop button using the code 3 intent.
        NotificationCompat.Action action5 = new NotificationCompat.Action(
                R.drawable.icon_previous,
                appContext.getString(R.string.btPrevStation),
                pendingIntentPrev);

        NotificationCompat.Action action4 = new NotificationCompat.Action(
                R.drawable.icon_next,
                appContext.getString(R.string.btNextStation),
                pendingIntentNext);

        NotificationCompat.Action action1 = new NotificationCompat.Action(
                R.drawable.icon_play,
                appContext.getString(R.string.btPlay),
                pendingIntentPlay);

        NotificationCompat.Action action2 = new NotificationCompat.Action(
                R.drawable.icon_pause,
                appContext.getString(R.string.btPause),
                pendingIntentPause);

        NotificationCompat.Action action3 = new NotificationCompat.Action(
                R.drawable.icon_sound_wave,
                appContext.getString(R.string.btStop),
                pendingIntentSaveRecording);

        Station currentStation = AppHelper.currentStation;
        Bitmap logo = null;
        String providerName = "";
        if (currentStation != null) {
            logo = currentStation.getLogo(appContext);
            providerName = AppHelper.currentStation.getStyleName(appContext);
        }
        // Without a station logo the bundled default image is decoded, so views and large icon
        // still get a bitmap.
        if (logo == null) {
            logo = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.local_default);
        }

        // The play slot on both views is wired to play when paused and to pause when playing.
        if (isPaused) {
            notificationView.setOnClickPendingIntent(R.id.ibLocalPlay, pendingIntentPlay);
            notificationView.setImageViewResource(R.id.ibLocalPlay, ThemeHelper.getButtonIconId(appContext, ThemeHelper.ControlButton.Play));
            bigNotificationView.setOnClickPendingIntent(R.id.ibLocalPlayBig, pendingIntentPlay);
            bigNotificationView.setImageViewResource(R.id.ibLocalPlayBig, ThemeHelper.getButtonIconId(appContext, ThemeHelper.ControlButton.Play));
        } else {
            notificationView.setOnClickPendingIntent(R.id.ibLocalPlay, pendingIntentPause);
            notificationView.setImageViewResource(R.id.ibLocalPlay, ThemeHelper.getButtonIconId(appContext, ThemeHelper.ControlButton.Pause));
            bigNotificationView.setOnClickPendingIntent(R.id.ibLocalPlayBig, pendingIntentPause);
            bigNotificationView.setImageViewResource(R.id.ibLocalPlayBig, ThemeHelper.getButtonIconId(appContext, ThemeHelper.ControlButton.Pause));
        }

        // This sets the favourite icon from StationUtils.isCurrentFavorite, but
        // updateNotificationViews below sets it again from the station's isFavorite field when a
        // station is current.
        notificationView.setImageViewResource(R.id.ibLocalFavorites, ThemeHelper.getFavoriteIconId(appContext, StationUtils.isCurrentFavorite(appContext)));
        notificationView.setImageViewResource(R.id.ibLocalExit, ThemeHelper.getButtonIconId(appContext, ThemeHelper.ControlButton.Close));
        bigNotificationView.setImageViewResource(R.id.ibLocalExitBig, ThemeHelper.getButtonIconId(appContext, ThemeHelper.ControlButton.Close));
        notificationView.setImageViewResource(R.id.ibLocalNext, ThemeHelper.getButtonIconId(appContext, ThemeHelper.ControlButton.Next));
        notificationView.setImageViewResource(R.id.ibLocalPrev, ThemeHelper.getButtonIconId(appContext, ThemeHelper.ControlButton.Previous));
        notificationView.setImageViewBitmap(R.id.ivLocal, logo);
        bigNotificationView.setImageViewBitmap(R.id.ivLocalBig, logo);

        // Tapping the body opens ActivityMain and the exit button sends the code 3 intent; besides
        // the play slot, the big view wires only body and exit.
        notificationView.setOnClickPendingIntent(R.id.llLocalRoot, pendingIntentLaunchActivity);
        notificationView.setOnClickPendingIntent(R.id.ibLocalExit, pendingIntentSaveRecording);
        notificationView.setOnClickPendingIntent(R.id.ibLocalNext, pendingIntentNext);
        notificationView.setOnClickPendingIntent(R.id.ibLocalPrev, pendingIntentPrev);
        notificationView.setOnClickPendingIntent(R.id.ibLocalFavorites, pendingIntentFav);

        bigNotificationView.setOnClickPendingIntent(R.id.llLocalRootBig, pendingIntentLaunchActivity);
        bigNotificationView.setOnClickPendingIntent(R.id.ibLocalExitBig, pendingIntentSaveRecording);

        // Starting from a new builder keeps actions from earlier builds from piling up, since
        // addAction appends.
        notificationBuilder = null;
        notificationBuilder = new NotificationCompat.Builder(appContext, "com.mellabex.radionet.notification");
        // The later setPriority(2) overrides the PRIORITY_DEFAULT set just before.
        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        notificationBuilder.setSound(null);
        notificationBuilder.setPriority(2);

        notificationBuilder.setTicker(stationName);
        notificationBuilder.setContentText("");
        notificationBuilder.setLargeIcon(logo);
        notificationBuilder.setContentTitle(stationName);
        notificationBuilder.setContentIntent(pendingIntentLaunchActivity);
        // updateNotificationViews and createNotificationChannel both use notificationBuilder, so
        // they must come after it is created.
        updateNotificationViews(appContext, isPaused);
        createNotificationChannel(appContext);
        notificationBuilder.setSmallIcon(R.drawable.logo_small);

        // Three layouts: CustomStyle uses the custom views; BigTextStyle shows play or pause plus
        // action3 with a 64 dp logo and the style name as summary; any other kind uses MediaStyle
        // with previous, play or pause, next and action3.
        if (AppSettings.getNotificationKind(appContext) == IndexMapper.CustomStyle) {
            notificationBuilder.setCustomBigContentView(smallNotificationView).setCustomContentView(bigNotificationView);
        } else if (AppSettings.getNotificationKind(appContext) == IndexMapper.BigTextStyle) {

            if (isPaused) {
                notificationBuilder.addAction(action1);
            } else {
                notificationBuilder.addAction(action2);
            }

            Bitmap scaledLogo = PlayerUi.scaleBitmapDp(appContext, logo, 64);

            notificationBuilder.setLargeIcon(scaledLogo);
            notificationBuilder.addAction(action3);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .setSummaryText(providerName));
        } else {
            notificationBuilder.addAction(action5);

            if (isPaused) {
                notificationBuilder.addAction(action1);
            } else {
                notificationBuilder.addAction(action2);
            }

            notificationBuilder.addAction(action4);
            notificationBuilder.addAction(action3);
            // The compact view shows actions 1 and 3 in the order added above, the play or pause
            // button and action3; the cancel button sends the code 3 intent.
            notificationBuilder.setStyle(new MediaStyle().setShowCancelButton(true).setCancelButtonIntent(pendingIntentSaveRecording)
                    .setShowActionsInCompactView(1, 3));
            notificationBuilder.setSubText(providerName);
        }

        notification = notificationBuilder.build();
    }

    /**
     * Cancels any earlier timer so only one ticks, then runs updateElapsedTime at once and every
     * 500 ms on the timer's own thread.
     */
    private void updateElapsedTimer(Context context) {
        cancelElapsedTimer();
        elapsedTimer = new Timer();
        elapsedTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateElapsedTime(context);
            }
        }, 0, 500);
    }

    private void cancelElapsedTimer() {
        if (elapsedTimer != null) {
            elapsedTimer.cancel();
            elapsedTimer.purge();
            elapsedTimer = null;
        }
    }

    /**
     * Pauses, then forces an empty track through updateTrack, which marks the session paused, and
     * shows the pause label on the station rows.
     */
    private void pauseRequest() {
        pausePlayer();
        updateTrack(appContext, "", true);
        PlayerUi.updateStationRows(AppHelper.currentStation, appContext.getString(R.string.btPause));
    }

    /**
     * Decodes ServiceParams from the RadioServiceParams extra and acts on its action; it is
     * synchronized so intents arriving through start and bind do not interleave.
     */
    private synchronized void handleIntent(Intent intent) {
        // A null intent or one without extras leaves all state unchanged; a missing params extra
        // is passed on as an empty string.
        if (intent == null) {
            return;
        }

        AppHelper.applyLocale(this);

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        currentParams = new ServiceParams(bundle.getString("RadioServiceParams", ""));

        PlayerUi.logInfo("RadioNetService.DoParams", currentParams.getAction() + " " + (currentParams.isPause() ? "pause" : "play") + " " + currentParams.getName());

        // Runs for every action, stop included, so startForeground in the play and pause branches
        // has a notification to show; the equalizer is released before any action, and
        // initEqualizer rebuilds it once the player is ready.
        updateNotification(currentParams.getName(), currentParams.isPause());
        // release the equalizer
        releaseEqualizer();

        // Play clears track text and cover, builds a fresh player, goes foreground with id 22
        // (with the media playback type from API 34), takes the Wi-Fi lock and starts the stream.
        if (currentParams.getAction() == 0) { // Play
            AppHelper.trackInfo = "";
            currentTrackInfo = "";
            AppHelper.clearCover();
            initPlayer(this);
            if (Build.VERSION.SDK_INT < 34) {
                startForeground(22, notification);
            } else {
                startForeground(22, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            }
            acquireWifiLock(true);
            startPlaying();
            AppHelper.sendEvent(this, "AUDIO_SERVICE", "PLAY", currentParams.getName());
        } else if (currentParams.getAction() == 1) { // Pause
            // Pause still calls startForeground, so the service stays in the foreground showing
            // the paused notification.
            pauseRequest();
            if (Build.VERSION.SDK_INT < 34) {
                startForeground(22, notification);
            } else {
                startForeground(22, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            }
        } else if (currentParams.getAction() == 2) { // Stop
            // Stop tears down playback and stops the service, which leads to onDestroy.
            stopPlaybackAndReset();
            stopSelf();
        }
    }

    /**
     * A recording in progress is abandoned with a failure toast and the flag is cleared so
     * RecordTask stops copying; then the player is stopped and released, and cover and track text
     * are cleared.
     */
    private void stopPlaybackAndReset() {
        if (recording) {
            ToastUtils.showToastResDuration(appContext, R.string.toast_record_failed, Toast.LENGTH_LONG);
        }
        recording = false;
        stopPlayer();
        AppHelper.clearCover();
        RadioNetService.clearTrackInfo(appContext);
    }

    /**
     * Updates only the small view's favourite icon and reposts when a notification exists, then
     * notifies the listener either way.
     */
    public static void onFavoriteChanged(Context context, boolean isChecked) {
        if ((notification != null)
                && (smallNotificationView != null)
        ) {
            smallNotificationView.setImageViewResource(R.id.ibLocalFavorites, ThemeHelper.getFavoriteIconId(context, isChecked));
            postNotification(context);
        }

        if (listenerHolder.listener != null) {
            listenerHolder.listener.onResult(ServiceEvent.FavoriteStateChanged, "");
        }
    }

    /**
     * Focus is requested only when there is track info, so clearing the track does not ask for
     * focus.
     */
    private static void runMediaUpdate(boolean noInfo, Context context, String trackInfo, String providerName) {
        if (!noInfo) {
            requestAudioFocus(context);
        }
        applyMediaMetadata(context, trackInfo, providerName, noInfo);
    }

    private static boolean isHttpDataSourceError(PlaybackException error) {
        // This check accepts only errors whose code is 1002. It is true when a
        // BehindLiveWindowException appears anywhere in the cause chain.
        if (error.errorCode != 1002) {
            return false;
        }
        Throwable cause = error.getCause();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Walks the cause chain looking for "ICY 200 OK", the status line of servers that answer in
     * the ICY protocol; the walk stops at the first cause whose message is null.
     */
    private static boolean isIcyError(PlaybackException error) {
        Throwable cause = error.getCause();
        while ((cause != null) && (cause.getMessage() != null)) {
            if (cause.getMessage().contains("ICY 200 OK")) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    static boolean isBehindLiveWindow(PlaybackException error) {
        return isHttpDataSourceError(error);
    }

    static boolean isIcyProtocolError(PlaybackException error) {
        return isIcyError(error);
    }

    /**
     * resetPlayer becomes playerReady: true keeps the current player, false builds a new one.
     */
    static void retryPlayback(RadioNetService service, boolean resetPlayer) {
        service.preparePlayback(resetPlayer);
    }

    /**
     * Releases any earlier player, then builds one with buffer sizes from settings and attaches
     * the listener that drives status updates, retries and error reports.
     */
    private void initPlayer(Context context) {
        if (player != null) {
            try {
                stopAndResetPlayer();
            } catch (IllegalStateException ex) {
                PlayerUi.logError(ex);
            }
            player = null;
        }

        // maxBufferSize becomes max(50000, bufferSize), so the first value passed is never below
        // the third, nor the second below the first. A buffer size of 60000 raises both to 60000;
        // 20000 leaves them at 50000.
        DefaultAllocator allocator = new DefaultAllocator(true, 256, 0);
        int bufferSize = getBufferSize(this);
        int maxBufferSize = 50000;
        if (maxBufferSize < bufferSize) {
            maxBufferSize = bufferSize;
        }
        // Durations are in milliseconds: minimum and maximum buffer are both maxBufferSize,
        // playback starts once bufferSize is buffered, after a rebuffer once 5000 ms are buffered,
        // and 10 ms of back buffer are kept from the previous keyframe.
        DefaultLoadControl loadControl
                = new DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(maxBufferSize, maxBufferSize, bufferSize, 5000)
                .setBackBuffer(10, true)
                .build();

        DefaultRenderersFactory renderersFactory =
                new DefaultRenderersFactory(this)
                        .setExtensionRendererMode(2);

        analyticsListener = new DefaultTrackSelector(this);

        player =
                new ExoPlayer.Builder(context, renderersFactory)
                        .setTrackSelector(analyticsListener)
                        .setLoadControl(loadControl)
                        .build();

        // The listener uses the context passed to initPlayer, not appContext.
        player.addListener(new Player.Listener() {

            @Override
            public void onTracksChanged(Tracks trackGroups) {
                PlayerUi.logInfo("PlayerEventListener", "onTracksChanged");
            }

            @Override
            public void onEvents(Player player, Player.Events events) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                PlayerUi.logInfo("PlayerEventListener", playbackState + ", playWhenReady=" + playWhenReady);
                // Buffering shows the buffering status. Ready records the station as recent, shows
                // playing, rebuilds the equalizer, reports a pause when not set to play, begins
                // play in the UI when the params say started, and syncs volume and cast.
                switch (playbackState) {
                    case 2: // buffering
                        PlayerUi.updateStationRows(AppHelper.currentStation, context.getString(R.string.status_buffering));
                        break;
                    case 3: // ready
                        if (AppHelper.currentStation != null) {
                            PlayerUi.pushRecentId(context, AppHelper.currentStation.stationId);
                        }
                        PlayerUi.updateStationRows(AppHelper.currentStation, context.getString(R.string.status_playing));
                        initEqualizer();
                        if (!playWhenReady && (listenerHolder.listener != null)) {
                            listenerHolder.listener.onResult(ServiceEvent.Pause, "");
                        }
                        // Reads the static currentParams, which handleIntent must have set.
                        if ((getCurrentParams().isStarted())) {
                            PlayerUi.handlePlayerAction(context, PlayAction.BeginPlay, AppHelper.currentStation);
                        }
                        updateVolumeDucking();
                        sendCastPlay(context);
                        break;
                    case 4: // ended
                        // When a stream ends, retryPlayback with false tears down the player,
                        // builds a new one and resolves the URL again, so a live stream
                        // reconnects.
                        retryPlayback(RadioNetService.this, false);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                PlayerUi.logInfo("PlayerEventListener", "onIsPlayingChanged, isPlaying=" + isPlaying);
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onTimelineChanged(Timeline events, int reason) {

            }

            @Override
            public void onCues(List cues) {

            }

            @Override
            public void onCues(CueGroup cues) {

            }

            @Override
            public void onMetadata(Metadata metadata) {

            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {

            }

            @Override
            public void onSurfaceSizeChanged(int width, int height) {

            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                PlayerUi.logInfo("PlayerEventListener", "onLoadingChanged, isLoading=" + isLoading);
                // The loading flag is set the first time loading starts while playback is not
                // stopped; nothing here sets it back to false.
                if (isLoading && !isPlaybackStopped()) {
                    if (!getCurrentParams().loading) {
                        getCurrentParams().loading = true;
                    }
                }
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {

            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {

            }

            @Override
            public void onDeviceVolumeChanged(int reason, boolean playWhenReady) {

            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {

            }

            @Override
            public void onVolumeChanged(float volume) {

            }

            @Override
            public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {

            }

            @Override
            public void onRenderedFirstFrame() {

            }

            @Override
            public void onPlayerErrorChanged(PlaybackException error) {

            }

            @Override
            public void onPlayerError(PlaybackException error) {
                PlayerUi.logErrorIfNotBlank("PlayerEventListener", "onPlayerError");
                // Holds the error text, replaced below by the cause's text when there is one, and
                // goes into the PLAY_ERROR event.
                String reason = error.toString();

                // Nothing below runs without a network connection, so an error then is neither
                // retried nor reported here.
                if (AppHelper.isNetworkConnected(context)) {
                    // Falling behind the live window retries on the current player with a fresh
                    // source.
                    if (isBehindLiveWindow(error)) {
                        retryPlayback(RadioNetService.this, true);
                        AppHelper.logEvent(context, "PLAY_BEHIND_LIVE_WINDOW", getCurrentParams().getName());
                        return;
                    }

                    if (isIcyProtocolError(error)) {
                        // switch the stream URL from http to icy and reconnect
                        getCurrentParams().setUrl(getCurrentParams().getUrl().replaceFirst("^https?://", "icy://"));
                        retryPlayback(RadioNetService.this, true);
                        AppHelper.logEvent(context, "PLAY_PROTOCOL_ICY", getCurrentParams().getName());
                        return;
                    }

                    // Starts true and is cleared only by the silent cases below; the retry and SSL
                    // cases return before the report.
                    boolean reportError = true;

                    Throwable cause = error.getCause();
                    if (cause != null) {
                        reason = cause.toString();

                        // For chunk playlists, a 403 or 503 code taken from an
                        // InvalidResponseCodeException cause retries with the current player.
                        // Because the URL still ends in metadata.xml, the retry resolves the
                        // playlist again.
                        if (getCurrentParams().getUrl().endsWith("metadata.xml")) {
                            int code = -1;
                            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                                code = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                            }
                            if ((code == 403) || (code == 503)) {
                                retryPlayback(RadioNetService.this, true);
                                AppHelper.sendEvent(context, "PLAY_ERROR_BEHIND_CHUNK", getCurrentParams().getName(), reason);
                                return;
                            }
                        }

                        Throwable nestedCause = cause.getCause();

                        // The outcome depends on the cause. An InvalidResponseCodeException or an
                        // UnrecognizedInputFormatException is reported. Without a nested cause,
                        // anything else stays silent. A nested UnknownHostException
                        // or ProtocolException is reported. SSLHandshakeException is only logged.
                        // Timeout, refused connection or malformed URL retry with the current
                        // player. Any other nested cause stays silent. An error with no cause at
                        // all is reported.
                        boolean httpError = ((cause instanceof HttpDataSource.InvalidResponseCodeException)
                                || (cause instanceof UnrecognizedInputFormatException));
                        if (httpError || (nestedCause != null)) {

                            if (!httpError) {
                                if ((nestedCause instanceof UnknownHostException)
                                        || (nestedCause instanceof ProtocolException)) {
                                    // reported as a play error below
                                } else {
                                    if (nestedCause instanceof SSLHandshakeException) {
                                        PlayerUi.logError(nestedCause);
                                        // do not send event
                                        return;

                                    } else if ((nestedCause instanceof SocketTimeoutException)
                                            || (nestedCause instanceof ConnectException)
                                            || (nestedCause instanceof MalformedURLException)
                                    ) {
                                        retryPlayback(RadioNetService.this, true);
                                        return;

                                    } else {
                                        reportError = false;
                                    }
                                }
                            }
                        } else {
                            reportError = false;
                        }
                    }

                    // A reported error resets the play button and tells the listener only when
                    // playback had started, then changes the title, shows the error toast, logs
                    // PLAY_ERROR and stops the service.
                    if (reportError) {
                        if (getCurrentParams().isStarted()) {
                            PlayerUi.updatePlayButton(context, context.getString(R.string.title_play));
                            if (listenerHolder.listener != null) {
                                listenerHolder.listener.onResult(ServiceEvent.PlayError, "");
                            }
                        }
                        PlaybackController.sendAction(context, "RadionetActionChangeTitle", "", 2);
                        ToastUtils.showToastResDuration(context, R.string.radio_error, Toast.LENGTH_LONG);
                        AppHelper.sendEvent(context, "PLAY_ERROR", getCurrentParams().getName(), reason);
                        stopSelf();
                    }
                }
            }
        });
    }

    /**
     * Tells the listener an audio session began, then rebuilds the equalizer on the player's
     * session when settings enable it.
     */
    private void initEqualizer() {
        if (listenerHolder.listener != null) {
            listenerHolder.listener.onResult(ServiceEvent.AudioSessionBegin, "");
        }

        releaseEqualizer();

        if (AppSettings.isEqualizerEnabled(appContext)) {
            try {
                // Priority 0 on the player's audio session id.
                equalizer = new Equalizer(0, RadioNetService.getAudioSessionId());
                equalizer.setEnabled(true);
                short bandLevel;
                int preset = AppSettings.getEqualizerPresent(appContext);
                // A position above 0 is preset position - 1 (position 0 is the custom entry, as on
                // the equalizer screen). 0 or less means manual bands, each defaulting
                // to flat (0 mB).
                if (preset > 0) {
                    equalizer.usePreset((short) (preset - 1));
                } else {
                    short numberOfBands = equalizer.getNumberOfBands();
                    for (short i = 0; i < numberOfBands; i++) {
                        bandLevel = (short) AppSettings.getManualBandLevel(appContext, i, 0);
                        equalizer.setBandLevel(i, bandLevel);
                    }
                }
            } catch (IllegalArgumentException | UnsupportedOperationException ignore) {
                // A preset or band the device rejects resets the saved preset to 0, so the next
                // start uses manual bands; other runtime failures are only logged.
                AppSettings.setEqualizerPresent(appContext, 0);

            } catch (RuntimeException ex) {
                PlayerUi.logError(ex);
            }
        }
    }

    /**
     * AppHelper.volumeScale of the stored setting times 1000, truncated: 2.5 gives 2500.
     * initPlayer uses it as milliseconds.
     */
    public static int getBufferSize(Context context) {
        return (int) (AppHelper.volumeScale(AppSettings.getBufferSize(context)) * 1000);
    }

    /**
     * 0 when there is no player.
     */
    public static int getAudioSessionId() {
        return (player == null) ? 0 : player.getAudioSessionId();
    }

    /**
     * Starts the refresh timer, prepares with the player handleIntent just built, then requests
     * audio focus.
     */
    private void startPlaying() {
        PlayerUi.startRefreshTimer(appContext);
        preparePlayback(true);
        requestAudioFocus(appContext);
    }

    public static synchronized String getCurrentTrackInfo() {
        return currentTrackInfo;
    }

    static boolean isReconnectAllowed() {
        return reconnectAllowed;
    }

    static void setReconnectAllowed(boolean value) {
        reconnectAllowed = value;
    }

    /**
     * Reports how full the buffer is as track text and returns true only once it reaches 100%.
     */
    public static boolean updateBufferProgress(Context context) {
        long percent = 0L;
        boolean recovered = true;
        if (player != null) {
            try {
                // Time buffered ahead of the play position as a share of the buffer size: with a
                // 10000 ms buffer and 2500 ms ahead, percent is 25. Results are clamped to 0 to
                // 100; a zero buffer size throws, is logged and leaves 0.
                percent = 100L * (player.getBufferedPosition() - player.getCurrentPosition()) / getBufferSize(context);
                percent = Math.max(0L, Math.min(100L, percent));
            } catch (Exception ex) {
                PlayerUi.logError(ex);
            }
        }
        // 0 shows the buffering status and anything else the percent message; both go through
        // updateTrack without clear, so they show only while currentParams is set, the player is
        // active and the text changed.
        if (percent == 0L) {
            updateTrack(context, context.getResources().getString(R.string.status_buffering), false);
        } else {
            updateTrack(context, context.getResources().getString(R.string.msg_buff_percent, String.valueOf(percent)), false);
        }
        if (percent < 100L) {
            recovered = false;
        }
        return recovered;
    }

    /**
     * Sets the flag and starts a new RecordTask thread; an earlier thread is interrupted and its
     * reference replaced.
     */
    public static void startRecording(Context context) {
        recording = true;
        if (recordThread != null) {
            recordThread.interrupt();
            recordThread = null;
        }
        recordThread = new Thread(new RecordTask(context));
        recordThread.start();
    }

    /**
     * Removes receivers in the order they were registered; each failure is logged and the next one
     * is still tried.
     */
    private void unregisterReceivers() {
        unregisterHeadsetReceiver();
        unregisterMediaControlReceiver();
        unregisterConnectivityReceiver();
    }

    private void unregisterHeadsetReceiver() {
        try {
            ReceiverUtils.unregisterReceiver(this, headsetPlugReceiver);
            PlayerUi.logInfo("RadioNetService.unregisterReceiver", "HEADSET_PLUG");
        } catch (IllegalArgumentException ex) {
            PlayerUi.logError(ex);
            PlayerUi.logInfo("RadioNetService.unregisterReceiver", "HEADSET_PLUG = Failed");
        }
    }

    private void unregisterMediaControlReceiver() {
        try {
            ReceiverUtils.unregisterReceiver(this, mediaControlReceiver);
            PlayerUi.logInfo("RadioNetService.unregisterReceiver", "MEDIA_CONTROL");
        } catch (IllegalArgumentException ex) {
            PlayerUi.logError(ex);
            PlayerUi.logInfo("RadioNetService.unregisterReceiver", "MEDIA_CONTROL = Failed");
        }
    }

    private void unregisterConnectivityReceiver() {
        try {
            ReceiverUtils.unregisterReceiver(this, connectivityReceiver);
            PlayerUi.logInfo("RadioNetService.unregisterReceiver", "CONNECTIVITY");
        } catch (IllegalArgumentException ex) {
            PlayerUi.logError(ex);
            PlayerUi.logInfo("RadioNetService.unregisterReceiver", "CONNECTIVITY = Failed");
        }
        connectivityReceiver = null;
    }

    /**
     * Rebuilds and posts the notification from current state, deriving paused from isPlayerActive
     * and the station from AppHelper.currentStation. It needs an existing notification and
     * builder, so updateNotification has already made the custom views it reuses.
     */
    public static void refreshNotification(Context context) {
        if ((notification != null) && (notificationBuilder != null)) {
            Intent launchIntent = new Intent(context, ActivityMain.class);
            launchIntent.putExtra("com.mellabex.radionet.notificationresult", 0);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            Intent resultIntent3 = new Intent(context, NotificationActionsReceiver.class);
            resultIntent3.putExtra("com.mellabex.radionet.notificationresult", 3);
            Intent resultIntent2 = new Intent(context, NotificationActionsReceiver.class);
            resultIntent2.putExtra("com.mellabex.radionet.notificationresult", 2);
            Intent resultIntent1 = new Intent(context, NotificationActionsReceiver.class);
            resultIntent1.putExtra("com.mellabex.radionet.notificationresult", 1);
            Intent resultIntent5 = new Intent(context, NotificationActionsReceiver.class);
            resultIntent5.putExtra("com.mellabex.radionet.notificationresult", 5);
            Intent resultIntent4 = new Intent(context, NotificationActionsReceiver.class);
            resultIntent4.putExtra("com.mellabex.radionet.notificationresult", 4);

            PendingIntent pendingIntentLaunchActivity = new PendingIntentBuilder()
                    .setContext(context)
                    .setIntent(launchIntent)
                    .setRequestCode(0)
                    .setFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                    .setForActivity(true)
                    .build();

            PendingIntent pendingIntentSaveRecording = new PendingIntentBuilder()
                    .setContext(context)
                    .setIntent(resultIntent3)
                    .setRequestCode(3)
                    .setFlags(PendingIntent.FLAG_CANCEL_CURRENT)
                    .build();

            PendingIntent pendingIntentPause = new PendingIntentBuilder()
                    .setContext(context)
                    .setIntent(resultIntent2)
                    .setRequestCode(2)
                    .setFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                    .build();
            PendingIntent pendingIntentPlay = new PendingIntentBuilder()
                    .setContext(context)
                    .setIntent(resultIntent1)
                    .setRequestCode(1)
                    .setFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                    .build();

            PendingIntent pendingIntentNext = new PendingIntentBuilder()
                    .setContext(context)
                    .setIntent(resultIntent5)
                    .setRequestCode(5)
                    .setFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                    .build();

            PendingIntent pendingIntentPrev = new PendingIntentBuilder()
                    .setContext(context)
                    .setIntent(resultIntent4)
                    .setRequestCode(4)
                    .setFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                    .build();

            NotificationCompat.Action action5 = new NotificationCompat.Action(
                    R.drawable.icon_previous,
                    context.getString(R.string.btPrevStation),
                    pendingIntentPrev);

            NotificationCompat.Action action4 = new NotificationCompat.Action(
                    R.drawable.icon_next,
                    context.getString(R.string.btNextStation),
                    pendingIntentNext);

            NotificationCompat.Action action1 = new NotificationCompat.Action(
                    R.drawable.icon_play,
                    context.getString(R.string.btPlay),
                    pendingIntentPlay);

            NotificationCompat.Action action2 = new NotificationCompat.Action(
                    R.drawable.icon_pause,
                    context.getString(R.string.btPause),
                    pendingIntentPause);

            NotificationCompat.Action action3 = new NotificationCompat.Action(
                    R.drawable.icon_sound_wave,
                    context.getString(R.string.btStop),
                    pendingIntentSaveRecording);

            boolean isPlaying = isPlayerActive();
            boolean isPaused = !isPlaying;

            String providerName = "";
            String stationName = "";
            Bitmap logo = null;
            if (AppHelper.currentStation != null) {
                logo = AppHelper.currentStation.getLogo(context);
                stationName = AppHelper.currentStation.name;
                providerName = AppHelper.currentStation.getStyleName(context);
            }
            if (logo == null) {
                logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.local_default);
            }

            // A new builder on each refresh; this constructor takes no channel, which
            // createNotificationChannel supplies on Android 8 and later.
            notificationBuilder =
                    null;
            notificationBuilder =
                    new NotificationCompat.Builder(context);
            notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            notificationBuilder.setSound(null);
            notificationBuilder.setPriority(2);

            notificationBuilder.setTicker(stationName);
            notificationBuilder.setContentText("");
            notificationBuilder.setLargeIcon(logo);
            notificationBuilder.setContentTitle(stationName);
            notificationBuilder.setContentIntent(pendingIntentLaunchActivity);
            createNotificationChannel(context);
            notificationBuilder.setSmallIcon(R.drawable.logo_small);

            // Custom style only rewires the exit buttons to the new code 3 intent; the other
            // buttons keep the PendingIntents set by updateNotification.
            if (AppSettings.getNotificationKind(context) == IndexMapper.CustomStyle) {
                smallNotificationView.setOnClickPendingIntent(R.id.ibLocalExit, pendingIntentSaveRecording);
                bigNotificationView.setOnClickPendingIntent(R.id.ibLocalExitBig, pendingIntentSaveRecording);
                notificationBuilder.setCustomBigContentView(smallNotificationView).setCustomContentView(bigNotificationView);
            } else if (AppSettings.getNotificationKind(context) == IndexMapper.BigTextStyle) {

                if (isPaused) {
                    notificationBuilder.addAction(action1);
                } else {
                    notificationBuilder.addAction(action2);
                }

                Bitmap scaledLogo = PlayerUi.scaleBitmapDp(context, logo, 64);

                notificationBuilder.setLargeIcon(scaledLogo);
                notificationBuilder.addAction(action3);
                // The expanded text is the current AppHelper.trackInfo, so a refresh keeps the
                // track shown.
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .setSummaryText(providerName)
                        .bigText(AppHelper.trackInfo));
            } else {
                notificationBuilder.addAction(action5);

                if (isPaused) {
                    notificationBuilder.addAction(action1);
                } else {
                    notificationBuilder.addAction(action2);
                }

                notificationBuilder.addAction(action4);
                notificationBuilder.addAction(action3);
                notificationBuilder.setStyle(new MediaStyle().setShowCancelButton(true).setCancelButtonIntent(pendingIntentSaveRecording)
                        .setShowActionsInCompactView(1, 3));
                notificationBuilder.setSubText(providerName);
            }

            updateNotificationViews(context, isPaused);

            notification = notificationBuilder.build();
            postNotification(context);
        }
    }

    /**
     * Copies the current station's raw stream into an MP3 file in the music directory until the
     * stream ends, recording is cleared or the time limit passes, then tags the file or deletes
     * it.
     */
    private static class RecordTask implements Runnable {

        private final Context context;

        private RecordTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            recordProc(context);
        }

        private void recordProc(Context context) {
            FileOutputStream fileOutputStream = null;
            InputStream inputStream = null;

            String recordedFilePath;
            try {
                File mDirectory = new File(AppHelper.getMusicDirectory());
                if (!mDirectory.exists()) {
                    // On API 29+ a failure throws and is reported below. Earlier versions end the
                    // recording without a report when mkdir fails.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Files.createDirectory(mDirectory.toPath());
                    } else {
                        if (!mDirectory.mkdir()) {
                            recording = false;
                            return;
                        }
                    }
                }
                Station currentStation = AppHelper.currentStation;
                // With no station there is nothing to record, so state is reset and the task ends.
                if (currentStation == null) {
                    recording = false;
                    recordEnd = null;
                    recordStart = null;
                    return;
                }

                AppHelper.sendEvent(context, "RECORD", "START_RECORD", currentStation.name);
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault());
                recordStart = calendar.getTime();
                // The limit is MaxMinutesForRecord minutes after start; a value of 60 puts
                // recordEnd one hour after recordStart.
                calendar.add(Calendar.MINUTE, AppHelper.getParams(context).MaxMinutesForRecord);
                recordEnd = calendar.getTime();
                String textRecordStart = formatter.format(recordStart);
                // The name is "<station name>.<yyyy-MM-dd HH.mm.ss>.mp3", with any path separator
                // in the station name made "_" so the file stays in the folder.
                String fileName = currentStation.name.replace(File.separator, "_") + "." + textRecordStart + ".mp3";

                recordedFilePath = mDirectory.getAbsolutePath() + File.separator + fileName;
                File outputFile = new File(recordedFilePath);

                fileOutputStream =
                        new FileOutputStream(outputFile);

                String playURL = currentStation.getSelectedStream(context);
                if (playURL.startsWith("icy")) {
                    playURL = playURL.replaceFirst("icy", "http");
                }

                inputStream = new URL(playURL).openStream();

                recording = true;
                Date timeNow = new Date();

                // Reads and writes one byte at a time. timeNow is refreshed only after a write,
                // and the loop ends at end of stream, when recording is cleared, or when recordEnd
                // is reached.
                while (true) {
                    int streamByte = inputStream.read();
                    if (streamByte != -1 && (recording && recordEnd.after(timeNow))) {
                        fileOutputStream.write(streamByte);
                        timeNow = new Date();
                    } else {
                        break;
                    }

                }
                fileOutputStream.close();

                // Files under 10000 bytes are deleted and reported as RecordError with empty text;
                // larger ones get ID3 tags with the app's player name as title, country as artist,
                // station name as album and style as genre.
                if (outputFile.length() < 10 * 1000L) {
                    outputFile.delete();
                    if (getListenerHolder().listener != null) {
                        getListenerHolder().listener.onResult(ServiceEvent.RecordError, "");
                    }
                } else {
                    // save meta data
                    saveRecording(recordedFilePath,
                            context.getString(R.string.title_radio_player),
                            currentStation.getCountryName(context),
                            currentStation.name,
                            currentStation.getStyleName(context));
                }
                AppHelper.sendEvent(context, "RECORD", "STOP_RECORD", currentStation.name);

            } catch (NullPointerException | IOException ex) {
                // On API 29 and later an AccessDeniedException is reported with the text Access
                // Denied; other IO errors and NullPointerException send RecordError with empty
                // text. The error is logged either way.
                if (getListenerHolder().listener != null) {
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (ex instanceof AccessDeniedException)) {
                        getListenerHolder().listener.onResult(ServiceEvent.RecordError, "Access Denied");
                    } else {
                        getListenerHolder().listener.onResult(ServiceEvent.RecordError, "");
                    }
                }
                PlayerUi.logError(ex);
            } finally {
                // Closes both streams on every path; the output stream may already have been
                // closed by the normal path.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        PlayerUi.logError(ex);
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException ex) {
                        PlayerUi.logError(ex);
                    }
                }
            }
            // reset recording state
            recording = false;
            // Reached after the try completes or an error is caught; the early returns above reset
            // the flag themselves.
            recordEnd = null;
            recordStart = null;
        }
    }

    /**
     * Reads the file's existing tag set and writes title, artist, album and genre into it; when
     * the read yields null nothing is written, and write or IO failures are logged.
     */
    private static void writeRecordingTags(String filePath, String title, String artist, String album, String genre) {
        try {
            MyID3 audioFileIO = new MyID3();
            File audio = new File(filePath);
            MusicMetadataSet fileTag = audioFileIO.read(audio);
            if (fileTag != null) {
                MusicMetadata audioTag = new MusicMetadata("name");
                audioTag.setSongTitle(title);
                audioTag.setArtist(artist);
                audioTag.setGenre(genre);
                audioTag.setAlbum(album);
                audioFileIO.update(audio, fileTag, audioTag);
            }
        } catch (ID3WriteException | IOException ex) {
            PlayerUi.logError(ex);
        }
    }

    /**
     * Called after a recording; it only forwards to writeRecordingTags.
     */
    static void saveRecording(String recordedFilePath, String title, String artist, String album, String genre) {
        writeRecordingTags(recordedFilePath, title, artist, album, genre);
    }

    /**
     * Binding also processes the intent; returning null gives binders no interface to call.
     */
    @Override
    public IBinder onBind(Intent intent) {
        handleIntent(intent);
        return null;
    }

    /**
     * Each start processes the intent and returns Service's default start mode; a restart with a
     * null intent returns early in handleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rebinding processes the intent like a start.
     */
    @Override
    public void onRebind(Intent intent) {
        handleIntent(intent);
        super.onRebind(intent);
    }

    /**
     * Sets the context, marks the first connectivity broadcast to be skipped, prepares the
     * session, registers receivers, clears static state from any earlier instance, then starts the
     * elapsed timer.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // Makes the connectivity receiver ignore its first broadcast, such as the sticky one
        // delivered on registration, rather than restart playback.
        reconnectAllowed = true;

        ensureMediaSession(this);
        registerReceivers();
        // Runs after the session exists, so its resetMediaSession leaves the session stopped with
        // blank metadata; it also nulls the audioManager that ensureMediaSession just fetched.
        releaseAll();

        updateElapsedTimer(this);
    }

    @Override
    public void onDestroy() {
        // Volume is saved before shutdown because releaseAll nulls audioManager; initVolume can
        // restore it on the next start.
        if (audioManager != null) {
            PlayerUi.logInfo("RadioNetService.SoundVolume.Destroy", String.valueOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)));
            AppSettings.setSoundVolume(this, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
        // Playback is torn down before the receivers are removed and before listeners get the Stop
        // event.
        shutdown();
        unregisterReceivers();
        if (listenerHolder.listener != null) {
            listenerHolder.listener.onResult(ServiceEvent.Stop, "");
        }
        // The elapsed timer is cancelled last, after the Stop event is sent.
        cancelElapsedTimer();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Orientation changes are forwarded to PlaybackController as an action.
        PlaybackController.sendAction(this, "RadionetActionChangeOrientation", "", 0);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Reacts to focus changes through PlaybackController and PlayerUi using the application
     * context; one instance is shared by every focus request.
     */
    private static class AudioFocusListener
            implements AudioManager.OnAudioFocusChangeListener {

        private final Context appContext;

        private AudioFocusListener(Context context) {
            this.appContext = context.getApplicationContext();
        }

        @Override
        public void onAudioFocusChange(int focusChange) {

            switch (focusChange) {

                case AudioManager.AUDIOFOCUS_GAIN:
                    // Resumes only when a focus loss paused playback; on every gain the volume
                    // returns to 1, or 0 while casting, when a player exists.
                    if (isResumeOnFocus()) {
                        setResumeOnFocus(false);
                        // Resume playback
                        if (AppHelper.currentStation != null) {
                            PlaybackController.updateState(appContext, AppHelper.currentStation, appContext.getString(R.string.status_playing), false, 0);
                            PlayerUi.updatePlayButton(appContext, appContext.getString(R.string.status_playing));
                        }
                    }
                    updateVolumeDucking();
                    break;

                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    // Ducks to 0.1 and restores after 3000 ms through scheduleVolumeRestore.
                    if (isPlayerActive()) {
                        getPlayer().setVolume(.1f);
                        scheduleVolumeRestore();
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Pauses through the state update only when the player is active, and
                    // remembers to resume on the next gain.
                    if (isPlayerActive()) {
                        // Lost focus: pause and resume once focus comes back
                        PlaybackController.updateState(appContext, AppHelper.currentStation, appContext.getString(R.string.btPause), true, 1);
                        PlayerUi.updatePlayButton(appContext, appContext.getString(R.string.btPause));
                        setResumeOnFocus(true);
                    }
                    break;
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                    // This duck has no timer; the next AUDIOFOCUS_GAIN restores the volume through
                    // updateVolumeDucking.
                    if (isPlayerActive()) {
                        getPlayer().setVolume(.1f);
                    }
                    break;
                }
            }
        }

        /**
         * new Handler() binds to the looper of the thread running this callback, and the restore
         * runs there after 3000 ms.
         */
        private void scheduleVolumeRestore() {
            Handler handler = new Handler();
            handler.postDelayed(AudioFocusListener::restoreVolume, 3000);
        }

        private static void restoreVolume() {
            updateVolumeDucking();
            PlayerUi.logInfo("AudioFocusChange", "VolumeDelay");
        }
    }

    /**
     * Events sent to the listener; each code equals the constant's position in the list, 0 to 14.
     */
    public enum ServiceEvent {
        Subscription(0),
        EarnedReward(1),
        UpdateFinished(2),
        TrackInfoChange(3),
        TrackCoverChanged(4),
        Buffering(5),
        AudioSessionBegin(6),
        Pause(7),
        Stop(8),
        FavoriteStateChanged(9),
        PlayError(10),
        RecordError(11),
        RefreshLogos(12),
        Timer(13),
        Close(14);

        final int code;

        ServiceEvent(int code) {
            this.code = code;
        }
    }
}
// CHECKSTYLE.ON: MethodName
