/*
 * Adapts Amazon in-app purchasing to the KDNativeStore.Provider interface. Each PurchasingManager
 * call returns a request id at once, and its answer arrives later on an observer callback.
 * m_Requests ties each id to the RequestImpl the caller holds, and each callback reports changes
 * through context.onRequestStateChanged. Product data loads lazily: GetProduct sends a data
 * request and throws until onItemDataResponse fills m_Products. Construction registers the
 * receiver and the observer, then asks for the user id; that answer starts a full purchase-updates
 * pass, and every receipt string carries the id.
 */
package com.g5e.amzn;

import android.content.IntentFilter;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.ResponseReceiver;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class KDStore extends BasePurchasingObserver implements KDNativeStore.Provider
{
    /**
     * Supplies the activity, localized strings and the state-change callback used for every
     * request.
     */
    private final KDNativeStore.Context context;
    
    /**
     * Registered for the NOTIFY broadcast in the constructor and unregistered in Close.
     */
    final ResponseReceiver m_ResponseReceiver = new ResponseReceiver();
    /**
     * SKUs whose item-data request has not been answered yet; this keeps GetProduct from sending
     * the same request twice.
     */
    final Set<String> m_ProductRequests = new HashSet<String>();
    /**
     * Loaded products by SKU. A key mapped to null marks a SKU the store reported unavailable, and
     * containsKey in GetProduct tells that apart from a SKU never loaded.
     */
    final Map<String, ProductImpl> m_Products = new HashMap<String, ProductImpl>();
    /**
     * Open requests keyed by the id PurchasingManager returned, so a callback can find the
     * RequestImpl the caller already holds.
     */
    final Map<String, RequestImpl> m_Requests = new HashMap<String, RequestImpl>();
    /**
     * Set by onGetUserIdResponse; receipts built before that answer arrives carry whatever value
     * is held at that moment.
     */
    private String m_UserID;

    public KDStore(KDNativeStore.Context context)
    {
        super(context.getNative().getActivity());
        this.context = context;
        // Answers come back through this receiver, so it is registered before the observer and
        // before the first request is sent.
        this.context.getNative().getActivity().registerReceiver(m_ResponseReceiver, new IntentFilter("com.amazon.inapp.purchasing.NOTIFY"));
        PurchasingManager.registerObserver(this);
        // The answer lands in onGetUserIdResponse, which then restores purchases from the
        // beginning.
        PurchasingManager.initiateGetUserIdRequest();
    }
    
    @Override public void Close()
    {
        // Undoes the constructor's registration; Android throws IllegalArgumentException when a
        // receiver is unregistered twice, so Close must run only once.
        context.getNative().getActivity().unregisterReceiver(m_ResponseReceiver);
    }

    @Override public String GetAppLink()
    {
        return "http://www.amazon.com/gp/mas/dl/android?p=" + context.getNative().getActivity().getPackageName();
    }

    @Override public String GetTitle()
    {
        return "Amazon Appstore";
    }

    @Override public KDNativeStore.Product GetProduct(String productID)
    {
        // Example: the first call for "gold" sends a request, records "gold" as pending and throws
        // 5; a second call before the answer throws 5 again without a new request; once
        // onItemDataResponse lists "gold" as unavailable, the call throws 24.
        if (!m_Products.containsKey(productID))
        {
            if (!m_ProductRequests.contains(productID))
            {
                Set<String> skus = new HashSet<String>();
                skus.add(productID);
                PurchasingManager.initiateItemDataRequest(skus);
                m_ProductRequests.add(productID);
            }
            throw new KDNativeError(5); // product data not loaded yet
        }
        ProductImpl result = m_Products.get(productID);
        if (result == null)
        {
            throw new KDNativeError(24); // product is unavailable in the store
        }
        return result;
    }

    @Override public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product)
    {
        // The returned id is the key onPurchaseResponse looks up; the product id is kept so the
        // caller can read it back from the request.
        String requestId = PurchasingManager.initiatePurchaseRequest(product.GetID());
        RequestImpl request = new RequestImpl(product.GetID());
        m_Requests.put(requestId, request);
        return request;
    }

    @Override public void FinishPurchase(KDNativeStore.Request purchaseRequest, boolean consumePurchase)
    {
    }
    
    @Override public KDNativeStore.Request RestorePurchases()
    {
        // Offset.BEGINNING asks for the whole purchase history, so the request carries no product
        // id.
        String requestId = PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
        RequestImpl request = new RequestImpl(null);
        m_Requests.put(requestId, request);
        return request;
    }
    
    @Override public void onItemDataResponse(final ItemDataResponse response)
    {
        // Each answered SKU leaves m_ProductRequests, so a later GetProduct call for it neither
        // throws 5 nor sends another request.
        for (Map.Entry<String, Item> entry : response.getItemData().entrySet())
        {
            final String productId = entry.getKey();
            m_Products.put(productId, new ProductImpl(entry.getValue()));
            m_ProductRequests.remove(productId);
        }
        for (String productId : response.getUnavailableSkus())
        {
            // The null is stored, not removed, so GetProduct finds the key and throws 24.
            m_Products.put(productId, null);
            m_ProductRequests.remove(productId);
        }
    }

    @Override public void onPurchaseResponse(final PurchaseResponse response)
    {
        final String requestId = response.getRequestId();
        // A response whose id was never recorded still gets a request, built from the receipt's
        // SKU, so the context is told about it.
        if (!m_Requests.containsKey(requestId))
        {
            m_Requests.put(requestId, new RequestImpl(response.getReceipt().getSku()));
        }
        RequestImpl request = m_Requests.get(requestId);
        // SetState's second argument is read back as the receipt for states 0 and 2 and as the
        // error text otherwise. SUCCESSFUL gives 0 with the receipt, ALREADY_ENTITLED gives 2, and
        // any other status gives 3 with the "purchase_canceled" string.
        switch (response.getPurchaseRequestStatus())
        {
            case SUCCESSFUL:
                request.SetState(0, receiptToString(response.getReceipt()));
                break;
            case ALREADY_ENTITLED:
                request.SetState(2, receiptToString(response.getReceipt()));
                break;
            default:
                request.SetState(3, context.getString("purchase_canceled"));
                break;
        }
        context.onRequestStateChanged(request);
    }

    @Override public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response)
    {
        final String requestId = response.getRequestId();
        // The request sent from a user-id answer is never recorded, so its response takes this
        // branch.
        if (!m_Requests.containsKey(requestId))
        {
            m_Requests.put(requestId, new RequestImpl(null));
        }
        RequestImpl request = m_Requests.get(requestId);
        switch (response.getPurchaseUpdatesRequestStatus())
        {
            case SUCCESSFUL:
                // Each receipt is reported as its own request in state 2 with its receipt string,
                // apart from the overall restore request.
                for (Receipt receipt : response.getReceipts())
                {
                    RequestImpl r = new RequestImpl(receipt.getSku());
                    r.SetState(2, receiptToString(receipt));
                    context.onRequestStateChanged(r);
                }
                // The history arrives in pages. While more remain, the same RequestImpl is
                // re-keyed under the next page's request id, so the caller's request stays open;
                // it reaches state 2 with no receipt only on the last page.
                if (response.isMore())
                {
                    m_Requests.remove(requestId);
                    m_Requests.put(PurchasingManager.initiatePurchaseUpdatesRequest(response.getOffset()), request);
                }
                else
                {
                    request.SetState(2, null);
                }
                break;
            default:
                request.SetState(3, context.getString("purchase_canceled"));
                break;
        }
        // Packages ending in ".amzn.full" also get a made-up entitlement on every answer. For
        // package p.amzn.full the product id is p.amzn.full.unlock, in state 2 with no receipt.
        if (context.getNative().getActivity().getPackageName().endsWith(".amzn.full"))
        {
            RequestImpl r = new RequestImpl(context.getNative().getActivity().getPackageName() + ".unlock");
            r.SetState(2, null);
            context.onRequestStateChanged(r);
        }
        // Sent for every page, including pages where the state was left unchanged.
        context.onRequestStateChanged(request);
    }
    
    @Override public void onGetUserIdResponse(final GetUserIdResponse response)
    {
        m_UserID = response.getUserId();
        // Runs again each time a user id arrives; this request's id is not stored in m_Requests.
        PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
    }

    String receiptToString(Receipt receipt) {
        // Builds a JSON-shaped string by plain formatting; a null receipt yields null, which
        // GetReceipt then returns.
        return receipt == null ? null : String.format("{\"userId\":\"%s\", \"sku\":\"%s\", \"purchaseToken\":\"%s\"}", m_UserID, receipt.getSku(), receipt.getPurchaseToken());
    }

    /**
     * State starts at -1 and stays there until a callback sets it.
     */
    static class RequestImpl extends KDNativeStore.Request
    {
        final String m_productId;
        private int m_state = -1;
        private String m_error = null;

        RequestImpl(String productId)
        {
            m_productId = productId;
        }
        
        final void SetState(int state, String error)
        {
            m_state = state;
            m_error = error;
        }

        @Override public String GetProductID()
        {
            return m_productId;
        }

        @Override public String GetReceipt()
        {
            // m_error doubles as the receipt. States 0 and 2 return it and every other state
            // returns null, so a state-3 request shows its message only through GetLocalizedError.
            return m_state != 0 && m_state != 2 ? null : m_error;
        }

        @Override public int GetState()
        {
            return m_state;
        }

        @Override public String GetLocalizedError()
        {
            return m_error;
        }
    }
    
    /**
     * Thin wrapper whose getters each read straight from the wrapped Item.
     */
    static class ProductImpl extends KDNativeStore.Product
    {
        final Item m_item;
        
        ProductImpl(Item item)
        {
            m_item = item;
        }

        @Override public String GetID()
        {
            return m_item.getSku();
        }
        
        @Override public String GetLocalizedTitle()
        {
            return m_item.getTitle();
        }

        @Override public String GetLocalizedDescription()
        {
            return m_item.getDescription();
        }

        @Override public String GetLocalizedPrice()
        {
            return m_item.getPrice();
        }
    }

}
