/*
 * Holds the fixed strings for the KTV analytics: one category in CATEGORY and the event names in
 * the nested Event class. Nothing here sends an event; callers pass these values on to whatever
 * reports them.
 */
package com.obtalin.ktv.utils;

/**
 * Category and event names of the KTV analytics.
 */
public class KtvAnalyticsEvents {
    /**
     * The category is a single value, so every event name below shares it.
     */
    public static final String CATEGORY = "KTV";

    /**
     * Only groups the names. Each value is a lowercase, underscore-joined string.
     */
    public static class Event {
        public static final String SHARE_WECHAT = "share_wechat";
        public static final String SHARE_WECHAT_MOMENT = "share_wechat_moment";
        public static final String SHARE_FACEBOOK = "share_facebook";
        public static final String SHARE_LINE = "share_line";
        public static final String SHARE_COPY_LINK = "share_copy_link";
        public static final String SHARE_TWITTER = "share_twitter";
        public static final String SHARE_RC_MOMENT = "share_rc_moment";
        public static final String SHARE_RC_FRIEND = "share_rc_friend";
        public static final String TOGGLE_ON = "toggle_on";
        public static final String TOGGLE_OFF = "toggle_off";
        public static final String SING_SAME_SONG = "sing_same_song";
        public static final String MP3_CONVERT = "mp3_convert";
        public static final String MP3_SHARE = "mp3_share";
        /**
         * Unlike the other names, this one is a format string. It must be filled through
         * String.format (for example with a "%s" argument) before it is sent; if it is sent as it
         * stands, the literal "%s" is reported.
         */
        public static final String MESSAGE_REMIND = "message_remind %s";
        public static final String ALL_SONGS = "all_songs";
        public static final String LATEST_UPLOAD = "latest_upload";
        public static final String ALL_MUSIC = "all_music";
        public static final String MATCH = "match";
        public static final String RECORD_PREVIEW = "record_preview";
        public static final String SLIDER = "slider";
        public static final String KARAOKE = "karaoke";
        public static final String GIFT_SENT = "gift_sent";
        public static final String SING_TURN = "sing_turn";
        public static final String JOIN_RESULT = "join_result";
        public static final String JOIN_DURATION = "join_duration";
        public static final String CHOOSE_SONG = "choose_song";
        public static final String SING_OPERA_ARIAS = "sing_opera_arias";
    }
}
