/*
 * Plays a video from the app's package resources in a positioned rectangle over the game's GL
 * view, then hands control back to it. playVideoWithCoord fits a 4:3 frame into the requested area
 * and calls playVideo, which sets up and starts App.sActivity.videoView on the UI thread.
 * Completion and errors both call the static stopVideo, which hides the video and shows mGLView
 * again; completion also notifies native code. doPause and doResume save and restore the playback
 * position through pauseVideo.
 */
package com.g5e.pilotbr3;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class VideoViewPilots extends VideoView implements MediaPlayer.OnErrorListener, 
    MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {

	/**
	 * Playback position in milliseconds saved by doPause(); -1 means there is nothing to restore.
	 */
	int pauseVideo = -1;	
	/**
	 * Read in onPrepared(); false mutes the player.
	 */
	private boolean allowSound = true;
	
	public VideoViewPilots(Context context) {
		super(context);
		this.setBackgroundResource(android.R.color.transparent);
		setOnCompletionListener(this);
		setOnErrorListener(this);
		setOnPreparedListener(this);
	}
	
	/**
	 * Returns the position in seconds, or 0 if the query throws.
	 */
	public float getPosition() {
	    float time = 0f;
	    try {
	        time = getCurrentPosition() / 1e3f;
	    } catch(Exception e) {}
	    return time;
    }
	
	public void playVideoWithCoord(int id, String file, int x, int y,
			int w, int h, boolean allowSound) {

		this.allowSound = allowSound;

		// Letterboxes to 4:3. For a 1280x720 area, w1=959 and x moves right by 160. For 800x800,
		// h1=600 and y moves down by 100.
		if (h * 1.3333f < w) {
			int w1 = (int) (h * 1.3333f);
			x += (w - w1) / 2;
			w = w1;
		} else {
			int h1 = (int) (w / 1.3333f);
			y += (h - h1) / 2;
			h = h1;
		}
		playVideo(file, x, y, w, h);
	}
	
	public void playVideo(final String name, final int x, final int y, final int w, final int h) {
		final App activity = App.sActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	activity.videoView.setKeepScreenOn(true);
            	// name is appended right after the package name, so it must supply its own leading
            	// separator.
            	String uri = "android.resource://" + App.sActivity.getPackageName() + name;
            	activity.videoView.setVideoPath(uri);
            	Utils.trace("uri=" + uri);
            	activity.videoView.setZOrderMediaOverlay(false);
            	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
            	lp.setMargins(x, y, 0, 0);
            	SurfaceHolder holder = VideoViewPilots.this.getHolder();
            	VideoViewPilots.this.setMeasuredDimension(w, h);
            	activity.videoView.setLayoutParams(lp);
            	activity.videoView.setVisibility(View.VISIBLE);
            	activity.videoView.setZOrderMediaOverlay(true);
            	activity.videoView.start();
            	activity.videoView.requestFocus();
            	// Fixes the surface to the computed size and forces a new layout pass.
            	if (holder != null) {
            		holder.setFixedSize(w, h);
            		VideoViewPilots.this.requestLayout();
            		VideoViewPilots.this.invalidate();
    			}
            }
        });
    }
	
	public static void stopVideo() {
		Utils.trace("VideoViewPilots.stopVideo()");
		App activity = App.sActivity;
		activity.videoView.setVisibility(View.GONE);
		activity.videoView.stopPlayback();
		System.gc();
		activity.mGLView.setVisibility(View.VISIBLE);
		activity.mGLView.requestFocus();
	}

	public void onCompletion(MediaPlayer mp) {
	    Utils.trace("VideoViewPilots.onCompletion");
		stopVideo();
		// Runs after the GL view is visible again and tells native code that playback ended.
		j.VideoActivityOnEndVideo(0);

	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
	    Utils.error("VideoViewPilots.onError() " + what + ", " + extra);
		stopVideo();
		// Returning false leaves the error unhandled by this listener.
		return false;
	}

	public boolean onInfo(MediaPlayer mp, int what, int extra) {
	    Utils.trace("VideoViewPilots.onInfo() " + what + ", " + extra);
		return false;
	}

	public void onPrepared(MediaPlayer m) {
		try {
			if (!allowSound) {
				// Mutes the video when the caller disallowed sound.
				m.setVolume(0, 0);
			}
		} catch (Exception e) {
		    Utils.error("VideoView.onPrepared failed", e);
		}
	}

	public void doPause() {
	    Utils.trace("Video.doPause(): " + isPlaying());
	    pauseVideo = -1;
	    // A position is saved only while playing, so doResume() will not restart a video that was
	    // already paused.
	    if (isPlaying())  
	        pauseVideo = getCurrentPosition();
	    pause();
	}

	public void doResume() {
	    Utils.trace("Video.doResume(): " + pauseVideo);
	    resume();
	    // Seeks and restarts only when doPause() saved a position.
	    if (pauseVideo >= 0) {
	        seekTo(pauseVideo);
	        start();
	    }
	}
	
}
