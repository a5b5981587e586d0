/*
 * Connects native game code to in-app billing on Android. Static IAP* entry points post command
 * messages to a shared handler, which runs each one against the single active instance. On
 * non-Amazon builds, purchases and restores go through the v2 BillingService, and product info
 * queries go through IabHelper in batches of at most 15. On Amazon builds, every command goes to
 * PurchasingManager, and replies arrive at AmazonIAPObserver. Results flow back through
 * sendStatusMessage, either to an IAPObserver or to native statusChanged. Initialise (run by
 * onCreate) must come before IAPInit, and billingSupported must be set before purchase, query or
 * restore commands are sent.
 */
package com.android.vending.billing.sgiap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.android.vending.billing.sgiap03.IabHelper;
import com.android.vending.billing.sgiap03.IabResult;
import com.android.vending.billing.sgiap03.Inventory;
import com.android.vending.billing.sgiap03.SkuDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.libsdl.app.PlatformUtils;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.StringDecoder;

public class IAPActivity extends SDLActivity {
	
    private static final String DB_INITIALIZED = "db_initialized";
    // For IAP v2.1
    private IAPPurchaseObserver mIAPPurchaseObserver;
    private Handler mHandler;
    /**
     * Guards register and unregister so the purchase observer is registered with ResponseHandler
     * at most once per instance.
     */
    private boolean responseHandlerRegistered = false;
    /**
     * Set true only by onBillingSupported for "inapp" or by onSdkAvailable, and reset by
     * Initialise. While it is false, IAPPurchase, IAPQueryInfo and IAPRestore send nothing.
     */
    private boolean billingSupported = false;

    
    private static final String TAG = "IAPActivity";

    

    private IAPObserver mObserver;
 
    // For IAP v2.1
    private BillingService mBillingService;

    /**
     * Starts true, and doTerminate clears it after unbinding, so unbind runs at most once per
     * Initialise.
     */
    private boolean serviceBound = true;
    private enum actionType {
    	ACTION_NONE,
    	ACTION_PURCHASE,
    	ACTION_RESTORE
    };

    /**
     * Static last requested action. It is recorded even when the command is not sent, and it
     * decides whether onPurchaseStateChange reports purchase FINISHED.
     */
    static actionType action = actionType.ACTION_NONE;

	////////////////////////////////////

	static final boolean USE_NEW_API = true;

	//////////////////////////////
	//IAPv3.0

    IabHelper mHelper = null;
    /**
     * Becomes true when IabHelper setup succeeds. Until then doQuery does nothing, so query
     * requests pile up in mQueryInfoRequests.
     */
    boolean mIAPv3Initialised = false;
    /**
     * Pending comma-separated product IDs not yet queried. It may start with a comma, because
     * COMMAND_QUERYINFO prepends one, and doQuery skips the empty pieces.
     */
    String mQueryInfoRequests = "";
    /**
     * IDs of the inventory query now in flight. A non-empty list means a query is outstanding, so
     * doQuery will not start another.
     */
    List<String> mQueryList  = new ArrayList<String>();
	
    /**
     * Most recently initialised activity, the target of every command. Static code checks it for
     * null before use.
     */
    private static IAPActivity instance = null;
	private static Activity mActivity = null;

	//////////////////////////////
	// Amazon IAP
	private String amazonUserID;
	private boolean amazonInitialised = false;
	/**
	 * Maps each Amazon purchase request ID to its SKU so onPurchaseResponse can name the product.
	 * It is touched by both the command handler and the observer, always under requestmutex.
	 */
	static HashMap<String, String> requestmap = new HashMap<String, String>();
	static Object requestmutex = new Object();
	
	/**
     * The maximum number of products in one inventory query
     */
    static final int PRODUCT_INFO_QUERY_LIMIT = 15;

    /////////////////////////////
    // Command messages
    final static int COMMAND_INIT = 1;
    final static int COMMAND_TERMINATE = 2;
    final static int COMMAND_PURCHASE = 3;
    final static int COMMAND_RESTORE = 4;
    final static int COMMAND_SENDMESSAGE = 5;
    final static int COMMAND_QUERYINFO = 6;
    /**
     * Posted 200 ms after a successful v2 restore response, to report restore FINISHED.
     */
    final static int COMMAND_DELAYEDRESTOREFINISHED = 7;
    
