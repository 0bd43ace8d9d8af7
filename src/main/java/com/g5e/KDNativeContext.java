package com.g5e;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The activity as the native engine sees it: start hands this context to the engine and stop
 * takes it back. Activity results reach the objects registered in onResultListeners.
 */
public class KDNativeContext
{
    public interface OnResultListener
    {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /** Runs engine callbacks on the main thread. */
    public static final Handler dispatchMainHandler = new Handler(Looper.getMainLooper());

    /**
     * A listener may add or remove listeners, itself included, while a result is being delivered,
     * since iteration runs over a snapshot.
     */
    public final List<OnResultListener> onResultListeners = new CopyOnWriteArrayList<OnResultListener>();

    protected final Activity m_Activity;

    public KDNativeContext(Activity activity)
    {
        m_Activity = activity;
    }

    public Activity getActivity()
    {
        return m_Activity;
    }

    public void start()
    {
        // stop must later pass this same object, so the engine can match it with the one it was
        // given here.
        kdStartNative(this);
    }

    public void stop()
    {
        kdStopNative(this);
    }

    public AssetFileDescriptor openAssetFd(String path) throws IOException
    {
        // openFd throws for an asset stored compressed in the APK, because no file range exists to
        // hand out.
        return m_Activity.getAssets().openFd(path);
    }

    /**
     * The store provider class "name" of the given provider package, e.g. ("KDStore", "amzn")
     * gives com.g5e.amzn.KDStore.
     */
    public Class<?> kdGetStoreClass(String name, String provider) throws ClassNotFoundException
    {
        // A provider package left out of the build gives ClassNotFoundException, not null.
        return Class.forName("com.g5e." + provider + "." + name);
    }

    native static void kdStartNative(KDNativeContext context);
    native static void kdStopNative(KDNativeContext context);
}
