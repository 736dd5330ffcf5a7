/*
 * Hosts the full-screen player for one radio station, sitting between the user and the static
 * state of RadioNetService, PlaybackController and AppHelper. Button taps, menu items and key
 * events drive playback, recording, stream choice, favorites, sharing, shortcuts and web searches,
 * while SetActiveRadio redraws the whole screen for whichever station is current. onResume picks
 * the station, registers for service events and starts a one-second Timer that keeps the play icon
 * in sync, and onPause undoes all of it. Service events arrive through onResult and are marshalled
 * onto the UI thread. The static animationHandler drives the blinking record icon, and its
 * nullness doubles as the flag that recording is being shown.
 */
package com.mellabex.radionet.forms;

import app.config.ListenerHolder;
import app.config.AppHelper;
import app.config.AppSettings;
import app.config.PlayerUi;
import app.config.ScaledImageSpan;
import app.config.Station;
import app.config.StationUtils;
import app.config.ThemeHelper;
import app.config.ToastUtils;
import com.mellabex.radionet.enums.PlayAction;
import app.config.PendingIntentBuilder;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import com.mellabex.radionet.R;
import com.mellabex.radionet.service.PlaybackController;
import com.mellabex.radionet.service.RadioNetService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ActivityPlay extends AppCompatActivity implements ListenerHolder.Listener {
	/**
	 * Intent extra key holding a station id; CreateShortcut writes it and ProcessExtras reads it
	 * from this activity's launch intent.
	 */
	private static final String EXTRA_SHORTCUT_STATIONID = "RADIONET.EXTRA_SHORTCUT_STATIONID";

	/**
	 * Item ids for the menu entries added in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_SEARCH_YOUTUBE = 1001;
	private static final int MENU_SEARCH_WEB = 1002;
	private static final int MENU_SHARE = 1003;
	private static final int MENU_SHORTCUT = 1004;
	private static final int MENU_FAVORITES_ADD = 1005;
	private static final int MENU_FAVORITES_REMOVE = 1006;

	/**
	 * Station on screen. onCreate resets it to null, so the first SetActiveRadio call has to find
	 * it through its fallback chain.
	 */
	private Station currentStation;
	private ImageView playButton, nextButton, nextRadioButton, previousButton, previousRadioButton, logoView, recordButton;
	private TextView nameView, detailView, trackView, timerView, extraView, titleView;
	/**
	 * Original spinner background, saved in onStart so SetActiveRadio can put it back for stations
	 * that have more than one stream after clearing it for single-stream ones.
	 */
	private Drawable spinnerBackground;
	private Spinner spinner;
	private SeekBar volumeBar;
	private FrameLayout adContainer;
	/**
	 * Both stay null until onCreateOptionsMenu runs, which is why SetActiveRadio and onResult
	 * check them before toggling.
	 */
	private MenuItem favoriteMenuItem, unfavoriteMenuItem;

	// Handler for updating UI timer
	private static Handler animationHandler;
	private ActionBar actionBar;
	/**
	 * True only when Play Services report success and the CastContext setup in onCreate threw
	 * nothing; every cast call is gated on it.
	 */
	private boolean mediaRouteEnabled;
	/**
	 * Same object as this; lambdas and dialogs use it where a plain this would point at the inner
	 * class.
	 */
	private AppCompatActivity activityContext;
	private CastContext castContext;
	/**
	 * Cast introduction overlay currently on screen, or null once it has been dismissed.
	 */
	private IntroductoryOverlay introductoryOverlay;
	private SessionManagerListener<CastSession> mSessionManagerListener;
	private CastStateListener castStateListener;

	/**
	 * Static, so a new activity instance can still cancel the poller started by an earlier one. A
	 * cancelled Timer cannot be rescheduled, so UpdateTimer always creates a fresh one.
	 */
	private static Timer updateTimer;
	/**
	 * Station id taken from a shortcut launch. Zero means nothing is pending, and SetActiveRadio
	 * resets it to zero once it has been used.
	 */
	private static int pendingStationId;

	/**
	 * One listener serves every control button and dispatches on the view id. The previous and
	 * next station thumbnails get it in SetActiveRadio, and only when a neighbour station exists.
	 */
	private final OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.Play:
					// Toggles on the service's player state rather than on the icon that is
					// currently shown.
					if (RadioNetService.isPlayerActive()) {
						StopMediaPlayer(v.getContext());
					} else {
						StartMediaPlayer(v.getContext());
					}
					break;
				case R.id.Previous: {
					// Both backward buttons take the station before the current one. The cover is
					// cleared before SetActiveRadio so the new station's logo replaces the last
					// track's artwork.
					final Station rez = StationUtils.getNextStation(v.getContext(), false);
					PlayerUi.handlePlayerAction(v.getContext(), PlayAction.PlayNew, rez);
					AppHelper.clearCover();
					SetActiveRadio(rez);
					break;
				}
				case R.id.PreviousRadio: {
					final Station rez = StationUtils.getNextStation(v.getContext(), false);
					PlayerUi.handlePlayerAction(v.getContext(), PlayAction.PlayNew, rez);
					AppHelper.clearCover();
					SetActiveRadio(rez);
					break;
				}
				case R.id.Next: {
					// Same flow as the backward buttons, with true asking for the following
					// station.
					final Station rez = StationUtils.getNextStation(v.getContext(), true);
					PlayerUi.handlePlayerAction(v.getContext(), PlayAction.PlayNew, rez);
					AppHelper.clearCover();
					SetActiveRadio(rez);
					break;
				}
				case R.id.NextRadio: {
					final Station rez = StationUtils.getNextStation(v.getContext(), true);
					PlayerUi.handlePlayerAction(v.getContext(), PlayAction.PlayNew, rez);
					AppHelper.clearCover();
					SetActiveRadio(rez);
					break;
				}
				case R.id.logo:
					ShowIntentFullScreen(v.getContext());
					break;
				case R.id.Record:
					// The checks run in order, and the first one that fails shows its toast:
					// metadata.xml streams, then storage, then the record capability, then premium
					// access or the free-record parameter, then the storage permission.
					if (currentStation != null && currentStation.getSelectedStream(v.getContext()).contains("metadata.xml")) {
						ToastUtils.showToastResDuration(v.getContext(), R.string.record_online_forbidden, Toast.LENGTH_SHORT);
					} else if (!AppHelper.isStorageAvailable(v.getContext())) {
						ToastUtils.showToastResDuration(v.getContext(), R.string.record_storage_message, Toast.LENGTH_SHORT);
					} else if (!AppHelper.canRecord(v.getContext())) {
						ToastUtils.showToastResDuration(v.getContext(),R.string.can_record_message, Toast.LENGTH_SHORT);
					} else {
						if (!AppHelper.isPremiumOrFriend(v.getContext()) && !AppHelper.getParams(v.getContext()).IsFreeRecord) {
							ToastUtils.showToastResDuration(v.getContext(), R.string.feature_access_message, Toast.LENGTH_SHORT);
						} else if (ContextCompat.checkSelfPermission(activityContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							// Request code 50 brings the result back to
							// onRequestPermissionsResult, which calls CheckRecord when the
							// permission is granted.
							ActivityCompat.requestPermissions(activityContext, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 50);
						} else {
							CheckRecord();
						}
					}
					break;
				case R.id.Equalizer:
					if (!AppHelper.isPremiumOrFriend(v.getContext()) && !AppHelper.getParams(v.getContext()).IsFreeEqualizer) {
						ToastUtils.showToastResDuration(v.getContext(), R.string.feature_access_message, Toast.LENGTH_SHORT);
					} else {
						// Runtime permissions exist only on API 23 and up, so older devices go
						// straight to the equalizer.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							int recordCheck = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
							int internetCheck = checkSelfPermission(Manifest.permission.INTERNET);
							List<String> EqualizerPermissions = new ArrayList<>();
							if (recordCheck != PackageManager.PERMISSION_GRANTED) { EqualizerPermissions.add(Manifest.permission.RECORD_AUDIO); }
							if (internetCheck != PackageManager.PERMISSION_GRANTED) { EqualizerPermissions.add(Manifest.permission.INTERNET); }
							if (!EqualizerPermissions.isEmpty()) {
								// Returns without opening the equalizer. Request code 51 reopens
								// it from onRequestPermissionsResult once the first permission is
								// granted.
								requestPermissions(EqualizerPermissions.toArray(new String[EqualizerPermissions.size()]), 51);
								return;
							}
						}
						Intent equalizerIntent = new Intent(v.getContext(), ActivityEqualizer.class);
						// NO_HISTORY keeps the equalizer off the back stack once the user leaves
						// it.
						startActivity(equalizerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
					}
					break;
			}
		}
	};

	/**
	 * Blink loop for the record button, started by UpdateAnimation on animationHandler. While
	 * recording it reposts itself every 500 ms. It writes the elapsed time to timerView, which the
	 * service's Timer event also uses for its countdown.
	 */
	private final Runnable animationRunnable = new Runnable() {
		// Index into frames for the next tick; it alternates between 0 and 1.
		int frameIndex = 0;

		final int[] frames = new int[] { R.drawable.icon_record_on, R.drawable.icon_record_off };

		@Override
		public void run() {
			// Stays empty when recording has stopped or has no start time, which blanks timerView.
			String timeString = "";
			if (RadioNetService.recording) {
				if (RadioNetService.recordStart != null) {
					// Elapsed time is split into hours, minutes within the hour and seconds within
					// the minute. For 3,725,000 ms that gives 1 h, 62 − 60 = 2 min and 3725 − 3720
					// = 5 s, shown as 01:02:05.
					long milliseconds = System.currentTimeMillis() - RadioNetService.recordStart.getTime();
					if (milliseconds > 0) {
						timeString = String.format(
								Locale.getDefault(),
								"%02d:%02d:%02d",
								TimeUnit.MILLISECONDS.toHours(milliseconds),
								TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)),
								TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
					}
				}
				// Shows the current frame, then advances the index with wrap-around, so the icon
				// flips between on and off every 500 ms.
				recordButton.setImageResource(frames[frameIndex]);
				frameIndex++;
				if (frameIndex > frames.length - 1) {
					frameIndex = 0;
				}
				// Self-repost keeps the loop alive. ClearHandler removes it and nulls
				// animationHandler.
				animationHandler.postDelayed(this, 500);
			} else {
				// Recording has ended: the icon is left on the off frame and the handler is
				// cleared, so CheckRecord will offer to start a new recording.
				recordButton.setImageResource(frames[1]);
				ClearHandler();
			}
			timerView.setText(timeString);
		}
	};

	/**
	 * Create the activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is applied before setContentView so the inflated layout picks it up.
		ThemeHelper.applyTheme(this);

		activityContext = this;

		// Installs a process-wide handler, so an uncaught exception on any thread reaches
		// PlayerUi.handleCrash.
		Thread.setDefaultUncaughtExceptionHandler(this::onUncaughtException);

		setContentView(R.layout.activity_play);

		PlayerUi.setStatusBar(getWindow(), false);

		overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);

		// Must run before onResume, because SetActiveRadio consumes the pending shortcut station
		// id stored here.
		ProcessExtras(getIntent().getExtras());

		// Gradient from two theme colours, top to bottom, painted behind the whole layout.
		final GradientDrawable gradientBackcolor = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { ThemeHelper.getColor(this, 4), ThemeHelper.getColor(this, 1) });
		findViewById(R.id.LayoutLinear).setBackground(gradientBackcolor);

		logoView = findViewById(R.id.logo);
		recordButton = findViewById(R.id.Record);
		playButton = findViewById(R.id.Play);
		previousButton = findViewById(R.id.Previous);
		previousRadioButton = findViewById(R.id.PreviousRadio);
		nextButton = findViewById(R.id.Next);
		nextRadioButton = findViewById(R.id.NextRadio);
		trackView = findViewById(R.id.Track);
		timerView = findViewById(R.id.timer);
		nameView = findViewById(R.id.Name);
		extraView = findViewById(R.id.Extra);
		detailView = findViewById(R.id.Detail);
		volumeBar = findViewById(R.id.volumeBar);
		adContainer = findViewById(R.id.adView1);

		// A custom action bar layout holds the title and the cast route button that onStart and
		// the cast code look up.
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.actionbar_layout);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setBackgroundDrawable(new ColorDrawable(ThemeHelper.getColor(this, 4)));
		}

		// Forces SetActiveRadio to choose the station again on the first resume instead of keeping
		// a stale one.
		currentStation = null;

		if (AppSettings.isKeepScreenOn(this)) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// Check for Google Play Services
		mediaRouteEnabled = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
		// The listener is created here but registered only in onResume, together with the session
		// listener.
		if (mediaRouteEnabled) {
			castStateListener = this::OnCastStateChanged;

			// Any failure while getting the shared CastContext or wiring the route button turns
			// cast support off for this activity.
			try {
				castContext = CastContext.getSharedInstance(this);
				CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), (MediaRouteButton) actionBar.getCustomView().findViewById(R.id.media_route_button));
				CreateSessionListener();
			} catch (Exception e) {
				mediaRouteEnabled = false;
			}
		} else {
			// Without Play Services the route button is hidden, so ShowCastOverlay never finds it
			// visible.
			actionBar.getCustomView().findViewById(R.id.media_route_button).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		// Wiring is redone on every start. Listeners set on the same views simply replace the
		// earlier ones.
		titleView = actionBar.getCustomView().findViewById(R.id.list_item_title);

		previousButton.setImageDrawable(ThemeHelper.createButtonStateDrawable(this, ThemeHelper.ControlButton.Previous));
		nextButton.setImageDrawable(ThemeHelper.createButtonStateDrawable(this, ThemeHelper.ControlButton.Next));

		spinner = findViewById(R.id.SpinnerTrackNumber);
		// Captured before SetActiveRadio may clear it for a single-stream station.
		spinnerBackground = spinner.getBackground();

		playButton.setOnClickListener(clickListener);
		logoView.setOnClickListener(clickListener);
		recordButton.setOnClickListener(clickListener);
		previousButton.setOnClickListener(clickListener);
		nextButton.setOnClickListener(clickListener);
		findViewById(R.id.Equalizer).setOnClickListener(clickListener);

		// Enable the marquee on the track title
		trackView.setSelected(true);
		trackView.setTextColor(ThemeHelper.getAccentColor(this));
		trackView.setTypeface(trackView.getTypeface(), Typeface.ITALIC);

		// Tapping the track title copies its trimmed text to the clipboard. Blank text is ignored.
		trackView.setOnClickListener(view -> {
			String text = ((TextView) view).getText().toString().trim();
			if(!text.equals("")) {
				ClipboardManager cbManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				if (cbManager != null) {
					cbManager.setPrimaryClip(ClipData.newPlainText("label", text));
					ToastUtils.showToast(this, "Copied successfully!", Toast.LENGTH_SHORT);
				}
			}
		});
		// The timer line starts hidden; onResult shows it when a countdown arrives.
		timerView.setVisibility(View.GONE);
		timerView.setText("");

		final int accentColor = ThemeHelper.getAccentColor(this);
		timerView.setTextColor(accentColor);
		nameView.setTextColor(accentColor);
		extraView.setTextColor(accentColor);
		detailView.setTextColor(accentColor);

		// Makes sure the service's media session exists before this screen drives playback.
		RadioNetService.ensureMediaSession(this);

		PlayerUi.bindVolumeSeekBar(volumeBar);

		// LoadAd clears the ad container on each start.
		LoadAd();
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Null keeps the current station if there is one, otherwise it falls back to the shared or
		// last-saved station. It also clears trackView.
		SetActiveRadio(null);
		// Resumes the record blink if recording went on while the screen was away.
		UpdateAnimation();
		RadioNetService.setEventListenerWithFlag(this, true);
		// Starts the one-second poll. Its StopUpdateTimer call also blanks trackView.
		UpdateTimer();
		// Runs after SetActiveRadio and UpdateTimer because both of them clear trackView; set any
		// earlier, the restored title would be wiped.
		trackView.setText(AppHelper.trackInfo);
		if (mediaRouteEnabled && castContext != null) {
			// Paired with the removals in onPause, so cast callbacks reach only a resumed
			// activity.
			castContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
			castContext.addCastStateListener(castStateListener);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Everything started or registered in onResume is torn down here: the poller, the blink
		// loop, the service stop timer and the event listener.
		StopUpdateTimer();
		ClearHandler();
		RadioNetService.cancelStopTimer();
		RadioNetService.setEventListener(null);
		if (mediaRouteEnabled && castContext != null) {
			castContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
			castContext.removeCastStateListener(castStateListener);
		}
		super.onPause();
	}

	/**
	 * Create the menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Reads currentStation.isFavorite, so it relies on SetActiveRadio having assigned the
		// station during onResume.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_main, menu);

		Drawable youtubeIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_play_circle_outline, null);
		Drawable googleIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_google, null);
		Drawable shareIcon = ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_menu_share, null);
		Drawable shortcutIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.home_color_plus, null);
		Drawable favoriteIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star, null);
		Drawable unfavoriteIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_off, null);

		// Every title goes through BuildMenuTitle so an icon is drawn in front of the text.
		menu.add(0, MENU_SEARCH_WEB, 1, BuildMenuTitle(googleIcon, getResources().getString(R.string.menu_search_web_with_google)));
		menu.add(0, MENU_SEARCH_YOUTUBE, 2, BuildMenuTitle(youtubeIcon, getResources().getString(R.string.menu_search_youtube)));
		menu.add(0, MENU_SHARE, 3, BuildMenuTitle(shareIcon, getResources().getString(R.string.menu_share)));
		menu.add(0, MENU_SHORTCUT, 4, BuildMenuTitle(shortcutIcon, getResources().getString(R.string.menu_shortcut)));
		// The add and remove favorite items are kept in fields so they can be toggled later
		// without searching the menu.
		favoriteMenuItem = menu.add(0, MENU_FAVORITES_ADD, 4, BuildMenuTitle(favoriteIcon, getResources().getString(R.string.menu_favorite_add)));
		unfavoriteMenuItem = menu.add(0, MENU_FAVORITES_REMOVE, 4, BuildMenuTitle(unfavoriteIcon, getResources().getString(R.string.menu_favorite_remove)));

		// Exactly one of the two favorite items is visible at a time.
		favoriteMenuItem.setVisible(!currentStation.isFavorite);
		unfavoriteMenuItem.setVisible(currentStation.isFavorite);

		return true;
	}

	/**
	 * Builds a menu label with an inline icon. Four spaces are prepended and a ScaledImageSpan
	 * covering index 0 to 1 replaces the first space with the drawable at 20 dp. For "Share" the
	 * label becomes "    Share", with the icon on the first character and three spaces of padding.
	 */
	private CharSequence BuildMenuTitle(Drawable drawable, String text) {
		ThemeHelper.applyDrawableAlpha(this, drawable, true);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		SpannableString ss = new SpannableString("    " + text);
		ss.setSpan(new ScaledImageSpan(drawable, "", PlayerUi.dpToPx(this, 20)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}

	/*
	 * Handle menu option selections
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false for the custom items lets the framework continue its normal handling;
		// only home is reported as consumed.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case MENU_SEARCH_YOUTUBE:
				// Searching YouTube needs premium or friend access. An empty search text does
				// nothing at all.
				if (AppHelper.isPremiumOrFriend(this)) {
					String searchText = GetSearchText(this);
					if (!searchText.equals("")) {
						// ACTION_SEARCH bound to the YouTube package passes through
						// startActivityForResult below, which shows a toast when no app resolves
						// it.
						Intent intentYouTubeSearch = new Intent("android.intent.action.SEARCH");
						intentYouTubeSearch.setPackage("com.google.android.youtube");
						intentYouTubeSearch.putExtra("query", searchText);
						intentYouTubeSearch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intentYouTubeSearch);

						AppHelper.sendEvent(this, "YOUTUBE_SEARCH", currentStation.name, searchText);
					}
				} else {
					ToastUtils.showToastResDuration(this, R.string.feature_access_message, Toast.LENGTH_SHORT);
				}

				// Returned for YouTube whether or not a search was started.
				return false;
			case MENU_SEARCH_WEB:
				// A WEB_SEARCH intent with no matching app falls back to a Google results URL in
				// startActivityForResult.
				String searchText = GetSearchText(this);
				if (!searchText.equals("")) {
					Intent intentWebSearch = new Intent("android.intent.action.WEB_SEARCH");
					intentWebSearch.putExtra("query", searchText);
					startActivity(intentWebSearch);
					AppHelper.sendEvent(this, "WEB_SEARCH", currentStation.name, searchText);
				}
				return false;
			case MENU_SHARE:
				// Shares plain text naming the station through the system chooser.
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.SUBJECT", getResources().getText(R.string.listen));
				intent.putExtra("android.intent.extra.TEXT", getString(R.string.i_am_listen_radio, currentStation.name));
				startActivity(Intent.createChooser(intent, getResources().getText(R.string.listen)));

				AppHelper.logEvent(this, "SHARE", currentStation.name);
				return false;
			case MENU_SHORTCUT:

				// Nothing happens unless the user confirms; the yes button calls
				// OnShortcutConfirmed, which calls CreateShortcut.
				AlertDialog.Builder shortcutAlertDialog = new AlertDialog.Builder(this);
				shortcutAlertDialog.setTitle(android.R.string.dialog_alert_title);
				shortcutAlertDialog.setMessage(getString(R.string.shortcut_message));
				shortcutAlertDialog.setPositiveButton(android.R.string.yes, this::OnShortcutConfirmed);
				shortcutAlertDialog.setNegativeButton(android.R.string.no, null);
				AlertDialog dialog = shortcutAlertDialog.create();
				dialog.show();

				return false;
			case MENU_FAVORITES_ADD:
				// At most 100 favorites. At or above that count only an alert is shown, and
				// nothing is stored.
				if (StationUtils.getFavoriteCount(this) >= 100) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
					dialogBuilder.setTitle(android.R.string.dialog_alert_title);
					dialogBuilder.setMessage(getString(R.string.maxlimit_favorite_error, String.valueOf(100)));
					dialogBuilder.setPositiveButton(android.R.string.ok, null);
					dialogBuilder.setIcon(android.R.drawable.presence_offline);
					AlertDialog maxLimitDialog = dialogBuilder.create();
					maxLimitDialog.show();
				} else {
					// The flag is set in memory first so that StationUtils.setFavorite and
					// notifyFavoriteChanged read the new state.
					currentStation.isFavorite = true;

					// The service is told only when this station is the one it is playing, as
					// recorded in AppHelper.currentStation.
					if (AppHelper.currentStation != null && AppHelper.currentStation.stationId == currentStation.stationId) {
						RadioNetService.onFavoriteChanged(this, true);
					}

					StationUtils.setFavorite(this, currentStation, true);
					AppHelper.sendEvent(this, "FAVORITES", "ADD_FAVORITE_ON_PLAY", currentStation.name);
					PlayerUi.notifyFavoriteChanged(currentStation.stationId, currentStation.isFavorite);
					// The selected add item is hidden and its remove counterpart shown, keeping
					// exactly one of them visible.
					item.setVisible(false);
					unfavoriteMenuItem.setVisible(true);
					ToastUtils.showMessage(this, getString(R.string.add_favorite, currentStation.name));
				}
				return false;
			case MENU_FAVORITES_REMOVE:
				// Mirror of the add branch, with no upper-limit check.
				currentStation.isFavorite = false;
				if (AppHelper.currentStation != null && AppHelper.currentStation.stationId == currentStation.stationId) {
					RadioNetService.onFavoriteChanged(this, false);
				}

				StationUtils.setFavorite(this, currentStation, false);
				AppHelper.sendEvent(this, "FAVORITES", "REMOVE_FAVORITE_ON_PLAY", currentStation.name);
				PlayerUi.notifyFavoriteChanged(currentStation.stationId, currentStation.isFavorite);
				item.setVisible(false);
				favoriteMenuItem.setVisible(true);
				ToastUtils.showMessage(this, getString(R.string.remove_favorite, currentStation.name));
				return false;

			default:
				return false;
		}

	}

	/**
	 * Picks the search phrase. The track title wins; an empty title falls back to the station
	 * name, and a title that is the unknown placeholder or the default metadata text yields an
	 * empty string, which callers treat as nothing to search.
	 */
	private String GetSearchText(Context context) {
		String result = trackView.getText().toString();
		// With no title and no station the result stays empty.
		if (result.equals("")) {
			if (currentStation != null) {
				result = currentStation.name;
			}
		} else if (result.equals(context.getString(R.string.unknown))
				|| result.equals(context.getString(R.string.default_metadata, "0"))
				|| result.replaceAll("[0-9]", "").equals(context.getString(R.string.default_metadata, "0").replaceAll("[0-9]", ""))) {
			// The third test compares after stripping every digit, so a title that differs from
			// R.string.default_metadata only in its numbers is also rejected.
			result = "";
		}
		return result;
	}

	/**
	 * Uses activityContext because this runs from the process-wide handler set in onCreate, on
	 * whichever thread threw.
	 */
	private void onUncaughtException(Thread thread, Throwable e) {
		PlayerUi.handleCrash(activityContext, e);
	}

	@Override
	public void onResult(final RadioNetService.ServiceEvent event, final String arg) {
		// Service events can arrive off the UI thread, so every view change is posted to it.
		runOnUiThread(() -> {
			// A play error stops the poller and resets the play icon.
			if (event == RadioNetService.ServiceEvent.PlayError) {
				StopUpdateTimer();
				playButton.setImageDrawable(ThemeHelper.createButtonStateDrawable(getApplicationContext(), ThemeHelper.ControlButton.Play));
			} else if (event == RadioNetService.ServiceEvent.RecordError) {
				try {
					ClearHandler();
					ToastUtils.showToastResDuration(this, R.string.record_online_forbidden, Toast.LENGTH_SHORT);
				} catch (Exception exRecord) {
					exRecord.printStackTrace();
				}

			} else if (event == RadioNetService.ServiceEvent.Pause) {
				// On pause the cover art is dropped and the station logo shown instead.
				AppHelper.clearCover();
				if (currentStation != null) {
					logoView.setTag(false);
					currentStation.showLogo(logoView, false);
					PlayerUi.logInfo("setLogo", "PlayAction.Pause");
				}
			} else if (event == RadioNetService.ServiceEvent.TrackInfoChange) {
				// Redraws only when the text differs ignoring case. The logo is refreshed only
				// while there is no cover bitmap to keep.
				if (!arg.equalsIgnoreCase(trackView.getText().toString())) {
					trackView.setText(arg);
					if (AppHelper.coverBitmap == null) {
						logoView.setTag(false);
						currentStation.showLogo(logoView, false);
						PlayerUi.logInfo("setLogo", "PlayAction.TrackInfoChange = " + arg);
					}
				}
			} else if (event == RadioNetService.ServiceEvent.TrackCoverChanged) {
				// A new cover animates in; a cleared cover brings back the station logo.
				if (AppHelper.coverBitmap != null) {
					PlayerUi.animateImageChange(logoView, AppHelper.coverBitmap);
					PlayerUi.logInfo("setLogo", "ImageViewAnimatedChange");
				} else {
					logoView.setTag(false);
					currentStation.showLogo(logoView, false);
					PlayerUi.logInfo("setLogo", "PlayAction.TrackCoverChanged");
				}
			} else if (event == RadioNetService.ServiceEvent.Timer) {
				// The service sends an empty argument when the countdown ends, which hides the
				// line.
				if (arg.equals("")) {
					timerView.setVisibility(View.GONE);
					timerView.setText("");
				} else {
					timerView.setVisibility(View.VISIBLE);
					timerView.setText(getString(R.string.timer_count_down, arg));
				}
			} else if (event == RadioNetService.ServiceEvent.AudioSessionBegin) {
				// AppHelper decides whether an ad runs when audio starts.
				AppHelper.tryLaunchAd(this);
			} else if (event == RadioNetService.ServiceEvent.FavoriteStateChanged && favoriteMenuItem != null && unfavoriteMenuItem != null) {
				// Handled only after the menu exists. The stored favorite state, not the in-memory
				// flag, decides which item shows.
				if (StationUtils.isFavorite(this, currentStation.stationId)) {
					favoriteMenuItem.setVisible(false);
					unfavoriteMenuItem.setVisible(true);
				} else {
					favoriteMenuItem.setVisible(true);
					unfavoriteMenuItem.setVisible(false);
				}
			}

		});
	}

	/**
	 * Called from onStart; it clears any views left in the ad container from an earlier start.
	 */
	private void LoadAd() {
		adContainer.removeAllViews();
		if (AppHelper.isAdAllowed(this, AppHelper.AdPlacement.PlayBelow)) {
		}
	}

	private void CreateSessionListener() {
		// Registered in onResume and removed in onPause through castContext, so a session change
		// is seen only while the screen is in front.
		mSessionManagerListener = new SessionManagerListener<CastSession>() {
			private void onStarted(CastSession session) {
				// Stores the session before startCasting, then refreshes the service and rebuilds
				// the menu. A started and a resumed session start casting this way; an ended, a
				// failed or a failed-to-resume session only refresh.
				RadioNetService.castSession = session;
				RadioNetService.sendCastPlay(activityContext);
				RefreshService();
				supportInvalidateOptionsMenu();
			}

			// Refresh path shared by ended, failed-to-start and failed-to-resume sessions.
			private void onChanged() {
				RefreshService();
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onSessionEnded(CastSession session, int error) {
				onChanged();
			}

			@Override
			public void onSessionResumeFailed(CastSession session, int error) {
				onChanged();
			}

			@Override
			public void onSessionStarted(CastSession session, String sessionId) {
				onStarted(session);
			}

			// The starting, resuming, suspended and ending callbacks do nothing; only final
			// outcomes are acted on.
			@Override
			public void onSessionStarting(CastSession session) {
			}

			@Override
			public void onSessionResuming(CastSession session, String sessionId) {

			}

			@Override
			public void onSessionSuspended(CastSession session, int error) {

			}

			@Override
			public void onSessionEnding(CastSession session) {

			}

			@Override
			public void onSessionStartFailed(CastSession session, int error) {
				onChanged();
			}

			@Override
			public void onSessionResumed(CastSession session, boolean wasSuspended) {
				onStarted(session);
			}
		};
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// Code 50 comes from the record button and continues to CheckRecord. A denial is
			// silent.
			case 50:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					CheckRecord();
				}
				break;
			// Code 51 comes from the equalizer button. Only the first result is checked, and a
			// denial shows ShowPermissionError.
			case 51:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent equalizerIntent = new Intent(getApplicationContext(), ActivityEqualizer.class);
					startActivity(equalizerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
				} else {
					ShowPermissionError();
				}
				break;
		}
	}

	/**
	 * Sources are taken in order: a pending shortcut id, then the station passed in, then the
	 * field already held, then AppHelper.currentStation, then the last saved station. onResume
	 * passes null, so an already set station stays put.
	 */
	private void SetActiveRadio(Station station) {
		// A station id taken from a shortcut launch wins once over the other sources and announces
		// buffering for that station. A station passed in explicitly still replaces it on the next
		// step.
		if (pendingStationId > 0) {
			currentStation = StationUtils.getStation(this, pendingStationId);
			PlaybackController.updateState(this, currentStation, getString(R.string.status_buffering), false, 0);
			pendingStationId = 0;
		}

		if (station != null) {
			currentStation = station;
		}

		if (currentStation == null) {
			currentStation = AppHelper.currentStation;
		}

		// Falls back to the last station stored in AppSettings.
		if (currentStation == null) {
			currentStation = StationUtils.getStation(this, AppSettings.getLastRadioStation(this));
		}

		// No station at all: playback stops, ActivityStart is scheduled on an RTC alarm 100 ms
		// later, and the process exits.
		if (currentStation == null) {
			PlaybackController.stop(this);
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			if (alarmManager != null) {
				Intent mainIntent = new Intent(this, ActivityStart.class);
				PendingIntent intent = new PendingIntentBuilder().setContext(this).setIntent(mainIntent).setRequestCode(123456).setForActivity(true).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setImmutable(true).build();
				alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, intent);
			}
			// The code below assumes a non-null station; the process exits here before reaching
			// it.
			System.exit(0);
		}

		// Setup the logo
		if (AppHelper.coverBitmap != null) {
			// The current track cover takes priority over the station logo.
			PlayerUi.animateImageChange(logoView, AppHelper.coverBitmap);
			PlayerUi.logInfo("setLogo.SetActiveRadio", "ImageViewAnimatedChange");
		} else {
			logoView.setTag(false);
			currentStation.showLogo(logoView, false);
			PlayerUi.logInfo("setLogo.SetActiveRadio", "TrackCoverImage = null");
		}

		// Thumbnails for the neighbouring stations. A thumbnail becomes clickable only when its
		// neighbour exists.
		Station rezPrevious = StationUtils.getNextStation(this, false);
		if (rezPrevious != null) {
			previousRadioButton.setTag(null);
			previousRadioButton.setTag(false);
			rezPrevious.showLogo(previousRadioButton, false);
			previousRadioButton.setOnClickListener(clickListener);
		}

		Station rezNext = StationUtils.getNextStation(this, true);
		if (rezNext != null) {
			nextRadioButton.setTag(null);
			rezNext.showLogo(nextRadioButton, false);
			nextRadioButton.setOnClickListener(clickListener);
		}

		// When both neighbours are the current station itself, all four navigation buttons are
		// hidden.
		if (rezNext != null && rezPrevious != null && currentStation != null && rezNext.stationId == rezPrevious.stationId && rezNext.stationId == currentStation.stationId) {
			previousRadioButton.setVisibility(View.INVISIBLE);
			nextRadioButton.setVisibility(View.INVISIBLE);

			previousButton.setVisibility(View.INVISIBLE);
			nextButton.setVisibility(View.INVISIBLE);
		}

		// Name, display name and style fill the text views, and the track line is cleared until
		// the service reports a title.
		titleView.setText(currentStation.name);
		nameView.setText(currentStation.name);
		extraView.setText(currentStation.getDisplayName(this, true));
		detailView.setText(currentStation.getStyleName(this));
		trackView.setText("");

		// One spinner entry per stream in the order of the station's stream keys. indexToSelect
		// ends on the stream currently selected, or 0 if none matches.
		final ArrayList<String> spinnerList = new ArrayList<>();
		int indexToSelect = 0;
		for (int k = 0; k < currentStation.streams.size(); k++) {
			final int key = currentStation.streams.keyAt(k);
			// Keys above 1 are used as the bitrate label. Keys of 0 or 1 show "??" until the
			// background thread fills in a detected value.
			spinnerList.add(getString(R.string.bitrate_format, key > 1 ? String.valueOf(key) : "??"));
			final String value = currentStation.streams.valueAt(k);
			if (currentStation.getSelectedStream(this).equals(value)) {
				indexToSelect = k;
			}
		}
		final ArrayAdapter<String> adapterMediaFiles = new ArrayAdapter<>(this, R.layout.spinner_text_item, spinnerList);
		adapterMediaFiles.setDropDownViewResource(R.layout.spinner_text_dropitem);
		spinner.setAdapter(adapterMediaFiles);
		spinner.setSelection(indexToSelect);
		// Bitrate detection runs off the UI thread. Entries are rewritten in place, an empty
		// detection result falls back to 128, and the adapter is refreshed on the UI thread only
		// if something changed. Index k lines up with the stream keys because the list was built
		// in the same order.
		// The thread keeps the station it was started for, as the field changes with navigation.
		final Station spinnerStation = currentStation;
		final Thread bitrateCheck = new Thread(() -> {
			boolean modified = false;
			// Only entries whose key is 1 or less are probed, and each probe fetches the stream
			// URL.
			for (int k = 0; k < spinnerList.size(); k++) {
				final int key = spinnerStation.streams.keyAt(k);
				if (key <= 1) {
					String value = spinnerStation.streams.valueAt(k);
					value = PlayerUi.fetchBitrate(value);
					// For example, a stream whose key is 1 and whose fetch returns nothing ends up
					// labelled with 128.
					if (value.equals("")) {
						value = String.valueOf(128);
					}
					spinnerList.set(k, getString(R.string.bitrate_format, value));
					modified = true;
				}
			}
			if (modified) {
				// notifyDataSetChanged must run on the UI thread, which is why it is posted there.
				runOnUiThread(adapterMediaFiles::notifyDataSetChanged);
			}

		});
		bitrateCheck.start();

		// Any selection whose URL matches the current stream changes nothing, including the one
		// from setSelection above. view can be null, and then the selection is ignored too.
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Reads the field, so the position applies to whichever station is current when
				// the user picks.
				final String streamUrl = currentStation.streams.valueAt(position);
				final int streamKey = currentStation.streams.keyAt(position);
				// A different stream is stored as the selected key and buffering is requested for
				// it, with the play icon switched to pause.
				if ((view != null) && !currentStation.getSelectedStream(view.getContext()).equals(streamUrl)) {
					currentStation.setSelectedKey(streamKey);
					PlaybackController.updateState(view.getContext(), currentStation, view.getContext().getString(R.string.status_buffering), false, 0);
					playButton.setImageDrawable(ThemeHelper.createButtonStateDrawable(view.getContext(), ThemeHelper.ControlButton.Pause));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// With a single stream the spinner is disabled and loses its background, so it reads as
		// plain text.
		spinner.setEnabled(currentStation.streams.size() > 1);
		spinner.setBackground(currentStation.streams.size() > 1 ? spinnerBackground : null);
		// Brings the volume bar in line with the music stream volume.
		final int volume = RadioNetService.getAudioManager(this).getStreamVolume(AudioManager.STREAM_MUSIC);
		volumeBar.setProgress(volume);

		// The play icon follows PlaybackController.paused.
		if (!PlaybackController.paused) {
			playButton.setImageDrawable(ThemeHelper.createButtonStateDrawable(this, ThemeHelper.ControlButton.Pause));
		} else {
			playButton.setImageDrawable(ThemeHelper.createButtonStateDrawable(this, ThemeHelper.ControlButton.Play));
		}
		// Favorite items follow the stored state, once the menu exists.
		if (favoriteMenuItem != null && unfavoriteMenuItem != null) {
			if (StationUtils.isFavorite(this, currentStation.stationId)) {
				favoriteMenuItem.setVisible(false);
				unfavoriteMenuItem.setVisible(true);
			} else {
				favoriteMenuItem.setVisible(true);
				unfavoriteMenuItem.setVisible(false);
			}
		}
	}

	private void OnCastStateChanged(int state) {
		// Every state other than NO_DEVICES_AVAILABLE shows the cast overlay.
		if (state != CastState.NO_DEVICES_AVAILABLE) {
			ShowCastOverlay();
		}
	}

	/**
	 * Also cancels the service's stop timer and blanks the track title. Cancel and purge leave the
	 * static field pointing at a dead Timer until UpdateTimer replaces it.
	 */
	private void StopUpdateTimer() {
		RadioNetService.cancelStopTimer();
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer.purge();
		}
		trackView.setText("");
	}

	/**
	 * Requests buffering for currentStation, switches both play buttons, then restarts the poller
	 * that StopMediaPlayer had cancelled.
	 */
	private void StartMediaPlayer(Context context) {
		PlaybackController.updateState(context, currentStation, context.getString(R.string.status_buffering), false, 0);
		PlayerUi.updatePlayButton(context, context.getString(R.string.status_buffering));
		playButton.setImageDrawable(ThemeHelper.createButtonStateDrawable(context, ThemeHelper.ControlButton.Pause));
		// StopMediaPlayer cancelled the update timer
		UpdateTimer();
	}

	/**
	 * Marks the station paused, clears the track title in the service, and stops the poller.
	 */
	private void StopMediaPlayer(Context context) {
		PlaybackController.updateState(context, currentStation, context.getString(R.string.status_paused), true, 1);
		PlayerUi.updatePlayButton(context, context.getString(R.string.status_paused));
		playButton.setImageDrawable(ThemeHelper.createButtonStateDrawable(context, ThemeHelper.ControlButton.Play));
		RadioNetService.updateTrack(context, "", false);
		StopUpdateTimer();
	}

	/**
	 * Only the shortcut key is read. When it is absent the static id keeps its value, and a
	 * missing value reads as 0, which SetActiveRadio ignores.
	 */
	private void ProcessExtras(Bundle extras) {
		if (extras != null && extras.containsKey(EXTRA_SHORTCUT_STATIONID)) {
			pendingStationId = extras.getInt(EXTRA_SHORTCUT_STATIONID, 0);
		}
	}

	private void UpdateTimer() {
		// Cancels any earlier poller first, so only one Timer runs at a time.
		StopUpdateTimer();

		updateTimer = new Timer();

		TimerTask updateTask = new TimerTask() {

			// Runs on the UI thread once per second. The play icon shows Play whenever the player
			// is inactive or paused, and Pause otherwise.
			private void updateState() {
				if (RadioNetService.isPlayerActive()) {
					if (!PlaybackController.paused) {
						playButton.setImageDrawable(ThemeHelper.createButtonStateDrawable(getApplicationContext(), ThemeHelper.ControlButton.Pause));
					} else {
						playButton.setImageDrawable(ThemeHelper.createButtonStateDrawable(getApplicationContext(), ThemeHelper.ControlButton.Play));
					}
				} else {
					playButton.setImageDrawable(ThemeHelper.createButtonStateDrawable(getApplicationContext(), ThemeHelper.ControlButton.Play));
				}

				// If the ad layout is tagged with a station whose id differs from the one shown,
				// the screen switches to that station.
				if (AppHelper.adLayout != null) {
					Station itemToShow = (Station) AppHelper.adLayout.getTag();
					if (itemToShow != null && currentStation.stationId != itemToShow.stationId) {
						SetActiveRadio(itemToShow);
					}
				}
			}

			// TimerTask runs on the Timer's own thread, so the view work is posted to the UI
			// thread.
			public void run() {
				runOnUiThread(this::updateState);
			}
		};

		// First run without delay, then every 1000 ms until StopUpdateTimer cancels it.
		updateTimer.schedule(updateTask, 0L, 1000L);
	}

	/**
	 * A non-null animationHandler means a recording is in progress, so the tap stops it. Otherwise
	 * a confirmation dialog is shown before recording starts.
	 */
	private void CheckRecord() {
		// Only clears the flag. The next blink tick sees it, shows the off frame and clears the
		// handler.
		if (animationHandler != null) {
			RadioNetService.recording = false;
			ToastUtils.showToastResDuration(this, R.string.stoping_record, Toast.LENGTH_LONG);
		} else {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activityContext);
			dialogBuilder.setTitle(R.string.recording_permission_title);

			// Html.fromHtml with a mode flag exists from API 24 on; older devices use the
			// one-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				dialogBuilder.setMessage(Html.fromHtml(activityContext.getString(R.string.recording_message, String.valueOf(AppHelper.getParams(activityContext).MaxMinutesForRecord), AppHelper.getMusicDirectory()), Html.FROM_HTML_MODE_LEGACY));
			} else {
				dialogBuilder.setMessage(Html.fromHtml(activityContext.getString(R.string.recording_message, String.valueOf(AppHelper.getParams(activityContext).MaxMinutesForRecord), AppHelper.getMusicDirectory())) );
			}

			// OK goes through OnRecordConfirmed to StartRecord; cancel does nothing.
			dialogBuilder.setPositiveButton(android.R.string.ok, this::OnRecordConfirmed);
			dialogBuilder.setNegativeButton(android.R.string.cancel, null);

			AlertDialog alert11 = dialogBuilder.create();
			alert11.show();
		}
	}

	/**
	 * Starts recording in the service, then the blink loop, which runs only if the service has set
	 * the recording flag.
	 */
	private void StartRecord() {
		RadioNetService.startRecording(activityContext);
		UpdateAnimation();
		ToastUtils.showToastResDuration(this, R.string.recording_ts, Toast.LENGTH_SHORT);
	}

	/**
	 * Does nothing unless recording. Each call creates a new Handler on the calling thread's
	 * looper, and the first tick comes 500 ms later.
	 */
	private void UpdateAnimation() {
		if (RadioNetService.recording) {
			animationHandler = new Handler();
			animationHandler.postDelayed(animationRunnable, 500L);
		}
	}

	private void OnRecordConfirmed(DialogInterface dialog,int which) {
		StartRecord();
	}

	/**
	 * Opens the full-screen view with shared-element transitions. The pairs are matched by the
	 * names "logo" and "name".
	 */
	private void ShowIntentFullScreen(final Context context) {
		final Intent intent = new Intent(context, ActivityFullScreen.class);
		ActivityOptionsCompat resultOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair.create(logoView, "logo"), Pair.create(nameView, "name"));
		startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY), resultOptions.toBundle());
	}

	/**
	 * Handle back button press, finish activity
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// play animation
		overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_left);
	}

	/**
	 * Works on a local copy of the static handler. Nulling it tells CheckRecord that no recording
	 * is running.
	 */
	private void ClearHandler() {
		Handler handler = animationHandler;
		if (handler != null) {
			handler.removeCallbacks(animationRunnable);
			animationHandler = null;
		}
	}

	/**
	 * Removes any previous overlay, then builds a new one only while the route button is visible.
	 */
	private void ShowCastOverlay() {
		if (introductoryOverlay != null) {
			introductoryOverlay.remove();
		}

		final MediaRouteButton mediaRouteButton = actionBar.getCustomView().findViewById(R.id.media_route_button);
		if (mediaRouteButton != null && mediaRouteButton.getVisibility() == View.VISIBLE) {
			// Creation is posted to run later on the main looper instead of running inside this
			// call.
			new Handler().post(() -> CreateCastOverlay(mediaRouteButton));
		}
	}

	private void ShowPermissionError() {
		ToastUtils.showToastResDuration(this, R.string.enable_permission, Toast.LENGTH_LONG);
	}

	private void CreateCastOverlay(final MediaRouteButton mediaRouteButton) {
		// setSingleTime lets the overlay appear only once. Its dismissal clears the field through
		// OnCastOverlayDismissed.
		introductoryOverlay = new IntroductoryOverlay.Builder(this, mediaRouteButton).setTitleText(getString(R.string.stop_casting)).setSingleTime().setOnOverlayDismissedListener(this::OnCastOverlayDismissed).build();
		introductoryOverlay.show();
	}

	private void OnCastOverlayDismissed() {
		introductoryOverlay = null;
	}

	/**
	 * Shared by the cast session callbacks; it only refreshes the service's volume ducking.
	 */
	private void RefreshService() {
		RadioNetService.updateVolumeDucking();
	}

	private void OnShortcutConfirmed(DialogInterface dialog, int which) {
		CreateShortcut();
	}

	/**
	 * Pins a home-screen shortcut that opens ActivityStart with this station's id under
	 * EXTRA_SHORTCUT_STATIONID. API 26 and up use ShortcutManager; older versions send the legacy
	 * launcher broadcast. The event is logged after either branch.
	 */
	private void CreateShortcut() {
		final Context context = getApplicationContext();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
			// When the launcher cannot pin shortcuts, nothing is requested.
			if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported()) {
				final Intent intent = new Intent(context,
						ActivityStart.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.putExtra(EXTRA_SHORTCUT_STATIONID, currentStation.stationId);

				// The shortcut id is derived from the station id, so each station has its own
				// pinned shortcut.
				final ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(context, "pinned-shortcuts_" + currentStation.stationId)
						.setShortLabel(currentStation.name)
						.setLongLabel(getString(R.string.pinned_shortcut_dynamic))
						.setIcon(Icon.createWithBitmap(currentStation.getLogoOfSize(context, 1)))
						.setIntent(intent).build();
				// The result intent is wrapped in a PendingIntent and used as the callback for the
				// pin request.
				final Intent pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(pinShortcutInfo);
				shortcutManager.requestPinShortcut(pinShortcutInfo,
						new PendingIntentBuilder().setContext(context).setIntent(pinnedShortcutCallbackIntent).build().getIntentSender());
			}
		} else {
			final Intent shortcutIntent = new Intent(context,
					ActivityStart.class);
			shortcutIntent.setAction(Intent.ACTION_MAIN);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			shortcutIntent.putExtra(EXTRA_SHORTCUT_STATIONID, currentStation.stationId);

			final Intent addIntent = new Intent();
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, currentStation.name);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(context, R.drawable.icon_shortcut));
			// Legacy install broadcast; the duplicate extra set to false goes along with it.
			addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			addIntent.putExtra("duplicate", false);
			context.sendBroadcast(addIntent);
		}
		AppHelper.sendEvent(context, "SHORTCUT", "SHORTCUT_ON_PLAY", currentStation.name);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Runs after the system has applied the key, so the bar reads the new music volume and the
		// ducking is refreshed.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// Change the volume bar
			final int volume = RadioNetService.getAudioManager(this).getStreamVolume(AudioManager.STREAM_MUSIC);
			volumeBar.setProgress(volume);
			RadioNetService.updateVolumeDucking();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			// Mute shows the Play icon both here and on the ad layout's play/pause button.
			playButton.setImageDrawable(ThemeHelper.createButtonStateDrawable(getApplicationContext(), ThemeHelper.ControlButton.Play));
			if (AppHelper.adLayout != null) {
				((ImageView) AppHelper.adLayout.findViewById(R.id.playPauseButton)).setImageDrawable(ThemeHelper.createButtonStateDrawable(getApplicationContext(), ThemeHelper.ControlButton.Play));
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Checks that an app can handle search intents; a web search falls back
	 * to a Google search in the browser, otherwise an error is shown.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		// startActivity calls arrive here too, so the search intents built in
		// onOptionsItemSelected are checked before they are launched.
		if (Intent.ACTION_WEB_SEARCH.equals(intent.getAction())) {
			/* Check if any application is capable of doing this search */
			if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
				super.startActivityForResult(intent, requestCode, options);
			} else {
				// The query is read from SearchManager.QUERY, the same "query" extra that
				// onOptionsItemSelected puts on the intent.
				if ("android.intent.action.WEB_SEARCH".equals(intent.getAction())) {
					if (intent.getExtras() != null) {
						String query = intent.getExtras().getString(SearchManager.QUERY, null);
						// The query is URI-encoded into a Google results link opened in any app
						// that can view it.
						Intent googleIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.google.com/search?q=" + Uri.encode(query)));
						// The fallback runs only when something can open the link and a query was
						// present; otherwise the error toast follows.
						if (googleIntent.resolveActivityInfo(getPackageManager(), 0) != null && query != null) {
							startActivity(googleIntent);
							return;
						}
					}
				}
				ToastUtils.showToastResDuration(this, R.string.websearch_error, Toast.LENGTH_LONG);
			}
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			/* Check if any application is capable of doing this search */
			if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
				// This covers the YouTube search: when the YouTube package is not installed
				// nothing resolves and a toast is shown instead.
				super.startActivityForResult(intent, requestCode, options);
			} else {
				ToastUtils.showToastResDuration(this, R.string.websearch_error, Toast.LENGTH_LONG);
			}
		} else {
			super.startActivityForResult(intent, requestCode, options);
		}
	}

}
