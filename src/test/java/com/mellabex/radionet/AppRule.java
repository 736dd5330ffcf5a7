package com.mellabex.radionet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Choreographer;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import android.media.MediaFormat;

import app.config.AppHelper;
import app.config.PlayerUi;

import com.mellabex.radionet.forms.ActivityMain;
import com.mellabex.radionet.forms.ActivityStart;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** Starts the app as the launcher does: ActivityStart, then the ActivityMain it starts. */
final class AppRule {
	private AppRule() {
	}

	/**
	 * AsyncTasks run on one background thread with a looper, as views built there need one under
	 * Robolectric (one thread, as Robolectric's display lookups race when many start at once).
	 */
	static void useLooperThreads() {
		// The thread and handler are made once per JVM and reused; later calls only clear the
		// queue and rebind the executor.
		if (asyncTasks == null) {
			HandlerThread thread = new HandlerThread("AsyncTasks");
			thread.start();
			asyncTasks = new Handler(thread.getLooper());
			// the thread's Choreographer is made now, while nothing else touches the display
			CountDownLatch ready = new CountDownLatch(1);
			asyncTasks.post(() -> {
				Choreographer.getInstance();
				ready.countDown();
			});
			try {
				// Waits until the posted task has run, so no AsyncTask can be the one that creates
				// the Choreographer.
				ready.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// what an earlier test left queued doesn't run into this one
		asyncTasks.removeCallbacksAndMessages(null);
		// Replaces the executor with one that posts each task to the shared handler, so tasks run
		// one at a time in submission order.
		ShadowPausedAsyncTask.overrideExecutor(task -> asyncTasks.post(() -> {
			try {
				task.run();
			} catch (RuntimeException e) {
				// a task an earlier test left running can meet Robolectric resetting the
				// environment for the next one: the thread must outlive it
				e.printStackTrace();
			}
		}));
	}

	private static Handler asyncTasks;

	static ActivityController<ActivityStart> launch(Intent intent) {
		useLooperThreads();
		// a fresh install: the bundled database is copied again
		resetStatic("app.radio.RadioDbHelper", "mInstance");
		resetStatic("app.radio.RadioDatabase", "sharedDatabase");
		resetStatic("app.config.AppHelper", "params"); // read again from the settings
		// Cleared so a value left by an earlier test carries no weight in this one.
		ReflectionHelpers.setStaticField(PlayerUi.class, "lastClickTime", 0L);
		// The current station and the cover are static as well and are cleared for the same
		// reason.
		AppHelper.currentStation = null;
		AppHelper.clearCover();
		RuntimeEnvironment.getApplication().deleteDatabase("RStationsInfo.db");
		// on a device lifecycle-process's provider starts the process lifecycle (toasts wait for it)
		if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.INITIALIZED)
			Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.mellabex.radionet.lifecycle-process");
		// setup runs create, start, resume and the other lifecycle steps, so ActivityStart has
		// done its start-up work when this returns.
		return Robolectric.buildActivity(ActivityStart.class, intent).setup();
	}

	static ActivityController<ActivityMain> startMain(Intent launchIntent) {
		ActivityStart start = launch(launchIntent).get();
		// ActivityStart only records the intent for ActivityMain, so that intent is read back and
		// used to build the real activity.
		Intent next = Shadows.shadowOf(start).getNextStartedActivity();
		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, next).setup();
		// the app's crash handler reports and ends the process, which would end the test JVM
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
		// Lets the work started by ActivityMain's setup finish before the test looks at it.
		idle();
		return main;
	}

	/** The app keeps some state in static fields, which outlive a test in Robolectric's class loader. */
	static void resetStatic(String className, String field) {
		try {
			// A missing class or field fails the test through the RuntimeException below rather
			// than skipping the reset.
			Field f = Class.forName(className).getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The stand-in server on port 8765, the port the bundled stations and the string resources
	 * name, and an MP3 decoder for ExoPlayer's audio renderer (Robolectric has none by itself).
	 */
	static StandInServer server() {
		// The server is made once and kept for the whole JVM, while the codec registration below
		// is repeated on every call.
		if (server == null) {
			try {
				server = new StandInServer(8765);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, "audio/mpeg");
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder")
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build())
				.build());
		// 4096 and 4608 are the input and output buffer sizes. The decoder drains each input
		// buffer whole and writes up to 4608 zero bytes, so playback hears silence.
		ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4608, (in, out) -> {
			in.position(in.limit());
			out.put(new byte[Math.min(out.remaining(), 4608)]);
		}));
		return server;
	}

	private static StandInServer server;

	/** Lets background tasks finish and runs what they posted to the main thread. */
	static void idle() {
		// Twenty rounds of a 50 ms sleep and 50 ms of main-looper time give about one second of
		// each, so work that bounces between threads several times can finish.
		for (int i = 0; i < 20; i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException ignored) {
			}
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}

	/** With -Dradionet.screens=DIR, saves a picture of the activity's window as DIR/name.png. */
	static void savePicture(Activity activity, String name) {
		String dir = System.getProperty("radionet.screens");
		if (dir == null) return;
		View root = activity.getWindow().getDecorView();
		// The window is laid out at exactly 1080 by 1920 pixels, so every picture has that size
		// whatever the screen configuration.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File(dir).mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
