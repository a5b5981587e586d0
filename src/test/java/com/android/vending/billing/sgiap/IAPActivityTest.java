/*
 * Robolectric tests for IAPActivity on the Google Play path. launch routes the v2 and v3 bind
 * intents to the PlayStore object's binders, adds one product to its catalogue and starts the
 * activity. Each test calls IAPActivity's static entry points, runs settle and compares the
 * statuses that NativeShadow recorded. payWithKeyOf lets the store sign purchases and gives the
 * app either a matching or an unrelated public key, which decides whether Security accepts the
 * signed data.
 */
package com.android.vending.billing.sgiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.PlayStore;
import com.android.vending.billing.IMarketBillingService;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Google Play: IAPActivity as the host launches it, against the stand-in store. */
@RunWith(RobolectricTestRunner.class)
public class IAPActivityTest {
	static final String V2 = "com.android.vending.billing.MarketBillingService.BIND";
	static final String V3 = "com.android.vending.billing.InAppBillingService.BIND";
	/**
	 * This is the same static list that NativeShadow fills; launch clears it because it persists
	 * between tests.
	 */
	final List<String> statuses = NativeShadow.statuses;
	final Application app = RuntimeEnvironment.getApplication();
	final PlayStore store = new PlayStore(app);
	IAPActivity activity;

	@Before
	public void launch() {
		statuses.clear();
		// The binders are registered before the activity starts, so its first bindService calls
		// already find them.
		bind(V2, store.v2);
		bind(V3, store.v3);
		store.catalogue.put("sword", new String[] { "$1", "Sword", "Sharp blade" });
		activity = Robolectric.buildActivity(IAPActivity.class).setup().get();
	}

	void bind(String action, IBinder binder) {
		// Makes bindService with this action and package connect to the given binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(action).setPackage("com.android.vending"), new ComponentName("com.android.vending", action), binder);
	}

