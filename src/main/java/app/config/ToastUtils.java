/*
 * At most one toast from this class is shown at a time: each new toast cancels the previous one
 * held in lastToast, and the swap is synchronized. Every entry point ignores a null context and
 * routes to showToast, which shows nothing unless the app process is at least STARTED and the
 * message has non-whitespace text.
 */
package app.config;

import android.content.Context;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

public abstract class ToastUtils {
    private static Toast lastToast;

    private static boolean canShowToast(String message) {
        // Checks the whole-process lifecycle, so a toast is allowed while any activity of the app
        // is started, not only the calling one.
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)
                && message != null
                && !message.trim().isEmpty();
    }

    public static void showToastRes(Context context, int messageRes) {
        if (context == null) return;
        showToast(context, context.getString(messageRes), Toast.LENGTH_SHORT);
    }

    public static void showToastResDuration(Context context, int messageRes, int duration) {
        if (context == null) return;
        showToast(context, context.getString(messageRes), duration);
    }

    public static void showMessage(Context context, String message) {
        if (context == null) return;
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    public static synchronized void showToast(Context context, String message, int duration) {
        if (context == null) return;
        if (canShowToast(message)) {
            if (lastToast != null) lastToast.cancel();
            lastToast = Toast.makeText(context, message, duration);
            lastToast.show();
        }
    }
}
