package com.android.vending.billing.sgiap;

import java.util.function.Consumer;

/** Hands the billing service's answers to the one registered PurchaseObserver, or drops them. */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer)
			sPurchaseObserver = null;
	}

	static synchronized void post(Consumer<PurchaseObserver> callback) {
		if (sPurchaseObserver != null)
			sPurchaseObserver.post(callback);
	}
}
