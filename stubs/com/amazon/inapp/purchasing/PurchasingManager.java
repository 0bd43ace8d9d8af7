// Stand-in for the Amazon In-App Purchasing client, which cannot be had here: it answers unpaid.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Answers each request later on the main looper, to the observer registered last. The user id
 * is a local one; a SKU exists only when a test put it in CATALOGUE, and is paid for only when a
 * test put it in GRANTED. A granted SKU is bought once, then answers ALREADY_ENTITLED; purchase
 * updates list the granted SKUs in one page.
 */
public final class PurchasingManager {
    public static final String LOCAL_USER_ID = "local-user";
    /** SKUs the store knows, by SKU: only a test adds to it. */
    public static final Map<String, Item> CATALOGUE = new HashMap<String, Item>();
    /** SKUs the local user may have: only a test adds to it. */
    public static final Set<String> GRANTED = new LinkedHashSet<String>();
    /** Granted SKUs bought so far. */
    public static final Set<String> BOUGHT = new HashSet<String>();

    private static BasePurchasingObserver observer;
    private static int lastRequestId;

    private PurchasingManager() {
    }

    public static void registerObserver(final BasePurchasingObserver newObserver) {
        observer = newObserver;
        post(new Runnable() {
            public void run() {
                // This is always true here, while the Amazon client passes false outside sandbox
                // mode.
                newObserver.onSdkAvailable(true);
            }
        });
    }

    public static String initiateGetUserIdRequest() {
        final String id = nextRequestId();
        post(new Runnable() {
            public void run() {
                observer.onGetUserIdResponse(new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, LOCAL_USER_ID));
            }
        });
        return id;
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final String id = nextRequestId();
        final Map<String, Item> items = new HashMap<String, Item>();
        final Set<String> unavailable = new HashSet<String>();
        for (String sku : skus) {
            if (CATALOGUE.containsKey(sku)) {
                items.put(sku, CATALOGUE.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        post(new Runnable() {
            public void run() {
                observer.onItemDataResponse(new ItemDataResponse(items, unavailable));
            }
        });
        return id;
    }

    public static String initiatePurchaseRequest(final String sku) {
        final String id = nextRequestId();
        final PurchaseResponse response;
        if (!GRANTED.contains(sku)) {
            // This stub never answers INVALID_SKU, unlike the Amazon client for an unknown SKU.
            // Any SKU outside GRANTED fails.
            response = new PurchaseResponse(id, PurchaseResponse.PurchaseRequestStatus.FAILED, null);
        } else if (BOUGHT.add(sku)) {
            response = new PurchaseResponse(id, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt(sku));
        } else {
            response = new PurchaseResponse(id, PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED, receipt(sku));
        }
        post(new Runnable() {
            public void run() {
                observer.onPurchaseResponse(response);
            }
        });
        return id;
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final String id = nextRequestId();
        final Set<Receipt> receipts = new LinkedHashSet<Receipt>();
        int index = 0;
        for (String sku : GRANTED) {
            if (index++ >= offset.index) {
                receipts.add(receipt(sku));
            }
        }
        final Offset end = new Offset(index);
        post(new Runnable() {
            public void run() {
                observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts, end, false));
            }
        });
        return id;
    }

    private static Receipt receipt(String sku) {
        return new Receipt(sku, LOCAL_USER_ID + ":" + sku);
    }

    private static synchronized String nextRequestId() {
        return "request-" + (++lastRequestId);
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
