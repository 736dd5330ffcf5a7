/* Stand-in for the Google Cast SDK (not served by any registry): no cast device exists here; only the members the app calls. */
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.view.View;

/** The "tap to cast" overlay; with no device it is never drawn. */
public class IntroductoryOverlay {
    public interface OnOverlayDismissedListener {
        void onOverlayDismissed();
    }

    private final OnOverlayDismissedListener listener;

    IntroductoryOverlay(OnOverlayDismissedListener listener) {
        this.listener = listener;
    }

    public void show() {
    }

    public void remove() {
        if (listener != null) listener.onOverlayDismissed();
    }

    public static class Builder {
        private OnOverlayDismissedListener listener;

        public Builder(Activity activity, View view) {
        }

        public Builder setTitleText(String title) {
            return this;
        }

        public Builder setSingleTime() {
            return this;
        }

        public Builder setOnOverlayDismissedListener(OnOverlayDismissedListener listener) {
            this.listener = listener;
            return this;
        }

        public IntroductoryOverlay build() {
            return new IntroductoryOverlay(listener);
        }
    }
}
