/*
 * Exercises the home-screen widget provider through Robolectric's AppWidgetManager shadow,
 * extended so partial updates reach the hosted views. addWidget must run first: it starts the main
 * screen and creates one widget, whose id every later read uses. press sends one widget action
 * straight to onReceive, after clearing the provider's lastActionTime and moving the clock one
 * second on. Tests then read the hosted widget's views for button visibility, center text, colour
 * and size. Playback-backed tests borrow PlaybackTest and stop its service in a finally block.
 */
package com.mellabex.radionet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import app.config.AppHelper;
import app.config.AppSettings;
import app.config.StationUtils;
import app.config.ThemeHelper;
import app.radio.RadioDatabase;

import com.mellabex.radionet.forms.ActivityMain;
import com.mellabex.radionet.forms.ActivityStart;
import com.mellabex.radionet.widget.RadioWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The home-screen widget under Robolectric's AppWidgetManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.PartialUpdates.class)
public class WidgetTest {
	/** A launcher applies partial updates to the widget it shows; Robolectric's host ignores them. */
	@Implements(AppWidgetManager.class)
	public static class PartialUpdates extends ShadowAppWidgetManager {
		/**
		 * Each id's hosted view gets the partial RemoteViews reapplied. Without this, widget
		 * changes sent as partial updates would never appear in the views the tests read.
		 */
		@Implementation
		protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
			for (int id : ids) views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
		}
	}

	/**
	 * These fields are set by addWidget and read by the other helpers. They are not set before it
	 * runs.
	 */
	ActivityMain main;
	ShadowAppWidgetManager widgets;
	int widgetId;

	void addWidget() {
		main = AppRule.startMain(new Intent(Intent.ACTION_MAIN)).get();
		widgets = Shadows.shadowOf(AppWidgetManager.getInstance(main));
		widgetId = widgets.createWidget(RadioWidget.class, R.layout.widget);
	}

	void press(String action) {
		// lastActionTime is reset to 0 and the clock advanced one second, so consecutive presses
		// in one test are not treated as too close together.
		ReflectionHelpers.setStaticField(RadioWidget.class, "lastActionTime", 0L);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		new RadioWidget().onReceive(main, new Intent(main, RadioWidget.class).setAction(action));
		AppRule.idle();
	}

	int playButton() {
		// Returns a View visibility constant, such as View.VISIBLE.
		return widgets.getViewFor(widgetId).findViewById(R.id.widgetButtonPlay).getVisibility();
	}

	String centerText() {
		return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.widgetButtonCenter)).getText().toString();
	}

	@Test
	public void buttonsPlayStopAndMoveThroughTheStations() {
		addWidget();
		// With favourites navigation off, Next from Alpha FM gives Beta Radio, the next name in
		// the bundled list.
		AppSettings.setNaviFavorites(main, false);
		press("RadionetActionPlay");
		assertEquals("Alpha FM", centerText());
		Intent service = Shadows.shadowOf(main.getApplication()).getNextStartedService();
		// The started service receives a params string that begins with the station's name.
		assertTrue(service.getStringExtra("RadioServiceParams").startsWith("Alpha FM#@1"));

		press("RadionetActionNext");
		assertEquals("Beta Radio", centerText());
		press("RadionetActionPrevious");
		assertEquals("Alpha FM", centerText());

		press("RadionetActionPause");
		// Pause returns the center text to the app-name string and clears the current station.
		assertEquals(main.getString(R.string.ru_radio), centerText());
		assertEquals(null, AppHelper.currentStation);
	}

	@Test
	public void withNoStationsPlayRunsTheStationUpdateFirst() {
		AppRule.server();
		addWidget();
		// After these deletions no stations remain, which makes Play run the update first.
		new RadioDatabase(main).deleteStations(new ArrayList<>(Arrays.asList("2", "3", "directories")));
		assertFalse(StationUtils.hasStations(main));
		// an update that brings no stations leaves the widget idle again
		System.setProperty("standin.update", "no-such-folder"); // 404
		// The finally block clears the property even if an assertion fails, so the next press and
		// later tests are served the normal update.
		try {
			press("RadionetActionPlay");
			// The play button becomes visible again once the update brings no stations, giving the
			// widget back its idle state.
			for (int i = 0; i < 30 && playButton() != View.VISIBLE; i++) AppRule.idle();
			assertEquals(View.VISIBLE, playButton());
		} finally {
			System.clearProperty("standin.update");
		}
		press("RadionetActionPlay");
		for (int i = 0; i < 30 && AppHelper.currentStation == null; i++) AppRule.idle();
		// The second update serves the renamed first station, which then plays.
		assertEquals("Alpha FM 101.5", AppHelper.currentStation.name);
		assertEquals("Alpha FM 101.5", centerText());
	}

	@Test
	public void tappingTheBodyOpensTheApp() {
		addWidget();
		press("RadionetActionChangeColor");
		View body = widgets.getViewFor(widgetId).findViewById(R.id.widgetLayout);
		// Clicking a view built from RemoteViews fires its pending intent, which Robolectric
		// records as the next started activity.
		body.performClick();
		Intent started = Shadows.shadowOf(main.getApplication()).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(ActivityStart.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void appBroadcastsUpdateTheTrackAndTitle() {
		addWidget();
		press("RadionetActionPlay");
		// These broadcasts are checked without an idle step, so the widget updates within
		// onReceive. The Track extra lands in the additional text line.
		new RadioWidget().onReceive(main, new Intent(main, RadioWidget.class).setAction("RadionetActionChangeTrack").putExtra("Track", "Artist - Song"));
		assertEquals("Artist - Song", ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.widgetButtonAdditional)).getText().toString());
		// Command 1 returns the center text to the app-name string.
		new RadioWidget().onReceive(main, new Intent(main, RadioWidget.class).setAction("RadionetActionChangeTitle").putExtra("Command", 1));
		assertEquals(main.getString(R.string.ru_radio), centerText());
	}

	@Test
	public void volumeButtonsStepTheMusicVolumeWhilePlaying() {
		PlaybackTest playback = new PlaybackTest();
		try {
			playback.play("Alpha FM");
			main = playback.main;
			AudioManager audio = main.getSystemService(AudioManager.class);
			int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Each volume press moves STREAM_MUSIC by exactly one step.
			press("RadionetActionVolumeUp");
			assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
			press("RadionetActionVolumeDown");
			assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		} finally {
			playback.stopService();
		}
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void colourAndOrientationBroadcastsRepaintAndRebuildIt() {
		addWidget();
		// Colour style 3 is stored first. The ChangeColor press then repaints the center text in
		// the theme's accent colour.
		AppSettings.setColorStyle(main, 3);
		press("RadionetActionChangeColor");
		TextView center = widgets.getViewFor(widgetId).findViewById(R.id.widgetButtonCenter);
		assertEquals(ThemeHelper.getAccentColor(main), center.getCurrentTextColor());

		AppSettings.setWidgetTextSizeIndex(main, 0); // as a resize to a small widget leaves it
		press("RadionetActionChangeOrientation");
		center = widgets.getViewFor(widgetId).findViewById(R.id.widgetButtonCenter);
		// The 0.5 tolerance absorbs rounding when the dimension is converted to pixels at xxhdpi.
		assertEquals(main.getResources().getDimension(R.dimen.widget_btn_center_small), center.getTextSize(), 0.5f);
	}

	@Test
	public void textSizeFollowsTheWidgetSize() {
		addWidget();
		Bundle large = new Bundle();
		large.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 400);
		large.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 220);
		// A 400 by 220 size selects text-size index 1, and 300 by 100 selects index 0.
		new RadioWidget().onAppWidgetOptionsChanged(main, AppWidgetManager.getInstance(main), widgetId, large);
		assertEquals(1, AppSettings.getWidgetTextSizeIndex(main));
		Bundle small = new Bundle();
		small.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300);
		small.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 100);
		new RadioWidget().onAppWidgetOptionsChanged(main, AppWidgetManager.getInstance(main), widgetId, small);
		assertEquals(0, AppSettings.getWidgetTextSizeIndex(main));
	}
}
