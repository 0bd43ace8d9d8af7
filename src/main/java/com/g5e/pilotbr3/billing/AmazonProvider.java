/*
 * Connects the store library's purchasing callbacks to the BillingProvider interface. The
 * constructor registers a broadcast receiver and this observer, purchase and restore calls start
 * asynchronous requests, and the response callbacks pass PURCHASED results to
 * Utils.doUpdatePurchase. The isBuy flag is shared across these steps: beginPurchase sets it,
 * while restorePurchases, an already-entitled response and a user-id response clear it. Its value
 * when a callback runs becomes the third argument of doUpdatePurchase. A restore pages through
 * purchase updates from Offset.BEGINNING until isMore is false, and destroy unregisters the
 * receiver that the constructor registered.
 */
package com.g5e.pilotbr3.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Window;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.ResponseReceiver;
import com.g5e.KDUtils;
import com.g5e.pilotbr3.App;
import com.g5e.pilotbr3.BillingHelper;
import com.g5e.pilotbr3.Utils;
import com.g5e.pilotbr3.billing.google.Consts;

import java.util.HashMap;
import java.util.Map;

public class AmazonProvider extends BasePurchasingObserver implements BillingProvider
{
	final static String NAME = "amazon_appstore";
	
    /**
     * Receives the library's NOTIFY broadcasts; registered in the constructor and unregistered in
     * destroy, so the two calls must stay paired.
     */
    final ResponseReceiver m_ResponseReceiver = new ResponseReceiver();
    /**
     * Lets onPurchaseResponse recover the sku from the request id when a response carries no
     * receipt; entries are added per purchase and never removed.
     */
    final Map<String, String> m_RequestIdToProductIdMap = new HashMap<String, String>();
    /**
     * Set by onSdkAvailable; nothing in this class reads it.
     */
    protected boolean isSandboxMode;
    /**
     * True while a purchase the user started is pending; forwarded to doUpdatePurchase so a fresh
     * buy can be told apart from a restore.
     */
    private boolean isBuy;
    
    Activity m_Activity;
	protected ProgressDialog m_ProgressDialog;

	public AmazonProvider()
	{
		// Relies on App.sActivity already being set when a provider is constructed.
		super(App.sActivity);
		m_Activity = App.sActivity;
        m_Activity.registerReceiver(m_ResponseReceiver, new IntentFilter("com.amazon.inapp.purchasing.NOTIFY"));
        PurchasingManager.registerObserver(this);
        isBuy = false;
        
        m_ProgressDialog = new ProgressDialog(m_Activity);
        m_ProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The wait text is read from the manifest metadata key STORE_PLEASE_WAIT.
        m_ProgressDialog.setMessage(KDUtils.getMetaDataString(m_Activity, "STORE_PLEASE_WAIT"));
	}

	@Override
	public void beginPurchase(String sku)
	{	
		isBuy = true;
		
		// The request is asynchronous; its result arrives in onPurchaseResponse carrying this same
		// request id.
		String requestId = PurchasingManager.initiatePurchaseRequest(sku);
		m_RequestIdToProductIdMap.put(requestId, sku);
	}
	
	@Override
	public void restorePurchases()
	{
		isBuy = false;
		// The dialog stays up until onPurchaseUpdatesResponse handles the last page.
		m_ProgressDialog.show();
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	}

	@Override
	public void destroy()
	{
		m_Activity.unregisterReceiver(m_ResponseReceiver);
		m_ProgressDialog.dismiss();
	}
	
	/**
	 * Returns true and records the product as purchased only when the package name ends with
	 * ".amzn.full", passing isRestore through; otherwise it returns false and does nothing.
	 */
	public boolean beginUnlockPurchase(String productID, boolean isRestore) {
		if (m_Activity.getPackageName().endsWith(".amzn.full")) {
			Utils.doUpdatePurchase(productID, isRestore, false);
			return true;
		}
		return false;
	}
	
    @Override
	public boolean onActivityResult(int requestCode, int responseCode, Intent data)
    {
    	// Purchases arrive through observer callbacks, so activity results are never consumed
    	// here.
    	return false;
    }
    
    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {

        // Any status other than SUCCESSFUL or ALREADY_ENTITLED stays CANCELED, which
        // onPurchaseStateChange ignores.
        Consts.PurchaseState state = Consts.PurchaseState.CANCELED;

        if(purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {

            state = Consts.PurchaseState.PURCHASED;
        }
        else if(purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED){
        	//если пользователь нажал на кнопку покупку, хотя он есть уже куплено
        	isBuy = false;
        	// An item that is already owned is treated as a restore: the shared BillingHelper flag
        	// is set and isBuy has just been cleared before it is reported as PURCHASED.
        	BillingHelper.restorePurchase = true;
        	state = Consts.PurchaseState.PURCHASED;
        }
        String sku;
        // The receipt's sku wins; without a receipt, the sku this provider stored for the request
        // id is used instead.
        if (purchaseResponse.getReceipt() != null) {
        	Receipt receipt = purchaseResponse.getReceipt();
            sku = receipt.getSku();
        } else {
        	sku = m_RequestIdToProductIdMap.get(purchaseResponse.getRequestId());
        }

        // When there is no receipt and the request id is unknown, the response is dropped.
        if (sku != null) {
        	onPurchaseStateChange(state, sku);
        }
        
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {

        // Only a successful page reports receipts, and each receipt is reported as PURCHASED.
        if(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL == purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
            for(Receipt receipt : purchaseUpdatesResponse.getReceipts()) {

            	onPurchaseStateChange(Consts.PurchaseState.PURCHASED, receipt.getSku());
            }
        }

        // Pages are chained: each response with more data requests the next page from its offset.
        // The dialog is dismissed only on the final page, even when that page failed.
        if(purchaseUpdatesResponse.isMore()) {
        	PurchasingManager.initiatePurchaseUpdatesRequest(purchaseUpdatesResponse.getOffset());
        } else {
        	m_ProgressDialog.dismiss();
        }
        
    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        this.isSandboxMode = isSandboxMode;
    }
    
    /**
     * Only PURCHASED reaches Utils, always with true as the second argument and the current isBuy
     * as the third.
     */
    private void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId) {
        if (purchaseState == Consts.PurchaseState.PURCHASED) {
            Utils.doUpdatePurchase(itemId, true, this.isBuy);
		}
	}
    
    @Override
    public void onGetUserIdResponse(GetUserIdResponse response){
    	// Cleared so the restore started below is not reported as a fresh buy.
    	isBuy = false;
    	
        super.onGetUserIdResponse(response);
        if(response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL){
        	BillingHelper.restorePurchase = true;
        	// A successful user-id response starts a full restore flagged through
        	// BillingHelper.restorePurchase; unlike restorePurchases it does not show the dialog.
        	PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
        	
        }
    }

}
