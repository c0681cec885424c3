/*
 * A process-wide singleton that reports KTV usage events, with each public method sending one
 * event under KtvAnalyticsEvents.CATEGORY through GoogleAnalyticsManager and then writing the same
 * event name and value to the log through logEvent. Most methods send a fixed count of 1. Some
 * also attach the user id captured at construction, a song id, a boolean or a number as an extra
 * string argument. reportShare routes a ShareType to the matching per-channel share method.
 */
package com.obtalin.ktv.utils;

import com.obtalin.AppData;
import com.obtalin.manager.GoogleAnalyticsManager;
import com.utils.Logger;

/**
 * 数据统计工具类
 */
public class KtvAnalyticsHelper {
    public enum ShareType {
        WECHAT, WECHAT_MOMENT, FACEBOOK, LINE, RC_FRIEND, RC_MOMENT, TWITTER, COPY_LINK
    }

    /**
     * Tag passed to Logger.e for every line written by logEvent.
     */
    private static final String logTag = KtvAnalyticsHelper.class.getName();

    private static KtvAnalyticsHelper instance = null;

    /**
     * Resolved once per instance; every report method sends through this manager.
     */
    private GoogleAnalyticsManager analyticsTracker = GoogleAnalyticsManager.getInstance();

    /**
     * Computed once in the constructor, so a later change to AppData's tokenInfo.uid is not
     * reflected in events sent by the existing singleton.
     */
    private String userId;

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops a thread that waited on the lock from building a second instance.
     */
    public static KtvAnalyticsHelper getInstance() {
        if (instance == null) {
            synchronized (KtvAnalyticsHelper.class) {
                if (instance == null) {
                    instance = new KtvAnalyticsHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Reads AppData.getInstance().tokenInfo at first use of getInstance, so that chain must
     * already be set up by then.
     */
    private KtvAnalyticsHelper() {
        userId = String.valueOf(AppData.getInstance().tokenInfo.uid);
    }

    // 微信分享次数
    public void reportWechatShare() {
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.SHARE_WECHAT, 1L);
        logEvent(KtvAnalyticsEvents.Event.SHARE_WECHAT, 1);
    }

    // 微信朋友圈分享次数
    public void reportWechatMomentShare() {
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.SHARE_WECHAT_MOMENT, 1L);
        logEvent(KtvAnalyticsEvents.Event.SHARE_WECHAT_MOMENT, 1);
    }

    public void reportFacebookShare() {
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.SHARE_FACEBOOK, 1L);
        logEvent(KtvAnalyticsEvents.Event.SHARE_FACEBOOK, 1);
    }

    public void reportLineShare() {
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.SHARE_LINE, 1L);
        logEvent(KtvAnalyticsEvents.Event.SHARE_LINE, 1);
    }

