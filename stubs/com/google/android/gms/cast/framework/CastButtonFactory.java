/* Stand-in for the Google Cast SDK (not served by any registry): no cast device exists here; only the members the app calls. */
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

public class CastButtonFactory {
    /**
     * Sets no route selector on the button, unlike the Cast library.
     */
    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
    }
}
