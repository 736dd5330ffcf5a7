/*
 * Drives the main screen's stations tab under Robolectric against the bundled database: the
 * country spinner, the filter dialogs, the search box, folder rows and loading more rows on
 * scroll. The static helpers read what is on screen. shown collects the Station tags of rows in
 * both the list and the grid container, and names sorts their names so checks do not depend on
 * display order. openStationsTab starts the main screen on its second page, and choose taps a row
 * in the latest dialog. UpdateTest and FavouritesTest reuse these helpers. Every action is
 * followed by AppRule.idle before anything on screen is read.
 */
package com.mellabex.radionet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import app.config.CountryIndex;
import app.config.PlayerUi;
import app.config.Station;
import app.radio.RadioDatabase;

import com.mellabex.radionet.forms.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The stations tab, as a user drives it from the main screen with the bundled database. */
@RunWith(RobolectricTestRunner.class)
public class StationsTabTest {
	/**
	 * Reads the list container, then the grid container. Children whose tag is not a Station, such
	 * as the two fixed children of the list, are skipped. The result therefore counts only station
	 * rows, in whichever layout is filled.
	 */
	static List<Station> shown(ActivityMain main) {
		List<Station> stations = new ArrayList<>();
		for (int id : new int[]{R.id.list_layout, R.id.grid_layout}) {
			ViewGroup group = main.findViewById(id);
			for (int i = 0; i < group.getChildCount(); i++) {
				Object tag = group.getChildAt(i).getTag();
				if (tag instanceof Station) stations.add((Station) tag);
			}
		}
		return stations;
	}

	static List<String> names(ActivityMain main) {
		List<String> names = new ArrayList<>();
		for (Station station : shown(main)) names.add(station.name);
		// Sorting makes the comparisons order-free. Duplicate names are kept, so a row shown twice
		// would fail an equality check.
		Collections.sort(names);
		return names;
	}

	/**
	 * Page 1 of the pager is the stations tab. Callers get the activity only after the page change
	 * and an idle step.
	 */
	static ActivityMain openStationsTab() {
		ActivityMain main = AppRule.startMain(new Intent(Intent.ACTION_MAIN)).get();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
		AppRule.idle();
		return main;
	}

