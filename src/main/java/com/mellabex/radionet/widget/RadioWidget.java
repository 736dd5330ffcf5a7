/*
 * Drives a home-screen radio widget by keeping one shared RemoteViews layout, binding its buttons
 * to broadcasts aimed back at this provider, and pushing that layout to the placed instances.
 * onReceive dispatches on the intent action. Next, Play and Previous pick a station through
 * selectStation. Pause and title commands reset the display to the stopped state. Volume buttons
 * step the music stream, and the remaining actions repaint colors, track text or the logo. The
 * static views and widgetIds fields are shared by every helper, so each callback first rebuilds
 * the layout with createViews and refreshes the IDs. When station data is missing, selectStation
 * starts an UpdateTask whose callback, onStationLoaded, retries the selection.
 */
package com.mellabex.radionet.widget;

import app.async.UpdateTask;

import app.config.AppHelper;
import app.config.AppSettings;
import app.config.StationUtils;
import app.config.ThemeHelper;
import app.config.ThemeHelper.ControlButton;
import app.config.PlayerUi;

import app.radio.RadioDatabase;

import app.config.PendingIntentBuilder;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.mellabex.radionet.R;
import com.mellabex.radionet.forms.ActivityStart;
import com.mellabex.radionet.service.PlaybackController;
import com.mellabex.radionet.service.RadioNetService;

public class RadioWidget extends AppWidgetProvider {

	/**
	 * Shared layout that every helper writes into. createViews replaces it on each callback, so
	 * edits reach the screen only through an updateAppWidget or partiallyUpdateAppWidget call made
	 * before the next rebuild.
	 */
	private static RemoteViews views;
	/**
	 * IDs of the placed instances of this provider, refreshed from the manager in each callback so
	 * the updates below reach all of them.
	 */
	private static int widgetIds[];
	/**
	 * Set only in selectStation's loading branch and read again by onStationLoaded through the
	 * task callback, which captures this instance.
	 */
	private Context appContext;

	/**
	 * Elapsed-realtime timestamp of the last accepted button tap. It is static so the debounce in
	 * onReceive spans calls on different instances.
	 */
	private static long lastActionTime = 0;

