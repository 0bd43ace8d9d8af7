/*
 * Wraps a store provider that is chosen by name at run time and forwards each purchase call to it.
 * create gets the provider class from the native context. The constructor instantiates that class
 * with a Context, which gives the provider the native context, a JSON config from manifest
 * meta-data, localized strings and a way to report request state. Localized strings and state
 * reports are routed to native methods. Product and Request are base types whose getters return
 * null or -1 unless a provider subclass overrides them. Close drops the provider, so no other
 * method may be called afterwards.
 */
package com.g5e;

import org.json.JSONException;
import org.json.JSONObject;

public class KDNativeStore
{
    public abstract static class Product
    {
		long m_NativeHandle;
		public String GetID() { return null; }
		public String GetLocalizedTitle() { return null; }
		public String GetLocalizedDescription() { return null; }
		public String GetLocalizedPrice() { return null; }
    }

    public abstract static class Request
    {
    	/**
    	 * Values returned by GetState; the base GetState returns KD_STORE_PURCHASING.
    	 */
    	public static final int KD_STORE_PURCHASING = -1;
    	public static final int KD_STORE_PURCHASED = 0;
    	public static final int KD_STORE_FAILED = 1;
    	public static final int KD_STORE_RESTORED = 2;
    	public static final int KD_STORE_CANCELED = 3;

    	long m_NativeHandle;
    	public int GetState() 				{ return -1; }
    	public String GetProductID() 		{ return null; }
    	public String GetReceipt() 			{ return null; }
    	public String GetLocalizedError() 	{ return null; }
    }

    public interface Context
    {
    	JSONObject getConfig();
    	KDNativeContext getNative();
    	String getString(String string);
    	void onRequestStateChanged(Request request);
    }

    public interface Provider
    {
    	void Close();
    	String GetAppLink();
    	String GetTitle();
    	Product GetProduct(String productID);
    	Request BeginPurchase(Product product);
    	void FinishPurchase(Request purchaseRequest, boolean consumePurchase);
    	Request RestorePurchases();
    }

    protected Provider m_Provider;

    protected KDNativeContext m_NativeContext;
    protected long m_NativeHandle;

    protected Context m_ProviderContext;
    protected JSONObject m_Config;

    protected KDNativeStore(KDNativeContext context, long handle, Class<Provider> storeProviderClass) throws Exception
    {
        /* context handed to the provider */
    	m_ProviderContext = new Context()
    	{
			public KDNativeContext getNative()									{ return m_NativeContext; }
			public String getString(String string) 								{ return GetLocalized(string);};
			public JSONObject getConfig() 										{ return m_Config; }
			public void onRequestStateChanged(Request request) 					{ OnRequestStateChanged(request); }
    	};

    	/* set context & handle, create the provider */
    	m_NativeContext = context;
    	m_NativeHandle = handle;
    	System.out.println("[KDStoreImpl] creating provider: " + storeProviderClass);
    	// The meta-data key is the package name plus ".STORE_CONFIG"; for package
    	// com.example.game, that is com.example.game.STORE_CONFIG.
    	String collectionConfig = KDUtils.getMetaDataString(m_NativeContext.getActivity(), m_NativeContext.getActivity().getPackageName() + ".STORE_CONFIG");
        if (collectionConfig != null)
        {
        	try
        	{
        		// Invalid JSON is silently ignored and leaves m_Config null, the same as when
        		// there is no meta-data.
        		m_Config = new JSONObject(collectionConfig);
        		System.out.println("[KDStoreImpl] found config: " + m_Config);
        	}
        	catch(JSONException e) {}
        }
        // The provider class needs a public constructor taking KDNativeStore.Context; if it has
        // none, NoSuchMethodException propagates out of create.
        m_Provider = (Provider)storeProviderClass.getConstructor(Context.class).newInstance(m_ProviderContext);
    }

    native String GetLocalized(String string);
    native void OnRequestStateChanged(Request request);

    @SuppressWarnings("unchecked")
    public static KDNativeStore create(KDNativeContext context, long handle, String provider) throws Exception
    {
    	// The unchecked cast is not verified here; a class that does not implement Provider fails
    	// only at the cast of the new instance.
    	Class<Provider> storeProviderClass = (Class<Provider>)context.kdGetStoreClass("KDStore", provider);
    	return new KDNativeStore(context, handle, storeProviderClass);
    }

    public void Close()
    {
    	// The provider is closed before its reference and the native handle are cleared.
    	m_Provider.Close();
    	m_Provider = null;
    	m_NativeHandle = 0;
    }

    public String GetAppLink()
    {
    	return m_Provider.GetAppLink();
    }

    public String GetTitle()
    {
    	return m_Provider.GetTitle();
    }

	public Product GetProduct(String productID)
	{
		return m_Provider.GetProduct(productID);
	}

	public Request BeginPurchase(Product product)
	{
		return m_Provider.BeginPurchase(product);
	}

	public void FinishPurchase(Request purchaseRequest, boolean consumePurchase)
	{
		m_Provider.FinishPurchase(purchaseRequest, consumePurchase);
	}

	public Request RestorePurchases()
	{
		return m_Provider.RestorePurchases();
	}
}
