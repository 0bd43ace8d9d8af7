package com.g5e;

/** Input handed to the engine's window with the given native handle. */
public class KDNativeWindow
{
    /**
     * The methods are static, so the target window is picked by handle alone.
     */
    native static boolean kdHandleKeyEventNative(long handle, int action, int keyCode);
    native static boolean kdHandlePointerEventNative(long handle, int pointerId, int action, float x, float y);
}
