/*
 * Connects the app's billing interface to Google Play in-app billing through IabHelper. The
 * constructor runs create, which builds the helper on App.sActivity and starts asynchronous setup.
 * Only after setup succeeds do purchases and restores run, and setup success also starts an
 * inventory query. Purchase results and inventory queries both report SKUs through
 * Utils.doUpdatePurchase. The activity must forward onActivityResult here so the helper can finish
 * a purchase flow.
 */
package com.g5e.pilotbr3.billing.google;

import android.content.Intent;
import android.widget.Toast;

import com.g5e.pilotbr3.App;
import com.g5e.pilotbr3.Utils;
import com.g5e.pilotbr3.billing.BillingProvider;
import com.g5e.pilotbr3.billing.google.util.IabHelper;
import com.g5e.pilotbr3.billing.google.util.IabResult;
import com.g5e.pilotbr3.billing.google.util.Inventory;
import com.g5e.pilotbr3.billing.google.util.Purchase;

import java.util.ArrayList;
import java.util.List;

public class GoogleProvider implements BillingProvider {
	public static final String GoogleBillingEncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqsS46k9mJYisTg88BmdC9eF+XSw+fh7KoH+T0rATtFzqcgbiChn1/BrHyZ0tW+QzgJmZRCaDdXVFu436Xz5X90m0D5nBCp1KStSKDnfPB4rmqQzlhozdURikQ1uQu5WOHBp5Bs5dOCd2TN7locBfy7H2WhHdjSqYLvDMiLeyG1bqI6XVYo4ZwY1QIVcDMjh2hQDOtLh/cwXJ1bQ7+1EWAOepX7h1SoAga4h0WvhbDUD3qKecvooyPJgTEf94FHGYur4G01Khdj4x4P+F8Nlmx0rG9IKBypOm+AeOy8mxVVzwH3rI+9AwTs0qXi1kNbkvBrzgSn6kjJGwHvWSn5XLjwIDAQAB";

	final static String NAME="google_play";

	static final int RC_REQUEST = 10001; // arbitrary request code for the
											// purchase dialog

	private boolean inited=false;
	/**
	 * Set only by the setup callback on success; purchase and restore requests are silently
	 * ignored while it is false.
	 */
	private boolean billingSetuped=false;
	private IabHelper mHelper;
	private static final Object myMonitorObject = new Object();
	
	public GoogleProvider() {
		create();
	}
	@Override
	public void beginPurchase(String product_id) {
		// A request made while the helper is still busy with another async call is dropped, not
		// queued.
		if (billingSetuped)
			if (!mHelper.isAsyncInProgress())
				mHelper.launchPurchaseFlow(App.sActivity, product_id,
						RC_REQUEST, mPurchaseFinishedListener);
	};

	@Override
	public void restorePurchases() {
		if (billingSetuped)
			App.sActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Passing true makes an empty inventory show a toast to the user.
					getInfo(true);

				}
			});
	};
	
	@Override
	public void destroy() {
		// Resetting inited lets a later create build a fresh helper; onActivityResult checks for
		// the null helper.
		if (inited) {
			inited=false;
			try {
				mHelper.dispose();
				mHelper = null;
			} catch (Exception e) {

			}
		}
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			if (result.isFailure()) {
				
				// Ends the helper's async state first, because getInfo does nothing while
				// isAsyncInProgress reports true.
				mHelper.flagEndAsync();

				// 7 = item already owned: refresh owned items from the
				// verified inventory
				if (result.getResponse()==7){
					getInfo(false);
				}

			} else {
				// The last argument is true here, while the inventory refresh passes false.
				Utils.doUpdatePurchase(purchase.getSku(),true,true);

			}
		}
	};
	public void create() {
		if (!inited) {
			inited=true;
		
			mHelper = new IabHelper(App.sActivity, GoogleBillingEncodedPublicKey);
		
			mHelper.enableDebugLogging(true);

			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {		
				public void onIabSetupFinished(IabResult result) {
					if (result.isSuccess()) {			
						billingSetuped = true;
						getInfo(false);
					}
					// Runs whether setup succeeded or failed, waking one thread waiting on the
					// shared monitor.
					synchronized (myMonitorObject) {
						myMonitorObject.notify();
					}		
				}				
			});
		}
	}

	private void getInfo(final boolean restore) {
		if (!mHelper.isAsyncInProgress()) {
			List<String> additionalSkuList = new ArrayList<String>();
			// The extra SKU is queried so its details come back even if it is not owned.
			additionalSkuList.add("com.g5e.pilotbrs3.android.unlock");
			mHelper.queryInventoryAsync(true, additionalSkuList,
					new IabHelper.QueryInventoryFinishedListener() {

						@Override
						public void onQueryInventoryFinished(IabResult result,
								Inventory inv) {

							// A null inventory leaves owned items unchanged and shows no toast.
							if (inv != null) {

								for (Purchase x : inv.getAllPurchases()) {
									Utils.doUpdatePurchase(x.getSku(),true,false);
								}
								Utils.trace("restore=" + restore
										+ " ,inv.getAllPurchases().size()="
										+ inv.getAllPurchases().size());
								// The toast is posted to the UI thread because this callback may
								// run elsewhere.
								if (restore)
									if (inv.getAllPurchases().size() == 0)

										App.sActivity.runOnUiThread(new Runnable() {

											@Override
											public void run() {

												Toast.makeText(App.sActivity,
														"No records found",
														Toast.LENGTH_LONG)
														.show();
											}
										});
							}

						}
					});
		}
	}

	/**
	 * Returns false when the helper is disposed or throws, so the caller can handle the result
	 * itself.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {	
		if (mHelper != null) {
			try {
				return mHelper.handleActivityResult(requestCode, resultCode,
						data);
			} catch (Exception e) {

			}
		}
		return false;
	}
}
