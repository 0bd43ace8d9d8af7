// Stand-in for the Facebook Android SDK's DialogError, which cannot be had here.
package com.facebook.android;

public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
