/*
 * Exercises in-app purchases through the store-specific billing provider: it calls the game's
 * native entry points on j, then checks the lines recorded by Engine and the newest analytics
 * event. The store is chosen from the package name. switchStore tears down the old provider and
 * builds a new one, so each test starts with no engine lines pending. Static sets in the store
 * stubs, such as IabHelper.GRANTED and PurchasingManager.GRANTED, decide whether a purchase goes
 * through. In the purchase lines checked here, the last flag is true for a new purchase and false
 * when the item was already owned or was restored.
 */
package com.g5e.pilotbr3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.g5e.Engine;
import com.g5e.GameTest;
import com.g5e.pilotbr3.billing.AmazonProvider;
import com.g5e.pilotbr3.billing.NookProvider;
import com.g5e.pilotbr3.billing.google.GoogleProvider;
import com.g5e.pilotbr3.billing.google.util.IabHelper;
import com.google.analytics.tracking.android.EasyTracker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BillingTest extends GameTest {
    /**
     * Product id that the Google Play stub must find in IabHelper.GRANTED for a purchase to go
     * through.
     */
    private static final String GOOGLE_UNLOCK = "com.g5e.pilotbrs3.android.unlock";

    /**
     * Reads BillingHelper's private static provider field by reflection, so tests can check which
     * store class was built and whether the same instance is kept.
     */
    private static Object provider() throws Exception {
        Field field = BillingHelper.class.getDeclaredField("provider");
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Order matters here. The old provider is destroyed before the package changes. createProvider
     * then picks the store from the new name, idle runs the setup work it posted, and the final
     * take discards engine lines produced during that setup.
     */
    private void switchStore(String packageName) throws Exception {
        BillingHelper.destroy();
        setPackageName(packageName);
        BillingHelper.createProvider();
        idle();
        Engine.take();
    }

    /**
     * Returns the newest tracked analytics event, whose index 1 holds the action and index 2 the
     * label. It throws if nothing has been tracked yet.
     */
    private static String[] lastEvent() {
        List<String[]> events = EasyTracker.getTracker().events;
        return events.get(events.size() - 1);
    }

    @Test
    public void buysAndRestoresOnGooglePlay() throws Exception {
        assertTrue(provider() instanceof GoogleProvider);
        j.UtilsSetNumber(0);
        j.BillingHelperBuyFullVersion(0);
        // Request code 10001 with result 0 goes to the billing provider as the reply of the
        // purchase screen. With no product granted, the attempt yields no engine line.
        assertTrue(BillingHelper.onActivityResult(10001, 0, null));
        idle();
        assertTrue(Engine.take().isEmpty());

        // Granting the product makes the stub accept the next purchase. That purchase is reported
        // with true and logged as inapp_purchase with the product id as label.
        IabHelper.GRANTED.add(GOOGLE_UNLOCK);
        j.BillingHelperBuyFullVersion(0);
        idle();
        assertEquals(Arrays.asList("purchase2 " + GOOGLE_UNLOCK + " 764359 764357 true"), Engine.take());
        assertEquals("inapp_purchase", lastEvent()[1]);
        assertEquals(GOOGLE_UNLOCK, lastEvent()[2]);

        // A restore with the product still granted reports the same line with false and logs
        // restorePurchase instead.
        j.BillingHelperRestorePurchase(0);
        idle();
        assertEquals(Arrays.asList("purchase2 " + GOOGLE_UNLOCK + " 764359 764357 false"), Engine.take());
        assertEquals("restorePurchase", lastEvent()[1]);

        // With nothing granted, a restore sends nothing to the engine and shows a toast instead.
        IabHelper.GRANTED.clear();
        j.BillingHelperRestorePurchase(0);
        idle();
        assertTrue(Engine.take().isEmpty());
        assertEquals("No records found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOwnedProductIsReadFromTheInventory() throws Exception {
        // With the product both granted and already bought, buying reads it from the inventory and
        // produces exactly one engine line.
        IabHelper.GRANTED.add(GOOGLE_UNLOCK);
        IabHelper.BOUGHT.add(GOOGLE_UNLOCK);
        j.BillingHelperBuyFullVersion(0);
        idle();
        assertEquals(1, Engine.take().size());
    }

    @Test
    public void buysAndRestoresOnAmazon() throws Exception {
        String unlock = "com.g5e.pilotbrs3.amzn.unlock";
        // The product is granted before the switch, so it is already in place when the Amazon
        // provider is built.
        PurchasingManager.GRANTED.add(unlock);
        switchStore("com.g5e.pilotbrs3.amzn");
        assertTrue(provider() instanceof AmazonProvider);
        j.UtilsSetNumber(1);
        j.BillingHelperBuyFullVersion(0);
        idle();
        assertEquals(Arrays.asList("purchase1 " + unlock + " 764361 true"), Engine.take());
        assertEquals("inapp_purchase", lastEvent()[1]);

        // Buying an item that is already owned reports it with false and counts it as a restore.
        j.BillingHelperBuyFullVersion(0);
        idle();
        assertEquals(Arrays.asList("purchase1 " + unlock + " 764361 false"), Engine.take());
        assertEquals("restorePurchase", lastEvent()[1]);

        // A restore shows a progress dialog that stays up until the posted work runs on idle.
        j.BillingHelperRestorePurchase(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        idle();
        assertFalse(progress.isShowing());
        assertEquals(Arrays.asList("purchase1 " + unlock + " 764361 false"), Engine.take());

        // Each pause and resume reports the owned product again until Engine.bought is set; after
        // that, no purchase line follows.
        controller.pause().resume();
        idle();
        assertTrue(Engine.take().contains("purchase1 " + unlock + " 764361 false"));
        Engine.bought = true;
        controller.pause().resume();
        idle();
        assertFalse(Engine.take().toString().contains("purchase"));
    }

    @Test
    public void buysOnNook() throws Exception {
        // On Nook, buying opens the store page and reports the opened link to the engine instead
        // of a purchase.
        switchStore("com.g5e.pilotbrs3.android.nook");
        assertTrue(provider() instanceof NookProvider);
        j.BillingHelperBuyFullVersion(0);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("nookapps://details?ean=2940043929990", store.getDataString());
        assertEquals(Collections.singletonList("report sys('nookapps://details?ean=2940043929990')\n"), Engine.take());

        // The installed version name is read. With 1.0.nook, a restore starts no activity, while a
        // buy still opens the same store page.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.nook";
        j.BillingHelperRestorePurchase(0);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        j.BillingHelperBuyFullVersion(0);
        assertEquals(store.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());

        // With a version name ending in .full, buying reports the unlock at once with false.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.nook.full";
        j.UtilsSetNumber(2);
        j.BillingHelperBuyFullVersion(0);
        assertEquals(Arrays.asList("purchase3 com.g5e.pilotbrs3.android.nook.unlock 764375 764363 false"), Engine.take());
    }

    @Test
    public void keepsOneProviderPerStore() throws Exception {
        // Calling createProvider again for the same package keeps the existing instance; only
        // switchStore, which destroys first, replaces it.
        Object google = provider();
        BillingHelper.createProvider();
        assertSame(google, provider());
        switchStore("com.g5e.pilotbrs3.amzn");
        Object amazon = provider();
        BillingHelper.createProvider();
        assertSame(amazon, provider());
    }

    @Test
    public void choosesTheNativeFormByTheComputedState() {
        // purchaseConstStart picks the form of the native line. In this trace, 0 gives purchase3
        // with one pair of numbers, 1 gives purchase2, and 2 gives purchase3 with another pair.
        // With Engine.bought true, no analytics event is logged at all.
        BillingHelper.restorePurchase = false;
        Engine.bought = true;
        String[] before = lastEvent();
        BillingHelper.purchaseConstStart = 0;
        Utils.doUpdatePurchase("p", false, true);
        BillingHelper.purchaseConstStart = 1;
        Utils.doUpdatePurchase("p", false, true);
        BillingHelper.purchaseConstStart = 2;
        Utils.doUpdatePurchase("p", true, false);
        assertEquals(Arrays.asList("purchase3 p 764381 764369 true", "purchase2 p 764371 764369 true", "purchase3 p 764375 764363 false"), Engine.take());
        assertSame(before, lastEvent());

        // With Engine.bought false, the same call logs inapp_purchase_failed. With restorePurchase
        // set, it logs restorePurchase instead.
        Engine.bought = false;
        Utils.doUpdatePurchase("p", false, true);
        assertEquals("inapp_purchase_failed", lastEvent()[1]);
        BillingHelper.restorePurchase = true;
        Utils.doUpdatePurchase("p", false, true);
        assertEquals("restorePurchase", lastEvent()[1]);
    }
}
