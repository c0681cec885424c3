// Stand-in for Google Play services Analytics' HitBuilders: each builder collects its fields into the map
// that Tracker.send takes (the stand-in Tracker drops it).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    static class HitBuilder<T extends HitBuilder<T>> {
        /**
         * The keys here have no leading ampersand, unlike the real library's field names such as
         * &t and &ec.
         */
        final Map<String, String> fields = new HashMap<String, String>();

        @SuppressWarnings("unchecked")
        T set(String key, Object value) {
            fields.put(key, String.valueOf(value));
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() { set("t", "screenview"); }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() { set("t", "screenview"); }
        /**
         * The real builder parses the URL's campaign parameters into separate fields; this stub
         * stores the whole URL under one key.
         */
        public ScreenViewBuilder setCampaignParamsFromUrl(String url) { return set("campaign", url); }
    }

    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
        public ExceptionBuilder() { set("t", "exception"); }
        public ExceptionBuilder setDescription(String description) { return set("exd", description); }
        public ExceptionBuilder setFatal(boolean fatal) { return set("exf", fatal ? "1" : "0"); }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder() { set("t", "timing"); }
        public TimingBuilder setCategory(String category) { return set("utc", category); }
        public TimingBuilder setVariable(String variable) { return set("utv", variable); }
        public TimingBuilder setValue(long value) { return set("utt", value); }
        public TimingBuilder setLabel(String label) { return set("utl", label); }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() { set("t", "event"); }
        public EventBuilder setCategory(String category) { return set("ec", category); }
        public EventBuilder setAction(String action) { return set("ea", action); }
        public EventBuilder setLabel(String label) { return set("el", label); }
        public EventBuilder setValue(long value) { return set("ev", value); }
    }
}
