/*
 * Drives Google Play's v2 billing service. run sends a request at once when the service is
 * connected; otherwise it queues the request, binds the store's service once and registers this
 * object for the store's three broadcast actions. send hands each request's Bundle to the service.
 * An immediate RESULT_OK with a REQUEST_ID parks the request in mSentRequests until a
 * RESPONSE_CODE broadcast with that id arrives; any other answer is reported at once. An
 * IN_APP_NOTIFY broadcast leads to a GET_PURCHASE_INFORMATION request, and its
 * PURCHASE_STATE_CHANGED answer is verified, reported order by order and confirmed. Every result
 * reaches the app only through ResponseHandler.post.
 */
package com.android.vending.billing.sgiap;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.android.vending.billing.sgiap.Consts.PurchaseState;
import com.android.vending.billing.sgiap.Consts.ResponseCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Google Play's billing service v2: binds it when a request needs it, queues requests until it is
 * connected, keeps sent ones by REQUEST_ID and hears the store's broadcasts.
 */
public class BillingService extends BroadcastReceiver implements ServiceConnection {
	private static final String TAG = "BillingService";

	/**
	 * Set through setContext, which must come before any request, because requests read the
	 * package name from it and run binds with it.
	 */
	private Context mContext;
	/**
	 * Non-null only from onServiceConnected until a disconnect, a RemoteException in send, or
	 * unbind; run treats null as "queue and bind".
	 */
	private IMarketBillingService mService;
	/**
	 * True once bindService succeeded, which is also when this receiver was registered, so unbind
	 * undoes both under this one flag.
	 */
	private boolean mBound;
	/**
	 * Requests made while the service was not connected; onServiceConnected sends them in arrival
	 * order.
	 */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Requests the store accepted under a REQUEST_ID, waiting for their RESPONSE_CODE broadcast;
	 * onReceive removes each one as its broadcast comes, so a repeated broadcast for the same id
	 * is ignored.
	 */
	private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

	/** A request; the store answers at once, and later by broadcast to one it gave a REQUEST_ID. */
	class BillingRequest {
		final Bundle mRequest = new Bundle();

		BillingRequest(String method) {
			// Fields that every v2 request carries: the method name, API version 2 and the calling
			// package.
			mRequest.putString("BILLING_REQUEST", method);
			mRequest.putInt("BILLING_REQUEST_API_VERSION", 2);
			mRequest.putString("BILLING_REQUEST_PACKAGE_NAME", mContext.getPackageName());
		}

		/** The store took the request under a REQUEST_ID. */
		void onSent(Bundle response) {
		}

		void responseCodeReceived(ResponseCode responseCode) {
			Log.d(TAG, mRequest.getString("BILLING_REQUEST") + ": " + responseCode);
		}

		/**
		 * After a RemoteException, mService is cleared so the next run queues instead of calling
		 * the dead binder, and observers hear onMarketBillingServiceCrashed.
		 */
		void send() {
			try {
				Bundle response = mService.sendBillingRequest(mRequest);
				// An unknown number maps to RESULT_ERROR; for example, 9 gives RESULT_ERROR
				// through ResponseCode.valueOf.
				ResponseCode code = ResponseCode.valueOf(response.getInt("RESPONSE_CODE"));
				// Without a REQUEST_ID no broadcast will follow, so even RESULT_OK is reported
				// here. For example, CHECK_BILLING_SUPPORTED answered with RESULT_OK and no id
				// gives onBillingSupported(true, type) at once.
				if (code == ResponseCode.RESULT_OK && response.containsKey("REQUEST_ID")) {
					mSentRequests.put(response.getLong("REQUEST_ID"), this);
					onSent(response);
				} else
					responseCodeReceived(code);
			} catch (RemoteException e) {
				Log.w(TAG, "remote billing service crashed");
				mService = null;
				ResponseHandler.post(o -> o.onMarketBillingServiceCrashed());
			}
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;

		RequestPurchase(String itemId, String itemType, String developerPayload) {
			super("REQUEST_PURCHASE");
			mProductId = itemId;
			mRequest.putString("BILLING_REQUEST_ITEM_ID", itemId);
			mRequest.putString("BILLING_REQUEST_ITEM_TYPE", itemType);
			mRequest.putString("BILLING_REQUEST_DEVELOPER_PAYLOAD", developerPayload);
		}

		@Override
		void onSent(Bundle response) {
			// The buy page comes in the immediate response; the purchase outcome itself arrives
			// later by broadcast.
			final PendingIntent buyPage = response.getParcelable("PURCHASE_INTENT");
			ResponseHandler.post(o -> o.startBuyPageActivity(buyPage));
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.post(o -> o.onRequestPurchaseResponse(this, responseCode));
		}
	}

