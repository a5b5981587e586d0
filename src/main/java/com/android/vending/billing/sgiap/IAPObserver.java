package com.android.vending.billing.sgiap;

/** Hears IAPActivity's statuses in Java, in place of the game's native statusChanged. */
public interface IAPObserver {
	void IAPMessageReceived(String productID, String status);

	void IAPCommandReceived(String productID, String status);
}
