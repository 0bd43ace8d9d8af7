/*
 * Hosts the OpenGL surface and forwards its lifecycle, frames and touches to static calls on j.
 * Pause state comes from three inputs: onPause and onResume set appPause, window focus sets
 * glFocused, and currentWindowState chooses which focus flag governs resuming; updateView folds
 * them into the paused flag the renderer checks each frame. LockObject serializes touch handling,
 * frame drawing and the pause and resume transitions, so a touch is never handled while a frame is
 * drawn. The renderer paces frames to the limit set by setFps and clears the keep-screen-on flag
 * after a long stretch without touches.
 */
package com.g5e.pilotbr3;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SurfaceViewStub extends GLSurfaceView {
    public static final Object LockObject = new Object();
    public static int mWidth;
    public static int mHeight;
    public static int surfaceHeight;
    /**
     * Read by onDrawFrame; true skips the whole frame.
     */
    public static boolean paused = false;
    public static boolean appPause = false;

    public static boolean appFocused = false;
    public static boolean glFocused = false;

    public static CurrentWindowState currentWindowState = CurrentWindowState.GL;

    private static boolean keepScreenOn = true;

    private static SurfaceViewStub instance;

    /**
     * Guard flags so each transition is signalled once: gamePausedNow is set when the suspend has
     * been queued, gameResumedNow when the resume has been sent.
     */
    public static boolean gamePausedNow = false;
    public static boolean gameResumedNow = true;

    /**
     * Time of the last single-pointer touch in milliseconds; it starts at 0, so the first frames
     * already find more than two minutes elapsed and clear the keep-screen-on flag until a touch
     * arrives.
     */
    public static long lastPress;

    public enum CurrentWindowState {
        GL,
        Video,
        MessageBox;
    }

    public SurfaceViewStub(Context context) {
        super(context);

        keepScreenOn = true;
        instance = this;

        setRenderer(new PilotsRenderer());
    }

    @Override
    public void onPause() {
        // appPause is set and updateView run before the superclass pauses rendering.
        appPause = true;
        updateView();
        super.onPause();
    }

    @Override
    public void onResume() {
        // The superclass resumes first, then appPause is cleared under LockObject so the resume
        // does not overlap a frame or a touch.
        super.onResume();
        synchronized (LockObject) {
            appPause = false;
            updateView();
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        glFocused = hasWindowFocus;
        updateView();
    }

    public static void updateView() {
        if (App.exit) {
            return;
        }

        if (appPause) {
            gameResumedNow = false;
            paused = true;
            // Checked again under LockObject so two callers cannot both run the pause steps.
            if (!gamePausedNow) {
                synchronized (LockObject) {
                    if (gamePausedNow) return;
                    gamePausedNow = true;

                    MusicPlayer.onPause();
                    App.sActivity.videoView.doPause();

                    // queueEvent runs the call on the renderer thread.
                    instance.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            j.NativeCallSurfaceViewStubRenderSuspend();
                        }
                    });
                }
            }
        } else {
            gamePausedNow = false;
            paused = false;

            // While the GL view shows, resuming needs window focus on this view; in the Video or
            // MessageBox state it needs appFocused and calls j directly on the calling thread
            // instead of queueing it.
            if (currentWindowState == CurrentWindowState.GL) {
                if (glFocused && !gameResumedNow) {
                    synchronized (LockObject) {
                        if (gameResumedNow) return;
                        gameResumedNow = true;
                        paused = false;

                        instance.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                j.NativeCallSurfaceViewStubRenderResume();
                            }
                        });
                    }
                }
            } else {
                if (appFocused && !gameResumedNow) {
                    synchronized (LockObject) {
                        if (gameResumedNow) return;
                        paused = false;
                        gameResumedNow = true;
                        j.NativeCallSurfaceViewStubRenderResume();
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (App.exit) {
            return true;
        }

        // A message box gets default view handling and nothing goes to j.
        if (currentWindowState == CurrentWindowState.MessageBox) {
            return super.onTouchEvent(event);
        }

        if (App.splashG5) {
            return true;
        }

        synchronized (LockObject) {
            return onTouchEventInternal(event);
        }
    }

    private boolean onTouchEventInternal(final MotionEvent event) {
        boolean res = true;
        int action = event.getAction();

        float x = event.getX();
        float y = event.getY();

        // Points outside the mWidth by mHeight area fall to the superclass.
        if (x < 0 || x > mWidth || y < 0 || y > mHeight) {
            return super.onTouchEvent(event);
        }

        // Multi-pointer events are consumed (true) without being forwarded; a single pointer's
        // other actions, such as cancel, return false.
        if (event.getPointerCount() <= 1) {
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    lastPress = System.currentTimeMillis();
                    j.NativeCallSurfaceViewStubOnTouchDown(x, y);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    lastPress = System.currentTimeMillis();
                    j.NativeCallSurfaceViewStubOnTouchUp(x, y);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    lastPress = System.currentTimeMillis();
                    j.NativeCallSurfaceViewStubOnTouchMove(x, y);
                    break;
                }
                default: {
                    res = false;
                    break;
                }
            }
        }

        return res;
    }

    public static void showSplash(int what) {
        // Any other value does nothing; with 1, splashG5 is set at once so drawing and touches
        // stop before the splash appears on the UI thread.
        if (what == 1) {
            App.splashG5 = true;
            App.sActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    App.sActivity.showSplash1C();
                }
            });
        }
    }

    public static void setFps(int max) {
        // Frame budget in milliseconds, truncated: setFps(30) gives 1000/30 = 33.
        currentMaxTimeout = (long) (1000f / max);
    }

    private static long currentMaxTimeout = 50;

    /**
     * Initialized after currentMaxTimeout, so the first tick gets 50 ms.
     */
    private static long lastDrawTime = currentMaxTimeout;

    public class PilotsRenderer implements GLSurfaceView.Renderer {
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            if (App.exit) {
                return;
            }

            Utils.traceFreeMemory();
            j.NativeCallSurfaceViewStubRenderCreate();
        }

        public void onSurfaceChanged(GL10 gl, int w, int h) {
            if (App.exit) {
                return;
            }

            surfaceHeight = h;
            // The size passed is mWidth and mHeight, not the callback's w and h; only h is kept,
            // in surfaceHeight.
            j.NativeCallSurfaceViewStubRenderInit(mWidth, mHeight);

            // Reapplies the pause state once the surface has a size.
            updateView();
        }

        public void onDrawFrame(GL10 gl) {
            if (App.exit || paused || App.splashG5) {
                return;
            }

            App.onDraw();

            long beginTime = System.currentTimeMillis();

            // Let the screen turn off after two minutes without touches
            if (beginTime - lastPress > 120000L) {
                // The window flag changes only on a transition, and on the UI thread, so each idle
                // period or new touch costs one window update.
                if (keepScreenOn) {
                    keepScreenOn = false;
                    App.sActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            App.sActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    });
                }
            } else {
                if (!keepScreenOn) {
                    keepScreenOn = true;
                    App.sActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            App.sActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    });
                }
            }

            // Drawing holds LockObject, so touch handling and pause or resume transitions wait
            // until the tick returns.
            synchronized (LockObject) {
                drawFrame(gl);
            }

            long endTime = System.currentTimeMillis();
            long diffTime = endTime - beginTime;

            try {
                // Sleeps out the rest of the frame budget but at least 5 ms: with a 33 ms budget,
                // a 10 ms frame sleeps 23 ms and a 40 ms frame still sleeps 5 ms.
                Thread.sleep(Math.max(5, currentMaxTimeout - diffTime));
            } catch (InterruptedException e) {
            }

            // Measured from beginTime, so it includes the sleep; in the 33 ms example the next
            // tick receives about 0.033, as drawFrame divides by 1000 to pass seconds.
            lastDrawTime = System.currentTimeMillis() - beginTime;
        }

        private void drawFrame(GL10 gl) {
            j.NativeCallSurfaceViewStubRenderTick(lastDrawTime / 1000f);
        }
    }
}
