/*
 * Keeps one Facebook session across runs and posts feed stories through the static fbPublishFeed.
 * The constructor loads the saved token and expiry into the Facebook object and stores itself in
 * instance, which fbPublishFeed reads, so a helper must be built before any post. With a valid
 * session the feed dialog opens at once. Otherwise login authorizes, saves the new token and
 * expiry to prefs, and then opens the same dialog. The login result arrives only if the activity
 * forwards it to onActivityResult.
 */
package com.g5e.pilotbr3;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.g5e.pilotbrs3.android.R;

/**
 * Keeps the activity's Facebook session, saved in the activity's preferences, and posts feed
 * stories for the engine.
 */
public class FacebookHelper {
    /**
     * Preference keys for the saved token and its expiry; login writes them and the constructor
     * reads them back.
     */
    private static final String TOKEN = "access_token";
    private static final String EXPIRES = "access_expires";
    /** Request code of the login activity; its result comes back through onActivityResult. */
    private static final int REQUEST_LOGIN = 32665;

    /**
     * The most recently built helper; each new helper replaces it.
     */
    private static FacebookHelper instance;

    private final Activity activity;
    private final SharedPreferences prefs;
    private final Facebook facebook;

    public FacebookHelper(Activity activity, SharedPreferences prefs, Bundle savedInstanceState) {
        this.activity = activity;
        this.prefs = prefs;
        facebook = new Facebook(activity.getString(R.string.facebook_app_id));
        // With nothing saved, the token is null and the expiry 0, so the session starts out not
        // valid and the first post logs in.
        facebook.setAccessToken(prefs.getString(TOKEN, null));
        facebook.setAccessExpires(prefs.getLong(EXPIRES, 0));
        instance = this;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the SDK, which compares requestCode with the login's REQUEST_LOGIN.
        facebook.authorizeCallback(requestCode, resultCode, data);
    }

    /**
     * Posts a feed story with both texts, logging in first when the session is not valid.
     */
    public static void fbPublishFeed(final String caption, final String description) {
        final FacebookHelper helper = instance;
        // The session check and the dialog run on the activity's UI thread, whichever thread calls
        // this.
        helper.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (helper.facebook.isSessionValid())
                    helper.postFeed(caption, description);
                else
                    helper.login(caption, description);
            }
        });
    }

    private void login(final String caption, final String description) {
        // No permissions are requested. The listener overrides only onComplete, so Listener logs
        // login errors and ignores a cancel.
        facebook.authorize(activity, new String[0], REQUEST_LOGIN, new Listener() {
            @Override
            public void onComplete(Bundle values) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(TOKEN, facebook.getAccessToken());
                editor.putLong(EXPIRES, facebook.getAccessExpires());
                // The session is saved before posting, so it is kept even if the dialog then
                // fails.
                editor.commit();
                postFeed(caption, description);
            }
        });
    }

    private void postFeed(String caption, String description) {
        Bundle params = new Bundle();
        params.putString("caption", caption);
        params.putString("description", description);
        facebook.dialog(activity, "feed", params, new Listener());
    }

    /**
     * Logs what goes wrong; a completed post needs nothing more.
     */
    private static class Listener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
        }

        public void onFacebookError(FacebookError e) {
            Utils.error("Facebook error", e);
        }

        public void onError(DialogError e) {
            Utils.error("Facebook dialog error", e);
        }

        public void onCancel() {
        }
    }
}
