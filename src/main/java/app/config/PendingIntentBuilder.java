/*
 * Chained setters fill the fields in any order, and build() reads them once: it copies the flags,
 * adds the mutability flag the running API level accepts and asks PendingIntent for an activity or
 * a broadcast.
 */
package app.config;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Builds a PendingIntent step by step: a broadcast by default, an activity with setForActivity.
 * FLAG_IMMUTABLE is added unless the intent is made mutable, as API 31 requires one of the two.
 */
public class PendingIntentBuilder {
    private Context context;
    private Intent intent;
    private int requestCode;
    /**
     * Each setFlags call replaces the stored value, and build ORs the mutability flag onto a local
     * copy.
     */
    private int flags;
    private boolean forActivity;
    private boolean mutable;

    public PendingIntentBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public PendingIntentBuilder setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }

    public PendingIntentBuilder setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PendingIntentBuilder setFlags(int flags) {
        this.flags = flags;
        return this;
    }

    public PendingIntentBuilder setForActivity(boolean forActivity) {
        this.forActivity = forActivity;
        return this;
    }

    // The media button receiver is handed a broadcast, the default.
    public PendingIntentBuilder setForMediaButton(boolean forMediaButton) {
        // Passing false leaves forActivity unchanged instead of selecting an activity.
        if (forMediaButton) forActivity = false;
        return this;
    }

    public PendingIntentBuilder setImmutable(boolean immutable) {
        mutable = !immutable;
        return this;
    }

    public PendingIntentBuilder setMutable(boolean mutable) {
        this.mutable = mutable;
        return this;
    }

    public PendingIntent build() {
        // Below API 23 no flag is added, and on 23 to 30 only FLAG_IMMUTABLE is, since
        // FLAG_MUTABLE exists from API 31.
        int allFlags = flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            allFlags |= mutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE;
        else if (!mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            allFlags |= PendingIntent.FLAG_IMMUTABLE;
        // An equal intent and request code yield the same PendingIntent, which lets a later cancel
        // find one built earlier.
        return forActivity
                ? PendingIntent.getActivity(context, requestCode, intent, allFlags)
                : PendingIntent.getBroadcast(context, requestCode, intent, allFlags);
    }
}
