/*
 * Maps the v2 service's numeric response codes and purchase states to enums by position, and names
 * the broadcast actions that BillingService listens for.
 */
package com.android.vending.billing.sgiap;

/** Google Play's billing service v2: its codes (by number) and broadcasts. */
public class Consts {
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		public static ResponseCode valueOf(int index) {
			// For example, 4 gives RESULT_ITEM_UNAVAILABLE, while -1 or 7 falls back to
			// RESULT_ERROR.
			return index >= 0 && index < values().length ? values()[index] : RESULT_ERROR;
		}
	}

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		public static PurchaseState valueOf(int index) {
			// A number out of range falls back to CANCELED, so a missing purchaseState (-1) is
			// never reported as PURCHASED.
			return index >= 0 && index < values().length ? values()[index] : CANCELED;
		}
	}

	static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
}
