/*
 * Sends screen views, exceptions, events, timings and campaign hits to Google Analytics through a
 * single, lazily created manager. init must run before the first hit, because getTracker passes
 * the stored application to GoogleAnalytics.getInstance when it creates a tracker. Each send
 * method gets its tracker from getTracker, which creates one per TrackerName on first use and
 * caches it. Timings use the static timingBegin/timingEnd pair, which share a synchronized map of
 * start times keyed by name.
 */
package com.obtalin.manager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.utils.LogUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GoogleAnalyticsManager {
    public static final String TAG = "GoogleAnalyticsManager";

    /**
     * gc() sets this to null. The next getInstance then builds a fresh manager with no application
     * and no cached trackers, so init must be called again.
     */
    private static GoogleAnalyticsManager instance_ = null;

    /**
     * Holds start times in milliseconds, keyed by timing name. It is synchronized so that begin
     * and end can run on different threads.
     */
    static Map<String, Long> g_timings = Collections.synchronizedMap(new HashMap<String, Long>());

    public enum TrackerName {
        DEBUG_TRACKER,
        APP_TRACKER,              // Tracker used only in this app.
        ACTION_TRACKER,
        REG_TRACKER,
        GIFT_TRACKER,
        TIMING_TRACKER,
        PAY_TRACKER
    }

    private AppApplication app_;
    private HashMap<TrackerName, Tracker> trackers_ =
            new HashMap<>();

    private GoogleAnalyticsManager() {}

    public static GoogleAnalyticsManager getInstance() {
        if (instance_ == null){
            instance_ = new GoogleAnalyticsManager();
        }
        return instance_;

    }

    public void init(AppApplication app) {
        app_ = app;
    }

    public void gc() {
        instance_ = null;
    }

    /**
     * Synchronized so the contains-check and the put happen together and one TrackerName never
     * gets two trackers. Only APP_TRACKER uses the app_tracker config; every other name gets its
     * own tracker built from app_debug_tracker.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!trackers_.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(app_);
            Tracker t;
            if(trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(R.xml.app_tracker);
            } else {
                t = analytics.newTracker(R.xml.app_debug_tracker);
            }

            trackers_.put(trackerId, t);

        }
        return trackers_.get(trackerId);
    }

    public void gaSendViewHit(String screenName) {
        gaSendViewHit(TrackerName.APP_TRACKER, screenName);
    }

    public void gaSendViewHit(TrackerName trackerName, String screenName) {
        // [START screen_view_hit]
        Tracker t = this.getTracker(trackerName);
        t.setScreenName(screenName);
        t.send(new HitBuilders.AppViewBuilder().build());
        // [END screen_view_hit]
    }

    public void gaSendException(String description, boolean fatal) {
        gaSendException(TrackerName.APP_TRACKER, description, fatal);
    }

    public void gaSendException(TrackerName tracker, String description, boolean fatal) {
        // [START send_exception]
        Tracker t = this.getTracker(tracker);
        t.send(new HitBuilders.ExceptionBuilder()
                .setDescription(description)
                .setFatal(fatal)
                .build()
        );
        // [END send_exception]
    }

    public static void timingBegin(String timingName) {
        // Calling again with the same name overwrites the earlier start, so only the latest begin
        // counts.
        g_timings.put(timingName, new Long(System.currentTimeMillis()));
    }

    public static void timingEnd(String timingName,
                                 String category,
                                 String variable,
                                 String label) {
        // Does nothing without a matching begin. The entry is removed after sending, so a second
        // end is ignored. Example: a begin at 1000 ms and an end at 3500 ms sends 2500 and logs
        // 2.50.
        Long t = g_timings.get(timingName);
        if(t != null) {
            long elapsed = System.currentTimeMillis() - t;
            getInstance().gaSendTiming(category, variable, label, elapsed);
            g_timings.remove(timingName);
            LogUtils.d(TAG, "send timing[%s]:%s,%s,time:%.2f",
                    new Object[]{timingName, category, variable, (double)elapsed / 1000.0});
        }
    }

    /**
     * Uses a fixed category and variable for network calls, with the API name as the label.
     */
    public static void timingEndHttpRequest(String timingName, String api) {
        final String category = "android_網絡請求";
        final String variable = "接口調用";

        timingEnd(timingName, category, variable, api);
    }

    void gaSendTiming(String category, String variable, String label, long value) {
        gaSendTiming(TrackerName.TIMING_TRACKER, category, variable, label, value);
    }

    void gaSendTiming(TrackerName trackerName,
                      String category, String variable, String label, long value) {

        Tracker t = this.getTracker(trackerName);

        // Build and send timing.
        HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder();

        builder.setCategory(category) // Timing category (required)
                .setVariable(variable) // Timing variable (required)
                .setValue(value); // Timing value (required)

        // The label is optional; a null label is left unset on the hit.
        if(label != null) {
            builder.setLabel(label);
        }

        t.send(builder.build());
    }

    /**
     * These four overloads use APP_TRACKER and prefix the category, so "登录" is sent as
     * "android_登录". The TrackerName overloads send the category unchanged.
     */
    public void gaSendEvent(String category, String action) {
        gaSendEvent(TrackerName.APP_TRACKER, "android_" + category, action);
    }

    public void gaSendEvent(String category, String action, long value) {
        gaSendEvent(TrackerName.APP_TRACKER, "android_" + category, action, value);
    }


    public void gaSendEvent(String category, String action, String label) {
        // A labelled event without a value is sent with value 1, as the two-argument form is.
        gaSendEvent(TrackerName.APP_TRACKER, "android_" + category, action, label, 1);
    }

    public void gaSendEvent(String category, String action, String label, long value) {
        gaSendEvent(TrackerName.APP_TRACKER, "android_" + category, action, label, value);
    }

    public void gaSendEvent(TrackerName tracker, String category, String action) {
        Tracker t = this.getTracker(tracker);
        t.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setValue(1)
                        .build()
        );
    }

    public void gaSendEvent(TrackerName tracker, String category, String action, long value) {
        Tracker t = this.getTracker(tracker);
        t.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setValue(value)
                        .build()
        );
    }

    public void gaSendEvent(TrackerName tracker, String category, String action, String label, long value) {
        Tracker t = this.getTracker(tracker);
        t.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value)
                        .build()
        );
    }

    // Google Ads\GA 投放统计
    public void gaSendCampaign(String urlWithUtmParams) {
        // Sends a hit containing campaign data to Google Analytics. This hit will be attributed
        // to the acquisition campaign for any sessions created as a result.
        Tracker t = this.getTracker(TrackerName.APP_TRACKER);
        // Attaches campaign fields parsed from the given URL's parameters to a screen view hit.
        t.send(new HitBuilders.ScreenViewBuilder()
                .setCampaignParamsFromUrl(urlWithUtmParams)
                .build()
        );
    }

    /**
     * Event category names. When passed to the short gaSendEvent overloads they gain the
     * "android_" prefix.
     */
    public class Category {
        public final static String GET_MAIN_ACTIVITY_DATA = "加载首页数据";
        public final static String COPY_SHARE_LINK = "复制分享链接";
        public final static String SHARE_FB = "分享到FB";
        public final static String LIVE_STREAM_ENABLE = "查詢是否开播";
        public final static String LIVE_STREAM_URL = "獲取直播URL";
        public final static String LOGIN = "登录";
        public final static String LIVE_ROOM = "直播间";
        public final static String GIFT = "礼物";
        public final static String EGG = "砸蛋抽奖";
    }
}
