/*
 * Serves as the base for the app's billing listener. ResponseHandler hands each result to the
 * registered subclass through post, which moves the call onto the Handler given at construction,
 * so every abstract callback runs on that Handler's thread. startBuyPageActivity launches the
 * store's buy page over the held activity.
 */
package com.android.vending.billing.sgiap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import java.util.function.Consumer;

/** Hears the billing service's answers; every callback runs on the given Handler. */
public abstract class PurchaseObserver {
	private final Activity mActivity;
	/**
	 * Callbacks run on the thread whose looper this Handler uses.
	 */
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onPurchaseStateDBUpdate(Consts.PurchaseState purchaseState, String itemId,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	public abstract void onMarketBillingServiceCrashed();

	public abstract void onMarketBillingServiceStateChanged(boolean isConnected);

	void post(final Consumer<PurchaseObserver> callback) {
		// Defers the call until the Handler's looper reaches it, then passes this observer as the
		// argument.
		mHandler.post(() -> callback.accept(this));
	}

	/** Shows the store's buy page over the activity. */
	void startBuyPageActivity(PendingIntent pendingIntent) {
		try {
			// The empty fill-in Intent and zero flags send the PendingIntent unchanged. No result
			// comes back to the activity; the outcome arrives through BillingService's broadcasts.
			mActivity.startIntentSender(pendingIntent.getIntentSender(), new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e("PurchaseObserver", "cannot start buy page", e);
		}
	}
}
