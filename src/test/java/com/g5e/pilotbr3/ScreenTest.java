/*
 * Tests the game's view layer: touch forwarding, the back key, suspending and resuming the engine,
 * the keep-screen-on timeout, frame pacing, splash screens, auto-rotation, the crash handler chain
 * and exit. The SurfaceViewStub statics (paused, gamePausedNow, lastPress, currentWindowState,
 * mWidth) are state shared with the view code that tests set or read directly. Posted work, such
 * as window flag changes and splash removal, takes effect only when idle runs.
 */
package com.g5e.pilotbr3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.g5e.Engine;
import com.g5e.GameTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ScreenTest extends GameTest {
    /**
     * Runs before each test to move past the splash and set the GL window state. Touches are not
     * forwarded during the splash, and these static values carry over between tests.
     */
    @Before
    public void leaveTheSplash() {
        App.splashG5 = false;
        SurfaceViewStub.currentWindowState = SurfaceViewStub.CurrentWindowState.GL;
    }

    /**
     * Sends one pointer event with the given action and coordinates straight to the GL view and
     * returns whether it was consumed.
     */
    private boolean touch(int action, float x, float y) {
        return app.mGLView.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * True while the window carries FLAG_KEEP_SCREEN_ON.
     */
    private boolean keepsScreenOn() {
        return (app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void forwardsTouchesInsideTheScreen() {
        assertTrue(touch(MotionEvent.ACTION_DOWN, 10, 20));
        touch(MotionEvent.ACTION_MOVE, 11, 21);
        touch(MotionEvent.ACTION_UP, 12, 22);
        // Points past the right edge or above the top are dropped. While the splash flag is set, a
        // touch is still consumed (true) but not forwarded.
        touch(MotionEvent.ACTION_DOWN, SurfaceViewStub.mWidth + 1, 5);
        touch(MotionEvent.ACTION_DOWN, 5, -1);
        App.splashG5 = true;
        assertTrue(touch(MotionEvent.ACTION_DOWN, 10, 20));
        assertEquals(Arrays.asList("down 10.0 20.0", "move 11.0 21.0", "up 12.0 22.0"), Engine.take());
    }

    @Test
    public void backGoesToTheEngine() throws Exception {
        assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(Arrays.asList("back"), Engine.take());

        // On the Nook package the back key reaches the engine only after a delay, and one second
        // is enough here.
        setPackageName("com.g5e.pilotbrs3.android.nook");
        app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Engine.take().isEmpty());
        Thread.sleep(1000);
        assertEquals(Arrays.asList("back"), Engine.take());
    }

    @Test
    public void pausesAndResumesTheEngineOncePerTransition() {
        // Pausing leaves a suspend that updateView sends. Resuming alone sends nothing until the
        // view gets window focus again, so each transition yields exactly one engine line.
        SurfaceViewStub.gamePausedNow = false;
        controller.pause();
        SurfaceViewStub.updateView();
        assertEquals(Arrays.asList("suspend"), Engine.take());

        controller.resume();
        assertTrue(Engine.take().isEmpty());
        app.mGLView.onWindowFocusChanged(true);
        SurfaceViewStub.updateView();
        assertEquals(Arrays.asList("resume"), Engine.take());

        // In video state, the pause suspends at once, and resume waits for the activity's own
        // focus change.
        SurfaceViewStub.currentWindowState = SurfaceViewStub.CurrentWindowState.Video;
        controller.pause();
        controller.resume();
        assertEquals(Arrays.asList("suspend"), Engine.take());
        app.onWindowFocusChanged(true);
        assertEquals(Arrays.asList("resume"), Engine.take());
    }

    @Test
    public void letsTheScreenSleepAfterTwoIdleMinutes() {
        // lastPress holds the time of the last touch. Moving it back 121 seconds, past the
        // two-minute limit, makes the next frame clear keep-screen-on. A fresh touch sets the flag
        // again on the following frame.
        SurfaceViewStub.PilotsRenderer renderer = app.mGLView.new PilotsRenderer();
        SurfaceViewStub.paused = false;
        renderer.onDrawFrame(null);
        idle();
        assertTrue(keepsScreenOn());

        touch(MotionEvent.ACTION_DOWN, 10, 20);
        SurfaceViewStub.lastPress -= 121000;
        renderer.onDrawFrame(null);
        idle();
        assertFalse(keepsScreenOn());

        touch(MotionEvent.ACTION_DOWN, 10, 20);
        renderer.onDrawFrame(null);
        idle();
        assertTrue(keepsScreenOn());
    }

    @Test
    public void setsTheFrameBudget() {
        SurfaceViewStub.PilotsRenderer renderer = app.mGLView.new PilotsRenderer();
        SurfaceViewStub.paused = false;
        // Two draws move the game out of its loading steps before frames are timed.
        App.onDraw();
        App.onDraw();
        // At 4 fps a frame lasts at least 250 ms, and the check uses 240 ms to allow for timer
        // rounding; at 100 fps a frame stays under that. The test ends by setting 20 fps.
        j.SurfaceViewStubSetFps(4);
        long start = System.currentTimeMillis();
        renderer.onDrawFrame(null);
        assertTrue(System.currentTimeMillis() - start >= 240);
        j.SurfaceViewStubSetFps(100);
        start = System.currentTimeMillis();
        renderer.onDrawFrame(null);
        assertTrue(System.currentTimeMillis() - start < 240);
        j.SurfaceViewStubSetFps(20);
    }

    @Test
    public void showsTheSecondSplashForThreeSeconds() throws Exception {
        // Child 1 of the layout is the splash image. Showing splash 1 sets its drawable, and after
        // three seconds plus idle the splash flag clears and the image leaves the layout.
        ImageView splash = (ImageView) app.layoutGl.getChildAt(1);
        j.SurfaceViewStubShowSplash(1);
        assertTrue(App.splashG5);
        assertEquals(ResPack.getDrawableSplash1swireless(), shadowOf(splash.getDrawable()).getCreatedFromResId());
        Thread.sleep(3300);
        idle();
        assertFalse(App.splashG5);
        assertNull(splash.getParent());
    }

    @Test
    public void followsTheAutoRotateSetting() {
        // as the manifest asks; Robolectric does not apply it
        app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // With auto-rotate on, the fixed orientation becomes its sensor variant, and turning
        // auto-rotate off returns to the fixed one.
        rotate(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.getRequestedOrientation());
        rotate(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.getRequestedOrientation());

        app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        rotate(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, app.getRequestedOrientation());
        rotate(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.getRequestedOrientation());
    }

    /**
     * Writes the setting, notifies the observers registered for its URI, then runs posted work so
     * the activity reacts before the asserts.
     */
    private void rotate(int auto) {
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, auto);
        app.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null);
        idle();
    }

    @Test
    public void aCrashGoesOnToTheSystemHandler() throws Exception {
        // The previous default handler is saved and restored afterwards. Building a new activity
        // installs its own handler, which must pass an uncaught crash on to the handler set before
        // it, recorded here in seen.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> seen = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> seen.add(e));
        try {
            Robolectric.buildActivity(App.class).setup();
            final RuntimeException crash = new RuntimeException("crash");
            Thread thread = new Thread(() -> { throw crash; });
            thread.start();
            thread.join();
            assertEquals(Collections.singletonList(crash), seen);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void exitsTheGame() {
        // Exiting sets App.exit and finishes the activity. fail is reached only if destroy returns
        // normally.
        j.AppExit();
        assertTrue(App.exit);
        assertTrue(app.isFinishing());
        try {
            controller.destroy();
            fail("onDestroy ends the process");
        } catch (NoSuchMethodError e) {
            // Android's System.runFinalizersOnExit, which Java 17 lacks: the JVM is not ended.
        }
        // Destroy sends contextStop once and clears the activity and the sound manager. Billing
        // results are no longer handled after that.
        assertEquals(Collections.singletonList("contextStop"), Engine.take());
        assertNull(App.sActivity);
        assertNull(MusicPlayer.soundManager);
        assertFalse(BillingHelper.onActivityResult(10001, 0, null));
    }
}
