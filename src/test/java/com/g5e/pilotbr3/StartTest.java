/*
 * Checks the state right after the activity starts: the order of the view tree, tracker and push
 * setup, the sound manager, the splash and the rotation observer. It then checks the splash
 * timeout and the two frames it takes to load the game.
 */
package com.g5e.pilotbr3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.arellomobile.android.push.PushManager;
import com.g5e.Engine;
import com.g5e.GameTest;
import com.google.analytics.tracking.android.EasyTracker;

import org.junit.Before;
import org.junit.Test;

public class StartTest extends GameTest {
    @Before
    @Override
    public void startGame() throws Exception {
        // The splash timers of games that earlier tests started run out first.
        Thread.sleep(3500);
        // idle runs whatever those timers posted before the base class builds the new game.
        idle();
        super.startGame();
    }

    @Test
    public void theGameComesUp() throws Exception {
        assertSame(app, App.sActivity);
        // Expected tree: layoutGl is the content root and holds the GL view, the splash image and
        // the hidden video view at indices 0 to 2.
        assertSame(app.layoutGl, ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0));
        assertSame(app.mGLView, app.layoutGl.getChildAt(0));
        ImageView splash = (ImageView) app.layoutGl.getChildAt(1);
        assertEquals(ResPack.getDrawableSplashG5(), shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertSame(app.videoView, app.layoutGl.getChildAt(2));
        assertEquals(View.GONE, app.videoView.getVisibility());
        assertEquals(app.getString(ResPack.getGaTrackingId()), EasyTracker.getTracker().getTrackingId());
        assertEquals("PUSHWOOSH_APP_ID", PushManager.startedAppId);
        assertNotNull(MusicPlayer.soundManager);
        assertTrue(App.splashG5);
        assertTrue(startCalls.contains("contextStart"));
        assertFalse(shadowOf(app.getContentResolver()).getContentObservers(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION)).isEmpty());

        // After three seconds plus idle the first splash ends and its flag clears.
        Thread.sleep(3300);
        idle();
        assertFalse(App.splashG5);

        // The first frame does not load the game yet; the second sets gameLoaded and sends
        // renderLoad.
        SurfaceViewStub.PilotsRenderer renderer = app.mGLView.new PilotsRenderer();
        renderer.onDrawFrame(null);
        assertFalse(App.gameLoaded);
        renderer.onDrawFrame(null);
        assertTrue(App.gameLoaded);
        assertTrue(Engine.take().contains("renderLoad"));
    }
}
