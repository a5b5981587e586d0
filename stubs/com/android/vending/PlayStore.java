// Stand-in for Google Play's billing services v2 and v3, which can't run here. It does the store's
// side of both protocols on its own state, which only a test sets: the catalogue, the owned items,
// whether the buyer pays (by default the buyer cancels) and the key it signs purchase data with
// (by default none: the data goes unsigned and the app refuses it). Bind its two binders as
// Android would bind the store's services.
package com.android.vending;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.IMarketBillingService;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PlayStore {
	/** sku to price, title and description. */
	public final Map<String, String[]> catalogue = new LinkedHashMap<>();
	public final Set<String> owned = new LinkedHashSet<>();
	public boolean paid;
	public PrivateKey signingKey;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<String, String> mNotifications = new HashMap<>();
	private long mLastId;

	public PlayStore(Context context) {
		mContext = context;
	}

	public final IMarketBillingService.Stub v2 = new IMarketBillingService.Stub() {
		@Override
		public Bundle sendBillingRequest(Bundle request) {
			String method = request.getString("BILLING_REQUEST");
			String pkg = request.getString("BILLING_REQUEST_PACKAGE_NAME");
			String sku = request.getString("BILLING_REQUEST_ITEM_ID");
			String[] ids = request.getStringArray("BILLING_REQUEST_NOTIFY_IDS");
			long nonce = request.getLong("BILLING_REQUEST_NONCE"), requestId = ++mLastId;
			Bundle reply = new Bundle();
			reply.putInt("RESPONSE_CODE", 0);
			List<Map<String, Object>> orders = new ArrayList<>();
			switch (method) {
			case "CHECK_BILLING_SUPPORTED":
				return reply;
			case "REQUEST_PURCHASE":
				if (!catalogue.containsKey(sku)) {
					reply.putInt("RESPONSE_CODE", 4);
					return reply;
				}
				reply.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(mContext, 0,
						new Intent("com.android.vending.BUY"), PendingIntent.FLAG_IMMUTABLE));
				// The stub settles the purchase and queues its broadcasts as soon as the request
				// arrives, and the PendingIntent it returns only points at a bare BUY action. In
				// the real store, the outcome comes only after the app launches that intent and
				// the user finishes checkout.
				broadcast(pkg, responseCode(requestId, paid ? 0 : 1));
				if (paid) {
					owned.add(sku);
					mNotifications.put("n" + requestId, sku);
					broadcast(pkg, new Intent("com.android.vending.billing.IN_APP_NOTIFY")
							.putExtra("notification_id", "n" + requestId));
				}
				break;
			case "GET_PURCHASE_INFORMATION":
				for (String id : ids)
					if (mNotifications.containsKey(id))
						orders.add(order(pkg, mNotifications.get(id), id));
				purchaseStateChanged(pkg, nonce, orders);
				break;
			case "CONFIRM_NOTIFICATIONS":
				mNotifications.keySet().removeAll(List.of(ids));
				break;
			case "RESTORE_TRANSACTIONS":
				for (String item : owned)
					orders.add(order(pkg, item, null));
				if (!orders.isEmpty())
					purchaseStateChanged(pkg, nonce, orders);
				break;
			default:
				reply.putInt("RESPONSE_CODE", 5);
				return reply;
			}
			reply.putLong("REQUEST_ID", requestId);
			if (!method.equals("REQUEST_PURCHASE"))
				broadcast(pkg, responseCode(requestId, 0));
			return reply;
		}
	};

	public final IInAppBillingService.Stub v3 = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
			ArrayList<String> details = new ArrayList<>();
			Bundle reply = new Bundle();
			if (skus == null || skus.size() > 20) {
				reply.putInt("RESPONSE_CODE", 5);
				return reply;
			}
			for (String sku : skus) {
				String[] item = catalogue.get(sku);
				if (item != null)
					details.add(new JSONObject(Map.of("productId", sku, "type", "inapp",
							"price", item[0], "title", item[1], "description", item[2])).toString());
			}
			reply.putInt("RESPONSE_CODE", 0);
			reply.putStringArrayList("DETAILS_LIST", details);
			return reply;
		}
	};

	private Map<String, Object> order(String pkg, String sku, String notificationId) {
		Map<String, Object> order = new HashMap<>(Map.of("orderId", "o" + ++mLastId,
				"packageName", pkg, "productId", sku, "purchaseTime", System.currentTimeMillis(),
				"purchaseState", 0));
		if (notificationId != null)
			order.put("notificationId", notificationId);
		return order;
	}

	private void purchaseStateChanged(String pkg, long nonce, List<Map<String, Object>> orders) {
		String data = new JSONObject(Map.of("nonce", nonce, "orders", orders)).toString(), signature = "";
		try {
			if (signingKey != null) {
				Signature sig = Signature.getInstance("SHA1withRSA");
				sig.initSign(signingKey);
				sig.update(data.getBytes("UTF-8"));
				signature = Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		broadcast(pkg, new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", data).putExtra("inapp_signature", signature));
	}

	private static Intent responseCode(long requestId, int code) {
		return new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId)
				.putExtra("response_code", code);
	}

	/** Sends to the app later, on the main thread, as the store's replies come. */
	private void broadcast(String pkg, Intent intent) {
		mHandler.post(() -> mContext.sendBroadcast(intent.setPackage(pkg)));
	}
}
