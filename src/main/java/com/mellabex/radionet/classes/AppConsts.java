/*
 * Holds app-wide constant values: a timeout, a broadcast action string, favorite and trial limits,
 * text separators, a purchase type, async-result markers, a log tag, and nested groups of
 * analytics category and action names. Every member is a static final constant, so there is no
 * state and no call order to follow.
 */
package com.mellabex.radionet.classes;

/**
 * Keeps the IDE from flagging the unusual spellings in these names and strings.
 */
@SuppressWarnings("SpellCheckingInspection")
public class AppConsts {
    public static final int TIMEOUT_VALUE = 1000;
    public static final String ACTION_CLOSE_APP = "radionet.intent.action.close";
    public static final int FavoriteCountMax = 100;
    public static final int TestPeriodDays = 2;
    public static final String RATE_UNKNOWN = "??";
    /**
     * Three characters: a space, a hyphen and a space.
     */
    public static final String METADATA_SEPARATOR = " - ";
    /**
     * Matches the subscription product type string used by Google Play Billing.
     */
    public static final String PURCHASES_SUBS = "subs";
    public static final String AsyncTaskResult_Success = "AsyncTaskResult.Success";
    public static final String AsyncTaskResult_Updated = "AsyncTaskResult.Updated";
    public static final String LOGTAG_WidgetError = "Widget.Error";

    // region Analytics
    public static class ANALYTICS {
        /**
         * For some constants the string value differs from the field name, and code using the
         * constant gets the value.
         */
        public static class CATEGORIES {
            public static final String CAST = "CAST";
            public static final String PLAY_BEHIND_LIVE_WINDOW = "PLAY_BEHIND_LIVE_WINDOW";
            public static final String PLAY_PROTOCOL_ICY = "PLAY_PROTOCOL_ICY";
            /**
             * The value ends in BEHIND_CHUNK even though the name ends in CHUNK.
             */
            public static final String PLAY_ERROR_CHUNK = "PLAY_ERROR_BEHIND_CHUNK";
            public static final String PLAY_ERROR = "PLAY_ERROR";
            public static final String FEEDBACK = "FEEDBACK";
            public static final String YOUTUBE_SEARCH = "YOUTUBE_SEARCH";
            public static final String WEB_SEARCH = "WEB_SEARCH";
            public static final String COLOR_CHANGE = "COLOR_CHANGE";
            public static final String SHARE = "SHARE";
            public static final String CLEAN_LOGOS_CACHE = "CLEAN_LOGOS_CACHE";
            public static final String SUGGEST = "SUGGEST";
            public static final String LANGUAGE = "LANGUAGE";
            public static final String UNCAUGHT_EXCEPTION = "UNCAUGHT_EXCEPTION";
            public static final String RECOMMEND = "RECOMMEND";
            public static final String RECORD = "RECORD";
            public static final String PREMIUM = "PREMIUM";
            public static final String FAVORITES = "FAVORITES";
            /**
             * The value is ANDROID_AUTO, not MEDIA_BROWSER.
             */
            public static final String MEDIA_BROWSER = "ANDROID_AUTO";
            public static final String SHORTCUT = "SHORTCUT";
            public static final String LOAD = "LOAD";
            public static final String AUDIO_SERVICE = "AUDIO_SERVICE";
        }
        public static class ACTIONS {
            /**
             * These three values match the names of the MediaBrowserService callbacks onCreate,
             * onGetRoot and onLoadChildren.
             */
            public static final String MEDIA_BROWSER_ONCREATE = "onCreate";
            public static final String MEDIA_BROWSER_ONGETROOT = "onGetRoot";
            public static final String MEDIA_BROWSER_ONLOADCHILDREN = "onLoadChildren";
            public static final String CHROMECAST_ON_PLAY = "CHROMECAST_ON_PLAY";
            public static final String PREMIUM_ATTEMPT = "PREMIUM_ATTEMPT";
            public static final String PREMIUM_CHOICE = "PREMIUM_CHOICE";
            public static final String ADD_FAVORITE_ON_PLAY = "ADD_FAVORITE_ON_PLAY";
            public static final String REMOVE_FAVORITE_ON_PLAY = "REMOVE_FAVORITE_ON_PLAY";
            public static final String ADD_FAVORITE_ON_NOTIFICATION = "ADD_FAVORITE_ON_NOTIFICATION";
            public static final String REMOVE_FAVORITE_ON_NOTIFICATION = "REMOVE_FAVORITE_ON_NOTIFICATION";
            public static final String PLAY = "PLAY";
            public static final String WINNER = "WINNER";
            public static final String START_RECORD = "START_RECORD";
            public static final String STOP_RECORD = "STOP_RECORD";
            /**
             * These three are package-private, so they are usable only inside
             * com.mellabex.radionet.classes.
             */
            static final String REMOVE_FAVORITE = "REMOVE_FAVORITE";
            static final String RANDOM = "RANDOM";
            static final String ADD_FAVORITE = "ADD_FAVORITE";
            /**
             * Public again, unlike the three before it.
             */
            public static final String SHORTCUT_ON_PLAY = "SHORTCUT_ON_PLAY";
        }
    }
    // endregion
}
