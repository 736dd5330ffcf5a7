/* Stand-in for the Google Cast SDK (not served by any registry): no cast device exists here; only the members the app calls. */
package com.google.android.gms.cast.framework;

public interface SessionManagerListener<T> {
    void onSessionEnded(T session, int error);

    void onSessionResumeFailed(T session, int error);

    void onSessionStarted(T session, String sessionId);

    void onSessionStarting(T session);

    void onSessionResuming(T session, String sessionId);

    void onSessionSuspended(T session, int reason);

    void onSessionEnding(T session);

    void onSessionStartFailed(T session, int error);

    void onSessionResumed(T session, boolean wasSuspended);
}
