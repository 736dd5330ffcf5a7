/*
 * Fetches a station's logo from cloud storage and shows it in an ImageView, pulsing the view while
 * it waits. The constructor starts the animation right away. run() asks the storage reference for
 * a download URL, downloads and decodes the image on a single-thread executor, then, back on the
 * main thread, starts SaveLogoAsync with the bitmap and sets it on the view. run() does nothing if
 * the view or station is null or there is no network.
 */
package com.mellabex.radionet.asynctasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.mellabex.radionet.R;
import app.config.AppHelper;
import app.config.PlayerUi;
import com.mellabex.radionet.classes.RadioStation;
import com.mellabex.radionet.classes.UIUtils;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SetLogoRunnable implements Runnable {
    RadioStation _RS;
    ImageView _IVLogo;
    TextView _TVName;

    public SetLogoRunnable(RadioStation rs, ImageView ivLogo, TextView tvName) {
        _IVLogo = ivLogo;
        _TVName = tvName;
        _RS = rs;
        if (_IVLogo != null && _RS != null) {
            // Alpha runs from 0.5 to 0 over 1000 ms, then reverses, and repeats with no end, so
            // the view keeps fading in and out.
            Animation animation = new AlphaAnimation(0.5f, 0.0f);
            animation.setDuration(1000);
            animation.setInterpolator(new LinearInterpolator());
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);

            _IVLogo.startAnimation(animation);

        }
    }

    /**
     * Blocking download (OkHttp's execute), so callers must stay off the main thread. It returns
     * null when the response is not successful, when any IOException occurs, or when BitmapFactory
     * cannot decode the bytes.
     */
    private Bitmap DownloadImageBitmap(String sourceLink) {
        Bitmap IM = null;
        InputStream is = null;

        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(sourceLink)
                    .build();

            Call call = client.newCall(request);
            Response response = call.execute();
            // The body is closed before throwing so the connection is released.
            // FileNotFoundException is an IOException, so it lands in the catch below and the
            // method returns null.
            if (!response.isSuccessful()){
                response.body().close();
                throw new FileNotFoundException();
            } else {
                is = response.body().byteStream();
            }

            IM = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            UIUtils.PrintStackTrace(e);
        } finally {
            if (is != null) try {
                is.close();
            } catch (final IOException ignored) {
                UIUtils.PrintStackTrace(ignored);
            }
        }

        return IM;
    }

    @Override
    public void run() {
        if (_IVLogo != null && _RS != null) {
            Context context = _IVLogo.getContext();
            if (AppHelper.isNetworkConnected(context)) {
                // The storage path comes from a string resource filled with the station's LogoID.
                // getDownloadUrl is asynchronous, and Task listeners added this way run on the
                // main thread.
                Task<Uri> tempURI = PlayerUi.getStorageReference(context, context.getString(R.string.text_storage_logo_null, _RS.LogoID)).getDownloadUrl();
                tempURI.addOnSuccessListener(uri -> {
                    String sourceLink = uri.toString();
                    if (sourceLink.isEmpty()) return;

                    // Download off the main thread, then show and cache the logo on the main thread
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    Handler handler = new Handler(Looper.getMainLooper());

                    executor.execute(() -> {

                        // myBitmap may be null and is passed on unchanged to both the saver and
                        // the view.
                        Bitmap myBitmap = DownloadImageBitmap(uri.toString());

                        handler.post(() -> {
                            // The save task runs on the shared AsyncTask pool, so caching happens
                            // separately from updating the view on this thread.
                            new SaveLogoAsync(context, _RS.LogoID, myBitmap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            UIUtils.SetImageBitmap(_IVLogo, myBitmap);
                        });
                    });
                    // shutdown still lets the already queued download finish; it only stops new
                    // tasks, and the thread ends afterwards.
                    executor.shutdown();

                }).addOnFailureListener(exception ->
                        UIUtils.Write2Log("setLogoFromFirebase", "onFailure: " + context.getString(R.string.SourceLinkFireBase, _RS.LogoID) + " - " + exception.getMessage())
                );
            }
        }
    }
}
