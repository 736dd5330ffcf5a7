/*
 * Loads a station logo into an ImageView in the background. It first reads the bitmap from the
 * local database by the station's LogoID. When none is found and the caller allowed it, it asks
 * Firebase Storage for a download URL, downloads the image with OkHttp and queues a SaveLogoAsync
 * to cache it. The LogoBitmap field carries the result from doInBackground to onPostExecute, which
 * puts it on the view and tags the view. A StringBuilder collects timestamps of each step and is
 * written to the log at the end.
 */
package com.mellabex.radionet.asynctasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.StorageReference;
import com.mellabex.radionet.R;
import app.config.AppHelper;
import app.config.PlayerUi;
import com.mellabex.radionet.classes.RadioStation;
import com.mellabex.radionet.classes.UIUtils;
import com.mellabex.radionet.database.DBUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;

public class SetLogoAsync extends AsyncTask<Void, String, String> {
	
	/**
	 * Set by whichever source succeeds; if every source fails it stays null and the view is left
	 * unchanged.
	 */
	private Bitmap LogoBitmap = null;
	/**
	 * Held weakly so a view that is gone before the task runs is not kept alive; in that case
	 * nothing is loaded.
	 */
	private final WeakReference<ImageView> imageViewRef;
	private final WeakReference<TextView> textViewRef;
	
	private final RadioStation _RS;
	/**
	 * When true, only the database is consulted and no network lookup is made.
	 */
	private final boolean _OnlyDB;
	private final boolean _Animated;
	private final StringBuilder _Log;

	public SetLogoAsync(ImageView imageView, RadioStation rs, boolean onlyDB, boolean animated, TextView textView) {
		imageViewRef = new WeakReference<>(imageView);
		textViewRef = new WeakReference<>(textView);
		_Log = new StringBuilder();
		_Log.append(String.format("Start at %1$s", UIUtils.ConvertMSToString(Calendar.getInstance().getTime().getTime())));
		_RS = rs;
		_OnlyDB = onlyDB;
		_Animated = animated;
	}

	private void setLogoDownloadByUrl(Context context, String ImageUrl) {
		_Log.append(String.format("\\nBefore downloading at %1$s", UIUtils.ConvertMSToString(Calendar.getInstance().getTime().getTime())));
		
		// Must not be null; an empty URL returns without a request and leaves LogoBitmap as it
		// was.
		if (ImageUrl.isEmpty()) return;
		
		InputStream is = null;
		try {
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder()
					.url(ImageUrl)
					.build();
			
			Response response = client.newCall(request).execute();		

			if (response.isSuccessful())
			{
				is = response.body().byteStream();

				// decodeStream returns null when the bytes are not a decodable image, in which
				// case onPostExecute does not touch the view.
				LogoBitmap = BitmapFactory.decodeStream(is);
				
				// Runs on the thread pool rather than the default serial executor, so the save
				// does not queue behind other tasks.
				new SaveLogoAsync(context, _RS.LogoID, LogoBitmap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
				_Log.append(String.format("\\nAfter downloading at %1$s", UIUtils.ConvertMSToString(Calendar.getInstance().getTime().getTime())));
			}
			else {
				// The FileNotFoundException is an IOException, so it lands in the catch below and
				// is only logged.
				response.body().close();
				throw new FileNotFoundException();
			}
		} catch (IOException e) {
			UIUtils.PrintStackTrace(e);
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch(IOException e) {
					UIUtils.PrintStackTrace(e);
				}
			}
		}
	}

	private void setLogoFromDB(Context context, int imageID){
		LogoBitmap = new DBUtils(context).getLogo(imageID);
	}
	
