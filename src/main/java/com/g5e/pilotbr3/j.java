/*
 * Static bridge between Java and native game code. Private native methods are reached through
 * public NativeCall wrappers, and public native methods let Java push purchase updates, reports
 * and video end events down to native code. The other static methods forward to Utils,
 * MusicPlayer, SQLHelper, BillingHelper, App and the video and splash helpers, named as target
 * class plus method, so UtilsLoadAsset calls Utils.loadAsset. Most forwarders swallow any
 * Exception and return a neutral default, but a few call straight through and let exceptions
 * propagate.
 */
package com.g5e.pilotbr3;

import android.util.DisplayMetrics;

public class j {
	/**
	 * These private natives can only be called from outside j through the NativeCall wrappers
	 * below.
	 */
	private native static boolean AppGetBuyStatus();
	private native static void AppOnBackPressedNative();
	private native static void AppRenderLoad();
	public native static void NativeGameCircleInited(boolean secondcall);
	
	public static void NativeCallAppOnBackPressedNative () {
		j.AppOnBackPressedNative();
	}

	public static void NativeCallAppRenderLoad () {
		j.AppRenderLoad();
	}

	public static boolean NativeCallAppGetBuyStatus () {
		return j.AppGetBuyStatus();
	}

	/**
	 * Render lifecycle and touch forwarding; each wrapper is a one-line call to the private native
	 * declared further down.
	 */
	public static void NativeCallSurfaceViewStubRenderCreate () {
		j.SurfaceViewStubRenderCreate();
	}
	
	public static void NativeCallSurfaceViewStubRenderInit (int aWidth, int aHeight) {
		j.SurfaceViewStubRenderInit(aWidth, aHeight);
	}
	
	public static void NativeCallSurfaceViewStubRenderTick (float elapsedTime) {
		j.SurfaceViewStubRenderTick(elapsedTime);
	}
	
	public static void NativeCallSurfaceViewStubRenderSuspend () {
		j.SurfaceViewStubRenderSuspend();
	}
	
	public static void NativeCallSurfaceViewStubRenderResume () {
		j.SurfaceViewStubRenderResume();
	}
	
	public static void NativeCallSurfaceViewStubSplashFinished (int aSplash) {
		j.SurfaceViewStubSplashFinished(aSplash);
	}
	
	
	public static void NativeCallSurfaceViewStubOnTouchDown (float aX, float aY) {
		j.SurfaceViewStubOnTouchDown(aX, aY);
	}
	
	public static void NativeCallSurfaceViewStubOnTouchMove (float aX, float aY) {
		j.SurfaceViewStubOnTouchMove(aX, aY);
	}
	
	public static void NativeCallSurfaceViewStubOnTouchUp (float aX, float aY) {
		j.SurfaceViewStubOnTouchUp(aX, aY);
	}
	
	
	
	
	
	private native static void SurfaceViewStubRenderCreate ();
	private native static void SurfaceViewStubRenderInit (int aWidth, int aHeight);
	
	private native static void SurfaceViewStubRenderTick (float elapsedTime);
	
	private native static void SurfaceViewStubRenderSuspend ();
	private native static void SurfaceViewStubRenderResume ();
	
	private native static void SurfaceViewStubSplashFinished (int aSplash);
	
	private native static void SurfaceViewStubOnTouchDown (float aX, float aY);
	private native static void SurfaceViewStubOnTouchMove (float aX, float aY);
	private native static void SurfaceViewStubOnTouchUp (float aX, float aY);
		
	
	/**
	 * Returns an empty string if Utils throws.
	 */
	public static String UtilsGetDefaultLocale() {
		try {
			return Utils.getDefaultLocale();
		} catch (Exception e) {
		}
		return "";
	}
	