	/**
	 * Created at class load with the no-argument Handler constructor, so it runs on the looper of
	 * the thread that loaded the class. Commands run there one at a time, in posting order.
	 */
	static Handler commandHandler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	    	// arg1 holds the command code, and obj holds its string payload, set by sendCommand.
	    	switch(msg.arg1)
	    	{
	    	case COMMAND_INIT:
		    	if (instance != null)
		    		instance.Init();
	    		break;
	    	case COMMAND_PURCHASE:
	            if (instance != null)
	            {
			    	// A zero result means a non-Amazon build, which uses the v2 BillingService.
			    	if (PlatformUtils.isAmazon() == 0)
			        	instance.mBillingService.requestPurchase((String)msg.obj, "inapp", null);
			    	else
			    	{
			    		String sku = (String)msg.obj; 
			    		synchronized (requestmutex) {
			    			// The request ID is stored while holding requestmutex.
			    			// onPurchaseResponse removes entries under the same lock, so it cannot
			    			// look up an ID between the request and the put.
			    			String reqid = PurchasingManager.initiatePurchaseRequest(sku);
			    			requestmap.put(reqid, sku);
						}
			    	}
	            }
	    		break;
	    	case COMMAND_QUERYINFO:
	    		if (instance != null)
		        {
			    	if (PlatformUtils.isAmazon() == 0)
			    	{
		    			synchronized (instance) {
		    				// Appends with a leading comma. For example, "" plus "a,b" gives
		    				// ",a,b", and then plus "c" gives ",a,b,c". The empty first piece is
		    				// skipped by doQuery.
		    				instance.mQueryInfoRequests += "," + msg.obj; 
		    			}
		    			instance.doQuery();
			    	}
			    	else
			    	{
			    		// The Amazon path requests every listed SKU in one call, with no batch
			    		// limit. Duplicate IDs collapse in the set.
			    		String skus[] = ((String)msg.obj).split(",");
			    		if (skus.length > 0) 
			    		{
			    			Set<String> parameters = new HashSet<String>(Arrays.asList(skus));
			    			PurchasingManager.initiateItemDataRequest(parameters);
			    		}			    		
			    	}
		        }
	    		break;
	    	case COMMAND_RESTORE:
	            if (instance != null)
	            {
			    	if (PlatformUtils.isAmazon() == 0)
			    		instance.mBillingService.restoreTransactions();
			    	else
			    		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	            }
	    		break;
	    	case COMMAND_TERMINATE:
		    	doTerminate();
	    		break;
	    	case COMMAND_SENDMESSAGE:
		    	// The status follows the last ":" and holds none, so a DESCRIPTION's colons stay in
		    	// its product part.
		    	String[] strs = ((String)msg.obj).split(":(?=[^:]*$)");
		    	// For example, "gem:p:0.99:t:Gem:d:Shiny:DESCRIPTION" splits into
		    	// "gem:p:0.99:t:Gem:d:Shiny" and "DESCRIPTION". A payload with no colon yields one
		    	// piece and is dropped.
		    	if ((strs.length == 2) && (instance.mObserver != null))
		    		instance.mObserver.IAPMessageReceived(strs[0], strs[1]);
	    		break;
	    	case COMMAND_DELAYEDRESTOREFINISHED:
		    	// Restore completion for the v2 path is reported here, after the delay set in
		    	// onRestoreTransactionsResponse.
		    	if (instance != null)
		    		instance.sendStatusMessage("restore", "FINISHED", false);
	    		break;
	    	}
	    }
	};
    
    /**
     * 0 until doTerminate runs, then 1, and Init resets it to 0. IAPTerminate and doTerminate both
     * check it, so teardown runs once per initialisation.
     */
    private static AtomicInteger terminated = new AtomicInteger(0);
    
	/////////////////////////////////
	// For IAP v3.x
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    // On success, reports details for each product in the current batch, clears the batch, and
	    // calls doQuery to start the next one. On failure it only logs.
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	        Log.d(TAG, "Query inventory finished.");
	        if (result.isFailure()) 
	        	Log.e(TAG,"Failed to query inventory: " + result);
	        else
	        {
	        	synchronized (this) {
		        	for (Iterator<String> i = mQueryList.iterator(); i.hasNext();) {
		        		String product = i.next();
		        		// Products the store returned no details for get no DESCRIPTION message.
		        		SkuDetails skud = inventory.getSkuDetails(product);
						if (skud != null)
							sendStatusMessage(product 
									+ ":p:" + skud.getPrice() 
									+ ":t:" + skud.getTitle()
									+ ":d:" + skud.getDescription(), "DESCRIPTION", false); 
		        	}
					// Clearing must come before doQuery, because doQuery starts a new batch only
					// when mQueryList is empty.
					mQueryList.clear();
	        	}
	        	doQuery();
	        	Log.d(TAG, "Query inventory was successful.");
	        }
	    }
	};


	////////////////////////////////
	
    public static native void initIAPFunctionPointers();
	
    public static native void statusChanged(String productID, String status);

    
	/**
	 * Starts the next inventory query, but only when none is in flight and IabHelper is set up. It
	 * moves up to PRODUCT_INFO_QUERY_LIMIT IDs from the pending string into mQueryList and writes
	 * the rest back. With 20 pending IDs, 15 are queried and 5 stay pending until the listener
	 * calls doQuery again.
	 */
	void doQuery()
	{
		synchronized (this) 
		{
			if (mQueryList.isEmpty() && (mHelper != null) && mIAPv3Initialised)
			{
				if ((mQueryInfoRequests != null) && (mQueryInfoRequests.length() > 0))
				{
					//
					// Move the query info requests into the list of IDs to query
					//
					String strs[] = mQueryInfoRequests.split(",");
					mQueryInfoRequests = "";
					
					for(int i=0; i< strs.length; ++i)
					{
						String prod = strs[i];
						if (prod != null && prod.length() > 0)
						{
							// Once 15 IDs are taken, each further ID is re-appended to the pending
							// string, with a comma only between entries.
							if (mQueryList.size() < PRODUCT_INFO_QUERY_LIMIT)
								mQueryList.add(prod);
							else
								mQueryInfoRequests += (mQueryInfoRequests.length()>0?",":"") + prod;
						}
					}
				}
				if (!mQueryList.isEmpty())
				{
				    // The true argument asks for SKU details as well as owned items. Those details
				    // supply the price, title and description.
				    mHelper.queryInventoryAsync(true, mQueryList, mGotInventoryListener);
				}
		        
			}
		}
	}
	
	//////////////////////////////////////
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

		// Returns whether IabHelper consumed the result. Without a helper, nothing is handled
		// here.
		if (mHelper != null)
			return mHelper.handleActivityResult(requestCode, resultCode, data);
		else return false;
	}
	
    /**
     * We need to provide the onActivityResult() function
     * @param requestCode An integer identifying the request that has completed.
     * @param resultCode An integer identifying the result code that was returned.
     * @param data Any extra data passed back by the completing request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG,"onActivityResult("+requestCode+","+resultCode+","+data);
        
    	// On Amazon builds IabHelper is never created, so results go straight to the superclass.
    	if (PlatformUtils.isAmazon() == 0)
    	{
	        if (!handleActivityResult(requestCode, resultCode, data))
	        	super.onActivityResult(requestCode, resultCode, data);
	        else
	            Log.d(TAG, "onActivityResult handled by IABUtil.");
    	}
    	else
        	super.onActivityResult(requestCode, resultCode, data);
    }
    
	private void Init()
	{
		// Reset so that a later IAPTerminate can tear down again after a fresh Init.
		terminated.set(0);

		if (PlatformUtils.isAmazon() == 0)
		{
			// Registering first lets the checkBillingSupported reply reach onBillingSupported.
			// That callback sets billingSupported and sends INITIALISED.
			registerHandler();
			mBillingService.checkBillingSupported("inapp");

			// Uses the key as set at this moment by readKey or IAPSetConfigParam. Changing the key
			// afterwards does not affect this helper.
			mHelper = new IabHelper(mActivity, Security.base64EncodedPublicKey);
			mHelper.enableDebugLogging(false);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		        public void onIabSetupFinished(IabResult result) {
		            Log.d(TAG,"Setup finished.");
		            if (!result.isSuccess()) {
		                // Oh noes, there was a problem.
		                Log.e(TAG,"Problem setting up in-app billing: " + result);
		                return;
		            }
		            // Marks v3 as ready, after which doQuery can start any queries queued during
		            // setup.
		            synchronized (this) {
		            	mIAPv3Initialised = true;
					}
		            // kick off any queries
		            doQuery();
		        }
		    });
		}
		else 
			if (amazonInitialised)
				sendStatusMessage("iap", "INITIALISED", false);
	}
	
	//////////////////////////////////
	// Static Helpers - to call static methods to the active IAP, or send command messages to it
	//
	public static void IAPInit()
	{
		// Does nothing when no activity has been initialised.
		if (instance!=null)
			sendCommand(COMMAND_INIT, "", 0);
	}
	
	public static void IAPTerminate()
	{
		// Skipped when teardown has already run. doTerminate repeats the check on the handler
		// thread.
		if (terminated.get() == 0)
			if (instance!=null)
				sendCommand(COMMAND_TERMINATE, "", 0);
	}
	
	public static void IAPSetConfigParam(String key, String val)
	{
		// Only the "publickey" key is recognised; any other key is ignored. It must be set before
		// IAPInit for IabHelper to use it.
		if (key.equals("publickey"))
			Security.base64EncodedPublicKey = val;
	}
    
	public static void IAPPurchase(String product)
	{
		// The action is recorded even when billing is not yet supported and nothing is sent.
		action = actionType.ACTION_PURCHASE;
		if (instance != null && instance.billingSupported)
			sendCommand(COMMAND_PURCHASE, product, 0);
	}
	
	public static void IAPQueryInfo(String productlist)
	{
		if (instance != null && instance.billingSupported)
			sendCommand(COMMAND_QUERYINFO, productlist, 0);
	}
	
	public static void IAPRestore()
	{
		action = actionType.ACTION_RESTORE;
		if (instance != null && instance.billingSupported)
			sendCommand(COMMAND_RESTORE, "", 0);
	}

	//////////////////////////////////////
	// Standard methods
	//
    
    public void readKey()
    {
		try {
			// Reads the first line of the iapkey.txt asset and decodes it with StringDecoder. The
			// decoded value replaces the public key only if it is non-empty. An IOException leaves
			// the key unchanged.
			InputStream is = mActivity.getAssets().open("iapkey.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String str = reader.readLine();
			str = new StringDecoder().decode(str, 0);
			if (str.length()>0)
				Security.base64EncodedPublicKey = str;
			if (is != null)
				is.close();
		} catch (IOException e) {
		}
    }
    
    public void Initialise(Activity context, IAPObserver observer)
    {
    	// Set before anything else so that commands posted from here on reach this object.
    	instance = this;
    	
        responseHandlerRegistered = false;
        billingSupported = false;
        serviceBound = true;
    	
        // Std stuff
        mActivity = context;
        mObserver = observer;
    	
        // Drops request IDs from an earlier session, so stale responses find no product and report
        // FAILED.
        requestmap.clear();
    	
    	amazonUserID = "";
        
        // The v2 service, the v2 observer and the v3 state are rebuilt only for non-Amazon builds.
        // The Amazon observer is registered in onStart instead.
        if (PlatformUtils.isAmazon() == 0)
        {
	        // For v2
	        mHandler = new Handler();
	        mIAPPurchaseObserver = new IAPPurchaseObserver(mHandler);
	        
	        mBillingService = new BillingService();
	        mBillingService.setContext(context);
	
	        // For v3
	        mHelper = null;
	        mIAPv3Initialised = false;
	        mQueryInfoRequests = "";
	        mQueryList.clear();
        }
        
        readKey();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	amazonInitialised = false;
    	
        // A null observer makes every status go to native statusChanged.
        Initialise(this, null);
           
        // Runs after Initialise, so instance is set before native code can call the static IAP*
        // methods.
        initIAPFunctionPointers();
    }


    public void registerHandler()
    {
    	if (PlatformUtils.isAmazon() == 0)
    	{
	        if (!responseHandlerRegistered)
	            ResponseHandler.register(mIAPPurchaseObserver);
	        responseHandlerRegistered = true;
    	}
    }
    
    public void unregisterHandler()
    {
    	if (PlatformUtils.isAmazon() == 0)
    	{
	        if (responseHandlerRegistered)
	            ResponseHandler.unregister(mIAPPurchaseObserver);
	        responseHandlerRegistered = false;
    	}
    }
    
    /////////////////////////
    // Handler stuff and command messages
    
    private void sendStatusMessage(String productID, String status, boolean isProductID)
    {
    	// With an observer, non-product statuses are posted as "id:status" through the command
    	// handler and split apart again in COMMAND_SENDMESSAGE, while product statuses go to the
    	// observer directly. Without an observer, both go straight to native statusChanged on the
    	// calling thread.
    	if (mObserver != null)
    	{
    		if (!isProductID)
    			sendCommand(COMMAND_SENDMESSAGE, productID + ":" + status, 0);
    		else
    			mObserver.IAPCommandReceived(productID, status);
    	}
    	else
    		statusChanged(productID, status);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // A new Amazon observer is registered on every start.
        if (PlatformUtils.isAmazon() != 0)
        	PurchasingManager.registerObserver(new AmazonIAPObserver());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Safe to reach after IAPTerminate, because doTerminate checks the terminated flag.
    	doTerminate();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Refreshes the Amazon user ID each time the activity resumes.
    	if (PlatformUtils.isAmazon() != 0)
    		PurchasingManager.initiateGetUserIdRequest();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
     * messages to this application so that we can update the UI.
     */
    private class IAPPurchaseObserver extends PurchaseObserver {
        public IAPPurchaseObserver(Handler handler) {
            super(mActivity, handler);
        }

        @Override
        public void onBillingSupported(boolean supported, String type) {
            Log.i(TAG, "supported: " + supported);
            // A null type counts as "inapp". If billing is unsupported, the flag stays false and
            // nothing is sent.
            if (type == null || type.equals("inapp")) {
                if (supported) {
                	billingSupported = true;
                	sendStatusMessage("iap", "INITIALISED", false);
                }
            } else if (type.equals("subs")) {
                // no support for subscriptions
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
            Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

            if (developerPayload == null) {
                logProductActivity(itemId, purchaseState.toString());
            } else {
                logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
            }
            
            // Reports FINISHED only when the last action was a purchase. Restore completion is
            // reported separately through COMMAND_DELAYEDRESTOREFINISHED.
            if (action == actionType.ACTION_PURCHASE)
            	sendStatusMessage("purchase", "FINISHED", false);
        }

        @Override
        public void onPurchaseStateDBUpdate(Consts.PurchaseState purchaseState, String itemId,
                long purchaseTime, String developerPayload) {
                
            // Per-item states such as PURCHASED are delivered as product statuses, so they bypass
            // the command handler when an observer is set.
            sendStatusMessage(itemId, purchaseState.toString(), true);
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
            Log.d(TAG, request.mProductId + ": " + responseCode);
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
               Log.i(TAG, "purchase was successfully sent to server");
               logProductActivity(request.mProductId, "sending purchase request");
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
               Log.i(TAG, "user canceled purchase");
               logProductActivity(request.mProductId, "dismissed purchase dialog");
               sendStatusMessage("purchase", "DISMISSED", false);
            } else {
               Log.i(TAG, "purchase failed");
               logProductActivity(request.mProductId, "request purchase returned " + responseCode);
               sendStatusMessage("purchase", "FAILED", false);
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.d(TAG, "completed RestoreTransactions request");
            } else {
            	Log.d(TAG, "RestoreTransactions error: " + responseCode);
            }

            // On success, FINISHED is posted 200 ms later rather than at once. On failure, FAILED
            // is sent immediately.
            if (responseCode == Consts.ResponseCode.RESULT_OK)
            	sendCommand(COMMAND_DELAYEDRESTOREFINISHED, "", 200);
            else
            	sendStatusMessage("restore", "FAILED", false);
        }

    	public void onMarketBillingServiceCrashed()
    	{
    		sendStatusMessage("service", "CRASHED", false);
    	}

    	public void onMarketBillingServiceStateChanged(boolean isConnected)
    	{
    		sendStatusMessage("service", isConnected?"CONNECTED":"DISCONNECTED", false);
    	}
    }

    /**
     * Packs the command code into arg1 and the payload into obj. A delay in milliseconds above
     * zero posts the message later; otherwise it joins the end of the queue at once.
     */
    static private void sendCommand(int msgid, Object message, long delay)
    {
    	Message msg = commandHandler.obtainMessage();
    	msg.arg1 = msgid;
    	msg.obj = message;
    	if (delay>0)
    		commandHandler.sendMessageDelayed(msg, delay);
    	else
    		commandHandler.sendMessage(msg);
    }
    
    /**
     * Writes product activity to the verbose log
     * @param productId
     * @param activityString
     */
    private void logProductActivity(String productId, String activityString) {
    	Log.v(TAG, productId + " : " + activityString);
    }

    static
    void doTerminate()
    {
    	// Runs teardown only once per initialisation.
    	if (terminated.get() == 0)
    	{
	    	if (instance!=null && PlatformUtils.isAmazon() == 0)
	    	{
	            instance.unregisterHandler();
	            if (instance.serviceBound)
	            	instance.mBillingService.unbind();
	            instance.serviceBound = false;
	            if (instance.mHelper!=null) 
	            	instance.mHelper.dispose();
	            instance.mHelper = null;
	    	}
	    	// Set on every path, including Amazon builds where nothing is torn down.
	    	terminated.set(1);
    	}
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    // Amazon IAP
    //---------------------------------------------------------------------------------------------------------------------

    private class AmazonIAPObserver extends BasePurchasingObserver
    {
        public AmazonIAPObserver()
        {
            super(IAPActivity.this);
    	}

        public void onSdkAvailable(final boolean isSandboxMode)
        {
        	Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
        	// Amazon readiness is signalled here, not in Init. Init sends INITIALISED only if this
        	// callback has already run.
        	billingSupported = true;
            amazonInitialised = true;
            PurchasingManager.initiateGetUserIdRequest();
        }
        
        public void onPurchaseResponse(PurchaseResponse purchaseResponse)
        {
        	if (!purchaseResponse.getUserId().equals(amazonUserID))
        	{
        		amazonUserID = purchaseResponse.getUserId();
        	}
        	
        	// The entry is removed as it is read, so each request ID is resolved once and the map
        	// does not grow.
        	String pid = purchaseResponse.getRequestId();
        	String product;
			synchronized (requestmutex) {
				product = requestmap.get(pid);
				requestmap.remove(pid);
			}
			
	        // A response whose request ID is not in the map reports FAILED, even when the store
	        // reports success.
	        if (
	        		product != null && 
	        			(purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED || 
	        			purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL))
	        {
	        	sendStatusMessage(product, "PURCHASED", true);
	        	sendStatusMessage("purchase", "FINISHED", false);
	        }
	        else
	        {
	        	sendStatusMessage("purchase", "FAILED", false);
	        }
        }

        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
        {
        	// Revoked SKUs are reported as REFUNDED before the request status is examined.
        	for(String sku : purchaseUpdatesResponse.getRevokedSkus())
        		sendStatusMessage(sku, "REFUNDED", true);
        	
        	switch(purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus())
    	 	{
    	     	case FAILED:
    	     		sendStatusMessage("restore", "FAILED", false);
    	 		    break;
    	     	case SUCCESSFUL:
    	     		// Only ENTITLED receipts are reported as PURCHASED; other item types are
    	     		// skipped.
    	     		for(Receipt r : purchaseUpdatesResponse.getReceipts())
    	     		{
		     			if (r.getItemType() == Item.ItemType.ENTITLED)
		     				sendStatusMessage(r.getSku(), "PURCHASED", true);
		     		}
		     		// Results come in pages. The next page is requested from the returned offset,
		     		// and FINISHED is sent only after the last page.
		     		if(purchaseUpdatesResponse.isMore())
		     			PurchasingManager.initiatePurchaseUpdatesRequest(purchaseUpdatesResponse.getOffset());
		     		else
		     			sendStatusMessage("restore", "FINISHED", false);
    		 	    break;
    	    }         	
        }
            
        public void onItemDataResponse(ItemDataResponse itemDataResponse)
        {
        	// Statuses other than the two successful ones send no message.
        	switch (itemDataResponse.getItemDataRequestStatus())
        	{
        		case SUCCESSFUL:
        		case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
	                Map<String,Item> items = itemDataResponse.getItemData();
	                for(String key : items.keySet())
	                {
	                	Item i = items.get(key);
						sendStatusMessage(i.getSku() 
								+ ":p:" + i.getPrice() 
								+ ":t:" + i.getTitle()
								+ ":d:" + i.getDescription(), "DESCRIPTION", false); 					
	                }        			
	                break;
        	}
        }
        		
	    public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse)
	    {
	    	// On failure, the previously known user ID is kept.
	    	if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL)
	    		amazonUserID = getUserIdResponse.getUserId();
	    }
    }



}
