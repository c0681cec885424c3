// Stand-in for Google Play services Analytics' Tracker: hits are dropped, nothing is recorded or sent.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
