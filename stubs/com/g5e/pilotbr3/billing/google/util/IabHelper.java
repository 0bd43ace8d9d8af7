// Stand-in for the Google Play in-app billing helper (IabHelper), which cannot be had here: it answers unpaid.
package com.g5e.pilotbr3.billing.google.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Answers each operation later on the main looper. Setup succeeds; the inventory lists the SKUs
 * a test put in GRANTED (none by default). A purchase flow is cancelled by the user unless a test
 * granted the SKU; a granted SKU is bought once, then answers "already owned".
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /** SKUs the user owns: only a test adds to it. */
    public static final Set<String> GRANTED = new LinkedHashSet<String>();
    /** Granted SKUs bought through a purchase flow so far. */
    public static final Set<String> BOUGHT = new HashSet<String>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean asyncInProgress;
    private int purchaseRequestCode = -1;
    private boolean disposed;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                if (!disposed) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
                }
            }
        });
    }

    public boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    public void flagEndAsync() {
        asyncInProgress = false;
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        // Unlike IabHelper, starting a flow while another operation is in progress does not throw
        // IllegalStateException here.
        asyncInProgress = true;
        purchaseRequestCode = requestCode;
        handler.post(new Runnable() {
            public void run() {
                flagEndAsync();
                purchaseRequestCode = -1;
                if (!GRANTED.contains(sku)) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED), null);
                } else if (BOUGHT.add(sku)) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), new Purchase(sku));
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED), null);
                }
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        asyncInProgress = true;
        final Inventory inventory = new Inventory();
        for (String sku : GRANTED) {
            inventory.addPurchase(new Purchase(sku));
        }
        handler.post(new Runnable() {
            public void run() {
                flagEndAsync();
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), inventory);
            }
        });
    }

    /** True when the result answers the purchase flow in progress. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // This only reports a match. The listener is answered by the posted task, whereas
        // IabHelper answers it from here.
        return requestCode == purchaseRequestCode;
    }

    public void dispose() {
        disposed = true;
    }
}
