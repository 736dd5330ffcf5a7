/*
 * Turns a primary or fallback update source into a download address, and each public method takes
 * isFallback to choose which UpdateSource it reads. A GD source yields the updates_url string
 * formatted with the source's string resource. A Firebase source needs API 24: fetchFromFirebase
 * runs on a new thread, its success and failure listeners complete a CompletableFuture, and
 * resolveUrl blocks on that future. Failures return an empty string instead of throwing.
 */
package app.config;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.storage.StorageReference;
import com.mellabex.radionet.R;

import com.mellabex.radionet.enums.SourceType;

import java.util.concurrent.CompletableFuture;

public class UrlResolver {
    UpdateSource primarySource;
    UpdateSource fallbackSource;
    private final String sourceTag = "UpdatePoint56";

    public UrlResolver(UpdateSource primarySource, UpdateSource fallbackSource) {
        this.primarySource = primarySource;
        this.fallbackSource = fallbackSource;
    }

    private void completeWithUrl(
            StorageReference storageRef, CompletableFuture completableFuture, Uri uri) {
        String url = uri.toString();
        if (url.isEmpty()) {
            PlayerUi.logErrorIfNotBlank(sourceTag, "url figa: "+storageRef.getPath());
            return;
        }
        completableFuture.complete(uri.toString());
    }

    /**
     * Logs the address it tried and completes with an empty string, so the waiting resolveUrl
     * returns.
     */
    private void onFetchFailure(
            Context ctx,
            int idString,
            CompletableFuture completableFuture,
            Exception e) {
        String msg = ctx.getString(
                R.string.updates_url, ctx.getString(idString));
        PlayerUi.logInfo(sourceTag, "onFailure: "+msg+" - "+e.getMessage());
        completableFuture.complete("");
    }

    /**
     * Only registers the listeners and returns; the future is completed later by one of them, or
     * at once with an empty string if building the reference throws.
     */
    private void fetchFromFirebase(
            Context ctx, int idString, CompletableFuture completableFuture) {
        try {
            StorageReference storageRef = PlayerUi.getStorageReference(
                    ctx,
                    ctx.getString(R.string.storageRef, ctx.getString(idString)));
            storageRef.getDownloadUrl()
                    .addOnSuccessListener(uri -> completeWithUrl(storageRef, completableFuture, uri))
                    .addOnFailureListener(e -> onFetchFailure(ctx, idString, completableFuture, e));
        } catch (Throwable e) {
            PlayerUi.logError(e);
            PlayerUi.logErrorIfNotBlank(sourceTag, "Throwable: "+e.getMessage());
            completableFuture.complete("");
        }
    }

    public String getUrl(boolean isFallback) {
        if (isFallback) {
            return fallbackSource.getUrl();
        } else {
            return primarySource.getUrl();
        }
    }

    public SourceType getSourceType(boolean isFallback) {
        if (isFallback) {
            return fallbackSource.getSourceType();
        } else {
            return primarySource.getSourceType();
        }
    }

    public String resolveUrl(Context ctx, boolean isFallback) {
        SourceType sourceType;
        int stringId;
        if (isFallback) {
            sourceType = fallbackSource.getSourceType();
            stringId = fallbackSource.getStringId();
        } else {
            sourceType = primarySource.getSourceType();
            stringId = primarySource.getStringId();
        }
        String url;
        if (sourceType == SourceType.GD) {
            url = ctx.getString(R.string.updates_url, ctx.getString(stringId));
        } else if (sourceType == SourceType.Firebase) {//fb
            // CompletableFuture is available only from API 24, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                CompletableFuture<String> completableFuture = FutureFactory.newFuture();
                try {
                    Thread thread = new Thread(
                            () -> fetchFromFirebase(ctx, stringId, completableFuture));
                    thread.start();
                    try {
                        // join waits only until the listeners are registered, not for the fetch;
                        // the get below is what waits for the result.
                        thread.join();
                    } catch (InterruptedException e) {
                        PlayerUi.logErrorIfNotBlank(sourceTag, "InterruptedException: "+e.getMessage());
                        PlayerUi.logError(e);
                    }
                    // An ExecutionException or an interruption here falls into the catch below and
                    // gives an empty URL.
                    url = completableFuture.get();
                } catch (InternalError | Exception e) {
                    PlayerUi.logErrorIfNotBlank(sourceTag, "InternalError: "+e.getMessage());
                    PlayerUi.logError(e);
                    url = "";
                }
            } else {
                PlayerUi.logErrorIfNotBlank(sourceTag, "Version < 24 not for FB");
                url = "";
            }
        } else {
            PlayerUi.logErrorIfNotBlank(sourceTag, "Unknown sourceType");
            url = "";
        }

        return url;
    }

    public boolean isEnabled(boolean isFallback) {
        return isFallback ? fallbackSource.isEnabled() : primarySource.isEnabled();
    }
}
