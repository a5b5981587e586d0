package com.android.vending.billing.sgiap03;

import org.json.JSONException;
import org.json.JSONObject;

/** One product's details, as the v3 service's DETAILS_LIST gives them in JSON. */
public class SkuDetails {
	private final JSONObject mJson;

	public SkuDetails(String json) throws JSONException {
		mJson = new JSONObject(json);
	}

	String getSku() {
		return mJson.optString("productId");
	}

	public String getPrice() {
		return mJson.optString("price");
	}

	public String getTitle() {
		return mJson.optString("title");
	}

	public String getDescription() {
		return mJson.optString("description");
	}
}
