// Stand-in for Google Play games services' BaseGameActivity, which cannot be had here: a local
// player signs in, with no account.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.GamesClient;

/** Not signed in at start; a user-initiated sign-in signs the local player in, later. */
public abstract class BaseGameActivity extends Activity {
    public static final int CLIENT_GAMES = 0x01;

    private final GamesClient gamesClient = new GamesClient();
    private boolean signedIn;

    protected void setRequestedClients(int requestedClients) {
    }

    public GamesClient getGamesClient() {
        return gamesClient;
    }

    protected boolean isSignedIn() {
        return signedIn;
    }

    protected void beginUserInitiatedSignIn() {
        // Sign-in never fails here, so onSignInFailed is never called.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                signedIn = true;
                onSignInSucceeded();
            }
        });
    }

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();
}
