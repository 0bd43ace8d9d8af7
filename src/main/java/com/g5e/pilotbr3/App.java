/*
 * Main game activity: onCreate wires up analytics, a crash logger, orientation tracking, push,
 * Facebook, billing and the native libraries, then shows a splash over the GL surface. Much of the
 * state is static, so helper classes and native callbacks reach the activity through sActivity.
 * Startup runs in stages: timers clear or hide the splash, and onDraw counts its calls, running
 * the deferred load on the second and signalling startLoadObject. showAchievements and sendAchive
 * park an ActionAfterLogin while Google Play games sign-in runs, and onSignInSucceeded performs it
 * once. Back presses and pause/resume take SurfaceViewStub.LockObject around native calls.
 */
package com.g5e.pilotbr3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.arellomobile.android.push.PushManager;
import com.g5e.KDLauncherActivity;
import com.g5e.KDNativeContext;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class App extends BaseGameActivity
{
    /**
     * Bound to libmain, which onCreate loads just before calling this.
     */
    public native void            jniInit();

    private ImageView    splash;
    private static final int REQUEST_LEADERBOARD = 1001;
    /**
     * Request code used when the achievements screen is started.
     */
    private static final int REQUEST_ACHIEVEMENTS = 1002;

    public VideoViewPilots videoView;
    public RelativeLayout layoutGl;

    private KDNativeContext m_NativeContext;

    /**
     * Set in onCreate and cleared in onDestroy; the static methods here and AmazonGameCircle go
     * through it, so they fail outside that span.
     */
    public static App          sActivity = null;
    /**
     * Set by exit() so that onPause and onResume stop pausing and resuming the GL view while the
     * activity finishes.
     */
    public static boolean      exit      = false;
    public SurfaceViewStub     mGLView;
    public static boolean      splashG5 = false;
    /**
     * Always false here, so the image splash path runs and loadXpromoInBackground becomes true.
     */
    private boolean            USE_SPLASH_GL = false;
    private static boolean            loadXpromoInBackground = false;
    /**
     * Created along with the activity; the rotation ContentObserver delivers its changes through
     * it.
     */
    private   Handler                      handler                      = new Handler();

    final String PUSHWOOSH_APPLICATION_ID = "PUSHWOOSH_APP_ID";
    final String PUSHWOOSH_SENDER_ID = "PUSHWOOSH_SENDER_ID";

    final String PUSHWOOSH_APPLICATION_ID_FULL = "PUSHWOOSH_APP_ID_FULL";
    final String PUSHWOOSH_SENDER_ID_FULL = "PUSHWOOSH_SENDER_ID";

    
    /**
     * Counts onDraw calls up to 4; the deferred load runs when it reaches 2.
     */
    private int startCounter = 0;
    
    /**
     * Monitor and flag for the load handshake. onDraw sets gameLoaded and notifies under this
     * lock, so a waiter that checks the flag under the same lock cannot miss the signal.
     */
    public static final Object startLoadObject = new Object();
    public static boolean gameLoaded = false;
    
    private FacebookHelper facebookHelper;
    
    /**
     * Holds delayed back presses on Nook; onPause cancels it and sets it to null, and onKeyDown
     * makes a new one.
     */
    private Timer backTimer = new Timer();
    
    public static final boolean LOG_GA = true;

    /**
     * Achievement name waiting for sign-in; sendAchive sets it and onSignInSucceeded uses it up.
     */
    private String achiveToUnlock =null;
    
    /**
     * Action to run after sign-in; reset to None after every success or failure.
     */
    private ActionAfterLogin actionAfterLogin = ActionAfterLogin.None;
    private boolean gameCircleInited = false;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content view is set, and
        // setRequestedClients must come before super.onCreate, where BaseGameActivity reads it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedClients(BaseGameActivity.CLIENT_GAMES);

        super.onCreate(savedInstanceState);
        System.gc();

        // Published before anything below reads App.sActivity, e.g. createAndStartSplash.
        sActivity = this;
        exit = false;

        // Set up the Google Analytics tracker.
        if(LOG_GA)
        {
            EasyTracker.getInstance().setContext(this);
            Tracker defaultTracker = GoogleAnalytics.getInstance(this).getTracker(getString(ResPack.getGaTrackingId()));
            GoogleAnalytics.getInstance(this).setDefaultTracker(defaultTracker);
        }


        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable ex)
            {
                Utils.error("uncaughtException", ex);
                // Keeps the first three frames: the loop breaks after the third append (i goes 0,
                // 1, 2). The text is then cut to 349 characters when longer than 350, so a
                // 420-character trace keeps 349.
                StringBuilder sb = new StringBuilder();
                int i = 0;
                for (StackTraceElement s : ex.getStackTrace())
                {
                    sb.append(s.toString());
                    sb.append("\n");
                    if (i > 1) break;
                    ++i;
                }
                String st = sb.toString();
                if (st.length() > 350) st = st.substring(0, 349);
                Utils.traceLog("uncaughtException", ex.getMessage() + ", " + st, 0);
                // The system's handler then ends the process, as it would without this one.
                if (previousHandler != null) previousHandler.uncaughtException(thread, ex);
            }
        });
        setRotation();
        // Re-runs setRotation whenever the user toggles auto-rotate; true makes the observer also
        // watch descendant URIs.
        getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true,
                new ContentObserver(handler)
                {
                    @Override
                    public void onChange(boolean selfChange)
                    {
                        super.onChange(selfChange);
                        setRotation();
                    }
                });

        try
        {
            PackageInfo info = getPackageManager().getPackageInfo(Utils.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures)
            {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());

            }
        }
        catch (Exception e)
        {
        }


        // Push registration happens only for Google Play builds, and full builds use the FULL ids;
        // any Throwable is dropped so startup continues without push.
        if (Utils.isGooglePlay())
        {
            // Push Notifications
            try
            {
                if (Utils.isFullVersion())
                {
                    new PushManager(this, PUSHWOOSH_APPLICATION_ID_FULL, PUSHWOOSH_SENDER_ID_FULL).onStartup(this);
                }
                else
                {
                    new PushManager(this, PUSHWOOSH_APPLICATION_ID, PUSHWOOSH_SENDER_ID).onStartup(this);
                }
            }
            catch (Throwable t)
            {
            }
        }

        SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
        facebookHelper = new FacebookHelper(this, mPrefs, savedInstanceState);

        DisplayMetrics displaymetrics = Utils.getDisplayMetrics(this);
        // Screen size is kept statically on SurfaceViewStub for its own use.
        SurfaceViewStub.mHeight = displaymetrics.heightPixels;
        SurfaceViewStub.mWidth = displaymetrics.widthPixels;

        String mainName = KDLauncherActivity.class.getName();

        boolean tabletSize = false;

        this.getWindow().setFormat(PixelFormat.RGBA_8888);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // libxpromo is loaded before KDNativeContext is built and started, and libmain before
        // jniInit; calling a native method whose library is not loaded throws
        // UnsatisfiedLinkError.
        System.loadLibrary("xpromo");
        m_NativeContext = new KDNativeContext(this);
        m_NativeContext.start();

        System.loadLibrary("main");
        jniInit();

        MusicPlayer.createMusicPlayer();

        // With USE_SPLASH_GL false this is true, so the native load call is skipped here and made
        // by onDraw on its second call.
        loadXpromoInBackground = !USE_SPLASH_GL;

        if(!loadXpromoInBackground)
        {
            j.NativeCallAppRenderLoad();
        }
        

        mGLView = new SurfaceViewStub(this);
        layoutGl = new RelativeLayout(this);
        layoutGl.addView(mGLView);
        // Either path ends with layoutGl as the content view; the splash path adds the image on
        // top first.
        if(USE_SPLASH_GL) setContentView(layoutGl);
        else
        createAndStartSplash();

        // Added after the splash and kept hidden until playback needs it.
        videoView = new VideoViewPilots(this);
        layoutGl.addView(videoView);
        videoView.setVisibility(View.GONE);

        try
        {
            // A billing setup failure is swallowed, so the game still starts without a store.
            BillingHelper.createProvider();
        }
        catch (Exception ex)
        {

        }

        if (Utils.isAmazon())
        {
            AmazonGameCircle.initialize();
        }

        // Start value for SurfaceViewStub.lastPress, taken as onCreate ends.
        SurfaceViewStub.lastPress = System.currentTimeMillis();
    }

    // Switches between fixed and sensor orientation following the system auto-rotate setting.
    private void setRotation()
            {
                // Example: with auto-rotate on and LANDSCAPE requested, the request becomes
                // SENSOR_LANDSCAPE; with it off and SENSOR_PORTRAIT requested, it becomes
                // PORTRAIT. Any other requested orientation is left alone, and a missing setting
                // reads as 0, i.e. off.
                if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0)
                {
                    if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                    else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                }
                else
                {
                    if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                    {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                    {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            }

    
    public static void sendTag(String _name, Object _value)
    {
        // Tags are sent only on Google Play builds, one name and value per call, with failures
        // ignored.
        if (Utils.isGooglePlay())
        {
            try
            {
                Map<String, Object> tags = new HashMap<String, Object>();
                tags.put(_name, _value);
                PushManager.sendTags(sActivity, tags, null);
            }
            catch (Throwable t)
            {

            }
        }

    }
    
    
    public void createAndStartSplash()
    {
        splashG5 = true;
        // Reads App.sActivity and adds to layoutGl, so onCreate must have set both first.
        splash = new ImageView(App.sActivity);
        int id = ResPack.getDrawableSplashG5();
        Utils.getDisplayMetrics(sActivity);
        if(Build.VERSION.SDK_INT > 13)
        {
        }

        splash.setImageResource(id);
        splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The splash view's id is its drawable resource id.
        splash.setId(id);
        layoutGl.addView(splash, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.FILL));
        setContentView(layoutGl);

        // Index 0: after 3 s onEndTimer only clears splashG5, leaving the image up for
        // showSplash1C.
        startTimer(0);
    }
    
    public static void startTimer(final int index)
    {
        // Each call gets its own Timer, and the task cancels it after its single run so the timer
        // thread ends. The task runs on that timer thread, not on the UI thread.
        final Timer timer = new Timer();
        final TimerTask task = new TimerTask()
        {
            public void run()
            {
                timer.cancel();
                sActivity.onEndTimer(index);
            }
        };
        timer.schedule(task, 3000);
    }
    

    
    public void hideSplash()
    {
        // Must run on the UI thread; afterwards splash is null, so showSplash1C can no longer be
        // used.
        layoutGl.removeView(splash);
        splash.setImageDrawable(null);
        splash = null;
    }
    
    public void showSplash1C()
    {
        splashG5 = true;
        // Reuses the ImageView made by createAndStartSplash, so splash must not be null.
        splash.setImageResource(ResPack.getDrawableSplash1swireless());
        splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splash.setId(ResPack.getDrawableSplash1swireless());
        splash.setVisibility(View.VISIBLE);
        
        startTimer(1);             
    }
    
    
    public void onEndTimer(final int index)
    {
        if(!USE_SPLASH_GL)
        {
            // The timer callback arrives off the UI thread, so the view changes are posted to it;
            // with USE_SPLASH_GL set, nothing happens.
            App.this.runOnUiThread(
                    new Runnable()
                    {
                        public void run()
                        {
                            if(Utils.isAmazon())
                            {
                            }
                            splashG5 = false;
                            // Index 1, which comes from showSplash1C, removes the splash; index 0
                            // only clears the flag.
                            if (index == 1)
                            {
                                hideSplash();
                            }
                        }
                    });
        }
    }
    
    public static void onDraw()
    {

        // Counting stops once startCounter reaches 4 (calls 1 to 4 raise it), so the block at 2
        // runs once per activity instance.
        if (sActivity != null && sActivity.startCounter <= 3)
        {
            sActivity.startCounter++;
            if (sActivity.startCounter == 2)
            {
                if (loadXpromoInBackground) j.NativeCallAppRenderLoad();
                MusicPlayer.soundManager.init();
                // notify wakes one thread waiting on startLoadObject; gameLoaded stays true for
                // threads that check later.
                synchronized (startLoadObject)
                {
                    gameLoaded = true;
                    startLoadObject.notify();
                }

            }
        }
    }

    protected void onPause()
    {
        super.onPause();
        // Skipped once exit() has started finishing the activity.
        if (!exit)
        {
            if (mGLView != null) mGLView.onPause();
            if (Utils.isNook())
            {
                // Uses the same lock as onKeyDown, so no back press is scheduled while the timer
                // is being cancelled; cancelling drops any delayed presses not yet run.
                synchronized (SurfaceViewStub.LockObject)
                {
                    if (backTimer != null) backTimer.cancel();
                    backTimer = null;
                }
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override protected void onResume()
    {
        super.onResume();
        if (!exit)
        {
            if (mGLView != null) mGLView.onResume();
            boolean st = false;
            // Buy status is read under LockObject, the lock also held around the other native
            // calls here.
            synchronized (SurfaceViewStub.LockObject)
            {
                st = j.NativeCallAppGetBuyStatus();
            }

            // Amazon builds that are not full and not bought rebuild the billing provider and ask
            // for the user id again; in KDStore that answer restarts a purchase-updates request
            // from the beginning.
            if (Utils.isAmazon() && !Utils.isFullVersion() && !st)
            {
                BillingHelper.createProvider();
                PurchasingManager.initiateGetUserIdRequest();
            }

        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) 
    {
        super.onActivityResult(requestCode, responseCode, data);
        Utils.trace("onActivityResult Callback received : " + data);
        // Every result is passed on to billing, to Facebook and to each native context listener.
        BillingHelper.onActivityResult(requestCode, responseCode, data);
        facebookHelper.onActivityResult(requestCode, responseCode, data);
        for (KDNativeContext.OnResultListener l : m_NativeContext.onResultListeners) l.onActivityResult(requestCode, responseCode, data);
    }

    @Override protected void onDestroy()
            {
                // The native context is stopped before System.exit(0) ends the whole process, so a
                // later launch starts with fresh static state.
                super.onDestroy();
                BillingHelper.destroy();
                sActivity = null;
                mGLView = null;
                MusicPlayer.releaseMusicPlayer();
                if(m_NativeContext != null) m_NativeContext.stop();
                System.runFinalizersOnExit(true);
                System.exit(0);
            }
            
    public static void exit()
    {
        // The flag is set before finish so onPause skips the GL view; finishing then reaches
        // onDestroy, which ends the process.
        exit = true;
        Utils.traceFreeMemory();
        sActivity.finish();
    }


    public void onMain()
    {
    }

    /**
     * Left empty so the default finish never runs; back presses are routed to native code in
     * onKeyDown instead.
     */
    @Override public void onBackPressed()
    {
    }
    
    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event)
    {
        synchronized(SurfaceViewStub.LockObject)
        {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
                // On non-Nook devices the press goes to native code at once; on Nook it is delayed
                // 250 ms on backTimer. Both paths return true, so the system never acts on back.
                if (!Utils.isNook())
                {
                    j.NativeCallAppOnBackPressedNative();
                }
                else
                {
                // One Timer holds every pending press, so onPause cancels them all; a new one is
                // made after that.
                if (backTimer == null) backTimer = new Timer();
                backTimer.schedule(new TimerTask()
                {
                    public void run()
                    {
                        synchronized(SurfaceViewStub.LockObject)
                        {
                            j.NativeCallAppOnBackPressedNative();
                        }
                    }
                }, 250);
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return super.onTouchEvent(event);
    }
    
    // ---- native static ----
    
    public static void nativeCrashed(int info, int levelNo)
    {
        // Prints a Java stack trace alongside the native crash details, and info is also passed as
        // the trace code.
        Utils.error("java nativeCrashed");
        (new RuntimeException("crashed here (native trace should follow after the Java trace)")).printStackTrace();

        Utils.traceLog("nativeCrashed", "info=" + info + ", level=" + levelNo + "/" + SoundManager.currentSoundLevel, info);
    }

    @Override public void onWindowFocusChanged(final boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Focus is kept statically on SurfaceViewStub, and updateView runs right after it is
        // stored.
        SurfaceViewStub.appFocused = hasFocus;
        SurfaceViewStub.updateView();
    }

    /**
     * Stores whether the user is signed in to Google Play games.
     *
     * @param savedState
     *            true if signed in
     */
    private void saveGooglePlayState(boolean savedState) {
        SharedPreferences settings = getApplicationContext()
                .getSharedPreferences("PB_GOOGLE_PLAY",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("WAS_SIGNED_IN", savedState);
        // apply writes the change to disk in the background.
        editor.apply();
    }

    /**
     * Was a previous game successfully signed in
     *
     * @return the stored sign-in state, false if none
     */
    private boolean wasGooglePlaySignIn() {
        SharedPreferences settings = this.getSharedPreferences(
                "PB_GOOGLE_PLAY", Context.MODE_PRIVATE);
        return settings.getBoolean("WAS_SIGNED_IN", false);
    }

    @Override public void onSignInFailed()
    {
        // Dropping the pending action keeps it from firing on a later, unrelated sign-in.
        actionAfterLogin = ActionAfterLogin.None;
    j.NativeGameCircleInited(false);
    }

    @Override public void onSignInSucceeded()
    {
        // Success is stored and reported to native code before the parked action runs; the action
        // is cleared afterwards so it runs only once.
        saveGooglePlayState(true);
    j.NativeGameCircleInited(true);
        if(!gameCircleInited)
        {
            gameCircleInited = true;
        }
        if(actionAfterLogin == ActionAfterLogin.ShowLeaderboards)
        {
        }
        else if(actionAfterLogin == ActionAfterLogin.ShowAchievements)
        {
            startActivityForResult(getGamesClient().getAchievementsIntent(), REQUEST_ACHIEVEMENTS);
        }
        else if(actionAfterLogin == ActionAfterLogin.UnlockAchive)
        {
            if(achiveToUnlock != null)
            {
                // Unlocks the name parked by sendAchive and clears it.
                getGamesClient().unlockAchievement(achiveToUnlock);
                achiveToUnlock = null;
            }

        }
        actionAfterLogin = ActionAfterLogin.None;
    }


    public void showAchievements()
    {
        App.this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                {
                    // not signed in yet: sign in first, show achievements afterwards
                    if(!App.this.isSignedIn())
                    {
                        App.this.beginUserInitiatedSignIn();
                        actionAfterLogin = ActionAfterLogin.ShowAchievements;
                    }
                    else
                    {
                        startActivityForResult(getGamesClient().getAchievementsIntent(), REQUEST_ACHIEVEMENTS);
                    }
            }
            }
        });
    }
    
    /**
     * Action parked while sign-in is pending; onSignInSucceeded performs it and onSignInFailed
     * drops it.
     */
    enum ActionAfterLogin
    {
        None,
        ShowLeaderboards,
        ShowAchievements,
        UnlockAchive
    }

    public void sendAchive(final String name)
    {
        // Stored first, so that a sign-in started here, or one already under way, unlocks it on
        // success.
        achiveToUnlock = name;

        if(!isSignedIn())
        {
            // Sign-in is started on the UI thread, and the second isSignedIn check there skips it
            // if sign-in finished in the meantime.
            App.this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                            if(!App.this.isSignedIn())
                            {
                                actionAfterLogin = ActionAfterLogin.UnlockAchive;
                                App.this.beginUserInitiatedSignIn();
                            }
                        
                }
            });

        }
        else
        {
            // Already signed in: the achievement is unlocked right away on the calling thread and
            // the parked name is cleared.
            getGamesClient().unlockAchievement(name);
            achiveToUnlock = null;
        }



    }

}
