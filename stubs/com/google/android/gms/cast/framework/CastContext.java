/* Stand-in for the Google Cast SDK (not served by any registry): no cast device exists here; only the members the app calls. */
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The cast context: no device is ever found, so listeners hear NO_DEVICES_AVAILABLE. */
public class CastContext {
    private static CastContext instance;
    private final SessionManager sessionManager = new SessionManager();
    private final List<CastStateListener> listeners = new ArrayList<>();

    public static CastContext getSharedInstance(Context context) {
        if (instance == null) instance = new CastContext();
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void addCastStateListener(CastStateListener listener) {
        listeners.add(listener);
        listener.onCastStateChanged(CastState.NO_DEVICES_AVAILABLE);
    }

    public void removeCastStateListener(CastStateListener listener) {
        listeners.remove(listener);
    }
}