	/** Taps the row of the latest ListDialog whose tag is the given position. */
	static void choose(int position) {
		// Takes the most recently shown dialog, so it must be called right after the dialog is
		// opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup grid = dialog.findViewById(R.id.gridChoices);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View child = grid.getChildAt(i);
			// The tag is compared through Integer.equals, so a null tag or one of another type
			// never matches. If no row carries the position, nothing is clicked and nothing fails
			// here. Every row sharing the position would be clicked.
			if (Integer.valueOf(position).equals(child.getTag())) child.performClick();
		}
		AppRule.idle();
	}

	@Test
	public void countrySpinnerListsTheChosenCountrysStations() {
		ActivityMain main = openStationsTab();
		Spinner spinner = main.findViewById(R.id.player_favorite_spinner);
		// The country spinner offers 24 countries.
		assertEquals(24, spinner.getAdapter().getCount());
		// The default country shows six rows. Gamma Group is a folder whose station Gamma One is
		// not listed at this level, and London Live belongs to England.
		assertEquals(Arrays.asList("Alpha FM", "Beta Radio", "Delta Jazz", "Epsilon News", "Gamma Group", "Omega 101"), names(main));

		// Spinner positions follow the order of CountryIndex.getNames, so a country is selected by
		// its index in that list.
		spinner.setSelection(CountryIndex.getNames(main).indexOf("England"));
		AppRule.idle();
		assertEquals(Arrays.asList("London Live"), names(main));
		spinner.setSelection(CountryIndex.getNames(main).indexOf("USA"));
		AppRule.idle();
	}

	@Test
	public void filtersNarrowTheList() {
		ActivityMain main = openStationsTab();
		main.findViewById(R.id.txtGenre).performClick();
		choose(1); // East Coast: cities 10 and 12
		// An empty list would pass this loop, so the next line also requires Delta Jazz to be
		// present.
		for (Station station : shown(main)) assertTrue(station.cityId == 10 || station.cityId == 12);
		assertTrue(names(main).contains("Delta Jazz"));
		main.onBackPressed();
		AppRule.idle();

		main.findViewById(R.id.txtCategory).performClick();
		choose(2); // Los Angeles (11), in name order after Chicago
		assertEquals(Arrays.asList("Beta Radio", "Epsilon News"), names(main));
		main.onBackPressed();
		AppRule.idle();

		main.findViewById(R.id.txtProvider).performClick();
		choose(2); // Jazz, in name order
		assertEquals(Arrays.asList("Delta Jazz"), names(main));
		main.onBackPressed();
		AppRule.idle();

		main.findViewById(R.id.txtStationType).performClick();
		choose(1); // primary stations
		assertEquals(Arrays.asList("Alpha FM", "Delta Jazz"), names(main));
		main.onBackPressed();
		AppRule.idle();

		main.findViewById(R.id.txtStationType).performClick();
		// Compared with the default six, Gamma Group is replaced by Gamma One, the station inside
		// it.
		choose(3); // newest, folders left out
		assertEquals(Arrays.asList("Alpha FM", "Beta Radio", "Delta Jazz", "Epsilon News", "Gamma One", "Omega 101"), names(main));
		main.onBackPressed();
		AppRule.idle();

		// Station 6 is pushed into the recent list before the dialog opens. Choosing last listened
		// then shows that one station alone.
		PlayerUi.pushRecentId(main, 6);
		main.findViewById(R.id.txtStationType).performClick();
		choose(4); // last listened
		assertEquals(Arrays.asList("Epsilon News"), names(main));
		main.onBackPressed();
		AppRule.idle();
		// After the final Back the tab shows its six default rows again.
		assertEquals(6, shown(main).size());
	}

	@Test
	public void searchListsMatchesAndClosingRestores() {
		ActivityMain main = openStationsTab();
		SearchView search = main.findViewById(R.id.playlist_grid_item_tb_text);
		// setIconified(false) opens the search field, and the true argument to setQuery submits
		// the text.
		search.setIconified(false);
		search.setQuery("eta", true);
		AppRule.idle();
		// "eta" sits inside "Beta Radio", not at its start, so the search matches within names and
		// not only at their beginnings.
		assertEquals(Arrays.asList("Beta Radio"), names(main));
		// Back closes the search and the full six rows return.
		main.onBackPressed();
		AppRule.idle();
		assertEquals(6, shown(main).size());
	}

	@Test
	public void folderRowOpensItsStationsAndBackClosesIt() {
		ActivityMain main = openStationsTab();
		main.findViewById(R.id.appbar_cmd_btn).performClick(); // list layout
		AppRule.idle();
		ViewGroup list = main.findViewById(R.id.list_layout);
		// The list layout holds two children besides the station rows. Six rows plus those two
		// gives eight children.
		assertEquals(6, list.getChildCount() - 2);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Gamma Group's row is a folder. Clicking it replaces the list with the folder's
			// stations.
			if (row.getTag() instanceof Station && ((Station) row.getTag()).name.equals("Gamma Group")) row.performClick();
		}
		AppRule.idle();
		assertEquals(Arrays.asList("Gamma One"), names(main));
		// list_drawer_layout_grid is visible while a folder is open.
		assertEquals(View.VISIBLE, main.findViewById(R.id.list_drawer_layout_grid).getVisibility());
		main.onBackPressed();
		AppRule.idle();
		assertEquals(6, shown(main).size());
		main.findViewById(R.id.appbar_cmd_btn).performClick(); // back to the grid
		AppRule.idle();
		// Back in the grid, the list keeps only its two fixed children and no station rows.
		assertEquals(0, list.getChildCount() - 2);
	}

	@Test
	public void scrollingAppendsTheNextPage() {
		ActivityMain main = openStationsTab();
		RadioDatabase db = new RadioDatabase(main);
		// Adds 90 stations, ids 100 to 189 and named Extra 100 to Extra 189, written in the same
		// pipe-separated line format the Station constructor reads.
		for (int i = 100; i < 190; i++) {
			db.saveStation(new Station(main, i + "|Extra " + i + "|2||10|1||http://127.0.0.1/x.mp3|0|0|0|0"));
		}
		main.findViewById(R.id.appbar_cmd_btn).performClick(); // list layout, rebuilt from the database
		AppRule.idle();
		int firstPage = shown(main).size();
		// Six default rows plus 90 added make 96. A first count below 95 shows the list stopped
		// short of loading every stored row at once.
		assertTrue(firstPage > 5 && firstPage < 95);
		View scroll = main.findViewById(R.id.list_scrollview);
		// a drag upwards to the end of the list
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 10, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 10, 0));
		scroll.scrollTo(0, 100000);
		// a frame is drawn after a scroll: the window reports it to the scroll-changed listeners
		ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
		AppRule.idle();
		// The scroll-changed dispatch must have appended a further page of rows.
		assertTrue(shown(main).size() > firstPage);
		main.findViewById(R.id.appbar_cmd_btn).performClick();
	}
}
