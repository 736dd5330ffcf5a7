/* Stand-in for the Google Cast SDK (not served by any registry): no cast device exists here; only the members the app calls. */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaLoadRequestData;

public class RemoteMediaClient {
    public void load(MediaLoadRequestData request) {
    }

    public void pause() {
    }

    public void stop() {
    }
}
