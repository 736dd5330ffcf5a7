/* Stand-in for the Google Cast SDK (not served by any registry): no cast device exists here; only the members the app calls. */
package com.google.android.gms.cast;

public class MediaInfo {
    final String contentId;

    MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public static class Builder {
        private final String contentId;

        public Builder(String contentId) {
            this.contentId = contentId;
        }

        public Builder setStreamType(int streamType) {
            return this;
        }

        public Builder setContentType(String contentType) {
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            return this;
        }

        public Builder setStreamDuration(long duration) {
            return this;
        }

        /**
         * Keeps only the content id; the Cast builder also keeps the type, metadata and duration.
         */
        public MediaInfo build() {
            return new MediaInfo(contentId);
        }
    }
}
