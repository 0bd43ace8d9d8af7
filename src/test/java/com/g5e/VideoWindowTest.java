/*
 * Checks KDNativeVideoWindow with Robolectric's MediaPlayer. Playback waits for both a URL and a
 * surface, and starts only when the main looper runs. Focus loss pauses playback unless the caller
 * already paused it. The end and error callbacks reach the engine for handle 9. The last test
 * traces how the window sizes itself for a 1280 by 720 video.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoWindowTest extends GameTest {
    private final List<MediaPlayer> players = new ArrayList<>();
    private KDNativeVideoWindow window;

    @Before
    public void makeWindow() throws Exception {
        // Every source reports a duration of 60000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Collects each MediaPlayer created, to show whether the window has made one yet.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        window = new KDNativeVideoWindow(nativeContext(), 9);
        Engine.take();
    }

    @Test
    public void playsAVideoFromTheAssets() {
        window.realize();
        assertNotNull(window.getParent());
        window.setURL("video/intro.mp4");
        window.play();
        // No player exists until there is a surface, even after play.
        assertTrue(players.isEmpty());
        window.surfaceCreated(window.getHolder());
        assertFalse(window.isPlaying());
        idle();
        // Playback starts only once the main looper runs its queued work.
        assertTrue(window.isPlaying());

        window.setText("Subtitle");
        assertEquals("Subtitle", window.getText());
        assertNotNull(window.m_TextView.getParent());

        window.pause();
        assertFalse(window.isPlaying());
        window.play();
        window.onWindowFocusChanged(false);
        // Losing focus pauses playback and regaining focus resumes it, because play was the last
        // request.
        assertFalse(window.isPlaying());
        window.onWindowFocusChanged(true);
        assertTrue(window.isPlaying());

        window.stop();
        assertFalse(window.isPlaying());
        // stop reports nothing at once; videoFinished is posted to the main looper.
        assertTrue(Engine.take().isEmpty());
        idle();
        assertEquals(Arrays.asList("videoFinished 9"), Engine.take());
    }

    @Test
    public void aPauseIsKeptThroughFocusChanges() {
        window.surfaceCreated(window.getHolder());
        window.setURL("video/intro.mp4");
        idle();
        assertFalse(window.isPlaying());
        window.play();
        window.pause();
        window.onWindowFocusChanged(false);
        window.onWindowFocusChanged(true);
        assertFalse(window.isPlaying());

        window.setText("");
        // Empty text reads back as null.
        assertNull(window.getText());
        Engine.take();
        window.setURL("video/none.mp4");
        // A missing asset reports videoError at once, without idle.
        assertEquals(Arrays.asList("videoError 9"), Engine.take());
    }

    @Test
    public void keepsTheNativeSizeUnderATenPercentUpscale() {
        MediaPlayer sized = new MediaPlayer() {
            @Override public int getVideoWidth() { return 1280; }
            @Override public int getVideoHeight() { return 720; }
        };
        window.onVideoSizeChanged(sized, 1280, 720);
        // The smaller ratio is 1920/1280 = 1.5, which scales the video to 1920 by 1080.
        window.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        assertEquals(1920, window.getMeasuredWidth());
        assertEquals(1080, window.getMeasuredHeight());
        // The fit here would be 1366/1280 ≈ 1.07, under ten percent, so the video keeps its native
        // 1280 by 720.
        window.measure(View.MeasureSpec.makeMeasureSpec(1366, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        assertEquals(1280, window.getMeasuredWidth());
        assertEquals(720, window.getMeasuredHeight());
        // Downscaling by 640/1280 = 0.5 gives 640 by 360.
        window.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        assertEquals(640, window.getMeasuredWidth());
        assertEquals(360, window.getMeasuredHeight());
    }
}
