/*
 * Talks to Google Play's v3 billing service only for setup and product details. startSetup binds
 * the service, and the connection reports isBillingSupported to the setup listener.
 * queryInventoryAsync calls getSkuDetails on a worker thread and delivers an Inventory back on the
 * caller's thread. Both depend on mService, which is null before the connection arrives and after
 * a disconnect or dispose; outcomes are wrapped in IabResult with a v3 response code.
 */
package com.android.vending.billing.sgiap03;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/** Google Play's billing service v3, as far as it is used here: product details. */
public class IabHelper implements ServiceConnection {
	/**
	 * These are the v3 response codes used here: 0 means OK, 3 means billing unavailable and 6
	 * means error.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	private static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	private final Context mContext;
	private boolean mDebugLog;
	private boolean mBound;
	private IInAppBillingService mService;
	private OnIabSetupFinishedListener mSetupListener;

	/** The key would check v3 purchases; none are made here. */
	public IabHelper(Context context, String base64PublicKey) {
		// The application context outlives the caller's activity, so binding and unbinding use the
		// same context.
		mContext = context.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds the service and reports whether it sells in-app items. */
	public void startSetup(OnIabSetupFinishedListener listener) {
		mSetupListener = listener;
		mBound = mContext.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
		// A failed bind still gets an answer: onServiceConnected with a null binder finds no
		// service and reports BILLING_UNAVAILABLE (3) before startSetup returns.
		if (!mBound)
			onServiceConnected(null, null);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IInAppBillingService.Stub.asInterface(service);
		// The default of 3 covers a null service; an exception from the call gives 6 instead.
		int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		try {
			if (mService != null)
				response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
		} catch (Exception e) {
			response = BILLING_RESPONSE_RESULT_ERROR;
		}
		if (mDebugLog)
			Log.d(TAG, "isBillingSupported: " + response);
		// Every connection, including a later reconnection, reports to the same listener.
		mSetupListener.onIabSetupFinished(new IabResult(response, "In-app billing setup"));
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	/** Asks for the skus' details on a worker thread; the listener hears on the caller's thread. */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// The Handler is created on the calling thread, so that thread needs a Looper; the
		// listener runs there.
		final Handler handler = new Handler();
		// The copy is taken before the thread starts, so later changes the caller makes to
		// moreSkus do not reach the request.
		final ArrayList<String> skus = new ArrayList<String>(moreSkus);
		new Thread(() -> {
			Inventory inventory = new Inventory();
			int response = BILLING_RESPONSE_RESULT_OK;
			try {
				// When querySkuDetails is false, the listener gets an empty Inventory with OK.
				if (querySkuDetails) {
					Bundle request = new Bundle();
					request.putStringArrayList("ITEM_ID_LIST", skus);
					// If the service is not connected, mService is null and the call throws, which
					// ends as ERROR (6).
					Bundle reply = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", request);
					response = reply.getInt("RESPONSE_CODE");
					// A non-OK code leaves the inventory empty, but the code is passed on in the
					// result.
					if (response == BILLING_RESPONSE_RESULT_OK)
						for (String json : reply.getStringArrayList("DETAILS_LIST"))
							inventory.addSkuDetails(new SkuDetails(json));
				}
			} catch (Exception e) {
				Log.e(TAG, "querying sku details failed", e);
				response = BILLING_RESPONSE_RESULT_ERROR;
			}
			final IabResult result = new IabResult(response, "Inventory query");
			handler.post(() -> listener.onQueryInventoryFinished(result, inventory));
		}).start();
	}

	/** Claims only a purchase flow's result that this helper started; it starts none. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		// Unbinds only after a successful bind; a second call does nothing.
		if (mBound)
			mContext.unbindService(this);
		mBound = false;
		mService = null;
	}
}
