/*
 * Wraps Context.registerReceiver and unregisterReceiver so that callers get the not-exported flag
 * on API 33 and later without a version check of their own.
 */
package app.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Registers the app's run-time receivers. From API 33 a receiver needs an export flag: the app's
 * own broadcasts and the system's still reach a not-exported one.
 */
public class ReceiverUtils {
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Before API 33 the flag-less form is the only one, and receivers registered with it are
        // exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter);
    }

    // Throws IllegalArgumentException for a receiver that is not registered; callers catch it.
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }
}
