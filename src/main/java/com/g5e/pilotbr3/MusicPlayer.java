/*
 * Keeps at most one music MediaPlayer, built from a data file's descriptor, and forwards
 * sound-effect calls to a SoundManager. createMusicPlayer makes that SoundManager and must run
 * before any forwarder. The music methods are synchronized on the class, so play, stop, volume and
 * the pause and resume hooks never interleave. onPause pauses only music that is actually playing
 * and records that in mMusicPaused, and onResume restarts just that. releaseMusicPlayer frees both
 * the music player and the sound pool.
 */
package com.g5e.pilotbr3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

/**
 * Plays one music track at a time through a MediaPlayer and hands sound effects to the
 * SoundManager. The engine calls it through j, from its own thread.
 */
public class MusicPlayer {
    public static SoundManager soundManager;

    private static MediaPlayer mMusicPlayer;
    /**
     * Kept apart from the player, so each new track starts at the last volume set.
     */
    private static float mMusicVolume = 1.0F;
    /**
     * True while music that was playing is paused by onPause, so onResume restarts only that.
     */
    private static boolean mMusicPaused;

    public static void createMusicPlayer() {
        soundManager = new SoundManager();
    }

    public static void startLevel(int aLevel) {
        soundManager.startLevel(aLevel);
    }

    public static void staticPlaySound(String aFileName) {
        soundManager.playSound(aFileName);
    }

    public static void staticSetSoundVolume(float aVolume) {
        soundManager.setSoundVolume(aVolume);
    }

    public static void staticStopSounds() {
        soundManager.stopSounds();
    }

    /**
     * Replaces any music playing with the data file aFileName, at the music volume.
     */
    public static synchronized void staticPlayMusic(String aFileName, boolean aLooped) {
        // Stopping first also clears mMusicPaused, so a track replaced while paused is not touched
        // by onResume.
        staticStopMusicPlayer();
        AssetFileDescriptor descriptor = ExpansionHelper.getAssetFileDescriptor(aFileName);
        if (descriptor == null) {
            Utils.error("descriptor is null for: " + aFileName);
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            player.setLooping(aLooped);
            player.setVolume(mMusicVolume, mMusicVolume);
            player.prepare();
            player.start();
            // Stored only after start succeeds, so a failed track leaves no player, and the catch
            // releases the half-built one.
            mMusicPlayer = player;
        } catch (Exception e) {
            Utils.error("Failed playMusic: " + aFileName, e);
            player.release();
        }
    }

    public static synchronized void staticSetMusicVolume(float aVolume) {
        mMusicVolume = aVolume;
        if (mMusicPlayer != null)
            mMusicPlayer.setVolume(aVolume, aVolume);
    }

    public static synchronized void staticStopMusicPlayer() {
        // Cleared even when there is no player, so onResume after a stop starts nothing.
        mMusicPaused = false;
        if (mMusicPlayer != null) {
            mMusicPlayer.stop();
            mMusicPlayer.release();
            mMusicPlayer = null;
        }
    }

    public static synchronized void onPause() {
        // The isPlaying check keeps music that was stopped or never started silent after onResume.
        if (mMusicPlayer != null && mMusicPlayer.isPlaying()) {
            mMusicPlayer.pause();
            mMusicPaused = true;
        }
        if (soundManager != null)
            soundManager.pauseSounds();
    }

    public static synchronized void onResume() {
        if (mMusicPaused && mMusicPlayer != null)
            mMusicPlayer.start();
        mMusicPaused = false;
        if (soundManager != null)
            soundManager.resumeSounds();
    }

    public static synchronized void releaseMusicPlayer() {
        staticStopMusicPlayer();
        if (soundManager != null) {
            soundManager.mSoundPool.release();
            soundManager = null;
        }
    }
}
