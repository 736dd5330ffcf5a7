/*
 * Runs the station update against a local server, both through pull-to-refresh and through
 * UpdateTask directly. It checks which stations the update replaces, renames, hides or keeps. It
 * also covers the Wi-Fi-only notice and logos downloading again after they are deleted. Tests
 * switch the server's behaviour with the /uc file entry and the standin.update system property,
 * which the After method resets. StationsTabTest and FavouritesTest supply the screen helpers, and
 * every test calls AppRule.server before opening the screen.
 */
package com.mellabex.radionet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.async.UpdateTask;
import app.config.AppHelper;
import app.config.AppSettings;
import app.config.StationUtils;
import app.radio.RadioDatabase;

import com.mellabex.radionet.forms.ActivityMain;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Pull-to-refresh runs the station update from the stand-in server; rows load their logos from it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * These are the default country's names before any update, already sorted as
	 * StationsTabTest.names returns them.
	 */
	static final List<String> BUNDLED = Arrays.asList("Alpha FM", "Beta Radio", "Delta Jazz", "Epsilon News", "Gamma Group", "Omega 101");

	@After
	public void serveTheUpdateAgain() {
		// Both overrides are reset after each test, so the next test is served the normal update.
		StandInServer.Files.remove("/uc");
		System.clearProperty("standin.update");
	}

	/** Pulls the stations list down, as a user does, and waits for the list to come back. */
	static void pull(ActivityMain main) {
		// The listener is read from SwipeRefreshLayout's private mListener field and called
		// directly, as a finished drag would call it. The wait then ends when the grid is visible
		// again, or after 30 idle steps.
		SwipeRefreshLayout refresh = main.findViewById(R.id.refresh);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
		AppRule.idle();
		for (int i = 0; i < 30 && main.findViewById(R.id.grid_layout).getVisibility() != View.VISIBLE; i++) AppRule.idle();
	}

	@Test
	public void pullToRefreshReplacesTheCountrysStationsAndKeepsFavourites() {
		AppRule.server();
		ActivityMain main = FavouritesTest.stationsAsList();
		assertEquals(BUNDLED, StationsTabTest.names(main));
		FavouritesTest.rowOf(main, R.id.list_layout, "Delta Jazz").findViewById(R.id.image_play).performClick();
		AppRule.idle();
		pull(main);
		// Alpha FM renamed, Epsilon News hidden, Zeta Rock new
		assertEquals(Arrays.asList("Alpha FM 101.5", "Beta Radio", "Delta Jazz", "Gamma Group", "Omega 101", "Zeta Rock"), StationsTabTest.names(main));
		// Station 5 is still a favourite after its country's stations were replaced by the update.
		assertTrue(StationUtils.isFavorite(main, 5));
		// The update also writes logo codes, here "logo12" for station 12.
		assertEquals("logo12", new RadioDatabase(main).getLogoCode(12));
		// the settings file makes recording free
		assertTrue(AppHelper.getParams(main).IsFreeRecord);
	}

	/** Runs the update as pull-to-refresh does and returns what it reports. */
	static String update(ActivityMain main) {
		// A one-element array lets the callback write the result from inside the lambda. If no
		// result arrives within 30 idle steps, null is returned.
		String[] result = {null};
		new UpdateTask(main, r -> result[0] = r).execute();
		for (int i = 0; i < 30 && result[0] == null; i++) AppRule.idle();
		return result[0];
	}

	@Test
	public void anUnchangedOrBrokenUpdateLeavesTheStations() {
		AppRule.server();
		ActivityMain main = StationsTabTest.openStationsTab();
		// England's file is not in the update, so London Live stays
		new RadioDatabase(main).saveSourceTime("source/source.03.england.txt", "2024-01-01 00:00:00");
		// The first run changes stations and reports Updated. The second finds nothing new and
		// reports Success.
		assertEquals("AsyncTaskResult.Updated", update(main));
		assertNotNull(StationUtils.getStation(main, 7));
		assertEquals("AsyncTaskResult.Success", update(main));

		// An unreadable /uc body still gives Success, with the stations left in place.
		StandInServer.Files.put("/uc", "garbage, not a ZIP");
		new RadioDatabase(main).clearSources(); // every file would count as changed
		assertEquals("AsyncTaskResult.Success", update(main));
		StandInServer.Files.remove("/uc");
		System.setProperty("standin.update", "no-such-folder"); // 404
		assertEquals("AsyncTaskResult.Success", update(main));
		// After both broken runs, station 9 is still stored.
		assertNotNull(StationUtils.getStation(main, 9));
	}

	@Test
	public void wifiOnlyWithoutWifiStopsWithItsNotice() {
		AppRule.server();
		ActivityMain main = StationsTabTest.openStationsTab();
		// This relies on the emulated device having no Wi-Fi connection.
		AppSettings.setWiFiOnly(main, true);
		pull(main);
		assertEquals(main.getString(R.string.alert_no_internet), ShadowToast.getTextOfLatestToast());
		// The notice stops the update before any station changes.
		assertEquals(BUNDLED, StationsTabTest.names(main));
	}

	@Test
	public void rowsDownloadTheirLogosAgainAfterDeleteLogos() {
		AppRule.server();
		ActivityMain main = StationsTabTest.openStationsTab();
		RadioDatabase db = new RadioDatabase(main);
		// Station 1's logo is downloaded after the tab is first shown, so this polls up to 10 idle
		// steps for it.
		for (int i = 0; i < 10 && db.getLogo(1) == null; i++) AppRule.idle();
		assertNotNull(db.getLogo(1));

		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		// Page 2 is the settings tab, which holds the delete-logos button.
		AppRule.idle();
		main.findViewById(R.id.delete_logos).performClick();
		// Checked before any idle step, so deleting the logos takes effect within the click
		// itself.
		assertNull(db.getLogo(1));
		assertEquals(main.getString(R.string.labelDeleteLogos), ShadowToast.getTextOfLatestToast());

		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
		// Rebuilding the rows as a list makes them fetch the missing logo again.
		main.findViewById(R.id.appbar_cmd_btn).performClick(); // the list rebuilds as a list
		AppRule.idle();
		for (int i = 0; i < 10 && db.getLogo(1) == null; i++) AppRule.idle();
		assertNotNull(db.getLogo(1));
	}
}
