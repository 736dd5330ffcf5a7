package com.mellabex.radionet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.mellabex.radionet.forms.ActivityMain;
import com.mellabex.radionet.forms.ActivityStart;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Starts the app as the launcher does: ActivityStart, then the ActivityMain it starts. */
final class AppRule {
	private AppRule() {
	}

	/** AsyncTasks run on threads with a looper, as views built there need one under Robolectric. */
	static void useLooperThreads() {
		ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(() -> {
			Looper.prepare();
			r.run();
		}).start());
	}

	static ActivityController<ActivityStart> launch(Intent intent) {
		useLooperThreads();
		return Robolectric.buildActivity(ActivityStart.class, intent).setup();
	}

	static ActivityController<ActivityMain> startMain(Intent launchIntent) {
		ActivityStart start = launch(launchIntent).get();
		Intent next = Shadows.shadowOf(start).getNextStartedActivity();
		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, next).setup();
		idle();
		return main;
	}

	/** Lets background tasks finish and runs what they posted to the main thread. */
	static void idle() {
		for (int i = 0; i < 20; i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException ignored) {
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/** With -Dradionet.screens=DIR, saves a picture of the activity's window as DIR/name.png. */
	static void savePicture(Activity activity, String name) {
		String dir = System.getProperty("radionet.screens");
		if (dir == null) return;
		View root = activity.getWindow().getDecorView();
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