    public void reportCopyLinkShare() {
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.SHARE_COPY_LINK, 1L);
        logEvent(KtvAnalyticsEvents.Event.SHARE_COPY_LINK, 1);
    }

    public void reportTwitterShare() {
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.SHARE_TWITTER, 1L);
        logEvent(KtvAnalyticsEvents.Event.SHARE_TWITTER, 1);
    }

    public void reportRcMomentShare() {
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.SHARE_RC_MOMENT, 1L);
        logEvent(KtvAnalyticsEvents.Event.SHARE_RC_MOMENT, 1);
    }

    public void reportRcFriendShare() {
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.SHARE_RC_FRIEND, 1L);
        logEvent(KtvAnalyticsEvents.Event.SHARE_RC_FRIEND, 1);
    }

    /**
     * Only the off branch passes userId as an extra string argument; the on branch sends just the
     * count of 1.
     */
    public void reportToggle(boolean on) {
        if (on) {
            analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.TOGGLE_ON, 1L);
            logEvent(KtvAnalyticsEvents.Event.TOGGLE_ON, 1);
        } else {
            // The four-argument overload carries userId alongside the count.
            analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.TOGGLE_OFF, userId, 1L);
            logEvent(KtvAnalyticsEvents.Event.TOGGLE_OFF, 1);
        }

    }

    // 以歌曲 id 作为标签上报
    public void reportCount(long songId) {
        // For songId 12345, the extra string argument is "12345" and the log line shows Args :
        // 12345 instead of a count.
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.SING_SAME_SONG, String.valueOf(songId), 1L);
        logEvent(KtvAnalyticsEvents.Event.SING_SAME_SONG, songId);
    }

    public void reportMp3Convert() {
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.MP3_CONVERT, userId, 1L);
        logEvent(KtvAnalyticsEvents.Event.MP3_CONVERT, 1);
    }

    public void reportMp3Share() {
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.MP3_SHARE, 1L);
        logEvent(KtvAnalyticsEvents.Event.MP3_SHARE, 1);
    }

    // 上报时只记录原始事件名，日志中带上格式化后的名称
    public void reportFormatted(String nickName) {
        // String.format ignores surplus arguments, so if the event name holds no format specifier,
        // nickName does not show up in the log line either.
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.MESSAGE_REMIND, 1L);
        logEvent(String.format(KtvAnalyticsEvents.Event.MESSAGE_REMIND, nickName), 1);
    }

    public void reportAllSongsClick() {
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.ALL_SONGS, 1L);
        logEvent(KtvAnalyticsEvents.Event.ALL_SONGS, 1);
    }

    public void reportLatestUploadClick() {
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.LATEST_UPLOAD, 1L);
        logEvent(KtvAnalyticsEvents.Event.LATEST_UPLOAD, 1);
    }

    public void reportAllMusicClick() {
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.ALL_MUSIC, userId, 1L);
        logEvent(KtvAnalyticsEvents.Event.ALL_MUSIC, 1);
    }
    
    public void reportMatchClick() {
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.MATCH, userId, 1L);
        logEvent(KtvAnalyticsEvents.Event.MATCH, 1);
    }

    public void reportRecordPreviewClick() {
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.RECORD_PREVIEW, 1L);
        logEvent(KtvAnalyticsEvents.Event.RECORD_PREVIEW, 1);
    }
    
 
    /**
     * No count is sent here, only the value as text. For 0.5, both the event and the log carry
     * "0.5".
     */
    public void reportValue(double value) {
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.SLIDER, String.valueOf(value));
        logEvent(KtvAnalyticsEvents.Event.SLIDER, String.valueOf(value));
    }
    
  
    public void reportKaraokeClick() {
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.KARAOKE, 1L);
        logEvent(KtvAnalyticsEvents.Event.KARAOKE, 1);
    }

    /** The worth of a gift sent in a KTV room, as the event's value. */
    public void onGiftSent(double worth) {
        // The cast truncates toward zero, so a worth of 9.9 is sent as 9 while the log line still
        // shows 9.9.
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.GIFT_SENT, (long) worth);
        logEvent(KtvAnalyticsEvents.Event.GIFT_SENT, worth);
    }

    public void onSingTurn() {
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.SING_TURN, 1L);
        logEvent(KtvAnalyticsEvents.Event.SING_TURN, 1);
    }

    public void onJoinResult(boolean success) {
        // String.valueOf turns the flag into "true" or "false" for the event; the log receives the
        // boxed Boolean.
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.JOIN_RESULT, String.valueOf(success));
        logEvent(KtvAnalyticsEvents.Event.JOIN_RESULT, success);
    }

    /** How long joining a room took, in ms. */
    public void onJoinDuration(long millis) {
        // The duration itself is the event value, for example 850 for a join that took 850 ms.
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.JOIN_DURATION, millis);
        logEvent(KtvAnalyticsEvents.Event.JOIN_DURATION, millis);
    }

    public void onChooseSong() {
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.CHOOSE_SONG, 1L);
        logEvent(KtvAnalyticsEvents.Event.CHOOSE_SONG, 1);
    }

    public void reportSingOperaArias() {
        analyticsTracker.gaSendEvent(KtvAnalyticsEvents.CATEGORY, KtvAnalyticsEvents.Event.SING_OPERA_ARIAS, userId, 1L);
        logEvent(KtvAnalyticsEvents.Event.SING_OPERA_ARIAS, 1);
    }

    /**
     * Each of the eight ShareType constants has its own case, so every value reaches exactly one
     * channel method. Passing null throws NullPointerException, because a switch on an enum
     * dereferences it.
     */
    public void reportShare(ShareType shareType) {
        switch (shareType) {
            case WECHAT:
                reportWechatShare();
                break;
            case WECHAT_MOMENT:
                reportWechatMomentShare();
                break;
            case LINE:
                reportLineShare();
                break;
            case FACEBOOK:
                reportFacebookShare();
                break;
            case RC_FRIEND:
                reportRcFriendShare();
                break;
            case RC_MOMENT:
                reportRcMomentShare();
                break;
            case TWITTER:
                reportTwitterShare();
                break;
            case COPY_LINK:
                reportCopyLinkShare();
                break;
        }
    }

    /**
     * args is formatted with %s, so numbers, booleans and strings all print through their
     * toString, for example Name : <event> , Args : 1.
     */
    private void logEvent(String name, Object args) {
        Logger.e(logTag, String.format("Name : %s , Args : %s", name, args));
    }
}
