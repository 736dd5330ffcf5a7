/*
 * Drives the play screen end to end under Robolectric. Each test first makes a station current,
 * either by tapping it in the stations list (openPlayScreen) or by really playing it through a
 * PlaybackTest helper (playScreenWhilePlaying). It then taps the player bar's logo and builds
 * ActivityPlay by hand from the recorded intent. Both helpers leave the main activity in the
 * shared main field, which later steps use to reach the pager, favourites rows and started
 * intents. The two shadows registered in @Config give the Visualizer a capture range and the
 * Equalizer presets and band levels that persist. Tests that borrow a PlaybackTest stop its
 * service themselves, because JUnit runs @After only on its own test instances.
 */
package com.mellabex.radionet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Environment;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;

import app.config.AppHelper;
import app.config.AppSettings;
import app.config.StationUtils;

import com.mellabex.radionet.forms.ActivityEqualizer;
import com.mellabex.radionet.forms.ActivityFullScreen;
import com.mellabex.radionet.forms.ActivityMain;
import com.mellabex.radionet.forms.ActivityPlay;
import com.mellabex.radionet.service.RadioNetService;
import com.xw.repo.BubbleSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;

/** The play screen, opened from the player bar's logo, and the full-screen cover it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayScreenTest.CaptureRange.class, PlayScreenTest.DeviceEqualizer.class})
public class PlayScreenTest {
	/** The capture limits a device's visualizer reports; Robolectric's has none. */
	@Implements(Visualizer.class)
	public static class CaptureRange extends ShadowVisualizer {
		/**
		 * Returned as the capture size range, minimum first, in the same two-entry shape the
		 * platform method uses.
		 */
		@Implementation
		protected static int[] getCaptureSizeRange() {
			return new int[] {128, 1024};
		}

		/**
		 * A fixed maximum capture rate, so code that asks for the highest rate gets a usable
		 * value.
		 */
		@Implementation
		protected static int getMaxCaptureRate() {
			return 20000;
		}
	}

	// Set by both play-screen helpers and read afterwards by tests that need the main screen's
	// views or the activities it started.
	ActivityMain main;

	// Tapping the row makes the station current. The logo click only records an intent, which is
	// checked to name ActivityPlay and then built and set up here, because Robolectric does not
	// launch started activities by itself.
	ActivityPlay openPlayScreen(String station) {
		main = FavouritesTest.stationsAsList();
		FavouritesTest.rowOf(main, R.id.list_layout, station).performClick();
		AppRule.idle();
		main.findViewById(R.id.playerLogo).performClick();
		Intent next = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityPlay.class.getName(), next.getComponent().getClassName());
		ActivityController<ActivityPlay> play = Robolectric.buildActivity(ActivityPlay.class, next).setup();
		AppRule.idle();
		return play.get();
	}

	@Test
	public void barLogoOpensThePlayScreenOfTheStation() {
		ActivityPlay play = openPlayScreen("Delta Jazz");
		assertEquals("Delta Jazz", ((TextView) play.findViewById(R.id.Name)).getText().toString());
		assertEquals(View.VISIBLE, play.findViewById(R.id.volumeBar).getVisibility());
	}

	@Test
	public void menuTogglesTheFavouriteSharesAndKeepsYouTubeForPremium() {
		ActivityPlay play = openPlayScreen("Delta Jazz");
		// Menu items are built from their id alone. The assertions expect 1005 to add the shown
		// station, id 5, to the favourites and 1006 to take it off again.
		play.onOptionsItemSelected(new RoboMenuItem(1005));
		assertTrue(StationUtils.isFavorite(play, 5));
		play.onOptionsItemSelected(new RoboMenuItem(1006));
		assertTrue(!StationUtils.isFavorite(play, 5));

		// For 1003 only the chooser's action is checked, not the content it wraps.
		play.onOptionsItemSelected(new RoboMenuItem(1003));
		Intent chooser = Shadows.shadowOf(play).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

		// 1001 is the YouTube item of the test name; without premium it only shows the
		// feature-access toast.
		play.onOptionsItemSelected(new RoboMenuItem(1001));
		assertEquals(play.getString(R.string.feature_access_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favouriteFromThePlayScreenWhileTheSettingsTabShowsReachesTheFavouritesTab() {
		ActivityPlay play = openPlayScreen("Delta Jazz");
		ViewPager pager = main.findViewById(R.id.pager);
		// Page 2 is the settings tab and page 0 the favourites tab. The favourite is added while
		// the favourites tab is off screen, and its row must be in drag_layout once that tab shows
		// again.
		pager.setCurrentItem(2);
		AppRule.idle();
		play.onOptionsItemSelected(new RoboMenuItem(1005));
		assertTrue(StationUtils.isFavorite(play, 5));
		pager.setCurrentItem(0);
		AppRule.idle();
		assertNotNull(FavouritesTest.rowOf(main, R.id.drag_layout, "Delta Jazz"));
	}

	/** A device's equalizer: a level range, two presets and the band levels Robolectric's can't keep. */
	@Implements(Equalizer.class)
	public static class DeviceEqualizer extends ShadowEqualizer {
		/**
		 * One level per band index, all starting at 0; a band index of 16 or more would throw.
		 * setBandLevel writes here and getBandLevel reads it back, so the test sees what the app
		 * applied.
		 */
		private final short[] levels = new short[16];

		@Implementation
		protected short[] getBandLevelRange() {
			// Levels run from -1500 to 1500, minimum first.
			return new short[] {-1500, 1500};
		}

		@Implementation
		protected short getBandLevel(short band) {
			return levels[band];
		}

		@Implementation
		protected void setBandLevel(short band, short level) {
			levels[band] = level;
		}

		@Implementation
		protected short getNumberOfPresets() {
			return 2;
		}

		@Implementation
		protected String getPresetName(short preset) {
			// Any preset other than 0 is named Rock.
			return preset == 0 ? "Normal" : "Rock";
		}

		@Implementation
		protected void usePreset(short preset) {
			// Sets every band to preset times 300: preset 0 gives 0 in every band and preset 1
			// gives 300, which is how the test tells the two presets apart.
			java.util.Arrays.fill(levels, (short) (preset * 300));
		}
	}

	/** Plays Alpha FM through the service and opens the play screen from the bar's logo. */
	ActivityPlay playScreenWhilePlaying(PlaybackTest playback) {
		// The given PlaybackTest keeps the service controller, so the caller must call its
		// stopService later.
		playback.play("Alpha FM");
		main = playback.main;
		main.findViewById(R.id.playerLogo).performClick();
		return Robolectric.buildActivity(ActivityPlay.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void equalizerShowsTheBandsStoresChangesAndGetsTheWaveform() {
		PlaybackTest playback = new PlaybackTest();
		// JUnit never runs this PlaybackTest instance's @After, so the finally block destroys its
		// service even when an assertion fails.
		try {
			ActivityPlay play = playScreenWhilePlaying(playback);
			AppHelper.getParams(main).IsFreeEqualizer = true; // as the update server's settings may say
			// Granted before the click, so the equalizer screen finds both permissions already
			// held.
			Shadows.shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET);
			play.findViewById(R.id.Equalizer).performClick();
			ActivityEqualizer equalizer = Robolectric.buildActivity(ActivityEqualizer.class, Shadows.shadowOf(play).getNextStartedActivity()).setup().get();
			((SwitchCompat) equalizer.findViewById(R.id.equalizerSwitch)).setChecked(true);
			assertTrue(AppSettings.isEqualizerEnabled(equalizer));
			// The screen drives the service's static equalizer; with DeviceEqualizer its band
			// levels are kept and can be read back.
			short bands = RadioNetService.equalizer.getNumberOfBands();
			assertTrue(bands > 0);
			// The bands container holds two children per band.
			assertEquals(bands * 2, ((ViewGroup) equalizer.findViewById(R.id.bands)).getChildCount());

			((BubbleSeekBar) equalizer.findViewById(0)).setProgress(300);
			// The seek bar with view id 0 belongs to band 0. Moving it to 300 must reach both the
			// device equalizer and the stored manual level for preset 0, band 0.
			assertEquals(300, RadioNetService.equalizer.getBandLevel((short) 0));
			assertEquals(300, AppSettings.getManualBandLevel(equalizer, 0, 0));
			// The assertions expect the first Next to store preset index 1 and apply the device's
			// preset 0, Normal, so band 0 drops from 300 to 0. The second Next applies preset 1,
			// Rock, so band 4 reads 300.
			equalizer.findViewById(R.id.btnEqNext).performClick();
			AppRule.idle();
			assertEquals(1, AppSettings.getEqualizerPresent(equalizer));
			assertEquals(0, RadioNetService.equalizer.getBandLevel((short) 0)); // Normal
			equalizer.findViewById(R.id.btnEqNext).performClick();
			AppRule.idle();
			assertEquals(300, RadioNetService.equalizer.getBandLevel((short) 4)); // Rock

			// The screen's private visualizer field is read by reflection. A capture triggered on
			// its shadow must leave a waveform in the visualizer view.
			Visualizer visualizer = ReflectionHelpers.getField(equalizer, "visualizer");
			((ShadowVisualizer) Shadow.extract(visualizer)).triggerDataCapture();
			assertNotNull(ReflectionHelpers.getField(equalizer.findViewById(R.id.myVisualizerView), "waveform"));
		} finally {
			playback.stopService();
		}
	}

	@Test
	public void recordingWritesTheStreamAndTheRecordingsListOpensAndDeletesIt() throws Exception {
		PlaybackTest playback = new PlaybackTest();
		try {
			ActivityPlay play = playScreenWhilePlaying(playback);
			AppHelper.getParams(main).IsFreeRecord = true; // as the update server's settings may say
			// External storage is granted and mounted so the recording can be written.
			Shadows.shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// a device's public Music folder lies inside its external storage
			ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getParentFile().toPath());
			AppHelper.currentStation.name = "Alpha/FM"; // a name with a path separator
			// The first Record tap asks for confirmation. Its positive button starts recording,
			// and two idles let stream data arrive before the second tap stops it with the
			// stopping toast.
			play.findViewById(R.id.Record).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppRule.idle();
			AppRule.idle();
			play.findViewById(R.id.Record).performClick();
			assertEquals(play.getString(R.string.stoping_record), ShadowToast.getTextOfLatestToast());
			// The first file in the music directory is taken as the recording. For the name
			// Alpha/FM the expected file is Alpha_FM, a dot, the date and time as yyyy-MM-dd
			// HH.mm.ss, then .mp3, so the slash never becomes a directory.
			File recording = new File(AppHelper.getMusicDirectory()).listFiles()[0];
			assertTrue(recording.getName(), recording.getName().matches("Alpha_FM\\.\\d{4}-\\d\\d-\\d\\d \\d\\d\\.\\d\\d\\.\\d\\d\\.mp3"));
			// the tags go in front once the stream is closed
			byte[] head = new byte[3];
			// Idles up to 20 times, rereading the first three bytes each round. ISO-8859-1 maps
			// each byte to one character, so the check compares the raw bytes with ID3.
			for (int i = 0; i < 20 && !new String(head, "ISO-8859-1").equals("ID3"); i++) {
				AppRule.idle();
				try (FileInputStream in = new FileInputStream(recording)) {
					in.read(head);
				}
			}
			assertEquals("ID3", new String(head, "ISO-8859-1"));

			// the favourites tab's recordings list
			((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
			((Spinner) main.findViewById(R.id.list_kind)).setSelection(1);
			// Item 1 of the list_kind spinner switches the favourites tab to the recordings list.
			AppRule.idle();
			ViewGroup list = main.findViewById(R.id.drag_layout);
			// The last child whose tag equals the empty string is taken as the recording's row. If
			// none matches, row stays null and the next line throws.
			View row = null;
			for (int i = 0; i < list.getChildCount(); i++)
				if ("".equals(list.getChildAt(i).getTag())) row = list.getChildAt(i);
			assertEquals(recording.getName(), ((TextView) row.findViewById(R.id.primary_text)).getText().toString());
			// The row's dialog offers open as item 0, which starts a chooser around an audio/mp3
			// intent, and delete as item 1, which must remove the file.
			row.performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
			Intent open = Shadows.shadowOf(main).getNextStartedActivity();
			assertEquals("audio/mp3", ((Intent) open.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
			row.performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
			assertFalse(recording.exists());
		} finally {
			playback.stopService();
		}
	}

	@Test
	public void neighbourLogosMoveOnAndTheBitrateSpinnerSwitchesTheStream() {
		// Beta Radio offers two bitrate entries, and choosing the second makes the current
		// station's selected stream the b128 one.
		ActivityPlay play = openPlayScreen("Beta Radio");
		AppSettings.setNaviFavorites(play, false); // through the list, not the favourites
		Spinner bitrate = play.findViewById(R.id.SpinnerTrackNumber);
		assertEquals(2, bitrate.getAdapter().getCount());
		bitrate.setSelection(1);
		AppRule.idle();
		assertEquals("http://127.0.0.1:8765/b128.mp3", AppHelper.currentStation.getSelectedStream(play));

		// With favourites navigation off, Next moves to a neighbour in the whole list, so the name
		// must change and match the new current station.
		play.findViewById(R.id.NextRadio).performClick();
		AppRule.idle();
		TextView name = play.findViewById(R.id.Name);
		assertEquals(AppHelper.currentStation.name, name.getText().toString());
		assertTrue(!name.getText().toString().equals("Beta Radio"));
	}

	@Test
	public void pinShortcutRequestsAShortcutToTheStation() {
		ActivityPlay play = openPlayScreen("Delta Jazz");
		ShortcutManager shortcuts = play.getApplicationContext().getSystemService(ShortcutManager.class);
		Shadows.shadowOf(shortcuts).setIsRequestPinShortcutSupported(true); // a launcher that pins
		// Item 1004 asks for a pinned shortcut. After the dialog's positive button, the pinned
		// shortcut's intent must carry station id 5 under the app's shortcut extra.
		play.onOptionsItemSelected(new RoboMenuItem(1004));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRule.idle();
		ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
		assertEquals(5, pinned.getIntent().getIntExtra("RADIONET.EXTRA_SHORTCUT_STATIONID", 0));
	}

	@Test
	public void logoOpensTheFullScreenCover() {
		ActivityPlay play = openPlayScreen("Delta Jazz");
		// The cover screen is built from the recorded intent and must take the station name as its
		// title.
		play.findViewById(R.id.logo).performClick();
		Intent next = Shadows.shadowOf(play).getNextStartedActivity();
		assertEquals(ActivityFullScreen.class.getName(), next.getComponent().getClassName());
		ActivityFullScreen full = Robolectric.buildActivity(ActivityFullScreen.class, next).setup().get();
		AppRule.idle();
		assertEquals("Delta Jazz", ((TextView) full.findViewById(R.id.tvTitle)).getText().toString());
	}

	@Test
	public void theFullScreenCoverFollowsTheTrackAndClosesWhenPlaybackStops() {
		PlaybackTest playback = new PlaybackTest();
		// No try block here: stopService is itself the step under test, and the cover must be
		// finishing after it.
		ActivityPlay play = playScreenWhilePlaying(playback);
		play.findViewById(R.id.logo).performClick();
		ActivityFullScreen full = Robolectric.buildActivity(ActivityFullScreen.class, Shadows.shadowOf(play).getNextStartedActivity()).setup().get();
		TextView subtitle = full.findViewById(R.id.tvSubtitle);
		// Waits up to 30 idles for track metadata to arrive; the pattern expects text such as
		// Artist 3 - Title 7.
		for (int i = 0; i < 30 && !subtitle.getText().toString().startsWith("Artist"); i++) AppRule.idle();
		assertTrue(subtitle.getText().toString(), subtitle.getText().toString().matches("Artist \\d+ - Title \\d+"));
		playback.stopService();
		AppRule.idle();
		assertTrue(full.isFinishing());
	}

	@Test
	public void theTrackTextIsCopiedAndSearchedOnTheWeb() {
		ActivityPlay play = openPlayScreen("Delta Jazz");
		TextView track = play.findViewById(R.id.Track);
		track.setText("Artist - Song");
		// Tapping the track text copies it to the clipboard as the first clip item.
		track.performClick();
		assertEquals("Artist - Song", play.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

		// a phone with a web-search app
		ResolveInfo searchApp = new ResolveInfo();
		// A resolvable web-search activity is registered so the search item has a target. Item
		// 1002 must then start ACTION_WEB_SEARCH with the track text as its query.
		searchApp.activityInfo = new ActivityInfo();
		searchApp.activityInfo.packageName = "search.app";
		searchApp.activityInfo.name = "search.app.Search";
		Shadows.shadowOf(play.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_WEB_SEARCH), searchApp);
		play.onOptionsItemSelected(new RoboMenuItem(1002));
		Intent search = Shadows.shadowOf(play).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		assertEquals("Artist - Song", search.getStringExtra("query"));
	}

	@Test
	public void aShortcutStartsTheAppOnItsStation() {
		// The shortcut extra alone, with no tap, must make station 6, Epsilon News, current at
		// start.
		AppRule.server();
		Intent shortcut = new Intent(Intent.ACTION_MAIN).putExtra("RADIONET.EXTRA_SHORTCUT_STATIONID", 6);
		main = AppRule.startMain(shortcut).get();
		assertEquals("Epsilon News", AppHelper.currentStation.name);
		// the service begins the audio session, and the main screen opens the play screen
		Intent intent = Shadows.shadowOf(main.getApplication()).getNextStartedService();
		// The service intent that main started is built into a service here, because Robolectric
		// does not run started services.
		ServiceController<RadioNetService> service = Robolectric.buildService(RadioNetService.class, intent).create().startCommand(0, 1);
		boolean opened = false;
		// Up to 40 rounds: each round idles, then drains every started activity, until one of them
		// is ActivityPlay. Intents without a component are skipped.
		for (int i = 0; i < 40 && !opened; i++) {
			AppRule.idle();
			for (Intent next; (next = Shadows.shadowOf(main).getNextStartedActivity()) != null; )
				opened |= next.getComponent() != null && next.getComponent().getClassName().equals(ActivityPlay.class.getName());
		}
		// The service is destroyed before the assertion, so a failed check does not leave it
		// running.
		service.destroy();
		assertTrue(opened);
	}
}
