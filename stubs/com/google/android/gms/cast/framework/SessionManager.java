/* Stand-in for the Google Cast SDK (not served by any registry): no cast device exists here; only the members the app calls. */
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

/** Holds the session listeners; no session ever starts here. */
public class SessionManager {
    private final List<SessionManagerListener<?>> listeners = new ArrayList<>();

    public <T extends CastSession> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.add(listener);
    }

    public <T extends CastSession> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }
}
