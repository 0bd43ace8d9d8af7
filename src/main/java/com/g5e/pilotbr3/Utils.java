/*
 * Static helpers for the rest of the app. They load splash images, APK assets and files read
 * through ExpansionHelper. They work out the store variant and locale from the package name and
 * device, build the localized string table, and cache the app's version and display metrics. They
 * also send analytics events through EasyTracker, check the signing certificate and the packaged
 * native library, and forward purchase results to native code while holding
 * SurfaceViewStub.LockObject. Most methods read App.sActivity, so it must be set before they run.
 * isNook() reports false until getPackageName() has run once, because only that method sets the
 * flag.
 */
package com.g5e.pilotbr3;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class Utils{

    public static String TAG = "pilots";
    /**
     * Set only inside getPackageName() on its first call.
     */
    private static boolean isNook = false;

    /**
     * Set by loadStrings(): true when a strings file for the chosen language was found, false when
     * it fell back to English.
     */
    public static boolean SupportString = false;

    private static final int LANG_EN = 0;
    private static final int LANG_FR = 1;
    private static final int LANG_IT = 2;
    private static final int LANG_RU = 3;
    private static final int LANG_DE = 4;
    private static final int LANG_ES = 5;
    private static final int LANG_JA = 6;
    private static final int LANG_KO = 7;
    private static final int LANG_PT_PT = 8;    // Portuguese in Portugal
    private static final int LANG_PT = 9;
    private static final int LANG_ZH = 10;

    public static String TapTheScreen = "";

    /**
     * Reads through ExpansionHelper rather than the APK AssetManager used by loadFromAsset().
     */
    public static byte[] loadAsset(String aFileName) {
        return ExpansionHelper.loadFile(aFileName);
    }

    /**
     * aResourceId is used only in the error message; the bitmap always comes from
     * ResPack.getDrawableSplash1swireless(). On any exception the method returns null.
     */
    public static int[] loadSplash(int aResourceId) {
        int[] texture = null;
        try {
            Bitmap out = BitmapFactory.decodeStream(App.sActivity.getResources().openRawResource(ResPack.getDrawableSplash1swireless()));
            int imageHeight = out.getHeight();
            int imageWidth = out.getWidth();
            int[] pixels32 = new int[imageWidth * imageHeight];
            // Copies the region that starts at (1,1) with stride imageWidth, so the image is
            // shifted up and left by one pixel and the array's last column and last row stay 0.
            // For example, a 4x3 image fills a 3x2 block.
            out.getPixels(pixels32, 0, imageWidth, 1, 1, imageWidth - 1, imageHeight - 1);
            texture = pixels32;
        } catch (Exception e) {
            error("Failed loadSplash: " + aResourceId, e);
        }
        return texture;
    }
/**
 * Sizes the buffer from available() and fills it with a single read(). It returns null on any
 * failure, and loadStrings() relies on that null to detect a missing language file.
 */
public static byte[] loadFromAsset(String aFileName) {
        byte[] buff = null;
        try {
            AssetManager assman = App.sActivity.getAssets();
            InputStream is = assman.open(aFileName);
            int length = is.available();
            buff = new byte[length];
            is.read(buff);
            is.close();
        } catch (Exception e) {
            error("Failed load asset: '" + aFileName + "' ", e);
        }
        return buff;
    }

    public static Bitmap createBitmap(final byte[] data) { 
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static boolean isFileExist(String aFileName) {
        boolean isExist = ExpansionHelper.containFile(aFileName);
        if (!isExist) {
            error("File not exist: " + aFileName);
        }
        return isExist;
    }

    public static String getDataDirectory() {
        // The trailing slash lets callers append a file name directly.
        return App.sActivity.getFilesDir().getAbsolutePath() + "/";
    }

    public static String getCacheDirectory() {
        return App.sActivity.getCacheDir().getAbsolutePath() + "/";
    }
    
    /**
     * The bodies of trace, both error overloads and info are empty, so these calls have no effect.
     */
    public static void trace(String message) {
    }
    
    public static void error(String message) {
    }
    
    public static void error(String message, Throwable t) {
    }
    
    public static void info(String message) {
    }
    
    /**
     * Caches the package name after the first lookup. That first lookup is also the only place
     * isNook is computed.
     */
    private static String packageNameStatic = null;
    public static String getPackageName() {
        
        if (packageNameStatic != null) 
            return packageNameStatic;
        
        packageNameStatic = App.sActivity.getPackageName();
        isNook = (packageNameStatic.endsWith("nook") || packageNameStatic.endsWith("nook.full"));
        return packageNameStatic;
    }
    

public static boolean isNook() {
        return isNook;
    }
    
    public static boolean isAmazon() {
        String name = getPackageName();
        return name.endsWith(".amzn") || name.endsWith(".amzn.full");
    }
    
    public static boolean isFullVersion() {
        return getPackageName().endsWith(".full");
    }
    
    public static boolean isGooglePlay(){
        String name = getPackageName();
        return name.endsWith("pilotbrs3.android") || name.endsWith("pilotbrs3.android.full");
    }
    
    /**
     * The result is "en" on Nook. It is "pt-BR" for Portuguese with the ISO3 country BRA.
     * Otherwise it is the first two letters of the language, with "jp" mapped to "ja"; for
     * example, a three-letter "fil" becomes "fi".
     */
    public static String getDefaultLocale() {
        String result = isNook() ? "en" : Locale.getDefault().getLanguage().toLowerCase();
        if ("pt".equals(result) && "bra".equals(Locale.getDefault().getISO3Country().toLowerCase()))
        	result = "pt-BR";
        else {
	        if (result.length() >= 2)
	            result = result.substring(0, 2);	        
	        if ("jp".equals(result))
	            result = "ja";
        }
        return result;
    }

    private static String convertCurrentLanguage(int langId) {
        String language;
        switch (langId) {
            case LANG_EN: language = "en"; break;
            case LANG_FR: language = "fr"; break;
            case LANG_IT: language = "it"; break;
            case LANG_RU: language = "ru"; break;
            case LANG_DE: language = "de"; break;
            case LANG_ES: language = "es"; break;
            case LANG_JA: language = "ja"; break;
            case LANG_KO: language = "ko"; break;
            case LANG_PT: language = "pt"; break;
            case LANG_PT_PT: language = "pt-PT"; break;
            case LANG_ZH: language = "zh"; break;
            // Any id outside 0..10 falls back to the device locale, which is the only path that
            // can yield "pt-BR".
            default: language = getDefaultLocale();
        }
        return language;
    }

    public static String[] loadStrings(int langId) {
        String language = convertCurrentLanguage(langId);
        // Publishes the chosen language code to SoundManager before any file is read.
        SoundManager.currentLocale = language;
        
        String[] strings = null;
        // Loads txt/strings_<lang>.txt and, if that is missing, txt/strings_en.txt.
        byte[] buff = loadFromAsset("txt/strings_" + language + ".txt");
        SupportString = true;
        if (buff == null) {
        	SupportString  = false;
        	buff = loadFromAsset("txt/strings_en.txt");
        }        
        if (buff != null) {
            // Entries are separated by CRLF, and each literal backslash-n is turned into a real
            // newline.
            strings = new String(buff).split("\r\n");
            for (int i = 0; i < strings.length; i++)
                strings[i] = strings[i].replace("\\n", "\n");
            strings[Strings.STR_CREDITS] = strings[Strings.STR_CREDITS].replace("iPhone/iPad Adaptation", "Android Adaptation").replace("iOS", "Android");
            if(isGooglePlay()) {
            	// Google Play builds strip the square brackets from this entry.
            	strings[Strings.STR_ALREADY_PAYD] = strings[Strings.STR_ALREADY_PAYD].replace("[", "");
            	strings[Strings.STR_ALREADY_PAYD] = strings[Strings.STR_ALREADY_PAYD].replace("]", "");
            }
        }
        if (strings != null) {
	        buff = loadFromAsset("txt/strings2_" + language + ".txt");
            if (buff == null) {
            	buff = loadFromAsset("txt/strings2_en.txt");
            }
	        String[] strings2 = new String(buff).split("\r\n");
	        // Appends the second file after the first, dropping its last element and trimming the
	        // rest. With 300 and 12 entries the result holds 311.
	        String[] res = new String[strings.length + strings2.length - 1];
	        for(int i = 0; i < strings.length; i++) 
	            res[i] = strings[i];
	        for(int i = 0; i < strings2.length - 1; i++) 
	            res[strings.length + i] = strings2[i].trim();
	        strings = res;
	        // Amazon builds copy entry 304 into 299 and wrap 295 in brackets; both indexes refer
	        // to the combined table.
	        if(Utils.isAmazon()) { 
	        	strings[299] = strings[304];
	        	strings[295] = "[" + strings[295] + "]";
	   
            }	        
        }

        return strings;
    }
    
    /**
     * -1 means the version code has not been loaded yet.
     */
    private static int versionCodeCache = -1;
    public static String versionNameCache = "?";
    /**
     * Fills both version caches; getAppVersionCode() can also fill the code lazily.
     */
    public static void traceAppInfo(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCodeCache = pInfo.versionCode;
            versionNameCache = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            error("Failed traceAppInfo", e);
        }
    }

    public static int getAppVersionCode() {
        if (versionCodeCache >= 0)
            return versionCodeCache;
        
        try {
            PackageInfo pInfo = App.sActivity.getPackageManager().getPackageInfo(App.sActivity.getPackageName(), 0);
            versionCodeCache = pInfo.versionCode;
            return versionCodeCache;
        } catch (PackageManager.NameNotFoundException e) {
            error("Failed getAppVersionCode", e);
        }
        // The failure path leaves the cache at -1, so a later call tries the lookup again.
        return -1;
    }
    
    public static boolean hasConnection() {
        ConnectivityManager cm = (ConnectivityManager) App.sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        // Any active network counts; its connected state is not checked.
        return nInfo != null;
    }
    
    public static boolean isKindleFireHD() {
        if ("KFTT".equals(Build.MODEL))
            return true;
        return false;
    }
    
    public static void traceFreeMemory() {
    }
    
    private static DisplayMetrics m_DisplayMetrics = null;
    /**
     * Computed once and cached, so later calls ignore their context. Width is forced to the longer
     * side. For example, 800x1280 becomes 1280x800, and on API 11 or 12 the height then drops by
     * 48 to 752. The model "Kindle Fire" loses 20 instead.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        if (m_DisplayMetrics == null) {
            m_DisplayMetrics = new DisplayMetrics();
            Display w = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            w.getMetrics(m_DisplayMetrics);
            int w0 = m_DisplayMetrics.widthPixels;
            int h0 = m_DisplayMetrics.heightPixels;
            m_DisplayMetrics.widthPixels = Math.max(w0, h0);
            m_DisplayMetrics.heightPixels = Math.min(w0, h0);
            if (Build.VERSION.SDK_INT == 11 || Build.VERSION.SDK_INT == 12)
                m_DisplayMetrics.heightPixels -= 48;
            else if (Build.MODEL.equals("Kindle Fire"))
                m_DisplayMetrics.heightPixels -= 20;
        }
        return m_DisplayMetrics;
    }
    
    public static Bitmap createSplashBitmap(int resourceId) {
        return BitmapFactory.decodeStream(App.sActivity.getResources().openRawResource(resourceId));
    }
    
    /**
     * id selects the analytics action/event pair. Any value outside 1..10 sends the literal
     * "action"/"event". level is used only by codes 5, 6 and 8.
     */
    public static void traceLog(int id, int level){
    	String event = "event";
    	String action = "action";
    	if(id == 1){
    		action = "upsell";
			event = "in";
		}
    	else if(id == 2){
    		action = "upsell";
			event = "purchase";
		}
    	else if(id == 3){
    		action = "upsell";
			event = "restore";
		}
    	else if(id == 4){
    		action = "upsell";
			event = "later";
		}
    	else if(id == 5){
    		action = "game_start";
			event = "level " + level;
		}
    	else if(id == 6){
    		action = "level_end";
			event = "level " + level;
		}
    	else if(id == 7){
    		action = "game";
			event = "rate_no";
		}
    	else if(id == 8){
    		action = "solution";
			event = "level " + level;
		}
    	else if(id == 9){
    		action = "sert_failed";
			// Codes 9 and 10 report the device model and OS release; code 10 also appends
			// getImei().
			event = Build.MODEL + " " +
						Build.VERSION.RELEASE;
		}
    	else if(id == 10){
    		action = "settings_failed";
			event = Build.MODEL + " " +
					Build.VERSION.RELEASE + " " +
					getImei();
		}
    	// The package name is the event category and the value is always 0. Unlike the String
    	// overload, exceptions here propagate.
    	EasyTracker.getTracker().sendEvent(getPackageName(), action, event, 0l);
    }
    
    public static void rateComplete(String event) {
    	// Sends the event to native code as a sys('...') command string, then logs it under the
    	// "rate" action.
    	j.UtilsPlatformReport("sys('" + event + "')\n");
    	traceLog("rate", event, 0);
    }
    
    public static void traceLog(String action, String event, int level){
    	try{
    		// Any exception is swallowed, so an analytics failure never reaches the caller.
    		EasyTracker.getTracker().sendEvent(getPackageName(), action, event, 0l);
    	}catch(Exception e){}
    }
    
    // Checks the signing certificate and the native library, reporting any mismatch.
    public static void setrtInfo() {
    			
		try {
			PackageManager pm = App.sActivity.getPackageManager();
			String packName = getPackageName();
			final int flags = PackageManager.GET_SIGNATURES;
			PackageInfo packageInfo = null;
			
			try {
				// If the lookup fails, packageInfo stays null and the next line throws. The outer
				// catch then reports "failed0".
				packageInfo = pm.getPackageInfo(packName, flags);
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
			
			Signature[] signatures = packageInfo.signatures;
			// Only the first signature's certificate is examined.
			byte[] cert = signatures[0].toByteArray();
			InputStream input = new ByteArrayInputStream(cert);
			CertificateFactory cf = null;
			
			try {
				cf = CertificateFactory.getInstance("X509");
			} catch (CertificateException e) {
				e.printStackTrace();
			}
			
			X509Certificate c = null;
			
			try {
				c = (X509Certificate) cf.generateCertificate(input);
			} catch (CertificateException e) {
				e.printStackTrace();
			}
			BigInteger serial = BigInteger.valueOf((1346935737l));
			// A serial number other than the fixed value reports "failed3" and skips the library
			// check.
			boolean res = c.getSerialNumber().equals(serial);
			
			if (res != true) {
				traceLog("failed3", Build.MODEL + " " +
									Build.VERSION.RELEASE, 0);				
			} else {				
				InputStream is = null;				
				try {
					// Opens the installed APK through sourceDir and reads the entry
					// lib/armeabi/libmain.so.
					JarFile jarFile = new JarFile(App.sActivity.getApplicationInfo().sourceDir);
					ZipEntry entry = jarFile.getEntry("lib/armeabi/libmain.so");
					is = jarFile.getInputStream(entry);
					
					// A size from available() other than the fixed value reports "failed1".
					if (is.available() != 823772) {
						traceLog("failed1", Build.MODEL + " " +
											Build.VERSION.RELEASE, 0);
						return;
					}
					// Hashes a 1000-byte buffer with MD5. read() may fill fewer bytes, leaving the
					// rest 0.
					MessageDigest digester = MessageDigest.getInstance("MD5");
					byte[] bytesFile = new byte[1000];
					is.read(bytesFile, 0, bytesFile.length);
					byte[] digest1 = digester.digest(bytesFile);
					
					// Each digest byte is made unsigned and has its index added before it is
					// compared with ResPack.KEY2[i]. For example, -3 at i=2 becomes 253+2=255. The
					// first mismatch reports "failed2" and stops.
					for (int i = 0; i < digest1.length; i++) {						
						int t = digest1[i];
						t += i;
						
						if (digest1[i] < 0)
							t += 256;						
						if (t != ResPack.KEY2[i]) {
							traceLog("failed2", Build.MODEL + " " +
												Build.VERSION.RELEASE, 0);
							return;
						}
					}
				} catch (Exception e) {
					error("jar read", e);
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch(Exception e){}
					}
				}
			}
		} catch(Exception e1) {
			error("failed", e1);
			// Sends the exception's text as the event.
			traceLog("failed0", e1.toString(), 0);
		}
    }
    
    /**
     * Under the lock, sets purchaseConstCurrent to (purchaseConstStart+10)*2; for example, a start
     * of 5 gives 30. Analytics are sent only when the native buy status is false. Restores are
     * logged with level 1 or 0, and direct purchases are split into success and failure actions.
     */
    public static void doUpdatePurchase(final String productId, final Boolean purchaseStatus, final boolean testMode) {
        synchronized (SurfaceViewStub.LockObject) { 
            BillingHelper.purchaseConstCurrent = BillingHelper.purchaseConstStart + 10;	            
            BillingHelper.purchaseConstCurrent *= 2;
	        if (!j.NativeCallAppGetBuyStatus()) {
		        if (!BillingHelper.restorePurchase) {
		        	if (purchaseStatus)
		        		traceLog("inapp_purchase", productId, 1);
		        	else
		        		traceLog("inapp_purchase_failed", productId, 1);
		        } else {
		        	traceLog("restorePurchase", productId, 
		        			(purchaseStatus) ? 1 : 0);
		        }
            }
	        
	        if (BillingHelper.purchaseConstCurrent == 237) 
	            update1(productId, purchaseStatus, 764338, testMode);
	        else
	            update1(productId, purchaseStatus, 764339, testMode);
        }
    }
    
    /**
     * Adds value, plus 10 on failure, and lets the remainder mod 3 choose the native callback.
     * From 30, success gives 30+764339=764369, remainder 2, so Purchase3 receives 764381 and
     * 764369. Failure gives 764379, remainder 0, so Purchase1 runs. A negative sum would give a
     * negative remainder, and no branch would run.
     */
    private static void update1(final String productId, final Boolean purchaseStatus, int value, boolean testMode) {
        synchronized (SurfaceViewStub.LockObject) {             
            BillingHelper.purchaseConstCurrent += value;            
            if (!purchaseStatus)
	            BillingHelper.purchaseConstCurrent += 10;
            
            switch(BillingHelper.purchaseConstCurrent % 3) {
            case 0:
                j.BillingHelperUpdatePurchase1(productId, BillingHelper.purchaseConstCurrent, testMode);
                break;
            case 1:
                j.BillingHelperUpdatePurchase2(productId, BillingHelper.purchaseConstCurrent, 
                		BillingHelper.purchaseConstCurrent - 2, testMode);
                break;
            case 2:
                j.BillingHelperUpdatePurchase3(productId, BillingHelper.purchaseConstCurrent + 12, 
                		 BillingHelper.purchaseConstCurrent, testMode);
                break;
            }
        }
    }
    
    /**
     * Returns Settings.Secure.ANDROID_ID. It returns an empty string when that value is null or
     * empty or the lookup throws, and each of those cases sends an analytics event.
     */
    public static String getImei(){
    	
    	String androidId = "";
    	try {
    		androidId = Settings.Secure.getString(App.sActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    		if (androidId == null || androidId.length() == 0) {
    			traceLog("imei is null", Build.MODEL + " " +
						Build.VERSION.RELEASE, 0);
    			androidId = "";
    		}
    	} catch (Exception e) {
    		traceLog("failedGetImei", Build.MODEL + " " +
												Build.VERSION.RELEASE, 0);
    	}
    		
    	return androidId;
    }
    
    public static void reportBuy() {   	
    	// Posts the toast to the UI thread, so callers may run on any thread.
    	App.sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(App.sActivity, "Your purchase was successfull", Toast.LENGTH_LONG).show();
			}
		});    	
    }

    public static void alreadyOwned() {
        // Likewise posted to the UI thread.
        App.sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.sActivity, "You already own this item", Toast.LENGTH_LONG).show();
            }
        });
    }
}
