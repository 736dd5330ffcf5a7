/* Stand-in for the Google Cast SDK (not served by any registry): no cast device exists here; only the members the app calls. */
package com.google.android.gms.cast.framework;

public final class CastState {
    public static final int NO_DEVICES_AVAILABLE = 1;
}
