/*
 * Takes the place of the native engine under Robolectric. Shadow classes replace methods of j,
 * KDNativeContext, KDNativeStore, KDNativeFacebook and KDNativeVideoWindow, and most replacements
 * append a line to calls through call. After running the code under test, a test reads and clears
 * that record with take, so each assertion sees only the calls made since the last take. bought
 * sets the answer to the buy-status query. GLThread runs queued GL events on the caller's thread,
 * so their effects can be checked at once.
 */
package com.g5e;

import android.opengl.GLSurfaceView;

import com.g5e.pilotbr3.j;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/** Records what reaches the native engine, as "name arg1 arg2 ...". */
public final class Engine {
    /**
     * Shared by every test; GameTest empties it through take before each one.
     */
    public static final List<String> calls = new ArrayList<>();
    public static boolean bought;

    /**
     * Each argument is appended after a space in its string form, and null appears as null. For
     * example, call("fbLogin", 5L, true) gives fbLogin 5 true.
     */
    static void call(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name);
        for (Object arg : args) sb.append(' ').append(arg);
        // Records and takes lock the same list, so a call from another thread is neither lost nor
        // split between two takes.
        synchronized (calls) {
            calls.add(sb.toString());
        }
    }

    public static List<String> take() {
        synchronized (calls) {
            // Copy and clear happen under one lock, so no entry can land after the copy and then
            // be cleared unseen.
            List<String> copy = new ArrayList<>(calls);
            calls.clear();
            return copy;
        }
    }

    @Implements(j.class)
    public static class J {
        /**
         * Answers from bought, which GameTest resets to false before each test.
         */
        @Implementation protected static boolean AppGetBuyStatus() { return bought; }
        @Implementation protected static void AppOnBackPressedNative() { call("back"); }
        @Implementation protected static void AppRenderLoad() { call("renderLoad"); }
        @Implementation protected static void NativeGameCircleInited(boolean ok) { call("gameCircleInited", ok); }
        @Implementation protected static void SurfaceViewStubRenderSuspend() { call("suspend"); }
        @Implementation protected static void SurfaceViewStubRenderResume() { call("resume"); }
        @Implementation protected static void SurfaceViewStubOnTouchDown(float x, float y) { call("down", x, y); }
        @Implementation protected static void SurfaceViewStubOnTouchMove(float x, float y) { call("move", x, y); }
        @Implementation protected static void SurfaceViewStubOnTouchUp(float x, float y) { call("up", x, y); }
        @Implementation protected static void UtilsPlatformReport(String message) { call("report", message); }
        @Implementation protected static void VideoActivityOnEndVideo(int id) { call("endVideo", id); }
        @Implementation protected static void BillingHelperUpdatePurchase1(String id, int state, boolean market) { call("purchase1", id, state, market); }
        @Implementation protected static void BillingHelperUpdatePurchase2(String id, int state, int app, boolean market) { call("purchase2", id, state, app, market); }
        @Implementation protected static void BillingHelperUpdatePurchase3(String id, int state, int req, boolean market) { call("purchase3", id, state, req, market); }
    }

    /** Runs the GL thread's events at once, as the engine's render thread would. */
    @Implements(GLSurfaceView.class)
    public static class GLThread extends ShadowGLSurfaceView {
        /**
         * Runs the event at once on the caller's thread, so its effects can be checked right
         * after.
         */
        @Implementation protected void queueEvent(Runnable r) { r.run(); }
    }

    @Implements(KDNativeContext.class)
    public static class Context {
        /**
         * No engine starts; tests only see that start and stop were called.
         */
        @Implementation protected static void kdStartNative(KDNativeContext context) { call("contextStart"); }
        @Implementation protected static void kdStopNative(KDNativeContext context) { call("contextStop"); }
    }

    @Implements(KDNativeStore.class)
    public static class Store {
        /**
         * The prefix lets tests tell a localized string from its source.
         */
        @Implementation protected String GetLocalized(String string) { return "localized " + string; }
        /**
         * One line per request change, giving product id, state and receipt, for example request
         * sku.a 3 null.
         */
        @Implementation protected void OnRequestStateChanged(KDNativeStore.Request r) { call("request", r.GetProductID(), r.GetState(), r.GetReceipt()); }
    }

    @Implements(KDNativeFacebook.class)
    public static class Facebook {
        /**
         * Handle first, then the outcome, as in fbLogin 5 true.
         */
        @Implementation protected static void kdFacebookEndLogin(long handle, boolean ok) { call("fbLogin", handle, ok); }
        @Implementation protected static void kdFacebookEndLogout(long handle, boolean ok) { call("fbLogout", handle, ok); }
        @Implementation protected static void kdFacebookEndDialog(long handle, boolean ok) { call("fbDialog", handle, ok); }
        @Implementation protected static void kdFacebookEndUpload(long handle, boolean ok) { call("fbUpload", handle, ok); }
    }

    @Implements(KDNativeVideoWindow.class)
    public static class Video extends ShadowSurfaceView {
        @Implementation protected static void kdHandlePlaybackFinished(long handle) { call("videoFinished", handle); }
        @Implementation protected static void kdHandleError(long handle) { call("videoError", handle); }
    }
}
