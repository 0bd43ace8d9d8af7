// Stand-in for the Pushwoosh push client, which cannot be had here: registration and tags are
// kept on the device.
package com.arellomobile.android.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class PushManager {
    /** The application id of the last client started. */
    public static String startedAppId;
    /** The tags sent so far, by name. */
    public static final Map<String, Object> TAGS = new HashMap<String, Object>();

    public interface SendPushTagsCallBack {
        void onSentTagsSuccess(Map<String, String> skippedTags);
    }

    private final String appId;

    public PushManager(Context context, String appId, String senderId) {
        this.appId = appId;
    }

    public void onStartup(Context context) {
        startedAppId = appId;
    }

    public static void sendTags(Context context, Map<String, Object> tags, final SendPushTagsCallBack callBack) {
        TAGS.putAll(tags);
        if (callBack != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    // Every tag counts as sent, so skippedTags is always empty.
                    callBack.onSentTagsSuccess(new HashMap<String, String>());
                }
            });
        }
    }
}
