/*
 * Starts the main screen under Robolectric from a launcher-style MAIN intent and checks that its
 * pager holds three pages and that the stations database file exists once the screen is up. It
 * then saves a picture of the screen under the name main, drawn at the density set on the class.
 */
package com.mellabex.radionet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.mellabex.radionet.forms.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The launcher starts the main screen with its three tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi") // pictures at a phone's density
public class StartTest {
	@Test
	public void launcherOpensMainScreenWithThreeTabs() {
		ActivityMain main = AppRule.startMain(new Intent(Intent.ACTION_MAIN)).get();
		ViewPager pager = main.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertTrue(main.getDatabasePath("RStationsInfo.db").exists());
		AppRule.savePicture(main, "main");
	}
}
