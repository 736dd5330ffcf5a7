package com.mellabex.radionet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.config.AppHelper;
import app.config.StationUtils;

import com.mellabex.radionet.forms.ActivityFullScreen;
import com.mellabex.radionet.forms.ActivityMain;
import com.mellabex.radionet.forms.ActivityPlay;
import com.mellabex.radionet.service.RadioNetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The play screen, opened from the player bar's logo, and the full-screen cover it opens. */
@RunWith(RobolectricTestRunner.class)
public class PlayScreenTest {
	ActivityMain main;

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
		play.onOptionsItemSelected(new RoboMenuItem(1005));
		assertTrue(StationUtils.isFavorite(play, 5));
		play.onOptionsItemSelected(new RoboMenuItem(1006));
		assertTrue(!StationUtils.isFavorite(play, 5));

		play.onOptionsItemSelected(new RoboMenuItem(1003));
		Intent chooser = Shadows.shadowOf(play).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

		play.onOptionsItemSelected(new RoboMenuItem(1001));
		assertEquals(play.getString(R.string.feature_access_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logoOpensTheFullScreenCover() {
		ActivityPlay play = openPlayScreen("Delta Jazz");
		play.findViewById(R.id.logo).performClick();
		Intent next = Shadows.shadowOf(play).getNextStartedActivity();
		assertEquals(ActivityFullScreen.class.getName(), next.getComponent().getClassName());
		ActivityFullScreen full = Robolectric.buildActivity(ActivityFullScreen.class, next).setup().get();
		AppRule.idle();
		assertEquals("Delta Jazz", ((TextView) full.findViewById(R.id.tvTitle)).getText().toString());
	}

	@Test
	public void aShortcutStartsTheAppOnItsStation() {
		AppRule.server();
		Intent shortcut = new Intent(Intent.ACTION_MAIN).putExtra("RADIONET.EXTRA_SHORTCUT_STATIONID", 6);
		main = AppRule.startMain(shortcut).get();
		assertEquals("Epsilon News", AppHelper.currentStation.name);
		// the service begins the audio session, and the main screen opens the play screen
		Intent intent = Shadows.shadowOf(main.getApplication()).getNextStartedService();
		ServiceController<RadioNetService> service = Robolectric.buildService(RadioNetService.class, intent).create().startCommand(0, 1);
		boolean opened = false;
		for (int i = 0; i < 40 && !opened; i++) {
			AppRule.idle();
			for (Intent next; (next = Shadows.shadowOf(main).getNextStartedActivity()) != null; )
				opened |= next.getComponent() != null && next.getComponent().getClassName().equals(ActivityPlay.class.getName());
		}
		service.destroy();
		assertTrue(opened);
	}
}
