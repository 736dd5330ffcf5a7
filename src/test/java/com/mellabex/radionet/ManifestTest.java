/*
 * Asks the package manager, under Robolectric, which activities in this app's package answer a
 * MAIN intent in the LAUNCHER category, and checks that exactly one does and that it is
 * forms.ActivityStart.
 */
package com.mellabex.radionet;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The launcher resolves to ActivityStart, as the manifest declares it. */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
	@Test
	public void launcherIsActivityStart() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.mellabex.radionet");
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0);
		// Exactly one match is required, so a second launcher entry in the package would also fail
		// the test.
		assertEquals(1, found.size());
		assertEquals("com.mellabex.radionet.forms.ActivityStart", found.get(0).activityInfo.name);
	}
}
