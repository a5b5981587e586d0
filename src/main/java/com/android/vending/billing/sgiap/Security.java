package com.android.vending.billing.sgiap;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Checks purchase data from the store: its signature under the app's key, and its nonce. */
public class Security {
	private static final String TAG = "Security";

	/** The store's public key for this app, base64 X.509 RSA; null: no purchase is accepted. */
	public static String base64EncodedPublicKey;

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

	static synchronized long generateNonce() {
		long nonce = RANDOM.nextLong();
		sKnownNonces.add(nonce);
		return nonce;
	}

	/** The orders in signedData, or null unless it is signed with the key and holds a nonce we sent. */
	static synchronized JSONArray verifyPurchase(String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64EncodedPublicKey, Base64.DEFAULT))));
			sig.update(signedData.getBytes("UTF-8"));
			JSONObject json = new JSONObject(signedData);
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT)) && sKnownNonces.remove(json.getLong("nonce")))
				return json.getJSONArray("orders");
			Log.w(TAG, "bad signature or unknown nonce");
			return null;
		} catch (Exception e) {
			Log.w(TAG, "purchase data refused: " + e);
			return null;
		}
	}
}
