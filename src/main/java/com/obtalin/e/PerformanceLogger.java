package com.obtalin.e;

import com.obtalin.manager.GoogleAnalyticsManager;

/**
 * Analytics events and timings through GoogleAnalyticsManager: logEvent sends an event, a start
 * and its end (by the same name) send the time between them.
 */
public class PerformanceLogger {

    public static void logEvent(String category, String action) {
        GoogleAnalyticsManager.getInstance().gaSendEvent(category, action);
    }

    public static void startEvent(String name) {
        GoogleAnalyticsManager.timingBegin(name);
    }

    public static void endEvent(String name, String variable) {
        GoogleAnalyticsManager.timingEnd(name, name, variable, null);
    }

    public static void trackEvent(String name) {
        GoogleAnalyticsManager.timingBegin(name);
    }

    public static void trackEvent(String name, String variable) {
        GoogleAnalyticsManager.timingEnd(name, name, variable, null);
    }
}