	private void setLogoFromFirebase(final Context context){
		_Log.append(String.format("\\nLogoFromFirebase at %1$s", UIUtils.ConvertMSToString(Calendar.getInstance().getTime().getTime())));
		// Without a network connection the lookup is skipped entirely and LogoBitmap stays null.
		if (AppHelper.isNetworkConnected(context)) {

			// The storage path comes from a string resource formatted with the station's LogoID.
			StorageReference fireBaseRef = PlayerUi.getStorageReference(context, context.getString(R.string.text_storage_logo_null, _RS.LogoID));

			_Log.append(String.format("\\nLogoFromFirebase1 at %1$s", UIUtils.ConvertMSToString(Calendar.getInstance().getTime().getTime())));
			// The listeners run on the thread that completes the lookup, and doInBackground waits
			// for them, so the download stays off the main thread and onPostExecute shows it.
			try {
				// Tasks.await blocks this background thread until the URL lookup completes; it
				// must not run on the main thread, and a failed lookup makes it throw
				// ExecutionException, which is caught below.
				Tasks.await(fireBaseRef.getDownloadUrl().addOnSuccessListener(Runnable::run, new OnSuccessListener<Uri>() {
					@Override
					public void onSuccess(Uri uri) {
						UIUtils.Write2Log("setLogoFromFirebase", "onSuccess: " + uri.toString());
						
						_Log.append(String.format("\\nLogoFromFirebase2 at %1$s", UIUtils.ConvertMSToString(Calendar.getInstance().getTime().getTime())));
						setLogoDownloadByUrl(context, uri.toString());
						_Log.append(String.format("\\nLogoFromFirebase3 at %1$s", UIUtils.ConvertMSToString(Calendar.getInstance().getTime().getTime())));
					}
				}).addOnFailureListener(Runnable::run, new OnFailureListener() {
					@Override
					public void onFailure(Exception exception) {
						String url = context.getString(R.string.SourceLinkFireBase, _RS.LogoID);
						UIUtils.Write2Log("setLogoFromFirebase", "onFailure: " + url + " - " + exception.getMessage());
					}
				}));
			} catch (ExecutionException | InterruptedException e) {
				UIUtils.PrintStackTrace(e);
			}
		}
	}

	private void setLogoFromGDrive(Context context){
		// The URL comes from the station object and goes through the same download, decode and
		// cache path as the Firebase case.
		String ImageUrl = _RS.setLogoURL(context);
		UIUtils.Write2Log("setLogoFromWeb.ImageUrl("+_RS.LogoID+")", ImageUrl);
		setLogoDownloadByUrl(context, ImageUrl);
	}
	
	@Override
	protected String doInBackground(Void... params) {
		_Log.append(String.format("\\nInBackground at %1$s", UIUtils.ConvertMSToString(Calendar.getInstance().getTime().getTime())));
		// The view is needed for its Context, which both the database and the resources require;
		// without it the task does nothing.
		if (imageViewRef != null && imageViewRef.get() != null) {
			Context context = imageViewRef.get().getContext();
			
			setLogoFromDB(context, _RS.LogoID);
			
			// The local copy always takes precedence, so a cached logo never triggers a download.
			if (LogoBitmap == null && !_OnlyDB){
				setLogoFromFirebase(context);
			}
		}

		return "";
	}

	@Override
	protected void onPostExecute(String result) {
		_Log.append(String.format("\\nPostExecute at %1$s", UIUtils.ConvertMSToString(Calendar.getInstance().getTime().getTime())));
		
		try {
			// The bitmap is applied only when a source produced one.
			if (getStatus().equals(Status.RUNNING) && LogoBitmap != null) {
				if (imageViewRef != null && imageViewRef.get() != null) {
					if (_Animated)
						UIUtils.ImageViewAnimatedChange(imageViewRef.get(), LogoBitmap);
					else {
						imageViewRef.get().setImageBitmap(LogoBitmap);
						// setImageBitmap wraps the bitmap in a BitmapDrawable, which this cast
						// reads back; sameAs compares size, config and pixels, and on a mismatch
						// the bitmap is set again with FIT_XY scaling.
						BitmapDrawable drawable = (BitmapDrawable) imageViewRef.get().getDrawable();
						Bitmap NewBitmap = drawable.getBitmap();
						if (!LogoBitmap.sameAs(NewBitmap)) {
							imageViewRef.get().setImageBitmap(LogoBitmap);
							imageViewRef.get().setScaleType(ImageView.ScaleType.FIT_XY);
						}
					}

					// The tag is set to Boolean true only after a logo has actually been applied.
					imageViewRef.get().setTag(true);
				}
			}

			_Log.append(String.format("\\nAfter postExecute at %1$s", UIUtils.ConvertMSToString(Calendar.getInstance().getTime().getTime())));
		} catch(Throwable e) {
			UIUtils.PrintStackTrace(e);
		}

		UIUtils.Write2Log("SetLogoAsyncLog", _Log.toString());
		
		super.onPostExecute(result);
	}

}
