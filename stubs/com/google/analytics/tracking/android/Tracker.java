// Stand-in for Google Analytics' Tracker, which cannot be had here: events are kept in memory.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
    private final String trackingId;
    /** Each event sent: category, action, label and value. */
    public final List<String[]> events = new ArrayList<String[]>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public void sendEvent(String category, String action, String label, Long value) {
        events.add(new String[] {category, action, label, String.valueOf(value)});
    }
}
