/*
 * Checks the app's bundled lists and its settings parsing on the application context. It also
 * checks two StationUtils rules that need the app launched through AppRule, so that its database
 * and default favourites exist. Beta Radio, ID 2, is a favourite from the start and appears in
 * both favourites tests.
 */
package com.mellabex.radionet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.config.AppHelper;
import app.config.AppSettings;
import app.config.CountryIndex;
import app.config.GroupRegistry;
import app.config.StationCatalog;
import app.config.StationList;
import app.config.StationUtils;

import com.mellabex.radionet.classes.GlobalSettingsParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reference lists the station filters rest on, and the favourites backup. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {
	@Test
	public void referenceListsParseTheirEntries() {
		Context context = RuntimeEnvironment.getApplication();
		// England's position in the name list maps back to country ID 3.
		int england = CountryIndex.getNames(context).indexOf("England");
		assertEquals(3, CountryIndex.getIdByPosition(context, england));
		assertEquals("Los Angeles", StationCatalog.getNameById(context, 11));
		assertEquals("Jazz", StationList.getNameById(context, 3));
		assertTrue(GroupRegistry.isInGroup(context, 1, 12));
		assertFalse(GroupRegistry.isInGroup(context, 1, 11));
		// With -1 as the first argument, every second argument counts as in the group.
		assertTrue(GroupRegistry.isInGroup(context, -1, 11)); // no genre chosen
	}

	@Test
	public void updateSettingsKeepTheirDefaultsForAbsentKeysAndBadText() {
		Context context = RuntimeEnvironment.getApplication();
		new GlobalSettingsParser(context, "{\"release\":{\"free_record\":true}}");
		assertTrue(GlobalSettingsParser.globalSettings.IsFreeRecord);
		assertEquals(60, GlobalSettingsParser.globalSettings.MaxMinutesForRecord);
		new GlobalSettingsParser(context, "not json");
		assertEquals(60, GlobalSettingsParser.globalSettings.MaxMinutesForRecord);
	}

	@Test
	public void favouritesAreBackedUpAsIds() {
		Context context = AppRule.launch(new android.content.Intent()).get();
		StationUtils.setFavorite(context, StationUtils.getStation(context, 5), true);
		StationUtils.backUpFavorites(context);
		// The backup is wrapped in commas so that ,5, matches ID 5 as a whole entry and not inside
		// 15 or 50.
		assertTrue(("," + AppSettings.getFavoritesBackUp(context) + ",").contains(",5,"));
		assertTrue(("," + AppSettings.getFavoritesBackUp(context) + ",").contains(",2,"));
	}

	@Test
	public void nextAndPreviousFollowTheListOrTheFavourites() {
		Context context = AppRule.launch(new android.content.Intent()).get();
		StationUtils.setFavorite(context, StationUtils.getStation(context, 6), true); // with Beta Radio
		AppHelper.currentStation = StationUtils.getStation(context, 2);
		AppSettings.setNaviFavorites(context, false);
		// From Beta Radio, ID 2, the full list steps forward to Delta Jazz and back to Alpha FM.
		assertEquals("Delta Jazz", StationUtils.getNextStation(context, true).name);
		assertEquals("Alpha FM", StationUtils.getNextStation(context, false).name);
		AppSettings.setNaviFavorites(context, true);
		// With favourites navigation only Beta Radio and Epsilon News are in play, so either
		// direction from Beta Radio lands on Epsilon News.
		assertEquals("Epsilon News", StationUtils.getNextStation(context, true).name);
		assertEquals("Epsilon News", StationUtils.getNextStation(context, false).name); // the list wraps round
	}
}
