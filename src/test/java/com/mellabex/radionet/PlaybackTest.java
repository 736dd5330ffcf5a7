/*
 * Plays stations through RadioNetService under Robolectric and checks how pause, resume,
 * notification actions, headset, Bluetooth, network, audio focus and media buttons reach the
 * player. The app never runs the service itself: each action only records a started-service
 * intent. deliver then hands that intent to a single ServiceController built on first use, so
 * every step meant to reach the service is followed by deliver. The main and service fields last
 * for one test and are reused by PlayScreenTest, which also calls play and stopService.
 */
package com.mellabex.radionet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.config.AppHelper;
import app.config.AppSettings;
import app.config.Station;
import app.config.StationUtils;
import app.radio.RadioDatabase;

import com.mellabex.radionet.forms.ActivityMain;
import com.mellabex.radionet.receivers.MediaControlReceiver;
import com.mellabex.radionet.receivers.NotificationActionsReceiver;
import com.mellabex.radionet.service.PlaybackController;
import com.mellabex.radionet.service.RadioNetService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Playing a station from the stations list through RadioNetService and ExoPlayer. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Built by play if it is still null. Tests that add stations build it first, and play reuses
	 * it.
	 */
	ActivityMain main;
	/**
	 * Null until the first deliver; later deliveries reuse the same service instance, as repeated
	 * start commands would on a device.
	 */
	ServiceController<RadioNetService> service;

	@After
	public void stopService() {
		if (service != null) service.destroy();
	}

	/** Hands the service the intent the app started it with last, as the system would. */
	void deliver() {
		// Takes the next recorded started-service intent; if a step that should have started the
		// service did not, assertNotNull fails here.
		Intent intent = Shadows.shadowOf(main.getApplication()).getNextStartedService();
		assertNotNull(intent);
		// create runs only once; every later delivery only calls startCommand with the new intent.
		if (service == null) service = Robolectric.buildService(RadioNetService.class, intent).create();
		service.withIntent(intent).startCommand(0, 1);
		AppRule.idle();
	}

	/**
	 * The row's title view carries the station's status text, which reads Playing once playback
	 * has begun.
	 */
	static String rowStatus(View row) {
		return ((TextView) row.findViewById(R.id.rowTitle)).getText().toString();
	}

	/** Taps the station's row in the stations list and lets the service play it. */
	View play(String name) {
		AppRule.server();
		if (main == null) main = FavouritesTest.stationsAsList();
		View row = FavouritesTest.rowOf(main, R.id.list_layout, name);
		row.performClick();
		AppRule.idle();
		deliver();
		// Waits up to 40 idles for the row to read Playing, then returns the row either way; each
		// caller makes its own assertions.
		for (int i = 0; i < 40 && !rowStatus(row).equals("Playing"); i++) AppRule.idle();
		return row;
	}

	@Test
	public void tappingAStationPlaysIt() {
		View row = play("Alpha FM");
		assertEquals(View.VISIBLE, main.findViewById(R.id.adLayout).getVisibility());
		assertEquals("Alpha FM", ((TextView) main.findViewById(R.id.playerTitle)).getText().toString());
		assertEquals("Playing", rowStatus(row));
		assertTrue(RadioNetService.isPlayerActive());
		// The foreground notification carries the station name, and the last-station setting
		// stores id 1.
		Notification notification = Shadows.shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("Alpha FM", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(1, AppSettings.getLastRadioStation(main));
	}

	@Test
	public void barPausesAndResumesAndStopHidesIt() {
		play("Alpha FM");
		// Each bar tap goes through the service, so deliver follows it; the paused flag and
		// isPlayerActive change only after that delivery.
		main.findViewById(R.id.playPauseButton).performClick();
		deliver();
		assertTrue(PlaybackController.paused);
		assertFalse(RadioNetService.isPlayerActive());

		main.findViewById(R.id.playPauseButton).performClick();
		deliver();
		assertTrue(RadioNetService.isPlayerActive());

		// The test name calls this tap stop; after it the ad layout is GONE.
		main.findViewById(R.id.playerAudioMute).performClick();
		AppRule.idle();
		assertEquals(View.GONE, main.findViewById(R.id.adLayout).getVisibility());
	}

	@Test
	public void notificationActionsPauseMoveOnAndStar() {
		play("Alpha FM");
		// The receiver is called directly with each action code, as a notification button would
		// call it.
		new NotificationActionsReceiver().onReceive(main, new Intent().putExtra(PlaybackController.NotificationKey, PlaybackController.ResponseCodePause));
		deliver();
		assertFalse(RadioNetService.isPlayerActive());

		new NotificationActionsReceiver().onReceive(main, new Intent().putExtra(PlaybackController.NotificationKey, PlaybackController.ResponseCodeNext));
		deliver();
		assertEquals("Beta Radio", AppHelper.currentStation.name);
		assertTrue(RadioNetService.isPlayerActive());

		// Beta Radio is a favourite in the bundled database: the star action takes it off
		new NotificationActionsReceiver().onReceive(main, new Intent().putExtra(PlaybackController.NotificationKey, PlaybackController.ResponseCodeFavorite));
		assertFalse(StationUtils.isCurrentFavorite(main));
	}

	@Test
	public void notificationFollowsTheChosenStyle() {
		play("Alpha FM");
		// Kind 1 posts a BigTextStyle notification and kind 0 a MediaStyle one, both under id 22
		// and both on an explicit refresh.
		AppSettings.setNotificationKind(main, 1);
		RadioNetService.refreshNotification(main);
		Notification big = Shadows.shadowOf(main.getSystemService(android.app.NotificationManager.class)).getNotification(22);
		assertEquals("android.app.Notification$BigTextStyle", big.extras.getString(Notification.EXTRA_TEMPLATE));
		AppSettings.setNotificationKind(main, 0);
		RadioNetService.refreshNotification(main);
		Notification media = Shadows.shadowOf(main.getSystemService(android.app.NotificationManager.class)).getNotification(22);
		assertEquals("android.app.Notification$MediaStyle", media.extras.getString(Notification.EXTRA_TEMPLATE));
	}

	@Test
	public void unpluggingTheHeadsetPausesAndReplugResumes() {
		play("Alpha FM");
		AppSettings.setStopByHeadset(main, true);
		// the system's sticky plug state, which a receiver gets when it registers
		main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		AppRule.idle();
		// State 0 after state 1 is an unplug, which pauses playback with the headset toast; state
		// 1 again resumes it.
		main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		AppRule.idle();
		deliver();
		assertFalse(RadioNetService.isPlayerActive());
		assertEquals(main.getString(R.string.StopPlaying_HeadsetDisconnected), ShadowToast.getTextOfLatestToast());

		main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		AppRule.idle();
		deliver();
		assertTrue(RadioNetService.isPlayerActive());
	}

	@Test
	public void aBluetoothDisconnectPausesAndReconnectResumes() {
		play("Alpha FM");
		AppSettings.setStopByBluetooth(main, true);
		// Music is reported as active before the disconnect, and the expected toast names the
		// device BluetoothDevice.
		Shadows.shadowOf(main.getSystemService(AudioManager.class)).setIsMusicActive(true);
		main.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		AppRule.idle();
		deliver();
		assertFalse(RadioNetService.isPlayerActive());
		assertEquals(main.getString(R.string.StopPlaying_BluetoothDisconnected, "BluetoothDevice"), ShadowToast.getTextOfLatestToast());

		main.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		AppRule.idle();
		deliver();
		assertTrue(RadioNetService.isPlayerActive());
	}

	@Test
	public void aDroppedNetworkReconnectsButMobileDataUnderWifiOnlyStops() {
		play("Alpha FM");
		// A broadcast with no connectivity followed by a plain one is a drop and a return, and
		// playback must still be active afterwards.
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppRule.idle();
		deliver();
		assertTrue(RadioNetService.isPlayerActive());

		// With WiFi-only set, the same plain broadcast stops the service and shows the no-mobile
		// toast. No deliver follows, because the service is stopped rather than sent a new
		// command.
		AppSettings.setWiFiOnly(main, true);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppRule.idle();
		assertEquals(RadioNetService.class.getName(), Shadows.shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals(main.getString(R.string.message_no_mobile), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theVolumeBarSetsTheMusicVolume() {
		play("Alpha FM");
		((SeekBar) main.findViewById(R.id.playerVolume)).setProgress(3);
		// The bar's progress maps one to one onto the music stream volume.
		assertEquals(3, main.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void losingAudioFocusPausesAndRegainingResumes() {
		play("Alpha FM");
		AudioManager audio = main.getSystemService(AudioManager.class);
		// The listener comes from the app's last focus request and is called directly: a transient
		// loss pauses and a gain resumes.
		AudioManager.OnAudioFocusChangeListener focus = Shadows.shadowOf(audio).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		deliver();
		assertFalse(RadioNetService.isPlayerActive());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		deliver();
		assertTrue(RadioNetService.isPlayerActive());
	}

	@Test
	public void aStreamThatFailsEndsInTheErrorNotice() {
		main = FavouritesTest.stationsAsList();
		// The station is saved straight into the database, so the list is reloaded by toggling the
		// view twice before play can find its row.
		new RadioDatabase(main).saveStation(new Station(main, "8|Broken FM|2||10|1||http://127.0.0.1:8765/missing|0|0|0|0"));
		main.findViewById(R.id.appbar_cmd_btn).performClick(); // grid: reloads
		AppRule.idle();
		main.findViewById(R.id.appbar_cmd_btn).performClick(); // list again
		AppRule.idle();
		play("Broken FM");
		// Waits up to 20 idles for any toast. The error toast must appear and the service must
		// have stopped itself.
		for (int i = 0; i < 20 && ShadowToast.getTextOfLatestToast() == null; i++) AppRule.idle();
		assertEquals(main.getString(R.string.radio_error), ShadowToast.getTextOfLatestToast());
		assertTrue(Shadows.shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void aMetadataXmlStationResolvesToItsChunkListAndPlays() {
		main = FavouritesTest.stationsAsList();
		// The stream is a metadata.xml page, and play must store the chunk list it resolves to in
		// the station's extra field.
		new RadioDatabase(main).saveStation(new Station(main, "9|Chunk FM|2||10|1||http://127.0.0.1:8765/hls/metadata.xml|0|0|0|0"));
		main.findViewById(R.id.appbar_cmd_btn).performClick();
		AppRule.idle();
		main.findViewById(R.id.appbar_cmd_btn).performClick();
		AppRule.idle();
		View row = play("Chunk FM");
		assertEquals("http://127.0.0.1:8765/hls/chunklist_1.m3u8", AppHelper.currentStation.extra);
		assertEquals("Playing", rowStatus(row));
	}

	@Test
	public void aTokenLinkStationResolvesThroughTheStationApiAndPlays() {
		// Omega 101's link is resolved through the station API into extra before playback starts.
		View row = play("Omega 101");
		assertEquals("http://127.0.0.1:8765/101/42.mp3", AppHelper.currentStation.extra);
		assertEquals("Playing", rowStatus(row));
	}

	@Test
	public void streamQualityDialogSwitchesTheStream() {
		play("Beta Radio");
		// The bar's stream-quality dialog is answered with option 1 through
		// StationsTabTest.choose.
		main.findViewById(R.id.playerStreamQuality).performClick();
		StationsTabTest.choose(1);
		deliver();
		assertEquals("http://127.0.0.1:8765/b128.mp3", AppHelper.currentStation.getSelectedStream(main));
		assertTrue(RadioNetService.isPlayerActive());
	}

	@Test
	public void theMediaButtonTogglesPlayback() {
		play("Alpha FM");
		// The same play-pause key press is sent to the receiver twice: the first pauses and the
		// second resumes.
		KeyEvent press = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		new MediaControlReceiver().onReceive(main, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, press));
		deliver();
		assertFalse(RadioNetService.isPlayerActive());
		new MediaControlReceiver().onReceive(main, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, press));
		deliver();
		assertTrue(RadioNetService.isPlayerActive());
	}
}
