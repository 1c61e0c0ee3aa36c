// Stand-in for the real Google Analytics library, written for this app: it does only what the app
// calls, and sends nothing anywhere.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builders of the field maps passed to Tracker.send.
 */
public class HitBuilders {

    private HitBuilders() {
    }

    /**
     * An event hit; only the fields that were set appear in the map, in the order they were set.
     */
    public static class EventBuilder {

        private final Map<String, String> fields = new LinkedHashMap<>();

        public EventBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(fields);
        }
    }
}
