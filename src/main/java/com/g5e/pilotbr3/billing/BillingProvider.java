/*
 * Contract that each store backend implements for buying, restoring, teardown and handling
 * activity results.
 */
package com.g5e.pilotbr3.billing;

import android.content.Intent;

public interface BillingProvider
{
	void beginPurchase(String sku);
	void restorePurchases();
	void destroy();
	boolean onActivityResult(int requestCode, int responseCode, Intent data);
}
