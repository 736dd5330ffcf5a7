/*
 * Loads a station logo into an ImageView and keeps a copy in the local database. The constructor
 * starts a pulsing fade on the view. run asks the storage reference from PlayerUi for a download
 * URL, a single-thread executor downloads the bitmap with OkHttp, and the result is posted to the
 * main looper. There it is shown and handed to LogoSaveTask.
 */
package app.async;

import app.config.AppHelper;
import app.config.PlayerUi;
import app.config.Station;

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

import com.mellabex.radionet.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogoLoader implements Runnable {

    ImageView logoView;
    TextView titleView;
    Station station;

    public LogoLoader(Station station, ImageView logoView, TextView titleView) {
        this.logoView = logoView;
        this.titleView = titleView;
        this.station = station;

        if (null != logoView && null != station) {
            // Fades between half and zero opacity, one second each way, repeating until the view's
            // animation is replaced or cleared, as a loading sign while the logo is fetched.
            Animation animation = new AlphaAnimation(0.5f, 0.0f);
            animation.setDuration(1000);
            animation.setInterpolator(new LinearInterpolator());
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            logoView.startAnimation(animation);
        }

    }

    /**
     * This is a blocking call, run only from the executor thread. A non-2xx response closes its
     * body and throws FileNotFoundException, which the IOException handler catches at once, so
     * failed requests and undecodable data both return null.
     */
    private Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                try (ResponseBody body = response.body()) {
                    in = body.byteStream();
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } else {
                response.body().close();
                throw new FileNotFoundException();
            }
        } catch (IOException e) {
            PlayerUi.logError(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    PlayerUi.logError(e);
                }
            }
        }
        return bitmap;
    }

    private void applyLogo(Context context, Bitmap bitmap) {
        // Runs on the main thread; the save goes to the shared AsyncTask thread pool so the
        // database write stays off the UI thread. bitmap may be null here after a failed download.
        LogoSaveTask saveTask = new LogoSaveTask(context, station.logoId, bitmap);
        saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        PlayerUi.setImageIfChanged(logoView, bitmap);
    }

    private void loadLogoAsync(Uri uri, Handler mainHandler, Context context) {
        Bitmap bitmap = downloadBitmap(uri.toString());
        mainHandler.post(() -> applyLogo(context, bitmap));
    }

    private void startLogoLoad(Context context, Uri uri) {
        if (uri.toString().isEmpty()) return;

        // Every load gets its own single-thread executor, shut down once the download is queued so
        // its thread ends with it. Only the result is posted back to the main looper.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler mainHandler = new Handler(Looper.getMainLooper());

        executor.execute(() -> loadLogoAsync(uri, mainHandler, context));
        executor.shutdown();
    }

    private void logLogoFailure(Context context, Exception exception) {
        PlayerUi.logInfo("setLogoFromFirebase", "onFailure: " +
                context.getString(R.string.text_storage_logo_null, station.logoId) + " - " + exception.getMessage());
    }

    /**
     * Does nothing without a view, a station or a network connection. The storage path is the
     * text_storage_logo_null string formatted with logoId. The callbacks arrive asynchronously, so
     * run returns before any download starts.
     */
    public void run() {
        if(null == logoView) return;
        if(null == station) return;

        Context context = logoView.getContext();

        if (!AppHelper.isNetworkConnected(context)) return;

        PlayerUi.getStorageReference(context, context.getString(R.string.text_storage_logo_null, station.logoId))
                .getDownloadUrl()
                .addOnSuccessListener(uri -> startLogoLoad(context, uri))
                .addOnFailureListener(exception -> logLogoFailure(context, exception));
    }


}
