package com.mellabex.radionet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.config.AppHelper;

import com.mellabex.radionet.forms.ActivityMain;
import com.mellabex.radionet.service.RadioNetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

/** Playing a station from the stations list through RadioNetService and ExoPlayer. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/** Starts the service the app asked for, as the system would. */
	static ServiceController<RadioNetService> startService(ActivityMain main) {
		Intent intent = Shadows.shadowOf(main.getApplication()).getNextStartedService();
		assertNotNull(intent);
		return Robolectric.buildService(RadioNetService.class, intent).create().startCommand(0, 1);
	}

	static String rowStatus(View row) {
		return ((TextView) row.findViewById(R.id.rowTitle)).getText().toString();
	}

	@Test
	public void tappingAStationPlaysIt() {
		AppRule.server();
		ActivityMain main = FavouritesTest.stationsAsList();
		View row = FavouritesTest.rowOf(main, R.id.list_layout, "Alpha FM");
		row.performClick();
		AppRule.idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.adLayout).getVisibility());
		assertEquals("Alpha FM", ((TextView) main.findViewById(R.id.playerTitle)).getText().toString());

		ServiceController<RadioNetService> service = startService(main);
		for (int i = 0; i < 40 && !rowStatus(row).equals("Playing"); i++) AppRule.idle();
		assertEquals("Playing", rowStatus(row));
		assertTrue(RadioNetService.isPlayerActive());
		Notification notification = Shadows.shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("Alpha FM", notification.extras.getString(Notification.EXTRA_TITLE));
		service.destroy();
	}
}
