// Stand-in for the Amazon IAP SDK v1, which no registry serves, and the Appstore behind it, on its
// own state, which only a test sets: catalogue, owned and revoked skus, and "paid" (by default not).
// Each answer reaches the observer registered at the request later, on the main thread.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

public class PurchasingManager {
	/** Receipts in one page of purchase updates. */
	static final int PAGE_SIZE = 2;

	public static final Map<String, Item> catalogue = new LinkedHashMap<>();
	public static final Set<String> owned = new LinkedHashSet<>();
	public static final Set<String> revoked = new LinkedHashSet<>();
	public static String userId = "sandbox-user";
	public static boolean paid;

	private static BasePurchasingObserver observer;
	private static int lastRequestId;

	/** Posts the answer to a new request, whose id it returns. */
	private static String answer(BiConsumer<BasePurchasingObserver, String> call) {
		final BasePurchasingObserver to = observer;
		final String requestId = String.valueOf(++lastRequestId);
		new Handler(Looper.getMainLooper()).post(() -> call.accept(to, requestId));
		return requestId;
	}

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		answer((o, id) -> o.onSdkAvailable(true));
	}

	public static String initiateGetUserIdRequest() {
		return answer((o, id) -> o.onGetUserIdResponse(
				new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, userId)));
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		final Map<String, Item> items = new HashMap<>();
		for (String sku : skus)
			if (catalogue.containsKey(sku))
				items.put(sku, catalogue.get(sku));
		final ItemDataResponse.ItemDataRequestStatus status = items.size() < skus.size()
				? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS
				: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL;
		return answer((o, id) -> o.onItemDataResponse(new ItemDataResponse(status, items)));
	}

	/** An entitled item that is paid for becomes owned. */
	public static String initiatePurchaseRequest(String sku) {
		final PurchaseRequestStatus status = !catalogue.containsKey(sku) ? PurchaseRequestStatus.INVALID_SKU
				: owned.contains(sku) ? PurchaseRequestStatus.ALREADY_ENTITLED
				: !paid ? PurchaseRequestStatus.FAILED : PurchaseRequestStatus.SUCCESSFUL;
		if (status == PurchaseRequestStatus.SUCCESSFUL && catalogue.get(sku).getItemType() == Item.ItemType.ENTITLED)
			owned.add(sku);
		return answer((o, id) -> o.onPurchaseResponse(new PurchaseResponse(id, userId, status)));
	}

	/** One page of receipts for the owned items from the offset on; revoked skus come with the first. */
	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		final List<String> skus = new ArrayList<>(owned);
		final int end = Math.min(skus.size(), offset.index + PAGE_SIZE);
		final Set<Receipt> receipts = new LinkedHashSet<>();
		for (String sku : skus.subList(offset.index, end))
			receipts.add(new Receipt(catalogue.get(sku)));
		final Set<String> revokedSkus = new LinkedHashSet<>();
		if (offset.index == 0)
			revokedSkus.addAll(revoked);
		return answer((o, id) -> o.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts, revokedSkus,
				new Offset(end), end < skus.size())));
	}
}
