/*
 * Shows a full-screen video over the activity and reports playback end, errors, keys and touches
 * to native code through a stored handle. mCurrentState tracks the MediaPlayer's state, and
 * mTargetState records what the caller asked for, so a play requested during preparation happens
 * in onPrepared. A player exists only while the surface does: surfaceCreated opens the current
 * URL, surfaceDestroyed releases the player, and setURL opens the video right away only if a
 * surface is present. An optional caption TextView sits at the bottom once the view is realized.
 * onMeasure sizes the view to the video's aspect ratio.
 */
package com.g5e;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

@SuppressLint("ViewConstructor")
public class KDNativeVideoWindow extends SurfaceView
    implements SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	protected KDNativeContext 	m_NativeContext;
	protected long            	m_NativeHandle;
	/**
	 * Starts as an empty string rather than null, so setURL can call equals on it.
	 */
	protected String          	m_URL                       = new String();
	/**
	 * Set when window focus is lost and read when focus returns.
	 */
	protected boolean         	m_WasPlayingWhenFocusLost;
	protected TextView 			m_TextView;

	private static final int STATE_ERROR                = -1;
	private static final int STATE_IDLE                = 0;
	private static final int STATE_PREPARING        = 1;
	private static final int STATE_PREPARED            = 2;
	private static final int STATE_PLAYING            = 3;
	private static final int STATE_PAUSED            = 4;
	private static final int STATE_PLAYBACK_COMPLETED  = 5;

	/**
	 * mCurrentState is what the player is actually in; mTargetState is what to move to once the
	 * player allows it.
	 */
	private int         mCurrentState     = STATE_IDLE;
	private int         mTargetState      = STATE_IDLE;

	private MediaPlayer mMediaPlayer;
	private SurfaceHolder mSurfaceHolder;

	private int mVideoWidth;
	private int mVideoHeight;

	public KDNativeVideoWindow(KDNativeContext _context, long _nativeHandle)
	{
		super(_context.getActivity());
		setFocusableInTouchMode(true);
		// Places this video surface above other SurfaceViews in the same window.
		setZOrderMediaOverlay(true);

		m_NativeContext = _context;
		m_NativeHandle = _nativeHandle;

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// Older Android versions need push buffers for MediaPlayer output; newer ones ignore this
		// setting.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mCurrentState = STATE_IDLE;
		mTargetState  = STATE_IDLE;
	}

	// Window impl
	public void realize()
	{
		// Only one realize is allowed; calling it again while attached throws Error.
		if (getParent() != null)
			throw new Error("Window already realized");

		Activity activity = (Activity) getContext();
		activity.addContentView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		// A caption set before realize is attached here, after the video view, so it is stacked on
		// top of it.
		realizeText();
		requestFocus();
	}

	private void realizeText()
	{
		// Without a parent, the caption is only kept; realize attaches it later.
		if (getParent() != null && m_TextView != null)
		{
			Activity activity = (Activity) getContext();
			activity.addContentView(m_TextView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		}
	}

	public void destroy()
	{
		// The handle is zeroed first so the completion, error and stop callbacks no longer reach
		// native code during or after teardown.
		m_NativeHandle = 0;
		if (getParent() != null)
		{
			if (m_TextView != null)
				((ViewGroup)m_TextView.getParent()).removeView(m_TextView);
			((ViewGroup)getParent()).removeView(this);
		}

		release(true);
	}

	// Actions
	public String getURL()
	{
		return m_URL;
	}

	public void setURL(String _url)
	{
		if (!m_URL.equals(_url))
		{
			m_URL = _url;
			// With no surface yet, openVideo returns at once and surfaceCreated opens this URL
			// later.
			openVideo();
	        requestLayout();
	        invalidate();
		}
	}

	public String getText()
	{
		return m_TextView == null ? null : m_TextView.getText().toString();
	}

	public void setText(String _text)
	{
		if (m_TextView == null)
		{
			// With no caption view yet, empty text creates none.
			if (_text.isEmpty())
				return;
			m_TextView = new TextView(getContext());
			m_TextView.setGravity(Gravity.CENTER);
            m_TextView.setTextColor(0xffffffff);
            m_TextView.setTypeface(null, Typeface.BOLD);
            // The size is in scaled pixels: 32 on tablets, 18 otherwise.
            m_TextView.setTextSize(KDUtils.isTabletDisplay(getContext())? 32 : 18);
            m_TextView.setShadowLayer(2, 0, 0, 0xff000000);
			this.realizeText();
		}
		m_TextView.setText(_text);
	}

	public int getPlaybackTime()
	{
		// Returns 0 while idle, preparing or in error.
		return isInPlaybackState()? mMediaPlayer.getCurrentPosition() : 0;
	}

	public void play()
	{
		if (isInPlaybackState())
		{
			mMediaPlayer.start();
			mCurrentState = STATE_PLAYING;
		}

		// The target is recorded even when the player is not ready, so onPrepared or
		// surfaceChanged starts playback later.
		mTargetState = STATE_PLAYING;
	}

	public void stop()
	{
		// The player is released and the target cleared. The finish report is posted to the main
		// handler and checks the handle when it runs, so a destroy in between suppresses it.
		release(true);

		KDNativeContext.dispatchMainHandler.post(new Runnable()
		{
			public void run()
			{
				if (0 != m_NativeHandle)
					kdHandlePlaybackFinished(m_NativeHandle);
			}
		});
	}

	public void pause()
	{
		if (isInPlaybackState())
		{
			if (mMediaPlayer.isPlaying())
			{
				mMediaPlayer.pause();
				mCurrentState = STATE_PAUSED;
			}
		}

		// The paused target keeps onPrepared from starting playback.
		mTargetState = STATE_PAUSED;
	}

	public boolean isPlaying()
	{
		return isInPlaybackState() && mMediaPlayer.isPlaying();
	}

	// Private
    private void openVideo()
    {
        if (mSurfaceHolder == null)
            return;

        release(false);
        try
        {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            if (m_URL.indexOf(":") >= 0)
                mMediaPlayer.setDataSource(getContext(), Uri.parse(m_URL));
            else
            {
                AssetFileDescriptor assetFd = m_NativeContext.openAssetFd(m_URL);
                try
                {
                    mMediaPlayer.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());
                }
                finally
                {
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                    assetFd.close();
                }
            }

            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            // Returns at once; onPrepared or onError follows later.
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
        }
        catch (Throwable t)
        {
            Log.w("KDVideoWindow", "Unable to open '" + m_URL + "', " + t.toString());
            // Every open failure, including a missing asset, goes through onError, so native code
            // hears of it the same way as a playback error.
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void release(boolean cleartargetstate)
    {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            // openVideo passes false, which keeps a play request made before the player was
            // reopened.
            if (cleartargetstate)
            	mTargetState = STATE_IDLE;
        }
    }

    private boolean isInPlaybackState()
    {
        // Only the prepared, playing, paused and completed states allow start, pause and position
        // queries on the player.
        return (mMediaPlayer != null &&
                mCurrentState != STATE_ERROR &&
                mCurrentState != STATE_IDLE &&
                mCurrentState != STATE_PREPARING);
    }

    // Notifications
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		mVideoWidth = mp.getVideoWidth();
		mVideoHeight = mp.getVideoHeight();
		// Zero sizes, reported while the size is unknown or when there is no video track, are
		// ignored.
		if (mVideoWidth != 0 && mVideoHeight != 0)
		{
			// The surface buffer is set to the video's size, and the new layout pass sizes the
			// view again in onMeasure.
			getHolder().setFixedSize(mVideoWidth, mVideoHeight);
			requestLayout();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
        mCurrentState = STATE_PREPARED;
        if (mTargetState == STATE_PLAYING)
        	play();
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
        mCurrentState = STATE_PLAYBACK_COMPLETED;
        mTargetState = STATE_PLAYBACK_COMPLETED;
    	if (0 != m_NativeHandle)
            kdHandlePlaybackFinished(m_NativeHandle);
	}

	@Override
	public boolean onError(MediaPlayer mp, int framework_err, int impl_err)
	{
        mCurrentState = STATE_ERROR;
        mTargetState = STATE_ERROR;
    	if (0 != m_NativeHandle)
            kdHandleError(m_NativeHandle);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
        // Playback resumes only if play was requested and the surface already has the video's
        // fixed size.
        final boolean isValidState =  (mTargetState == STATE_PLAYING);
        final boolean hasValidSize = (mVideoWidth == w && mVideoHeight == h);
        if (mMediaPlayer != null && isValidState && hasValidSize)
        	play();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		mSurfaceHolder = holder;
        openVideo();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
        mSurfaceHolder = null;
        // The target is cleared too, so a recreated surface reopens the video but does not play it
        // until play is called again.
        release(true);
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	// Under MATCH_PARENT, the measure specs give the parent's size; the video size is used
    	// only for an unspecified spec.
    	int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
    	int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        // Scales by the smaller ratio to keep the aspect ratio. A 1280×720 video in an 800×600
        // area gives kX 0.625 and kY 0.83, so the result is 800×450. A 960×540 video in a
        // 1000×1000 area gives kD ≈ 1.04, which is under 1.1, so it stays 960×540.
        if (mVideoWidth > 0 && mVideoHeight > 0)
        {
        	// scale proportionally to fit in view
        	float kD, kX = width / (float)mVideoWidth, kY = height / (float)mVideoHeight;
        	// keep the native size if it would only be scaled up by less than 10%
        	if ((kD = Math.min(kX, kY)) > 1 && kD < 1.1f)
        		kD = 1.0f;
        	// new size
        	width = (int)(mVideoWidth * kD);
        	height = (int)(mVideoHeight * kD);
        }

        // Until the video size is known, the view keeps the default size.
        setMeasuredDimension(width, height);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        if (!hasWindowFocus)
        {
        	// The assignment records whether the video was playing, so regaining focus resumes
        	// only a video that the loss of focus paused.
        	if ((m_WasPlayingWhenFocusLost = isPlaying()))
        		pause();
        }
        else if (m_WasPlayingWhenFocusLost)
        	play();

        super.onWindowFocusChanged(hasWindowFocus);
    }

    // input
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// The return value from the native window handler tells Android whether the key was
    	// consumed.
    	return KDNativeWindow.kdHandleKeyEventNative(m_NativeHandle, event.getAction(), event.getKeyCode());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only the first pointer's id and coordinates are sent; the raw action can still carry
        // pointer-index bits for multi-touch events.
        return KDNativeWindow.kdHandlePointerEventNative(m_NativeHandle, event.getPointerId(0), event.getAction(), event.getX(0), event.getY(0));
    }

    /**
     * Implemented natively and called only while the handle is nonzero.
     */
    native static void kdHandlePlaybackFinished(long handle);
    native static void kdHandleError(long handle);
}
