/*
 * Stand-in for MapBuilder from the Google Analytics v3 SDK for Android
 * (com.google.analytics.tracking.android), which no Maven registry serves. It only builds event
 * hits: createEvent(...) fills an ordered map with Measurement Protocol style keys ("&t" = "event",
 * "&ec" category, "&ea" action, "&el" label, "&ev" value; a null label or value is left out) and
 * build() returns a copy of it. It does not validate or send anything.
 */
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    private MapBuilder() {
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.put("&t", "event");
        builder.put("&ec", category);
        builder.put("&ea", action);
        builder.put("&el", label);
        builder.put("&ev", value == null ? null : value.toString());
        return builder;
    }

    private void put(String key, String value) {
        if (value != null) {
            fields.put(key, value);
        }
    }

    public Map<String, String> build() {
        return new LinkedHashMap<String, String>(fields);
    }
}
