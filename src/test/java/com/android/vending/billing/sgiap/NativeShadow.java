package com.android.vending.billing.sgiap;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Stands in for the game's native library: records each status as "productID status" and prints it. */
@Implements(IAPActivity.class)
public class NativeShadow extends ShadowActivity {
	static final List<String> statuses = new ArrayList<String>();
	static boolean pointersInitialised;

	@Implementation
	protected static void initIAPFunctionPointers() {
		pointersInitialised = true;
	}

	@Implementation
	protected static void statusChanged(String productID, String status) {
		statuses.add(productID + " " + status);
		System.out.println(productID + " " + status);
	}
}
