/*
 * Checks that the playing station's track title reaches the player bar text, the service's media
 * session metadata and the cover fields of AppHelper. Each test starts playback through a
 * PlaybackTest instance, which supplies the main screen and is stopped after every test. Most
 * checks poll with AppRule.idle a bounded number of times until the awaited text or value appears,
 * then assert on it. Static state such as RadioNetService.mediaMetadata and AppHelper.coverBitmap
 * is read directly.
 */
package com.mellabex.radionet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaMetadata;
import android.widget.TextView;

import app.config.AppHelper;
import app.config.AppSettings;

import com.mellabex.radionet.forms.ActivityPlay;
import com.mellabex.radionet.service.RadioNetService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The playing station's track titles reach the player bar, the media session and the covers. */
@RunWith(RobolectricTestRunner.class)
public class TrackTitleTest {
	/**
	 * Playback helpers are borrowed from PlaybackTest. Its main field is the screen that play
	 * opened.
	 */
	final PlaybackTest playback = new PlaybackTest();

	@After
	public void stopService() {
		// Stops the service that play started, so static playback state does not carry over to the
		// next test.
		playback.stopService();
	}

	/** Waits until the player bar's track text matches the pattern, and returns it. */
	String trackText(String pattern) {
		TextView track = playback.main.findViewById(R.id.textViewPlay);
		// Polls at most 30 idle steps. The assertion message carries the text actually shown, so a
		// timeout reports what the bar held.
		for (int i = 0; i < 30 && !track.getText().toString().matches(pattern); i++) AppRule.idle();
		assertTrue(track.getText().toString(), track.getText().toString().matches(pattern));
		return track.getText().toString();
	}

	@Test
	public void theStreamTitleReachesThePlayerBarAndFollowsItsChanges() {
		playback.play("Alpha FM");
		String first = trackText("Artist \\d+ - Title \\d+");
		// The negative lookahead rejects the exact first title. With first "Artist 3 - Title 3",
		// the wait goes on until a different title is shown. first is inserted unquoted, which
		// works only while titles hold no regex metacharacters.
		assertNotEquals(first, trackText("(?!" + first + "$)Artist \\d+ - Title \\d+"));
	}

	@Test
	public void withTrackMetadataOffNoTitleIsFetched() {
		// The setting is turned off before playback starts, so no fetch begins at all.
		AppSettings.setTrack(RuntimeEnvironment.getApplication(), false);
		playback.play("Alpha FM");
		// An absence cannot be polled for, so a fixed six idle steps pass before the check.
		for (int i = 0; i < 6; i++) AppRule.idle();
		TextView track = playback.main.findViewById(R.id.textViewPlay);
		assertFalse(track.getText().toString(), track.getText().toString().contains("Artist"));
	}

	@Test
	public void theMetadataOrderLaysOutTheMediaSession() {
		playback.play("Alpha FM");
		String title = trackText("Artist \\d+ - Title \\d+");
		for (int i = 0; i < 10 && RadioNetService.mediaMetadata == null; i++) AppRule.idle();
		// The part after " - " is the title. "Artist 4 - Title 4" puts "Title 4" under
		// METADATA_KEY_TITLE.
		assertEquals(title.split(" - ")[1], RadioNetService.mediaMetadata.getString(MediaMetadata.METADATA_KEY_TITLE));

		// what the Settings tab's metadata-order choice does
		AppSettings.setMetadataOrder(playback.main, 2);
		// The track state is cleared after the order change so the session metadata is rebuilt.
		// With order 2, the title key then holds the station name.
		RadioNetService.clearTrackState();
		for (int i = 0; i < 20 && !"Alpha FM".equals(RadioNetService.mediaMetadata.getString(MediaMetadata.METADATA_KEY_TITLE)); i++) AppRule.idle();
		assertEquals("Alpha FM", RadioNetService.mediaMetadata.getString(MediaMetadata.METADATA_KEY_TITLE));
	}

	@Test
	public void aStationApiStationTakesItsTitleAndCoverFromTheApi() {
		playback.play("Omega 101");
		// A station from the station API shows its title with a "42 " prefix before the artist.
		trackText("42 Artist \\d+ - Title \\d+");
		assertNotNull(AppHelper.coverBitmap);
	}

	@Test
	public void thePlayScreenGetsACoverThroughTheImageSearch() {
		playback.play("Alpha FM");
		playback.main.findViewById(R.id.playerLogo).performClick();
		// Tapping the logo starts an activity, and the recorded intent is used to build and set up
		// ActivityPlay by hand.
		Intent next = Shadows.shadowOf(playback.main).getNextStartedActivity();
		Robolectric.buildActivity(ActivityPlay.class, next).setup();
		// Polls up to 30 idle steps for the cover, because its image search runs after the screen
		// is set up.
		for (int i = 0; i < 30 && AppHelper.coverBitmap == null; i++) AppRule.idle();
		assertNotNull(AppHelper.coverBitmap);
		assertTrue(AppHelper.coverTitle.matches("Artist \\d+ - Title \\d+"));
	}
}
