/*
 * Robolectric tests for IAPActivity's Amazon path. launch sets the manufacturer to "Amazon" so
 * PlatformUtils.isAmazon returns 1, resets PurchasingManager's static catalogue, owned, revoked
 * and paid state, and starts the activity. Statuses come from NativeShadow's static list, which is
 * cleared after startup settles so each test sees only its own.
 */
package com.android.vending.billing.sgiap;

import static com.android.vending.billing.sgiap.IAPActivityTest.init;
import static com.android.vending.billing.sgiap.IAPActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The Amazon Appstore: IAPActivity on an Amazon device, against the stand-in SDK. */
@RunWith(RobolectricTestRunner.class)
public class AmazonTest {
	final List<String> statuses = NativeShadow.statuses;

	@Before
	public void launch() throws Exception {
		ShadowBuild.setManufacturer("Amazon");
		PurchasingManager.catalogue.clear();
		PurchasingManager.owned.clear();
		PurchasingManager.revoked.clear();
		PurchasingManager.paid = false;
		// Four entitled items named a, b, c and r, each priced "$1", with titles such as "Ta".
		for (String sku : List.of("a", "b", "c", "r"))
			PurchasingManager.catalogue.put(sku, new Item(sku, Item.ItemType.ENTITLED, "$1", "T" + sku, "D " + sku));
		Robolectric.buildActivity(IAPActivity.class).setup();
		settle();
		statuses.clear();
	}

	@Test
	public void initOnceSdkIsAvailable() throws Exception {
		init();
		assertEquals(List.of("iap INITIALISED"), statuses);
	}

	@Test
	public void queryInfoDescribesKnownItems() throws Exception {
		IAPActivity.IAPQueryInfo("a,gone,b");
		settle();
		// "gone" is not in the catalogue, so only a and b produce statuses.
		assertEquals(2, statuses.size());
		assertTrue(statuses.contains("b:p:$1:t:Tb:d:D b DESCRIPTION"));
	}

	@Test
	public void purchaseFailsUnpaidAndFinishesPaid() throws Exception {
		IAPActivity.IAPPurchase("a");
		settle();
		PurchasingManager.paid = true;
		IAPActivity.IAPPurchase("a");
		settle();
		// The unpaid attempt fails; the paid one reports the item and then a single FINISHED.
		assertEquals(List.of("purchase FAILED", "a PURCHASED", "purchase FINISHED"), statuses);
	}

	@Test
	public void restoreWalksPagesOnce() throws Exception {
		PurchasingManager.owned.addAll(List.of("a", "b", "c"));
		PurchasingManager.revoked.add("r");
		IAPActivity.IAPRestore();
		settle();
		// The revoked item comes first as REFUNDED, then the owned items in order, and FINISHED
		// appears exactly once.
		assertEquals(List.of("r REFUNDED", "a PURCHASED", "b PURCHASED", "c PURCHASED", "restore FINISHED"), statuses);
	}
}