	public static String UtilsGetDataDirectory() {
		try {
			return Utils.getDataDirectory();
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Returns null, not an empty array, when loading fails, so callers must check for null.
	 */
	public static byte[] UtilsLoadAsset(String aFileName) {
		try {
			return Utils.loadAsset(aFileName);
		} catch (Exception e) {
		}
		return null;
	}
	
	public static boolean UtilsIsFileExist(String fileName) {
		try {
			return Utils.isFileExist(fileName);
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Implemented natively; Java passes a data length down through it.
	 */
	public native static void UtilsDataLength(int length);
	
	public static String[] UtilsLoadStrings(int lang) {
		try {
			return Utils.loadStrings(lang);
		} catch (Exception e) {
		}
		// Returns an empty array rather than null when loading fails.
		return new String[0];
	}
	
	public static boolean UtilsHasConnection () {
		try {
			return Utils.hasConnection();
		} catch (Exception e) {
		}
		return false;
	}
	
	public static void UtilsTraceLog(int id, int value) {
		try {
			Utils.traceLog(id, value);
		} catch (Exception e) {
		}
	}
	
	public static void UtilsTrace(String text) {
		try {
			Utils.trace(text);
		} catch (Exception e) {
		}
	}
	/**
	 * Implemented natively; NookProvider uses it to report store launches.
	 */
	public native static void UtilsPlatformReport(String message);
	
	public static String UtilsGetImei() {
		try {
			return Utils.getImei();
		} catch (Exception e) {
		}
		return "";
	}
	
	public static void FacebookHelperFbPublishFeed(String caption, String description) {
		try {
			FacebookHelper.fbPublishFeed(caption, description);
		} catch (Exception e) {
		}
	}

	/**
	 * Does nothing with its arguments.
	 */
	public static void VideoActivityPlayVideo(int id, boolean isFullScreen) {
	}

	public static void VideoActivityPlayVideoWithCoord(int id, String video, int x, int y, int w, int h, boolean isFullScreen) {
		try {
			App.sActivity.videoView.playVideoWithCoord(id, video, x, y, w, h, isFullScreen);
		} catch (Exception e) {
		}   
	}

	public static void xpromo_loaded() {
	}
	/**
	 * Not wrapped: any exception from the activity or its video view reaches the caller.
	 */
	public static float getVideoPosition(){
		return App.sActivity.videoView.getPosition();
	}
	public static void stopVideoFrame(){
		Utils.trace("stopVideoFrame");
		// The stop is posted with runOnUiThread because Android views may only be changed on the
		// UI thread.
		App.sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VideoViewPilots.stopVideo();
			}
		});
		
	}
	
	public native static void VideoActivityOnEndVideo(int id);
	
	public static void AppExit() {
		try {
			App.exit();
		} catch (Exception e) {
		}
	}

	/**
	 * Skipped once App.exit is set, so a crash during shutdown is not forwarded to
	 * App.nativeCrashed.
	 */
	public static void AppNativeCrashed(int aSignal, int levelno) {
		try {
			if (!App.exit) {
				App.nativeCrashed(aSignal, levelno);
			}
		} catch (Exception e) {
		}

	}
	
	public static void MarketUtilsCallRateGame () {
		try {
			MarketUtils.callRateGame();
		} catch (Exception e) {
		}
	}

	public static void SurfaceViewStubSetFps (int fps) {
		try {
		SurfaceViewStub.setFps(fps);
		} catch (Exception e) {
		}
	}
	public static void SurfaceViewStubShowSplash(int splash) {
		try {
			SurfaceViewStub.showSplash(splash);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Three native purchase-update variants; the second adds an app argument and the third a
	 * request id.
	 */
	public native static void BillingHelperUpdatePurchase1(String aItemId, int aState, boolean fromAndroidMarket);
	public native static void BillingHelperUpdatePurchase2(String aItemId, int aState, int anApp, boolean fromAndroidMarket);
	public native static void BillingHelperUpdatePurchase3(String aItemId, int aState, int anReqId, boolean fromAndroidMarket);
	
	public static void BillingHelperBuyFullVersion(int type) {
		try {
			BillingHelper.buyFullVersion(type);
		} catch (Exception e) {
		}
	}
	public static void BillingHelperRestorePurchase(int type) {
		try {
			BillingHelper.restorePurchase(type);
		} catch (Exception e) {
		}
	}
	
	
	
	
	public static void MusicPlayerStartLevel(int aLevel) {
		try {
			MusicPlayer.startLevel(aLevel);
		} catch (Exception e) {
		}
	}

	public static void MusicPlayerStaticPlaySound(String aFileName) {
		try {
			MusicPlayer.staticPlaySound(aFileName);
		} catch (Exception e) {
		}
	}
	
	public static void MusicPlayerStaticPlayMusic(String aFileName, boolean aLooped) {
		try {
			MusicPlayer.staticPlayMusic(aFileName, aLooped);
		} catch (Exception e) {
		}
	}

	public static void MusicPlayerStaticSetSoundVolume(float aVolume) {
		try {
			MusicPlayer.staticSetSoundVolume(aVolume);
		} catch (Exception e) {
		}
	}
	
	public static void MusicPlayerStaticSetMusicVolume(float aVolume) {
		try {
			MusicPlayer.staticSetMusicVolume(aVolume);
		} catch (Exception e) {
		}
	}

	public static void MusicPlayerStaticStopMusicPlayer() {
		try {
			MusicPlayer.staticStopMusicPlayer();
		} catch (Exception e) {
		}
	}
	
	public static void MusicPlayerStaticStopSounds() {
		try {
			MusicPlayer.staticStopSounds();
		} catch (Exception e) {
		}
	}
	
	
	
	
	/**
	 * A failed read returns 0.
	 */
	public static int SQLHelperReadRecord(int aSlot) {
		try {
			return SQLHelper.readRecord(aSlot);
		} catch (Exception e) {
			return 0;
		}
	}
	public static void SQLHelperAddOrUpdateRecord(int aSlot, int aRec) {
		try {
			SQLHelper.addOrUpdateRecord(aSlot, aRec);
		} catch (Exception e) {
		}
	}
	
		/**
		 * Not wrapped: sends the tag Stage=Monetized, logs UnlockGame, then calls Utils.reportBuy.
		 */
		public static void UtilsReportBuy()
		{
			App.sendTag("Stage", "Monetized");
			Utils.traceLog("UnlockGame", "0", 0);
			Utils.reportBuy();
		}
		
		public static void UtilsAlreadyOwned()
		{
			Utils.alreadyOwned();
		}
		
		public static void UtilsSetNumber(int count)
		{
			// Stores the count in BillingHelper.purchaseConstStart.
			BillingHelper.purchaseConstStart = count;
		}
		
	
	/**
	 * Every tag is forwarded; a "Launched" value also sends DeviceType and SalesModel tags.
	 */
	public static void sendTag(String _name, String _value){
		App.sendTag(_name, _value);
		if("Launched".equals(_value)){
			App.sendTag("DeviceType", isTablet() ? "Tablet" : "Phone");
			// A full version is tagged as such.
			if(Utils.isFullVersion()){
				App.sendTag("SalesModel", "Full");
			} else {
				App.sendTag("SalesModel", "Freemium");
			}
		}
	}
	
	private static boolean isTablet() {
		DisplayMetrics dm = Utils.getDisplayMetrics(App.sActivity);
		// Physical size is pixels divided by dots per inch; xdpi and ydpi are floats, so the
		// result is fractional.
		float widthInches = dm.widthPixels/dm.xdpi;
		float heightInches = dm.heightPixels/dm.ydpi;
		// Example: 1280x800 pixels at 160 dpi gives 8 by 5 inches, a diagonal of about 9.43, so
		// Tablet; 480x800 at 240 dpi gives about 3.89, so Phone.
		double screenInches = Math.sqrt(widthInches*widthInches + heightInches*heightInches);
		return screenInches >= 7;
	}
	
	// GameCircle
	
	public static void showAchivments() {
		// The GameCircle calls are not wrapped, so their exceptions reach the caller.
		AmazonGameCircle.show();
	}
	
	public static void sendAchivment(int index) {
		AmazonGameCircle.send(index);
	}
	
	public static void ResumeMusic() {
		// Music resumes first, then the activity's video view.
		MusicPlayer.onResume();
		App.sActivity.videoView.doResume();
	}
	
	public static void platformOnMain(){
		// Delegates to the activity's onMain.
		App.sActivity.onMain();
	}
}
