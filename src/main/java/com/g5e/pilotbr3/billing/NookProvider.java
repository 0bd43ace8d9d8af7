/*
 * Store backend with no purchase callbacks. Buying opens a fixed store detail URL and reports that
 * same URL to native code. Restore and destroy do nothing, and unlocking is decided by the suffix
 * of the installed version name.
 */
package com.g5e.pilotbr3.billing;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.g5e.KDUtils;
import com.g5e.pilotbr3.App;
import com.g5e.pilotbr3.Utils;
import com.g5e.pilotbr3.j;

public class NookProvider implements BillingProvider
{
	final static String NAME = "nook_apps";
	
	@Override
	public void beginPurchase(String sku)
	{
		String buyURL = "nookapps://details?ean=2940043929990";

		// Logged under the NAME tag so store launches can be found in the log.
		Log.i(NAME, "[store] " + buyURL);
		
	    App.sActivity.startActivity(KDUtils.intentForURL(buyURL));
		
	    // The native report wraps the same URL in a sys('...') string.
	    j.UtilsPlatformReport("sys('nookapps://details?ean=2940043929990')\n");
	}
	
	@Override
	public void restorePurchases()
	{
	}
	
	@Override
	public void destroy()
	{
	}
	
	/**
	 * Returns false only when the version name ends with neither ".nook" nor ".nook.full". For
	 * example, "1.0.nook" opens the store page unless isRestore is set, and "1.0.nook.full"
	 * records the product as purchased.
	 */
	public boolean beginUnlockPurchase(String productID, boolean isRestore) {
		// falls back to the package name when the version name cannot be read
		String packageName = App.sActivity.getPackageName();
		String versionName = packageName;

		try {
			PackageInfo info = App.sActivity.getPackageManager().getPackageInfo(packageName, 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		if (versionName.endsWith(".nook")) {
			if (!isRestore) {
				String buyURL = "nookapps://details?ean=2940043929990";
				App.sActivity.startActivity(KDUtils.intentForURL(buyURL));
			}
		} else if (versionName.endsWith(".nook.full")) {
			Utils.doUpdatePurchase(productID, true, false);
		} else {
			return false;
		}
		return true;
	}

	@Override
	public boolean onActivityResult(int requestCode, int responseCode, Intent data)
	{
		// Never consumes an activity result.
		boolean procesed = false;
		return procesed;
	}
}
