/*
 * Stand-in for the Google Analytics class com.google.android.gms.analytics.HitBuilders (part of
 * Google Play services, a host program on the phone, not served here), written from its callers
 * in this app.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Builders of the hits a {@link Tracker} sends, each a map of field names to values. */
public final class HitBuilders {

    private HitBuilders() {}

    /** A user action: category, action, label and value. */
    public static class EventBuilder {

        private final Map<String, String> mFields = new HashMap<>();

        public EventBuilder() {
            mFields.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            mFields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mFields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mFields.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            mFields.put("value", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mFields);
        }
    }

    /** A view of the screen last named with {@link Tracker#setScreenName}. */
    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> fields = new HashMap<>();
            fields.put("type", "screenview");
            return fields;
        }
    }
}
