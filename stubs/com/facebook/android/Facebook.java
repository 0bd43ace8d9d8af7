// Stand-in for the Facebook Android SDK's Facebook class, which cannot be had here: sessions are
// local, and what is posted is kept in POSTS instead of being sent.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * authorize opens a local session: at once when no request code is given (below 0), or when the
 * activity result of that request code comes back through authorizeCallback.
 */
public class Facebook {
    public static final String ACTION_AUTHORIZE = "com.facebook.android.AUTHORIZE";
    static final long SESSION_MILLIS = 60L * 24 * 60 * 60 * 1000;

    /** What was posted: a dialog's action or a request's graph path, and its parameters. */
    public static final class Post {
        public final String target;
        public final Bundle params;

        Post(String target, Bundle params) {
            this.target = target;
            this.params = params;
        }
    }

    public static final List<Post> POSTS = new ArrayList<Post>();

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String appId;
    private String accessToken;
    private long accessExpires;
    private int authorizeRequestCode = -1;
    private DialogListener authorizeListener;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
        if (activityCode >= 0) {
            authorizeRequestCode = activityCode;
            authorizeListener = listener;
            activity.startActivityForResult(new Intent(ACTION_AUTHORIZE).putExtra("client_id", appId), activityCode);
            return;
        }
        // There is no dialog and no way to cancel, whereas the SDK would show its login dialog
        // here.
        post(new Runnable() {
            public void run() {
                openSession(listener);
            }
        });
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (requestCode != authorizeRequestCode || authorizeListener == null) {
            return;
        }
        DialogListener listener = authorizeListener;
        authorizeListener = null;
        if (resultCode == Activity.RESULT_OK) {
            openSession(listener);
        } else {
            listener.onCancel();
        }
    }

    public void dialog(Context context, String action, Bundle parameters, final DialogListener listener) {
        // Nothing is shown, and the answer is always an empty Bundle, never a cancel.
        POSTS.add(new Post(action, parameters));
        post(new Runnable() {
            public void run() {
                listener.onComplete(new Bundle());
            }
        });
    }

    private void openSession(DialogListener listener) {
        accessToken = "local-" + appId + "-" + System.currentTimeMillis();
        accessExpires = System.currentTimeMillis() + SESSION_MILLIS;
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        listener.onComplete(values);
    }

    static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