	/**
	 * Runs when a widget is resized, rebuilding the layout and choosing the text size from the new
	 * maximum size.
	 */
	@Override
	public void onAppWidgetOptionsChanged(Context context, android.appwidget.AppWidgetManager appWidgetManager, int appWidgetId,
			android.os.Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		// A fresh layout with click bindings and colors is needed because the whole RemoteViews
		// object is pushed at the end, not a partial update.
		createViews(context);
		ComponentName thisWidget = new ComponentName(context, RadioWidget.class);
		widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
		int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

		// The maximum size options are converted to cells of 74 by 70, for example 300 by 200
		// gives w = 4 and h = 2.
		int w = (int) Math.floor(maxWidth / 74d);
		int h = (int) Math.floor(maxHeight / 70d);

		// With the 300 by 200 example, w = 4 is below 5, so the small dimensions are applied and
		// size index 0 is stored.
		applyTextSize(context, w, h);

		// Only the resized instance gets the full update; the others keep their current layout.
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Synchronized on this instance because every branch mutates the static views before pushing
	 * it to the manager.
	 */
	@Override
	public synchronized void onReceive(Context context, Intent intent) {

		// The base class routes standard widget broadcasts, such as updates and option changes, to
		// onUpdate and the other callbacks; the app's own actions fall through to the checks
		// below.
		super.onReceive(context, intent);

		PlayerUi.logInfo("RadioWidget", "onReceive");

		String msg = intent.getAction();

		// Ignore repeated button taps within 500 ms
		if ("RadionetActionNext".equals(msg) || "RadionetActionPlay".equals(msg) || "RadionetActionPause".equals(msg)
				|| "RadionetActionPrevious".equals(msg) || "RadionetActionVolumeUp".equals(msg) || "RadionetActionVolumeDown".equals(msg)) {
			// Example: a tap at 10,300 ms after an accepted tap at 10,000 ms gives 300, below 500,
			// so it is dropped without moving lastActionTime. A tap at 10,600 ms is accepted and
			// becomes the new reference.
			if (SystemClock.elapsedRealtime() - lastActionTime < 500) {
				return;
			} else {
				lastActionTime = SystemClock.elapsedRealtime();
			}
		}

		// Rebuilt only after the debounce, so dropped taps do no layout work.
		createViews(context);

		ComponentName thisWidget = new ComponentName(context, RadioWidget.class);

		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		widgetIds = manager.getAppWidgetIds(thisWidget);
		try {
			// Defaults to -1 when the extra is absent, which matches none of the title branches.
			int command = intent.getIntExtra("Command", -1);

			// && binds tighter than ||, so the command test applies only to ChangeTitle. Offline,
			// only Pause, ChangeColor and ChangeTitle with command 1, 2 or 3 get through; all
			// other actions, including ChangeTitle with command 0, are ignored.
			if (AppHelper.isNetworkConnected(context) || "RadionetActionPause".equals(msg) || "RadionetActionChangeColor".equals(msg)
					|| "RadionetActionChangeTitle".equals(msg) && (command == 1 || command == 2 || command == 3)) {
				// The Stop button is shown before selection. selectStation switches back to Play
				// when it finds no station and returns either the station name, the loading text
				// or an empty string.
				if ("RadionetActionNext".equals(msg)) {
					views.setViewVisibility(R.id.widgetButtonPlay, View.GONE);
					views.setViewVisibility(R.id.widgetButtonStop, View.VISIBLE);

					String name = selectStation(context, false, true, false, manager);

					views.setTextViewText(R.id.widgetButtonCenter, name);
					manager.partiallyUpdateAppWidget(widgetIds, views);
				} else if ("RadionetActionPlay".equals(msg)) {
					views.setViewVisibility(R.id.widgetButtonPlay, View.GONE);
					views.setViewVisibility(R.id.widgetButtonStop, View.VISIBLE);

					String name = selectStation(context, true, false, false, manager);
					views.setTextViewText(R.id.widgetButtonCenter, name);
					manager.partiallyUpdateAppWidget(widgetIds, views);
				} else if ("RadionetActionPause".equals(msg)) {
					views.setViewVisibility(R.id.widgetButtonPlay, View.VISIBLE);
					views.setViewVisibility(R.id.widgetButtonStop, View.GONE);
					views.setTextViewText(R.id.widgetButtonCenter, context.getText(R.string.ru_radio));
					updateTrackText(context, "");
					updateCover(context, false);
					manager.partiallyUpdateAppWidget(widgetIds, views);
					PlaybackController.stop(context, true);
					AppHelper.currentStation = null;
				} else if ("RadionetActionPrevious".equals(msg)) {
					views.setViewVisibility(R.id.widgetButtonPlay, View.GONE);
					views.setViewVisibility(R.id.widgetButtonStop, View.VISIBLE);

					String name = selectStation(context, false, false, true, manager);

					views.setTextViewText(R.id.widgetButtonCenter, name);
					manager.partiallyUpdateAppWidget(widgetIds, views);
				} else if ("RadionetActionVolumeUp".equals(msg)) {
					// Volume only moves while the player is active, one stream index per tap, and
					// the service then recomputes its ducking.
					if (RadioNetService.isPlayerActive()) {
						AudioManager audioManager = RadioNetService.getAudioManager(context);
						int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume + 1, AudioManager.FLAG_PLAY_SOUND);
						RadioNetService.updateVolumeDucking();
					}
				} else if ("RadionetActionVolumeDown".equals(msg)) {
					if (RadioNetService.isPlayerActive()) {
						AudioManager audioManager = RadioNetService.getAudioManager(context);
						int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume - 1, AudioManager.FLAG_PLAY_SOUND);
						RadioNetService.updateVolumeDucking();
					}
				} else if ("RadionetActionChangeTitle".equals(msg)) {
					// Command 0 shows the playing state with the given title and the station logo.
					// Commands 1 to 3 show the stopped state and set userPaused, and command 3
					// also calls SystemExit.
					String title = intent.getStringExtra("Title");

					if (command == 0) {
						views.setViewVisibility(R.id.widgetButtonPlay, View.GONE);
						views.setViewVisibility(R.id.widgetButtonStop, View.VISIBLE);

						// A null or empty title leaves the center text as the fresh layout has it.
						if (title != null && !title.equalsIgnoreCase("")) {
							views.setTextViewText(R.id.widgetButtonCenter, title);
						}
						updateCover(context, true);
						manager.partiallyUpdateAppWidget(widgetIds, views);

					} else if (command == 1 || command == 2 || command == 3) {
						views.setViewVisibility(R.id.widgetButtonPlay, View.VISIBLE);
						views.setViewVisibility(R.id.widgetButtonStop, View.GONE);
						views.setTextViewText(R.id.widgetButtonCenter, context.getText(R.string.ru_radio));
						updateTrackText(context, "");
						updateCover(context, false);
						manager.partiallyUpdateAppWidget(widgetIds, views);
						PlaybackController.userPaused = true;

						if (command == 3) {
							PlaybackController.SystemExit(context);
						}
					}
				} else if ("RadionetActionChangeColor".equals(msg)) {
					applyColors(context);
					manager.partiallyUpdateAppWidget(widgetIds, views);
				} else if ("RadionetActionChangeTrack".equals(msg)) {
					String track = intent.getStringExtra("Track");
					updateTrackText(context, track);
					manager.partiallyUpdateAppWidget(widgetIds, views);
				} else if ("RadionetActionUpdateLogo".equals(msg)) {
					// Only pushes the layout that createViews just built, which applyColors
					// already gave the current cover through updateCover.
					manager.partiallyUpdateAppWidget(widgetIds, views);
				} else if ("RadionetActionChangeOrientation".equals(msg)) {
					// A full onUpdate with all IDs, rebuilding text size, station text and cover.
					onUpdate(context, manager, widgetIds);
				}
			}
		} catch (NullPointerException e) {
			// A null pointer in any branch is logged with a fixed message instead of its stack
			// trace.
			PlayerUi.logErrorIfNotBlank("Widget.Error", "msg = null");
		} catch (Throwable t) {
			// Every other failure is logged so no exception leaves the receiver.
			PlayerUi.logError(t);
		}
	}

	/**
	 * With player true, the icon shows the current station's logo from RadioDatabase, and stays
	 * unchanged when there is no current station or loading fails. With player false, it always
	 * shows the default mono icon.
	 */
	private void updateCover(Context context, boolean player) {
		if (player) {
			if (AppHelper.currentStation != null) {
				try {
					Bitmap b = new RadioDatabase(context).getLogoOrDefault(context, AppHelper.currentStation.logoId, 2);
					views.setImageViewBitmap(R.id.widgetIcon, b);
				} catch (Throwable t) {
					PlayerUi.logError(t);
				}
			}
		} else {
			views.setImageViewResource(R.id.widgetIcon, R.drawable.ic_station_mono_108dp);
		}
	}

	/**
	 * Flags are tested in the order start, next, previous; if all are false, currentStation is
	 * kept. Selection runs when params and stations are present, or whenever the device is
	 * offline. Only an online device without data takes the loading branch, which returns the
	 * loading text at once.
	 */
	private String selectStation(Context context, boolean start, boolean next, boolean previous, AppWidgetManager manager) {
		String stationName = "";
		if ((AppHelper.getParams(context) != null && StationUtils.hasStations(context)) || !AppHelper.isNetworkConnected(context)) {
			if (start) {
				AppHelper.currentStation = StationUtils.getCurrentStation(context);
			} else if (next) {
				AppHelper.currentStation = StationUtils.getNextStation(context, true);
			} else if (previous) {
				AppHelper.currentStation = StationUtils.getNextStation(context, false);
			}

			// No station was found, so the widget shows the stopped state and the method returns
			// the empty name.
			if (AppHelper.currentStation == null) {
				views.setViewVisibility(R.id.widgetButtonPlay, View.VISIBLE);
				views.setViewVisibility(R.id.widgetButtonStop, View.GONE);
				views.setTextViewText(R.id.widgetButtonCenter, context.getText(R.string.ru_radio));
				updateTrackText(context, "");
				manager.updateAppWidget(widgetIds, views);
			} else {
				// The media session is ensured before PlaybackController.updateState announces the
				// loading state for the chosen station.
				RadioNetService.ensureMediaSession(context);
				// permitAll switches off StrictMode detection on the calling thread for the rest
				// of its life, not only for this block.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
				PlaybackController.updateState(context, AppHelper.currentStation, context.getString(R.string.ru_loading), false, 0, false);
				views.setTextViewText(R.id.widgetButtonCenter, AppHelper.currentStation.name);
				stationName = AppHelper.currentStation.name;
				updateCover(context, true);
				manager.updateAppWidget(widgetIds, views);
			}
		} else {
			// The context is kept for onStationLoaded, and caches are reloaded before the
			// asynchronous UpdateTask starts. The loading text returned here stays visible until
			// the callback retries the selection.
			appContext = context;
			AppHelper.reloadCaches(context);
			new UpdateTask(context, result -> onStationLoaded(context, manager, result)).execute();
			stationName = appContext.getResources().getString(R.string.ru_loading);
		}

		return stationName;
	}

	/**
	 * Text gets the theme accent, and controls get backgrounds from ThemeHelper's alpha levels 1
	 * to 3. Any widget opacity above zero makes the root fully transparent; otherwise the theme
	 * drawable is used. Play or Stop and the cover then follow whether the player is active.
	 */
	private void applyColors(Context context) {
		views.setInt(R.id.widgetButtonCenter, "setTextColor", ThemeHelper.getAccentColor(context));
		views.setInt(R.id.widgetButtonAdditional, "setTextColor", ThemeHelper.getAccentColor(context));

		views.setInt(R.id.widgetButtonCenter, "setBackgroundColor", ThemeHelper.getColorWithAlpha(context, 3));
		views.setInt(R.id.widgetButtonAdditional, "setBackgroundColor", ThemeHelper.getColorWithAlpha(context, 3));
		views.setInt(R.id.widgetIcon, "setBackgroundColor", ThemeHelper.getColorWithAlpha(context, 3));

		views.setInt(R.id.widgetButtonAbout, "setBackgroundColor", ThemeHelper.getColorWithAlpha(context, 1));
		views.setInt(R.id.widgetButtonVolumeDown, "setBackgroundColor", ThemeHelper.getColorWithAlpha(context, 2));
		views.setInt(R.id.widgetButtonVolumeUp, "setBackgroundColor", ThemeHelper.getColorWithAlpha(context, 2));
		views.setInt(R.id.widgetButtonNext, "setBackgroundColor", ThemeHelper.getColorWithAlpha(context, 3));
		views.setInt(R.id.widgetButtonPrevious, "setBackgroundColor", ThemeHelper.getColorWithAlpha(context, 3));
		views.setInt(R.id.widgetButtonPlay, "setBackgroundColor", ThemeHelper.getColorWithAlpha(context, 2));
		views.setInt(R.id.widgetButtonStop, "setBackgroundColor", ThemeHelper.getColorWithAlpha(context, 2));

		views.setImageViewResource(R.id.widgetButtonNext, ThemeHelper.getControlIconId(context, ControlButton.Next));
		views.setImageViewResource(R.id.widgetButtonPrevious, ThemeHelper.getControlIconId(context, ControlButton.Previous));
		views.setImageViewResource(R.id.widgetButtonPlay, ThemeHelper.getControlIconId(context, ControlButton.Play));
		views.setImageViewResource(R.id.widgetButtonStop, ThemeHelper.getControlIconId(context, ControlButton.Pause));
		views.setImageViewResource(R.id.widgetButtonVolumeDown, ThemeHelper.getControlIconId(context, ControlButton.VolDown));
		views.setImageViewResource(R.id.widgetButtonVolumeUp, ThemeHelper.getControlIconId(context, ControlButton.VolUp));

		if (AppSettings.getWidgetColorOpacity(context) > 0) {
			views.setInt(R.id.widgetLayout, "setBackgroundColor", Color.parseColor("#00000000"));
		} else {
			views.setInt(R.id.widgetLayout, "setBackgroundResource", ThemeHelper.getThemeDrawable(context));
		}

		if (RadioNetService.isPlayerActive()) {
			views.setViewVisibility(R.id.widgetButtonPlay, View.GONE);
			views.setViewVisibility(R.id.widgetButtonStop, View.VISIBLE);
			updateCover(context, true);
		} else {
			updateCover(context, false);
		}
	}

	/**
	 * Example: 5 by 3 cells or more selects the large dimensions and index 1; 4 by 3 or 5 by 2
	 * selects small and index 0. The stored index is what onUpdate reads later.
	 */
	private void applyTextSize(Context context, int w, int h) {
		if (w < 5 || h < 3) {
			views.setTextViewTextSize(R.id.widgetButtonCenter, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(
					R.dimen.widget_btn_center_small));
			views.setTextViewTextSize(R.id.widgetButtonAdditional, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(
					R.dimen.widget_btn_additional_small));
			AppSettings.setWidgetTextSizeIndex(context, 0);
		} else {
			views.setTextViewTextSize(R.id.widgetButtonCenter, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(
					R.dimen.widget_btn_center_large));
			views.setTextViewTextSize(R.id.widgetButtonAdditional, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(
					R.dimen.widget_btn_additional_large));
			AppSettings.setWidgetTextSizeIndex(context, 1);
		}
	}

	/**
	 * A non-empty track shows the second line and prefers the shared cover bitmap over the station
	 * logo. A null or empty track clears and hides the line, leaving the icon as it is.
	 */
	private synchronized void updateTrackText(Context context, String track) {
		if (track != null && !track.equals("")) {
			views.setTextViewText(R.id.widgetButtonAdditional, track);
			views.setViewVisibility(R.id.widgetButtonAdditional, View.VISIBLE);

			Bitmap bitmap = AppHelper.coverBitmap;
			if (bitmap != null) {
				views.setImageViewBitmap(R.id.widgetIcon, bitmap);
			} else {
				updateCover(context, RadioNetService.isPlayerActive());
			}
		} else {
			views.setTextViewText(R.id.widgetButtonAdditional, "");
			views.setViewVisibility(R.id.widgetButtonAdditional, View.GONE);
		}
	}

	/**
	 * Rechecks the same data condition as selectStation. If it now holds, the retry with start set
	 * takes the selection branch and does not start another UpdateTask; otherwise the widget falls
	 * back to showing Play.
	 */
	private void onStationLoaded(Context context, AppWidgetManager appWidgetManager, String result) {
		if (AppHelper.getParams(context) != null && StationUtils.hasStations(context)) {
			views.setTextViewText(R.id.widgetButtonCenter, appContext.getResources().getString(R.string.ru_radio));
			appWidgetManager.updateAppWidget(widgetIds, views);
			selectStation(appContext, true, false, false, appWidgetManager);
		} else {
			views.setViewVisibility(R.id.widgetButtonPlay, View.VISIBLE);
			views.setViewVisibility(R.id.widgetButtonStop, View.GONE);
			appWidgetManager.updateAppWidget(widgetIds, views);
		}
	}

	/**
	 * Each control gets a broadcast aimed at this provider with its own action, which onReceive
	 * dispatches on. PendingIntent matching ignores extras, so distinct actions keep the intents
	 * apart. A tap on the background opens ActivityStart, which is the only intent built as
	 * mutable and for an activity.
	 */
	private void bindClickIntents(Context context) {
		PlayerUi.logInfo("RadioWidget", "OnClickPendingIntent");
		applyColors(context);

		Intent intentOpen = new Intent(context, ActivityStart.class);
		PendingIntent pendingIntentOpen = new PendingIntentBuilder().setContext(context).setIntent(intentOpen).setForActivity(true).setMutable(true).build();

		Intent intentNext = new Intent(context, RadioWidget.class);
		intentNext.setAction("RadionetActionNext");
		intentNext.putExtra("msg", "ActiveNext");
		PendingIntent pendingIntentNext = new PendingIntentBuilder().setContext(context).setIntent(intentNext).build();

		Intent intentPlay = new Intent(context, RadioWidget.class);
		intentPlay.setAction("RadionetActionPlay");
		intentPlay.putExtra("msg", "ActivePlay");
		PendingIntent pendingIntentStart = new PendingIntentBuilder().setContext(context).setIntent(intentPlay).build();

		Intent intentStop = new Intent(context, RadioWidget.class);
		intentStop.setAction("RadionetActionPause");
		intentStop.putExtra("msg", "ActivePause");
		PendingIntent pendingIntentStop = new PendingIntentBuilder().setContext(context).setIntent(intentStop).build();

		Intent intentPrevious = new Intent(context, RadioWidget.class);
		intentPrevious.setAction("RadionetActionPrevious");
		intentPrevious.putExtra("msg", "ActivePrevious");
		PendingIntent pendingIntentPrevious = new PendingIntentBuilder().setContext(context).setIntent(intentPrevious).build();

		Intent intentVolumeUp = new Intent(context, RadioWidget.class);
		intentVolumeUp.setAction("RadionetActionVolumeUp");
		intentVolumeUp.putExtra("msg", "ActiveVolumeUp");
		PendingIntent pendingIntentVolumeUp = new PendingIntentBuilder().setContext(context).setIntent(intentVolumeUp).build();

		Intent intentVolumeDown = new Intent(context, RadioWidget.class);
		intentVolumeDown.setAction("RadionetActionVolumeDown");
		intentVolumeDown.putExtra("msg", "ActiveVolumeDown");
		PendingIntent pendingIntentVolumeDown = new PendingIntentBuilder().setContext(context).setIntent(intentVolumeDown).build();

		views.setOnClickPendingIntent(R.id.widgetLayout, pendingIntentOpen);
		views.setOnClickPendingIntent(R.id.widgetButtonNext, pendingIntentNext);
		views.setOnClickPendingIntent(R.id.widgetButtonPlay, pendingIntentStart);
		views.setOnClickPendingIntent(R.id.widgetButtonStop, pendingIntentStop);
		views.setOnClickPendingIntent(R.id.widgetButtonPrevious, pendingIntentPrevious);
		views.setOnClickPendingIntent(R.id.widgetButtonVolumeUp, pendingIntentVolumeUp);
		views.setOnClickPendingIntent(R.id.widgetButtonVolumeDown, pendingIntentVolumeDown);
	}

	/**
	 * Every callback calls this before writing to views, so each update starts from the inflated
	 * layout with clicks, colors and cover already applied.
	 */
	private void createViews(Context context) {
		views = null;
		views = new RemoteViews(context.getPackageName(), R.layout.widget);
		bindClickIntents(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		createViews(context);

		PlayerUi.logInfo("RadioWidget", "onUpdate");
		widgetIds = appWidgetIds;
		bindClickIntents(context);
		int appWidgetTextSize = AppSettings.getWidgetTextSizeIndex(context);
		// A stored index above 1 is reset to 0 and saved, so only the first two rows of the table
		// below are read.
		if (appWidgetTextSize > 1) {
			appWidgetTextSize = 0;
			AppSettings.setWidgetTextSizeIndex(context, appWidgetTextSize);
		}

		// Text size dimensions per size index: center text, additional text
		int[][] textSizeResIds = {
				{ R.dimen.widget_btn_center_small, R.dimen.widget_btn_additional_small, R.dimen.widget_btn_additional_small },
				{ R.dimen.widget_btn_center_large, R.dimen.widget_btn_additional_large, R.dimen.widget_btn_additional_large },
				{ R.dimen.widget_btn_center_large, R.dimen.widget_btn_additional_large, R.dimen.widget_btn_additional_large },
				{ R.dimen.widget_btn_center_large, R.dimen.widget_btn_additional_large, R.dimen.widget_btn_additional_large }
		};

		// Only columns 0 and 1 are read: the center text size and the additional text size.
		views.setTextViewTextSize(R.id.widgetButtonCenter, TypedValue.COMPLEX_UNIT_PX,
				context.getResources().getDimension(textSizeResIds[appWidgetTextSize][0]));
		views.setTextViewTextSize(R.id.widgetButtonAdditional, TypedValue.COMPLEX_UNIT_PX,
				context.getResources().getDimension(textSizeResIds[appWidgetTextSize][1]));

		// While playing or paused, the widget shows the station name and track info, and uses the
		// shared cover bitmap when present or else the station logo.
		if (RadioNetService.isPlayerActive() || PlaybackController.paused) {
			if (AppHelper.currentStation != null) {
				views.setTextViewText(R.id.widgetButtonCenter, AppHelper.currentStation.name);
				views.setTextViewText(R.id.widgetButtonAdditional, AppHelper.trackInfo);

				Bitmap bitmap = AppHelper.coverBitmap;
				if (bitmap != null) {
					views.setImageViewBitmap(R.id.widgetIcon, bitmap);
				} else {
					updateCover(context, RadioNetService.isPlayerActive());
				}
			}
		} else {
			// When idle, the track line is hidden.
			updateTrackText(context, null);
		}
		// A full update to the IDs passed in, replacing whatever those instances showed.
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
