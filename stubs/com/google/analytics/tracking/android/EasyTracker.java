// Stand-in for Google Analytics' EasyTracker, which cannot be had here.
package com.google.analytics.tracking.android;

import android.content.Context;

/** Gives the default tracker of the context it was set up with. */
public class EasyTracker {
    private static final EasyTracker instance = new EasyTracker();

    private Context context;

    public static EasyTracker getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public static Tracker getTracker() {
        return GoogleAnalytics.getInstance(instance.context).getDefaultTracker();
    }
}
