// Stand-in for the Amazon In-App Purchasing client, which cannot be had here: it answers unpaid.
package com.amazon.inapp.purchasing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The store's broadcast receiver; the stand-in answers through the main looper instead. */
public final class ResponseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
