/*
 * Opens the main screen on its settings tab and checks that taps, switches, sliders and choice
 * dialogs store their values in AppSettings and act on the app. It covers the premium purchase and
 * locks, the sleep timer and its alarm, colour and language, and the share and feedback intents.
 * Purchases are fed through the static product and purchase lists of BillingClient and
 * BillingManager, which clearStore empties after every test so nothing carries over. Choice
 * dialogs are answered with StationsTabTest.choose, and locks that come from the update server's
 * parameters are set directly on AppHelper.getParams.
 */
package com.mellabex.radionet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import app.config.AppHelper;
import app.config.AppSettings;
import app.config.BillingManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.mellabex.radionet.enums.IndexMapper;
import com.mellabex.radionet.forms.ActivityMain;
import com.mellabex.radionet.receivers.AlarmReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** The settings tab: premium purchase and locks, sleep timer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@After
	public void clearStore() {
		// These lists are static and outlive the activity, so without clearing them a product or
		// purchase added in one test would appear in the next.
		BillingClient.products.clear();
		BillingClient.purchases.clear();
		BillingManager.productDetails.clear();
	}

	/**
	 * Page 2 of the pager is the settings tab.
	 */
	static ActivityMain openSettings() {
		ActivityMain main = AppRule.startMain(new Intent(Intent.ACTION_MAIN)).get();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		AppRule.idle();
		return main;
	}

	@Test
	public void premiumBlockSaysWhenTheStoreOffersNothing() {
		ActivityMain main = openSettings();
		main.findViewById(R.id.premium_block).performClick();
		// With no products the block only shows the no-results toast, and premium stays off.
		assertEquals(main.getString(R.string.purchase_no_results), ShadowToast.getTextOfLatestToast());
		assertFalse(AppSettings.isPremium(main));
	}

	@Test
	public void premiumBlockOpensThePurchaseListAndTheStoreRefusesToSell() {
		// One product is offered with its price text and period, and its row in the purchase_list
		// dialog must show that price.
		BillingClient.products.add(new ProductDetails("com.mellabex.radionet.subscription_3months", "2,99€", "P3M"));
		ActivityMain main = openSettings();
		main.findViewById(R.id.premium_block).performClick();
		AppRule.idle();
		DialogFragment list = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("purchase_list");
		assertNotNull(list);
		ViewGroup rows = list.getDialog().findViewById(R.id.lnrProductItems);
		assertEquals("2,99€", ((TextView) rows.getChildAt(0).findViewById(R.id.txtItemPrice)).getText().toString());
		// Tapping the row starts a purchase that does not complete here, so premium stays off.
		rows.getChildAt(0).performClick();
		AppRule.idle();
		assertFalse(AppSettings.isPremium(main));
	}

	@Test
	public void aReportedPurchaseMakesTheUserPremium() throws Exception {
		// The purchase is in place before the screen starts, so the store's report at start alone
		// makes the user premium; the premium block then begins with an ImageView.
		BillingClient.purchases.add(new Purchase("{\"productIds\":[\"com.mellabex.radionet.subscription_year\"],"
				+ "\"purchaseState\":2,\"purchaseToken\":\"t\"}", ""));
		ActivityMain main = openSettings();
		assertTrue(AppSettings.isPremium(main));
		ViewGroup block = main.findViewById(R.id.premium_block);
		assertTrue(block.getChildAt(0) instanceof ImageView);
	}

	@Test
	public void buttonStyleIsRefusedWithoutPremiumUnlessFree() {
		ActivityMain main = openSettings();
		AppHelper.getParams(main).IsFreeMediaButtonsChange = false; // as the update server's settings may say
		main.findViewById(R.id.rate_style).performClick();
		// While the button-style lock is on, option 3 is refused with the premium toast and style
		// 0 remains; once it is free, the same choice is stored.
		StationsTabTest.choose(3);
		assertEquals(main.getString(R.string.rateStylePremium), ShadowToast.getTextOfLatestToast());
		assertEquals(0, AppSettings.getMediaButtonsStyle(main));

		AppHelper.getParams(main).IsFreeMediaButtonsChange = true;
		main.findViewById(R.id.rate_style).performClick();
		StationsTabTest.choose(3);
		assertEquals(3, AppSettings.getMediaButtonsStyle(main));
	}

	@Test
	public void sleepTimerStopsPlaybackWhenItsTimeComes() {
		ActivityMain main = openSettings();
		main.findViewById(R.id.rate_sleep_mode).performClick();
		StationsTabTest.choose(0); // 5 min
		assertEquals("5 min", ((TextView) main.findViewById(R.id.sleepMode)).getText().toString());
		AlarmManager alarms = main.getSystemService(AlarmManager.class);
		// Choosing 5 min schedules an alarm and stores a positive alarm time.
		assertNotNull(Shadows.shadowOf(alarms).getNextScheduledAlarm());
		assertTrue(AppSettings.getAlarmTime(main) > 0);

		// The receiver is called directly, as the alarm would call it. It must clear the stored
		// time, and the remaining-time text must show the times-up message.
		new AlarmReceiver().onReceive(main, new Intent(main, AlarmReceiver.class));
		AppRule.idle();
		assertEquals(0, AppSettings.getAlarmTime(main));
		assertEquals(main.getString(R.string.message_timesUp), ((TextView) main.findViewById(R.id.timeRemaining)).getText().toString());
	}

	@Test
	public void alarmOnStartRearmsTheSleepTimerOnTheNextStart() {
		ActivityMain main = openSettings();
		main.findViewById(R.id.rate_sleep_mode).performClick();
		StationsTabTest.choose(0); // 5 min
		((CompoundButton) main.findViewById(R.id.alarmOnStart)).setChecked(true);
		// The alarm is cancelled after alarmOnStart is set, so any alarm seen after the next start
		// must come from that start.
		new AlarmReceiver().cancelAlarm(main);
		AlarmManager alarms = main.getSystemService(AlarmManager.class);
		assertEquals(null, Shadows.shadowOf(alarms).getNextScheduledAlarm());

		main = AppRule.startMain(new Intent(Intent.ACTION_MAIN)).get();
		assertNotNull(Shadows.shadowOf(alarms).getNextScheduledAlarm());
		// The rearmed time lies in the future, counted from the new start.
		assertTrue(AppSettings.getAlarmTime(main) > System.currentTimeMillis());
	}

	@Test
	public void colourAndLanguageChoicesAreStoredAndRebuildTheScreen() {
		ActivityMain main = openSettings();
		main.findViewById(R.id.color).performClick();
		StationsTabTest.choose(3);
		assertEquals(3, AppSettings.getColorStyle(main));
		assertTrue(main.isDestroyed()); // recreated with the new colours

		main = openSettings();
		// Locale.getDefault is process-wide, so it is saved here and restored in finally to keep
		// the German locale out of other tests.
		Locale before = Locale.getDefault();
		try {
			main.findViewById(R.id.language).performClick();
			// Option 2 stores Deutsch, and applyLocale must then set the default language to de.
			StationsTabTest.choose(2);
			assertEquals("Deutsch", AppSettings.getLanguage(main));
			assertTrue(main.isDestroyed());
			AppHelper.applyLocale(main);
			assertEquals("de", Locale.getDefault().getLanguage());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void switchesAndSlidersStoreTheirValues() {
		ActivityMain main = openSettings();
		int[] ids = {R.id.playOnStart, R.id.runOnBoot, R.id.updateOnStart, R.id.bluetoothAutoConnect, R.id.playFullScreen,
				R.id.restoreVolume, R.id.naviFavorites, R.id.keepScreenOn, R.id.alarmOnStart, R.id.downloadWIFI};
		// Each of the ten switches is checked, and every matching setting must read true;
		// keepScreenOn must also set the window's keep-screen-on flag.
		for (int id : ids) ((CompoundButton) main.findViewById(id)).setChecked(true);
		assertTrue(AppSettings.isPlayOnStart(main) && AppSettings.getRunOnBoot(main) && AppSettings.isUpdateOnStart(main)
				&& AppSettings.isBluetoothAutoConnect(main) && AppSettings.isPlayFullScreen(main) && AppSettings.getRestoreVolume(main)
				&& AppSettings.isNaviFavorites(main) && AppSettings.isKeepScreenOn(main) && AppSettings.isAlarmOnStart(main)
				&& AppSettings.isWiFiOnly(main));
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		// without track metadata there is no track image
		((CompoundButton) main.findViewById(R.id.trackMetadata)).setChecked(false);
		assertFalse(AppSettings.isTrack(main) || AppSettings.isTrackImage(main) || main.findViewById(R.id.trackImage).isEnabled());

		((SeekBar) main.findViewById(R.id.bufferSize)).setProgress(3);
		// Slider progress is stored as it is: 3 for the buffer size and 10 for the opacity.
		assertEquals(3, AppSettings.getBufferSize(main));
		((SeekBar) main.findViewById(R.id.seekBarOpacity)).setProgress(10);
		assertEquals(10, AppSettings.getWidgetColorOpacity(main));
	}

	@Test
	public void choiceDialogsStoreTheirValues() {
		ActivityMain main = openSettings();
		main.findViewById(R.id.rate_quality).performClick();
		StationsTabTest.choose(1);
		// Option 1 of the quality dialog stores the BigTextStyle notification kind, and option 1
		// of the scale dialog stores 1.
		assertEquals(IndexMapper.BigTextStyle, AppSettings.getNotificationKind(main));
		main.findViewById(R.id.rate_high).performClick();
		StationsTabTest.choose(1);
		assertEquals(1, AppSettings.getScaleRate(main));

		main.findViewById(R.id.options_action).performClick();
		Dialog options = ShadowDialog.getLatestDialog();
		ViewGroup grid = options.findViewById(R.id.gridChoices);
		// Every choice in the options grid is checked before the action button stores them, after
		// which both the Bluetooth and headset stops must be on.
		for (int i = 0; i < grid.getChildCount(); i++) ((CompoundButton) grid.getChildAt(i)).setChecked(true);
		options.findViewById(R.id.btnAction).performClick();
		assertTrue(AppSettings.isStopByBluetooth(main) && AppSettings.isStopByHeadset(main));
	}

	@Test
	public void trackImageAndWidgetOpacityNeedPremiumUnlessFree() {
		ActivityMain main = openSettings();
		AppHelper.getParams(main).IsFreeSongCover = false; // as the update server's settings may say
		AppHelper.getParams(main).IsFreeWidgetOpacity = false;
		CompoundButton image = main.findViewById(R.id.trackImage);
		// With both locks on, toggling the track-image switch springs back and shows the premium
		// toast, and opacity 10 is not stored, so it stays 0.
		image.setChecked(!image.isChecked());
		assertFalse(image.isChecked() || AppSettings.isTrackImage(main));
		assertEquals(main.getString(R.string.rateStylePremium), ShadowToast.getTextOfLatestToast());
		((SeekBar) main.findViewById(R.id.seekBarOpacity)).setProgress(10);
		assertEquals(0, AppSettings.getWidgetColorOpacity(main));
	}

	@Test
	public void shareFeedbackAndSuggestStartTheirIntents() {
		ActivityMain main = openSettings();
		main.findViewById(R.id.share_action).performClick();
		Intent share = Shadows.shadowOf(main).getNextStartedActivity();
		// Share and suggest start choosers, checked through the intent each one wraps; feedback
		// opens the store page directly.
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		main.findViewById(R.id.feedback_action).performClick();
		assertEquals("market://details?id=com.mellabex.radionet", Shadows.shadowOf(main).getNextStartedActivity().getDataString());
		main.findViewById(R.id.rate_recommend).performClick();
		Intent mail = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals("mailto:feedback@mail.example", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
		// a device without a store app
		Shadows.shadowOf(main.getApplication()).checkActivities(true);
		// checkActivities makes Robolectric throw when no activity resolves an intent, so this
		// click passes only if the app handles the missing store itself.
		main.findViewById(R.id.feedback_action).performClick();
	}
}