	public class RestoreTransactions extends BillingRequest {
		RestoreTransactions() {
			super("RESTORE_TRANSACTIONS");
			// Security remembers the fresh nonce, so the signed restore data can later be matched
			// to a request sent from here.
			mRequest.putLong("BILLING_REQUEST_NONCE", Security.generateNonce());
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.post(o -> o.onRestoreTransactionsResponse(this, responseCode));
		}
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void checkBillingSupported(final String itemType) {
		// The anonymous subclass captures itemType, so the answer says which type was asked about.
		BillingRequest request = new BillingRequest("CHECK_BILLING_SUPPORTED") {
			@Override
			void responseCodeReceived(ResponseCode responseCode) {
				ResponseHandler.post(o -> o.onBillingSupported(responseCode == ResponseCode.RESULT_OK, itemType));
			}
		};
		request.mRequest.putString("BILLING_REQUEST_ITEM_TYPE", itemType);
		run(request);
	}

	public void requestPurchase(String productId, String itemType, String developerPayload) {
		run(new RequestPurchase(productId, itemType, developerPayload));
	}

	public void restoreTransactions() {
		run(new RestoreTransactions());
	}

	private void run(BillingRequest request) {
		if (mService != null) {
			request.send();
			return;
		}
		mPendingRequests.add(request);
		// This short-circuits, so an existing binding is never repeated and the receiver is
		// registered only after a successful bind. After a failed bind, mBound stays false and the
		// request stays queued, so the next run tries to bind again.
		if (!mBound && (mBound = mContext.bindService(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				this, Context.BIND_AUTO_CREATE))) {
			IntentFilter filter = new IntentFilter(Consts.ACTION_RESPONSE_CODE);
			filter.addAction(Consts.ACTION_NOTIFY);
			filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
			mContext.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
		}
	}

	/** Asks for the purchase data of the store's notifications, or confirms that they were handled. */
	private void notifications(String method, String[] notifyIds) {
		BillingRequest request = new BillingRequest(method);
		// Only GET_PURCHASE_INFORMATION carries a nonce, because its answer is signed data that
		// Security checks against the nonces it knows.
		if (method.equals("GET_PURCHASE_INFORMATION"))
			request.mRequest.putLong("BILLING_REQUEST_NONCE", Security.generateNonce());
		request.mRequest.putStringArray("BILLING_REQUEST_NOTIFY_IDS", notifyIds);
		run(request);
	}

	public void unbind() {
		if (mBound) {
			// Registration happened only together with a successful bind, so both are undone under
			// the same flag.
			mContext.unregisterReceiver(this);
			mContext.unbindService(this);
		}
		mBound = false;
		mService = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		ResponseHandler.post(o -> o.onMarketBillingServiceStateChanged(true));
		// The loop stops when a send hits a RemoteException and clears mService; the remaining
		// requests stay queued.
		while (mService != null && !mPendingRequests.isEmpty())
			mPendingRequests.remove().send();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
		ResponseHandler.post(o -> o.onMarketBillingServiceStateChanged(false));
	}

	/** The store's broadcasts: a request's response code, a new notification, and purchase data. */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
			// A missing request_id reads as -1, which matches no entry, and an id that is not in
			// the map is ignored.
			BillingRequest request = mSentRequests.remove(intent.getLongExtra("request_id", -1));
			if (request != null)
				request.responseCodeReceived(ResponseCode.valueOf(intent.getIntExtra("response_code", -1)));
		} else if (Consts.ACTION_NOTIFY.equals(action))
			notifications("GET_PURCHASE_INFORMATION", new String[] { intent.getStringExtra("notification_id") });
		else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action))
			purchaseStateChanged(intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
	}

	/** Reports each verified order, then confirms the notifications it came with. */
	private void purchaseStateChanged(String signedData, String signature) {
		// A null result means a bad signature, an unknown nonce or unreadable data; then nothing
		// is reported and nothing is confirmed.
		JSONArray orders = Security.verifyPurchase(signedData, signature);
		if (orders == null)
			return;
		ArrayList<String> notifyIds = new ArrayList<String>();
		for (int i = 0; i < orders.length(); i++) {
			JSONObject order = orders.optJSONObject(i);
			// A missing purchaseState reads as -1 and becomes CANCELED.
			final PurchaseState state = PurchaseState.valueOf(order.optInt("purchaseState", -1));
			final String productId = order.optString("productId");
			// developerPayload is null when the order has none, not an empty string.
			final String developerPayload = order.optString("developerPayload", null);
			final long purchaseTime = order.optLong("purchaseTime");
			if (order.has("notificationId"))
				notifyIds.add(order.optString("notificationId"));
			// Both callbacks run together on the observer's Handler, with the quantity fixed at 1.
			ResponseHandler.post(o -> {
				o.onPurchaseStateChange(state, productId, 1, purchaseTime, developerPayload);
				o.onPurchaseStateDBUpdate(state, productId, purchaseTime, developerPayload);
			});
		}
		// Only orders that carried a notificationId are confirmed; if none did, no request is
		// sent.
		if (!notifyIds.isEmpty())
			notifications("CONFIRM_NOTIFICATIONS", notifyIds.toArray(new String[0]));
	}
}
