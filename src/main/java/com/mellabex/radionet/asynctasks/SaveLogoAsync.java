/*
 * Stores a bitmap in the local database under an image ID on a background thread through
 * DBUtils.addBitmap. A locked database is logged and the save is skipped. The task always returns
 * an empty string and does nothing extra when it finishes.
 */
package com.mellabex.radionet.asynctasks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.mellabex.radionet.classes.UIUtils;
import com.mellabex.radionet.database.DBUtils;

import java.lang.ref.WeakReference;

public class SaveLogoAsync extends AsyncTask<Void, String, String> {
	
	/**
	 * If the Context has been collected, null is passed to DBUtils.
	 */
	private final WeakReference<Context> contextRef;
	private final Bitmap BitmapToSave;
	private final int ImageID;

	public SaveLogoAsync(Context context, int imageID, Bitmap img) {
		contextRef = new WeakReference<>(context);
		BitmapToSave = img;
		ImageID = imageID;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			new DBUtils(contextRef.get()).addBitmap(ImageID, BitmapToSave);
		} catch (SQLiteDatabaseLockedException e) {
			UIUtils.PrintStackTrace(e);
		}

		return "";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}
}
