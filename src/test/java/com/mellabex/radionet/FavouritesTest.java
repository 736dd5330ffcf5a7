/*
 * Drives the favourites features through the real ActivityMain under Robolectric. rowOf finds a
 * station's view by the Station object in its tag, and each test clicks or long-presses it. The
 * test then lets AppRule.idle and the main looper run the resulting work, and checks the stored
 * favourite state, the toasts, the dialogs or the started service. The favourites tab lists Beta
 * Radio from the start, which several tests rely on.
 */
package com.mellabex.radionet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import app.config.AppHelper;
import app.config.Station;
import app.config.StationUtils;
import app.radio.RadioDatabase;

import com.mellabex.radionet.forms.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Favourites: the star and long press on the stations tab, the favourites tab and its random button. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
	/**
	 * Returns the first direct child of the view with that ID whose tag is a Station of that name,
	 * or null. Callers that call findViewById on the result fail with a NullPointerException when
	 * the row is absent.
	 */
	static View rowOf(ActivityMain main, int listId, String name) {
		ViewGroup list = main.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			Object tag = list.getChildAt(i).getTag();
			if (tag instanceof Station && ((Station) tag).name.equals(name)) return list.getChildAt(i);
		}
		return null;
	}

	static ActivityMain stationsAsList() {
		ActivityMain main = StationsTabTest.openStationsTab();
		main.findViewById(R.id.appbar_cmd_btn).performClick();
		AppRule.idle();
		return main;
	}

	@Test
	public void starAddsAndRemovesAFavourite() {
		ActivityMain main = stationsAsList();
		rowOf(main, R.id.list_layout, "Alpha FM").findViewById(R.id.image_play).performClick();
		AppRule.idle();
		assertTrue(StationUtils.isFavorite(main, 1));
		assertEquals("Alpha FM added to favourites", ShadowToast.getTextOfLatestToast());
		// The favourites tab may show the new row as a list or as a grid, so both views are
		// checked.
		assertTrue(rowOf(main, R.id.drag_layout, "Alpha FM") != null || rowOf(main, R.id.Glist, "Alpha FM") != null);

		rowOf(main, R.id.list_layout, "Alpha FM").findViewById(R.id.image_play).performClick();
		// Two seconds of main-looper time let delayed work from the removal run.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		AppRule.idle();
		assertFalse(StationUtils.isFavorite(main, 1));
		main.findViewById(R.id.appbar_cmd_btn).performClick();
	}

	@Test
	public void longPressOnAGridCellAddsAFavourite() {
		ActivityMain main = StationsTabTest.openStationsTab();
		rowOf(main, R.id.grid_layout, "Delta Jazz").performLongClick();
		AppRule.idle();
		assertTrue(StationUtils.isFavorite(main, 5));
	}

	@Test
	public void theHundredthFavouriteIsRefused() {
		ActivityMain main = stationsAsList();
		RadioDatabase db = new RadioDatabase(main);
		// One hundred extra stations, IDs 1000 to 1099, are stored and selected, so the star on
		// Alpha FM meets a full favourites list and a dialog opens instead of adding it.
		for (int i = 1000; i < 1100; i++) {
			db.saveStation(new Station(main, i + "|Fav " + i + "|3||20|1||http://127.0.0.1/x.mp3|0|0|0|0"));
			db.setSelected(i, true);
		}
		rowOf(main, R.id.list_layout, "Alpha FM").findViewById(R.id.image_play).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(StationUtils.isFavorite(main, 1));
		main.findViewById(R.id.appbar_cmd_btn).performClick();
	}

	@Test
	public void favouritesTabListsThemAndShowsTheHintWhenNoneAreLeft() {
		ActivityMain main = AppRule.startMain(new Intent(Intent.ACTION_MAIN)).get();
		View row = rowOf(main, R.id.drag_layout, "Beta Radio");
		main.findViewById(R.id.enable).performClick(); // grid layout
		AppRule.idle();
		assertNotNull(rowOf(main, R.id.Glist, "Beta Radio"));
		main.findViewById(R.id.enable).performClick(); // back to the list
		AppRule.idle();
		// The row is looked up again, as toggling the layout twice may have replaced the views
		// found before.
		row = rowOf(main, R.id.drag_layout, "Beta Radio");
		assertEquals(View.GONE, main.findViewById(R.id.empty).getVisibility());

		row.findViewById(R.id.image_play).performClick();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		AppRule.idle();
		assertEquals(0, StationUtils.getFavoriteCount(main));
		// Removing the last favourite makes the empty hint visible.
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void randomButtonPlaysAStationOfTheSavedCountry() {
		ActivityMain main = AppRule.startMain(new Intent(Intent.ACTION_MAIN)).get();
		main.findViewById(R.id.home).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		AppRule.idle();
		Intent service = Shadows.shadowOf(main.getApplication()).getNextStartedService();
		assertNotNull(service);
		assertEquals(2, AppHelper.currentStation.countryId);
		// The service intent's text starts with the station name and the separator, the first
		// field that ServiceParams.getSource writes.
		assertTrue(service.getStringExtra("RadioServiceParams").startsWith(AppHelper.currentStation.name + "#@1"));
	}
}
