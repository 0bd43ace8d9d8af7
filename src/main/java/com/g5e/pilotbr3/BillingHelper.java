package com.g5e.pilotbr3;

import android.content.Intent;

import com.g5e.pilotbr3.billing.AmazonProvider;
import com.g5e.pilotbr3.billing.BillingProvider;
import com.g5e.pilotbr3.billing.NookProvider;
import com.g5e.pilotbr3.billing.google.GoogleProvider;

/**
 * Buys and restores the full game through the store of this build.
 */
public class BillingHelper {
    /**
     * Tells Utils.doUpdatePurchase whether results come from a restore.
     */
    public static boolean restorePurchase = false;
    public static int purchaseConstStart;
    public static int purchaseConstCurrent;

    private static BillingProvider provider;

    /**
     * Makes the provider of this build's store, once.
     */
    public static void createProvider() {
        // Repeated calls keep the first provider.
        if (provider != null)
            return;
        // Amazon is checked before Nook, and Nook before Google. A build that is none of them gets
        // no provider, and buyFullVersion and restorePurchase need one.
        if (Utils.isAmazon())
            provider = new AmazonProvider();
        else if (Utils.isNook())
            provider = new NookProvider();
        else if (Utils.isGooglePlay())
            provider = new GoogleProvider();
    }

    public static boolean onActivityResult(int requestCode, int responseCode, Intent data) {
        // Without a provider the result is not claimed, so other handlers can take it.
        return provider != null && provider.onActivityResult(requestCode, responseCode, data);
    }

    public static void destroy() {
        if (provider != null) {
            provider.destroy();
            // Cleared so that a later createProvider makes a fresh provider.
            provider = null;
        }
    }

    public static void buyFullVersion(int type) {
        // Set before the purchase starts, so results that arrive during it are read as a fresh
        // purchase.
        restorePurchase = false;
        String productId = unlockProductId();
        if (!beginUnlockPurchase(productId, false))
            provider.beginPurchase(productId);
    }

    public static void restorePurchase(int type) {
        restorePurchase = true;
        if (!beginUnlockPurchase(unlockProductId(), true))
            provider.restorePurchases();
    }

    private static String unlockProductId() {
        // For the package com.g5e.pilotbrs3.android this gives com.g5e.pilotbrs3.android.unlock.
        return Utils.getPackageName() + ".unlock";
    }

    /**
     * Amazon and Nook builds may unlock without the store; false when the store must be asked.
     */
    private static boolean beginUnlockPurchase(String productId, boolean isRestore) {
        // Only these two providers can unlock without the store; every other provider goes to the
        // store.
        if (provider instanceof AmazonProvider)
            return ((AmazonProvider) provider).beginUnlockPurchase(productId, isRestore);
        if (provider instanceof NookProvider)
            return ((NookProvider) provider).beginUnlockPurchase(productId, isRestore);
        return false;
    }
}
