// Stand-in for the Facebook Android SDK's AsyncFacebookRunner, which cannot be had here: requests
// are kept in Facebook.POSTS instead of being sent.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }

    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public void logout(Context context, final RequestListener listener) {
        facebook.setAccessToken(null);
        facebook.setAccessExpires(0);
        Facebook.post(new Runnable() {
            public void run() {
                listener.onComplete("true", null);
            }
        });
    }

    /**
     * Unlike the real SDK, this sends no Graph request: the call is stored in Facebook.POSTS and
     * answered on the main looper with its count there as the id.
     */
    public void request(String graphPath, Bundle parameters, String httpMethod, final RequestListener listener, final Object state) {
        Facebook.POSTS.add(new Facebook.Post(graphPath, parameters));
        final int id = Facebook.POSTS.size();
        Facebook.post(new Runnable() {
            public void run() {
                listener.onComplete("{\"id\":\"" + id + "\"}", state);
            }
        });
    }
}
