/*
 * Covers the audio and video bridge: sounds loaded and played by the sound manager, music played
 * through MediaPlayer, and video placed in the layout. Before each test, every MediaPlayer created
 * is collected in players in creation order and given fake media. Two draws then start the game,
 * so the sound manager exists and has loaded the sounds kept for all levels.
 */
package com.g5e.pilotbr3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.RelativeLayout;

import com.g5e.Engine;
import com.g5e.GameTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class SoundMusicVideoTest extends GameTest {
    /**
     * Players in creation order; playsMusic reads index 0 for the first track and index 1 for the
     * second.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void loadGame() {
        // Every media source reports a length of 60000 ms with no preparation delay, so players
        // can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        App.onDraw();
        App.onDraw();
    }

    /**
     * Asset path of a loaded sound. It throws if that name was never loaded.
     */
    private String loaded(String name) {
        return MusicPlayer.soundManager.mSounds.get(name).fullName;
    }

    @Test
    public void playsASound() {
        // Playing loads the sound from sounds/ with an .ogg extension and adds stream 1 to the
        // active streams; stopping empties them.
        j.MusicPlayerStaticPlaySound("click");
        assertEquals("sounds/click.ogg", loaded("click"));
        assertTrue(MusicPlayer.soundManager.mStreams.contains(1));

        j.MusicPlayerStaticSetSoundVolume(0.5f);
        assertEquals(0.5f, MusicPlayer.soundManager.mSoundVolume, 0);
        j.MusicPlayerStaticStopSounds();
        assertTrue(MusicPlayer.soundManager.mStreams.isEmpty());
    }

    @Test
    public void choosesTheSoundFile() {
        // bell16 resolves to a .wav file, and voiced sounds come from a say_ folder. With locale
        // en they use say_en; with fr they use say_ru here. A name that already has a path is used
        // as it stands.
        assertEquals("sounds/bell16.wav", loaded("bell16"));
        SoundManager.currentLocale = "en";
        j.MusicPlayerStaticPlaySound("hello");
        assertEquals("sounds/say_en/hello.ogg", loaded("hello"));
        SoundManager.currentLocale = "fr";
        j.MusicPlayerStaticPlaySound("bye");
        assertEquals("sounds/say_ru/bye.ogg", loaded("bye"));
        j.MusicPlayerStaticPlaySound("music/menu.ogg");
        assertEquals("music/menu.ogg", loaded("music/menu.ogg"));
    }

    @Test
    public void aNewLevelUnloadsAllButTheAllTimeSounds() {
        // Starting the level that is already current keeps loaded sounds. A new level unloads them
        // except the all-time ones, such as click, and stores the new level number.
        SoundManager.currentSoundLevel = 1;
        j.MusicPlayerStaticPlaySound("bye");
        j.MusicPlayerStartLevel(1);
        assertTrue(MusicPlayer.soundManager.mSounds.containsKey("bye"));
        j.MusicPlayerStartLevel(2);
        assertFalse(MusicPlayer.soundManager.mSounds.containsKey("bye"));
        assertTrue(MusicPlayer.soundManager.mSounds.containsKey("click"));
        assertEquals(2, SoundManager.currentSoundLevel);
    }

    @Test
    public void playsMusic() {
        // A volume set before playing applies to the new player, and looping follows the flag
        // passed.
        j.MusicPlayerStaticSetMusicVolume(0.25f);
        j.MusicPlayerStaticPlayMusic("music/theme.ogg", true);
        MediaPlayer theme = players.get(0);
        assertTrue(theme.isPlaying());
        assertTrue(theme.isLooping());
        assertEquals(0.25f, shadowOf(theme).getLeftVolume(), 0);

        // Playing another track releases the old player (state END) and creates a new one. Later
        // volume changes reach the player now in use.
        j.MusicPlayerStaticPlayMusic("music/menu.ogg", false);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(theme).getState());
        MediaPlayer menu = players.get(1);
        assertFalse(menu.isLooping());
        assertTrue("menu playing", menu.isPlaying());
        j.MusicPlayerStaticSetMusicVolume(0.75f);
        assertEquals(0.75f, shadowOf(menu).getLeftVolume(), 0);

        // Pausing the activity pauses the music; here it plays again after resume and ResumeMusic.
        controller.pause();
        assertFalse(menu.isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(menu).getState());
        controller.resume();
        j.ResumeMusic();
        assertTrue(menu.isPlaying());

        j.MusicPlayerStaticStopMusicPlayer();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(menu).getState());
    }

    @Test
    public void playsAVideo() {
        // For a 1280 by 720 frame, the video gets width 959 and left margin 160, which centres it
        // horizontally.
        j.VideoActivityPlayVideoWithCoord(1, "/raw/intro", 0, 0, 1280, 720, true);
        VideoViewPilots video = app.videoView;
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals("android.resource://com.g5e.pilotbrs3.android/raw/intro", shadowOf(video).getVideoPath());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) video.getLayoutParams();
        assertEquals(959, lp.width);
        assertEquals(160, lp.leftMargin);
        assertEquals(0f, j.getVideoPosition(), 0);

        // Completion hides the view and reports endVideo 0 to the engine.
        video.onCompletion(null);
        assertEquals(View.GONE, video.getVisibility());
        assertTrue(Engine.take().contains("endVideo 0"));

        // For an 800 by 800 frame, height 600 with top margin 100 centres it vertically. Stopping
        // then hides the video on idle and shows the GL view again.
        j.VideoActivityPlayVideoWithCoord(1, "/raw/intro", 0, 0, 800, 800, false);
        lp = (RelativeLayout.LayoutParams) video.getLayoutParams();
        assertEquals(600, lp.height);
        assertEquals(100, lp.topMargin);
        j.stopVideoFrame();
        idle();
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(View.VISIBLE, app.mGLView.getVisibility());
    }
}
