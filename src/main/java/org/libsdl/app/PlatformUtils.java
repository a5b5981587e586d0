package org.libsdl.app;

import android.os.Build;

public class PlatformUtils {
	/** 1 on an Amazon device (sell through the Amazon Appstore), else 0 (Google Play). */
	public static int isAmazon() {
		return "Amazon".equals(Build.MANUFACTURER) ? 1 : 0;
	}
}
