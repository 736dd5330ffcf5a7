/* Stand-in for the Google Cast SDK (not served by any registry): no cast device exists here; only the members the app calls. */
package com.google.android.gms.cast;

public class MediaLoadRequestData {
    public static class Builder {
        public Builder setMediaInfo(MediaInfo mediaInfo) {
            return this;
        }

        public Builder setAutoplay(boolean autoplay) {
            return this;
        }

        /**
         * Drops the media info and autoplay flag it was given.
         */
        public MediaLoadRequestData build() {
            return new MediaLoadRequestData();
        }
    }
}
