package com.mellabex.radionet;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import app.config.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playing stream's ICY titles reach the player bar. */
@RunWith(RobolectricTestRunner.class)
public class TrackTitleTest {
	@Test
	public void theStreamTitleReachesThePlayerBar() {
		PlaybackTest playback = new PlaybackTest();
		try {
			playback.play("Alpha FM");
			TextView track = playback.main.findViewById(R.id.textViewPlay);
			for (int i = 0; i < 30 && !track.getText().toString().matches("Artist \\d+ - Title \\d+"); i++) AppRule.idle();
			assertTrue(track.getText().toString(), track.getText().toString().matches("Artist \\d+ - Title \\d+"));
		} finally {
			playback.stopService();
		}
	}
}