	/** Runs the main looper, its delayed messages and what worker threads post to it. */
	static void settle() throws InterruptedException {
		// 50 rounds of 250 ms give 12.5 s of simulated looper time, and the 10 ms real sleeps (0.5
		// s in all) let worker threads, such as queryInventoryAsync's, post their results back.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Thread.sleep(10);
		}
	}

	static void init() throws InterruptedException {
		IAPActivity.IAPInit();
		settle();
	}

	/** Pays with a fresh key pair whose public half the app is given. */
	void payWithKeyOf(boolean appHasKey) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		store.signingKey = keys.getPrivate();
		store.paid = true;
		// With appHasKey false, the app gets the public half of a second pair, so the signature
		// check in Security fails.
		KeyPair appKeys = appHasKey ? keys : generator.generateKeyPair();
		IAPActivity.IAPSetConfigParam("publickey", Base64.getEncoder().encodeToString(appKeys.getPublic().getEncoded()));
	}

	@Test
	public void startReadsKeyAndInitialises() throws Exception {
		assertTrue(NativeShadow.pointersInitialised);
		File apk = File.createTempFile("assets", ".zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/iapkey.txt"));
			// For the assertion to hold, readKey must drop the trailing newline.
			zip.write("KEY64\n".getBytes());
		}
		activity.getAssets().addAssetPath(apk.getPath());
		activity.readKey();
		assertEquals("KEY64", Security.base64EncodedPublicKey);
		init();
		assertEquals(List.of("service CONNECTED", "iap INITIALISED"), statuses);
		// The v3 helper started no purchase flow, so it does not claim the result.
		assertFalse(activity.handleActivityResult(1, 0, null));
	}

	@Test
	public void terminateUnbindsBothServices() throws Exception {
		init();
		IAPActivity.IAPTerminate();
		settle();
		// Two connections are unbound: one for the v2 BillingService and one for the v3 IabHelper.
		assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
		assertNull(activity.mHelper);
	}

	@Test
	public void observerHearsMessagesAndProductStates() throws Exception {
		List<String> heard = new ArrayList<String>();
		activity.Initialise(activity, new IAPObserver() {
			public void IAPMessageReceived(String productID, String status) {
				heard.add("message " + productID + " " + status);
			}

			public void IAPCommandReceived(String productID, String status) {
				heard.add("command " + productID + " " + status);
			}
		});
		payWithKeyOf(true);
		init();
		IAPActivity.IAPQueryInfo("sword");
		IAPActivity.IAPPurchase("sword");
		settle();
		assertTrue(heard.toString(), heard.containsAll(List.of("message iap INITIALISED",
				"message sword:p:$1:t:Sword:d:Sharp blade DESCRIPTION", "command sword PURCHASED")));
		// With an IAPObserver set, statuses go to it instead of the native statusChanged, so the
		// recorded list stays empty. containsAll is used because the product details come from a
		// worker thread, so their order against the purchase is not fixed.
		assertTrue(statuses.isEmpty());
	}

	@Test
	public void purchaseDismissedFailedAndFinishedOnce() throws Exception {
		init();
		// The store is unpaid here, which leads to DISMISSED; the next call asks for "shield",
		// which is not in the catalogue and leads to FAILED.
		IAPActivity.IAPPurchase("sword");
		settle();
		IAPActivity.IAPPurchase("shield");
		settle();
		payWithKeyOf(true);
		IAPActivity.IAPPurchase("sword");
		settle();
		Intent signed = null;
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if (sent.hasExtra("inapp_signed_data"))
				signed = sent;
		// Replaying the signed broadcast reuses a nonce that Security already removed, so
		// verifyPurchase refuses it and "sword PURCHASED" appears only once.
		app.sendBroadcast(signed);
		settle();
		assertEquals(List.of("service CONNECTED", "iap INITIALISED", "purchase DISMISSED", "purchase FAILED",
				"purchase FINISHED", "sword PURCHASED"), statuses);
	}

	@Test
	public void purchaseSignedWithAnotherKeyIsRefused() throws Exception {
		payWithKeyOf(false);
		init();
		IAPActivity.IAPPurchase("sword");
		settle();
		// Only the startup statuses remain; no status is recorded for the purchase.
		assertEquals(List.of("service CONNECTED", "iap INITIALISED"), statuses);
	}

	@Test
	public void restoreReportsOwnedItemsThenFinished() throws Exception {
		store.owned.add("sword");
		payWithKeyOf(true);
		init();
		IAPActivity.IAPRestore();
		settle();
		// subList(2, …) skips "service CONNECTED" and "iap INITIALISED".
		assertEquals(List.of("sword PURCHASED", "restore FINISHED"), statuses.subList(2, statuses.size()));
	}

	@Test
	public void serviceThatThrowsIsReportedCrashed() throws Exception {
		bind(V2, new IMarketBillingService.Stub() {
			public Bundle sendBillingRequest(Bundle request) throws RemoteException {
				// Every request to the v2 service throws, so BillingService.send posts
				// onMarketBillingServiceCrashed, which shows as "service CRASHED" where "iap
				// INITIALISED" would be.
				throw new RemoteException();
			}
		});
		init();
		assertEquals(List.of("service CONNECTED", "service CRASHED"), statuses);
	}

	@Test
	public void queryInfoSendsBatchesOfFifteen() throws Exception {
		StringBuilder ids = new StringBuilder("gone,");
		for (int i = 0; i < 16; i++) {
			store.catalogue.put("i" + i, new String[] { "$" + i, "T" + i, "D " + i });
			// The ids become "gone,,i0,…,i7,,,i8,…,i15": empty entries and the unknown "gone"
			// mixed with 16 known items.
			ids.append(i == 8 ? ",," : ",").append("i" + i);
		}
		init();
		IAPActivity.IAPQueryInfo(ids.toString());
		settle();
		// 18 is the two startup statuses plus one DESCRIPTION for each of the 16 known items. i15
		// is the 17th non-empty id, so it comes back only if a second batch is sent.
		assertEquals(18, statuses.size());
		assertTrue(statuses.contains("i15:p:$15:t:T15:d:D 15 DESCRIPTION"));
	}

	@Test
	public void missingV3ServiceLeavesQueriesQueued() throws Exception {
		// With a null binder, the v3 setup finds no service and reports BILLING_UNAVAILABLE, so v3
		// is never initialised.
		bind(V3, null);
		init();
		IAPActivity.IAPQueryInfo("sword");
		settle();
		assertFalse(activity.mIAPv3Initialised);
		// The query stays queued as a comma-joined string, and only the two startup statuses are
		// recorded.
		assertEquals(",sword", activity.mQueryInfoRequests);
		assertEquals(2, statuses.size());
	}
}
