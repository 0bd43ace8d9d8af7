/*
 * Drives the Amazon store provider through KDNativeStore against PurchasingManager, whose
 * CATALOGUE and GRANTED sets decide what the store answers. Creating the store asks for the user
 * id, and that answer runs a restore that reports an empty result, so setup consumes it. The tests
 * then check product lookups, purchases, paged restores and receiver cleanup. They use the request
 * lines Engine records and the provider's own maps, which are read by reflection.
 */
package com.g5e.amzn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.ResponseReceiver;
import com.g5e.Engine;
import com.g5e.GameTest;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class KDStoreTest extends GameTest {
    private KDNativeStore store;

    @Before
    public void openStore() throws Exception {
        store = KDNativeStore.create(nativeContext(), 7, "amzn");
        idle();
        // the user id answer restores, with nothing bought
        assertEquals(Arrays.asList("request null 2 null"), Engine.take());
    }

    private int productError(String sku) {
        // GetProduct throws while a product is not ready; this returns the thrown code, or 0 once
        // the product is served.
        try {
            store.GetProduct(sku);
        } catch (KDNativeError e) {
            return e.m_Error;
        }
        return 0;
    }

    /**
     * The provider is private to KDNativeStore, so it is read by reflection.
     */
    private KDStore provider() throws Exception {
        Field field = KDNativeStore.class.getDeclaredField("m_Provider");
        field.setAccessible(true);
        return (KDStore) field.get(store);
    }

    private int receivers() {
        int count = 0;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (w.broadcastReceiver instanceof ResponseReceiver) count++;
        return count;
    }

    @Test
    public void sellsThroughTheAmazonStore() {
        assertEquals("Amazon Appstore", store.GetTitle());
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.g5e.pilotbrs3.android", store.GetAppLink());

        PurchasingManager.CATALOGUE.put("sku.a", new Item("sku.a", "Unlock", "All levels", "$1"));
        // The first lookup starts a request and fails with 5. After idle delivers the answer, the
        // product is served.
        assertEquals(5, productError("sku.a"));
        idle();
        KDNativeStore.Product product = store.GetProduct("sku.a");
        assertEquals("Unlock", product.GetLocalizedTitle());
        assertEquals("$1", product.GetLocalizedPrice());

        KDNativeStore.Request declined = store.BeginPurchase(product);
        idle();
        // Without a grant, the purchase ends in state 3 with no receipt.
        assertEquals(3, declined.GetState());
        assertEquals(Arrays.asList("request sku.a 3 null"), Engine.take());

        PurchasingManager.GRANTED.add("sku.a");
        KDNativeStore.Request bought = store.BeginPurchase(product);
        idle();
        assertEquals(0, bought.GetState());
        // The receipt is JSON holding the user id, the sku and a token built as userId:sku.
        String receipt = "{\"userId\":\"local-user\", \"sku\":\"sku.a\", \"purchaseToken\":\"local-user:sku.a\"}";
        assertEquals(Arrays.asList("request sku.a 0 " + receipt), Engine.take());

        KDNativeStore.Request restore = store.RestorePurchases();
        idle();
        // A restore reports each owned sku with state 2 and its receipt, then one closing line
        // with no product; state 2 is also the request's final state.
        assertEquals(Arrays.asList("request sku.a 2 " + receipt, "request null 2 null"), Engine.take());
        assertEquals(2, restore.GetState());

        assertEquals(1, receivers());
        store.Close();
        // Closing the store unregisters its single response receiver.
        assertEquals(0, receivers());
    }

    @Test
    public void asksForAProductOnceAndKeepsTheAnswer() throws Exception {
        KDStore provider = provider();
        assertEquals(5, productError("sku.none"));
        assertEquals(5, productError("sku.none"));
        // A second lookup while the first is pending adds no request, so the set holds the sku
        // once.
        assertEquals(Collections.singleton("sku.none"), provider.m_ProductRequests);
        idle();
        assertTrue(provider.m_ProductRequests.isEmpty());
        // Once the answer lacks the sku, the error becomes 24 and no further request is made.
        assertEquals(24, productError("sku.none"));
        assertEquals(24, productError("sku.none"));
        assertTrue(provider.m_ProductRequests.isEmpty());
    }

    @Test
    public void completesARestoreAfterItsLastPage() throws Exception {
        KDStore provider = provider();
        // The keys present before the restore, so newKey can find the one it adds.
        Set<String> before = new HashSet<>(provider.m_Requests.keySet());
        KDNativeStore.Request restore = store.RestorePurchases();
        String first = newKey(provider, before);
        // A successful first page that the provider treats as not the last one.
        provider.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(first, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                new HashSet<>(Arrays.asList(new Receipt("sku.a", "t"))), new Offset(1), true));
        // State stays -1 while pages remain.
        assertEquals(-1, restore.GetState());
        assertFalse(provider.m_Requests.containsKey(first));
        // The same request object moves to the key of the follow-up request for the next page.
        assertSame(restore, provider.m_Requests.get(newKey(provider, before)));
        // Each page's receipts are reported as they arrive, here with token t.
        assertEquals("request sku.a 2 {\"userId\":\"local-user\", \"sku\":\"sku.a\", \"purchaseToken\":\"t\"}", Engine.take().get(0));
        idle();
        // The follow-up page, delivered on idle, ends the restore in state 2.
        assertEquals(2, restore.GetState());
    }

    /**
     * Returns the one key added since before, and fails the test unless exactly one was added.
     */
    private static String newKey(KDStore provider, Set<String> before) {
        Set<String> keys = new HashSet<>(provider.m_Requests.keySet());
        keys.removeAll(before);
        assertEquals(1, keys.size());
        return keys.iterator().next();
    }
}
